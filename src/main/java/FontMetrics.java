import javax.microedition.lcdui.Font;

/**
 * The system font's measures and the key table. keyCodes holds a pair for key k: [k<<1] its mask
 * and [(k<<1)+1] its binding, -1 while free. Keys: 0 fire, 1 up, 2 down, 3 left, 4 right, 5 left
 * soft, 6 right soft, 7-10 number keys 1/3/7/9, 11 key 0, 12 star, 13 pound; 14 the held fire, whose
 * binding is the key that gives it (0, fire).
 */
public final class FontMetrics {
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /**
     * The width of one full-width CJK character, used as the text cell width.
     */
    public static final int charWidth = font.charWidth('\u4e2d');
    public static final int lineHeight = font.getHeight();
    public static final int baselineOffset = lineHeight >> 1;
    public static final int bottomMargin = lineHeight;
    /**
     * The pairs are {mask, binding}, 15 keys in all. The last pair is the held fire, already bound
     * to key 0.
     */
    public static final int[] keyCodes = {
            16, -1, 8, -1, 4, -1, 2, -1, 1, -1, 4096, -1, 8192, -1, 32, -1,
            64, -1, 128, -1, 256, -1, 512, -1, 1024, -1, 2048, -1, 16384, 0
    };

    public static void configure(int key, int binding) {
        // There is no bounds check, so key must be 0 to 14.
        keyCodes[(key << 1) + 1] = binding;
    }

    /**
     * The first key of the table pressed this frame, or -1 when none is.
     */
    public static int getKey() {
        // keyCodes.length >> 1 is 15 keys. Lower entries win: with fire and up both pressed, 0 is
        // returned.
        for (int k = 0; k < keyCodes.length >> 1; k++) {
            if ((InputState.keyState & keyCodes[k << 1]) != 0) {
                return k;
            }
        }
        return -1;
    }

    public static int getBinding(int key) {
        return keyCodes[(key << 1) + 1];
    }

    /**
     * The colour of a text escape: r red, g green, y yellow, b blue; any other keeps the default.
     */
    public static int colorForCode(char code, int defaultColor) {
        switch (code) {
            case 'r': return 0xFF0000;
            case 'g': return 0x00FF00;
            case 'y': return 0xFFFF00;
            case 'b': return 0x40A0FF;
            default: return defaultColor;
        }
    }
}
