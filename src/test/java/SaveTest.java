/*
 * Drives the system menu on the right soft key, saving and loading games through the MIDP record
 * store, and checks the volume and help pages and the return to the title. Saves live in the
 * record stores qh_1 and qh_2. clearSaves deletes both and empties Assets.slotSummaries before
 * each test and after it, so no test sees another's save. Each load check first changes gold,
 * level or position, so restored values can only come from the save.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The system menu on the right soft key, saved games and the sound settings. */
public class SaveTest {
    @Before
    public void start() {
        Phone.start();
        // clearSaves runs right after Phone.start, before the title screen is reached.
        clearSaves();
        Phone.toTitle();
        Phone.newGame();
    }

    @After
    public void clearSaves() {
        for (int slot = 1; slot <= 2; slot++) {
            try {
                // A store that was never saved makes deleteRecordStore throw, and the catch
                // ignores it.
                RecordStore.deleteRecordStore("qh_" + slot);
            } catch (Exception e) {
                // not saved
            }
        }
        // Two slots of three values each; resetting the cached summaries keeps them in step with
        // the deleted stores.
        Assets.slotSummaries = new short[2][3];
    }

    static int menuState() {
        return Phone.field(GameMenu.class, GameMenu.getInstance(), "state");
    }

    /** The system menu, entry n (0 load, 1 save, 2 volume, 3 help, 4 title), entered. */
    static void entry(int n) {
        Phone.press(Phone.SOFT_RIGHT);
        // Panel 7 is the system menu; down n times picks entry n and FIRE enters it.
        assertEquals("the system menu", 7, Phone.field(RenderFlags.class, RenderFlags.getInstance(), "panel"));
        for (int i = 0; i < n; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    @Test
    public void aSavedGameSurvivesARestartAndContinueLoadsIt() {
        // Ten frames down move the hero 40 to y 240, and 25 experience and 77 gold give level 2
        // and 577 gold, the values checked after the restart.
        WalkTest.walk(Phone.DOWN, 10);
        Game.addExp(25);
        Game.addGold(77);
        entry(1);
        Phone.screenshot("target/save.png");
        Phone.press(Phone.FIRE);
        assertEquals("存档成功!", new String((char[]) Phone.object(DialogBox.getInstance(), "text")));
        assertEquals(1, Assets.slotSummaries[0][0]);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_RIGHT);

        // A second Phone.start gives a fresh MIDlet. Gold and level are reset by hand so their
        // later values can only come from the save, then down and FIRE on the title pick Continue.
        Phone.start();
        Game.gold = 0;
        Game.level = 1;
        Phone.toTitle();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.screenshot("target/continue.png");
        Phone.press(Phone.FIRE);
        assertTrue(Phone.scene() instanceof RenderFlags);
        // Twelve frames take the load through to mode 1, playing.
        Phone.frames(12);
        assertEquals("playing", 1, Phone.field(RenderFlags.class, RenderFlags.getInstance(), "mode"));
        assertEquals(2, Game.level);
        assertEquals(577, Game.gold);
        assertEquals(240, Game.player.x);
        assertEquals(240, Game.player.y);
        assertEquals("the items", 3, Game.getItemCount(5, 1));
        assertEquals(1, Game.quickSlots[0][1]);
    }

    @Test
    public void loadFromTheSystemMenu() {
        entry(1);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_RIGHT);
        // Gold is noted after saving, then 1000 is added and the hero walks right, so the load
        // must bring both back.
        int gold = Game.gold;
        Game.addGold(1000);
        WalkTest.walk(Phone.RIGHT, 5);
        entry(0);
        assertTrue("the save slots", Popup.getInstance().isOpen());
        Phone.screenshot("target/load.png");
        Phone.press(Phone.FIRE);
        assertFalse(Popup.getInstance().isOpen());
        Phone.frames(12);
        assertEquals(gold, Game.gold);
        assertEquals(240, Game.player.x);
        assertEquals("back on the map", 1, Phone.field(RenderFlags.class, RenderFlags.getInstance(), "panel"));
    }

    @Test
    public void defeatWithASaveLoadsIt() {
        entry(1);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_RIGHT);
        // hp 0 is a defeat. With a save present, one frame switches to mode 3, and 12 frames later
        // play resumes in mode 1 with hp above 0.
        Game.player.hp = 0;
        Phone.frame();
        assertEquals("the saved game comes back", 3, Phone.field(RenderFlags.class, RenderFlags.getInstance(), "mode"));
        Phone.frames(12);
        assertTrue(Game.player.hp > 0);
        assertEquals(1, Phone.field(RenderFlags.class, RenderFlags.getInstance(), "mode"));
    }

    @Test
    public void volumeStepsStayWithin0And8() {
        entry(2);
        // Twelve presses each way go past both ends, so the level must stop at 8 and at 0.
        for (int i = 0; i < 12; i++) {
            Phone.press(Phone.RIGHT);
        }
        assertEquals(8, SoundSettings.volumeLevel);
        Phone.screenshot("target/volume.png");
        for (int i = 0; i < 12; i++) {
            Phone.press(Phone.LEFT);
        }
        assertEquals(0, SoundSettings.volumeLevel);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, menuState());
    }

    @Test
    public void helpScrolls() {
        entry(3);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(2, Phone.field(GameMenu.class, GameMenu.getInstance(), "colIndex"));
        Phone.screenshot("target/syshelp.png");
    }

    @Test
    public void backToTheTitleAsksFirst() {
        entry(4);
        // Down picks no, which returns to menu state 0 on the map scene; FIRE twice, the second on
        // the first choice, goes to the title.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("no: back to the menu", 0, menuState());
        assertTrue(Phone.scene() instanceof RenderFlags);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertTrue("yes", Phone.scene() instanceof TitleScreen);
    }
}
