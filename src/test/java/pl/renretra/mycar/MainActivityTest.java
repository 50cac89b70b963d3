package pl.renretra.mycar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import ca.laplanete.mobile.pageddragdropgrid.PagedDragDropGrid;
import pl.renretra.mycar.cache_communication.Caches;
import pl.renretra.mycar.cache_communication.Comm;
import pl.renretra.mycar.customviews.MyCarDatePicker;
import pl.renretra.mycar.help.HelpBaseFragment;
import pl.renretra.mycar.objects.MinStatus;

/**
 * Native graphics make the Bitmap built by Picture keep its pixels, which the scanner needs to
 * find a code in it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest extends AppTestBase
{
	/**
	 * The grid is looked up on each call because a recreate replaces Main and all its views.
	 */
	private PagedDragDropGrid Grid()
	{
		return (PagedDragDropGrid) Main.findViewById(R.id.main_grid);
	}

	@Test
	public void LoginShowsGridWhoseItemsOpenTheirScreens() throws Exception
	{
		LogIn();
		assertEquals(View.VISIBLE, Main.findViewById(R.id.main_layout).getVisibility());
		assertEquals(13, Grid().getChildCount());
		// the counts come from the service through the background collector
		WaitFor("the counts", () -> !((TextView) Main.findViewById(R.id.main_badge_alarms)).getText().toString().endsWith(" 0"));

		// Each pair is a view id and the fragment class it must open; both statistics items open
		// FragmentStatistics, and the three badge ids sit outside the grid.
		Object[][] screens = { { R.id.slider_current_position, FragmentCurrentPosition.class },
				{ R.id.slider_route_report, FragmentRouteReport.class }, { R.id.slider_parameters_graph, FragmentParametersGraph.class },
				{ R.id.slider_notice_settings, FragmentNotificationsSettings.class },
				{ R.id.slider_current_parameters, FragmentCurrentParameters.class }, { R.id.slider_Limits_graph, FragmentLimitsGraph.class },
				{ R.id.slider_exploitation_stat, FragmentStatistics.class }, { R.id.slider_exceeding_stat, FragmentStatistics.class },
				{ R.id.slider_places, FragmentPlacesList.class }, { R.id.slider_persons, FragmentPersonList.class },
				{ R.id.slider_settings, FragmentSettings.class }, { R.id.slider_help, HelpBaseFragment.class },
				{ R.id.main_badge_alarms, FragmentAlarms.class }, { R.id.main_badge_notices, FragmentNotifications.class },
				{ R.id.main_badge_places, FragmentNewPlaces.class } };
		for (Object[] s : screens)
		{
			int id = (Integer) s[0];
			// Grid items go through Tap, while badges get a plain click followed by waiting for
			// the requests they start.
			if (Grid().findViewById(id) != null)
				Tap(id);
			else
			{
				Click(Main, id);
				WaitForRequests();
			}
			Fragment shown = ShownFragment();
			// The id's resource name is the failure message, so a missing screen names the item
			// that failed.
			assertNotNull(Main.getResources().getResourceEntryName(id), shown);
			assertEquals(s[1], shown.getClass());
			assertTrue(shown.isResumed());
			// Back must clear the fragment and show home again, so every loop pass starts from the
			// same state.
			Main.onBackPressed();
			Idle();
			assertNull(ShownFragment());
			assertEquals(View.VISIBLE, Main.findViewById(R.id.main_home).getVisibility());
		}


		// log in again: the login screen comes back over the main screen
		Tap(R.id.slider_current_parameters);
		// Relog closes the shown screen and starts LoginActivity from Main.
		Tap(R.id.slider_relog);
		assertNull(ShownFragment());
		LoginActivity login = StartStarted(Main);
		// Cancelling that login and returning its result must finish the main activity as well.
		Click(login, R.id.btn_cancel);
		ReturnResult(login);
		assertTrue(Main.isFinishing());
	}

	@Test
	public void ReorderedItemsStayAfterTheActivityIsMadeAgain() throws Exception
	{
		LogIn();
		PagedDragDropGrid grid = Grid();
		View first = grid.getChildAt(0), third = grid.getChildAt(2);
		int firstId = first.getId(), thirdId = third.getId();
		// This builds a long press and drag that all share one down time. The move comes after the
		// long-press timeout plus 100 ms and the release 50 ms later; with a 500 ms timeout, that
		// is down+600 and down+650.
		long down = SystemClock.uptimeMillis();
		long held = down + ViewConfiguration.getLongPressTimeout() + 100;
		TouchAt(grid, MotionEvent.ACTION_DOWN, first, down, down);
		TouchAt(grid, MotionEvent.ACTION_MOVE, third, down, held);
		TouchAt(grid, MotionEvent.ACTION_UP, third, down, held + 50);
		// Dropping the first item on the third swaps them, so the third now leads.
		assertEquals(thirdId, grid.getChildAt(0).getId());

		// Recreate builds a new activity, so the order can only come from what the app saved.
		Main = (MainActivity) MainController.recreate().get();
		Idle();
		assertEquals(View.VISIBLE, Main.findViewById(R.id.main_layout).getVisibility());
		assertEquals(thirdId, Grid().getChildAt(0).getId());
		assertEquals(firstId, Grid().getChildAt(2).getId());
	}

	@Test
	public void AfterTheSystemEndedTheAppItStartsAtTheLoginWithNoScreenRestored() throws Exception
	{
		LogIn();
		Tap(R.id.slider_persons);
		Click(Row(List(R.id.listview_persons), 0));
		assertTrue(ShownFragment() instanceof PersonFragmentDetails);
		Bundle state = new Bundle();
		// The state is saved the way the system does before ending the process.
		MainController.pause().saveInstanceState(state).stop().destroy();

		// setup(state) restores from that bundle, like a start after the process was ended; the
		// detail screen must not come back.
		MainController = Robolectric.buildActivity(MainActivity.class).setup(state);
		Main = (MainActivity) MainController.get();
		Idle();
		assertNull(ShownFragment());
		assertEquals(View.INVISIBLE, Main.findViewById(R.id.main_layout).getVisibility());
		assertEquals(LoginActivity.class, StartStarted(Main).getClass());
	}

	@Test
	public void LoginRequestShowsThenDismissesTheSpinner() throws Exception
	{
		final LoginActivity login = OpenLogin();
		SubmitLogin(login);
		assertTrue(IsSpinnerShowing());
		WaitFor("the login", () -> login.isFinishing());
		Idle();
		assertFalse(IsSpinnerShowing());
	}

	@Test
	public void CurrentParametersShowSyncDialogUntilFirstStatus() throws Exception
	{
		LogIn();
		// A real status is kept first, the collector is stopped so nothing refills the cache, and
		// then the cache is cleared.
		WaitFor("a status", () -> Caches.GetCaches().GetMinStatus() != null);
		MinStatus status = Caches.GetCaches().GetMinStatus();
		Comm.StopBackground();
		Caches.GetCaches().SetMinStatus(null);

		Tap(R.id.slider_current_parameters);
		// The wait gives the screen time to put up its sync dialog.
		Pause(1500);
		final android.app.Dialog sync = ShadowDialog.getLatestDialog();
		assertTrue(sync instanceof SyncSpinner);
		assertTrue(sync.isShowing());

		// Putting the status back, with the collector still stopped, must be enough to close the
		// dialog.
		Caches.GetCaches().SetMinStatus(status);
		WaitFor("the sync dialog to close", () -> !sync.isShowing());
	}

	/**
	 * This returns Day(d) for d from fromDaysAgo down to toDaysAgo inclusive, so Days(6, 0) gives
	 * seven days from the oldest.
	 */
	private static List<String> Days(int fromDaysAgo, int toDaysAgo)
	{
		List<String> days = new ArrayList<String>();
		for (int d = fromDaysAgo; d >= toDaysAgo; d--)
			days.add(Day(d));
		return days;
	}

	/** The days ("dd.MM" of the start column) of the routes the report shows. */
	private Set<String> ShownDays()
	{
		Set<String> days = new HashSet<String>();
		TableLayout table = (TableLayout) Main.findViewById(R.id.table_routes);
		for (int i = 0; i < table.getChildCount(); i++)
			days.add(Text(Find(((TableRow) table.getChildAt(i)).getChildAt(0), v -> v instanceof TextView)).substring(0, 5));
		return days;
	}

	private void ChooseDay(int fieldId, int daysAgo)
	{
		MyCarDatePicker pk = (MyCarDatePicker) Main.findViewById(R.id.mycar_datepicker);
		Click(pk, fieldId);
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar c = Calendar.getInstance();
		// Calendar.add rolls month and year, so 45 days back from early in a month lands in an
		// earlier month correctly.
		c.add(Calendar.DAY_OF_MONTH, -daysAgo);
		// the day chosen in the dialog
		shadowOf(dialog).getOnDateSetListenerCallback().onDateSet(dialog.getDatePicker(), c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH));
		// The date callback is called directly, so the dialog is closed by hand.
		dialog.dismiss();
		// A new date starts a reload, which the spinner shows.
		assertTrue(IsSpinnerShowing());
		WaitForRequests();
	}

	private void ChoosePeriod(int radioId)
	{
		Main.findViewById(radioId).performClick();
		assertTrue(IsSpinnerShowing());
		WaitForRequests();
	}

	@Test
	public void RouteReportReloadsForTheChosenRange() throws Exception
	{
		LogIn();
		Tap(R.id.slider_route_report);
		// containsAll rather than equals is used because today may have no routes at all.
		assertTrue(Set.of(Day(0)).containsAll(ShownDays()));

		ChoosePeriod(R.id.radio_btn_yesterday);
		assertEquals(Set.of(Day(1)), ShownDays());
		ChoosePeriod(R.id.radio_btn_week);
		// A week covers the last seven days, today included, and days 6 and 1 must both have
		// routes.
		assertTrue(Days(6, 0).containsAll(ShownDays()));
		assertTrue(ShownDays().containsAll(List.of(Day(6), Day(1))));
		ChoosePeriod(R.id.radio_btn_month);
		assertTrue(ShownDays().contains(Day(20)));
		assertFalse(ShownDays().contains(Day(45)));
		ChoosePeriod(R.id.radio_btn_today);
		assertTrue(Set.of(Day(0)).containsAll(ShownDays()));

		// Moving the start back 45 days widens the range, and then setting the end to the same day
		// narrows it to one day.
		ChooseDay(R.id.mycar_datepicker_from, 45);
		assertTrue(ShownDays().containsAll(List.of(Day(45), Day(20), Day(0))));
		ChooseDay(R.id.mycar_datepicker_to, 45);
		assertEquals(Set.of(Day(45)), ShownDays());
		MyCarDatePicker picker = (MyCarDatePicker) Main.findViewById(R.id.mycar_datepicker);
		// Even when both fields name the same day, the range start stays before its end.
		assertTrue(picker.getRangeFrom().before(picker.getRangeTo()));
	}

	private static Bitmap Picture(String code) throws Exception
	{
		// The pixels are row-major: i gives x = i % 240 and y = i / 240, so i = 481 is (1, 2). A
		// null code leaves the picture all white.
		int size = 240;
		int[] pixels = new int[size * size];
		BitMatrix m = code == null ? null : new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, size, size);
		for (int i = 0; i < pixels.length; i++)
			pixels[i] = m != null && m.get(i % size, i / size) ? 0xFF000000 : 0xFFFFFFFF;
		return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
	}

	/** Taps the scan button of registration step 1 and hands the picture back as the camera's. */
	private ScannerActivity Scan(RegistarationActivity reg, Bitmap picture) throws Exception
	{
		Click(reg, R.id.btn_scan);
		ScannerActivity scanner = StartStarted(reg);
		// The camera request is intercepted, and its result carries the picture as the "data"
		// extra.
		Intent camera = shadowOf(scanner).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		shadowOf(scanner).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", picture));
		assertTrue(scanner.isFinishing());
		ReturnResult(scanner);
		return scanner;
	}

	@Test
	public void CameraPictureOfTheCodeFillsTheActivationCode() throws Exception
	{
		LoginActivity login = OpenLogin();
		Click(login, R.id.btn_login_registaration);
		RegistarationActivity reg = StartStarted(login);
		EditText code = (EditText) reg.findViewById(R.id.edit_reg_code);

		// A picture with no code ends the scanner with RESULT_CANCELED and leaves the field empty.
		ScannerActivity blank = Scan(reg, Picture(null));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(blank).getResultCode());
		assertEquals("", code.getText().toString());

		ScannerActivity scanner = Scan(reg, Picture("ABCD-EFGH-JKLM"));
		assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
		assertEquals("ABCD-EFGH-JKLM", code.getText().toString());
	}
}
