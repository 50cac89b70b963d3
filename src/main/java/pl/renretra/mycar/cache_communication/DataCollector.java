/*
 * Runs two background threads on one shared instance: one drains queued requests from Comm, the
 * other repeatedly runs Comm's background collection. Start replaces any running instance. Stop
 * sets the shared break flag, then waits for each thread in turn before dropping the instance.
 */
package pl.renretra.mycar.cache_communication;

public class DataCollector implements Runnable {

	private static Object SyncToken = new Object();

	private static DataCollector DC = null;
	private Thread WorkThread = null;
	private Thread BackgroundCollectorThread = null;
	private boolean BreakSign = false;

	// static methods
	public static void Start() {
		if (DC != null)
			Stop();

		DC = new DataCollector();

		DC.WorkThread = new Thread(DC, "WT");
		DC.WorkThread.start();

		DC.BackgroundCollectorThread = new Thread(DC, "BCT");
		DC.BackgroundCollectorThread.start();
	}

	public static void Stop() {
		Comm.StopBackground();

		if (DC == null)
			return;

		DC.BreakSign = true;

		// wait for background collector; max 2 seconds
		int cnt = 0;
		// 200 tries of 10 ms give the two-second limit per thread; a thread still alive after that
		// is interrupted.
		int tryCount = 200;
		while (DC.BackgroundCollectorThread.isAlive() && cnt++ < tryCount) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
		if (DC.BackgroundCollectorThread.isAlive()) {
			DC.BackgroundCollectorThread.interrupt();
		}
		DC.BackgroundCollectorThread = null;

		cnt = 0;
		while (DC.WorkThread.isAlive() && cnt++ < tryCount) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
		if (DC.WorkThread.isAlive()) {
			DC.WorkThread.interrupt();
		}
		DC.WorkThread = null;
		DC = null;
	}

	public static boolean IsStarted() {
		return DC != null;
	}

	public static void WakeUp() {
		synchronized (SyncToken) {
			SyncToken.notify();
		}
	}

	// end of static methods
	@Override
	public void run() {
		String name = Thread.currentThread().getName();

		// Both threads run this same object, so the thread name chosen in Start selects the loop.
		if (name.equals("WT"))
			WTLoop();
		if (name.equals("BCT"))
			BCTLoop();
	}

	private void WTLoop() {
		while (DC.BreakSign == false) {
			while (Comm.ProcessNextRequest())
				;

			synchronized (SyncToken) {
				try {
					// The 10 ms timeout keeps polling going without a signal, and the notify in
					// WakeUp ends the wait early so new requests are handled at once.
					SyncToken.wait(10);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	private void BCTLoop() {
		while (DC.BreakSign == false) {
			Comm.ProcessBackgroundCollector();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
	}
}
