package pl.renretra.mycar.cache_communication;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Dictionary;
import java.util.Hashtable;

import pl.renretra.mycar.DiagnosticActivity;
import pl.renretra.mycar.objects.Alarm;
import pl.renretra.mycar.objects.Alarms;
import pl.renretra.mycar.objects.Alarms.NotifyUserType;
import pl.renretra.mycar.objects.Area;
import pl.renretra.mycar.objects.AreaNotice;
import pl.renretra.mycar.objects.AreasList;
import pl.renretra.mycar.objects.AreasNotify;
import pl.renretra.mycar.objects.DayValues;
import pl.renretra.mycar.objects.DebugInfo;
import pl.renretra.mycar.objects.MinStatus;
import pl.renretra.mycar.objects.NotificationsCount;
import pl.renretra.mycar.objects.Parameters;
import pl.renretra.mycar.objects.Person;
import pl.renretra.mycar.objects.PersonsList;
import pl.renretra.mycar.objects.ReportConfig;
import pl.renretra.mycar.objects.StartStopNotify;
import pl.renretra.mycar.objects.StopPoint;
import pl.renretra.mycar.objects.Stops;
import pl.renretra.mycar.objects.Trigger;
import pl.renretra.mycar.objects.TriggersList;
import pl.renretra.mycar.objects.UserStats;
import pl.renretra.mycar.objects.VehicleStatus;

/**
 * Klasa Caches obsługuje i zarządza cache'm aplikacji.
 * <br/>Zawiera statyczne (stałe) obiekty i zmienne definiujace
 * <br/>obiekt klasy Caches (singleton-Caches C).
 */
public class Caches
{
	
	/** Obiekt Singleton klasy. */
	private static Caches C = null;

	/** Domyślna szerokość miniaturki z mapą. Używana przez mapę strefy/ścieżki. */
	private static int AreaSmallMapWidth = 100;
	
	/** Domyślna wysokość miniaturki z mapą. Używana przez mapę strefy/ścieżki. */
	private static int AreaSmallMapHeight = 60;
	
	/** Nazwa katalogu zawierającego mapy. */
	private String MapsDirName = "MapsV2";
	
	/** Nazwa katalogu przechowującego miniaturki zdjęc osób. */
	private String PersonPhotosDirName = "PPhotos";
	
	/** Obiekt przechowujący zdjęcia osób. */
	private Dictionary<Integer, Bitmap> PhotoCache = new Hashtable<Integer, Bitmap>();
	
	/** Wewnętrzny obiekt używany do synchronizacji stanu cache'u. */
	private Object PhotoCacheLocker = new Object();
	
	/** Obiekt przechowujący cache'owane mapy. */
	private Dictionary<String, Bitmap> MapsCache = new Hashtable<String, Bitmap>();
	
	/** Wewnętrzny obiekt używany do synchronizacji stanu cache'u. */
	private Object MapsCacheLocker = new Object();
	
	/** Bitmap cache (do zdjęc i map). */
	private LruCache<String, Bitmap> BitmapCache = null;

	/** Wewnętrzny obiekt używany do synchronizacji stanu obiektu z mapą. */
	private Object BitmapCacheLocker = new Object();
	
	/** Przechowuje wartosći parametrów raportu. */
	private ReportConfig RCFile = new ReportConfig();
	
	/** Wewnętrzny obiekt używany do synchronizacji stanu obiektu z raportem. */
	private Object RCFileCacheLocker = new Object();
	
	/** Przechowuje wartosći stref. */
	private AreasList Areas = new AreasList();
	
	/** Wewnętrzny obiekt używany do synchronizacji stanu obiektu ze strefami. */
	private Object AreasCacheLocker = new Object();

	/** Przechowuje wartosći osób. */
	private PersonsList Persons = new PersonsList();
	
	/** Wewnętrzny obiekt używany do synchronizacji stanu obiektu z listą osób. */
	private Object PersonsCacheLocker = new Object();
	
	/** Przechowuje wartości triggerów. */
	private TriggersList Triggers = new TriggersList();
	
	/** Wewnętrzny obiekt używany do synchronizacji stanu obiektu z obiektem triggerów. */
	private Object TriggersCacheLocker = new Object();

	/** Przechowuje wartości alarmów. */
	private Alarms Alarms = new Alarms();
	
	/** Wewnętrzny obiekt używany do synchronizacji stanu obiektu z alarmami. */
	private Object AlarmsCacheLocker = new Object();

	/** Przechowuje wartości powiadomień. */
	private Alarms Notifications = new Alarms();
	
	/** Wewnętrzny obiekt używany do synchronizacji stanu obiektu z powiadomieniami. */
	private Object NotificationsCacheLocker = new Object();

	/** Przechowuje wartości powiadomień o wjeździe/wyjeździe w strefę/ścieżkę. */
	private AreasNotify AreaNotifications = new AreasNotify();
	
	/** Wewnętrzny obiekt używany do synchronizacji stanu obiektu z powiadomieniami o strefie. */
	private Object AreaNotificationsCacheLocker = new Object();

	/** Przechowuje wartosći punktów zatrzymań. */
	private Stops Stops = new Stops();
	
	/** Przechowuje informację czy lista stopów wymaga odświeżenia. */
	private boolean StopsNeedRefresh = false;
	
	/** Wewnętrzny obiekt używany do synchronizacji stanu obiektu z punktami zatrzymań. */
	private Object StopsCacheLocker = new Object();
	
	/** Przechowuje wartości parametrów sterujących pracą aplikacji. */
	private Parameters Params = null;
	
	/** Wewnętrzny obiekt używany do synchronizacji stanu obiektu parametrów sterujących. */
	private Object ParamsCacheLocker =  new Object();

	/** Przechowuje statystyki użytkownika. */
	private UserStats UStats = null;
	
	/** Wewnętrzny obiekt używany do synchronizacji stanu obiektu. */
	private Object UStatsCacheLocker =  new Object();

	/** Przechowuje wartości licznika powiadomień. */
	private NotificationsCount NotificationsCount = null;
	
	/** Wewnętrzny obiekt używany do synchronizacji stanu obiektu. */
	private Object NotificationsCountCacheLocker =  new Object();

	/** Przechowuje wartości powiadomień SS i stanu pojazdu. */
	private MinStatus MStatus = null;
	
	/** Wewnętrzny obiekt używany do synchronizacji stanu obiektu. */
	private Object MStatusCacheLocker =  new Object();
	
	/** Przechowuje wartości DayValues dla dnia dzisiejszego. */
	private DayValues DVToday = null;
	
	/** Przechowuje wartości DayValues dla dnia wczorajszego. */
	private DayValues DVYesterday = null;
	
	/** Przechowuje identyfikator kolejnego dnia, dla którego należy pobrać DayValues. */
	public int NextDayValuesToCollect = 0;
	
	/** Wewnętrzny obiekt używany do synchronizacji stanu obiektu z danymi dnia (DayValues). */
	private Object DayValuesCacheLocker = new Object();
	
