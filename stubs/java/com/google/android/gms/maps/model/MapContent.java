package com.google.android.gms.maps.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the maps stand-in (not a class of the real library): what a GoogleMap holds and shows.
 * It keeps the markers, lines and circles the app adds, the camera (target and zoom) and the
 * marker whose info window is shown, and draws them plainly on the current map view.
 * Projection: x = width/2 + (lng - target.lng) * Scale(), y = height/2 - (lat - target.lat) * Scale(),
 * where Scale() = 256 * 2^zoom / 360 pixels per degree on both axes.
 */
public final class MapContent
{
	private static final double METRES_PER_DEGREE = 111195.0;
	private final List<Circle> mCircles = new ArrayList<Circle>();
	private final List<Polyline> mPolylines = new ArrayList<Polyline>();
	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private Marker mInfoMarker;
	private LatLng mTarget = new LatLng(0, 0);
	private float mZoom = 2;
	private View mView;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/** Sets the view that shows this content; it is redrawn on every change. */
	public void Attach(View view)
	{
		mView = view;
	}

	void Changed()
	{
		if (mView != null)
			mView.invalidate();
	}

	public Marker AddMarker(MarkerOptions options)
	{
		Marker marker = new Marker(this, options);
		mMarkers.add(marker);
		Changed();
		return marker;
	}

	public Polyline AddPolyline(PolylineOptions options)
	{
		Polyline line = new Polyline(this, options);
		mPolylines.add(line);
		Changed();
		return line;
	}

	public Circle AddCircle(CircleOptions options)
	{
		Circle circle = new Circle(this, options);
		mCircles.add(circle);
		Changed();
		return circle;
	}

	void Remove(Object item)
	{
		mMarkers.remove(item);
		mPolylines.remove(item);
		mCircles.remove(item);
		if (item == mInfoMarker)
			mInfoMarker = null;
		Changed();
	}

	public void Clear()
	{
		mMarkers.clear();
		mPolylines.clear();
		mCircles.clear();
		mInfoMarker = null;
		Changed();
	}

	void ShowInfoWindow(Marker marker)
	{
		mInfoMarker = marker;
		Changed();
	}

	public void HideInfoWindow()
	{
		mInfoMarker = null;
		Changed();
	}

	// Camera and projection

	public void SetCamera(LatLng target, float zoom)
	{
		mTarget = target;
		mZoom = Math.max(2, Math.min(21, zoom));
		Changed();
	}

	public LatLng GetTarget()
	{
		return mTarget;
	}

	public float GetZoom()
	{
		return mZoom;
	}

	public int Width()
	{
		return mView == null ? 0 : mView.getWidth();
	}

	public int Height()
	{
		return mView == null ? 0 : mView.getHeight();
	}

	public double Scale()
	{
		return 256 * Math.pow(2, mZoom) / 360;
	}

	public float ScreenX(LatLng point)
	{
		return (float) (Width() / 2.0 + (point.longitude - mTarget.longitude) * Scale());
	}

	public float ScreenY(LatLng point)
	{
		return (float) (Height() / 2.0 - (point.latitude - mTarget.latitude) * Scale());
	}

	public LatLng FromScreen(float x, float y)
	{
		return new LatLng(mTarget.latitude - (y - Height() / 2.0) / Scale(), mTarget.longitude + (x - Width() / 2.0) / Scale());
	}

	// Drawing and hit tests

	private float Density()
	{
		return mView.getResources().getDisplayMetrics().density;
	}

	/** Where the marker's icon is drawn: its size placed by the anchor around the projected point. */
	private Rect IconBounds(Marker marker)
	{
		Drawable icon = marker.Icon == null ? null : marker.Icon.GetDrawable(mView.getResources());
		int w = icon == null ? 0 : icon.getIntrinsicWidth();
		int h = icon == null ? 0 : icon.getIntrinsicHeight();
		if (w <= 0 || h <= 0)
			w = h = (int) (24 * Density());
		int left = Math.round(ScreenX(marker.Position) - marker.AnchorU * w);
		int top = Math.round(ScreenY(marker.Position) - marker.AnchorV * h);
		return new Rect(left, top, left + w, top + h);
	}

