/*
 * Models a reminder tied to an end date, with an optional yearly repeat. The date travels in the
 * trigger's Edge through APIUtil's conversions, and the repeat flag travels in TTParams.Remind. A
 * new instance starts with the current time as its end date.
 */
package pl.renretra.mycar.events;

import android.support.v4.app.Fragment;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import pl.renretra.mycar.EventFragmentOC;
import pl.renretra.mycar.objects.APIUtil;
import pl.renretra.mycar.objects.Trigger;

public class EventOC extends Event {
	
	public final String NOTIFICATION_NAME = "Przedłużenie OC";
		
	private Date NotificationEndsDate;
	public boolean RemindEveryYear;			
	
	public EventOC()
	{
		super();
		Type = EventType.OC;
		setNotificationEndsDate(Calendar.getInstance().getTime());
		RemindEveryYear = false;
	}

	public Date getNotificationEndsDate() {
		return NotificationEndsDate;
	}

	public void setNotificationEndsDate(Date notificationEndsDate) {
		NotificationEndsDate = notificationEndsDate;
	}	

	@Override
	public String GetEventDesc() {
		
		// Formats as two-digit day, two-digit month and four-digit year separated by dots, then
		// caches the text in EventDesc.
		Format formatter = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
		EventDesc = formatter.format(NotificationEndsDate);
		
		return EventDesc;
	}

	@Override
	public Fragment GetEditFragment() {		
		
		return new EventFragmentOC(this);
	}

	@Override
	public void SetupTrigger(Trigger tr) {
		tr.Edge = APIUtil.ToMyCarTime(NotificationEndsDate);
		Trigger.TTParams p = tr.new TTParams();
		p.Remind = RemindEveryYear;
		tr.Params = p;
	}
	
	@Override
	public void FromTrigger(Trigger tr)
	{
		super.FromTrigger(tr);
		// Edge is cast to int before conversion, and tr.Params must hold a TTParams for the cast
		// below.
		NotificationEndsDate = APIUtil.FromMyCarToUTC((int) tr.Edge);
		Trigger.TTParams p = (Trigger.TTParams) tr.Params;
		
		RemindEveryYear = p.Remind;
	}
}