	/** Przechowuje identyfikator obecnie używanego pojazdu. */
	private String VehicleSN;

	/** Lokalizacja plików cache. */
	private File MainCacheDir;
	
	/**
	 * Zwraca obiekt singleton klasy Caches.
	 * <br/>Jeśli obiekt nie istnieje, tworzy go dla pojazdu "0" bez kontekstu.
	 *
	 * @return the caches
	 */
	public static Caches GetCaches()
	{
		// The default instance is built for vehicle "0" without a context and without Initialize,
		// so it loads nothing from files and keeps its cache under /MyCar/V0.
		if(C == null)
	        C = new Caches("0", null);
		return C;
	}
	
	/**
	 * Funkcja zwraca obiekt singleton klasy Caches (nadpisanie GetCaches()).
	 * 
	 * @param VehicleSN - identyfikator pojazdu
	 * @param context - kontekst aktualnej aktywności
	 * 
	 * @return the caches
	 */
	public static Caches GetCaches(String VehicleSN, Context context)
	{
		// Any change of vehicle builds a fresh instance and reloads that vehicle's files.
		// In-memory state that was only set, such as triggers, parameters, user statistics and day
		// values, is dropped. A new login to the same vehicle keeps the instance.
		if(C == null || !C.VehicleSN.equals(VehicleSN))
		{
	        C = new Caches(VehicleSN, context);
			C.Initialize(context);
		}
		return C;
	}
	
	/**
	 * Konstrutkor klasy.
	 *
	 * @param VehicleSN - identyfikator obecnie używanego pojazdu
	 * @param context - kontekst, jeśli jest null to używana jest ścieżka /MyCar
	 */
	private Caches(String VehicleSN, Context context)
	{
		this.VehicleSN = VehicleSN;
		// The vehicle ID is also published to DiagnosticActivity every time an instance is built.
		DiagnosticActivity.VehicleSN = VehicleSN;
		// Each vehicle gets its own directory. For example, vehicle "123" uses V123 under the
		// app's files directory.
		if(context != null)
			MainCacheDir = new File(context.getFilesDir(),"/V" + VehicleSN);
		else 
			MainCacheDir = new File("/MyCar/V" + VehicleSN);
		MainCacheDir.mkdirs();
		
		// The budget is in kilobytes and equals 60% of the heap limit. With a 64 MB limit, 65536
		// KB * 0.6 gives 39321 KB.
		int cacheSize = (int) ((Runtime.getRuntime().maxMemory() / 1024) * 0.6);
		BitmapCache = new LruCache<String, Bitmap>(cacheSize) {
	        // Entry sizes are in kilobytes to match the budget. Example: a 100x60 ARGB_8888 bitmap
	        // has 400 row bytes, so 400 * 60 / 1024 = 23 KB. A bitmap under 1 KB counts as 0.
	        @Override
	        protected int sizeOf(String key, Bitmap bitmap) {
	            // The cache size will be measured in kilobytes rather than
	            // number of items.
	            return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
	        }
	        @Override
	        protected Bitmap create(String key)
	        {
	        	// Keys start with a three-letter type tag: "MAS" plus an ID gives a centred map
	        	// thumbnail, "MAN" plus an ID gives the full map, and "PEN" keys go to the photo
	        	// reader. A key shorter than three characters makes substring throw.
	        	String fileType = key.substring(0, 3);
	        	String bitmapID = key.substring(3);
	        	if(fileType.equals("MAS"))
	        		return ReadSmallMapFromFile(bitmapID);
	        	else if(fileType.equals("PEN"))
	        		return ReadPersonPhotoFromFile(key);
	        	else if(fileType.equals("MAN"))
	        		return ReadMapFromFile(bitmapID);
	        	else return null;
	        }

	    };
	}

	/**
	 * Inicjalizacja Cache'u danymi z plików.
	 *
	 * @param context the context
	 */
	@SuppressWarnings("deprecation")
	private void Initialize(Context context)
	{
		// Must run before ReadMapFileNames, which lists the maps directory; dir.list returns null
		// for a missing directory.
		MakeDirs();
		
		if(context != null)
		{
			int ver = 2;
			// A missing entry defaults to the current version, so a first run counts as up to date
			// and deletes nothing. The current version is written back afterwards.
			SharedPreferences sharedPref = context.getSharedPreferences("Verssions", context.MODE_PRIVATE);
			int lastversion = sharedPref.getInt("Ver_" + VehicleSN, ver);
			CheckVersion(ver, lastversion);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putInt("Ver_" + VehicleSN, ver);
			editor.commit();
		}
		
		//clear cached bitmaps
		if(BitmapCache != null)
			BitmapCache.evictAll();
		
		// SetMinStatus(null) must run before SetStatusSSNotification(null). With no status held,
		// the second call returns without touching its argument, so the null does not throw.
		SetMinStatus(null);
		SetStatusSSNotification(null);
		// Each Read call keeps the in-memory default when its file is missing, because the open
		// throws and the exception is only logged.
		ReadMapFileNames();
		ReadPersons();
		ReadAreas();
		ReadAlarms();
		ReadAreaNotifications();
		ReadStops();
		ReadNotifications();
		ReadReportConfig();
		DeleteOldMaps();
		
		//Init variables
		NextDayValuesToCollect = 0;
	
	}
	
	/**
	 * Sprawdza czy nastąpiła zmiana wersji od ostatniego uruchomienia.
	 * Jeśli poprzednia wersja < 2, czyścimy cache z danymi liczników.
	 *
	 * @param acVer - aktualna wersja 
	 * @param lastVer - poprzednia wersja
	 */
	public void CheckVersion(int acVer, int lastVer)
	{
		// Day-value files are deleted only when the stored version differs from the current one
		// and is below 2.
		if(acVer != lastVer)
			if(lastVer < 2)
				DeleteDayValues();
	}
	
	/**
	 * Usuwa wszystkie plik zawierające cache aplikacji (DayValues).
	 */
	private void DeleteDayValues()
	{
		File dir = new File(MainCacheDir.getAbsolutePath());
		if(dir.exists())
		{
			String[] children = dir.list();
			for(String data : children)
			{
				// This matches every name containing "DayValuesV6", which covers the
				// DayValuesV6_<day>.dat files written by SetDayValues.
				if(data.indexOf("DayValuesV6") >= 0)
				{
					File f = new File(MainCacheDir.getAbsolutePath() + "/" + data);
					f.delete();
				}
			}
		}
	}
	
	/**
	 * Ustawia rozmiar miniaturki z mapą (statyczne).
	 *
	 * @param width the width
	 * @param height the height
	 */
	public static void SetSmallMapProperty(int width, int height)
	{
		// Only thumbnails created after this call use the new size. Thumbnails already in
		// BitmapCache keep theirs until evicted.
		AreaSmallMapWidth = width;
		AreaSmallMapHeight = height;
	}
	
