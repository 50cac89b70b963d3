package pl.renretra.mycar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import pl.renretra.mycar.cache_communication.Caches;
import pl.renretra.mycar.cache_communication.Comm;
import pl.renretra.mycar.objects.APIUtil;
import pl.renretra.mycar.objects.DayValues;
import pl.renretra.mycar.objects.MinStatus;
import pl.renretra.mycar.objects.NotificationsCount;
import pl.renretra.mycar.objects.StopPoint;
import pl.renretra.mycar.objects.Stops;
import webservice.StandInService;

/**
 * Jobs of issue 11, "Background work": what DataCollector and Comm.ProcessBackgroundCollector do
 * by themselves after the login, and the crash log that DiagnosticActivity shows. The collector's
 * long timers (20 s, 30 s, 10 min) are driven by moving back the times it last ran, which it
 * compares with the clock.
 */
public class BackgroundTest extends AppTestBase
{
	/** Makes the collector's timer of the given Comm field (the last time it ran) due now. */
	private static void MakeDue(String field)
	{
		Set(null, Comm.class, field, 0L);
	}

	private static StopPoint LastStop()
	{
		Stops s = Caches.GetCaches().GetStops();
		return s.StopList.isEmpty() ? null : s.StopList.get(s.StopList.size() - 1);
	}

	@Test
	public void CollectorFillsStatusCountsStopsMapsAndDayValues() throws Exception
	{
		LogIn();
		// status, read for the position and parameters screens
		WaitFor("the status", () -> Caches.GetCaches().GetMinStatus() != null);
		MinStatus status = Caches.GetCaches().GetMinStatus();
		assertTrue(status.Latitude != 361000000 && Math.abs(status.Time - APIUtil.ToMyCarTime(new java.util.Date())) < 3600);

		// counts, shown on the badges
		WaitFor("the counts", () -> Caches.GetCaches().GetNotificationsCount() != null);
		NotificationsCount count = Caches.GetCaches().GetNotificationsCount();
		assertTrue(count.AlertsCount > 0);
		WaitFor("the badge", () -> ((TextView) Main.findViewById(R.id.main_badge_alarms)).getText().toString()
				.equals(Main.getString(R.string.main_text_badge_alarms, count.AlertsCount)));

		// the small maps of the stops
		WaitFor("the maps of the stops", () -> !Caches.GetCaches().GetStops().StopList.isEmpty() && Caches.GetCaches().GetStops().GetFirstNoMapStop() == null);

		// the day values of today and yesterday, then of the days before
		int today = APIUtil.GetDayID(status.Time);
		WaitFor("the day values", () -> {
			MakeDue("LTCollectDayValues");
			return Caches.GetCaches().NextDayValuesToCollect > 0 && Caches.GetCaches().NextDayValuesToCollect < today - 2;
		});
		for (int day : new int[] { today, today - 1, today - 2 })
		{
			DayValues dv = Caches.GetCaches().GetDayValues(day);
			assertNotNull("day " + (today - day), dv);
			assertTrue(dv.RecordsCount > 0);
		}

		// stops are read again once a screen has used them: the place of the last stop is gone on the server
		JSONArray areas = Car().Json.getJSONArray("areas");
		assertTrue(LastStop().IdArea > 0);
		for (int i = 0; i < areas.length(); i++)
			if (areas.getJSONObject(i).getInt("IdArea") == LastStop().IdArea)
				areas.remove(i);
		Click(Main, R.id.main_badge_alarms);
		WaitForRequests();
		WaitFor("the stops to be read again", () -> LastStop().IdArea == 0);
		Set<Integer> ids = new HashSet<Integer>();
		for (StopPoint sp : Caches.GetCaches().GetStops().StopList)
			assertTrue("stop " + sp.IdStop + " twice", ids.add(sp.IdStop));
	}

	@Test
	public void ClicksAreUploadedAndLostSessionIsRenewed() throws Exception
	{
		LogIn();
		WaitFor("the counts", () -> Caches.GetCaches().GetNotificationsCount() != null);
		// a click (an alarm row: 0101) goes up with the statistics when their 10 minutes are due
		Click(Main, R.id.main_badge_alarms);
		WaitForRequests();
		ListView list = (ListView) ShownFragment().getView().findViewById(R.id.listview_alarms);
		Click(list.getChildAt(1));
		MakeDue("LTSaveUsingStatistic");
		WaitFor("the statistics", () -> {
			for (JSONObject s : StandInService.UsingStats())
				if (s.optJSONObject("UIStats") != null && s.optJSONObject("UIStats").optInt("101") == 1)
					return true;
			return false;
		});

		// the session is lost on the server: the next status poll logs in again
		StandInService.Sessions().clear();
		MakeDue("LTGetStatus");
		WaitFor("a new session", () -> StandInService.Sessions().size() == 1);

		// and the lists of notices and new places log in again and are fetched
		for (int badge : new int[] { R.id.main_badge_notices, R.id.main_badge_places })
		{
			Main.onBackPressed();
			Idle();
			StandInService.Sessions().clear();
			Click(Main, badge);
			WaitForRequests();
			assertEquals(1, StandInService.Sessions().size());
			list = (ListView) ShownFragment().getView().findViewById(R.id.listview_alarms);
			assertTrue(list.getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
		}
	}

	@Test
	public void UncaughtExceptionIsShownInDiagnostics() throws Exception
	{
		// a fresh process, whose own handler MainActivity's is put before
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {});
		StartMain();
		Thread t = new Thread(() -> {
			throw new IllegalStateException("crash for the log");
		});
		t.start();
		t.join();

		DiagnosticActivity diag = Robolectric.buildActivity(DiagnosticActivity.class, new Intent(Main, DiagnosticActivity.class)).setup().get();
		Click(diag, R.id.btn_log);
		assertTrue(AlertText().contains("IllegalStateException: crash for the log"));
	}
}
