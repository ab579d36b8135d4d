/*
 * Stores itself statically for getInstance and loads saved credentials at startup; getInstance
 * returns null before onCreate.
 */
package fm.wars.gomoku;

import android.app.Application;

public class MyApplication extends Application {
	private static MyApplication instance;

	public static MyApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		fm.wars.reversi.MainActivity.loadCredentials(this);
	}
}
