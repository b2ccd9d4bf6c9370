import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * An actor of the map other than the hero: an enemy or a person who walks, running its own move
 * script /ai/N.hy every frame. Its frames are /n/aK.hy (tileEntries, tileRows, boxes as tables)
 * over the image /n/aK.
 */
public final class PlayerSprite extends GameLayer {
    public int homeX;
    public int homeY;
    public int level;
    public int expFactor;
    public int lootId;
    private final ScriptRunner ai;

    /**
     * row: kind, x, y, level, script, loot table, experience factor, hp, attack, defence.
     */
    public PlayerSprite(short[] row) {
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/n/a" + row[0] + ".hy"));
            tileEntries = ResourceReader.readBytes3D(in);
            tileRows = ResourceReader.readTable(in);
            boxes = ResourceReader.readTable(in);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        images = new Image[] {ResourceReader.loadImage("/n/a" + row[0])};
        // The home point is the start position from the map row.
        setOrigin(homeX = row[1], homeY = row[2]);
        level = row[3];
        lootId = row[5];
        expFactor = row[6];
        // The actor starts at full hp. Bonus attack, stat 9, is not set and stays 0.
        hp = stats[7] = row[7];
        stats[8] = row[8];
        stats[10] = row[9];
        // Sets a frame before the script starts, so the actor can be drawn at once.
        updateFrame();
        ai = new ScriptRunner(this, row[4]);
        ai.start();
    }

    public final void readData(byte[] data) {
    }

    /**
     * The script starts again from its marker 0 when it stops.
     */
    public final void updateLogic() {
        // The blow is checked before the script runs, so it uses the action set in the previous
        // frame.
        updateState();
        if (!ai.runScript()) {
            ai.seekMarker((byte) 0);
        }
    }
}
