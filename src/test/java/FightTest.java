/*
 * JUnit tests that drive the game through Phone, which starts it, feeds keys and steps frames.
 * Each test begins from a fresh new game reached through the title. The helpers steer the hero by
 * pressing toward the axis with the larger gap to the enemy. Other tests set state directly and
 * check fights, levels, energy, potions, defeat and ScriptRunner codes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Fighting, levels and energy, and defeat. */
public class FightTest {
    @Before
    public void start() {
        Phone.start();
        Phone.toTitle();
        Phone.newGame();
    }

    /** Walks at the first enemy and strikes it until it is gone; false if that takes too long. */
    static boolean defeatFirstEnemy() {
        final GameLayer enemy = RenderFlags.actors[1];
        // Keeps going while the enemy has hp left or is still listed in actors, for at most 3000
        // steps.
        for (int i = 0; i < 3000 && enemy.hp > 0 || i < 3000 && contains(enemy); i++) {
            int dx = enemy.x - Game.player.x;
            int dy = enemy.y - Game.player.y;
            int key = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? Phone.RIGHT : Phone.LEFT) : (dy > 0 ? Phone.DOWN : Phone.UP);
            // Beyond a summed gap of 18 pixels it walks for one frame. Closer than that, it
            // presses the direction to turn, fires, and lets 8 frames pass.
            if (Math.abs(dx) + Math.abs(dy) > 18) {
                Phone.hold(key);
                Phone.frame();
                Phone.release(key);
            } else {
                Phone.press(key);
                Phone.press(Phone.FIRE);
                Phone.frames(8);
            }
        }
        // Success means the enemy has left the actors list, not just that its hp reached 0.
        return !contains(enemy);
    }

    /** Walks until the enemy is within 60 pixels. */
    static void walkNear(GameLayer enemy) {
        // Stops after 300 frames even if the enemy is still more than 60 away.
        for (int i = 0; i < 300 && Math.abs(enemy.x - Game.player.x) + Math.abs(enemy.y - Game.player.y) > 60; i++) {
            int dx = enemy.x - Game.player.x;
            int dy = enemy.y - Game.player.y;
            int key = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? Phone.RIGHT : Phone.LEFT) : (dy > 0 ? Phone.DOWN : Phone.UP);
            Phone.hold(key);
            Phone.frame();
            Phone.release(key);
        }
    }

    static boolean contains(GameLayer actor) {
        for (int i = 0; i < RenderFlags.actorCount; i++) {
            if (RenderFlags.actors[i] == actor) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void fireStrikesAnEnemyUntilItFallsGivingExperienceAndLoot() {
        int gold = Game.gold;
        GameLayer enemy = RenderFlags.actors[1];
        assertTrue(defeatFirstEnemy());
        assertTrue("its hp went down", enemy.hp <= 0);
        // 25 experience takes level 1 to 2, as addExp confirms below.
        assertEquals("25 experience: a level", 2, Game.level);
        assertTrue("the gold of its loot", Game.gold >= gold + 30);
        assertEquals("the others: one enemy and a person", 3, RenderFlags.actorCount);
        Phone.frames(60);
        Phone.screenshot("target/fight.png");
    }

    @Test
    public void enemiesChaseAndStrikeBack() {
        int hp = Game.player.hp;
        walkNear(RenderFlags.actors[1]);
        assertTrue("struck", Phone.framesUntil(() -> Game.player.hp < hp, 600));
    }

    @Test
    public void energyRefillsEvery25Frames() {
        Game.energy = 10;
        Phone.frames(50);
        assertEquals("stat 0 (5) twice", 20, Game.energy);
    }

    @Test
    public void lowHpTakesTheSmallestPotion() {
        int small = Game.getItemCount(5, 1);
        int big = Game.getItemCount(5, 2);
        Game.player.hp = 10;
        // After 51 frames, hp is 10 plus 50 from one small potion, and the larger potion stock is
        // untouched.
        Phone.frames(51);
        assertEquals(small - 1, Game.getItemCount(5, 1));
        assertEquals(big, Game.getItemCount(5, 2));
        assertEquals(60, Game.player.hp);
    }

    @Test
    public void withNoPotionLeftItSaysSo() {
        Game.getInstance().removeItem(5, 1, 3);
        Game.getInstance().removeItem(5, 2, 1);
        Game.player.hp = 10;
        Phone.frames(51);
        assertEquals(10, Game.player.hp);
        // message is private, so the test reads it by reflection. Code 6 is the no-potion text.
        assertEquals(6, ((short[]) Phone.object(RenderFlags.getInstance(), "message"))[0]);
    }

    @Test
    public void defeatWithoutASaveReturnsToTheTitle() {
        Game.getInstance().removeItem(5, 1, 3);
        Game.getInstance().removeItem(5, 2, 1);
        Game.player.hp = 1;
        walkNear(RenderFlags.actors[1]);
        // After hp reaches 0, one more frame is needed before mode reads 4.
        assertTrue(Phone.framesUntil(() -> Game.player.hp <= 0, 600));
        Phone.frame();
        assertEquals("defeated", 4, Phone.field(RenderFlags.class, RenderFlags.getInstance(), "mode"));
        assertTrue(RenderFlags.dialogOpen);
        Phone.screenshot("target/defeat.png");
        // Two presses of fire get through the defeat dialog. Once dialogOpen is false, mode 4 sets
        // the title scene.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.frame();
        assertTrue(Phone.scene() instanceof TitleScreen);
    }

    @Test
    public void addExpPassesSeveralLevelsAndStopsAt150() {
        // 96 experience: 25 reaches level 2, 70 more reaches 3, and 1 is left over.
        Game.addExp(25 + 70 + 1);
        assertEquals(3, Game.level);
        assertEquals(1, Game.exp);
        assertEquals("hp refilled to the new maximum", Game.player.getStat((byte) 7), Game.player.hp);
        Game.gainLevel(200);
        assertEquals(150, Game.level);
    }

    @Test
    public void aBlowTakesAttackLessDefenceAndAtLeastOne() {
        GameLayer enemy = RenderFlags.actors[1];
        // Puts the enemy 12 pixels below the hero before the swing in direction 1.
        enemy.setOrigin(Game.player.x, Game.player.y + 12);
        int hp = enemy.hp;
        Game.player.setDirection((byte) 1);
        Game.player.setAction(2);
        Game.player.updateState();
        // The expected damage is the hero's attack, stat 8, less the enemy's defence, stat 10.
        assertEquals(hp - (Game.player.getStat((byte) 8) - enemy.getStat((byte) 10)), enemy.hp);
        Game.player.updateState();
        assertEquals("once a swing", hp - (Game.player.getStat((byte) 8) - enemy.getStat((byte) 10)), enemy.hp);
        // Setting action 0 and then 2 starts a fresh swing. With its attack at 0, the blow still
        // takes 1 hp.
        enemy.setAction(0);
        enemy.setAction(2);
        int heroHp = Game.player.hp;
        enemy.stats[8] = 0;
        enemy.updateState();
        assertEquals("at least 1", heroHp - 1, Game.player.hp);
    }

    @Test(timeout = 10000)
    public void aScriptPassesOverAnUnknownCode() {
        GameLayer enemy = RenderFlags.actors[1];
        enemy.setAction(0);
        // Code 99 is unknown, so reaching action 2 shows the runner stepped past it to the next
        // row. The timeout fails the test if it stays stuck.
        ScriptRunner runner = new ScriptRunner(enemy, new byte[][] {{99}, {21, 2}, {32}});
        runner.start();
        runner.runScript();
        assertEquals(2, enemy.action);
    }

    @Test
    public void placingByTheTargetWithNoTargetLeavesTheActorWhereItIs() {
        GameLayer enemy = RenderFlags.actors[1];
        int x = enemy.x;
        // With the hero hidden, findTarget finds no one on the other side and returns -1. hidden
        // is reset before the assert.
        Game.player.hidden = true;
        ScriptRunner runner = new ScriptRunner(enemy, new byte[][] {{22, 5, 0, 0, 0, 0}, {32}});
        runner.start();
        runner.runScript();
        Game.player.hidden = false;
        assertEquals(x, enemy.x);
    }

    @Test
    public void code40MeasuresTheDistanceToTheTarget() {
        GameLayer enemy = RenderFlags.actors[1];
        enemy.setOrigin(Game.player.x + 30, Game.player.y + 40);
        ScriptRunner runner = new ScriptRunner(enemy, new byte[][] {{40, 0, 2, 0, 0}, {32}});
        runner.start();
        runner.runScript();
        // An offset of (30, 40) is 70 when the gaps are summed but 50 in a straight line, so code
        // 40 measures straight-line distance, allowed to be off by 1.
        assertTrue("50 away: " + runner.timers[0], Math.abs(runner.timers[0] - 50) <= 1);
    }
}
