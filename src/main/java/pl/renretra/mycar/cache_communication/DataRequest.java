/*
 * Represents one data operation: its type, parameters, state and result, with the state and result
 * guarded by the object's own monitor. Most static factories pack their arguments into a
 * type-specific params value and pass it to Create. Create queues the request with Comm and, if a
 * callback is given, shows a spinner on the callback's activity. It then starts a thread that
 * blocks in WaitForResult until SetState wakes it or 60 s pass, dismisses the spinner, and
 * delivers the request on the UI thread. Factories ending in FromCache, plus the counts and status
 * ones, read Caches synchronously and return an already finished request without queuing anything.
 */
package pl.renretra.mycar.cache_communication;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;

import pl.renretra.mycar.CustomSpinner;
import pl.renretra.mycar.objects.Alarm;
import pl.renretra.mycar.objects.Area;
import pl.renretra.mycar.objects.AreaNotice;
import pl.renretra.mycar.objects.MinStatus;
import pl.renretra.mycar.objects.NotificationsCount;
import pl.renretra.mycar.objects.Person;
import pl.renretra.mycar.objects.Registaration;
import pl.renretra.mycar.objects.RouteSegmRepByMailReq;
import pl.renretra.mycar.objects.SendPNGbyMailReq;
import pl.renretra.mycar.objects.SetPersonPhotoReq;
import pl.renretra.mycar.objects.Trigger;

public class DataRequest 
{
	/**
	 * Kind of operation; the waiting thread in Create also reads it to choose its wait.
	 */
	RequestType Request;
	/**
	 * Shape depends on the type: a two-element String[] for Authorize and ChangePassword, an int[]
	 * for ids and ranges, an Object[] for GetMapImage, a domain object, or null.
	 */
	private Object Params;
	/**
	 * Set to Waiting by Create; WaitForResult treats any other value as finished.
	 */
	private RequestState State;
	
	/**
	 * Null until SetResult runs; cache-based factories assign it directly.
	 */
	private Object RequestResult=null;
	public RequestState GetState()
	{
		synchronized (this) {
			return State;
		}
	}
	public Object GetResult()
	{
		synchronized (this) {
			return RequestResult;	
		}
		
	}
	public RequestType GetType()
	{
		return Request;
	}
	public Object GetParams()
	{
		return Params;
	}
	/**
	 * notify wakes a single waiter, so if several threads wait on the same request, only one
	 * returns early and the rest wait out their timeout.
	 */
	public void SetState(RequestState state)
	{
		synchronized (this) {
			State=state;
			notify();	
		}
		
	}
	/**
	 * No notify here, so whoever completes the request should call SetResult before SetState; the
	 * woken waiter then sees the result.
	 */
	public void SetResult(Object result)
	{
		synchronized (this) {
			RequestResult=result;
		}
				
	}
	public IDataRequestResult GetDRR()
	{
		return DRR;
	}
	/**
	 * Returns true at once if already handled; otherwise waits once, up to waitTimeMS, and reports
	 * whether the state left Waiting, so an interrupt or spurious wakeup can end the wait early
	 * with false.
	 */
	public boolean WaitForResult(int waitTimeMS)
	{
		synchronized (this) {
			
			// Checked under the same lock SetState takes, so a completion just before this point
			// is not missed by waiting for a notify that already happened.
			if(State!=RequestState.Waiting)
			{
				return true;
			}
			
			// An interrupt is swallowed, and the state is checked again below.
			try {
				wait(waitTimeMS);
				
			} catch (InterruptedException e) {
				
			}
			
		}
		
		// Example: wait(60000) with no SetState within 60 s leaves Waiting, so this returns false.
		if(State==RequestState.Waiting)
		{
			return false;
		}
		return true;
	
	}

	/**
	 * Null means no spinner and no waiting thread; the caller must poll GetState or call
	 * WaitForResult itself.
	 */
	IDataRequestResult DRR=null;
	
