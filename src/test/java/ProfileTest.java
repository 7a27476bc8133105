/*
 * Covers profiles: naming a new profile with multi-tap keys, choosing or deleting a named one, the
 * high score screen, saving and loading the record, and how key codes turn into bit flags. Each
 * test sets the profile fields it reads, so what one test changes in the shared GameCanvas statics
 * does not decide another test's result. Private bestScoreIndex is reached through reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 11, 12, 13 and 18, with the key mapping, multi-tap and save record rules. */
public class ProfileTest extends GameHarness {
    @BeforeClass
    public static void start() throws Exception {
        boot();
        firstRun();
    }

    /**
     * Every character is pressed as its own key code, so "22" is two presses of key 2.
     */
    static void type(String keys) {
        for (int i = 0; i < keys.length(); i++) {
            press(keys.charAt(i));
        }
    }

    static String nameShown() {
        return game.nameBuffer.toString();
    }

    @Test
    public void newProfileAsksForANameAndThenShowsTheMap() {
        GameCanvas.changeState(16);
        choose(1);
        assertEquals(17, GameCanvas.state);
        assertEquals("Profile 2", nameShown());
        // Nine '*' presses clear "Profile 2", one letter per press.
        type("*********");
        press(SOFT_LEFT);
        assertEquals("an empty name is refused", 17, GameCanvas.state);
        type("2211");
        // Two presses of 2 give B, and two presses of 1 give the space.
        assertEquals("B ", nameShown());
        type("99999");
        // Five presses of 9 reach the digit 9.
        assertEquals("B 9", nameShown());
        press(SOFT_LEFT);
        assertEquals(29, GameCanvas.state);
        assertEquals(1, GameCanvas.slotNamed[1]);
        assertEquals("B 9", GameCanvas.slotNames[1]);
    }

    @Test
    public void multiTapWrapsItsRowAndTheNameStopsAtTenLetters() {
        GameCanvas.changeState(16);
        choose(2);
        type("*********222222222");
        // After nine presses of 2 the row has wrapped back to A.
        assertEquals("row 2 is A B C 2 a b c 2, then A again", "A", nameShown());
        type("343434343");
        // Different keys in a row each start a new letter, so 3 and 4 alternately add D and G
        // until the name has ten letters.
        assertEquals("ADGDGDGDGD", nameShown());
        type("5");
        assertEquals("the tenth letter is overwritten", "ADGDGDGDGJ", nameShown());
        press(SOFT_RIGHT);
        assertEquals(16, GameCanvas.state);
        assertEquals("cancel keeps the label", "Profile 3", GameCanvas.slotNames[2]);
        assertEquals(0, GameCanvas.slotNamed[2]);
    }

    @Test
    public void namedProfileOffersPlayAtItsLastOpenLocationOrDelete() {
        GameCanvas.slotNamed[3] = 1;
        GameCanvas.slotNames[3] = "DEB";
        GameCanvas.locked[3][1] = 0;
        GameCanvas.scores[3][1][0] = 90;
        GameCanvas.changeState(16);
        choose(3);
        assertEquals(23, GameCanvas.state);
        // With location 1 opened, the play screen starts at location 1, the last one open.
        assertEquals(1, GameData.selectedIndex);
        choose(0);
        assertEquals(29, GameCanvas.state);
        GameCanvas.changeState(16);
        choose(3);
        choose(1);
        assertEquals(24, GameCanvas.state);
        // Delete (entry 1) asks for confirmation in state 24; "no" returns to 23.
        choose(1);
        assertEquals("no keeps it", 23, GameCanvas.state);
        choose(1);
        choose(0);
        // Confirming deletes on the next frame and resets the profile's name, locks and scores.
        frame();
        assertEquals(26, GameCanvas.state);
        assertEquals(0, GameCanvas.slotNamed[3]);
        assertEquals("Profile 4", GameCanvas.slotNames[3]);
        assertEquals(1, GameCanvas.locked[3][1]);
        assertEquals(0, GameCanvas.scores[3][1][0]);
        frames(6);
        press(SOFT_RIGHT);
        frames(6);
        assertEquals(16, GameCanvas.state);
    }

