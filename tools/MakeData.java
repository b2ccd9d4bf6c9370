/*
 * Generates every resource file the game loads: PNG images, binary tables, MIDI tunes and a packed
 * bitmap font, all under one output folder. main runs a fixed sequence of generators. Each one
 * builds its data in arrays and hands them to a few shared writers that emit big-endian shorts,
 * bytes and ints through DataOutputStream, so the order of writer calls fixes each file's layout.
 * Labels become indices into a shared glyph map as they are written. font() reads that map only at
 * the end, so it must run after every label has been made. Image drawing goes through shared
 * helpers for antialiased graphics, centred text and a simple standing figure.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * Writes the game's resources into src/main/resources: placeholder art, the bitmap font of the
 * labels, the tables, the maps, the scripts and the music. Run from the project folder with
 * `java tools/MakeData.java`. Tables are written as the game reads them: a short count, then each
 * row as a short length and its values.
 */
public class MakeData {
    /**
     * Root prefix joined to every resource path. The paths passed around start with a slash, so
     * "/d/i.hy" ends up as src/main/resources/d/i.hy, relative to the folder the tool is run from.
     */
    static final String OUT = "src/main/resources";
    /**
     * Maps each char used in a label to its glyph index, filled by label() in first-seen order.
     * LinkedHashMap keeps insertion order, which is the order font() writes glyphs, so index n is
     * the n-th glyph in the font file.
     */
    static final Map<Character, Integer> glyphs = new LinkedHashMap<>();
    /**
     * Set once in main and then used by text() and font(); neither can run before main has loaded
     * it.
     */
    static Font cjk;

    public static void main(String[] args) throws Exception {
        // createFont throws if the file is missing or is not a TrueType font, which ends the run
        // before any resource is written.
        cjk = Font.createFont(Font.TRUETYPE_FONT, new File("/usr/share/fonts/truetype/droid/DroidSansFallbackFull.ttf"));
        splash();
        ui();
        tables();
        maps();
        actors();
        scripts();
        music();
        // font() goes last because tables() is where labels fill the glyph map. Running it earlier
        // would leave out the chars added later, and their indices would point past the end of the
        // font data.
        font();
    }

    // ---------------------------------------------------------------- writers

    static DataOutputStream out(String path) throws IOException {
        // FileOutputStream truncates an existing file, so each run rewrites its resources from
        // scratch. The caller owns the returned stream and must close it.
        File f = new File(OUT + path);
        // The result of mkdirs is ignored; if the folder cannot be made, the FileOutputStream
        // constructor fails instead.
        f.getParentFile().mkdirs();
        return new DataOutputStream(new FileOutputStream(f));
    }

    /**
     * Layout: a short row count, then for each row a short length and that many shorts, all
     * big-endian. Example: {{0, 1}, {2, 1}} becomes 00 02, 00 02 00 00 00 01, 00 02 00 02 00 01.
     * An empty outer array writes only 00 00.
     */
    static void table(DataOutputStream o, short[][] rows) throws IOException {
        o.writeShort(rows.length);
        for (short[] r : rows) {
            o.writeShort(r.length);
            for (short v : r) o.writeShort(v);
        }
    }

    /**
     * Int rows are narrowed to shorts first, so each value must fit in -32768..32767. Larger
     * values wrap without warning: 70000 would be written as 4464.
     */
    static void table(DataOutputStream o, int[][] rows) throws IOException {
        table(o, shorts(rows));
    }

    /**
     * Keeps the ragged shape, giving each output row the length of its input row.
     */
    static short[][] shorts(int[][] rows) {
        short[][] s = new short[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            s[i] = new short[rows[i].length];
            for (int j = 0; j < rows[i].length; j++) s[i][j] = (short) rows[i][j];
        }
        return s;
    }

    /**
     * Same shape as table(), but each value is one byte, so only its low 8 bits survive. -1 goes
     * out as 0xFF, -44 as 0xD4, and 300 would become 44. The count and the row lengths are still
     * shorts.
     */
    static void bytes(DataOutputStream o, int[][] rows) throws IOException {
        o.writeShort(rows.length);
        for (int[] r : rows) {
            o.writeShort(r.length);
            for (int v : r) o.writeByte(v);
        }
    }

    /**
     * A list of byte tables: a short count, then each inner table in full, exactly as bytes()
     * writes it.
     */
    static void bytes3(DataOutputStream o, int[][][] t) throws IOException {
        o.writeShort(t.length);
        for (int[][] r : t) bytes(o, r);
    }

    /**
     * The short counterpart of bytes3: a short count, then each inner table as table() writes it.
     */
    static void tables3(DataOutputStream o, short[][][] t) throws IOException {
        o.writeShort(t.length);
        for (short[][] r : t) table(o, r);
    }

    /**
     * Unlike the .hy files, the path gets no extension, so PNG data lands under names such as
     * /u/ut.
     */
    static void png(String path, BufferedImage img) throws IOException {
        File f = new File(OUT + path);
        f.getParentFile().mkdirs();
        ImageIO.write(img, "png", f);
    }

    /** A label: its chars as indices into the bitmap font, which is made of every label's chars. */
    static short[] label(String s) {
        // Each char gets the next free index the first time it is seen and keeps it afterwards.
        // ui() writes no labels, so the first labels written, "木剑" and "铁剑" in tables(), become
        // {0, 1} and {2, 1}: the shared char maps to 1 both times. The cast to short would wrap
        // once there are more than 32767 distinct chars.
        short[] r = new short[s.length()];
        for (int i = 0; i < s.length(); i++) {
            r[i] = (short) (int) glyphs.computeIfAbsent(s.charAt(i), c -> glyphs.size());
        }
        return r;
    }

    /**
     * All labels share one glyph map, so the order of calls across the whole run decides the
     * indices.
     */
    static short[][] labels(String... s) {
        short[][] r = new short[s.length][];
        for (int i = 0; i < s.length; i++) r[i] = label(s[i]);
        return r;
    }

    /** A text: its chars as shorts. */
    static short[][] texts(String... s) {
        // No glyph index is involved here: each UTF-16 code unit is stored as its own value. Chars
        // above 0x7FFF come out as negative shorts, and none of these chars enter the glyph map or
        // the bitmap font.
        short[][] r = new short[s.length][];
        for (int i = 0; i < s.length; i++) {
            r[i] = new short[s[i].length()];
            for (int j = 0; j < s[i].length(); j++) r[i][j] = (short) s[i].charAt(j);
        }
        return r;
    }

    // ---------------------------------------------------------------- drawing

    static BufferedImage image(int w, int h) {
        // ARGB, so areas left unpainted stay fully transparent in the PNG.
        return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    }

    static Graphics2D gfx(BufferedImage img) {
        // Both hints are set on every image drawn through here; font() builds its own Graphics2D
        // without them.
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        return g;
    }

    static void text(Graphics2D g, String s, int size, Color c, int cx, int y) {
        // The font must be set before measuring, because getFontMetrics reads the current font. cx
        // is the horizontal centre and y the baseline: a 40 px wide string with cx 60 starts at x
        // 40.
        g.setFont(cjk.deriveFont(Font.BOLD, size));
        g.setColor(c);
        g.drawString(s, cx - g.getFontMetrics().stringWidth(s) / 2, y);
    }

