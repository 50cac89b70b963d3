/*
 * Shows one recorded route at a time on a Google map, with an overlay that holds the route's start
 * date and next/previous buttons. The first onResume gets the map and asks DataRequest for the
 * values between the current route's Start and Stop times, with this fragment as the callback.
 * DataRequestResult then commits any pending index step, redraws the polyline and markers, and
 * refreshes the label and button tint. RouteSeg and RouteIndex are static, so every instance
 * shares them, and the two-argument constructor overwrites both.
 */
package pl.renretra.mycar;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.DisplayMetrics;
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
import pl.renretra.mycar.help.Msg;
import pl.renretra.mycar.objects.APIUtil;
import pl.renretra.mycar.objects.RouteSegment;
import pl.renretra.mycar.objects.ValuesList;

public class FragmentRouteMap extends SupportMapFragment implements IDataRequestResult
{
	private GoogleMap mMap;
	private Marker mMarkerCurrentPosition;
	private List<Marker> mRoutePoints;
	private Polyline mPolyline;
	private List<LatLng> mPoints;
	
	private TextView label_date;
	private ImageView btn_next_route;
	private ImageView btn_previous_route;
	/**
	 * Shared by all instances. It changes only in the constructor and in DataRequestResult after
	 * data has arrived.
	 */
	private static int RouteIndex = 0;
	/**
	 * Pending step of -1 or +1. The clicks request RouteIndex plus this step, but RouteIndex
	 * itself moves only once data for that route has arrived, and the step is then cleared.
	 */
	private int RouteindexChange = 0;
	
	/**
	 * Set only by the two-argument constructor. The no-argument constructor reuses whatever list
	 * an earlier instance left here.
	 */
	private static ArrayList<RouteSegment> RouteSeg;
	/**
	 * Holds the last result from DataRequest. ShowRoute sets it to null while a request is
	 * pending.
	 */
	private ValuesList Values;
	
	public FragmentRouteMap(){}
	public FragmentRouteMap(ArrayList<RouteSegment> route, int Index)
	{
		RouteSeg = route;
		RouteIndex = Index;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);
		// Keeps the fragment's fields, including mMap and Values, across configuration changes, so
		// onResume does not fetch the map or the route again.
		setRetainInstance(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
    	View v = super.onCreateView(inflater, container, savedInstanceState);
    	RelativeLayout layout = (RelativeLayout) v.findViewById(1).getParent();
    	// The overlay is inflated and wired only when the host layout has no view with id
    	// view_current_position yet.
    	if(layout.findViewById(R.id.view_current_position) == null)
    	{
    		View navView = inflater.inflate(R.layout.fragment_route_map, container, false);
    		SetContent(navView);
    		layout.addView(navView);
    	}
    	return v;
    }
	
