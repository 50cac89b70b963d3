/*
 * Counts clicks per view under a navigation trace kept in static fields shared by the whole
 * process: AddTrace builds the path, NewClick counts under it, ClearTrace starts over.
 */
package pl.renretra.mycar.objects;

import java.util.HashMap;

public class ClickCounter
{
	public static String Trace = "";
	public static int TraceCount = 0;
	public static HashMap<String, Integer> Counts = new HashMap<String, Integer>();
	
	/**
	 * The key joins the current trace and the view id, so one view clicked under different traces
	 * is counted separately; a first click stores 1.
	 */
	public static void NewClick(String viewID)
	{
		String key = Trace + "=>" + viewID;
		int clicksCount = 1;
		if (Counts.get(key) != null)
		{
			clicksCount = Counts.get(key) + 1;
		}
		Counts.put(key, clicksCount);
	}
	
	/**
	 * Each name goes on a new line indented by one tab per earlier AddTrace since the last clear:
	 * ClearTrace("A"), AddTrace("B"), AddTrace("C") give "A\nB\n\tC".
	 */
	public static void AddTrace(String name)
	{
		Trace += "\n";
		for (int i = 0; i < TraceCount; i++)
		{
			Trace += "\t";
		}
		Trace += name;
		TraceCount++;
	}
	
	public static void ClearTrace(String clearPiont)
	{
		Trace = clearPiont;
		TraceCount = 0;
	}
}
