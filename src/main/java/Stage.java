/*
 * Loads and maintains a game layer. loadFrames fills the tile, row and box tables from a packed
 * resource, then allocates one image slot per key and name pair of imageEntries, loading the fixed
 * images and the equipped weapon's two bitmaps. applyLevelData rebuilds stats from the level row,
 * equipment bonuses and passive skills before refreshStats. Each tick updateLogic runs the
 * inherited state update and adds energy every 25 frames; checkHit finds the first overlapping
 * trigger or obstacle, and onBattleLost either reloads a save or shows the failure dialog.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The hero: a layer whose tile, row and box tables come from a resource file, and whose stats are
 * rebuilt from level data plus the player's equipment.
 */
public final class Stage extends GameLayer
{
    private byte lastWeaponImage = -1;
    private byte lastSwingImage = -1;

    /**
     * Set by checkHit to the obstacle (type 4 or 5) or trigger (type 2) hit by the last test, and
     * null when nothing was hit.
     */
    public Sprite hitObstacle;
    public Sprite hitTrigger;

    /**
     * Row of Assets.levelData and Assets.levelTable read by applyLevelData and getLevelValue.
     */
    public byte levelIndex = 0;
    /**
     * Set at the end of loadFrames; only then does reset refresh the weapon images.
     */
    public boolean loaded = false;
    /**
     * Alternating key and name strings; pair i belongs to image slot i.
     */
    public static String[] imageEntries = null;

    public Stage()
    {
        this.initialized = 1;
    }

    public final void readData(byte[] payload)
    {
        // The level bytes are ignored; only the loaded marker is set.
        this.dataLoaded = 1;
    }

    public final void paint(Graphics graphics)
    {
        super.paint(graphics);
        paintAnimation(graphics);
    }

    public final void updateLogic()
    {
        updateState();
        // Every 25th tick of InputState.frameCounter adds stat 0 to the energy.
        if (InputState.frameCounter % 25 == 0)
            Game.addEnergy(getStat((byte) 0));
    }

    public final boolean checkHit(int x, int y)
    {
        // Walks only the sprites listed in spriteIndices up to spriteCount and stops at the first
        // hit in that order. Both fields are cleared first, so a miss leaves them null; sprites of
        // other types never count.
        RenderFlags rf = RenderFlags.getInstance();
        hitObstacle = null;
        hitTrigger = null;
        for (int i = 0; i < RenderFlags.spriteCount; i++)
        {
            switch (RenderFlags.sprites[rf.spriteIndices[i]].type)
            {
                case 2:
                    if (collides(x, y, RenderFlags.sprites[rf.spriteIndices[i]]))
                    {
                        hitTrigger = RenderFlags.sprites[rf.spriteIndices[i]];
                        return true;
                    }
                    break;
                case 4:
                case 5:
                    if (collides(x, y, RenderFlags.sprites[rf.spriteIndices[i]]))
                    {
                        hitObstacle = RenderFlags.sprites[rf.spriteIndices[i]];
                        return true;
                    }
                    break;
            }
        }
        return false;
    }

