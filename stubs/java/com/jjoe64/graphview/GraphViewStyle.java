package com.jjoe64.graphview;

import android.graphics.Color;
import android.graphics.Paint;

/**
 * Replacement for GraphView 3.x's GraphViewStyle: grid and label colours, label counts, vertical
 * label alignment and text size used when a GraphView draws.
 */
public class GraphViewStyle
{
	int GridColor = Color.LTGRAY;
	int HorizontalLabelsColor = Color.DKGRAY;
	int VerticalLabelsColor = Color.DKGRAY;
	int NumHorizontalLabels = 5;
	int NumVerticalLabels = 5;
	Paint.Align VerticalLabelsAlign = Paint.Align.LEFT;
	float TextSize = 30;

	public void setGridColor(int color)
	{
		GridColor = color;
	}

	public void setHorizontalLabelsColor(int color)
	{
		HorizontalLabelsColor = color;
	}

	public void setVerticalLabelsColor(int color)
	{
		VerticalLabelsColor = color;
	}

	public void setNumHorizontalLabels(int count)
	{
		NumHorizontalLabels = count;
	}

	public void setNumVerticalLabels(int count)
	{
		NumVerticalLabels = count;
	}

	public void setVerticalLabelsAlign(Paint.Align align)
	{
		VerticalLabelsAlign = align;
	}

	public void setTextSize(float size)
	{
		TextSize = size;
	}
}
