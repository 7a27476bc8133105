/*
 * Draws texts in the device's proportional font, in two styles and three sizes. font() creates the
 * font for the current highlight the first time it is needed, and setFont then updates the current
 * size's line height from the fonts made so far, so lineHeight() follows the real font. drawText
 * sets font and colour and adds VCENTER on top of drawString. drawBox word-wraps with the same
 * font, then draws each line through drawText.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws the game's texts with the device's fonts. Highlight 0 is plain black text; highlight 1,
 * for titles and the selected menu entry, is bold and dark red. Anchors are Graphics anchors, and
 * VCENTER (2), which drawString refuses, centres the text's height on y.
 */
public final class TextRenderer {
    /**
     * Indexed by sizeIndex.
     */
    private static final int[] FONT_SIZES = {Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};
    /**
     * Indexed by highlight: black, then dark red.
     */
    private static final int[] COLORS = {0x000000, 0x8b0000};
    /** Line heights of the three font sizes in pixels, set by setFont. */
    public static int[] sizes = {12, 16, 20};
    /** Space between two lines for each size. */
    public static int[] gaps = {1, 2, 3};
    /** The font size in use, an index into sizes and gaps. */
    public static int sizeIndex = 1;
    /**
     * Index 0 plain and index 1 bold, each made the first time font() needs it.
     */
    private static final Font[] fonts = new Font[2];
    private static int highlight;

    private TextRenderer() {
    }

    /** Creates the font of one highlight (0 plain, 1 bold) at the current size. */
    public static void setFont(int style) {
        fonts[style] = Font.getFont(Font.FACE_PROPORTIONAL,
            style == 1 ? Font.STYLE_BOLD : Font.STYLE_PLAIN, FONT_SIZES[sizeIndex]);
        // Takes the taller of the fonts made so far, so both styles fit a line; a style not yet
        // made counts as 0.
        sizes[sizeIndex] = Math.max(fonts[0] == null ? 0 : fonts[0].getHeight(),
            fonts[1] == null ? 0 : fonts[1].getHeight());
    }

    public static void setHighlight(int value) {
        highlight = value;
    }

    private static Font font() {
        if (fonts[highlight] == null) {
            setFont(highlight);
        }
        return fonts[highlight];
    }

    /** The height of one text line with its gap, at the current size. */
    public static int lineHeight() {
        return sizes[sizeIndex] + gaps[sizeIndex];
    }

    public static int measureWidth(String text) {
        return font().stringWidth(text);
    }

    public static void drawText(Graphics g, String text, int x, int y, int anchor) {
        Font font = font();
        g.setFont(font);
        g.setColor(COLORS[highlight]);
        if ((anchor & Graphics.VCENTER) != 0) {
            // drawString refuses VCENTER, so the text is placed by its top half a font height
            // higher: a 16-pixel font at y 104 starts at 96.
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
            y -= font.getHeight() >> 1;
        }
        g.drawString(text, x, y, anchor);
    }

    /**
     * Word-wraps text to lines no wider than w and draws them in the box (x, y, w, h). The anchor's
     * HCENTER or RIGHT bit aligns each line (LEFT otherwise); TOP or BOTTOM puts the block at that
     * edge of the box, otherwise it is centred in the box's height. A word wider than w stands
     * alone on its line.
     */
    public static void drawBox(Graphics g, String text, int x, int y, int w, int h, int anchor) {
        Font font = font();
        Vector lines = new Vector();
        String line = "";
        int start = 0;
        while (start < text.length()) {
            // Splits on single spaces, so two spaces in a row give an empty word.
            int end = text.indexOf(' ', start);
            if (end < 0) {
                end = text.length();
            }
            String word = text.substring(start, end);
            start = end + 1;
            String joined = line.length() == 0 ? word : line + " " + word;
            // The first word of a line is always taken, so a word wider than w stays alone on its
            // line.
            if (line.length() > 0 && font.stringWidth(joined) > w) {
                lines.addElement(line);
                line = word;
            } else {
                line = joined;
            }
        }
        // The last line is always added, so an empty text gives one empty line.
        lines.addElement(line);
        // Steps by this font's height, not by sizes, so the block fits the style in use.
        int step = font.getHeight() + gaps[sizeIndex];
        int top = y;
        if ((anchor & Graphics.BOTTOM) != 0) {
            top = y + h - step * lines.size();
        } else if ((anchor & Graphics.TOP) == 0) {
            // Centred: a box 80 high with 3 lines of 18 starts at y + (80 - 54) / 2 = y + 13.
            top = y + (h - step * lines.size()) / 2;
        }
        int lineX = x;
        int align = Graphics.LEFT;
        if ((anchor & Graphics.HCENTER) != 0) {
            lineX = x + (w >> 1);
            align = Graphics.HCENTER;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            lineX = x + w;
            align = Graphics.RIGHT;
        }
        for (int i = 0; i < lines.size(); i++) {
            drawText(g, (String)lines.elementAt(i), lineX, top + step * i, Graphics.TOP | align);
        }
    }
}
