package com.google.android.gms.maps.model;

/**
 * Stand-in for the maps library's LatLngBounds: the south-west and north-east corners of a box,
 * read by CameraUpdateFactory.newLatLngBounds.
 */
public final class LatLngBounds
{
	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds(LatLng southwest, LatLng northeast)
	{
		this.southwest = southwest;
		this.northeast = northeast;
	}
}
