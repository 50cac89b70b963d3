package webservice;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A stand-in for the app's web service (the ASMX service that Comm posts to), for tests and the
 * start command; it is not shipped in the app. It runs in-process on a loopback port: Comm posts a
 * UTF-8 form to <url>/<Action> with the cookie ASP.NET_SessionId=<SID> and reads the JSON object
 * of the reply. The state is loaded from stubs/data/service.json on every Start() and kept in
 * memory: accounts, activation codes, vehicles with their persons, photos, areas, triggers and
 * recorded trips (expanded relative to "now"), the marks/models catalogue, the parameter
 * definitions and the report template. Times are seconds since 2000-01-01 in the default time
 * zone, as the app counts them. Mail actions write their mail to target/mail/.
 */
public class StandInService
{
	private static HttpServer Server;
	private static ExecutorService Pool;
	private static JSONObject Data;
	private static final Map<String, Vehicle> Vehicles = new LinkedHashMap<String, Vehicle>();
	private static final Map<String, String> Sessions = new HashMap<String, String>();
	private static final List<JSONObject> UsingStats = new ArrayList<JSONObject>();
	private static final Object Lock = new Object();

	/** Starts the service with fresh state, sets "mycar.service.url" and returns that URL. */
	public static synchronized String Start() throws Exception
	{
		Stop();
		synchronized (Lock)
		{
			Data = new JSONObject(new String(Files.readAllBytes(new File("stubs/data/service.json").toPath()), "UTF-8"));
			Vehicles.clear();
			Sessions.clear();
			UsingStats.clear();
			JSONArray vs = Data.getJSONArray("vehicles");
			for (int i = 0; i < vs.length(); i++)
			{
				Vehicle v = new Vehicle(vs.getJSONObject(i), Data, Now());
				Vehicles.put(v.SN, v);
			}
		}
		// The app reads the URL once, so a restart in the same JVM takes the previous port again when it can.
		int port = 0;
		String old = System.getProperty("mycar.service.url", "");
		if (old.startsWith("http://127.0.0.1:")) port = Integer.parseInt(old.substring(17, old.indexOf('/', 17)));
		try
		{
			Server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		}
		catch (java.net.BindException e)
		{
			Server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 50);
		}
		Pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "StandInService"); t.setDaemon(true); return t; });
		Server.setExecutor(Pool);
		Server.createContext("/App/App.asmx/", StandInService::Handle);
		Server.start();
		String url = "http://127.0.0.1:" + Server.getAddress().getPort() + "/App/App.asmx";
		System.setProperty("mycar.service.url", url);
		return url;
	}

	public static synchronized void Stop()
	{
		if (Server != null)
		{
			Server.stop(0);
			Pool.shutdownNow();
			Server = null;
		}
	}

	// Accessors for tests ------------------------------------------------------------------

	/** The live state: "accounts", "codes" and "vehicles" (persons, areas, triggers, mark, model, year, ss) as the actions keep them. */
	public static JSONObject Data() { return Data; }

	/** A vehicle by serial number; its Photos map holds the stored person photos. */
	public static Vehicle Vehicle(String sn) { return Vehicles.get(sn); }

	/** SID -> login. Clearing it makes the next request get SessionNotFound. */
	public static Map<String, String> Sessions() { return Sessions; }

	/** The JSON of each SetUsingStatistics. */
	public static List<JSONObject> UsingStats() { return UsingStats; }

	/** Where the mail actions write the mail they would send. */
	public static File MailFolder() { return new File("target/mail"); }

	// Time ----------------------------------------------------------------------------------

	/** Now in seconds since 2000-01-01 00:00 of the default time zone. */
	static int Now()
	{
		return (int)((System.currentTimeMillis() - Epoch()) / 1000);
	}

	private static long Epoch()
	{
		GregorianCalendar c = new GregorianCalendar(TimeZone.getDefault());
		c.clear();
		c.set(2000, 0, 1, 0, 0, 0);
		return c.getTimeInMillis();
	}

	private static String Format(String pattern, int t)
	{
		return new SimpleDateFormat(pattern).format(new Date(Epoch() + t * 1000L));
	}

	// HTTP ----------------------------------------------------------------------------------

	private static void Handle(HttpExchange ex)
	{
		try
		{
			String path = ex.getRequestURI().getPath();
			String action = path.substring(path.lastIndexOf('/') + 1);
			InputStream in = ex.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) body.write(buf, 0, n);
			Map<String, String> p = new HashMap<String, String>();
			for (String pair : body.toString("UTF-8").split("&"))
			{
				int eq = pair.indexOf('=');
				if (eq > 0) p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
			String sid = "";
			String cookie = ex.getRequestHeaders().getFirst("Cookie");
			if (cookie != null)
				for (String c : cookie.split(";"))
					if (c.trim().startsWith("ASP.NET_SessionId=")) sid = c.trim().substring(18);
			String reply;
			synchronized (Lock)
			{
				try
				{
					Object r = Dispatch(action, p, sid);
					reply = r == null ? null : r.toString();
				}
				catch (Exception e)
				{
					e.printStackTrace();
					reply = Code(2).toString();
				}
			}
			byte[] out = (reply == null ? "Unknown action " + action : reply).getBytes("UTF-8");
			ex.getResponseHeaders().set("Content-Type", reply == null ? "text/plain; charset=utf-8" : "application/json; charset=utf-8");
			ex.sendResponseHeaders(reply == null ? 404 : 200, out.length);
			OutputStream os = ex.getResponseBody();
			os.write(out);
			os.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			ex.close();
		}
	}

	private static JSONObject Code(int code) throws Exception
	{
		return new JSONObject().put("ResultCode", code);
	}

	private static JSONObject Ok(Vehicle v) throws Exception
	{
		return Code(0).put("IdVehicle", v.Id);
	}

	private static JSONObject Account(String login) throws Exception
	{
		JSONArray a = Data.getJSONArray("accounts");
		for (int i = 0; i < a.length(); i++)
			if (a.getJSONObject(i).getString("login").equals(login)) return a.getJSONObject(i);
		return null;
	}

	private static JSONObject ActivationCode(String code) throws Exception
	{
		JSONArray a = Data.getJSONArray("codes");
		for (int i = 0; i < a.length(); i++)
			if (a.getJSONObject(i).getString("code").replace("-", "").equalsIgnoreCase(code.replace("-", ""))) return a.getJSONObject(i);
		return null;
	}

	private static JSONObject Model(int idMark, int idModel) throws Exception
	{
		JSONArray a = Data.getJSONArray("models");
		for (int i = 0; i < a.length(); i++)
			if (a.getJSONObject(i).getInt("IdMark") == idMark && a.getJSONObject(i).getInt("IdModel") == idModel) return a.getJSONObject(i);
		return null;
	}

	/** The app may leave the model (0) or the year (0) unchosen; a chosen one must be in the catalogue. */
	private static boolean CarFits(int idMark, int idModel, int year) throws Exception
	{
		if (idModel == 0) return true;
		JSONObject m = Model(idMark, idModel);
		return m != null && (year == 0 || (year >= m.getInt("StartProd") && (m.getInt("StopProd") == 0 || year <= m.getInt("StopProd"))));
	}

	private static boolean ValidLogin(String login)
	{
		return login.matches("[A-Za-z0-9._@-]{4,40}");
	}

	/** The reply of an action: a JSONObject, a String, or null for an unknown action. */
	private static Object Dispatch(String a, Map<String, String> p, String sid) throws Exception
	{
		// Actions before login ---------------------------------------------------------------
		if (a.equals("Authorize"))
		{
			String login = p.getOrDefault("login", "");
			if (login.isEmpty()) return Code(1);
			JSONObject acc = Account(login);
			if (acc == null) return Code(3);
			if (!acc.getString("pass").equals(p.get("psswd"))) return Code(4);
			String id = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
			Sessions.put(id, login);
			return Code(0).put("SID", id).put("VehicleSN", acc.getString("sn"));
		}
		if (a.equals("CheckLogin"))
		{
			String login = p.getOrDefault("login", "");
			if (login.isEmpty()) return Code(1);
			if (!ValidLogin(login)) return Code(4);
			if (Account(login) == null) return Code(0);
			int n = 1;
			while (Account(login + n) != null) n++;
			return Code(5).put("Proposal", login + n);
		}
		if (a.equals("CheckActivationCode"))
		{
			String code = p.getOrDefault("code", "");
			if (code.isEmpty()) return Code(1);
			JSONObject c = ActivationCode(code);
			return Code(c == null ? 4 : c.getBoolean("registered") ? 5 : 0);
		}
		if (a.equals("GetMarks")) return Code(0).put("List", Data.getJSONArray("marks"));
		if (a.equals("GetModels"))
		{
			JSONArray l = new JSONArray(), m = Data.getJSONArray("models");
			for (int i = 0; i < m.length(); i++)
				if (String.valueOf(m.getJSONObject(i).getInt("IdMark")).equals(p.get("idMark"))) l.put(m.getJSONObject(i));
			return Code(l.length() == 0 ? 1 : 0).put("List", l);
		}
		if (a.equals("Registration")) return Register(p.get("req"));

		// Actions of a session ---------------------------------------------------------------
		if (!Names.contains(a)) return null;
		String login = Sessions.get(sid);
		if (login == null) return Code(1);
		JSONObject acc = Account(login);
		Vehicle v = Vehicles.get(acc.getString("sn"));
		int now = Now();
		switch (a)
		{
			case "ChangePassword":
				if (!acc.getString("pass").equals(p.get("old"))) return Code(4);
				if (p.getOrDefault("psswd", "").length() < 4) return Code(3);
				acc.put("pass", p.get("psswd"));
				return Code(0);
			case "GetVehicleInfo":
				return Code(0).put("IdMark", v.Json.getInt("mark")).put("IdModel", v.Json.getInt("model")).put("ProdYear", v.Json.getInt("year"));
			case "SetVehicleInfo":
			{
				int mark = Integer.parseInt(p.get("idMark")), model = Integer.parseInt(p.get("idModel")), year = Integer.parseInt(p.get("prodYear"));
				if (!CarFits(mark, model, year)) return Code(3);
				v.Json.put("mark", mark).put("model", model).put("year", year);
				return Code(0);
			}
			case "SetUsingStatistics":
				UsingStats.add(new JSONObject(p.get("stats")));
				return Code(0);

			// Areas
			case "GetAreasList":
				return Ok(v).put("Time", v.Seq).put("Areas", v.Areas());
			case "AreaChanges":
				return Code(0).put("Time", v.Seq).put("Changes", v.Changes(v.AreaLog, Integer.parseInt(p.get("from"))));
			case "GetAreaInfo":
			{
				JSONObject ar = Vehicle.Find(v.Areas(), "IdArea", Integer.parseInt(p.get("id")));
				return ar == null ? Code(3) : Ok(v).put("Area", ar);
			}
			case "AddArea":
			case "ModArea":
			{
				JSONObject ar = ReadArea(p.get("area"));
				if (ar == null) return Code(3);
				if (a.equals("AddArea"))
				{
					ar.put("IdArea", Vehicle.NextId(v.Areas(), "IdArea"));
					v.Areas().put(ar);
					v.Log(v.AreaLog, ar.getInt("IdArea"), 1);
					return Code(0).put("IdArea", ar.getInt("IdArea"));
				}
				if (!Vehicle.Replace(v.Areas(), "IdArea", ar)) return Code(4);
				v.Log(v.AreaLog, ar.getInt("IdArea"), 2);
				return Code(0);
			}
			case "DelArea":
			{
				int id = Integer.parseInt(p.get("idArea"));
				if (Vehicle.Find(v.Areas(), "IdArea", id) == null) return Code(3);
				Vehicle.Remove(v.Areas(), "IdArea", id);
				v.Log(v.AreaLog, id, 3);
				return Code(0);
			}
			case "SwitchAreaMonitFlag":
			{
				int id = Integer.parseInt(p.get("idArea"));
				JSONObject ar = Vehicle.Find(v.Areas(), "IdArea", id);
				if (ar == null) return Code(3);
				ar.put("Monitoring", Boolean.parseBoolean(p.get("monit")));
				v.Log(v.AreaLog, id, 2);
				return Ok(v);
			}
			case "GetMapImageA":
			{
				int w = Integer.parseInt(p.get("width")), h = Integer.parseInt(p.get("height"));
				if (w < 1 || h < 1 || w > 2048 || h > 2048) return Code(3);
				byte[] png = Png.Map(Double.parseDouble(p.get("lat")), Double.parseDouble(p.get("lon")), w, h);
				return Code(0).put("MapSC", Png.Sum(png)).put("Map", Png.ToBase64X(png));
			}

			// Persons
			case "GetPersonsList":
				return Ok(v).put("Time", v.Seq).put("Persons", v.Persons());
			case "PersonChanges":
				return Code(0).put("Time", v.Seq).put("Changes", v.Changes(v.PersonLog, Integer.parseInt(p.get("from"))));
			case "GetPersonInfo":
			{
				JSONObject pe = Vehicle.Find(v.Persons(), "ID", Integer.parseInt(p.get("id")));
				return pe == null ? Code(3) : Ok(v).put("Person", pe);
			}
			case "AddPersonR":
			case "ModPersonR":
			{
				boolean add = a.equals("AddPersonR");
				int id = add ? Vehicle.NextId(v.Persons(), "ID") : Integer.parseInt(p.get("idPerson"));
				JSONObject pe = Vehicle.Find(v.Persons(), "ID", id);
				if (!add && pe == null) return Code(4);
				String first = p.getOrDefault("firstName", "").trim(), last = p.getOrDefault("lastName", "").trim();
				String phone = Phone(p.getOrDefault("phoneNumber", ""));
				long rfid = Long.parseLong(p.getOrDefault("rfid", "0"));
				if (first.isEmpty() && last.isEmpty()) return Code(3);
				if (phone == null) return Code(add ? 4 : 5);
				JSONObject same = rfid > 0 ? Vehicle.Find(v.Persons(), "RFID", rfid) : null;
				if (same != null && same.getInt("ID") != id) return Code(add ? 5 : 6);
				if (add) v.Persons().put(pe = new JSONObject().put("ID", id).put("HavePhoto", false));
				pe.put("FirstName", first).put("LastName", last).put("PhoneNumber", phone).put("RFID", rfid);
				v.Log(v.PersonLog, id, add ? 1 : 2);
				return add ? Code(0).put("ID", id).put("PhoneNumber", phone) : Code(0);
			}
			case "DelPerson":
			{
				int id = Integer.parseInt(p.get("idPerson"));
				if (Vehicle.Find(v.Persons(), "ID", id) == null) return Code(3);
				// the first person is the account's owner
				if (v.Persons().getJSONObject(0).getInt("ID") == id) return Code(4);
				Vehicle.Remove(v.Persons(), "ID", id);
				v.Photos.remove(id);
				v.Log(v.PersonLog, id, 3);
				return Code(0);
			}
			case "GetPersonPhoto":
			{
				int id = Integer.parseInt(p.get("idPerson"));
				if (Vehicle.Find(v.Persons(), "ID", id) == null) return Code(3);
				byte[] ph = v.Photos.get(id);
				return ph == null ? Code(4) : Code(0).put("PhotoSC", Png.Sum(ph)).put("Photo", Png.ToBase64X(ph));
			}
			case "SetPersonPhoto":
			{
				JSONObject rq = new JSONObject(p.get("reqString"));
				int id = rq.getInt("IdPerson");
				JSONObject pe = Vehicle.Find(v.Persons(), "ID", id);
				if (pe == null) return Code(3);
				if (!rq.has("Photo"))
				{
					v.Photos.remove(id);
				}
				else
				{
					byte[] ph = Png.FromBase64X(rq.getString("Photo"));
					if (Png.Sum(ph) != rq.getInt("PhotoSC")) return Code(4);
					boolean jpeg = ph.length > 3 && (ph[0] & 255) == 0xFF && (ph[1] & 255) == 0xD8;
					boolean png = ph.length > 8 && (ph[0] & 255) == 0x89 && ph[1] == 'P';
					if (!jpeg && !png) return Code(5);
					v.Photos.put(id, ph);
				}
				pe.put("HavePhoto", v.Photos.containsKey(id));
				v.Log(v.PersonLog, id, 2);
				return Code(0);
			}

			// Triggers
			case "GetTriggersList":
				return Ok(v).put("Trigers", v.Triggers());
			case "AddTrigger":
			case "ModTrigger":
			{
				boolean add = a.equals("AddTrigger");
				JSONObject tr = new JSONObject(p.get("trigger"));
				int type = tr.optInt("Type", 0);
				if (type < 1 || type > 14) return Code(3);
				if ((type >= 6 && type <= 9) && tr.optJSONObject("Param") == null) return Code(3);
				if (type == 7 && tr.getJSONObject("Param").optString("Name", "").isEmpty()) return Code(6);
				for (int i = 0; i < v.Triggers().length(); i++)
				{
					JSONObject o = v.Triggers().getJSONObject(i);
					if (add && o.getInt("Type") == type && o.getDouble("Edge") == tr.optDouble("Edge", 0) && o.getInt("IdDriver") == tr.optInt("IdDriver", 0)) return Code(5);
				}
				int id = add ? Vehicle.NextId(v.Triggers(), "IdTrigger") : tr.optInt("IdTrigger", -1);
				if (!add && Vehicle.Find(v.Triggers(), "IdTrigger", id) == null) return Code(5);
				JSONObject t = new JSONObject().put("Type", type).put("IdTrigger", id).put("IdDriver", tr.optInt("IdDriver", 0))
					.put("Active", tr.optBoolean("Active", true)).put("Edge", tr.optDouble("Edge", 0)).put("Notify", tr.optBoolean("Notify", true));
				if (tr.optJSONObject("Param") != null) t.put("Param", tr.getJSONObject("Param"));
				if (!Vehicle.Replace(v.Triggers(), "IdTrigger", t)) v.Triggers().put(t);
				// a trigger reports what happens after it is set
				v.TriggerCreated.put(id, now);
				return add ? Ok(v).put("IdTrigger", id) : Ok(v);
			}
			case "DelTrigger":
			{
				int id = Integer.parseInt(p.get("idTrigger"));
				if (Vehicle.Find(v.Triggers(), "IdTrigger", id) == null) return Code(3);
				Vehicle.Remove(v.Triggers(), "IdTrigger", id);
				return Ok(v);
			}

			// Status and notifications
			case "GetCurrentStatus":
				return Status(v, now);
			case "CountNotifications":
			{
				int[] c = new int[4];
				for (Vehicle.Ev e : v.Events(now)) if (!v.Delivered.contains(e.Key)) c[e.Kind]++;
				return Ok(v).put("StopsCount", c[1]).put("AlertsCount", c[2]).put("NoticeCount", c[3]);
			}
			case "GetAlarmsOrNotice":
			case "GetAreasNotify":
			{
				int kind = a.equals("GetAreasNotify") ? 1 : Integer.parseInt(p.get("type"));
				if (kind != 1 && kind != 2 && kind != 3 || kind == 1 && a.equals("GetAlarmsOrNotice")) return Code(4);
				JSONArray l = new JSONArray();
				for (Vehicle.Ev e : v.Events(now))
				{
					if (e.Kind != kind || !v.Delivered.add(e.Key)) continue;
					l.put(e.Json);
				}
				return kind == 1 ? Ok(v).put("Areas", l) : Ok(v).put("Type", kind).put("Objects", l);
			}
			case "GetStartStopNotifyState":
				return Ok(v).put("ActualState", SsState(v, now));
			case "EnableStartStopNotify":
			{
				int flag = Integer.parseInt(p.get("startFlag"));
				if (flag != 1 && flag != 2) return Code(2);
				int state = SsState(v, now);
				if (state == flag) return Code(4).put("IdVehicle", v.Id).put("ActualState", state);
				if (Moving(v, now) == (flag == 1)) return Code(3);
				v.Json.put("ss", flag);
				v.SsSince = now;
				return Ok(v).put("ActualState", flag);
			}
			case "DisableStartStopNotify":
				v.Json.put("ss", 0);
				return Ok(v).put("ActualState", 0);

			// Records
			case "GetStops2":
			{
				int from = Integer.parseInt(p.get("from")), to = Integer.parseInt(p.get("to"));
				if (from > to) return Code(3);
				JSONArray l = new JSONArray();
				// after "from": the app asks again from its second-to-last stop and replaces its last one with the first sent
				for (JSONObject s : v.Stops(now))
					if (s.getInt("RouteStop") > from && s.getInt("RouteStop") <= to) l.put(s);
				return Ok(v).put("Stops", l);
			}
			case "GetParamValues":
				return ParamValues(v, Integer.parseInt(p.get("from")), Integer.parseInt(p.get("to")), now);
			case "GetSpeedLimits":
			{
				int from = Integer.parseInt(p.get("from")), to = Integer.parseInt(p.get("to"));
				if (from > to) return Code(3);
				JSONArray l = new JSONArray();
				JSONObject cur = null;
				for (Vehicle.Rec r : v.Recs)
				{
					if (r.T < from || r.T > to || r.T > now) continue;
					if (cur != null && cur.getInt("Limit") == r.Limit) { cur.put("Stop", r.T + 1); continue; }
					if (cur != null) cur.put("Stop", r.T);
					l.put(cur = new JSONObject().put("Start", r.T).put("Stop", r.T + 1).put("Limit", r.Limit));
				}
				return Ok(v).put("SpeedLimits", l);
			}
			case "GetParameters":
				return Ok(v).put("Params", Data.getJSONArray("params"));
			case "GetParamFile":
			{
				JSONObject f = Data.getJSONObject("reports").optJSONObject(p.getOrDefault("name", ""));
				return f == null ? "-2" : f;
			}
			case "GetRouteSegmentsReport":
			{
				int from = Integer.parseInt(p.get("from")), to = Integer.parseInt(p.get("to"));
				if (from > to) return Code(3);
				JSONArray rows = new JSONArray(), segs = new JSONArray();
				for (String[] row : Report(v, from, to, now))
				{
					rows.put(new JSONArray(java.util.Arrays.asList(row)));
					Vehicle.Trip t = v.Trips.get(Integer.parseInt(row[0]) - 1);
					segs.put(new JSONObject().put("IdRoute", t.Id).put("Start", t.Start).put("Stop", v.Recs.get(v.LastVisible(t, now)).T)
						.put("IdPerson", v.PersonIdByRFID(t.RFID)).put("RFID", t.RFID).put("Length", Math.round(v.TripKm(t, now) * 10) / 10.0));
				}
				return Ok(v).put("ReportTemplate", "RouteSegments").put("Segments", rows).put("RouteSegments", segs);
			}
			case "GetStatisticsR":
				return Statistics(v, now);

			// Mail
			case "SendRouteSegmRepByMail":
			{
				JSONObject rq = new JSONObject(p.get("repParams"));
				String email = rq.optString("Email", "");
				if (!email.contains("@")) return Code(3);
				JSONArray cols = Data.getJSONObject("reports").getJSONObject("RouteSegments").getJSONArray("ColumnArray");
				Object vc = rq.opt("VisibleCols");
				JSONArray visible = vc instanceof JSONArray ? (JSONArray)vc : new JSONArray();
				if (vc instanceof Number) visible.put(vc);
				StringBuilder csv = new StringBuilder();
				for (int i = 0; i < visible.length(); i++)
					csv.append(i > 0 ? ";" : "").append(cols.getJSONObject(visible.getInt(i) - 1).getJSONObject("Header").getString("Title"));
				csv.append('\n');
				int from = rq.getInt("From"), to = rq.getInt("To");
				for (String[] row : Report(v, from, to, now))
				{
					for (int i = 0; i < visible.length(); i++) csv.append(i > 0 ? ";" : "").append(row[visible.getInt(i)]);
					csv.append('\n');
				}
				Mail(email, "Raport tras " + Format("dd.MM.yyyy", from) + " - " + Format("dd.MM.yyyy", to), "report.csv",
					csv.toString().getBytes("UTF-8"));
				return Code(0);
			}
			case "SendPNGbyMail":
			{
				JSONObject rq = new JSONObject(p.get("mail"));
				if (!rq.optString("Email", "").contains("@")) return Code(3);
				if (!rq.has("Picture")) return Code(5);
				byte[] pic = Png.FromBase64X(rq.getString("Picture"));
				if (pic.length == 0) return Code(5);
				if (Png.Sum(pic) != rq.getInt("PictureSC")) return Code(4);
				Mail(rq.getString("Email"), "Wykres parametrów", "picture.jpg", pic);
				return Code(0);
			}
		}
		return null;
	}

	/** The session actions (the ones before login are answered above). */
	private static final java.util.Set<String> Names = new java.util.HashSet<String>(java.util.Arrays.asList(("ChangePassword GetVehicleInfo "
		+ "SetVehicleInfo SetUsingStatistics GetAreasList AreaChanges GetAreaInfo AddArea ModArea DelArea SwitchAreaMonitFlag GetMapImageA "
		+ "GetPersonsList PersonChanges GetPersonInfo AddPersonR ModPersonR DelPerson GetPersonPhoto SetPersonPhoto GetTriggersList AddTrigger "
		+ "ModTrigger DelTrigger GetCurrentStatus CountNotifications GetAlarmsOrNotice GetAreasNotify GetStartStopNotifyState "
		+ "EnableStartStopNotify DisableStartStopNotify GetStops2 GetParamValues GetSpeedLimits GetParameters GetParamFile "
		+ "GetRouteSegmentsReport GetStatisticsR SendRouteSegmRepByMail SendPNGbyMail").split(" ")));

	private static JSONObject Register(String req) throws Exception
	{
		if (req == null || req.isEmpty()) return Code(1);
		JSONObject r = new JSONObject(req);
		String login = r.optString("Login", ""), pass = r.optString("Password", "");
		if (!ValidLogin(login)) return Code(7);
		if (Account(login) != null) return Code(8);
		if (pass.length() < 4 || r.optString("FirstName", "").isEmpty() || r.optString("LastName", "").isEmpty()) return Code(3);
		String code = r.optString("ActivationCode", "");
		if (!code.matches("[A-Za-z0-9]{12}")) return Code(4);
		JSONObject c = ActivationCode(code);
		if (c == null) return Code(5);
		if (c.getBoolean("registered")) return Code(6);
		int year = r.optInt("ProdYear");
		if (!CarFits(r.optInt("IdMark"), r.optInt("IdModel"), year)) return Code(9);
		String phone = Phone(r.optString("Mobile", ""));
		Vehicle v = Vehicles.get(c.getString("sn"));
		v.Json.put("mark", r.optInt("IdMark")).put("model", r.optInt("IdModel")).put("year", year);
		JSONObject owner = new JSONObject().put("ID", Vehicle.NextId(v.Persons(), "ID")).put("FirstName", r.getString("FirstName"))
			.put("LastName", r.getString("LastName")).put("PhoneNumber", phone == null ? "" : phone).put("HavePhoto", false)
			.put("RFID", r.optLong("RFID", 0));
		v.Persons().put(owner);
		v.Log(v.PersonLog, owner.getInt("ID"), 1);
		Data.getJSONArray("accounts").put(new JSONObject().put("login", login).put("pass", pass).put("sn", v.SN).put("email", r.optString("Email", "")));
		c.put("registered", true);
		return Code(0);
	}

	/** A phone number as stored (+48 added to nine digits), "" for none, or null when it is not a number. */
	private static String Phone(String s)
	{
		String d = s.replaceAll("[\\s()-]", "");
		if (d.isEmpty()) return "";
		if (!d.matches("\\+?[0-9]{9,15}")) return null;
		return d.length() == 9 ? "+48" + d : d.startsWith("+") ? d : "+" + d;
	}

	/** An area as the app sends it (one point comes as a bare object), or null when it is not a circle. */
	private static JSONObject ReadArea(String json) throws Exception
	{
		if (json == null) return null;
		JSONObject a = new JSONObject(json);
		Object pts = a.opt("Points");
		JSONArray p = pts instanceof JSONArray ? (JSONArray)pts : new JSONArray();
		if (pts instanceof JSONObject) p.put(pts);
		if (a.optInt("AreaType") != 3 || p.length() != 2 || a.optString("Name", "").trim().isEmpty()) return null;
		JSONArray pp = new JSONArray();
		for (int i = 0; i < 2; i++)
			pp.put(new JSONObject().put("Number", i).put("Latitude", p.getJSONObject(i).getDouble("Latitude")).put("Longitude", p.getJSONObject(i).getDouble("Longitude")));
		return new JSONObject().put("IdArea", a.optInt("IdArea")).put("AreaType", 3).put("Name", a.getString("Name"))
			.put("Address", a.optString("Address", "")).put("Monitoring", a.optBoolean("Monitoring")).put("Points", pp);
	}

	private static boolean Moving(Vehicle v, int now)
	{
		int n = v.Visible(now);
		return n > 0 && v.Recs.get(n - 1).Ign == 1;
	}

	/** The start/stop notification state; it goes back to 0 once the start or stop it waited for has happened. */
	private static int SsState(Vehicle v, int now) throws Exception
	{
		int ss = v.Json.optInt("ss");
		for (Vehicle.Trip t : v.Trips)
		{
			int at = ss == 1 ? t.Start : t.Stop;
			if (ss != 0 && at > v.SsSince && at <= now) v.Json.put("ss", ss = 0);
		}
		return ss;
	}

	private static JSONObject Status(Vehicle v, int now) throws Exception
	{
		SsState(v, now);
		int n = v.Visible(now);
		JSONObject s = Ok(v).put("GSMLevel", 0).put("Satellites", 0).put("Direction", 0).put("Voltage", 0).put("Speed", 0).put("Rotation", 0);
		JSONArray items = new JSONArray();
		if (n == 0)
		{
			return s.put("Time", now).put("Latitude", 361000000).put("Longitude", 361000000).put("SpeedLimit", 0).put("City", "").put("Street", "")
				.put("Country", "").put("State", 4).put("IdDriver", 0).put("RFID", 0).put("IgnChTime", 0).put("Status", items);
		}
		Vehicle.Rec r = v.Recs.get(n - 1);
		Vehicle.Trip trip = null;
		for (Vehicle.Trip t : v.Trips) if (t.First < n) trip = t;
		boolean moving = r.Ign == 1;
		if (moving) items.put(new JSONObject().put("Value", "").put("ImageID", 12));
		else items.put(new JSONObject().put("Value", "").put("ImageID", 1));
		if (r.EngTemp < 60 && moving) items.put(new JSONObject().put("Value", r.EngTemp + "°C").put("ImageID", 17));
		if (r.Volt < 120) items.put(new JSONObject().put("Value", r.Volt / 10.0 + " V").put("ImageID", 3));
		return s.put("Time", r.T).put("Latitude", r.Lat).put("Longitude", r.Lon).put("SpeedLimit", r.Limit).put("City", Vehicle.City(r))
			.put("Street", r.Street).put("Country", "Polska").put("State", moving ? 1 : 0).put("Speed", r.Speed / 10).put("Rotation", r.Rpm)
			.put("IdDriver", v.PersonIdByRFID(r.RFID)).put("RFID", r.RFID).put("Direction", r.Dir).put("Voltage", r.Volt / 10.0)
			.put("GSMLevel", r.Gsm).put("Satellites", r.Sats).put("IgnChTime", moving ? trip.Start : trip.Stop).put("Status", items);
	}

	/** GetParamValues in the compact form the app's own parser reads: no spaces, times as offsets from the first. */
	private static String ParamValues(Vehicle v, int from, int to, int now) throws Exception
	{
		if (from > to) return Code(3).toString();
		if (to - from > 31 * 86400) return Code(4).toString();
		List<Vehicle.Rec> l = new ArrayList<Vehicle.Rec>();
		for (Vehicle.Rec r : v.Recs)
			if (r.T >= from && r.T <= to && r.T <= now && l.size() < 4001) l.add(r);
		// limits of days before yesterday come later through GetSpeedLimits
		int limitsFrom = (now / 86400 - 1) * 86400;
		JSONArray params = Data.getJSONArray("params");
		StringBuilder[] c = new StringBuilder[5 + params.length()];
		for (int i = 0; i < c.length; i++) c[i] = new StringBuilder();
		for (int k = 0; k < l.size(); k++)
		{
			Vehicle.Rec r = l.get(k);
			String sep = k == 0 ? "" : ",";
			c[0].append(sep).append(k == 0 ? r.T : r.T - l.get(0).T);
			c[1].append(sep).append(r.Lat);
			c[2].append(sep).append(r.Lon);
			c[3].append(sep).append(r.T >= limitsFrom ? r.Limit : 0);
			c[4].append(sep).append(r.RFID);
			for (int i = 0; i < params.length(); i++) c[5 + i].append(sep).append(Value(r, Type(params.getJSONObject(i))));
		}
		StringBuilder s = new StringBuilder("{\"ResultCode\":0,\"IdVehicle\":").append(v.Id).append(",\"Records\":").append(l.size());
		String[] names = { "Times", "Latitude", "Longitude", "SpeedLimits", "RFID" };
		for (int i = 0; i < 5; i++) s.append(",\"").append(names[i]).append("\":[").append(c[i]).append(']');
		s.append(",\"Params\":[");
		for (int i = 0; i < params.length(); i++)
			s.append(i > 0 ? "," : "").append("{\"IdParam\":").append(params.getJSONObject(i).getInt("IdParam")).append(",\"IdParamType\":")
				.append(Type(params.getJSONObject(i))).append(",\"Values\":[").append(c[5 + i]).append("]}");
		return s.append("]}").toString();
	}

	private static int Type(JSONObject param) throws Exception
	{
		int sub = param.getInt("IdParamSubtype");
		return sub > 0 ? 100 + sub : param.getInt("IdParamType");
	}

	private static int Value(Vehicle.Rec r, int type)
	{
		switch (type)
		{
			case 2: return r.Speed;
			case 5: return r.Rpm;
			case 6: return r.Temp;
			case 7: return r.Volt;
			case 16: return r.Ign;
			case 21: return r.Sats;
			case 22: return r.Gsm;
			case 101: return r.EngTemp;
		}
		return 0;
	}

	/** The report rows of the trips that started in [from, to]: route id, then one cell per template column. */
	private static List<String[]> Report(Vehicle v, int from, int to, int now) throws Exception
	{
		List<String[]> rows = new ArrayList<String[]>();
		for (Vehicle.Trip t : v.Trips)
		{
			int last = v.LastVisible(t, now);
			if (t.Start < from || t.Start > to || last < 0) continue;
			int stop = v.Recs.get(last).T, vmax = 0, over = 0;
			for (int i = t.First; i <= last; i++)
			{
				vmax = Math.max(vmax, v.Recs.get(i).Speed / 10);
				if (v.Recs.get(i).Limit > 0) over = Math.max(over, v.Recs.get(i).Speed / 10 - v.Recs.get(i).Limit);
			}
			double km = v.TripKm(t, now);
			int d = stop - t.Start;
			rows.add(new String[] { String.valueOf(t.Id), Format("dd.MM HH:mm", t.Start), Format("dd.MM HH:mm", stop),
				String.format("%d:%02d", d / 3600, d / 60 % 60), String.format(java.util.Locale.ROOT, "%.1f km", km),
				String.valueOf(d > 0 ? Math.round(km * 3600 / d) : 0), String.valueOf(vmax), String.valueOf(v.Overs(t, now, 0)),
				String.valueOf(over), v.DriverName(t.RFID) });
		}
		return rows;
	}

	/** Per driver: routes, kilometres and speedings of the days before today. */
	private static JSONObject Statistics(Vehicle v, int now) throws Exception
	{
		int today = now / 86400 * 86400;
		JSONObject s = Ok(v).put("GenerateTime", now);
		String[] names = { "Yestarday", "Week", "Month", "ThreeMonth" };
		int[] days = { 1, 7, 30, 90 };
		for (int k = 0; k < 4; k++)
		{
			Map<Long, int[]> per = new LinkedHashMap<Long, int[]>();
			Map<Long, Double> km = new HashMap<Long, Double>();
			for (Vehicle.Trip t : v.Trips)
			{
				if (t.Start < today - days[k] * 86400 || t.Start >= today) continue;
				int[] c = per.computeIfAbsent(t.RFID, x -> new int[3]);
				c[0]++;
				c[1] += v.Overs(t, now, 20);
				c[2] += v.Overs(t, now, 50);
				km.merge(t.RFID, v.TripKm(t, now), Double::sum);
			}
			JSONArray stats = new JSONArray();
			int maxLen = 0, maxRoutes = 0, max20 = 0, max50 = 0;
			for (Map.Entry<Long, int[]> e : per.entrySet())
			{
				int len = (int)Math.round(km.get(e.getKey()));
				int[] c = e.getValue();
				stats.put(new JSONObject().put("IdPerson", v.PersonIdByRFID(e.getKey())).put("RFID", e.getKey()).put("RouteCount", c[0])
					.put("OverTwentyLimit", c[1]).put("OverFiftyLimit", c[2]).put("RouteLength", len));
				maxLen = Math.max(maxLen, len);
				maxRoutes = Math.max(maxRoutes, c[0]);
				max20 = Math.max(max20, c[1]);
				max50 = Math.max(max50, c[2]);
			}
			s.put(names[k], new JSONObject().put("MaxLenght", maxLen).put("MaxRoutes", maxRoutes).put("MaxTwentyLimit", max20)
				.put("MaxFiftyLimit", max50).put("Stats", stats));
		}
		return s;
	}

	/** Writes the mail that would be sent: NNN-mail.txt with the address, subject and attachment name, and NNN-<attachment>. */
	private static void Mail(String to, String subject, String attachment, byte[] content) throws Exception
	{
		File dir = MailFolder();
		dir.mkdirs();
		String[] old = dir.list();
		String n = String.format("%03d", old == null ? 1 : old.length / 2 + 1);
		try (FileOutputStream f = new FileOutputStream(new File(dir, n + "-mail.txt")))
		{
			f.write(("To: " + to + "\nSubject: " + subject + "\nAttachment: " + n + "-" + attachment + "\n").getBytes("UTF-8"));
		}
		try (FileOutputStream f = new FileOutputStream(new File(dir, n + "-" + attachment)))
		{
			f.write(content);
		}
	}
}
