/*
 * Counts runs per calendar day in the default preferences. A stored count applies only while its
 * stored day is today, so the quota refills when the date changes.
 */
package fm.wars.gomoku;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.time.LocalDate;

/**
 * The daily quota of runs: DAILY runs a day, counted in the preferences under the day they were
 * spent.
 */
public class RunQuota {
	static final int DAILY = 3;
	private static final RunQuota instance = new RunQuota();

	public static RunQuota getInstance() {
		return instance;
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance());
	}

	private int used() {
		SharedPreferences p = prefs();
		// LocalDate.toString gives the ISO date; any other stored day counts as zero used.
		return LocalDate.now().toString().equals(p.getString("runDay", "")) ? p.getInt("runUsed", 0) : 0;
	}

	public int getRemaining() {
		return DAILY - used();
	}

	public void consume() {
		// E.g. runUsed 3 stored for yesterday: used() is 0, so today is written with 1.
		prefs().edit().putString("runDay", LocalDate.now().toString()).putInt("runUsed", used() + 1).apply();
	}
}
