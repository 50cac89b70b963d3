/*
 * Holds a report layout: row and header heights, a name and title, optional default text colors
 * and fonts, and a list of columns. Parse fills it from JSON text, except for two sentinel strings
 * that only set ResultCode. ToStream and FromStream write and read the same fields in one fixed
 * order, with a presence flag before each optional nested object. The nested Column, Header, Cell,
 * TextColor and Font classes each repeat the Parse, ToStream, FromStream and clone pattern, and
 * the outer methods call them in turn. clone builds deep copies of the nested objects.
 */
package pl.renretra.mycar.objects;

import android.graphics.Color;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportConfig {
	public enum GetFileResultCode {
		OK,
		FileNotFound,
		InternalError
	}
	/**
	 * Starts as InternalError and is changed only by Parse; FromStream does not restore it and
	 * clone does not copy it.
	 */
	public GetFileResultCode ResultCode=GetFileResultCode.InternalError;
	
	public int RowHeight;
	public int HdrHeight;
	public String Name;
	public String Title;
	public TextColor CellTextColor;
	public TextColor HdrTextColor;
	public Font CellFont;
	public Font HdrFont;
	
	public ArrayList<Column> ColumnArray=new ArrayList<ReportConfig.Column>();
	
	/**
	 * One report column: its width, id, visibility, and an optional header and cell style.
	 */
	public class Column
	{
		public int Width;
		public int ColumnID;
		public boolean Visible;
		public Header Header;
		public Cell Cell;
		
		/**
		 * Width, ColumnID and Visible are required, so a missing key throws JSONException to the
		 * caller. Header and Cell stay null when their keys are absent or not objects.
		 */
		public void Parse(JSONObject jObj) throws JSONException
		{
			Width=jObj.getInt("Width");
			ColumnID=jObj.getInt("ColumnID");
			Visible=jObj.getBoolean("Visible");

			JSONObject tmp;
			tmp=jObj.optJSONObject("Header");
			if (tmp!=null)
			{
				Header=new Header();
				Header.Parse(tmp);
			}
			tmp=jObj.optJSONObject("Cell");
			if (tmp!=null)
			{
				Cell=new Cell();
				Cell.Parse(tmp);
			}
		}
		public boolean ToStream(DataOutputStream out)
		{
			try
			{
				out.writeInt(Width);
				out.writeInt(ColumnID);
				out.writeBoolean(Visible);
				
				// Each optional object is preceded by a flag so FromStream knows whether to read
				// it. Header comes before Cell here, and FromStream must keep that order.
				out.writeBoolean(Header!=null);
				if (Header!=null)
					Header.ToStream(out);
				out.writeBoolean(Cell!=null);
				if (Cell!=null)
					Cell.ToStream(out);

				return true;
			}
			catch (Exception ex)
			{
				return false;
			}
		}
		public boolean FromStream(DataInputStream in)
		{
			try
			{
				Width=in.readInt();
				ColumnID=in.readInt();
				Visible=in.readBoolean();
				
				// Reads the flags in the order ToStream wrote them. A false flag leaves the field
				// as it was.
				boolean tmp= in.readBoolean();
				if (tmp)
				{
					Header=new Header();
					Header.FromStream(in);
				}
				
				tmp=in.readBoolean();
				if (tmp)
				{
					Cell=new Cell();
					Cell.FromStream(in);
				}
				
				return true;
			}
			catch (Exception ex)
			{
				return false;
			}
		}
		/**
		 * Builds a new Column instead of calling Object.clone. Header and Cell are cloned, so the
		 * copy shares no mutable nested object with this one.
		 */
		public Column clone()
		{
			Column copy = new Column();
			copy.Width=Width;
			copy.ColumnID=ColumnID;
			copy.Visible=Visible;
			if (Header!=null)
				copy.Header=Header.clone();
			if (Cell!=null)
				copy.Cell=Cell.clone();
			return copy;
		}
	}
	
	public class Header
	{
		public int Align;
		public String Title;
		
		public void Parse(JSONObject jObj) throws JSONException
		{
			// Align is optional. When the key is missing or JSON null, Align keeps its current
			// value, which is 0 for a new Header. Title is required.
			if (! jObj.isNull("Align"))
				Align=jObj.getInt("Align");
			Title=jObj.getString("Title");
		}
		public boolean ToStream(DataOutputStream out)
		{
			try
			{
				out.writeInt(Align);
				// writeUTF throws NullPointerException for a null Title. The catch turns that into
				// a false result.
				out.writeUTF(Title);
				return true;
			}
			catch (Exception ex)
			{
				return false;
			}
		}
		public boolean FromStream(DataInputStream in)
		{
			try
			{
				Align=in.readInt();
				Title=in.readUTF();
				return true;
			}
			catch (Exception ex)
			{
				return false;
			}
		}
		
		public Header clone()
		{
			Header copy = new Header();
			copy.Align=Align;
			copy.Title=Title;
			return copy;
		}		
	}
	
	public class Cell
	{
		public int Align;
		public int CellType;
		public Font Font;
		public TextColor TextColor;
		
		/**
		 * Align is optional, as in Header. CellType is required. Font and TextColor are created
		 * only when their keys hold objects.
		 */
		public void Parse(JSONObject jObj) throws JSONException
		{
			if (! jObj.isNull("Align"))
				Align=jObj.getInt("Align");
			CellType=jObj.getInt("CellType");
			JSONObject tmp;
			tmp=jObj.optJSONObject("Font");
			if (tmp!=null)
			{
				Font=new Font();
				Font.Parse(tmp);
			}
			tmp=jObj.optJSONObject("TextColor");
			if (tmp!=null)
			{
				TextColor=new TextColor();
				TextColor.Parse(tmp);
			}		
		}
		public boolean ToStream(DataOutputStream out)
		{
			try
			{
				out.writeInt(Align);
				out.writeInt(CellType);
				// Font is flagged and written before TextColor, which FromStream relies on.
				out.writeBoolean(Font!=null);
				if (Font!=null)
					Font.ToStream(out);
				out.writeBoolean(TextColor!=null);
				if (TextColor!=null)
					TextColor.ToStream(out);
				return true;
			}
			catch (Exception ex)
			{
				return false;
			}
		}
		public boolean FromStream(DataInputStream in)
		{
			try
			{
				Align=in.readInt();
				CellType=in.readInt();
				boolean tmp= in.readBoolean();
				if (tmp)
				{
					Font=new Font();
					Font.FromStream(in);
				}
				tmp=in.readBoolean();
				if (tmp)
				{
					TextColor=new TextColor();
					TextColor.FromStream(in);
				}
				return true;
			}
			catch (Exception ex)
			{
				return false;
			}
		}
		public Cell clone()
		{
			Cell copy = new Cell();
			copy.Align=Align;
			copy.CellType=CellType;
			if (Font!=null)
				copy.Font=Font.clone();
			if (TextColor!=null)
				copy.TextColor=TextColor.clone();
			return copy;
		}
	}
	
	public class TextColor
	{
		public int Green;
		/**
		 * Defaults to 255, fully opaque, so a JSON color without Alpha is drawn opaque.
		 */
		public int Alpha=255;
		public int Blue;
		public int Red;
		
		public void Parse(JSONObject jObj) throws JSONException
		{
			Green=jObj.getInt("Green");
			Blue=jObj.getInt("Blue");
			Red=jObj.getInt("Red");
			// opt returns null only for a missing key, so in that case Alpha keeps 255. The three
			// color channels are required.
			if (jObj.opt("Alpha")!=null)
				Alpha=jObj.getInt("Alpha");
		}
		public boolean ToStream(DataOutputStream out)
		{
			try
			{
				// The stream order is Green, Alpha, Blue, Red, not ARGB. FromStream must read it
				// in this same order.
				out.writeInt(Green);
				out.writeInt(Alpha);
				out.writeInt(Blue);
				out.writeInt(Red);
				return true;
			}
			catch (Exception ex)
			{
				return false;
			}
		}
		public boolean FromStream(DataInputStream in)
		{
			try
			{
				Green=in.readInt();
				Alpha=in.readInt();
				Blue=in.readInt();
				Red=in.readInt();
				return true;
			}
			catch (Exception ex)
			{
				return false;
			}
		}
		public TextColor clone()
		{
			TextColor copy = new TextColor();
			copy.Green=Green;
			copy.Alpha=Alpha;
			copy.Blue=Blue;
			copy.Red=Red;
			return copy;
		}
		/**
		 * Packs the channels into an Android color int. For example, Alpha 255, Red 255, Green 0
		 * and Blue 0 give 0xFFFF0000.
		 */
		public int GetColor()
		{
			return Color.argb(Alpha, Red, Green, Blue);
		}
		
	}
	
	public class Font
	{
		public int Size;
		public String Name;
		
		/**
		 * Both keys are required, so a missing one throws JSONException.
		 */
		public void Parse(JSONObject jObj) throws JSONException
		{
			Size=jObj.getInt("Size");
			Name=jObj.getString("Name");
		}
		public boolean ToStream(DataOutputStream out)
		{
			try
			{
				out.writeInt(Size);
				out.writeUTF(Name);
				return true;
			}
			catch (Exception ex)
			{
				return false;
			}
		}
		public boolean FromStream(DataInputStream in)
		{
			try
			{
				Size=in.readInt();
				Name=in.readUTF();
				return true;
			}
			catch (Exception ex)
			{
				return false;
			}
		}
		public Font clone()
		{
			Font copy = new Font();
			copy.Size=Size;
			copy.Name=Name;
			return copy;
		}
		
	}
	
	/**
	 * Parse never sets this. It is carried only through ToStream, FromStream and clone.
	 */
	public String FullFileName="";
	/**
	 * The text "-1" maps to InternalError and "-2" to FileNotFound, and both return true without
	 * parsing. Any other text is parsed as JSON. A null argument throws inside the try, so the
	 * method returns false and leaves ResultCode unchanged.
	 */
	public boolean Parse(String json)
	{
		try
		{
			if (json.equals("-1"))
				ResultCode=GetFileResultCode.InternalError;
			else if(json.equals("-2"))
				ResultCode=GetFileResultCode.FileNotFound;
			else
			{
				// ResultCode is set to OK before the JSON is read. If parsing then fails, the
				// method returns false while ResultCode already reads OK, so callers must check
				// the return value.
				ResultCode=GetFileResultCode.OK;
				JSONObject jsonObj = new JSONObject(json);
				// These four keys are required. Fields assigned before a failing key keep their
				// new values.
				RowHeight= jsonObj.getInt("RowHeight");
				HdrHeight=jsonObj.getInt("HdrHeight");
				Name=jsonObj.getString("Name");
				Title=jsonObj.getString("Title");
				JSONObject tmp;
				
				tmp=jsonObj.optJSONObject("CellTextColor");
				if (tmp!=null)
				{
					CellTextColor=new TextColor();
					CellTextColor.Parse(tmp);
				}
				
				tmp=jsonObj.optJSONObject("HdrTextColor");
				if (tmp!=null)
				{
					HdrTextColor=new TextColor();
					HdrTextColor.Parse(tmp);
				}	
				
				tmp=jsonObj.optJSONObject("CellFont");
				if (tmp!=null)
				{
					CellFont=new Font();
					CellFont.Parse(tmp);
				}
				
				tmp=jsonObj.optJSONObject("HdrFont");
				if (tmp!=null)
				{
					HdrFont=new Font();
					HdrFont.Parse(tmp);
				}
								
				// The list is cleared first, so calling Parse again replaces the columns instead
				// of adding to them. ColumnArray is a required key.
				ColumnArray.clear();
				JSONArray cList = jsonObj.getJSONArray("ColumnArray");
				for (int i=0; i< cList.length(); i++)
				{
					Column c=new Column();
					c.Parse(cList.getJSONObject(i));
					ColumnArray.add(c);
					
				}
			}
			return true;
		}
		catch (Exception ex)
		{
			return false;
		}
	}
	
	/**
	 * The write order is heights, Name, Title, then four flagged optional objects, the column
	 * count, each column, and FullFileName last. A null Name, Title or FullFileName makes writeUTF
	 * throw, and the method returns false.
	 */
	public boolean ToStream(DataOutputStream out)
	{
		try
		{
			out.writeInt(RowHeight);
			out.writeInt(HdrHeight);
			out.writeUTF(Name);
			out.writeUTF(Title);
			
			out.writeBoolean(CellTextColor!=null);
			if (CellTextColor!=null)
				CellTextColor.ToStream(out);
			
			out.writeBoolean(HdrTextColor!=null);
			if (HdrTextColor!=null)
				HdrTextColor.ToStream(out);
			
			out.writeBoolean(CellFont!=null);
			if (CellFont!=null)
				CellFont.ToStream(out);
			
			out.writeBoolean(HdrFont!=null);
			if (HdrFont!=null)
				HdrFont.ToStream(out);
			
			// The count prefix tells FromStream how many Column records follow.
			out.writeInt(ColumnArray.size());
			for (int i=0; i<ColumnArray.size();i++)
				ColumnArray.get(i).ToStream(out);
			
			out.writeUTF(FullFileName);
			
			return true;
		}
		catch (Exception ex)
		{
			return false;
		}
	}
	
	/**
	 * Mirrors ToStream field by field. Any change to the layout must be made in both methods.
	 */
	public boolean FromStream(DataInputStream in)
	{
		try
		{
			RowHeight=in.readInt();
			HdrHeight=in.readInt();
			Name=in.readUTF();
			Title=in.readUTF();
			boolean tmp;
			tmp=  in.readBoolean();
			if (tmp)
			{
				CellTextColor=new TextColor();
				CellTextColor.FromStream(in);
			}
			tmp=in.readBoolean();
			if (tmp)
			{
				HdrTextColor=new TextColor();
				HdrTextColor.FromStream(in);
			}
			
			tmp=in.readBoolean();
			if (tmp)
			{
				CellFont=new Font();
				CellFont.FromStream(in);
			}
			
			tmp=in.readBoolean();
			if (tmp)
			{
				HdrFont=new Font();
				HdrFont.FromStream(in);
			}	
			
			// Columns are appended to whatever ColumnArray already holds; it is not cleared here.
			int size=in.readInt();
			for (int i=0;i<size;i++)
			{
				Column c=new Column();
				c.FromStream(in);
				ColumnArray.add(c);
			}
			
			FullFileName=in.readUTF();
			
			return true;
		}
		catch (Exception ex)
		{
			return false;
		}
	}
	
	/**
	 * The copy gets cloned nested objects and a new Column for each entry. ResultCode is not
	 * copied, so the copy keeps its default InternalError.
	 */
	public ReportConfig clone()
	{
		ReportConfig copy = new ReportConfig();
		copy.HdrHeight=HdrHeight;
		copy.RowHeight=RowHeight;
		copy.Name=Name;
		copy.Title=Title;
		if (CellTextColor!=null)
			copy.CellTextColor=CellTextColor.clone();
		if (HdrTextColor!=null)
			copy.HdrTextColor=HdrTextColor.clone();
		if (CellFont!=null)
			copy.CellFont=CellFont.clone();
		if (HdrFont!=null)
			copy.HdrFont=HdrFont.clone();
		for (int i=0;i<ColumnArray.size();i++)
			copy.ColumnArray.add(ColumnArray.get(i).clone());
		copy.FullFileName=FullFileName;
		return copy;
	}
}
