/*
 * Keeps sixteen Effect objects, made once in the constructor and reused. obtain hands out one that
 * is not active; update and paint visit only the active ones. A caller starts an effect by
 * initialising it, and an effect turns itself off in its own update.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The pool of flying icons (Effect) over the map.
 */
public final class EffectManager {
    private static EffectManager instance;
    private final Effect[] pool = new Effect[16];

    private EffectManager() {
        for (int i = 0; i < pool.length; i++) {
            pool[i] = new Effect();
        }
    }

    public static EffectManager getInstance() {
        if (instance == null) {
            instance = new EffectManager();
        }
        return instance;
    }

    /**
     * A free effect; when all are busy the first is taken over.
     */
    public final Effect obtain() {
        for (int i = 0; i < pool.length; i++) {
            if (!pool[i].active) {
                return pool[i];
            }
        }
        // With all sixteen active, the effect at index 0 is returned and the caller's init
        // overwrites it.
        return pool[0];
    }

    public final void update() {
        for (int i = 0; i < pool.length; i++) {
            if (pool[i].active) {
                pool[i].update();
            }
        }
    }

    public final void paint(Graphics g) {
        for (int i = 0; i < pool.length; i++) {
            if (pool[i].active) {
                pool[i].paint(g);
            }
        }
    }
}
