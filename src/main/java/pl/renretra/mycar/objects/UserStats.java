/*
 * Holds one vehicle's user statistics for four periods. Parse fills it from a server JSON reply,
 * FromStream fills it from a binary stream, and ToStream writes it back. Parse maps the numeric
 * result code first and reads the vehicle fields and the four PeriodUserStat objects only when
 * that code is OK. ToStream and FromStream handle the same fields in the same order, so the two
 * must change together.
 */
package pl.renretra.mycar.objects;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.json.JSONObject;

import pl.renretra.mycar.R;

public class UserStats {
	public enum UserStatsResultCode
	{
		OK,
		SessionNotFound,
		InternalError,
		DataFail;
		
		/**
		 * OK falls to the default and returns 0, so there is no message resource for success.
		 */
		public int GetMessage()
		{
			switch(this)
			{
				case SessionNotFound:
					return R.string.message_general_no_connection;
				case InternalError:
					return R.string.message_general_internal_error;
				case DataFail:
					return R.string.message_data_fail;
				default:
					return 0;
			}
		}
	};
	
	public UserStatsResultCode ResultCode;
	public int IdVehicle;
	public int GenerateTime;
	public PeriodUserStat Yestarday;
	public PeriodUserStat Week;
	public PeriodUserStat Month;
	public PeriodUserStat ThreeMonth;
	
	/**
	 * ResultCode stays InternalError until Parse reads a code. The periods are created here so
	 * Parse and FromStream can fill them in place.
	 */
	public UserStats()
	{
		ResultCode = UserStatsResultCode.InternalError;
		Yestarday = new PeriodUserStat();
		Week = new PeriodUserStat();
		Month = new PeriodUserStat();
		ThreeMonth = new PeriodUserStat();
		GenerateTime = 0;
	}
	
	/**
	 * Integer division, so 200000 gives 2, and every value from 172800 to 259199 gives the same
	 * ID.
	 */
	public static int GetID(int mcTime)
	{
		return (mcTime / 86400);
	}
	
	/**
	 * Returns false when the JSON is malformed, a key is missing or any period fails to parse.
	 * Fields read before the failure keep their new values. A non-OK result code still returns
	 * true with only ResultCode changed.
	 */
	public boolean Parse(String json)
	{
		try
		{
			JSONObject jsonObj = new JSONObject(json);
			
			ResultCode = GetResultCode(jsonObj.getInt("ResultCode"));
			if(ResultCode == UserStatsResultCode.OK)
			{
				IdVehicle = jsonObj.getInt("IdVehicle");
				GenerateTime = jsonObj.getInt("GenerateTime");
				if(Yestarday.Parse(jsonObj.getJSONObject("Yestarday")) == false)
					return false;
				if(Week.Parse(jsonObj.getJSONObject("Week")) == false)
					return false;
				if(Month.Parse(jsonObj.getJSONObject("Month")) == false)
					return false;
				if(ThreeMonth.Parse(jsonObj.getJSONObject("ThreeMonth")) == false)
					return false;
			}
			
			return true;
		}
		catch (Exception e) 
		{	
			return false;
		}
	}
	
	/**
	 * Values other than 0 to 3 yield null.
	 */
	private UserStatsResultCode GetResultCode(int resultCodeValue)
	{
		UserStatsResultCode result = null;
		switch(resultCodeValue)
		{
			case 0:
				result = UserStatsResultCode.OK;
				break;
			case 1:
				result = UserStatsResultCode.SessionNotFound;
				break;
			case 2:
				result = UserStatsResultCode.InternalError;
				break;
			case 3:
				result = UserStatsResultCode.DataFail;
				break;
		}
		return result;
	}
	
	/**
	 * ResultCode is not written. The write order here is the stream format that FromStream reads
	 * back.
	 */
	public boolean ToStream(DataOutputStream out)
	{
		try
		{
			out.writeInt(IdVehicle);
			out.writeInt(GenerateTime);
			Yestarday.ToStream(out);
			Week.ToStream(out);
			Month.ToStream(out);
			ThreeMonth.ToStream(out);
			return true;
		}
		catch (Exception e1) {
			return false;
		}
	}
	
	public boolean FromStream(DataInputStream in)
	{
		try
		{
			IdVehicle = in.readInt();
			GenerateTime = in.readInt();
			Yestarday.FromStream(in);
			Week.FromStream(in);
			Month.FromStream(in);
			ThreeMonth.FromStream(in);
			return true;
		}
		catch (Exception e1) {
			return false;
		}
	}
	
	/**
	 * Scalar fields and the enum are copied directly, and each period is replaced by the result of
	 * its own clone().
	 */
	@Override
    public UserStats clone()
	{
		UserStats copy = new UserStats();
		
		copy.ResultCode = ResultCode;
		
		copy.IdVehicle = IdVehicle;
		copy.GenerateTime = GenerateTime;
		copy.Yestarday = Yestarday.clone();
		copy.Week = Week.clone();
		copy.Month = Month.clone();
		copy.ThreeMonth = ThreeMonth.clone();		
		
		return copy;
	}
}
