import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The base of the hero and of the other actors. A frame is a list of whole images {slot, flags,
 * dx, dy} (tileEntries); a sequence is a row of frames (tileRows) and sequence action*4+direction
 * shows an action in a direction. Stats: 0 energy regained, 7 max hp, 8 attack, 9 bonus attack,
 * 10 defence.
 */
public abstract class GameLayer extends Sprite {
    /**
     * Degrees for direction indices 0 to 7, four straight then four diagonal, as read by move.
     */
    private static final short[] dirAngles = {270, 90, 180, 0, 225, 315, 135, 45};
    public byte[][][] tileEntries;
    public short[][] tileRows;
    public Image[] images;
    public int[] stats = new int[12];
    public int[] bonuses = new int[12];
    public short[][] effects = new short[4][2];
    public int hp;
    public int walkSpeed = 4;
    public int state;
    public int action;
    public int velocityX;
    public int velocityY;
    public int initialized;
    public int dataLoaded;
    private boolean blowDone;

    public int frameCount(int seq) {
        return tileRows[seq].length;
    }

    public short getBox(int i) {
        // tileRows turns the current sequence and frame into an index into boxes.
        return boxes[tileRows[sequence][frameIndex]][i];
    }

    public void paint(Graphics g) {
        if (hidden) {
            return;
        }
        byte[][] parts = tileEntries[tileRows[sequence][frameIndex]];
        for (int i = 0; i < parts.length; i++) {
            Image img = images[parts[i][0]];
            // Empty image slots are skipped.
            if (img != null) {
                ScreenRenderer.drawImageClipped(g, img, 0, 0, img.getWidth(), img.getHeight(), parts[i][1],
                        x + parts[i][2] - RenderFlags.cameraX, y + parts[i][3] - RenderFlags.cameraY);
            }
        }
    }

    public final void setImage(int slot, Image img) {
        images[slot] = img;
    }

    public final int getAnimation(int act) {
        // Four sequences per action: action 2 facing 3 is sequence 11. A direction above 3 would
        // fall into the next action's sequences.
        return act * 4 + direction;
    }

    public final void setAction(int act) {
        // Only entering a swing re-arms the blow. Setting action 2 again mid-swing does not.
        if (act == 2 && action != 2) {
            blowDone = false;
        }
        action = act;
        updateFrame();
    }

    public final void updateFrame() {
        setSequenceIfChanged(getAnimation(action));
    }

    public final void faceToward(int dx, int dy) {
        setAngleFromVector(dx, dy);
        updateDirection();
    }

    public final void halt() {
        setAction(0);
        updateFrame();
    }

    public void destroy() {
        hidden = true;
        hp = 0;
    }

    public final void setState(int s) {
        state = s;
    }

    public void reset() {
        state = 0;
        action = 0;
        effects = new short[4][2];
        bonuses = new int[12];
    }

    public final int getStat(byte stat) {
        return stats[stat] + bonuses[stat];
    }

    public final void setHp(int value) {
        hp = value;
    }

    public final void heal(int amount) {
        // Capped at max hp, stat 7: hp 90 plus 20 with max 100 gives 100.
        hp = hp + amount > getStat((byte) 7) ? getStat((byte) 7) : hp + amount;
    }

    /**
     * Keeps hp and energy within their new maximums; mode 1 also ends the bonuses of a skill.
     */
    public final void refreshStats(int mode) {
        if (mode == 1) {
            bonuses = new int[12];
        }
        if (hp > getStat((byte) 7)) {
            hp = getStat((byte) 7);
        }
        Game.addEnergy(0);
    }

    public final int calcValue(int low, int high) {
        return ResourceReader.random(low, high);
    }

    /**
     * Puts the point back inside the map; true when it was outside.
     */
    public final boolean checkPosition(int px, int py) {
        // Clamped to 0 through mapWidth and mapHeight, edges included.
        int cx = px < 0 ? 0 : px > Assets.mapWidth ? Assets.mapWidth : px;
        int cy = py < 0 ? 0 : py > Assets.mapHeight ? Assets.mapHeight : py;
        setOrigin(cx, cy);
        return cx != px || cy != py;
    }

    /**
     * One step of speed pixels in direction dir; true when the step was refused. The hero may
     * come hitMargin pixels into a chest or a person, so it touches them, but no further; mode 1
     * (a scripted push) only keeps to the map.
     */
    public final boolean move(int mode, int dir, int speed) {
        // The >> 10 takes cos and sin as scaled by 1024: speed 4 with a cosine of 1024 gives dx 4.
        int dx = speed * ResourceReader.cos(dirAngles[dir]) >> 10;
        int dy = speed * ResourceReader.sin(dirAngles[dir]) >> 10;
        // The step's unit signs, so the hit test backs off hitMargin along the direction of
        // travel.
        int ux = dx > 0 ? 1 : dx < 0 ? -1 : 0;
        int uy = dy > 0 ? 1 : dy < 0 ? -1 : 0;
        // Refused only when the obstacle lies ahead (positive dot product). Moving away from
        // something already touched is allowed, so the hero cannot stick to it.
        if (mode == 0 && this == Game.player
                && Game.player.checkHit(x + dx - ux * hitMargin, y + dy - uy * hitMargin)
                && Game.player.hitObstacle != null
                && ux * (Game.player.hitObstacle.x - x) + uy * (Game.player.hitObstacle.y - y) > 0) {
            return true;
        }
        return checkPosition(x + dx, y + dy);
    }

    /**
     * A blow lands once per swing (action 2) on each actor of the other side whose frame meets
     * this one's: attack plus bonus less defence, at least 1.
     */
    public final void updateState() {
        // The hit marker is set to 4 frames below and counts down each frame.
        if (effects[3][0] > 0) {
            effects[3][0]--;
        }
        if (action != 2 || blowDone) {
            return;
        }
        for (int i = 0; i < RenderFlags.actorCount; i++) {
            GameLayer other = RenderFlags.actors[i];
            // Only the hero and the others fight each other. Two non-hero actors never hit one
            // another.
            if (other.hp > 0 && !other.hidden && (this == Game.player) != (other == Game.player)
                    && collidesWith(x, y, other)) {
                // Attack 12 plus bonus 3 against defence 20 gives -5, so the blow does 1.
                int damage = getStat((byte) 8) + getStat((byte) 9) - other.getStat((byte) 10);
                other.hp -= damage > 0 ? damage : 1;
                other.effects[3][0] = 4;
                // The loop continues after a hit, so every actor met in this frame takes damage,
                // but no later frame of the same swing does.
                blowDone = true;
            }
        }
    }
}
