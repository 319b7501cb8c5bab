/*
 * Draws pages of text lines with inline markup onto a Graphics. drawLines takes one page of lines
 * from a Vector whose last element holds space-separated numbers, can shift each line sideways
 * using those numbers, and hands each line to drawFormatted. drawFormatted splits a line at "~"
 * tags for underline, colour, bold or reset, and keeps a per-line colour in styleCache so a colour
 * set on one line carries into the next.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextRenderer {
    public StringBuffer lineBuffer;
    public StringBuffer lineSpaceCounts;
    public StringBuffer lineMarkupWidths;
    public StringBuffer stripBuffer;
    public String currentLine;
    public static StringBuffer sharedBuffer;
    public Font regularFont;
    public Font boldFont;
    public Image image;    
    public int maxWidth;
    public boolean paged;
    private boolean spaced;
    public Vector lines;
    public Vector lineIndents;
    public Vector styleCache;
    public Vector pictureFlags;
    public Vector lineCache;
    private Font tagFont;
    /**
     * Last colour set by a ~c or ~d tag; it is copied into styleCache for the following line.
     */
    private int lastColor;
    private int rowsPerPage;
    public boolean hasPicture = false;

    public TextRenderer() {
        this.lineBuffer = new StringBuffer();
        this.lineSpaceCounts = new StringBuffer();
        this.lineMarkupWidths = new StringBuffer();
        this.stripBuffer = new StringBuffer();
        this.image = null;
        this.regularFont = null;
        this.spaced = true;
        this.lines = new Vector();
        this.lineIndents = new Vector();
        this.styleCache = new Vector();
        this.pictureFlags = new Vector();
        this.lineCache = new Vector();
        TextRenderer.sharedBuffer = new StringBuffer();
    }

    public final int measure(final String s) {
        // Returns -1 when no regular font is set. Widths are always taken with the regular font,
        // except inside a ~b tag.
        if (this.regularFont != null) {
            return this.regularFont.stringWidth(s);
        }
        return -1;
    }

    /**
     * Returns the number n + 1 tokens after the first space-separated token. For "a 5 7 9", n = 0
     * gives 5, n = 1 gives 7, and n = 2, where no later space exists, gives 9.
     */
    private static int parseNthValue(final String s, final int n) {
        int n2 = 0;
        int n3 = 0;
        int indexOf = 0;
        int int1 = 0;
        for (int j = 0; j <= n; ++j) {
            n2 = s.indexOf(" ", n3);
            indexOf = s.indexOf(" ", n2 + 1);
            n3 = indexOf;
        }
        if (indexOf != -1) {
            int1 = Integer.parseInt(s.substring(n2 + 1, indexOf));
        } else {
            int1 = Integer.parseInt(s.substring(n2 + 1, s.length()));
        }
        return int1;
    }

    private void drawUnderlined(final String s, final int n, final int n2, final int n3, final Graphics graphics) {
        drawPlain(s, n, n2, graphics);
        // n3 sets how far down the line sits: 1 draws it at the full font height below y, and 2 at
        // half height, through the middle of the text.
        graphics.drawLine(n, n2 + this.regularFont.getHeight() / n3, n
                + this.measure(s), n2 + this.regularFont.getHeight() / n3);
    }

    private static void drawPlain(final String s, final int n, final int n2, final Graphics graphics) {
        graphics.drawString(s, n, n2, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * x, y is the line origin, and n2 + n3 is the line's absolute index into styleCache. The
     * drawing colour is restored to its entry value before returning.
     */
    private void drawFormatted(final String s, final int x, final int y, int n, final int n2,
            final int n3, final Graphics graphics) {
        this.currentLine = s;
        if (s.length() == 0) {
            // Make sure the color's in the stack
            if (this.styleCache.size() == n2 + n3) {
                this.styleCache.addElement(Integer.toString(this.lastColor));
            }
            return;
        }
        int n4 = 0;
        int indexOf = this.currentLine.indexOf("~");
        int n5 = this.currentLine.indexOf("~", indexOf + 1);
        int n6 = 32;
        final int color2 = graphics.getColor();
        if (this.styleCache.size() == 0) {
            this.styleCache.addElement(Integer.toString(color2));
            this.lastColor = color2;
        }
        // Make sure the color's in the stack
        if (this.styleCache.size() == n2 + n3) {
            this.styleCache.addElement(Integer.toString(this.lastColor));
        }
        // Starts the line in the colour stored for it, so a ~c colour from an earlier line
        // continues here.
        if (this.styleCache.size() >= n2 + n3) {
            graphics.setColor(Integer.parseInt(this.styleCache.elementAt(
                    n2 + n3).toString()));
        }
        // Text before the first tilde is drawn plainly, and its width n4 becomes the x offset for
        // the tagged segments.
        if (indexOf == -1) {
            indexOf = 0;
            drawPlain(s, x, y, graphics);
        } else {
            if (n5 == -1) {
                n5 = this.currentLine.length();
            }
            final String substring = this.currentLine.substring(0, indexOf);
            // The character after each tilde selects the tag; the segment runs to the next tilde
            // or to the end of the line.
            n6 = this.currentLine.charAt(indexOf + 1);
            n4 = this.measure(substring);
            drawPlain(substring, x, y, graphics);
        }
        while (indexOf != -1) {
            switch (n6) {
            case 'p': {
                // Parses three digits at offsets 3 to 5 after the tilde but draws nothing; a
                // non-numeric value throws NumberFormatException.
                Integer.parseInt(this.currentLine.substring(indexOf + 3, indexOf + 6));
                break;
            }
            case 'u': {
                final String substring2 = this.currentLine.substring(indexOf + 2, n5);
                this.drawUnderlined(substring2, x + n4, y, 1, graphics);
                n4 += this.measure(substring2);
                break;
            }
            case 'c': {
                // Six hex digits sit at offsets 3 to 8 after the tilde and the text starts at
                // offset 10, so the segment must be at least ten characters long. For example,
                // digits ff0000 give colour 0xff0000.
                final int int2 = Integer.parseInt(this.currentLine
                        .substring(indexOf + 2, n5).substring(1, 7), 16);
                final String substring3 = this.currentLine
                        .substring(indexOf + 10, n5);
                graphics.setColor(int2);
                drawPlain(substring3, x + n4, y, graphics);
                n4 += this.measure(substring3);
                this.lastColor = int2;
                break;
            }
            case 'd': {
                final String substring4 = this.currentLine.substring(indexOf + 2, n5);
                // Returns to the colour that was current when the line started and to the regular
                // font.
                graphics.setColor(color2);
                graphics.setFont(this.regularFont);
                drawPlain(substring4, x + n4, y, graphics);
                n4 += this.measure(substring4);
                this.lastColor = color2;
                break;
            }
            case 'b': {
                final String substring5 = this.currentLine.substring(indexOf + 2, n5);
                this.tagFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
                graphics.setFont(this.tagFont);
                drawPlain(substring5, x + n4, y, graphics);
                // Width is measured with the bold font, because that is the font the segment was
                // drawn with.
                n4 += this.tagFont.stringWidth(substring5);
                break;
            }
            case 'l': {
                final String substring6 = this.currentLine.substring(indexOf + 2, n5);
                this.drawUnderlined(substring6, x + n4, y, 2, graphics);
                n4 += this.measure(substring6);
                break;
            }
            }
            // When no tilde remains, indexOf becomes -1 and the loop stops after these updates.
            indexOf = this.currentLine.indexOf("~", indexOf + 1);
            n6 = this.currentLine.charAt(indexOf + 1);
            n5 = this.currentLine.indexOf("~", indexOf + 1);
            if (n5 == -1) {
                n5 = this.currentLine.length();
            }
        }
        graphics.setColor(color2);
        // Make sure the color's in the stack!
        if (this.styleCache.size() == n2 + n3) {
            this.styleCache.addElement(Integer.toString(this.lastColor));
        }
    }

    public final void drawLines(final Vector vector, final int n3, final int x, int y,
            final int n, final int n2, final Graphics graphics) {
        int i = this.regularFont.getHeight();
        // Lines per page is the area height divided by the font height: 100 pixels with a 13-pixel
        // font gives 7.
        this.rowsPerPage = n2 / i;
        // The last two Vector elements are not drawn as lines; the last one holds the numbers
        // parseNthValue reads, one per line.
        final int n4 = vector.size() - 2;
        final String s = vector.elementAt(vector.size() - 1).toString();
        // Long texts draw at most one page starting at line n3; shorter ones draw every line from
        // n3 to the end.
        if (n4 >= this.rowsPerPage) {
            int n5 = 0;
            while (n5 < this.rowsPerPage && n5 + n3 < n4) {
                // When paged, the line is shifted right by half of the width n, minus its measured
                // width, plus its stored number.
                final int n6 = this.paged ? (n - this
                        .measure(vector.elementAt(n3 + n5).toString()) + parseNthValue(
                        s, n3 + n5)) : 0;
                if (this.spaced) {
                    // Passes n5 as the row and n3 as the first line, so styleCache is indexed by
                    // the line's absolute position n3 + n5.
                    this.drawFormatted(vector.elementAt(n3 + n5).toString(),
                            x + n6 / 2, y, n5 - n3, n5, n3, graphics);
                } else if (!this.spaced) {
                    drawPlain(vector.elementAt(n3 + n5).toString(), x + n6 / 2,
                            y, graphics);
                }
                y += i;
                ++n5;
            }
        } else {
            int j = 0;
            while (n3 + j < n4) {
                final int n7 = this.paged ? (n - this
                        .measure(vector.elementAt(n3 + j).toString()) + parseNthValue(
                        s, n3 + j)) : 0;
                if (this.spaced) {
                    this.drawFormatted(vector.elementAt(n3 + j).toString(), x
                            + n7 / 2, y, j - n3, j, n3, graphics);
                } else if (!this.spaced) {
                    drawPlain(vector.elementAt(n3 + j).toString(), x + n7 / 2,
                            y, graphics);
                }
                y += i;
                ++j;
            }
        }
        // Resets the font here, because a ~b tag leaves the bold font set on the Graphics.
        graphics.setFont(this.regularFont);
    }
    
}
