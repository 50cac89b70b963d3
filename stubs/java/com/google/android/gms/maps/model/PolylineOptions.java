package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the maps library's PolylineOptions: points, colour and width of a line to add.
 */
public final class PolylineOptions
{
	final List<LatLng> Points = new ArrayList<LatLng>();
	int Color = 0xff000000;
	float Width = 10;

	public PolylineOptions add(LatLng... points)
	{
		for (LatLng point : points)
			Points.add(point);
		return this;
	}

	public PolylineOptions addAll(Iterable<LatLng> points)
	{
		for (LatLng point : points)
			Points.add(point);
		return this;
	}

	public PolylineOptions color(int color)
	{
		Color = color;
		return this;
	}

	public PolylineOptions width(float width)
	{
		Width = width;
		return this;
	}
}
