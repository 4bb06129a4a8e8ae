/*
 * Walks the player into level 6's transform stations, plays each of the three forms (kind 30) and
 * walks back out. station moves the player next to a station's object so it streams in, and
 * returns that station's actor. enter then holds the key toward the station until the player has
 * become kind 30 and action 0. Actor.cutscene holds the current form while the player is in it, -1
 * while a form is being turned back, and 0 otherwise.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The transform stations of level 6 and the player's three alternate forms (kind 30). */
public class FormTest {

    private static final int UP = 1, DOWN = 2, LEFT = 4, RIGHT = 8, FIRE = 1 << 20;

    /** The station of a form (level 6 cells 2, 4, 3 hold forms 1, 2, 3), loaded by putting the player near it. */
    private static Actor station(Actor p, int form, int dx) {
        // Row cell 0 is the object's id, which findActorIndex maps to a slot; cells 3 and 4 are
        // its x and y in pixels.
        short[] o = Game.objects[form == 1 ? 2 : form == 2 ? 4 : 3];
        p.posX = (o[3] + dx) << 8;
        p.posY = o[4] << 8;
        Play.frames(1);
        return Game.actors[Game.findActorIndex(o[0])];
    }

    /** Runs frames until the player is of this kind and free to move again. */
    private static void until(Actor p, int kind) {
        // At most 80 frames, then the kind is asserted, so a capture that never happens fails
        // here.
        for (int i = 0; i < 80 && (p.kind != kind || p.action != 0); i++) {
            Play.frames(1);
        }
        assertEquals(kind, p.kind);
    }

    /** Puts the player dx px from the station of a form and walks it in. */
    private static Actor enter(Actor p, int form, int dx) {
        Actor s = station(p, form, dx);
        // A negative dx puts the player to the left, so RIGHT walks it in.
        Game.keyDown(dx < 0 ? RIGHT : LEFT, true);
        until(p, 30);
        Game.keyDown(dx < 0 ? RIGHT : LEFT, false);
        assertEquals(form, Actor.cutscene);
        return s;
    }

    @Test
    public void eachFormIsEnteredPlayedAndLeft() {
        Actor p = Play.start(6);
        // form 1 walks and strikes, then walks back into its station
        enter(p, 1, -40);
        assertEquals(17, p.state);
        int x = Play.x(p);
        // Six frames of RIGHT are expected to move form 1 forward.
        Play.hold(RIGHT, 6);
        assertTrue(Play.x(p) > x);
        Play.frames(1);
        Play.press(FIRE);
        assertEquals(20, p.state);
        Game.keyDown(LEFT, true);
        until(p, 1);
        Game.keyDown(LEFT, false);
        assertEquals(0, Actor.cutscene);
        // form 3 jumps to the shelf and clings, drops, and walks back in
        enter(p, 3, -40);
        // The jump should bring form 3 to the shelf, where bit 1024 marks clinging.
        Play.press(UP);
        Play.frames(15);
        assertTrue((p.bits & 1024) != 0);
        Play.press(DOWN);
        Play.frames(20);
        assertEquals(5, p.state);
        Game.keyDown(LEFT, true);
        until(p, 1);
        Game.keyDown(LEFT, false);
        // form 2 comes out below its ledge, flies up, and leaves from the spot below the station
        Actor s = enter(p, 2, -40);
        int y = Play.y(p);
        Play.hold(UP, 4);
        assertTrue(Play.y(p) < y);
        Play.frames(10);
        // The player is moved 50 px right of the station before flying back with UP.
        p.posX = s.posX + (50 << 8);
        Play.frames(15);
        Game.keyDown(UP, true);
        until(p, 1);
        Game.keyDown(UP, false);
        assertEquals(0, Actor.cutscene);
        assertEquals("back on the ledge", Play.y(s), Play.y(p));
    }

    /** A capture needs the player within 16 px; a player in a form is turned back by any station. */
    @Test
    public void stationsCaptureWhenAlignedAndToggleTheCutscene() {
        Actor p = Play.start(6);
        Actor s = station(p, 1, -20);
        Play.frames(20);
        assertEquals("waiting, open", 2, s.action);
        assertEquals(37, s.owner.state);
        assertEquals(1, p.kind);
        // 10 px is inside the 16 px capture range.
        p.posX = s.posX - (10 << 8);
        Play.frames(1);
        assertEquals(1, Actor.cutscene);
        assertEquals(34, p.action);
        assertEquals(35, s.owner.state);
        until(p, 30);
        assertSame(Actor.hitTable, p.animData);
        // Form 1 comes out 70 px ahead of its station.
        assertEquals("70 px ahead", Play.x(s) + 70, Play.x(p));

        station(p, 3, -10);
        for (int i = 0; i < 30 && Actor.cutscene == 1; i++) {
            Play.frames(1);
        }
        // Turning back shows as -1, and then as 0 once the player is kind 1 again.
        assertEquals("the form-3 station turns form 1 back", -1, Actor.cutscene);
        until(p, 1);
        assertEquals(0, Actor.cutscene);
        assertSame(Actor.moveTable, p.animData);
    }

    /** Form 3 clings only where both box edges have solid tiles above, walks the ceiling to its end, and lets go. */
    @Test
    public void form3ClingsToTheCeilingAndLetsGo() {
        Actor p = Play.start(6);
        enter(p, 3, -40);
        // At x 546 one box edge is past the shelf's end, so the jump falls back to the ground at y
        // 191.
        p.posX = 546 << 8;
        Play.press(UP);
        Play.frames(25);
        assertFalse("one edge past the shelf", (p.bits & 1024) != 0);
        assertEquals(191, Play.y(p));

        p.posX = 500 << 8;
        Play.press(UP);
        Play.frames(15);
        assertTrue((p.bits & 1024) != 0);
        assertTrue(p.dirty);
        assertEquals("feet on the shelf's underside", 112, Play.y(p));
        Play.hold(RIGHT, 20);
        // The right box edge, 6 px right of x, stops at the shelf's end at 544.
        assertEquals("stops at the shelf's end", 544, Play.x(p) + 6);
        Play.frames(1);
        assertTrue((p.bits & 1024) != 0);

        Play.press(DOWN);
        assertFalse(p.dirty);
        // Letting go flips the same box below the feet, moving y from 112 to 126 at once before
        // the fall.
        assertEquals("the same box, now below the feet", 126, Play.y(p));
        Play.frames(20);
        assertEquals(191, Play.y(p));
        assertEquals(5, p.state);
    }
}
