import javax.microedition.lcdui.Image;

/**
 * A map object for triggers and marks (types 7, 8), with no per-frame logic.
 */
public final class TriggerSprite extends Sprite
{
    public TriggerSprite(Image img, byte[][] rects, byte[][][] drawParts, byte[][] seqFrames, short[][] boxData)
    {
        super(img, rects, drawParts, seqFrames, boxData);
    }

    /**
     * These objects carry no data and no per-frame logic, so both methods are empty.
     */
    public final void readData(byte[] data)
    {
    }

    public final void updateLogic()
    {
    }
}
