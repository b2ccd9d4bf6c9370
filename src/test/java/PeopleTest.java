/*
 * Walks the hero to chests and people on the starting map with WalkTest's hold-and-release
 * walking. It presses FIRE to interact and checks inventory, gold, dialog and fight state. Each
 * test starts from a fresh new game, so the walking distances are measured from the hero's start.
 * The random seed Phone.start sets keeps the enemies' moves the same between runs. Private fields
 * of the dialog box and RenderFlags are read through Phone's reflection helpers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Chests, people and their events, and a person's shop. */
public class PeopleTest {
    @Before
    public void start() {
        Phone.start();
        Phone.toTitle();
        Phone.newGame();
    }

    /**
     * Delegates to WalkTest.walk: holds the key for the given frames, releases it and runs one
     * more frame.
     */
    static void walk(int key, int frames) {
        WalkTest.walk(key, frames);
    }

    @Test
    public void aChestOpensOnceAndItsLootReachesTheInventory() {
        // Thirty frames right stop the hero against the first chest, as WalkTest checks. The
        // counts are taken before FIRE so the loot is measured as a difference.
        walk(Phone.RIGHT, 30);
        int potions = Game.getItemCount(5, 1);
        int gold = Game.gold;
        Phone.press(Phone.FIRE);
        assertTrue(Assets.chestOpened[0]);
        assertEquals("loot table 0", potions + 2, Game.getItemCount(5, 1));
        assertEquals(gold + 100, Game.gold);
        // Loot table 0 gives 2 potions, 100 gold and an iron sword; the sword check sums the first
        // two slots of category 1 rather than relying on one slot.
        assertEquals("a second iron sword", 2, Game.inventory[1][0][1] + Game.inventory[1][1][1]);
        Phone.frames(40);
        // A second FIRE at the same chest after 40 frames must add nothing, since chestOpened[0]
        // is now set.
        Phone.press(Phone.FIRE);
        assertEquals("once", potions + 2, Game.getItemCount(5, 1));
    }

    @Test
    public void aLockedChestSaysSoAndStaysShut() {
        walk(Phone.RIGHT, 30);
        walk(Phone.UP, 10);
        walk(Phone.RIGHT, 20);
        walk(Phone.DOWN, 20);
        // The four walks lead around to the second chest. The hero must be blocked by a Chest with
        // its locked flag set before FIRE is tried.
        assertTrue("at the locked chest", Game.player.hitObstacle instanceof Chest && ((Chest) Game.player.hitObstacle).locked);
        Phone.press(Phone.FIRE);
        assertTrue(RenderFlags.dialogOpen);
        // Interacting opens a dialog but leaves chestOpened[1] false and gives none of item (3,
        // 1).
        assertFalse(Assets.chestOpened[1]);
        assertEquals(0, Game.getItemCount(3, 1));
        Phone.screenshot("target/locked.png");
    }

    @Test
    public void aPersonTalksInPagesWithNameAndPortrait() {
        walk(Phone.DOWN, 15);
        walk(Phone.LEFT, 30);
        Phone.press(Phone.FIRE);
        assertTrue(RenderFlags.dialogOpen);
        // FIRE next to the village head opens his talk in portrait mode -1 with his name as
        // speaker, and GameMenu.tileMaps holds resource 1.
        assertEquals("portrait mode", -1, ((Byte) Phone.object(DialogBox.getInstance(), "mode")).intValue());
        assertEquals("村长", Phone.object(DialogBox.getInstance(), "speaker"));
        assertEquals(1, GameMenu.tileMaps.resourceId);
        // Each page gets 80 frames before FIRE turns it.
        Phone.frames(80);
        Phone.screenshot("target/talk.png");
        Phone.press(Phone.FIRE);
        assertTrue("the second page", RenderFlags.dialogOpen);
        Phone.frames(80);
        Phone.press(Phone.FIRE);
        Phone.frame();
        assertTrue("the next line of the event", RenderFlags.dialogOpen);
        // The event's next line is message 10, checked by the length of the text shown; two more
        // FIRE presses and a frame close the dialog.
        assertEquals(Assets.messages[10].length(), ((char[]) Phone.object(DialogBox.getInstance(), "text")).length);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.frame();
        assertFalse(RenderFlags.dialogOpen);
    }

