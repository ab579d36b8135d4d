/*
 * Plays one problem from a set on an 8x8 board. The user moves for sideToPlay, and after each user
 * move a delayed handler plays the engine's best reply, until the position reports a result.
 * problem is the live board that moves and undos change. game is a GameState that refreshBoard
 * rebuilds from problem and that is used for legality, the engine move and the result.
 * movesInProblem counts moves since the problem began: its parity decides whose turn it is, and
 * undoAllMoves rewinds exactly that many. Problems are switched through ProblemSetManager, which
 * also records which ones are solved.
 */
package fm.wars.gomoku;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import fm.wars.reversi.R;

import java.util.Locale;

public class ProblemActivity extends BaseActivity2 implements BoardView.TouchListener {
	TextView setLabel;
	TextView numberLabel;
	TextView turnLabel;
	AdView adView;
	BoardView board;
	ImageView player0Color;
	ImageView player1Color;
	TextView stoneCount0;
	TextView stoneCount1;
	private Drawable blackStone;
	private Drawable whiteStone;
	private ImageView solvedMark;

	Board problem;
	GameState game;
	int problemCount;
	int movesInProblem;
	int sideToPlay;
	boolean flipped;
	String setId;
	private boolean boardPending = false;
	int touchX = -1;
	int touchY = -1;
	/** Runs the computer's reply; undoAllMoves drops a reply still waiting. */
	private final Handler replyHandler = new Handler();

	/**
	 * A user move is allowed only after an even number of moves, and only where game reports the
	 * square as placeable for the low bit of its turn.
	 */
	private boolean isLegalMove(int x, int y) {
		if ((movesInProblem & 1) == 1) return false; // it's CPU's turn
		return game.canPlace(1 & game.turn, x, y);
	}

	/**
	 * A negative x plays a pass. Each call counts one move and queues the engine's reply whenever
	 * refreshBoard does not report a finished game.
	 */
	private void placeStone(int x, int y) {
		if (x < 0) {
			problem.pass();
		} else {
			problem.play(x, y);
		}
		++movesInProblem;
		if (!refreshBoard()) {
			int whoMoved = 1 - sideToPlay;
			// The reply waits 10 ms when side 1 - sideToPlay has no move and must pass, otherwise
			// 500 ms.
			final long delay = game.passState(whoMoved) == 1 ? 10 : 500;
			replyHandler.postDelayed(new Runnable() {
				public void run() {
					// The engine returns a square as y*8+x, which p & 7 and p >> 3 decode; for
					// example, 19 gives x=3, y=2. A negative value means a pass.
					int p = game.findBestMove();
					++movesInProblem;
					if (p >= 0) {
						problem.play(p & 7, p >> 3);
					} else {
						problem.pass();
					}
					if (!refreshBoard()) {
						// When sideToPlay is left with no move, placeStone plays a pass for it,
						// which schedules another reply.
						if (game.passState(sideToPlay) == 1) {
							placeStone(-1, -1);
						}
					}
				}
			}, delay);
		}
	}

	private void playMoveSound() {
		// Sound stays on when the gameSFX preference has never been set.
		boolean soundOn = preferences.getBoolean("gameSFX", true);
		if (soundOn) {
			SoundManager.getInstance().playStoneSound();
		}
	}

	/**
	 * Taps outside 0..7 on either axis are ignored. On a flipped board both axes are mirrored back
	 * to model coordinates, so a tap at (0,2) plays (7,5).
	 */
	private synchronized void onCellTapped(int x, int y) {
		if (x < 0 || x >= 8 || y < 0 || y >= 8) return;
		if (flipped) x = 7 - x;
		if (flipped) y = 7 - y;
		if (isLegalMove(x, y)) {
			placeStone(x, y);
		}
	}

	private void setupAds() {
		adView = (AdView) findViewById(R.id.adView);
		ViewGroup.LayoutParams ap = adView.getLayoutParams();
		ap.height = com.google.android.gms.ads.AdSize.SMART_BANNER.getHeightInPixels(this);
		adView.setLayoutParams(ap);
		AdRequestBuilder adHelper = new AdRequestBuilder(this);
		adView.loadAd(adHelper.build());
	}

	/**
	 * setUpLayout is deferred with post until the view is laid out. A refresh that was requested
	 * earlier is replayed through boardPending.
	 */
	void setupBoard() {
		board = (BoardView) findViewById(R.id.board);
		board.post(new Runnable() {
			@Override
			public void run() {
				board.setUpLayout();
				if (boardPending) refreshBoard();
			}
		});
	}

