import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/** Starts GomokuMidlet in MicroEmulator (no window, record store in memory) and presses the phone's keys. */
final class Phone {
    /**
     * Soft key codes, handed to keyPressed as they stand.
     */
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Starts the MIDlet on MicroEmulator's phone (176x220) or a phone of the size given; it stands at "Enable music?". */
    static void start(String... size) throws Exception {
        // --usesystemclassloader loads the MIDlet with the tests' class loader, so the static
        // fields the tests read and write are the game's own.
        Headless.main(size.length == 0 ? new String[] {"--usesystemclassloader", "--rms", "memory", "GomokuMidlet"}
                : new String[] {"--usesystemclassloader", "--rms", "memory", "--resizableDevice", size[0], size[1], "GomokuMidlet"});
        waitForScreen(MainCanvas.class);
    }

    /** Starts the MIDlet, answers "Enable music?" with no and skips the splash screens. */
    static void startAtMenu() throws Exception {
        start();
        press(SOFT_RIGHT, '5', '5', '5');
        waitForState(MainCanvas.class, 5);
    }

    static Displayable current() {
        // null until the MIDlet has been created.
        return GomokuMidlet.instance == null ? null : Display.getDisplay(GomokuMidlet.instance).getCurrent();
    }

    /** Keys pressed on the screen shown, as the phone's event thread hands them to its keyPressed. */
    static void press(int... keys) throws Exception {
        for (int key : keys) {
            Object screen = current();
            // getDeclaredMethod finds keyPressed only where the screen's own class declares it;
            // setAccessible since Canvas declares it protected. Keys run on the test thread, one
            // after another.
            Method keyPressed = screen.getClass().getDeclaredMethod("keyPressed", int.class);
            keyPressed.setAccessible(true);
            keyPressed.invoke(screen, key);
        }
    }

    /** Moves the main menu's selection to an item and selects it. */
    static void openMenuItem(int item) throws Exception {
        waitForState(MainCanvas.class, 5);
        // One '8' per item until the wanted one is selected.
        while (((Integer) get(MainCanvas.class, null, "selectedIndex")).intValue() != item) {
            press('8');
        }
        press('5');
    }

    /** Starts a game from the menu at a level (0-2) and colour (0 white, moves first; 1 black), past "Press 5". */
    static GomokuBoard newGame(int level, int colour) throws Exception {
        openMenuItem(0);
        // '6' steps right once per level, and below once per colour.
        for (int i = 0; i < level; i++) press('6');
        press('5');
        for (int i = 0; i < colour; i++) press('6');
        press('5');
        waitForState(GameScreen.class, 0);
        // '5' is pressed only once the pictures are loaded.
        waitFor("the game's pictures", new Check() { public boolean ok() { return AssetLoader.isGameLoaded(); } });
        press('5');
        assertState(GameScreen.class, 1);
        return (GomokuBoard) get(GameScreen.class, null, "board");
    }

    /** Puts a line of four stones on row 0 (columns 0-3) outside the play, for the next move to complete. */
    static void lineOfFour(GomokuBoard board, int player) {
        // Placed directly, outside the turn order, so neither side gets a move.
        for (int column = 0; column < 4; column++) board.placeStone(GomokuBoard.toIndex(0, column), player);
    }

    /** Moves the cursor from where it stands to row 0, column 4, where the fifth stone completes the line. */
    static void cursorToFifth() throws Exception {
        while (((Integer) get(GameScreen.class, null, "targetRow")).intValue() > 0) press('2');
        while (((Integer) get(GameScreen.class, null, "targetCol")).intValue() > 4) press('4');
    }

    /** Plays a won game: the player's four are set, the fifth is pressed; waits for the result. */
    static void winGame(GomokuBoard board) throws Exception {
        // playerToken, so the line is the player's whichever colour they play.
        lineOfFour(board, ((Integer) get(GameScreen.class, null, "playerToken")).intValue());
        // The cursor only moves up and left here, so it must stand at or right of column 4.
        cursorToFifth();
        press('5');
        waitForState(GameScreen.class, 2);
        // State 2 comes before the win picture is loaded, so both are awaited.
        waitFor("the win picture", new Check() { public boolean ok() throws Exception { return get(GameScreen.class, null, "winImage") != null; } });
    }

    /** Plays a lost game: the phone's four are set, the player moves elsewhere and the phone completes it. */
    static void loseGame(GomokuBoard board) throws Exception {
        lineOfFour(board, ((Integer) get(GameScreen.class, null, "enemyToken")).intValue());
        // '3' moves the cursor off its cell before '5'; the phone then completes its row.
        press('3', '5');
        waitForState(GameScreen.class, 2);
    }

    /** What the screen shows: the displayable painted into a picture of the phone's screen. */
    static Image paint(Object screen) throws Exception {
        Image image = Image.createImage(((Canvas) screen).getWidth(), ((Canvas) screen).getHeight());
        screen.getClass().getMethod("paint", javax.microedition.lcdui.Graphics.class).invoke(screen, image.getGraphics());
        return image;
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops alpha so results compare with 0xRRGGBB values.
        return rgb[0] & 0xffffff;
    }

    /**
     * Reads private fields too; target is null for static ones.
     */
    static Object get(Class<?> owner, Object target, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    static int state(Class<?> screen) throws Exception {
        return ((Integer) get(screen, null, "state")).intValue();
    }

    static void assertState(Class<?> screen, int state) throws Exception {
        if (state(screen) != state) throw new AssertionError(screen.getName() + " is in state " + state(screen) + ", not " + state);
    }

    interface Check { boolean ok() throws Exception; }

    static void waitForState(final Class<?> screen, final int state) throws Exception {
        waitFor(screen.getName() + " state " + state, new Check() {
            // The state field is static, so the class shown must also match.
            public boolean ok() throws Exception { return current() != null && current().getClass() == screen && state(screen) == state; }
        });
    }

    static void waitForScreen(final Class<?> screen) throws Exception {
        waitFor(screen.getName(), new Check() { public boolean ok() { return screen.isInstance(current()); } });
    }

    static void waitFor(String what, Check check) throws Exception {
        // Gives up after 10 seconds, checking every 20 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what + "; showing " + current());
            Thread.sleep(20);
        }
    }
}
