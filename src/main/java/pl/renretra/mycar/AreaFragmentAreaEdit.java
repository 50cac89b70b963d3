/*
 * Shows a map for editing a circular area. A draggable pin marks the center and a rim handle sets
 * the radius, which is drawn as a filled circle and a line from center to rim, under an overlay
 * showing the area's name and address. The area is held in a static field: point 0 is the center
 * and point 1 is the rim. onResume builds the markers, circle and line once, the drag callbacks
 * keep them in step, and onPause writes the center and rim back into those two points. The rim
 * uses two markers at one spot: a draggable handle (mMarkerResizeInv) and a non-draggable marker
 * (mMarkerResize) that is kept on the center's latitude.
 */
package pl.renretra.mycar;

import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

import pl.renretra.mycar.objects.Area;

public class AreaFragmentAreaEdit extends SupportMapFragment {

    /**
     * Static, so it outlives the instance, and the no-argument constructor leaves whatever area
     * was set last.
     */
    private static Area mArea;
    private int strokeColor;
    private boolean OutOfRange = false;
    private GoogleMap mMap;
    private Polyline mPolyline;
    private Circle mCircle;
    /**
     * mMarkerResize is the rim point used for the radius and for saving. mMarkerResizeInv is the
     * handle the user drags, and it is snapped back onto mMarkerResize after each drag.
     */
    private Marker mMarkerCenter, mMarkerResize, mMarkerResizeInv;

