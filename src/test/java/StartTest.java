/*
 * Follows the splash stages of a fresh MIDlet through the music question to the cover and the
 * title screen, reading SplashScreen's private static stage field.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

/** The start, from the MIDlet through the logos, the title image, the music question and the cover. */
public class StartTest {
    @Before
    public void start() {
        Phone.start();
    }

    static int stage() {
        try {
            Field f = SplashScreen.class.getDeclaredField("stage");
            f.setAccessible(true);
            return f.getInt(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** From the MIDlet's start to the music question, seeing each splash stage in turn. */
    static void toMusicQuestion() {
        assertTrue(Phone.scene() instanceof SplashScreen);
        // For each stage below 2 it waits up to 60 frames for a change and checks the stage rose
        // by exactly one, so a skipped stage fails.
        for (int s = stage(); s < 2; s++) {
            final int next = s + 1;
            assertTrue("stage " + s + " ends", Phone.framesUntil(() -> stage() != next - 1, 60));
            assertEquals(next, stage());
        }
        // Three more frames show that stage 2 stays until a key comes.
        Phone.frames(3);
        assertEquals("the question waits for a key", 2, stage());
    }

    @Test
    public void musicOnThenCoverThenTitle() {
        assertEquals(-1, stage());
        toMusicQuestion();
        // The left soft key turns music on as SoundSettings.mode 2 and moves to stage 3, the
        // cover, which '5' then leaves for the title.
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(2, SoundSettings.mode);
        assertEquals(3, stage());
        Phone.frames(5);
        assertTrue("the cover waits for a key", Phone.scene() instanceof SplashScreen);
        Phone.screenshot("target/cover.png");
        Phone.press('5');
        Phone.frame();
        assertTrue("after the cover: " + Phone.scene(), Phone.scene() instanceof TitleScreen);
        Phone.screenshot("target/title.png");
    }

    @Test
    public void musicOffWithRightSoftKey() {
        // The mode is set to 2 first, so the 0 read after the right soft key proves that the key
        // turned the music off.
        SoundSettings.mode = 2;
        toMusicQuestion();
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, SoundSettings.mode);
        assertEquals(3, stage());
    }
}
