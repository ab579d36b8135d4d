/*
 * Subclasses must call super.onCreate before they use progressDialog, because it is null until
 * then. The dialog is cancelable, so the back key dismisses it.
 */
package fm.wars.reversi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;

/**
 * Base of the tournament, menu and gomoku game screens: gives them a progress dialog, created in
 * onCreate.
 */
public class BaseActivity extends Activity {
    protected ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog(this, R.style.MyTheme);
        progressDialog.setCancelable(true);
        progressDialog.setIndeterminate(true);
    }
}
