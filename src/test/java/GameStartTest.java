import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameStartTest {

    @Test
    public void theMidletStartsTheGameAndThePlayerWalksJumpsAndLands() {
        Emulator.start();
        Actor p = Actor.player;
        assertNotNull(p);
        assertEquals(p.childCount, Actor.maxEnergy);
        assertNotNull(Actor.anchor);
        int floor = p.posY >> 8;
        int x0 = p.posX >> 8;

        Emulator.key(-4, 10);
        Emulator.waitFrames(6);
        assertTrue("walked right", (p.posX >> 8) > x0 + 20);

        int top = floor;
        Emulator.key(-1, 1);
        for (int i = 0; i < 30; i++) {
            Emulator.waitFrames(1);
            top = Math.min(top, p.posY >> 8);
        }
        assertTrue("rose", top < floor - 30);
        assertEquals("landed", floor, p.posY >> 8);
        assertTrue((p.bits & 1) != 0);
    }
}
