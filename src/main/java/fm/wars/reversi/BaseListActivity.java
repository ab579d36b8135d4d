/*
 * Gives each list screen the same progress dialog and notice helper as the other bases. Both are
 * built in onCreate, so subclasses may use them only after super.onCreate returns.
 */
package fm.wars.reversi;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.os.Bundle;

/**
 * Base of the list screens: a progress dialog, created in onCreate, and info notices.
 */
public class BaseListActivity extends ListActivity {
    protected ProgressDialog progressDialog;
    private UiHelper.Notice infoNotice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog(this, R.style.MyTheme);
        // Cancelable lets the user dismiss the dialog with back, and indeterminate makes it show a
        // spinner rather than a percentage.
        progressDialog.setCancelable(true);
        progressDialog.setIndeterminate(true);
        infoNotice = new UiHelper.Notice(this);
    }

    /** Shows a notice for duration ms; 0 keeps it until cancelPending. */
    void showInfoMessage(int resId, long duration) {
        infoNotice.show(resId, duration);
    }

    /** Cancels the pending notice work and hides the notice. */
    void cancelPending() {
        infoNotice.cancel();
    }
}
