/*
 * Asks for music and vibration, and starts the music a frame later. play(id) only records the
 * track wanted, stopping the one before; the game loop then calls update(), which opens and starts
 * the player. track keeps the id once requested, so asking for it again does nothing until stopAll
 * clears it.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Music and vibration. Track 0 is the menu music and track 1 the stage's; play(-3) resumes the
 * stage's music looped, and play(-1) vibrates while GameCanvas.vibrationOption is 0. Music plays
 * only while GameCanvas.soundOption is 0. play only asks for a track: update, called by the loop
 * after each paint, starts it. A player that cannot start (no sound device) is skipped quietly,
 * and the track still counts as playing.
 */
public final class SceneManager {
    /**
     * Indexed by track; the stage's music is entry 1.
     */
    private static final String[] TRACKS = {"/sound/menu.mid", "/sound/stage.mid"};
    private static final int STAGE_TRACK = 1;
    /** The track playing, or -1. */
    int track = -1;
    /**
     * Read by update() to choose an endless loop (-1) or a single play.
     */
    private boolean loop;
    /**
     * Set by play and cleared by stopAll and update(), so each request opens the player once.
     */
    private boolean pending;
    private Player player;

    public void stopAll() {
        track = -1;
        pending = false;
        if (player != null) {
            // A failure while closing is ignored, so the player is still dropped.
            try {
                player.close();
            } catch (Exception ex) {
            }
            player = null;
        }
    }

    public void play(int id) {
        play(id, false);
    }

    /** A track that is already playing goes on without a restart. */
    public void play(int id, boolean looped) {
        if (id == -1) {
            if (GameCanvas.vibrationOption == 0) {
                // Vibrates for 300 ms, and only while the vibration option is 0; no music changes.
                Display.getDisplay(loopQuestMidlet.myMIDlet).vibrate(300);
            }
            return;
        }
        if (id == -3) {
            id = STAGE_TRACK;
            // -3 always means the stage's track looped, whatever looped was given.
            looped = true;
        }
        // A repeated request leaves the running player alone; with sound off, track stays -1.
        if (GameCanvas.soundOption != 0 || id == track) {
            return;
        }
        stopAll();
        track = id;
        loop = looped;
        pending = true;
    }

    public void update() {
        if (!pending) {
            return;
        }
        pending = false;
        try {
            // Any failure here, from the stream to start(), leaves player null while track stays
            // set.
            InputStream in = getClass().getResourceAsStream(TRACKS[track]);
            player = Manager.createPlayer(in, "audio/midi");
            player.setLoopCount(loop ? -1 : 1);
            player.start();
        } catch (Exception ex) {
            player = null;
        }
    }
}
