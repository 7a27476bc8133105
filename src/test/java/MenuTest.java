/*
 * Walks the menus of one launch in order: the first run's language and sound questions, the main
 * menu's entries, the options screen with its sound, vibration, language and reset entries, and at
 * last the two ways the game ends. Name-ascending order is needed because the a1 test depends on
 * boot() leaving a first run at state 2, and the y and z tests set the state to -1, so they must
 * run last. Options tests reuse whatever language and sound earlier tests chose.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 2-7, 9 and 10, in the order of one launch: the first run's menus come first. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameHarness {
    @BeforeClass
    public static void start() throws Exception {
        boot();
    }

    static void mainMenu() {
        // Entering state 6 directly and waiting six frames gives every test the same starting
        // point, whatever screen the last one left.
        GameCanvas.changeState(6);
        frames(6);
    }

    @Test
    public void a1FirstRunAsksLanguageThenSoundThenLoads() {
        assertEquals(2, GameCanvas.state);
        press(SOFT_RIGHT);
        frames(6);
        // On a first run, SOFT_RIGHT on the language menu leaves state 2 unchanged.
        assertEquals("no way back on the first run", 2, GameCanvas.state);
        choose(2);
        assertEquals(3, GameCanvas.state);
        // Language entry 2 loads German texts; text 12 is the quick game label.
        assertEquals("Schnelles Spiel", GameCanvas.texts[12]);
        choose(0);
        frame();
        assertEquals(4, GameCanvas.state);
        // Choosing sound entry 0 starts loading (state 4) at tutorial step 1, and six frames later
        // the game is at the press-fire screen, state 5.
        assertEquals(1, GameCanvas.tutorialStep);
        frames(6);
        assertEquals(5, GameCanvas.state);
        assertEquals("menu music", 0, game.sceneManager.track);
        press(FIRE);
        assertEquals(6, GameCanvas.state);
    }

    @Test
    public void a2LaterLaunchGoesFromTheTitleStraightToLoading() {
        // Setting the previous state to the title (1) before entering 2 makes this look like a
        // later launch, which skips straight to loading.
        GameCanvas.state = 1;
        GameCanvas.changeState(2);
        frame();
        assertEquals(4, GameCanvas.state);
    }

    @Test
    public void b1MainMenuEntriesOpenTheirScreens() {
        int[] opened = new int[5];
        for (int entry = 0; entry < 5; entry++) {
            mainMenu();
            choose(entry);
            opened[entry] = GameCanvas.state;
        }
        // Main menu entries 0 to 4 lead to 29, 16, 11, 15 and 7.
        assertArrayEquals(new int[]{29, 16, 11, 15, 7}, opened);
    }

    @Test
    public void b2BackAsksToExitAndNoReturns() {
        mainMenu();
        press(SOFT_RIGHT);
        frames(6);
        assertEquals(33, GameCanvas.state);
        choose(1);
        assertEquals(6, GameCanvas.state);
    }

    @Test
    public void c1SoundOffStopsTheMenuMusic() {
        mainMenu();
        choose(2);
        choose(0);
        assertEquals(3, GameCanvas.state);
        choose(1);
        assertEquals(11, GameCanvas.state);
        // Sound off sets the track to -1; turning it back on restarts menu track 0.
        assertEquals(-1, game.sceneManager.track);
        choose(0);
        choose(0);
        assertEquals(0, game.sceneManager.track);
    }

    @Test
    public void c2VibrationIsOfferedOnlyWhereTheDeviceCanVibrate() {
        GameCanvas.changeState(11);
        choose(1);
        // Without a vibrator the options list loses its vibration entry, so every later entry
        // moves up by one.
        assertEquals("without a vibrator entry 1 is the language", 2, GameCanvas.state);
        GameCanvas.canVibrate = true;
        GameCanvas.changeState(11);
        choose(1);
        assertEquals(12, GameCanvas.state);
        choose(0);
        assertEquals(0, GameCanvas.vibrationOption);
        assertEquals(11, GameCanvas.state);
        // canVibrate is a shared static, so it is put back for the tests after this one.
        GameCanvas.canVibrate = false;
    }

    @Test
    public void c3LanguageFromOptionsLoadsItsTexts() {
        GameCanvas.changeState(11);
        choose(1);
        choose(4);
        assertEquals(11, GameCanvas.state);
        // Language entry 4 loads the Italian texts and also renames the unnamed profile labels.
        assertEquals("Partita rapida", GameCanvas.texts[12]);
        assertEquals("Profilo 1", GameCanvas.slotNames[0]);
        choose(1);
        press(SOFT_RIGHT);
        frames(6);
        assertEquals("back from the language menu", 11, GameCanvas.state);
        // Leaving the language menu with SOFT_RIGHT leaves the chosen language in place.
        assertEquals(4, GameCanvas.currentLanguage);
    }

    @Test
    public void c4BackFromOptionsReturnsToTheMenu() {
        GameCanvas.changeState(11);
        frames(6);
        press(SOFT_RIGHT);
        frames(6);
        assertEquals(6, GameCanvas.state);
    }

    @Test
    public void d1ResetDataPutsAllFourProfilesBack() {
        GameCanvas.slotNamed[1] = 1;
        GameCanvas.slotNames[1] = "ANN";
        GameCanvas.locked[2][3] = 0;
        GameCanvas.scores[3][1][2] = 70;
        GameCanvas.changeState(11);
        choose(2);
        assertEquals(13, GameCanvas.state);
        choose(0);
        assertEquals(14, GameCanvas.state);
        // The reset runs on the first frame of state 14: names, locks and scores go back to their
        // defaults, and an unnamed profile's label is text 39.
        frame();
        assertEquals(0, GameCanvas.slotNamed[1]);
        assertEquals(GameCanvas.texts[39], GameCanvas.slotNames[1]);
        assertEquals(1, GameCanvas.locked[2][3]);
        assertEquals(0, GameCanvas.scores[3][1][2]);
        frames(6);
        press(SOFT_RIGHT);
        frames(6);
        assertEquals(11, GameCanvas.state);
    }

    @Test
    public void d2ResetDataIsNotOfferedInsideAStage() {
        // While a stage is paused, options drop the reset entry.
        GameData.stagePaused = true;
        GameCanvas.changeState(11);
        choose(1);
        assertEquals("the second and last entry is the language", 2, GameCanvas.state);
        GameData.stagePaused = false;
    }

    @Test
    public void y1MoreGamesHandsTheAddressToTheHostAndEnds() {
        mainMenu();
        choose(5);
        assertEquals(-1, GameCanvas.state);
    }

    @Test
    public void z1ExitYesEndsTheMidletWithTheRecordSaved() throws Exception {
        // Score [0][0][0] is the first score stored, so its bytes are easy to find in the record.
        GameCanvas.scores[0][0][0] = 1234;
        mainMenu();
        press(SOFT_RIGHT);
        frames(6);
        choose(0);
        assertEquals(-1, GameCanvas.state);
        // What run() does once state is -1.
        loopQuestMidlet.myMIDlet.destroyApp(true);
        RecordStore store = RecordStore.openRecordStore(game.storeName, false);
        byte[] record = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
        store.closeRecordStore();
        // 425 matches 57 leading bytes, 72 four-byte scores (4 profiles × 6 locations × 3 modes)
        // and four 20-byte names.
        assertEquals(425, record.length);
        // After 5 settings, 4 flags, 24 locks and 24 completions, the first score: 1234 = 0x04d2.
        assertEquals((byte)0xd2, record[57]);
        // The low byte comes first, so 0xd2 is at offset 57 and 0x04 at 58.
        assertEquals(4, record[58]);
    }
}
