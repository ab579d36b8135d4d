/*
 * Drives the study screens of the gomoku package against a TestServer rule, with the stored user
 * "sam" logged in before every test. It covers the menu with its quota counters, practice problems
 * answered by the computer, timed problems that change the rating and appear in the history, and
 * the achievement messages on the result. The main looper is advanced by explicit amounts of time
 * so that delayed computer replies and result screens happen within the test. Moves are chosen by
 * running GameState on the same Board the screen plays on, and are then entered as board taps.
 */
package fm.wars;

import static fm.wars.TestServer.message;
import static fm.wars.TestServer.row;
import static fm.wars.TestServer.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;

import fm.wars.gomoku.Board;
import fm.wars.gomoku.BoardView;
import fm.wars.gomoku.GameState;
import fm.wars.gomoku.HistoryManager;
import fm.wars.gomoku.MyApplication;
import fm.wars.gomoku.PracticeActivity;
import fm.wars.gomoku.ProblemActivity;
import fm.wars.gomoku.ProblemSetManager;
import fm.wars.gomoku.RunGameActivity;
import fm.wars.gomoku.RunQuota;
import fm.wars.gomoku.ServerManager;
import fm.wars.gomoku.SolverManager;
import fm.wars.gomoku.SolvingActivity;
import fm.wars.gomoku.SolvingHistoryActivity;
import fm.wars.gomoku.StudyMenuActivity;
import fm.wars.reversi.MainActivity;
import fm.wars.reversi.R;

