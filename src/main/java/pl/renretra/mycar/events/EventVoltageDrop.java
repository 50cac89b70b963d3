/*
 * Defines a voltage-drop event with one threshold, 11 by default. SetupTrigger writes the
 * threshold into the trigger's Edge, and FromTrigger reads it back after the base class handles
 * the trigger.
 */
package pl.renretra.mycar.events;

import android.support.v4.app.Fragment;

import pl.renretra.mycar.EventFragmentVoltageDrop;
import pl.renretra.mycar.objects.Trigger;

public class EventVoltageDrop extends Event{

	public final String NOTIFICATION_NAME = "Spadek napięcia zasilania";
	public double Voltage = 11;
	
	public EventVoltageDrop(){
		super();
		Type = EventType.VoltageDrop;
	}
	
	@Override
	public String GetEventDesc() {
		// Double concatenation keeps the decimal, so the default shows as "11.0 V".
		return Voltage + " V";
	}
	@Override
	public void SetupTrigger(Trigger tr) {
		tr.Edge = Voltage;
	}
	@Override
	public void FromTrigger(Trigger tr) {
		super.FromTrigger(tr);
		Voltage = tr.Edge;
	}
	@Override
	public Fragment GetEditFragment() {
		return new EventFragmentVoltageDrop(this);
	}

}
