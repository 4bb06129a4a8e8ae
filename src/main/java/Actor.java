import javax.microedition.lcdui.Graphics;

/**
 * Game actor: holds position, animation and fade state, and draws itself
 * through its {@link AnimSet}.
 */
public final class Actor implements Renderable {

    public int slot;

    int cell;

    /** Animation set used for drawing. */
    public AnimSet animSet;

    /** Animation state index. */
    int state;

    int childCount;

    int flag;

    int state2;

    int energy;

    int energy2;

    int cooldown2 = 12;

    /** World position in 8.8 fixed point. */
    int posX, posY;

    int frameCounter;

    /** Entity kind; indexes {@code AnimSet.table}. */
    int kind;

    /** Current sprite frame passed to the renderer. */
    int heldTicks;

    boolean dirty;

    static Actor player;
    public static int   trailCount = 0;

    public static int   counter = 0;
    static Actor leader;
    static Actor anchor;
    static Actor altEffect;
    static Actor guard;
    static Actor current;
    /** Animation pause timer between steps (negative = frozen). */
    int animTick;
    /** Ticks per animation step within current state. */
    int animDuration;
    int[] animData;
    /** Current step within the animation state. */
    int animStep;
    /** Set when the animation step wraps past the final frame. */
    boolean actionReady;

    int flashId;

    public static int  airFrames;
    /** Steps remaining for fade effect. */
    int fadeSteps;
    /** Peak fade duration. */
    int fadeMax;
    /** Fade direction; 0 = no fade. */
    int fadeDir;
    /** Tint color for fade effects. */
    int tint;

    static int counter3;
    public static int   cutscene;

    public int bits;

    public static int   cooldown = 100;

    static int  cooldownTimer;
    int cooldownTimer2;
    boolean dying;

    int action;

    boolean facingLeft;

    int flags3;

    /** Trail snapshots: {@code {type, frame, x, y, facingLeft, dirty}}. */
    public static short[][] animTable = new short[1][6];

    public static final int[] lookupTable;

    public final void tickAnimation() {
        Actor act = this;
        // Player, guard (state 16) and current are drawn at fixed screen points, not their world
        // position. altEffect follows leader's position.
        if (act == player) {
            animSet.draw(0, act.heldTicks, 160, 170, act.facingLeft, act.dirty, Game.screen, 0, -1, 0);
        } else if (act == guard && guard.state == 16) {
            animSet.draw(0, act.heldTicks, 220, 315, act.facingLeft, act.dirty, Game.screen, 0, -1, 0);
        } else if (act == current) {
            animSet.draw(0, act.heldTicks, 120, 315, act.facingLeft, act.dirty, Game.screen, 0, -1, 0);
        } else if (act == altEffect) {
            animSet.draw(0, act.heldTicks, leader.posX >> 8, leader.posY >> 8, act.facingLeft, act.dirty, Game.screen, 0, -1, 0);
        } else {
            animSet.draw(0, act.heldTicks, act.posX >> 8, act.posY >> 8, act.facingLeft, act.dirty, Game.screen, 0, -1, 0);
        }
        // A negative animTick is not advanced, so the pause holds until something resets it.
        if (act.animTick >= 0) {
            act.animTick++;
        }
        if (act.animTick < act.animDuration) {
            return;
        }
        act.animStep++;
        // The step wraps once it reaches frameCounts[state]. For current outside state 16 it does
        // not wrap, and actionReady is not set.
        if (act.animStep >= animSet.frameCounts[act.state]) {
            if (act == current && act.state != 16) {
                return;
            }
            act.animStep = 0;
            act.actionReady = true;
        }
        act.animTick = 0;
        act.resetAnim();
    }

