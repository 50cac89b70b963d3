/*
 * Defines the common model of a car-monitoring event and its two-way mapping to a Trigger.
 * GetTrigger fills the shared fields, then calls the subclass hook SetupTrigger. FromTrigger
 * copies the shared fields back, and subclasses extend it to read their own data. Each EventType
 * pairs a numeric code with a string resource id.
 */
package pl.renretra.mycar.events;

import android.support.v4.app.Fragment;

import pl.renretra.mycar.R;
import pl.renretra.mycar.objects.Trigger;

public abstract class Event {
	
	public enum EventType	{
		Undef				( 0, R.string.event_undef_desc),
		SpeedExceeding		( 1, R.string.event_exceeding_desc),
		SpeedExceeding20	( 2, R.string.text_speed_exceeding20),
		SpeedExceeding50	( 3, R.string.text_speed_exceeding50),
		VoltageDrop			( 4, R.string.event_voltage_drop_desc),
		EnterArea			( 5, R.string.event_leave_area_desc),
		NotOwnerRide		( 6, R.string.event_car_on_desc),
		AreaLevaeByNotOwner	( 7, R.string.event_leave_areaa_desc),
		OC					( 8, R.string.event_oc_desc),
		CarInspection		( 9, R.string.event_car_inspection_desc),
		LowFuelLevel		(10, R.string.event_low_fuel_desc),
		HighTemperature		(11, R.string.event_high_temp_desc),
		GPSLost				(12, R.string.event_gps_lost_desc),
		VehicleTowing		(13, R.string.event_towing_desc),
		DeviceDisconnected	(14, R.string.event_disconnected_desc);
		
		private final int value;
		private final int desc;
		
		private EventType(int value, int desc) {
			this.value = value;
			this.desc = desc;
		}
		
		public int getValue() { return value; }
		
		public int getDesc() { return desc; }
		
		public boolean Compare(int val) {
			return value == val;
		}
		
		/**
		 * Scans all constants by code, and an unmatched code falls back to OC: 13 gives
		 * VehicleTowing, but 99 gives OC.
		 */
		public static EventType GetValue(int val) {
			
			EventType[] types = EventType.values();
			
			for(int i=0;i<types.length;++i) {
				if (types[i].Compare(val)) return types[i];
			}
			return OC;
		}
		
	}

	public int IdEvent;
	public EventType Type;	
	public boolean IsAlarm;
	public boolean IsActive;
	
	protected Event()
	{
		IdEvent = 0;
		IsAlarm = true;
		IsActive = true;
	}
	
	public int GetEventName()
	{
		return Type.getDesc();
	}	
	
	public abstract String GetEventDesc();
	
	public abstract Fragment GetEditFragment();
	
	public Trigger GetTrigger()
	{
		Trigger tr = new Trigger();
		
		tr.Active = this.IsActive;
		tr.IdTrigger = this.IdEvent;
		// Stored inverted, so IsAlarm true becomes Notify false, and FromTrigger reverses it.
		tr.Notify = !this.IsAlarm;
		tr.Type = this.Type;
		
		// Runs last so the subclass adds its Edge, IdDriver or Params after the shared fields are
		// set.
		SetupTrigger(tr);
		
		return tr;
	}	
	
	public void FromTrigger(Trigger tr)
	{
		this.IdEvent = tr.IdTrigger;
		this.IsAlarm = !tr.Notify;
		this.Type = tr.Type;			
		this.IsActive = tr.Active;
	}
	
	protected abstract void SetupTrigger(Trigger tr);
	
	/**
	 * Some subclasses cache their latest description here.
	 */
	protected String EventDesc;
}
