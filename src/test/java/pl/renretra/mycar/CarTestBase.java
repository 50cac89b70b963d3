package pl.renretra.mycar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapContent;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import webservice.StandInService;

/**
 * Helpers of the car job tests (issue 9): taps on the actions grid and on the maps stand-in, the
 * e-mail dialog of the report, graph and statistics screens, and the mail the stand-in records.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class CarTestBase extends AppTestBase
{
	/** Taps an item of the actions grid, as a finger does. */
	protected void Tap(int itemId)
	{
		View grid = Main.findViewById(R.id.main_grid), item = Main.findViewById(itemId);
		long now = SystemClock.uptimeMillis();
		TouchAt(grid, MotionEvent.ACTION_DOWN, item.getLeft() + item.getWidth() / 2f, item.getTop() + item.getHeight() / 2f, now, now);
		TouchAt(grid, MotionEvent.ACTION_UP, item.getLeft() + item.getWidth() / 2f, item.getTop() + item.getHeight() / 2f, now, now + 50);
	}

	protected void TouchAt(View v, int action, float x, float y, long down, long time)
	{
		MotionEvent e = MotionEvent.obtain(down, time, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
		Idle();
	}

	/** Opens a screen from the actions grid and waits for its requests. */
	@SuppressWarnings("unchecked")
	protected <T extends Fragment> T Open(int itemId, Class<T> type)
	{
		Tap(itemId);
		WaitForRequests();
		assertEquals(type, ShownFragment().getClass());
		return (T) ShownFragment();
	}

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

	// Maps stand-in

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

	/** Taps the marker where the map shows it. */
	protected void TapMarker(SupportMapFragment f, Marker m)
	{
		View map = f.getView().findViewById(1);
		float x = Content(f).ScreenX(m.getPosition()), y = Content(f).ScreenY(m.getPosition());
		long now = SystemClock.uptimeMillis();
		TouchAt(map, MotionEvent.ACTION_DOWN, x, y, now, now);
		TouchAt(map, MotionEvent.ACTION_UP, x, y, now, now + 50);
	}

	protected static void AssertNear(LatLng expected, LatLng actual)
	{
		assertEquals(expected.latitude, actual.latitude, 1e-5);
		assertEquals(expected.longitude, actual.longitude, 1e-5);
	}

	protected static String Text(View v)
	{
		return ((TextView) v).getText().toString();
	}

	// E-mail

	/** Types the address into the shown e-mail dialog and taps its send button. */
	protected AlertDialog SendTo(String address)
	{
		AlertDialog dialog = null;
		String seen = "";
		for (android.app.Dialog d : ShadowDialog.getShownDialogs())
		{
			seen += d.getClass().getSimpleName() + (d.isShowing() ? "+ " : "- ");
			if (d.isShowing() && d.findViewById(R.id.dialog_label_number) != null)
				dialog = (AlertDialog) d;
		}
		if (dialog == null)
			throw new AssertionError("No e-mail dialog among " + seen);
		((EditText) dialog.findViewById(R.id.dialog_label_number)).setText(address);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Idle();
		return dialog;
	}

	/** Sends a malformed address (refused, the dialog stays) and then a good one, and returns the mail the stand-in wrote. */
	protected File[] MailTo(View sendButton, String address) throws Exception
	{
		Click(sendButton);
		AlertDialog dialog = SendTo("not-an-address");
		assertEquals(Main.getString(R.string.message_email_fail), AlertText());
		ShadowDialog.getLatestDialog().dismiss();
		assertTrue(dialog.isShowing());
		String[] before = Mails();
		SendTo(address);
		WaitForRequests();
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

	/** The message of the alert shown last. */
	protected static String AlertText()
	{
		TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		return message.getText().toString();
	}
}
