/*
 * Wraps the shared ClockTimer for the gomoku screens and clamps its elapsed result, so a clock
 * stopped before its start reports 0 instead of a negative time.
 */
package fm.wars.gomoku;

import fm.wars.reversi.ClockTimer;

/**
 * The game clock of the gomoku screens: a ClockTimer whose elapsed time counts from 0 while the
 * start is still ahead.
 */
public class ClockTask extends ClockTimer {
	public ClockTask(long start, Runnable tick) {
		super(start, tick);
	}

	/** Stops ticking and returns the ms elapsed since the start, 0 while the start is still ahead. */
	@Override
	public long stop() {
		return Math.max(0, super.stop());
	}
}
