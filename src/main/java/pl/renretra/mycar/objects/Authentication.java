/*
 * Parses the login reply: the numeric ResultCode becomes an enum and, only on OK, the session id
 * and vehicle serial number are read; GetMessage maps failure codes to string resources.
 */
package pl.renretra.mycar.objects;

import org.json.JSONObject;

import pl.renretra.mycar.R;

public class Authentication
{
	public enum AuthenticationResultCode
	{
		OK,
		Empty,
		InternalError,
		ClientNotFound,
		AuthenticationFail;

		public int GetMessage()
		{
			switch (this)
			{
				case InternalError: return R.string.message_general_internal_error;
				// Falls through, so ClientNotFound and AuthenticationFail show the same message.
				case ClientNotFound:
				case AuthenticationFail: return R.string.message_login_client_not_found;
				default: return 0;
			}
		}
	}

	public AuthenticationResultCode ResultCode;

	public String SID;
	public String VehicleSN;
	
	
	public Authentication()
	{
		ResultCode = AuthenticationResultCode.InternalError;
		// Empty strings until an OK reply is parsed, so they stay empty after any failure code.
		SID = "";
		VehicleSN = "";
	}
	
	public boolean Parse(String json)
	{
		try
		{
			JSONObject jsonObj = new JSONObject(json);
			ResultCode = GetResultCode(jsonObj.getInt("ResultCode"));
			if (ResultCode == AuthenticationResultCode.OK)
			{
				SID = jsonObj.getString("SID");
				VehicleSN = jsonObj.getString("VehicleSN");
			}
		}
		catch(Exception ex)
		{
			return false;
		}
		return true;
	}
	
	private AuthenticationResultCode GetResultCode(int value)
	{
		switch (value)
		{
			case 0: return AuthenticationResultCode.OK;
			case 1: return AuthenticationResultCode.Empty;
			case 2: return AuthenticationResultCode.InternalError;
			case 3: return AuthenticationResultCode.ClientNotFound;
			case 4: return AuthenticationResultCode.AuthenticationFail;
		}
		// Codes outside 0 to 4 give null while Parse still returns true.
		return null;
	}
	
}
