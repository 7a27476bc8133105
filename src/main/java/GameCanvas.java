/*
 * Runs a full-screen MIDP game as a frame loop on its own thread. A numeric state picks one screen
 * handler per frame: title, language and sound setup, menus, help pages, save slots, name entry,
 * staged loading and the stage itself. run sleeps to hold about frameRate frames per second,
 * repaints synchronously, then calls sceneManager.update. paint first folds the key events from
 * keyPressed and keyReleased into bitmasks, then runs the handler for state. changeState records
 * the previous state and sets stateChanged, so each handler does its one-time setup on its first
 * frame and then clears the flag. Images, texts, scroll geometry and the saved record are shared
 * statics.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Most state is static and is shared by the static handlers and helpers. Instance fields hold the
 * menu id lists, per-screen positions and the scene manager.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Created in the constructor. run calls update on it for each unpaused frame, and the handlers
     * start and stop sound through play and stopAll.
     */
    public SceneManager sceneManager;
    /**
     * Picks between the options lists with and without text 18. It starts false, and nothing here
     * sets it.
     */
    public static boolean canVibrate = false;
    /**
     * Set by changeState and requestRedraw. Handlers that draw a static header, tiles or page only
     * while it is true clear it afterwards, so that part is not redrawn every frame.
     */
    public static boolean needsRedraw;
    /**
     * Screen id dispatched by paint. Setting it to -1 ends the loop in run, which then destroys
     * the MIDlet.
     */
    public static int state;
    /**
     * Holds the state before the latest changeState. Handlers read it to tell where they were
     * entered from, for example the title (1) or the language menu (2) on first launch.
     */
    public static int previousState;
    /**
     * True until startLoop runs. While it is true, run keeps sleeping but skips repaint, update
     * and frameCount.
     */
    private boolean paused = true;
    /**
     * Target frames per second. 1000 / 16 gives a 62 ms budget per frame in run.
     */
    private int frameRate = 16;
    /**
     * Time of the latest wake-up in run. The next sleep is shortened by the time spent since then.
     */
    private long lastFrameTime;
    /**
     * Counts unpaused frames. Handlers use it modulo a period to blink text and arrows, for
     * example frameCount % 14 < 7 for a 7-frame on, 7-frame off cycle.
     */
    public static int frameCount;
    /**
     * Set by changeState and cleared by the active handler after its setup block. It is what makes
     * each setup run exactly once per entry.
     */
    private static boolean stateChanged;
    /**
     * Bit mask of the most recent keyPressed since the last paint. A second press before the next
     * paint overwrites the first, so only one key per frame is seen.
     */
    public static int keysPressed = 0;
    /**
     * Bits to clear from keysHeld at the next updateKeys. keyReleased copies all of keysHeld here,
     * so any release clears every held bit.
     */
    public static int keysReleased = 0;
    /**
     * Keys considered down, built by OR-ing presses and clearing releases in updateKeys.
     */
    public static int keysHeld = 0;
    /**
     * The press mask for the current frame only. It is non-zero for exactly the one paint after a
     * press.
     */
    public static int keysLastFrame = 0;
    /**
     * The last non-zero keysLastFrame from an earlier frame. isKeyDoubleTap compares against it,
     * so frames without presses in between do not break a double tap.
     */
    private static int keysPrevFrame = 0;
    /**
     * Milliseconds between the two latest keyPressed calls. It starts as the clock value at class
     * load, far above 1000, so no double tap counts before the first real key.
     */
    private static long keyInterval = System.currentTimeMillis();
    /**
     * Time of the latest key press. It is used for keyInterval and by name entry, which shows the
     * blinking cursor only after 1100 ms with no key.
     */
    private static long lastKeyTime = System.currentTimeMillis();
    /**
     * One slot per imagePaths entry, filled lazily by loadImage and set back to null by
     * unloadImage. Handlers load what they need on entry and free it when they leave.
     */
    public static Image[] images = new Image[22];
    /**
     * Resource path for each index of images. Both arrays must stay the same length and order,
     * because loadImage indexes this one with the images index.
     */
    private static final String[] imagePaths = {
        "/image/l.b", "/image/w.b", "/image/ms.b", "/image/fsn.b",
        "/image/fss.b", "/image/b.b", "/image/s.b", "/image/co.b",
        "/image/m.b", "/image/alex.b", "/image/giza.b", "/image/sak.b",
        "/image/dend.b", "/image/the.b", "/image/abu.b", "/image/es.b",
        "/image/gpi.b", "/image/pni.b", "/image/e.b", "/image/go.b",
        "/image/pgo.b", "/image/ic.b"
    };
    /**
     * The 165 lines of the current language resource, replaced as a whole by loadTexts. Menus and
     * screens index it with fixed text ids.
     */
    public static String[] texts;
    /**
     * Index into ResourcePaths.paths for loadTexts and the preselected entry of the language menu.
     * It is the first saved setting byte.
     */
    public static byte currentLanguage = 0;
    /**
     * Menu index chosen in the sound menu. 0 makes runSoundSelect start playback and any other
     * value stops all sound. It is the second saved byte.
     */
    public static byte soundOption = 1;
    /**
     * Menu index chosen in the vibration menu. It is the third saved byte.
     */
    public static byte vibrationOption = 1;
    /**
     * Saved and loaded as the fourth setting byte and reset to -1 by resetGame. The slot actually
     * in use is GameData.currentSlot.
     */
    public static byte selectedSlot = -1;
    /**
     * Stays 0 until runLoadingScreen sets it to 1. It is the fifth saved byte, and a non-zero
     * value makes later launches skip the language and sound menus.
     */
    public static byte tutorialStep = 0;
    /**
     * 1 when the player has entered a name for that slot. runSlotMenu then offers play or delete
     * instead of name entry.
     */
    public static byte[] slotNamed = new byte[4];
    /**
     * Per-slot player names, stored as 20 space-padded bytes each in the record and trimmed on
     * load.
     */
    public static String[] slotNames = {"---", "---", "---", "---"};
    /**
     * Indexed as [slot][location][mode], with 4 x 6 x 3 = 72 ints saved at 4 bytes each.
     * bestScoreIndex scans the slot dimension.
     */
    public static int[][][] scores = new int[4][6][3];
    /**
     * Indexed as [slot][location], where 1 means locked. Only location 0 starts unlocked in each
     * slot. The array reference is final, but its contents are overwritten by a load.
     */
    public static final byte[][] locked = {
        {0, 1, 1, 1, 1, 1},
        {0, 1, 1, 1, 1, 1},
        {0, 1, 1, 1, 1, 1},
        {0, 1, 1, 1, 1, 1}
    };
    /**
     * Indexed as [slot][location] like locked, with 1 meaning completed. Every entry starts at 1.
     */
    public static final byte[][] completed = {
        {1, 1, 1, 1, 1, 1},
        {1, 1, 1, 1, 1, 1},
        {1, 1, 1, 1, 1, 1},
        {1, 1, 1, 1, 1, 1}
    };
    /**
     * Name of the RecordStore opened, or created, by syncRecords.
     */
    public String storeName = "LoopQAEKit";
    /**
     * Shared cursor into the record buffer for writeByte, writeInt, readByte and readInt.
     * syncRecords resets it to 0 before each pass, so only one pass may run at a time.
     */
    private static int bufferPos;
    /**
     * Clock value taken by startTimer.
     */
    private static long timerStart;
    /**
     * Length in milliseconds set by setTimer.
     */
    private static long timerDuration;
    /**
     * False after setTimer and true after startTimer. isTimerExpired never reports expiry until
     * the timer has been started.
     */
    public static boolean timerRunning;
    /**
     * UI sprites built from images[2] by ensureSprites or drawScroll. It supplies the soft-key
     * icons, scroll pieces, progress bar and map markers. Most drawing helpers assume it already
     * exists.
     */
    public static SpriteSheet spriteSheet;
    /**
     * Lower bound for scrollPos. scrollOut reports completion when it would pass below this.
     */
    public static int scrollMin = 0;
    /**
     * Upper bound for scrollPos. It also scales listHeight to the fully open scroll.
     */
    public static int scrollMax = 4;
    /**
     * Current opening stage of the scroll, from 0 (closed) to 4 (fully open). scrollIn and
     * scrollOut step it once per frame.
     */
    public static int scrollPos = 0;
    /**
     * Half-height added per opening stage, recomputed by every drawScroll call from the height
     * passed in.
     */
    public static int scrollStep = 0;
    /**
     * Visible height of the opening scroll, scrollStep * 2 * scrollPos. Handlers clip their text
     * to it while the scroll animates.
     */
    public static int clipHeight;
    /**
     * Text box height for a fully open scroll, derived in drawScroll.
     */
    public static int listHeight;
    /**
     * Intro animation built on the title's first frame and dropped when its timer expires.
     */
    private SpriteSheet titleSprite;
    /**
     * Text ids of the language entries. The chosen index is stored as currentLanguage and so also
     * picks ResourcePaths.paths.
     */
    public int[] languageMenu = {0, 2, 3, 4, 5, 1};
    public int[] soundMenu = {7, 8};
    /**
     * Frame counter for the staged loaders. Each value runs one step, and the step after the last
     * switches state. drawProgressBar reads it for the filled length.
     */
    public static int loadingStep;
    public int[] mainMenu = {12, 13, 14, 15, 16, 17};
    public int[] helpMenu = {23, 24, 83, 25};
    /**
     * Animated key diagram shown by runControlsScreen. It is created on entry and set to null on
     * exit together with images[7].
     */
    public static SpriteSheet controlsSprite;
    /**
     * Phase of the scroll screens: 0 opens, 1 waits for the back key, 2 closes.
     */
    public static int screenStep;
    /**
     * Options list outside a stage when vibration is available.
     */
    public int[] optionsMenu = {9, 18, 19, 20};
    /**
     * Options list in a paused stage when vibration is available. It lacks the final entry.
     */
    public int[] stageOptionsMenu = {9, 18, 19};
    /**
     * Options list outside a stage without the vibration entry, text 18.
     */
    public int[] optionsMenuNoVibration = {9, 19, 20};
    /**
     * Options list in a paused stage without the vibration entry.
     */
    public int[] stageOptionsMenuNoVibration = {9, 19};
    public int[] vibrationMenu = {7, 8};
    public int[] yesNoMenu = {7, 8};
    /**
     * Location page shown by runHighScores. It wraps over GameData.locationTextIds.
     */
    public int locationIndex;
    /**
     * Heading text id per story page, kept parallel to storyBodyIds.
     */
    public int[] storyTitleIds = {84, 85, 86, 87, 88, 89};
    /**
     * Body text id per story page. Its length sets how storyPage wraps.
     */
    public int[] storyBodyIds = {77, 78, 79, 80, 81, 82};
    /**
     * Current story page and sprite frame, reset to 0 on entry.
     */
    public int storyPage = 0;
    public int[] pauseMenu = {35, 34};
    public int[] slotMenu = {38, 39, 40, 41};
    /**
     * Scroll offset of the hint text in name entry, and also reset on slot menu entry. It grows by
     * one pixel per frame.
     */
    public int nameScroll;
    public int[] playOrDeleteMenu = {13, 44};
    /**
     * Name being edited, seeded from the slot's current name on entry to name entry.
     */
    public StringBuffer nameBuffer;
    /**
     * Characters cycled by repeated presses of each digit key, indexed by digit. Row 0 has a
     * single entry, so a double tap on 0 keeps '0'.
     */
    public static final char[][] keypadChars = {
        {'0'},
        {'1', ' '},
        {'A', 'B', 'C', '2', 'a', 'b', 'c', '2'},
        {'D', 'E', 'F', '3', 'd', 'e', 'f', '3'},
        {'G', 'H', 'I', '4', 'g', 'h', 'i', '4'},
        {'J', 'K', 'L', '5', 'j', 'k', 'l', '5'},
        {'M', 'N', 'O', '6', 'm', 'n', 'o', '6'},
        {'P', 'Q', 'R', 'S', '7', 'p', 'q', 'r', 's', '7'},
        {'T', 'U', 'V', '8', 't', 'u', 'v', '8'},
        {'W', 'X', 'Y', 'Z', '9', 'w', 'x', 'y', 'z', '9'}
    };
    /**
     * Position in the current key's cycle. A fresh press resets it to 0 and each double tap
     * advances it with wrap-around.
     */
    private int charIndex;
    /**
     * Index of the last character in nameBuffer, or -1 when it is empty. Appends and deletions
     * keep it equal to length - 1.
     */
    private int cursorPos;
    public int[] modeMenu;
    /**
     * Reset to 0 by stage loading and not otherwise used in the code shown.
     */
    public static int introCounter;

    /**
     * Switches to full-screen mode before anything is drawn, so getWidth and getHeight report the
     * whole display when paint later fills the area outside the logical screen.
     */
    public GameCanvas() {
        charIndex = 0;
        modeMenu = new int[]{55, 56, 57};
        setFullScreenMode(true);
        sceneManager = new SceneManager();
    }

    /**
     * The only place that arms stateChanged. The target handler therefore runs its setup on the
     * next paint, even when newState equals the current state.
     */
    public static void changeState(int newState) {
        previousState = state;
        state = newState;
        stateChanged = true;
        needsRedraw = true;
    }

    /**
     * Clears paused before the thread starts, so the first loop pass already draws.
     */
    public final void startLoop() {
        paused = false;
        new Thread(this).start();
    }

    public static void requestRedraw() {
        needsRedraw = true;
    }

    /**
     * Stops everything the scene manager is playing.
     */
    public final void resetScene() {
        sceneManager.stopAll();
    }

    public final void run() {
        // Enters the title state and measures the screen before the first frame, because the
        // handlers draw using ScreenConfig values.
        changeState(1);
        ScreenConfig.init();
        lastFrameTime = System.currentTimeMillis();
        while (state != -1) {
            // Sleeps for the remainder of the frame budget, at least 1 ms. Example: with 62 ms per
            // frame and 20 ms of work since the last wake, it sleeps 42 ms. After 70 ms of work,
            // Math.max keeps it at 1.
            int sleepTime = Math.max(
                (1000 / frameRate) - (int)(System.currentTimeMillis() - lastFrameTime), 1);
            try {
                Thread.yield();
                Thread.sleep(sleepTime);
            } catch (Exception ex) {}
            // Taken after the sleep, so the next subtraction measures only the work of the coming
            // frame.
            lastFrameTime = System.currentTimeMillis();
            if (paused) {
                continue;
            }
            frameCount++;
            // serviceRepaints blocks until paint has run, so the handler's key handling and state
            // changes for this frame are finished before sceneManager.update.
            repaint();
            serviceRepaints();
            sceneManager.update();
            // Requests a collection when free memory falls to a quarter of the total or less.
            // Example: 800 KB total and 200 KB free triggers it.
            if (Runtime.getRuntime().freeMemory()
                    <= Runtime.getRuntime().totalMemory() / 4L) {
                System.gc();
            }
        }
        // Reached only after a handler has set state to -1, from the exit question or the main
        // menu's last entry.
        loopQuestMidlet.myMIDlet.destroyApp(true);
    }

    public final void keyPressed(int keyCode) {
        // Interval to the previous press, read by isKeyDoubleTap. It is computed before
        // lastKeyTime is overwritten.
        keyInterval = System.currentTimeMillis() - lastKeyTime;
        lastKeyTime = System.currentTimeMillis();
        // Stores only the mapped bit, so a key that maps to 0 leaves no press for this frame.
        keysPressed = mapKeyCode(keyCode);
    }

    public final void keyReleased(int keyCode) {
        // Ignores keyCode and schedules every held bit for clearing, because keysPressed records
        // only one key.
        keysReleased = keysHeld;
    }

    /**
     * Called once at the start of every paint so all checks in one frame see the same masks.
     * Example: '2' pressed gives keysLastFrame 4 on the next frame. The frame after, keysLastFrame
     * is 0 while keysPrevFrame keeps 4.
     */
    private static void updateKeys() {
        // Captures the previous frame's press before it is replaced, keeping the older value
        // across frames with no press.
        keysPrevFrame = keysLastFrame != 0 ? keysLastFrame : keysPrevFrame;
        keysHeld |= keysPressed;
        keysHeld &= ~keysReleased;
        keysLastFrame = keysPressed;
        keysPressed = 0;
        keysReleased = 0;
    }

    /**
     * True if any bit of mask is held.
     */
    public static boolean isKeyHeld(int mask) {
        if ((mask & keysHeld) != 0) {
            return true;
        }
        return false;
    }

    /**
     * True on the single frame after any mapped key press.
     */
    private static boolean anyKeyJustPressed() {
        if (keysLastFrame != 0) {
            return true;
        }
        return false;
    }

    /**
     * True if any bit of mask was pressed this frame. Combined masks let one check accept several
     * keys, for example 65568 = 65536 | 32 for fire or '5'.
     */
    public static boolean isKeyJustPressed(int mask) {
        if ((mask & keysLastFrame) != 0) {
            return true;
        }
        return false;
    }

    /**
     * A repeat of the same key as the last earlier press, arriving within 1000 ms. Example: '2' at
     * 0 ms and again at 600 ms counts. A second press at 1200 ms is an ordinary press.
     */
    private static boolean isKeyDoubleTap(int mask) {
        if ((mask & keysPrevFrame) != 0 && isKeyJustPressed(mask)
                && keyInterval < 1000L) {
            return true;
        }
        return false;
    }

    // Digits 0-9 map to bits 0-9, '*' and '#' to bits 10-11,
    // directions and fire to bits 12-16, soft keys to bits 17-18.
    private static int mapKeyCode(int keyCode) {
        try {
            // Game actions come first, so a device's navigation keys map to direction bits. Each
            // digit that shares an action, KEY_NUM2/4/6/8 and KEY_NUM5, is routed to its digit bit
            // instead, which keeps digits usable for name entry.
            int gameAction = loopQuestMidlet.myGame.getGameAction(keyCode);
            if (gameAction == Canvas.UP) {
                if (keyCode == 50) {
                    return 4;
                }
                return 4096;
            }
            if (gameAction == Canvas.DOWN) {
                if (keyCode == 56) {
                    return 256;
                }
                return 8192;
            }
            if (gameAction == Canvas.LEFT) {
                if (keyCode == 52) {
                    return 16;
                }
                return 16384;
            }
            if (gameAction == Canvas.RIGHT) {
                if (keyCode == 54) {
                    return 64;
                }
                return 32768;
            }
            if (gameAction == Canvas.FIRE) {
                if (keyCode != 53) {
                    return 65536;
                }
                return 32;
            }
        } catch (Exception ex) {}
        // Key codes 48 to 57 are KEY_NUM0 to KEY_NUM9, 42 is KEY_STAR and 35 is KEY_POUND. The
        // negative codes -1 to -7 map in order to bits 12 to 18, and any other code returns 0.
        switch (keyCode) {
            case 35:
                return 2048;
            case 42:
                return 1024;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            default:
                if (keyCode == -1) {
                    return 4096;
                } else if (keyCode == -2) {
                    return 8192;
                } else if (keyCode == -3) {
                    return 16384;
                } else if (keyCode == -4) {
                    return 32768;
                } else if (keyCode == -5) {
                    return 65536;
                } else if (keyCode == -6) {
                    return 131072;
                } else if (keyCode == -7) {
                    return 262144;
                }
                return 0;
        }
    }

    /**
     * Loads images[2] and builds spriteSheet once. Later calls do nothing while both exist.
     */
    private static void ensureSprites() {
        if (images[2] == null) {
            loadImage(2);
        }
        if (spriteSheet == null) {
            spriteSheet = new SpriteSheet(
                images[2], LayoutData.spriteRects,
                LayoutData.spriteFrames, LayoutData.spriteMap);
        }
    }

    /**
     * left and right take 0 to draw frame 1, 1 to draw frame 2, or -1 to draw nothing, placed at
     * the left or right edge. If both sides ask for the same frame, only the left copy is drawn.
     */
    public static void drawSoftKeys(Graphics g, int left, int right) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // Restricts drawing to the soft-key band. The caller's clip is saved above and restored at
        // the end, so later drawing in the same frame keeps its own clip.
        g.setClip(0, ScreenConfig.height - ScreenConfig.softKeyHeight,
                  ScreenConfig.width, ScreenConfig.softKeyHeight);
        if (left == 0 || right == 0) {
            spriteSheet.drawFrame(g, 1,
                left == 0 ? 0 : ScreenConfig.width - ScreenConfig.iconWidth,
                ScreenConfig.height - ScreenConfig.softKeyHeight, 0);
        }
        if (left == 1 || right == 1) {
            spriteSheet.drawFrame(g, 2,
                left == 1 ? 0 : ScreenConfig.width - ScreenConfig.iconWidth,
                ScreenConfig.height - ScreenConfig.softKeyHeight, 0);
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Out-of-range indexes and slots that are already loaded return at once. A failed load is
     * swallowed and leaves the slot null for callers to trip over.
     */
    public static void loadImage(int index) {
        if (index < images.length && index >= 0) {
            if (images[index] != null) {
                return;
            }
            try {
                images[index] = Image.createImage(imagePaths[index]);
                return;
            } catch (Exception ex) {
                return;
            }
        }
    }

    /**
     * Drops the reference so the image can be collected. The index is not range-checked here.
     */
    public static void unloadImage(int index) {
        if (images[index] == null) {
            return;
        }
        images[index] = null;
    }

    /**
     * Allocates a fresh 165-entry array and fills it one line per entry. Entries past the end of
     * the resource stay null. GameData.loadAll runs afterwards on the normal and IO-error paths.
     */
    private void loadTexts(int id) {
        texts = new String[165];
        try {
            InputStream resourceAsStream =
                getClass().getResourceAsStream(ResourcePaths.paths[id]);
            // Decodes the resource as UTF-8, so texts can hold non-ASCII characters.
            Reader reader = new InputStreamReader(resourceAsStream, "UTF-8");
            finish:
            {
                fail:
                {
                    try {
                        try {
                            for (int i = 0; i < 165; i++) {
                                texts[i] = readLine(reader);
                            }
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            break fail;
                        }
                    } catch (Throwable ex) {
                        try {
                            reader.close();
                            resourceAsStream.close();
                        } catch (Exception ignored) {}
                        throw ex;
                    }
                    try {
                        reader.close();
                        resourceAsStream.close();
                        break finish;
                    } catch (Exception ex) {
                        break finish;
                    }
                }
                try {
                    reader.close();
                    resourceAsStream.close();
                } catch (Exception ex) {
                }
            }
            GameData.loadAll();
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Reads characters up to a line feed (10) or end of stream and drops carriage returns (13), so
     * LF and CRLF files both work. Example: "Play\r\n" gives "Play". A blank line or end of stream
     * gives null, and a read error is printed and returns null.
     */
    private static String readLine(Reader reader) throws IOException {
        String result = null;
        StringBuffer buffer = new StringBuffer();
        try {
            int ch;
            while ((ch = reader.read()) != 10 && ch != -1) {
                if (ch != 13) {
                    buffer.append((char)ch);
                }
            }
            if (buffer.length() == 0) {
                result = null;
            } else {
                result = buffer.toString();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Restores the five setting defaults and clears all four slots by pointing
     * GameData.currentSlot at each in turn. It leaves currentSlot at 3 and does not save the
     * record.
     */
    private void resetGame() {
        sceneManager.stopAll();
        currentLanguage = 0;
        soundOption = 1;
        vibrationOption = 1;
        selectedSlot = -1;
        tutorialStep = 0;
        for (int slot = 0; slot < 4; slot++) {
            GameData.currentSlot = (byte)slot;
            GameData.initSlot();
        }
    }

    /**
     * Keeps the settings and progress in a single record. The save path overwrites the first
     * record or adds it if none exists, and the load path reads the first record if any. A load
     * with an empty store leaves every value at its default.
     */
    public final void syncRecords(boolean save) {
        RecordStore store = null;
        try {
            // The true argument creates the store on first use.
            store = RecordStore.openRecordStore(storeName, true);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            if (save) {
                // Fixed record layout, written and read in this exact order: 5 setting bytes, 4
                // slotNamed flags, 24 locked bytes, 24 completed bytes, 72 scores at 4 bytes
                // each (288), then 4 names of 20 bytes (80). 5 + 4 + 24 + 24 + 288 + 80 = 425, so
                // adding or resizing a field means changing this size and both branches together.
                byte[] data = new byte[425];
                bufferPos = 0;
                writeByte(data, currentLanguage);
                writeByte(data, soundOption);
                writeByte(data, vibrationOption);
                writeByte(data, selectedSlot);
                writeByte(data, tutorialStep);
                for (int i = 0; i < 4; i++) {
                    writeByte(data, slotNamed[i]);
                }
                for (int i = 0; i < 4; i++) {
                    for (int j = 0; j < 6; j++) {
                        writeByte(data, locked[i][j]);
                    }
                }
                for (int i = 0; i < 4; i++) {
                    for (int j = 0; j < 6; j++) {
                        writeByte(data, completed[i][j]);
                    }
                }
                for (int i = 0; i < 4; i++) {
                    for (int j = 0; j < 6; j++) {
                        for (int k = 0; k < 3; k++) {
                            writeInt(data, scores[i][j][k]);
                        }
                    }
                }
                writeNames(data);
                // Reusing an existing record id keeps one record instead of adding a new one on
                // every save.
                if (enumeration.hasNextElement()) {
                    store.setRecord(enumeration.nextRecordId(), data,
                                    0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
            } else if (enumeration.hasNextElement()) {
                // A record shorter than the layout stops the load partway with an exception.
                // Fields read before that point keep their new values and the rest keep their old
                // ones.
                byte[] record = store.getRecord(enumeration.nextRecordId());
                bufferPos = 0;
                currentLanguage = readByte(record);
                soundOption = readByte(record);
                vibrationOption = readByte(record);
                selectedSlot = readByte(record);
                tutorialStep = readByte(record);
                // slotNamed.length is 4, matching the four bytes the save path writes.
                for (int i = 0; i < slotNamed.length; i++) {
                    slotNamed[i] = readByte(record);
                }
                for (int i = 0; i < 4; i++) {
                    for (int j = 0; j < 6; j++) {
                        locked[i][j] = readByte(record);
                    }
                }
                for (int i = 0; i < 4; i++) {
                    for (int j = 0; j < 6; j++) {
                        completed[i][j] = readByte(record);
                    }
                }
                for (int i = 0; i < 4; i++) {
                    for (int j = 0; j < 6; j++) {
                        for (int k = 0; k < 3; k++) {
                            scores[i][j][k] = readInt(record);
                        }
                    }
                }
                readNames(record);
            }
            // Skipped when an exception occurred, but the store is still closed below.
            enumeration.destroy();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception ex) {}
        // Requests a collection after the record buffers are no longer referenced.
        System.gc();
    }

    /**
     * Writes one byte at bufferPos and advances it.
     */
    private static void writeByte(byte[] data, byte value) {
        data[bufferPos++] = (byte)(value & 255);
    }

    /**
     * Stores value in little-endian order. Example: 300 is written as 44, 1, 0, 0.
     */
    private static void writeInt(byte[] data, int value) {
        data[bufferPos++] = (byte)(value & 255);
        data[bufferPos++] = (byte)(value >>> 8 & 255);
        data[bufferPos++] = (byte)(value >>> 16 & 255);
        data[bufferPos++] = (byte)(value >>> 24 & 255);
    }

    /**
     * Reads one byte at bufferPos and advances it. The result stays signed, so values above 127
     * come back negative.
     */
    private static byte readByte(byte[] data) {
        return (byte)(data[bufferPos++] & 255);
    }

    /**
     * Masks each byte before shifting so sign extension cannot spread. Example: 44, 1, 0, 0 gives
     * 44 | 256 = 300, and four 255 bytes give -1, so negative scores round-trip.
     */
    private static int readInt(byte[] data) {
        return data[bufferPos++] & 255
             | (data[bufferPos++] & 255) << 8
             | (data[bufferPos++] & 255) << 16
             | (data[bufferPos++] & 255) << 24;
    }

    /**
     * Turns each of the 20 bytes per slot into one char, then trim strips the space padding.
     * Example: "Ann" followed by 17 spaces loads as "Ann".
     */
    private static void readNames(byte[] data) {
        for (int i = 0; i < 4; i++) {
            StringBuffer buffer = new StringBuffer();
            for (int j = 0; j < 20; j++) {
                buffer.append((char)readByte(data));
            }
            slotNames[i] = buffer.toString().trim();
        }
    }

    /**
     * Encodes each name as UTF-8, or in the platform default encoding if that fails. It writes
     * exactly 20 bytes per slot, cutting longer names and padding shorter ones with spaces (32),
     * so the record size never changes.
     */
    private static void writeNames(byte[] data) {
        for (int i = 0; i < 4; i++) {
            byte[] bytes;
            try {
                bytes = slotNames[i].getBytes("UTF-8");
            } catch (Exception ex) {
                bytes = slotNames[i].getBytes();
            }
            for (int j = 0; j < 20; j++) {
                writeByte(data, j < bytes.length ? bytes[j] : (byte)32);
            }
        }
    }

    /**
     * Arms a timer of duration milliseconds without starting it, so expiry can wait for a later
     * event.
     */
    private static void setTimer(int duration) {
        timerDuration = duration;
        timerRunning = false;
    }

    /**
     * Counts from now. Calling it again restarts the timer.
     */
    private static void startTimer() {
        timerRunning = true;
        timerStart = System.currentTimeMillis();
    }

    /**
     * False until started. Example: with setTimer(2000) and a start at time t, it turns true from
     * t + 2000 onward.
     */
    private static boolean isTimerExpired() {
        if (!timerRunning) {
            return false;
        }
        if (System.currentTimeMillis() - timerStart >= timerDuration) {
            return true;
        }
        return false;
    }

    /**
     * Fills the screen with tile 8, then lays rows of tiles 19 and 20 along the top and bottom
     * edges. Each loop advances by the width or height in spriteRects, which must be positive or
     * the loop never ends.
     */
    public static void drawBackground(Graphics g) {
        for (int x = 0; x < ScreenConfig.width;
             x += LayoutData.spriteRects[8][2]) {
            for (int y = 0; y < ScreenConfig.height;
                 y += LayoutData.spriteRects[8][3]) {
                spriteSheet.drawTile(g, 8, x, y, 0);
            }
        }
        for (int x = 0; x < ScreenConfig.width;
             x += LayoutData.spriteRects[19][2]) {
            spriteSheet.drawTile(g, 19, x, 0, 0);
            spriteSheet.drawTile(g, 20, x,
                ScreenConfig.height - LayoutData.spriteRects[20][3], 0);
        }
    }

    /**
     * Fills the screen with tile 8 only, the loading and score background.
     */
    public static void drawTiles(Graphics g) {
        for (int x = 0; x < ScreenConfig.width;
             x += LayoutData.spriteRects[8][2]) {
            for (int y = 0; y < ScreenConfig.height;
                 y += LayoutData.spriteRects[8][3]) {
                spriteSheet.drawTile(g, 8, x, y, 0);
            }
        }
    }

    /**
     * Loads images[5] if needed. It draws the image with its left edge at centerX, then a mirrored
     * copy (TRANS_MIRROR) anchored TOP|RIGHT at centerX, giving a band that is symmetric about the
     * centre at the top of the screen.
     */
    public static void drawHeader(Graphics g) {
        if (images[5] == null) {
            loadImage(5);
        }
        g.drawRegion(images[5], 0, 0,
            images[5].getWidth(), images[5].getHeight(),
            0, ScreenConfig.centerX, 0, 0);
        g.drawRegion(images[5], 0, 0,
            images[5].getWidth(), images[5].getHeight(),
            2, ScreenConfig.centerX, 0, 24);
    }

    /**
     * Issues the same two draws as drawHeader.
     */
    public static void drawFooter(Graphics g) {
        if (images[5] == null) {
            loadImage(5);
        }
        g.drawRegion(images[5], 0, 0,
            images[5].getWidth(), images[5].getHeight(),
            0, ScreenConfig.centerX, 0, 0);
        g.drawRegion(images[5], 0, 0,
            images[5].getWidth(), images[5].getHeight(),
            2, ScreenConfig.centerX, 0, 24);
    }

    /**
     * Draws the scroll at opening stage scrollPos for a full height of scrollValue and updates
     * scrollStep, listHeight and clipHeight for the caller's clipping and text box.
     */
    public static void drawScroll(Graphics g, int scrollValue) {
        if (images[2] == null) {
            loadImage(2);
        }
        if (spriteSheet == null) {
            spriteSheet = new SpriteSheet(
                images[2], LayoutData.spriteRects, LayoutData.spriteFrames, LayoutData.spriteMap);
        }
        // Subtraction binds tighter than the shift, so this is (scrollValue - 2 * piece height) /
        // 8. Example: 208 with piece height 8 gives 24.
        scrollStep = scrollValue - (LayoutData.spriteRects[16][3] << 1) >> 3;
        // Stage 0 draws only frames 3 and 4, the closed scroll, with frame 4 set above frame 3 by
        // the height of rect 10.
        if (scrollPos == 0) {
            spriteSheet.drawFrame(g, 3, ScreenConfig.centerX, ScreenConfig.centerY, 0);
            spriteSheet.drawFrame(g, 4, ScreenConfig.centerX,
                ScreenConfig.centerY - LayoutData.spriteRects[10][3], 0);
        } else if (scrollPos == 1) {
            // From stage 1 on, frame 9 fills the body from centerY - stage * scrollStep down to
            // centerY + stage * scrollStep in steps of rect 12's height. The end pieces sit just
            // outside that span.
            int top = ScreenConfig.centerY - scrollStep;
            int bottom = ScreenConfig.centerY + scrollStep;
            for (; top < bottom; top += LayoutData.spriteRects[12][3]) {
                spriteSheet.drawFrame(g, 9, ScreenConfig.centerX, top, 0);
            }
            spriteSheet.drawFrame(g, 3, ScreenConfig.centerX,
                ScreenConfig.centerY + scrollStep, 0);
            spriteSheet.drawFrame(g, 4, ScreenConfig.centerX,
                ScreenConfig.centerY
                    - LayoutData.spriteRects[10][3]
                    - scrollStep, 0);
        } else if (scrollPos == 2) {
            // Stages 2 to 4 use frames 5 and 6 for the ends instead of 3 and 4.
            int top = ScreenConfig.centerY - scrollStep * 2;
            int bottom = ScreenConfig.centerY + scrollStep * 2;
            for (; top < bottom; top += LayoutData.spriteRects[12][3]) {
                spriteSheet.drawFrame(g, 9, ScreenConfig.centerX, top, 0);
            }
            spriteSheet.drawFrame(g, 5, ScreenConfig.centerX,
                ScreenConfig.centerY + scrollStep * 2, 0);
            spriteSheet.drawFrame(g, 6, ScreenConfig.centerX,
                ScreenConfig.centerY
                    - LayoutData.spriteRects[14][3]
                    - scrollStep * 2, 0);
        } else if (scrollPos == 3) {
            int top = ScreenConfig.centerY - scrollStep * 3;
            int bottom = ScreenConfig.centerY + scrollStep * 3;
            for (; top < bottom; top += LayoutData.spriteRects[12][3]) {
                spriteSheet.drawFrame(g, 9, ScreenConfig.centerX, top, 0);
            }
            spriteSheet.drawFrame(g, 5, ScreenConfig.centerX,
                ScreenConfig.centerY + scrollStep * 3, 0);
            spriteSheet.drawFrame(g, 6, ScreenConfig.centerX,
                ScreenConfig.centerY
                    - LayoutData.spriteRects[14][3]
                    - scrollStep * 3, 0);
        } else if (scrollPos == 4) {
            int top = ScreenConfig.centerY - scrollStep * 4;
            int bottom = ScreenConfig.centerY + scrollStep * 4;
            for (; top < bottom; top += LayoutData.spriteRects[12][3]) {
                spriteSheet.drawFrame(g, 9, ScreenConfig.centerX, top, 0);
            }
            spriteSheet.drawFrame(g, 5, ScreenConfig.centerX,
                ScreenConfig.centerY + scrollStep * 4, 0);
            spriteSheet.drawFrame(g, 6, ScreenConfig.centerX,
                ScreenConfig.centerY
                    - LayoutData.spriteRects[16][3]
                    - scrollStep * 4, 0);
        }
        // With scrollMax 4 and step 24 this gives 24 * 8 - 10 = 182 for the text box. clipHeight
        // at stage 2 is 24 * 4 = 96.
        listHeight = scrollStep * (scrollMax << 1) - 10;
        clipHeight = scrollStep * (scrollPos << 1);
    }

    /**
     * Draws the current stage, then opens one stage. Starting from 0 it draws stages 0 to 4 on
     * five frames and returns true on the fifth, clamped at scrollMax.
     */
    public static boolean scrollIn(Graphics g, int scrollValue) {
        drawScroll(g, scrollValue);
        scrollPos++;
        if (scrollPos > scrollMax) {
            scrollPos = scrollMax;
            return true;
        }
        return false;
    }

    /**
     * Draws the current stage, then closes one stage. From 4 it draws stages 4 to 0 and returns
     * true when the position would drop below scrollMin.
     */
    public static boolean scrollOut(Graphics g, int scrollValue) {
        drawScroll(g, scrollValue);
        scrollPos--;
        if (scrollPos < scrollMin) {
            scrollPos = scrollMin;
            return true;
        }
        return false;
    }

    /**
     * Passes every argument through to Graphics.drawRegion unchanged.
     */
    public static void drawImageRegion(Graphics g, Image image,
            int srcX, int srcY, int srcW, int srcH,
            int transform, int destX, int destY, int anchor) {
        g.drawRegion(image, srcX, srcY, srcW, srcH,
            transform, destX, destY, anchor);
    }

    public final void paint(Graphics g) {
        // Runs before the handler so key checks in this frame see the press delivered since the
        // last frame.
        updateKeys();
        // Resets the clip to the logical screen, because scroll screens leave a narrower clip from
        // the previous frame.
        g.setClip(0, 0, ScreenConfig.width, ScreenConfig.height);
        // States without a case draw nothing and only get the border fill below.
        switch (state) {
            case 1: runTitleScreen(g); break;
            case 2: runLanguageMenu(g); break;
            case 3: runSoundSelect(g); break;
            case 4: runLoadingScreen(g); break;
            case 5: runSplashScreen(g); break;
            case 6: runMainMenu(g); break;
            case 7: runHelpMenu(g); break;
            case 8: runControlsScreen(g); break;
            case 9: runAboutScreen(g); break;
            case 10: runCreditsScreen(g); break;
            case 11: runOptionsMenu(g); break;
            case 12: runVibrationMenu(g); break;
            case 13: runResetQuestion(g); break;
            case 14: runResetDone(g); break;
            case 15: runHighScores(g); break;
            case 16: runSlotMenu(g); break;
            case 17: runNameEntry(g); break;
            case 18: runStageLoading(g); break;
            case 19: runPauseMenu(g); break;
            case 20: runStage(g); break;
            case 23: runPlayOrDeleteMenu(g); break;
            case 24: runDeleteQuestion(g); break;
            case 25: runBoardMap(g); break;
            case 26: runSlotDeleted(g); break;
            case 29: runMapLoading(g); break;
            case 30: runModeMenu(g); break;
            case 31: runMapUnloading(g); break;
            case 32: runStoryScreen(g); break;
            case 33: runExitQuestion(g); break;
            default: break;
        }
        g.setColor(6710886);
        // Widens the clip to the whole canvas so the area beyond the logical screen can be filled.
        g.setClip(0, 0, getWidth(), getHeight());
        // Fills the strips to the right of and below the logical screen when the canvas is larger,
        // hiding leftovers outside the game area.
        if (ScreenConfig.width < getWidth()) {
            g.fillRect(ScreenConfig.width, 0,
                getWidth() - ScreenConfig.width, getHeight());
        }
        if (ScreenConfig.height < getHeight()) {
            g.fillRect(0, ScreenConfig.height,
                getWidth(), getHeight() - ScreenConfig.height);
        }
    }

    /**
     * Plays the intro animation, then loads the saved settings and texts and moves to the language
     * menu. The next state is 2 whether or not a record existed.
     */
    private void runTitleScreen(Graphics g) {
        if (stateChanged) {
            loadImage(0);
            loadImage(1);
            ensureSprites();
            // Built from images[0] and the intro layout. The layout arrays are set to null when
            // the title ends, so this sprite cannot be rebuilt later.
            titleSprite = new SpriteSheet(images[0], LayoutData.introRects,
                LayoutData.introFrames, LayoutData.introMap);
            titleSprite.setAnim(0, 0, 1);
            // Arms a 2000 ms timer that starts only once the animation reports it is playing.
            setTimer(2000);
            stateChanged = false;
        }
        // Later frames with no title sprite draw nothing.
        if (titleSprite == null) {
            return;
        }
        g.setColor(16777215);
        g.fillRect(0, 0, ScreenConfig.width, ScreenConfig.height);
        titleSprite.draw(g, ScreenConfig.centerX, ScreenConfig.centerY);
        // Advances the animation after drawing, so the first frame shows its initial pose.
        titleSprite.update();
        if (titleSprite.playing) {
            if (!timerRunning) {
                startTimer();
            }
            // Drawn anchored BOTTOM|HCENTER 20 pixels above the bottom edge, and only while the
            // animation plays.
            g.drawImage(images[1], ScreenConfig.centerX,
                ScreenConfig.height - 20, 33);
        }
        if (isTimerExpired()) {
            // Frees every title resource before loading texts and fonts, keeping peak memory
            // lower.
            titleSprite = null;
            unloadImage(0);
            unloadImage(1);
            LayoutData.introRects = null;
            LayoutData.introFrames = null;
            LayoutData.introMap = null;
            MenuController.reset();
            // Order matters here. The saved record supplies currentLanguage, which picks the text
            // resource loaded next, and the fonts are set only after the texts exist.
            syncRecords(false);
            loadTexts(currentLanguage);
            TextRenderer.setFont(0);
            TextRenderer.setFont(1);
            ScreenConfig.init();
            changeState(2);
        }
    }

    private void runLanguageMenu(Graphics g) {
        if (stateChanged) {
            // Opens the list with the current language preselected.
            MenuController.open(languageMenu, currentLanguage, 19);
            // Resets the scroll position shared with the scroll screens.
            scrollPos = 0;
            stateChanged = false;
        }
        // Once the loading screen has run, tutorialStep is 1 and is saved with the record. Later
        // launches then go from the title straight past this menu to state 4.
        if (tutorialStep != 0 && previousState == 1) {
            changeState(4);
            return;
        }
        if (MenuController.update(g)) {
            // Loads the new texts at once, so the following menu is drawn in the chosen language.
            currentLanguage = (byte)MenuController.selected;
            loadTexts(currentLanguage);
            // On first launch the sound menu follows. Otherwise the options menu follows.
            if (previousState == 1) {
                changeState(3);
            } else {
                changeState(11);
            }
        }
        // The back key (bit 18) is honoured only when not coming from the title, so first-time
        // setup cannot be skipped.
        if (isKeyJustPressed(262144) && previousState != 1) {
            MenuController.cancelCode = 3;
        }
        if (MenuController.finished) {
            changeState(11);
        }
        // Shows only the select icon during first-time setup, including the frame on which the
        // state just changed to 3.
        if (previousState == 1 || state == 3) {
            drawSoftKeys(g, 0, -1);
            return;
        }
        drawSoftKeys(g, 0, 1);
    }

    private void runSoundSelect(Graphics g) {
        if (stateChanged) {
            // Opens with the saved sound choice preselected.
            MenuController.open(soundMenu, soundOption, 9);
            stateChanged = false;
        }
        if (MenuController.update(g)) {
            // Entry 0 starts sound, using play(-3) when GameData.stagePaused is set and
            // play(0, true) otherwise. Any other entry stops all sound.
            soundOption = (byte)MenuController.selected;
            // Reached from the language menu during first setup. Sound is not started here because
            // the splash screen starts it.
            if (previousState == 2) {
                changeState(4);
            } else {
                if (soundOption == 0) {
                    if (GameData.stagePaused) {
                        sceneManager.play(-3);
                    } else {
                        sceneManager.play(0, true);
                    }
                } else {
                    sceneManager.stopAll();
                }
                changeState(11);
            }
        }
        // Back is refused during first setup, as in the language menu.
        if (isKeyJustPressed(262144) && previousState != 2) {
            MenuController.cancelCode = 3;
        }
        if (MenuController.finished) {
            changeState(11);
        }
        // No back icon during first setup, including the frame after the switch to the loading
        // screen.
        if (previousState == 2 || state == 4) {
            drawSoftKeys(g, 0, -1);
            return;
        }
        drawSoftKeys(g, 0, 1);
    }

    /**
     * A five-frame loading screen that loads the splash image, then switches to the splash screen.
     * The first pass also marks the first-run setup as done in memory.
     */
    private void runLoadingScreen(Graphics g) {
        if (stateChanged) {
            // The in-memory flag reaches the store only through a later syncRecords(true).
            tutorialStep = 1;
            loadingStep = 0;
            stateChanged = false;
        }
        // Step 0 loads images[6] for the splash screen. Steps 1 to 4 only advance the bar, and
        // step 5 changes state.
        switch (loadingStep) {
            case 0: loadImage(6); break;
            case 1: break;
            case 2: break;
            case 3: break;
            case 4: break;
            default: changeState(5); break;
        }
        // The header is drawn once per entry, since changeState sets needsRedraw, while the footer
        // and bar are drawn every frame.
        if (needsRedraw) {
            drawHeader(g);
            needsRedraw = false;
        }
        drawFooter(g);
        TextRenderer.setHighlight(1);
        TextRenderer.drawText(g, texts[10], ScreenConfig.centerX,
            ScreenConfig.centerY, 3);
        drawProgressBar(g, 5);
        // Also runs on the frame that changes state, which is harmless because the next loader
        // resets it.
        loadingStep++;
    }

    /**
     * Draws the empty bar row (frame 12) across the screen, then the filled part (frame 11). The
     * caller must advance loadingStep each frame.
     */
    private static void drawProgressBar(Graphics g, int divisor) {
        for (int x = 0; x < ScreenConfig.width;
             x += LayoutData.spriteRects[7][2]) {
            spriteSheet.drawFrame(g, 12, x,
                ScreenConfig.height - ScreenConfig.footerHeight, 0);
        }
        // The filled length is width / divisor * loadingStep, with the division first, so it grows
        // in whole steps. Example: width 176 and divisor 5 give 35 pixels per step, 105 at step 3.
        for (int x = 0; x < ScreenConfig.width / divisor * loadingStep;
             x += LayoutData.spriteRects[6][2]) {
            spriteSheet.drawFrame(g, 11, x,
                ScreenConfig.height - ScreenConfig.footerHeight, 0);
        }
    }

    /**
     * Starts music and shows the splash image with blinking text until any key is pressed.
     */
    private void runSplashScreen(Graphics g) {
        if (stateChanged) {
            sceneManager.play(0, true);
            TextRenderer.setHighlight(1);
            stateChanged = false;
        }
        // The image is anchored BOTTOM|LEFT at the bottom-left corner.
        g.drawImage(images[6], 0, ScreenConfig.height, 36);
        // Shows the text on 5 frames out of every 10, a blink of about 0.3 s on and 0.3 s off at
        // 16 fps.
        if (frameCount % 10 < 5) {
            TextRenderer.drawBox(g, texts[11], 10, 0,
                ScreenConfig.width - 20, ScreenConfig.height, 1);
        }
        // Any key leaves. Image 6 was loaded in step 0 of runLoadingScreen.
        if (anyKeyJustPressed()) {
            unloadImage(6);
            System.gc();
            changeState(6);
        }
    }

    /**
     * Root menu. Each entry leads to a state, and back opens the exit question.
     */
    private void runMainMenu(Graphics g) {
        if (stateChanged) {
            // Restarts the music on every entry to the main menu.
            sceneManager.play(0, true);
            MenuController.open(mainMenu, 0, 36);
            stateChanged = false;
        }
        if (MenuController.update(g)) {
            // Case 0 sets unlockMode 0, so entries count as locked only when they are locked
            // in all slots. Case 1 uses the slot chosen next.
            switch (MenuController.selected) {
                // Shows the map across all slots. selectedIndex 0 starts the marker on the first
                // location.
                case 0:
                    GameData.selectedIndex = 0;
                    GameData.unlockMode = 0;
                    changeState(29);
                    break;
                // Goes through slot selection, so the map is shown for one slot.
                case 1:
                    GameData.unlockMode = 1;
                    changeState(16);
                    break;
                case 2:
                    changeState(11);
                    break;
                case 3:
                    changeState(15);
                    break;
                case 4:
                    changeState(7);
                    break;
                // Asks the platform to open a service page and then ends the loop. If the request
                // throws, the menu stays open.
                case 5:
                    try {
                        loopQuestMidlet.myMIDlet.platformRequest(
                            "http://wap.games.example");
                        changeState(-1);
                    } catch (Exception ex) {
                    }
                    break;
                default: break;
            }
        }
        if (isKeyJustPressed(262144)) {
            MenuController.cancelCode = 3;
        }
        if (MenuController.finished) {
            changeState(33);
        }
        drawSoftKeys(g, 0, 1);
    }

    /**
     * Yes/no question shown before quitting. Entry 0 ends the loop and entry 1 returns to the main
     * menu.
     */
    private static void runExitQuestion(Graphics g) {
        if (stateChanged) {
            MenuController.open(GameData.optionIds, 0, -1);
            stateChanged = false;
        }
        if (MenuController.update(g)) {
            switch (MenuController.selected) {
                case 0:
                    changeState(-1);
                    break;
                case 1:
                    changeState(6);
                    break;
                default: break;
            }
        }
        TextRenderer.setHighlight(1);
        // Text box from the top of the screen down to the menu's top edge, which is centerY minus
        // half of MenuController.height.
        TextRenderer.drawBox(g, texts[71], 5, 0,
            ScreenConfig.width - 10,
            ScreenConfig.centerY - (MenuController.height >> 1), 1);
        if (isKeyJustPressed(262144)) {
            MenuController.cancelCode = 3;
        }
        if (MenuController.finished) {
            changeState(6);
        }
        drawSoftKeys(g, 0, 1);
    }

    /**
     * Routes to the controls, about, story and credits screens. Back returns to the main menu.
     */
    private void runHelpMenu(Graphics g) {
        if (stateChanged) {
            MenuController.open(helpMenu, 0, 16);
            stateChanged = false;
        }
        if (MenuController.update(g)) {
            switch (MenuController.selected) {
                case 0:
                    changeState(8);
                    break;
                case 1:
                    changeState(9);
                    break;
                case 2:
                    changeState(32);
                    break;
                case 3:
                    changeState(10);
                    break;
                default: break;
            }
        }
        if (isKeyJustPressed(262144)) {
            MenuController.cancelCode = 3;
        }
        if (MenuController.finished) {
            changeState(6);
        }
        drawSoftKeys(g, 0, 1);
    }

    /**
     * Opens a scroll, shows a key diagram that animates for each direction or fire key pressed,
     * and closes on back. The sprite and images[7] exist only while this screen is active.
     */
    private static void runControlsScreen(Graphics g) {
        if (stateChanged) {
            loadImage(7);
            controlsSprite = new SpriteSheet(
                images[7], LayoutData.controlsRects,
                LayoutData.controlsFrames, LayoutData.controlsMap);
            controlsSprite.setAnim(0, 0, 0);
            screenStep = 0;
            stateChanged = false;
        }
        switch (screenStep) {
            case 0:
                drawHeader(g);
                drawFooter(g);
                // While opening, the header and footer are redrawn every frame and the text drawn
                // afterwards is clipped to the 128-pixel-wide part of the scroll already open.
                if (scrollIn(g, ScreenConfig.height)) {
                    screenStep++;
                }
                g.setClip(ScreenConfig.centerX - 64,
                    ScreenConfig.centerY - (clipHeight >> 1), 128, clipHeight);
                break;
            case 1:
                if (needsRedraw) {
                    drawHeader(g);
                    needsRedraw = false;
                }
                drawFooter(g);
                drawScroll(g, ScreenConfig.height);
                controlsSprite.update();
                // Returns the sprite to animation 0 when it reports a non-zero frame while
                // playing.
                if (controlsSprite.frame != 0 && controlsSprite.playing) {
                    controlsSprite.setAnim(0, 0, 0);
                }
                // Each mask pairs a direction bit with its digit: 65568 is fire or '5', 16400 is
                // left or '4', 32832 is right or '6', 4100 is up or '2', and 8448 is down or '8'.
                if (isKeyJustPressed(65568)) {
                    controlsSprite.setAnim(1, 0, 1);
                }
                if (isKeyJustPressed(16400)) {
                    controlsSprite.setAnim(2, 0, 1);
                }
                if (isKeyJustPressed(32832)) {
                    controlsSprite.setAnim(3, 0, 1);
                }
                if (isKeyJustPressed(4100)) {
                    controlsSprite.setAnim(4, 0, 1);
                }
                if (isKeyJustPressed(8448)) {
                    controlsSprite.setAnim(5, 0, 1);
                }
                // Bit 18 starts the closing phase on the next frame.
                if (isKeyJustPressed(262144)) {
                    screenStep++;
                }
                break;
            case 2:
                drawHeader(g);
                drawFooter(g);
                if (scrollOut(g, ScreenConfig.height)) {
                    // Frees the sprite and image, then returns before the drawing below, which
                    // would use the null sprite.
                    controlsSprite = null;
                    unloadImage(7);
                    changeState(7);
                    System.gc();
                    return;
                }
                g.setClip(ScreenConfig.centerX - 64,
                    ScreenConfig.centerY - (clipHeight >> 1), 128, clipHeight);
                break;
            default: break;
        }
        TextRenderer.setHighlight(0);
        TextRenderer.drawText(g, texts[29],
            ScreenConfig.centerX - ScreenConfig.radius,
            ScreenConfig.centerY - 10, 10);
        TextRenderer.drawText(g, texts[30],
            ScreenConfig.centerX + ScreenConfig.radius,
            ScreenConfig.centerY - 10, 6);
        TextRenderer.drawText(g, texts[26], ScreenConfig.centerX,
            ScreenConfig.centerY - ScreenConfig.radius - 10, 33);
        TextRenderer.drawText(g, texts[28], ScreenConfig.centerX,
            ScreenConfig.centerY + ScreenConfig.radius - 10, 17);
        TextRenderer.drawText(g, texts[27],
            ScreenConfig.centerX - (ScreenConfig.radius >> 1) - 5,
            ScreenConfig.centerY - (ScreenConfig.radius >> 1) - 10, 3);
        TextRenderer.drawBox(g, texts[31],
            ScreenConfig.centerX - 54,
            ScreenConfig.centerY + ScreenConfig.radius, 108, 35, 17);
        // Fills the square around the diagram. The second draw of text 27 and the sprite are drawn
        // after it so they sit on top.
        g.setColor(14524688);
        g.fillRoundRect(
            ScreenConfig.centerX - ScreenConfig.radius,
            ScreenConfig.centerY - ScreenConfig.radius - 10,
            ScreenConfig.radius * 2,
            ScreenConfig.radius * 2, 10, 10);
        TextRenderer.drawText(g, texts[27],
            ScreenConfig.centerX - (ScreenConfig.radius >> 1) - 5,
            ScreenConfig.centerY - (ScreenConfig.radius >> 1) - 10, 3);
        controlsSprite.draw(g, ScreenConfig.centerX,
            ScreenConfig.centerY - 10);
        // Only the back icon is shown.
        drawSoftKeys(g, -1, 1);
    }

    /**
     * Scroll screen with one text box. It opens, waits for back, closes and returns to the help
     * menu.
     */
    private static void runAboutScreen(Graphics g) {
        if (stateChanged) {
            screenStep = 0;
            stateChanged = false;
        }
        switch (screenStep) {
            case 0:
                drawHeader(g);
                drawFooter(g);
                // Uses the screen height minus the footer, so this scroll is shorter than the one
                // on the controls screen.
                if (scrollIn(g,
                    ScreenConfig.height - ScreenConfig.footerHeight)) {
                    screenStep++;
                }
                g.setClip(ScreenConfig.centerX - 64,
                    ScreenConfig.centerY - (clipHeight >> 1), 128, clipHeight);
                break;
            case 1:
                if (needsRedraw) {
                    drawHeader(g);
                    needsRedraw = false;
                }
                drawFooter(g);
                drawScroll(g,
                    ScreenConfig.height - ScreenConfig.footerHeight);
                if (isKeyJustPressed(262144)) {
                    screenStep++;
                }
                break;
            case 2:
                drawHeader(g);
                drawFooter(g);
                if (scrollOut(g,
                    ScreenConfig.height - ScreenConfig.footerHeight)) {
                    changeState(7);
                }
                g.setClip(ScreenConfig.centerX - 64,
                    ScreenConfig.centerY - (clipHeight >> 1), 128, clipHeight);
                break;
            default: break;
        }
        TextRenderer.setHighlight(0);
        // Sized from listHeight, which drawScroll set this frame, and centred vertically.
        TextRenderer.drawBox(g, texts[32],
            ScreenConfig.centerX - 54,
            ScreenConfig.centerY - (listHeight >> 1), 108, listHeight, 1);
        TextRenderer.setHighlight(1);
        TextRenderer.drawText(g, texts[24], ScreenConfig.centerX, 1, 17);
        drawSoftKeys(g, -1, 1);
    }

    /**
     * Same scroll flow as runAboutScreen with the credits text.
     */
    private static void runCreditsScreen(Graphics g) {
        if (stateChanged) {
            screenStep = 0;
            stateChanged = false;
        }
        switch (screenStep) {
            case 0:
                drawHeader(g);
                drawFooter(g);
                if (scrollIn(g,
                    ScreenConfig.height - ScreenConfig.footerHeight)) {
                    screenStep++;
                }
                g.setClip(ScreenConfig.centerX - 64,
                    ScreenConfig.centerY - (clipHeight >> 1), 128, clipHeight);
                break;
            case 1:
                if (needsRedraw) {
                    drawHeader(g);
                    needsRedraw = false;
                }
                drawFooter(g);
                drawScroll(g,
                    ScreenConfig.height - ScreenConfig.footerHeight);
                if (isKeyJustPressed(262144)) {
                    screenStep++;
                }
                break;
            case 2:
                drawHeader(g);
                drawFooter(g);
                if (scrollOut(g,
                    ScreenConfig.height - ScreenConfig.footerHeight)) {
                    changeState(7);
                }
                g.setClip(ScreenConfig.centerX - 64,
                    ScreenConfig.centerY - (clipHeight >> 1), 128, clipHeight);
                break;
            default: break;
        }
        TextRenderer.setHighlight(0);
        TextRenderer.drawBox(g, texts[33],
            ScreenConfig.centerX - 54,
            ScreenConfig.centerY - (listHeight >> 1), 108, listHeight, 1);
        TextRenderer.setHighlight(1);
        TextRenderer.drawText(g, texts[25], ScreenConfig.centerX, 1, 17);
        drawSoftKeys(g, -1, 1);
    }

    private void runOptionsMenu(Graphics g) {
        // The paused-stage variants are used when GameData.stagePaused is set.
        if (stateChanged) {
            // In a paused stage the list omits text 20, so case 3 is only reachable when
            // stagePaused is false. canVibrate adds text 18.
            MenuController.open(
                GameData.stagePaused
                    ? (canVibrate ? stageOptionsMenu : stageOptionsMenuNoVibration)
                    : (canVibrate ? optionsMenu : optionsMenuNoVibration),
                0, 14);
            stateChanged = false;
        }
        if (MenuController.update(g)) {
            // The menus without vibration leave out text 18, which sits at index 1 of the others.
            // When canVibrate is false, any selection past the first is shifted up by one, so the
            // cases below mean the same entry either way. Example: in optionsMenuNoVibration
            // {9, 19, 20}, index 1 (text 19) becomes case 2 and index 2 (text 20) becomes case 3.
            switch (canVibrate
                    || MenuController.selected <= 0
                        ? MenuController.selected
                        : MenuController.selected + 1) {
                // Routes to sound, vibration, language and reset. Language and sound return to
                // this menu because previousState is no longer the first-run state.
                case 0:
                    changeState(3);
                    break;
                case 1:
                    changeState(12);
                    break;
                case 2:
                    changeState(2);
                    break;
                case 3:
                    changeState(13);
                    break;
                default: break;
            }
        }
        if (isKeyJustPressed(262144)) {
            MenuController.cancelCode = 3;
        }
        if (MenuController.finished) {
            // Leaving a paused stage's options goes to state 20 and clears stagePaused, so the
            // next exit returns to the main menu.
            if (GameData.stagePaused) {
                changeState(20);
                GameData.apply(3);
                GameData.stagePaused = false;
            } else {
                changeState(6);
            }
        }
        drawSoftKeys(g, 0, 1);
    }

    /**
     * Stores the chosen vibration entry, calls sceneManager.play(-1) and returns to the options
     * menu.
     */
    private void runVibrationMenu(Graphics g) {
        if (stateChanged) {
            MenuController.open(vibrationMenu, vibrationOption, 18);
            stateChanged = false;
        }
        if (MenuController.update(g)) {
            vibrationOption = (byte)MenuController.selected;
            sceneManager.play(-1);
            changeState(11);
        }
        if (isKeyJustPressed(262144)) {
            MenuController.cancelCode = 3;
        }
        if (MenuController.finished) {
            changeState(11);
        }
        drawSoftKeys(g, 0, 1);
    }

    /**
     * Yes leads to the reset screen and no returns to the options menu. The question text fills
     * the area above the menu.
     */
    private void runResetQuestion(Graphics g) {
        if (stateChanged) {
            MenuController.open(yesNoMenu, 0, -1);
            stateChanged = false;
        }
        if (MenuController.update(g)) {
            switch (MenuController.selected) {
                case 0:
                    changeState(14);
                    break;
                case 1:
                    changeState(11);
                    break;
                default: break;
            }
        }
        TextRenderer.setHighlight(1);
        TextRenderer.drawBox(g, texts[21], 5, 0,
            ScreenConfig.width - 10,
            ScreenConfig.centerY - (MenuController.height >> 1), 1);
        if (isKeyJustPressed(262144)) {
            MenuController.cancelCode = 3;
        }
        if (MenuController.finished) {
            changeState(11);
        }
        drawSoftKeys(g, 0, 1);
    }

    /**
     * Resets everything on entry, then shows a confirmation scroll and returns to the options
     * menu.
     */
    private void runResetDone(Graphics g) {
        if (stateChanged) {
            // Runs once, before the first frame of the scroll, so the reset happens even if the
            // player backs out at once.
            resetGame();
            screenStep = 0;
            stateChanged = false;
        }
        switch (screenStep) {
            case 0:
                drawHeader(g);
                drawFooter(g);
                if (scrollIn(g,
                    ScreenConfig.height - ScreenConfig.footerHeight)) {
                    screenStep++;
                }
                g.setClip(ScreenConfig.centerX - 64,
                    ScreenConfig.centerY - (clipHeight >> 1), 128, clipHeight);
                break;
            case 1:
                if (needsRedraw) {
                    drawHeader(g);
                    needsRedraw = false;
                }
                drawFooter(g);
                drawScroll(g,
                    ScreenConfig.height - ScreenConfig.footerHeight);
                if (isKeyJustPressed(262144)) {
                    screenStep++;
                }
                break;
            case 2:
                drawHeader(g);
                drawFooter(g);
                if (scrollOut(g,
                    ScreenConfig.height - ScreenConfig.footerHeight)) {
                    changeState(11);
                }
                g.setClip(ScreenConfig.centerX - 64,
                    ScreenConfig.centerY - (clipHeight >> 1), 128, clipHeight);
                break;
            default: break;
        }
        TextRenderer.setHighlight(0);
        TextRenderer.drawBox(g, texts[22],
            ScreenConfig.centerX - 54,
            ScreenConfig.centerY - (listHeight >> 1), 108, listHeight, 1);
        TextRenderer.setHighlight(1);
        TextRenderer.drawText(g, texts[20], ScreenConfig.centerX, 1, 17);
        drawSoftKeys(g, -1, 1);
    }

    /**
     * Pages through story pictures and texts with left and right, and returns to the help menu on
     * back.
     */
    private void runStoryScreen(Graphics g) {
        if (stateChanged) {
            loadImage(21);
            // Built from images[21]. Stage loading builds the same sprite set, and the map loaders
            // release it.
            StoryData.sprites = new SpriteSheet(
                images[21], LayoutData.storyRects,
                LayoutData.storyFrames, LayoutData.storyMap);
            storyPage = 0;
            stateChanged = false;
        }
        // The page is redrawn only on entry or after a page change. The arrows below are drawn
        // every frame.
        if (needsRedraw) {
            drawBackground(g);
            g.setColor(10066329);
            g.fillRoundRect(0, 3, ScreenConfig.width,
                TextRenderer.sizes[TextRenderer.sizeIndex],
                TextRenderer.sizes[TextRenderer.sizeIndex],
                TextRenderer.sizes[TextRenderer.sizeIndex]);
            g.setColor(2236962);
            g.drawRoundRect(0, 3, ScreenConfig.width,
                TextRenderer.sizes[TextRenderer.sizeIndex],
                TextRenderer.sizes[TextRenderer.sizeIndex],
                TextRenderer.sizes[TextRenderer.sizeIndex]);
            TextRenderer.setHighlight(1);
            TextRenderer.drawText(g,
                texts[storyTitleIds[storyPage]], ScreenConfig.centerX, 3, 17);
            StoryData.sprites.drawFrame(g, storyPage,
                ScreenConfig.centerX, ScreenConfig.footerHeight, 0);
            TextRenderer.drawBox(g,
                texts[storyBodyIds[storyPage]], 5,
                ScreenConfig.footerHeight + 10,
                ScreenConfig.width - 10,
                ScreenConfig.centerY, 1);
            needsRedraw = false;
        }
        // Both arrows blink with a 14-frame period. A pressed arrow is drawn over in a third
        // colour for that frame.
        g.setColor(frameCount % 14 < 7 ? 6820608 : 14619392);
        g.fillTriangle(1,
            4 + (TextRenderer.sizes[TextRenderer.sizeIndex] >> 1),
            TextRenderer.sizes[TextRenderer.sizeIndex], 4,
            TextRenderer.sizes[TextRenderer.sizeIndex],
            3 + TextRenderer.sizes[TextRenderer.sizeIndex]);
        g.fillTriangle(ScreenConfig.width - 1,
            4 + (TextRenderer.sizes[TextRenderer.sizeIndex] >> 1),
            ScreenConfig.width - TextRenderer.sizes[TextRenderer.sizeIndex], 4,
            ScreenConfig.width - TextRenderer.sizes[TextRenderer.sizeIndex],
            3 + TextRenderer.sizes[TextRenderer.sizeIndex]);
        if (isKeyJustPressed(16400)) {
            // Adding the length before the modulo keeps the index non-negative. Example: with 6
            // pages, left from page 0 gives (6 - 1) % 6 = 5.
            storyPage = (storyBodyIds.length + (storyPage - 1))
                % storyBodyIds.length;
            g.setColor(2167719);
            g.fillTriangle(1,
                4 + (TextRenderer.sizes[TextRenderer.sizeIndex] >> 1),
                TextRenderer.sizes[TextRenderer.sizeIndex], 4,
                TextRenderer.sizes[TextRenderer.sizeIndex],
                3 + TextRenderer.sizes[TextRenderer.sizeIndex]);
            needsRedraw = true;
        } else if (isKeyJustPressed(32832)) {
            // Example: right from page 5 of 6 gives 0.
            storyPage = (storyPage + 1) % storyBodyIds.length;
            g.setColor(2167719);
            g.fillTriangle(ScreenConfig.width - 1,
                4 + (TextRenderer.sizes[TextRenderer.sizeIndex] >> 1),
                ScreenConfig.width - TextRenderer.sizes[TextRenderer.sizeIndex],
                4,
                ScreenConfig.width - TextRenderer.sizes[TextRenderer.sizeIndex],
                3 + TextRenderer.sizes[TextRenderer.sizeIndex]);
            needsRedraw = true;
        }
        if (isKeyJustPressed(262144)) {
            StoryData.sprites = null;
            unloadImage(21);
            changeState(7);
        }
        drawSoftKeys(g, -1, 1);
    }

    /**
     * Shows, for one location at a time, the best score and slot name in each of three modes. Left
     * and right change location and back returns to the main menu.
     */
    private void runHighScores(Graphics g) {
        if (stateChanged) {
            locationIndex = 0;
            stateChanged = false;
        }
        // Top of the heading bar, four line heights (text size plus gap) above the centre, minus
        // 2.
        int listTop = ScreenConfig.centerY - 2
            - (TextRenderer.sizes[TextRenderer.sizeIndex]
                + TextRenderer.gaps[TextRenderer.sizeIndex]) * 4;
        if (needsRedraw) {
            drawTiles(g);
            TextRenderer.setHighlight(1);
            g.setColor(10066329);
            g.fillRoundRect(0, listTop, ScreenConfig.width,
                TextRenderer.sizes[TextRenderer.sizeIndex],
                TextRenderer.sizes[TextRenderer.sizeIndex],
                TextRenderer.sizes[TextRenderer.sizeIndex]);
            g.setColor(2236962);
            g.drawRoundRect(0, listTop, ScreenConfig.width,
                TextRenderer.sizes[TextRenderer.sizeIndex],
                TextRenderer.sizes[TextRenderer.sizeIndex],
                TextRenderer.sizes[TextRenderer.sizeIndex]);
            TextRenderer.drawText(g,
                texts[GameData.locationTextIds[locationIndex]],
                ScreenConfig.centerX,
                ScreenConfig.centerY
                    - (TextRenderer.sizes[TextRenderer.sizeIndex]
                        + TextRenderer.gaps[TextRenderer.sizeIndex]) * 4,
                17);
            // Text ids 55 to 57 are the same ids as modeMenu, so each row label matches mode index
            // 0, 1 or 2.
            TextRenderer.drawText(g, texts[55],
                ScreenConfig.centerX,
                ScreenConfig.centerY - 15
                    - (TextRenderer.sizes[TextRenderer.sizeIndex]
                        + TextRenderer.gaps[TextRenderer.sizeIndex]) * 2,
                17);
            // A negative index means no slot has a positive score in that mode, and dashes are
            // drawn instead.
            int best0 = bestScoreIndex(locationIndex, 0);
            TextRenderer.drawText(g,
                best0 < 0 ? "-----" : slotNames[best0],
                10,
                ScreenConfig.centerY - 15
                    - (TextRenderer.sizes[TextRenderer.sizeIndex]
                        + TextRenderer.gaps[TextRenderer.sizeIndex]),
                20);
            TextRenderer.drawText(g,
                best0 < 0 ? "---" : Integer.toString(scores[best0][locationIndex][0]),
                ScreenConfig.width - 10,
                ScreenConfig.centerY - 15
                    - (TextRenderer.sizes[TextRenderer.sizeIndex]
                        + TextRenderer.gaps[TextRenderer.sizeIndex]),
                24);
            TextRenderer.drawText(g, texts[56],
                ScreenConfig.centerX, ScreenConfig.centerY - 15, 17);
            int best1 = bestScoreIndex(locationIndex, 1);
            TextRenderer.drawText(g,
                best1 < 0 ? "-----" : slotNames[best1],
                10,
                ScreenConfig.centerY - 15
                    + (TextRenderer.sizes[TextRenderer.sizeIndex]
                        + TextRenderer.gaps[TextRenderer.sizeIndex]),
                20);
            TextRenderer.drawText(g,
                best1 < 0 ? "---" : Integer.toString(scores[best1][locationIndex][1]),
                ScreenConfig.width - 10,
                ScreenConfig.centerY - 15
                    + (TextRenderer.sizes[TextRenderer.sizeIndex]
                        + TextRenderer.gaps[TextRenderer.sizeIndex]),
                24);
            TextRenderer.drawText(g, texts[57],
                ScreenConfig.centerX,
                ScreenConfig.centerY - 15
                    + (TextRenderer.sizes[TextRenderer.sizeIndex]
                        + TextRenderer.gaps[TextRenderer.sizeIndex]) * 2,
                17);
            int best2 = bestScoreIndex(locationIndex, 2);
            TextRenderer.drawText(g,
                best2 < 0 ? "-----" : slotNames[best2],
                10,
                ScreenConfig.centerY - 15
                    + (TextRenderer.sizes[TextRenderer.sizeIndex]
                        + TextRenderer.gaps[TextRenderer.sizeIndex]) * 3,
                20);
            TextRenderer.drawText(g,
                best2 < 0 ? "---" : Integer.toString(scores[best2][locationIndex][2]),
                ScreenConfig.width - 10,
                ScreenConfig.centerY - 15
                    + (TextRenderer.sizes[TextRenderer.sizeIndex]
                        + TextRenderer.gaps[TextRenderer.sizeIndex]) * 3,
                24);
            needsRedraw = false;
        }
        g.setColor(frameCount % 14 < 7 ? 6820608 : 14619392);
        g.fillTriangle(1, listTop + 1
                + (TextRenderer.sizes[TextRenderer.sizeIndex] >> 1),
            TextRenderer.sizes[TextRenderer.sizeIndex], listTop + 1,
            TextRenderer.sizes[TextRenderer.sizeIndex],
            listTop + TextRenderer.sizes[TextRenderer.sizeIndex]);
        g.fillTriangle(ScreenConfig.width - 1, listTop + 1
                + (TextRenderer.sizes[TextRenderer.sizeIndex] >> 1),
            ScreenConfig.width - TextRenderer.sizes[TextRenderer.sizeIndex],
            listTop + 1,
            ScreenConfig.width - TextRenderer.sizes[TextRenderer.sizeIndex],
            listTop + TextRenderer.sizes[TextRenderer.sizeIndex]);
        if (isKeyJustPressed(16400)) {
            // Wraps like the story pages, so left from location 0 goes to the last one.
            locationIndex = (GameData.locationTextIds.length
                + (locationIndex - 1))
                % GameData.locationTextIds.length;
            g.setColor(2167719);
            g.fillTriangle(1, listTop + 1
                    + (TextRenderer.sizes[TextRenderer.sizeIndex] >> 1),
                TextRenderer.sizes[TextRenderer.sizeIndex], listTop + 1,
                TextRenderer.sizes[TextRenderer.sizeIndex],
                listTop + TextRenderer.sizes[TextRenderer.sizeIndex]);
            needsRedraw = true;
        } else if (isKeyJustPressed(32832)) {
            locationIndex = (locationIndex + 1)
                % GameData.locationTextIds.length;
            g.setColor(2167719);
            g.fillTriangle(ScreenConfig.width - 1,
                listTop + 1 + (TextRenderer.sizes[TextRenderer.sizeIndex] >> 1),
                ScreenConfig.width - TextRenderer.sizes[TextRenderer.sizeIndex],
                listTop + 1,
                ScreenConfig.width - TextRenderer.sizes[TextRenderer.sizeIndex],
                listTop + TextRenderer.sizes[TextRenderer.sizeIndex]);
            needsRedraw = true;
        }
        if (isKeyJustPressed(262144)) {
            changeState(6);
        }
        drawSoftKeys(g, -1, 1);
    }

    /**
     * Entry 0 goes to the slot menu (16), entry 1 sets state 28, and back returns to the main
     * menu.
     */
    private void runPauseMenu(Graphics g) {
        if (stateChanged) {
            MenuController.open(pauseMenu, 0, 34);
            stateChanged = false;
        }
        if (MenuController.update(g)) {
            switch (MenuController.selected) {
                case 0:
                    changeState(16);
                    break;
                case 1:
                    changeState(28);
                    break;
                default: break;
            }
        }
        if (isKeyJustPressed(262144)) {
            MenuController.cancelCode = 3;
        }
        if (MenuController.finished) {
            changeState(6);
        }
        drawSoftKeys(g, 0, 1);
    }

    /**
     * Picks a save slot. A named slot goes to the play or delete menu, and an unnamed one goes to
     * name entry.
     */
    private void runSlotMenu(Graphics g) {
        if (stateChanged) {
            MenuController.open(slotMenu, 0, 37);
            nameScroll = 0;
            stateChanged = false;
        }
        if (MenuController.update(g)) {
            GameData.currentSlot = (byte)MenuController.selected;
            if (slotNamed[GameData.currentSlot] == 1) {
                // Starts the map marker on the last location before the first locked one.
                GameData.selectedIndex = findLastUnlocked();
                changeState(23);
            } else {
                GameData.selectedIndex = 0;
                changeState(17);
            }
        }
        if (isKeyJustPressed(262144)) {
            MenuController.cancelCode = 3;
        }
        if (MenuController.finished) {
            changeState(6);
        }
        drawSoftKeys(g, 0, 1);
    }

    /**
     * Entry 0 loads the map for the current slot and entry 1 asks before deleting it. Back returns
     * to the slot menu.
     */
    private void runPlayOrDeleteMenu(Graphics g) {
        if (stateChanged) {
            MenuController.open(playOrDeleteMenu, 0, 37);
            stateChanged = false;
        }
        if (MenuController.update(g)) {
            switch (MenuController.selected) {
                case 0:
                    changeState(29);
                    break;
                case 1:
                    changeState(24);
                    break;
                default: break;
            }
        }
        if (isKeyJustPressed(262144)) {
            MenuController.cancelCode = 3;
        }
        if (MenuController.finished) {
            changeState(16);
        }
        drawSoftKeys(g, 0, 1);
    }

    /**
     * Yes deletes the slot through the confirmation screen, and no or back returns to the play or
     * delete menu.
     */
    private void runDeleteQuestion(Graphics g) {
        if (stateChanged) {
            MenuController.open(yesNoMenu, 0, -1);
            stateChanged = false;
        }
        if (MenuController.update(g)) {
            switch (MenuController.selected) {
                case 0:
                    changeState(26);
                    break;
                case 1:
                    changeState(23);
                    break;
                default: break;
            }
        }
        TextRenderer.setHighlight(1);
        TextRenderer.drawBox(g, texts[45], 5, 0,
            ScreenConfig.width - 10,
            ScreenConfig.centerY - (MenuController.height >> 1), 1);
        if (isKeyJustPressed(262144)) {
            MenuController.cancelCode = 3;
        }
        if (MenuController.finished) {
            changeState(23);
        }
        drawSoftKeys(g, 0, 1);
    }

    /**
     * Clears the current slot through GameData.initSlot on entry, shows a confirmation scroll and
     * returns to the slot menu.
     */
    private static void runSlotDeleted(Graphics g) {
        if (stateChanged) {
            GameData.initSlot();
            screenStep = 0;
            stateChanged = false;
        }
        switch (screenStep) {
            case 0:
                drawHeader(g);
                drawFooter(g);
                if (scrollIn(g,
                    ScreenConfig.height - ScreenConfig.footerHeight)) {
                    screenStep++;
                }
                g.setClip(ScreenConfig.centerX - 64,
                    ScreenConfig.centerY - (clipHeight >> 1), 128, clipHeight);
                break;
            case 1:
                if (needsRedraw) {
                    drawHeader(g);
                    needsRedraw = false;
                }
                drawFooter(g);
                drawScroll(g,
                    ScreenConfig.height - ScreenConfig.footerHeight);
                if (isKeyJustPressed(262144)) {
                    screenStep++;
                }
                break;
            case 2:
                drawHeader(g);
                drawFooter(g);
                if (scrollOut(g,
                    ScreenConfig.height - ScreenConfig.footerHeight)) {
                    changeState(16);
                }
                g.setClip(ScreenConfig.centerX - 64,
                    ScreenConfig.centerY - (clipHeight >> 1), 128, clipHeight);
                break;
            default: break;
        }
        TextRenderer.setHighlight(0);
        TextRenderer.drawBox(g, texts[46],
            ScreenConfig.centerX - 54,
            ScreenConfig.centerY - (listHeight >> 1), 108, listHeight, 1);
        TextRenderer.setHighlight(1);
        TextRenderer.drawText(g, texts[37], ScreenConfig.centerX, 1, 17);
        drawSoftKeys(g, -1, 1);
    }

    /**
     * Multi-tap name entry of up to 10 characters with a scrolling hint line. Confirm saves a
     * non-empty name and goes to map loading, and back restores the slot's label and returns to
     * the slot menu.
     */
    private void runNameEntry(Graphics g) {
        if (stateChanged) {
            nameScroll = 0;
            nameBuffer = new StringBuffer(slotNames[GameData.currentSlot]);
            // The edit starts from the slot's current name with the cursor on its last character.
            // The default "---" gives a cursor of 2.
            cursorPos = nameBuffer.length() - 1;
            stateChanged = false;
        }
        if (needsRedraw) {
            drawHeader(g);
            needsRedraw = false;
        }
        drawFooter(g);
        handleTextInput(10);
        TextRenderer.setHighlight(1);
        TextRenderer.drawText(g, texts[48], ScreenConfig.centerX, 1, 17);
        g.setColor(16766053);
        g.fillRect(ScreenConfig.inset >> 2,
            ScreenConfig.centerY - TextRenderer.sizes[TextRenderer.sizeIndex],
            ScreenConfig.width - (ScreenConfig.inset >> 1),
            TextRenderer.sizes[TextRenderer.sizeIndex] << 1);
        g.setColor(0);
        g.drawRect(ScreenConfig.inset >> 2,
            ScreenConfig.centerY - TextRenderer.sizes[TextRenderer.sizeIndex],
            ScreenConfig.width - (ScreenConfig.inset >> 1),
            TextRenderer.sizes[TextRenderer.sizeIndex] << 1);
        TextRenderer.setHighlight(0);
        // Adds a blinking "-" after the name once 1100 ms have passed with no key and there is
        // room for another character. It is hidden when frameCount % 20 is above 10.
        TextRenderer.drawText(g,
            new StringBuffer()
                .append(nameBuffer.toString())
                .append(System.currentTimeMillis() - lastKeyTime >= 1100L
                        && nameBuffer.length() < 10
                    ? (frameCount % 20 > 10 ? "" : "-")
                    : "")
                .toString(),
            (ScreenConfig.inset >> 2) + 10,
            ScreenConfig.centerY, 6);
        TextRenderer.setHighlight(0);
        g.setColor(14524688);
        g.fillRect(0,
            ScreenConfig.height - ScreenConfig.softKeyHeight
                - TextRenderer.sizes[TextRenderer.sizeIndex] - 1,
            ScreenConfig.width,
            TextRenderer.sizes[TextRenderer.sizeIndex]);
        int textX = ScreenConfig.centerX - nameScroll;
        TextRenderer.drawText(g, texts[47], textX,
            ScreenConfig.height - ScreenConfig.softKeyHeight
                - (TextRenderer.sizes[TextRenderer.sizeIndex] >> 1),
            6);
        // Restarts the hint at the right edge once it has fully left the screen on the left.
        // Example: centerX 88 and a 150-pixel hint reset when textX drops below -150. nameScroll
        // then becomes -88, so the next textX is 176.
        nameScroll = -TextRenderer.measureWidth(texts[47]) > textX
            ? -ScreenConfig.centerX
            : nameScroll + 1;
        // Confirm (bit 17) is ignored while the buffer is empty, matching the missing left icon.
        if (isKeyJustPressed(131072)) {
            if (nameBuffer.length() >= 1) {
                slotNamed[GameData.currentSlot] = 1;
                slotNames[GameData.currentSlot] = nameBuffer.toString().trim();
                changeState(29);
            }
        } else if (isKeyJustPressed(262144)) {
            // Text ids 38 to 41 are the slot menu labels, so cancelling gives the slot its menu
            // label back as its name.
            slotNames[GameData.currentSlot] =
                texts[38 + GameData.currentSlot];
            changeState(16);
        }
        // While the name is empty, the header image is drawn clipped to the soft-key band before
        // the soft keys are drawn without their left icon.
        if (nameBuffer.length() < 1) {
            g.setClip(0, ScreenConfig.height - ScreenConfig.softKeyHeight,
                ScreenConfig.width, ScreenConfig.softKeyHeight);
            drawHeader(g);
        }
        drawSoftKeys(g, nameBuffer.length() >= 1 ? 0 : -1, 1);
    }

    /**
     * Frees menu and stage resources over several frames, loads the map image and opens the board
     * map with music. One step runs per frame so no single frame does all the work.
     */
    private void runMapLoading(Graphics g) {
        if (stateChanged) {
            sceneManager.stopAll();
            loadingStep = 0;
            stateChanged = false;
        }
        switch (loadingStep) {
            // Releases the story sprites, the item list and images 5 and 21 before the map image
            // is loaded in step 4.
            case 0:
                StoryData.sprites = null;
                GameData.fallingItems = null;
                unloadImage(5);
                unloadImage(21);
                System.gc();
                break;
            case 1:
                GameData.unloadBackground();
                break;
            case 2:
                GameData.stopWaves();
                break;
            case 3:
                GameData.clear();
                GameData.reset();
                break;
            case 4:
                loadImage(8);
                break;
            // Changes state and returns before drawing, so no progress frame is drawn with the
            // finished step.
            default:
                changeState(25);
                sceneManager.play(0, true);
                return;
        }
        if (needsRedraw) {
            drawTiles(g);
            needsRedraw = false;
        }
        TextRenderer.setHighlight(1);
        TextRenderer.drawText(g, texts[10], ScreenConfig.centerX, 1, 17);
        drawProgressBar(g, 5);
        loadingStep++;
    }

    /**
     * Shows the map with a marker on the selected location. Up and down move the selection, select
     * opens the mode menu for an unlocked location, and back unloads the map.
     */
    private void runBoardMap(Graphics g) {
        if (stateChanged) {
            stateChanged = false;
        }
        // images[8] must already be loaded, which runMapLoading does in its step 4.
        if (needsRedraw) {
            // Top-left corner of the map image, which is drawn centred (HCENTER|VCENTER).
            // slotOffsets are relative to this corner.
            int left = ScreenConfig.centerX
                - (images[8].getWidth() >> 1);
            int top = ScreenConfig.centerY
                - (images[8].getHeight() >> 1);
            g.drawImage(images[8],
                ScreenConfig.centerX, ScreenConfig.centerY, 3);
            for (int i = 0; i < GameData.locationTextIds.length; i++) {
                if (GameData.selectedIndex == i) {
                    spriteSheet.drawFrame(g, 13,
                        left + ScreenConfig.slotOffsets[i][0],
                        top + ScreenConfig.slotOffsets[i][1], 0);
                    TextRenderer.setHighlight(1);
                } else {
                    TextRenderer.setHighlight(0);
                }
                // Each label sits 11 pixels right of its marker point, and a lock icon sits 11
                // pixels left of it.
                TextRenderer.drawText(g,
                    texts[GameData.locationTextIds[i]],
                    left + ScreenConfig.slotOffsets[i][0] + 11,
                    top + ScreenConfig.slotOffsets[i][1], 6);
                if (isLocked(i)) {
                    spriteSheet.drawFrame(g, 14,
                        left + ScreenConfig.slotOffsets[i][0] - 11,
                        top + ScreenConfig.slotOffsets[i][1], 0);
                }
            }
            needsRedraw = false;
        }
        if (isKeyJustPressed(8448)) {
            // Down (8448, down or '8') moves to the next location and wraps from the last to 0.
            GameData.selectedIndex =
                GameData.selectedIndex >= GameData.locationTextIds.length - 1
                    ? 0 : GameData.selectedIndex + 1;
            needsRedraw = true;
        }
        if (isKeyJustPressed(4100)) {
            // Up (4100, up or '2') moves to the previous location and wraps from 0 to the last.
            GameData.selectedIndex =
                GameData.selectedIndex <= 0
                    ? GameData.locationTextIds.length - 1
                    : GameData.selectedIndex - 1;
            needsRedraw = true;
        }
        // 196640 is bits 17, 16 and 5 (131072 | 65536 | 32), i.e. key code -6, fire and '5'. It
        // opens state 30 only for an entry isLocked reports false, matching the left icon drawn
        // below.
        if (isKeyJustPressed(196640) && !isLocked(GameData.selectedIndex)) {
            changeState(30);
        }
        if (isKeyJustPressed(262144)) {
            changeState(31);
        }
        drawSoftKeys(g, !isLocked(GameData.selectedIndex) ? 0 : -1, 1);
    }

    /**
     * Mirrors runMapLoading but frees the map image and returns to the main menu, reloading
     * images[5] because drawHeader and drawFooter need it there.
     */
    private void runMapUnloading(Graphics g) {
        if (stateChanged) {
            sceneManager.stopAll();
            loadingStep = 0;
            stateChanged = false;
        }
        switch (loadingStep) {
            case 0:
                StoryData.sprites = null;
                GameData.fallingItems = null;
                unloadImage(8);
                unloadImage(21);
                System.gc();
                break;
            case 1:
                GameData.unloadBackground();
                break;
            case 2:
                GameData.stopWaves();
                break;
            case 3:
                GameData.clear();
                GameData.reset();
                break;
            case 4:
                break;
            default:
                loadImage(5);
                new SpriteSheet(images[5], LayoutData.endRects,
                    LayoutData.endFrames, LayoutData.endMap);
                changeState(6);
                return;
        }
        if (needsRedraw) {
            drawTiles(g);
            needsRedraw = false;
        }
        TextRenderer.setHighlight(1);
        TextRenderer.drawText(g, texts[10], ScreenConfig.centerX, 1, 17);
        drawProgressBar(g, 5);
        loadingStep++;
    }

    /**
     * Entry 0, 1 or 2 picks the mode. Back returns to the board map.
     */
    private void runModeMenu(Graphics g) {
        if (stateChanged) {
            MenuController.open(modeMenu, 0, 58);
            stateChanged = false;
        }
        // The chosen entry becomes GameData.modeIndex before the staged loading of state 18.
        if (MenuController.update(g)) {
            GameData.modeIndex = (byte)MenuController.selected;
            changeState(18);
        }
        if (isKeyJustPressed(262144)) {
            MenuController.cancelCode = 3;
        }
        if (MenuController.finished) {
            changeState(25);
        }
        drawSoftKeys(g, 0, 1);
    }

    /**
     * Frees the map and header images, resets run counters, prepares GameData over four steps,
     * then builds the story sprites and an empty item list and enters the stage.
     */
    private void runStageLoading(Graphics g) {
        if (stateChanged) {
            sceneManager.stopAll();
            loadingStep = 0;
            stateChanged = false;
            introCounter = 0;
        }
        // Same staged loading as runMapLoading, one step per frame. The story sprites and the item
        // list are created just before state 20.
        switch (loadingStep) {
            case 0:
                unloadImage(8);
                unloadImage(5);
                System.gc();
                break;
            case 1:
                // Zeroes the per-run counters and flags before GameData.apply(0) and the setup
                // steps that follow.
                GameData.coins = 0;
                GameData.score = 0;
                GameSettings.speedLevel = 1;
                GameData.counters = new int[3];
                GameData.livesLost = 0;
                GameData.tick = 0;
                GameData.wave = 0;
                GameData.gameOver = false;
                GameData.won = false;
                GameData.soundOn = false;
                GameData.apply(0);
                break;
            case 2:
                GameData.setup();
                GameData.setFallSpeed();
                break;
            case 3:
                GameData.prepare();
                break;
            case 4:
                GameData.begin();
                break;
            default:
                loadImage(21);
                StoryData.sprites = new SpriteSheet(
                    images[21], LayoutData.storyRects,
                    LayoutData.storyFrames, LayoutData.storyMap);
                GameData.fallingItems = new Vector<Object>();
                changeState(20);
                return;
        }
        if (needsRedraw) {
            drawTiles(g);
            needsRedraw = false;
        }
        TextRenderer.setHighlight(1);
        TextRenderer.drawText(g, texts[10], ScreenConfig.centerX, 1, 17);
        drawProgressBar(g, 5);
        loadingStep++;
    }

    /**
     * Hands each stage frame entirely to GameData.updateStage.
     */
    private static void runStage(Graphics g) {
        if (stateChanged) {
            stateChanged = false;
        }
        GameData.updateStage(g);
    }

    /**
     * Returns the slot with the highest positive score for the location and mode, or -1 when none
     * is above 0. A strict comparison keeps the earlier slot on ties. Example: scores 0, 120, 120
     * and 50 give slot 1.
     */
    private static int bestScoreIndex(int locationIdx, int modeIdx) {
        int maxScore = 0;
        int maxIndex = -1;
        for (int k = 0; k < scores.length; k++) {
            if (maxScore < scores[k][locationIdx][modeIdx]) {
                maxScore = scores[k][locationIdx][modeIdx];
                maxIndex = k;
            }
        }
        return maxIndex;
    }

    /**
     * Returns the index just before the first locked location of the current slot. Example: {0, 0,
     * 1, 1, 1, 1} gives 1. All unlocked gives 5, and a locked first entry gives -1.
     */
    private static byte findLastUnlocked() {
        for (int i = 0; i < locked[GameData.currentSlot].length; i++) {
            if (locked[GameData.currentSlot][i] == 1) {
                return (byte)(i - 1);
            }
        }
        return (byte)(locked[GameData.currentSlot].length - 1);
    }

    /**
     * In unlock mode 0 an entry is locked only if every slot has it locked. Otherwise only the
     * current slot counts. Example: a location open in slot 2 alone is unlocked in mode 0. index
     * must lie within 0 to 5.
     */
    private static boolean isLocked(int index) {
        if (GameData.unlockMode == 0) {
            boolean all = true;
            for (int i = 0; i < locked.length; i++) {
                if (locked[i][index] == 0) {
                    all = false;
                    break;
                }
            }
            return all;
        }
        if (locked[GameData.currentSlot][index] == 1) {
            return true;
        }
        return false;
    }

    /**
     * Same rule as isLocked, applied to completed.
     */
    public static boolean isCompleted(int index) {
        // With the initial all-1 table, every location counts as completed in mode 0 until some
        // slot records a 0 for it.
        if (GameData.unlockMode == 0) {
            boolean all = true;
            for (int i = 0; i < completed.length; i++) {
                if (completed[i][index] == 0) {
                    all = false;
                    break;
                }
            }
            return all;
        }
        if (completed[GameData.currentSlot][index] == 1) {
            return true;
        }
        return false;
    }

    /**
     * Multi-tap input on nameBuffer. A quick repeat of a digit cycles the last character through
     * that key's row, a fresh press appends that row's first character, and '*' deletes the last
     * character. Only one action is taken per frame.
     */
    private void handleTextInput(int maxLength) {
        for (int i = 0; i <= 9; i++) {
            // Checked before the plain press so a repeat replaces the character instead of
            // appending. Example: '2' pressed twice within 1000 ms turns the appended 'A' into
            // 'B', and after row 2's eighth entry it wraps back to 'A'.
            if (isKeyDoubleTap(1 << i)) {
                if (++charIndex >= keypadChars[i].length) {
                    charIndex = 0;
                }
                nameBuffer.setCharAt(cursorPos, keypadChars[i][charIndex]);
                return;
            }
            if (isKeyJustPressed(1 << i)) {
                charIndex = 0;
                // Appends while the name is shorter than maxLength. At 10 characters a new press
                // overwrites the last character instead.
                if (cursorPos < maxLength - 1) {
                    cursorPos++;
                    nameBuffer.append(keypadChars[i][charIndex]);
                    return;
                }
                nameBuffer.setCharAt(cursorPos, keypadChars[i][charIndex]);
                return;
            }
        }
        // Bit 10 is '*'. The guard stops deletion on an empty buffer, and the post-decrement keeps
        // cursorPos on the new last character.
        if (isKeyJustPressed(1024) && cursorPos >= 0) {
            nameBuffer.deleteCharAt(cursorPos--);
        }
    }
}
