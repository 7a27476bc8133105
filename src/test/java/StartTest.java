/*
 * Starts the game through MicroEmulator's headless runner, with the game's classes on the system
 * class loader so the test reads its GameCanvas statics, then polls up to 20 seconds for the title
 * to hand over to the language menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.microemu.app.Headless;

/** Job 1, as a user starts it: MicroEmulator runs loopQuestMidlet and its loop thread. */
public class StartTest {
    @Test
    public void titleHandsOverToTheLanguageMenuWithTheTextsLoaded() throws Exception {
        Headless.main(new String[]{"--appclassloader", "system", "loopQuestMidlet"});
        long end = System.currentTimeMillis() + 20000;
        while (GameCanvas.state != 2 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(2, GameCanvas.state);
        // The language menu was reached from the title, state 1, with texts and profile labels
        // loaded.
        assertEquals(1, GameCanvas.previousState);
        assertNotNull(GameCanvas.spriteSheet);
        assertEquals("Quick game", GameCanvas.texts[12]);
        assertEquals("Profile 4", GameCanvas.slotNames[3]);
    }
}