    static BufferedImage panel(int w, int h, Color fill, Color edge, String s, int size) {
        BufferedImage img = image(w, h);
        Graphics2D g = gfx(img);
        g.setColor(fill);
        g.fillRoundRect(0, 0, w, h, 10, 10);
        g.setColor(edge);
        g.setStroke(new BasicStroke(3));
        // The 3 px stroke is centred on the outline, so the 1 px inset and 3 px shrink keep the
        // edge inside the image.
        g.drawRoundRect(1, 1, w - 3, h - 3, 10, 10);
        // A baseline at h/2 + size/3 puts the caption near the vertical middle: h 40 and size 12
        // give baseline 24. A null caption leaves the box plain.
        if (s != null) text(g, s, size, Color.WHITE, w / 2, h / 2 + size / 3);
        return img;
    }

    /** A simple standing figure: head, body, legs. */
    static void figure(Graphics2D g, int x, int y, Color body, Color head, int facing, int step) {
        // The figure fits in 24 x 32 from (x, y): a 12 px head at the top, the body from y+11 to
        // y+24, and legs below it down to y+32.
        g.setColor(head);
        g.fillOval(x + 6, y, 12, 12);
        g.setColor(body);
        g.fillRoundRect(x + 4, y + 11, 16, 13, 4, 4);
        g.setColor(body.darker());
        // step picks which leg is one pixel shorter. Step 0 gives the left leg 8 px and the right
        // 7, step 1 the reverse; only 0 and 1 keep both lengths at 7 or 8.
        g.fillRect(x + 6, y + 24, 4, 8 - step);
        g.fillRect(x + 14, y + 24, 4, 8 - (1 - step));
        g.setColor(Color.BLACK);
        // Any facing other than 1 or 3, such as the 0 used for the back view, draws no eyes.
        if (facing == 1) { // front: eyes
            g.fillRect(x + 9, y + 4, 2, 2);
            g.fillRect(x + 13, y + 4, 2, 2);
        } else if (facing == 3) { // side: one eye
            g.fillRect(x + 15, y + 4, 2, 2);
        }
    }

    // ---------------------------------------------------------------- splash

    /** The logos, the title image, the loading image and the cover: blank placeholders. */
    static void splash() throws IOException {
        // Each placeholder is a single solid colour at the given size.
        png("/l/l0", blank(160, 80, 0x2060C0));
        png("/l/l1", blank(180, 60, 0xF0C040));
        png("/l/l", blank(220, 120, 0xE03020));
        png("/l/c", blank(120, 24, 0x808080));
        png("/l/cv", blank(240, 320, 0x203050));
    }

    static BufferedImage blank(int w, int h, int rgb) {
        // new Color(int) is opaque, so the image is filled with no transparent pixels left.
        BufferedImage img = image(w, h);
        Graphics2D g = gfx(img);
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        return img;
    }

    // ---------------------------------------------------------------- ui images

    /** An atlas: one frame a rectangle, one part; frames are packed in rows within 256 px. */
    static void atlas(String path, int[][] frames, java.util.function.BiConsumer<Graphics2D, int[]> paint, int[][][] sequences, short[][] boxes) throws IOException {
        // Shelf packing: frames go left to right in the given order and wrap to a new row when the
        // next one would pass 256 px; each row is as tall as its tallest frame. Example: twenty 32
        // x 32 frames fit eight to a row, so frame 8 wraps to y 32 and the atlas is 256 x 96.
        int x = 0, y = 0, rowH = 0;
        int[][] rects = new int[frames.length][];
        for (int i = 0; i < frames.length; i++) {
            int w = frames[i][0], h = frames[i][1];
            if (x + w > 256) { x = 0; y += rowH; rowH = 0; }
            // Rects are stored height first, as {h, w, x, y}, the order the .hy file carries.
            // Later code reads [1] for the width and [0] for the height.
            rects[i] = new int[] {h, w, x, y};
            x += w;
            rowH = Math.max(rowH, h);
        }
        // The image height is the last row's top plus its height, so no space is left below it.
        BufferedImage img = image(256, y + rowH);
        Graphics2D g = gfx(img);
        for (int i = 0; i < frames.length; i++) {
            // create() with a rectangle translates to the cell corner and clips to the cell. Each
            // paint call therefore draws from (0, 0) and cannot spill into its neighbours. The
            // paint receives {frame index, width, height}.
            Graphics2D cell = (Graphics2D) g.create(rects[i][2], rects[i][3], rects[i][1], rects[i][0]);
            paint.accept(cell, new int[] {i, rects[i][1], rects[i][0]});
        }
        png(path, img);
        int[][][] parts = new int[frames.length][][];
        // Every frame becomes one part, which draws atlas rect i with flag 0 at the frame's own
        // {dx, dy} offset.
        for (int i = 0; i < frames.length; i++) parts[i] = new int[][] {{i, 0, frames[i][2], frames[i][3]}};
        // The .hy file beside the PNG holds the rects, then the parts, then the sequences, then
        // the boxes, and a reader must take them in that order.
        DataOutputStream o = out(path + ".hy");
        bytes(o, rects);
        bytes3(o, parts);
        o.writeShort(sequences.length);
        // Only the first row of each sequence is written: a short length, then its frame numbers
        // as bytes.
        for (int[][] s : sequences) { o.writeShort(s[0].length); for (int v : s[0]) o.writeByte(v); }
        table(o, boxes);
        o.close();
    }

    /** 3x5 digits 0-9 / + - x, a row of three bits a line, top line first. */
    static final int[] SMALL_DIGITS = {
            0b111101101101111, 0b010110010010111, 0b111001111100111, 0b111001111001111, 0b101101111001001,
            0b111100111001111, 0b111100111101111, 0b111001001010010, 0b111101111101111, 0b111101111001111,
            0b001001010100100, 0b000010111010000, 0b000000111000000, 0b000101010101000};

    /**
     * Colours picked by icon index. Items 2-7 use their own index; skills 11-13 use index minus 7,
     * that is, entries 4-6.
     */
    static final Color[] PALETTE = {
            new Color(0xC0A060), new Color(0x8090A0), new Color(0x60A060), new Color(0xA060C0),
            new Color(0x30A0E0), new Color(0xE04040), new Color(0xE0C040), new Color(0x40C0C0)
    };

