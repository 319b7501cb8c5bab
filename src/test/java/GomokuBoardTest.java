/*
 * Tests GomokuBoard on its own, with no emulator. Each test starts from a new, cleared board and
 * places stones by toIndex(row, column). It checks that findFiveLine finds exactly five, that
 * placeStone refuses cells, that getCell reports code 3 for a free cell next to a stone, and which
 * cell chooseMove picks for player 2.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** The rules the game rests on: five in a row, legal moves, and the phone's choice of move. */
public class GomokuBoardTest {
    private GomokuBoard board;

    @Before
    public void clearBoard() {
        board = new GomokuBoard();
        board.clear();
    }

    @Test
    public void fiveInARowIsFoundInEachDirectionAndFourIsNot() {
        // Each pair is a row step and a column step. {1, -1} walks down and to the left, so it
        // puts stones at (5,5), (6,4), (7,3) and (8,2), and the fifth goes at (9,1).
        int[][] directions = {{0, 1}, {1, 0}, {1, 1}, {1, -1}};
        for (int[] d : directions) {
            clearBoard();
            Vector line = new Vector();
            for (int i = 0; i < 4; i++) board.placeStone(GomokuBoard.toIndex(5 + i * d[0], 5 + i * d[1]), 1);
            int last = GomokuBoard.toIndex(5 + 3 * d[0], 5 + 3 * d[1]);
            // The last of the four stones is checked here, so a line of four must not count.
            assertFalse("four is no line", board.findFiveLine(line, last, 1));
            int fifth = GomokuBoard.toIndex(5 + 4 * d[0], 5 + 4 * d[1]);
            board.placeStone(fifth, 1);
            assertTrue("five in direction " + d[0] + "," + d[1], board.findFiveLine(line, fifth, 1));
            // The vector that was passed in is filled with the line's five cells.
            assertEquals(5, line.size());
            assertFalse("not the other player's", board.findFiveLine(line, fifth, 2));
        }
    }

    @Test
    public void placeStoneRefusesTakenAndBorderCells() {
        assertTrue(board.placeStone(GomokuBoard.toIndex(0, 0), 1));
        assertFalse(board.placeStone(GomokuBoard.toIndex(0, 0), 2));
        // Row -1 still gives an index, since toIndex takes it, but placeStone refuses it as
        // border.
        assertFalse("the border above", board.placeStone(GomokuBoard.toIndex(-1, 3), 1));
        assertFalse("the border right", board.placeStone(GomokuBoard.toIndex(3, 20), 1));
        // Index 484 lies past the board's cells, and the stone counter in GomokuMidletTest also
        // stops there.
        assertFalse("off the board", board.placeStone(484, 1));
        assertTrue("a cell beside a stone is a candidate", board.getCell(GomokuBoard.toIndex(1, 1)) == 3);
    }

    @Test
    public void phoneTakesItsOwnWinningMoveBeforeBlockingThePlayersFour() {
        // Player 1 gets four on row 2 and player 2 gets four on row 12, both in columns 3 to 6, so
        // each four has two free ends.
        for (int i = 0; i < 4; i++) {
            board.placeStone(GomokuBoard.toIndex(2, 3 + i), 1);
            board.placeStone(GomokuBoard.toIndex(12, 3 + i), 2);
        }
        // The phone plays player 2 at level 1. Completing its own five, at column 2 or column 7,
        // must come before blocking.
        int win = board.chooseMove(2, 1).cell;
        assertTrue(win == GomokuBoard.toIndex(12, 2) || win == GomokuBoard.toIndex(12, 7));

        // Once both ends of the phone's four are taken, the only threat left is the player's four,
        // which the phone must block at either end.
        board.placeStone(GomokuBoard.toIndex(12, 2), 1);
        board.placeStone(GomokuBoard.toIndex(12, 7), 1);
        int block = board.chooseMove(2, 1).cell;
        assertTrue(block == GomokuBoard.toIndex(2, 2) || block == GomokuBoard.toIndex(2, 7));
    }

    @Test
    public void phoneAnswersWithAFreeCellAtEachLevel() {
        // Player 1 holds (9,9), (9,10) and (9,11), an open three on row 9. Player 2's two stones
        // lie off that row.
        int[][] stones = {{9, 9, 1}, {10, 10, 2}, {9, 10, 1}, {8, 8, 2}, {9, 11, 1}};
        for (int level = 0; level <= 2; level++) {
            clearBoard();
            for (int[] s : stones) board.placeStone(GomokuBoard.toIndex(s[0], s[1]), s[2]);
            int cell = board.chooseMove(2, level).cell;
            assertEquals("level " + level + " plays a free cell near the stones", 3, board.getCell(cell));
            // The ends of the three are columns 8 and 12. This holds at every level from 0 to 2.
            assertTrue("level " + level + " blocks the open three", cell == GomokuBoard.toIndex(9, 8) || cell == GomokuBoard.toIndex(9, 12));
        }
    }
}
