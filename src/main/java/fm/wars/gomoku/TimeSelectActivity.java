/*
 * Lets the player pick a one- or five-minute game, optionally with a private phrase, and starts
 * the match screen. The game types "reversi1" and "reversi" each map to a start button and a
 * maintenance marker. refreshButtons reads the SessionManager's per-type counts to disable
 * unavailable types and show their marker; it runs on start, on each manager update and when the
 * phrase box toggles. Starting a game checks the phrase, saves the chosen type and phrase in
 * default shared preferences, and passes both to GameActivity. The activity listens to the session
 * only between onStart and onStop, and its other listener callbacks do nothing.
 */
package fm.wars.gomoku;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import fm.wars.reversi.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

public class TimeSelectActivity extends Activity implements SessionManager.Listener {
    private SharedPreferences preferences;
    private CheckBox phraseCheckBox;
    private Button advancedButton;
    private Button button5min;
    private Button button1min;
    private Map<String, Button> buttonsByGtype;
    private SessionManager manager;
    private Map<String, Button> maintenanceButtonsByGtype;

    private void showPhraseRequirements() {
        GameUtil.showMessage(this, R.string.phrase_requirements);
    }

    /**
     * An unchecked phrase box always counts as valid. Otherwise the trimmed text must pass
     * GameUtil.isValidPhrase.
     */
    private boolean isPhraseValid() {
        final EditText phraseInput = (EditText) findViewById(R.id.phrase_input);

        if (phraseCheckBox.isChecked()) {
            return GameUtil.isValidPhrase(phraseInput.getText().toString().trim());
        } else {
            return true;
        }
    }

    /**
     * Style 0 gives a faded, disabled button; style 1 a faded but enabled one; style 2 or more a
     * fully opaque, enabled one. refreshButtons passes only 0 or 2.
     */
    private void updateButtonState(final Button button, final int style) {
        if (style <= 1) {
            button.setAlpha(0.25f);
        } else {
            button.setAlpha(1.0f);
        }

        if (style == 0) {
            button.setEnabled(false);
        } else {
            button.setEnabled(true);
        }
    }

    /**
     * Returns "" when the phrase box is unchecked. A non-empty trimmed phrase is also stored under
     * "phrase" so onStart can prefill it next time; commit writes it synchronously.
     */
    private String getPhrase() {
        final EditText phraseInput = (EditText) findViewById(R.id.phrase_input);

        String phrase = "";
        if (phraseCheckBox.isChecked()) {
            phrase = phraseInput.getText().toString().trim();
            if (phrase != null && phrase.length() > 0) {
                SharedPreferences.Editor edit = PreferenceManager
                        .getDefaultSharedPreferences(getApplicationContext()).edit();
                edit.putString("phrase", phrase);
                edit.commit();
            }
        }

        return phrase;
    }

    /**
     * A positive count for the type makes it available. While the manager has no counts map yet,
     * only "reversi1" is offered: in that state "reversi" shows its maintenance marker and a
     * disabled button.
     */
    private boolean isGtypeAvailable(final String gtype) {
        final Integer n = (manager.gtypeCounts == null ? null : manager.gtypeCounts
                .get(gtype));
        if (n != null && n > 0) {
            return true;
        } else if (manager.gtypeCounts == null && gtype.equals("reversi1")) {
            return true;
        } else {
            return false;
        }
    }

    private void refreshButtons() {
        // Iterates the maintenance map, so only types with a marker are refreshed. Each key must
        // also be present in buttonsByGtype, or updateButtonState receives null.
        for (final Entry<String, Button> i : maintenanceButtonsByGtype.entrySet()) {
            final String gtype = i.getKey();
            final Button button = i.getValue();

            final boolean maintenance = !isGtypeAvailable(gtype);
            button.setVisibility(maintenance ? View.VISIBLE : View.INVISIBLE);

            updateButtonState(buttonsByGtype.get(gtype), maintenance ? 0 : 2);
        }
    }

