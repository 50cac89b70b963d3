/*
 * Holds a vehicle's trigger list parsed from a server reply, with its result code, and a timestamp
 * that callers set with SetChangedChecked and read back as elapsed milliseconds through
 * GetMSFromLastChecked. clone deep-copies the triggers and keeps the timestamp.
 */
package pl.renretra.mycar.objects;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.renretra.mycar.R;

public class TriggersList
{
	
	//result codes
	public enum TriggersListResultCode
	{
		OK,
		SessionNotFound,
		InternalError;
		
		public int GetMessage()
		{
			// OK has no message and returns 0.
			int code = 0;
			switch(this)
			{
				case SessionNotFound:
					code = R.string.message_general_no_connection;
					break;								
					
				case InternalError:
					code = R.string.message_general_internal_error;
					break;
			}
			return code;
		}
	}
	//result codes end
	
	
	// mambers
	public TriggersListResultCode ResultCode = TriggersListResultCode.OK;
	public int IdVehicle;
	public ArrayList<Trigger> Trigers = new ArrayList<Trigger>();
	/**
	 * Zero until SetChangedChecked runs, so GetMSFromLastChecked then returns the whole current
	 * epoch time in milliseconds.
	 */
	private long LastChangesCheckedTime = 0;
	// mambers end
	
	// methods
	public boolean Parse(String json)
	{
		try
		{
			JSONObject jsonObj = new JSONObject(json);
			
			this.ResultCode = this.GetResultCode(jsonObj.getInt("ResultCode"));
			
			if (this.ResultCode == TriggersListResultCode.OK)
			{
				IdVehicle = jsonObj.getInt("IdVehicle");
				// Parsed triggers are appended to Trigers without clearing it, so parsing twice
				// keeps both sets.
				JSONArray pList = jsonObj.getJSONArray("Trigers");
				Trigger t;
				for (int i = 0; i < pList.length(); i++)
				{
					t = new Trigger();
					// One bad trigger makes Parse return false with the earlier ones already
					// added.
					if (!t.Parse(pList.getJSONObject(i)))
						return false;
					
					Trigers.add(t);
				}
			}
			
		} catch (Exception e)
		{
			return false;
		}
		
		return true;
	}

	public void SetChangedChecked()
	{
		LastChangesCheckedTime = System.currentTimeMillis();	
	}
	
	public long GetMSFromLastChecked()
	{
		return System.currentTimeMillis() - LastChangesCheckedTime;
	}
	
	private TriggersListResultCode GetResultCode(int rc)
	{
		TriggersListResultCode code = null;
		// Only 0–2 are known; any other code gives null, which Parse treats as not OK while still
		// returning true.
		switch(rc)
		{
			case 0:
				code = TriggersListResultCode.OK;
				break;
				
			case 1:
				code = TriggersListResultCode.SessionNotFound;
				break;
				
			case 2:
				code = TriggersListResultCode.InternalError;
				break;				
		}
		return code;		
	}
	
	@Override
	public TriggersList clone()
	{
		TriggersList o = new TriggersList();
		
		o.ResultCode = this.ResultCode;
		o.IdVehicle = this.IdVehicle;
		o.LastChangesCheckedTime = LastChangesCheckedTime;
	
		for (int i = 0; i < this.Trigers.size(); i++)
			o.Trigers.add(Trigers.get(i).clone());
		
		return o;
	}
	// methods end
}
