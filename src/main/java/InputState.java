import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game canvas and its frame loop. Keys are kept as bit masks (1 right, 2 left, 4 down, 8 up,
 * 16 fire, 32/64/128/256 number keys 1/3/7/9, 4096 left soft key, 8192 right soft key): a press
 * counts for the frame after it and is read once, a held key counts while it is down.
 */
public final class InputState extends Canvas implements Runnable {
    private static InputState instance;
    public static int frameCounter;
    public static int keyState;
    public static int anyInput;
    private static int heldState;
    private static int pending;
    public boolean inputLocked = false;
    public boolean running = false;
    private Scene scene;

    private InputState() {
        setFullScreenMode(true);
    }

    public static InputState getInstance() {
        if (instance == null) {
            instance = new InputState();
        }
        return instance;
    }

    public static boolean isPressed(int mask) {
        boolean pressed = (keyState & mask) != 0;
        // Reading clears the bit, so a second check in the same frame returns false.
        keyState &= ~mask;
        return pressed;
    }

    public static boolean isHeldAny(int mask) {
        return (heldState & mask) != 0;
    }

    public final void setScene(Scene next) {
        scene = next;
    }

    public final Scene getScene() {
        return scene;
    }

    /**
     * Takes the press of key k of the key table: the move it started has it, so the map does not
     * read it again in the same frame.
     */
    public final void handleKey(int key) {
        // Clears only this frame's press. The held state is untouched.
        keyState &= ~FontMetrics.keyCodes[key << 1];
    }

    /**
     * One frame: the presses since the last frame become this frame's, then the scene runs.
     */
    public final void tick() {
        // Key events arrive on another thread and gather in pending. They become this frame's
        // presses only here, so a press lasts exactly one frame.
        keyState = pending;
        // anyInput keeps the frame's presses even after isPressed clears them from keyState.
        anyInput = pending;
        pending = 0;
        scene.update();
        frameCounter++;
    }

    public final void run() {
        while (running) {
            long start = System.currentTimeMillis();
            tick();
            repaint();
            serviceRepaints();
            // The target is a 60 ms frame. A frame that overruns still sleeps 5 ms: 70 ms of work
            // gives 5.
            long wait = 60 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 5 ? wait : 5);
            } catch (InterruptedException e) {
                // An interrupt ends the loop while running stays true.
                return;
            }
        }
    }

    protected void paint(Graphics g) {
        scene.paint(g);
    }

    protected void keyPressed(int keyCode) {
        int mask = toMask(keyCode);
        pending |= mask;
        heldState |= mask;
    }

    protected void keyReleased(int keyCode) {
        // Only the held bit is cleared, so a press still pending counts next frame and a quick tap
        // is not lost.
        heldState &= ~toMask(keyCode);
    }

    private int toMask(int keyCode) {
        // Number keys are matched first, so 2, 4, 5, 6 and 8 map by number before game actions. -6
        // and -7 are taken as the soft keys.
        switch (keyCode) {
            case KEY_NUM1: return 32;
            case KEY_NUM2: return 8;
            case KEY_NUM3: return 64;
            case KEY_NUM4: return 2;
            case KEY_NUM5: return 16;
            case KEY_NUM6: return 1;
            case KEY_NUM7: return 128;
            case KEY_NUM8: return 4;
            case KEY_NUM9: return 256;
            case KEY_NUM0: return 512;
            case KEY_STAR: return 1024;
            case KEY_POUND: return 2048;
            case -6: return 4096;
            case -7: return 8192;
        }
        // Other keys go by game action. Unknown keys give 0 and are ignored.
        switch (getGameAction(keyCode)) {
            case UP: return 8;
            case DOWN: return 4;
            case LEFT: return 2;
            case RIGHT: return 1;
            case FIRE: return 16;
        }
        return 0;
    }
}
