import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RichText {
    public StringBuffer bufferOne;
    public StringBuffer bufferTwo;
    public StringBuffer bufferThree;
    public StringBuffer bufferFour;
    public String text;
    public static StringBuffer scratch;
    public Font normalFont;
    public Font boldFont;
    public Image image;    
    public int lineHeight;
    public boolean rightAligned;
    private boolean spaced;
    public Vector lines;
    public Vector rowOffsets;
    public Vector colorStack;
    public Vector lineFlags;
    public Vector lineLinks;
    private Font tagFont;
    private int lastColor;
    private int rowsPerPage;
    public boolean dirty = false;

    public RichText() {
        this.bufferOne = new StringBuffer();
        this.bufferTwo = new StringBuffer();
        this.bufferThree = new StringBuffer();
        this.bufferFour = new StringBuffer();
        this.image = null;
        this.normalFont = null;
        this.spaced = true;
        this.lines = new Vector();
        this.rowOffsets = new Vector();
        this.colorStack = new Vector();
        this.lineFlags = new Vector();
        this.lineLinks = new Vector();
        RichText.scratch = new StringBuffer();
        Font.getFont(0, 1, 8);
    }

    public final int textWidth(final String s) {
        if (this.normalFont != null) {
            return this.normalFont.stringWidth(s);
        }
        return -1;
    }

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
        graphics.drawLine(n, n2 + this.normalFont.getHeight() / n3, n
                + this.textWidth(s), n2 + this.normalFont.getHeight() / n3);
    }

    private static void drawPlain(final String s, final int n, final int n2, final Graphics graphics) {
        graphics.drawString(s, n, n2, 20);
    }

    private void drawFormatted(final String s, final int x, final int y, int n, final int n2,
            final int n3, final Graphics graphics) {
        this.text = s;
        if (s.length() == 0) {
            // Make sure the color's in the stack
            if (this.colorStack.size() == n2 + n3) {
                this.colorStack.addElement(Integer.toString(this.lastColor));
            }
            return;
        }
        int n4 = 0;
        int indexOf = this.text.indexOf("~");
        int n5 = this.text.indexOf("~", indexOf + 1);
        int n6 = 32;
        final int color2 = graphics.getColor();
        graphics.getFont();
        if (this.colorStack.size() == 0) {
            this.colorStack.addElement(Integer.toString(color2));
            this.lastColor = color2;
        }
        // Make sure the color's in the stack
        if (this.colorStack.size() == n2 + n3) {
            this.colorStack.addElement(Integer.toString(this.lastColor));
        }
        if (this.colorStack.size() >= n2 + n3) {
            graphics.setColor(Integer.parseInt(this.colorStack.elementAt(
                    n2 + n3).toString()));
        }
        if (indexOf == -1) {
            indexOf = 0;
            drawPlain(s, x, y, graphics);
        } else {
            if (n5 == -1) {
                n5 = this.text.length();
            }
            final String substring = this.text.substring(0, indexOf);
            n6 = this.text.charAt(indexOf + 1);
            n4 = this.textWidth(substring);
            drawPlain(substring, x, y, graphics);
        }
        while (indexOf != -1) {
            switch (n6) {
            case 'p': {
                Integer.parseInt(this.text.substring(indexOf + 3, indexOf + 6));
                break;
            }
            case 'u': {
                final String substring2 = this.text.substring(indexOf + 2, n5);
                this.drawUnderlined(substring2, x + n4, y, 1, graphics);
                n4 += this.textWidth(substring2);
                break;
            }
            case 'c': {
                final int int2 = Integer.parseInt(this.text
                        .substring(indexOf + 2, n5).substring(1, 7), 16);
                final String substring3 = this.text
                        .substring(indexOf + 10, n5);
                graphics.setColor(int2);
                drawPlain(substring3, x + n4, y, graphics);
                n4 += this.textWidth(substring3);
                this.lastColor = int2;
                break;
            }
            case 'd': {
                final String substring4 = this.text.substring(indexOf + 2, n5);
                graphics.setColor(color2);
                graphics.setFont(this.normalFont);
                drawPlain(substring4, x + n4, y, graphics);
                n4 += this.textWidth(substring4);
                this.lastColor = color2;
                break;
            }
            case 'b': {
                final String substring5 = this.text.substring(indexOf + 2, n5);
                this.tagFont = Font.getFont(0, 1, 8);
                graphics.setFont(this.tagFont);
                drawPlain(substring5, x + n4, y, graphics);
                n4 += this.textWidth(substring5);
                break;
            }
            case 'l': {
                final String substring6 = this.text.substring(indexOf + 2, n5);
                this.drawUnderlined(substring6, x + n4, y, 2, graphics);
                n4 += this.textWidth(substring6);
                break;
            }
            }
            indexOf = this.text.indexOf("~", indexOf + 1);
            n6 = this.text.charAt(indexOf + 1);
            n5 = this.text.indexOf("~", indexOf + 1);
            if (n5 == -1) {
                n5 = this.text.length();
            }
        }
        graphics.setColor(color2);
        // Make sure the color's in the stack!
        if (this.colorStack.size() == n2 + n3) {
            this.colorStack.addElement(Integer.toString(this.lastColor));
        }
    }

    public final void drawLines(final Vector vector, final int n3, final int x, int y,
            final int n, final int n2, final Graphics graphics) {
        int i = this.normalFont.getHeight();
        this.rowsPerPage = n2 / i;
        final int n4 = vector.size() - 2;
        final String s = vector.elementAt(vector.size() - 1).toString();
        if (n4 >= this.rowsPerPage) {
            int n5 = 0;
            while (n5 < this.rowsPerPage && n5 + n3 < n4) {
                final int n6 = this.rightAligned ? (n - this
                        .textWidth(vector.elementAt(n3 + n5).toString()) + parseNthValue(
                        s, n3 + n5)) : 0;
                if (this.spaced) {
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
            while (j < n4) {
                final int n7 = this.rightAligned ? (n - this
                        .textWidth(vector.elementAt(j).toString()) + parseNthValue(
                        s, j)) : 0;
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
        graphics.setFont(this.normalFont);
    }
    
}
