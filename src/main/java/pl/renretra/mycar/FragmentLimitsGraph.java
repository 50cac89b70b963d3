/*
 * Displays vehicle speed and speed limit as two line series over the time range set in a date
 * picker, with speed segments coloured by driver, a driver legend below, and a button that emails
 * a snapshot of the graph. On resume, getValuesIfNeeded asks DataRequest for parameters, and each
 * answer comes back through DataRequestResult: parameters lead to UpdateValues, values lead to
 * UpdateViewport and PopulateGraphSeries, which builds GraphSeries, GraphLegend and DriversData.
 * The overridden drawSeries reads those three fields on every redraw, so they must be rebuilt
 * together. Parameters must exist before values are requested. The fragment is retained, so its
 * layout, graph and data survive a rotation.
 */
package pl.renretra.mycar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jjoe64.graphview.CustomLabelFormatter;
import com.jjoe64.graphview.GraphView.GraphViewData;
import com.jjoe64.graphview.GraphViewDataInterface;
import com.jjoe64.graphview.GraphViewSeries;
import com.jjoe64.graphview.LineGraphView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import pl.renretra.mycar.cache_communication.Comm;
import pl.renretra.mycar.cache_communication.DataRequest;
import pl.renretra.mycar.cache_communication.IDataRequestResult;
import pl.renretra.mycar.customviews.MyCarDatePicker;
import pl.renretra.mycar.help.Msg;
import pl.renretra.mycar.objects.APIUtil;
import pl.renretra.mycar.objects.Parameter;
import pl.renretra.mycar.objects.Parameters;
import pl.renretra.mycar.objects.Person;
import pl.renretra.mycar.objects.SendPNGbyMail;
import pl.renretra.mycar.objects.SendPNGbyMailReq;
import pl.renretra.mycar.objects.ValuesList;

public class FragmentLimitsGraph extends Fragment implements IDataRequestResult

{
    /**
     * Default width of the visible X window, converted in UpdateViewport to 36000 X units (10 h ×
     * 3600 s).
     */
    private static final int DEFAULT_VIEWPORT_HOURS = 10;
    // contains layout main fragment view
    private View fragmentLayout;
    private LineGraphView graphView;
    private View Graphlayout;
    private View TextDataEmpty;
    private Legend GraphLegend;
    /**
     * Last successful values answer; null means values still have to be fetched on resume.
     */
    private ValuesList Values;
    private FragmentLimitsGraph.PersonData[] Persons;
    /**
     * Rebuilt in PopulateGraphSeries: speed series first, limit series second; drawSeries relies
     * on that order.
     */
    private ArrayList<GraphViewSeries> GraphSeries;
    private Parameters ParametersConfig;
    private MyCarDatePicker MDatePicker;
    /**
     * Maps a speed point's X value, truncated to int, to the driver id of its record; drawSeries
     * reads it to pick segment colours.
     */
    private Hashtable<Integer, Long> DriversData;

    /**
     * Twelve colours chosen by position in Legend.AddItem; SetLegend uses the same modulo-12
     * position for the drawable level.
     */
    private int[] Colors = {Color.rgb(72, 150, 255), Color.rgb(145, 139, 245), Color.rgb(243, 220, 141),
            Color.rgb(156, 228, 184), Color.rgb(255, 128, 128), Color.rgb(145, 70, 245), Color.rgb(243, 220, 141),
            Color.rgb(156, 228, 184), Color.rgb(72, 150, 255), Color.rgb(145, 139, 245), Color.rgb(243, 220, 141),
            Color.rgb(156, 228, 184)};

    /**
     * Called from onResume: with no parameters it requests them, and the answer then triggers
     * UpdateValues; with parameters but no values it fetches values; when both are kept by the
     * retained instance nothing is requested.
     */
    private void getValuesIfNeeded()
    {
        if (ParametersConfig == null)
        {
            DataRequest.GetParameters(this);
        }
        else if (Values == null)
        {
            UpdateValues();
        }
    }

