// One part of the Actor class: the per-frame physics and collision step.
// It moves the actor through the tile map and resolves its contact with other actors.
// Members used here, declared in other parts:
//   static Actor spawnActor(int kind, int variant, int x, int y, boolean flag)
//   public final void restoreState(int state)
//   public final void setState(int state)
//   final void setAnimState(int state, boolean flag)
//   private int takeDamage(int amount, int mode)
//   private int fireWeapon(int amount, int mode)
//   private void spawnParticles(int kind, int x, int y)
//   private void scheduleWaves(int wave)
//   void loadBox(int which, short[] box)
//   boolean overlapsBox(short[] box)
public final class Actor implements Renderable {
    int slot;
    int cell;
    int state;
    int childCount;
    int animFrame;
    int baseDelay = 12;
    int action;
    int[] values;
    short[] params;
    boolean flagged;
    boolean facingLeft;
    int counter;
    /**
     * Shared by every actor; it holds whichever box was loaded into it last, so each use reloads
     * it first.
     */
    static short[] scratch = new short[4];
    /**
     * Shared scratch box holding the other actor's box during contact tests.
     */
    static short[] frameBox = new short[4];
    static Actor player;
    static Actor focus;
    static Actor leader;
    static Actor attackFx;
    static Actor secondary;
    /**
     * Positions and velocities are in 1/256 pixel. Tile math shifts right by 8, then divides by 16
     * pixels per tile.
     */
    int posX;
    int posY;
    int velX;
    int velY;
    int accelX;
    int turnRate;
    Actor child;
    int kind;
    int spawnTimer;
    int flags;
    boolean actionReady;
    public int flags2;
    /**
     * Cleared at the start of each physics step, except bit 1024.
     */
    public int bits;
    static boolean toggle;
    public static int actionFlags;
    /**
     * In the physics step, hits on the player land only while this exceeds 13.
     */
    public static int cooldown = 100;
    public static int damageBonus;
    public static int anim;
    public static int attackCount;   // combo counter shown above hit enemies
    static int cooldownTimer;
    static int activeSlot;
    public static int cutscene;
    public int animStep2;
    public static int bossCell;
    public static EffectFactory font;
    public static int cooldownTicks;
    public int fireCooldown;
    public boolean flags4;
    boolean dying;
    boolean active = false;
    static int tick;
    int homeX;
    int homeY;
    static Actor focusTarget;        // combo counter overlay
    static int ceilB;
    static int ceilC;
    static int globalCounter;
    public static final int[] lookupTable;
    int flags3;

