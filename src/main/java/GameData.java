/*
 * Runs one falling-item stage and keeps the save slots' defaults and labels. Loading calls setup,
 * setFallSpeed, prepare and begin, and unloading calls unloadBackground, stopWaves, clear and
 * reset. In between, updateStage runs once a frame and steps phase from 0 (name shown) to 1 (play)
 * to 2 (result), with apply able to put in 3 (leave question). play spawns, moves and catches
 * items. end freezes the stage, and drawResult writes the best score and the next unlock into
 * GameCanvas's slot arrays before changing state. All state is static and shared with GameCanvas,
 * so prepare must run before phase 1 uses random, and fallingItems must hold a Vector before the
 * first frame.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The profile in use and the stage. A profile is one of four slots in GameCanvas's save arrays;
 * unlockMode 1 plays with the slot currentSlot, 0 is a quick game that records nothing.
 *
 * In a stage, items fall in five lanes and the catcher moves lane by lane along the bottom. Each
 * entry of fallingItems is one falling item, {kind, lane, y}: kind 0 a coin (+1 coin, +10 score),
 * 1 a treasure (+50 score), 2 a hazard (livesLost + 1; the third ends the stage with gameOver). An
 * item that reaches the catcher's line is caught in the catcher's lane and lost in any other. The
 * stage runs three waves of 8, 12 and 16 items; each wave raises GameSettings.speedLevel, and items
 * fall 2 + speedLevel + modeIndex + selectedIndex / 2 pixels a frame. After the last wave, once no
 * item is left, the stage is won.
 */
public final class GameData {
    /**
     * Index 0-3 into every per-slot array of GameCanvas, read by initSlot and by drawResult's
     * record write.
     */
    public static byte currentSlot;
    /** The location chosen on the map, 0-5. */
    public static int selectedIndex;
    /**
     * Only the value 1 makes drawResult write the score and unlock the next location; any other
     * value leaves the slot untouched.
     */
    public static int unlockMode;
    /** The mode chosen for the stage, 0-2, the score column it records to. */
    public static byte modeIndex;
    /** Text ids of the six locations' names, in map order. */
    public static final int[] locationTextIds = {59, 60, 61, 62, 63, 64};
    /** Text ids of the two answers of a leave question: leave, and go on. */
    public static final int[] optionIds = {65, 66};
    /** Set while a stage is paused in Options. */
    public static boolean stagePaused;
    /**
     * Elements are int[3] arrays. play moves y in place and removes items that reach the catcher's
     * line, and drawPlay draws frame 6 + kind centred at (laneX(lane), y).
     */
    public static Vector<Object> fallingItems;
    public static int coins;
    /**
     * A coin adds 10 and a treasure 50; drawResult compares the total with the slot's best in
     * column modeIndex.
     */
    public static int score;
    /** Items caught, by kind. */
    public static int[] counters = new int[3];
    /** Hazards caught. */
    public static int livesLost;
    /**
     * Counts every updateStage call in every phase and is compared with INTRO_TICKS directly, so
     * the intro lasts 24 frames only if tick is near zero when phase 0 starts.
     */
    public static int tick;
    /** The wave, 0-2. */
    public static int wave;
    /**
     * Set by play just before end(); drawResult shows the game-over title whenever won is false.
     */
    public static boolean gameOver;
    public static boolean won;
    /** True while the stage's music is on. */
    public static boolean soundOn;

    /**
     * laneX splits the play width by this: at width 176 each lane is 35 pixels and 1 pixel is left
     * over at the right.
     */
    private static final int LANES = 5;
    private static final int LIVES = 3;
    private static final int WAVES = 3;
    /**
     * Frames the location name stays up before play starts.
     */
    private static final int INTRO_TICKS = 24;
    /**
     * Frames between two spawns; begin zeroes spawnTimer, so a wave's first item appears on its
     * first frame. A wave of 8 then spawns on frames 0, 12, ... 84.
     */
    private static final int SPAWN_TICKS = 12;
    /**
     * Ids in GameCanvas.texts of the HUD, result and question labels.
     */
    private static final int TEXT_SCORE = 67;
    private static final int TEXT_COINS = 68;
    private static final int TEXT_LIVES = 69;
    private static final int TEXT_CLEARED = 70;
    private static final int TEXT_GAME_OVER = 72;
    private static final int TEXT_LEAVE = 73;
    private static final int TEXT_WAVE = 74;
    /** 0 the name shown, 1 play, 2 the result, 3 the leave question; -1 no stage. */
    private static int phase = -1;
    /**
     * The tick at end(); drawResult ignores keys until tick passes endTick + 8.
     */
    private static int endTick;
    /**
     * Set by setFallSpeed; play adds GameSettings.speedLevel each frame.
     */
    private static int baseSpeed;
    /**
     * Lane 0 to LANES - 1. The bounds checks in play keep it there.
     */
    private static int catcherLane;
    /**
     * Items still to spawn in the current wave; when it is 0 and fallingItems is empty, the wave
     * is over.
     */
    private static int waveLeft;
    private static int spawnTimer;
    /**
     * Created in prepare and set to null in clear, while play calls it on every spawn.
     */
    private static Random random;

