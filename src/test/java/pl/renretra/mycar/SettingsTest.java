/*
 * Tests the settings screen, the help links and the search for the device over Wi-Fi by driving
 * the main activity's views under Robolectric. Most tests start with OpenSettings, which logs in,
 * opens the settings and waits for the vehicle data to load. They then act on views and check the
 * shown text, toasts, alert dialogs, stored preferences and the WifiManager's state. The help test
 * goes through FollowHelpLink, which finds labels by their shown text, expands them and fires a
 * ClickableSpan from the text view that follows. The pairing tests use Configured to look up
 * networks by their quoted SSID.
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
import android.app.Dialog;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pl.renretra.mycar.help.HelpBaseFragment;
import pl.renretra.mycar.objects.MarkList;
import pl.renretra.mycar.objects.ModelList;
import webservice.StandInService;

/** The settings screen (FragmentSettings), the help screen and the search for the device over Wi-Fi (iTekConnect). */
public class SettingsTest extends AppTestBase
{
	/**
	 * Name of the item selected in the mark spinner; the cast fails if the adapter holds anything
	 * but MarkList.VehicleMark items.
	 */
	private String Mark()
	{
		return ((MarkList.VehicleMark) ((Spinner) Main.findViewById(R.id.spinner1)).getSelectedItem()).Name;
	}

	private String Model()
	{
		return ((ModelList.VehicleModel) ((Spinner) Main.findViewById(R.id.spinner2)).getSelectedItem()).Name;
	}

	/** Logs in and opens the settings with the vehicle's spinners loaded. */
	private void OpenSettings() throws Exception
	{
		LogIn();
		Tap(R.id.slider_settings);
		assertTrue(ShownFragment() instanceof FragmentSettings);
		// Waits until the year spinner shows 2015, so that later reads of the mark and model
		// spinners see the loaded vehicle.
		WaitFor("the vehicle", () -> Shown(Main, R.id.spinner3).equals("2015"));
	}

	@Test
	public void SettingsShowTheAccountAndKeepTheEmail() throws Exception
	{
		OpenSettings();
		assertEquals("1000001", Text(R.id.device_sn));
		assertEquals("v.1.0", Text(R.id.version));
		assertEquals(LOGIN, Text(R.id.login));
		assertEquals("Jan", Text(R.id.name));
		assertEquals("Kowalski", Text(R.id.surname));
		assertEquals("+48601100200", Text(R.id.phone));
		assertEquals("Škoda", Mark());
		assertEquals("Octavia", Model());

		EditText email = (EditText) Main.findViewById(R.id.email);
		email.setText("jan@example");
		email.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(Str(R.string.message_email_dfail), AlertMessage(AlertDialog.BUTTON_POSITIVE));
		email.setText("jan@example.com");
		email.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("Email zapisany", ShadowToast.getTextOfLatestToast());
		assertEquals("jan@example.com", PreferenceManager.getDefaultSharedPreferences(Main).getString(LOGIN + "_email", null));
		// An empty address removes the stored value, so the preference reads back as null.
		email.setText("");
		email.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertNull(PreferenceManager.getDefaultSharedPreferences(Main).getString(LOGIN + "_email", null));

		// the owner's name, surname and phone open the owner's edit screen
		for (int id : new int[] { R.id.btn_edit_name, R.id.btn_edit_surname, R.id.btn_edit_phone })
		{
			// Each of the three buttons opens the same PersonFragmentEdit with the surname filled
			// in. Back and Idle must bring the settings back before the next button can be
			// clicked.
			Click(Main, id);
			assertTrue(ShownFragment() instanceof PersonFragmentEdit);
			assertEquals("Kowalski", Text(R.id.edittext_person_lname));
			Main.onBackPressed();
			Idle();
			assertTrue(ShownFragment() instanceof FragmentSettings);
		}
	}

	@Test
	public void AChangedVehicleIsStoredAndShownAgainWithItsObdSocket() throws Exception
	{
		OpenSettings();
		// Index 3 of the model spinner is Superb and index 3 of the year spinner is 2010; the
		// stored car JSON then holds model 63 and year 2010.
		Choose(Main, R.id.spinner2, 3);
		assertEquals("Superb", Model());
		Choose(Main, R.id.spinner3, 3);
		assertEquals("2010", Shown(Main, R.id.spinner3));
		assertEquals("Dane pojazdu zmienione", ShadowToast.getTextOfLatestToast());
		JSONObject car = Car().Json;
		assertEquals(63, car.getInt("model"));
		assertEquals(2010, car.getInt("year"));

		Click(Main, R.id.btn_obd);
		Dialog obd = ShadowDialog.getLatestDialog();
		assertTrue(obd.isShowing());
		// For this vehicle the OBD dialog's image shows level 2 of its drawable, and clicking the
		// image closes the dialog.
		assertEquals(2, ((ImageView) obd.findViewById(R.id.img_obd)).getDrawable().getLevel());
		Click(obd.findViewById(R.id.img_obd));
		assertFalse(obd.isShowing());

		// opened again, the screen shows what GetVehicleInfo now returns
		Main.onBackPressed();
		Idle();
		// Superb and 2010 showing again after reopening prove that the change was kept, not just
		// shown.
		Tap(R.id.slider_settings);
		WaitFor("the vehicle", () -> Shown(Main, R.id.spinner3).equals("2010"));
		assertEquals("Superb", Model());
	}

