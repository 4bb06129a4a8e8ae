/*
 * Plays bosses through whole levels with Play's frame stepping and Game's key state. It then
 * checks their attack order, their parts, their death and the level's records. Actors are found by
 * walking Game's chain from firstActor through nextActor. An actor counts as live when its slot
 * equals its index, as placed when it has a level cell, and as a part when its cell is negative.
 * attacks keeps the player at full health and records the state of each new row in actions 5 to 7.
 * takeDamage reaches Actor's private hit routine through reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;
import org.junit.Test;

/** Bosses 22 to 25 and their parts, placed by the shipped levels 7 to 9 and run by Game's frame. */
public class BossTest {

    /**
     * Bit masks for Game.keyDown; several can be changed at once, as the release of LEFT | RIGHT |
     * FIRE shows.
     */
    private static final int LEFT = 4, RIGHT = 8, FIRE = 1 << 20;

    @Test
    public void theBruteAttacksWithItsPartsIsBeatenAndStaysBeaten() {
        Actor p = Play.start(7);
        Actor b = null;
        // Holds RIGHT for at most 200 frames until the placed boss of kind 22 streams in; if it
        // never does, b stays null and the next read throws.
        Game.keyDown(RIGHT, true);
        for (int i = 0; i < 200 && b == null; i++) {
            Play.frames(1);
            b = find(22, true);
        }
        Game.keyDown(RIGHT, false);
        // The cell is kept because it is still needed after b has left its slot: to read the
        // level's object flags and to place the player on re-entry.
        int cell = b.cell;
        boolean partHurt = false;
        for (int i = 0; i < 600 && !partHurt; i++) {
            // Refilled every frame so contact damage can never end the run early.
            p.health = Actor.maxHealth;
            // Contact is sampled before the frame as well as after it, so a hit from an overlap
            // that forms and clears inside the frame still counts.
            boolean byBoss = touches(b, p), byPart = touches(parts(22), p);
            // Only floating texts added during this frame are scanned; a style 1 text at the
            // player's x is taken as the player's damage number.
            int texts = FloatingText.live.size();
            Play.frames(1);
            boolean hurt = false;
            for (int k = texts; k < FloatingText.live.size(); k++) {
                FloatingText t = (FloatingText) FloatingText.live.elementAt(k);
                hurt |= t.style == 1 && t.x == p.posX;
            }
            // The hit counts as a part's only when the boss's own box touched neither before nor
            // after the frame, and some part's box did.
            partHurt = hurt && !byBoss && !touches(b, p) && (byPart || touches(parts(22), p));
        }
        assertTrue("a wave or an axe hurt the player", partHurt);

        // Health is cut so that firing on every third frame for 1500 frames is enough to finish
        // the boss.
        b.health = 60;
        int level = Actor.playerLevel;
        for (int i = 0; i < 1500 && b.slot != -1; i++) {
            p.health = Actor.maxHealth;
            // posX is in 1/256 px, so dx is in pixels. Example: with the boss 40 px to the right,
            // RIGHT is held. At dx 10 while facing left, RIGHT is held only long enough to turn
            // round, and the player then stands and swings.
            int dx = (b.posX - p.posX) >> 8;
            Game.keyDown(LEFT, dx < -30 || dx < 0 && !p.facingLeft);
            Game.keyDown(RIGHT, dx > 30 || dx > 0 && p.facingLeft);
            // Fire is pressed and then released on alternating frames, so each press is a fresh
            // key-down.
            Game.keyDown(FIRE, i % 3 == 0);
            Play.frames(1);
        }
        Game.keyDown(LEFT | RIGHT | FIRE, false);
        assertEquals("beaten", -1, b.slot);
        assertTrue(Actor.playerLevel > level);
        assertTrue("its XP shows", xpShown(300));
        // Bit 0x400 of the boss's cell is expected to be set once the boss is beaten; the re-entry
        // below checks that the boss does not come back at that cell.
        assertTrue((Game.objectFlags[cell] & 0x400) != 0);
        assertTrue("no part left", parts(22).isEmpty());

        // Leaving for level 8 and coming back rebuilds level 7 from its objects.
        Game.enterLevel(8);
        Game.enterLevel(7);
        // objects[cell][3] is the cell's x in pixels; the shift turns it into the fixed-point
        // position.
        p.posX = Game.objects[cell][3] << 8;
        Play.frames(30);
        assertNull("stays beaten", find(22, true));
    }

