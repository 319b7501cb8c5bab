/*
 * Plays whole sessions on one emulated phone started at the menu, in name order, so each test
 * begins where the one before left the MIDlet. Phone presses keys and reads GameScreen's,
 * MainCanvas's and the table's private fields by reflection, and their states are checked by
 * number. A win's points are carried through a later loss into the high-score table, a loss with
 * no points goes straight back to the menu, and a win at level 2 as second player ends the run.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A played session, through GameScreen and the high-score table (ScoreEntryCanvas) as the game joins them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameSessionTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.startAtMenu();
    }

    @Test
    public void session1WinCountsPointsAndALossAnsweredNoEndsInTheTable() throws Exception {
        GomokuBoard board = Phone.newGame(0, 0);
        Phone.winGame(board);
        Phone.press('5', '5');
        Phone.assertState(GameScreen.class, 3);
        Phone.press('5');
        Phone.waitForState(GameScreen.class, 5);
        assertEquals("the game's points", 900, Phone.get(GameScreen.class, null, "points"));
        Phone.press('5');
        Phone.assertState(GameScreen.class, 0);
        // After the result screens, the next game keeps the level and hands the first move over,
        // so the player is now token 2.
        assertEquals("the next game: the same level", 0, Phone.get(GameScreen.class, null, "level"));
        assertEquals("as second player", 2, Phone.get(GameScreen.class, null, "playerToken"));

        Phone.press('5');
        Phone.loseGame(board);
        Phone.press('5', Phone.SOFT_RIGHT);
        Phone.assertState(GameScreen.class, 8);
        Phone.press('5');
        Phone.waitForScreen(ScoreEntryCanvas.class);
        ScoreEntryCanvas table = GomokuMidlet.highScores;
        // The name keys give "AEG": '2' and '4' each give a key's first letter, and '3' pressed
        // twice gives its second letter.
        Phone.press('2', '3', '3', '4', Phone.SOFT_LEFT);
        int row = ScoreEntryCanvas.getSelectedRow(table);
        assertEquals("AEG", ScoreEntryCanvas.getNames(table)[0][row]);
        assertEquals(900, ((int[][]) Phone.get(ScoreEntryCanvas.class, table, "points"))[0][row]);
        assertFalse("not yet sent", ScoreEntryCanvas.getUploadedFlags(table)[0][row]);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForState(MainCanvas.class, 5);
    }

    @Test
    public void session2LossWithNoPointsReturnsToTheMenu() throws Exception {
        // Without points, the lost game never opens ScoreEntryCanvas.
        Phone.loseGame(Phone.newGame(0, 0));
        Phone.press('5', Phone.SOFT_RIGHT, '5');
        Phone.waitForState(MainCanvas.class, 5);
    }

    @Test
    public void session3HardestLevelPlayedSecondEndsTheRun() throws Exception {
        // Level 2, the highest newGame takes, with colour 1, so the phone moves first.
        Phone.winGame(Phone.newGame(2, 1));
        Phone.press('5', '5', '5');
        Phone.waitForState(GameScreen.class, 5);
        Phone.press('5');
        // After the win at this level the game goes to state 7, not to a next game at state 0 as
        // in the first session, and from there to the table.
        Phone.assertState(GameScreen.class, 7);
        Phone.press('5');
        Phone.waitForScreen(ScoreEntryCanvas.class);
    }
}
