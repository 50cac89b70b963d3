/*
 * A geographic area that is handled as a circle: Points[0] is the centre and Points[1] a point on
 * the rim. Areas are read from JSON or a binary stream and written back to both. The address is
 * kept as one pipe-joined string, Postal|City|Street|Num, and split into four fields after every
 * read. Map bitmaps come from CachedMapsManager, keyed on the circle centre, so they need a
 * two-point circle.
 */
package pl.renretra.mycar.objects;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.renretra.mycar.cache_communication.CachedMapInfo;
import pl.renretra.mycar.cache_communication.CachedMapsManager;

public class Area {
	
	public enum AreaTypes {CircleArea,PolyLineArea,PolygonArea}
	
	/**
	 * Raw pipe-joined address as received; outgoing JSON rebuilds it from the four fields instead.
	 */
	protected String Address = "";
	public String Name;				//Mozna zmieniac
	public String Street = "";		//Nie zmieniać (Odpowiednik Address)
	public String Num = "";			//Nie zmieniać (Odpowiednik Address)
	public String Postal = "";		//Nie zmieniać (Odpowiednik Address)
	public String City = "";		//Nie zmieniać (Odpowiednik Address)
	public ArrayList<StopPoint> AreaStopList = new ArrayList<StopPoint>();	//Nie używać
	public int IdArea = 0;
	public boolean Monitoring = false;
	public ArrayList<AreaPoint> Points = new ArrayList<AreaPoint>(); //Liniowy ArrayList wszystkich punktów wchodzących w skład Areas
	public AreaTypes AreaType = AreaTypes.CircleArea;

	public Area()
	{
		// Seeds a two-point circle so a new area passes the circle checks below.
		Points.add(new AreaPoint(1, 51.480729, 21.126454));
		Points.add(new AreaPoint(2, 51.480729, 21.122405));
	}

	public Area(boolean monitoring)
	{
		this();
		Monitoring = monitoring;
	}

	public boolean Parse(JSONObject jObj)
	{
		try
		{
			IdArea = jObj.getInt("IdArea");
			AreaType = GetAreaType(jObj.getInt("AreaType"));
			Name = jObj.getString("Name");
			Address = jObj.getString("Address");
			Monitoring = jObj.getBoolean("Monitoring");

			JSONArray pList = jObj.getJSONArray("Points");
			// Cleared before refilling, so the default points are dropped; a failed point returns
			// false and leaves a partial list.
			Points.clear();
			for (int i=0; i<pList.length(); i++)
			{
				JSONObject pObj = pList.getJSONObject(i);
				AreaPoint p = new AreaPoint();
				if (!p.Parse(pObj)) return false;
				Points.add(p);
			}

			ParseAddress();
			return true;
		}
		catch (Exception e){return false;}
	}

	/**
	 * The -1 limit keeps trailing empty parts, so "00-001|City||" still gives 4 parts. Any other
	 * count leaves the fields unchanged and returns false. Callers ignore that result.
	 */
	private boolean ParseAddress()
	{
		if (!Address.equals(""))
		{
			String[] tmp = Address.split("\\|",-1);
			if (tmp.length != 4){return false;}
			Postal = tmp[0];
			City = tmp[1];
			Street = tmp[2];
			Num = tmp[3];
		}
		return true;

	}

	public String ToJSON()
	{
		try
		{
			JSONObject jObj = new JSONObject();
			jObj.put("IdArea", IdArea);
			jObj.put("Name", Name);
			jObj.put("AreaType", GetAreaType(AreaType));
			jObj.put("Address", FormatAddress());
			jObj.put("Monitoring", Monitoring);
			for (AreaPoint ap : Points) 
				{
					JSONObject pObj = ap.GetJSONObject();
					// With org.json, accumulate stores a single point as a plain object and only
					// turns the key into an array from the second point on. With no points the key
					// is absent.
					jObj.accumulate("Points", pObj);
				}
			return jObj.toString();
		} catch (Exception e) {return "";}
	}

	/**
	 * Needs a two-point circle; otherwise GetCenterPosition returns null and reading its latitude
	 * throws.
	 */
	public CachedMapInfo GetMapInfo()
	{
		LatLng ll = GetCenterPosition();
		CachedMapInfo mi = new CachedMapInfo(ll.latitude, ll.longitude);
		return mi;
	}
	
	public Bitmap GetLargeMap()
	{
		return CachedMapsManager.GetMap(GetMapInfo());	
	}
	
	public Bitmap GetSmallMap()
	{
		return CachedMapsManager.GetSmallMap(GetMapInfo());	
	}
	
	//return smaller map
	public Bitmap GetMap()
	{
		return GetSmallMap();
	}

	/**
	 * A null type is written as 3, the circle code.
	 */
	private int GetAreaType(AreaTypes aType)
	{
		int t = 3;
		if (aType == AreaTypes.CircleArea)	return 3;
		else if (aType == AreaTypes.PolyLineArea) 	return 4;
		else if (aType == AreaTypes.PolygonArea)		return 5;
		return t;
	}
	/**
	 * Codes other than 3, 4 and 5 yield null.
	 */
	private AreaTypes GetAreaType(int aType)
	{
		AreaTypes t = null;
		if (aType == 3)	return AreaTypes.CircleArea;
		else if (aType == 4) 	return AreaTypes.PolyLineArea;
		else if (aType == 5)		return AreaTypes.PolygonArea;
		return t;
	}

