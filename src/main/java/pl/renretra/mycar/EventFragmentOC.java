/*
 * Edits the end date of an EventOC and its yearly-reminder flag in a fragment. SetContent draws
 * the date label and wires the controls. Tapping the date or its button opens a DatePicker dialog,
 * whose positive button writes the chosen day into the static Event and redraws the label through
 * UpdateContent. The checkbox writes RemindEveryYear at once on every change, and save and cancel
 * pass the Event to the EventFragment base class.
 */
package pl.renretra.mycar;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.TextView;

import java.util.Calendar;

import pl.renretra.mycar.events.EventOC;

/**
 * Klasa obsługująca layout zdarzenia typu Upływający okres OC
 */
public class EventFragmentOC extends EventFragment implements View.OnClickListener {

    /**
     * Static and shared by all instances. Only the one-argument constructor sets it, and every
     * method here reads it.
     */
    private static EventOC Event;
    private CheckBox CheckboxRemindEveryYear;
    /**
     * SetContent and UpdateContent both reassign this to the label view of the current layout.
     */
    public TextView LabelEndsDate;

    public EventFragmentOC() {
        super();
    }

    public EventFragmentOC(EventOC oc) {
        super();
        Event = oc;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.event_fragment_oc, container, false);

        SetContent(v);

        return v;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.label_date:
                DiagnosticActivity.Klik("1001");
                LabelDateClick();
                break;
            case R.id.btn_oc_date:
                DiagnosticActivity.Klik("1001");
                LabelDateClick();
                break;
            case R.id.btn_save:
                super.BtnSaveClick(Event);
                break;
            case R.id.btn_cancel:
                super.BtnCancelClick(Event);
                break;

        }
    }

    private void SetContent(View fragmentLayout) {

        final Calendar date = Calendar.getInstance();
        date.setTime(Event.getNotificationEndsDate());

        LabelEndsDate = (TextView) fragmentLayout.findViewById(R.id.label_date);
        // Calendar.MONTH is zero-based, hence the +1: a month index of 2 is shown as 3. Day and
        // month are not zero-padded.
        LabelEndsDate.setText(Html.fromHtml("<u>" + date.get(Calendar.DAY_OF_MONTH) + "." + (date.get(Calendar.MONTH) + 1)
                + "." + date.get(Calendar.YEAR) + "</u>"));
        LabelEndsDate.setOnClickListener(this);
        View btn_date = fragmentLayout.findViewById(R.id.btn_oc_date);
        btn_date.setOnClickListener(this);


        this.CheckboxRemindEveryYear = (CheckBox) fragmentLayout.findViewById(R.id.checkbox_remind_every_year);
        this.CheckboxRemindEveryYear.setChecked(Event.RemindEveryYear);
        // The listener is attached after setChecked, so loading the stored value does not fire it
        // or the Klik call.
        CheckboxRemindEveryYear.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean checked) {
                DiagnosticActivity.Klik("1002");
                Event.RemindEveryYear = checked;
            }
        });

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
     * Repeats the label format of SetContent and must stay in step with it, so the text looks the
     * same after an edit.
     */
    private void UpdateContent(View v) {
        final Calendar date = Calendar.getInstance();
        date.setTime(Event.getNotificationEndsDate());

        LabelEndsDate = (TextView) v.findViewById(R.id.label_date);
        LabelEndsDate.setText(Html.fromHtml("<u>" + date.get(Calendar.DAY_OF_MONTH) + "." + (date.get(Calendar.MONTH) + 1)
                + "." + date.get(Calendar.YEAR) + "</u>"));

    }

    private void LabelDateClick() {
        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_date_picker, null);
        final DatePicker date_picker = (DatePicker) dialogView.findViewById(R.id.date_picker);

        Calendar c = Calendar.getInstance();
        c.setTime(Event.getNotificationEndsDate());

        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // Opens the picker on the stored date. The listener is null because the value is read only
        // when the positive button is pressed.
        date_picker.init(year, month, day, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setPositiveButton(R.string.text_save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                // getInstance starts from the current moment and set changes only year, month and
                // day, so the saved Date keeps the current time of day.
                Calendar date = Calendar.getInstance();
                date.set(date_picker.getYear(), date_picker.getMonth(), date_picker.getDayOfMonth());

                Event.setNotificationEndsDate(date.getTime());
                UpdateContent(getView());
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
}
