/*
 * Swaps Graphics for a recorder to check what Game.paintActors draws for the player, effects and
 * the lunge's trail. frame() runs one Game.tick, then paints into a fresh Rec, so each test reads
 * only that frame's regions. Regions are picked out by their size or by their place in the draw
 * order. The alpha of the image's first pixel shows whether a tint or see-through copy was drawn.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import org.junit.BeforeClass;
import org.junit.Test;

/** What paintSprite and tickAnimation draw, recorded; each test holds Game's lock, so the MIDlet waits. */
public class DrawTest {

    /** Each region drawn: {left, top, width, height, transform, argb of its first pixel}. */
    static final class Rec extends Graphics {
        final Vector draws = new Vector();

        public void drawRegion(Image img, int sx, int sy, int w, int h, int t, int x, int y, int a) {
            // Reads the pixel at (0, 0) of the whole image, not of the region sx, sy, so the alpha
            // reflects how the image itself was made.
            int[] px = new int[1];
            img.getRGB(px, 0, 1, 0, 0, 1, 1);
            draws.addElement(new int[] {x, y, w, h, t, px[0]});
        }

        /**
         * Clipping, colour and fills are no-ops, so only drawRegion calls are recorded.
         */
        public void setClip(int x, int y, int w, int h) {
        }

        public void setColor(int rgb) {
        }

        public void fillRect(int x, int y, int w, int h) {
        }

        /**
         * Returns the first recorded region of this size, or null; the tests use 16 by 30 for the
         * player's frame and 32 by 24 for the wave's flash.
         */
        int[] sized(int w, int h) {
            for (int i = 0; i < draws.size(); i++) {
                int[] d = (int[]) draws.elementAt(i);
                if (d[2] == w && d[3] == h) {
                    return d;
                }
            }
            return null;
        }
    }

    private static Rec frame() {
        Game.tick();
        Rec g = new Rec();
        Game.paintActors(g);
        return g;
    }

    private static Actor cast(int special, int x, boolean left) {
        Actor p = Play.start(6);
        p.posX = x << 8;
        p.facingLeft = left;
        Play.frames(2);
        // 31 sets the low five bits of learnedSpecials, so any special can be selected.
        Game.learnedSpecials = 31;
        Game.selectedSpecial = special;
        p.flag = 100;
        // Key 16 casts the selected special.
        Play.press(16);
        return p;
    }

    /** The placeholder images are made by the emulator's device. */
    @BeforeClass
    public static void device() {
        Emulator.start();
    }

    /** The player blinks after a hit; the save point's screen, its overlay and the HUD icon use fixed points. */
    @Test
    public void actorsAreDrawnAsTheirCodeSays() {
        synchronized (Game.class) {
            Actor p = Play.start(6);
            p.posX = 120 << 8;
            Play.frames(2);
            // Starting from 0, the player's frame is expected exactly on the frames where cooldown
            // is odd.
            Actor.cooldown = 0;
            for (int i = 0; i < 4; i++) {
                Rec g = frame();
                assertEquals("drawn on odd counts only", Actor.cooldown % 2 != 0, g.sized(16, 30) != null);
            }
            Game.keyDown(1 << 20, true);
            // Fire is pressed and released before the next frame; that frame's last two regions
            // are then checked against fixed screen points.
            Game.keyDown(1 << 20, false);
            Rec g = frame();
            int[] d = (int[]) g.draws.elementAt(g.draws.size() - 2);
            // The player's frame is placed 8 px left of and 30 px above its point.
            assertEquals("the player at (160, 170)", 160 - 8, d[0]);
            assertEquals(170 - 30, d[1]);
            d = (int[]) g.draws.elementAt(g.draws.size() - 1);
            assertEquals("the special icon at (120, 315)", 120 - 10, d[0]);
            assertEquals(315 - 20, d[1]);
            int tick = Actor.altEffect.animTick;
            frame();
            // The overlay's tick wraps at 8, so a tick of 7 becomes 0.
            assertEquals("the overlay's blank frame still steps", (tick + 1) % 8, Actor.altEffect.animTick);
        }
    }

    /** The wave's flash frame is drawn with the tint's alpha, 255/n on its n-th paint; past fadeMax the fade ends. */
    @Test
    public void theWaveFadesOutOverItsEightSteps() {
        synchronized (Game.class) {
            cast(35, 60, false);
            Actor fx = null;
            // Paints and ticks up to six times until an actor of kind 31 in state 18 appears; fx
            // stays null otherwise.
            for (int i = 0; i < 6 && fx == null; i++) {
                Game.paintActors(null);
                Game.tick();
                for (int s = Game.firstActor; s >= 0; s = Game.nextActor[s]) {
                    if (Game.actors[s].kind == 31 && Game.actors[s].state == 18) {
                        fx = Game.actors[s];
                    }
                }
            }
            assertEquals(2, fx.fadeDir);
            assertEquals(8, fx.fadeMax);
            for (int n = 1; n <= 8; n++) {
                assertEquals(n, fx.fadeSteps);
                Rec g = new Rec();
                Game.paintActors(g);
                // The alpha is the top byte of the argb; on paint 3 it is expected to be 255 / 3 =
                // 85.
                assertEquals("alpha of paint " + n, 255 / n, g.sized(32, 24)[5] >>> 24);
                Game.tick();
            }
            assertEquals("ended", 0, fx.fadeDir);
            assertEquals(0, fx.tint);
            // The next tick removes the flash, so it is never drawn unfaded.
            assertNull("gone before an unfaded paint", frame().sized(32, 24));
        }
    }

    /** During the lunge each paint stores the player's frame and place, and the next paint draws it see-through. */
    @Test
    public void theTrailRingIsWrittenThenReadDuringTheLunge() {
        synchronized (Game.class) {
            Actor p = cast(36, 200, true);
            assertEquals(32, p.state);
            frame();
            for (int i = 0; i < 3; i++) {
                // Slot 0 is cloned before the frame, because painting overwrites it.
                short[] snap = (short[]) Actor.trail[0].clone();
                assertEquals("type 1: world px", 1, snap[0]);
                Rec g = frame();
                int[] d = (int[]) g.draws.elementAt(0);
                assertTrue("see-through", d[5] >>> 24 < 0xff);
                assertEquals("mirrored", Sprite.TRANS_MIRROR, d[4]);
                // The stored world point minus the camera, offset by the frame's 8 and 30 px,
                // gives the screen point of the see-through copy.
                assertEquals(snap[2] - Game.cameraX - 8, d[0]);
                assertEquals(snap[3] - Game.cameraY - 30, d[1]);
                // After the paint, slot 0 holds the player's current x.
                assertEquals(Play.x(p), Actor.trail[0][2]);
                assertEquals(1, Actor.trail[0][4]);
            }
            for (int i = 0; i < 30 && p.state == 32; i++) {
                frame();
            }
            Rec g = frame();
            // Once the lunge ends, the first region drawn is opaque again.
            assertTrue("no trail after the lunge", ((int[]) g.draws.elementAt(0))[5] >>> 24 == 0xff);
        }
    }
}