	private String FormatAddress()
	{
		return String.format("%s|%s|%s|%s", Postal, City, Street, Num);
	}

	//Zwraca punkt w centrum okręgu
	public LatLng GetCenterPosition() 
	{
		LatLng ll = null;
		if (AreaType == AreaTypes.CircleArea && Points.size() == 2)
		{
		AreaPoint ap = Points.get(0);
		ll = new LatLng(ap.Latitude, ap.Longitude);
		}
		return ll;
	}

	//Ustawia środek okręgu na podstawie LatLng
	public void SetPosition(LatLng position) throws Exception 
	{
		if (AreaType == AreaTypes.CircleArea && Points.size() == 2)
		{
		double r = this.getRadius();
		AreaPoint apc = Points.get(0);
		apc.Latitude = position.latitude;
		apc.Longitude = position.longitude;
		AreaPoint apr = Points.get(1);
		apr.Longitude = apc.Longitude;
		apr.Latitude = apc.Latitude + GetRadiusDegree(r);
		}
		else throw new Exception("Nieobsługiwany typ obszaru");
	}

	//Przelicza promień okręgu na stopnie
	private double GetRadiusDegree(double r)
	{
		// Linear scale, e.g. r = 200 gives 0.0018 degrees of latitude.
		return 0.0009 * (r/100);
	}

	public double getRadius() throws Exception 
	{
		if (AreaType != AreaTypes.CircleArea || Points.size() != 2) throw new Exception("Nieobsługiwany typ obszaru");
		AreaPoint apc = Points.get(0);
		AreaPoint apr = Points.get(1);
		double r = APIUtil.CalcLen(apc.Latitude, apc.Longitude, apr.Latitude, apr.Longitude);
		// Floors tiny or zero radii so the result never drops below 0.00009.
		if (r<0.00009) r = 0.00009;
		return r;
	}

	/**
	 * Produces "Street Num, Postal City", e.g. "Main 5, 00-001 Town"; it returns an empty string
	 * when all four parts are empty.
	 */
	public String GetAddress()
	{
		String s = "";
		if (!City.equals("") || !Street.equals("") || !Postal.equals("") || !Num.equals(""))
		{
			StringBuilder address = new StringBuilder();
			if (Street != null) address.append(Street);
			if (Num != null && !Num.equals("")) address.append(" " + Num);
			if (Postal != null && !Postal.equals("")) address.append(address.length()>0? ", "+Postal : Postal);
			if (City != null && !City.equals("")) address.append(" "+City);
			s = address.toString();
		}
		return s;
	}

	/**
	 * Gives "Main 5"; with an empty Street only Num is returned.
	 */
	public String GetStreet()
	{
		StringBuilder address = new StringBuilder();
		if (Street != null && !Street.equals("")) address.append(Street +" ");
		if (Num != null) address.append(Num);
		return address.toString();
	}
	
	/**
	 * Field order must match FromStream. A null Name throws and yields false. Failures reported by
	 * individual points are not checked.
	 */
	public boolean ToStream(DataOutputStream out) {
		try{
			out.writeInt(IdArea);
			out.writeInt(GetAreaType(AreaType));
			out.writeUTF(Name);
			out.writeUTF(Address);
			out.writeBoolean(Monitoring);
			out.writeInt(Points.size());
			for (int i=0;i<Points.size();i++)
				Points.get(i).ToStream(out);
			return true;
		}catch (Exception e){return false;}
	}
	public boolean FromStream(DataInputStream in) {
		try{
			IdArea = in.readInt();
			AreaType = GetAreaType(in.readInt());
			Name = in.readUTF();
			Address = in.readUTF();
			Monitoring = in.readBoolean();
			
			int size = in.readInt();
			Points.clear();
			for (int i=0;i<size;i++)
			{
				AreaPoint ap = new AreaPoint();
				ap.FromStream(in);
				Points.add(ap);
			}
			
			// Re-derives Street, Num, Postal and City, which the stream does not store separately.
			ParseAddress();
			return true;
		}catch (Exception e){return false;}
	}

	//return new, deep copy of object
	@Override
	public Area clone() 
	{
		// The constructor's default points are cleared below, so only cloned points remain.
		Area o = new Area();
		o.IdArea = IdArea;
		o.AreaType = AreaType;
		o.Name = Name;
		o.Address = Address;
		o.Monitoring = Monitoring;
		o.Street = Street;
		o.Num = Num;
		o.Postal = Postal;
		o.City = City;
		o.Points.clear();
		for (int i=0;i<Points.size();i++)
			o.Points.add(Points.get(i).clone());
		return o;
	}

	//sprawdza czy punkt zawiera się w obszarze
	public boolean Contains(LatLng position) {
		try{
			double radius = APIUtil.GetDistanceBetween(Points.get(0).getPosition(), Points.get(1).getPosition());
			double distance = APIUtil.GetDistanceBetween(position, Points.get(0).getPosition());
			// Strict comparison, so a point exactly on the rim is outside. Fewer than two points
			// throws, which is reported as false.
			return distance < radius;
		}catch(Exception e){return false;}
	}

	//zwraca długość promienia obszaru
	public double GetCircleRadius() {
		// Unlike getRadius, there is no type check and no minimum; fewer than two points throws.
		return APIUtil.GetDistanceBetween(Points.get(0).getPosition(), Points.get(1).getPosition());
	}

};
