/*
 * Drives the reversi game screens against a TestServer rule: choosing a time control, playing and
 * resigning a live game, losing on time, watching, editing and sharing a record, and reacting to
 * server messages and lost connections. The opponent's side is played by posting straight to the
 * server's /game endpoints with a token from TestServer.account, while the user's side is played
 * by synthetic board touches. Because each step is asynchronous, the tests poll with idle until
 * GameSession.getInstance() or the views reach the expected state. GameSession is one shared
 * instance, so its fields are read after each step rather than cached.
 */
package fm.wars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.Map;

import fm.wars.gomoku.Board;
import fm.wars.gomoku.MyApplication;
import fm.wars.reversi.GameActivity;
import fm.wars.reversi.GameSession;
import fm.wars.reversi.LoginActivity;
import fm.wars.reversi.MainActivity;
import fm.wars.reversi.R;
import fm.wars.reversi.TimeSelectActivity;
import fm.wars.reversi.TwitterClientActivity;
import fm.wars.reversi.UiHelper;
import fm.wars.reversi.UserActivity;
import server.GameServer;

import static fm.wars.TestServer.account;
import static fm.wars.TestServer.alertMessage;
import static fm.wars.TestServer.clientGame;
import static fm.wars.TestServer.idle;
import static fm.wars.TestServer.legal;
import static fm.wars.TestServer.mailApp;
import static fm.wars.TestServer.move;
import static fm.wars.TestServer.post;
import static fm.wars.TestServer.server;
import static fm.wars.TestServer.text;

