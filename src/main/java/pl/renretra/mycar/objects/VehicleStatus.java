/*
 * Holds a vehicle's latest reported position, address, speed limit and state, filled by Parse from
 * a JSON reply. Parse maps the numeric result and state codes to enums through two lookup methods,
 * and reads the other fields only when the result code is OK. GetPosition and GetAddress turn the
 * stored values into a map coordinate and a display string.
 */
package pl.renretra.mycar.objects;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;

public class VehicleStatus
{
	public enum VehicleState
	{
		Stopped,
		Move,
		AlarmOnStop,
		AlarmOnMove,
		NoActive,
		Unknown
	};
	
	public enum StatusResultCode
	{
		OK,
		SessionNotFound,
		InternalError
	};
	
	public StatusResultCode ResultCode;
	public int IdVehicle;
	public int Time;
	public int Latitude;
	public int Longitude;
	public String City;
	public String Street;
	public String Country;
	public int SpeedLimit;
	public VehicleState State;
	public StartStopNotify.StartStopNotifyState SSNotifyState;
	
	/**
	 * These defaults stand until a successful Parse. SSNotifyState is never set by Parse.
	 */
	public VehicleStatus()
	{
		ResultCode = StatusResultCode.InternalError;
		Time = 0;
		Latitude = 361000000;
		Longitude = 361000000;
		City = "";
		Street = "";
		Country = "";
		SpeedLimit = -1;
		State = VehicleState.Unknown;
		
		SSNotifyState = StartStopNotify.StartStopNotifyState.Disabled;
	}
	
	/**
	 * Coordinates are stored as integers scaled by one million, so 52229676 becomes 52.229676.
	 */
	public LatLng GetPosition()
	{
		return new LatLng(Latitude / 1e6, Longitude / 1e6);
	}
	
	/**
	 * A missing key or a value of the wrong type makes this return false, and fields assigned
	 * before the failure keep their new values.
	 */
	public boolean Parse(String json)
	{
		try
		{
			JSONObject jsonObj = new JSONObject(json);
			
			ResultCode = GetResultCode(jsonObj.getInt("ResultCode"));
			if(ResultCode == StatusResultCode.OK)
			{
				IdVehicle = jsonObj.getInt("IdVehicle");
				Time = jsonObj.getInt("Time");
				Latitude = jsonObj.getInt("Latitude");
				Longitude = jsonObj.getInt("Longitude");
				SpeedLimit = jsonObj.getInt("SpeedLimit");
				City = jsonObj.getString("City");
				Street = jsonObj.getString("Street");
				Country = jsonObj.getString("Country");
				State = GetState(jsonObj.getInt("State"));				
			}
			
			return true;
		}
		catch (Exception e) 
		{	
			return false;
		}
	}
	
	/**
	 * Values outside 0 to 5 yield null.
	 */
	private VehicleState GetState(int stateValue)
	{
		VehicleState result = null;
		switch(stateValue)
		{
			case 0:
				result = VehicleState.Stopped;
				break;
			case 1:
				result = VehicleState.Move;
				break;
			case 2:
				result = VehicleState.AlarmOnStop;
				break;
			case 3:
				result = VehicleState.AlarmOnMove;
				break;
			case 4:
				result = VehicleState.NoActive;
				break;
			case 5:
				result = VehicleState.Unknown;
				break;
		}
		return result;
	}
	
	/**
	 * Values outside 0 to 2 yield null.
	 */
	private StatusResultCode GetResultCode(int resultCodeValue)
	{
		StatusResultCode result = null;
		switch(resultCodeValue)
		{
			case 0:
				result = StatusResultCode.OK;
				break;
			case 1:
				result = StatusResultCode.SessionNotFound;
				break;
			case 2:
				result = StatusResultCode.InternalError;
				break;
		}
		return result;
	}
	
	/**
	 * Null or empty parts are skipped. With all three set, the result reads "Country, City,
	 * Street".
	 */
	public String GetAddress()
	{
		StringBuilder address = new StringBuilder(); 
		if(Country != null && !Country.equals(""))
			address.append(Country + ", ");
		if(City != null && !City.equals(""))
			address.append(City + ", ");
		if(Street != null && !Street.equals(""))
			address.append(Street);
		return address.toString();
	}
}
