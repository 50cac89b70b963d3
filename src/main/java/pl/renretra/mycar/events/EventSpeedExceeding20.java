/*
 * Models a speed event bound to one driver, with Edge fixed at 20. SetupTrigger writes the driver
 * id to IdDriver and always 20 to Edge, and FromTrigger never reads Edge back. FromTrigger
 * restores the id, then swaps in the full Person from the cache when the request state is Ok.
 */
package pl.renretra.mycar.events;

import android.support.v4.app.Fragment;

import pl.renretra.mycar.EventFragmentSpeedsExceeding20;
import pl.renretra.mycar.cache_communication.DataRequest;
import pl.renretra.mycar.objects.Person;
import pl.renretra.mycar.objects.Trigger;

public class EventSpeedExceeding20 extends Event {
	
	public final String NOTIFICATION_NAME = "Przekroczenie prędkości o 20 km/h";
	
	public Person Person;
	
	public EventSpeedExceeding20() {
		super();
		Type = EventType.SpeedExceeding20;
		Person = new Person();
		Person.ID = -1;
	}

	@Override
	public String GetEventDesc() {
		return Person.GetFullName();
	}

	@Override
	public Fragment GetEditFragment()
	{
		return new EventFragmentSpeedsExceeding20(this);
	}

	@Override
	public void SetupTrigger(Trigger tr) {
		tr.IdDriver = Person.ID;
		tr.Edge = 20d;
	}
	
	@Override
	public void FromTrigger(Trigger tr)
	{
		super.FromTrigger(tr);
		Person.ID = tr.IdDriver;		
		// Person.RFID comes from the current Person object, and only its ID was taken from the
		// trigger.
		DataRequest dr = DataRequest.GetPersonFromCache(Person.ID, Person.RFID);
		if (dr.GetState() == DataRequest.RequestState.Ok)
			Person = (Person) dr.GetResult();		
	}
}
