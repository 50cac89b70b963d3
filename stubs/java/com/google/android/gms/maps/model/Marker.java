package com.google.android.gms.maps.model;

/**
 * Stand-in for the maps library's Marker: a point with an icon kept in the stand-in map
 * (MapContent). Every change redraws the map. Equality is identity, so listeners receive the very
 * object addMarker returned.
 */
public final class Marker
{
	private final MapContent mContent;
	LatLng Position;
	final float AnchorU, AnchorV;
	BitmapDescriptor Icon;
	final String Title;
	final boolean Draggable;
	boolean Visible = true;

	Marker(MapContent content, MarkerOptions options)
	{
		mContent = content;
		Position = options.Position;
		AnchorU = options.AnchorU;
		AnchorV = options.AnchorV;
		Icon = options.Icon;
		Title = options.Title;
		Draggable = options.Draggable;
	}

	public LatLng getPosition()
	{
		return Position;
	}

	public void setPosition(LatLng position)
	{
		Position = position;
		mContent.Changed();
	}

	public void setIcon(BitmapDescriptor icon)
	{
		Icon = icon;
		mContent.Changed();
	}

	public void setVisible(boolean visible)
	{
		Visible = visible;
		mContent.Changed();
	}

	public void remove()
	{
		mContent.Remove(this);
	}

	public void showInfoWindow()
	{
		mContent.ShowInfoWindow(this);
	}
}
