package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Replacement for GraphView 3.x's GraphView: a View that draws a grid, vertical labels (fixed ones
 * from setVerticalLabels, listed top to bottom, or numbers spread over the Y range), horizontal
 * labels over the X viewport (from the CustomLabelFormatter, or numbers when it returns null), and
 * then each series through drawSeries, once per series per draw in the order they were added.
 * The plot area runs from y = border (top) to border + graphheight (bottom) and from x = horstart + 1
 * to the right edge. When scalable, a pinch zooms and a drag scrolls the X viewport within the data.
 * The title is not drawn.
 */
public abstract class GraphView extends View
{
	public static class GraphViewData implements GraphViewDataInterface
	{
		public final double valueX;
		public final double valueY;

		public GraphViewData(double valueX, double valueY)
		{
			this.valueX = valueX;
			this.valueY = valueY;
		}

		@Override
		public double getX()
		{
			return valueX;
		}

		@Override
		public double getY()
		{
			return valueY;
		}
	}

	protected final Paint paint = new Paint();
	private final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final GraphViewStyle mStyle = new GraphViewStyle();
	private final List<GraphViewSeries> mSeries = new ArrayList<GraphViewSeries>();
	private CustomLabelFormatter mLabelFormatter;
	private String[] mVerticalLabels;
	private boolean mManualYAxis;
	private double mManualMaxY, mManualMinY;
	private double mViewportStart, mViewportSize;
	private boolean mScalable;
	private final ScaleGestureDetector mScaleDetector;
	private float mLastTouchX, mGraphWidth;
	private boolean mResetTouchX;

