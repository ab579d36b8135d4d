/*
 * Drives the live reversi game screens under Robolectric against the TestServer rule: choosing a
 * game and time control, playing and resigning a bot game, watching and editing a finished game,
 * reporting an opponent, and the activity's private timing and result-text rules. Private members
 * of GameActivity are reached by reflection. startGame logs in, opens a game and waits until the
 * user may move; tap then turns board squares into touch events, and resign ends the game through
 * the confirm dialog. idle and waitFor poll a condition while the main looper runs.
 */
package fm.wars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

import fm.wars.gomoku.Board;
import fm.wars.gomoku.BoardView;
import fm.wars.gomoku.ClockTick;
import fm.wars.gomoku.FriendMatchSetting;
import fm.wars.gomoku.GameActivity;
import fm.wars.gomoku.GameSession;
import fm.wars.gomoku.MyApplication;
import fm.wars.gomoku.ReportActivity;
import fm.wars.gomoku.TimeSelectActivity;
import fm.wars.reversi.MainActivity;
import fm.wars.reversi.R;

import static fm.wars.TestServer.account;
import static fm.wars.TestServer.alertMessage;
import static fm.wars.TestServer.clientGame;
import static fm.wars.TestServer.idle;
import static fm.wars.TestServer.mailApp;
import static fm.wars.TestServer.server;
import static fm.wars.TestServer.text;

