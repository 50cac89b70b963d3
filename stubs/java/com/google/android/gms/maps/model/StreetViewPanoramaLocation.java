package com.google.android.gms.maps.model;

/**
 * Stand-in for the maps library's StreetViewPanoramaLocation. The stand-in street view has no
 * imagery, so no instance is ever made; the type exists as the return type of getLocation().
 */
public final class StreetViewPanoramaLocation
{
	private StreetViewPanoramaLocation()
	{
	}
}
