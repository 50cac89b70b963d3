/*
 * Models an event with no settings. SetupTrigger adds nothing, and the inherited FromTrigger
 * restores only the shared fields.
 */
package pl.renretra.mycar.events;

import android.support.v4.app.Fragment;

import pl.renretra.mycar.EventFragmentGPSLost;
import pl.renretra.mycar.objects.Trigger;

public class EventGPSLost extends Event {
	

	public EventGPSLost()
	{
		Type = EventType.GPSLost;
		IdEvent = 0;
	}
	
	@Override
	public String GetEventDesc() {
		return null;
	}

	@Override
	public Fragment GetEditFragment() {
		return new EventFragmentGPSLost(this);
	}

	@Override
	public void SetupTrigger(Trigger tr) {
	}

}
