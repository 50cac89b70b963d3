/*
 * Parses a login-availability reply into a result code and, when the login is taken, the suggested
 * alternative in Proposal.
 */
package pl.renretra.mycar.objects;

import org.json.JSONObject;

public class CheckLogin
{
	public CheckLoginResultCode ResultCode;
	public String Proposal;
	
	public CheckLogin()
	{
		this.ResultCode = CheckLoginResultCode.OK;
		this.Proposal = "";
	}
	
	public boolean Parse(String json)
	{
		boolean result = false;
		
		try
		{
			final JSONObject jsonObj = new JSONObject(json);
			ResultCode = GetResultCode(jsonObj.getInt("ResultCode"));
			// Proposal is read only for LoginExists; if that field is missing, getString throws
			// and Parse returns false, yet ResultCode already holds LoginExists.
			if(ResultCode == CheckLoginResultCode.LoginExists)
			{
				this.Proposal = jsonObj.getString("Proposal");
			}
			result = true;
		}
		catch (Exception ex)
		{
			
		}
		
		return result;
	}
	
	/**
	 * Wire codes 0 to 5 map in enum order; any other value gives null.
	 */
	private CheckLoginResultCode GetResultCode(int rc)
	{
		CheckLoginResultCode result = null;
		
		switch (rc)
		{
			case 0:
				result = CheckLoginResultCode.OK;
			break;
			
			case 1:
				result = CheckLoginResultCode.Empty; 
			break;
			
			case 2:
				result = CheckLoginResultCode.InternalError; 
			break;
			
			case 3:
				result = CheckLoginResultCode.DataFail; 
			break;
			
			case 4:
				result = CheckLoginResultCode.IncorectSymbol; 
			break;
			
			case 5:
				result = CheckLoginResultCode.LoginExists; 
			break;
		}
		
		return result;
	}
	
	public static enum CheckLoginResultCode
	{
		OK,
		Empty,
		InternalError,
		DataFail,
		IncorectSymbol,
		LoginExists
	}
}