    /**
     * Writes the menu atlas, item icons, effects, digit strips, map tiles, the intro picture,
     * portraits and map objects. Nothing here touches the glyph map.
     */
    static void ui() throws IOException {
        // frame sizes {w, h, dx, dy}; what each frame is for is in GameMenu.
        int[][] ut = new int[34][];
        // Every frame starts as an 8 x 8 square anchored at its centre (-4, -4); the lines below
        // replace the frames that need another size or anchor.
        for (int i = 0; i < ut.length; i++) ut[i] = new int[] {8, 8, -4, -4};
        ut[3] = new int[] {34, 20, 0, 0};      // tab
        ut[4] = new int[] {36, 16, 0, 0};      // category highlight
        ut[5] = new int[] {32, 14, 0, 0};      // option mark
        ut[7] = new int[] {6, 12, 0, 0};       // scroll thumb
        ut[9] = new int[] {10, 10, 0, 0};      // skill level pip
        ut[12] = new int[] {6, 6, -6, -6};     // panel corners
        ut[13] = new int[] {6, 6, 0, -6};
        ut[14] = new int[] {6, 6, -6, 0};
        ut[15] = new int[] {6, 6, 0, 0};
        ut[22] = new int[] {70, 40, 0, 0};     // status bars: their frame, then hp, energy, experience
        ut[23] = new int[] {70, 8, 0, 0};
        ut[24] = new int[] {70, 8, 0, 16};
        ut[25] = new int[] {70, 8, 0, 32};
        ut[26] = new int[] {6, 6, 0, -5};
        ut[27] = new int[] {6, 6, -5, -5};
        ut[28] = new int[] {12, 8, 0, 0};      // scroll arrows
        ut[29] = new int[] {12, 8, 0, 0};
        ut[30] = new int[] {8, 10, 0, 0};      // scroll thumb
        ut[31] = new int[] {22, 20, 0, 0};     // cursor box
        ut[32] = new int[] {130, 22, -65, -11}; // menu bar, selected
        ut[33] = new int[] {130, 22, -65, -11}; // menu bar
        atlas("/u/ut", ut, (g, f) -> {
            // f is the array atlas() passes in: frame index, width, height.
            int i = f[0], w = f[1], h = f[2];
            if (i == 31) {
                g.setColor(Color.WHITE);
                g.drawRect(0, 0, w - 1, h - 1);
                // Two nested 1 px rectangles give the cursor box a 2 px border.
                g.drawRect(1, 1, w - 3, h - 3);
            } else if (i == 22) {
                g.setColor(Color.DARK_GRAY);
                // The outlines sit at y 0, 16 and 32, the same values frames 23-25 carry as dy, so
                // each bar lines up with its outline when drawn at the same point.
                for (int b = 0; b < 3; b++) g.drawRect(0, b * 16, w - 1, 7);
            } else if (i >= 23 && i <= 25) {
                g.setColor(i == 23 ? new Color(0xE03030) : i == 24 ? new Color(0x3070F0) : new Color(0x40C040));
                g.fillRect(0, 0, w, h);
            } else if (i == 32 || i == 33) {
                g.setColor(i == 32 ? new Color(0xC05020) : new Color(0x503020));
                g.fillRoundRect(0, 0, w, h, 8, 8);
                g.setColor(new Color(0xF0D090));
                g.drawRoundRect(0, 0, w - 1, h - 1, 8, 8);
            } else {
                // Frames with no branch of their own, including the default 8 x 8 ones, get a
                // plain fill: brown for 3, blue for 4, gold for the rest.
                g.setColor(i == 3 ? new Color(0x905020) : i == 4 ? new Color(0x306080) : new Color(0xD0A050));
                g.fillRect(0, 0, w, h);
            }
        }, new int[][][] {{{0}}}, new short[][] {{0, 0, 0, 0, 0, 0, 0, 0}});

        // item and skill icons: 0-10 items, 11-13 skills, 14 gold (the last frame)
        int[][] icons = new int[15][];
        // Fifteen 16 x 16 icons anchored at their centre fit in one atlas row of 240 px.
        for (int i = 0; i < icons.length; i++) icons[i] = new int[] {16, 16, -8, -8};
        atlas("/u/p", icons, (g, f) -> {
            int i = f[0];
            g.setColor(new Color(0x202020));
            g.fillRect(0, 0, 16, 16);
            // Each range test relies on the ones before it: i < 8 below means 2-7, because 0 and 1
            // were already taken here.
            if (i < 2) { // swords
                g.setColor(i == 0 ? new Color(0xA07040) : new Color(0xC0C0D0));
                g.setStroke(new BasicStroke(3));
                g.drawLine(3, 13, 13, 3);
            } else if (i < 8) { // armour, helmets, rings
                g.setColor(PALETTE[i]);
                // Icons 2-3 are filled rectangles, 4-5 half discs and 6-7 ring outlines.
                if (i < 4) g.fillRect(3, 3, 10, 11);
                else if (i < 6) g.fillArc(2, 3, 12, 14, 0, 180);
                else g.drawOval(3, 3, 10, 10);
            } else if (i == 8) { // jade
                g.setColor(new Color(0x30C070));
                g.fillPolygon(new int[] {8, 14, 8, 2}, new int[] {1, 8, 15, 8}, 4);
            } else if (i < 11) { // potions
                g.setColor(i == 9 ? new Color(0xE04040) : new Color(0xFF80C0));
                g.fillOval(3, 5, 10, 10);
                g.fillRect(6, 1, 4, 5);
            } else if (i < 14) { // skills
                g.setColor(PALETTE[i - 7]);
                g.fillPolygon(new int[] {8, 10, 15, 11, 12, 8, 4, 5, 1, 6}, new int[] {1, 6, 6, 9, 15, 11, 15, 9, 6, 6}, 10);
            } else { // gold
                g.setColor(new Color(0xF0C020));
                g.fillOval(2, 2, 12, 12);
                g.setColor(new Color(0xA07010));
                g.drawOval(2, 2, 12, 12);
            }
        }, new int[][][] {{{0}}}, new short[][] {{0, 0, 0, 0, 0, 0, 0, 0}});

        // effects: sequence n = frames 4n..4n+3; 3 a potion, 4 a level gained
        int[][] fx = new int[20][];
        for (int i = 0; i < fx.length; i++) fx[i] = new int[] {32, 32, -16, -16};
        Color[] fxColors = {Color.WHITE, Color.ORANGE, Color.CYAN, new Color(0x40FF60), new Color(0xFFE040)};
        int[][][] fxSeq = new int[5][][];
        // Sequence s plays frames 4s to 4s+3 in order, so sequence 3 is frames 12-15.
        for (int s = 0; s < 5; s++) fxSeq[s] = new int[][] {{4 * s, 4 * s + 1, 4 * s + 2, 4 * s + 3}};
        short[][] fxBoxes = new short[20][];
        // All 20 frames share one box whose four ranges each span -16..16, the full 32 px cell
        // around the centre anchor.
        for (int i = 0; i < 20; i++) fxBoxes[i] = new short[] {-16, 16, -16, 16, -16, 16, -16, 16};
        atlas("/u/e", fx, (g, f) -> {
            int i = f[0];
            // i / 4 is the sequence a frame belongs to, so the four frames of a sequence share one
            // colour.
            g.setColor(fxColors[i / 4]);
            g.setStroke(new BasicStroke(2));
            // The radius grows 3 px a frame within a sequence: 4, 7, 10, 13. With the 3 px spokes,
            // the last frame reaches 16, the edge of the cell.
            int r = 4 + (i % 4) * 3;
            g.drawOval(16 - r, 16 - r, 2 * r, 2 * r);
            for (int k = 0; k < 8; k++) {
                // Eight spokes, one every 45 degrees, each running from radius r to r + 3.
                double a = Math.PI * k / 4;
                g.drawLine(16 + (int) (r * Math.cos(a)), 16 + (int) (r * Math.sin(a)), 16 + (int) ((r + 3) * Math.cos(a)), 16 + (int) ((r + 3) * Math.sin(a)));
            }
        }, fxSeq, fxBoxes);

        // digit strips: 0-9 / + - x, {stride, height} as ScreenRenderer.glyphSizes
        int[][] sizes = {{18, 22}, {6, 8}, {6, 7}, {12, 17}, {9, 12}, {5, 7}, {24, 31}};
        // One colour for each strip size, indexed by the same s as sizes.
        Color[] digitColors = {new Color(0xFFE080), Color.WHITE, new Color(0xC0E0FF), new Color(0xFFFFFF), new Color(0xFFD040), new Color(0xFFFFFF), new Color(0xFFE080)};
        String digits = "0123456789/+-x";
        for (int s = 0; s < sizes.length; s++) {
            int w = sizes[s][0], h = sizes[s][1];
            // One strip per size, holding the 14 glyphs of digits side by side at w px each, so
            // glyph i starts at x = i * w.
            BufferedImage img = image(w * digits.length(), h);
            Graphics2D g = gfx(img);
            g.setFont(new Font("DejaVu Sans", Font.BOLD, h - 2));
            for (int i = 0; i < digits.length(); i++) {
                String c = digits.substring(i, i + 1);
                // Only strips 1, 2 and 5 (8, 7 and 7 px high) take this branch. Their glyph is
                // always the 3 x 5 pattern, whatever w and h are.
                if (h < 10) { // small strips: a 3x5 pixel digit, outlined
                    for (int pass = 0; pass < 2; pass++) {
                        g.setColor(pass == 0 ? Color.BLACK : digitColors[s]);
                        for (int py = 0; py < 5; py++)
                            for (int px = 0; px < 3; px++)
                                if ((SMALL_DIGITS[i] >> (14 - py * 3 - px) & 1) != 0) {
                                    // Pass 0 stamps a black 3 x 3 block for each lit pixel. Pass 1
                                    // then colours the pixel at the block's centre, one right and
                                    // one down. Every coloured pixel ends up ringed in black, and
                                    // the glyph spans 5 x 7.
                                    if (pass == 0) g.fillRect(i * w + px, py, 3, 3);
                                    else g.fillRect(i * w + 1 + px, 1 + py, 1, 1);
                                }
                    }
                    continue;
                }
                g.setColor(Color.BLACK);
                // A black copy one pixel right and down is drawn first as a shadow, then the
                // coloured digit on top. The baseline sits h/8 (at least 1) above the bottom: for
                // h 22 it is at 20, and the shadow's at 21.
                g.drawString(c, i * w + (w - g.getFontMetrics().stringWidth(c)) / 2 + 1, h - Math.max(1, h / 8) + 1);
                g.setColor(digitColors[s]);
                g.drawString(c, i * w + (w - g.getFontMetrics().stringWidth(c)) / 2, h - Math.max(1, h / 8));
            }
            png("/u/n" + s, img);
        }

        // map tiles 16x16: 0 grass, 1 path, 2 flowers, 3 cave floor
        BufferedImage tiles = image(64, 16);
        // Four 16 px tiles side by side, so a tile's number times 16 is its x in the image,
        // matching the numbers used in maps().
        Graphics2D g = gfx(tiles);
        // Grass and flowers share one colour; tile 2 differs only by the yellow dot drawn after
        // the loop.
        Color[] tc = {new Color(0x4C8C3A), new Color(0xB89A62), new Color(0x4C8C3A), new Color(0x5A5060)};
        for (int t = 0; t < 4; t++) {
            g.setColor(tc[t]);
            g.fillRect(t * 16, 0, 16, 16);
            g.setColor(tc[t].darker());
            g.fillRect(t * 16 + 3, 4, 2, 2);
            g.fillRect(t * 16 + 11, 11, 2, 2);
        }
        g.setColor(Color.YELLOW);
        // x 38 lies inside the third tile (32-47), so the dot lands on tile 2 only.
        g.fillOval(32 + 6, 6, 4, 4);
        png("/u/tl", tiles);

        // the intro picture
        BufferedImage intro = image(240, 100);
        g = gfx(intro);
        g.setColor(new Color(0x402010));
        g.fillRect(0, 0, 240, 100);
        g.setColor(new Color(0xF0A030));
        g.fillOval(170, 15, 40, 40);
        g.setColor(new Color(0x201008));
        // A seven-point outline of hills, closed along the bottom edge of the picture.
        g.fillPolygon(new int[] {0, 60, 120, 180, 240, 240, 0}, new int[] {90, 40, 80, 50, 85, 100, 100}, 7);
        png("/u/tt0", intro);

        // portraits: one sequence, two frames (eyes open, shut); drawn above the dialog box
        for (int p = 1; p <= 2; p++) {
            // Two 64 x 80 frames sit side by side in one 128 px image: frame 0 at x 0, frame 1 at
            // x 64.
            BufferedImage face = image(128, 80);
            g = gfx(face);
            for (int f = 0; f < 2; f++) {
                g.setColor(p == 1 ? new Color(0x605040) : new Color(0x406080));
                g.fillRoundRect(f * 64 + 4, 40, 56, 40, 10, 10);
                g.setColor(new Color(0xF0C8A0));
                g.fillOval(f * 64 + 12, 6, 40, 44);
                g.setColor(p == 1 ? Color.LIGHT_GRAY : Color.BLACK);
                g.fillArc(f * 64 + 10, 2, 44, 24, 0, 180);
                g.setColor(Color.BLACK);
                // Frame 0 has open eyes drawn as dots and frame 1 shut eyes drawn as lines; the
                // rest of the face is the same in both.
                if (f == 0) {
                    g.fillOval(f * 64 + 22, 24, 5, 5);
                    g.fillOval(f * 64 + 37, 24, 5, 5);
                } else {
                    g.drawLine(f * 64 + 22, 27, f * 64 + 27, 27);
                    g.drawLine(f * 64 + 37, 27, f * 64 + 42, 27);
                }
                g.drawArc(f * 64 + 26, 34, 12, 6, 180, 180);
            }
            png("/f/" + p, face);
            DataOutputStream o = out("/f/" + p + ".hy");
            // Rects in the atlas order {h, w, x, y}: both are 80 high and 64 wide, at x 0 and x
            // 64.
            bytes(o, new int[][] {{80, 64, 0, 0}, {80, 64, 64, 0}});
            // Portrait 2 is shifted left by its full width. Both use dy -80, so the image's bottom
            // edge sits on the anchor.
            int dx = p == 1 ? 0 : -64;
            bytes3(o, new int[][][] {{{0, 0, dx, -80}}, {{1, 0, dx, -80}}});
            o.writeShort(1);
            o.writeShort(12);
            // One sequence of 12 steps: frame 0 eleven times, then frame 1 once, so the eyes are
            // shut for one step in twelve.
            for (int k = 0; k < 12; k++) o.writeByte(k < 11 ? 0 : 1);
            table(o, new int[][] {{0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0}});
            o.close();
        }

        // map objects: 0 chest, 1 person, 2 portal, 3 person in blue, 4 person in green
        mapObject(0, 24, 20, g2 -> {
            g2.setColor(new Color(0x8A5A20));
            g2.fillRect(0, 4, 24, 16);
            g2.setColor(new Color(0xF0C040));
            g2.fillRect(0, 9, 24, 3);
            g2.fillRect(10, 8, 4, 6);
        }, new short[] {-16, 2, -14, 14});
        // Indexed by object id. Only ids 1, 3 and 4 are drawn as figures, so the nulls at 0 and 2
        // are never read.
        Color[] coats = {null, new Color(0xA03030), null, new Color(0x3060C0), new Color(0x30A050)};
        for (int k : new int[] {1, 3, 4}) {
            Color coat = coats[k];
            mapObject(k, 24, 32, g2 -> figure(g2, 0, 0, coat, new Color(0xF0C8A0), 1, 0), new short[] {-16, 2, -12, 12});
        }
        mapObject(2, 32, 16, g2 -> {
            g2.setColor(new Color(0x8040FF));
            g2.fillOval(0, 0, 32, 16);
            g2.setColor(new Color(0xE0C0FF));
            g2.fillOval(6, 3, 20, 10);
        }, new short[] {-8, 8, -16, 16});
    }

