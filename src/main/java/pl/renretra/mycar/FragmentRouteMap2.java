/*
 * Draws one of a list of analysed route segments on a Google map as speed-coloured polylines with
 * start and stop markers, and lets the user step between segments with arrow buttons in an
 * overlay. onCreateView lays the overlay over the map's own view. onResume takes the map once and
 * asks DataRequest for the current segment's values, with this fragment as the callback.
 * DataRequestResult then applies any pending index step, redraws the map in Showpoints and
 * refreshes the labels and arrow tints in UpdateContent. RouteIndex and RouteindexChange are
 * shared by the arrow handlers, the retry dialog and the result handler.
 */
package pl.renretra.mycar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import pl.renretra.mycar.cache_communication.DataRequest;
import pl.renretra.mycar.cache_communication.IDataRequestResult;
import pl.renretra.mycar.objects.APIUtil;
import pl.renretra.mycar.objects.AnalyzedRouteDetails;
import pl.renretra.mycar.objects.Parameter;
import pl.renretra.mycar.objects.ValuesList;

/**
 * DataRequest reports back through DataRequestResult, and GetActivity hands it the host activity.
 */
public class FragmentRouteMap2 extends SupportMapFragment implements IDataRequestResult {

    /**
     * Segments the user can page through. The no-argument constructor leaves this null, so the
     * list must come through the other constructor before the view is built, because UpdateContent
     * reads RouteSeg.get(RouteIndex).
     */
    private ArrayList<AnalyzedRouteDetails> RouteSeg;
    /**
     * Set to null before each request and filled from the request result. Showpoints calls
     * GetTime(i) for each record before reading speed and position through getters that take no
     * index.
     */
    private ValuesList Values;

    /**
     * RouteIndex is the segment now on screen; RouteindexChange holds the pending step of -1, 0 or
     * +1 that is applied only when a load succeeds.
     */
    private int RouteIndex = 0;
    private int RouteindexChange = 0;
    private TextView label_date;
    private TextView label_time;
    private TextView label_period;
    private ImageView btn_next_route;
    private ImageView btn_previous_route;

    private Polyline mPolyline;
    private List<LatLng> mPoints;
    private List<Marker> mRoutePoints;
    /**
     * Speed-coloured pieces of the route drawn last; rebuilt on every Showpoints call.
     */
    private ArrayList<ColoredPolyline> Lines;
    /**
     * Holds the stop marker from the latest AddEndMarker call.
     */
    private Marker mMarkerCurrentPosition;

    private GoogleMap mMap;

    public FragmentRouteMap2() {
    }

