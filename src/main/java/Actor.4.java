/**
 * Instance fields hold one actor's state. Static fields are shared by every actor, including
 * player and the trap list.
 */
public final class Actor implements Renderable {
  boolean active = false;
  int attachTo;
  // position in fixed point, 8 fractional bits
  int x, y;
  int homeY;
  int state;
  int speedX, speedY;
  /**
   * This buffer is shared by every actor and holds only the last loadBounds result. Entries 0 and
   * 2 are compared with x, entries 1 and 3 with y, in pixels.
   */
  static short[] scratch = new short[4];
  int accelX;
  int typeId;
  int energy;
  int childCount;
  int hitTimer;
  int flag;
  int frameCounter;
  int action;
  short[] params;
  public int animStep2;
  int flags;
  Actor child;
  /**
   * This buffer is shared like scratch, so its values last only until the next loadBounds into it.
   */
  static short[] frameBox = new short[4];
  Actor owner;
  int applyType;
  boolean actionReady;
  int spawnKind;
  int layer;
  public int bits;
  int phase;
  boolean dirty;
  boolean facingLeft;
  static Actor attackFx;
  static Actor player, leader;
  static Actor ally, current, anchor;
  static int actionCode;
  public static int cutscene;
  public static int coinsCollected, loadCount, pending, anim, maxEnergy, bonusTotal;
  public static int reward, lastCommand, cooldown = 100;
  static int cooldownTimer;
  static boolean bossMode;
  public static boolean pendingTurn;
  public static short trapCount;
  /**
   * Each entry packs Game.selected above bit 12 and applyType in the low 12 bits.
   */
  public static short[] trapList = new short[100];
  public static int bossCell;
  static boolean canFire, canUseB;
  public static final int[] masks;

