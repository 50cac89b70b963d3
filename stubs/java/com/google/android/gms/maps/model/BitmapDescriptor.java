package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Stand-in for the maps library's BitmapDescriptor: a marker icon, either a drawable resource or
 * a bitmap, turned into a Drawable when the stand-in map first draws it.
 */
public final class BitmapDescriptor
{
	private final int mResId;
	private final Bitmap mBitmap;
	private Drawable mDrawable;

	BitmapDescriptor(int resId, Bitmap bitmap)
	{
		mResId = resId;
		mBitmap = bitmap;
	}

	Drawable GetDrawable(Resources res)
	{
		if (mDrawable == null)
			mDrawable = mBitmap != null ? new BitmapDrawable(res, mBitmap) : res.getDrawable(mResId);
		return mDrawable;
	}
}
