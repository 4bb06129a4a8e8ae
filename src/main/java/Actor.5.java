import java.util.Random;

public final class Actor
    implements Renderable {
  int slot;
  int cell;
  AnimSet animSet;
  int state;
  int childCount;
  int animFrame;
  int animSet2;
  int counter3;
  int cooldownTimer2;
  int action;
  short[] params;
  int hold;
  boolean facingLeft;
  /**
   * Shared by every actor. readBounds overwrites it, so its contents only hold until the next
   * readBounds call.
   */
  static short[] scratch = new short[4];
  // player actor
  static Actor player;
  static int actionCode;
  static Actor anchor;
  static Actor altEffect;
  static Actor guard;
  static int levelTime;
  static Actor attackFx;
  static Actor[] neighbors = new Actor[4];
  static Actor current;
  /**
   * Positions and velocities are fixed point with 8 fractional bits, so pixel values are shifted
   * left by 8. For example, 3328 is 13 px and 256 is 1 px per tick.
   */
  int posX, posY;
  int velX, velY;
  int accelX;
  int moveSpeed;
  // child actor spawned by this one
  Actor child;
  int hitTimer;
  int stage;
  int flags;
  int heldTicks;
  // animation tick counter
  int frameCounter;
  int hits;
  int animStep;
  boolean actionReady;
  public int flags2;
  int fadeDir;
  public int bits;
  public static int cooldown = 100;
  public static int loadCount;
  public static int maxEnergy;
  public static int bonusTotal;
  public static int coinsCollected;
  public static int anim;
  public static int attackCount;
  static int cooldownTimer;
  static int activeSlot;
  public static int cutscene;
  public int animStep2;
  public static int cooldownTicks;
  static boolean inMenu;
  public static int timeRemaining;
  public static int levelOffsetX;
  public static int levelOffsetY;
  public int idleTicks;
  public int fireCooldown;
  public boolean busy;
  // special attack requested
  public boolean wantsSpecial;
  boolean dying;
  boolean active = false;
  static int burstCount;
  int homeX, homeY;
  int attackTicks;
  int comboIndex;
  static Actor focusTarget;
  public EffectFactory effect;

  private void updateMovement() {
    if ((state >= 0 && state <= 2)
        || (state == 4 && velY != 0))
    {
      // scratch holds x bounds at indices 0 and 2 and y bounds at 1 and 3, in whole pixels. A
      // params[0] of 0 or 1 checks the x pair, 2 or 3 the y pair.
      readBounds(2, scratch);
      switch (params[0]) {
        case 0:
        case 1:
          if (posX <= ((int) (scratch[0]) << 8)) {
            animStep2 = 1;
            changeState(3, true);
            break;
          }
          if (posX >= ((int) (scratch[2]) << 8)) {
            animStep2 = 0;
            changeState(3, true);
          }
          break;
        case 2:
        case 3:
          if (posY <= ((int) (scratch[1]) << 8)) {
            animStep2 = 3;
            changeState(4, true);
            break;
          }
          if (posY >= ((int) (scratch[3]) << 8)) {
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
        readBounds(2, scratch);
        if (player.overlapsBounds(scratch))
          changeState(7, true);
      } else {
        // Once stopped with none of bits 4, 8, 0x10 or 0x20 set, the cycle ends and state 8 waits
        // for the player again.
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

    releaseChildren();

    // Carries the player on this platform. Vertical ones (params[0] >= 2) set the player 13 px
    // above. Horizontal ones add the x moved since the last tick, then reset homeX so the next
    // tick adds only new movement.
    if ((player.bits & 0x8000) != 0
        && (player.bits & 0x80) != 0 && state <= 4)
    {
      readBounds(0, scratch);
      if (activeSlot == slot
          && (player.overlapsBounds(scratch) || (player.animStep2 == params[0])))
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
  private void updateIdle() {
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

    releaseChildren();
  }
  private void updateScripted() {
    if (state == 4) {
      if (actionReady && cooldownTimer2 == 11)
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

    releaseChildren();
  }
  private void updateInteraction() {
    if (state == 46) {
      if (actionReady)
        changeState(47, true);
    } else if (state == 47) {
      if (actionReady && Game.actionHeld)
        changeState(48, true);
    } else if (state == 48) {
      if (slot != -1 && actionReady) {
        inMenu = false;
        // Returns at once so releaseChildren is not reached after the slot is handed back.
        Game.releaseSlot(slot);
        freeSlot();
        return;
      }
    } else if (state == 12 && cutscene != 0) {
      if (frameCounter == 2) {
        // Runs on frame 2 only. A positive cutscene picks the restored state: 1 gives 17, 2 gives
        // 26 plus bit 0x800, any other gives 5. A value of -1 returns the player to stage 1.
        if (cutscene > 0) {
          player.stage = 30;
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
          player.stage = 1;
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
        freeSlot();
        return;
      }
    } else if (state == 13 && frameCounter == 2) {
      spawnChild(32, 1, false, 0, 0);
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
      releaseChildren();
      return;
    } else {
      if (state != 17 && this != focusTarget) {
        if (state == 17) {
          if (effect.elapsed > effect.duration) {
            if (actionReady && slot != -1) {
              Game.releaseSlot(slot);
              freeSlot();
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
              freeSlot();
              return;
            }
            if (slot != -1 && state == 27) {
              // One actor is spawned per 42 px row from the player upward, rows + 1 in all.
              // Example: the player 76 px below offsetTable gives (76 + 50) / 42 + 1 = 4, so five
              // actors at 0, 42, 84, 126 and 168 px up. attackFx keeps only the last one.
              int rows = (((player.posY >> 8) - Game.offsetTable) + ((21 * 2) + 8)) / 42 + 1;
              for (int row = 0; row <= rows; row++) {
                attackFx = spawnActor(31, 28, player.posX, player.posY - (row * 42 << 8), false);
              }
              Game.releaseSlot(slot);
              freeSlot();
              return;
            }
            if (slot != -1 && state == 28 && (anim == 8 || anim == 18)) {
              if (anim == 8) {
                anim = 18;
                Game.prepareBoss();
                // Each x is mirrored by facing, so distance d from the left edge becomes cameraX +
                // 240 - d, treating the screen as 240 px wide. The first actor starts 80 px
                // (20480) beyond the edge.
                attackFx = spawnActor(31, 19, player.facingLeft ? (((Game.cameraX + 240) << 8) + 20480) : ((Game.cameraX << 8) - 20480), (Game.offsetTable + 100) << 8, false);
                attackFx.facingLeft = player.facingLeft;
                attackFx.changeState(19, true);
                attackFx = spawnActor(31, 25, player.facingLeft ? ((Game.cameraX + 240 - 110) << 8) : ((Game.cameraX + 110) << 8), (Game.offsetTable + 55) << 8, false);
                attackFx.homeX = attackFx.posX;
                attackFx.facingLeft = player.facingLeft;
                attackFx.changeState(25, true);
                attackFx = spawnActor(31, 24, player.facingLeft ? ((Game.cameraX + 240) << 8) : (Game.cameraX << 8), (Game.offsetTable + 45) << 8, false);
                attackFx.homeX = attackFx.posX;
                attackFx.facingLeft = player.facingLeft;
                attackFx.changeState(24, true);
                attackFx = spawnActor(31, 23, player.facingLeft ? ((Game.cameraX + 240 - 60) << 8) : ((Game.cameraX + 60) << 8), (Game.offsetTable + 90) << 8, false);
                attackFx.homeX = attackFx.posX;
                attackFx.facingLeft = player.facingLeft;
                attackFx.changeState(23, true);
                attackFx = spawnActor(31, 26, player.facingLeft ? ((Game.cameraX + 240 - 180) << 8) : ((Game.cameraX + 180) << 8), (Game.offsetTable + 95) << 8, false);
                attackFx.homeX = attackFx.posX;
                attackFx.facingLeft = player.facingLeft;
                attackFx.changeState(26, true);
                attackFx = spawnActor(31, 24, player.facingLeft ? ((Game.cameraX + 240 - 200) << 8) : ((Game.cameraX + 200) << 8), (Game.offsetTable + 160) << 8, false);
                attackFx.homeX = attackFx.posX;
                attackFx.facingLeft = player.facingLeft;
                attackFx.changeState(24, true);
                attackFx = spawnActor(31, 25, player.facingLeft ? ((Game.cameraX + 240 - 4) << 8) : ((Game.cameraX + 4) << 8), (Game.offsetTable + 170) << 8, false);
                attackFx.homeX = attackFx.posX;
                attackFx.facingLeft = player.facingLeft;
                attackFx.changeState(25, true);
                attackFx = spawnActor(31, 25, player.facingLeft ? ((Game.cameraX + 240 - 100) << 8) : ((Game.cameraX + 100) << 8), (Game.offsetTable + 210) << 8, false);
                attackFx.homeX = attackFx.posX;
                attackFx.facingLeft = player.facingLeft;
                attackFx.changeState(25, true);
              }
              Game.releaseSlot(slot);
              freeSlot();
              return;
            }
            if (slot != -1 && state == 28 && (anim == 7 || anim == 17)) {
              if (anim == 7) {
                anim = 17;
                Game.prepareStage2();
                attackFx = spawnActor(31, 20, (Game.cameraX + 120) << 8, (Game.offsetTable + 100) << 8, false);
                attackFx.facingLeft = player.facingLeft;
                attackFx.changeState(20, true);
              }
              Game.releaseSlot(slot);
              freeSlot();
              return;
            }
          }
          if (state == 19) {
            int count = 0;
            if (slot != -1 && !Game.bossActive) {
              attackCount += 4;
              cooldownTimer = 0;
              player.restoreState(0);
              releaseChildren();
              Game.releaseSlot(slot);
              freeSlot();
              return;
            }
          }
          if (state == 20) {
            // Fires every six frames from 1 to 31, six sound and stage advances in all.
            if (frameCounter == 1 || frameCounter == 7 || frameCounter == 13 || frameCounter == 19 || frameCounter == 25 || frameCounter == 31) {
              Game.playSound(2);
              Game.advanceStage();
            }
            if (actionReady) {
              if (frameCounter == 5) {
                attackCount++;
                posX = (Game.cameraX + 160) << 8;
                posY = (Game.offsetTable + 110) << 8;
              }
              if (frameCounter == 11) {
                attackCount++;
                posX = (Game.cameraX + 70) << 8;
                posY = (Game.offsetTable + 125) << 8;
              }
              if (frameCounter == 18) {
                attackCount++;
                posX = (Game.cameraX + 180) << 8;
                posY = (Game.offsetTable + 70) << 8;
              }
              if (frameCounter == 23) {
                attackCount++;
                posX = (Game.cameraX + 60) << 8;
                posY = (Game.offsetTable + 30) << 8;
              }
              if (frameCounter == 28) {
                attackCount++;
                posX = (Game.cameraX + 190) << 8;
                posY = (Game.offsetTable + 10) << 8;
              }
            }
            if (slot != -1 && !Game.bossDefeated) {
              attackCount++;
              cooldownTimer = 0;
              player.restoreState(0);
              releaseChildren();
              Game.releaseSlot(slot);
              freeSlot();
              return;
            }
          }
          if (state >= 23 && state <= 26) {
            // wrap around to the other side of the screen
            if (facingLeft) {
              int out;
              if ((out = (posX >> 8) + 40 < Game.cameraX ? 1 : 0) != 0) {
                posX = (Game.cameraX + 240) << 8;
              }
            } else {
              int out;
              if ((out = (posX >> 8) - 40 > Game.cameraX + 240 ? 1 : 0) != 0) {
                posX = Game.cameraX << 8;
              }
            }
            if (slot != -1 && !Game.bossActive) {
              Game.releaseSlot(slot);
              freeSlot();
              return;
            }
          }
        } else if (actionReady && slot != -1 && this != focusTarget) {
          Game.releaseSlot(slot);
          freeSlot();
          return;
        }
      } else {
        // attackCount drops to 0 only once cooldownTicks has run out.
        if (cooldownTicks > 0)
          cooldownTicks--;
        else
          attackCount = 0;
        if (actionReady) {
          changeState(0, true);
          return;
        }
      }
    }

    releaseChildren();
  }
  private void updateAnimation() {
    if (actionCode < 20) {
      animSet = Game.animSets[5];
      animSet.stateTimer = Game.stats[5];
    }
    int[] frames = lookupFrames(actionCode);
    // frames[0] packs two numbers, e.g. 12034 gives animFrame 34 and animSet2 12.
    animFrame = frames[0] % 1000;
    animSet2 = frames[0] / 1000;
    startState(0);
  }
  private void updateStageTimer() {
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
      Game.clearEnemies();
      actionCode = 0;
    }
    if (actionReady
        && (flags & 2) != 0)
    {
      startState(99);
    }

    releaseChildren();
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
   * Subtracts elapsed time and, once the level runs out, loads the next one and carries the
   * overrun into it. Example: 5 left and 12 elapsed gives -7, so coinsCollected is 7 and a level
   * of 20 starts with 13.
   */
  private void tickWait(int elapsed, boolean keepStats) {
    timeRemaining -= elapsed;
    if (timeRemaining > 0) {
      return;
    }
    if (keepStats && cutscene == 0) {
      Game.clearLevel();
    }
    cooldown = 13;
    try {
      int[] stats;
      // loadCount is raised before loading, so an exception from loadLevel still leaves it
      // advanced and skips every assignment after it.
      loadCount++;
      coinsCollected = -timeRemaining;
      stats = Game.loadLevel(loadCount);
      // Adds 100 per levelOffsetX and 50 per levelOffsetY, e.g. stats[3] of 300 with levelOffsetX
      // 2 gives 500.
      maxEnergy = stats[3] + levelOffsetX * 100;
      bonusTotal = stats[4] + levelOffsetY * 50;
      player.childCount = maxEnergy;
      player.scoreLimit = bonusTotal;
      player.animFrame = stats[5];
      player.animSet2 = stats[6];
      levelTime = stats[2];
      // carry the overflow into the following level
      if (levelTime <= coinsCollected) {
        timeRemaining = levelTime;
        tickWait(coinsCollected, false);
      } else
        timeRemaining = levelTime - coinsCollected;
    } catch (Exception ex) {

    }
  }
  private void reset() {
    // Only states below 5 are reset. Stage 21 leaves flags2 bit 2 as it was.
    if (state >= 5)
      return;
    fireCooldown = 0;
    idleTicks = 0;
    hold = -1;
    busy = false;
    effect = null;
    dying = false;
    active = false;
    homeX = 0;
    homeY = 0;
    attackTicks = 0;
    comboIndex = 0;
    fadeDir = 0;
    loadStats();
    restoreState(1);
    if (stage == 21)
      return;
    flags2 |= 2;
  }
  private void updateAi() {
    int nextAction = 99;

    if (action == 0 || action == 98 || action == 97) {
    } else {
      if (dying) {
        if (player.state == 28) {
          readBounds(0, scratch);
          // Fires on every third player frame from 1 to 22, eight bursts in all.
          if (player.frameCounter == 1 || player.frameCounter == 4 || player.frameCounter == 7 ||
              player.frameCounter == 10 || player.frameCounter == 13 || player.frameCounter == 16 ||
              player.frameCounter == 19 || player.frameCounter == 22)
          {
            EffectFactory.spawnEffect(37 + Game.randomRange(-5, 5), 2, posX,
              scratch[1] << 8, 0, 0, false, posX < player.posX, true, true);
            attackCount++;
          }
        }
        // Death begins only from player frame 22 with no childCount left. Clearing dying makes
        // this branch run once.
        if (player.frameCounter >= 22 && childCount <= 0) {
          dying = !dying;
          startDeath();
        }
        return;
      }

      if (attackTicks > 0) {
        int effectBase, ticks = 0;
        if (anim == 18)
          effectBase = 180;
        else
          effectBase = 113;
        readBounds(0, scratch);
        --attackTicks;
        // Spawns an effect every second tick. Ticks 4, 2 and 0 also spawn actors 5 px before posX,
        // at it, and 7 px past it.
        if ((attackTicks % 2) == 0)
          EffectFactory.spawnEffect(effectBase + Game.randomRange(-15, 15), 2, posX, scratch[1] << 8,
            0, 0, false, posX < player.posX, true, false);
        if (attackTicks == 4) {
          attackFx = spawnActor(31, 6, posX - 1280, scratch[3] << 8, false);
        }
        if (attackTicks == 2) {
          // nextInt() % 2 is -1, 0 or 1, so the absolute value picks type 6 or 7. The y is the
          // midpoint of the two vertical bounds less 2.5 px: (a + b - 5) << 7 equals (a + b - 5) /
          // 2 * 256. Example: 10 and 40 give 45 << 7 = 5760, which is 22.5 px.
          attackFx = spawnActor(31, 6 + Math.abs(new java.util.Random().nextInt() % 2), posX, (scratch[3] + scratch[1] - 5) << 7, false);
        }
        if (attackTicks == 0) {
          attackFx = spawnActor(31, 6 + Math.abs(new java.util.Random().nextInt() % 2), posX + 1792, scratch[3] << 8, false);
        }
      } else {
        if (attackTicks == 0
            && burstCount > 0
            && action == 5)
        {
          burstCount--;
          if (childCount > 0) {
            setState(1);
          } else {
            readBounds(0, scratch);
            startDeath();
          }
        }
      }
    }
    // face the player when close, otherwise turn at the range limits
    if (stage == 21) {
      if (cell >= 0
          && actionReady
          && isCloseTo(params[1], 150))
      {
        flipFacing(false);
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
          flipFacing(true);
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
          if (stage <= 11 && state == 6)
            nextAction = 8;
          else if (stage >= 12 && stage <= 18 && state == 5)
            nextAction = 18;
          else if (state == 3)
            nextAction = 40;
        }

        if (frameCounter == 1 || frameCounter == 4) {
          boolean shake = false;
          if (stage <= 11 && state == 7)
            shake = true;
          else if (stage >= 12 && stage <= 18 && state == 6)
            shake = true;
          else if (state == 4)
            shake = true;
          if (shake)
            Game.playSound(0);
        }
        if ((stage >= 12 && stage <= 18
            && state == 7) ||
            (stage <= 11 && state == 8)
            || (stage >= 19 && state == 5)
            ||
                (stage == 21))
          {
          if (actionReady && busy) {
            spawnChild(31, 13, false, 0, -3072);
            busy = false;
            spawnRandomDrops();
          }
        }
        break;
      case 1:

        if (stage == 21) {
          if (isCloseTo(params[1], 150)) {
            if (stage == 21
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
          if (stage == 10) {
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

          else if (stage == 11)
            nextAction = 13;

          else if (stage == 12)
            nextAction = 20;

          else if (stage == 13)
            nextAction = 23;

          else if (stage >= 14 && stage <= 18)
            nextAction = 26;

          else nextAction = 35;
          flipFacing(true);
        }

        else if (actionReady)
          if (stage == 19 || stage == 20)
            nextAction = 36;
          else nextAction = 2;
        break;
      case 2:

        if (stage == 21) {
          if (isCloseTo(params[1], 150)) {
            // Holds 70 px (17920) to the side of the player and 50 px (12800) off on y, stepping 5
            // px (1280) at a time.
            if (posX > player.posX)
              stepToward(player.posX + 17920, player.posY - 12800, 1280);
            else if (posX < player.posX)
              stepToward(player.posX - 17920, player.posY - 12800, 1280);
            if (stage == 21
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
          if (stage == 10) {
            if (comboIndex <= 0)
              comboIndex = 9;
            else if (comboIndex < 10)
              comboIndex++;
            else
              comboIndex = 9;
            nextAction = comboIndex;
          }

          else if (stage == 11)
            nextAction = 13;

          else if (stage == 12)
            nextAction = 20;

          else if (stage == 13)
            nextAction = 23;

          else if (stage >= 14 && stage <= 18)
            nextAction = 26;

          else nextAction = 35;
          flipFacing(true);
        }
        break;
      case 3:

        if (idleTicks > 0) {
          // Set to 22 when a special is queued. When it runs out, the next action is 15 from stage
          // 12 up, otherwise 4.
          if (--idleTicks <= 0) {
            idleTicks = 0;
            if (stage >= 12)   nextAction = 15;
            else nextAction = 4;
          }
        }
        break;
      case 4:

        if (stage == 13)

          if (state == 1)
          if (actionReady) nextAction = 24;
        break;
      case 5:

        fireCooldown = 0;
        break;
      case 6:

        if (stage <= 11) {
          if ((state == 9 || state == 10)
              || (state == 9))
            if (actionReady && wantsSpecial) {
              nextAction = 27;
              wantsSpecial = false;
              idleTicks = 22;
            }
          break;
        }
        if (stage == 13 && state == 9 && actionReady) {
          nextAction = 1;
        }
        else if (actionReady && wantsSpecial) {
          nextAction = 27;
          wantsSpecial = false;
          idleTicks = 22;
        }
        if (stage == 13 && state == 9 && frameCounter == 8) {
          child = spawnChild(stage, 10, facingLeft, 45 << 8, -9 << 8);
          child.setState(25);
          child.params = params;
          child.loadStats();
        }
        if (stage == 21 && state == 3 && frameCounter == 11) {
          child = spawnChild(stage, 5, facingLeft, 21 << 8, -5 << 8);
          child.setState(30);
          child.params = params;
          child.loadStats();
          hits = 0;
        }
        break;
      case 97:

        if (slot != -1 && actionReady) {
          Game.releaseSlot(slot);
          freeSlot();
          return;
        }
        break;
      case 98:

        if ((bits & 0x3c) != 0) {
          if (stage == 13)
            nextAction = 28;
          if (stage == 21)
            nextAction = 31;
        }
    }

    // Nothing is restored while nextAction keeps its sentinel 99, unless the animation has
    // finished with flags bit 2 set, in which case restoreState receives 99 itself. Only the low
    // byte is compared, so 355 would also read as 99.
    if ((nextAction & 0xff) != 99 || (actionReady && (flags & 2) != 0)) {
      restoreState(nextAction);
    }

    releaseChildren();
  }

}
