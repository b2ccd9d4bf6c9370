/*
 * Presses the number keys of the quick slots after a new game and checks healing, item counts,
 * energy, script phase and each slot's cooldown in entry [2]. Slot 0 holds a potion and slot 1 a
 * skill.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The quick slots on keys 1/3/7/9 (init.hy: a potion in slot 0, skill 0 in slot 1). */
public class QuickSlotTest {
    @Before
    public void start() {
        Phone.start();
        Phone.toTitle();
        Phone.newGame();
    }

    /**
     * The first entry of RenderFlags' private message array, the id the refusal checks compare.
     */
    static short message() {
        return ((short[]) Phone.object(RenderFlags.getInstance(), "message"))[0];
    }

    @Test
    public void aPotionSlotHealsThenCoolsDown() {
        // At hp 20 a potion heals 50 to 70. A second press while the cooldown is above 0 changes
        // nothing, and once it reaches 0 within 60 frames a third press heals to 110.
        Game.player.hp = 20;
        int potions = Game.getItemCount(5, 1);
        Phone.press('1');
        assertEquals("heals by the potion's 50", 70, Game.player.hp);
        assertEquals(potions - 1, Game.getItemCount(5, 1));
        assertEquals("it stays a potion slot", 5, Game.quickSlots[0][0]);
        assertTrue("cooling", Game.quickSlots[0][2] > 0);
        Phone.press('1');
        assertEquals("not while cooling", 70, Game.player.hp);
        assertTrue(Phone.framesUntil(() -> Game.quickSlots[0][2] == 0, 60));
        Phone.press('1');
        assertEquals(110, Game.player.hp);
    }

    @Test
    public void aSkillSlotSpendsEnergyPlaysItsMovesAndCoolsDown() {
        int energy = Game.energy;
        // Key '3' uses slot 1: skill 0 costs 30 energy, starts script phase 3, adds 10 to bonus 9
        // while it runs and sets a cooldown of 100.
        Phone.press('3');
        assertEquals("column 4: its energy", energy - 30, Game.energy);
        assertEquals("the fight script runs", 3, Game.phase);
        assertEquals("the bonus of skill 0 at level 1", 10, Game.player.bonuses[9]);
        assertEquals("column 6: its cooldown", 100, Game.quickSlots[1][2]);
        assertTrue(Phone.framesUntil(() -> Game.phase == 0, 60));
        assertEquals("stats rebuilt", 0, Game.player.bonuses[9]);
        Phone.press('3');
        assertEquals("cooling: message 1", 1, message());
        // Energy may have come back a little by this point, so it is compared within 5 of energy -
        // 30 + 5.
        assertEquals(energy - 30 + 5, Game.energy, 5);
    }

    @Test
    public void tooLittleEnergyIsRefused() {
        // With 10 energy, below the 30 the skill costs, the press shows message 0 and leaves
        // energy, phase and cooldown untouched.
        Game.energy = 10;
        Phone.press('3');
        assertEquals("message 0", 0, message());
        assertEquals(10, Game.energy);
        assertEquals(0, Game.phase);
        assertEquals(0, Game.quickSlots[1][2]);
    }
}
