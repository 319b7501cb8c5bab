/*
 * Checks where addScore puts a score and when canInsertScore lets one in, on the table built at
 * the menu. Positions come from getSelectedRow, and the points column is read by reflection.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Where the high-score table takes a new score, on ScoreEntryCanvas as GomokuMidlet.openHighScores builds it. */
public class ScoreTableRulesTest {
    private static ScoreEntryCanvas table;

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.startAtMenu();
        GomokuMidlet.instance.openHighScores(false);
        table = GomokuMidlet.highScores;
    }

    private static int[] points() throws Exception {
        return ((int[][]) Phone.get(ScoreEntryCanvas.class, table, "points"))[0];
    }

    @Test
    public void scoresGoInByTheirPointsAndTheLowestDropsFromAFullTable() throws Exception {
        // A score of 0 never takes a row.
        assertFalse("no points, no row", table.canInsertScore(0));
        assertTrue("placeholder rows give way", table.canInsertScore(10));

        table.addScore(1000);
        assertEquals("top", 0, ScoreEntryCanvas.getSelectedRow(table));
        // 275 falls between 300 and 250, at row 5. The two lowest rows have dropped out after the
        // two scores were added.
        table.addScore(275);
        assertEquals("middle", 5, ScoreEntryCanvas.getSelectedRow(table));
        assertArrayEquals(new int[] {1000, 450, 400, 350, 300, 275, 250, 200, 150}, points());

        table.addScore(260);
        // After 260 the last row holds 200. Equal points do not beat it, but 201 does, takes row 8
        // and drops the 200.
        assertFalse("three scores of the phone's own: a score must beat the last row", table.canInsertScore(200));
        assertTrue(table.canInsertScore(201));
        table.addScore(201);
        assertEquals("the last row", 8, ScoreEntryCanvas.getSelectedRow(table));
        assertArrayEquals(new int[] {1000, 450, 400, 350, 300, 275, 260, 250, 201}, points());
    }
}
