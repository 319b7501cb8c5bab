/*
 * Runs the MIDlet lifecycle for the gomoku game. The constructor builds the shared renderers,
 * fonts and sound objects and restores saved settings, then startApp and pauseApp route to the
 * menu canvas through showScreen. Each screen is created on first use with its own thread, started
 * on the canvas as a Runnable, and is then made current on the Display. Settings (sound flag,
 * volume, vibration flag and six level-unlock flags) live in one record of the record store "A",
 * written with DataOutputStream and read back in the same field order. Static helpers paint the
 * shared background grid, buttons and list rows for other screens.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class GomokuMidlet extends MIDlet {

    /**
     * Set by the constructor so static methods such as exitApp and showScreen can reach the
     * running MIDlet and its Display.
     */
    public static GomokuMidlet instance;
 
    // === SCREENS ===
    private static GameScreen gameScreen = null;
    private static MainCanvas menuScreen = null;
 
    // === RESOURCES ===
    public static AssetLoader resources = null;
    public static SoundManager sound = null;
    public static TextRenderer text = null;
    public static ScoreEntryCanvas highScores = null;
    public static UiRenderer painter = null;
    public static StringTable strings = null;
    
    // === THREADS ===
    public static Thread menuThread = null;
    public static Thread gameThread = null;
    private static Thread highScoresThread = null;
    
    // === FONTS ===
    public static Font font = null;
    /**
     * Screen size starts at -1 and is set twice: first parsed from the test size in the
     * constructor, then replaced by the menu canvas size the first time showScreen runs. The soft
     * key codes are kept negative here and passed as absolute values to the score canvas.
     */
    public static int fontHeight,
				      screenWidth                  = -1, // -1 = undefined
                      screenHeight                 = -1, // -1 = undefined
                      leftSoftKeyCode              = -6,
                      rightSoftKeyCode             = -7;
                      
    /**
     * Set by pauseApp and never cleared in this class, so every startApp after a pause asks for
     * screen 1 instead of 2.
     */
    private boolean paused = false;          
    public static boolean started = false;
	private static RecordStore rs = null;

    public GomokuMidlet() {
        GomokuMidlet.instance = this;
        resources = new AssetLoader();
        sound = new SoundManager();
        painter = new UiRenderer();
        strings = new StringTable();
        text = new TextRenderer();
        text.image = null;
        text.boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        text.regularFont = text.boldFont;
        // Both text fonts are the same small bold system font; the medium bold font and its height
        // are kept separately for menus and the score canvas.
        fontHeight = (font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM)).getHeight();
        // Screen size, until the menu canvas gives the phone's own (showScreen)
        final String test_screen_size = "128x160";
		try {
			// Splits at the "x", so "128x160" gives width 128 and height 160; a malformed string
			// leaves both fields at -1.
			screenWidth = Integer.valueOf(test_screen_size.substring(0, test_screen_size.indexOf("x"))).intValue();
			screenHeight = Integer
									.valueOf(test_screen_size.substring(test_screen_size.indexOf("x") + 1))
									.intValue();
		} catch (NumberFormatException e) {
			// Do nothing, use default
		}       
        leftSoftKeyCode = -6;  
        rightSoftKeyCode = -7;                                    
        // Initial setup
        setDefaultSettings();
        // Loads the stored record; on first run or any read error it falls back to defaults and
        // writes them as a new record.
        loadSettings();
        GomokuMidlet.started = false;
        // Set once initialisation has completed
        GomokuMidlet.started = true;
    }

    public void destroyApp(final boolean unconditional) {
    }
    
    public void startApp() {
    	// -- Show main menu on startup. This is the entry point    	
        showScreen(this.paused ? 1 : 2);        
    }
    
    public void pauseApp() {
            this.paused = true;
            showScreen(1);            
    }
   
    static void exitApp() {
        // destroyApp does nothing here, so this only tells the platform the MIDlet has ended;
        // settings are not saved on the way out.
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }        
    
    /**
     * Screen code 0 only brings the menu canvas to the front without preparing it; any other code
     * first calls MainCanvas.enterScreen.
     */
    public static void showScreen(final int screen) {
        // Setup and start menu canvas (for the first time)
        if (menuScreen == null) {
            menuScreen = new MainCanvas();
            screenWidth = menuScreen.getWidth(); // the phone's own full screen, not the test size
            screenHeight = menuScreen.getHeight();
            Display.getDisplay(instance); // made on first use: before the menu thread asks for it too
            (menuThread = new Thread(menuScreen)).start();
        }
        if (screen != 0) {            
            // Prepare the main menu
            MainCanvas.enterScreen(screen == 2);
        }        
        Display.getDisplay(instance).setCurrent(menuScreen);
    }
    
    /**
     * The game canvas and its thread are made once and reused; each call restarts the game with
     * the given level and animation, stops any playing sound, then shows the canvas.
     */
    public static void showGameScreen(final int level, final int playerAnimation) {
        if (gameScreen == null) {
            gameScreen = new GameScreen();
            (gameThread = new Thread(gameScreen)).start();
        }
        gameScreen.startGame(level, playerAnimation);
        SoundManager.stopPlayer();
        Display.getDisplay(instance).setCurrent(gameScreen);
    }    

    /**
     * Builds the score entry canvas once, laid out inside the tile grid, and shows it only when
     * show is true; passing false just prepares it.
     */
    public final void openHighScores(final boolean show) {
        if (highScores == null) {
            // The column count stays below screenWidth / tileWidth whenever that divides exactly,
            // so a margin is always left. For example, with a 128-pixel screen and 16-pixel tiles,
            // 128 % 16 == 0 gives 7 columns, not 8.
            int columns = (screenWidth % AssetLoader.tileWidth == 0 ? ((screenWidth / AssetLoader.tileWidth) - 1)
                    : (screenWidth / AssetLoader.tileWidth));  
            // Centres those columns, then indents by a third of a tile: with the numbers above,
            // (128 - 112) / 2 + 16 / 3 = 8 + 5 = 13. drawListRow uses the same formula for its row
            // inset.
            int mainX = ((screenWidth - (AssetLoader.tileWidth * columns)) / 2) + (AssetLoader.tileWidth / 3);
            int mainY = 20 + ((AssetLoader.tileHeight / 3) * 2);
            int mainW = screenWidth - (mainX * 2);
            // Height left after the 20-pixel top band, the two-thirds-tile offset, one tile row
            // and one and a half button heights.
            int mainH = screenHeight - mainY - AssetLoader.tileHeight
                    - ((AssetLoader.buttonHeight / 2) * 3);            
            highScores = new ScoreEntryCanvas("hotgomoku", this, font, Math.abs(leftSoftKeyCode), Math.abs(rightSoftKeyCode), 1, mainX,
                    mainY, mainW, mainH, screenWidth, screenHeight);
            (highScoresThread = new Thread(highScores)).start();
            // These positions read nameLabelY and nameBoxY from the new canvas, so they must come
            // after its constructor has set them.
            highScores.setNameX(mainX + 9);
            highScores.setNameY(highScores.nameLabelY + 20 + (AssetLoader.tileHeight / 2));            
            highScores.setPassX(mainX + 9);
            highScores.setPassY(highScores.nameBoxY + 6 + font.getHeight() + 2);
            highScores.nameLabelColor = 0xffffff;
            highScores.passLabelColor = 0xffffff;
        }
        if (show) {
            Display.getDisplay(instance).setCurrent(highScores);
            highScores.render();
        }
    }
    
    /* ========================= SETTINGS MANAGEMENT ======================== */
    
    private static void setDefaultSettings() {
        System.out.println("Game.defaultSettings() - in");
        // -- Default sound settings
        SoundManager.soundEnabled = true;
        SoundManager.volume = 75;
        SoundManager.vibrationEnabled = true;
        System.out.println("Game.defaultSettings() - out");
    }
    
    /**
     * Opens store "A", creating it if absent, and writes a record only when the store is empty, so
     * an existing record is never overwritten. Any exception is swallowed and the in-memory values
     * stay as they are.
     */
    private static void createSettings() {
        System.out.println("Game.createSettings() - in");
        try {
            rs = RecordStore.openRecordStore("A", true); // create if necessary
            int n = rs.getNumRecords();
            if (n == 0) {
                final ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
                final DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
                // Record layout, in order: sound flag, volume as one byte, vibration flag, then
                // the six level-unlock flags, nine bytes in all. loadSettings and saveSettings use
                // the same order.
                dataoutputstream.writeBoolean(SoundManager.soundEnabled);
                dataoutputstream.writeByte(SoundManager.volume);
                dataoutputstream.writeBoolean(SoundManager.vibrationEnabled);
                for (int i = 0; i < 6; i++) {
                    dataoutputstream.writeBoolean(MainCanvas.levelUnlocked[i]);
                }
                // The first record added to a new store gets id 1, which is the id saveSettings
                // overwrites.
                rs.addRecord(bytearrayoutputstream.toByteArray(), 0,
                        bytearrayoutputstream.toByteArray().length);
            }
            rs.closeRecordStore();
        } catch (Exception ex) {
        }
        System.out.println("Game.createSettings() - out");
    }
    
    final void loadSettings() {
        System.out.println("Game.loadSettings() - in");
        boolean success = true;
        try {
            // Without create, a missing store throws, which lands in the catch and triggers the
            // default path below.
            rs = RecordStore.openRecordStore("A", false); // No create if necessary
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            // Only the first enumerated record is read; an empty store makes nextRecordId throw,
            // which is also treated as a failure.
            int id = re.nextRecordId();
            final byte[] binary_data = rs.getRecord(id);
            final DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(binary_data));
            SoundManager.soundEnabled = datainputstream.readBoolean();
            // readByte returns a signed value from -128 to 127; the default 75 reads back as 75.
            SoundManager.volume = datainputstream.readByte();
            SoundManager.vibrationEnabled = datainputstream.readBoolean();
            for (int j = 0; j < 6; j++) {
                // If the record is shorter than nine bytes, a read throws. The sound fields are
                // then reset to defaults, but level flags already read keep their new values.
                MainCanvas.levelUnlocked[j] = datainputstream.readBoolean();
            }
            rs.closeRecordStore();
        } catch (Exception ex) {
            success = false;
        }
        if (!success) {
            // Settings couldn't be loaded, so create the defaults
            setDefaultSettings();
            // The store may exist but be empty, in which case createSettings adds the record; if
            // it already holds a record, createSettings leaves it as is.
            createSettings();
        }
        System.out.println("Game.loadSettings() - out");
    }
    
    /**
     * Writes the current values over record 1 of store "A", which loadSettings or createSettings
     * must already have made; errors, such as a missing store, are ignored.
     */
    static void saveSettings() {
        System.out.println("Game.saveSettings() - in");
        try {
            rs = RecordStore.openRecordStore("A", false); // No create if necessary
            final ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            final DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            dataoutputstream.writeBoolean(SoundManager.soundEnabled);
            dataoutputstream.writeByte(SoundManager.volume);
            dataoutputstream.writeBoolean(SoundManager.vibrationEnabled);
            for (int i = 0; i < 6; i++) {
                dataoutputstream.writeBoolean(MainCanvas.levelUnlocked[i]);
            }
            rs.setRecord(1, bytearrayoutputstream.toByteArray(), 0,
                    bytearrayoutputstream.toByteArray().length);
            rs.closeRecordStore();
        } catch (Exception ex) {
        }
        System.out.println("Game.saveSettings() - out");
    }  
    
    /* ========================= USER INTERFACE ============================= */

    public final void paintBackground(final Graphics graphics) {
        // Resets the clip to the whole screen first, because a caller may have left a narrower
        // one. The black fill shows around a background image smaller than the screen.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (AssetLoader.background != null) {
            graphics.drawImage(AssetLoader.background, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        }        
        final int top = 20;
        // Grid height example: with a 160-pixel screen, 20-pixel buttons and 16-pixel tiles,
        // areaHeight = 160 - 20 - 30 = 110. Since 110 % 20 = 10 is at least 8, one extra tile row
        // is added, and drawGrid gets 5 * 20 + 16 = 116.
        final int areaHeight = screenHeight - top - ((AssetLoader.buttonHeight * 3) / 2);
        final int extraHeight = ((areaHeight % AssetLoader.buttonHeight < AssetLoader.tileHeight / 2) ? 0
                : AssetLoader.tileHeight);
		int rows = areaHeight / AssetLoader.buttonHeight;
		UiRenderer.drawGrid(graphics, top, rows * AssetLoader.buttonHeight + extraHeight);
    }

    /**
     * Leaves the graphics colour white, so text the caller draws straight after appears white on
     * the filled button.
     */
    public final void drawButton(final Graphics g, final int x, final int y, final int w, final int h) {
        g.setColor(0x792515);  // Background color
        g.fillRect(x + 1, y + 2, w, h - 3);
        g.setColor(0xffffff); // Border color
        g.drawRect(x, y + 1, w - 1, h - 2);
        g.setColor(0xffffff); // Text color
    }

    /**
     * Saves the caller's clip, widens it horizontally for the highlight, and restores it at the
     * end. For the row text the caller draws next, the colour is left black on a selected row and
     * yellow otherwise.
     */
    public final void drawListRow(final Graphics g, final int y, final int height, final boolean selected) {
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipWidth = g.getClipWidth();
        final int clipHeight = g.getClipHeight();
        int columns = (GomokuMidlet.screenWidth % AssetLoader.tileWidth == 0 ? ((GomokuMidlet.screenWidth / AssetLoader.tileWidth) - 1)
                : (GomokuMidlet.screenWidth / AssetLoader.tileWidth));
        final int x = ((GomokuMidlet.screenWidth - (AssetLoader.tileWidth * columns)) / 2) + (AssetLoader.tileWidth / 3);
        // The clip spans one full screen width starting at -x, where x is the row inset, and keeps
        // the caller's vertical range.
        g.setClip(-x, clipY, GomokuMidlet.screenWidth, clipHeight);
        if (selected) {
            int frame = 0;
            // Uses one button width fewer than fit the screen, then centres them. With one tile
            // only frame 0 is used, with two the frames are 0 and 2, and any tiles between get
            // frame 1.
            final int tiles = GomokuMidlet.screenWidth / AssetLoader.buttonWidth - 1;
            final int left = (GomokuMidlet.screenWidth - tiles * AssetLoader.buttonWidth) / 2;
            // Subtracting x places the sprites in the same shifted coordinates as the clip; rowY
            // centres the button height within the row height.
            final int rowX = left - x;
            final int rowY = y + (height - AssetLoader.buttonHeight) / 2;
            for (int i = 0; i < tiles; ++i) {
                if (i == 0) {
                    frame = 0;
                } else if (i == tiles - 1) {
                    frame = 2;
                } else {
                    frame = 1;
                }
                AssetLoader.boardSprites[1].setFrame(frame);
                AssetLoader.boardSprites[1].setPosition(rowX + i * AssetLoader.buttonWidth, rowY);
                AssetLoader.boardSprites[1].paint(g);
            }
            g.setColor(0);
        } else {
            g.setColor(0xFFD900);
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final void showMenu() {
        showScreen(1);
    }

    public final void drawLeftButton(final Graphics g, final String s) {
        UiRenderer.drawSideButton(g, s, true);
    }

    public final void drawRightButton(final Graphics g, final String s) {
        UiRenderer.drawSideButton(g, s, false);
    }    
    
}