    @Test
    public void highScoresNameTheBestProfileOfEachModeAndTiesKeepTheFirst() throws Exception {
        GameCanvas.scores[1][2][1] = 30;
        GameCanvas.scores[2][2][1] = 40;
        GameCanvas.scores[3][2][1] = 40;
        Method best = GameCanvas.class.getDeclaredMethod("bestScoreIndex", int.class, int.class);
        best.setAccessible(true);
        // Profiles 2 and 3 share the best score of 40 at location 2, mode 1; the lower index, 2,
        // wins.
        assertEquals(2, best.invoke(null, 2, 1));
        assertEquals("no score", -1, best.invoke(null, 2, 0));
        GameCanvas.changeState(15);
        frame();
        press(LEFT);
        // LEFT from location 0 wraps to 5, and two RIGHT presses go 5 → 0 → 1.
        assertEquals(5, game.locationIndex);
        press(RIGHT);
        press(RIGHT);
        assertEquals(1, game.locationIndex);
        press(SOFT_RIGHT);
        assertEquals(6, GameCanvas.state);
    }

    @Test
    public void recordKeepsSettingsNamesLocksAndScores() {
        GameCanvas.soundOption = 0;
        GameCanvas.vibrationOption = 0;
        GameCanvas.slotNamed[0] = 1;
        GameCanvas.slotNames[0] = "ZOE ZOE ZOE ZOE ZOE ZOE";
        GameCanvas.locked[0][4] = 0;
        GameCanvas.completed[0][5] = 0;
        GameCanvas.scores[0][4][2] = 300000;
        // true writes the record; the later call with false reads it back over the changed fields.
        game.syncRecords(true);
        GameCanvas.soundOption = 1;
        GameCanvas.vibrationOption = 1;
        GameCanvas.slotNamed[0] = 0;
        GameCanvas.slotNames[0] = "";
        GameCanvas.locked[0][4] = 1;
        GameCanvas.completed[0][5] = 1;
        GameCanvas.scores[0][4][2] = 0;
        game.syncRecords(false);
        assertEquals(0, GameCanvas.soundOption);
        assertEquals(0, GameCanvas.vibrationOption);
        assertEquals(1, GameCanvas.slotNamed[0]);
        // The name is cut to 20 bytes, "ZOE ZOE ZOE ZOE ZOE " with its trailing space, and trimmed
        // when read.
        assertEquals("cut at 20 bytes, trimmed", "ZOE ZOE ZOE ZOE ZOE", GameCanvas.slotNames[0]);
        assertEquals(0, GameCanvas.locked[0][4]);
        assertEquals(0, GameCanvas.completed[0][5]);
        assertEquals(300000, GameCanvas.scores[0][4][2]);
    }

    @Test
    public void keysMapToTheirBitsAndDigitsKeepTheirOwn() {
        // State 0 lets raw key handling run without any menu reacting to the presses.
        GameCanvas.changeState(0);
        int[][] expected = {
            {'2', 4}, {'5', 32}, {'8', 256}, {'*', 1024}, {'#', 2048}, {UP, 4096},
            {DOWN, 8192}, {LEFT, 16384}, {RIGHT, 32768}, {FIRE, 65536},
            {SOFT_LEFT, 131072}, {SOFT_RIGHT, 262144}, {999, 0}
        };
        for (int[] pair : expected) {
            game.keyPressed(pair[0]);
            frame();
            assertEquals("key " + pair[0], pair[1], GameCanvas.keysLastFrame);
            // The key is released and a frame run between pairs, so each pair's bit is read by
            // itself.
            game.keyReleased(pair[0]);
            frame();
        }
        game.keyPressed(UP);
        frame();
        game.keyPressed(LEFT);
        frame();
        assertTrue(GameCanvas.isKeyHeld(4096) && GameCanvas.isKeyHeld(16384));
        game.keyReleased(LEFT);
        frame();
        assertFalse("one release lets go of all keys", GameCanvas.isKeyHeld(4096));
    }
}
