package webservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the stand-in for the app's web service (see StandInService): one vehicle's state. The
 * persons, areas and triggers are kept as the JSON objects the service sends; the recorded trips
 * of the data file are expanded here into samples, and stops, alarms, notices, area notices and
 * statistics are derived from those samples.
 */
public class Vehicle
{
	/** One recorded sample. Speed in 0.1 km/h, voltage in 0.1 V, coordinates in micro-degrees. */
	static class Rec
	{
		int T, Lat, Lon, Limit, Speed, Rpm, Volt, Temp, EngTemp, Ign, Sats, Gsm, Dir;
		long RFID;
		String Street, City;
	}

	/** One trip: samples First..Last of Recs. */
	static class Trip
	{
		int Id, Start, Stop, First, Last;
		long RFID;
		boolean Live;
	}

	/** A derived alarm, notice or area notice, delivered once. */
	static class Ev
	{
		String Key;
		int Kind;
		int Time;
		JSONObject Json;
	}

	static final int DT = 10;

	public final String SN;
	public final int Id;
	/** The vehicle's part of the data file, kept up to date: persons, areas, triggers, mark, model, year, ss. */
	public final JSONObject Json;
	public final Map<Integer, byte[]> Photos = new HashMap<Integer, byte[]>();
	final List<Rec> Recs = new ArrayList<Rec>();
	final List<Trip> Trips = new ArrayList<Trip>();
	/** Change logs {seq, id, op}: op 1 add, 2 modify, 3 delete. */
	final List<int[]> AreaLog = new ArrayList<int[]>(), PersonLog = new ArrayList<int[]>();
	int Seq = 1;
	int SsSince;
	final Set<String> Delivered = new HashSet<String>();
	final Map<String, Integer> EventIds = new HashMap<String, Integer>();
	final Map<Integer, Integer> TriggerCreated = new HashMap<Integer, Integer>();

	Vehicle(JSONObject json, JSONObject data, int now) throws Exception
	{
		Json = json;
		SN = json.getString("sn");
		Id = json.getInt("id");
		SsSince = now;
		JSONObject ph = json.optJSONObject("photos");
		if (ph != null)
		{
			for (java.util.Iterator<String> it = ph.keys(); it.hasNext();)
			{
				String k = it.next();
				Photos.put(Integer.parseInt(k), Png.Photo(Integer.parseInt(ph.getString(k).substring(1), 16)));
			}
		}
		Expand(json.getJSONArray("trips"), data, now);
	}

	JSONArray Persons() throws Exception { return Json.getJSONArray("persons"); }
	JSONArray Areas() throws Exception { return Json.getJSONArray("areas"); }
	JSONArray Triggers() throws Exception { return Json.getJSONArray("triggers"); }

	static JSONObject Find(JSONArray a, String key, long id) throws Exception
	{
		for (int i = 0; i < a.length(); i++)
			if (a.getJSONObject(i).getLong(key) == id) return a.getJSONObject(i);
		return null;
	}

	static void Remove(JSONArray a, String key, long id) throws Exception
	{
		for (int i = 0; i < a.length(); i++)
			if (a.getJSONObject(i).getLong(key) == id) { a.remove(i); return; }
	}

	/** Puts o in place of the item with the same id; false when there is none. */
	static boolean Replace(JSONArray a, String key, JSONObject o) throws Exception
	{
		for (int i = 0; i < a.length(); i++)
			if (a.getJSONObject(i).getLong(key) == o.getLong(key)) { a.put(i, o); return true; }
		return false;
	}

	static int NextId(JSONArray a, String key) throws Exception
	{
		int m = 0;
		for (int i = 0; i < a.length(); i++) m = Math.max(m, a.getJSONObject(i).getInt(key));
		return m + 1;
	}

	void Log(List<int[]> log, int id, int op)
	{
		log.add(new int[] { ++Seq, id, op });
	}

	/** The changes after seq from, the newest op per id only, in log order. */
	JSONArray Changes(List<int[]> log, int from) throws Exception
	{
		Map<Integer, int[]> last = new HashMap<Integer, int[]>();
		for (int[] e : log) if (e[0] > from) last.put(e[1], e);
		JSONArray a = new JSONArray();
		for (int[] e : log)
			if (last.get(e[1]) == e) a.put(new JSONObject().put("ID", e[1]).put("Op", e[2]));
		return a;
	}

	int PersonIdByRFID(long rfid) throws Exception
	{
		if (rfid <= 0) return 0;
		JSONObject p = Find(Persons(), "RFID", rfid);
		return p == null ? 0 : p.getInt("ID");
	}

