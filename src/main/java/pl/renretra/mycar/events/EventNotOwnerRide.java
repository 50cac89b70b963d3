/*
 * Models a time window on chosen days. It holds a day option and start and stop times, kept as
 * hours and minutes here and as seconds since midnight in the trigger's TPParams. The setters
 * reject out-of-range input, the string helpers build the display text, and FromTrigger splits the
 * stored seconds back into hours and minutes.
 */
package pl.renretra.mycar.events;

import android.support.v4.app.Fragment;

import pl.renretra.mycar.EventFragmentNotOwnerRide;
import pl.renretra.mycar.objects.Trigger;

public class EventNotOwnerRide extends Event {
	
	public final String NOTIFICATION_NAME = "Uruchomienie pojazdu";
	
	public Trigger.EDaysOptions DayOption;
	
	
	public int StartHour;
	public int StartMinute;
	public int StopHour;
	public int StopMinute;
	
	public EventNotOwnerRide()
	{
		super();
		DayOption = Trigger.EDaysOptions.FullWeek;
		Type = EventType.NotOwnerRide;
		
		SetStartTime(6,0);
		SetStopTime(23, 35);		
		DayOption = Trigger.EDaysOptions.FullWeek;
		
	}
	
	public void SetStartTime(int hour, int minutes)
	{
		// Out-of-range input is ignored silently and the previous time stays, so SetStartTime(24,
		// 0) changes nothing.
		if ((hour < 0) || (hour > 23)) return;
		
		if ((minutes < 0) || (minutes > 59)) return;
		
		StartHour = hour;
		StartMinute = minutes;
		
	}
	
	public void SetStopTime(int hour, int minutes)
	{
		if ((hour < 0) || (hour > 23)) return;
		
		if ((minutes < 0) || (minutes > 59)) return;
		
		StopHour = hour;
		StopMinute = minutes;
	}
	
	public String GetDayDesc()
	{
		String s = "";
		
		// Any option not listed here leaves the empty string.
		switch (DayOption)
		{
		case FullWeek:
			s = "Cały tydzień";
			break;
		case Monday:
			s = "Poniedziałek";
			break;
		case Tuesday:
			s = "Wtorek";
			break;
		case Wednesday:
			s = "Środa";
			break;
		case Thursday:
			s = "Czwartek";
			break;
		case Friday:
			s = "Piątek";
			break;
		case Weekend:
			s = "Weekend";
			break;
		}
		
		return s;
	}
	
	public String GetStartTimeString()
	{
		String s;
		
		// Only minutes are padded: 6:05 gives "6:05" and 23:35 gives "23:35".
		if (StartMinute < 10)
			s = String.valueOf(StartHour) + ":0" + String.valueOf(StartMinute);
		else
			s = String.valueOf(StartHour) + ":" +String.valueOf(StartMinute);
		
		return s;
	}
	
	public String GetStopTimeString()
	{
		String s;
		
		if (StopMinute < 10)
			s = String.valueOf(StopHour) + ":0" + String.valueOf(StopMinute);
		else
			s = String.valueOf(StopHour) + ":" +String.valueOf(StopMinute);
		
		return s;
	}	
	
	@Override
	public String GetEventDesc() {		
		EventDesc = GetDayDesc() + " g." + GetStartTimeString() + " - " + GetStopTimeString();		
		return EventDesc;
	}

	@Override
	public Fragment GetEditFragment() {		
		return new EventFragmentNotOwnerRide(this);
	}

	@Override
	public void SetupTrigger(Trigger tr) {
		Trigger.TPParams p = tr.new TPParams();
		p.DayOption = DayOption;
		// Seconds since midnight, so 6:00 gives 21600 and 23:35 gives 84900.
		p.TimeStart = StartHour*3600 + StartMinute*60;
		p.TimeStop = StopHour*3600 + StopMinute*60;
		tr.Params = p;
	}
	
	@Override
	public void FromTrigger(Trigger tr)
	{
		super.FromTrigger(tr);
		
		// Requires tr.Params to hold a TPParams, or this cast throws ClassCastException.
		Trigger.TPParams p = (Trigger.TPParams) tr.Params;
		
		DayOption = p.DayOption;
		// Integer division reverses SetupTrigger. 84900/3600 is 23 and (84900 - 82800)/60 is 35,
		// and any leftover seconds are dropped.
		StartHour = p.TimeStart/3600;
		StartMinute = (p.TimeStart - StartHour*3600)/60;
		StopHour = p.TimeStop/3600;
		StopMinute = (p.TimeStop - StopHour*3600)/60;
		
	}	
}
