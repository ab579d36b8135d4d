/*
 * Holds a reversi position as an 8x8 grid plus the list of moves played since a starting grid, and
 * rebuilds the grid from those two whenever the start or the list changes. load sets the start and
 * clears the list, play and pass append to it, and undo drops the last entry; each of these ends
 * in refresh, so the disc counts always match the grid. flip is the single rule engine: it tests
 * legality with apply false and performs a move with apply true. The static helpers convert
 * between cells, y * 64 + x codes and texts such as "Bf5".
 */
package fm.wars.gomoku;

import java.util.ArrayList;

/**
 * A reversi position and the moves played on it since it was set up. Side 0 is black, side 1
 * white; x is the column (a-h), y the row (1-8). Moves are kept as y * 64 + x, -1 for a pass, so
 * undo replays them from the starting position.
 */
public class Board {
	/** The standard opening position in the pdata form that load reads. */
	public static final String START = "---------------------------OX------XO---------------------------X";
	/** What getResult answers while the game is not over. */
	public static final int UNDECIDED = 100;
	private static final int[] DX = {1, 1, 0, -1, -1, -1, 0, 1}, DY = {0, 1, 1, 1, 0, -1, -1, -1};

	/** cells[y][x]: 0 empty, 1 black, 2 white. */
	public int[][] cells = new int[8][8];
	/** Moves played before this position, passes included: turn & 1 is the side to move. */
	public int turn;
	public int blackCount, whiteCount;
	/** The side to move in the loaded problem: the player's colour. */
	public int side;
	/** True once the game is over; no move is legal any more. */
	public boolean finished;
	/** The notation of the shown move, written by load(GameSession, ...); null shows no text. */
	public GameSession.MoveInfo lastMove;
	int index;
	int[][] start = new int[8][8];
	int startTurn;
	ArrayList<Integer> moves = new ArrayList<>();

	public Board() {
		load(START, 0, 0);
	}

	/**
	 * Sets up a position: 64 cells row by row from a1 ('-' empty, 'X' black, 'O' white), then the
	 * side to move ('X' or 'O'). The isotope (0-7) mirrors the board: bit 0 left-right, bit 1
	 * top-bottom, bit 2 across the a1-h8 diagonal (applied first). index is its place in its set.
	 */
	public void load(String pdata, int isotope, int index) {
		int n = 0;
		for (int i = 0; i < 64; i++) {
			int x = i & 7, y = i >> 3;
			// The diagonal swap comes before the two mirrors, so isotope 5 first swaps x and y and
			// then mirrors the new x.
			if ((isotope & 4) != 0) { int t = x; x = y; y = t; }
			if ((isotope & 1) != 0) x = 7 - x;
			if ((isotope & 2) != 0) y = 7 - y;
			char c = pdata.charAt(i);
			start[y][x] = c == 'X' ? 1 : c == 'O' ? 2 : 0;
			if (start[y][x] != 0) n++;
		}
		side = pdata.charAt(64) == 'O' ? 1 : 0;
		// n - 4 discs mean n - 4 moves were played, and the parity term adds one when that count's
		// parity disagrees with side; e.g. 5 discs with 'O' to move give 1 + (1 ^ 1) = 1, white,
		// while 5 discs with 'X' to move give 1 + 1 = 2, black.
		startTurn = (n - 4) + (((n - 4) & 1) ^ side);
		this.index = index;
		moves.clear();
		replay();
	}

	/**
	 * Rebuilds the position of a game after viewMoveIndex moves (-1: all). When editing
	 * (editMoveIndex >= 0), the moves from editMoveIndex on come from editMoves (y * 64 + x, -1 a
	 * pass). lastMove is the move that led here.
	 */
	public void load(GameSession session, int viewMoveIndex, int editMoveIndex, ArrayList<Integer> editMoves) {
		// Always starts from the standard opening and replays the session's moves, so any problem
		// position loaded before is discarded.
		load(START, 0, 0);
		int n = viewMoveIndex == -1 ? session.moveCount() : viewMoveIndex;
		String last = null;
		for (int i = 0; i < n; i++) {
			if (editMoveIndex >= 0 && i >= editMoveIndex) {
				int m = editMoves.get(i - editMoveIndex);
				// Edited moves carry no colour, so the text is built from the side whose turn it
				// is on the rebuilt board.
				last = m == -1 ? passText(turn & 1) : cellText(turn & 1, m);
			} else {
				last = session.getMoveInfo(i + 1).text;
			}
			play(last);
		}
		lastMove = last == null ? null : new GameSession.MoveInfo(last);
	}

