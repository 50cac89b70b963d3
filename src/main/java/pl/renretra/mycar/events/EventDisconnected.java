/*
 * Models an event with no settings of its own. SetupTrigger adds nothing, so the trigger holds
 * only the shared fields set by Event.GetTrigger, and its description is null.
 */
package pl.renretra.mycar.events;

import android.support.v4.app.Fragment;

import pl.renretra.mycar.EventFragmentDisconnected;
import pl.renretra.mycar.objects.Trigger;

public class EventDisconnected extends Event {
	
	public final String NOTIFICATION_NAME = "Odłączenie urządzenia od złącza OBD";

	public EventDisconnected()
	{
		Type = EventType.DeviceDisconnected;
	}
	
	@Override
	public String GetEventDesc() {
		return null;
	}

	@Override
	public Fragment GetEditFragment() {
		return new EventFragmentDisconnected(this);
	}

	@Override
	public void SetupTrigger(Trigger tr) {
	}

}
