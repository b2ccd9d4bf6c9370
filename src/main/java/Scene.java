import javax.microedition.lcdui.Graphics;

/**
 * A screen of the game: the frame loop in InputState updates the current scene once a frame and
 * paints it.
 */
public interface Scene {
    /**
     * One frame of logic, called while this scene is the current one.
     */
    void update();

    void paint(Graphics g);
}
