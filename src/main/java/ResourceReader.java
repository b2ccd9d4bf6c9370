import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * Tables, images and the small maths the game reads them with. A table is a short count, then
 * each row as a short length and its values. Angles are degrees, 0 along +x and 90 along +y;
 * sin and cos are scaled by 1024.
 */
public final class ResourceReader {
    private static final Random rng = new Random();
    private static final short[] sines = new short[360];

    static {
        for (int d = 0; d < 360; d++) {
            // Adding 0.5 before floor rounds to the nearest value: sin 30 becomes 512.
            sines[d] = (short) Math.floor(Math.sin(Math.toRadians(d)) * 1024 + 0.5);
        }
    }

    /**
     * A whole number from a to b, both included, in either order.
     */
    public static int random(int a, int b) {
        if (a > b) {
            int t = a;
            a = b;
            b = t;
        }
        // >>> 1 clears the sign bit so the remainder is never negative. random(3, 1) gives 1, 2 or
        // 3.
        return a + (rng.nextInt() >>> 1) % (b - a + 1);
    }

    public static int sin(int degrees) {
        // The double modulo also brings negative angles into 0..359: -90 becomes 270.
        return sines[(degrees % 360 + 360) % 360];
    }

    public static int cos(int degrees) {
        return sin(degrees + 90);
    }

    /**
     * The direction of the vector (dx, dy), to the nearest degree.
     */
    public static int angle(int dx, int dy) {
        int best = 0;
        long bestDot = Long.MIN_VALUE;
        for (int d = 0; d < 360; d++) {
            // Takes the degree whose unit vector has the largest dot product with (dx, dy). Longs
            // keep the product from overflowing. The lowest degree wins a tie, so (0, 0) gives 0.
            long dot = (long) dx * cos(d) + (long) dy * sin(d);
            if (dot > bestDot) {
                bestDot = dot;
                best = d;
            }
        }
        return best;
    }

    public static int compare(int a, int b) {
        return a < b ? -1 : a > b ? 1 : 0;
    }

    public static int toShort(byte hi, byte lo) {
        // Big-endian, with the sign taken from hi: 0xFF, 0xFE gives -2.
        return (short) ((hi & 0xFF) << 8 | lo & 0xFF);
    }

    /**
     * A base stat grown by a tenth for each level.
     */
    public static short scaleByLevel(int base, int level) {
        // Integer division: base 50 at level 3 gives 50 + 15 = 65. Results above 32767 wrap in the
        // short cast.
        return (short) (base + base * level / 10);
    }

    public static short[][] readTable(DataInputStream in) throws IOException {
        // Counts are signed shorts. A negative count throws NegativeArraySizeException.
        short[][] table = new short[in.readShort()][];
        for (int i = 0; i < table.length; i++) {
            table[i] = new short[in.readShort()];
            for (int j = 0; j < table[i].length; j++) {
                table[i][j] = in.readShort();
            }
        }
        return table;
    }

    public static byte[][] readByteTable(DataInputStream in) throws IOException {
        byte[][] table = new byte[in.readShort()][];
        for (int i = 0; i < table.length; i++) {
            table[i] = new byte[in.readShort()];
            in.readFully(table[i]);
        }
        return table;
    }

    public static byte[][][] readBytes3D(DataInputStream in) throws IOException {
        byte[][][] tables = new byte[in.readShort()][][];
        for (int i = 0; i < tables.length; i++) {
            tables[i] = readByteTable(in);
        }
        return tables;
    }

    /**
     * A PNG resource; a name without a leading slash is at the top of the resources.
     */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path.charAt(0) == '/' ? path : "/" + path);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
