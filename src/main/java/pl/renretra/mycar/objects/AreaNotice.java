/*
 * Extends an area with a stop event (stop time, person, RFID, stop id and read flag); each
 * override runs the base step first and then handles these extra fields. Notices order by
 * descending StopTime, and GetDesc renders that time as text.
 */
package pl.renretra.mycar.objects;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class AreaNotice extends Area implements Comparable<AreaNotice>
{
	public int StopTime = 0;
	public boolean Readed = false;
	public int IdPerson = 0;
	public long RFID = 0;
	public int IdStop = 0;
	
	public AreaNotice()
	{
		super();
	}
	
	@Override
	public boolean Parse(JSONObject jObj)
	{
		if (super.Parse(jObj))
		{
			try
			{
				// Runs only after the base fields parsed; a missing key here makes the whole
				// notice fail.
				StopTime = jObj.getInt("StopTime");
				Readed = jObj.getBoolean("Readed");
				IdPerson = jObj.getInt("IdPerson");
				RFID = jObj.getLong("RFID");
				IdStop = jObj.getInt("IdStop");
				return true;
			}
			catch(Exception ex)
			{
				return false;
			}
		}
		return false;
	}
	
	@Override
	public boolean ToStream(DataOutputStream out)
	{
		try
		{
			super.ToStream(out);
			// The field order here (StopTime, IdPerson, IdStop, Readed, RFID) differs from the
			// declaration order, and FromStream must read in exactly this order.
			out.writeInt(StopTime);
			out.writeInt(IdPerson);
			out.writeInt(IdStop);
			out.writeBoolean(Readed);
			out.writeLong(RFID);
			return true;
		}
		catch (Exception ex)
		{
			return false;
		}
	}
	
	@Override
	public boolean FromStream(DataInputStream in)
	{
		try
		{
			super.FromStream(in);
			StopTime = in.readInt();
			IdPerson = in.readInt();
			IdStop = in.readInt();
			Readed = in.readBoolean();
			RFID = in.readLong();
			return true;
		}
		catch (Exception ex)
		{
			return false;
		}
	}
	
	@Override
	public AreaNotice clone()
	{
		AreaNotice copy = new AreaNotice();
		copy.IdArea = this.IdArea;
		copy.AreaType = this.AreaType;
		copy.Name = this.Name;
		copy.Address = this.Address;
		copy.Monitoring = this.Monitoring;
		copy.Street = this.Street;
		copy.Num = this.Num;
		copy.Postal = this.Postal;
		copy.City = this.City;
		
		// Cleared first so the copy ends up with exactly this notice's points, each a separate
		// AreaPoint.
		copy.Points.clear();
		for (int i = 0; i < this.Points.size(); i++)
		{
			copy.Points.add(this.Points.get(i).clone());
		}
		
		copy.StopTime = this.StopTime;
		copy.IdPerson = this.IdPerson;
		copy.RFID = this.RFID;
		copy.IdStop = this.IdStop;
		copy.Readed = this.Readed;
		return copy;
	}
	
	
	public String GetDesc()
	{
		// Three y letters still print the full year, since SimpleDateFormat shortens the year only
		// when exactly two are used.
		SimpleDateFormat formater = new SimpleDateFormat("dd.MM.yyy' godz. 'HH:mm", Locale.getDefault());
		Date t = APIUtil.FromMyCarToUTC(StopTime);
		String text = formater.format(t);
		return text;
	}

	@Override
	public int compareTo(AreaNotice another)
	{
		// The order is reversed: a notice with StopTime 200 compared with one at 100 returns -1,
		// so sorting puts higher stop times first.
		if (another.StopTime > StopTime)
			return 1;
		else if (another.StopTime < StopTime)
			return -1;		
		return 0;
	}
}
