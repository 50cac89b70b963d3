package pl.renretra.mycar.objects;

import org.json.JSONObject;

public class Parameter 
{
	public int IdParam					= 0;
	public ParamTypes IdParamType 		= ParamTypes.None;
	public int IdParamSubtype			= 0;
	public boolean IsBinary				= false;
	public String Name					= null;
	public String JM					= null;
	public double Precision				= 0;
	
	/**
	 * Returns false if any key is missing or has the wrong type. Fields read before the failure
	 * keep their new values.
	 */
	public boolean Parse(JSONObject jObj)
	{
		boolean ret = false;
		try
		{
			IdParam = jObj.getInt("IdParam");
			IdParamType = ParamTypes.GetValue(jObj.getInt("IdParamType"));
			IdParamSubtype = jObj.getInt("IdParamSubtype");
			IsBinary = jObj.getBoolean("IsBinary");
			Precision = jObj.getDouble("Precision");
			Name = jObj.getString("Name");
			JM = jObj.getString("JM");
			
			// A positive subtype replaces the type with GPSData's code plus the subtype. For
			// example, subtype 1 gives 101 (EngineTemp) and subtype 2 gives 102 (Accelerator). A
			// sum with no matching entry becomes None.
			if(IdParamSubtype > 0)
				IdParamType = ParamTypes.GetValue(ParamTypes.GPSData.getValue() + IdParamSubtype);
			
			ret = true;
		}
		catch(Exception e)
		{
		}
		
		return ret;
	}
	
	/**
	 * Strings are shared with the source object, and every other field is a primitive or an enum.
	 */
	public Parameter clone()
	{
		Parameter CloneParam = new Parameter();
		
		CloneParam.IdParam = IdParam;
		CloneParam.IdParamType = IdParamType;
		CloneParam.IsBinary = IsBinary;
		CloneParam.Name = Name;
		CloneParam.JM = JM;
		CloneParam.Precision = Precision;
		CloneParam.IdParamSubtype = IdParamSubtype;
		
		return CloneParam;		
	}
	
	/**
	 * The codes have gaps (3, 4 and 25 are unused), so use getValue() rather than ordinal() for
	 * the wire value.
	 */
	public enum ParamTypes
	{
		None				(0, false),
		Fuel				(1, true),
		Speed				(2, true),
		EngineSpeed			(5, true),
		Temperature			(6, true),
		Voltage				(7, true),
		Location			(8, false),
		Binary				(9, true),
		Analog				(10, true),
		Digital				(11, true),
		Pulse				(12, true),
		Pressure			(13, true),
		Humidity			(14, true),
		ElectricCurrent		(15, true),
		Ignition			(16, true),
		Distance			(17, false),
		Move				(18, true),
		MoveBinary			(19, true),
		Direction			(20, false),
		VisibleSatellites	(21, true),
		GSMLevel			(22, true),
		RFID				(23, false),
		Acceleration		(24, true),
		Crash				(26, true),
		FuelUsage			(27, false),
		WorkTime			(28, false),
		GPSData				(100, false),
		EngineTemp			(101, true),
		Accelerator			(102, true);
		
		private final int mIntValue;
		private final boolean ShowOnGraph;
		ParamTypes(int val, boolean showOnGraph)
		{
			mIntValue = val;
			ShowOnGraph = showOnGraph;
		}
		
		public int getValue()
		{
			return mIntValue;			
		}
		
		public boolean ShowonGraph()
		{
			return ShowOnGraph;
		}
		
		public boolean Compare(int in)
		{
			return mIntValue == in;
		}
		
		/**
		 * Searches all values in order. An unknown code returns None, never null.
		 */
		public static ParamTypes GetValue(int in)
		{
			ParamTypes[] arr = ParamTypes.values();		
			
			for(int i = 0; i < arr.length; i++)
			{
				if(arr[i].Compare(in))
					return arr[i];
			}

			return ParamTypes.None;
		}	
	}
};
