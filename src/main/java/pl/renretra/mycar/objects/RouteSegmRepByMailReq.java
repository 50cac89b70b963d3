package pl.renretra.mycar.objects;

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
			// With accumulate, a single value is stored plain and two or more become an array. An
			// empty VisibleCols leaves the key out.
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
