/*
 * Edits the time window and day selection of an EventNotOwnerRide in a fragment. onCreateView
 * inflates the layout, and SetContent binds every clickable label and button to onClick, which
 * dispatches by view id. Each editor (the two time pickers, the all-day shortcut and the day list)
 * writes straight into the static Event and then calls UpdateContent to redraw the three
 * underlined labels from it. Save and cancel hand the same Event to the EventFragment base class.
 * Event must be set through the one-argument constructor before the view is created, because every
 * method dereferences it.
 */
package pl.renretra.mycar;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import pl.renretra.mycar.events.EventNotOwnerRide;
import pl.renretra.mycar.objects.Trigger;

/**
 * Klasa obsługująca layout zdarzenia typu Powiadomienie przed jazdą obcym samochodem
 */
public class EventFragmentNotOwnerRide extends EventFragment implements View.OnClickListener {

    /**
     * Static, so every instance of this fragment shares it. The no-argument constructor leaves it
     * as it is, so a fragment built that way edits the event most recently passed in.
     */
    private static EventNotOwnerRide Event;

    public EventFragmentNotOwnerRide() {
        super();
    }

    /**
     * Stores the given event in the shared static field, not in an instance field, and replaces
     * any earlier one.
     */
    public EventFragmentNotOwnerRide(EventNotOwnerRide notOwnerRideNotification) {
        super();
        Event = notOwnerRideNotification;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.event_fragment_not_owner_ride, container, false);
        SetContent(v);
        return v;
    }

    @Override
    public void onClick(View v) {
        // Each label and its neighbouring button lead to the same handler and pass the same code
        // to DiagnosticActivity.Klik, so the text and the button act as one control.
        switch (v.getId()) {
            case R.id.label_start:
                DiagnosticActivity.Klik("1201");
                LabelStartTimeClick();
                break;
            case R.id.btn_start_time:
                DiagnosticActivity.Klik("1201");
                LabelStartTimeClick();
                break;
            case R.id.label_stop:
                DiagnosticActivity.Klik("1202");
                LabelStopTimeClick();
                break;
            case R.id.btn_stop_time:
                DiagnosticActivity.Klik("1202");
                LabelStopTimeClick();
                break;
            case R.id.label_all_day:
                DiagnosticActivity.Klik("1203");
                LabelAllDayClick();
                break;
            case R.id.label_day_of_week:
                DiagnosticActivity.Klik("1204");
                LabelDayOfWeekClick();
                break;
            case R.id.btn_day_of_week:
                DiagnosticActivity.Klik("1204");
                LabelDayOfWeekClick();
                break;
            case R.id.btn_save:
                // Save and cancel go straight to the base class with the edited event; this class
                // does no validation first.
                super.BtnSaveClick(Event);
                break;
            case R.id.btn_cancel:
                super.BtnCancelClick(Event);
                break;
        }

    }

    /**
     * Sets the window to cover the whole day, 0:00 through 23:59, then refreshes the labels. The
     * day selection is left untouched.
     */
    private void LabelAllDayClick() {
        Event.SetStartTime(0, 0);
        Event.SetStopTime(23, 59);
        UpdateContent(getView());
    }

    private void LabelDayOfWeekClick() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.text_in_day_of_week);

        // The order of days_of_week must match the switch below, because the chosen index, not its
        // text, picks the EDaysOptions value: index 5 sets Weekend and 6 sets FullWeek.
        String[] names = getResources().getStringArray(R.array.days_of_week);

        builder.setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        DiagnosticActivity.Klik("1205");
                        Event.DayOption = Trigger.EDaysOptions.Monday;
                        break;
                    case 1:
                        DiagnosticActivity.Klik("1206");
                        Event.DayOption = Trigger.EDaysOptions.Tuesday;
                        break;
                    case 2:
                        DiagnosticActivity.Klik("1207");
                        Event.DayOption = Trigger.EDaysOptions.Wednesday;
                        break;
                    case 3:
                        DiagnosticActivity.Klik("1208");
                        Event.DayOption = Trigger.EDaysOptions.Thursday;
                        break;
                    case 4:
                        DiagnosticActivity.Klik("1209");
                        Event.DayOption = Trigger.EDaysOptions.Friday;
                        break;
                    case 5:
                        DiagnosticActivity.Klik("1210");
                        Event.DayOption = Trigger.EDaysOptions.Weekend;
                        break;
                    case 6:
                        DiagnosticActivity.Klik("1211");
                        Event.DayOption = Trigger.EDaysOptions.FullWeek;
                        break;
                }
                // Runs for any index, so an index outside 0 to 6 leaves DayOption unchanged and
                // only redraws the labels.
                UpdateContent(getView());
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void LabelStopTimeClick() {

        // The picker opens on the stored stop time in 24-hour form. Only the positive button
        // writes back, so cancelling or dismissing the dialog leaves the event as it was.
        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_time_picker, null);
        final TimePicker time_picker = (TimePicker) dialogView.findViewById(R.id.time_picker);
        time_picker.setIs24HourView(true);
        time_picker.setCurrentHour(Event.StopHour);
        time_picker.setCurrentMinute(Event.StopMinute);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.text_to_hour);
        builder.setView(dialogView);

        builder.setPositiveButton(R.string.text_save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // In 24-hour view getCurrentHour returns 0 to 23, so picking 18:30 becomes
                // SetStopTime(18, 30). Nothing here compares it with the start time.
                Event.SetStopTime(time_picker.getCurrentHour(), time_picker.getCurrentMinute());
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

    private void LabelStartTimeClick() {
        // Mirrors LabelStopTimeClick but reads and writes the start hour and minute and uses the
        // from-hour title.
        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_time_picker, null);
        final TimePicker time_picker = (TimePicker) dialogView.findViewById(R.id.time_picker);
        time_picker.setIs24HourView(true);
        time_picker.setCurrentHour(Event.StartHour);
        time_picker.setCurrentMinute(Event.StartMinute);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.text_from_hour);
        builder.setView(dialogView);

        builder.setPositiveButton(R.string.text_save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Event.SetStartTime(time_picker.getCurrentHour(), time_picker.getCurrentMinute());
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

    /**
     * Called once from onCreateView to wire every control to onClick and fill the labels.
     * UpdateContent later refreshes only the three label texts.
     */
    private void SetContent(View fragmentLayout) {
        TextView label_start = (TextView) fragmentLayout.findViewById(R.id.label_start);
        label_start.setOnClickListener(this);
        TextView label_stop = (TextView) fragmentLayout.findViewById(R.id.label_stop);
        label_stop.setOnClickListener(this);
        TextView label_all_day = (TextView) fragmentLayout.findViewById(R.id.label_all_day);
        label_all_day.setOnClickListener(this);
        TextView label_day_of_week = (TextView) fragmentLayout.findViewById(R.id.label_day_of_week);
        label_day_of_week.setOnClickListener(this);

        // Html.fromHtml with <u> tags renders each value underlined, so the label looks tappable.
        label_start.setText(Html.fromHtml("<u>" + Event.GetStartTimeString() + "</u>"));
        label_stop.setText(Html.fromHtml("<u>" + Event.GetStopTimeString() + "</u>"));
        label_day_of_week.setText(Html.fromHtml("<u>" + Event.GetDayDesc() + "</u>"));

        View btn_start = fragmentLayout.findViewById(R.id.btn_start_time);
        btn_start.setOnClickListener(this);
        View btn_stop = fragmentLayout.findViewById(R.id.btn_stop_time);
        btn_stop.setOnClickListener(this);
        View btn_day = fragmentLayout.findViewById(R.id.btn_day_of_week);
        btn_day.setOnClickListener(this);
        TextView btn_save = (TextView) fragmentLayout.findViewById(R.id.btn_save);
        TextView btn_cancel = (TextView) fragmentLayout.findViewById(R.id.btn_cancel);
        // An IdEvent of 0 relabels the save button with text_add and sets the cancel text. Any
        // other id keeps the labels from the layout.
        if (Event.IdEvent == 0) {
            btn_save.setText(R.string.text_add);
            btn_cancel.setText(R.string.text_cancel);
        }
        btn_save.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);
    }

    /**
     * Callers pass getView(), which is non-null only while the view exists, so this must run after
     * onCreateView.
     */
    protected void UpdateContent(View fragmentLayout) {

        TextView label_start = (TextView) fragmentLayout.findViewById(R.id.label_start);
        TextView label_stop = (TextView) fragmentLayout.findViewById(R.id.label_stop);
        TextView label_day_of_week = (TextView) fragmentLayout.findViewById(R.id.label_day_of_week);

        label_start.setText(Html.fromHtml("<u>" + Event.GetStartTimeString() + "</u>"));
        label_stop.setText(Html.fromHtml("<u>" + Event.GetStopTimeString() + "</u>"));
        label_day_of_week.setText(Html.fromHtml("<u>" + Event.GetDayDesc() + "</u>"));

    }

}
