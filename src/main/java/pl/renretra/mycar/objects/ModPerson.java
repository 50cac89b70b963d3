/*
 * Turns a JSON reply about a person change into a result code. Parse reads the integer ResultCode,
 * GetResultCode maps it onto the enum, and the enum's GetMessage gives a string resource id to
 * show. Parse returns false only when the text is not valid JSON or has no integer ResultCode.
 */
package pl.renretra.mycar.objects;

import org.json.JSONObject;

import pl.renretra.mycar.R;

public class ModPerson{

	/**
	 * Starts as InternalError, so an object whose parse failed before any assignment still reports
	 * an error code.
	 */
	public ModPersonResultCode ResultCode = ModPersonResultCode.InternalError;

	public boolean Parse(String json)
	{
		try
		{
			JSONObject jsonObj = new JSONObject(json);

			this.ResultCode = GetResultCode(jsonObj.getInt("ResultCode"));

			return true;
		}
		catch (Exception e)
		{
			return false;
		}			
	}
	
	
	/**
	 * Codes 0 to 6 follow the enum order; any other number matches no case and returns null, which
	 * Parse stores while still returning true.
	 */
	private ModPersonResultCode GetResultCode(int rc)
	{
		ModPersonResultCode c = null;
		switch(rc)
		{
			case 0:
				c = ModPersonResultCode.OK;
				break;
			case 1:
				c = ModPersonResultCode.SessionNotFound;
				break;
			case 2:
				c = ModPersonResultCode.InternalError;
				break;
			case 3:
				c = ModPersonResultCode.DataFail;
				break;				
			case 4:
				c = ModPersonResultCode.PersonNotFound;
				break;
			case 5:
				c = ModPersonResultCode.PhoneIsIncorect;
				break;
			case 6:
				c = ModPersonResultCode.PersonExists;
				break;
		}
		return c;
	}
	
	
	public enum ModPersonResultCode
	{
		OK,
		SessionNotFound,
		InternalError,
		DataFail,
		PersonNotFound,
		PhoneIsIncorect,
		PersonExists;
		
		public int GetMessage()
		{
			// OK has no case here and returns 0, so callers get 0 rather than a resource id for
			// success.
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
					id = R.string.message_person_data_fail;
					break;		
				case PersonNotFound:
					id = R.string.message_person_not_found;
					break;					
				case PhoneIsIncorect:
					id = R.string.message_person_phone_incorrect;
					break;						
				case PersonExists:
					id = R.string.message_person_exists;
					break;						
			}
			
			return id;
		}	
	
	
	}
	
}
