package pl.renretra.mycar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapContent;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import pl.renretra.mycar.cache_communication.CachedMapsManager;
import pl.renretra.mycar.cache_communication.Comm;
import pl.renretra.mycar.cache_communication.DataCollector;
import pl.renretra.mycar.objects.StopPoint;
import webservice.StandInService;
import webservice.Vehicle;

/**
 * Base of the job tests: a fresh web-service stand-in per test, the app started as its host does
 * (the launcher from the manifest, then each activity it starts), the login done through the login
 * screen, waits that let the app's threads work while the main looper runs, and what the job
 * tests do as a user does (taps, typing, answers to the app's alerts) or read back (texts, rows,
 * the stand-in's stored data, the maps stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase
{
	public static final String LOGIN = "tester";
	public static final String PASSWORD = "secret1";
	private static final String REAL_SPINNERS = "robolectric.useRealSpinnerSelection";

	protected MainActivity Main;
	protected ActivityController<? extends Activity> MainController;
	/** Each activity started here, with the activity and the intent that started it. */
	private Map<Activity, Object[]> Parents = new HashMap<Activity, Object[]>();

	@Before
	public void StartStandIn() throws Exception
	{
		StandInService.Start();
	}

	/**
	 * Each test stands for a new start of the app on a phone. The app's static state lives on
	 * from test to test, so it is set as a newly started app has it: the panel shown, no cached
	 * maps indexed but those in the test's files (so that they are fetched again), lists served
	 * from the cache for a minute (the app's own interval), and no crash handler of an earlier
	 * test (the app installs its own only when none is). Robolectric's spinner calls the selection
	 * listener at once on setSelection and again when it is laid out; a phone calls it once, and
	 * the settings screen's start-up selection relies on that.
	 */
	@Before
	public void NewApp() throws Exception
	{
		MainActivity.IsPanelHidden = false;
		((Hashtable<?, ?>) Get(null, CachedMapsManager.class, "Maps")).clear();
		Interval(60000);
		Thread.setDefaultUncaughtExceptionHandler(null);
		System.setProperty(REAL_SPINNERS, "true");
	}

	/**
	 * The app is closed as a phone closes it, and the loops of its lists, which refresh the rows
	 * every 3 s until their screen pauses, are let end: none of them runs on into the next test.
	 */
	@After
	public void StopAll()
	{
		try
		{
			if (MainController != null && !MainController.get().isDestroyed())
				MainController.pause().stop().destroy();
			final ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
			WaitFor("the screens' background tasks", new BooleanSupplier()
			{
				public boolean getAsBoolean()
				{
					return tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty();
				}
			});
		}
		finally
		{
			DataCollector.Stop();
			StandInService.Stop();
			System.clearProperty(REAL_SPINNERS);
		}
	}

	/** Starts the launcher activity of the manifest, as the phone's home screen does. */
	protected MainActivity StartMain() throws Exception
	{
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
		launch.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
		MainController = Robolectric.buildActivity(Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class), launch).setup();
		Main = (MainActivity) MainController.get();
		Idle();
		return Main;
	}

	/** Starts the activity that the given one asked for last, as the system would. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T StartStarted(Activity from) throws Exception
	{
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null)
			fail(from.getClass().getSimpleName() + " started no activity");
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		T started = (T) Robolectric.buildActivity(type, intent).setup().get();
		Parents.put(started, new Object[] { from, intent });
		Idle();
		return started;
	}

	/** Hands the result of a finished activity back to the one that started it. */
	protected void ReturnResult(Activity finished)
	{
		Object[] parent = Parents.get(finished);
		ShadowActivity shadow = shadowOf(finished);
		shadowOf((Activity) parent[0]).receiveResult((Intent) parent[1], shadow.getResultCode(), shadow.getResultIntent());
		Idle();
	}

	/** Opens the login screen over a newly started MainActivity. */
	protected LoginActivity OpenLogin() throws Exception
	{
		return StartStarted(StartMain());
	}

	/** Types the account into the login screen and taps its button, as a user does; the request is then under way. */
	protected void SubmitLogin(LoginActivity login)
	{
		Type(login, R.id.edit_login, LOGIN);
		Type(login, R.id.edit_password, PASSWORD);
		login.findViewById(R.id.btn_login).performClick();
	}

	/** Starts the app and logs in; returns MainActivity showing its main screen. */
	protected MainActivity LogIn() throws Exception
	{
		final LoginActivity login = OpenLogin();
		SubmitLogin(login);
		WaitFor("the login", new BooleanSupplier()
		{
			public boolean getAsBoolean()
			{
				return login.isFinishing();
			}
		});
		ReturnResult(login);
		return Main;
	}

	/** Runs what is due on the main looper. */
	protected void Idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the app's threads and the main looper run (clock moving with them) until the condition holds; 30 s at most. */
	protected void WaitFor(String what, BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				fail("Timed out waiting for " + what);
			Pause(10);
		}
	}

	/** Lets the app run for the given real time. */
	protected void Pause(long ms)
	{
		long end = System.currentTimeMillis() + ms;
		do
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
			}
		}
		while (System.currentTimeMillis() < end);
	}

	/** Whether a "please wait" spinner of a request is showing. */
	protected boolean IsSpinnerShowing()
	{
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof CustomSpinner && d.isShowing())
				return true;
		return false;
	}

	/** Waits until the requests under way have answered and their results are shown. */
	protected void WaitForRequests()
	{
		Pause(100);
		WaitFor("the requests", new BooleanSupplier()
		{
			public boolean getAsBoolean()
			{
				return !IsSpinnerShowing();
			}
		});
		Pause(100);
	}

	// Screens, taps and typing ----------------------------------------------------------------

	/** The screen shown in MainActivity's container. */
	protected Fragment ShownFragment()
	{
		return Main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
	}

	protected void Click(View v)
	{
		if (v == null)
			fail("No view to click");
		v.performClick();
		Idle();
	}

	protected void Click(Activity a, int id)
	{
		Click(a.findViewById(id));
	}

	protected void Click(View parent, int id)
	{
		Click(parent.findViewById(id));
	}

	/** A finger's touch event (MotionEvent.ACTION_...) on the view at x, y, of a touch that went down at the given time. */
	protected void TouchAt(View v, int action, float x, float y, long down, long time)
	{
		MotionEvent e = MotionEvent.obtain(down, time, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
		Idle();
	}

	/** A finger's touch event on the view at the middle of its child. */
	protected void TouchAt(View v, int action, View child, long down, long time)
	{
		TouchAt(v, action, child.getLeft() + child.getWidth() / 2f, child.getTop() + child.getHeight() / 2f, down, time);
	}

	/** Taps an item of the main screen's actions grid (shown beside every screen), as a finger does, and waits for the requests it makes. */
	protected void Tap(int itemId)
	{
		View grid = Main.findViewById(R.id.main_grid), item = Main.findViewById(itemId);
		long now = SystemClock.uptimeMillis();
		TouchAt(grid, MotionEvent.ACTION_DOWN, item, now, now);
		TouchAt(grid, MotionEvent.ACTION_UP, item, now, now + 50);
		WaitForRequests();
	}

	/** Opens a screen from the actions grid and waits for its requests. */
	@SuppressWarnings("unchecked")
	protected <T extends Fragment> T Open(int itemId, Class<T> type)
	{
		Tap(itemId);
		assertEquals(type, ShownFragment().getClass());
		return (T) ShownFragment();
	}

	/** Types the text into the field of the screen (an activity or a dialog). */
	protected void Type(Object screen, int id, String text)
	{
		EditText field = (EditText) (screen instanceof Activity ? ((Activity) screen).findViewById(id) : ((Dialog) screen).findViewById(id));
		field.setText(text);
		Idle();
	}

	/** Types the text into the field of MainActivity. */
	protected void Type(int id, String text)
	{
		Type(Main, id, text);
	}

	/** Chooses the item at the position of a spinner and waits for what that asks of the server. */
	protected void Choose(Activity a, int spinnerId, int position)
	{
		Spinner s = (Spinner) a.findViewById(spinnerId);
		assertTrue(s.getCount() > position);
		s.setSelection(position);
		Pause(100);
		WaitForRequests();
	}

	/** The item a spinner shows. */
	protected String Shown(Activity a, int spinnerId)
	{
		Object item = ((Spinner) a.findViewById(spinnerId)).getSelectedItem();
		return String.valueOf(item);
	}

	protected static String Str(int id)
	{
		return RuntimeEnvironment.getApplication().getString(id);
	}

	protected static String Text(View v)
	{
		return ((TextView) v).getText().toString();
	}

	protected String Text(int id)
	{
		return Text(Main.findViewById(id));
	}

	/** The first view under the view (itself included, depth first) that matches, or null. */
	protected static View Find(View v, Predicate<View> match)
	{
		if (match.test(v))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
		{
			View found = Find(((ViewGroup) v).getChildAt(i), match);
			if (found != null)
				return found;
		}
		return null;
	}

	/** "dd.MM" of the day the given number of days ago. */
	protected static String Day(int daysAgo)
	{
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -daysAgo);
		return new SimpleDateFormat("dd.MM", Locale.getDefault()).format(c.getTime());
	}

	// Lists ------------------------------------------------------------------------------------

	protected ListView List(int id)
	{
		return (ListView) Main.findViewById(id);
	}

	/** The data rows of a list (the "add" footer left out). */
	protected int RowCount(ListView list)
	{
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getFooterViewsCount();
	}

	/** The view of row i, as the list shows it when scrolled to. */
	protected View Row(ListView list, int i)
	{
		return list.getAdapter().getView(i, null, list);
	}

	protected String RowText(ListView list, int i, int textId)
	{
		return Text(Row(list, i).findViewById(textId));
	}

	/** The texts (by view id) of all rows, in list order. */
	protected List<String> RowTexts(ListView list, int textId)
	{
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < RowCount(list); i++)
			names.add(RowText(list, i, textId));
		return names;
	}

	/** The row whose text (by view id) is the given one. */
	protected View RowOf(ListView list, int textId, String text)
	{
		for (int i = 0; i < RowCount(list); i++)
			if (RowText(list, i, textId).equals(text))
				return Row(list, i);
		fail("No row " + text + " in " + RowTexts(list, textId));
		return null;
	}

	/** Clicks the "add" footer of a list. */
	protected void ClickFooter(ListView list)
	{
		Click(list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list));
		Idle();
	}

	/** The stops a list of stops shows, in list order. */
	protected static List<StopPoint> Stops(ListView list)
	{
		List<StopPoint> l = new ArrayList<StopPoint>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			l.add((StopPoint) list.getAdapter().getItem(i));
		return l;
	}

	/** Whether the stops are in order of their text (when one is given) or else of their stop time, up or down. */
	protected static boolean InOrder(List<StopPoint> stops, Function<StopPoint, String> text, boolean down)
	{
		for (int i = 1; i < stops.size(); i++)
		{
			int c = text != null ? text.apply(stops.get(i - 1)).compareTo(text.apply(stops.get(i)))
					: Integer.compare(stops.get(i - 1).RouteStop, stops.get(i).RouteStop);
			if (down ? c < 0 : c > 0)
				return false;
		}
		return true;
	}

	// The app's alerts -------------------------------------------------------------------------

	/** The alert shown last, which must still be showing. */
	protected AlertDialog Alert()
	{
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no alert shown", alert);
		assertTrue("the last alert is closed", alert.isShowing());
		return alert;
	}

	/** The message of the alert shown last, which must still be showing. */
	protected String AlertText()
	{
		return shadowOf(Alert()).getMessage().toString();
	}

	/** The shown alert, whose message must be the given string. */
	protected AlertDialog Alert(int messageId)
	{
		assertEquals(Main.getString(messageId), AlertText());
		return Alert();
	}

	/** Taps a button (AlertDialog.BUTTON_...) of the alert shown last. */
	protected void Answer(int button)
	{
		AlertDialog alert = Alert();
		// forgotten before the answer: the answer's own request may show its result at once
		ShadowAlertDialog.reset();
		alert.getButton(button).performClick();
		Idle();
	}

	/** Answers the shown alert with the given message by its button (BUTTON_POSITIVE = yes, ok). */
	protected void Answer(int messageId, int button)
	{
		Alert(messageId);
		Answer(button);
	}

	protected void Confirm(int messageId)
	{
		Answer(messageId, DialogInterface.BUTTON_POSITIVE);
	}

	/** The message of the alert shown last; the alert is closed with its button. */
	protected String AlertMessage(int closeWith)
	{
		String message = AlertText();
		Answer(closeWith);
		return message;
	}

	/** Types the text into the shown input dialog (a number, name or e-mail address), taps its OK button and waits for its requests. */
	protected AlertDialog Enter(String text)
	{
		AlertDialog dialog = null;
		String seen = "";
		for (Dialog d : ShadowDialog.getShownDialogs())
		{
			seen += d.getClass().getSimpleName() + (d.isShowing() ? "+ " : "- ");
			if (d.isShowing() && d.findViewById(R.id.dialog_label_number) != null)
				dialog = (AlertDialog) d;
		}
		if (dialog == null)
			throw new AssertionError("No input dialog among " + seen);
		Type(dialog, R.id.dialog_label_number, text);
		Click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		WaitForRequests();
		return dialog;
	}

	// The stand-in's data and the phone --------------------------------------------------------

	/** The seeded vehicle of the stand-in. */
	protected static Vehicle Car()
	{
		return StandInService.Vehicle("1000001");
	}

	/** The entry of the stand-in's stored list whose key has the given value, or null. */
	protected static JSONObject Entry(JSONArray list, String key, String value) throws Exception
	{
		for (int i = 0; i < list.length(); i++)
			if (list.getJSONObject(i).getString(key).equals(value))
				return list.getJSONObject(i);
		return null;
	}

	/** Sends a malformed address (refused, the dialog stays) and then a good one, and returns the mail the stand-in wrote. */
	protected File[] MailTo(View sendButton, String address) throws Exception
	{
		Click(sendButton);
		AlertDialog dialog = Enter("not-an-address");
		assertEquals(Main.getString(R.string.message_email_fail), AlertText());
		ShadowDialog.getLatestDialog().dismiss();
		assertTrue(dialog.isShowing());
		String[] before = Mails();
		Enter(address);
		String[] after = Mails();
		assertEquals(before.length + 2, after.length);
		File dir = StandInService.MailFolder();
		assertTrue(new String(Files.readAllBytes(new File(dir, after[after.length - 2]).toPath()), "UTF-8").startsWith("To: " + address + "\n"));
		return new File[] { new File(dir, after[after.length - 2]), new File(dir, after[after.length - 1]) };
	}

	private static String[] Mails()
	{
		String[] names = StandInService.MailFolder().list();
		names = names == null ? new String[0] : names;
		Arrays.sort(names);
		return names;
	}

	/** The phone's Wi-Fi, which stands for the device: on or off, with the networks a scan finds. */
	protected WifiManager Wifi(boolean on, String... found)
	{
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(on);
		List<ScanResult> results = new ArrayList<ScanResult>();
		for (String ssid : found)
			results.add(ShadowScanResult.newInstance(ssid, "02:00:00:00:00:0" + results.size(), "[ESS]", -50, 2412));
		shadowOf(wifi).setScanResults(results);
		return wifi;
	}

	// The app's hidden state -------------------------------------------------------------------

	/** A field that its class keeps to itself (o is null for a static one). */
	@SuppressWarnings("unchecked")
	protected static <T> T Get(Object o, Class<?> type, String field)
	{
		try
		{
			Field f = type.getDeclaredField(field);
			f.setAccessible(true);
			return (T) f.get(o);
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}

	/** Sets a field that its class keeps to itself (o is null for a static one). */
	protected static void Set(Object o, Class<?> type, String field, Object value)
	{
		try
		{
			Field f = type.getDeclaredField(field);
			f.setAccessible(true);
			f.set(o, value);
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}

	/** Sets how long a fetched list is served from the cache (a minute in the app). */
	protected static void Interval(long ms)
	{
		Set(null, Comm.class, "NoNeedDataInterval", ms);
	}

	// Maps stand-in ----------------------------------------------------------------------------

	protected static MapContent Content(SupportMapFragment f)
	{
		return Get(f.getMap(), GoogleMap.class, "Content");
	}

	protected static List<Marker> Markers(SupportMapFragment f)
	{
		return Get(Content(f), MapContent.class, "mMarkers");
	}

	protected static List<Polyline> Lines(SupportMapFragment f)
	{
		return Get(Content(f), MapContent.class, "mPolylines");
	}

	protected static List<LatLng> Points(Polyline line)
	{
		return Get(line, Polyline.class, "Points");
	}

	protected static void AssertNear(LatLng expected, LatLng actual)
	{
		assertEquals(expected.latitude, actual.latitude, 1e-5);
		assertEquals(expected.longitude, actual.longitude, 1e-5);
	}

	/** A newly started app has no caches yet: the login builds them from the phone's files. */
	@Before
	public void NoCaches()
	{
		Set(null, pl.renretra.mycar.cache_communication.Caches.class, "C", null);
	}
}
