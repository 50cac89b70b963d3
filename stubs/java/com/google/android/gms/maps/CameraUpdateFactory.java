package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Stand-in for Google Maps' CameraUpdateFactory: the camera moves the app asks for.
 */
public final class CameraUpdateFactory
{
	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom)
	{
		return new CameraUpdate(latLng, zoom);
	}

	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding)
	{
		return new CameraUpdate(bounds, width, height, padding);
	}

	/** Fits the box into the map view, which must be laid out by then. */
	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding)
	{
		return new CameraUpdate(bounds, 0, 0, padding);
	}

	public static CameraUpdate scrollBy(float xPixel, float yPixel)
	{
		return new CameraUpdate(xPixel, yPixel);
	}
}
