package pl.renretra.mycar.objects;

import org.json.JSONObject;

public class PersonInfo
{
	public Person Person = null;
	public int IdVehicle = 0;
	public PersonInfoResultCode ResultCode = PersonInfoResultCode.OK;
	
	public PersonInfo()
	{
		
	}
	
	/**
	 * A result code other than OK returns true with Person still null, so check ResultCode first.
	 * An unknown code gives a null ResultCode and also returns true.
	 */
	public boolean Parse(String json)
	{
		boolean ret = false;
		
		try 
		{
			JSONObject jsonObj = new JSONObject(json);
		
			ResultCode = GetResultCode(jsonObj.getInt("ResultCode"));	
			if(ResultCode != PersonInfoResultCode.OK)
				return true;
			
			IdVehicle = jsonObj.getInt("IdVehicle");
			JSONObject personObj = jsonObj.getJSONObject("Person");
			Person = new Person();
			ret = Person.Parse(personObj);
		}
		catch(Exception e)
		{
			ret = false;			
		}
		
		return ret;
	}
	
	/**
	 * PersonNotFound is never produced here.
	 */
	private PersonInfoResultCode GetResultCode(int val)
	{			
		switch(val)
		{
			case 0:
				return PersonInfoResultCode.OK;
			case 1:
				return PersonInfoResultCode.SessionNotFound;
			case 2:
				return PersonInfoResultCode.InternalError;
		}
				
		return null;
	}	
	
	public enum PersonInfoResultCode
	{
		OK,
		SessionNotFound,
		InternalError,
		PersonNotFound
	}	

}