    /** Kind 24 plays 17, 17, 18 at half health or more, and 17, 18, 22 below, 22 leading to the pillars. */
    @Test
    public void theSummonersAttacksFollowItsHealth() {
        Actor b = boss(8, 24, 60);
        // Attack rows are compared by the state each row starts in, written out as a list.
        assertEquals("orb, orb, bolt", "[10, 10, 11]", attacks(b, 3).toString());
        // One below half of params[0], so the low-health sequence applies from the next row on.
        b.health = b.params[0] / 2 - 1;
        assertEquals("orb, bolt, charge", "[10, 11, 4]", attacks(b, 3).toString());
        // Waits for state 12, then four more frames so that the pillars are placed.
        for (int i = 0; i < 300 && b.state != 12; i++) {
            Play.frames(1);
        }
        Play.frames(4);
        Actor[] pillars = {b.owner, b.partB, b.partC, b.partD};
        int ahead = b.facingLeft ? -1 : 1;
        for (int k = 0; k < 4; k++) {
            assertEquals(27, pillars[k].state);
            // Each pillar stands 0x5400 units (84 px) further ahead than the last; for example, k
            // 3 facing left sits 252 px left of the boss.
            assertEquals(b.posX + ahead * k * 0x5400, pillars[k].posX);
        }
    }

    /** Kind 25 plays 28, 28, 29 (the floor strike) at half health or more, and 28, 32 (the leap) below. */
    @Test
    public void theHoverersAttacksFollowItsHealth() {
        Actor b = boss(9, 25, 40);
        Actor p = Actor.player;
        assertEquals("swipe, swipe, floor strike", "[28, 28, 8]", attacks(b, 3).toString());
        // Waits up to 40 frames for the floor strike's spike to appear as a part.
        for (int i = 0; i < 40 && parts(25).isEmpty(); i++) {
            Play.frames(1);
        }
        Actor spike = (Actor) parts(25).elementAt(0);
        assertEquals(33, spike.state);
        assertEquals("under the player", p.posX, spike.posX);
        assertEquals("on the arena floor", Game.floorY << 8, spike.posY);

        b.health = b.params[0] / 2 - 1;
        assertEquals("swipe, leap", "[28, 10]", attacks(b, 2).toString());
        // Runs while action 7 (the leap) plays, for at most 60 frames, keeping the player alive.
        for (int i = 0; i < 60 && b.action == 7; i++) {
            p.health = Actor.maxHealth;
            Play.frames(1);
        }
        assertEquals("landed 61 px over the arena floor", (Game.floorY - 61) << 8, b.posY);
        assertEquals("and swipes", 28, b.state);
    }

    /** A killed gunner frees its shots and partD at once; as a scripted boss (flag 1) it dies in row 47. */
    @Test
    public void theGunnersPartsAreFreedWhenItDies() throws Exception {
        Actor b = boss(8, 23, 70);
        Actor p = Actor.player;
        int cell = b.cell;
        // Runs up to 900 frames at full player health until state 14, the dive.
        for (int i = 0; i < 900 && b.state != 14; i++) {
            p.health = Actor.maxHealth;
            Play.frames(1);
        }
        assertEquals("diving", 14, b.state);
        assertEquals("partD rides along", b.posX, b.partD.posX);
        // The parts are captured before the death so that their slots can still be checked after
        // they leave the chain.
        Vector parts = parts(23);
        assertEquals("four shots and partD", 5, parts.size());

        b.flag = 1;
        // Health 1 means the 20 damage below is enough to kill.
        b.health = 1;
        // The death starts inside the hit itself: state 47 and the freed parts are checked without
        // running a frame.
        takeDamage(b, 20);
        assertEquals(47, b.state);
        for (int k = 0; k < parts.size(); k++) {
            assertEquals(-1, ((Actor) parts.elementAt(k)).slot);
        }
        assertTrue(parts(23).isEmpty());
        // Twenty frames for row 47 to play out, after which the boss frees its own slot.
        Play.frames(20);
        assertEquals(-1, b.slot);
        assertTrue((Game.objectFlags[cell] & 0x400) != 0);
    }

