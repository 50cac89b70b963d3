/*
 * Holds one event notification with its area, person and time, and formats that time for display.
 */
package pl.renretra.mycar.objects;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import pl.renretra.mycar.events.Event;

public class Notification {
	
	public Event Event;
	public Area Area;
	public Person Person;
	public Date Date;
	public boolean IsRead;
	
	
	
	public Notification(Event event, Area area, Person person, Date date)
	{
		this.Event = event;
		this.Area = area;
		this.Person = person;
		this.Date = date;
		// Each new notification starts unread; this class itself never sets IsRead back to true.
		this.IsRead = false;
	}
	
	public String GetDesc()
	{
		// Same pattern as NewPlace, so both kinds of item show their time the same way.
		SimpleDateFormat formater = new SimpleDateFormat("dd.MM.yyy' godz. 'HH:mm", Locale.getDefault()); 
		return formater.format(this.Date);
	}

}
