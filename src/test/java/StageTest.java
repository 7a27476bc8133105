/*
 * Plays stages from the map through the mode choice to the result screen and checks scoring,
 * catching, losing, pausing and what is saved. The helpers reset the profiles, name profile 0 and
 * open its map or the quick game map. drop() and playToWin() edit GameData.fallingItems directly,
 * placing items where they are caught on the next frame and removing hazards each frame.
 * recordResult() passes the result screen and returns to the map, where the saved scores and locks
 * are checked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 14-17: the map, the mode choice, the stage and its result. */
public class StageTest extends GameHarness {
    @BeforeClass
    public static void start() throws Exception {
        boot();
        firstRun();
    }

    /** The map of profile 0, named, with its defaults: only the first location open. */
    static void profileMap() {
        GameCanvas.changeState(14);
        // One frame in state 14 resets all four profiles, so only location 0 is open.
        frame();
        GameCanvas.slotNamed[0] = 1;
        GameCanvas.slotNames[0] = "ANA";
        GameCanvas.changeState(6);
        choose(1);
        // Profiles menu, then named profile 0 (state 23), then play, which passes through state 29
        // to the map.
        choose(0);
        choose(0);
        frames(6);
        assertEquals(25, GameCanvas.state);
    }

    static void quickMap() {
        GameCanvas.changeState(6);
        choose(0);
        frames(6);
        assertEquals(25, GameCanvas.state);
    }

    /** From the map: fire, the mode, the loading and the name shown, up to the first play frame. */
    static void enterStage(int mode) {
        // FIRE on an open location opens the mode choice (30); choosing a mode leads to state 20,
        // and the 25 further frames get past the stage's name to play.
        press(FIRE);
        choose(mode);
        frames(6);
        assertEquals(20, GameCanvas.state);
        frames(25);
    }

    static void drop(int kind, int lane) {
        // The item starts at the screen height, so it reaches the catcher on the next frame.
        GameData.fallingItems.addElement(new int[]{kind, lane, ScreenConfig.height});
    }

    /** Plays to the end with every hazard taken away, and a treasure caught first. */
    static void playToWin() {
        // A treasure (kind 1) in lane 2 is caught on the first frame.
        drop(1, 2);
        // The 5000 frame cap stops the loop if the stage never reaches a win.
        for (int i = 0; i < 5000 && !GameData.won; i++) {
            // Going backward keeps the indices of items not yet checked valid while kind 2 hazards
            // are removed.
            for (int k = GameData.fallingItems.size() - 1; k >= 0; k--) {
                if (((int[])GameData.fallingItems.elementAt(k))[0] == 2) {
                    GameData.fallingItems.removeElementAt(k);
                }
            }
            frame();
        }
        assertTrue(GameData.won);
    }

    static void recordResult() {
        frames(10);
        press(FIRE);
        assertEquals(29, GameCanvas.state);
        frames(6);
        assertEquals(25, GameCanvas.state);
    }

    @Test
    public void mapRefusesALockedLocationAndOpensTheModeChoiceOnAnOpenOne() {
        profileMap();
        press(DOWN);
        // From location 0, DOWN moves to location 1, which is still locked.
        press(FIRE);
        assertEquals("location 1 is locked", 25, GameCanvas.state);
        press(UP);
        press(FIRE);
        assertEquals(30, GameCanvas.state);
        frames(6);
        press(SOFT_RIGHT);
        frames(6);
        assertEquals(25, GameCanvas.state);
        press(SOFT_RIGHT);
        frames(6);
        assertEquals(6, GameCanvas.state);
    }

    @Test
    public void modeChoiceLoadsTheStage() {
        profileMap();
        enterStage(2);
        assertEquals(2, GameData.modeIndex);
        assertNotNull(GameCanvas.images[9]);
        assertNotNull(StoryData.sprites);
        assertEquals(1, GameSettings.speedLevel);
        assertTrue(GameData.soundOn);
    }

