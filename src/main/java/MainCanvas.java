/*
 * Runs the menu as a state machine held in the static state field, which three entry points share:
 * run ticks every 40 ms on the thread stored in GomokuMidlet.menuThread, keyPressed turns each key
 * into flags and moves between screens, and paint draws whichever screen state names. The flow
 * goes from a music prompt to three timed splash images and then the main menu, from which the
 * instructions, options, quit, gallery and difficulty-then-colour screens branch off and return.
 * Most screens share one cursor, selectedIndex, whose range depends on the state, so every
 * transition sets it. Opening the instructions word-wraps the text into the shared TextRenderer
 * buffers, which paint then pages through.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas
  implements Runnable
{
  /**
   * Current screen: 0 music prompt, 1 to 3 splash images, 5 main menu, 6 instructions, 7 options,
   * 8 quit confirmation, 9 gallery, 10 difficulty choice, 11 colour choice. In state 4 the screen
   * is only cleared and keys change nothing.
   */
  private static int state;
  
  /**
   * Key flags are recomputed from the single key code on every keyPressed call, so they describe
   * only the current press; a soft-key press clears the five direction and fire flags.
   */
  private static boolean leftSoftKey = false;
  private static boolean rightSoftKey = false;
  private static boolean firePressed = false;
  private static boolean leftPressed = false;
  private static boolean rightPressed = false;
  private static boolean upPressed = false;
  private static boolean downPressed = false;
  
  /**
   * Main menu labels in display order; each index matches a case in the state 5 fire handler, from
   * 0 (new game) to 5 (quit).
   */
  private static Vector menuItems = null;
  
  /**
   * Options labels: row 0 is music and row 1 is vibration, matching drawOptionRow and the state 7
   * handlers.
   */
  private static Vector optionItems = null;
  /**
   * Cursor shared by every screen: it holds the menu row, the options row, the gallery picture (0
   * to 5), the difficulty (0 to 2) or the colour (0 or 1). Because its range differs per state,
   * each transition resets or restores it.
   */
  private static int selectedIndex = 0;
  /**
   * Holds the difficulty while the colour screen reuses selectedIndex; it is passed to
   * showGameScreen and restored when backing out of the colour screen.
   */
  private static int selectedDifficulty;
  /**
   * Wrapped instruction lines followed by two metadata strings, so the text lines number size()
   * minus 2.
   */
  private static Vector instructionLines = null;
  /**
   * Number of bold-font lines that fit in textHeight; each page steps forward by this many lines.
   */
  private static int linesPerPage;
  private static int currentPage;
  private static int pageCount = 0;
  
  /**
   * Size in pixels of the instruction text box, set when the instructions screen opens and used by
   * paint to centre and bound the text.
   */
  private static int textWidth = 0;
  private static int textHeight = 0;
  /**
   * Milliseconds left on the current splash image; run subtracts 40 on each tick.
   */
  private int splashTimer = 0;
  /**
   * Time of the last processed tick; run does work only after 40 ms have passed since it.
   */
  private static long lastTick = 0L;
  /**
   * One flag per gallery picture, indexed by selectedIndex in state 9; a locked entry shows a
   * LOCKED label instead of loading its image.
   */
  public static boolean[] levelUnlocked = { false, false, false, false, false, false };
  
  /**
   * Gallery picture for the current index. Paint loads it on demand, and it is dropped (followed
   * by System.gc) whenever the index changes or the gallery closes, so only one picture is held at
   * a time.
   */
  private static Image galleryImage = null;
  
  public MainCanvas()
  {
    // GameCanvas(false) keeps key events flowing to keyPressed instead of suppressing them.
    super(false);
    setFullScreenMode(true);
    
    menuItems = new Vector();
    optionItems = new Vector();
    
    menuItems.addElement(GomokuMidlet.strings.lookup("NEW_GAME"));
    menuItems.addElement(GomokuMidlet.strings.lookup("GALLERY"));
    menuItems.addElement(GomokuMidlet.strings.lookup("INSTRUCTION"));
    menuItems.addElement(GomokuMidlet.strings.lookup("OPTIONS"));
    menuItems.addElement(GomokuMidlet.strings.lookup("TOP_SCORE"));
    menuItems.addElement(GomokuMidlet.strings.lookup("QUIT"));
    
    optionItems.addElement(GomokuMidlet.strings.lookup("MUSIC"));
    optionItems.addElement(GomokuMidlet.strings.lookup("VIBRATION"));
    
    // Menu graphics load on a separate thread; until they are ready, paint shows PLEASE_WAIT in
    // state 5.
    if (!AssetLoader.isMenuLoaded())
    {
      new Thread(GomokuMidlet.resources).start();
    }
  }
  
  /**
   * Resets the cursor, then either shows the music prompt (state 0) or starts the menu theme and
   * goes straight to the main menu.
   */
  public static void enterScreen(boolean askForMusic)
  {
    selectedIndex = 0;
    if (askForMusic)
    {
      state = 0;
      return;
    }
    GomokuMidlet.sound.playMenuTheme();
    state = 5;
  }
  
  /**
   * The loop keeps running only while GomokuMidlet.menuThread refers to the thread executing it,
   * so replacing or clearing that field stops it. Ticks are at least 40 ms apart; between checks
   * the loop yields and sleeps 5 ms.
   */
  public final void run()
  {
    while (GomokuMidlet.menuThread == Thread.currentThread())
    {
      Thread.yield();
      if (System.currentTimeMillis() - lastTick < 40L) {
        continue;
      }
      // While another displayable is current, nothing ticks and lastTick is left unchanged, so the
      // next tick fires as soon as this canvas returns.
      if (Display.getDisplay(GomokuMidlet.instance).getCurrent() != this)
      {
        continue;
      }
      switch (state)
      {
      case 1: 
      case 2: 
      case 3: 
        // keyPressed sets each splash to 1000 ms, which is about 25 ticks. When the timer runs
        // out, a synthetic 5 key press advances the screen exactly as a fire press would.
        this.splashTimer -= 40;
        if (this.splashTimer <= 0) {
          keyPressed(Canvas.KEY_NUM5);
        }
        break;
      case 0: 
      case 4: 
        break;
      case 5: 
        // The main menu is repainted on every tick, which is why some transitions back to state 5
        // set the state without calling repaint.
        repaint();
        break;
      default: 
        break;
      }
      lastTick = System.currentTimeMillis();
      try
      {
        Thread.sleep(5L);
      }
      catch (Exception ignored) {}
    }
  }
  
  /**
   * Decodes the key into flags first, then dispatches on state; each state reads only the flags it
   * needs.
   */
  protected final void keyPressed(int keyCode)
  {
    MainCanvas screen = this;
    // Codes are compared by absolute value, so a soft key matches whether the device reports its
    // code as positive or negative.
    leftSoftKey = Math.abs(keyCode) == Math.abs(GomokuMidlet.leftSoftKeyCode);
    rightSoftKey = Math.abs(keyCode) == Math.abs(GomokuMidlet.rightSoftKeyCode);
    if ((!leftSoftKey) && (!rightSoftKey))
    {
      // Each direction accepts either the device's game action or the matching number key: 5 fire,
      // 4 left, 6 right, 2 up, 8 down.
      firePressed = (getGameAction(keyCode) == Canvas.FIRE) || (keyCode == Canvas.KEY_NUM5);
      
      leftPressed = (getGameAction(keyCode) == Canvas.LEFT) || (keyCode == Canvas.KEY_NUM4);
      rightPressed = (getGameAction(keyCode) == Canvas.RIGHT) || (keyCode == Canvas.KEY_NUM6);
      upPressed = (getGameAction(keyCode) == Canvas.UP) || (keyCode == Canvas.KEY_NUM2);
      downPressed = (getGameAction(keyCode) == Canvas.DOWN) || (keyCode == Canvas.KEY_NUM8);
    }
    else
    {
      firePressed = false;
      leftPressed = false;
      rightPressed = false;
      upPressed = false;
      downPressed = false;
    }
    switch (state)
    {
    case 0: 
      if ((leftSoftKey) || (rightSoftKey))
      {
        // The left soft key (YES, drawn bottom-left by paint) turns sound on and the right one
        // (NO) turns it off. The choice is saved before the first splash background loads.
        SoundManager.soundEnabled = leftSoftKey;
        GomokuMidlet.saveSettings();
        AssetLoader.loadBackground((byte)0);
        screen.splashTimer = 1000;
        state = 1;
        screen.repaint();
        return;
      }
      break;
    case 1: 
      if (firePressed)
      {
        // Each splash step loads the next background and restarts the 1000 ms timer;
        // serviceRepaints puts the new image on screen before the method returns.
        AssetLoader.loadBackground((byte)1);
        screen.splashTimer = 1000;
        state = 2;
        screen.repaint();
        screen.serviceRepaints();
        return;
      }
      break;
    case 2: 
      if (firePressed)
      {
        AssetLoader.loadBackground((byte)2);
        screen.splashTimer = 1000;
        state = 3;
        screen.repaint();
        screen.serviceRepaints();
        return;
      }
      break;
    case 3: 
      if (firePressed)
      {
        // After the third splash, the menu theme starts and the main menu takes over.
        state = 5;
        GomokuMidlet.sound.playMenuTheme();
        screen.repaint();
        screen.serviceRepaints();
        return;
      }
      break;
    case 5: 
      int i = menuItems.size();
      if (downPressed)
      {
        // The cursor wraps: with six items, down from 5 gives 0 and up from 0 gives 5.
        if (++selectedIndex > i - 1) {
          selectedIndex = 0;
        }
        screen.repaint();
      }
      else if (upPressed)
      {
        if (--selectedIndex < 0) {
          selectedIndex = i - 1;
        }
        screen.repaint();
      }
      else if (firePressed)
      {
        switch (selectedIndex)
        {
        case 0: 
          selectedIndex = 0;
          state = 10;
          break;
        case 1: 
          selectedIndex = 0;
          state = 9;
          
          // Drops any cached gallery picture so that paint loads the picture for index 0.
          galleryImage = null;
          System.gc();
          screen.repaint();
          
          break;
        case 2: 
        {
          // The width is a whole number of tiles less half a tile, with one tile dropped when the
          // screen width is an exact multiple of the tile. Example: a 240 px screen with 16 px
          // tiles gives 15, exact so 14, and 14*16 - 8 = 216; a 180 px screen gives 11, not exact,
          // so 176 - 8 = 168.
          textWidth = (GomokuMidlet.screenWidth / AssetLoader.tileWidth - (GomokuMidlet.screenWidth % AssetLoader.tileWidth == 0 ? 1 : 0)) * AssetLoader.tileWidth - AssetLoader.tileWidth / 2;
          
          // The height is what remains after the 20 px top margin, one tile and one and a half
          // button heights; for a 320 px screen, 16 px tile and 20 px button, that is 320 - 20 -
          // 16 - 30 = 254.
          textHeight = GomokuMidlet.screenHeight - 20 - AssetLoader.tileHeight - AssetLoader.buttonHeight / 2 * 3;
          
          instructionLines = null;
          System.gc();
          
          // Rounds the height down to whole bold-font lines: a height of 254 with a 15 px font
          // gives linesPerPage 16, and textHeight becomes 240.
          textHeight = (linesPerPage = textHeight / GomokuMidlet.text.boldFont.getHeight()) * GomokuMidlet.text.boldFont.getHeight();
          
          // reset the renderer's buffers
          TextRenderer renderer = GomokuMidlet.text;
          // Empties the renderer's buffers so the lines from an earlier visit are not added to
          // again.
          TextRenderer.sharedBuffer.setLength(0);
          renderer.styleCache.setSize(0);
          renderer.lines.setSize(0);
          renderer.lineCache.setSize(0);
          renderer.lineBuffer.setLength(0);
          renderer.lineSpaceCounts.setLength(0);
          renderer.lineMarkupWidths.setLength(0);
          renderer.stripBuffer.setLength(0);
          GomokuMidlet.text.paged = true;
          
          // word-wrap the instruction text; "~x" markup tags take no width
          TextRenderer wrapper = GomokuMidlet.text;
          // segmentStart marks where the text not yet in lineBuffer begins, lastBreak is the
          // separator after the last segment that fitted, spaceCount counts the separators in the
          // buffer, and lineSpaces and lineMarkup are the values saved with the last line that
          // fitted.
          String text = GomokuMidlet.strings.lookup("INSTRUCTION_TEXT");
          int maxWidth = textWidth;
          wrapper.maxWidth = maxWidth;
          int length = text.length();
          int pos = 0;
          int segmentStart = 0;
          int breakPos = 0;
          int spaceCount = 0;
          int lastBreak = 0;
          int lineSpaces = 0;
          int lineMarkup = 0;
          int markupWidth = 0;
          int lineBreak = 0;
          // Widths of the tag characters themselves, later subtracted so that markup does not
          // count toward line width.
          int boldTagWidth = wrapper.measure("~b");
          int underlineTagWidth = wrapper.measure("~u");
          int dTagWidth = wrapper.measure("~d");
          int lTagWidth = wrapper.measure("~l");
          int colorTagWidth = wrapper.measure("~c");
          wrapper.lineBuffer.setLength(0);
          if (length != 0)
          {
            // Each pass takes the next word up to the nearer of the next space or newline, appends
            // it together with its separator, and checks whether the buffered line still fits
            // maxWidth.
            while (pos < length)
            {
              int newlineAt = text.indexOf('\n', pos);
              int spaceAt = text.indexOf(' ', pos);
              // When neither separator remains, the rest of the text is the last word. Otherwise
              // the nearer separator wins: a newline sets lineBreak and a space increments
              // spaceCount.
              if (newlineAt == -1 && spaceAt == -1)
              {
                breakPos = length;
              }
              else if (newlineAt != -1 && spaceAt != -1)
              {
                if (newlineAt < spaceAt)
                {
                  breakPos = newlineAt;
                  lineBreak = 1;
                }
                if (newlineAt > spaceAt)
                {
                  breakPos = spaceAt;
                  spaceCount++;
                }
              }
              if (newlineAt != -1 && spaceAt == -1)
              {
                breakPos = newlineAt;
                lineBreak = 1;
              }
              if (newlineAt == -1 && spaceAt != -1)
              {
                breakPos = spaceAt;
                spaceCount++;
              }
              if (newlineAt == -1 && spaceAt == -1) {
                wrapper.lineBuffer.append(text.substring(segmentStart, breakPos));
              } else {
                // The separator stays in the buffer (breakPos + 1); only the final word has none.
                wrapper.lineBuffer.append(text.substring(segmentStart, breakPos + 1));
              }
              // The total tag width is recomputed from scratch on each pass, because the buffer
              // grows by one word at a time.
              markupWidth = 0;
              int searchFrom = 0;
              while (wrapper.lineBuffer.toString().indexOf("~", searchFrom) != -1)
              {
                int tagAt = wrapper.lineBuffer.toString().indexOf("~", searchFrom);
                char tag = wrapper.lineBuffer.toString().charAt(tagAt + 1);
                if (tagAt != -1)
                {
                  switch (tag)
                  {
                  case 'b': 
                    markupWidth += boldTagWidth;
                    searchFrom = tagAt + 1;
                    continue;
                  case 'c': 
                    // A colour tag also excludes the eight characters after "~c", measured as
                    // ordinary text.
                    markupWidth += colorTagWidth + wrapper.measure(wrapper.lineBuffer.toString()
                      .substring(tagAt + 2, tagAt + 10));
                    searchFrom = tagAt + 1;
                    continue;
                  case 'd': 
                    markupWidth += dTagWidth;
                    searchFrom = tagAt + 1;
                    continue;
                  case 'l': 
                    markupWidth += lTagWidth;
                    searchFrom = tagAt + 1;
                    continue;
                  case 'p': 
                  {
                    // A picture tag cancels any pending newline and is removed from the buffer
                    // rather than measured.
                    lineBreak = 0;
                    wrapper.hasPicture = false;
                    Integer.parseInt(wrapper.lineBuffer.toString()
                      .substring(tagAt + 3, tagAt + 6));
                    // drop every "~p" tag (7 chars) from the buffered line
                    String buffered = wrapper.lineBuffer.toString();
                    // Copies the buffer into stripBuffer around every "~p" tag, skipping seven
                    // characters from each such tag's "~"; other tags are copied unchanged.
                    int scanFrom = 0;
                    int copyFrom = 0;
                    wrapper.stripBuffer.setLength(0);
                    while (buffered.indexOf('~', scanFrom) != -1)
                    {
                      int markAt = buffered.indexOf('~', scanFrom);
                      char mark = buffered.charAt(markAt + 1);
                      scanFrom = markAt + 1;
                      switch (mark)
                      {
                      case 'p': 
                        wrapper.stripBuffer.append(buffered.substring(copyFrom, markAt));
                        copyFrom = markAt + 7;
                        continue;
                      default: 
                        continue;
                      }
                    }
                    if (copyFrom < buffered.length()) {
                      wrapper.stripBuffer.append(buffered.substring(copyFrom, buffered.length()));
                    }
                    String stripped = wrapper.stripBuffer.toString();
                    wrapper.lineBuffer.setLength(0);
                    wrapper.lineBuffer.append(stripped);
                    searchFrom = tagAt + 1;
                    continue;
                  }
                  case 'u': 
                    markupWidth += underlineTagWidth;
                    searchFrom = tagAt + 1;
                    continue;
                  default: 
                    continue;
                  }
                }
              }
              // This branch covers a buffer that overflows while holding at most one separator,
              // meaning a single word is wider than the line on its own.
              if (wrapper.measure(wrapper.lineBuffer.toString()) - markupWidth > maxWidth && (spaceCount == 0 || spaceCount == 1))
              {
                // A trailing space does not count. If the buffer then holds no separator, it is
                // emitted as its own overflowing line instead of being split.
                if (wrapper.lineBuffer.toString().charAt(wrapper.lineBuffer.toString().length() - 1) == ' ') {
                  spaceCount--;
                }
                if (spaceCount == 0)
                {
                  // Each emitted line adds one entry to lines, lineSpaceCounts, lineMarkupWidths,
                  // pictureFlags and lineIndents, which keeps these stores parallel by position.
                  wrapper.lines.addElement(wrapper.lineBuffer.toString());
                  wrapper.lineSpaceCounts.append(" ").append(Integer.toString(lineSpaces));
                  wrapper.lineMarkupWidths.append(" ").append(Integer.toString(lineMarkup));
                  if (wrapper.hasPicture)
                  {
                    wrapper.pictureFlags.addElement(Integer.toString(1));
                    wrapper.lineIndents.addElement(Integer.toString(0));
                  }
                  else
                  {
                    wrapper.pictureFlags.addElement(Integer.toString(0));
                    wrapper.lineIndents.addElement(Integer.toString(0));
                  }
                  wrapper.hasPicture = false;
                  wrapper.lineBuffer.setLength(0);
                  spaceCount = 0;
                }
              }
              // If the buffer still fits, it becomes the current candidate line and the scan moves
              // past this word.
              if (wrapper.measure(wrapper.lineBuffer.toString()) - markupWidth <= maxWidth)
              {
                wrapper.currentLine = wrapper.lineBuffer.toString();
                lineSpaces = spaceCount;
                lineMarkup = markupWidth;
                // Leading and trailing spaces are not counted as inner gaps; for example, "ab "
                // saved with spaceCount 1 stores lineSpaces 0.
                if (wrapper.currentLine.length() > 1 && wrapper.currentLine.charAt(0) == ' ')
                {
                  wrapper.currentLine = wrapper.currentLine.substring(1, wrapper.currentLine.length());
                  lineSpaces--;
                }
                if (wrapper.currentLine.length() != 0 && wrapper.currentLine.charAt(wrapper.currentLine.length() - 1) == ' ') {
                  lineSpaces--;
                }
                // A newline ends the line here: its trailing newline character is cut off, and the
                // line is stored with a space count and markup width of 0.
                if (lineBreak != 0)
                {
                  // A buffer holding only the newline becomes " " and then substring(0, 0), so a
                  // blank paragraph line is stored as an empty string.
                  if (wrapper.currentLine.length() - 1 == 0) {
                    wrapper.currentLine = " ";
                  }
                  wrapper.currentLine = wrapper.currentLine.substring(0, wrapper.currentLine.length() - 1);
                  wrapper.lines.addElement(wrapper.currentLine);
                  if (wrapper.hasPicture)
                  {
                    wrapper.pictureFlags.addElement(Integer.toString(1));
                    wrapper.lineIndents.addElement(Integer.toString(0));
                  }
                  else
                  {
                    wrapper.pictureFlags.addElement(Integer.toString(0));
                    wrapper.lineIndents.addElement(Integer.toString(0));
                  }
                  wrapper.hasPicture = false;
                  wrapper.lineSpaceCounts.append(" ").append(Integer.toString(0));
                  wrapper.lineMarkupWidths.append(" ").append(Integer.toString(0));
                  lineBreak = 0;
                  wrapper.lineBuffer.setLength(0);
                  spaceCount = 0;
                }
                // lastBreak is kept so that an overflow on the next word can rewind to just after
                // it.
                lastBreak = breakPos;
                segmentStart = breakPos + 1;
                pos = breakPos + 1;
                continue;
              }
              // When the buffer overflows with several words, the last candidate that fitted is
              // emitted and the buffer is emptied. pos rewinds to lastBreak + 1, so the
              // overflowing word is read again as the start of the next line.
              wrapper.lines.addElement(wrapper.currentLine);
              wrapper.lineSpaceCounts.append(" ").append(Integer.toString(lineSpaces));
              wrapper.lineMarkupWidths.append(" ").append(Integer.toString(lineMarkup));
              if (wrapper.hasPicture)
              {
                wrapper.pictureFlags.addElement(Integer.toString(1));
                wrapper.lineIndents.addElement(Integer.toString(0));
              }
              else
              {
                wrapper.pictureFlags.addElement(Integer.toString(0));
                wrapper.lineIndents.addElement(Integer.toString(0));
              }
              wrapper.hasPicture = false;
              wrapper.lineBuffer.setLength(0);
              spaceCount = 0;
              segmentStart = lastBreak + 1;
              pos = lastBreak + 1;
            }
            // Flushes the candidate left when the text ends, using the running spaceCount and
            // markupWidth rather than the saved values. For example, "ab cd\nef" stores "ab cd"
            // with (0, 0) at the newline, then "ef" here.
            if (wrapper.currentLine.length() > 0)
            {
              wrapper.lines.addElement(wrapper.currentLine);
              if (wrapper.hasPicture)
              {
                wrapper.pictureFlags.addElement(Integer.toString(1));
                wrapper.lineIndents.addElement(Integer.toString(0));
              }
              else
              {
                wrapper.pictureFlags.addElement(Integer.toString(0));
                wrapper.lineIndents.addElement(Integer.toString(0));
              }
              wrapper.hasPicture = false;
              if (wrapper.currentLine.length() != 0 && wrapper.currentLine.charAt(wrapper.currentLine.length() - 1) == ' ') {
                spaceCount--;
              }
              // Each count is added with a leading space, so two lines produce strings such as " 0
              // 2".
              wrapper.lineSpaceCounts.append(" ").append(Integer.toString(spaceCount));
              wrapper.lineMarkupWidths.append(" ").append(Integer.toString(markupWidth));
              wrapper.lineBuffer.setLength(0);
            }
            // the last two entries hold the per-line space counts and markup widths
            wrapper.lines.addElement(wrapper.lineSpaceCounts.toString());
            wrapper.lines.addElement(wrapper.lineMarkupWidths.toString());
          }
          
          // The page count is the ceiling of the text lines over linesPerPage, leaving out the two
          // metadata entries: 33 lines at 16 per page give 2 + 1 = 3 pages. Empty text leaves
          // lines empty, and the -2 then gives 0 pages.
          pageCount = ((instructionLines = wrapper.lines).size() - 2) / linesPerPage + ((instructionLines.size() - 2) % linesPerPage > 0 ? 1 : 0);
          currentPage = 0;
          state = 6;
          break;
        }
        case 3: 
          selectedIndex = 0;
          state = 7;
          break;
        case 4: 
          
          // High scores open directly, and the menu state is left unchanged.
          GomokuMidlet.instance.openHighScores(true);
          break;
        case 5: 
          state = 8;
        }
        screen.repaint();
      }
      break;
    case 6: 
      if (downPressed)
      {
        // Paging stops at the first and last pages instead of wrapping.
        if (currentPage < pageCount - 1)
        {
          currentPage += 1;
          screen.repaint();
        }
      }
      else if (upPressed)
      {
        if (currentPage > 0)
        {
          currentPage -= 1;
          screen.repaint();
        }
      }
      else if (leftSoftKey)
      {
        state = 5;
        screen.repaint();
      }
      break;
    case 7: 
      int optionIndex = optionItems.size();
      if (downPressed)
      {
        // Same wrapping as the main menu, over the two option rows.
        if (++selectedIndex > optionIndex - 1) {
          selectedIndex = 0;
        }
        screen.repaint();
      }
      else if (upPressed)
      {
        if (--selectedIndex < 0) {
          selectedIndex = optionIndex - 1;
        }
        screen.repaint();
      }
      else if (leftPressed)
      {
        switch (selectedIndex)
        {
        case 0: 
          // Volume moves in steps of 25 and only while sound is on. Lowering needs a volume of at
          // least 50, so 50 goes to 25 and stops there. The compound assignment updates the field
          // and passes the new value.
          if ((SoundManager.soundEnabled) && (SoundManager.volume >= 50)) {
            SoundManager.setVolume(SoundManager.volume -= 25);
          }
          break;
        case 1: 
          break;
        }
        screen.repaint();
      }
      else if (rightPressed)
      {
        switch (selectedIndex)
        {
        case 0: 
          // Raising needs a volume of at most 75, so 75 goes to 100, which is the ceiling.
          if ((SoundManager.soundEnabled) && (SoundManager.volume <= 75)) {
            SoundManager.setVolume(SoundManager.volume += 25);
          }
          break;
        case 1: 
          break;
        }
        screen.repaint();
      }
      else if (firePressed)
      {
        // On the music row, fire toggles sound and starts or stops the theme at once; on the
        // vibration row, it toggles vibration and gives a 200 ms buzz when switching it on.
        switch (selectedIndex)
        {
        case 0: 
          SoundManager.soundEnabled = !SoundManager.soundEnabled;
          if (SoundManager.soundEnabled) {
            GomokuMidlet.sound.playMenuTheme();
          } else {
            SoundManager.stopPlayer();
          }
          break;
        case 1: 
          SoundManager.vibrationEnabled = !SoundManager.vibrationEnabled;
          if (SoundManager.vibrationEnabled) {
            SoundManager.vibrate(200);
          }
          break;
        }
        screen.repaint();
      }
      else if ((leftSoftKey) || (rightSoftKey))
      {
        // The left soft key (BACK) reloads the stored settings, discarding changes made on this
        // screen; the right one (SAVE) stores them. Either way the player restarts and the menu
        // reopens on the Options row (index 3).
        if (leftSoftKey)
        {
          SoundManager.stopPlayer();
          GomokuMidlet.instance.loadSettings();
          GomokuMidlet.sound.playMenuTheme();
        }
        else
        {
          SoundManager.stopPlayer();
          GomokuMidlet.saveSettings();
          GomokuMidlet.sound.playMenuTheme();
        }
        state = 5;
        selectedIndex = 3;
        screen.repaint();
      }
      break;
    case 8: 
      // Left (YES) exits. Right (NO) returns without a repaint call, relying on the per-tick
      // repaint of state 5.
      if (leftSoftKey) {
        GomokuMidlet.exitApp();
      }
      if (rightSoftKey) {
        state = 5;
      }
      break;
    case 9: 
      if (rightPressed)
      {
        // There are six gallery entries, 0 to 5, and the index wraps; each move frees the cached
        // picture so that paint loads the new one.
        if (++selectedIndex > 5) {
          selectedIndex = 0;
        }
        galleryImage = null;
        System.gc();
        screen.repaint();
      }
      else if (leftPressed)
      {
        if (--selectedIndex < 0) {
          selectedIndex = 5;
        }
        galleryImage = null;
        System.gc();
        screen.repaint();
      }
      else if (leftSoftKey)
      {
        galleryImage = null;
        System.gc();
        state = 5;
      }
      break;
    case 10: 
      if (leftPressed)
      {
        // There are three difficulties, 0 to 2, and the index wraps.
        if (--selectedIndex < 0) {
          selectedIndex = 2;
        }
        screen.repaint();
      }
      else if (rightPressed)
      {
        if (++selectedIndex > 2) {
          selectedIndex = 0;
        }
        screen.repaint();
      }
      else if (leftSoftKey)
      {
        // Going back resets the cursor to 0, which is the New Game row of the main menu.
        selectedIndex = 0;
        state = 5;
        screen.repaint();
      }
      else if ((rightSoftKey) || (firePressed))
      {
        // The difficulty is saved before selectedIndex is reused for the colour (0 or 1).
        selectedDifficulty = selectedIndex;
        state = 11;
        selectedIndex = 0;
        screen.repaint();
      }
      break;
    case 11: 
      if (leftPressed)
      {
        if (--selectedIndex < 0) {
          selectedIndex = 1;
        }
        screen.repaint();
      }
      else if (rightPressed)
      {
        if (++selectedIndex > 1) {
          selectedIndex = 0;
        }
        screen.repaint();
      }
      else if (leftSoftKey)
      {
        // Going back restores the cursor to the chosen difficulty, so that screen shows the
        // previous choice.
        selectedIndex = selectedDifficulty;
        state = 10;
        screen.repaint();
      }
      else if ((rightSoftKey) || (firePressed))
      {
        // Starts the game with the saved difficulty and the colour index.
        GomokuMidlet.showGameScreen(selectedDifficulty, selectedIndex);
      }
      break;
    case 4: 
      break;
    }
  }
  
  /**
   * Only presses drive the menu; releases are ignored.
   */
  protected final void keyReleased(int keyCode) {}
  
  /**
   * Draws one options row, with the label on the left, the current value on the right, and a
   * button strip behind it when selected. The strip is screenWidth / buttonWidth tiles, one fewer
   * unless GomokuMidlet.started is set, and is centred: a 240 px screen with 32 px buttons gives 7
   * tiles, or 6 when not started, with left = (240 - 192) / 2 = 24.
   */
  private static void drawOptionRow(Graphics graphics, int top, int row, boolean selected)
  {
    int tiles = GomokuMidlet.screenWidth / AssetLoader.buttonWidth - (GomokuMidlet.started ? 0 : 1);
    int left = (GomokuMidlet.screenWidth - tiles * AssetLoader.buttonWidth) / 2;
    int y = top + row * AssetLoader.buttonHeight;
    String value = "";
    switch (row)
    {
    case 0: 
      // Music shows the volume as a percentage, such as "75%", while sound is on, and OFF
      // otherwise.
      value = SoundManager.soundEnabled ? SoundManager.volume + "%" : GomokuMidlet.strings.lookup("OFF");
      
      break;
    case 1: 
      value = SoundManager.vibrationEnabled ? GomokuMidlet.strings.lookup("ON") : GomokuMidlet.strings.lookup("OFF");
    }
    if (selected)
    {
      // The first tile uses frame 0, the last uses frame 2 and the rest use frame 1; a one-tile
      // strip gets only frame 0.
      for (int tile = 0; tile < tiles; tile++)
      {
        if (tile == 0) {
          AssetLoader.boardSprites[1].setFrame(0);
        } else if (tile == tiles - 1) {
          AssetLoader.boardSprites[1].setFrame(2);
        } else {
          AssetLoader.boardSprites[1].setFrame(1);
        }
        AssetLoader.boardSprites[1].setPosition(left + tile * AssetLoader.buttonWidth, y);
        AssetLoader.boardSprites[1].paint(graphics);
      }
      // The text is inset from the strip edges by a third of a tile once started, half a tile
      // before that, and is centred vertically in the button.
      UiRenderer.drawOutlinedText(graphics, optionItems.elementAt(row).toString(), left + AssetLoader.tileWidth / (GomokuMidlet.started ? 3 : 2), y + (AssetLoader.buttonHeight - GomokuMidlet.fontHeight) / 2, Graphics.TOP | Graphics.LEFT, true);
      
      UiRenderer.drawOutlinedText(graphics, value, 
        GomokuMidlet.screenWidth - left - AssetLoader.tileWidth / (GomokuMidlet.started ? 3 : 2), y + (AssetLoader.buttonHeight - GomokuMidlet.fontHeight) / 2, Graphics.TOP | Graphics.RIGHT, true);
      
      return;
    }
    UiRenderer.drawOutlinedText(graphics, optionItems.elementAt(row).toString(), left + AssetLoader.tileWidth / (GomokuMidlet.started ? 3 : 2), y + (AssetLoader.buttonHeight - GomokuMidlet.fontHeight) / 2, Graphics.TOP | Graphics.LEFT, false);
    
    UiRenderer.drawOutlinedText(graphics, value, 
      GomokuMidlet.screenWidth - left - AssetLoader.tileWidth / (GomokuMidlet.started ? 3 : 2), y + (AssetLoader.buttonHeight - GomokuMidlet.fontHeight) / 2, Graphics.TOP | Graphics.RIGHT, false);
  }
  
  /**
   * Draws a title, then a value between two arrow sprites, with an optional picture centred at
   * mid-area.
   */
  private static void drawChoiceRow(Graphics graphics, int top, int areaHeight, String title, String value, Image image, boolean selected)
  {
    UiRenderer.drawOutlinedText(graphics, title, GomokuMidlet.screenWidth / 2, 20 + (AssetLoader.tileHeight / 3 << 1) + (AssetLoader.buttonHeight - GomokuMidlet.fontHeight) / 2, Graphics.HCENTER | Graphics.TOP, false);
    
    int arrowY;
    // Without a picture, the arrows sit at mid-area. With one, they move down to menuHeight plus
    // two thirds of a tile above the bottom of the area.
    if (image == null)
    {
      arrowY = areaHeight / 2 + 20;
    }
    else
    {
      arrowY = areaHeight + 20 - (AssetLoader.tileHeight / 3 << 1) - AssetLoader.menuHeight;
    }
    // The gap between the arrows is the text width plus one arrow width. For example, text 40 px
    // wide, 16 px arrows and a 240 px screen give valueWidth 56, the left arrow at 76 and the
    // right arrow at 148, leaving 8 px on each side of text spanning 100 to 140.
    int valueWidth = GomokuMidlet.font.stringWidth(value) + AssetLoader.menuHeight;
    
    AssetLoader.menuSprites[5].setFrame(0);
    AssetLoader.menuSprites[5].setPosition(GomokuMidlet.screenWidth / 2 - valueWidth / 2 - AssetLoader.menuHeight, arrowY);
    AssetLoader.menuSprites[5].paint(graphics);
    AssetLoader.menuSprites[5].setFrame(1);
    AssetLoader.menuSprites[5].setPosition(GomokuMidlet.screenWidth / 2 + valueWidth / 2, arrowY);
    AssetLoader.menuSprites[5].paint(graphics);
    int textY = arrowY + (AssetLoader.menuHeight - GomokuMidlet.fontHeight) / 2;
    UiRenderer.drawOutlinedText(graphics, value, GomokuMidlet.screenWidth / 2, textY, Graphics.HCENTER | Graphics.TOP, false);
    
    int imageY = areaHeight / 2 + 20;
    if (image != null) {
      graphics.drawImage(image, GomokuMidlet.screenWidth / 2, imageY, Graphics.HCENTER | Graphics.VCENTER);
    }
  }
  
  /**
   * Clears to black, then draws the current state from fields that keyPressed sets: cursor, page
   * and gallery picture.
   */
  public final void paint(Graphics graphics)
  {
    graphics.setFont(GomokuMidlet.font);
    
    graphics.setColor(0);
    graphics.fillRect(0, 0, GomokuMidlet.screenWidth, GomokuMidlet.screenHeight);
    
    switch (state)
    {
    case 0: 
      graphics.setColor(0xFFFFFF);
      
      // YES sits bottom-left and NO bottom-right, matching the left and right soft keys tested in
      // state 0.
      graphics.drawString(GomokuMidlet.strings.lookup("ENABLE_MUSIC"), GomokuMidlet.screenWidth / 2, GomokuMidlet.screenHeight / 2, Graphics.HCENTER | Graphics.BASELINE);
      
      graphics.drawString(GomokuMidlet.strings.lookup("YES"), 0, GomokuMidlet.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
      
      graphics.drawString(GomokuMidlet.strings.lookup("NO"), GomokuMidlet.screenWidth, GomokuMidlet.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
      
      break;
    case 1: 
    case 2: 
    case 3: 
      graphics.drawImage(AssetLoader.background, GomokuMidlet.screenWidth / 2, GomokuMidlet.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
      
      break;
    case 5: 
      // Until the loader thread finishes, only PLEASE_WAIT is shown.
      if (AssetLoader.isMenuLoaded())
      {
        if (AssetLoader.background != null) {
          graphics.drawImage(AssetLoader.background, GomokuMidlet.screenWidth / 2, GomokuMidlet.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        int i = menuItems.size();
        
        UiRenderer.drawGrid(graphics, 20, UiRenderer.rowPosition(menuItems.size()));
        for (int m = 0; m < i; m++)
        {
          // Rows start below the 20 px margin plus two thirds of a tile (<< 1 doubles tileHeight /
          // 3), so a 24 px tile gives 36; each row then adds one button height.
          int top = 20 + (AssetLoader.tileHeight / 3 << 1);
          boolean selected = m == selectedIndex;
          // The highlight strip is one button narrower than the screen can hold, and is centred.
          int tiles = GomokuMidlet.screenWidth / AssetLoader.buttonWidth - 1;
          int left = (GomokuMidlet.screenWidth - tiles * AssetLoader.buttonWidth) / 2;
          int y = top + m * AssetLoader.buttonHeight;
          if (selected)
          {
            for (int tile = 0; tile < tiles; tile++)
            {
              if (tile == 0) {
                AssetLoader.boardSprites[1].setFrame(0);
              } else if (tile == tiles - 1) {
                AssetLoader.boardSprites[1].setFrame(2);
              } else {
                AssetLoader.boardSprites[1].setFrame(1);
              }
              AssetLoader.boardSprites[1].setPosition(left + tile * AssetLoader.buttonWidth, y);
              AssetLoader.boardSprites[1].paint(graphics);
            }
            UiRenderer.drawOutlinedText(graphics, menuItems.elementAt(m).toString(), GomokuMidlet.screenWidth / 2, y + (AssetLoader.buttonHeight - GomokuMidlet.fontHeight) / 2, Graphics.HCENTER | Graphics.TOP, true);
          }
          else
          {
            UiRenderer.drawOutlinedText(graphics, menuItems.elementAt(m).toString(), GomokuMidlet.screenWidth / 2, y + (AssetLoader.buttonHeight - GomokuMidlet.fontHeight) / 2, Graphics.HCENTER | Graphics.TOP, false);
          }
        }
      }
      else
      {
        graphics.setColor(0);
        graphics.fillRect(0, 0, GomokuMidlet.screenWidth, GomokuMidlet.screenHeight);
        graphics.setColor(0xFFFFFF);
        
        graphics.drawString(GomokuMidlet.strings.lookup("PLEASE_WAIT"), GomokuMidlet.screenWidth / 2, GomokuMidlet.screenHeight / 2, Graphics.HCENTER | Graphics.BASELINE);
      }
      break;
    case 6: 
      if (AssetLoader.background != null) {
        graphics.drawImage(AssetLoader.background, GomokuMidlet.screenWidth / 2, GomokuMidlet.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
      }
      // The grid height is textHeight in whole tiles plus one, or plus two when the remainder is
      // at least half a tile: 240 with 16 px tiles gives 16 tiles (256), and 250 gives 17 (272).
      UiRenderer.drawGrid(graphics, 20, (textHeight / AssetLoader.tileHeight + (textHeight % AssetLoader.tileHeight < AssetLoader.tileHeight / 2 ? 1 : 2)) * AssetLoader.tileHeight);
      
      System.out.println("instHeight: " + textHeight);
      System.out.println("Pictures.menuTileHeight: " + AssetLoader.tileHeight);
      graphics.setFont(GomokuMidlet.text.boldFont);
      
      graphics.setColor(0xFFD900);
      
      // Draws linesPerPage lines starting at the first line of the current page, centred
      // horizontally and half a tile below the top margin.
      GomokuMidlet.text.drawLines(instructionLines, currentPage * linesPerPage, (GomokuMidlet.screenWidth - textWidth) / 2, 20 + AssetLoader.tileHeight / 2, textWidth, textHeight, graphics);
      
      graphics.setFont(GomokuMidlet.font);
      UiRenderer.drawSideButton(graphics, GomokuMidlet.strings.lookup("BACK"), true);
      
      break;
    case 7: 
    {
      if (AssetLoader.background != null) {
        graphics.drawImage(AssetLoader.background, GomokuMidlet.screenWidth / 2, GomokuMidlet.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
      }
      int i = optionItems.size();
      
      UiRenderer.drawGrid(graphics, 20, UiRenderer.rowPosition(i));
      for (int j = 0; j < i; j++) {
        drawOptionRow(graphics, 20 + (AssetLoader.tileHeight / 3 << 1), j, j == selectedIndex);
      }
      UiRenderer.drawSideButton(graphics, GomokuMidlet.strings.lookup("BACK"), true);
      
      UiRenderer.drawSideButton(graphics, GomokuMidlet.strings.lookup("SAVE"), false);
      
      break;
    }
    case 8: 
      if (AssetLoader.background != null) {
        graphics.drawImage(AssetLoader.background, GomokuMidlet.screenWidth / 2, GomokuMidlet.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
      }
      UiRenderer.drawBanner(graphics, GomokuMidlet.strings.lookup("QUIT") + "?");
      
      UiRenderer.drawSideButton(graphics, GomokuMidlet.strings.lookup("YES"), true);
      
      UiRenderer.drawSideButton(graphics, GomokuMidlet.strings.lookup("NO"), false);
      
      break;
    case 9: 
      graphics.setClip(0, 0, GomokuMidlet.screenWidth, GomokuMidlet.screenHeight);
      
      graphics.setColor(0);
      graphics.fillRect(0, 0, GomokuMidlet.screenWidth, GomokuMidlet.screenHeight);
      
      // Only unlocked entries load "/e<index>.png". A load is attempted whenever the cache is
      // null, and a failed load leaves galleryImage null.
      if (levelUnlocked[selectedIndex])
      {
        if (galleryImage == null)
        {
          try
          {
            galleryImage = Image.createImage("/e" + selectedIndex + ".png");
          }
          catch (Exception ignored) {}
        }
        graphics.drawImage(galleryImage, GomokuMidlet.screenWidth / 2, GomokuMidlet.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
      }
      else
      {
        graphics.setColor(0xFFFFFF);
        graphics.drawString(GomokuMidlet.strings.lookup("LOCKED"), GomokuMidlet.screenWidth / 2, GomokuMidlet.screenHeight / 2, Graphics.HCENTER | Graphics.BASELINE);
      }
      UiRenderer.drawSideButton(graphics, GomokuMidlet.strings.lookup("BACK"), true);
      
      // The right side shows the position, such as "3/6".
      UiRenderer.drawSideButton(graphics, selectedIndex + 1 + "/" + 6, false);
      
      break;
    case 10: 
    {
      // The choice screens size their panel from the main-menu row count, so it matches the menu
      // panel.
      int i = UiRenderer.rowPosition(menuItems.size());
      if (AssetLoader.background != null) {
        graphics.drawImage(AssetLoader.background, GomokuMidlet.screenWidth / 2, GomokuMidlet.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
      }
      UiRenderer.drawGrid(graphics, 20, i);
      if (selectedIndex == 0) {
        drawChoiceRow(graphics, 20, i, GomokuMidlet.strings.lookup("DIFFICULTY"), GomokuMidlet.strings.lookup("EASY"), AssetLoader.menuImages[0], true); } else if (selectedIndex == 1) {
        drawChoiceRow(graphics, 20, i, GomokuMidlet.strings.lookup("DIFFICULTY"), GomokuMidlet.strings.lookup("MEDIUM"), AssetLoader.menuImages[1], true);
      } else {
        drawChoiceRow(graphics, 20, i, GomokuMidlet.strings.lookup("DIFFICULTY"), GomokuMidlet.strings.lookup("HARD"), AssetLoader.menuImages[2], true);
      }
      UiRenderer.drawSideButton(graphics, GomokuMidlet.strings.lookup("BACK"), true);
      
      UiRenderer.drawSideButton(graphics, GomokuMidlet.strings.lookup("OK"), false);
      
      break;
    }
    case 11: 
    {
      int i = UiRenderer.rowPosition(menuItems.size());
      if (AssetLoader.background != null) {
        graphics.drawImage(AssetLoader.background, GomokuMidlet.screenWidth / 2, GomokuMidlet.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
      }
      UiRenderer.drawGrid(graphics, 20, i);
      if (selectedIndex == 0) {
        drawChoiceRow(graphics, 20, i, GomokuMidlet.strings.lookup("CHECKERS_COLOR"), GomokuMidlet.strings.lookup("WHITE"), AssetLoader.menuImages[3], true);
      } else {
        drawChoiceRow(graphics, 20, i, GomokuMidlet.strings.lookup("CHECKERS_COLOR"), GomokuMidlet.strings.lookup("BLACK"), AssetLoader.menuImages[4], true);
      }
      UiRenderer.drawSideButton(graphics, GomokuMidlet.strings.lookup("BACK"), true);
      
      UiRenderer.drawSideButton(graphics, GomokuMidlet.strings.lookup("OK"), false);
    }
    }
  }
}