  private void updateBehavior2() {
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
          if (cutscene == 0 && layer != 18) {
            layer = 18;
          }
          if (actionReady) {
            if (child == null) {
              child = spawnChild(30, 31, facingLeft, 0, 0);
              child.params = params;
              child.layer = 18;
            } else {
              child.restoreState(10);
            }
            owner.changeState(37, true);
            layer = 21;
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
                  if ((player.y >= y - 20480) && (player.y <= y)) {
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
                if (Math.abs(player.x - x) <= 4096) {
                  canSkill = true;
                }
              } else {
                // In cutscene 2 the spot is 12800 (50 px) ahead on the facing side and 14080 (55
                // px) further along y. Each axis allows 2048 (8 px) of slack.
                int targetX = (facingLeft) ? (x - 12800) : (x + 12800);
                if (Math.abs(player.x - targetX) <= 2048 &&
                    Math.abs(player.y - (y + 14080)) <= 2048) {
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
                // Game.timerActive off.
                if (cooldownTimer != 0) {
                  cooldownTimer = 0;
                  Game.timerActive = false;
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
                  attackFx = spawnChild(31, 12, true, 17920, -3840);
                } else {
                  attackFx = spawnChild(31, 12, true, 20480, 10752);
                }
              } else {
                player.facingLeft = false;
                attackFx = spawnChild(31, 12, true, -17920, -3840);
              }
            } else {
              if (cutscene > 0) {
                player.facingLeft = false;
                if (cutscene != 2) {
                  attackFx = spawnChild(31, 12, false, 17920, -3840);
                } else {
                  attackFx = spawnChild(31, 12, false, 20480, 10752);
                }
              } else {
                player.facingLeft = true;
                attackFx = spawnChild(31, 12, false, -17920, -3840);
              }
            }
            attackFx.layer = 21;
            // The player moves onto the effect, 3840 (15 px) further along y.
            player.x = attackFx.x;
            player.y = attackFx.y + 3840;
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
      // Each pass drains up to 5, never below 0, and takes the same amount from childCount.
      if (energy >= 5) {
        energy -= 5;
        childCount -= 5;
      } else {
        childCount -= energy;
        energy = 0;
      }
      canFire = false;
      canUseB = false;
      if (Game.autoUseMode == 0) {
        if (player.childCount > 0 &&
            player.childCount <= ((maxEnergy * 15) / 100)) {
          canFire = true;
        }
        // The limit is 20 percent of bonusTotal, so 50 gives 10.
        if (player.flag <= ((bonusTotal * 20) / 100)) {
          canUseB = true;
        }
        if (canFire && player.childCount > 0) {
          Game.useItem(false, Game.bonusC);
          switch (Game.bonusC) {
            case 0:
              // Only odd entries are decremented: bonusC 0 hits index 1 and bonusC 1 hits index 3.
              // Other values decrement nothing.
              Game.maxHealth[Game.bonusC * 2 + 1] -= 1;
              break;
            case 1:
              Game.maxHealth[Game.bonusC * 2 + 1] -= 1;
              break;
          }
        }
        if (canUseB) {
          Game.useItem(false, Game.spawnRate);
          switch (Game.spawnRate) {
            case 2:
              // spawnRate 2 hits index 5 and spawnRate 3 hits index 7. Other values decrement
              // nothing.
              Game.maxHealth[Game.spawnRate * 2 + 1] -= 1;
              break;
            case 3:
              Game.maxHealth[Game.spawnRate * 2 + 1] -= 1;
              break;
          }
        }
      }
      // Negating speedX keeps its sign matched to the new facing. It happens only on an actual
      // turn, and never during actions 23, 34, 42 or 33.
      if ((action != 23) && (action != 34) && (action != 42) && (action != 33)) {
        if (Game.isKeyHeld(36)) {
          if (!facingLeft) {
            speedX = -speedX;
            facingLeft = true;
          }
        } else if (Game.isKeyHeld(136)) {
          if (facingLeft) {
            speedX = -speedX;
            facingLeft = false;
          }
        }
      }
      if (((bits & 0x2000) != 0) && ((bits & 0x80) != 0)) {
        if (child != null) {
          if ((child.animStep2 != 0) &&
              (((bits & 1) == 0) || (player.y >= player.homeY) || (child.animStep2 >= 0))) {
            // This keeps the player 3840 (15 px) short of the carried child's y.
            player.y = child.y - 3840;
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
          if (Game.isKeyHeld(12)) {
            if (Game.isKeyHeld(4)) {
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
          if (Game.isKeyHeld(1048576) && Game.activeMenu == -1) {
            switch (cutscene) {
              case 1:
                targetState = 20;
                anim = 22;
                break;
              case 2:
                targetState = 29;
                anim = 21;
                break;
              case 3:
                targetState = 8;
                anim = 20;
                break;
            }
            break;
          }
          if (Game.isKeyPressed(1) || Game.isKeyHeld(1)) {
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
                  int stackId = 0;
                  child = spawnActor(33, 11, x, y + 5120, false);
                  child.layer = 20;
                  child.animStep2 = 10;
                  homeY = y;
                }
              } else if (((bits & 0x2000) != 0) && ((bits & 0x1) != 0)) {
                // The child is refreshed only within 24576 (96 px) of homeY.
                if (homeY - y < 24576) {
                  child.animStep2 = 10;
                }
              }
            }
            break;
          }
          if (Game.isKeyPressed(2) || Game.isKeyHeld(2)) {
            if (cutscene == 3) {
              if ((bits & 0x400) != 0) {
                targetState = 30;
                loadBounds(0, scratch);
                // This snaps y to the largest y bound, turning pixels into position units with <<
                // 8.
                y = scratch[3] << 8;
                bits = applyMask(1024, bits);
                dirty = false;
              }
            } else {
              if ((cutscene == 2) && Game.isKeyHeld(2)) {
                targetState = 32;
              }
            }
          }
          break;

        case 1:
          if (((bits & 0x1) == 0) && ((bits & 0x400) == 0) && (frameCounter > 1) &&
              (cutscene != 2)) {
            // speedX is halved on every pass the condition holds, and integer division truncates
            // toward zero.
            speedX = speedX / 2;
            if (cutscene == 3) {
              targetState = 34;
            }
          } else {
            if (!Game.isKeyHeld(12)) {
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
              loadBounds(0, scratch);
              // both tiles just above the bounds must be of kind 10
              if (((Game.tileAt(scratch[0] << 8,
                          (scratch[1] - 1) << 8) & 63) ==
                   10 &&
                   (Game.tileAt(scratch[2] << 8,
                          (scratch[1] - 1) << 8) & 63) ==
                       10)) {
                targetState = 5;
                // This snaps y to the smallest y bound.
                y = scratch[1] << 8;
                bits |= 0x400;
                dirty = true;
              }
            } else if ((bits & 1) != 0) {
              targetState = 5;
            }
          } else {
            if (!Game.isKeyHeld(3)) {
              if (cutscene == 2) {
                targetState = 26;
              }
            } else {
              if (Game.isKeyHeld(1)) {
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
            speedY = -speedY;
          }
        }
      } else {
        // A turn queued by input flips speedY once, after the new state is restored, and is then
        // cleared.
        if (pendingTurn) {
          speedY = -speedY;
          pendingTurn = false;
        }
      }
    }
    updateFrame();
  }

  private void handleAction() {
    if (state != 0) {
      if (state >= 1 && state < 5) {
        if (actionReady && (attachTo != -1) && (applyType >= 0) && (state == 4)) {
          Game.actorFlags[applyType] |= 0x400;
          Game.removeActor(attachTo);
          removeSelf();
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
          loadBounds(2, frameBox);
          switch (params[0]) {
            case 0:
            case 1:
              // The actor patrols 768 (3 px) per pass between box edges; the last step lands
              // exactly on the edge and flips animStep2. An actor already past the edge it heads
              // for does not move on that axis.
              if (animStep2 == 0) {
                if (x >= frameBox[0] << 8) {
                  if ((x - 768) >= frameBox[0] << 8) {
                    x -= 768;
                  } else {
                    x -= x - (frameBox[0] << 8);
                    animStep2 = 1;
                  }
                }
              } else {
                if (x <= frameBox[2] << 8) {
                  if ((x + 768) <= frameBox[2] << 8) {
                    x += 768;
                  } else {
                    x += (frameBox[2] << 8) - x;
                    animStep2 = 0;
                  }
                }
              }
              break;

            case 2:
            case 3:
              // animStep2 2 heads toward frameBox[1]; any other value heads toward frameBox[3].
              if (animStep2 == 2) {
                if (y >= frameBox[1] << 8) {
                  if ((y - 768) >= frameBox[1] << 8) {
                    y -= 768;
                  } else {
                    y -= y - (frameBox[1] << 8);
                    animStep2 = 3;
                  }
                }
              } else {
                if (y <= frameBox[3] << 8) {
                  if ((y + 768) <= frameBox[3] << 8) {
                    y += 768;
                  } else {
                    y += (frameBox[3] << 8) - y;
                    animStep2 = 2;
                  }
                }
              }
              break;
          }
          loadBounds(0, scratch);
          if (player.isWithin(scratch)) {
            changeState(27, true);
          }
        }
        if (actionReady && (state == 22)) {
          changeState(0, true);
          // This indexes Game.actors with attachTo, so attachTo must name a live entry here.
          Game.actorFlags[Game.actors[attachTo].applyType] |= 0x800;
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
        int stackId = 0;
        // In the rise, each pass lifts y by 768 (3 px) while counting down. Reaching 0 jumps to
        // -11, then ten still passes count up to -1, after which the actor falls 2048 (8 px) per
        // pass. A start of 10 rises 30 px.
        if (animStep2 > 0) {
          animStep2--;
          if (animStep2 == 0) {
            animStep2 = -11;
          }
          y -= 768;
        } else if (animStep2 < -1) {
          animStep2++;
        } else {
          y += 2048;
        }
        // Once y is less than homeY + 5120 and the player lacks bit 0x2000, the rise ends and the
        // fall begins.
        if (y < player.homeY + 5120) {
          if ((player.bits & 0x2000) == 0) {
            animStep2 = -1;
          }
        }
        // This rounds the height above homeY up to whole 2560-unit (10 px) steps. For example,
        // 6000 gives 2 with a remainder, so 3. Division truncates toward zero, so stackId is
        // negative only once y is 2560 or more past homeY.
        stackId = (player.homeY - y) / 2560;
        if (stackId < 0) {
          if (childCount > 0) {
            childCount = 0;
          }
        } else {
          if (((player.homeY - y) % 2560) != 0) {
            stackId++;
          }
          if ((y <= (player.homeY - childCount * 2560)) &&
              (animStep2 != -1)) {
            // the bound is re-read on every pass while childCount grows
            for (int i = 0; i < stackId - childCount; i++) {
              // Both i and childCount grow here, so from childCount 0 and stackId 4 this spawns
              // two segments (i=0, i=1), not four. Each segment stores its index in animStep2.
              childCount++;
              spawnActor(33, 13, x,
                  player.homeY - childCount * 2560, false).animStep2 = childCount;
            }
          }
          if (animStep2 == -1) {
            if (((player.homeY - y) / 2560) == 0) {
              childCount = 0;
            } else {
              if (stackId < childCount && childCount > 0) {
                childCount--;
              }
            }
          }
        }
        if (attachTo != -1) {
          // The actor is removed only while falling and at least 3840 (15 px) past homeY. Clearing
          // player.child lets action 0 spawn a new one.
          if ((animStep2 == -1) && (y >= player.homeY + 3840)) {
            Game.removeActor(attachTo);
            removeSelf();
            player.child = null;
            return;
          }
        }
      } else if (state == 13) {
        int stackId = 0;
        if (player.child != null) {
          // A segment goes once the falling head has fewer segments than this one's index and has
          // reached its height. It also goes as soon as the column is gone or empty.
          if ((animStep2 > player.child.childCount) &&
              (player.child.animStep2 == -1)) {
            if (player.child.y >= player.homeY - (animStep2 * 2560)) {
              stackId = 1;
            }
          }
        }
        if (player.child == null || player.child.childCount == 0) {
          stackId = 1;
        }
        if (attachTo != -1) {
          if (stackId != 0) {
            Game.removeActor(attachTo);
            removeSelf();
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
        if (actionReady && (attachTo != -1)) {
          Game.removeActor(attachTo);
          removeSelf();
          return;
        }
      }
    }
    updateFrame();
  }

  private void clampToView() {
    // An actor 16 to 31 px before cameraY is moved 320 px past cameraY.
    if (((y >> 8) <= Game.cameraY - 16) && ((y >> 8) > (Game.cameraY - 32))) {
      y = ((Game.cameraY + 320) << 8);
    }
    // This applies more than 48 px outside cameraX..cameraX+240. Only attached actors with
    // applyType above 0 are removed, and removing one skips updateFrame.
    if (((x >> 8) < (Game.cameraX - 48)) || ((x >> 8) > (Game.cameraX + 240 + 48))) {
      if (attachTo != -1) {
        if (applyType > 0) {
          Game.actorFlags[applyType] = applyMask(16, Game.actorFlags[applyType]);
          Game.removeActor(attachTo);
          removeSelf();
          return;
        }
      }
    }
    updateFrame();
  }

  private void handleMove() {
    if (state == 1) {
      if (actionReady)
        changeState(2, true);
    } else if (state == 2) {
      loadBounds(2, scratch);
      if (player.isWithin(scratch)) {
        changeState(3, true);
      }
    } else if (state == 3) {
      if (actionReady) {
        if (x < player.x) {
          flipFacing(false);
        } else {
          flipFacing(true);
        }
        changeState(4, true);
      }
    } else if (state == 4) {
      if (actionReady) {
        loadBounds(2, scratch);
        if (!player.isWithin(scratch)) {
          changeState(2, true);
        }
        if (actionReady) {
          if (x < player.x) {
            flipFacing(false);
          } else {
            flipFacing(true);
          }
          changeState(4, true);
        }
      }
    } else if (state == 5) {
      loadBounds(2, scratch);
      if (actionReady) {
        if (!player.isWithin(scratch)) {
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
    updateFrame();
  }

  private void checkTraps() {
    if (applyType > 0) {
      for (int i = 0; i < trapCount; i++) {
        // each entry packs the selection in the high 4 bits and the type in the low 12
        if ((Game.selected == ((trapList[i] >> 12) & 0xf)) &&
            (attachTo != -1) &&
            ((trapList[i] & 0xfff) == applyType)) {
          Game.actorFlags[applyType] |= 0x400;
          Game.removeActor(attachTo);
          removeSelf();
          return;
        }
      }
    }
  }

  private void placeTrap() {
    if (state == 1 || state == 3) {
      if (actionReady) {
        if (attachTo != -1) {
          if (applyType >= 0) {
            trapCount++;
            trapList[trapCount - 1] =
                (short)(Game.selected << 12 | applyType & 0xfff);
            Game.actorFlags[applyType] |= 0x400;
            Game.removeActor(attachTo);
            removeSelf();
            return;
          }
        }
      }
    }
  }

  private void handleUse() {
    if (state == 1) {
      if (child == null) {
        child = spawnChild(spawnKind, 3, facingLeft, 0, 0);
        child.layer = 18;
      }
      if (actionReady) {
        changeState(2, true);
        return;
      }
    } else if (state == 2) {
      if (child == null) {
        child = spawnChild(spawnKind, 3, facingLeft, 0, 0);
        child.layer = 18;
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
        // findActor returns -1 when no matching actor exists, so one is created.
        if ((index = Game.findActor(params[0])) == -1) {
          interactActor = Game.createActor(params[0], true);
        } else {
          interactActor = Game.actors[index];
        }
        if (interactActor.state == 0) {
          interactActor.changeState(1, true);
          changeState(6, true);
          // An idle target gets bit params[1] set. Otherwise the bit is toggled, so it is cleared
          // only if it was set.
          Game.actionTable[Game.selected] |= 1 << params[1];
        } else {
          interactActor.changeState(7, true);
          changeState(4, true);
          Game.actionTable[Game.selected] ^= 1 << params[1];
        }
      }
    }
  }

  private void collectItem() {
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
        if (attachTo != -1) {
          if (applyType >= 0) {
            Game.actorFlags[applyType] |= 0x400;
            Game.removeActor(attachTo);
            removeSelf();
            return;
          }
        }
      }
    }
  }

  private void updateBoss() {
    if (bossMode) {
      if (player.action == 49) {
        loadBounds(2, frameBox);
        // The actor descends 1536 (6 px) per pass toward homeY, keeping the player 5632 (22 px)
        // short of it. The last step lands exactly on homeY.
        if (y <= homeY) {
          if ((y + 1536) <= homeY) {
            y += 1536;
            player.y = y - 5632;
          } else {
            y += homeY - y;
            player.y = y - 5632;
            player.restoreState(2);
            // The arithmetic shift rounds toward negative infinity, so -3 becomes -2.
            player.speedY = player.speedY >> 1;
            changeState(0, true);
          }
        }
      } else {
        if ((player.bits & 0x10000) != 0) {
          if (this.applyType == bossCell) {
            if (player.action == 0) {
              player.action = 50;
              changeState(1, true);
            }
            loadBounds(2, frameBox);
            if (y >= frameBox[1] << 8) {
              if ((y - 1536) >= frameBox[1] << 8) {
                y -= 1536;
                player.y = y - 5632;
              } else {
                y -= y - (frameBox[1] << 8);
                player.y = y - 5632;
                Game.setMode(6);
                // Selection 0 resets the counters and the odd maxHealth entries.
                if (Game.selected == 0) {
                  coinsCollected = 0;
                  reward = 0;
                  loadCount = 0;
                  Game.maxHealth[1] = 5;
                  Game.maxHealth[3] = 2;
                  Game.maxHealth[5] = 5;
                  Game.maxHealth[7] = 2;
                  Game.maxHealth[9] = 0;
                  Game.maxHealth[11] = 0;
                  Game.maxHealth[13] = 0;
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
      if ((params[0] == Game.selected) &&
          ((Game.selected == Game.pendingLevel) || (Game.selected == 0))) {
        Game.pendingLevel = -1;
        spawnChild(31, 12, false, 0, 0);
        if (attachTo != -1) {
          if (applyType >= 0) {
            Game.actorFlags[applyType] |= 0x400;
            Game.removeActor(attachTo);
            removeSelf();
            return;
          }
        }
      }
    }
  }
}
