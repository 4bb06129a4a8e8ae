import java.util.Random;
import javax.microedition.lcdui.Graphics;

/**
 * A game entity: the player, enemies, bosses and the parts and effects they spawn, pickups, doors,
 * switches and gates, chosen by kind, state and action. Each is driven by a per-state table in
 * animData and draws itself through its {@link AnimSet}.
 * <p>
 * Positions and velocities are fixed point with 8 fraction bits (1/256 units): posX >> 8 is
 * compared with screen values, and the helpers shift radii left by 8. Instance fields hold one
 * actor's state; static fields, such as player and the trap list, are shared by every actor.
 */
public final class Actor implements Renderable {


    public int slot;

    int cell;

    /** Animation set used for drawing. */
    public AnimSet animSet;

    /** Animation state index. */
    int state;

    int health;

    int flag;

    int pendingDamage;

    int cooldown2 = 12;

    /** World position in 8.8 fixed point. */
    int posX, posY;

    int frameCounter;

    /** Entity kind; indexes {@code AnimSet.table}. */
    int kind;

    /** Current sprite frame passed to the renderer. */
    int spriteFrame;

    boolean dirty;

    static Actor player;
    public static int trailStart = 0;

    public static int trailEnd = 0;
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

    public static int airFrames;
    /** Steps remaining for fade effect. */
    int fadeSteps;
    /** Peak fade duration. */
    int fadeMax;
    /** Fade direction; 0 = no fade. */
    int fadeDir;
    /** Tint color for fade effects. */
    int tint;
    public static int cutscene;

    public int bits;

    public static int cooldown = 100;

    static int specialMode;
    int drawMode;
    boolean dying;

    int action;

    boolean facingLeft;

    int flags3;

    /** Trail snapshots: {@code {type, frame, x, y, facingLeft, dirty}}. */
    public static short[][] trail = new short[1][6];
    int attackPower;
    short[] params;
    /**
     * Shared by every actor; it holds whichever box was loaded into it last, so each use reloads
     * it first.
     */
    static short[] scratch = new short[4];
    /**
     * Shared scratch box holding the other actor's box during contact tests.
     */
    static short[] frameBox = new short[4];
    static Actor attackFx;
    int velX;
    int velY;
    int accelX;
    int turnRate;
    Actor child;
    int spawnTimer;
    int flags;
    public int physicsFlags;
    static boolean toggle;
    public static int actionFlags;
    public static int damageBonus;
    public static int attackId;
    public static int attackCount; // combo counter shown above hit enemies
    static int platformSlot;
    public int animStep2;
    public static int liftCell;
    public static FloatingText font;
    public static int comboTimeout;
    public int fireCooldown;
    public boolean wantsSpecial;
    boolean active = false;
    int homeX;
    int homeY;
    static Actor focusTarget; // combo counter overlay
    static int viewW;
    static int viewH;
    int defence;
    int lastDamage;
    int hold;
    int followUp;
    static int actionCode;
    int comboStep;
    int hitTimer;
    public static int playerLevel;
    public static int savedHealth;
    public static int savedMagic;
    public static int maxHealth;
    public static int maxMagic;
    public static int money;
    public static int lastCommand;
    public static int pending;
    public static int entryCell;
    public static int invulnTimer;
    public static int comboTimer;
    public static int attackTimer;
    static int hitsToKnockdown = 3;
    static boolean onLift;
    static boolean lowHealth;
    static boolean lowMagic;
    public int idleTicks;
    static int sharedState;
  Actor owner;
  int spawnKind;
  public static int xp;
  public static boolean pendingTurn;
  public static short trapCount;
  /**
   * Each entry packs Game.currentLevel above bit 12 and cell in the low 12 bits.
   */
  public static short[] trapList = new short[100];
  static int xpNeeded;
  static Actor[] roomEdges = new Actor[4];
  int moveSpeed;
  int hits;
  static boolean inMenu;
  public static int xpLeft;
  public static int healthBonus;
  public static int magicBonus;
  public boolean dropsPending;
  static int burstCount;
  int burstTicks;
  int comboIndex;
  public FloatingText effect;
    int bounceCount;
    public int altPattern;
    public int stunFrames;
    public int savedAction;
    public int attackCycle;
    public int savedStep;
    public boolean hasSavedAttack;
    Actor partB;
    Actor partC;
    Actor partD;
    public static int killCount;
    static Actor[] neighbors2;
    static int neighborCount;
    static int dropCount;
	int rampX;
	int rampY;
	public static int spawnRate;

	int sceneTrack = -1;
	int keyIndex = 0;
	int keyFlags;


    /** Companion stats by combo code, read through lookupStats: defence * 1000 + attackPower. */
    public static final int[] lookupTable = {2012, 2014, 2016, 2018, 3022, 2016, 3026, 3030, 3034, 4040};


    public final void tickAnimation() {
        // Player, guard (state 16) and current are drawn at fixed screen points, not their world
        // position. altEffect follows anchor's position.
        if (this == player) {
            animSet.draw(0, spriteFrame, 160, 170, facingLeft, dirty, Game.screen, 0, -1, 0);
        } else if (this == guard && guard.state == 16) {
            animSet.draw(0, spriteFrame, 220, 315, facingLeft, dirty, Game.screen, 0, -1, 0);
        } else if (this == current) {
            animSet.draw(0, spriteFrame, 120, 315, facingLeft, dirty, Game.screen, 0, -1, 0);
        } else if (this == altEffect) {
            animSet.draw(0, spriteFrame, anchor.posX >> 8, anchor.posY >> 8, facingLeft, dirty, Game.screen, 0, -1, 0);
        } else {
            animSet.draw(0, spriteFrame, posX >> 8, posY >> 8, facingLeft, dirty, Game.screen, 0, -1, 0);
        }
        // A negative animTick is not advanced, so the pause holds until something resets it.
        if (animTick >= 0) {
            animTick++;
        }
        if (animTick < animDuration) {
            return;
        }
        animStep++;
        // The step wraps once it reaches frameCounts[state]. For current outside state 16 it does
        // not wrap, and actionReady is not set.
        if (animStep >= animSet.frameCounts[state]) {
            if (this == current && state != 16) {
                return;
            }
            animStep = 0;
            actionReady = true;
        }
        animTick = 0;
        resetAnim();
    }

