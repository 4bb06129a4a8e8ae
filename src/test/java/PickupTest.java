/*
 * Drives level 3 through Play's frame loop to check kind-47 pickups and the crate at cell 2.
 * Breaking the crate spills items that the walk collects, each pickup state adds HP, MP or coins
 * and leaves a kind-31 popup, and a broken crate is recorded in Actor.trapList. Game's state is
 * static and shared by all tests, so each test begins with Play.start, which calls Game.newGame
 * before entering the level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Pickups and crates in level 3. */
public class PickupTest {

    /**
     * Key bit 20 is the same value the other tests pass to keyDown to attack or confirm.
     */
    private static final int FIRE = 1 << 20;

    /**
     * Walks Game's actor list from firstActor along nextActor until it reaches -1, counting actors
     * of the given kind. A negative state counts every state, so live(47, -1) is every pickup.
     */
    private static int live(int kind, int state) {
        int n = 0;
        for (int i = Game.firstActor; i >= 0; i = Game.nextActor[i]) {
            Actor a = Game.actors[i];
            n += a.kind == kind && (state < 0 || a.state == state) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void aBrokenCrateDropsWhatTheWalkCollectsAndTheItemDoesNotComeBack() {
        Actor p = Play.start(3);
        // HP 40 and MP 30 are chosen so the sums checked after the walk are 40 + 30 = 70 and 30 +
        // 50 = 80.
        p.health = 40;
        p.flag = 30;
        Play.walkTo(130);
        Play.press(FIRE);
        Play.frames(12);
        // findActorIndex takes a level cell and returns -1 when no live actor was placed from it.
        assertEquals("crate gone", -1, Game.findActorIndex(2));
        assertEquals("item and six coins", 7, live(47, -1));
        for (int i = Game.firstActor; i >= 0; i = Game.nextActor[i]) {
            Actor c = Game.actors[i];
            // Only coins in state 22 or above are checked: velocity and acceleration of the same
            // sign mean the coin keeps speeding away from where it was spawned.
            assertTrue("a coin's fan curves outward", c.kind != 47 || c.state < 22 || c.velX * c.accelX > 0);
        }
        Play.walkTo(345);
        assertEquals("+30 HP", 70, p.health);
        assertEquals("3 x 5 + 2 x 10 + 30", 65, Actor.money);
        assertEquals("+50 MP from the placed item", 80, p.flag);
        // After the walk, every kind-47 actor still alive must be in state 29, 30 or 31, the
        // states that collected coins pass into in the next test.
        assertEquals(0, live(47, -1) - live(47, 29) - live(47, 30) - live(47, 31));

        // Re-entering the level must not place cell 5 again.
        Game.enterLevel(3);
        Play.frames(3);
        assertEquals(-1, Game.findActorIndex(5));
    }

    @Test
    public void eachStateAddsItsValueUpToTheMaximumWithItsPopup() {
        Actor p = Play.start(3);
        // Expected values per state, starting from HP 60 and MP 50. State 0 gives 90, states 1 to
        // 6 stop at 120, state 7 raises MP to 70, and states 8 to 10 stop at 100.
        int[] hp = {90, 120, 120, 120, 120, 120, 120, 60, 60, 60, 60};
        int[] mp = {50, 50, 50, 50, 50, 50, 50, 70, 100, 100, 100};
        for (int s = 0; s <= 10; s++) {
            p.health = 60;
            p.flag = 50;
            Actor.spawn(47, s, p.posX, p.posY, false);
            Play.frames(3);
            assertEquals("HP of state " + s, hp[s], p.health);
            assertEquals("MP of state " + s, mp[s], p.flag);
            // Each popup's state is 32 plus the pickup's state, so popups left over from earlier
            // rounds never match this count.
            assertEquals("popup of state " + s, 1, live(31, 32 + s));
        }
        // Triples of spawn state, money gained and state after collection: 22 gives 5 and turns
        // into 29, 23 gives 10 and turns into 30, 24 gives 30 and turns into 31.
        int[] coins = {22, 5, 29, 23, 10, 31, 24, 30, 30};
        for (int i = 0; i < coins.length; i += 3) {
            int before = Actor.money;
            Actor.spawn(47, coins[i], p.posX, p.posY, false);
            Play.frames(3);
            assertEquals(before + coins[i + 1], Actor.money);
            assertEquals(1, live(47, coins[i + 2]));
            Play.frames(8);
        }
    }

    @Test
    public void aBrokenCrateIsRecordedForItsLevelAndCell() {
        Play.start(3);
        Play.frames(1);
        // Puts the crate straight into state 1, with no walk or attack, then gives it ten frames
        // to break.
        Game.actors[Game.findActorIndex(2)].changeState(1, true);
        Play.frames(10);
        assertEquals(1, Actor.trapCount);
        // The record holds the level from bit 12 up and the cell in the low bits, so 3 << 12 | 2
        // is 12290.
        assertEquals(3 << 12 | 2, Actor.trapList[0]);

        // With bit 0x400 cleared, only the trap record can tell loadActor the crate is broken. The
        // call must return an actor with slot -1 and set the bit again.
        Game.objectFlags[2] &= ~0x400;
        assertEquals("matched at load", -1, Game.loadActor(2, true).slot);
        assertTrue((Game.objectFlags[2] & 0x400) != 0);
        Game.enterLevel(4);
        Play.frames(2);
        // The record also matches on the level, so cell 2 of level 4 still loads.
        assertTrue("cell 2 of level 4 is another crate", Game.findActorIndex(2) >= 0);
    }
}
