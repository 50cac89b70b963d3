package pl.renretra.mycar.objects;

import org.json.JSONObject;

public class RegistarationResult 
{
	public RegistrationResultCode ResultCode = RegistrationResultCode.OK;
	
	public RegistarationResult() 
	{
	}
	
	/**
	 * Returns true for any readable result code, including failures. Check ResultCode as well. An
	 * unknown code sets it to null.
	 */
	public boolean Parse(String json)
	{
		boolean ret = true;
		
		try
		{
			JSONObject jObj = new JSONObject(json);
			ResultCode = GetResultCode(jObj.getInt("ResultCode"));		
		}
		catch(Exception e)
		{
			ret = false;
		}
		
		return ret;		
	}

	/**
	 * Codes 0–9 map one to one onto the enum in declaration order. Anything else gives null.
	 */
	private RegistrationResultCode GetResultCode(int val)
	{			
		switch(val)
		{
			case 0:
				return RegistrationResultCode.OK;
			case 1:
				return RegistrationResultCode.Empty;
			case 2:
				return RegistrationResultCode.InternalError;
			case 3:
				return RegistrationResultCode.DataFail;
			case 4:
				return RegistrationResultCode.ActivationCodeFail;
			case 5:
				return RegistrationResultCode.DeviceNotExists;
			case 6:
				return RegistrationResultCode.DeviceRegistered;
			case 7:
				return RegistrationResultCode.LoginFail;
			case 8:
				return RegistrationResultCode.LoginExists;
			case 9:
				return RegistrationResultCode.VehicleModelFail;
		}
				
		return null;
	}	
	
	public enum RegistrationResultCode
	{
		OK,
		Empty,
		InternalError,
		DataFail,
		ActivationCodeFail,
		DeviceNotExists,
		DeviceRegistered,
		LoginFail,
		LoginExists,
		VehicleModelFail
	}
}
