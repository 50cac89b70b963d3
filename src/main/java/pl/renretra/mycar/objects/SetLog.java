/*
 * Reads the server's reply to a log submission into a LogResultCode.
 */
package pl.renretra.mycar.objects;

import org.json.JSONObject;

public class SetLog
{
	public enum LogResultCode	{ OK, SessionNotFound, InternalError };
	
	/**
	 * Keeps InternalError until Parse succeeds.
	 */
	public LogResultCode ResultCode = LogResultCode.InternalError;

	public SetLog() { }

	public boolean Parse(String s)
	{
		boolean success = false;

		try
		{
			JSONObject jObj = new JSONObject(s);
			// A code other than 0 to 2 sets ResultCode to null while Parse still returns true. Bad
			// JSON or a missing key returns false.
			ResultCode = GetResultCode(jObj.getInt("ResultCode")); 
			success = true;
		}
		catch(Exception e) { }

		return success;
	}
	
	private LogResultCode GetResultCode(int resultCode)
	{
		switch(resultCode)
		{
		case 0: return LogResultCode.OK; 
		case 1: return LogResultCode.SessionNotFound; 
		case 2: return LogResultCode.InternalError; 
		}

		return null;
	}
}
