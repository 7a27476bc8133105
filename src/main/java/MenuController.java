/*
 * Runs one list menu at a time for whichever screen calls it, with all its state in statics. A
 * screen calls open() once, then update() every frame; update() returns true on the frame of the
 * choice, and the caller then reads selected. The scroll's opening and closing are left to
 * GameCanvas.scrollIn and scrollOut, whose results are taken as the end of each animation. Setting
 * cancelCode to 3 lets a caller close the menu without a choice.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The one list menu the screens share, drawn on the scroll. open() starts it closed; update() opens
 * the scroll over five frames, then moves the selection with up/down ('2'/'8' too, wrapping at
 * both ends) and takes fire, '5' or the left soft key as the choice. After a caller sets
 * cancelCode to 3, the scroll closes over the next frames and finished is set.
 */
public final class MenuController {
    /**
     * Index into the shown list; open() sets it, and update() wraps it at both ends.
     */
    public static int selected;
    /**
     * Only the value 3 is tested, and it starts the closing.
     */
    public static int cancelCode;
    /**
     * Once true, update() draws nothing and returns false until open() or reset().
     */
    public static boolean finished;
    /** Pixel height of the list, one text line per entry. */
    public static int height;
    private static int[] items;
    private static int titleId = -1;
    private static boolean open;

    private MenuController() {
    }

    /** Forgets any menu, so nothing is drawn until the next open(). */
    public static void reset() {
        items = null;
        selected = 0;
        cancelCode = 0;
        finished = false;
        open = false;
        // Moves the scroll back to its closed position, so the next menu opens from the start.
        GameCanvas.scrollPos = GameCanvas.scrollMin;
    }

    /** Shows textIds (text ids) with entry select chosen, and texts[title] above unless -1. */
    public static void open(int[] textIds, int select, int title) {
        reset();
        items = textIds;
        selected = select;
        titleId = title;
        // Two entries at the medium size with default metrics give 2 * (16 + 2) = 36.
        height = textIds.length * TextRenderer.lineHeight();
    }

    /** Draws one frame of the menu; true only on the frame an entry is chosen. */
    public static boolean update(Graphics g) {
        if (items == null || finished) {
            return false;
        }
        GameCanvas.drawHeader(g);
        if (titleId >= 0) {
            TextRenderer.setHighlight(1);
            TextRenderer.drawText(g, GameCanvas.texts[titleId], ScreenConfig.centerX, 1, 17);
        }
        // The scroll's open body is at least 9 pixels taller than the list.
        int scrollValue = height + 32;
        boolean chosen = false;
        // While closing, no key is read, so no choice can be made.
        if (cancelCode == 3) {
            finished = GameCanvas.scrollOut(g, scrollValue);
            open = false;
        } else if (!open) {
            // Keys are ignored until the scroll is fully open.
            open = GameCanvas.scrollIn(g, scrollValue);
        } else {
            GameCanvas.drawScroll(g, scrollValue);
            if (GameCanvas.isKeyJustPressed(4100)) {
                // Pressing up at entry 0 goes to the last entry; pressing down at the last goes to
                // entry 0.
                selected = selected <= 0 ? items.length - 1 : selected - 1;
            } else if (GameCanvas.isKeyJustPressed(8448)) {
                selected = selected >= items.length - 1 ? 0 : selected + 1;
            } else if (GameCanvas.isKeyJustPressed(196640)) {
                chosen = true;
            }
        }
        // Clips the list to a 128-pixel column of clipHeight around the centre, so entries outside
        // the scroll do not show while it opens; the full clip is set back afterwards.
        g.setClip(ScreenConfig.centerX - 64, ScreenConfig.centerY - (GameCanvas.clipHeight >> 1),
            128, GameCanvas.clipHeight);
        // Centres the list: with centerY 104 and height 36, the first line's top is at 86.
        int top = ScreenConfig.centerY - (height >> 1);
        for (int i = 0; i < items.length; i++) {
            TextRenderer.setHighlight(i == selected ? 1 : 0);
            TextRenderer.drawText(g, GameCanvas.texts[items[i]], ScreenConfig.centerX,
                top + i * TextRenderer.lineHeight(), 17);
        }
        g.setClip(0, 0, ScreenConfig.width, ScreenConfig.height);
        return chosen;
    }
}
