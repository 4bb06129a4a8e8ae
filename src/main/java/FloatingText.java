/*
 * Keeps one shared list of short-lived numbers. spawnEffect adds an entry; tickAll moves each
 * entry by its drift and removes it once it outlives its duration; drawAll paints the list in
 * insertion order, dims each entry over its last third, and pins the combo counter to the lower
 * right of the screen. A caller may keep the returned object to change its value or its drift
 * later.
 */
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Numbers that float over the world: damage, XP and the combo counter. Game ticks and draws the
 * live ones after the actors.
 */
public final class FloatingText {

    /**
     * Shared by every text; Game ticks and draws it inside its frame, and newGame empties it.
     */
    static final Vector live = new Vector();

    /** Ticks lived and the ticks to live; the text goes once elapsed passes duration. */
    public int elapsed, duration;
    /** 8.8 drift per tick; a host actor may copy it to move along. */
    public int offsetX, offsetY;

    int value;
    /** 0 kill XP, 1 hit or player damage, 2 crit, boss or grab, 3 the combo counter. */
    int style;
    int x, y;
    boolean big;

    /**
     * Starts a number at x, y (8.8 world units). -100 shows the XP label instead of a number.
     * {@code away} drifts it to the left, away from a player on the right; {@code rise} floats
     * it straight up; {@code big} uses the large font. The combo counter (style 3) never expires.
     * The arguments a, b and c are always 0, 0 and false.
     */
    public static FloatingText spawnEffect(int value, int style, int x, int y, int a, int b,
            boolean c, boolean away, boolean rise, boolean big) {
        FloatingText t = new FloatingText();
        t.value = value;
        t.style = style;
        t.x = x;
        t.y = y;
        t.big = big;
        t.duration = style == 0 ? 30 : 20;
        // Horizontal drift is half a pixel a tick: 'away' gives -128, 'rise' alone gives 0, and
        // everything else gives +128. Vertically, 'rise' moves one pixel a tick (-256), against
        // 0.375 px (-96) otherwise.
        t.offsetX = rise && !away ? 0 : away ? -128 : 128;
        t.offsetY = rise ? -256 : -96;
        live.addElement(t);
        return t;
    }

    public void setValue(int value) {
        this.value = value;
    }

    static void tickAll() {
        // The walk goes backwards so that removeElementAt does not shift an entry the loop has not
        // reached yet.
        for (int i = live.size() - 1; i >= 0; i--) {
            FloatingText t = (FloatingText) live.elementAt(i);
            if (t.style == 3) {
                continue;
            }
            t.elapsed++;
            t.x += t.offsetX;
            t.y += t.offsetY;
            // With a duration of 20 the text moves on ticks 1 to 21 and is removed on the tick
            // where elapsed becomes 21.
            if (t.elapsed > t.duration) {
                live.removeElementAt(i);
            }
        }
    }

    static void drawAll(Graphics g) {
        for (int i = 0; i < live.size(); i++) {
            FloatingText t = (FloatingText) live.elementAt(i);
            Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, t.big ? Font.SIZE_LARGE : Font.SIZE_SMALL);
            g.setFont(font);
            String s = t.value == -100 ? "EXP" : String.valueOf(t.value);
            int color = t.style == 0 ? 0xffe040 : t.style == 1 ? 0xff5050 : t.style == 2 ? 0xffa020 : 0xffffff;
            if (t.style == 3) {
                // The combo counter shows only while Actor.attackCount is above 1, and it is drawn
                // in screen coordinates, right-aligned against Actor.viewW, without the camera
                // offset.
                if (Actor.attackCount > 1) {
                    g.setColor(color);
                    g.drawString(s, Actor.viewW - font.stringWidth(s), Actor.viewH - 35, Graphics.TOP | Graphics.LEFT);
                }
                continue;
            }
            // the last third of the duration fades toward black
            int left = t.duration - t.elapsed;
            if (left * 3 < t.duration) {
                // k scales each channel. For example, with a duration of 30 the fade starts at 9
                // ticks left (k = 230), 6 ticks left gives k = 153 (about 60 percent), and 0 or
                // fewer ticks left gives black.
                int k = Math.max(0, left) * 3 * 256 / t.duration;
                color = ((color >> 16 & 0xff) * k >> 8) << 16 | ((color >> 8 & 0xff) * k >> 8) << 8 | (color & 0xff) * k >> 8;
            }
            g.setColor(color);
            // Shifting right by 8 turns 8.8 units into pixels; subtracting the camera makes the
            // position screen-relative, with the text anchored at its bottom centre.
            g.drawString(s, (t.x >> 8) - Game.cameraX, (t.y >> 8) - Game.cameraY, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }
}
