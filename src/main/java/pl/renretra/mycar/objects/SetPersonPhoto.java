/*
 * Parses the reply to a person-photo upload into a result code. GetMessage then maps each code to
 * a message string resource id for display.
 */
package pl.renretra.mycar.objects;

import org.json.JSONObject;

import pl.renretra.mycar.R;

public class SetPersonPhoto
{
	public SetPersonPhotoResultCode ResultCode = SetPersonPhotoResultCode.InternalError;

	public SetPersonPhoto() { }

	public boolean Parse(String s)
	{
		boolean success = false;

		try
		{
			JSONObject jObj = new JSONObject(s);
			// Malformed JSON returns false and leaves ResultCode unchanged. An integer outside 0
			// to 5 leaves ResultCode null but returns true.
			ResultCode = GetResultCode(jObj.getInt("ResultCode"));
			success = true;
		}
		catch(Exception e) { }

		return success;
	}
	
	private SetPersonPhotoResultCode GetResultCode(int resultCode)
	{
		switch(resultCode)
		{
		case 0: return SetPersonPhotoResultCode.OK; 
		case 1: return SetPersonPhotoResultCode.SessionNotFound; 
		case 2: return SetPersonPhotoResultCode.InternalError;
		case 3: return SetPersonPhotoResultCode.PersonNotFound;
		case 4: return SetPersonPhotoResultCode.SummControlFail;
		case 5: return SetPersonPhotoResultCode.IsNotPhoto;
		}

		return null;
	}

	public static enum SetPersonPhotoResultCode
	{
		OK, SessionNotFound, InternalError, PersonNotFound, SummControlFail, IsNotPhoto;
		
		/**
		 * OK has no case of its own, so it falls to the default and yields 0, meaning there is no
		 * message id for success.
		 */
		public int GetMessage()
		{
			int resId;
			switch(this)
			{
				case SessionNotFound: resId = R.string.message_general_no_connection;
						break;
					
				case InternalError: resId = R.string.message_general_internal_error;
						break;
					
				case PersonNotFound: resId = R.string.message_person_not_found;
						break;
					
				case SummControlFail: resId = R.string.message_person_photo_send_fail;
						break;
						
				case IsNotPhoto: resId = R.string.message_person_photo_empty;
						break;

				default:
					resId = 0;
					break;
			}
			return resId;
		}
	}
}