    /**
     * Holds only static state; never instantiated.
     */
    private GameData() {
    }

    /** Puts the current slot back to its defaults: unnamed, first location open, no scores. */
    public static void initSlot() {
        // A value of 0 marks the slot unnamed, so loadAll relabels it after every text load.
        GameCanvas.slotNamed[currentSlot] = 0;
        // Slots 0-3 use texts 38-41 as their default label.
        GameCanvas.slotNames[currentSlot] = GameCanvas.texts[38 + currentSlot];
        for (int i = 0; i < 6; i++) {
            // Only location 0 starts unlocked; drawResult unlocks each next location after a win.
            GameCanvas.locked[currentSlot][i] = (byte)(i == 0 ? 0 : 1);
            GameCanvas.completed[currentSlot][i] = 1;
            for (int k = 0; k < 3; k++) {
                // One best score per mode, indexed by modeIndex.
                GameCanvas.scores[currentSlot][i][k] = 0;
            }
        }
    }

    /** Runs after each text load: every unnamed slot takes its label, texts[38 + slot]. */
    public static void loadAll() {
        for (int slot = 0; slot < 4; slot++) {
            // A named slot keeps its name across language changes; only default labels follow the
            // new texts.
            if (GameCanvas.slotNamed[slot] == 0) {
                GameCanvas.slotNames[slot] = GameCanvas.texts[38 + slot];
            }
        }
    }

    /** 0 starts the stage with its name shown; 3 asks, after a pause, whether to leave it. */
    public static void apply(int newPhase) {
        phase = newPhase;
        if (newPhase == 3) {
            // Opens the shared menu with entry 1 already selected, so a careless fire goes on
            // playing; -1 shows no title. askLeave then reads the answer.
            MenuController.open(optionIds, 1, -1);
        }
    }

    /** Loading: the location's background. */
    public static void setup() {
        // Images 9-14 hold the six backgrounds; updateStage and unloadBackground use the same
        // index.
        GameCanvas.loadImage(9 + selectedIndex);
    }

    /** Loading: the fall speed of the chosen mode and location. */
    public static void setFallSpeed() {
        // Integer division pairs the locations: mode 2 at location 5 gives 2 + 2 + 2 = 6, and with
        // speedLevel 1 an item falls 7 pixels a frame.
        baseSpeed = 2 + modeIndex + selectedIndex / 2;
    }

    /** Loading: the catcher in the middle lane and the item generator. */
    public static void prepare() {
        // 5 / 2 = 2, the middle of lanes 0-4.
        catcherLane = LANES / 2;
        random = new Random();
    }

    /** Loading: the first wave. */
    public static void begin() {
        // Uses the current wave, so wave 0 gives 8 items.
        waveLeft = waveSize();
        spawnTimer = 0;
    }

    /** Unloading: drops the location's background. */
    public static void unloadBackground() {
        GameCanvas.unloadImage(9 + selectedIndex);
    }

    /** Unloading: ends the wave. */
    public static void stopWaves() {
        waveLeft = 0;
        spawnTimer = 0;
    }

    /** Unloading: drops the item generator. */
    public static void clear() {
        random = null;
    }

    /** Unloading: no stage is left. */
    public static void reset() {
        phase = -1;
        soundOn = false;
    }

    private static int waveSize() {
        // 8, 12 and 16 items for waves 0, 1 and 2.
        return 8 + 4 * wave;
    }

    private static int laneX(int lane) {
        int laneWidth = ScreenConfig.width / LANES;
        // The lane's centre. At width 176, lane 4 gives 35 * 4 + 17 = 157.
        return laneWidth * lane + (laneWidth >> 1);
    }

    private static int catcherY() {
        // Top of the catcher's frame and the line where items end: 208 - 20 - 14 = 174 by default,
        // so the 12-pixel catcher ends 2 pixels above the soft-key strip.
        return ScreenConfig.height - ScreenConfig.softKeyHeight - 14;
    }

