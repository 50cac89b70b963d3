package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the maps library's Polyline: a line kept in the stand-in map (MapContent).
 */
public final class Polyline
{
	private final MapContent mContent;
	List<LatLng> Points;
	/**
	 * Colour and width stay fixed; the library's Polyline has setColor and setWidth.
	 */
	final int Color;
	final float Width;
	boolean Visible = true;

	Polyline(MapContent content, PolylineOptions options)
	{
		mContent = content;
		Points = new ArrayList<LatLng>(options.Points);
		Color = options.Color;
		Width = options.Width;
	}

	public void setPoints(List<LatLng> points)
	{
		Points = new ArrayList<LatLng>(points);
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
}
