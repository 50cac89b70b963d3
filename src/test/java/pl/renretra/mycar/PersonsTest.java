/*
 * Robolectric tests of the drivers screen of MainActivity, run against the JSON records that Car()
 * holds. Each of the four tests logs in, opens the persons slider, then drives the list, the
 * details fragment, the edit form and the avatar chooser by taps and typing. The tests check both
 * the views and the stored records. Private helpers read row texts, sample avatar pixels and
 * compare colours within a tolerance, and test the order of stop lists. Every step that sends a
 * request is followed by WaitForRequests before its result is asserted, and each Back is followed
 * by Idle.
 */
package pl.renretra.mycar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.renretra.mycar.objects.AddPerson;
import pl.renretra.mycar.objects.DelPerson;
import pl.renretra.mycar.objects.StopPoint;

/**
 * Native graphics make Bitmap.getPixel return drawn pixels, which every avatar colour check in
 * this class reads.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PersonsTest extends AppTestBase
{
	private ListView Persons()
	{
		return List(R.id.listview_persons);
	}

	private List<String> Names()
	{
		return RowTexts(Persons(), R.id.listview_item_person_line1);
	}

	/** The stand-in's stored person with the given first name, or null. */
	private JSONObject Stored(String firstName) throws Exception
	{
		// Looks the record up in the "persons" array by its FirstName field; a null result is how
		// the tests prove that a refused save stored nothing.
		return Entry(Car().Json.getJSONArray("persons"), "FirstName", firstName);
	}

	/** The colour in the middle of the top-left quarter of the shown picture, or 0 for no picture. */
	private static int Colour(ImageView image)
	{
		// Anything but a BitmapDrawable gives 0, so a row without a bitmap never matches a test
		// colour in Near.
		Drawable d = image.getDrawable();
		if (!(d instanceof BitmapDrawable))
			return 0;
		Bitmap b = ((BitmapDrawable) d).getBitmap();
		// For a 160x120 picture this samples pixel (20, 15), the middle of the top-left quarter.
		return b.getPixel(b.getWidth() / 8, b.getHeight() / 8);
	}

	private int RowColour(String name)
	{
		// Finds the row by its line-1 text, then reads the picture of that row's avatar_image
		// view.
		return Colour((ImageView) RowOf(Persons(), R.id.listview_item_person_line1, name).findViewById(R.id.avatar_image));
	}

	private static boolean Near(int expected, int colour)
	{
		// Alpha is ignored, and each of red, green and blue may differ by at most 11, which
		// absorbs scaling and PNG round trips: channels 200 and 211 pass, 200 and 212 fail.
		return Math.abs(Color.red(expected) - Color.red(colour)) < 12 && Math.abs(Color.green(expected) - Color.green(colour)) < 12
				&& Math.abs(Color.blue(expected) - Color.blue(colour)) < 12;
	}

	private void Details(String name)
	{
		Click(RowOf(Persons(), R.id.listview_item_person_line1, name));
		assertTrue(ShownFragment() instanceof PersonFragmentDetails);
		// Rows that begin with the unidentified text are opened but their name label is not
		// compared.
		if (!name.startsWith(Main.getString(R.string.text_unidentify)))
			assertEquals(name, Text(R.id.label_person_detail_name));
	}

	@Test
	public void ListShowsDriversWithPhotosFiltersAndOpensDetails() throws Exception
	{
		LogIn();
		Tap(R.id.slider_persons);
		String unidentified = Main.getString(R.string.text_unidentify) + " " + Main.getString(R.string.text_driver);
		// The list keeps the service's order, with the unidentified driver as the last row.
		assertEquals(Arrays.asList("Jan Kowalski", "Anna Kowalska", "Piotr Nowak", "Ewa Wiśniewska", unidentified), Names());
		// The first two rows must show different pictures, so each row gets its own avatar.
		assertTrue(Near(0xFF4A7BD0, RowColour("Jan Kowalski")));
		assertFalse(Near(0xFF4A7BD0, RowColour("Anna Kowalska")));

		// Upper-case input still matches the two mixed-case surnames, so the filter ignores case.
		Type(R.id.search, "KOWAL");
		assertEquals(Arrays.asList("Jan Kowalski", "Anna Kowalska"), Names());
		Click(Main, R.id.label_cancel);
		// Cancel clears the filter and brings back all five rows.
		assertEquals(5, RowCount(Persons()));

		Details("Anna Kowalska");
		assertEquals("+48601100201", Text(R.id.label_person_detail_phone));
		assertEquals("11259375002", Text(R.id.label_person_detail_mac));
	}

	private static String Where(StopPoint s)
	{
		// A stop at a known area sorts by the area's name, otherwise by its raw address;
		// lower-casing makes the comparison ignore case.
		return (s.Area == null ? s.Address : s.Area.Name).toLowerCase();
	}

	/** Whether the stops shown are in order of place or stop time, up or down. */
	private static boolean Ordered(ListView list, boolean byPlace, boolean down)
	{
		// A null key is passed when the order is by stop time.
		return InOrder(Stops(list), byPlace ? PersonsTest::Where : null, down);
	}

	private int RowAt(ListView stops, boolean known)
	{
		// IdArea above 0 marks a stop at a known place. The first matching row index is returned,
		// and AssertionError is thrown when no row matches.
		for (int i = 0; i < RowCount(stops); i++)
			if ((((StopPoint) stops.getAdapter().getItem(i)).IdArea > 0) == known)
				return i;
		throw new AssertionError("no stop at a " + (known ? "known" : "unknown") + " place");
	}

	@Test
	public void DetailsSortStopsOpenTheirPlacesAndRoutes() throws Exception
	{
		// the shop is no place of the service: stops there are at an unknown place
		Car().Json.getJSONArray("areas").remove(3);
		LogIn();
		Tap(R.id.slider_persons);
		Details("Jan Kowalski");
		ListView stops = List(R.id.listview_visited_areas);
		// More than five stops make the order checks below meaningful.
		assertTrue(RowCount(stops) > 5);
		// The list starts by time, newest first; the first "where" tap sorts places up, the second
		// sorts them down, and "when" then sorts by time up.
		assertTrue(Ordered(stops, false, true));
		Click(Main, R.id.label_sort_where);
		assertTrue(Ordered(stops, true, false));
		Click(Main, R.id.label_sort_where);
		assertTrue(Ordered(stops, true, true));
		Click(Main, R.id.label_sort_when);
		assertTrue(Ordered(stops, false, false));

		int known = RowAt(stops, true);
		String place = RowText(stops, known, R.id.listview_item_area_line1);
		Click(Row(stops, known));
		assertTrue(ShownFragment() instanceof AreaFragmentDetails);
		assertEquals(place, Text(R.id.label_area_detail_name));
		// another driver who stopped there; Back twice shows Jan again
		ListView visitors = List(R.id.listview_visitors);
		// Starts at -1 because the loop increments before reading, so the first pass reads row 0.
		int other = -1;
		StopPoint stop;
		do
		{
			// a row bound finds its stop's driver
			Row(visitors, ++other);
			stop = (StopPoint) visitors.getAdapter().getItem(other);
		}
		while (stop.Person == null || stop.Person.GetFullName().equals("Jan Kowalski"));
		Click(Row(visitors, other));
		assertTrue(ShownFragment() instanceof PersonFragmentDetails);
		assertFalse(Text(R.id.label_person_detail_name).equals("Jan Kowalski"));
		// The first Back leaves the other driver's details and the second leaves the area details.
		Main.onBackPressed();
		Idle();
		Main.onBackPressed();
		Idle();
		assertEquals("Jan Kowalski", Text(R.id.label_person_detail_name));

		// Looked up again after the Back steps instead of reusing the earlier reference.
		stops = List(R.id.listview_visited_areas);
		int unknown = RowAt(stops, false);
		assertTrue(RowText(stops, unknown, R.id.listview_item_area_line1).contains("Królowej Jadwigi"));
		Click(Row(stops, unknown));
		// A stop at an unknown place opens the add-area form, prefilled from the stop's address
		// with the name left empty.
		assertTrue(ShownFragment() instanceof AreaFragmentInfoEdit);
		assertEquals(Main.getString(R.string.text_add_area), Text(R.id.title_add_area));
		assertEquals("", Text(R.id.edittext_area_name));
		assertTrue(Text(R.id.edittext_area_street).startsWith("Królowej Jadwigi"));
		assertEquals("Poznań", Text(R.id.edittext_area_town));
		Main.onBackPressed();
		Idle();

		// Routes: the driver's routes of yesterday, not the others'
		Main.onBackPressed();
		Idle();
		Details("Anna Kowalska");
		Click(Main, R.id.btn_person_routes);
		WaitForRequests();
		assertTrue(ShownFragment() instanceof FragmentRouteReport);
		// The report title shows the driver's name in parentheses.
		assertEquals("(Anna Kowalska)", Text(R.id.route_report_title_name));
		Click(Main, R.id.radio_btn_yesterday);
		WaitForRequests();
		TableLayout table = (TableLayout) Main.findViewById(R.id.table_routes);
		// Yesterday holds two routes of this driver, and every row's text includes her name.
		assertEquals(2, table.getChildCount());
		for (int i = 0; i < table.getChildCount(); i++)
			assertTrue(AllText(table.getChildAt(i)).contains("Anna Kowalska"));

		// the unidentified driver cannot be edited
		Tap(R.id.slider_persons);
		Details(Main.getString(R.string.text_unidentify) + " " + Main.getString(R.string.text_driver));
		Click(Main, R.id.btn_person_edit);
		// After the refusal is dismissed, the details stay shown.
		Confirm(R.string.text_cant_edit);
		assertTrue(ShownFragment() instanceof PersonFragmentDetails);
	}

	/**
	 * Collects the text of a view tree: a TextView gives its text, and a group gives each child's
	 * text followed by '|'. Two text children "a" and "b" give "a|b|", and any other view gives
	 * "".
	 */
	private static String AllText(View v)
	{
		if (v instanceof TextView)
			return ((TextView) v).getText().toString();
		StringBuilder s = new StringBuilder();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			s.append(AllText(((ViewGroup) v).getChildAt(i))).append('|');
		return s.toString();
	}

	@Test
	public void AddModifyAndDeleteAPerson() throws Exception
	{
		LogIn();
		Tap(R.id.slider_persons);
		ClickFooter(Persons());
		assertTrue(ShownFragment() instanceof PersonFragmentEdit);
		Type(R.id.edittext_person_fname, "Marek");
		Click(Main, R.id.btn_save);
		// Saving with only a first name is refused before anything is sent.
		Confirm(R.string.message_person_data_fail);
		Type(R.id.edittext_person_lname, "Zieliński");
		Type(R.id.edittext_person_phone, "604700800");
		Type(R.id.edittext_person_mac, "12AB");
		Click(Main, R.id.btn_save);
		// A card number with letters is refused, and assertNull below shows that nothing reached
		// the records.
		Confirm(R.string.message_person_rfid_fail);
		assertNull(Stored("Marek"));
		Type(R.id.edittext_person_mac, "11259375009");
		Click(Main, R.id.btn_save);
		WaitForRequests();
		assertTrue(ShownFragment() instanceof FragmentPersonList);
		assertTrue(Names().contains("Marek Zieliński"));
		// The card number is stored as a long, and the nine typed phone digits are stored with
		// "+48" in front.
		assertEquals(11259375009L, Stored("Marek").getLong("RFID"));
		assertEquals("+48604700800", Stored("Marek").getString("PhoneNumber"));

		Details("Marek Zieliński");
		Click(Main, R.id.btn_person_edit);
		assertEquals("11259375009", Text(R.id.edittext_person_mac));
		Type(R.id.edittext_person_lname, "Zielony");
		Click(Main, R.id.btn_save);
		WaitForRequests();
		assertEquals("Zielony", Stored("Marek").getString("LastName"));
		// Backs out at most twice until the list is shown, so the test passes whether saving
		// returns to the details or to the list.
		for (int i = 0; i < 2 && !(ShownFragment() instanceof FragmentPersonList); i++)
		{
			Main.onBackPressed();
			Idle();
			WaitForRequests();
		}
		assertTrue(Names().contains("Marek Zielony"));
		assertFalse(Names().contains("Marek Zieliński"));

		Details("Marek Zielony");
		Click(Main, R.id.btn_person_edit);
		// Cancel in the form of an existing driver asks whether to delete that driver, and
		// confirming deletes it.
		Click(Main, R.id.btn_cancel);
		Confirm(R.string.message_person_delete_confirm);
		WaitForRequests();
		assertTrue(ShownFragment() instanceof FragmentPersonList);
		assertFalse(Names().contains("Marek Zielony"));
		assertNull(Stored("Marek"));

		// a minute later the list is brought up to date from the service's changes
		Interval(0);
		Tap(R.id.slider_persons);
		// After the periodic refresh, the list holds the five drivers again, without the deleted
		// one.
		assertEquals(5, RowCount(Persons()));
		assertFalse(Names().contains("Marek Zielony"));
	}

	/** Picks the given item of the avatar's "take photo / choose from gallery" list; returns the intent MainActivity started. */
	private Intent PickSource(int textId)
	{
		Click(Main, R.id.avatar_image);
		// The chooser is the latest AlertDialog shown, and its items are matched by their text in
		// the order the chooser lists them.
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		String[] items = { Main.getString(R.string.text_take_photo), Main.getString(R.string.text_choose_from_gallery) };
		shadowOf(chooser).clickOnItem(Arrays.asList(items).indexOf(Main.getString(textId)));
		Idle();
		// Returns the intent MainActivity started for a result, so Return can answer that exact
		// intent.
		return shadowOf(Main).getNextStartedActivityForResult().intent;
	}

	/** The other activity returns its result: MainActivity is paused meanwhile, as on a phone. */
	private void Return(Intent started, Intent result)
	{
		MainController.pause().stop();
		shadowOf(Main).receiveResult(started, Activity.RESULT_OK, result);
		MainController.restart().resume();
		Idle();
	}

	private static Bitmap Picture(int colour, int w, int h)
	{
		// A solid picture of one colour, so the pixel that Colour samples is known in advance.
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(colour);
		return b;
	}

	private int EditorColour()
	{
		return Colour((ImageView) Main.findViewById(R.id.avatar_image));
	}

	private void EditEwa() throws Exception
	{
		Details("Ewa Wiśniewska");
		Click(Main, R.id.btn_person_edit);
		assertTrue(ShownFragment() instanceof PersonFragmentEdit);
	}

	@Test
	public void PhotoFromCameraOrGalleryIsUploadedAndCanBeDeleted() throws Exception
	{
		LogIn();
		Tap(R.id.slider_persons);
		EditEwa();
		// The add_text label is shown while the driver has no photo.
		assertEquals(View.VISIBLE, Main.findViewById(R.id.add_text).getVisibility());

		Intent camera = PickSource(R.string.text_take_photo);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera hands its bitmap back in the "data" extra.
		Return(camera, new Intent().putExtra("data", Picture(0xFFD03020, 160, 120)));
		assertTrue(Near(0xFFD03020, EditorColour()));
		// Once a picture is set, the delete badge appears.
		assertEquals(View.VISIBLE, Main.findViewById(R.id.delete_avatar_badge).getVisibility());
		Click(Main, R.id.btn_save);
		WaitForRequests();
		assertTrue(ShownFragment() instanceof FragmentPersonList);
		// Saving sets the record's HavePhoto flag and stores a photo under key 4.
		assertTrue(Stored("Ewa").getBoolean("HavePhoto"));
		assertNotNull(Car().Photos.get(4));
		assertTrue(Near(0xFFD03020, RowColour("Ewa Wiśniewska")));

		// from the gallery: a picture the gallery hands over by its address
		EditEwa();
		Intent gallery = PickSource(R.string.text_choose_from_gallery);
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Picture(0xFF20A040, 300, 300).compress(Bitmap.CompressFormat.PNG, 100, png);
		// The shadow content resolver serves the PNG bytes for the picked URI, so the app reads a
		// real 300x300 image.
		shadowOf(Main.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
		Return(gallery, new Intent().setData(picked));
		assertTrue(Near(0xFF20A040, EditorColour()));
		Click(Main, R.id.btn_save);
		WaitForRequests();
		assertTrue(Near(0xFF20A040, RowColour("Ewa Wiśniewska")));

		// After the periodic refresh, the row still shows the gallery picture.
		Interval(0);
		Tap(R.id.slider_persons);
		assertTrue(Near(0xFF20A040, RowColour("Ewa Wiśniewska")));

		// deleting the photo
		EditEwa();
		Click(Main, R.id.delete_avatar_badge);
		Confirm(R.string.message_person_photo_delete_confirm);
		// Deleting the photo brings back the add_text label.
		assertEquals(View.VISIBLE, Main.findViewById(R.id.add_text).getVisibility());
		Click(Main, R.id.btn_save);
		WaitForRequests();
		assertFalse(Stored("Ewa").getBoolean("HavePhoto"));
		assertNull(Car().Photos.get(4));
		Tap(R.id.slider_persons);
		// Without a photo, this row shows the same image as the second driver's row.
		assertEquals(RowColour("Anna Kowalska"), RowColour("Ewa Wiśniewska"));
	}

	@Test
	public void RefusalsOfTheServiceShowTheirMessagesAndKeepTheForm() throws Exception
	{
		LogIn();
		Tap(R.id.slider_persons);
		ClickFooter(Persons());
		Type(R.id.edittext_person_fname, "Adam");
		Type(R.id.edittext_person_lname, "Nowy");
		// The service, not the form, refuses this phone, and its result code's message is shown.
		Type(R.id.edittext_person_phone, "12ab");
		Click(Main, R.id.btn_save);
		WaitForRequests();
		Confirm(AddPerson.AddPersonResultCode.PhoneIsIncorect.GetMessage());
		// a card already given to another driver
		Type(R.id.edittext_person_phone, "");
		// This card number belongs to a stored driver, so the service answers PersonExists and the
		// form stays open.
		Type(R.id.edittext_person_mac, "11259375003");
		Click(Main, R.id.btn_save);
		WaitForRequests();
		Confirm(AddPerson.AddPersonResultCode.PersonExists.GetMessage());
		assertTrue(ShownFragment() instanceof PersonFragmentEdit);
		assertNull(Stored("Adam"));

		// the account's owner cannot be removed
		Tap(R.id.slider_persons);
		Details("Jan Kowalski");
		Click(Main, R.id.btn_person_edit);
		Click(Main, R.id.btn_cancel);
		Confirm(R.string.message_person_delete_confirm);
		WaitForRequests();
		// The service refuses to delete the account's owner, and the record is kept.
		Confirm(DelPerson.DelPersonResultCode.CantRemove.GetMessage());
		assertNotNull(Stored("Jan"));
	}
}
