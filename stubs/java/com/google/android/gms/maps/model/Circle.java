package com.google.android.gms.maps.model;

/**
 * Stand-in for the maps library's Circle: a circle (radius in metres) kept in the stand-in map
 * (MapContent).
 */
public final class Circle
{
	private final MapContent mContent;
	LatLng Center;
	double Radius;
	int FillColor;
	final int StrokeColor;
	final float StrokeWidth;

	Circle(MapContent content, CircleOptions options)
	{
		mContent = content;
		Center = options.Center;
		Radius = options.Radius;
		FillColor = options.FillColor;
		StrokeColor = options.StrokeColor;
		StrokeWidth = options.StrokeWidth;
	}

	public void setCenter(LatLng center)
	{
		Center = center;
		mContent.Changed();
	}

	public double getRadius()
	{
		return Radius;
	}

	public void setRadius(double radius)
	{
		Radius = radius;
		mContent.Changed();
	}

	public void setFillColor(int color)
	{
		FillColor = color;
		mContent.Changed();
	}
}
