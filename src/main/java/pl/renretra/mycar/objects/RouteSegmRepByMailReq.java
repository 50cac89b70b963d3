package pl.renretra.mycar.objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class RouteSegmRepByMailReq {
	public String Email;
	public int From;
	public int To;
	public int[] VisibleCols;
	public String ToJSON()
	{
		try
		{
			String s="";
			JSONObject jObj = new JSONObject();
			jObj.put("Email", Email);
			jObj.put("From", From);
			jObj.put("To", To);
			// The columns are always sent as an array, also with one column or none.
			jObj.put("VisibleCols", new JSONArray());
			for (int cc:VisibleCols)
				jObj.accumulate("VisibleCols", cc);
			
			s=jObj.toString();
			return s;
		}
		catch (Exception ex)
		{
			return "";
		}
	}
}
