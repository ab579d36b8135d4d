package fm.wars.gomoku;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs tick on the UI thread every 200 ms from construction until stop. The tick works out the
 * elapsed time itself from the start time.
 */
public class ClockTask implements Runnable {
	private static final long PERIOD = 200;

	private final long start;
	private final Runnable tick;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public ClockTask(long start, Runnable tick) {
		this.start = start;
		this.tick = tick;
		handler.post(this);
	}

	@Override
	public void run() {
		// Posted first, so a tick that stops the task also cancels its next run.
		handler.postDelayed(this, PERIOD);
		tick.run();
	}

	/**
	 * Stops ticking and returns the ms elapsed since the start, 0 while the start is still ahead.
	 */
	public long stop() {
		handler.removeCallbacks(this);
		return Math.max(0, System.currentTimeMillis() - start);
	}
}