/** The live-game jobs of issue 7 through the fm.wars.gomoku screens, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GomokuGameTest {
    private final Context ctx = MyApplication.getInstance();
    @Rule
    public final TestServer stand = new TestServer();

    /**
     * Reads the private session field by reflection; any reflection failure becomes an
     * AssertionError, so the test fails instead of having to declare checked exceptions.
     */
    private static GameSession session(GameActivity a) {
        try {
            Field f = GameActivity.class.getDeclaredField("session");
            f.setAccessible(true);
            return (GameSession) f.get(a);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The live position of the activity's game. */
    private static Board position(GameActivity a) {
        // A new Board each call, so it holds the moves made so far.
        Board b = new Board();
        b.load(session(a), -1, -1, null);
        return b;
    }

    private static boolean myTurn(GameActivity a) {
        GameSession s = session(a);
        BoardView board = a.findViewById(R.id.board);
        // The board must also exist and be measured, because tap computes touch points from its
        // width; without that a tap could land at zero.
        return s.isActive() && !s.info.finished && s.seat == s.sideToMove() && board != null && board.isMeasured();
    }

    /** A legal move of the side to move as {x, y}. */
    private static int[] legal(Board b) {
        // Scans squares in row order with x = i % 8 and y = i / 8, so i = 19 gives (3, 2); the
        // side to move must have a legal move, as the loop has no end of its own.
        for (int i = 0; ; i++) {
            if (b.canPlace(b.turn & 1, i % 8, i / 8)) return new int[] {i % 8, i / 8};
        }
    }

    /** Taps square (x, y) of the board as the activity shows it. */
    private static void tap(GameActivity a, int x, int y, boolean flipped) {
        // With the board flipped for white, both coordinates are mirrored, so (0, 0) is tapped
        // where (7, 7) is drawn.
        if (flipped) {
            x = 7 - x;
            y = 7 - y;
        }
        // The board width spans nine cells and square x sits at (x + 1) cells, so with a width of
        // 900 the square (0, 0) is touched at (100, 100).
        float cell = a.findViewById(R.id.board).getWidth() / 9f;
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // A down event followed by an up event, both at the same point, make one tap.
            a.onBoardTouch(MotionEvent.obtain(0, 0, action, cell * (x + 1), cell * (y + 1), 0));
        }
    }

    /** Logs in, opens a 1-minute game from the game screen, gets the bot and waits for the user's turn. */
    private GameActivity startGame() throws Exception {
        account("amy", true);
        // gtype reversi1 with an empty phrase is the request that the one-minute button makes in
        // pickGame.
        GameActivity a = Robolectric.buildActivity(GameActivity.class, new Intent(ctx, GameActivity.class)
                .putExtra("gtype", "reversi1").putExtra("phrase", "")).setup().get();
        // Waits first for the waiting count to show one player, then for the user's turn.
        idle(() -> text(a, R.id.waiting_num).equals(a.getString(R.string.waiting_num, 1)));
        idle(() -> myTurn(a));
        return a;
    }

    /** Resigns on the user's turn and waits for the result screen. */
    private static void resign(GameActivity a) throws Exception {
        idle(() -> myTurn(a));
        a.findViewById(R.id.resign_button).performClick();
        // The positive button of the newest dialog confirms the resignation.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(() -> a.findViewById(R.id.result_str) != null);
    }

    @Test
    public void pickGame() throws Exception {
        TimeSelectActivity t = Robolectric.buildActivity(TimeSelectActivity.class).setup().get();
        // Both buttons start disabled until the screen's load completes.
        idle(() -> t.findViewById(R.id.button_1min).isEnabled() && t.findViewById(R.id.button_5min).isEnabled());
        t.findViewById(R.id.button_1min).performClick();
        Intent started = shadowOf(t).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("reversi1", started.getStringExtra("gtype"));
        assertEquals("", started.getStringExtra("phrase"));
        t.findViewById(R.id.phrase_checkbox).performClick();
        assertEquals(View.VISIBLE, t.findViewById(R.id.advanced_button).getVisibility());
        ((EditText) t.findViewById(R.id.phrase_input)).setText("a b");
        t.findViewById(R.id.button_5min).performClick();
        // A phrase with a space is refused with an alert and starts nothing; the next one, "ab12",
        // passes.
        assertEquals(t.getString(R.string.phrase_requirements), alertMessage());
        assertNull(shadowOf(t).getNextStartedActivity());
        ((EditText) t.findViewById(R.id.phrase_input)).setText("ab12");
        t.findViewById(R.id.button_5min).performClick();
        started = shadowOf(t).getNextStartedActivity();
        // A phrase keeps the gtype reversi for the five-minute button.
        assertEquals("reversi", started.getStringExtra("gtype"));
        assertEquals("ab12", started.getStringExtra("phrase"));
        t.findViewById(R.id.advanced_button).performClick();
        Intent advanced = shadowOf(t).getNextStartedActivity();
        FriendMatchSetting f = Robolectric.buildActivity(FriendMatchSetting.class, advanced).setup().get();
        ((EditText) f.findViewById(R.id.friend_match_minutes)).setText("3");
        ((EditText) f.findViewById(R.id.friend_match_increment)).setText("2");
        f.findViewById(R.id.friend_match_start).performClick();
        started = shadowOf(f).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("ab12", started.getStringExtra("phrase"));
        // The custom minutes and increment arrive as the int extras customTcb and customTci, along
        // with the phrase set on the previous screen.
        assertEquals(3, started.getIntExtra("customTcb", 0));
        assertEquals(2, started.getIntExtra("customTci", 0));
        t.onClickHelp1m(null);
        assertEquals(t.getString(R.string.about_1m), alertMessage());
        t.onClickMaintenance(null);
        assertEquals(t.getString(R.string.maintenance), alertMessage());
    }

    @Test
    public void playGame() throws Exception {
        GameActivity a = startGame();
        GameSession s = session(a);
        int n = s.moveCount();
        tap(a, 0, 0, s.seat == 1);
        // After 200 ms the server still has n moves, so the tap on (0, 0) must send nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(n, server.games.get(0).moves.size());
        int[] m = legal(position(a));
        tap(a, m[0], m[1], s.seat == 1);
        idle(() -> s.moveCount() > n);
        // The move reaches the server as text such as Wd6, built from the seat and the tapped
        // square.
        assertEquals(Board.moveText(s.seat, m[0], m[1]), server.games.get(0).moves.get(n));
        // A one-minute game shows a clock of 00 or 01 minutes.
        assertTrue(text(a, R.id.clock0).matches("0[01]:\\d\\d"));
        resign(a);
        assertEquals(a.getString(R.string.you_lose_resign), text(a, R.id.result_str));
        // seat 0 shows the user's rating in the sente view, so after the resignation the user's
        // side reads 1484(-16.0) and the other 1516(+16.0).
        assertEquals("1484(-16.0)", text(a, s.seat == 0 ? R.id.sente_rating : R.id.gote_rating));
        assertEquals("1516(+16.0)", text(a, s.seat == 0 ? R.id.gote_rating : R.id.sente_rating));
    }

    @Test
    public void watchGame() throws Exception {
        String id = clientGame(3, false);
        GameActivity a = Robolectric.buildActivity(GameActivity.class,
                new Intent(ctx, GameActivity.class).putExtra("id", id)).setup().get();
        // Notation counts moves from 1, so "3. " is followed by the third server move.
        idle(() -> text(a, R.id.move_notation).equals("3. " + server.games.get(0).moves.get(2)));
        a.findViewById(R.id.kif_first).performClick();
        assertEquals("0. --", text(a, R.id.move_notation));
        a.findViewById(R.id.kif_next).performClick();
        assertEquals("1. " + server.games.get(0).moves.get(0), text(a, R.id.move_notation));

        // In edit mode a tap plays a move from the shown position: after the first move, white's
        // move becomes move 2.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit_kif));
        Board one = new Board();
        one.play(server.games.get(0).moves.get(0));
        int[] m = legal(one);
        tap(a, m[0], m[1], false);
        assertEquals("2. " + Board.moveText(1, m[0], m[1]), text(a, R.id.move_notation));
        // Leaving edit mode goes back to the position shown before, after move 1.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_stop_edit_kif));
        assertEquals("1. " + server.games.get(0).moves.get(0), text(a, R.id.move_notation));

        String black = text(a, R.id.player0_name);
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_flip_board));
        // Flipping swaps the name views, so black's name moves to player1_name.
        assertEquals(black, text(a, R.id.player1_name));
        mailApp(a);
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_send_kif));
        // The send action starts a chooser, and the mail intent is read from its EXTRA_INTENT.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The subject may name the players in either order.
        assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).matches(".*(bob - cid|cid - bob)"));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(String.join(" ", server.games.get(0).moves)));
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_turn_off_sfx));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the main looper lets the confirm handler save the preference before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("gameSFX", true));
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_go_to_top));
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void reportOpponent() throws Exception {
        GameActivity a = startGame();
        resign(a);
        // The report button shows after a finished game, here against the bot.
        assertEquals(View.VISIBLE, a.findViewById(R.id.report_button).getVisibility());
        a.findViewById(R.id.report_button).performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        ReportActivity r = Robolectric.buildActivity(ReportActivity.class, intent).setup().get();
        ((EditText) r.findViewById(R.id.report_reason)).setText("rude");
        r.findViewById(R.id.report_send).performClick();
        idle(() -> text(r, R.id.report_status).equals(r.getString(R.string.report_sent)));
        assertEquals("rude", server.reports.get(0).get("reason"));
        // The report carries the reason typed, the bot's id #bot and the first game's id.
        assertEquals("#bot", server.reports.get(0).get("opponentId"));
        assertEquals(server.games.get(0).id, server.reports.get(0).get("gameId"));
    }

    @Test
    public void rules() throws Exception {
        Method timeout = GameActivity.class.getDeclaredMethod("timeoutFor", int.class);
        timeout.setAccessible(true);
        // timeoutFor: 2 and 8 give 2000 and 4000 ms, while 9 gives 6000.
        assertEquals(2000, timeout.invoke(null, 2));
        assertEquals(4000, timeout.invoke(null, 8));
        assertEquals(6000, timeout.invoke(null, 9));
        Method result = GameActivity.class.getDeclaredMethod("resultText", Context.class, int.class, int.class);
        result.setAccessible(true);
        // resultText takes a result code and the viewer's seat: seat 0 wins and seat 1 loses on
        // the same code, while -1, a watcher, gets the winner's colour.
        assertEquals(ctx.getString(R.string.you_win_by, 3), result.invoke(null, ctx, 12006, 0));
        assertEquals(ctx.getString(R.string.you_lose_by, 3), result.invoke(null, ctx, 12006, 1));
        assertEquals(ctx.getString(R.string.black_wins_by, 3), result.invoke(null, ctx, 12006, -1));
        assertEquals(ctx.getString(R.string.you_win_timeup), result.invoke(null, ctx, 22000, 1));
        assertEquals(ctx.getString(R.string.white_wins_timeup), result.invoke(null, ctx, 22000, -1));
        // Code 30000 reads as Cancel and code 0 as a draw, whatever the seat.
        assertEquals(ctx.getString(R.string.Cancel), result.invoke(null, ctx, 30000, 0));
        assertEquals(ctx.getString(R.string.draw), result.invoke(null, ctx, 0, 1));
        ClockTick t = new ClockTick(1000, 2000);
        // With ClockTick(1000, 2000), time runs out when 1000 ms have elapsed, not before.
        assertFalse(t.tick(999).expired());
        assertTrue(t.tick(1000).expired());
        // The remaining time goes below zero instead of stopping there: at 1500 ms it is 1000 -
        // 1500 = -500.
        assertEquals(-500, t.tick(1500).remainingMs);
    }
}
