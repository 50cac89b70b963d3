package pl.renretra.mycar.objects;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.renretra.mycar.R;

public class PersonsList
{
	public PersonListResultCode ResultCode = PersonListResultCode.InternalError;	
	public int IdVehicle = 0;
	public ArrayList<Person> Persons = new ArrayList<Person>();
	public int LastPersonChangedTime = 0;
	private long LastChangesCheckedTime = 0;
	
	public PersonsList()
	{		
	}
	
	/**
	 * Returns a clone of the first match, so edits do not reach the list. Returns null when there
	 * is no match.
	 */
	public Person GetPerson(int ID)
	{
		for(int i = 0; i < Persons.size(); i++)
		{
			if(Persons.get(i).ID == ID)
				return Persons.get(i).clone();
		}
		
		return null;
	}
	
	/**
	 * Same as GetPerson: first RFID match, cloned, or null.
	 */
	public Person GetPersonByRFID(long RFID)
	{
		for(int i = 0; i < Persons.size(); i++)
		{
			if(Persons.get(i).RFID == RFID)
				return Persons.get(i).clone();
		}
		
		return null;
	}	
	
	/**
	 * Appends without clearing Persons. Only a full OK parse stamps the check time. A result code
	 * other than OK returns true with no stamp.
	 */
	public boolean Parse(String jsonStr)
	{
		boolean ret = true;
		try
		{
			JSONObject jObj = new JSONObject(jsonStr);
			ResultCode = GetResultCode(jObj.getInt("ResultCode"));
			
			if(ResultCode != PersonListResultCode.OK)
				return ret;
			
			IdVehicle = jObj.getInt("IdVehicle");
			LastPersonChangedTime = jObj.getInt("Time");
			
			JSONArray pList = jObj.getJSONArray("Persons");
			for(int i = 0; i < pList.length(); i++)
			{
				JSONObject p = pList.getJSONObject(i);					
				Person person = new Person();
				if(person.Parse(p) == false)
					return false;					
				
				Persons.add(person);
			}
		}
		catch(Exception e)
		{
			return false;
		}
		
		SetChangedChecked();		
		
		return ret;
	}
	
	public void SetChangedChecked()
	{
		LastChangesCheckedTime = System.currentTimeMillis();
	}
	
	/**
	 * Before any stamp, this equals the current epoch time in ms.
	 */
	public long GetMSFromLastChecked()
	{
		return (System.currentTimeMillis() - LastChangesCheckedTime);
	}	
	
	private PersonListResultCode GetResultCode(int val)
	{			
		switch(val)
		{
			case 0:
				return PersonListResultCode.OK;
			case 1:
				return PersonListResultCode.SessionNotFound;
			case 2:
				return PersonListResultCode.InternalError;
		}
				
		return null;
	}	
	
	/**
	 * Layout: vehicle id, changed time, check time, count, then each Person. ResultCode is not
	 * written.
	 */
	public boolean ToStream(DataOutputStream out)
	{
		boolean ret = false;
		
		try
		{
			out.writeInt(IdVehicle);
			out.writeInt(LastPersonChangedTime);
			out.writeLong(LastChangesCheckedTime);
			
			out.writeInt(Persons.size());
			for(int i = 0; i < Persons.size(); i++)
			{
				Person p = Persons.get(i);
				if(!p.ToStream(out))
					return ret;
			}
			
			ret = true;
		}
		catch(Exception e)
		{
		}
		
		return ret;
	}
	
	public boolean FromStream(DataInputStream in)
	{
		boolean ret = false;
		try
		{
			// ResultCode is not in the stream, so any list read back is marked OK.
			ResultCode = PersonListResultCode.OK;
			IdVehicle = in.readInt();
			LastPersonChangedTime = in.readInt();
			LastChangesCheckedTime = in.readLong();
			
			int personsSize =  in.readInt();
			// Clears first, unlike Parse. A failure partway leaves only the persons read so far.
			Persons.clear();
			for(int i = 0; i < personsSize; i++)
			{
				Person p = new Person();	
				
				if(p.FromStream(in) == false)
					return ret;
				
				Persons.add(p);
			}
			
			ret = true;
		}
		catch(Exception e)
		{
		}		
		
		return ret;
	}	
	
	public PersonsList clone()
	{
		PersonsList CloneObj = new PersonsList();
		
		CloneObj.ResultCode = ResultCode;
		CloneObj.IdVehicle = IdVehicle;
		CloneObj.LastPersonChangedTime = LastPersonChangedTime;
		CloneObj.LastChangesCheckedTime = LastChangesCheckedTime;
		
		for(int i = 0; i < Persons.size(); i++)
			CloneObj.Persons.add(Persons.get(i).clone());		
		
		return CloneObj;		
	}	

	public enum PersonListResultCode
	{
		OK,
		SessionNotFound,
		InternalError;
		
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
