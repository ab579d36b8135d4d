/*
 * Lets the player start one of two game types, "reversi" or "reversi1", optionally with a private
 * phrase, by launching GameActivity with the chosen type. While the screen is started it listens
 * to the shared ServerSession, and each session update rebuilds the button states from the
 * per-type counts the session holds. The two button maps share the same game-type keys, so
 * refreshButtons can pair each maintenance button with its real button. The phrase is kept in
 * default SharedPreferences and restored into the input on each start.
 */
package fm.wars.reversi;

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

import java.util.HashMap;
import java.util.Map;

public class TimeSelectActivity extends Activity implements ServerSession.SessionListener {
    private SharedPreferences prefs;
    private CheckBox phraseCheckbox;
    private Button button5min;
    private Button button1min;
    private ServerSession session;
    /**
     * Keyed by the same game-type strings as mainButtons; a type's maintenance button is shown
     * while that type is unavailable.
     */
    private Map<String, Button> maintenanceButtons;
    private Map<String, Button> mainButtons;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_time_select);
        phraseCheckbox = (CheckBox) findViewById(R.id.phrase_checkbox);
        button5min = (Button)findViewById(R.id.button_5min);
        button1min = (Button)findViewById(R.id.button_1min);

        // These anonymous HashMap subclasses fill themselves in their initializers, so the buttons
        // must already be looked up by findViewById above.
        mainButtons = new HashMap<String, Button>(){{
            put("reversi", button5min);
            put("reversi1", button1min);
        }};
        maintenanceButtons = new HashMap<String, Button>(){{
            put("reversi", (Button)findViewById(R.id.maintenance_5m));
            put("reversi1", (Button)findViewById(R.id.maintenance_1m));

            }};
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Registering here is paired with removal in onStop, so session updates reach this screen
        // only while it is started.
        session = ServerSession.getInstance();
        session.addListener(this);

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Restores the phrase last saved by getPhrase; the empty default leaves the input blank.
        String phrase = prefs.getString("phrase", "");
        EditText phraseInputView = (EditText)findViewById(R.id.phrase_input);
        if (phraseInputView != null) {
            phraseInputView.setText(phrase);
        }
        // Buttons are refreshed at once rather than waiting for the next onSessionUpdate, so they
        // match the session's current counts on every return to this screen.
        refreshButtons();
    }

    @Override
    protected void onStop() {
        session.removeListener(this);

        super.onStop();
    }

    private void saveGameType(String gtype) {
        SharedPreferences.Editor sp = prefs.edit();
        sp.putString("gtype", gtype);
        sp.commit();
    }

    private void startGame(String gtype) {
        // With the checkbox off, validation always passes and the game starts with an empty
        // phrase.
        if (!isPhraseValid()) {
            showPhraseRequirements();
            return;
        }

        // The type is stored under "gtype" before launching, and getPhrase below also stores the
        // phrase, so both preferences change only when a game actually starts.
        saveGameType(gtype);

        Intent intent = new Intent(this, GameActivity.class);
        intent.putExtra("gtype", gtype);
        intent.putExtra("phrase", getPhrase());
        startActivity(intent);
    }

    public void onClick5min(View view) {
        startGame("reversi");
    }

    public void onClick1min(View view) {
        startGame("reversi1");
    }

    public void onClickMaintenance(View view) {
        UiHelper.showMessage(this, R.string.maintenance);
    }

    public void onClickPhraseCheckbox(View view) {
        CheckBox checkbox = (CheckBox)view;
        EditText phraseInputView = (EditText) findViewById(R.id.phrase_input);
        // INVISIBLE rather than GONE keeps the input's space in the layout, so other views do not
        // shift when the box is toggled.
        if (checkbox.isChecked()) {
            phraseInputView.setVisibility(View.VISIBLE);
        } else {
            phraseInputView.setVisibility(View.INVISIBLE);
        }
    }

    private boolean isPhraseValid() {
        EditText phraseInputView = (EditText) findViewById(R.id.phrase_input);
        if (!phraseCheckbox.isChecked()) {
            return true;
        }
        String s = phraseInputView.getText().toString().trim();
        // The trimmed text must be letters and digits only: " ab1 " becomes "ab1" and passes,
        // while "ab-1" fails here.
        if (!s.matches("[0-9a-zA-Z]+")) {
            return false;
        }
        // Length must be 2 to 8 inclusive, so "a" and "abcdefghi" are both rejected.
        if (2 > s.length() || s.length() > 8) {
            return false;
        }
        return true;
    }

    private void showPhraseRequirements()
    {
        UiHelper.showMessage(this, R.string.phrase_requirements);
    }

    private String getPhrase() {
        EditText phraseInputView = (EditText) findViewById(R.id.phrase_input);
        if (!phraseCheckbox.isChecked()) {
            return "";
        }
        String s = phraseInputView.getText().toString().trim();
        // Storing the phrase here means onStart shows it again the next time this screen starts.
        if (s != null && s.length() > 0) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor sp = prefs.edit();
            sp.putString("phrase", s);
            sp.commit();
        }
        return s;
    }

    @Override
    public void onSessionConnected(ServerSession session) {

    }

    @Override
    public void onSessionError(ServerSession session, String error) {

    }

    @Override
    public void onSessionMessage(ServerSession serverSession, String message) {

    }

    @Override
    public void onSessionClosed(ServerSession serverSession) {

    }

    @Override
    public void onSessionNotice(ServerSession serverSession, String notice) {

    }

    @Override
    public void onSessionStateChanged(ServerSession session) {

    }

    @Override
    public void onSessionUpdate(ServerSession session)
    {
        refreshButtons();
    }

    private void updateButton(Button button, int count)
    {
        // Counts of 0 or 1 dim the button to quarter opacity. refreshButtons passes only 2 or 0,
        // so a button ends up either fully opaque and enabled or dimmed and disabled.
        if (count <= 1) {
            button.setAlpha(0.25f);
        }
        else {
            button.setAlpha(1.0f);
        }

        // Only a count of exactly zero disables the button; a count of 1 would stay clickable
        // though dimmed.
        if (count == 0) {
            button.setEnabled(false);
        } else {
            button.setEnabled(true);
        }
    }

    private boolean isAvailable(String gtype)
    {
        Integer count = null;
        // gtypeCounts may be null until the session has supplied counts; the lookup is skipped in
        // that case.
        if (session.gtypeCounts != null) {
            count = session.gtypeCounts.get(gtype);
        }
        // A type is available when its count is positive. With no counts at all, only "reversi1"
        // is treated as available. For example, counts {reversi=0, reversi1=3} make only
        // "reversi1" available, and a key missing from the map counts as unavailable.
        return  (count != null && count > 0) || session.gtypeCounts == null && gtype.equals("reversi1");
    }

    private void refreshButtons() {
        for (Map.Entry<String, Button> entry : this.maintenanceButtons.entrySet()) {
            String key = entry.getKey();
            Button maintenanceButton = entry.getValue();

            boolean isAvailable = isAvailable(key);
            // The maintenance button and the real button mirror each other: an available type
            // hides its maintenance button and gets count 2, and an unavailable one shows it and
            // gets 0.
            maintenanceButton.setVisibility(isAvailable ? View.INVISIBLE : View.VISIBLE);
            Button realButton = mainButtons.get(key);
            int n = isAvailable ? 2 : 0;
            updateButton(realButton, n);
        }
    }

    public void onClickHelp5m(View view) {
        UiHelper.showMessage(this, R.string.about_5m);

    }

    public void onClickHelp1m(View view) {
        UiHelper.showMessage(this, R.string.about_1m);
    }
}
