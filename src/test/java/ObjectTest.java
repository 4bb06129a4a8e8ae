/*
 * Walks the player through level 3 to break a pot, meet the spikes, work the lever and its door,
 * and raise pillar segments. Play.live(cell) gives the live actor of a level cell, or null once it
 * is gone. Game.levelBits and Game.objectFlags are read to check what each object has recorded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import org.junit.Test;

/** Hazards, breakables, the lever and its door in level 3. */
public class ObjectTest {

    private static final int RIGHT = 8, FIRE = 1 << 20;

    @Test
    public void thePlayerBreaksAPotWithTwoSwingsAndMeetsTheSpikes() {
        Actor p = Play.start(3);
        Play.walkTo(384);
        Play.press(FIRE);
        Play.frames(16);
        // animStep2 counts the pot's cracks: one after the first swing.
        assertEquals("one swing cracks the pot", 1, Play.live(6).animStep2);
        Play.press(FIRE);
        Play.frames(16);
        assertNull("the second breaks it", Play.live(6));
        // A broken pot sets bit 0x400 on its cell.
        assertTrue((Game.objectFlags[6] & 0x400) != 0);
        p.posX = 760 << 8;
        Play.walkTo(790);
        int hp = p.health;
        Game.keyDown(RIGHT, true);
        Play.frames(10);
        assertTrue("the spikes hurt", p.health < hp);
        // Action 16 (running) shows the player kept running rather than flinching.
        assertEquals("without a flinch", 16, p.action);
    }

    @Test
    public void theLeverSetsTheBitWhenItOpensAndTogglesItWhenItCloses() {
        Play.start(3);
        Play.walkTo(586);
        Actor door = Play.live(11);
        // Bit 2 is already set, so opening leaves it at 2 while closing toggles it to 0.
        Game.levelBits[3] = 2;
        Play.press(FIRE);
        Play.frames(24);
        assertEquals(2, door.state);
        assertEquals("set, not toggled", 2, Game.levelBits[3]);
        Play.press(FIRE);
        Play.frames(24);
        assertEquals("shut again", 0, door.state);
        assertEquals("toggled off", 0, Game.levelBits[3]);
    }

    @Test
    public void pillarSegmentsStackTenPixelsApartAndGoWithTheHead() {
        Actor p = Play.start(3);
        p.posX = 2960 << 8;
        p.posY = 175 << 8;
        Play.frames(3);
        assertTrue("on the pillar ground", (p.bits & 0x2000) != 0);
        p.homeY = p.posY;
        // The head is spawned 5120 units, 20 px, below homeY.
        Actor head = Actor.spawn(33, 11, p.posX, p.homeY + 5120, false);
        head.animStep2 = 30;
        p.child = head;
        Play.frames(40);
        Vector segs = new Vector();
        for (int i = Game.firstActor; i >= 0; i = Game.nextActor[i]) {
            if (Game.actors[i].kind == 33 && Game.actors[i].state == 13) {
                segs.addElement(Game.actors[i]);
            }
        }
        assertEquals(head.health, segs.size());
        assertTrue(segs.size() >= 5);
        for (int k = 0; k < segs.size(); k++) {
            Actor s = (Actor) segs.elementAt(k);
            // Segment k stands animStep2 times 10 px above homeY, with animStep2 running 1, 2, 3
            // in chain order.
            assertEquals(p.homeY - s.animStep2 * 2560, s.posY);
            assertEquals(k + 1, s.animStep2);
        }
        // Waits up to 100 frames for the head to be released; its segments must be freed with it.
        for (int i = 0; i < 100 && p.child != null; i++) {
            Play.frames(1);
        }
        assertNull(p.child);
        for (int k = 0; k < segs.size(); k++) {
            assertEquals(-1, ((Actor) segs.elementAt(k)).slot);
        }
    }
}
