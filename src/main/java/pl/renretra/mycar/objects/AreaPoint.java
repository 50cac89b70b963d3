/*
 * A numbered map vertex of an area, with conversions to and from JSON, to and from a binary
 * stream, and to a Maps LatLng.
 */
package pl.renretra.mycar.objects;

import com.google.android.gms.maps.model.LatLng;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.json.JSONObject;

public class AreaPoint
{
	public int Number;
	public double Latitude;
	public double Longitude;
	
	public AreaPoint()
	{
		
	}
	
	public AreaPoint(int number, double latitude, double longitude)
	{
		Number = number;
		Latitude = latitude;
		Longitude = longitude;
	}
	
	public boolean Parse(JSONObject jObj)
	{
		try
		{
			Number = jObj.getInt("Number");
			Latitude = jObj.getDouble("Latitude");
			Longitude = jObj.getDouble("Longitude");
			return true;
		}
		catch(Exception ex)
		{
			return false;
		}
	}
	
	/**
	 * Returns null instead of throwing when org.json rejects a value, such as a NaN or infinite
	 * coordinate.
	 */
	public JSONObject GetJSONObject()
	{
		JSONObject obj;
		try
		{
			obj = new JSONObject();
			obj.put("Number", Number);
			obj.put("Latitude", Latitude);
			obj.put("Longitude", Longitude);
		}
		catch(Exception ex)
		{
			return null;
		}
		return obj;
	}
	
	public boolean ToStream(DataOutputStream out)
	{
		try
		{
			// Writes 20 bytes, a 4-byte int and two 8-byte doubles, which FromStream reads back in
			// the same order.
			out.writeInt(Number);
			out.writeDouble(Latitude);
			out.writeDouble(Longitude);
			return true;
		}
		catch (Exception ex)
		{
			return false;
		}
	}
	
	public boolean FromStream(DataInputStream in)
	{
		try
		{
			Number = in.readInt();
			Latitude = in.readDouble();
			Longitude = in.readDouble();
			return true;
		}
		catch (Exception ex)
		{
			return false;
		}
	}
	
	public AreaPoint clone()
	{
		AreaPoint copy = new AreaPoint();
		copy.Number = this.Number;
		copy.Latitude = this.Latitude;
		copy.Longitude = this.Longitude;
		return copy;
	}
	
	public LatLng getPosition()
	{
		// LatLng clamps latitude to [-90, 90] and wraps longitude into [-180, 180), so a longitude
		// of 190 becomes -170.
		return new LatLng(Latitude, Longitude);
	}
}
