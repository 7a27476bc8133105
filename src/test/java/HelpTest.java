/*
 * Drives the help menu (state 7) through its four entries and checks which screen each one opens,
 * how the controls demo and the story pages answer keys, and that backing out releases what they
 * loaded. Every test enters state 7 itself, so the tests do not depend on the order they run in.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 8: the help menu's four screens. */
public class HelpTest extends GameHarness {
    @BeforeClass
    public static void start() throws Exception {
        boot();
        firstRun();
    }

    /** Opens help entry, lets its scroll open, and returns the state it opened. */
    static int open(int entry) {
        GameCanvas.changeState(7);
        choose(entry);
        // Six frames let the scroll finish opening before the state is read: entry 0 gives 8,
        // entry 1 gives 9, entry 2 gives 32 and entry 3 gives 10.
        frames(6);
        return GameCanvas.state;
    }

    static void closeBack() {
        press(SOFT_RIGHT);
        frames(6);
        assertEquals(7, GameCanvas.state);
    }

    @Test
    public void controlsDemoPlaysEachKeysAnimationThroughThenIdles() {
        assertEquals(8, open(0));
        press(LEFT);
        frames(3);
        // LEFT's animation is on frame 2 after three frames and back to idle frame 0 after three
        // more.
        assertEquals(2, GameCanvas.controlsSprite.frame);
        frames(3);
        assertEquals(0, GameCanvas.controlsSprite.frame);
        press('8');
        assertEquals("'8' is down", 5, GameCanvas.controlsSprite.frame);
        closeBack();
        // Closing the demo drops both its sprite and the image in slot 7.
        assertNull(GameCanvas.controlsSprite);
        assertNull(GameCanvas.images[7]);
    }

    @Test
    public void aboutAndCreditsOpenAndClose() {
        assertEquals(9, open(1));
        closeBack();
        assertEquals(10, open(3));
        closeBack();
    }

    @Test
    public void storyPagesTurnBothWaysAndWrapAround() {
        assertEquals(32, open(2));
        press(LEFT);
        // LEFT wraps from the first page to page 5, and RIGHT then '6' step forward twice to page
        // 1, so '6' turns pages like RIGHT.
        assertEquals(5, game.storyPage);
        press(RIGHT);
        press('6');
        assertEquals(1, game.storyPage);
        press(SOFT_RIGHT);
        assertEquals(7, GameCanvas.state);
        assertNull(StoryData.sprites);
    }

    @Test
    public void backFromHelpReturnsToTheMainMenu() {
        GameCanvas.changeState(7);
        frames(6);
        press(SOFT_RIGHT);
        frames(6);
        assertEquals(6, GameCanvas.state);
    }
}
