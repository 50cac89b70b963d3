/*
 * Models one event trigger: its event type, driver, threshold and flags, plus an optional
 * parameter object whose class depends on the event type. Parse builds it from a JSON object,
 * ToJSON writes the same keys back, and GetParams is the one place that picks and fills the
 * parameter class. Enum values travel as small integers, mapped by paired helper methods in each
 * direction.
 */
package pl.renretra.mycar.objects;

import org.json.JSONException;
import org.json.JSONObject;

import pl.renretra.mycar.events.Event;

public class Trigger
{
	// public nested classes
	abstract public class OtherParams
	{
		/**
		 * Each subclass returns its fields as a JSON object with the same keys GetParams reads.
		 */
		public abstract JSONObject ToJSON() throws JSONException;
	}
	
	public enum EDaysOptions
	{
		FullWeek,
		Monday,
		Tuesday,
		Wednesday,
		Thursday,
		Friday,
		Weekend		
	}
	
	public enum ERegionType
	{
		Country,
		County,
		District,
		Commune,
		City
	}
	
	/**
	 * The parameter classes are inner, not static, so each instance belongs to a Trigger;
	 * GetParams creates them on the Trigger it is called on.
	 */
	public class TTParams extends OtherParams
	{
		public boolean Remind = false;
		
		@Override
		public JSONObject ToJSON() throws JSONException
		{
			JSONObject jObj = new JSONObject();
			jObj.put("Remind", Remind);
			return jObj;
		}
	}
	
	public class TEAParams extends OtherParams
	{
		public ERegionType RegionType = ERegionType.City;
		public String Name = "";
		@Override
		public JSONObject ToJSON() throws JSONException
		{
			JSONObject jObj = new JSONObject();
			jObj.put("Name", Name);
			jObj.put("RegionType", GetRegionTypeNo(RegionType));
			return jObj;
		}
		
		/**
		 * Codes match GetRegionType: Country 0 through City 4, which is also the starting value.
		 */
		private int GetRegionTypeNo(ERegionType rt)
		{
			int no = 4;
			switch (rt)
			{
				case Country:
					no = 0;
					break;
				case County:
					no = 1;
					break;
				case District:
					no = 2;
					break;
				case Commune:
					no = 3;
					break;
			}
			return no;
		}
	}
	
	public class TPParams extends OtherParams
	{
		public int TimeStart = 0;
		public int TimeStop = 0;
		public EDaysOptions DayOption = EDaysOptions.FullWeek;
		@Override
		public JSONObject ToJSON() throws JSONException
		{
			JSONObject jObj = new JSONObject();
			jObj.put("TimeStart", TimeStart);
			jObj.put("TimeStop", TimeStop);
			jObj.put("DayOption", GetDayOptionNo(DayOption));
			return jObj;
		}
		
		/**
		 * FullWeek keeps the starting 0; the weekdays and Weekend give 1–6, the inverse of
		 * GetDayOption.
		 */
		private int GetDayOptionNo(EDaysOptions dOpt)
		{
			int no = 0;
			switch (dOpt)
			{
				case Monday:
					no = 1;
					break;
				case Tuesday:
					no = 2;
					break;
				case Wednesday:
					no = 3;
					break;
				case Thursday:
					no = 4;
					break;
				case Friday:
					no = 5;
					break;
				case Weekend:
					no = 6;
					break;
			}
			return no;
		}
	}
	
	public class TDParams extends OtherParams
	{
		public int FirstEvent = 0;
		@Override
		public JSONObject ToJSON() throws JSONException
		{
			JSONObject jObj = new JSONObject();
			jObj.put("FirstEvent", FirstEvent);
			return jObj;
		}
	}
	// public nested classes end
	
	// public mambers
	public Event.EventType Type = Event.EventType.Undef;
	public boolean Active = true;
	public int IdTrigger = -1;
	public int IdDriver = -1;
	public double Edge = 0;
	public boolean Notify = true;
	/**
	 * Null for event types that carry no parameters.
	 */
	public OtherParams Params = null;
	// public mambers end
	