	@Test
	public void AFailedModelListIsAskedForAgainOnRetry() throws Exception
	{
		OpenSettings();
		// With the service stopped, choosing mark index 3 makes its requests fail. Starting the
		// service again before the retries lets them succeed.
		StandInService.Stop();
		Choose(Main, R.id.spinner1, 3);
		StandInService.Start();
		// each failed request offers to try again; the model list's came first
		for (Dialog d : new ArrayList<Dialog>(ShadowDialog.getShownDialogs()))
			if (d.isShowing() && d instanceof AlertDialog)
			{
				// The shown dialogs are copied to a list before the loop, so dialogs shown by a
				// retry do not change the list being walked. Only alerts still showing are
				// answered, and each must carry the no-connection message.
				assertEquals(Str(R.string.message_general_no_connection), String.valueOf(shadowOf((AlertDialog) d).getMessage()));
				((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				WaitForRequests();
			}
		assertEquals("Fiat", Mark());
		Spinner models = (Spinner) Main.findViewById(R.id.spinner2);
		// After the retries Fiat is selected and its model list has four entries, the second of
		// which is Panda.
		assertEquals(4, models.getCount());
		assertEquals("Panda", ((ModelList.VehicleModel) models.getAdapter().getItem(1)).Name);
	}

	@Test
	public void ChangedPasswordIsTheOnlyOneThatLogsInAfterwards() throws Exception
	{
		OpenSettings();
		Click(Main, R.id.btn_change_pass);
		Dialog change = ShadowDialog.getLatestDialog();
		Type(change, R.id.edit_old1_password, PASSWORD);
		Click(change.findViewById(R.id.btn_save));
		// With only the old password filled in, saving is refused with the fill-all-fields alert.
		assertEquals(Str(R.string.message_fill_all_fields), AlertMessage(AlertDialog.BUTTON_POSITIVE));
		Type(change, R.id.edit_old1_password, "wrong1");
		Type(change, R.id.edit_new_password, "nowe-haslo");
		Click(change.findViewById(R.id.btn_save));
		WaitForRequests();
		// A wrong old password brings the old-data-fail alert and keeps the dialog open. With the
		// right old password the change succeeds and the dialog closes.
		assertEquals(Str(R.string.message_password_old_data_fail), AlertMessage(AlertDialog.BUTTON_POSITIVE));
		assertTrue(change.isShowing());
		Type(change, R.id.edit_old1_password, PASSWORD);
		Click(change.findViewById(R.id.btn_save));
		WaitForRequests();
		assertEquals("Hasło pomyślnie zmienione", AlertMessage(AlertDialog.BUTTON_POSITIVE));
		assertFalse(change.isShowing());

		// log in again: the old password is refused, the new one works
		Tap(R.id.slider_relog);
		// The login screen is prefilled with the new password. The old password is refused with
		// client-not-found, while the new one finishes the activity with RESULT_OK.
		final LoginActivity login = StartStarted(Main);
		assertEquals("nowe-haslo", Text(login.findViewById(R.id.edit_password)));
		Type(login, R.id.edit_password, PASSWORD);
		Click(login, R.id.btn_login);
		WaitForRequests();
		assertEquals(Str(R.string.message_login_client_not_found), AlertMessage(AlertDialog.BUTTON_POSITIVE));
		Type(login, R.id.edit_password, "nowe-haslo");
		Click(login, R.id.btn_login);
		WaitFor("the login", () -> login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
	}

	// Help -------------------------------------------------------------------------------------

	/** The shown text view with the given text, under the view. */
	private static TextView Label(View v, String text)
	{
		// Matches only shown text views, so labels inside collapsed help sections are not found.
		return (TextView) Find(v, t -> t instanceof TextView && Text(t).equals(text) && t.isShown());
	}

	/** Expands the section and the subtitle of the help, then taps the link at the index of the subtitle's text. */
	private void FollowHelpLink(int title, int subtitle, int link)
	{
		View help = ShownFragment().getView();
		TextView sub = Label(help, Str(subtitle));
		// The subtitle is hidden until its section is expanded. The title is clicked only when
		// needed, so a section left open by an earlier call is not clicked again.
		if (sub == null)
		{
			Click(Label(help, Str(title)));
			sub = Label(help, Str(subtitle));
		}
		assertNotNull(sub);
		Click(sub);
		ViewGroup parent = (ViewGroup) sub.getParent();
		// The content is taken as the subtitle's next sibling in the same parent. Its text must be
		// a Spanned holding at least link + 1 ClickableSpans.
		TextView content = (TextView) parent.getChildAt(parent.indexOfChild(sub) + 1);
		assertTrue(content.isShown());
		Spanned text = (Spanned) content.getText();
		ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
		// The span is fired directly rather than through a touch, and Idle then runs the work it
		// posted.
		links[link].onClick(content);
		Idle();
	}

	@Test
	public void HelpItemsExpandAndTheirLinksOpenTheirScreens() throws Exception
	{
		LogIn();
		// Each row holds a section title, a subtitle, a link index among that subtitle's spans and
		// the fragment class the link should open. For example, row four follows link 1 of
		// help_title2_sub2 and expects FragmentPersonList.
		Object[][] links = { { R.string.help_title1, R.string.help_title1_sub1, 0, FragmentSettings.class },
				{ R.string.help_title1, R.string.help_title1_sub2, 0, PersonFragmentEdit.class },
				{ R.string.help_title2, R.string.help_title2_sub3, 0, FragmentPersonList.class },
				{ R.string.help_title2, R.string.help_title2_sub2, 1, FragmentPersonList.class } };
		for (Object[] l : links)
		{
			Tap(R.id.slider_help);
			assertTrue(ShownFragment() instanceof HelpBaseFragment);
			FollowHelpLink((Integer) l[0], (Integer) l[1], (Integer) l[2]);
			WaitForRequests();
			assertEquals(l[3], ShownFragment().getClass());
			if (l[3] == PersonFragmentEdit.class)
				assertEquals("Kowalski", Text(R.id.edittext_person_lname));
			// The first Back returns from the opened screen to help and the second leaves help, so
			// the next row starts again from the help slider.
			Main.onBackPressed();
			Idle();
			assertTrue(ShownFragment() instanceof HelpBaseFragment);
			Main.onBackPressed();
			Idle();
		}

		// the Wi-Fi link starts the search for the device
		Tap(R.id.slider_help);
		Wifi(false, "iTek-7F21");
		// Link 0 of the subtitle whose link 1 opened the person list starts the search instead,
		// and the result alert names the device.
		FollowHelpLink(R.string.help_title2, R.string.help_title2_sub2, 0);
		assertEquals("Trwa wyszukiwanie...", ShadowToast.getTextOfLatestToast());
		assertEquals(Str(R.string.text_device_added) + "iTek-7F21" + Str(R.string.text_connect), AlertMessage(AlertDialog.BUTTON_NEGATIVE));
	}

	// Device pairing ---------------------------------------------------------------------------

	private WifiConfiguration Configured(WifiManager wifi, String ssid)
	{
		// Configured networks keep the SSID wrapped in double quotes, so the name is quoted before
		// comparing; the method returns null when nothing matches.
		for (WifiConfiguration c : wifi.getConfiguredNetworks())
			if (c.SSID.equals("\"" + ssid + "\""))
				return c;
		return null;
	}

	@Test
	public void SearchFromSettingsAddsTheDeviceNetworkAndConnects() throws Exception
	{
		OpenSettings();
		WifiManager wifi = Wifi(false, "Dom-5G", "iTek-7F21");
		// After the scan Wi-Fi is on, and only the device's network is configured: Dom-5G is seen
		// but not added.
		Click(Main, R.id.btn_scan);
		assertTrue(wifi.isWifiEnabled());
		// The pause lets the search finish before the alert is read.
		Pause(100);
		assertEquals(Str(R.string.text_device_added) + "iTek-7F21" + Str(R.string.text_connect), AlertText());
		WifiConfiguration added = Configured(wifi, "iTek-7F21");
		assertNotNull(added);
		assertNull(Configured(wifi, "Dom-5G"));
		Answer(AlertDialog.BUTTON_POSITIVE);
		// The positive answer enables the added network by its id, and the Wi-Fi progress view is
		// gone afterwards.
		assertEquals(added.networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
		assertEquals(View.GONE, Main.findViewById(R.id.progress_wifi).getVisibility());
	}

	@Test
	public void SearchOffersAKnownDeviceAgainAndSaysWhenThereIsNone() throws Exception
	{
		OpenSettings();
		// a device added before is not added again, but still offered
		WifiManager wifi = Wifi(true, "iTek-7F21");
		WifiConfiguration known = new WifiConfiguration();
		known.SSID = "\"iTek-7F21\"";
		// A network with the device's quoted SSID is configured before the scan, so the count
		// stays at 1 after it. Here the expected message has a space before the name.
		wifi.addNetwork(known);
		Click(Main, R.id.btn_scan);
		Pause(100);
		assertEquals(Str(R.string.text_device_added) + " iTek-7F21" + Str(R.string.text_connect), AlertText());
		assertEquals(1, wifi.getConfiguredNetworks().size());
		Answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Configured(wifi, "iTek-7F21").networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);

		// none nearby: said so, and Wi-Fi that was off is switched off again
		Wifi(false, "Dom-5G", "iTek");
		Click(Main, R.id.btn_scan);
		Pause(100);
		assertEquals(Str(R.string.text_no_devices), AlertMessage(AlertDialog.BUTTON_POSITIVE));
		assertFalse(wifi.isWifiEnabled());
	}
}
