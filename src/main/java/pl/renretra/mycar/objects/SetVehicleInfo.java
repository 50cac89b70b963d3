/*
 * Reads the server's reply to a vehicle-info update into a SetVehicleInfoResultCode.
 */
package pl.renretra.mycar.objects;

import org.json.JSONObject;

public class SetVehicleInfo
{
	public enum SetVehicleInfoResultCode	{ OK, SessionNotFound, InternalError, DataFail };
	/**
	 * Starts at OK rather than at an error, so a failed parse shows only in Parse's false return
	 * value, not in ResultCode.
	 */
	public SetVehicleInfoResultCode ResultCode = SetVehicleInfoResultCode.OK;

	public SetVehicleInfo() { }

	public boolean Parse(String s)
	{
		boolean success = false;

		try
		{
			JSONObject jObj = new JSONObject(s);
			// A code outside 0 to 3 yields null while Parse still returns true.
			ResultCode = GetResultCode(jObj.getInt("ResultCode"));
			success = true;
		}
		catch(Exception e) { }

		return success;
	}
	
	private SetVehicleInfoResultCode GetResultCode(int resultCode)
	{
		switch(resultCode)
		{
		case 0: return SetVehicleInfoResultCode.OK; 
		case 1: return SetVehicleInfoResultCode.SessionNotFound; 
		case 2: return SetVehicleInfoResultCode.InternalError;
		case 3: return SetVehicleInfoResultCode.DataFail;
		}

		return null;
	}
}
