/*
 * Pits the player against the soldier at level 1's cell 1, placed by hand through bit 0x10 in its
 * flags and loadActor. nextBlow runs frames until a hit registers and reads the number it showed
 * from FloatingText.live. The first test follows the damage drain, the healing item at low HP,
 * death and respawn. The second buys a revive item at level 6's save point, and the third calls
 * the private takeHit by reflection to check the damage rules.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import org.junit.Test;

/** The player hit by level 1's soldier: damage, items at low HP, revive, death and respawn. */
public class PlayerHurtTest {

    /** Runs frames until the soldier's next blow lands; returns the number shown for it. */
    static int nextBlow(Actor p) {
        for (int i = 0; i < 300; i++) {
            // Records the count of floating texts and the pending damage before the frame, so the
            // first text the blow adds sits at index from.
            int from = FloatingText.live.size(), en = p.pendingDamage;
            Play.frames(1);
            // A blow has landed once pending damage rises, the player goes down (action 42) or the
            // game switches to mode 35.
            if (p.pendingDamage > en || p.action == 42 || Game.mode == 35) {
                FloatingText t = (FloatingText) FloatingText.live.elementAt(from);
                // Style 1 marks a damage number; any other text makes the result -1.
                return t.style == 1 ? t.value : -1;
            }
            // Keeps the player at x 300 or further right between blows.
            p.posX = Math.max(p.posX, (300 << 8));
        }
        return -1;
    }

    @Test
    public void hurtSavedByItemsRevivedThenKilledAndBroughtBack() {
        Actor p = Play.start(1);
        p.posX = 300 << 8;
        Game.objectFlags[1] |= 0x10;
        Game.loadActor(1, true);
        // Slot 1 holds the item that heals at low HP, as the second round below checks.
        Game.inventory[1] = 1;
        assertEquals("soldier's attack 14 less defence 4", 10, nextBlow(p));
        // When the number shows, the 10 points are still pending, so health reads 120 and drains
        // to 110 over the next two frames.
        assertEquals("drained over the next ticks", 120, p.health);
        int x = p.posX;
        Play.frames(2);
        assertEquals(110, p.health);
        assertTrue("knocked back", p.posX < x);

        Play.frames(40);
        p.health = 25;
        nextBlow(p);
        Play.frames(3);
        // 25 less 10 leaves 15, which is under 18, that is 15 % of the 120 the player starts with.
        // The item then adds 48, giving 63.
        assertEquals("15 is at or under 15 %: the item adds 48", 63, p.health);
        assertEquals(0, Game.inventory[1]);

        Game.inventory[1] = 0;
        Play.frames(40);
        p.health = 5;
        nextBlow(p);
        assertEquals("down", 42, p.action);
        // Waits while the player is in the down action 42, up to 400 frames, for death and respawn
        // to play out.
        for (int i = 0; i < 400 && p.action == 42; i++) {
            Play.frames(1);
        }
        assertEquals("back at the level's start", 40, Play.x(p));
        assertEquals(1, Game.currentLevel);
        assertEquals(120, p.health);
    }

    @Test
    public void aReviveItemBoughtAtTheSavePointBringsThePlayerBack() {
        Actor p = Play.start(6);
        p.posX = 120 << 8;
        // Enough money for one revive with 10 left over, so a second purchase must fail.
        Actor.money = Game.REVIVE_PRICE + 10;
        Play.frames(2);
        // Taps fall between frames: fire opens the save point's menu, key 1 (UP in SpecialTest)
        // moves the cursor, and fire buys.
        Play.tap(1 << 20);
        Play.tap(1);
        Play.tap(1 << 20);
        assertEquals("bought at the save point", 1, Game.inventory[Game.REVIVE]);
        Play.tap(1 << 20);
        assertEquals("too few coins for another", 1, Game.inventory[Game.REVIVE]);
        assertEquals(10, Actor.money);
        // Key bit 21 is tapped before leaving for level 1.
        Play.tap(1 << 21);

        Game.enterLevel(1);
        p.posX = 300 << 8;
        Game.objectFlags[1] |= 0x10;
        Game.loadActor(1, true);
        // With no healing item, only the revive item can save the player from the blow at 5 HP.
        Game.inventory[1] = 0;
        p.health = 5;
        nextBlow(p);
        Play.frames(1);
        assertEquals("revived", Actor.maxHealth, p.health);
        assertEquals(0, Game.inventory[Game.REVIVE]);
    }

    @Test
    public void damageLessDefenceIsAtLeastOneAndOnlyOutsideTheHitWindow() throws Exception {
        Actor p = Play.start(1);
        Method fire = Actor.class.getDeclaredMethod("takeHit", int.class, int.class);
        fire.setAccessible(true);
        // Each row is takeHit's two arguments, the cooldown set before the call, and the pending
        // damage expected. With a second argument of 0, an attack of 30 gives 26 when the cooldown
        // is 14 or more and nothing at 13. With 3 the cut-off is 7. An attack of 2 still gives the
        // floor of 1.
        int[][] cases = {{2, 0, 100, 1}, {30, 0, 100, 26}, {30, 0, 14, 26}, {30, 0, 13, 0}, {9, 3, 7, 9}, {9, 3, 6, 0}};
        for (int i = 0; i < cases.length; i++) {
            // Reset before every case so each one reads only its own hit.
            p.pendingDamage = 0;
            Actor.cooldown = cases[i][2];
            fire.invoke(p, cases[i][0], cases[i][1]);
            assertEquals("case " + i, cases[i][3], p.pendingDamage);
        }
    }
}
