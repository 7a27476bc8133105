/**
 * The stage's speed level: 1 when a stage starts, one more with each wave.
 */
public final class GameSettings {
    /**
     * play adds this to baseSpeed every frame to get the fall step.
     */
    public static int speedLevel;

    private GameSettings() {
    }
}