	/**
	 * Created only when the callback supplies a non-null activity.
	 */
	ProgressDialog Progress=null;
	
	
	private static DataRequest Create(RequestType request,Object params, IDataRequestResult drr)
	{
		DataRequest dr=new DataRequest();
		
		dr.Request=request;
		dr.Params=params;
		dr.State=RequestState.Waiting;
		// Set before queuing: Comm may handle the request (Authorize reads the activity) at once.
		dr.DRR=drr;
		
		// Queued before the spinner appears; if Comm finishes it at once, the waiting thread
		// returns immediately.
		Comm.AddRequest(dr);
		
		if(drr!=null)
		{
			
			Activity activity=dr.DRR.GetActivity();
			if(activity!=null)
			{
				// CustomSpinner is stored in a ProgressDialog field, so it is a ProgressDialog
				// subclass.
				dr.Progress=new CustomSpinner(activity);
				
				// The owner activity is stored so the background thread can reach runOnUiThread
				// when dismissing.
				dr.Progress.setOwnerActivity(activity);
				dr.Progress.show();
			}
		
			
			// Waits for the response in the background, then hides the spinner
			// and delivers the result on the UI thread.
			new Thread() {
				public void run() {
					// Both branches wait 60 s. A timeout does not cancel anything: the callback
					// still fires with the state Waiting, so handlers must check GetState.
					if(dr.Request==RequestType.Authorize || dr.Request==RequestType.GetValuesAtPoints)
					{
						dr.WaitForResult(60000);
					}
					else
					{
						dr.WaitForResult(60000);
					}
					
					
					// Android views may only be touched on the UI thread, hence the post.
					if(dr.Progress!=null)
					{
						dr.Progress.getOwnerActivity().runOnUiThread(new Runnable() {
							public void run() {
																
								dr.Progress.dismiss();	
								
							}
						});						
					}	
					
					// The activity is read again at delivery time; if it is null by then, the
					// callback is never invoked.
					Activity activity=dr.DRR.GetActivity();
					if(activity!=null)
					{
						dr.DRR.GetActivity().runOnUiThread(new Runnable() {
							
							public void run() {
								dr.DRR.DataRequestResult(dr);
							}
						});	
					}
				}
			}.start();
		}
		return dr;
	}
	
	/**
	 * Params order is {login, pass}.
	 */
	public static DataRequest Authorize(String login,String pass, IDataRequestResult drr)
	{
		String[] param={login,pass};
		return Create(RequestType.Authorize, param, drr);
	}
	
	public static DataRequest CheckLogin(String login, IDataRequestResult drr)
	{
		return Create(RequestType.CheckLogin, login, drr);
	}
	
	public static DataRequest CheckActivationCode(String code, IDataRequestResult drr)
	{
		return Create(RequestType.CheckActivationCode, code, drr);
	}
	
	public static DataRequest GetMarkList(IDataRequestResult drr)
	{
		return Create(RequestType.GetMarkList, null, drr);
	}
	
	public static DataRequest GetModelList(Integer idMark, IDataRequestResult drr)
	{
		return Create(RequestType.GetModelList, idMark, drr);
	}
	
	public static DataRequest Register(Registaration reg, IDataRequestResult drr)
	{
		return Create(RequestType.Register, reg, drr);
	}
	
	public static DataRequest ChangePassword(String oldPass, String newPass, IDataRequestResult drr)
	{
		String[] param={oldPass, newPass};
		return Create(RequestType.ChangePassword, param, drr);
	}
	
	public static DataRequest GetVehicleInfo(IDataRequestResult drr)
	{
		return Create(RequestType.GetVehicleInfo, null, drr);
	}	

	/**
	 * Params order is {idMark, idModel, prodYear}.
	 */
	public static DataRequest SetVehicleInfo(int idMark, int idModel, int prodYear, IDataRequestResult drr)
	{
		int[] param={idMark, idModel, prodYear};
		return Create(RequestType.SetVehicleInfo, param, drr);
	}	
		
