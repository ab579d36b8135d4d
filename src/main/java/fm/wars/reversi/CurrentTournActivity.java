/*
 * Shows the user's current tournament summary. onStart registers with the shared TournamentManager
 * and asks it to fetch the tournament for the "userName" extra; onTournamentChanged then dismisses
 * the spinner and fills the name, rating, rank, win/loss and schedule labels from manager.summary.
 * The same callback decides whether the create button is enabled and whether the forward arrow to
 * TournActivity is shown. onStop unregisters and drops the manager, so tournament callbacks only
 * arrive between onStart and onStop, while the banner ad follows the pause, resume and destroy
 * callbacks.
 */
package fm.wars.reversi;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * The tournament page for the user.
 *
 * This is the "top" page of the tournament UI, containing:
 *    a summary of the user's tournament stats
 *    navigation forward to the TournActivity (tournament details)
 *    navigation forward to the TournsListActivity (tournament list for selection)
 *    navigation forward to the TournCreateActivity (create new tournament)
 */

public class CurrentTournActivity extends BaseActivity
                                  implements TournamentManager.TournamentListener {

    private AdView adView;

    private AccountManager accountManager;
    private TournamentManager tournamentManager;

    private TextView latestTournamentLabel;
    private TextView nameLabel;
    private TextView scheduleLabel;
    private TextView ratingLabel;
    private TextView positionLabel;
    private TextView winLossLabel;

    private ImageView forwardButton;
    private Button createButton;

    private String userName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features have to be requested before setContentView installs the content;
        // requesting one afterwards throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_current_tourn);

        FrameLayout adBlock = (FrameLayout) findViewById(R.id.ad_block);

        adView = new AdView(this);
        adView.setAdUnitId("YOUR_CURRENT_TOURN_AD_UNIT_ID");
        adView.setAdSize(AdSize.LARGE_BANNER);

        adBlock.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        Intent intent = getIntent();
        String type = intent.getStringExtra("gtype");
        setGameType(type);
        // Used only for the heading below; loadTournament reads the same extra again on each
        // start.
        userName = intent.getStringExtra("userName");

        latestTournamentLabel = (TextView) findViewById(R.id.latest_tournament_label);
        nameLabel             = (TextView) findViewById(R.id.name);
        scheduleLabel         = (TextView) findViewById(R.id.schedule);
        ratingLabel           = (TextView) findViewById(R.id.rating);
        positionLabel         = (TextView) findViewById(R.id.position);
        winLossLabel          = (TextView) findViewById(R.id.win_loss);
        forwardButton         = (ImageView) findViewById(R.id.forward_button);

        createButton          = (Button) findViewById(R.id.create_button);

        latestTournamentLabel.setText(getString(R.string.latest_tournament_format, userName));
    }

    @Override
    public void onPause() {
        // The ad is paused before the activity itself pauses and resumed only after it has
        // resumed.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
            // Nulling the view makes the guards in onPause and onResume skip it from here on.
            adView = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        accountManager = AccountManager.getInstance();
        tournamentManager = TournamentManager.getInstance();

        // Registered on every start and removed in onStop, so each visible period has exactly one
        // registration.
        tournamentManager.addListener(this);

        String gtype = getGameType();
        loadTournament(gtype);
    }

    @Override
    protected void onStop() {
        if (tournamentManager != null) {
            tournamentManager.removeListener(this);
            // A fresh instance is fetched in onStart, so a restart registers again.
            tournamentManager = null;
        }
        super.onStop();
    }

    public void onClickTourn(View view) {
        // Without a tournament id there is nothing to open, so the tap is ignored.
        if (tournamentManager.summary.id != null) {
            Log.v("CurrentTournActivity", "---- onClickTourn");
            Intent intent = new Intent(this, TournActivity.class);
            intent.putExtra("id", tournamentManager.summary.id);
            startActivity(intent);
        }
    }

    public void onClickOngoing(View view) {
        Intent intent = new Intent(this, fm.wars.gomoku.TournsListActivity.class);
        intent.putExtra("gtype", getGameType());
        startActivity(intent);
    }

    public void onClickCreate(View view) {
        Intent intent = new Intent(this, TournCreateActivity.class);
        intent.putExtra("gtype", getGameType());
        startActivity(intent);
    }

    private void loadTournament(String gtype) {
        Intent intent = getIntent();
        String userName = intent.getStringExtra("userName");
        // With no user name no fetch is made and no spinner is shown, so the labels and the create
        // button keep their layout defaults.
        if (userName == null) {
            return;
        }

        tournamentManager.fetchTournament(gtype, userName);

        // The spinner comes from the inherited progressDialog and is dismissed when
        // onTournamentChanged arrives.
        progressDialog.show();
    }

    @Override
    public void onTournamentChanged(TournamentManager manager) {

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        // Cleared first so values from an earlier summary don't remain when the new one fills
        // fewer labels.
        scheduleLabel.setText("");
        ratingLabel.setText("");
        positionLabel.setText("");
        winLossLabel.setText("");
        // The create button is enabled only when logged in and either not in a tournament or in
        // one whose end is negative.
        Boolean canCreate = true;
        if (!accountManager.isLoggedIn()) { // Not logged in
            canCreate = false;
        }
        if (manager.summary.error == null || manager.summary.error.length() == 0) { // in tournament
            // The score is "rating/win/loss/draw": "1650/12/5/1" gives rating "1650" with 12 wins,
            // 5 losses and 1 draw. Fewer than four fields or non-numeric counts throw here.
            String[] vals = manager.summary.score.split("/");
            String rating = vals[0];
            int win = Integer.parseInt(vals[1]);
            int loss = Integer.parseInt(vals[2]);
            int draw = Integer.parseInt(vals[3]);
            nameLabel.setText(UiHelper.formatTournamentName(CurrentTournActivity.this, manager.summary.name, manager.summary.gtype));
            ratingLabel.setText(rating);
            // The rank is zero-based, so rank 0 with n of 30 shows position 1 of 30.
            positionLabel.setText(getString(R.string.position_among_format, manager.summary.rank + 1, manager.summary.n));
            winLossLabel.setText(getString(R.string.win_loss_format, win, loss, draw,
                                      UiHelper.formatWinRate(win, loss, draw)));
            long start = manager.summary.start;
            long end = manager.summary.end;
            // The summary has to belong to the logged-in user, so viewing another user's running
            // tournament does not block creation by itself.
            if (end >= 0 && manager.summary.userName.equals(accountManager.userName)) { // already in a running tournament, disable create
                canCreate = false;
            }

            // A negative end means finished; otherwise a start of zero or less means it is under
            // way and counts down end, and a positive start counts down to the start. For example,
            // start 0 and end 3600 use the "ends in" text with formatDuration(3600). The two
            // running cases disable creation for any user.
            if (end < 0) {
                scheduleLabel.setText(R.string.tournament_has_ended);
            } else if (start <= 0) {
                canCreate = false;
                showCountdown(end, R.string.tournament_ends_in_format);
            } else {
                canCreate = false;
                showCountdown(start, R.string.tournament_starts_in_format);
            }
            // The arrow shows only when a tournament is shown; onClickTourn still checks the id.
            forwardButton.setVisibility(View.VISIBLE);
        } else {
            nameLabel.setText(R.string.not_in_tournament);
            forwardButton.setVisibility(View.INVISIBLE);
        }

        createButton.setEnabled(canCreate);
    }

    private void showCountdown(long time, int formatStringId) {
        // The time value is passed unchanged to UiHelper.formatDuration and inserted into the
        // chosen format string.
        scheduleLabel.setText(getString(formatStringId, UiHelper.formatDuration(time)));
    }

    private void setGameType(String s) {
    }

    private String getGameType() {
        // Fixed value, passed as the "gtype" extra to the list and create screens and to
        // fetchTournament.
        return "reversi";
    }
}
