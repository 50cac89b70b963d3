/*
 * Parses a vehicle's recorded samples from a JSON reply into parallel arrays, one slot per record.
 * Parse walks a tree from JSONParser and ParseOld uses org.json; both map ResultCode and, only
 * when it is OK, size every array by Records, fill the shared series (times, position, speed
 * limits, RFID) with SetupValues or SetupValuesLong, and then fill one Values per entry in Params.
 * Each series arrives as a bracketed comma list in one string. Some series hold offsets from their
 * first value, which SetupValues adds back.
 */
package pl.renretra.mycar.objects;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParamValues {

	
	public ParamValuesResultCode ResultCode = ParamValuesResultCode.OK;
	public int IdVehicle;
	public int Records;
	/**
	 * Times, Latitude, Longitude, SpeedLimits and RFID have length Records; index i in each
	 * describes the same record.
	 */
	public int[] Times;
	public int[] Latitude;
	public int[] Longitude;
	public int[] SpeedLimits;
	public long[] RFID;
	public ArrayList<Values> Params = new ArrayList<Values>();
	
	
	public boolean Parse(String json)
	{
		try
		{	
			JSONObjectK root = new JSONObjectK();
			// GetObjects fills root from the text, and its Boolean result decides whether anything
			// else is read; false makes Parse return false.
			Boolean result = JSONParser.GetObjects(json, root);
			
			if (result)
			{
				JSONObjectK jo = JSONParser.FindObject(root, "ResultCode");
				// FindObject gives the node for a key; its Value is a string, so each number goes
				// through Integer.parseInt, which throws on bad text and makes Parse return false.
				this.ResultCode = GetResultCode(Integer.parseInt(jo.Value));
				
				if (ResultCode == ParamValuesResultCode.OK)
				{
					this.IdVehicle = Integer.parseInt(JSONParser.FindObject(root, "IdVehicle").Value);
					this.Records = Integer.parseInt(JSONParser.FindObject(root, "Records").Value);
					// Arrays must be sized before SetupValues runs; a list with more entries than
					// Records throws and Parse returns false, while a shorter list leaves zeros at
					// the end.
					this.Times = new int[this.Records];
					this.Latitude = new int[this.Records];
					this.Longitude = new int[this.Records];
					this.SpeedLimits = new int[this.Records];
					this.RFID = new long[this.Records];
					
					// Only Times is unpacked: the first entry is an absolute value and each later
					// entry is an offset from it.
					SetupValues(JSONParser.FindObject(root, "Times").Value, this.Times, true);
					SetupValues(JSONParser.FindObject(root, "Latitude").Value, this.Latitude, false);
					SetupValues(JSONParser.FindObject(root, "Longitude").Value, this.Longitude, false);
					SetupValues(JSONParser.FindObject(root, "SpeedLimits").Value, this.SpeedLimits, false);
					SetupValuesLong(JSONParser.FindObject(root, "RFID").Value, this.RFID, false);
					
					// Each child node of Params becomes one Values sized to Records; the first
					// child that fails ends Parse with false, keeping the entries already added.
					for (JSONObjectK o : JSONParser.FindObject(root, "Params").Childs)
					{			
						Values v = new Values(this.Records);
						
						if (!v.Parse(o)) return false;					
						this.Params.add(v);										
					}
				}
				
				return true;
			}
			
			return false;
		}
		catch (Exception e)
		{
			return false;
		}			
	}
	
	
	/**
	 * Same steps as Parse, with org.json reading the keys; the result of GetObjects here is not
	 * checked.
	 */
	public boolean ParseOld(String json)
	{
		try
		{
			JSONObjectK root = new JSONObjectK();
			JSONParser.GetObjects(json, root);
			
			
			JSONObject jsonObj = new JSONObject(json);
			
			this.ResultCode = GetResultCode(jsonObj.getInt("ResultCode"));
			
			if (ResultCode == ParamValuesResultCode.OK)
			{
				this.IdVehicle = jsonObj.getInt("IdVehicle");
				this.Records = jsonObj.getInt("Records");
				
				this.Times = new int[this.Records];
				this.Latitude = new int[this.Records];
				this.Longitude = new int[this.Records];
				this.SpeedLimits = new int[this.Records];
				this.RFID = new long[this.Records];
				
				SetupValues(jsonObj.getString("Times"), this.Times, true);
				SetupValues(jsonObj.getString("Latitude"), this.Latitude, false);
				SetupValues(jsonObj.getString("Longitude"), this.Longitude, false);
				SetupValues(jsonObj.getString("SpeedLimits"), this.SpeedLimits, false);
				SetupValuesLong(jsonObj.getString("RFID"), this.RFID, false);
				
				JSONArray pList = jsonObj.getJSONArray("Params");
				
				for (int i = 0; i < pList.length(); i++)
				{
					JSONObject pObj = pList.getJSONObject(i);
					
					Values v = new Values(this.Records);
					
					// A failed Values parse returns false at once, leaving the earlier Values in
					// Params.
					if (!v.Parse(pObj)) return false;
					
					this.Params.add(v);
				}
			}
			
			return true;
			
		}
		catch (Exception e)
		{
			return false;
		}			
	}
	
	
	// Parses "[a,b,c]"; with unpack, every value after the first is an offset from the first
	private static void SetupValues(String from, int[] to, boolean unpack)
	{
		// Splitting on commas then stripping the brackets from the ends gives bare numbers. For
		// example "[100,5,7]" with unpack gives 100, then 100+5=105, then 100+7=107; offsets are
		// from the first value, not running totals. An empty list "[]" leaves one empty string,
		// and a space after a comma stays in the piece; either makes parseInt throw.
		String[] tmp = from.split("\\,");
		tmp[0] = tmp[0].replace("[", "");
		tmp[tmp.length - 1] = tmp[tmp.length - 1].replace("]", "");
		
		for (int i = 0; i < tmp.length; i++)
		{
			to[i] = Integer.parseInt(tmp[i]);
			
			// i > 0 keeps the first value absolute; adding to[0] to itself would double it.
			if (unpack && i > 0)
			{
				to[i] = to[0] + to[i];
			}
		}
	}
	
	
	/**
	 * Same steps as SetupValues with long values; both callers pass unpack false for RFID, so
	 * those values are taken as they are.
	 */
	private static void SetupValuesLong(String from, long[] to, boolean unpack)
	{
		String[] tmp = from.split("\\,");
		tmp[0] = tmp[0].replace("[", "");
		tmp[tmp.length - 1] = tmp[tmp.length - 1].replace("]", "");
		
		for (int i = 0; i < tmp.length; i++)
		{
			to[i] = Long.parseLong(tmp[i]);
			
			if (unpack && i > 0)
			{
				to[i] = to[0] + to[i];
			}
		}
	}
	
	
	private ParamValuesResultCode GetResultCode(int rc)
	{
		// Numbers 0 to 4 map in enum order; any other number returns null.
		ParamValuesResultCode c = null;
		switch(rc)
		{
			case 0:
				c = ParamValuesResultCode.OK;
				break;
			case 1:
				c = ParamValuesResultCode.SessionNotFound;
				break;
			case 2:
				c = ParamValuesResultCode.InternalError;
				break;
			case 3:
				c = ParamValuesResultCode.DataFail;
				break;				
			case 4:
				c = ParamValuesResultCode.ToLongTimeRange;
				break;
		}
		return c;
	}
	

	/**
	 * Unlike the other result enums here, this one has no GetMessage, so callers must map these
	 * codes to text themselves.
	 */
	public enum ParamValuesResultCode
	{
		OK,
		SessionNotFound,
		InternalError,
		DataFail,
		ToLongTimeRange;
	}
	
	
	/**
	 * One parameter's series, with one value per record, in the same order as the parent's Times.
	 */
	public class Values
	{
		public int IdParam;
		public Parameter.ParamTypes IdParamType;
		public int[] Values;
		
		/**
		 * rCnt should equal the parent's Records so index i lines up with the shared arrays.
		 */
		public Values(int rCnt)
		{
			this.Values = new int[rCnt];
		}
		
		public boolean Parse(JSONObjectK jObj)
		{
			try
			{
				JSONObjectK jo = JSONParser.FindObject(jObj, "IdParam");
				this.IdParam = Integer.parseInt(jo.Value);
				
				// The integer type id is turned into a ParamTypes constant by GetValue, and that
				// constant decides how Values is read.
				this.IdParamType = Parameter.ParamTypes.GetValue(Integer.parseInt(JSONParser.FindObject(jObj, "IdParamType").Value));
				boolean unpack = false;
				// Distance, WorkTime and FuelUsage are sent as offsets from the first value, so
				// only those types are unpacked; every other type is read as absolute values.
				if (this.IdParamType == Parameter.ParamTypes.Distance || this.IdParamType == Parameter.ParamTypes.WorkTime || this.IdParamType == Parameter.ParamTypes.FuelUsage) unpack = true;
				SetupValues(JSONParser.FindObject(jObj, "Values").Value, this.Values, unpack);
				
				return true;
			}
			catch (Exception e)
			{
				return false;
			}	
		}
		
		
		/**
		 * Same steps as the JSONObjectK overload, reading the keys with org.json; any exception
		 * gives false.
		 */
		public boolean Parse(JSONObject jObj)
		{
			try
			{
				this.IdParam = jObj.getInt("IdParam");
				this.IdParamType = Parameter.ParamTypes.GetValue(jObj.getInt("IdParamType"));
				boolean unpack = false;
				if (this.IdParamType == Parameter.ParamTypes.Distance || this.IdParamType == Parameter.ParamTypes.WorkTime || this.IdParamType == Parameter.ParamTypes.FuelUsage) unpack = true;
				SetupValues(jObj.getString("Values"), this.Values, unpack);
				
				return true;
			}
			catch (Exception e)
			{
				return false;
			}	
		}
		
		
	}
	
}
