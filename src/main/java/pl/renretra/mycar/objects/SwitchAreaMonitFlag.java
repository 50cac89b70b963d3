/*
 * Reads a server reply holding a result code and, when the code is OK, the vehicle id; GetMessage
 * turns a failure code into a string resource id.
 */
package pl.renretra.mycar.objects;

import org.json.JSONObject;

import pl.renretra.mycar.R;

public class SwitchAreaMonitFlag
{
	//result codes
	public enum SwitchAreaMonitFlagResultCode
	{
		OK,
		SessionNotFound,	
		InternalError,
		AreaNotFound;
		
		public int GetMessage()
		{
			// OK has no message, so it returns 0.
			int code = 0;
			switch(this)
			{
				case SessionNotFound:
					code = R.string.message_general_no_connection;
					break;								
					
				case InternalError:
					code = R.string.message_general_internal_error;
					break;
					
				case AreaNotFound:
					code = R.string.message_areaedit_area_not_found;
					break;
			}
			return code;
		}
	}
	//result codes end
	
	
	// mambers
	public SwitchAreaMonitFlagResultCode ResultCode = SwitchAreaMonitFlagResultCode.InternalError;
	public int IdVehicle;
	// mambers end
	

	// methods
	public boolean Parse(String json)
	{
		try
		{
			JSONObject jsonObj = new JSONObject(json);
			
			this.ResultCode = this.GetResultCode(jsonObj.getInt("ResultCode"));
			
			// IdVehicle is read only on OK; other codes still make Parse return true.
			if (this.ResultCode == SwitchAreaMonitFlagResultCode.OK)
			{
				IdVehicle = jsonObj.getInt("IdVehicle");
			}
			
		} catch (Exception e)
		{
			// Malformed JSON or a missing field gives false.
			return false;
		}
		
		return true;
	}

	private SwitchAreaMonitFlagResultCode GetResultCode(int rc)
	{
		SwitchAreaMonitFlagResultCode code = null;
		// Maps 0–3 to the constants; any other number returns null, which Parse treats as not OK.
		switch(rc)
		{
			case 0:
				code = SwitchAreaMonitFlagResultCode.OK;
				break;
				
			case 1:
				code = SwitchAreaMonitFlagResultCode.SessionNotFound;
				break;
				
			case 2:
				code = SwitchAreaMonitFlagResultCode.InternalError;
				break;	
				
			case 3:
				code = SwitchAreaMonitFlagResultCode.AreaNotFound;
				break;
		}
		return code;
		
	}
	// methods end
}
