/*
 * Shows the alarms in a list and keeps the rows on screen refreshed while the fragment is resumed.
 * On resume, a missing alarms object triggers an asynchronous request whose answer arrives in
 * DataRequestResult. Once alarms are present, an adapter is bound and a MapTask is started. The
 * task wakes every 3 seconds and rebinds the visible rows on the UI thread. NeedUpdate and Task
 * are shared with that background loop: onPause clears the flag, and storing a new task retires
 * the old one.
 */
package pl.renretra.mycar;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import pl.renretra.mycar.cache_communication.DataRequest;
import pl.renretra.mycar.cache_communication.IDataRequestResult;
import pl.renretra.mycar.help.Msg;
import pl.renretra.mycar.objects.Alarms;

public class FragmentAlarms extends Fragment implements IDataRequestResult {

    private ListView AlarmsListView;
    private ListAdapterAlarms AlarmsListAdapter;
    /**
     * Null means the alarms are not loaded yet or the last load failed, and SetAlarmsListIfNeeded
     * then sends a new request.
     */
    private Alarms alarms;
    /**
     * MapTask's loop checks this on each pass; onResume sets it, and onPause or
     * refreshVisibleViews without an adapter clears it.
     */
    private boolean NeedUpdate = true;
    /**
     * Only the task stored here keeps looping, so replacing it stops the previous one after its
     * current sleep.
     */
    private MapTask Task;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_alarms, container, false);
        SetContent(view);
        return view;
    }

    @Override
    public void onResume() {
        NeedUpdate = true;
        SetAlarmsListIfNeeded();
        super.onResume();
    }

    @Override
    public void onPause() {
        NeedUpdate = false;
        super.onPause();
    }

    private void SetContent(View fragmentLayout) {

        AlarmsListView = (ListView)fragmentLayout.findViewById(R.id.listview_alarms);

        // The header takes list position 0, which is why refreshVisibleViews shifts positions by
        // getHeaderViewsCount.
        TextView header = (TextView)View.inflate(getActivity(), R.layout.listview_header_alarms, null);
        header.setText(R.string.text_alarms);
        header.setOnClickListener(null);
        AlarmsListView.addHeaderView(header);

        View footer = View.inflate(getActivity(), R.layout.listview_footer_alarms, null);
        footer.setOnClickListener(null);
        AlarmsListView.addFooterView(footer);
    }

    private void SetAlarmsListIfNeeded(){

        // DataRequestResult receives the answer, then binds the list and starts polling.
        if (alarms==null)
            DataRequest.GetAlarms(this);
        else{
            // An existing adapter is reused, so coming back to the fragment does not build a new
            // one.
            if (AlarmsListAdapter ==null)
                AlarmsListAdapter =new ListAdapterAlarms(getActivity(),alarms,DataRequest.ENotificatonsType.Alarm);
            AlarmsListView.setAdapter(AlarmsListAdapter);
            (Task = new MapTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }

    @Override
    public void DataRequestResult(final DataRequest result) {

        // The retry button goes back through SetAlarmsListIfNeeded, so the request repeats while
        // alarms is still null.
        if (result.GetState()==DataRequest.RequestState.Error || result.GetResult()==null){
            Msg.ShowTryAgainAlert(getActivity(), R.string.message_general_no_connection, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SetAlarmsListIfNeeded();
                }
            });
            return;
        }

        switch (result.GetType()){
            case GetAlarms: {

                alarms=(Alarms)result.GetResult();

                if (alarms.ResultCode== Alarms.AlarmsResultCode.OK){
                    if (AlarmsListAdapter==null)
                        AlarmsListAdapter =new ListAdapterAlarms(getActivity(),alarms.clone(),DataRequest.ENotificatonsType.Alarm);
                    AlarmsListView.setAdapter(AlarmsListAdapter);

                    // executeOnExecutor exists only from Honeycomb on, so older versions fall back
                    // to execute.
                    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
                        (Task = new MapTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    else
                        (Task = new MapTask()).execute();
                }
                else {
                    Msg.ShowSimpleAlert(getActivity(), alarms.ResultCode.GetMessage());
                    // Clearing it makes the next resume or retry request the alarms again.
                    alarms = null;
                }

            } break;
        }
    }

    @Override
    public Activity GetActivity() {
        return getActivity();
    }

    void refreshVisibleViews() {

        // With no adapter there is nothing to rebind, so the polling loop is told to stop.
        if (AlarmsListAdapter==null) {NeedUpdate=false;return;}

        // Rebind the currently visible rows in place, skipping header and footer
        for (int i = AlarmsListView.getFirstVisiblePosition(); i <= AlarmsListView.getLastVisiblePosition(); i++) {

            // For example, with one header and first visible position 3, i = 3 gives adapter
            // position 2 and child index 0. The header gives -1 and the footer gives getCount, and
            // both are skipped.
            int position = i - AlarmsListView.getHeaderViewsCount();
            int wantedChild = i - AlarmsListView.getFirstVisiblePosition();

            // The view returned by getView is ignored, so this relies on the adapter updating the
            // row view passed in.
            if (position >= 0 && position < AlarmsListAdapter.getCount()&& AlarmsListView.getChildAt(wantedChild)!=null)
                AlarmsListAdapter.getView(position, AlarmsListView.getChildAt(wantedChild),AlarmsListView);
        }
    }

    private class MapTask extends AsyncTask<Integer, Integer, Integer> {

        @Override
        protected Integer doInBackground(Integer... params) {
            // Polls every 3 seconds until onPause or refreshVisibleViews clears NeedUpdate, or a
            // newer task takes over; an interrupt only cuts one sleep short.
            while (NeedUpdate && Task == this)
            {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // onProgressUpdate runs on the UI thread, where list views may safely be touched.
                publishProgress();
            }
            return 1;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            refreshVisibleViews();
            super.onProgressUpdate(values);
        }
    }

}
