/*
 * A map object with no data of its own and no per-frame logic; all it shows comes from the Sprite
 * base.
 */
import javax.microedition.lcdui.Image;

/**
 * A map object that only animates (type 3).
 */
public final class MovingSprite extends Sprite
{
    public MovingSprite(Image img, byte[][] rects, byte[][][] drawParts, byte[][] seqFrames, short[][] boxData)
    {
        super(img, rects, drawParts, seqFrames, boxData);
    }

    public final void readData(byte[] data)
    {
    }

    public final void updateLogic()
    {
    }
}