	public static DataRequest GetAreas(IDataRequestResult drr)
	{
		return Create(RequestType.GetAreas, null, drr);
	}	
	
	public static DataRequest ModArea(Area area, IDataRequestResult drr)
	{
		return Create(RequestType.ModArea, area, drr);
	}
	
	public static DataRequest AddArea(Area area, IDataRequestResult drr)
	{
		return Create(RequestType.AddArea, area, drr);
	}
	/**
	 * The id is wrapped in a one-element int[], as in DelPerson, GetPersonPhoto and DelTriggers.
	 */
	public static DataRequest DelArea(int areaId, IDataRequestResult drr)
	{
		int[] param={areaId};
		return Create(RequestType.DelArea, param, drr);
	}
	
	/**
	 * Primitives are autoboxed into Double, Double, Byte, Integer, Integer in that order.
	 */
	public static DataRequest GetMapImage(double latitude, double longitude, byte zoom, int width, int height,  IDataRequestResult drr)
	{
		Object[] param={latitude, longitude, zoom, width, height};
		return Create(RequestType.GetMapImage, param, drr);		
	}	

	public static DataRequest GetPersons(IDataRequestResult drr)
	{
		return Create(RequestType.GetPersons, null,drr);
	}
	
	public static DataRequest ModPerson(Person person, IDataRequestResult drr)
	{
		return Create(RequestType.ModPerson, person,drr);
	}
		
	public static DataRequest AddPerson(Person person, IDataRequestResult drr)
	{
		return Create(RequestType.AddPerson, person,drr);
	}

	public static DataRequest DelPerson(int personId, IDataRequestResult drr)
	{
		int[] param={personId};
		return Create(RequestType.DelPerson, param,drr);
	}
	public static DataRequest GetPersonPhoto(int personId, IDataRequestResult drr)
	{
		int[] param={personId};
		return Create(RequestType.GetPersonPhoto, param,drr);
	}
	public static DataRequest SetPersonPhoto(SetPersonPhotoReq personPhotoReq, IDataRequestResult drr)
	{
		return Create(RequestType.SetPersonPhoto, personPhotoReq,drr);
	}
	
	public static DataRequest GetTriggers(IDataRequestResult drr)
	{
		return Create(RequestType.GetTriggers, null, drr);
	}
	
	public static DataRequest ModTriggers(Trigger trigger, IDataRequestResult drr)
	{
		return Create(RequestType.ModTrigger, trigger, drr);
	}
	public static DataRequest AddTriggers(Trigger trigger, IDataRequestResult drr)
	{
		return Create(RequestType.AddTrigger, trigger, drr);
	}
	
	public static DataRequest DelTriggers(int triggerId,IDataRequestResult drr)
	{
		int[] param={triggerId};
		return Create(RequestType.DelTrigger, param,drr);
	}
	
	/**
	 * Returns a finished request built from the cache only: state Ok with the cached object, or
	 * Error when the cache returns null.
	 */
	public static DataRequest GetNotificationsCount()
	{
		DataRequest dr=new DataRequest();
		dr.Request=RequestType.GetNotificationsCount;
		NotificationsCount ob=Caches.GetCaches().GetNotificationsCount();
		if(ob!=null)
		{
			dr.RequestResult=ob;
			dr.State=RequestState.Ok;
		}
		else
		{
			dr.State=RequestState.Error;
		}
		return dr;
	}
	
	public static DataRequest GetMinStatus()
	{
		DataRequest dr=new DataRequest();
		dr.Request=RequestType.GetMinStatus;
		MinStatus ob=Caches.GetCaches().GetMinStatus();
		if(ob!=null)
		{
			dr.RequestResult=ob;
			dr.State=RequestState.Ok;
		}
		else
		{
			dr.State=RequestState.Error;
		}
		return dr;
	}
	
