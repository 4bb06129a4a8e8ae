/*
 * Parses one kind's animation resource into per-frame rectangles and boxes, per-animation step
 * lists with an optional motion, and the kind's rows, then answers lookups and draws frames. load
 * is the only way a set gets its arrays, so box, frame, ticks, motion and draw must only be called
 * on a set load returned. draw picks an ARGB value from the mode and the fade, fetches an image of
 * that single colour, and draws it with the transform that matches the flips. The opaque kind
 * colour is cached per frame in frames; every other colour is cached per frame and colour in a
 * hashtable.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One kind's animation data, read from {@code /anim/<name>.txt}: the frames with their boxes,
 * the animations as steps of {frame, ticks} with an optional start velocity, and the kind's
 * animData rows. The art is missing: each frame is a blank placeholder, a flat rectangle in the
 * kind's colour.
 */
public final class AnimSet {

    /** Per-kind bits; bit 4 selects the fading draw path. The same array as ActorDefs.table. */
    public static int[] table = ActorDefs.table;

    /** Step rate in 8.8: a step lasts ticks * 256 / speed paints. */
    public int speed = 256;
    /** Written from Game.animTimes for the weapon overlay. */
    public int stateTimer;
    /** Placeholder image per frame id, made when first drawn; the array is null until loaded. */
    public Image[] frames;
    /** Steps per animation. */
    public int[] frameCounts;
    /** The kind's rows {action, animation, follow-up row, flags}, 4 ints a row. */
    public int[] rows;

    /** Per animation: frame, ticks, frame, ticks, ... */
    private int[][] steps;
    /** Per animation: velX, velY and optionally accelX, turnRate; null keeps the velocity. */
    private int[][] motions;
    /** Per frame: image rectangle then boxes 0, 1 and 2, each {l, t, r, b}. */
    private short[][] rects;
    /**
     * RGB from the 'c' line, parsed as hex with no alpha; draw ORs the alpha byte in. Without a
     * 'c' line it stays 0, which is black.
     */
    private int color;
    /**
     * Keyed "frame:argb", so drawing a frame twice in the same colour reuses one image.
     */
    private final Hashtable tinted = new Hashtable();

    /** Reads {@code /anim/<name>.txt}, or returns null when there is no such resource. */
    public static AnimSet load(String name) {
        InputStream in = AnimSet.class.getResourceAsStream("/anim/" + name + ".txt");
        if (in == null) {
            return null;
        }
        AnimSet set = new AnimSet();
        Vector frameLines = new Vector();
        Vector animLines = new Vector();
        Vector rowLines = new Vector();
        // Lines are told apart by their first character only; any other first character, such as
        // '#', skips the line.
        String[] lines = Game.readLines(in);
        for (int i = 0; i < lines.length; i++) {
            // numbers skips a digit run that follows a letter, so the tag letter never yields a
            // value: "f 3 0 0 16 16" gives {3, 0, 0, 16, 16}, with the frame id first.
            int[] v = Game.numbers(lines[i]);
            char c = lines[i].length() > 0 ? lines[i].charAt(0) : '#';
            if (c == 'c') {
                set.color = Integer.parseInt(lines[i].substring(1).trim(), 16);
            } else if (c == 'f') {
                frameLines.addElement(v);
            } else if (c == 'a') {
                // The colon is required: before it come the id and an optional motion, after it
                // the {frame, ticks} pairs. For example "a 2 0 -512: 5 3 6 3" gives id 2, motion
                // {0, -512}, steps {5, 3, 6, 3} and a frame count of 2.
                int colon = lines[i].indexOf(':');
                animLines.addElement(new int[][] {Game.numbers(lines[i].substring(0, colon)), Game.numbers(lines[i].substring(colon + 1))});
            } else if (c == 'r') {
                rowLines.addElement(v);
            }
        }
        int maxFrame = 0;
        for (int i = 0; i < frameLines.size(); i++) {
            maxFrame = Math.max(maxFrame, ((int[]) frameLines.elementAt(i))[0]);
        }
        // The arrays run up to the highest frame id, so ids need not be contiguous; gaps stay
        // null, and box and draw treat them as unknown frames.
        set.rects = new short[maxFrame + 1][];
        set.frames = new Image[maxFrame + 1];
        for (int i = 0; i < frameLines.size(); i++) {
            int[] v = (int[]) frameLines.elementAt(i);
            // Sixteen shorts: the image rectangle, then boxes 0 to 2. Values past the sixteenth
            // are ignored, and values a line leaves out stay 0.
            short[] r = new short[16];
            for (int k = 1; k < v.length && k <= 16; k++) {
                r[k - 1] = (short) v[k];
            }
            set.rects[v[0]] = r;
        }
        // maxAnim starts at 0, so steps always has at least entry 0, and the fill loop below gives
        // it the default step when no line defines it.
        int maxAnim = 0;
        for (int i = 0; i < animLines.size(); i++) {
            maxAnim = Math.max(maxAnim, ((int[][]) animLines.elementAt(i))[0][0]);
        }
        set.steps = new int[maxAnim + 1][];
        set.motions = new int[maxAnim + 1][];
        set.frameCounts = new int[maxAnim + 1];
        for (int i = 0; i < animLines.size(); i++) {
            int[][] a = (int[][]) animLines.elementAt(i);
            int id = a[0][0];
            // A later 'a' line with the same id replaces the steps of an earlier one.
            set.steps[id] = a[1];
            // Counts whole pairs, so an odd trailing number is not counted as a step.
            set.frameCounts[id] = a[1].length / 2;
            // Every number after the id is copied into the motion; an id on its own leaves
            // motions[id] null.
            if (a[0].length > 1) {
                set.motions[id] = new int[a[0].length - 1];
                System.arraycopy(a[0], 1, set.motions[id], 0, a[0].length - 1);
            }
        }
        for (int id = 0; id <= maxAnim; id++) {
            if (set.steps[id] == null) {
                // an animation the data leaves out shows frame 0 for one step
                set.steps[id] = new int[] {0, 4};
                set.frameCounts[id] = 1;
            }
        }
        // Starting at -1 leaves rows null, not an empty array, when the file has no 'r' lines.
        int maxRow = -1;
        for (int i = 0; i < rowLines.size(); i++) {
            maxRow = Math.max(maxRow, ((int[]) rowLines.elementAt(i))[0]);
        }
        if (maxRow >= 0) {
            set.rows = new int[(maxRow + 1) * 4];
            for (int i = 0; i < rowLines.size(); i++) {
                int[] v = (int[]) rowLines.elementAt(i);
                // Each 'r' line must carry an id and at least four more values; the four are
                // stored at offset id * 4, so a later line with the same id overwrites an earlier
                // one.
                System.arraycopy(v, 1, set.rows, v[0] * 4, 4);
            }
        }
        return set;
    }

