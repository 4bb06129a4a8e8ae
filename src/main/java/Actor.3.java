/**
 * An animated actor driven by a per-state table in animData. Positions are fixed point with 8
 * fraction bits: posX >> 8 is compared with screen values, and 256 is one whole unit.
 */
public final class Actor implements Renderable {
    int slot;
    int cell;
    AnimSet animSet;
    int state;
    int childCount;
    int flag;
    int animSet2;
    int counter3;
    int energy;
    int cooldownTimer2;
    int action;
    /**
     * action table, indexed state*4
     */
    int[] animData;
    short[] params;
    int hold;
    boolean dirty;
    boolean facingLeft;
    int phase;
    static short[] scratch;
    static short[] frameBox;
    public static final int[] offsetTable;
    static Actor player;
    static int actionCode;
    static Actor anchor;
    static Actor altEffect;
    static Actor attackFx;
    static Actor current;
    int posX;
    int posY;
    int velX;
    int velY;
    int accelX;
    int comboStep;
    Actor child;
    int hitTimer;
    int flags;
    int frameCounter;
    boolean actionReady;
    public int flags2;
    int flashId;
    int fadeSteps;
    int fadeMax;
    int fadeDir;
    public static int counter;
    public int bits;
    static boolean toggle;
    public static int actionFlags;
    public static int airFrames;
    public static int cooldown;
    public static int loadCount;
    public static int nextEnergy;
    public static int nextPower;
    public static int maxEnergy;
    public static int bonusTotal;
    public static int reward;
    public static int lastCommand;
    public static int pending;
    public static int lastTarget;
    public static int invulnTimer;
    public static int comboTimer;
    public static int attackTimer;
    public static int anim;
    public static int attackCount;
    static int cooldownTimer;
    static int animLevel;
    static boolean bossMode;
    static int activeSlot;
    static boolean canFire;
    static boolean canUseB;
    public static int cutscene;
    public int animStep2;
    public int idleTicks;
    int homeX;
    int homeY;
    static int sharedState;

    public final void restoreState(int action) {
        // 99 and 98 fall back to the follow-up state of the current one
        if (action == 99 || action == 98) action = phase;
        // Entries at state*4 are action, animation, follow-up state and flags; state 5 reads
        // entries 20 to 23. action is read with the redirected index before phase is overwritten.
        this.action = animData[action * 4];
        flags = animData[action * 4 + 3];
        setAnimation(animData[action * 4 + 1], true);
        phase = animData[action * 4 + 2];
        frameCounter = 0;
    }

    /**
     * Same lookup as restoreState but without the redirect, so 99 and 98 are taken as plain
     * indexes.
     */
    public final void setState(int state) {
        action = animData[state * 4];
        flags = animData[state * 4 + 3];
        phase = animData[state * 4 + 2];
        this.setAnimation(animData[state * 4 + 1], true);
        frameCounter = 0;
    }

    /**
     * Only 99 redirects here. The animation played is the state number itself, not the table
     * entry, and state 1 plays actionCode from animation set 5.
     */
    private void startState(int action) {
        if (action == 99) {
            action = phase;
        }

        this.action = animData[action * 4];
        this.flags = animData[action * 4 + 3];
        this.phase = animData[action * 4 + 2];

        try {
            if (action == 1) {
                animSet = Game.animSets[5];
                animSet.stateTimer = Game.animTimes[5];
                setAnimation(actionCode, true);
            } else {
                setAnimation(action, true);
            }

            frameCounter = 0;
            return;
        } catch (Exception ex) {
            setAnimation(0, true);
        }

    }

    private static void resetGlobals() {
        actionCode = 0;
        Game.specialActive = false;
        // loadCount is cleared only when Game.selected is non-zero.
        if (Game.selected != 0) {
            loadCount = 0;
        }

    }

