/*
 * Runs the screen for one online game on an 8-by-8 board, whether the user plays, watches or
 * replays a finished game, by listening to the shared GameSession and turning its callbacks into
 * screens. onStart reaches startFromIntent, which shows a loading or waiting layout and connects;
 * onGameStart, onRefresh and onGameResult then route through refreshGameView, updateBoard and
 * showResult, which swap among the intro, position, watch and result layouts tracked in
 * currentLayout. refreshBoard rebuilds a BoardState for the shown move and keeps one ImageView per
 * cell over the BoardView, while startClocks, handleCountdown and the touch handlers drive clocks,
 * alerts and moves. moveIndex (-1 for the live position), editIndex and editMoves are shared by
 * navigation, edit mode, move labels and drawing; onStop detaches from the session, so each start
 * reconnects.
 */
package fm.wars.reversi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import androidx.core.widget.TextViewCompat;
import android.util.Log;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GameActivity extends BaseActivity2
        implements PopupMenu.OnMenuItemClickListener, GameSession.GameListener {

    /**
     * Layout resource last passed to setContentView; each show method compares against it so a
     * layout is inflated and bound only when it changes, and menus, clocks and refreshBoard use it
     * to know which views exist.
     */
    private int currentLayout;
    /**
     * Shared session from GameSession.getInstance; set in startFromIntent and set to null by
     * detachGame, so clock ticks and updateBoard test it before use.
     */
    private GameSession game;
    /**
     * Time of the last disconnect dialog, or 0 when none is pending; showDisconnectDialog shows at
     * most one per five seconds and dismissDisconnectDialog resets it to 0.
     */
    private long lastErrorTime = 0;
    /**
     * When true the board, clocks, counts and names are drawn rotated, with color 1 in slot 0;
     * updateBoard forces it to myColor == 1 during the user's own live game, so a manual flip
     * lasts only while watching or replaying.
     */
    private boolean boardFlipped = false;
    /**
     * Cancelable spinner shown while a known game loads; connectDialog below shows the disconnect
     * error code.
     */
    private ProgressDialog loadingDialog;
    private ProgressDialog connectDialog;

    private int moveCount;
    /**
     * Length of the player intro. updateBoard keeps postponing the board until this much time has
     * passed since introStartTime.
     */
    private static final long delayMs = 2 * 1000;

    private BoardView boardView;
    /**
     * Board size in pixels: a square as wide as the screen, shrunk to 70% of the screen height
     * when that is smaller.
     */
    private int boardWidth, boardHeight;
    /**
     * Pixel size of each stone view, the board width divided by nine and truncated.
     */
    private int cellWidth, cellHeight;
    /**
     * Top-left corner of cell (0,0): half a cell in from the board edge, so the eight cells leave
     * a half-cell margin on each side; on a 1080-pixel board it is 60.
     */
    private float originX, originY;
    /**
     * Pixels per cell, not truncated; with origin 60 and scale 120 on a 1080 board, cell 7 spans
     * 900 to 1020.
     */
    private float cellScaleX, cellScaleY;

    /**
     * Code last drawn in each cell, indexed [screen y][screen x]: 0 for empty, otherwise the stone
     * code, plus 10 for a highlighted last move; drawStone skips cells whose code has not changed.
     */
    private int[][] stoneTypes;

    private TextView clockView0, clockView1;
    private ClockTimer[] clockTimers;
    private TextView player0Label, player1Label;
    private ImageView player0ColorIcon, player1ColorIcon;
    private int player0ColorState, player1ColorState;
    private long introStartTime;

    /**
     * Cell under the finger at ACTION_DOWN; in the position layout a move is played only if
     * ACTION_UP lands in the same cell, so a drag across cells plays nothing.
     */
    private int touchCellX = -1, touchCellY = -1;

    /**
     * Plain stone images used for the player color icons, kept apart from the board drawables that
     * depend on stoneStyle.
     */
    private Drawable whiteStone, blackStone;

    private Dialog promoteDialog;

    /**
     * One ImageView per screen cell, or null where nothing is drawn; indexed the same way as
     * stoneTypes.
     */
    private ImageView stoneViews[][];

    private TextView moveNotationView;
    private Button kifFirstButton, kifPrevButton, kifNextButton, kifLastButton;
    /**
     * Number of moves applied to the shown position, or -1 to follow the live game; navigation
     * buttons, taps, edit mode and getShownRemTimes all read it.
     */
    private int moveIndex = -1;
    /**
     * Move number where edit mode branched off the record, or -1 when not editing; in edit mode
     * the moves past this index come from editMoves.
     */
    int editIndex = -1;

    /**
     * Moves played in edit mode after editIndex, each encoded as y * 64 + x, or -1 for a pass.
     */
    ArrayList<Integer> editMoves;

    /**
     * Full-screen ad loaded by requestInterstitial and shown from showInterstitialAd only if
     * adRequested still holds at that moment.
     */
    private InterstitialAd interstitialAd;


    // Board rendering data
    private Drawable goodSquareDrawable;
    /**
     * Board stone images; the "last" variants mark the most recent move, and all four follow
     * AppState.stoneStyle as it was when initStoneDrawables ran.
     */
    private Drawable blackStoneDrawable;
    private Drawable whiteStoneDrawable;
    private Drawable blackLastStoneDrawable;
    private Drawable whiteLastStoneDrawable;

    /**
     * Position shown by the last refreshBoard call; its moveCount is kept so the next refresh can
     * tell whether moves were added and a sound is due.
     */
    private BoardState position;

    /**
     * Size of the two floating alert labels, set by createMessageViews from the board size.
     */
    private int messageWidth, messageHeight;
    private TextView blackMessageView;
    private TextView whiteMessageView;
    /**
     * Handlers holding the delayed removal of each alert label; clearMessages cancels them so an
     * old removal cannot take down a newer message early.
     */
    private Handler blackMessageHandler;
    private Handler whiteMessageHandler;
    private SharedPreferences prefs;

    /**
     * True while an interstitial scheduled by onGameResult may still be shown; clearState and the
     * result screen's buttons set it false, so the delayed check in showInterstitialAd drops the
     * ad.
     */
    private boolean adRequested;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the first setContentView, which happens later from the show-layout
        // methods reached in onStart.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Hardware volume keys adjust the music stream, the same stream the SoundPool plays on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Dialogs and clock slots are made once here, before onStart, because clearState and
        // takeClock use them from the first callback on.
        loadingDialog = new ProgressDialog(this, R.style.MyTheme);
        loadingDialog.setCancelable(true);
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadingDialog.setIndeterminate(true);

        connectDialog = new ProgressDialog(this);
        connectDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // One timer slot per color, indexed by color; startClocks fills a slot and takeClock
        // empties it.
        clockTimers = new ClockTimer[2];
        editIndex = -1;
        editMoves = new ArrayList<Integer>();

        // Create an interstitial ad
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");

        // Allocates the 8x8 view and type arrays, which clearStoneViews needs as soon as the first
        // layout is shown in onStart.
        initStoneDrawables();
    }

    @Override
    public void onDestroy() {
        // Banners are destroyed whenever a layout is swapped; this releases the one still
        // attached.
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Read here because onPrepareOptionsMenu and the sound methods read gameSFX from prefs.
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        onStartHook();
        // Reconnects each time the activity becomes visible, since onStop detached the session.
        startFromIntent();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Order matters: clearState dismisses dialogs while game is still set, then detachGame
        // stops both clocks, leaves the game and removes this listener.
        clearState();
        detachGame();
        dismissPromoteDialog();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) adView.resume();
        UiHelper.setForeground(this, true);
        // The sound pool is rebuilt on every resume because onPause releases it.
        initSound();
    }

    @Override
    public void onPause() {
        if (adView != null) adView.pause();
        UiHelper.setForeground(this, false);
        releaseSound();
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.game, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Visibility is recomputed each time the menu opens; myColor -1 marks a watcher, so
        // sharing, editing and going to top are offered only to watchers or after the game ends.
        // Keep these rules in step with populateMenu.
        if (game.isLoaded()) {
            menu.findItem(R.id.action_tweet).setVisible(game.info.finished || game.myColor == -1);
            menu.findItem(R.id.action_send_kif).setVisible(game.info.finished);
            // Editing is refused for the tsuitate game type, on the result screen, and while an
            // edit is already running.
            menu.findItem(R.id.action_edit_kif).setVisible(
                    !game.info.gtype.equals("tsuitate") &&
                            currentLayout != R.layout.game_result &&
                            (game.info.finished || game.myColor == -1) && editIndex < 0);
            menu.findItem(R.id.action_stop_edit_kif).setVisible(
                    (game.info.finished || game.myColor == -1) && editIndex >= 0);

            final boolean sfxOn = prefs.getBoolean("gameSFX", true);
            menu.findItem(R.id.action_turn_on_sfx).setVisible(currentLayout != R.layout.game_result && !sfxOn);
            menu.findItem(R.id.action_turn_off_sfx).setVisible(currentLayout != R.layout.game_result && sfxOn);
            menu.findItem(R.id.action_flip_board).setVisible(currentLayout == R.layout.game_watch);
            menu.findItem(R.id.action_go_to_top).setVisible(game.info.finished || game.myColor == -1);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return handleMenuItem(item);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return handleMenuItem(item);
    }

    /**
     * Builds the popup menu opened by onClickMenuButton with the same conditions as
     * onPrepareOptionsMenu, adding a show-result item for finished games and any extras from
     * addMenuExtras.
     */
    private void populateMenu(Menu menu) {
        if (game.isLoaded()) {
            if (game.info.finished || game.myColor == -1) {
                menu.add(0, R.id.action_tweet, 0, R.string.action_tweet);
            }
            if (game.info.finished) {
                menu.add(0, R.id.action_send_kif, 0, R.string.action_send_kif);
            }
            if (!game.info.gtype.equals("tsuitate") &&
                    currentLayout != R.layout.game_result &&
                    (game.info.finished || game.myColor == -1) && editIndex < 0) {
                menu.add(0, R.id.action_edit_kif, 0, R.string.action_edit_kif);
            }
            if ((game.info.finished || game.myColor == -1) && editIndex >= 0) {
                menu.add(0, R.id.action_stop_edit_kif, 0, R.string.action_stop_edit_kif);
            }
            final boolean sfxOn = prefs.getBoolean("gameSFX", true);
            if (currentLayout != R.layout.game_result && !sfxOn) {
                menu.add(0, R.id.action_turn_on_sfx, 0, R.string.action_turn_on_sfx);
            }
            if (currentLayout != R.layout.game_result && sfxOn) {
                menu.add(0, R.id.action_turn_off_sfx, 0, R.string.action_turn_off_sfx);
            }
            if (currentLayout == R.layout.game_watch) {
                menu.add(0, R.id.action_flip_board, 0, R.string.action_flip_board);
            }
            if (game.info.finished) {
                menu.add(0, R.id.action_show_result, 0, R.string.action_show_result);
            }
            if (game.info.finished || game.myColor == -1) {
                menu.add(0, R.id.action_go_to_top, 0, R.string.action_go_to_top);
            }
            addMenuExtras(menu);
        }
    }

    /**
     * Shared by the options menu and the popup menu. Unknown ids fall through to
     * handleOtherMenuItem, which returns false here so the platform handles them.
     */
    private boolean handleMenuItem(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_tweet:
                tweetGame();
                return true;
            case R.id.action_show_result:
                showResult(0);
                return true;
            case R.id.action_flip_board:
                toggleBoardFlip();
                return true;
            case R.id.action_send_kif:
                // Any failure while building or launching the mail intent is reported as mail not
                // supported.
                try {
                    sendKifEmail();
                } catch (Exception e) {
                    UiHelper.showMessage(this, R.string.mail_not_supported);
                }
                return true;
            case R.id.action_edit_kif:
                startEditKif();
                return true;
            case R.id.action_stop_edit_kif:
                stopEditKif();
                return true;
            case R.id.action_turn_on_sfx:
                confirmSfxToggle(true);
                return true;
            case R.id.action_turn_off_sfx:
                confirmSfxToggle(false);
                return true;
            case R.id.action_go_to_top:
                Intent intent = new Intent(this, MainActivity.class);
                // CLEAR_TOP returns to an existing MainActivity and closes the activities above
                // it, this one included.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return true;
            default:
                return handleOtherMenuItem(item);
        }
    }

    @Override
    public void onDisconnected(GameSession game, int code) {
        // A disconnect after the game has ended needs no dialog.
        if (game.isLoaded() && !game.info.finished) showDisconnectDialog(code);
    }

    @Override
    public void onReconnect(GameSession game) {
        // Old dialogs go first. A loaded live game is rejoined by its type and id without a
        // phrase; a game that never loaded restarts from the intent, which may wait for an
        // opponent again. A finished game is left as it is.
        clearState();
        if (game.isLoaded()) {
            if (!game.info.finished) {
                UiHelper.notifyReconnected(this);
                game.connect(game.info.gtype, game.info.id, null);
            }
        } else {
            UiHelper.notifyReconnected(this);
            startFromIntent();
        }
    }

    @Override
    public void onWaiting(GameSession game, String gtype, int waitingNum) {
        clearState();
        // Either label may be null when the current layout is not the waiting layout.
        TextView gtypeLabel = (TextView) findViewById(R.id.gtype_label);
        TextView waitingNumLabel = (TextView) findViewById(R.id.waiting_num);
        if (gtypeLabel != null) gtypeLabel.setText(UiHelper.gameTypeName(this, gtype));
        if (waitingNumLabel != null)
            waitingNumLabel.setText(getString(R.string.waiting_num, waitingNum));
    }

    @Override
    public void onGameStart(GameSession game) {
        clearState();
        // Reset so the first countdown alert of this game is not suppressed by a second left over
        // from an earlier game.
        lastCountdownSecs = 0;
        if (game.isLoaded()) {
            // Storing the id in the intent makes a later startFromIntent, such as after onStop and
            // onStart, rejoin this game and show the loading screen instead of waiting.
            getIntent().putExtra("id", game.info.id);
            if (!game.info.finished)
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // A count of 0 clears the status line.
        updateWatcherCount(0);
        refreshGameView();
    }

    @Override
    public void onFatalError(GameSession game, String message) {
        clearState();
        // The dialog's only button closes the activity.
        final GameActivity activity = this;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.app_name);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                activity.finish();
            }
        });
        alertDialogBuilder.create();
        alertDialogBuilder.show();
    }

    @Override
    public void onStalled(GameSession game) {
        if (game.isLoaded() && !game.info.finished) {
            // A stalled stream shows code 99 and reconnects at once; a stall within five seconds
            // of the last dialog sets no new message.
            showDisconnectDialog(99);
            game.connect(game.info.gtype, game.info.id, null);
        }
    }

    @Override
    public void onRefresh(GameSession game) {
        clearState();
        // waitForResult false sends a finished game to the watch layout.
        updateBoard(false);
    }

    @Override
    public void onGameFinished(GameSession game) {
        clearState();
        UiHelper.showMessage(this, R.string.game_is_finished);
    }

    @Override
    public void onPlayerPresence(Map<String, String> presence) {
        // The presence map is not read. When it is the opponent's turn in the user's game, or for
        // any watcher, a disconnect notice is shown and the clock of the side to move is stopped.
        clearState();
        if (game.myColor >= 0 && !game.isMyTurn()) {
            showInfoMessage(R.string.opponent_is_disconnected, 0L);
            takeClock(game.getTurn());
        }
        if (game.myColor == -1) {
            showInfoMessage(R.string.player_is_disconnected, 0L);
            takeClock(game.getTurn());
        }
    }

    @Override
    public void onGameResult(GameSession game) {
        clearState();
        checkAchievements();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Both clocks stop so no timer keeps running under the result.
        for (int i = 0; i < 2; ++i) takeClock(i);
        // A live view (-1) is pinned to the final move count so the board keeps showing the last
        // position after the game ends.
        if (moveIndex == -1) moveIndex = game.getMoveCount();
        // waitForResult true keeps a player on the position layout instead of switching to the
        // watch layout before the result screen.
        updateBoard(true);

        View contentView = findViewById(android.R.id.content);
        // The screen fades to 70% opacity over 1200 ms; after the same delay a Timer thread posts
        // showResult back to the main thread through a Handler made here, and the result layout
        // fades in over fadeDurationMs.
        AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.7f);
        alpha.setDuration(1200);
        contentView.startAnimation(alpha);

        final Handler handler = new Handler();
        final Timer timer = new Timer(false);
        timer.schedule(new TimerTask() {
            public void run() {
                timer.cancel();
                handler.post(new Runnable() {
                    public void run() {
                        showResult(fadeDurationMs);
                    }
                });
            }
        }, 1200);

        // && binds tighter than ||: a player gets the interstitial with chance 1 in 7, a watcher
        // with 1 in 12, and it is checked 4800 ms later, after the result screen appeared.
        if (game.myColor >= 0 && Math.random() * 7 < 1 || game.myColor < 0 && Math.random() * 12 < 1) {
            adRequested = true;
            showInterstitialAd(2400 * 2);
        }
        onGameReady(game);
    }

    @Override
    public void onServerMessage(GameSession game, String message) {
        clearState();
        // Known codes map to fixed messages; the user code goes to onInvalidUser.
        if (message.equals("life")) {
            UiHelper.showMessage(this, R.string.no_life);
        } else if (message.equals("user")) {
            onInvalidUser();
        } else if (message.equals("version")) {
            UiHelper.showAlert(this, 0, getString(R.string.need_upgrade));
        } else {
            // A message holding frozen:N shows the freeze alert with N formatted by
            // UiHelper.formatDuration; the loop returns at its first match, so it acts as one
            // check. Anything else goes to onOtherError.
            Pattern pattern = Pattern.compile("frozen:([0-9]+)");
            Matcher matcher = pattern.matcher(message);
            while (matcher.find()) {
                UiHelper.showAlert(this, 0, getString(R.string.frozen_for_format, UiHelper.formatDuration(
                        Integer.parseInt(matcher.group(1)))));
                return;
            }
            onOtherError(game, message);
        }
    }

    @Override
    public void onWatcherCount(GameSession game, int n) {
        if (game.info.finished) return;
        // Example: one watcher while the game has 3 moves shows as 0, which clears the status
        // line; from move 5 the same watcher is shown.
        if (n == 1 && game.getMoveCount() <= 4) n = 0;
        updateWatcherCount(n);
    }

    @Override
    public void onMaintenance(GameSession game) {
        clearState();
        final GameActivity activity = this;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.app_name);
        alertDialogBuilder.setMessage(R.string.maintenance);
        alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                activity.finish();
            }
        });
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    @Override
    public void onTournamentScoreUpdate(GameSession game, final Map<String,String> event) {
        final String name = UiHelper.displayName(this, event.get("name"));
        // The score field holds five slash-separated values: score, wins, losses, draws and the
        // change. For "1520/10/3/1/12" the text is "1520(+12.0)"; a negative change keeps its own
        // minus sign.
        String scores[] = event.get("score").split("/", -1);
        int score = Integer.parseInt(scores[0]);
        double change = Double.parseDouble(scores[4]);
        final String strScore = score + "(" +
                String.format(Locale.ENGLISH, (change >= 0 ? "+%.1f" : "%.1f"), change) + ")";
        int win = Integer.parseInt(scores[1]);
        int loss = Integer.parseInt(scores[2]);
        int draw = Integer.parseInt(scores[3]);

        // rank arrives as "rank/total" with a zero-based rank shown plus one: "4/120" passes 5 and
        // 120 to rankAmongFormat.
        String r[] = event.get("rank").split("/");
        final int rank = Integer.parseInt(r[0]);
        final int total = Integer.parseInt(r[1]);

        final StringBuilder sb = new StringBuilder();
        sb.append(name);
        sb.append("\n");
        sb.append(strScore);
        sb.append("\n");
        sb.append(getString(R.string.rankAmongFormat, rank + 1, total));
        sb.append("\n");
        sb.append(getString(R.string.win_loss_format, win, loss, draw, UiHelper.formatWinRate(win, loss, draw)));

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.tournament_score_update);
        alertDialogBuilder.setMessage(sb.toString());

        final GameActivity activity = this;
        // View opens the tournament page with the event's id; OK only closes the dialog.
        alertDialogBuilder.setPositiveButton(R.string.View, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(activity, TournActivity.class);
                intent.putExtra("id", event.get("id"));
                startActivity(intent);
            }
        });
        alertDialogBuilder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    ///////////////////

    private void startFromIntent() {
        final Intent intent = getIntent();
        String gtype = intent.getStringExtra("gtype");
        String gid = intent.getStringExtra("id");
        String phrase = intent.getStringExtra("phrase");
        // With neither extra, a loaded previous game supplies the type, so Play now after a game
        // looks for another game of the same type.
        if (gid == null && gtype == null && game != null && game.isLoaded()) {
            gtype = game.info.gtype;
        }

        moveCount = 0;

        // A non-empty game id means joining a known game, shown as loading; otherwise the user
        // waits for an opponent, with the phrase when one was given.
        if (gid != null && !gid.equals("")) {
            showLoading();
        } else {
            showWaitingScreen(phrase);
        }

        // The singleton is fetched and this listener registered once per attach; detachGame undoes
        // both.
        if (game == null) {
            game = GameSession.getInstance();
            game.addListener(this);
        }

        // Nothing is requested when neither type nor id is known, and the waiting screen stays up.
        if (gtype != null || gid != null) {
            game.connect(gtype, gid, phrase);
        }
    }

    private void detachGame() {
        // Synchronized with the synchronized move, clock and board methods so game is not nulled
        // halfway through one of them.
        synchronized (this) {
            for (int i = 0; i < 2; ++i) takeClock(i);
            String gid = getIntent().getStringExtra("id");
            if (game != null) {
                // Leaves by the game id in the intent, which onGameStart stored.
                game.leave(gid, AppState.userId, AppState.token);
                game.removeListener(this);
                game = null;
            }
        }
    }

    private void showDisconnectDialog(int code) {
        final long curTime = UiHelper.now();
        // Example: a disconnect 3 s after the previous dialog changes nothing; one 6 s after it
        // updates the message and shows the dialog again.
        if (lastErrorTime == 0 || curTime - lastErrorTime > 5 * 1000) {
            lastErrorTime = curTime;
            connectDialog.setMessage(getString(R.string.disconnected_errorcode_format, code));
            connectDialog.show();
            cancelPending();
        }
    }

    private void dismissDisconnectDialog() {
        lastErrorTime = 0;
        connectDialog.dismiss();
    }

    /**
     * Called from a clock tick when the user's own time reaches zero. Because takeClock empties
     * the slot, a later tick finds it null and sends no second time-up.
     */
    private synchronized void submitRemainingTime(int color) {
        if (game == null || !game.isMyTurn()) return;
        if (color != game.getTurn()) return;
        if (clockTimers[color] != null) {
            int t = takeClock(color);
            game.timeUp(color, t);
        }
    }

    /**
     * Stops and removes the timer for a color and returns the value its stop call gives, or 0 when
     * no timer runs; callers send this value with moves, time-ups and resignations.
     */
    private int takeClock(int color) {
        int t = 0;
        if (clockTimers != null && clockTimers[color] != null) {
            t = (int)clockTimers[color].stop();
            clockTimers[color] = null;
        }
        return t;
    }

    /**
     * Run first by most session callbacks to drop dialogs and pending work from the previous
     * state; it also cancels any pending interstitial through adRequested.
     */
    private void clearState() {
        cancelPending();
        loadingDialog.dismiss();
        dismissDisconnectDialog();
        adRequested = false;
        onResetHook();
    }

    ///////////////////

    private void showPlayers() {
        // Intro screen listing both players, shown when a game starts with no moves.
        showGameLayout();
        TextView gameStart = (TextView) findViewById(R.id.game_start);
        TextView senteName = (TextView) findViewById(R.id.sente_name);
        TextView goteName = (TextView) findViewById(R.id.gote_name);
        TextView senteDan = (TextView) findViewById(R.id.sente_dan);
        TextView goteDan = (TextView) findViewById(R.id.gote_dan);
        TextView senteRating = (TextView) findViewById(R.id.sente_rating);
        TextView goteRating = (TextView) findViewById(R.id.gote_rating);

        // Ratings are hidden only in the user's own unfinished game while AppState.hideRating is
        // set.
        boolean disableRating = AppState.hideRating && !game.info.finished && game.myColor >= 0;

        senteName.setText(game.info.players[0].name);
        senteDan.setText(disableRating ? "" :
                UiHelper.danLabel(this, game.info.players[0].dan, false));
        senteRating.setText(disableRating ? "" :
                "" + (int)game.info.players[0].rating);

        if (!disableRating)
            senteName.setTextColor(UiHelper.levelColor(
                    UiHelper.ratingLevel(game.info.players[0].rating)));

        goteName.setText(game.info.players[1].name);
        goteDan.setText(disableRating ? "" :
                UiHelper.danLabel(this, game.info.players[1].dan, false));
        goteRating.setText(disableRating ? "" :
                "" + (int)game.info.players[1].rating);

        if (!disableRating)
            goteName.setTextColor(UiHelper.levelColor(
                    UiHelper.ratingLevel(game.info.players[1].rating)));

        onPlayersBound();
        // Starts the intro timer that updateBoard waits on before showing the board.
        introStartTime = System.currentTimeMillis();
    }

    private void refreshGameView() {
        if (game.isLoaded()) {
            // A finished game opened at its live end shows the result screen first; the white
            // player's view is flipped ready for when the board is opened.
            if (game.info.finished && moveIndex == -1) {
                showResult(0);
                if (game.myColor == 1) boardFlipped = true;
            } else {
                // A player in a live game is reset to follow the latest move.
                if (!game.info.finished && game.myColor >= 0) moveIndex = -1;
                // No moves yet means the game just began, so the intro runs; otherwise
                // introStartTime is cleared and the board is shown at once.
                if (game.getMoveCount() == 0) showPlayers();
                else {
                    introStartTime = 0;
                    updateBoard(false);
                }
            }
        } else {
            introStartTime = 0;
        }
    }

    private void confirmSfxToggle(final boolean on) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(on ? R.string.are_you_sure_turn_on_sfx : R.string.are_you_sure_turn_off_sfx);
        builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("gameSFX", on);
                // commit writes synchronously; the menus read gameSFX again the next time they
                // open, and the sound methods check it before each play.
                editor.commit();
            }
        });
        builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.create().show();
    }


    private void toggleBoardFlip() {
        // Names, clocks and board are all redrawn so every part follows the new orientation.
        boardFlipped = !boardFlipped;
        updatePlayerInfo();
        updateClocks();
        refreshBoard();
    }

    public void kifGoFirst(View v) {
        goToMove(0);
    }

    public void kifGoPrev(View v) {
        // From the live view (-1) this steps to n - 1, and at move 0 nothing happens. Example: 10
        // moves, live view, goes to 9.
        if (this.moveIndex == 0) return;
        int n = getMoveCount(), t = moveIndex;
        goToMove((t == -1 ? n-1 : t-1));
    }

    public void kifGoNext(View v) {
        int n = getMoveCount(), t = moveIndex;
        // Nothing happens in the live view or at the end of the record.
        if (t == -1 || t >= n) return;
        ++t;
        // In a live game stepping onto the last move switches back to following (-1), so new moves
        // keep appearing; example: 10 moves, at 9, goes to -1. Finished games and edit mode stop
        // at n.
        if (!game.info.finished && t >= n && editIndex < 0) t = -1;
        goToMove(t);
    }

    public void kifGoLast(View v) {
        int n = getMoveCount();
        // A live game outside edit mode returns to following; otherwise the view jumps to the last
        // move.
        goToMove((!game.info.finished && editIndex < 0) ? -1 : n);
    }

    private int[] getShownRemTimes() {
        int step = moveIndex;
        // Moves added in edit mode have no recorded times, so clocks show the times at the branch
        // point. Example: editIndex 20 and moveIndex 23 ask for step 20.
        if (editIndex >= 0 && step > editIndex) step = editIndex;
        return game.getRemTimes(step);
    }

    private int getMoveCount() {
        // In edit mode the count ends with the edit moves: editIndex 20 with 3 edit moves gives
        // 23.
        if (editIndex >= 0) return editIndex + editMoves.size();
        else return game.getMoveCount();
    }

    private void goToMove(int dest) {
        // Redraws only when the shown move changes.
        if (this.moveIndex != dest) {
            this.moveIndex = dest;
            refreshBoard();
            updateClocks();
        }
    }

    public synchronized void onClickMenuButton(View view) {
        final PopupMenu popup = new PopupMenu(this, view);
        popup.setOnMenuItemClickListener(this);
        populateMenu(popup.getMenu());
        popup.show();
    }

    public synchronized void onClickResign(View view) {
        // Resigning is offered only on the user's own turn in a live game; the value from
        // takeClock goes with the resignation.
        if (game.isMyTurn() && !game.info.finished) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.are_you_sure_resign);
            builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    int color = game.getTurn();
                    int t = takeClock(color);
                    game.resign(t);
                }
            });
            builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Log.v("GameActivity", "#### CANCEL RESIGN");
                }
            });
            builder.create().show();
        }
    }

    private void updateClocks() {
        int[] remTimes = getShownRemTimes();
        for (int i = 0; i < 2; ++i) {
            // remTimes is indexed by color; when flipped, color 0 goes to slot 1.
            int slot = boardFlipped ? 1-i : i;
            updateClock(slot, remTimes[i]);
        }
    }

    private void updateMoveLabel() {
        if (moveNotationView != null) {
            String notation = getMoveNotation();
            // The live view shows the game's move count; missing notation shows as "--". Example:
            // at move 12 it reads "12. " followed by that move's notation.
            moveNotationView.setText("" + (moveIndex == -1 ? game.getMoveCount() : moveIndex) +
                    ". " + (notation != null ? notation : "--"));
        }
    }

    /**
     * Main redraw after a session change: waits out the player intro, picks the layout, then
     * refreshes names, stones, clocks and, for finished games, the result text.
     */
    private synchronized void updateBoard(boolean waitForResult) {
        if (game == null) return;

        // Retry later while the player intro is still being shown
        if (introStartTime > 0) {
            long diff = System.currentTimeMillis() - introStartTime;
            // Example: 700 ms after the intro began, 700 + 200 < 2000, so it retries in 500 ms;
            // from 1800 ms on the board is shown.
            if (diff + 200 < delayMs) {
                final Handler handler = new Handler();
                final Timer timer = new Timer(false);
                timer.schedule(new TimerTask() {
                    public void run() {
                        timer.cancel();
                        handler.post(new Runnable() {
                            public void run() {
                                updateBoard(false);
                            }
                        });
                    }
                }, delayMs / 4);
                return;
            }
        }

        // In the user's own live game the board is shown from their side, flipped for color 1.
        if (!game.info.finished && game.myColor >= 0) boardFlipped = (game.myColor == 1);

        // Watchers, and finished games unless waiting for the result screen, get the watch layout
        // with navigation; players get the position layout.
        if (game.myColor == -1 || (game.info.finished && !waitForResult)) {
            showWatchLayout();
        } else {
            showPositionLayout();
        }

        updatePlayerInfo();
        onUpdateHook();

        refreshBoard();

        if (!game.info.finished) {
            // Live games restart the clock for the side to move from the session's remaining
            // times.
            startClocks(game.info.remTime);
        } else {
            updateClocks();
            if (currentLayout == R.layout.game_watch) {
                final int result = game.getResult();
                statusView.setText(formatGameResult(this, result, game.myColor));
            }
        }
    }

    private void updatePlayerInfo() {
        // Slot 0 shows color 1 when flipped, and slot 1 the other color.
        final int color0 = boardFlipped ? 1 : 0;
        final int color1 = 1 - color0;
        GameSession.PlayerInfo player0 = game.info.players[color0];
        GameSession.PlayerInfo player1 = game.info.players[color1];

        boolean disableRating = AppState.hideRating && !game.info.finished && game.myColor >= 0;

        player0Label.setText(formatPlayerName(this, player0, disableRating));
        player1Label.setText(formatPlayerName(this, player1, disableRating));

        // Tags carry "gtype;id" for onClickPlayer to split.
        final String player0Tag = game.info.gtype + ";" + player0.id;
        final String player1Tag = game.info.gtype + ";" + player1.id;
        player0Label.setTag(player0Tag);
        player1Label.setTag(player1Tag);

        // Icons change only when the color changes; the show-layout methods reset both states to
        // -1 so a new layout gets its icons on the first call.
        if (player0ColorState != color0) {
            player0ColorIcon.setImageDrawable(color0 == 0 ? blackStone : whiteStone);
            player0ColorState = color0;
        }

        if (player1ColorState != color1) {
            player1ColorIcon.setImageDrawable(color1 == 0 ? blackStone : whiteStone);
            player1ColorState = color1;
        }
    }

    public void onClickPlayNow(View v) {
        adRequested = false;
        if (!AppState.isLoggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
        } else {
            // Removing the id sends startFromIntent to the waiting screen rather than back to this
            // game; edit mode is left first so the next board starts from the record.
            getIntent().removeExtra("id");
            stopEditKif();
            startFromIntent();
        }
    }

    public void onClickPlayer(View v) {
        String tag[] = ((String)v.getTag()).split(";", 0);
        String gtype = tag[0];
        String userId = tag[1];
        // Opening the user's own page is refused during their live game; split limit 0 drops
        // trailing empty fields.
        if (game.isLoaded() && !game.info.finished && userId.equals(AppState.userId)) return;
        openUserPage(gtype, userId);
    }

    private void openUserPage(String gtype, String userId) {
        adRequested = false;
        Intent intent = new Intent(this, UserActivity.class);
        intent.putExtra("gtype", gtype);
        intent.putExtra("id", userId);
        // The token is passed only when the page is the logged-in user's own.
        if (AppState.isLoggedIn() && AppState.userId.equals(userId)) {
            intent.putExtra("token", AppState.token);
        }
        startActivity(intent);
    }

    public void onClickCloseResult(View v) {
        adRequested = false;
        // The result layout replaced the board, so old stone views are forgotten before
        // updateBoard(false) inflates the watch layout.
        clearStoneViews();
        updateBoard(false);
    }

    public void onClickTweetGame(View v) {
        adRequested = false;
        tweetGame();
    }

    /**
     * Example: 1500.0 to 1512.34 gives "1512(+12.3)", and 1500 to 1496.5 gives "1496(-3.5)". A
     * gain below 0.1 is raised to 0.1 so it never reads "+0.0"; no change reads "+0.0".
     */
    static private String formatRatingChange(float oldRating, float newRating) {
        StringBuilder sb = new StringBuilder();
        sb.append((int)newRating);
        sb.append("(");
        float change = newRating - oldRating;
        if (0 < change && change < 0.1) change = 0.1f;
        sb.append(change >= 0 ? '+' : '-');
        sb.append(String.format("%.1f", Math.abs(change)));
        sb.append(")");
        return new String(sb);
    }
    private void showResult(long fadeDurationMs) {
        if (game == null) return;

        for (int i = 0; i < 2; ++i) takeClock(i);

        final int result = game.getResult();
        // result is a packed code, split as in formatGameResult: 11024 gives winner 0, and a code
        // below 10000 gives -1.
        final int winner = result / 10000 - 1;

        // The layout is inflated once; a positive duration fades it in, and 0, as from the menu,
        // shows it at once.
        if (currentLayout != R.layout.game_result) {
            currentLayout = R.layout.game_result;
            if (fadeDurationMs > 0) {
                LayoutInflater inflater = getLayoutInflater();
                View view = inflater.inflate(R.layout.game_result, null, false);
                AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
                alpha.setDuration(fadeDurationMs);
                view.startAnimation(alpha);
                setContentView(view);
            } else {
                setContentView(currentLayout);
            }
        }

        // A new banner is placed in the result layout on each call.
        showResultAd();

        final GameSession.PlayerInfo player0 = game.info.players[0];
        final GameSession.PlayerInfo player1 = game.info.players[1];
        final GameSession.PlayerInfo myInfo =
                game.myColor >= 0 ? game.info.players[game.myColor] : null;

        TextView name0 = (TextView) findViewById(R.id.player0_name);
        TextView name1 = (TextView) findViewById(R.id.player1_name);
        TextView dan0 = (TextView) findViewById(R.id.player0_dan);
        TextView dan1 = (TextView) findViewById(R.id.player1_dan);
        TextView rating0 = (TextView) findViewById(R.id.player0_rating);
        TextView rating1 = (TextView) findViewById(R.id.player1_rating);

        name0.setText(player0.name);
        name0.setTextColor(UiHelper.levelColor(
                UiHelper.ratingLevel(player0.newR)));
        name1.setText(player1.name);
        name1.setTextColor(UiHelper.levelColor(
                UiHelper.ratingLevel(player1.newR)));

        String player0Tag = game.info.gtype + ";" + player0.id;
        String player1Tag = game.info.gtype + ";" + player1.id;
        name0.setTag(player0Tag);
        name1.setTag(player1Tag);

        // A raised dan label blinks between full and 10% opacity, starting after 600 ms, for up to
        // 100 repeats.
        if (player0.newD > player0.oldD) {
            AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.1f);
            alpha.setDuration(1000);
            alpha.setStartOffset(600);
            alpha.setRepeatMode(Animation.REVERSE);
            alpha.setRepeatCount(100);
            dan0.startAnimation(alpha);
        }
        if (player1.newD > player1.oldD) {
            AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.1f);
            alpha.setDuration(1000);
            alpha.setStartOffset(600);
            alpha.setRepeatMode(Animation.REVERSE);
            alpha.setRepeatCount(100);
            dan1.startAnimation(alpha);
        }

        dan0.setText(UiHelper.danLabel(this, player0.newD, false));
        dan1.setText(UiHelper.danLabel(this, player1.newD, false));

        rating0.setText(formatRatingChange(player0.oldR, player0.newR));
        rating1.setText(formatRatingChange(player1.oldR, player1.newR));

        final TextView result_str = (TextView) findViewById(R.id.result_str);
        result_str.setText(formatGameResult(this, result, game.myColor));

        final GameActivity activity = this;
        final int milestone;

        // milestone is the value to celebrate, with -9999 meaning no dialog. It is a new dan after a
        // promotion. Otherwise it is a win count that reaches a multiple of 100 through this win,
        // only in games without a phrase; for example, oldW 99 gives 100.
        if (myInfo != null) {
            if (myInfo.newD > myInfo.oldD) {
                milestone = myInfo.newD;
            } else if (winner >= 0 && winner == game.myColor &&
                    game.info.phrase == null && myInfo.oldW > 0) {
                milestone = (myInfo.oldW + 1) % 100 == 0 ? myInfo.oldW + 1 : -9999;
            } else {
                milestone = -9999;
            }
        } else {
            milestone = -9999;
        }

        if (milestone > -9999) {
            // An earlier dialog is dismissed first so only one is on screen.
            if (promoteDialog != null) {
                promoteDialog.dismiss();
                promoteDialog = null;
            }
            promoteDialog = new Dialog(this);
            promoteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            promoteDialog.setContentView(R.layout.congrats_promote);

            TextView new_dan_label = (TextView)
                    promoteDialog.findViewById(R.id.new_dan_label);
            TextView name_label = (TextView)
                    promoteDialog.findViewById(R.id.name_label);
            TextView gtype_label = (TextView)
                    promoteDialog.findViewById(R.id.gtype_label);

            name_label.setText(myInfo.name);
            gtype_label.setText(UiHelper.gameTypeName(activity, game.info.gtype));

            if (milestone >= 50) { // 50 or more is a landmark win count
                new_dan_label.setText(getString(R.string.win_format, milestone));
            } else {
                new_dan_label.setText(UiHelper.danLabel(this, myInfo.newD, false));
            }

            Button closeButton = (Button)
                    promoteDialog.findViewById(R.id.close_button);
            closeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    promoteDialog.dismiss();
                }
            });

            Button tweetButton = (Button)
                    promoteDialog.findViewById(R.id.tweet_button);
            // The landmark win text goes out for counts of 50 or more, otherwise the promotion
            // text with the new dan.
            tweetButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(activity, TwitterClientActivity.class);
                    String tweet = milestone >= 50 ?
                            getString(R.string.landmark_win_tweet_format, milestone,
                                    game.info.gtype, UiHelper.gameTypeName(activity, game.info.gtype)) :
                            getString(R.string.i_have_been_promoted, UiHelper.danLabel(
                                activity, milestone, false), game.info.gtype, UiHelper.gameTypeName(
                                    activity, game.info.gtype));
                    intent.putExtra("tweet", tweet);
                    startActivity(intent);
                }
            });

            promoteDialog.show();
        }
    }

    private void updateWatcherCount(int count) {
        // Players who set hideWatchers see no count; only the position and watch layouts have the
        // status line.
        if (game.myColor >= 0 && AppState.hideWatchers) return;
        if (currentLayout == R.layout.game_position ||
                currentLayout == R.layout.game_watch) {
            statusView.setText(count == 0 ? "" :
                getString(R.string.watchers, count));
        }
    }

    /**
     * Called on every layout change so a banner in the old layout is released.
     */
    private void destroyAdView() {
        Log.v("GameActivity", "#### destoryAdView");
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Sound
    private boolean soundLoaded = false;
    /**
     * Created in onResume and released in onPause; sound methods check it for null.
     */
    private SoundPool soundPool;
    private SparseIntArray soundIds;

    /**
     * Time of the last live move sound; playMoveSound keeps such sounds at least 3 seconds apart.
     */
    private long lastSfxTime = 0;
    private final int noticeSoundRes = R.raw.notice;

    private void initSound() {
        // The pool is created only when absent and plays up to two streams at once. soundLoaded
        // turns true when the first sample finishes loading, not when all have.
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
        // Samples load again on each call; soundIds maps a raw resource to its sample id.
        soundIds = new SparseIntArray();
        loadSounds();
    }

    private void releaseSound() {
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
    }

    private void checkAchievements() {
        if (!AppState.isLoggedIn() || !game.isLoaded()) return;
        GameSession.PlayerInfo player = null;
        for (int i = 0; i < 2; ++i) {
            if (AppState.userId.equals(game.info.players[i].id)) {
                player = game.info.players[i];
                break;
            }
        }
        // Prompts when the user's rating rose and ends above 1500, or the dan rose to -9 or
        // higher; && binds before ||. Example: 1490 to 1502 prompts, 1400 to 1420 does not.
        if (player != null && (player.newR > player.oldR && player.newR > 1500 ||
                player.newD > player.oldD && player.newD >= -9)) {
            com.achievements.prompt.AchievementPrompt.show(this);
        }
    }

    private void showWaitingScreen(String phrase) {
        if (currentLayout != R.layout.game_waiting) {
            destroyAdView();
            currentLayout = R.layout.game_waiting;
            setContentView(currentLayout);
            // The screen stays on while waiting for an opponent.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            resetBoard();
        }
        TextView phraseLabel = (TextView) findViewById(R.id.phrase_label);
        // A null phrase leaves the label as the layout has it.
        if (phrase != null) {
            phraseLabel.setText(UiHelper.phraseLabel(this, phrase));
        }
    }

    private void showLoading() {
        if (currentLayout != R.layout.loading) {
            destroyAdView();
            currentLayout = R.layout.loading;
            setContentView(currentLayout);
            resetBoard();
        }
        // The spinner is shown on each call; clearState dismisses it when the next callback
        // arrives.
        loadingDialog.show();
    }

    /**
     * Piece-count labels bound by bindPositionCounts or bindWatchCounts; refreshBoard swaps them
     * when flipped.
     */
    private TextView stoneCountView0, stoneCountView1;
    private TextView statusView;
    /**
     * Label along the bottom of the board for notices from BoardState.load.
     */
    private TextView noticeView;
    private int noticeWidth, noticeHeight;
    /**
     * Banner for the watch or result layout; destroyAdView clears it when other layouts are shown.
     */
    private AdView adView;
    private Button resignButton;

    private void showGameLayout() {
        // Intro layout with names and ratings; stone views from an earlier board are cleared.
        if (currentLayout != R.layout.game_game) {
            destroyAdView();
            currentLayout = R.layout.game_game;
            setContentView(currentLayout);
            resetBoard();
        }
    }

    private void showWatchLayout() {
        // Inflates and binds the replay layout once; later calls with the same layout do nothing.
        if (currentLayout != R.layout.game_watch) {
            destroyAdView();
            currentLayout = R.layout.game_watch;
            setContentView(currentLayout);
            clearStoneViews();

            boardView = (BoardView) findViewById(R.id.board);

            clockView0 = (TextView) findViewById(R.id.clock0);
            clockView1 = (TextView) findViewById(R.id.clock1);
            player0Label = (TextView) findViewById(R.id.player0_name);
            player1Label = (TextView) findViewById(R.id.player1_name);
            player0ColorIcon = (ImageView) findViewById(R.id.player0_color);
            player1ColorIcon = (ImageView) findViewById(R.id.player1_color);
            // -1 matches no color, so updatePlayerInfo sets both icons on its first pass.
            player0ColorState = player1ColorState = -1;

            statusView = (TextView) findViewById(R.id.status);
            moveNotationView = (TextView) findViewById(R.id.move_notation);
            kifFirstButton = (Button) findViewById(R.id.kif_first);
            kifPrevButton = (Button) findViewById(R.id.kif_prev);
            kifNextButton = (Button) findViewById(R.id.kif_next);
            kifLastButton = (Button) findViewById(R.id.kif_last);

            int screenWidth = MainActivity.getScreenWidth(this);
            int screenHeight = MainActivity.getScreenHeight(this);

            boardWidth = screenWidth;
            boardHeight = boardWidth;
            // Example: on a 1080 by 1400 screen, 70% of the height is 980, so the board becomes
            // 980 square.
            if (boardHeight > screenHeight * 0.70) {
                // Make sure that board fits a landscape screen
                boardHeight = (int)(screenHeight * 0.70);
                boardWidth = boardHeight;
            }

            // Nine units across: eight cells plus two half-cell margins given by originX and
            // originY.
            cellWidth = (int)(boardWidth / 9.0);
            cellHeight = cellWidth;
            cellScaleX = boardWidth / 9.0f;
            cellScaleY = boardHeight / 9.0f;
            originX = boardWidth / 18.0f;
            originY = boardHeight / 18.0f;

            boardView.getLayoutParams().width = boardWidth;
            boardView.getLayoutParams().height = boardHeight;
            boardView.requestLayout();

            // Name size scales with screen width: 411 dp gives 11.
            int textSize = (int)(MainActivity.getScreenWidthDp(this) / 35.0f);
            player0Label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            player1Label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);

            // A banner is added only in this layout; switching away destroys it.
            FrameLayout adBlock = (FrameLayout) findViewById(R.id.ad_block);
            adView = new AdView(this);
            adView.setAdUnitId("YOUR_WATCH_BANNER_AD_UNIT_ID");
            adView.setAdSize(AdSize.SMART_BANNER);
            adBlock.addView(adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);

            createMessageViews(boardWidth, boardHeight);

            bindWatchCounts();
        }
    }

    private void showPositionLayout() {
        // Same sizing as showWatchLayout, but with larger names (width / 30), a resign button and
        // no banner.
        if (currentLayout != R.layout.game_position) {
            destroyAdView();
            currentLayout = R.layout.game_position;
            setContentView(currentLayout);

            boardView = (BoardView) findViewById(R.id.board);
            clockView0 = (TextView) findViewById(R.id.clock0);
            clockView1 = (TextView) findViewById(R.id.clock1);
            player0Label = (TextView) findViewById(R.id.player0_name);
            player1Label = (TextView) findViewById(R.id.player1_name);
            player0ColorIcon = (ImageView) findViewById(R.id.player0_color);
            player1ColorIcon = (ImageView) findViewById(R.id.player1_color);
            player0ColorState = player1ColorState = -1;
            resignButton = (Button) findViewById(R.id.resign_button);
            statusView = (TextView) findViewById(R.id.status);

            int screenWidth = MainActivity.getScreenWidth(this);
            int screenHeight = MainActivity.getScreenHeight(this);

            int textSize = (int)(MainActivity.getScreenWidthDp(this) / 30.0f);
            player0Label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            player1Label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);

            boardWidth = screenWidth;
            boardHeight = boardWidth;
            if (boardHeight > screenHeight * 0.70) {
                // Make sure that a board fits a landscape screen
                boardHeight = (int)(screenHeight * 0.70);
                boardWidth = boardHeight;
            }

            cellWidth = (int)(boardWidth / 9.0);
            cellHeight = cellWidth;
            cellScaleX = boardWidth / 9.0f;
            cellScaleY = boardHeight / 9.0f;

            originX = boardWidth / 18.0f;
            originY = boardHeight / 18.0f;

            boardView.getLayoutParams().width = boardWidth;
            boardView.getLayoutParams().height = boardHeight;
            boardView.requestLayout();

            createMessageViews(boardWidth, boardHeight);
            bindPositionCounts();
        }
    }

    private void tweetGame() {
        String url = "http://boardplay.example/" + game.info.gtype + "/game/" + game.info.id;
        GameSession.PlayerInfo r0 = game.getPlayer(0);
        GameSession.PlayerInfo r1 = game.getPlayer(1);
        // Uses the ratings from before the game.
        String message = getString(R.string.kif_tweet_format, r0.name,
                (int) r0.oldR, r1.name, (int) r1.oldR, url);

        Intent intent = new Intent(this, TwitterClientActivity.class);
        intent.putExtra("tweet", message);
        startActivity(intent);
    }

    private void sendKifEmail() {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("message/rfc822");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, game.getKifTitle(this));
        sendIntent.putExtra(Intent.EXTRA_TEXT, game.getKifText());
        Intent chooser = Intent.createChooser(sendIntent, "");
        // The chooser starts only when some app handles the send intent; otherwise nothing
        // happens.
        if (sendIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(chooser);
        }
    }

    private void startEditKif() {
        // Editing is blocked in the user's own live game.
        if (!game.info.finished && game.myColor >= 0) return;
        // The branch starts at the shown move, or at the last move when following the live game.
        editIndex = moveIndex == -1 ? game.getMoveCount() : moveIndex;
        if (getMoveNotation() == null && editIndex > 0) {
            --editIndex; // skip pass move
        }
        moveIndex = editIndex;
        kifFirstButton.setEnabled(moveIndex > 0);
        kifPrevButton.setEnabled(moveIndex > 0);
        // No edit moves exist yet, so there is nothing to step forward to.
        kifNextButton.setEnabled(false);
        kifLastButton.setEnabled(false);
        moveNotationView.setBackgroundColor(highlightColor);
        refreshBoard();
    }

    /**
     * ARGB background for the move label while editing; stopEditKif restores the normal
     * background.
     */
    private static final int highlightColor = 0xffffff80;

    private void stopEditKif() {
        // The view returns to the branch point and the edit moves are dropped; when not editing
        // this sets moveIndex to -1, the live view.
        moveIndex = editIndex;
        editIndex = -1;
        editMoves.clear();
        refreshBoard();
        if (currentLayout == R.layout.game_watch) {
            moveNotationView.setBackgroundResource(R.drawable.rounder_corner);
        }
    }

    private void createMessageViews(int width, int height) {
        blackMessageView = new TextView(this);
        whiteMessageView = new TextView(this);

        blackMessageView.setTextSize(20);
        whiteMessageView.setTextSize(20);
        blackMessageView.setTypeface(null, Typeface.BOLD);
        whiteMessageView.setTypeface(null, Typeface.BOLD);
        blackMessageView.setTextColor(Color.WHITE);
        whiteMessageView.setTextColor(Color.WHITE);

        blackMessageView.setShadowLayer(1.5f, 2, 2, Color.BLACK);
        whiteMessageView.setShadowLayer(1.5f, 2, 2, Color.BLACK);

        blackMessageView.setGravity(Gravity.CENTER);
        whiteMessageView.setGravity(Gravity.CENTER);

        // Example: a 1080-pixel board gives labels 600 by 108.
        messageWidth = (int)(width / 1.8);
        messageHeight = (int)(height / 10.0);

        blackMessageView.setWidth(messageWidth);
        blackMessageView.setHeight(messageHeight);
        blackMessageView.setBackgroundColor(160);
        whiteMessageView.setWidth(messageWidth);
        whiteMessageView.setHeight(messageHeight);
        whiteMessageView.setBackgroundColor(160);
    }

    /**
     * How long an alert label stays on the board before its handler removes it.
     */
    private final int messageDurationMs = 700;

    private void showMessage(final int color, String message) {
        clearMessages();
        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(messageWidth, messageHeight);
        // Centred across; black's label sits two label heights above the middle, white's one label
        // height below. Example: board 1080, label 600 by 108: left 240, black top 324, white top
        // 648.
        params.leftMargin = (boardWidth - messageWidth) / 2;
        if (color == 0) {
            blackMessageView.setText(message);
            params.topMargin = (boardHeight / 2) - messageHeight * 2;
            boardView.addView(blackMessageView, params);
            // A fresh Handler removes the label after messageDurationMs; clearMessages can cancel
            // it.
            blackMessageHandler = new Handler();
            blackMessageHandler.postDelayed(new Runnable() {
                public void run() {
                    boardView.removeView(blackMessageView);
                }
            }, messageDurationMs);
        } else {
            whiteMessageView.setText(message);
            params.topMargin = (boardHeight / 2) + messageHeight;
            boardView.addView(whiteMessageView, params);
            whiteMessageHandler = new Handler();
            whiteMessageHandler.postDelayed(new Runnable() {
                public void run() {
                    boardView.removeView(whiteMessageView);
                }
            }, messageDurationMs);
        }
    }

    private void clearMessages() {
        if (blackMessageHandler != null) {
            blackMessageHandler.removeCallbacksAndMessages(null);
            blackMessageHandler = null;
        }
        if (whiteMessageHandler != null) {
            whiteMessageHandler.removeCallbacksAndMessages(null);
            whiteMessageHandler = null;
        }
        // Both labels are removed before reuse because a view can have only one parent; removing a
        // view that is not attached does nothing.
        boardView.removeView(blackMessageView);
        boardView.removeView(whiteMessageView);
    }

    private void showResultAd() {
        // Any banner is replaced by a new one inside the result layout's container.
        FrameLayout adBlock = (FrameLayout) findViewById(R.id.game_result_banner);
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        adView = new AdView(this);
        adView.setAdUnitId("YOUR_RESULT_BANNER_AD_UNIT_ID");
        adView.setAdSize(AdSize.SMART_BANNER);
        adBlock.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    private void requestInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    private final long fadeDurationMs = 1200;

    private void showInterstitialAd(long delay) {
        Log.v("GameActivity", "##### showInterstitial");
        // Loading starts now and is checked after the delay; an ad not loaded by then is skipped,
        // as is one whose adRequested was cleared.
        requestInterstitial();
        final Handler handler = new Handler();
        final Timer timer = new Timer(false);
        timer.schedule(new TimerTask() {
            public void run() {
                timer.cancel();
                handler.post(new Runnable() {
                    public void run() {
                        if (adRequested) {
                            if (interstitialAd.isLoaded()) {
                                Log.v("GameActivity", "#### Interstitial is ready");
                                interstitialAd.show();
                            } else {
                                Log.v("GameActivity", "#### Interstitial not ready");
                            }
                        } else {
                            Log.v("GameActivity", "#### Don't request interstitial");
                        }
                    }
                });
            }
        }, delay);
    }

    static private String formatPlayerName(Context context,
                                           GameSession.PlayerInfo player, boolean hideRating) {
        StringBuilder sb = new StringBuilder();
        sb.append(player.name);
        if (!hideRating) {
            sb.append(" ");
            sb.append(UiHelper.danLabel(context,
                    player.dan == 0 ? player.newD : player.dan, false));
            sb.append(" [");
            sb.append((int)(player.rating == 0 ? player.newR : player.rating));
            sb.append(" ]");
        }
        return new String(sb);
    }

    private void resetBoard() {
        // Clears the stone views so the next board draws every cell.
        clearStoneViews();
    }

    private String getMoveNotation() {
        if (editIndex >= 0) {
            int diff = moveIndex - editIndex;
            // Past the branch point the notation comes from editMoves. The mover alternates by
            // parity, so move 21 has stone (21 - 1) & 1 = 0; p decodes to x = p % 64 and y = p /
            // 64, so 197 gives (5, 3).
            if (diff > 0) {
                int stone = (moveIndex  - 1) & 1;
                int p = editMoves.get(diff - 1);
                 return p == -1 ? BoardState.passNotation(stone) :
                        BoardState.moveNotation(stone, p % 64, p / 64);
            }
        }
        // Otherwise the recorded move at moveIndex, or null when the session returns none.
        GameSession.MoveRecord move = game.getMove(moveIndex);
        return move != null ? move.m : null;
    }

    /**
     * The last second that produced an alert or sound. The clock tick can repeat a second, and
     * this stops a repeat from alerting twice.
     */
    private long lastCountdownSecs;

    /**
     * Called each tick with the seconds left on slot 0's clock during the user's turn. Whole
     * minutes give a minutes alert with sound, 30 gives a seconds alert with sound, other values
     * above 10 are silent, and 10 or less sounds each second. Example: 120 shows a 2-minute alert.
     */
    private void handleCountdown(int timeLeft) {
        if (timeLeft == lastCountdownSecs) return;
        final int alertStepSecs = 60;

        boolean showSound = true;
        String alertMessage = null;
        if (timeLeft > 0 && timeLeft % alertStepSecs == 0) {
            alertMessage = getString(R.string.remmin_alert_format, timeLeft / alertStepSecs);
        } else if (timeLeft == 30) {
            alertMessage = getString(R.string.remsec_alert_format, timeLeft);
        } else if (timeLeft > 10) {
            showSound = false;
        }
        if (showSound || alertMessage != null) lastCountdownSecs = timeLeft;
        // The alert is placed for the side to move: above the centre for color 0, below it for
        // color 1.
        if (alertMessage != null) showMessage(game.getTurn(), alertMessage);
        if (showSound) playNoticeSound();
    }

    /**
     * slot selects the clock view, not a player. Negative times show as 00:00, and 125000 ms
     * shows "02:05".
     */
    private void updateClock(int slot, long remTimeMs) {
        // Only the position and watch layouts have clock views.
        if (currentLayout != R.layout.game_position &&
                currentLayout != R.layout.game_watch) return;
        TextView clockLabel = (TextView)
                findViewById(slot == 0 ? R.id.clock0 : R.id.clock1);
        if (clockLabel != null) {
            int secs = (int)(remTimeMs / 1000);
            if (secs < 0) secs = 0;
            int min = secs / 60;
            secs = secs % 60;
            clockLabel.setText(String.format("%02d:%02d", min, secs));
        }
    }

    /**
     * result packs (winner + 1) * 10000 + reason * 1000, and its low three digits halved give the
     * margin. Example: 11024 is winner 0, reason 1, margin 12. 0 and codes below 10000 are draws,
     * and 30000 reads Unknown. A margin wins over the reason text, and color -1 gets neutral black
     * or white wording.
     */
    static private String formatGameResult(Context context, int result, int color) {
        if (result == 0) return context.getString(R.string.draw);
        if (result == 30000) return "Unknown";
        int winner = result / 10000 - 1;
        int reason = (result % 10000) / 1000;
        int margin = (result % 1000) / 2;
        if (winner == -1) return context.getString(R.string.draw);
        else if (color == -1) {
            if (margin > 0) return context.getString(winner == 0 ?
                    R.string.black_wins_by : R.string.white_wins_by, margin);
            return context.getString(resultReasonRes(winner, reason));
        } else if (color == winner) {
            if (margin > 0) return context.getString(R.string.you_win_by, margin);
            return context.getString(getWinReasonRes(reason));
        } else {
            if (margin > 0) return context.getString(R.string.you_lose_by, margin);
            return context.getString(getLoseReasonRes(reason));
        }
    }

    private void initStoneDrawables() {
        // Arrays cover the 8x8 board and start empty.
        stoneViews = new ImageView[8][8];
        stoneTypes = new int[8][8];
        for (int x = 0; x < 8; ++x) {
            for (int y = 0; y < 8; ++y) {
                stoneViews[x][y] = null;
                stoneTypes[x][y] = 0;
            }
        }

        Resources res = getResources();
        blackStone = res.getDrawable(R.drawable.black);
        whiteStone = res.getDrawable(R.drawable.white);

        goodSquareDrawable = res.getDrawable(R.drawable.good_square);
        // stoneStyle 0 selects the mizu images, any other value the plain ones; it is read only
        // here, in onCreate.
        blackStoneDrawable = res.getDrawable(AppState.stoneStyle == 0 ? R.drawable.black_mizu : R.drawable.black);
        blackLastStoneDrawable = res.getDrawable(AppState.stoneStyle == 0 ? R.drawable.black_mizu_last : R.drawable.black_last);
        whiteStoneDrawable = res.getDrawable(AppState.stoneStyle == 0 ? R.drawable.white_mizu : R.drawable.white);
        whiteLastStoneDrawable = res.getDrawable(AppState.stoneStyle == 0 ? R.drawable.white_mizu_last : R.drawable.white_last);
    }

    private void clearStoneViews() {
        for (int x = 0; x < 8; ++x) {
            for (int y = 0; y < 8; ++y) {
                // boardView may be null before the first board layout; the arrays are cleared
                // either way so drawStone redraws every cell.
                if (stoneViews[x][y] != null && boardView != null) {
                    boardView.removeView(stoneViews[x][y]);
                }
                stoneViews[x][y] = null;
                stoneTypes[x][y] = 0;
            }
        }
    }

    /**
     * Raw resource of the move sound, also its key in soundIds.
     */
    private final int moveSoundRes = R.raw.koma6;

    private void loadSounds() {
        // Each sample is stored under its resource id so the play methods can look it up.
        soundIds.put(moveSoundRes, soundPool.load(this, moveSoundRes, 1));
        soundIds.put(noticeSoundRes, soundPool.load(this, noticeSoundRes, 1));
    }

    /**
     * Called from onStop so the dialog does not outlive the visible activity.
     */
    private void dismissPromoteDialog() {
        if (promoteDialog != null) {
            promoteDialog.dismiss();
            promoteDialog = null;
        }
    }

    private void createNotice(int width, int height) {
        noticeView = new TextView(this);
        TextViewCompat.setTextAppearance(
                noticeView, R.style.SmallTextStyle);
        noticeView.setTextColor(Color.YELLOW);
        noticeView.setGravity(Gravity.CENTER);
        noticeView.setTypeface(null, Typeface.BOLD);
        noticeWidth = width;
        // Example: a 1080-pixel board gives a 64-pixel tall band.
        noticeHeight = (int)(height * 0.054 * 1.1);
    }

    /**
     * Both layouts bind the same count ids and create the notice label for the new board size.
     */
    private void bindPositionCounts() {
        stoneCountView0 = (TextView) findViewById(R.id.num_stone0);
        stoneCountView1 = (TextView) findViewById(R.id.num_stone1);
        createNotice(boardWidth, boardHeight);
    }

    private void bindWatchCounts() {
        stoneCountView0 = (TextView) findViewById(R.id.num_stone0);
        stoneCountView1 = (TextView) findViewById(R.id.num_stone1);
        createNotice(boardWidth, boardHeight);
    }

    private void showNotice(String message) {
        hideNotice();
        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(noticeWidth, noticeHeight);
        params.leftMargin = 0;
        // The notice sits near the bottom edge: 1080 - 60 * 1.1 = 1014 on a 1080 board.
        params.topMargin = (int)(boardHeight - originY * 1.1);
        noticeView.setText(UiHelper.noticeText(this, message));
        boardView.addView(noticeView, params);
    }

    private void hideNotice() {
        boardView.removeView(noticeView);
    }

    /**
     * remTimes is indexed by color. Both clocks are drawn and any running timer stopped, then a
     * timer starts only for the side to move, only in non-local games and only while that player's
     * left value is 0; otherwise a disconnect notice is shown when it is not the user's turn.
     */
    private void startClocks(final int[] remTimes) {
        final int color = game.getTurn();
        final long start = System.currentTimeMillis();
        for (int i = 0; i < 2; ++i) {
            int clockColor = boardFlipped ? 1-i : i;
            updateClock(clockColor, remTimes[i]);
            takeClock(i);
        }

        GameSession.PlayerInfo playerInfo = game.getPlayer(color);

        if (!game.info.local) {
            if (playerInfo.left == 0) {
                clockTimers[color] = new ClockTimer(start, new Runnable() {
                    public void run() {
                        // The session may have been detached between ticks.
                        if (game == null) return;
                        long diff = System.currentTimeMillis() - start;
                        // While the user waits for the opponent, the opponent's clock is shown one
                        // second behind, never below zero elapsed: 2500 ms elapsed shows as 1500.
                        if (game.myColor >= 0 && !game.isMyTurn() && color == game.getTurn()) {
                            diff -= 1000;
                            if (diff < 0) diff = 0;
                        }
                        long remTime = remTimes[color] - diff;
                        int clockColor = boardFlipped ? 1-color : color;
                        updateClock(clockColor, remTime);

                        // Time-up and countdown run only on the user's own turn; in a live game
                        // slot 0 holds the user's clock, since updateBoard flips for color 1.
                        if (game.isMyTurn() && color == game.getTurn()) {
                            if (remTime <= 0) {
                                submitRemainingTime(color);
                            }
                            int seconds = (int)(remTime / 1000);
                            if (clockColor == 0) handleCountdown(seconds);
                        }
                    }
                });
            } else {
                if (!game.isMyTurn()) {
                    if (game.myColor >= 0)
                        showInfoMessage(R.string.opponent_is_disconnected, 0L);
                    else
                        showInfoMessage(R.string.player_is_disconnected, 0L);
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////

    public void onBoardTouch(MotionEvent event) {
        if (game == null || !game.isLoaded()) return;
        // Converts touch pixels to cell units: with origin 60 and scale 120, x = 300 gives fx 2.0
        // and cell 2. floor puts touches in the left margin at -1, which playMoveAt rejects.
        float touchX = event.getX(), touchY = event.getY();
        float fx = (touchX - originX) / cellScaleX;
        float fy = (touchY - originY) / cellScaleY;
        int cx = (int)Math.floor(fx), cy = (int)Math.floor(fy);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchCellX = cx;
                touchCellY = cy;
                break;
            case MotionEvent.ACTION_UP:
                // While browsing, a tap with fx of 2 or less steps back and 5 or more steps
                // forward, and the middle does nothing; in edit mode any tap tries a move without
                // the same-cell check.
                if (currentLayout == R.layout.game_watch) {
                    if (editIndex < 0) {
                        // move to previous/next move
                        if (fx <= 2) kifGoPrev(null);
                        else if (fx >= 5) kifGoNext(null);
                    } else {
                        // in edit mode, play the move
                        playMoveAt(cx, cy);
                    }
                } else {
                    if (cx == touchCellX && cy == touchCellY)
                        playMoveAt(cx, cy);
                }
                break;
            default:
                break;
        }
    }

    private synchronized void playMoveAt(int cx, int cy) {
        if (game == null) return;
        if (!(0 <= cx && cx < 8 && 0 <= cy && cy < 8)) {
            return;
        }
        // Screen cells are turned back into board cells when flipped: screen (0,0) is board (7,7).
        if (boardFlipped) {
            cx = 7 - cx;
            cy = 7 - cy;
        }
        if (canPlayAt(cx, cy)) {
            // The clock of the side to move is stopped even in edit mode; in a live game its value
            // goes with the move.
            int t = takeClock(game.getTurn());
            if (editIndex >= 0) appendMove(cx, cy);
            else game.move(cx, cy, t);
        }
    }

    private synchronized boolean canPlayAt(int cx, int cy) {
        if (game == null) return false;
        // Allowed on the user's own turn in a live game, or at any time in edit mode.
        if (!(!game.info.finished && game.isMyTurn() || editIndex >= 0)) {
            return false;
        }
        // In edit mode the mover follows move parity: an even moveIndex is color 0.
        int stone = editIndex < 0 ? game.getTurn() : moveIndex & 1;
        // position is the BoardState from the last refreshBoard, so the test uses the board as
        // shown.
        if (!position.canPlace(stone, cx, cy)) {
            return false;
        }
        return true;
    }

    /**
     * Draws or replaces the view for one screen cell. Code 0 removes the view, 1 and 2 draw black
     * and white, and any other nonzero code draws goodSquareDrawable.
     */
    private void drawStone(int cx, int cy, int stone, boolean highlight) {
        BoardView boardView = (BoardView) findViewById(R.id.board);
        ImageView stoneView = stoneViews[cy][cx];
        int stoneType = stoneTypes[cy][cx];

        // highlighted (last move) stones are stored with an offset of 10
        int realStone = (stone != 16 && highlight) ?
                stone + 10 : stone;

        // Views are rebuilt only when the code changes, so a redraw leaves unchanged cells alone.
        if (stoneType != realStone) {
            if (stoneView != null) {
                boardView.removeView(stoneView);
                stoneViews[cy][cx] = null;
                stoneTypes[cy][cx] = 0;
            }
            if (stone != 0) {
                stoneView = new ImageView(this);
                Drawable drawable = goodSquareDrawable;
                if (stone == 1)
                    drawable = highlight ? blackLastStoneDrawable : blackStoneDrawable;
                else if (stone == 2)
                    drawable = highlight ? whiteLastStoneDrawable : whiteStoneDrawable;
                stoneView.setImageDrawable(drawable);
                // Example: cell 3 with origin 60 and scale 120 is placed at 420.
                int x = (int)(originX + cx * cellScaleX);
                int y = (int)(originY + cy * cellScaleY);
                RelativeLayout.LayoutParams params =
                        new RelativeLayout.LayoutParams(cellWidth, cellHeight);
                params.leftMargin = x;
                params.topMargin = y;
                boardView.addView(stoneView, params);
                stoneViews[cy][cx] = stoneView;
            }
            stoneTypes[cy][cx] = realStone;
        }
    }

    /**
     * Rebuilds the shown position and syncs the cell views, counts, buttons and sound; only the
     * position and watch layouts have a board.
     */
    private void refreshBoard() {
        if (currentLayout != R.layout.game_position &&
                currentLayout != R.layout.game_watch) return;

        int prevCount = position != null ? position.moveCount : 0;
        position = new BoardState();

        // load builds the position for moveIndex, edit moves included, and may return a notice to
        // show over the board.
        final String notice = position.load(
                game, moveIndex, editIndex, editMoves);

        if (notice != null) showNotice(notice);
        else hideNotice();

        int nmoves = position.moveCount;

        // Handle forced passes
        if (editIndex >= 0 || !game.info.finished && game.isMyTurn()) {
            // The parity of nmoves gives the side to move: even is color 0.
            int color = nmoves & 1;
            int passState = position.passState(color);
            // passState 1: in edit mode a pass is appended to editMoves with a toast; in a live
            // game on the user's turn the client passes for them.
            if (passState == 1) {
                String message;
                if (editIndex >= 0) {
                    addPassMove();
                    message = getString(R.string.pass_move_forward);
                    Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    message = getString(R.string.forced_pass);
                    Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    game.pass();
                }
            } else if (passState == 2) {
                // leave the board unmarked
            } else {
                position.markPlayable();
            }
        }

        int blackCount = 0;
        int whiteCount = 0;

        for (int i = 0; i < 8; ++i) {
            for (int j = 0; j < 8; ++j) {
                // cells is indexed [row][column]; when flipped, row i and column j map to screen
                // (7 - j, 7 - i).
                int cx = boardFlipped ? 7 - j : j;
                int cy = boardFlipped ? 7 - i : i;
                int stone = position.cells[i][j];
                // In edit mode past the branch the last edit move is highlighted, compared in its
                // y * 64 + x form, so a pass (-1) highlights nothing; otherwise the session
                // decides.
                boolean highlight = stone > 0 &&
                        (editIndex >= 0 && editIndex < moveIndex ?
                                 i * 64 + j == editMoves.get(moveIndex - editIndex - 1) :
                                 game.isLastMove(moveIndex, j, i));
                drawStone(cx, cy, stone, highlight);
                if (stone == 1) ++blackCount;
                else if (stone == 2) ++whiteCount;
            }
        }

        // Count labels swap with the flip so each stays beside its player.
        TextView blackCountView = boardFlipped ? stoneCountView1 : stoneCountView0;
        TextView whiteCountView = boardFlipped ? stoneCountView0 : stoneCountView1;
        blackCountView.setTextColor(Color.WHITE);
        whiteCountView.setTextColor(Color.BLACK);
        blackCountView.setText("" + blackCount);
        whiteCountView.setText("" + whiteCount);

        if (currentLayout == R.layout.game_watch) {
            int nums = getMoveCount();
            int curMove = moveIndex == -1 ? nums : moveIndex;
            // Buttons are enabled only where a step is possible in that direction.
            kifFirstButton.setEnabled(curMove > 0);
            kifPrevButton.setEnabled(curMove > 0);
            kifNextButton.setEnabled(curMove < nums);
            kifLastButton.setEnabled(curMove < nums);
        }

        if (currentLayout == R.layout.game_position) {
            // Resign shows only on the user's own turn in a live game.
            resignButton.setVisibility(
                    game.info.finished || !game.isMyTurn() ?
                            View.GONE : View.VISIBLE);
        }

        if (currentLayout == R.layout.game_watch) {
            updateMoveLabel();
        }

        // A sound plays only when the position gained moves, so stepping back is silent; live
        // games go through the three-second limit of playMoveSound.
        if (nmoves > prevCount) {
            playMoveSound(!game.info.finished);
        }
    }

    private void playNoticeSound() {
        // Plays only when effects are on and the pool exists and has loaded.
        if (prefs.getBoolean("gameSFX", true) &&
                soundPool != null && soundIds != null && soundLoaded) {
            soundPool.play(soundIds.get(noticeSoundRes), 1.0f, 1.0f, 1, 0, 1.0f);
        }
    }
    private void playMoveSound(boolean avoidAbuse) {
        // Example: last sound at 10000 ms and now 12500: 2500 < 3000, so it is skipped without
        // moving lastSfxTime; at 13000 it plays. Without avoidAbuse each call may play.
        if (avoidAbuse) {
            long thisTime = System.currentTimeMillis();
            long diff = thisTime - lastSfxTime;
            final long minDt = 3000;
            diff = diff < minDt ? -1 : (diff == minDt ? 0 : 1);
            if (diff < 0) return;
            lastSfxTime = thisTime;
        }
        if (prefs.getBoolean("gameSFX", true) &&
                soundPool != null && soundIds != null && soundLoaded) {
            soundPool.play(soundIds.get(moveSoundRes),
                    1.0f, 1.0f, 1, 0, 1.0f);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    private void onResetHook() {
    }

    /**
     * Empty hooks: onStartHook runs from onStart, onUpdateHook from updateBoard, onPlayersBound
     * from showPlayers, onGameReady from onGameResult, addMenuExtras from populateMenu and
     * onOtherError from onServerMessage; onResetHook runs from clearState.
     */
    private void onStartHook() {
    }

    private void onUpdateHook() {

    }

    private void onPlayersBound() {

    }

    private void onGameReady(GameSession game) {

    }

    /**
     * Returning false leaves unknown menu ids unhandled.
     */
    private boolean handleOtherMenuItem(MenuItem item) {
        return false;
    }

    private void addMenuExtras(Menu menu) {

    }

    private void onOtherError(GameSession game, String message) {

    }

    /**
     * Reasons 1, 2 and 3 pick the resign, time-up and disconnect texts for the winning color; any
     * other reason picks the plain win text.
     */
    private static int resultReasonRes(int winner, int reason) {
        switch (reason) {
            case 1:
                return winner == 0 ? R.string.black_wins_resign : R.string.white_wins_resign;
            case 2:
                return winner == 0 ? R.string.black_wins_timeup : R.string.white_wins_timeup;
            case 3:
                return winner == 0 ? R.string.black_wins_disconnect : R.string.white_wins_disconnect;
            default: return winner == 0 ? R.string.black_wins : R.string.white_wins;
        }
    }

    /**
     * Same reason codes as resultReasonRes, worded for the user as winner.
     */
    private static int getWinReasonRes(int reason) {
        switch (reason) {
            case 1: return R.string.you_win_resign;
            case 2: return R.string.you_win_timeup;
            case 3: return R.string.you_win_disconnect;
            default: return R.string.you_win;
        }
    }

    /**
     * Same reason codes, worded for the user as loser.
     */
    private static int getLoseReasonRes(int reason) {
        switch (reason) {
            case 1: return R.string.you_lose_resign;
            case 2: return R.string.you_lose_timeup;
            case 3: return R.string.you_lose_disconnect;
            default: return R.string.you_lose;
        }
    }


    /////////////////////////////////////////////////////////
    // For EditMode

    private void addEditMove(int pos) {
        // A forced pass that the edit already holds after the shown move keeps the moves past it.
        if (pos == -1 && moveIndex >= editIndex && moveIndex - editIndex < editMoves.size()
                && editMoves.get(moveIndex - editIndex) == -1) return;
        // Editing from before the branch point starts a new branch there; otherwise the edit moves
        // after the shown one are cut first. Example: editIndex 20, five edit moves, moveIndex 22:
        // nStale is 3, two are kept, then the new move is added.
        if (moveIndex < editIndex) {
            editIndex = moveIndex;
            editMoves.clear();
        } else {
            int nStale = editMoves.size() - (moveIndex - editIndex);
            for (int i = 0; i < nStale; ++i) {
                editMoves.remove(editMoves.size() - 1);
            }
        }
        editMoves.add(pos);
        // A pass advances nothing and does not redraw: it is added from inside refreshBoard, which
        // would otherwise call itself again.
        if (pos != -1) {
            moveIndex++;
            refreshBoard();
        }
    }

    private void appendMove(int cx, int cy) {
        // Encodes the cell as y * 64 + x: (5, 3) becomes 197.
        addEditMove(cy * 64 + cx);
    }

    private void addPassMove() {
        addEditMove(-1);
    }

}
