package pl.renretra.mycar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import webservice.StandInService;

import pl.renretra.mycar.events.Event;
import pl.renretra.mycar.events.EventEnterArea;
import pl.renretra.mycar.events.EventSpeedExceeding20;
import pl.renretra.mycar.events.EventSpeedExceeding50;
import pl.renretra.mycar.objects.APIUtil;

/**
 * Jobs of issue 11, "Notification rules": the rules screen (FragmentNotificationsSettings) lists
 * the service's triggers as events, switches them between alarm and notification, and opens each
 * event's screen, where a rule is added, changed or deleted, each kind with its own input and
 * its own check.
 */
public class NotificationRulesTest extends AppTestBase
{
	/** The stand-in's triggers of the seeded vehicle. */
	private JSONArray Triggers() throws Exception
	{
		return Car().Json.getJSONArray("triggers");
	}

	/** The stand-in's trigger of the given type (and driver, unless null); null when there is none. */
	private JSONObject Trigger(Event.EventType type, Integer driver) throws Exception
	{
		JSONArray t = Triggers();
		for (int i = 0; i < t.length(); i++)
			if (t.getJSONObject(i).getInt("Type") == type.getValue() && (driver == null || t.getJSONObject(i).getInt("IdDriver") == driver))
				return t.getJSONObject(i);
		return null;
	}

	/** Opens the rules screen from the actions panel, as a user taps it. */
	private ListView OpenRules()
	{
		Tap(R.id.slider_notice_settings);
		assertTrue(ShownFragment() instanceof FragmentNotificationsSettings);
		return (ListView) ShownFragment().getView().findViewById(R.id.notice_listview);
	}

	/** Scrolls the list to the row that shows the text and returns that row. */
	private View Row(ListView list, String text)
	{
		for (int p = 0; p < list.getCount(); p++)
		{
			list.setSelection(p);
			Idle();
			View row = list.getChildAt(p - list.getFirstVisiblePosition());
			if (row != null && Find(row, v -> v instanceof TextView && Text(v).contains(text)) != null)
				return row;
		}
		throw new AssertionError("No row shows " + text);
	}

	private String Name(Event.EventType type)
	{
		return Main.getString(type.getDesc());
	}

	/** Taps the given view of the rule's row on the rules screen. */
	private void TapInRow(Event.EventType type, int view)
	{
		Click(Row(OpenRules(), Name(type)).findViewById(view));
		WaitForRequests();
	}

	/** Opens the screen of a stored rule and deletes it with its cancel button. */
	private void Delete(Event.EventType type) throws Exception
	{
		TapInRow(type, R.id.edit_btn);
		Click(ShownFragment().getView().findViewById(R.id.btn_cancel));
		WaitForRequests();
		assertNull(Trigger(type, null));
	}

	/** "Add" on the rules screen, then the event kind at the given index of R.array.event_types. */
	private Fragment Add(int kind)
	{
		ListView list = OpenRules();
		list.setSelection(list.getCount() - 1);
		Idle();
		Click(list.getChildAt(list.getChildCount() - 1));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence[] items = shadowOf(dialog).getItems();
		String wanted = Main.getResources().getStringArray(R.array.event_types)[kind];
		for (int i = 0; i < items.length; i++)
			if (items[i].toString().equals(wanted))
				shadowOf(dialog).clickOnItem(i);
		Idle();
		WaitForRequests();
		return ShownFragment();
	}

	/** Taps the view of the shown screen and waits for its requests. */
	private void TapOnScreen(int id)
	{
		Click(ShownFragment().getView().findViewById(id));
		WaitForRequests();
	}