    /** Per-frame physics and collision step for this actor. */
    private void applyPhysics() {
        loadBox(0, scratch);
        // Gravity adds 768 only while velY is below 1792, so this step alone never raises it above
        // 2559. Actors with a nonzero turnRate skip it and get their vertical acceleration from
        // turnRate.
        if (!Game.frozen
                && (this.flags & 128) == 0 && (this.bits & 1) == 0
                && (this.flags2 & 2) != 0 && scratch[0] != scratch[2] && scratch[1] != scratch[3]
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
                        tiles[tileCount++] = Game.tileAt(col, row);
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
                        if ((idx + 3) % rowSpan * 3 == 0) {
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
                                // abs and abs2 are the shares of this frame's velocity, times 256,
                                // needed to cover the X and Y gaps. Example: adjX 512 and velX
                                // 1024 give (520<<8)/1024 = 130, about half the step.
                                int abs = Math.abs((adjX + stepCol * 8 << 8) / this.velX);
                                int abs2 = Math.abs((adjY + stepCol * 8 << 8) / this.velY);
                                // A gap pointing against the motion is handled here. The other
                                // axis' share sets where the landing tile is probed.
                                if (adjX > 0 && this.velX < 0 || adjX < 0 && this.velX > 0) {
                                    int reachX = abs2 * this.velX >> 8;
                                    tileBuf[0] = (byte) Game.tileAt(this.posX + reachX, this.posY + adjY + 8);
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
                                    int reachY = abs * this.velY >> 8;
                                    tileBuf[0] = (byte) Game.tileAt(this.posX + adjX + 8, this.posY + reachY);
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
                                if (abs >= abs2) {
                                    int reachX = abs2 * this.velX >> 8;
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
                                int reachY = abs * this.velY >> 8;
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
                                                // platform's params[0], and activeSlot copies its
                                                // slot.
                                                this.bits |= 32913;
                                                this.animStep2 = other.params[0];
                                                other.homeX = other.posX;
                                                activeSlot = other.slot;
                                            }
                                        } else if (other.kind == 41 && (this.bits & 65536) == 0) {
                                            this.bits |= 65681;
                                            bossCell = other.cell;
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
                                        } else if (other.kind == 41 && (this.bits & 65536) == 0) {
                                            this.bits |= 65681;
                                            bossCell = other.cell;
                                        } else {
                                            this.bits |= 32913;
                                            this.animStep2 = other.params[0];
                                            other.homeX = other.posX;
                                            activeSlot = other.slot;
                                        }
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
                    if (other.kind == 43 && other.state == 22 && this == player && cooldownTimer == 0) {
                        other.loadBox(2, frameBox);
                        // The box top is raised 10 pixels. Bit 8192 needs both the current box and
                        // the next box to overlap it.
                        frameBox[1] -= 10;
                        if (Game.boxesOverlap(frameBox, nextBox) && Game.boxesOverlap(scratch, frameBox)) {
                            this.bits |= 8192;
                        }
                    }
                    if (other.kind == 33 && other.state == 10 && this == player && cutscene != 1 && cooldownTimer == 0) {
                        other.loadBox(1, frameBox);
                        if (Game.boxesOverlap(frameBox, nextBox) && Game.boxesOverlap(scratch, frameBox)) {
                            this.bits |= 8192;
                            player.fireWeapon(other.params[1], 3);
                        }
                    }
                    if (other.kind == 36 && this == player && cutscene != 1 && cooldownTimer == 0) {
                        other.loadBox(1, frameBox);
                        if (Game.boxesOverlap(frameBox, nextBox) && player.action != 33 && player.action != 42 && player.action != 19) {
                            this.bits |= 8192;
                            player.fireWeapon(other.params[0], 3);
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
                    if (other.cell >= 0 && (Game.cellFlags[other.cell] & 128) != 0 && other.overlapsBox(nextBox)) {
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
                        attackFx = spawnActor(31, 6, other.posX, (frameBox[3] + frameBox[1]) << 7, false);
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
                    player.fireWeapon(this.animFrame, 0);
                    if (this.kind >= 10 && this.kind <= 18) {
                        this.flags4 = true;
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
                    player.fireWeapon(this.params[1], 0);
                }
                if (this.state == 21) {
                    setAnimState(22, true);
                }
            }
        } else if (this.kind == 35) {
            loadBox(1, scratch);
            if (player.overlapsBox(scratch)) {
                if (cooldown > 13 && (player.action != 33 && player.action != 42 && player.action != 19)) {
                    player.fireWeapon(this.params[0], 0);
                }
                if (this.state != 9) {
                    setAnimState(3, true);
                } else {
                    setAnimState(10, true);
                }
            }
        } else if (this.kind == 34 || this.kind == 37) {
            loadBox(1, scratch);
            if (player.overlapsBox(scratch) && cooldown > 13 && (player.action != 33 && player.action != 42 && player.action != 19)) {
                if (this.kind == 37) {
                    player.fireWeapon(this.params[1], 2);
                } else {
                    player.fireWeapon(this.params[0], 0);
                }
            }
        } else if ((this == focus || this == leader) && this.action == 1 || (this.kind == 31 && this.state >= 18 && this.state <= 20) || this == player) {
            loadBox(1, scratch);
            // An empty attack box is skipped, except for kind 31 and while cooldownTimer is 3.
            if (scratch[0] != scratch[2] || this.kind == 31 || cooldownTimer == 3) {
                int index = Game.firstActor;
                while (index >= 0) {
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
                        // Targets without children are skipped. An active target keeps taking
                        // contact even without overlap.
                        if (target.childCount > 0 && ((hit = target.overlapsBox(scratch)) || target.active)) {
                            if (hit && this == player && cutscene == 0) {
                                target.active = true;
                            }
                            if (frameBox[0] != frameBox[2] || target.active) {
                                if (this != focus && this != leader && this.kind != 31 && this != player) {
                                    target.takeDamage(damageBonus + this.animFrame, 1);
                                } else {
                                    try {
                                        // fireCooldown holds the last anim that touched this
                                        // target and is set after every contact, so one attack
                                        // anim damages a target only once. Active targets bypass
                                        // this while cooldownTimer is 0, or while it is 3 and
                                        // player.actionReady is set.
                                        if (target.fireCooldown != anim && cooldownTimer == 0 || target.active && cooldownTimer == 0 || target.active && cooldownTimer == 3 && player.actionReady) {
                                            toggle = true;
                                            if (target.active && cooldownTimer == 0) {
                                                // Active targets take a fixed 540 under anim 18 and
                                                // 340 otherwise. cooldownTimer 3 toggles active and
                                                // deals 0 damage. Any other hit uses
                                                // player.animFrame, replaced by 66 for anim 5 and 44
                                                // for anim 6.
                                                if (anim == 18) {
                                                    target.takeDamage(540, 1);
                                                } else {
                                                    target.takeDamage(340, 1);
                                                }
                                            } else if (cooldownTimer == 3) {
                                                target.active = !target.active;
                                                target.takeDamage(0, 1);
                                            } else {
                                                int power = player.animFrame;
                                                if (anim == 5) {
                                                    power = 66;
                                                } else if (anim == 6) {
                                                    power = 44;
                                                }
                                                target.takeDamage(power, 0);
                                            }
                                            spawnParticles(3, target.posX, (scratch[3] + scratch[1]) << 7);
                                            // Anims 17 and 18 do not extend the combo.
                                            // cooldownTicks resets to 30 on every hit.
                                            if (anim != 17 && anim != 18) {
                                                attackCount++;
                                            }
                                            cooldownTicks = 30;
                                            if (attackCount > 1) {
                                                // The label is 10 pixels wide per digit, so a count
                                                // of 12 is 20 pixels wide. Its right edge sits at
                                                // poolCount+ceilB, and both coordinates are shifted
                                                // into 1/256 pixel.
                                                int textWidth = new StringBuffer().append("").append(attackCount).toString().length() * 10;
                                                int labelX = Game.poolCount + ceilB - textWidth << 8;
                                                int labelY = Game.jumpTable + ceilC - 35 << 8;
                                                // The counter actor and the font effect are created
                                                // once and reused afterwards.
                                                if (focusTarget == null) {
                                                    focusTarget = spawnActor(31, 16, labelX, labelY, false);
                                                    focusTarget.setAnimState(16, true);
                                                } else {
                                                    focusTarget.posX = labelX;
                                                    focusTarget.posY = labelY;
                                                    focusTarget.setAnimState(16, true);
                                                }
                                            }
                                            if (font == null) {
                                                font = EffectFactory.create(attackCount, 3, 0, 0, 0, 0, false, false, false, false);
                                            } else {
                                                font.setValue(attackCount);
                                            }
                                        }
                                    } catch (Exception ex) {
                                    }
                                }
                            }
                            target.fireCooldown = anim;
                        }
                        continue;
                    }
                    if (target.kind == 33) {
                        if (target.overlapsBox(scratch)) {
                            // Kind 33 in states 1 to 3 takes two hits: the first spawns a child
                            // and counts up, the second plays anim 4 and resets the count.
                            if (target.state >= 1 && target.state <= 3) {
                                if (target.animStep2 == 0) {
                                    target.animStep2++;
                                    target.child = spawnActor(33, 5, target.posX, target.posY, false);
                                    continue;
                                }
                                target.setAnimState(4, true);
                                target.animStep2 = 0;
                                continue;
                            }
                            if (target.state == 18) {
                                target.setAnimState(17, true);
                                // The effect variant alternates between 6 and 7 with frame parity.
                                attackFx = spawnActor(31, 6 + (Game.frameCounter % 2), target.posX, (frameBox[3] + frameBox[1]) << 7, false);
                                attackFx.setAnimState(6 + (Game.frameCounter % 2), true);
                            }
                        }
                        continue;
                    }
                    if (target.kind == 34) {
                        if (target.overlapsBox(scratch)) {
                            if (target.animStep2 == 0) {
                                target.animStep2++;
                                target.setAnimState(5, true);
                            } else {
                                target.setAnimState(6, true);
                                target.animStep2 = 0;
                            }
                            attackFx = spawnActor(31, 6 + (Game.frameCounter % 2), target.posX, (frameBox[3] + frameBox[1]) << 7, false);
                            attackFx.setAnimState(6 + (Game.frameCounter % 2), true);
                        }
                        continue;
                    }
                    if (target.kind == 35) {
                        if (target.overlapsBox(scratch)) {
                            if (target.state >= 1 && target.state <= 6) {
                                target.setAnimState(3, true);
                            } else {
                                target.setAnimState(10, true);
                            }
                            target.animStep2 = 0;
                            attackFx = spawnActor(31, 6 + (Game.frameCounter % 2), target.posX, (frameBox[3] + frameBox[1]) << 7, false);
                            attackFx.setAnimState(6 + (Game.frameCounter % 2), true);
                        }
                        continue;
                    }
                    if (target.kind == 38) {
                        if (target.overlapsBox(scratch)) {
                            if (target.state == 0) {
                                target.setAnimState(1, true);
                            } else {
                                target.setAnimState(3, true);
                            }
                            target.scheduleWaves(target.params[0]);
                            attackFx = spawnActor(31, 6 + (Game.frameCounter % 2), target.posX, (frameBox[3] + frameBox[1]) << 7, false);
                            attackFx.setAnimState(6 + (Game.frameCounter % 2), true);
                        }
                        continue;
                    }
                    if (target.kind == 39) {
                        if (target.overlapsBox(scratch)) {
                            Actor linked;
                            // The linked actor is loaded when it is not in the list. The target
                            // only reacts when the linked actor is in the matching state and
                            // actionReady is set.
                            int linkedIndex = Game.indexOf(target.params[0]);
                            if (linkedIndex == -1) {
                                linked = Game.loadActor(target.params[0], true);
                            } else {
                                linked = Game.actors[linkedIndex];
                            }
                            if (target.state == 4 && linked.state == 0 && linked.actionReady) {
                                target.setAnimState(5, true);
                            }
                            if (target.state == 6 && linked.state == 2 && linked.actionReady) {
                                target.setAnimState(5, true);
                            }
                        }
                        continue;
                    }
                    if (target.kind == 40 && target.overlapsBox(scratch)) {
                        if (target.state == 1) {
                            target.setAnimState(3, true);
                            continue;
                        }
                        if (target.state == 4) {
                            target.setAnimState(6, true);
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
            if (Game.selected == 1) {
                floorY = 1280;
            } else {
                floorY = 832;
            }
            loadBox(0, scratch);
            // Kind 25 in state 10 is clamped to a fixed floor: 1280 when Game.selected is 1,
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

}
