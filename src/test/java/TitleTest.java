/*
 * Works the title screen's entries, 0 new game, 1 continue, 2 help and 3 exit, reading the current
 * scene's private fields, and follows a new game from loading through the intro to the map.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The title screen's entries, and a new game from loading to the map. */
public class TitleTest {
    @Before
    public void start() {
        Phone.start();
        Phone.toTitle();
    }

    @Test
    public void helpScrollsAndReturns() {
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.screenshot("target/help.png");
        // Twenty presses pass the end: scroll stops at lines.length - 5, the last page of five
        // lines, and one up press gives lines.length - 6.
        for (int i = 0; i < 20; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals("scrolls to the last page", TitleScreen.lines.length - 5,
                Phone.field(TitleScreen.class, Phone.scene(), "scroll"));
        Phone.press(Phone.UP);
        assertEquals(TitleScreen.lines.length - 6, Phone.field(TitleScreen.class, Phone.scene(), "scroll"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals("back to the list", 0, Phone.field(TitleScreen.class, Phone.scene(), "page"));
    }

    @Test
    public void continueShowsTheSlots() {
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.field(TitleScreen.class, Phone.scene(), "page"));
        Phone.screenshot("target/slots.png");
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, Phone.field(TitleScreen.class, Phone.scene(), "page"));
    }

    @Test
    public void exitEndsTheMidlet() {
        // Up from the first entry wraps to entry 3, exit; FIRE then ends the MIDlet and the
        // emulator returns to its launcher.
        Phone.press(Phone.UP);
        assertEquals("the list wraps to exit", 3, Phone.field(TitleScreen.class, Phone.scene(), "selected"));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.destroyed());
    }

    @Test
    public void newGameLoadsIntroThenMap() {
        Phone.press(Phone.FIRE);
        assertTrue(Phone.scene() instanceof RenderFlags);
        // Mode 0 is loading. The intro starts within 20 frames and may take up to 2000 to end,
        // after which one frame brings mode 1.
        assertEquals("loading", 0, Phone.field(RenderFlags.class, Phone.scene(), "mode"));
        Phone.frames(3);
        Phone.screenshot("target/loading.png");
        assertTrue("the intro follows", Phone.framesUntil(() -> GameMenu.introPlaying, 20));
        Phone.frames(10);
        Phone.screenshot("target/intro.png");
        assertTrue(Phone.framesUntil(() -> !GameMenu.introPlaying, 2000));
        Phone.frame();
        assertEquals("playing", 1, Phone.field(RenderFlags.class, Phone.scene(), "mode"));
        Phone.screenshot("target/map.png");
        // A new game starts at level 1 with 500 gold, the hero at x 240 on map 0 with hp equal to
        // stat 7, and four actors among nine sprites.
        assertEquals("init.hy's level and gold", 1, Game.level);
        assertEquals(500, Game.gold);
        assertEquals("the hero at the start of map 0", 240, Game.player.x);
        assertTrue("hp from the level table", Game.player.hp > 0 && Game.player.hp == Game.player.getStat((byte) 7));
        assertEquals("the hero and three others", 4, RenderFlags.actorCount);
        assertEquals(9, RenderFlags.spriteCount);
    }
}
