/*
 * Shows one tournament, identified by the "id" intent extra: its game type, rules, schedule and a
 * paged list of entrants. A logged-in player can also enter it. Requests go through the shared
 * TournManager: loadPage writes the index to pageView and asks for that page, and
 * onTournamentLoaded fills the header, buttons and list from the manager's info. onEntered reports
 * the result of an entry and reloads from 0 on success. pageView's text is the only stored index,
 * which onStart reads to reload. Entrant rows are slash-separated strings, split by both the
 * adapter and the item click handler, and a banner ad is added to the ad block when the ad builder
 * allows it.
 */
package fm.wars.gomoku;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import fm.wars.reversi.BaseListActivity;
import fm.wars.reversi.R;
import fm.wars.reversi.UserActivity;

public class TournActivity extends BaseListActivity implements
        TournManager.TournManagerListener {
    TextView gtypeView;
    TextView nameView;
    TextView styleView;
    TextView style2View;
    TextView pageView;
    TextView scheduleView;
    TextView rankInfoView;
    TextView enterView;
    Button firstButton;
    Button prevButton;
    Button nextButton;
    private TournManager tournament;
    String gtype;
    private TournamentUserAdapter adapter;
    private SessionManager manager;
    private AdView adView;

    /**
     * Reads back the index that loadPage last wrote. The text, including the layout's initial
     * value, must hold an integer, or parseInt throws when onStart reloads.
     */
    private int getPageIndex() {
        return Integer.parseInt(pageView.getText().toString());
    }

    private void loadPage(final int page) {
        progressDialog.show();

        pageView.setText("" + page);

        final String id = getIntent().getStringExtra("id");
        // The player's name is sent only when logged in; otherwise null is passed.
        tournament.requestPage(id, page,
                manager.isLoggedIn() ? manager.userName : null);
    }

    /**
     * The message resource takes one argument, the formatted duration.
     */
    private void showTimeInfo(final long scheduledTime, final int messageId) {
        scheduleView.setText(getString(messageId,
                GameUtil.formatDuration(scheduledTime)));
    }

    @Override
    public void onEntered(final TournManager t, final TournManager.TournInfo i) {
        progressDialog.dismiss();

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);

        String message = null;
        // An error replaces the success text. Otherwise the message names the tournament and game
        // type and adds a note when bit 0 of style is set.
        if (i.error != null) {
            message = GameUtil.getErrorMessage(this, i.error);
        } else {
            final String gtype = GameTypes.displayName(this, i.gtype);
            message = getString(R.string.tournament_partake_success_format,
                    GameUtil.formatTournamentName(this, i.name, i.gtype), gtype);
            // Bit 0 of style marks a non-rated tournament, the same test onTournamentLoaded uses.
            if ((i.style & 1) != 0) {
                message += "\n"
                        + getString(R.string.tournament_is_none_rated);
            }
        }

        // Copied into a final local so the dialog's click handler can read it.
        final String error = i.error;

        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog,
                    final int which) {
                if (error == null) {
                    // After a successful entry, reloads from 0 so the entrant list and the enter
                    // prompt reflect it.
                    loadPage(0);
                }
            }
        });
        builder.create();
        builder.show();
    }

    public void onClickEnter(final View view) {
        if (tournament != null) {
            progressDialog.show();
            // Enters the currently loaded tournament by its info id under the session's user name.
            // onEntered dismisses the spinner.
            tournament.enter(tournament.info.id, manager.userName);
        }
    }

    public void onClickFirst(final View view) {
        // from, to and n come from the last loaded info. First and prev act only when the current
        // view does not start at 0.
        if (tournament.info.from > 0) {
            loadPage(0);
        }
    }

    public void onClickNext(final View view) {
        // The value handed to loadPage is a row offset taken from info.to: with from 10, to 20 and
        // n 35, it requests 20.
        if (tournament.info.to < tournament.info.n) {
            loadPage(tournament.info.to);
        }
    }

    public void onClickPrev(final View view) {
        if (tournament.info.from > 0) {
            // Steps back ten rows, clamped at zero: from 5 gives -5, so 0 is requested.
            final int from = tournament.info.from - 10;
            loadPage(from < 0 ? 0 : from);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_tourn);

        manager = SessionManager.getInstance();

        tournament = TournManager.getInstance();
        tournament.addListener(this);
        gtypeView = (TextView) findViewById(R.id.gtype);
        nameView = (TextView) findViewById(R.id.name);
        styleView = (TextView) findViewById(R.id.style);
        style2View = (TextView) findViewById(R.id.style2);
        scheduleView = (TextView) findViewById(R.id.schedule);
        rankInfoView = (TextView) findViewById(R.id.rank_info);
        enterView = (TextView) findViewById(R.id.enter);
        firstButton = (Button) findViewById(R.id.first_button);
        prevButton = (Button) findViewById(R.id.prev_button);
        nextButton = (Button) findViewById(R.id.next_button);
        pageView = (TextView) findViewById(R.id.pageView);

        adapter = new TournamentUserAdapter(this, R.layout.tourn_users_list_row);
        setListAdapter(adapter);

        final ListView listView = getListView();
        listView.setItemsCanFocus(true);
        listView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Items are strings of the form name/rating/wins/losses/draws/status. Only the
                // first field is needed here; it is lower-cased as the profile id and sent with
                // the tournament's game type.
                final String item = (String) parent.getAdapter().getItem(position);
                // A limit of -1 keeps trailing empty fields, so field indexes stay aligned.
                final String[] fields = item.split("/", -1);
                final String userName = fields[0];
                final Intent i = new Intent(TournActivity.this, UserActivity.class);
                i.putExtra("gtype", tournament.info.gtype);
                i.putExtra("id", userName.toLowerCase());
                startActivity(i);
            }
        });

        final FrameLayout adBlock = (FrameLayout) findViewById(R.id.ad_block);

        // Create an ad.
        adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        adView.setAdSize(AdSize.SMART_BANNER);

        adBlock.addView(adView);
        // Resize the FrameLayout to fit the ad
        ViewGroup.LayoutParams params = adBlock.getLayoutParams();
        // The frame's height is set to the smart banner's pixel height for this context before any
        // ad is requested.
        params.height = AdSize.SMART_BANNER.getHeightInPixels(this);
        adBlock.setLayoutParams(params);

        final AdRequestBuilder adRequestBuilder = new AdRequestBuilder(this);
        // An ad is requested only when AdRequestBuilder.shouldLoad allows it; otherwise the empty
        // view stays in its sized frame.
        if(adRequestBuilder.shouldLoad()) {
            adView.loadAd(adRequestBuilder.build());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Fetched again because onStop clears the field. The reload uses the index last written to
        // pageView.
        tournament = TournManager.getInstance();
        tournament.addListener(this);
        loadPage(getPageIndex());
    }

    @Override
    protected void onStop() {
        tournament.removeListener(this);
        // With the field cleared, onClickEnter does nothing while the activity is stopped.
        tournament = null;

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        super.onStop();
    }

    @Override
    public void onTournamentLoaded(final TournManager t) {
        progressDialog.dismiss();

        gtype = t.info.gtype;

        gtypeView.setText(GameTypes.displayName(this, gtype));

        final String tournamentName = GameUtil.formatTournamentName(this,
                t.info.name, gtype);
        nameView.setText(tournamentName);

        if ((t.info.style & 1) != 0) {
            styleView.setText(R.string.tournament_style_none_rated);
            styleView.setVisibility(View.VISIBLE);
        } else {
            styleView.setVisibility(View.INVISIBLE);
        }

        if (t.info.minR > 0 || t.info.maxR > 0) {
            style2View.setVisibility(View.VISIBLE);
            style2View.setText(GameUtil.formatRatingRange(t.info.minR,
                    t.info.maxR, "R"));
        } else {
            style2View.setVisibility(View.INVISIBLE);
        }

        final int n = t.info.n;
        final int from = t.info.from;
        // to is clamped to n for the buttons and the summary. With n 35, from 30 and to 40, to
        // becomes 35, the summary gets 35, 31 and 35, and next is disabled.
        final int to = t.info.to > n ? n : t.info.to;

        firstButton.setEnabled(from > 0);
        prevButton.setEnabled(from > 0);
        nextButton.setEnabled(to < n);

        final String rankInfo = getString(R.string.ranking_among_format,
                n, from + 1, to);
        rankInfoView.setText(rankInfo);

        adapter.clear();
        for (int i = 0; i < t.info.users.length; ++i) {
            adapter.add(t.info.users[i]);
        }

        // The enter prompt shows only for a logged-in player whose name is not already set in the
        // info, and only while the tournament has not ended.
        boolean enter = manager.isLoggedIn();
        if (t.info.userName != null) {
            enter = false;
        }

        // A negative end means the tournament has ended. A positive start means it has not begun,
        // so the start countdown shows; otherwise the end countdown shows.
        if (t.info.end < 0) {
            scheduleView.setText(R.string.tournament_has_ended);
            enter = false;
        } else if (t.info.start > 0) {
            showTimeInfo(t.info.start, R.string.tournament_starts_in_format);
        } else {
            showTimeInfo(t.info.end, R.string.tournament_ends_in_format);
        }

        enterView.setVisibility(enter ? View.VISIBLE : View.INVISIBLE);
    }

    private static class TournamentUserRowHolder {
        TextView rank;
        TextView name;
        TextView rating;
        TextView winLoss;
    }

    private class TournamentUserAdapter extends ArrayAdapter<String> {
        private int rowLayout;

        public TournamentUserAdapter(final Context context, final int rowLayout) {
            super(context, rowLayout);
            this.rowLayout = rowLayout;
        }

        @Override
        public View getView(final int position, final View convertView,
                final ViewGroup parent) {
            TournamentUserRowHolder holder;
            final String item = getItem(position);
            // Each entry needs at least six slash-separated fields, with integer wins, losses and
            // draws, or indexing or parsing throws.
            final String[] fields = item.split("/", -1);
            final String userName = fields[0];
            final String rating = fields[1];
            final int wins = Integer.parseInt(fields[2]);
            final int losses = Integer.parseInt(fields[3]);
            final int draws = Integer.parseInt(fields[4]);
            final String status = fields[5];

            View v = convertView;

            if (v == null) {
                final LayoutInflater vi = (LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(rowLayout, null);
                holder = new TournamentUserRowHolder();
                holder.rank = (TextView) v.findViewById(R.id.rank);
                holder.name = (TextView) v.findViewById(R.id.name);
                holder.rating = (TextView) v.findViewById(R.id.rating);
                holder.winLoss = (TextView) v.findViewById(R.id.win_loss);

                v.setTag(holder);
            } else {
                holder = (TournamentUserRowHolder) v.getTag();
            }

            // Rank is offset by the page's from index: with from 10, position 2 shows "13.".
            final int rank = tournament.info.from + position + 1;
            holder.rank.setText(rank + ".");
            holder.name.setText(userName);
            holder.rating.setText(rating);

            // win_loss_format takes wins, losses, draws and GameUtil's formatted win rate, in that
            // order.
            holder.winLoss.setText(getString(R.string.win_loss_format, wins,
                    losses, draws, GameUtil.formatWinRate(wins, losses, draws)));

            return v;
        }
    }
}
