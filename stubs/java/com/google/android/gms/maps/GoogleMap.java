package com.google.android.gms.maps;

import android.content.Context;
import android.view.View;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.MapContent;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

/**
 * Stand-in for Google Maps' GoogleMap (no map tiles, no service). It keeps what the app adds in a
 * MapContent, moves the camera at once (animateCamera = moveCamera), and its view (MapSurface)
 * draws the content plainly and turns touches into the marker, info-window and drag callbacks.
 */
public class GoogleMap
{
	public interface OnMarkerClickListener
	{
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener
	{
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMarkerDragListener
	{
		void onMarkerDragStart(Marker marker);

		void onMarkerDrag(Marker marker);

		void onMarkerDragEnd(Marker marker);
	}

	public interface OnMapLoadedCallback
	{
		void onMapLoaded();
	}

	final MapContent Content = new MapContent();
	private final UiSettings mUiSettings = new UiSettings();
	OnMarkerClickListener MarkerClick;
	OnInfoWindowClickListener InfoWindowClick;
	OnMarkerDragListener MarkerDrag;
	private OnMapLoadedCallback mLoaded;
	private View mView;

	GoogleMap()
	{
	}

	/** Makes a new view showing this map (a fragment's view may be made again for the same map). */
	View CreateView(Context context)
	{
		mView = new MapSurface(context, this);
		Content.Attach(mView);
		return mView;
	}

	/** Called by the view after each layout: the first one after the callback was set "loads" the map. */
	void ViewLaidOut()
	{
		final OnMapLoadedCallback callback = mLoaded;
		if (callback == null || mView == null || mView.getWidth() == 0)
			return;
		mLoaded = null;
		mView.post(new Runnable()
		{
			@Override
			public void run()
			{
				callback.onMapLoaded();
			}
		});
	}

	public Marker addMarker(MarkerOptions options)
	{
		return Content.AddMarker(options);
	}

	public Polyline addPolyline(PolylineOptions options)
	{
		return Content.AddPolyline(options);
	}

	public Circle addCircle(CircleOptions options)
	{
		return Content.AddCircle(options);
	}

	public void clear()
	{
		Content.Clear();
	}

	public void moveCamera(CameraUpdate update)
	{
		update.ApplyTo(Content);
	}

	public void animateCamera(CameraUpdate update)
	{
		update.ApplyTo(Content);
	}

	public UiSettings getUiSettings()
	{
		return mUiSettings;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener)
	{
		MarkerClick = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener)
	{
		InfoWindowClick = listener;
	}

	public void setOnMarkerDragListener(OnMarkerDragListener listener)
	{
		MarkerDrag = listener;
	}

	public void setOnMapLoadedCallback(OnMapLoadedCallback callback)
	{
		mLoaded = callback;
		if (mView != null && mView.isLaidOut())
			ViewLaidOut();
	}
}