    static void mapObject(int id, int w, int h, java.util.function.Consumer<Graphics2D> paint, short[] box) throws IOException {
        // Writes one PNG and a .hy file with the same layout as atlas(): one rect, one part, one
        // sequence and one box.
        BufferedImage img = image(w, h);
        paint.accept(gfx(img));
        png("/o/" + id, img);
        DataOutputStream o = out("/o/" + id + ".hy");
        bytes(o, new int[][] {{h, w, 0, 0}});
        // A part offset of (-w/2, -h) puts the anchor at the bottom centre, so the 24 x 20 chest
        // is drawn from (-12, -20).
        bytes3(o, new int[][][] {{{0, 0, -w / 2, -h}}});
        // bytes() with {{0}} writes a count of 1, a length of 1 and frame 0, the same bytes
        // atlas() writes for a single one-frame sequence.
        bytes(o, new int[][] {{0}});
        // The four-value box is written twice to fill the eight values each box row holds.
        table(o, new short[][] {{box[0], box[1], box[2], box[3], box[0], box[1], box[2], box[3]}});
        o.close();
    }

    // ---------------------------------------------------------------- actors

    /**
     * Frames of an actor: sequence action*4+direction (directions 0 up, 1 down, 2 left, 3
     * right; actions 0 stand, 1 walk, 2 strike). Body images by direction: front, back, side.
     */
    static void actors() throws IOException {
        // the hero: images 0 front, 1 back, 2 side, 3 weapon (w), 4 swing (e), as Assets.init names them
        heroImages("/n/hero", new Color(0x3050C0));
        // Two 6 x 26 weapon images, brown and grey, each with a 6 px grip at the bottom.
        for (int w = 0; w < 2; w++) {
            BufferedImage weapon = image(6, 26);
            Graphics2D g = gfx(weapon);
            g.setColor(w == 0 ? new Color(0xA07040) : new Color(0xD0D0E0));
            g.fillRect(1, 0, 4, 20);
            g.setColor(new Color(0x604020));
            g.fillRect(0, 20, 6, 6);
            png("/w" + w, weapon);
        }
        BufferedImage swing = image(28, 28);
        Graphics2D g = gfx(swing);
        // A translucent pale arc, the upper half of a 24 px circle.
        g.setColor(new Color(255, 255, 200, 200));
        g.setStroke(new BasicStroke(3));
        g.drawArc(2, 2, 24, 24, 0, 180);
        png("/e0", swing);

        List<int[][]> entries = new ArrayList<>();
        List<short[]> rows = new ArrayList<>();
        List<short[]> boxes = new ArrayList<>();
        // Indexed by direction. Up uses image 1 (back), down image 0 (front), and left and right
        // image 2 (side); only left is mirrored.
        int[] body = {1, 0, 2, 2};
        int[] flip = {0, 0, 1, 0};
        // where the weapon and the swing go for each direction, and the reach of a blow
        int[][] weaponAt = {{9, -44}, {9, -14}, {-22, -26}, {16, -26}};
        // The last four box values of a strike, one row per direction; the other frames repeat the
        // body range there instead.
        int[][] reach = {{-44, 0, -12, 12}, {-10, 24, -12, 12}, {-20, 4, -40, 8}, {-20, 4, -8, 40}};
        // Twelve sequences are made in the order action * 4 + direction, so an index into the row
        // list is the sequence number. Entries grow by 1, 2 and 1 per direction for stand, walk
        // and strike, 16 in all.
        for (int action = 0; action < 3; action++) {
            for (int d = 0; d < 4; d++) {
                int count = action == 0 ? 1 : action == 1 ? 2 : 3;
                short[] seq = new short[2];
                seq[0] = (short) (action == 2 ? 1 : count);
                int first = entries.size();
                for (int f = 0; f < (action == 2 ? 1 : count); f++) {
                    // The second walk frame raises the body by one pixel.
                    int bob = action == 1 && f == 1 ? 1 : 0;
                    if (action == 2) {
                        // A strike entry has three parts {image, flag, dx, dy}: the body, weapon
                        // image 3 placed 10 px below weaponAt, and swing image 4 placed 10 px left
                        // of it. The weapon's flag depends on the direction.
                        entries.add(new int[][] {{body[d], flip[d], -12, -32}, {3, d == 2 ? 7 : d == 3 ? 4 : 0, weaponAt[d][0], weaponAt[d][1] + 10}, {4, flip[d], weaponAt[d][0] - 10, weaponAt[d][1]}});
                        boxes.add(new short[] {-10, 0, -8, 8, (short) reach[d][0], (short) reach[d][1], (short) reach[d][2], (short) reach[d][3]});
                    } else {
                        entries.add(new int[][] {{body[d], flip[d], -12, -32 - bob}});
                        boxes.add(new short[] {-10, 0, -8, 8, -10, 0, -8, 8});
                    }
                }
                // run-length row: counts then values
                if (action == 2) {
                    // Worked numbers: stand entries are 0-3, walk entries 4-11 and strike entries
                    // 12-15. Walking down (sequence 5) starts at entry 6 and gives {3, 3, 6, 7};
                    // striking up starts at 12 and gives {4, 12}.
                    rows.add(new short[] {4, (short) first});
                } else if (count == 1) {
                    rows.add(new short[] {1, (short) first});
                } else {
                    rows.add(new short[] {3, 3, (short) first, (short) (first + 1)});
                }
            }
        }
        DataOutputStream o = out("/n/hero.hy");
        // This is not the bytes3 layout. Each entry is a byte part count followed by four bytes
        // per part with no per-part length, so negative offsets such as -32 go out as one byte
        // each.
        o.writeShort(entries.size());
        for (int[][] e : entries) {
            o.writeByte(e.length);
            for (int[] r : e) for (int v : r) o.writeByte(v);
        }
        // The same layout table(o, rows) would write, spelled out from the list.
        o.writeShort(rows.size());
        for (short[] r : rows) {
            o.writeShort(r.length);
            for (short v : r) o.writeShort(v);
        }
        table(o, boxes.toArray(new short[0][]));
        o.close();

        // other actors: 0 an enemy, 1 a person who walks (one image each, side view mirrored)
        actorFrames(0, new Color(0x803080), new Color(0x90D070));
        actorFrames(1, new Color(0xC08030), new Color(0xF0C8A0));
    }

