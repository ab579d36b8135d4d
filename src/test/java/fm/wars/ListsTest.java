/*
 * Tests the list screens through Robolectric against the TestServer rule: rankings paged by
 * rating, rankings summed over game types, player search with its history, a user's page and
 * details, recent games, openings and the live games list. Each test seeds accounts and games
 * directly into the server through player and game, then opens a screen and waits for its adapter
 * to hold a given number of rows before reading row views by id. assertOpened checks the next
 * activity a click started and takes it off the queue, so launches must be checked in the order
 * they happen.
 */
package fm.wars;

import static fm.wars.TestServer.message;
import static fm.wars.TestServer.server;
import static fm.wars.TestServer.string;
import static fm.wars.TestServer.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import fm.wars.gomoku.MiscGamesActivity;
import fm.wars.gomoku.MyApplication;
import fm.wars.reversi.GameActivity;
import fm.wars.reversi.GamesListActivity;
import fm.wars.reversi.KakoiListActivity;
import fm.wars.reversi.MainActivity;
import fm.wars.reversi.OpeningManager;
import fm.wars.reversi.R;
import fm.wars.reversi.RankingActivity;
import fm.wars.reversi.RecentGamesActivity;
import fm.wars.reversi.SearchActivity;
import fm.wars.reversi.UserActivity;
import fm.wars.reversi.UserDetailActivity;
import server.GameServer;