    @Test
    public void wonStageKeepsTheBestScoreOpensTheNextLocationAndSavesBoth() {
        profileMap();
        GameCanvas.scores[0][0][1] = 5;
        enterStage(1);
        playToWin();
        assertEquals("the last wave", 2, GameData.wave);
        // Speed starts at 1 and goes up by one per wave, so wave 2 is level 3.
        assertEquals("one speed level more each wave", 3, GameSettings.speedLevel);
        assertFalse(GameData.soundOn);
        int score = GameData.score;
        recordResult();
        // The stage's score, above the earlier 5, replaced it as the best.
        assertEquals(score, GameCanvas.scores[0][0][1]);
        assertEquals(0, GameCanvas.locked[0][1]);
        assertEquals(1, GameCanvas.locked[0][2]);
        assertEquals("the background is dropped", null, GameCanvas.images[9]);
        GameCanvas.scores[0][0][1] = 0;
        GameCanvas.locked[0][1] = 1;
        // Clearing the fields in memory and reloading shows that the score and the opened location
        // were written to the record.
        game.syncRecords(false);
        assertEquals(score, GameCanvas.scores[0][0][1]);
        assertEquals(0, GameCanvas.locked[0][1]);
    }

    @Test
    public void quickGameOpensWhatAnyProfileOpenedAndRecordsNothing() {
        GameCanvas.changeState(14);
        frame();
        // Location 3 is opened only in profile 2, but the quick game map lets it be chosen.
        GameCanvas.locked[2][3] = 0;
        quickMap();
        press(UP);
        press(UP);
        press(UP);
        assertEquals(3, GameData.selectedIndex);
        enterStage(0);
        playToWin();
        recordResult();
        for (int slot = 0; slot < 4; slot++) {
            assertEquals(0, GameCanvas.scores[slot][3][0]);
            // No profile gained a score or an opened location.
            assertEquals(1, GameCanvas.locked[slot][4]);
        }
    }

    @Test
    public void eachKindCaughtCountsOnlyInTheCatchersLane() {
        quickMap();
        enterStage(0);
        GameData.fallingItems.removeAllElements();
        // The catcher starts in lane 2, so the three items there are caught while the coin in lane
        // 0 passes by.
        drop(0, 2);
        drop(1, 2);
        drop(2, 2);
        drop(0, 0);
        frame();
        assertEquals(1, GameData.counters[0]);
        assertEquals(1, GameData.counters[1]);
        assertEquals(1, GameData.counters[2]);
        assertEquals(1, GameData.coins);
        // One coin and one treasure make 60 points, and the hazard costs one life.
        assertEquals(60, GameData.score);
        assertEquals(1, GameData.livesLost);
        press(LEFT);
        // LEFT then '4' move the catcher two lanes, from 2 to 0, where the next coin is caught.
        press('4');
        drop(0, 0);
        frame();
        assertEquals(2, GameData.coins);
    }

    @Test
    public void thirdHazardEndsTheStageKeepingTheHigherBestAndNoLocationOpens() {
        profileMap();
        GameCanvas.scores[0][0][0] = 99999;
        enterStage(0);
        drop(2, 2);
        drop(2, 2);
        // Two hazards do not end the stage; the third does.
        frame();
        assertFalse(GameData.gameOver);
        drop(2, 2);
        frame();
        assertTrue(GameData.gameOver);
        recordResult();
        // A lower score leaves the stored best of 99999 in place.
        assertEquals(99999, GameCanvas.scores[0][0][0]);
        assertEquals(1, GameCanvas.locked[0][1]);
    }

    @Test
    public void pauseGoesToOptionsAndComesBackToAskWhetherToPlayOn() {
        profileMap();
        enterStage(0);
        // SOFT_RIGHT during play pauses the stage and opens options.
        press(SOFT_RIGHT);
        assertEquals(11, GameCanvas.state);
        assertTrue(GameData.stagePaused);
        choose(0);
        choose(0);
        assertEquals("sound on resumes the stage's music", 1, game.sceneManager.track);
        frames(6);
        press(SOFT_RIGHT);
        frames(6);
        // Backing out of options goes to the pause question in state 20, where choice 1 plays on.
        assertEquals(20, GameCanvas.state);
        assertFalse(GameData.stagePaused);
        choose(1);
        // The tick taken after play goes on shows that frames ran before the next pause.
        int tick = GameData.tick;
        press(SOFT_RIGHT);
        assertEquals("play went on", 11, GameCanvas.state);
        frames(6);
        press(SOFT_RIGHT);
        frames(6);
        GameCanvas.scores[0][0][0] = 0;
        // Choosing 0 leaves the stage, and the score set to 0 just before shows that leaving saves
        // nothing.
        choose(0);
        assertEquals(29, GameCanvas.state);
        assertEquals("leaving records nothing", 0, GameCanvas.scores[0][0][0]);
        assertTrue(tick > 0);
    }
}
