/*
 * Parses a server JSON reply holding one area for one vehicle: Parse maps the numeric ResultCode
 * to the enum and, only when it is OK, reads IdVehicle and hands the Area object to Area.Parse;
 * GetMessage turns a failure code into a string resource id for display.
 */
package pl.renretra.mycar.objects;

import org.json.JSONObject;

import pl.renretra.mycar.R;

public class AreaInfo
{
	public enum AreaInfoResultCode
	{
		OK,
		SessionNotFound,
		InternalError,
		AreaNotFound;

		public int GetMessage()
		{
			switch (this)
			{
				case SessionNotFound: return R.string.message_general_no_connection;
				case InternalError: return R.string.message_general_internal_error;
				case AreaNotFound: return R.string.message_areaedit_area_not_found;
				default: return 0;
			}
		}
	}
	
	public AreaInfoResultCode ResultCode;
	public int IdVehicle;
	public Area Area;
	
	public AreaInfo()
	{
		// Stays InternalError when the text is not valid JSON or lacks ResultCode, because the
		// exception fires before the assignment.
		ResultCode = AreaInfoResultCode.InternalError;
	}
	
	public boolean Parse(String json)
	{
		try
		{
			JSONObject jsonObj = new JSONObject(json);
			ResultCode = GetResultCode(jsonObj.getInt("ResultCode"));
			if (ResultCode == AreaInfoResultCode.OK)
			{
				IdVehicle = jsonObj.getInt("IdVehicle");
				JSONObject aObj = jsonObj.getJSONObject("Area");
				Area area = new Area();
				if (area.Parse(aObj))
					Area = area;
				else
					return false;
			}
		}
		catch(Exception ex)
		{
			return false;
		}
		return true;
	}
	
	private AreaInfoResultCode GetResultCode(int value)
	{
		switch (value)
		{
			case 0: return AreaInfoResultCode.OK;
			case 1: return AreaInfoResultCode.SessionNotFound;
			case 2: return AreaInfoResultCode.InternalError;
			case 3: return AreaInfoResultCode.AreaNotFound;
		}
		// Any other number yields null, so Parse can return true while ResultCode is null.
		return null;
	}
	
	
}
