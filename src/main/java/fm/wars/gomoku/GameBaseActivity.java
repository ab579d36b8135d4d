/*
 * Common base of the game screens. onCreate fills account and preferences, and onCreateView swaps
 * in this package's BoardView while a layout is inflated. The helpers wrap toasts, one notice
 * dialog at a time, the inherited progress dialog and the login screen. canExit is the hook a
 * subclass overrides to veto the back button, and afterResultShown rebuilds the options menu.
 */
package fm.wars.gomoku;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import fm.wars.reversi.BaseActivity;
import fm.wars.reversi.LoginActivity;
import fm.wars.reversi.R;

/**
 * Base of the game screens: the shown layout, the login state, the preferences and the popups
 * (BaseActivity gives the progress dialog). The shared game layouts name
 * fm.wars.reversi.BoardView; here they get this package's BoardView.
 */
public class GameBaseActivity extends BaseActivity {
	/** The R.layout id shown now, 0 before any. */
	protected int currentLayout;
	protected SessionManager account;
	protected SharedPreferences preferences;
	private AlertDialog popup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initBase();
	}

	/** Sets up the login state and the preferences. */
	protected void initBase() {
		account = SessionManager.getInstance();
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
	}

	@Override
	public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
		// Layout inflation asks this factory for every view; only the shared BoardView tag is
		// replaced, and every other tag falls through to the default.
		if (name.equals("fm.wars.reversi.BoardView")) return new BoardView(this, attrs);
		return super.onCreateView(parent, name, context, attrs);
	}

	/** Shows the message as a toast of the given duration (Toast.LENGTH_SHORT or LENGTH_LONG). */
	protected void showError(int msgResId, int duration) {
		Toast.makeText(this, msgResId, duration).show();
	}

	/** Shows the server notice with this id (see GameUtil.noticeText). */
	protected void showAlert(String id) {
		// Dismisses any earlier notice first, so popup only ever tracks the single dialog that is
		// showing.
		closePopups();
		popup = new AlertDialog.Builder(this).setTitle(R.string.app_name)
				.setMessage(GameUtil.noticeText(this, id)).setPositiveButton(R.string.ok, null).show();
	}

	protected void hideLoading() {
		progressDialog.dismiss();
	}

	protected void closePopups() {
		if (popup != null) {
			popup.dismiss();
			popup = null;
		}
	}

	/** Play is blocked while a request is in progress. */
	protected boolean shouldBlockPlay() {
		// The inherited progress dialog stands for a request in progress, and moves are refused
		// while it shows.
		return progressDialog.isShowing();
	}

	/** Called once the result is shown: the menu items change with it. */
	protected void afterResultShown() {
		invalidateOptionsMenu();
	}

	protected void requestLogin() {
		startActivity(new Intent(this, LoginActivity.class));
	}

	/** Whether back may leave the screen now. */
	protected boolean canExit() {
		return true;
	}

	@Override
	public void onBackPressed() {
		// When canExit answers false the press is swallowed and the screen stays.
		if (canExit()) super.onBackPressed();
	}
}
