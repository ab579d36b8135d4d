/*
 * Displays the tournament named by the "id" intent extra: its game type, name, rating limits,
 * schedule, a page of participants, and an enter control. Pages are requested from the shared
 * TournamentManager by starting offset, and onTournamentUpdate redraws the screen from the
 * manager's summary, including which navigation buttons are enabled. Entering calls
 * joinTournament, and the reply arrives in onTournamentJoined as a dialog that reloads from offset
 * 0 after a successful join. Participant rows are slash-separated strings that both the adapter
 * and the item click handler split. A banner ad view is added to the ad block frame.
 */
package fm.wars.reversi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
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

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class TournActivity extends BaseListActivity implements TournamentManager.TournamentListener {
    TextView gtypeView;
    TextView styleView;
    TextView style2View;
    TextView nameView;
    TextView scheduleView;
    TextView rankInfoView;
    TextView enterView;
    Button firstButton;
    Button prevButton;
    Button nextButton;
    TextView pageView;
    String gtype;
    private TournUsersAdapter adapter;
    private TournamentManager tournamentManager;
    private AdView adView;
    private ServerSession session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_tourn);

        session = ServerSession.getInstance();
        tournamentManager = TournamentManager.getInstance();
        tournamentManager.addListener(this);

        gtypeView = (TextView)findViewById(R.id.gtype);
        nameView = (TextView)findViewById(R.id.name);
        styleView = (TextView)findViewById(R.id.style);
        style2View = (TextView)findViewById(R.id.style2);
        scheduleView = (TextView)findViewById(R.id.schedule);
        rankInfoView = (TextView)findViewById(R.id.rank_info);
        enterView = (TextView)findViewById(R.id.enter);
        firstButton = (Button)findViewById(R.id.first_button);
        prevButton = (Button)findViewById(R.id.prev_button);
        nextButton = (Button)findViewById(R.id.next_button);
        pageView = (TextView)findViewById(R.id.pageView);

        adapter = new TournUsersAdapter(this, R.layout.tourn_users_list_row);
        setListAdapter(adapter);

        ListView lv = getListView();
        lv.setItemsCanFocus(true);
        // The user name is the text before the first slash in the item. It is lowercased to form
        // the user id and paired with the tournament's game type from the current summary.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long l) {
                String item = ((String)parent.getAdapter().getItem(i));
                String[] parts = item.split("/", -1);
                String userName = parts[0];

                Intent intent = new Intent(TournActivity.this, UserActivity.class);
                intent.putExtra("gtype", tournamentManager.summary.gtype);
                intent.putExtra("id", userName.toLowerCase());
                startActivity(intent);
            }
        });

        FrameLayout adParent = (FrameLayout)findViewById(R.id.ad_block);
        adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        adView.setAdSize(AdSize.BANNER);
        adParent.addView(adView);


        // Sets the frame height to the banner height in pixels so the frame is sized for the ad.
        ViewGroup.LayoutParams lp = adParent.getLayoutParams();
        lp.height = AdSize.BANNER.getHeightInPixels(this);
        adParent.setLayoutParams(lp);

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Fetches the manager again because onStop nulls it, then reloads the offset shown in
        // pageView, so the data is refreshed each time the screen becomes visible.
        tournamentManager = TournamentManager.getInstance();
        tournamentManager.addListener(this);
        loadPage(currentPage());
    }

    @Override
    protected void onStop() {
        tournamentManager.removeListener(this);
        tournamentManager = null;

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        super.onStop();
    }

    public void onClickEnter(View view) {
        if (tournamentManager != null) {
            progressDialog.show();
            // The reply comes back through onTournamentJoined, which dismisses the dialog shown
            // here.
            tournamentManager.joinTournament(tournamentManager.summary.id, session.loginName);
        }
    }

    public void onClickFirst(View view) {
        // Page values are participant offsets, not page numbers. First reloads offset 0 only when
        // the current offset is already past it.
        if (tournamentManager.summary.from > 0) {
            loadPage(0);
        }
    }

    public void onClickPrev(View view) {
        if (tournamentManager.summary.from > 0) {
            // Steps back ten entries and clamps at zero: from 20 it loads 10, and from 5 it loads
            // 0.
            int page = tournamentManager.summary.from - 10;
            if (page < 0) {
                page = 0;
            }
            loadPage(page);
        }
    }

    public void onClickNext(View view) {
        if (tournamentManager.summary.to < tournamentManager.summary.n) {
            // Next starts at the summary's end offset: with to 30 and n 45 it loads offset 30.
            int page = tournamentManager.summary.to;
            loadPage(page);
        }
    }

    private void loadPage(int page) {
        progressDialog.show();

        // The requested offset is written to pageView, and currentPage later parses it back, so
        // pageView is the only record of which offset is showing.
        pageView.setText("" + page);

        String id = getIntent().getStringExtra("id");

        // The login name is sent only when logged in; otherwise null is passed.
        tournamentManager.loadTournament(id, page, session.isLoggedIn() ? session.loginName : null);
    }

    private int currentPage() {
        // Throws NumberFormatException if pageView does not hold an integer; each loadPage call
        // writes a number into it.
        return Integer.parseInt(pageView.getText().toString());
    }

    private void showSchedule(long diff, int id) {
        String s = UiHelper.formatDuration(diff);
        String text = getString(id, s);
        scheduleView.setText(text);
    }

    @Override
    public void onTournamentUpdate(TournamentManager tournamentManager) {
        progressDialog.dismiss();

        gtype = tournamentManager.summary.gtype;
        gtypeView.setText(UiHelper.gameTypeName(this, gtype));

        String s = UiHelper.formatTournamentName(this, tournamentManager.summary.name, gtype);
        nameView.setText(s);

        // bit 0 of the style marks a tournament that is not rated
        if ((tournamentManager.summary.style & 1) != 0) {
            styleView.setText(R.string.tournament_style_none_rated);
            styleView.setVisibility(View.VISIBLE);
        } else {
            styleView.setVisibility(View.INVISIBLE);
        }
        // The rating range line is hidden when both bounds are zero or below; otherwise both
        // bounds are formatted with the "R" label.
        if (tournamentManager.summary.minR <= 0 && tournamentManager.summary.maxR <= 0) {
            style2View.setVisibility(View.INVISIBLE);
        } else {
            style2View.setVisibility(View.VISIBLE);
            style2View.setText(UiHelper.formatRatingRange(tournamentManager.summary.minR, tournamentManager.summary.maxR, "R"));
        }

        int count = tournamentManager.summary.n;
        int from = tournamentManager.summary.from;
        // The end offset is capped at the participant count. With n 25, from 20 and to 30, to
        // becomes 25, the info reads 21 to 25 of 25, and next is disabled.
        int to = tournamentManager.summary.to > count ? count: tournamentManager.summary.to;

        firstButton.setEnabled(from > 0);
        prevButton.setEnabled(from > 0);
        nextButton.setEnabled(to < count);

        rankInfoView.setText(getString(R.string.ranking_among_format, count, from + 1, to));

        adapter.clear();
        for (int i = 0; i < tournamentManager.summary.users.length; ++i) {
            adapter.add(tournamentManager.summary.users[i]);
        }

        // Enter is offered only to a logged-in user. A non-null userName in the summary hides it,
        // and so does a tournament that has ended.
        boolean enterEnabled = session.isLoggedIn();

        if (tournamentManager.summary.userName != null) {
            enterEnabled = false;
        }

        long start = tournamentManager.summary.start;
        long end = tournamentManager.summary.end;

        // A negative end means the tournament has ended. A start of zero or less means it is
        // running, and end is shown as the time remaining. Otherwise start is shown as the time
        // until it begins.
        if (end < 0) {
            scheduleView.setText(R.string.tournament_has_ended);
            enterEnabled = false;
        } else if (start <= 0) {
            showSchedule(end, R.string.tournament_ends_in_format);
        } else {
            showSchedule(start, R.string.tournament_starts_in_format);
        }

        enterView.setVisibility(enterEnabled ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onTournamentJoined(TournamentManager tournamentManager, TournamentManager.TournSummary summary) {
        progressDialog.dismiss();

        final String error = summary.error;

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);

        String message;
        if (error != null) {
            message = UiHelper.getErrorMessage(this, error);
        } else {
            String gtypeName = UiHelper.gameTypeName(this, summary.gtype);
            message = getString(R.string.tournament_partake_success_format, UiHelper.formatTournamentName(this, summary.name, summary.gtype), gtypeName);
                if ((summary.style & 1) != 0) {
                    message += "\n" + getString(R.string.tournament_is_none_rated);
                }
        }
        builder.setMessage(message);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,
                                int which) {
                // Only a successful join reloads from offset 0, so the list and the enter control
                // reflect the new entry; after an error the dialog just closes.
                if (error == null) {
                    Log.v("GameActivity", "----- onClick OK Partake");

                    loadPage(0);
                }
            }
        });

        builder.create();
        builder.show();
    }

    private static class TournRowHolder {
        TextView rankView;
        TextView nameView;
        TextView ratingView;
        TextView winLossView;
    }

    private class TournUsersAdapter extends ArrayAdapter<String> {
        Context context;
        private int rowLayout;

        public TournUsersAdapter(Context context, int rowLayout) {
            super(context, rowLayout);
            this.context = context;
            this.rowLayout = rowLayout;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;

            String item = getItem(position);
            // A limit of -1 keeps trailing empty fields, so "name//0/0/0/" still yields six parts.
            // Six parts are read, and parts 2 to 4 must parse as integers.
            String[] parts = item.split("/", -1);
            String userName = parts[0];

            String rating = parts[1];
            int win = Integer.parseInt(parts[2]);
            int loss = Integer.parseInt(parts[3]);
            int draw = Integer.parseInt(parts[4]);
            String userGtype = parts[5];

            TournRowHolder holder = null;

            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(rowLayout, null);

                holder = new TournRowHolder();
                holder.rankView = (TextView) row.findViewById(R.id.rank);
                holder.nameView = (TextView) row.findViewById(R.id.name);
                holder.ratingView = (TextView) row.findViewById(R.id.rating);
                holder.winLossView = (TextView) row.findViewById(R.id.win_loss);

                row.setTag(holder);
            } else {
                holder = (TournRowHolder) row.getTag();
            }

            // Ranks continue from the summary's offset: with from 10, position 0 shows "11.".
            int r = position + 1 + tournamentManager.summary.from;
            holder.rankView.setText(r + ".");
            holder.nameView.setText(userName);
            holder.ratingView.setText(rating);
            String winLossText = getString(R.string.win_loss_format, win, loss, draw, UiHelper.formatWinRate(win, loss, draw));
            holder.winLossView.setText(winLossText);

            return row;
        }
    }
}
