public final class Actor implements Renderable {

	int attachTo;
	int applyType;
	int animId;
	int addr;
	int ticks;
	int startX;
	int startY;

	/** Behaviour mode dispatched by {@link #runCommand()}. */
	int variant;

	/** Per-actor parameters read by {@link #runCommand()} and {@link #enterLocation()}. */
	short[] params;

	boolean flipX;

	/** Scratch rectangle reused by bounds checks. */
	static short[] scratchA = new short[4];

	static Actor player;
	static Actor focus;
	static Actor leader;
	static Actor anchor;

	/** Per-slot actor references used by scene warps. */
	static Actor[] slots = new Actor[4];

	static Actor selected;

	int x;
	int y;
	int dx;
	int speedX;
	int dy;
	int speedY;
	int totalLen;
	int offsetX;
	int offsetY;

	Actor child;

	int kind;
	int extra;
	int hitCount;
	boolean frameDone;

	static int tickA;
	static int tickB;

	int lastX;
	int lastY;

	public static short[][] animTable = new short[1][6];
	public static int levelTime;
	public static int spawnRate;
	public static int soundMode;
	public static int musicMode;

	static int lastInput;
	static int maxPlayers = 3;
	static boolean muted;
	static boolean dirty;
	public static int mapH;
	public int spriteX;
	boolean active = false;

	static int order;

	int prevX;
	int sizeX;

	static Actor head;

	int lastAnim = -1;
	int counter = 0;
	int chain;

