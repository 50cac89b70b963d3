/*
 * Reads a vehicle's make, model and production year IDs from a JSON reply, only when its result
 * code is OK.
 */
package pl.renretra.mycar.objects;

import org.json.JSONObject;

public class VehicleInfo
{
	public enum VehicleInfoResultCode
	{
		OK,
		SessionNotFound,
		InternalError
	};
	public VehicleInfoResultCode ResultCode;
	public int IdMark;
	public int IdModel;
	public int ProdYear;
	
	public VehicleInfo()
	{
		ResultCode = VehicleInfoResultCode.OK;
	}
	
	/**
	 * Returns false only when the JSON cannot be read or a key is missing. A non-OK code still
	 * returns true and leaves the ID fields unchanged.
	 */
	public boolean Parse(String json)
	{
		try
		{
			JSONObject jsonObj = new JSONObject(json);
			
			ResultCode = GetResultCode(jsonObj.getInt("ResultCode"));
			if(ResultCode == VehicleInfoResultCode.OK)
			{
				IdMark = jsonObj.getInt("IdMark");
				IdModel = jsonObj.getInt("IdModel");
				ProdYear = jsonObj.getInt("ProdYear");
			}
			
			return true;
		}
		catch (Exception e) 
		{	
			return false;
		}
	}
	
	/**
	 * Values other than 0 to 2 yield null.
	 */
	private VehicleInfoResultCode GetResultCode(int resultCodeValue)
	{
		VehicleInfoResultCode result = null;
		switch(resultCodeValue)
		{
			case 0:
				result = VehicleInfoResultCode.OK;
				break;
			case 1:
				result = VehicleInfoResultCode.SessionNotFound;
				break;
			case 2:
				result = VehicleInfoResultCode.InternalError;
				break;
		}
		return result;
	}
}
