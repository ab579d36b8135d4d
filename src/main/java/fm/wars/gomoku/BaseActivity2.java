/*
 * Gives a screen the app's default shared preferences, loaded in onCreate, so a subclass can read
 * preferences only after calling super.onCreate.
 */
package fm.wars.gomoku;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

/**
 * Base of the problem screen: gives it the app's default preferences (e.g. "gameSFX").
 */
public class BaseActivity2 extends Activity {
	SharedPreferences preferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
	}
}
