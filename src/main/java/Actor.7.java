import java.util.Random;

/**
 * One class serves the player, pickups, doors, switches and gates, chosen by stance, state and
 * action. Positions and velocities are in 1/256 units, so the helpers shift radii left by 8. The
 * static fields are shared by every actor.
 */
public final class Actor implements Renderable {
    int slot;
    Actor child;
    int stance;
    int spawnTimer;
    Animation animSet;
    int cell;
    int state;
    int childCount;
    int animSet2;
    int counter3;
    int energy;
    int cooldown2 = 12;
    int action;
    short[] params;
    int hold;
    boolean facingLeft;
    static Actor player;
    static int actionCode;
    static Actor anchor;
    static Actor altEffect;
    static Actor attackFx;
    static Actor[] neighbors;
    static Actor current;
    static short[] scratch = new short[4];
    int posX;
    int posY;
    int velX;
    int velY;
    int accelX;
    int turnRate;
    int burst;
    int hitTimer;
    int flags;
    int heldTicks;
    int frameCounter;
    int hits;
    int bounceCount;
    int animTick;
    int animDuration;
    int animStep;
    boolean actionReady;
    static int rowCount;
    static int colCount;
    public int flags2;
    public int bits;
    public static int actionFlags;
    public static int cooldown;
    public static int maxEnergy;
    public static int bonusTotal;
    public static int reward;
    public static int pending;
    public static int lastTarget;
    public static int attackTimer;
    public static int anim;
    static int cooldownTimer;
    static int animLevel;
    static boolean bossMode;
    public static int cutscene;
    static boolean inMenu;
    public static int levelOffsetY;
    public int idleTicks;
    public int fireCooldown;
    public boolean busy;
    boolean active = false;
    int homeX;
    int homeY;
    int[] animData;
    static Actor[] neighbors2;
    static int neighborCount;
    static int dropCount;
    public static int frameCounter2;

