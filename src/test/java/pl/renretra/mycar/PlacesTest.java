/*
 * Robolectric tests of the places screen of MainActivity, checked against the "areas" records in
 * Car().Json. The tests cover the list with its small maps, search, sorting and fullscreen mode,
 * then the details with the monitoring switch and the stop list that links to drivers. They also
 * edit a place's circle by dragging map markers with MotionEvents, add, rename and delete a place,
 * and handle refusals and a stopped service. Helpers read rows and stored records, open details,
 * and test stop order by driver name or time. Every request step is awaited with WaitForRequests
 * before its result is asserted.
 */
package pl.renretra.mycar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapContent;

import pl.renretra.mycar.objects.Area;
import pl.renretra.mycar.objects.DelArea;
import pl.renretra.mycar.objects.ModArea;
import pl.renretra.mycar.objects.StopPoint;
import pl.renretra.mycar.objects.SwitchAreaMonitFlag;
import webservice.StandInService;

/**
 * Native graphics let the map bitmaps and the map view be drawn with real pixels.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlacesTest extends AppTestBase
{
	private ListView Areas()
	{
		return List(R.id.listview_areas);
	}

	private List<String> Names()
	{
		return RowTexts(Areas(), R.id.listview_item_area_line1);
	}

	/** The stand-in's stored area with the given name, or null. */
	private JSONObject Stored(String name) throws Exception
	{
		// Looks the record up in the "areas" array by Name; null means no such place is stored.
		return Entry(Car().Json.getJSONArray("areas"), "Name", name);
	}

	private Bitmap RowMap(String name)
	{
		ImageView image = (ImageView) RowOf(Areas(), R.id.listview_item_area_line1, name).findViewById(R.id.area_image);
		// Gives null when the row's image holds anything but a BitmapDrawable.
		return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
	}

	/** Opens the details of the area of the list with that name. */
	private AreaFragmentDetails Details(String name)
	{
		Click(RowOf(Areas(), R.id.listview_item_area_line1, name));
		assertTrue(ShownFragment() instanceof AreaFragmentDetails);
		assertEquals(name, Text(R.id.label_area_detail_name));
		// The details fragment is returned so a test can work with it directly.
		return (AreaFragmentDetails) ShownFragment();
	}

	@Test
	public void ListShowsPlacesWithMapsFiltersSortsAndGoesFullscreen() throws Exception
	{
		LogIn();
		Tap(R.id.slider_places);
		assertEquals(Arrays.asList("Dom", "Praca", "Szkoła", "Galeria", "Gniezno Rynek"), Names());
		for (int i = 0; i < RowCount(Areas()); i++)
		{
			// each row shows the small map of its place, fetched from the service at login
			Area area = (Area) Areas().getAdapter().getItem(i);
			assertNotNull(area.GetMap());
			// assertSame proves the row shows the Area's own Bitmap object, not another copy.
			assertSame(area.GetMap(), RowMap(area.Name));
		}

		// Only the two names containing "G" remain, so the filter ignores case.
		Type(R.id.search, "g");
		assertEquals(Arrays.asList("Galeria", "Gniezno Rynek"), Names());
		// Cancel is enabled only while there is filter text.
		assertTrue(Main.findViewById(R.id.label_cancel).isEnabled());
		Click(Main, R.id.label_cancel);
		assertEquals(5, RowCount(Areas()));
		assertFalse(Main.findViewById(R.id.label_cancel).isEnabled());

		Click(Main, R.id.radio_sort_alphabetical);
		assertEquals(Arrays.asList("Dom", "Galeria", "Gniezno Rynek", "Praca", "Szkoła"), Names());
		// last visits: Gniezno two days ago, Galeria yesterday at noon, Dom yesterday evening
		Click(Main, R.id.radio_sort_last_visit);
		List<String> byVisit = Names();
		// The place visited longest ago comes last, so "last visit" sorts newest first.
		assertEquals("Gniezno Rynek", byVisit.get(4));
		assertTrue(byVisit.indexOf("Dom") < byVisit.indexOf("Galeria"));

		Click(Main, R.id.btn_fullscreen);
		// Fullscreen hides the main panel, and the second tap after the pause shows it again.
		assertEquals(View.GONE, Main.findViewById(R.id.main_panel).getVisibility());
		Pause(700);
		Click(Main, R.id.btn_fullscreen);
		assertEquals(View.VISIBLE, Main.findViewById(R.id.main_panel).getVisibility());
	}

	@Test
	public void DetailsSwitchMonitoringSortStopsAndOpenTheirPerson() throws Exception
	{
		LogIn();
		Tap(R.id.slider_places);
		Details("Dom");
		CheckBox monitored = (CheckBox) Main.findViewById(R.id.checkbox_monitored);
		assertTrue(monitored.isChecked());
		// Each tap sends a switch request; once it is answered, both the box and the stored
		// Monitoring flag change.
		Click(monitored);
		WaitForRequests();
		assertFalse(monitored.isChecked());
		assertFalse(Stored("Dom").getBoolean("Monitoring"));
		Click(monitored);
		WaitForRequests();
		assertTrue(monitored.isChecked());
		assertTrue(Stored("Dom").getBoolean("Monitoring"));

		ListView stops = List(R.id.listview_visitors);
		// More than three stops make the order checks meaningful.
		assertTrue(RowCount(stops) > 3);
		// newest first at the start
		assertTrue(Ordered(stops, false, true));
		Click(Main, R.id.label_sort_where);
		assertTrue(Ordered(stops, true, false));
		Click(Main, R.id.label_sort_where);
		assertTrue(Ordered(stops, true, true));
		Click(Main, R.id.label_sort_when);
		assertTrue(Ordered(stops, false, false));
		// A second "when" tap turns time order back to newest first.
		Click(Main, R.id.label_sort_when);
		assertTrue(Ordered(stops, false, true));

		int i = 0;
		// Skips stops with no known driver (IdPerson 0 or less), whose rows cannot open a person.
		while (((StopPoint) stops.getAdapter().getItem(i)).IdPerson <= 0)
			i++;
		String who = ((StopPoint) stops.getAdapter().getItem(i)).Person.GetFullName();
		Click(Row(stops, i));
		assertTrue(ShownFragment() instanceof PersonFragmentDetails);
		assertEquals(who, Text(R.id.label_person_detail_name));

		// from there another place of the driver; Back twice shows Dom again
		ListView visited = List(R.id.listview_visited_areas);
		i = 0;
		// Skips stops at unknown places and stops at the place just left, so the click opens a
		// different area.
		while (((StopPoint) visited.getAdapter().getItem(i)).IdArea <= 0 || RowText(visited, i, R.id.listview_item_area_line1).equals("Dom"))
			i++;
		Click(Row(visited, i));
		assertTrue(ShownFragment() instanceof AreaFragmentDetails);
		assertFalse(Text(R.id.label_area_detail_name).equals("Dom"));
		Main.onBackPressed();
		Idle();
		// The first Back leaves the other area and the second leaves the driver's details.
		Main.onBackPressed();
		Idle();
		assertEquals("Dom", Text(R.id.label_area_detail_name));
	}

	private static String Who(StopPoint s)
	{
		// A stop without a driver gives "", and lower-casing makes the comparison ignore case.
		return s.Person == null ? "" : s.Person.GetFullName().toLowerCase();
	}

	/** Whether the stops shown are in order of person name or stop time, up or down. */
	private static boolean Ordered(ListView list, boolean byName, boolean down)
	{
		List<StopPoint> l = Stops(list);
		// by name: the drivers known by name (the unidentified ones are sorted by the rows seen so far)
		if (byName)
			l.removeIf(s -> s.IdPerson <= 0);
		return InOrder(l, byName ? PlacesTest::Who : null, down);
	}

	/** Presses the map where the point is shown and moves the finger by dx, dy pixels. */
	private void Drag(LatLng from, float dx, float dy) throws Exception
	{
		// The view with id 1 inside the shown fragment receives the touch events.
		View map = ShownFragment().getView().findViewById(1);
		MapContent c = Content((SupportMapFragment) ShownFragment());
		float x = c.ScreenX(from), y = c.ScreenY(from);
		// Fails with the point's screen position and the map size when no marker lies under the
		// point.
		assertNotNull("no marker at " + x + "," + y + " of " + map.getWidth() + "x" + map.getHeight(), c.MarkerAt(x, y, true));
		long down = SystemClock.uptimeMillis();
		TouchAt(map, MotionEvent.ACTION_DOWN, x, y, down, SystemClock.uptimeMillis());
		// Moves in four even steps before lifting: with dx 40 the finger passes x+10, x+20, x+30
		// and x+40. Every event carries the same down time, so they form one gesture.
		for (int step = 1; step <= 4; step++)
			TouchAt(map, MotionEvent.ACTION_MOVE, x + dx * step / 4, y + dy * step / 4, down, SystemClock.uptimeMillis());
		TouchAt(map, MotionEvent.ACTION_UP, x + dx, y + dy, down, SystemClock.uptimeMillis());
	}

	private static double[] Circle(JSONObject area) throws Exception
	{
		JSONArray p = area.getJSONArray("Points");
		// Returns the latitude and longitude of point 0 (the centre) and point 1 (the edge), in
		// that order.
		return new double[] { p.getJSONObject(0).getDouble("Latitude"), p.getJSONObject(0).getDouble("Longitude"),
				p.getJSONObject(1).getDouble("Latitude"), p.getJSONObject(1).getDouble("Longitude") };
	}

	@Test
	public void DraggedCircleIsSavedAndShownInTheList() throws Exception
	{
		LogIn();
		Tap(R.id.slider_places);
		Details("Dom");
		double[] before = Circle(Stored("Dom"));
		Click(Main, R.id.btn_area_edit);
		Pause(200);
		assertTrue(ShownFragment() instanceof AreaFragmentAreaEdit);

		// the centre moves east by 40 pixels, the edge marker with it
		double scale = Content((SupportMapFragment) ShownFragment()).Scale();
		Drag(new LatLng(before[0], before[1]), 40, 0);
		Pause(100);
		// the edge marker moves 30 pixels further east: the circle grows
		double scale2 = Content((SupportMapFragment) ShownFragment()).Scale();
		// The edge marker already moved east with the centre, so it is pressed at its shifted
		// longitude.
		Drag(new LatLng(before[2], before[3] + 40 / scale), 30, 0);
		Pause(100);
		// Back saves the edited circle and returns to the details.
		Main.onBackPressed();
		Idle();
		WaitForRequests();
		assertTrue(ShownFragment() instanceof AreaFragmentDetails);

		double[] after = Circle(Stored("Dom"));
		// Latitudes must not change, and longitudes may be off by 2 pixels expressed in degrees.
		assertEquals(before[0], after[0], 1e-6);
		assertEquals(before[1] + 40 / scale, after[1], 2 / scale);
		assertEquals(before[2], after[2], 1e-6);
		assertEquals(before[3] + 40 / scale + 30 / scale2, after[3], 2 / scale2);

		Main.onBackPressed();
		Idle();
		WaitForRequests();
		assertTrue(ShownFragment() instanceof FragmentPlacesList);
		Area shown = null;
		for (int i = 0; i < RowCount(Areas()); i++)
			if (((Area) Areas().getAdapter().getItem(i)).Name.equals("Dom"))
				shown = (Area) Areas().getAdapter().getItem(i);
		// The list's Area object carries the saved longitudes of both points.
		assertEquals(after[1], shown.Points.get(0).Longitude, 1e-9);
		assertEquals(after[3], shown.Points.get(1).Longitude, 1e-9);
		// the small map is the one around the new centre
		assertNotNull(shown.GetMap());
		assertSame(shown.GetMap(), RowMap("Dom"));
	}

	@Test
	public void AddModifyAndDeleteAPlace() throws Exception
	{
		LogIn();
		Tap(R.id.slider_places);
		ClickFooter(Areas());
		assertTrue(ShownFragment() instanceof AreaFragmentInfoEdit);
		Click(Main, R.id.btn_save);
		// An empty form is refused before anything is sent.
		Confirm(R.string.message_areaedit_data_fail);
		Type(R.id.edittext_area_name, "Sklep");
		Type(R.id.edittext_area_street, "Półwiejska 2");
		Type(R.id.edittext_area_postal, "61-888");
		Type(R.id.edittext_area_town, "Poznań");
		Click(Main, R.id.btn_save);
		WaitForRequests();
		assertTrue(ShownFragment() instanceof FragmentPlacesList);
		assertTrue(Names().contains("Sklep"));
		// The stored address joins postal code, town, street and house number with '|'.
		assertEquals("61-888|Poznań|Półwiejska|2", Stored("Sklep").getString("Address"));

		Details("Sklep");
		Click(Main, R.id.btn_area_info_edit);
		assertEquals("Półwiejska 2", Text(R.id.edittext_area_street));
		Type(R.id.edittext_area_name, "Sklep Nowy");
		Type(R.id.edittext_area_street, "Długa 7");
		Click(Main, R.id.btn_save);
		WaitForRequests();
		assertEquals("61-888|Poznań|Długa|7", Stored("Sklep Nowy").getString("Address"));
		// A renamed place is found only under its new name.
		assertNull(Stored("Sklep"));
		Main.onBackPressed();
		Idle();
		WaitForRequests();
		assertTrue(ShownFragment() instanceof FragmentPlacesList);
		assertTrue(Names().contains("Sklep Nowy"));
		assertFalse(Names().contains("Sklep"));

		Details("Sklep Nowy");
		Click(Main, R.id.btn_area_info_edit);
		Click(Main, R.id.btn_cancel);
		// Answering no keeps the form open and deletes nothing.
		Answer(R.string.message_areaedit_area_delete_confirm, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(ShownFragment() instanceof AreaFragmentInfoEdit);
		Click(Main, R.id.btn_cancel);
		Confirm(R.string.message_areaedit_area_delete_confirm);
		WaitForRequests();
		assertTrue(ShownFragment() instanceof FragmentPlacesList);
		assertFalse(Names().contains("Sklep Nowy"));
		assertNull(Stored("Sklep Nowy"));
		// the list shown again after the delete is left with Back for the main screen
		Main.onBackPressed();
		Idle();
		assertNull(ShownFragment());
		assertEquals(View.VISIBLE, Main.findViewById(R.id.main_home).getVisibility());
		assertFalse(Main.isFinishing());

		// a minute later the list is brought up to date from the service's changes
		Interval(0);
		Tap(R.id.slider_places);
		// After the periodic refresh, the list holds the original five places again.
		assertEquals(Arrays.asList("Dom", "Praca", "Szkoła", "Galeria", "Gniezno Rynek"), Names());
	}

	@Test
	public void RefusalsAndALostServiceShowTheirMessages() throws Exception
	{
		LogIn();
		Tap(R.id.slider_places);
		// a new place left with Cancel is not sent
		ClickFooter(Areas());
		Type(R.id.edittext_area_name, "Parking");
		Click(Main, R.id.btn_cancel);
		assertTrue(ShownFragment() instanceof FragmentPlacesList);
		// Nothing named "Parking" was stored, so Cancel on a new place sends nothing.
		assertNull(Stored("Parking"));

		// the place was removed elsewhere meanwhile: the service refuses switch, change and delete
		Details("Szkoła");
		// The record is removed while its details are open, so each request below gets
		// AreaNotFound.
		Car().Json.getJSONArray("areas").remove(2);
		CheckBox monitored = (CheckBox) Main.findViewById(R.id.checkbox_monitored);
		Click(monitored);
		WaitForRequests();
		Confirm(SwitchAreaMonitFlag.SwitchAreaMonitFlagResultCode.AreaNotFound.GetMessage());
		// After the refusal, the box ends unchecked.
		assertFalse(monitored.isChecked());
		Click(Main, R.id.btn_area_info_edit);
		Type(R.id.edittext_area_name, "Szkoła nr 2");
		Click(Main, R.id.btn_save);
		WaitForRequests();
		Confirm(ModArea.ModAreaResultCode.AreaNotFound.GetMessage());
		Click(Main, R.id.btn_cancel);
		Confirm(R.string.message_areaedit_area_delete_confirm);
		WaitForRequests();
		Confirm(DelArea.DelAreaResultCode.AreaNotFound.GetMessage());
		// A refused delete leaves the form open.
		assertTrue(ShownFragment() instanceof AreaFragmentInfoEdit);

		// the service cannot be reached: the switch says so and stays as it was
		StandInService.Stop();
		Main.onBackPressed();
		Idle();
		// Looked up again in the details shown after Back.
		monitored = (CheckBox) Main.findViewById(R.id.checkbox_monitored);
		Click(monitored);
		WaitForRequests();
		Confirm(R.string.message_general_no_connection);
		assertFalse(monitored.isChecked());

		// the list says so and offers to try again; a sort chosen meanwhile sorts nothing
		Interval(0);
		Tap(R.id.slider_places);
		// The positive button retries, the retry fails, and the same alert comes back.
		Alert(R.string.message_general_no_connection).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		WaitForRequests();
		Alert(R.string.message_general_no_connection);
		Click(Main, R.id.radio_sort_alphabetical);
		// With no data loaded, a sort chosen now still leaves the list with no rows.
		assertEquals(0, RowCount(Areas()));
	}
}