    private void UpdateValues()
    {
        // Orientation is held in portrait while values are fetched. Its result, set, empty or
        // failed, releases it to the sensor.
        GetActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Without parameters the values request is postponed; the parameters answer calls
        // UpdateValues again.
        if (ParametersConfig == null)
        {
            DataRequest.GetParameters(this);
            return;
        }
        else
        {
            // Get values for selected time interval
            int from = APIUtil.ToMyCarTime(MDatePicker.getRangeFrom());
            int to = APIUtil.ToMyCarTime(MDatePicker.getRangeTo());
            DataRequest.GetValuesAtPoints(from, to, this);
        }
    }

    /**
     * Single callback for every DataRequest started here; the request type decides which branch
     * runs, and each error branch offers a retry that repeats the same request.
     */
    @Override
    public void DataRequestResult(DataRequest request)
    {

        switch (request.GetType())
        {
        case GetParameters:
            if (request.GetState() == DataRequest.RequestState.Error || request.GetResult() == null)
            {
                Msg.ShowTryAgainAlert(getActivity(), R.string.message_general_no_connection,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                DataRequest.GetParameters(FragmentLimitsGraph.this);
                            }
                        });
                break;
            }
            // Stored even when its ResultCode is not OK, so getValuesIfNeeded will not request
            // parameters again on the next resume.
            ParametersConfig = (Parameters) request.GetResult();
            if (ParametersConfig.ResultCode != Parameters.ParametersResultCode.OK)
            {
                Msg.ShowSimpleAlert(getActivity(), ParametersConfig.ResultCode.GetMessage());
                break;
            }

            UpdateValues();
            break;

