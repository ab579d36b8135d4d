/*
 * Shows one page of the "total" ranking as a list, requesting pages from the shared RankingManager
 * and redrawing when it reports a result. loadPage shows a spinner and sets a loading flag.
 * onRankingUpdate clears both, refills the adapter, and enables the first, previous and next
 * buttons from the result's page, start and total. Row ranks are derived from the result's start
 * offset, and tapping a player name opens that user's profile. The listener is added in onCreate,
 * added again on later starts, and dropped in onStop.
 */
package fm.wars.reversi;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Paged list of the "total" ranking, fed by the shared RankingManager. Page indexes start at 0.
 */
public class TotalRankingActivity extends ListActivity implements RankingManager.RankingListener {
    private RankingManager rankingManager;
    private RankingAdapter adapter;
    private ProgressDialog progressDialog;
    /**
     * Set from a page request until a result with users arrives; the navigation handlers ignore
     * clicks while it is true.
     */
    private boolean loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_total_ranking);

        progressDialog = new ProgressDialog(this, R.style.MyTheme);
        progressDialog.setCancelable(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);

        adapter = new RankingAdapter(this, R.layout.total_ranking_row);
        setListAdapter(adapter);
        getListView().setItemsCanFocus(true);

        rankingManager = RankingManager.getInstance();
        rankingManager.addListener(this);
        // Only the first page is requested here; later pages come from the navigation buttons.
        loadPage(0);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // onStop nulls the manager, so this re-registers only after a stop. On the first start
        // onCreate has already registered, and the null check keeps the listener from being added
        // twice. No page is requested here, so the list keeps what it last showed.
        if (rankingManager == null) {
            rankingManager = RankingManager.getInstance();
            rankingManager.addListener(this);
        }
    }

    @Override
    protected void onStop() {
        rankingManager.removeListener(this);
        // Nulling the field records that the listener is gone, which is what onStart checks before
        // adding it back.
        rankingManager = null;

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        super.onStop();
    }

    private void loadPage(int page) {
        progressDialog.show();
        loading = true;
        // Only the page index changes between requests; the ranking kind is fixed to "total".
        rankingManager.requestRanking("total", null, null, page);
    }

    @Override
    public void onRankingUpdate(RankingManager rankingLoader) {
        // A result without a users array leaves the spinner up and loading true, so the navigation
        // buttons stay ignored until a full result arrives.
        if (rankingManager.result != null && rankingManager.result.users != null) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            loading = false;

            // The list is replaced rather than appended to, so it shows exactly the users of the
            // latest result.
            adapter.clear();
            int length = rankingManager.result.users.length;
            for (int i = 0; i < length; ++i) {
                adapter.add(rankingManager.result.users[i]);
            }
            Button firstButton = (Button)findViewById(R.id.first_button);
            Button prevButton = (Button)findViewById(R.id.prev_button);
            Button nextButton = (Button)findViewById(R.id.next_button);

            int page = rankingLoader.result.page;
            int start = rankingLoader.result.start;
            int total = rankingLoader.result.total;

            firstButton.setEnabled(page > 0);
            prevButton.setEnabled(page > 0);
            // Next is enabled while entries remain beyond this page. With start 20, 20 users and
            // total 45, 40 < 45 enables it; with total 40 it is disabled.
            nextButton.setEnabled(start + length < total);
        }
    }

    public void onClickPlayer(View view) {
        Log.v("RankingActivity", "#### onClickPlayer");

        TextView playerNameView = (TextView)view.findViewById(R.id.player_name);
        // The displayed name, lowercased, is used as the user id. findViewById searches within the
        // clicked view, so this handler must be attached to a view that contains the player_name
        // text.
        String id = playerNameView.getText().toString().toLowerCase();
        openUser(id);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    }

    private void openUser(String id) {
        Intent intent = new Intent(this, UserActivity.class);
        intent.putExtra("gtype", "reversi");
        intent.putExtra("id", id);
        startActivity(intent);
    }

    private class RankingAdapter extends ArrayAdapter<RankingManager.RankingPage> {
        Context context;
        private int rowLayout;

        public RankingAdapter(Context context, int rowLayout) {
            super(context, rowLayout);
            this.context = context;
            this.rowLayout = rowLayout;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            RankingManager.RankingPage entry = getItem(position);

            // Ranks continue across pages: with a result start of 50, the row at position 0 shows
            // "51.".
            int rank = position + 1 + rankingManager.result.start;

            RankingRowHolder holder = null;

            // A new row is inflated only when no recycled view is offered; a recycled row reuses
            // the holder in its tag, which avoids repeated findViewById calls.
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(rowLayout, null);

                holder = new RankingRowHolder();
                holder.rankView = (TextView) row.findViewById(R.id.rank);
                holder.nameView = (TextView) row.findViewById(R.id.player_name);
                holder.scoreView = (TextView) row.findViewById(R.id.score);

                row.setTag(holder);
            } else {
                holder = (RankingRowHolder) row.getTag();
            }

            holder.rankView.setText(rank + ".");
            holder.nameView.setText(entry.name);
            holder.scoreView.setText("" + entry.score);

            return row;
        }
    }

    private static class RankingRowHolder {
        TextView rankView;
        TextView nameView;
        TextView scoreView;
    }

    public void onClickFirst(View view) {
        if (!loading) {
            loadPage(0);
        }
    }

    public void onClickPrev(View view) {
        if (!loading) {
            // Steps back from the page of the last result and never goes below 0.
            int page = rankingManager.result.page;
            if (page > 0) {
                --page;
                loadPage(page);
            }
        }
    }

    public void onClickNext(View view) {
        if (!loading) {
            int page = rankingManager.result.page;
            // There is no upper bound here; the next button's enabled state, set in
            // onRankingUpdate, keeps taps from reaching past the total.
            loadPage(page + 1);
        }
    }
}
