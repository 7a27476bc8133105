/*
 * Draws parts of one image through the rect, frame and animation tables of LayoutData, and steps
 * an animation by one tick per update() call. drawTile copies one rect, drawFrame draws a frame's
 * parts at their offsets, and draw shows the current animation frame. setAnim must come before
 * update() or draw give an animation: update() does nothing until then, and frame stays 0.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One image cut by a rect table, with frames and animations built on it as LayoutData describes.
 * Example: with LayoutData.controlsMap, setAnim(2, 0, 1) shows frame 2 for 6 update calls; after
 * the sixth, playing is true and frame stays 2 until the next setAnim.
 */
public final class SpriteSheet {
    private final Image image;
    private final short[][] rects;
    private final short[][][] frames;
    private final short[][][] anims;
    /**
     * The steps of the running animation, or null before the first setAnim.
     */
    private short[][] anim;
    /**
     * Index of the shown step in anim.
     */
    private int step;
    /**
     * Update calls spent on the current step so far.
     */
    private int ticks;
    private boolean once;
    /** The frame the current animation shows. */
    public int frame;
    /**
     * True once an animation set to play once has shown its last step in full; it then holds that
     * step. A looping animation never sets it.
     */
    public boolean playing;

    public SpriteSheet(Image image, short[][] rects, short[][][] frames, short[][][] anims) {
        this.image = image;
        this.rects = rects;
        this.frames = frames;
        this.anims = anims;
    }

    /** Draws one rect with its top left corner at (x, y), with a Sprite transform. */
    public void drawTile(Graphics g, int rect, int x, int y, int transform) {
        short[] r = rects[rect];
        g.drawRegion(image, r[0], r[1], r[2], r[3], transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws every part of a frame at (x, y) plus the part's offset. */
    public void drawFrame(Graphics g, int frameIndex, int x, int y, int transform) {
        short[][] parts = frames[frameIndex];
        for (int i = 0; i < parts.length; i++) {
            drawTile(g, parts[i][0], x + parts[i][1], y + parts[i][2], transform);
        }
    }

    /** Starts animation index at startStep; once 1 plays it once, 0 loops it. */
    public void setAnim(int index, int startStep, int playOnce) {
        anim = anims[index];
        step = startStep;
        ticks = 0;
        once = playOnce == 1;
        playing = false;
        // The start step's frame shows at once, before any update() call.
        frame = anim[step][0];
    }

    /** Advances the current animation by one tick. */
    public void update() {
        if (anim == null || playing) {
            return;
        }
        // A step of n ticks shows for n calls: with 6 ticks, calls 1-5 return here, and the sixth
        // advances.
        if (++ticks < anim[step][1]) {
            return;
        }
        ticks = 0;
        // On the last step a play-once animation sets playing and keeps the step, while a looping
        // one goes back to step 0.
        if (step + 1 < anim.length) {
            step++;
        } else if (once) {
            playing = true;
        } else {
            step = 0;
        }
        frame = anim[step][0];
    }

    /** Draws the current animation's frame at (x, y). */
    public void draw(Graphics g, int x, int y) {
        drawFrame(g, frame, x, y, 0);
    }
}