    /**
     * The trail is drawn before the actor so the actor appears on top of it.
     */
    public final void paintSprite(Graphics g) {
        if (this == player && drawMode == 0 && cutscene == 0 && (player.state == 28 || player.state == 32)) {
            // Walk the trail ring buffer from the oldest snapshot to the newest.
            int index = trailStart;
            int i = 0;
            do {
                if (index >= 1) {
                    index = 0;
                }
                if (trail[index][0] == 1) {
                    // Type 1 snapshots hold world pixels, so the camera offset (cameraX,
                    // cameraY) is subtracted here. Type 3 already holds screen pixels and is
                    // drawn as stored.
                    animSet.draw(i + 3, trail[index][1], trail[index][2] - Game.cameraX, trail[index][3] - Game.cameraY, trail[index][4] == 1, trail[index][5] == 1, g, 0, -1, 0);
                } else if (trail[index][0] == 3 && state == 2 && airFrames <= 4) {
                    animSet.draw(i + 1, trail[index][1], trail[index][2], trail[index][3], trail[index][4] == 1, trail[index][5] == 1, g, 0, -1, 0);
                }
                i++;
                index++;
            } while (index != trailEnd + 1);
        }

        if (kind == 6 || kind == 7 || kind == 8 || (flags3 & 4) != 0) {
            // not drawn
        } else if ((AnimSet.table[kind] & 4) != 0) {
            // The fade advances only on paints showing the flashId frame. Direction 1 counts down,
            // so alpha rises; any other direction counts up, so alpha falls.
            if (this.animSet.frames != null && (this.fadeDir != 0) && (player.action != 42) && (specialMode != 4) && (this.spriteFrame == this.flashId)) {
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
            animSet.draw(this.drawMode, this.spriteFrame, (this.posX >> 8)-Game.cameraX, (this.posY >> 8)-Game.cameraY+1, this.facingLeft, this.dirty, g, this.fadeDir, this.flashId, this.tint);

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
        } else if (kind != 100 || this.cell >= 0 || this.frameCounter <= 150 || Game.blinkCounter % 2 != 0) {

            if (this.animSet.frames != null && (this.fadeDir != 0) && (player.action != 42) && (specialMode != 4) && (this.spriteFrame == this.flashId)) {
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
                animSet.draw(1, this.spriteFrame, (this.posX >> 8)-Game.cameraX, (this.posY >> 8)-Game.cameraY+1, this.facingLeft, this.dirty, g, this.fadeDir, this.flashId, this.tint);
            } else if (this != player && this != anchor || cooldown > 13 || cooldown % 2 != 0 || (player.bits & 0x2000) != 0) {
                animSet.draw(this.drawMode, this.spriteFrame, (this.posX >> 8)-Game.cameraX, (this.posY >> 8)-Game.cameraY+1, this.facingLeft, this.dirty, g, this.fadeDir, this.flashId, this.tint);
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
                        trail[trailEnd][0] = 0;
                    } else {
                        trail[trailEnd][0] = 3;
                    }
                } else {
                    trail[trailEnd][0] = 1;
                }
            } else {
                trail[trailEnd][0] = 0;
            }
            trail[trailEnd][1] = (short) this.spriteFrame;
            if (trail[trailEnd][0] == 3) {
                // Only type 3 is stored in screen coordinates, matching the trail's type 3 draw.
                trail[trailEnd][2] = (short) ((this.posX >> 8)-Game.cameraX);
                trail[trailEnd][3] = (short) ((this.posY >> 8)-Game.cameraY);
            } else {
                trail[trailEnd][2] = (short) ((this.posX >> 8));
                trail[trailEnd][3] = (short) ((this.posY >> 8));
            }
            trail[trailEnd][4] = (short) ((this.facingLeft) ? 1 : 0);
            trail[trailEnd][5] = (short) ((this.dirty) ? 1 : 0);
            trailStart++;
            trailEnd++;
            // Both indices wrap at the table's single row.
            if (trailStart >= 1) {
                trailStart = 0;
            }
            if (trailEnd >= 1) {
                trailEnd = 0;
            }
        }
        // The animation steps only for these playState values. Special mode 5 and flagged kinds
        // 22–25 with health -1 hold still.
        if (Game.playState == 0xf || Game.playState == 0x1f || Game.playState == 0x104) {
            if (this.specialMode != 0 && this.specialMode <= 4) {
                if (this == player || this == anchor || this.dying || (this.kind == 31 && (this.state >= 19 || (this.specialMode == 3 && this.state >= 6 && this.state <= 8)))) {
                    stepAnimation();
                } else {
                    if (this == player || (this.kind == 31 && (this.state == 21 || this.state == 22))) {
                        stepAnimation();
                    }
                }
            } else if (this.specialMode == 5) {
                // held still
            } else if (this.flag == 1 && this.health == -1 && this.kind >= 22 && this.kind <= 25) {
                // held still
            } else {
                stepAnimation();
            }
        }
    }


    /** Per-frame physics and collision step for this actor. */
    private void applyPhysics() {
        loadBox(0, scratch);
        // Gravity adds 768 only while velY is below 1792, so this step alone never raises it above
        // 2559. Actors with a nonzero turnRate skip it and get their vertical acceleration from
        // turnRate.
        if (!Game.frozen
                && (this.flags & 128) == 0 && (this.bits & 1) == 0
                && (this.physicsFlags & 2) != 0 && scratch[0] != scratch[2] && scratch[1] != scratch[3]
                && this.turnRate == 0 && player.state != 28
                && (player.kind != 30 || player.action != 14)
                && (player.bits & 1024) == 0 && (player.bits & 2048) == 0
                && (this.kind != 23 || this.animStep2 != 1) && this.velY < 1792) {
            this.velY += 768;
        }
        // Leading-edge index into the box {left, top, right, bottom}. Zero velocity counts as
        // moving right and down.
        int hitCol = this.velX >= 0 ? 2 : 0;
        int hitRow = this.velY >= 0 ? 3 : 1;
        int adjX = 0;
        int adjY = 0;
        byte[] tileBuf = new byte[7];
        // Every bit except 1024 is cleared here, so bits only describes contacts found in this
        // step. The 65536 and 2048 guards below therefore only stop a second hit within the same
        // pass.
        if ((this.bits & 1024) != 0) {
            this.bits = 1024;
        } else {
            this.bits = 0;
        }
        if (this.velX != 0) {
            adjX = this.velX;
        }
        if (this.velY != 0) {
            adjY = this.velY;
        }
        // posY is moved to the box bottom only for the collision math below. The final step starts
        // again from savedPosY and adds the resolved offset, so anything that must change the
        // actor's real height also has to update savedPosY.
        int savedPosY = this.posY;
        if (scratch[3] != this.posY >> 8 && this.kind != 110 && this.kind != 33 && this.kind != 25 && this != player && this.kind != 30) {
            this.posY = scratch[3] << 8;
        }
        short[] nextBox = new short[4];
        // A move of exactly one pixel sideways widens the leading side by one more pixel, so the
        // next column ahead is reached. Other speeds shift the box unchanged.
        if (adjX == 256) {
            nextBox[0] = (short) (scratch[0] + (adjX >> 8));
            nextBox[1] = (short) (scratch[1] + (adjY >> 8));
            nextBox[2] = (short) (scratch[2] + (adjX >> 8) + 1);
            nextBox[3] = (short) (scratch[3] + (adjY >> 8));
        } else if (adjX == -256) {
            nextBox[0] = (short) (scratch[0] + (adjX >> 8) - 1);
            nextBox[1] = (short) (scratch[1] + (adjY >> 8));
            nextBox[2] = (short) (scratch[2] + (adjX >> 8));
            nextBox[3] = (short) (scratch[3] + (adjY >> 8));
        } else {
            nextBox[0] = (short) (scratch[0] + (adjX >> 8));
            nextBox[1] = (short) (scratch[1] + (adjY >> 8));
            nextBox[2] = (short) (scratch[2] + (adjX >> 8));
            nextBox[3] = (short) (scratch[3] + (adjY >> 8));
        }
        // Tile collision runs only for moving actors with a nonempty box whose ActorDefs entry has
        // bit 1 or whose flags have bit 64. Kinds 26 to 29, kind 25 in state 10, and flags bits 32
        // or 128 skip it.
        if ((this.kind != 25 || this.state != 10) && (this.kind < 26 || this.kind > 29) && (this.velY != 0 || this.velX != 0) && ((ActorDefs.table[this.kind] & 1) != 0 || (this.flags & 64) != 0) && (this.flags & 32) == 0 && scratch[0] != scratch[2] && scratch[1] != scratch[3] && (this.flags & 128) == 0) {
            int colOffset = hitCol >> 1;
            int rowOffset = hitRow >> 1;
            // Lead is the last pixel inside the moving edge; trail is the opposite edge. A box
            // spanning x 100 to 116 moving right gives leadX 115 (column 7) and trailX 100 (column
            // 6).
            int leadX = scratch[hitCol] - colOffset;
            int leadY = scratch[hitRow] - rowOffset;
            int trailX = scratch[2 - hitCol] - 1 + colOffset;
            int trailY = scratch[4 - hitRow] - 1 + rowOffset;
            short nextEdgeX = nextBox[hitCol];
            short nextEdgeY = nextBox[hitRow];
            int leadCol = leadX >> 4;
            int trailCol = trailX >> 4;
            int targetCol = nextEdgeX >> 4;
            int leadRow = leadY >> 4;
            int trailRow = trailY >> 4;
            int targetRow = nextEdgeY >> 4;
            int stepCol = hitCol - 1;
            int stepRow = hitRow - 2;
            boolean sameRow = leadRow == targetRow;
            boolean sameCol = leadCol == targetCol;
            // Limits are one past the target, so the loops include the destination column and row.
            int colLimit = targetCol + stepCol;
            int rowLimit = targetRow + stepRow;
            // Triples of (column, row, tile) swept by the move.
            int[] tiles = new int[150];
            int lastCol = colLimit;
            int tileCount = 0;
            // rowSpan is the row count of the first column and is the stride for all later
            // indexing. idx % (rowSpan*3) == 0 marks a column's first triple.
            int rowSpan = 0;
            for (int col = sameRow ? trailCol : sameCol ? trailCol : leadCol; col != lastCol; col += stepCol) {
                int row = sameCol ? leadRow : trailRow;
                int rowEnd = rowLimit;
                if (rowSpan == 0) {
                    rowSpan = Math.abs(row - rowEnd);
                }
                // The list holds at most 50 triples; tiles beyond that are not swept.
                for (; row != rowEnd && tileCount < tiles.length - 2; row += stepRow) {
                    try {
                        tiles[tileCount++] = col;
                        tiles[tileCount++] = row;
                        tiles[tileCount++] = Game.tileAtPos(col << 12, row << 12);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            if (this.velX == 0) {
                tileBuf[5] = (byte) Game.tileAtPos(this.posX, this.posY);
                for (int idx = 0; idx < tileCount; idx += 3) {
                    if ((tiles[idx + 2] & 63) == 10) {
                        // When rising from inside a slope tile, the first triple of each column is
                        // skipped so a solid tile there does not stop the rise. Bit 256 records
                        // this case.
                        if (this.velY < 0 && tileBuf[5] != -1 && (tileBuf[5] & 63) >= 7 && (tileBuf[5] & 63) <= 9) {
                            this.bits |= 256;
                            if (idx % (rowSpan * 3) == 0) {
                                continue;
                            }
                        }
                        // Puts the leading edge one pixel short of the tile's top when falling, or
                        // just below its bottom when rising. Falling into row 5 (top 80) with box
                        // bottom 78 gives (80-78-1)<<8 = 256, one pixel. Rising into row 4 with
                        // box top 82 gives 64-81+15 = -2 pixels.
                        adjY = tiles[idx + 1] * 16 - (scratch[hitRow] - (1 - (hitRow >> 1))) + (1 - (hitRow >> 1)) * 16 - 1 << 8;
                        if (hitRow == 3) {
                            this.bits |= 16;
                            break;
                        }
                        this.bits |= 32;
                        break;
                    }
                }
            } else if (this.velY == 0) {
                tileBuf[0] = -1;
                tileBuf[1] = -1;
                if (this.velX > 4096) {
                    tileBuf[2] = -1;
                    // The result replaces tileBuf, so it must have at least seven entries, because
                    // slots 5 and 6 are written straight after. Entry pos stands for the tile row
                    // (offset - pos) below the actor's current row. The offset is 2 for the
                    // five-tile fetch and 1 for the three-tile one, so entry 0 is the lowest.
                    tileBuf = Game.tileColumn(this.posX + this.velX, this.posY + 8192, 5);
                } else {
                    tileBuf = Game.tileColumn(this.posX + this.velX, this.posY + 4096, 3);
                }
                tileBuf[5] = -1;
                tileBuf[5] = (byte) Game.tileAtPos(this.posX, this.posY);
                tileBuf[6] = (byte) Game.tileAtPos(this.posX, this.posY + 2048);
                // Stepping from an empty tile toward a slope or solid tile 8 pixels below snaps
                // the actor onto the slope ahead.
                if (tileBuf[6] != -1 && (tileBuf[6] & 63) >= 7 && (tileBuf[6] & 63) <= 10 && tileBuf[5] == -1) {
                    int probe = this.velX > 4096 ? 2 : 1;
                    adjX = this.velX;
                    if ((tileBuf[probe] & 63) == 7) {
                        boolean flipped = (tileBuf[probe] & 128) != 0;
                        // Slope surface within the tile row. For type 7 the surface y grows one
                        // pixel per pixel of x, type 8 grows half as fast, and type 9 is type 8
                        // moved into the lower half; bit 128 mirrors the tile. Example with row
                        // top 80 and x 6 into the tile: type 7 gives 80+6-1=85, type 8 gives
                        // 80+3-1=82, type 9 gives 80+(16+6)/2-1=90, and flipped type 7 gives
                        // 80+10-1=89.
                        adjY = ((this.posY >> 8) / 16 * 16 + Math.abs((flipped ? -1 : 0) * 16 + (this.posX + adjX >> 8) % 16) - 1 << 8) - this.posY;
                        // 528 is 512|16: snapped onto a slope and standing.
                        this.bits |= 528;
                    } else if ((tileBuf[probe] & 63) == 8) {
                        boolean flipped = (tileBuf[probe] & 128) != 0;
                        adjY = ((this.posY >> 8) / 16 * 16 + Math.abs(((flipped ? -1 : 0) * 16 + (this.posX + adjX >> 8) % 16) / 2) - 1 << 8) - this.posY;
                        this.bits |= 528;
                    } else if ((tileBuf[probe] & 63) == 9) {
                        boolean flipped = (tileBuf[probe] & 128) != 0;
                        adjY = ((this.posY >> 8) / 16 * 16 + (16 + Math.abs((flipped ? -1 : 0) * 16 + (this.posX + adjX >> 8) % 16)) / 2 - 1 << 8) - this.posY;
                        this.bits |= 528;
                    }
                    // The row below is checked after the actor's own row, and it overrides that
                    // result when it also holds a slope.
                    if ((tileBuf[probe - 1] & 63) == 7) {
                        boolean flipped = (tileBuf[probe - 1] & 128) != 0;
                        adjY = (((this.posY >> 8) / 16 + 1) * 16 + Math.abs((flipped ? -1 : 0) * 16 + (this.posX + adjX >> 8) % 16) - 1 << 8) - this.posY;
                        this.bits |= 528;
                    } else if ((tileBuf[probe - 1] & 63) == 8) {
                        boolean flipped = (tileBuf[probe - 1] & 128) != 0;
                        adjY = (((this.posY >> 8) / 16 + 1) * 16 + Math.abs(((flipped ? -1 : 0) * 16 + (this.posX + adjX >> 8) % 16) / 2) - 1 << 8) - this.posY;
                        this.bits |= 528;
                    } else if ((tileBuf[probe - 1] & 63) == 9) {
                        boolean flipped = (tileBuf[probe - 1] & 128) != 0;
                        adjY = (((this.posY >> 8) / 16 + 1) * 16 + (16 + Math.abs((flipped ? -1 : 0) * 16 + (this.posX + adjX >> 8) % 16)) / 2 - 1 << 8) - this.posY;
                        this.bits |= 528;
                    }
                } else if (tileBuf[5] != -1 && (tileBuf[5] & 63) >= 7 && (tileBuf[5] & 63) <= 9) {
                    this.bits |= 256;
                    int pos = 0;
                    while (pos < 5) {
                        if ((tileBuf[pos] & 63) == 7) {
                            boolean flipped = (tileBuf[pos] & 128) != 0;
                            adjX = this.velX;
                            adjY = (((this.posY >> 8) / 16 + ((this.velX > 4096 ? 2 : 1) - pos)) * 16 + Math.abs((flipped ? -1 : 0) * 16 + (this.posX + adjX >> 8) % 16) - 1 << 8) - this.posY;
                            this.bits |= 528;
                            break;
                        }
                        if ((tileBuf[pos] & 63) == 8) {
                            boolean flipped = (tileBuf[pos] & 128) != 0;
                            adjX = this.velX;
                            adjY = (((this.posY >> 8) / 16 + ((this.velX > 4096 ? 2 : 1) - pos)) * 16 + Math.abs(((flipped ? -1 : 0) * 16 + (this.posX + adjX >> 8) % 16) / 2) - 1 << 8) - this.posY;
                            this.bits |= 528;
                            break;
                        }
                        if ((tileBuf[pos] & 63) != 9) {
                            pos++;
                            continue;
                        }
                        boolean flipped = (tileBuf[pos] & 128) != 0;
                        adjX = this.velX;
                        adjY = (((this.posY >> 8) / 16 + ((this.velX > 4096 ? 2 : 1) - pos)) * 16 + (16 + Math.abs((flipped ? -1 : 0) * 16 + (this.posX + adjX >> 8) % 16)) / 2 - 1 << 8) - this.posY;
                        this.bits |= 528;
                        break;
                    }
                    if ((this.bits & 512) == 0) {
                        for (int pos2 = 0; pos2 < 5; pos2++) {
                            // If no slope was found, a solid tile with an empty one above serves
                            // as floor. 272 is 256|16.
                            if (pos2 < 3 && tileBuf[pos2 + 1] == -1 && (tileBuf[pos2] & 63) == 10) {
                                adjX = this.velX;
                                adjY = (((this.posY >> 8) / 16 + ((this.velX > 4096 ? 2 : 1) - pos2)) * 16 - 1 << 8) - this.posY;
                                this.bits |= 272;
                                break;
                            }
                            // Last fallback: the own tile's flip combined with the direction
                            // decides whether the feet go to the bottom of the current row.
                            if (pos2 == 4) {
                                boolean flipped = (tileBuf[5] & 128) != 0;
                                boolean rising = flipped ^ (this.velX > 0);
                                adjX = this.velX;
                                if (rising) {
                                    adjY = (((this.posY >> 8) / 16 + 1) * 16 << 8) - this.posY;
                                }
                            }
                        }
                    }
                }
                // Walls are checked only when neither a floor nor a slope was found.
                if ((this.bits & 16) == 0 && (this.bits & 256) == 0) {
                    for (int idx = 0; idx < tileCount; idx += 3) {
                        if ((tiles[idx + 2] & 63) == 10) {
                            // Horizontal version of the same gap. Moving right into column 10 (x
                            // 160) with box right 157 gives (160-157-1)<<8 = 512, two pixels.
                            adjX = tiles[idx] * 16 - (scratch[hitCol] - (1 - (hitCol >> 1))) + (1 - (hitCol >> 1)) * 16 - (hitCol >> 1) << 8;
                            if (hitCol == 0) {
                                this.bits |= 8;
                                break;
                            }
                            this.bits |= 4;
                            break;
                        }
                    }
                }
            } else if ((tiles[(rowSpan - 1) * 3 + 2] & 63) == 10
                    && (6 * rowSpan - 3 < tileCount && (tiles[6 * rowSpan - 3 + 2] & 63) == 10 || 6 * rowSpan - 3 > tileCount)
                    && (9 * rowSpan - 3 < tileCount && (tiles[9 * rowSpan - 3 + 2] & 63) == 10 || 9 * rowSpan - 3 > tileCount)
                    && (12 * rowSpan - 3 < tileCount && (tiles[12 * rowSpan - 3 + 2] & 63) == 10 || 12 * rowSpan - 3 > tileCount)) {
                for (int idx = 0; idx < tileCount; idx += 3) {
                    if ((tiles[idx + 2] & 63) == 10) {
                        if ((idx + 3) % (rowSpan * 3) == 0) {
                            if ((this.bits & 48) == 0) {
                                adjY = tiles[idx + 1] * 16 - (scratch[hitRow] - (1 - (hitRow >> 1))) + (1 - (hitRow >> 1)) * 16 - (hitRow >> 1) << 8;
                                if (this.velY >= 0) {
                                    this.bits |= 16;
                                } else {
                                    this.bits |= 32;
                                }
                            }
                        } else {
                            if ((this.bits & 48) == 0) {
                                adjY = tiles[idx + 1] * 16 - (scratch[hitRow] - (1 - (hitRow >> 1))) + (1 - (hitRow >> 1)) * 16 - (hitRow >> 1) << 8;
                                if (this.velY >= 0) {
                                    this.bits |= 16;
                                } else {
                                    this.bits |= 32;
                                }
                            }
                            if (idx > rowSpan * 3) {
                                adjX = tiles[idx] * 16 - (scratch[hitCol] - (1 - (hitCol >> 1))) + (1 - (hitCol >> 1)) * 16 - (hitCol >> 1) << 8;
                                if (hitCol == 0) {
                                    this.bits |= 8;
                                    break;
                                }
                                this.bits |= 4;
                                break;
                            }
                        }
                    }
                }
                // When the move ends on a floor, the sideways part is cut to match the shortened
                // fall, using an 8-bit fraction. With velX 512, velY 1024 and adjY 256:
                // (256<<8)/1024 = 64, and 64*512>>8 = 128. adjX is only replaced when this is
                // smaller. Both velocities are nonzero in this branch.
                int scaledX;
                if ((this.bits & 16) != 0 && Math.abs(scaledX = (adjY << 8) / this.velY * this.velX >> 8) < Math.abs(adjX)) {
                    adjX = scaledX;
                }
            } else {
                boolean blocked = false;
                tileBuf[5] = (byte) Game.tileAtPos(this.posX, this.posY);
                for (int idx = 0; idx < tileCount; idx += 3) {
                    if (this.velY < 0 && tileBuf[5] != -1 && (tileBuf[5] & 63) >= 7 && (tileBuf[5] & 63) <= 9) {
                        this.bits |= 256;
                        if (idx % (rowSpan * 3) == 0) {
                            continue;
                        }
                    }
                    if ((tiles[idx + 2] & 63) == 10) {
                        if (idx % (rowSpan * 3) == 0) {
                            for (int k = 0; k < rowSpan; k++) {
                                if ((tiles[idx + k * 3 + 2] & 63) == 10) {
                                    blocked = true;
                                    break;
                                }
                            }
                            if (blocked) {
                                adjX = tiles[idx] * 16 - (scratch[hitCol] - (1 - (hitCol >> 1))) + (1 - (hitCol >> 1)) * 16 - (hitCol >> 1) << 8;
                                if (hitCol == 0) {
                                    this.bits |= 8;
                                } else {
                                    this.bits |= 4;
                                }
                                // The triple before a column's first one is the previous column's
                                // last row. When that tile is solid too, the move also stops
                                // vertically.
                                if (idx + 2 - 3 > 0 && (tiles[idx + 2 - 3] & 63) == 10) {
                                    adjY = tiles[idx + 1 - 3] * 16 - (scratch[hitRow] - (1 - (hitRow >> 1))) + (1 - (hitRow >> 1)) * 16 - (hitRow >> 1) << 8;
                                    if (this.velY >= 0) {
                                        this.bits |= 16;
                                        break;
                                    }
                                    this.bits |= 32;
                                }
                                break;
                            }
                        }
                        if (!blocked) {
                            adjX = tiles[idx] * 16 - (scratch[hitCol] - (1 - (hitCol >> 1))) + (1 - (hitCol >> 1)) * 16 - (hitCol >> 1) << 8;
                            adjY = tiles[idx + 1] * 16 - (scratch[hitRow] - (1 - (hitRow >> 1))) + (1 - (hitRow >> 1)) * 16 - (hitRow >> 1) << 8;
                            if (adjX != 0 && adjY != 0) {
                                // shareX and shareY are the shares of this frame's velocity, times 256,
                                // needed to cover the X and Y gaps. Example: adjX 512 and velX
                                // 1024 give (520<<8)/1024 = 130, about half the step.
                                int shareX = Math.abs((adjX + stepCol * 8 << 8) / this.velX);
                                int shareY = Math.abs((adjY + stepRow * 8 << 8) / this.velY);
                                // A gap pointing against the motion is handled here. The other
                                // axis' share sets where the landing tile is probed, one pixel
                                // under the feet that adjY puts one pixel above it.
                                if (adjX > 0 && this.velX < 0 || adjX < 0 && this.velX > 0) {
                                    int reachX = shareY * this.velX >> 8;
                                    tileBuf[0] = (byte) Game.tileAtPos(this.posX + reachX, this.posY + adjY + 256);
                                    if ((tileBuf[0] & 63) != -1 && (tileBuf[0] & 63) <= 10) {
                                        adjX = reachX;
                                        if (this.velY >= 0) {
                                            this.bits |= 16;
                                            break;
                                        }
                                        this.bits |= 32;
                                        break;
                                    }
                                    adjX = this.velX;
                                    adjY = this.velY;
                                    break;
                                }
                                if (adjY > 0 && this.velY < 0 || adjY < 0 && this.velY > 0) {
                                    int reachY = shareX * this.velY >> 8;
                                    tileBuf[0] = (byte) Game.tileAtPos(this.posX + adjX + stepCol * 2048, this.posY + reachY);
                                    if ((tileBuf[0] & 63) != -1 && (tileBuf[0] & 63) <= 10) {
                                        adjY = this.velY;
                                        if (hitCol == 0) {
                                            this.bits |= 8;
                                            break;
                                        }
                                        this.bits |= 4;
                                        break;
                                    }
                                    adjX = this.velX;
                                    adjY = this.velY;
                                    break;
                                }
                                if (shareX >= shareY) {
                                    int reachX = shareY * this.velX >> 8;
                                    // reachX is how far X has moved when the Y gap is covered. If
                                    // the solid column lies at or beyond that point, vertical
                                    // motion continues in full. Otherwise X stops 8 pixels (2048)
                                    // back from that point.
                                    if (this.velX > 0 && tiles[idx] >= (this.posX + reachX >> 8) / 16) {
                                        adjY = this.velY;
                                    } else if (this.velX < 0 && tiles[idx] <= (this.posX + reachX >> 8) / 16) {
                                        adjY = this.velY;
                                    } else {
                                        adjX = reachX - stepCol * 2048;
                                    }
                                    if (hitCol == 0) {
                                        this.bits |= 8;
                                        break;
                                    }
                                    this.bits |= 4;
                                    break;
                                }
                                int reachY = shareX * this.velY >> 8;
                                if (this.velY > 0 && tiles[idx + 1] >= (this.posY + reachY >> 8) / 16) {
                                    adjX = this.velX;
                                } else if (this.velY < 0 && tiles[idx + 1] <= (this.posY + reachY >> 8) / 16) {
                                    adjX = this.velX;
                                } else {
                                    adjY = reachY - stepRow * 2048;
                                }
                                if (this.velY >= 0) {
                                    this.bits |= 16;
                                    break;
                                }
                                this.bits |= 32;
                                break;
                            }
                            if (adjX == 0) {
                                // With no X gap, a solid tile within the box height of the
                                // column's start counts as a wall. A solid tile further along
                                // counts as floor or ceiling.
                                if (idx % (rowSpan * 3) <= ((scratch[3] - scratch[1]) / 16 + 1) * 3) {
                                    adjX = 0;
                                    adjY = this.velY;
                                    if (hitCol == 0) {
                                        this.bits |= 8;
                                        break;
                                    }
                                    this.bits |= 4;
                                    break;
                                }
                                adjX = this.velX;
                                if (this.velY >= 0) {
                                    this.bits |= 16;
                                    break;
                                }
                                this.bits |= 32;
                                break;
                            }
                            if (adjY == 0) {
                                adjX = this.velX;
                                if (this.velY >= 0) {
                                    this.bits |= 16;
                                    break;
                                }
                                this.bits |= 32;
                            }
                            break;
                        }
                    }
                }
            }
            // Unless the actor was snapped onto or stands in a slope, the resolved move never
            // exceeds this frame's velocity on either axis. Gaps measured to far tiles can be
            // larger.
            if ((this.bits & 512) == 0 && (this.bits & 256) == 0) {
                if (this.velX > 0) {
                    if (adjX > this.velX) {
                        adjX = this.velX;
                    }
                } else if (adjX < this.velX) {
                    adjX = this.velX;
                }
                if (this.velY > 0) {
                    if (adjY > this.velY) {
                        adjY = this.velY;
                    }
                } else if (adjY < this.velY) {
                    adjY = this.velY;
                }
                // After landing, the landing tile and the tile one pixel below are checked for
                // slopes, in that order, so the actor settles onto the slope surface.
                if ((this.bits & 16) != 0) {
                    tileBuf[0] = (byte) Game.tileAtPos(this.posX + adjX, this.posY + adjY + 256);
                    tileBuf[1] = (byte) Game.tileAtPos(this.posX + adjX, this.posY + adjY);
                    if ((tileBuf[1] & 63) == 7) {
                        boolean flipped = (tileBuf[1] & 128) != 0;
                        adjY = ((this.posY + adjY >> 8) / 16 * 16 + Math.abs((flipped ? -1 : 0) * 16 + (this.posX + adjX >> 8) % 16) - 1 << 8) - this.posY;
                        this.bits |= 528;
                    } else if ((tileBuf[1] & 63) == 8) {
                        boolean flipped = (tileBuf[1] & 128) != 0;
                        adjY = ((this.posY + adjY >> 8) / 16 * 16 + Math.abs(((flipped ? -1 : 0) * 16 + (this.posX + adjX >> 8) % 16) / 2) - 1 << 8) - this.posY;
                        this.bits |= 528;
                    } else if ((tileBuf[1] & 63) == 9) {
                        boolean flipped = (tileBuf[1] & 128) != 0;
                        adjY = ((this.posY + adjY >> 8) / 16 * 16 + (16 + Math.abs((flipped ? -1 : 0) * 16 + (this.posX + adjX >> 8) % 16)) / 2 - 1 << 8) - this.posY;
                        this.bits |= 528;
                    } else if ((tileBuf[0] & 63) == 7) {
                        boolean flipped = (tileBuf[0] & 128) != 0;
                        adjY = (((this.posY + adjY >> 8) / 16 + 1) * 16 + Math.abs((flipped ? -1 : 0) * 16 + (this.posX + adjX >> 8) % 16) - 1 << 8) - this.posY;
                        this.bits |= 528;
                    } else if ((tileBuf[0] & 63) == 8) {
                        boolean flipped = (tileBuf[0] & 128) != 0;
                        adjY = (((this.posY + adjY >> 8) / 16 + 1) * 16 + Math.abs(((flipped ? -1 : 0) * 16 + (this.posX + adjX >> 8) % 16) / 2) - 1 << 8) - this.posY;
                        this.bits |= 528;
                    } else if ((tileBuf[0] & 63) == 9) {
                        boolean flipped = (tileBuf[0] & 128) != 0;
                        adjY = (((this.posY + adjY >> 8) / 16 + 1) * 16 + (16 + Math.abs((flipped ? -1 : 0) * 16 + (this.posX + adjX >> 8) % 16)) / 2 - 1 << 8) - this.posY;
                        this.bits |= 528;
                    }
                }
            }
        }
        // Box after the resolved tile move. Actor contacts below are tested against this box, not
        // against the raw velocity.
        nextBox[0] = (short) (scratch[0] + (adjX >> 8));
        nextBox[1] = (short) (scratch[1] + (adjY >> 8));
        nextBox[2] = (short) (scratch[2] + (adjX >> 8));
        nextBox[3] = (short) (scratch[3] + (adjY >> 8));
        // Actors form a linked list: nextActor gives the following index, and a negative index
        // ends the walk. next is read first, so every path can advance.
        if (scratch[0] != scratch[2] && scratch[1] != scratch[3] && (this.flags & 1) == 0 && (ActorDefs.table[this.kind] & 1) != 0) {
            int index = Game.firstActor;
            while (index >= 0) {
                short next = Game.nextActor[index];
                Actor other;
                if ((other = Game.actors[index]) != this && (other.flags & 1) == 0) {
                    // Kinds 9 and 41, and kind 37 in states 0 to 6, carry other actors as
                    // platforms. Actors of those kinds never land on each other.
                    if (other.kind == 9 || other.kind == 41 || (other.kind == 37 && other.state >= 0 && other.state <= 6)) {
                        if (this.kind == 9 || this.kind == 37 || this.kind == 41) {
                            index = next;
                            continue;
                        }
                        if (other.overlapsBox(nextBox) && this.velY >= 0) {
                            if (this == player && player.action == 14 && this.velY == 0 || this.velY == 768) {
                                index = next;
                                continue;
                            }
                            // The actor lands only if its feet start no lower than one pixel below
                            // the platform top (frameBox[1]). adjY then puts posY there.
                            if (this.posY <= (frameBox[1] + 1) << 8) {
                                adjY = ((frameBox[1] + 1) << 8) - this.posY;
                                if (this.velY == 0) {
                                    // While not falling, contact counts only if the box after the
                                    // sideways move still overlaps the platform's x range.
                                    if (((scratch[2] << 8) + adjX >= (frameBox[0] << 8)) && ((scratch[0] << 8) + adjX <= (frameBox[2] << 8))) {
                                        if (other.kind == 37 && other.state != 5) {
                                            if (other.state == 6) {
                                                this.bits |= 16529;
                                                if (this.posY <= (frameBox[1] << 8)) {
                                                    other.animStep2 = 15;
                                                }
                                            } else {
                                                // 32913 is 32768|128|16|1. animStep2 copies the
                                                // platform's params[0], and platformSlot copies its
                                                // slot.
                                                this.bits |= 32913;
                                                this.animStep2 = other.params[0];
                                                other.homeX = other.posX;
                                                platformSlot = other.slot;
                                            }
                                        } else if (other.kind == 41 && (this.bits & 65536) == 0) {
                                            this.bits |= 65681;
                                            liftCell = other.cell;
                                        } else {
                                            this.bits |= 145;
                                        }
                                    }
                                } else {
                                    // Falling onto a platform shortens the sideways move in
                                    // proportion: velX 512, velY 2048 and adjY 1024 give 256.
                                    // After a wall contact (bit 4 or 8), only the smaller of the
                                    // two sizes is kept.
                                    if ((this.bits & 12) == 0) {
                                        adjX = (this.velX * adjY) / this.velY;
                                    } else if (Math.abs(adjX) > Math.abs((this.velX * adjY) / this.velY)) {
                                        adjX = (this.velX * adjY) / this.velY;
                                    }
                                    if (other.kind == 37 && other.state != 5) {
                                        if (other.state == 6) {
                                            this.bits |= 16529;
                                            if (this.posY <= (frameBox[1] << 8)) {
                                                other.animStep2 = 15;
                                            }
                                        } else {
                                            this.bits |= 32913;
                                            this.animStep2 = other.params[0];
                                            other.homeX = other.posX;
                                            platformSlot = other.slot;
                                        }
                                    } else if (other.kind == 41 && (this.bits & 65536) == 0) {
                                        this.bits |= 65681;
                                        liftCell = other.cell;
                                    } else {
                                        this.bits |= 145;
                                    }
                                }
                            }
                        }
                    }
                    // Bit 2048 is set when the player overlaps box 2 of this actor, or is below
                    // its bottom with no contact yet this pass. The remaining checks for this
                    // actor are then skipped.
                    if (other.kind == 43 && other.state == 21 && this == player && (this.bits & 128) == 0) {
                        other.loadBox(2, frameBox);
                        if (Game.boxesOverlap(frameBox, nextBox) || (this.posY > (frameBox[3] << 8) && (this.bits & 2048) == 0)) {
                            this.bits |= 2048;
                            if (this.velY >= 0) {
                                if (this.posY <= (frameBox[1] << 8)) {
                                    this.bits |= 4096;
                                }
                                if (this == player && cutscene != 2) {
                                    // Lines the point (height+8)/2 below the player's box top up
                                    // with the top of box 2. Box top 100, height 32 and box 2 top
                                    // 140 give 140-120 = 20 pixels. If that exceeds velY it is
                                    // capped at velY; otherwise bit 16 is set.
                                    adjY = frameBox[1] - (scratch[1] + (scratch[3] - scratch[1] + 8 >> 1)) << 8;
                                    if (this.velY > 0) {
                                        if (adjY > this.velY) {
                                            adjY = this.velY;
                                        } else {
                                            this.bits |= 16;
                                        }
                                    }
                                }
                            } else if (nextBox[1] <= frameBox[1] && this.posY > (frameBox[1] << 8) && this == player && cutscene == 2) {
                                adjY = frameBox[1] - scratch[1];
                                adjY <<= 8;
                                this.bits |= 32;
                            }
                            index = next;
                            continue;
                        }
                    }
                    if (other.kind == 43 && other.state == 22 && this == player && specialMode == 0) {
                        other.loadBox(2, frameBox);
                        // The box top is raised 10 pixels. Bit 8192 needs both the current box and
                        // the next box to overlap it.
                        frameBox[1] -= 10;
                        if (Game.boxesOverlap(frameBox, nextBox) && Game.boxesOverlap(scratch, frameBox)) {
                            this.bits |= 8192;
                        }
                    }
                    if (other.kind == 33 && other.state == 10 && this == player && cutscene != 1 && specialMode == 0) {
                        other.loadBox(1, frameBox);
                        if (Game.boxesOverlap(frameBox, nextBox) && Game.boxesOverlap(scratch, frameBox)) {
                            this.bits |= 8192;
                            player.takeHit(other.params[1], 3);
                        }
                    }
                    if (other.kind == 36 && this == player && cutscene != 1 && specialMode == 0) {
                        other.loadBox(1, frameBox);
                        if (Game.boxesOverlap(frameBox, nextBox) && player.action != 33 && player.action != 42 && player.action != 19) {
                            this.bits |= 8192;
                            player.takeHit(other.params[0], 3);
                        }
                    }
                    if (other.kind == 33 && other.state == 11 && this.velY == 0) {
                        other.loadBox(0, frameBox);
                        if (Game.boxesOverlap(frameBox, nextBox) && this.posX >> 8 <= frameBox[2] && this.posX >> 8 >= frameBox[0]) {
                            this.bits |= 8337;
                        }
                    }
                    // A cell with flag 128 turns the other actor into a solid block. A sideways
                    // move stops one pixel past its near edge, capped at the velocity. The wall
                    // bit is set only when the cap does not apply.
                    if (other.cell >= 0 && (Game.objectFlags[other.cell] & 128) != 0 && other.overlapsBox(nextBox)) {
                        if (scratch[2] <= frameBox[0] + 1 && this.velX > 0) {
                            adjX = (frameBox[0] + 1) - scratch[2];
                            adjX <<= 8;
                            if (adjX > this.velX) {
                                adjX = this.velX;
                            } else {
                                this.bits |= 4;
                            }
                        } else if (scratch[0] >= frameBox[2] - 1 && this.velX < 0) {
                            adjX = (frameBox[2] - 1) - scratch[0];
                            adjX <<= 8;
                            if (adjX < this.velX) {
                                adjX = this.velX;
                            } else {
                                this.bits |= 8;
                            }
                        }
                        if (this == player && cutscene == 2 && (this.bits & 8) == 0 && nextBox[1] <= frameBox[3] && this.posY > (frameBox[3] << 8)) {
                            if (this.velY < 0 && scratch[1] >= frameBox[3]) {
                                adjY = frameBox[3] - scratch[1];
                                adjY <<= 8;
                                this.bits |= 32;
                            }
                        }
                    }
                    // A player in state 32 grabs an enemy of kind 10 to 25 that is not in action
                    // 98, 97, 7 or 0. The player jumps onto it, this step's move is cancelled, and
                    // the enemy's next state depends on its kind.
                    if (other.kind >= 10 && other.kind <= 25 && other.action != 98 && other.action != 97 && other.action != 7 && other.action != 0 && (other.flags3 & 2) == 0 && this == player && (this.state == 32 || this.state == 32) && (this.spawnTimer & 64) == 0 && other.overlapsBox(nextBox)) {
                        this.homeX = other.posX;
                        this.homeY = other.posY;
                        player.posX = other.posX;
                        player.posY = other.posY;
                        adjX = 0;
                        adjY = 0;
                        // savedPosY is reset because the final position step starts from it.
                        // Keeping the old value would undo the jump to the grabbed actor's height.
                        savedPosY = player.posY;
                        player.restoreState(31);
                        Game.refreshView();
                        attackFx = spawn(31, 6, other.posX, (frameBox[3] + frameBox[1]) << 7, false);
                        if (other.kind >= 22 && other.kind <= 25) {
                            other.setState(48);
                            other.dying = true;
                        } else if (other.kind <= 11) {
                            other.setState(33);
                            other.dying = true;
                        } else if (other.kind == 19 || other.kind == 20) {
                            other.setState(37);
                            other.dying = true;
                        } else {
                            other.setState(34);
                            other.dying = true;
                        }
                    }
                    index = next;
                    continue;
                }
                index = next;
            }
        }
        // Enemies hit the player through their box 1 only while cooldown exceeds 13 and the player
        // is not in action 33, 42 or 19.
        if (this.kind >= 10 && this.kind <= 25 && this.action != 0 && (player.action != 33 && player.action != 42 && player.action != 19)) {
            if (this.action == 98 || this.action == 6 || this.action == 97 || this.action == 6 || this.action == 7) {
                loadBox(1, scratch);
                if (player.overlapsBox(scratch) && cooldown > 13) {
                    if (this.posX > player.posX) {
                        // The player turns toward the attacker; an attacker to the right gives
                        // facingLeft false.
                        player.facingLeft = false;
                    } else {
                        player.facingLeft = true;
                    }
                    player.takeHit(this.attackPower, 0);
                    if (this.kind >= 10 && this.kind <= 18) {
                        this.wantsSpecial = true;
                    }
                    if (this.action == 98) {
                        if (this.kind == 13) {
                            setState(28);
                        }
                        if (this.kind == 21) {
                            setState(31);
                        }
                    }
                }
            }
        } else if (this.kind == 33 && this.state != 10) {
            loadBox(1, scratch);
            if (player.overlapsBox(scratch)) {
                if (cooldown > 13 && (player.action != 33 && player.action != 42 && player.action != 19)) {
                    player.takeHit(this.params[1], 0);
                }
                if (this.state == 21) {
                    changeState(22, true);
                }
            }
        } else if (this.kind == 35) {
            loadBox(1, scratch);
            if (player.overlapsBox(scratch)) {
                if (cooldown > 13 && (player.action != 33 && player.action != 42 && player.action != 19)) {
                    player.takeHit(this.params[0], 0);
                }
                if (this.state != 9) {
                    changeState(3, true);
                } else {
                    changeState(10, true);
                }
            }
        } else if (this.kind == 34 || this.kind == 37) {
            loadBox(1, scratch);
            if (player.overlapsBox(scratch) && cooldown > 13 && (player.action != 33 && player.action != 42 && player.action != 19)) {
                if (this.kind == 37) {
                    player.takeHit(this.params[1], 2);
                } else {
                    player.takeHit(this.params[0], 0);
                }
            }
        } else if ((this == altEffect || this == anchor) && this.action == 1 || (this.kind == 31 && this.state >= 18 && this.state <= 20) || this == player) {
            loadBox(1, scratch);
            // An empty attack box is skipped, except for kind 31 and while specialMode is 3.
            if (scratch[0] != scratch[2] || this.kind == 31 || specialMode == 3) {
                int index = Game.firstActor;
                while (index >= 0) {
                    loadBox(1, scratch);
                    short next = Game.nextActor[index];
                    Actor target = Game.actors[index];
                    // The index advances before any continue, so skipping a target cannot stall
                    // the walk.
                    index = next;
                    if ((target.flags3 & 2) != 0) {
                        continue;
                    }
                    if (target.kind >= 10 && target.kind <= 25 && (target.spawnTimer & 64) == 0 && target.action != 98 && target.action != 97 && target.action != 7) {
                        boolean hit;
                        // Targets with no health left are skipped. An active target keeps taking
                        // contact even without overlap.
                        if (target.health > 0 && ((hit = target.overlapsBox(scratch)) || target.active)) {
                            if (hit && this == player && cutscene == 0) {
                                target.active = true;
                            }
                            if (frameBox[0] != frameBox[2] || target.active) {
                                if (this != altEffect && this != anchor && this.kind != 31 && this != player) {
                                    target.takeDamage(damageBonus + this.attackPower, 1);
                                } else {
                                    try {
                                        // fireCooldown holds the last anim that touched this
                                        // target and is set after every contact, so one attack
                                        // anim damages a target only once. Active targets bypass
                                        // this while specialMode is 0, or while it is 3 and
                                        // player.actionReady is set.
                                        if (target.fireCooldown != attackId && specialMode == 0 || target.active && specialMode == 0 || target.active && specialMode == 3 && player.actionReady) {
                                            toggle = true;
                                            if (target.active && specialMode == 0) {
                                                // Active targets take a fixed 540 under attackId 18 and
                                                // 340 otherwise. specialMode 3 toggles active and
                                                // deals 0 damage. Any other hit uses
                                                // player.attackPower, replaced by 66 for attackId 5 and 44
                                                // for attackId 6.
                                                if (attackId == 18) {
                                                    target.takeDamage(540, 1);
                                                } else {
                                                    target.takeDamage(340, 1);
                                                }
                                            } else if (specialMode == 3) {
                                                target.active = !target.active;
                                                target.takeDamage(0, 1);
                                            } else {
                                                int power = player.attackPower;
                                                if (attackId == 5) {
                                                    power = 66;
                                                } else if (attackId == 6) {
                                                    power = 44;
                                                }
                                                target.takeDamage(power, 0);
                                            }
                                            spawnParticles(3, target.posX, (scratch[3] + scratch[1]) << 7);
                                            // Anims 17 and 18 do not extend the combo.
                                            // comboTimeout resets to 30 on every hit.
                                            if (attackId != 17 && attackId != 18) {
                                                attackCount++;
                                            }
                                            comboTimeout = 30;
                                            if (attackCount > 1) {
                                                // The label is 10 pixels wide per digit, so a count
                                                // of 12 is 20 pixels wide. Its right edge sits at
                                                // cameraX+viewW, and both coordinates are shifted
                                                // into 1/256 pixel.
                                                int textWidth = new StringBuffer().append("").append(attackCount).toString().length() * 10;
                                                int labelX = Game.cameraX + viewW - textWidth << 8;
                                                int labelY = Game.cameraY + viewH - 35 << 8;
                                                // The counter actor and the font effect are created
                                                // once and reused afterwards.
                                                if (focusTarget == null) {
                                                    focusTarget = spawn(31, 16, labelX, labelY, false);
                                                    focusTarget.changeState(16, true);
                                                } else {
                                                    focusTarget.posX = labelX;
                                                    focusTarget.posY = labelY;
                                                    focusTarget.changeState(16, true);
                                                }
                                            }
                                            if (font == null) {
                                                font = FloatingText.spawnEffect(attackCount, 3, 0, 0, 0, 0, false, false, false, false);
                                            } else {
                                                font.setValue(attackCount);
                                            }
                                        }
                                    } catch (Exception ex) {
                                    }
                                }
                            }
                            target.fireCooldown = attackId;
                        }
                        continue;
                    }
                    if (target.kind == 33) {
                        if (target.overlapsBox(scratch)) {
                            // Kind 33 in states 1 to 3 takes two hits: the first spawns a child
                            // and counts up, the second plays anim 4 and resets the count. A
                            // swing's box stays on for several ticks, so fireCooldown holds the
                            // tick of the last contact and only a new contact counts.
                            if (target.state >= 1 && target.state <= 3) {
                                int lastContact = target.fireCooldown;
                                target.fireCooldown = Game.frameCounter;
                                if (lastContact >= Game.frameCounter - 1) {
                                    continue;
                                }
                                if (target.animStep2 == 0) {
                                    target.animStep2++;
                                    target.child = spawn(33, 5, target.posX, target.posY, false);
                                    continue;
                                }
                                target.changeState(4, true);
                                target.animStep2 = 0;
                                continue;
                            }
                            if (target.state == 18) {
                                target.changeState(17, true);
                                // The effect variant alternates between 6 and 7 with frame parity.
                                attackFx = spawn(31, 6 + (Game.frameCounter % 2), target.posX, (frameBox[3] + frameBox[1]) << 7, false);
                                attackFx.changeState(6 + (Game.frameCounter % 2), true);
                            }
                        }
                        continue;
                    }
                    if (target.kind == 34) {
                        if (target.overlapsBox(scratch)) {
                            if (target.animStep2 == 0) {
                                target.animStep2++;
                                target.changeState(5, true);
                            } else {
                                target.changeState(6, true);
                                target.animStep2 = 0;
                            }
                            attackFx = spawn(31, 6 + (Game.frameCounter % 2), target.posX, (frameBox[3] + frameBox[1]) << 7, false);
                            attackFx.changeState(6 + (Game.frameCounter % 2), true);
                        }
                        continue;
                    }
                    if (target.kind == 35) {
                        if (target.overlapsBox(scratch)) {
                            if (target.state >= 1 && target.state <= 6) {
                                target.changeState(3, true);
                            } else {
                                target.changeState(10, true);
                            }
                            target.animStep2 = 0;
                            attackFx = spawn(31, 6 + (Game.frameCounter % 2), target.posX, (frameBox[3] + frameBox[1]) << 7, false);
                            attackFx.changeState(6 + (Game.frameCounter % 2), true);
                        }
                        continue;
                    }
                    if (target.kind == 38) {
                        if (target.overlapsBox(scratch)) {
                            if (target.state == 0) {
                                target.changeState(1, true);
                            } else {
                                target.changeState(3, true);
                            }
                            target.spawnCrateDrops(target.params[0]);
                            attackFx = spawn(31, 6 + (Game.frameCounter % 2), target.posX, (frameBox[3] + frameBox[1]) << 7, false);
                            attackFx.changeState(6 + (Game.frameCounter % 2), true);
                        }
                        continue;
                    }
                    if (target.kind == 39) {
                        if (target.overlapsBox(scratch)) {
                            Actor linked;
                            // The linked actor is loaded when it is not in the list. The target
                            // only reacts when the linked actor is in the matching state and
                            // actionReady is set.
                            int linkedIndex = Game.findActorIndex(target.params[0]);
                            if (linkedIndex == -1) {
                                linked = Game.loadActor(target.params[0], true);
                            } else {
                                linked = Game.actors[linkedIndex];
                            }
                            if (target.state == 4 && linked.state == 0 && linked.actionReady) {
                                target.changeState(5, true);
                            }
                            if (target.state == 6 && linked.state == 2 && linked.actionReady) {
                                target.changeState(5, true);
                            }
                        }
                        continue;
                    }
                    if (target.kind == 40 && target.overlapsBox(scratch)) {
                        if (target.state == 1) {
                            target.changeState(3, true);
                            continue;
                        }
                        if (target.state == 4) {
                            target.changeState(6, true);
                        }
                    }
                }
            }
        }
        // scratch held box 1 for the hit checks, so the body box is reloaded for the remaining
        // tile tests.
        loadBox(0, scratch);
        // With bit 1024, the player stops at the edge of its column when the tile ahead, one pixel
        // above the feet, is not solid. Facing right with right edge 150 and adjX 1024:
        // (154/16)*16 = 144, so adjX becomes -6 pixels.
        if (this == player && (this.bits & 1024) != 0) {
            tileBuf[0] = (byte) Game.tileAtPos((scratch[0] << 8) + adjX, this.posY - 256);
            tileBuf[1] = (byte) Game.tileAtPos((scratch[2] << 8) + adjX, this.posY - 256);
            if (!this.facingLeft && (tileBuf[1] & 63) != 10) {
                adjX = ((((scratch[2] + (adjX >> 8)) / 16) * 16) - scratch[2]) << 8;
            } else if (this.facingLeft && (tileBuf[0] & 63) != 10) {
                adjX = (((((scratch[0] + (adjX >> 8)) / 16) + 1) * 16) - scratch[0]) << 8;
            }
        }
        if ((this.flags & 32) == 0) {
            // Enemies in action 98 or 97 skip the move, the velocity update and the landing check
            // in these cases: left wall (8) with a rightward move, right wall (4) with a leftward
            // move, ceiling (32) with a downward move, or floor (16) with an upward move. Each
            // counts only when the move is at least one whole pixel.
            if (this.kind >= 10 && this.kind <= 25 && (this.action == 98 || this.action == 97)) {
                if ((this.bits & 8) != 0 && adjX >> 8 > 0) {
                    return;
                } else {
                    if ((this.bits & 4) != 0 && adjX >> 8 < 0) {
                        return;
                    } else {
                        if ((this.bits & 32) != 0 && adjY >> 8 > 0) {
                            return;
                        } else if ((this.bits & 16) != 0 && adjY >> 8 < 0) {
                            return;
                        }
                    }
                }
            }
            // The position is savedPosY plus the resolved offset. accelX and turnRate are added
            // after moving, so they take effect next frame.
            this.posX += adjX;
            this.posY = savedPosY;
            this.posY += adjY;
            this.velX += this.accelX;
            this.velY += this.turnRate;
            // Fall speed is capped at 7936, which is 31 pixels a frame. The player then gets bit 4
            // in actionFlags.
            if (this.velY > 7936) {
                this.velY = 7936;
                if (this == player) {
                    actionFlags |= 4;
                }
            }
        }
        // Standing check when velY is zero. Ground is either a slope under posY or a solid tile 2
        // pixels below either box edge. The solid case also snaps posY to one pixel above a
        // 16-pixel row: posY at 85 px becomes 79 px when feet level is solid, otherwise 95 px.
        if (this.velY == 0 && scratch[0] != scratch[2] && scratch[1] != scratch[3] && (this.flags & 128) == 0 && (this.bits & 16) == 0 && (this.bits & 512) == 0 && (this.bits & 256) == 0 && ((ActorDefs.table[this.kind] & 1) != 0 || (this.flags & 64) != 0) && (this.bits & 1024) == 0) {
            if (this.kind == 33 && (this.state == 11 || this.state >= 15 && this.state <= 19) || this.kind == 37 && this.state == 5) {
                return;
            }
            if (this.kind >= 26 && this.kind <= 29) {
                return;
            }
            if (this.kind >= 10 && this.kind <= 25 && (this.action == 98 || this.action == 97)) {
                return;
            }
            tileBuf[0] = (byte) Game.tileAtPos(this.posX, this.posY);
            if ((this.bits & 16) == 0 && tileBuf[0] != -1 && (tileBuf[0] & 63) >= 7 && (tileBuf[0] & 63) <= 9) {
                this.bits |= 16;
            } else {
                tileBuf[0] = (byte) Game.tileAtPos(scratch[0] << 8, this.posY + 512);
                tileBuf[1] = (byte) Game.tileAtPos(scratch[2] << 8, this.posY + 512);
                if ((tileBuf[0] & 63) == 10 || (tileBuf[1] & 63) == 10) {
                    this.bits |= 16;
                    tileBuf[0] = (byte) Game.tileAtPos(scratch[2] << 8, this.posY + 0);
                    tileBuf[1] = (byte) Game.tileAtPos(scratch[0] << 8, this.posY + 0);
                    if ((tileBuf[0] & 63) == 10 || (tileBuf[1] & 63) == 10) {
                        this.posY = ((this.posY >> 12) << 12) - 256;
                    } else {
                        this.posY = (((this.posY >> 12) + 1) << 12) - 256;
                    }
                }
            }
        }
        if (this == player && this.action == 11 && (this.bits & 32) == 0) {
            // A player in action 11 probes 8 pixels above a point one box height over posY, at
            // both edges. A solid tile there sets ceiling bit 32.
            tileBuf[0] = (byte) Game.tileAtPos(scratch[0] << 8, this.posY - ((scratch[3] - scratch[1]) << 8) - 2048);
            tileBuf[1] = (byte) Game.tileAtPos(scratch[2] << 8, this.posY - ((scratch[3] - scratch[1]) << 8) - 2048);
            if ((tileBuf[0] & 63) == 10 || (tileBuf[1] & 63) == 10) {
                this.bits |= 32;
            }
        }
        if (this.kind == 25 && this.state == 10) {
            int floorY;
            if (Game.currentLevel == 1) {
                floorY = 1280;
            } else {
                floorY = 832;
            }
            loadBox(0, scratch);
            // Kind 25 in state 10 is clamped to a fixed floor: 1280 when Game.currentLevel is 1,
            // otherwise 832. posY is set 61 pixels above it and bit 1 is set.
            if (scratch[3] >= floorY) {
                this.posY = (floorY - 61) << 8;
                this.bits |= 1;
            }
        }
        // Bit 1 and a zero velY follow any floor contact, unless flags bit 256 is set or the actor
        // is moving up.
        if ((this.bits & 16) != 0 && (this.flags & 256) == 0 && this.velY >= 0) {
            this.bits |= 1;
            this.velY = 0;
        }
    }


    public final void restoreState(int action) {
        // 99 and 98 fall back to the follow-up state of the current one
        if (action == 99 || action == 98) action = followUp;
        // Entries at state*4 are action, animation, follow-up state and flags; state 5 reads
        // entries 20 to 23. action is read with the redirected index before followUp is overwritten.
        this.action = animData[action * 4];
        flags = animData[action * 4 + 3];
        changeState(animData[action * 4 + 1], true);
        followUp = animData[action * 4 + 2];
        frameCounter = 0;
    }

    /**
     * Same lookup as restoreState but without the redirect, so 99 and 98 are taken as plain
     * indexes.
     */
    public final void setState(int state) {
        action = animData[state * 4];
        flags = animData[state * 4 + 3];
        followUp = animData[state * 4 + 2];
        this.changeState(animData[state * 4 + 1], true);
        frameCounter = 0;
    }

    /**
     * Only 99 redirects here. The animation played is the state number itself, not the table
     * entry, and state 1 plays actionCode from animation set 5.
     */
    private void startState(int action) {
        if (action == 99) {
            action = followUp;
        }

        this.action = animData[action * 4];
        this.flags = animData[action * 4 + 3];
        this.followUp = animData[action * 4 + 2];

        try {
            if (action == 1) {
                animSet = Game.animSets[5];
                animSet.stateTimer = Game.animTimes[5];
                changeState(actionCode, true);
            } else {
                changeState(action, true);
            }

            frameCounter = 0;
            return;
        } catch (Exception ex) {
            changeState(0, true);
        }

    }

    private static void resetGlobals() {
        actionCode = 0;
        Game.specialActive = false;
        // playerLevel is cleared only when Game.currentLevel is non-zero.
        if (Game.currentLevel != 0) {
            playerLevel = 0;
        }

    }

    void initLevel() {
        this.animSet.speed = 256;
        this.physicsFlags |= 2;
        this.bits |= 1;
        hold = -1;
        actionFlags = 0;
        restoreState(0);
        comboTimer = 0;
        attackTimer = 0;
        attackId = 0;
        attackCount = 0;
        hitsToKnockdown = 3;
        Game.selectedSpecial = 35;
        cutscene = 0;
        Game.hintShown = false;
        Game.doorOpen = false;
        Game.bossAlert = false;
        if (Game.storyProgress == 0) {
            resetGlobals();
        }

        // anchor and altEffect are static and created once, so later levels reuse them.
        if (anchor == null) {
            anchor = spawn(5, 0, 0, 0, false);
            anchor.hitTimer = 20;
            altEffect = spawn(5, 0, 0, 0, false);
            altEffect.hitTimer = 20;
        }

        // The HUD special icon is made here too, since a transform station reads it before any
        // special is cast.
        if (current == null) {
            current = new Actor();
            current.animSet = Game.extra;
            current.setMode(15);
        }

        reloadLevelState();
        // A carried-over pendingDamage is used once and then cleared, and savedMagic is read only
        // alongside it. A zero savedHealth always means full maxHealth and maxMagic.
        if (savedHealth != 0) {
            health = savedHealth;
            flag = savedMagic;
            savedHealth = 0;
        } else {
            health = maxHealth;
            flag = maxMagic;
        }

        Game.updateHud(false);
        // stored as a signed byte
        if (entryCell < 0) {
            // For example, -56 becomes 200. Zero means no warp.
            entryCell = 256 + entryCell;
        }

        if (entryCell > 0) {
            warpTo(entryCell);
        }

    }

    private void updatePlayer() {
        if (onLift) {
            if ((bits & 65536) != 0) {
                return;
            }

            if (action == 49) {
                return;
            }

            // On the first tick without upward motion the actor switches to state 5 and both
            // velocities are halved once. Bit 1 of actionFlags prevents a repeat.
            if (velY >= 0 && (actionFlags & 1) == 0) {
                player.restoreState(5);
                actionFlags |= 1;
                player.velX >>= 1;
                player.velY >>= 1;
            } else if ((actionFlags & 1) != 0 && actionReady && state == 11) {
                player.restoreState(6);
            }

            stepPhysics();
            // Boss mode ends once bit 1 of bits is set.
            if ((bits & 1) != 0) {
                onLift = false;
            }

            return;
        }

        // This is reset every tick before the cutscene check, even when input is ignored.
        platformSlot = -1000;
        if (cutscene != 0) {
            return;
        }

        if (attackTimer > 0 && attackId != 0) {
            --attackTimer;
        }

        if (attackTimer <= 0 && action != 23 && specialMode == 0 && actionReady) {
            attackId = 0;
        }

        // Pending damage is taken off health at most 5 per tick: 12 takes three ticks, as 5, 5,
        // then 2.
        if (pendingDamage >= 5) {
            pendingDamage -= 5;
            health -= 5;
        } else {
            health -= pendingDamage;
            pendingDamage = 0;
        }

        lowHealth = false;
        lowMagic = false;
        if (Game.autoUseMode == 0) {
            // Thresholds are integer percentages with the multiply first. maxHealth 100 gives 15,
            // but maxHealth 6 gives 0, so lowHealth can never hold.
            if (player.health > 0 && player.health <= 15 * maxHealth / 100) {
                lowHealth = true;
            }

            // lowMagic holds at or below 20 percent of maxMagic, including when flag is zero.
            if (player.flag <= 20 * maxMagic / 100) {
                lowMagic = true;
            }

            if (lowHealth && player.health > 0) {
                // While the condition lasts this runs every tick, so the inventory entry (index 1
                // or 3) drops by one each tick.
                Game.useItem(false, Game.autoHpItem);
                switch (Game.autoHpItem) {
                    case 0:
                        Game.inventory[Game.autoHpItem * 2 + 1]--;
                        break;
                    case 1:
                        Game.inventory[Game.autoHpItem * 2 + 1]--;
                        break;
                    case 2:
                    default:
                        break;
                }
            }

            if (lowMagic) {
                Game.useItem(false, Game.autoMpItem);
                switch (Game.autoMpItem) {
                    case 2:
                    case 3:
                        // autoMpItem 2 and 3 decrement entries 5 and 7.
                        Game.inventory[Game.autoMpItem * 2 + 1]--;
                        break;
                    default:
                        break;
                }
            }
        }

        // The input step runs only while drawMode is below 3. Otherwise the timer counts
        // down on ticks where blinkCounter is even and is cleared once it falls under 3.
        if (drawMode < 3) {
            drawMode = 0;
            // 99 keeps the current state unless its animation ends into the follow-up state.
            int nextAction = 99;
            // Bit 2048 forces state 37 unless the actor is already in 15, 16 or 19, and it cancels
            // the cooldown and screen flash.
            if ((player.bits & 2048) != 0 && action != 15 && action != 16 && action != 19) {
                nextAction = 37;
                specialMode = 0;
                Game.flashActive = false;
                if ((player.bits & 4096) != 0) {
                    (spawn(33, 6, posX, posY, false)).hitTimer = 20;
                }
            }

            if (action != 23 && action != 34 && action != 42 && action != 33 && action != 48 && action != 12 && action != 24) {
                // 36 combines the 32 and 4 masks that turn the actor left elsewhere, and 136
                // combines 128 and 8. Turning negates velX so motion follows the new facing, and
                // left wins when both are held.
                if (Game.isKeyDown(36)) {
                    if (!facingLeft) {
                        velX = -velX;
                        facingLeft = true;
                    }
                } else if (Game.isKeyDown(136) && facingLeft) {
                    velX = -velX;
                    facingLeft = false;
                }
            }

            switch (action) {
                // Checks run in priority order and the first match breaks. A double tap of 12 wins
                // over a hold, and directions win over attacks.
                case 0:
                    if ((bits & 65536) != 0) {
                        if (actionReady) {
                            onLift = true;
                            Game.boardLift(false);
                        }
                        break;
                    }

                    if ((bits & 1) == 0) {
                        nextAction = 18;
                        break;
                    }

                    if (Game.isDoubleTap(12) && Game.menuIndex == -1) {
                        if (Game.isKeyPressed(4)) {
                            facingLeft = true;
                        } else {
                            facingLeft = false;
                        }

                        nextAction = 9;
                        comboTimer = 0;
                        attackTimer = 0;
                        attackId = 10;
                        attackFx = spawn(31, 4, player.posX, player.posY, false);
                        attackFx.facingLeft = facingLeft;
                        attackFx.changeState(4, true);
                        break;
                    }

                    if (Game.isKeyDown(12)) {
                        if (Game.isKeyDown(4)) {
                            facingLeft = true;
                        } else {
                            facingLeft = false;
                        }

                        nextAction = 15;
                        break;
                    }

                    if (Game.isKeyPressed(32)) {
                        nextAction = 2;
                        facingLeft = true;
                        attackFx = spawn(31, 3, player.posX, player.posY, false);
                        attackFx.changeState(3, true);
                        break;
                    }

                    if (Game.isKeyPressed(128)) {
                        nextAction = 2;
                        facingLeft = false;
                        attackFx = spawn(31, 3, player.posX, player.posY, false);
                        attackFx.changeState(3, true);
                        break;
                    }

                    if (Game.isKeyPressed(1)) {
                        nextAction = 3;
                        attackFx = spawn(31, 3, player.posX, player.posY, false);
                        attackFx.changeState(3, true);
                        break;
                    }

                    if (Game.isKeyPressed(2)) {
                        if ((bits & 128) != 0 && Game.isKeyPressed(2)) {
                            this.loadBox(0, scratch);
                            boolean blocked = false;
                            byte[] tiles = new byte[2];
                            tiles[0] = (byte) Game.tileAtPos(scratch[0] << 8, posY + 256);
                            tiles[1] = (byte) Game.tileAtPos(scratch[2] << 8, posY + 256);
                            if ((tiles[0] & 63) == 10 || (tiles[1] & 63) == 10) {
                                blocked = true;
                            }

                            if (!blocked) {
                                nextAction = 6;
                                // Moving down one unit starts the drop below the surface the actor
                                // stood on.
                                posY += 256;
                            }
                        }
                        break;
                    }

                    if (Game.isKeyDown(1048576) && Game.menuIndex == -1 && !Game.inputLocked) {
                        // anim counts the hits so far. Values 0 to 3 pick the next hit; any other
                        // value starts nothing.
                        switch (attackId) {
                            case 0:
                                actionCode = 1;
                                nextAction = 10;
                                attackId = 1;
                                break;
                            case 1:
                                actionCode = 2;
                                nextAction = 11;
                                attackId = 2;
                                break;
                            case 2:
                                actionCode = 3;
                                nextAction = 12;
                                attackId = 3;
                                break;
                            case 3:
                                actionCode = 4;
                                nextAction = 13;
                                attackId = 4;
                        }
                        break;
                    }

                    if (Game.isKeyPressed(16) && Game.menuIndex == -1 && !Game.inputLocked) {
                        // selectedSpecial runs from 35 to 39 here, so the mask index is 1 to 5. The
                        // special needs its bit set in learnedSpecials and payForSpecial() to pass.
                        if ((Game.learnedSpecials & Game.specialBits[Game.selectedSpecial - 35 + 1]) != 0 && payForSpecial()) {
                            switch (Game.selectedSpecial) {
                                case 35:
                                    actionCode = 6;
                                    nextAction = 21;
                                    attackId = 5;
                                    break;
                                case 36:
                                    nextAction = 24;
                                    attackId = 6;
                                    break;
                                case 37:
                                    actionCode = 8;
                                    nextAction = 30;
                                    attackId = 9;
                                    specialMode = 3;
                                    cooldown = 13;
                                    Game.consumeSpecial();
                                    applyStatus(0, 8);
                                    break;
                                case 38:
                                    nextAction = 28;
                                    homeX = posX;
                                    this.homeY = posY;
                                    attackId = 7;
                                    specialMode = 1;
                                    cooldown = 13;
                                    Game.consumeSpecial();
                                    attackFx = spawn(31, 27, player.posX, player.posY, false);
                                    break;
                                case 39:
                                    nextAction = 28;
                                    homeX = posX;
                                    this.homeY = posY;
                                    attackId = 8;
                                    specialMode = 1;
                                    cooldown = 13;
                                    Game.consumeSpecial();
                                    attackFx = spawn(31, 27, player.posX, player.posY, false);
                                    break;
                            }

                            attackTimer = 0;
                        }

                        // The shared effect actor is built once with mode 15. It is then put into
                        // mode 12 on every press of key 16, even when the special was not
                        // affordable.
                        if (current == null) {
                            current = new Actor();
                            current.animSet = Game.extra;
                            current.setMode(15);
                        }
                        current.setMode(12);
                    }
                    break;
                case 1:
                    // When bit 1 of bits clears after the first frame, the dash ends at once in
                    // state 17 at half speed, bypassing nextAction.
                    if ((bits & 1) == 0 && frameCounter > 1) {
                        this.restoreState(17);
                        velX /= 2;
                    } else if (!Game.isKeyDown(12)) {
                        // Releasing key 12 after at least five frames leads into state 1 with an
                        // effect facing the other way. An earlier release returns to state 0.
                        if (frameCounter >= 5) {
                            nextAction = 1;
                            attackFx = spawn(31, 5, player.posX, player.posY, false);
                            attackFx.facingLeft = !facingLeft;
                            attackFx.changeState(5, true);
                        } else {
                            nextAction = 0;
                        }
                    }
                    break;
                case 14:
                    if ((bits & 1) != 0 && (bits & 4096) == 0) {
                        actionFlags = clearFlag(3, actionFlags);
                        if (airFrames > 6) {
                            actionFlags |= 4;
                        }

                        if ((actionFlags & 4) != 0) {
                            nextAction = 7;
                            actionFlags = clearFlag(4, actionFlags);
                        } else {
                            nextAction = 7;
                        }

                        attackFx = spawn(31, 2, player.posX, player.posY, false);
                        attackFx.changeState(2, true);
                    } else if (Game.isKeyPressed(12) && velX == 0) {
                        if (facingLeft) {
                            velX = -2048;
                        } else {
                            velX = 2048;
                        }
                    } else if (Game.isKeyPressed(161) && (actionFlags & 1) == 0) {
                        if (Game.isKeyPressed(1)) {
                            nextAction = 4;
                        } else {
                            nextAction = 5;
                        }

                        actionFlags = clearFlag(2, actionFlags);
                        actionFlags |= 1;
                    } else if (Game.isKeyDown(161) && actionReady && state == 11) {
                        // the held attack keeps running
                    } else if (state == 4 && !Game.isKeyDown(161) && airFrames == 1) {
                        actionFlags |= 8;
                    } else if (Game.isKeyPressed(1048576) && (actionFlags & 2) == 0 && Game.menuIndex == -1) {
                        actionFlags |= 2;
                        player.animStep2 = velX;
                        nextAction = 14;
                        actionCode = 5;
                        attackId = -1;
                    } else if (Game.isKeyPressed(8192) && (actionFlags & 2) == 0 || !Game.isKeyPressed(32768) || (actionFlags & 2) != 0) {
                    }
                    break;
                case 15:
                    if ((actionFlags & 1) != 0 || (actionFlags & 4) != 0) {
                        actionFlags = clearFlag(3, actionFlags);
                    }

                    if (Game.isKeyPressed(1)) {
                        nextAction = 3;
                    } else if (Game.isKeyPressed(32)) {
                        nextAction = 2;
                        facingLeft = true;
                    } else if (Game.isKeyPressed(128)) {
                        nextAction = 2;
                        facingLeft = false;
                    } else if (Game.isKeyDown(12)) {
                        if (Game.isKeyDown(4)) {
                            facingLeft = true;
                        } else {
                            facingLeft = false;
                        }

                        nextAction = 38;
                    }
                    break;
                case 16:
                    if (!Game.isKeyDown(12)) {
                        nextAction = 37;
                    }
                    break;
                case 23:
                    if ((actionFlags & 2) == 0) {
                        // A press, or a hold once the hit has finished, queues the next hit
                        // through comboTimer. The chain stops after state 15.
                        if ((Game.isKeyPressed(1048576) || Game.isKeyDown(1048576) && actionReady) && Game.menuIndex == -1 && !Game.inputLocked) {
                            switch (state) {
                                case 13:
                                    actionCode = 2;
                                    comboTimer = 11;
                                    attackId = 2;
                                    break;
                                case 14:
                                    actionCode = 3;
                                    comboTimer = 12;
                                    attackId = 3;
                                    break;
                                case 15:
                                    actionCode = 4;
                                    comboTimer = 13;
                                    attackId = 4;
                            }
                        }

                        if (state == 24) {
                            if (frameCounter == 3) {
                                // The effect appears 50 units ahead and 10 units along y. fadeDir
                                // is set first because fadeLength reads it.
                                attackFx = spawn(31, 18, player.posX + (facingLeft ? -12800 : 12800), player.posY + 2560, false);
                                attackFx.facingLeft = facingLeft;
                                attackFx.changeState(18, true);
                                attackFx.fadeDir = 2;
                                attackFx.flashId = 140;
                                attackFx.fadeMax = attackFx.fadeLength(18, 8, attackFx.fadeDir);
                            }
                        }

                        // Setting specialMode to 1 below limits this screen flash and effect to
                        // one per animation, even if frame 1 is seen on more than one tick.
                        if (state == 25 && frameCounter == 1 && specialMode == 0) {
                            Game.flashScreen();
                            specialMode = 1;
                            // The effect starts 80 units outside the screen edge behind the
                            // player: cameraX + 320 facing left, cameraX - 80 facing right, and y
                            // is cameraY + 100.
                            attackFx = spawn(31, 19, facingLeft ? ((Game.cameraX + Game.VIEW_W) << 8) + 20480 : (Game.cameraX << 8) - 20480, Game.cameraY + 100 << 8, false);
                            attackFx.facingLeft = facingLeft;
                            attackFx.changeState(19, true);
                        }

                        if (state <= 16) {
                            // Pressing the key opposite the facing (8 when facing left, 4 when
                            // facing right) cancels the combo into state 8.
                            if (facingLeft) {
                                if (!Game.isKeyPressed(8) && !Game.isKeyDown(8)) {
                                    break;
                                }

                                nextAction = 8;
                                comboTimer = 0;
                                actionCode = 0;
                                attackId = 0;
                                attackTimer = 0;
                                attackFx = spawn(31, 5, player.posX, player.posY, false);
                                attackFx.facingLeft = facingLeft;
                                attackFx.changeState(5, true);
                            } else {
                                if (!Game.isKeyPressed(4) && !Game.isKeyDown(4)) {
                                    break;
                                }

                                nextAction = 8;
                                comboTimer = 0;
                                actionCode = 0;
                                attackId = 0;
                                attackTimer = 0;
                                attackFx = spawn(31, 5, player.posX, player.posY, false);
                                attackFx.facingLeft = facingLeft;
                                attackFx.changeState(5, true);
                            }
                        }
                    }
                    break;
                case 24:
                    if (state == 32 && actionReady) {
                        specialMode = 0;
                    }

                    if (state == 28) {
                        // Effects are placed relative to homeX/homeY, saved when the special
                        // began, so they stay where it was cast while the actor moves.
                        if (frameCounter == 4) {
                            attackFx = spawn(31, 7, homeX + 3840, this.homeY - 2560, false);
                        }

                        if (frameCounter == 6) {
                            attackFx = spawn(31, 6, homeX, this.homeY, false);
                        }

                        if (frameCounter == 7) {
                            attackFx = spawn(31, 6, homeX + 2048, this.homeY - 2560, false);
                        }

                        if (frameCounter == 9) {
                            attackFx = spawn(31, 7, homeX - 2560, this.homeY, false);
                        }

                        if (frameCounter == 11) {
                            attackFx = spawn(31, 7, homeX - 1280, this.homeY - 3840, false);
                        }

                        if (frameCounter == 19) {
                            attackFx = spawn(31, 8, homeX, this.homeY, false);
                        }

                        if (actionReady) {
                            stepPhysics();
                            // A specialMode of 4 survives the end of the animation; any other
                            // value is cleared.
                            if (specialMode != 4) {
                                specialMode = 0;
                            }
                        }
                    }

                    if (state == 27) {
                        // the child holds the remaining distance to the screen centre
                        if (frameCounter == 0) {
                            this.child = new Actor();
                            // The child actor serves only as a pair of counters. posX/posY hold
                            // the distance still to cover in whole units and homeX/homeY the full
                            // distance. Screen position minus cameraX/cameraY gives the gap to
                            // 120,135.
                            this.child.posX = 120 - ((player.posX >> 8) - Game.cameraX);
                            this.child.posY = 135 - ((player.posY >> 8) - Game.cameraY);
                            // Odd distances are bumped by one so halving divides evenly and the
                            // move ends in exactly two steps. For example, 37 becomes 38 and -37
                            // becomes -36.
                            if (this.child.posX % 2 != 0) {
                                ++this.child.posX;
                            }

                            this.child.homeX = this.child.posX;
                            if (this.child.posY % 2 != 0) {
                                ++this.child.posY;
                            }

                            this.child.homeY = this.child.posY;
                        }

                        if (!actionReady) {
                            if (this.child.posX != 0) {
                                // Each step moves homeX << 7, which is half the distance in 8.8
                                // units, and takes homeX >> 1 off the counter. For 38 that is 4864
                                // per tick, and the counter goes 38, 19, 0.
                                posX += this.child.homeX << 7;
                                this.child.posX -= this.child.homeX >> 1;
                            }

                            if (this.child.posY != 0) {
                                posY += this.child.homeY << 7;
                                this.child.posY -= this.child.homeY >> 1;
                            }
                        }

                        if (frameCounter == 1) {
                            player.loadBox(0, frameBox);
                            attackFx = spawn(31, 21, player.posX, frameBox[1] << 8, false);
                        }

                        if (frameCounter == 15) {
                            // Frame 15 negates both counters, so the same two-step halving carries
                            // the actor back the way it came.
                            this.child.homeX = -this.child.homeX;
                            this.child.homeY = -this.child.homeY;
                            this.child.posX = this.child.homeX;
                            this.child.posY = this.child.homeY;
                        }

                        if (actionReady) {
                            if (this.child.posX != 0) {
                                posX += this.child.homeX << 7;
                                this.child.posX -= this.child.homeX >> 1;
                            }

                            if (this.child.posY != 0) {
                                posY += this.child.homeY << 7;
                                this.child.posY -= this.child.homeY >> 1;
                                // This break keeps the state running while the vertical counter is
                                // non-zero. Only then is the move finished, bit 1 of bits set and
                                // the child dropped.
                                break;
                            }

                            specialMode = 0;
                            nextAction = 0;
                            actionCode = 0;
                            if (!Game.hintShown && Game.hintCount > 0) {
                                Game.hintShown = true;
                            }

                            bits |= 1;
                            this.child = null;
                        }
                    }
                    break;
                case 32:
                    if (actionReady) {
                        actionCode = 7;
                        attackId = 10;
                        anchor.syncWithPlayer();
                    }
                    break;
                case 33:
                    if ((bits & 2048) != 0) {
                        if (actionReady) {
                            // 98 always leads to the follow-up state held in followUp.
                            nextAction = 98;
                        }
                        break;
                    }

                    if (state == 9 && (bits & 1) == 0) {
                        nextAction = 18;
                    }

                    if (state == 30 && (bits & 1) == 0 && actionReady) {
                        nextAction = 18;
                    }

                    if (actionReady && (bits & 1) != 0) {
                        nextAction = 98;
                    }

                    if (state == 31 && frameCounter == 1) {
                        attackFx = spawn(31, 2, player.posX, player.posY, false);
                        attackFx.changeState(2, true);
                        Game.playSound(0);
                    }

                    if (state == 33 && actionReady) {
                        cooldown = 0;
                    }

                    if (state == 34 && (bits & 1) != 0) {
                        nextAction = 34;
                    }
                    break;
                case 42:
                    // Once the animation is ready, movement stops, physicsFlags is cleared and fadeTimer
                    // is set to 70.
                    if (actionReady) {
                        velX = 0;
                        velY = 0;
                        physicsFlags = 0;
                        Game.fadeTimer = 70;
                    }
            }

            // A low byte of 99 means no new state was chosen. The state still changes when the
            // animation is ready and bit 2 of flags is set; restoreState then resolves 99 to
            // followUp.
            if ((nextAction & 255) != 99 || actionReady && (flags & 2) != 0) {
                if (action == 23) {
                    if (actionReady && nextAction != 8) {
                        // A queued follow-up (11, 12 or 13) starts once the current hit finishes.
                        // With none queued, comboTimer is 0 and this returns to state 0.
                        restoreState(comboTimer);
                        if (attackId == -1 && comboTimer == 0) {
                            restoreState(18);
                            if (player.animStep2 != 0) {
                                // The speed stored when the aerial attack began is restored at
                                // 16896/25600 (about 0.66) of its value, so 2048 becomes 1351. The
                                // product stays within int only while the stored speed is under
                                // about 127000 in magnitude.
                                player.velX = 16896 * player.animStep2 / 25600;
                                player.animStep2 = 0;
                            }
                        }

                        comboTimer = 0;
                    } else {
                        restoreState(nextAction);
                    }

                    // attackTimer counts down only while anim is non-zero, and anim is reset once
                    // it reaches 0. Setting it to 4 therefore keeps the hit count alive for the
                    // next press.
                    attackTimer = 4;
                } else {
                    restoreState(nextAction);
                }

                // actionCode 7, set when state 32 finishes, keeps the anchor from restarting. The
                // fourth hit's code 4 is carried on as 100, and every other code is cleared.
                if (actionCode != 7) {
                    anchor.syncWithPlayer();
                }

                if (actionCode == 4) {
                    actionCode = 100;
                } else {
                    actionCode = 0;
                }
            }

            // State 42 advances only until its animation is ready, so its last frame is held.
            if (action != 42) {
                if (state != 27 || state != 28) {
                    stepPhysics();
                }
            } else if (!actionReady) {
                stepPhysics();
            }

            // The anchor follows the actor except while the anchor's state is 8.
            if (anchor.state != 8) {
                anchor.posX = posX;
                anchor.posY = posY;
            }

            if (toggle) {
                toggle = !toggle;
            }

            ++cooldown;
            if (invulnTimer > 0) {
                --invulnTimer;
            }
        } else {
            if (Game.blinkCounter % 2 == 0) {
                --drawMode;
            }

            if (drawMode < 3) {
                drawMode = 0;
            }

        }
    }


  private void updateForms() {
    // 99 means no new state, and only its low 8 bits are tested below.
    int targetState = 99;
    if (params != null && params.length > 0) {
      int range = 0;
      switch (params[0]) {
        // init range of behavior
        case 1:
        case 3:
          range = 40;
          break;
        case 2:
          range = 80;
          break;
      }
      switch (action) {
        case 0:
          if (isCloseTo(params[1], range)) {
            // check distance from player
            switch (params[0]) {
              case 1:
                targetState = 13;
                break;
              case 2:
                targetState = 22;
                break;
              case 3:
                targetState = 1;
                break;
            }
            owner.changeState(34, true);
          }
          break;

        case 1:
          if (cutscene == 0 && hitTimer != 18) {
            hitTimer = 18;
          }
          if (actionReady) {
            if (child == null) {
              child = spawn(30, 31, facingLeft, 0, 0);
              child.params = params;
              child.hitTimer = 18;
            } else {
              child.restoreState(10);
            }
            owner.changeState(37, true);
            hitTimer = 21;
          }
          break;

        case 2:
          if (player.action != 34) {
            boolean inSkillRange = false;
            switch (params[0]) {
              case 1:
              case 3:
                if (isCloseTo(params[1], 80)) {
                  // player.y must lie between y - 20480 (80 px) and y itself.
                  if ((player.posY >= posY - 20480) && (player.posY <= posY)) {
                    inSkillRange = true;
                  }
                }
                break;
              case 2:
                if (isCloseTo(params[1], 80)) {
                  inSkillRange = true;
                }
                break;
            }
            if (inSkillRange) {
              boolean canSkill = false;
              if (cutscene != 2) {
                // Outside cutscene 2, the player must be within 4096 (16 px) horizontally.
                if (Math.abs(player.posX - posX) <= 4096) {
                  canSkill = true;
                }
              } else {
                // In cutscene 2 the spot is 12800 (50 px) ahead on the facing side and 14080 (55
                // px) further along y. Each axis allows 2048 (8 px) of slack.
                int targetX = (facingLeft) ? (posX - 12800) : (posX + 12800);
                if (Math.abs(player.posX - targetX) <= 2048 &&
                    Math.abs(player.posY - (posY + 14080)) <= 2048) {
                  canSkill = true;
                }
              }
              if (canSkill) {
                switch (params[0]) {
                  case 1:
                    targetState = 15;
                    break;
                  case 2:
                    targetState = 24;
                    break;
                  case 3:
                    targetState = 3;
                    break;
                }
                owner.changeState(35, true);
                // The timer is cleared only if it is running, and clearing it also turns
                // Game.flashActive off.
                if (specialMode != 0) {
                  specialMode = 0;
                  Game.flashActive = false;
                }
                player.changeState(0, true);
                player.action = 34;
                if (current.action > 0) {
                  current.startState(0);
                }
                // Only the first activation sets cutscene from params[0]. If one is already
                // running, cutscene becomes -1.
                if (cutscene == 0) {
                  switch (params[0]) {
                    case 1:
                      cutscene = 1;
                      break;
                    case 2:
                      cutscene = 2;
                      break;
                    case 3:
                      cutscene = 3;
                      break;
                  }
                } else {
                  cutscene = -1;
                }
              }
              // This break leaves the whole action switch, so the fallback states 16, 25 and 4
              // below are picked only when the player is out of skill range. In range but
              // misaligned, targetState stays 99 and nothing changes.
              break;
            }
            switch (params[0]) {
              case 1:
                targetState = 16;
                break;
              case 2:
                targetState = 25;
                break;
              case 3:
                targetState = 4;
                break;
            }
            owner.changeState(38, true);
          } else if (frameCounter == 1) {
            if (facingLeft) {
              if (cutscene > 0) {
                player.facingLeft = true;
                if (cutscene != 2) {
                  attackFx = spawn(31, 12, true, 17920, -3840);
                } else {
                  attackFx = spawn(31, 12, true, 20480, 10752);
                }
              } else {
                player.facingLeft = false;
                attackFx = spawn(31, 12, true, -17920, -3840);
              }
            } else {
              if (cutscene > 0) {
                player.facingLeft = false;
                if (cutscene != 2) {
                  attackFx = spawn(31, 12, false, 17920, -3840);
                } else {
                  attackFx = spawn(31, 12, false, 20480, 10752);
                }
              } else {
                player.facingLeft = true;
                attackFx = spawn(31, 12, false, -17920, -3840);
              }
            }
            attackFx.hitTimer = 21;
            // The player moves onto the effect, 3840 (15 px) further along y.
            player.posX = attackFx.posX;
            player.posY = attackFx.posY + 3840;
          }
          break;

        case 3:
          if (actionReady) {
            switch (params[0]) {
              case 1:
                targetState = 14;
                break;
              case 2:
                targetState = 23;
                break;
              case 3:
                targetState = 2;
                break;
            }
          }
          break;

        case 4:
          if (child != null) {
            child.restoreState(11);
          }
          if (actionReady) {
            owner.changeState(36, true);
          }
          break;
      }
    } else if ((state >= 34) && (state <= 38)) {
      // no update while the actor holds one of these states
    } else {
      // Each pass drains up to 5, never below 0, and takes the same amount from health.
      if (pendingDamage >= 5) {
        pendingDamage -= 5;
        health -= 5;
      } else {
        health -= pendingDamage;
        pendingDamage = 0;
      }
      lowHealth = false;
      lowMagic = false;
      if (Game.autoUseMode == 0) {
        if (player.health > 0 &&
            player.health <= ((maxHealth * 15) / 100)) {
          lowHealth = true;
        }
        // The limit is 20 percent of maxMagic, so 50 gives 10.
        if (player.flag <= ((maxMagic * 20) / 100)) {
          lowMagic = true;
        }
        if (lowHealth && player.health > 0) {
          Game.useItem(false, Game.autoHpItem);
          switch (Game.autoHpItem) {
            case 0:
              // Only odd entries are decremented: autoHpItem 0 hits index 1 and autoHpItem 1 hits index 3.
              // Other values decrement nothing.
              Game.inventory[Game.autoHpItem * 2 + 1] -= 1;
              break;
            case 1:
              Game.inventory[Game.autoHpItem * 2 + 1] -= 1;
              break;
          }
        }
        if (lowMagic) {
          Game.useItem(false, Game.autoMpItem);
          switch (Game.autoMpItem) {
            case 2:
              // autoMpItem 2 hits index 5 and autoMpItem 3 hits index 7. Other values decrement
              // nothing.
              Game.inventory[Game.autoMpItem * 2 + 1] -= 1;
              break;
            case 3:
              Game.inventory[Game.autoMpItem * 2 + 1] -= 1;
              break;
          }
        }
      }
      // Negating velX keeps its sign matched to the new facing. It happens only on an actual
      // turn, and never during actions 23, 34, 42 or 33.
      if ((action != 23) && (action != 34) && (action != 42) && (action != 33)) {
        if (Game.isKeyDown(36)) {
          if (!facingLeft) {
            velX = -velX;
            facingLeft = true;
          }
        } else if (Game.isKeyDown(136)) {
          if (facingLeft) {
            velX = -velX;
            facingLeft = false;
          }
        }
      }
      if (((bits & 0x2000) != 0) && ((bits & 0x80) != 0)) {
        if (child != null) {
          if ((child.animStep2 != 0) &&
              (((bits & 1) == 0) || (player.posY >= player.homeY) || (child.animStep2 >= 0))) {
            // This keeps the player 3840 (15 px) short of the carried child's y.
            player.posY = child.posY - 3840;
          }
        }
      }
      switch (action) {
        case 0:
          // The key checks run in this order and the first match ends the case. So in cutscene 3,
          // without bits 0x1 and 0x400, state 34 beats any input.
          if (((bits & 0x1) == 0) && ((bits & 0x400) == 0) && (cutscene == 3)) {
            targetState = 34;
            break;
          }
          if (Game.isKeyDown(12)) {
            if (Game.isKeyDown(4)) {
              facingLeft = true;
            } else {
              facingLeft = false;
            }
            switch (cutscene) {
              case 1:
                targetState = 18;
                break;
              case 2:
                targetState = 27;
                break;
              case 3:
                targetState = 6;
                break;
            }
            break;
          }
          if (Game.isKeyDown(1048576) && Game.menuIndex == -1) {
            switch (cutscene) {
              case 1:
                targetState = 20;
                attackId = 22;
                break;
              case 2:
                targetState = 29;
                attackId = 21;
                break;
              case 3:
                targetState = 8;
                attackId = 20;
                break;
            }
            break;
          }
          if (Game.isKeyPressed(1) || Game.isKeyDown(1)) {
            if (cutscene == 3) {
              if ((bits & 0x400) == 0) {
                targetState = 31;
                pendingTurn = true;
              }
            } else if (cutscene == 2) {
              targetState = 32;
              pendingTurn = true;
            } else if (cutscene == 1) {
              if (child == null) {
                if (((bits & 0x2000) != 0) && ((bits & 0x1) != 0)) {
                  child = spawn(33, 11, posX, posY + 5120, false);
                  child.hitTimer = 20;
                  child.animStep2 = 10;
                  homeY = posY;
                }
              } else if (((bits & 0x2000) != 0) && ((bits & 0x1) != 0)) {
                // The child is refreshed only within 24576 (96 px) of homeY.
                if (homeY - posY < 24576) {
                  child.animStep2 = 10;
                }
              }
            }
            break;
          }
          if (Game.isKeyPressed(2) || Game.isKeyDown(2)) {
            if (cutscene == 3) {
              if ((bits & 0x400) != 0) {
                targetState = 30;
                loadBox(0, scratch);
                // This snaps y to the largest y bound, turning pixels into position units with <<
                // 8.
                posY = scratch[3] << 8;
                bits = clearFlag(1024, bits);
                dirty = false;
              }
            } else {
              if ((cutscene == 2) && Game.isKeyDown(2)) {
                targetState = 32;
              }
            }
          }
          break;

        case 1:
          if (((bits & 0x1) == 0) && ((bits & 0x400) == 0) && (frameCounter > 1) &&
              (cutscene != 2)) {
            // velX is halved on every pass the condition holds, and integer division truncates
            // toward zero.
            velX = velX / 2;
            if (cutscene == 3) {
              targetState = 34;
            }
          } else {
            if (!Game.isKeyDown(12)) {
              switch (cutscene) {
                case 1:
                  targetState = 17;
                  break;
                case 2:
                  targetState = 26;
                  break;
                case 3:
                  targetState = 5;
                  break;
              }
            }
          }
          break;

        case 14:
          if (cutscene != 2) {
            if ((bits & 32) != 0) {
              loadBox(0, scratch);
              // both tiles just above the bounds must be of kind 10
              if (((Game.tileAtPos(scratch[0] << 8,
                          (scratch[1] - 1) << 8) & 63) ==
                   10 &&
                   (Game.tileAtPos(scratch[2] << 8,
                          (scratch[1] - 1) << 8) & 63) ==
                       10)) {
                targetState = 5;
                // This snaps y to the smallest y bound.
                posY = scratch[1] << 8;
                bits |= 0x400;
                dirty = true;
              }
            } else if ((bits & 1) != 0) {
              targetState = 5;
            }
          } else {
            if (!Game.isKeyDown(3)) {
              if (cutscene == 2) {
                targetState = 26;
              }
            } else {
              if (Game.isKeyDown(1)) {
                pendingTurn = true;
              }
            }
          }
          break;
      }
      cooldown++;
    }
    // This acts only when a new state was picked, or when the current one finished with flags bit
    // 2 set, in which case 99 is passed on as is. It never acts while the player is held in action
    // 34.
    if ((((targetState & 0xFF) != 99) || (actionReady && ((flags & 2) != 0))) &&
        ((this != player) || (player.action != 34))) {
      restoreState(targetState);
      if (cutscene != 2) {
        if (this == player) {
          if ((action == 14) && ((bits & 32) == 0) && ((bits & 16) != 0) &&
              ((bits & 1) != 0)) {
            velY = -velY;
          }
        }
      } else {
        // A turn queued by input flips velY once, after the new state is restored, and is then
        // cleared.
        if (pendingTurn) {
          velY = -velY;
          pendingTurn = false;
        }
      }
    }
    stepPhysics();
  }

  private void updateHazard() {
    if (state != 0) {
      if (state >= 1 && state < 5) {
        if (actionReady && (slot != -1) && (cell >= 0) && (state == 4)) {
          Game.objectFlags[cell] |= 0x400;
          Game.releaseSlot(slot);
          deactivate();
          return;
        }
      } else if (state >= 15 && state <= 19) {
        if (actionReady) {
          if (state == 15) {
            // animStep2 counts finished animations. The 35th switches to state 16, and the count
            // restarts at 0.
            animStep2++;
            if (animStep2 > 34) {
              changeState(16, true);
              animStep2 = 0;
            }
          } else if (state == 16) {
            changeState(18, true);
          } else if (state == 17) {
            changeState(19, true);
          } else if (state == 19) {
            changeState(15, true);
          }
        }
      } else if (state >= 21 && state <= 22) {
        if (state == 21) {
          loadBox(2, frameBox);
          switch (params[0]) {
            case 0:
            case 1:
              // The actor patrols 768 (3 px) per pass between box edges; the last step lands
              // exactly on the edge and flips animStep2. An actor already past the edge it heads
              // for does not move on that axis.
              if (animStep2 == 0) {
                if (posX >= frameBox[0] << 8) {
                  if ((posX - 768) >= frameBox[0] << 8) {
                    posX -= 768;
                  } else {
                    posX -= posX - (frameBox[0] << 8);
                    animStep2 = 1;
                  }
                }
              } else {
                if (posX <= frameBox[2] << 8) {
                  if ((posX + 768) <= frameBox[2] << 8) {
                    posX += 768;
                  } else {
                    posX += (frameBox[2] << 8) - posX;
                    animStep2 = 0;
                  }
                }
              }
              break;

            case 2:
            case 3:
              // animStep2 2 heads toward frameBox[1]; any other value heads toward frameBox[3].
              if (animStep2 == 2) {
                if (posY >= frameBox[1] << 8) {
                  if ((posY - 768) >= frameBox[1] << 8) {
                    posY -= 768;
                  } else {
                    posY -= posY - (frameBox[1] << 8);
                    animStep2 = 3;
                  }
                }
              } else {
                if (posY <= frameBox[3] << 8) {
                  if ((posY + 768) <= frameBox[3] << 8) {
                    posY += 768;
                  } else {
                    posY += (frameBox[3] << 8) - posY;
                    animStep2 = 2;
                  }
                }
              }
              break;
          }
          loadBox(0, scratch);
          if (player.overlapsBox(scratch)) {
            changeState(27, true);
          }
        }
        if (actionReady && (state == 22)) {
          changeState(0, true);
          // This indexes Game.actors with slot, so slot must name a live entry here.
          Game.objectFlags[Game.actors[slot].cell] |= 0x800;
        }
      } else if (state == 27) {
        if (actionReady)
          changeState(22, true);
      } else if (state == 7) {
        if (actionReady) {
          // Restarting the same state when it finishes loops its animation.
          changeState(7, true);
        }
      } else if (state == 10) {
        if (actionReady) {
          changeState(10, true);
        }
      } else if (state == 25) {
        if (actionReady) {
          changeState(25, true);
        }
      } else if (state == 26) {
        if (actionReady) {
          changeState(26, true);
        }
      } else if (state == 11) {
        int segments = 0;
        // In the rise, each pass lifts y by 768 (3 px) while counting down. Reaching 0 jumps to
        // -11, then ten still passes count up to -1, after which the actor falls 2048 (8 px) per
        // pass. A start of 10 rises 30 px.
        if (animStep2 > 0) {
          animStep2--;
          if (animStep2 == 0) {
            animStep2 = -11;
          }
          posY -= 768;
        } else if (animStep2 < -1) {
          animStep2++;
        } else {
          posY += 2048;
        }
        // Once y is less than homeY + 5120 and the player lacks bit 0x2000, the rise ends and the
        // fall begins.
        if (posY < player.homeY + 5120) {
          if ((player.bits & 0x2000) == 0) {
            animStep2 = -1;
          }
        }
        // This rounds the height above homeY up to whole 2560-unit (10 px) steps. For example,
        // 6000 gives 2 with a remainder, so 3. Division truncates toward zero, so segments is
        // negative only once y is 2560 or more past homeY.
        segments = (player.homeY - posY) / 2560;
        if (segments < 0) {
          if (health > 0) {
            health = 0;
          }
        } else {
          if (((player.homeY - posY) % 2560) != 0) {
            segments++;
          }
          if ((posY <= (player.homeY - health * 2560)) &&
              (animStep2 != -1)) {
            // the bound is re-read on every pass while health grows
            for (int i = 0; i < segments - health; i++) {
              // Both i and health grow here, so from health 0 and segments 4 this spawns
              // two segments (i=0, i=1), not four. Each segment stores its index in animStep2.
              health++;
              spawn(33, 13, posX,
                  player.homeY - health * 2560, false).animStep2 = health;
            }
          }
          if (animStep2 == -1) {
            if (((player.homeY - posY) / 2560) == 0) {
              health = 0;
            } else {
              if (segments < health && health > 0) {
                health--;
              }
            }
          }
        }
        if (slot != -1) {
          // The actor is removed only while falling and at least 3840 (15 px) past homeY. Clearing
          // player.child lets action 0 spawn a new one.
          if ((animStep2 == -1) && (posY >= player.homeY + 3840)) {
            Game.releaseSlot(slot);
            deactivate();
            player.child = null;
            return;
          }
        }
      } else if (state == 13) {
        int remove = 0;
        if (player.child != null) {
          // A segment goes once the falling head has fewer segments than this one's index and has
          // reached its height. It also goes as soon as the column is gone or empty.
          if ((animStep2 > player.child.health) &&
              (player.child.animStep2 == -1)) {
            if (player.child.posY >= player.homeY - (animStep2 * 2560)) {
              remove = 1;
            }
          }
        }
        if (player.child == null || player.child.health == 0) {
          remove = 1;
        }
        if (slot != -1) {
          if (remove != 0) {
            Game.releaseSlot(slot);
            deactivate();
            return;
          }
        }
      } else if (state == 20) {
        if (actionReady) {
          changeState(20, true);
        }
      } else if (state == 23) {
        if (actionReady) {
          changeState(23, true);
        }
      } else if (state == 24) {
        if (actionReady) {
          changeState(24, true);
        }
      } else {
        if (actionReady && (slot != -1)) {
          Game.releaseSlot(slot);
          deactivate();
          return;
        }
      }
    }
    stepPhysics();
  }

  private void clampToView() {
    // An actor 16 to 31 px before cameraY is moved 320 px past cameraY.
    if (((posY >> 8) <= Game.cameraY - 16) && ((posY >> 8) > (Game.cameraY - 32))) {
      posY = ((Game.cameraY + Game.VIEW_H) << 8);
    }
    // This applies more than 48 px outside cameraX..cameraX+240. Only attached actors with
    // cell above 0 are removed, and removing one skips stepPhysics.
    if (((posX >> 8) < (Game.cameraX - 48)) || ((posX >> 8) > (Game.cameraX + Game.VIEW_W + 48))) {
      if (slot != -1) {
        if (cell > 0) {
          Game.objectFlags[cell] = clearFlag(16, Game.objectFlags[cell]);
          Game.releaseSlot(slot);
          deactivate();
          return;
        }
      }
    }
    stepPhysics();
  }

  private void updateSentry() {
    if (state == 1) {
      if (actionReady)
        changeState(2, true);
    } else if (state == 2) {
      loadBox(2, scratch);
      if (player.overlapsBox(scratch)) {
        changeState(3, true);
      }
    } else if (state == 3) {
      if (actionReady) {
        if (posX < player.posX) {
          facePlayer(false);
        } else {
          facePlayer(true);
        }
        changeState(4, true);
      }
    } else if (state == 4) {
      if (actionReady) {
        loadBox(2, scratch);
        if (!player.overlapsBox(scratch)) {
          changeState(2, true);
        }
        if (actionReady) {
          if (posX < player.posX) {
            facePlayer(false);
          } else {
            facePlayer(true);
          }
          changeState(4, true);
        }
      }
    } else if (state == 5) {
      loadBox(2, scratch);
      if (actionReady) {
        if (!player.overlapsBox(scratch)) {
          changeState(2, true);
        } else {
          changeState(4, true);
        }
      }
    } else if (state == 6) {
      if (actionReady) {
        changeState(0, true);
      }
    } else if (state == 0) {
      // animStep2 counts every pass. The 35th pass moves to state 1 and resets the count.
      animStep2++;
      if (animStep2 > 34) {
        changeState(1, true);
        animStep2 = 0;
      }
    }
    stepPhysics();
  }

  private void initCrate() {
    if (cell > 0) {
      for (int i = 0; i < trapCount; i++) {
        // each entry packs the selection in the high 4 bits and the type in the low 12
        if ((Game.currentLevel == ((trapList[i] >> 12) & 0xf)) &&
            (slot != -1) &&
            ((trapList[i] & 0xfff) == cell)) {
          Game.objectFlags[cell] |= 0x400;
          Game.releaseSlot(slot);
          deactivate();
          return;
        }
      }
    }
  }

  private void updateCrate() {
    if (state == 1 || state == 3) {
      if (actionReady) {
        if (slot != -1) {
          if (cell >= 0) {
            trapCount++;
            trapList[trapCount - 1] =
                (short)(Game.currentLevel << 12 | cell & 0xfff);
            Game.objectFlags[cell] |= 0x400;
            Game.releaseSlot(slot);
            deactivate();
            return;
          }
        }
      }
    }
  }

  private void handleUse() {
    if (state == 1) {
      if (child == null) {
        child = spawn(spawnKind, 3, facingLeft, 0, 0);
        child.hitTimer = 18;
      }
      if (actionReady) {
        changeState(2, true);
        return;
      }
    } else if (state == 2) {
      if (child == null) {
        child = spawn(spawnKind, 3, facingLeft, 0, 0);
        child.hitTimer = 18;
        return;
      }
    } else if (state == 7) {
      if (actionReady) {
        changeState(0, true);
        return;
      }
    } else if (state == 5) {
      if (actionReady) {
        Actor interactActor;
        int index;
        // findActorIndex returns -1 when no matching actor exists, so one is created.
        if ((index = Game.findActorIndex(params[0])) == -1) {
          interactActor = Game.loadActor(params[0], true);
        } else {
          interactActor = Game.actors[index];
        }
        if (interactActor.state == 0) {
          interactActor.changeState(1, true);
          changeState(6, true);
          // An idle target gets bit params[1] set. Otherwise the bit is toggled, so it is cleared
          // only if it was set.
          Game.levelBits[Game.currentLevel] |= 1 << params[1];
        } else {
          interactActor.changeState(7, true);
          changeState(4, true);
          Game.levelBits[Game.currentLevel] ^= 1 << params[1];
        }
      }
    }
  }

  private void updateGate() {
    if (state == 3) {
      if (actionReady) {
        changeState(1, true);
        return;
      }
    } else if (state == 6) {
      if (actionReady) {
        changeState(4, true);
        return;
      }
    } else if ((state == 2) || (state == 5)) {
      if (actionReady) {
        if (slot != -1) {
          if (cell >= 0) {
            Game.objectFlags[cell] |= 0x400;
            Game.releaseSlot(slot);
            deactivate();
            return;
          }
        }
      }
    }
  }

  private void updateLift() {
    if (onLift) {
      if (player.action == 49) {
        loadBox(2, frameBox);
        // The actor descends 1536 (6 px) per pass toward homeY, keeping the player 5632 (22 px)
        // short of it. The last step lands exactly on homeY.
        if (posY <= homeY) {
          if ((posY + 1536) <= homeY) {
            posY += 1536;
            player.posY = posY - 5632;
          } else {
            posY += homeY - posY;
            player.posY = posY - 5632;
            player.restoreState(2);
            // The arithmetic shift rounds toward negative infinity, so -3 becomes -2.
            player.velY = player.velY >> 1;
            changeState(0, true);
          }
        }
      } else {
        if ((player.bits & 0x10000) != 0) {
          if (this.cell == liftCell) {
            if (player.action == 0) {
              player.action = 50;
              changeState(1, true);
            }
            loadBox(2, frameBox);
            if (posY >= frameBox[1] << 8) {
              if ((posY - 1536) >= frameBox[1] << 8) {
                posY -= 1536;
                player.posY = posY - 5632;
              } else {
                posY -= posY - (frameBox[1] << 8);
                player.posY = posY - 5632;
                Game.changeMode(6);
                // Selection 0 resets the counters and the odd inventory entries.
                if (Game.currentLevel == 0) {
                  xp = 0;
                  money = 0;
                  playerLevel = 0;
                  Game.inventory[1] = 5;
                  Game.inventory[3] = 2;
                  Game.inventory[5] = 5;
                  Game.inventory[7] = 2;
                  Game.inventory[9] = 0;
                  Game.inventory[11] = 0;
                  Game.inventory[13] = 0;
                }
                // maxLevel only grows, and pendingLevel is set along with it.
                if (params[0] > Game.maxLevel) {
                  Game.pendingLevel = params[0];
                  Game.maxLevel = params[0];
                }
              }
            }
          }
        }
      }
    } else {
      if ((params[0] == Game.currentLevel) &&
          ((Game.currentLevel == Game.pendingLevel) || (Game.currentLevel == 0))) {
        Game.pendingLevel = -1;
        spawn(31, 12, false, 0, 0);
        if (slot != -1) {
          if (cell >= 0) {
            Game.objectFlags[cell] |= 0x400;
            Game.releaseSlot(slot);
            deactivate();
            return;
          }
        }
      }
    }
  }


  private void updatePlatform() {
    if ((state >= 0 && state <= 2)
        || (state == 4 && velY != 0))
    {
      // scratch holds x bounds at indices 0 and 2 and y bounds at 1 and 3, in whole pixels. A
      // params[0] of 0 or 1 checks the x pair, 2 or 3 the y pair.
      loadBox(2, scratch);
      switch (params[0]) {
        case 0:
        case 1:
          if (posX <= (scratch[0] << 8)) {
            animStep2 = 1;
            changeState(3, true);
            break;
          }
          if (posX >= (scratch[2] << 8)) {
            animStep2 = 0;
            changeState(3, true);
          }
          break;
        case 2:
        case 3:
          if (posY <= (scratch[1] << 8)) {
            animStep2 = 3;
            changeState(4, true);
            break;
          }
          if (posY >= (scratch[3] << 8)) {
            animStep2 = 2;
            changeState(4, true);
          }
          break;
      }
    } else if (state == 3) {
      if (actionReady) {
        switch (animStep2) {
          case 0:
            changeState(0, true);
            break;
          case 1:
            changeState(1, true);
            break;
        }
      }
    } else if (state == 4 && velY == 0) {
      if (actionReady) {
        switch (animStep2) {
          case 2:
            changeState(2, true);
            break;
          case 3:
            changeState(4, true);
            // 1536 is 6 px per tick.
            velY = 1536;
            break;
          default:
            velY = 1536;
        }
      }
    } else if (state == 6) {
      // Sinks 1 px per tick while the counter runs, carrying the player 14 px above it when player
      // bits 0x4000 and 0x80 are both set. It then rises 2 px per tick and snaps to homeY on the
      // last step.
      if (animStep2 > 0) {
        animStep2--;
        if (animStep2 == 0
            || (player.bits & 0x4000) == 0)
        {
          animStep2 = -1;
        }
        posY += 256;
        if ((player.bits & 0x4000) != 0
            && (player.bits & 0x80) != 0)
          player.posY = posY - (14 << 8);
      } else if (animStep2 == -1) {
        if ((posY - 512) > homeY)
          posY -= 512;
        else {
          posY += homeY - posY;
          animStep2 = 0;
        }
      }
    } else if (state == 8) {
      int speed = params[2] << 8;
      if (animStep2 == 0) {
        if (velX != 0 || velY != 0) {
          velX = 0;
          velY = 0;
        }
        loadBox(2, scratch);
        if (player.overlapsBox(scratch))
          changeState(7, true);
      } else {
        // Once stopped with none of bits 4, 8, 0x10 or 0x20 set, the cycle ends; the wait for the
        // player is reset and raised again in the same tick, so the mover goes straight back out.
        if (animStep2 != 0 && velX == 0 && velY == 0 && (bits & 0x3c) == 0)
          animStep2 = 0;
        if ((bits & 0x3c) != 0 && !Game.inputBlocked)
          Game.playSound(1);
        // Moves outward along the axis in params[0] (0 negative x, 1 positive x, 2 negative y, 3
        // positive y) until the matching bit in 0x3c is set, then heads back home. The return step
        // is capped at the remaining distance so it lands exactly on home: with speed 512 and 300
        // left, velocity is 300. animStep2 counts up on outward ticks and down on return ticks.
        switch (params[0]) {
          case 0:
            if ((bits & 8) == 0 && velX <= 0) {
              velX = -speed;
              animStep2++;
            } else
            {
              if ((homeX - posX) >= speed)
                velX = speed;
              else
                velX = homeX - posX;
              animStep2--;
            }
            break;
          case 1:
            if ((bits & 4) == 0 && velX >= 0) {
              velX = speed;
              animStep2++;
            } else
            {
              if ((posX - homeX) >= speed)
                velX = -speed;
              else
                velX = -(posX - homeX);
              animStep2--;
            }
            break;
          case 2:
            if ((bits & 0x20) == 0 && velY <= 0) {
              velY = -speed;
              animStep2++;
            } else
            {
              if ((homeY - posY) >= speed)
                velY = speed;
              else
                velY = homeY - posY;
              animStep2--;
            }
            break;
          case 3:
            if ((bits & 0x10) == 0 && velY >= 0) {
              velY = speed;
              animStep2++;
            } else
            {
              if ((posY - homeY) >= speed)
                velY = -speed;
              else
                velY = -(posY - homeY);
              animStep2--;
            }
        }
      }
    } else if (state == 7 && actionReady) {
      changeState(8, true);
      animStep2++;
      homeX = posX;
      homeY = posY;
    }

    stepPhysics();

    // Carries the player on this platform. Vertical ones (params[0] >= 2) set the player 13 px
    // above. Horizontal ones add the x moved since the last tick, then reset homeX so the next
    // tick adds only new movement.
    if ((player.bits & 0x8000) != 0
        && (player.bits & 0x80) != 0 && state <= 4)
    {
      loadBox(0, scratch);
      if (platformSlot == slot
          && (player.overlapsBox(scratch) || (player.animStep2 == params[0])))
      {
        if (params[0] >= 2) {
          player.posY = posY - 3328;
          player.animStep2 = 0;
        } else {
          player.posX += posX - homeX;
          homeX = posX;
          player.animStep2 = 0;
        }
      }
    }
  }
  private void updateFlameJet() {
    if (state == 0) {
      // Waits animStep2 ticks (36 when set below) before going to state 1.
      if (animStep2 > 0) {
        animStep2--;
      } else {
        changeState(1, true);
      }
    } else if (actionReady) {
      animStep2 = 36;
      changeState(0, true);
    }

    stepPhysics();
  }
  private void updateFallingRock() {
    if (state == 4) {
      if (actionReady && drawMode == 11)
        changeState(5, true);
    } else if (state == 5) {
      if (actionReady)
        changeState(6, true);
    } else if (state == 6) {
      changeState(1, true);
      homeY = posY;
    } else if (state == 1) {
      if (actionReady)
        changeState(2, true);
    } else if (state == 2) {
      if ((bits & 1) != 0)
        changeState(3, true);
    } else if (state == 3) {
      if (actionReady)
        changeState(0, true);
    } else if (state == 7) {
      // Counts down from 40 and moves on at 4, or earlier when the animation ends.
      if (animStep2 > 0) {
        animStep2--;
        if (animStep2 <= 4)
          changeState(8, true);
      } else if (actionReady)
        changeState(8, true);
    } else if (state == 8) {
      if (actionReady)
        changeState(9, true);
    } else if (state == 9) {

    } else if (state == 10) {
      if (actionReady) {
        changeState(7, true);
        animStep2 = 40;
      }
    } else if (state == 0) {
      animStep2++;
      // After 35 ticks the actor snaps back to homeY and restarts at state 4. A homeY of 0 skips
      // the snap.
      if (animStep2 > 34) {
        if (homeY != 0) {
          posY = homeY;
          changeState(4, true);
        }
        animStep2 = 0;
      }
    }

    stepPhysics();
  }
  private void updateEffect() {
    if (state == 46) {
      if (actionReady)
        changeState(47, true);
    } else if (state == 47) {
      if (actionReady && Game.indicatorReady)
        changeState(48, true);
    } else if (state == 48) {
      if (slot != -1 && actionReady) {
        inMenu = false;
        // Returns at once so stepPhysics is not reached after the slot is handed back.
        Game.releaseSlot(slot);
        deactivate();
        return;
      }
    } else if (state == 12 && cutscene != 0) {
      if (frameCounter == 2) {
        // Runs on frame 2 only. A positive cutscene picks the restored state: 1 gives 17, 2 gives
        // 26 plus bit 0x800, any other gives 5. A value of -1 returns the player to kind 1.
        if (cutscene > 0) {
          player.kind = 30;
          player.animSet = Game.animSets[30];
          player.animData = hitTable;
          if (cutscene == 1) {
            player.restoreState(17);
          } else if (cutscene == 2) {
            player.restoreState(26);
            player.bits |= 0x800;
          } else {
            player.restoreState(5);
          }
          player.action = 34;
        } else if (cutscene == -1) {
          player.kind = 1;
          player.animSet = Game.animSets[1];
          player.animData = moveTable;
          player.restoreState(0);
          player.action = 34;
        }
      }
      if (slot != -1 && actionReady) {
        // Only -1 is cleared here; positive values stay set.
        if (cutscene == -1)
          cutscene = 0;
        player.action = 0;
        player.bits |= 1;
        Game.releaseSlot(slot);
        deactivate();
        return;
      }
    } else if (state == 13 && frameCounter == 2) {
      spawn(32, 1, false, 0, 0);
    } else if (state == 14 || state == 15) {
      if (frameCounter > 25 && slot != -1)
        Game.releaseSlot(slot);
      else if ((bits & 0x10) != 0) {
        // bounce back with reduced speed
        if (Math.abs(velY) >= 256) {
          // Each bounce reverses the speed and keeps three quarters of it, truncating toward zero:
          // 1024 becomes -768. Below 256 (1 px per tick) the speed is left as it is.
          velY = -velY * 3 / 4;
          moveSpeed = velY;
        }
      }
      stepPhysics();
      return;
    } else {
      if (this != focusTarget) {
        if (state == 17) {
          if (effect.elapsed > effect.duration) {
            if (actionReady && slot != -1) {
              Game.releaseSlot(slot);
              deactivate();
              return;
            }
          } else {
            posX += effect.offsetX;
            posY += effect.offsetY;
            if (actionReady)
              changeState(state, true);
          }
          return;
        }
        if (state >= 19 && state <= 28) {
          if (actionReady && slot != -1 && this != focusTarget) {
            if (state == 21)
              changeState(22, true);
            else if (slot != -1 && state == 22) {
              Game.releaseSlot(slot);
              deactivate();
              return;
            }
            if (slot != -1 && state == 27) {
              // One actor is spawned per 42 px row from the player upward, rows + 1 in all.
              // Example: the player 76 px below cameraY gives (76 + 50) / 42 + 1 = 4, so five
              // actors at 0, 42, 84, 126 and 168 px up. attackFx keeps only the last one.
              int rows = (((player.posY >> 8) - Game.cameraY) + ((21 * 2) + 8)) / 42 + 1;
              for (int row = 0; row <= rows; row++) {
                attackFx = spawn(31, 28, player.posX, player.posY - (row * 42 << 8), false);
              }
              Game.releaseSlot(slot);
              deactivate();
              return;
            }
            if (slot != -1 && state == 28 && (attackId == 8 || attackId == 18)) {
              if (attackId == 8) {
                attackId = 18;
                Game.startSweep();
                // Each x is mirrored by facing, so distance d from the left edge becomes cameraX +
                // 240 - d, treating the screen as 240 px wide. The first actor starts 80 px
                // (20480) beyond the edge.
                attackFx = spawn(31, 19, player.facingLeft ? (((Game.cameraX + Game.VIEW_W) << 8) + 20480) : ((Game.cameraX << 8) - 20480), (Game.cameraY + 100) << 8, false);
                attackFx.facingLeft = player.facingLeft;
                attackFx.changeState(19, true);
                attackFx = spawn(31, 25, player.facingLeft ? ((Game.cameraX + Game.VIEW_W - 110) << 8) : ((Game.cameraX + 110) << 8), (Game.cameraY + 55) << 8, false);
                attackFx.homeX = attackFx.posX;
                attackFx.facingLeft = player.facingLeft;
                attackFx.changeState(25, true);
                attackFx = spawn(31, 24, player.facingLeft ? ((Game.cameraX + Game.VIEW_W) << 8) : (Game.cameraX << 8), (Game.cameraY + 45) << 8, false);
                attackFx.homeX = attackFx.posX;
                attackFx.facingLeft = player.facingLeft;
                attackFx.changeState(24, true);
                attackFx = spawn(31, 23, player.facingLeft ? ((Game.cameraX + Game.VIEW_W - 60) << 8) : ((Game.cameraX + 60) << 8), (Game.cameraY + 90) << 8, false);
                attackFx.homeX = attackFx.posX;
                attackFx.facingLeft = player.facingLeft;
                attackFx.changeState(23, true);
                attackFx = spawn(31, 26, player.facingLeft ? ((Game.cameraX + Game.VIEW_W - 180) << 8) : ((Game.cameraX + 180) << 8), (Game.cameraY + 95) << 8, false);
                attackFx.homeX = attackFx.posX;
                attackFx.facingLeft = player.facingLeft;
                attackFx.changeState(26, true);
                attackFx = spawn(31, 24, player.facingLeft ? ((Game.cameraX + Game.VIEW_W - 200) << 8) : ((Game.cameraX + 200) << 8), (Game.cameraY + 160) << 8, false);
                attackFx.homeX = attackFx.posX;
                attackFx.facingLeft = player.facingLeft;
                attackFx.changeState(24, true);
                attackFx = spawn(31, 25, player.facingLeft ? ((Game.cameraX + Game.VIEW_W - 4) << 8) : ((Game.cameraX + 4) << 8), (Game.cameraY + 170) << 8, false);
                attackFx.homeX = attackFx.posX;
                attackFx.facingLeft = player.facingLeft;
                attackFx.changeState(25, true);
                attackFx = spawn(31, 25, player.facingLeft ? ((Game.cameraX + Game.VIEW_W - 100) << 8) : ((Game.cameraX + 100) << 8), (Game.cameraY + 210) << 8, false);
                attackFx.homeX = attackFx.posX;
                attackFx.facingLeft = player.facingLeft;
                attackFx.changeState(25, true);
              }
              Game.releaseSlot(slot);
              deactivate();
              return;
            }
            if (slot != -1 && state == 28 && (attackId == 7 || attackId == 17)) {
              if (attackId == 7) {
                attackId = 17;
                Game.startStrikes();
                attackFx = spawn(31, 20, (Game.cameraX + 120) << 8, (Game.cameraY + 100) << 8, false);
                attackFx.facingLeft = player.facingLeft;
                attackFx.changeState(20, true);
              }
              Game.releaseSlot(slot);
              deactivate();
              return;
            }
          }
          if (state == 19) {
            if (slot != -1 && !Game.sweepActive) {
              attackCount += 4;
              specialMode = 0;
              player.restoreState(0);
              stepPhysics();
              Game.releaseSlot(slot);
              deactivate();
              return;
            }
          }
          if (state == 20) {
            // Fires every six frames from 1 to 31, six sounds and strikes in all.
            if (frameCounter == 1 || frameCounter == 7 || frameCounter == 13 || frameCounter == 19 || frameCounter == 25 || frameCounter == 31) {
              Game.playSound(2);
              Game.nextStrike();
            }
            if (actionReady) {
              if (frameCounter == 5) {
                attackCount++;
                posX = (Game.cameraX + 160) << 8;
                posY = (Game.cameraY + 110) << 8;
              }
              if (frameCounter == 11) {
                attackCount++;
                posX = (Game.cameraX + 70) << 8;
                posY = (Game.cameraY + 125) << 8;
              }
              if (frameCounter == 18) {
                attackCount++;
                posX = (Game.cameraX + 180) << 8;
                posY = (Game.cameraY + 70) << 8;
              }
              if (frameCounter == 23) {
                attackCount++;
                posX = (Game.cameraX + 60) << 8;
                posY = (Game.cameraY + 30) << 8;
              }
              if (frameCounter == 28) {
                attackCount++;
                posX = (Game.cameraX + 190) << 8;
                posY = (Game.cameraY + 10) << 8;
              }
            }
            if (slot != -1 && !Game.strikesActive) {
              attackCount++;
              specialMode = 0;
              player.restoreState(0);
              stepPhysics();
              Game.releaseSlot(slot);
              deactivate();
              return;
            }
          }
          if (state >= 23 && state <= 26) {
            // wrap around to the other side of the screen
            if (facingLeft) {
              if ((posX >> 8) + 40 < Game.cameraX) {
                posX = (Game.cameraX + Game.VIEW_W) << 8;
              }
            } else {
              if ((posX >> 8) - 40 > Game.cameraX + Game.VIEW_W) {
                posX = Game.cameraX << 8;
              }
            }
            if (slot != -1 && !Game.sweepActive) {
              Game.releaseSlot(slot);
              deactivate();
              return;
            }
          }
        } else if (actionReady && slot != -1 && this != focusTarget) {
          Game.releaseSlot(slot);
          deactivate();
          return;
        }
      } else {
        // attackCount drops to 0 only once comboTimeout has run out.
        if (comboTimeout > 0)
          comboTimeout--;
        else
          attackCount = 0;
        if (actionReady) {
          changeState(0, true);
          return;
        }
      }
    }

    stepPhysics();
  }
  private void loadComboStats() {
    if (actionCode < 20) {
      animSet = Game.animSets[5];
      animSet.stateTimer = Game.animTimes[5];
    }
    int[] frames = lookupStats(actionCode);
    // frames[0] packs two numbers, e.g. 12034 gives attackPower 34 and defence 12.
    attackPower = frames[0] % 1000;
    defence = frames[0] / 1000;
    startState(0);
  }
  private void updateOverlay() {
    if (cutscene != 0) {
      return;
    }
    // Transitions and freezes cancel any pending action code.
    if (Game.transitioning || Game.frozen) {
      actionCode = 0;
      restoreState(0);
      return;
    }
    if (actionCode == 100 && animStep == 5) {
      Game.playSound(1);
      Game.shakeScreen();
      actionCode = 0;
    }
    if (actionReady
        && (flags & 2) != 0)
    {
      startState(99);
    }

    stepPhysics();
  }
  private int syncWithPlayer() {
    facingLeft = player.facingLeft;
    startState(1);
    if (state == 8) {
      // 5120 is a 20 px offset on y.
      posY = player.posY + 5120;
      posX = player.posX;
    } else {
      posY = player.posY;
      posX = player.posX;
    }
    return 0;
  }
  /**
   * Takes the gained XP off what the character level still needs and, once that runs out, raises
   * the level, loads its stats and carries the overrun into it. Example: 5 left and 12 gained
   * gives -7, so xp is 7 and a level that needs 20 starts with 13 left.
   */
  private void gainXp(int gained, boolean announce) {
    xpLeft -= gained;
    if (xpLeft > 0) {
      return;
    }
    if (announce && cutscene == 0) {
      Game.showLevelUp();
    }
    cooldown = 13;
    try {
      int[] stats;
      // playerLevel is raised before loading; an exception from statsFor (past the last
      // stats row) takes it back and skips every assignment after it.
      playerLevel++;
      xp = -xpLeft;
      stats = Game.statsFor(playerLevel);
      // Adds 100 per healthBonus and 50 per magicBonus, e.g. stats[3] of 300 with healthBonus
      // 2 gives 500.
      maxHealth = stats[3] + healthBonus * 100;
      maxMagic = stats[4] + magicBonus * 50;
      player.health = maxHealth;
      player.flag = maxMagic;
      player.attackPower = stats[5];
      player.defence = stats[6];
      xpNeeded = stats[2];
      // carry the overflow into the following level
      if (xpNeeded <= xp) {
        xpLeft = xpNeeded;
        gainXp(xp, false);
      } else
        xpLeft = xpNeeded - xp;
    } catch (Exception ex) {
      playerLevel--;
    }
  }
  private void initEnemy() {
    // Only states below 5 are reset. Stage 21 leaves physicsFlags bit 2 as it was.
    if (state >= 5)
      return;
    fireCooldown = 0;
    idleTicks = 0;
    hold = -1;
    dropsPending = false;
    effect = null;
    dying = false;
    active = false;
    homeX = 0;
    homeY = 0;
    burstTicks = 0;
    comboIndex = 0;
    fadeDir = 0;
    loadStats();
    restoreState(1);
    if (kind == 21)
      return;
    physicsFlags |= 2;
  }
  private void updateAi() {
    int nextAction = 99;

    if (action == 0 || action == 98 || action == 97) {
    } else {
      if (dying) {
        if (player.state == 28) {
          loadBox(0, scratch);
          // Fires on every third player frame from 1 to 22, eight bursts in all.
          if (player.frameCounter == 1 || player.frameCounter == 4 || player.frameCounter == 7 ||
              player.frameCounter == 10 || player.frameCounter == 13 || player.frameCounter == 16 ||
              player.frameCounter == 19 || player.frameCounter == 22)
          {
            FloatingText.spawnEffect(37 + Game.randRange(-5, 5), 2, posX,
              scratch[1] << 8, 0, 0, false, posX < player.posX, true, true);
            attackCount++;
          }
        }
        // Death begins only from player frame 22 with no health left. Clearing dying makes
        // this branch run once.
        if (player.frameCounter >= 22 && health <= 0) {
          dying = !dying;
          startDeath();
        }
        return;
      }

      if (burstTicks > 0) {
        int effectBase, ticks = 0;
        if (attackId == 18)
          effectBase = 180;
        else
          effectBase = 113;
        loadBox(0, scratch);
        --burstTicks;
        // Spawns an effect every second tick. Ticks 4, 2 and 0 also spawn actors 5 px before posX,
        // at it, and 7 px past it.
        if ((burstTicks % 2) == 0)
          FloatingText.spawnEffect(effectBase + Game.randRange(-15, 15), 2, posX, scratch[1] << 8,
            0, 0, false, posX < player.posX, true, false);
        if (burstTicks == 4) {
          attackFx = spawn(31, 6, posX - 1280, scratch[3] << 8, false);
        }
        if (burstTicks == 2) {
          // nextInt() % 2 is -1, 0 or 1, so the absolute value picks type 6 or 7. The y is the
          // midpoint of the two vertical bounds less 2.5 px: (a + b - 5) << 7 equals (a + b - 5) /
          // 2 * 256. Example: 10 and 40 give 45 << 7 = 5760, which is 22.5 px.
          attackFx = spawn(31, 6 + Math.abs(new java.util.Random().nextInt() % 2), posX, (scratch[3] + scratch[1] - 5) << 7, false);
        }
        if (burstTicks == 0) {
          attackFx = spawn(31, 6 + Math.abs(new java.util.Random().nextInt() % 2), posX + 1792, scratch[3] << 8, false);
        }
      } else {
        if (burstTicks == 0
            && burstCount > 0
            && action == 5)
        {
          burstCount--;
          if (health > 0) {
            setState(1);
          } else {
            loadBox(0, scratch);
            startDeath();
          }
        }
      }
    }
    // face the player when close, otherwise turn at the range limits
    if (kind == 21) {
      if (cell >= 0
          && actionReady
          && isCloseTo(params[1], 150))
      {
        facePlayer(false);
      }
    } else {
      if (cell >= 0
          && actionReady
          && action != 5
          && action != 99
          && action != 0
          && action != 4
          && action != 3)
      {
        if (isCloseTo(params[1], 70) && action != 6)
          facePlayer(true);
        else if (action != 6) {
          if (posX <= moveSpeed + (params[7] << 8) && (bits & 4) == 0) {
            if ((posX < moveSpeed - (params[6] << 8) || (bits & 8) != 0) && facingLeft) {
              facingLeft = false;
              velX = -velX;
            }
          } else if (!facingLeft) {
            velX = -velX;
            facingLeft = true;
          }
        }
      }
    }
    java.util.Random r = new java.util.Random();


    switch (action) {
      case 0:

        if (((bits & 1) == 0) && actionReady)
          accelX = 0;
        else if (((bits & 1) != 0) && actionReady) {
          if (kind <= 11 && state == 6)
            nextAction = 8;
          else if (kind >= 12 && kind <= 18 && state == 5)
            nextAction = 18;
          else if (state == 3)
            nextAction = 40;
        }

        if (frameCounter == 1 || frameCounter == 4) {
          boolean shake = false;
          if (kind <= 11 && state == 7)
            shake = true;
          else if (kind >= 12 && kind <= 18 && state == 6)
            shake = true;
          else if (state == 4)
            shake = true;
          if (shake)
            Game.playSound(0);
        }
        if ((kind >= 12 && kind <= 18
            && state == 7) ||
            (kind <= 11 && state == 8)
            || (kind >= 19 && state == 5)
            ||
                (kind == 21))
          {
          if (actionReady && dropsPending) {
            spawn(31, 13, false, 0, -3072);
            dropsPending = false;
            spawnRandomDrops();
          }
        }
        break;
      case 1:

        if (kind == 21) {
          if (isCloseTo(params[1], 150)) {
            if (kind == 21
                && isNear(((facingLeft ? -1 : 1) * 17920), 6400, 20, 70))
            {
              if (hits > params[5]
                  && actionReady)
                nextAction = ((r.nextInt() >>> 1) % 10) >= 3 ? 29 : 1;
            }
            else nextAction = 32;
          }
          break;
        }

        if (isCloseTo(params[1], 70) && actionReady) {
          if (kind == 10) {
            // comboIndex alternates 9, 10, 9, 10, so consecutive attacks switch between actions 9
            // and 10. Any value of 0 or below restarts at 9.
            if (comboIndex <= 0)
              comboIndex = 9;
            else if (comboIndex < 10)
              comboIndex++;
            else
              comboIndex = 9;
            nextAction = comboIndex;
          }

          else if (kind == 11)
            nextAction = 13;

          else if (kind == 12)
            nextAction = 20;

          else if (kind == 13)
            nextAction = 23;

          else if (kind >= 14 && kind <= 18)
            nextAction = 26;

          else nextAction = 35;
          facePlayer(true);
        }

        else if (actionReady)
          if (kind == 19 || kind == 20)
            nextAction = 36;
          else nextAction = 2;
        break;
      case 2:

        if (kind == 21) {
          if (isCloseTo(params[1], 150)) {
            // Holds 70 px (17920) to the side of the player and 50 px (12800) off on y, stepping 5
            // px (1280) at a time.
            if (posX > player.posX)
              stepToward(player.posX + 17920, player.posY - 12800, 1280);
            else if (posX < player.posX)
              stepToward(player.posX - 17920, player.posY - 12800, 1280);
            if (kind == 21
                && isNear(((facingLeft ? -1 : 1) * 17920), 6400, 20, 70)
                && hits > params[5]
                && actionReady) {
              nextAction = ((r.nextInt() >>> 1) % 10) >= 3 ? 29 : 1;
            }
          }
          else nextAction = 1;
          break;
        }

        if (isCloseTo(params[1], 70)) {
          if (kind == 10) {
            if (comboIndex <= 0)
              comboIndex = 9;
            else if (comboIndex < 10)
              comboIndex++;
            else
              comboIndex = 9;
            nextAction = comboIndex;
          }

          else if (kind == 11)
            nextAction = 13;

          else if (kind == 12)
            nextAction = 20;

          else if (kind == 13)
            nextAction = 23;

          else if (kind >= 14 && kind <= 18)
            nextAction = 26;

          else nextAction = 35;
          facePlayer(true);
        }
        break;
      case 3:

        if (idleTicks > 0) {
          // Set to 22 when a special is queued. When it runs out, the next action is 15 from kind
          // 12 up, otherwise 4.
          if (--idleTicks <= 0) {
            idleTicks = 0;
            if (kind >= 12)   nextAction = 15;
            else nextAction = 4;
          }
        }
        break;
      case 4:

        if (kind == 13)

          if (state == 1)
          if (actionReady) nextAction = 24;
        break;
      case 5:

        fireCooldown = 0;
        break;
      case 6:

        if (kind <= 11) {
          if ((state == 9 || state == 10)
              || (state == 9))
            if (actionReady && wantsSpecial) {
              nextAction = 27;
              wantsSpecial = false;
              idleTicks = 22;
            }
          break;
        }
        if (kind == 13 && state == 9 && actionReady) {
          nextAction = 1;
        }
        else if (actionReady && wantsSpecial) {
          nextAction = 27;
          wantsSpecial = false;
          idleTicks = 22;
        }
        if (kind == 13 && state == 9 && frameCounter == 8) {
          child = spawn(kind, 10, facingLeft, 45 << 8, -9 << 8);
          child.setState(25);
          child.params = params;
          child.loadStats();
        }
        if (kind == 21 && state == 3 && frameCounter == 11) {
          child = spawn(kind, 5, facingLeft, 21 << 8, -5 << 8);
          child.setState(30);
          child.params = params;
          child.loadStats();
          hits = 0;
        }
        break;
      case 97:

        if (slot != -1 && actionReady) {
          Game.releaseSlot(slot);
          deactivate();
          return;
        }
        break;
      case 98:

        if ((bits & 0x3c) != 0) {
          if (kind == 13)
            nextAction = 28;
          if (kind == 21)
            nextAction = 31;
        }
    }

    // Nothing is restored while nextAction keeps its sentinel 99, unless the animation has
    // finished with flags bit 2 set, in which case restoreState receives 99 itself. Only the low
    // byte is compared, so 355 would also read as 99.
    if ((nextAction & 0xff) != 99 || (actionReady && (flags & 2) != 0)) {
      restoreState(nextAction);
    }

    stepPhysics();
  }



    /**
     * Awards the kill value to xp, shows it, then picks the death state by kind group.
     * The groups are up to 0xB, 0x13 or 0x14, 0x15, and the rest, the same grouping takeDamage
     * uses. Kind 0x15 reads its value from params[12] and all others from params[8].
     */
    private void startDeath() {
        // A negative killCount stops this count.
        if (killCount >= 0) {
            killCount++;
        }

        dropsPending = true;
        int gained = 0;
        if (this.kind == 0x15) {
            gained = params[12];
        } else {
            gained = params[8];
        }
        xp += gained;
        gainXp(gained, true);
        // Both texts are placed from scratch[1], so scratch must already hold a loaded frame. The
        // value sits 15 units above it, and the -100 text sits 17 units above and 6 units to the
        // left.
        FloatingText.spawnEffect(gained, 0, this.posX, (scratch[1] << 8) - 15 * 0x100, 0, 0, false, false, true, false);
        FloatingText.spawnEffect(-100, 0, this.posX - 6 * 0x100, (scratch[1] << 8) - 17 * 0x100, 0, 0, false, false, true, false);
        if (this.kind <= 0xB) {
            setState(7);
        } else if (this.kind == 0x13 || this.kind == 0x14) {
            setState(39);
        } else if (this.kind == 0x15) {
            setState(0);
        } else {
            setState(17);
        }

    }

    /**
     * Kind 0x15 keeps its attack power and defence one slot later in params than other kinds.
     */
    private void loadStats() {
        health = params[0];
        if (this.kind != 0x15) {
            attackPower = params[2];
            defence = params[3];
        } else {
            attackPower = params[3];
            defence = params[4];
        }

    }

    /**
     * Applies one hit and returns the value shown. It varies the damage, subtracts it from
     * health, spawns the number and effects, then picks the next state.
     */
    private int takeDamage(int damage, int hitType) {
        int plainHit = 1;
        int roll = Game.randRange(0, 1);
        // hitType 1 always takes the critical path with no variance. Together with attackId 9 it sets
        // the subtracted amount to 0x172.
        if (hitType == 1) {
            plainHit = 0;
            if (attackId == 9) {
                damage = 0x172;
            }
        } else {
            if (roll == 0) {
                // Variance is a percentage of the incoming damage. It multiplies before dividing,
                // so integer division drops only the final fraction. Example: 100 damage with a
                // roll of 7 adds 7, but 5 damage with the same roll adds 35 / 100 = 0.
                damage += Game.randRange(0, 10) * damage / 0x64;
            } else if (attackId == 4) {
                damage += Game.randRange(0, 20) * damage / 0x64;
            } else {
                damage -= Game.randRange(0, 10) * damage / 0x64;
            }
            // A roll of 10 or below adds 50 to 90 percent of the player's attackPower on top of the
            // varied damage. Example: attackPower 200 with a roll of 60 adds 120. It also sets
            // plainHit to 0, which selects the larger hit effect below.
            if (Game.randRange(0, 0x64) <= 0xA) {
                plainHit = 0;
                damage += Game.randRange(0x32, 0x5A) * player.attackPower / 0x64;
            }
        }
        health -= damage;
        cooldown2 = 0;
        this.lastDamage = damage;

        // This replaces the displayed and returned value after 0x172 has already been subtracted
        // and stored in lastDamage, so the two values differ.
        if (hitType == 1 && attackId == 9) {
            damage = 0x4A;
        }
        loadBox(0, scratch);
        // The remainder's magnitude is below the table length, so Math.abs yields 0 to length-1.
        // offsetsY must be at least as long as offsetsX, and an empty table makes the remainder
        // throw.
        int offsetIndex = Math.abs(new Random().nextInt() % Renderable.offsetsX.length);
        if (this.active) {
            if (this.kind >= 0x16 && this.kind <= 0x19) {
                // Since + binds tighter than <<, this is (scratch[3] + scratch[1]) << 7, the
                // midpoint of the two frame values in position units. Example: 10 and 30 give 40
                // << 7 = 5120, which equals 20 << 8.
                attackFx.effect = FloatingText.spawnEffect(damage, 2, this.posX + Renderable.offsetsX[offsetIndex], (scratch[3] + scratch[1] << 7) + Renderable.offsetsY[offsetIndex], 0, 0, false, this.posX < player.posX, false, false);
            }
        } else {
            if (plainHit == 0) {
                // Subtracting 16 before the shift lifts the effect 8 units above that midpoint.
                attackFx = Actor.spawn(31, 17, this.posX + Renderable.offsetsX[offsetIndex], (scratch[3] + scratch[1] - 16 << 7) + Renderable.offsetsY[offsetIndex], false);
                attackFx.changeState(17, true);
            }

            int style = 1;
            if (plainHit == 0)
                style = 2;

            if (plainHit == 0) {
                // attackFx here is always the effect spawned just above, because both branches
                // test plainHit == 0.
                attackFx.effect = FloatingText.spawnEffect(damage, style, this.posX + Renderable.offsetsX[offsetIndex], (scratch[3] + scratch[1] << 7) + Renderable.offsetsY[offsetIndex], 0, 0, false, this.posX < player.posX, false
                        , false);
            } else {
                FloatingText.spawnEffect(damage, style, this.posX + Renderable.offsetsX[offsetIndex], (scratch[3] + scratch[1] << 7) + Renderable.offsetsY[offsetIndex], 0, 0, false, this.posX < player.posX, false, false);
            }
        }

        // Any hit clears dying.
        if (dying) {
            dying = !dying;
        }
        if (this.kind >= 0x16 && this.kind <= 0x19) {
            if (this.active) {
                this.active = false;
            }
            if (health > 0) {
                // Actions 6 and 7 are not interrupted by state 7; only the pose changes.
                if (this.action == 0x6 || this.action == 0x7) {
                    setPose(1, 1);
                } else {
                    // Kind 24 remembers the interrupted attack so updateBoss can resume it
                    // after the next state change. It saves animStep and an action chosen by
                    // state: 3 maps to 6, 4 to 4, and 1 to 1. Nothing is saved for action 2, while
                    // specialMode is running, or for attackId 9, 17 or 18.
                    if (this.kind == 0x18 && this.action != 0x2 && specialMode == 0 && attackId != 0x9 && attackId != 0x11 && attackId != 0x12) {
                        this.hasSavedAttack = true;
                        this.savedStep = this.animStep;
                        if (this.state == 3) {
                            this.savedAction = 6;
                        } else if (this.state == 4) {
                            this.savedAction = 4;
                        } else if (this.state == 1) {
                            this.savedAction = 1;
                        } else {
                            this.hasSavedAttack = false;
                        }
                    }
                    setState(7);
                }
            } else {
                // Killed: remove the spawned parts first.
                releaseChildren();
                int gained = params[8];
                // params holds shorts, so stored values above 0x7FFF read back negative, and the
                // mask restores the unsigned value. Example: 0x9C40 reads as -25536 and masks back
                // to 40000.
                if (gained < 0) gained &= 0xFFFF;
                xp += gained;
                // Flag 0 ends in state 0 with a sound and an effect. Any other flag goes to state
                // 47 and passes false to gainXp.
                if (flag == 0) {
                    setState(0);
                    Game.playSound(1);
                    spawn(31, 12, false, 0, 0);
                    gainXp(gained, true);
                } else {
                    setState(47);
                    gainXp(gained, false);
                }
                FloatingText.spawnEffect(gained, 0, this.posX, (scratch[1] << 8) - 15 * 0x100, 0, 0, false, false, true, false);
                FloatingText.spawnEffect(-100, 0, this.posX - 6 * 0x100, (scratch[1] << 8) - 17 * 0x100, 0, 0, false, false, true, false);
            }
        } else {
            idleTicks = 0;
            // While active, even a killing hit takes this branch: it cancels active, sets
            // burstTicks to 5 and counts a burst; updateAi ends the burst when burstTicks runs
            // out, with startDeath if no health is left.
            if (this.active) {
                if (this.kind <= 0xB) {
                    setState(33);
                } else if (this.kind == 0x13 || this.kind == 0x14) {
                    setState(37);
                } else {
                    setState(34);
                }
                burstTicks = 5;
                burstCount++;
                this.active = false;
            } else if (health > 0) {
                if (this.kind <= 0xB) {
                    setState(6);
                } else if (this.kind == 0x13 || this.kind == 0x14) {
                    setState(38);
                } else {
                    setState(16);
                }
            } else if (health <= 0) {
                startDeath();
            }
        }
        // During the player's action 23, a hitType 0 hit also spawns effect 6 or 7, alternating
        // with the parity of the frame tick.
        if (player.action == 23 && hitType == 0) {
            attackFx = Actor.spawn(31, Game.frameCounter % 2 + 6, this.posX, scratch[3] + scratch[1] << 7, false);
        }

        // This is the displayed value, which is not always the amount subtracted.
        return damage;
    }

    /**
     * Only indices 0 to 4 get a set direction. With a count above 5, the extra particles keep the
     * velocity they spawned with.
     */
    private void spawnParticles(int count, int x, int y) {
        int particleIndex = 0;

        while (particleIndex < count) {
            Actor.spawn(31, 14, x, y, false).setDirection(particleIndex);
            ++particleIndex;
        }

    }

    /**
     * Initializes particle velocities based on the direction index.
     */
    public final void setDirection(int index) {
        // Index 4 falls straight down, while 0 and 2, and 1 and 3, are mirrored pairs. moveSpeed
        // and flag 0x100 are set for every index, including unlisted ones.
        switch (index) {
            case 0:
                this.velX = 640;
                this.velY = -1280;
                this.turnRate = 192;
                break;
            case 4:
                this.velX = 0;
                this.velY = 1280;
                this.turnRate = 192;
                break;
            case 1:
                this.velX = 320;
                this.velY = -2048;
                this.turnRate = 192;
                break;
            case 2:
                this.velX = -640;
                this.velY = -1280;
                this.turnRate = 192;
                break;
            case 3:
                this.velX = -320;
                this.velY = -2048;
                this.turnRate = 192;
                break;
            default:
                // other values keep the current velocity
                break;
        }
        this.moveSpeed = 0x100000;
        flags |= 0x100;
    }

    // Turns to face the player, mirroring the horizontal velocity.
    private void facePlayer(boolean force) {
        // Action 0x62 never turns. Without force, turning waits for actionReady. velX is negated
        // only when the facing actually changes, so its magnitude is kept.
        if (action == 0x62) {
            return;
        } else if (!this.actionReady && !force) {
            return;
        } else {
            if (player.posX > this.posX) {
                if (this.facingLeft) {
                    velX = -velX;
                }
                //Face right
                this.facingLeft = false;
            } else {
                if (!this.facingLeft) {
                    velX = -velX;
                }
                this.facingLeft = true;
            }
        }

    }

    // Resets the AI counters and stats unless the animation is 6 or higher.
    private void initBoss() {
        if (this.state >= 6) {
        } else {
            this.stunFrames = 0;
            this.hold = -1;
            this.savedAction = 0;
            this.attackCycle = 0;
            this.savedStep = 0;
            this.active = false;
            this.hasSavedAttack = false;
            // Forget the spawned parts
            this.owner = null;
            this.partB = null;
            this.partC = null;
            this.partD = null;
            // Kind 22 starts attackCycle at 4, the same value it reloads after state 12 at half
            // health or more.
            if (this.kind == 22) attackCycle = 0x4;
            this.loadStats();
            this.restoreState(1);
            this.physicsFlags = this.physicsFlags | 2;
        }
    }

    /**
     * Per-frame enemy behaviour: picks the next animation and spawns attack parts.
     */
    private void updateBoss() {
        int nextState = 99; // 99 = no change

        // Dying enemies skip the AI and only show hit numbers during the player's animation 28.
        if (this.action != 0 && this.action != 7 && this.action != 9 && this.dying) {
            if (player.state == 28) {
                loadBox(0, scratch);
                // Every third player frame from 1 to 22 shows one number, eight in all, each 37
                // give or take up to 5. health is not changed here.
                if (player.frameCounter == 0x1 || player.frameCounter == 0x4 || player.frameCounter == 0x7 || player.frameCounter == 0xa || player.frameCounter == 0xd || player.frameCounter == 0x10 || player.frameCounter == 0x13 || player.frameCounter == 0x16) {
                    FloatingText.spawnEffect(0x25 + Game.randRange(-5, 5), 2, this.posX, scratch[1] << 8, 0, 0, false, this.posX < player.posX, true, true);
                    attackCount++;
                }
            }
            return;
        }

        // Actors with flag 1 freeze while the game is frozen or a dialog is open.
        if (this.flag == 1 && (Game.frozen || Game.dialogActive)) {
            return;
        }
        // A health of exactly -1 turns a flag 1 actor into a normal one in state 0.
        if (this.flag == 1 && this.health == -1) {
            this.flag = 0;
            this.setState(0);
            Game.playSound(1);
            attackFx = spawn(31, 12, false, 0, 0);
        }
        if (player.actionReady) {
            this.fireCooldown = 0;
        }

        switch (this.action) {
            case 0:
                // With a held slot, action 0 marks the cell 0x400, frees the slot and returns
                // before any frame update.
                if (this.slot != -1 && this.cell >= 0) {
                    Game.objectFlags[this.cell] |= 0x400;
                    Game.releaseSlot(this.slot);
                    this.deactivate();
                    return;
                }
                break;
            case 1:
                facePlayer(true);
                if (isCloseTo(this.params[1], 160) && this.actionReady) {
                    if (this.kind == 22) {
                        // For kind 22, attackCycle counts the regular attacks (8 or 9) left before
                        // attack 12, which brings 40 stun frames. It reloads to 4 at half health
                        // or more and to 2 below. Example: params[0] of 300 gives a threshold of
                        // 150.
                        if (this.attackCycle > 0) {
                            nextState = Game.randRange(8, 9);
                            this.attackCycle--;
                        } else {
                            nextState = 12;
                            if (this.health >= this.params[0] >> 1) {
                                this.attackCycle = 4;
                            } else {
                                this.attackCycle = 2;
                            }
                            this.stunFrames = 40;
                        }
                    } else if (this.kind == 23) {
                        // Kind 23 counts attacks only while altPattern is 0. The check further
                        // down switches it to state 36 once the count reaches 3.
                        if (this.altPattern == 0) {
                            this.attackCycle++;
                            if (this.attackCycle < 4) {
                                nextState = 34;
                            }
                        }
                    } else if (this.kind == 24) {
                        // Kind 24 cycles 17, 17, 18 at half health or more, and 17, 18, 22 below.
                        this.attackCycle++;
                        if (this.health >= this.params[0] >> 1) {
                            if (this.attackCycle < 3) {
                                nextState = 17;
                            } else {
                                nextState = 18;
                                this.attackCycle = 0;
                            }
                        } else if (this.attackCycle == 1) {
                            nextState = 17;
                        } else if (this.attackCycle == 2) {
                            nextState = 18;
                        } else {
                            nextState = 22;
                            this.attackCycle = 0;
                        }
                    } else if (this.kind == 25) {
                        // Kind 25 cycles 28, 28, 29 at half health or more, and 28, 32 below.
                        this.attackCycle++;
                        if (this.health >= this.params[0] >> 1) {
                            if (this.attackCycle < 3) {
                                nextState = 28;
                            } else {
                                nextState = 29;
                                this.attackCycle = 0;
                            }
                        } else if (this.attackCycle < 2) {
                            nextState = 28;
                        } else {
                            nextState = 32;
                            this.attackCycle = 0;
                        }
                    }
                } else if (this.actionReady) {
                    if (this.kind == 25) {
                        if (this.attackCycle == 1 && this.health < this.params[0] >> 1) {
                            nextState = 32;
                            this.attackCycle = 0;
                        } else {
                            nextState = 2;
                        }
                    } else {
                        nextState = 2;
                    }
                }
                if (this.kind == 23 && this.actionReady) {
                    if (this.attackCycle >= 3 && nextState != 34 && this.altPattern == 0) {
                        this.altPattern = 1;
                        nextState = 36;
                        this.attackCycle = 0;
                    }
                    if (this.altPattern == 1 && nextState != 36) {
                        // A distance under 20480 gives 45. Inside the band from 19200 to 21760 the
                        // counter advances instead, giving 39 twice and then 37. The band overlaps
                        // the first test, so a distance of 20000 ends in 39 or 37, not 45.
                        int distance;
                        if ((distance = Math.abs(player.posX - this.posX)) < 20480) {
                            nextState = 45;
                        }
                        if (distance > 19200 && distance < 21760) {
                            this.attackCycle++;
                            if (this.attackCycle < 3) {
                                nextState = 39;
                                break;
                            }
                            nextState = 37;
                            this.attackCycle = 0;
                        }
                    }
                }
                break;
            case 2:
                if (this.posX < player.posX) {
                    facePlayer(true);
                } else {
                    facePlayer(false);
                }
                if (isCloseTo(this.params[1], 160)) {
                    if (this.kind == 22) {
                        if (this.attackCycle > 0) {
                            nextState = Game.randRange(8, 9);
                            this.attackCycle--;
                        } else {
                            nextState = 12;
                            if (this.health >= this.params[0] >> 1) {
                                this.attackCycle = 4;
                            } else {
                                this.attackCycle = 2;
                            }
                            this.stunFrames = 40;
                        }
                    } else if (this.kind == 23) {
                        if (this.altPattern == 0) {
                            this.attackCycle++;
                            if (this.attackCycle < 4) {
                                nextState = 34;
                            }
                        }
                    } else if (this.kind == 24) {
                        this.attackCycle++;
                        if (this.health >= this.params[0] >> 1) {
                            if (this.attackCycle < 3) {
                                nextState = 17;
                            } else {
                                nextState = 18;
                                this.attackCycle = 0;
                            }
                        } else if (this.attackCycle == 1) {
                            nextState = 17;
                        } else if (this.attackCycle == 2) {
                            nextState = 18;
                        } else {
                            nextState = 22;
                            this.attackCycle = 0;
                        }
                    } else if (this.kind == 25) {
                        this.attackCycle++;
                        if (this.health >= this.params[0] >> 1) {
                            if (this.attackCycle < 3) {
                                nextState = 28;
                            } else {
                                nextState = 29;
                                this.attackCycle = 0;
                            }
                        } else if (this.attackCycle < 2) {
                            nextState = 28;
                        } else {
                            nextState = 32;
                            this.attackCycle = 0;
                        }
                    }
                } else if (this.kind == 25 && this.attackCycle == 1 && this.health < this.params[0] >> 1) {
                    nextState = 32;
                    this.attackCycle = 0;
                }
                if (this.kind == 23 && this.altPattern == 1) {
                    int distance = Math.abs(player.posX - this.posX);
                    if (this.actionReady) {
                        if (distance < 20480) {
                            nextState = 45;
                        } else {
                            nextState = 2;
                        }
                    }
                    // In action 2 the count also advances whenever bits 0xc are set, whatever the
                    // distance.
                    if (distance > 19200 && distance < 21760 || (this.bits & 0xc) != 0) {
                        this.attackCycle++;
                        if (this.attackCycle < 3) {
                            nextState = 39;
                            break;
                        }
                        nextState = 37;
                        this.attackCycle = 0;
                    }
                }
                break;
            case 5:
                if (this.actionReady) {
                    this.fireCooldown = 0;
                }
                break;
            case 8:
                // Holds for stunFrames updates, then moves to state 1.
                if (this.stunFrames > 0) {
                    --this.stunFrames;
                    break;
                }
                nextState = 1;
                break;
            case 0x7:
                if (this.kind == 23) {
                    if (this.state != 0xc && this.state != 0xd && this.state != 0xf) {
                        break;
                    }
                    // homeX holds the signed aimed velocity given when the shot was fired, and it
                    // is restored here.
                    if (this.state == 0xd && this.frameCounter == 4) {
                        this.changeState(0xc, true);
                        this.velX = this.homeX;
                    }
                    if ((this.bits & 0x3c) != 0 && this.actionReady) {
                        nextState = 44;
                    }
                    break;
                }
                if (this.kind == 25) {
                    // Kind 25 leaves on bit 1 of bits, not on actionReady.
                    if ((this.bits & 1) != 0) {
                        nextState = 15;
                        Game.playSound(1);
                    }
                    break;
                }
                if (this.actionReady) {
                    nextState = 15;
                }
                break;
            case 6:
                if (this.kind == 22) {
                    // An existing part is moved onto this actor and restarted. Otherwise a new one
                    // is spawned and given this actor's params array. That is the same reference,
                    // so writes through either are seen by both.
                    if (this.state == 0x9 && this.frameCounter == 1) {
                        if (this.child != null) {
                            this.child.posX = this.posX;
                            this.child.posY = this.posY;
                            this.child.facingLeft = this.facingLeft;
                            this.child.setState(13);
                        } else {
                            this.child = spawn(this.kind, 11, this.facingLeft, 0, 0);
                            this.child.setState(13);
                            this.child.params = this.params;
                            this.child.loadStats();
                        }
                    }

                    if (this.state == 0xa && this.frameCounter == 7) {
                        if (this.child != null) {
                            this.child.posX = this.posX;
                            this.child.posY = this.posY;
                            this.child.facingLeft = this.facingLeft;
                            this.child.setState(14);
                        } else {
                            this.child = spawn(this.kind, 11, this.facingLeft, 0, 0);
                            this.child.setState(14);
                            this.child.params = this.params;
                            this.child.loadStats();
                        }

                        Game.playSound(1);
                    }
                }

                if (this.kind == 23) {
                    // Fires four shots 5 frames apart, at frames 4, 9, 14 and 19, into child,
                    // owner, partB and partC.
                    if (this.state == 0xb) {
                        facePlayer(true);
                        if (this.frameCounter == 4) {
                            if (this.child != null) {
                                this.child.posX = this.posX;
                                this.child.posY = this.posY;
                                this.child.facingLeft = this.facingLeft;
                                this.child.setState(42);
                                // Horizontal speed so the shot covers the distance to the player in the frames it needs vertically.
                                int frames = Math.abs(player.posY - this.posY) / this.child.velY;
                                if (frames == 0) {
                                    this.child.velX = 1280;
                                } else {
                                    this.child.velX = Math.abs(player.posX - this.posX) / frames;
                                    if (this.child.velX > 3840) {
                                        this.child.velX = 3840;
                                    }
                                }

                                // velX is a magnitude until this line, which signs it by facing.
                                // homeX keeps the signed value for action 7.
                                this.child.velX = facingLeft ? -this.child.velX : this.child.velX;
                                this.child.homeX = this.child.velX;
                            } else {
                                this.child = spawn(this.kind, 13, this.facingLeft, 0, 0);
                                this.child.setState(42);
                                this.child.params = this.params;
                                this.child.loadStats();
                                int frames = Math.abs(player.posY - this.posY) / this.child.velY;
                                if (frames == 0) {
                                    this.child.velX = 1280;
                                } else {
                                    this.child.velX = Math.abs(player.posX - this.posX) / frames;
                                    if (this.child.velX > 3840) {
                                        this.child.velX = 3840;
                                    }
                                }

                                this.child.velX = facingLeft ? -this.child.velX : this.child.velX;
                                this.child.homeX = this.child.velX;
                            }
                        }

                        if (this.frameCounter == 9) {
                            if (this.owner != null) {
                                this.owner.posX = this.posX;
                                this.owner.posY = this.posY;
                                this.owner.facingLeft = this.facingLeft;
                                this.owner.setState(42);
                                int frames = Math.abs(player.posY - this.posY) / this.owner.velY;
                                if (frames == 0) {
                                    this.owner.velX = 1280;
                                } else {
                                    this.owner.velX = Math.abs(player.posX - this.posX) / frames;
                                    if (this.owner.velX > 3840) {
                                        this.owner.velX = 3840;
                                    }
                                }

                                this.owner.velX = facingLeft ? -this.owner.velX : this.owner.velX;
                                this.owner.homeX = this.owner.velX;
                            } else {
                                this.owner = spawn(this.kind, 13, this.facingLeft, 0, 0);
                                this.owner.setState(42);
                                this.owner.params = this.params;
                                this.owner.loadStats();
                                int frames = Math.abs(player.posY - this.posY) / this.owner.velY;
                                if (frames == 0) {
                                    this.owner.velX = 1280;
                                } else {
                                    this.owner.velX = Math.abs(player.posX - this.posX) / frames;
                                    if (this.owner.velX > 3840) {
                                        this.owner.velX = 3840;
                                    }
                                }

                                this.owner.velX = facingLeft ? -this.owner.velX : this.owner.velX;
                                this.owner.homeX = this.owner.velX;
                            }
                        }

                        if (this.frameCounter == 14) {
                            if (this.partB != null) {
                                this.partB.posX = this.posX;
                                this.partB.posY = this.posY;
                                this.partB.facingLeft = this.facingLeft;
                                this.partB.setState(42);
                                int frames = Math.abs(player.posY - this.posY) / this.partB.velY;
                                if (frames == 0) {
                                    this.partB.velX = 1280;
                                } else {
                                    this.partB.velX = Math.abs(player.posX - this.posX) / frames;
                                    if (this.partB.velX > 3840) {
                                        this.partB.velX = 3840;
                                    }
                                }

                                this.partB.velX = facingLeft ? -this.partB.velX : this.partB.velX;
                                this.partB.homeX = this.partB.velX;
                            } else {
                                this.partB = spawn(this.kind, 13, this.facingLeft, 0, 0);
                                this.partB.setState(42);
                                this.partB.params = this.params;
                                this.partB.loadStats();
                                int frames = Math.abs(player.posY - this.posY) / this.partB.velY;
                                if (frames == 0) {
                                    this.partB.velX = 1280;
                                } else {
                                    this.partB.velX = Math.abs(player.posX - this.posX) / frames;
                                    if (this.partB.velX > 3840) {
                                        this.partB.velX = 3840;
                                    }
                                }

                                this.partB.velX = facingLeft ? -this.partB.velX : this.partB.velX;
                                this.partB.homeX = this.partB.velX;
                            }
                        }

                        if (this.frameCounter == 19) {
                            if (this.partC != null) {
                                this.partC.posX = this.posX;
                                this.partC.posY = this.posY;
                                this.partC.facingLeft = this.facingLeft;
                                this.partC.setState(42);
                                int frames = Math.abs(player.posY - this.posY) / this.partC.velY;
                                if (frames == 0) {
                                    this.partC.velX = 1280;
                                } else {
                                    this.partC.velX = Math.abs(player.posX - this.posX) / frames;
                                    if (this.partC.velX > 3840) {
                                        this.partC.velX = 3840;
                                    }
                                }

                                this.partC.velX = facingLeft ? -this.partC.velX : this.partC.velX;
                                this.partC.homeX = this.partC.velX;
                            } else {
                                this.partC = spawn(this.kind, 13, this.facingLeft, 0, 0);
                                this.partC.setState(42);
                                this.partC.params = this.params;
                                this.partC.loadStats();
                                int frames = Math.abs(player.posY - this.posY) / this.partC.velY;
                                if (frames == 0) {
                                    this.partC.velX = 1280;
                                } else {
                                    this.partC.velX = Math.abs(player.posX - this.posX) / frames;
                                    if (this.partC.velX > 3840) {
                                        this.partC.velX = 3840;
                                    }
                                }

                                this.partC.velX = facingLeft ? -this.partC.velX : this.partC.velX;
                                this.partC.homeX = this.partC.velX;
                            }
                        }
                    }

                    // partD is created here once state 8 ends. State 0xe below and the position
                    // sync at the end rely on it.
                    if (this.state == 0x8 && this.actionReady) {
                        this.altPattern = 0;
                        if (this.partD != null) {
                            this.partD.posX = this.posX;
                            this.partD.posY = this.posY;
                            this.partD.facingLeft = this.facingLeft;
                            this.partD.setState(43);
                        } else {
                            this.partD = spawn(this.kind, 15, this.facingLeft, 0, 0);
                            this.partD.setState(43);
                            this.partD.params = this.params;
                            this.partD.loadStats();
                        }
                    }

                    // partD must already exist from state 8.
                    if (this.state == 0xe && (this.bits & 0x11) != 0) {
                        nextState = 6;
                        this.partD.setState(46);
                    }
                }

                if (this.kind == 24) {
                    if (this.state == 0xa && this.frameCounter == 1) {
                        if (this.child != null) {
                            this.child.posX = this.posX;
                            this.child.posY = this.posY;
                            this.child.facingLeft = this.facingLeft;
                            this.child.setState(24);
                        } else {
                            this.child = spawn(this.kind, 10, this.facingLeft, 0, 0);
                            this.child.setState(24);
                            this.child.params = this.params;
                            this.child.loadStats();
                        }

                        Game.playSound(1);
                    }

                    if (this.state == 0xb && this.frameCounter == 1) {
                        if (this.child != null) {
                            // The part goes 0x1400 forward and 0x1700 up, mirrored with facing,
                            // matching the spawn offsets in the other branch.
                            this.child.posX = this.posX + (this.facingLeft ? -0x1400 : 0x1400);
                            this.child.posY = this.posY - 0x1700;
                            this.child.facingLeft = this.facingLeft;
                            this.child.setState(25);
                        } else {
                            this.child = spawn(this.kind, 11, this.facingLeft, 0x1400, -0x1700);
                            this.child.setState(25);
                            this.child.params = this.params;
                            this.child.loadStats();
                        }
                    }

                    // child is used without a null check, because state 0xb at frame 1 creates it
                    // first.
                    if (this.state == 0xc && this.frameCounter == 1) {
                        this.child.posX = this.posX;
                        this.child.posY = this.posY;
                        this.child.facingLeft = this.facingLeft;
                        this.child.setState(26);
                        // Lays four parts in a row 0x5400 apart. The reuse test leaves out partD,
                        // relying on it having been created with the other three.
                        if (this.owner != null && this.partB != null && this.partC != null) {
                            this.owner.posX = this.posX;
                            this.owner.posY = this.posY;
                            this.owner.facingLeft = this.facingLeft;
                            this.owner.setState(27);
                            this.partB.posX = this.posX + (this.facingLeft ? -0x5400 : 0x5400);
                            this.partB.posY = this.posY;
                            this.partB.facingLeft = this.facingLeft;
                            this.partB.setState(27);
                            this.partC.posX = this.posX + (this.facingLeft ? -0xa800 : 0xa800);
                            this.partC.posY = this.posY;
                            this.partC.facingLeft = this.facingLeft;
                            this.partC.setState(27);
                            this.partD.posX = this.posX + (this.facingLeft ? -0xfc00 : 0xfc00);
                            this.partD.posY = this.posY;
                            this.partD.facingLeft = this.facingLeft;
                            this.partD.setState(27);
                        } else {
                            this.owner = spawn(this.kind, 16, this.facingLeft, 0, 0);
                            this.owner.setState(27);
                            this.owner.params = this.params;
                            this.owner.loadStats();
                            this.partB = spawn(this.kind, 16, this.facingLeft, 0x5400, 0);
                            this.partB.setState(27);
                            this.partB.params = this.params;
                            this.partB.loadStats();
                            this.partC = spawn(this.kind, 16, this.facingLeft, 0xa800, 0);
                            this.partC.setState(27);
                            this.partC.params = this.params;
                            this.partC.loadStats();
                            this.partD = spawn(this.kind, 16, this.facingLeft, 0xfc00, 0);
                            this.partD.setState(27);
                            this.partD.params = this.params;
                            this.partD.loadStats();
                        }
                    }
                }

                if (this.kind == 25 && this.state == 0x8 && this.frameCounter == 9) {
                    // Placed under the player, on the floor line.
                    if (this.child != null) {
                        this.child.posX = player.posX;
                        // Converts floorY to position units.
                        this.child.posY = Game.floorY << 8;
                        this.child.setState(33);
                    } else {
                        this.child = spawn(this.kind, 10, this.facingLeft, 0, 0);
                        this.child.posX = player.posX;
                        this.child.posY = Game.floorY << 8;
                        this.child.setState(33);
                        this.child.params = this.params;
                        this.child.loadStats();
                    }
                }

                this.bounceCount = 0;
                break;
            default:
                break;
        }

        // Only the low 8 bits are compared, so 99 + 256 also counts as no change. With actionReady
        // and flags bit 2 set, restoreState runs even when nextState is 99.
        if ((nextState & 255) != 99 || this.actionReady && (this.flags & 2) != 0) {
            this.restoreState(nextState);
            if (this.state == 0xe) {
                // Uses the same aim as the shots, but for this actor, with a default of 2560 and a
                // cap of 5120. velY must be non-zero.
                int frames = Math.abs(player.posY - this.posY) / this.velY;
                if (frames == 0) {
                    this.velX = 2560;
                } else {
                    this.velX = Math.abs(player.posX - this.posX) / frames;
                    if (this.velX > 5120) {
                        this.velX = 5120;
                    }
                }
                this.velX = facingLeft ? -this.velX : this.velX;
            }
            // Resumes, once, the attack kind 24 saved when it was hit, restoring both its action
            // and animStep.
            if (this.hasSavedAttack) {
                this.restoreState(this.savedAction);
                this.animStep = this.savedStep;
                this.hasSavedAttack = false;
            }
        }

        // A hold of 0 skips one frame update and resets to -1. In kind 23 state 0xe, partD is kept
        // on this actor.
        if (this.hold != 0) {
            this.stepPhysics();
            if (this.kind == 23 && this.state == 0xe && this.partD != null) {
                this.partD.posX = this.posX;
                this.partD.posY = this.posY;
                return;
            }
        } else {
            this.hold = -1;
        }
    }

    private void releaseChildren() {
        // Only parts holding a slot are freed and cleared; a part with slot -1 stays referenced.
        if (this.child != null && this.child.slot != -1) {
            Game.releaseSlot(this.child.slot);
            this.child.deactivate();
            this.child = null;
        }
        if (this.owner != null && this.owner.slot != -1) {
            Game.releaseSlot(this.owner.slot);
            this.owner.deactivate();
            this.owner = null;
        }
        if (this.partB != null && this.partB.slot != -1) {
            Game.releaseSlot(this.partB.slot);
            this.partB.deactivate();
            this.partB = null;
        }
        if (this.partC != null && this.partC.slot != -1) {
            Game.releaseSlot(this.partC.slot);
            this.partC.deactivate();
            this.partC = null;
        }
        if (this.partD != null && this.partD.slot != -1) {
            Game.releaseSlot(this.partD.slot);
            this.partD.deactivate();
            this.partD = null;
        }
    }

    /**
     * Reloads the level data and applies it to the actor and the shared totals.
     */
    private void reloadLevelState() {
        try {
            // stats needs at least 7 entries. Any exception is swallowed, and every assignment made
            // before it stays.
            int[] stats = Game.statsFor(playerLevel);

            // Example: stats[3] of 500 with healthBonus 2 gives 700. maxMagic likewise adds 50 per
            // magicBonus.
            maxHealth = stats[3] + healthBonus * 0x64;
            maxMagic = stats[4] + magicBonus * 0x32;
            attackPower = stats[5];
            defence = stats[6];

            // The loadComboStats calls run before xpNeeded is read, so a failure in either keeps the old
            // xpNeeded and xpLeft.
            anchor.loadComboStats();
            altEffect.loadComboStats();
            // the XP this level needs
            xpNeeded = stats[2];

            // This goes negative once xp exceeds xpNeeded.
            xpLeft = xpNeeded - xp;

        } catch (Exception e) {
        }
    }


    /**
     * The hit applies only when cooldown exceeds 13, or exceeds 6 for variant 3. It always returns
     * 0, and does nothing while frozen or in a dialog.
     */
    private int takeHit(int damage, int variant) {
        if (Game.frozen || Game.dialogActive) {
            return 0;
        }
        if (cooldown > 13 || variant == 3 && cooldown > 6) {
            hitsToKnockdown--;
            if (variant != 3) {
                Game.onPlayerHit(0);
            }

            // With bit 16 set, the incoming value is doubled before armour is taken off.
            if ((actionFlags & 16) != 0) {
                damage *= 2;
            }

            if (variant == 3) {
                lastDamage = damage;
            } else if (damage - defence > 0) {
                lastDamage = damage - defence;
            } else {
                lastDamage = 1;
            }

            loadBox(0, scratch);

            if (variant != 3) {
                // Summing the box's top and bottom and shifting left by 7 gives their midpoint
                // in 1/256 units. Variant 3 instead uses the top edge, shifted by 8.
                FloatingText.spawnEffect(lastDamage, 1, posX, (scratch[3] + scratch[1]) << 7, 0, 0,
                          false, false, true, false);
                attackFx = spawn(31, 6, posX, (scratch[3] + scratch[1]) << 7, false);
                attackFx.changeState(6, true);
            } else {
                FloatingText.spawnEffect(lastDamage, 1, posX, scratch[1] << 8, 0, 0, false, false, true, false);
            }

            // pendingDamage holds the previous hit's damage, which is not yet taken off. It is settled
            // here before being replaced, so health - pendingDamage is the health left after this
            // hit.
            if (pendingDamage > 0) {
                health -= pendingDamage;
            }

            pendingDamage = lastDamage;

            if (variant != 3) {
                cooldown2 = 0;
                actionCode = 0;
                attackTimer = 0;
                attackId = 0;
                anchor.startState(0);
                altEffect.startState(0);
            }

            actionFlags = clearFlag(3, actionFlags);

            if (health - pendingDamage > 0) {
                if (variant == 1) {
                    if ((actionFlags & 16) == 0) {
                        restoreState(41);
                        actionFlags |= 16;
                    }
                } else if (variant == 3) {
                    cooldown = 0;
                } else if (cutscene > 0) {
                    switch (cutscene) {
                        case 1:
                            restoreState(19);
                            break;
                        case 2:
                            restoreState(28);
                            break;
                        case 3:
                            restoreState(7);
                            break;
                        default:
                            break;
                    }

                    cooldown = 0;
                } else {
                    if (action == 14) {
                        restoreState(35);
                    } else if ((bits & 2048) == 0) {
                        if (variant == 2) {
                            restoreState(33);
                            hitsToKnockdown = 3;
                        } else if (hitsToKnockdown <= 0) {
                            restoreState(33);
                        } else {
                            restoreState(16);
                        }
                    } else {
                        restoreState(39);
                    }

                    // hitsToKnockdown drops by one per hit and is refilled to 3 once it runs out.
                    if (hitsToKnockdown <= 0) {
                        hitsToKnockdown = 3;
                    }
                }
            } else if (Game.inventory[Game.REVIVE] > 0) {
                health = 0;
                pendingDamage = 0;
                Game.changeMode(35);
            } else {
                startPlayerDeath();
            }
        }

        return 0;
    }

    /**
     * Leaving a cutscene first puts the player's kind and animation back to normal. After that,
     * health is zeroed and the player is knocked back.
     */
    public final void startPlayerDeath() {
        if (cutscene > 0) {
            cutscene = 0;
            bits = 0;
            player.kind = 1;
            player.animSet = Game.animSets[1];
            player.animData = moveTable;
        }

        health = 0;
        pendingDamage = 0;
        homeX = posX;
        homeY = posY;
        restoreState(20);
        // The knockback goes against this actor's facing: facing right sends the player left at
        // -768.
        if (!facingLeft) {
            player.velX = -768;
        } else {
            player.velX = 768;
        }

        player.velY = -768;
        Game.respawnTimer = 150;
        specialMode = 5;
        hitsToKnockdown = 6;
        Game.onPlayerDown();
    }

    /**
     * Both axes must be strictly inside the box. A radius of 10 means within 2560 position units.
     */
    private boolean isNear(int dx, int dy, int radiusX, int radiusY) {
        return Math.abs(player.posX - (posX + dx)) < (radiusX << 8) &&
            Math.abs(player.posY - (posY + dy)) < (radiusY << 8);
    }

    private boolean isCloseTo(int radiusX, int radiusY) {
        return Math.abs(player.posX - posX) < (radiusX << 8) &&
            Math.abs(player.posY - posY) < (radiusY << 8);
    }

    private void initPickup() {
        if (params[0] > 0) {
            // params[0] packs a flag word and a bit in decimal. For example, 1203 gives word 12,
            // bit 3. Java takes int shift distances mod 32, so bits above 31 wrap.
            int bitIndex = params[0] / 100 % 100;
            int bitMask = params[0] % 100;

            // Type 3 inverts the test: the object goes when the bit is set, and otherwise when it
            // is clear. A slot of -1 means nothing is removed.
            if (params[1] != 3) {
                if (slot != -1 && (Game.levelBits[bitIndex] & 1 << bitMask) == 0) {
                    Game.objectFlags[cell] |= 0x400;
                    Game.releaseSlot(slot);
                    deactivate();
                }
            } else if (slot != -1 && (Game.levelBits[bitIndex] & 1 << bitMask) != 0) {
                Game.objectFlags[cell] |= 0x400;
                Game.releaseSlot(slot);
                deactivate();
            }
        }
    }

    private void initFlaggedExit() {
        // action mirrors state before the test. This uses the same decimal encoding as initPickup,
        // read from params[3], with params[2] as the inversion.
        action = state;
        if (params[3] > 0) {
            int bitIndex = params[3] / 100 % 100;
            int bitMask = params[3] % 100;

            if (params[2] != 3) {
                if (slot != -1 && (Game.levelBits[bitIndex] & 1 << bitMask) == 0) {
                    Game.releaseSlot(slot);
                    deactivate();
                }
            } else if (slot != -1 && (Game.levelBits[bitIndex] & 1 << bitMask) != 0) {
                Game.releaseSlot(slot);
                deactivate();
            }
        }
    }

    private void checkDoorTrigger() {
        loadBox(2, scratch);
        if (player.overlapsBox(scratch) && !Game.frozen && !Game.dialogActive) {
            // Bit 20 of the input only counts while the player is idle (action 0).
            if (Game.isKeyPressed(1048576) && player.action == 0) {
                switch (params[2]) {
                    case 1:
                        Game.doorAction = 33;
                        break;
                    case 2:
                        Game.doorAction = 34;
                        break;
                    default:
                        break;
                }

                // triggerArmed is consumed here, so one arming passes the door's ids on only once.
                if (Game.triggerArmed) {
                    Game.triggerArmed = false;
                    Game.pendingId = params[0];
                    Game.pendingParam = params[1];
                }
            }

            // The indicator spawns once per visit, and indicatorReady comes back only after the
            // player leaves the box.
            if (Game.indicatorReady && !inMenu) {
                spawn(31, 46, posX, posY - 15000, false);
                Game.indicatorReady = false;
                inMenu = true;
            }
        } else {
            Game.indicatorReady = true;
        }
    }

    private void setDropVelocity() {
        // dropCount picks one of eight launch vectors, set as mirrored left/right pairs. Counts of
        // 8 or more leave the velocity untouched. The spawn loops raise dropCount after each drop,
        // so consecutive drops fan out.
        switch (dropCount) {
            case 0:
                velX = 256;
                velY = 384;
                accelX = 1;
                turnRate = 512;
                break;
            case 1:
                velX = -256;
                velY = 384;
                accelX = -1;
                turnRate = 512;
                break;
            case 2:
                velX = 64;
                velY = 384;
                accelX = 2;
                turnRate = 512;
                break;
            case 3:
                velX = -64;
                velY = 384;
                accelX = -2;
                turnRate = 512;
                break;
            case 4:
                velX = 192;
                velY = 256;
                accelX = 3;
                turnRate = 512;
                break;
            case 5:
                velX = -192;
                velY = 256;
                accelX = -3;
                turnRate = 512;
                break;
            case 6:
                velX = 384;
                velY = 256;
                accelX = 1;
                turnRate = 512;
                break;
            case 7:
                velX = -384;
                velY = 256;
                accelX = -1;
                turnRate = 512;
                break;
            default:
                break;
        }
    }

    private void initDrop() {
        flags |= 256;
        switch (state) {
            case 21:
                break;
            case 22:
            case 23:
            case 24:
                setDropVelocity();
                break;
            case 25:
            case 26:
            case 27:
                velY = 384;
                break;
            // Clearing flags here also drops the 256 set above.
            default:
                velY = -1680;
                turnRate = 384;
                flags = 0;
                break;
        }

        idleTicks = 0;
        fireCooldown = 0;
        hold = -1;
        dropsPending = false;
        physicsFlags |= 2;
        action = 0;
    }

    private void updatePickup() {
        // Children are moved onto their parents before anything else updates this frame.
        for (int i = 0; i < neighborCount; i++) {
            if (neighbors2[i].child != null) {
                neighbors2[i].child.posX = neighbors2[i].posX;
                neighbors2[i].child.posY = neighbors2[i].posY;
            }
        }
        
        dropCount = 0;
        switch (action) {
            case 0:
                loadBox(0, scratch);
                if (player.overlapsBox(scratch)) {
                    action = 1;

                    if (cell > 0) {
                        Game.objectFlags[cell] |= 0x400;
                    }
                }

                if ((bits & 0x10) != 0) {
                    if (Math.abs(velY) >= 2500) {
                        // Integer halving truncates toward zero: a velY of 3001 rebounds at -1500.
                        // Speeds below 2500 stop dead.
                        velY = (-velY * 1) / 2;
                    } else {
                        velY = 0;
                        turnRate = 0;
                    }
                }

                // After 50 frames, states 22-24 are removed and replaced by states 25-27
                // respectively.
                if (state == 22 || state == 23 || state == 24) {
                    if (frameCounter > 50) {
                        Game.releaseSlot(slot);
                        if (state == 22) {
                            spawn(47, 25, false, 0, 0);
                        }
                        if (state == 23) {
                            spawn(47, 26, false, 0, 0);
                        }
                        if (state == 24) {
                            spawn(47, 27, false, 0, 0);
                        }
                    }
                }

                // States 25-27 last 25 frames, and states 29-31 last 4.
                if (state == 25 || state == 26 || state == 27) {
                    if (slot != -1 && frameCounter > 25) {
                        Game.releaseSlot(slot);
                    }
                }

                if ((bits & 0x8) != 0) {
                    if (Math.abs(velY) >= 1500) {
                        velX = (-velX * 1) / 2;
                    }
                }

                if ((bits & 0x4) != 0) {
                    if (Math.abs(velY) >= 1500) {
                        velX = (-velX * 1) / 2;
                    }
                }

                if (state == 29 || state == 30 || state == 31) {
                    if (slot != -1 && frameCounter > 4) {
                        Game.releaseSlot(slot);
                    }
                }
                break;
            case 1:
                // Collection waits for actionReady and for the object to still hold a slot.
                if (slot == -1 || !actionReady) {
                    break;
                }

                switch (state) {
                    case 0:
                        spawn(31, 32, player.posX - 4000, player.posY - 8000, false).setDirection(0);
                        player.health += Renderable.itemValues[0];
                        break;
                    case 1:
                        spawn(31, 33, player.posX - 4000, player.posY - 8000, false).setDirection(0);
                        player.health += Renderable.itemValues[1];
                        break;
                    case 2:
                        spawn(31, 34, player.posX - 4000, player.posY - 8000, false).setDirection(0);
                        player.health += Renderable.itemValues[2];
                        break;
                    case 3:
                        spawn(31, 35, player.posX - 4000, player.posY - 8000, false).setDirection(0);
                        player.health += Renderable.itemValues[3];
                        break;
                    case 4:
                        spawn(31, 36, player.posX - 4000, player.posY - 8000, false).setDirection(0);
                        player.health += Renderable.itemValues[4];
                        break;
                    case 5:
                        spawn(31, 37, player.posX - 4000, player.posY - 8000, false).setDirection(0);
                        player.health += Renderable.itemValues[5];
                        break;
                    case 6:
                        spawn(31, 38, player.posX - 4000, player.posY - 8000, false).setDirection(0);
                        player.health = maxHealth;
                        break;
                    case 7:
                        spawn(31, 39, player.posX - 4000, player.posY - 8000, false).setDirection(0);
                        player.flag += Renderable.itemValues[7];
                        break;
                    case 8:
                        spawn(31, 40, player.posX - 4000, player.posY - 8000, false).setDirection(0);
                        player.flag += Renderable.itemValues[8];
                        break;
                    case 9:
                        spawn(31, 41, player.posX - 4000, player.posY - 8000, false).setDirection(0);
                        player.flag += Renderable.itemValues[9];
                        break;
                    case 10:
                        spawn(31, 42, player.posX - 4000, player.posY - 8000, false).setDirection(0);
                        player.flag = maxMagic;
                        break;
                    default:
                        break;
                    // These cases sit after default, which Java allows. Each trio shares one score
                    // value and one popup.
                    case 18:
                    case 24:
                    case 27:
                        money += 30;
                        Game.updateScore(money);
                        spawn(47, 30, false, 0, 0);
                        break;
                    case 19:
                    case 23:
                    case 26:
                        money += 10;
                        Game.updateScore(money);
                        spawn(47, 31, false, 0, 0);
                        break;
                    case 20:
                    case 22:
                    case 25:
                        money += 5;
                        Game.updateScore(money);
                        spawn(47, 29, false, 0, 0);
                        break;
                }
                // Both meters are clamped after any pickup, so a pickup never leaves them over
                // their maxima.
                if (player.flag > maxMagic) {
                    player.flag = maxMagic;
                }
                if (player.health > maxHealth) {
                    player.health = maxHealth;
                }
                if (child != null && child.slot != -1) {
                    Game.releaseSlot(child.slot);
                }
                Game.releaseSlot(slot);
                deactivate();
                // A collected object returns here and never reaches stepPhysics.
                return;
        }

       // States 29-31 and objects placed with a flag (cell > 0, params[0] > 0) never advance their
       // followUp.
       if (state != 29 && state != 30) {
          if (this.state == 31) {
             return;
          }
          if (this.cell > 0 && this.params[0] > 0) {
             return;
          }
          stepPhysics();
       }
    }

    /**
     * param is four nibbles, read from the lowest up. They are: an item id, then counts of state
     * 22, 23 and 24 drops. For example, 0x1234 gives one item of state 3, three drops of 22, two
     * of 23 and one of 24. An id of 0 spawns no item.
     */
    private void spawnCrateDrops(int param) {
        int itemId = param & 0xF;
        int smallCoins = (param >> 4) & 0xF;
        int mediumCoins = (param >> 8) & 0xF;
        int largeCoins = (param >> 12) & 0xF;

        int i;

        for (i = 0; i < smallCoins; i++) {
            spawn(47, 22, false, 0, -6400);
            Actor.dropCount++;
        }

        for (i = 0; i < mediumCoins; i++) {
            spawn(47, 23, false, 0, -6400);
            Actor.dropCount++;
        }

        for (i = 0; i < largeCoins; i++) {
            spawn(47, 24, false, 0, -6400);
            Actor.dropCount++;
        }

        if (itemId != 0) {
            spawn(47, itemId - 1, false, 0, -256);
        }
    }

    private void spawnRandomDrops() {
        Random random = new Random();
        int dropParam = 4;
        if (kind == 21) {
            dropParam = 6;
        }

        // The layout matches spawnCrateDrops, read from params[4], or params[6] for kind 21.
        int itemId = params[dropParam] & 0xF;
        int smallCoins = (params[dropParam] >> 4) & 0xF;
        int mediumCoins = (params[dropParam] >> 8) & 0xF;
        int largeCoins = (params[dropParam] >> 12) & 0xF;
        // Both ratios run from 0 to 20 and are always computed. maxHealth and maxMagic must
        // therefore be non-zero even when their ratio goes unused.
        int hpRatio = player.health * 20 / maxHealth;
        int mpRatio = player.flag * 20 / maxMagic;
        int chance = 0;

        // Item ids 1-3 weigh the HP meter, and higher ids weigh the MP meter.
        if (itemId <= 3) {
            chance = hpRatio;
        } else {
            chance = mpRatio;
        }

        if (itemId != 0) {
            // Clearing the sign bit keeps the roll in 0..19. Odds fall as the meter fills: above 8
            // gives 1/20, above 6 gives 3/20, above 4 gives 8/20, above 2 gives 9/20, and
            // otherwise 10/20. For example, 30 of 100 HP gives a ratio of 6, which means 40%.
            if (chance > 8) {
                if (19 <= ((random.nextInt() << 1) >>> 1) % 20) {
                    spawn(47, itemId - 1, false, 0, -10240);
                }
            } else if (chance > 6) {
                if (17 <= ((random.nextInt() << 1) >>> 1) % 20) {
                    spawn(47, itemId - 1, false, 0, -10240);
                }
            } else if (chance > 4) {
                if (12 <= ((random.nextInt() << 1) >>> 1) % 20) {
                    spawn(47, itemId - 1, false, 0, -10240);
                }
            } else if (chance > 2) {
                if (11 <= ((random.nextInt() << 1) >>> 1) % 20) {
                    spawn(47, itemId - 1, false, 0, -10240);
                }
            } else if (10 <= ((random.nextInt() << 1) >>> 1) % 20) {
                spawn(47, itemId - 1, false, 0, -10240);
            }
        }

        for (int j = 0; j < smallCoins; j++) {
            spawn(47, 22, false, 0, -10240);
            Actor.dropCount++;
        }

        for (int j = 0; j < mediumCoins; j++) {
            spawn(47, 23, false, 0, -10240);
            Actor.dropCount++;
        }

        for (int j = 0; j < largeCoins; j++) {
            spawn(47, 24, false, 0, -10240);
            Actor.dropCount++;
        }

    }

    /**
     * This deducts the price whenever it returns true for items 35-39. Other items are free and
     * always pass.
     */
    private static boolean payForSpecial() {
        switch (Game.selectedSpecial) {
            case 35:
                if (player.flag < 70) {
                    return false;
                } else {
                    player.flag -= 70;
                    break;
                }
            case 36:
                if (player.flag < 85) {
                    return false;
                } else {
                    player.flag -= 85;
                    break;
                }
            case 37:
                if (player.flag < 150) {
                    return false;
                } else {
                    player.flag -= 150;
                    break;
                }
            case 38:
                if (player.flag < 170) {
                    return false;
                } else {
                    player.flag -= 170;
                    break;
                }
            case 39:
                if (player.flag < 195) {
                    return false;
                } else {
                    player.flag -= 195;
                    break;
                }
            default:
                break;
        }

        return true;
    }

    private void updateNpc() {
        loadBox(2, scratch);
        // With params[0] > 0, the object switches to state params[0] while the player overlaps. It
        // goes back to 0 only after the player leaves and actionReady is set.
        if (params[0] > 0) {
            if (state == 0) {
                if (player.overlapsBox(scratch)) {
                    changeState(params[0], true);
                    return;
                }
            } else if (!player.overlapsBox(scratch) && actionReady) {
                changeState(0, true);
                return;
            }
        } else {
            // A dialog opens only from state 1 and when no other dialog or pending id is queued.
            if (player.overlapsBox(scratch) && state != 0 && state == 1 && !Game.dialogActive && Game.pendingId == -1 && Game.pendingParam == -1) {
                if ((player.bits & 1) == 0) {
                    player.restoreState(18);
                } else {
                    player.restoreState(0);
                }

                Game.triggerArmed = false;
                Game.dialogActive = true;
                changeState(0, true);
                Game.sceneActor = this;
                Game.pendingParam = params[2];
                Game.pendingId = params[1];
            }

            // The dialog just set dialogActive, so removal waits until a later call after the
            // dialog closes.
            if (state == 0 && !Game.dialogActive && slot != -1 && cell >= 0) {
                Game.objectFlags[cell] |= 0x400;
                Game.releaseSlot(slot);
                deactivate();
            }
        }
    }

    /**
     * States 2-5 step down to 0-3. Each actor stays registered in roomEdges[action] only if it is
     * on the expected side of the player, and is removed otherwise. action must be 0..3, because
     * roomEdges has four slots.
     */
    private void initZone() {
        if (state == 2) {
            restoreState(0);
            if (player != null && posX <= player.posX) {
                roomEdges[action] = this;
            } else {
                Game.releaseSlot(slot);
                deactivate();
            }
        } else if (state == 3) {
            restoreState(1);
            if (player != null && posX >= player.posX) {
                roomEdges[action] = this;
            } else {
                Game.releaseSlot(slot);
                deactivate();
            }
        } else if (state == 4) {
            restoreState(2);
            if (player != null && posY <= player.posY) {
                roomEdges[action] = this;
            } else {
                Game.releaseSlot(slot);
                deactivate();
            }
        } else if (state == 5) {
            restoreState(3);
            if (player != null && posY >= player.posY) {
                roomEdges[action] = this;
            } else {
                Game.releaseSlot(slot);
                deactivate();
            }
        } else if (state == 0) {
            restoreState(4);
        } else if (state == 8) {
            restoreState(5);
        }
    }

    private void updateZone() {
        if (Game.transitioning || player.action == 42 || onLift) {
            return;
        }

        switch (action) {
            case 0:     // left zone
                // Entry needs the player past the edge and within 32768 (128 units) on the other
                // axis. Otherwise the first actor seen claims the empty slot.
                if (player.posX < posX && Math.abs(player.posY - posY) < 32768) {
                    enterLocation();
                } else if (roomEdges[0] == null) {
                    roomEdges[0] = this;
                }
                break;
            case 1:     // top zone
                if (player.posY < posY && Math.abs(player.posX - posX) < 32768) {
                    enterLocation();
                } else if (roomEdges[1] == null) {
                    roomEdges[1] = this;
                }
                break;
            case 2:     // right zone
                if (player.posX > posX && Math.abs(player.posY - posY) < 32768) {
                    enterLocation();
                } else if (roomEdges[2] == null) {
                    roomEdges[2] = this;
                }
                break;
            case 3:     // bottom zone
                if (player.posY > posY && Math.abs(player.posX - posX) < 32768) {
                    enterLocation();
                } else if (roomEdges[3] == null) {
                    roomEdges[3] = this;
                }
                break;
            case 4:
                loadBox(0, scratch);
                if (player.overlapsBox(scratch)) {
                    Game.changeMode(6);
                    // The checkpoint only moves forward.
                    if (params[1] > Game.maxLevel) {
                        Game.pendingLevel = params[1];
                        Game.maxLevel = params[1];
                    }
                }
                break;
            case 5:
                loadBox(2, scratch);
                if (player.overlapsBox(scratch) && Game.isKeyPressed(1048576) && !Game.dialogActive && player.action == 0) {
                    Game.prepareMenu();
                    entryCell = cell;
                    player.restoreState(0);
                    Game.changeMode(10);
                }
                break;
        }
    }

    private void initArenaSwitch() {
        if (state == 0) {
            // Once the bit params[5] is recorded for this level, the switch is gone for good.
            int mask = 1 << this.params[5];
            if ((Game.levelBits[Game.currentLevel] & mask) != 0) {
                if (slot != -1 && cell >= 0) {
                    Game.objectFlags[cell] |= 0x400;
                    Game.releaseSlot(slot);
                    deactivate();
                }
            } else {
                // Resetting killCount starts the kill count that tryOpenGate compares with
                // params[4].
                killCount = 0;
                Game.objectFlags[cell] |= 0x10;
                Actor gate = null;

                // Either gate may be unloaded. It is then loaded, and its cell is marked with
                // 0x10.
                int targetIndex = Game.findActorIndex(params[0]);
                if (targetIndex == -1) {
                    gate = Game.loadActor(params[0], true);
                    Game.objectFlags[gate.cell] |= 0x10;
                } else {
                    gate = Game.actors[targetIndex];
                }

                if (gate.state == 0) {
                    gate.changeState(6, true);
                }

                targetIndex = Game.findActorIndex(params[1]);
                if (targetIndex == -1) {
                    gate = Game.loadActor(params[1], true);
                    Game.objectFlags[gate.cell] |= 0x10;
                } else {
                    gate = Game.actors[targetIndex];
                }

                if (gate.state == 0) {
                    gate.changeState(3, true);
                }
            }
        }
    }

    private void tryOpenGate() {
        if (state == 0) {
            int mask = 1 << this.params[5];
            if ((Game.levelBits[Game.currentLevel] & mask) == 0) {
                boolean open = false;

                // params[2] of 0 opens the gates on the timer. Otherwise they open when the actor
                // at params[3] runs out of health, and only an index above 0 from findActorIndex
                // is accepted: -1 is not found, and slot 0 always holds the player.
                if (this.params[2] == 0) {
                    if (Actor.killCount >= this.params[4]) {
                        open = true;
                    }

                } else {
                    int targetIndex;
                    if (this.child == null) {
                        targetIndex = Game.findActorIndex(this.params[3]);
                        if (targetIndex > 0) {
                            this.child = Game.actors[targetIndex];
                        }
                    }

                    if (this.child != null && this.child.health <= 0) {
                        open = true;
                        this.child = null;
                    }
                }

                if (open) {
                    int targetIndex = Game.findActorIndex(this.params[0]);
                    Actor targetActor = Game.actors[targetIndex];
                    // Each gate reacts only from the states listed. Other states are left as they
                    // are.
                    if (targetActor.state == 4 || targetActor.state == 6) {
                        targetActor.changeState(5, true);
                    }

                    targetIndex = Game.findActorIndex(this.params[1]);
                    targetActor = Game.actors[targetIndex];
                    if (targetActor.state == 1 || targetActor.state == 3) {
                        targetActor.changeState(2, true);
                    }

                    if (this.slot != -1 && this.cell >= 0) {
                        if ((Game.currentLevel == 2 || Game.currentLevel == 8) && this.params[2] == 1) {
                            Game.eventPending = true;
                            Game.eventTextId = 1;
                            Game.pendingLevel = 1;
                        }

                        // Recording the bit keeps initArenaSwitch from arming this switch again on this
                        // level.
                        Game.levelBits[Game.currentLevel] |= 1 << this.params[5];
                        Game.objectFlags[cell] |= 0x400;
                        Game.releaseSlot(slot);
                        Actor.killCount = -1;
                        deactivate();
                    }
                }
            }
        }
    }

    private void initExit() {
        // States 0 and 1 swap to actions 1 and 0, and only these two mark the cell with 0x10.
        if (this.state == 0) {
            this.action = 1;
            Game.objectFlags[this.cell] |= 0x10;
        } else if (this.state == 1) {
            this.action = 0;
            Game.objectFlags[this.cell] |= 0x10;
        } else if (this.state == 2) {
            this.action = 2;
        } else if (this.state == 3) {
            this.action = 3;
        }

    }


	private void runCommand() {
        loadBox(2, scratch);

		switch (action) {
			case 1:

				if (params[1] == 4) {
					if ((Game.levelBits[Game.currentLevel] & 1 << params[5]) != 0) {
						return;
					}
					// params[8] packs a map index and a bit as index * 100 + bit. For example, 305
					// tests bit 5 of Game.levelBits[3].
					if (!player.overlapsBox(scratch) || (Game.levelBits[params[8] / 100] & 1 << params[8] % 100) == 0) {
						return;
					}
					health = -1;
				}

				if (params[1] == 2 && (Game.levelBits[Game.currentLevel] & 1 << params[5]) == 0) {
					if (Game.currentLevel == 0) {
						int i = Game.findActorIndex(params[0]);
						if (i == -1) {
							return;
						}
						// The player's health is compared against half of maxHealth.
						if (Game.actors[i] == player && player.health <= maxHealth >> 1) {
							int j = Game.findActorIndex(params[7]);
							if (j == -1) {
								return;
							}
							Actor actor = Game.actors[j];
							actor.health = -1;
							actor.flag = 1;
							actor.releaseChildren();
							actor.setState(1);
							posX = actor.posX;
							posY = actor.posY;
							health = -1;
						}
					}

					if (health != -1) {
						int i = Game.findActorIndex(params[7]);
						if (i == -1) {
							return;
						}
						Actor actor = Game.actors[i];
						if (actor.health > 0) {
							if (actor.flag == 0) {
								actor.flag = 1;
							}
							return;
						}
						actor.health = -1;
						posX = actor.posX;
						posY = actor.posY;
						health = -1;
					}
				}

			// Both pendingId and pendingParam must be -1, so a new command starts only when none is
			// pending.
			if (!Game.dialogActive && (player.overlapsBox(scratch) || health == -1) && (Game.levelBits[Game.currentLevel] & 1 << params[5]) == 0
						&& Game.pendingId == -1 && Game.pendingParam == -1) {
					Game.triggerArmed = false;
					Game.pendingId = params[2];
					Game.pendingParam = params[3];

					if (params[1] == 1) {
						Game.sceneEventTicks = 0;
						Game.sceneEvent = 4;
						Game.sceneEventEnd = 1;
					}
					if (params[1] == 6) {
						Game.sceneEventTicks = 0;
						Game.sceneEvent = 8;
						Game.sceneEventEnd = 1;
					}

					if (Game.sceneActor != null && Game.sceneActor != this && Game.sceneActor.slot != -1) {
						Game.sceneActor.sceneTrack = -1;
						if (Game.sceneActor.slot == -1) {
							Game.sceneActor = null;
						} else Game.releaseSlot(Game.sceneActor.slot);
					}

					Game.needsRefresh = true;

					Game.sceneActor = this;
					if (params[0] != -1) {
						int i = Game.findActorIndex(params[0]);
						Actor actor;
						if (i == -1)
							actor = Game.loadActor(params[0], true);
						else actor = Game.actors[i];
						if (actor == player)
							;
						else actor.health = -1;
					}
					// Setting this bit in the current map entry keeps the command from firing
					// again, since the checks above require it clear.
					if (params[5] > 0)
						Game.levelBits[Game.currentLevel] |= 1 << params[5];

					if (params[6] > 1) {
						// storyProgress is only ever raised here. hitCount follows the new value.
						if (params[6] > Game.storyProgress) {
							Game.hitCount = params[6];
							Game.storyProgress = params[6];
							if (Game.currentLevel == 7 && params[6] == 8)
								Game.sceneEvent = 80;
						}
					}

				}

				break;
			case 0:
				if (params[1] == 4) {
					if ((Game.levelBits[Game.currentLevel] & 1 << params[5]) != 0) {
						return;
					}
					if (!player.overlapsBox(scratch) || (Game.levelBits[params[8] / 100] & 1 << params[8] % 100) == 0) {
						return;
					}
					health = -1;
				} else if (params[1] == 2 && (Game.levelBits[Game.currentLevel] & 1 << params[5]) == 0) {
					if (health != -2) {
						int i;
						if ((i = Game.findActorIndex(params[7])) == -1)
							return;
						Actor actor = Game.actors[i];
						if (actor.health > 0) {
							if (actor.flag == 0)
								actor.flag = 1;
							return;
						}
						health = -2;
						actor.health = -1;
						actor.flag = 1;
						actor.setState(1);
						posX = actor.posX;
						posY = actor.posY;
						Game.sceneEvent = 0;
						player.action = 34;
						return;
					} else {
						if (attackFx.actionReady && attackFx.state == 12 && Game.currentLevel == 9)
							health = -1;
					}
				}
				// && binds tighter than ||, so this fires either when the command is already
				// released (health == -1) with no pending id and no dialog open, or when the player
				// overlaps and the params[5] bit is still clear.
				if (health == -1 && Game.pendingId == -1 && !Game.dialogActive
						|| player.overlapsBox(scratch) && (Game.levelBits[Game.currentLevel] & 1 << params[5]) == 0) {

					if (specialMode != 0) {
						specialMode = 0;
						Game.flashActive = false;
						player.restoreState(0);
					}

					if (Game.sceneActor != null && Game.sceneActor != this && Game.sceneActor.slot != -1) {
						Game.sceneActor.sceneTrack = -1;
						Game.releaseSlot(Game.sceneActor.slot);
					}
					Game.sceneGroup = params[4];
					Game.sceneCell = cell;
					Game.sceneActor = this;
					Game.sceneTick = -1;
					Game.dialogActive = true;

					if (params[0] != -1) {
						int i = Game.findActorIndex(params[0]);
						Actor actor;
						if (i == -1)
							actor = Game.loadActor(params[0], true);
						else actor = Game.actors[i];
						if (actor != player)
							actor.health = -1;
						Game.pendingId = -1;
						Game.needsRefresh = true;
					}
					if (params[5] >= 0)
						Game.levelBits[Game.currentLevel] |= 1 << params[5];
					health = 0;

					if (params[6] > 1)
						if (params[6] > Game.storyProgress) {
							Game.hitCount = params[6];
							Game.storyProgress = params[6];
							return;
						}
				}
				break;
			case 2:
				spawnRate = params[6];
				break;
			case 3:
				loadBox(2, scratch);
				if (player.overlapsBox(scratch)) {
					if (params[1] == 0) {
						Game.musicMode = 0;
						Game.zoneTrack = params[2];
					} else if (params[1] == 1 && (Game.levelBits[Game.currentLevel] & 1 << params[5]) == 0) {
						Game.musicMode = 0;
						// The offset is params[2] - 321. For example, 400 gives 79.
						Game.zoneTrack = params[2] - 355 + 34;
						Game.levelBits[Game.currentLevel] |= 1 << params[5];
					}
				} else if (Game.musicMode < Game.levelTrack)
					Game.musicMode = Game.levelTrack;
				break;
		}
	}

	private void enterLocation() {
		player.homeX = player.posX;
		inMenu = false;
		hitsToKnockdown = 3;
		Actor warp;
		int idx = Game.findActorIndex(params[0]);

		if (idx == -1) {
			warp = Game.loadActor(params[0], true);
		} else {
			warp = Game.actors[idx];
			roomEdges[warp.action] = warp;
		}
		if (warp.action == -1) {
			player.posX = warp.posX;
			if (warp.state == 2)
				player.posX += 8 << 8;
			else if (warp.state == 3)
				player.posX -= 8 << 8;

			player.posY = warp.posY;
		} else {
			player.posX = roomEdges[warp.action].posX;
			player.posY = roomEdges[warp.action].posY;
			if (warp.action == 0)
				player.posX += 8 << 8;
			else if (warp.action == 2)
				player.posX -= 8 << 8;
		}


		int m = Game.firstActor;

		// The list is walked through Game.nextActor starting at Game.firstActor and ends at a negative
		// index. The next index is read before the current actor may be removed or deactivated, so
		// removal does not cut the walk short.
		while (m >= 0) {
			Actor other = Game.actors[m];
			m = Game.nextActor[m];
			if (other.cell < 0 && other != altEffect && other != anchor && other != focusTarget) {
				Game.releaseSlot(other.slot);
				other.deactivate();
				continue;
			}
			if (other.cell > 0 && (Game.objectFlags[other.cell] & 16) != 0) {
				if (other.kind >= 10 && other.kind <= 25 || other.kind == 45)
					Game.objectFlags[other.cell] = clearFlag(16, Game.objectFlags[other.cell]);
				if (other.kind == 39) {
					if (other.child != null)
						other.child = null;
				} else {
					Game.releaseSlot(other.slot);
					other.deactivate();
				}
			} else if (other.cell > 0 && (Game.objectFlags[other.cell] & 2048) != 0)
				Game.objectFlags[other.cell] = clearFlag(2048, Game.objectFlags[other.cell]);
			else if (other.kind == 6 && other.state >= 2 && other.state <= 5 && warp != other) {
				Game.releaseSlot(other.slot);
				other.deactivate();
			}
		}

		// Flag index 0 is skipped.
		for (int i = 1; i < Game.flagCount; i++) {
			if ((Game.objectFlags[i] & 16) != 0)
				Game.objectFlags[i] = clearFlag(16, Game.objectFlags[i]);
		}

		Game.redraw = true;
		Game.musicMode = Game.levelTrack;

		player.flags = 0;
		player.child = null;

		// Only the slot of the warp actor survives the location change.
		for (int i = 0; i < Actor.roomEdges.length; i++)
			if (i != warp.action)
				Actor.roomEdges[i] = null;

		Game.refresh(false);

		for (int i = 0; i < 1; i++)
			trail[i][0] = 0;

	}

	private static void warpTo(int id) {
		// Maps a sign-extended byte back to 0..255. For example, -1 becomes 255.
		if (id < 0)
			id += 256;
		Actor warp;
		int idx = Game.findActorIndex(id);
		if (idx == -1) {
			warp = Game.loadActor(id, true);
		} else warp = Game.actors[idx];
		player.posX = warp.posX;
		player.posY = warp.posY;
		Game.redraw = true;
		Game.refresh(false);
		for (int i = 0; i < 1; i++)
			trail[i][0] = 0;
	}
			public final int[] getVisibleBounds() {
				loadBox(2, scratch);

				if (scratch[0] == scratch[2] && scratch[1] == scratch[3])
					return null;

				// The view is 240 wide and 320 tall from (cameraX, cameraY). The result is {x,
				// y, width, height} relative to that origin, or null when the rectangle is empty
				// or lies outside the view.
				int x2 = Game.cameraX + Game.VIEW_W;
				int y2 = Game.cameraY + Game.VIEW_H;
				if (scratch[0] < x2 && scratch[1] < y2 && scratch[2] > Game.cameraX && scratch[3] > Game.cameraY) {
					int vp[] = new int[4];

					vp[0] = Math.max(Game.cameraX, scratch[0]);
					vp[1] = Math.max(Game.cameraY, scratch[1]);
					vp[2] = Math.min(x2, scratch[2]);
					vp[3] = Math.min(y2, scratch[3]);

					vp[2] -= vp[0];
					vp[3] -= vp[1];

					vp[0] = (vp[0] == Game.cameraX) ? 0 : vp[0] - Game.cameraX;
					vp[1] = (vp[1] == Game.cameraY) ? 0 : vp[1] - Game.cameraY;
					return vp;
				}
				return null;
			}
	private void stepToward(int targetX, int targetY, int speed) {
		int targetVelX = 0, targetVelY = 0;

		// When no acceleration is stored yet, it is taken once from the current per-step changes
		// accelX and turnRate. Later calls reuse rampX and rampY.
		if (rampX == 0 && rampY == 0) {
			rampX = accelX;
			rampY = turnRate;
		}
		boolean xMajor;
		int majorGap;
		// The longer axis moves at full speed, the other one proportionally
		if (Math.abs(targetX - posX) > Math.abs(targetY - posY)) {
			xMajor = true;
			majorGap = posX - targetX;
		} else {
			xMajor = false;
			majorGap = targetY - posY;
		}

		if (xMajor)
			targetVelX = Math.abs(speed);
		else targetVelY = Math.abs(speed);

		try {
			if (xMajor) {
				if (targetY - posY == 0) {
					targetVelY = 0;
				} else if (majorGap / targetVelX != 0) {
					// Minor-axis speed is scaled so both axes arrive together, in 8.8 fixed point.
					// For example, an x gap of 100, a y gap of 50 and a speed of 10 give majorGap = -100, a
					// divisor of -2560, and 12800 / -2560 = -5, so targetVelY is 5. A speed of zero
					// makes majorGap / targetVelX throw ArithmeticException, which the empty catch absorbs.
					targetVelY = Math.abs(((targetY - posY) << 8) / ((majorGap << 8) / targetVelX));
				} else targetVelY = Math.abs(targetY - posY);
			} else {
				if (targetX - posX == 0) {
					velX = 0;
				} else if (majorGap / targetVelY != 0) {
					targetVelX = Math.abs(((targetX - posX) << 8) / ((majorGap << 8) / targetVelY));
				} else targetVelX = Math.abs(targetX - posX);
			}
		} catch (Exception exception) {
		}

		if (posX > targetX)
			targetVelX = -targetVelX;

		if (posY > targetY)
			targetVelY = -targetVelY;

		// velX ramps toward targetVelX by |rampX| per call and snaps to targetVelX instead of overshooting.
		// accelX holds the step just applied.
		if (velX > targetVelX) {
			accelX = -Math.abs(rampX);
			if (velX + accelX < targetVelX) {
				velX = targetVelX;
				accelX = 0;
			}
		} else if (velX < targetVelX) {
			accelX = Math.abs(rampX);
			if (velX + accelX > targetVelX) {
				velX = targetVelX;
				accelX = 0;
			}
		} else {
			accelX = 0;
		}

		if (velY > targetVelY) {
			turnRate = -Math.abs(rampY);
			if (velY + turnRate < targetVelY) {
				velY = targetVelY;
				turnRate = 0;
			}
		} else if (velY < targetVelY) {
			turnRate = Math.abs(rampY);
			if (velY + turnRate > targetVelY) {
				velY = targetVelY;
				turnRate = 0;
			}
		} else {
			turnRate = 0;
		}

		if (Math.abs(velX) > speed) {
			if (velX > 0) {
				velX = speed;
			} else {
				velX = -speed;
			}
		}

		if (Math.abs(velY) <= speed) {
			return;
		}

		if (velY > 0)
			velY = speed;
		else velY = -speed;
	}

	final void followTrack() {
		// Each keyframe is 8 bytes. Byte 0 is the unsigned tick, byte 1 is the next animation,
		// bytes 3-4 and 5-6 are passed to toCoord for x and y, and byte 7 holds flags.
		byte[] data = Game.sceneTracks[Game.sceneGroup][sceneTrack];

		int frameCount = data.length / 8;

		while (true) {
			int o = keyIndex * 8;
		keyFlags = data[o + 7];

			if (Game.sceneTick == (data[o + 0] & 0xff)) {
				// Keyframe effects are applied only on every third sceneFrames value.
				if (Game.sceneFrames % 3 != 0)
					break;

				short sx = Game.toCoord(data[o + 3], data[o + 3 + 1]);
				short sy = Game.toCoord(data[o + 5], data[o + 5 + 1]);
				// Positions are stored as fixed point with 8 fractional bits.
				posX = sx << 8;
				posY = sy << 8;
				int nextAnim = data[o + 1] & 0xff;
				facingLeft = (keyFlags & 1) != 0;

				if (kind == 7 && (keyFlags & 8) != 0) {
					Game.viewLimit = 320;
				}
				else if(kind == 7)
					Game.viewLimit = 80;
				changeState(nextAnim, false);

				if (this == Game.sceneActor) {
					if (state == 5) {
						Game.sceneEvent = 2;
						Game.sceneEventTicks = 0;
						Game.sceneEventEnd = data[o + 0 + 8] & 0xff;
					} else if (state == 4) {
						Game.sceneEvent = 1;
						Game.sceneEventTicks = 0;
						Game.sceneEventEnd = data[o + 0 + 8] & 0xff;
					} else if (state == 6) {
						Game.sceneEvent = 3;
						Game.sceneEventTicks = 0;
						if (o + 0 + 8 >= data.length)
							Game.sceneEventEnd = 1;
						else
							Game.sceneEventEnd = data[o + 0 + 8] & 0xff;
					}
					else if (state == 7) {
						Game.sceneEvent = 7;
						Game.sceneEventTicks = 0;
						Game.sceneEventEnd = data[o + 0 + 8] & 0xff;
					} else if (state == 9) {
						Game.sceneEvent = 6;
						Game.sceneEventTicks = 0;
						Game.sceneEventEnd = data[o + 0 + 8] & 0xff;
					} else if (state == 8) {
						Game.sceneEvent = 5;
						Game.sceneEventTicks = 0;
						Game.sceneEventEnd = data[o + 0 + 8] & 0xff;
					}
				}
				break;
			} else if (Game.sceneTick > (data[data.length - 8 + 0] & 0xff)
					|| Game.sceneTick > (data[o + 0] & 0xff) && Game.sceneTick < (data[o + 0 + 8] & 0xff)) {
				break;
			} else if (Game.sceneTick < (data[o + 0] & 0xff)) {
				keyIndex--;
				// keyIndex is kept at or above 0. Returning here skips interpolation and
				// stepPhysics.
				if (keyIndex < 0) {
					keyIndex = 0;
					return;
				}
				continue;
			} else if (Game.sceneTick >= (data[o + 0 + 8] & 0xff)) {
				keyIndex++;
				continue;
			}
		}

		// Interpolate the position between this keyframe and the next one
		if ((Game.objectFlags[cell] & 64) != 0)
			if (keyIndex < frameCount - 1) {
				int i = keyIndex * 8;
				short sx1 = Game.toCoord(data[i + 3], data[i + 3 + 1]);
				short sy1 = Game.toCoord(data[i + 5], data[i + 5 + 1]);
				int o2 = i + 8;
				short sx2 = Game.toCoord(data[o2 + 3], data[o2 + 3 + 1]);
				short sy2 = Game.toCoord(data[o2 + 5], data[o2 + 5 + 1]);
				// Keyframe ticks are compared against Game.sceneFrames scaled by 3. For example,
				// keyframes at 10 and 14 give len 12, and a sceneFrames of 33 gives numer 3, so the
				// position is a quarter of the way from (sx1, sy1) to (sx2, sy2).
				int delta = (data[i + 0 + 8] & 0xff) - (data[i + 0] & 0xff);
				int len = delta * 3;
				int numer = Game.sceneFrames - (data[i + 0] & 0xff) * 3;
				posX = (sx1 + (sx2 - sx1) * numer / len) << 8;
				posY = (sy1 + (sy2 - sy1) * numer / len) << 8;

			}
		stepPhysics();
	}


    /** Spawn point in 8.8 units: box 2 stays anchored here while the actor moves. */
    int startX;
    int startY;
    /** Paints left before a pose set by {@link #setPose} ends. */
    int poseTicks;

    /** Row tables {action, animation, follow-up row, flags} of the player: kind 1 and kind 30. */
    static int[] moveTable, hitTable;

    /**
     * Runs one frame of this actor's behaviour, chosen by kind. The player runs its input and
     * row logic; the methods that need motion end with {@link #stepPhysics()} themselves.
     */
    public void update() {
        if (slot == -1) {
            return;
        }
        if (this == player) {
            updatePlayer();
            if (kind == 30) {
                updateForms();
            }
            return;
        }
        if (poseTicks > 0 && --poseTicks == 0) {
            drawMode = 0;
        }
        switch (kind) {
            case 2: checkDoorTrigger(); break;
            case 3: updateNpc(); break;
            case 4: tryOpenGate(); break;
            case 5: updateOverlay(); break;
            case 6: case 44: case 46: updateZone(); break;
            case 8: runCommand(); break;
            case 9: case 26: case 27: case 28: case 29: clampToView(); break;
            case 22: case 23: case 24: case 25: updateBoss(); break;
            case 30: updateForms(); break;
            case 31: case 32: updateEffect(); break;
            case 33: updateHazard(); break;
            case 34: updateSentry(); break;
            case 35: updateFallingRock(); break;
            case 36: updateFlameJet(); break;
            case 37: updatePlatform(); break;
            case 38: updateCrate(); break;
            case 39: handleUse(); break;
            case 40: updateGate(); break;
            case 41: updateLift(); break;
            case 47: updatePickup(); break;
            default:
                if (kind >= 10 && kind <= 21) {
                    updateAi();
                }
        }
    }

    /**
     * The kind's spawn-time set-up, run once kind, cell, state and params are in place: at the
     * end of {@link #spawn} and by Game's loader for level objects.
     */
    void init() {
        startX = posX;
        startY = posY;
        if (kind >= 10 && kind <= 21) {
            initEnemy();
        } else if (kind >= 22 && kind <= 25) {
            initBoss();
        } else if (kind == 47) {
            if (cell < 0) {
                initDrop();
            } else {
                initPickup();
            }
        } else if (kind == 6) {
            initZone();
        } else if (kind == 44) {
            initFlaggedExit();
        } else if (kind == 46) {
            initExit();
        } else if (kind == 4) {
            initArenaSwitch();
        } else if (kind == 38) {
            initCrate();
        } else if (kind == 37 || kind == 41) {
            homeX = posX;
            homeY = posY;
        } else if (kind == 30 && params != null && owner == null) {
            // the station's partner, frozen in animations 34 to 38 while the station runs
            owner = spawn(30, 36, facingLeft, 0, 0);
        }
    }

    /**
     * Writes box {@code which} (0 body, 1 attack, 2 zone) of the shown frame in whole world pixels
     * as {left, top, right, bottom}, mirrored for facingLeft and for the vertical flip. Box 2 is
     * anchored at the spawn point, so patrols keep fixed limits.
     */
    void loadBox(int which, short[] out) {
        int x = (which == 2 ? startX : posX) >> 8;
        int y = (which == 2 ? startY : posY) >> 8;
        short[] b = animSet == null ? null : animSet.box(spriteFrame, which);
        if (b == null) {
            out[0] = out[2] = (short) x;
            out[1] = out[3] = (short) y;
            return;
        }
        out[0] = (short) (facingLeft ? x - b[2] : x + b[0]);
        out[2] = (short) (facingLeft ? x - b[0] : x + b[2]);
        out[1] = (short) (dirty ? y - b[3] : y + b[1]);
        out[3] = (short) (dirty ? y - b[1] : y + b[3]);
    }

    /** Loads this actor's body box into frameBox and tests it against {@code box}. */
    boolean overlapsBox(short[] box) {
        loadBox(0, frameBox);
        return Game.boxesOverlap(frameBox, box);
    }

    /**
     * Plays animation {@code anim} from its first step and loads the start velocity it carries.
     * Without restart, asking for the animation already shown does nothing.
     */
    final void changeState(int anim, boolean restart) {
        if (!restart && anim == state) {
            return;
        }
        state = anim;
        animStep = 0;
        animTick = 0;
        actionReady = false;
        if (animSet != null) {
            int[] v = animSet.motion(anim);
            if (v != null) {
                velX = facingLeft ? -v[0] : v[0];
                velY = v[1];
                if (v.length > 2) {
                    accelX = v[2];
                    turnRate = v[3];
                }
            }
        }
        resetAnim();
    }

    /** Loads the frame and the length of step animStep of the current animation. */
    final void resetAnim() {
        if (animSet == null) {
            return;
        }
        spriteFrame = animSet.frame(state, animStep);
        animDuration = animSet.ticks(state, animStep) * 256 / animSet.speed;
        if (animDuration < 0) {
            // a step of negative ticks holds until something changes the state
            animTick = -1;
            animDuration = 0;
        }
    }

    /**
     * The animation step, run once per paint after the draw: the pulse of actionReady lasts until
     * the next paint, frameCounter counts steps, and the player's death pose holds.
     */
    final void stepAnimation() {
        if (this == player && action == 42 && actionReady) {
            return;
        }
        actionReady = false;
        if (animSet == null) {
            return;
        }
        if (animTick >= 0) {
            animTick++;
        }
        if (animTick < animDuration) {
            return;
        }
        animStep++;
        frameCounter++;
        if (animStep >= animSet.frameCounts[state]) {
            animStep = 0;
            actionReady = true;
        }
        animTick = 0;
        resetAnim();
    }

    /**
     * Seeds a fade over {@code n} paints of the flash frame of animation {@code anim}: direction
     * 1 counts down from n, so alpha rises; any other counts up from 1, so alpha falls.
     */
    final int fadeLength(int anim, int n, int dir) {
        fadeSteps = dir == 1 ? n : 1;
        return n;
    }

    /** The movement step: the player's air time, then the physics and collision step. */
    final void stepPhysics() {
        if (this == player) {
            airFrames = (bits & 1) != 0 ? 0 : airFrames + 1;
        }
        applyPhysics();
    }

    /**
     * Creates an actor of {@code kind} showing animation {@code state} at x, y (8.8 units) and
     * enters it into Game's list. It is never null: with the list full it has slot -1.
     */
    static Actor spawn(int kind, int state, int x, int y, boolean facingLeft) {
        return create(kind, -1, null, state, x, y, facingLeft);
    }

    /**
     * Builds an actor of {@code kind} for level cell {@code cell} (-1 for none) with its params,
     * enters it into Game's list, starts it in {@code state} and runs the kind's set-up.
     */
    static Actor create(int kind, int cell, short[] params, int state, int x, int y, boolean facingLeft) {
        Actor a = new Actor();
        a.kind = kind;
        a.cell = cell;
        a.params = params;
        a.animSet = Game.animSets[kind];
        a.animData = kind == 1 ? moveTable : kind == 30 ? hitTable : a.animSet != null ? a.animSet.rows : null;
        a.posX = x;
        a.posY = y;
        a.facingLeft = facingLeft;
        Game.addActor(a);
        a.enter(state);
        a.init();
        return a;
    }

    /** Starts in row {@code state} when that row plays the animation of the same number. */
    final void enter(int state) {
        if (animData != null && animData.length > state * 4 + 1 && animData[state * 4 + 1] == state) {
            restoreState(state);
        } else {
            changeState(state, true);
        }
    }

    /** Spawns {@code dx} ahead (mirrored by this actor's facing) and {@code dy} below this one. */
    Actor spawn(int kind, int state, boolean facingLeft, int dx, int dy) {
        Actor a = spawn(kind, state, posX + (this.facingLeft ? -dx : dx), posY + dy, false);
        a.facingLeft = facingLeft;
        return a;
    }

    /** Marks this actor out of play after Game released its slot. */
    final void deactivate() {
        slot = -1;
        for (int i = 0; i < roomEdges.length; i++) {
            if (roomEdges[i] == this) {
                roomEdges[i] = null;
            }
        }
        if (focusTarget == this) {
            focusTarget = null;
        }
    }

    final int clearFlag(int mask, int value) {
        return value & ~mask;
    }

    /** The HUD special icon's mode: plays animation {@code m} of Game.extra. */
    final void setMode(int m) {
        animData = animSet.rows;
        action = m;
        changeState(m, true);
    }

    /** Shows draw variant {@code mode} for {@code ticks} frames without changing the row. */
    final void setPose(int mode, int ticks) {
        drawMode = mode;
        poseTicks = ticks;
    }

    /**
     * Holds the caster in timed status {@code status} (0 is the only one the code applies):
     * drawMode above 2 stops the player's input and counts down every other frame.
     */
    final void applyStatus(int status, int ticks) {
        drawMode = ticks;
    }

    /** Companion stats for a combo code (0 to 8, and 100): defence * 1000 + attackPower. */
    static int[] lookupStats(int code) {
        return new int[] {lookupTable[code == 100 ? 9 : code]};
    }

}
