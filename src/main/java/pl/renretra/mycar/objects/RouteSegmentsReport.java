/*
 * Holds a segment report: a vehicle id, a template string, rows of text cells, and optional
 * RouteSegment records. Parse fills it from JSON and reads the body only when the result code maps
 * to OK. ToStream and FromStream save and restore only IdVehicle and the text rows, in matching
 * order. clone copies each row into a new list.
 */
package pl.renretra.mycar.objects;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.renretra.mycar.R;

public class RouteSegmentsReport {

	public enum RouteSegmentsResultCode
	{
		OK,
		SessionNotFound,
		InternalError,
		DataFail;	
		
		/**
		 * Returns 0 for OK, meaning no message resource.
		 */
		public int GetMessage()
		{
			switch (this)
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
		
	}
	
	public int IdVehicle;
	public RouteSegmentsResultCode ResultCode=RouteSegmentsResultCode.InternalError;
	public String ReportTemplate="";
	public ArrayList<ArrayList<String>> Segments=new ArrayList<ArrayList<String>>();
	public ArrayList<RouteSegment> RouteSegments=new ArrayList<RouteSegment>();
	
	public boolean Parse(String json)
	{
		try
		{
			JSONObject jsonObj = new JSONObject(json);
			ResultCode=GetResultCode(jsonObj.getInt("ResultCode"));
			// For any other code, including an unknown code mapped to null, the old data is left
			// as it was and Parse still returns true.
			if(ResultCode==RouteSegmentsResultCode.OK)
			{
				IdVehicle=jsonObj.getInt("IdVehicle");
				ReportTemplate=jsonObj.getString("ReportTemplate");
				Segments.clear();
				// Each element of Segments must itself be an array. Each inner array becomes one
				// row of strings.
				JSONArray rList = jsonObj.getJSONArray("Segments");
				for (int i=0; i< rList.length(); i++)
				{
					ArrayList<String> rec=new ArrayList<String>();
					JSONArray fList=rList.getJSONArray(i);
					for (int j=0; j<fList.length(); j++)
						rec.add(fList.getString(j));
					Segments.add(rec);
				}
				
				RouteSegments.clear();
				
				// RouteSegments is optional. The first segment that fails to parse stops the
				// method with false, and the segments already added stay in the list.
				JSONArray sList=jsonObj.optJSONArray("RouteSegments");
				
				if (sList!=null)
				{
					for (int i=0;i<sList.length();i++)
					{
						RouteSegment s=new RouteSegment();
						if (!s.Parse(sList.getJSONObject(i)))
							return false;
						RouteSegments.add(s);
					}
				}						
			}
			return true;
					
		}
		catch (Exception ex)
		{
			return false;
		}
	}
	
	private RouteSegmentsResultCode GetResultCode(int rc)
	{
		switch (rc)
		{
			case 0:
				return RouteSegmentsResultCode.OK;
			case 1:
				return RouteSegmentsResultCode.SessionNotFound;
			case 2:
				return RouteSegmentsResultCode.InternalError;
			case 3:
				return RouteSegmentsResultCode.DataFail;
			default:
				return null;
		}
	}
	
	/**
	 * Each row is written as its cell count followed by its cells. For example, rows
	 * [["a","b"],["c"]] become 2, 2, a, b, 1, c. ReportTemplate, ResultCode and RouteSegments are
	 * not written.
	 */
	public boolean ToStream(DataOutputStream out)
	{
		try
		{
			out.writeInt(IdVehicle);

			out.writeInt(Segments.size());
			for (int i=0; i<Segments.size(); i++)
			{
				ArrayList<String> row=Segments.get(i);
				out.writeInt(row.size());
				for (int j=0; j<row.size(); j++)
					out.writeUTF(row.get(j));
			}
			return true;
		}
		catch (Exception ex)
		{
			return false;
		}
	}
	
	/**
	 * Clears Segments before reading, so restoring replaces the rows instead of appending to them.
	 */
	public boolean FromStream(DataInputStream in)
	{
		try
		{
			IdVehicle=in.readInt();

			int size=in.readInt();
			Segments.clear();
			for (int i=0;i<size;i++)
			{
				ArrayList<String> row=new ArrayList<String>();
				int rSize=in.readInt();
				for (int j=0;j<rSize;j++)
					row.add(in.readUTF());
				Segments.add(row);
			}
			
			return true;
		}
		catch (Exception ex)
		{
			return false;
		}
	}
	
	/**
	 * Each row is copied into a new list, so editing a copy's row leaves the original untouched.
	 * RouteSegments is not copied, and the copy's list starts empty.
	 */
	public RouteSegmentsReport clone()
	{
		RouteSegmentsReport copy = new RouteSegmentsReport();
		copy.IdVehicle=IdVehicle;
		copy.ReportTemplate=ReportTemplate;
		copy.ResultCode=ResultCode;
		
		for (int i=0; i<Segments.size(); i++)
		{
			ArrayList<String> row=Segments.get(i);
			ArrayList<String> rNew=new ArrayList<String>();

			rNew.addAll(row);
			
			copy.Segments.add(rNew);
		}
		
		return copy;
		
	}	

}
