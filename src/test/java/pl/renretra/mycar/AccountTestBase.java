package pl.renretra.mycar;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowScanResult;

/** What the account's job tests share: spinners as on a phone, taps on the grid, the Wi-Fi a scan finds, the alerts shown. */
public abstract class AccountTestBase extends AppTestBase
{
	private static final String REAL_SPINNERS = "robolectric.useRealSpinnerSelection";

	/**
	 * Robolectric's spinner calls the selection listener at once on setSelection and again when
	 * it is laid out; a phone calls it once, and the settings screen's start-up selection relies on that.
	 */
	@Before
	public void RealSpinners()
	{
		System.setProperty(REAL_SPINNERS, "true");
	}

	@After
	public void ShadowSpinners()
	{
		System.clearProperty(REAL_SPINNERS);
	}

	/** Taps an item of the main screen's actions grid, as a finger does. */
	protected void Tap(int itemId)
	{
		View grid = Main.findViewById(R.id.main_grid), item = Main.findViewById(itemId);
		long now = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
		{
			MotionEvent e = MotionEvent.obtain(now, now + (action == MotionEvent.ACTION_UP ? 50 : 0), action,
					item.getLeft() + item.getWidth() / 2f, item.getTop() + item.getHeight() / 2f, 0);
			grid.dispatchTouchEvent(e);
			e.recycle();
			Idle();
		}
		WaitForRequests();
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

	protected static String Str(int id)
	{
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** The alert shown last, which must still be showing. */
	protected AlertDialog Alert()
	{
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no alert shown", alert);
		assertTrue("the last alert is closed", alert.isShowing());
		return alert;
	}

	/** The message of the alert shown last; the alert is closed with its button. */
	protected String AlertMessage(int closeWith)
	{
		AlertDialog alert = Alert();
		String message = String.valueOf(shadowOf(alert).getMessage());
		Answer(closeWith);
		return message;
	}

	/** Taps a button (AlertDialog.BUTTON_...) of the alert shown last. */
	protected void Answer(int button)
	{
		Alert().getButton(button).performClick();
		Idle();
	}

	protected static void Type(Object screen, int id, String text)
	{
		EditText field = (EditText) (screen instanceof android.app.Activity ? ((android.app.Activity) screen).findViewById(id)
				: ((Dialog) screen).findViewById(id));
		field.setText(text);
	}
}
