/*
 * Shows a searchable, sortable list of areas loaded through DataRequest, with a footer row that
 * opens an editor for a new Area and a button that toggles the host activity between fullscreen
 * and minimized. onResume calls SetAreaListIfNeeded, which either rebinds the cached mAreasList or
 * asks DataRequest.GetAreas for data. The answer comes back through DataRequestResult, which
 * builds the adapter, wires its info-click handler and attaches it to the list. The search box
 * feeds the adapter's filter and the radio group calls its sort methods, and both act only once an
 * adapter exists. The static AnyChanges flag and the fields mAreasList and AreasListViewAdapter
 * together decide whether a resume refetches or reuses.
 */
package pl.renretra.mycar;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;

import pl.renretra.mycar.cache_communication.DataRequest;
import pl.renretra.mycar.cache_communication.IDataRequestResult;
import pl.renretra.mycar.help.Msg;
import pl.renretra.mycar.objects.Area;
import pl.renretra.mycar.objects.AreasList;

public class FragmentPlacesList extends Fragment implements IDataRequestResult {

    /**
     * Static, so any code can set it to force the next SetAreaListIfNeeded to fetch areas again
     * instead of reusing mAreasList. It is cleared on every non-null result, OK or not.
     */
    public static boolean AnyChanges = false;
    /**
     * Chooses which MainActivity call and icon the fullscreen button uses next; both navigation
     * handlers reset it to false before leaving this screen.
     */
    private boolean IsFullscreen = false;
    /**
     * Last non-null result from GetAreas, kept across resumes so the list can be rebound without a
     * new request; its Areas list also backs the adapter.
     */
    private AreasList mAreasList;
    /**
     * Null means the next OK result builds a fresh adapter; non-null means DataRequestResult only
     * calls notifyDataSetChanged on it.
     */
    private ListAdapterAreas AreasListViewAdapter;
    private ListView AreasListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentLayout = inflater.inflate(R.layout.fragment_places_list, container, false);
        SetContent(fragmentLayout);
        return fragmentLayout;
    }

    @Override
    public void onResume() {
        // Runs before the slider callback is set; when it starts a request, the list has no
        // adapter until DataRequestResult runs.
        SetAreaListIfNeeded();
        ((MainActivity) GetActivity()).setOnSliderVisibilityChange(new MainActivity.OnSliderVisibilityChange() {
            @Override
            public View GetView() {
                return AreasListView;
            }

            @Override
            public float GetWeight() {
                // Matches the weight onResume gives the list when the panel is not hidden.
                return 49;
            }
        });

        // The list takes weight 72 when MainActivity reports the panel hidden and 49 otherwise,
        // set on the existing LayoutParams object.
        if (MainActivity.IsPanelHidden) {
            ((LinearLayout.LayoutParams) AreasListView.getLayoutParams()).weight = 72;
        } else {
            ((LinearLayout.LayoutParams) AreasListView.getLayoutParams()).weight = 49;
        }

        super.onResume();
    }

    private void SetContent(View fragmentLayout) {
        AreasListView = (ListView) fragmentLayout.findViewById(R.id.listview_areas);

        // A footer stays after the last row and is not part of the adapter's data, so search
        // filtering never hides it.
        View foot = View.inflate(getActivity(), R.layout.listview_item_add, null);

        // Height is the shared list item height, so the footer lines up with the rows.
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DisplayDimens.DimenType.ListviewItemHeight.Value);
        foot.setLayoutParams(lp);
        foot.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DiagnosticActivity.Klik("2704");
                ((MainActivity) getActivity()).ReplaceFragment(new AreaFragmentInfoEdit(new Area()), true, false);

                // Reset because this screen is being replaced, so the next fullscreen click here
                // takes the Fullscreen branch.
                IsFullscreen = false;
            }
        });
        AreasListView.addFooterView(foot);

        EditText search = (EditText) fragmentLayout.findViewById(R.id.search);
        final View label_cancel = fragmentLayout.findViewById(R.id.label_cancel);

        search.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DiagnosticActivity.Klik("2702");
            }
        });
        search.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Filtering is skipped until areas are loaded and the adapter exists; text typed
                // earlier is not applied later, and the cancel label keeps its previous state.
                if (mAreasList != null) {
                    if (mAreasList.Areas.size() > 0) {
                        if (AreasListViewAdapter != null) {
                            // Lowercased first, so a query "Dom" reaches the filter as "dom".
                            AreasListViewAdapter.getFilter().filter(s.toString().toLowerCase());
                            if (s.length() == 0)
                                label_cancel.setEnabled(false);
                            else
                                label_cancel.setEnabled(true);
                        }
                    }
                }
            }

        });

        label_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                DiagnosticActivity.Klik("2703");
                // Clearing the text fires onTextChanged with an empty string, which passes an
                // empty query to the filter and disables the label.
                search.setText("");
            }
        });

        RadioGroup radio_group = (RadioGroup) fragmentLayout.findViewById(R.id.radiogroup_sort);
        radio_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // With no adapter the choice is ignored, and the checked button is not reapplied
                // when the adapter is created later.
                if (AreasListViewAdapter == null)
                    return;
                switch (checkedId) {
                    case R.id.radio_sort_alphabetical:
                        AreasListViewAdapter.SortByAreaName();
                        break;
                    case R.id.radio_sort_last_visit:
                        AreasListViewAdapter.SortByLastVisitDate();
                        break;
                }
            }
        });

        View v = fragmentLayout.findViewById(R.id.btn_fullscreen);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BtnFullscreenClick();
            }
        });
    }

    private void BtnFullscreenClick() {
        ImageView icon = (ImageView) getView().findViewById(R.id.btn_fullscreen);

        // The list view's tag gates the toggle: no tag or Boolean.TRUE lets the mode switch,
        // Boolean.FALSE makes the click do nothing.
        Boolean isAnimating = (Boolean) AreasListView.getTag();
        if (isAnimating == null || isAnimating) {
            if (IsFullscreen == false) {
                DiagnosticActivity.Klik("2705");
                ((MainActivity) getActivity()).Fullscreen();
                icon.setImageResource(R.drawable.minimizescreen);
            } else {
                DiagnosticActivity.Klik("2706");
                ((MainActivity) getActivity()).Minimalize();
                icon.setImageResource(R.drawable.fullscreen);
            }

            // Flipped after the MainActivity call, so flag and icon both describe the mode just
            // requested.
            IsFullscreen = !IsFullscreen;
        }
    }

    private void SetAreaListIfNeeded() {

        // The adapter is built once over the cached list and kept, so later resumes just reattach
        // it.
        if ((mAreasList != null) && (!AnyChanges)) {
            if (AreasListViewAdapter == null) {
                AreasListViewAdapter = new ListAdapterAreas(getActivity(), mAreasList.Areas);
                SetAdapterOnClick();
            }

            AreasListView.setAdapter(AreasListViewAdapter);
        } else {
            // Dropping the adapter makes DataRequestResult build a new one over the fetched list.
            AreasListViewAdapter = null;
            DataRequest.GetAreas(this);
        }
    }

    private void SetAdapterOnClick() {
        AreasListViewAdapter.setOnAreaInfoClick(new ListAdapterAreas.OnAreaInfoClick() {

            @Override
            public void onInfoClick(Area area) {
                // Reads the area again from the cache by IdArea; if the cache returns null, the
                // click does nothing.
                DataRequest dr = DataRequest.GetAreaFromCache(area.IdArea);
                Area area_result = (Area) dr.GetResult();
                if (area_result != null) {
                    DiagnosticActivity.Klik("2701");
                    ((MainActivity) getActivity()).ReplaceFragment(new AreaFragmentDetails(area_result), true, false);
                    IsFullscreen = false;
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Requests areas without checking the cache or AnyChanges; the null adapter forces a rebuild
     * on success.
     */
    private void ReloadAreasList() {
        AreasListViewAdapter = null;
        DataRequest.GetAreas(this);
    }

    /**
     * Keeps the current adapter, so an OK result takes the notifyDataSetChanged branch.
     */
    private void UpdateList() {
        DataRequest.GetAreas(this);
    }

    @Override
    public void DataRequestResult(DataRequest request) {
        // An Error state or a null result counts as failure; the retry button reruns
        // SetAreaListIfNeeded, which decides from mAreasList and AnyChanges whether to request
        // again.
        if (request.GetState() == DataRequest.RequestState.Error || request.GetResult() == null) {
            Msg.ShowTryAgainAlert(getActivity(), R.string.message_general_no_connection, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    SetAreaListIfNeeded();
                }
            });
        } else {
            mAreasList = (AreasList) request.GetResult();
            if (mAreasList != null) {
                AnyChanges = false;
                // Only an OK code touches the adapter; any other code shows its message and leaves
                // the list as it was.
                if (mAreasList.ResultCode == AreasList.AreasListResultCode.OK) {
                    if (AreasListViewAdapter == null) {
                        AreasListViewAdapter = new ListAdapterAreas(getActivity(), mAreasList.Areas);
                        SetAdapterOnClick();
                    } else {
                        AreasListViewAdapter.notifyDataSetChanged();
                    }
                    AreasListView.setAdapter(AreasListViewAdapter);
                } else {
                    Msg.ShowSimpleAlert(getActivity(), mAreasList.ResultCode.GetMessage());
                }
            }
        }
    }

    /**
     * Supplies the host activity through IDataRequestResult; onResume also uses it to reach
     * MainActivity.
     */
    @Override
    public Activity GetActivity() {
        return getActivity();
    }

}