	/**
	 * Tworzy katalogi przechowujące pliki cache'u dla obecnego pojazdu.
	 */
	private void MakeDirs()
	{
		MainCacheDir.mkdirs();
		
		File dirMan = new File(MainCacheDir, MapsDirName);
		if(!dirMan.exists())
			dirMan.mkdir();
		File dirPen = new File(MainCacheDir, PersonPhotosDirName);
		if(!dirPen.exists())
			dirPen.mkdir();
	}

	/**
	 * Zwaraca obiekt klasy Bitmap zidentyfikowany przez przakazany ID. 
	 *
	 * @param bitmapID - identyfikator obiektu zawierającego klasę Bitmap
	 * @return the bitmap
	 */
	public Bitmap GetBitmap(String bitmapID)
	{
		// The LruCache create hook runs inside this lock. A miss therefore reads the file while
		// holding BitmapCacheLocker and then the photo or maps lock.
		synchronized(BitmapCacheLocker)
		{
			return BitmapCache.get(bitmapID);
		}
	}
	
    /**
     * Metoda czyta zdjęcie z pliku.
     *
     * @return Bitmap (zdjęcie osoby) - jeśli metoda zakończyła się poprawnie, 
     * <br/>null - jeśli metoda zakończyła się niepoprawnie.
     */
    private Bitmap ReadPersonPhotoFromFile(String bitmapID)
    {
    	synchronized(PhotoCacheLocker)
    	{
    		Bitmap b = null;
        	try 
        	{
        		b = BitmapFactory.decodeFile(MainCacheDir.getAbsolutePath() + "/" + PersonPhotosDirName + "/" + bitmapID + "_.png");
        	}
        	catch(Exception e)
        	{
    			DebugInfo.AddException(e);
        	}
        	return b;
    	}
    }

    /**
     * Metoda czyta mapę ze sprecyzowanego katalogu i wycina jej środek jako miniaturkę.
     *
     * @return Bitmap (mapa) - jeśli metoda zakończyła się poprawnie, 
     * <br/>null - jeśli metoda zakończyła się niepoprawnie.
     */
    private Bitmap ReadSmallMapFromFile(String bitmapID)
    {
    	synchronized(MapsCacheLocker)
    	{
    		Bitmap b = null;
        	try
        	{
        		// decodeFile returns null for a missing or unreadable file. The getWidth call then
        		// throws, the exception is logged and null is returned.
        		Bitmap bmp = BitmapFactory.decodeFile(MainCacheDir.getAbsolutePath() + "/" + MapsDirName + "/MAP" + bitmapID + "_.png");
        		int width = AreaSmallMapWidth, height = AreaSmallMapHeight;
        		if (width > bmp.getWidth()) 
        		{
        			width = bmp.getWidth();
        		}
        		if (height > bmp.getHeight()) 
        		{
        			height = bmp.getHeight();
        		}
        		// Centre crop: a 400x300 map with the default 100x60 thumbnail gives x = 150, y =
        		// 120. A map smaller than the thumbnail in one dimension is used whole in that
        		// dimension.
        		int x = (bmp.getWidth() - width) / 2;
        		int y = (bmp.getHeight() - height) / 2;
        		
        		b = Bitmap.createBitmap(bmp, x, y, width, height);
        	}
        	catch(Exception e)
        	{
    			DebugInfo.AddException(e);
        	}
        	return b;
    	}
    }

    /**
     * Metoda czyta mapę ze sprecyzowanego katalogu.
     *
     * @return Bitmap (mapa) - jeśli metoda zakończyła się poprawnie, 
     * <br/>null - jeśli metoda zakończyła się niepoprawnie.
     */
    private Bitmap ReadMapFromFile(String bitmapID)
    {
    	synchronized(MapsCacheLocker)
    	{
    		Bitmap b = null;
        	try 
        	{
        		b = BitmapFactory.decodeFile(MainCacheDir.getAbsolutePath() + "/" + MapsDirName + "/MAP" + bitmapID + "_.png");
        	}
        	catch(Exception e)
        	{
    			DebugInfo.AddException(e);
        	}
        	return b;
    	}
    }

	/**
	 * Metoda rejestruje mapy zawarte w cache w CachedMapsManager.
	 */
	private void ReadMapFileNames()
	{
    	File dir = new File(MainCacheDir, MapsDirName);
       	String[] files = dir.list();
       	for(int j = 0; j < files.length; j++)
       	{
       		String file = files[j];
       		CachedMapInfo cmi = new CachedMapInfo(file);
    		CachedMapsManager.AddMapInfo(cmi);
       	}
	}
	
	/**
	 * Metoda zapisuje mapę do pliku w cache aplikacji.
	 *
	 * @param bitmapID - identyfikator bitmapy
	 * @param map - bitmapa
	 */
	public void SaveMapToFile(String bitmapID, Bitmap map)
	{
    	synchronized(MapsCacheLocker)
    	{
        	try 
        	{
        		// A null bitmap deletes the file instead of writing one. Any BitmapCache entry
        		// under this ID is left as it is.
        		if(map == null)
        		{
        			File f = new File(MainCacheDir.getAbsolutePath() + "/" + MapsDirName + "/" + bitmapID + "_.png");
       				f.delete();
        		}
        		else
        		{
        			OutputStream fOut = new FileOutputStream(MainCacheDir.getAbsolutePath() + 
    						"/" + MapsDirName + "/" + bitmapID + "_.png");
    				map.compress(Bitmap.CompressFormat.PNG, 100, fOut);
					fOut.close();
					// The written bitmap is also put into BitmapCache under the plain bitmapID, so
					// a later GetBitmap with that ID needs no file read.
					BitmapCache.put(bitmapID, map);
        		}
        	}
        	catch(Exception e)
        	{
    			DebugInfo.AddException(e);
        	}
    	}
	}

	/**
	 * Metoda zapisuje zdjęcie do pliku w cache aplikacji.
	 *
	 * @param bitmapID - identyfikator zdjęcia
	 * @param photo - bitmapa
	 */
	private void SavePersonPhotoToFile(String bitmapID, Bitmap photo)
	{
    	synchronized(PhotoCacheLocker)
    	{
        	try 
        	{
        		if(photo == null)
        		{
        			File f = new File(MainCacheDir.getAbsolutePath() + "/" + PersonPhotosDirName + "/" + bitmapID + "_.png");
        			f.delete();
        		}
        		else
        		{
        			OutputStream fOut = new FileOutputStream(MainCacheDir.getAbsolutePath() + 
       						"/" + PersonPhotosDirName + "/" + bitmapID + "_.png");
        			photo.compress(Bitmap.CompressFormat.PNG, 100, fOut);
        			fOut.close();
       				BitmapCache.put(bitmapID, photo);
        		}
        	}
        	catch(Exception e)
        	{
    			DebugInfo.AddException(e);
        	}
    	}
	}
	