	private void runCommand() {
        readBounds(2, scratchA);

		switch (variant) {
			case 1:

				if (params[1] == 4) {
					if ((game.mapH[game.selected] & 1 << params[5]) != 0) {
						return;
					}
					// params[8] packs a map index and a bit as index * 100 + bit. For example, 305
					// tests bit 5 of game.mapH[3].
					if (!player.overlaps(scratchA) || (game.mapH[params[8] / 100] & 1 << params[8] % 100) == 0) {
						return;
					}
					addr = -1;
				}

				if (params[1] == 2 && (game.mapH[game.selected] & 1 << params[5]) == 0) {
					if (game.selected == 0) {
						int i = game.findActorIndex(params[0]);
						if (i == -1) {
							return;
						}
						// The player's addr is compared against half of levelTime.
						if (game.locked[i] == player && player.addr <= levelTime >> 1) {
							int j = game.findActorIndex(params[7]);
							if (j == -1) {
								return;
							}
							Actor actor = game.locked[j];
							actor.addr = -1;
							actor.ticks = 1;
							actor.releaseChildren();
							actor.setState(1);
							x = actor.x;
							y = actor.y;
							addr = -1;
						}
					}

					if (addr != -1) {
						int i = game.findActorIndex(params[7]);
						if (i == -1) {
							return;
						}
						Actor actor = game.locked[i];
						if (actor.addr > 0) {
							if (actor.ticks == 0) {
								actor.ticks = 1;
							}
							return;
						}
						actor.addr = -1;
						x = actor.x;
						y = actor.y;
						addr = -1;
					}
				}

			// Both totalLen and sizeX must be -1, so a new command starts only when none is
			// pending.
			if (!game.busy && (player.overlaps(scratchA) || addr == -1) && (game.mapH[game.selected] & 1 << params[5]) == 0
						&& game.totalLen == -1 && game.sizeX == -1) {
					game.muted = false;
					game.totalLen = params[2];
					game.sizeX = params[3];

					if (params[1] == 1) {
						game.stepTimer = 0;
						game.accumA = 4;
						game.frameTimer = 1;
					}
					if (params[1] == 6) {
						game.stepTimer = 0;
						game.accumA = 8;
						game.frameTimer = 1;
					}

					if (game.currentActor != null && game.currentActor != this && game.currentActor.attachTo != -1) {
						game.currentActor.lastAnim = -1;
						if (game.currentActor.attachTo == -1) {
							game.currentActor = null;
						} else game.removeActor(game.currentActor.attachTo);
					}

					game.needsRefresh = true;

					game.currentActor = this;
					if (params[0] != -1) {
						int i = game.findActorIndex(params[0]);
						Actor actor;
						if (i == -1)
							actor = game.spawnActor(params[0], true);
						else actor = game.locked[i];
						if (actor == player)
							;
						else actor.addr = -1;
					}
					// Setting this bit in the current map entry keeps the command from firing
					// again, since the checks above require it clear.
					if (params[5] > 0)
						game.mapH[game.selected] |= 1 << params[5];

					if (params[6] > 1) {
						// spriteX is only ever raised here. hitCount follows the new value.
						if (params[6] > game.spriteX) {
							game.hitCount = params[6];
							game.spriteX = params[6];
							if (game.selected == 7 && params[6] == 8)
								game.accumA = 80;
						}
					}

				}

				break;
			case 0:
				if (params[1] == 4) {
					if ((game.mapH[game.selected] & 1 << params[5]) != 0) {
						return;
					}
					if (!player.overlaps(scratchA) || (game.mapH[params[8] / 100] & 1 << params[8] % 100) == 0) {
						return;
					}
					addr = -1;
				} else if (params[1] == 2 && (game.mapH[game.selected] & 1 << params[5]) == 0) {
					if (addr != -2) {
						int i;
						if ((i = game.findActorIndex(params[7])) == -1)
							return;
						Actor actor = game.locked[i];
						if (actor.addr > 0) {
							if (actor.ticks == 0)
								actor.ticks = 1;
							return;
						}
						addr = -2;
						actor.addr = -1;
						actor.ticks = 1;
						actor.setState(1);
						x = actor.x;
						y = actor.y;
						game.accumA = 0;
						player.variant = 34;
						return;
					} else {
						if (anchor.frameDone && anchor.animId == 12 && game.selected == 9)
							addr = -1;
					}
				}
				// && binds tighter than ||, so this fires either when the command is already
				// released (addr == -1) with no pending length and not busy, or when the player
				// overlaps and the params[5] bit is still clear.
				if (addr == -1 && game.totalLen == -1 && !game.busy
						|| player.overlaps(scratchA) && (game.mapH[game.selected] & 1 << params[5]) == 0) {

					if (lastInput != 0) {
						lastInput = 0;
						game.pendingFlag = false;
						player.restoreState(0);
					}

					int res = 0;
					if (game.currentActor != null && game.currentActor != this && game.currentActor.attachTo != -1) {
						game.currentActor.lastAnim = -1;
						game.removeActor(game.currentActor.attachTo);
					}
					game.animGroup = (int) params[4];
					game.applyType = applyType;
					game.currentActor = this;
					game.frameTick = -1;
					game.busy = true;

					if (params[0] != -1) {
						int i = game.findActorIndex(params[0]);
						Actor actor;
						if (i == -1)
							actor = game.spawnActor(params[0], true);
						else actor = game.locked[i];
						actor.addr = -1;
						game.totalLen = -1;
						game.needsRefresh = true;
					}
					if (params[5] >= 0)
						game.mapH[game.selected] |= 1 << params[5];
					addr = 0;

					if (params[6] > 1)
						if (params[6] > game.spriteX) {
							game.hitCount = params[6];
							game.spriteX = params[6];
							return;
						}
				}
				break;
			case 2:
				spawnRate = (int) params[6];
				break;
			case 3:
				readBounds(2, scratchA);
				if (player.overlaps(scratchA)) {
					if (params[1] == 0) {
						game.musicMode = 0;
						game.lastInput = params[2];
					} else if (params[1] == 1 && (game.mapH[game.selected] & 1 << params[5]) == 0) {
						game.musicMode = 0;
						// The offset is params[2] - 321. For example, 400 gives 79.
						game.lastInput = (int) params[2] - 355 + 34;
						game.mapH[game.selected] |= 1 << params[5];
					}
				} else if (game.musicMode < game.soundMode)
					game.musicMode = game.soundMode;
				break;
		}
	}

