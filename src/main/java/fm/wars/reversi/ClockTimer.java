/*
 * Repeats a callback on the main looper. The first run is posted at once and the rest come about
 * every 200 ms. When stopped, it reports the time elapsed since the start the caller gave.
 */
package fm.wars.reversi;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every 200 ms from its creation until stop(). */
public class ClockTimer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final long start;
    private boolean stopped;

    public ClockTimer(long startMillis, final Runnable tick) {
        start = startMillis;
        handler.post(new Runnable() {
            public void run() {
                tick.run();
                // The next tick is queued only after the current one has run, so a slow tick
                // delays the later ones instead of piling them up.
                if (!stopped) handler.postDelayed(this, 200);
            }
        });
    }

    /** Stops the ticks and returns the ms elapsed since the start. */
    public long stop() {
        stopped = true;
        handler.removeCallbacksAndMessages(null);
        // startMillis must come from System.currentTimeMillis, or this difference means nothing.
        return System.currentTimeMillis() - start;
    }
}
