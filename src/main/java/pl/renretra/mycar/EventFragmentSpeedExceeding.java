/*
 * Edits the speed threshold of an EventSpeedExceeding in a fragment. Tapping the speed button
 * opens a dialog with a text field limited to three characters. Its positive button stores the
 * parsed number in the static Event, redraws the km/h label and at once tries to save. A save,
 * whether from that dialog or from the save button, is refused with an alert unless Speed is above
 * 30.
 */
package pl.renretra.mycar;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import pl.renretra.mycar.events.EventSpeedExceeding;
import pl.renretra.mycar.help.Msg;

/**
 * Klasa obsługująca layout zdarzenia typu Alarm prędkości
 */
public class EventFragmentSpeedExceeding extends EventFragment implements View.OnClickListener {

    /**
     * Static, shared by every instance and set only by the one-argument constructor.
     */
    private static EventSpeedExceeding Event;

    public EventFragmentSpeedExceeding() {
        super();
    }

    public EventFragmentSpeedExceeding(EventSpeedExceeding speedExceeding) {
        super();
        Event = speedExceeding;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.event_fragment_speed_exceeding, container, false);
        SetContent(v);
        return v;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_speed:
                DiagnosticActivity.Klik("1601");
                BtnSpeedClick();
                break;
            case R.id.btn_save:
                // Goes through the local BtnSaveClick, not straight to the base class, so the
                // speed check applies.
                BtnSaveClick();
                break;
            case R.id.btn_cancel:
                super.BtnCancelClick(Event);
                break;
        }

    }

    private void BtnSaveClick() {
        // 30 is rejected and 31 accepted. A typed 25 shows message_event_min_vol and nothing is
        // saved, while 120 passes to the base class.
        if (Event.Speed <= 30) {
            Msg.ShowSimpleAlert(getActivity(), R.string.message_event_min_vol);
        } else
            super.BtnSaveClick(Event);
    }

    private void BtnSpeedClick() {
        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_number_picker, null);
        final TextView label_number = (TextView) dialogView.findViewById(R.id.dialog_label_number);
        label_number.setHint(R.string.text_speed_hint);
        label_number.setText(String.valueOf(Event.Speed));

        InputFilter[] fArray = new InputFilter[1];
        // Three characters allow values up to 999.
        fArray[0] = new InputFilter.LengthFilter(3);
        label_number.setFilters(fArray);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.text_speed);
        builder.setView(dialogView);

        builder.setPositiveButton(R.string.text_save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                String number = label_number.getText().toString();
                // An empty field leaves Speed unchanged and skips both the redraw and the save.
                if (number != null && !number.equals("")) {
                    Event.Speed = Integer.valueOf(number);
                    UpdateContent(getView());
                    // Because the save runs right after the number is accepted, the dialog's
                    // positive button both sets and commits the speed.
                    BtnSaveClick();
                }
            }
        });

        builder.setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void SetContent(View fragmentLayout) {
        TextView label_speed = (TextView) fragmentLayout.findViewById(R.id.label_speed);
        label_speed.setText(Html.fromHtml("<u>" + Event.Speed + " km/h</u>"));

        View btn_speed = fragmentLayout.findViewById(R.id.btn_speed);
        btn_speed.setOnClickListener(this);

        TextView btn_save = (TextView) fragmentLayout.findViewById(R.id.btn_save);
        TextView btn_cancel = (TextView) fragmentLayout.findViewById(R.id.btn_cancel);
        if (Event.IdEvent == 0) {
            btn_save.setText(R.string.text_add);
            btn_cancel.setText(R.string.text_cancel);
        }
        btn_save.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);
    }

    /**
     * Must match the format in SetContent so the label reads the same after an edit.
     */
    private void UpdateContent(View fragmentLayout) {
        TextView label_speed = (TextView) fragmentLayout.findViewById(R.id.label_speed);
        label_speed.setText(Html.fromHtml("<u>" + Event.Speed + " km/h</u>"));
    }
}