    static void heroImages(String path, Color coat) throws IOException {
        // v 0 is the front with eyes, 1 the back with a dark head and no eyes, 2 the side with one
        // eye. The files are the path itself, path + "b" and path + "s".
        for (int v = 0; v < 3; v++) {
            BufferedImage img = image(24, 32);
            figure(gfx(img), 0, 0, coat, v == 1 ? new Color(0x302010) : new Color(0xF0C8A0), v == 0 ? 1 : v == 2 ? 3 : 0, 0);
            png(path + (v == 0 ? "" : v == 1 ? "b" : "s"), img);
        }
    }

    static void actorFrames(int kind, Color coat, Color head) throws IOException {
        BufferedImage img = image(24, 32);
        // Only a front-facing image is made. Every direction reuses image 0, mirrored for left.
        figure(gfx(img), 0, 0, coat, head, 1, 0);
        png("/n/a" + kind, img);
        int[][][] entries = new int[12][][];
        short[][] rows = new short[12][];
        short[][] boxes = new short[12][];
        for (int s = 0; s < 12; s++) {
            int action = s / 4, d = s % 4;
            // Walking up and left raises the body one pixel; every other sequence keeps it at -32.
            entries[s] = new int[][] {{0, d == 2 ? 1 : 0, -12, -32 - (action == 1 && d % 2 == 0 ? 1 : 0)}};
            // Each row names a single entry, its own index, so sequence s shows entry s.
            rows[s] = new short[] {(short) s};
            // Strikes get a wider reach in the last four values; the other sequences repeat the
            // body range.
            boxes[s] = action == 2 ? new short[] {-10, 0, -8, 8, -24, 10, -24, 24} : new short[] {-10, 0, -8, 8, -10, 0, -8, 8};
        }
        DataOutputStream o = out("/n/a" + kind + ".hy");
        // Unlike hero.hy, entries go through bytes3, so every part carries a short length.
        bytes3(o, entries);
        table(o, rows);
        table(o, boxes);
        o.close();
    }

