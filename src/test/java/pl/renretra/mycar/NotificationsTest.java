package pl.renretra.mycar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Test;

import webservice.StandInService;

import pl.renretra.mycar.cache_communication.CachedMapsManager;
import pl.renretra.mycar.cache_communication.Caches;
import pl.renretra.mycar.cache_communication.Comm;
import pl.renretra.mycar.cache_communication.DataRequest;
import pl.renretra.mycar.objects.Alarm;

/**
 * Jobs of issue 11, "Notifications": the count badges of the main screen, the lists they open
 * (alarms, notifications, new places) with their small maps, and the alarm details.
 */
public class NotificationsTest extends AppTestBase
{
	private int Count(int badge)
	{
		String s = Text(badge);
		return Integer.parseInt(s.substring(s.lastIndexOf(' ') + 1));
	}

	/** Logs in and waits until the background collector has put the counts on the badges. */
	private void LogInAndWaitForCounts() throws Exception
	{
		LogIn();
		WaitFor("the counts", () -> Count(R.id.main_badge_alarms) > 0 && Count(R.id.main_badge_places) > 0);
	}

	private void Open(int badge)
	{
		Click(Main, badge);
		WaitForRequests();
	}

	/** The rows shown by the list of the shown screen, header and footer left out. */
	private List<View> Rows()
	{
		ListView list = (ListView) ShownFragment().getView().findViewById(R.id.listview_alarms);
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < list.getChildCount(); i++)
		{
			int position = list.getFirstVisiblePosition() + i;
			if (position >= list.getHeaderViewsCount() && position < list.getCount() - list.getFooterViewsCount())
				rows.add(list.getChildAt(i));
		}
		return rows;
	}

	private int ListCount()
	{
		ListView list = (ListView) ShownFragment().getView().findViewById(R.id.listview_alarms);
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private boolean MapsShown()
	{
		for (View row : Rows())
			if (row.findViewById(R.id.progress_map_loader).getVisibility() == View.VISIBLE)
				return false;
		return true;
	}

	private String Text(Fragment f, int id)
	{
		return Text(f.getView().findViewById(id));
	}

	/** Makes the service refuse the maps the app asks for (a size of 0), or ask for them again as the start set them. */
	private void MapsRefused(boolean refused)
	{
		Comm.SetMapsProperty((byte) 13, refused ? 0 : DisplayDimens.MapWidth, refused ? 0 : DisplayDimens.MapHeight, DisplayDimens.SmallMapWidth,
				DisplayDimens.SmallMapHeight);
	}

	@Test
	public void AlarmsBadgeOpensListWhoseRowsGetMapsAndOpenDetails() throws Exception
	{
		LogInAndWaitForCounts();
		int count = Count(R.id.main_badge_alarms);
		MapsRefused(true);
		Open(R.id.main_badge_alarms);
		assertTrue(ShownFragment() instanceof FragmentAlarms);
		assertEquals(count, ListCount());
		assertTrue(!MapsShown());
		// the alarms were delivered, so the next count the collector reads is 0
		WaitFor("the alarms count to drop", () -> Count(R.id.main_badge_alarms) == 0);

		// a row opens the details and is marked read
		Alarm first = (Alarm) ((ListView) ShownFragment().getView().findViewById(R.id.listview_alarms)).getItemAtPosition(1);
		Click(Rows().get(0));
		WaitForRequests();
		Fragment details = ShownFragment();
		assertTrue(details instanceof FragmentAlarmDetails);
		assertEquals("Alarm", Text(details, R.id.text_title));
		assertEquals(Main.getString(first.Type.getDesc()), Text(details, R.id.text_desc));
		String person = ((pl.renretra.mycar.objects.Person) DataRequest.GetPersonFromCache(first.IdPerson, first.RFID).GetResult()).GetFullName();
		assertEquals(person, Text(details, R.id.text_name));
		boolean read = false;
		for (Alarm a : Caches.GetCaches().GetAlarms().Objects)
			if (a.ID == first.ID)
				read = a.Readed;
		assertTrue(read);

		// back on the list, the maps that arrive now show in the rows
		Main.onBackPressed();
		Idle();
		assertTrue(ShownFragment() instanceof FragmentAlarms);
		// past the last refresh that the list's loop of before its pause may still make
		Pause(3500);
		assertTrue(!MapsShown());
		MapsRefused(false);
		WaitFor("the small maps", () -> MapsShown());

		// the person of a row opens the person's details
		for (View row : Rows())
			if (row.findViewById(R.id.avatar_image).hasOnClickListeners())
			{
				Click(row.findViewById(R.id.avatar_image));
				break;
			}
		assertTrue(ShownFragment() instanceof PersonFragmentDetails);
	}

	@Test
	public void NoticesAndNewPlacesBadgesOpenTheirLists() throws Exception
	{
		LogInAndWaitForCounts();
		int notices = Count(R.id.main_badge_notices);
		int places = Count(R.id.main_badge_places);
		assertTrue(notices > 0);

		Open(R.id.main_badge_notices);
		assertTrue(ShownFragment() instanceof FragmentNotifications);
		assertEquals(notices, ListCount());
		Click(Rows().get(0));
		WaitForRequests();
		assertEquals("Powiadomienie", Text(ShownFragment(), R.id.text_title));
		Main.onBackPressed();
		Idle();

		Main.onBackPressed();
		Idle();
		Open(R.id.main_badge_places);
		assertTrue(ShownFragment() instanceof FragmentNewPlaces);
		assertEquals(places, ListCount());
		WaitFor("the small maps", () -> MapsShown());
		ListView list = (ListView) ShownFragment().getView().findViewById(R.id.listview_alarms);
		assertTrue(((ListAdapterNewPlaces) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).IsMapLoaded(0));
		// the rows' refresh leaves the app's other background tasks free to run
		AtomicBoolean ran = new AtomicBoolean();
		AsyncTask.execute(() -> ran.set(true));
		WaitFor("another background task", () -> ran.get());
		Click(Rows().get(0));
		WaitForRequests();
		// a new place lies in a watched area: its name is shown, and no "save as place"
		Fragment details = ShownFragment();
		assertEquals("Monitorowane miejsce", Text(details, R.id.text_title));
		assertTrue(Text(details, R.id.text_area_name).startsWith("\""));
		assertEquals(View.GONE, details.getView().findViewById(R.id.text_save).getVisibility());
	}

	@Test
	public void NoticesAndNewPlacesRowsGetTheirMapsAfterReturning() throws Exception
	{
		LogInAndWaitForCounts();
		MapsRefused(true);
		for (int badge : new int[] { R.id.main_badge_notices, R.id.main_badge_places })
		{
			Open(badge);
			Click(Rows().get(0));
			WaitForRequests();
			// the maps the list may have got already are forgotten
			((Hashtable<?, ?>) Get(null, CachedMapsManager.class, "Maps")).clear();
			Main.onBackPressed();
			Idle();
			Pause(3500);
			assertTrue(!MapsShown());
			MapsRefused(false);
			WaitFor("the small maps", () -> MapsShown());
			MapsRefused(true);
			Main.onBackPressed();
			Idle();
		}
	}

	@Test
	public void AlarmOutsideAnyPlaceCanBeSavedAsPlace() throws Exception
	{
		LogInAndWaitForCounts();
		Open(R.id.main_badge_alarms);
		Alarm first = (Alarm) ((ListView) ShownFragment().getView().findViewById(R.id.listview_alarms)).getItemAtPosition(1);
		Click(Rows().get(0));
		WaitForRequests();
		Fragment details = ShownFragment();
		// the alarm has a position: its map is shown
		assertNotNull(details.getChildFragmentManager().findFragmentById(R.id.map_contarier));
		View save = details.getView().findViewById(R.id.text_save);
		assertEquals(View.VISIBLE, save.getVisibility());

		Click(save);
		Fragment edit = ShownFragment();
		assertTrue(edit instanceof AreaFragmentInfoEdit);
		assertEquals(first.GetStreet(), ((EditText) edit.getView().findViewById(R.id.edittext_area_street)).getText().toString().trim());
		assertEquals(first.GetCity(), ((EditText) edit.getView().findViewById(R.id.edittext_area_town)).getText().toString());

		// Back shows the details again, and they keep one map when the app is left and shown again
		Main.onBackPressed();
		Idle();
		assertTrue(ShownFragment() == details);
		MainController.pause().stop().start().resume();
		Idle();
		int maps = 0;
		for (Fragment f : details.getChildFragmentManager().getFragments())
			maps += f instanceof FragmentAlarmDetailsMap ? 1 : 0;
		assertEquals(1, maps);
	}

	@Test
	public void AlarmWithoutPositionShowsNoMap() throws Exception
	{
		LogIn();
		Alarm alarm = new Alarm();
		alarm.Parse(new JSONObject("{\"ID\":1,\"IdTrigger\":8,\"Time\":500000000,\"Latitude\":361000000,\"Longitude\":361000000,"
				+ "\"IdPerson\":1,\"Type\":12,\"Address\":\"\",\"Readed\":false,\"RFID\":11259375001}"));
		Main.ReplaceFragment(new FragmentAlarmDetails(alarm, DataRequest.ENotificatonsType.Alarm), true, true);
		WaitForRequests();
		assertNull(ShownFragment().getChildFragmentManager().findFragmentById(R.id.map_contarier));
	}

	@Test
	public void AlarmsRefusedByTheServiceAreAskedForAgain() throws Exception
	{
		LogInAndWaitForCounts();
		// the session has ended and the password was changed elsewhere: the service refuses the alarms
		StandInService.Sessions().clear();
		Entry(StandInService.Data().getJSONArray("accounts"), "login", LOGIN).put("pass", PASSWORD + "x");
		Open(R.id.main_badge_alarms);
		assertEquals(Main.getString(R.string.message_general_no_connection), AlertText());
		Alert().dismiss();

		// shown again, the screen asks again and shows the refusal again, not a list
		MainController.pause().resume();
		WaitForRequests();
		assertEquals(Main.getString(R.string.message_general_no_connection), AlertText());
		assertNull(((ListView) ShownFragment().getView().findViewById(R.id.listview_alarms)).getAdapter());
	}
}
