/**
 * Layout of the play area, read from the canvas size by init(). The art is laid out for a 176x208
 * area, so a larger canvas keeps that area at its top left and GameCanvas.paint fills the rest;
 * a smaller one shrinks the area to the canvas. Example: the 176x220 full-screen canvas gives
 * width 176, height 208, centerX 88 and centerY 104.
 */
public final class ScreenConfig {
    /**
     * The defaults match the 176x208 layout until init() runs.
     */
    public static int width = 176;
    public static int height = 208;
    public static int centerX = 88;
    public static int centerY = 104;
    /** Height of the soft-key strip at the bottom edge, where drawSoftKeys draws its icons. */
    public static int softKeyHeight = 20;
    /** Distance of the progress bar from the bottom edge, and the top of the story pictures. */
    public static int footerHeight = 24;
    /** Width of one soft-key icon. */
    public static int iconWidth = 20;
    /** Half the side of the controls screen's box around the demo sprite. */
    public static int radius = 30;
    /** The name entry box leaves inset / 4 pixels at each side. */
    public static int inset = 40;
    /** Points of the six map entries, {x, y} from the map image's top left corner. */
    public static final int[][] slotOffsets = {
        {24, 34}, {24, 62}, {24, 90}, {24, 118}, {24, 146}, {24, 174}
    };

    private ScreenConfig() {
    }

    public static void init() {
        // Each side is capped at the art's size: a 128x160 canvas gives width 128, height 160,
        // centerX 64 and centerY 80.
        width = Math.min(loopQuestMidlet.myGame.getWidth(), 176);
        height = Math.min(loopQuestMidlet.myGame.getHeight(), 208);
        centerX = width >> 1;
        // Shifting right by one halves the value, so odd sizes round down.
        centerY = height >> 1;
    }
}