/** The study jobs of issue 8, through their screens against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StudyTest {
    @Rule
    public final TestServer stand = new TestServer();

    @Before
    public void setUp() {
        // Every test starts with stored credentials for id "7", and the history screen is later
        // opened with that id.
        TestServer.stored("7", "sam", "sam-token", true);
    }

    /**
     * Pops the next started intent, so calling it twice in a row returns null the second time.
     * Gives null when nothing was started.
     */
    static String started(Activity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        return next == null ? null : next.getComponent().getShortClassName();
    }

    /**
     * Runs main-looper tasks due within ms, including delayed posts such as the computer's reply.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Throws if the latest dialog is not an AlertDialog. The looper is run afterwards so the
     * click's work takes effect.
     */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps cell (x, y) of a board drawn unflipped. */
    static void tap(BoardView.TouchListener screen, BoardView board, int x, int y) {
        // Uses the board view's own size, not the screen's. Cell (x, y) is touched at (x + 1)
        // ninths of each side.
        float px = board.getWidth() * (x + 1) / 9f, py = board.getHeight() * (y + 1) / 9f;
        long t = SystemClock.uptimeMillis();
        screen.onBoardTouch(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, px, py, 0));
        screen.onBoardTouch(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, px, py, 0));
    }

    /** The move that wins (or, with win false, loses) for the side to move, -1 if none. */
    static int move(Board b, boolean win) {
        // The GameState is built from b, so the choice is made for whichever side b has to move.
        GameState g = new GameState();
        g.setBoard(b);
        if (win) return g.findBestMove();
        // Squares are scanned in the order i = y * 8 + x, so i & 7 is the column and i >> 3 the
        // row: 19 is x 3, y 2. The first legal square whose play-out scores at most 0 is returned.
        for (int i = 0; i < 64; i++) {
            if (g.canPlace(g.currentPlayer(), i & 7, i >> 3) && EngineTest.playOut(g, i) <= 0) return i;
        }
        return -1;
    }

    @Test
    public void studyMenuShowsRecordAndQuotasAndOpensScreens() throws Exception {
        ActivityController<StudyMenuActivity> c = Robolectric.buildActivity(StudyMenuActivity.class).setup();
        StudyMenuActivity menu = c.get();
        // The stored record loads asynchronously, and the rating label shows 1500 once it has
        // loaded.
        TestServer.waitFor(() -> text(menu, R.id.solving_rating_view).contains("1500"));
        assertEquals(menu.getString(R.string.solving_remaining_quota_format, 5), text(menu, R.id.quota_view));
        assertEquals(menu.getString(R.string.solving_remaining_quota_format, 3), text(menu, R.id.run_quota_view));

        menu.findViewById(R.id.solving_button).performClick();
        // Starting a timed session needs a confirmation and uses one unit of the quota, leaving 4
        // of 5.
        confirm();
        assertTrue(started(menu).endsWith("SolvingActivity"));
        assertEquals(4, ServerManager.getInstance().getRemaining());
        // With the quota used up, the solving button starts nothing.
        for (int i = 0; i < 4; i++) ServerManager.getInstance().consume();
        menu.findViewById(R.id.solving_button).performClick();
        assertNull(started(menu));
        assertEquals(menu.getString(R.string.solving_remaining_quota_format, 5), text(menu, R.id.quota_view));

        menu.findViewById(R.id.run_button).performClick();
        confirm();
        assertTrue(started(menu).endsWith("RunGameActivity"));
        Activity run = Robolectric.buildActivity(RunGameActivity.class).setup().get();
        assertEquals("No. 1/4", text(run, R.id.problemNumberLabel));
        RunQuota.getInstance().consume();
        RunQuota.getInstance().consume();
        // After two more consume calls on the run quota, the run button only shows the
        // see_you_tomorrow message.
        menu.findViewById(R.id.run_button).performClick();
        assertEquals(menu.getString(R.string.see_you_tomorrow), message());

        menu.findViewById(R.id.plus_button).performClick();
        assertTrue(started(menu).endsWith("PlusActivity"));
        menu.findViewById(R.id.battle_map_button).performClick();
        assertTrue(started(menu).endsWith("BattleMapActivity"));
        // Clearing the credentials sends the history button to the login screen instead.
        MainActivity.saveCredentials(menu, null, null, null);
        menu.findViewById(R.id.solving_history_button).performClick();
        assertTrue(started(menu).endsWith("LoginActivity"));

        // The projected rating: half the hidden gain, down to a whole hundred.
        HistoryManager hm = HistoryManager.getInstance();
        hm.result = new HistoryManager.SolvingResult();
        // With rating 1530 and hidden gain 500, half the gain gives 1780, which rounds down to
        // 1700.
        hm.result.rating = 1530;
        hm.result.hiddenR = 500;
        hm.result.win = 10;
        menu.onRecordLoaded(hm);
        assertTrue(text(menu, R.id.solving_rating_view).contains(menu.getString(R.string.projected_rating_format, 1700)));
        c.pause().stop();
    }

    @Test
    public void quotaCounters() {
        ServerManager quota = ServerManager.getInstance();
        // update sets the limit, consume uses one each time, and reset restores the limit: 5 − 2 =
        // 3, then back to 5.
        quota.update(5);
        quota.consume();
        quota.consume();
        assertEquals(3, quota.getRemaining());
        quota.reset();
        assertEquals(5, quota.getRemaining());
        RunQuota.getInstance().consume();
        assertEquals(2, RunQuota.getInstance().getRemaining());
        // A stored runDay that is not today makes the run quota read full again, 3.
        android.preference.PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance()).edit()
                .putString("runDay", "2000-01-01").commit();
        assertEquals(3, RunQuota.getInstance().getRemaining());
    }

    @Test
    public void practiceProblemIsSolvedAgainstTheComputer() throws Exception {
        PracticeActivity practice = Robolectric.buildActivity(PracticeActivity.class).setup().get();
        ListView list = practice.getListView();
        // Ten practice sets are listed. The first has none of its 4 problems solved, and opening
        // it passes setId "b2".
        assertEquals(10, list.getAdapter().getCount());
        View row = row(list, 0);
        assertEquals("0/4 (0.0%)", text(row, R.id.solvingStatusLabel));
        row.findViewById(R.id.open_button).performClick();
        Intent open = shadowOf(practice).getNextStartedActivity();
        assertEquals("b2", open.getStringExtra("setId"));

        ProblemActivity p = Robolectric.buildActivity(ProblemActivity.class, open).setup().get();
        // Lets the problem screen finish its setup posts before the board is read.
        idle(10);
        BoardView board = p.findViewById(R.id.board);
        Board problem = ProblemSetManager.getInstance().getCurrentProblem();
        // The solver's side is the parity of the turn at the start, and start is kept so undo can
        // be checked against it.
        int side = problem.turn & 1, start = problem.turn;
        // undone before the computer's reply: the reply is dropped
        int first = move(problem, true);
        // Undoing within the 600 ms that follow drops the computer's pending reply, so the turn
        // goes back to the start.
        tap(p, board, first & 7, first >> 3);
        p.findViewById(R.id.undoButton).performClick();
        idle(600);
        assertEquals(start, problem.turn);
        // At most ten rounds. The user's side plays the best move, and each idle gives the
        // computer time to reply.
        for (int i = 0; i < 10 && p.findViewById(R.id.solvedMark).getVisibility() != View.VISIBLE; i++) {
            if ((problem.turn & 1) == side) {
                int m = move(problem, true);
                tap(p, board, m & 7, m >> 3);
            }
            idle(600);
        }
        assertEquals(View.VISIBLE, p.findViewById(R.id.solvedMark).getVisibility());
        // One of the set's 4 problems is now solved, which is 25.0%.
        assertEquals("1/4 (25.0%)", text(row(list, 0), R.id.solvingStatusLabel));

        // Undo after solving still resets to the start. next then moves to problem 2 with the
        // solved mark hidden.
        p.findViewById(R.id.undoButton).performClick();
        assertEquals(start, problem.turn);
        p.findViewById(R.id.nextButton).performClick();
        assertEquals("No. 2/4", text(p, R.id.problemNumberLabel));
        assertEquals(View.INVISIBLE, p.findViewById(R.id.solvedMark).getVisibility());
    }

    /** Plays one timed problem to its end: the winning moves, or first a losing one. */
    static void play(SolvingActivity s, boolean win) throws Exception {
        SolverManager solver = SolverManager.getInstance();
        TestServer.waitFor(() -> solver.state != null && solver.state.live);
        idle(10);
        // The screen's board is a private field, read by reflection so each step uses the live
        // position.
        Field f = SolvingActivity.class.getDeclaredField("board");
        f.setAccessible(true);
        BoardView view = s.findViewById(R.id.board);
        boolean first = true;
        while (solver.state.live) {
            Board b = (Board) f.get(s);
            if ((b.turn & 1) == b.side) {
                // With win false, only the first move is a losing one; every later move is the
                // best move, so the loss comes from that first move alone.
                int m = move(b, win || !first);
                first = false;
                tap(s, view, m & 7, m >> 3);
            }
            idle(600);
        }
        // Waits until the result view with update_label has appeared.
        TestServer.idle(() -> s.findViewById(R.id.update_label) != null);
    }

    @Test
    public void timedProblemsSolvedAndFailedShowInHistory() throws Exception {
        ActivityController<SolvingActivity> c = Robolectric.buildActivity(SolvingActivity.class).setup();
        SolvingActivity s = c.get();
        play(s, true);
        SolverManager.SolverState st = SolverManager.getInstance().state;
        // A solve must raise the user rating above 1500, and the label shows the problem rating
        // cut to an int.
        assertTrue(st.newUR > 1500);
        assertTrue(text(s, R.id.solved_label).equals(s.getString(R.string.solved_problem_difficulty_format, (int) st.newPR)));

        s.findViewById(R.id.continue_button).performClick();
        // continue starts another timed problem, which must be live before play.
        TestServer.waitFor(() -> SolverManager.getInstance().state.live);
        play(s, false);
        SolverManager.SolverState lost = SolverManager.getInstance().state;
        assertTrue(lost.newUR < lost.oldUR);
        assertEquals(s.getString(R.string.failed_to_solve_problem_difficulty_format, (int) lost.newPR), text(s, R.id.solved_label));
        c.pause().stop();

        Intent intent = new Intent(MyApplication.getInstance(), SolvingHistoryActivity.class)
                .putExtra("id", "7").putExtra("gtype", "reversi");
        SolvingHistoryActivity h = Robolectric.buildActivity(SolvingHistoryActivity.class, intent).setup().get();
        ListView list = h.getListView();
        // Both attempts are listed, newest first, so the failure is row 0.
        TestServer.waitFor(() -> list.getAdapter().getCount() == 2);
        View failed = row(list, 0);
        assertEquals("✕", text(failed, R.id.result_label));
        assertEquals("✓", text(row(list, 1), R.id.result_label));
        h.onClickView(failed.findViewById(R.id.view_button));
        Intent view = shadowOf(h).getNextStartedActivity();
        // Viewing a history row reopens that attempt by its stored _id.
        assertEquals(lost._id, view.getStringExtra("loadGameId"));

        ActivityController<SolvingActivity> c2 = Robolectric.buildActivity(SolvingActivity.class, view).setup();
        SolvingActivity stored = c2.get();
        // A stored attempt opens without going live and shows the difficulty it had when played.
        TestServer.waitFor(() -> !SolverManager.getInstance().state.live
                && text(stored, R.id.difficulty_label).equals(stored.getString(R.string.solving_difficulty_format, (int) lost.newPR)));
        c2.pause().stop();

        // Offline, the history screen must still stop its spinner.
        TestServer.offline();
        SolvingHistoryActivity offline = Robolectric.buildActivity(SolvingHistoryActivity.class, intent).setup().get();
        TestServer.waitFor(() -> !TestServer.spinning(offline));
    }

    @Test
    public void achievementsOnTheResult() throws Exception {
        ActivityController<SolvingActivity> c = Robolectric.buildActivity(SolvingActivity.class).setup();
        SolvingActivity s = c.get();
        SolverManager solver = SolverManager.getInstance();
        TestServer.waitFor(() -> solver.state != null && solver.state.live);
        String[] shown = new String[3];
        // Each case is old user rating, new user rating and win count. 1990 to 2010 passes 2000;
        // 30 and 110 are win counts.
        float[][] cases = {{1990, 2010, 7}, {1500, 1510, 30}, {1500, 1510, 110}};
        for (int i = 0; i < 3; i++) {
            // Setting live to false, quitting and pushing an update shows the result without
            // playing a problem.
            solver.state.live = false;
            solver.state.oldUR = cases[i][0];
            solver.state.newUR = cases[i][1];
            solver.state.newUWin = (int) cases[i][2];
            s.onClickQuit(null);
            s.onSolverUpdate(solver);
            idle(400);
            shown[i] = message();
        }
        // Passing 2000 brings the dan achievement.
        assertTrue(shown[0].contains(s.getString(R.string.solving_achievement_dan_format, "")));
        assertEquals(s.getString(R.string.solving_achievement_win_format, 30), shown[1]);
        // 110 wins gives exactly the same message as 30.
        assertEquals(shown[1], shown[2]);
        c.pause().stop();
    }
}
