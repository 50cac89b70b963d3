/*
 * Models a temperature threshold. Temperature, 90 by default, goes into the trigger's Edge and
 * comes back through an int cast.
 */
package pl.renretra.mycar.events;

import android.support.v4.app.Fragment;

import pl.renretra.mycar.EventFragmentFluidTemp;
import pl.renretra.mycar.objects.Trigger;

public class EventFluidTemp extends Event {

	public final String NOTIFICATION_NAME = "Przekroczenie temp. płynu chłodniczego";
	
	public int Temperature;

	public EventFluidTemp()
	{
		Type = EventType.HighTemperature;
		Temperature = 90;	
	}
	
	@Override
	public String GetEventDesc() {
		
		// Appends the degree-Celsius sign, giving "90 °C" by default.
		return String.valueOf(Temperature) + " \u00B0C";
	}

	@Override
	public Fragment GetEditFragment() {
		return new EventFragmentFluidTemp(this);
	}

	@Override
	public void SetupTrigger(Trigger tr) {
		tr.Edge = Temperature;
	}
	
	@Override
	public void FromTrigger(Trigger tr)
	{
		super.FromTrigger(tr);
		Temperature = (int) tr.Edge;
	}	
}
