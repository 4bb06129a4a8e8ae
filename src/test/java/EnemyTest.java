/*
 * Loads level 1's enemies through Game.loadActor next to the player, then steps frames with keys
 * to check blows, kills, XP, level-ups and drops. Private Actor methods such as startDeath and
 * spawnRandomDrops are called through reflection. count tallies actors of a kind in the chain,
 * optionally by action, without checking that they are live.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import org.junit.Test;

/** Level 1's enemies: their attacks, death, XP, level-up and drops. */
public class EnemyTest {

    static final int ATTACK = 1 << 20;

    /** Level object {@code cell} loaded as the stream would, with the player {@code dx} px before it. */
    static Actor near(int cell, int dx) {
        Actor p = Play.start(1);
        // Cells 3 and 4 of the object row are its x and y in pixels.
        p.posX = (Game.objects[cell][3] - dx) << 8;
        p.posY = Game.objects[cell][4] << 8;
        Game.objectFlags[cell] |= 0x10;
        return Game.loadActor(cell, true);
    }

    static int count(int kind, int action) {
        int n = 0;
        for (int i = Game.firstActor; i >= 0; i = Game.nextActor[i]) {
            // A negative action matches any action.
            if (Game.actors[i].kind == kind && (action < 0 || Game.actors[i].action == action)) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void theSoldierHurtsThePlayerDiesFromHitsGivesItsXpAndDrops() {
        Actor e = near(1, 30);
        Actor p = Actor.player;
        // params[8] is set to the XP the kill should give, 40 here.
        e.params[8] = 40;
        e.params[4] = 16;
        // Steps frames until the player's health drops from 120, the value it is assumed to start
        // at.
        for (int i = 0; i < 40 && p.health == 120; i++) {
            Play.frames(1);
        }
        assertTrue("hurt by the soldier's blow", p.health < 120 && e.action == 6);
        for (int i = 0; i < 300 && e.health > 0; i++) {
            // Walks right only while the enemy is over 40 px away, so the player stays in reach
            // while swinging on every other frame.
            Game.keyDown(8, e.posX > p.posX + (40 << 8));
            Game.keyDown(ATTACK, i % 2 == 0);
            Play.frames(1);
        }
        Game.keyDown(ATTACK, false);
        Game.keyDown(8, false);
        assertEquals("dying", 0, e.action);
        // The XP text is expected second to last among the live texts.
        FloatingText xp = (FloatingText) FloatingText.live.elementAt(FloatingText.live.size() - 2);
        assertEquals("its XP shown", 40, xp.value);
        assertEquals("XP 40 reaches the threshold", 1, Actor.playerLevel);
        assertEquals(150, Actor.maxHealth);
        assertTrue("healed", p.health > 120);
        for (int i = 0; i < 80 && e.slot != -1; i++) {
            Play.frames(1);
        }
        assertEquals("removed", -1, e.slot);
        assertEquals("its coin", 1, count(47, -1));
    }

    /** Kinds 10-11, 12-18 and 19-20 near the player each play their own blow; 13 throws a shot. */
    @Test
    public void eachKindPicksItsAttackByDistance() {
        // Each row gives {cell, kind, expected state of its blow}.
        int[][] cases = {{1, 10, 9}, {2, 11, 10}, {3, 12, 9}, {4, 13, 9}, {5, 16, 9}, {6, 19, 9}};
        for (int c = 0; c < cases.length; c++) {
            Actor e = near(cases[c][0], 28);
            for (int i = 0; i < 30 && e.action != 6; i++) {
                Play.frames(1);
            }
            assertEquals("kind " + cases[c][1], 6, e.action);
            assertEquals("kind " + cases[c][1], cases[c][2], e.state);
            if (cases[c][1] == 13) {
                Play.frames(14);
                // The shot is counted whether it is in action 98 or 97.
                assertEquals("the thrown shot", 1, count(13, 98) + count(13, 97));
            }
        }
        // At 120 px the kind 19 enemy is out of reach, so it leaves action 1 for action 98 instead
        // of a blow.
        Actor far = near(6, 120);
        for (int i = 0; i < 30 && far.action == 1; i++) {
            Play.frames(1);
        }
        assertEquals("out of reach kind 19 lunges", 98, far.action);
        near(8, 0);
        for (int i = 0; i < 200 && count(21, 98) == 0; i++) {
            Play.frames(1);
        }
        assertEquals("kind 21 homes in and shoots", 1, count(21, 98));
    }

    @Test
    public void xpOverflowCarriesAcrossTwoLevels() throws Exception {
        // 100 px away keeps the enemy from fighting before it is killed directly.
        Actor e = near(1, 100);
        e.params[8] = 140;
        Method death = Actor.class.getDeclaredMethod("startDeath");
        death.setAccessible(true);
        death.invoke(e);
        assertEquals(2, Actor.playerLevel);
        // 140 XP passes the thresholds 40 and 90, leaving 10, and the next threshold is 150.
        assertEquals("140 - 40 - 90 left over", 10, Actor.xp);
        assertEquals(150, Actor.xpLeft);
        assertEquals(185, Actor.player.health);
        assertEquals(33, Actor.player.attackPower);
    }

    /** The item's odds fall as the meter it weighs fills: HP for items 1-3, MP above. */
    @Test
    public void dropOddsFollowTheMeterRatio() throws Exception {
        Actor p = Play.start(1);
        Game.autoUseMode = 1;
        Method drops = Actor.class.getDeclaredMethod("spawnRandomDrops");
        drops.setAccessible(true);
        // A bare Actor outside the chain is used only to roll drops.
        Actor e = new Actor();
        e.kind = 10;
        e.params = new short[] {1, 0, 0, 0, 1};
        int[] n = new int[3];
        for (int c = 0; c < 3; c++) {
            // params[4] picks the item: 1 weighs HP and 8 weighs MP.
            e.params[4] = (short) (c == 2 ? 8 : 1);
            p.health = c == 0 ? Actor.maxHealth : 1;
            for (int i = 0; i < 400; i++) {
                drops.invoke(e);
                for (int s = Game.firstActor; s >= 0; s = Game.nextActor[s]) {
                    if (Game.actors[s].kind == 47) {
                        n[c]++;
                        // Each drop is counted and freed at once, so 400 rolls never run out of
                        // slots.
                        Game.releaseSlot(s);
                    }
                }
                Game.tick();
            }
        }
        // At 1 in 20 over 400 rolls about 20 drops are expected, so 60 leaves a wide margin; the
        // HP-near-0 case expects about 200 against a bound of 120.
        assertTrue("full HP: 1 in 20", n[0] < 60);
        assertTrue("HP near 0: 10 in 20", n[1] > 120);
        assertTrue("MP full: 1 in 20", n[2] < 60);
    }
}