	/**
	 * Metoda zapisuje zdjęcie osoby do cache aplikacji.
	 *
	 * @param personID - identyfikator osoby
	 * @param photo - bitmap
	 */
	public void SavePersonPhotoToFile(int personID, Bitmap photo)
	{
		// Photo keys are "PEN_" plus the person ID, so person 5 gives "PEN_5". ReadPersonPhoto
		// builds the same key.
		SavePersonPhotoToFile("PEN_" + String.valueOf(personID), photo);
	}
	
	/**
	 * Metoda odczytuje zdjęcie osoby o sprecyzowanym identyfikatorze.
	 *
	 * @param personID - identyfikator osoby
	 * @return Bitmap - bitmapa (zdjęcie)
	 */
	public Bitmap ReadPersonPhoto(int personID)
	{
		return GetBitmap("PEN_" + String.valueOf(personID));
	}

	/**
	 * Metoda zapisuje obecny stan powiadomień.
	 *
	 * @param notifications - stan powiadomień
	 */
	public void SetNotificationsCount(NotificationsCount notifications)
	{
		synchronized(NotificationsCountCacheLocker)
		{
			NotificationsCount = notifications;
		}
	}

	/**
	 * Metoda zwraca stan powiadomień.
	 *
	 * @return the notifications count
	 */
	public NotificationsCount GetNotificationsCount()
	{
		synchronized(NotificationsCountCacheLocker)
		{
			// Callers get a copy. The result is null until SetNotificationsCount has been called
			// with a value.
			if(NotificationsCount != null)
				return NotificationsCount.clone();
			else return null;
		}
	}
	
	/**
	 * Metoda ustawia aktualny status pojazdu, zachowując stan powiadomienia S/S.
	 *
	 * @param status - aktualny status
	 */
	public void SetMinStatus(MinStatus status)
	{
		synchronized(MStatusCacheLocker)
		{
			// The new status inherits the start/stop notification state of the previous one. The
			// passed object itself is changed and stored, not copied. null clears the status.
			if(status != null)
			{
				if(MStatus != null)
					status.SSNotifyState = MStatus.SSNotifyState;
				MStatus = status;
			} else MStatus = status;
		}
	}
	
	
	/**
	 * Metoda zwraca cached MinStatus.
	 *
	 * @return MinStatus
	 */
	public MinStatus GetMinStatus()
	{
		synchronized(MStatusCacheLocker)
		{
			if(MStatus != null)
				return MStatus.clone();
			else 
				return null;
		}
	}
	
	/**
	 * Metoda zwraca czas zapisany w MinStatus. Ustawiana w SetMinStatus();
	 *
	 * @return time - czas lub -1, jeśli brak statusu
	 */
	public int GetStatusTime()
	{
		// -1 means no status is held.
		synchronized(MStatusCacheLocker)
		{
			if(MStatus != null)
				return MStatus.Time;
			else 
				return -1;
		}
	}
	
	
	/**
	 * Metoda ustawia stan powiadomienia o S/S.
	 *
	 * @param ssNotify the ss notify
	 */
	public void SetStatusSSNotification(StartStopNotify ssNotify)
	{
		synchronized(MStatusCacheLocker)
		{
			if(MStatus != null)
			{
				// The state is kept unless it is Disabled, or it is NotifySTART while the vehicle
				// already moves, or NotifySTOP while it already stands; in those cases it becomes
				// Disabled. ssNotify must not be null while a status is held.
				if(ssNotify.ActualState != StartStopNotify.StartStopNotifyState.Disabled &&
						(ssNotify.ActualState != StartStopNotify.StartStopNotifyState.NotifySTART ||
						MStatus.State != VehicleStatus.VehicleState.Move) &&
						(ssNotify.ActualState != StartStopNotify.StartStopNotifyState.NotifySTOP ||
						MStatus.State != VehicleStatus.VehicleState.Stopped))
					MStatus.SSNotifyState = ssNotify.ActualState;
				else MStatus.SSNotifyState = StartStopNotify.StartStopNotifyState.Disabled;
			}
		}
	}
	
	/**
	 * Metoda odczytuje status stref z cache.
	 */
	private void ReadAreas()
	{
		synchronized(AreasCacheLocker)
		{
			try 
			{
		    	BufferedInputStream ms =
		    			new BufferedInputStream(new FileInputStream(MainCacheDir.getAbsolutePath() +
		    					"/Areas.dat"));
		    	// If parsing fails, the list is replaced by an empty one. A missing file throws
		    	// instead and the current list stays.
		    	if(!Areas.FromStream(new DataInputStream(ms)))
		    		Areas = new AreasList();
		    	ms.close();
			}
			catch (Exception e) 
			{
				DebugInfo.AddException(e);
			}
		}
	}

	/**
	 * Metoda zapisuje status strefy z cache.
	 *
	 * @param areas the areas
	 */
	public void SaveAreas(AreasList areas)
	{
		synchronized(AreasCacheLocker)
		{
			try 
			{
				// AddModAreas and DelArea pass the cached list itself, so the list is cloned only
				// when a caller hands in its own.
				if(Areas != areas)
					Areas = areas.clone();
				
		    	BufferedOutputStream ms = new BufferedOutputStream(
		    			new FileOutputStream(MainCacheDir.getAbsolutePath() +
		    					"/Areas.dat"));
		    	
		    	// A failed write also replaces the in-memory list with an empty one.
		    	if(!Areas.ToStream(new DataOutputStream(ms)))
		    		Areas = new AreasList();
		    	ms.close();
			} 
			catch (Exception e) 
			{
				DebugInfo.AddException(e);
			}
		}
		// Trzeba odswieżyć stopy
		SetStopsNeedRefresh();
	}
	
	/**
	 * Metoda zwraca aktualną listę stref.
	 *
	 * @return Areas (AreasList)
	 */
	public AreasList GetAreas()
	{
		synchronized(AreasCacheLocker)
		{
			return Areas.clone();
		}
	}
	
	/**
	 * Metoda zwraca wybraną strefę na podstawie przekazanego ID.
	 *
	 * @param areaID - ID strefy
	 * @return Area - obiekt
	 */
	public Area GetArea(int areaID)
	{
		synchronized(AreasCacheLocker)
		{
			// The returned Area is the cached object, not a copy, and its stop list is overwritten
			// on every call. Locks are taken in the order areas, stops, persons.
			Area a = Areas.GetArea(areaID);
			if(a != null)
			{	
				synchronized(StopsCacheLocker)
				{
					a.AreaStopList = Stops.GetAreaStops(a.IdArea);
					Comm.StopsNeedRefresh = true;
					synchronized(PersonsCacheLocker)
					{
						//Podstaw osoby do stref
						for(StopPoint sp : a.AreaStopList)
						{
							sp.Person = Persons.GetPerson(sp.IdPerson);
							// A stop whose person is unknown but whose RFID is above zero gets a
							// placeholder Person carrying that RFID and the stop's person ID. With
							// no RFID the person stays null.
							if(sp.Person == null)
								if(sp.RFID > 0)
								{
									sp.Person = new Person();
									sp.Person.RFID = sp.RFID;
									sp.Person.ID = sp.IdPerson;
								}
							sp.Area = a;
						}
					}
				}
			}
			return a;
		}
	}
	
