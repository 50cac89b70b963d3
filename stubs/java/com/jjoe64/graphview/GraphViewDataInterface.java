package com.jjoe64.graphview;

/**
 * Replacement for GraphView 3.x's GraphViewDataInterface: one (x, y) point of a series.
 */
public interface GraphViewDataInterface
{
	double getX();

	double getY();
}
