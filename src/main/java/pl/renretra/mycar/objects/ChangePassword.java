/*
 * Turns the server's reply to a password change into a result code and maps that code to a user
 * message. Callers create the object, call Parse with the reply JSON, then read ResultCode and,
 * when it is not OK, show the string resource from GetMessage.
 */
package pl.renretra.mycar.objects;

import org.json.JSONObject;

import pl.renretra.mycar.R;

public class ChangePassword
{
	public ChangePasswordResultCode ResultCode;
	
	public ChangePassword()
	{
		this.ResultCode = ChangePasswordResultCode.OK;
	}
	
	/**
	 * Returns false if the text is not JSON or lacks an integer "ResultCode"; ResultCode then
	 * keeps its earlier value, which is OK after construction.
	 */
	public boolean Parse(String json)
	{
		boolean result = true;
		try
		{
			final JSONObject jsonObj = new JSONObject(json);
			this.ResultCode = GetResultCode(jsonObj.getInt("ResultCode"));
		}
		catch (Exception ex)
		{
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Wire codes 0 to 4 map in enum order; any other number yields null while Parse still returns
	 * true.
	 */
	private ChangePasswordResultCode GetResultCode(int rc)
	{
		ChangePasswordResultCode result = null;
		
		switch (rc)
		{
			case 0:
				result = ChangePasswordResultCode.OK;
			break;
			
			case 1:
				result = ChangePasswordResultCode.SessionNotFound; 
			break;
			
			case 2:
				result = ChangePasswordResultCode.InternalError; 
			break;
			
			case 3:
				result = ChangePasswordResultCode.DataFail; 
			break;
			
			case 4:
				result = ChangePasswordResultCode.OldPasswordFail; 
			break;
		}
		
		return result;
	}
	
	public static enum ChangePasswordResultCode
	{
		OK,
		SessionNotFound,
		InternalError,
		DataFail,
		OldPasswordFail;
		
		/**
		 * Returns an Android string resource id; OK has no message and returns 0.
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
				case DataFail:
					result = R.string.message_password_data_fail;
					break;
				case OldPasswordFail:
					result = R.string.message_password_old_data_fail;
					break;
			}
			
			return result;
		}
	}
}
