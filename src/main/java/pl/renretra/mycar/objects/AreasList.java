/*
 * Holds the areas defined for one vehicle: Parse fills it from a server JSON reply, ToStream and
 * FromStream save and restore it in binary form, and lookups find an area by id or the first one
 * containing a map position. It also keeps the server's change time and a local timestamp of the
 * last change check, so callers can measure how long ago changes were checked.
 */
package pl.renretra.mycar.objects;

import com.google.android.gms.maps.model.LatLng;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.renretra.mycar.R;

public class AreasList
{
	public enum AreasListResultCode
	{
		OK,
		SessionNotFound,
		InternalError;

		public int GetMessage()
		{
			switch (this)
			{
				case SessionNotFound: return R.string.message_general_no_connection;
				case InternalError: return R.string.message_general_internal_error;
				default: return 0;
			}
		}
	}

	public AreasListResultCode ResultCode;
	public int IdVehicle;
	public ArrayList<Area> Areas;
	public int LastAreaChangedTime;
	/**
	 * Wall-clock milliseconds; 0 until SetChangedChecked or FromStream sets it.
	 */
	private long LastChangesCheckedTime;
	
	public AreasList()
	{
		ResultCode = AreasListResultCode.InternalError;
		Areas = new ArrayList<Area>();
		LastAreaChangedTime = 0;
		LastChangesCheckedTime = 0;
	}
	
	public Area GetArea(int areaID)
	{
		for (int i = 0; i < Areas.size(); i++)
		{
			if (Areas.get(i).IdArea == areaID)
			{
				// Returns the area's clone rather than the stored object; the first matching id
				// wins, and null means no match.
				return Areas.get(i).clone();
			}
		}
		return null;
	}
	
	public boolean Parse(String json)
	{
		try
		{
			JSONObject jsonObj = new JSONObject(json);
			ResultCode = GetResultCode(jsonObj.getInt("ResultCode"));
			if (ResultCode == AreasListResultCode.OK)
			{
				IdVehicle = jsonObj.getInt("IdVehicle");
				LastAreaChangedTime = jsonObj.getInt("Time");
				JSONArray aList = jsonObj.getJSONArray("Areas");
				// Areas are appended without clearing the list, and those parsed before a failing
				// entry stay in it.
				for (int i = 0; i < aList.length(); i++)
				{
					JSONObject aObj = aList.getJSONObject(i);
					Area area = new Area();
					if (area.Parse(aObj))
						Areas.add(area);
					else
						return false;
				}
			}
		}
		catch(Exception ex)
		{
			return false;
		}
		return true;
	}
	
	private AreasListResultCode GetResultCode(int value)
	{
		switch (value)
		{
			case 0: return AreasListResultCode.OK;
			case 1: return AreasListResultCode.SessionNotFound;
			case 2: return AreasListResultCode.InternalError;
		}
		return null;
	}
	
	public void SetChangedChecked()
	{
		LastChangesCheckedTime = System.currentTimeMillis();
	}
	
	public long GetMSFromLastChecked()
	{
		// While the stored time is still 0, this returns the full current epoch time in
		// milliseconds, a very large gap.
		return System.currentTimeMillis() - LastChangesCheckedTime;
	}
	
	public boolean ToStream(DataOutputStream out)
	{
		try
		{
			// Layout: vehicle id, change time, check time as a long, area count, then each area;
			// ResultCode is not saved, so FromStream leaves it unchanged.
			out.writeInt(IdVehicle);
			out.writeInt(LastAreaChangedTime);
			out.writeLong(LastChangesCheckedTime);
			int size = Areas.size();
			out.writeInt(size);
			for (int i = 0; i < Areas.size(); i++)
			{
				Areas.get(i).ToStream(out);
			}
			return true;
		}
		catch(Exception ex)
		{
			return false;
		}
	}
	
	public boolean FromStream(DataInputStream in)
	{
		try
		{
			IdVehicle = in.readInt();
			LastAreaChangedTime = in.readInt();
			LastChangesCheckedTime = in.readLong();
			int size = in.readInt();
			// Cleared first so restoring replaces the list rather than adding to it.
			Areas.clear();
			for (int i = 0; i < size; i++)
			{
				Area area = new Area();
				area.FromStream(in);
				Areas.add(area);
			}
			return true;
		}
		catch(Exception ex)
		{
			return false;
		}
	}
	
	public AreasList clone()
	{
		AreasList copy = new AreasList();
		copy.ResultCode = this.ResultCode;
		copy.IdVehicle = this.IdVehicle;
		copy.LastAreaChangedTime = this.LastAreaChangedTime;
		copy.LastChangesCheckedTime = this.LastChangesCheckedTime;

		for (int i = 0; i < this.Areas.size(); i++)
		{
			copy.Areas.add(this.Areas.get(i).clone());
		}
		return copy;
	}
	
	public Area IsInArea(LatLng position)
	{
		for (Area a : Areas)
		{
			if (a.Contains(position))
				return a;
		}
		return null;
	}
}
