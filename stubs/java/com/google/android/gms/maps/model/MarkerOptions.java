package com.google.android.gms.maps.model;

/**
 * Stand-in for the maps library's MarkerOptions: a mutable builder whose values GoogleMap.addMarker
 * copies into a new Marker.
 */
public final class MarkerOptions
{
	LatLng Position;
	float AnchorU = 0.5f, AnchorV = 1f;
	BitmapDescriptor Icon;
	String Title;
	boolean Draggable;

	public MarkerOptions position(LatLng position)
	{
		Position = position;
		return this;
	}

	public MarkerOptions anchor(float u, float v)
	{
		AnchorU = u;
		AnchorV = v;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon)
	{
		Icon = icon;
		return this;
	}

	public MarkerOptions title(String title)
	{
		Title = title;
		return this;
	}

	public MarkerOptions draggable(boolean draggable)
	{
		Draggable = draggable;
		return this;
	}
}
