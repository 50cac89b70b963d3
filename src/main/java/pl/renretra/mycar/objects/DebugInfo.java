/*
 * Gathers diagnostics in static state: the last few exceptions with their capture times, the last
 * checkpoint a background thread reported, and heap figures. The exception methods lock on
 * DInfoLocker, so adding and listing can run on different threads.
 */
package pl.renretra.mycar.objects;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;
import java.util.TimeZone;

public class DebugInfo
{
	private static int MaxEXQueueCount = 3;
	private static Queue<DateException> ExceptionQueue = new LinkedList<DateException>();
	
	private static int BackgroundThreadLastHitPointID = -1;
	private static long BackgroundThreadLastHitPointTIME = -1;
	
	private static Object DInfoLocker = new Object();
	
	public static void AddException(Exception ex)
	{
		synchronized (DInfoLocker)
		{
			// DateException is an inner, non-static class, so an enclosing DebugInfo instance is
			// needed to create it.
			DateException de = new DebugInfo().new DateException(ex);
			ExceptionQueue.offer(de);
			
			// Keeps at most MaxEXQueueCount entries: offering a fourth drops the oldest.
			while (ExceptionQueue.size() > MaxEXQueueCount)
			{
				ExceptionQueue.poll();
			}
		}
	}
	
	public static ArrayList<String> GetExceptionList()
	{
		synchronized (DInfoLocker)
		{
			DateException[] exceptions = ExceptionQueue.toArray(new DateException[] {});
			
			ArrayList<String> exInfoList = new ArrayList<String>(exceptions.length);
			// Walks the array backwards so the newest exception is listed first, each as
			// "yyyy-MM-dd HH:mm:ss # message".
			for (int i = exceptions.length - 1; i >= 0; i--)
			{
				Exception ex = exceptions[i].Ex;
				Date date = new Date(exceptions[i].Date);
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				sdf.setTimeZone(TimeZone.getDefault());
				
				String sDate = sdf.format(date);
				String exMsg = ex.getLocalizedMessage();
				
				if (exMsg == null)
				{
					exMsg = "Unknown exception.";
				}
				
				StackTraceElement[] ste = ex.getStackTrace();
				
				int cnt = ste.length;
				
				// Only the top eight stack frames are appended, each as class/method:line on its
				// own line.
				if (cnt > 8) { cnt = 8; }
	
				for (int j = 0; j < cnt; j++)
				{
					StackTraceElement l = ste[j];
		            exMsg += "\r\n" + l.getClassName() + "/" + l.getMethodName() + ":" + l.getLineNumber();
				}
				
				exInfoList.add(sDate + " # " + exMsg);
			}
			
			return exInfoList;
		}
	}
	
	public static int GetBackgroundLastCheckpointID()
	{
		return BackgroundThreadLastHitPointID;
	}
	
	public static long GetBackgroundLastCheckpointTIME()
	{
		return BackgroundThreadLastHitPointTIME;
	}
	
	public static void SetBackgroundLastCheckpointID(int pointID)
	{
		BackgroundThreadLastHitPointID = pointID;
		// The time is stamped here, so GetBackgroundLastCheckpointTIME tells when the last ID was
		// set; both stay -1 until the first call.
		BackgroundThreadLastHitPointTIME = System.currentTimeMillis();
	}
	
	public class DateException
	{
		public Exception Ex;
		public long Date;
		
		public DateException(Exception ex)
		{
			this.Ex = ex;
			this.Date = System.currentTimeMillis();
		}
	}
	
	public static String GetAppMemoryInfo()
	{
		Runtime info = Runtime.getRuntime();
		
		String memInfoStr = "Max heap size: " + String.valueOf(info.maxMemory() / 1024L) + " kB";
		memInfoStr += "\r\nActual heap size: " + String.valueOf(info.totalMemory() / 1024L) + " kB";
		// Used memory is allocated heap minus free heap, e.g. 65536 kB total with 16384 kB free
		// gives 49152 kB.
		memInfoStr += "\r\nMemory used: " + String.valueOf((info.totalMemory() - info.freeMemory()) / 1024L) + " kB";
		
		return memInfoStr;
	}
}