	public static DataRequest GetAreaFromCache(int areaID)
	{
		DataRequest dr=new DataRequest();
		dr.Request=RequestType.GetAreaFromCache;
		Area ob=Caches.GetCaches().GetArea(areaID);
		if(ob!=null)
		{
			dr.RequestResult=ob;
			dr.State=RequestState.Ok;
		}
		else
		{
			dr.State=RequestState.Error;
		}
		return dr;
	}
	
	/**
	 * The cache lookup takes both personID and rfid.
	 */
	public static DataRequest GetPersonFromCache(int personID, long rfid)
	{
		DataRequest dr=new DataRequest();
		dr.Request=RequestType.GetPersonFromCache;
		Person ob=Caches.GetCaches().GetPerson(personID, rfid);
		if(ob!=null)
		{
			dr.RequestResult=ob;
			dr.State=RequestState.Ok;
		}
		else
		{
			dr.State=RequestState.Error;
		}
		return dr;
	}
	
	public static DataRequest GetFirstPersonFromCache()
	{
		DataRequest dr=new DataRequest();
		dr.Request=RequestType.GetFirstPersonFromCache;
		Person ob=Caches.GetCaches().GetFirstPerson();
		if(ob!=null)
		{
			dr.RequestResult=ob;
			dr.State=RequestState.Ok;
		}
		else
		{
			dr.State=RequestState.Error;
		}
		return dr;
	}
	
	/**
	 * Alarm and Notify both cast to Alarm and Area casts to AreaNotice, so a mismatched object
	 * throws ClassCastException. Returns null when the object has no small map.
	 */
	public static Bitmap CheckMap(Object alarmOrAreaNotice, ENotificatonsType type)
	{
		Bitmap bmp=null;
		switch (type)
		{
		case Alarm:
			bmp = ((Alarm)alarmOrAreaNotice).GetSmallMap();
			break;
		case Notify:
			bmp = ((Alarm)alarmOrAreaNotice).GetSmallMap();
			break;
		case Area:
			bmp = ((AreaNotice)alarmOrAreaNotice).GetSmallMap();
			break;
		}
		return bmp;
	}
	
	/**
	 * Marks the item read only in the cache chosen by type and always reports Ok with no result;
	 * nothing is queued to Comm.
	 */
	public static DataRequest SetAlarmReaded(int alarmID, ENotificatonsType type)
	{
		DataRequest dr=new DataRequest();
		dr.Request=RequestType.SetAlarmReaded;
		if(type == ENotificatonsType.Area)
		{
			Caches.GetCaches().SetAreaNoticeReaded(alarmID);
		}
		if(type == ENotificatonsType.Alarm)
		{
			Caches.GetCaches().SetAlarmReaded(alarmID);
		}
		if(type == ENotificatonsType.Notify)
		{
			Caches.GetCaches().SetNotificationReaded(alarmID);
		}
		dr.State=RequestState.Ok;
		return dr;
	}
	
	public static DataRequest GetUsersStats(IDataRequestResult drr)
	{
		return Create(RequestType.GetUsersStats, null, drr);	
	}
	
	public static DataRequest GetParameters(IDataRequestResult drr)
	{
		return Create(RequestType.GetParameters, null, drr);	
	}
	
	public static DataRequest EnableStartStopNotify(int startFlag,IDataRequestResult drr)
	{
		int[] param={startFlag};
		return Create(RequestType.EnableStartStopNotify, param,drr);
	}
	
	public static DataRequest DisableStartStopNotify(IDataRequestResult drr)
	{
		return Create(RequestType.DisableStartStopNotify, null,drr);
	}
	
	/**
	 * monit is encoded as 1 or 0; for example (7, true) gives {7, 1}.
	 */
	public static DataRequest SwitchAreaMonitFlag(int idArea,boolean monit,IDataRequestResult drr)
	{
		int[] param= new int [2];
		param[0] = idArea;
		param[1] = (monit ? 1 : 0);
		
		return Create(RequestType.SwitchAreaMonitFlag, param,drr);
	}
	
