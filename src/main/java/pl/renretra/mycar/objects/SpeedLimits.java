/*
 * Parses a reply listing the speed-limit entries for one vehicle. Parse reads the result code
 * first. Only when that code is OK does it read IdVehicle and the SpeedLimits array, handing each
 * element to SpeedLimit.Parse, which reads the integer Start, Stop and Limit fields.
 */
package pl.renretra.mycar.objects;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SpeedLimits
{
	public enum SpeedLimitResultCode	{ OK, SessionNotFound, InternalError, DataFail };
	
	/**
	 * Starts at OK, so a failed parse shows only in Parse's false return value.
	 */
	public SpeedLimitResultCode ResultCode = SpeedLimitResultCode.OK;
	public int IdVehicle;
	public ArrayList<SpeedLimit> Limits = new ArrayList<SpeedLimits.SpeedLimit>();
	
	public SpeedLimits()
	{
	}

	public boolean Parse(String s)
	{
		boolean success = false;
		
		try
		{
			JSONObject jObj = new JSONObject(s);
			ResultCode = GetResultCode(jObj.getInt("ResultCode"));
			
			// For any other code, including an unknown one mapped to null, IdVehicle and Limits
			// keep their previous values and Parse returns true.
			if(ResultCode == SpeedLimitResultCode.OK)
			{
				IdVehicle = jObj.getInt("IdVehicle");
				// Clearing before refilling stops repeated Parse calls from piling up entries. If
				// a later element fails, Parse returns false and the entries added before it stay
				// in the list.
				Limits.clear();
				
				JSONArray sList = jObj.getJSONArray("SpeedLimits");
				for(int i=0; i<sList.length(); i++)
				{
					SpeedLimit sl = new SpeedLimit();
								
					if(sl.Parse(sList.getJSONObject(i))) Limits.add(sl);
					else return false;					
				}
			}
			success = true;
		}
		catch(Exception e) { }
		return success;
	}
	
	private SpeedLimitResultCode GetResultCode(int resultCode)
	{
		switch(resultCode)
		{
		case 0: return SpeedLimitResultCode.OK;
		case 1: return SpeedLimitResultCode.SessionNotFound; 
		case 2: return SpeedLimitResultCode.InternalError; 
		case 3: return SpeedLimitResultCode.DataFail; 
		}

		return null;
	}
	
	public class SpeedLimit
	{
		public int Start;
		public int Stop;
		public int Limit;
		
		public boolean Parse(JSONObject jObj)
		{
			boolean success = false;
			try
			{
				Start = jObj.getInt("Start");
				Stop = jObj.getInt("Stop");
				Limit = jObj.getInt("Limit");
				success = true;
			}
			catch(Exception ex) { }
			
			return success;
		}
	}
}
