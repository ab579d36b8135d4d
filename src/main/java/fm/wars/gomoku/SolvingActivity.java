/*
 * Runs a timed reversi puzzle against SolverManager: a problem or saved game is loaded, the
 * player's stones come from board taps, and a delayed reply stone is chosen by
 * GameState.findBestMove. The two layouts are swapped by showBoardLayout and showResultLayout, and
 * both defer drawing until the BoardView has been measured. Each move leads into refreshBoard,
 * which rebuilds the GameState and turns its score into a trend: 1 reports the puzzle solved, -1
 * finishes it as "dead". A ClockTask counts down the limit, and onTimeUp finishes the attempt when
 * it runs out. Server replies come back through the SolverListener callbacks.
 */
package fm.wars.gomoku;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.ads.AdView;

import fm.wars.reversi.R;

public class SolvingActivity extends GameBaseActivity implements SolverManager.SolverListener,
    BoardView.TouchListener, InterstitialManager.InterstitialListener {
  /**
   * Set when a refresh is asked for before the board view has a size, so that the layout's post
   * callback can run it later.
   */
  boolean boardPending = false;

  BoardView boardView;
  TextView titleLabel;
  TextView turnLabel;
  TextView difficultyLabel;
  TextView correctRatioLabel;
  TextView clockLabel;
  AdView adView;
  Button undoButton;
  /**
   * Side read from the loaded board; moves are checked and scored for this side.
   */
  int playerSide;
  /**
   * Counts both the player's moves and the replies; the player may move only while it is even, and
   * undoMoves unwinds exactly this many moves.
   */
  int moveCount;
  /**
   * Non-null when the activity was opened to load a saved game by id.
   */
  String gameId;

  SolverManager solver;

  // 盤面関連
  GameState game;
  Board board;
  /**
   * Cell where the last touch went down; a move is played only if the finger lifts on the same
   * cell.
   */
  int downCol = -1;
  int downRow = -1;

  /**
   * Milliseconds left for the whole attempt; the time each player move takes is subtracted from
   * it.
   */
  long timeLeft;
  ClockTask timer;
  /**
   * Last whole second for which a tick was played, so a sound plays at most once per second.
   */
  long lastSecond;

  InterstitialManager interstitial;
  /**
   * Resource id of the layout now shown; the show methods use it to skip inflating the same layout
   * again.
   */
  int layoutId;

  /**
   * Inflates the puzzle layout and rebinds every view field, since setContentView replaces the old
   * views. Layout setup waits for a posted runnable because the board has no size until it has
   * been measured. That runnable also makes the content visible and runs any refresh deferred by
   * boardPending.
   */
  void showBoardLayout() {
    if (layoutId == R.layout.activity_solving)  return;
    layoutId = R.layout.activity_solving;
    
    setContentView(R.layout.activity_solving);
    setupAdView();
    
    
    boardView = (fm.wars.gomoku.BoardView) findViewById(R.id.board);
    turnLabel = (TextView)findViewById(R.id.whoToPlayLabel);
    undoButton = (Button)findViewById(R.id.undoButton);
    difficultyLabel = (TextView)findViewById(R.id.difficulty_label);
    correctRatioLabel = (TextView)findViewById(R.id.correct_ratio_label);
    clockLabel = (TextView)findViewById(R.id.clock_view);
    titleLabel = (TextView)findViewById(R.id.titleBar);    
    
    boardView.post(new Runnable() {
      public void run() {
        boardView.setUpLayout();
        ((ConstraintLayout) findViewById(R.id.content)).setAlpha(1f);        
        if (boardPending)  refreshBoard(0);
      }
    });

    titleLabel.setText(R.string.solving_game_title);
    undoButton.setVisibility(View.INVISIBLE);
    clockLabel.setVisibility(View.VISIBLE);
  }

  /**
   * Inflates the result layout, loads its banner ad, and rebinds boardView. Other labels such as
   * turnLabel are looked up again in refreshResult.
   */
  void showResultLayout() {
    if (layoutId == R.layout.solving_result)  return;
    layoutId = R.layout.solving_result;
    
    setContentView(R.layout.solving_result);
    //AdView
    adView = (AdView)findViewById(R.id.solving_result_banner);
    ViewGroup.LayoutParams params = adView.getLayoutParams();
    params.height = com.google.android.gms.ads.AdSize.SMART_BANNER.getHeightInPixels(this);
    adView.setLayoutParams(params);

    AdRequestBuilder loader = new AdRequestBuilder(this);
    if (loader.shouldLoad()) {
      adView.loadAd(loader.build());
    }

    boardView = (fm.wars.gomoku.BoardView) findViewById(R.id.board);
    boardView.post(new Runnable() {
      public void run() {
        boardView.setUpLayout();
        ((ConstraintLayout) findViewById(R.id.content)).setAlpha(1f);        
        if (boardPending)  refreshResult();
      }
    });
  }

  /**
   * Accepts only cells on the 8x8 board, and only while moveCount is even, which is the player's
   * turn. For example, after one player move (moveCount 1) every tap is refused until the reply
   * raises the count to 2.
   */
  private boolean isValidMove(int c, int r) {
    if (0 <= c && c < 8 && 0 <= r && r < 8 && ((moveCount & 1) == 0)) {
      return game.canPlace(playerSide, c, r);
    }
    return false;
  }
  
  private void playSoundLow() {
	    boolean enabled = preferences.getBoolean("gameSFX", true);
	    if (enabled)  SoundManager.getInstance().playUrgentTick();
  }
  
  private void playSoundMid() {
	    boolean enabled = preferences.getBoolean("gameSFX", true);
	    if (enabled)  SoundManager.getInstance().playTick();
}
  
  private void playSoundHigh() {
	    boolean enabled = preferences.getBoolean("gameSFX", true);
	    if (enabled)  SoundManager.getInstance().playStoneSound();
}
  private void playDefaultTick() {  	
	    playSoundMid();
}
  
  
  /**
   * Checks again that the lift cell matches the press cell before the move is validated and
   * played.
   */
  private synchronized void tryPlayMove(int c, int r) {
	    if (c != downCol || r != downRow) {
	      return;
	    }
	    if (isValidMove(c, r))  playMove(c, r);    
  }
  
 /**
  * Does nothing unless the attempt is live. The runnable works out time left from the fixed start
  * time, clamps negative elapsed time to zero, and triggers onTimeUp once the remaining time
  * reaches zero or less. The local timeLeft hides the field; it is not written back.
  */
 void startClock(long limit) {
    if (! solver.state.live) {
      return;
    }

    stopClock();
    final long startedAt = System.currentTimeMillis();
    timer = new ClockTask(startedAt, new Runnable() {
      public void run() {
        long now = System.currentTimeMillis();
        long elapsed = now - startedAt;
        if (elapsed < 0) {
          elapsed = 0;
        }
        long timeLeft = limit - elapsed;
        updateClock(timeLeft);
        if (timeLeft <= 0) {
          stopClock();
          onTimeUp();
        }
        long sec = (timeLeft + 999) / 1000;
        playTickSound(sec);        
      }
    });
  }

  /**
   * Returns the elapsed time reported by the ClockTask, or 0 when no clock is running, and clears
   * the timer so that a second call returns 0.
   */
  long stopClock() {
    long elapsed = 0;
    if (timer != null) {
      elapsed = timer.stop();
      timer = null;
    }
    return elapsed;
  }

  
  /**
   * Plays a sound only for seconds at or below 10 and for multiples of 10. For example, 25 stays
   * silent, 20 plays the default tick, 7 plays the mid tick and 2 plays the urgent tick. Silent
   * seconds do not update lastSecond.
   */
  private void playTickSound(long sec) {
    if (sec == lastSecond)  return;

    boolean important = (sec <= 10 || sec % 10 == 0);
    if (important) {
    	lastSecond = sec;
    	if (sec <= 2) {
      	playSoundLow();
    	} else if (3 <= sec && sec <= 10) {
    		playSoundMid();
    	} else {
    		playDefaultTick();
    	}
    } 
}
  
  private void startNewGame() {
    solver.requestProblem("reversi");
  }

  
  /**
   * Leaving is allowed with no game, when the attempt is not live, or when a saved game was
   * loaded.
   */
  @Override
  protected boolean canExit() {
    return game == null || !solver.state.live || gameId != null;
  }

  /**
   * Called when the attempt ends: the keep-screen-on flag is cleared, and unless the state holds
   * an error the result layout is shown after a 300 ms delay.
   */
  @Override
  public void onSolverUpdate(SolverManager solver) {
    progressDialog.dismiss();
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);      

    if (solver.state.error != null) {
      return;
    }
	  new Handler().postDelayed(new Runnable() {
	    public void run() {	
	      showResultLayout();
	      refreshResult();
	      }
	  }, 300);
  }

  /**
   * Live problems keep the screen on and hide the ad. Practice problems show it. The limit is in
   * seconds: a limit of 30 gives timeLeft 30000 ms, and lastSecond starts at 30 so the first full
   * second stays silent.
   */
  @Override
  public void onProblemLoaded(SolverManager loaded) {
    progressDialog.dismiss();
    if (SolverManager.getInstance().state.live) {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      hideAd();
      SolverManager.getInstance().syncState();
    } else {
      showAd();
    }
    board = new Board();
    board.load(loaded.state.pdata, loaded.state.isotope, 0);
    moveCount = 0;
    playerSide = board.side;
    int limit = solver.state.limit;
    timeLeft = limit * 1000;
    lastSecond = limit;
    startClock(timeLeft);
    game = new GameState();
    game.setBoard(board);
    refreshBoard(0);
  }

  @Override
  public void onSolverError(SolverManager solver, String reason) {
    if (reason.equals("user")) {
      requestLogin();
    }
  }

  @Override
  public void onSolverMessage(SolverManager solver, String message) {
  }
  
  /**
   * Returns the score trend: 0 means play goes on, 1 means won and -1 means lost. It returns 0
   * without drawing anything when the view is not yet measured. The labels for difficulty and
   * ratio are hidden while the attempt is live and filled from the solver state otherwise.
   */
  private int refreshBoard(final int flash) {
    if (!boardView.isMeasured()) {
      boardPending = true;
      return 0;
    }
    boardPending = false;

    int scoreTrend = 0;

    SolverManager.SolverState st = solver.state;
    if (st.live) {
      difficultyLabel.setAlpha(0f);
      correctRatioLabel.setAlpha(0f);
      undoButton.setText(R.string.resign_s);
    } else {
      int difficulty = (int)st.newPR;
      String difficultyStr = String.format(getString(R.string.solving_difficulty_format), difficulty);
      difficultyLabel.setText(difficultyStr);
      int correctMoves = st.pwin;
      int incorrectMoves = st.ploss;
      int numMoves = correctMoves + incorrectMoves;
      float correctRatio = (numMoves != 0) ? (incorrectMoves * 100f / numMoves) : 0f;
      String correctRatioLabelStr = String.format(getString(R.string.correct_ratio_format), correctRatio, incorrectMoves, numMoves);
      correctRatioLabel.setText(correctRatioLabelStr);
      difficultyLabel.setAlpha(1f);
      correctRatioLabel.setAlpha(1f);
      undoButton.setText(R.string.solving_retry);
    }
    // The turn count is taken before the GameState is rebuilt, so a newly placed stone can
    // trigger the placing sound.
    int lastTurn = (game != null) ? game.turn : 0;

    // A fresh GameState is built from board on every refresh, so state such as finished is not
    // kept from the last call.
    game = new GameState();
    game.setBoard(board);
    
    if (game.currentPlayer() == playerSide) {
      game.pass();
    }
    // Only a score within -64..64 sets a trend. A score of 0 falls into the else branch, so a
    // result of 5 gives 1, while 0 or -3 gives -1.
    int score = game.getResult(playerSide);
    if (-64 <= score && score <= 64) {
      scoreTrend = (score > 0) ? 1 : -1;
    }
    if (scoreTrend == -1) {
      game.finished = true;
    }
    
    
    boardView.renderBoard(game, false, false, false);
    undoButton.setVisibility(game.turn >= 1 ? View.VISIBLE : View.INVISIBLE);
    if (game.turn > lastTurn) {
    	playSoundHigh();  // 石を置く音を表示。
    }
    
    int turn = board.turn & 1;
    turnLabel.setText((turn == 0) ? R.string.black_turn : R.string.white_turn);
    TextView b = (TextView)findViewById(R.id.num_stone0);
    TextView w = (TextView)findViewById(R.id.num_stone1);
    b.setText("" + game.blackCount);
    w.setText("" + game.whiteCount);

    // Solved and lost outcomes are reported only while live; the result animation is shown in
    // practice mode too.
    if (scoreTrend == 1 && solver.state.live) {
      solverPass();
    } else if (scoreTrend == -1 && solver.state.live) {
      finishSolving("dead");
    }
    if (scoreTrend != 0) {
      boardView.showResultAnimation(scoreTrend);
    }

    return scoreTrend;
  }
  
  private void loadGame(String gid) {
     progressDialog.show();
	 solver.loadGame(gid);
  }


  /**
   * A negative column means the player passes. After the refresh, a trend of 0 schedules the
   * reply: 500 ms normally, or 10 ms when passState for the other side is 1. The reply turns the
   * square index into a column and row, so square 19 becomes column 3, row 2. If the player then
   * has passState 1, a pass is played through this method, which schedules the next reply. The
   * clock restarts with the remaining time, but never less than 5000 ms.
   */
  private void playMove(final int c, final int r) {
	  if (c < 0) {
		  board.pass();
	  }
	  else {
    board.play(c, r);
	  }
    moveCount++;
    timeLeft -= stopClock();
    
    int scoreTrend = refreshBoard(0);
    if (solver.state.live) {
      solver.syncState();
    }
    if (scoreTrend == 0) {
    long waitMsec = 500;
	    int passState = game.passState(1-playerSide);
	    if (passState == 1) waitMsec = 10;

    new Handler().postDelayed(new Runnable() {
      public void run() {		  
        int sq = game.findBestMove();
        moveCount++;
        if (sq >= 0) {
          board.play(sq&7, sq>>3);
          playSoundHigh();
        }
        else {
        	board.pass();
        }
        game.setBoard(board);
        int passState = game.passState(playerSide);
        if (passState == 1) {
        	playMove(-1, -1);
        }
         long timeout = timeLeft;
        if (timeout < 5000) timeout = 5000;
        startClock(timeout);

        refreshBoard(0);
      }}, waitMsec);
    }
  }

  /**
   * Stops the clock before reporting, so no time-up can fire after the solved report.
   */
  void solverPass() {
    stopClock();
    solver.reportSolved();
  }
  
  /**
   * Undoes every counted move, both the player's and the replies, which returns the board to the
   * loaded start position.
   */
  void undoMoves() {
    while (moveCount > 0) {
      board.undo();
      moveCount--;
    }
  }

  /**
   * Fills the result layout from the solver's ratings and counts, then reloads the problem's start
   * position into board and resets moveCount. It needs game to exist already, which
   * onProblemLoaded ensures.
   */
  boolean refreshResult() {
    if (!boardView.isMeasured()) {
      boardPending = true;
      return false;
    }
    boardPending = false;

    float oldRating = solver.state.oldUR;
    float newRating = solver.state.newUR;

    int newDanQ = GameUtil.rankOf((int)newRating);
    String newDanStr = GameUtil.danLabel(this, newDanQ, true);
    String differenceStr = GameUtil.ratingChange(oldRating, newRating);
    int difficulty = (int)solver.state.newPR;
    int correctMoves = solver.state.pwin;
    int incorrectMoves = solver.state.ploss;
    int numMoves = correctMoves + incorrectMoves;
    float correctRatio = (numMoves == 0) ? 0f : 100f * incorrectMoves / numMoves;

    TextView danLabel = (TextView)findViewById(R.id.update_label);
    danLabel.setText(newDanStr + " " + differenceStr);
    showAchievement(newRating, oldRating, solver.state.newUWin);

    board = new Board();
    board.load(solver.state.pdata, solver.state.isotope, 0);
    moveCount = 0;
    game.setBoard(board);
    boardView.renderBoard(game, false, false, false);

    TextView solvedLabel = (TextView)findViewById(R.id.solved_label);
    TextView corrLabel = (TextView)findViewById(R.id.correct_ratio_label);
    solvedLabel.setText((newRating > oldRating) ? getString(R.string.solved_problem_difficulty_format, difficulty) : getString(R.string.failed_to_solve_problem_difficulty_format, difficulty));
    corrLabel.setText(getString(R.string.total_correct_ratio_format, correctRatio, incorrectMoves, numMoves));
    turnLabel = (TextView)findViewById(R.id.whoToPlayLabel);
    turnLabel.setText(((board.turn&1) == 0) ? R.string.teban_sente : R.string.teban_gote);

    return true;
  }

  /**
   * Shown only when the rating rose. A rank-up takes priority; otherwise the solved count must be
   * a multiple of 10 below 100, or of 100 at any size. For example, 30 and 200 show a message, but
   * 150 does not.
   */
  void showAchievement(float newRating, float oldRating, int numSolved) {
    if (newRating <= oldRating) {
      return;
    }

    String text = null;
    int oldDanQ = GameUtil.rankOf((int)oldRating);
    int newDanQ = GameUtil.rankOf((int)newRating);
    if (oldDanQ < newDanQ) {
      String dan = GameUtil.danLabel(this, newDanQ, false);
      text = getString(R.string.solving_achievement_dan_format, dan);
    } else if ((numSolved < 100 && numSolved % 10 == 0) || numSolved % 100 == 0) {
      text = getString(R.string.solving_achievement_win_format, numSolved);
    }
    if (text != null) {
      String title = getString(R.string.solving_achieved_following);
      MessageDialog message = new MessageDialog(this, title, text, Config.dialogName, "");
      message.show();
    }
  }

  /**
   * Rounds up to whole seconds: 1500 ms shows 2, 1000 ms shows 1, and 0 or -500 ms shows 0.
   */
  void updateClock(long timeLeft) {
    long seconds = (timeLeft + 999) / 1000;
    clockLabel.setText(String.valueOf(seconds));
  }

  void onTimeUp() {
    finishSolving("timeup");
    GameUtil.showToast(this, R.string.solving_timeup);
  }

  void finishSolving(String reason) {
    stopClock();
    solver.finish(reason);
  }

  void hideAd() {
    adView.setVisibility(View.INVISIBLE);
  }

  void showAd() {
    adView.setVisibility(View.VISIBLE);
  }

  
  void setupAdView() {
	 
    adView = (AdView)findViewById(R.id.adView);
    ViewGroup.LayoutParams params = adView.getLayoutParams();
    params.height = com.google.android.gms.ads.AdSize.SMART_BANNER.getHeightInPixels(this);
    adView.setLayoutParams(params);
    
    
	AdRequestBuilder loader = new AdRequestBuilder(this);
	if ( loader.shouldLoad() ) {
		adView.loadAd( loader.build() );
	}
	
  }
  
  
  /**
   * In practice mode the button undoes back to the start; while live the same button resigns,
   * after a confirmation.
   */
  public void onClickUndo(View v) {
	    if (solver.state == null || !solver.state.live) {
	      undoMoves();
	      refreshBoard(0);
	    } else {
	      confirmResign();
	    }
  }

  /**
   * Marks the current game finished and updates the server's ad counter. When the counter has run
   * out, an interstitial is shown instead of a new problem, and onAdDismissed resets the counter.
   */
  public void onClickContinueSolving(View v) {
	    if (game != null) {
	      game.finished = true;
	    }
	    
		ServerManager.getInstance().update(Config.adInterval("reversi"));
		if (ServerManager.getInstance().getRemaining() <= 0) {
			interstitial.show();
		}
		else {
		    showBoardLayout();
		    ServerManager.getInstance().consume();
		    startNewGame();
		}
	  }

  /**
   * Returns from the results to the board layout; because refreshResult reloaded board, this draws
   * the start position.
   */
  public void onClickQuit(View view) {
    showBoardLayout();
    refreshBoard(0);
  }

  void confirmResign() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.are_you_sure_resign);
    builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        finishSolving("resign");
      }
    });
    builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
      }
    });
    AlertDialog alert = builder.create();
    alert.show();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    showBoardLayout();
    solver = SolverManager.getInstance();
    solver.addListener(this);
    {
      Resources res = getResources();
      androidx.core.content.res.ResourcesCompat.getDrawable(res, R.drawable.black_clam, null);
      androidx.core.content.res.ResourcesCompat.getDrawable(res, R.drawable.white_clam, null);
    }
    Intent intent = getIntent();
    gameId = intent.getStringExtra("loadGameId");

    // A loadGameId extra replays a saved game; otherwise a new problem is requested.
    if (gameId != null) {
      loadGame(gameId);
    } else {
      startNewGame();
    }

    interstitial = new InterstitialManager(this, 20);  
  }

  
  /**
   * Records the cell on press and tries the move only on a lift over the same cell; other actions
   * are ignored.
   */
  @Override
  public void onBoardTouch(MotionEvent event) {
	    float x = event.getX();
	    float y = event.getY();
	    int col = boardView.columnAt(x);
	    int row = boardView.rowAt(y);

	    int action = event.getAction();
	    switch(action) {
	    case (MotionEvent.ACTION_DOWN) :
	      downCol = col; downRow = row;
	      break;
	    case (MotionEvent.ACTION_UP) :
	      if (! (col == downCol && row == downRow) )  break;
	      tryPlayMove(col, row);
	      break;
	    default :
	      break; 
	    }
	  }
  
  @Override
  public void onPause() {
    SoundManager.getInstance().pause();
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    SoundManager.getInstance().resume(this);    
  }


  @Override
  protected void onStart() {
    super.onStart();
    solver.addListener(this);
  }

  /**
   * Leaves the solving session and removes the listener, so callbacks stop while the activity is
   * hidden; onStart adds the listener again.
   */
  @Override
  protected void onStop() {
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    solver.leave("reversi");
    solver.removeListener(this);
    if (progressDialog != null) {
      progressDialog.dismiss();
    }
    super.onStop();
  }

@Override
public void onAdDismissed() {
    ServerManager.getInstance().reset();
}
}
