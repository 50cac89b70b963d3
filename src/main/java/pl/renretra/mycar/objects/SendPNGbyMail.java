/*
 * Turns the server's JSON reply to a request to mail a picture into a result code, and maps that
 * code to a string resource id for the user. Parse reads the integer ResultCode and GetResultCode
 * converts it to the enum. Callers then ask the enum's GetMessage for the message id.
 */
package pl.renretra.mycar.objects;

import org.json.JSONObject;

import pl.renretra.mycar.R;

public class SendPNGbyMail
{
	/**
	 * Stays InternalError until a Parse call succeeds, so a reply that cannot be parsed still
	 * reads as an error.
	 */
	public SendPNGbyMailResultCode ResultCode = SendPNGbyMailResultCode.InternalError;

	public SendPNGbyMail() { }

	public boolean Parse(String s)
	{
		boolean success = false;

		try
		{
			JSONObject jObj = new JSONObject(s);
			// Malformed JSON or a missing key makes Parse return false. An integer outside 0 to 5
			// sets ResultCode to null, yet Parse still returns true.
			ResultCode = GetResultCode(jObj.getInt("ResultCode"));
			success = true;
		}
		catch(Exception e) { }

		return success;
	}
	
	private SendPNGbyMailResultCode GetResultCode(int resultCode)
	{
		switch(resultCode)
		{
		case 0: return SendPNGbyMailResultCode.OK; 
		case 1: return SendPNGbyMailResultCode.SessionNotFound; 
		case 2: return SendPNGbyMailResultCode.InternalError;
		case 3: return SendPNGbyMailResultCode.SendingError;
		case 4: return SendPNGbyMailResultCode.SummControlFail;
		case 5: return SendPNGbyMailResultCode.IsNoPicture;
		}

		return null;
	}

	public static enum SendPNGbyMailResultCode
	{
		OK, SessionNotFound, InternalError, SendingError, SummControlFail, IsNoPicture;
		
		public int GetMessage()
		{
			int resId = R.string.message_png_sending_error;
			switch(this)
			{
				case OK: resId = R.string.message_png_sent;
						break;
					
				case InternalError: resId = R.string.message_general_internal_error;
						break;

				case SendingError: resId = R.string.message_png_sending_error;
						break;
						
				case SummControlFail: resId = R.string.message_png_sending_error;
						break;

				case IsNoPicture: resId = R.string.message_png_sending_error;
						break;
					
				case SessionNotFound: resId = R.string.message_general_no_connection;
						break;
						
				default:
					resId = 0;
					break;
			}
			return resId;
		}
	}
}
