/*
 * Models an event tying a driver to an area. SetupTrigger stores the person id in IdDriver and the
 * area id in Edge. FromTrigger restores both ids, then tries to replace the bare objects with full
 * ones from the cache.
 */
package pl.renretra.mycar.events;

import android.support.v4.app.Fragment;

import pl.renretra.mycar.EventFragmentEnterArea;
import pl.renretra.mycar.cache_communication.DataRequest;
import pl.renretra.mycar.objects.Area;
import pl.renretra.mycar.objects.Person;
import pl.renretra.mycar.objects.Trigger;

public class EventEnterArea extends Event {

	public Person Person;
	public Area Area;
	
	public EventEnterArea()
	{
		Type = EventType.EnterArea;
		Area = new Area();
		Person = new Person();
		Person.ID = -1;
	}
	
	@Override
	public String GetEventDesc() {
		return Person.GetFullName() + ": " + Area.Name;
	}

	@Override
	public Fragment GetEditFragment() {
		return new EventFragmentEnterArea(this);
	}

	@Override
	public void SetupTrigger(Trigger tr) {
		
		tr.IdDriver = Person.ID;
		tr.Edge = Area.IdArea;
	}
	
	@Override
	public void FromTrigger(Trigger tr)
	{
		super.FromTrigger(tr);
		Person.ID = tr.IdDriver;
		Area.IdArea = (int) tr.Edge;
		
		// On any state other than Ok, the bare Person is kept with only its ID taken from the
		// trigger. The same holds for Area below.
		DataRequest dr = DataRequest.GetPersonFromCache(Person.ID, Person.RFID);
		if (dr.GetState() == DataRequest.RequestState.Ok)
			Person = (Person) dr.GetResult();
		
		dr = DataRequest.GetAreaFromCache(Area.IdArea);
		if (dr.GetState() == DataRequest.RequestState.Ok)
			Area = (Area) dr.GetResult();		
	}

}
