package pl.renretra.mycar;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import pl.renretra.mycar.cache_communication.DataCollector;
import webservice.StandInService;

/**
 * Base of the job tests: a fresh web-service stand-in per test, the app started as its host does
 * (the launcher from the manifest, then each activity it starts), the login done through the login
 * screen, and waits that let the app's threads work while the main looper runs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase
{
	public static final String LOGIN = "tester";
	public static final String PASSWORD = "secret1";

	protected MainActivity Main;
	protected ActivityController<? extends Activity> MainController;
	/** Each activity started here, with the activity and the intent that started it. */
	private Map<Activity, Object[]> Parents = new HashMap<Activity, Object[]>();

	@Before
	public void StartStandIn() throws Exception
	{
		StandInService.Start();
		MainActivity.IsPanelHidden = false;
	}

	@After
	public void StopAll()
	{
		DataCollector.Stop();
		StandInService.Stop();
	}

	/** Starts the launcher activity of the manifest, as the phone's home screen does. */
	protected MainActivity StartMain() throws Exception
	{
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
		launch.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
		MainController = Robolectric.buildActivity(Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class), launch).setup();
		Main = (MainActivity) MainController.get();
		Idle();
		return Main;
	}

	/** Starts the activity that the given one asked for last, as the system would. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T StartStarted(Activity from) throws Exception
	{
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null)
			fail(from.getClass().getSimpleName() + " started no activity");
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		T started = (T) Robolectric.buildActivity(type, intent).setup().get();
		Parents.put(started, new Object[] { from, intent });
		Idle();
		return started;
	}

	/** Hands the result of a finished activity back to the one that started it. */
	protected void ReturnResult(Activity finished)
	{
		Object[] parent = Parents.get(finished);
		ShadowActivity shadow = shadowOf(finished);
		shadowOf((Activity) parent[0]).receiveResult((Intent) parent[1], shadow.getResultCode(), shadow.getResultIntent());
		Idle();
	}

	/** Opens the login screen over a newly started MainActivity. */
	protected LoginActivity OpenLogin() throws Exception
	{
		return StartStarted(StartMain());
	}

	/** Types the account into the login screen and taps its button, as a user does; the request is then under way. */
	protected void SubmitLogin(LoginActivity login)
	{
		((EditText) login.findViewById(R.id.edit_login)).setText(LOGIN);
		((EditText) login.findViewById(R.id.edit_password)).setText(PASSWORD);
		login.findViewById(R.id.btn_login).performClick();
	}

	/** Starts the app and logs in; returns MainActivity showing its main screen. */
	protected MainActivity LogIn() throws Exception
	{
		final LoginActivity login = OpenLogin();
		SubmitLogin(login);
		WaitFor("the login", new BooleanSupplier()
		{
			public boolean getAsBoolean()
			{
				return login.isFinishing();
			}
		});
		ReturnResult(login);
		return Main;
	}

	/** Runs what is due on the main looper. */
	protected void Idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the app's threads and the main looper run (clock moving with them) until the condition holds; 30 s at most. */
	protected void WaitFor(String what, BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				fail("Timed out waiting for " + what);
			Pause(10);
		}
	}

	/** Lets the app run for the given real time. */
	protected void Pause(long ms)
	{
		long end = System.currentTimeMillis() + ms;
		do
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
			}
		}
		while (System.currentTimeMillis() < end);
	}

	/** Whether a "please wait" spinner of a request is showing. */
	protected boolean IsSpinnerShowing()
	{
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof CustomSpinner && d.isShowing())
				return true;
		return false;
	}

	/** Waits until the requests under way have answered and their results are shown. */
	protected void WaitForRequests()
	{
		Pause(100);
		WaitFor("the requests", new BooleanSupplier()
		{
			public boolean getAsBoolean()
			{
				return !IsSpinnerShowing();
			}
		});
		Pause(100);
	}

	/** The screen shown in MainActivity's container. */
	protected Fragment ShownFragment()
	{
		return Main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
	}

	protected void Click(View v)
	{
		if (v == null)
			fail("No view to click");
		v.performClick();
		Idle();
	}

	protected void Click(Activity a, int id)
	{
		Click(a.findViewById(id));
	}

	protected void Click(View parent, int id)
	{
		Click(parent.findViewById(id));
	}
}
