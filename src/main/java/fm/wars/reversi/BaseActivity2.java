/*
 * Keeps one notice helper per screen, built in onCreate, so showInfoMessage and cancelPending work
 * only after super.onCreate has run.
 */
package fm.wars.reversi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Base of the game screen: info notices that stay until cancelled, and the invalid-user case.
 */
public class BaseActivity2 extends Activity {
    private UiHelper.Notice infoNotice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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

    /** The server no longer knows the user: ask for a new login. */
    void onInvalidUser() {
        // The current screen is not finished, so it stays on the back stack under the login
        // screen.
        startActivity(new Intent(this, LoginActivity.class));
    }
}
