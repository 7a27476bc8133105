/**
 * Rect, frame and animation tables of the sprite sheets. A rect row is {x, y, w, h} in its image;
 * no rect is empty, since the tiling loops step by a rect's width or height. A frame is a list of
 * parts {rect, dx, dy}, each drawn with its top left corner at the frame's point plus (dx, dy). An
 * animation is a list of steps {frame, ticks}: the step's frame shows for that many update calls.
 * Rows that no caller draws keep a small cell, so that every index stays valid.
 */
public final class LayoutData {
    /**
     * Shared sheet, image 2 (136x84). Rects 0 and 1 are the soft-key icons, 6 and 7 the filled and
     * empty progress bar, 8 the background tile, 9-16 the scroll rows, 17 and 18 the map's marker
     * and lock, 19 and 20 the top and bottom edges.
     */
    public static short[][] spriteRects = {
        {0, 0, 20, 20}, {20, 0, 20, 20}, {40, 0, 8, 8}, {48, 0, 8, 8},
        {56, 0, 8, 8}, {64, 0, 8, 8}, {88, 0, 8, 6}, {96, 0, 8, 6},
        {72, 0, 16, 16}, {0, 20, 136, 8}, {0, 28, 136, 8}, {0, 36, 136, 8},
        {0, 44, 136, 8}, {0, 52, 136, 8}, {0, 60, 136, 8}, {0, 68, 136, 8},
        {0, 76, 136, 8}, {104, 0, 10, 10}, {114, 0, 10, 10}, {40, 8, 16, 4},
        {40, 12, 16, 4}
    };
    /**
     * Frames of the shared sheet. Frames 1 and 2 are the left and right soft-key icons, 3 and 4 the
     * closed scroll's lower and upper ends, 5 and 6 the open scroll's ends, 9 the scroll body, all
     * centred on their x. 8 is the tile, 11 and 12 the progress bar, 13 and 14 the map's marker and
     * lock, centred on their point.
     */
    public static short[][][] spriteFrames = {
        {{2, 0, 0}}, {{0, 0, 0}}, {{1, 0, 0}}, {{9, -68, 0}}, {{10, -68, 0}},
        {{13, -68, 0}}, {{14, -68, 0}}, {{11, -68, 0}}, {{8, 0, 0}},
        {{12, -68, 0}}, {{15, -68, 0}}, {{6, 0, 0}}, {{7, 0, 0}},
        {{17, -5, -5}}, {{18, -5, -5}}
    };
    /** The shared sheet has no animations. */
    public static short[][][] spriteMap = {};
    /** Title logo, image 0 (120x60): four frames that uncover it from the left, played once. */
    public static short[][] introRects = {
        {0, 0, 30, 60}, {0, 0, 60, 60}, {0, 0, 90, 60}, {0, 0, 120, 60}
    };
    /**
     * Each frame puts the image's centre at the point: 60 is half of 120 and 30 half of 60.
     */
    public static short[][][] introFrames = {
        {{0, -60, -30}}, {{1, -60, -30}}, {{2, -60, -30}}, {{3, -60, -30}}
    };
    /**
     * Each step shows for 2 update calls; with play-once, the full logo holds after 8.
     */
    public static short[][][] introMap = {
        {{0, 2}, {1, 2}, {2, 2}, {3, 2}}
    };
    /**
     * Controls demo, image 7 (192x32): pose 0 idle, then fire, left, right, up and down. Animation
     * 0 holds the idle pose; animation k shows pose k for 6 ticks.
     */
    public static short[][] controlsRects = {
        {0, 0, 32, 32}, {32, 0, 32, 32}, {64, 0, 32, 32},
        {96, 0, 32, 32}, {128, 0, 32, 32}, {160, 0, 32, 32}
    };
    /**
     * Centres each 32x32 pose on the point.
     */
    public static short[][][] controlsFrames = {
        {{0, -16, -16}}, {{1, -16, -16}}, {{2, -16, -16}},
        {{3, -16, -16}}, {{4, -16, -16}}, {{5, -16, -16}}
    };
    /**
     * Animation 0 has one step of 1 tick, so it keeps showing pose 0.
     */
    public static short[][][] controlsMap = {
        {{0, 1}}, {{1, 6}}, {{2, 6}}, {{3, 6}}, {{4, 6}}, {{5, 6}}
    };
    /**
     * Image 21 (288x112): frames 0-5 are the story pictures (96x48, centred on x, top at y); 6-8
     * the coin, the treasure and the hazard (16x16, centred); 9 the catcher (32x12, centred on x,
     * top at y).
     */
    public static short[][] storyRects = {
        {0, 0, 96, 48}, {96, 0, 96, 48}, {192, 0, 96, 48},
        {0, 48, 96, 48}, {96, 48, 96, 48}, {192, 48, 96, 48},
        {0, 96, 16, 16}, {16, 96, 16, 16}, {32, 96, 16, 16}, {48, 96, 32, 12}
    };
    /**
     * Pictures shift by -48, half of their 96 width; the 16x16 items by -8 on both axes; the 32x12
     * catcher by -16 on x only.
     */
    public static short[][][] storyFrames = {
        {{0, -48, 0}}, {{1, -48, 0}}, {{2, -48, 0}}, {{3, -48, 0}}, {{4, -48, 0}},
        {{5, -48, 0}}, {{6, -8, -8}}, {{7, -8, -8}}, {{8, -8, -8}}, {{9, -16, 0}}
    };
    /**
     * Image 21 has no animations, so setAnim must not be called on its sheet.
     */
    public static short[][][] storyMap = {};
    /** Image 5 (88x208), the background half that drawHeader mirrors. */
    public static short[][] endRects = {{0, 0, 88, 208}};
    /**
     * One part with no offset, so the frame's point is the image's top left corner.
     */
    public static short[][][] endFrames = {{{0, 0, 0}}};
    public static short[][][] endMap = {};

    /**
     * Holds only tables; never instantiated.
     */
    private LayoutData() {
    }
}
