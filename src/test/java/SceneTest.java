/*
 * Runs level 5's scripted parts through Play: the music zone that changes the track, the cutscene
 * at x 600, and the dialog trigger that waits for a level bit. The cutscene keys the player and
 * the stranger at cell 5 to places by scene tick. startScene brings the player onto the trigger
 * and returns once dialogActive is set. runUntilTick steps frames until sceneFrames reaches a
 * count while sceneTick is not negative, so tests can read positions at chosen points in the
 * scene.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level 5's music zone, cutscene and dialog trigger, through Game's frame with pressed keys. */
public class SceneTest {

    /**
     * Key bits shared with the other tests: 4 left, 8 right, bit 20 fire.
     */
    private static final int LEFT = 4, RIGHT = 8, FIRE = 1 << 20;

    /** Runs right from x 570 until the cutscene trigger at x 600 starts its scene. */
    private static void startScene() {
        // Starts 30 px short of the trigger and holds right for up to 20 frames until the scene
        // sets dialogActive.
        Actor p = Play.start(5);
        p.posX = 570 << 8;
        Play.frames(3);
        Game.keyDown(RIGHT, true);
        for (int i = 0; i < 20 && !Game.dialogActive; i++) {
            Play.frames(1);
        }
        Game.keyDown(RIGHT, false);
        assertTrue(Game.dialogActive);
    }

    private static void runUntilTick(int tickCount) {
        // Has no frame cap: it waits for sceneFrames to reach the count with sceneTick 0 or more.
        while (Game.sceneFrames < tickCount || Game.sceneTick < 0) {
            Play.frames(1);
        }
    }

    @Test
    public void walkingIntoTheTriggerPlaysTheSceneToItsEndAndGivesControlBack() {
        Actor p = Play.start(5);
        Game.keyDown(RIGHT, true);
        // Right stays held from here on. Passing x 240 inside the music zone sets zoneTrack 7 and
        // musicMode 0.
        while (Play.x(p) < 240) {
            Play.frames(1);
        }
        assertEquals("the music zone's track", 7, Game.zoneTrack);
        assertEquals(0, Game.musicMode);
        // Walks on until the scene takes over. At the trigger musicMode returns to 5 and bit 8 of
        // levelBits[5] is set.
        while (!Game.dialogActive && Play.x(p) < 700) {
            Play.frames(1);
        }
        assertEquals("the level's track again", 5, Game.musicMode);
        assertEquals("the scene's one-shot bit", 8, Game.levelBits[5] & 8);
        int captions = 0;
        for (int i = 0; i < 200 && Game.dialogActive; i++) {
            Play.frames(1);
            // Counts a caption only on its first tick, when sceneEventTicks is 1 and sceneEvent is
            // non-zero; three captions must play.
            if (Game.sceneEvent != 0 && Game.sceneEventTicks == 1) {
                captions++;
            }
        }
        assertFalse("the scene has ended", Game.dialogActive);
        assertEquals(3, captions);
        assertEquals("the run and stop keyed for the player", 650, Play.x(p));
        Actor stranger = Play.live(5);
        assertEquals(700, Play.x(stranger));
        assertEquals("waits to talk", 1, stranger.state);
        // At the end the player stands at its keyed x 650, the stranger at 700 in state 1, and
        // sceneTrack is back to -1.
        assertEquals(-1, p.sceneTrack);

        Play.frames(5);
        // Right is still held, so within five frames of the scene ending the player walks past
        // 650.
        assertTrue("control is back", Play.x(p) > 650);
        while (Game.pendingId == -1 && Play.x(p) < 760) {
            Play.frames(1);
        }
        Game.keyDown(RIGHT, false);
        // Reaching the stranger shows dialog 11. Two fires close it, and sceneTick stays -1
        // because the one-shot bit is set.
        assertEquals("the stranger's dialog", 11, Game.pendingId);
        Play.press(FIRE);
        Play.press(FIRE);
        Play.frames(3);
        assertFalse(Game.dialogActive);
        assertEquals("the scene does not play again", -1, Game.sceneTick);
    }

    @Test
    public void aKeySnapsOnItsTickAndAFlaggedCellGlidesBetweenKeys() {
        startScene();
        runUntilTick(15);
        // After 15 scene frames sceneTick is 5.
        assertEquals("frame tick 5", 5, Game.sceneTick);
        assertEquals("the player's key at tick 5", 650, Play.x(Actor.player));
        assertEquals("the anim it names", 0, Actor.player.state);
        // Cell 5 carries flag 0x40, so between keys it glides. At tick 5 it is halfway from 820
        // (tick 0) to 700 (tick 10).
        assertEquals("halfway from 820 to 700 between ticks 0 and 10", 760, Play.x(Play.live(5)));
        runUntilTick(31);
        assertEquals(700, Play.x(Play.live(5)));
        runUntilTick(100);
        assertEquals("the caption of key 24 (anim 6)", 3, Game.sceneEvent);
        runUntilTick(109);
        assertEquals("lasts until the next key's tick, 36", 0, Game.sceneEvent);

        startScene();
        // A second run with bit 0x40 cleared on cell 5: the stranger holds 820 until the key at
        // tick 10 snaps it to 700.
        Game.objectFlags[5] &= ~0x40;
        runUntilTick(15);
        assertEquals("without the flag the key's place holds", 820, Play.x(Play.live(5)));
        runUntilTick(30);
        assertEquals("until the next key", 700, Play.x(Play.live(5)));
    }

    @Test
    public void theDialogTriggerWaitsForItsPrerequisiteBitAndFiresOnce() {
        Actor p = Play.start(5);
        // entryCell 7 followed by re-entering level 5 starts the player at x 960, beyond the scene
        // trigger.
        Actor.entryCell = 7;
        Game.enterLevel(5);
        Play.frames(3);
        assertEquals(960, Play.x(p));
        Play.hold(RIGHT, 45);
        assertTrue("through the trigger", Play.x(p) > 1120);
        // Without bit 3 of levelBits[5], the scene's one-shot bit, crossing the dialog trigger
        // does nothing.
        assertEquals("no scene yet, no dialog", -1, Game.pendingId);

        // Setting the bit by hand meets the prerequisite; walking back left over the trigger then
        // shows dialog 13 with param 14.
        Game.levelBits[5] |= 1 << 3;
        Play.hold(LEFT, 12);
        for (int i = 0; i < 20 && Game.pendingId == -1; i++) {
            Play.frames(1);
        }
        assertEquals(13, Game.pendingId);
        assertEquals(14, Game.pendingParam);
        Play.press(FIRE);
        Play.press(FIRE);
        // Closing the dialog sets bit 4 (16) of levelBits[5], so crossing both ways again shows
        // nothing.
        assertEquals("its own bit", 16, Game.levelBits[5] & 16);
        Play.hold(RIGHT, 20);
        Play.hold(LEFT, 20);
        assertEquals("once only", -1, Game.pendingId);
    }
}
