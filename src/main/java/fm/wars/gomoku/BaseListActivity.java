package fm.wars.gomoku;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.os.Bundle;

import fm.wars.reversi.R;

/**
 * Base of the list screens: gives them a progress dialog, created in onCreate.
 */
public class BaseListActivity extends ListActivity {
	ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		progressDialog = new ProgressDialog(this, R.style.MyTheme);
		progressDialog.setCancelable(true);
		progressDialog.setIndeterminate(true);
	}
}