    /**
     * The hit applies only when cooldown exceeds 13, or exceeds 6 for variant 3. It always returns
     * 0, and does nothing while frozen or in a dialog.
     */
    private int fireWeapon(int weaponId, int variant) {
        if (Game.frozen || Game.dialogActive) {
            return 0;
        }
        if (cooldown > 13 || variant == 3 && cooldown > 6) {
            animLevel--;
            if (variant != 3) {
                Game.onPlayerHit(0);
            }

            // With bit 16 set, the incoming value is doubled before armour is taken off.
            if ((actionFlags & 16) != 0) {
                weaponId *= 2;
            }

            if (variant == 3) {
                counter3 = weaponId;
            } else if (weaponId - animSet2 > 0) {
                counter3 = weaponId - animSet2;
            } else {
                counter3 = 1;
            }

            probe(0, scratch);

            if (variant != 3) {
                // Summing the probe's top and bottom and shifting left by 7 gives their midpoint
                // in 1/256 units. Variant 3 instead uses the top edge, shifted by 8.
                Effects.add(counter3, 1, posX, (scratch[3] + scratch[1]) << 7, 0, 0,
                          false, false, true, false);
                attackFx = spawnAt(31, 6, posX, (scratch[3] + scratch[1]) << 7, false);
                attackFx.changeState(6, true);
            } else {
                Effects.add(counter3, 1, posX, scratch[1] << 8, 0, 0, false, false, true, false);
            }

            // energy holds the previous hit's damage, which is not yet taken off. It is settled
            // here before being replaced, so childCount - energy is the health left after this
            // hit.
            if (energy > 0) {
                childCount -= energy;
            }

            energy = counter3;

            if (variant != 3) {
                cooldown2 = 0;
                actionCode = 0;
                attackTimer = 0;
                anim = 0;
                anchor.startState(0);
                altEffect.startState(0);
            }

            actionFlags = mixBits(3, actionFlags);

            if (childCount - energy > 0) {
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
                            animLevel = 3;
                        } else if (animLevel <= 0) {
                            restoreState(33);
                        } else {
                            restoreState(16);
                        }
                    } else {
                        restoreState(39);
                    }

                    // animLevel drops by one per hit and is refilled to 3 once it runs out.
                    if (animLevel <= 0) {
                        animLevel = 3;
                    }
                }
            } else if (Game.itemCounts[13] > 0) {
                childCount = 0;
                energy = 0;
                Game.changeMode(35);
            } else {
                startRetreat();
            }
        }

        return 0;
    }

    /**
     * Leaving a cutscene first puts the player's stance and animation back to normal. After that,
     * health is zeroed and the player is knocked back.
     */
    public final void startRetreat() {
        if (cutscene > 0) {
            cutscene = 0;
            bits = 0;
            player.stance = 1;
            player.animSet = Game.animations[1];
            player.animData = moveTable;
        }

        childCount = 0;
        energy = 0;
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
        cooldownTimer = 5;
        animLevel = 6;
        Game.onPlayerDown();
    }

    /**
     * Both axes must be strictly inside the box. A radius of 10 means within 2560 position units.
     */
    private boolean isNear(int offsetX, int offsetY, int radiusX, int radiusY) {
        return Math.abs(player.posX - (posX + offsetX)) < (radiusX << 8) &&
            Math.abs(player.posY - (posY + offsetY)) < (radiusY << 8);
    }

    private boolean isCloseTo(int radiusX, int radiusY) {
        return Math.abs(player.posX - posX) < (radiusX << 8) &&
            Math.abs(player.posY - posY) < (radiusY << 8);
    }

    private void tryPickUp() {
        if (params[0] > 0) {
            // params[0] packs a flag word and a bit in decimal. For example, 1203 gives word 12,
            // bit 3. Java takes int shift distances mod 32, so bits above 31 wrap.
            int bitIndex = params[0] / 100 % 100;
            int bitMask = params[0] % 100;

            // Type 3 inverts the test: the object goes when the bit is set, and otherwise when it
            // is clear. A slot of -1 means nothing is removed.
            if (params[1] != 3) {
                if (slot != -1 && (Game.flagBits[bitIndex] & 1 << bitMask) == 0) {
                    Game.objectFlags[cell] |= 0x400;
                    Game.removeObject(slot);
                    deactivate();
                }
            } else if (slot != -1 && (Game.flagBits[bitIndex] & 1 << bitMask) != 0) {
                Game.objectFlags[cell] |= 0x400;
                Game.removeObject(slot);
                deactivate();
            }
        }
    }

    private void checkTrapSwitch() {
        // action mirrors state before the test. This uses the same decimal encoding as tryPickUp,
        // read from params[3], with params[2] as the inversion.
        action = state;
        if (params[3] > 0) {
            int bitIndex = params[3] / 100 % 100;
            int bitMask = params[3] % 100;

            if (params[2] != 3) {
                if (slot != -1 && (Game.flagBits[bitIndex] & 1 << bitMask) == 0) {
                    Game.removeObject(slot);
                    deactivate();
                }
            } else if (slot != -1 && (Game.flagBits[bitIndex] & 1 << bitMask) != 0) {
                Game.removeObject(slot);
                deactivate();
            }
        }
    }

    private void checkDoorTrigger() {
        probe(2, scratch);
        if (player.overlaps(scratch) && !Game.frozen && !Game.dialogActive) {
            // Bit 20 of the input only counts while the player is idle (action 0).
            if (Game.isPressed(1048576) && player.action == 0) {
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
            // player leaves the probe box.
            if (Game.indicatorReady && !inMenu) {
                spawnAt(31, 46, posX, posY - 15000, false);
                Game.indicatorReady = false;
                inMenu = true;
            }
        } else {
            Game.indicatorReady = true;
        }
    }

    private void setVelocityByDir() {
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
                accelX = 1;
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
                accelX = 2;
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
                accelX = 3;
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
                accelX = 1;
                turnRate = 512;
                break;
            default:
                break;
        }
    }

    private void resetState2() {
        flags |= 256;
        switch (state) {
            case 21:
                break;
            case 22:
            case 23:
            case 24:
                setVelocityByDir();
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
        busy = false;
        flags2 |= 2;
        action = 0;
    }

    private void updateMotion() {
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
                probe(0, scratch);
                if (player.overlaps(scratch)) {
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
                        Game.removeObject(slot);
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
                        Game.removeObject(slot);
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
                        Game.removeObject(slot);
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
                        spawnAt(31, 32, player.posX - 4000, player.posY - 8000, false).probeNone(0);
                        player.childCount += Renderable.itemValues[0];
                        break;
                    case 1:
                        spawnAt(31, 33, player.posX - 4000, player.posY - 8000, false).probeNone(0);
                        player.childCount += Renderable.itemValues[1];
                        break;
                    case 2:
                        spawnAt(31, 34, player.posX - 4000, player.posY - 8000, false).probeNone(0);
                        player.childCount += Renderable.itemValues[2];
                        break;
                    case 3:
                        spawnAt(31, 35, player.posX - 4000, player.posY - 8000, false).probeNone(0);
                        player.childCount += Renderable.itemValues[3];
                        break;
                    case 4:
                        spawnAt(31, 36, player.posX - 4000, player.posY - 8000, false).probeNone(0);
                        player.childCount += Renderable.itemValues[4];
                        break;
                    case 5:
                        spawnAt(31, 37, player.posX - 4000, player.posY - 8000, false).probeNone(0);
                        player.childCount += Renderable.itemValues[5];
                        break;
                    case 6:
                        spawnAt(31, 38, player.posX - 4000, player.posY - 8000, false).probeNone(0);
                        player.childCount = maxEnergy;
                        break;
                    case 7:
                        spawnAt(31, 39, player.posX - 4000, player.posY - 8000, false).probeNone(0);
                        player.flag += Renderable.itemValues[7];
                        break;
                    case 8:
                        spawnAt(31, 40, player.posX - 4000, player.posY - 8000, false).probeNone(0);
                        player.flag += Renderable.itemValues[8];
                        break;
                    case 9:
                        spawnAt(31, 41, player.posX - 4000, player.posY - 8000, false).probeNone(0);
                        player.flag += Renderable.itemValues[9];
                        break;
                    case 10:
                        spawnAt(31, 42, player.posX - 4000, player.posY - 8000, false).probeNone(0);
                        player.flag = bonusTotal;
                        break;
                    default:
                        break;
                    // These cases sit after default, which Java allows. Each trio shares one score
                    // value and one popup.
                    case 18:
                    case 24:
                    case 27:
                        reward += 30;
                        Game.updateScore(reward);
                        spawn(47, 30, false, 0, 0);
                        break;
                    case 19:
                    case 23:
                    case 26:
                        reward += 10;
                        Game.updateScore(reward);
                        spawn(47, 31, false, 0, 0);
                        break;
                    case 20:
                    case 22:
                    case 25:
                        reward += 5;
                        Game.updateScore(reward);
                        spawn(47, 29, false, 0, 0);
                        break;
                }
                // Both meters are clamped after any pickup, so a pickup never leaves them over
                // their maxima.
                if (player.flag > bonusTotal) {
                    player.flag = bonusTotal;
                }
                if (player.childCount > maxEnergy) {
                    player.childCount = maxEnergy;
                }
                if (child != null && child.slot != -1) {
                    Game.removeObject(child.slot);
                }
                Game.removeObject(slot);
                deactivate();
                // A collected object returns here and never reaches advancePhase.
                return;
        }

       // States 29-31 and objects placed with a flag (cell > 0, params[0] > 0) never advance their
       // phase.
       if (state != 29 && state != 30) {
          if (this.state == 31) {
             return;
          }
          if (this.cell > 0 && this.params[0] > 0) {
             return;
          }
          advancePhase();
       }
    }

    /**
     * param is four nibbles, read from the lowest up. They are: an item id, then counts of state
     * 22, 23 and 24 drops. For example, 0x1234 gives one item of state 3, three drops of 22, two
     * of 23 and one of 24. An id of 0 spawns no item.
     */
    private void scheduleWaves(int param) {
        int id = param & 0xF;
        int count2 = (param >> 4) & 0xF;
        int count3 = (param >> 8) & 0xF;
        int count4 = (param >> 12) & 0xF;

        int i;

        for (i = 0; i < count2; i++) {
            spawn(47, 22, false, 0, -6400);
            Actor.dropCount++;
        }

        for (i = 0; i < count3; i++) {
            spawn(47, 23, false, 0, -6400);
            Actor.dropCount++;
        }

        for (i = 0; i < count4; i++) {
            spawn(47, 24, false, 0, -6400);
            Actor.dropCount++;
        }

        if (id != 0) {
            spawn(47, id - 1, false, 0, -256);
        }
    }

    private void spawnRandomDrops() {
        Random random = new Random();
        int dropConfig = 4;
        if (stance == 21) {
            dropConfig = 6;
        }

        // The layout matches scheduleWaves, read from params[4], or params[6] for stance 21.
        int priority = params[dropConfig] & 0xF;
        int count1 = (params[dropConfig] >> 4) & 0xF;
        int count2 = (params[dropConfig] >> 8) & 0xF;
        int count3 = (params[dropConfig] >> 12) & 0xF;
        // Both ratios run from 0 to 20 and are always computed. maxEnergy and bonusTotal must
        // therefore be non-zero even when their ratio goes unused.
        int playerEnergyRatio = player.childCount * 20 / maxEnergy;
        int playerRewardRatio = player.flag * 20 / bonusTotal;
        int chance = 0;

        // Item ids 1-3 weigh the energy meter, and higher ids weigh the reward meter.
        if (priority <= 3) {
            chance = playerEnergyRatio;
        } else {
            chance = playerRewardRatio;
        }

        if (priority != 0) {
            // Clearing the sign bit keeps the roll in 0..19. Odds fall as the meter fills: above 8
            // gives 1/20, above 6 gives 3/20, above 4 gives 8/20, above 2 gives 9/20, and
            // otherwise 10/20. For example, 30 of 100 energy gives a ratio of 6, which means 40%.
            if (chance > 8) {
                if (19 <= ((random.nextInt() << 1) >>> 1) % 20) {
                    spawn(47, priority - 1, false, 0, -10240);
                }
            } else if (chance > 6) {
                if (17 <= ((random.nextInt() << 1) >>> 1) % 20) {
                    spawn(47, priority - 1, false, 0, -10240);
                }
            } else if (chance > 4) {
                if (12 <= ((random.nextInt() << 1) >>> 1) % 20) {
                    spawn(47, priority - 1, false, 0, -10240);
                }
            } else if (chance > 2) {
                if (11 <= ((random.nextInt() << 1) >>> 1) % 20) {
                    spawn(47, priority - 1, false, 0, -10240);
                }
            } else if (10 <= ((random.nextInt() << 1) >>> 1) % 20) {
                spawn(47, priority - 1, false, 0, -10240);
            }
        }

        for (int j = 0; j < count1; j++) {
            spawn(47, 22, false, 0, -10240);
            Actor.dropCount++;
        }

        for (int j = 0; j < count2; j++) {
            spawn(47, 23, false, 0, -10240);
            Actor.dropCount++;
        }

        for (int j = 0; j < count3; j++) {
            spawn(47, 24, false, 0, -10240);
            Actor.dropCount++;
        }

    }

    /**
     * This deducts the price whenever it returns true for items 35-39. Other items are free and
     * always pass.
     */
    private static boolean canAfford() {
        switch (Game.shopItem) {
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

    private void handleAim() {
        probe(2, scratch);
        // With params[0] > 0, the object switches to state params[0] while the player overlaps. It
        // goes back to 0 only after the player leaves and actionReady is set.
        if (params[0] > 0) {
            if (state == 0) {
                if (player.overlaps(scratch)) {
                    changeState(params[0], true);
                    return;
                }
            } else if (!player.overlaps(scratch) && actionReady) {
                changeState(0, true);
                return;
            }
        } else {
            // A dialog opens only from state 1 and when no other dialog or pending id is queued.
            if (player.overlaps(scratch) && state != 0 && state == 1 && !Game.dialogActive && Game.pendingId == -1 && Game.pendingParam == -1) {
                if ((player.bits & 1) == 0) {
                    player.restoreState(18);
                } else {
                    player.restoreState(0);
                }

                Game.triggerArmed = false;
                Game.dialogActive = true;
                changeState(0, true);
                Game.dialogSource = this;
                Game.pendingParam = params[2];
                Game.pendingId = params[1];
            }

            // The dialog just set dialogActive, so removal waits until a later call after the
            // dialog closes.
            if (state == 0 && !Game.dialogActive && slot != -1 && cell >= 0) {
                Game.objectFlags[cell] |= 0x400;
                Game.removeObject(slot);
                deactivate();
            }
        }
    }

    /**
     * States 2-5 step down to 0-3. Each actor stays registered in neighbors[action] only if it is
     * on the expected side of the player, and is removed otherwise. action must be 0..3, because
     * neighbors has four slots.
     */
    private void handleEdgeDeath() {
        if (state == 2) {
            restoreState(0);
            if (player != null && posX <= player.posX) {
                neighbors[action] = this;
            } else {
                Game.removeObject(slot);
                deactivate();
            }
        } else if (state == 3) {
            restoreState(1);
            if (player != null && posX >= player.posX) {
                neighbors[action] = this;
            } else {
                Game.removeObject(slot);
                deactivate();
            }
        } else if (state == 4) {
            restoreState(2);
            if (player != null && posY <= player.posY) {
                neighbors[action] = this;
            } else {
                Game.removeObject(slot);
                deactivate();
            }
        } else if (state == 5) {
            restoreState(3);
            if (player != null && posY >= player.posY) {
                neighbors[action] = this;
            } else {
                Game.removeObject(slot);
                deactivate();
            }
        } else if (state == 0) {
            restoreState(4);
        } else if (state == 8) {
            restoreState(5);
        }
    }

    private void checkChase() {
        if (Game.transitioning || player.action == 42 || bossMode) {
            return;
        }

        switch (action) {
            case 0:     // left zone
                // Entry needs the player past the edge and within 32768 (128 units) on the other
                // axis. Otherwise the first actor seen claims the empty slot.
                if (player.posX < posX && Math.abs(player.posY - posY) < 32768) {
                    enterLocation();
                } else if (neighbors[0] == null) {
                    neighbors[0] = this;
                }
                break;
            case 1:     // top zone
                if (player.posY < posY && Math.abs(player.posX - posX) < 32768) {
                    enterLocation();
                } else if (neighbors[1] == null) {
                    neighbors[1] = this;
                }
                break;
            case 2:     // right zone
                if (player.posX > posX && Math.abs(player.posY - posY) < 32768) {
                    enterLocation();
                } else if (neighbors[2] == null) {
                    neighbors[2] = this;
                }
                break;
            case 3:     // bottom zone
                if (player.posY > posY && Math.abs(player.posX - posX) < 32768) {
                    enterLocation();
                } else if (neighbors[3] == null) {
                    neighbors[3] = this;
                }
                break;
            case 4:
                probe(0, scratch);
                if (player.overlaps(scratch)) {
                    Game.changeMode(6);
                    // The checkpoint only moves forward.
                    if (params[1] > Game.maxCheckpoint) {
                        Game.checkpoint = params[1];
                        Game.maxCheckpoint = params[1];
                    }
                }
                break;
            case 5:
                probe(2, scratch);
                if (player.overlaps(scratch) && Game.isPressed(1048576) && !Game.dialogActive && player.action == 0) {
                    Game.prepareMenu();
                    lastTarget = cell;
                    player.restoreState(0);
                    Game.changeMode(10);
                }
                break;
        }
    }

    private void useSwitch() {
        if (state == 0) {
            // Once the bit params[5] is recorded for this level, the switch is gone for good.
            int mask = 1 << this.params[5];
            if ((Game.levelFlags[Game.level] & mask) != 0) {
                if (slot != -1 && cell >= 0) {
                    Game.objectFlags[cell] |= 0x400;
                    Game.removeObject(slot);
                    deactivate();
                }
            } else {
                // Resetting frameCounter2 starts the timer that tryOpenGate compares with
                // params[4].
                frameCounter2 = 0;
                Game.objectFlags[cell] |= 0x10;
                Actor gate = null;

                // Either gate may be unloaded. It is then loaded, and its cell is marked with
                // 0x10.
                int targetIndex = Game.findObject(params[0]);
                if (targetIndex == -1) {
                    gate = Game.loadObject(params[0], true);
                    Game.objectFlags[gate.cell] |= 0x10;
                } else {
                    gate = Game.objects[targetIndex];
                }

                if (gate.state == 0) {
                    gate.changeState(6, true);
                }

                targetIndex = Game.findObject(params[1]);
                if (targetIndex == -1) {
                    gate = Game.loadObject(params[1], true);
                    Game.objectFlags[gate.cell] |= 0x10;
                } else {
                    gate = Game.objects[targetIndex];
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
            if ((Game.levelFlags[Game.level] & mask) == 0) {
                boolean flag = false;

                // params[2] of 0 opens the gates on the timer. Otherwise they open when the actor
                // at params[3] runs out of health, and only a positive index from findObject is
                // accepted.
                if (this.params[2] == 0) {
                    if (Actor.frameCounter2 >= this.params[4]) {
                        flag = true;
                    }

                } else {
                    Actor targetActor = null;

                    int targetIndex;
                    if (this.child == null) {
                        targetIndex = Game.findObject(this.params[3]);
                        if (targetIndex > 0) {
                            targetActor = Game.objects[targetIndex];
                            this.child = targetActor;
                        }
                    }

                    if (this.child != null && this.child.childCount <= 0) {
                        flag = true;
                        this.child = null;
                    }
                }

                if (flag) {
                    int targetIndex = Game.findObject(this.params[0]);
                    Actor targetActor = Game.objects[targetIndex];
                    // Each gate reacts only from the states listed. Other states are left as they
                    // are.
                    if (targetActor.state == 4 || targetActor.state == 6) {
                        targetActor.changeState(5, true);
                    }

                    targetIndex = Game.findObject(this.params[1]);
                    targetActor = Game.objects[targetIndex];
                    if (targetActor.state == 1 || targetActor.state == 3) {
                        targetActor.changeState(2, true);
                    }

                    if (this.slot != -1 && this.cell >= 0) {
                        if ((Game.level == 2 || Game.level == 8) && this.params[2] == 1) {
                            Game.eventPending = true;
                            Game.eventType = 1;
                            Game.checkpoint = 1;
                        }

                        // Recording the bit keeps useSwitch from arming this switch again on this
                        // level.
                        Game.levelFlags[Game.level] |= 1 << this.params[5];
                        Game.objectFlags[cell] |= 0x400;
                        Game.removeObject(slot);
                        Actor.frameCounter2 = -1;
                        deactivate();
                    }
                }
            }
        }
    }

    private void setMoveDirection() {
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

    static {
        // This starts above 13, so the first fireWeapon call passes its cooldown test.
        cooldown = 100;
        animLevel = 3;
        neighbors = new Actor[4];
    }
}
