import java.util.Random;

/**
 * A game entity: the player, enemies, bosses and the parts and effects they spawn.
 */
public final class Actor implements Renderable {

    int slot;
    int applyType;
    int state;
    int childCount;             // current health
    int flag;
    int animFrame;
    int animSet2;
    int counter3;               // last damage taken
    /**
     * Every hit in takeDamage sets this to 0.
     */
    int cooldown2 = 12;
    int action;
    short[] params;
    int hold;
    boolean hidden;
    boolean facingLeft;

    /** Scratch buffer filled by loadFrame. */
    static short[] scratch = new short[4];

    /** The player actor. */
    static Actor player;
    /** Refreshed when the level data is reloaded. */
    static Actor anchor;
    /** Refreshed when the level data is reloaded. */
    static Actor altEffect;

    static int levelTime;
    static Actor attackFx;

    /**
     * Positions and velocities use 0x100 per whole unit, matching the << 8 conversions.
     */
    int posX;
    int posY;

    int velX;
    int velY;

    int accelX;

    int turnRate;
    int moveSpeed;

    int comboStep;

    Actor child;
    int kind;
    int flags;
    int frameCounter;
    int bounceCount;

    int animStep;
    boolean actionReady;
    public int flags2;
    public int bits;

    public static int loadCount;

    public static int maxEnergy;
    public static int bonusTotal;

    public static int coinsCollected;
    public static int anim;
    public static int attackCount;
    static int cooldownTimer;
    public int overrideFrame;
    public static int timeRemaining;
    public static int levelOffsetX;
    public static int levelOffsetY;
    public int idleTicks;
    public int fireCooldown;
    public boolean busy;

    boolean dying;
    boolean active = false;
    int homeX;
    int attackTicks;
    public FloatingText effect;
    public int stunFrames;
    public int bonusAction;
    public int counter2;
    public int savedWeapon;
    public boolean hasSavedWeapon;

    /**
     * These hold spawned parts that are reused between attacks. resetState drops them, and
     * releaseChildren frees their slots.
     */
    Actor owner;
    Actor partB;
    Actor partC;
    Actor partD;

    public static final int[] LOOKUP_TABLE;
    public static int frameCounter2;