    // ---------------------------------------------------------------- tables

    static void tables() throws IOException {
        // /d/init.hy: level, gold, equipment, items, quick slots
        DataOutputStream o = out("/d/init.hy");
        // Layout: a short level, an int of gold, then three lists each led by a byte count.
        // Equipment and slots are pairs of shorts and items are triples, and a reader must take
        // these widths in exactly this order.
        o.writeShort(1);
        o.writeInt(500);
        int[][] equip = {{1, 0}, {2, 0}};
        o.writeByte(equip.length);
        for (int[] e : equip) { o.writeShort(e[0]); o.writeShort(e[1]); }
        int[][] items = {{5, 1, 3}, {5, 2, 1}, {5, 0, 12}, {1, 1, 1}, {3, 0, 1}, {4, 0, 1}};
        o.writeByte(items.length);
        for (int[] e : items) for (int v : e) o.writeShort(v);
        int[][] slots = {{5, 1}, {8, 0}};
        o.writeByte(slots.length);
        for (int[] e : slots) { o.writeShort(e[0]); o.writeShort(e[1]); }
        o.close();

        // /d/i.hy: for types 1-5 the names, then the stats:
        // {icon, level, price, colour, pairs, (stat, amount)...}; type 5 has its kind before the pairs
        o = out("/d/i.hy");
        // Each item type is two tables back to back, names then stats, for types 1 to 5 in order.
        table(o, labels("木剑", "铁剑"));
        // Worked row {1, 3, 40, 1, 2, 8, 15, 11, 3}: icon 1, level 3, price 40, colour 1, then 2
        // pairs, (8, 15) and (11, 3). The icon values index the /u/p atlas.
        table(o, new int[][] {{0, 1, 10, 0, 1, 8, 8}, {1, 3, 40, 1, 2, 8, 15, 11, 3}});
        table(o, labels("布衣", "皮甲"));
        table(o, new int[][] {{2, 1, 8, 0, 1, 10, 3}, {3, 2, 30, 1, 2, 10, 6, 7, 20}});
        table(o, labels("布帽", "铁盔"));
        table(o, new int[][] {{4, 1, 6, 0, 1, 10, 1}, {5, 4, 50, 2, 1, 7, 30}});
        table(o, labels("铜戒", "玉佩"));
        table(o, new int[][] {{6, 1, 12, 0, 1, 11, 2}, {7, 5, 80, 3, 2, 8, 5, 11, 5}});
        table(o, labels("翡翠", "小还丹", "大还丹"));
        // With the kind inserted, {9, 1, 3, 0, 0, 1, 16, 50} reads icon 9, level 1, price 3,
        // colour 0, kind 0 and one pair (16, 50). {8, 1, 5, 4, 2, 0} has kind 2 and no pairs.
        table(o, new int[][] {{8, 1, 5, 4, 2, 0}, {9, 1, 3, 0, 0, 1, 16, 50}, {10, 1, 10, 1, 0, 1, 16, 150}});
        o.close();

        // /d/we.hy: weapon id -> {weapon image, swing image, move script}
        o = out("/d/we.hy");
        // The two weapons differ only in their weapon image, 0 or 1. Both share swing image 0 and
        // move script 1, the sword script written by scripts().
        bytes(o, new int[][] {{0, 0, 1}, {1, 0, 1}});
        o.close();

        // /d/es.hy: paths {direction, speed, frames}
        o = out("/d/es.hy");
        // One path of four legs, all at speed 1: right 30, down 20, left 30, up 20. Opposite legs
        // cancel, so the walker ends where it started.
        bytes3(o, new int[][][] {{{3, 1, 30}, {1, 1, 20}, {2, 1, 30}, {0, 1, 20}}});
        o.close();

        // /s/nh.hy: portraits {speaker, expression, portrait, side}
        o = out("/s/nh.hy");
        // Speaker 1 uses portrait 1 on side 0 and speaker 2 uses portrait 2 on side 1, both with
        // expression 0.
        bytes(o, new int[][] {{1, 0, 1, 0}, {2, 0, 2, 1}});
        o.close();

        // /s/h.hy: read by the menu, nothing in it is used
        o = out("/s/h.hy");
        // An empty table, so only the count 0 is written.
        table(o, new int[0][]);
        o.close();

        // /u/wmi.hy: the world map page: places {x, y, w, h, -1 not visited}, then fills
        o = out("/u/wmi.hy");
        // Place 0 has 0 in its last column and place 1 has -1, so only place 1 is marked not
        // visited.
        table(o, new int[][] {{30, 30, 90, 60, 0}, {140, 110, 60, 50, -1}});
        table(o, new int[][] {{118, 56, 24, 6}});
        o.close();

        // /s/tt0.hy: the intro, a label a line
        o = out("/s/tt0.hy");
        // These lines add their chars to the glyph map like any other label.
        table(o, labels("乱世之中", "少年离开了村庄", "踏上了寻找", "英雄之路"));
        o.close();

        // /d/t.hy: Assets.init
        o = out("/d/t.hy");
        // levelData {max energy, energy regained, step, stat 1, 2, 3, hp, attack, bonus, defence, critical}
        table(o, new int[][] {{100, 5, 4, 10, 5, 3, 100, 10, 0, 3, 5}});
        table(o, new int[][] {{1, 3, 2, 6}});
        // skillData {marker, level, bonus (stat for a passive), step, energy, icon, cooldown, upgrade price}
        table(o, new int[][] {{1, 1, 10, 5, 30, 11, 100, 50}, {-1, 1, 10, 3, 2, 12, 0, 80}, {2, 5, 20, 5, 40, 13, 150, 100}});
        // Three names, then three descriptions, in the same order as the three skillData rows
        // above.
        table(o, labels("旋风斩", "铁布衫", "雷霆击"));
        table(o, labels("挥剑旋转攻击四周的敌人", "被动技能提高防御力", "五级习得的强力一击"));
        // tasks: names, descriptions, counts (1-98 under way, -1 done)
        table(o, labels("", "清除山洞", "拜访村长"));
        table(o, labels("", "打败山洞里的怪物", "和村长说话"));
        table(o, new int[][] {{0, 1, -1}});
        table(o, labels("村庄", "山洞"));
        // drop tables {type, id, count, chance of 1000}: 0 chest, 1 locked chest, 2 enemy, 3 a list
        tables3(o, new short[][][] {
                shorts(new int[][] {{5, 1, 2, 1000}, {6, 0, 100, 1000}, {1, 1, 1, 1000}}),
                shorts(new int[][] {{3, 1, 1, 1000}}),
                shorts(new int[][] {{5, 1, 1, 600}, {6, 0, 30, 1000}, {5, 0, 1, 500}}),
                shorts(new int[][] {{2, 1, 1, 0}, {4, 1, 1, 0}})});
        // GameMenu.spriteSets: the labels of the menus; set 9 the title screen
        tables3(o, new short[][][] {
                labels("状态", "物品", "技能", "任务", "商店", "", "地图"),
                labels("等级", "生命", "内力", "经验", "攻击", "防御", "闪避", "速度", "暴击", "命中", "回复", "", "级", "", "", "等级", "人物"),
                labels("回复", "命中", "闪避", "速度", "", "", "", "生命", "攻击", "技攻", "防御", "暴击", "", "", "", "", "治疗"),
                labels("设置", "升级", "出售", "数量", "金额", "快捷栏", "", "购买", "价格", "级", "升级费用", "", "无"),
                labels("武器", "护甲", "头盔", "饰品", "道具"),
                labels("装备", "使用", "快捷", "出售", "自动"),
                labels(""),
                labels("", "存档", "音量", "帮助", "标题", "读档", "", "帮助", "确定存档", "是", "否", "音量", "返回标题"),
                labels("确定", "确认", "空存档", "", "按键继续"),
                labels("新游戏", "继续游戏", "帮助", "退出", "帮助")});
        // shops {type, id}: 0 the menu shop, 1 the merchant (gold), 2 the jade merchant
        bytes3(o, new int[][][] {
                {{1, 0}, {1, 1}, {2, 0}, {2, 1}, {3, 0}, {4, 0}, {5, 1}, {5, 2}},
                {{5, 1}, {5, 2}, {1, 1}, {2, 1}},
                {{5, 1}, {5, 2}, {4, 1}}});
        // texts: titles of people and triggers by id, speakers, descriptions, messages
        table(o, texts("村长", "商人", "路人", "", "", "", "翡翠商人", "武师", "", ""));
        // Raw char codes, as texts() writes them, so none of these chars are added to the glyph
        // map.
        table(o, texts("村长", "路人", "旁白", "武师"));
        table(o, texts("村庄"));
        // In the Java source, "\\r" yields a backslash followed by r: two chars stored as 92 and
        // 114, not a carriage return.
        table(o, texts("内力不足!", "技能冷却中", "自动服用药品", "升级了!", "获得", "获得金钱", "没有药品了!",
                "宝箱上锁了,打不开!", "战斗胜利!按5键继续",
                "年轻人,山洞里的\\r 怪物越来越多了,已经有好几个村民受了伤.你去山洞看看吧,千万小心.", "宝箱就在村子东边,先去打开它吧.",
                "这两瓶药你拿着,路上用.", "你走出了村子,远处就是山洞.", "来,让我看看你的身手!"));
        table(o, texts("打败敌人可以获得经验和物品.", "生命不足时会自动服用药品."));
        o.close();

        // /d/ev.hy: events by id {once, commands...}; see ScriptManager
        o = out("/d/ev.hy");
        // Events are looked up by id, which is the row index. Each row starts with its once flag
        // and then lists its commands; the last two rows are the flag alone.
        table(o, new int[][] {
                {0, 0, 0, 1, 0, 0, 9, 0, 0, 1, 0, 0, 10},
                {0, 3, 0, 1},
                {0, 0, 1, 2, 0, 0, 11, 1, 5, 1, 2, 2, 3},
                {0, 6, 1, 40, 60},
                {1, 0, 2, 0, 1, 0, 12},
                {0, 6, 0, 440, 420},
                {0, 3, 1, 2},
                {0, 0, 3, 0, 0, 0, 13, 4, 4},
                {0}, {0}});
        o.close();
    }

