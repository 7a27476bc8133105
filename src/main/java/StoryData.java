/**
 * The sheet of image 21: the story pictures, and the items and the catcher in a stage.
 */
public final class StoryData {
    /**
     * Stays null until set; drawPlay and drawResult draw through it.
     */
    public static SpriteSheet sprites;

    private StoryData() {
    }
}
