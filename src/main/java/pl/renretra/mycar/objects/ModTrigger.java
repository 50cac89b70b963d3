/*
 * Reads a JSON reply to a trigger request into a result code and, on success, the vehicle id.
 * Parse maps ResultCode through GetResultCode and reads IdVehicle only when the code is OK. The
 * enum's GetMessage turns a non-OK code into a string resource id.
 */
package pl.renretra.mycar.objects;

import org.json.JSONObject;

import pl.renretra.mycar.R;

public class ModTrigger {

	
	/**
	 * Defaults to OK, unlike ModPerson, so code that reads this before a successful Parse sees
	 * success.
	 */
	public ModTriggerResultCode ResultCode = ModTriggerResultCode.OK;
	public int IdVehicle;
	
	public boolean Parse(String json)
	{
		try
		{
			JSONObject jsonObj = new JSONObject(json);
			
			this.ResultCode = GetResultCode(jsonObj.getInt("ResultCode"));
			
			// IdVehicle is required only on success; a missing or non-integer IdVehicle then
			// throws and Parse returns false, while ResultCode already holds OK.
			if (ResultCode == ModTriggerResultCode.OK)
			{
				this.IdVehicle = jsonObj.getInt("IdVehicle");
			}
			
			return true;
		}
		catch (Exception e)
		{
			return false;
		}			
	}
	
	
	/**
	 * Numbers 0 to 6 map in enum order; an unknown number returns null and Parse still returns
	 * true.
	 */
	private ModTriggerResultCode GetResultCode(int rc)
	{
		ModTriggerResultCode c = null;
		switch(rc)
		{
			case 0:
				c = ModTriggerResultCode.OK;
				break;
			case 1:
				c = ModTriggerResultCode.SessionNotFound;
				break;
			case 2:
				c = ModTriggerResultCode.InternalError;
				break;
			case 3:
				c = ModTriggerResultCode.DataFail;
				break;				
			case 4:
				c = ModTriggerResultCode.NotImplemented;
				break;
			case 5:
				c = ModTriggerResultCode.TriggerNotExists;
				break;		
			case 6:
				c = ModTriggerResultCode.RegionFail;
				break;
		}
		return c;
	}
	

	public enum ModTriggerResultCode
	{
		OK,
		SessionNotFound,
		InternalError,
		DataFail,
		NotImplemented,
		TriggerNotExists,
		RegionFail;
		
		public int GetMessage()
		{
			// OK has no case and returns 0; every other constant has its own string resource.
			int id = 0;
			
			switch(this)
			{
				case SessionNotFound:
					id = R.string.message_general_no_connection;
					break;
				case InternalError:
					id = R.string.message_general_internal_error;
					break;				
				case DataFail:
					id = R.string.message_trigger_data_fail;
					break;		
				case NotImplemented:
					id = R.string.message_trigger_not_implemented;
					break;
				case TriggerNotExists:
					id = R.string.message_trigger_not_exists;
					break;					
				case RegionFail:
					id = R.string.message_trigger_region_fail;
					break;						
			}
			
			return id;
		}	
	}	
}