	/**
	 * Metoda dodaje, aktualizuje listę stref.
	 * @param a - strefa do dodania/aktualizacji 
	 */
	public void AddModAreas(Area a)
	{
		synchronized(AreasCacheLocker)
		{
			try 
			{
				int j;
				for(j = 0; j < Areas.Areas.size(); j++)
					if(Areas.Areas.get(j).IdArea == a.IdArea)
					{
						// A clone is stored so that later changes to the caller's object do not
						// reach the cache.
						Areas.Areas.set(j, a.clone());
						break;
					}
				// j reaches the list size only when no area with this ID was found, and then the
				// clone is appended. Otherwise the first match is replaced.
				if(j == Areas.Areas.size())
					Areas.Areas.add(a.clone());
				SaveAreas(Areas);
			} 
			catch (Exception e) 
			{
				DebugInfo.AddException(e);
			}
		}
	}
	
	/**
	 * Metoda usuwa wspomnianą strefę.
	 *
	 * @param idArea - identyfikator strefy do usunięcia
	 */
	public void DelArea(int idArea)
	{
		synchronized(AreasCacheLocker)
		{
			try 
			{
				for(int j = 0; j < Areas.Areas.size(); j++)
					if(Areas.Areas.get(j).IdArea == idArea)
					{
						Areas.Areas.remove(j);
						break;
					}
				SaveAreas(Areas);
			} 
			catch (Exception e) 
			{
				DebugInfo.AddException(e);
			}
		}
	}
	
	/**
	 * Metoda odczytuje status osób z cache.
	 */
	private void ReadPersons()
	{
		synchronized(PersonsCacheLocker)
		{
			try 
			{
		    	BufferedInputStream ms =
		    			new BufferedInputStream(new FileInputStream(MainCacheDir.getAbsolutePath() +
		    					"/Persons.dat"));
		    	if(!Persons.FromStream(new DataInputStream(ms)))
		    		Persons = new PersonsList();
		    	ms.close();
			}
			catch (Exception e) 
			{
				DebugInfo.AddException(e);
			}
		}
	}

	/**
	 * Metoda zapisuje status osób z cache.
	 *
	 * @param persons the persons
	 */
	public void SavePersons(PersonsList persons)
	{
		synchronized(PersonsCacheLocker)
		{
			try 
			{
				if(Persons != persons)
					Persons = persons.clone();
				
		    	BufferedOutputStream ms = new BufferedOutputStream(
		    			new FileOutputStream(MainCacheDir.getAbsolutePath() +
		    					"/Persons.dat"));
		    	
		    	if(!Persons.ToStream(new DataOutputStream(ms)))
		    		Persons = new PersonsList();
		    	ms.close();
			} 
			catch (Exception e) 
			{
				DebugInfo.AddException(e);
			}
		}
	}
	
	/**
	 * Metoda zwraca aktualną listę osób.
	 *
	 * @return Persons (PersonList)
	 */
	public PersonsList GetPersons()
	{
		synchronized(PersonsCacheLocker)
		{
			return Persons.clone();
		}
	}

	/**
	 * Metoda zwraca wybraną osobę na podstawie przekazanego ID lub RFID.
	 *
	 * @param PersonID - ID osoby
	 * @param rfid - RFID osoby
	 * @return Person - obiekt
	 */
	public Person GetPerson(int PersonID, long rfid)
	{
		// The areas lock is taken first, as GetArea and AddModAreas take it first, so these methods
		// cannot deadlock on the persons, stops and areas locks.
		synchronized(AreasCacheLocker)
		{
		synchronized(PersonsCacheLocker)
		{
			Person p = null; 
			// The lookup tries the ID first (only IDs above zero), then the RFID (only above
			// zero). A person found is the cached object, not a copy.
			if(PersonID > 0)
				p = Persons.GetPerson(PersonID);
			
			if(p == null)
			{
				if(rfid > 0)
					p = Persons.GetPersonByRFID(rfid);
				
				if(p == null)
				{
					//Zwróc nowa osobe
					p = new Person();
					p.ID = 0;
					p.RFID = rfid;
					
					if(PersonID == -1 && rfid <= 0)
					{
						p.ID = -1;
						p.FirstName = "Wszystkie";
						p.LastName = "osoby";
					}
					else if(PersonID == 0 && rfid <= 0)
					{
						p.ID = 0;
						p.FirstName = "Niezidentyfikowany";
						p.LastName = "kierowca";
					}
				}
			}
			
			if(p != null)
			{
				// Locks are taken in the order areas, persons, stops. The person's stop list is
				// rebuilt on every call.
				synchronized(StopsCacheLocker)
				{
					p.PersonStopList = Stops.GetPersonStops(p.ID, p.RFID);
					Comm.StopsNeedRefresh = true;
					synchronized(AreasCacheLocker)
					{
						//Podstaw Area do Stopa
						for(StopPoint sp : p.PersonStopList)
						{
							sp.Area = Areas.GetArea(sp.IdArea);
							sp.Person = p;
						}
					}
				}
			}
			return p;
		}
		}
	}
	
	/**
	 * Metoda zwraca pierwszą znalezioną osobę z listy.
	 *
	 * @return Person - obiekt
	 */
	public Person GetFirstPerson()
	{
		// The areas lock is taken first, as GetArea and AddModAreas take it first, so these methods
		// cannot deadlock on the persons, stops and areas locks.
		synchronized(AreasCacheLocker)
		{
		synchronized(PersonsCacheLocker)
		{
			Person p = null; 
			// Returns the first cached person itself, or null when the list is empty.
			if(Persons.Persons.size() > 0)
				p = Persons.Persons.get(0);

			if(p != null)
			{
				synchronized(StopsCacheLocker)
				{
					p.PersonStopList = Stops.GetPersonStops(p.ID, p.RFID);
					Comm.StopsNeedRefresh = true;
					synchronized(AreasCacheLocker)
					{
						//Podstaw Area do Stopa
						for(StopPoint sp : p.PersonStopList)
						{
							sp.Area = Areas.GetArea(sp.IdArea);
							sp.Person = p;
						}
					}
				}
			}
			return p;
		}
		}
	}
	
	
	/**
	 * Metoda dodaje nie zidentyfikowane osoby
	 * do listy osób.
	 *
	 * @param persons the persons
	 */
	public void AddUnknownPersons(PersonsList persons)
	{
		// The passed list is extended in place, and a null list does nothing. The persons cache
		// lock is not taken and the cached list is not changed.
		if(persons != null)
		{
			//Utwórz słownik rfid/osoba-obj
			Dictionary<Long, Person> perRFID = new Hashtable<Long, Person>();
			// The dictionary keeps one Person per RFID, so an RFID seen many times adds a single
			// entry. Example: a list holding RFID 7, with stops carrying RFIDs 7, 9 and 9, gains
			// one new Person with RFID 9.
			for(Person p : persons.Persons)
				if(p.RFID > 0)
					perRFID.put(p.RFID, p);
			
			// Stops
			synchronized(StopsCacheLocker)
			{
				for(StopPoint sp : Stops.StopList)
					CheckRFID(sp.RFID, persons, perRFID);
			}
			
			// Alarms
			synchronized(AlarmsCacheLocker)
			{
				for(Alarm a : Alarms.Objects)
					CheckRFID(a.RFID, persons, perRFID);
			}
			
			// Notifications
			synchronized(NotificationsCacheLocker)
			{
				for(Alarm a : Notifications.Objects)
					CheckRFID(a.RFID, persons, perRFID);
			}
			
			// AreaNotices
			synchronized(AreaNotificationsCacheLocker)
			{
				for(AreaNotice an : AreaNotifications.Areas)
					CheckRFID(an.RFID, persons, perRFID);
			}
		}
	}
	