    public FragmentRouteMap2(ArrayList<AnalyzedRouteDetails> RouteDetails, int routeIndex) {
        RouteSeg = RouteDetails;
        RouteIndex = routeIndex;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps mMap, RouteSeg and RouteIndex across configuration changes,
        // so the null check in onResume stops the route being requested again.
        setRetainInstance(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = super.onCreateView(inflater, container, savedInstanceState);

        // The overlay goes into the parent of the view with id 1 in the map's hierarchy; the cast
        // assumes that parent is a RelativeLayout.
        RelativeLayout mapLayout = (RelativeLayout) result.findViewById(1).getParent();
        // Skips inflating when the overlay is already present, so it is never added twice. In that
        // case SetContent is not run again and the label and button fields keep their earlier
        // views.
        if (mapLayout.findViewById(R.id.view_current_position) == null) {

            // Inflated without attaching so it can be added to the map's layout instead of the
            // container.
            View fragmentLayout = inflater.inflate(R.layout.fragment_route_map2, container, false);
            SetContent(fragmentLayout);

            mapLayout.addView(fragmentLayout);
        }

        return result;
    }

    private void SetContent(View fragmentLayout) {
        label_date = (TextView) fragmentLayout.findViewById(R.id.label_route_date);
        label_time = (TextView) fragmentLayout.findViewById(R.id.label_route_time);
        label_period = (TextView) fragmentLayout.findViewById(R.id.label_route_period);
        btn_next_route = (ImageView) fragmentLayout.findViewById(R.id.btn_next_route);
        btn_previous_route = (ImageView) fragmentLayout.findViewById(R.id.btn_previous_route);


        btn_next_route.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only if a later segment exists; with 3 segments and RouteIndex 2, 3 <= 2
                // fails and the tap is ignored. RouteIndex itself moves only when the data
                // arrives.
                if (RouteIndex + 1 <= RouteSeg.size() - 1) {
                    RouteindexChange = 1;
                    ShowRoute(RouteIndex + RouteindexChange);
                }
            }
        });
        btn_previous_route.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirrors the next button: at RouteIndex 0 the tap does nothing.
                if (RouteIndex - 1 >= 0) {
                    RouteindexChange = -1;
                    ShowRoute(RouteIndex + RouteindexChange);
                }
            }
        });
        UpdateContent();
    }

    private void UpdateContent() {
        // Both labels format the same segment start after APIUtil.FromMyCarToUTC converts it,
        // using patterns taken from string resources.
        SimpleDateFormat formatDate = new SimpleDateFormat(getString(R.string.text_route_time_pattern));
        SimpleDateFormat formatTime = new SimpleDateFormat(GetActivity().getString(R.string.text_route_hour_pattern));

        label_date.setText(formatDate.format(APIUtil.FromMyCarToUTC(RouteSeg.get(RouteIndex).Start)));
        label_time.setText(formatTime.format(APIUtil.FromMyCarToUTC(RouteSeg.get(RouteIndex).Start)));
        label_period.setText(" '" + RouteSeg.get(RouteIndex).RideTime);

        //wygaszona strzalka w prawo - ostatnia trasa
        if (RouteIndex + 1 > RouteSeg.size() - 1) {
            // Multiplying by grey 0xFFB2B2B2 dims the arrow; clearColorFilter in the other branch
            // restores its own colours.
            btn_next_route.getDrawable().setColorFilter(0XFFB2B2B2, PorterDuff.Mode.MULTIPLY);
            btn_next_route.invalidate();
        } else {
            btn_next_route.getDrawable().clearColorFilter();
            btn_next_route.invalidate();
        }


        //wygaszona strzalka w lewo - pierwsza trasa
        if (RouteIndex - 1 < 0) {
            btn_previous_route.getDrawable().setColorFilter(0XFFB2B2B2, PorterDuff.Mode.MULTIPLY);
            btn_previous_route.invalidate();
        } else {
            btn_previous_route.getDrawable().clearColorFilter();
            btn_previous_route.invalidate();
        }
    }

    /**
     * The id must be a valid index into RouteSeg. The result arrives later in DataRequestResult,
     * not on return.
     */
    private void ShowRoute(int id) {
        Values = null;
        DataRequest.GetValuesAtPoints(RouteSeg.get(id).Start, RouteSeg.get(id).Stop, this);
    }

    private void Showpoints() {
        // Needs mMap and a non-null Values; clear() removes the previous route's polylines and
        // markers.
        mMap.clear();
        mPoints = new ArrayList<>();
        Lines = new ArrayList<>();

        ColoredPolyline segment = new ColoredPolyline();
        boolean isFirst = true;
        // Bounds start inverted so the first accepted point sets both minimum and maximum; if no
        // point is accepted they are never used.
        double minLat = 84, minLng = 179, maxLat = -84, maxLng = -179;

        for (int i = 0; i < Values.RecordsCount; i++) {
            Values.GetTime(i);
            // Integer division: a raw 634 gives 63, which GetRange puts in Yellow.
            int speed = Values.GetParamEx(Parameter.ParamTypes.Speed) / 10;
            // Coordinates come as millionths of a degree, so 52230000 becomes 52.23.
            double lat = Values.GetLatitude() / 1e6;
            double lng = Values.GetLongitude() / 1e6;
            /*sprawdzenie czy pozycja miesci sie w zakresie mapy*/
            if (lat > 85 || lng > 180 || lat < -85 || lng < -180 || lat == 0 || lng == 0) {
                continue;
            }
            LatLng next = new LatLng(lat, lng);

            /*granice trasy*/
            if (lat < minLat)
                minLat = lat;
            if (lat > maxLat)
                maxLat = lat;
            if (lng < minLng)
                minLng = lng;
            if (lng > maxLng)
                maxLng = lng;

            /*generowanie przedzialow kolorow*/

            if (isFirst) {
                segment.Points.add(next);
                segment.Range = SpeedRange.GetRange(speed);
                isFirst = false;
            } else {
                // When the speed range changes, the boundary point is added to both the closing
                // and the new segment so the coloured lines join without a gap. The open segment
                // is pushed after the last record.
                if (segment.Range == SpeedRange.GetRange(speed)) {
                    segment.Points.add(next);
                } else {
                    segment.Points.add(next);
                    Lines.add(segment);
                    segment = new ColoredPolyline();
                    segment.Points.add(next);
                    segment.Range = SpeedRange.GetRange(speed);
                }
            }
        }
        // isFirst still true means no record passed the range check, so nothing is drawn and the
        // camera is left alone.
        if (!isFirst) {
            Lines.add(segment);
        }
        for (ColoredPolyline line : Lines) {
            // Each piece is drawn in its range's colour with the stroke width from DisplayDimens.
            PolylineOptions options = new PolylineOptions().addAll(line.Points).color(line.Range.RangeColor).width(DisplayDimens.DimenType.Stroke.Value);
            line.Line = mMap.addPolyline(options);
        }

        if (Lines.size() > 0) {
            //znacznik startu
            LatLng start = Lines.get(0).Points.get(0);
            // Start is the first point of the first piece, stop the last point of the last piece,
            // both after filtering.
            AddStartMarker(start);
            //znacznik stopu
            LatLng stop = Lines.get(Lines.size() - 1).Points.get(Lines.get(Lines.size() - 1).Points.size() - 1);
            AddEndMarker(stop, false);
            /*od minlat,minLng to maxlat, maxLng*/
            LatLngBounds bound = new LatLngBounds(new LatLng(minLat, minLng), new LatLng(maxLat, maxLng));
            // The size-taking overload with a width of 0.8 and a height of 0.5 of the screen width
            // and no padding; a 1080-pixel screen gives an 864 by 540 box.
            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bound, (int) (DisplayDimens.ScreenWidth * 0.8), (int) (DisplayDimens.ScreenWidth * 0.5), 0));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs only while mMap is unset, so retained instances resuming again do not reload.
        if (mMap == null) {
            mMap = getMap();
            mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    // Returning true consumes the click, so the map's default marker handling does
                    // not run.
                    return true;
                }
            });

            mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    ((MainActivity) getActivity()).ReplaceFragment(new FragmentStreetView(marker.getPosition()), true, false);

                }

            });
            ShowRoute(RouteIndex);
        }
    }

    private void AddStartMarker(LatLng location) {
        // Anchored at the icon's top centre, so the icon hangs below the start point.
        MarkerOptions markerOptions = new MarkerOptions().position(location).anchor(0.5f, 0.0f).icon(BitmapDescriptorFactory.fromResource(R.drawable.start_marker));
        mMap.addMarker(markerOptions);
    }


    private void AddAlertMarker(LatLng location, String info) {
        MarkerOptions markerOptions = new MarkerOptions().position(location).anchor(0.5f, 0.5f).title(info).icon(BitmapDescriptorFactory.fromResource(R.drawable.alert_marker));
        mMap.addMarker(markerOptions);
    }

    private void AddRouteLenMarker(LatLng location, String info) {
        // Anchors beyond 1.0 place the text bitmap above and to the left of the point, clear of
        // its lower right corner.
        MarkerOptions markerOptions = new MarkerOptions().position(location).anchor(1.1f, 1.1f).title(info).icon(BitmapDescriptorFactory.fromBitmap(textAsBitmap(info, 25, getResources().getColor(R.color.blue))));
        mMap.addMarker(markerOptions);
    }

    /**
     * Sizes the bitmap from font metrics: an ascent of -23.2 gives baseline 23, and a text width
     * of 100.4 gives 100 pixels. An empty string measures 0 wide, which Bitmap.createBitmap
     * rejects.
     */
    public Bitmap textAsBitmap(String text, float textSize, int textColor) {
        Paint paint = new Paint();
        paint.setTextSize(textSize);
        paint.setAntiAlias(true);
        paint.setColor(textColor);
        paint.setTextAlign(Paint.Align.LEFT);
        float baseline = (int) (-paint.ascent() + 0.5f); // ascent() is negative
        int width = (int) (paint.measureText(text) + 0.5f); // round
        int height = (int) (baseline + paint.descent() + 0.5f);
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawText(text, 0, baseline, paint);
        return image;
    }

    /**
     * The icon depends on isMoving; the marker is kept in mMarkerCurrentPosition and the camera is
     * animated to zoom 6 on the point.
     */
    private void AddEndMarker(LatLng location, boolean isMoving) {
        MarkerOptions markerOptions = new MarkerOptions().position(location).anchor(0.5f, 1.0f);

        if (isMoving) {
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.run_marker));
        } else {
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.stop_marker));
        }

        mMarkerCurrentPosition = mMap.addMarker(markerOptions);

        CameraUpdate center = CameraUpdateFactory.newLatLngZoom(location, 6);
        mMap.animateCamera(center);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void DataRequestResult(DataRequest results_param) {
        // Built up front but shown only on a failed or empty result.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

        switch (results_param.GetType()) {
            case GetValuesAtPoints: {
                if (results_param.GetState() == DataRequest.RequestState.Error) {
                    alertDialog.setMessage(R.string.internet_connection_fail);
                    alertDialog.setNegativeButton(R.string.text_try_again, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The step is still pending after an error, so the retry asks for the
                            // same target segment.
                            ShowRoute(RouteIndex + RouteindexChange);
                        }
                    });
                    alertDialog.show();
                } else {
                    Values = (ValuesList) results_param.GetResult();
                    if (Values != null) {

                        // RouteIndex moves only here, after a non-null result arrives, so a failed
                        // or empty load leaves the labels and arrows on the route already shown.
                        // The arrow handlers only record the step in RouteindexChange, which is
                        // cleared once applied.
                        RouteIndex += RouteindexChange;
                        RouteindexChange = 0;
                        // Showpoints runs before UpdateContent so the map and the labels reflect
                        // the new RouteIndex together.
                        Showpoints();
                        UpdateContent();
                    } else {
                        alertDialog.setMessage(R.string.internet_connection_fail);
                        // The pending step is left as it was; the next arrow tap overwrites it.
                        alertDialog.setNegativeButton("OK", null);
                        alertDialog.show();
                    }
                }
                break;
            }
        }
    }

    /**
     * Ranges are listed by ascending MaxSpeed, and GetRange returns the first whose limit is at
     * least the speed: 50 gives Green, 51 Yellow. Speeds above 125 fall through to Blue, as
     * negative speeds already do.
     */
    public enum SpeedRange {
        Blue(25, Color.rgb(0, 0, 0xFF)),
        Green(50, Color.rgb(0, 0xFF, 0)),
        Yellow(75, Color.rgb(0xFF, 0xFF, 0)),
        Orange(100, Color.rgb(0xFF, 0x7D, 0)),
        Red(125, Color.rgb(0xFF, 0, 0));

        public int MaxSpeed;
        public int RangeColor;

        private SpeedRange(int maxSpeed, int color) {
            MaxSpeed = maxSpeed;
            RangeColor = color;
        }

        /*Pobieranie zakresu dla prekazanej predkosci*/
        public static SpeedRange GetRange(int Speed) {
            SpeedRange[] val = SpeedRange.values();
            for (int i = 0; i < val.length; i++) {
                if (Speed <= val[i].MaxSpeed) {
                    return val[i];
                }
            }
            return SpeedRange.Blue;
        }
    }

    /**
     * A run of consecutive points in one speed range, with the map polyline drawn for it.
     */
    private class ColoredPolyline {
        public ArrayList<LatLng> Points = new ArrayList<>();
        public Polyline Line;
        public SpeedRange Range;

        public ColoredPolyline() {
        }
    }

    @Override
    public Activity GetActivity() {
        return getActivity();
    }
}
