/*
 * Models an event for a named region, carrying the region name and RegionType in TEAParams. City
 * is the default type.
 */
package pl.renretra.mycar.events;

import android.support.v4.app.Fragment;

import pl.renretra.mycar.EventFragmentLeaveArea;
import pl.renretra.mycar.objects.Trigger;

public class EventLeaveArea extends Event {

	public String RegionName;
	public Trigger.ERegionType RegionType;
	
	public final String NOTIFICATION_NAME = "Wyjazd z obszaru przez \"nie właściciela\"";
	
	public EventLeaveArea()
	{
		super();
		RegionType = Trigger.ERegionType.City;
		Type = EventType.AreaLevaeByNotOwner;
	}
	
	@Override
	public String GetEventDesc() {
		
		// Null until RegionName is assigned.
		return RegionName;
	}

	@Override
	public Fragment GetEditFragment() {
		
		return new EventFragmentLeaveArea(this);
	}

	@Override
	public void SetupTrigger(Trigger tr) {
		Trigger.TEAParams p = tr.new TEAParams();
		p.Name = RegionName;
		p.RegionType = RegionType;
		tr.Params = p;		
	}
	
	@Override
	public void FromTrigger(Trigger tr)
	{
		super.FromTrigger(tr);
		
		// Requires tr.Params to hold a TEAParams, or this cast throws ClassCastException.
		Trigger.TEAParams p = (Trigger.TEAParams) tr.Params;
		RegionName = p.Name;
		RegionType = p.RegionType;
	}
}