    public static void loadFrames(Stage self, String name)
    {
        // Reads "/n/<name>.hy". A read error is only printed, and the image slots, entries and
        // loaded flag are still set up below.
        DataInputStream stream = new DataInputStream(self.getClass().getResourceAsStream(
            new StringBuffer().append("/n/").append(name).append(".hy").toString()));
        try
        {
            // Layout: a short count of tile entries, each a byte count of four-byte records; then
            // the run-length rows; then a short count of boxes, each a short length followed by
            // that many shorts.
            self.tileEntries = new byte[stream.readShort()][][];
            for (int i = 0; i < self.tileEntries.length; i++)
            {
                self.tileEntries[i] = new byte[stream.readByte()][4];
                for (int j = 0; j < self.tileEntries[i].length; j++)
                    for (byte k = 0; k < 4; k++)
                        self.tileEntries[i][j][k] = stream.readByte();
            }
            self.tileRows = new short[stream.readShort()][];
            int total;
            int offset;
            for (int i = 0; i < self.tileRows.length; i++)
            {
                // Run-length encoded row: first half holds run lengths, second half the values
                short[] counts = new short[stream.readShort()];
                // Example: counts 3, 2, 7, 9 give a total of 5 and the row 7, 7, 7, 9, 9.
                total = 0;
                for (int j = 0; j < counts.length; j++)
                {
                    counts[j] = stream.readShort();
                    if (j < (counts.length >> 1))
                        total += counts[j];
                }
                self.tileRows[i] = new short[total];
                offset = 0;
                for (int k = 0; k < (counts.length >> 1); k++)
                    for (int j = 0; j < counts[k]; j++)
                    {
                        self.tileRows[i][offset] = counts[(counts.length >> 1) + k];
                        offset++;
                    }
            }
            self.boxes = new short[stream.readShort()][];
            for (int i = 0; i < self.boxes.length; i++)
            {
                self.boxes[i] = new short[stream.readShort()];
                for (int j = 0; j < self.boxes[i].length; j++)
                    self.boxes[i][j] = stream.readShort();
            }
            stream.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // imageEntries holds (key, name) pairs, so there is one image slot per pair. It must be
        // assigned before this call.
        self.images = new Image[imageEntries.length >> 1];
        self.applyEntries();
        self.loaded = true;
    }

    /**
     * Loads slot index on demand from the name in its pair; the image is set on Game.player rather
     * than on this instance.
     */
    public final void ensureLoaded(int index)
    {
        if (this.images[index] == null)
        {
            Image img = ResourceReader.loadImage(imageEntries[(index << 1) + 1]);
            Game.player.setImage(index, img);
        }
    }

    private void applyEntries()
    {
        updateWeaponImages();
        for (int i = 0; i < (imageEntries.length >> 1); i++)
        {
            // Loads only pairs whose key is "0" and whose name is neither "w" nor "e". Those two
            // are filled by updateWeaponImages instead.
            if (!(!imageEntries[i << 1].equals("0")
                    || imageEntries[(i << 1) + 1].equals("w")
                    || imageEntries[(i << 1) + 1].equals("e")))
                setImage(i, ResourceReader.loadImage(imageEntries[(i << 1) + 1]));
        }
    }

    public final void updateWeaponImages()
    {
        // With no item in equipment slot 1 the weapon images stay as they are.
        if (Game.equipment[1][0] == 0)
            return;

        for (int i = 0; i < (imageEntries.length >> 1); i++)
        {
            // lastWeaponImage and lastSwingImage cache the last loaded id, so a bitmap is reloaded
            // only when the id changes. Their start value of -1 forces the first load. Example: id 3
            // loads "w3".
            if (imageEntries[(i << 1) + 1].equals("w")
                    && GameData.weaponTable[Game.equipment[1][1]][0] != lastWeaponImage)
            {
                lastWeaponImage = GameData.weaponTable[Game.equipment[1][1]][0];
                setImage(i, ResourceReader.loadImage(
                        new StringBuffer().append("w").append(lastWeaponImage).toString()));
            }
            if (imageEntries[(i << 1) + 1].equals("e")
                    && GameData.weaponTable[Game.equipment[1][1]][1] != lastSwingImage)
            {
                lastSwingImage = GameData.weaponTable[Game.equipment[1][1]][1];
                setImage(i, ResourceReader.loadImage(
                        new StringBuffer().append("e").append(lastSwingImage).toString()));
            }
        }
    }

    public final void applyLevelData()
    {
        // Columns 0 to 5 of the level row set the energy cap, stat 0, walk speed and stats 1 to 3
        // directly; columns 6 to 10 go through scaleByLevel into stats 7 to 11. Equipment and
        // skill bonuses are then added on top.
        Game.maxEnergy = Assets.levelData[levelIndex][0];
        stats[0] = Assets.levelData[levelIndex][1];
        walkSpeed = Assets.levelData[levelIndex][2];
        stats[1] = Assets.levelData[levelIndex][3];
        stats[2] = Assets.levelData[levelIndex][4];
        stats[3] = Assets.levelData[levelIndex][5];
        stats[7] = ResourceReader.scaleByLevel(Assets.levelData[levelIndex][6], Game.level);
        stats[8] = ResourceReader.scaleByLevel(Assets.levelData[levelIndex][7], Game.level);
        stats[9] = ResourceReader.scaleByLevel(Assets.levelData[levelIndex][8], Game.level);
        stats[10] = ResourceReader.scaleByLevel(Assets.levelData[levelIndex][9], Game.level);
        stats[11] = ResourceReader.scaleByLevel(Assets.levelData[levelIndex][10], Game.level);

        for (int i = 0; i < Game.equipment.length; i++)
        {
            // In each equipment row, entry 0 selects the primaryStats table (0 means empty), entry
            // 1 the item, entry 3 goes to scaleStat, and entry 4 counts the extra entries from
            // index 5.
            if (Game.equipment[i][0] == 0)
                continue;

            // The item's record holds at index sz the number of pairs, followed by stat index and
            // value pairs from sz + 1. Example: sz 2 with a count of 2 reads pairs at 3, 4 and 5,
            // 6.
            int sz = GameData.getSlotSize(Game.equipment[i][0]);
            for (int j = 0; j < GameData.primaryStats[Game.equipment[i][0]][Game.equipment[i][1]][sz]; j++)
                stats[GameData.primaryStats[Game.equipment[i][0]][Game.equipment[i][1]][(j << 1) + sz + 1]] +=
                        GameData.scaleStat(
                                GameData.primaryStats[Game.equipment[i][0]][Game.equipment[i][1]][(j << 1) + sz + 1],
                                GameData.primaryStats[Game.equipment[i][0]][Game.equipment[i][1]][(j << 1) + sz + 2],
                                Game.equipment[i][3]);
            // Each positive extra entry adds the first pair of its primaryStats[5] record without
            // scaling.
            for (int j = 0; j < Game.equipment[i][4]; j++)
                if (Game.equipment[i][j + 5] > 0)
                {
                    int s2 = GameData.getSlotSize(5);
                    stats[GameData.primaryStats[5][Game.equipment[i][j + 5]][s2 + 1]] +=
                            GameData.primaryStats[5][Game.equipment[i][j + 5]][s2 + 2];
                }
        }

        // Skills whose entry 0 is -1 add entry 3, plus entry 4 for each level above 1, to the stat
        // at entry 2; example: 5 and 2 at level 3 give 9.
        for (int i = 0; i < Assets.skillData.length; i++)
            if (Game.skillLevels[i] > 0 && Assets.skillData[i][0] == -1)
                stats[Assets.skillData[i][2]] +=
                        Assets.skillData[i][3]
                        + Assets.skillData[i][4] * (Game.skillLevels[i] - 1);

        refreshStats(1);
    }

    public final void onBattleLost()
    {
        // With a save present outside mode 2, the saved game is loaded and mode 3 is shown. Otherwise
        // the failure dialog and mode 4 are shown.
        if (Assets.hasSave() && Assets.gameMode != 2)
        {
            Assets.getInstance().saveOrLoad(Assets.saveSlot, 2);
            RenderFlags.getInstance().setMode(3);
            RenderFlags.redrawPending = true;
            return;
        }
        Game.player.setState(1);
        DialogBox.getInstance().startText(1, "挑战失败!".toCharArray());
        RenderFlags.getInstance().setMode(4);
    }

    /**
     * A new weapon brings its own images.
     */
    public final void reset()
    {
        super.reset();
        if (loaded)
            updateWeaponImages();
    }

    public final void openShop()
    {
        Game.getInstance().resetActions();
    }

    public final int getLevelValue(int i)
    {
        // Negative indexes pass through unchanged; otherwise columns 2i and 2i + 1 of the level
        // row feed calcValue, so i of 2 reads columns 4 and 5.
        if (i < 0)
            return i;
        return calcValue(
                Assets.levelTable[levelIndex][i << 1],
                Assets.levelTable[levelIndex][(i << 1) + 1]);
    }
}
