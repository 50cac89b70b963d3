package pl.renretra.mycar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.Pair;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pl.renretra.mycar.cache_communication.Caches;
import pl.renretra.mycar.objects.ModelList;
import webservice.StandInService;

/** Logging in (LoginActivity) and registering a new account (RegistarationActivity, 4 steps). */
public class LoginTest extends AppTestBase
{
	@Test
	public void SavedLoginIsPrefilledAndTheRightPasswordOpensTheMainScreenWithItsData() throws Exception
	{
		// The credentials are stored before the login activity is created, so it can read them on
		// creation; commit writes synchronously, so they are there in time.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("Login", LOGIN)
				.putString("Pass", "old-one").commit();
		final LoginActivity login = OpenLogin();
		EditText password = (EditText) login.findViewById(R.id.edit_password);
		View button = login.findViewById(R.id.btn_login);
		assertEquals(LOGIN, ((EditText) login.findViewById(R.id.edit_login)).getText().toString());
		assertEquals("old-one", password.getText().toString());
		assertTrue(button.isEnabled());
		// The button follows both fields: an empty password disables it, then an empty login does,
		// and it is enabled again only once both are filled.
		password.setText("");
		assertFalse(button.isEnabled());
		Type(login, R.id.edit_login, "");
		password.setText("x");
		assertFalse(button.isEnabled());
		Type(login, R.id.edit_login, LOGIN);
		assertTrue(button.isEnabled());

		// a wrong password: the result code's message, the screen stays
		Click(button);
		// WaitForRequests lets the login request reach the service and its reply be handled before
		// the alert is read.
		WaitForRequests();
		// The stored password does not match LOGIN on the service, so the login is refused, the
		// result code's message is shown and the activity does not finish.
		assertEquals(Str(R.string.message_login_client_not_found), AlertMessage(AlertDialog.BUTTON_POSITIVE));
		assertFalse(login.isFinishing());

		password.setText(PASSWORD);
		Click(button);
		// A good login finishes the activity only after the asynchronous reply, so the test polls
		// rather than asserting at once.
		WaitFor("the login", () -> login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		// Handing the OK result to the main activity makes it show its main layout.
		ReturnResult(login);
		assertEquals(View.VISIBLE, Main.findViewById(R.id.main_layout).getVisibility());
		// The password that worked replaces the stored one.
		assertEquals(PASSWORD, PreferenceManager.getDefaultSharedPreferences(Main).getString("Pass", null));
		// persons, areas and parameters are loaded with the login
		assertEquals(4, Caches.GetCaches().GetPersons().Persons.size());
		assertEquals(5, Caches.GetCaches().GetAreas().Areas.size());
		assertEquals(8, Caches.GetCaches().GetParameters().Params.size());
	}

	@Test
	public void LoggingInAgainKeepsTheCarsCaches() throws Exception
	{
		LogIn();
		Caches caches = Caches.GetCaches();
		// the app is closed with Back and opened again, and the same account logs in
		MainController.pause().stop().destroy();
		LogIn();
		// assertSame shows that the same Caches object outlives the destroyed activity and the
		// second login, not merely an equal copy.
		assertSame(caches, Caches.GetCaches());
	}

	@Test
	public void WithoutANetworkNeitherLoginNorRegistrationAsksTheServer() throws Exception
	{
		RegistarationActivity reg = OpenRegistration();
		FillStep1(reg, "Nowicki", "nowicki", "haslo1", "ABCD-EFGH-JKLM");
		// With no active network the app should give up before sending anything, for registration
		// as well as for login.
		shadowOf((ConnectivityManager) Main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Next(reg);
		assertEquals(Str(R.string.text_no_connection), AlertMessage(AlertDialog.BUTTON_NEGATIVE));
		assertTrue(Step(reg) instanceof Registaration1Fragment);
		// Login was kept by OpenRegistration and is still open beneath the wizard, so the same
		// test can try a login as well.
		Type(Login, R.id.edit_login, LOGIN);
		Type(Login, R.id.edit_password, PASSWORD);
		Click(Login, R.id.btn_login);
		// No spinner means the login stopped before contacting the server.
		assertFalse(IsSpinnerShowing());
		assertEquals(Str(R.string.message_general_no_connection), AlertMessage(AlertDialog.BUTTON_POSITIVE));
		assertFalse(Login.isFinishing());
	}

	@Test
	public void CancelClosesTheApp() throws Exception
	{
		LoginActivity login = OpenLogin();
		Click(login, R.id.btn_cancel);
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
		// Returning the canceled result to the main activity makes it finish as well.
		ReturnResult(login);
		assertTrue(Main.isFinishing());
	}

	// Registration -----------------------------------------------------------------------------

	private LoginActivity Login;

	/**
	 * The login screen is kept in Login so that tests can later return results through it.
	 * StartStarted then starts the wizard from the intent that the registration link sent.
	 */
	private RegistarationActivity OpenRegistration() throws Exception
	{
		Login = OpenLogin();
		Click(Login, R.id.btn_login_registaration);
		return StartStarted(Login);
	}

	private static Fragment Step(RegistarationActivity reg)
	{
		// The current step is whichever fragment sits in the wizard's container, so tests check
		// its class to see which step is shown.
		return reg.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	/** Taps Next, which the user can only do while it is enabled, and waits for its requests. */
	private void Next(RegistarationActivity reg)
	{
		View next = reg.findViewById(R.id.btn_reg_next_step);
		// Failing here, instead of clicking a disabled view, keeps a test from getting through a
		// step that a user could not pass.
		assertTrue("Next is disabled", next.isEnabled());
		Click(next);
		WaitForRequests();
	}

	/** Types step 1 and presses Done on the code, as the keyboard does. */
	private void FillStep1(RegistarationActivity reg, String last, String login, String password, String code)
	{
		Type(reg, R.id.edit_reg_fname, "Adam");
		Type(reg, R.id.edit_reg_lname, last);
		Type(reg, R.id.edit_reg_login, login);
		Type(reg, R.id.edit_reg_password, password);
		Type(reg, R.id.edit_reg_code, code);
		((EditText) reg.findViewById(R.id.edit_reg_code)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		// Idle lets the main looper run the work that the Done action posted before the caller
		// goes on.
		Idle();
	}

	private void FillStep2(RegistarationActivity reg, String phone, String email, String rfid)
	{
		Type(reg, R.id.edit_reg_phone, phone);
		Type(reg, R.id.edit_reg_mac, rfid);
		Type(reg, R.id.edit_reg_email, email);
		((EditText) reg.findViewById(R.id.edit_reg_email)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		Idle();
	}

	private static JSONObject ServerAccount(String login) throws Exception
	{
		// Looks up the service's stored account by its login; before the account is created the
		// result is null, as the step 3 test asserts.
		return Entry(StandInService.Data().getJSONArray("accounts"), "login", login);
	}

	/** Steps 1 and 2 with good data; ends on step 3 with the catalogue loaded. */
	private RegistarationActivity ToStep3() throws Exception
	{
		RegistarationActivity reg = OpenRegistration();
		FillStep1(reg, "Nowicki", "nowicki", "haslo1", "ABCD-EFGH-JKLM");
		Next(reg);
		FillStep2(reg, "600100200", "adam@example.com", "123456789");
		Next(reg);
		// Step 3 is reached only after the service accepts the code from step 1 and the data from
		// step 2.
		assertTrue(Step(reg) instanceof Registaration3Fragment);
		return reg;
	}

	@Test
	public void RegisteringACarOwnerCreatesTheAccountAndLogsIn() throws Exception
	{
		RegistarationActivity reg = ToStep3();
		// mark, model and year from the server's catalogue
		Spinner marks = (Spinner) reg.findViewById(R.id.spinner1);
		assertEquals(9, marks.getCount());
		// Position 3 among the marks has four models. Model position 1 with year position 3 gives
		// 2005, which the service later stores as model 31 and year 2005.
		Choose(reg, R.id.spinner1, 3);
		assertEquals(4, ((Spinner) reg.findViewById(R.id.spinner2)).getCount());
		Choose(reg, R.id.spinner2, 1);
		Choose(reg, R.id.spinner3, 3);
		assertEquals("2005", Shown(reg, R.id.spinner3));
		View obd = reg.findViewById(R.id.label_reg_obd);
		// Once a car is chosen the OBD label is enabled, and its dialog shows the socket picture
		// at drawable level 4 for this choice.
		assertTrue(obd.isEnabled());
		Click(obd);
		Dialog where = ShadowDialog.getLatestDialog();
		assertTrue(where.isShowing());
		assertEquals(4, ((ImageView) where.findViewById(R.id.img_obd)).getDrawable().getLevel());
		Click(where.findViewById(R.id.next));
		assertFalse(where.isShowing());

		// Next on step 3 creates the account and the car on the service, so both can be read back
		// straight away.
		Next(reg);
		assertTrue(Step(reg) instanceof Registaration4Fragment);
		JSONObject account = ServerAccount("nowicki");
		assertNotNull(account);
		assertEquals("haslo1", account.getString("pass"));
		assertEquals("adam@example.com", account.getString("email"));
		// The new car is stored under serial 1000002, the same serial the app reports after the
		// login below.
		JSONObject car = StandInService.Vehicle("1000002").Json;
		assertEquals(31, car.getInt("model"));
		assertEquals(2005, car.getInt("year"));

		// step 4: where the OBD socket is, then log in with the new account
		Click(reg, R.id.btn_reg_obd);
		Dialog desc = ShadowDialog.getLatestDialog();
		assertEquals("Fiat Panda II 2005", ((TextView) desc.findViewById(R.id.car_desc)).getText().toString());
		Click(desc.findViewById(R.id.next));
		Click(reg, R.id.btn_reg_login);
		WaitFor("the login", () -> reg.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
		// The wizard's OK result finishes the login screen, and returning that result in turn lets
		// the main activity open.
		ReturnResult(reg);
		assertTrue(Login.isFinishing());
		ReturnResult(Login);
		assertEquals(View.VISIBLE, Main.findViewById(R.id.main_layout).getVisibility());
		assertEquals("1000002", pl.renretra.mycar.cache_communication.Comm.GetVehicleSN());
		// The first cached person is the owner who has just registered.
		assertEquals("Nowicki", Caches.GetCaches().GetFirstPerson().LastName);
	}

	@Test
	public void Step1RefusesMissingShortAndTakenDataAndBadCodes() throws Exception
	{
		RegistarationActivity reg = OpenRegistration();
		// Each entry below breaks a single rule (empty password, short password, short login, a
		// space in the login), so each alert names only that rule.
		FillStep1(reg, "Nowicki", "nowicki", "", "ABCD-EFGH-JKLM");
		Next(reg);
		assertEquals(Str(R.string.message_fill_all_fields), AlertMessage(AlertDialog.BUTTON_POSITIVE));
		FillStep1(reg, "Nowicki", "nowicki", "abc", "ABCD-EFGH-JKLM");
		Next(reg);
		assertEquals(Str(R.string.message_password_to_short), AlertMessage(AlertDialog.BUTTON_POSITIVE));
		FillStep1(reg, "Nowicki", "now", "haslo1", "ABCD-EFGH-JKLM");
		Next(reg);
		assertEquals(Str(R.string.message_login_to_short), AlertMessage(AlertDialog.BUTTON_POSITIVE));
		FillStep1(reg, "Nowicki", "no wicki", "haslo1", "ABCD-EFGH-JKLM");
		Next(reg);
		assertEquals(Str(R.string.message_login_incorrect_symbols), AlertMessage(AlertDialog.BUTTON_POSITIVE));

		// a taken login: the server's proposal, which Yes puts in the field
		FillStep1(reg, "Nowicki", LOGIN, "haslo1", "ABCD-EFGH-JKLM");
		// The service finds LOGIN taken and proposes LOGIN + "1". Answering the alert with the
		// positive button writes that proposal into the login field.
		Next(reg);
		assertEquals(String.format(Str(R.string.message_login_exists), LOGIN + "1"), AlertMessage(AlertDialog.BUTTON_POSITIVE));
		assertEquals(LOGIN + "1", ((EditText) reg.findViewById(R.id.edit_reg_login)).getText().toString());

		// A code the service does not know and a code already bound to an account give different
		// messages, and neither one leaves step 1.
		FillStep1(reg, "Nowicki", "nowicki", "haslo1", "ZZZZ-ZZZZ-ZZZZ");
		Next(reg);
		assertEquals(Str(R.string.message_device_not_exists), AlertMessage(AlertDialog.BUTTON_POSITIVE));
		FillStep1(reg, "Nowicki", "nowicki", "haslo1", "AAAA-BBBB-CCCC");
		Next(reg);
		assertEquals(Str(R.string.message_device_registered), AlertMessage(AlertDialog.BUTTON_POSITIVE));
		assertTrue(Step(reg) instanceof Registaration1Fragment);

		// typing the code puts in its dashes
		EditText code = (EditText) reg.findViewById(R.id.edit_reg_code);
		code.setText("");
		// Appending one character at a time, as a keyboard does, lets the field's formatting
		// upper-case the letters and insert a dash after every four.
		for (char c : "abcdefghjklm".toCharArray())
			code.append(String.valueOf(c));
		assertEquals("ABCD-EFGH-JKLM", code.getText().toString());
		// The login field still holds the proposed login and the code is now valid, so this Next
		// moves on to step 2.
		Next(reg);
		assertTrue(Step(reg) instanceof Registaration2Fragment);
	}

	@Test
	public void Step2RefusesABadPhoneEmailOrRfidAndBackKeepsTheEntries() throws Exception
	{
		RegistarationActivity reg = OpenRegistration();
		FillStep1(reg, "Nowicki", "nowicki", "haslo1", "ABCD-EFGH-JKLM");
		Next(reg);
		FillStep2(reg, "60010020", "adam@example.com", "123");
		Next(reg);
		assertEquals("Proszę podac 9-cio cyfrowy numer telefonu", AlertMessage(AlertDialog.BUTTON_POSITIVE));
		FillStep2(reg, "600100200", "adam@example", "123");
		Next(reg);
		assertEquals("Proszę podac prawidłowy adres email", AlertMessage(AlertDialog.BUTTON_POSITIVE));
		FillStep2(reg, "600100200", "adam@example.com", "");
		Next(reg);
		assertEquals("Nr Id MAC jest niprawidłowy", AlertMessage(AlertDialog.BUTTON_POSITIVE));
		assertTrue(Step(reg) instanceof Registaration2Fragment);

		// Prev returns to step 1 with its entries
		Click(reg, R.id.btn_reg_prev_step);
		Idle();
		assertTrue(Step(reg) instanceof Registaration1Fragment);
		// Prev keeps step 1's fields as they were typed, including the formatted code.
		assertEquals("nowicki", ((EditText) reg.findViewById(R.id.edit_reg_login)).getText().toString());
		assertEquals("ABCD-EFGH-JKLM", ((EditText) reg.findViewById(R.id.edit_reg_code)).getText().toString());
		// Back on step 1 asks before leaving
		reg.onBackPressed();
		Idle();
		assertEquals(Str(R.string.message_reg_abort), AlertText());
		// Confirming the abort question finishes the wizard.
		Answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(reg.isFinishing());
	}

	@Test
	public void Step3WithoutACarAsksFirstAndStep4ThenHasNoSocketToShow() throws Exception
	{
		RegistarationActivity reg = ToStep3();
		// the Wi-Fi link of the text searches for the device
		Wifi(true, "iTek-7F21");
		// Tapping the first clickable span in the Wi-Fi text starts the search. With the device's
		// network in range but not yet saved, the alert reports the device as added and asks
		// whether to connect.
		TextView wifi = (TextView) reg.findViewById(R.id.wifi_desc);
		((Spanned) wifi.getText()).getSpans(0, wifi.length(), ClickableSpan.class)[0].onClick(wifi);
		Idle();
		assertEquals("Trwa wyszukiwanie...", ShadowToast.getTextOfLatestToast());
		// The expected text is two string resources joined around the SSID that was found.
		assertEquals(Str(R.string.text_device_added) + "iTek-7F21" + Str(R.string.text_connect), AlertMessage(AlertDialog.BUTTON_NEGATIVE));
		// searched again, now saved, with the home network saved and in range too: Yes joins the device only
		WifiConfiguration home = new WifiConfiguration();
		// Configured SSIDs carry quotes, as the platform stores them.
		home.SSID = "\"Home\"";
		WifiManager manager = Wifi(true, "Home", "iTek-7F21");
		manager.addNetwork(home);
		((Spanned) wifi.getText()).getSpans(0, wifi.length(), ClickableSpan.class)[0].onClick(wifi);
		Idle();
		// Answering Yes must enable the device's saved configuration and not the home network, and
		// must do so with the other networks disabled.
		Answer(AlertDialog.BUTTON_POSITIVE);
		Pair<Integer, Boolean> joined = shadowOf(manager).getLastEnabledNetwork();
		// Finds the configuration behind the enabled network id so that its SSID can be compared.
		assertEquals("\"iTek-7F21\"", manager.getConfiguredNetworks().stream().filter(c -> c.networkId == joined.first).findFirst().get().SSID);
		assertTrue("the other networks are disabled", joined.second);

		// With no car chosen, the OBD label shows an explanation instead of the socket picture.
		Click(reg, R.id.label_reg_obd);
		assertEquals(Str(R.string.text_reg_confirmation_info4), AlertMessage(AlertDialog.BUTTON_POSITIVE));
		Next(reg);
		assertEquals(Str(R.string.text_reg_confirmation_info2), AlertText());
		// Answering No to the confirmation keeps step 3, and the service still holds no account.
		Answer(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(Step(reg) instanceof Registaration3Fragment);
		assertEquals(null, ServerAccount("nowicki"));

		Next(reg);
		// Confirming this time creates the account and moves to step 4, where the socket button
		// then has nothing to show.
		Answer(AlertDialog.BUTTON_POSITIVE);
		WaitForRequests();
		assertTrue(Step(reg) instanceof Registaration4Fragment);
		assertNotNull(ServerAccount("nowicki"));
		Click(reg, R.id.btn_reg_obd);
		// Only the start of the message is compared.
		assertTrue(AlertMessage(AlertDialog.BUTTON_POSITIVE).startsWith("Przepraszamy ale nie podałeś"));
	}

	@Test
	public void AFailedModelListIsAskedForAgainOnRetry() throws Exception
	{
		RegistarationActivity reg = ToStep3();
		// The service is stopped before a mark is chosen, so the request for its models fails.
		StandInService.Stop();
		Choose(reg, R.id.spinner1, 3);
		assertEquals(Str(R.string.internet_connection_fail), AlertText());
		// The service is restarted before the alert is answered, so the retry started by the
		// negative button reaches it.
		StandInService.Start();
		Answer(AlertDialog.BUTTON_NEGATIVE);
		WaitForRequests();
		Spinner models = (Spinner) reg.findViewById(R.id.spinner2);
		assertEquals(4, models.getCount());
		assertEquals("Panda", ((ModelList.VehicleModel) models.getAdapter().getItem(1)).Name);
	}

	@Test
	public void Step3BeforeTheCarListsCameAsksToGoOnWithoutACar() throws Exception
	{
		RegistarationActivity reg = OpenRegistration();
		FillStep1(reg, "Nowicki", "nowicki", "haslo1", "ABCD-EFGH-JKLM");
		Next(reg);
		FillStep2(reg, "600100200", "adam@example.com", "123456789");
		// The service stops after step 2 is filled in: the wizard still moves on to step 3, but
		// the request for its catalogue fails.
		StandInService.Stop();
		Next(reg);
		assertTrue(Step(reg) instanceof Registaration3Fragment);
		assertEquals(Str(R.string.internet_connection_fail), AlertText());
		// The alert is cancelled instead of answered; step 3 then behaves as if no car had been
		// chosen.
		Alert().cancel();
		Idle();
		Click(reg, R.id.label_reg_obd);
		assertEquals(Str(R.string.text_reg_confirmation_info4), AlertMessage(AlertDialog.BUTTON_POSITIVE));
		Next(reg);
		assertEquals(Str(R.string.text_reg_confirmation_info2), AlertMessage(AlertDialog.BUTTON_NEGATIVE));
		assertTrue(Step(reg) instanceof Registaration3Fragment);
	}

	@Test
	public void TurningThePhoneOnEachStepKeepsTheEntriesAndTheRegistrationGoesOn() throws Exception
	{
		Login = OpenLogin();
		Click(Login, R.id.btn_login_registaration);
		// The wizard is built from the intent the login screen started, through a controller kept
		// for Turn, so that it can be recreated.
		ActivityController<RegistarationActivity> controller = Robolectric.buildActivity(RegistarationActivity.class,
				shadowOf(Login).getNextStartedActivity()).setup();
		RegistarationActivity reg = controller.get();
		Idle();
		FillStep1(reg, "Nowicki", "nowicki", "haslo1", "ABCD-EFGH-JKLM");
		reg = Turn(controller);
		assertTrue(Step(reg) instanceof Registaration1Fragment);
		assertEquals("nowicki", ((EditText) reg.findViewById(R.id.edit_reg_login)).getText().toString());
		((EditText) reg.findViewById(R.id.edit_reg_code)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		// Done is pressed again on the rebuilt step before Next.
		Next(reg);
		FillStep2(reg, "600100200", "adam@example.com", "123456789");
		reg = Turn(controller);
		assertTrue(Step(reg) instanceof Registaration2Fragment);
		assertEquals("adam@example.com", ((EditText) reg.findViewById(R.id.edit_reg_email)).getText().toString());
		((EditText) reg.findViewById(R.id.edit_reg_email)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		Next(reg);
		reg = Turn(controller);
		assertTrue(Step(reg) instanceof Registaration3Fragment);
		// The turn can come while step 3's lists are still loading; waiting afterwards lets them
		// arrive in the new activity.
		WaitForRequests();
		Choose(reg, R.id.spinner1, 3);
		Choose(reg, R.id.spinner2, 1);
		Choose(reg, R.id.spinner3, 3);
		Next(reg);
		assertTrue(Step(reg) instanceof Registaration4Fragment);
		JSONObject account = ServerAccount("nowicki");
		assertEquals("haslo1", account.getString("pass"));
		assertEquals("adam@example.com", account.getString("email"));

		reg = Turn(controller);
		assertTrue(Step(reg) instanceof Registaration4Fragment);
		Click(reg, R.id.btn_reg_obd);
		Dialog desc = ShadowDialog.getLatestDialog();
		assertEquals("Fiat Panda II 2005", ((TextView) desc.findViewById(R.id.car_desc)).getText().toString());
		Click(desc.findViewById(R.id.next));
		Click(reg, R.id.btn_reg_login);
		// The lambda needs an effectively final variable, and reg is reassigned by each turn.
		final RegistarationActivity shown = reg;
		WaitFor("the login", () -> shown.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
		assertEquals("1000002", pl.renretra.mycar.cache_communication.Comm.GetVehicleSN());
	}

	/** Turns the phone: the system makes the registration screen again. */
	private RegistarationActivity Turn(ActivityController<RegistarationActivity> controller)
	{
		// recreate takes the same controller through a full destroy and create, so the new
		// instance is returned and used from then on; Idle lets the restored step settle first.
		RegistarationActivity reg = controller.recreate().get();
		Idle();
		return reg;
	}
}
