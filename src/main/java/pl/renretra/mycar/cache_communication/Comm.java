/*
 * Sends the app's requests to a remote web service and keeps the local caches filled with the
 * replies. Callers queue DataRequest objects with AddRequest, and a collector thread drains them
 * through ProcessNextRequest, which picks a handler by request type. Each handler calls a matching
 * "O" method that posts form parameters through SendWebRequest, parses the JSON reply into a
 * result object and stores result and state on the request. Authorize must succeed first: it
 * stores the session ID sent as a cookie on every later call, opens Caches for the vehicle and
 * allows ProcessBackgroundCollector to run. Most handlers re-authorize once on SessionNotFound and
 * retry, and the cache-backed reads fetch only changes or missing data.
 */
package pl.renretra.mycar.cache_communication;

import android.graphics.Bitmap;
import android.net.http.AndroidHttpClient;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.Marshal;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import pl.renretra.mycar.objects.APIUtil;
import pl.renretra.mycar.objects.AddArea;
import pl.renretra.mycar.objects.AddPerson;
import pl.renretra.mycar.objects.AddPerson.AddPersonResultCode;
import pl.renretra.mycar.objects.AddTrigger;
import pl.renretra.mycar.objects.AddTrigger.AddTriggerResultCode;
import pl.renretra.mycar.objects.Alarm;
import pl.renretra.mycar.objects.Alarms;
import pl.renretra.mycar.objects.Alarms.AlarmsResultCode;
import pl.renretra.mycar.objects.Area;
import pl.renretra.mycar.objects.AreaInfo;
import pl.renretra.mycar.objects.AreaInfo.AreaInfoResultCode;
import pl.renretra.mycar.objects.AreaNotice;
import pl.renretra.mycar.objects.AreasList;
import pl.renretra.mycar.objects.AreasList.AreasListResultCode;
import pl.renretra.mycar.objects.AreasNotify;
import pl.renretra.mycar.objects.AreasNotify.AreasNotifyResultCode;
import pl.renretra.mycar.objects.Authentication;
import pl.renretra.mycar.objects.Authentication.AuthenticationResultCode;
import pl.renretra.mycar.objects.CardChanges;
import pl.renretra.mycar.objects.CardChanges.ChangesResultCode;
import pl.renretra.mycar.objects.CardChanges.Operation;
import pl.renretra.mycar.objects.ChangePassword;
import pl.renretra.mycar.objects.ChangePassword.ChangePasswordResultCode;
import pl.renretra.mycar.objects.CheckActivationCode;
import pl.renretra.mycar.objects.CheckLogin;
import pl.renretra.mycar.objects.DayValues;
import pl.renretra.mycar.objects.DebugInfo;
import pl.renretra.mycar.objects.DelArea;
import pl.renretra.mycar.objects.DelPerson;
import pl.renretra.mycar.objects.DelPerson.DelPersonResultCode;
import pl.renretra.mycar.objects.DelTrigger;
import pl.renretra.mycar.objects.DelTrigger.DelTriggerResultCode;
import pl.renretra.mycar.objects.MapImage;
import pl.renretra.mycar.objects.MarkList;
import pl.renretra.mycar.objects.MinStatus;
import pl.renretra.mycar.objects.ModArea;
import pl.renretra.mycar.objects.ModPerson;
import pl.renretra.mycar.objects.ModPerson.ModPersonResultCode;
import pl.renretra.mycar.objects.ModTrigger;
import pl.renretra.mycar.objects.ModTrigger.ModTriggerResultCode;
import pl.renretra.mycar.objects.ModelList;
import pl.renretra.mycar.objects.NotificationsCount;
import pl.renretra.mycar.objects.NotificationsCount.NotificationsResultCode;
import pl.renretra.mycar.objects.ParamValues;
import pl.renretra.mycar.objects.Parameter.ParamTypes;
import pl.renretra.mycar.objects.Parameters;
import pl.renretra.mycar.objects.Parameters.ParametersResultCode;
import pl.renretra.mycar.objects.Person;
import pl.renretra.mycar.objects.PersonInfo;
import pl.renretra.mycar.objects.PersonInfo.PersonInfoResultCode;
import pl.renretra.mycar.objects.PersonPhoto;
import pl.renretra.mycar.objects.PersonPhoto.PersonPhotoResultCode;
import pl.renretra.mycar.objects.PersonsList;
import pl.renretra.mycar.objects.PersonsList.PersonListResultCode;
import pl.renretra.mycar.objects.Registaration;
import pl.renretra.mycar.objects.RegistarationResult;
import pl.renretra.mycar.objects.ReportConfig;
import pl.renretra.mycar.objects.RouteSegmRepByMail;
import pl.renretra.mycar.objects.RouteSegmRepByMailReq;
import pl.renretra.mycar.objects.RouteSegmentsReport;
import pl.renretra.mycar.objects.RouteSegmentsReport.RouteSegmentsResultCode;
import pl.renretra.mycar.objects.SendPNGbyMail;
import pl.renretra.mycar.objects.SendPNGbyMailReq;
import pl.renretra.mycar.objects.SetPersonPhoto;
import pl.renretra.mycar.objects.SetPersonPhoto.SetPersonPhotoResultCode;
import pl.renretra.mycar.objects.SetPersonPhotoReq;
import pl.renretra.mycar.objects.SetUsingStatistics;
import pl.renretra.mycar.objects.SetVehicleInfo;
import pl.renretra.mycar.objects.SetVehicleInfo.SetVehicleInfoResultCode;
import pl.renretra.mycar.objects.SpeedLimits;
import pl.renretra.mycar.objects.StartStopNotify;
import pl.renretra.mycar.objects.StartStopNotify.StartStopNotifyResultCode;
import pl.renretra.mycar.objects.StopPoint;
import pl.renretra.mycar.objects.Stops;
import pl.renretra.mycar.objects.SwitchAreaMonitFlag;
import pl.renretra.mycar.objects.SwitchAreaMonitFlag.SwitchAreaMonitFlagResultCode;
import pl.renretra.mycar.objects.Trigger;
import pl.renretra.mycar.objects.TriggersList;
import pl.renretra.mycar.objects.TriggersList.TriggersListResultCode;
import pl.renretra.mycar.objects.UserStats;
import pl.renretra.mycar.objects.UserStats.UserStatsResultCode;
import pl.renretra.mycar.objects.UsingStatistics;
import pl.renretra.mycar.objects.ValuesList;
import pl.renretra.mycar.objects.VehicleInfo;
import pl.renretra.mycar.objects.VehicleInfo.VehicleInfoResultCode;
import pl.renretra.mycar.objects.VehicleStatus;

public class Comm {	
	
	/**
	 * WSDL endpoint used only by the SOAP transport in SendWebRequestOld.
	 */
	private static String WEBSerwiceURL="https://webservice.example/App/App.asmx?WSDL";
	/**
	 * Base URL for the form posts in SendWebRequest, which appends "/" and the action name. The
	 * system property mycar.service.url overrides it when set.
	 */
	private static String WEBSerwiceURLnew=System.getProperty("mycar.service.url", "https://webservice.example/App/App.asmx"); 
	/**
	 * Namespace given to the SoapObject built by SendWebRequestOld; the form-post path does not
	 * use it.
	 */
	private static String WEBSerwiceNameSpace="http://ns.example/";
	
	/**
	 * Age in milliseconds below which the cached areas, persons and triggers lists are returned
	 * without asking the service.
	 */
	private static long NoNeedDataInterval=60000;   //1 minuta
	/**
	 * Minimum gap in milliseconds between the background status polls made by GetStatus.
	 */
	private static long GetStatusInterval=20000;
	/**
	 * Minimum gap in milliseconds between the background polls of the notification counts.
	 */
	private static long GetNotificationsInterval=30000;
	/**
	 * Minimum gap in milliseconds between passes of CollectDayValues.
	 */
	private static long CollectDayValuesInterval=15000;
	/**
	 * Every this many milliseconds, CollectDayValues reloads today and yesterday before it
	 * backfills older days.
	 */
	private static long CollectTodayYesterdayInterval=120000;
	/**
	 * Minimum gap in milliseconds between stop-list fetches, checked against the Stops object's
	 * own LTGetStops timestamp.
	 */
	private static long GetStopsMinInterval=15000;
	/**
	 * 600000 ms, or ten minutes, between background uploads of usage statistics.
	 */
	private static long SaveUsingStatisticInterval=600000;
	
	/**
	 * Both flags must be true for ProcessBackgroundCollector to do anything. This one is set only
	 * after a successful Authorize request has preloaded the caches, and StopBackground clears it.
	 */
	private static boolean BackgroundCollectorCanCollectAtStart=false;
	/**
	 * Cleared at the start of every AuthorizeO call and set again only when authorization returns
	 * OK. This pauses the background steps while the session is being renewed, and keeps them
	 * stopped after a failed login.
	 */
	private static boolean BackgroundCollectorCanCollect=false;
	
	/**
	 * FIFO of pending requests; every access synchronizes on the queue itself.
	 */
	private static Queue<DataRequest> DataRequests=new LinkedList<DataRequest>();
	/**
	 * Created on first use by SendWebRequestOld and then reused.
	 */
	private static HttpTransportSE AndroidHttpTransport=null;
	/**
	 * Credentials kept for re-authorization. AuthorizeO resets both to "" when the service rejects
	 * them.
	 */
	private static String Login="";
	private static String Pass="";
	/**
	 * Session ID from the last successful authorization, sent as a cookie on every request.
	 */
	private static String SessionID="";
	private static String VehicleSN="";
	
	/**
	 * Lock held for the whole of AuthorizeO, so concurrent re-authorizations from different
	 * threads run one after another.
	 */
	private static Object SyncToken=new Object();
	/**
	 * Lock around the HTTP execute call, so only one request is on the wire at a time, whichever
	 * thread sends it.
	 */
	private static Object WEBRequestSynch=new Object();
	
	/**
	 * Days of stop history requested when the stop list is rebuilt from scratch.
	 */
	private static long MaxStopsDaysCount=30;
	
	/**
	 * Zoom and pixel size used for every map image this class downloads: areas, alarms,
	 * notifications and stops.
	 */
	private static byte AreaMapZoom=13;
	private static int AreaMapWidth=150;
	private static int AreaMapHeight=150;
	
	/**
	 * Applies to downloads made after the call; the small-map size is stored by Caches, not here.
	 */
	public static void SetMapsProperty(byte zoom, int mapWidth, int mapHeight, int smallMapWidth, int smallMapHeight) {
		AreaMapZoom=zoom;
		AreaMapWidth=mapWidth;
		AreaMapHeight=mapHeight;
		Caches.SetSmallMapProperty(smallMapWidth, smallMapHeight);
	}

	public static String GetLogin() {
		return Login;
	}
	
	public static String GetPassword() {
		return Pass;
	}
	public static void SetPassword(String newPassword) {
		Pass=newPassword;
	}
	
	public static String GetVehicleSN() {
		return VehicleSN;
	}
	
	/**
	 * Enqueues under the queue lock and wakes the collector while still holding it, so the
	 * collector cannot miss a request offered just before it sleeps.
	 */
	public static void AddRequest(DataRequest Request) {
		
		synchronized (DataRequests) {
			DataRequests.offer(Request);
			DataCollector.WakeUp();
		}
	}
	
	/**
	 * Polls under the lock but dispatches outside it, so AddRequest is not blocked during the
	 * network call. Returns false only when the queue was empty, which tells the caller to stop
	 * draining. A request whose type matches no branch is still consumed and true is returned, but
	 * its state is left unchanged.
	 */
	public  static boolean ProcessNextRequest(){
		DataRequest req;
		synchronized (DataRequests) {
			req=DataRequests.poll();
			if (req==null) return false;
		}
		
		// Each handler sets the request's state and result itself; this method never touches them.
		DataRequest.RequestType rt=req.GetType();
		if (rt==DataRequest.RequestType.Authorize) Authorize(req);
		else if (rt==DataRequest.RequestType.CheckLogin) CheckLogin(req);
		else if (rt==DataRequest.RequestType.CheckActivationCode) CheckActivationCode(req);
		else if (rt==DataRequest.RequestType.GetModelList) GetModelList(req);
		else if (rt==DataRequest.RequestType.GetMarkList) GetMarkList(req);
		else if (rt==DataRequest.RequestType.Register) Register(req);
		else if (rt==DataRequest.RequestType.GetAreas) GetAreas(req);
		else if (rt==DataRequest.RequestType.AddArea) AddArea(req);
		else if (rt==DataRequest.RequestType.ModArea) ModArea(req);
		else if (rt==DataRequest.RequestType.DelArea) DelArea(req);
		else if (rt==DataRequest.RequestType.GetMapImage) GetMapImage(req);
		else if (rt==DataRequest.RequestType.AddPerson) AddPerson(req);
		else if (rt==DataRequest.RequestType.ModPerson) ModPerson(req);
		else if (rt==DataRequest.RequestType.DelPerson) DelPerson(req);
		else if (rt==DataRequest.RequestType.GetPersons) GetPersons(req);
		else if (rt==DataRequest.RequestType.GetPersonPhoto) GetPersonPhoto(req);
		else if (rt==DataRequest.RequestType.SetPersonPhoto) SetPersonPhoto(req);
		else if (rt==DataRequest.RequestType.AddTrigger) AddTrigger(req);
		else if (rt==DataRequest.RequestType.ModTrigger) ModTrigger(req);
		else if (rt==DataRequest.RequestType.DelTrigger) DelTrigger(req);
		else if (rt==DataRequest.RequestType.GetTriggers) GetTriggers(req);
		else if (rt==DataRequest.RequestType.GetUsersStats) GetUsersStats(req);
		else if (rt==DataRequest.RequestType.GetParameters) GetParameters(req);
		else if (rt==DataRequest.RequestType.EnableStartStopNotify) EnableStartStopNotify(req);
		else if (rt==DataRequest.RequestType.DisableStartStopNotify) DisableStartStopNotify(req);
		else if (rt==DataRequest.RequestType.GetStartStopNotifyState) GetStartStopNotifyState(req);
		else if (rt==DataRequest.RequestType.SwitchAreaMonitFlag) SwitchAreaMonitFlag(req);
		else if (rt==DataRequest.RequestType.GetAlarms) GetAlarms(req);
		else if (rt==DataRequest.RequestType.GetNotifications) GetNotifications(req);
		else if (rt==DataRequest.RequestType.GetAreaNotifications) GetAreaNotifications(req);
		else if (rt==DataRequest.RequestType.GetStops) GetStops(req);
		else if (rt==DataRequest.RequestType.GetReportConfig) GetReportConfig(req);
		else if (rt==DataRequest.RequestType.GetRouteSegmentsReport) GetRouteSegmentsReport(req);
		else if (rt==DataRequest.RequestType.SendRouteSegmRepByMail) SendRouteSegmRepByMail(req);
		else if (rt==DataRequest.RequestType.SendPNGbyMail) SndPNGbyMail(req);
		else if (rt==DataRequest.RequestType.GetValuesAtPoints) GetValuesAtPoints(req);
		
		else if (rt==DataRequest.RequestType.ChangePassword) ChangePassword(req);
		else if (rt==DataRequest.RequestType.GetVehicleInfo) GetVehicleInfo(req);
		else if (rt==DataRequest.RequestType.SetVehicleInfo) SetVehInfo(req);
		
		
				
		return true;
	}

	/**
	 * Clearing both flags makes the next ProcessBackgroundCollector call return at once until a
	 * new Authorize succeeds.
	 */
	public static void StopBackground(){
		BackgroundCollectorCanCollectAtStart=false;
		BackgroundCollectorCanCollect=false;
	}
	
	/**
	 * Runs every background step once, in fixed order. Each step throttles itself or gives up
	 * cheaply, so this can be called often. A DebugInfo checkpoint is recorded before each step
	 * and 1000 after the last one, so the last value shows which step a stuck pass was in. Each
	 * map step downloads at most one image per pass.
	 */
	public static void ProcessBackgroundCollector(){
		if (!BackgroundCollectorCanCollectAtStart || !BackgroundCollectorCanCollect) return;
		
		DebugInfo.SetBackgroundLastCheckpointID(100); GetNotifications();
		DebugInfo.SetBackgroundLastCheckpointID(200); GetStatus();
		DebugInfo.SetBackgroundLastCheckpointID(300); RefreshStops();
		DebugInfo.SetBackgroundLastCheckpointID(400); GetAlarmsMap();
		DebugInfo.SetBackgroundLastCheckpointID(500); GetNotificationsMap();
		DebugInfo.SetBackgroundLastCheckpointID(600); GetAreaNotificationsMap();
		DebugInfo.SetBackgroundLastCheckpointID(700); GetStopsMap();
		DebugInfo.SetBackgroundLastCheckpointID(800); CollectDayValues();
		DebugInfo.SetBackgroundLastCheckpointID(900); SaveUsingStatistics(false);
		DebugInfo.SetBackgroundLastCheckpointID(1000);
	}
	