	private void enterLocation() {
		player.prevX = player.x;
		dirty = false;
		maxPlayers = 3;
		Actor warp;
		int idx = game.findActorIndex(params[0]);

		if (idx == -1) {
			warp = game.spawnActor(params[0], true);
		} else {
			warp = game.locked[idx];
			slots[warp.variant] = warp;
		}
		if (warp.variant == -1) {
			player.x = warp.x;
			if (warp.animId == 2)
				player.x += 8 << 8;
			else if (warp.animId == 3)
				player.x -= 8 << 8;

			player.y = warp.y;
		} else {
			player.x = slots[warp.variant].x;
			player.y = slots[warp.variant].y;
			if (warp.variant == 0)
				player.x += 8 << 8;
			else if (warp.variant == 2)
				player.x -= 8 << 8;
		}


		int m = game.lastY;

		// The list is walked through game.order starting at game.lastY and ends at a negative
		// index. The next index is read before the current actor may be removed or detached, so
		// removal does not cut the walk short.
		while (m >= 0) {
			Actor other = game.locked[m];
			m = game.order[m];
			if (other.applyType < 0 && other != focus && other != leader && other != head) {
				game.removeActor(other.attachTo);
				other.detach();
				continue;
			}
			if (other.applyType > 0 && (game.flags[other.applyType] & 16) != 0) {
				if (other.kind >= 10 && other.kind <= 25 || other.kind == 45)
					game.flags[other.applyType] = clearBits(16, game.flags[other.applyType]);
				if (other.kind == 39) {
					if (other.child != null)
						other.child = null;
				} else {
					game.removeActor(other.attachTo);
					other.detach();
				}
			} else if (other.applyType > 0 && (game.flags[other.applyType] & 2048) != 0)
				game.flags[other.applyType] = clearBits(2048, game.flags[other.applyType]);
			else if (other.kind == 6 && animId >= 2 && animId <= 5 && warp != other) {
				game.removeActor(other.attachTo);
				other.detach();
			}
		}

		// Flag index 0 is skipped.
		for (int i = 1; i < game.flagCount; i++) {
			if ((game.flags[i] & 16) == 0)
				game.flags[i] = clearBits(16, game.flags[i]);
		}

		game.redraw = true;
		game.musicMode = game.soundMode;

		player.extra = 0;
		player.child = null;

		// Only the slot of the warp actor survives the location change.
		for (int i = 0; i < Actor.slots.length; i++)
			if (i != warp.variant)
				Actor.slots[i] = null;

		game.refresh(false);

		for (int i = 0; i < 1; i++)
			animTable[i][0] = 0;

	}

