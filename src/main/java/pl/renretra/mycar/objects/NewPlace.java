/*
 * Holds a place record (area, person, time) and formats its time for display.
 */
package pl.renretra.mycar.objects;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class NewPlace {
	
	public int IdNewPlace;
	public Area Area;
	public Person Person;
	public Date Date;
	
	
	
	public NewPlace(Area area, Person person, Date date)
	{
		this.Area = area;
		this.Person = person;
		this.Date = date;
	}
	
	public String GetDesc()
	{
		// The quoted text is written as a literal between the date and the time; the default
		// locale is used for formatting.
		SimpleDateFormat formater = new SimpleDateFormat("dd.MM.yyy' godz. 'HH:mm", Locale.getDefault()); 
		return formater.format(this.Date);
	}

}