	/**
	 * Time of the last status poll. RefreshStatusSign rewrites it to bring the next poll forward.
	 */
	private static long LTGetStatus=0;
	/**
	 * Polls the short vehicle status at most every GetStatusInterval and stores an OK result in
	 * Caches. When the ignition-change time differs from the cached one, or nothing was cached,
	 * the start/stop notification state is fetched again. It is fetched again on each poll until
	 * one fetch returns OK.
	 */
	private static void GetStatus(){
		if (!BackgroundCollectorCanCollect) return;
		if (System.currentTimeMillis()-LTGetStatus<GetStatusInterval) return;
		
		// The timestamp is taken before the request, so a failing request still waits the full
		// interval before the next try.
		LTGetStatus=System.currentTimeMillis();
		
		try{
			DataRequest dr=new DataRequest();
			GetMinStatus(dr);
			if (dr.GetState()==DataRequest.RequestState.Ok){
				if (((MinStatus)dr.GetResult()).ResultCode==VehicleStatus.StatusResultCode.OK){
					MinStatus oldMS=Caches.GetCaches().GetMinStatus();
					MinStatus newMS=((MinStatus)dr.GetResult());
					// A new ignition-change time means the start/stop notification state on the
					// service may have changed.
					if (oldMS==null || oldMS.IgnChTime!=newMS.IgnChTime) IsSSNotifyChecked=false;	
					Caches.GetCaches().SetMinStatus(newMS);
					if (!IsSSNotifyChecked){
						DataRequest dr1=new DataRequest();
						GetStartStopNotifyState(dr1);
						if (dr1.GetState()==DataRequest.RequestState.Ok){
							if(((StartStopNotify)dr1.GetResult()).ResultCode==StartStopNotifyResultCode.OK) IsSSNotifyChecked=true;
						}
					}
				}
			}
		} catch(Exception ex){
			DebugInfo.AddException(ex);
		}
	}
	
	/**
	 * Back-dates the last poll time so the next poll becomes due afterMS from now. Example: with a
	 * 20000 ms interval and afterMS 1000, LTGetStatus becomes now-19000, so the 20000 ms gap is
	 * reached 1000 ms later.
	 */
	private static void RefreshStatusSign(long afterMS){
		LTGetStatus=System.currentTimeMillis()-GetStatusInterval+afterMS;			
	}
	
	/**
	 * Time of the last notification-count poll, rewritten by RefreshNotificationsSign to schedule
	 * an early poll.
	 */
	private static long LTGetNotifications=0;
	/**
	 * True once the start/stop state has been read with OK since the last ignition change or
	 * login. Authorize and GetStatus reset it.
	 */
	private static boolean IsSSNotifyChecked=false;
	/**
	 * Polls the notification counts at most every GetNotificationsInterval. Whatever result the
	 * request holds when its state is Ok goes into Caches, even a non-OK result code.
	 */
	private static void GetNotifications(){
		if (!BackgroundCollectorCanCollect) return;
		if (System.currentTimeMillis()-LTGetNotifications<GetNotificationsInterval) return;
		
		LTGetNotifications=System.currentTimeMillis();
		
		try{
			DataRequest dr=new DataRequest();
			GetNotificationsCount(dr);
			if (dr.GetState()==DataRequest.RequestState.Ok){
				Caches.GetCaches().SetNotificationsCount((NotificationsCount)dr.GetResult());
			}
		} catch(Exception ex){
			DebugInfo.AddException(ex);
		}
		
	}
	
	/**
	 * Same back-dating as RefreshStatusSign. The cache loaders call it with 100 ms after a fetch,
	 * so the counts are read again soon.
	 */
	private static void RefreshNotificationsSign(long afterMS){
		LTGetNotifications=System.currentTimeMillis()-GetNotificationsInterval+afterMS;			
	}
	
	/**
	 * Public flag set by callers outside this class. It is cleared after one refresh attempt,
	 * whether or not the refresh worked.
	 */
	public static boolean StopsNeedRefresh=false;
	private static void RefreshStops(){
		if (!BackgroundCollectorCanCollect || !StopsNeedRefresh) return;
		// Failures here are dropped without being logged.
		try{GetStopsFromCache();} catch (Exception ex){}
		StopsNeedRefresh=false;
	}
	
	/**
	 * Downloads the map for the first cached alarm that has none, one per pass. Alarm coordinates
	 * are integer microdegrees, so 52229676 becomes 52.229676 after dividing by 1E06.
	 */
	private static void GetAlarmsMap(){
		if (!BackgroundCollectorCanCollect) return;
		
		try{
			Alarms al=Caches.GetCaches().GetAlarms();
			Alarm a=al.GetFirstNoMapAlarm();
			
			if (a!=null){
				CheckAndDownloadMap(a.Latitude/1E06, a.Longitude/1E06, AreaMapZoom, AreaMapWidth, AreaMapHeight);
			}
			
		} catch (Exception ex){
			DebugInfo.AddException(ex);
		}
	}
	
	/**
	 * Same as GetAlarmsMap, but walks the cached notifications list.
	 */
	private static void GetNotificationsMap(){
		if (!BackgroundCollectorCanCollect) return;
		
		try{
			Alarms al=Caches.GetCaches().GetNotifications();
			Alarm a=al.GetFirstNoMapAlarm();
			
			if (a!=null){
				CheckAndDownloadMap(a.Latitude/1E06, a.Longitude/1E06, AreaMapZoom, AreaMapWidth, AreaMapHeight);
			}
			
		} catch (Exception ex){
			DebugInfo.AddException(ex);
		}
	}
	
	/**
	 * Area notices give their center as a LatLng already in degrees, so no scaling is needed.
	 */
	private static void GetAreaNotificationsMap(){
		if (!BackgroundCollectorCanCollect) return;
		
		try{
			AreasNotify an=Caches.GetCaches().GetAreaNotifications();
			AreaNotice a=an.GetFirstNoMapNotice();
			
			if (a!=null){
				LatLng aCenter=a.GetCenterPosition();
				CheckAndDownloadMap(aCenter.latitude, aCenter.longitude, AreaMapZoom, AreaMapWidth, AreaMapHeight);
			}
			
		} catch (Exception ex){
			DebugInfo.AddException(ex);
		}
	}
	
	/**
	 * Stop points also hold microdegrees and are scaled like alarms.
	 */
	private static void GetStopsMap(){
		if (!BackgroundCollectorCanCollect) return;
		
		try{
			Stops st=Caches.GetCaches().GetStops();
			StopPoint sp=st.GetFirstNoMapStop();
			
			if (sp!=null){
				CheckAndDownloadMap(sp.Latitude/1E06, sp.Longitude/1E06, AreaMapZoom, AreaMapWidth, AreaMapHeight);
			}
			
		} catch (Exception ex){
			DebugInfo.AddException(ex);
		}
	}
	
	/**
	 * LTCollectDayValues throttles the whole pass, and LTCollectTodayYesterday throttles the
	 * reload of today and yesterday inside it.
	 */
	private static long LTCollectDayValues=0;
	private static long LTCollectTodayYesterday=0;
	/**
	 * Keeps per-day parameter values filled in the background. Every CollectTodayYesterdayInterval
	 * it reloads today and yesterday, and ends the pass unless both came fully from cache.
	 * Otherwise it walks back through older days from a cursor stored in Caches, at most 5 days
	 * per pass. It stops once the cursor is more than 90 days before the status day.
	 */
	private static void CollectDayValues(){
		if (!BackgroundCollectorCanCollect) return;
		if (System.currentTimeMillis()-LTCollectDayValues<CollectDayValuesInterval) return;
		
		
		LTCollectDayValues=System.currentTimeMillis();
		
		try{
			int statusTime=Caches.GetCaches().GetStatusTime();
			// -1 means Caches has no status time yet, so there is no current day to count from.
			if (statusTime==-1) return;
			
			if (System.currentTimeMillis()-LTCollectTodayYesterday>CollectTodayYesterdayInterval){
				LTCollectTodayYesterday=System.currentTimeMillis();
				boolean ok=true;

				DayValues dv=GetDayValuesFromCache(APIUtil.GetDayID(statusTime));
				if (!dv.IsFullFromCache) ok=false;
				dv=GetDayValuesFromCache(APIUtil.GetDayID(statusTime)-1);
				if (!dv.IsFullFromCache) ok=false;
				
				
				if (!ok) return;
			} 
			
			// The cursor lives in Caches, so progress carries over between passes; 0 means start
			// from the status day.
			int NextDayValuesToCollect=Caches.GetCaches().NextDayValuesToCollect;
			if(NextDayValuesToCollect==0) NextDayValuesToCollect=APIUtil.GetDayID(statusTime);
			// Example: status day 1000 and cursor 909 gives 909 < 910, so backfilling has reached
			// its 90-day limit and the pass ends.
			if (NextDayValuesToCollect<APIUtil.GetDayID(statusTime)-90) return;
			
			for (int x=0; x<5; x++){
				// Stores 0, which the next pass reads as "start again from the status day".
				if (NextDayValuesToCollect<=0){
					Caches.GetCaches().NextDayValuesToCollect=0;
					return;
				}
				
				DayValues dv=GetDayValuesFromCache(NextDayValuesToCollect);
				// A null means the load failed. The cursor has not moved yet, so the same day is
				// tried on the next pass.
				if (dv==null) return;
				
				// The cursor passes the day before its completeness is checked. Days read fully
				// from cache let the loop go on, while a day that needed loading ends the pass, so
				// each pass does at most one day's network loading.
				NextDayValuesToCollect--;
				Caches.GetCaches().NextDayValuesToCollect=NextDayValuesToCollect;
				
				if (dv.Closed && dv.IsFullFromCache){
					
				} else {
					return;
				}
			}
			
		} catch(Exception ex){
			DebugInfo.AddException(ex);
		}

	}
	
	/**
	 * Starts 10.1 s more than one interval in the past, so the first background check uploads at
	 * once.
	 */
	private static long LTSaveUsingStatistic=System.currentTimeMillis()-SaveUsingStatisticInterval-10100;
	/**
	 * With needSave false, the upload is gated by the background flag and the 10-minute throttle;
	 * true skips both. It keeps sending each JSON chunk from UsingStatistics.GetStatsJSON until
	 * that returns null. The service's reply to each chunk is not inspected.
	 */
	private static void SaveUsingStatistics(boolean needSave){
		if (!needSave){
			if (!BackgroundCollectorCanCollect) return;
			if (System.currentTimeMillis()-LTSaveUsingStatistic<SaveUsingStatisticInterval) return;
			
			LTSaveUsingStatistic=System.currentTimeMillis();
		}
		
		try{
			String s;
			do{
				s=UsingStatistics.GetStatsJSON();
				if (s==null) return;
				SetUsingStatsO(s);
			} while (true);
						
		} catch(Exception ex){
			DebugInfo.AddException(ex);
		}
	}
	
	/**
	 * Turns ksoap-style PropertyInfo parameters into name/value pairs, using the value's toString.
	 * For example, MakeParam("idMark", 5, Integer.TYPE) becomes idMark=5 and a boolean becomes
	 * "true" or "false". The URL is built from the action name alone.
	 */
	@SuppressWarnings("unused")
	private static String SendWebRequest(String ActionName, String Action, PropertyInfo[] params){
		if (params!=null){
			NameValuePair prs[]=new NameValuePair[params.length];
			for (int x=0; x<params.length; x++){
				PropertyInfo pr=params[x];
				prs[x]=new BasicNameValuePair(pr.name, pr.getValue().toString());
			}
			
			return SendWebRequest(ActionName, prs);
		}
		return SendWebRequest(ActionName, null); 
	}
	
	/**
	 * Posts params as a UTF-8 URL-encoded form to the base URL plus "/" plus the action, with the
	 * session cookie attached. The body is un-gzipped if needed, decoded with the response charset
	 * (UTF-8 if none) and cut to the outer JSON object. Any exception is logged and the literal ""
	 * is returned. Callers test for failure with == "", which matches because string literals are
	 * interned.
	 */
	private static String SendWebRequest(String ActionName, NameValuePair[] params){
		String ret="";

		// A new client for each call; only the execute step is serialized.
		HttpClient httpclient=new DefaultHttpClient();
		HttpPost httppost = new HttpPost(WEBSerwiceURLnew+"/"+ActionName);

		try {
		    if (params!=null){
		        List<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>(params.length);
		        for (NameValuePair nvp : params) {
		        	nameValuePairs.add(nvp);
		        }
		        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
		    }
		    // Sent before authorization as well, with an empty session value.
		    httppost.setHeader("Cookie", "ASP.NET_SessionId="+SessionID);
		    
		    HttpResponse response;
		    synchronized (WEBRequestSynch) {
		    	response = httpclient.execute(httppost);
			}
		    
		    String cs=EntityUtils.getContentCharSet(response.getEntity());
		    if (cs==null) cs="UTF-8";
		    
		    // getUngzippedContent wraps the stream in a GZIP decoder when the response declares
		    // gzip encoding.
		    InputStream is=AndroidHttpClient.getUngzippedContent(response.getEntity());
		    // A length of -1 marks the content length as unknown, so the whole stream is read.
		    InputStreamEntity ne=new InputStreamEntity(is, -1);
		    String tmpRet= EntityUtils.toString(ne, cs);
		    
		    // the JSON payload is wrapped in the service's envelope; keep only the outermost object
		    int idx1=tmpRet.indexOf("{");
		    int idx2=tmpRet.lastIndexOf("}");
		    // Example: a body of <string>{"a":1}</string> yields {"a":1}. A body with no braces
		    // makes substring throw, which lands in the catch and returns "".
		    ret=tmpRet.substring(idx1, idx2+1);

			return ret;
		    
		} catch (Exception e) {
			DebugInfo.AddException(e);
		    e.printStackTrace();
		}		
		return "";
	}	
	