    /** One frame of the stage in state 20. */
    public static void updateStage(Graphics g) {
        // Counted before the phase checks, so the intro check sees this frame too.
        tick++;
        if (phase == 1) {
            // Moving comes before drawing, so each frame shows the positions just computed; in
            // every other phase the items stay frozen.
            play();
        }
        g.drawImage(GameCanvas.images[9 + selectedIndex], 0, 0, Graphics.TOP | Graphics.LEFT);
        if (phase == 3) {
            // During the question only the background and the menu are drawn; returning here also
            // skips the stage's own soft keys.
            askLeave(g);
            return;
        }
        drawPlay(g);
        if (phase == 0) {
            TextRenderer.setHighlight(1);
            TextRenderer.drawText(g, GameCanvas.texts[locationTextIds[selectedIndex]],
                ScreenConfig.centerX, ScreenConfig.centerY, 3);
            if (tick >= INTRO_TICKS) {
                // After 24 frames play starts, and the stage music is asked for looped.
                phase = 1;
                soundOn = true;
                loopQuestMidlet.myGame.sceneManager.play(-3);
            }
        } else if (phase == 2) {
            drawResult(g);
        }
        // Icon 1 is drawn only while playing; every other phase passes -1 for both.
        GameCanvas.drawSoftKeys(g, -1, phase == 1 ? 1 : -1);
    }

    private static void play() {
        // Stops the music and changes to state 11 before anything moves; returning here keeps the
        // items where they were for the resume.
        if (GameCanvas.isKeyJustPressed(262144)) {
            stagePaused = true;
            loopQuestMidlet.myGame.sceneManager.stopAll();
            GameCanvas.changeState(11);
            return;
        }
        // One lane per press. If both masks are pressed in one frame, only the 16400 branch runs.
        if (GameCanvas.isKeyJustPressed(16400) && catcherLane > 0) {
            catcherLane--;
        } else if (GameCanvas.isKeyJustPressed(32832) && catcherLane < LANES - 1) {
            catcherLane++;
        }
        // spawnTimer counts down only while items remain to spawn.
        if (waveLeft > 0 && --spawnTimer <= 0) {
            // Rolls 0-11 give a coin (12 in 20), 12-14 a treasure (3 in 20) and 15-19 a hazard (5
            // in 20).
            int roll = random.nextInt(20);
            fallingItems.addElement(new int[]{roll < 12 ? 0 : roll < 15 ? 1 : 2,
                random.nextInt(LANES), ScreenConfig.footerHeight * 2});
            waveLeft--;
            spawnTimer = SPAWN_TICKS;
        }
        // Computed every frame, so a new wave also speeds up items already falling.
        int speed = baseSpeed + GameSettings.speedLevel;
        // Walks backwards so that removeElementAt(i) shifts only items that were already visited.
        for (int i = fallingItems.size() - 1; i >= 0; i--) {
            int[] item = (int[])fallingItems.elementAt(i);
            item[2] += speed;
            // Every item that reaches the line is removed; only one in the catcher's lane is
            // taken. At speed 3 an item needs (174 - 48) / 3 = 42 frames.
            if (item[2] >= catcherY()) {
                fallingItems.removeElementAt(i);
                if (item[1] == catcherLane) {
                    take(item[0]);
                }
            }
        }
        // Lives are checked first, so a hazard caught as the last item of the last wave gives game
        // over, not a win.
        if (livesLost >= LIVES) {
            gameOver = true;
            end();
        } else if (waveLeft == 0 && fallingItems.isEmpty()) {
            if (wave < WAVES - 1) {
                wave++;
                GameSettings.speedLevel++;
                // spawnTimer was left at SPAWN_TICKS by the last spawn, so the new wave's first
                // item comes 12 frames later.
                waveLeft = waveSize();
            } else {
                won = true;
                end();
            }
        }
    }

    private static void take(int kind) {
        // Hazards are counted here as well, for the result screen.
        counters[kind]++;
        if (kind == 0) {
            coins++;
            score += 10;
        } else if (kind == 1) {
            score += 50;
        } else {
            livesLost++;
        }
    }

    private static void end() {
        phase = 2;
        // Starts the eight-frame delay before drawResult accepts a key.
        endTick = tick;
        soundOn = false;
        loopQuestMidlet.myGame.sceneManager.stopAll();
    }

