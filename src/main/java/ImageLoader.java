import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image with frames: the UI atlas, the item icons, the talking portraits, the effects and the
 * map objects' templates. load(path) reads the PNG at path and its tables at path.hy: the
 * rectangles {h, w, x, y}, the parts of each frame {rect, flags, dx, dy}, the sequences and the
 * boxes.
 */
public final class ImageLoader extends Sprite {
    public byte[][] frames;
    private final int count;
    public byte side;
    public short resourceId = -1;

    private ImageLoader(Image img, byte[][] rects, byte[][][] parts, byte[][] sequences, short[][] boxData) {
        super(img, rects, parts, sequences, boxData);
        // frames is the same array as the rectangles table.
        frames = rects;
        // The count is the number of frames (rows of parts), not of sequences.
        count = parts.length;
    }

    public static ImageLoader load(String path) {
        try {
            // The tables are read in order: rectangles, parts, sequences, boxes. The .hy file must
            // match.
            DataInputStream in = new DataInputStream(InputState.getInstance().getClass().getResourceAsStream(path + ".hy"));
            ImageLoader loaded = new ImageLoader(ResourceReader.loadImage(path), ResourceReader.readByteTable(in),
                    ResourceReader.readBytes3D(in), ResourceReader.readByteTable(in), ResourceReader.readTable(in));
            in.close();
            return loaded;
        } catch (Exception e) {
            e.printStackTrace();
            // Returns null on any failure, which callers receive in place of a loader.
            return null;
        }
    }

    public final int frameCount() {
        return count;
    }

    public final void drawFrame(Graphics g, int frame, int x, int y) {
        paintAt(g, frame, x, y);
    }

    public final void setAction(int action) {
        setSequence(action);
    }

    /**
     * Portraits stand on the screen, not on the map.
     */
    public void paint(Graphics g) {
        // Draws at the sprite's own position with no camera offset. drawFrame callers subtract the
        // camera themselves.
        paintSprite(g);
    }

    public final void readData(byte[] data) {
    }

    public final void updateLogic() {
    }
}
