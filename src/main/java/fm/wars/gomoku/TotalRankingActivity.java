/*
 * Shows the overall ranking one page at a time in a list. loadPage shows a spinner, sets a loading
 * flag and asks the shared RankingRepository for a "total" page. When the repository reports back,
 * onRankingLoaded fills the adapter from its current page and enables the navigation buttons. The
 * loading flag makes first, prev and next ignore taps until a page arrives, and the adapter
 * numbers rows from the page's start offset. Tapping a player name opens that player's profile for
 * "reversi".
 */
package fm.wars.gomoku;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import fm.wars.reversi.BaseListActivity;
import fm.wars.reversi.R;
import fm.wars.reversi.UserActivity;

public class TotalRankingActivity extends BaseListActivity implements
RankingRepository.Listener {
    private ProgressDialog progressDialog;
    private TextView titleView;
    private boolean loading;
    private RankingAdapter adapter;
    private RankingRepository rankingRepository;

    /**
     * Caches a row's child views in its tag so recycled rows skip repeated findViewById calls.
     */
    private static class RankingRowHolder {
        TextView rank;
        TextView name;
        TextView score;
    }

    private void loadPage(final int page) {
        progressDialog.show();
        loading = true;
        // Requests the "total" board for the given page number; the two middle arguments are null
        // here.
        rankingRepository.request("total", null, null, page);
    }

    private void openPlayer(final String name) {
        final Intent i = new Intent(this, UserActivity.class);
        i.putExtra("gtype", "reversi");
        i.putExtra("id", name);
        startActivity(i);
    }

    @Override
    public void onRankingLoaded(RankingRepository manager) {
        // A notification without a page or user list is ignored, and the spinner and loading flag
        // are left as they were.
        if (rankingRepository.currentPage == null
                || rankingRepository.currentPage.users == null) {
            return;
        }

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        loading = false;

        adapter.clear();
        final int nUsers = rankingRepository.currentPage.users.length;
        for (int i = 0; i < nUsers; ++i) {
            adapter.add(rankingRepository.currentPage.users[i]);
        }

        final Button firstButton = (Button) findViewById(R.id.first_button);
        final Button prevButton = (Button) findViewById(R.id.prev_button);
        final Button nextButton = (Button) findViewById(R.id.next_button);
        final int page = manager.currentPage.page;
        final int start = manager.currentPage.start;
        final int n = manager.currentPage.total;

        // First and prev are enabled only past page 0. Next is enabled while rows remain after
        // this page: with start 20, 20 users and total 45, 40 < 45 enables it; with total 40 it is
        // disabled.
        firstButton.setEnabled(page > 0);
        prevButton.setEnabled(page > 0);
        nextButton.setEnabled(start + nUsers < n);
    }

    public void onClickFirst(final View view) {
        if (loading) {
            return;
        }

        loadPage(0);
    }

    public void onClickNext(final View view) {
        if (loading) {
            return;
        }

        // Builds on the page number of the repository's last loaded page. The loading guard keeps
        // repeated taps from requesting further pages before it changes.
        loadPage(rankingRepository.currentPage.page + 1);
    }

    public void onClickPlayer(final View view) {
        final TextView v = (TextView) view.findViewById(R.id.player_name);
        // The displayed name is lower-cased before it is used as the profile id.
        openPlayer(v.getText().toString().toLowerCase());
    }

    public void onClickPrev(final View view) {
        if (loading) {
            return;
        }

        final int p = rankingRepository.currentPage.page;
        // On page 0 the tap does nothing.
        if (p > 0) {
            loadPage(p - 1);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_total_ranking);
        progressDialog = new ProgressDialog(this, R.style.MyTheme);
        progressDialog.setCancelable(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        titleView = (TextView) findViewById(R.id.titleBar);
        titleView.setText(R.string.title_activity_total_ranking);
        adapter = new RankingAdapter(this, R.layout.total_ranking_row);
        setListAdapter(adapter);
        final ListView listView = getListView();
        listView.setItemsCanFocus(true);
        // Registers and requests page 0 here. onStart re-registers only after onStop has cleared
        // the field, so the first start does not add the listener twice.
        rankingRepository = RankingRepository.getInstance();
        rankingRepository.addListener(this);
        loadPage(0);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (rankingRepository == null) {
            rankingRepository = RankingRepository.getInstance();
            rankingRepository.addListener(this);
        }
    }

    @Override
    protected void onStop() {
        rankingRepository.removeListener(this);
        // Clearing the field is what makes onStart register again when the activity returns.
        rankingRepository = null;
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onStop();
    }

    private class RankingAdapter extends ArrayAdapter<RankingRepository.User> {
        private int rowLayout;

        public RankingAdapter(final Context context, final int rowLayout) {
            super(context, rowLayout);
            this.rowLayout = rowLayout;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            RankingRowHolder holder;
            final RankingRepository.User user = getItem(position);
            // Rank is 1-based across pages: with start 20, position 0 shows "21.".
            final int rank = rankingRepository.currentPage.start + position + 1;

            View v = convertView;

            if (v == null) {
                final LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(rowLayout, null);
                holder = new RankingRowHolder();
                holder.rank = (TextView) v.findViewById(R.id.rank);
                holder.name = (TextView) v.findViewById(R.id.player_name);
                holder.score = (TextView) v.findViewById(R.id.score);

                v.setTag(holder);
            } else {
                holder = (RankingRowHolder) v.getTag();
            }

            holder.rank.setText(rank + ".");
            holder.name.setText(user.name);
            holder.score.setText("" + (user.score));

            return v;
        }
    }

    /**
     * Selecting a row itself does nothing.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int pos, long id) {
    }
}
