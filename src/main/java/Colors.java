/**
 * Colours shared by the screens.
 */
public final class Colors {
    /**
     * An RGB value in 0xRRGGBB form, as Graphics.setColor takes it.
     */
    public static final int splashBackground = 0x101830;
}
