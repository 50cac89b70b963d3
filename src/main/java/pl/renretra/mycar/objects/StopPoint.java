/*
 * Models one stop on a vehicle route: its position, times, address and links to a person and an
 * area. A stop is filled either from a server JSON object by Parse or from a binary cache by
 * FromStream. ToStream writes the same fields in the exact order FromStream reads them. Map
 * bitmaps are fetched through the maps cache, keyed by the stop's coordinates, and the text
 * helpers format the stop date, the visit duration and parts of the address.
 */
package pl.renretra.mycar.objects;

import android.graphics.Bitmap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONObject;

import pl.renretra.mycar.cache_communication.CachedMapInfo;
import pl.renretra.mycar.cache_communication.CachedMapsManager;

public class StopPoint
{
	public int IdStop;
	public int RouteStart;
	public int RouteStop;
	public int Latitude;
	public int Longitude;
	public int IdPerson;
	public int StopTime;
	public String Address;
	public int IdArea;
	public int InfoFlag;
	public long RFID;

	public final int AREA_FLAG = 1;
	public final int PERSON_FLAG = 2;

	public Area Area;
	public Person Person;

	public StopPoint()
	{
		// A value of -1 marks an unknown stay length, for which GetVisitTime returns an empty
		// string.
		StopTime = -1;
		RFID = 0;
		Area = null;
		Person = null;
	}

	public CachedMapInfo GetMapInfo()
	{
		return new CachedMapInfo(Latitude, Longitude);
	}

	public Bitmap GetLargeMap()
	{
		return CachedMapsManager.GetMap(GetMapInfo());
	}

	public Bitmap GetSmallMap()
	{
		return CachedMapsManager.GetSmallMap(GetMapInfo());
	}

	public Bitmap GetMap()
	{
		return GetSmallMap();
	}

	public boolean Parse(JSONObject jObj)
	{
		boolean success = false;

		try
		{
			// Every key is required. The first missing or mistyped key makes Parse return false,
			// and the fields read before it stay overwritten.
			IdStop = jObj.getInt("IdStop");
			RouteStart = jObj.getInt("RouteStart");
			RouteStop = jObj.getInt("RouteStop");
			Latitude = jObj.getInt("Latitude");
			Longitude = jObj.getInt("Longitude");
			IdPerson = jObj.getInt("IdPerson");
			RFID = jObj.getLong("RFID");
			StopTime = jObj.getInt("StopTime");
			Address = jObj.getString("Address");
			IdArea = jObj.getInt("IdArea");
			InfoFlag = jObj.getInt("InfoFlag");
			success = true;
		}
		catch(Exception e) { }

		return success;
	}

	public boolean ToStream(DataOutputStream out)
	{
		boolean success = false;

		try
		{
			// The field order must match FromStream exactly; RFID comes last in the stream
			// although it is read earlier from JSON. On an exception, the bytes already written
			// stay in the stream and the method returns false.
			out.writeInt(IdStop);
			out.writeInt(RouteStart);
			out.writeInt(RouteStop);
			out.writeInt(Latitude);
			out.writeInt(Longitude);
			out.writeInt(IdPerson);
			out.writeInt(StopTime);
			out.writeUTF(Address);
			out.writeInt(IdArea);
			out.writeInt(InfoFlag);
			out.writeLong(RFID);
			success = true;
		}
		catch(Exception e) { }

		return success;		
	}

	public boolean FromStream(DataInputStream in)
	{
		boolean success = false;

		try
		{
			IdStop = in.readInt();
			RouteStart = in.readInt();
			RouteStop = in.readInt();
			Latitude = in.readInt();
			Longitude = in.readInt();
			IdPerson = in.readInt();
			StopTime = in.readInt();
			Address = in.readUTF(); 
			IdArea = in.readInt();
			InfoFlag = in.readInt();
			RFID = in.readLong();
			success = true;
		}
		catch(Exception e) { }

		return success;		
	}

	@Override
	public StopPoint clone()
	{
		StopPoint o = new StopPoint();
		
		o.IdStop = IdStop;
		o.RouteStart = RouteStart;
		o.RouteStop = RouteStop;
		o.Latitude = Latitude;
		o.Longitude = Longitude;
		o.IdPerson = IdPerson;
		o.RFID =RFID;
		o.StopTime = StopTime;
		o.Address = Address;
		o.IdArea = IdArea;
		o.InfoFlag = InfoFlag;
		// The copy shares the same Person and Area objects, so a change to either one shows
		// through both stops.
		o.Person = Person;
		o.Area = Area;
		
		return o;
	}

	public String GetStopDate()
	{
		
		SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy'r g. 'HH:mm",  Locale.getDefault());
		// RouteStop is converted with APIUtil.FromMyCarToUTC and then formatted in the device's
		// default locale.
		return formatter.format(APIUtil.FromMyCarToUTC(RouteStop));
	}

	public String GetVisitTime()
	{
		String visitTime;
		if(StopTime < 0) visitTime = "";
		else
		{
			// Splits the seconds into parts: 3725 gives 1 hour, 2 minutes and 5 seconds.
			int hours = StopTime / 3600;
			int minutes = (StopTime % 3600) / 60;
			int seconds = (StopTime % 3600) % 60;
			visitTime = String.format("czas: %1$d godz %2$d min %3$d sek", hours, minutes, seconds);
		}

		return visitTime;
	}

	public String GetDesc()
	{
		java.text.SimpleDateFormat formater = new java.text.SimpleDateFormat("dd.MM.yyy' godz. 'HH:mm",  Locale.getDefault());
		return formater.format(APIUtil.FromMyCarToUTC(RouteStop));
	}

	/**
	 * The city is the trimmed text before the first comma, so "City, ul. Main 1" gives "City".
	 */
	public String GetCity() { String s[] = Address.split(","); return (s.length >= 1) ? s[0].trim() : ""; }
	/**
	 * Returns the trimmed text after the "ul. " separator, but only when the split yields exactly
	 * two parts, so "City, ul. Main 1" gives "Main 1". In every other case it returns an empty
	 * string.
	 */
	public String GetStreet() { String s[] = Address.split("ul. "); return (s.length == 2) ? s[1].trim() : ""; }
}
