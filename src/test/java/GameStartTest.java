/*
 * Boots the MIDlet through Emulator and checks that a player exists at full health. Holding key -4
 * must then move it over 20 px right and key -1 must lift it over 30 px; positions are fixed
 * point, shifted by 8 to get pixels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameStartTest {

    @Test
    public void theMidletStartsTheGameAndThePlayerWalksAndJumps() {
        Emulator.start();
        Actor p = Actor.player;
        assertNotNull(p);
        assertEquals(p.health, Actor.maxHealth);
        assertNotNull(Actor.anchor);
        int floor = p.posY >> 8;
        int x0 = p.posX >> 8;

        Emulator.key(-4, 10);
        Emulator.waitFrames(6);
        assertTrue("walked right", (p.posX >> 8) > x0 + 20);

        Emulator.key(-1, 1);
        Emulator.waitFrames(4);
        assertTrue("rose", (p.posY >> 8) < floor - 30);
    }
}
