/*
 * A list of route summary rows behind a sortable table. GetRoutes exposes each route's cached
 * Content row. Sort reorders the routes in place by a column index that matches
 * AnalyzedRoute.GetRow.
 */
package pl.renretra.mycar.objects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AnalyzedRoutes 
{

	public ArrayList<AnalyzedRoute> Routes = new ArrayList<AnalyzedRoute>();
	
	public AnalyzedRoutes()
	{
	}
	
	/**
	 * The inner lists are the routes' own Content objects, returned in the current sort order.
	 */
	public ArrayList<ArrayList<String>> GetRoutes()
	{
		ArrayList<ArrayList<String>> values = new ArrayList<ArrayList<String>>();
		for (AnalyzedRoute ar : Routes)
			values.add(ar.Content);
		return values;
	}
	
	/**
	 * Indexes outside 0 to 3 leave the list untouched.
	 */
	public void Sort(int column, boolean asc)
	{
		switch (column) 
		{
		case 0: SortByFrom(asc); break;
		case 1: SortByTo(asc); break;
		case 2: SortByRouteLen(asc); break;
		case 3: SortByCount(asc); break;
		}
	}
	
	private void SortByFrom(final boolean asc)
	{
		Collections.sort(Routes, new Comparator<AnalyzedRoute>() {
			    @Override
			    public int compare(AnalyzedRoute lhs, AnalyzedRoute rhs) {
			        // Case-insensitive comparison; a null From throws. Descending order swaps the
			        // operands.
			        return asc? lhs.From.compareToIgnoreCase(rhs.From) : rhs.From.compareToIgnoreCase(lhs.From);
			    }
		});
	}
	
	private void SortByTo(final boolean asc)
	{
		Collections.sort(Routes, new Comparator<AnalyzedRoute>() {
		    @Override
		    public int compare(AnalyzedRoute lhs, AnalyzedRoute rhs) {
		        return asc? lhs.To.compareToIgnoreCase(rhs.To) : rhs.To.compareToIgnoreCase(lhs.To);
		    }
		});
	}
	
	private void SortByRouteLen(final boolean asc)
	{
		Collections.sort(Routes, new Comparator<AnalyzedRoute>() {
		    @Override
		    public int compare(AnalyzedRoute lhs, AnalyzedRoute rhs) {
		        // Integer.valueOf avoids the overflow that subtracting two ints could cause.
		        return asc? Integer.valueOf(lhs.RouteLen).compareTo(rhs.RouteLen) : Integer.valueOf(rhs.RouteLen).compareTo(lhs.RouteLen);
		    }
		});
	}
	
	private void SortByCount(final boolean asc)
	{
		Collections.sort(Routes, new Comparator<AnalyzedRoute>() {
		    @Override
		    public int compare(AnalyzedRoute lhs, AnalyzedRoute rhs) {
		        return asc? Integer.valueOf(lhs.Count).compareTo(rhs.Count) : Integer.valueOf(rhs.Count).compareTo(lhs.Count);
		    }
		});
	}
	
}
