/*
 * Activity for a study menu: it shows the player's solving rating and win/loss record, shows the
 * remaining solving and run quotas, and launches the practice, plus, run, solving, history,
 * battle-map and leaderboard screens. While the activity is started it listens to HistoryManager:
 * onStart registers the listener, shows the progress dialog and requests the record, and
 * onRecordLoaded fills the labels. onStop closes the dialog and unregisters the listener. The run,
 * solving and history actions send a logged-out user to LoginActivity instead.
 */
package fm.wars.gomoku;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import fm.wars.reversi.BaseActivity;
import fm.wars.reversi.R;
import fm.wars.reversi.LoginActivity;

public class StudyMenuActivity extends BaseActivity implements HistoryManager.HistoryListener, InterstitialManager.InterstitialListener {

    TextView ratingView;
    TextView recordView;
    TextView quotaView;

    TextView runQuotaView;

    InterstitialManager quotaChecker;

    /**
     * Pushes the session's "reversi" solving quota into ServerManager before reading it back, so
     * the solving label shows the latest session value; the run label reads RunQuota directly.
     */
    void refreshQuotaViews() {
        ServerManager.getInstance().update(SessionManager.getInstance().getSolvingQuota("reversi"));
        quotaView.setText(this.getString(R.string.solving_remaining_quota_format, ServerManager.getInstance().getRemaining()));

        runQuotaView.setText(this.getString(R.string.solving_remaining_quota_format, RunQuota.getInstance().getRemaining()));
    }

    @Override
    public void onRecordLoaded(HistoryManager hm) {

        // Dismissed before the error check, so a result that carries an error still closes the
        // dialog but leaves the labels unchanged.
        progressDialog.dismiss();

        HistoryManager.SolvingResult result = hm.result;

        if(result.error == null) {
            int r = (int)result.rating;
            int h = (int)result.high;
            float gain = result.hiddenR;
            int w = result.win;
            int l = result.loss;

            String rstr = GameUtil.danLabel(this, GameUtil.rankOf(r), true);
            String hstr;
            if(gain > 0) {
                // The float half-gain is added to the rating, then truncated and rounded down to a
                // hundred. For example, r=1530 and gain=500 give 1530+250=1780, and
                // 1780/100*100=1700. That is above r, so the projection is shown if the player has
                // at least 10 wins.
                int er = (int)(r + gain / 2) / 100 * 100;
                // show the projected rating only once enough games have been won
                if (w >= 10 && gain >= 400 && er > r) {
                    hstr = "(" + this.getString(R.string.projected_rating_format, er) + ")";
                }
                else
                    hstr = GameUtil.getDefaultSuffix();
            }
            else
                hstr = String.format("(%s:%d)", this.getString(R.string.highest), h);

            ratingView.setText(rstr + " " + r + " " + hstr);


            // recordView

            String rate = GameUtil.formatWinRate(w, l, 0);
            String record_str = this.getString(R.string.win_loss_ratio_format, w, l, rate);

            recordView.setText(record_str);
        }
    }

    @Override
    public void onRecordFailed(HistoryManager hm) {
    }

    public void onClickPractice(View v) {
        Intent intent = new Intent(this, PracticeActivity.class);
        startActivity(intent);
    }

    public void onClickPlus(View v) {
        Intent intent = new Intent(this, PlusActivity.class);
        startActivity(intent);
    }

