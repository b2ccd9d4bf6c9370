/*
 * Reads the game's tables from one resource in a fixed order into static fields that other classes
 * share (Game, GameMenu, RenderFlags, Stage), builds the current map's objects and actors, and
 * writes and reads saved games. init must run first: it fills the tables, the skill levels and the
 * slot summaries that hasSave reads. Loading a game sets mapId from the record and calls reload
 * before placing the hero, since reload moves the hero to the map's start. save, the load branch
 * of saveOrLoad and readSlotSummaries all rely on one record layout, field for field.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game's tables (/d/t.hy), the current map (/d/mN.hy) and the saved games (record stores
 * qh_1 and qh_2). A label is a row of glyph indices into the bitmap font; a text is a row of
 * chars.
 */
public final class Assets {
    /**
     * Made by the first getInstance call; init uses it only to reach getResourceAsStream.
     */
    private static Assets instance;
    /**
     * flags, chestOpened and variables are saved and loaded in full, so their lengths are part of
     * the record layout.
     */
    public static boolean[] flags = new boolean[10];
    public static boolean[] chestOpened = new boolean[32];
    public static int[] variables = new int[32];
    public static String[] titles;
    public static String[] names;
    public static String[] descriptions;
    public static String[] messages;
    public static short[][] levelData;
    public static short[][] levelTable;
    public static short[][] skillData;
    public static short[][] skillNames;
    public static short[][] skillDescriptions;
    public static short[][] taskNames;
    public static short[][] taskDescriptions;
    public static short[] taskCounts;
    public static short[][] mapNames;
    public static short[][][] dropTables;
    public static byte[][][] shopStock;
    public static short[][] slotSummaries = new short[2][3];
    public static ImageLoader effectSprite;
    public static Image[] numberImages = new Image[7];
    public static int selectedIndex;
    public static int gameMode;
    /**
     * Changed by a successful load; hasSave reads the summary of this slot.
     */
    public static int saveSlot;
    public static int mapId;
    public static int mapWidth;
    public static int mapHeight;
    public static short[][] tiles;
    public static Image tileImage;

    public static Assets getInstance() {
        if (instance == null) {
            instance = new Assets();
        }
        return instance;
    }