	/** Picks the row that shows the text in the shown list dialog. */
	private void Pick(String text)
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		Click(Row((ListView) dialog.findViewById(R.id.dialog_listview), text));
	}

	/** The message of the alert shown last, which is then dismissed. */
	private String DismissAlert()
	{
		String s = AlertText();
		Alert().dismiss();
		return s;
	}

	@Test
	public void RulesAreListedSwitchedAndOpened() throws Exception
	{
		LogIn();
		ListView list = OpenRules();
		JSONArray t = Triggers();
		assertEquals(t.length(), list.getCount() - list.getFooterViewsCount());
		for (int i = 0; i < t.length(); i++)
			Row(list, Name(Event.EventType.GetValue(t.getJSONObject(i).getInt("Type"))));

		// the type icon makes the speed alarm a notification on the server
		assertTrue(!Trigger(Event.EventType.SpeedExceeding, null).getBoolean("Notify"));
		Click(Row(list, Name(Event.EventType.SpeedExceeding)).findViewById(R.id.type_checkbox));
		WaitForRequests();
		assertTrue(Trigger(Event.EventType.SpeedExceeding, null).getBoolean("Notify"));
		assertEquals(Main.getString(R.string.text_changed_to_notification), DismissAlert());

		// Edit opens the event's own screen with the rule's value
		Click(Row(list, Name(Event.EventType.SpeedExceeding)).findViewById(R.id.edit_btn));
		WaitForRequests();
		assertTrue(ShownFragment() instanceof EventFragmentSpeedExceeding);
		assertEquals("100 km/h", ((TextView) ShownFragment().getView().findViewById(R.id.label_speed)).getText().toString());
	}

	@Test
	public void EachKindIsSavedWithItsInput() throws Exception
	{
		LogIn();
		// insurance: a date and a yearly reminder (the stored rule is deleted first, as only one is offered)
		Delete(Event.EventType.OC);
		Add(0);
		TapOnScreen(R.id.btn_oc_date);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((DatePicker) dialog.findViewById(R.id.date_picker)).updateDate(2031, 2, 15);
		Click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		TapOnScreen(R.id.checkbox_remind_every_year);
		TapOnScreen(R.id.btn_save);
		JSONObject oc = Trigger(Event.EventType.OC, null);
		Calendar c = Calendar.getInstance();
		c.setTime(APIUtil.FromMyCarToUTC((int) oc.getDouble("Edge")));
		assertEquals(2031 * 10000 + 215, c.get(Calendar.YEAR) * 10000 + c.get(Calendar.MONTH) * 100 + c.get(Calendar.DAY_OF_MONTH));
		assertTrue(oc.getJSONObject("Param").getBoolean("Remind"));

		// inspection every N km: confirming the number saves
		Delete(Event.EventType.CarInspection);
		Add(1);
		TapOnScreen(R.id.btn_person);
		Enter("20000");
		assertEquals(20000, Trigger(Event.EventType.CarInspection, null).getDouble("Edge"), 0);

		// rides of others: the stored rule is changed (ModTrigger) to weekends 20:00-23:30
		TapInRow(Event.EventType.NotOwnerRide, R.id.edit_btn);
		TapOnScreen(R.id.label_day_of_week);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
		Idle();
		for (int[] time : new int[][] { { R.id.label_start, 20, 0 }, { R.id.label_stop, 23, 30 } })
		{
			TapOnScreen(time[0]);
			dialog = ShadowAlertDialog.getLatestAlertDialog();
			((TimePicker) dialog.findViewById(R.id.time_picker)).setCurrentHour(time[1]);
			((TimePicker) dialog.findViewById(R.id.time_picker)).setCurrentMinute(time[2]);
			Click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		}
		TapOnScreen(R.id.btn_save);
		JSONObject p = Trigger(Event.EventType.NotOwnerRide, null).getJSONObject("Param");
		assertEquals(20 * 3600, p.getInt("TimeStart"));
		assertEquals(23 * 3600 + 30 * 60, p.getInt("TimeStop"));
		assertEquals(6, p.getInt("DayOption"));

		// a new rule of rides of others is kept for the full week unless a day is chosen
		Delete(Event.EventType.NotOwnerRide);
		Add(2);
		TapOnScreen(R.id.btn_save);
		assertEquals(0, Trigger(Event.EventType.NotOwnerRide, null).getJSONObject("Param").getInt("DayOption"));

		// leaving a region by its name
		Add(3);
		TapOnScreen(R.id.btn_region_change);
		Enter("Gniezno");
		assertEquals("Gniezno", Trigger(Event.EventType.AreaLevaeByNotOwner, null).getJSONObject("Param").getString("Name"));

		// exceeding by 20 and by 50, each for a person
		Add(4);
		TapOnScreen(R.id.btn_person);
		Pick("Anna");
		TapOnScreen(R.id.btn_save);
		assertEquals(20, Trigger(Event.EventType.SpeedExceeding20, 2).getDouble("Edge"), 0);
		Add(5);
		TapOnScreen(R.id.btn_person);
		Pick("Piotr");
		TapOnScreen(R.id.btn_save);
		assertEquals(50, Trigger(Event.EventType.SpeedExceeding50, 3).getDouble("Edge"), 0);

		// a speed
		Delete(Event.EventType.SpeedExceeding);
		Add(6);
		TapOnScreen(R.id.btn_speed);
		Enter("140");
		assertEquals(140, Trigger(Event.EventType.SpeedExceeding, null).getDouble("Edge"), 0);

		// entering an area, for a person
		Add(7);
		TapOnScreen(R.id.btn_person);
		Pick("Ewa");
		TapOnScreen(R.id.btn_area);
		Pick("Galeria");
		TapOnScreen(R.id.btn_save);
		assertEquals(4, Trigger(Event.EventType.EnterArea, 4).getDouble("Edge"), 0);

		// the fluid temperature and a voltage drop
		Delete(Event.EventType.HighTemperature);
		Add(8);
		TapOnScreen(R.id.btn_temp);
		Enter("105");
		assertEquals(105, Trigger(Event.EventType.HighTemperature, null).getDouble("Edge"), 0);
		Delete(Event.EventType.VoltageDrop);
		Add(9);
		TapOnScreen(R.id.btn_volt);
		Enter("11.8");
		assertEquals(11.8, Trigger(Event.EventType.VoltageDrop, null).getDouble("Edge"), 0.001);

		// disconnection, GPS lost and towing have no input
		Event.EventType[] plain = { Event.EventType.DeviceDisconnected, Event.EventType.GPSLost, Event.EventType.VehicleTowing };
		for (int i = 0; i < 3; i++)
		{
			Add(10 + i);
			TapOnScreen(R.id.btn_save);
			assertNotNull(Trigger(plain[i], null));
		}
		assertNull(ShownFragment());
	}

	@Test
	public void EachKindRefusesItsOwnBadInput() throws Exception
	{
		LogIn();
		String before = Triggers().toString();

		TapInRow(Event.EventType.CarInspection, R.id.edit_btn);
		TapOnScreen(R.id.btn_person);
		Enter("999");
		assertEquals(Main.getString(R.string.message_event_min_km), DismissAlert());

		TapInRow(Event.EventType.SpeedExceeding, R.id.edit_btn);
		TapOnScreen(R.id.btn_speed);
		Enter("30");
		assertEquals(Main.getString(R.string.message_event_min_vol), DismissAlert());

		TapInRow(Event.EventType.HighTemperature, R.id.edit_btn);
		TapOnScreen(R.id.btn_temp);
		Enter("70");
		assertEquals(Main.getString(R.string.message_event_min_temp), DismissAlert());

		TapInRow(Event.EventType.VoltageDrop, R.id.edit_btn);
		for (String volts : new String[] { "1", "24" })
		{
			TapOnScreen(R.id.btn_volt);
			Enter(volts);
			assertEquals(Main.getString(R.string.message_event_voltage_range), DismissAlert());
		}
		// a decimal comma is not read as a number: the voltage stays as it was
		TextView volts = (TextView) ShownFragment().getView().findViewById(R.id.label_volt);
		String shown = Text(volts);
		TapOnScreen(R.id.btn_volt);
		Enter("11,8");
		assertEquals(shown, Text(volts));

		Add(3);
		TapOnScreen(R.id.btn_save);
		assertEquals("Podaj nazwę miejscowości", DismissAlert());
		assertTrue(ShownFragment() instanceof EventFragmentLeaveArea);

		// nothing reached the server
		assertEquals(before, Triggers().toString());

		// a rule the server already has is refused by it, with its message
		Add(5);
		TapOnScreen(R.id.btn_person);
		Pick(Main.getString(R.string.text_unidentify));
		TapOnScreen(R.id.btn_save);
		assertTrue(ShownFragment() instanceof EventFragmentSpeedsExceeding50);
		assertTrue(DismissAlert().length() > 0);
		assertEquals(before, Triggers().toString());
	}

	@Test
	public void ListsNotLoadedYetLetTheUserTapAndType() throws Exception
	{
		LogIn();
		ListView list = OpenRules();
		StandInService.Stop();
		Interval(0);

		// the rules are asked for again on resume and cannot be had: "add" does nothing
		MainController.pause().resume();
		WaitForRequests();
		DismissAlert();
		list.setSelection(list.getCount() - 1);
		Idle();
		Click(list.getChildAt(list.getChildCount() - 1));
		assertTrue(ShownFragment() instanceof FragmentNotificationsSettings);

		// the pickers of persons and areas of the event screens are searched before their lists have come
		Fragment[] screens = { new EventFragmentEnterArea(new EventEnterArea()), new EventFragmentSpeedsExceeding20(new EventSpeedExceeding20()),
				new EventFragmentSpeedsExceeding50(new EventSpeedExceeding50()) };
		for (Fragment screen : screens)
		{
			Main.ReplaceFragment(screen, true, true);
			WaitForRequests();
			for (int button : screen instanceof EventFragmentEnterArea ? new int[] { R.id.btn_person, R.id.btn_area } : new int[] { R.id.btn_person })
			{
				TapOnScreen(button);
				Dialog picker = null;
				for (Dialog d : ShadowDialog.getShownDialogs())
					if (d.isShowing() && d.findViewById(R.id.search) != null)
						picker = d;
				((TextView) picker.findViewById(R.id.search)).setText("an");
				Idle();
				picker.dismiss();
			}
		}
	}
}
