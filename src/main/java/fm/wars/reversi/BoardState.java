/*
 * Rebuilds a position for display by replaying the game's recorded moves on the shared engine, and
 * then any edit moves, before copying the engine's cells out. Callers then use markPlayable to
 * flag the legal squares, and passState and canPlace to check moves. The notation helpers give the
 * move text that GameSession sends.
 */
package fm.wars.reversi;

import java.util.List;

import fm.wars.gomoku.Board;

/**
 * The position shown by GameActivity, played on the app's reversi engine (fm.wars.gomoku.Board).
 * cells is [row][column]: 0 empty, 1 black, 2 white, 16 a legal square once markPlayable ran.
 */
public class BoardState {
    private final Board board = new Board();
    /** Moves played, passes included; even means black to move. */
    int moveCount;
    int[][] cells = new int[8][8];

    /**
     * Plays the game's first moveIndex moves (-1: all), or while editing the first editIndex
     * moves and then the edit moves (y * 64 + x, -1 a pass) up to moveIndex. Returns the notice
     * "pass" when the shown move is a pass, else null.
     */
    String load(GameSession game, int moveIndex, int editIndex, List<Integer> editMoves) {
        // With moveIndex 5 and editIndex 3, the first loop plays recorded moves 0 to 2, and the
        // second plays edit moves 0 and 1, which is 5 - 3 of them.
        int n = moveIndex == -1 ? game.getMoveCount() : moveIndex;
        List<String> moves = game.info.moves;
        for (int i = 0; i < n && i < moves.size() && (editIndex < 0 || i < editIndex); ++i) {
            board.play(moves.get(i));
        }
        for (int i = 0; editIndex >= 0 && i < n - editIndex && i < editMoves.size(); ++i) {
            int p = editMoves.get(i);
            // An edit move stores y * 64 + x, so 130 becomes x 2, y 2.
            if (p == -1) board.pass();
            else board.play(p % 64, p / 64);
        }
        // moveCount and cells are snapshots taken after the replay, and markPlayable relies on
        // both, so call it only after load.
        moveCount = board.turn;
        // Each row is cloned so the 16 marks that markPlayable writes never reach the engine's own
        // arrays.
        for (int y = 0; y < 8; ++y) cells[y] = board.cells[y].clone();
        // The starting position never gives the pass notice, because turn must be above 0.
        return board.turn > 0 && board.moveIndex(-1) == -1 ? "pass" : null;
    }

    /** 1: color must pass; 2: neither side can move; 0: color can move. */
    int passState(int color) {
        // Turns the engine's value into this class's codes: an engine 2 becomes 0, and an engine 0
        // becomes 2.
        return 2 - board.passState(color);
    }

    /** Marks the legal squares of the side to move with 16. */
    void markPlayable() {
        for (int y = 0; y < 8; ++y) {
            for (int x = 0; x < 8; ++x) {
                // moveCount & 1 is 0 for black and 1 for white, so after 3 moves the squares white
                // may take are marked.
                if (board.canPlace(moveCount & 1, x, y)) cells[y][x] = 16;
            }
        }
    }

    boolean canPlace(int color, int x, int y) {
        return board.canPlace(color, x, y);
    }

    static String passNotation(int color) {
        return Board.passText(color);
    }

    static String moveNotation(int color, int x, int y) {
        return Board.moveText(color, x, y);
    }
}
