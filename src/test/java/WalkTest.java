/*
 * Holds and releases arrow and number keys frame by frame and checks the hero's position,
 * animation, the camera, obstacles and map edges. It also checks the triggers that switch maps or
 * start a dialog. The static walk helper, which the other tests use too, holds a key for n frames
 * and then releases it with one extra frame. While a key is held the hero moves 4 per frame: 15
 * frames down give 60.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

/** Walking, the camera, what blocks the way, and triggers. */
public class WalkTest {
    @Before
    public void start() {
        Phone.start();
        Phone.toTitle();
        Phone.newGame();
    }

    static void walk(int key, int frames) {
        Phone.hold(key);
        Phone.frames(frames);
        Phone.release(key);
        Phone.frame();
    }

    @Test
    public void walksInFourDirectionsWithItsFramesAndTheCameraFollows() {
        int x = Game.player.x;
        int y = Game.player.y;
        Phone.hold(Phone.DOWN);
        Set<Integer> shown = new HashSet<Integer>();
        // Each frame records the tile row of the current animation frame, and two distinct values
        // prove the walk cycles through two frames; the * 1 makes the element an int before
        // boxing.
        for (int i = 0; i < 15; i++) {
            Phone.frame();
            shown.add(Game.player.tileRows[Game.player.sequence][Game.player.frameIndex] * 1);
        }
        Phone.release(Phone.DOWN);
        assertEquals("walking down: action 1, direction 1", 5, Game.player.sequence);
        assertEquals("two walking frames", 2, shown.size());
        assertEquals(y + 60, Game.player.y);
        // The camera keeps the hero 160 below its top edge, half the 320 screen height.
        assertEquals("the camera follows", Game.player.y - 160, RenderFlags.cameraY);
        walk(Phone.UP, 5);
        assertEquals(y + 40, Game.player.y);
        assertEquals(0, Game.player.direction);
        walk('6', 5);
        assertEquals("2/4/6/8 are arrows too", x + 20, Game.player.x);
        walk(Phone.LEFT, 5);
        assertEquals(x, Game.player.x);
        assertEquals("standing again", 2, Game.player.sequence);
        Phone.screenshot("target/walk.png");
    }

    @Test
    public void aChestBlocksTheWayAndShowsItsTitle() {
        walk(Phone.RIGHT, 30);
        // Walking right stops short of the chest at 300; three frames left then move 12, so the
        // hero is not stuck.
        assertTrue("stopped before the chest at 300", Game.player.x < 300 && Game.player.x > 270);
        assertTrue(Game.player.hitObstacle instanceof Chest);
        assertTrue(RenderFlags.titleActive);
        Phone.screenshot("target/chest-title.png");
        int x = Game.player.x;
        walk(Phone.LEFT, 3);
        assertEquals("free to walk away", x - 12, Game.player.x);
    }

    @Test
    public void aPersonBlocksTheWayAndShowsTheirTitle() {
        walk(Phone.DOWN, 15);
        walk(Phone.LEFT, 30);
        // Fifteen frames down and thirty left stop the hero beside the village head at 160, a type
        // 5 obstacle whose name shows as the title.
        assertTrue("stopped at the village head at 160", Game.player.x > 160 && Game.player.x < 190);
        assertEquals(5, Game.player.hitObstacle.type);
        assertTrue(RenderFlags.titleActive);
        assertEquals("村长", Phone.object(DialogBox.getInstance(), "title"));
    }

    @Test
    public void theHeroStaysInsideTheMap() {
        // Eighty frames up would move 320 from the start at y 200, so y stops at 0 and so does
        // cameraY.
        walk(Phone.UP, 80);
        assertEquals(0, Game.player.y);
        assertEquals("the camera stops at the edge", 0, RenderFlags.cameraY);
    }

    @Test
    public void aTriggerTakesTheHeroToTheOtherMapAndBack() {
        Phone.hold(Phone.DOWN);
        // Holding down reaches the trigger to map 1, where the hero lands at (40, 60); holding up
        // then returns him to map 0 at x 440.
        assertTrue(Phone.framesUntil(() -> Assets.mapId == 1, 200));
        Phone.release(Phone.DOWN);
        Phone.frame();
        assertEquals("the cave is 20 tiles wide", 320, Assets.mapWidth);
        assertEquals(40, Game.player.x);
        assertEquals(60, Game.player.y);
        assertEquals("the hero and the cave's two", 3, RenderFlags.actorCount);
        Phone.screenshot("target/cave.png");
        Phone.hold(Phone.UP);
        assertTrue(Phone.framesUntil(() -> Assets.mapId == 0, 40));
        Phone.release(Phone.UP);
        assertEquals(440, Game.player.x);
    }

    @Test
    public void aStoryTriggerSpeaksOnce() {
        // The walks lead to the story trigger. After two FIRE presses close its dialog, stepping
        // off and back on must not open it again.
        walk(Phone.RIGHT, 10);
        walk(Phone.UP, 8);
        walk(Phone.RIGHT, 40);
        Phone.hold(Phone.UP);
        assertTrue(Phone.framesUntil(() -> RenderFlags.dialogOpen, 40));
        Phone.release(Phone.UP);
        Phone.screenshot("target/story.png");
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertFalse(RenderFlags.dialogOpen);
        walk(Phone.DOWN, 2);
        walk(Phone.UP, 3);
        assertFalse("once only", RenderFlags.dialogOpen);
    }
}
