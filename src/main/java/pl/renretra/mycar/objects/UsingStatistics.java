/*
 * Counts uses of UI elements per login and per day in static tables that all callers share,
 * guarded by one lock. ChangeActualUser selects the login. Increment adds one to an element's
 * count in that login's table for the current day. GetStatsJSON drains one day's counts into a
 * JSON string. Nothing is counted or returned until a user is chosen.
 */
package pl.renretra.mycar.objects;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import org.json.JSONObject;

public class UsingStatistics
{
	/**
	 * Maps login to day start, then to element ID, then to use count.
	 */
	private static Hashtable<String, Hashtable<Integer, Hashtable<Integer, Integer>>> UserDayStats = new Hashtable<String, Hashtable<Integer, Hashtable<Integer, Integer>>>();
	private static Object Locker = new Object();
	
	/**
	 * Caches the day table of ActualUserLogin for ActualDay, so Increment skips the lookups while
	 * the day is unchanged.
	 */
	private static Hashtable<Integer, Integer> ActualStats = null;
	private static String ActualUserLogin = null;
	private static int ActualDay = 0;
	
	public static void ChangeActualUser(String login)
	{
		synchronized (Locker)
		{
			if(ActualUserLogin == null || !ActualUserLogin.equals(login))
			{
				Hashtable<Integer, Hashtable<Integer, Integer>> dayStats = UserDayStats.get(login);
				if(dayStats == null)
				{
					dayStats = new Hashtable<Integer, Hashtable<Integer, Integer>>();
					UserDayStats.put(login, dayStats);
				}
				
				ActualUserLogin = login;
				// Resetting the day forces the next Increment to fetch the new user's table
				// instead of writing into the cached table of the previous user.
				ActualDay = 0;
			}
		}
	}
	
	public static void Increment(int elementID)
	{
		synchronized (Locker)
		{
			if(ActualUserLogin == null)
				return;
			
			// When the day start from APIUtil differs from the cached one, the day table is looked
			// up or created and cached again.
			int acDay = APIUtil.GetDayStartTime(APIUtil.ToMyCarTime(new Date()));
			if(ActualDay != acDay)
			{
				Hashtable<Integer, Hashtable<Integer, Integer>> dayStats = UserDayStats.get(ActualUserLogin);
				Hashtable<Integer, Integer> stats = dayStats.get(acDay);
				if(stats == null)
				{
					stats = new Hashtable<Integer, Integer>();
					dayStats.put(acDay, stats);
				}
				
				ActualStats = stats;
				ActualDay = acDay;
			}
			
			Integer val = ActualStats.get(elementID);
			// The first use of an element stores 1.
			if(val == null) val = 1;
			else val = val+1;
			
			ActualStats.put(elementID, val);
		}
	}
	
	
	public static String GetStatsJSON()
	{
		synchronized (Locker)
		{
			if(ActualUserLogin == null)
				return null;
			
			Hashtable<Integer, Hashtable<Integer, Integer>> dayStats = UserDayStats.get(ActualUserLogin);
			Enumeration<Integer> keys = dayStats.keys();
			if(!keys.hasMoreElements())
				return null;
			
			// Hashtable enumeration order is unspecified, so the day taken here is not necessarily
			// the oldest.
			int day = keys.nextElement();
			Hashtable<Integer, Integer> stats = dayStats.get(day);
			// The table that Increment is still writing to stays in the map. Any other day is
			// removed whether or not it ends up being sent.
			if(stats != ActualStats)
				dayStats.remove(day);
			
			if(stats.isEmpty())
				return null;
			
			try
			{
				JSONObject jObj = new JSONObject();
				jObj.put("MyCarDate", day);
				jObj.put("OSType", 2);
				
				JSONObject jObjDict = new JSONObject();
				
				keys = stats.keys();
				while(keys.hasMoreElements())
				{
					int key = keys.nextElement();
					int value = stats.get(key);
					
					jObjDict.put(String.valueOf(key), value);
				}
				
				jObj.put("UIStats", jObjDict);
				
				// Counts are cleared only after the JSON is built. If an exception occurs, it is
				// logged through DebugInfo and the counts are kept.
				stats.clear();
				
				return jObj.toString();
			}
			catch(Exception e)
			{
				DebugInfo.AddException(e);
			}
			
			return null;			
		}
	}
}