    public void onClickRun(View v) {
        if(!SessionManager.getInstance().isLoggedIn()) {
            Intent intent = new Intent(this, LoginActivity.class);
            this.startActivity(intent);

            return;
        }

        // With zero or fewer runs left, only an alert is shown; otherwise the user must confirm
        // before a run starts.
        int q = RunQuota.getInstance().getRemaining();
        if(q <= 0) {
            GameUtil.showAlert(StudyMenuActivity.this, R.string.solving_run_game_title, this.getString(R.string.see_you_tomorrow));
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(R.string.solving_run_game_title);
            builder.setMessage(R.string.solving_run_start);
            final StudyMenuActivity activity = this;
            builder.setPositiveButton(R.string.start, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Quota is taken only when the user presses start, just before RunGameActivity
                    // opens; pressing back costs nothing.
                    RunQuota.getInstance().consume();

                    Intent intent = new Intent(activity, RunGameActivity.class);
                    startActivity(intent);
                }
            });
            builder.setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            AlertDialog alert = builder.create();
            alert.show();

        }
    }

    public void onClickSolving(View v) {
        if(SessionManager.getInstance().isLoggedIn()) {
            // Solving uses the ServerManager quota, which is separate from RunQuota.
            int q = ServerManager.getInstance().getRemaining();
            if (q <= 0) {
                // With no quota left, control passes to quotaChecker; this activity is its
                // listener, and onQuotaReset below resets the count and redraws both labels.
                quotaChecker.show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(R.string.solving_game_title);
                builder.setMessage(R.string.solving_start);
                final StudyMenuActivity activity = this;
                builder.setPositiveButton(R.string.start, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // Marked before the game so the record counts as stale; when the user
                        // comes back, onStart calls loadRecord again for the same user and type.
                        HistoryManager.getInstance().markDirty(SessionManager.getInstance().userId, "reversi");  // dirty record update

                        // Like the run flow, the quota is taken only on confirmation.
                        ServerManager.getInstance().consume();

                        Intent intent = new Intent(activity, SolvingActivity.class);
                        startActivity(intent);
                    }
                });
                builder.setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
        else {
            Intent intent = new Intent(this, LoginActivity.class);
            this.startActivity(intent);
        }
    }

    public void onClickSolvingHistory(View v) {
        if(!SessionManager.getInstance().isLoggedIn()) {
            Intent intent = new Intent(this, LoginActivity.class);
            this.startActivity(intent);
            return;
        }

        Intent intent = new Intent(this, SolvingHistoryActivity.class);
        // The history screen gets the user id and game type "reversi" as extras.
        intent.putExtra("id", SessionManager.getInstance().userId);
        intent.putExtra("gtype","reversi");

        startActivity(intent);
    }

    public void onClickBattleMap(View v) {
        Intent intent = new Intent(this, BattleMapActivity.class);
        startActivity(intent);
    }

    public void onClickSolvingLeaderBoard(View v) {
        Intent intent = new Intent(this, SolvingRankingActivity.class);
        startActivity(intent);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android requires window features to be requested before setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_study_menu);

        ratingView = (TextView)findViewById(R.id.solving_rating_view);
        recordView = (TextView)findViewById(R.id.solving_record_view);

        quotaView = (TextView)findViewById(R.id.quota_view);
        runQuotaView = (TextView)findViewById(R.id.run_quota_view);
        quotaChecker = new InterstitialManager(this, 20);

        AdView mAdView = (AdView) findViewById(R.id.adView);
        // Sets the banner's height to the smart-banner height in pixels for this screen before any
        // ad is loaded.
        ViewGroup.LayoutParams gp = mAdView.getLayoutParams();
        gp.height = com.google.android.gms.ads.AdSize.SMART_BANNER.getHeightInPixels(this);
        mAdView.setLayoutParams(gp);

        AdRequestBuilder adHelper = new AdRequestBuilder(this);
        // The ad request is built and sent only when the helper allows it; otherwise the view
        // stays empty.
        if(adHelper.shouldLoad()) {
            mAdView.loadAd(adHelper.build());
        }
    }

    protected void onStart() {
        super.onStart();

        // Paired with removeListener in onStop, so record callbacks reach the activity only while
        // it is started.
        HistoryManager.getInstance().addListener(this);

        if(SessionManager.getInstance().isLoggedIn()) {
            // The dialog is shown only when a load is actually requested, since onRecordLoaded is
            // what dismisses it.
            progressDialog.show();

            HistoryManager.getInstance().loadRecord(SessionManager.getInstance().userId, "reversi");
        }

        // Runs whether or not the user is logged in, so the quota labels are filled on every
        // start.
        refreshQuotaViews();
    }

    protected void onStop() {
        // Dismissed in case the stop comes before the record has loaded.
        if(progressDialog != null)
            progressDialog.dismiss();

        HistoryManager.getInstance().removeListener(this);

        super.onStop();
    }

    @Override
    public void onQuotaReset() {
        // Resets the ServerManager quota, then refreshQuotaViews writes the session value into it
        // again and redraws.
        ServerManager.getInstance().reset();

        refreshQuotaViews();
    }
}
