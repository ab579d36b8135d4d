/*
 * Immutable snapshot of one side's clock: tick returns a new snapshot with the elapsed time taken
 * off and never adds the bonus, and expired treats exactly zero as run out.
 */
package fm.wars.gomoku;

/**
 * A side's clock at one moment: the time left and the bonus (increment) that a move made in time
 * adds to it.
 */
public class ClockTick {
	public final long remainingMs, bonusMs;

	public ClockTick(long remainingMs, long bonusMs) {
		this.remainingMs = remainingMs;
		this.bonusMs = bonusMs;
	}

	/** The clock after elapsedMs more on this side's move. */
	public ClockTick tick(long elapsedMs) {
		return new ClockTick(remainingMs - elapsedMs, bonusMs);
	}

	/** The time is up once nothing is left; the bonus comes only after a move. */
	public boolean expired() {
		return remainingMs <= 0;
	}
}
