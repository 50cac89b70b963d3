/*
 * Shows the variants of one analyzed route, chosen by SelectedIndex within a shared
 * AnalyzedRoutes, in a custom Table, with previous and next buttons that step through the routes.
 * UpdateValues redraws the rows, the "From - To" title and the buttons' visibility for the current
 * index, and runs after setup and after every step. Sorting acts on the selected route, and
 * tapping a row opens FragmentRouteMap2 with that route's Variants and the row index. Like the
 * route list, it retains its instance and view and sets table weights on each resume.
 */
package pl.renretra.mycar;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import pl.renretra.mycar.customviews.Table;
import pl.renretra.mycar.objects.AnalyzedRoutes;

public class FragmentRouteAnalysisDet extends Fragment implements View.OnClickListener {

    /**
     * Assigned by the two-argument constructor as the caller's own instance, not a copy.
     */
    AnalyzedRoutes ARoutes;
    private Table Table1;
    private View fragmentLayout;
    private TextView TextVariant;
    private CustomSpinner Progress;

    /**
     * Index into ARoutes.Routes; PrevRoute and NextRoute never move it below 0 or past
     * Routes.size() - 1.
     */
    private int SelectedIndex;

    /**
     * Leaves ARoutes null and SelectedIndex 0; SetContent reads ARoutes, so views can only be
     * built for an instance made with the two-argument constructor.
     */
    public FragmentRouteAnalysisDet() {
    }

    public FragmentRouteAnalysisDet(AnalyzedRoutes analyzedRoutes, int index) {
        ARoutes = analyzedRoutes;
        SelectedIndex = index;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Retaining keeps ARoutes and SelectedIndex, which only the constructor sets, when the
        // activity is recreated.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // As in FragmentRouteAnalysis, the view is reused only within the same activity.
        if (this.fragmentLayout == null || this.fragmentLayout.getContext() != inflater.getContext()) {
            this.fragmentLayout = inflater.inflate(R.layout.fragment_route_analysis_det, container, false);
            SetContent(fragmentLayout);
        } else if (this.fragmentLayout.getParent() != null) {
            ViewGroup parent = (ViewGroup) this.fragmentLayout.getParent();
            parent.removeView(this.fragmentLayout);
        }

        return this.fragmentLayout;
    }

    @Override
    public void onResume() {
        // Reads getView(), so the view returned by onCreateView must already exist.
        OnLandscape();

        ((MainActivity) getActivity()).setOnSliderVisibilityChange(new MainActivity.OnSliderVisibilityChange() {
            @Override
            public View GetView() {
                return Table1;
            }

            @Override
            public float GetWeight() {
                return 55;
            }
        });
        super.onResume();
    }

    private void SetContent(View fragmentLayout) {
        Table1 = (Table) fragmentLayout.findViewById(R.id.table1);
        Table1.setTableConfig(Table1.new TableConfiguration() {
            @Override
            public ArrayList<Column> GetColumns() {

                ArrayList<Column> columns = new ArrayList<Column>();

                columns.add(new Column(getString(R.string.text_column_route_date), 110, -1));
                columns.add(new Column(getString(R.string.text_column_start_hour), 80, -1));
                columns.add(new Column(getString(R.string.text_column_end_hour), 80, -1));
                columns.add(new Column(getString(R.string.text_column_ride_time), 70, -1));
                columns.add(new Column(getString(R.string.text_column_route_len), 95, -1));
                columns.add(new Column(getString(R.string.text_column_fuel_used), 90, -2));

                return columns;
            }
        });

        Table1.setOnSortListener(new Table.OnSortListener() {
            @Override
            public ArrayList<ArrayList<String>> OnSort(int columnIndex, boolean asc) {
                // Sorts only the selected route's variants and returns that route's variant rows
                // to the table.
                ARoutes.Routes.get(SelectedIndex).Sort(columnIndex, asc);

                return ARoutes.Routes.get(SelectedIndex).GetVariants();
            }
        });

        Table1.setOnRowClickListener(new Table.OnRowClickListener() {
            // Passes the selected route's Variants list itself and the clicked row index to the
            // map screen.
            @Override
            public void OnRowClick(int rowIndex)
            {
                ((MainActivity)getActivity()).ReplaceFragment(new FragmentRouteMap2(ARoutes.Routes.get(SelectedIndex).Variants, rowIndex), true, false);
            }
        });

        // Both buttons go to this fragment's onClick, which tells them apart by id.
        fragmentLayout.findViewById(R.id.btn_prev_aroute).setOnClickListener(this);
        fragmentLayout.findViewById(R.id.btn_next_aroute).setOnClickListener(this);

        // Fills the table and title for the index given to the constructor.
        UpdateValues();

    }

    private void OnLandscape() {
        // Same weights as the route list: the panel check afterwards resets the table weight to 78
        // or 55, keeping only the title's 20 from this branch.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ((LinearLayout.LayoutParams) Table1.getLayoutParams()).weight = 80;
            ((LinearLayout.LayoutParams) getView().findViewById(R.id.title_layout).getLayoutParams()).weight = 20;
        } else {
            ((LinearLayout.LayoutParams) Table1.getLayoutParams()).weight = 55;
            ((LinearLayout.LayoutParams) getView().findViewById(R.id.title_layout).getLayoutParams()).weight = 20;
        }
        if (MainActivity.IsPanelHidden) {
            ((LinearLayout.LayoutParams) Table1.getLayoutParams()).weight = 78;
        } else {
            ((LinearLayout.LayoutParams) Table1.getLayoutParams()).weight = 55;
        }
    }

    private void UpdateValues() {
        // INVISIBLE keeps each button's space so the layout does not shift; with 11 routes, index
        // 0 hides previous and index 10 hides next, and a single route hides both.
        fragmentLayout.findViewById(R.id.btn_prev_aroute).setVisibility(SelectedIndex == 0 ? View.INVISIBLE : View.VISIBLE);
        fragmentLayout.findViewById(R.id.btn_next_aroute).setVisibility(SelectedIndex == ARoutes.Routes.size() - 1 ? View.INVISIBLE : View.VISIBLE);

        // Re-populated on every step, so a route change replaces all rows with the new route's
        // variants.
        Table1.PopulateTable(ARoutes.Routes.get(SelectedIndex).GetVariants());

        TextVariant = (TextView) fragmentLayout.findViewById(R.id.analysis_route_variant);
        TextVariant.setText(ARoutes.Routes.get(SelectedIndex).From + " - " + ARoutes.Routes.get(SelectedIndex).To);
    }

    private void PrevRoute() {
        // The bound check keeps the index at 0 even if a click arrives there; UpdateValues redraws
        // either way.
        if (SelectedIndex - 1 >= 0)
            SelectedIndex--;

        UpdateValues();
    }

    private void NextRoute() {
        // At the last route the index stays put and the same route is redrawn.
        if (SelectedIndex + 1 < ARoutes.Routes.size())
            SelectedIndex++;

        UpdateValues();
    }

    @Override
    public void onClick(View v) {
        // Any other id is ignored.
        switch (v.getId()) {
            case R.id.btn_prev_aroute:
                PrevRoute();
                break;

            case R.id.btn_next_aroute:
                NextRoute();
                break;
        }
    }
}
