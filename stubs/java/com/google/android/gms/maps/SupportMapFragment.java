package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * Stand-in for Google Maps' SupportMapFragment (a support-v4 Fragment). Its view is a
 * RelativeLayout holding the map view with id 1, so the app can add overlays to that view's
 * parent. The GoogleMap is made with the first view and kept for the fragment's life, so getMap()
 * is non-null from onResume on and a later view shows the same map.
 */
public class SupportMapFragment extends Fragment
{
	private GoogleMap mMap;

	public SupportMapFragment()
	{
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		if (mMap == null)
			mMap = new GoogleMap();
		RelativeLayout layout = new RelativeLayout(inflater.getContext());
		View mapView = mMap.CreateView(inflater.getContext());
		mapView.setId(1);
		layout.addView(mapView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return layout;
	}

	public GoogleMap getMap()
	{
		return mMap;
	}
}
