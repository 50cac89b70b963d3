/*
 * Shows a vehicle's live position on a map: an info and controls layout is laid over the map view,
 * and a Timer polls the cached minimal status every 5 seconds, posting each poll to the main
 * thread. Each poll creates or moves the vehicle marker, follows it with the camera while the
 * tracking checkbox is checked, and refreshes the status, speed, address and driver labels. When a
 * new ignition-change time appears, the values recorded since then are requested with this
 * fragment as the callback, and DataRequestResult draws them as a route polyline with a start
 * marker. From then on, each poll appends the live position to that route. The timer exists only
 * between onResume and onPause.
 */
package pl.renretra.mycar;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import pl.renretra.mycar.cache_communication.DataRequest;
import pl.renretra.mycar.cache_communication.IDataRequestResult;
import pl.renretra.mycar.help.Msg;
import pl.renretra.mycar.objects.APIUtil;
import pl.renretra.mycar.objects.MinStatus;
import pl.renretra.mycar.objects.Person;
import pl.renretra.mycar.objects.ValuesList;
import pl.renretra.mycar.objects.VehicleStatus;

public class FragmentCurrentPosition extends SupportMapFragment implements IDataRequestResult
{
	/**
	 * Created in onResume and cancelled and nulled in onPause, so polling runs only while the
	 * fragment is resumed.
	 */
	Timer ParametersTimer;
	private GoogleMap mMap;
	private CheckBox CheckboxTrack;
	private LinearLayout mInfoLayout;
	/**
	 * True while mInfoLayout is shown; the vehicle marker click toggles it and the back button
	 * clears it.
	 */
	private boolean IsinfoWindowExpanded = false;
	private ValuesList Values;
	/**
	 * Route points in degrees; null until route values arrive, and while it is null, polls do not
	 * append positions.
	 */
	private List<LatLng> mPoints;
	private Marker mMarkerStartRoute;
	private Marker mMarkerCurrentPosition;
	private List<Marker> mRoutePoints;
	private Polyline mPolyline;
	/**
	 * Chosen by the constructor; when false, SetContent makes the route change layout visible.
	 */
	private boolean IsCurrentRoute = false;
	
	/**
	 * Last ignition-change time seen; 0 means none yet, so the first positive time loads a route.
	 */
	private int LastIngTime = 0;
	
	// Labels
	private TextView label_name;
	private TextView label_address;
	private TextView label_speed;
	private TextView label_status;
	private ImageView Avatar;

    /**
     * Use this to show current route
     */
	public FragmentCurrentPosition()
	{
		IsCurrentRoute = true;
	}
	
    /**
     * Use this to show route
     * @param idRoute - id route
     */
	public FragmentCurrentPosition(int idRoute) 
	{	
		IsCurrentRoute = false;		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);	
		
		// To retain map, we need to setRetainInstace(true)
		setRetainInstance(true);		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View mapView = super.onCreateView(inflater, container, savedInstanceState);
		 
