package com.google.android.gms.maps.model;

/**
 * Stand-in for the maps library's CircleOptions: centre, radius in metres and colours of a circle
 * to add.
 */
public final class CircleOptions
{
	LatLng Center;
	double Radius;
	int FillColor, StrokeColor = 0xff000000;
	float StrokeWidth = 10;

	public CircleOptions center(LatLng center)
	{
		Center = center;
		return this;
	}

	public CircleOptions radius(double radius)
	{
		Radius = radius;
		return this;
	}

	public CircleOptions fillColor(int color)
	{
		FillColor = color;
		return this;
	}

	public CircleOptions strokeColor(int color)
	{
		StrokeColor = color;
		return this;
	}

	public CircleOptions strokeWidth(float width)
	{
		StrokeWidth = width;
		return this;
	}
}
