/*
 * Drives the in-game menu with Phone's simulated key presses, one frame per press, and checks game
 * state after each step. Every test starts from a fresh emulator and goes through the title screen
 * and a new game. It then opens the menu with the left soft key, so each test begins on the status
 * page. The helpers read private menu fields and the dialog text by reflection, and page() moves
 * right n times and enters the page. The gold and count assertions rely on the starting values a
 * new game sets, such as 500 gold.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The game menu on the left soft key: status, items, skills, tasks, the shop. */
public class MenuTest {
    /**
     * The order matters: toTitle and newGame each expect the screen the step before left. The
     * final left soft key opens the game menu, which statusPageAndBackToTheMap checks as panel 2.
     */
    @Before
    public void start() {
        Phone.start();
        Phone.toTitle();
        Phone.newGame();
        Phone.press(Phone.SOFT_LEFT);
    }

    /**
     * Reads a named int field of the single GameMenu instance, private or not, such as listSize,
     * state, rowIndex or amount.
     */
    static int menu(String name) {
        return Phone.field(GameMenu.class, GameMenu.getInstance(), name);
    }

    /**
     * The text the dialog box currently holds; tests wrap it in a String to compare it with the
     * expected message.
     */
    static char[] dialog() {
        return (char[]) Phone.object(DialogBox.getInstance(), "text");
    }

    /** From the status page to page n (1 items, 2 skills, 3 tasks, 4 shop), entered. */
    static void page(int n) {
        // Each right press moves one page along, and FIRE enters the page reached; with n 0 the
        // loop does nothing and FIRE enters the status page itself.
        for (int i = 0; i < n; i++) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
    }

    @Test
    public void statusPageAndBackToTheMap() {
        // Panel 2 is the game menu and panel 1 the map, as the two assertion messages label them;
        // the right soft key leaves the menu.
        assertEquals("the game menu", 2, Phone.field(RenderFlags.class, RenderFlags.getInstance(), "panel"));
        assertEquals(0, GameMenu.getInstance().selected);
        Phone.screenshot("target/status.png");
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals("the map", 1, Phone.field(RenderFlags.class, RenderFlags.getInstance(), "panel"));
    }

    @Test
    public void equipChecksTheLevelAndChangesTheStats() {
        // The first equip attempt is made at the starting level and is refused, so equipment slot
        // [1][1] stays 0.
        page(1);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals("等级不足,无法装备！", new String(dialog()));
        assertEquals(0, Game.equipment[1][1]);
        Phone.press(Phone.FIRE);
        // 25 + 70 experience is added so the retry meets the sword's level check; stat 8 is read
        // before equipping so the gain can be checked as a difference.
        Game.addExp(25 + 70);
        int attack = Game.player.getStat((byte) 8);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals("装备成功！", new String(dialog()));
        assertEquals("the iron sword", 1, Game.equipment[1][1]);
        // Per the message, the iron sword gives 15 where the wooden one gave 8, so the stat rises
        // by 15 - 8 = 7.
        assertEquals("its 15 for the wooden 8", attack + 7, Game.player.getStat((byte) 8));
        assertEquals("the wooden one went back", 0, Game.inventory[1][0][1]);
    }

    @Test
    public void usePotionChecksFullHpAndSellPaysFiveTimes() {
        page(1);
        // The hero starts at full health, so the first use gets the full-health message. Setting
        // hp to 10 lets the second use heal by 50 to 60 and drop the count of item (5, 1) to 2.
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals("生命值已满！", new String(dialog()));
        Phone.press(Phone.FIRE);
        Game.player.hp = 10;
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(60, Game.player.hp);
        assertEquals(2, Game.getItemCount(5, 1));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("set as the potion taken by itself", 1, Game.getSelectedItem()[1]);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        // Selling pays 5 times the item's price: the 2 potions left at 3 each give 2 * 3 * 5 = 30
        // on top of the starting 500, and the count falls to 0.
        assertEquals("2 potions at 3 * 5", 500 + 30, Game.gold);
        assertEquals(0, Game.getItemCount(5, 1));
    }