	/**
	 * Dodaje do listy nową osobę z podanym RFID, jeśli jeszcze jej nie ma.
	 */
	private void CheckRFID(long rfid, PersonsList persons, Dictionary<Long, Person> perRFID)
	{
		// An RFID of 0 or below means no tag and is ignored. The added Person has only its RFID
		// set.
		if(rfid > 0)
		{
			Person p = perRFID.get(rfid);
			if(p == null)
			{
				p = new Person();
				p.RFID = rfid;
				perRFID.put(p.RFID, p);
				persons.Persons.add(p);
			}
		}
	}

	/**
	 * Metoda dodaje, aktualizuje listę osób.
	 * @param p - osoba do dodania/aktualizacji 
	 */
	public void AddModPerson(Person p)
	{
		synchronized(PersonsCacheLocker)
		{
			try 
			{
				int j;
				for(j = 0; j < Persons.Persons.size(); j++)
					if(Persons.Persons.get(j).ID == p.ID)
					{
						Persons.Persons.set(j, p.clone());
						break;
					}
				if(j == Persons.Persons.size())
					Persons.Persons.add(p.clone());
				SavePersons(Persons);
			} 
			catch (Exception e) 
			{
				DebugInfo.AddException(e);
			}
		}
	}

	/**
	 * Metoda usuwa wspomnianą osobę.
	 *
	 * @param idPerson - identyfikator osoby do usunięcia
	 */
	public void DelPerson(int idPerson)
	{
		synchronized(PersonsCacheLocker)
		{
			try 
			{
				for(int j = 0; j < Persons.Persons.size(); j++)
					if(Persons.Persons.get(j).ID == idPerson)
					{
						Persons.Persons.remove(j);
						break;
					}
				SavePersons(Persons);
			} 
			catch (Exception e) 
			{
				DebugInfo.AddException(e);
			}
		}
	}
	
	/**
	 * Metoda zapisuje listę triggerów w cache (tylko w pamięci).
	 */
	public void SaveTriggers(TriggersList triggers)
	{
		synchronized(TriggersCacheLocker)
		{
			try 
			{
				// Triggers live in memory only, and any exception here is ignored without logging.
				// AddModTrigger and DelTrigger pass the cached list itself, so nothing is copied
				// then.
				if(Triggers !=triggers)
					Triggers = triggers.clone();
			}
			catch (Exception e) 
			{}
		}
	}

	/**
	 * Metoda zwraca aktualną listę triggerów.
	 *
	 * @return TriggersList
	 */
	public TriggersList GetTriggers()
	{
		synchronized(TriggersCacheLocker)
		{
			return Triggers.clone();
		}
	}
	
	/**
	 * Metoda dodaje, aktualizuje listę triggerów.
	 * @param o - trigger do dodania/aktualizacji 
	 */
	public void AddModTrigger(Trigger o)
	{
		synchronized(TriggersCacheLocker)
		{
			try 
			{
				int j;
				for(j = 0; j < Triggers.Trigers.size(); j++)
					if(Triggers.Trigers.get(j).IdTrigger == o.IdTrigger)
					{
						Triggers.Trigers.set(j, o.clone());
						break;
					}
				if(j == Triggers.Trigers.size())
					Triggers.Trigers.add(o.clone());
				//Po modyfikacji zapisz
				SaveTriggers(Triggers);
			} 
			catch (Exception e) 
			{
				DebugInfo.AddException(e);
			}
		}
	}

	/**
	 * Metoda usuwa wspomniany trigger i nastepnie zapisuje.
	 *
	 * @param idTrigger - identyfikator triggera
	 */
	public void DelTrigger(int idTrigger)
	{
		synchronized(TriggersCacheLocker)
		{
			try 
			{
				for(int j = 0; j < Triggers.Trigers.size(); j++)
					if(Triggers.Trigers.get(j).IdTrigger == idTrigger)
					{
						Triggers.Trigers.remove(j);
						break;
					}
				SaveTriggers(Triggers);
			} 
			catch (Exception e) 
			{
				DebugInfo.AddException(e);
			}
		}
	}

	/**
	 * Metoda odczytuje status alarmów z cache.
	 */
	private void ReadAlarms()
	{
		synchronized(AlarmsCacheLocker)
		{
			try 
			{
		    	BufferedInputStream ms =
		    			new BufferedInputStream(new FileInputStream(MainCacheDir.getAbsolutePath() +
		    					"/Alarms.dat"));
		    	if(!Alarms.FromStream(new DataInputStream(ms)))
		    		Alarms = new Alarms();
		    	ms.close();
		    	// The type is set only after a read that throws nothing, including when parsing
		    	// failed and an empty Alarms was created.
		    	Alarms.Type = NotifyUserType.Alerts;
			}
			catch (Exception e) 
			{
				DebugInfo.AddException(e);
			}
		}
	}
	
	/**
	 * Metoda zapisuje status alarmów z cache.
	 *
	 * @param alarms the alarms
	 */
	public void SaveAlarms(Alarms alarms)
	{
		synchronized(AlarmsCacheLocker)
		{
			try 
			{
				if(Alarms != alarms)
					Alarms = alarms.clone();
				
		    	BufferedOutputStream ms = new BufferedOutputStream(
		    			new FileOutputStream(MainCacheDir.getAbsolutePath() +
		    					"/Alarms.dat"));
		    	
		    	if(!Alarms.ToStream(new DataOutputStream(ms)))
		    		Alarms = new Alarms();
		    	ms.close();
			} 
			catch (Exception e) 
			{
				DebugInfo.AddException(e);
			}
		}
	}
	
	/**
	 * Metoda zwraca stan alarmów użytkownika (przeczytane/nieprzeczytane).
	 *
	 * @return Alarms.
	 */
	public Alarms GetAlarms()
	{
		synchronized(AlarmsCacheLocker)
		{
			return Alarms.clone();
		}
	}

