/*
 * Parses a server JSON reply listing card changes: each entry becomes a CardChange holding an id
 * and an Add, Mod or Del operation, and Time keeps the reply's time value.
 */
package pl.renretra.mycar.objects;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardChanges
{

	public enum ChangesResultCode {
	    OK,
	    SessionNotFound,
	    InternalError
	}

	public enum Operation
	{
		Add, Mod, Del
	}

	public CardChanges()
	{
		ResultCode = ChangesResultCode.InternalError;
		Changes = new ArrayList<CardChange>();
		Time = 0;
	}
	
	public ChangesResultCode ResultCode;
	public ArrayList<CardChange> Changes;
	public int Time;
	
	public boolean Parse(String json)
	{
		try
		{
			JSONObject jsonObj = new JSONObject(json);
			ResultCode = GetResultCode(jsonObj.getInt("ResultCode"));
			if (ResultCode == ChangesResultCode.OK)
			{
				Time = jsonObj.getInt("Time");
				
				JSONArray changesList = jsonObj.getJSONArray("Changes");
				// Entries are appended, and those parsed before a failing entry remain in Changes.
				for (int i = 0; i < changesList.length(); i++)
				{
					JSONObject changeObj = changesList.getJSONObject(i);
					CardChange change = new CardChange();
					if (change.Parse(changeObj))
						Changes.add(change);
					else
						return false;
				}
			}
		}
		catch (Exception ex)
		{
			return false;
		}
		return true;
	}
	
	private ChangesResultCode GetResultCode(int value)
	{
		switch(value)
		{
			case 0: return ChangesResultCode.OK;
			case 1: return ChangesResultCode.SessionNotFound;
			case 2: return ChangesResultCode.InternalError;
		}
		// Any other code yields null, leaving ResultCode null while Parse returns true.
		return null;
	}
	
	/**
	 * An inner, non-static class, so each instance needs an enclosing CardChanges; Parse creates
	 * them through its implicit this.
	 */
	public class CardChange
	{
		public int ID;
		public Operation Op;
		
		public CardChange()
		{
			
		}
		
		public boolean Parse(JSONObject jObj)
		{
			try
			{
				ID = jObj.getInt("ID");
				// An Op number outside 1 to 3 gives a null Op, yet Parse still returns true.
				Op = GetOperation(jObj.getInt("Op"));
			}
			catch (Exception ex)
			{
				return false;
			}
			return true;
		}
		
		public Operation GetOperation(int op)
		{
			switch (op)
			{
				case 1: return Operation.Add;
				case 2: return Operation.Mod;
				case 3: return Operation.Del;
			}
			return null;
		}
	}
	
}
