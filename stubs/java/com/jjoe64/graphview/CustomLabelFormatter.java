package com.jjoe64.graphview;

/**
 * Replacement for GraphView 3.x's CustomLabelFormatter: turns an axis value into a label text;
 * null means "use the default number label".
 */
public interface CustomLabelFormatter
{
	String formatLabel(double value, boolean isValueX);
}
