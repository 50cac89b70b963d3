package pl.renretra.mycar.objects;

import java.io.Serializable;

import org.json.JSONObject;

public class Registaration implements Serializable
{
	public String FirstName;
	public String LastName;
	public String Login;
	public String Password;
	public String ActivationCode;
	public String Mobile;
	public String Email;
	public long RFID;
	
	public String CarDesc;	
	public int IdMark;
	public int IdModel;	
	public int ProdYear;
	public boolean HasObd;
	public int OBDLoc;
	
	/**
	 * CarDesc, HasObd and OBDLoc are not sent. Returns an empty string if building the JSON
	 * throws.
	 */
	public String ToJSON()
	{
		String res = "";
		try
		{
			JSONObject jObj = new JSONObject();
			
			jObj.put("FirstName", FirstName);
			jObj.put("LastName", LastName);
			jObj.put("Login", Login);
			jObj.put("Password", Password);
			jObj.put("ActivationCode", ActivationCode);
			jObj.put("Mobile", Mobile);
			jObj.put("Email", Email);
			jObj.put("RFID", RFID);
			
			jObj.put("IdMark", IdMark);
			jObj.put("IdModel", IdModel);
			jObj.put("ProdYear", ProdYear);
			
			res = jObj.toString();
		}
		catch(Exception e)
		{
			
		}
		
		return res;	
	}	
};
