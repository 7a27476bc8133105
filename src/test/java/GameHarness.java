/*
 * Sets up a headless MicroEmulator once per JVM, with an in-memory record store, and joins a new
 * canvas to the MIDlet as startApp does but without starting its loop. Tests then drive the game
 * frame by frame: frame() paints into an off-screen image and lets the music start, press() wraps
 * one key press in two frames, and choose() and firstRun() walk the menus. Each frame is painted
 * before update() starts any music, as in the loop.
 */
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs the game in MicroEmulator's headless device, with the record store in memory. The canvas
 * is joined to the MIDlet as startApp joins it, but frames are painted here one by one, as the
 * loop paints them, so every test sees each frame. Each test class runs in its own JVM.
 */
public abstract class GameHarness {
    /**
     * Raw key codes handed to keyPressed and keyReleased.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static loopQuestMidlet midlet;
    static GameCanvas game;
    static Graphics g;

    @BeforeClass
    public static void emulator() throws Exception {
        // Each test class's setup runs this, so the emulator is built only once in the JVM.
        if (midlet != null) {
            return;
        }
        // Headless keeps its Common in a private field, read here through reflection.
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        Common common = (Common)field.get(new Headless());
        // The --rms memory option keeps records in memory, so each JVM starts with an empty store.
        common.initParams(new ArrayList<Object>(Arrays.asList("--rms", "memory")),
            new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
            J2SEDevice.class);
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        MIDletBridge.getRecordStoreManager().init(MIDletBridge.getMicroEmulator());
        midlet = new loopQuestMidlet();
        // Read as startApp reads it, so the vibration menus show as on a device.
        GameCanvas.canVibrate = Display.getDisplay(midlet).vibrate(0);
        game = new GameCanvas();
        loopQuestMidlet.myGame = game;
        Display.getDisplay(midlet).setCurrent(game);
        // An off-screen image the size of the canvas takes every painted frame.
        g = Image.createImage(game.getWidth(), game.getHeight()).getGraphics();
    }

    /** Starts the game as run() does and paints until the title has handed over. */
    static void boot() throws Exception {
        GameCanvas.changeState(1);
        ScreenConfig.init();
        // Paints at most 200 frames, 20 ms apart, about 4 seconds, and stops once state leaves 1.
        for (int i = 0; i < 200 && GameCanvas.state == 1; i++) {
            frame();
            Thread.sleep(20);
        }
    }

    static void frame() {
        game.paint(g);
        // Runs after paint, as the loop does, so a track asked for in this frame starts now.
        game.sceneManager.update();
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    /** One key pressed for a frame, then released for a frame. */
    static void press(int keyCode) {
        // The release frame lets the canvas see the key as new again on the next press.
        game.keyPressed(keyCode);
        frame();
        game.keyReleased(keyCode);
        frame();
    }

    /** The first run's menus: English, sound off, the loading and "press any key". */
    static void firstRun() {
        choose(0);
        choose(1);
        frames(7);
        press(FIRE);
    }

    /** Lets the menu open, then walks down to entry and chooses it. */
    static void choose(int entry) {
        // Five frames open the scroll, and one more makes it take keys.
        frames(6);
        // Moves down only, counting on the wrap to reach any entry.
        while (MenuController.selected != entry) {
            press(DOWN);
        }
        press(FIRE);
    }
}
