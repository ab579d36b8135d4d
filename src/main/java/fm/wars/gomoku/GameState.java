/*
 * Extends Board with a perfect-play solver. setBoard copies a board, getResult scores a position
 * where neither side can move, and findBestMove tries each legal move of the side to move and asks
 * search for the opponent's best reply. search is an alpha-beta negamax that plays moves on cells,
 * passes when a side is stuck, and counts discs once both sides have passed. Each move is tried by
 * snapshotting cells and swapping the snapshot back, so turn, moves and the disc counts never
 * change during a search.
 */
package fm.wars.gomoku;

import java.util.ArrayList;

/**
 * A copy of a Board that can be judged: whose turn it is, the final result, and the computer's
 * reply found by searching every move to the end (cheap with the few empties of a problem).
 */
public class GameState extends Board {

	/** Copies the position and its moves from b. */
	public void setBoard(Board b) {
		for (int y = 0; y < 8; y++) {
			cells[y] = b.cells[y].clone();
			start[y] = b.start[y].clone();
		}
		// A new list, so moves played on this copy do not change b's history.
		moves = new ArrayList<>(b.moves);
		turn = b.turn;
		startTurn = b.startTurn;
		blackCount = b.blackCount;
		whiteCount = b.whiteCount;
		side = b.side;
		index = b.index;
		finished = b.finished;
		lastMove = b.lastMove;
	}

	public int currentPlayer() {
		return turn & 1;
	}

	/** The final disc difference for side once neither side can move, otherwise UNDECIDED. */
	public int getResult(int side) {
		if (passState(side) != 0) return UNDECIDED;
		return side == 0 ? blackCount - whiteCount : whiteCount - blackCount;
	}

	/** The best move of the side to move as x + 8 * y, or -1 when it must pass. */
	public int findBestMove() {
		// -65 lies below any disc difference, which stays within -64..64, so the first legal move
		// is always taken.
		int best = -1, bestValue = -65;
		for (int i = 0; i < 64; i++) {
			if (flip(turn & 1, i & 7, i >> 3, false) == 0) continue;
			int[][] saved = save();
			flip(turn & 1, i & 7, i >> 3, true);
			// The opponent's window stops at -bestValue, because only replies that beat the best
			// move found so far need an exact score.
			int v = -search(1 - (turn & 1), -65, -bestValue, false);
			restore(saved);
			if (v > bestValue) {
				bestValue = v;
				best = i;
			}
		}
		return best;
	}

	/** Negamax over every move to the end: the final disc difference for side with best play. */
	private int search(int side, int alpha, int beta, boolean passed) {
		boolean moved = false;
		for (int i = 0; i < 64 && alpha < beta; i++) {
			if (flip(side, i & 7, i >> 3, false) == 0) continue;
			int[][] saved = save();
			flip(side, i & 7, i >> 3, true);
			moved = true;
			alpha = Math.max(alpha, -search(1 - side, -beta, -alpha, false));
			restore(saved);
		}
		if (moved) return alpha;
		// A side with no move passes once; two passes in a row end the game, and the disc
		// difference is scored.
		if (!passed) return -search(1 - side, -beta, -alpha, true);
		int d = 0;
		for (int[] row : cells) {
			for (int c : row) d += c == side + 1 ? 1 : c == 2 - side ? -1 : 0;
		}
		return d;
	}

	private int[][] save() {
		int[][] s = new int[8][];
		for (int y = 0; y < 8; y++) s[y] = cells[y].clone();
		return s;
	}

	private void restore(int[][] s) {
		// The snapshot replaces the grid that flip changed, so no undo step is needed.
		cells = s;
	}
}
