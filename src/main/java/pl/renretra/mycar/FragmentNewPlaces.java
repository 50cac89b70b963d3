/*
 * Shows the area notifications for new places, fetched through DataRequest.GetAreaNotifications,
 * in a ListView with one header and one footer, and redraws the rows on screen every 3000 ms while
 * the fragment is resumed. onCreateView builds the list frame. onResume either requests the data
 * or, once it is cached in Areas, attaches the adapter and starts a MapTask. The request answers
 * through DataRequestResult, which caches the result, attaches the adapter and starts the task, or
 * else shows an alert. NeedUpdate and Task are shared with the background loop and decide when it
 * ends.
 */
package pl.renretra.mycar;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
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
import pl.renretra.mycar.objects.AreasNotify;

public class FragmentNewPlaces extends Fragment implements IDataRequestResult
{
    /**
     * Bound in SetContent during onCreateView, so onResume and the data callback depend on the
     * view having been created first.
     */
    private ListView StopsListView;
    /**
     * Created the first time data is available and kept across resumes; later passes only attach
     * it again.
     */
    private ListAdapterNewPlaces StopsListAdapter;
    /**
     * Set in onResume and cleared in onPause. Clearing it is what ends the MapTask loop.
     */
    private boolean NeedUpdate = true;
    /**
     * The task currently allowed to loop; assigning a newer task makes an older loop see Task !=
     * this and finish.
     */
    private MapTask Task;
    /**
     * Last successful result; null means there is no usable data yet, so the next resume or retry
     * sends the request again.
     */
    private AreasNotify Areas;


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
        // Set before the task is started so that the new loop's condition holds on its first
        // check.
        NeedUpdate = true;
        SetStopsListIfNeeded();

        super.onResume();
    }

    @Override
    public void onPause()
    {
        // Ends the refresh loop without cancelling the task; the next onResume starts a fresh one.
        NeedUpdate = false;

        super.onPause();
    }

    private void SetContent(final View fragmentLayout)
    {
        StopsListView = (ListView) fragmentLayout.findViewById(R.id.listview_alarms);

        final TextView header = (TextView) View.inflate(getActivity(),
                                                        R.layout.listview_header_alarms,
                                                        null);
        header.setText(R.string.text_new_places);
        // Makes the header clickable with no action, so taps on it stay with the header instead of
        // being handled as a list item click.
        header.setOnClickListener(null);
        // Headers and footers are added here, before any setAdapter call, which older ListView
        // versions require; the single header also shifts each adapter position by one, which
        // refreshVisibleViews subtracts.
        StopsListView.addHeaderView(header);

        final View footer = View.inflate(getActivity(),
                                         R.layout.listview_footer_alarms,
                                         null);
        footer.setOnClickListener(null);
        StopsListView.addFooterView(footer);
    }

    private void SetStopsListIfNeeded()
    {
        if (Areas == null)
        {
            // The answer arrives later in DataRequestResult, which attaches the adapter and starts
            // the task itself.
            DataRequest.GetAreaNotifications(this);
        }
        else
        {
            if (StopsListAdapter == null)
            {
                StopsListAdapter = new ListAdapterNewPlaces(getActivity(),
                                                            Areas);
            }

            // THREAD_POOL_EXECUTOR lets the long-running loop run without holding up the serial
            // executor that plain execute() shares with other AsyncTasks.
            StopsListView.setAdapter(StopsListAdapter);
            (Task = new MapTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void DataRequestResult(final DataRequest request)
    {
        if ((request.GetState() == DataRequest.RequestState.Error) ||
            (request.GetResult() == null))
        {
            // The retry button calls SetStopsListIfNeeded, which sends the request again while
            // Areas is still null.
            Msg.ShowTryAgainAlert(getActivity(),
                                  R.string.message_general_no_connection,
                                  new DialogInterface.OnClickListener()
                                  {
                                      @Override
                                      public void onClick(final DialogInterface dialog,
                                                          final int which)
                                      {
                                          SetStopsListIfNeeded();
                                      }
                                  });
        }
        else
        {
            switch (request.GetType())
            {
                case GetAreaNotifications:
                    Areas = (AreasNotify) request.GetResult();

                    if (Areas != null)
                    {
                        if (Areas.ResultCode == AreasNotify.AreasNotifyResultCode.OK)
                        {
                            if (StopsListAdapter == null)
                            {
                                // The adapter gets a clone of the result, and only when no adapter
                                // exists yet; an existing adapter is just attached again.
                                StopsListAdapter = new ListAdapterNewPlaces(getActivity(), Areas.clone());
                            }
                            StopsListView.setAdapter(StopsListAdapter);

                            (Task = new MapTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                        else
                        {
                            Msg.ShowSimpleAlert(getActivity(),
                                                Areas.ResultCode.GetMessage());
                            // Clearing the cached result makes the next resume or retry send a new
                            // request instead of reusing a failed one.
                            Areas = null;
                        }
                    }
                    break;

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
     * Sleeps on a worker thread and hands each tick to onProgressUpdate, which runs on the main
     * thread where the list views may be touched; its input and result of 1 go unused.
     */
    private class MapTask
            extends AsyncTask<Integer, Integer, Integer>
    {
        @Override
        protected Integer doInBackground(final Integer... params)
        {
            // NeedUpdate is checked only after each 3000 ms sleep, so one more tick can follow a
            // pause or a newer task. An interrupt is only logged and the loop continues.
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
            if (StopsListAdapter != null)
            {
                refreshVisibleViews();
            }

            super.onProgressUpdate(values);
        }
    }

    /**
     * Rebinds the rows on screen in place by passing each visible child back to the adapter's
     * getView as its convertView; the returned view is not used, so only the changes getView makes
     * to the given view appear.
     */
    void refreshVisibleViews()
    {
        if (StopsListAdapter != null)
        {
            for (int i = StopsListView.getFirstVisiblePosition(); i <= StopsListView.getLastVisiblePosition(); i++)
            {
                // With one header, first visible position 0 and last 4, i = 0 gives itemPosition
                // -1 (the header, skipped) and i = 3 gives itemPosition 2, drawn into child 3; a
                // visible footer gives itemPosition equal to getCount() and is skipped as well.
                final int itemPosition = i - StopsListView.getHeaderViewsCount();
                final int wantedChild = i - StopsListView.getFirstVisiblePosition();

                if (itemPosition >= 0 && itemPosition < StopsListAdapter.getCount() &&
                    StopsListView.getChildAt(wantedChild) != null)
                {
                    StopsListAdapter.getView(itemPosition, StopsListView.getChildAt(wantedChild), StopsListView);
                }
            }
        }
        else
        {
            // Reached only by a caller with no adapter; with nothing to refresh, the loop is told
            // to stop.
            NeedUpdate = false;
        }
    }
}
