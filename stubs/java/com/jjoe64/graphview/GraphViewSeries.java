package com.jjoe64.graphview;

/**
 * Replacement for GraphView 3.x's GraphViewSeries: the points of one line and its style (colour,
 * thickness in pixels). The description is not shown (the app draws its own legends).
 */
public class GraphViewSeries
{
	public static class GraphViewSeriesStyle
	{
		public int color;
		public int thickness;

		public GraphViewSeriesStyle(int color, int thickness)
		{
			this.color = color;
			this.thickness = thickness;
		}
	}

	final GraphViewSeriesStyle Style;
	final GraphViewDataInterface[] Values;

	public GraphViewSeries(String description, GraphViewSeriesStyle style, GraphViewDataInterface[] values)
	{
		Style = style;
		Values = values;
	}
}
