/*
 * Shows the details of one area (name, address, monitoring checkbox, a sortable list of stops and
 * a large map image) and passes user actions to the main activity and to asynchronous data
 * requests. onCreateView inflates the layout and SetContent binds labels, listeners and the stop
 * adapter to it. onResume resends a pending edit, gives MainActivity the slider callback, sets the
 * layout weight and redraws the map through UpdateContent. Requests started here (ModArea,
 * GetAreas, SwitchAreaMonitFlag) report back through DataRequestResult, which updates mArea and
 * the checkbox. The public static IsAreaEdited flag links this screen to code outside the class:
 * while it is true, each resume sends ModArea.
 */
package pl.renretra.mycar;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

import pl.renretra.mycar.cache_communication.DataRequest;
import pl.renretra.mycar.cache_communication.IDataRequestResult;
import pl.renretra.mycar.help.Msg;
import pl.renretra.mycar.objects.Area;
import pl.renretra.mycar.objects.ModArea;
import pl.renretra.mycar.objects.SwitchAreaMonitFlag;

/**
 * Implements View.OnClickListener for the two edit buttons and the fullscreen button, and
 * IDataRequestResult so the instance can be passed as the callback of every DataRequest call made
 * here.
 */
public class AreaFragmentDetails extends Fragment implements View.OnClickListener, IDataRequestResult {

    /**
     * The area of this instance, set by the constructor taking an Area; SetContent and the click
     * handlers read it. The instance is retained, so the area outlives a rotation.
     */
    private Area mArea;
    /**
     * Container whose LinearLayout weight onResume sets and the fullscreen animation expands; the
     * slider callback also hands it to MainActivity.
     */
    private View areas_layout;
    /**
     * Chooses which branch BtnFullscreenClick takes; flipped at the end of each click and set to
     * false directly when a stop in the list is clicked.
     */
    private boolean IsFullScren = false;
    /**
     * Static, so it holds across instances; only a successful ModArea result clears it.
     */
    public static boolean IsAreaEdited = false;
    private ListView mStopsListView;
    private CheckBox checkbox_monitored;
    /**
     * Its SortedBy value decides which order the header label listeners apply next.
     */
    private ListAdapterAreaStops ListAdapterStops;

    /**
     * Leaves mArea null; SetContent and the handlers read mArea, so the shown instance comes from
     * the Area constructor and is kept by retaining it.
     */
    public AreaFragmentDetails() {

    }