    // ---------------------------------------------------------------- maps

    /** Object row: create type, template, x, y, then the data bytes of Sprite.load and readData. */
    static int[] object(int create, int template, int x, int y, int type, int param, int... extra) {
        // Sixteen fixed columns, then any extra values. Column 4 and columns 6-13 stay 0 unless
        // set below.
        int[] r = new int[16 + extra.length];
        r[0] = create;
        r[1] = template;
        r[2] = x;
        r[3] = y;
        // One bit per type: type 2 gives 2, type 4 gives 8 and type 5 gives 16, so type must be at
        // least 1.
        r[5] = 1 << (type - 1);
        if (type == 2) { // a trigger's box
            r[6] = -1; r[7] = -16; r[8] = 0; r[9] = 8; r[10] = -1; r[11] = -16; r[12] = 0; r[13] = 16;
        }
        // param is split into a high and a low byte: 3 gives 0 and 3, and 300 would give 1 and 44.
        r[14] = param >> 8;
        r[15] = param & 0xFF;
        // Example: object(4, 0, 300, 200, 4, 0, 0, 0, 1) is 19 values, with 8 in column 5, 0 and 0
        // for param, then 0, 0, 1.
        for (int i = 0; i < extra.length; i++) r[16 + i] = extra[i];
        return r;
    }

    static void maps() throws IOException {
        // map 0: the village, 30x30 tiles
        int[][] tiles = new int[30][30];
        // Rows are y and columns x, so table() writes the map one row at a time. Columns 14 and 15
        // and row 14 are path. Elsewhere a tile is flowers when (7x + 13y) % 11 is 0, as at (0, 0)
        // and (11, 0), and grass otherwise.
        for (int y = 0; y < 30; y++)
            for (int x = 0; x < 30; x++)
                tiles[y][x] = x == 14 || x == 15 || y == 14 ? 1 : (x * 7 + y * 13) % 11 == 0 ? 2 : 0;
        DataOutputStream o = out("/d/m0.hy");
        // The first value is the width in tiles and the second the height, matching the array; the
        // cave below gives 20 across for its 24 x 20 array.
        table(o, new int[][] {{30, 30, 240, 200}});
        table(o, tiles);
        table(o, new int[][] {
                object(4, 0, 300, 200, 4, 0, 0, 0, 1),
                object(4, 0, 360, 200, 4, 1, 1, 1, 1),
                object(5, 1, 160, 260, 5, 0),
                object(5, 3, 320, 280, 5, 1),
                object(5, 4, 140, 180, 5, 2),
                object(5, 3, 380, 300, 5, 6),
                object(5, 1, 90, 300, 5, 7),
                object(7, 2, 240, 470, 2, 3),
                object(7, 2, 440, 120, 2, 4)});
        // actors {kind, x, y, level, script, loot, experience factor, hp, attack, defence}
        table(o, new int[][] {
                {0, 200, 400, 2, 2, 2, 5, 40, 8, 1},
                {0, 320, 420, 2, 2, 2, 5, 40, 8, 1},
                {1, 100, 120, 0, 3, 2, 0, 9999, 0, 50}});
        o.close();

        // map 1: the cave, 20x24 tiles
        tiles = new int[24][20];
        // Every cave tile is floor, tile 3.
        for (int y = 0; y < 24; y++) for (int x = 0; x < 20; x++) tiles[y][x] = 3;
        o = out("/d/m1.hy");
        table(o, new int[][] {{20, 24, 40, 60}});
        table(o, tiles);
        // The cave's only object: a trigger with param 5.
        table(o, new int[][] {object(7, 2, 40, 30, 2, 5)});
        table(o, new int[][] {{0, 160, 200, 3, 2, 2, 5, 60, 10, 2}, {0, 220, 300, 3, 2, 2, 5, 60, 10, 2}});
        o.close();
    }

