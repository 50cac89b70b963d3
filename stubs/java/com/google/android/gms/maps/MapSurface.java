package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapContent;
import com.google.android.gms.maps.model.Marker;

/**
 * Part of the maps stand-in: the view of a GoogleMap (id 1 inside the fragment's RelativeLayout).
 * It draws the map's content. A tap on a shown info window calls the info-window click listener; a
 * tap on a marker calls the marker-click listener (if there is none, or it returns false, the
 * marker's info window is shown); a tap elsewhere hides the info window. Pressing a draggable
 * marker and moving beyond the touch slop drags it (drag start, drag per move, drag end on
 * release); moving elsewhere pans the camera.
 */
class MapSurface extends View
{
	private final GoogleMap mMap;
	private final int mTouchSlop;
	private float mDownX, mDownY, mLastX, mLastY;
	private boolean mMoved;
	private Marker mDragCandidate, mDragged;

	MapSurface(Context context, GoogleMap map)
	{
		super(context);
		mMap = map;
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		mMap.ViewLaidOut();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		mMap.Content.Draw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		MapContent content = mMap.Content;
		float x = event.getX(), y = event.getY();
		switch (event.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = x;
			mDownY = mLastY = y;
			mMoved = false;
			mDragged = null;
			mDragCandidate = content.MarkerAt(x, y, true);
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mMoved)
			{
				if (Math.hypot(x - mDownX, y - mDownY) < mTouchSlop)
					break;
				mMoved = true;
				mDragged = mDragCandidate;
				if (mDragged != null && mMap.MarkerDrag != null)
					mMap.MarkerDrag.onMarkerDragStart(mDragged);
			}
			if (mDragged != null)
			{
				LatLng position = mDragged.getPosition();
				mDragged.setPosition(content.FromScreen(content.ScreenX(position) + x - mLastX, content.ScreenY(position) + y - mLastY));
				if (mMap.MarkerDrag != null)
					mMap.MarkerDrag.onMarkerDrag(mDragged);
			}
			else
				content.SetCamera(content.FromScreen(getWidth() / 2f - (x - mLastX), getHeight() / 2f - (y - mLastY)), content.GetZoom());
			mLastX = x;
			mLastY = y;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mDragged != null)
			{
				if (mMap.MarkerDrag != null)
					mMap.MarkerDrag.onMarkerDragEnd(mDragged);
				mDragged = null;
			}
			else if (!mMoved && event.getActionMasked() == MotionEvent.ACTION_UP)
				Tap(x, y);
			break;
		default:
			break;
		}
		return true;
	}

	private void Tap(float x, float y)
	{
		MapContent content = mMap.Content;
		Marker marker = content.InfoWindowAt(x, y);
		if (marker != null)
		{
			if (mMap.InfoWindowClick != null)
				mMap.InfoWindowClick.onInfoWindowClick(marker);
			return;
		}
		marker = content.MarkerAt(x, y, false);
		if (marker == null)
			content.HideInfoWindow();
		else if (mMap.MarkerClick == null || !mMap.MarkerClick.onMarkerClick(marker))
			marker.showInfoWindow();
	}
}
