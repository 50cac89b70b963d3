/*
 * Holds one person's route statistics, read from a JSON object and saved to or restored from a
 * binary stream.
 */
package pl.renretra.mycar.objects;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.json.JSONObject;

public class UserStat
{
	// mambers
	public int IdPerson;
	public long RFID;
	public int RouteCount;
	public int OverFiftyLimit;
	public int OverTwentyLimit;
	public int RouteLength;
	// mambers end
	
	//public methods
	public boolean Parse(JSONObject jObj)
	{
		try
		{
			// Any missing or mistyped field makes Parse return false, leaving the fields read so
			// far set.
			IdPerson = jObj.getInt("IdPerson");
			RFID = jObj.getLong("RFID");
			RouteCount = jObj.getInt("RouteCount");
			OverFiftyLimit = jObj.getInt("OverFiftyLimit");
			OverTwentyLimit = jObj.getInt("OverTwentyLimit");
			RouteLength = jObj.getInt("RouteLength");
			return true;
		} catch (Exception e)
		{
			return false;
		}
	}
	
	public boolean ToStream(DataOutputStream out)
	{
		try
		{
			// Layout is int, long, then four ints, 28 bytes in all; FromStream must read the
			// fields in exactly this order.
			out.writeInt(IdPerson);
			out.writeLong(RFID);
			out.writeInt(RouteCount);
			out.writeInt(OverFiftyLimit);
			out.writeInt(OverTwentyLimit);
			out.writeInt(RouteLength);
			return true;
		} catch (Exception e)
		{
			return false;
		}
	}
	
	public boolean FromStream(DataInputStream in)
	{
		try
		{
			// A stream that ends early throws EOFException, which becomes false.
			IdPerson = in.readInt();
			RFID = in.readLong();
			RouteCount = in.readInt();
			OverFiftyLimit = in.readInt();
			OverTwentyLimit = in.readInt();
			RouteLength = in.readInt();
			return true;
		} catch (Exception e)
		{
			return false;
		}
	}
	
	@Override
	public UserStat clone()
	{
		// Every field is a primitive, so this field-by-field copy is complete.
		UserStat o = new UserStat();
		o.IdPerson = IdPerson;
		o.RFID = RFID;
		o.RouteCount = RouteCount;
		o.OverFiftyLimit = OverFiftyLimit;
		o.OverTwentyLimit = OverTwentyLimit;
		o.RouteLength = RouteLength;
		return o;
	}	
	//public methods end
}
