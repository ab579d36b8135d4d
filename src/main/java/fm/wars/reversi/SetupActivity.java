/*
 * Edits account settings held by the shared AccountManager: bot preferences for two game types,
 * board style, two privacy checkboxes and a profile text, and shows the account password. onCreate
 * registers as a listener and starts the load. onSettingsLoaded fills the bot groups, password and
 * profile, while onStart sets the board style and checkboxes from values the manager already
 * holds. Each control handler writes its choice straight to the manager. The loading dialog is
 * closed by the first load or profile callback, and later calls do nothing.
 */
package fm.wars.reversi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

public class SetupActivity extends Activity implements AccountManager.AccountListener {
  private AccountManager settings;
  private ProgressDialog loadingDialog;
  private RadioGroup      botGroup;
  private RadioGroup      botReversi1Group;
  private TextView        passwordText;
  private RadioGroup      boardGroup;

  private EditText profileEdit;
  /**
   * The limit used by both the live counter and the update check.
   */
  private final int maxProfileLength = 200;

  private TextView letterCountText;

  private CheckBox hideStatsCheck;
  private CheckBox hideWatchersCheck;
 
  /**
   * Called when the activity is first created.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_setup);
    settings = AccountManager.getInstance();
    // Context and listener are set before loadSettings, so the load can run and its callback
    // reaches this activity.
    settings.setContext(this);
    settings.addListener(this);
    settings.loadSettings();
    this.loadingDialog = new ProgressDialog(SetupActivity.this, R.style.MyTheme);
    this.loadingDialog.setCancelable(true);
    this.loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    this.loadingDialog.setIndeterminate(true);
    // Stays up until onSettingsLoaded, onSettingsLoadError or onProfileUpdated dismisses it.
    this.loadingDialog.show();

    this.botGroup   = (RadioGroup)findViewById(R.id.bot_pref_select);
    this.botReversi1Group = (RadioGroup)findViewById(R.id.bot_pref_select_reversi1);
    this.passwordText = (TextView)findViewById(R.id.pass);
    this.boardGroup = (RadioGroup)findViewById(R.id.board_stones_pref);
    this.hideStatsCheck = (CheckBox)findViewById(R.id.hide_opponent_stats_checkbox);
    this.hideWatchersCheck = (CheckBox)findViewById(R.id.hide_watching_checkbox);

    letterCountText = (TextView)findViewById(R.id.numLettersView);
    profileEdit = (EditText) findViewById(R.id.profileEditText);

    profileEdit.addTextChangedListener(new TextWatcher()
    {
       @Override
       public void afterTextChanged(Editable s) {}

       @Override
       public void beforeTextChanged(CharSequence s,
                     int start, int count, int after) {}

       @Override
       public void onTextChanged(CharSequence s,
                   int start, int before, int count) {
           // Counts every character, including spaces, so the remainder goes negative past the
           // limit: 230 characters show -30.
           int currentLength = s.length();
           // update TextView
           letterCountText.setText(Integer.toString(maxProfileLength - currentLength));
       }
    });
  }

  @Override
  protected void onStart() {
    super.onStart();
    if (this.settings == null) {
        this.settings = AccountManager.getInstance();
    }
    this.settings.addListener(this);

    // Style 0 is the normal board; any other value selects the book style.
    if (settings.boardStyle == 0) {
      this.boardGroup.check(R.id.radiobutton_board_normal);
    }
    else {
      this.boardGroup.check(R.id.radiobutton_board_book);
    }
    this.hideStatsCheck.setChecked(settings.hideOpponentStats);
    this.hideWatchersCheck.setChecked(settings.hideWatchers);
  }

  public void onClickBotPref(View v) {
    boolean checked = ((RadioButton) v).isChecked();

    // Radio buttons fire on click; only a checked button acts.
    if (!checked) return;

    // Preference codes are 1 for like, 0 for default and -2 for no, stored under "reversi" or
    // "reversi1" depending on the button.
    switch(v.getId()) {
    case R.id.radiobutton_bot_like:
      this.settings.setBotPreference("reversi", 1);
      break;
    case R.id.radiobutton_bot_default:
      this.settings.setBotPreference("reversi", 0);
      break;
    case R.id.radiobutton_bot_no:
      this.settings.setBotPreference("reversi", -2);
      break;
    case R.id.radiobutton_bot_like_reversi1:
      this.settings.setBotPreference("reversi1", 1);
      break;
    case R.id.radiobutton_bot_default_reversi1:
      this.settings.setBotPreference("reversi1", 0);
      break;
    case R.id.radiobutton_bot_no_reversi1:
      this.settings.setBotPreference("reversi1", -2);
      break;
    }
  }

  public void onClickUpdateProfile(View v) {
    String profile = profileEdit.getText().toString().trim();
    // Trimmed text longer than 200 characters is not sent and no message is shown. Because the
    // counter counts untrimmed text, trailing spaces can show a negative count while the update
    // still goes through.
    if (profile.length() <= this.maxProfileLength) {
        settings.updateProfile(profile);
    }
  }

  private void hideLoadingDialog() {
    if (this.loadingDialog != null) {
        this.loadingDialog.dismiss();
    }
    // Nulling makes later calls do nothing; the dialog is not created again, so a profile update
    // shows no spinner.
    this.loadingDialog = null;
  }

  @Override
  public void onSettingsLoaded(AccountManager loader) {
    hideLoadingDialog();
    // Index 0 holds the "reversi" preference and index 1 the "reversi1" one; a value other than 1,
    // 0 or -2 leaves the group unchecked.
    if (loader.botPreferences[0] == 1) {
      this.botGroup.check(R.id.radiobutton_bot_like);
    }
    else if (loader.botPreferences[0] == 0) {
      this.botGroup.check(R.id.radiobutton_bot_default);
    }
    else if (loader.botPreferences[0] == -2) {
      this.botGroup.check(R.id.radiobutton_bot_no);
    }

    if (loader.botPreferences[1] == 1) {
        this.botReversi1Group.check(R.id.radiobutton_bot_like_reversi1);
    }
    else if (loader.botPreferences[1] == 0) {
        this.botReversi1Group.check(R.id.radiobutton_bot_default_reversi1);
    }
    else if (loader.botPreferences[1] == -2) {
        this.botReversi1Group.check(R.id.radiobutton_bot_no_reversi1);
    }

    this.passwordText.setText(loader.password);

    String profile = loader.profile;
    // The counter starts at 200 and drops by the saved profile's length, so 150 characters give
    // 50; an empty profile leaves the field untouched.
    int remainder = maxProfileLength;

    if ((profile != null) && (profile.length() > 0)) {
        profileEdit.setText(profile);
        remainder -= profile.length();
    }

    letterCountText.setText("" + remainder);
  }

  @Override
  public void onProfileUpdated(AccountManager loader) {
    hideLoadingDialog();
    UiHelper.showMessage(this, R.string.profile_updated);
  }

  @Override
  public void onSettingsError(AccountManager loader, String message) {
  }

  @Override
  public void onSettingsLoadError(AccountManager loader, String message) {
    hideLoadingDialog();
    UiHelper.showAlert(this, 0, UiHelper.getErrorMessage(this, message));
  }

  @Override
  public void onSettingsSaved(AccountManager loader) {
  }

  @Override
  public void onSettingsChanged(AccountManager loader) {
  }

  @Override
  public void onSettingsSaveError(AccountManager loader, String message) {
  }

  @Override
  protected void onStop() {
      settings.removeListener(this);
      super.onStop();
  }

  public void onClickSendPassword(View v) {
      Intent intent = new Intent();
      // ACTION_SEND with type "message/rfc822" asks for an email-capable app, with the password as
      // the message body.
      intent.setAction(Intent.ACTION_SEND);
      intent.setType("message/rfc822");
      intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.send_password_title));
      intent.putExtra(Intent.EXTRA_TEXT, settings.password);
      startActivity(intent);
  }

  public void onClickBoardAndStonesPref(View v) {
    boolean checked = ((RadioButton) v).isChecked();

    if (!checked) return;

    switch(v.getId()) {
    case R.id.radiobutton_board_normal:
      this.settings.setBoardStyle(0);
      break;
    case R.id.radiobutton_board_book:
      this.settings.setBoardStyle(1);
      break;
    }
  }

  public void onClickHideOpponentStats(View v) {
    CheckBox checkbox = (CheckBox)v;
    // The checkbox has already toggled when the click arrives, so isChecked is the new value.
    this.settings.setHideOpponentStats(checkbox.isChecked());
  }

  public void onClickHideWatchers(View v) {
    CheckBox checkbox = (CheckBox)v;
    this.settings.setHideWatchers(checkbox.isChecked());
  }
}
