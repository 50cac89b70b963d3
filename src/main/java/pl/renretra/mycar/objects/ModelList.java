/*
 * Parses a JSON list of vehicle models and turns each model into display text. Parse reads
 * ResultCode and, only when it is OK, builds one VehicleModel per element of the List array. Each
 * model's GetName gives a one-line label and GetRange gives the entries of a year picker, with a
 * prompt entry first.
 */
package pl.renretra.mycar.objects;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.renretra.mycar.R;

public class ModelList 
{
	public ModelListResultCode ResultCode = ModelListResultCode.OK;
	/**
	 * Parse only appends, so calling it twice on one instance keeps the models from the first
	 * call.
	 */
	public ArrayList<VehicleModel> List = new ArrayList<VehicleModel>();
	
	public boolean Parse(String json)
	{
		try
		{
			JSONObject jsonObj = new JSONObject(json);
			
			this.ResultCode = GetResultCode(jsonObj.getInt("ResultCode"));
			
			if (ResultCode == ModelListResultCode.OK)
			{
				JSONArray pList = jsonObj.getJSONArray("List");
				
				for (int i = 0; i < pList.length(); i++)
				{
					JSONObject pObj = pList.getJSONObject(i);
					
					VehicleModel model = new VehicleModel();
					
					// The opt getters return 0, false or an empty string for a missing key, so an
					// incomplete element still becomes a model instead of failing the parse.
					model.IdMark = pObj.optInt("IdMark");
					model.IdModel = pObj.optInt("IdModel");
					model.Name = pObj.optString("Name");
					model.Generation = pObj.optString("Generation");
					model.StartProd = pObj.optInt("StartProd");
					model.StopProd = pObj.optInt("StopProd");
					model.HasOBD = pObj.optBoolean("HasOBD");
					model.ObdLocation = (byte)pObj.optInt("ObdLocation");
					model.Description = pObj.optString("Description");
					
					List.add(model);
				}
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
	private ModelListResultCode GetResultCode(int rc)
	{
		ModelListResultCode c = null;
		switch(rc)
		{
			case 0:
				c = ModelListResultCode.OK;
				break;
			case 1:
				c = ModelListResultCode.Empty;
				break;
			case 2:
				c = ModelListResultCode.InternalError;
				break;
		}
		return c;
	}
	
	
	public enum ModelListResultCode
	{
		OK,
		Empty,
		InternalError;
		
		public int GetMessage()
		{
			// Only InternalError has a message; OK and Empty both return 0.
			int id = 0;
			
			switch(this)
			{
				case InternalError:
					id = R.string.message_general_internal_error;
					break;					
			}
			
			return id;
		}	
	}
	
	
	/**
	 * Non-static inner class, so each instance is tied to the ModelList that created it in Parse.
	 */
	public class VehicleModel
	{
		public int IdMark;
		public int IdModel;
		public String Name;
		public String Generation;
		public int StartProd;
		public int StopProd;
		public boolean HasOBD;
		public byte ObdLocation;
		public String Description;
		
		public String GetName()
		{
			// Arguments are placed by index, so Generation comes after Name although it is passed
			// last. For example Name "Golf", Generation "VI", 2008 and 2012 give "Golf VI
			// (2008-2012)"; with StopProd 0 the third argument is just "-", giving "Golf VI
			// (2008-)".
			return String.format("%1$s %4$s (%2$d%3$s)", this.Name, this.StartProd, this.StopProd != 0 ? "-" + this.StopProd : "-", this.Generation);
		}
		
		public String[] GetRange()
		{
			
			Calendar cal = Calendar.getInstance();
			int currentYear = cal.get(Calendar.YEAR);
			// A model still in production ends at the current year, but never before StartProd.
			// For example StartProd 2030 and current year 2025 give 2030, so the range holds one
			// year instead of a negative count.
			int stopProd = this.StopProd == 0 ?  (currentYear < this.StartProd ? this.StartProd : currentYear) : this.StopProd;
			
			
			String[] years;
			
			// An unknown start year yields only the prompt entry, so the picker has nothing to
			// choose.
			if (this.StartProd == 0)
			{
				years = new String[]{"Wybierz rok produkcji"};
			}
			else
			{
				// Years are inclusive and index 0 holds the prompt. For example 2008 to 2012 gives
				// diff 5, an array of 6, and years 2008 to 2012 at indexes 1 to 5.
				int diff = stopProd - this.StartProd + 1;
				years = new String[diff + 1];
				years[0] = "Wybierz rok produkcji";
				
				for (int i = 0; i < diff; i++)
				{
					years[i + 1] = String.valueOf(this.StartProd + i);
				}
			}
			
			return years;
		}	
	}	
}
