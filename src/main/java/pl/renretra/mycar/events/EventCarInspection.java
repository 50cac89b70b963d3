/*
 * Models a distance-based reminder. RemindEveryKM travels in the trigger's Edge and
 * RemindWhenReachKM in TDParams.FirstEvent, and FromTrigger reads both back.
 */
package pl.renretra.mycar.events;

import android.support.v4.app.Fragment;

import pl.renretra.mycar.EventFragmentCarInspection;
import pl.renretra.mycar.objects.Trigger;

public class EventCarInspection extends Event {

	public final String NOTIFICATION_NAME = "Wymiana oleju lub przegląd pojazdu";
	
	public int RemindEveryKM;
	
	public int RemindWhenReachKM;
	
	public EventCarInspection()
	{
		Type = EventType.CarInspection;
		RemindEveryKM = 15000;
		RemindWhenReachKM = 0;
		IdEvent = 0;
	}
	
	@Override
	public String GetEventDesc() {
		// The result is also cached in EventDesc, and the defaults give "15000 km".
		EventDesc = String.valueOf(RemindEveryKM) + " km";
		return EventDesc;
	}

	@Override
	public Fragment GetEditFragment() {

		return new EventFragmentCarInspection(this);
	}

	@Override
	public void SetupTrigger(Trigger tr) {
		tr.Edge = RemindEveryKM;
		Trigger.TDParams p = tr.new TDParams();
		p.FirstEvent = RemindWhenReachKM;
		tr.Params = p;
	}
	
	@Override
	public void FromTrigger(Trigger tr)
	{
		super.FromTrigger(tr);
		
		RemindEveryKM = (int) tr.Edge;
		// Requires tr.Params to hold a TDParams, or this cast throws ClassCastException.
		Trigger.TDParams p = (Trigger.TDParams) tr.Params;
		RemindWhenReachKM = p.FirstEvent;
	}
}
