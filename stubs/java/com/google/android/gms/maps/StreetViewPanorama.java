package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

/**
 * Stand-in for Google Maps' StreetViewPanorama. The stand-in has no street imagery, so no
 * panorama is ever found near the requested position: getLocation() is always null, which is the
 * app's "no street view here" case.
 */
public class StreetViewPanorama
{
	StreetViewPanorama()
	{
	}

	public void setPosition(LatLng position, int radius)
	{
	}

	public StreetViewPanoramaLocation getLocation()
	{
		return null;
	}
}
