/*
 * Checks level 3's moving platforms and the lift at cell 34, which carries the player into level
 * 4. at moves the player near a cell so that cell's actor is placed. ride drops the player on a
 * platform and checks that the player's offset from it stays fixed every frame. Positions are 8.8
 * fixed point, so the tests read whole pixels through Play.x and Play.y.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Moving platforms and the lift in levels 3 and 4. */
public class PlatformTest {

    /**
     * Moving the player to (x, y) and running two frames lets the level place the cell's actor. If
     * no actor was placed, index -1 makes the array lookup throw.
     */
    private static Actor at(int cell, int x, int y) {
        Actor p = Actor.player;
        p.posX = x << 8;
        p.posY = y << 8;
        Play.frames(2);
        return Game.actors[Game.findActorIndex(cell)];
    }

    /** Drops the player onto m, checks the player's place on it over n frames; m's y move, px. */
    private static int ride(Actor m, int dy, int n) {
        Actor p = Actor.player;
        p.posX = m.posX;
        // Starts the player 24 px above the platform's origin. Five frames let it fall and land
        // before the checks begin.
        p.posY = m.posY - (24 << 8);
        Play.frames(5);
        // Whatever horizontal offset the landing leaves must then hold on every frame, while the
        // vertical offset must be exactly dy.
        int dx = p.posX - m.posX;
        int x0 = m.posX, y0 = m.posY;
        for (int i = 0; i < n; i++) {
            Play.frames(1);
            assertEquals(dx, p.posX - m.posX);
            assertEquals(dy << 8, p.posY - m.posY);
        }
        assertTrue("it moved", m.posX != x0 || m.posY != y0);
        // Shifts out the 8 fractional bits to return the platform's net vertical move in whole
        // pixels.
        return (m.posY - y0) >> 8;
    }

    @Test
    public void theLiftTakesThePlayerUpToLevel4AndDownThere() {
        Actor p = Play.start(3);
        at(34, 3040, 175);
        // Key bit 8 moves right, as RIGHT does in the other tests. It is held 14 frames to walk
        // onto the lift.
        Play.hold(8, 14);
        int top = Play.y(p);
        // Allows up to 200 frames for the level change. top keeps the smallest y reached, which
        // must be 175 less 150 = 25.
        for (int i = 0; i < 200 && Game.currentLevel == 3; i++) {
            Play.frames(1);
            top = Math.min(top, Play.y(p));
        }
        assertEquals(4, Game.currentLevel);
        assertEquals("rode to the zone's top", 175 - 150, top);
        Play.frames(80);
        // Bit 1 of bits is the one the fall test waits on for landing, and action 0 is the resting
        // action.
        assertTrue((p.bits & 1) != 0);
        assertEquals(271, Play.y(p));
        assertEquals(0, p.action);
        // Bit 0x400 in cell 1's flags, together with findActorIndex returning -1, shows the lift
        // was removed in level 4.
        assertTrue("the lift is gone", (Game.objectFlags[1] & 0x400) != 0 && Game.findActorIndex(1) == -1);
        assertEquals(4, Game.maxLevel);
        assertEquals(-1, Game.pendingLevel);
    }

    @Test
    public void aFallOntoTheLiftBoardsItOnTheLandingFrame() {
        Actor p = Play.start(3);
        Actor lift = at(34, 3040, 175);
        p.posX = lift.posX;
        // Starts the player 30 px above the lift so it falls. The loop stops on the frame bit 1
        // appears, and bit 0x10000 must already be set on that frame.
        p.posY = lift.posY - (30 << 8);
        Play.frames(1);
        for (int i = 0; i < 20 && (p.bits & 1) == 0; i++) {
            Play.frames(1);
        }
        assertEquals(0x10000, p.bits & 0x10000);
    }

    @Test
    public void moversCarryThePlayerByTheirType() {
        Play.start(3);
        ride(at(28, 1800, 303), -13, 40);
        ride(at(29, 2150, 271), -13, 40);
        Actor sink = at(30, 2420, 175);
        // Over 8 frames the platform's net y move is 8 px, one pixel per frame while the player
        // rides it.
        assertEquals("sinks 1 px a tick", 8, ride(sink, -14, 8));
        Play.frames(40);
        assertEquals("back home", 189, sink.posY >> 8);
    }

    @Test
    public void moversTurnAtTheEdgesOfTheirZone() {
        Play.start(3);
        Actor h = at(28, 1800, 303);
        Actor v = at(29, 2150, 271);
        // Over 200 frames, tracks the x range of the horizontal mover at cell 28 and the y range
        // of the vertical mover at cell 29.
        int minX = 9999, maxX = 0, minY = 9999, maxY = 0;
        for (int i = 0; i < 200; i++) {
            Play.frames(1);
            minX = Math.min(minX, Play.x(h));
            maxX = Math.max(maxX, Play.x(h));
            minY = Math.min(minY, Play.y(v));
            maxY = Math.max(maxY, Play.y(v));
            // State 3 is the pause at a turn, and horizontal speed must stay zero throughout it.
            assertTrue("still in the pause", h.state != 3 || h.velX == 0);
        }
        // Cell 28 runs 80 px either side of x 1920. Cell 29 runs from y 269 up 96 px to 173.
        assertEquals(1920 - 80, minX);
        assertEquals(1920 + 80, maxX);
        assertEquals(269 - 96, minY);
        assertEquals(269, maxY);
    }
}