	private void SetContent(View v)
	{
		label_date = (TextView) v.findViewById(R.id.label_route_date);
		btn_next_route = (ImageView) v.findViewById(R.id.btn_next_route);
		btn_previous_route = (ImageView) v.findViewById(R.id.btn_previous_route);
		
		btn_next_route.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				DiagnosticActivity.Klik("0702");
				// Stops at the last route. For example, with 3 segments and RouteIndex 2, the
				// check is 3 > 2, so nothing happens.
				if(RouteIndex+1 > RouteSeg.size()-1) return; 
				
				// The step is only recorded here. RouteIndex stays unchanged until the data for
				// RouteIndex + 1 arrives.
				RouteindexChange = 1;
				ShowRoute(RouteIndex + RouteindexChange);
				
			}
		});
		
		btn_previous_route.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				DiagnosticActivity.Klik("0701");
				if(RouteIndex-1 < 0) return; 
				
				RouteindexChange = -1;
				ShowRoute(RouteIndex + RouteindexChange);
				
			}
		});
		
		
		UpdateContent();
	}
	private void UpdateContent()
	{
		// The date pattern comes from a string resource. The activity is reached through
		// GetActivity.
		SimpleDateFormat sdf = new SimpleDateFormat(GetActivity().getString(R.string.text_route_time_pattern));
		
    	// The route's Start time is converted with APIUtil.FromMyCarToUTC before it is formatted.
    	label_date.setText(sdf.format(APIUtil.FromMyCarToUTC(RouteSeg.get(RouteIndex).Start)));
    	
    	
    	if(RouteIndex+1 > RouteSeg.size()-1)
    	{
    		// Multiplying the icon by grey dims the next button while the last route is shown. The
    		// previous button below is dimmed the same way at index 0.
    		btn_next_route.getDrawable().setColorFilter(0xffb2b2b2, PorterDuff.Mode.MULTIPLY);  
            btn_next_route.invalidate();
    	}
    	else
    	{
    		btn_next_route.getDrawable().clearColorFilter();
            btn_next_route.invalidate();
    	}
    	
    	if(RouteIndex-1 < 0)
    	{
    		btn_previous_route.getDrawable().setColorFilter(0xffb2b2b2, PorterDuff.Mode.MULTIPLY);  
    		btn_previous_route.invalidate();
    	}
    	else
    	{
    		btn_previous_route.getDrawable().clearColorFilter();
    		btn_previous_route.invalidate();
    	}
	}
	
	/**
	 * Asynchronous. The result is delivered to DataRequestResult, which decides whether RouteIndex
	 * moves.
	 */
	private void ShowRoute(int id)
	{
		Values = null;
		DataRequest.GetValuesAtPoints(RouteSeg.get(id).Start, RouteSeg.get(id).Stop, this);
	}
	
	
	
	private void Showpoints()
	{
		int routeColor = getResources().getColor(R.color.blue);
		mMap.clear();
		mPoints = new ArrayList<LatLng>();
		
		// The bounds start inverted so that the first accepted point sets all four edges.
		double SWlat = 180.0;
    	double SWlng = 180.0;
    	double NElat = -180.0;
    	double NElng = -180.0;
		
		for(int i = 0; i < Values.RecordsCount; i++)
		{
			// Called with i before the index-less GetLatitude and GetLongitude calls below.
			Values.GetTime(i);
			// Coordinates are stored as integers in millionths of a degree. For example, 52123456
			// becomes 52.123456.
			double lat = (double)Values.GetLatitude()/1000000;
			double lng = (double)Values.GetLongitude()/1000000;
			
			// Drops points outside latitude ±85 or longitude ±180.
			if(lat>85 || lng>180 || lat<-85 || lng<-180)
			{
				continue;
			}
			
			// Drops a point when either coordinate is exactly zero.
			if(lat==0.0 || lng==0.0)
			{
				continue;
			}
			
			if(lat<SWlat) SWlat = lat;
			if(lat>NElat) NElat = lat;
			if(lng<SWlng) SWlng = lng;
			if(lng>NElng) NElng = lng;
			
			mPoints.add(new LatLng(lat, lng));
		}
		
		// The length label needs more than two points and a RouteLength that is not NaN. It sits
		// at the middle point, index size/2, so with 7 points it uses index 3.
		if(mPoints.size()>2 && !RouteSeg.get(RouteIndex).RouteLength.isNaN())
		{
			AddRouteLenMarker(mPoints.get(mPoints.size()/2), RouteSeg.get(RouteIndex).RouteLength + " km");
		}
		
		
		if(mPoints.size()>0)
		{
			// The polyline is created with only the first point. setPoints then replaces that
			// point with the whole list.
			PolylineOptions polulineOptions = new PolylineOptions().add(mPoints.get(0)).color(routeColor).width(DisplayDimens.Stroke);
			mPolyline = mMap.addPolyline(polulineOptions);
			mPolyline.setPoints(mPoints);
			
			AddStartMarker(mPoints.get(0));
			// Passing false always gives the stop icon to the last point.
			AddEndMarker(mPoints.get(mPoints.size()-1), false);
			
			
			DisplayMetrics displaymetrics = new DisplayMetrics();
		    getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		    LatLngBounds bounds = new LatLngBounds(new LatLng(SWlat, SWlng), new LatLng(NElat, NElng));
			// Fits the bounding box of the accepted points into an area 80% of the screen width
			// wide and 50% of the screen width high, with no padding.
			mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, (int)(displaymetrics.widthPixels*0.8), (int)(displaymetrics.widthPixels*0.5), 0));
		}
	}
	
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		if(mMap == null)
		{
			// Runs only on the first resume. This is the only place that requests the initial
			// route.
			mMap = this.getMap();
			mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener()
			{

				@Override
				public boolean onMarkerClick(Marker marker) 
				{
					// Returning true consumes the click, so the map's default reaction of centring
					// on the marker and opening its info window does not happen.
					return true;
				}
				
			});
			
			mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() 
			{

				@Override
				public void onInfoWindowClick(Marker m) 
				{
					((MainActivity) getActivity()).ReplaceFragment(new FragmentStreetView(m.getPosition()), true, false);
				}
			});
			ShowRoute(RouteIndex);
		}
	}
	
	private void AddStartMarker(LatLng position)
	{
		MarkerOptions markerOptions = new MarkerOptions()
			.position(position)
			.anchor(0.5f, 0.0f)
			.icon(BitmapDescriptorFactory.fromResource(R.drawable.start_marker));
		mMap.addMarker(markerOptions);
	}
	
	private void AddAlertMarker(LatLng position, String info)
	{
		MarkerOptions markerOptions = new MarkerOptions()
			.position(position)
			.anchor(0.5f, 0.5f)  ////x,y
			.title(info)
			.icon(BitmapDescriptorFactory.fromResource(R.drawable.alert_marker));
		mMap.addMarker(markerOptions);
	}
	
	private void AddRouteLenMarker(LatLng position, String info)
	{
		MarkerOptions markerOptions = new MarkerOptions()
			.position(position)
			.anchor(1.1f, 1.1f)
			.title(info)
			.icon(BitmapDescriptorFactory
			.fromBitmap(textAsBitmap(info, 25, getResources().getColor(R.color.blue))));
		mMap.addMarker(markerOptions);
	}
	
	/**
	 * Makes a bitmap exactly as large as the text. The size comes from DisplayDimens.TextSize, not
	 * from the textSize argument.
	 */
	public Bitmap textAsBitmap(String text, float textSize, int textColor) {
	    Paint paint = new Paint();
	    paint.setTextSize(DisplayDimens.TextSize);
	    paint.setAntiAlias(true);
	    paint.setColor(textColor);
	    paint.setTextAlign(Paint.Align.LEFT);
	    // For example, an ascent of -20.3 gives a baseline of 20, and a descent of 5.2 then gives
	    // a height of 25.
	    float baseline = (int) (-paint.ascent() + 0.5f); // ascent() is negative
	    int width = (int) (paint.measureText(text) + 0.5f); // round
	    int height = (int) (baseline + paint.descent() + 0.5f);
	    Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(image);
	    canvas.drawText(text, 0, baseline, paint);
	    return image;
	}
	
	private void AddEndMarker(LatLng position, boolean isMoving)
	{
		MarkerOptions markerOptions = new MarkerOptions()
			.position(position)
			.anchor(0.5f, 1.0f);
			if(isMoving)
				markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.run_marker));
			else
				markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.stop_marker));
		// Keeps a reference to the end marker that was drawn last.
		mMarkerCurrentPosition = mMap.addMarker(markerOptions);
		// Centres on the route's end point at zoom level 6 with an animation.
		CameraUpdate center = CameraUpdateFactory.newLatLngZoom(position, 6);
		mMap.animateCamera(center);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	

	@Override
	public void DataRequestResult(DataRequest result)
	{
		// Only GetValuesAtPoints results are handled. Other request types are ignored.
		switch(result.GetType())
		{
			case GetValuesAtPoints:
				if(result.GetState() == DataRequest.RequestState.Error)
				{
					Msg.ShowTryAgainAlert
					(
						getActivity(), 
						R.string.internet_connection_fail, 
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// retry the route that was requested; the index change is applied on success
								ShowRoute(RouteIndex + RouteindexChange);
							}
						}
					);
					break;
				}
				Values = (ValuesList)result.GetResult();
				// A null result leaves RouteIndex, the pending step and the map unchanged.
				if(Values != null)
				{
					// Commits the step before drawing, because Showpoints and UpdateContent both
					// read RouteIndex. For example, index 2 with step -1 becomes 1.
					RouteIndex += RouteindexChange;
					RouteindexChange = 0;
					Showpoints();
					UpdateContent();
				}
			break;
			default:
			break;
		}
	}
	/**
	 * Required by IDataRequestResult. UpdateContent also uses it to read the date pattern.
	 */
	@Override
	public Activity GetActivity() 
	{
		return getActivity();
	}
}