	public GraphView(Context context, String title)
	{
		super(context);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener()
		{
			@Override
			public boolean onScale(ScaleGestureDetector detector)
			{
				double centre = mViewportStart + mViewportSize / 2;
				mViewportSize /= detector.getScaleFactor();
				mViewportStart = centre - mViewportSize / 2;
				KeepViewportInData();
				invalidate();
				return true;
			}
		});
	}

	/**
	 * Draws one series. values are the series' points inside the X viewport plus one on each side;
	 * a point (x, y) belongs at pixel (horstart + 1 + graphwidth * (x - minX) / diffX,
	 * border + graphheight - graphheight * (y - minY) / diffY).
	 */
	public abstract void drawSeries(Canvas canvas, GraphViewDataInterface[] values, float graphwidth, float graphheight,
			float border, double minX, double minY, double diffX, double diffY, float horstart,
			GraphViewSeries.GraphViewSeriesStyle style);

	public GraphViewStyle getGraphViewStyle()
	{
		return mStyle;
	}

	public void setCustomLabelFormatter(CustomLabelFormatter formatter)
	{
		mLabelFormatter = formatter;
	}

	public void setVerticalLabels(String[] labels)
	{
		mVerticalLabels = labels;
	}

	public void setManualYAxisBounds(double max, double min)
	{
		mManualYAxis = true;
		mManualMaxY = max;
		mManualMinY = min;
	}

	public void setViewPort(double start, double size)
	{
		mViewportStart = start;
		mViewportSize = size;
	}

	public double getViewportSize()
	{
		return mViewportSize;
	}

	public void setScalable(boolean scalable)
	{
		mScalable = scalable;
	}

	public void addSeries(GraphViewSeries series)
	{
		mSeries.add(series);
		invalidate();
	}

	public void removeAllSeries()
	{
		mSeries.clear();
		invalidate();
	}

	public void redrawAll()
	{
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Takes all the room offered (a graph has no natural size).
		int fallback = (int) (200 * getResources().getDisplayMetrics().density);
		setMeasuredDimension(OfferedSize(widthMeasureSpec, fallback), OfferedSize(heightMeasureSpec, fallback));
	}

	private static int OfferedSize(int measureSpec, int fallback)
	{
		return MeasureSpec.getMode(measureSpec) == MeasureSpec.UNSPECIFIED ? fallback : MeasureSpec.getSize(measureSpec);
	}

	/** Smallest and largest x (index 0, 1) and y (2, 3) over all series, or null without points. */
	private double[] DataRange()
	{
		double[] range = null;
		for (GraphViewSeries series : mSeries)
			for (GraphViewDataInterface point : series.Values)
			{
				if (range == null)
					range = new double[] { point.getX(), point.getX(), point.getY(), point.getY() };
				range[0] = Math.min(range[0], point.getX());
				range[1] = Math.max(range[1], point.getX());
				range[2] = Math.min(range[2], point.getY());
				range[3] = Math.max(range[3], point.getY());
			}
		return range;
	}

	private void KeepViewportInData()
	{
		double[] range = DataRange();
		if (range == null || mViewportSize <= 0)
			return;
		mViewportSize = Math.min(mViewportSize, range[1] - range[0]);
		mViewportStart = Math.max(range[0], Math.min(mViewportStart, range[1] - mViewportSize));
	}

	private String Label(double value, boolean isValueX, double step)
	{
		String label = mLabelFormatter == null ? null : mLabelFormatter.formatLabel(value, isValueX);
		if (label == null)
		{
			NumberFormat format = NumberFormat.getNumberInstance();
			format.setMaximumFractionDigits(Math.abs(step) >= 1 ? 0 : 2);
			label = format.format(value);
		}
		return label;
	}

	private float Border()
	{
		return mStyle.TextSize * 1.5f;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		double[] range = DataRange();
		double minX, diffX, minY, diffY;
		if (mViewportSize > 0 || range == null)
		{
			minX = mViewportStart;
			diffX = mViewportSize;
		}
		else
		{
			minX = range[0];
			diffX = range[1] - range[0];
		}
		if (mManualYAxis || range == null)
		{
			minY = mManualMinY;
			diffY = mManualMaxY - mManualMinY;
		}
		else
		{
			minY = range[2];
			diffY = range[3] - range[2];
		}
		if (diffX <= 0)
			diffX = 1;
		if (diffY <= 0)
			diffY = 1;

		mLabelPaint.setTextSize(mStyle.TextSize);
		float border = Border();
		float graphheight = getHeight() - 2 * border;

		// vertical labels, top to bottom
		String[] verticalLabels = mVerticalLabels;
		if (verticalLabels == null)
		{
			int count = Math.max(2, mStyle.NumVerticalLabels);
			verticalLabels = new String[count];
			for (int i = 0; i < count; i++)
				verticalLabels[i] = Label(minY + diffY - diffY * i / (count - 1), false, diffY / (count - 1));
		}
		float labelWidth = 0;
		for (String label : verticalLabels)
			labelWidth = Math.max(labelWidth, mLabelPaint.measureText(label));
		float horstart = labelWidth + mStyle.TextSize / 2;
		float graphwidth = getWidth() - horstart - 1;
		mGraphWidth = graphwidth;

		mLabelPaint.setColor(mStyle.VerticalLabelsColor);
		mLabelPaint.setTextAlign(mStyle.VerticalLabelsAlign);
		float labelX = mStyle.VerticalLabelsAlign == Paint.Align.RIGHT ? labelWidth
				: mStyle.VerticalLabelsAlign == Paint.Align.CENTER ? labelWidth / 2 : 0;
		for (int i = 0; i < verticalLabels.length; i++)
		{
			float y = verticalLabels.length == 1 ? border : border + graphheight * i / (verticalLabels.length - 1);
			paint.setColor(mStyle.GridColor);
			paint.setStrokeWidth(1);
			canvas.drawLine(horstart, y, getWidth(), y, paint);
			canvas.drawText(verticalLabels[i], labelX, y + mStyle.TextSize / 3, mLabelPaint);
		}

		// horizontal labels over the viewport
		int count = Math.max(2, mStyle.NumHorizontalLabels);
		mLabelPaint.setColor(mStyle.HorizontalLabelsColor);
		for (int i = 0; i < count; i++)
		{
			float x = horstart + 1 + graphwidth * i / (count - 1);
			paint.setColor(mStyle.GridColor);
			paint.setStrokeWidth(1);
			canvas.drawLine(x, border, x, border + graphheight, paint);
			mLabelPaint.setTextAlign(i == 0 ? Paint.Align.LEFT : i == count - 1 ? Paint.Align.RIGHT : Paint.Align.CENTER);
			canvas.drawText(Label(minX + diffX * i / (count - 1), true, diffX / (count - 1)), x, getHeight() - border / 3, mLabelPaint);
		}

		canvas.save();
		canvas.clipRect(horstart, 0, getWidth(), getHeight());
		for (GraphViewSeries series : mSeries)
		{
			drawSeries(canvas, InViewport(series.Values, minX, minX + diffX), graphwidth, graphheight, border, minX, minY,
					diffX, diffY, horstart, series.Style);
		}
		canvas.restore();
	}

	/** The points (sorted by x) between minX and maxX, with the nearest one outside on each side. */
	private static GraphViewDataInterface[] InViewport(GraphViewDataInterface[] values, double minX, double maxX)
	{
		int from = 0;
		while (from < values.length && values[from].getX() < minX)
			from++;
		if (from > 0)
			from--;
		int to = from;
		while (to < values.length && values[to].getX() <= maxX)
			to++;
		if (to < values.length)
			to++;
		return Arrays.copyOfRange(values, from, to);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (!mScalable)
			return super.onTouchEvent(event);
		mScaleDetector.onTouchEvent(event);
		switch (event.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
			mLastTouchX = event.getX();
			mResetTouchX = false;
			getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_POINTER_UP:
			mResetTouchX = true;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mResetTouchX)
				mResetTouchX = false;
			else if (!mScaleDetector.isInProgress() && event.getPointerCount() == 1 && mGraphWidth > 0)
			{
				mViewportStart -= (event.getX() - mLastTouchX) * mViewportSize / mGraphWidth;
				KeepViewportInData();
				invalidate();
			}
			mLastTouchX = event.getX();
			break;
		default:
			break;
		}
		return true;
	}
}
