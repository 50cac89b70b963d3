/*
 * Checks the diagnostics screen after a login has let the background collector run. Before the
 * screen is built, the test waits for a collector checkpoint and cached map files, then records
 * one click and one crash. It then checks the screen's labels, its crash and click logs, a failed
 * request in the exception list, and the deletion of the cached maps.
 */
package pl.renretra.mycar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import pl.renretra.mycar.objects.DebugInfo;
import webservice.StandInService;

/** The diagnostics screen (DiagnosticActivity), started by an intent. */
public class DiagnosticTest extends AppTestBase
{
	/** The message of the dialog a button of the screen shows. */
	private String DialogOf(DiagnosticActivity d, int button)
	{
		// Every call opens a fresh dialog, so each use below is followed by Answer to close it
		// before the next button is pressed.
		Click(d, button);
		return AlertText();
	}

	@Test
	public void DiagnosticsShowTheAppStateAndDeleteTheCachedMaps() throws Exception
	{
		LogIn();
		final File maps = new File(Main.getFilesDir(), "V1000001/MapsV2");
		// The collector works in the background, so both the checkpoint and the map files appear
		// only after some polling.
		WaitFor("a checkpoint of the background collector", () -> DebugInfo.GetBackgroundLastCheckpointID() > 0);
		WaitFor("the cached maps", () -> maps.list() != null && maps.list().length > 0);
		// a click that the usage log records, and a crash that the crash log keeps
		Tap(R.id.slider_settings);
		Click(Main, R.id.btn_obd);
		Thread crash = new Thread(() -> { throw new IllegalStateException("Crash for the log"); });
		crash.start();
		// Joining makes sure the crash has reached the crash log before the screen reads that log.
		crash.join();

		Intent intent = new Intent().setClassName(Main.getPackageName(), DiagnosticActivity.class.getName());
		// Proves the screen can be started from a bare intent naming its class, not only from
		// inside the app.
		assertNotNull(Main.getPackageManager().resolveActivity(intent, 0));
		DiagnosticActivity d = Robolectric.buildActivity(DiagnosticActivity.class, intent).setup().get();
		assertTrue(Text(d.findViewById(R.id.memory_usage)).startsWith("Max heap size: "));
		String checkpoint = Text(d.findViewById(R.id.last_checkpoint));
		// The label is expected to show a positive checkpoint number followed by " Czas: " and its
		// time.
		assertTrue(checkpoint, checkpoint.matches("[1-9][0-9]* Czas: .*"));
		assertEquals("v.1.0", Text(d.findViewById(R.id.text_ver)));

		// the crash log: shown, copied, cleared
		assertTrue(DialogOf(d, R.id.btn_log).contains("IllegalStateException: Crash for the log"));
		// The neutral button copies the log to the clipboard, which the next line reads.
		Answer(AlertDialog.BUTTON_NEUTRAL);
		ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
		assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("Crash for the log"));
		DialogOf(d, R.id.btn_log);
		// The negative button clears the log, so reopening it shows an empty message.
		Answer(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("", DialogOf(d, R.id.btn_log));
		Answer(AlertDialog.BUTTON_POSITIVE);

		// the click log: shown, cleared
		assertTrue(DialogOf(d, R.id.btn_kliki).endsWith("3611\n"));
		Answer(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("", DialogOf(d, R.id.btn_kliki));
		Answer(AlertDialog.BUTTON_POSITIVE);

		// a request that fails shows in the exceptions once refreshed
		StandInService.Stop();
		Click(d, R.id.btn_state);
		WaitFor("the failed request", () -> DebugInfo.GetExceptionList().get(0).contains("refused"));
		ArrayList<View> refresh = new ArrayList<View>();
		d.getWindow().getDecorView().findViewsWithText(refresh, Str(R.string.label_a_refresh), View.FIND_VIEWS_WITH_TEXT);
		// The list on the screen keeps its old contents until refresh is tapped.
		Click(refresh.get(0));
		ListView exceptions = (ListView) d.findViewById(R.id.exceptions_listview);
		assertTrue(String.valueOf(exceptions.getAdapter().getItem(0)).contains("refused"));

		// deleting the cached maps asks first
		assertEquals("Usunąć mapki?", DialogOf(d, R.id.button2));
		Answer(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(maps.list().length > 0);
		DialogOf(d, R.id.button2);
		Answer(AlertDialog.BUTTON_POSITIVE);
		// Emptying leaves the directory in place, since list() still returns an array.
		assertEquals(0, maps.list().length);
	}
}
