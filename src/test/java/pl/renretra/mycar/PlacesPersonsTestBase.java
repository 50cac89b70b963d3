package pl.renretra.mycar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.renretra.mycar.cache_communication.CachedMapsManager;
import pl.renretra.mycar.cache_communication.Comm;
import webservice.StandInService;
import webservice.Vehicle;

/**
 * Helpers of the places and persons job tests: the actions grid, list rows as the user scrolls to
 * them, the app's alert dialogs, and the stand-in's stored areas and persons.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class PlacesPersonsTestBase extends AppTestBase
{
	/**
	 * The app's index of cached maps is static, and each test gets new files: it starts empty, as
	 * in a newly started app, so that the maps are fetched again.
	 */
	@Before
	public void ForgetMapsOfEarlierTests() throws Exception
	{
		Field maps = CachedMapsManager.class.getDeclaredField("Maps");
		maps.setAccessible(true);
		((Hashtable<?, ?>) maps.get(null)).clear();
	}

	/** Lists are served from the cache for a minute again (the app's own interval). */
	@After
	public void KeepListsForAMinute() throws Exception
	{
		Interval(60000);
	}

	/** Sets how long a fetched list is served from the cache (a minute in the app). */
	protected static void Interval(long ms) throws Exception
	{
		Field f = Comm.class.getDeclaredField("NoNeedDataInterval");
		f.setAccessible(true);
		f.setLong(null, ms);
	}

	/** Taps an item of the actions grid (shown beside every screen), as a finger does, and waits for the screen's requests. */
	protected void Open(int sliderId)
	{
		View grid = Main.findViewById(R.id.main_grid);
		View item = Main.findViewById(sliderId);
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
		ListAdapter adapter = list.getAdapter();
		return adapter.getView(i, null, list);
	}

	protected String RowText(ListView list, int i, int textId)
	{
		return ((TextView) Row(list, i).findViewById(textId)).getText().toString();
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

	protected void Type(int id, String text)
	{
		((EditText) Main.findViewById(id)).setText(text);
		Idle();
	}

	protected String Text(int id)
	{
		return ((TextView) Main.findViewById(id)).getText().toString();
	}

	/** The shown alert's message, which must be the given string. */
	protected AlertDialog Alert(int messageId)
	{
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no alert shown", alert);
		assertTrue(alert.isShowing());
		assertEquals(Main.getString(messageId), shadowOf(alert).getMessage().toString());
		return alert;
	}

	/** Answers the shown alert with the given message by its button (BUTTON_POSITIVE = yes, ok). */
	protected void Answer(int messageId, int button)
	{
		AlertDialog alert = Alert(messageId);
		// forgotten before the answer: the answer's own request may show its result at once
		ShadowAlertDialog.reset();
		alert.getButton(button).performClick();
		Idle();
	}

	protected void Confirm(int messageId)
	{
		Answer(messageId, DialogInterface.BUTTON_POSITIVE);
	}

	/** The seeded vehicle of the stand-in. */
	protected Vehicle Car()
	{
		return StandInService.Vehicle("1000001");
	}
}