	/**
	 * Metoda odczytuje status powiadomień z cache.
	 */
	private void ReadNotifications()
	{
		synchronized(NotificationsCacheLocker)
		{
			try 
			{
		    	BufferedInputStream ms =
		    			new BufferedInputStream(new FileInputStream(MainCacheDir.getAbsolutePath() +
		    					"/Notifications.dat"));
		    	if(!Notifications.FromStream(new DataInputStream(ms)))
		    		Notifications = new Alarms();
		    	ms.close();
		    	Notifications.Type = NotifyUserType.Notice;
			}
			catch (Exception e) 
			{
				DebugInfo.AddException(e);
			}
		}
	}
	
	/**
	 * Metoda zapisuje status powiadomień z cache.
	 *
	 * @param notifications the notifications
	 */
	public void SaveNotifications(Alarms notifications)
	{
		synchronized(NotificationsCacheLocker)
		{
			try 
			{
				if(Notifications != notifications)
					Notifications = notifications.clone();
				
		    	BufferedOutputStream ms = new BufferedOutputStream(
		    			new FileOutputStream(MainCacheDir.getAbsolutePath() +
		    					"/Notifications.dat"));
		    	
		    	if(!Notifications.ToStream(new DataOutputStream(ms)))
		    		Notifications = new  Alarms();
		    	ms.close();
			} 
			catch (Exception e) 
			{
				DebugInfo.AddException(e);
			}
		}
	}
	
	/**
	 * Metoda zwraca stan powiadomień użytkownika (przeczytane/nieprzeczytane).
	 *
	 * @return Alarms.
	 */
	public Alarms GetNotifications()
	{
		synchronized(NotificationsCacheLocker)
		{
			return Notifications.clone();
		}
	}
	

	/**
	 * Metoda odczytuje status powiadomień o strefach z cache.
	 */
	private void ReadAreaNotifications()
	{
		synchronized(AreaNotificationsCacheLocker)
		{
			try 
			{
		    	BufferedInputStream ms =
		    			new BufferedInputStream(new FileInputStream(MainCacheDir.getAbsolutePath() +
		    					"/AreaNotifications.dat"));
		    	if(!AreaNotifications.FromStream(new DataInputStream(ms)))
		    		AreaNotifications = new AreasNotify();
		    	ms.close();
			}
			catch (Exception e) 
			{
				DebugInfo.AddException(e);
			}
		}
	}
	
	/**
	 * Metoda zapisuje status powiadomień o strefach z cache.
	 *
	 * @param areaNotifications the area notifications
	 */
	public void SaveAreaNotifications(AreasNotify areaNotifications)
	{
		synchronized(AreaNotificationsCacheLocker)
		{
			try 
			{
				if(AreaNotifications != areaNotifications)
					AreaNotifications = areaNotifications.clone();
				
		    	BufferedOutputStream ms = new BufferedOutputStream(
		    			new FileOutputStream(MainCacheDir.getAbsolutePath() +
		    					"/AreaNotifications.dat"));
		    	
		    	if(!AreaNotifications.ToStream(new DataOutputStream(ms)))
		    		AreaNotifications = new AreasNotify();
		    	ms.close();
			} 
			catch (Exception e) 
			{
				DebugInfo.AddException(e);
			}
		}
	}
	
	/**
	 * Metoda zwraca stan powiadomień użytkownika (przeczytane/nieprzeczytane).
	 *
	 * @return AreasNotify.
	 */
	public AreasNotify GetAreaNotifications()
	{
		synchronized(AreaNotificationsCacheLocker)
		{
			return AreaNotifications.clone();
		}
	}
	
	/**
	 * Metoda ustawia powiadomienie jako przeczytane (Readed = true).
	 * @param stopID - identyfikator zatrzymania
	 */
	public void SetAreaNoticeReaded(int stopID)
	{
		synchronized(AreaNotificationsCacheLocker)
		{
			for(int i = 0; i < AreaNotifications.Areas.size(); i++)
			{
				AreaNotice a = AreaNotifications.Areas.get(i);
				// Only the first notice with this stop ID is marked, and the whole file is
				// rewritten through SaveAreaNotifications.
				if(a.IdStop == stopID)
				{
					a.Readed = true;
					SaveAreaNotifications(AreaNotifications);	//Po modyfikacji zapisz
					break;
				}
			}
		}
	}
	
	/**
	 * Metoda ustawia alarm jako przeczytany (Readed = true).
	 * Nastepnie updateuje liste alarmow w Cache.
	 *
	 * @param alarmID - identyfikator alarmu
	 */
	public void SetAlarmReaded(int alarmID)
	{
		synchronized(AlarmsCacheLocker)
		{
			for(int i = 0; i < Alarms.Objects.size(); i++)
			{
				Alarm a = Alarms.Objects.get(i);
				if(a.ID == alarmID)
				{
					a.Readed = true;
					SaveAlarms(Alarms);	//Po modyfikacji zapisz
					break;
				}
			}
		}
	}

	/**
	 * Metoda ustawia Notification jako przeczytany (Readed = true).
	 * Nastepnie updateuje liste powiadomień w Cache.
	 * @param alarmID - identyfikator powiadomienia
	 */
	public void SetNotificationReaded(int alarmID)
	{
		synchronized(NotificationsCacheLocker)
		{
			for(int i = 0; i < Notifications.Objects.size(); i++)
			{
				Alarm a = Notifications.Objects.get(i);
				if(a.ID == alarmID)
				{
					a.Readed = true;
					SaveNotifications(Notifications);	//Po modyfikacji zapisz
					break;
				}
			}
		}
	}

	/**
	 * Metoda odczytuje status stopów z cache.
	 */
	private void ReadStops()
	{
		synchronized(StopsCacheLocker)
		{
			try 
			{
		    	BufferedInputStream ms =
		    			new BufferedInputStream(new FileInputStream(MainCacheDir.getAbsolutePath() +
		    					"/Stops.dat"));
		    	if(!Stops.FromStream(new DataInputStream(ms)))
		    		Stops = new Stops();
		    	ms.close();
			}
			catch (Exception e) 
			{
				DebugInfo.AddException(e);
			}
		}
	}

	/**
	 * Metoda zapisuje status stopów z cache.
	 *
	 * @param stops StopList
	 */
	public void SaveStops(Stops stops)
	{
		synchronized(StopsCacheLocker)
		{
			try 
			{
				if(Stops != stops)
					Stops = stops.clone();

				BufferedOutputStream ms = new BufferedOutputStream(
						new FileOutputStream(MainCacheDir.getAbsolutePath() +
		    					"/Stops.dat"));

				if(!Stops.ToStream(new DataOutputStream(ms)))
					Stops = new Stops();
				ms.close();
				// Both refresh flags are cleared after any write that throws nothing, even one
				// where ToStream returned false.
				StopsNeedRefresh = false;
				Stops.NeedRefresh = false;
			} 
			catch (Exception e) 
			{
				DebugInfo.AddException(e);
			}
		}
	}
	
