package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Stand-in for the maps library's BitmapDescriptorFactory: makes marker icons from a drawable
 * resource or a bitmap.
 */
public final class BitmapDescriptorFactory
{
	public static BitmapDescriptor fromResource(int resId)
	{
		return new BitmapDescriptor(resId, null);
	}

	public static BitmapDescriptor fromBitmap(Bitmap image)
	{
		return new BitmapDescriptor(0, image);
	}
}
