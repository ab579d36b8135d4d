/*
 * Signup and login screen that drives the shared AccountManager. onClickCreate confirms a trimmed
 * name and calls createAccount, and onClickLogin sends a trimmed transfer code to
 * loginWithTransferCode; both disable the create button and show a spinner. Results come back
 * through AccountListener callbacks registered between onStart and onStop. A successful login
 * saves the credentials through MainActivity and finishes once the user taps OK, while errors show
 * an alert and restore the controls. Two more handlers swap the content view between the signup
 * and login layouts on the same activity.
 */
package fm.wars.reversi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class LoginActivity extends Activity
        implements AccountManager.AccountListener {

    private AccountManager accountManager;

    private ProgressDialog progressDialog;

    /**
     * Must point at a button in the current layout, because showProgress and hideProgress enable
     * and disable it.
     */
    private Button createAccountButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        // Looked up again when onClickDontHaveAccount brings this layout back.
        createAccountButton = (Button)findViewById(R.id.button_create_account);
    }

    @Override
    protected void onStart() {
        super.onStart();

        accountManager = AccountManager.getInstance();
        accountManager.addListener(this);
    }

    @Override
    protected void onStop() {
        // Leaving the screen stops callbacks and closes any spinner, so none stays open on return.
        accountManager.removeListener(this);
        hideProgress();
        super.onStop();
    }

    @Override
    public void onAccountChanged(AccountManager manager) {
    }

    @Override
    public void onAccountCleared(AccountManager manager) {
    }

    @Override
    public void onLoginStarted(AccountManager manager) {
    }

    @Override
    public void onLoginSuccess(AccountManager manager) {
        // The credentials are saved before the dialog appears, so they are kept even if the user
        // never taps OK.
        MainActivity.saveCredentials(this, manager.userId, manager.userName, manager.token);

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Login");
        alert.setMessage(R.string.login_success);
        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // The screen closes only when the user confirms the message.
                finish();
            }
        });
        AlertDialog dialog = alert.create();
        dialog.show();

        // The spinner is closed after the alert is shown, and the create button is enabled again.
        hideProgress();
    }

    @Override
    public void onLoginError(AccountManager manager, String error) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.login_error);
        alert.setMessage(error);
        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        AlertDialog dialog = alert.create();
        dialog.show();

        hideProgress();
    }

    @Override
    public void onSignupError(AccountManager manager, String error) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.signup_error);
        // The server's "ALREADY USED" error gets its own localized text; any other error text is
        // put into a generic format.
        if (error.equals("ALREADY USED")) {
            alert.setMessage(getString(R.string.error_already_used));
        } else {
            alert.setMessage(getString(R.string.error_format, error));
        }
        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        AlertDialog dialog = alert.create();
        dialog.show();

        hideProgress();
    }

    @Override
    public void onTransferCodeError(AccountManager manager, String error) {
    }

    /**
     * Returns the string resource of the error, or 0 when the name is accepted; only an empty name
     * is rejected, and callers trim first, so "   " counts as blank.
     */
    static int validateName(String name) {
        if (name.equals("")) {
            return R.string.blank;
        }
        return 0;
    }

    public void onClickCreate(View view) {
        // A logged-in user cannot create a second account from here.
        if (accountManager.isLoggedIn()) {
            UiHelper.showMessage(this, R.string.already_loggedin);
            return;
        }

        EditText editText = (EditText) findViewById(R.id.login_name);
        final String name = editText.getText().toString().trim();
        int errorMessage = validateName(name);
        if (errorMessage != 0) {
            UiHelper.showMessage(this, errorMessage);
        } else {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setTitle(R.string.create_account_confirm_title);
            dialogBuilder.setMessage(getString(R.string.create_account_with_name_format, name));
            dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The request is sent only after the user confirms; Cancel closes the dialog
                    // and sends nothing.
                    accountManager.createAccount(name);
                    showProgress();
                }
            });
            dialogBuilder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            dialogBuilder.create();

            dialogBuilder.show();
        }
    }

    public void onClickLogin(View view) {

        EditText editText = (EditText) findViewById(R.id.transfer_code);
        String transferCode = editText.getText().toString().trim();

        // A blank code is rejected before any request is made.
        if (transferCode.equals("")) {
            UiHelper.showMessage(this, R.string.blank);
        } else {
            accountManager.loginWithTransferCode(transferCode);
            createAccountButton.setEnabled(false);
            showProgress();
        }
    }

    public void onClickAlreadyHaveAccount(View view) {
        // The content view is replaced, so views looked up in the previous layout no longer belong
        // to the screen.
        setContentView(R.layout.login_login);
    }

    public void onClickDontHaveAccount(View view) {
        setContentView(R.layout.activity_login);
        // Looked up again because the signup layout was inflated anew.
        createAccountButton = (Button)findViewById(R.id.button_create_account);
    }

    private void hideProgress() {
        // Also re-enables creation after any outcome; the dialog is dropped so the next
        // showProgress builds a new one.
        createAccountButton.setEnabled(true);
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void showProgress() {
        createAccountButton.setEnabled(false);
        // The dialog is built lazily on first use and reused until hideProgress drops it.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this, R.style.MyTheme);
            progressDialog.setCancelable(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
        }
        progressDialog.show();
    }
}