	String DriverName(long rfid) throws Exception
	{
		JSONObject p = rfid > 0 ? Find(Persons(), "RFID", rfid) : null;
		return p == null ? "?" : p.getString("FirstName") + " " + p.getString("LastName");
	}

	/** Number of samples recorded up to now. */
	int Visible(int now)
	{
		int n = 0;
		while (n < Recs.size() && Recs.get(n).T <= now) n++;
		return n;
	}

	// Trips ---------------------------------------------------------------------------------

	private void Expand(JSONArray trips, JSONObject data, int now) throws Exception
	{
		int today = now / 86400;
		List<Trip> accepted = new ArrayList<Trip>();
		List<List<Rec>> recs = new ArrayList<List<Rec>>();
		// the trip still driving goes first, so that the others give way to it
		for (int pass = 0; pass < 2; pass++)
		{
			for (int i = 0; i < trips.length(); i++)
			{
				JSONArray a = trips.getJSONArray(i);
				String s = a.getString(1);
				boolean live = s.startsWith("-");
				if (live != (pass == 0)) continue;
				String[] hm = s.replace("-", "").split(":");
				int secs = Integer.parseInt(hm[0]) * 3600 + Integer.parseInt(hm[1]) * 60;
				int dayStart = (today - a.getInt(0)) * 86400;
				int start = live ? Math.max(dayStart + 60, now - secs) : dayStart + secs;
				Trip t = new Trip();
				t.Live = live;
				t.Start = start;
				t.RFID = a.getLong(4);
				List<Rec> r = Drive(data.getJSONArray("routes").getJSONObject(a.getInt(2)), data.getJSONObject("cities"), a.getInt(3) == 1,
					start, t.RFID, a.getDouble(5), a.optDouble(6, 12.0));
				t.Stop = r.get(r.size() - 1).T;
				if (!live && t.Stop > now) continue;
				boolean free = true;
				for (Trip o : accepted) if (t.Start <= o.Stop + 60 && t.Stop + 60 >= o.Start) free = false;
				if (!free) continue;
				int at = 0;
				while (at < accepted.size() && accepted.get(at).Start < t.Start) at++;
				accepted.add(at, t);
				recs.add(at, r);
			}
		}
		for (int i = 0; i < accepted.size(); i++)
		{
			Trip t = accepted.get(i);
			t.Id = i + 1;
			t.First = Recs.size();
			Recs.addAll(recs.get(i));
			t.Last = Recs.size() - 1;
			Trips.add(t);
		}
	}

	/** Drives a route from start, a sample every DT seconds, at about pace times its speed limits. */
	private static List<Rec> Drive(JSONObject route, JSONObject cities, boolean reverse, int start, long rfid, double pace, double startVolt) throws Exception
	{
		JSONArray pts = route.getJSONArray("pts");
		int n = pts.length();
		double[] lat = new double[n], lon = new double[n], cum = new double[n];
		int[] limit = new int[n];
		String[] street = new String[n], city = new String[n];
		String c = route.getString("city");
		for (int i = 0; i < n; i++)
		{
			JSONArray p = pts.getJSONArray(i);
			c = p.optString(4, c);
			int j = reverse ? n - 1 - i : i;
			lat[j] = p.getDouble(0);
			lon[j] = p.getDouble(1);
			street[j] = p.getString(3);
			city[j] = c;
			// the limit belongs to the leg that starts at this point
			if (reverse) { if (j > 0) limit[j - 1] = p.getInt(2); } else limit[j] = p.getInt(2);
		}
		for (int i = 1; i < n; i++) cum[i] = cum[i - 1] + Dist(lat[i - 1], lon[i - 1], lat[i], lon[i]);
		double total = cum[n - 1], s = 0, v = 0;
		List<Rec> out = new ArrayList<Rec>();
		for (int k = 0, t = start;; k++, t += DT)
		{
			int leg = 0;
			while (leg < n - 2 && cum[leg + 1] <= s) leg++;
			double f = Math.min(1, (s - cum[leg]) / (cum[leg + 1] - cum[leg]));
			boolean end = s >= total;
			double kmh = end ? 0 : v * 3.6;
			int gear = Math.max(1, Math.min(6, 1 + (int)(kmh / 22)));
			Rec r = new Rec();
			r.T = t;
			r.Lat = (int)Math.round((lat[leg] + f * (lat[leg + 1] - lat[leg])) * 1e6);
			r.Lon = (int)Math.round((lon[leg] + f * (lon[leg + 1] - lon[leg])) * 1e6);
			r.Limit = limit[leg];
			r.Speed = (int)Math.round(kmh * 10);
			r.Ign = end ? 0 : 1;
			r.Rpm = end ? 0 : kmh < 3 ? 800 : 750 + (int)(kmh * 110 / gear);
			r.Volt = k == 0 ? (int)Math.round(startVolt * 10) : end ? 124 : 141 - k % 3;
			r.Temp = AirTemp(t);
			r.EngTemp = (int)Math.round(90 - (90 - r.Temp) * Math.exp(-(t - start) / 300.0));
			r.Sats = 6 + k * 7 % 5;
			r.Gsm = 16 + k * 3 % 9;
			r.Dir = (int)Math.round((Math.toDegrees(Math.atan2((lon[leg + 1] - lon[leg]) * Math.cos(Math.toRadians(lat[leg])), lat[leg + 1] - lat[leg])) + 360) % 360);
			r.RFID = rfid;
			int near = end ? n - 1 : f > 0.5 ? leg + 1 : leg;
			r.Street = street[near];
			r.City = city[near];
			out.add(r);
			if (end) break;
			double target = limit[leg] / 3.6 * pace * (0.9 + 0.18 * Math.sin(k / 4.0 + start));
			double rem = total - s;
			if (rem < 400) target = Math.min(target, Math.max(4, rem / 15));
			double nv = v + Math.max(-4.0 * DT, Math.min(1.2 * DT, target - v));
			s = Math.min(total, s + (v + nv) / 2 * DT);
			v = nv;
		}
		for (Rec r : out) r.City = r.City + "|" + cities.optString(r.City, "");
		return out;
	}