    @Test
    public void aPersonGivesItemsAndShowsAList() {
        int potions = Game.getItemCount(5, 1);
        walk(Phone.LEFT, 25);
        walk(Phone.UP, 10);
        // This person is of type 5. Three FIRE presses step through the event, which gives 2
        // potions, sets RenderFlags' message to 4 and shows the dialog box in list mode 9.
        assertEquals(5, Game.player.hitObstacle.type);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.frame();
        assertEquals("given", potions + 2, Game.getItemCount(5, 1));
        assertEquals("message 4", 4, ((short[]) Phone.object(RenderFlags.getInstance(), "message"))[0]);
        assertEquals("the list", 9, ((Byte) Phone.object(DialogBox.getInstance(), "mode")).intValue());
        Phone.screenshot("target/list.png");
    }

    @Test
    public void aPersonStartsAScriptedFightThatEndsInVictory() {
        walk(Phone.DOWN, 25);
        walk(Phone.LEFT, 40);
        int y = Game.player.y;
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.frame();
        // This person starts script phase 2. framesUntil waits up to 40 frames for RenderFlags
        // mode 6, and the hero ends up 16 lower in y, pushed back by code 46.
        assertEquals("the fight script", 2, Game.phase);
        assertTrue(Phone.framesUntil(() -> Phone.field(RenderFlags.class, RenderFlags.getInstance(), "mode") == 6, 40));
        assertEquals("pushed back by code 46", y + 16, Game.player.y);
        Phone.screenshot("target/victory.png");
        Phone.press(Phone.FIRE);
        Phone.frame();
        // FIRE on the victory screen returns to mode 1 and resets the phase to 0.
        assertEquals(1, Phone.field(RenderFlags.class, RenderFlags.getInstance(), "mode"));
        assertEquals(0, Game.phase);
    }

    /** From the start to the merchant at (320, 280) and his shop. */
    static void openShop(int y) {
        // The hero starts at y 200 and walks 4 per frame, so (y - 200) / 4 frames down reach row
        // y. For 280 that is 20 frames and for 300 it is 25, and 40 frames right then meet the
        // merchant.
        walk(Phone.DOWN, (y - 200) / 4);
        walk(Phone.RIGHT, 40);
        Phone.press(Phone.FIRE);
        assertTrue(RenderFlags.shopOpen);
    }

    @Test
    public void buyingWithGoldAndRefusedWithout() {
        openShop(280);
        int potions = Game.getItemCount(5, 1);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT);
        // By the assertion message, 2 of the first item cost 2 * 3 * 20 = 120, leaving 380 of the
        // 500.
        assertEquals("2 of the first: 2 * 3 * 20", 120, Phone.field(GameMenu.class, GameMenu.getInstance(), "amount"));
        Phone.press(Phone.FIRE);
        assertEquals(500 - 120, Game.gold);
        assertEquals(potions + 2, Game.getItemCount(5, 1));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.screenshot("target/shop.png");
        Phone.press(Phone.FIRE);
        // The iron sword costs 800, more than the 380 left, so gold stays at 380, a dialog opens
        // and the confirm popup follows it.
        assertEquals("the iron sword costs 800", 380, Game.gold);
        assertTrue(RenderFlags.dialogOpen);
        Phone.press(Phone.FIRE);
        assertTrue("then the confirm popup", Popup.getInstance().isOpen());
        Phone.screenshot("target/confirm.png");
        Phone.press(Phone.FIRE);
        assertFalse(Popup.getInstance().isOpen());
        Phone.frame();
        Phone.press(Phone.SOFT_RIGHT);
        assertFalse("right soft key leaves", RenderFlags.shopOpen);
    }

    @Test
    public void buyingWithJade() {
        openShop(300);
        int jade = Game.getItemCount(5, 0);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        // From y 300 the shop prices in jade, counted as item (5, 0). The big potion costs 10
        // jade, leaves 2 of item (5, 2) and does not touch gold.
        assertEquals("the big potion: 10 jade", 10, Phone.field(GameMenu.class, GameMenu.getInstance(), "amount"));
        Phone.press(Phone.FIRE);
        assertEquals(jade - 10, Game.getItemCount(5, 0));
        assertEquals(2, Game.getItemCount(5, 2));
        assertEquals(500, Game.gold);
    }
}