    private static void drawPlay(Graphics g) {
        // Items are drawn before the catcher, so the catcher covers them.
        for (int i = 0; i < fallingItems.size(); i++) {
            int[] item = (int[])fallingItems.elementAt(i);
            StoryData.sprites.drawFrame(g, 6 + item[0], laneX(item[1]), item[2], 0);
        }
        StoryData.sprites.drawFrame(g, 9, laneX(catcherLane), catcherY(), 0);
        // Anchor 17 is TOP|HCENTER, 20 TOP|LEFT and 24 TOP|RIGHT. The name is on row 0, score and
        // coins on row 1, lives and wave on row 2; for example livesLost 1 shows 2, and wave 0
        // shows 1/3.
        int line = TextRenderer.lineHeight();
        TextRenderer.setHighlight(1);
        TextRenderer.drawText(g, GameCanvas.texts[locationTextIds[selectedIndex]],
            ScreenConfig.centerX, 1, 17);
        TextRenderer.setHighlight(0);
        TextRenderer.drawText(g, GameCanvas.texts[TEXT_SCORE] + " " + score, 2, 1 + line, 20);
        TextRenderer.drawText(g, GameCanvas.texts[TEXT_COINS] + " " + coins,
            ScreenConfig.width - 2, 1 + line, 24);
        TextRenderer.drawText(g, GameCanvas.texts[TEXT_LIVES] + " " + (LIVES - livesLost),
            2, 1 + line * 2, 20);
        TextRenderer.drawText(g, GameCanvas.texts[TEXT_WAVE] + " " + (wave + 1) + "/" + WAVES,
            ScreenConfig.width - 2, 1 + line * 2, 24);
    }

    /** The result; a key pressed from half a second on records it and returns to the map. */
    private static void drawResult(Graphics g) {
        int line = TextRenderer.lineHeight();
        // A four-line box centred on the screen: row 0 the title, row 1 the score, row 3 the
        // counts; row 2 stays empty.
        int top = ScreenConfig.centerY - line * 2;
        g.setColor(0xffffff);
        g.fillRect(10, top - 4, ScreenConfig.width - 20, line * 4 + 8);
        TextRenderer.setHighlight(1);
        TextRenderer.drawText(g, GameCanvas.texts[won ? TEXT_CLEARED : TEXT_GAME_OVER],
            ScreenConfig.centerX, top, 17);
        TextRenderer.setHighlight(0);
        TextRenderer.drawText(g, GameCanvas.texts[TEXT_SCORE] + " " + score,
            ScreenConfig.centerX, top + line, 17);
        for (int kind = 0; kind < 3; kind++) {
            // Columns at 1/6, 3/6 and 5/6 of the width, 29, 88 and 146 at width 176. The centred
            // icon sits 10 pixels left of x, and the count starts at x, centred on the same y
            // through anchor 6.
            int x = ScreenConfig.width * (kind * 2 + 1) / 6;
            StoryData.sprites.drawFrame(g, 6 + kind, x - 10, top + line * 3, 0);
            TextRenderer.drawText(g, Integer.toString(counters[kind]), x, top + line * 3, 6);
        }
        // Any key held counts. Keys are read from the ninth frame after end(), when tick reaches
        // endTick + 9.
        if (GameCanvas.keysLastFrame != 0 && tick > endTick + 8) {
            if (unlockMode == 1) {
                int[] best = GameCanvas.scores[currentSlot][selectedIndex];
                // Keeps the higher of the stored and new score, so a worse run leaves the record
                // as it was.
                best[modeIndex] = Math.max(best[modeIndex], score);
                // Only a win unlocks, and location 5 has no next one to unlock.
                if (won && selectedIndex + 1 < locationTextIds.length) {
                    GameCanvas.locked[currentSlot][selectedIndex + 1] = 0;
                }
                loopQuestMidlet.myGame.syncRecords(true);
            }
            // A quick game reaches the same state without writing anything.
            GameCanvas.changeState(29);
        }
    }

    private static void askLeave(Graphics g) {
        // update returns true only on the frame an entry is chosen. Entry 0 leaves for the same
        // state as the result screen, and entry 1 goes back to play and restarts the stage music.
        if (MenuController.update(g)) {
            if (MenuController.selected == 0) {
                GameCanvas.changeState(29);
            } else {
                phase = 1;
                soundOn = true;
                loopQuestMidlet.myGame.sceneManager.play(-3);
            }
        }
        TextRenderer.setHighlight(1);
        // Anchor 1 has no TOP or BOTTOM bit, so the question is centred in the space between the
        // top edge and the menu's top line.
        TextRenderer.drawBox(g, GameCanvas.texts[TEXT_LEAVE], 5, 0, ScreenConfig.width - 10,
            ScreenConfig.centerY - (MenuController.height >> 1), 1);
        GameCanvas.drawSoftKeys(g, 0, -1);
    }
}
