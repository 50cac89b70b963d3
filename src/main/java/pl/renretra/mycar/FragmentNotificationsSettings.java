/*
 * Shows the saved triggers as a list of events, each with an alarm/notification switch, plus a
 * footer row for adding a new one. On every resume the adapter is dropped and triggers are
 * requested through DataRequest. DataRequestResult turns each returned Trigger into an Event via
 * EventFactory and binds a fresh ListAdapterEvents. Flipping a switch remembers the event in
 * EdditingEvent and sends a ModTriggers request, and only an OK reply inverts the event's local
 * IsAlarm and refreshes the list. A counter of successful changes, kept in default shared
 * preferences under "NotifyCounter", limits how often a confirmation alert is shown.
 */
package pl.renretra.mycar;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

import pl.renretra.mycar.cache_communication.DataRequest;
import pl.renretra.mycar.cache_communication.IDataRequestResult;
import pl.renretra.mycar.events.Event;
import pl.renretra.mycar.events.EventFactory;
import pl.renretra.mycar.help.Msg;
import pl.renretra.mycar.objects.ModTrigger;
import pl.renretra.mycar.objects.Trigger;
import pl.renretra.mycar.objects.TriggersList;

/**********************************************************************************
 *                          Fragment informacji/notyfikacji(ekran ustawien)                                                                                  *
 **********************************************************************************/
public class FragmentNotificationsSettings extends Fragment implements IDataRequestResult {

    /**
     * Number of successful switch changes. It is loaded in onCreateView and written back in
     * onDestroy, and confirmation alerts appear only while it is below 10.
     */
    private int Counter;
    private ListView TriggerListView;
    private ListAdapterEvents TriggerListAdapter;
    /**
     * Stays null until the first OK GetTriggers reply, and is rebuilt as a new list on every such
     * reply.
     */
    public ArrayList<Event> Events;
    private TriggersList TrigerList;
    /**
     * Event whose switch was flipped last. It must be set before a ModTrigger reply arrives,
     * because that reply inverts its IsAlarm.
     */
    private Event EdditingEvent;


