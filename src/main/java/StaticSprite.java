/*
 * Sprite built by Sprite.create for type 5, with empty data and logic hooks, so it only draws and
 * animates through the base class.
 */
import javax.microedition.lcdui.Image;

public final class StaticSprite extends Sprite
{
    public StaticSprite(Image img, byte[][] rects, byte[][][] drawParts, byte[][] seqFrames, short[][] boxData)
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
