package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * Replacement for GraphView 3.x's LineGraphView: draws each series as straight lines between its
 * points, in the series' colour and thickness, optionally filling the area below the line.
 */
public class LineGraphView extends GraphView
{
	private boolean mDrawBackground;

	public LineGraphView(Context context, String title)
	{
		super(context, title);
	}

	public void setDrawBackground(boolean drawBackground)
	{
		mDrawBackground = drawBackground;
	}

	@Override
	public void drawSeries(Canvas canvas, GraphViewDataInterface[] values, float graphwidth, float graphheight,
			float border, double minX, double minY, double diffX, double diffY, float horstart,
			GraphViewSeries.GraphViewSeriesStyle style)
	{
		paint.setStrokeWidth(style.thickness);
		paint.setColor(style.color);
		paint.setAntiAlias(true);
		Path area = new Path();
		float bottom = border + graphheight;
		float lastX = 0, lastY = 0;
		for (int i = 0; i < values.length; i++)
		{
			float x = (float) (graphwidth * (values[i].getX() - minX) / diffX) + 1 + horstart;
			float y = bottom - (float) (graphheight * (values[i].getY() - minY) / diffY);
			if (i == 0)
				area.moveTo(x, bottom);
			else
				canvas.drawLine(lastX, lastY, x, y, paint);
			area.lineTo(x, y);
			if (i == values.length - 1)
				area.lineTo(x, bottom);
			lastX = x;
			lastY = y;
		}
		if (mDrawBackground && values.length > 1)
		{
			Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
			fill.setStyle(Paint.Style.FILL);
			// The fill is the series colour at a quarter opacity, unlike GraphView's own
			// LineGraphView, which fills with a separate colour set by setBackgroundColor.
			fill.setColor((style.color & 0x00ffffff) | 0x40000000);
			canvas.drawPath(area, fill);
		}
	}
}