	private String InfoText(Marker marker)
	{
		if (marker.Title != null)
			return marker.Title;
		return String.format("%.5f, %.5f", marker.Position.latitude, marker.Position.longitude);
	}

	/** The shown info window: a box centred above the marker's icon. */
	private RectF InfoBounds(Marker marker)
	{
		Rect icon = IconBounds(marker);
		float pad = 6 * Density();
		mPaint.setTextSize(14 * Density());
		float w = mPaint.measureText(InfoText(marker)) + 2 * pad;
		float h = mPaint.getTextSize() + 2 * pad;
		return new RectF(icon.centerX() - w / 2, icon.top - h, icon.centerX() + w / 2, icon.top);
	}

	public void Draw(Canvas canvas)
	{
		canvas.drawColor(0xffe8e4d8);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(1);
		mPaint.setColor(0xffd0ccc0);
		float step = 64 * Density();
		for (float x = step; x < Width(); x += step)
			canvas.drawLine(x, 0, x, Height(), mPaint);
		for (float y = step; y < Height(); y += step)
			canvas.drawLine(0, y, Width(), y, mPaint);

		for (Circle circle : mCircles)
		{
			float radius = (float) (circle.Radius / METRES_PER_DEGREE * Scale());
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(circle.FillColor);
			canvas.drawCircle(ScreenX(circle.Center), ScreenY(circle.Center), radius, mPaint);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setColor(circle.StrokeColor);
			mPaint.setStrokeWidth(circle.StrokeWidth);
			canvas.drawCircle(ScreenX(circle.Center), ScreenY(circle.Center), radius, mPaint);
		}
		for (Polyline line : mPolylines)
		{
			if (!line.Visible || line.Points.isEmpty())
				continue;
			Path path = new Path();
			path.moveTo(ScreenX(line.Points.get(0)), ScreenY(line.Points.get(0)));
			for (LatLng point : line.Points)
				path.lineTo(ScreenX(point), ScreenY(point));
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setColor(line.Color);
			mPaint.setStrokeWidth(line.Width);
			canvas.drawPath(path, mPaint);
		}
		for (Marker marker : mMarkers)
		{
			if (!marker.Visible)
				continue;
			Rect bounds = IconBounds(marker);
			Drawable icon = marker.Icon == null ? null : marker.Icon.GetDrawable(mView.getResources());
			if (icon != null)
			{
				icon.setBounds(bounds);
				icon.draw(canvas);
			}
			else
			{
				mPaint.setStyle(Paint.Style.FILL);
				mPaint.setColor(0xffd03020);
				canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), bounds.width() / 3f, mPaint);
			}
		}
		if (mInfoMarker != null && mInfoMarker.Visible)
		{
			RectF box = InfoBounds(mInfoMarker);
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(0xffffffff);
			canvas.drawRect(box, mPaint);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(1);
			mPaint.setColor(0xff808080);
			canvas.drawRect(box, mPaint);
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(0xff202020);
			mPaint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(InfoText(mInfoMarker), box.centerX(), box.bottom - 6 * Density() - mPaint.descent(), mPaint);
			mPaint.setTextAlign(Paint.Align.LEFT);
		}
	}

	/**
	 * The topmost visible marker (or, with draggableOnly, the topmost draggable one) whose icon,
	 * widened to a finger's size, holds the point; null if none.
	 */
	public Marker MarkerAt(float x, float y, boolean draggableOnly)
	{
		int slack = (int) (8 * Density());
		for (int i = mMarkers.size() - 1; i >= 0; i--)
		{
			Marker marker = mMarkers.get(i);
			Rect bounds = IconBounds(marker);
			bounds.inset(-slack, -slack);
			if (marker.Visible && (marker.Draggable || !draggableOnly) && bounds.contains((int) x, (int) y))
				return marker;
		}
		return null;
	}

	/** The marker whose shown info window holds the point, or null. */
	public Marker InfoWindowAt(float x, float y)
	{
		if (mInfoMarker != null && mInfoMarker.Visible && InfoBounds(mInfoMarker).contains(x, y))
			return mInfoMarker;
		return null;
	}
}
