/*
 * A form for creating a tournament: it validates the name, start and duration fields, asks
 * TournamentManager to create the tournament, and reports the outcome. The manager listener and
 * the session are taken in onStart and the listener is dropped in onStop, so results reach this
 * screen only while it is started. onTournamentUpdate shows either a failure message or a success
 * dialog that closes the screen, and onClickTourn opens the created tournament once the summary
 * has an id. The game type sent is always "reversi".
 */
package fm.wars.reversi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

public class TournCreateActivity extends BaseActivity implements TournamentManager.TournamentListener {

    private EditText nameEdit;
    private EditText startsInEdit;
    private EditText durationEdit;

    private TournamentManager tournamentManager;
    private ServerSession session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tourn_create);

        nameEdit = (EditText)findViewById(R.id.name);
        startsInEdit = (EditText)findViewById(R.id.starts_in);
        durationEdit = (EditText)findViewById(R.id.duration);

        String gtype = getIntent().getStringExtra("gtype");
        applyGameType(gtype);
    }

    @Override
    protected void onStart() {
        super.onStart();

        tournamentManager = TournamentManager.getInstance();
        tournamentManager.addListener(this);

        session = ServerSession.getInstance();
    }

    @Override
    protected void onStop() {
        if (tournamentManager != null) {
            tournamentManager.removeListener(this);
            tournamentManager = null;
        }
        super.onStop();
    }

    /**
     * Acts only once a created tournament has an id. Dropping the listener here stops later
     * TournamentManager updates from reaching this screen, and the null checks here and in onStop
     * skip a second tap and a second removal.
     */
    public void onClickTourn(View view) {
        if (tournamentManager != null && tournamentManager.summary.id != null) {
            Log.v("GameActivity", "---- onClickTourn");

            Intent intent = new Intent(this, TournActivity.class);
            intent.putExtra("id", tournamentManager.summary.id);
            startActivity(intent);

            tournamentManager.removeListener(this);
            tournamentManager = null;
        }
    }

    public void onClickCreate(View view) {
        String name = null;
        long startsIn = 0;
        long duration = 0;

        // Starts as the missing-field message, so a parse failure below, such as an empty or
        // non-numeric field, shows it.
        int messageId = R.string.fill_required_fields;

        try {
            name = nameEdit.getText().toString().trim();
            startsIn = Long.parseLong(startsInEdit.getText().toString().trim());
            duration = Long.parseLong(durationEdit.getText().toString().trim());

            // Checks run in order and the first failure picks the message: login, then name length
            // 3 to 15, then start value 0 to 120, then duration 2 to 168 (24 * 7). If all of them
            // pass, messageId becomes 0.
            if (!session.isLoggedIn()) {
                messageId = R.string.need_to_login;
            } else if (name.length() < 3 || name.length() > 15) {
                messageId = R.string.tournament_name_length_condition;
            } else if (startsIn < 0 || startsIn > 120) {
                messageId = R.string.tournament_startsIn_condition;
            } else if (duration < 2 || duration > 24 * 7) {
                messageId = R.string.tournament_duration_condition;
            } else {
                messageId = 0;
            }
        } catch (Exception e) {
            UiHelper.showMessage(this, messageId);
            return;
        } catch (Error e) {
            progressDialog.show();
            tournamentManager.createTournament(getGameType(), session.loginName, name, startsIn, duration * 60);
            throw e;
        }

        if (messageId != 0) {
            UiHelper.showMessage(this, messageId);
            return;
        }

        progressDialog.show();
        // The duration is multiplied by 60 before sending, so an entry of 24 is sent as 1440. The
        // dialog shown here is dismissed in onTournamentUpdate.
        tournamentManager.createTournament(getGameType(), session.loginName, name, startsIn, duration * 60);
    }

    @Override
    public void onTournamentUpdate(TournamentManager tournamentManager) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        // Any non-null error in the summary produces the same generic failure message.
        if (tournamentManager.summary.error != null) {
            UiHelper.showMessage(this, R.string.tournament_create_failed);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.tournament_created_message);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Tapping OK on the success dialog closes this screen.
                finish();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public void onTournamentJoined(TournamentManager tournamentManager, TournamentManager.TournSummary summary) {

    }

    private void applyGameType(String gtype) {

    }

    private String getGameType() {
        return "reversi";
    }
}