        case GetValuesAtPoints:
            if (request.GetState() == DataRequest.RequestState.Error || request.GetResult() == null)
            {
                // Releases the portrait lock set in UpdateValues before the retry dialog is shown.
                GetActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                Msg.ShowTryAgainAlert(getActivity(), R.string.message_general_no_connection,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                UpdateValues();
                            }
                        });
                break;
            }

            Values = (ValuesList) request.GetResult();

            if (Values != null)
            {
                // The picker is refreshed before the viewport is set and the series are rebuilt
                // from the new values.
                MDatePicker.Update();
                UpdateViewport();
                PopulateGraphSeries();
            }
            break;
        case SendPNGbyMail:

            if (request.GetState() == DataRequest.RequestState.Error || request.GetResult() == null)
            {
                Msg.ShowTryAgainAlert(getActivity(), R.string.message_general_no_connection,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // sendParams is a field, so the retry sends the same address and
                                // bitmap again.
                                DataRequest.SendPNGbyMail(sendParams, FragmentLimitsGraph.this);
                            }
                        });
                break;
            }
            SendPNGbyMail response = (SendPNGbyMail) request.GetResult();
            if (response != null)
            {
                Msg.ShowSimpleAlert(getActivity(), response.ResultCode.GetMessage());
            }

            break;
        default:
            break;
        }
    }

    /**
     * Implements the IDataRequestResult accessor so DataRequest can reach the hosting activity.
     */
    @Override
    public Activity GetActivity()
    {
        return getActivity();
    }

    /**
     * Turns Values into a stepped speed-limit line and a speed line that keeps only the points
     * where speed changes, registering each driver seen in the legend and each driver's highest
     * speed. Both lines share X units with the date picker range.
     */
    private void PopulateGraphSeries()
    {
        if (Values == null || Values.RecordsCount == 0 || graphView == null)
        {
            // no values set or no records
            // display message
            graphView.removeAllSeries();
            // An empty answer shows the empty-data text and releases the orientation lock instead
            // of drawing.
            TextDataEmpty.setVisibility(View.VISIBLE);
            GetActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            return;
        }

        TextDataEmpty.setVisibility(View.GONE);
        graphView.removeAllSeries();
        GraphLegend = new Legend();
        GraphSeries = new ArrayList<GraphViewSeries>();

        // Prepare data arrays
        ArrayList<GraphViewData> LimitsData = new ArrayList<GraphViewData>();
        ArrayList<GraphViewData> SpeedData = new ArrayList<GraphViewData>();
        DriversData = new Hashtable<Integer, Long>();

        // set first record
        int time, value, speed;
        int firsttime = Values.GetTime(0);
        Long idDriver;

        // A driver id is null or 0 when unidentified; an id whose person is not in the cache is
        // also folded into 0, so all such records share one legend entry.
        Long idFirstDriver = Values.GetRFID();
        if (idFirstDriver == null) idFirstDriver = 0L;

        if (idFirstDriver > 0)
        {
            // GetPersonFromCache is read synchronously: its result is taken from the returned
            // request straight away.
            DataRequest dr = DataRequest.GetPersonFromCache(0, idFirstDriver);
            Person person = (Person) dr.GetResult();
            if (person == null) idFirstDriver = 0L;
        }

        LimitsData.add(new GraphViewData(firsttime, Values.GetSpeedLimit()));
        ValuePair oldLimit = new ValuePair(firsttime, Values.GetSpeedLimit());

        if (idFirstDriver > 0)
        {
            DataRequest dr = DataRequest.GetPersonFromCache(0, idFirstDriver);
            Person person = (Person) dr.GetResult();
            GraphLegend.AddItem(idFirstDriver, person.GetFullName());
        }
        else
        {
            GraphLegend.AddItem(idFirstDriver, GetActivity().getString(R.string.text_unidentify_driver_full));
        }

        // Speed is plotted at one tenth of the stored value, e.g. 853 is drawn at 85.3 on the
        // 0–200 Y axis.
        SpeedData.add(new GraphViewData(firsttime, Values.GetParamEx(Parameter.ParamTypes.Speed) * 0.1));
        ValuePair oldSpeed = new ValuePair(firsttime, Values.GetParamEx(Parameter.ParamTypes.Speed));

        // oldLimit and oldSpeed hold the current run of equal values, from its first to its latest
        // time; a point pair is written only when the value changes or the last record is reached.
        for (int j = 1; j < Values.RecordsCount; ++j)
        {
            time = Values.GetTime(j);

            value = Values.GetSpeedLimit();
            // Example: limit 50 at 100, 50 at 110, 70 at 120 gives, at 120, points (100,50),
            // (110,50), (119.9,50), (120,70), so the change is drawn as a near-vertical step.
            if (value != oldLimit.Value || j == Values.RecordsCount - 1)
            {
                // A run of one record has FromTime equal to ToTime, so its start point is skipped
                // to avoid a duplicate.
                if (oldLimit.FromTime != oldLimit.ToTime)
                {
                    LimitsData.add(new GraphViewData(oldLimit.FromTime, oldLimit.Value));
                }
                LimitsData.add(new GraphViewData(oldLimit.ToTime, oldLimit.Value));
                LimitsData.add(new GraphViewData(time - 0.1, oldLimit.Value));
                LimitsData.add(new GraphViewData(time, value));
                oldLimit.Set(time, value);
            }
            else
            {
                oldLimit.ToTime = time;
            }

            speed = Values.GetParamEx(Parameter.ParamTypes.Speed);

            idDriver = Values.GetRFID();
            if (idDriver == null) idDriver = 0L;
            if (idDriver > 0)
            {
                DataRequest dr = DataRequest.GetPersonFromCache(0, idDriver);
                Person person = (Person) dr.GetResult();
                if (person == null) idDriver = 0L;
            }
            
            // Ensures a legend entry exists for this id before GetItem below, so GetItem here
            // never returns null.
            if (!GraphLegend.IsPersonOnList(idDriver))
            {
                if (idDriver > 0)
                {
                    DataRequest dr = DataRequest.GetPersonFromCache(0, idDriver);
                    Person person = (Person) dr.GetResult();
                    GraphLegend.AddItem(idDriver, person.GetFullName());
                }
                else
                {
                    GraphLegend.AddItem(idDriver, GetActivity().getString(R.string.text_unidentify_driver_full));
                }
            }

            // Same run compression as the limit line but without the step point, so a speed change
            // is drawn as a slope from the end of the old run to the next point.
            if (speed != oldSpeed.Value || j == Values.RecordsCount - 1)
            {
                if (oldSpeed.FromTime != oldSpeed.ToTime)
                {
                    SpeedData.add(new GraphViewData(oldSpeed.FromTime, oldSpeed.Value * 0.1));
                    DriversData.put(oldSpeed.FromTime, idDriver);
                }
                SpeedData.add(new GraphViewData(oldSpeed.ToTime, oldSpeed.Value * 0.1));
                DriversData.put(oldSpeed.ToTime, idDriver);
                oldSpeed.Set(time, speed);
            }
            else
            {
                oldSpeed.ToTime = time;
            }

            // MaxSpeed starts at 0, so the first positive speed of a driver sets it; MaxSpeedTime
            // is later matched against point X values in drawSeries to place the V-max marker.
            if (speed > GraphLegend.GetItem(idDriver).MaxSpeed)
            {
                GraphLegend.GetItem(idDriver).MaxSpeed = speed;
                GraphLegend.GetItem(idDriver).MaxSpeedTime = time;
            }

        }

        // Add to series
        GraphSeries = new ArrayList<GraphViewSeries>();

        // collect points after which time goes back
        GraphViewData oldValue = SpeedData.get(0);
        ArrayList<GraphViewData> lessValues = new ArrayList<GraphViewData>();
        for (int i = 1; i < SpeedData.size(); ++i)
        {
            if (SpeedData.get(i).valueX < oldValue.valueX)
            {
                lessValues.add(oldValue);
            }
            oldValue = SpeedData.get(i);
        }

        // Speed is added first: drawSeries colours per driver only for series before the last one.
        GraphSeries.add(new GraphViewSeries("",
                new GraphViewSeries.GraphViewSeriesStyle(Color.GREEN, DisplayDimens.DimenType.LimitsGraphLine.Value),
                SpeedData.toArray(new GraphViewDataInterface[SpeedData.size()])));
        GraphSeries.add(new GraphViewSeries("",
                new GraphViewSeries.GraphViewSeriesStyle(Color.RED, DisplayDimens.DimenType.LimitsGraphLimitLine.Value),
                LimitsData.toArray(new GraphViewDataInterface[LimitsData.size()])));

        // Set data to the chart
        SetSeries();
        // Rotation is allowed again once the graph has been filled.
        GetActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }



    // Sets data series to the chart
    private void SetSeries()
    {
        if (GraphSeries != null)
        {
            graphView.removeAllSeries();

            for (GraphViewSeries series : GraphSeries)
            {
                graphView.addSeries(series);
            }
            SetLegend();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Retain this fragment across configuration changes.
        super.onCreate(savedInstanceState);
        // With a retained instance the fields, including fragmentLayout and graphView, survive
        // rotation; onCreateView then reuses the layout instead of inflating it again.
        setRetainInstance(true);
    }

    /**
     * Lets the host set or read the layout kept across configuration changes.
     */
    public void setData(View data)
    {
        fragmentLayout = data;
    }

    public View getData()
    {
        return fragmentLayout;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (fragmentLayout == null)
        {
            // If we are creating a fragment for the first time, we do it here.
            fragmentLayout = inflater.inflate(R.layout.fragment_limits_graph, container, false);
            SetContent(fragmentLayout);
        }
        else
        {
            // If we are returning from a configuration change:
            // "Remove" the view from the hierarchy because otherwise we got an
            // IllegalStateException: The specified child already has a parent.
            // You must call removeView() on the child's parent first.
            if (fragmentLayout.getParent() != null)
                ((ViewGroup) fragmentLayout.getParent()).removeView(fragmentLayout);
        }

        return fragmentLayout;

    }
    /**
     * Resizes the layout by weights: landscape hides the info bar and gives graph 85 to title 15;
     * portrait shows it with title 10 and graph 68 or 43 depending on whether the main panel is
     * hidden.
     */
    private void OnLandscape()
    {
        // In landscape hide the info bar and give the graph more room
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            this.getView().findViewById(R.id.info_layout).setVisibility(View.GONE);
            ((LinearLayout.LayoutParams) Graphlayout.getLayoutParams()).weight = 85;
            ((LinearLayout.LayoutParams)this.getView().findViewById(R.id.title_layout).getLayoutParams()).weight = 15;
        }
        else
        {
            this.getView().findViewById(R.id.info_layout).setVisibility(View.VISIBLE);
            ((LinearLayout.LayoutParams)this.getView().findViewById(R.id.title_layout).getLayoutParams()).weight = 10;

            if (MainActivity.IsPanelHidden)
            {
                ((LinearLayout.LayoutParams) Graphlayout.getLayoutParams()).weight = 68;
            }
            else
            {
                ((LinearLayout.LayoutParams) Graphlayout.getLayoutParams()).weight = 43;
            }
        }
    }

    @SuppressLint("NewApi")
    private void SetGraphView()
    {
        // Subclass that draws series itself so speed segments can take driver colours and a V-max
        // label; the drawing fields are per graph, not per series.
        graphView = new LineGraphView(this.getActivity(), "") {
            private Paint paintBackground;

            private boolean drawBackground = false;

            private boolean drawDataPoints = true;

            private float dataPointsRadius = DisplayDimens.LimitGraphPoint;

            // Counts which series is being drawn: it advances on each drawSeries call and wraps to
            // 0 after the last series, so it assumes series are drawn in GraphSeries order on each
            // redraw.
            private int idSeries = 0;

            @Override
            public void drawSeries(Canvas canvas, GraphViewDataInterface[] values, float graphwidth, float graphheight,
                    float border, double minX, double minY, double diffX, double diffY, float horstart,
                    GraphViewSeries.GraphViewSeriesStyle style)
            {
                Paint circlePaint = new Paint();
                circlePaint.setAntiAlias(true);
                circlePaint.setColor(style.color);
                circlePaint.setTextAlign(Paint.Align.CENTER);
                circlePaint.setTextSize(DisplayDimens.DimenType.Graphtext.Value);

                circlePaint.setStyle(Paint.Style.FILL);

                // draw data
                paint.setStrokeWidth(style.thickness);
                paint.setColor(style.color);
                paint.setAntiAlias(true);
                Paint transPaint = new Paint();
                transPaint.setAntiAlias(true);
                transPaint.setColor(0);
                transPaint.setStyle(Paint.Style.STROKE);

                Path bgPath = null;
                if (drawBackground)
                {
                    bgPath = new Path();
                }

                double lastEndY = 0;
                double lastEndX = 0;
                for (int i = 0; i < values.length; i++)
                {
                    // Value to pixel: Y is scaled into graphheight and flipped, since screen Y
                    // grows downward; e.g. with minY 0, diffY 200 and graphheight 400, a value of
                    // 50 lands 100 px above the bottom border.
                    double valY = values[i].getY() - minY;
                    double ratY = valY / diffY;
                    double y = graphheight * ratY;

                    double valX = values[i].getX() - minX;
                    double ratX = valX / diffX;
                    double x = graphwidth * ratX;

                    if (i > 0)
                    {
                        // get start for line segments
                        float startX = (float) lastEndX + (1 + horstart);
                        float startY = (float) (border - lastEndY) + graphheight;

                        float endX = (float) x + (1 + horstart);
                        float endY = (float) (border - y) + graphheight;

                        // Only the speed series, the one before the last, gets driver colours; the
                        // last, the limit series, keeps its style colour.
                        if (idSeries < GraphSeries.size() - 1)
                        {
                            // Keys were stored as int times; a missing key falls back to driver 0,
                            // the unidentified entry, which PopulateGraphSeries always adds first
                            // when the first record has no known driver.
                            Long iddriver = DriversData.get((int) values[i].getX());
                            if (iddriver == null) iddriver = 0L;
                            Legend.LegendItem item = GraphLegend.GetItem(iddriver);
                            paint.setColor(item.Color);
                            circlePaint.setColor(item.Color);

                            // if this is highest speed set speed on graph
                            if (values[i].getX() == item.MaxSpeedTime)
                            {
                                // draw point
                                canvas.drawCircle(endX, endY, dataPointsRadius, paint);
                                // draw text

                                String text = "V-max " + item.MaxSpeed / 10+getString(R.string.text_kilometers_per_hour);
                                canvas.drawText(text, endX, endY - 10, circlePaint);
                            }
                        }
                        // Each segment takes the colour of its end point's driver, set just above.
                        canvas.drawLine(startX, startY, endX, endY, paint);
                        if (bgPath != null)
                        {
                            if (i == 1)
                            {
                                bgPath.moveTo(startX, startY);
                            }

                            bgPath.lineTo(endX, endY);
                        }
                    }
                    lastEndY = y;
                    lastEndX = x;
                }

                if (idSeries >= (GraphSeries.size() - 1))
                {
                    idSeries = 0;
                }
                else
                {
                    idSeries++;
                }
            }
        };

        graphView.setScalable(true);
        graphView.setDrawBackground(true);
        // Fixed Y range 0 to 200; with 11 vertical labels the grid steps by 20.
        graphView.setManualYAxisBounds(200, 0);

        graphView.getGraphViewStyle().setNumVerticalLabels(11);
        graphView.getGraphViewStyle().setGridColor(Color.argb(50, 0, 0, 0));
        graphView.getGraphViewStyle().setNumHorizontalLabels(3);
        graphView.getGraphViewStyle().setHorizontalLabelsColor(Color.GRAY);
        graphView.getGraphViewStyle().setVerticalLabelsAlign(Paint.Align.RIGHT);
        graphView.getGraphViewStyle().setTextSize(DisplayDimens.DimenType.Graphtext.Value);

        graphView.setCustomLabelFormatter(new CustomLabelFormatter() {
            SimpleDateFormat dateTimeFormatter = new SimpleDateFormat("HH:mm dd.MM.yy", Locale.getDefault());

            SimpleDateFormat dateFormatter = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());

            @Override
            public String formatLabel(double value, boolean isValueX)
            {
                String s = null;
                // Y labels return null, which leaves them to the graph's own formatting.
                if (isValueX)
                {
                    double viewportSize = graphView.getViewportSize();

                    // show only the date when more than a day is visible
                    if (viewportSize > (TimeUnit.DAYS.toMillis(1) / 1000))
                    {
                        s = dateFormatter.format(APIUtil.FromMyCarToUTC((int) value));
                    }
                    else
                    {
                        s = dateTimeFormatter.format(APIUtil.FromMyCarToUTC((int) value));
                    }
                }

                return s;
            }
        });

    }

    /**
     * Date changes refetch values; range and period changes are only reported to
     * DiagnosticActivity.Klik with a fixed code per control.
     */
    private MyCarDatePicker.OnDateChangeListener mOnDateChangeListener = new MyCarDatePicker.OnDateChangeListener()
    {
        @Override
        public void OnDateChanged()
        {
            UpdateValues();
        }

        @Override
        public void OnRangeChanged(boolean rangeFrom)
        {
            DiagnosticActivity.Klik(rangeFrom?"2401":"2402");
        }

        @Override
        public void OnPeriodChanged(int rsid) {
            switch (rsid){
                case R.id.radio_btn_today:
                    DiagnosticActivity.Klik("2404");
                    break;
                case R.id.radio_btn_month:
                    DiagnosticActivity.Klik("2406");
                    break;
                case R.id.radio_btn_week:
                    DiagnosticActivity.Klik("2405");
                    break;
                case R.id.radio_btn_yesterday:
                    DiagnosticActivity.Klik("2403");
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Shows the first 10 hours of data from the first record, or the whole span if shorter, e.g. a
     * span of 7200 gives a viewport of 7200.
     */
    private void UpdateViewport()
    {
        if (graphView != null && Values != null && Values.RecordsCount > 0)
        {
            // set initial viewport
            double viewportSize = TimeUnit.HOURS.toMillis(DEFAULT_VIEWPORT_HOURS) / 1000;
            double fullSize = Values.GetTime(Values.RecordsCount - 1) - Values.GetTime(0);
            if (fullSize <= viewportSize)
            {
                viewportSize = fullSize;
            }

            graphView.setViewPort(Values.GetTime(0), viewportSize);
            graphView.redrawAll();
        }
    }

    public void onResume()
    {
        // Fetching starts before the slider listener and layout weights are set.
        getValuesIfNeeded();
        ((MainActivity) getActivity())
        .setOnSliderVisibilityChange(new MainActivity.OnSliderVisibilityChange()
        {
            // Tells MainActivity which view it resizes when the slider panel changes and to what
            // weight; 43 matches the portrait weight used in OnLandscape with the panel shown.
            public float GetWeight()
            {
                return 43;
            }

            public View GetView()
            {
                return Graphlayout;
            }
        });

        OnLandscape();

        super.onResume();
    }

    /**
     * Runs only when the layout is freshly inflated; it binds the picker, attaches the graph and
     * wires the email button.
     */
    private void SetContent(View fragmentLayout)
    {
        Graphlayout = fragmentLayout.findViewById(R.id.graph_snapshot_layout);

        // insert current date and last days in MDatePicker
        MDatePicker = (MyCarDatePicker) fragmentLayout.findViewById(R.id.mycar_datepicker);
        MDatePicker.setOnDateChangeListener(mOnDateChangeListener);

        UpdateContent(fragmentLayout);

        // A retained graphView still belongs to the previous layout and must be detached before
        // being added to the new one.
        if(graphView == null)
        {
            SetGraphView();
        }
        else
        {
            ((ViewGroup)graphView.getParent()).removeView(graphView);
        }

        TextDataEmpty = fragmentLayout.findViewById(R.id.text_empty);

        LinearLayout layout = (LinearLayout) fragmentLayout.findViewById(R.id.graphLayout);
        layout.addView(graphView);

        View email = fragmentLayout.findViewById(R.id.btn_send_email);
        email.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                DiagnosticActivity.Klik("2407");
                BtnSendEmail();
            }
        });
    }

    private void UpdateContent(View fragmentLayout)
    {
        MDatePicker.Update();
    }

    /**
     * Accepts a non-empty string matching Android's email address pattern; callers pass trimmed
     * text.
     */
    private boolean EmailCheck(String email)
    {
        return (!email.isEmpty() && Patterns.EMAIL_ADDRESS.matcher(email).matches());
    }

    /**
     * Kept in a field so a failed send can be retried from DataRequestResult.
     */
    protected SendPNGbyMailReq sendParams;

    /**
     * Opens a dialog prefilled with the stored address for the current login; on a valid address
     * it snapshots the graph area and sends it with the address.
     */
    private void BtnSendEmail()
    {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_fragment_number_picker, null);

        final EditText editEmail = (EditText) dialogView.findViewById(R.id.dialog_label_number);
        editEmail.setHint(R.string.text_email_address);
        editEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        String email = GetEmail();
        if (email != null)
        {
            editEmail.setText(email);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.text_give_email);
        builder.setView(dialogView);

        // On Dialog Message
        builder.setPositiveButton(R.string.text_send, null);
        builder.setNegativeButton(R.string.text_cancel, null);

        // create dialog
        final AlertDialog dialog = builder.create();

        // Override to display message and not auto close on bad values
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dial)
            {
                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        if (!EmailCheck(editEmail.getText().toString().trim()))
                        {
                            Msg.ShowSimpleAlert(getActivity(), R.string.message_email_fail);
                        }
                        else
                        {
                            // create picture object
                            sendParams = new SendPNGbyMailReq();
                            sendParams.Email = editEmail.getText().toString();
                            // The drawing cache of the whole graph area is copied into a new
                            // bitmap before the cache is destroyed.
                            graphView.invalidate();
                            Graphlayout.buildDrawingCache();
                            Bitmap b = Bitmap.createBitmap(Graphlayout.getDrawingCache());
                            Graphlayout.destroyDrawingCache();
                            sendParams.Picture = b;
                            DataRequest.SendPNGbyMail(sendParams, FragmentLimitsGraph.this);
                            SaveEmail(editEmail.getText().toString());
                            dialog.dismiss();
                        }
                    }
                });
            }
        });
        dialog.show();
    }

    // Reads the email stored for the current login
    private String GetEmail()
    {
        // Key is the login followed by "_email" in the default preferences; returns null when
        // nothing is stored.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        return settings.getString(Comm.GetLogin() + "_email", null);
    }

    private void SaveEmail(String email)
    {

    }

    // Fills the legend with one entry per driver
    private void SetLegend()
    {
        LinearLayout layout = (LinearLayout) getView().findViewById(R.id.radiogroup_legend);
        layout.removeAllViews();

        for (int i = 0; i < GraphLegend.Items.size(); ++i)
        {
            TextView item = GetLegendItemView(GraphLegend.Items.get(i).Name);
            Drawable[] drawables = item.getCompoundDrawables();
            for (Drawable drawable : drawables)
            {
                if (drawable != null)
                {
                    // The drawable level equals the item's index modulo 12, the same position
                    // AddItem used to choose its colour.
                    drawable.setLevel(i % Colors.length);
                }
            }
            layout.addView(item);
        }
    }

    /**
     * Builds a full-width row with a 3 dp gap between the legend bar drawable and the name, and 5
     * dp side padding.
     */
    private TextView GetLegendItemView(String content)
    {
        TextView item = new TextView(getActivity());

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        item.setLayoutParams(params);

        item.setCompoundDrawablesWithIntrinsicBounds(R.drawable.legend_bar_selector_limits, 0, 0, 0);
        item.setCompoundDrawablePadding(DpToPx(3));
        item.setText(content);
        item.setPadding(DpToPx(5), 0, DpToPx(5), 0);
        return item;
    }

    /**
     * Rounds to the nearest pixel, e.g. 3 dp at density 2.0 gives 6.5, truncated to 6; 5 dp at 1.5
     * gives 8.
     */
    private int DpToPx(int dp)
    {
        float scale = this.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    // Class keeps speed data of a person
    private class PersonData
    {
        int IdPerson;
        String Name;
        boolean IsShown;
        List<GraphViewData> SpeedData;
        double MaxSpeedX;
        double MaxSpeedY;

        public PersonData(int id, String name, boolean isShown)
        {
            IdPerson = id;
            Name = name;
            IsShown = isShown;
            SpeedData = new ArrayList<GraphViewData>();
            // Both start at -1, below any non-negative speed or time.
            MaxSpeedX = -1;
            MaxSpeedY = -1;
        }

        /**
         * Returns the points as an array sized exactly to the list.
         */
        public GraphViewData[] GetArrayData()
        {
            GraphViewData[] array = new GraphViewData[SpeedData.size()];
            return SpeedData.toArray(array);
        }
    }

    /**
     * Holds copies of the paths and paints it is given, made with copy constructors, so later
     * changes to the passed objects do not reach it.
     */
    private class Layer
    {
        Paint LayerAreaPaint;
        Paint LayerLinePaint;
        Path LayerAreaPath;
        Path LayerLinePath;
        Paint CirclePaint;

        float CircleX = 0;
        float CircleY = 0;

        public void SetAreaPath(Path areaPath)
        {
            LayerAreaPath = new Path(areaPath);
        }

        public void SetLinePath(Path linePath)
        {
            LayerLinePath = new Path(linePath);
        }

        public void SetAreaPaint(Paint areaPaint)
        {
            LayerAreaPaint = new Paint(areaPaint);
        }

        public void SetLinePaint(Paint LinePaint)
        {
            LayerLinePaint = new Paint(LinePaint);
        }
    }

    /**
     * Ordered list of drivers for one PopulateGraphSeries run; lookups scan it linearly by person
     * id.
     */
    private class Legend
    {
        public ArrayList<LegendItem> Items;

        public Legend()
        {
            Items = new ArrayList<Legend.LegendItem>();
        }

        public void AddItem(long personId, String name)
        {
            // Colour is picked by position; past the 12 entries of Colors they repeat.
            Items.add(new LegendItem(personId, name, Colors[Items.size() % Colors.length]));
        }

        public boolean IsPersonOnList(long id)
        {
            for (LegendItem item : Items)
            {
                if (item.PersonId == id)
                {
                    return true;
                }
            }

            return false;
        }

        /**
         * Returns the first item with this id, or null if none was added.
         */
        public LegendItem GetItem(long idPerson)
        {
            for (LegendItem item : Items)
            {
                if (item.PersonId == idPerson)
                {
                    return item;
                }
            }

            return null;
        }

        class LegendItem
        {
            public long PersonId;
            public String Name;
            public int MaxSpeed;
            public int MaxSpeedTime;
            public int Color;

            public LegendItem(long id, String name, int color)
            {
                PersonId = id;
                Name = name;
                Color = color;
            }
        }
    }

    /**
     * A run of equal values: Set starts a new run at one time, and ToTime is pushed forward while
     * the value stays the same.
     */
    private class ValuePair
    {
        public int FromTime;
        public int ToTime;
        public int Value;

        public ValuePair(int time, int value)
        {
            FromTime = time;
            ToTime = time;
            Value = value;
        }

        public void Set(int time, int value)
        {
            FromTime = time;
            ToTime = time;
            Value = value;
        }
    }

}
