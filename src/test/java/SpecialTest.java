/*
 * Checks the five specials, states 35 to 39, whose MP prices are in PRICE. The tests cover buying
 * a special at level 6's save point, the learnt bit and MP needed to cast with key 16, the two
 * centre specials that carry the player to mid-screen and back, the grab on level 1's soldier, and
 * the companion Actor.anchor. ready starts a level with all five learnt bits (31) and 300 MP.
 * target builds a kind-10 dummy that takes hits, and effect finds the kind-31 effect actor in a
 * given state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The five specials: learnt at the save point, cast with key 16 for MP; their effects; the companion. */
public class SpecialTest {

    private static final int UP = 1, DOWN = 2, SPECIAL = 16, FIRE = 1 << 20;
    /**
     * PRICE[i] is the MP cost of special 35 + i.
     */
    private static final int[] PRICE = {70, 85, 150, 170, 195};

    /** A listed kind-10 target dx px ahead: it takes hits but runs no behaviour (slot -1). */
    private static Actor target(int dx) {
        // Built by hand and put on the actor list. It has 5000 HP so no special can kill it.
        Actor t = new Actor();
        t.kind = 10;
        t.animSet = Game.animSets[1];
        t.animData = Actor.moveTable;
        t.params = new short[16];
        t.posX = Actor.player.posX + (dx << 8);
        t.posY = Actor.player.posY;
        t.health = 5000;
        Game.addActor(t);
        // Set after addActor, so whatever slot the list gave is replaced by -1 and the dummy's
        // behaviour never runs.
        t.slot = -1;
        return t;
    }

    /**
     * Returns the first kind-31 actor in the given state on the actor list, or null.
     */
    private static Actor effect(int state) {
        for (int i = Game.firstActor; i >= 0; i = Game.nextActor[i]) {
            if (Game.actors[i].kind == 31 && Game.actors[i].state == state) {
                return Game.actors[i];
            }
        }
        return null;
    }

    private static Actor ready(int level, int x, int special) {
        Actor p = Play.start(level);
        p.posX = x << 8;
        Play.frames(2);
        // 31 sets all five learnt bits, and 300 MP covers even the dearest special, 195.
        Game.learnedSpecials = 31;
        Game.selectedSpecial = special;
        Actor.maxMagic = 300;
        p.flag = 300;
        return p;
    }

    @Test
    public void aSpecialLearntAtTheSavePointIsCastWithKey16AndItsWaveHits() {
        Actor p = Play.start(6);
        p.posX = 120 << 8;
        Actor.money = 100;
        Play.frames(2);
        // tap presses and releases between frames, so fire opens the menu (mode 10) without
        // attacking. DOWN then FIRE buys special 35, which also selects it.
        Play.tap(FIRE);
        assertEquals("the save point's menu", 10, Game.mode);
        Play.tap(DOWN);
        Play.tap(FIRE);
        // specialBits[1] is special 35's bit, and it is the only one learnt.
        assertEquals("learnt and selected", Game.specialBits[1], Game.learnedSpecials);
        assertEquals(35, Game.selectedSpecial);
        assertEquals(100 - Game.specialPrice(35), Actor.money);
        // UP and FIRE leave the menu, back to mode 0.
        Play.tap(UP);
        Play.tap(FIRE);
        assertEquals(0, Game.mode);

        // Fire and the special are locked in the save point's box: step out of it
        p.posX = 60 << 8;
        Play.frames(2);
        Actor t = target(40);
        int mp = p.flag;
        Play.press(SPECIAL);
        // Casting 35 takes its 70 MP at once and puts the player in state 24 on the same frame.
        assertEquals(mp - 70, p.flag);
        assertEquals("row 21", 24, p.state);
        for (int i = 0; i < 40 && p.action != 0; i++) {
            Play.frames(1);
        }
        assertEquals("the special ended", 0, p.action);
        assertTrue("the wave hit", t.health < 5000);
    }

    @Test
    public void eachSpecialNeedsItsBitAndItsPriceInMp() {
        for (int i = 0; i < 5; i++) {
            Actor p = ready(0, 100, 35 + i);
            // First attempt: every bit but this special's is learnt, and the press must leave
            // action and MP unchanged.
            Game.learnedSpecials = 31 & ~Game.specialBits[i + 1];
            Play.press(SPECIAL);
            assertEquals("not learnt", 0, p.action);
            assertEquals(300, p.flag);
            Game.learnedSpecials = 31;
            // One MP short is refused with MP untouched; the exact price casts and leaves 0.
            // Special 35 runs as action 23, the others as 24.
            p.flag = PRICE[i] - 1;
            Play.press(SPECIAL);
            assertEquals("short of MP", 0, p.action);
            assertEquals(PRICE[i] - 1, p.flag);
            p.flag = PRICE[i];
            Play.press(SPECIAL);
            assertEquals("cast " + (35 + i), i == 0 ? 23 : 24, p.action);
            assertEquals(0, p.flag);
        }
    }