    public static void init() {
        try {
            // Each read takes the next table of the stream, so the order of these lines is the
            // file's order; moving one shifts every table after it.
            DataInputStream in = new DataInputStream(getInstance().getClass().getResourceAsStream("/d/t.hy"));
            levelData = ResourceReader.readTable(in);
            levelTable = ResourceReader.readTable(in);
            skillData = ResourceReader.readTable(in);
            skillNames = ResourceReader.readTable(in);
            skillDescriptions = ResourceReader.readTable(in);
            taskNames = ResourceReader.readTable(in);
            taskDescriptions = ResourceReader.readTable(in);
            // Only the first row of this table is kept.
            taskCounts = ResourceReader.readTable(in)[0];
            mapNames = ResourceReader.readTable(in);
            dropTables = readTables(in);
            GameMenu.spriteSets = readTables(in);
            shopStock = ResourceReader.readBytes3D(in);
            titles = readTexts(in);
            names = readTexts(in);
            descriptions = readTexts(in);
            messages = readTexts(in);
            short[][] tips = ResourceReader.readTable(in);
            in.close();
            RenderFlags.loadingTips = new char[tips.length][];
            for (int i = 0; i < tips.length; i++) {
                RenderFlags.loadingTips[i] = toChars(tips[i]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Each skill starts at level 1, one byte per row of skillData; a load reads exactly this
        // many bytes back, so the count must match the save's.
        Game.skillLevels = new byte[skillData.length];
        for (int i = 0; i < skillData.length; i++) {
            Game.skillLevels[i] = 1;
        }
        Stage.imageEntries = new String[] {"0", "/n/hero", "0", "/n/herob", "0", "/n/heros", "0", "w", "0", "e"};
        for (int i = 0; i < numberImages.length; i++) {
            // Loads /u/n0 up to /u/n6, one image per element of numberImages.
            numberImages[i] = ResourceReader.loadImage("/u/n" + i);
        }
        effectSprite = ImageLoader.load("/u/e");
        tileImage = ResourceReader.loadImage("/u/tl");
        readSlotSummaries();
    }

    private static short[][][] readTables(DataInputStream in) throws java.io.IOException {
        // A short count comes first, then that many tables, each read by ResourceReader.readTable.
        short[][][] tables = new short[in.readShort()][][];
        for (int i = 0; i < tables.length; i++) {
            tables[i] = ResourceReader.readTable(in);
        }
        return tables;
    }

    private static String[] readTexts(DataInputStream in) throws java.io.IOException {
        short[][] rows = ResourceReader.readTable(in);
        String[] texts = new String[rows.length];
        for (int i = 0; i < rows.length; i++) {
            texts[i] = new String(toChars(rows[i]));
        }
        return texts;
    }

    private static char[] toChars(short[] row) {
        char[] chars = new char[row.length];
        for (int i = 0; i < row.length; i++) {
            // Each short becomes one 16-bit char by a cast, so a negative value maps to the high
            // range: -1 gives U+FFFF.
            chars[i] = (char) row[i];
        }
        return chars;
    }

    /**
     * Loads map mapId: {width, height (tiles of 16), start x, start y}, the tile rows, the map
     * objects {create type, template, x, y, data bytes} and the actors (PlayerSprite rows). The
     * hero is actor 0 and stands at the start.
     */
    public final void reload() {
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/d/m" + mapId + ".hy"));
            short[] header = ResourceReader.readTable(in)[0];
            tiles = ResourceReader.readTable(in);
            short[][] objects = ResourceReader.readTable(in);
            short[][] actors = ResourceReader.readTable(in);
            in.close();
            // Tile counts become pixels: 20 tiles give 20 << 4 = 320.
            mapWidth = header[0] << 4;
            mapHeight = header[1] << 4;
            // The map's start point; enterMap and a load move the hero again afterwards.
            Game.player.setOrigin(header[2], header[3]);
            RenderFlags.spriteCount = objects.length;
            RenderFlags.sprites = new Sprite[objects.length];
            RenderFlags.getInstance().spriteIndices = new int[objects.length];
            for (int i = 0; i < objects.length; i++) {
                // After the four leading shorts, each value is cut to a byte; a row of exactly
                // four shorts gives empty data, and 200 becomes -56.
                byte[] data = new byte[objects[i].length - 4];
                for (int j = 0; j < data.length; j++) {
                    data[j] = (byte) objects[i][j + 4];
                }
                Sprite object = Sprite.create(objects[i][0], ImageLoader.load("/o/" + objects[i][1]));
                object.load(new short[] {objects[i][2], objects[i][3]}, data);
                RenderFlags.sprites[i] = object;
                // Draw order: from the top of the map down, so nearer objects cover farther ones.
                int k = i;
                // Insertion by y: earlier objects with a greater y shift one place right, and
                // equal y keeps load order. Objects at y 50 then 20 give spriteIndices {1, 0}.
                for (; k > 0 && RenderFlags.sprites[RenderFlags.getInstance().spriteIndices[k - 1]].y > object.y; k--) {
                    RenderFlags.getInstance().spriteIndices[k] = RenderFlags.getInstance().spriteIndices[k - 1];
                }
                RenderFlags.getInstance().spriteIndices[k] = i;
            }
            // Slot 0 is the hero, so actor row i of the file lands at index i + 1.
            RenderFlags.actorCount = actors.length + 1;
            RenderFlags.actors = new GameLayer[actors.length + 1];
            RenderFlags.actors[0] = Game.player;
            for (int i = 0; i < actors.length; i++) {
                RenderFlags.actors[i + 1] = new PlayerSprite(actors[i]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void enterMap(int map, int x, int y) {
        mapId = map;
        reload();
        // The given position replaces the start point reload set.
        Game.player.setOrigin(x, y);
    }

    public static boolean hasSave() {
        return slotSummaries[saveSlot][0] != 0;
    }

    private static String storeName(int slot) {
        return slot == 0 ? "qh_1" : "qh_2";
    }

    /**
     * The one save routine: op 1 saves the game in the slot, op 2 loads the game saved there.
     */
    public final boolean saveOrLoad(int slot, int op) {
        // Any op other than 1 takes the load path.
        if (op == 1) {
            return save(storeName(slot));
        }
        try {
            RecordStore store = RecordStore.openRecordStore(storeName(slot), false);
            // getRecord returns a copy of the bytes, so the store can close before they are
            // parsed.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            store.closeRecordStore();
            Game.getInstance();
            Game.level = in.readShort();
            Game.gold = in.readInt();
            Game.exp = in.readInt();
            Game.energy = in.readInt();
            // mapId must be set before reload, and the saved position is applied after it, since
            // reload puts the hero at the map's start.
            mapId = in.readShort();
            reload();
            Game.player.setOrigin(in.readShort(), in.readShort());
            Game.player.hp = in.readInt();
            short[][] records = ResourceReader.readTable(in);
            for (int i = 0; i < records.length; i++) {
                // Only as many equipment rows as were saved are replaced; later rows keep their
                // values.
                Game.equipment[i] = records[i];
            }
            for (int t = 0; t < Game.inventory.length; t++) {
                Game.inventory[t] = ResourceReader.readTable(in);
            }
            Game.quickSlots = ResourceReader.readTable(in);
            // Fills skillLevels completely, so the record must hold exactly skillLevels.length
            // bytes here.
            in.readFully(Game.skillLevels);
            for (int i = 0; i < variables.length; i++) {
                variables[i] = in.readInt();
            }
            for (int i = 0; i < chestOpened.length; i++) {
                chestOpened[i] = in.readBoolean();
            }
            for (int i = 0; i < flags.length; i++) {
                flags[i] = in.readBoolean();
            }
            // Set only after every field is read; when a read fails, the slot stays as it was,
            // though fields read earlier keep their new values.
            saveSlot = slot;
            GameData.loadWeaponTable();
            Game.getPlayer();
            Game.getInstance().resetSession();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public final boolean save(String name) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // This order is the record layout; the load branch of saveOrLoad and readSlotSummaries
            // must change with it.
            out.writeShort(Game.level);
            out.writeInt(Game.gold);
            out.writeInt(Game.exp);
            out.writeInt(Game.energy);
            out.writeShort(mapId);
            // Coordinates are written as shorts, matching the two readShort calls of the load.
            out.writeShort(Game.player.x);
            out.writeShort(Game.player.y);
            out.writeInt(Game.player.hp);
            writeRecords(out, Game.equipment);
            for (int t = 0; t < Game.inventory.length; t++) {
                writeRecords(out, Game.inventory[t]);
            }
            writeRecords(out, Game.quickSlots);
            out.write(Game.skillLevels);
            for (int i = 0; i < variables.length; i++) {
                out.writeInt(variables[i]);
            }
            for (int i = 0; i < chestOpened.length; i++) {
                out.writeBoolean(chestOpened[i]);
            }
            for (int i = 0; i < flags.length; i++) {
                out.writeBoolean(flags[i]);
            }
            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(name, true);
            // The game is always record 1: the first save adds it to the new store, later saves
            // overwrite it.
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
            // Refreshes the summaries so hasSave sees the slot just written.
            readSlotSummaries();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static void writeRecords(DataOutputStream out, short[][] records) throws java.io.IOException {
        // A row count, then each row's length and shorts: {{5, 6}} becomes the shorts 1, 2, 5, 6;
        // the load reads these with ResourceReader.readTable.
        out.writeShort(records.length);
        for (int i = 0; i < records.length; i++) {
            out.writeShort(records[i].length);
            for (int j = 0; j < records[i].length; j++) {
                out.writeShort(records[i][j]);
            }
        }
    }

    private static short[][] readRecords(DataInputStream in) throws java.io.IOException {
        return ResourceReader.readTable(in);
    }

    /**
     * The slot summaries: {saved, map, level}.
     */
    private static void readSlotSummaries() {
        for (int slot = 0; slot < 2; slot++) {
            // A fresh zero row per slot, so a slot whose store is missing or unreadable counts as
            // unsaved.
            slotSummaries[slot] = new short[3];
            try {
                RecordStore store = RecordStore.openRecordStore(storeName(slot), false);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                store.closeRecordStore();
                // Level is the record's first short; the 12 skipped bytes are gold, exp and
                // energy, three ints, which leaves the map id next.
                slotSummaries[slot][2] = in.readShort();
                in.skipBytes(12);
                slotSummaries[slot][1] = in.readShort();
                // Marked saved only after both reads succeed.
                slotSummaries[slot][0] = 1;
            } catch (Exception e) {
                // no game saved in this slot
            }
        }
    }
}
