import java.io.DataInputStream;

/**
 * The events of people (onInteract) and triggers (onContact), from /d/ev.hy: row id is event id,
 * its first value 1 when it runs only once, then its commands: 0 say (name, speaker, expression,
 * action, text), 1 give (type, id, count), 2 list (list), 3 shop (mode, shop), 4 fight (script),
 * 5 intro (text, image), 6 go to a map (map, x, y). A command waits for the one before it.
 */
public final class ScriptManager {
    /**
     * Argument counts indexed by command code. pc moves past 1 + count values, so these must match
     * the layout of ev.hy.
     */
    private static final byte[] argCounts = {5, 3, 1, 2, 1, 2, 3};
    private static ScriptManager instance;
    private short[][] events;
    private short[] event;
    private int pc;

    private ScriptManager() {
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/d/ev.hy"));
            events = ResourceReader.readTable(in);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static ScriptManager getInstance() {
        if (instance == null) {
            instance = new ScriptManager();
        }
        return instance;
    }

    public final void onContact(int id) {
        start(id);
    }

    public final void onInteract(int kind, int id) {
        start(id);
    }

    private void start(int id) {
        // Only one event runs at a time. A once-only event whose flag is set does not start again.
        // The flag is set on every start, repeatable events included.
        if (event != null || events[id][0] != 0 && Assets.flags[id]) {
            return;
        }
        Assets.flags[id] = true;
        event = events[id];
        // Index 0 holds the once-only value, so the commands start at 1.
        pc = 1;
        // Runs at once, so the first commands act in the same frame.
        update();
    }

    /**
     * Drops the event under way, for a game that starts again.
     */
    public final void clear() {
        event = null;
    }

    /**
     * Runs the next commands of the event while nothing it started is still showing.
     */
    public final void update() {
        // Stops as soon as a command opens a dialog, shop or intro, or phase becomes 2. Commands
        // that open nothing, such as give or go to a map, run back to back.
        while (event != null && !RenderFlags.dialogOpen && !RenderFlags.shopOpen && !GameMenu.introPlaying
                && Game.phase != 2) {
            if (pc >= event.length) {
                event = null;
                return;
            }
            run(event[pc], pc + 1);
            pc += 1 + argCounts[event[pc]];
        }
    }

    private void run(int command, int arg) {
        switch (command) {
            case 0:
                byte mode = DialogBox.resolveEvent((byte) event[arg + 1], (byte) event[arg + 2], (byte) event[arg + 3]);
                DialogBox.getInstance().startSpeakerText(mode, Assets.messages[event[arg + 4]].toCharArray(),
                        event[arg] < 0 ? "" : Assets.names[event[arg]]);
                break;
            case 1:
                Game.getInstance().addItem(GameData.buildRecord(event[arg], event[arg + 1], event[arg + 2]));
                Game.showGainMessage(event[arg], event[arg + 1], event[arg + 2]);
                break;
            case 2:
                DialogBox.getInstance().startList(event[arg]);
                break;
            case 3:
                Game.player.openShop();
                GameMenu.getInstance().openShop(event[arg], event[arg + 1]);
                break;
            case 4:
                Game.getInstance().startFight(event[arg]);
                break;
            case 5:
                GameMenu.getInstance().startIntro((byte) event[arg], (byte) event[arg + 1]);
                break;
            case 6:
                Assets.getInstance().enterMap(event[arg], event[arg + 1], event[arg + 2]);
                break;
        }
    }
}