    /**
     * The trail is drawn before the actor so the actor appears on top of it.
     */
    public final void paintSprite(Graphics g) {
        if (this == player && cooldownTimer2 == 0 && cutscene == 0 && (player.state == 28 || player.state == 32)) {
            // Walk the trail ring buffer from the oldest snapshot to the newest.
            int objId = trailCount;
            int i = 0;
            do {
                if (objId >= 1) {
                    objId = 0;
                }
                if (animTable[objId][0] == 1) {
                    // Type 1 snapshots hold world pixels, so the camera offset (poolCount,
                    // jumpTable) is subtracted here. Type 3 already holds screen pixels and is
                    // drawn as stored.
                    animSet.draw(i + 3, animTable[objId][1], animTable[objId][2] - Game.poolCount, animTable[objId][3] - Game.jumpTable, animTable[objId][4] == 1, animTable[objId][5] == 1, g, 0, -1, 0);
                } else if (animTable[objId][0] == 3 && state == 2 && airFrames <= 4) {
                    animSet.draw(i + 1, animTable[objId][1], animTable[objId][2], animTable[objId][3], animTable[objId][4] == 1, animTable[objId][5] == 1, g, 0, -1, 0);
                }
                i++;
                objId++;
            } while (objId != counter + 1);
        }

        if (kind == 6 || kind == 7 || kind == 8 || (flags3 & 4) != 0) {
            // not drawn
        } else if ((AnimSet.table[kind] & 4) != 0) {
            // The fade advances only on paints showing the flashId frame. Direction 1 counts down,
            // so alpha rises; any other direction counts up, so alpha falls.
            if (this.animSet.frames != null && (this.fadeDir != 0) && (player.action != 42) && (cooldownTimer != 4) && (this.heldTicks == this.flashId)) {
                if (this.fadeSteps != 0) {
                    // Alpha is 255 / fadeSteps in the top byte. For example, 5 steps gives 51, so
                    // the tint is 0x33FFFFFF. The non-zero check prevents a division by zero.
                    this.tint = 0xFFFFFF | ((255 / this.fadeSteps) << 24);
                    if (this.fadeDir == 1) {
                        this.fadeSteps--;
                    } else {
                        this.fadeSteps++;
                    }
                }
            }
            animSet.draw(this.cooldownTimer2, this.heldTicks, (this.posX >> 8)-Game.poolCount, (this.posY >> 8)-Game.jumpTable+1, this.facingLeft, this.dirty, g, this.fadeDir, this.flashId, this.tint);

            // The fade ends and the tint clears once steps drop below 1 (direction 1) or pass
            // fadeMax (other directions).
            if (this.animSet.frames != null && (this.fadeDir != 0)) {
                if (this.fadeDir == 1) {
                    if (this.fadeSteps < 1) {
                        this.fadeDir = 0;
                        this.tint = 0;
                    }
                } else {
                    if (this.fadeSteps > this.fadeMax) {
                        this.fadeDir = 0;
                        this.tint = 0;
                    }
                }
            }
        } else if (kind != 100 || this.cell >= 0 || this.frameCounter <= 150 || Game.flipY % 2 != 0) {

            if (this.animSet.frames != null && (this.fadeDir != 0) && (player.action != 42) && (cooldownTimer != 4) && (this.heldTicks == this.flashId)) {
                if (this.fadeSteps != 0) {
                    this.tint = 0xFFFFFF | ((255 / this.fadeSteps) << 24);
                    if (this.fadeDir == 1) {
                        this.fadeSteps--;
                    } else {
                        this.fadeSteps++;
                    }
                }
            }

            if (this == player && (this.bits & 0x2000) != 0 && cutscene != 1 && cooldown % 2 == 0) {
                animSet.draw(1, this.heldTicks, (this.posX >> 8)-Game.poolCount, (this.posY >> 8)-Game.jumpTable+1, this.facingLeft, this.dirty, g, this.fadeDir, this.flashId, this.tint);
            } else if (this != player && this != anchor || cooldown > 13 || cooldown % 2 != 0 || (player.bits & 0x2000) != 0) {
                animSet.draw(this.cooldownTimer2, this.heldTicks, (this.posX >> 8)-Game.poolCount, (this.posY >> 8)-Game.jumpTable+1, this.facingLeft, this.dirty, g, this.fadeDir, this.flashId, this.tint);
            }
            if (this.animSet.frames != null && (this.fadeDir != 0)) {
                if (this.fadeDir == 1) {
                    if (this.fadeSteps < 1) {
                        this.fadeDir = 0;
                        this.tint = 0;
                    }
                } else {
                    if (this.fadeSteps > this.fadeMax) {
                        this.fadeDir = 0;
                        this.tint = 0;
                    }
                }
            }
        }

        // The snapshot is taken after drawing, so the trail shows the previous frame. Type 0 is
        // never drawn: state 1, action 23, or more than 3 air frames.
        if (this == player) {
            if (this.state != 1 && this.action != 23) {
                if (this.state == 2) {
                    if (airFrames > 3) {
                        animTable[counter][0] = 0;
                    } else {
                        animTable[counter][0] = 3;
                    }
                } else {
                    animTable[counter][0] = 1;
                }
            } else {
                animTable[counter][0] = 0;
            }
            animTable[counter][1] = (short) this.heldTicks;
            if (animTable[counter][0] == 3) {
                // Only type 3 is stored in screen coordinates, matching the draw at line 141.
                animTable[counter][2] = (short) ((this.posX >> 8)-Game.poolCount);
                animTable[counter][3] = (short) ((this.posY >> 8)-Game.jumpTable);
            } else {
                animTable[counter][2] = (short) ((this.posX >> 8));
                animTable[counter][3] = (short) ((this.posY >> 8));
            }
            animTable[counter][4] = (short) ((this.facingLeft) ? 1 : 0);
            animTable[counter][5] = (short) ((this.dirty) ? 1 : 0);
            trailCount++;
            counter++;
            // Both indices wrap at the table's single row.
            if (trailCount >= 1) {
                trailCount = 0;
            }
            if (counter >= 1) {
                counter = 0;
            }
        }
        // Trails are rendered only for these accumB values. Cooldown 5 and flagged kinds 22–25
        // with childCount -1 get none.
        if (Game.accumB == 0xf || Game.accumB == 0x1f || Game.accumB == 0x104) {
            if (this.cooldownTimer != 0 && this.cooldownTimer <= 4) {
                if (this == player || this == anchor || this.dying || (this.kind == 31 && (this.state >= 19 || (this.cooldownTimer == 3 && this.state >= 6 && this.state <= 8)))) {
                    renderTrail();
                } else {
                    if (this == player || (this.kind == 31 && (this.state == 21 || this.state == 22))) {
                        renderTrail();
                    }
                }
            } else if (this.cooldownTimer == 5) {
                // no trail
            } else if (this.flag == 1 && this.childCount == -1 && this.kind >= 22 && this.kind <= 25) {
                // no trail
            } else {
                renderTrail();
            }
        }
    }
}
