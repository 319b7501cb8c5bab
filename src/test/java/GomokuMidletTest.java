/*
 * Runs each main-menu job on a 128x160 emulated phone, in name order and on one MIDlet. Each test
 * after the first opens its item from MainCanvas state 5, the menu, and leaves the phone there
 * again, except the last. Keys go in through Phone, states and fields are read by reflection, and
 * screens are painted into images so that pixel colours can be checked. Later tests rely on what
 * earlier ones did: the picture won in menu2 is looked for in the gallery, and menu8 ends the
 * MIDlet, so it must run last.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The menu's jobs, each run as a player runs it: the MIDlet in MicroEmulator, its keys pressed in turn. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GomokuMidletTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start("128", "160"); // the size the game's pictures are made for
    }

    @Test
    public void menu1StartAsksForMusicThenShowsTheSplashesAndTheMenu() throws Exception {
        // State 0 is the "Enable music?" question that Phone.start stops at.
        Phone.assertState(MainCanvas.class, 0);
        // SOFT_LEFT answers yes, where startAtMenu answers no with SOFT_RIGHT.
        Phone.press(Phone.SOFT_LEFT);
        Phone.assertState(MainCanvas.class, 1);
        // Clearing the flag in memory and reloading it proves that the answer was written to the
        // record store.
        SoundManager.soundEnabled = false;
        GomokuMidlet.instance.loadSettings();
        assertTrue("the answer is saved", SoundManager.soundEnabled);
        // No key is pressed here, so the splash screens must move on to the menu by themselves.
        Phone.waitForState(MainCanvas.class, 5);
    }

    @Test
    public void menu2NewGameIsPlayedAtTheChosenLevelAndAWinUnlocksItsPicture() throws Exception {
        // Level 1 with colour 0, so the player moves first.
        GomokuBoard board = Phone.newGame(1, 0);
        assertEquals(1, Phone.get(GameScreen.class, null, "level"));
        // '5' places the player's stone where the cursor starts, at (9,9). Exactly one stone of
        // player 2 must follow.
        Phone.press('5');
        assertEquals("the player's stone", 1, board.getCell(GomokuBoard.toIndex(9, 9)));
        assertEquals("the phone answered", 1, count(board, 2));
        // SOFT_RIGHT during play leads to state 9, and a second SOFT_RIGHT goes back to play at
        // state 1.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.assertState(GameScreen.class, 9);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.assertState(GameScreen.class, 1);

        Phone.loseGame(board);
        Phone.press('5');
        // After the lost game's result, '5' leads to state 13, and SOFT_LEFT there starts a new
        // game at state 0.
        Phone.assertState(GameScreen.class, 13);
        Phone.press(Phone.SOFT_LEFT);
        Phone.assertState(GameScreen.class, 0);
        assertEquals("the rematch swaps who moves first", 2, Phone.get(GameScreen.class, null, "playerToken"));
        Phone.press('5');
        // Now the phone moves first, and it opens at (10,10).
        assertEquals("the phone opens in the middle", 1, board.getCell(GomokuBoard.toIndex(10, 10)));

        Phone.winGame(board);
        Phone.waitFor("the settings record written", new Phone.Check() { public boolean ok() throws Exception {
            RecordStore settings = RecordStore.openRecordStore("A", false);
            byte[] record = settings.getRecord(1);
            settings.closeRecordStore();
            // Three settings bytes come first, so picture 3's flag is byte 3 + 3 = 6.
            return record[3 + 3] != 0; // sound, volume, vibration, then the six pictures
        } });
        assertTrue("medium as second player unlocks picture 3", MainCanvas.levelUnlocked[3]);
        // The flag is cleared in memory, so only the store can set it again.
        MainCanvas.levelUnlocked[3] = false;
        GomokuMidlet.instance.loadSettings();
        assertTrue("and it is saved", MainCanvas.levelUnlocked[3]);
        // The current screen is painted and its pixel at (64,50) is checked for the colour that
        // the gallery test also looks for on the won picture.
        assertEquals("the picture is shown", 0xEB984E, Phone.pixel(Phone.paint(Phone.current()), 64, 50));

        Phone.press('5', '5', '5');
        Phone.waitForState(GameScreen.class, 5);
        // From state 5, '5', '5' and SOFT_RIGHT reach state 9, whose SOFT_LEFT leaves the game for
        // the menu.
        Phone.press('5', '5', Phone.SOFT_RIGHT);
        Phone.assertState(GameScreen.class, 9);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForState(MainCanvas.class, 5);
    }

    @Test
    public void menu3GalleryShowsWonPicturesAndLocksTheOthers() throws Exception {
        Phone.openMenuItem(1);
        Phone.assertState(MainCanvas.class, 9);
        // The first picture was not won, and a locked one paints black at (64,50).
        assertEquals("locked", 0, Phone.pixel(Phone.paint(Phone.current()), 64, 50));
        // Three presses of '6' reach picture 3, which menu2 unlocked.
        Phone.press('6', '6', '6');
        assertEquals("won", 0xEB984E, Phone.pixel(Phone.paint(Phone.current()), 64, 50));
        // Three more presses would reach index 6. With six pictures that wraps round to 0.
        Phone.press('6', '6', '6');
        assertEquals("browsing wraps", 0, Phone.get(MainCanvas.class, null, "selectedIndex"));
        Phone.press(Phone.SOFT_LEFT);
        Phone.assertState(MainCanvas.class, 5);
    }

    @Test
    public void menu4InstructionsAreWrappedToTheirBoxAndPaged() throws Exception {
        Phone.openMenuItem(2);
        Phone.assertState(MainCanvas.class, 6);
        Vector lines = (Vector) Phone.get(MainCanvas.class, null, "instructionLines");
        int width = ((Integer) Phone.get(MainCanvas.class, null, "textWidth")).intValue();
        // Every line except the last two must measure within textWidth using the MIDlet's text
        // measurer.
        for (int i = 0; i < lines.size() - 2; i++) {
            assertTrue(lines.elementAt(i) + " fits", GomokuMidlet.text.measure((String) lines.elementAt(i)) <= width);
        }
        assertTrue(((Integer) Phone.get(MainCanvas.class, null, "pageCount")).intValue() >= 2);
        // '8' turns to the next page and '2' turns back.
        Phone.press('8');
        assertEquals(1, Phone.get(MainCanvas.class, null, "currentPage"));
        Phone.press('2');
        assertEquals(0, Phone.get(MainCanvas.class, null, "currentPage"));
        Phone.press(Phone.SOFT_LEFT);
        Phone.assertState(MainCanvas.class, 5);
    }

    @Test
    public void menu5OptionsAreSavedOrRestored() throws Exception {
        Phone.openMenuItem(3);
        Phone.assertState(MainCanvas.class, 7);
        // '4' sets the volume to 50 while sound is on.
        Phone.press('4');
        assertEquals(50, SoundManager.volume);
        // These keys turn both sound and vibration off.
        Phone.press('5', '8', '5');
        assertFalse(SoundManager.soundEnabled);
        assertFalse(SoundManager.vibrationEnabled);
        Phone.press('4');
        assertEquals("no volume while the music is off", 50, SoundManager.volume);
        // SOFT_RIGHT keeps the changes: the second half of the test finds these same values again
        // after Back.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.assertState(MainCanvas.class, 5);

        Phone.openMenuItem(3);
        // These keys turn sound on again, but only until Back.
        Phone.press('5', '6', '8', '5');
        assertTrue(SoundManager.soundEnabled);
        Phone.press(Phone.SOFT_LEFT);
        assertFalse("Back restores what was saved", SoundManager.soundEnabled);
        assertFalse(SoundManager.vibrationEnabled);
        assertEquals(50, SoundManager.volume);
        Phone.assertState(MainCanvas.class, 5);
    }

    @Test
    public void menu6TopScoreTableOpensAndReturns() throws Exception {
        Phone.openMenuItem(4);
        Phone.waitForScreen(ScoreEntryCanvas.class);
        // Two presses of '8' leave row 2 selected.
        Phone.press('8', '8');
        assertEquals(2, ScoreEntryCanvas.getSelectedRow(GomokuMidlet.highScores));
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForState(MainCanvas.class, 5);
    }

    @Test
    public void menu7PauseAndResumeShowTheMenu() throws Exception {
        Phone.newGame(0, 0);
        // Pausing and resuming in the middle of a game brings the menu back, not the game.
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        Phone.waitForState(MainCanvas.class, 5);
    }

    @Test
    public void menu8QuitAsksThenEnds() throws Exception {
        Phone.openMenuItem(5);
        Phone.assertState(MainCanvas.class, 8);
        // SOFT_RIGHT declines to quit and returns to the menu.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.assertState(MainCanvas.class, 5);
        Phone.openMenuItem(5);
        assertSame(GomokuMidlet.instance, MIDletBridge.getCurrentMIDlet());
        Phone.press(Phone.SOFT_LEFT);
        // After SOFT_LEFT, the emulator's current MIDlet is no longer the game's instance. No test
        // can run on it after this one.
        assertNotSame(GomokuMidlet.instance, MIDletBridge.getCurrentMIDlet());
    }

    /**
     * Counts one player's stones over all 484 indexes that getCell takes.
     */
    private static int count(GomokuBoard board, int player) {
        int n = 0;
        for (int i = 0; i < 484; i++) {
            if (board.getCell(i) == player) n++;
        }
        return n;
    }
}
