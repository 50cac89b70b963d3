/*
 * Models a speed threshold. Speed, 120 by default, is written to the trigger's Edge and read back
 * with an int cast, and the description shows it as "120 km/h".
 */
package pl.renretra.mycar.events;

import android.support.v4.app.Fragment;

import pl.renretra.mycar.EventFragmentSpeedExceeding;
import pl.renretra.mycar.objects.Trigger;

public class EventSpeedExceeding extends Event {

	public final String NOTIFICATION_NAME = "Przekroczenie prędkości";
	
	public int Speed;
	
	public EventSpeedExceeding() {
		Type = EventType.SpeedExceeding;
		Speed = 120;		
	}

	@Override
	public String GetEventDesc() {
		
		return String.valueOf(Speed) + " km/h";
	}

	@Override
	public Fragment GetEditFragment()
	{
		return new EventFragmentSpeedExceeding(this);
	}

	@Override
	public void SetupTrigger(Trigger tr) {
		tr.Edge = Speed;
	}
	
	@Override
	public void FromTrigger(Trigger tr)
	{
		super.FromTrigger(tr);
		
		Speed = (int) tr.Edge;
	}
}
