/*
 * Holds one two-choice prompt at a time. show opens it and sets RenderFlags.busy, which makes
 * RenderFlags.update pass the keys to update each frame and RenderFlags.paint draw it through
 * render. close clears both flags.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The modal panel of the menus, drawn by GameMenu.paintOptionPanel: promptConfirm closes on
 * either answer, promptSave picks a save slot and loads it. It takes the keys while
 * RenderFlags.busy is set.
 */
public final class Popup {
    public static final int promptConfirm = 0;
    public static final int promptSave = 1;
    private static Popup instance;
    private boolean open;
    private int prompt;
    private int panel;
    private int selection;

    public static Popup getInstance() {
        if (instance == null) {
            instance = new Popup();
        }
        return instance;
    }

    public final void show(int promptId, int panelId) {
        prompt = promptId;
        panel = panelId;
        selection = 0;
        open = true;
        RenderFlags.busy = true;
    }

    public final boolean isOpen() {
        return open;
    }

    public final void update() {
        if (!open) {
            return;
        }
        // Either of keys 8 and 4 flips selection between 0 and 1.
        if (InputState.isPressed(8) || InputState.isPressed(4)) {
            selection = 1 - selection;
        } else if (InputState.isPressed(4112)) {
            // On the save prompt, key 4112 loads the chosen slot only when the first value of that
            // slot's summary is not 0, and then puts the scene into mode 3. On any prompt, key
            // 4112 closes the panel either way.
            if (prompt == promptSave && Assets.slotSummaries[selection][0] != 0) {
                Assets.saveSlot = selection;
                Assets.getInstance().saveOrLoad(selection, 2);
                RenderFlags.getInstance().setMode(3);
            }
            close();
        } else if (InputState.isPressed(8192)) {
            close();
        }
    }

    private void close() {
        open = false;
        RenderFlags.busy = false;
    }

    public final void render(Graphics g) {
        GameMenu.getInstance().paintOptionPanel(g, panel, selection);
    }
}
