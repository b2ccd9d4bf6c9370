import javax.microedition.lcdui.Image;

/**
 * A chest of the map (type 4): data[12] locked, data[13] its loot table, data[14] available.
 */
public final class Chest extends Sprite {
    public boolean locked;
    public boolean available;
    public int lootTable;

    public Chest(Image img, byte[][] rects, byte[][][] drawParts, byte[][] seqFrames, short[][] boxData) {
        super(img, rects, drawParts, seqFrames, boxData);
    }

    public final void readData(byte[] data) {
        // Reads data bytes 12 to 14, so object data shorter than 15 bytes throws. The loot table
        // is a signed byte.
        locked = data[12] != 0;
        lootTable = data[13];
        available = data[14] != 0;
    }

    public final void updateLogic() {
    }
}
