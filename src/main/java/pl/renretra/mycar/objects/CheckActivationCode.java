/*
 * Reads the server's answer to an activation-code check into a result code and gives the message
 * to show for it. Parse fills ResultCode from the reply's "ResultCode" number, and GetMessage on
 * that value yields the text resource.
 */
package pl.renretra.mycar.objects;

import org.json.JSONObject;

import pl.renretra.mycar.R;

public class CheckActivationCode
{
	public CheckSerialNumberResultCode ResultCode;
	
	public CheckActivationCode()
	{
		ResultCode = CheckSerialNumberResultCode.OK;
	}
	
	/**
	 * result becomes true only after the code is read and mapped, so a malformed reply or a
	 * missing field returns false and leaves ResultCode at its earlier value.
	 */
	public boolean Parse(String json)
	{
		boolean result = false;
		
		try
		{
			final JSONObject jsonObj = new JSONObject(json);
			this.ResultCode = GetResultCode(jsonObj.getInt("ResultCode"));
			result = true;
		}
		catch (Exception ex)
		{
			
		}
		
		return result;
	}
	
	/**
	 * Wire codes 0 to 5 follow the enum's declaration order, e.g. 4 maps to DeviceNotExists; other
	 * numbers yield null.
	 */
	private CheckSerialNumberResultCode GetResultCode(int rc)
	{
		CheckSerialNumberResultCode result = null;
		
		switch (rc)
		{
			case 0:
				result = CheckSerialNumberResultCode.OK;
			break;
			
			case 1:
				result = CheckSerialNumberResultCode.Empty; 
			break;
			
			case 2:
				result = CheckSerialNumberResultCode.InternalError; 
			break;
			
			case 3:
				result = CheckSerialNumberResultCode.DataFail; 
			break;
			
			case 4:
				result = CheckSerialNumberResultCode.DeviceNotExists;
			break;
			
			case 5:
				result = CheckSerialNumberResultCode.DeviceRegistered;
			break;
		}
		
		return result;
	}
	
	public static enum CheckSerialNumberResultCode
	{
		OK,
		Empty,
		InternalError,
		DataFail,
		DeviceNotExists,
		DeviceRegistered;
		
		/**
		 * OK and Empty match no case and return 0, meaning no resource id.
		 */
		public int GetMessage()
		{
			int result = 0;
			switch(this)
			{
				case InternalError:
					result = R.string.message_general_internal_error;
					break;
					
				case DataFail:
					result = R.string.message_reg_code_fail;
				break;
					
				case DeviceNotExists:
					result = R.string.message_device_not_exists;
				break;
					
				case DeviceRegistered:
					result = R.string.message_device_registered;
				break;
			}
			
			return result;
		}
	}
}