	public static DataRequest GetStartStopNotifyState(IDataRequestResult drr)
	{
		return Create(RequestType.GetStartStopNotifyState, null, drr);	
	}
	
	public static DataRequest GetAlarms(IDataRequestResult drr)
	{
		return Create(RequestType.GetAlarms, null, drr);	
	}
	
	public static DataRequest GetNotifications(IDataRequestResult drr)
	{
		return Create(RequestType.GetNotifications, null, drr);	
	}
	
	public static DataRequest GetAreaNotifications(IDataRequestResult drr)
	{
		return Create(RequestType.GetAreaNotifications, null, drr);	
	}
	
	public static DataRequest GetStops(IDataRequestResult drr)
	{
		return Create(RequestType.GetStops, null, drr);		
	}

	public static DataRequest GetReportConfig(String fileName, IDataRequestResult drr)
	{
		return Create(RequestType.GetReportConfig, fileName, drr);	
	}

	/**
	 * Params order is {from, to}.
	 */
	public static DataRequest GetRouteSegmentsReport(int from, int to, IDataRequestResult drr)
	{
		int[] param= new int [2];
		param[0] = from;
		param[1] = to;
		return Create(RequestType.GetRouteSegmentsReport, param, drr);	
	}
	
	public static DataRequest SendRouteSegmRepByMail(RouteSegmRepByMailReq routeSegmRepByMailReq, IDataRequestResult drr)
	{
		return Create(RequestType.SendRouteSegmRepByMail, routeSegmRepByMailReq, drr);
	}
	
	public static DataRequest SendPNGbyMail(SendPNGbyMailReq sendPNGbyMailReq, IDataRequestResult drr)
	{
		return Create(RequestType.SendPNGbyMail, sendPNGbyMailReq, drr);
	}
	
	/**
	 * Params order is {startDate, endDate}.
	 */
	public static DataRequest GetValuesAtPoints(int startDate, int endDate, IDataRequestResult drr)
	{
		int[] param= new int [2];
		param[0] = startDate;
		param[1] = endDate;
		return Create(RequestType.GetValuesAtPoints, param, drr);	
	}
	
	/**
	 * Waiting means not yet handled; Ok and Error are final outcomes.
	 */
	public enum RequestState
	{
		Waiting,
		Ok,
		Error
	}
	public enum RequestType
	{
		Authorize,
		CheckLogin,	
		CheckActivationCode,
		GetMarkList,
		GetModelList,
		Register,
		GetAreas,
		GetAreaFromCache,
		ModArea,
		AddArea,
		DelArea,
		GetMapImage,
		GetPersons,
		GetPersonFromCache,
		GetFirstPersonFromCache,
		ModPerson,
		AddPerson,
		DelPerson,
		GetPersonPhoto,
		SetPersonPhoto,
		GetUsersStats,
		GetTriggers,
		ModTrigger,
		AddTrigger,
		DelTrigger,
		GetNotificationsCount,
		GetMinStatus,
		GetParameters,
		GetStartStopNotifyState,
		EnableStartStopNotify,
		DisableStartStopNotify,
		SwitchAreaMonitFlag,
		GetAlarms,
		GetNotifications,
		GetAreaNotifications,
		SetAlarmReaded,
		GetRouteSegmentsReport,
		GetReportConfig,
		SendRouteSegmRepByMail,
		SendPNGbyMail,
		GetStops,
		GetValuesAtPoints,
		ChangePassword,
		GetVehicleInfo,
		SetVehicleInfo
		
	}
	/**
	 * Selects which cache is marked in SetAlarmReaded and which cast CheckMap uses.
	 */
	public enum ENotificatonsType
	{
		Alarm,
		Notify,
		Area
	}

}