    /**
     * The phrase is checked before anything is saved, so an invalid phrase leaves the stored type
     * untouched and only shows the requirements message.
     */
    private void startGame(final String gtype) {
        if (!isPhraseValid()) {
            showPhraseRequirements();
            return;
        }

        saveGtype(gtype);

        final Intent i = new Intent(this, GameActivity.class);
        i.putExtra("gtype", gtype);
        // getPhrase runs after validation here, so a phrase saved by this path has already passed
        // the check.
        i.putExtra("phrase", getPhrase());
        startActivity(i);
    }

    private void saveGtype(final String gtype) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString("gtype", gtype);
        editor.commit();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The listener is attached here and removed in onStop, so manager updates refresh the
        // buttons only while the screen is started.
        manager = SessionManager.getInstance();
        manager.addListener(this);
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Prefills the last saved phrase. The null check tolerates a layout without the phrase
        // field.
        final String phrase = preferences.getString("phrase", "");
        final EditText phraseInput = (EditText) findViewById(R.id.phrase_input);
        if (phraseInput != null) {
            phraseInput.setText(phrase);
        }

        refreshButtons();
    }

    @Override
    protected void onStop() {
        manager.removeListener(this);
        super.onStop();
    }

    @Override
    public void onLoginStarted(final SessionManager m) {
    }

    @Override
    public void onLoginSucceeded(final SessionManager m) {
    }

    @Override
    public void onLoginFailed(final SessionManager m, final String reason) {
    }

    @Override
    public void onLogoutStarted(final SessionManager m) {
    }

    /**
     * Type counts can change with any manager update, so availability is recomputed each time.
     */
    @Override
    public void onManagerUpdated(final SessionManager m) {
        refreshButtons();
    }

    @Override
    public void onUserChanged(final SessionManager m, final String user) {
    }

    @Override
    public void onNetworkChanged(final SessionManager m) {
    }

    @Override
    public void onMessage(final SessionManager m, final String type) {
    }

    @Override
    public void onSessionRefreshed(final SessionManager m) {
    }

    public void onClick1min(final View button1min) {
        startGame("reversi1");
    }

    public void onClick5min(final View button5min) {
        startGame("reversi");
    }

    /**
     * Passes the current phrase to the advanced settings screen, which also saves it when it is
     * non-empty. No phrase validation happens first on this path.
     */
    public void onClickAdvanced(final View button) {
        final Intent i = new Intent(this, FriendMatchSetting.class);
        i.putExtra("phrase", getPhrase());
        startActivity(i);
    }

    public void onClickHelp1m(final View title) {
        GameUtil.showMessage(this, R.string.about_1m);
    }

    public void onClickHelp5m(final View title) {
        GameUtil.showMessage(this, R.string.about_5m);
    }

    public void onClickMaintenance(final View title) {
        GameUtil.showMessage(this, R.string.maintenance);
    }

    public void onClickPhraseCheckbox(final View cb) {
        final CheckBox c = ((CheckBox) cb);
        final EditText phraseInput = (EditText) findViewById(R.id.phrase_input);
        // The phrase field and the advanced button share the checkbox's visibility.
        final int v = c.isChecked() ? View.VISIBLE : View.INVISIBLE;
        phraseInput.setVisibility(v);
        advancedButton.setVisibility(v);
        refreshButtons();
    }

    /**
     * Builds the lookup maps that refreshButtons needs before onStart first calls it. The
     * anonymous HashMap initialisers read button5min and button1min, so those fields must be
     * assigned above them.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_time_select);

        phraseCheckBox = (CheckBox) findViewById(R.id.phrase_checkbox);
        advancedButton = (Button) findViewById(R.id.advanced_button);
        button5min = (Button) findViewById(R.id.button_5min);
        button1min = (Button) findViewById(R.id.button_1min);
        buttonsByGtype = new HashMap<String, Button>() {
            {
                put("reversi", button5min);
                put("reversi1", button1min);
            }
        };
        maintenanceButtonsByGtype = new HashMap<String, Button>() {
            {
                put("reversi", (Button) findViewById(R.id.maintenance_5m));
                put("reversi1", (Button) findViewById(R.id.maintenance_1m));
            }
        };
    }
}
