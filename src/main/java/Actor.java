/**
 * Holds one on-screen enemy or pickup and its per-tick behaviour. setup loads a type's flags,
 * speeds, frame range and hit count and points it toward the player. checkHit tests a rectangle
 * against the actor's box and returns 0, a negative code or a positive score. update advances
 * animation and movement, and draw renders the current frame. Several steps read or write shared
 * GameCanvas statics: ammo, stompBonus, timeLeft and the marker fields.
 */
public final class Actor {

	public int flags;
	public int x;
	public int y;
	public int width;
	public int height;
	public int frame;
	public int param;
	public int type;
	public int frameMin;
	public int frameMax;
	public int frameAlt;
	public int dx;
	public int dy;
	public int facing;
	public int recordIndex;
	public int hits;
	public int pause;
	public int bob;
	public int bobStep;
	public int bobDir = 1;

	/**
	 * Flag bits: 32 means dying, 16 a pickup, 8 stompable, 64 harmless on plain contact, 4 does
	 * not move, 2 walks on the ground, and 128/256 bob. For types below 10, except 6, the actor
	 * heads toward the player.
	 */
	public final void setup(int playerX, int x, int y, int width, int height,
			int param, int type, int recordIndex) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.param = param;
		this.type = type;
		this.recordIndex = recordIndex;
		// Movement, frame and hit values are reset here so values from an earlier setup do not
		// carry over. Types the switch does not mention keep frameAlt -1 and hits 1.
		this.dx = 0;
		this.dy = 0;
		this.frameMin = 0;
		this.frameMax = 3;
		this.frameAlt = -1;
		this.hits = 1;
		this.pause = 0;
		this.facing = 0;
		switch (this.type) {
		case 0:
		case 2:
			this.flags = 10;
			this.frameAlt = 4;
			this.dx = 5;
			break;
		case 1:
			this.flags = 264;
			this.frameAlt = 4;
			this.dx = 4;
			break;
		case 3:
		case 8:
			this.flags = 264;
			this.frameAlt = 0;
			this.dx = 5;
			break;
		case 4:
			this.flags = 1;
			this.frameMax = 0;
			this.dx = 4;
			break;
		case 5:
			this.flags = 1;
			this.dy = 4;
			// Type 5 drifts sideways by a random 0 to 3, taken from the low two bits.
			this.dx = GameCanvas.nextRandom() & 3;
			this.frameMax = 0;
			break;
		case 6:
			this.flags = 68;
			this.frameMax = 2;
			break;
		case 7:
			this.flags = 10;
			this.frameMax = 0;
			this.frameAlt = 0;
			this.hits = 2;
			this.dx = 2;
			break;
		case 9:
			this.flags = 264;
			this.frameAlt = 0;
			this.dx = 5;
			this.frameMax = 1;
			break;
		case 10:
			this.flags = 1;
			this.dy = 3;
			this.frameMax = 0;
			break;
		case 23:
			this.flags = 20;
			this.frameMax = 1;
			break;
		case 24:
			this.flags = 20;
			this.frameMin = 2;
			this.frameMax = 4;
			break;
		case 25:
			this.flags = 148;
			this.frameMax = 0;
			break;
		case 26:
			this.flags = 148;
			this.frameMin = 1;
			this.frameMax = 1;
			break;
		case 27:
			this.flags = 148;
			this.frameMin = 2;
			this.frameMax = 4;
			break;
		case 28:
			this.flags = 148;
			this.frameMin = 5;
			this.frameMax = 7;
		}
		this.frame = this.frameMin;
		// A negative ammo makes actors that move only horizontally 2 faster, for example type 0
		// goes from 5 to 7. Type 5 is left out because its dy is 4, and static types are left out
		// because their dx is 0.
		if (GameCanvas.ammo < 0 && this.dx != 0 && this.dy == 0) {
			this.dx += 2;
		}
		// The sign is applied after the boost, so the boost adds to the speed in either direction.
		// With the player to the left, dx 7 becomes -7 and facing 0. Otherwise facing is 2 and dx
		// stays positive.
		if (this.type < 10 && this.type != 6) {
			if (playerX < x) {
				this.dx = -this.dx;
				this.facing = 0;
			} else {
				this.facing = 2;
			}
		}
	}

	public final int checkHit(int hitX, int hitY, int hitW, int hitH,
			int cooldown, boolean attacking) {
		// Dying actors never register contact. While pause is above zero, each call uses up one
		// pause tick instead of testing.
		if ((this.flags & 32) != 0) {
			return 0;
		}
		if (this.pause > 0) {
			--this.pause;
			return 0;
		}
		// The caller's box shrinks by 5 px on each side and 4 px at top and bottom. The actor's
		// box spans x+5 to x+width-15 and y+4 to y+height-8. Because the tests use strict <, boxes
		// whose edges only touch still count as overlapping.
		hitX += 5;
		hitY += 4;
		hitW -= 10;
		hitH -= 8;
		if (hitX + hitW < this.x + 5) {
			return 0;
		}
		if (hitY + hitH < this.y + 4) {
			return 0;
		}
		if (this.x + (this.width - 15) < hitX) {
			return 0;
		}
		if (this.y + (this.height - 8) < hitY) {
			return 0;
		}
		// A pickup is taken only by plain contact, and clearing flags to 0 removes every bit.
		// Types 25 to 28 return 100 to 400 (for example 27 gives 300), type 23 returns -2 and any
		// other pickup returns -3.
		if ((this.flags & 16) != 0) {
			if (attacking) {
				return 0;
			}
			this.flags = 0;
			if (this.type >= 25) {
				return (1 + (this.type - 25)) * 100;
			}
			return this.type == 23 ? -2 : -3;
		}
		// For an actor that cannot be stomped, an attacking contact always gives -1. Bit 64 makes
		// plain contact harmless. Otherwise plain contact gives -1 only when cooldown is 0.
		if ((this.flags & 8) == 0) {
			if (attacking) {
				return -1;
			}
			if ((this.flags & 64) != 0) {
				return 0;
			}
			return cooldown == 0 ? -1 : 0;
		}
		// Each attack costs one hit and marks the actor dying at zero. It returns 50 even when
		// hits remain, as with type 7, which starts with 2 hits.
		if (attacking) {
			if (--this.hits <= 0) {
				this.flags |= 32;
			}
			return 50;
		}
		// A stomp counts when the shrunk bottom plus 4 reaches no lower than two thirds of the way
		// down the actor. For y 100 and height 30 the limit is 120, so hitY+hitH must be at most
		// 116.
		if (hitY + hitH + 4 <= this.y + this.height - this.height / 3) {
			if (--this.hits <= 0) {
				this.flags |= 32;
			} else {
				this.pause = 5;
			}
			// The bonus grows by 25 per stomp. With stompBonus at 0 the first stomp returns 100
			// and the next returns 125.
			GameCanvas.stompBonus += 25;
			return 75 + GameCanvas.stompBonus;
		}
		// Plain contact from the side or below is treated like contact with an actor that cannot
		// be stomped.
		return cooldown == 0 ? -1 : 0;
	}

	public final void update(int cameraX, int cameraY) {
		if ((this.flags & 32) == 0) {
			// Frames cycle from frameMin to frameMax. Type 24 shows 2, 3, 4, 2, and so on.
			++this.frame;
			if (this.frame > this.frameMax) {
				this.frame = this.frameMin;
			}
			// Actors act only inside a window from 160 px left of cameraX to 192 px right of it.
			// Leaving the window clears every flag. cameraY is not read.
			if (this.x + this.width >= cameraX - 128 - 32
					&& this.x <= cameraX + 128 + 64) {
				if ((this.flags & 4) == 0) {
					int newX = this.x + this.dx;
					int newY = this.y + this.dy;
					// centerX is taken before newX moves to the leading edge. The ground probe
					// therefore uses the body centre, while the pit probe uses the edge the actor
					// faces.
					int centerX = newX + this.width / 2;
					if (this.facing == 2) {
						newX += this.width;
					}
					if ((this.flags & 2) != 0) {
						int ground = GameCanvas.groundHeightAt(centerX);
						// A walker must land exactly on the ground height under its centre. Any
						// mismatch, or a pit ahead, reverses dx, toggles facing between 0 and 2,
						// and returns before moving or bobbing this tick.
						if (newY + this.height != ground
								|| GameCanvas.isPit(newX, ground)) {
							this.dx = -this.dx;
							this.facing ^= 2;
							return;
						}
					} else if (this.type == 10) {
						// On landing, a falling type 10 stops and places the marker 7 px above the
						// ground at x+18, with the marker timer reset.
						if (newY + this.height >= GameCanvas
								.groundHeightAt(centerX) && this.dy > 0) {
							this.dy = 0;
							GameCanvas.markerTimer = 0;
							GameCanvas.markerY = GameCanvas
									.groundHeightAt(centerX) - 9 + 2;
							GameCanvas.markerX = this.x + 18;
						} else if (newY + this.height < -2 && this.dy < 0) {
							this.dy = 3;
						} else {
							// A fall speeds up by 2 per tick. A dy between 0 and -2 drops by 1 on
							// every fourth tick of timeLeft, so climbing speed never passes -3.
							if (this.dy > 0) {
								this.dy += 2;
							}
							if (this.dy <= 0 && this.dy > -3
									&& (GameCanvas.timeLeft & 3) == 0) {
								--this.dy;
							}
						}
					}
					// The leading-edge x is turned back into a left x before it is stored.
					if (this.facing == 2) {
						this.x = newX - this.width;
					} else {
						this.x = newX;
					}
					this.y = newY;
				}
				// bobStep moves by bobDir and turns around once it goes past ±3. Starting from 0
				// it runs 1, 2, 3, 4, then 3, 2 down to -4, so the accumulated bob rises and
				// falls.
				if ((this.flags & 384) != 0) {
					this.bobStep += this.bobDir;
					this.bob += this.bobStep;
					if (this.bobStep > 3 || this.bobStep < -3) {
						this.bobDir = -this.bobDir;
					}
				}
			} else {
				this.flags = 0;
			}
		} else {
			// A dying actor shows frameAlt and drops 8 px per tick, with no frame cycling and no
			// window check.
			this.frame = this.frameAlt;
			this.y += 8;
		}
	}

	public final void draw(int cameraX, int cameraY, Picture sprite) {
		int drawY = this.y;
		// When both bob bits are set, bit 256 wins and the offset is halved.
		if ((this.flags & 256) != 0) {
			drawY -= this.bob / 2;
		} else if ((this.flags & 128) != 0) {
			drawY -= this.bob;
		}
		if (this.type == 10) {
			// Frames sit side by side in the sheet's top row, with frame n at x n*width.
			GameCanvas.drawSpriteClipped(sprite, this.x - cameraX, drawY
					- cameraY, this.frame * this.width, 0, this.width,
					this.height, this.facing);
			// Below the frames, a 12-px full-width strip is repeated upward from the body's top
			// until it passes y 0. For a body at screen y 30, strips go at 18, 6 and -6.
			int segmentY = drawY - cameraY;
			while (segmentY > 0) {
				segmentY -= 12;
				GameCanvas.drawSpriteClipped(sprite, this.x - cameraX,
						segmentY, 0, this.height, sprite.getWidth(), 12,
						this.facing);
			}
		} else {
			GameCanvas.drawSpriteClipped(sprite, this.x - cameraX, drawY
					- cameraY, this.frame * this.width, 0, this.width,
					this.height, this.facing);
		}
	}
}
