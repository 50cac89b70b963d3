package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapContent;

/**
 * Stand-in for Google Maps' CameraUpdate: one camera move, made by CameraUpdateFactory and applied
 * to the stand-in map's camera by moveCamera/animateCamera.
 */
public final class CameraUpdate
{
	private LatLng mTarget;
	private float mZoom;
	private LatLngBounds mBounds;
	private int mWidth, mHeight, mPadding;
	private float mScrollX, mScrollY;

	/** Centre on a point at a zoom level. */
	CameraUpdate(LatLng target, float zoom)
	{
		mTarget = target;
		mZoom = zoom;
	}

	/** Fit a box into width x height (0: the map view's size) less the padding on each side. */
	CameraUpdate(LatLngBounds bounds, int width, int height, int padding)
	{
		mBounds = bounds;
		mWidth = width;
		mHeight = height;
		mPadding = padding;
	}

	/** Move the centre by pixels. */
	CameraUpdate(float scrollX, float scrollY)
	{
		mScrollX = scrollX;
		mScrollY = scrollY;
	}

	void ApplyTo(MapContent content)
	{
		if (mTarget != null)
			content.SetCamera(mTarget, mZoom);
		else if (mBounds != null)
		{
			LatLng sw = mBounds.southwest, ne = mBounds.northeast;
			LatLng centre = new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2);
			int width = (mWidth > 0 ? mWidth : content.Width()) - 2 * mPadding;
			int height = (mHeight > 0 ? mHeight : content.Height()) - 2 * mPadding;
			float zoom = content.GetZoom();
			if (width > 0 && height > 0)
			{
				// pixels per degree that fit the box; a point-sized box gets the closest zoom
				double scale = Math.min(width / Math.max(ne.longitude - sw.longitude, 1e-9), height / Math.max(ne.latitude - sw.latitude, 1e-9));
				zoom = (float) (Math.log(scale * 360 / 256) / Math.log(2));
			}
			content.SetCamera(centre, zoom);
		}
		else
		{
			LatLng target = content.GetTarget();
			double scale = content.Scale();
			content.SetCamera(new LatLng(target.latitude - mScrollY / scale, target.longitude + mScrollX / scale), content.GetZoom());
		}
	}
}
