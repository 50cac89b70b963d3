/*
 * Keeps a vehicle's list of area notices: Parse appends notices from a server JSON reply,
 * AddAreaNotifications merges clones from another reply and caps the list at 100, and ToStream and
 * FromStream save and restore it. GetFirstNoMapNotice picks the first notice whose map is not yet
 * cached, and clone returns a copy sorted with the highest StopTime first.
 */
package pl.renretra.mycar.objects;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.renretra.mycar.R;
import pl.renretra.mycar.cache_communication.CachedMapInfo;
import pl.renretra.mycar.cache_communication.CachedMapsManager;

public class AreasNotify
{
	public enum AreasNotifyResultCode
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
	
	public AreasNotifyResultCode ResultCode;
	public ArrayList<AreaNotice> Areas;
	public int IdVehicle;
	
	public AreasNotify()
	{
		// Starts as OK, unlike the other reply classes, so an object filled only by
		// AddAreaNotifications or FromStream reads as successful.
		ResultCode = AreasNotifyResultCode.OK;
		Areas = new ArrayList<AreaNotice>();
	}
	
	public AreaNotice GetFirstNoMapNotice()
	{
		for (int i = 0; i < Areas.size(); i++)
		{
			AreaNotice a = Areas.get(i);
			CachedMapInfo info = a.GetMapInfo();
			// Skips notices whose map info reports IsNull, and those whose map is already cached.
			if ((info.IsNull() == false) && (false == CachedMapsManager.IsMapCached(info)))
			{
				return a;
			}
		}
		return null;
	}
	
	public void AddAreaNotifications(AreasNotify arNotify)
	{
		for (int i = 0; i < arNotify.Areas.size(); i++)
		{
			AreaNotice a = arNotify.Areas.get(i);
			Areas.add(a.clone());
		}
		
		// Drops from the front, where the earliest added notices sit: with 90 stored and 15 added,
		// the first 5 are removed.
		while (Areas.size() > 100)
			Areas.remove(0);
		
		IdVehicle = arNotify.IdVehicle;
	}
	
	public boolean Parse(String json)
	{
		try
		{
			JSONObject jsonObj = new JSONObject(json);
			ResultCode = GetResultCode(jsonObj.getInt("ResultCode"));
			if (ResultCode == AreasNotifyResultCode.OK)
			{
				IdVehicle = jsonObj.getInt("IdVehicle");
				
				JSONArray aList = jsonObj.getJSONArray("Areas");
				for (int i = 0; i < aList.length(); i++)
				{
					JSONObject aObj = aList.getJSONObject(i);
					AreaNotice area = new AreaNotice();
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
	
	private AreasNotifyResultCode GetResultCode(int value)
	{
		switch (value)
		{
			case 0: return AreasNotifyResultCode.OK;
			case 1: return AreasNotifyResultCode.SessionNotFound;
			case 2: return AreasNotifyResultCode.InternalError;
		}
		return null;
	}
	
	public boolean ToStream(DataOutputStream out)
	{
		try
		{
			// Layout: vehicle id, notice count, then each notice; ResultCode is not saved.
			out.writeInt(IdVehicle);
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
			int size = in.readInt();
			// Notices are appended to whatever Areas already holds; the list is not cleared first.
			for (int i = 0; i < size; i++)
			{
				AreaNotice area = new AreaNotice();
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
	
	public AreasNotify clone()
	{
		AreasNotify copy = new AreasNotify();
		copy.IdVehicle = this.IdVehicle;
		copy.ResultCode = this.ResultCode;
		for (int i = 0; i < this.Areas.size(); i++)
		{
			copy.Areas.add(this.Areas.get(i).clone());
		}
		// Sorts only the copy using AreaNotice.compareTo, so the original keeps its insertion
		// order.
		Collections.sort(copy.Areas);
		return copy;
	}
}
