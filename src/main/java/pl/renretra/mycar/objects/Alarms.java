/*
 * Holds one alarm-list response for a vehicle: Parse fills it from JSON, AddAlarms merges another
 * response into a rolling list of at most 100 entries, and ToStream/FromStream save and restore it
 * in a fixed binary field order. The result code decides whether the payload fields are read at
 * all. GetFirstNoMapAlarm finds alarms whose map images still need fetching.
 */
package pl.renretra.mycar.objects;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.renretra.mycar.R;
import pl.renretra.mycar.cache_communication.CachedMapInfo;
import pl.renretra.mycar.cache_communication.CachedMapsManager;

public class Alarms {
	
	public enum NotifyUserType {
		Unknown(0),
		Area(1),
		Alerts(2),
		Notice(3);

	    private final int mIntValue;
	    
	    private NotifyUserType(int v)
	    {
	    	mIntValue = v;
	    }
	    
	    public	int		getValue()			{return mIntValue;}
	    
	    public boolean Compare(int val)
	    {
	    	return (mIntValue == val);
	    }

	    /**
	     * Linear scan over the constants; an unmatched value such as 7 falls back to Unknown
	     * instead of failing.
	     */
	    public static NotifyUserType GetValue(int val)
	    {
	    	NotifyUserType[] tmp = NotifyUserType.values();
	    	for (int i=0; i<tmp.length; i++) 
	    		if (tmp[i].Compare(val)) return tmp[i];
	    	return Unknown;
	    }
	}
	
	//-----------------------
	public enum AlarmsResultCode {OK, SessionNotFound, InternalError, DataFail;
	
		/**
		 * Returns a string resource id; OK and DataFail yield 0, so callers must test for 0 before
		 * showing a message.
		 */
		public int GetMessage()
		{
			if (this == SessionNotFound)		return R.string.message_general_no_connection;
			else if (this == InternalError)		return R.string.message_general_internal_error;
			else return 0;
		}
	}
	public AlarmsResultCode ResultCode = AlarmsResultCode.OK;
	
	public int IdVehicle;
	public NotifyUserType Type;
	
	public ArrayList<Alarm> Objects = new ArrayList<Alarm>();
	
	/**
	 * Alarms are appended without clearing the list first. A missing key or bad value throws and
	 * is turned into false. A rejected alarm also returns false, but the alarms before it stay
	 * added.
	 */
	public boolean Parse(String src)
	{
		try{
			JSONObject jObj = new JSONObject(src);
			ResultCode = GetResultCode(jObj.getInt("ResultCode"));
			// Vehicle, type and objects are read only for OK; other codes return true with just
			// ResultCode set.
			if (ResultCode == AlarmsResultCode.OK){
				IdVehicle = jObj.getInt("IdVehicle");
				Type = NotifyUserType.GetValue(jObj.getInt("Type"));
				JSONArray oList = jObj.getJSONArray("Objects");
				for (int i=0; i<oList.length(); i++){
					Alarm a = new Alarm();
					if (a.Parse(oList.getJSONObject(i)))
						Objects.add(a);
					else return false;
				}
			}
			return true;
		} catch (Exception e) {return false;}
	}
	
	/**
	 * Any code other than 0, 1, 2 or 4 yields null.
	 */
	private AlarmsResultCode GetResultCode(int rc)
	{
		AlarmsResultCode r = null;
		switch(rc){
			case 0:	r = AlarmsResultCode.OK; break;
			case 1:	r = AlarmsResultCode.SessionNotFound; break;
			case 2:	r = AlarmsResultCode.InternalError; break;
			case 4:	r = AlarmsResultCode.DataFail; break;
		}
		return r;
	}
	
	/**
	 * Inverse of the mapping above; null maps to 8.
	 */
	private int GetResultCode(AlarmsResultCode rc)
	{
		int r = 8;
		if (rc == AlarmsResultCode.OK)						r = 0;
		else if (rc == AlarmsResultCode.SessionNotFound)	r = 1;
		else if (rc == AlarmsResultCode.InternalError)		r = 2;
		else if (rc == AlarmsResultCode.DataFail)			r = 4;
		return r;
	}

	/**
	 * Clones incoming alarms so the two lists share no entries, then drops the oldest from the
	 * front. For example, 90 held plus 20 added gives 110, and the first 10 are removed. Vehicle
	 * and type are overwritten by the incoming ones.
	 */
	public void AddAlarms(Alarms alarms)
	{
		for (int i=0; i<alarms.Objects.size(); i++)
		{
			Alarm a = alarms.Objects.get(i);
			Objects.add(a.clone());
		}
		while (Objects.size() > 100)
			Objects.remove(0);
		IdVehicle = alarms.IdVehicle;
		Type = alarms.Type;
	}

	/**
	 * Returns the first alarm that has map info but no cached map, or null when every alarm is
	 * covered.
	 */
	public Alarm GetFirstNoMapAlarm() 
	{
		for (int i=0;i<Objects.size();i++)
		{
			Alarm a = Objects.get(i);
			CachedMapInfo mapInfo = a.GetMapInfo();
			if (!mapInfo.IsNull() && !CachedMapsManager.IsMapCached(mapInfo))
				return a;
		}
		return null;
	}

	/**
	 * Field order must match FromStream exactly. A null Type throws and is reported as false.
	 */
	public boolean ToStream(DataOutputStream out) {
		try{
			out.writeInt(IdVehicle);
			out.writeInt(Type.getValue());
			out.writeInt(Objects.size());
			for (int i=0;i<Objects.size();i++)
				if (!Objects.get(i).ToStream(out)) return false;
			return true;
		}catch (Exception e){return false;}
	}
	public boolean FromStream(DataInputStream in) {
		try{
			IdVehicle = in.readInt();
			Type = NotifyUserType.GetValue(in.readInt());
			int size = in.readInt();
			// Existing alarms are discarded; on a failed read the list keeps only the alarms read
			// so far.
			Objects.clear();
			for (int i=0;i<size;i++)
			{
				Alarm al = new Alarm();
				if (!al.FromStream(in)) return false;
				Objects.add(al);
			}
			return true;
		}catch (Exception e){return false;}
	}
	
	//return new, deep copy of object
	@Override
	public Alarms clone() 
	{
		Alarms o = new Alarms();

		o.ResultCode = ResultCode;
		o.IdVehicle = IdVehicle;
		o.Type = Type;
		
		//adds objects to list
		o.Objects.clear();
		for (int i=0;i<Objects.size();i++)
			o.Objects.add(Objects.get(i).clone());
		// Only the copy is sorted, by the alarms' natural order; this list keeps its order.
		Collections.sort(o.Objects);
		return o;
	}
}