    private void initLevel() {
        this.animSet.speed = 256;
        this.flags2 |= 2;
        this.bits |= 1;
        hold = -1;
        actionFlags = 0;
        restoreState(0);
        comboTimer = 0;
        attackTimer = 0;
        anim = 0;
        attackCount = 0;
        animLevel = 3;
        Game.maxPlayers = 35;
        cutscene = 0;
        Game.hintShown = false;
        Game.doorOpen = false;
        Game.bossAlert = false;
        if (Game.spriteX == 0) {
            resetGlobals();
        }

        // anchor and altEffect are static and created once, so later levels reuse them.
        if (anchor == null) {
            anchor = spawn(5, 0, 0, 0, false);
            anchor.hitTimer = 20;
            altEffect = spawn(5, 0, 0, 0, false);
            altEffect.hitTimer = 20;
        }

        reloadLevelState();
        // A carried-over energy is used once and then cleared, and nextPower is read only
        // alongside it. A zero nextEnergy always means full maxEnergy and bonusTotal.
        if (nextEnergy != 0) {
            childCount = nextEnergy;
            flag = nextPower;
            nextEnergy = 0;
        } else {
            childCount = maxEnergy;
            flag = bonusTotal;
        }

        Game.updateHud(false);
        // stored as a signed byte
        if (lastTarget < 0) {
            // For example, -56 becomes 200. Zero means no warp.
            lastTarget = 256 + lastTarget;
        }

        if (lastTarget > 0) {
            warpTo(lastTarget);
        }

    }