    /** Box {@code which} of {@code frame} relative to the anchor, or null for an unknown frame. */
    short[] box(int frame, int which) {
        if (frame < 0 || frame >= rects.length || rects[frame] == null) {
            return null;
        }
        // Offset 4 + which * 4 skips the image rectangle: box 0 is at 4 to 7, box 1 at 8 to 11 and
        // box 2 at 12 to 15. which must therefore be 0 to 2. The result is a fresh copy that the
        // caller may change.
        short[] b = new short[4];
        System.arraycopy(rects[frame], 4 + which * 4, b, 0, 4);
        return b;
    }

    int frame(int anim, int step) {
        // A step past the end of an animation, or an anim past the last id, gives frame 0 and 4
        // ticks, the same values as the default one-step animation.
        return anim < steps.length && step * 2 < steps[anim].length ? steps[anim][step * 2] : 0;
    }

    int ticks(int anim, int step) {
        return anim < steps.length && step * 2 < steps[anim].length ? steps[anim][step * 2 + 1] : 4;
    }

    int[] motion(int anim) {
        return anim < motions.length ? motions[anim] : null;
    }

    /**
     * Draws {@code frame} with its anchor at screen x, y. The art faces right, so flipH mirrors
     * it about the anchor and flipV about the anchor's line. Mode 0 is normal, 1 a white hit
     * flash, others a see-through variant: the afterimage (3 and up, fainter with each step) or
     * the stunned actor. On the
     * frame {@code flashId} a non-zero {@code tint} gives the alpha of its top byte, which the
     * fade in direction {@code fadeDir} moves.
     */
    public void draw(int mode, int frame, int x, int y, boolean flipH, boolean flipV, Graphics g,
            int fadeDir, int flashId, int tint) {
        if (g == null || frame < 0 || frame >= rects.length || rects[frame] == null) {
            return;
        }
        short[] r = rects[frame];
        int w = r[2] - r[0];
        int h = r[3] - r[1];
        if (w <= 0 || h <= 0) {
            return;
        }
        // Worked alphas for the see-through modes: mode 2 gives 0xc0, mode 3 gives 0xa0, mode 4
        // gives 0x80, mode 5 gives 0x60, and mode 6 and up stay at the 0x40 floor.
        int argb = 0xff000000 | color;
        if (mode == 1) {
            argb = 0xffffffff;
        } else if (mode != 0) {
            argb = Math.max(0x40, 0xa0 - (mode - 3) * 0x20) << 24 | color;
        }
        // Only the tint's top byte is kept, and it replaces the alpha even of the white flash. For
        // example, tint 0x80123456 over colour 0x00ff00 gives 0x8000ff00.
        if (fadeDir != 0 && frame == flashId && tint != 0) {
            argb = (tint & 0xff000000) | (argb & 0xffffff);
        }
        Image img;
        // Only the opaque kind colour is kept in frames[]; every other colour goes through image()
        // and its hashtable.
        if (argb == (0xff000000 | color)) {
            if (frames[frame] == null) {
                frames[frame] = image(frame, argb);
            }
            img = frames[frame];
        } else {
            img = image(frame, argb);
        }
        // Flipping moves the rectangle to the other side of the anchor. For example, with l = -4
        // and r = 12 the left edge is x - 4 when unflipped and x - 12 when flipped.
        int left = flipH ? x - r[2] : x + r[0];
        int top = flipV ? y - r[3] : y + r[1];
        // A mirror followed by a 180-degree rotation equals a vertical flip, and a plain
        // 180-degree rotation mirrors both ways, which is what flipH together with flipV needs.
        int transform = flipH ? (flipV ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR)
                : (flipV ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE);
        g.drawRegion(img, 0, 0, w, h, transform, left, top, Graphics.TOP | Graphics.LEFT);
    }

    private Image image(int frame, int argb) {
        String key = frame + ":" + argb;
        Image img = (Image) tinted.get(key);
        if (img == null) {
            short[] r = rects[frame];
            // Sizes are at least 1, so createRGBImage never gets a zero size.
            int w = Math.max(1, r[2] - r[0]);
            int h = Math.max(1, r[3] - r[1]);
            int[] px = new int[w * h];
            for (int i = 0; i < px.length; i++) {
                px[i] = argb;
            }
            img = Image.createRGBImage(px, w, h, true);
            tinted.put(key, img);
        }
        return img;
    }
}