	// public methods
	public boolean Parse(JSONObject jObj)
	{
		try
		{
			// Type is read first because GetParams below chooses the parameter class from it.
			Type = Event.EventType.GetValue(jObj.getInt("Type"));
			IdTrigger = jObj.getInt("IdTrigger");
			IdDriver = jObj.getInt("IdDriver");
			Active = jObj.getBoolean("Active");
			Edge = jObj.getDouble("Edge");
			Notify = jObj.getBoolean("Notify");
			
			// optJSONObject yields null when Param is absent; for a type that needs parameters,
			// GetParams then throws and Parse returns false, with the fields above already
			// overwritten.
			Params = GetParams(Type, jObj.optJSONObject("Param"));
		}catch (Exception e)
		{
			return false;
		}
		return true;
	}
	
	public String ToJSON()
	{
		try
		{
			JSONObject jObj = new JSONObject();
			
			jObj.put("Type", Type.getValue());
			jObj.put("IdTrigger", IdTrigger);
			jObj.put("IdDriver", IdDriver);
			jObj.put("Active", Active);
			jObj.put("Edge", Edge);
			jObj.put("Notify", Notify);
			
			// Params is written under Param, the key Parse reads.
			if (Params != null)
				jObj.put("Param", Params.ToJSON());
			
			return jObj.toString();
		}catch (Exception e)
		{ }
		// Reached only when an exception was thrown while building the JSON, so callers get an
		// empty string rather than a partial result.
		return "";
	}
	
	@Override
	public Trigger clone()
	{
		Trigger o = new Trigger();
		o.Type = Type;
		o.Active = Active;
		o.IdTrigger = IdTrigger;
		o.IdDriver = IdDriver;
		o.Edge = Edge;
		o.Notify = Notify;
		// Kept as a fallback: if the rebuild below fails, the copy shares this Trigger's Params.
		o.Params = Params;
		// The copy gets its own Params, rebuilt from their JSON, so editing one does not change the
		// other.
		try
		{
			// Called on the copy so the new inner objects belong to it.
			if (Params != null)
				o.Params = o.GetParams(Type, Params.ToJSON());
		}catch (Exception e)
		{ }
		
		return o;
	}
	// public methods end
	
	// private methods
	private OtherParams GetParams(Event.EventType eType, JSONObject jObj) throws JSONException
	{
		OtherParams params = null;
		// Only OC, AreaLevaeByNotOwner, NotOwnerRide and CarInspection carry parameters; every
		// other type gets null and ignores jObj.
		if (eType == Event.EventType.OC)
		{
			params = new TTParams();
			((TTParams)params).Remind = jObj.getBoolean("Remind");
		}else if (eType == Event.EventType.AreaLevaeByNotOwner)
		{
			params = new TEAParams();
			((TEAParams)params).Name = jObj.getString("Name");
			((TEAParams)params).RegionType = GetRegionType(jObj.getInt("RegionType"));
		}else if (eType == Event.EventType.NotOwnerRide)
		{
			params = new TPParams();
			((TPParams)params).TimeStart = jObj.getInt("TimeStart");
			((TPParams)params).TimeStop = jObj.getInt("TimeStop");
			((TPParams)params).DayOption = GetDayOption(jObj.getInt("DayOption"));
		}else if (eType == Event.EventType.CarInspection)
		{
			params = new TDParams();
			((TDParams)params).FirstEvent = jObj.getInt("FirstEvent");
		}
		return params;
	}
	
	private ERegionType GetRegionType(int rt)
	{
		// Numbers outside 0–4 return null.
		ERegionType value = null;
		switch(rt)
		{
			case 0:
				value = ERegionType.Country;
				break;
				
			case 1:
				value = ERegionType.County;				
				break;
				
			case 2:
				value = ERegionType.District;
				break;
				
			case 3:
				value = ERegionType.Commune;
				break;
				
			case 4:
				value = ERegionType.City;
				break;
		}
		return value;
	}
	
	private EDaysOptions GetDayOption(int dayOpt)
	{
		// Numbers outside 0–6 return null.
		EDaysOptions value = null;
		switch(dayOpt)
		{
			case 0:
				value = EDaysOptions.FullWeek;
				break;
				
			case 1:
				value = EDaysOptions.Monday;				
				break;
				
			case 2:
				value = EDaysOptions.Tuesday;
				break;
				
			case 3:
				value = EDaysOptions.Wednesday;
				break;
				
			case 4:
				value = EDaysOptions.Thursday;
				break;
				
			case 5:
				value = EDaysOptions.Friday;
				break;
				
			case 6:
				value = EDaysOptions.Weekend;
				break;
		}
		return value;
	}
	// private methods end
}
