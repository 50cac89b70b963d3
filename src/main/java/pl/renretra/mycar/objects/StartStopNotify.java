/*
 * Handles the reply to a start/stop notification change for a vehicle. Parse reads the result code
 * and, when it is OK or NotifyEnabled, also reads the vehicle id and the current notification
 * state. The two GetNotifyState overloads convert between the state enum and its wire integer 0, 1
 * or 2. GetMessage turns a result code into a string resource id.
 */
package pl.renretra.mycar.objects;

import org.json.JSONObject;

import pl.renretra.mycar.R;

public class StartStopNotify
{
	public int IdVehicle;
	public StartStopNotifyResultCode ResultCode = StartStopNotifyResultCode.OK;
	/**
	 * Starts as Disabled. An unknown state integer in a reply sets it to null.
	 */
	public StartStopNotifyState ActualState = StartStopNotifyState.Disabled;
	
	public StartStopNotify() { }
	
	public boolean Parse(String s)
	{
		boolean success = false;
		
		try
		{
			JSONObject jObj = new JSONObject(s);
			ResultCode = GetResultCode(jObj.getInt("ResultCode"));
			
			// NotifyEnabled replies carry the vehicle id and state too. Any other code leaves
			// IdVehicle and ActualState as they were.
			if((ResultCode == StartStopNotifyResultCode.OK) || (ResultCode == StartStopNotifyResultCode.NotifyEnabled))
			{
				IdVehicle = jObj.getInt("IdVehicle");
				ActualState = GetNotifyState(jObj.getInt("ActualState"));
			}
			success = true;
		}
		catch(Exception e) { }
		return success;
	}

	private StartStopNotifyResultCode GetResultCode(int resultCode)
	{
		switch(resultCode)
		{
		case 0: return StartStopNotifyResultCode.OK;
		case 1: return StartStopNotifyResultCode.SessionNotFound; 
		case 2: return StartStopNotifyResultCode.InternalError; 
		case 3: return StartStopNotifyResultCode.VehicleAlreadyOnState; 
		case 4: return StartStopNotifyResultCode.NotifyEnabled;
		}

		return null;
	}

	private StartStopNotifyState GetNotifyState(int rs)
	{
		switch(rs)
		{
		case 0: return StartStopNotifyState.Disabled;
		case 1: return StartStopNotifyState.NotifySTART;
		case 2: return StartStopNotifyState.NotifySTOP;
		}
		
		return null;
	}

	/**
	 * Reverses the private overload: NotifySTART gives 1, and 1 gives back NotifySTART, so a round
	 * trip returns the same state.
	 */
	public static int GetNotifyState(StartStopNotifyState rs)
	{
		int resState = 0;
		switch(rs)
   		{
   			case Disabled: resState = 0;
   						break;
   				
   			case NotifySTART: resState = 1;
   						break;

   			case NotifySTOP: resState = 2;
   						break;
   		}
		return resState;
	}

	public static enum StartStopNotifyState			{ Disabled, NotifySTART, NotifySTOP };
	
	public static enum StartStopNotifyResultCode
	{
		OK, SessionNotFound, InternalError, VehicleAlreadyOnState, NotifyEnabled;
		
		public int GetMessage()
		{
			// SessionNotFound and VehicleAlreadyOnState keep this no-connection message. OK falls
			// to the default and yields 0.
			int message = R.string.message_general_no_connection;
			switch(this)
			{
				case SessionNotFound: 
				case VehicleAlreadyOnState:
						break;
	
				case InternalError: message = R.string.message_currparam_alarm_fail;
						break;
					
				case NotifyEnabled: message = R.string.message_notify_enabled;
						break;
					
				default: message = 0;
			}
			return message;
		}
	}
}