    private void updatePlayer() {
        if (bossMode) {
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

            tick();
            // Boss mode ends once bit 1 of bits is set.
            if ((bits & 1) != 0) {
                bossMode = false;
            }

            return;
        }

        // This is reset every tick before the cutscene check, even when input is ignored.
        activeSlot = -1000;
        if (cutscene != 0) {
            return;
        }

        if (attackTimer > 0 && anim != 0) {
            --attackTimer;
        }

        if (attackTimer <= 0 && action != 23 && cooldownTimer == 0 && actionReady) {
            anim = 0;
        }

        // Energy is drained into childCount at most 5 per tick: 12 takes three ticks, as 5, 5,
        // then 2.
        if (energy >= 5) {
            energy -= 5;
            childCount -= 5;
        } else {
            childCount -= energy;
            energy = 0;
        }

        canFire = false;
        canUseB = false;
        if (Game.dy == 0) {
            // Thresholds are integer percentages with the multiply first. maxEnergy 100 gives 15,
            // but maxEnergy 6 gives 0, so canFire can never hold.
            if (player.childCount > 0 && player.childCount <= 15 * maxEnergy / 100) {
                canFire = true;
            }

            // canUseB holds at or below 20 percent of bonusTotal, including when flag is zero.
            if (player.flag <= 20 * bonusTotal / 100) {
                canUseB = true;
            }

            if (canFire && player.childCount > 0) {
                // While the condition lasts this runs every tick, so the maxHealth entry (index 1
                // or 3) drops by one each tick.
                Game.showWarning(false, Game.bonusC);
                switch (Game.bonusC) {
                    case 0:
                        Game.maxHealth[Game.bonusC * 2 + 1]--;
                        break;
                    case 1:
                        Game.maxHealth[Game.bonusC * 2 + 1]--;
                        break;
                    case 2:
                    default:
                        break;
                }
            }

            if (canUseB) {
                Game.showWarning(false, Game.spawnRate);
                switch (Game.spawnRate) {
                    case 2:
                    case 3:
                        // spawnRate 2 and 3 decrement entries 5 and 7.
                        Game.maxHealth[Game.spawnRate * 2 + 1]--;
                        break;
                    default:
                        break;
                }
            }
        }

        // The input step runs only while cooldownTimer2 is below 3. Otherwise the timer counts
        // down on ticks where flipY is even and is cleared once it falls under 3.
        if (cooldownTimer2 < 3) {
            cooldownTimer2 = 0;
            // 99 keeps the current state unless its animation ends into the follow-up state.
            int nextAction = 99;
            // Bit 2048 forces state 37 unless the actor is already in 15, 16 or 19, and it cancels
            // the cooldown and screen flash.
            if ((player.bits & 2048) != 0 && action != 15 && action != 16 && action != 19) {
                nextAction = 37;
                cooldownTimer = 0;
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
                            bossMode = true;
                            Game.onPlayerDown(false);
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
                        anim = 10;
                        attackFx = spawn(31, 4, player.posX, player.posY, false);
                        attackFx.facingLeft = facingLeft;
                        attackFx.setAnimation(4, true);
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
                        attackFx.setAnimation(3, true);
                        break;
                    }

                    if (Game.isKeyPressed(128)) {
                        nextAction = 2;
                        facingLeft = false;
                        attackFx = spawn(31, 3, player.posX, player.posY, false);
                        attackFx.setAnimation(3, true);
                        break;
                    }

                    if (Game.isKeyPressed(1)) {
                        nextAction = 3;
                        attackFx = spawn(31, 3, player.posX, player.posY, false);
                        attackFx.setAnimation(3, true);
                        break;
                    }

                    if (Game.isKeyPressed(2)) {
                        if ((bits & 128) != 0 && Game.isKeyPressed(2)) {
                            this.getBounds(0, scratch);
                            boolean blocked = false;
                            byte[] tiles;
                            (tiles = new byte[2])[0] = (byte) Game.tileAt(scratch[0] << 8, posY + 256);
                            tiles[1] = (byte) Game.tileAt(scratch[2] << 8, posY + 256);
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
                        switch (anim) {
                            case 0:
                                actionCode = 1;
                                nextAction = 10;
                                anim = 1;
                                break;
                            case 1:
                                actionCode = 2;
                                nextAction = 11;
                                anim = 2;
                                break;
                            case 2:
                                actionCode = 3;
                                nextAction = 12;
                                anim = 3;
                                break;
                            case 3:
                                actionCode = 4;
                                nextAction = 13;
                                anim = 4;
                        }
                        break;
                    }

                    if (Game.isKeyPressed(16) && Game.menuIndex == -1 && !Game.inputLocked) {
                        // maxPlayers runs from 35 to 39 here, so the mask index is 1 to 5. The
                        // special needs its bit set in lives and canAfford() to pass.
                        if ((Game.lives & Game.gameOver[Game.maxPlayers - 35 + 1]) != 0 && canAfford()) {
                            switch (Game.maxPlayers) {
                                case 35:
                                    actionCode = 6;
                                    nextAction = 21;
                                    anim = 5;
                                    break;
                                case 36:
                                    nextAction = 24;
                                    anim = 6;
                                    break;
                                case 37:
                                    actionCode = 8;
                                    nextAction = 30;
                                    anim = 9;
                                    cooldownTimer = 3;
                                    cooldown = 13;
                                    Game.consumeSpecial();
                                    applyStatus(0, 8);
                                    break;
                                case 38:
                                    nextAction = 28;
                                    homeX = posX;
                                    this.homeY = posY;
                                    anim = 7;
                                    cooldownTimer = 1;
                                    cooldown = 13;
                                    Game.consumeSpecial();
                                    attackFx = spawn(31, 27, player.posX, player.posY, false);
                                    break;
                                case 39:
                                    nextAction = 28;
                                    homeX = posX;
                                    this.homeY = posY;
                                    anim = 8;
                                    cooldownTimer = 1;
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
                            attackFx.setAnimation(5, true);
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
                        attackFx.setAnimation(2, true);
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
                        anim = -1;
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
                                    anim = 2;
                                    break;
                                case 14:
                                    actionCode = 3;
                                    comboTimer = 12;
                                    anim = 3;
                                    break;
                                case 15:
                                    actionCode = 4;
                                    comboTimer = 13;
                                    anim = 4;
                            }
                        }

                        if (state == 24) {
                            if (frameCounter == 3) {
                                // The effect appears 50 units ahead and 10 units along y. fadeDir
                                // is set first because fadeLength reads it.
                                attackFx = spawn(31, 18, player.posX + (facingLeft ? -12800 : 12800), player.posY + 2560, false);
                                attackFx.facingLeft = facingLeft;
                                attackFx.setAnimation(18, true);
                                attackFx.fadeDir = 2;
                                attackFx.flashId = 140;
                                attackFx.fadeMax = attackFx.fadeLength(18, 8, attackFx.fadeDir);
                            }
                        }

                        // Setting cooldownTimer to 1 below limits this screen flash and effect to
                        // one per animation, even if frame 1 is seen on more than one tick.
                        if (state == 25 && frameCounter == 1 && cooldownTimer == 0) {
                            Game.flashScreen();
                            cooldownTimer = 1;
                            // Addition binds tighter than the shift, so this is (poolCount + 240)
                            // << 8. The right-facing x is poolCount - 80 in whole units, and y is
                            // jumpTable + 100.
                            attackFx = spawn(31, 19, facingLeft ? Game.poolCount + 240 << 8 : (Game.poolCount << 8) - 20480, Game.jumpTable + 100 << 8, false);
                            attackFx.facingLeft = facingLeft;
                            attackFx.setAnimation(19, true);
                        }

                        if (state <= 16) {
                            // Pressing the key opposite the facing (8 when facing left, 4 when
                            // facing right) cancels the combo into state 8.
                            if (facingLeft) {
                                if (!Game.isKeyPressed(8) && !Game.isKeyDown(8)) {
                                    break;
                                }

                                nextAction = 8;
                                actionCode = 0;
                                attackFx = spawn(31, 5, player.posX, player.posY, false);
                                attackFx.facingLeft = facingLeft;
                                attackFx.setAnimation(5, true);
                            } else {
                                if (!Game.isKeyPressed(4) && !Game.isKeyDown(4)) {
                                    break;
                                }

                                nextAction = 8;
                                comboTimer = 0;
                                actionCode = 0;
                                anim = 0;
                                attackTimer = 0;
                                attackFx = spawn(31, 5, player.posX, player.posY, false);
                                attackFx.facingLeft = facingLeft;
                                attackFx.setAnimation(5, true);
                            }
                        }
                    }
                    break;
                case 24:
                    if (state == 32 && actionReady) {
                        cooldownTimer = 0;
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
                            tick();
                            // A cooldownTimer of 4 survives the end of the animation; any other
                            // value is cleared.
                            if (cooldownTimer != 4) {
                                cooldownTimer = 0;
                            }
                        }
                    }

                    if (state == 27) {
                        // the child holds the remaining distance to the screen centre
                        if (frameCounter == 0) {
                            this.child = new Actor();
                            // The child actor serves only as a pair of counters. posX/posY hold
                            // the distance still to cover in whole units and homeX/homeY the full
                            // distance. Screen position minus poolCount/jumpTable gives the gap to
                            // 120,135.
                            this.child.posX = 120 - ((player.posX >> 8) - Game.poolCount);
                            this.child.posY = 135 - ((player.posY >> 8) - Game.jumpTable);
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
                                posY += this.child.posY << 7;
                                this.child.posY -= this.child.homeY >> 1;
                            }
                        }

                        if (frameCounter == 1) {
                            player.getBounds(0, frameBox);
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
                                posY += this.child.posY << 7;
                                this.child.posY -= this.child.homeY >> 1;
                                // This break keeps the state running while the vertical counter is
                                // non-zero. Only then is the move finished, bit 1 of bits set and
                                // the child dropped.
                                break;
                            }

                            cooldownTimer = 0;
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
                        anim = 10;
                        anchor.restart();
                    }
                    break;
                case 33:
                    if ((bits & 2048) != 0) {
                        if (actionReady) {
                            // 98 always leads to the follow-up state held in phase.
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
                        attackFx.setAnimation(2, true);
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
                    // Once the animation is ready, movement stops, flags2 is cleared and fadeTimer
                    // is set to 70.
                    if (actionReady) {
                        velX = 0;
                        velY = 0;
                        flags2 = 0;
                        Game.fadeTimer = 70;
                    }
            }

            // A low byte of 99 means no new state was chosen. The state still changes when the
            // animation is ready and bit 2 of flags is set; restoreState then resolves 99 to
            // phase.
            if ((nextAction & 255) != 99 || actionReady && (flags & 2) != 0) {
                if (action == 23) {
                    if (actionReady && nextAction != 8) {
                        // A queued follow-up (11, 12 or 13) starts once the current hit finishes.
                        // With none queued, comboTimer is 0 and this returns to state 0.
                        restoreState(comboTimer);
                        if (anim == -1 && comboTimer == 0) {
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
                    anchor.restart();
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
                    tick();
                }
            } else if (!actionReady) {
                tick();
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
            if (Game.flipY % 2 == 0) {
                --cooldownTimer2;
            }

            if (cooldownTimer2 < 3) {
                cooldownTimer2 = 0;
            }

        }
    }

    static {
        counter = 0;
        // cooldown starts at 100 and rises by one on every input tick.
        cooldown = 100;
        animLevel = 3;
        // scratch and frameBox are shared by all actors. getBounds fills four shorts; [0] and [2]
        // are used as x and [1] as y, in whole units.
        scratch = new short[4];
        frameBox = new short[4];
    }
}