	/**
	 * Metoda zwraca stan stopów.
	 *
	 * @return Stops (StopList)
	 */
	public Stops GetStops()
	{
		synchronized(StopsCacheLocker)
		{
			// The flag is copied into the cached object before cloning, so the returned copy
			// carries it.
			Stops.NeedRefresh = StopsNeedRefresh;
			return Stops.clone();
		}
	}

	/**
	 * Metoda oznacza, że lista stopów wymaga odświeżenia.
	 */
	public void SetStopsNeedRefresh()
	{
		synchronized(StopsCacheLocker)
		{
			StopsNeedRefresh = true;
		}
		// The flag on Comm is set outside the stops lock.
		Comm.StopsNeedRefresh = true;
	}
	


	/**
	 * Metoda nie wykonuje żadnych operacji.
	 */
	public void DeleteOldMaps()
	{
	}
	
	/**
	 * Ustawia parametry sterujące.
	 *
	 * @param parameters - parametry sterujące
	 */
	public void SetParameters(Parameters parameters)
	{
		synchronized(ParamsCacheLocker)
		{
			// A null argument throws here, and the exception is not caught.
			Params = parameters.clone();
		}
	}
	
	/**
	 * Zwraca parametry sterujące z cache.
	 *
	 * @return Parameters
	 */
	public Parameters GetParameters()
	{
		synchronized(ParamsCacheLocker)
		{
			Parameters p = null;
			if(Params != null)
				p = Params.clone();
			return p;
		}
	}

	/**
	 * Ustawia statystyki użytkownika.
	 *
	 * @param stats - statystyki użytkownika
	 */
	public void SetUserStats(UserStats stats)
	{
		synchronized(UStatsCacheLocker)
		{
			// A null argument throws here, and the exception is not caught.
			UStats = stats.clone();
		}
	}
	
	/**
	 * Zwraca statystyki użytkownika z cache.
	 *
	 * @return UserStats
	 */
	public UserStats GetUserStats()
	{
		synchronized(UStatsCacheLocker)
		{
			UserStats p = null;
			if(UStats != null)
				p = UStats.clone();
			return p;
		}
	}
	
	/**
	 * Metoda odczytuje plik ReportConfigFile.dat.
	 */
	private void ReadReportConfig()
	{
		synchronized(RCFileCacheLocker)
		{
			try 
			{
		    	BufferedInputStream ms =
		    			new BufferedInputStream(new FileInputStream(MainCacheDir.getAbsolutePath() +
		    					"/ReportConfigFile.dat"));
		    	if(!RCFile.FromStream(new DataInputStream(ms)))
		    		RCFile = new ReportConfig();
		    	ms.close();
			}
			catch (Exception e) 
			{
				DebugInfo.AddException(e);
			}
		}
	}
	
	/**
	 * Metoda zapisuje plik ReportConfigFile.dat.
	 *
	 * @param fileName the file name
	 * @param reportConfig the report config
	 */
	public void SaveReportConfig(String fileName, ReportConfig reportConfig)
	{
		synchronized(RCFileCacheLocker)
		{
			try 
			{
				RCFile = reportConfig.clone();
				RCFile.FullFileName = fileName;
				
		    	BufferedOutputStream ms = new BufferedOutputStream(
		    			new FileOutputStream(MainCacheDir.getAbsolutePath() +
		    					"/ReportConfigFile.dat"));
		    	
		    	if(!RCFile.ToStream(new DataOutputStream(ms)))
		    		RCFile = new ReportConfig();
		    	ms.close();
			} 
			catch (Exception e) 
			{
				DebugInfo.AddException(e);
			}
		}
	}
	

	/**
	 * Metoda zwraca ReportConfig dla pliku podanego jako parametr.
	 *
	 * @param fileName - nazwa pliku używanego przez ReportConfig
	 * @return ReportConfig (NULL if there is none)
	 */
	public ReportConfig GetReportConfig(String fileName)
	{
		synchronized(RCFileCacheLocker)
		{
			// Only one report configuration is cached, so saving one for another file name
			// replaces it. Both names being null also counts as a match.
			if(RCFile != null)
				if(RCFile.FullFileName == fileName || (fileName != null && fileName.equals(RCFile.FullFileName)))
					return RCFile.clone();
			return null;
		}
	}

	/**
	 * Metoda odczytuje DayValues z pamięci lub z pliku.
	 * @return DayValues lub null w razie błędu
	 */
	public DayValues GetDayValues(int dayID)
	{
		synchronized(DayValuesCacheLocker)
		{
			try 
			{
				// Today's and yesterday's values are returned as the cached objects themselves.
				// Any other day is read from its file on every call and is not kept.
				if(DVToday != null && DVToday.DayID == dayID)
					return DVToday;
				if(DVYesterday != null && DVYesterday.DayID == dayID)
					return DVYesterday;
				
		    	// Example: day 123 reads DayValuesV6_123.dat. A missing file throws, is logged,
		    	// and null is returned.
		    	BufferedInputStream ms =
		    			new BufferedInputStream(new FileInputStream(MainCacheDir.getAbsolutePath() +
		    					"/DayValuesV6_" + String.valueOf(dayID) + ".dat"));
		    	DayValues dv = new DayValues();
		    	if(!dv.FromStream(new DataInputStream(ms)))
		    	{
		    		ms.close();
		    		dv = null;
		    	}
		    	else ms.close();
		    	return dv;
			}
			catch (Exception e) 
			{
				DebugInfo.AddException(e);
			}
			return null;
		}
	}
	
	/**
	 * Metoda zapisuje DayValues do pliku.
	 */
	public boolean SetDayValues(DayValues dayValues)
	{
		// Returns false when ToStream reports failure or writing throws. DVToday and DVYesterday
		// are not updated here.
		synchronized(DayValuesCacheLocker)
		{
			try 
			{
		    	BufferedOutputStream ms = new BufferedOutputStream(
		    			new FileOutputStream(MainCacheDir.getAbsolutePath() +
		    					"/DayValuesV6_" + String.valueOf(dayValues.DayID) + ".dat"));
		    	if(!dayValues.ToStream(new DataOutputStream(ms)))
		    	{
		    		ms.close();
		    		return false;
		    	}
		    	else ms.close();
			} 
			catch (Exception e) 
			{
				DebugInfo.AddException(e);
				return false;
			}
			return true;
		}
	}
	
	/**
	 * Metoda zapisuje DayValues dla today do Cache.
	 * @param dayValues
	 */
	public void SetDVToday(DayValues dayValues)
	{
		synchronized(DayValuesCacheLocker)
		{
			// Stores the reference itself, so later changes by the caller show through
			// GetDayValues.
			DVToday = dayValues;
		}
	}

	/**
	 * Metoda zapisuje DayValues dla yesterday do Cache.
	 * @param dayValues
	 */
	public void SetDVYesterday(DayValues dayValues)
	{
		synchronized(DayValuesCacheLocker)
		{
			DVYesterday = dayValues;
		}
	}
}