    // ---------------------------------------------------------------- scripts

    /** /ai/N.hy: an int row count, then each row as a byte length and its bytes. */
    static void script(int id, int[]... rows) throws IOException {
        // Unlike the tables, the row count is an int and each row length and value is a byte.
        // Negative values such as -1 and -2 go out as 0xFF and 0xFE, and values above 255 would
        // wrap.
        DataOutputStream o = out("/ai/" + id + ".hy");
        o.writeInt(rows.length);
        for (int[] r : rows) {
            o.writeByte(r.length);
            for (int v : r) o.writeByte(v);
        }
        o.close();
    }

    /**
     * Writes /ai/0.hy to /ai/4.hy. Ids 2 and 3 match the script column of the enemy and walker
     * rows in maps(), and id 1 matches the move script of both weapons.
     */
    static void scripts() throws IOException {
        // 0: the skills of the hero (phase 3): marker = skillData column 0
        script(0,
                new int[] {23, 0}, new int[] {32},
                new int[] {23, 1}, new int[] {21, 2}, new int[] {28, 4, 4}, new int[] {27, 1}, new int[] {21, 2},
                new int[] {28, 4, 4}, new int[] {27, 2}, new int[] {21, 2}, new int[] {28, 4, 4}, new int[] {27, 0},
                new int[] {21, 2}, new int[] {28, 4, 4}, new int[] {21, 0}, new int[] {32},
                new int[] {23, 2}, new int[] {21, 2}, new int[] {28, 10, 10}, new int[] {21, 0}, new int[] {32});
        // 1: the hero's moves with a sword: fire (key 0, binding free) strikes
        script(1,
                new int[] {23, 0}, new int[] {24, 3, 0, 0, 0, -1, -1, 1}, new int[] {32},
                new int[] {23, 1}, new int[] {21, 2}, new int[] {28, 6, 6}, new int[] {21, 0}, new int[] {32});
        // 2: an enemy: dies at 0 hp, strikes when near, chases when it sees the hero, else wanders
        script(2,
                new int[] {23, 0},
                new int[] {24, 2, -1, 1, 1, 0, 0, 9},
                new int[] {24, 0, -1, 30, 30, 0, 0, 2},
                new int[] {24, 0, -1, 110, 110, 0, 0, 1},
                new int[] {20, 0, 1, 10, 20}, new int[] {28, 5, 15}, new int[] {32},
                new int[] {23, 1}, new int[] {20, 1, 2, 6, 6}, new int[] {32},
                new int[] {23, 2}, new int[] {21, 2}, new int[] {28, 6, 6}, new int[] {21, 0}, new int[] {28, 12, 20}, new int[] {32},
                new int[] {23, 9}, new int[] {35}, new int[] {44});
        // 3: a person who walks a path, rests, and goes home
        script(3,
                new int[] {23, 0}, new int[] {31, 0, 0}, new int[] {28, 20, 40}, new int[] {20, 2, 1, 20, 20}, new int[] {32});
        // 4: the master's sparring: the hero is pushed back and strikes, and has won (sound 2)
        script(4,
                new int[] {23, 0}, new int[] {46, 0, 1, 0, 0, 0, 0, -2, -2, 8, 8}, new int[] {21, 2}, new int[] {28, 6, 6},
                new int[] {21, 0}, new int[] {33, 2}, new int[] {32});
    }

    // ---------------------------------------------------------------- music and font

    static void music() throws Exception {
        // MIDI note numbers. Each tune plays its notes one after another, never two at once.
        int[][] tunes = {{60, 64, 67, 72, 67, 64}, {72, 76, 79, 84}};
        for (int t = 0; t < tunes.length; t++) {
            // PPQ with 4 ticks per quarter note. Each note lasts 2 ticks, an eighth, and the next
            // starts as it ends, so tune 0's six notes span 12 ticks, three quarter notes.
            Sequence seq = new Sequence(Sequence.PPQ, 4);
            Track track = seq.createTrack();
            for (int i = 0; i < tunes[t].length; i++) {
                track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, tunes[t][i], 90), i * 2));
                // Every NOTE_ON gets a matching NOTE_OFF on channel 0, two ticks later.
                track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, tunes[t][i], 0), i * 2 + 2));
            }
            File f = new File(OUT + "/m/" + (t + 1) + ".mid");
            f.getParentFile().mkdirs();
            // MIDI file type 0, a single track, written as /m/1.mid and /m/2.mid.
            MidiSystem.write(seq, 0, f);
        }
    }

    /**
     * /u/font.hy: an int length, then 18 bytes a glyph of 11 rows of 11 pixels, two rows in three
     * bytes: an even row's 8 + 3 pixels, then the odd row's 4 + 7 (ScreenRenderer.drawGlyph).
     */
    static void font() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // An 11 point size for the 11 x 11 glyph cell.
        Font f = cjk.deriveFont(Font.PLAIN, 11f);
        for (char c : glyphs.keySet()) {
            // TYPE_INT_RGB starts black and the char is drawn in white. This Graphics2D comes from
            // createGraphics directly, so the hints set in gfx() are not applied.
            BufferedImage img = new BufferedImage(11, 11, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setFont(f);
            g.setColor(Color.WHITE);
            // Centred by the char's advance width, with the baseline on the last row of the cell.
            g.drawString(String.valueOf(c), (11 - g.getFontMetrics().charWidth(c)) / 2, 10);
            boolean[][] px = new boolean[11][11];
            for (int y = 0; y < 11; y++)
                for (int x = 0; x < 11; x++) px[y][x] = (img.getRGB(x, y) & 0xFF) > 100;
            byte[] glyph = new byte[18];
            int at = 0;
            // y runs 0, 2, ..., 10: six passes of three bytes make 18. Row 10 has no partner, so
            // in the last pass only the first byte and the top three bits of the second are set,
            // and the third byte stays 0.
            for (int y = 0; y < 11; y += 2) {
                for (int x = 0; x < 8; x++) if (px[y][x]) glyph[at] |= 0x80 >> x;
                // Pixels 8-10 of the even row take the top three bits of the second byte (0x80,
                // 0x40, 0x20), and bit 0x10 stays clear.
                for (int x = 0; x < 3; x++) if (px[y][8 + x]) glyph[at + 1] |= 0x80 >> x;
                if (y + 1 < 11) {
                    // The odd row's pixels 0-3 fill the low four bits of the second byte (0x08
                    // down to 0x01). Its pixels 4-10 fill the top seven bits of the third byte,
                    // leaving bit 0x01 clear.
                    for (int x = 0; x < 4; x++) if (px[y + 1][x]) glyph[at + 1] |= 0x08 >> x;
                    for (int x = 0; x < 7; x++) if (px[y + 1][4 + x]) glyph[at + 2] |= 0x80 >> x;
                }
                at += 3;
            }
            // Glyphs go out in glyph-map order, so a label value n selects bytes 18n to 18n + 17.
            bytes.write(glyph);
        }
        DataOutputStream o = out("/u/font.hy");
        // The int is the byte total, 18 times the number of distinct chars: 30 chars give 540.
        o.writeInt(bytes.size());
        o.write(bytes.toByteArray());
        o.close();
    }
}
