/*
 * A single trip row for a route analysis table, built entirely from random values in the
 * constructor. Its six display strings are produced once by GetRow and kept in Content.
 */
package pl.renretra.mycar.objects;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

public class AnalyzedRouteDetails extends RouteSegment 
{
	public ArrayList<String> Content; //wiersz w tabeli 
	public int StartHour;
	public int StopHour;
	public int RideTime;
	public int Fuel;
	
	public AnalyzedRouteDetails()
	{
		super();
		Random rand = new Random();
		// Start lies up to 1000000 above a fixed base; Stop lies up to 10000 after Start.
		Start = 477794051 + rand.nextInt(1000000);
		Stop = Start + rand.nextInt(10000);
		Calendar c = Calendar.getInstance();
		c.setTime(APIUtil.FromMyCarToUTC(Start));
		// Minutes since midnight in the device time zone, e.g. 14:35 gives 875.
		StartHour = c.get(Calendar.HOUR_OF_DAY)*60 + c.get(Calendar.MINUTE);
		c.setTime(APIUtil.FromMyCarToUTC(Stop));
		StopHour = c.get(Calendar.HOUR_OF_DAY)*60 + c.get(Calendar.MINUTE);
		// Integer division, so a difference of 9000 gives 150.
		RideTime = (Stop - Start) / 60;
		// One decimal place, from 0.0 to 99.9.
		RouteLength = rand.nextInt(1000)/10.0;
		Fuel = rand.nextInt(100);
		Content  = GetRow();
	}
	
	public ArrayList<String> GetRow()
	{
		ArrayList<String> content = new ArrayList<String>();
		SimpleDateFormat date = new SimpleDateFormat("dd.MM.yyyy");
		SimpleDateFormat time = new SimpleDateFormat("HH:mm");
		content.add(date.format(APIUtil.FromMyCarToUTC(Start)));
		content.add(time.format(APIUtil.FromMyCarToUTC(Start)));
		content.add(time.format(APIUtil.FromMyCarToUTC(Stop)));
		content.add("" + RideTime + "'");
		content.add("" + RouteLength + " km");
		// Fuel 0 to 99 is shown in tenths, e.g. 37 becomes "3.7 l".
		content.add("" + (Fuel/10.0) + " l");
		return content;
	}
}