	private static void warpTo(int attachTo) {
		// Maps a sign-extended byte back to 0..255. For example, -1 becomes 255.
		if (attachTo < 0)
			attachTo += 256;
		Actor warp;
		int idx = game.findActorIndex(attachTo);
		if (idx == -1) {
			warp = game.spawnActor(attachTo, true);
		} else warp = game.locked[idx];
		player.x = warp.x;
		player.y = warp.y;
		game.redraw = true;
		game.refresh(false);
		for (int i = 0; i < 1; i++)
			animTable[i][0] = 0;
	}
			public final int[] getVisibleBounds() {
				readBounds(2, scratchA);

				if (scratchA[0] == scratchA[2] && scratchA[1] == scratchA[3])
					return null;

				// The view is 240 wide and 320 tall from (cameraX, offsetTable). The result is {x,
				// y, width, height} relative to that origin, or null when the rectangle is empty
				// or lies outside the view.
				int x2 = game.cameraX + 240;
				int y2 = game.offsetTable + 320;
				if (scratchA[0] < x2 && scratchA[1] < y2 && scratchA[2] > game.cameraX && scratchA[3] > game.offsetTable) {
					int vp[] = new int[4];

					vp[0] = Math.max(game.cameraX, scratchA[0]);
					vp[1] = Math.max(game.offsetTable, scratchA[1]);
					vp[2] = Math.min(x2, scratchA[2]);
					vp[3] = Math.min(y2, scratchA[3]);

					vp[2] -= vp[0];
					vp[3] -= vp[1];

					vp[0] = (vp[0] == game.cameraX) ? 0 : vp[0] - game.cameraX;
					vp[1] = (vp[1] == game.offsetTable) ? 0 : vp[1] - game.offsetTable;
					return vp;
				}
				return null;
			}
	private void stepToward(int targetX, int targetY, int speed) {
		int absX, absY;
		int newDx, newDy;

		// When no acceleration is stored yet, it is taken once from the current per-step changes
		// dy and speedY. Later calls reuse offsetX and offsetY.
		if (offsetX == 0 && offsetY == 0) {
			offsetX = dy;
			offsetY = speedY;
		}
		newDx = 0;
		newDy = absX = absY = 0;
		boolean axis;
		int upper;
		// The longer axis moves at full speed, the other one proportionally
		if (Math.abs(targetX - x) > Math.abs(targetY - y)) {
			axis = true;
			upper = x - targetX;
		} else {
			axis = false;
			upper = targetY - y;
		}

		if (axis)
			absX = Math.abs(speed);
		else absY = Math.abs(speed);

		try {
			if (axis) {
				if (targetY - y == 0) {
					absY = 0;
				} else if (upper / absX != 0) {
					// Minor-axis speed is scaled so both axes arrive together, in 8.8 fixed point.
					// For example, a dx of 100, a dy of 50 and a speed of 10 give upper = -100, a
					// divisor of -2560, and 12800 / -2560 = -5, so absY is 5. A speed of zero
					// makes upper / absX throw ArithmeticException, which the empty catch absorbs.
					absY = Math.abs(((targetY - y) << 8) / ((upper << 8) / absX));
				} else absY = Math.abs(targetY - y);
			} else {
				if (targetX - x == 0) {
					dx = 0;
				} else if (upper / absY != 0) {
					absX = Math.abs(((targetX - x) << 8) / ((upper << 8) / absY));
				} else absX = Math.abs(targetX - x);
			}
		} catch (Exception exception) {
		}

		if (x > targetX)
			absX = -absX;

		if (y > targetY)
			absY = -absY;

		// dx ramps toward absX by |offsetX| per call and snaps to absX instead of overshooting. dy
		// holds the step just applied.
		if (dx > absX) {
			dy = -Math.abs(offsetX);
			if (dx + dy < absX) {
				dx = absX;
				dy = 0;
			}
		} else if (dx < absX) {
			dy = Math.abs(offsetX);
			if (dx + dy > absX) {
				dx = absX;
				dy = 0;
			}
		}

		if (speedX > absY) {
			speedY = -Math.abs(offsetY);
			if (speedX + speedY < absY) {
				speedX = absY;
				speedY = 0;
			}
		} else if (speedX < absY) {
			speedY = Math.abs(offsetY);
			if (speedX + speedY > absY) {
				speedX = absY;
				speedY = 0;
			}
		} else {
			speedY = 0;
		}

		if (Math.abs(dx) > speed) {
			if (dx > 0) {
				dx = speed;
			} else {
				dx = -speed;
			}
		}

		if (Math.abs(speedX) <= speed) {
			return;
		}

		if (speedX > 0)
			speedX = speed;
		else speedX = -speed;
	}

