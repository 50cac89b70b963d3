/*
 * Shows the notification alarms returned by DataRequest.GetNotifications in a ListView with one
 * header and one footer, using ListAdapterAlarms in its Notify mode, and refreshes the rows on
 * screen every 3000 ms while the fragment is resumed. onCreateView builds the list frame. onResume
 * either requests the data or, once it is cached in Notifications, attaches the adapter and starts
 * a MapTask. The result arrives in DataRequestResult, which caches it and starts the refresh, or
 * shows an alert. The background loop reads NeedUpdate and Task, which the main thread changes to
 * stop it.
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

public class FragmentNotifications extends Fragment implements IDataRequestResult
{
    /**
     * Found in SetContent during onCreateView; every later step assumes the view exists.
     */
    private ListView NoticeListView;
    /**
     * Built the first time data is available and kept across resumes, so later passes only attach
     * it again.
     */
    private ListAdapterAlarms NoticeListAdapter;
    /**
     * Cached successful result; null means the data is still to be fetched, so the next resume or
     * retry issues the request.
     */
    private Alarms Notifications;
    /**
     * Set in onResume and cleared in onPause, which ends the MapTask loop.
     */
    private boolean NeedUpdate = true;
    /**
     * Identity of the task allowed to keep looping; assigning a newer one makes any earlier loop
     * finish after its current sleep.
     */
    private MapTask Task;


    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState)
    {
        final View fragmentLayout = inflater.inflate(R.layout.fragment_alarms,
                                                     container,
                                                     false);

        SetContent(fragmentLayout);

        return fragmentLayout;
    }

    @Override
    public void onResume()
    {
        // Must be set before SetNotificationListIfNeeded may start a task, or the new loop would
        // end on its first check.
        NeedUpdate = true;
        SetNotificationListIfNeeded();

        super.onResume();
    }

    @Override
    public void onPause()
    {
        // Stops the refresh loop without cancelling the task; onResume starts a new task later.
        NeedUpdate = false;

        super.onPause();
    }

    private void SetContent(final View fragmentLayout)
    {
        NoticeListView = (ListView) fragmentLayout.findViewById(R.id.listview_alarms);

        final TextView header = (TextView) View.inflate(getActivity(),
                                                        R.layout.listview_header_alarms,
                                                        null);
        header.setText(R.string.text_notifications);
        // Makes the header clickable with no action, so it consumes its own taps rather than
        // acting as a list item.
        header.setOnClickListener(null);
        // Header and footer go in before any setAdapter call, which older ListView versions
        // require; the one header is why refreshVisibleViews subtracts getHeaderViewsCount from
        // each position.
        NoticeListView.addHeaderView(header);

        final View footer = View.inflate(getActivity(),
                                         R.layout.listview_footer_alarms,
                                         null);
        footer.setOnClickListener(null);
        NoticeListView.addFooterView(footer);
    }

    private void SetNotificationListIfNeeded()
    {
        if (Notifications == null)
        {
            // Asynchronous; the result comes back through DataRequestResult, which attaches the
            // adapter and starts the task itself.
            DataRequest.GetNotifications(this);
        }
        else
        {
            if (NoticeListAdapter == null)
            {
                NoticeListAdapter = new ListAdapterAlarms(getActivity(),
                                                          Notifications,
                                                          DataRequest.ENotificatonsType.Notify);
            }

            // THREAD_POOL_EXECUTOR keeps the long-running loop off the serial executor that plain
            // execute() shares with other AsyncTasks.
            NoticeListView.setAdapter(NoticeListAdapter);
            (Task = new MapTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void SetAdapterOnRead()
    {
        // Registers a read callback with an empty body, so a read reported by the adapter leads to
        // no action here; with no adapter yet it does nothing.
        if (NoticeListAdapter != null)
        {
            NoticeListAdapter.setOnRead(new ListAdapterAlarms.OnRead()
            {
                @Override
                public void Readed()
                {
                }
            });
        }
    }

    @Override
    public void DataRequestResult(final DataRequest request)
    {
        if ((request.GetState() == DataRequest.RequestState.Error) ||
            (request.GetResult() == null))
        {
            // The retry button calls SetNotificationListIfNeeded, which requests again while
            // Notifications is still null.
            Msg.ShowTryAgainAlert(getActivity(),
                                  R.string.message_general_no_connection,
                                  new DialogInterface.OnClickListener()
                                  {
                                      @Override
                                      public void onClick(final DialogInterface dialog,
                                                          final int which)
                                      {
                                          SetNotificationListIfNeeded();
                                      }
                                  });
        }
        else
        {
            switch (request.GetType())
            {
                case GetNotifications:
                    Notifications = (Alarms) request.GetResult();

                    if (Notifications != null)
                    {
                        if (Notifications.ResultCode == Alarms.AlarmsResultCode.OK)
                        {
                            if (NoticeListAdapter == null)
                            {
                                // The adapter gets a clone of the result and is created only if
                                // none exists; an existing adapter keeps its data and is only
                                // attached again.
                                NoticeListAdapter = new ListAdapterAlarms(getActivity(),
                                                                          Notifications.clone(),
                                                                          DataRequest.ENotificatonsType.Notify);
                            }
                            NoticeListView.setAdapter(NoticeListAdapter);

                            // executeOnExecutor is only available from Honeycomb on; on earlier
                            // versions plain execute() is used instead.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                            {
                                (Task = new MapTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                            else
                            {
                                (Task = new MapTask()).execute();
                            }
                        }
                        else
                        {
                            Msg.ShowSimpleAlert(getActivity(),
                                                Notifications.ResultCode.GetMessage());
                            // Dropping the failed result means the next resume or retry sends a
                            // new request.
                            Notifications = null;
                        }
                    }
                    break;

                // Other request types are ignored.
                default:
                    break;
            }
        }
    }

    @Override
    public Activity GetActivity()
    {
        return getActivity();
    }

    /**
     * Sleeps on a worker thread and delivers each tick to onProgressUpdate on the main thread,
     * where the list may be touched; its parameters and its result of 1 are unused.
     */
    private class MapTask
            extends AsyncTask<Integer, Integer, Integer>
    {
        @Override
        protected Integer doInBackground(final Integer... params)
        {
            // The loop ends when NeedUpdate is false or a newer task has started, checked after
            // each 3000 ms sleep. An interrupt is logged and ignored.
            while (NeedUpdate && Task == this)
            {
                try
                {
                    Thread.sleep(3000);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                publishProgress();
            }

            return 1;
        }

        @Override
        protected void onProgressUpdate(final Integer... values)
        {
            if (NoticeListAdapter != null)
            {
                refreshVisibleViews();
            }

            super.onProgressUpdate(values);
        }
    }

    /**
     * Refreshes the visible rows in place: each visible child is handed back to the adapter's
     * getView as its convertView, and the view returned is ignored, so only updates made to that
     * same view show.
     */
    void refreshVisibleViews()
    {
        if (NoticeListAdapter != null)
        {
            for (int i = NoticeListView.getFirstVisiblePosition(); i <= NoticeListView.getLastVisiblePosition(); i++)
            {
                // Example with one header: first visible position 2 and last 6 give itemPositions
                // 1 to 5 in children 0 to 4; the header gives itemPosition -1 and a visible footer
                // gives itemPosition equal to getCount(), and both are skipped.
                final int itemPosition = i - NoticeListView.getHeaderViewsCount();
                final int wantedChild = i - NoticeListView.getFirstVisiblePosition();

                if (itemPosition >= 0 && itemPosition < NoticeListAdapter.getCount() &&
                    NoticeListView.getChildAt(wantedChild) != null)
                {
                    NoticeListAdapter.getView(itemPosition, NoticeListView.getChildAt(wantedChild), NoticeListView);
                }
            }
        }
        else
        {
            // Only reachable by a caller with no adapter; there is nothing to refresh, so the loop
            // is told to stop.
            NeedUpdate = false;
        }
    }
}
