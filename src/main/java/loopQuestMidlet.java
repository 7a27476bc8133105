/*
 * Starts the game on a Display, creating one GameCanvas and starting its loop thread. The two
 * statics give the other classes the MIDlet, for vibration, and the canvas, for its sceneManager,
 * size and syncRecords.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start class. It shows one GameCanvas, whose loop thread runs the whole game, and saves the
 * record when the game ends.
 */
public class loopQuestMidlet extends MIDlet {
    /**
     * Set in the constructor, so it is there before startApp runs.
     */
    public static loopQuestMidlet myMIDlet;
    public static GameCanvas myGame;

    public loopQuestMidlet() {
        myMIDlet = this;
    }

    /** Creates the canvas on the first call only; a resume keeps the running game. */
    protected void startApp() {
        // The canvas and its loop are kept, so a resume does not restart the game.
        if (myGame != null) {
            return;
        }
        // The vibration menus are offered only where the device can vibrate.
        GameCanvas.canVibrate = Display.getDisplay(this).vibrate(0);
        myGame = new GameCanvas();
        Display.getDisplay(this).setCurrent(myGame);
        myGame.startLoop();
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // Saves before notifyDestroyed ends the MIDlet.
        myGame.syncRecords(true);
        notifyDestroyed();
    }
}
