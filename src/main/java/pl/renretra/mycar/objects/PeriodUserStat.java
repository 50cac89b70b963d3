package pl.renretra.mycar.objects;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PeriodUserStat 
{
	public int MaxLenght = 0;
	public int MaxRoutes = 0;
	public int MaxTwentyLimit = 0;
	public int MaxFiftyLimit = 0;
	
	public ArrayList<UserStat> Stats = new ArrayList<UserStat>(); 
	
	public PeriodUserStat()
	{
		
	}
	
	/**
	 * The key "MaxLenght" keeps that spelling and must match the JSON. If a stat fails to parse,
	 * the method returns false and the earlier stats stay added.
	 */
	public boolean Parse(JSONObject jObj)
	{
		boolean ret = false;
		try
		{
			MaxLenght = jObj.getInt("MaxLenght");
			MaxRoutes = jObj.getInt("MaxRoutes");
			MaxTwentyLimit = jObj.getInt("MaxTwentyLimit");
			MaxFiftyLimit = jObj.getInt("MaxFiftyLimit");		
			
			JSONArray sList = jObj.getJSONArray("Stats");
			for(int i = 0; i < sList.length(); i++)
			{
				JSONObject s = sList.getJSONObject(i);
				UserStat stat = new UserStat();
				if(stat.Parse(s) == false)
					return ret;
				
				Stats.add(stat);
			}
			
			ret = true;
		}
		catch(Exception e)
		{
			
		}
		
		return ret;	
	}
	
	/**
	 * Layout: four ints, the stat count, then each UserStat. FromStream reads back in exactly this
	 * order, so change both together.
	 */
	public boolean ToStream(DataOutputStream out)
	{
		boolean ret = false;
		try
		{
			out.writeInt(MaxLenght);
			out.writeInt(MaxRoutes);
			out.writeInt(MaxTwentyLimit);
			out.writeInt(MaxFiftyLimit);
			out.writeInt(Stats.size());
			
			for(int i = 0; i < Stats.size(); i++)
				Stats.get(i).ToStream(out);
			
			ret = true;
		}
		catch(Exception e)
		{
			
		}
		
		return ret;	
	}
	
	/**
	 * Appends to Stats without clearing it, so reading into a filled object adds to its existing
	 * entries.
	 */
	public boolean FromStream(DataInputStream in)
	{
		boolean ret = false;
		
		try
		{
			MaxLenght = in.readInt();
			MaxRoutes = in.readInt();
			MaxTwentyLimit = in.readInt();
			MaxFiftyLimit = in.readInt();
			
			int statsCount = in.readInt();
			for(int i = 0; i < statsCount; i++)
			{
				UserStat stat = new UserStat();
				stat.FromStream(in);	
				Stats.add(stat);
			}
			
			ret = true;
		}
		catch(Exception e)
		{
			ret = false;
		}
		
		return ret;	
	}	
	
	public PeriodUserStat clone()
	{
		PeriodUserStat CloneStat = new PeriodUserStat();
		
		CloneStat.MaxLenght = MaxLenght;
		CloneStat.MaxRoutes = MaxRoutes;
		CloneStat.MaxTwentyLimit = MaxTwentyLimit;
		CloneStat.MaxFiftyLimit = MaxFiftyLimit;
		
		for(int i = 0; i < Stats.size(); i++)
			CloneStat.Stats.add(Stats.get(i).clone());
		
		return CloneStat;		
	}	
}