    /** A hit in the charge (anim 4) plays the hurt row, then resumes row 4 at the step it was in. */
    @Test
    public void theSummonerResumesItsChargeAfterAHit() throws Exception {
        Actor b = boss(8, 24, 60);
        b.restoreState(22);
        // Nine frames into the charge, animStep is past 0, so a resume from step 0 would fail the
        // check below.
        Play.frames(9);
        int step = b.animStep;
        assertTrue(step > 0);
        takeDamage(b, 20);
        assertEquals("hurt", 7, b.action);
        for (int i = 0; i < 60 && b.action == 7; i++) {
            Play.frames(1);
        }
        assertEquals(5, b.action);
        assertEquals(4, b.state);
        assertEquals(step, b.animStep);
        for (int i = 0; i < 300 && b.state != 12; i++) {
            Play.frames(1);
        }
        assertEquals("then the pillars", 12, b.state);
    }

    /** The boss of a level once streamed in, with the player standing dx px to its left. */
    private static Actor boss(int level, int kind, int dx) {
        Play.start(level);
        // Scans every non-empty object of this kind and puts the player dx px to its left; if
        // several match, the last one sets the place.
        for (int c = 0; c < Game.objects.length; c++) {
            if (Game.objects[c] != null && Game.objects[c][1] == kind) {
                Actor.player.posX = (Game.objects[c][3] - dx) << 8;
            }
        }
        // Two frames for the stream to load the boss.
        Play.frames(2);
        return find(kind, true);
    }

    /** The animations of the boss's next n attack rows (actions 5 to 7), the player kept alive. */
    private static Vector attacks(Actor b, int n) {
        Vector seen = new Vector();
        int last = b.action;
        for (int i = 0; i < 600 && seen.size() < n; i++) {
            Actor.player.health = Actor.maxHealth;
            Play.frames(1);
            // A row is recorded once, on the frame its action first differs from the previous
            // frame's. Two back-to-back rows with the same action therefore merge: actions 5, 5, 6
            // record two states.
            if (b.action >= 5 && b.action <= 7 && b.action != last) {
                seen.addElement(new Integer(b.state));
            }
            last = b.action;
        }
        return seen;
    }

    /**
     * Returns the first live actor of this kind in chain order whose cell matches placed, or null
     * if there is none.
     */
    private static Actor find(int kind, boolean placed) {
        for (int i = Game.firstActor; i >= 0; i = Game.nextActor[i]) {
            Actor a = Game.actors[i];
            if (a.kind == kind && a.slot == i && (a.cell >= 0) == placed) {
                return a;
            }
        }
        return null;
    }

    /**
     * Collects every live actor of this kind that has no level cell, in chain order.
     */
    private static Vector parts(int kind) {
        Vector v = new Vector();
        for (int i = Game.firstActor; i >= 0; i = Game.nextActor[i]) {
            Actor a = Game.actors[i];
            if (a.kind == kind && a.cell < 0 && a.slot == i) {
                v.addElement(a);
            }
        }
        return v;
    }

    /** Whether the attack box of a or of one of the actors in v overlaps p's body. */
    private static boolean touches(Object a, Actor p) {
        // A Vector is scanned as given and an Actor is wrapped in a new one; any other object
        // gives an empty list and false.
        Vector v = a instanceof Vector ? (Vector) a : new Vector();
        if (a instanceof Actor) {
            v.addElement(a);
        }
        short[] box = new short[4];
        for (int k = 0; k < v.size(); k++) {
            ((Actor) v.elementAt(k)).loadBox(1, box);
            if (p.overlapsBox(box)) {
                return true;
            }
        }
        return false;
    }

    private static boolean xpShown(int value) {
        for (int i = 0; i < FloatingText.live.size(); i++) {
            FloatingText t = (FloatingText) FloatingText.live.elementAt(i);
            // A style 0 text with this value is taken as an XP number.
            if (t.style == 0 && t.value == value) {
                return true;
            }
        }
        return false;
    }

    private static void takeDamage(Actor b, int damage) throws Exception {
        Method m = Actor.class.getDeclaredMethod("takeDamage", int.class, int.class);
        m.setAccessible(true);
        // The second argument is always 1 here.
        m.invoke(b, damage, 1);
    }
}
