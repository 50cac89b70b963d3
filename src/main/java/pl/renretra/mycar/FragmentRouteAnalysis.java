/*
 * Lists analyzed routes in a custom Table and opens a detail screen for a tapped row. The
 * constructor fills ARoutes with fixed sample routes, and SetContent gives the table its columns,
 * a sort listener backed by ARoutes and a row-click listener that passes ARoutes and the row index
 * to FragmentRouteAnalysisDet. The instance is retained across configuration changes and keeps its
 * inflated view, reusing it only while the activity context is the same. On each resume it
 * registers the table with MainActivity's slider callback and sets layout weights from orientation
 * and panel state.
 */
package pl.renretra.mycar;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

import pl.renretra.mycar.customviews.Table;
import pl.renretra.mycar.objects.AnalyzedRoute;
import pl.renretra.mycar.objects.AnalyzedRouteDetails;
import pl.renretra.mycar.objects.AnalyzedRoutes;

public class FragmentRouteAnalysis extends Fragment {

    /**
     * Built once in the constructor and kept with the retained instance, so it is not rebuilt when
     * the activity is recreated.
     */
    AnalyzedRoutes ARoutes = new AnalyzedRoutes();
    private Table Table1;
    /**
     * Cached so onCreateView can hand back the same view while the same activity context is in
     * use.
     */
    private View fragmentLayout;

    public FragmentRouteAnalysis() {
        // Sample routes, each filled with placeholder variants
        AnalyzedRoute route = new AnalyzedRoute("Laski", "Pionki", 10, 20);
        for (int i = 0; i < 45; i++)
            route.Variants.add(new AnalyzedRouteDetails());
        ARoutes.Routes.add(route);

        route = new AnalyzedRoute("Pionki", "Laski", 11, 14);
        for (int i = 0; i < 55; i++)
            route.Variants.add(new AnalyzedRouteDetails());
        ARoutes.Routes.add(route);

        route = new AnalyzedRoute("Pionki", "Wsola", 35, 90);
        for (int i = 0; i < 90; i++)
            route.Variants.add(new AnalyzedRouteDetails());
        ARoutes.Routes.add(route);

        route = new AnalyzedRoute("Laski", "Pionki", 10, 20);
        for (int i = 0; i < 45; i++)
            route.Variants.add(new AnalyzedRouteDetails());
        ARoutes.Routes.add(route);

        route = new AnalyzedRoute("Pionki", "Laski", 11, 14);
        for (int i = 0; i < 55; i++)
            route.Variants.add(new AnalyzedRouteDetails());
        ARoutes.Routes.add(route);

        route = new AnalyzedRoute("Pionki", "Wsola", 35, 30);
        for (int i = 0; i < 90; i++)
            route.Variants.add(new AnalyzedRouteDetails());
        ARoutes.Routes.add(route);

        route = new AnalyzedRoute("Pionki", "Laski", 11, 14);
        for (int i = 0; i < 55; i++)
            route.Variants.add(new AnalyzedRouteDetails());
        ARoutes.Routes.add(route);

        route = new AnalyzedRoute("Pionki", "Wsola", 35, 30);
        for (int i = 0; i < 90; i++)
            route.Variants.add(new AnalyzedRouteDetails());
        ARoutes.Routes.add(route);

        route = new AnalyzedRoute("Laski", "Pionki", 10, 20);
        for (int i = 0; i < 45; i++)
            route.Variants.add(new AnalyzedRouteDetails());
        ARoutes.Routes.add(route);

        route = new AnalyzedRoute("Pionki", "Laski", 11, 14);
        for (int i = 0; i < 55; i++)
            route.Variants.add(new AnalyzedRouteDetails());
        ARoutes.Routes.add(route);

        route = new AnalyzedRoute("Pionki", "Wsola", 35, 30);
        for (int i = 0; i < 90; i++)
            route.Variants.add(new AnalyzedRouteDetails());
        ARoutes.Routes.add(route);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Keeps this object, and with it ARoutes and fragmentLayout, when the activity is
        // recreated, which is why onCreateView compares contexts.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The retained view is reused within the same activity; a new activity gets a new view.
        // A reused view still attached to its old parent must first be detached, or returning it
        // for the new container throws IllegalStateException.
        if (this.fragmentLayout == null || this.fragmentLayout.getContext() != inflater.getContext()) {
            this.fragmentLayout = inflater.inflate(R.layout.fragment_route_analysis, container, false);
            SetContent(fragmentLayout);
        } else if (this.fragmentLayout.getParent() != null) {
            ViewGroup parent = (ViewGroup) this.fragmentLayout.getParent();
            parent.removeView(this.fragmentLayout);
        }

        return this.fragmentLayout;
    }

    @Override
    public void onResume() {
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

        // Reads getView(), so it relies on onCreateView having returned fragmentLayout before
        // resume.
        OnLandscape();
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void SetContent(View fragmentLayout) {
        Table1 = (Table) fragmentLayout.findViewById(R.id.table1);
        Table1.setTableConfig(Table1.new TableConfiguration() {
            @Override
            public ArrayList<Column> GetColumns() {

                ArrayList<Column> columns = new ArrayList<Column>();

                columns.add(new Column(getString(R.string.text_column_start), 100, -1));
                columns.add(new Column(getString(R.string.text_column_stop), 100, -1));
                columns.add(new Column(getString(R.string.text_colummn_average_length), 100, -2));
                columns.add(new Column(getString(R.string.text_column_route_count), 80, -1));

                return columns;
            }
        });
        // The column index and direction go unchanged to ARoutes.Sort, and the rows from GetRoutes
        // afterwards are handed back to the table.
        Table1.setOnSortListener(new Table.OnSortListener() {
            @Override
            public ArrayList<ArrayList<String>> OnSort(int columnIndex, boolean asc) {
                ARoutes.Sort(columnIndex, asc);

                return ARoutes.GetRoutes();
            }
        });
        // Passes this fragment's ARoutes instance itself and the clicked row index; the detail
        // screen uses that index into ARoutes.Routes.
        Table1.setOnRowClickListener(new Table.OnRowClickListener() {
            @Override
            public void OnRowClick(int rowIndex) {
                ((MainActivity)getActivity()).ReplaceFragment(new FragmentRouteAnalysisDet(ARoutes, rowIndex), true, false);
            }
        });
        // Initial rows, taken before any sort.
        Table1.PopulateTable(ARoutes.GetRoutes());

        // Lets the activity's orientation follow the device sensor; set when the view is built and
        // not undone here.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    private void UpdateContent(View fragmentLayout) {
    }

    private void OnLandscape() {
        // Landscape gives the table 80 and portrait 55, with the title at 20 in both; the panel
        // check after it sets the table weight again to 78 or 55, so landscape with the panel
        // shown ends at 55.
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

    /**
     * Rounds dp times density to the nearest pixel by adding 0.5 before truncating: at density
     * 1.5, 15 dp gives 22.5 + 0.5 = 23.
     */
    private int DpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return (int) (dp * (displayMetrics.density) + 0.5f);
    }

}
