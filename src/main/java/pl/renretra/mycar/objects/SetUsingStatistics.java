/*
 * Reads the server's reply to a usage-statistics upload into a SetUsingStatsResultCode, using
 * Parse and GetResultCode.
 */
package pl.renretra.mycar.objects;

import org.json.JSONObject;

public class SetUsingStatistics
{
	public enum SetUsingStatsResultCode	{ OK, SessionNotFound, InternalError };
	
	/**
	 * Defaults to InternalError, so a failed Parse leaves it reading as an error.
	 */
	public SetUsingStatsResultCode ResultCode = SetUsingStatsResultCode.InternalError;

	public SetUsingStatistics() { }

	public boolean Parse(String s)
	{
		boolean success = false;

		try
		{
			JSONObject jObj = new JSONObject(s);
			// A code outside 0 to 2 maps to null, yet Parse returns true. Only bad JSON or a
			// missing key returns false.
			ResultCode = GetResultCode(jObj.getInt("ResultCode"));
			success = true;
		}
		catch(Exception e) { }

		return success;
	}
	
	private SetUsingStatsResultCode GetResultCode(int resultCode)
	{
		switch(resultCode)
		{
		case 0: return SetUsingStatsResultCode.OK; 
		case 1: return SetUsingStatsResultCode.SessionNotFound; 
		case 2: return SetUsingStatsResultCode.InternalError; 
		}

		return null;
	}
}