    public AreaFragmentAreaEdit(){};
    public AreaFragmentAreaEdit(Area area) {
        mArea = area;
        AreaFragmentDetails.IsAreaEdited = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The map's parent RelativeLayout is reached through the child with id 1, so the overlay
        // can be stacked on top of the map.
        RelativeLayout mapParent = (RelativeLayout) view.findViewById(1).getParent();
        View v = inflater.inflate(R.layout.area_fragment_area_edit, container, false);
        SetContent(v);
        mapParent.addView(v);
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) v.getLayoutParams();
        // The four rules stretch the overlay over the whole of the map's parent.
        rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT , RelativeLayout.TRUE);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        return view;
    }
    
    private void SetContent(View view) {


        TextView label_name = (TextView)view.findViewById(R.id.label_area_edit_name);
        label_name.setText(mArea.Name);
        
        TextView label_address = (TextView)view.findViewById(R.id.label_area_edit_address);
        label_address.setText(mArea.GetAddress());

    }

    @Override
    public void onResume() {
        super.onResume();
        // Setup runs only once per instance, and later resumes keep the existing markers.
        if (mMap == null) {
            // Read before drawing, because the circle options use it.
            strokeColor = getResources().getColor(R.color.blue);
            mMap = getMap();

            LatLng Center = new LatLng(mArea.Points.get(0).Latitude, mArea.Points.get(0).Longitude);
            if (mCircle != null && mMarkerCenter != null)
                updateMarkerWithCircle(Center);
            else {
                try {
                    // The radius passed here is replaced inside by the distance between the two
                    // markers created there.
                    drawMarkerWithCircle(Center, mArea.getRadius());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Zoom 15 with the target 0.0007 degrees of latitude north of the center. UpdateBounds
            // refits the view once the map has loaded.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(Center.latitude + 0.0007, Center.longitude), 15);
            mMap.moveCamera(cameraUpdate);

            mMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
                // Longitude offset from center to rim, taken when a center drag starts, so the rim
                // follows the center at a fixed offset.
                private double degreeRadius;

                @Override
                public void onMarkerDragStart(Marker marker) {
                    // A fill color of 0 is fully transparent, so only the outline shows while
                    // dragging.
                    UpdateColors(0);
                    if (marker.equals(mMarkerCenter)) {
                        DiagnosticActivity.Klik("2902");
                        mMarkerResize.setVisible(false);
                        mPolyline.setVisible(false);
                        // With the center at longitude 21.00 and the rim at 20.99, this is 0.01.
                        // The rim marker and line stay hidden while the center moves.
                        degreeRadius = mMarkerCenter.getPosition().longitude - mMarkerResize.getPosition().longitude;
                        AreaFragmentAreaEdit.this.updateMarkerWithCircle(marker.getPosition(), degreeRadius);
                    } else {
                        DiagnosticActivity.Klik("2901");
                        AreaFragmentAreaEdit.this.updateCircleRadius(GetDistanceBetween(mMarkerCenter.getPosition(), mMarkerResize.getPosition()));
                    }
                }

                @Override
                public void onMarkerDragEnd(Marker marker) {
                    UpdateColors(getResources().getColor(R.color.blue_trans));

                    if (marker.equals(mMarkerCenter)) {
                        AreaFragmentAreaEdit.this.updateMarkerWithCircle(marker.getPosition(), degreeRadius);
                        UpdatePolygon();
                        mMarkerResize.setVisible(true);
                        mPolyline.setVisible(true);
                        AreaFragmentAreaEdit.this.updateCircleRadius(GetDistanceBetween(mMarkerCenter.getPosition(), mMarkerResize.getPosition()));
                    }

                    // Snaps the handle onto the rim marker. After a free drag this returns it to
                    // the center's latitude, and after a center drag it catches up with the moved
                    // rim.
                    mMarkerResizeInv.setPosition(mMarkerResize.getPosition());
                    if (marker.equals(mMarkerResizeInv))
                        ;
                    UpdateBounds();
                }

                @Override
                public void onMarkerDrag(Marker marker) {
                    if (marker.equals(mMarkerCenter)) {
                        AreaFragmentAreaEdit.this.updateMarkerWithCircle(marker.getPosition(), degreeRadius);
                        UpdatePolygon();
                    } else if (marker.equals(mMarkerResizeInv)) {
                        // The rim keeps the center's latitude and takes only the handle's
                        // longitude, so the radius is always measured east or west.
                        mMarkerResize.setPosition(new LatLng(mMarkerCenter.getPosition().latitude, marker.getPosition().longitude));
                        updateCircleRadius(GetDistanceBetween(mMarkerCenter.getPosition(), mMarkerResize.getPosition()));
                    }

                }
            });

            mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {

                @Override
                public void onMapLoaded() {
                    // Fitting bounds with padding needs a map that has been laid out, so the first
                    // fit waits for the loaded callback.
                    UpdateBounds();
                }
            });

        }
    }
    /**
     * Builds the box spanned by the rim and the center marker, then makes its longitude symmetric
     * around the center. The center is read last because lng must still hold its longitude for the
     * widening step.
     */
    private void UpdateBounds() {

        double SWlat, SWlng, NElat, NElng;
        SWlat = SWlng = 180;
        NElat = NElng = -180;
        double lat, lng;
        lat = mMarkerResize.getPosition().latitude;
        lng = mMarkerResize.getPosition().longitude;
        if (lat < SWlat) SWlat = lat;
        if (lat > NElat) NElat = lat;
        if (lng < SWlng) SWlng = lng;
        if (lng > NElng) NElng = lng;
        lat = mMarkerCenter.getPosition().latitude;
        lng = mMarkerCenter.getPosition().longitude;
        if (lat < SWlat) SWlat = lat;
        if (lat > NElat) NElat = lat;
        if (lng < SWlng) SWlng = lng;
        if (lng > NElng) NElng = lng;
        // With the rim on the center's latitude the span is the radius r, on either side of the
        // center (lng). It is widened to run from center-r to center+r.
        SWlng = lng - (NElng - SWlng);
        // Example: with the center at 21.00 and the rim at 20.99 the span is 0.01, so SWlng is
        // 20.99 and NElng is 42.00 - 20.99 = 21.01.
        NElng = 2 * lng - SWlng;
        LatLngBounds routeBounds = new LatLngBounds(new LatLng(SWlat, SWlng), new LatLng(NElat, NElng));

        // The padding is a quarter of the screen width, in pixels, on each side.
        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(routeBounds, DisplayDimens.ScreenWidth / 4));

    }

    private void updateMarkerWithCircle(LatLng position) {
        mCircle.setCenter(position);
        mMarkerCenter.setPosition(position);
        double radius = mCircle.getRadius();
        // Places the rim north of the new center. A radius of 1111.96672 m, for example, gives an
        // offset of 0.01 degrees of latitude.
        double lat = position.latitude + (radius / 111196.672);
        mMarkerResize.setPosition(new LatLng(lat, position.longitude));

        UpdatePolygon();

    }

    /**
     * Keeps the rim on the center's latitude at the given longitude offset. It does not touch the
     * line, so callers follow it with UpdatePolygon while the line is visible.
     */
    private void updateMarkerWithCircle(LatLng position, double degreeRadius) {
        mCircle.setCenter(position);
        mMarkerCenter.setPosition(position);
        mMarkerResize.setPosition(new LatLng(position.latitude, position.longitude - degreeRadius));
    }

    private void updateCircleRadius(double radius) {
        // The radius is in meters, as reported by Location.distanceBetween.
        mCircle.setRadius(radius);
        UpdatePolygon();
    }

    private void UpdateColors(int color) {
        mCircle.setFillColor(color);
    }

    private void UpdatePolygon() {
        List<LatLng> markers = new ArrayList<LatLng>();
        markers.add(mMarkerCenter.getPosition());
        markers.add(mMarkerResize.getPosition());
        mPolyline.setPoints(markers);
    }

    /**
     * The result is the distance in meters between the center marker and the rim marker, read
     * straight from the markers. Every caller passes these same two positions.
     */
    private double GetDistanceBetween(LatLng startPosition, LatLng stopPosition) {
        float[] result = new float[1];
        Location.distanceBetween(mMarkerCenter.getPosition().latitude, mMarkerCenter.getPosition().longitude, mMarkerResize.getPosition().latitude,
                mMarkerResize.getPosition().longitude, result);
        return result[0];
    }

    private void drawMarkerWithCircle(LatLng position, double radius) {

        int shadeColor = getResources().getColor(R.color.blue_trans);

        // Anchor (0.5, 1) puts the bottom middle of the pin icon on the center.
        MarkerOptions markerOptions = new MarkerOptions().position(position).draggable(true).anchor(0.5f, 1f)
                .icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.pin));;
        mMarkerCenter = mMap.addMarker(markerOptions);


        // The handle starts at the stored rim point and is centered on it.
        markerOptions = new MarkerOptions().position(new LatLng(mArea.Points.get(1).Latitude, mArea.Points.get(1).Longitude)).draggable(true)
                .anchor(0.5f, 0.5f).icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.blank_map_marker));
        mMarkerResizeInv = mMap.addMarker(markerOptions);

        // Reusing the same options gives the rim marker the handle's position and anchor, but
        // makes it non-draggable.
        markerOptions.draggable(false).icon(
                com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.map_marker_black));
        mMarkerResize = mMap.addMarker(markerOptions);

        // The radius argument is replaced by the measured distance from center to rim.
        radius = GetDistanceBetween(mMarkerCenter.getPosition(), mMarkerResize.getPosition());
        // The stroke width scales with the screen, for example 9 px on a screen 1080 px wide.
        CircleOptions circleOptions = new CircleOptions().center(position).radius(radius).fillColor(shadeColor).strokeColor(strokeColor)
                .strokeWidth(DisplayDimens.ScreenWidth / 120);

        // Get back the mutable Circle
        mCircle = mMap.addCircle(circleOptions);

        PolylineOptions polylineOptions = new PolylineOptions().add(mMarkerCenter.getPosition(), mMarkerResize.getPosition()).color(Color.BLACK)
                .width(DisplayDimens.ScreenWidth / 120);

        // Get back the mutable polyline
        mPolyline = mMap.addPolyline(polylineOptions);
    }

    @Override
    public void onPause() {
        // Copies the current center and the rim marker (not the handle) into the area's two points
        // before calling super.onPause.
        mArea.Points.get(0).Latitude = mMarkerCenter.getPosition().latitude;
        mArea.Points.get(0).Longitude = mMarkerCenter.getPosition().longitude;
        mArea.Points.get(1).Latitude = mMarkerResize.getPosition().latitude;
        mArea.Points.get(1).Longitude = mMarkerResize.getPosition().longitude;
        super.onPause();
    }
    
    @Override
    public void onDestroy() {
        Log.e("area edit", "onDestroy");
        super.onDestroy();

    }
}
