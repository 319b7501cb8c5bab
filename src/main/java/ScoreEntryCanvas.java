/*
 * Shows a nine-row high-score table with a keypad form for name and password, keeps the table in a
 * record store, and exchanges entries with a remote score service over HTTP. screenState drives
 * everything: keyPressed reads keys for the current state, and setState switches state, fills the
 * message lines and starts or stops the thread whose run loop redraws through render. Each table
 * lives in seven parallel [table][9] arrays sorted by points, written by insertRow, loadScores and
 * syncScores. Requests are comma-joined queries passed through xorEncode and toHex and appended to
 * serviceUrl; static helpers let outside thread classes send them and read the live fields.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

// ! Also score table.
public final class ScoreEntryCanvas extends GameCanvas implements Runnable {

    //----------------------------------------
    //------- Fields -------------------------
    //----------------------------------------
    private Graphics            canvasGraphics      = null;
    
    /**
     * The running redraw thread; run keeps looping only while this field still refers to it, so
     * replacing it or setting it to null ends the old loop.
     */
    private Thread              thread              = null;
    private Font                font                = null;
    
    /**
     * Wrapped lines of the current message, built by setState and drawn centred by drawMessage.
     */
    private Vector              messageLines        = null;
    private GomokuMidlet ui               = null;
    
    private StringBuffer        nameInput           = new StringBuffer();
    private StringBuffer        passInput           = new StringBuffer();
    
    /**
     * Toggled every 500 ms by run in the form states to make the caret blink.
     */
    private boolean             cursorVisible       = false;
    
    /**
     * Letters cycled by the last digit key, e.g. "ABC2" for key 2; empty until a digit is pressed.
     */
    private String              keyLetters          = null;
    
    private String              gameId              = null;
    
    /**
     * Active form field: 0 is the name box, 1 the password box.
     */
    private int                 inputField          = 0;
    /**
     * Index of the table shown and edited; every array access and the record store name use it,
     * and it stays within 0 to tableCount - 1.
     */
    private int                 tableIndex          = 0;
    /**
     * Characters typed in the active field, at most 8; the caret is always at the end, so this
     * doubles as the length used when deleting and overwriting.
     */
    private int                 caretPos            = 0;
    
    /**
     * Highlighted table row, 0 to 8; insertRow moves it onto a newly inserted entry.
     */
    private int                 selectedRow         = 0;
    /**
     * Position inside keyLetters for the multi-tap cycle; reset to 0 whenever a new character is
     * appended.
     */
    private int                 letterIndex         = 0;
    
    private int                 tableCount          = 0;
    
    /**
     * Soft key codes are stored as absolute values because every comparison uses
     * Math.abs(keyCode), so a device reporting them as negative still matches.
     */
    private int                 okKeyCode           = 0;
    private int                 backKeyCode         = 0;
    
    /**
     * Height of an input box: the font height plus 6.
     */
    private int                 lineHeight          = 0;
    
    public int                 nameLabelY         = 0;
    private int                 nameLabelX         = 0;
    public int                 nameLabelColor     = 0;
    public int                 nameBoxY           = 0;
    private int                 nameBoxX           = 0;
    private int                 nameBoxWidth       = 0;
    
    private int                 passLabelY         = 0;
    private int                 passLabelX         = 0;
    public int                 passLabelColor     = 0;
    private int                 passBoxY           = 0;
    private int                 passBoxX           = 0;
    private int                 passBoxWidth       = 0;
    
    /**
     * State: 0 name entry, 1 name and password entry, 2 table, 3, 5 and 8 message with moving bar,
     * 4, 6 and 7 message only.
     */
    private int                 screenState         = 0;
    private int                 canvasWidth         = 0;
    private int                 canvasHeight        = 0;
    /**
     * Pixel offset of the moving bar pattern, cycled from 0 to 2 * cellSize - 1 by run.
     */
    private int                 animFrame           = 0;
    
    private int                 barX                = 0;
    private int                 barY                = 0;
    private int                 barWidth            = 0;
    
    private int                 barColor            = 0xFFFFFF;
    /**
     * Side of one bar cell, a multiple of 5 set in the constructor.
     */
    private int                 cellSize            = 0;
    
    /**
     * Rectangle of the table list on screen, used for translation and clipping in render.
     */
    private int                 listOffsetX         = 0;
    private int                 listOffsetY         = 0;
    private int                 listWidth           = 0;
    private int                 listHeight          = 0;
    
    /**
     * Set to 0 by addScore, which makes the table's left button read OK instead of Back; starts
     * from initialMode.
     */
    private int                 confirmMode         = 0;
    /**
     * Time of the last digit press; a repeated digit within 500 ms cycles the last letter instead
     * of adding one, and 0 forces the next digit to add a character.
     */
    private long                lastKeyTime         = 0L;
    
    /**
     * Per table and row: the number the service returns for an entry, -1 when none;
     * findRowByServerId matches rows by it.
     */
    private int                 scores              [][];
    /**
     * Rank shown for each row; -1 means unknown, which render leaves blank and syncScores asks the
     * service to fill.
     */
    private int                 ranks               [][];
    /**
     * True for rows entered on this device through addScore, false for defaults and rows fetched
     * by syncScores; insertRow and canInsertScore cap these local rows at three.
     */
    private boolean             filled              [][];
    /**
     * False for local rows not yet sent; chooses between Send and Synch on the table's right
     * button.
     */
    private boolean             uploaded            [][];
    private String              names               [][];
    private String              passwords           [][];
    /**
     * Row points, kept in descending order so findInsertIndex can stop at the first lower value;
     * defaults run from 450 down to 50 in steps of 50.
     */
    private int                 points              [][];
    
    /**
     * Last name entered, saved with the table and offered as the default name for the next new
     * score.
     */
    private static String       pendingName         = "";
    private static int          spareCounter        = 0;
    private static int          initialMode         = 1;
    

    private static String       serviceUrl          = "http://www.scoreservice.example/scoreservice.php?a=";
    private static String       okResponsePrefix = "ss:OK";
    private static String       errorResponsePrefix = "ss:ER";
    
    /**
     * Record id per table in the record store, -1 until saveScores adds the first record.
     */
    private int                 recordIds[];

    /**
     * Counts the local rows of the current table.
     */
    private int countFilled() {
        int total = 0;
        for (int i = 8; i >= 0; i--) {
            if (filled[tableIndex][i])
                total++;
        }
        return total;
    }

    /**
     * A score qualifies when it beats the last row or fewer than three local rows exist, and it
     * must be positive; e.g. 30 points against a last row of 50 still qualifies while only two
     * local rows exist, because insertRow can then drop a fetched row to make space.
     */
    public final boolean canInsertScore(int points) {
        boolean hasRoom = false;
        if (this.points[tableIndex][8] < points)
            hasRoom = true;
        if (countFilled() < 3)
            hasRoom = true;
        return hasRoom && points > 0;
    }

    //----------------------------------------
    //------- Contructors ----------------------
    //----------------------------------------
    public ScoreEntryCanvas(String gameId, GomokuMidlet ui, Font font,
            int okKeyCode, int backKeyCode, int mode, int tableX, int tableY,
            int tableWidth, int tableHeight, int screenWidth, int screenHeight) {
        // false keeps key events flowing to keyPressed instead of leaving keys only to
        // getKeyStates.
        super(false);
        setFullScreenMode(true);

        this.gameId = gameId;
        this.ui = ui;
        this.font = font;
        screenState = 2;
        tableCount = 1;
        listOffsetX = tableX;
        listOffsetY = tableY;
        listWidth = tableWidth;
        listHeight = tableHeight;
        canvasWidth = screenWidth;
        canvasHeight = screenHeight;
        confirmMode = initialMode;

        this.okKeyCode = Math.abs(okKeyCode);
        this.backKeyCode = Math.abs(backKeyCode);

        keyLetters = "";
        // Integer division rounds the width down to a multiple of 50 first, e.g. 176 gives 176 /
        // 50 = 3, then 15.
        cellSize = getWidth() / 50 * 5;
        recordIds = new int[tableCount];

        scores = new int[tableCount][9];
        ranks = new int[tableCount][9];
        filled = new boolean[tableCount][9];
        uploaded = new boolean[tableCount][9];
        names = new String[tableCount][9];
        passwords = new String[tableCount][9];
        points = new int[tableCount][9];

        // Defaults: every row is a placeholder with points 450 to 50, not local and marked as
        // sent, so it offers Synch rather than Send.
        for (int t = 0; t < tableCount; t++) {
            recordIds[t] = -1;
            for (int i = 0; i < 9; i++) {
                scores[t][i] = -1;
                ranks[t][i] = i + 1;
                names[t][i] = "Player";
                passwords[t][i] = "";
                points[t][i] = (9 - i) * 50;
                filled[t][i] = false;
                uploaded[t][i] = true;
            }
        }

        // Runs after the defaults are in place, because on any read failure loadScores writes the
        // current arrays back as the stored table.
        loadScores();

        tableIndex = 0;
        // With a font height of 12, lineHeight is 18, the name box starts at 12 and the password
        // box at 42, so the form ends at 60.
        lineHeight = font.getHeight() + 6;
        setNameX(10);
        setNameY(0);
        setPassX(10);
        setPassY(nameBoxY + lineHeight);

        int bottomY = passBoxY + lineHeight;
        // When the form ends above the table area's bottom, the free space is split in three to
        // spread out the fields; e.g. a bottom of 150 and a form end of 60 give step 30, the name
        // label at 30 and the password label at 30 * 2 + 18 + 12 = 90.
        if (bottomY < tableY + tableHeight) {
            int step = (tableY + tableHeight - bottomY) / 3;
            setNameY(step);
            setPassY(step * 2 + lineHeight + font.getHeight());
        }

        nameLabelColor = 0xFFFFFF;
        // Both boxes keep the same margin on each side of the table width.
        nameBoxWidth = tableWidth - 2 * nameBoxX;
        passLabelColor = 0xFFFFFF;
        passBoxWidth = tableWidth - 2 * passBoxX;

        // The progress bar is inset one cell from each side and sits two cells plus 2 px above the
        // bottom.
        barX = cellSize + 2;
        barY = screenHeight - (cellSize << 1) - 2;
        barWidth = screenWidth - (cellSize << 1) - 4;
    }

    /**
     * Adds a qualifying score as a local, unsent row named after pendingName, then opens name
     * entry on it; canInsertScore guarantees insertRow finds a slot, so selectedRow ends on the
     * new row, and setState(0) starts the caret blink thread first.
     */
    public final void addScore(int points) {
        if (canInsertScore(points)) {
            setState(0);
            insertRow(-1, pendingName, "", points, true, false);
            beginEdit(names[tableIndex][selectedRow],
                    passwords[tableIndex][selectedRow], 0);
            confirmMode = 0;
        }
    }

    /**
     * Draws the current state in one pass and ends with flushGraphics; both keyPressed and the run
     * loop call it.
     */
    public final void render() {
        canvasGraphics = getGraphics();
        switch (screenState) {
        case 0:
        case 1:
            ui.paintBackground(canvasGraphics);
            canvasGraphics.setFont(font);
            boolean nameActive = inputField == 0;
            canvasGraphics.setColor(nameLabelColor);
            canvasGraphics.drawString(GomokuMidlet.strings.lookup("SC_ENTER_NAME"),
                    nameLabelX, nameLabelY, Graphics.TOP | Graphics.LEFT);
            ui.drawButton(canvasGraphics, nameBoxX, nameBoxY, nameBoxWidth,
                    lineHeight);
            canvasGraphics.drawString(nameInput.toString(), nameBoxX + 3,
                    nameBoxY + 3, Graphics.TOP | Graphics.LEFT);
            if (nameActive && cursorVisible) {
                int caretX = nameBoxX + 3 + font.stringWidth(nameInput.toString());
                canvasGraphics.drawLine(caretX, nameBoxY + 3, caretX,
                        nameBoxY + 3 + font.getHeight());
            }
            if (screenState == 1) {
                canvasGraphics.setFont(font);
                boolean passActive = inputField == 1;
                canvasGraphics.setColor(passLabelColor);
                canvasGraphics.drawString(GomokuMidlet.strings.lookup("SC_ENTER_PASS"),
                        passLabelX, passLabelY, Graphics.TOP | Graphics.LEFT);
                ui.drawButton(canvasGraphics, passBoxX, passBoxY,
                        passBoxWidth, lineHeight);
                canvasGraphics.drawString(passInput.toString(), passBoxX + 3,
                        passBoxY + 3, Graphics.TOP | Graphics.LEFT);
                if (passActive && cursorVisible) {
                    int caretX = passBoxX + 3 + font.stringWidth(passInput.toString());
                    canvasGraphics.drawLine(caretX, passBoxY + 3, caretX,
                            passBoxY + 3 + font.getHeight());
                }
            }
            ui.drawLeftButton(canvasGraphics, GomokuMidlet.strings.lookup("SC_OK"));
            // The right button reads Back when the field is empty and Clear otherwise, matching
            // keyPressed, where the back key leaves the form only at caretPos 0.
            String rightText = caretPos == 0 ? GomokuMidlet.strings.lookup("SC_BACK")
                    : GomokuMidlet.strings.lookup("SC_CLEAR");
            ui.drawRightButton(canvasGraphics, rightText);
            break;

        case 2:
            ui.paintBackground(canvasGraphics);
            int rowHeight = 6 + font.getHeight();
            // The rank column is wide enough for three digits plus 3 px padding on each side.
            int rankWidth = 3 + font.stringWidth("999") + 3;
            int scrollY = 0;
            // Scroll the list so the selected row stays visible.
            if (rowHeight * (selectedRow + 1) > listHeight)
                scrollY = listHeight - rowHeight * (selectedRow + 1);
            // E.g. rowHeight 18, listHeight 100 and selectedRow 6 give 126 > 100, so scrollY is
            // -26 and the list moves up by 26 px; the clip uses -scrollY so it still covers the
            // list area on screen.
            canvasGraphics.translate(listOffsetX, listOffsetY + scrollY);
            canvasGraphics.setFont(font);
            canvasGraphics.setClip(0, -scrollY, listWidth, listHeight);
            // gapShown lets only the first gap become a "..." row; gapSelected remembers whether
            // the selection sits on it, which forces the right button to Synch.
            boolean gapShown = false;
            boolean gapSelected = false;
            int scoreRight = listWidth - 3 - 3;
            for (int i = 0; i < 9; i++) {
                int rowY = rowHeight * i;
                // The first gap between ranks is drawn as a "..." row.
                if (gapShown || i >= 8
                        || ranks[tableIndex][i + 1] != -1
                        && ranks[tableIndex][i + 1] <= ranks[tableIndex][i] + 1) {
                    ui.drawListRow(canvasGraphics, rowHeight * i, rowHeight,
                            i == selectedRow);
                    String scoreText = String.valueOf(points[tableIndex][i]);
                    int scoreWidth = font.stringWidth(scoreText);
                    if (ranks[tableIndex][i] != -1) {
                        canvasGraphics.drawString(
                                String.valueOf(ranks[tableIndex][i]),
                                rankWidth - 3, rowY + 3, Graphics.TOP | Graphics.RIGHT);
                    }
                    String fullName = names[tableIndex][i];
                    // The name gets the space left between the rank column and the right-aligned
                    // score.
                    int maxNameWidth = scoreRight - scoreWidth - rankWidth;
                    int nameLength = fullName.length();
                    String shownName;
                    int cut = 0;
                    // Shorten the name and append "..." until it fits.
                    while (true) {
                        // If even one character plus "..." is too wide, up to the first three
                        // characters are shown as they are; e.g. "Alexander" tries "Alexander",
                        // then "Alexande...", "Alexand..." and so on.
                        if (cut >= nameLength) {
                            shownName = fullName.substring(0,
                                    nameLength < 3 ? nameLength : 3);
                            break;
                        }
                        String candidate = fullName.substring(0, nameLength - cut);
                        if (cut > 0)
                            candidate = candidate.concat("...");
                        if (font.stringWidth(candidate) < maxNameWidth) {
                            shownName = candidate;
                            break;
                        }
                        cut++;
                    }
                    canvasGraphics.drawString(shownName, rankWidth, rowY + 3, Graphics.TOP | Graphics.LEFT);
                    canvasGraphics.drawString(scoreText, scoreRight, rowY + 3, Graphics.TOP | Graphics.RIGHT);
                } else {
                    // The row itself is replaced, so its name, rank and score are not shown.
                    ui.drawListRow(canvasGraphics, rowY, rowHeight,
                            i == selectedRow);
                    canvasGraphics.drawString("...", rankWidth, rowY + 3, Graphics.TOP | Graphics.LEFT);
                    gapShown = true;
                    gapSelected = i == selectedRow;
                }
            }
            // Undoes the translation and clip so the soft buttons are drawn in screen coordinates.
            canvasGraphics.translate(-listOffsetX, -listOffsetY - scrollY);
            canvasGraphics.setClip(0, 0, canvasWidth, canvasHeight);
            String leftText = GomokuMidlet.strings.lookup("SC_BACK");
            if (confirmMode == 0)
                leftText = GomokuMidlet.strings.lookup("SC_OK");
            ui.drawLeftButton(canvasGraphics, leftText);
            ui.drawRightButton(canvasGraphics,
                    !uploaded[tableIndex][selectedRow] && !gapSelected
                            ? GomokuMidlet.strings.lookup("SC_SEND")
                            : GomokuMidlet.strings.lookup("SC_SYNCH"));
            break;

        case 3:
        case 5:
        case 8:
            ui.paintBackground(canvasGraphics);
            drawMessage(canvasGraphics);

            // Only the bar rectangle is painted; every other cell is filled, shifted right by
            // animFrame, and the loop runs canvasWidth / cellSize + 1 times so shifted cells still
            // reach the right edge.
            canvasGraphics.setClip(barX, barY, barWidth, cellSize);
            boolean flag = true;
            canvasGraphics.setColor(barColor);
            for (int i = 0; i <= canvasWidth / cellSize; i++) {
                if (flag) {
                    canvasGraphics.fillRect(
                            cellSize * i + animFrame, barY, cellSize,
                            cellSize);
                }
                flag = !flag;
            }
            break;

        case 4:
        case 6:
        case 7:
            ui.paintBackground(canvasGraphics);
            drawMessage(canvasGraphics);
            break;
        }
        flushGraphics();
    }

    /**
     * Centres the lines vertically and each line horizontally; e.g. a canvas 200 high with three
     * 12-pixel lines starts at 100 - 18 = 82.
     */
    private void drawMessage(Graphics gfx) {
        int y = (canvasHeight >> 1)
                - (messageLines.size() * font.getHeight() >> 1);
        gfx.setFont(font);
        for (int i = 0; i < messageLines.size(); i++) {
            gfx.drawString((String) messageLines.elementAt(i),
                    canvasWidth >> 1, y, Graphics.HCENTER | Graphics.TOP);
            y += font.getHeight();
        }
    }

    /**
     * The label Y is the anchor; the box sits one font height below it.
     */
    public final void setNameY(int labelY) {
        nameLabelY = labelY;
        nameBoxY = nameLabelY + font.getHeight();
    }

    /**
     * The box X is the anchor; the label is indented 3 px inside it.
     */
    public final void setNameX(int labelX) {
        nameBoxX = labelX;
        nameLabelX = nameBoxX + 3;
    }

    /**
     * Same layout rule as setNameY and setNameX, for the password field.
     */
    public final void setPassY(int labelY) {
        passLabelY = labelY;
        passBoxY = passLabelY + font.getHeight();
    }

    public final void setPassX(int labelX) {
        passBoxX = labelX;
        passLabelX = passBoxX + 3;
    }

    /**
     * Handles one key press for the current state; states 3, 5 and 8 have no case, so keys are
     * ignored while they are shown.
     */
    protected final void keyPressed(int keyCode) {
        switch (screenState) {
        case 0:
        case 1:
            boolean isDigit = true;
            // Multi-tap: a digit maps to its letter group, and a key different from the previous
            // one resets lastKeyTime so it starts a new character.
            String oldLetters = keyLetters;
            switch (keyCode) {
            case Canvas.KEY_NUM0:
                keyLetters = "0";
                break;
            case Canvas.KEY_NUM1:
                keyLetters = "1";
                break;
            case Canvas.KEY_NUM2:
                keyLetters = "ABC2";
                break;
            case Canvas.KEY_NUM3:
                keyLetters = "DEF3";
                break;
            case Canvas.KEY_NUM4:
                keyLetters = "GHI4";
                break;
            case Canvas.KEY_NUM5:
                keyLetters = "JKL5";
                break;
            case Canvas.KEY_NUM6:
                keyLetters = "MNO6";
                break;
            case Canvas.KEY_NUM7:
                keyLetters = "PQRS7";
                break;
            case Canvas.KEY_NUM8:
                keyLetters = "TUV8";
                break;
            case Canvas.KEY_NUM9:
                keyLetters = "WXYZ9";
                break;
            default:
                isDigit = false;
                lastKeyTime = 0L;
                break;
            }
            if (!oldLetters.equals(keyLetters))
                lastKeyTime = 0L;

            // A new character is added once 500 ms have passed since the last digit or the timer
            // was reset; otherwise the same key advances the letter. E.g. pressing 2 three times
            // quickly gives A, then B, then C in one position, and a fourth press gives 2.
            if (lastKeyTime + 500L < System.currentTimeMillis()) {
                if (isDigit) {
                    cycleLetter(inputField, true);
                } else {
                    // Soft keys are kept away from getGameAction so a soft key code is never read
                    // as a direction.
                    int gameKey = 9999;
                    if (Math.abs(keyCode) == okKeyCode
                            || Math.abs(keyCode) == backKeyCode)
                        gameKey = 9999;
                    else
                        gameKey = getGameAction(keyCode);
                    // Back on an empty field returns to the table without saving anything.
                    if (caretPos == 0 && Math.abs(keyCode) == backKeyCode) {
                        setState(2);
                        render();
                    } else if ((caretPos == 0 && gameKey == Canvas.LEFT)
                            || Math.abs(keyCode) == backKeyCode) {
                        // Otherwise the back key removes the character before the caret, in the
                        // active field only.
                        switch (inputField) {
                        case 0:
                            if (caretPos > 0) {
                                caretPos--;
                                nameInput.deleteCharAt(caretPos);
                            }
                            break;
                        case 1:
                            if (caretPos > 0) {
                                caretPos--;
                                passInput.deleteCharAt(caretPos);
                            }
                            break;
                        }
                    } else if (gameKey == Canvas.DOWN) {
                        // Down and Up switch fields only in state 1; beginEdit rebuilds the
                        // buffers and puts caretPos at the end of the new field.
                        if (screenState == 1 && inputField == 0) {
                            beginEdit(nameInput.toString(),
                                    passInput.toString(), 1);
                        }
                    } else if (gameKey == Canvas.UP) {
                        if (screenState == 1 && inputField == 1) {
                            beginEdit(nameInput.toString(),
                                    passInput.toString(), 0);
                        }
                    } else if (Math.abs(keyCode) == okKeyCode) {
                        // In state 1 the row's stored name, not the typed one, becomes
                        // pendingName, and the typed credentials go to a TurnThread.
                        if (screenState == 1) {
                            pendingName = names[tableIndex][selectedRow];
                            startVerify();
                        } else {
                            // In state 0 the typed name replaces the row's name and becomes
                            // pendingName, and the table is saved before the table view returns.
                            screenState = -1;
                            names[tableIndex][selectedRow] = nameInput
                                    .toString();
                            pendingName = names[tableIndex][selectedRow];
                            saveScores();
                            setState(2);
                            render();
                        }
                    }
                }
            } else {
                // Same key within 500 ms: letterIndex wraps at the end of the group and the last
                // character is overwritten.
                letterIndex++;
                if (letterIndex == keyLetters.length())
                    letterIndex = 0;
                cycleLetter(inputField, false);
            }
            render();
            // The timestamp is taken after drawing and only for digits, so other keys never open a
            // multi-tap window.
            if (isDigit)
                lastKeyTime = System.currentTimeMillis();
            return;

        case 2:
            int gameKeyMenu = 9999;
            if (Math.abs(keyCode) == okKeyCode
                    || Math.abs(keyCode) == backKeyCode)
                gameKeyMenu = 9999;
            else
                gameKeyMenu = getGameAction(keyCode);
            // In the table the back soft key is the Send/Synch action; synchAllowed marks a row
            // with a known rank directly above a row of unknown rank, which synchronises instead
            // of sending.
            if (Math.abs(keyCode) == backKeyCode) {
                boolean synchAllowed = false;
                if (selectedRow < 8 && ranks[tableIndex][selectedRow] != -1
                        && ranks[tableIndex][selectedRow + 1] == -1)
                    synchAllowed = true;
                if (!uploaded[tableIndex][selectedRow] && !synchAllowed) {
                    // With no stored password, local rows of the same name are searched: if all of
                    // them that have a password share one, it is reused; none, or conflicting ones
                    // such as "x" and "y", lead to the password prompt in state 4.
                    if (passwords[tableIndex][selectedRow].equals("")) {
                        String targetName = names[tableIndex][selectedRow];
                        String foundPass = null;
                        for (int i = 0; i < 9; i++) {
                            if (filled[tableIndex][i]
                                    && names[tableIndex][i].equals(targetName)
                                    && !passwords[tableIndex][i].equals("")) {
                                if (foundPass == null
                                        || foundPass
                                                .equals(passwords[tableIndex][i])) {
                                    foundPass = passwords[tableIndex][i];
                                } else {
                                    foundPass = null;
                                    break;
                                }
                            }
                        }
                        if (foundPass != null && !foundPass.equals("")) {
                            passwords[tableIndex][selectedRow] = foundPass;
                            nameInput = new StringBuffer(
                                    names[tableIndex][selectedRow]);
                            passInput = new StringBuffer(
                                    passwords[tableIndex][selectedRow]);
                            startVerify();
                        } else {
                            setState(4);
                            render();
                        }
                    } else {
                        // A stored password goes to verification together with the row's name.
                        nameInput = new StringBuffer(
                                names[tableIndex][selectedRow]);
                        passInput = new StringBuffer(
                                passwords[tableIndex][selectedRow]);
                        startVerify();
                    }
                } else {
                    // Rows already sent synchronise: state 8 shows its message and moving bar
                    // while a LoaderThread started with this canvas runs.
                    setState(8);
                    LoaderThread myLoader = new LoaderThread(this);
                    myLoader.start();
                }
            } else if (Math.abs(keyCode) == okKeyCode) {
                ui.showMenu();
            } else if (gameKeyMenu == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
                // The selection moves one row with Down or 8 and with Up or 2, kept within rows 0
                // to 8.
                if (selectedRow < 8) {
                    selectedRow++;
                    render();
                }
            } else if (gameKeyMenu == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
                if (selectedRow > 0) {
                    selectedRow--;
                    render();
                }
            } else if (gameKeyMenu == Canvas.LEFT) {
                // Left and Right switch tables, kept within 0 to tableCount - 1.
                if (tableIndex > 0) {
                    tableIndex--;
                    render();
                }
            } else if (gameKeyMenu == Canvas.RIGHT && tableIndex < tableCount - 1) {
                tableIndex++;
                render();
            }
            return;

        case 4:
            // Any key on the password prompt opens the two-field form on the selected row,
            // starting in the password field.
            setState(1);
            beginEdit(names[tableIndex][selectedRow],
                    passwords[tableIndex][selectedRow], 1);
            render();
            return;

        case 6:
            // Any key after a connection error returns to the table.
            setState(2);
            render();
            return;

        case 7:
            // Any key after a wrong password shows the password prompt again.
            setState(4);
            render();
            return;
        }
    }

    /**
     * Loads both fields into fresh buffers and puts the caret at the end of the chosen one;
     * caretPos only tracks that field, so every field switch goes through here.
     */
    private void beginEdit(String name, String password, int field) {
        nameInput = new StringBuffer(name);
        passInput = new StringBuffer(password);
        inputField = field;
        letterIndex = 0;
        if (inputField == 0)
            caretPos = nameInput.length();
        else
            caretPos = passInput.length();
    }

    /**
     * Each call starts a new TurnThread bound to this canvas; nothing here waits for it or keeps a
     * reference.
     */
    private void startVerify() {
        TurnThread checker = new TurnThread(this);
        checker.start();
    }

    /**
     * Appends the current letter only when asked and the caret is below 8, which caps a field at 8
     * characters; otherwise it overwrites the character before the caret, so a digit on a full
     * field replaces the last character.
     */
    private void cycleLetter(int field, boolean append) {
        boolean addChar = false;
        if (append && caretPos < 8) {
            addChar = true;
            caretPos++;
            letterIndex = 0;
        }

        switch (field) {
        case 0:
            if (addChar)
                nameInput.append(keyLetters.charAt(letterIndex));
            else
                nameInput.setCharAt(caretPos - 1,
                        keyLetters.charAt(letterIndex));
            return;
        case 1:
            if (addChar)
                passInput.append(keyLetters.charAt(letterIndex));
            else
                passInput.setCharAt(caretPos - 1,
                        keyLetters.charAt(letterIndex));
            break;
        }
    }

    /**
     * Redraws, then paces itself by state: in the form states it toggles the caret every 500 ms,
     * and in the bar states it moves animFrame by one pixel every 100 ms, wrapping after two
     * cells.
     */
    public final void run() {
        while (thread == Thread.currentThread()) {
            Thread.yield();
            render();

            switch (screenState) {
            case 0:
            case 1:
                cursorVisible = !cursorVisible;
                try {
                    Thread.sleep(500L);
                } catch (Exception e) {
                }
                break;
            case 3:
            case 5:
            case 8:
                animFrame++;
                if (animFrame == (cellSize << 1))
                    animFrame = 0;
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {
                }
                break;
            }
        }
    }

    /**
     * Stops the redraw loop when the canvas is hidden, except during verification in state 3,
     * whose thread keeps running; showNotify skips the restart in that same state.
     */
    protected final void hideNotify() {
        if (screenState == 3)
            return;
        thread = null;
    }

    /**
     * Re-enters the current state to rebuild its message and restart the thread that hideNotify
     * stopped.
     */
    protected final void showNotify() {
        if (screenState == 3)
            return;
        setState(screenState);
    }

    /**
     * States 0, 1, 3, 5 and 8 start a fresh redraw thread, and the old one exits because thread no
     * longer refers to it; states 2, 4, 6, 7 and any other value end by clearing thread, so they
     * are redrawn only from key handling.
     */
    private void setState(int state) {
        screenState = state;
        switch (screenState) {
        case 0:
        case 1:
            thread = new Thread(this);
            thread.start();
            return;

        case 3:
            // Messages are wrapped to the canvas width minus 10 px on each side.
            messageLines = wrapText(GomokuMidlet.strings.lookup("SC_VERIFICATION")
                    .toCharArray(), font, canvasWidth - 20);
            thread = new Thread(this);
            thread.start();
            return;

        case 4:
            messageLines = wrapText(GomokuMidlet.strings.lookup("SC_PASS_FOR_USER")
                    .toCharArray(), font, canvasWidth - 20);
            break;

        case 5:
            messageLines = wrapText(GomokuMidlet.strings.lookup("SC_SEND")
                    .toCharArray(), font, canvasWidth - 20);
            thread = new Thread(this);
            thread.start();
            return;

        case 6:
            messageLines = wrapText(GomokuMidlet.strings.lookup("SC_CONNECTION_ERR")
                    .toCharArray(), font, canvasWidth - 20);
            break;

        case 7:
            messageLines = wrapText(GomokuMidlet.strings.lookup("SC_WRONG_PASS")
                    .toCharArray(), font, canvasWidth - 20);
            break;

        case 8:
            // The synchronising message is kept as a single unwrapped line.
            messageLines = new Vector();
            messageLines.addElement(GomokuMidlet.strings
                    .lookup("SC_SYNCRONIZING"));
            thread = new Thread(this);
            thread.start();
            return;
        }
        thread = null;
    }

    /**
     * Breaks text at spaces and newlines so each line measures under maxWidth, with lastSpace
     * holding the latest break that still fitted.
     */
    private static Vector wrapText(char[] chars, Font font, int maxWidth) {
        Vector lines = new Vector();
        int length = chars.length;
        int lineStart = 0;
        int lastSpace = 0;
        for (int i = 0; i < length; i++) {
            if (chars[i] != ' ' && chars[i] != '\n')
                continue;
            // If the text up to this break fits, a newline ends the line here and a space becomes
            // the new candidate break; otherwise the line ends at lastSpace, and a newline is
            // scanned again against the new line.
            if (font.charsWidth(chars, lineStart, i - lineStart) < maxWidth) {
                if (chars[i] == '\n') {
                    lines.addElement(new String(chars, lineStart, i - lineStart));
                    lineStart = i + 1;
                    lastSpace = i + 1;
                } else {
                    lastSpace = i;
                }
            } else {
                lines.addElement(new String(chars, lineStart, lastSpace
                        - lineStart));
                lineStart = lastSpace + 1;
                lastSpace = i;
                if (chars[i] == '\n')
                    i--;
            }
        }
        // The tail becomes one line if it fits, else it is split once more at lastSpace; e.g. with
        // 6 px characters and maxWidth 32, "aa bb cc" keeps lastSpace 5 after "aa bb" (30 px), and
        // the 48 px tail becomes "aa bb" and "cc".
        if (lineStart < length) {
            if (font.charsWidth(chars, lineStart, chars.length - lineStart) < maxWidth) {
                lines.addElement(new String(chars, lineStart, length
                        - lineStart));
            } else {
                lines.addElement(new String(chars, lineStart, lastSpace
                        - lineStart));
                lines.addElement(new String(chars, lastSpace + 1, chars.length
                        - lastSpace - 1));
            }
        }
        return lines;
    }

    /**
     * Sends the row as add,name,password,gameKey,points and returns 0 on an OK reply, 1 on any
     * other reply that is not an error, and -1 when the request fails or the reply starts with the
     * error prefix; keypad entry only produces letters and digits, so typed names and passwords
     * add no commas.
     */
    private int uploadEntry(int rowIndex) {
        StringBuffer url = new StringBuffer();
        url.append(serviceUrl);

        StringBuffer query = new StringBuffer();
        query.append("add,");
        query.append(names[tableIndex][rowIndex]);
        query.append(",");
        query.append(passwords[tableIndex][rowIndex]);
        query.append(",");
        query.append(getGameKey());
        query.append(",");
        query.append(String.valueOf(points[tableIndex][rowIndex]));

        url.append(toHex(xorEncode(query.toString().toCharArray())));

        String reply = httpGet(url.toString(), true);
        if (reply != null && !reply.startsWith(errorResponsePrefix)) {
            if (reply.startsWith(okResponsePrefix)) {
                // The number after the OK prefix is stored in scores for selectedRow; if it does
                // not parse, the old value stays and 0 is still returned.
                try {
                    scores[tableIndex][selectedRow] = Integer.parseInt(reply
                            .substring(okResponsePrefix.length()));
                } catch (Exception e) {
                }
                return 0;
            }
            return 1;
        }
        return -1;
    }

    /**
     * Returns the first row whose scores value equals the given number, or -1; syncScores uses it
     * to skip entries already in the table.
     */
    private int findRowByServerId(int serverScore) {
        for (int i = 0; i < 9; i++) {
            if (scores[tableIndex][i] == serverScore)
                return i;
        }
        return -1;
    }

    /**
     * Inserts an entry in points order, shifting lower rows down so row 8 falls off, and moves
     * selectedRow onto it; when no row has fewer points nothing is inserted.
     */
    private void insertRow(int serverScore, String name, String password,
            int entryPoints, boolean filledRow, boolean uploadedRow) {
        int insertAt = findInsertIndex(entryPoints);

        // Room is made by removing a non-local row when fewer than three local rows exist for a
        // local entry, or at most three for a fetched one.
        int currentSize = countFilled();
        boolean makeRoom = false;
        if (filledRow && currentSize < 3)
            makeRoom = true;
        else if (!filledRow && currentSize <= 3)
            makeRoom = true;

        if (makeRoom) {
            // At most three rows are local here, so the search from the bottom always finds a
            // non-local row; the rows below it move up one.
            int pos = 8;
            while (filled[tableIndex][pos])
                pos--;

            for (int i = pos; i < 8; i++) {
                scores[tableIndex][i] = scores[tableIndex][i + 1];
                ranks[tableIndex][i] = -1;
                names[tableIndex][i] = names[tableIndex][i + 1];
                passwords[tableIndex][i] = passwords[tableIndex][i + 1];
                points[tableIndex][i] = points[tableIndex][i + 1];
                filled[tableIndex][i] = filled[tableIndex][i + 1];
                uploaded[tableIndex][i] = uploaded[tableIndex][i + 1];
            }

            // Row 8 still holds a stale copy; setting its points to 0 puts any positive entry
            // above it, so the insert shift overwrites it.
            points[tableIndex][8] = 0;
            insertAt = findInsertIndex(entryPoints);
        }

        if (insertAt != -1) {
            // Rows insertAt to 7 move down one, overwriting row 8.
            for (int i = 7; i >= insertAt; i--) {
                scores[tableIndex][i + 1] = scores[tableIndex][i];
                ranks[tableIndex][i + 1] = ranks[tableIndex][i];
                names[tableIndex][i + 1] = names[tableIndex][i];
                passwords[tableIndex][i + 1] = passwords[tableIndex][i];
                points[tableIndex][i + 1] = points[tableIndex][i];
                filled[tableIndex][i + 1] = filled[tableIndex][i];
                uploaded[tableIndex][i + 1] = uploaded[tableIndex][i];
            }

            scores[tableIndex][insertAt] = serverScore;
            ranks[tableIndex][insertAt] = insertAt + 1;
            names[tableIndex][insertAt] = name;
            passwords[tableIndex][insertAt] = password;
            points[tableIndex][insertAt] = entryPoints;
            filled[tableIndex][insertAt] = filledRow;
            uploaded[tableIndex][insertAt] = uploadedRow;
            selectedRow = insertAt;

            // Ranks are rebuilt from the bottom: local rows in the unbroken run at the bottom,
            // within rows 6 to 8, get -1, and all others get i + 1; e.g. local rows 7 and 8 under
            // a fetched row 6 give ranks 7, -1, -1.
            boolean skipRanks = false;
            for (int i = 8; i >= 0; i--) {
                if (i >= 6 && !skipRanks && filled[tableIndex][i]) {
                    ranks[tableIndex][i] = -1;
                } else {
                    ranks[tableIndex][i] = i + 1;
                }
                if (!filled[tableIndex][i])
                    skipRanks = true;
            }
        }
    }

    // Each char is XORed with the previous plain char, the first one with the length.
    private static char[] xorEncode(char[] chars) {
        // Works in place and returns the same array; e.g. "ab" (length 2) gives 0x61 ^ 0x02 =
        // 0x63, then 0x62 ^ 0x61 = 0x03.
        char prev = (char) chars.length;
        for (int i = 0; i < chars.length; i++) {
            char tmp = chars[i];
            chars[i] = (char) (tmp ^ prev);
            prev = tmp;
        }
        return chars;
    }

    /**
     * Writes the low 8 bits of each char as two uppercase hex digits after "0x", dropping any
     * higher bits; e.g. chars 0x63 and 0x03 give "0x6303".
     */
    private static String toHex(char[] chars) {
        String output = "0x";
        for (int i = 0; i < chars.length; i++) {
            byte hi = (byte) (chars[i] >> 4 & 0xf);
            if (hi < 10) {
                output = new StringBuffer().append(output).append(
                        (char) (48 + hi)).toString();
            } else {
                output = new StringBuffer().append(output).append(
                        (char) (65 + (hi - 10))).toString();
            }
            byte lo = (byte) (chars[i] & 0xf);
            if (lo < 10) {
                output = new StringBuffer().append(output).append(
                        (char) (48 + lo)).toString();
            } else {
                output = new StringBuffer().append(output).append(
                        (char) (65 + (lo - 10))).toString();
            }
        }
        return output;
    }

    /**
     * Table 0 uses gameId alone, and later tables append their 1-based number, e.g. table 1 gives
     * gameId followed by 2.
     */
    private String getGameKey() {
        String suffix = "";
        if (tableIndex > 0)
            suffix = String.valueOf(tableIndex + 1);
        return new StringBuffer().append(gameId).append(suffix).toString();
    }

    /**
     * Returns the first row with strictly fewer points, so equal scores go below existing ones, or
     * -1 when no row is beaten; e.g. 300 against the defaults 450, 400, 350, 300, 250 gives 4.
     */
    private int findInsertIndex(int points) {
        for (int i = 0; i < 9; i++) {
            if (points > this.points[tableIndex][i])
                return i;
        }
        return -1;
    }

    /**
     * Keeps empty pieces between adjacent delimiters but adds none after a trailing one; e.g.
     * "a,,b," gives a, an empty piece and b, and an empty input gives no pieces.
     */
    private static Vector split(String input, char delimiter) {
        Vector parts = new Vector();
        char[] chars = input.toCharArray();
        int start = 0;
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == delimiter) {
                String piece = new String(chars, start, i - start);
                start = i + 1;
                parts.addElement(piece);
            }
        }
        if (start < chars.length) {
            parts.addElement(new String(chars, start, chars.length - start));
        }
        return parts;
    }

    /**
     * Returns the whole body when limited is true, else only its first 5 characters, enough to
     * compare against the 5-character OK prefix, while the rest is read and discarded. Each byte
     * becomes one char with no charset decoding, any exception gives null, and the stream and
     * connection are closed either way.
     */
    private static String httpGet(String url, boolean limited) {
        HttpConnection connection = null;
        InputStream in = null;
        StringBuffer buffer = new StringBuffer();
        try {
            connection = (HttpConnection) Connector.open(url);
            connection.setRequestMethod("GET");
            in = connection.openInputStream();
            int data;
            while ((data = in.read()) != -1) {
                if (buffer.length() < 5 || limited) {
                    buffer.append((char) data);
                }
            }
            Thread.yield();
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (in != null)
                    in.close();
                if (connection != null)
                    connection.close();
            } catch (IOException e) {
            }
        }
        return buffer.toString();
    }

    /**
     * Reads the first record of the store named HS plus the table index: nine rows of int, int,
     * UTF, UTF, int, boolean, boolean, then pendingName, in the order saveScores writes them. When
     * the store is missing or a read fails, saveScores writes the arrays as they then stand,
     * including any rows already read.
     */
    private void loadScores() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(new StringBuffer().append("HS")
                    .append(tableIndex).toString(), false);
            RecordEnumeration enumeration = store.enumerateRecords(null, null,
                    false);
            recordIds[tableIndex] = enumeration.nextRecordId();
            byte[] data = store.getRecord(recordIds[tableIndex]);
            DataInputStream reader = new DataInputStream(
                    new ByteArrayInputStream(data));
            for (int i = 0; i < 9; i++) {
                scores[tableIndex][i] = reader.readInt();
                ranks[tableIndex][i] = reader.readInt();
                names[tableIndex][i] = reader.readUTF();
                passwords[tableIndex][i] = reader.readUTF();
                points[tableIndex][i] = reader.readInt();
                filled[tableIndex][i] = reader.readBoolean();
                uploaded[tableIndex][i] = reader.readBoolean();
            }
            pendingName = reader.readUTF();
            store.closeRecordStore();
        } catch (Exception e) {
            saveScores();
        } finally {
            // The store may already be closed or never opened; the error from closing it is
            // ignored.
            try {
                store.closeRecordStore();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Serialises the current table in loadScores' layout; the first save adds a record and keeps
     * its id, and later saves replace that record. Errors are ignored.
     */
    public final void saveScores() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(new StringBuffer().append("HS")
                    .append(tableIndex).toString(), true);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream writer = new DataOutputStream(buffer);
            for (int i = 0; i < 9; i++) {
                writer.writeInt(scores[tableIndex][i]);
                writer.writeInt(ranks[tableIndex][i]);
                writer.writeUTF(names[tableIndex][i]);
                writer.writeUTF(passwords[tableIndex][i]);
                writer.writeInt(points[tableIndex][i]);
                writer.writeBoolean(filled[tableIndex][i]);
                writer.writeBoolean(uploaded[tableIndex][i]);
            }
            writer.writeUTF(pendingName);
            if (recordIds[tableIndex] == -1) {
                recordIds[tableIndex] = store.addRecord(buffer.toByteArray(),
                        0, buffer.toByteArray().length);
            } else {
                store.setRecord(recordIds[tableIndex], buffer.toByteArray(), 0,
                        buffer.toByteArray().length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        } finally {
            try {
                store.closeRecordStore();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Fetches the service's list for this game, merges new entries as fetched rows, then asks for
     * ranks of rows still missing one; returns -1 only when the first request fails, otherwise 1
     * whatever the reply says.
     */
    static int syncScores(ScoreEntryCanvas controller) {
        StringBuffer url = new StringBuffer();
        url.append(serviceUrl);
        StringBuffer query = new StringBuffer();
        query.append("synchronize,,,");
        query.append(controller.getGameKey());
        url.append(toHex(xorEncode(query.toString().toCharArray())));
        String reply = httpGet(url.toString(), true);
        if (reply == null)
            return -1;
        if (reply.startsWith(okResponsePrefix)) {
            String body = reply.substring(okResponsePrefix.length());
            // The reply body holds entries separated by |, each as id,name,points.
            Vector entries = split(body, '|');
            if (entries.size() != 0) {
                int filledCount = controller.countFilled();
                // Only as many entries are kept as fit beside the local rows; e.g. with 2 local
                // rows, entries after the seventh are dropped.
                while (entries.size() > 9 - filledCount) {
                    entries.removeElementAt(entries.size() - 1);
                }
                for (int i = 0; i < entries.size(); i++) {
                    Vector fields = split((String) entries.elementAt(i), ',');
                    int score = Integer.parseInt((String) fields.elementAt(0));
                    String name = (String) fields.elementAt(1);
                    int points = Integer.parseInt((String) fields.elementAt(2));
                    int row = controller.findRowByServerId(score);
                    // Entries already present by id are skipped; new ones enter as non-local, sent
                    // rows with no password.
                    if (row == -1) {
                        controller
                                .insertRow(score, name, "", points, false, true);
                    }
                }
                boolean needRanks = false;
                StringBuffer rankQuery = new StringBuffer();
                rankQuery.append(serviceUrl);
                String rankIds = "getpos";
                Vector rankIndexes = new Vector();
                // From the bottom up, ids of rows with an unknown rank are queued with their row
                // indexes in the same order, building getpos,id,id and so on.
                for (int i = 8; i >= 0; i--) {
                    if (controller.ranks[controller.tableIndex][i] == -1
                            && controller.scores[controller.tableIndex][i] != -1) {
                        rankIds = rankIds.concat(new StringBuffer().append(",")
                                .append(controller.scores[controller.tableIndex][i])
                                .toString());
                        rankIndexes.addElement(new Integer(i));
                        needRanks = true;
                    }
                }
                if (needRanks) {
                    rankQuery.append(toHex(xorEncode(rankIds.toCharArray())));
                    String pos = httpGet(rankQuery.toString(), true);
                    if (pos != null && pos.startsWith(okResponsePrefix)) {
                        String ranksData = pos.substring(okResponsePrefix
                                .length());
                        Vector rankList = split(ranksData, ',');
                        int index = 0;
                        // The reply lists ranks in request order; each positive rank goes to its
                        // queued row, and values beyond the queue are ignored.
                        for (int i = 0; i < rankList.size(); i++) {
                            if (i < rankIndexes.size()) {
                                int rank = Integer.parseInt((String) rankList
                                        .elementAt(i));
                                if (rank > 0) {
                                    controller.ranks[controller.tableIndex][((Integer) rankIndexes
                                            .elementAt(i)).intValue()] = rank;
                                }
                            }
                        }
                    }
                }
            }
        }
        return 1;
    }

    /**
     * Lets outside classes switch state, including the thread start and stop that setState
     * performs.
     */
    static void setStateOf(ScoreEntryCanvas canvas, int newState) {
        canvas.setState(newState);
    }

    /**
     * Returns the live buffer, so changes made through it show up in the form.
     */
    static StringBuffer getNameInput(ScoreEntryCanvas canvas) {
        return canvas.nameInput;
    }

    static StringBuffer getPassInput(ScoreEntryCanvas canvas) {
        return canvas.passInput;
    }

    /**
     * Sends valid,name,password and returns 0 when the reply equals the OK prefix exactly, 1 for
     * any other reply and -1 when the request fails; httpGet keeps only 5 characters here, since
     * limited is false.
     */
    static int validateAccount(ScoreEntryCanvas canvas, String name,
            String password) {
        StringBuffer url = new StringBuffer();
        url.append(serviceUrl);
        StringBuffer query = new StringBuffer();
        query.append("valid,").append(name).append(",").append(password);
        url.append(toHex(xorEncode(query.toString().toCharArray())));
        String reply = httpGet(url.toString(), false);
        if (reply == null)
            return -1;
        return reply.equals(okResponsePrefix) ? 0 : 1;
    }

    /**
     * Returns the canvas's own array, so writes through it change the table directly.
     */
    static String[][] getNames(ScoreEntryCanvas canvas) {
        return canvas.names;
    }

    static int getTableIndex(ScoreEntryCanvas canvas) {
        return canvas.tableIndex;
    }

    static int getSelectedRow(ScoreEntryCanvas canvas) {
        return canvas.selectedRow;
    }

    static String[][] getPasswords(ScoreEntryCanvas canvas) {
        return canvas.passwords;
    }

    /**
     * Runs uploadEntry for the given row and passes its 0, 1 or -1 result through.
     */
    static int uploadEntryOf(ScoreEntryCanvas canvas, int rowIndex) {
        return canvas.uploadEntry(rowIndex);
    }

    static boolean[][] getUploadedFlags(ScoreEntryCanvas canvas) {
        return canvas.uploaded;
    }
}
