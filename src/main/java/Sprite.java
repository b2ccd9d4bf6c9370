/*
 * Base for map objects drawn from a shared sprite sheet. Per-sequence frame tables map a sequence
 * and frame index to a frame tile. That tile's parts select rectangles of the image, and its box
 * row gives collision bounds. load reads a placed object's position, sequence, type and bounding
 * box from level bytes, then hands the same bytes to the subclass readData hook. Each tick update
 * advances the frame timer, and paint draws the current frame relative to the camera, followed by
 * any effect overlay started with startAnimation. create builds the subclass for a type code
 * around a template's tables.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Sprite
{
    /**
     * Angle in degrees; 270 matches direction 0 in setDirection, and updateDirection maps it back
     * to 0.
     */
    public int angle = 270;
    /**
     * Scratch value set by each draw call from frameIndices; when a lookup fails in paintFrame or
     * paint, the value left by the previous draw is used.
     */
    private int frameTile;
    /**
     * Sequence and frame of the shared effect sprite that paintAnimation plays over this sprite.
     */
    private byte animId = 0;
    private byte animFrame = 0;
    public boolean active = false;
    /**
     * Position within frameIndices[sequence]; nextFrame wraps it to 0 past the last frame unless
     * holdLastFrame is set.
     */
    public int frameIndex;
    public int x;
    public int y;
    public int sequence;
    public boolean hidden = false;
    /**
     * When set, isOnScreen skips the viewport test but still returns false for hidden sprites and
     * opened chests.
     */
    public boolean alwaysOnScreen = false;
    public static int hitMargin = 8;

    public final void setAngleFromVector(int dx, int dy)
    {
        angle = ResourceReader.angle(dx, dy);
    }

    public final void setAngle(int degrees)
    {
        angle = degrees;
    }
    /**
     * Value of InputState.frameCounter after which paintAnimation stops the effect.
     */
    private int animEndTime;
    private boolean animating = false;
    private byte animSubFrame = 0;
    /**
     * Four bytes per image tile; entries 2 and 3, then 1 and 0, go to
     * ScreenRenderer.drawImageClipped, and entries 0 and 1 also shift the draw position of flagged
     * parts.
     */
    private byte[][] srcRects;
    /**
     * frames[frameTile] lists the parts of one frame, each as tile index, flags, x offset, y
     * offset; paint also accepts a six-byte form.
     */
    private byte[][][] frames;
    /**
     * frameIndices[sequence][frameIndex], read unsigned, selects the frame tile used to index
     * frames and boxes.
     */
    public byte[][] frameIndices;
    public short[][] boxes;
    public Image image;
    /**
     * Box of the placed object relative to x and y, filled by load and used by isOnScreen and by
     * other sprites' collides.
     */
    private short boxTop;
    private short boxLeft;
    private short boxRight;
    private short boxBottom;
    public byte direction;
    public byte type;
    public short paramValue = 0;
    /**
     * Ticks per frame in advanceFrame; on the effect sprite it also sets how long effect frames
     * last in paintAnimation and startAnimation.
     */
    public byte frameDelay = 2;
    public byte frameTimer = 0;
    public byte loopMode = 0;
    public boolean holdLastFrame = false;
    private byte flags;
    private int drawX;
    private int drawY;
    private int tileIndex;

    /**
     * The tables are stored by reference, so sprites built by create share them with the template.
     */
    public Sprite(Image img, byte[][] rects, byte[][][] drawParts, byte[][] seqFrames, short[][] boxData)
    {
        image = img;
        srcRects = rects;
        frames = drawParts;
        frameIndices = seqFrames;
        boxes = boxData;
    }

    public Sprite(Image img)
    {
        image = img;
    }

    public Sprite()
    {
    }

    public int frameCount(int seq)
    {
        return frameIndices[seq].length;
    }

    public final void setOrigin(int x, int y)
    {
        this.x = x;
        this.y = y;
    }

    public final void updateDirection()
    {
        // Sorts angle into four quarters: above 45 up to 135 gives 1, above 135 up to 225 gives 2,
        // above 225 up to 315 gives 0, and everything else, including 0 to 45 and values over 315,
        // gives 3. Example: setDirection(4) sets 225, which maps back to 2.
        if (angle > 45 && angle <= 135)
        {
            direction = 1;
            return;
        }
        if (angle > 135 && angle <= 225)
        {
            direction = 2;
            return;
        }
        if (angle <= 315 && angle > 45)
        {
            direction = 0;
            return;
        }
        direction = 3;
    }

    public final void setDirection(byte dir)
    {
        direction = dir;
        // Codes 0 to 3 set the four axis angles and 4 to 7 the diagonals; any other code changes
        // direction but leaves angle as it was.
        switch (dir)
        {
            case 0:
                angle = 270;
                break;
            case 1:
                angle = 90;
                break;
            case 2:
                angle = 180;
                break;
            case 3:
                angle = 0;
                break;
            case 4:
                angle = 225;
                break;
            case 5:
                angle = 315;
                break;
            case 6:
                angle = 135;
                break;
            case 7:
                angle = 45;
                break;
        }
    }

    public final void load(short[] position, byte[] data)
    {
        setOrigin(position[0], position[1]);
        // data[0] is the sequence and bit 0 of data[1] the hidden flag; the other bits of data[1]
        // pick the type.
        sequence = data[0];
        hidden = (data[1] & 0x1) != 0;
        switch (type = lowestSetBit(data[1]))
        {
            case 3:
            case 4:
            case 5:
                // Types 3 to 5 take their box from entries 0 to 3 of the current frame's box row,
                // so boxes and frameIndices must already be set; sequence was just taken from
                // data[0]. An inverted box is cleared to zero.
                boxTop = getBox(0);
                boxBottom = getBox(1);
                boxLeft = getBox(2);
                boxRight = getBox(3);
                if (!(boxTop <= boxBottom && boxLeft <= boxRight))
                {
                    boxTop = 0;
                    boxBottom = 0;
                    boxLeft = 0;
                    boxRight = 0;
                }
                break;
            default:
                // Other types read the box from byte pairs in data[2] to data[9], combined by
                // ResourceReader.toShort.
                boxTop = (short) ResourceReader.toShort(data[2], data[3]);
                boxBottom = (short) ResourceReader.toShort(data[4], data[5]);
                boxLeft = (short) ResourceReader.toShort(data[6], data[7]);
                boxRight = (short) ResourceReader.toShort(data[8], data[9]);
                break;
        }
        // Fall back to a default bounding box when none is defined
        if ((boxTop == 0) && (boxBottom == 0) && (boxLeft == 0) && (boxRight == 0))
        {
            // The default spans 46 wide (-23 to 23) and 43 tall (-35 to 8) around the origin.
            boxBottom = 0x08;
            boxLeft = -0x17;
            boxRight = 0x17;
            boxTop = -0x23;
        }
        // Data shorter than 12 bytes throws here; the error is printed, paramValue keeps its
        // earlier value, and readData still runs.
        try
        {
            paramValue = (short) ResourceReader.toShort(data[10], data[11]);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        readData(data);
    }

    /**
     * Returns one more than the position of the lowest set bit among bits 1 to 7, skipping bit 0,
     * the hidden flag. Example: 0x05 has bit 2 set and gives 3; 0x01 or 0 gives 0.
     */
    public static byte lowestSetBit(byte value)
    {
        int v = value & 0xFF;
        for (byte i = 1; i < 8; i++)
            if ((v & (1 << i)) != 0)
                return (byte) (i + 1);
        return 0;
    }

    public abstract void readData(byte[] data);

    public final void move(int dx, int dy)
    {
        this.x += dx;
        this.y += dy;
    }

    public void advanceFrame()
    {
        frameTimer++;
        // A frame index left past the end, for example after setSequenceNoReset to a shorter
        // sequence, forces the timer to frameDelay so nextFrame wraps it at once. Otherwise, with
        // frameDelay 2, the frame changes on every second call.
        if (frameIndex >= frameCount(sequence))
            frameTimer = frameDelay;
        if (frameTimer >= frameDelay)
        {
            frameTimer = 0;
            nextFrame();
        }
    }

    /**
     * Restarts at frame 0 with a fresh timer; setSequenceNoReset keeps frameIndex, and
     * setSequenceIfChanged avoids restarting a sequence already playing.
     */
    public final void setSequence(int seq)
    {
        sequence = seq;
        frameIndex = 0;
        frameTimer = 0;
    }

    public final void setSequenceNoReset(int seq)
    {
        sequence = seq;
    }

    public final void setSequenceIfChanged(int seq)
    {
        if (sequence != seq)
            setSequence(seq);
    }

    /**
     * Example: with four frames, index 3 stays 3 when holdLastFrame is set and becomes 0
     * otherwise; index 1 becomes 2 either way.
     */
    public void nextFrame()
    {
        // With holdLastFrame set the last frame is held; otherwise the index wraps to 0.
        frameIndex = holdLastFrame && frameIndex == frameCount(sequence) - 1
                ? frameIndex
                : ++frameIndex < frameCount(sequence) ? frameIndex : 0;
    }

    /**
     * Draws any frame of any sequence at world position x, y minus the camera, without touching
     * sequence or frameIndex; paintAnimation uses it on the shared effect sprite.
     */
    public void paintFrame(Graphics g, int seq, int frame, int x, int y)
    {
        // On a bad sequence or frame the error is printed, and frameTile from the previous draw is
        // used.
        try
        {
            frameTile = frameIndices[seq][frame] & 0xFF;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        for (int i = 0; i < frames[frameTile].length; i++)
        {
            tileIndex = frames[frameTile][i][0];
            flags = frames[frameTile][i][1];
            drawX = x + frames[frameTile][i][2] - RenderFlags.cameraX;
            drawY = y + frames[frameTile][i][3] - RenderFlags.cameraY;
            // Flags above 3 shift x back by rect entry 0 unsigned, bit 1 adds it back signed, and
            // bit 0 lifts y by entry 1. Flags 0 to 3 use the swapped entries: bit 0 shifts x by
            // entry 1 and bit 1 shifts y by entry 0.
            if (flags > 3)
            {
                drawX -= srcRects[tileIndex][0] & 0xFF;
                if ((flags & 0x2) != 0)
                    drawX += srcRects[tileIndex][0];
                if ((flags & 0x1) != 0)
                    drawY -= srcRects[tileIndex][1];
            }
            else
            {
                if ((flags & 0x1) != 0)
                    drawX -= srcRects[tileIndex][1];
                if ((flags & 0x2) != 0)
                    drawY -= srcRects[tileIndex][0];
            }
            ScreenRenderer.drawImageClipped(
                    g, image,
                    srcRects[tileIndex][2] & 0xFF, srcRects[tileIndex][3] & 0xFF,
                    srcRects[tileIndex][1] & 0xFF, srcRects[tileIndex][0] & 0xFF,
                    flags, drawX, drawY);
        }
    }

    public boolean isOnScreen()
    {
        // Type 2 is shown even when hidden. Type 4 is suppressed once its chest (paramValue) is opened.
        // The viewport is 240 by 320.
        if (this.hidden && this.type != 2)
            return false;
        // paramValue indexes Assets.chestOpened, so for type 4 it must be a valid chest index.
        if (this.type == 4 && (Assets.chestOpened[this.paramValue]))
            return false;
        if (this.alwaysOnScreen)
            return true;
        // The box edges are placed at the sprite's position and tested against the camera
        // rectangle with strict inequalities. Example: with the camera at 0, 0, x of 250 and
        // boxLeft of -23 give 227 < 240, so the sprite counts as visible.
        if (this.boxRight + this.x > RenderFlags.cameraX
                && this.boxLeft + this.x < RenderFlags.cameraX + 240
                && this.boxTop + this.y < RenderFlags.cameraY + 320
                && this.boxBottom + this.y > RenderFlags.cameraY)
            return true;
        return false;
    }

    public final void setVisible(boolean visible)
    {
        hidden = !visible;
    }

    /**
     * Tests this sprite's current-frame box, with entries 4 to 7 used as top, bottom, left and
     * right, placed at myX, myY against the other sprite's box from load. Edges that only touch do
     * not collide.
     */
    public final boolean collides(int myX, int myY, Sprite other)
    {
        if (getBox(4) + myY < other.boxBottom + other.y
                && getBox(5) + myY > other.boxTop + other.y
                && getBox(6) + myX < other.boxRight + other.x
                && getBox(7) + myX > other.boxLeft + other.x)
            return true;
        return false;
    }

    /**
     * Same test, but the other sprite's box also comes from entries 4 to 7 of its current frame.
     */
    public final boolean collidesWith(int myX, int myY, Sprite other)
    {
        if (getBox(4) + myY < other.getBox(5) + other.y
                && getBox(5) + myY > other.getBox(4) + other.y
                && getBox(6) + myX < other.getBox(7) + other.x
                && getBox(7) + myX > other.getBox(6) + other.x)
            return true;
        return false;
    }

    /**
     * Box rows are indexed by frame tile, so the box changes with the animation frame.
     */
    public short getBox(int i)
    {
        return boxes[frameIndices[sequence][frameIndex] & 0xFF][i];
    }

    public short getBoxAt(int seq, int frame, int i)
    {
        return boxes[frameIndices[seq][frame] & 0xFF][i];
    }

    public abstract void updateLogic();

    public void update()
    {
        advanceFrame();
    }

    /**
     * Unlike paint, draws at x, y with no camera offset and without the effect overlay.
     */
    public void paintSprite(Graphics g)
    {
        if (hidden)
            return;
        frameTile = frameIndices[sequence][frameIndex] & 0xFF;
        for (int i = 0; i < frames[frameTile].length; i++)
        {
            flags = frames[frameTile][i][1];
            tileIndex = frames[frameTile][i][0];
            drawX = x + frames[frameTile][i][2];
            drawY = y + frames[frameTile][i][3];
            if (flags > 3)
            {
                drawX -= srcRects[tileIndex][0] & 0xFF;
                if ((flags & 0x2) != 0)
                    drawX += srcRects[tileIndex][0];
                if ((flags & 0x1) != 0)
                    drawY -= srcRects[tileIndex][1];
            }
            else
            {
                if ((flags & 0x1) != 0)
                    drawX -= srcRects[tileIndex][1];
                if ((flags & 0x2) != 0)
                    drawY -= srcRects[tileIndex][0];
            }
            ScreenRenderer.drawImageClipped(
                    g, image,
                    srcRects[tileIndex][2] & 0xFF, srcRects[tileIndex][3] & 0xFF,
                    srcRects[tileIndex][1] & 0xFF, srcRects[tileIndex][0] & 0xFF,
                    flags, drawX, drawY);
        }
    }

    /**
     * After this, any draw, getBox or frameCount call throws NullPointerException, and create with
     * this sprite as template passes null tables.
     */
    public void release()
    {
        srcRects = null;
        frames = null;
        frameIndices = null;
        boxes = null;
        image = null;
    }

    /**
     * Draws an explicit frame tile at x, y without the camera offset; when shifting the position
     * it reads every rect entry unsigned.
     */
    public final void paintAt(Graphics g, int tile, int x, int y)
    {
        for (int i = 0; i < frames[tile].length; i++)
        {
            drawX = x + frames[tile][i][2];
            drawY = y + frames[tile][i][3];
            flags = frames[tile][i][1];
            tileIndex = frames[tile][i][0];
            if (flags > 3)
            {
                drawX -= srcRects[tileIndex][0] & 0xFF;
                if ((flags & 0x2) != 0)
                    drawX += srcRects[tileIndex][0] & 0xFF;
                if ((flags & 0x1) != 0)
                    drawY -= srcRects[tileIndex][1] & 0xFF;
            }
            else
            {
                if ((flags & 0x1) != 0)
                    drawX -= srcRects[tileIndex][1] & 0xFF;
                if ((flags & 0x2) != 0)
                    drawY -= srcRects[tileIndex][0] & 0xFF;
            }
            ScreenRenderer.drawImageClipped(
                    g, image,
                    srcRects[tileIndex][2] & 0xFF,
                    srcRects[tileIndex][3] & 0xFF,
                    srcRects[tileIndex][1] & 0xFF,
                    srcRects[tileIndex][0] & 0xFF,
                    flags, drawX, drawY);
        }
    }

    /**
     * Any other category gives an empty string; id must be within the chosen Assets table.
     */
    public static String getText(byte category, byte id)
    {
        switch (category)
        {
            case 5:
                return Assets.names[id];
            case 6:
                return Assets.descriptions[id];
            case 7:
            case 8:
                return Assets.messages[id];
        }
        return "";
    }

    /**
     * Runs on each paint. animSubFrame counts up to the effect sprite's frameDelay, and each time
     * it reaches that value animFrame advances, so with delay 2 most frames last three calls. The
     * overlay is drawn 63 pixels above y and stops when the frame counter passes animEndTime or
     * the frames run out, whichever comes first.
     */
    public final void paintAnimation(Graphics g)
    {
        if (!animating)
            return;
        if (animEndTime < InputState.frameCounter)
        {
            animating = false;
            return;
        }
        if (animFrame < Assets.effectSprite.frameCount(animId))
        {
            Assets.effectSprite.paintFrame(g, animId, animFrame, x, y - 63);
            animSubFrame = (++animSubFrame) > Assets.effectSprite.frameDelay ? 0 : animSubFrame;
            if (animSubFrame == Assets.effectSprite.frameDelay)
                animFrame += 1;
        }
        else
            animating = false;
    }

    public final void startAnimation(int effectSequence, int duration)
    {
        animId = (byte) effectSequence;
        animFrame = 0;
        animating = true;
        Assets.effectSprite.setSequence(effectSequence);
        Assets.effectSprite.frameIndex = 0;
        // Example: 6 frames with delay 2 end 18 ticks from now.
        animEndTime = InputState.frameCounter + Assets.effectSprite.frameCount(effectSequence) * (Assets.effectSprite.frameDelay + 1);
    }

    public final int getWidth(int index)
    {
        return frameCount(0) * frameDelay;
    }

    public final int getSequenceCount()
    {
        return frameIndices.length;
    }

    /**
     * Builds the subclass for a type code, handing over the template's image and tables; only
     * codes 3, 4, 5, 7 and 8 have a class, and every other code gives null.
     */
    public static Sprite create(int type, Sprite template)
    {
        switch (type)
        {
            case 3:
                return new MovingSprite(template.image, template.srcRects, template.frames, template.frameIndices, template.boxes);
            case 4:
                return new Chest(template.image, template.srcRects, template.frames, template.frameIndices, template.boxes);
            case 5:
                return new StaticSprite(template.image, template.srcRects, template.frames, template.frameIndices, template.boxes);
            case 7:
            case 8:
                return new TriggerSprite(template.image, template.srcRects, template.frames, template.frameIndices, template.boxes);
            default:
                return null;
        }
    }

    /**
     * Main draw: camera-relative like paintFrame, followed by the effect overlay.
     */
    public void paint(Graphics g)
    {
        try
        {
            frameTile = frameIndices[sequence][frameIndex] & 0xFF;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        for (int i = 0; i < frames[frameTile].length; i++)
        {
            byte[] params = frames[frameTile][i];
            int[] posXY = new int[2];
            // Four-byte parts hold signed one-byte offsets; longer parts combine two bytes per
            // coordinate as first * 255 + second, so 1 and 10 give 265.
            if (params.length == 4)
            {
                posXY[0] = params[2];
                posXY[1] = params[3];
            }
            else
            {
                posXY[0] = params[2] * 255 + params[3];
                posXY[1] = params[4] * 255 + params[5];
            }
            drawX = x - RenderFlags.cameraX + posXY[0];
            drawY = y - RenderFlags.cameraY + posXY[1];
            flags = frames[frameTile][i][1];
            tileIndex = frames[frameTile][i][0] & 0xFF;
            byte[] rectParams = srcRects[tileIndex];
            int[] whArr = new int[2];
            // Four-byte rects pass entries 2 and 3 unsigned; longer rects combine bytes 2, 3 and
            // 4, 5 unsigned the same way, so 1 and 4 give 259.
            if (rectParams.length == 4)
                for (int j = 2; j < 4; j++)
                    whArr[j - 2] = rectParams[j] & 0xFF;
            else
                for (int k = 0; k < whArr.length; k++)
                    whArr[k] = (rectParams[(k + 1) << 1] & 0xFF) * 255 + (rectParams[((k + 1) << 1) + 1] & 0xFF);
            if (flags > 3)
            {
                drawX -= srcRects[tileIndex][0] & 0xFF;
                if ((flags & 0x2) != 0)
                    drawX += srcRects[tileIndex][0];
                if ((flags & 0x1) != 0)
                    drawY -= srcRects[tileIndex][1];
            }
            else
            {
                if ((flags & 0x1) != 0)
                    drawX -= srcRects[tileIndex][1];
                if ((flags & 0x2) != 0)
                    drawY -= srcRects[tileIndex][0];
            }
            ScreenRenderer.drawImageClipped(
                    g, image,
                    whArr[0], whArr[1],
                    srcRects[tileIndex][1] & 0xFF, srcRects[tileIndex][0] & 0xFF,
                    flags, drawX, drawY);
        }
        paintAnimation(g);
    }
}