    /**
     * Awards the kill value to coinsCollected, shows it, then picks the death state by kind group.
     * The groups are up to 0xB, 0x13 or 0x14, 0x15, and the rest, the same grouping takeDamage
     * uses. Kind 0x15 reads its value from params[12] and all others from params[8].
     */
    private void startDeath() {
        // A negative frameCounter2 stops this count.
        if (frameCounter2 >= 0) {
            frameCounter2++;
        }

        busy = true;
        int textValue = 0;
        if (this.kind == 0x15) {
            textValue = params[12];
        } else {
            textValue = params[8];
        }
        coinsCollected += textValue;
        tickWait(textValue, true);
        // Both texts are placed from scratch[1], so scratch must already hold a loaded frame. The
        // value sits 15 units above it, and the -100 text sits 17 units above and 6 units to the
        // left.
        FloatingText.spawnEffect(textValue, 0, this.posX - 0, (scratch[1] << 8) - 15 * 0x100, 0, 0, false, false, true, false);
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
     * Kind 0x15 keeps its two anim values one slot later in params than other kinds.
     */
    private void loadStats() {
        childCount = params[0];
        if (this.kind != 0x15) {
            animFrame = params[2];
            animSet2 = params[3];
        } else {
            animFrame = params[3];
            animSet2 = params[4];
        }

    }

    /**
     * Applies one hit and returns the value shown. It varies the damage, subtracts it from
     * childCount, spawns the number and effects, then picks the next state.
     */
    private int takeDamage(int damage, int hitType) {
        int directionResult = 1;
        int roll = Game.randRange(0, 1);
        // hitType 1 always takes the critical path with no variance. Together with anim 9 it sets
        // the subtracted amount to 0x172.
        if (hitType == 1) {
            directionResult = 0;
            if (anim == 9) {
                damage = 0x172;
            }
        } else {
            if (roll == 0) {
                // Variance is a percentage of the incoming damage. It multiplies before dividing,
                // so integer division drops only the final fraction. Example: 100 damage with a
                // roll of 7 adds 7, but 5 damage with the same roll adds 35 / 100 = 0.
                damage += Game.randRange(0, 10) * damage / 0x64;
            } else if (anim == 4) {
                damage += Game.randRange(0, 20) * damage / 0x64;
            } else {
                damage -= Game.randRange(0, 10) * damage / 0x64;
            }
            // A roll of 10 or below adds 50 to 90 percent of the player's animFrame on top of the
            // varied damage. Example: animFrame 200 with a roll of 60 adds 120. It also sets
            // directionResult to 0, which selects the larger hit effect below.
            if (Game.randRange(0, 0x64) <= 0xA) {
                directionResult = 0;
                damage += Game.randRange(0x32, 0x5A) * player.animFrame / 0x64;
            }
        }
        int originalDamageValue = 0;
        childCount -= damage;
        originalDamageValue = 0;
        cooldown2 = originalDamageValue;
        this.counter3 = damage;

        // This replaces the displayed and returned value after 0x172 has already been subtracted
        // and stored in counter3, so the two values differ.
        if (hitType == 1 && anim == 9) {
            damage = 0x4A;
        }
        int frameIndex = 0;
        loadFrame(frameIndex, scratch);
        // The remainder's magnitude is below the table length, so Math.abs yields 0 to length-1.
        // offsetsY must be at least as long as offsetsX, and an empty table makes the remainder
        // throw.
        int beltRandom = Math.abs(new Random().nextInt() % Renderable.offsetsX.length);
        if (this.active) {
            if (this.kind >= 0x16 && this.kind <= 0x19) {
                // Since + binds tighter than <<, this is (scratch[3] + scratch[1]) << 7, the
                // midpoint of the two frame values in position units. Example: 10 and 30 give 40
                // << 7 = 5120, which equals 20 << 8.
                attackFx.effect = FloatingText.spawnEffect(damage, 2, this.posX + Renderable.offsetsX[beltRandom], (scratch[3] + scratch[1] << 7) + Renderable.offsetsY[beltRandom], 0, 0, false, this.posX < player.posX, false, false);
            }
        } else {
            if (directionResult == 0) {
                // Subtracting 16 before the shift lifts the effect 8 units above that midpoint.
                attackFx = Actor.spawn(31, 17, this.posX + Renderable.offsetsX[beltRandom], (scratch[3] + scratch[1] - 16 << 7) + Renderable.offsetsY[beltRandom], false);
                attackFx.setAnim(17, true);
            }

            int hitLayer = 1;
            if (directionResult == 0)
                hitLayer = 2;

            if (directionResult == 0) {
                // attackFx here is always the effect spawned just above, because both branches
                // test directionResult == 0.
                attackFx.effect = FloatingText.spawnEffect(damage, hitLayer, this.posX + Renderable.offsetsX[beltRandom], (scratch[3] + scratch[1] << 7) + Renderable.offsetsY[beltRandom], 0, 0, false, this.posX < player.posX, false
                        , false);
            } else {
                FloatingText.spawnEffect(damage, hitLayer, this.posX + Renderable.offsetsX[beltRandom], (scratch[3] + scratch[1] << 7) + Renderable.offsetsY[beltRandom], 0, 0, false, this.posX < player.posX, false, false);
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
            if (childCount > 0) {
                // Actions 6 and 7 are not interrupted by state 7; only the pose changes.
                if (this.action == 0x6 || this.action == 0x7) {
                    setPose(1, 1);
                } else {
                    // Kind 24 remembers the interrupted attack so updateBehavior can resume it
                    // after the next state change. It saves animStep and an action chosen by
                    // state: 3 maps to 6, 4 to 4, and 1 to 1. Nothing is saved for action 2, while
                    // cooldownTimer is running, or for anim 9, 17 or 18.
                    if (this.kind == 0x18 && this.action != 0x2 && cooldownTimer == 0 && anim != 0x9 && anim != 0x11 && anim != 0x12) {
                        this.hasSavedWeapon = true;
                        this.savedWeapon = this.animStep;
                        if (this.state == 3) {
                            this.bonusAction = 6;
                        } else if (this.state == 4) {
                            this.bonusAction = 4;
                        } else if (this.state == 1) {
                            this.bonusAction = 1;
                        }
                    }
                    setState(7);
                }
            } else {
                // Killed: remove the spawned parts first.
                releaseChildren();
                int itemValue = params[8];
                // params holds shorts, so stored values above 0x7FFF read back negative, and the
                // mask restores the unsigned value. Example: 0x9C40 reads as -25536 and masks back
                // to 40000.
                if (itemValue < 0) itemValue &= 0xFFFF;
                coinsCollected += itemValue;
                // Flag 0 ends in state 0 with a sound and an effect. Any other flag goes to state
                // 47 and passes false to tickWait.
                if (flag == 0) {
                    setState(0);
                    Game.playSound(1);
                    spawnRelative(31, 12, false, 0, 0);
                    tickWait(itemValue, true);
                } else {
                    setState(47);
                    tickWait(itemValue, false);
                }
                FloatingText.spawnEffect(itemValue, 0, this.posX - 0, (scratch[1] << 8) - 15 * 0x100, 0, 0, false, false, true, false);
                FloatingText.spawnEffect(-100, 0, this.posX - 6 * 0x100, (scratch[1] << 8) - 17 * 0x100, 0, 0, false, false, true, false);
            }
        } else {
            int resetIdleTimerValue = 0;
            idleTicks = resetIdleTimerValue;
            // While active, even a killing hit takes this branch: it cancels active, sets
            // attackTicks to 5 and does not call startDeath.
            if (this.active) {
                if (this.kind <= 0xB) {
                    setState(33);
                } else if (this.kind == 0x13 || this.kind == 0x14) {
                    setState(37);
                } else {
                    setState(34);
                }
                attackTicks = 5;
                this.active = false;
            } else if (childCount > 0) {
                if (this.kind <= 0xB) {
                    setState(6);
                } else if (this.kind == 0x13 || this.kind == 0x14) {
                    setState(38);
                } else {
                    setState(16);
                }
            } else if (childCount <= 0) {
                startDeath();
            }
        }
        // During the player's action 23, a hitType 0 hit also spawns effect 6 or 7, alternating
        // with the parity of the frame tick.
        if (player.action == 23 && hitType == 0) {
            attackFx = Actor.spawn(31, Game.frameTick % 2 + 6, this.posX, scratch[3] + scratch[1] << 7, false);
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
    private void flipFacing(boolean bForce) {
        // Action 0x62 never turns. Without bForce, turning waits for actionReady. velX is negated
        // only when the facing actually changes, so its magnitude is kept.
        if (action == 0x62) {
            return;
        } else if (!this.actionReady && !bForce) {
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
    private void resetState() {
        if (this.state >= 6) {
        } else {
            this.stunFrames = 0;
            this.hold = -1;
            this.bonusAction = 0;
            this.counter2 = 0;
            this.savedWeapon = 0;
            this.active = false;
            this.hasSavedWeapon = false;
            // Forget the spawned parts
            this.owner = null;
            this.partB = null;
            this.partC = null;
            this.partD = null;
            // Kind 22 starts counter2 at 4, the same value it reloads after state 12 at half
            // health or more.
            if (this.kind == 22) counter2 = 0x4;
            this.loadStats();
            this.restoreState(1);
            this.flags2 = this.flags2 | 2;
        }
    }

    /**
     * Per-frame enemy behaviour: picks the next animation and spawns attack parts.
     */
    private void updateBehavior() {
        int nextState = 99; // 99 = no change

        // Dying enemies skip the AI and only show hit numbers during the player's animation 28.
        if (this.action != 0 && this.action != 7 && this.action != 9 && this.dying) {
            if (player.state == 28) {
                loadFrame(0, scratch);
                // Every third player frame from 1 to 22 shows one number, eight in all, each 37
                // give or take up to 5. childCount is not changed here.
                if (player.frameCounter == 0x1 || player.frameCounter == 0x4 || player.frameCounter == 0x7 || player.frameCounter == 0xa || player.frameCounter == 0xd || player.frameCounter == 0x10 || player.frameCounter == 0x13 || player.frameCounter == 0x16) {
                    FloatingText.spawnEffect(0x25 + Game.randRange(-5, 5), 2, this.posX, scratch[1] << 8, 0, 0, false, this.posX < player.posX, true, true);
                    attackCount++;
                }
            }
            return;
        }

        // Actors with flag 1 freeze while the game is paused or the menu is open.
        if (this.flag == 1 && (Game.paused || Game.menuOpen)) {
            return;
        }
        // A childCount of exactly -1 turns a flag 1 actor into a normal one in state 0.
        if (this.flag == 1 && this.childCount == -1) {
            this.flag = 0;
            this.setState(0);
            Game.playSound(1);
            attackFx = spawnRelative(31, 12, false, 0, 0);
        }
        if (player.actionReady) {
            this.fireCooldown = 0;
        }

        switch (this.action) {
            case 0:
                // With a held slot, action 0 marks the cell 0x400, frees the slot and returns
                // before any frame update.
                if (this.slot != -1 && this.applyType >= 0) {
                    Game.cellFlags[this.applyType] |= 0x400;
                    Game.releaseSlot(this.slot);
                    this.tryAttack();
                    return;
                }
                break;
            case 1:
                flipFacing(true);
                if (withinRange(this.params[1], 160) && this.actionReady) {
                    if (this.kind == 22) {
                        // For kind 22, counter2 counts the regular attacks (8 or 9) left before
                        // attack 12, which brings 40 stun frames. It reloads to 4 at half health
                        // or more and to 2 below. Example: params[0] of 300 gives a threshold of
                        // 150.
                        if (this.counter2 > 0) {
                            nextState = Game.randRange(8, 9);
                            this.counter2--;
                        } else {
                            nextState = 12;
                            if (this.childCount >= this.params[0] >> 1) {
                                this.counter2 = 4;
                            } else {
                                this.counter2 = 2;
                            }
                            this.stunFrames = 40;
                        }
                    } else if (this.kind == 23) {
                        // Kind 23 counts attacks only while overrideFrame is 0. The check further
                        // down switches it to state 36 once the count reaches 3.
                        if (this.overrideFrame == 0) {
                            this.counter2++;
                            if (this.counter2 < 4) {
                                nextState = 34;
                            }
                        }
                    } else if (this.kind == 24) {
                        // Kind 24 cycles 17, 17, 18 at half health or more, and 17, 18, 22 below.
                        this.counter2++;
                        if (this.childCount >= this.params[0] >> 1) {
                            if (this.counter2 < 3) {
                                nextState = 17;
                            } else {
                                nextState = 18;
                                this.counter2 = 0;
                            }
                        } else if (this.counter2 == 1) {
                            nextState = 17;
                        } else if (this.counter2 == 2) {
                            nextState = 18;
                        } else {
                            nextState = 22;
                            this.counter2 = 0;
                        }
                    } else if (this.kind == 25) {
                        // Kind 25 cycles 28, 28, 29 at half health or more, and 28, 32 below.
                        this.counter2++;
                        if (this.childCount >= this.params[0] >> 1) {
                            if (this.counter2 < 3) {
                                nextState = 28;
                            } else {
                                nextState = 29;
                                this.counter2 = 0;
                            }
                        } else if (this.counter2 < 2) {
                            nextState = 28;
                        } else {
                            nextState = 32;
                            this.counter2 = 0;
                        }
                    }
                } else if (this.actionReady) {
                    if (this.kind == 25) {
                        if (this.counter2 == 1 && this.childCount < this.params[0] >> 1) {
                            nextState = 32;
                            this.counter2 = 0;
                        } else {
                            nextState = 2;
                        }
                    } else {
                        nextState = 2;
                    }
                }
                if (this.kind == 23 && this.actionReady) {
                    if (this.counter2 >= 3 && nextState != 34 && this.overrideFrame == 0) {
                        this.overrideFrame = 1;
                        nextState = 36;
                        this.counter2 = 0;
                    }
                    if (this.overrideFrame == 1 && nextState != 36) {
                        // A distance under 20480 gives 45. Inside the band from 19200 to 21760 the
                        // counter advances instead, giving 39 twice and then 37. The band overlaps
                        // the first test, so a distance of 20000 ends in 39 or 37, not 45.
                        int distance;
                        if ((distance = Math.abs(player.posX - this.posX)) < 20480) {
                            nextState = 45;
                        }
                        if (distance > 19200 && distance < 21760) {
                            this.counter2++;
                            if (this.counter2 < 3) {
                                nextState = 39;
                                break;
                            }
                            nextState = 37;
                            this.counter2 = 0;
                        }
                    }
                }
                break;
            case 2:
                if (this.posX < player.posX) {
                    flipFacing(true);
                } else {
                    flipFacing(false);
                }
                if (withinRange(this.params[1], 160)) {
                    if (this.kind == 22) {
                        if (this.counter2 > 0) {
                            nextState = Game.randRange(8, 9);
                            this.counter2--;
                        } else {
                            nextState = 12;
                            if (this.childCount >= this.params[0] >> 1) {
                                this.counter2 = 4;
                            } else {
                                this.counter2 = 2;
                            }
                            this.stunFrames = 40;
                        }
                    } else if (this.kind == 23) {
                        if (this.overrideFrame == 0) {
                            this.counter2++;
                            if (this.counter2 < 4) {
                                nextState = 34;
                            }
                        }
                    } else if (this.kind == 24) {
                        this.counter2++;
                        if (this.childCount >= this.params[0] >> 1) {
                            if (this.counter2 < 3) {
                                nextState = 17;
                            } else {
                                nextState = 18;
                                this.counter2 = 0;
                            }
                        } else if (this.counter2 == 1) {
                            nextState = 17;
                        } else if (this.counter2 == 2) {
                            nextState = 18;
                        } else {
                            nextState = 22;
                            this.counter2 = 0;
                        }
                    } else if (this.kind == 25) {
                        this.counter2++;
                        if (this.childCount >= this.params[0] >> 1) {
                            if (this.counter2 < 3) {
                                nextState = 28;
                            } else {
                                nextState = 29;
                                this.counter2 = 0;
                            }
                        } else if (this.counter2 < 2) {
                            nextState = 28;
                        } else {
                            nextState = 32;
                            this.counter2 = 0;
                        }
                    }
                } else if (this.kind == 25 && this.counter2 == 1 && this.childCount < this.params[0] >> 1) {
                    nextState = 32;
                    this.counter2 = 0;
                }
                if (this.kind == 23 && this.overrideFrame == 1) {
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
                        this.counter2++;
                        if (this.counter2 < 3) {
                            nextState = 39;
                            break;
                        }
                        nextState = 37;
                        this.counter2 = 0;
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
                        this.setAnim(0xc, true);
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
                            this.child = spawnRelative(this.kind, 11, this.facingLeft, 0, 0);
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
                            this.child = spawnRelative(this.kind, 11, this.facingLeft, 0, 0);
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
                        flipFacing(true);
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
                                this.child = spawnRelative(this.kind, 13, this.facingLeft, 0, 0);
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
                                this.owner = spawnRelative(this.kind, 13, this.facingLeft, 0, 0);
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
                                this.partB = spawnRelative(this.kind, 13, this.facingLeft, 0, 0);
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
                                this.partC = spawnRelative(this.kind, 13, this.facingLeft, 0, 0);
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
                        this.overrideFrame = 0;
                        if (this.partD != null) {
                            this.partD.posX = this.posX;
                            this.partD.posY = this.posY;
                            this.partD.facingLeft = this.facingLeft;
                            this.partD.setState(43);
                        } else {
                            this.partD = spawnRelative(this.kind, 15, this.facingLeft, 0, 0);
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
                            this.child = spawnRelative(this.kind, 10, this.facingLeft, 0, 0);
                            this.child.setState(24);
                            this.child.params = this.params;
                            this.child.loadStats();
                        }

                        Game.playSound(1);
                    }

                    if (this.state == 0xb && this.frameCounter == 1) {
                        if (this.child != null) {
                            // The part goes 0x1400 forward and 0x1700 up, mirrored with facing,
                            // matching the spawnRelative offsets in the other branch.
                            this.child.posX = this.posX + (this.facingLeft ? -0x1400 : 0x1400);
                            this.child.posY = this.posY - 0x1700;
                            this.child.facingLeft = this.facingLeft;
                            this.child.setState(25);
                        } else {
                            this.child = spawnRelative(this.kind, 11, this.facingLeft, 0x1400, -0x1700);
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
                            this.owner = spawnRelative(this.kind, 16, this.facingLeft, 0, 0);
                            this.owner.setState(27);
                            this.owner.params = this.params;
                            this.owner.loadStats();
                            this.partB = spawnRelative(this.kind, 16, this.facingLeft, 0x5400, 0);
                            this.partB.setState(27);
                            this.partB.params = this.params;
                            this.partB.loadStats();
                            this.partC = spawnRelative(this.kind, 16, this.facingLeft, 0xa800, 0);
                            this.partC.setState(27);
                            this.partC.params = this.params;
                            this.partC.loadStats();
                            this.partD = spawnRelative(this.kind, 16, this.facingLeft, 0xfc00, 0);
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
                        this.child = spawnRelative(this.kind, 10, this.facingLeft, 0, 0);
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
            if (this.hasSavedWeapon) {
                this.restoreState(this.bonusAction);
                this.animStep = this.savedWeapon;
                this.hasSavedWeapon = false;
            }
        }

        // A hold of 0 skips one frame update and resets to -1. In kind 23 state 0xe, partD is kept
        // on this actor.
        if (this.hold != 0) {
            this.updateFrame();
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
            this.child.tryAttack();
            this.child = null;
        }
        if (this.owner != null && this.owner.slot != -1) {
            Game.releaseSlot(this.owner.slot);
            this.owner.tryAttack();
            this.owner = null;
        }
        if (this.partB != null && this.partB.slot != -1) {
            Game.releaseSlot(this.partB.slot);
            this.partB.tryAttack();
            this.partB = null;
        }
        if (this.partC != null && this.partC.slot != -1) {
            Game.releaseSlot(this.partC.slot);
            this.partC.tryAttack();
            this.partC = null;
        }
        if (this.partD != null && this.partD.slot != -1) {
            Game.releaseSlot(this.partD.slot);
            this.partD.tryAttack();
            this.partD = null;
        }
    }

    /**
     * Reloads the level data and applies it to the actor and the shared totals.
     */
    private void reloadLevelState() {
        try {
            // d needs at least 7 entries. Any exception is swallowed, and every assignment made
            // before it stays.
            int[] d = Game.loadLevelData(loadCount);

            // Example: d[3] of 500 with levelOffsetX 2 gives 700. bonusTotal likewise adds 50 per
            // levelOffsetY.
            maxEnergy = d[3] + levelOffsetX * 0x64;
            bonusTotal = d[4] + levelOffsetY * 0x32;
            animFrame = d[5];
            animSet2 = d[6];

            // The refreshes run before levelTime is read, so a failure in either keeps the old
            // levelTime and timeRemaining.
            anchor.refresh();
            altEffect.refresh();
            //Level time allowed.
            levelTime = d[2];

            // This goes negative once coinsCollected exceeds levelTime.
            timeRemaining = levelTime - coinsCollected;

        } catch (Exception e) {
        }
    }
}
