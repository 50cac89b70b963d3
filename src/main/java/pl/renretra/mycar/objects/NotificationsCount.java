/*
 * Reads a JSON reply with per-vehicle stop, alert and notice counts. Parse maps ResultCode first
 * and reads the vehicle id and the three counts only when it is OK. clone gives a separate copy
 * with the same five fields, and the enum's GetMessage gives a string resource id for the two
 * error codes.
 */
package pl.renretra.mycar.objects;

import org.json.JSONObject;

import pl.renretra.mycar.R;

public class NotificationsCount
{
	public NotificationsResultCode ResultCode = NotificationsResultCode.OK;
	public int IdVehicle;
	public int StopsCount;
	public int AlertsCount;
	public int NoticeCount;
	
	
	public NotificationsCount()
	{
		this.StopsCount = 0;
		this.AlertsCount = 0;
		this.NoticeCount = 0;
	}

	
	public boolean Parse(String json)
	{
		try
		{
			JSONObject jsonObj = new JSONObject(json);
			
			this.ResultCode = GetResultCode(jsonObj.getInt("ResultCode"));
			
			// On a non-OK code the counts and vehicle id keep their previous values, zero on a new
			// instance; if one count is missing, the counts before it are already overwritten when
			// Parse returns false.
			if (this.ResultCode == NotificationsResultCode.OK)
			{
				this.IdVehicle = jsonObj.getInt("IdVehicle");
				this.StopsCount = jsonObj.getInt("StopsCount");
				this.AlertsCount = jsonObj.getInt("AlertsCount");
				this.NoticeCount = jsonObj.getInt("NoticeCount");
			}
			
			return true;
		}
		catch (Exception e)
		{
			return false;
		}			
	}
	
	
	/**
	 * Only 0 to 2 are known; any other number returns null.
	 */
	private NotificationsResultCode GetResultCode(int rc)
	{
		NotificationsResultCode c = null;
		switch(rc)
		{
			case 0:
				c = NotificationsResultCode.OK;
				break;
			case 1:
				c = NotificationsResultCode.SessionNotFound;
				break;
			case 2:
				c = NotificationsResultCode.InternalError;
				break;
		}
		return c;
	}
	
	
	/**
	 * Builds a new instance and copies each field instead of calling Object.clone, so no Cloneable
	 * support is needed; all fields are primitives or an enum constant, so the copy shares nothing
	 * that can change.
	 */
	@Override
	public NotificationsCount clone()
	{
		NotificationsCount o = new NotificationsCount();
		
		o.ResultCode = this.ResultCode;
		o.IdVehicle = this.IdVehicle;
		o.StopsCount = this.StopsCount;
		o.AlertsCount = this.AlertsCount;
		o.NoticeCount = this.NoticeCount;
		
		return o;
	}
	
	
	public enum NotificationsResultCode
	{
		OK,
		SessionNotFound,
		InternalError;
		
		public int GetMessage()
		{
			// OK has no case and returns 0.
			int id = 0;
			
			switch(this)
			{
				case SessionNotFound:
					id = R.string.message_general_no_connection;
					break;
				case InternalError:
					id = R.string.message_general_internal_error;
					break;			
			}
			
			return id;
		}	
	
	
	}
}
