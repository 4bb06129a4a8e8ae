/*
 * Drives the player on level 0 with held and tapped key bits through Play, and checks positions in
 * pixels against the level's tiles. It covers the floor at y 271, the raised block, the slopes,
 * walls and ceilings, the drop-through platform, the dash and the air moves. Collision flags are
 * read from p.bits: 4 against a wall, 32 against a ceiling, 0x80 on a platform. Play.x and Play.y
 * give the player's point; the box reaches 6 or 7 px to either side and 28 px above the feet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The player's moves and the tile physics, through Game's frame with pressed keys. */
public class MovementTest {

    private static final int UP = 1, DOWN = 2, LEFT = 4, RIGHT = 8, UP_LEFT = 32, UP_RIGHT = 128;

    @Test
    public void runsOverTheRaisedBlockJumpsAndLands() {
        Actor p = Play.start(0);
        // The feet stand on level 0's floor at y 271 at the start.
        assertEquals(271, Play.y(p));
        Game.keyDown(RIGHT, true);
        Play.frames(40);
        assertEquals("running", 16, p.action);
        // Running speed is 1024 units per frame, 4 px at the fixed point's 256 units per pixel.
        assertEquals(1024, p.velX);
        // Keeps running until x 380, which brings the player onto the raised block.
        while (Play.x(p) < 380) {
            Play.frames(1);
        }
        Game.keyDown(RIGHT, false);
        Play.frames(6);
        assertEquals("on the block's top", 255, Play.y(p));
        Play.press(UP);
        int top = Play.y(p);
        for (int i = 0; i < 25; i++) {
            Play.frames(1);
            top = Math.min(top, Play.y(p));
        }
        assertTrue(top < 210);
        assertEquals(255, Play.y(p));
        assertEquals("landing row", 0, p.action);
    }

    /** Walking right over every slope type, the feet stay on the surface the tile's type gives. */
    @Test
    public void feetFollowTheSurfaceOfEachSlopeType() {
        Actor p = Play.start(0);
        p.posX = 300 << 8;
        Play.frames(2);
        Game.keyDown(RIGHT, true);
        int checked = 0;
        int[] seen = new int[6];
        while (Play.x(p) < 760) {
            Play.frames(1);
            // The low six bits of the tile give its type and bit 128 mirrors it; only slope types
            // 7 to 9 are checked.
            int tile = Game.tileAtPos(p.posX, p.posY);
            int type = tile & 63;
            if (tile == -1 || type < 7 || type > 9) {
                continue;
            }
            int x = Play.x(p) % 16;
            // A mirrored tile is measured from its right side.
            int dx = (tile & 128) != 0 ? 16 - x : x;
            int top = Play.y(p) / 16 * 16;
            // Example: type 8 at dx 6 in the row starting at 256 gives a surface of 256 + 3 - 1 =
            // 258.
            int surface = type == 7 ? top + dx - 1 : type == 8 ? top + dx / 2 - 1 : top + (16 + dx) / 2 - 1;
            assertEquals("type " + type + " at x " + Play.x(p), surface, Play.y(p));
            // Slots 0 to 2 count the plain types 7 to 9 and slots 3 to 5 the mirrored ones, so
            // every variant must be crossed.
            seen[type - 7 + ((tile & 128) != 0 ? 3 : 0)]++;
            checked++;
        }
        assertTrue(checked >= 12);
        for (int i = 0; i < 6; i++) {
            assertTrue("type " + (7 + i % 3) + (i < 3 ? "" : " mirrored"), seen[i] > 0);
        }
    }

    @Test
    public void aWallStopsTheRunAndACeilingStopsTheJump() {
        Actor p = Play.start(0);
        p.posX = 1140 << 8;
        Play.hold(RIGHT, 30);
        // The box's right edge is x + 7.
        assertEquals("right edge against the wall at x 1184", 1184, Play.x(p) + 7);
        assertTrue((p.bits & 4) != 0);

        p.posX = 1050 << 8;
        Play.frames(8);
        Play.press(UP);
        Play.frames(1);
        // The head is 28 px above the feet.
        assertEquals("head against the ceiling's bottom at y 224", 224, Play.y(p) - 28);
        assertTrue((p.bits & 32) != 0);

        p.posX = 958 << 8;
        Play.frames(30);
        Play.press(UP_RIGHT);
        Game.keyDown(RIGHT, true);
        for (int i = 0; i < 20; i++) {
            Play.frames(1);
            // On every frame, the box (x + 6, y - 28 to y) must lie outside the block at x 992, y
            // 208 to 223.
            assertTrue("out of the block at x 992, y 208-223", Play.x(p) + 6 < 992 || Play.y(p) < 208 || Play.y(p) - 28 > 223);
        }
        Game.keyDown(RIGHT, false);
        assertEquals("down by the block's side", 271, Play.y(p));
    }

    /** Falling diagonally onto a ledge's corner, the landing tile is probed under the feet. */
    @Test
    public void aDiagonalJumpLandsOnTheLedgeItComesDownOn() {
        Actor p = Play.start(0);
        p.posX = 1150 << 8;
        Play.frames(2);
        Play.press(UP_RIGHT);
        Play.frames(14);
        assertEquals("on the wall's top", 255, Play.y(p));
        assertTrue(Play.x(p) - 6 < 1200);
    }

    @Test
    public void downDropsThroughAPlatformButNotThroughTheFloor() {
        Actor p = Play.start(0);
        Play.press(DOWN);
        Play.frames(3);
        assertEquals("the tiled floor holds", 271, Play.y(p));

        p.posX = 880 << 8;
        p.posY = 260 << 8;
        Play.frames(10);
        // Bit 0x80 is set while the feet are on the platform.
        assertEquals("on the platform", 0x80, p.bits & 0x80);
        int onPlatform = Play.y(p);
        Play.press(DOWN);
        Play.frames(15);
        assertTrue(Play.y(p) > onPlatform + 20);
        assertEquals("on the pit's floor", 303, Play.y(p));
    }

    @Test
    public void doubleTapDashesAndTheAirMovesSteer() {
        Actor p = Play.start(0);
        Play.press(RIGHT);
        Play.frames(3);
        Play.hold(RIGHT, 3);
        assertEquals("dash", 1, p.action);
        // The dash moves at 2560 units per frame, 10 px.
        assertEquals(2560, p.velX);
        Play.frames(6);

        Play.press(UP_LEFT);
        assertTrue(p.facingLeft);
        assertTrue(p.velX < 0 && p.velY < 0);
        Play.frames(20);

        Play.press(UP);
        Play.frames(3);
        assertEquals("no sideways speed", 0, p.velX);
        Play.press(RIGHT);
        // A side press in the air sets velX to 2048.
        assertEquals("the air nudge", 2048, p.velX);
        int beforeSecond = Play.y(p);
        Play.press(UP_RIGHT);
        Play.frames(4);
        assertTrue("second jump rises", Play.y(p) < beforeSecond);
        int y = Play.y(p);
        Play.press(UP);
        Play.frames(2);
        // A third UP in the air must not lift the player by 20 px or more.
        assertTrue("no third jump", Play.y(p) > y - 20);
    }
}
