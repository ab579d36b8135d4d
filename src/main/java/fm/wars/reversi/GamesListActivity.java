/*
 * Paged list of running games with a banner ad. onStart turns the 1-based number in pageLabel into
 * a zero-based index and starts a new GamesFetcher for it; the fetcher answers through the
 * GamesListener callbacks, and onGamesLoaded rewrites the player count, page label, page buttons
 * and rows from fetcher.result. The page buttons change pageLabel first and then resend the
 * request on the existing fetcher through reloadPage, so the label also holds the current page.
 * GameRowAdapter binds each GameSummary to a row and tags its name, rank and watch views with the
 * data that onClickPlayer and onClickWatch read back.
 */
package fm.wars.reversi;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class GamesListActivity extends BaseListActivity
                               implements GamesFetcher.GamesListener {

    private AdView adView;

    /**
     * Built once in onCreate, shown before each request and dismissed by every fetcher callback
     * and by onStop.
     */
    private ProgressDialog progressDialog;

    private AccountManager accountManager;

    /**
     * The fetcher whose callbacks this screen takes; null before the first onStart and again after
     * onStop.
     */
    private GamesFetcher gamesFetcher;

    private GameRowAdapter gamesAdapter;

    private TextView numPlayingLabel;
    private TextView pageLabel;

    private Button firstButton;
    private Button prevButton;
    private Button nextButton;
    private Button lastButton;

    /**
     * Rows per page, used only to turn the total game count into a page count: 51 games need 3
     * pages.
     */
    final int pageSize = 25;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_games_list);

        progressDialog = new ProgressDialog(this, R.style.MyTheme);
        // Being cancelable, back closes the spinner without stopping the fetch, since no cancel
        // listener is set.
        progressDialog.setCancelable(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);

        accountManager = AccountManager.getInstance();
        accountManager.setContext(this);

        gamesAdapter = new GameRowAdapter(this, R.layout.games_list_row);
        setListAdapter(gamesAdapter);

        // Lets the clickable labels and the watch button inside each row take focus and clicks of
        // their own instead of the whole row.
        getListView().setItemsCanFocus(true);

        numPlayingLabel = (TextView) findViewById(R.id.num_playing);
        // Size is getDensity divided by 30 and truncated, so a result of 480 gives 16 dip; the
        // page label below uses the same rule.
        numPlayingLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (int) (MainActivity.getDensity(this) / 30));
        pageLabel = (TextView) findViewById(R.id.page);
        pageLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (int) (MainActivity.getDensity(this) / 30));

        firstButton = (Button) findViewById(R.id.first_button);
        prevButton = (Button) findViewById(R.id.prev_button);
        nextButton = (Button) findViewById(R.id.next_button);
        lastButton = (Button) findViewById(R.id.last_button);

        FrameLayout adBlock = (FrameLayout) findViewById(R.id.ad_block);

        ViewGroup.LayoutParams parms = adBlock.getLayoutParams();
        // The ad block's height is fixed to the smart banner height before the ad is added, so the
        // layout reserves that space before any ad loads.
        parms.height = AdSize.SMART_BANNER.getHeightInPixels(this);
        adBlock.setLayoutParams(parms);

        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        adView = new AdView(this);
        adView.setAdUnitId("YOUR_GAMES_LIST_AD_UNIT_ID");
        adView.setAdSize(AdSize.SMART_BANNER);

        adBlock.addView(adView);
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("YOUR_TEST_DEVICE_ID")
                .build();
        adView.loadAd(adRequest);
    }

    @Override
    public void onPause() {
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
            adView = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Every start reloads whatever page the label shows, so coming back to the screen
        // refreshes the same page.
        loadCurrentPage();
    }

    @Override
    protected void onStop() {
        // The fetcher is detached first so that no callback reaches this screen once it has
        // stopped, and then the spinner is closed.
        cancelFetch();
        cancelPending();
        dismissProgress();
        super.onStop();
    }

    private int getCurrentPageIndex() {
        // The label holds the 1-based page number, so "1" gives index 0; the method relies on the
        // label always holding a number, since any other text throws.
        return Integer.parseInt(pageLabel.getText().toString()) - 1;
    }

    private void loadCurrentPage() {
        fetchGames(getGameType(), getCurrentPageIndex());
    }

    private void fetchGames(String gtype, int pageIndex) {

        progressDialog.show();

        // The previous fetcher is detached from this activity and dropped before a new one starts,
        // so only the newest request reports back here.
        cancelFetch();

        gamesFetcher = new GamesFetcher();
        gamesFetcher.start(gtype, pageIndex, this);
    }

    private void cancelFetch() {
        if (gamesFetcher != null) {
            gamesFetcher.removeListener(this);
            gamesFetcher = null;
        }
    }

    /**
     * Reuses the fetcher made in fetchGames on onStart, resetting it and asking again for the page
     * now in the label.
     */
    private void reloadPage() {
        progressDialog.show();
        gamesFetcher.reset();
        gamesFetcher.request(getGameType(), getCurrentPageIndex());
    }

    private void openUserActivity(String gtype, String id) {
        Intent intent = new Intent(this, UserActivity.class);
        intent.putExtra("gtype", gtype);
        intent.putExtra("id", id);
        startActivity(intent);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    }

    public void onClickWatch(View view) {
        String id = (String)view.getTag();

        boolean isPlaying = false;
        // isPlayerInGame is consulted only when logged in; id is the game id that the adapter
        // stored on the watch button.
        if (accountManager.isLoggedIn() && gamesFetcher.isPlayerInGame(accountManager.userId, id)) {
            isPlaying = true;
        }
        if (isPlaying) {
            // The user's own game is not opened as a spectator; a message is shown instead.
            UiHelper.showMessage(this, R.string.go_back_to_your_game);
        } else {
            Intent intent = new Intent(this, GameActivity.class);
            intent.putExtra("id", id);
            startActivity(intent);
        }
    }

    public void onClickPlayer(View view) {
        // The tag is "gtype;id" as set by the adapter: "reversi1;u42" gives type "reversi1" and id
        // "u42", and an empty type falls back to "reversi".
        String[] vals = ((String)view.getTag()).split(";", 0);
        String gtype = vals[0];
        if (gtype.equals("")) {
            gtype = getGameType();
        }
        String id = vals[1];
        openUserActivity(gtype, id);
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    public void onClickFirstPage(View view) {
        // The label is set before reloadPage because the request reads its page from the label.
        pageLabel.setText("1");
        reloadPage();
    }

    public void onClickPrevPage(View view) {
        int pageIndex = getCurrentPageIndex();
        // From label "3" the index is 2, so the label becomes "2"; on the first page nothing
        // happens.
        if (pageIndex - 1 >= 0) {
            pageLabel.setText("" + (pageIndex - 1 + 1));
            reloadPage();
        }
    }

    public void onClickNextPage(View view) {

        // Needs a loaded result, because its length, the total number of games, decides the page
        // count.
        if (gamesFetcher == null || gamesFetcher.result == null) {
            return;
        }

        // With 60 games there are 3 pages; on label "2" the index 1 is below 2, so the label
        // becomes "3".
        int numPages = pageCount(gamesFetcher.result.length);
        int pageIndex = getCurrentPageIndex();
        if (pageIndex < numPages - 1) {
            pageLabel.setText("" + (pageIndex + 1 + 1));
            reloadPage();
        }
    }

    /** The pages that games fill; the count rounds up, so 40 games give 2 pages. */
    private int pageCount(int games) {
        return (games + pageSize - 1) / pageSize;
    }

    public void onClickLastPage(View view) {
        if (gamesFetcher == null || gamesFetcher.result == null) {
            return;
        }
        // With 60 games and label "1" the label jumps to "3"; already on the last page nothing is
        // requested.
        int numPages = pageCount(gamesFetcher.result.length);
        int pageIndex = getCurrentPageIndex();
        if (pageIndex < numPages - 1) {
            pageLabel.setText("" + numPages);
            reloadPage();
        }
    }

    @Override
    public void onGamesMaintenance(GamesFetcher fetcher) {
        // Each error callback closes the spinner before telling the user, so it never stays open
        // after a failure report.
        dismissProgress();
        showInfoMessage(R.string.maintenance, 0L);
    }

    @Override
    public void onSessionRequired(GamesFetcher fetcher) {
        dismissProgress();
        UiHelper.showLoginRequired(this);
    }

    @Override
    public void onNetworkError(GamesFetcher fetcher) {
        dismissProgress();
        UiHelper.showNetworkError(this);
    }

    @Override
    public void onGamesLoaded(GamesFetcher fetcher) {
        // A missing result or game array leaves the list and the labels as they are.
        if (fetcher.result == null || fetcher.result.games == null) {
            dismissProgress();
            return;
        }

        // result.length counts games and every game has two players, so 30 games show 60 players.
        numPlayingLabel.setText(getString(R.string.num_players, fetcher.result.length * 2));

        // Set pages
        int page = fetcher.result.page;
        // The server's zero-based page replaces whatever the buttons put in the label.
        pageLabel.setText("" + (page + 1));
        int numPages = pageCount(fetcher.result.length);
        // An empty result still counts as one page, so on page 0 all four buttons end up disabled.
        if (numPages == 0) {
            ++numPages;
        }
        firstButton.setEnabled(page > 0);
        prevButton.setEnabled(page > 0);
        nextButton.setEnabled(page < numPages - 1);
        lastButton.setEnabled(page < numPages - 1);

        // Rows are rebuilt from the games array each time; the array's length can differ from
        // result.length, which is the total used for paging.
        gamesAdapter.clear();

        for (int i = 0; i < fetcher.result.games.length; ++i) {
            GamesFetcher.GameSummary gs = new GamesFetcher.GameSummary(fetcher.result.games[i]);
            gamesAdapter.add(gs);
        }
        dismissProgress();
    }

    private String getGameType() {
        return "reversi";
    }

    private class GameRowAdapter extends ArrayAdapter<GamesFetcher.GameSummary> {
        Context context;
        private int layoutId;

        public GameRowAdapter(Context context, int layoutId) {
            super(context, layoutId);
            this.context = context;
            this.layoutId = layoutId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            GamesFetcher.GameSummary value = getItem(position);

            GameRowHolder holder;
            // A new row is inflated and its views looked up once, with the holder kept in the
            // view's tag; recycled rows reuse that holder.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(layoutId, null);
                holder = new GameRowHolder();
                holder.gameTypeLabel     = (TextView) convertView.findViewById(R.id.gtype_label);
                holder.player0NameLabel  = (TextView) convertView.findViewById(R.id.player0_name);
                holder.player1NameLabel  = (TextView) convertView.findViewById(R.id.player1_name);
                holder.player0DanLabel   = (TextView) convertView.findViewById(R.id.player0_dan);
                holder.player1DanLabel   = (TextView) convertView.findViewById(R.id.player1_dan);
                holder.watchButton       = (Button) convertView.findViewById(R.id.button_watch);
                holder.positionLengthLabel = (TextView) convertView.findViewById(R.id.position_length);
                convertView.setTag(holder);
            } else {
                holder = (GameRowHolder) convertView.getTag();
            }

            // The row's own type wins when it is non-empty, then the type of the fetcher's result,
            // and otherwise "reversi".
            String gtype = "reversi";
            if (gamesFetcher != null && gamesFetcher.result != null) {
                gtype = gamesFetcher.result.gtype;
            }
            if (value.gtype != null && value.gtype.length() > 0) {
                gtype = value.gtype;
            }
            // Only "reversi1" rows show a type label; other rows hide it with INVISIBLE, which
            // keeps its space in the row.
            if ("reversi1".equals(gtype)) {
                holder.gameTypeLabel.setText(UiHelper.gameTypeName(context, gtype));
                holder.gameTypeLabel.setVisibility(View.VISIBLE);
            } else {
                holder.gameTypeLabel.setText("");
                holder.gameTypeLabel.setVisibility(View.INVISIBLE);
            }

            // Size is getDensity times 0.02, truncated: a result of 800 gives 16 dip for the
            // button and the length label.
            float textSize = (int)(MainActivity.getDensity(context) * 0.02);
            holder.watchButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            holder.positionLengthLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);

            holder.player0NameLabel.setTextColor(UiHelper.levelColor(UiHelper.ratingLevel(value.rating0)));
            holder.player1NameLabel.setTextColor(UiHelper.levelColor(UiHelper.ratingLevel(value.rating1)));

            // A rating of 2400 or more underlines the name; the explicit 0 otherwise clears an
            // underline left from a recycled row.
            if (value.rating0 >= 2400) {
                holder.player0NameLabel.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
            } else {
                holder.player0NameLabel.setPaintFlags(0);
            }
            if (value.rating1 >= 2400) {
                holder.player1NameLabel.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
            } else {
                holder.player1NameLabel.setPaintFlags(0);
            }

            holder.player0NameLabel.setText(value.name0);
            holder.player1NameLabel.setText(value.name1);
            holder.player0DanLabel.setText(UiHelper.formatDan(context, (int)value.rating0, value.dan0));
            holder.player1DanLabel.setText(UiHelper.formatDan(context, (int)value.rating1, value.dan1));

            String lengthStr = value.makeLengthString(context);
            holder.positionLengthLabel.setText(lengthStr);

            // This "gtype;id" tag is what onClickPlayer splits, and the same tag goes on both the
            // rank and the name labels of a player.
            String data = gtype + ";" + value.id0;
            holder.player0DanLabel.setTag(data);
            holder.player0DanLabel.setFocusable(true);
            holder.player0DanLabel.setClickable(true);
            holder.player0NameLabel.setTag(data);
            holder.player0NameLabel.setFocusable(true);
            holder.player0NameLabel.setClickable(true);

            data = gtype + ";" + value.id1;
            holder.player1DanLabel.setTag(data);
            holder.player1DanLabel.setFocusable(true);
            holder.player1DanLabel.setClickable(true);
            holder.player1NameLabel.setTag(data);
            holder.player1NameLabel.setFocusable(true);
            holder.player1NameLabel.setClickable(true);
            // The game id read back by onClickWatch.
            holder.watchButton.setTag(value.id);
            return convertView;
        }
    }

    /**
     * Cached child views of one row, kept in the row view's tag.
     */
    private static class GameRowHolder {
        TextView gameTypeLabel;
        TextView player0NameLabel;
        TextView player1NameLabel;
        TextView player0DanLabel;
        TextView player1DanLabel;
        Button watchButton;
        TextView positionLengthLabel;
    }
}
