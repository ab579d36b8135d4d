/*
 * Keeps an in-memory limit and a persisted "solvingUsed" count in the default preferences; the
 * remaining count is their difference.
 */
package fm.wars.gomoku;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Counts the solving problems started since the last interstitial against a limit: the solving
 * quota in the study menu, the ad interval in the solving screen. The count is kept in the
 * preferences, so it survives a restart.
 */
public class ServerManager {
	private static final ServerManager instance = new ServerManager();
	/**
	 * Not persisted: it is zero after a restart until update is called, while the count survives.
	 */
	private int limit;

	public static ServerManager getInstance() {
		return instance;
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance());
	}

	/** Sets the limit. */
	public void update(int limit) {
		this.limit = limit;
	}

	public int getRemaining() {
		// E.g. a limit of 5 after 2 consumes gives 3.
		return limit - prefs().getInt("solvingUsed", 0);
	}

	/** Spends one problem. */
	public void consume() {
		// Reads the stored count and writes it back plus one; apply() changes the in-memory
		// preferences at once.
		prefs().edit().putInt("solvingUsed", prefs().getInt("solvingUsed", 0) + 1).apply();
	}

	/** Starts counting again from zero. */
	public void reset() {
		prefs().edit().putInt("solvingUsed", 0).apply();
	}
}
