/*
 * Parses the server's reply to a person removal into a result code and maps failures to message
 * resources. Starting from InternalError means an unparsable reply still reports a failure to the
 * caller.
 */
package pl.renretra.mycar.objects;

import org.json.JSONObject;

import pl.renretra.mycar.R;

public class DelPerson
{
	public DelPersonResultCode ResultCode;
	
	public DelPerson()
	{
		this.ResultCode = DelPersonResultCode.InternalError;
	}
	
	/**
	 * A JSON error or a missing "ResultCode" returns false with ResultCode left unchanged.
	 */
	public boolean Parse(String json)
	{
		boolean result = false;
		try
		{
			JSONObject jsonObj = new JSONObject(json);
			this.ResultCode = GetResultCode(jsonObj.getInt("ResultCode"));
			result = true;
		}
		catch (Exception ex)
		{
			
		}
		
		return result;
	}
	
	/**
	 * Codes 0 to 4 map in enum order, e.g. 3 to PersonNotFound; any other number gives null.
	 */
	private DelPersonResultCode GetResultCode(int rc)
	{
		DelPersonResultCode result = null;
		
		switch (rc)
		{
			case 0:
				result = DelPersonResultCode.OK;
			break;
			
			case 1:
				result = DelPersonResultCode.SessionNotFound; 
			break;
			
			case 2:
				result = DelPersonResultCode.InternalError; 
			break;
			
			case 3:
				result = DelPersonResultCode.PersonNotFound; 
			break;
			
			case 4:
				result = DelPersonResultCode.CantRemove; 
			break;
		}
		
		return result;
	}
	
	public static enum DelPersonResultCode
	{
		OK,
		SessionNotFound,
		InternalError,
		PersonNotFound,
		CantRemove;
		
		/**
		 * OK returns 0 because success has no message resource.
		 */
		public int GetMessage()
		{
			int result = 0;
			switch(this)
			{
				case SessionNotFound:
					result = R.string.message_general_no_connection;
					break;
				case InternalError:
					result = R.string.message_general_internal_error;
					break;
				case PersonNotFound:
					result = R.string.message_person_not_found;
					break;
				case CantRemove:
					result = R.string.message_person_not_removable;
					break;
			}
			
			return result;
		}
	}
}
