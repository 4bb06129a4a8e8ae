/*
 * Drives level 1 frame by frame through Play and Game to check melee damage against the soldier
 * that soldier() loads. The combo and air attack tests read the player's state and compare each
 * health drop with the floating numbers added that frame. takeDamage is reached by reflection to
 * sample its spread. Actor, Game and FloatingText keep static state, so each test rebuilds its
 * soldier first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import org.junit.Test;

/** The combo, the air attack and the damage they deal, on the soldier (kind 10) of level 1. */
public class AttackTest {

    /**
     * Key bits passed to Game.keyDown and Play.press.
     */
    static final int UP = 1, ATTACK = 1 << 20;

    /** Level 1's soldier at x 330, loaded as the stream would, with the player 30 px before it. */
    static Actor soldier() {
        Actor p = Play.start(1);
        p.posX = 300 << 8;
        Game.objectFlags[1] |= 0x10;
        return Game.loadActor(1, true);
    }

    /** The hit numbers (styles 1 and 2) shown since index {@code from} of the live texts, at x > 315. */
    static int shown(int from) {
        int sum = 0;
        for (int i = from; i < FloatingText.live.size(); i++) {
            FloatingText t = (FloatingText) FloatingText.live.elementAt(i);
            // x >> 8 turns 8.8 into pixels; the cut at 315 keeps numbers over the soldier at 330
            // and drops any over the player at 300.
            if ((t.style == 1 || t.style == 2) && t.x >> 8 > 315) {
                sum += t.value;
            }
        }
        return sum;
    }

    @Test
    public void theComboChainAndTheAirAttackHitTheSoldierByTheNumbersShown() {
        Actor e = soldier();
        e.health = 1000;
        e.params[1] = 0;
        boolean[] seen = new boolean[40];
        int hits = 0;
        for (int i = 0; i < 40; i++) {
            int hp = e.health, from = FloatingText.live.size();
            // Holding on even frames and releasing on odd ones makes every other frame a fresh
            // press.
            Game.keyDown(ATTACK, i % 2 == 0);
            Play.frames(1);
            // States index a 40-slot array, so any state of 40 or more would throw here.
            seen[Actor.player.state] = true;
            if (e.health != hp) {
                hits++;
                // Health falling from 1000 to 953 must be matched by shown numbers summing to 47.
                assertEquals("the drop is the number shown", hp - e.health, shown(from));
            }
        }
        Game.keyDown(ATTACK, false);
        assertTrue("hits 1 to 4 of the chain", seen[13] && seen[14] && seen[15] && seen[16]);
        assertTrue(hits >= 2);
        assertTrue("the counter shows from 2 hits on", Actor.attackCount >= 2 && Actor.focusTarget != null);
        assertEquals(Actor.attackCount, Actor.font.value);

        // Twenty idle frames pass before the player is put 24 px left of the soldier.
        Play.frames(20);
        int hp = e.health;
        Actor.player.posX = e.posX - (24 << 8);
        Play.frames(2);
        Play.press(UP);
        Play.press(ATTACK);
        assertEquals("the air attack", 12, Actor.player.state);
        Play.frames(4);
        assertTrue(e.health < hp);
    }

    /** Variance of 10 % (20 % up for the fourth hit), crits that add 50 to 90 % of the attack. */
    @Test
    public void damageStaysInsideItsVarianceAndCritBounds() throws Exception {
        Actor e = soldier();
        Method hit = Actor.class.getDeclaredMethod("takeDamage", int.class, int.class);
        hit.setAccessible(true);
        Actor.player.attackPower = 20;
        // anim takes only 1 and 4: a plain hit and the fourth hit.
        for (int anim = 1; anim <= 4; anim += 3) {
            Actor.attackId = anim;
            int min = 999, max = 0;
            for (int i = 0; i < 2000; i++) {
                e.health = 100000;
                int shown = ((Integer) hit.invoke(e, 100, 0)).intValue();
                assertEquals(100000 - shown, e.health);
                min = Math.min(min, shown);
                max = Math.max(max, shown);
            }
            // With attackPower 20 a crit adds 10 to 18, so hit 1 spans 90 to 110 and up to 128
            // with a crit, hit 4 spans 100 to 120 and up to 138; 2000 draws must land within 3 of
            // the floor.
            assertTrue(min >= (anim == 4 ? 100 : 90) && min < (anim == 4 ? 103 : 93));
            assertTrue("crits", max > (anim == 4 ? 120 : 110) && max <= (anim == 4 ? 138 : 128));
        }
        Actor.attackId = 1;
        e.health = 1000;
        // A second argument of 1 deals the amount unchanged.
        assertEquals("a fixed hit has no variance", 340, ((Integer) hit.invoke(e, 340, 1)).intValue());
        Actor.attackId = 9;
        e.health = 1000;
        // The returned 74 is not the health lost: 1000 falls to 630, a loss of 370.
        assertEquals(74, ((Integer) hit.invoke(e, 0, 1)).intValue());
        assertEquals(630, e.health);
    }

    @Test
    public void aLoneSwingHurtsOnceAndALaterLoneSwingAgain() {
        Actor e = soldier();
        e.health = 1000;
        e.params[1] = 0;
        for (int swing = 0; swing < 2; swing++) {
            int hits = 0;
            // Each swing starts with the soldier 24 px ahead of the player.
            e.posX = Actor.player.posX + (24 << 8);
            for (int i = 0; i < 40; i++) {
                int hp = e.health;
                // Only frame 0 presses ATTACK, so all 40 frames follow one press, and exactly one
                // of them may lower health.
                Game.keyDown(ATTACK, i == 0);
                Play.frames(1);
                hits += e.health < hp ? 1 : 0;
            }
            assertEquals("swing " + swing, 1, hits);
        }
    }
}