	/**
	 * Returns true only when the rebuilt position has a result in [-64, 64]. While the board is
	 * unmeasured it returns false without drawing and sets boardPending, so the runnable posted by
	 * setupBoard can replay the refresh.
	 */
	boolean refreshBoard() {
		if (!board.isMeasured()) {
			boardPending = true;
			return false;
		} else {
			boardPending = false;
		}

		numberLabel.setText(String.format(Locale.ENGLISH, "No. %d/%d", 1 + problem.getIndex(), problemCount));
		turnLabel.setText(sideToPlay == 0 ? R.string.black_turn : R.string.white_turn);
		// The sound plays only when the turn count has grown, so undo and changing problems stay
		// silent.
		int prevTurn = (game != null) ? game.turn : 0;

		// game is rebuilt from problem here, so each refresh derives its state from problem.
		game = new GameState();
		game.setBoard(problem);
		// When it is sideToPlay's move and passState for that player is at most 1, the rebuilt
		// state plays a pass first.
		if (game.passState(game.currentPlayer()) <= 1 && game.currentPlayer() == sideToPlay) {
			game.pass();
		}
		board.renderBoard(game, flipped, false, false);

		{
			// When flipped, the two player slots swap stone icons and counts so the labels match
			// the mirrored board.
			player0Color.setImageDrawable(flipped ? whiteStone : blackStone);
			player1Color.setImageDrawable(flipped ? blackStone : whiteStone);

			TextView blackSC = flipped ? stoneCount1 : stoneCount0;
			TextView whiteSC = flipped ? stoneCount0 : stoneCount1;
			blackSC.setTextColor(Color.WHITE);
			whiteSC.setTextColor(Color.BLACK);

			blackSC.setText(""+game.blackCount);
			whiteSC.setText(""+game.whiteCount);
		}

		if (game.turn > prevTurn)
			playMoveSound();
		int moveValue = game.getResult(sideToPlay);
		// a value within [-64, 64] means the game is over
		if (-64 <= moveValue && moveValue <= 64) {
			// Only a positive result for sideToPlay marks the current problem solved, but every
			// finished game shows the result animation.
			if (moveValue > 0) {
				ProblemSetManager.getInstance().markSolved();
			}
			showResult(moveValue);
		}
		solvedMark.setVisibility(ProblemSetManager.getInstance().isCurrentSolved() ? View.VISIBLE : View.INVISIBLE);
		return -64 <= moveValue && moveValue <= 64;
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

	void undoAllMoves() {
		// Waiting replies are cleared first. Otherwise a queued reply would play on the rewound
		// board and leave movesInProblem odd, which blocks user moves.
		replyHandler.removeCallbacksAndMessages(null);
		while (movesInProblem > 0) {
			problem.undo();
			--movesInProblem;
		}
	}

	void showResult(int value) {
		// The animation gets 1 for a positive value and 0 otherwise.
		board.showResultAnimation(value > 0 ? 1 : 0);
	}

	@Override
	public void onBoardTouch(MotionEvent e) {
		float x = e.getX();
		float y = e.getY();
		// A tap counts only when the finger lifts on the same cell where it went down; moves in
		// between are ignored.
		int bx = board.columnAt(x);
		int by = board.rowAt(y);
		int action = e.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			touchX = bx;
			touchY = by;
			break;
		case MotionEvent.ACTION_UP:
			if (bx == touchX && by == touchY) {
				onCellTapped(touchX, touchY);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_problem);
		setLabel = (TextView) findViewById(R.id.problemSetLabel);
		numberLabel = (TextView) findViewById(R.id.problemNumberLabel);
		turnLabel = (TextView) findViewById(R.id.whoToPlayLabel);
		board = (BoardView) findViewById(R.id.board);

		player0Color = (ImageView) findViewById(R.id.player0_color);
		player1Color = (ImageView) findViewById(R.id.player1_color);
		stoneCount0 = (TextView) findViewById(R.id.num_stone0);
		stoneCount1 = (TextView) findViewById(R.id.num_stone1);

		Resources resource = getResources();
		blackStone = resource.getDrawable(R.drawable.black);
		whiteStone = resource.getDrawable(R.drawable.white);

		solvedMark = (ImageView) findViewById(R.id.solvedMark);

		// Board layout is posted before the first refreshBoard, so a refresh that finds the board
		// unmeasured is replayed once layout has run.
		setupBoard();

		Intent intent = getIntent();
		setId = intent.getStringExtra("setId");
		String setName = intent.getStringExtra("setName");
		ProblemSetManager.getInstance().loadProblemSet(this, setId);
		problemCount = ProblemSetManager.getInstance().getProblemCount();
		problem = ProblemSetManager.getInstance().getCurrentProblem();
		movesInProblem = 0;
		// The problem's turn parity picks the side the user plays, and when that side is 1 the
		// board is drawn flipped.
		sideToPlay = problem.turn & 1;
		flipped = sideToPlay == 1;
		game = new GameState();
		game.setBoard(problem);

		setLabel.setText(setName);
		refreshBoard();

		setupAds();
	}

	public void onClickUndo(View view) {
		undoAllMoves();
		refreshBoard();
	}

	public void onClickNextProblem(View view) {
		undoAllMoves();
		// The prev button steps back one problem and any other caller steps forward. Moves are
		// undone before the switch, so the old problem is left in its starting position.
		int dir = (view.getId() == R.id.prevButton) ? -1 : 1;
		if (dir == 1) {
			problem = ProblemSetManager.getInstance().moveProblem(1);
		} else {
			problem = ProblemSetManager.getInstance().moveProblem(-1);
		}
		movesInProblem = 0;
		sideToPlay = problem.turn & 1;
		flipped = (sideToPlay == 1);
		refreshBoard();
	}
}
