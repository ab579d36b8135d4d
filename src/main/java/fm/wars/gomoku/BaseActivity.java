package fm.wars.gomoku;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;

import fm.wars.reversi.R;

/**
 * Base of the menu and tournament screens: gives them a progress dialog, created in onCreate.
 */
public class BaseActivity extends Activity {
	ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		progressDialog = new ProgressDialog(this, R.style.MyTheme);
		progressDialog.setCancelable(true);
		progressDialog.setIndeterminate(true);
	}
}
