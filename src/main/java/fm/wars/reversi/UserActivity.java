/*
 * Shows one user's name, rating and rank from the shared ScoreService record and opens related
 * screens from that record. The screen listens only between onStart and onStop and reloads on
 * every start, since the shared record may by then hold another user. Until an answer arrives the
 * record is null and each link does nothing.
 */
package fm.wars.reversi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * A user's page for one game type (extras "gtype" and "id"): name, rating and rank, loaded through
 * ScoreService, with links to the details, recent games and tournament.
 */
public class UserActivity extends Activity implements ScoreService.ScoreListener {

    private ScoreService scores;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);
        scores = ScoreService.getInstance();
    }

    /** Loads in onStart, as a page shown again after another user's page holds that user. */
    @Override
    protected void onStart() {
        super.onStart();
        scores.addListener(this);
        scores.load(getIntent().getStringExtra("gtype"), getIntent().getStringExtra("id"));
    }

    @Override
    protected void onStop() {
        scores.removeListener(this);
        super.onStop();
    }

    @Override
    public void onStatsChanged(ScoreService service) {
        ScoreService.UserStats user = service.user;
        // A null user, while loading or after a failure, leaves the current texts as they are; the
        // rating is cut to an int for display, so 1650.9 shows as 1650.
        if (user == null) return;
        ((TextView) findViewById(R.id.name)).setText(user.name);
        ((TextView) findViewById(R.id.rating))
                .setText(getString(R.string.user_rating_format, (int) user.rating));
        ((TextView) findViewById(R.id.rank)).setText(getString(R.string.user_rank_format, user.rank));
    }

    /** The links wait for the user to be loaded. */
    public void onClickDetail(View v) {
        // UserDetailActivity gets no extras and reads the same shared ScoreService record, which
        // is why this link needs the record loaded.
        if (scores.user != null) startActivity(new Intent(this, UserDetailActivity.class));
    }

    public void onClickGames(View v) {
        if (scores.user == null) return;
        Intent intent = new Intent(this, RecentGamesActivity.class);
        // The extras come from the loaded record, not from this screen's intent, so they match
        // what the server returned.
        intent.putExtra("gtype", scores.user.gtype);
        intent.putExtra("id", scores.user.id);
        intent.putExtra("name", scores.user.name);
        startActivity(intent);
    }

    public void onClickTourn(View v) {
        if (scores.user == null) return;
        Intent intent = new Intent(this, CurrentTournActivity.class);
        intent.putExtra("userName", scores.user.name);
        intent.putExtra("gtype", scores.user.gtype);
        startActivity(intent);
    }
}
