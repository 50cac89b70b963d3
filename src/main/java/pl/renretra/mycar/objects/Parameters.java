package pl.renretra.mycar.objects;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.renretra.mycar.R;

public class Parameters
{
	public ParametersResultCode ResultCode = ParametersResultCode.InternalError;	
	public int IdVehicle = 0;
	public ArrayList<Parameter> Params = new ArrayList<Parameter>();
	
	public Parameters()
	{		
	}
	
	/**
	 * A result code other than OK returns true with Params left empty. If an entry fails to parse,
	 * the method returns false and keeps the entries already added.
	 */
	public boolean Parse(String jsonStr)
	{
		boolean ret = true;
		try
		{
			JSONObject jObj = new JSONObject(jsonStr);
			ResultCode = GetResultCode(jObj.getInt("ResultCode"));
			
			if(ResultCode == ParametersResultCode.OK)
			{
				IdVehicle = jObj.getInt("IdVehicle");
				
				JSONArray pList = jObj.getJSONArray("Params");
				for(int i = 0; i < pList.length(); i++)
				{
					JSONObject p = pList.getJSONObject(i);					
					Parameter param = new Parameter();
					if(param.Parse(p) == false)
						return false;					
					
					Params.add(param);
				}
			}
		}
		catch(Exception e)
		{
			ret = false;
		}
		
		return ret;
	}
	
	/**
	 * Any value outside 0–2 gives null. Null is not OK, so Parse skips the parameter list.
	 */
	private ParametersResultCode GetResultCode(int val)
	{			
		switch(val)
		{
			case 0:
				return ParametersResultCode.OK;
			case 1:
				return ParametersResultCode.SessionNotFound;
			case 2:
				return ParametersResultCode.InternalError;
		}
				
		return null;
	}	
	
	/**
	 * Each Parameter is cloned, so editing the copy leaves this list untouched.
	 */
	public Parameters clone()
	{
		Parameters CloneObj = new Parameters();
		
		CloneObj.ResultCode = ResultCode;
		CloneObj.IdVehicle = IdVehicle;
		
		for(int i = 0; i < Params.size(); i++)
			CloneObj.Params.add(Params.get(i).clone());		
		
		return CloneObj;		
	}
	
	public enum ParametersResultCode
	{
		OK,
		SessionNotFound,
		InternalError;
		
		/**
		 * OK has no message and returns 0.
		 */
		public int GetMessage()
		{
			switch(this)
			{
				case SessionNotFound:
					return R.string.message_general_no_connection;
				case InternalError:
					return R.string.message_general_internal_error;
			}
			
			return 0;
		}
	}
};
