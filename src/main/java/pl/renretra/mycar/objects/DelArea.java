/*
 * Parses the server's reply to an area removal into a result code and maps failures to message
 * resources. ResultCode starts as InternalError, so a reply that cannot be parsed still leaves a
 * failure code for the caller to show.
 */
package pl.renretra.mycar.objects;

import org.json.JSONObject;

import pl.renretra.mycar.R;

public class DelArea
{
	public DelAreaResultCode ResultCode;
	
	public DelArea()
	{
		this.ResultCode = DelAreaResultCode.InternalError;
	}
	
	/**
	 * Returns true only after ResultCode has been read and mapped; otherwise it keeps its earlier
	 * value.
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
	 * Codes 0 to 4 map in enum order, e.g. 4 to AreaNotRemovable; any other number gives null.
	 */
	private DelAreaResultCode GetResultCode(int rc)
	{
		DelAreaResultCode result = null;
		
		switch (rc)
		{
			case 0:
				result = DelAreaResultCode.OK;
			break;
			
			case 1:
				result = DelAreaResultCode.SessionNotFound; 
			break;
			
			case 2:
				result = DelAreaResultCode.InternalError; 
			break;
			
			case 3:
				result = DelAreaResultCode.AreaNotFound; 
			break;
			
			case 4:
				result = DelAreaResultCode.AreaNotRemovable; 
			break;
		}
		
		return result;
	}
	
	public static enum DelAreaResultCode
	{
		OK,
		SessionNotFound,
		InternalError,
		AreaNotFound,
		AreaNotRemovable;
		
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
				case AreaNotFound:
					result = R.string.message_areaedit_area_not_found;
					break;
				case AreaNotRemovable:
					result = R.string.message_areaedit_area_not_removable;
					break;
			}
			
			return result;
		}
	}
}
