/*
 * Holds one vehicle's stop points and the result code of the request that filled them. Parse loads
 * the list from a JSON reply, AddStops merges a newer batch and drops stops older than a day
 * limit, and ToStream/FromStream write and read the list in binary. The query methods return
 * clones of the matching stops.
 */
package pl.renretra.mycar.objects;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.renretra.mycar.cache_communication.CachedMapInfo;
import pl.renretra.mycar.cache_communication.CachedMapsManager;

public class Stops
{

	//result codes
	public enum StopListResultCode
	{
		OK,
		SessionNotFound,
		InternalError,
		DataFail
	}
	//result codes end
	
	// mambers
	public int IdVehicle;
	/**
	 * Stays InternalError until Parse reads a code.
	 */
	public StopListResultCode ResultCode = StopListResultCode.InternalError;
	public ArrayList<StopPoint> StopList = new ArrayList<StopPoint>();
	
	/**
	 * NeedRefresh and LTGetStops are only carried across by clone; ToStream and FromStream leave
	 * them out.
	 */
	public boolean NeedRefresh = false;
	
	public long LTGetStops = 0;
	
	// mambers end

	// methods
	public StopPoint GetFirstNoMapStop()
	{
		StopPoint sp;
		// Returns the first stop in list order whose map info is set but whose map is not cached,
		// or null if there is none.
		for (int i = 0; i < StopList.size(); i++)
		{
			sp = StopList.get(i);
			
			CachedMapInfo mapInfo = sp.GetMapInfo();
			if (!mapInfo.IsNull())
			{
				if (!CachedMapsManager.IsMapCached(mapInfo))
					return sp;
			}
		}
		
		return null;
	}
	
	public void AddStops(Stops stops, long maxDaysCount, boolean clearOldData)
	{
		// An empty batch leaves the list neither cleared nor pruned.
		if (stops.StopList.size() == 0)
			return;
		
		if (clearOldData)
			StopList = new ArrayList<StopPoint>();
		else if (StopList.size() > 0)
		{
			// If the batch starts with the list's last stop, the old copy is dropped so that stop
			// is not kept twice.
			if (StopList.get(StopList.size() - 1).IdStop == stops.StopList.get(0).IdStop)
				StopList.remove(StopList.size() - 1);
		}
		
		StopList.addAll(stops.StopList);
		
		//remove old stops
		long timeNow = System.currentTimeMillis();
		// Pruning halts at the first stop still in the window, so stops must be ordered oldest
		// first; with maxDaysCount 7 a stop stays while its time plus 604,800,000 ms is after now.
		while (StopList.size() > 0)
		{
			Date sDate = APIUtil.FromMyCarToUTC(StopList.get(0).RouteStop);
			if (sDate.getTime() + (86400000 * maxDaysCount) > timeNow)
				break;
			StopList.remove(0);
		}		
	}

	
	public ArrayList<StopPoint> GetPersonStops(int personID, long personRFID)
	{
		ArrayList<StopPoint> spList = new ArrayList<StopPoint>();
		
		// A positive person id takes priority over the RFID; with neither, the stops that have no
		// person and no RFID are returned.
		if (personID > 0)
		{
			for (StopPoint sp : StopList)
				if (sp.IdPerson == personID)
					spList.add(sp.clone());
		}else if (personRFID > 0)
		{
			for (StopPoint sp : StopList)
				if (sp.RFID == personRFID)
					spList.add(sp.clone());
		}else
			for (StopPoint sp : StopList)
				if (sp.RFID <= 0 && sp.IdPerson <= 0)
					spList.add(sp.clone());
		
		return spList;		
	}
	
	public ArrayList<StopPoint> GetAreaStops(int areaID)
	{
		ArrayList<StopPoint> spList = new ArrayList<StopPoint>();
		
		for (StopPoint sp : StopList)
			if (sp.IdArea == areaID)
				spList.add(sp.clone());
		
		return spList;		
	}
	
	public boolean Parse(String json)
	{
		try
		{
			JSONObject jsonObj = new JSONObject(json);
			
			this.ResultCode = this.GetResultCode(jsonObj.getInt("ResultCode"));
			
			// For codes other than OK, Parse returns true and keeps the old data.
			if (this.ResultCode == StopListResultCode.OK)
			{
				IdVehicle = jsonObj.getInt("IdVehicle");
				
				StopList.clear();
				
				JSONArray sList = jsonObj.getJSONArray("Stops");
				for (int i = 0; i < sList.length(); i++)
				{
					StopPoint p = new StopPoint();
					if (!p.Parse(sList.getJSONObject(i)))
						return false;
					StopList.add(p);
				}
			}else
				return true;
			
		} catch (Exception e)
		{
			return false;
		}
		
		return true;
	}

	private StopListResultCode GetResultCode(int rc)
	{
		StopListResultCode code = null;
		switch(rc)
		{
			case 0:
				code = StopListResultCode.OK;
				break;
				
			case 1:
				code = StopListResultCode.SessionNotFound;
				break;
				
			case 2:
				code = StopListResultCode.InternalError;
				break;
				
			case 3:
				code = StopListResultCode.DataFail;
				break;
		}
		return code;		
	}
	
	public boolean ToStream(DataOutputStream out)
	{
		try
		{
			out.writeInt(IdVehicle);
			// Layout: vehicle id, stop count, then each stop; FromStream reads the same order.
			out.writeInt(StopList.size());
			for (int i = 0; i < StopList.size(); i++)
				if (!StopList.get(i).ToStream(out)) return false;
			
		} catch (Exception e)
		{
			return false;
		}
		return true;
	}
	
	public boolean FromStream(DataInputStream in)
	{
		try
		{
			IdVehicle = in.readInt();
			int size = in.readInt();
			// Read stops are appended without clearing the current list.
			for (int i = 0; i < size; i++)
			{
				StopPoint p = new StopPoint();
				if (!p.FromStream(in)) return false;
				StopList.add(p);
			}
			
		} catch (Exception e)
		{
			return false;
		}
		return true;
	}
	
	@Override
	public Stops clone()
	{
		Stops o = new Stops();
		
		o.IdVehicle = IdVehicle;
		o.ResultCode = ResultCode;
		
		// Stops are cloned one by one, so the two lists share no objects.
		for (int i = 0; i < StopList.size(); i++)
			o.StopList.add(StopList.get(i).clone());
		
		o.NeedRefresh = NeedRefresh;
		o.LTGetStops = LTGetStops;
		return o;
	}
	// methods end
}