	final void updateAnimation2() {
		// Each keyframe is 8 bytes. Byte 0 is the unsigned tick, byte 1 is the next animation,
		// bytes 3-4 and 5-6 are passed to toCoord for x and y, and byte 7 holds flags.
		byte[] data = game.animData[game.animGroup][lastAnim];

		int frameCount = data.length / 8;

		while (true) {
			int o = counter * 8;
		chain = data[o + 7];

			if (game.frameTick == (data[o + 0] & 0xff)) {
				// Keyframe effects are applied only on every third tickCount.
				if (game.tickCount % 3 != 0)
					break;

				short sx = game.toCoord(data[o + 3], data[o + 3 + 1]);
				short sy = game.toCoord(data[o + 5], data[o + 5 + 1]);
				// Positions are stored as fixed point with 8 fractional bits.
				x = sx << 8;
				y = sy << 8;
				int nextAnim = data[o + 1] & 0xff;
				flipX = (chain & 1) != 0;

				if (kind == 7 && (chain & 8) != 0) {
					game.viewLimit = 320;
				}
				else if(kind == 7)
					game.viewLimit = 80;
				setAnimation(nextAnim, false);

				if (this == game.currentActor) {
					if (animId == 5) {
						game.accumA = 2;
						game.stepTimer = 0;
						game.frameTimer = data[o + 0 + 8] & 0xff;
					} else if (animId == 4) {
						game.accumA = 1;
						game.stepTimer = 0;
						game.frameTimer = data[o + 0 + 8] & 0xff;
					} else if (animId == 6) {
						game.accumA = 3;
						game.stepTimer = 0;
						if (o + 0 + 8 >= data.length)
							game.frameTimer = 1;
						else
							game.frameTimer = data[o + 0 + 8] & 0xff;
					}
					else if (animId == 7) {
						game.accumA = 7;
						game.stepTimer = 0;
						game.frameTimer = data[o + 0 + 8] & 0xff;
					} else if (animId == 9) {
						game.accumA = 6;
						game.stepTimer = 0;
						game.frameTimer = data[o + 0 + 8] & 0xff;
					} else if (animId == 8) {
						game.accumA = 5;
						game.stepTimer = 0;
						game.frameTimer = data[o + 0 + 8] & 0xff;
					}
				}
				break;
			} else if (game.frameTick > (data[data.length - 8 + 0] & 0xff)
					|| game.frameTick > (data[o + 0] & 0xff) && game.frameTick < (data[o + 0 + 8] & 0xff)) {
				break;
			} else if (game.frameTick < (data[o + 0] & 0xff)) {
				counter--;
				// counter is kept at or above 0. Returning here skips interpolation and
				// applyFrame.
				if (counter < 0) {
					counter = 0;
					return;
				}
				continue;
			} else if (game.frameTick >= (data[o + 0 + 8] & 0xff)) {
				counter++;
				continue;
			}
		}

		// Interpolate the position between this keyframe and the next one
		if ((game.flags[applyType] & 64) != 0)
			if (counter < frameCount - 1) {
				int i = counter * 8;
				short sx1 = game.toCoord(data[i + 3], data[i + 3 + 1]);
				short sy1 = game.toCoord(data[i + 5], data[i + 5 + 1]);
				int o2 = i + 8;
				short sx2 = game.toCoord(data[o2 + 3], data[o2 + 3 + 1]);
				short sy2 = game.toCoord(data[o2 + 5], data[o2 + 5 + 1]);
				// Keyframe ticks are compared against game.tickCount scaled by 3. For example,
				// keyframes at 10 and 14 give len 12, and a tickCount of 33 gives numer 3, so the
				// position is a quarter of the way from (sx1, sy1) to (sx2, sy2).
				int delta = (data[i + 0 + 8] & 0xff) - (data[i + 0] & 0xff);
				int len = delta * 3;
				int numer = game.tickCount - (data[i + 0] & 0xff) * 3;
				x = (sx1 + (sx2 - sx1) * numer / len) << 8;
				y = (sy1 + (sy2 - sy1) * numer / len) << 8;

			}
		applyFrame();
	}

}
