/*
 * Tests the reversi engine directly, with no screens: placing and flipping discs with undo,
 * passing and the final result, the engine's best reply, and the eight board transforms that load
 * applies. Positions come from 64-character strings plus a transform index and a side, and playOut
 * lets the engine answer itself to the end to judge a first move.
 */
package fm.wars;

import static org.junit.Assert.*;

import org.junit.Test;

import fm.wars.gomoku.Board;
import fm.wars.gomoku.GameState;

/** The reversi rules of the engine. */
public class EngineTest {
    /** Black a1 cornered by nothing: only white can move (c1). */
    static final String PASS = "OX" + "-".repeat(62) + "X";
    /** Two empties, black to move: f1 wins, a1 (the most flips) loses. */
    static final String B2 = "-OOOO-OXOOXOXXXXXXXXOXOXXXXXOOOXOXXOXOOXOXXXOXOXOXXXOOOXXXXXOOOXX";

    @Test
    public void flipsAndUndo() {
        Board b = new Board();
        // Arguments are (side, x, y), with x the column letter and y the row digit counted from
        // zero, so (5, 4) is f5 and (4, 4) is e5.
        assertTrue(b.canPlace(0, 5, 4));
        assertFalse(b.canPlace(0, 4, 4));
        b.play("Bf5");
        // cells is indexed [y][x], so this is e5, which Bf5 must turn to 1; black then has the
        // placed disc plus the flipped ones, 4 in all.
        assertEquals(1, b.cells[4][4]);
        assertEquals(4, b.blackCount);
        assertEquals(1, b.whiteCount);
        // moveIndex(-1) is the last move: for f5 the test expects 4 * 64 + 5 = 261, and cellText
        // with side 0 turns that index back into Bf5.
        assertEquals(4 * 64 + 5, b.moveIndex(-1));
        assertEquals("Wd6", Board.moveText(1, 3, 5));
        assertEquals("Bf5", Board.cellText(0, b.moveIndex(-1)));
        b.undo();
        assertEquals(2, b.blackCount);
        assertEquals(0, b.turn);
    }

    @Test
    public void passAndEnd() {
        GameState g = new GameState();
        g.load(PASS, 0, 0);
        assertEquals(1, g.passState(0));
        assertEquals(2, g.passState(1));
        assertEquals(Board.UNDECIDED, g.getResult(0));
        g.play(Board.passText(0));
        assertEquals(1, g.currentPlayer());
        // After black passes, white's only square is index 2, that is x 2 and y 0, or c1.
        assertEquals(2, g.forcedMove(1));
        g.play("Wc1");
        assertEquals(0, g.passState(0));
        // Results are from the given side's view and opposite in sign, so white's win by 3 is -3
        // for black.
        assertEquals(3, g.getResult(1));
        assertEquals(-3, g.getResult(0));
    }

    @Test
    public void exhaustiveReply() {
        GameState g = new GameState();
        g.load(B2, 0, 0);
        // Square indices are y * 8 + x, so 5 is f1.
        assertEquals(5, g.findBestMove());
        assertTrue(playOut(g, 5) > 0);
        assertTrue(playOut(g, 0) <= 0);
    }

    /** The side to move plays square p, then both sides play the engine's reply to the end: its result. */
    static int playOut(Board b, int p) {
        GameState g = new GameState();
        g.setBoard(b);
        int side = g.currentPlayer();
        g.play(p & 7, p >> 3);
        // A passState of 0 ends the game, as in passAndEnd; a negative findBestMove makes the side
        // pass.
        while (g.passState(g.currentPlayer()) != 0) {
            int m = g.findBestMove();
            if (m < 0) g.pass();
            else g.play(m & 7, m >> 3);
        }
        return g.getResult(side);
    }

    @Test
    public void isotopes() {
        int[][] where = {{0, 0}, {7, 0}, {0, 7}, {7, 7}, {0, 0}, {7, 0}, {0, 7}, {7, 7}};
        for (int iso = 0; iso < 8; iso++) {
            Board b = new Board();
            b.load(PASS, iso, 0);
            // Transforms 0 to 3 and 4 to 7 take the square holding 2 to the same four corners in
            // turn, and none changes the side to move.
            assertEquals(2, b.cells[where[iso][1]][where[iso][0]]);
            assertEquals(0, b.side);
        }
        Board b = new Board();
        b.load(PASS, 4, 0);
        assertEquals(1, b.cells[1][0]);
    }
}
