/*
 * Starts the game on the canvas singleton: on the first start it loads the splash and makes it the
 * scene, then each start shows the canvas and runs its frame loop on a new thread. Pause and
 * destroy stop that loop by clearing running.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: creates the canvas, makes it current, runs the frame loop and shows the splash.
 */
public final class GameMIDlet extends MIDlet {
    public static GameMIDlet instance;
    private Thread loop;

    protected void startApp() {
        instance = this;
        InputState canvas = InputState.getInstance();
        // loop is null only before the first start, so a resume keeps the current scene.
        if (loop == null) {
            SplashScreen.setStage(-1);
            SplashScreen.getInstance().loadImages();
            canvas.setScene(SplashScreen.getInstance());
        }
        Display.getDisplay(this).setCurrent(canvas);
        canvas.running = true;
        loop = new Thread(canvas);
        loop.start();
    }

    protected void pauseApp() {
        InputState.getInstance().running = false;
    }

    protected void destroyApp(boolean unconditional) {
        InputState.getInstance().running = false;
    }

    public void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