	static int AirTemp(int t)
	{
		double h = (t % 86400) / 3600.0;
		return (int)Math.round(10 + 7 * Math.sin((h - 9) / 24 * 2 * Math.PI) + (t / 86400) % 4);
	}

	/** Distance in metres. */
	static double Dist(double lat1, double lon1, double lat2, double lon2)
	{
		double dl = Math.toRadians(lat2 - lat1), dn = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dl / 2) * Math.sin(dl / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dn / 2) * Math.sin(dn / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	static String City(Rec r) { return r.City.split("\\|")[0]; }
	static String Postal(Rec r) { return r.City.split("\\|", -1)[1]; }

	/** Last visible sample of a trip, or -1 when the trip has not started yet. */
	int LastVisible(Trip t, int now)
	{
		int i = t.First - 1;
		while (i < t.Last && Recs.get(i + 1).T <= now) i++;
		return i < t.First ? -1 : i;
	}

	double TripKm(Trip t, int now)
	{
		double m = 0;
		for (int i = t.First + 1; i <= LastVisible(t, now); i++)
		{
			Rec a = Recs.get(i - 1), b = Recs.get(i);
			m += Dist(a.Lat / 1e6, a.Lon / 1e6, b.Lat / 1e6, b.Lon / 1e6);
		}
		return m / 1000;
	}

	/** Number of times the trip went over its speed limit by more than the given percent. */
	int Overs(Trip t, int now, int percent)
	{
		int n = 0;
		boolean over = false;
		for (int i = t.First; i <= LastVisible(t, now); i++)
		{
			Rec r = Recs.get(i);
			boolean o = r.Limit > 0 && r.Speed > r.Limit * (100 + percent) / 10;
			if (o && !over) n++;
			over = o;
		}
		return n;
	}

	// Areas ---------------------------------------------------------------------------------

	static boolean InArea(JSONObject area, int latE6, int lonE6) throws Exception
	{
		JSONArray p = area.getJSONArray("Points");
		if (p.length() != 2) return false;
		double clat = p.getJSONObject(0).getDouble("Latitude"), clon = p.getJSONObject(0).getDouble("Longitude");
		double radius = Dist(clat, clon, p.getJSONObject(1).getDouble("Latitude"), p.getJSONObject(1).getDouble("Longitude"));
		return Dist(clat, clon, latE6 / 1e6, lonE6 / 1e6) <= radius;
	}

	JSONObject AreaAt(int latE6, int lonE6) throws Exception
	{
		for (int i = 0; i < Areas().length(); i++)
			if (InArea(Areas().getJSONObject(i), latE6, lonE6)) return Areas().getJSONObject(i);
		return null;
	}

	// Stops ---------------------------------------------------------------------------------

	/** The stop after each finished trip, oldest first. */
	List<JSONObject> Stops(int now) throws Exception
	{
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (int i = 0; i < Trips.size(); i++)
		{
			Trip t = Trips.get(i);
			if (t.Stop > now) break;
			Rec r = Recs.get(t.Last);
			boolean next = i + 1 < Trips.size() && Trips.get(i + 1).Start <= now;
			JSONObject area = AreaAt(r.Lat, r.Lon);
			int person = PersonIdByRFID(t.RFID);
			out.add(new JSONObject().put("IdStop", t.Id).put("RouteStart", t.Start).put("RouteStop", t.Stop)
				.put("Latitude", r.Lat).put("Longitude", r.Lon).put("IdPerson", person).put("RFID", t.RFID)
				.put("StopTime", next ? Trips.get(i + 1).Start - t.Stop : -1).put("Address", City(r) + ", ul. " + r.Street)
				.put("IdArea", area == null ? 0 : area.getInt("IdArea")).put("InfoFlag", (area == null ? 0 : 1) | (person > 0 ? 2 : 0)));
		}
		return out;
	}

	// Alarms, notices and area notices -----------------------------------------------------

	/** Kind 2 alarms, 3 notices (from the triggers), 1 area notices (stops in monitored areas), up to now. */
	List<Ev> Events(int now) throws Exception
	{
		List<Ev> out = new ArrayList<Ev>();
		int n = Visible(now);
		JSONArray trs = Triggers();
		JSONObject owner = Persons().length() > 0 ? Persons().getJSONObject(0) : null;
		for (int x = 0; x < trs.length(); x++)
		{
			JSONObject tr = trs.getJSONObject(x);
			if (!tr.getBoolean("Active")) continue;
			int type = tr.getInt("Type"), id = tr.getInt("IdTrigger"), driver = tr.optInt("IdDriver", 0);
			double edge = tr.getDouble("Edge");
			Integer created = TriggerCreated.get(id);
			JSONObject area = type == 5 ? Find(Areas(), "IdArea", (long)edge) : null;
			for (Trip t : Trips)
			{
				boolean was = false;
				for (int i = t.First; i <= t.Last && i < n; i++)
				{
					Rec r = Recs.get(i);
					boolean is;
					if (type == 1) is = r.Speed > edge * 10;
					else if (type == 2 || type == 3) is = r.Limit > 0 && r.Speed > r.Limit * (100 + edge) / 10;
					else if (type == 4) is = r.Volt < edge * 10;
					else if (type == 11) is = r.EngTemp > edge;
					else if (type == 5) is = area != null && InArea(area, r.Lat, r.Lon);
					else if (type == 6) is = i == t.First && owner != null && r.RFID != owner.getLong("RFID") && InWindow(tr.getJSONObject("Param"), r.T);
					else break;
					// entering means from outside: a trip that starts inside has not entered
					if (type == 5 && i == t.First) { was = is; continue; }
					// one event a trip: the first time it happens
					if (is && !was && (driver <= 0 || PersonIdByRFID(r.RFID) == driver) && (created == null || r.T >= created))
					{
						out.add(Event(tr.getBoolean("Notify") ? 3 : 2, id + ":" + r.T, id, type, r));
						break;
					}
					was = is;
				}
			}
		}
		for (JSONObject s : Stops(now))
		{
			JSONObject a = Find(Areas(), "IdArea", s.getInt("IdArea"));
			if (a == null || !a.getBoolean("Monitoring")) continue;
			Ev e = new Ev();
			e.Kind = 1;
			e.Key = "S" + s.getInt("IdStop");
			e.Time = s.getInt("RouteStop");
			e.Json = new JSONObject(a.toString()).put("StopTime", e.Time).put("Readed", false).put("IdPerson", s.getInt("IdPerson"))
				.put("RFID", s.getLong("RFID")).put("IdStop", s.getInt("IdStop"));
			out.add(e);
		}
		return out;
	}

	private Ev Event(int kind, String key, int idTrigger, int type, Rec r) throws Exception
	{
		Integer id = EventIds.get(key);
		if (id == null) EventIds.put(key, id = EventIds.size() + 1);
		Ev e = new Ev();
		e.Kind = kind;
		e.Key = key;
		e.Time = r.T;
		e.Json = new JSONObject().put("ID", id).put("IdTrigger", idTrigger).put("Time", r.T).put("Latitude", r.Lat).put("Longitude", r.Lon)
			.put("IdPerson", PersonIdByRFID(r.RFID)).put("Type", type).put("Address", Postal(r) + " " + City(r) + "\nul. " + r.Street)
			.put("Readed", false).put("RFID", r.RFID);
		return e;
	}

	/** Whether a time falls in a NotOwnerRide trigger's hours (which may pass midnight) and days. */
	private static boolean InWindow(JSONObject p, int t) throws Exception
	{
		int sec = t % 86400, from = p.getInt("TimeStart"), to = p.getInt("TimeStop"), opt = p.getInt("DayOption");
		boolean in = from <= to ? sec >= from && sec <= to : sec >= from || sec <= to;
		// 2000-01-01 was a Saturday: 0 = Monday
		int dow = (t / 86400 + 5) % 7;
		return in && (opt == 0 || (opt == 6 ? dow >= 5 : dow == opt - 1));
	}
}
