/*
 * Holds one route segment's ids, start and stop values, person, RFID and length, filled from a
 * JSON object by Parse.
 */
package pl.renretra.mycar.objects;

import org.json.JSONObject;

public class RouteSegment {
	public int IdRoute;
	public int Start;
	public int Stop;
	public int IdPerson;
	public long RFID;
	public Double RouteLength=Double.NaN;
	
	public boolean Parse(JSONObject jObj)
	{
		try
		{
			IdRoute=jObj.getInt("IdRoute");
			Start=jObj.getInt("Start");
			Stop=jObj.getInt("Stop");
			IdPerson=jObj.getInt("IdPerson");
			RFID=jObj.getLong("RFID");
			// Length is optional. optDouble yields NaN when the key is missing or not numeric, so
			// no exception is raised.
			RouteLength=jObj.optDouble("Length");
			return true;
		}
		catch (Exception ex)
		{
			return false;
		}
	}
	
}