/** Rankings, search, user pages and game lists through their screens against the stand-in (issue 4). */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {
    @Rule
    public final TestServer stand = new TestServer();

    @Before
    public void setUp() {
        // Saved credentials are cleared before each test, so every test starts logged out unless
        // it saves some itself, as the live and misc games tests do.
        MainActivity.saveCredentials(MyApplication.getInstance(), null, null, null);
    }

    @Test
    public void rankingPagesByRatingAndOpensPlayers() throws Exception {
        // 25 players rated 1500 to 1740 in steps of 10; a page holds 20 rows, so page two holds
        // the last 5, beginning at rank 21 with p4 at 1540.
        for (int i = 0; i < 25; i++) player("p" + i, "reversi", 1500 + 10 * i);
        player("Quick", "reversi1", 1700);
        ListActivity a = open(RankingActivity.class, new Intent().putExtra("gtype", "reversi"));
        assertEquals("1. p24 1740", row(a, 20, 0, R.id.rank, R.id.name, R.id.rating));
        // On the first page only next is enabled; on the last, next is disabled.
        assertFalse(a.findViewById(R.id.prev_button).isEnabled());
        assertTrue(a.findViewById(R.id.next_button).isEnabled());
        a.findViewById(R.id.next_button).performClick();
        assertEquals("21. p4 1540", row(a, 5, 0, R.id.rank, R.id.name, R.id.rating));
        assertFalse(a.findViewById(R.id.next_button).isEnabled());
        a.findViewById(R.id.prev_button).performClick();
        assertEquals("1. p24 1740", row(a, 20, 0, R.id.rank, R.id.name, R.id.rating));
        a.findViewById(R.id.radiobutton_reversi1).performClick();
        // Quick is rated only in reversi1, so that ranking holds just one row.
        assertEquals("1. Quick 1700", row(a, 1, 0, R.id.rank, R.id.name, R.id.rating));
        rowView(a, 0).findViewById(R.id.name).performClick();
        assertOpened(a, UserActivity.class, "gtype", "reversi1", "id", "quick");
    }

    @Test
    public void totalRankingsSumRatingsOverGameTypes() throws Exception {
        player("Ann", "reversi", 1600);
        player("Ann", "reversi1", 1550);
        player("Bob", "reversi", 1700);
        for (Class<? extends ListActivity> type : List.of(fm.wars.reversi.TotalRankingActivity.class,
                fm.wars.gomoku.TotalRankingActivity.class)) {
            ListActivity a = open(type, new Intent());
            // Ann's two ratings add up to 1600 + 1550 = 3150 and put her above Bob's single 1700;
            // the reversi and gomoku total ranking screens must agree.
            assertEquals("1. Ann 3150", row(a, 2, 0, R.id.rank, R.id.player_name, R.id.score));
            assertEquals("2. Bob 1700", row(a, 2, 1, R.id.rank, R.id.player_name, R.id.score));
            rowView(a, 1).performClick();
            assertOpened(a, UserActivity.class, "gtype", "reversi", "id", "bob");
        }
    }

    @Test
    public void searchChecksThePatternAndKeepsHistory() throws Exception {
        for (int i = 0; i < 10; i++) player("Kim" + i, "reversi", 1500);
        ActivityController<SearchActivity> screen = Robolectric.buildActivity(SearchActivity.class).setup();
        ListActivity a = screen.get();
        // A name with a space is refused with the input_prefix message before any request.
        assertEquals(string(R.string.input_prefix), search(a, "kim 1"));
        search(a, "zz");
        TestServer.waitFor(() -> string(R.string.search_returned_0).equals(text(a, R.id.toomany_label)));
        search(a, "kim");
        // With ten Kim players, "kim" gives the too-many label, while "im3" matches just Kim3
        // inside the name.
        TestServer.waitFor(() -> string(R.string.search_returned_many).equals(text(a, R.id.toomany_label)));
        search(a, "im3");
        assertEquals("Kim3", row(a, 1, 0, R.id.player_name));
        rowView(a, 0).findViewById(R.id.player_name).performClick();
        assertOpened(a, UserActivity.class, "gtype", "reversi", "id", "kim3");
        a.findViewById(R.id.history_button).performClick();
        // The history list holds the opened player, with Kim3 in its first row.
        assertEquals("Kim3", row(a, a.getListAdapter().getCount(), 0, R.id.player_name));
        // a stopped screen no longer hears the searches of others
        screen.pause().stop();
        boolean[] answered = {false};
        // This listener shows when the search answer has arrived, so the row count is read only
        // after the stopped screen could have reacted.
        fm.wars.reversi.RankingManager.getInstance().addListener(m -> answered[0] = true);
        fm.wars.reversi.RankingManager.getInstance().search("kim");
        TestServer.waitFor(() -> answered[0]);
        assertEquals(1, a.getListAdapter().getCount());
    }

    @Test
    public void userPageLoadsStandingAndDetailsSortRecords() throws Exception {
        GameServer.Account me = player("Mia", "reversi", 1600), strong = player("Zed", "reversi", 1800);
        GameServer.Account bot = player("Bot", "reversi", 1400);
        // The bot account is moved under the key #bot because the accounts map is keyed by id: the
        // entry is removed, its id changed, and it is put back.
        server.accounts.remove(bot.id);
        bot.id = "#bot";
        server.accounts.put(bot.id, bot);
        // Mia plays the bot as white with a 2xxxx code, which the recentGames comments make a
        // white win, then beats Zed as black and draws with him as white.
        game(bot, me, 20000 + 2, "Bf5", "Wd6");
        game(me, strong, 10000 + 2, "Bf5", "Wd6");
        game(strong, me, 0, "Bf5", "Wf6");
        ActivityController<UserActivity> mia = Robolectric.buildActivity(UserActivity.class, new Intent(MyApplication.getInstance(),
                UserActivity.class).putExtra("gtype", "reversi").putExtra("id", "mia")).setup();
        Activity a = mia.get();
        TestServer.waitFor(() -> "Mia".equals(text(a, R.id.name)));
        // Mia ranks 2 at 1600, below Zed at 1800 and above the bot.
        assertEquals("Rating 1600 Rank 2", text(a, R.id.rating) + " " + text(a, R.id.rank));
        // another user's page, then back to this one
        mia.pause().stop();
        Activity zed = open(UserActivity.class, new Intent().putExtra("gtype", "reversi").putExtra("id", strong.id));
        TestServer.waitFor(() -> "Zed".equals(text(zed, R.id.name)));
        mia.restart().start().resume();
        // The games button is clicked on each poll until Mia's page is shown again after Zed's and
        // has started an activity, so the button is tried only on the reloaded page.
        TestServer.waitFor(() -> {
            a.findViewById(R.id.games_button).performClick();
            return "Mia".equals(text(a, R.id.name)) && shadowOf(a).peekNextStartedActivity() != null;
        });
        assertOpened(a, RecentGamesActivity.class, "gtype", "reversi", "id", me.id, "name", "Mia");
        a.findViewById(R.id.tourn_button).performClick();
        assertOpened(a, fm.wars.reversi.CurrentTournActivity.class, "userName", "Mia", "gtype", "reversi");
        a.findViewById(R.id.detail_button).performClick();
        ActivityController<UserDetailActivity> detail = Robolectric.buildActivity(UserDetailActivity.class,
                shadowOf(a).getNextStartedActivity()).setup();
        ListActivity d = detail.get();
        // Stopping and restarting the details screen must not add a second ad view.
        detail.pause().stop().restart().start().resume();
        assertEquals(1, ((android.view.ViewGroup) d.findViewById(R.id.ad_block)).getChildCount());
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < 7; i++) keys.add(row(d, 7, i, R.id.key));
        assertEquals(List.of(key("total"), key("teban:sente"), key("teban:gote"), key("opp:human"),
                key("opp:strong"), key("opp:weak"), key("opp:cpu")), keys);
        // Row 4 is the record against stronger players: one win and one draw against Zed.
        assertTrue(row(d, 7, 4, R.id.rating, R.id.winloss).startsWith("1600 1 W 0 L 1 D"));
    }

    @Test
    public void recentGamesMarkResultsFromTheUsersSide() throws Exception {
        GameServer.Account me = player("Mia", "reversi", 1600), you = player("Ned", "reversi", 1500);
        game(me, you, 10000 + 8, "Bf5", "Wd6");            // black by 4 on the count: a win
        game(you, me, 10000 + 1000, "Bf5", "Wf6", "Bpass"); // black wins by resignation: a loss
        game(you, me, 20000 + 1000, "Bf5", "Wf4");          // white wins by resignation: a win
        game(me, you, 0, "Bf5", "Wf4");                     // a draw
        ListActivity a = open(RecentGamesActivity.class, new Intent().putExtra("gtype", "reversi")
                .putExtra("id", me.id).putExtra("name", "Mia"));
        List<String> marks = new ArrayList<>();
        // Rows come newest first: draw, win as white, loss as white, then the first game, a win as
        // black.
        for (int i = 0; i < 4; i++) marks.add(row(a, 4, i, R.id.result).substring(0, 1));
        assertEquals(List.of("\u25b3", "\u25cb", "\u00d7", "\u25cb"), marks);
        // Row 3 is the first game, so Mia is player 0 at 1600 and its watch button opens server
        // game 0.
        assertEquals("1600 1500", row(a, 4, 3, R.id.player0_dan, R.id.player1_dan));
        View first = rowView(a, 3);
        first.findViewById(R.id.button_watch).performClick();
        assertOpened(a, GameActivity.class, "id", server.games.get(0).id);
        first.findViewById(R.id.player1_name).performClick();
        assertOpened(a, UserActivity.class, "gtype", "reversi", "id", you.id);
    }

    @Test
    public void openingsListTheirGamesAndRankings() throws Exception {
        GameServer.Account me = player("Mia", "reversi", 1600), you = player("Ned", "reversi", 1500);
        game(me, you, 10000 + 8, "Bf5", "Wd6");
        game(you, me, 20000 + 8, "Bc4", "We3");
        game(me, you, 0, "Be6", "Wd6");
        game(me, you, 0, "Bf5", "Wd6");
        // Moving game 3 to reversi1 leaves three reversi games, and two openings in the list.
        server.games.get(3).gtype = "reversi1";
        // The home screen's request, made before the list opens.
        boolean[] loaded = {false};
        OpeningManager.getInstance().addListener(m -> loaded[0] = true);
        // The openings list reads data that OpeningManager already holds, so the request is made
        // and awaited before the screen opens.
        OpeningManager.getInstance().request();
        TestServer.waitFor(() -> loaded[0]);
        ListActivity a = open(KakoiListActivity.class, new Intent().putExtra("category", "opening"));
        assertEquals(string(R.string.openings_list_title_format, "reversi", 2), a.getTitle().toString());
        assertTrue(row(a, 2, 0, R.id.rank, R.id.kakoiName, R.id.rating, R.id.win_loss)
                .startsWith("1 perpendicular 1550 1 W 1 L 0 D"));
        View row = rowView(a, 0);
        row.findViewById(R.id.kifButton).performClick();
        assertOpened(a, GameActivity.class, "id", server.games.get(1).id);
        row.findViewById(R.id.gamesButton).performClick();
        ListActivity games = (ListActivity) open(shadowOf(a).getNextStartedActivity());
        assertEquals(2, rows(games, 2).getCount());
        row.findViewById(R.id.rankingButton).performClick();
        ListActivity ranking = (ListActivity) open(shadowOf(a).getNextStartedActivity());
        // Mia won both of that opening's games, as black and as white, so she leads its ranking.
        assertEquals("1. Mia", row(ranking, 2, 0, R.id.rank, R.id.name));
        assertTrue(ranking.getTitle().toString().contains("perpendicular"));
    }

    @Test
    public void liveGamesPageByTwentyFiveAndReportErrors() throws Exception {
        // 50 games make two pages (the page count is length / 25, rounded down).
        GameServer.Account me = player("Mia", "reversi", 1600), you = player("Ned", "reversi", 1500);
        // 40 unfinished games give a first page of 25 rows and a second of 15; only game 0 has Mia
        // as a player.
        for (int i = 0; i < 40; i++) game(i == 0 ? me : you, you, -1, "Bf5");
        MainActivity.saveCredentials(MyApplication.getInstance(), me.id, me.name, me.token);
        ListActivity a = open(GamesListActivity.class, new Intent());
        assertEquals("Mia Ned 1600 1500", row(a, 25, 0, R.id.player0_name, R.id.player1_name, R.id.player0_dan, R.id.player1_dan));
        // Two players per live game make 80.
        assertEquals(string(R.string.num_players, 80) + " 1", text(a, R.id.num_playing) + " " + text(a, R.id.page));
        rowView(a, 0).findViewById(R.id.button_watch).performClick();
        // Watching a game the logged-in user plays in shows the go-back message instead of opening
        // it.
        assertEquals(string(R.string.go_back_to_your_game), message());
        a.findViewById(R.id.next_button).performClick();
        TestServer.waitFor(() -> ((TextView) rowView(a, 0).findViewById(R.id.player0_name)).getText()
                .toString().equals("Ned"));
        assertEquals("2 15", text(a, R.id.page) + " " + a.getListAdapter().getCount());
        rowView(a, 0).findViewById(R.id.button_watch).performClick();
        // The second page starts at game 25.
        assertOpened(a, GameActivity.class, "id", server.games.get(25).id);
        server.maintenance.add("reversi");
        a.findViewById(R.id.first_button).performClick();
        // Each failure below, maintenance, no login and no network, must show its message and stop
        // the spinner.
        TestServer.waitFor(() -> hasText(a.getWindow().getDecorView(), string(R.string.maintenance)));
        assertFalse(TestServer.spinning(a));
        MainActivity.saveCredentials(MyApplication.getInstance(), null, null, null);
        a.findViewById(R.id.first_button).performClick();
        TestServer.waitFor(() -> string(R.string.need_to_login).equals(message()));
        assertFalse(TestServer.spinning(a));
        TestServer.offline();
        a.findViewById(R.id.first_button).performClick();
        TestServer.waitFor(() -> string(R.string.network_error).equals(message()));
        assertFalse(TestServer.spinning(a));
    }

    @Test
    public void miscGamesShowTheRecordsAcrossGames() throws Exception {
        GameServer.Account me = player("Mia", "reversi", 1600);
        // Mia's reversi1 rating of 1500 adds to her reversi 1600 for a score of 3100, above Ned's
        // 1700, so she is first of two.
        me.score("reversi1").rating = 1500;
        me.score("reversi1").win = 1;
        player("Ned", "reversi1", 1700);
        MainActivity.saveCredentials(MyApplication.getInstance(), me.id, me.name, me.token);
        // The home screen's request, made before the screen opens.
        boolean[] loaded = {false};
        fm.wars.gomoku.RankingManager.getInstance().addListener(m -> loaded[0] = true);
        // MiscGamesActivity reads rankings that the gomoku RankingManager already holds, so they
        // are requested and awaited first.
        fm.wars.gomoku.RankingManager.getInstance().request();
        TestServer.waitFor(() -> loaded[0]);
        Activity a = open(MiscGamesActivity.class, new Intent());
        assertEquals(string(R.string.title_activity_misc_games_format, "Mia"), text(a, R.id.titleBar));
        assertEquals(string(R.string.score_format, 3100), text(a, R.id.score));
        assertEquals(string(R.string.position_among_format, 1, 2), text(a, R.id.position));
        // Parenthesised parts are dropped before the record text is compared.
        assertEquals("1 2 ", text(a, R.id.reversi_record).replaceAll("\\(.*?\\)", ""));
        a.findViewById(R.id.position).performClick();
        assertOpened(a, fm.wars.gomoku.TotalRankingActivity.class);
        a.findViewById(R.id.shogi_record).performClick();
        // The shogi record opens a store page for the shogi app.
        assertEquals("market://details?id=fm.wars.shogiquest",
                shadowOf(a).getNextStartedActivity().getDataString());
    }

    // --- helpers ---

    private GameServer.Account player(String name, String gtype, float rating) {
        // An existing account with the same name is reused, so a second call adds another game
        // type's score to the same player, as for Ann.
        GameServer.Account a = server.find(name);
        if (a == null) {
            // New ids count up from the number of accounts: 1 for the first, 2 for the second.
            String id = "" + (server.accounts.size() + 1);
            a = TestServer.stored(id, name, "token" + id, false);
        }
        a.score(gtype).rating = rating;
        // Every call also sets one win for that game type.
        a.score(gtype).win = 1;
        return a;
    }

    /** A reversi game, black first; result as GameServer encodes it, or -1 for a game being played. */
    private void game(GameServer.Account black, GameServer.Account white, int result, String... moves) {
        GameServer.Game g = new GameServer.Game();
        // Ids follow the order of adding, so game i is "g" + i and server.games.get(i).
        g.id = "g" + server.games.size();
        g.gtype = "reversi";
        GameServer.Account[] players = {black, white};
        for (int i = 0; i < 2; i++) {
            g.ids[i] = players[i].id;
            g.names[i] = players[i].name;
            // Both players' ratings are taken from their reversi scores, even for a game later
            // moved to reversi1.
            g.ratings[i] = players[i].score("reversi").rating;
        }
        g.moves.addAll(List.of(moves));
        g.finished = result >= 0;
        // result -1 stores an unfinished game with result 0, as Math.max lifts it; any other value
        // marks the game finished.
        g.result = Math.max(result, 0);
        g.endTime = System.currentTimeMillis();
        server.games.add(g);
    }

    private Activity open(Intent intent) throws Exception {
        // The activity class is taken from the intent's component name, so an intent an earlier
        // screen started can be opened as it is.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) throws Exception {
        return type.cast(open(intent.setClass(MyApplication.getInstance(), type)));
    }

    /** The list's adapter once it holds n rows. */
    private ListAdapter rows(ListActivity a, int n) throws Exception {
        // Waits for the exact count n, since lists fill after their requests are answered.
        TestServer.waitFor(() -> a.getListAdapter().getCount() == n);
        return a.getListAdapter();
    }

    private View rowView(ListActivity a, int i) {
        // A null convert view makes the adapter build a new view for row i on each call.
        return a.getListAdapter().getView(i, null, a.getListView());
    }

    /** The texts of views in row i, joined by spaces, once the list holds n rows. */
    private String row(ListActivity a, int n, int i, int... ids) throws Exception {
        rows(a, n);
        View row = rowView(a, i);
        StringBuilder s = new StringBuilder();
        // Texts are joined by single spaces, so rank, name and rating read as "1. p24 1740".
        for (int id : ids) s.append(s.length() > 0 ? " " : "").append(((TextView) row.findViewById(id)).getText());
        return s.toString();
    }

    private String search(Activity a, String name) {
        ((EditText) a.findViewById(R.id.name_input)).setText(name);
        ((SearchActivity) a).onClickSearch(a.findViewById(R.id.name_input));
        return message();
    }

    private static boolean hasText(View v, String text) {
        // Searches the view tree depth first for a TextView whose text is exactly the given one.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        if (!(v instanceof android.view.ViewGroup)) return false;
        android.view.ViewGroup g = (android.view.ViewGroup) v;
        for (int i = 0; i < g.getChildCount(); i++) if (hasText(g.getChildAt(i), text)) return true;
        return false;
    }

    /** A record's label as UserDetailActivity shows it. */
    private static String key(String key) {
        MyApplication app = MyApplication.getInstance();
        // A key such as teban:sente is looked up as the string resource teban_sente; getIdentifier
        // returns 0 when none exists, and then the key itself is the label.
        int id = app.getResources().getIdentifier(key.replace(':', '_'), "string", app.getPackageName());
        return id == 0 ? key : app.getString(id);
    }

    private static void assertOpened(Activity from, Class<?> type, String... extras) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        // extras holds name and value pairs, each checked as a string extra of the started intent.
        for (int i = 0; i < extras.length; i += 2) assertEquals(extras[i + 1], next.getStringExtra(extras[i]));
    }
}