	    // The overlay goes into the parent of the view with id 1 inside the map view, and the
	    // check below keeps it from being added to a layout that already holds it.
	    RelativeLayout mapLayout = (RelativeLayout) mapView.findViewById(1).getParent();
	    if (mapLayout.findViewById(R.id.view_current_position) == null)
	    {
		    View fragmentLayout = inflater.inflate(R.layout.fragment_current_position, container, false);   
		    SetContent(fragmentLayout);		    
		    mapLayout.addView(fragmentLayout);
	    }       
	    return mapView;
	}
	
	private void SetContent (View fragmentLayout)
	{
		CheckboxTrack = (CheckBox) fragmentLayout.findViewById(R.id.checkbox_track);
		CheckboxTrack.setOnClickListener(new View.OnClickListener()
			{
    			@Override
    			public void onClick(View v) 
    			{
    				DiagnosticActivity.Klik("0502");   			
    			}		      
			});
		
		// Initialize labels
		label_name = (TextView) fragmentLayout.findViewById(R.id.label_person_name);
		label_address = (TextView) fragmentLayout.findViewById(R.id.label_current_position_address);
		label_speed = (TextView) fragmentLayout.findViewById(R.id.label_current_position_speed);
		label_status = (TextView) fragmentLayout.findViewById(R.id.label_current_position_status);
		Avatar = (ImageView) fragmentLayout.findViewById(R.id.avatar_image);
		
		mInfoLayout = (LinearLayout) fragmentLayout.findViewById(R.id.layout_current_pos_info);	
		View btn_back = fragmentLayout.findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				DiagnosticActivity.Klik("0505");
				mInfoLayout.startAnimation(AnimationUtils.loadAnimation (getActivity(), R.anim.collapse_horizontal));
				mInfoLayout.setVisibility(View.GONE);	
				IsinfoWindowExpanded = false;
			}
		});
		
		View btn_streetview = fragmentLayout.findViewById(R.id.btn_streetview);
		btn_streetview.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{			
				DiagnosticActivity.Klik("0503");
				((MainActivity) getActivity()).ReplaceFragment(new FragmentStreetView(mMarkerCurrentPosition.getPosition()), 
						true, false);
			}
		});
		
		if (!IsCurrentRoute)
		{
			fragmentLayout.findViewById(R.id.route_change_layout).setVisibility(View.VISIBLE);
		}	
	}
		
	@Override
	public void onResume ()
	{
		super.onResume();
		ParametersTimer = new Timer();
		// Map listeners are attached only the first time; both branches schedule the same poll
		// with no initial delay and a 5000 ms period.
		if(mMap == null)
		{	
			mMap = getMap();
			
			mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() 
			{
				@Override
				public boolean onMarkerClick(Marker marker) 
				{
					DiagnosticActivity.Klik("0501");		
					// The vehicle marker toggles the info panel instead of opening an info window;
					// returning true consumes the click, so the map does not apply its default
					// marker handling.
					if (marker.equals(mMarkerCurrentPosition))
					{
						if (!IsinfoWindowExpanded) 
	                    {
							mInfoLayout.setVisibility(View.VISIBLE);
							mInfoLayout.startAnimation(AnimationUtils.loadAnimation (getActivity(), R.anim.expand_horizontal));
	                    } 
	                    else 
	                    {
	                    	mInfoLayout.startAnimation(AnimationUtils.loadAnimation (getActivity(), R.anim.collapse_horizontal)); 
	                    	mInfoLayout.setVisibility(View.GONE);
	                    } 
						IsinfoWindowExpanded = !IsinfoWindowExpanded;
					}
					else
						marker.showInfoWindow();
					return true;
				}
			});
			
			mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener()
			{
				@Override
				public void onInfoWindowClick(Marker marker) 
				{
					((MainActivity) getActivity()).ReplaceFragment(new FragmentStreetView(marker.getPosition()), 
							true, false);
				}				
			});

			// every 5 seconds refresh vehicle parameters
			ParametersTimer.schedule(new TimerTask() 
			{
				@Override
				public void run() 
				{
					UpdateParameters();
				}
			}, 0, 5000);
		}
		else
		{
			// every 5 seconds refresh vehicle parameters
			ParametersTimer.schedule(new TimerTask() 
			{
				@Override
				public void run() 
				{
					UpdateParameters();
				}
			}, 0, 5000);
		}
	}
	
	private void ShowRoute()
	{
		DataRequest dr = DataRequest.GetMinStatus();
		if (dr.GetState() == DataRequest.RequestState.Ok)
		{
			MinStatus status = (MinStatus)dr.GetResult();
			// A route is requested only for a nonzero ignition-change time while the vehicle is
			// moving; otherwise any drawn polyline is removed.
			int from = status.IgnChTime;
			Calendar c = Calendar.getInstance();
			int to = APIUtil.ToMyCarTime(c.getTime());
			// Clearing these stops polls from extending the previous route until the new values
			// arrive.
			Values = null;
			mPoints = null;
			if (from != 0 && status.State == VehicleStatus.VehicleState.Move)
				DataRequest.GetValuesAtPoints(from, to, this);
			else
				if(mPolyline != null)
					mPolyline.remove();
		}	
	}
	
	private void Showpoints ()
	{
		int strokeColor = getResources().getColor(R.color.blue);
		
		if (mPolyline != null)
			mPolyline.remove();
		if (mMarkerStartRoute != null)
			mMarkerStartRoute.remove();
		
		double lat, lng;
		mPoints = new ArrayList<LatLng>();
		
		for (int i = 0; i < Values.RecordsCount; i++)
		{
			// Called for record i before the latitude and longitude getters, which take no index.
			Values.GetTime (i);
			// Coordinates are stored as integers in millionths of a degree, for example 52500000
			// becomes 52.5.
			lat = Values.GetLatitude() / 1000000.0;
			lng = Values.GetLongitude() / 1000000.0;

			// Drops points with latitude beyond ±85, longitude beyond ±180, or either coordinate
			// exactly zero.
			if (lat > 85 || lng > 180 || lat < -85 || lng < -180 || lat == 0.0 || lng == 0.0)
				continue;
			
			mPoints.add(new LatLng(lat, lng));
		}
		
		if (mPoints.size() > 0)
		{
			// The polyline starts from the first point and is then given the whole list; the start
			// marker sits on the first valid point.
			PolylineOptions polulineOptions = new PolylineOptions ().add(mPoints.get(0)).color(strokeColor).width(DisplayDimens.Stroke);
			mPolyline = mMap.addPolyline(polulineOptions);
			mPolyline.setPoints(mPoints);
			AddStartMarker(mPoints.get(0));
		}
	}
	
	private void UpdatePolyline()
	{
		// Does nothing until a route has been drawn and holds at least one point.
		if (mPolyline != null && mPoints != null && mPoints.size() > 0)
		{			
			mPolyline.setPoints(mPoints);
			mPolyline.setVisible(true);
		}		
	}
	
	private void AddStartMarker(LatLng position)
	{
		// The anchor puts the top centre of the icon on the start position.
		MarkerOptions markerOptions = new MarkerOptions().position(position).anchor(0.5f, 0f)
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.start_marker));
		mMarkerStartRoute = mMap.addMarker(markerOptions);
	}
	
	/**
	 * The title appears in the info window when the marker is clicked, and clicking that window
	 * opens street view at the marker.
	 */
	private void AddAlertMarker(LatLng position, String info)
	{
		MarkerOptions markerOptions = new MarkerOptions().position(position).anchor(0.5f, 0.5f)
				.title(info)
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.alert_marker));
		mMap.addMarker(markerOptions);
	}
	
	/**
	 * Creates the vehicle marker with its bottom centre on the position and zooms the camera to
	 * level 15 on it.
	 */
	private void AddEndMarker(LatLng position, boolean isParking)
	{
		MarkerOptions markerOptions = new MarkerOptions().position(position).anchor(0.5f, 1f);
		if (isParking)
			markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.stop_marker));
		else
			markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.run_marker));
		mMarkerCurrentPosition = mMap.addMarker(markerOptions);
		CameraUpdate center=	
		    CameraUpdateFactory.newLatLngZoom(position, 15);
		mMap.animateCamera(center);
	}
	
	public void UpdateParameters ()
	{
		// TimerTask runs on the timer thread, so the work is posted to the main looper, where the
		// map and views can be changed.
		Handler uiHandler = new Handler (Looper.getMainLooper());
		uiHandler.post(new Runnable() 
		{	
			@SuppressWarnings("incomplete-switch")
			@Override
			public void run() 
			{
				DataRequest dr = DataRequest.GetMinStatus();
				if (dr.GetState() == DataRequest.RequestState.Ok)
				{
					MinStatus resultCache = (MinStatus) dr.GetResult();				
					if (resultCache != null && resultCache.ResultCode == VehicleStatus.StatusResultCode.OK)
					{
						// A changed positive ignition-change time reloads the route from that
						// moment.
						if (LastIngTime != resultCache.IgnChTime && resultCache.IgnChTime > 0)
						{
							LastIngTime = resultCache.IgnChTime;
							ShowRoute();
						}
						// The first successful poll creates the vehicle marker; later polls only
						// move it.
						if (mMarkerCurrentPosition == null)					
							AddEndMarker(resultCache.GetPosition(), (resultCache.State == VehicleStatus.VehicleState.Move));
						else
							mMarkerCurrentPosition.setPosition(resultCache.GetPosition());
						
						if (CheckboxTrack.isChecked())
						{
							CameraUpdate center=	
							    CameraUpdateFactory.newLatLngZoom(resultCache.GetPosition(), 15);
							mMap.animateCamera(center); 
						}
						
						if (mPoints != null)
						{
							// Each poll adds one point, so a loaded route grows every 5 seconds
							// while the fragment is resumed.
							mPoints.add(resultCache.GetPosition());
							UpdatePolyline ();
						}
										
						// set icons
						switch (resultCache.State)
						{
						case Move:
							mMarkerCurrentPosition.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.run_marker));
							label_status.setText(R.string.text_driving);
							break;
						default:
							mMarkerCurrentPosition.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.stop_marker));
							label_status.setText(R.string.text_parking);
							break;
						}
						// Refresh parameters	
						label_speed.setText(String.valueOf(resultCache.Speed));
						label_address.setText(resultCache.GetAddress());
						
						// Set Name and Avatar
						if (resultCache.IdDriver < 0 && resultCache.RFID <= 0)
						{
							label_name.setText(R.string.text_no_driver);
							Avatar.setImageBitmap(null);							
						}
						else
						{
							Person driver = null;
							dr = DataRequest.GetPersonFromCache(resultCache.IdDriver, resultCache.RFID);					
							if (dr.GetState() == DataRequest.RequestState.Ok)	
							   driver = (Person) dr.GetResult();	
							if (driver != null)
							{
								label_name.setText(driver.GetFullName());	
								// A person without a positive ID but with a positive RFID gets the
								// default avatar.
								if (driver.ID <= 0 && driver.RFID > 0)
									Avatar.setImageResource(R.drawable.default_avatar_mac);								
								else
									Avatar.setImageBitmap(driver.GetPicture());
							}
						}
					}
				}
			}
		});
	}

	@Override
	public void DataRequestResult(DataRequest result) 
	{
		switch(result.GetType())
		{
			case GetValuesAtPoints:						
				// On error, a retry dialog reruns ShowRoute; a null result draws nothing.
				if (result.GetState() == DataRequest.RequestState.Error)
					Msg.ShowTryAgainAlert(getActivity(), R.string.internet_connection_fail, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							ShowRoute ();
						}
					});
				else
				{
					Values = (ValuesList) result.GetResult();
					if(Values != null)
						Showpoints ();
				}
				break;
			default:
				break;
		}	
	}

	@Override
	public Activity GetActivity() 
	{
		// Gives the data request the host activity.
		return getActivity();
	}

	@Override
	public void onPause ()
	{
		// A cancelled Timer cannot schedule again, so it is nulled and onResume builds a new one;
		// purge removes the cancelled tasks from its queue.
		if (ParametersTimer != null)
		{
			ParametersTimer.cancel();
			ParametersTimer.purge();
			ParametersTimer = null;
		}		
		super.onPause();
	}
	 
	@Override
	public void onDestroy ()
	{	   
		super.onDestroy();
	}
	 
}
