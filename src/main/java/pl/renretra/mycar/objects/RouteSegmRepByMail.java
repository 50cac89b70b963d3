/*
 * Reads a JSON reply carrying an integer ResultCode and maps it through GetResultCode to the enum.
 * GetMessage on that enum gives a string resource id for the user.
 */
package pl.renretra.mycar.objects;

import org.json.JSONObject;

import pl.renretra.mycar.R;

public class RouteSegmRepByMail {
	public enum RouteSegmRepByMailResultCode
	{
		OK,
		SessionNotFound,
		InternalError,
		DataFail,
		SendingError;
		/**
		 * Returns a string resource id.
		 */
		public int GetMessage()
		{
			switch (this)
			{
				case OK:
					return R.string.text_email_sent;
				case SessionNotFound:
					return R.string.message_general_no_connection;
				case InternalError:
					return R.string.message_general_internal_error;
				case DataFail:
					return R.string.message_email_dfail;
				case SendingError:
					return R.string.mesage_email_send_fail;
				default:
					return 0;
			}
		}
	}
	
	/**
	 * Stays InternalError when Parse fails before the code is read.
	 */
	public RouteSegmRepByMailResultCode ResultCode=RouteSegmRepByMailResultCode.InternalError;
	
	public boolean Parse(String json)
	{
		try
		{
			JSONObject jsonObj = new JSONObject(json);
			// Codes outside 0 to 4 make GetResultCode return null. ResultCode then becomes null
			// while Parse still returns true, and calling GetMessage on it would throw
			// NullPointerException.
			ResultCode=GetResultCode(jsonObj.getInt("ResultCode"));
			return true;
		}
		catch (Exception ex)
		{
			return false;
		}
	}
	
	/**
	 * Maps the numeric code to the enum by position, for example 3 to DataFail.
	 */
	private RouteSegmRepByMailResultCode GetResultCode(int rc)
	{
		switch (rc)
		{
			case 0:
				return RouteSegmRepByMailResultCode.OK;
			case 1:
				return RouteSegmRepByMailResultCode.SessionNotFound;
			case 2:
				return RouteSegmRepByMailResultCode.InternalError;
			case 3:
				return RouteSegmRepByMailResultCode.DataFail;
			case 4:
				return RouteSegmRepByMailResultCode.SendingError;
			default:
				return null;
		}
	}
}
