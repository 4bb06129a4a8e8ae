/*
 * Plays through level 2 with Play's walking and key presses. The first test talks to the NPC,
 * saves at the save point, takes the door to room E and back, and respawns at the save point after
 * death. The others cross room edges and the arena. Room edge actors appear in Actor.roomEdges,
 * slot 0 for the west edge and slot 2 for the east, and which cells are live follows the room the
 * player is in. enterArena sets up the arena, whose gates 9 and 12 open either on a kill count or
 * when a watched actor falls.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level 2's rooms, doors, dialogs, save point and arena, through Game's frame with pressed keys. */
public class RoomTest {

    /**
     * Key bits shared with the other tests: 8 walks right, and bit 20 attacks or confirms.
     */
    private static final int RIGHT = 8, FIRE = 1 << 20;

    @Test
    public void thePlayerTalksSavesTakesTheDoorAndComesBackAtTheSavePointAfterDying() {
        Actor p = Play.start(2);
        Play.walkTo(330);
        // walkTo stops as soon as a dialog shows, so the player halts at the NPC with dialog 4
        // pending.
        assertEquals("the NPC talks", 4, Game.pendingId);
        int x = Play.x(p);
        Play.hold(RIGHT, 5);
        assertEquals("the dialog holds the game", x, Play.x(p));
        // The first fire advances the dialog so pendingParam becomes 5; the second ends it.
        Play.press(FIRE);
        assertEquals(5, Game.pendingParam);
        Play.press(FIRE);
        assertTrue(!Play.showing() && !Game.dialogActive);
        Play.frames(2);
        assertNull("the NPC has gone", Play.live(2));

        Play.walkTo(470);
        assertEquals("room B's west edge", 4, Actor.roomEdges[0].cell);
        // Entering room B brings its west edge, cell 4, into slot 0 and moves the camera to 384.
        assertEquals(384, Game.cameraX);
        Play.press(FIRE);
        // Two fires at the save point make cell 5 the entry cell, which is where the respawn below
        // puts the player at x 480.
        Play.press(FIRE);
        assertEquals("saved", 5, Actor.entryCell);

        Play.walkTo(640);
        // A fire at each door moves the player between x 640 and x 1800.
        Play.press(FIRE);
        Play.frames(2);
        assertEquals("through the door to room E", 1800, Play.x(p));
        Play.frames(5);
        Play.press(FIRE);
        Play.frames(2);
        assertEquals("and back", 640, Play.x(p));

        Play.walkTo(830);
        assertNull("the door stays in its room", Play.live(6));
        // Starts death directly; 200 frames cover the fall and the respawn with full health and
        // action 0.
        p.startPlayerDeath();
        Play.frames(200);
        assertEquals("back at the save point", 480, Play.x(p));
        assertEquals(Actor.maxHealth, p.health);
        assertEquals(0, p.action);
    }

    @Test
    public void anExitPutsThePlayerEightPixelsInsideTheNextRoomsEdge() {
        Actor p = Play.start(2);
        // From x 380 in room A, walking to 401 crosses the line at 400. The player is placed at
        // 408, not where the walk stopped.
        p.posX = 380 << 8;
        Play.frames(3);
        Play.walkTo(401);
        assertEquals("8 px right of room B's west edge", 408, Play.x(p));
        assertEquals(4, Actor.roomEdges[0].cell);
        assertNull("the edge crossed is gone", Play.live(3));
        assertNull("and room A's NPC with it", Play.live(2));
        // Crossing back puts the player at 392. Room A's east edge, cell 3, fills slot 2 and slot
        // 0 is cleared.
        Play.walkTo(399);
        assertEquals("8 px left of room A's east edge", 392, Play.x(p));
        assertEquals(3, Actor.roomEdges[2].cell);
        assertNull(Actor.roomEdges[0]);
        // Ten idle frames check that the player is not pulled back across.
        Play.frames(10);
        assertEquals("the edge left behind does not pull the player back", 392, Play.x(p));
        assertNull(Play.live(4));
    }

    @Test
    public void theZoneInRoomEsWestWallLeadsToTheArenasWestEdge() {
        Game.newGame();
        // Entering with entryCell 14 starts the player at that cell in room E. The walk left meets
        // the wall zone, which places the player at 808 beside C's west edge, cell 8.
        Actor.entryCell = 14;
        Game.enterLevel(2);
        Play.frames(2);
        Play.walkTo(1700);
        assertEquals("8 px right of C's west edge", 808, Play.x(Actor.player));
        assertEquals(8, Actor.roomEdges[0].cell);
        assertNull("the zone stays in room E", Play.live(19));
    }

    /** Enters the arena: the switch shuts gate 9 (state 6, then 4) and gate 12 (3, then 1). */
    private static Actor enterArena() {
        Actor p = Play.start(2);
        p.posX = 780 << 8;
        Play.frames(3);
        // Walking to 830 trips the switch at cell 10. Ten frames let gate 9 go from state 6 to 4
        // and gate 12 from 3 to 1.
        Play.walkTo(830);
        Play.frames(10);
        assertEquals(4, Play.live(9).state);
        assertEquals(1, Play.live(12).state);
        Play.walkTo(760);
        // Walking back left stops at the shut gate, still right of x 800.
        assertTrue("the shut gate is solid", Play.x(p) > 800);
        return Play.live(10);
    }

    @Test
    public void theGatesOpenForGoodOnceTheKillsAreCounted() {
        Actor sw = enterArena();
        // With the switch's params[2] at 0 and params[4] at 2, one kill keeps the gates shut and
        // two open them.
        sw.params[2] = 0;
        sw.params[4] = 2;
        Actor.killCount = 1;
        Play.frames(5);
        assertEquals("one kill short", 4, Play.live(9).state);
        Actor.killCount = 2;
        Play.frames(1);
        assertEquals(5, Play.live(9).state);
        assertEquals(2, Play.live(12).state);
        // Opening sets bit 2 of levelBits[2] and gives the switch slot -1.
        assertEquals("the level's bit", 2, Game.levelBits[2] & 2);
        assertEquals(-1, sw.slot);
        Play.frames(20);
        assertNull(Play.live(9));
        Play.walkTo(1250);
        // walkTo halts on a dialog at 1250. Two fires close it, and the second walk goes on into
        // room D, whose west edge is cell 16.
        Play.press(FIRE);
        Play.press(FIRE);
        Play.walkTo(1250);
        assertEquals("into room D", 16, Actor.roomEdges[0].cell);
    }

    @Test
    public void theGatesOpenOnceTheWatchedActorFalls() {
        enterArena();
        // Loads cell 11 by hand with 3 HP; while it stands, gate 9 stays shut.
        Actor watched = Game.loadActor(11, true);
        watched.health = 3;
        Play.frames(5);
        assertEquals("the watched actor stands", 4, Play.live(9).state);
        Play.walkTo(1090);
        assertEquals("the mark's dialog", 6, Game.pendingId);
        // Reaching x 1090 shows dialog 6 and leaves the watched actor at -1 health.
        assertEquals("brings it down", -1, watched.health);
        Play.press(FIRE);
        Play.press(FIRE);
        Play.frames(1);
        assertEquals(5, Play.live(9).state);
        assertEquals(2, Play.live(12).state);
        // One frame after the gates open, level 2's event dialog 1 is pending.
        Play.frames(1);
        assertEquals("level 2's event", 1, Game.pendingId);
    }
}
