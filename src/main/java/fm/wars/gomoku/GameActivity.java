/*
 * Runs one online board-game screen. It joins or creates a game through a GameSession, reacts to
 * the session's listener callbacks, and switches among loading, waiting, player (position),
 * spectator (watch) and result layouts. Session events such as onUpdate and onGameEnd call
 * showGameView and then updateGame. updateGame refreshes the names, rebuilds a Board for the
 * viewed move through refreshBoard, and restarts the per-side clock tasks through scheduleClock. A
 * board tap either becomes a move sent to the session or, in record-edit mode, an entry in the
 * local editMoves list that branches off the game record at editMoveIndex. Work that needs a
 * measured BoardView is parked in pending fields and replayed by the layout's post callback, while
 * flipped, viewMoveIndex, editMoveIndex and pendingClocks are shared state read by many methods.
 */
package fm.wars.gomoku;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import fm.wars.reversi.R;
import fm.wars.reversi.LoginActivity;
import fm.wars.reversi.MainActivity;
import fm.wars.reversi.UserActivity;

public class GameActivity extends GameBaseActivity implements GameSession.SessionListener,
PopupMenu.OnMenuItemClickListener, BoardView.TouchListener {
    /**
     * Shown by showLoadingLayout on every call and dismissed in cleanupDialogs, which most session
     * callbacks run first.
     */
    private ProgressDialog connectingDialog;
    private Dialog dialog;

    private TextView name0;
    private TextView name1;
    private TextView clock0;
    private TextView clock1;
    private ImageView color0;
    private ImageView color1;
    /**
     * Side index (0 or 1) whose icon color0/color1 currently shows. Each layout inflate resets it
     * to -1 so updatePlayerNames sets the drawable again on the new views.
     */
    private int color0State;
    private int color1State;
    /**
     * refreshBoard swaps which of these two labels shows the black count when the board is
     * flipped.
     */
    private TextView blackStoneCount;
    private TextView whiteStoneCount;
    private TextView statusText;
    private TextView moveNotation;

    private Drawable blackIcon;
    private Drawable whiteIcon;

    private BoardView boardView;
    private Button resignButton;

    private Button firstButton;
    private Button prevButton;
    private Button nextButton;
    private Button lastButton;

    /**
     * When true, white's seat is drawn in the first name/clock slot and board cells are mirrored
     * on both axes, both in onBoardTap and in renderBoard.
     */
    private boolean flipped = false;

    private ProgressDialog errorDialog;
    private GameSession session;
    /**
     * Set when updateGame or refreshBoard is called before the BoardView is measured. The post
     * runnable in showPositionLayout/showWatchLayout replays the call and clears the flag.
     */
    private boolean pendingGameUpdate = false, pendingBoardRefresh = false;
    /**
     * Watcher count waiting for a measured board; -1 means nothing is pending.
     */
    private int pendingWatchers = -1;
    /**
     * Cell under the last ACTION_DOWN. On the position layout a tap only counts when ACTION_UP
     * lands on the same cell.
     */
    private int touchX = -1, touchY = -1;

    /**
     * Time of the last disconnect dialog, 0 when none has been shown. showDisconnect uses it to
     * show at most one dialog per 5 seconds, and hideConnecting resets it.
     */
    private long lastDisconnectAlert = 0;

    /**
     * One running ClockTask per side (index 0 black, 1 white), allocated in onCreate. takeElapsed
     * stops and clears an entry so that each measured interval is consumed once.
     */
    private ClockTask pendingClocks[];
    private SharedPreferences prefs;
    private SoundPool soundPool;
    private SparseIntArray soundIds;
    private boolean soundLoaded = false;
    private AdView adView;

    /**
     * Grace period in ms before scheduleClock auto-sends a forced move, picked from the number of
     * empty squares. For example, 5 empty squares gives 4000 ms, 2 gives 2000, and 20 gives 6000.
     */
    private static int timeoutFor(int remaining) {
        if (remaining <= 2) return 2000;
        if (remaining <= 8) return 4000;
        return 6000;
    }

    /**
     * -1 follows the live position. Any other value is the number of moves applied to the board
     * being viewed.
     */
    private int viewMoveIndex = -1;
    /**
     * -1 when not editing. Otherwise it is the move count in the game record where the local
     * editMoves branch begins.
     */
    int editMoveIndex;
    private int takeElapsed(int turn) {
        // Returns the milliseconds reported by stop() on the side's running task, or 0 if none is
        // running. Callers that loop over both sides use it just to stop every clock.
        int elapsed = 0;
        if (pendingClocks != null && pendingClocks[turn] != null) {
            elapsed = (int) pendingClocks[turn].stop();
            pendingClocks[turn] = null;
        }
        return elapsed;
    }

    /**
     * Reason codes come from resultText's decoding: 1, 2 and 3 pick reason-specific strings, and
     * any other value falls back to the plain win string. Winner 0 is black and any other value is
     * white.
     */
    private static int winReasonResId(int winner, int reason) {
        int id;
        switch (reason) {
            case 1: /* RESIGN */
                id = (winner == 0) ? R.string.black_wins_resign : R.string.white_wins_resign;
                break;
            case 2: /* TIMEUP */
                id = (winner == 0) ? R.string.black_wins_timeup : R.string.white_wins_timeup;
                break;
            case 3: /* DISCONNECT */
                id = (winner == 0) ? R.string.black_wins_disconnect : R.string.white_wins_disconnect;
                break;
            default:
                id = (winner == 0) ? R.string.black_wins : R.string.white_wins;
                break;
        }
        return id;
    }

    /**
     * Same reason mapping as winReasonResId, worded for the seated player who won.
     */
    private static int winResId(int reason) {
        int id;
        switch (reason) {
            case 1: /* RESIGN */
                id = R.string.you_win_resign;
                break;
            case 2: /* TIMEUP */
                id = R.string.you_win_timeup;
                break;
            case 3: /* DISCONNECT */
                id = R.string.you_win_disconnect;
                break;
            default:
                id = R.string.you_win;
                break;
        }
        return id;
    }

    /**
     * Same reason mapping, worded for the seated player who lost.
     */
    private static int loseReasonResId(int reason) {
        int id;
        switch (reason) {
            case 1: /* RESIGN */
                id = R.string.you_lose_resign;
                break;
            case 2: /* TIMEUP */
                id = R.string.you_lose_timeup;
                break;
            case 3: /* DISCONNECT */
                id = R.string.you_lose_disconnect;
                break;
            default:
                id = R.string.you_lose;
                break;
        }
        return id;
    }

    /**
     * Produces the new rating's integer part followed by the signed change to one decimal. For
     * example, old 1510 and new 1497.5 give "1497(-12.5)".
     */
    private static String formatRating(float oldR, float newR) {
        StringBuilder b = new StringBuilder();
        b.append((int)newR).append("(");
        float diff = newR - oldR;
        // A gain that is positive but under 0.1 is raised to 0.1 so it prints as +0.1 rather than
        // +0.0. For example, 1500.0 to 1500.04 gives "1500(+0.1)".
        if (0 < diff && diff < 0.1) diff = 0.1f;
        b.append(diff >= 0.0f ? '+' : '-');
        b.append(String.format("%.1f", Math.abs(diff))).append(")");
        return new String(b);
    }

    /* result code: (winner + 1) * 10000 + reason * 1000 + margin * 2 */
    private static String resultText(Context ctx, int result, int seat) {
        // Worked decoding of 21006: ci = 2 - 1 = 1 (white), reason = 1006 / 1000 = 1, and diff = 6
        // / 2 = 3. Because diff is positive, the "wins by 3" text is used and the reason is
        // ignored.
        int ci = result/ 10000 - 1;
        int reason = (result % 10000) / 1000;
        int diff = (result % 1000) / 2;

        // 30000 has to be checked before ci is used, because it would otherwise decode to winner
        // index 2. Any result below 10000 gives ci == -1 and is shown as a draw.
        if (result == 0) {
            return ctx.getString(R.string.draw);
        } else if (result == 30000) {
            /* cancel */
            return ctx.getString(R.string.Cancel);
        } else if (ci == -1) {
            return ctx.getString(R.string.draw);
        }

        // Seat -1 is a spectator, so the text names the winning color instead of "you".
        if (seat == -1) {
            if (diff > 0) {
                return ctx.getString(ci == 0 ? R.string.black_wins_by : R.string.white_wins_by, diff);
            }

            return ctx.getString(winReasonResId(ci, reason));
        }

        // A seated viewer whose seat equals the winner index gets the "you win" texts. Any other
        // seated viewer falls through to the "you lose" texts.
        if (seat == ci) {
            if (diff > 0) {
                return ctx.getString(R.string.you_win_by, diff);
            }

            return ctx.getString(winResId(reason));
        }

        if (diff > 0) {
            return ctx.getString(R.string.you_lose_by, diff);
        }

        return ctx.getString(loseReasonResId(reason));
    }

    /**
     * Restarts the clocks for the live position. It is called from updateGame with a forced-move
     * cell, or -1 when there is none.
     */
    private synchronized void scheduleClock(final int cell) {
        final int turn = session.sideToMove();
        final long now = System.currentTimeMillis();

        final long t0;
        // showScoreDialog stamps lastTickTime when its 2 s dialog opens. A clock started within 4
        // s of that stamp begins at stamp + 4000, so the dialog's time is not charged. For
        // example, a stamp at T and a call at T+1500 give t0 = T+4000.
        if (lastTickTime > 0 && now - lastTickTime < 4_000) {
            t0 = lastTickTime + 4_000;
        } else {
            t0 = now;
        }

        // Ticks for the latest position (-1). The loop below redraws both clock labels from them
        // and stops any old task, so at most one task per side runs afterwards.
        final ClockTick[] ticks = session.getTicks(-1);
        final int numStone = currentBoard.blackCount + currentBoard.whiteCount;
        // Example: 60 stones leave 4 empty squares, which gives a 4000 ms limit for auto-sending a
        // forced move.
        final int blankSquares = 8 * 8 - numStone;
        final int limit = timeoutFor(blankSquares);
        for (int i = 0; i < 2; ++i) {
            int trn = (flipped ? (1 - i) : i);
            updateClock(trn, ticks[i]);
            takeElapsed(i);
        }

        final GameSession.PlayerInfo pi = session.getPlayer(turn);
        // Local games get no clock task. If the side to move has a nonzero left field, only a
        // disconnect toast is shown, and only while the session is offline.
        if (!session.info.local) {
            if (pi.left != 0) {
                if (!session.isOnline()) {
                    if (session.seat >= 0) {
                        showError(R.string.opponent_is_disconnected, Toast.LENGTH_SHORT);
                    } else {
                        showError(R.string.player_is_disconnected, Toast.LENGTH_SHORT);
                    }
                }
            } else {
                // The runnable recomputes the elapsed time from t0 on each run rather than
                // accumulating, so a late run still shows the correct time.
                pendingClocks[turn] = new ClockTask(t0, new Runnable() {
                    @Override
                    public void run() {
                        if (session == null) return;
                        long now = System.currentTimeMillis();
                        long elapsed = now - t0;
                        // For a seated viewer while the session is offline and this side still has
                        // the move, 1000 ms is taken off the elapsed time, floored at 0. For
                        // example, 2500 ms counts as 1500.
                        if (session.seat >= 0 && !session.isOnline() && turn == session.sideToMove()) {
                            elapsed -= 1000;
                            if (elapsed < 0) elapsed = 0;
                        }

                        // Each tick is derived from the server tick captured when the clock was
                        // scheduled, so the display counts down from that snapshot.
                        ClockTick tick = ticks[turn].tick(elapsed);
                        int trn = (flipped ? (1 - turn) : turn);
                        updateClock(trn, tick);

                        // Past this point the task only acts while online and while this side
                        // still has the move, so a task left over from an earlier turn only
                        // redraws.
                        if (!session.isOnline()) return;
                        if (turn != session.sideToMove()) return;

                        // Expiry is handed to handleTimeUp, which reports the elapsed time once
                        // and clears the task.
                        if (tick.expired()) handleTimeUp(turn);

                        // Once the grace limit passes and the board has a forced move, the client
                        // sends that move itself. takeElapsed runs first so the task is stopped
                        // and its time is consumed before sendMove.
                        if (elapsed >= limit && cell != -1) {
                            takeElapsed(turn);
                            String cellText = Board.cellText(turn, cell);
                            session.sendMove(cellText, null, (int)elapsed);
                            return;
                        }

                        // Remaining seconds include the bonus time. Audible and banner alerts fire
                        // only for the side shown in the first clock slot.
                        long remaining = (tick.remainingMs + tick.bonusMs) / 1000;
                        trn = (flipped ? (1 - turn) : turn);
                        if (trn == 0) alertRemaining(remaining);
                    }
                });
            }
        }
    }

    private synchronized void handleTimeUp(int turn) {
        // The guards repeat the runnable's own checks because the lock may be taken after the turn
        // has already changed.
        if (session == null || !session.isOnline()) return;
        if (turn != session.sideToMove()) return;

        // A null entry means the time was already consumed by a move, a resign or an earlier
        // expiry, so elapsed time is sent at most once per task.
        if (pendingClocks[turn] != null) {
            int elapsed = takeElapsed(turn);
            session.sendElapsed(turn, elapsed);
        }
    }

    /**
     * Last remaining-seconds value that raised an alert, so later ticks in the same second stay
     * quiet. onGameLoaded resets it to 0.
     */
    private long lastAlertSec = 0;
    /**
     * Whole minutes get a banner and a sound, 30 s gets a banner and a sound, and 10 s or less
     * gets a sound only. For example, 120 shows the "2 minutes" banner, while 45 does nothing and
     * leaves lastAlertSec unchanged.
     */
    private void alertRemaining(long sec) {
        if (sec == lastAlertSec) return;

        boolean alertSound = false;
        String message = null;
        // The sec > 0 test keeps 0 out of the minute branch, so 0 falls to the sound-only case.
        if (sec > 0 && sec % 60 == 0) {
            message = getString(R.string.remmin_alert_format, sec / 60);
            alertSound = true;
        } else if (sec == 30) {
            message = getString(R.string.remsec_alert_format, sec);
            alertSound = true;
        } else if (sec <= 10) {
            alertSound = true;
        }

        if (alertSound || message != null) {
            lastAlertSec = sec;
        }

        if (message != null) {
            int turn = session.sideToMove();
            boardView.showBanner(turn, message);
        }

        if (alertSound) {
            playNoticeSound();
        }
    }

    /**
     * Writes "N. text", where N is the viewed move count or, when following live, the session's
     * move count. "--" is shown when no move text exists.
     */
    private void updateMoveNotation() {
        if (moveNotation == null) return;

        String text = getCurrentMoveText();
        moveNotation.setText("" +
                (viewMoveIndex == -1 ? session.moveCount() : viewMoveIndex) +
                ". " + (text == null ? "--" : text));
    }

    /**
     * Replaced on every refreshBoard. canPlay, scheduleClock and updateGame read it, so it must be
     * rebuilt before those run.
     */
    private Board currentBoard;

    /**
     * Rebuilds the Board for the viewed position on every call. Before the board view is measured,
     * the refresh is deferred through pendingBoardRefresh and replayed by the post in the show*Layout
     * methods.
     */
    private void refreshBoard() {
        // Only the position and watch layouts have a board to draw.
        if (currentLayout != R.layout.game_position && currentLayout != R.layout.game_watch) return;
        if (!boardView.isMeasured()) {
            pendingBoardRefresh = true;
            return;
        }
        pendingBoardRefresh = false;

        // The previous move counter is kept so a move sound plays only when the new board is
        // further along, not when stepping back.
        final int prevTurn = (currentBoard != null ? currentBoard.turn : 0);
        currentBoard = new Board();
        // Replays the session record up to the viewed index, plus any local edit moves after
        // editMoveIndex.
        currentBoard.load(session, viewMoveIndex, editMoveIndex, editMoves);

        final int turn = currentBoard.turn;
        // passState for the side to move; the values 0 and 1 are handled below.
        final int playState = currentBoard.passState(turn & 1);

        // markNoMoves applies in edit mode and in unfinished online live play, but not when
        // replaying a finished or offline game.
        if (playState == 0) {
            if (editMoveIndex < 0) {
                if (!session.info.finished && session.isOnline()) {
                    currentBoard.markNoMoves();
                }
            } else {
                currentBoard.markNoMoves();
            }
        }

        boardView.renderBoard(currentBoard, flipped, false, false);

        // In edit mode the pass is appended locally. recordPass neither advances viewMoveIndex nor
        // calls refreshBoard, so this cannot recurse. In live online play the client sends the
        // pass itself with 0 ms elapsed.
        if (playState == 1) {
            if (editMoveIndex >= 0) {
                recordPass();
                Toast pass_msg = Toast.makeText(this, R.string.pass_move_forward,
                        Toast.LENGTH_SHORT);
                pass_msg.setGravity(Gravity.CENTER, 0, 0);
                pass_msg.show();
            } else {
                if (!session.info.finished && session.isOnline()) {
                    Toast pass_msg = Toast.makeText(this, R.string.forced_pass,
                            Toast.LENGTH_SHORT);
                    pass_msg.setGravity(Gravity.CENTER, 0, 0);
                    pass_msg.show();

                    String passCell = Board.passText(currentBoard.turn & 1);
                    session.sendMove(passCell, null, 0);
                }
            }
        }

        // Whichever label belongs to black's slot gets the black count. Text colors are fixed per
        // position, not per color.
        TextView senteStone = (flipped ? whiteStoneCount : blackStoneCount);
        TextView goteStone = (flipped ? blackStoneCount : whiteStoneCount);
        senteStone.setTextColor(Color.WHITE);
        goteStone.setTextColor(Color.BLACK);

        senteStone.setText("" + currentBoard.blackCount);
        goteStone.setText("" + currentBoard.whiteCount);

        // Example: 20 moves while following live (-1) gives viewCount 20, so next/last are
        // disabled and first/prev are enabled.
        if (currentLayout == R.layout.game_watch) {
            int moveCount = getMoveCount();
            int viewCount = (viewMoveIndex == -1 ? moveCount : viewMoveIndex);
            firstButton.setEnabled(viewCount > 0);
            prevButton.setEnabled(viewCount > 0);
            nextButton.setEnabled(viewCount < moveCount);
            lastButton.setEnabled(viewCount < moveCount);
        }

        if (currentLayout == R.layout.game_position) {
            // Resign is offered only while the game is unfinished and the session is online.
            resignButton.setVisibility(session.info.finished || !session.isOnline()
                    ? View.INVISIBLE : View.VISIBLE);
        }

        if (currentLayout == R.layout.game_watch) {
            updateMoveNotation();
        }

        // Only a move to a later position plays a sound. real is false for finished games, so
        // lastSfxTime is left alone then.
        if (turn > prevTurn) {
            playMoveSound(!session.info.finished);
        }
    }

    /**
     * Time the pre-game score dialog opened; 0 means no delay. onSessionReady clears it before
     * showing the board.
     */
    private long lastTickTime;

    /**
     * While editing, the count is the branch point plus the local moves. For example,
     * editMoveIndex 12 with 3 edit moves gives 15.
     */
    private int getMoveCount() {
        return (editMoveIndex >= 0 ? editMoveIndex + editMoves.size() :
                session.moveCount());
    }

    /**
     * Edit moves in play order after editMoveIndex, each y * 64 + x or -1 for a pass.
     */
    ArrayList<Integer> editMoves;

    private String getCurrentMoveText() {
        int viewCount = viewMoveIndex;
        // Positions past the branch point read from editMoves. For example, editMoveIndex 10 and
        // viewMoveIndex 12 read index 1 for side (11 & 1) = 1, and m = 67 gives x 3, y 1.
        if (editMoveIndex >= 0 && viewCount - editMoveIndex > 0) {
            int index = viewCount - editMoveIndex - 1;
            int turn = (viewCount - 1) & 1;
            int m = editMoves.get(index);
            if (m == -1) {
                return Board.passText(turn);
            } else {
                return Board.moveText(turn, m % 64, m / 64);
            }
        } else {
            // Otherwise the session record supplies the text. It may have none (null) for the
            // index, including -1 for live.
            GameSession.MoveInfo mi = session.getMoveInfo(viewMoveIndex);
            return mi == null ? null : mi.text;
        }
    }

    /**
     * Re-inflates only on a real layout change, then rebinds every view field to the new
     * hierarchy.
     */
    private void showPositionLayout() {
        if (currentLayout != R.layout.game_position) {
            releaseAd();

            currentLayout = R.layout.game_position;
            setContentView(R.layout.game_position);

            boardView = (BoardView) findViewById(R.id.board);
            clock0 = (TextView) findViewById(R.id.clock0);
            clock1 = (TextView) findViewById(R.id.clock1);
            name0 = (TextView) findViewById(R.id.player0_name);
            name1 = (TextView) findViewById(R.id.player1_name);
            color0 = (ImageView) findViewById (R.id.player0_color);
            color1 = (ImageView) findViewById (R.id.player1_color);
            color0State = color1State = -1;
            resignButton = (Button) findViewById(R.id.resign_button);
            statusText = (TextView) findViewById(R.id.status);
            blackStoneCount = (TextView) findViewById(R.id.num_stone0);
            whiteStoneCount = (TextView) findViewById(R.id.num_stone1);

            // The post runs after the first layout pass, when the board has a size. It sets up the
            // board, then replays deferred work in a fixed order: game update, board refresh,
            // watcher count.
            boardView.post(new Runnable(){
                @Override
                       public void run(){
                           boardView.setUpLayout();
                           if (pendingGameUpdate) updateGame();
                           if (pendingBoardRefresh) refreshBoard();
                           if (pendingWatchers >= 0) showWatchers(pendingWatchers);
                       }
            });
        }
    }

    /**
     * Spectator and replay screen; unlike the position layout it also loads a banner ad and binds
     * the move navigation buttons.
     */
    private void showWatchLayout() {
        if (currentLayout != R.layout.game_watch) {
            releaseAd();

            currentLayout = R.layout.game_watch;
            setContentView(R.layout.game_watch);
            loadAd();

            contentView = findViewById(R.id.content);
            boardView = (BoardView) findViewById(R.id.board);
            clock0 = (TextView) findViewById(R.id.clock0);
            clock1 = (TextView) findViewById(R.id.clock1);
            name0 = (TextView) findViewById(R.id.player0_name);
            name1 = (TextView) findViewById(R.id.player1_name);
            color0 = (ImageView) findViewById (R.id.player0_color);
            color1 = (ImageView) findViewById (R.id.player1_color);
            color0State = color1State = -1;
            statusText = (TextView) findViewById(R.id.status);
            moveNotation = (TextView) findViewById(R.id.move_notation);
            firstButton = (Button) findViewById(R.id.kif_first);
            prevButton = (Button) findViewById(R.id.kif_prev);
            nextButton = (Button) findViewById(R.id.kif_next);
            lastButton = (Button) findViewById(R.id.kif_last);
            blackStoneCount = (TextView) findViewById(R.id.num_stone0);
            whiteStoneCount = (TextView) findViewById(R.id.num_stone1);

            // Re-inflating during edit mode keeps the notation highlight that startEditKif
            // applied.
            if (editMoveIndex >= 0) {
                moveNotation.setBackgroundColor(0xffffff80);
            }

            ConstraintLayout cl = findViewById(R.id.content);
            // Content stays dimmed to 0.2 alpha until the post below has set up the board, then it
            // returns to full opacity.
            cl.setAlpha(0.2f);

            boardView.post(new Runnable(){
                @Override
                       public void run(){
                           boardView.setUpLayout();
                           ConstraintLayout cl = findViewById(R.id.content);
                           cl.setAlpha(1.0f);

                           if (pendingGameUpdate) updateGame();
                           if (pendingBoardRefresh) refreshBoard();
                           if (pendingWatchers >= 0) showWatchers(pendingWatchers);
                       }
            });
        }
    }

    /**
     * The connecting dialog is shown on every call, even when the loading layout is already
     * current.
     */
    private void showLoadingLayout() {
        if (currentLayout != R.layout.loading) {
            releaseAd();

            currentLayout = R.layout.loading;
            setContentView(R.layout.loading);
        }
        connectingDialog.show();
    }

    private void stopEditing() {
        // Leaves the viewer on the branch-point move and drops all local moves.
        viewMoveIndex = editMoveIndex;
        editMoveIndex = -1;
        editMoves.clear();
        refreshBoard();
        // Only the watch layout has moveNotation, so the background is reset just there.
        if (currentLayout == R.layout.game_watch) {
            moveNotation.setBackgroundResource(R.drawable.rounder_corner);
        }
    }

    /* moves are stored as y * 64 + x, -1 for a pass */
    private void playMoveAt(int x, int y) {
        // Example: x 5, y 2 is stored as 133.
        recordMove(y * 64 + x);
    }

    private void recordPass() {
        recordMove(-1);
    }

    /**
     * trn is the display slot, not the side: slot 0 is clock0. For example, 125400 ms shows
     * "02:05", and negative times show "00:00".
     */
    private void updateClock(int trn, ClockTick tick) {
        if (currentLayout != R.layout.game_position && currentLayout != R.layout.game_watch) return;

        TextView clock = trn == 0 ? clock0 : clock1;
        if (clock == null) {
            return;
        }

        long remMs = tick.remainingMs;
        long remSec = remMs / 1000;
        if (remSec < 0) remSec = 0;
        clock.setText(String.format(Locale.ENGLISH, "%02d:%02d", remSec / 60, remSec % 60));
    }

    /**
     * Clocks for the viewed position rather than the live one, mapped to slots the same way as in
     * scheduleClock.
     */
    private void updateClocks() {
        ClockTick[] ticks = currentClocks();
        for (int i = 0; i < 2; ++i) {
            int trn = (flipped ? (1 - i) : i);
            updateClock(trn, ticks[i]);
        }
    }

    private ClockTick[] currentClocks() {
        // Edit moves carry no clock data, so past the branch point the clocks stay at the branch
        // point's values.
        int movIndex = viewMoveIndex;
        if (editMoveIndex >= 0 && movIndex > editMoveIndex) {
            movIndex = editMoveIndex;
        }
        return session.getTicks(movIndex);
    }

    /**
     * Time of the last real move sound, written only by playMoveSound.
     */
    private long lastSfxTime;

    private void goToMove(int viewIndex) {
        // Moving to the index already shown does nothing, which avoids rebuilding the board.
        if (viewMoveIndex != viewIndex) {
            viewMoveIndex = viewIndex;
            refreshBoard();
            updateClocks();
        }
    }

    public void kifGoFirst(View v) {
        // Index 0 is the empty starting position.
        goToMove(0);
    }

    public void kifGoPrev(View v) {
        // From live view (-1) the step back lands on the last move. For example, 20 moves gives
        // index 19.
        if (viewMoveIndex == 0) return;
        int numMoves = getMoveCount();
        int viewCount = (viewMoveIndex == -1 ? numMoves - 1 : viewMoveIndex - 1);
        goToMove(viewCount);
    }

    public void kifGoNext(View v) {
        int numMoves = getMoveCount();
        // No-op while following live or already at the end.
        if (viewMoveIndex == -1 || viewMoveIndex >= numMoves) return;
        int viewCount = viewMoveIndex + 1;
        // Stepping onto the last move of an unfinished game (outside edit mode) switches back to
        // live view, so new moves keep showing. For example, 20 moves viewed at 19 become -1.
        if (!session.info.finished && viewCount >= numMoves && editMoveIndex < 0) {
            viewCount = -1;
        }
        goToMove(viewCount);
    }

    public void kifGoLast(View v) {
        int numMoves = getMoveCount();
        int viewCount = numMoves;
        // Unfinished games jump to live view rather than to a fixed index, except while editing.
        if (!session.info.finished && editMoveIndex < 0) viewCount = -1;
        goToMove(viewCount);
    }

    private void startEditKif() {
        // Seated players in an unfinished game cannot edit the record.
        if (!session.info.finished && session.seat >= 0) {
            return;
        }

        editMoveIndex = (viewMoveIndex == -1 ? session.moveCount() : viewMoveIndex);
        String text = getCurrentMoveText();
        // When the session has no move text for the chosen index, the branch point moves back one
        // move.
        if (text == null && editMoveIndex > 0) {
            editMoveIndex--;
        }

        viewMoveIndex = editMoveIndex;
        firstButton.setEnabled(viewMoveIndex > 0);
        prevButton.setEnabled(viewMoveIndex > 0);
        // Forward navigation starts disabled because the branch has no moves yet.
        nextButton.setEnabled(false);
        lastButton.setEnabled(false);
        moveNotation.setBackgroundColor(0xffffff80);
        refreshBoard();
    }

    /**
     * The whole update is deferred through pendingGameUpdate until the board is measured. A seated
     * player in an unfinished game sees the board from their own side: seat 1 flips it.
     */
    private synchronized void updateGame() {
        if (session == null) return;
        if (!boardView.isMeasured()) {
            pendingGameUpdate = true;
            return;
        }
        pendingGameUpdate = false;
        // Finished games or spectators keep whatever flip the user chose.
        if (!session.info.finished && session.seat >= 0) {
            flipped = (session.seat == 1);
        }
        updatePlayerNames();
        // refreshBoard must run before forcedMove, because it replaces currentBoard.
        refreshBoard();
        if (!session.info.finished) {
            int cell = -1;
            if (session.isOnline()) {
                cell = currentBoard.forcedMove(session.sideToMove());
            }
            scheduleClock(cell);
        } else {
            // Finished games show clocks frozen at the viewed move, and the watch layout also
            // shows the decoded result.
            updateClocks();

            if (currentLayout == R.layout.game_watch) {
                int result = session.resultCode();
                statusText.setText(resultText(this, result, session.seat));
            }
        }
    }

    private synchronized boolean canPlay(int gx, int gy) {
        if (session == null) return false;
        // Outside live online play, moves are allowed only in edit mode.
        if (session.info.finished || !session.isOnline()) {
            if (editMoveIndex < 0) return false;
        }
        // In edit mode the side comes from the parity of the viewed move count. For example,
        // viewMoveIndex 7 gives side 1.
        int turn = editMoveIndex < 0 ? session.sideToMove() : viewMoveIndex & 1;
        if (!currentBoard.canPlace(turn, gx, gy)) return false;
        return true;
    }

    /**
     * Builds the result screen. dur > 0 fades the content in over dur ms, and 0 switches
     * instantly.
     */
    private void showResult(long dur) {
        if (session == null) return;

        // All clock tasks are stopped so no ticks reach views that no longer exist.
        for (int i = 0; i < 2; ++i) {
            takeElapsed(i);
        }

        int result = session.resultCode();
        int ci = result / 10000 - 1;

        if (currentLayout != R.layout.game_result) {
            currentLayout = R.layout.game_result;
            if (dur > 0) {
                View content = getLayoutInflater().inflate(R.layout.game_result, null, false);
                AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
                anim.setDuration(dur);
                content.startAnimation(anim);
                setContentView(content);
            } else {
                setContentView(R.layout.game_result);
            }
        }

        loadResultAd();

        GameSession.PlayerInfo blackPi = session.info.players[0];
        GameSession.PlayerInfo whitePi = session.info.players[1];
        GameSession.PlayerInfo me = session.seat >= 0 ? session.info.players[session.seat] : null;

        final TextView senteName = (TextView) findViewById(R.id.sente_name);
        final TextView goteName = (TextView) findViewById(R.id.gote_name);
        final TextView senteDan = (TextView) findViewById(R.id.sente_dan);
        final TextView goteDan = (TextView) findViewById(R.id.gote_dan);
        final TextView senteRating = (TextView) findViewById(R.id.sente_rating);
        final TextView goteRating = (TextView) findViewById(R.id.gote_rating);
        TextView reportButton = (TextView) findViewById(R.id.report_button);

        senteName.setText(blackPi.name);
        senteName.setTextColor(GameUtil.levelColor(GameUtil.ratingLevel(blackPi.newR)));
        goteName.setText(whitePi.name);
        goteName.setTextColor(GameUtil.levelColor(GameUtil.ratingLevel(whitePi.newR)));

        final String blackTag = session.info.gtype + ";" + blackPi.id;
        final String whiteTag = session.info.gtype + ";" + whitePi.id;
        senteName.setTag(blackTag);
        goteName.setTag(whiteTag);

        // A dan that went up makes its label blink, repeating a 1 s reversing fade 100 times.
        if (blackPi.newD > blackPi.oldD) {
            AlphaAnimation anim = new AlphaAnimation(1.0f, 0.1f);
            anim.setDuration(1000);
            anim.setStartOffset(600);
            anim.setRepeatMode(Animation.REVERSE);
            anim.setRepeatCount(100);
            senteDan.startAnimation(anim);
        }

        if (whitePi.newD > whitePi.oldD) {
            AlphaAnimation anim = new AlphaAnimation(1.0f, 0.1f);
            anim.setDuration(1000);
            anim.setStartOffset(600);
            anim.setRepeatMode(Animation.REVERSE);
            anim.setRepeatCount(100);
            goteDan.startAnimation(anim);
        }

        senteDan.setText(GameUtil.danLabel(this, blackPi.newD, false));
        goteDan.setText(GameUtil.danLabel(this, whitePi.newD, false));

        senteRating.setText(formatRating(blackPi.oldR, blackPi.newR));
        goteRating.setText(formatRating(whitePi.oldR, whitePi.newR));

        TextView strView = (TextView) findViewById(R.id.result_str);
        strView.setText(resultText(this, result, session.seat));

        // -9999 means there is nothing to announce. Otherwise newDan holds either the new dan or a
        // landmark win count.
        int newDan = -9999;
        if (me != null) {
            if (me.newD > me.oldD) {
                newDan = me.newD;
            } else if (ci >= 0 && ci == session.seat && session.info.phrase == null) {
                // Counts the seated player's win only for a game without a phrase. For example,
                // oldW 199 makes 200, which is a multiple of 100, so newDan becomes 200.
                if (me.oldW > 0) {
                    int newWins = me.oldW + 1;
                    if (newWins % 100 == 0) {
                        newDan = newWins;
                    }
                }
            }
        }

        if (newDan > -9999) {
            String gtName = GameTypes.shortName(this, session.info.gtype);
            String tweetText;
            // Values of 50 or more take the landmark-win wording and the rest take the promotion
            // wording, so the two are told apart only by this threshold.
            if (newDan >= 50) {
                tweetText = getString(R.string.landmark_win_tweet_format, newDan,
                        session.info.gtype, GameTypes.displayName(this, session.info.gtype));
            } else {
                tweetText = getString(R.string.i_have_been_promoted,
                        GameUtil.danLabel(this, newDan, false),
                        session.info.gtype, gtName);
            }
            String danName = newDan >= 50 ? getString(R.string.win_format, newDan) : GameUtil.danLabel(this, newDan, false);
            new MessageDialog(this, getString(R.string.achieved_following_format, gtName),
                    danName, me.name, tweetText).show();
        }

        // The report button is hidden unless the session allows a report.
        reportButton.setVisibility(session.canReport() ? View.VISIBLE : View.INVISIBLE);
    }

    private void updatePlayerNames() {
        // blackSeat and whiteSeat are the seats shown in the first and second slots. Flipping
        // swaps which player's data each slot gets.
        int blackSeat = flipped ? 1 : 0;
        int whiteSeat = blackSeat ^ 1;

        GameSession.PlayerInfo blackPi = session.info.players[blackSeat];
        GameSession.PlayerInfo whitePi = session.info.players[whiteSeat];

        // The opponent's rating is hidden during play when the option is set; hideRank0 applies
        // when the viewer sits in the other slot.
        boolean hideRank0 = account.hideRating && !session.info.finished && session.seat == whiteSeat;
        boolean hideRank1 = account.hideRating && !session.info.finished && session.seat == blackSeat;

        // Blind mode hides the opponent's name during unfinished games without a phrase.
        boolean hideName0 = account.blindMode && (session.info.phrase == null) && !session.info.finished && session.seat == whiteSeat;
        boolean hideName1 = account.blindMode && (session.info.phrase == null) && !session.info.finished && session.seat == blackSeat;

        name0.setText(hideName0 ? GameUtil.hiddenName()
                : formatPlayerName(this, blackPi, hideRank0));
        name1.setText(hideName1 ? GameUtil.hiddenName()
                : formatPlayerName(this, whitePi, hideRank1));

        // Tags use "gtype;id", which onClickPlayer splits back apart.
        final String id0 = session.info.gtype + ";" + blackPi.id;

        final String id1 = session.info.gtype + ";" + whitePi.id;

        name0.setTag(id0);
        name1.setTag(id1);

        int trn = flipped ? 1 : 0;
        int trn2 = trn ^ 1;

        // Icons are re-set only when the side for a slot changes.
        if (color0State != trn) {
            color0.setImageDrawable((trn == 0) ? blackIcon : whiteIcon);
            color0State = trn;
        }
        if (color1State != trn2) {
            color1.setImageDrawable((trn2 == 0) ? blackIcon : whiteIcon);
            color1State = trn2;
        }
    }

    /**
     * Builds "name <dan label> [<rating> ]", falling back to newD/newR when dan or rating is 0.
     */
    private static String formatPlayerName(Context ctx, GameSession.PlayerInfo pi, boolean hideRank) {
        StringBuilder b = new StringBuilder();
        b.append(pi.name);
        if (!hideRank) {
            b.append(" ");
            int dan = pi.dan == 0 ? pi.newD : pi.dan;
            b.append(GameUtil.danLabel(ctx, dan, false));
            b.append(" [");
            float rating = pi.rating == 0.0f ? pi.newR : pi.rating;
            b.append((int)rating);
            b.append(" ]");
        }
        return new String(b);
    }

    /**
     * Plays only when the gameSFX preference (true by default) is on and the sound pool has
     * reported a finished load.
     */
    private void playNoticeSound() {
        boolean sfx = prefs.getBoolean("gameSFX", true);
        if (sfx && soundPool != null && soundIds != null && soundLoaded) {
            soundPool.play(soundIds.get(R.raw.notice), 1.0f, 1.0f, 1, 0, 1.0f);
        }
    }

    /**
     * Only real moves update lastSfxTime. The sound itself is gated by the same preference and
     * load checks as playNoticeSound.
     */
    private void playMoveSound(boolean real) {
        if (real) {
            long now = System.currentTimeMillis();
            int del = (now - lastSfxTime < 3000 ? -1 :
                    (now - lastSfxTime == 3000 ? 0 : 1));
            lastSfxTime = now;
        }
        boolean sfx = prefs.getBoolean("gameSFX", true);
        if (sfx && soundPool != null && soundIds != null && soundLoaded) {
            soundPool.play(soundIds.get(R.raw.koma6), 1.0f, 1.0f, 1, 0, 1.0f);
        }
    }

    /**
     * The pool is created on resume and released on pause. soundLoaded becomes true when the load
     * callback fires, and soundIds maps each raw resource id to its sample id, rebuilt on every
     * call.
     */
    private void initSound() {
        if (soundPool == null) {
            soundLoaded = false;
            soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    soundLoaded = true;
                }
            });
        }
        soundIds = new SparseIntArray();
        loadSounds();
    }

    /**
     * Must run after the pool exists; the map is keyed by resource id so play calls can look
     * samples up.
     */
    private void loadSounds() {
        soundIds.put(R.raw.koma6, soundPool.load(this, R.raw.koma6, 1));
        soundIds.put(R.raw.notice, soundPool.load(this, R.raw.notice, 1));
    }

    /**
     * Nulling the pool makes the play methods skip sound until initSound runs again.
     */
    private void releaseSoundPool() {
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
    }

    /**
     * Uses the same visibility rules as onPrepareOptionsMenu, applied by adding items to a popup
     * menu. It adds a show-result entry for finished games and nothing at all for an inactive
     * session.
     */
    private void populateMenu(Menu menu) {
        if (session.isActive()) {
            if (session.info.finished || session.seat == -1) {
                menu.add(0, R.id.action_tweet, 0, R.string.action_tweet);
            }

            if (session.info.finished) {
                menu.add(0, R.id.action_send_kif, 0, R.string.action_send_kif);
            }

            if (!session.info.gtype.equals("tsuitate") &&
                    currentLayout != R.layout.game_result &&
                    (session.info.finished || session.seat == -1) &&
                    editMoveIndex < 0)
            {
                menu.add(0, R.id.action_edit_kif, 0, R.string.action_edit_kif);
            }

            if ((session.info.finished || session.seat == -1) && editMoveIndex >= 0) {
                menu.add(0, R.id.action_stop_edit_kif, 0, R.string.action_stop_edit_kif);
            }

            boolean sfx = prefs.getBoolean("gameSFX", true);
            if (currentLayout != R.layout.game_result && !sfx) {
                menu.add(0, R.id.action_turn_on_sfx, 0, R.string.action_turn_on_sfx);
            }

            if (currentLayout != R.layout.game_result && sfx) {
                menu.add(0, R.id.action_turn_off_sfx, 0, R.string.action_turn_off_sfx);
            }

            if (currentLayout == R.layout.game_watch) {
                menu.add(0, R.id.action_flip_board, 0, R.string.action_flip_board);
            }

            if (session.info.finished) {
                menu.add(0, R.id.action_show_result, 0, R.string.action_show_result);
            }

            if (session.info.finished || session.seat == -1) {
                menu.add(0, R.id.action_go_to_top, 0, R.string.action_go_to_top);
            }
        }
    }

    /**
     * Waiting screen for a game being created. The screen is kept on while it is shown, and the
     * phrase label is set only when a phrase is given.
     */
    private void showWaitingLayout(String gtype, String phrase,
            int customTcb, int customTci, String rule) {
        if (currentLayout != R.layout.game_waiting) {
            releaseAd();
            currentLayout = R.layout.game_waiting;
            setContentView(R.layout.game_waiting);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        TextView gtypeView = (TextView) findViewById (R.id.gtype_label);
        TextView phraseView = (TextView) findViewById (R.id.phrase_label);

        if (phrase != null) {
            phraseView.setText(GameUtil.phraseLabel(this, phrase));
        }

        String title = buildTitle(gtype, customTcb, customTci, rule);
        gtypeView.setText(title);
    }

    private String buildTitle(String gtype, int customTcb,
            int customTci, String rule) {
        // The "xot" rule adds a prefix. A custom time control, if either value is nonzero,
        // replaces the game-type name with the time-control text.
        String prefix = "xot".equals(rule) ? "XOT " : "";
        return ((customTcb != 0 || customTci != 0) ?
                prefix + GameUtil.timeControlText(this, customTcb, customTci, 0) :
                prefix + GameTypes.displayName(this, gtype));
    }

    /**
     * Reads the game request from the intent extras. With neither id nor gtype given, an active
     * session's gtype is reused.
     */
    private void loadGame() {
        Intent intent = getIntent();
        String gtype = intent.getStringExtra("gtype");
        String rule = intent.getStringExtra("rule");
        String id = intent.getStringExtra("id");
        String phrase = intent.getStringExtra("phrase");
        int customTcb = intent.getIntExtra("customTcb", 0);
        int customTci = intent.getIntExtra("customTci", 0);

        if (id == null && gtype == null &&
                session != null && session.isActive()) {
            gtype = session.info.gtype;
        }

        // A null or empty id shows the waiting layout. Only a null id leads to createGame below;
        // an empty id still goes to joinGame.
        if (id == null || id.equals("")) {
            showWaitingLayout(gtype, phrase, customTcb, customTci, rule);
        } else {
            showLoadingLayout();
        }

        // The session is created once per activity start and registered as a listener.
        // releaseSession clears it again in onStop.
        if (session == null) {
            session = GameSession.create();
            session.addListener(this);
        }

        // With no id and no gtype, no request is sent at all.
        if (id == null) {
            if (gtype != null) {
                session.createGame(gtype, phrase, customTcb, customTci, 0, null, rule);
            }
        } else {
            session.joinGame(gtype, id, phrase);
        }
    }

    private void showWatchers(int num) {
        // Deferred like updateGame until the board is measured.
        if (!boardView.isMeasured()) {
            pendingWatchers = num;
            return;
        }
        pendingWatchers = -1;
        // A seated player with hideWatchers set sees an empty status line instead of the count.
        if (session.seat >= 0 && account.hideWatchers) {
            statusText.setText("");
            return;
        }

        if (currentLayout == R.layout.game_position || currentLayout == R.layout.game_watch) {
            // A count of 0 clears the status line.
            statusText.setText(num != 0 ? getString(R.string.watchers, num) : "");
        }
    }

    private void flipBoard() {
        // Names, clocks and board are all redrawn from the new flip state.
        flipped = !flipped;
        updatePlayerNames();
        updateClocks();
        refreshBoard();
    }

    /**
     * Shared by the popup menu and the options menu, so both act the same.
     */
    private boolean handleMenuItem(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_tweet:
                tweetKif(); return true;
            case R.id.action_send_kif:
                try {
                    sendKif();
                    return true;
                } catch (Exception e) {
                    /* thrown when mail is not supported */
                    GameUtil.showToast(this, R.string.mail_not_supported);
                    return true;
                }
            case R.id.action_edit_kif:
                startEditKif(); return true;
            case R.id.action_stop_edit_kif:
                stopEditing(); return true;
            case R.id.action_go_to_top:
                {
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                return true;
            case R.id.action_turn_on_sfx:
                confirmSfxToggle(true); return true;
            case R.id.action_turn_off_sfx:
                confirmSfxToggle(false); return true;
            case R.id.action_flip_board:
                flipBoard(); return true;
            case R.id.action_show_result:
                showResult(0); return true;
            default:
                return handleOtherMenuItem(item);
        }
    }

    /**
     * Returns false so unknown items fall through as unhandled.
     */
    private boolean handleOtherMenuItem(MenuItem item) {
        return false;
    }

    private void confirmSfxToggle(final boolean on) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(on ? R.string.are_you_sure_turn_on_sfx :
                R.string.are_you_sure_turn_off_sfx);
        builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Only the preference is written. Sounds and menus read it each time they run, so
                // the change applies from the next use.
                SharedPreferences.Editor ed = prefs.edit();
                ed.putBoolean("gameSFX", on);
                ed.commit();
            }
        });
        builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        builder.create().show();
    }

    private void recordMove(int pos) {
        // If the viewer stepped back before the branch point, the branch restarts at the viewed
        // position with an empty list.
        if (viewMoveIndex < editMoveIndex) {
            editMoveIndex = viewMoveIndex;
            editMoves.clear();
        } else {
            // Otherwise the edit moves after the viewed one are dropped. For example,
            // editMoveIndex 10, 5 edit moves and viewMoveIndex 12 give len 3, which leaves 2, and
            // the new move becomes the third.
            int len = editMoves.size() - (viewMoveIndex - editMoveIndex);
            for (int i = 0; i < len; ++i) {
                editMoves.remove(editMoves.size() - 1);
            }
        }
        editMoves.add(pos);
        // Passes are stored but do not advance the view or redraw, because refreshBoard is the
        // caller that records them.
        if (pos != -1) {
            ++viewMoveIndex;
            refreshBoard();
        }
    }

    private void cleanupDialogs() {
        // Closes every dialog and popup; most session callbacks run this first.
        hideLoading();
        connectingDialog.dismiss();
        hideConnecting();
        closePopups();
        onDialogsCleared();
    }

    /**
     * Offers the game record as a mail message. The chooser opens only if some activity can handle
     * the mail intent.
     */
    private void sendKif() {
        Intent mail = new Intent(Intent.ACTION_SEND);
        mail.setType("message/rfc822");
        mail.putExtra(Intent.EXTRA_SUBJECT, session.getShareSubject(this));
        mail.putExtra(Intent.EXTRA_TEXT, session.getShareText());
        Intent chooser = Intent.createChooser(mail, "");
        if (mail.resolveActivity(getPackageManager()) != null) {
            startActivity(chooser);
        }
    }

    /**
     * Builds the share text from the game-type and game-id page address and each player's name and
     * pre-game rating.
     */
    private void tweetKif() {
        String url = "http://games.example/" + session.info.gtype +
            "/game/" + session.info.id;
        GameSession.PlayerInfo pi1 = session.getPlayer(0);
        GameSession.PlayerInfo pi2 = session.getPlayer(1);

        String text = getString(R.string.kif_tweet_format, pi1.name, (int)pi1.oldR,
                pi2.name, (int)pi2.oldR, url);

        androidx.core.app.ShareCompat.IntentBuilder builder = androidx.core.app.ShareCompat.IntentBuilder.from(this);
        builder.setText(text);
        builder.setType("text/plain");
        Intent intent = builder.getIntent();
        startActivity(intent);
    }

    private View contentView;

    /**
     * Destroys the current banner before a layout swap so the old view is not kept alive.
     */
    private void releaseAd() {
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
    }

    private synchronized void releaseSession() {
        // Stops both clock tasks before the session is dropped.
        for (int i = 0; i < 2; ++i) {
            takeElapsed(i);
        }

        // Leaves the game stored in the intent using the account credentials. The session is then
        // nulled, so callbacks that check for null return early and the next onStart creates a new
        // session.
        String id = getIntent().getStringExtra("id");
        if (session != null) {
            session.leave(id, account.userId, account.token);
            session.removeListener(this);
            session = null;
        }
    }

    /**
     * Dismisses and clears the stored dialog.
     */
    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private void hideConnecting() {
        // Resetting the throttle lets the next disconnect alert show at once.
        lastDisconnectAlert = 0;
        errorDialog.dismiss();
    }

    private void onResumeHook() {
    }

    private void onDialogsCleared() {
    }

    /**
     * Sets the banner height to the smart-banner height for this device before requesting an ad
     * for the result layout.
     */
    private void loadResultAd() {
        adView = (AdView) findViewById(R.id.game_result_banner);
        ViewGroup.LayoutParams prms = adView.getLayoutParams();
        prms.height = com.google.android.gms.ads.AdSize.SMART_BANNER.getHeightInPixels(this);
        adView.setLayoutParams(prms);
        AdRequestBuilder builder = new AdRequestBuilder(this);
        adView.loadAd(builder.build());
    }

    /**
     * Same as loadResultAd, but for the watch layout's banner.
     */
    private void loadAd() {
        adView = (AdView) findViewById(R.id.adView);
        ViewGroup.LayoutParams prms = adView.getLayoutParams();
        prms.height = com.google.android.gms.ads.AdSize.SMART_BANNER.getHeightInPixels(this);
        adView.setLayoutParams(prms);
        AdRequestBuilder builder = new AdRequestBuilder(this);
        adView.loadAd(builder.build());
    }

    private void showDisconnect(int infoErrorCode) {
        long now = GameUtil.now();
        // Throttled to one dialog per 5 s. For example, alerts at t and t+3000 show only the
        // first, while t+6000 shows again.
        if (lastDisconnectAlert == 0 ||
                now - lastDisconnectAlert > 5000){
            lastDisconnectAlert = now;
            errorDialog.setMessage(getString(R.string.disconnected_errorcode_format, infoErrorCode));
            errorDialog.show();
            hideLoading();
        }
    }

    private void openUser(String gtype, String id) {
        closePopups();

        Intent intent = new Intent(this, UserActivity.class);
        intent.putExtra("gtype", gtype);
        intent.putExtra("id", id);
        // The login token is attached only when the profile opened is the user's own.
        if (account.isLoggedIn() && account.userId.equals(id)) {
            intent.putExtra("token", account.token);
        }
        startActivity(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Preferences are loaded before loadGame, because sounds and menus read them.
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        onResumeHook();

        loadGame();
    }

    @Override
    protected void onStop() {
        // Every stop leaves the game. The game id stays in the intent, so the next onStart joins
        // it again.
        super.onStop();
        cleanupDialogs();
        releaseSession();
        dismissDialog();
    }

    @Override
    public void onStatus(Map<String, String> params) {
        cleanupDialogs();
        // A seated player with an offline session and a spectator each get a toast, and the
        // running clock for the side to move is stopped.
        if (session.seat >= 0 && !session.isOnline()) {
            showError(R.string.opponent_is_disconnected, Toast.LENGTH_SHORT);
            takeElapsed(session.sideToMove());
        }
        if (session.seat == -1) {
            showError(R.string.player_is_disconnected, Toast.LENGTH_SHORT);
            takeElapsed(session.sideToMove());
        }
    }

    @Override
    public void onNotice(GameSession session, String id) {
        cleanupDialogs();
        showAlert(id);
    }

    @Override
    public void onDisconnected(GameSession session, int infoErrorCode) {
        // Reported only while an unfinished game is active.
        if (session.isActive() && !session.info.finished) {
            showDisconnect(infoErrorCode);
        }
    }

    @Override
    public void onTournamentScore(GameSession session, final Map<String, String> s) {
        String name = GameUtil.displayName(this, s.get("name"));
        // The score field is split on "/": 0 wins, 1 losses, 2 draws, 3 total, 4 rate difference.
        // For example, "12/3/1/16/4.5" shows "12(+4.5)".
        String score[] = s.get("score").split("/", -1);
        int wins = Integer.parseInt(score[0]);
        double diffRate = Double.parseDouble(score[4]);
        String winRate = "" + wins + "(" + String.format(Locale.ENGLISH,
                (diffRate >= 0 ? "+%.1f" : "%.1f"), diffRate) + ")";
        int losses = Integer.parseInt(score[1]);
        int draws = Integer.parseInt(score[2]);
        int total = Integer.parseInt(score[3]);
        // The rank is "r/n" with r zero-based, so one is added for display.
        String rank[] = s.get("rank").split("/");
        int rank0 = Integer.parseInt(rank[0]);
        int rank1 = Integer.parseInt(rank[1]);

        final String message = name + "\n" + winRate + "\n"
                + getString(R.string.rankAmongFormat, rank0 + 1, rank1) + "\n"
                + getString(R.string.win_loss_format, losses, draws, total,
                        GameUtil.formatWinRate(losses, draws, total));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.tournament_score_update);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.View, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                Intent intent = new Intent(GameActivity.this, TournActivity.class);
                intent.putExtra("id", s.get("id"));
                startActivity(intent);
            }
        });
        builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        builder.create().show();
    }

    @Override
    public void onWatchers(GameSession session, int watchers) {
        if (session.info.finished) {
            return;
        }
        int w = 0;
        // A single watcher during the first four moves is shown as 0. For example, 1 watcher at
        // move 3 shows 0, while 1 watcher at move 5 shows 1.
        if (watchers != 1 || session.moveCount() > 4) {
            w = watchers;
        }

        showWatchers(w);
    }

    @Override
    public void onGameLoaded(GameSession session) {
        cleanupDialogs();
        lastAlertSec = 0;

        if (session.isActive()) {
            Intent intent = getIntent();
            // Storing the game id in the intent lets a later onStart rejoin this game and lets
            // releaseSession leave it.
            intent.putExtra("id", session.info.id);
            if (!session.info.finished) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
        onSessionReady();
    }

    private void closeScoreDialog() {
    }

    /**
     * Chooses the first screen for a loaded session and does nothing visible for an inactive one.
     */
    private void onSessionReady() {
        if (session.isActive()) {
            // A finished game opened on live view goes straight to the result screen. Seat 1 then
            // gets the board flipped for later viewing.
            if (session.info.finished && viewMoveIndex == -1) {
                showResult(0);
                if (session.seat == 1) {
                    flipped = true;
                }
            } else {
                // A seated player in an unfinished game is snapped back to live view.
                if (!session.info.finished && session.seat >= 0) {
                    viewMoveIndex = -1;
                }
                // At move 0 only the pre-game score dialog is shown; the board appears on a later
                // update.
                if (session.moveCount() == 0) {
                    showScoreDialog();
                } else {
                    lastTickTime = 0;
                    showGameView(false);
                    updateGame();
                }
            }
        } else {
            lastTickTime = 0;
        }
    }

    private void findSeat() {
        if (account.isLoggedIn() && session.isActive()) {
            for (int i = 0; i < 2; ++i) {
                if (account.userId.equals(session.info.players[i].id)) {
                    return;
                }
            }
        }
    }

    /**
     * Pre-game card with both players, using the same hiding rules as updatePlayerNames. It closes
     * itself after 2 s.
     */
    private void showScoreDialog() {
        final Dialog dlg = new Dialog(this);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dlg.setContentView(R.layout.game_game);

        TextView senteName = (TextView) dlg.findViewById(R.id.sente_name);
        TextView goteName = (TextView) dlg.findViewById(R.id.gote_name);
        TextView senteDan = (TextView) dlg.findViewById(R.id.sente_dan);
        TextView goteDan = (TextView) dlg.findViewById(R.id.gote_dan);
        TextView senteRating = (TextView) dlg.findViewById(R.id.sente_rating);
        TextView goteRating = (TextView) dlg.findViewById(R.id.gote_rating);
        Button closeButton = (Button) dlg.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dlg.dismiss();
                closeScoreDialog();
            }
        });

        boolean hiddenRank0 = account.hideRating && !session.info.finished && session.seat == 1;
        boolean hiddenRank1 = account.hideRating && !session.info.finished && session.seat == 0;
        boolean hideName0 = account.blindMode && (session.info.phrase == null) && !session.info.finished && session.seat == 1;
        boolean hideName1 = account.blindMode && (session.info.phrase == null) && !session.info.finished && session.seat == 0;

        senteName.setText(hideName0 ? GameUtil.hiddenName() : session.info.players[0].name);
        senteDan.setText(hiddenRank0 ? "--" : GameUtil.danLabel(this, session.info.players[0].dan, false));
        senteRating.setText(hiddenRank0 ? "--" : "" + (int) session.info.players[0].rating);
        if (!hiddenRank0) {
            senteName.setTextColor(GameUtil.levelColor(GameUtil.ratingLevel(session.info.players[0].rating)));
        }

        goteName.setText(hideName1 ? GameUtil.hiddenName() : session.info.players[1].name);
        goteDan.setText(hiddenRank1 ? "--" : GameUtil.danLabel(this, session.info.players[1].dan, false));
        goteRating.setText(hiddenRank1 ? "--" : "" + (int) session.info.players[1].rating);
        if (!hiddenRank1) {
            goteName.setTextColor(GameUtil.levelColor(GameUtil.ratingLevel(session.info.players[1].rating)));
        }
        dlg.show();

        /* close after time out */
        final Handler handler = new Handler();
        Timer timer = new Timer(false);
        timer.schedule(new TimerTask() {
            public void run() {
                timer.cancel();
                handler.post(new Runnable() {
                    public void run() {
                        dlg.dismiss();
                        closeScoreDialog();
                    }
                });
            }
        }, 2000);
        // Stamping the time lets scheduleClock start the first clock after the dialog's display
        // window.
        lastTickTime = System.currentTimeMillis();
    }

    private synchronized void showGameView(boolean finished) {
        // Seated players get the position layout while the game runs, or when called with finished
        // true from onGameEnd. Spectators, and the other paths for finished games, get the watch
        // layout.
        if (session.seat != -1 && (!session.info.finished || finished)) {
            showPositionLayout();
        } else {
            showWatchLayout();
        }
    }

    @Override
    public void onGameEnd(GameSession session) {
        cleanupDialogs();
        findSeat();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        for (int i = 0; i < 2; ++i) {
            takeElapsed(i);
        }

        // The live view is pinned to the final move count, so the replay stays on the last
        // position.
        if (viewMoveIndex == -1) {
            viewMoveIndex = session.moveCount();
        }

        showGameView(true);
        updateGame();

        View v = findViewById(android.R.id.content);
        // The screen dims to 0.7 over 1.2 s, and after the same 1200 ms the result screen fades in
        // over 1200 ms on the main thread.
        AlphaAnimation anim = new AlphaAnimation(1.0f, 0.7f);
        anim.setDuration(1200);
        v.startAnimation(anim);

        final long dur = 1200;
        final Handler handler = new Handler();
        Timer timer = new Timer(false);
        timer.schedule(new TimerTask() {
            public void run() {
                timer.cancel();
                handler.post(new Runnable() {
                    public void run() {
                        showResult(dur);
                        afterResultShown();
                    }
                });
            }
        }, dur);
    }

    @Override
    public void onUpdate(GameSession session) {
        // Every update redraws the layout and game state from the session.
        cleanupDialogs();
        showGameView(false);
        updateGame();
    }

    @Override
    public void onSessionClosed(GameSession session) {
    }

    @Override
    public void onMaintenance(GameSession session) {
        cleanupDialogs();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.maintenance);
        final GameActivity activity = this;
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Acknowledging the maintenance notice closes the screen.
                activity.finish();
            }
        });
        builder.create().show();
    }

    @Override
    public void onTimeout(GameSession session) {
        // A timeout during an unfinished game shows the disconnect dialog with code 99 and joins
        // the same game again.
        if (session.isActive() && !session.info.finished) {
            showDisconnect(99);
            GameSession.GameInfo gi = session.info;
            session.joinGame(gi.gtype, gi.id, null);
        }
    }

    @Override
    public void onReconnect(GameSession session) {
        cleanupDialogs();
        // An active unfinished game is rejoined. An inactive session reruns loadGame from the
        // intent. An active finished game only gets its dialogs cleared.
        if (session.isActive()) {
            if (!session.info.finished) {
                GameUtil.notifyReconnected(this);
                GameSession.GameInfo gi = session.info;
                session.joinGame(gi.gtype, gi.id, null);
            }
        } else {
            GameUtil.notifyReconnected(this);
            loadGame();
        }
    }

    @Override
    public void onAlreadyFinished(GameSession session) {
        cleanupDialogs();
        GameUtil.showToast(this, R.string.game_is_finished);
    }

    /**
     * Shows the server's message; OK closes the screen.
     */
    @Override
    public void onError(GameSession session, String message) {
        cleanupDialogs();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setMessage(message);
        final GameActivity activity = this;
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                activity.finish();
            }
        });
        builder.create();
        builder.show();
    }

    @Override
    public void onCallback(GameSession session, GameSession.SessionCallback callback) {
    }

    @Override
    public void onWaiting(GameSession session, String gtype, int waitingCount) {
        cleanupDialogs();
        // Only the waiting layout has this view, so other layouts get a null and skip the update.
        TextView waiting = (TextView) findViewById(R.id.waiting_num);
        if (waiting != null) {
            waiting.setText(getString(R.string.waiting_num, waitingCount));
        }
    }

    @Override
    public void onBoardTouch(MotionEvent event) {
        if (session == null || !session.isActive()) {
            return;
        }

        float ax = event.getX();
        float ay = event.getY();
        // Touch points are mapped to board columns and rows before the action is known, so
        // ACTION_DOWN and ACTION_UP compare like with like.
        int ix = boardView.columnAt(ax);
        int iy = boardView.rowAt(ay);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchX = ix;
                touchY = iy;
                break;

            case MotionEvent.ACTION_UP:
                // On the watch layout outside edit mode, a tap in the left 30% steps back, the
                // right 30% steps forward, and the middle does nothing. In edit mode taps place
                // moves directly.
                if (currentLayout == R.layout.game_watch) {
                    if (editMoveIndex < 0) {
                        if (boardView.isLeftOfRatio(ax, 0.3f)) {
                            kifGoPrev(null);
                        } else if (boardView.isRightOfRatio(ax, 0.7f)) {
                            kifGoNext(null);
                        }
                    } else {
                        onBoardTap(ix, iy);
                    }
                } else {
                    // On the position layout a move needs the finger released on the same cell it
                    // went down on.
                    if (ix == touchX && iy == touchY) {
                        onBoardTap(ix, iy);
                    }
                }
                break;
        }
    }

    private synchronized void onBoardTap(int ix, int iy) {
        if (session == null) return;
        // Cells outside the 8x8 grid are ignored.
        if (ix < 0 || ix >= 8 || iy < 0 || iy >= 8) return;

        // A flipped board is mirrored on both axes. For example, a tap on (0, 7) becomes (7, 0).
        if (flipped) {
            ix = 7 - ix;
            iy = 7 - iy;
        }
        if (canPlay(ix, iy)) {
            int turn = session.sideToMove();
            // The running clock is stopped before the move is sent, and its time goes with the
            // move.
            int elapsed = takeElapsed(turn);

            if (editMoveIndex >= 0) {
                playMoveAt(ix, iy);
            } else {
                String cell = Board.moveText(turn, ix, iy);
                session.sendMove(cell, null, elapsed);
            }
        }
    }

    public synchronized void onClickResign(View v) {
        if (!session.isOnline() || session.info.finished) {
            return;
        }
        // Resigning is confirmed first, and the elapsed time is taken only when Yes is pressed.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.are_you_sure_resign);
        builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                int turn = session.sideToMove();
                int elapsed = takeElapsed(turn);
                session.resign(elapsed);
            }
        });
        builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        builder.create().show();
    }

    public void onClickPlayer(View v) {
        String id = (String) v.getTag();
        if (id == null) return;

        // The tag is "gtype;id", as set in updatePlayerNames and showResult.
        String[] p = id.split(";", 0);
        String gtype = p[0];
        id = p[1];
        // Seated players cannot open profiles during an unfinished game.
        if (session.isActive() && !session.info.finished && session.seat >= 0) {
            return;
        }
        openUser(gtype, id);
    }

    public void onClickCloseResult(View v) {
        closePopups();
        showGameView(false);
        updateGame();
    }

    public void onClickReport(View v) {
        Intent intent = new Intent(this, ReportActivity.class);

        // The opponent is the other seat (seat ^ 1), so this relies on the viewer being seated.
        GameSession.PlayerInfo pi = session.info.players[session.seat ^ 1];
        intent.putExtra("opponentId", pi.id);
        intent.putExtra("opponentName", pi.name);
        intent.putExtra("gtype", session.info.gtype);
        intent.putExtra("gameId", session.info.id);

        startActivity(intent);
    }

    public void onClickTweetGame(View v) {
        closePopups();
        tweetKif();
    }

    /**
     * Starts a new game. Without a login it opens the login screen instead.
     */
    public void onClickPlayNow(View v) {
        if (shouldBlockPlay()) {
            return;
        }
        closePopups();
        if (!account.isLoggedIn()) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            return;
        }

        // Removing the id makes loadGame create a new game, and stopEditing clears any edit branch
        // first.
        getIntent().removeExtra("id");
        stopEditing();
        loadGame();
    }

    /**
     * Menu entries are rebuilt on every open, so they reflect the current state.
     */
    public synchronized void onClickMenuButton(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        popup.setOnMenuItemClickListener(this);
        populateMenu(popup.getMenu());
        popup.show();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Sets visibility on the inflated menu using the same rules as populateMenu.
        if (session.isActive()) {
            MenuItem item = menu.findItem(R.id.action_tweet);
            item.setVisible(session.info.finished || session.seat == -1);

            item = menu.findItem(R.id.action_send_kif);
            item.setVisible(session.info.finished);

            item = menu.findItem(R.id.action_edit_kif);
            item.setVisible(!session.info.gtype.equals("tsuitate") &&
                    currentLayout != R.layout.game_result &&
                    (session.info.finished || session.seat == -1) &&
                    editMoveIndex < 0);

            item = menu.findItem(R.id.action_stop_edit_kif);
            item.setVisible((session.info.finished || session.seat == -1) && editMoveIndex >= 0);

            boolean sfx = prefs.getBoolean("gameSFX", true);
            item = menu.findItem(R.id.action_turn_on_sfx);
            item.setVisible(currentLayout != R.layout.game_result && !sfx);

            item = menu.findItem(R.id.action_turn_off_sfx);
            item.setVisible(currentLayout != R.layout.game_result && sfx);

            item = menu.findItem(R.id.action_flip_board);
            item.setVisible(currentLayout == R.layout.game_watch);

            item = menu.findItem(R.id.action_go_to_top);
            item.setVisible(session.info.finished || session.seat == -1);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.game, menu);
        return true;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return handleMenuItem(item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return handleMenuItem(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Dialogs, the clock array and the edit state are set up here, before initBase and before
        // any session callback can use them.
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        connectingDialog = new ProgressDialog(this, R.style.MyTheme);
        connectingDialog.setCancelable(true);
        connectingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        connectingDialog.setIndeterminate(true);
        errorDialog = new ProgressDialog(this);
        errorDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // scheduleClock and takeElapsed index this two-slot array directly.
        pendingClocks = new ClockTask[2];

        // Starts outside edit mode.
        editMoveIndex = -1;
        editMoves = new ArrayList<Integer>();
        Resources res = getResources();
        blackIcon = res.getDrawable(R.drawable.black);
        whiteIcon = res.getDrawable(R.drawable.white);

        initBase();
    }

    @Override
    public void onResume() {
        // Sound is rebuilt on every resume and released on every pause, matching the pool's
        // lifetime to the foreground.
        super.onResume();
        if (adView != null) adView.resume();
        GameUtil.setForeground(this, true);
        initSound();
    }

    @Override
    public void onPause() {
        if (adView != null) adView.pause();
        GameUtil.setForeground(this, false);
        releaseSoundPool();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Destroys any remaining banner before the activity goes away.
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        super.onDestroy();
    }
}