    public FragmentNotificationsSettings() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View fragmentLayout = inflater.inflate(R.layout.fragment_notification_settings, container, false);
        TriggerListView = (ListView) fragmentLayout.findViewById(R.id.notice_listview);
        View foot = View.inflate(getActivity(), R.layout.listview_item_add, null);
        // The footer uses the shared list item height, so the add row matches the event rows.
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DisplayDimens.DimenType.ListviewItemHeight.Value);
        foot.setLayoutParams(lp);
        foot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DiagnosticActivity.Klik("0903");
                BtnAddClick();
            }
        });
        TriggerListView.addFooterView(foot);

        // Reads 0 when nothing has been stored yet.
        Counter = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("NotifyCounter", 0);

        return fragmentLayout;
    }

    @Override
    public void onResume() {

        ((MainActivity) GetActivity()).setOnSliderVisibilityChange(new MainActivity.OnSliderVisibilityChange() {
            @Override
            public View GetView() {
                return TriggerListView;
            }

            @Override
            public float GetWeight() {
                return 61;
            }
        });
        // The start weight is 84 when the panel is hidden and 61 otherwise, which is the same
        // value GetWeight reports.
        if (MainActivity.IsPanelHidden) {
            ((LinearLayout.LayoutParams) TriggerListView.getLayoutParams()).weight = 84;
        } else {
            ((LinearLayout.LayoutParams) TriggerListView.getLayoutParams()).weight = 61;
        }

        // Runs on every resume, so triggers changed elsewhere are fetched again.
        ReloadTriggerList();

        super.onResume();
    }

    @Override
    public void onDestroy() {

        // The count is written only once it is above 10, so a value of 10 or less leaves the
        // stored number unchanged.
        if (Counter > 10) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
            settings.edit().putInt("NotifyCounter", Counter).commit();

        }
        super.onDestroy();

    }

    /**
     * Dodawanie nowego triggera - pokazuje okno dialogowe z dostępnymi zdarzeniami
     */
    public void BtnAddClick() {
        // The adapter is null until the first trigger list arrives, so a tap before then does
        // nothing.
        if (TriggerListAdapter != null)
            TriggerListAdapter.ShowAvailableEventsListDialog();
    }

    @Override
    public Activity GetActivity() {
        return getActivity();
    }


    /**
     * This is the retry action of the error alert. With no Events it requests triggers again;
     * otherwise it builds an adapter only if one is missing, then rebinds it.
     */
    private void SetTriggerListIfNeeded() {

        if (Events == null) {
            DataRequest.GetTriggers(this);
        } else if (Events != null) // a jeśli już mamy listę...
        {
            if (TriggerListAdapter == null) { // ...a nie utworzono jeszcze adaptera
                TriggerListAdapter = new ListAdapterEvents(getActivity(), Events);
                SetAdapterOnSwitch();
            }
            TriggerListView.setAdapter(TriggerListAdapter);
        }
    }

    /**
     * Clearing the adapter makes DataRequestResult build a new ListAdapterEvents over the new
     * Events list instead of reusing the old one.
     */
    private void ReloadTriggerList() {
        TriggerListAdapter = null;
        DataRequest.GetTriggers(this);
    }

    private void SetAdapterOnSwitch() {
        if (TriggerListAdapter != null) {
            TriggerListAdapter.setOnSwitch(new ListAdapterEvents.OnAlarmSwitch() {
                @Override
                public void Switched(Event event) {
                    DiagnosticActivity.Klik("0901");
                    EdditingEvent = event;
                    Trigger t = event.GetTrigger();
                    // The request carries the event's current IsAlarm as Notify, while the local
                    // flag changes only after an OK reply in DataRequestResult.
                    t.Notify = event.IsAlarm;
                    DataRequest.ModTriggers(t, FragmentNotificationsSettings.this);
                }
            });
        }
    }

    public void DataRequestResult(DataRequest request) {
        // An error state and a null result are handled the same way, with a retry alert that runs
        // SetTriggerListIfNeeded.
        if ((request.GetState() == DataRequest.RequestState.Error) || (request.GetResult() == null)) {
            Msg.ShowTryAgainAlert(getActivity(), R.string.message_general_no_connection, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    SetTriggerListIfNeeded();
                }
            });
            return;
        }

        switch (request.GetType()) {
            case GetTriggers:
                TrigerList = (TriggersList) request.GetResult();

                // A null trigger list is ignored without any alert, while a non-OK code shows its
                // message.
                if (TrigerList != null) {
                    if (TrigerList.ResultCode == TriggersList.TriggersListResultCode.OK) {
                        Events = new ArrayList<Event>();
                        // Creates one Event per trigger, kept in the server's order.
                        for (Trigger triger : TrigerList.Trigers) {
                            Events.add(EventFactory.CreateEvent(triger));
                        }
                        if (TriggerListAdapter == null) {
                            TriggerListAdapter = new ListAdapterEvents(getActivity(), Events);
                            SetAdapterOnSwitch();
                        }
                        TriggerListView.setAdapter(TriggerListAdapter);

                    } else {
                        Msg.ShowSimpleAlert(getActivity(), TrigerList.ResultCode.GetMessage());
                    }
                }
                break;
            case ModTrigger:
                ModTrigger modTrigger = (ModTrigger) request.GetResult();

                if (modTrigger.ResultCode == ModTrigger.ModTriggerResultCode.OK) // Usługa modyfikacji triggera zakończyła się sukcesem...
                {
                    // Each successful change raises the counter before the check below. Starting
                    // from 0, changes one to nine show an alert, and the tenth brings the counter
                    // to 10 and shows none.
                    Counter++;
                    EdditingEvent.IsAlarm = !EdditingEvent.IsAlarm; // ...a więc na razie literalnie zamieniamy te dwie wartości w lokalnej liście
                    TriggerListAdapter.notifyDataSetChanged(); // ...dokonujemy aktualizacji widoku

                    if (Counter < 10) {
                        Msg.ShowSimpleAlert(getActivity(), EdditingEvent.IsAlarm ? R.string.text_changed_to_alarm : R.string.text_changed_to_notification);
                    }

                } else // ...w przeciwnym wypadku pokaż jeszcze każdorazowo informację co się wydarzyło
                {
                    Msg.ShowSimpleAlert(getActivity(), modTrigger.ResultCode.GetMessage());
                }

                break;

        }
    }
}