	/**
	 * Older SOAP 1.1 path through ksoap2 in .NET mode. It sends each PropertyInfo as a request
	 * property and returns the response primitive as a string, or "" when the call throws.
	 */
	@SuppressWarnings("unused")
	private static String SendWebRequestOld(String ActionName, String Action, PropertyInfo[] params){
		String ret="";
		SoapObject request=new SoapObject(WEBSerwiceNameSpace, ActionName);
		
		if (params!=null){
			for (int x=0; x<params.length; x++){
				request.addProperty(params[x]);
			}
		}
		SoapSerializationEnvelope envelope=new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet=true;		
		// Local marshal registered on the envelope: it reads elements with Double.parseDouble and
		// writes any mapped value with toString.
		class MarshalExtendedData implements Marshal{

			public Object readInstance(XmlPullParser parser, String namespace, String name, PropertyInfo expected) throws IOException, XmlPullParserException {
				return Double.parseDouble(parser.nextText());
			}

			public void register(SoapSerializationEnvelope cm) {
				cm.addMapping(cm.xsd, "double", Double.class, this);
				cm.addMapping(cm.xsd, "unsigned byte", Byte.class, this);
			}

			public void writeInstance(XmlSerializer writer, Object obj) throws IOException {
				writer.text(obj.toString());				
			}	      
		}
		MarshalExtendedData md=new MarshalExtendedData();
		md.register(envelope);
		
		envelope.setOutputSoapObject(request);
		
		// The transport is created once and shared by all later calls.
		if (AndroidHttpTransport==null) AndroidHttpTransport=new HttpTransportSE(WEBSerwiceURL);
				
		try{
			ArrayList<HeaderProperty> hp=new ArrayList<HeaderProperty>();
			hp.add(new HeaderProperty("cookie", "ASP.NET_SessionId="+SessionID));
			AndroidHttpTransport.call(Action, envelope, hp);
			
			// A response that is not a primitive makes this cast throw, so the method returns "".
			SoapPrimitive soapRes=(SoapPrimitive)envelope.getResponse();
			
			ret=soapRes.toString();
			
		} catch (Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * The type matters only to the SOAP path; the form path uses just the name and
	 * value.toString().
	 */
	private static PropertyInfo MakeParam(String name, Object value, Object type){
		PropertyInfo par=new PropertyInfo();
		par.setName(name);
		par.setValue(value);
		par.setType(type);
		return par;
	}
	
	//Metody obslugiwania zapytan////////////////////////////////////////////////////////////
	
	private static Authentication AuthorizeO(){
		synchronized (SyncToken) {
			try{
				BackgroundCollectorCanCollect=false;
				
				// The credentials are compared with the "" literal they are initialized and reset
				// to.
				if (Login=="" || Pass=="") return null;
				PropertyInfo params[]=new PropertyInfo[2];			
				params[0]=MakeParam("login", Login, String.class);
				params[1]=MakeParam("psswd", Pass, String.class);
									
				String rets=SendWebRequest("Authorize", "http://ns.example/Authorize", params);
				if (rets=="") return null;
				Authentication ret=new Authentication();
				ret.Parse(rets);
				
				// Wiping the credentials stops the retry pattern in the handlers from logging in
				// again with rejected credentials.
				if (ret.ResultCode!=AuthenticationResultCode.OK){
					Login="";
					Pass="";
				} else {
					SessionID=ret.SID;
					VehicleSN=ret.VehicleSN;
					BackgroundCollectorCanCollect=true;
				}

				return ret;
			} catch(Exception ex){
				DebugInfo.AddException(ex);
				ex.printStackTrace();
			}
			return null;
		}
	}
	
	/**
	 * Params are String[]{login, password}. They are stored before AuthorizeO, which reads them
	 * from the fields. On OK it opens Caches for this vehicle, preloads persons, areas, parameters
	 * and stops, schedules the first status and count polls 1 s later, and lets the background
	 * run. A non-OK login still ends in state Ok with the result attached. Only null or an
	 * exception gives Error.
	 */
	private static void Authorize(DataRequest dr){
		try{
			Login=((String[])dr.GetParams())[0];
			Pass=((String[])dr.GetParams())[1];
			
			UsingStatistics.ChangeActualUser(Login);
			
			Authentication ob=AuthorizeO();
			if (ob==null){
				dr.SetState(DataRequest.RequestState.Error);
			} else {
				if (ob.ResultCode==AuthenticationResultCode.OK){
					IsSSNotifyChecked=false;
					// Must run before the loaders below, which all reach the caches through the
					// no-argument GetCaches().
					Caches.GetCaches(ob.VehicleSN, dr.GetDRR().GetActivity());
					GetPersonsFromCache();					
					GetAreasFromCache();
					GetParametersFromCahce();
					GetStopsFromCache();
					RefreshNotificationsSign(1000);
					RefreshStatusSign(1000);
					// Set last, so background passes cannot start while the caches are still being
					// preloaded.
					BackgroundCollectorCanCollectAtStart=true;
				}
				dr.SetResult(ob);
				dr.SetState(DataRequest.RequestState.Ok);
			}
		} catch (Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
			dr.SetState(DataRequest.RequestState.Error);
		}	
	}
	
	
	/**
	 * Uploads one usage-statistics JSON chunk under the form field "stats". Returns null on
	 * transport failure.
	 */
	private static SetUsingStatistics SetUsingStatsO(String usJSON){
		try{
			PropertyInfo params[]=new PropertyInfo[1];			
			params[0]=MakeParam("stats", usJSON, String.class);
			
			String rets=SendWebRequest("SetUsingStatistics", "http://ns.example/SetUsingStatistics", params);
			if (rets=="") return null;
			SetUsingStatistics ret=new SetUsingStatistics();
			ret.Parse(rets);
			return ret;
		} catch(Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
		}
		return null;		
	}
	
	/**
	 * Asks the service about a login name; this runs without re-authorization.
	 */
	private static CheckLogin CheckLoginO(String login){
		try{
			PropertyInfo params[]=new PropertyInfo[1];			
			params[0]=MakeParam("login", login, String.class);
			
			String rets=SendWebRequest("CheckLogin", "http://ns.example/CheckLogin", params);
			if (rets=="") return null;
			CheckLogin ret=new CheckLogin();
			ret.Parse(rets);
			return ret;
		} catch(Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Params is the login String. The parsed answer is returned whatever its contents; only a
	 * failed call gives Error.
	 */
	private static void CheckLogin(DataRequest dr){
		try{
			String login=(String)dr.GetParams();
			CheckLogin ob=CheckLoginO(login);
			if (ob==null){
				dr.SetState(DataRequest.RequestState.Error);
			} else {
				dr.SetResult(ob);
				dr.SetState(DataRequest.RequestState.Ok);
			}
		} catch (Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
			dr.SetState(DataRequest.RequestState.Error);
		}
	}
	
	/**
	 * Sends an activation code under the field "code" and parses the service's verdict.
	 */
	private static CheckActivationCode CheckActivationCodeO(String code){
		try{
			PropertyInfo params[]=new PropertyInfo[1];			
			params[0]=MakeParam("code", code, String.class);
			
			String rets=SendWebRequest("CheckActivationCode", "http://ns.example/CheckActivationCode", params);
			if (rets=="") return null;
			CheckActivationCode ret=new CheckActivationCode();
			ret.Parse(rets);
			return ret;
		} catch(Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Params is the code String; like CheckLogin, this has no session retry.
	 */
	private static void CheckActivationCode(DataRequest dr){
		try{
			String code=(String)dr.GetParams();
			CheckActivationCode ob=CheckActivationCodeO(code);
			if (ob==null){
				dr.SetState(DataRequest.RequestState.Error);
			} else {
				dr.SetResult(ob);
				dr.SetState(DataRequest.RequestState.Ok);
			}
		} catch (Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
			dr.SetState(DataRequest.RequestState.Error);
		}
	}
	
	/**
	 * Fetches the list of vehicle makes; the request takes no parameters.
	 */
	private static MarkList GetMarkListO(){
		try{
			String rets=SendWebRequest("GetMarks", "http://ns.example/GetMarks", null);
			if (rets=="") return null;
			MarkList ret=new MarkList();
			ret.Parse(rets);
			return ret;
		} catch(Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
		}
		return null;
	}
	
	private static void GetMarkList(DataRequest dr){
		try{
			MarkList ob=GetMarkListO();
			if (ob==null){
				dr.SetState(DataRequest.RequestState.Error);
			} else {
				dr.SetResult(ob);
				dr.SetState(DataRequest.RequestState.Ok);
			}
		} catch (Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
			dr.SetState(DataRequest.RequestState.Error);
		}
	}

	/**
	 * Fetches the models for one make ID. The int is boxed and sent as its decimal text.
	 */
	private static ModelList GetModelListO(int idMark){
		try{
			PropertyInfo params[]=new PropertyInfo[1];			
			params[0]=MakeParam("idMark", idMark, Integer.TYPE);
			
			String rets=SendWebRequest("GetModels", "http://ns.example/GetModels", params);
			if (rets=="") return null;
			ModelList ret=new ModelList();
			ret.Parse(rets);
			return ret;
		} catch(Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Params is an Integer make ID; a null or another type throws here and the request ends in
	 * Error.
	 */
	private static void GetModelList(DataRequest dr){
		try{
			int idMark=(Integer)dr.GetParams();
			ModelList ob=GetModelListO(idMark);
			if (ob==null){
				dr.SetState(DataRequest.RequestState.Error);
			} else {
				dr.SetResult(ob);
				dr.SetState(DataRequest.RequestState.Ok);
			}
		} catch (Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
			dr.SetState(DataRequest.RequestState.Error);
		}
	}
	
	/**
	 * Sends the registration JSON under the field "req".
	 */
	private static RegistarationResult RegisterO(String regJSON){
		try{
			PropertyInfo params[]=new PropertyInfo[1];			
			params[0]=MakeParam("req", regJSON, String.class);
			
			String rets=SendWebRequest("Registration", "http://ns.example/Registration", params);
			if (rets=="") return null;
			RegistarationResult ret=new RegistarationResult();
			ret.Parse(rets);
			return ret;
		} catch(Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Params is a Registaration, serialized with its own ToJSON before sending.
	 */
	private static void Register(DataRequest dr){
		try{
			Registaration reg=(Registaration)dr.GetParams();
			RegistarationResult ob=RegisterO(reg.ToJSON());
			if (ob==null){
				dr.SetState(DataRequest.RequestState.Error);
			} else {
				dr.SetResult(ob);
				dr.SetState(DataRequest.RequestState.Ok);
			}
		} catch (Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
			dr.SetState(DataRequest.RequestState.Error);
		}
	}

	/**
	 * Sends the old password as "old" and the new one as "psswd".
	 */
	private static ChangePassword ChangePasswordO(String oldPass, String newPass){
		try{
			PropertyInfo params[]=new PropertyInfo[2];			
			params[0]=MakeParam("old", oldPass, String.class);
			params[1]=MakeParam("psswd", newPass, String.class);
			
			String rets=SendWebRequest("ChangePassword", "http://ns.example/ChangePassword", params);
			if (rets=="") return null;
			ChangePassword ret=new ChangePassword();
			ret.Parse(rets);
			return ret;
		} catch(Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Params are String[]{oldPassword, newPassword}. On SessionNotFound it retries once without
	 * calling AuthorizeO, and returns the second result as it is. The stored Pass is not updated
	 * here; SetPassword is the setter for it.
	 */
	private static void ChangePassword(DataRequest dr){
		try{
			String oldPass=((String[])dr.GetParams())[0];
			String newPass=((String[])dr.GetParams())[1];
			ChangePassword ob=ChangePasswordO(oldPass, newPass);
			if (ob==null){
				dr.SetState(DataRequest.RequestState.Error);
			} else {
				if (ob.ResultCode==ChangePasswordResultCode.SessionNotFound){
					ob=ChangePasswordO(oldPass, newPass);
					if (ob==null){
						dr.SetState(DataRequest.RequestState.Error);
					} else {
						dr.SetResult(ob);
						dr.SetState(DataRequest.RequestState.Ok);
					}
				} else {
					dr.SetResult(ob);
					dr.SetState(DataRequest.RequestState.Ok);
				}
			}
		} catch (Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
			dr.SetState(DataRequest.RequestState.Error);
		}
	}

	
	/**
	 * Reads the vehicle info; the request takes no parameters.
	 */
	private static VehicleInfo GetVehicleInfoO(){
		try{
			String rets=SendWebRequest("GetVehicleInfo", "http://ns.example/GetVehicleInfo", null);
			if (rets=="") return null;
			VehicleInfo ret=new VehicleInfo();
			ret.Parse(rets);
			return ret;
		} catch(Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Like ChangePassword, SessionNotFound leads to one plain retry with no re-authorization.
	 */
	private static void GetVehicleInfo(DataRequest dr){
		try{
			VehicleInfo ob=GetVehicleInfoO();
			if (ob==null){
				dr.SetState(DataRequest.RequestState.Error);
			} else {
				if (ob.ResultCode==VehicleInfoResultCode.SessionNotFound){
					ob=GetVehicleInfoO();
					if (ob==null){
						dr.SetState(DataRequest.RequestState.Error);
					} else {
						dr.SetResult(ob);
						dr.SetState(DataRequest.RequestState.Ok);
					}
				} else {
					dr.SetResult(ob);
					dr.SetState(DataRequest.RequestState.Ok);
				}
			}
		} catch (Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
			dr.SetState(DataRequest.RequestState.Error);
		}
	}
	
	/**
	 * Sends make, model and production year as three integer fields.
	 */
	private static SetVehicleInfo SetVehInfoO(int idMark, int idModel, int prodYear){
		try{
			PropertyInfo params[]=new PropertyInfo[3];
			params[0]=MakeParam("idMark", idMark, Integer.TYPE);
			params[1]=MakeParam("idModel", idModel, Integer.TYPE);
			params[2]=MakeParam("prodYear", prodYear, Integer.TYPE);
			
			String rets=SendWebRequest("SetVehicleInfo", "http://ns.example/SetVehicleInfo", params);
			if (rets=="") return null;
			SetVehicleInfo ret=new SetVehicleInfo();
			ret.Parse(rets);
			return ret;
		} catch(Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Params are int[]{makeId, modelId, year}. On SessionNotFound it calls AuthorizeO; if that
	 * fails, the first result is returned in state Ok so the caller still sees SessionNotFound.
	 * Otherwise the call is retried once and that result returned. Most handlers below follow this
	 * same pattern.
	 */
	private static void SetVehInfo(DataRequest dr){
		try{

			int idMark=((int[])dr.GetParams())[0];
			int idModel=((int[])dr.GetParams())[1];
			int year=((int[])dr.GetParams())[2];
			SetVehicleInfo ob=SetVehInfoO(idMark, idModel, year);
			if (ob==null){
				dr.SetState(DataRequest.RequestState.Error);
			} else {
				if (ob.ResultCode==SetVehicleInfoResultCode.SessionNotFound){
					Authentication aOb=AuthorizeO();
					if (aOb==null || aOb.ResultCode!=AuthenticationResultCode.OK){
						dr.SetResult(ob);
						dr.SetState(DataRequest.RequestState.Ok);
					} else {
						ob=SetVehInfoO(idMark, idModel, year);
						if (ob==null){
							dr.SetState(DataRequest.RequestState.Error);
						} else {
							dr.SetResult(ob);
							dr.SetState(DataRequest.RequestState.Ok);
						}
					}
				} else {
					dr.SetResult(ob);
					dr.SetState(DataRequest.RequestState.Ok);
				}
			}
		} catch (Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
			dr.SetState(DataRequest.RequestState.Error);
		}
	}
	
	
	/**
	 * Returns the areas list by one of three paths. If it was checked under NoNeedDataInterval
	 * ago, the cached list is returned as OK after missing maps are downloaded. If it has a change
	 * timestamp, only changes since then are fetched and applied. If it has neither, the whole
	 * list is fetched and saved. Returns null when a needed network step fails.
	 */
	private static AreasList GetAreasFromCache(){
		try{
			AreasList al=Caches.GetCaches().GetAreas();
			if (al.GetMSFromLastChecked()<NoNeedDataInterval){
				GetAreasMap(al);
				al.ResultCode=AreasListResultCode.OK;
			} else if (al.LastAreaChangedTime>0){
				CardChanges cc=AreaCahngesO(al.LastAreaChangedTime);
				if (cc!=null && cc.ResultCode==ChangesResultCode.OK){
					for (int x=0; x<cc.Changes.size(); x++){
						CardChanges.CardChange c=cc.Changes.get(x);
						// A deletion removes the first area with that ID from the in-memory list.
						if (c.Op==Operation.Del){
							for (int y=0; y<al.Areas.size(); y++){
								if (al.Areas.get(y).IdArea == c.ID){
									al.Areas.remove(y);
									break;
								}
							}
						} else {
							// Additions and modifications both fetch the full area; the change
							// record carries only its ID and operation.
							AreaInfo ai=GetAreaInfoO(c.ID);
							if (ai!=null && ai.ResultCode==AreaInfoResultCode.OK){
								int y=0;
								for (; y<al.Areas.size(); y++){
									if (al.Areas.get(y).IdArea == c.ID){
										al.Areas.set(y, ai.Area);
										break;
									}
								}
								// y reaches size only when no existing area had this ID, so the
								// area is appended. Example: 3 areas, none matching, gives y == 3.
								if (y==al.Areas.size()){
									al.Areas.add(ai.Area);
								}
								// A modified area whose small map is missing gets a fresh map
								// image stored in CachedMapsManager.
								if (ai.Area.GetSmallMap()==null){
									CachedMapInfo mi=ai.Area.GetMapInfo();
									if (!mi.IsNull()){
										MapImage map=GetMapImageO(mi, AreaMapZoom, AreaMapWidth, AreaMapHeight);
										if (map!=null){
											 CachedMapsManager.AddMap(mi, map.Map());
										}
									}
								}
								// The batch time is recorded and the list saved after each fetched
								// change.
								al.LastAreaChangedTime=cc.Time;
								Caches.GetCaches().SaveAreas(al);
							} else {
								// One failed area fetch ends the whole call with null.
								return null;
							}
						}
					}
					al.SetChangedChecked();
					GetAreasMap(al);
					al.ResultCode=AreasListResultCode.OK;
					return al;
				} else if (cc!=null && cc.ResultCode==ChangesResultCode.SessionNotFound){
					al.ResultCode=AreasListResultCode.SessionNotFound;
					return al;
				} else {
					return null;
				}
			} else {
				AreasList ret=GetAreasO();
				if (ret!=null && ret.ResultCode==AreasListResultCode.OK){
					ret.SetChangedChecked();
					Caches.GetCaches().SaveAreas(ret);
					GetAreasMap(ret);
				}
				return ret;
			}
			// Reached only from the first branch, once the cached list has been marked OK.
			return al;
		} catch (Exception ex){
			DebugInfo.AddException(ex);		
		}
		return null;
	}
	
	/**
	 * Asks for area changes after the given time, in the service's integer time.
	 */
	private static CardChanges AreaCahngesO(int from){
		try{
			PropertyInfo params[]=new PropertyInfo[1];			
			params[0]=MakeParam("from", from, Integer.TYPE);
			
			String rets=SendWebRequest("AreaChanges", "http://ns.example/AreaChanges", params);
			if (rets=="") return null;
			CardChanges ret=new CardChanges();
			ret.Parse(rets);
			return ret;
		} catch(Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Fetches one area by ID, used when applying an add or modify change.
	 */
	private static AreaInfo GetAreaInfoO(int id){
		try{
			PropertyInfo params[]=new PropertyInfo[1];			
			params[0]=MakeParam("id", id, Integer.TYPE);
			
			String rets=SendWebRequest("GetAreaInfo", "http://ns.example/GetAreaInfo", params);
			if (rets=="") return null;
			AreaInfo ret=new AreaInfo();
			ret.Parse(rets);
			return ret;
		} catch(Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Fetches the complete areas list, used when no change timestamp exists yet.
	 */
	private static AreasList GetAreasO(){
		try{
			String rets=SendWebRequest("GetAreasList", "http://ns.example/GetAreasList", null);
			if (rets=="") return null;
			AreasList ret=new AreasList();
			ret.Parse(rets);
			return ret;
		} catch(Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Standard re-authorize-and-retry wrapper around GetAreasFromCache.
	 */
	private static void GetAreas(DataRequest dr){
		try{
			AreasList ob=GetAreasFromCache();
			if (ob==null){
				dr.SetState(DataRequest.RequestState.Error);
			} else {
				if (ob.ResultCode==AreasListResultCode.SessionNotFound){
					Authentication aOb=AuthorizeO();
					if (aOb==null || aOb.ResultCode!=Authentication.AuthenticationResultCode.OK){
						dr.SetResult(ob);
						dr.SetState(DataRequest.RequestState.Ok);
					} else {
						ob=GetAreasFromCache();
						if (ob==null){
							dr.SetState(DataRequest.RequestState.Error);
						} else {
							dr.SetResult(ob);
							dr.SetState(DataRequest.RequestState.Ok);
						}
					}
				} else {
					dr.SetResult(ob);
					dr.SetState(DataRequest.RequestState.Ok);
				}
			}
		} catch (Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
			dr.SetState(DataRequest.RequestState.Error);
		}	
	}
	
	/**
	 * Sends the area JSON under the field "area" to modify an existing area.
	 */
	private static ModArea ModAreaO(String areaJSON){
		try{
			PropertyInfo params[]=new PropertyInfo[1];			
			params[0]=MakeParam("area", areaJSON, String.class);
			
			String rets=SendWebRequest("ModArea", "http://ns.example/ModArea", params);
			if (rets=="") return null;
			ModArea ret=new ModArea();
			ret.Parse(rets);
			return ret;
		} catch(Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Params is an Area. Its JSON is built once and reused for the retry. Every OK result, first
	 * try or retry, updates the cached list through AddModAreas.
	 */
	private static void ModArea(DataRequest dr){
		try{
			Area area=(Area)dr.GetParams();
			String areaJSON=area.ToJSON();
			ModArea ob=ModAreaO(areaJSON);
			if (ob==null){
				dr.SetState(DataRequest.RequestState.Error);
			} else {
				if (ob.ResultCode==ModArea.ModAreaResultCode.OK){
					Caches.GetCaches().AddModAreas(area);
				}
				if (ob.ResultCode==ModArea.ModAreaResultCode.SessionNotFound){
					Authentication aOb=AuthorizeO();
					if (aOb==null || aOb.ResultCode!=Authentication.AuthenticationResultCode.OK){
						dr.SetResult(ob);
						dr.SetState(DataRequest.RequestState.Ok);
					} else {
						ob=ModAreaO(areaJSON);
						if (ob==null){
							dr.SetState(DataRequest.RequestState.Error);
						} else {
							if (ob.ResultCode==ModArea.ModAreaResultCode.OK){
								Caches.GetCaches().AddModAreas(area);
							}
							dr.SetResult(ob);
							dr.SetState(DataRequest.RequestState.Ok);
						}
					}
				} else {
					dr.SetResult(ob);
					dr.SetState(DataRequest.RequestState.Ok);
				}
			}
		} catch (Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
			dr.SetState(DataRequest.RequestState.Error);
		}
	}
	
	/**
	 * Sends a new area's JSON; an OK reply carries the ID the service assigned.
	 */
	private static AddArea AddAreaO(String areaJSON){
		try{
			PropertyInfo params[]=new PropertyInfo[1];			
			params[0]=MakeParam("area", areaJSON, String.class);
			
			String rets=SendWebRequest("AddArea", "http://ns.example/AddArea", params);
			if (rets=="") return null;
			AddArea ret=new AddArea();
			ret.Parse(rets);
			return ret;
		} catch(Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Copies the service-assigned ID into the Area before caching it, so the cached entry matches
	 * the service's record.
	 */
	private static void AddArea(DataRequest dr){
		try{
			Area area=(Area)dr.GetParams();
			String areaJSON=area.ToJSON();
			AddArea ob=AddAreaO(areaJSON);
			if (ob==null){
				dr.SetState(DataRequest.RequestState.Error);
			} else {
				if (ob.ResultCode==AddArea.AddAreaResultCode.OK){
					area.IdArea=ob.IdArea;
					Caches.GetCaches().AddModAreas(area);
				}
				if (ob.ResultCode==AddArea.AddAreaResultCode.SessionNotFound){
					Authentication aOb=AuthorizeO();
					if (aOb==null || aOb.ResultCode!=Authentication.AuthenticationResultCode.OK){
						dr.SetResult(ob);
						dr.SetState(DataRequest.RequestState.Ok);
					} else {
						ob=AddAreaO(areaJSON);
						if (ob==null){
							dr.SetState(DataRequest.RequestState.Error);
						} else {
							if (ob.ResultCode==AddArea.AddAreaResultCode.OK){
								area.IdArea=ob.IdArea;
								Caches.GetCaches().AddModAreas(area);
							}
							dr.SetResult(ob);
							dr.SetState(DataRequest.RequestState.Ok);
						}
					}
				} else {
					dr.SetResult(ob);
					dr.SetState(DataRequest.RequestState.Ok);
				}
			}
		} catch (Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
			dr.SetState(DataRequest.RequestState.Error);
		}
	}
	
	/**
	 * Deletes an area by ID on the service.
	 */
	private static DelArea DelAreaO(int id){
		try{
			PropertyInfo params[]=new PropertyInfo[1];			
			params[0]=MakeParam("idArea", id, Integer.TYPE);
			
			String rets=SendWebRequest("DelArea", "http://ns.example/DelArea", params);
			if (rets=="") return null;
			DelArea ret=new DelArea();
			ret.Parse(rets);

			return ret;
		} catch(Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Params is int[] with the area ID first. The area leaves the cache only after an OK reply.
	 */
	private static void DelArea(DataRequest dr){
		try{
			int id=((int[])dr.GetParams())[0];
			DelArea ob=DelAreaO(id);
			if (ob==null){
				dr.SetState(DataRequest.RequestState.Error);
			} else {
				if (ob.ResultCode==DelArea.DelAreaResultCode.OK){
					Caches.GetCaches().DelArea(id);
				} 
				if (ob.ResultCode==DelArea.DelAreaResultCode.SessionNotFound){
					Authentication aOb=AuthorizeO();
					if (aOb==null || aOb.ResultCode!=Authentication.AuthenticationResultCode.OK){
						dr.SetResult(ob);
						dr.SetState(DataRequest.RequestState.Ok);
					} else {
						ob=DelAreaO(id);
						if (ob==null){
							dr.SetState(DataRequest.RequestState.Error);
						} else {
							if (ob.ResultCode==DelArea.DelAreaResultCode.OK){
								Caches.GetCaches().DelArea(id);
							}
							dr.SetResult(ob);
							dr.SetState(DataRequest.RequestState.Ok);
						}
					}
				} else {
					dr.SetResult(ob);
					dr.SetState(DataRequest.RequestState.Ok);
				}
			}
		} catch (Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
			dr.SetState(DataRequest.RequestState.Error);
		}
	}	
	
	
	/**
	 * Downloads, one call at a time, the map for each area that has coordinates and no cached
	 * image. Images that fail to download are skipped and tried again on a later call.
	 */
	private static void GetAreasMap(AreasList areas){
		for (int x=0; x<areas.Areas.size(); x++){
			Area a=areas.Areas.get(x);
			CachedMapInfo mi=a.GetMapInfo();
			if (!mi.IsNull()){
				if (!CachedMapsManager.IsMapCached(mi)){
					MapImage mci=GetMapImageO(mi, AreaMapZoom, AreaMapWidth, AreaMapHeight);
					if (mci!=null && mci.ResultCode==MapImage.MapImageResultCode.OK){
						CachedMapsManager.AddMap(mi, mci.Map());
					}
				}
			}
		}
	}
	
	/**
	 * Downloads and caches the map at these coordinates unless one is cached already. A failed
	 * download stores nothing.
	 */
	private static void CheckAndDownloadMap(double latitude, double longitude, byte zoom, int width, int height){
		CachedMapInfo mi=new CachedMapInfo(latitude, longitude);
		if (!CachedMapsManager.IsMapCached(mi)){
			 MapImage mci=GetMapImageO(mi, zoom, width, height);
			 if (mci!=null && mci.ResultCode==MapImage.MapImageResultCode.OK){
				  CachedMapsManager.AddMap(mi, mci.Map());
			 }
		}
	}
	
	/**
	 * The cache key is built from latitude and longitude only, so zoom, width and height matter
	 * only when a download is needed. A cached bitmap is wrapped as an OK result; a downloaded OK
	 * image is cached before it is returned.
	 */
	private static MapImage GetMapImageFromCache(double latitude, double longitude, byte zoom, int width, int height){
		CachedMapInfo mi=new CachedMapInfo(latitude, longitude);
		Bitmap bm=CachedMapsManager.GetMap(mi);
		
		MapImage ret=null;
		if (bm!=null){
			ret=new MapImage();
			ret.Map=bm;
			ret.ResultCode=MapImage.MapImageResultCode.OK;
		} else {
			ret=GetMapImageO(mi, zoom, width, height);
			 if (ret!=null && ret.ResultCode==MapImage.MapImageResultCode.OK){
				  CachedMapsManager.AddMap(mi, ret.Map());
			 }
		}
		
		return ret;
	}
	
	private static MapImage GetMapImageO(CachedMapInfo mapInfo, byte zoom, int width, int height){
		return GetMapImageO(mapInfo.GetLatitude(), mapInfo.GetLongitude(), zoom, width, height);
	}
	
	/**
	 * Note that longitude is sent before latitude. The zoom byte and the sizes are sent as decimal
	 * text on the form path.
	 */
	private static MapImage GetMapImageO(double latitude, double longitude, byte zoom, int width, int height){
		try{
			PropertyInfo params[]=new PropertyInfo[5];
				
			params[0]=MakeParam("lon", longitude, Double.TYPE);
			params[1]=MakeParam("lat", latitude, Double.TYPE);
			params[2]=MakeParam("zoom", zoom, Byte.TYPE);
			params[3]=MakeParam("width", width, Integer.TYPE);
			params[4]=MakeParam("height", height, Integer.TYPE);
			
			
			String rets=SendWebRequest("GetMapImageA", "http://ns.example/GetMapImageA", params);
			if (rets=="") return null;
			MapImage ret=new MapImage();
			ret.Parse(rets);

			return ret;
		} catch (Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Params are Object[]{Double lat, Double lon, Byte zoom, Integer width, Integer height}. Any
	 * other boxed type throws a ClassCastException and gives Error.
	 */
	private static void GetMapImage(DataRequest dr){
		try{			
			Object[] par=(Object[])dr.GetParams();
			
			double latitude=(Double)par[0];
			double longitude=(Double)par[1];
			byte zoom=(Byte)par[2];
			int width=(Integer)par[3];
			int height=(Integer)par[4];
			
			MapImage ob=GetMapImageFromCache(latitude, longitude, zoom, width, height);
			
			if (ob==null){
				dr.SetState(DataRequest.RequestState.Error);
			} else {
				if (ob.ResultCode==MapImage.MapImageResultCode.SessionNotFound){
					Authentication aOb=AuthorizeO();
					if (aOb==null || aOb.ResultCode!=Authentication.AuthenticationResultCode.OK){
						dr.SetResult(ob);
						dr.SetState(DataRequest.RequestState.Ok);
					} else {
						ob=GetMapImageFromCache(latitude, longitude, zoom, width, height);
						if (ob==null){
							dr.SetState(DataRequest.RequestState.Error);
						} else {
							dr.SetResult(ob);
							dr.SetState(DataRequest.RequestState.Ok);
						}
					}
				} else {
					// Result and state are set together under the request's monitor, so a reader
					// holding that monitor sees both at once.
					synchronized (dr) {
						dr.SetResult(ob);
						dr.SetState(DataRequest.RequestState.Ok);
					}
				}
			}
		} catch (Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
			dr.SetState(DataRequest.RequestState.Error);
		}
	}
	
	
	/**
	 * Works like GetAreasFromCache, with person photos kept in step. Deletions remove the photo
	 * file and save at once. Modifications refresh the photo, and additions get their photo later
	 * through SetPersonsPhoto. A full fetch downloads every photo, while the incremental and fresh
	 * paths read photos from cache and download only missing ones.
	 */
	private static PersonsList GetPersonsFromCache(){
		try{
			PersonsList pl=Caches.GetCaches().GetPersons();
			if (pl.GetMSFromLastChecked()<NoNeedDataInterval){
				SetPersonsPhoto(pl, true);
				pl.ResultCode=PersonsList.PersonListResultCode.OK;
			} else if (pl.LastPersonChangedTime>0){
				CardChanges cc=PersonCahngesO(pl.LastPersonChangedTime);
				if (cc!=null && cc.ResultCode==ChangesResultCode.OK){
					for (int x=0; x<cc.Changes.size(); x++){
						CardChanges.CardChange c=cc.Changes.get(x);
						if (c.Op==Operation.Del){
							for (int y=0; y<pl.Persons.size(); y++){
								if (pl.Persons.get(y).ID == c.ID){
									pl.Persons.remove(y);
									break;
								}
							}				
							// Called with a null photo for the deleted person; the list is saved
							// right away.
							Caches.GetCaches().SavePersonPhotoToFile(c.ID, null);
							Caches.GetCaches().SavePersons(pl);
						} else {
							PersonInfo pi=GetPersonInfoO(c.ID);
							if (pi!=null && pi.ResultCode==PersonInfoResultCode.OK){
								int y=0;
								for (; y<pl.Persons.size(); y++){
									if (pl.Persons.get(y).ID == c.ID){
										pl.Persons.set(y, pi.Person);
										break;
									}
								}
								if (y==pl.Persons.size()){
									pl.Persons.add(pi.Person);
								}
								// Only modifications refresh the photo here. An added person's
								// photo is fetched by SetPersonsPhoto at the end, through a cache
								// miss.
								if (c.Op==Operation.Mod){
									if (!pi.Person.HavePhoto){
										Caches.GetCaches().SavePersonPhotoToFile(c.ID, null);
									} else {				
										PersonPhoto pp=GetPersonPhotoO(c.ID);
										if (pp!=null){
											Caches.GetCaches().SavePersonPhotoToFile(c.ID, pp.Photo());
										}
									}
								}
								// The batch time is recorded and the list saved after each applied
								// change, as for areas.
								pl.LastPersonChangedTime=cc.Time;
								Caches.GetCaches().SavePersons(pl);
							} else {
								return null;
							}
						}
					}
					pl.SetChangedChecked();
					SetPersonsPhoto(pl, true);
					pl.ResultCode=PersonListResultCode.OK;
					return pl;
				} else if (cc!=null && cc.ResultCode==ChangesResultCode.SessionNotFound){
					pl.ResultCode=PersonListResultCode.SessionNotFound;
					return pl;
				} else {
					return null;
				}
			} else {
				PersonsList ret=GetPersonsO();
				
				if (ret!=null && ret.ResultCode==PersonListResultCode.OK){
					ret.SetChangedChecked();
					Caches.GetCaches().SavePersons(ret);
					SetPersonsPhoto(ret, false);
				}
				
				return ret;
			}
			return pl;
		} catch(Exception ex){
			DebugInfo.AddException(ex);
		}
		return null;
	}	
	
	/**
	 * Asks for person changes after the given time, like AreaCahngesO.
	 */
	private static CardChanges PersonCahngesO(int from){
		try{
			PropertyInfo params[]=new PropertyInfo[1];			
			params[0]=MakeParam("from", from, Integer.TYPE);
			
			String rets=SendWebRequest("PersonChanges", "http://ns.example/PersonChanges", params);
			if (rets=="") return null;
			CardChanges ret=new CardChanges();
			ret.Parse(rets);
			return ret;
		} catch(Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Fetches one person by ID, used for add and modify changes.
	 */
	private static PersonInfo GetPersonInfoO(int id){
		try{
			PropertyInfo params[]=new PropertyInfo[1];			
			params[0]=MakeParam("id", id, Integer.TYPE);
			
			String rets=SendWebRequest("GetPersonInfo", "http://ns.example/GetPersonInfo", params);
			if (rets=="") return null;
			PersonInfo ret=new PersonInfo();
			ret.Parse(rets);
			return ret;
		} catch(Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Fetches the complete persons list for the first sync.
	 */
	private static PersonsList GetPersonsO(){
		try{
			String rets=SendWebRequest("GetPersonsList", "http://ns.example/GetPersonsList", null);
			if (rets=="") return null;
			PersonsList ret=new PersonsList();
			ret.Parse(rets);
			return ret;
		} catch(Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Standard re-authorize wrapper. Every successful result is also passed to
	 * Caches.AddUnknownPersons before it is returned.
	 */
	private static void GetPersons(DataRequest dr){
		try{
			PersonsList ob=GetPersonsFromCache();
			if (ob==null){
				dr.SetState(DataRequest.RequestState.Error);
			} else {
				if (ob.ResultCode==PersonListResultCode.SessionNotFound){
					Authentication aOb=AuthorizeO();
					if (aOb==null || aOb.ResultCode!=Authentication.AuthenticationResultCode.OK){
						dr.SetResult(ob);
						dr.SetState(DataRequest.RequestState.Ok);
					} else {
						ob=GetPersonsFromCache();
						if (ob==null){
							dr.SetState(DataRequest.RequestState.Error);
						} else {
							Caches.GetCaches().AddUnknownPersons(ob);
							dr.SetResult(ob);
							dr.SetState(DataRequest.RequestState.Ok);
						}
					}
				} else {
					Caches.GetCaches().AddUnknownPersons(ob);
					dr.SetResult(ob);
					dr.SetState(DataRequest.RequestState.Ok);
				}
			}
		} catch (Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
			dr.SetState(DataRequest.RequestState.Error);
		}
		
	}
	
	
	/**
	 * Sends the person's ID, names, phone and RFID as separate form fields to the "ModPersonR"
	 * action.
	 */
	private static ModPerson ModPersonO(int id, String firstName, String lastName, String phone, long rfid){
		try{
			PropertyInfo params[]=new PropertyInfo[5];
			
			params[0]=MakeParam("idPerson", id, int.class);
			params[1]=MakeParam("firstName", firstName, String.class);
			params[2]=MakeParam("lastName", lastName, String.class);
			params[3]=MakeParam("phoneNumber", phone, String.class);
			params[4]=MakeParam("rfid", rfid, long.class);
			
			String rets=SendWebRequest("ModPersonR", "http://ns.example/ModPersonR", params);	
			if (rets=="") return null;
			ModPerson ret=new ModPerson();
			ret.Parse(rets);
			return ret;
		} catch(Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
		}		
		return null;
	}
	
	/**
	 * Params is a Person. On OK the cached persons list is updated through AddModPerson.
	 */
	private static void ModPerson(DataRequest dr){
		try{
			Person per=(Person)dr.GetParams();
			
			ModPerson ob=ModPersonO(per.ID, per.FirstName, per.LastName, per.PhoneNumber, per.RFID);
			
			if (ob==null){
				dr.SetState(DataRequest.RequestState.Error);
			} else {
				if (ob.ResultCode==ModPersonResultCode.OK){
					Caches.GetCaches().AddModPerson(per);
				}
				
				if (ob.ResultCode==ModPersonResultCode.SessionNotFound){
					Authentication aOb=AuthorizeO();
					if (aOb==null || aOb.ResultCode!=Authentication.AuthenticationResultCode.OK){
						dr.SetResult(ob);
						dr.SetState(DataRequest.RequestState.Ok);
					} else {
						ob=ModPersonO(per.ID, per.FirstName, per.LastName, per.PhoneNumber, per.RFID);
						if (ob==null){
							dr.SetState(DataRequest.RequestState.Error);
						} else {
							if (ob.ResultCode==ModPersonResultCode.OK){
								Caches.GetCaches().AddModPerson(per);
							}
							dr.SetResult(ob);
							dr.SetState(DataRequest.RequestState.Ok);
						}
					}
				} else {
					dr.SetResult(ob);
					dr.SetState(DataRequest.RequestState.Ok);
				}
			}
		} catch (Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
			dr.SetState(DataRequest.RequestState.Error);
		}
	}	
	
	/**
	 * Same fields as ModPersonO without the ID, which the service assigns.
	 */
	private static AddPerson AddPersonO(String firstName, String lastName, String phone, long rfid ){
		try{
			PropertyInfo params[]=new PropertyInfo[4];
			
			params[0]=MakeParam("firstName", firstName, String.class);
			params[1]=MakeParam("lastName", lastName, String.class);
			params[2]=MakeParam("phoneNumber", phone, String.class);
			params[3]=MakeParam("rfid", rfid, long.class);
			
			String rets=SendWebRequest("AddPersonR", "http://ns.example/AddPersonR", params);	
			if (rets=="") return null;
			AddPerson ret=new AddPerson();
			ret.Parse(rets);
			return ret;
		} catch(Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
		}		
		return null;
	}
	
	/**
	 * Copies the new ID from the reply into the Person before caching, as AddArea does.
	 */
	private static void AddPerson(DataRequest dr){
		try{
			Person per=(Person)dr.GetParams();
			
			AddPerson ob=AddPersonO(per.FirstName, per.LastName, per.PhoneNumber, per.RFID);
			
			if (ob==null){
				dr.SetState(DataRequest.RequestState.Error);
			} else {
				if (ob.ResultCode==AddPersonResultCode.OK){
					per.ID=ob.ID;
					Caches.GetCaches().AddModPerson(per);
				}
				
				if (ob.ResultCode==AddPersonResultCode.SessionNotFound){
					Authentication aOb=AuthorizeO();
					if (aOb==null || aOb.ResultCode!=Authentication.AuthenticationResultCode.OK){
						dr.SetResult(ob);
						dr.SetState(DataRequest.RequestState.Ok);
					} else {
						ob=AddPersonO(per.FirstName, per.LastName, per.PhoneNumber, per.RFID);
						if (ob==null){
							dr.SetState(DataRequest.RequestState.Error);
						} else {
							if (ob.ResultCode==AddPersonResultCode.OK){
								per.ID=ob.ID;
								Caches.GetCaches().AddModPerson(per);
							}
							dr.SetResult(ob);
							dr.SetState(DataRequest.RequestState.Ok);
						}
					}
				} else {
					dr.SetResult(ob);
					dr.SetState(DataRequest.RequestState.Ok);
				}
			}
		} catch (Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
			dr.SetState(DataRequest.RequestState.Error);
		}
	}	
	
	/**
	 * Deletes a person by ID on the service.
	 */
	private static DelPerson DelPersonO(int id){
		try{
			PropertyInfo params[]=new PropertyInfo[1];			
			params[0]=MakeParam("idPerson", id, Integer.TYPE);
			
			String rets=SendWebRequest("DelPerson", "http://ns.example/DelPerson", params);
			if (rets=="") return null;
			DelPerson ret=new DelPerson();
			ret.Parse(rets);

			return ret;
		} catch(Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Params is int[] with the person ID first. The person leaves the cache only after an OK
	 * reply.
	 */
	private static void DelPerson(DataRequest dr){
		try{
			int id=((int[])dr.GetParams())[0];
			DelPerson ob=DelPersonO(id);
			if (ob==null){
				dr.SetState(DataRequest.RequestState.Error);
			} else {
				if (ob.ResultCode==DelPersonResultCode.OK){
					Caches.GetCaches().DelPerson(id);
				} 
				if (ob.ResultCode==DelPersonResultCode.SessionNotFound){
					Authentication aOb=AuthorizeO();
					if (aOb==null || aOb.ResultCode!=Authentication.AuthenticationResultCode.OK){
						dr.SetResult(ob);
						dr.SetState(DataRequest.RequestState.Ok);
					} else {
						ob=DelPersonO(id);
						if (ob==null){
							dr.SetState(DataRequest.RequestState.Error);
						} else {
							if (ob.ResultCode==DelPersonResultCode.OK){
								Caches.GetCaches().DelPerson(id);
							}
							dr.SetResult(ob);
							dr.SetState(DataRequest.RequestState.Ok);
						}
					}
				} else {
					dr.SetResult(ob);
					dr.SetState(DataRequest.RequestState.Ok);
				}
			}
		} catch (Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
			dr.SetState(DataRequest.RequestState.Error);
		}
	}	
	
	/**
	 * Brings each person's photo in line with the list. People without a photo get a null photo
	 * saved. With fromCache true, photos come through GetPersonPhotoFromCache, which downloads and
	 * saves only missing ones. With false, every photo is downloaded and each OK result saved.
	 */
	private static void SetPersonsPhoto(PersonsList pl, boolean fromCache){
		for(int x=0; x<pl.Persons.size(); x++){
			Person p=pl.Persons.get(x);
			if (!p.HavePhoto){
				Caches.GetCaches().SavePersonPhotoToFile(p.ID, null);
			} else {
				PersonPhoto pp;
				if (fromCache) {
					pp=GetPersonPhotoFromCache(p.ID);
				} else {
					pp=GetPersonPhotoO(p.ID);
				}
				
				// The cache path has already saved what it downloaded, so saving is skipped for
				// it.
				if (pp!=null && pp.ResultCode==PersonPhotoResultCode.OK && !fromCache) {
					Caches.GetCaches().SavePersonPhotoToFile(p.ID, pp.Photo());
				}	
			}
		}
	}
	
	/**
	 * Returns the stored bitmap as an OK result, or downloads the photo and stores it when the
	 * download returns OK.
	 */
	private static PersonPhoto GetPersonPhotoFromCache(int idPerson){
		Bitmap bm=Caches.GetCaches().ReadPersonPhoto(idPerson);
		
		PersonPhoto ret=null;		
		if (bm!=null){
			ret=new PersonPhoto();
			ret.PhotoBMP=bm;
			ret.ResultCode=PersonPhotoResultCode.OK;
		} else {
			ret=GetPersonPhotoO(idPerson);
			 if (ret!=null && ret.ResultCode==PersonPhotoResultCode.OK){
				 Caches.GetCaches().SavePersonPhotoToFile(idPerson, ret.Photo());
			 }
		}
		
		return ret;
	}
	
		
	/**
	 * Downloads one person's photo by ID.
	 */
	private static PersonPhoto GetPersonPhotoO(int id){
		try{
			PropertyInfo params[]=new PropertyInfo[1];			
			params[0]=MakeParam("idPerson", id, Integer.TYPE);
			
			String rets=SendWebRequest("GetPersonPhoto", "http://ns.example/GetPersonPhoto", params);
			if (rets=="") return null;
			PersonPhoto ret=new PersonPhoto();
			ret.Parse(rets);
			return ret;
		} catch(Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
		}
		return null;
	}	
	
	/**
	 * Params is int[] with the person ID first. The photo comes from cache when possible, and the
	 * Ok result is set under the request's monitor as in GetMapImage.
	 */
	private static void GetPersonPhoto(DataRequest dr){
		try{
			int id=((int[])dr.GetParams())[0];
			PersonPhoto ob=GetPersonPhotoFromCache(id);
			if (ob==null){
				dr.SetState(DataRequest.RequestState.Error);
			} else {				
				if (ob.ResultCode==PersonPhotoResultCode.SessionNotFound){
					Authentication aOb=AuthorizeO();
					if (aOb==null || aOb.ResultCode!=Authentication.AuthenticationResultCode.OK){
						dr.SetResult(ob);
						dr.SetState(DataRequest.RequestState.Ok);
					} else {
						ob=GetPersonPhotoFromCache(id);
						if (ob==null){
							dr.SetState(DataRequest.RequestState.Error);
						} else {
							dr.SetResult(ob);
							dr.SetState(DataRequest.RequestState.Ok);
						}
					}
				} else {
					synchronized (dr) {					
						dr.SetResult(ob);
						dr.SetState(DataRequest.RequestState.Ok);						
					}
				}
			}
		} catch (Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
			dr.SetState(DataRequest.RequestState.Error);
		}
	}	
	
	/**
	 * Sends the photo request JSON under the field "reqString".
	 */
	private static SetPersonPhoto SetPersonPhotoO(String photoJSON){
		try{
			PropertyInfo params[]=new PropertyInfo[1];			
			params[0]=MakeParam("reqString", photoJSON, String.class);
			
			String rets=SendWebRequest("SetPersonPhoto", "http://ns.example/SetPersonPhoto", params);	
			if (rets=="") return null;
			SetPersonPhoto ret=new SetPersonPhoto();
			ret.Parse(rets);
			return ret;
		} catch(Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
		}				
		return null;
	}
	
	/**
	 * Params is a SetPersonPhotoReq. On OK its bitmap is stored locally, so the cache holds the
	 * new photo without a download.
	 */
	private static void SetPersonPhoto(DataRequest dr){
		try{
			SetPersonPhotoReq ppReq=(SetPersonPhotoReq)dr.GetParams();
			
			String photoJSON=ppReq.ToJSON();
			
			SetPersonPhoto ob=SetPersonPhotoO(photoJSON);
			
			if (ob==null){
				dr.SetState(DataRequest.RequestState.Error);
			} else {
				if (ob.ResultCode==SetPersonPhotoResultCode.OK){
					Caches.GetCaches().SavePersonPhotoToFile(ppReq.IdPerson, ppReq.Photo);
				}
				
				if (ob.ResultCode==SetPersonPhotoResultCode.SessionNotFound){
					Authentication aOb=AuthorizeO();
					if (aOb==null || aOb.ResultCode!=Authentication.AuthenticationResultCode.OK){
						dr.SetResult(ob);
						dr.SetState(DataRequest.RequestState.Ok);
					} else {
						ob=SetPersonPhotoO(photoJSON);
						if (ob==null){
							dr.SetState(DataRequest.RequestState.Error);
						} else {
							if (ob.ResultCode==SetPersonPhotoResultCode.OK){
								Caches.GetCaches().SavePersonPhotoToFile(ppReq.IdPerson, ppReq.Photo);
							}
							dr.SetResult(ob);
							dr.SetState(DataRequest.RequestState.Ok);
						}
					}
				} else {
					dr.SetResult(ob);
					dr.SetState(DataRequest.RequestState.Ok);
				}
			}
		} catch (Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
			dr.SetState(DataRequest.RequestState.Error);
		}
	}	
	
	/**
	 * Simpler than areas and persons: no change queries. The cached list is returned as OK if
	 * checked under NoNeedDataInterval ago; otherwise the whole list is fetched, and saved when
	 * OK.
	 */
	private static TriggersList GetTriggersFromCache(){
		try{
			TriggersList tl=Caches.GetCaches().GetTriggers();
			if (tl.GetMSFromLastChecked()<NoNeedDataInterval){
				tl.ResultCode=TriggersListResultCode.OK;
				return tl;
			} else {
				TriggersList ret=GetTriggersO();
				if (ret!=null && ret.ResultCode==TriggersListResultCode.OK){
					ret.SetChangedChecked();
					Caches.GetCaches().SaveTriggers(ret);
				}
				return ret;
			}
		} catch (Exception ex){
			DebugInfo.AddException(ex);		
		}
		return null;
	}
	
	/**
	 * Fetches the full triggers list; the request takes no parameters.
	 */
	private static TriggersList GetTriggersO(){
		try{
			String rets=SendWebRequest("GetTriggersList", "http://ns.example/GetTriggersList", null);
			if (rets=="") return null;
			TriggersList ret=new TriggersList();
			ret.Parse(rets);
			return ret;
		} catch(Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Standard re-authorize-and-retry wrapper around GetTriggersFromCache.
	 */
	private static void GetTriggers(DataRequest dr){
		try{
			TriggersList ob=GetTriggersFromCache();
			if (ob==null){
				dr.SetState(DataRequest.RequestState.Error);
			} else {
				if (ob.ResultCode==TriggersListResultCode.SessionNotFound){
					Authentication aOb=AuthorizeO();
					if (aOb==null || aOb.ResultCode!=Authentication.AuthenticationResultCode.OK){
						dr.SetResult(ob);
						dr.SetState(DataRequest.RequestState.Ok);
					} else {
						ob=GetTriggersFromCache();
						if (ob==null){
							dr.SetState(DataRequest.RequestState.Error);
						} else {
							dr.SetResult(ob);
							dr.SetState(DataRequest.RequestState.Ok);
						}
					}
				} else {
					dr.SetResult(ob);
					dr.SetState(DataRequest.RequestState.Ok);
				}
			}
		} catch (Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
			dr.SetState(DataRequest.RequestState.Error);
		}
		
	}
	
	
	/**
	 * Sends a modified trigger's JSON under the field "trigger".
	 */
	private static ModTrigger ModTriggerO(String trigJSON){
		try{
			PropertyInfo params[]=new PropertyInfo[1];			
			params[0]=MakeParam("trigger", trigJSON, String.class);
			
			String rets=SendWebRequest("ModTrigger", "http://ns.example/ModTrigger", params);	
			if (rets=="") return null;
			ModTrigger ret=new ModTrigger();
			ret.Parse(rets);
			return ret;
		} catch(Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
		}		
		return null;
	}
	
	/**
	 * Params is a Trigger. Its JSON is built once and reused for the retry, and OK results update
	 * the cache through AddModTrigger.
	 */
	private static void ModTrigger(DataRequest dr){
		try{
			Trigger tr=(Trigger)dr.GetParams();
			
			String trJSON=tr.ToJSON();
			
			ModTrigger ob=ModTriggerO(trJSON);
			
			if (ob==null){
				dr.SetState(DataRequest.RequestState.Error);
			} else {
				if (ob.ResultCode==ModTriggerResultCode.OK){
					Caches.GetCaches().AddModTrigger(tr);
				}
				
				if (ob.ResultCode==ModTriggerResultCode.SessionNotFound){
					Authentication aOb=AuthorizeO();
					if (aOb==null || aOb.ResultCode!=Authentication.AuthenticationResultCode.OK){
						dr.SetResult(ob);
						dr.SetState(DataRequest.RequestState.Ok);
					} else {
						ob=ModTriggerO(trJSON);
						if (ob==null){
							dr.SetState(DataRequest.RequestState.Error);
						} else {
							if (ob.ResultCode==ModTriggerResultCode.OK){
								Caches.GetCaches().AddModTrigger(tr);
							}
							dr.SetResult(ob);
							dr.SetState(DataRequest.RequestState.Ok);
						}
					}
				} else {
					dr.SetResult(ob);
					dr.SetState(DataRequest.RequestState.Ok);
				}
			}
		} catch (Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
			dr.SetState(DataRequest.RequestState.Error);
		}
		
	}	
	
	/**
	 * Sends a new trigger's JSON; an OK reply carries the assigned trigger ID.
	 */
	private static AddTrigger AddTriggerO(String trigJSON){
		try{
			PropertyInfo params[]=new PropertyInfo[1];			
			params[0]=MakeParam("trigger", trigJSON, String.class);
			
			String rets=SendWebRequest("AddTrigger", "http://ns.example/AddTrigger", params);	
			if (rets=="") return null;
			AddTrigger ret=new AddTrigger();
			ret.Parse(rets);
			return ret;
		} catch(Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
		}		
		return null;
	}
	
	/**
	 * Copies the new IdTrigger into the Trigger before caching.
	 */
	private static void AddTrigger(DataRequest dr){
		try{
			Trigger tr=(Trigger)dr.GetParams();
			
			String trJSON=tr.ToJSON();
			
			AddTrigger ob=AddTriggerO(trJSON);
			
			
			if (ob==null){
				dr.SetState(DataRequest.RequestState.Error);
			} else {
				if (ob.ResultCode==AddTriggerResultCode.OK){
					tr.IdTrigger=ob.IdTrigger;
					Caches.GetCaches().AddModTrigger(tr);
				}
				
				if (ob.ResultCode==AddTriggerResultCode.SessionNotFound){
					Authentication aOb=AuthorizeO();
					if (aOb==null || aOb.ResultCode!=Authentication.AuthenticationResultCode.OK){
						dr.SetResult(ob);
						dr.SetState(DataRequest.RequestState.Ok);
					} else {
						ob=AddTriggerO(trJSON);
						if (ob==null){
							dr.SetState(DataRequest.RequestState.Error);
						} else {
							if (ob.ResultCode==AddTriggerResultCode.OK){
								tr.IdTrigger=ob.IdTrigger;
								Caches.GetCaches().AddModTrigger(tr);
							}
							dr.SetResult(ob);
							dr.SetState(DataRequest.RequestState.Ok);
						}
					}
				} else {
					dr.SetResult(ob);
					dr.SetState(DataRequest.RequestState.Ok);
				}
			}
		} catch (Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
			dr.SetState(DataRequest.RequestState.Error);
		}
	}	
	
	/**
	 * Deletes a trigger by ID on the service.
	 */
	private static DelTrigger DelTriggerO(int idTrigger){
		try{
			PropertyInfo params[]=new PropertyInfo[1];			
			params[0]=MakeParam("idTrigger", idTrigger, Integer.TYPE);
			
			String rets=SendWebRequest("DelTrigger", "http://ns.example/DelTrigger", params);	
			if (rets=="") return null;
			DelTrigger ret=new DelTrigger();
			ret.Parse(rets);
			return ret;
		} catch(Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
		}		
		return null;
	}
	
	/**
	 * Params is int[] with the trigger ID first. The cached trigger is removed only after an OK
	 * reply.
	 */
	private static void DelTrigger(DataRequest dr){
		try{
			int idTrig=((int[])(dr.GetParams()))[0];
			
			DelTrigger ob=DelTriggerO(idTrig);
			
			
			if (ob==null){
				dr.SetState(DataRequest.RequestState.Error);
			} else {
				if (ob.ResultCode==DelTriggerResultCode.OK){
					Caches.GetCaches().DelTrigger(idTrig);
				}
				
				if (ob.ResultCode==DelTriggerResultCode.SessionNotFound){
					Authentication aOb=AuthorizeO();
					if (aOb==null || aOb.ResultCode!=Authentication.AuthenticationResultCode.OK){
						dr.SetResult(ob);
						dr.SetState(DataRequest.RequestState.Ok);
					} else {
						ob=DelTriggerO(idTrig);
						if (ob==null){
							dr.SetState(DataRequest.RequestState.Error);
						} else {
							if (ob.ResultCode==DelTriggerResultCode.OK){
								Caches.GetCaches().DelTrigger(idTrig);
							}
							dr.SetResult(ob);
							dr.SetState(DataRequest.RequestState.Ok);
						}
					}
				} else {
					dr.SetResult(ob);
					dr.SetState(DataRequest.RequestState.Ok);
				}
			}
		} catch (Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
			dr.SetState(DataRequest.RequestState.Error);
		}
	}	
	
	/**
	 * Refetches when nothing is cached, or when UserStats.GetID gives a different value for the
	 * current time than for the cached GenerateTime. Non-OK results are returned but not cached.
	 */
	private static UserStats GetUsersStatsFromCahce(){
		int currMCTime=APIUtil.ToMyCarTime(new Date(System.currentTimeMillis()));
		
		UserStats us=Caches.GetCaches().GetUserStats();
		
		if (us==null || UserStats.GetID(currMCTime)!=UserStats.GetID(us.GenerateTime)){
			us=GetUsersStatsO();
			if (us!=null && us.ResultCode==UserStats.UserStatsResultCode.OK){
				Caches.GetCaches().SetUserStats(us);
			}
		}
		
		return us;
	}
	
	/**
	 * Fetches the user statistics; the request takes no parameters.
	 */
	private static UserStats GetUsersStatsO() {
		try{			
			String rets=SendWebRequest("GetStatisticsR", "http://ns.example/GetStatisticsR", null);	
			if (rets=="") return null;
			UserStats ret=new UserStats();
			ret.Parse(rets);
			return ret;
		} catch(Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
		}		
		return null;
	}
	
	/**
	 * Standard re-authorize-and-retry wrapper around GetUsersStatsFromCahce.
	 */
	private static void GetUsersStats(DataRequest dr){
		try{			
			UserStats ob=GetUsersStatsFromCahce();
			
			if (ob==null){
				dr.SetState(DataRequest.RequestState.Error);
			} else {
				if (ob.ResultCode==UserStatsResultCode.SessionNotFound){
					Authentication aOb=AuthorizeO();
					if (aOb==null || aOb.ResultCode!=Authentication.AuthenticationResultCode.OK){
						dr.SetResult(ob);
						dr.SetState(DataRequest.RequestState.Ok);
					} else {
						ob=GetUsersStatsFromCahce();
						if (ob==null){
							dr.SetState(DataRequest.RequestState.Error);
						} else {
							dr.SetResult(ob);
							dr.SetState(DataRequest.RequestState.Ok);
						}
					}
				} else {
					dr.SetResult(ob);
					dr.SetState(DataRequest.RequestState.Ok);
				}
			}
		} catch (Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
			dr.SetState(DataRequest.RequestState.Error);
		}
	}
	
	/**
	 * Asks for the current status with full=false; the reply is parsed as a MinStatus.
	 */
	private static MinStatus GetMinStatusO(){
		try{			
			PropertyInfo params[]=new PropertyInfo[1];			
			params[0]=MakeParam("full", false, Boolean.TYPE);
			
			String rets=SendWebRequest("GetCurrentStatus", "http://ns.example/GetCurrentStatus", params);	
			if (rets=="") return null;
			MinStatus ret=new MinStatus();
			ret.Parse(rets);
			return ret;
		} catch(Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
		}		
		return null;
	}
	
	/**
	 * Also called by the background GetStatus with a private DataRequest that is never queued.
	 */
	private static void GetMinStatus(DataRequest dr){
		try{	
			MinStatus ob=GetMinStatusO();
			
			if (ob==null){
				dr.SetState(DataRequest.RequestState.Error);
			} else {
				if (ob.ResultCode==VehicleStatus.StatusResultCode.SessionNotFound){
					Authentication aOb=AuthorizeO();
					if (aOb==null || aOb.ResultCode!=Authentication.AuthenticationResultCode.OK){
						dr.SetResult(ob);
						dr.SetState(DataRequest.RequestState.Ok);
					} else {
						ob=GetMinStatusO();
						if (ob==null){
							dr.SetState(DataRequest.RequestState.Error);
						} else {
							dr.SetResult(ob);
							dr.SetState(DataRequest.RequestState.Ok);
						}
					}
				} else {
					dr.SetResult(ob);
					dr.SetState(DataRequest.RequestState.Ok);
				}
			}
		} catch (Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
			dr.SetState(DataRequest.RequestState.Error);
		}
	}
	
	/**
	 * Once an OK result is cached, it is returned from then on with no age check.
	 */
	private static Parameters GetParametersFromCahce(){
		Parameters ob=Caches.GetCaches().GetParameters();	
		
		if (ob==null){
			ob=GetParametersO();
			if (ob!=null && ob.ResultCode==ParametersResultCode.OK){
				Caches.GetCaches().SetParameters(ob);
			}
		}
		return ob;
	}
	
	/**
	 * Fetches the parameter definitions; the request takes no parameters.
	 */
	private static Parameters GetParametersO() {
		try{			
			String rets=SendWebRequest("GetParameters", "http://ns.example/GetParameters", null);	
			if (rets=="") return null;
			Parameters ret=new Parameters();
			ret.Parse(rets);
			return ret;
		} catch(Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
		}		
		return null;
	}
	
	/**
	 * Standard re-authorize-and-retry wrapper around GetParametersFromCahce.
	 */
	private static void GetParameters(DataRequest dr){
		try{			
			Parameters ob=GetParametersFromCahce();
			
			if (ob==null){
				dr.SetState(DataRequest.RequestState.Error);
			} else {
				if (ob.ResultCode==ParametersResultCode.SessionNotFound){
					Authentication aOb=AuthorizeO();
					if (aOb==null || aOb.ResultCode!=Authentication.AuthenticationResultCode.OK){
						dr.SetResult(ob);
						dr.SetState(DataRequest.RequestState.Ok);
					} else {
						ob=GetParametersFromCahce();
						if (ob==null){
							dr.SetState(DataRequest.RequestState.Error);
						} else {
							dr.SetResult(ob);
							dr.SetState(DataRequest.RequestState.Ok);
						}
					}
				} else {
					dr.SetResult(ob);
					dr.SetState(DataRequest.RequestState.Ok);
				}
			}
		} catch (Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
			dr.SetState(DataRequest.RequestState.Error);
		}
	}
	
	/**
	 * Fetches the counts of alerts, notices and stops that decide whether the list loaders go to
	 * the network.
	 */
	private static NotificationsCount GetNotificationsCountO(){
		try{			
			String rets=SendWebRequest("CountNotifications", "http://ns.example/CountNotifications", null);	
			if (rets=="") return null;
			NotificationsCount ret=new NotificationsCount();
			ret.Parse(rets);
			return ret;
		} catch(Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
		}		
		return null;
	}
	
	/**
	 * Used by queued requests and by the background poll alike.
	 */
	private static void GetNotificationsCount(DataRequest dr){
		try{	
			NotificationsCount ob=GetNotificationsCountO();
			
			if (ob==null){
				dr.SetState(DataRequest.RequestState.Error);
			} else {
				if (ob.ResultCode==NotificationsResultCode.SessionNotFound){
					Authentication aOb=AuthorizeO();
					if (aOb==null || aOb.ResultCode!=Authentication.AuthenticationResultCode.OK){
						dr.SetResult(ob);
						dr.SetState(DataRequest.RequestState.Ok);
					} else {
						ob=GetNotificationsCountO();
						if (ob==null){
							dr.SetState(DataRequest.RequestState.Error);
						} else {
							dr.SetResult(ob);
							dr.SetState(DataRequest.RequestState.Ok);
						}
					}
				} else {
					dr.SetResult(ob);
					dr.SetState(DataRequest.RequestState.Ok);
				}
			}
		} catch (Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
			dr.SetState(DataRequest.RequestState.Error);
		}
	}
	
	/**
	 * Reads the current start/stop notification setting from the service.
	 */
	private static StartStopNotify GetStartStopNotifyStateO(){
		try{			
			String rets=SendWebRequest("GetStartStopNotifyState", "http://ns.example/GetStartStopNotifyState", null);	
			if (rets=="") return null;
			StartStopNotify ret=new StartStopNotify();
			ret.Parse(rets);
			return ret;
		} catch(Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
		}		
		return null;
	}
	
	/**
	 * OK results, first try or retry, are also stored in Caches for display.
	 */
	private static void GetStartStopNotifyState(DataRequest dr){
		try{	
			StartStopNotify ob=GetStartStopNotifyStateO();
			
			if (ob==null){
				dr.SetState(DataRequest.RequestState.Error);
			} else {
				if (ob.ResultCode==StartStopNotifyResultCode.OK){
					Caches.GetCaches().SetStatusSSNotification(ob);
				}
				if (ob.ResultCode==StartStopNotifyResultCode.SessionNotFound){
					Authentication aOb=AuthorizeO();
					if (aOb==null || aOb.ResultCode!=Authentication.AuthenticationResultCode.OK){
						dr.SetResult(ob);
						dr.SetState(DataRequest.RequestState.Ok);
					} else {
						ob=GetStartStopNotifyStateO();
						if (ob==null){
							dr.SetState(DataRequest.RequestState.Error);
						} else {
							if (ob.ResultCode==StartStopNotifyResultCode.OK){
								Caches.GetCaches().SetStatusSSNotification(ob);
							}
							dr.SetResult(ob);
							dr.SetState(DataRequest.RequestState.Ok);
						}
					}
				} else {
					dr.SetResult(ob);
					dr.SetState(DataRequest.RequestState.Ok);
				}
			}
		} catch (Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
			dr.SetState(DataRequest.RequestState.Error);
		}
	}
	
	/**
	 * Sends the integer startFlag to turn start/stop notification on.
	 */
	private static StartStopNotify EnableStartStopNotifyO(int startFlag){
		try{			
			PropertyInfo params[]=new PropertyInfo[1];
			params[0]=MakeParam("startFlag", startFlag, int.class);
			String rets=SendWebRequest("EnableStartStopNotify", "http://ns.example/EnableStartStopNotify", params);	
			if (rets=="") return null;
			StartStopNotify ret=new StartStopNotify();
			ret.Parse(rets);
			return ret;
		} catch(Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
		}		
		return null;
	}
	
	/**
	 * Params is int[] with startFlag first. OK and NotifyEnabled results are stored in Caches.
	 */
	private static void EnableStartStopNotify(DataRequest dr){
		try{	
			int startFlag=(((int[])(dr.GetParams()))[0]);
			StartStopNotify ob=EnableStartStopNotifyO(startFlag);
			
			if (ob==null){
				dr.SetState(DataRequest.RequestState.Error);
			} else {
				if (ob.ResultCode==StartStopNotifyResultCode.OK || ob.ResultCode==StartStopNotifyResultCode.NotifyEnabled){
					Caches.GetCaches().SetStatusSSNotification(ob);
				}
				
				//Pojazd juz ma ustawiony 
				if (ob.ResultCode==StartStopNotifyResultCode.VehicleAlreadyOnState){ 
					// Brings the next status poll forward to 500 ms from now, so the vehicle's
					// actual state shows up soon.
					RefreshStatusSign(500);
				}
				
				if (ob.ResultCode==StartStopNotifyResultCode.SessionNotFound){
					Authentication aOb=AuthorizeO();
					if (aOb==null || aOb.ResultCode!=Authentication.AuthenticationResultCode.OK){
						dr.SetResult(ob);
						dr.SetState(DataRequest.RequestState.Ok);
					} else {
						ob=EnableStartStopNotifyO(startFlag);
						if (ob==null){
							dr.SetState(DataRequest.RequestState.Error);
						} else {
							if (ob.ResultCode==StartStopNotifyResultCode.OK){
								Caches.GetCaches().SetStatusSSNotification(ob);
							}
							
							//Pojazd juz ma ustawiony 
							if (ob.ResultCode==StartStopNotifyResultCode.VehicleAlreadyOnState){ 
								RefreshStatusSign(500);
							}
							
							dr.SetResult(ob);
							dr.SetState(DataRequest.RequestState.Ok);
						}
					}
				} else {
					dr.SetResult(ob);
					dr.SetState(DataRequest.RequestState.Ok);
				}
			}
		} catch (Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
			dr.SetState(DataRequest.RequestState.Error);
		}
	}
	
	/**
	 * Turns start/stop notification off; the request takes no parameters.
	 */
	private static StartStopNotify DisableStartStopNotifyO(){
		try{			
			String rets=SendWebRequest("DisableStartStopNotify", "http://ns.example/DisableStartStopNotify", null);	
			if (rets=="") return null;
			StartStopNotify ret=new StartStopNotify();
			ret.Parse(rets);
			return ret;
		} catch(Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
		}		
		return null;
	}
	
	/**
	 * Only an OK result updates the cached notification setting.
	 */
	private static void DisableStartStopNotify(DataRequest dr){
		try{	
			StartStopNotify ob=DisableStartStopNotifyO();
			
			if (ob==null){
				dr.SetState(DataRequest.RequestState.Error);
			} else {
				if (ob.ResultCode==StartStopNotifyResultCode.OK){
					Caches.GetCaches().SetStatusSSNotification(ob);
				}
				
				if (ob.ResultCode==StartStopNotifyResultCode.SessionNotFound){
					Authentication aOb=AuthorizeO();
					if (aOb==null || aOb.ResultCode!=Authentication.AuthenticationResultCode.OK){
						dr.SetResult(ob);
						dr.SetState(DataRequest.RequestState.Ok);
					} else {
						ob=DisableStartStopNotifyO();
						if (ob==null){
							dr.SetState(DataRequest.RequestState.Error);
						} else {
							if (ob.ResultCode==StartStopNotifyResultCode.OK){
								Caches.GetCaches().SetStatusSSNotification(ob);
							}
							dr.SetResult(ob);
							dr.SetState(DataRequest.RequestState.Ok);
						}
					}
				} else {
					dr.SetResult(ob);
					dr.SetState(DataRequest.RequestState.Ok);
				}
			}
		} catch (Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
			dr.SetState(DataRequest.RequestState.Error);
		}
	}
	
	/**
	 * Sends an area ID and a boolean monitoring flag.
	 */
	private static SwitchAreaMonitFlag SwitchAreaMonitFlagO(int idArea, boolean monit){
		try{			
			PropertyInfo params[]=new PropertyInfo[2];			
			params[0]=MakeParam("idArea", idArea, Integer.TYPE);
			params[1]=MakeParam("monit", monit, Boolean.TYPE);
			String rets=SendWebRequest("SwitchAreaMonitFlag", "http://ns.example/SwitchAreaMonitFlag", params);	
			if (rets=="") return null;
			SwitchAreaMonitFlag ret=new SwitchAreaMonitFlag();
			ret.Parse(rets);
			return ret;
		} catch(Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
		}		
		return null;
	}
	
	/**
	 * Params is int[]{areaId, flag}; any positive flag means on. For example {7, 1} turns
	 * monitoring on and {7, 0} turns it off.
	 */
	private static void SwitchAreaMonitFlag(DataRequest dr){
		try{	
			int idArea=((int[])(dr.GetParams()))[0];
			boolean monit=((int[])(dr.GetParams()))[1]>0;
			SwitchAreaMonitFlag ob=SwitchAreaMonitFlagO(idArea, monit);
			
			if (ob==null){
				dr.SetState(DataRequest.RequestState.Error);
			} else {
				if (ob.ResultCode==SwitchAreaMonitFlagResultCode.SessionNotFound){
					Authentication aOb=AuthorizeO();
					if (aOb==null || aOb.ResultCode!=Authentication.AuthenticationResultCode.OK){
						dr.SetResult(ob);
						dr.SetState(DataRequest.RequestState.Ok);
					} else {
						ob=SwitchAreaMonitFlagO(idArea, monit);
						if (ob==null){
							dr.SetState(DataRequest.RequestState.Error);
						} else {
							dr.SetResult(ob);
							dr.SetState(DataRequest.RequestState.Ok);
						}
					}
				} else {
					dr.SetResult(ob);
					dr.SetState(DataRequest.RequestState.Ok);
				}
			}
		} catch (Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
			dr.SetState(DataRequest.RequestState.Error);
		}
	}
	
	/**
	 * When the cached counts report zero alerts, the cached list is returned as OK without a
	 * network call. Otherwise, including when no counts are cached, new alerts are fetched and
	 * merged into the cached list, which is then saved, and the counts poll is brought forward
	 * because reading alerts may change them. Another failure leaves the cached list with its
	 * previous result code.
	 */
	private static Alarms GetAlarmsFromCache(){
		try{
			Alarms al=null;
			NotificationsCount notc=Caches.GetCaches().GetNotificationsCount();
			al=Caches.GetCaches().GetAlarms();
		
			if (notc!=null && notc.AlertsCount==0){
				al.ResultCode=AlarmsResultCode.OK;
			} else {
				Alarms par=GetAlarmsO();
				if (par!=null && par.ResultCode==AlarmsResultCode.OK){
					al.AddAlarms(par);
					Caches.GetCaches().SaveAlarms(al);
					
					RefreshNotificationsSign(100);
				} else if (par!=null && par.ResultCode==AlarmsResultCode.SessionNotFound) al.ResultCode=par.ResultCode;
			}
			
			return al;
			
		} catch(Exception ex){
			DebugInfo.AddException(ex);
		}
		
		return null;
	}
	
	/**
	 * Uses the same service action as notices; the type field chooses alerts.
	 */
	private static Alarms GetAlarmsO() {
		try{			
			PropertyInfo params[]=new PropertyInfo[1];			
			params[0]=MakeParam("type", Alarms.NotifyUserType.Alerts.getValue(), String.class);
			
			String rets=SendWebRequest("GetAlarmsOrNotice", "http://ns.example/GetAlarmsOrNotice", params);	
			if (rets=="") return null;
			Alarms ret=new Alarms();
			ret.Parse(rets);
			return ret;
		} catch(Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
		}		
		return null;
	}

	/**
	 * Standard re-authorize-and-retry wrapper around GetAlarmsFromCache.
	 */
	private static void GetAlarms(DataRequest dr){
		try{	
			Alarms ob=GetAlarmsFromCache();
			
			if (ob==null){
				dr.SetState(DataRequest.RequestState.Error);
			} else {
				if (ob.ResultCode==AlarmsResultCode.SessionNotFound){
					Authentication aOb=AuthorizeO();
					if (aOb==null || aOb.ResultCode!=Authentication.AuthenticationResultCode.OK){
						dr.SetResult(ob);
						dr.SetState(DataRequest.RequestState.Ok);
					} else {
						ob=GetAlarmsFromCache();
						if (ob==null){
							dr.SetState(DataRequest.RequestState.Error);
						} else {
							dr.SetResult(ob);
							dr.SetState(DataRequest.RequestState.Ok);
						}
					}
				} else {
					dr.SetResult(ob);
					dr.SetState(DataRequest.RequestState.Ok);
				}
			}
		} catch (Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
			dr.SetState(DataRequest.RequestState.Error);
		}
	}
	
	
	/**
	 * Same flow as GetAlarmsFromCache, gated on NoticeCount and merged into the cached
	 * notifications.
	 */
	private static Alarms GetNotificationsFromCache(){
		try{
			Alarms al=null;
			NotificationsCount notc=Caches.GetCaches().GetNotificationsCount();
			al=Caches.GetCaches().GetNotifications();
		
			if (notc!=null && notc.NoticeCount==0){
				al.ResultCode=AlarmsResultCode.OK;
			} else {
				Alarms par=GetNotificationsO();
				if (par!=null && par.ResultCode==AlarmsResultCode.OK){
					al.AddAlarms(par);
					Caches.GetCaches().SaveNotifications(al);
					
					RefreshNotificationsSign(100);
				} else if (par!=null && par.ResultCode==AlarmsResultCode.SessionNotFound) al.ResultCode=par.ResultCode;
			}
			
			return al;
			
		} catch(Exception ex){
			DebugInfo.AddException(ex);
		}
		
		return null;
	}
	
	/**
	 * Same action as GetAlarmsO, with the Notice type value.
	 */
	private static Alarms GetNotificationsO() {
		try{			
			PropertyInfo params[]=new PropertyInfo[1];			
			params[0]=MakeParam("type", Alarms.NotifyUserType.Notice.getValue(), String.class);
			
			String rets=SendWebRequest("GetAlarmsOrNotice", "http://ns.example/GetAlarmsOrNotice", params);	
			if (rets=="") return null;
			Alarms ret=new Alarms();
			ret.Parse(rets);
			return ret;
		} catch(Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
		}		
		return null;
	}

	/**
	 * Standard re-authorize-and-retry wrapper around GetNotificationsFromCache.
	 */
	private static void GetNotifications(DataRequest dr){
		try{	
			Alarms ob=GetNotificationsFromCache();
			
			if (ob==null){
				dr.SetState(DataRequest.RequestState.Error);
			} else {
				if (ob.ResultCode==AlarmsResultCode.SessionNotFound){
					Authentication aOb=AuthorizeO();
					if (aOb==null || aOb.ResultCode!=Authentication.AuthenticationResultCode.OK){
						dr.SetResult(ob);
						dr.SetState(DataRequest.RequestState.Ok);
					} else {
						ob=GetNotificationsFromCache();
						if (ob==null){
							dr.SetState(DataRequest.RequestState.Error);
						} else {
							dr.SetResult(ob);
							dr.SetState(DataRequest.RequestState.Ok);
						}
					}
				} else {
					dr.SetResult(ob);
					dr.SetState(DataRequest.RequestState.Ok);
				}
			}
		} catch (Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
			dr.SetState(DataRequest.RequestState.Error);
		}
	}
	
	/**
	 * Same flow again for area notices, gated on StopsCount from the cached counts.
	 */
	private static AreasNotify GetAreaNotificationsFromCache(){
		try{
			AreasNotify al=null;
			NotificationsCount notc=Caches.GetCaches().GetNotificationsCount();
			al=Caches.GetCaches().GetAreaNotifications();
		
			if (notc!=null && notc.StopsCount==0){
				al.ResultCode=AreasNotifyResultCode.OK;
			} else {
				AreasNotify par=GetAreaNotificationsO();
				if (par!=null && par.ResultCode==AreasNotifyResultCode.OK){
					al.AddAreaNotifications(par);
					Caches.GetCaches().SaveAreaNotifications(al);
					
					RefreshNotificationsSign(100);
				} else if (par!=null && par.ResultCode==AreasNotifyResultCode.SessionNotFound) al.ResultCode=par.ResultCode;
			}
			
			return al;
			
		} catch(Exception ex){
			DebugInfo.AddException(ex);
		}
		
		return null;
	}
	
	/**
	 * Fetches area notices; the request takes no parameters.
	 */
	private static AreasNotify GetAreaNotificationsO() {
		try{			
			String rets=SendWebRequest("GetAreasNotify", "http://ns.example/GetAreasNotify", null);	
			if (rets=="") return null;
			AreasNotify ret=new AreasNotify();
			ret.Parse(rets);
			return ret;
		} catch(Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
		}		
		return null;
	}
	
	/**
	 * Standard re-authorize-and-retry wrapper around GetAreaNotificationsFromCache.
	 */
	private static void GetAreaNotifications(DataRequest dr){
		try{	
			AreasNotify ob=GetAreaNotificationsFromCache();
			
			if (ob==null){
				dr.SetState(DataRequest.RequestState.Error);
			} else {
				if (ob.ResultCode==AreasNotifyResultCode.SessionNotFound){
					Authentication aOb=AuthorizeO();
					if (aOb==null || aOb.ResultCode!=Authentication.AuthenticationResultCode.OK){
						dr.SetResult(ob);
						dr.SetState(DataRequest.RequestState.Ok);
					} else {
						ob=GetAreaNotificationsFromCache();
						if (ob==null){
							dr.SetState(DataRequest.RequestState.Error);
						} else {
							dr.SetResult(ob);
							dr.SetState(DataRequest.RequestState.Ok);
						}
					}
				} else {
					dr.SetResult(ob);
					dr.SetState(DataRequest.RequestState.Ok);
				}
			}
		} catch (Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
			dr.SetState(DataRequest.RequestState.Error);
		}
	}
	
	/**
	 * Returns the cached stops unchanged if this list was fetched under GetStopsMinInterval ago.
	 * With fewer than two stops, or NeedRefresh set, it requests the last MaxStopsDaysCount days.
	 * Otherwise it starts at the second-to-last stop's RouteStop, so the newest stops are sent
	 * again and updated. An OK reply is merged, saved and followed by an early counts poll.
	 */
	private static Stops GetStopsFromCache(){
		try{
			Stops st=Caches.GetCaches().GetStops();
			if (System.currentTimeMillis()-st.LTGetStops<GetStopsMinInterval) return st;
			st.LTGetStops=System.currentTimeMillis();
			
			// Example: a list of 5 stops with NeedRefresh false gives false, so only recent data
			// is requested.
			boolean GetOldData=!(st.StopList.size()>1 && !st.NeedRefresh); 
			
			long tnow=System.currentTimeMillis();
			// MaxStopsDaysCount is a long, so the product stays in long arithmetic; 30 days is
			// 2592000000 ms, beyond the int range.
			int startTime=((GetOldData) ? 
					(APIUtil.ToMyCarTime(new Date(tnow-(MaxStopsDaysCount*3600*24*1000)))) :
					(st.StopList.get(st.StopList.size()-2).RouteStop)
			);
			int stopTime=APIUtil.ToMyCarTime(new Date(tnow));
			
			Stops par=GetStopsO(startTime, stopTime, true);	
			if (par!=null && par.ResultCode==Stops.StopListResultCode.OK){
				st.ResultCode=Stops.StopListResultCode.OK;
				st.AddStops(par, MaxStopsDaysCount, GetOldData);		
				Caches.GetCaches().SaveStops(st);
				
				RefreshNotificationsSign(100);
			}
						
			return st;
			
		} catch(Exception ex){
			DebugInfo.AddException(ex);
		}
		return null;
	}
	
	/**
	 * Sends the time range and the "all" flag; GetStopsFromCache always passes true.
	 */
	private static Stops GetStopsO(int from, int to, boolean all){
		try{			
			PropertyInfo params[]=new PropertyInfo[3];			
			params[0]=MakeParam("from", from, Integer.TYPE);
			params[1]=MakeParam("to", to, Integer.TYPE);
			params[2]=MakeParam("all", all, Boolean.TYPE);
			
			String rets=SendWebRequest("GetStops2", "http://ns.example/GetStops2", params);	
			if (rets=="") return null;
			Stops ret=new Stops();
			ret.Parse(rets);
			return ret;
		} catch(Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
		}		
		return null;
	}
	
	/**
	 * Standard re-authorize-and-retry wrapper around GetStopsFromCache.
	 */
	private static void GetStops(DataRequest dr){
		try{	
			Stops ob=GetStopsFromCache();
			
			if (ob==null){
				dr.SetState(DataRequest.RequestState.Error);
			} else {
				if (ob.ResultCode==Stops.StopListResultCode.SessionNotFound){
					Authentication aOb=AuthorizeO();
					if (aOb==null || aOb.ResultCode!=Authentication.AuthenticationResultCode.OK){
						dr.SetResult(ob);
						dr.SetState(DataRequest.RequestState.Ok);
					} else {
						ob=GetStopsFromCache();
						if (ob==null){
							dr.SetState(DataRequest.RequestState.Error);
						} else {
							dr.SetResult(ob);
							dr.SetState(DataRequest.RequestState.Ok);
						}
					}
				} else {
					dr.SetResult(ob);
					dr.SetState(DataRequest.RequestState.Ok);
				}
			}
		} catch (Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
			dr.SetState(DataRequest.RequestState.Error);
		}
	}	
	
	/**
	 * Cached per file name with no age check. A cached entry is returned as OK, and only an OK
	 * download is saved.
	 */
	private static ReportConfig GetReportConfigFromCache(String fileName){
		ReportConfig ret=null;
		try{
			ret=Caches.GetCaches().GetReportConfig(fileName);
			if (ret!=null) {
				ret.ResultCode=ReportConfig.GetFileResultCode.OK;
			} else {
				ret=GetReportConfigO(fileName);
				if (ret!=null && ret.ResultCode==ReportConfig.GetFileResultCode.OK){
					Caches.GetCaches().SaveReportConfig(fileName, ret);
				}
			}
		} catch(Exception ex){
			DebugInfo.AddException(ex);
			ret=null;
		}
		return ret;
	}
	
	/**
	 * Fetches a named configuration file from the "GetParamFile" action.
	 */
	private static ReportConfig GetReportConfigO(String fileName){
		try{
			PropertyInfo params[]=new PropertyInfo[1];			
			params[0]=MakeParam("name", fileName, String.class);
						
			String rets=SendWebRequest("GetParamFile", "http://ns.example/GetParamFile", params);	
			if (rets=="") return null;
			ReportConfig ret=new ReportConfig();
			ret.Parse(rets);
			return ret;
		} catch(Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
		}				
		return null;
	}
	
	/**
	 * Params is the file name String. There is no session retry here.
	 */
	private static void GetReportConfig(DataRequest dr){
		try{	
			String fileName=(String)dr.GetParams();
			
			ReportConfig ob=GetReportConfigFromCache(fileName);
			
			if (ob==null){
				dr.SetState(DataRequest.RequestState.Error);
			} else {
				dr.SetResult(ob);
				dr.SetState(DataRequest.RequestState.Ok);
			}
		} catch (Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
			dr.SetState(DataRequest.RequestState.Error);
		}
	}
	
	private static RouteSegmentsReport GetRouteSegmentsReportO(int from, int to) {
		try{
			PropertyInfo params[]=new PropertyInfo[2];			
			params[0]=MakeParam("from", from, Integer.TYPE);
			params[1]=MakeParam("to", to, Integer.TYPE);
						
			
			String rets=SendWebRequest("GetRouteSegmentsReport", "http://ns.example/GetRouteSegmentsReport", params);	
			if (rets=="") return null;
			RouteSegmentsReport ret=new RouteSegmentsReport();
			ret.Parse(rets);
			return ret;
		} catch(Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Params are int[]{from, to} in the service's integer time, sent as they are.
	 */
	private static void GetRouteSegmentsReport(DataRequest dr){
		try{
			int from=(((int[])(dr.GetParams()))[0]);
			int to=(((int[])(dr.GetParams()))[1]);
			
			RouteSegmentsReport ob=GetRouteSegmentsReportO(from, to);
			
			if (ob==null){
				dr.SetState(DataRequest.RequestState.Error);
			} else {
				if (ob.ResultCode==RouteSegmentsResultCode.SessionNotFound){
					Authentication aOb=AuthorizeO();
					if (aOb==null || aOb.ResultCode!=Authentication.AuthenticationResultCode.OK){
						dr.SetResult(ob);
						dr.SetState(DataRequest.RequestState.Ok);
					} else {
						ob=GetRouteSegmentsReportO(from, to);
						if (ob==null){
							dr.SetState(DataRequest.RequestState.Error);
						} else {
							dr.SetResult(ob);
							dr.SetState(DataRequest.RequestState.Ok);
						}
					}
				} else {
					dr.SetResult(ob);
					dr.SetState(DataRequest.RequestState.Ok);
				}
			}
		} catch (Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
			dr.SetState(DataRequest.RequestState.Error);
		}
	}
	
	/**
	 * Sends the report request JSON under the field "repParams".
	 */
	private static RouteSegmRepByMail SendRouteSegmRepByMailO(String repJSON){
		try{
			PropertyInfo params[]=new PropertyInfo[1];			
			params[0]=MakeParam("repParams", repJSON, String.class);
						
			
			String rets=SendWebRequest("SendRouteSegmRepByMail", "http://ns.example/SendRouteSegmRepByMail", params);	
			if (rets=="") return null;
			RouteSegmRepByMail ret=new RouteSegmRepByMail();
			ret.Parse(rets);
			return ret;
		} catch(Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Params is a RouteSegmRepByMailReq, serialized once and reused for the retry.
	 */
	private static void SendRouteSegmRepByMail(DataRequest dr){
		try{
			RouteSegmRepByMailReq repReq=(RouteSegmRepByMailReq)dr.GetParams();
			
			String repJSON=repReq.ToJSON();
			
			RouteSegmRepByMail ob=SendRouteSegmRepByMailO(repJSON);
			
			if (ob==null){
				dr.SetState(DataRequest.RequestState.Error);
			} else {
				if (ob.ResultCode==RouteSegmRepByMail.RouteSegmRepByMailResultCode.SessionNotFound){
					Authentication aOb=AuthorizeO();
					if (aOb==null || aOb.ResultCode!=Authentication.AuthenticationResultCode.OK){
						dr.SetResult(ob);
						dr.SetState(DataRequest.RequestState.Ok);
					} else {
						ob=SendRouteSegmRepByMailO(repJSON);
						if (ob==null){
							dr.SetState(DataRequest.RequestState.Error);
						} else {
							dr.SetResult(ob);
							dr.SetState(DataRequest.RequestState.Ok);
						}
					}
				} else {
					dr.SetResult(ob);
					dr.SetState(DataRequest.RequestState.Ok);
				}
			}
		} catch (Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
			dr.SetState(DataRequest.RequestState.Error);
		}
	}
	
	/**
	 * The JSON passed in is sent under the form field "mail".
	 */
	private static SendPNGbyMail SndPNGbyMailO(String mail){
		try{
			PropertyInfo params[]=new PropertyInfo[1];			
			params[0]=MakeParam("mail", mail, String.class);
						
			
			String rets=SendWebRequest("SendPNGbyMail", "http://ns.example/SendPNGbyMail", params);	
			if (rets=="") return null;
			SendPNGbyMail ret=new SendPNGbyMail();
			ret.Parse(rets);
			return ret;
		} catch(Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Params is a SendPNGbyMailReq, serialized with ToJSON once and reused for the retry.
	 */
	private static void SndPNGbyMail(DataRequest dr){
		try{
			SendPNGbyMailReq req=(SendPNGbyMailReq)dr.GetParams();
			
			String sPNGbyMail=req.ToJSON();
			
			SendPNGbyMail ob=SndPNGbyMailO(sPNGbyMail);
			
			if (ob==null){
				dr.SetState(DataRequest.RequestState.Error);
			} else {
				if (ob.ResultCode==SendPNGbyMail.SendPNGbyMailResultCode.SessionNotFound){
					Authentication aOb=AuthorizeO();
					if (aOb==null || aOb.ResultCode!=Authentication.AuthenticationResultCode.OK){
						dr.SetResult(ob);
						dr.SetState(DataRequest.RequestState.Ok);
					} else {
						ob=SndPNGbyMailO(sPNGbyMail);
						if (ob==null){
							dr.SetState(DataRequest.RequestState.Error);
						} else {
							dr.SetResult(ob);
							dr.SetState(DataRequest.RequestState.Ok);
						}
					}
				} else {
					dr.SetResult(ob);
					dr.SetState(DataRequest.RequestState.Ok);
				}
			}
		} catch (Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
			dr.SetState(DataRequest.RequestState.Error);
		}
	}
	
	/**
	 * Returns one day's values, loading from the service only what the cache lacks. A day after
	 * the status day comes back empty with no network call. A closed cached day is returned marked
	 * full-from-cache; the status day is never treated as closed. Otherwise records are fetched
	 * from the last stored time up to day end, or up to the status time for today, in pages of up
	 * to 10. The result is saved, along with the today or yesterday slot when it matches.
	 */
	private static DayValues GetDayValuesFromCache(int dayID){
		DayValues dv=null;
		try{
			int statusTime=Caches.GetCaches().GetStatusTime();
			if (statusTime>-1 && dayID>APIUtil.GetDayID(statusTime)){
				dv=new DayValues();
				dv.DayID=dayID;
				return dv;
			}
			
			int dayStart=APIUtil.GetDayStartFromDayID(dayID);			
		
			dv=Caches.GetCaches().GetDayValues(dayID);	
			
			// The status day can still gain records, so it is reopened even if it was saved as
			// closed.
			if (dv!=null && statusTime>-1 && dayID==APIUtil.GetDayID(statusTime)) dv.Closed=false;
			
			if (dv!=null && dv.Closed == true){
				// Speed limits are filled only for days before yesterday. The day is saved again
				// only when AddSpeedLimits reports a change.
				if (statusTime>-1 && dayID<APIUtil.GetDayID(statusTime)-1){
					if (AddSpeedLimits(dv)) {
						Caches.GetCaches().SetDayValues(dv);
					}
				}
				dv.IsFullFromCache=true;
				return dv;
			}
			
			// The window runs from one unit before the day start to its last unit: 3600*24 = 86400
			// units per day. A dayStart of 1000000 gives 999999 to 1086399.
			int tFrom=dayStart-1;
			int tTo=dayStart+(3600*24)-1;
			
			if (dv==null){
				dv=new DayValues();
				dv.DayID=dayID;
			}
			
			// A partly loaded day continues from its last stored record instead of starting over.
			if (dv.Closed==false && dv.RecordsCount>0){
				tFrom=dv.GetTime(dv.RecordsCount-1);
			}
			
			if (statusTime>-1 && dayID==APIUtil.GetDayID(statusTime)) {
				// A last record at exactly the status time means nothing new exists, so the day
				// counts as full.
				if (dv.RecordsCount>0 && dv.GetTime(dv.RecordsCount-1)==statusTime){
					dv.IsFullFromCache=true;
					return dv;
				} else {
					tTo=statusTime;
				}
			}
			
			// fetch in pages; a page with more than 4000 records means there is more to read
			for (int b=0; b<10; b++){
				// Closed is checked before each page, so the loop ends right after the page that
				// closed the day.
				if (dv.Closed==true) break;
				
				ParamValues pv=GetParamValuesO(tFrom, tTo);
				if (pv==null || pv.ResultCode!=ParamValues.ParamValuesResultCode.OK) return null;
			
				int lastTime=0;
				if (dv.RecordsCount>0) lastTime=dv.GetTime(dv.RecordsCount-1);
				
				for (int x=0; x<pv.Records; x++){
					int time1=pv.Times[x];
					// Only times later than the last stored one are kept. Since each page starts
					// at the previous last time, the overlapping record is skipped and not stored
					// twice.
					if (time1>lastTime){
						lastTime=time1;
						int idx=dv.AddTime(time1);
						dv.AddLatitude(idx, pv.Latitude[x]);
						dv.AddLongitude(idx, pv.Longitude[x]);
						dv.AddSpeedLimit(idx, pv.SpeedLimits[x]);
						dv.AddRFID(idx, pv.RFID[x]);
						
						for (ParamValues.Values pvs : pv.Params){
							// RFID is already stored by AddRFID above, so it is skipped among the
							// generic parameters.
							if (pvs.IdParamType==ParamTypes.RFID) continue;
							dv.AddParamEx(pvs.IdParamType.getValue(), idx, pvs.Values[x]);
						}						
					}
				}
				
				// The next page starts at the newest stored time.
				if (dv.RecordsCount>0) tFrom=dv.GetTime(dv.RecordsCount-1);
				
				// A page of 4001 records leaves the day open and another page is fetched; 4000 or
				// fewer closes it.
				dv.Closed=pv.Records<=4000;
			}
			
			// Without a status time, or on the status day itself, the day stays open so later
			// calls extend it.
			if (statusTime==-1 || dayID==APIUtil.GetDayID(statusTime)) dv.Closed=false;
			
			if (dv!=null && dv.Closed == true && statusTime>-1 && dayID<APIUtil.GetDayID(statusTime)-1){
				AddSpeedLimits(dv);
			}
			
			// Open days are saved too, so the next call resumes from their last record.
			Caches.GetCaches().SetDayValues(dv);
			
			if (statusTime>-1 && dayID==APIUtil.GetDayID(statusTime)){
				Caches.GetCaches().SetDVToday(dv);
			}
			
			if (statusTime>-1 && dayID==APIUtil.GetDayID(statusTime)-1){
				Caches.GetCaches().SetDVYesterday(dv);
			}
			
		} catch(Exception ex){
			DebugInfo.AddException(ex);
			dv=null;
		}			
		return dv;
	}
	
	/**
	 * For a closed day whose speed limits are not done yet, it finds the first and last record
	 * with limit 0 and fetches the limits for that time span. It then walks those records through
	 * the limit intervals in order, writing each interval's Limit to records in [Start, Stop).
	 * Returns true when limits were written or marked done, and false when the day does not
	 * qualify or the fetch failed. Example: times 100, 110, 120 with limits {95-115: 50} and
	 * {115-200: 70} become 50, 50, 70.
	 */
	private static boolean AddSpeedLimits(DayValues dv){
		if (dv.Closed && !dv.SpeedLimitsClosed){
			// Row 3 of Values holds the speed-limit values.
			int ByteIDSpeedLimits=3;

			int tStart=0;
			int tStop=0;

			int idxStart=0;
			int idxStop=0;
	
			for (int x=0; x<dv.RecordsCount; x++){
				int sl=dv.Values[ByteIDSpeedLimits][x];
				if (sl==0){
					tStop=dv.GetTime(x);
					idxStop=x;
					if (tStart==0){
						tStart=tStop;
						idxStart=x;
					}
				}	
			}
			
			// No zero-limit records, so nothing needs filling and the day is marked done.
			if (tStart==0) {
				dv.SpeedLimitsClosed = true;
				return true;
			}
			
			SpeedLimits sls=GetSpeedLimitsO(tStart, tStop);
			if (sls==null || sls.ResultCode!=SpeedLimits.SpeedLimitResultCode.OK) return false;
			
			// An empty reply also marks the day done, with nothing written.
			if (sls.Limits.size()==0){
		    	dv.SpeedLimitsClosed = true;
		    	return true;
		    }
			
			int idxLimit=0;
			SpeedLimits.SpeedLimit cl=sls.Limits.get(idxLimit);
			
			for (int cx=idxStart; cx<=idxStop; cx++){
				int currTime=dv.GetTime(cx);
				
				if (currTime>=cl.Start){
					// Skips intervals that ended at or before this record. Running past the last
					// interval marks the day done and leaves the remaining records as they are.
					while (currTime>=cl.Stop){
						idxLimit++; 
						if (idxLimit>=sls.Limits.size()) {
							dv.SpeedLimitsClosed = true;
							return true;
						}
						cl=sls.Limits.get(idxLimit);
					}
					// Checked again because the interval reached may start after this record.
					if (currTime>=cl.Start) dv.Values[ByteIDSpeedLimits][cx]=cl.Limit;
				}				
			}
			
		    dv.SpeedLimitsClosed = true;
		    
		} else {
			// Returns false so the caller does not save the day again.
			return false;
		}
		
		return true;
	}
	
	/**
	 * Fetches speed-limit intervals for a time span in the service's integer time.
	 */
	private static SpeedLimits GetSpeedLimitsO(int from, int to){
		try{
			PropertyInfo params[]=new PropertyInfo[2];			
			params[0]=MakeParam("from", from, Integer.TYPE);
			params[1]=MakeParam("to", to, Integer.TYPE);
									
			String rets=SendWebRequest("GetSpeedLimits", "http://ns.example/GetSpeedLimits", params);	
			if (rets=="") return null;
			SpeedLimits ret=new SpeedLimits();
			ret.Parse(rets);
			return ret;
		} catch(Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Fetches one page of parameter records for a time span; GetDayValuesFromCache treats more
	 * than 4000 records as an incomplete page.
	 */
	private static ParamValues GetParamValuesO(int from, int to){
		try{
			PropertyInfo params[]=new PropertyInfo[2];			
			params[0]=MakeParam("from", from, Integer.TYPE);
			params[1]=MakeParam("to", to, Integer.TYPE);
									
			String rets=SendWebRequest("GetParamValues", "http://ns.example/GetParamValues", params);	
			if (rets=="") return null;
			ParamValues ret=new ParamValues();
			ret.Parse(rets);
			return ret;
		} catch(Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Params are int[]{from, to}. Every day from the one holding "from" to the one holding "to",
	 * inclusive, is loaded through GetDayValuesFromCache and appended in order, and then the
	 * offsets are recalculated. A day that fails triggers one re-authorization and retry; if that
	 * fails too, the request ends in Error with a null result and the days gathered so far are
	 * dropped.
	 */
	private static void GetValuesAtPoints(DataRequest dr){
		try{
			int from=(((int[])(dr.GetParams()))[0]);
			int to=(((int[])(dr.GetParams()))[1]);
			
			ValuesList vl=new ValuesList(from, to);
			int acDayID=APIUtil.GetDayID(from);
			int toDayID=APIUtil.GetDayID(to);
			
			// Day IDs go up by one per day, so this visits each day in the range exactly once.
			while (acDayID<=toDayID){
				DayValues dv=GetDayValuesFromCache(acDayID);
				if (dv==null) {
					Authentication aOb=AuthorizeO();
					if (aOb==null || aOb.ResultCode!=Authentication.AuthenticationResultCode.OK){
						dr.SetResult(null);
						dr.SetState(DataRequest.RequestState.Error);
						return;
					} else {
						dv=GetDayValuesFromCache(acDayID);
						if (dv==null) {
							dr.SetResult(null);
							dr.SetState(DataRequest.RequestState.Error);
							return;
						}
					}
				}
				vl.AddDayValues(dv);
				
				acDayID++;
			}
			
			vl.RecalculateOffsets();
			
			dr.SetResult(vl);
			dr.SetState(DataRequest.RequestState.Ok);
		} catch (Exception ex){
			DebugInfo.AddException(ex);
			ex.printStackTrace();
			dr.SetState(DataRequest.RequestState.Error);
		}
	}
	
}