    /** Specials 38 and 39 carry the player to the screen point (120, 135), hold it there and bring it back. */
    @Test
    public void theCentreSpecialsRunToTheirEnd() {
        for (int special = 38; special <= 39; special++) {
            Actor p = ready(6, 60, special);
            // 38 faces right and 39 faces left; the sweep's starting side depends on facing.
            p.facingLeft = special == 39;
            int x = p.posX, y = p.posY;
            int sweepX = -1;
            java.util.HashSet spots = new java.util.HashSet();
            Play.press(SPECIAL);
            // Runs at least 50 frames, then on while effect 19 or 20 is live, up to 200 frames.
            for (int i = 0; i < 200 && (i < 50 || effect(19) != null || effect(20) != null); i++) {
                Play.frames(1);
                // State 27 is the hold. Between its frames 2 and 14 the player must sit at screen
                // x 120 and, within 1 px, screen y 135.
                if (p.state == 27 && p.frameCounter > 1 && p.frameCounter < 15) {
                    assertEquals("held at the centre", 120, Play.x(p) - Game.cameraX);
                    // an odd distance is bumped by one so it halves evenly
                    assertEquals(135, Play.y(p) - Game.cameraY, 1);
                }
                if (effect(20) != null) {
                    // Collects each distinct x of effect 20; special 38 must give six.
                    spots.add(new Integer(Play.x(effect(20))));
                }
                if (sweepX < 0 && effect(19) != null) {
                    // The sweep's first screen x. Facing left it must start beyond 300, taking 240
                    // as the screen width plus 60.
                    sweepX = Play.x(effect(19)) - Game.cameraX;
                }
            }
            // The player must return to its exact fixed-point start, not just the same pixel.
            assertEquals("back on its spot", x, p.posX);
            assertEquals(y, p.posY);
            assertEquals(0, p.action);
            if (special == 38) {
                assertEquals("the strike at the centre and its five jumps", 6, spots.size());
            } else {
                assertTrue("facing left, the sweep starts 80 px right of the screen", sweepX > 240 + 60);
            }
        }
    }

    /** The grab's flurry empties the soldier with active hits; its burst ends in its death. */
    @Test
    public void aSoldierEmptiedByTheGrabDiesWhenItsBurstEnds() {
        // Level 1 at x 290, near the soldier at cell 1; special 36 is the grab.
        Actor p = ready(1, 290, 36);
        Actor soldier = Game.actors[Game.findActorIndex(1)];
        Play.press(SPECIAL);
        // The soldier's slot becomes -1 once it is removed; the wait is capped at 90 frames.
        for (int i = 0; i < 90 && soldier.slot != -1; i++) {
            Play.frames(1);
        }
        assertTrue(soldier.health <= 0);
        assertEquals("its XP", soldier.params[8], Actor.xp);
        assertEquals("removed", -1, soldier.slot);
    }

    @Test
    public void theCompanionFollowsAndStrikesWithEachComboHitThenFinishes() {
        Actor p = Play.start(0);
        Actor t = target(36);
        // anchor is the companion, and it must share the player's x on every frame.
        Actor a = Actor.anchor;
        boolean[] swung = new boolean[5];
        boolean finisher = false;
        for (int i = 0; i < 40; i++) {
            // Fire is down on frames 0, 5, 10 and 15, four presses for the four combo hits, and up
            // for the rest.
            Game.keyDown(FIRE, i % 5 == 0 && i < 20);
            // actionCode is read before the frame, so a drop to 0 during that frame can be seen.
            int code = Actor.actionCode;
            Play.frames(1);
            assertEquals(p.posX, a.posX);
            // States 1 to 4 of action 1 are the four swings, and each one must occur.
            if (a.action == 1 && a.state >= 1 && a.state <= 4) {
                swung[a.state] = true;
            }
            // the fourth hit's code 100 is spent at step 5 of the swing
            finisher |= code == 100 && Actor.actionCode == 0 && a.animStep == 5;
        }
        for (int s = 1; s <= 4; s++) {
            assertTrue("swing " + s, swung[s]);
        }
        assertTrue("the finisher", finisher);
        assertTrue(t.health < 5000);
    }
}