    public AreaFragmentDetails(Area area) {
        mArea = area;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Keeps this object, and with it mArea, across configuration changes instead of having the
        // framework build a new one through the empty constructor.
        setRetainInstance(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View fragmentLayout = inflater.inflate(R.layout.area_fragment_details,
                container, false);
        // Runs on every new view, so after a rotation of the retained fragment the labels,
        // listeners and adapter are bound again to the fresh views.
        SetContent(fragmentLayout);
        return fragmentLayout;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A pending edit is resent on every resume until a ModArea result with code OK clears the
        // flag.
        if (IsAreaEdited) {
            DataRequest.ModArea(mArea, this);
        }

        ((MainActivity)GetActivity()).setOnSliderVisibilityChange(new MainActivity.OnSliderVisibilityChange() {
            // MainActivity gets the areas container and the weight 37 to use when the slider
            // visibility changes.
            @Override
            public View GetView() {
                return areas_layout;
            }
            @Override
            public float GetWeight() {
                return 37;
            }
        });

        // 60 when the panel is hidden, otherwise 37, the same value the callback reports; the cast
        // needs areas_layout's parent to be a LinearLayout.
        if (MainActivity.IsPanelHidden) {
            ((LinearLayout.LayoutParams) areas_layout.getLayoutParams()).weight = 60;
        } else {
            ((LinearLayout.LayoutParams) areas_layout.getLayoutParams()).weight = 37;
        }

        // UpdateContent checks for a null view because DataRequestResult also calls it after an
        // asynchronous request, when the view may be gone.
        UpdateContent(getView());
    }

    @Override
    public void onClick(View v) {
        // The fullscreen button logs its click code inside BtnFullscreenClick, since the code
        // depends on the direction.
        switch (v.getId()) {
            case R.id.btn_area_edit: {
                DiagnosticActivity.Klik("2803");
                BtnAreaEditClick();
                break;
            }
            case R.id.btn_area_info_edit: {
                DiagnosticActivity.Klik("2804");
                BtnInfoEditClick();
                break;
            }
            case R.id.btn_fullscreen: {
                BtnFullscreenClick();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Entering: icon to minimizescreen, MainActivity.Fullscreen, areas_layout expanded by 21,
     * info_layout collapsed by 31 and the fullscreen name label expanded by 10. Leaving: icon
     * back, info_layout expanded by 31, the label collapsed by 10 and MainActivity.Minimalize.
     */
    private void BtnFullscreenClick() {
        ImageView icon = (ImageView)getView().findViewById(R.id.btn_fullscreen);
        View layout = getView().findViewById(R.id.info_layout);
        View fullscreen_label_name = getView().findViewById(R.id.fullscreen_label_name);

        if (!IsFullScren) {
            DiagnosticActivity.Klik("2805");
            icon.setImageResource(R.drawable.minimizescreen);
            ((MainActivity)getActivity()).Fullscreen();
            
            new AnimationExpandWeight(areas_layout, 21f, icon);
            new AnimationCollapseWeight(layout, 31f, icon);
            new AnimationExpandWeight(fullscreen_label_name, 10f, null);
        } else {
            DiagnosticActivity.Klik("2806");
            icon.setImageResource(R.drawable.fullscreen);
            new AnimationExpandWeight(layout, 31f, icon);
            new AnimationCollapseWeight(fullscreen_label_name, 10f, null);
            ((MainActivity)getActivity()).Minimalize();
        }
        // Flipped after either branch, so consecutive clicks alternate between entering and
        // leaving.
        IsFullScren = !IsFullScren;
    }

    /**
     * The edit screen receives the same mArea object this fragment shows.
     */
    private void BtnAreaEditClick() {

        ((MainActivity)getActivity()).ReplaceFragment(new AreaFragmentAreaEdit(mArea), true, false);
    }

    private void BtnInfoEditClick() {
        ((MainActivity)getActivity()).ReplaceFragment(new AreaFragmentInfoEdit(mArea), true, false);
    }

    private void SetContent(View fragmentLayout) {

        View btn_fullscreen = fragmentLayout.findViewById(R.id.btn_fullscreen);
        btn_fullscreen.setOnClickListener(this);

        areas_layout = fragmentLayout.findViewById(R.id.areas_layout);

        TextView label_name = (TextView) fragmentLayout.findViewById(R.id.label_area_detail_name);
        // A null name leaves the label with the text from the layout.
        if (mArea.Name != null) {
            label_name.setText(mArea.Name);
        }

        TextView fullscreen_label_name = (TextView) fragmentLayout.findViewById(R.id.fullscreen_label_name);
        if (mArea.Name != null) {
            fullscreen_label_name.setText(mArea.Name);
        }

        TextView label_address = (TextView) fragmentLayout.findViewById(R.id.label_area_detail_address);
        label_address.setText(mArea.GetAddress());

        View btn_area_edit = fragmentLayout.findViewById(R.id.btn_area_edit);
        View btn_info_edit = fragmentLayout.findViewById(R.id.btn_area_info_edit);
        btn_area_edit.setOnClickListener(this);
        btn_info_edit.setOnClickListener(this);

        checkbox_monitored = (CheckBox) fragmentLayout.findViewById(R.id.checkbox_monitored);
        checkbox_monitored.setChecked(mArea.Monitoring);
        // The box is driven by a click listener and not by a change listener, so setChecked calls
        // from code (here and in DataRequestResult) start no request; only a user tap does.
        checkbox_monitored.setOnCheckedChangeListener(null);
        checkbox_monitored.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DiagnosticActivity.Klik(mArea.Monitoring ? "2802" : "2801");
                // Sends the opposite of mArea.Monitoring, not the box's new state; mArea changes
                // only on an OK answer. Example: Monitoring true, the tap requests false; on OK
                // Monitoring becomes false and the box is set unchecked.
                DataRequest.SwitchAreaMonitFlag(mArea.IdArea, !mArea.Monitoring, AreaFragmentDetails.this);
            }
        });

        mStopsListView = (ListView) fragmentLayout.findViewById(R.id.listview_visitors);
        mStopsListView.setEmptyView(fragmentLayout.findViewById(R.id.empty_list_label));

        ListAdapterStops = new ListAdapterAreaStops(getActivity(), mArea.AreaStopList);
        // The list starts in SortInvByStopDate order before the adapter is attached.
        ListAdapterStops.SortInvByStopDate();
        ListAdapterStops.setOnStopClick(new ListAdapterAreaStops.OnStopClick() {
            @Override
            public void onStopClick() {
                IsFullScren = false;
            }
        });
        mStopsListView.setAdapter(ListAdapterStops);

        final TextView label_sort_who = (TextView) fragmentLayout.findViewById(R.id.label_sort_where);
        final TextView label_sort_when = (TextView) fragmentLayout.findViewById(R.id.label_sort_when);


        label_sort_who.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DiagnosticActivity.Klik("2807");

                // Cycles name order: ascending, then inverted, then ascending again; from any date
                // order the default case starts ascending by name with the up arrow.
                switch (ListAdapterStops.SortedBy) {
                    case ListAdapterAreaStops.SORTED_BY_NAME: {
                        ListAdapterStops.SortInvByPersonName();
                        label_sort_who.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sorted_by_down, 0);
                        break;
                    }
                    case ListAdapterAreaStops.SORTED_INV_BY_NAME: {
                        ListAdapterStops.SortByPersonName();
                        label_sort_who.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sorted_by_up, 0);
                        break;
                    }
                    default: {
                        ListAdapterStops.SortByPersonName();
                        label_sort_who.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sorted_by_up, 0);
                        break;
                    }
                }

                // Clears the other label's arrow so only the active column shows one.
                label_sort_when.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        });

        label_sort_when.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DiagnosticActivity.Klik("2808");

                // Same cycle as the name label, for stop dates: from SORTED_BY_DATE it inverts
                // with the down arrow, from SORTED_INV_BY_DATE or a name order it sorts ascending
                // with the up arrow.
                switch (ListAdapterStops.SortedBy) {
                    case ListAdapterAreaStops.SORTED_BY_DATE: {
                        ListAdapterStops.SortInvByStopDate();
                        label_sort_when.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sorted_by_down, 0);
                        break;
                    }
                    case ListAdapterAreaStops.SORTED_INV_BY_DATE: {
                        ListAdapterStops.SortByStopDate();
                        label_sort_when.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sorted_by_up, 0);
                        break;
                    }
                    default: {
                        ListAdapterStops.SortByStopDate();
                        label_sort_when.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sorted_by_up, 0);
                        break;
                    }
                }

                label_sort_who.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        });
    }

    /**
     * Sets the map only when the view and the bitmap both exist; a null bitmap keeps whatever
     * image is already shown.
     */
    private void UpdateContent(View fragmentLayout) {

        if (fragmentLayout != null) {
            ImageView map = (ImageView) fragmentLayout.findViewById(R.id.map_image);

            Bitmap map_img = mArea.GetLargeMap();
            if (map_img != null) {
                map.setImageBitmap(map_img);

            }
        }
    }

    @Override
    public void DataRequestResult(DataRequest request) {

        // Errors and null results stop here, so the casts to ModArea and SwitchAreaMonitFlag below
        // never get a null result. A click may have toggled the box already, so it is put back to
        // the stored value.
        if (request.GetState() == DataRequest.RequestState.Error
                || request.GetResult() == null) {
            Msg.ShowTryAgainAlert(getActivity(), R.string.message_general_no_connection, null);
            checkbox_monitored.setChecked(mArea.Monitoring);
            return;
        }

        DataRequest.RequestType request_type = request.GetType();
        switch (request_type) {
            // The result object is not read; the map is redrawn from mArea.GetLargeMap().
            case GetAreas: {
                UpdateContent(getView());
                break;
            }
            case ModArea: {
                ModArea modArea = (ModArea) request.GetResult();
                // On OK with the flag set, marks FragmentPlacesList.AnyChanges, requests fresh
                // areas (answered in the GetAreas case) and clears the flag so the next resume
                // sends nothing.
                if(modArea.ResultCode == ModArea.ModAreaResultCode.OK) {
                    if (IsAreaEdited) {
                        FragmentPlacesList.AnyChanges = true;
                        DataRequest.GetAreas(this);
                        IsAreaEdited = false;
                    }
                } else {
                    Msg.ShowSimpleAlert(getActivity(), modArea.ResultCode.GetMessage());
                }
                break;
            }
            case SwitchAreaMonitFlag: {

                SwitchAreaMonitFlag monitflag = (SwitchAreaMonitFlag) request.GetResult();
                if(monitflag.ResultCode == SwitchAreaMonitFlag.SwitchAreaMonitFlagResultCode.OK) {
                    // Flipped locally, not read from the result, matching the value the click
                    // listener requested.
                    mArea.Monitoring = !mArea.Monitoring;
                    checkbox_monitored.setChecked(mArea.Monitoring);
                } else {
                    Msg.ShowSimpleAlert(getActivity(), monitflag.ResultCode.GetMessage());
                    // On a failure code the box goes back to the unchanged stored value.
                    checkbox_monitored.setChecked(mArea.Monitoring);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Lets DataRequest and the alerts reach the host activity; getActivity() returns null while
     * the fragment is detached.
     */
    @Override
    public Activity GetActivity() {
        return getActivity();
    }

    /**
     * Writes the bitmap as JPEG at quality 90 into saved_images under the external storage root,
     * named Image-n.jpg with n drawn from 0 to 9999; a file with the same name is deleted first,
     * so two saves that draw the same n keep only the later one. Any exception is printed and not
     * rethrown.
     */
    private void SaveBitmap(Bitmap finalBitmap) {

        String root = Environment.getExternalStorageDirectory().toString();
        File myDir = new File(root + "/saved_images");
        myDir.mkdirs();
        Random generator = new Random();
        int n = 10000;
        n = generator.nextInt(n);
        String fname = "Image-" + n + ".jpg";
        File file = new File(myDir, fname);
        if (file.exists())
            file.delete();
        try {
            FileOutputStream out = new FileOutputStream(file);
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            out.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
