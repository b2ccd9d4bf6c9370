import javax.microedition.lcdui.Graphics;

/**
 * One icon of the effect pool: it waits, then flies to its target and, on arrival, tells the
 * player what was gained.
 */
public final class Effect {
    public boolean active;
    public Sprite target;
    private ImageLoader source;
    private int frame;
    private int x;
    private int y;
    private int delay;
    private int mode;
    private int speed;
    private int itemType = -1;
    private int itemId;
    private int itemCount;

    /**
     * Only image, frame, position and delay are kept. itemType is cleared so a reused effect does
     * not report an older gain.
     */
    public final void init(ImageLoader images, int frameIndex, int sequence, int vx, int vy, int px, int py, int wait, int layer) {
        source = images;
        frame = frameIndex;
        x = px;
        y = py;
        delay = wait;
        itemType = -1;
        active = true;
    }

    /**
     * Mode 3 homes on the target, starting at speed and one pixel a frame faster each frame.
     */
    public final void setMotion(int motion, int direction, int startSpeed, int ax, int ay) {
        mode = motion;
        speed = startSpeed;
    }

    public final void setItem(int type, int id, int count) {
        itemType = type;
        itemId = id;
        itemCount = count;
    }

    public final void update() {
        if (delay > 0) {
            delay--;
            return;
        }
        // Any mode other than 3, or a missing target, ends the effect once its delay is over.
        if (mode != 3 || target == null) {
            active = false;
            return;
        }
        int dx = target.x - x;
        // Aims 30 pixels above the target's origin.
        int dy = target.y - 30 - y;
        // The effect has arrived when the Manhattan distance is within one step. This check keeps
        // it from overshooting and circling.
        if (Math.abs(dx) + Math.abs(dy) <= speed) {
            active = false;
            if (itemType >= 0) {
                Game.showGainMessage(itemType, itemId, itemCount);
            }
            return;
        }
        int angle = ResourceReader.angle(dx, dy);
        // The multiply comes before the shift. At speed 8, a sine or cosine of 1024 moves 8
        // pixels.
        x += speed * ResourceReader.cos(angle) >> 10;
        y += speed * ResourceReader.sin(angle) >> 10;
        speed++;
    }

    public final void paint(Graphics g) {
        source.drawFrame(g, frame, x - RenderFlags.cameraX, y - RenderFlags.cameraY);
    }
}
