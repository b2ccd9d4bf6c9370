import java.awt.image.RenderedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the MIDlet in MicroEmulator, in this JVM and with no window, and lets a test drive it a
 * frame at a time: start() stops the MIDlet's own frame loop, frame() runs one tick and paints it
 * into an offscreen 240x320 image. Key codes are MicroEmulator's defaults (see the constants).
 */
final class Phone {
    /**
     * The soft keys and arrows use negative codes. Digit keys are passed as their chars, such as
     * '1'.
     */
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    private static Image screen;
    private static Graphics g;

    private Phone() {
    }

    /** Starts a new MIDlet instance (each call: a fresh GameMIDlet on a fresh emulator) and stops its loop. */
    static void start() {
        // This is cleared so that an instance from the previous start cannot pass for the new one.
        GameMIDlet.instance = null;
        // The system class loader lets the tests and the MIDlet share the same static fields. The
        // record store is file based and the screen is 240x320.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "--resizableDevice", "240", "320", "GameMIDlet"});
        GameMIDlet midlet = GameMIDlet.instance;
        if (midlet == null) {
            throw new IllegalStateException("the MIDlet did not start");
        }
        // Pausing should end the frame loop. The join below waits for it so only frame() ticks the
        // game.
        midlet.pauseApp();
        try {
            Field f = GameMIDlet.class.getDeclaredField("loop");
            f.setAccessible(true);
            Thread loop = (Thread) f.get(midlet);
            if (loop != null) {
                loop.join(3000);
                if (loop.isAlive()) {
                    // now and then MicroEmulator's first repaint is never served: wake the loop
                    loop.interrupt();
                    loop.join(3000);
                }
                if (loop.isAlive()) {
                    StringBuilder where = new StringBuilder("the MIDlet's frame loop did not end:");
                    for (StackTraceElement e : loop.getStackTrace()) {
                        where.append("\n  ").append(e);
                    }
                    throw new IllegalStateException(where.toString());
                }
            }
            // the enemies wander at random: each start draws the same numbers, so a test sees the same moves
            Field rng = ResourceReader.class.getDeclaredField("rng");
            rng.setAccessible(true);
            ((java.util.Random) rng.get(null)).setSeed(1);
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
        // This offscreen target is the same size as the device screen.
        screen = Image.createImage(240, 320);
        g = screen.getGraphics();
    }

    static void frame() {
        InputState.getInstance().tick();
        // The clip is reset before each paint so a narrower clip left by the previous frame cannot
        // cut the picture.
        g.setClip(0, 0, 240, 320);
        InputState.getInstance().paint(g);
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /** Runs frames until cond holds (checked before each frame), at most max frames; returns cond. */
    static boolean framesUntil(BooleanSupplier cond, int max) {
        // The condition is checked first, so if it already holds no frame runs.
        for (int i = 0; i < max && !cond.getAsBoolean(); i++) {
            frame();
        }
        return cond.getAsBoolean();
    }

    static void press(int keyCode) {
        // The key is down for exactly one tick, so a press is seen once.
        hold(keyCode);
        frame();
        release(keyCode);
    }

    static void hold(int keyCode) {
        InputState.getInstance().keyPressed(keyCode);
    }

    static void release(int keyCode) {
        InputState.getInstance().keyReleased(keyCode);
    }

    /** From the start to the title screen, music off. */
    static void toTitle() {
        // Stage 2 is the music question. SOFT_RIGHT answers no, FIRE passes the cover, and the
        // last frame shows the title.
        framesUntil(() -> field(SplashScreen.class, null, "stage") == 2, 200);
        press(SOFT_RIGHT);
        press(FIRE);
        frame();
    }

    /** From the title screen: new game, through the loading screen and the intro, to the map. */
    static void newGame() {
        press(FIRE);
        framesUntil(() -> GameMenu.introPlaying, 50);
        // The test waits up to 2000 frames for mode 1, which is playing on the map.
        framesUntil(() -> field(RenderFlags.class, RenderFlags.getInstance(), "mode") == 1, 2000);
        frame();
    }

    /** An int field of a class, private or not (obj null for a static one). */
    static int field(Class<?> c, Object obj, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.getInt(obj);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A field of an object, private or not. */
    static Object object(Object obj, String name) {
        try {
            Field f = obj.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(obj);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The MIDlet has ended: the emulator went back to its launcher. */
    static boolean destroyed() {
        // The MIDlet counts as ended once the emulator's current MIDlet is no longer this
        // instance.
        return org.microemu.MIDletBridge.getCurrentMIDlet() != GameMIDlet.instance;
    }

    static Scene scene() {
        return InputState.getInstance().getScene();
    }

    static void screenshot(String file) {
        try {
            ImageIO.write((RenderedImage) ((J2SEMutableImage) screen).getImage(), "png", new File(file));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