/** The live-game jobs of issue 6 through TimeSelectActivity and GameActivity, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ReversiGameTest {
    /**
     * Application context used for preferences, string lookups and building GameActivity intents.
     */
    private final Context ctx = MyApplication.getInstance();
    @Rule
    public final TestServer stand = new TestServer();

    /** Taps the square of notation move ("Bf5") on the board as the activity shows it. */
    private static void tap(GameActivity a, String move, boolean flipped) {
        // The file letter gives x and the rank digit gives y, both 0-based: "Bf5" gives x 5, y 4.
        // The colour letter is ignored.
        int x = move.charAt(1) - 'a', y = move.charAt(2) - '1';
        // When flipped, both axes are mirrored, so f5 becomes x 2, y 3.
        if (flipped) {
            x = 7 - x;
            y = 7 - y;
        }
        // The board side is the screen width, capped at 70% of the height. For 480x800 the cap is
        // 560, so the side stays 480.
        int size = MainActivity.getScreenWidth(a), h = MainActivity.getScreenHeight(a);
        if (size > h * 0.70) size = (int) (h * 0.70);
        // The side is split into ninths and the touch lands at (x + 1) ninths. For a 480 side, f5
        // is tapped at (320, 266.7).
        float cell = size / 9f;
        // A DOWN then an UP at the same point, which together make one tap on onBoardTouch.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            a.onBoardTouch(MotionEvent.obtain(0, 0, action, cell * (x + 1), cell * (y + 1), 0));
        }
    }

    /**
     * setClass replaces any component on the intent, so callers supply only extras.
     */
    private GameActivity open(Intent intent) {
        return Robolectric.buildActivity(GameActivity.class, intent.setClass(ctx, GameActivity.class)).setup().get();
    }

    @Test
    public void pickGame() {
        // A stored phrase must be pre-filled into the input when the screen opens.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("phrase", "old1").commit();
        TimeSelectActivity t = Robolectric.buildActivity(TimeSelectActivity.class).setup().get();
        assertEquals("old1", text(t, R.id.phrase_input));
        t.findViewById(R.id.button_5min).performClick();
        Intent started = shadowOf(t).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("reversi", started.getStringExtra("gtype"));
        // Before the checkbox is clicked, the pre-filled phrase is not sent and the intent carries
        // an empty string.
        assertEquals("", started.getStringExtra("phrase"));
        t.findViewById(R.id.phrase_checkbox).performClick();
        ((EditText) t.findViewById(R.id.phrase_input)).setText("a b");
        // "a b" fails the phrase rule: an alert shows and no activity starts.
        t.findViewById(R.id.button_1min).performClick();
        assertEquals(t.getString(R.string.phrase_requirements), alertMessage());
        assertEquals(null, shadowOf(t).getNextStartedActivity());
        ((EditText) t.findViewById(R.id.phrase_input)).setText("ab12");
        t.findViewById(R.id.button_1min).performClick();
        started = shadowOf(t).getNextStartedActivity();
        // The 1-minute button maps to gtype "reversi1", the 5-minute one to "reversi".
        assertEquals("reversi1", started.getStringExtra("gtype"));
        assertEquals("ab12", started.getStringExtra("phrase"));
        t.onClickHelp5m(null);
        assertEquals(t.getString(R.string.about_5m), alertMessage());
        t.onClickMaintenance(null);
        assertEquals(t.getString(R.string.maintenance), alertMessage());
    }

    @Test
    public void playGame() throws Exception {
        // bob's token drives the opponent through direct posts; amy is registered with the flag
        // true.
        String b = account("bob", false);
        account("amy", true);
        GameActivity a = open(new Intent().putExtra("gtype", "reversi").putExtra("phrase", ""));
        GameSession game = GameSession.getInstance();
        // A waiting count of 1 means the user's own queue entry is in place before bob joins and
        // the game forms.
        idle(() -> text(a, R.id.waiting_num).equals(a.getString(R.string.waiting_num, 1)));
        String id = post("/game/queue", "token", b, "gtype", "reversi").get("id").getAsString();
        idle(() -> a.findViewById(R.id.resign_button) != null);
        // moves after which the user's colour has to pass
        int me = game.myColor;
        // Even indexes are black moves, odd ones white. Each list ends where the user's colour has
        // no legal reply, so the server must pass for it.
        String[] moves = (me == 0 ? "Bf5 Wf6 Bd3 Wg5 Bh5 Wh4 Bf7 Wh6"
                : "Bd3 Wc5 Bf6 Wd2 Bc2 Wb2 Bb1 Wg7 Ba2 Wf3 Bd1").split(" ");
        for (int i = 0; i < moves.length; i++) {
            final int n = i;
            // An index whose parity differs from the user's colour belongs to bob and is posted
            // directly.
            if ((i & 1) != me) {
                post("/game/move", "id", id, "token", b, "move", moves[i], "elapsed", "300");
                continue;
            }
            // The wait is pinned to the exact count n, so the tap cannot race an opponent move
            // still in flight.
            idle(() -> game.isMyTurn() && game.getMoveCount() == n);
            // A tap on the square Board.moveText(me, 0, 0) names must leave the turn and the move
            // count unchanged.
            tap(a, Board.moveText(me, 0, 0), me == 1);
            idle(game::isMyTurn);
            assertEquals(n, game.getMoveCount());
            tap(a, moves[i], me == 1);
            idle(() -> game.getMoveCount() == n + 1);
        }
        // One more entry than the scripted moves: the forced pass recorded at index moves.length,
        // which is announced by the forced_pass toast.
        idle(() -> game.getMoveCount() == moves.length + 1);
        assertEquals(a.getString(R.string.forced_pass), ShadowToast.getTextOfLatestToast());
        assertEquals(Board.passText(me), game.info.moves.get(moves.length));
        // The user's clock must still read 4 or 5 minutes after bob's 300-elapsed moves.
        assertTrue(text(a, R.id.clock0).matches("0[45]:\\d\\d"));
        move(id, b);
        idle(game::isMyTurn);
        a.findViewById(R.id.resign_button).performClick();
        // Resigning needs the confirmation dialog's positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(() -> a.findViewById(R.id.result_str) != null);
        assertEquals(a.getString(R.string.you_lose_resign), text(a, R.id.result_str));
        int p = me == 0 ? R.id.player0_rating : R.id.player1_rating;
        // Losing by resignation here moves the user's rating from 1500 down 16 to 1484, shown with
        // the change in brackets.
        assertEquals("1484(-16.0)", text(a, p));
        assertEquals(UiHelper.danLabel(a, -1, false), text(a, me == 0 ? R.id.player0_dan : R.id.player1_dan));
        // Tapping the opponent's name opens their UserActivity.
        a.findViewById(me == 0 ? R.id.player1_name : R.id.player0_name).performClick();
        assertEquals(UserActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // play again: the same type; the opponent resigns and the promotion is congratulated
        a.findViewById(R.id.play_now_button).performClick();
        idle(() -> text(a, R.id.waiting_num).equals(a.getString(R.string.waiting_num, 1)));
        String id2 = post("/game/queue", "token", b, "gtype", "reversi").get("id").getAsString();
        // GameSession still holds the finished game, so the wait also requires the new id before
        // anything is read.
        idle(() -> game.isLoaded() && game.info.id.equals(id2) && a.findViewById(R.id.resign_button) != null);
        // When the user is black it must move first. The move is a legal one taken from bob's view
        // of /game/state.
        if (game.myColor == 0) {
            idle(game::isMyTurn);
            tap(a, legal(post("/game/state", "id", id2, "token", b)), false);
            idle(() -> game.getMoveCount() == 1);
        }
        post("/game/resign", "id", id2, "token", b, "elapsed", "100");
        idle(() -> a.findViewById(R.id.result_str) != null);
        assertEquals(a.getString(R.string.you_win_resign), text(a, R.id.result_str));
        // The win promotes the user, and the latest dialog must show the dan label for level 1.
        Dialog congrats = ShadowDialog.getLatestDialog();
        assertEquals(UiHelper.danLabel(a, 1, false),
                ((TextView) congrats.findViewById(R.id.new_dan_label)).getText().toString());
    }

    @Test
    public void clockTimeUpIsReported() throws Exception {
        String b = account("bob", false);
        account("amy", true);
        GameActivity a = open(new Intent().putExtra("gtype", "reversi"));
        GameSession game = GameSession.getInstance();
        idle(() -> !text(a, R.id.waiting_num).isEmpty());
        // bob queues with base 1500, a clock short enough to run out while the test only waits.
        post("/game/queue", "token", b, "gtype", "reversi", "base", "1500");
        idle(game::isLoaded);
        // If the user is white, bob plays black's move so the user's clock starts and then runs
        // out.
        if (game.myColor == 1) move(game.info.id, b);
        idle(() -> a.findViewById(R.id.result_str) != null);
        assertEquals(a.getString(R.string.you_lose_timeup), text(a, R.id.result_str));
        // Black losing gives 22000 and white losing gives 12000. As in resultCodeFromEitherSide,
        // the leading digit follows the winning side.
        assertEquals((2 - game.myColor) * 10000 + 2000, server.games.get(0).result);
    }

    @Test
    public void resultCodeFromEitherSide() throws Exception {
        // formatGameResult is a private static method, reached by reflection. Its last argument is
        // the viewer's colour: 0 black, 1 white, -1 for a watcher.
        Method format = GameActivity.class.getDeclaredMethod("formatGameResult", Context.class, int.class, int.class);
        format.setAccessible(true);
        // 12006 reads as black winning by 3: a win for black, a loss for white, and colour-named
        // text for a watcher.
        assertEquals(ctx.getString(R.string.you_win_by, 3), format.invoke(null, ctx, 12006, 0));
        assertEquals(ctx.getString(R.string.you_lose_by, 3), format.invoke(null, ctx, 12006, 1));
        assertEquals(ctx.getString(R.string.black_wins_by, 3), format.invoke(null, ctx, 12006, -1));
        // 21000 is white winning by resignation, so the black viewer loses.
        assertEquals(ctx.getString(R.string.you_lose_resign), format.invoke(null, ctx, 21000, 0));
        assertEquals(ctx.getString(R.string.you_win_resign), format.invoke(null, ctx, 21000, 1));
        assertEquals(ctx.getString(R.string.white_wins_resign), format.invoke(null, ctx, 21000, -1));
        // Code 0 is a draw whatever the viewer.
        assertEquals(ctx.getString(R.string.draw), format.invoke(null, ctx, 0, 0));
    }

    @Test
    public void watchGame() throws Exception {
        // A game with six moves already played; the app opens it only as a watcher, so the count
        // of watchers is 1.
        String id = clientGame(6, false);
        GameActivity a = open(new Intent().putExtra("id", id));
        idle(() -> text(a, R.id.status).equals(a.getString(R.string.watchers, 1)));
        JsonObject st = post("/game/state", "id", id);
        String last = st.getAsJsonArray("moves").get(5).getAsString();
        assertEquals("6. " + last, text(a, R.id.move_notation));
        a.findViewById(R.id.kif_first).performClick();
        // Move 0 is the empty start position, shown as "--".
        assertEquals("0. --", text(a, R.id.move_notation));
        a.findViewById(R.id.kif_next).performClick();
        // While watching, board taps step through the record: a tap on the right edge (file h)
        // goes forward, from move 1 to 2, and a tap on the left edge (file a) goes back, from 2 to
        // 1.
        tap(a, "Bh4", false);
        assertTrue(text(a, R.id.move_notation).startsWith("2. W"));
        tap(a, "Ba4", false);
        assertTrue(text(a, R.id.move_notation).startsWith("1. B"));
        a.findViewById(R.id.kif_last).performClick();
        assertEquals("6. " + last, text(a, R.id.move_notation));
        String black = text(a, R.id.player0_name);
        // Flipping the board swaps which name field shows each player.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_flip_board));
        assertEquals(black, text(a, R.id.player1_name));
        String mover = st.getAsJsonArray("players").get(0).getAsJsonObject().get("name").getAsString();
        GameServer.Account black0 = server.find(mover);
        // Black resigns with its own token, so the watcher sees white win by resignation.
        post("/game/resign", "id", id, "token", black0.token, "elapsed", "100");
        idle(() -> a.findViewById(R.id.result_str) != null);
        assertEquals(a.getString(R.string.white_wins_resign), text(a, R.id.result_str));
        a.findViewById(R.id.close_result_button).performClick();
        // Closing the result panel leaves the result text in the status line.
        assertEquals(a.getString(R.string.white_wins_resign), text(a, R.id.status));
    }

    @Test
    public void gameRecordMenu() throws Exception {
        String id = clientGame(0, false);
        JsonObject st = post("/game/state", "id", id);
        String[] tokens = new String[2];
        for (int c = 0; c < 2; c++) {
            // Both players' tokens are looked up by name so the test can play either side.
            tokens[c] = server.find(st.getAsJsonArray("players").get(c).getAsJsonObject().get("name").getAsString()).token;
        }
        String[] moves = "Bf5 Wf6 Bd3 Wg5 Bh5".split(" ");
        for (int i = 0; i < moves.length; i++) {
            post("/game/move", "id", id, "token", tokens[i & 1], "move", moves[i], "elapsed", "300");
        }
        // White resigns after five moves, so the record ends at move 5.
        post("/game/resign", "id", id, "token", tokens[1], "elapsed", "100");
        GameActivity a = open(new Intent().putExtra("id", id));
        idle(() -> a.findViewById(R.id.result_str) != null);
        a.findViewById(R.id.close_result_button).performClick();
        GameSession game = GameSession.getInstance();

        mailApp(a);
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_send_kif));
        // The started intent wraps the real send intent in EXTRA_INTENT, which carries the
        // record's title and text.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(game.getKifTitle(a), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(game.getKifText(), send.getStringExtra(Intent.EXTRA_TEXT));

        // an edit through a forced pass: after Wh4 Bf7 Wh6 black must pass
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit_kif));
        // The edit continues from move 5. After Wh6 black has no move, so the screen reports that
        // a pass is needed before going forward.
        for (String m : new String[] {"Wh4", "Bf7", "Wh6"}) tap(a, m, false);
        assertEquals("8. Wh6", text(a, R.id.move_notation));
        assertEquals(a.getString(R.string.pass_move_forward), ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.kif_next).performClick();
        // Stepping forward inserts black's pass as move 9, and Wc5 then follows it as move 10.
        assertEquals("9. " + Board.passText(0), text(a, R.id.move_notation));
        tap(a, "Wc5", false);
        String[] shown = new String[5];
        // Starting at 10: prev, prev, next, next, next gives 9, 8, 9, 10, and then 10 again
        // because the record ends there.
        for (int i = 0; i < 5; i++) {
            a.findViewById(i < 2 ? R.id.kif_prev : R.id.kif_next).performClick();
            shown[i] = text(a, R.id.move_notation);
        }
        assertEquals("9. Bpass,8. Wh6,9. Bpass,10. Wc5,10. Wc5", String.join(",", shown));
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_stop_edit_kif));
        // Stopping the edit drops the edited line and returns to the record's last move.
        assertEquals("5. Bh5", text(a, R.id.move_notation));

        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_tweet));
        Intent tweet = shadowOf(a).getNextStartedActivity();
        assertEquals(TwitterClientActivity.class.getName(), tweet.getComponent().getClassName());
        TwitterClientActivity t = Robolectric.buildActivity(TwitterClientActivity.class, tweet).setup().get();
        // TwitterClientActivity's layout is read by position: the first child shows the tweet text
        // and the second child shares it.
        ViewGroup screen = (ViewGroup) ((ViewGroup) t.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(tweet.getStringExtra("tweet"), ((TextView) screen.getChildAt(0)).getText().toString());
        screen.getChildAt(1).performClick();
        Intent share = shadowOf(t).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(tweet.getStringExtra("tweet"), share.getStringExtra(Intent.EXTRA_TEXT));

        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_turn_off_sfx));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The preference change is checked only after the main looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("gameSFX", true));
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_go_to_top));
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serverMessagesAndConnection() throws Exception {
        String id = clientGame(2, false);
        GameActivity a = open(new Intent().putExtra("id", id));
        GameSession game = GameSession.getInstance();
        idle(() -> a.findViewById(R.id.kif_first) != null);
        // Server messages are fed straight into the activity. Each known code must raise its own
        // alert.
        a.onServerMessage(game, "life");
        assertEquals(a.getString(R.string.no_life), alertMessage());
        a.onServerMessage(game, "version");
        assertEquals(a.getString(R.string.need_upgrade), alertMessage());
        a.onServerMessage(game, "frozen:90");
        // The number after "frozen:" is passed to UiHelper.formatDuration for the alert.
        assertEquals(a.getString(R.string.frozen_for_format, UiHelper.formatDuration(90)), alertMessage());
        a.onServerMessage(game, "user");
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // From "1520/10/3/1/12.5", the alert must show the first field with the last as the
        // change: 1520(+12.5).
        a.onTournamentScoreUpdate(game, Map.of("name", "Cup", "score", "1520/10/3/1/12.5", "rank", "4/50", "id", "1"));
        assertTrue(alertMessage().contains("1520(+12.5)"));

        String url = "http://localhost:" + server.port();
        // Cutting the connection must bring up a showing ProgressDialog.
        TestServer.offline();
        idle(() -> ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog
                && ShadowDialog.getLatestDialog().isShowing());
        // Writing the server's URL back to server_url must end the reconnection, close the dialog
        // and show the reconnected toast.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("server_url", url).commit();
        idle(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(a.getString(R.string.reconnected), ShadowToast.getTextOfLatestToast());

        account("amy", true);
        // With reversi marked under maintenance, queueing for it raises the maintenance alert
        // instead of a wait.
        server.maintenance.add("reversi");
        GameActivity q = open(new Intent().putExtra("gtype", "reversi"));
        idle(() -> ShadowAlertDialog.getLatestAlertDialog() != null && alertMessage().equals(q.getString(R.string.maintenance)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive-button click is dispatched through the main looper, so it is run before
        // isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(q.isFinishing());
    }
}
