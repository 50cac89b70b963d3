/*
 * Shows one marker on a Google map for the details screen. Position and the loaded callback are
 * static, set by the constructor and setOnSnapshot before the fragment is attached. Once Play
 * services are available, onResume takes the map a single time, places the marker and centres at
 * zoom 14. When the tiles load, it shifts the camera and calls the callback. Because both fields
 * are static, a newer instance's values replace those of an older one.
 */
package pl.renretra.mycar;

import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class FragmentAlarmDetailsMap extends SupportMapFragment {
	public void setOnSnapshot(OnSnapshotReady Snapshot) {
		FragmentAlarmDetailsMap.onSnapshot = Snapshot;
	}

	private static OnSnapshotReady onSnapshot;
    private static LatLng Position;
    private GoogleMap mMap;

	public interface OnSnapshotReady
    {
		public void Snapshot();
	}

		@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

    public FragmentAlarmDetailsMap() {
    }

    public FragmentAlarmDetailsMap(LatLng position) {
        Position = position;
    }

   @Override
	public void onResume() {
		super.onResume();

		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
		switch (status) {
		case ConnectionResult.SUCCESS:
			// Set up only on the first resume with a null mMap, so later resumes do not add a
			// second marker.
			if (mMap == null)
            {
				mMap = getMap();
				mMap.getUiSettings().setZoomControlsEnabled(false);
                AddEndMarker(Position);

                mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback()
				{
					@Override
					public void onMapLoaded()
					{
						// Moving the camera right by a quarter of the screen width and up by a
						// sixteenth of its height places the marker left of and below the centre.
						mMap.animateCamera(CameraUpdateFactory.scrollBy(DisplayDimens.ScreenWidth / 4, -DisplayDimens.ScreenHeight / 16));
						onSnapshot.Snapshot();
					}
				});
			}
			break;
		default:
			// Any other status shows Play services' own error dialog, with request code 0.
			GooglePlayServicesUtil.getErrorDialog(status, getActivity(), 0).show();
			break;
		}
	}

    private void AddEndMarker(LatLng position) {
        // Anchor (0.5, 1) puts the bottom centre of the icon on the position.
        MarkerOptions mankerOptions = new MarkerOptions().position(position).anchor(0.5f, 1).icon(BitmapDescriptorFactory.fromResource(R.drawable.run_marker));
        mMap.addMarker(mankerOptions);

        CameraUpdate center = CameraUpdateFactory.newLatLngZoom(position, 14);
        mMap.moveCamera(center);
    }
}
