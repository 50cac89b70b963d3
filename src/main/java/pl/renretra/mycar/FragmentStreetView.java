/*
 * Shows a Street View panorama at a given point, searched within a radius that defaults to 100,
 * and lays an extra layout over the panorama view. Once the panorama is ready it sets the
 * position. After a two-second delay it checks whether a panorama location was found, and if not
 * it shows a non-cancellable alert whose only button goes back. Any pending check is removed in
 * onDestroy.
 */
package pl.renretra.mycar;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;

public class FragmentStreetView extends SupportStreetViewPanoramaFragment 
{
	private StreetViewPanorama mSvp;
	
	/**
	 * Null after the no-argument constructor. Nothing is stored in arguments, so a recreated
	 * instance has neither a position nor a custom radius.
	 */
	private LatLng mPosition;
	/**
	 * Passed together with the position to setPosition.
	 */
	private int SearchRadius = 100;
	private Handler mHandler = new Handler(); 
	
	public FragmentStreetView() 
	{		
	}
	
	public FragmentStreetView(LatLng position) 
	{		
		mPosition = position;
	}
	
	public FragmentStreetView(LatLng position, int radius) 
	{		
		mPosition = position;
		SearchRadius = radius;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{	
		View mapView = super.onCreateView(inflater, container, savedInstanceState);				
		
		// The overlay is added to the parent of the view with id 1, and the cast requires that
		// parent to be a RelativeLayout.
		RelativeLayout mapLayout = (RelativeLayout)mapView.findViewById(1).getParent();
		// Looks for the overlay's own id so that a repeated onCreateView does not add it twice.
		if(mapLayout.findViewById(R.id.view_current_position) == null)
		{
			View fragmentLayout = inflater.inflate(R.layout.fragment_street_view, container, false);	
			mapLayout.addView(fragmentLayout);
		}
		
		setUpStreetViewPanoramaIfNeeded(savedInstanceState);
		
		return mapView;
	}
	
	private static final int QUERY_DELAY_MS = 2000;

	
	private void setUpStreetViewPanoramaIfNeeded(Bundle savedInstanceState) 
	{
        if(mSvp == null) 
        {
            mSvp = getStreetViewPanorama();
            // Skipped when restoring from saved state, so the position and the delayed check are
            // set up only on a fresh start.
            if(mSvp != null && savedInstanceState == null) 
            {
            	getStreetViewPanoramaAsync(new OnStreetViewPanoramaReadyCallback()
            	{					
					@Override
					public void onStreetViewPanoramaReady(StreetViewPanorama panorama) 
					{
						// Uses mSvp, taken earlier from getStreetViewPanorama, rather than the
						// callback's own panorama argument.
						mSvp.setPosition(mPosition, SearchRadius);
						// If no panorama was found after the delay, tell the user and go back
						mHandler.postDelayed(new Runnable() {
							   @Override
							   public void run() {
							      // A null location means no panorama was found within the radius
							      // by the time the delay ends.
							      if (mSvp.getLocation() == null) 
							      {							    	  
							    	  new AlertDialog.Builder(getActivity())
							    	  .setMessage("Przepraszamy, ale w tym miejscu obraz StreetView nie jest dostępny")
							    	  .setPositiveButton("Powrót", new DialogInterface.OnClickListener() {			
										@Override
										public void onClick(DialogInterface dialog, int which) {
											getActivity().onBackPressed();
										}
									})
							    	  .setCancelable(false)
							    	  .show();
							      }
							   }
							}, QUERY_DELAY_MS);	
					}
				});
            }
        }
    }

	@Override
	public void onDestroy()
	{
		// The delayed check must not run for a screen the user has already left.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