	private void replay() {
		// Rows are cloned so that later moves never write into start, which undo needs intact.
		for (int y = 0; y < 8; y++) cells[y] = start[y].clone();
		turn = startTurn;
		// A replay clears finished, so undo or a new load reopens a game that markNoMoves ended.
		finished = false;
		for (int m : moves) {
			if (m >= 0) flip(turn & 1, m & 63, m >> 6, true);
			turn++;
		}
		refresh();
	}

	private void refresh() {
		blackCount = whiteCount = 0;
		for (int[] row : cells) {
			for (int c : row) {
				if (c == 1) blackCount++;
				if (c == 2) whiteCount++;
			}
		}
	}

	/** Flips what a disc of side at (x, y) would take; with apply it also places it. Returns the count. */
	int flip(int side, int x, int y, boolean apply) {
		// An occupied cell takes nothing, which also makes it illegal for canPlace.
		if (cells[y][x] != 0) return 0;
		int me = side + 1, total = 0;
		for (int d = 0; d < 8; d++) {
			int cx = x + DX[d], cy = y + DY[d], k = 0;
			// Walks over the run of opponent discs (3 - me is the other colour) in direction d.
			while (cx >= 0 && cx < 8 && cy >= 0 && cy < 8 && cells[cy][cx] == 3 - me) {
				cx += DX[d];
				cy += DY[d];
				k++;
			}
			// A direction counts only when the run is non-empty and ends on the mover's own disc
			// inside the board; e.g. black at d3 with white on d4 and black on d5 gives k = 1
			// towards the higher rows.
			if (k == 0 || cx < 0 || cx >= 8 || cy < 0 || cy >= 8 || cells[cy][cx] != me) continue;
			total += k;
			if (apply) {
				for (int i = 1; i <= k; i++) cells[y + DY[d] * i][x + DX[d] * i] = me;
			}
		}
		// The disc is placed only when something was taken, so an illegal cell stays empty.
		if (apply && total > 0) cells[y][x] = me;
		return total;
	}

	public boolean canPlace(int side, int x, int y) {
		return !finished && flip(side, x, y, false) > 0;
	}

	private boolean hasMove(int side) {
		for (int i = 0; i < 64; i++) {
			if (canPlace(side, i & 7, i >> 3)) return true;
		}
		return false;
	}

	/** 2 when side can move, 1 when it must pass, 0 when neither side can move. */
	public int passState(int side) {
		return hasMove(side) ? 2 : hasMove(1 - side) ? 1 : 0;
	}

	/** Marks the game as over. */
	public void markNoMoves() {
		finished = true;
	}

	/** The only legal move of side as y * 64 + x, or -1 when it has none or several. */
	public int forcedMove(int side) {
		int cell = -1;
		for (int i = 0; i < 64; i++) {
			if (!canPlace(side, i & 7, i >> 3)) continue;
			// A second legal cell means there is no forced move.
			if (cell != -1) return -1;
			cell = (i >> 3) * 64 + (i & 7);
		}
		return cell;
	}

	/** The side to move plays at (x, y). */
	public void play(int x, int y) {
		// The side comes from turn, not from the caller; callers check canPlace first, because a
		// cell that takes nothing is still recorded and still ends the turn.
		flip(turn & 1, x, y, true);
		moves.add(y * 64 + x);
		turn++;
		refresh();
	}

	public void pass() {
		moves.add(-1);
		turn++;
		refresh();
	}

	/** Plays a move in the shared notation: "Bf5", "Wpass". */
	public void play(String notation) {
		// Only the column and row characters are read: "Bf5" gives x = 5 and y = 4, and the colour
		// letter is ignored in favour of turn.
		if (notation.endsWith("pass")) pass();
		else play(notation.charAt(1) - 'a', notation.charAt(2) - '1');
	}

	/** Takes back the last move. */
	public void undo() {
		// Needs at least one recorded move; on an empty list remove throws.
		moves.remove(moves.size() - 1);
		replay();
	}

	/** The move at index i as y * 64 + x (negative i counts from the end), or -1 for none or a pass. */
	public int moveIndex(int i) {
		// e.g. -1 with three moves recorded reads entry 2, the last one.
		if (i < 0) i += moves.size();
		return i >= 0 && i < moves.size() ? moves.get(i) : -1;
	}

	public int getIndex() {
		return index;
	}

	public static String moveText(int side, int x, int y) {
		return (side == 0 ? "B" : "W") + (char) ('a' + x) + (y + 1);
	}

	public static String passText(int side) {
		return (side == 0 ? "B" : "W") + "pass";
	}

	public static String cellText(int side, int cell) {
		// Cell 133 is x = 133 % 64 = 5 and y = 133 / 64 = 2, which gives "Bf3" for black.
		return moveText(side, cell % 64, cell / 64);
	}
}