    @Test
    public void aSkillGoesInAQuickSlotAndIsUpgradedForGold() {
        page(2);
        assertEquals("skills 0 and 1 are learned", 2, menu("listSize"));
        Phone.screenshot("target/skills.png");
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        // Quick slot 2 now holds type 8 with index 0, the form a skill takes, unlike the type 5 a
        // potion slot keeps in QuickSlotTest.
        assertEquals(8, Game.quickSlots[2][0]);
        assertEquals(0, Game.quickSlots[2][1]);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        // An upgrade costs the current level times 50: level 1 costs 50, so 500 becomes 450, and
        // the level reads 2 after the next FIRE.
        assertEquals("level 1 * 50", 450, Game.gold);
        Phone.press(Phone.FIRE);
        assertEquals(2, Game.skillLevels[0]);
        // Setting the level straight to 5 reaches the cap without paying for each step, so the
        // next attempt is refused with the message checked below.
        Game.skillLevels[0] = 5;
        Phone.press(Phone.FIRE);
        assertEquals("该技能已满级", new String(dialog()));
    }

    @Test
    public void aSkillUpgradeWithoutGoldIsRefused() {
        // With 10 gold, the 50 a level 1 upgrade costs is too much. After the refusal message the
        // confirm popup opens, and closing it leaves level and gold unchanged.
        Game.gold = 10;
        page(2);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals("金钱不足！", new String(dialog()));
        Phone.press(Phone.FIRE);
        assertTrue("then the confirm popup", Popup.getInstance().isOpen());
        Phone.press(Phone.FIRE);
        Phone.frame();
        assertFalse(Popup.getInstance().isOpen());
        assertEquals(1, Game.skillLevels[0]);
        assertEquals(10, Game.gold);
    }

    @Test
    public void withNoSkillLearnedTheSkillsPageIsPreviewedAndNotEntered() {
        // The skill table is swapped for one holding only skill 2, which the message says comes at
        // level 5, so a level 1 hero knows none. The finally block restores the table for later
        // tests in the same JVM.
        short[][] skills = Assets.skillData;
        Assets.skillData = new short[][] {skills[2]};
        try {
            // Two right presses reach the skills page without entering it; FIRE then leaves the
            // menu state at 0 because an empty page is not entered.
            Phone.press(Phone.RIGHT);
            Phone.press(Phone.RIGHT);
            assertEquals("skill 2 comes at level 5", 0, menu("listSize"));
            Phone.press(Phone.FIRE);
            assertEquals(0, menu("state"));
        } finally {
            Assets.skillData = skills;
        }
    }

    @Test
    public void tasksList() {
        page(3);
        // A new game has one task under way and one done, hence two rows; down moves rowIndex to 1
        // and the right soft key returns to state 0.
        assertEquals("one under way, one done", 2, menu("listSize"));
        Phone.screenshot("target/tasks.png");
        Phone.press(Phone.DOWN);
        assertEquals(1, menu("rowIndex"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, menu("state"));
    }

    @Test
    public void theShopSellsByCategoryAndQuantity() {
        page(4);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT);
        // By the assertion message, 2 cloth coats at 8 * 20 each come to 320, and buying them
        // leaves 500 - 320 = 180 gold.
        assertEquals("2 cloth coats at 8 * 20", 320, menu("amount"));
        Phone.screenshot("target/menushop.png");
        Phone.press(Phone.FIRE);
        assertEquals(180, Game.gold);
        assertEquals(2, Game.getItemCount(2, 0));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        // The second purchase costs more than the 180 left, so it is refused, the confirm popup
        // follows and gold stays at 180.
        assertEquals("金钱不足！", new String(dialog()));
        Phone.press(Phone.FIRE);
        assertTrue(Popup.getInstance().isOpen());
        assertEquals(180, Game.gold);
    }
}
