/*
 * One summary row of a route analysis table (start, end, length, run count) together with its
 * per-trip variants. The row strings are built once in the constructor, so later changes to the
 * fields are not reflected in Content. Sort reorders Variants, and GetVariants then returns their
 * rows in that order.
 */
package pl.renretra.mycar.objects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AnalyzedRoute 
{
	public String From;
	public String To;
	public int RouteLen; //dlugosc
	public int Count; // ile razy wykonana
	public ArrayList<String> Content; // wiersz w tabeli
	public ArrayList<AnalyzedRouteDetails> Variants = new ArrayList<AnalyzedRouteDetails>(); // warianty szczegolowe
	
	public AnalyzedRoute(String from, String to, int routeLen, int count) 
	{
		From = from;
		To = to;
		RouteLen = routeLen;
		Count = count;
		// Snapshot of the fields at construction; GetRow must be called again to see later edits.
		Content = GetRow();
	}
	
	public ArrayList<String> GetRow()
	{
		ArrayList<String> values = new ArrayList<String>();
		values.add(From);
		values.add(To);
		values.add(String.valueOf(RouteLen));
		values.add(String.valueOf(Count));
		return values;
	}
	
	/**
	 * Returns each variant's cached Content list, not a copy, in the current Variants order.
	 */
	public ArrayList<ArrayList<String>> GetVariants()
	{
		ArrayList<ArrayList<String>> variants = new ArrayList<ArrayList<String>>();
		for (AnalyzedRouteDetails details : Variants)
			variants.add(details.Content);
		return variants;
	}
	
	/**
	 * Column indexes 0 to 5 follow the column order of AnalyzedRouteDetails.GetRow. Any other
	 * index compares everything as equal, and because Collections.sort is stable the order stays
	 * unchanged. Descending order swaps the operands rather than negating the result.
	 */
	public void Sort(final int column, final boolean asc)
	{
		Collections.sort(Variants, new Comparator<AnalyzedRouteDetails>() 
		{
			@Override
			public int compare(AnalyzedRouteDetails lhs, AnalyzedRouteDetails rhs) {
				int result = 0;
				switch (column) 
				{
				case 0: result = asc? Integer.valueOf(lhs.Start).compareTo(rhs.Start) : Integer.valueOf(rhs.Start).compareTo(lhs.Start); break;
				case 1: result = asc? Integer.valueOf(lhs.StartHour).compareTo(rhs.StartHour) : Integer.valueOf(rhs.StartHour).compareTo(lhs.StartHour); break;
				case 2: result = asc? Integer.valueOf(lhs.StopHour).compareTo(rhs.StopHour) : Integer.valueOf(rhs.StopHour).compareTo(lhs.StopHour); break;
				case 3: result = asc? Integer.valueOf(lhs.RideTime).compareTo(rhs.RideTime) : Integer.valueOf(rhs.RideTime).compareTo(lhs.RideTime); break;
				case 4: result = asc? Double.valueOf(lhs.RouteLength).compareTo(rhs.RouteLength) : Double.valueOf(rhs.RouteLength).compareTo(lhs.RouteLength); break;
				case 5: result = asc? Integer.valueOf(lhs.Fuel).compareTo(rhs.Fuel) : Integer.valueOf(rhs.Fuel).compareTo(lhs.Fuel); break;
				}
				return result;
			}
		});
	}

}
