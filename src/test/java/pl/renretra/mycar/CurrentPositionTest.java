package pl.renretra.mycar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import pl.renretra.mycar.cache_communication.Caches;
import pl.renretra.mycar.cache_communication.Comm;
import pl.renretra.mycar.customviews.DashBoard;
import pl.renretra.mycar.objects.APIUtil;
import pl.renretra.mycar.objects.MinStatus;
import pl.renretra.mycar.objects.VehicleStatus;

/** Issue 9: the car's current position and current parameters, from the actions grid, against the stand-in. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CurrentPositionTest extends AppTestBase
{
	/** Where the trip that is under way (the route to Gniezno) started. */
	private static final LatLng TRIP_START = new LatLng(52.4072, 16.922);

	private static MinStatus Status()
	{
		return Caches.GetCaches().GetMinStatus();
	}

	private static Marker CarMarker(FragmentCurrentPosition f)
	{
		return Get(f, FragmentCurrentPosition.class, "mMarkerCurrentPosition");
	}

	private static boolean Near(LatLng a, LatLng b)
	{
		return Math.abs(a.latitude - b.latitude) < 1e-5 && Math.abs(a.longitude - b.longitude) < 1e-5;
	}

	/** Taps the marker where the map shows it. */
	private void TapMarker(SupportMapFragment f, Marker m)
	{
		View map = f.getView().findViewById(1);
		float x = Content(f).ScreenX(m.getPosition()), y = Content(f).ScreenY(m.getPosition());
		long now = SystemClock.uptimeMillis();
		TouchAt(map, MotionEvent.ACTION_DOWN, x, y, now, now);
		TouchAt(map, MotionEvent.ACTION_UP, x, y, now, now + 50);
	}

	private void LogInWithStatus() throws Exception
	{
		LogIn();
		WaitFor("a status", () -> Status() != null);
	}

	@Test
	public void CurrentPositionFollowsTheDrivingCar() throws Exception
	{
		LogInWithStatus();
		final FragmentCurrentPosition f = Open(R.id.slider_current_position, FragmentCurrentPosition.class);
		final View v = f.getView();
		WaitFor("the marker at the newest status", () -> CarMarker(f) != null && Near(CarMarker(f).getPosition(), Status().GetPosition())
				&& Text(v.findViewById(R.id.label_current_position_speed)).equals(String.valueOf(Status().Speed))
				&& Text(v.findViewById(R.id.label_current_position_address)).equals(Status().GetAddress()));
		assertEquals(Main.getString(R.string.text_driving), Text(v.findViewById(R.id.label_current_position_status)));
		assertEquals("Jan Kowalski", Text(v.findViewById(R.id.label_person_name)));
		assertTrue(Status().GetAddress().contains("Poznań") || Status().GetAddress().contains("S5"));

		// the route since the ignition went on: the line starts where the trip started, with the start marker
		List<Polyline> lines = Lines(f);
		assertEquals(1, lines.size());
		List<LatLng> points = Points(lines.get(0));
		assertTrue(points.size() > 10);
		assertTrue(Near(TRIP_START, points.get(0)));
		assertTrue(Markers(f).stream().anyMatch(m -> m != CarMarker(f) && Near(TRIP_START, m.getPosition())));

		// the car's marker toggles the info panel
		View info = v.findViewById(R.id.layout_current_pos_info);
		assertEquals(View.GONE, info.getVisibility());
		TapMarker(f, CarMarker(f));
		assertEquals(View.VISIBLE, info.getVisibility());
		TapMarker(f, CarMarker(f));
		assertEquals(View.GONE, info.getVisibility());

		// dragging the map moves the camera away; it stays there until tracking is on
		View map = v.findViewById(1);
		long now = SystemClock.uptimeMillis();
		TouchAt(map, MotionEvent.ACTION_DOWN, 100, 100, now, now);
		TouchAt(map, MotionEvent.ACTION_MOVE, 300, 300, now, now + 50);
		TouchAt(map, MotionEvent.ACTION_UP, 300, 300, now, now + 100);
		Pause(5500);
		assertFalse(Near(Content(f).GetTarget(), CarMarker(f).getPosition()));
		Click(v.findViewById(R.id.checkbox_track));
		WaitFor("the camera on the car", () -> Near(Content(f).GetTarget(), CarMarker(f).getPosition()));

		// street view left at once: nothing is said of it afterwards
		Click(v.findViewById(R.id.btn_streetview));
		assertEquals(FragmentStreetView.class, ShownFragment().getClass());
		Main.onBackPressed();
		ShadowLooper.idleMainLooper(2100, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertEquals(FragmentCurrentPosition.class, ShownFragment().getClass());
		assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());

		// street view: the stand-in has no panorama, so the screen says so and goes back
		Click(v.findViewById(R.id.btn_streetview));
		assertEquals(FragmentStreetView.class, ShownFragment().getClass());
		ShadowLooper.idleMainLooper(2100, java.util.concurrent.TimeUnit.MILLISECONDS);
		AlertDialog noView = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(noView.isShowing());
		assertTrue(AlertText().contains("StreetView"));
		noView.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Idle();
		assertEquals(FragmentCurrentPosition.class, ShownFragment().getClass());
	}

	@Test
	public void CurrentParametersShowTheStatusAndToggleTheAlarm() throws Exception
	{
		LogInWithStatus();
		final FragmentCurrentParameters f = Open(R.id.slider_current_parameters, FragmentCurrentParameters.class);
		final View v = f.getView();
		SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss");
		WaitFor("the dashboard", () -> Text(v.findViewById(R.id.dashboard_label_speed)).equals(Status().Speed + " km/h,")
				&& Text(v.findViewById(R.id.dashboard_label_engspeed)).equals(Status().Rotation + " rpm")
				&& Text(v.findViewById(R.id.dashboard_label_voltage)).equals(DashboardVoltage(Status().Voltage))
				&& Text(v.findViewById(R.id.label_address)).equals(Status().GetAddress())
				&& Text(v.findViewById(R.id.current_params_update_time)).equals(time.format(new Date(APIUtil.FromMyCarToUTC(Status().Time).getTime()))));
		assertEquals("Jan Kowalski", Text(v.findViewById(R.id.label_name)));
		assertEquals(Main.getString(R.string.text_driving), Text(v.findViewById(R.id.carstatus_status_text)));
		assertEquals(Main.getResources().getColor(R.color.blue), ((TextView) v.findViewById(R.id.current_params_update_time)).getCurrentTextColor());
		assertEquals(Status().Satellites, v.findViewById(R.id.gps_signal).getBackground().getLevel());
		assertEquals(Status().GSMLevel, v.findViewById(R.id.gsm_signal).getBackground().getLevel());

		// the alarm toggle: while driving it asks to be told when the car stops, then switches it off
		TextView alarm = (TextView) v.findViewById(R.id.carstatus_alarm_text);
		assertEquals(Main.getString(R.string.text_notify_default), alarm.getText().toString());
		Click(v.findViewById(R.id.carStatus1));
		WaitForRequests();
		assertEquals(2, Car().Json.getInt("ss"));
		assertEquals(Main.getString(R.string.text_notify_on_stop), alarm.getText().toString());
		Click(v.findViewById(R.id.carStatus1));
		WaitForRequests();
		assertEquals(0, Car().Json.getInt("ss"));
		assertEquals(Main.getString(R.string.text_notify_default), alarm.getText().toString());

		// the address opens the current position
		Click(v.findViewById(R.id.label_address));
		assertEquals(FragmentCurrentPosition.class, ShownFragment().getClass());
		Main.onBackPressed();
		Idle();

		// the driver's avatar opens the person
		Click(f.getView().findViewById(R.id.avatar_image));
		assertEquals(PersonFragmentDetails.class, ShownFragment().getClass());
		assertEquals("Jan Kowalski", Text(ShownFragment().getView().findViewById(R.id.label_person_detail_name)));
	}

	/** Puts a status with the given readings in the cache, as the collector does, and lets the screen read it at its next tick. */
	private void NewStatus(FragmentCurrentParameters f, int speed, int rpm, double voltage)
	{
		MinStatus s = Status().clone();
		s.Time++;
		s.Speed = speed;
		s.Rotation = rpm;
		s.Voltage = voltage;
		Caches.GetCaches().SetMinStatus(s);
		f.TimerTick = 5;
	}

	private void WaitForDashboard(View v, String speed, String rpm, String voltage)
	{
		WaitFor("the dashboard at " + speed, () -> Text(v.findViewById(R.id.dashboard_label_speed)).equals(speed)
				&& Text(v.findViewById(R.id.dashboard_label_engspeed)).equals(rpm) && Text(v.findViewById(R.id.dashboard_label_voltage)).equals(voltage));
	}

	/** The angle of a pointer of the dashboard. */
	private static float Angle(View v, String field)
	{
		return Get(v.findViewById(R.id.dashBoard1), DashBoard.class, field);
	}

	/** An unavailable reading (negative) blanks the dashboard; the next one is shown with the pointers where it belongs. */
	@Test
	public void DashboardAfterAnUnavailableReading() throws Exception
	{
		LogInWithStatus();
		Comm.StopBackground();
		FragmentCurrentParameters f = Open(R.id.slider_current_parameters, FragmentCurrentParameters.class);
		View v = f.getView();
		NewStatus(f, 50, 2000, 12.5);
		WaitForDashboard(v, "50 km/h,", "2000 rpm", "12.5 V");
		NewStatus(f, -1, -1, -1);
		String empty = Main.getString(R.string.text_empty);
		WaitForDashboard(v, empty, empty, empty);
		NewStatus(f, 60, 3000, 13.0);
		WaitForDashboard(v, "60 km/h,", "3000 rpm", "13.0 V");
		assertEquals(60 * 270 / 180f, Angle(v, "CurrentSpeedIndicatorPosition"), 0.01);
		assertEquals(3000 * 315 / 7000f, Angle(v, "CurrentEngSpeedIndicatorPosition"), 0.01);
		assertEquals(13 * 180 / 16f, Angle(v, "CurrentVoltageIndicatorPosition"), 0.01);
	}

	private static String DashboardVoltage(double voltage)
	{
		return new java.math.BigDecimal(Float.toString((float) voltage)).setScale(2, java.math.BigDecimal.ROUND_HALF_UP).floatValue() + " V";
	}

	/** A parked car whose status is 10 minutes old and names no driver. */
	@Test
	public void OldStatusOfAParkedCarWithoutDriver() throws Exception
	{
		LogInWithStatus();
		Comm.StopBackground();
		MinStatus parked = Status().clone();
		parked.State = VehicleStatus.VehicleState.Stopped;
		parked.Speed = 0;
		parked.IdDriver = -1;
		parked.RFID = 0;
		parked.Time = APIUtil.ToMyCarTime(Calendar.getInstance().getTime()) - 600;
		parked.IgnChTime = parked.Time;
		Caches.GetCaches().SetMinStatus(parked);

		FragmentCurrentParameters p = Open(R.id.slider_current_parameters, FragmentCurrentParameters.class);
		final View v = p.getView();
		WaitFor("the status", () -> Text(v.findViewById(R.id.label_name)).equals(Main.getString(R.string.text_no_driver)));
		assertEquals(Color.rgb(250, 90, 90), ((TextView) v.findViewById(R.id.current_params_update_time)).getCurrentTextColor());
		assertEquals(Main.getString(R.string.text_parking), Text(v.findViewById(R.id.carstatus_status_text)));
		// parked here, the toggle asks to be told of a start; the service, which sees the car driving, refuses
		Click(v.findViewById(R.id.carStatus1));
		WaitForRequests();
		assertEquals(0, Car().Json.getInt("ss"));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(Main.getString(R.string.text_notify_default), Text(v.findViewById(R.id.carstatus_alarm_text)));
		ShadowDialog.getLatestDialog().dismiss();

		// the map opens the current position: parked, no driver, no route
		Click(v.findViewById(R.id.map));
		final FragmentCurrentPosition f = (FragmentCurrentPosition) ShownFragment();
		WaitFor("the marker", () -> CarMarker(f) != null);
		Pause(200);
		View c = f.getView();
		assertEquals(Main.getString(R.string.text_parking), Text(c.findViewById(R.id.label_current_position_status)));
		assertEquals(Main.getString(R.string.text_no_driver), Text(c.findViewById(R.id.label_person_name)));
		assertEquals("0", Text(c.findViewById(R.id.label_current_position_speed)));
		assertTrue(Lines(f).isEmpty());
		AssertNear(parked.GetPosition(), CarMarker(f).getPosition());
		assertNotNull(Content(f));
	}
}
