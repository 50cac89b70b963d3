/*
 * Defines a vehicle towing event with IdEvent 0. It adds nothing to a trigger, returns a null
 * description, and edits through EventFragmentTowing.
 */
package pl.renretra.mycar.events;

import android.support.v4.app.Fragment;

import pl.renretra.mycar.EventFragmentTowing;
import pl.renretra.mycar.objects.Trigger;

public class EventTowing extends Event{

	public EventTowing(){
		super();
		Type = EventType.VehicleTowing;
		IdEvent = 0;
	}
	
	@Override
	public String GetEventDesc() {
		return null;
	}
	@Override
	public void SetupTrigger(Trigger tr) {	
		
	}
	@Override
	public Fragment GetEditFragment() {
		return new EventFragmentTowing(this);
	}
}
