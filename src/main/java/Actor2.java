/**
 * Runs a hex-grid bubble board from a fixed pool of 190 instances, where actors[0..actorCount) are
 * the live ones and each instance keeps its pool index in slot. update() moves every active
 * cluster according to its type, removes actors flagged 0x10000 by swapping them past the live
 * range, and moves shots in sub-steps with wall bounces and sweepCollision against a coarse
 * spatial grid. A shot that hits is attached to the struck cluster, its neighbours react and pops
 * are queued through schedulePop; cooldowns then count down and each pop runs its per-kind effect.
 * Results pass between calls through static fields (scratchX/Y, hitBubble, slotIndex, pathX/Y,
 * popStarted), so each must be read before the next call overwrites it. init must run before
 * loadLevel, update and drawAll.
 */
public final class Actor2 {
	/**
	 * One row per hex sector of an impact direction, each holding five (col, row) cell offsets
	 * read as pairs k<<1 and (k<<1)+1; the painting kinds 21..27 recolour the live bubbles at
	 * those cells around the popped bubble.
	 */
	private static int DIR_TABLE[][] = {
			{ 1, 0, 1, -1, 2, -1, 2, 0, 2, -2 },
			{ 0, -1, 1, -1, 1, -2, 0, -2, 2, -2 },
			{ -1, 0, 0, -1, -1, -1, -2, 0, 0, -2 },
			{ -1, 0, -1, 1, -2, 1, -2, 0, -2, 2 },
			{ -1, 1, 0, 1, -1, 2, -2, 2, 0, 2 }, { 0, 1, 1, 0, 1, 1, 0, 2, 2, 0 } };
	/**
	 * Fixed index into pool, given once at construction; update uses it to find this instance when
	 * it removes the actor.
	 */
	private short slot;

	/**
	 * 16.16 fixed-point position; syncScreenPos copies the integer part to screenX/screenY. reset
	 * sets it to -65536000 (-1000 << 16) so updateGridCell keeps the actor out of the grid.
	 */
	int posX;
	int posY;
	/**
	 * 16.16 velocity; update moves by (velX >> 10) * frameDelta, so this is the distance covered
	 * per 1024 frameDelta units.
	 */
	int velX;
	int velY;
	/**
	 * Hex direction 0..5 picked by updateFacing from the velocity, -1 after reset; a wildcard shot
	 * compares it with neighbour slots to choose its colour.
	 */
	private int facing;
	/**
	 * On a shot these hold its velocity at impact; on bubbles caught by a blast or line pop they
	 * hold the offset from the popping actor, which the paint kinds turn into a direction.
	 */
	private int targetX;
	private int targetY;
	int screenX;
	int screenY;
	private int prevX;
	private int prevY;
	/**
	 * Wobble direction on the 1024-unit circle; swing is the amplitude in pixels, and moveTimer
	 * counts down from moveDuration once per draw.
	 */
	private int heading;
	private int swing;
	private int moveTimer;
	private int moveDuration;
	/**
	 * Cell in spatialGrid (positions >> 19, so 8 px cells), or -1 when the actor is not stored
	 * there.
	 */
	private int gridCol;
	private int gridRow;

	/**
	 * Kinds below 7 are the plain colours (typeCounts has 7 entries); higher values select special
	 * behaviour in update and pop handling.
	 */
	int kind;
	/**
	 * Sprite frame drawn last; callers also set it before startMarker so the marker animation
	 * shows that frame first.
	 */
	int drawKind;
	/**
	 * Index of the owning cluster when 0 or more; -1 marks a shot in flight and -2 a free actor
	 * released from a target.
	 */
	int ownerIndex;
	/**
	 * Copy of ownerIndex taken at the start of each scan, so a pop can still detach slot bubbles
	 * from the cluster the actor just left.
	 */
	private int lastOwnerIndex;
	/**
	 * Hex column and row of the bubble inside its cluster, fed to computeScreenPos.
	 */
	int offsetX;
	int offsetY;
	/**
	 * -1 when no pop is pending; otherwise the frameDelta units left until the pop, which runs on
	 * the update pass that finds it exactly 0.
	 */
	int cooldown;
	/**
	 * Bit set read by the code: 0x1 disabled, 0x8000 matched in the current evaluation, 0x10000
	 * remove at end of update, 0x40000 refresh previous position and grid cell, 0x80000 falls
	 * under gravity, 0x800000 hidden.
	 */
	int flags;
	int frame;
	/**
	 * Frame shown while stateTimer is 5 or more; startMarker copies drawKind here.
	 */
	private int pendingState;
	/**
	 * Marker animation counter: startMarker sets 9, and update lowers it by one per pass once
	 * stateDelay has run out.
	 */
	private int stateTimer;
	private int stateDelay;
	/**
	 * startMarker and schedulePop walk parent links to the root. neighbors holds six hex slots
	 * linked both ways: slot i here pairs with slot slotOrder[i] on the neighbour.
	 */
	Actor2 parent;
	Actor2[] neighbors;
	Actor2 prevParent;
	int seqIndex;

	/**
	 * Output of computeScreenPos in 16.16; read it before the next call.
	 */
	static int scratchX;
	static int scratchY;
	public static Sprite sprite;
	private static Sprite sparkSprite;
	public static Sprite markerSprite;

	/**
	 * Per-colour bubble counts rebuilt by updateStats; typeMask has bit k set when colour k has an
	 * enabled bubble with no pending pop.
	 */
	private static int[] typeCounts;
	public static int typeMask;
	public static boolean shotInFlight;
	public static boolean alarmRaised;
	/**
	 * Set when a shot bounces off a side wall and cleared by updateStats once no shot is in
	 * flight; resolveMatch then nudges a type-0 cluster sideways after a failed match.
	 */
	private static boolean wallBounced;
	public static boolean spawnPending;
	public static int lostCount;
	public static int lastKind;
	public static int exitDir;
	/**
	 * Bubble hit in the previous sub-step; a disabled bubble only deflects a shot when it differs
	 * from this, so one contact never reflects twice.
	 */
	private static Actor2 lastHit;
	public static int lastX;
	public static int lastY;
	/**
	 * Screen position of the last pop of an actor not under gravity.
	 */
	public static int popX;
	public static int popY;
	public static int streak;
	public static int missCount;
	/**
	 * Owned actors with a pending pop; when it drops from above 0 to 0, updateStats posts event
	 * 31.
	 */
	private static int activeCount;
	public static boolean merging;
	public static int spawned;
	/**
	 * scanOffset grows by one for each actor that moved, so the next update starts its scan at a
	 * different actor.
	 */
	private static int movedCount;
	private static int scanOffset;
	private static int leftMargin;
	private static int rightMargin;
	/**
	 * Horizontal playfield limits in 16.16, set by updateBounds and used for wall bounces, cluster
	 * edges and slot placement.
	 */
	public static int minX;
	public static int maxX;
	/**
	 * Counts down by frameDelta each update; a hit sets it to 500 for a colour shot and 1250
	 * otherwise, and while it is positive owned bubbles below bottomLimit do not end the level.
	 */
	private static int actionTimer;
	/**
	 * Weighted danger sum: 1 per free-band bubble, 2 warm, 4 hot, 8 critical. With 3 free, 2 warm
	 * and 1 hot it is 3 + 4 + 4 = 11.
	 */
	private static int dangerLevel;
	private static int countFree;
	private static int countWarm;
	private static int countHot;
	private static int countCritical;
	public static int overflowCountOut;
	public static boolean allIdle;
	public static boolean gridDirty;
	/**
	 * Smallest screenY among owned bubbles, reset to the screen height in updateStats; a flight
	 * ends once it rises above minY - 9.
	 */
	private static int minY;
	/**
	 * Cycles 0..4; drawAll uses frameIndex >> 1 (0..2) as the blink frame of the marker overlay.
	 */
	private static int frameIndex;
	/**
	 * Column and row step for each of the six hex directions; index i and slotOrder[i] = (i + 3) %
	 * 6 are opposite, e.g. 0 is (1, 0) and 3 is (-1, 0).
	 */
	public static byte dirOffsetX[] = { 1, 1, 0, -1, -1, 0 };
	public static byte dirOffsetY[] = { 0, -1, -1, 0, 1, 1 };
	/**
	 * Maps a (dx, dy) step in -1..1 to its hex direction, with -1 for pairs that are not
	 * neighbours; for example dx 1, dy -1 gives slotTable[2][0] = 1, matching dirOffset 1.
	 */
	private static byte[][] slotTable;
	public static byte[] slotOrder = { 3, 4, 5, 0, 1, 2 };
	/**
	 * Grid size in 8 px cells over the whole screen, plus one so the last partial cell fits.
	 */
	private static int gridCols;
	private static int gridRows;
	/**
	 * One actor per cell; when two owned bubbles share a cell the later writer replaces the
	 * earlier one.
	 */
	private static Actor2[][] spatialGrid;
	/**
	 * Sized 25 for the largest query, the 5 x 5 window of sweepCollision.
	 */
	private static Actor2[] nearbyBuf;
	private static int nearbyCount;
	/**
	 * hitBubble, slotIndex and pathX/pathY are the outputs of sweepCollision: bubble touched,
	 * direction on it where the shot attaches, and 16.16 point of first contact.
	 */
	public static Actor2 hitBubble;
	private static int slotIndex;
	private static int pathX;
	private static int pathY;
	/**
	 * Number of pop effects created by playPopEffect and not yet consumed by drainEffects.
	 */
	private static int effectCount;
	public static boolean popStarted;
	/**
	 * pool is indexed by slot and never reordered; actors is the same set permuted so the live
	 * ones stay at the front.
	 */
	static Actor2[] pool;
	public static Actor2[] actors;
	public static Actor2[] allActors;
	public static int actorCount;
	/**
	 * Animation actor of the kind-40 flight; flyX/flyY are 24.8 fixed point (pixel << 8), flyVel
	 * the sideways speed and flyAccel the upward speed.
	 */
	private static Actor flyingEffect;
	private static int flyX;
	private static int flyY;
	private static int flyVel;
	private static int flyAccel;
	private static int flyTime;

	/**
	 * neighbors is allocated once per instance and only cleared afterwards, so pooled actors reuse
	 * it.
	 */
	private Actor2(short slot) {
		this.slot = slot;
		neighbors = new Actor2[6];
		gridCol = -1;
		gridRow = -1;
		reset();
	}

	/**
	 * Returns the instance to its unused state. updateGridCell runs while ownerIndex still holds
	 * the old value, but the off-board position gives cell -1, so the old cell is cleared either
	 * way; flag 0x40000 makes the next update refresh it again.
	 */
	private void reset() {
		posX = -65536000;
		posY = -65536000;
		velX = 0;
		velY = 0;
		facing = -1;
		screenX = 0;
		screenY = 0;
		prevX = 0;
		prevY = 0;
		moveTimer = 0;
		updateGridCell();
		kind = 0;
		drawKind = 0;
		ownerIndex = -1;
		offsetX = 0;
		offsetY = 0;
		cooldown = -1;
		stateTimer = 0;
		stateDelay = 0;
		parent = null;
		flags = 0;
		flags |= 0x40000;
		for (int i = 0; i < 6; ++i)
			neighbors[i] = null;
	}

	/**
	 * Scores the group this attached shot joined and pops it when it reaches 3. The caller passes
	 * the shot's impact x velocity as dir, used only for the sign of the sideways nudge.
	 */
	private void resolveMatch(int dir) {
		int score;
		// Marks from an earlier evaluation are cleared first, because advanceWave pops every actor
		// still carrying bit 0x8000.
		clearMarks();
		if (BubbleBashCanvas.screenMode == 8)
			score = BubbleBashCanvas.scoreFor(this);
		else {
			score = BubbleBashCanvas.evaluateAt(this, 1);
			// With more than one active cluster, the first enabled same-colour bubble of another
			// cluster within 36 px Manhattan (2359296 = 36 << 16) adds its own group, so touching
			// clusters can match together.
			int count = BubbleBashCanvas.countActiveOwners(false);
			if (count > 1)
				for (int i = 0; i < actorCount; ++i) {
					Actor2 actor;
					if ((actor = actors[i]).ownerIndex != ownerIndex
							&& actor.kind == kind && !actor.isDisabled()
							&& distance(this, actor) < 2359296) {
						score += BubbleBashCanvas.evaluateAt(actor, 1, 0, kind);
						break;
					}
				}
		}

		Cluster cluster = BubbleBashCanvas.clusters[ownerIndex];
		// A group under 3 pops nothing; the nudge is ±6 px (393216) in 16.16 on x, on the side
		// given by the sign of dir.
		if (score < 3) {
			if (wallBounced && cluster.type == 0) {
				int velX = (dir < 0 ? -6 : 6) << 16;
				BubbleBashCanvas.setActorMotion(ownerIndex, velX, 0, 0, 0);
			}
			return;
		}
		// Lowering countdown is what the type-0 branch of update watches for its warning frames
		// and downward snap.
		cluster.countdown--;

		if (cluster.type == 0) {
			// The push points from the hit bubble towards the cluster origin on x, so the cluster
			// is shoved away from the impact.
			int velX = ((cluster.posX - hitBubble.posX < 0) ? -6 : 6) << 16;
			// Vertical push follows the cluster's horizontal distance from the hit bubble: a
			// quarter of it, still in 16.16.
			int velY = cluster.posX - hitBubble.posX >> 2;
			BubbleBashCanvas.setActorMotion(ownerIndex, velX, 0, velY, 0);
		}

		advanceWave(score);
	}

	/**
	 * Awards and pops a matched group. Scoring: 100 per bubble, a flat 200, and 200 for each
	 * bubble above the best wave so far. With waveSize 7 and bestWave 4 that is 700 + 200 + 600 =
	 * 1500, and bestWave becomes 7.
	 */
	static final void advanceWave(int waveSize) {
		BubbleBashCanvas.addScore(waveSize * 100, false);
		BubbleBashCanvas.roundScore += waveSize;
		for (int i = 0; i < actorCount; ++i) {
			Actor2 actor;
			// The frame field of each marked actor is its pop order, so the group pops outward in
			// steps of about 102 units.
			if (((actor = actors[i]).flags & 0x8000) != 0) {
				schedulePop(actor, actor.frame, true);
			}
		}
		BubbleBashCanvas.roundsPlayed++;
		// Waves of 5 or more count toward the bonus; the third one unlocks achievement 2 once,
		// guarded by achievements[2].
		if (waveSize >= 5) {
			BubbleBashCanvas.bonusCount++;
			if (Input.isSecondaryMode() && BubbleBashCanvas.bonusCount == 3
					&& BubbleBashCanvas.achievements[2] == 0) {
				BubbleBashCanvas.achievements[2] = 1;
				MathUtil.unlockAchievement(2);
				BubbleBashCanvas.popupShown = true;
			}
		}
		BubbleBashCanvas.addScore(200, false);
		if (waveSize > BubbleBashCanvas.bestWave) {
			BubbleBashCanvas.addScore((waveSize - BubbleBashCanvas.bestWave) * 200, false);
			BubbleBashCanvas.bestWave = waveSize;
		}
	}

	final boolean isDisabled() {
		return (flags & 0x1) != 0;
	}

	/**
	 * True only for the seven plain colours that are enabled.
	 */
	final boolean isAlive() {
		return kind < 7 && !isDisabled();
	}

	/**
	 * Starts the marker animation on the root of the parent chain. For passes with stateTimer
	 * 9..5, draw shows pendingState (the frame drawn before the call); below 5 it shows the
	 * actor's own kind. stateDelay postpones the countdown by that many update passes.
	 */
	final void startMarker(int delay) {
		Actor2 root;
		for (root = this; root.parent != null; root = root.parent)
			;
		root.stateDelay = delay;
		root.pendingState = root.drawKind;
		root.stateTimer = 9;
		BubbleBashCanvas.redrawPending = true;
	}

	/**
	 * Starts the hit wobble on the root actor. Heading points along hex direction dir (each 170 of
	 * 1024 units, centred with -85), jittered by up to 170 and turned by the cluster angle.
	 */
	private void startWobble(int dir, boolean isShot) {
		Actor2 actor;
		// The loop runs only outside screen modes 2 and 3, and otherwise climbs to the root before
		// setting the wobble, so the whole parent chain moves as one.
		for (actor = this; BubbleBashCanvas.screenMode != 2
				&& BubbleBashCanvas.screenMode != 3;) {
			if (actor.parent != null) {
				actor = actor.parent;
				continue;
			}
			// Example: dir 2 gives 340 - 85 = 255 plus 0..169, so a heading of 255..424 units
			// centred on the direction.
			actor.heading = dir * 170 - 85
					+ BubbleBashCanvas.randomInt(170);
			int angle;
			// Cluster angles are in 1/256 degree (they wrap at 360 << 8); toInt gives degrees, and
			// << 10 / 360 turns them into 1024-unit headings.
			if (actor.ownerIndex >= 0
					&& (angle = BubbleBashCanvas.clusters[actor.ownerIndex].angle) != 0)
				actor.heading += (Display2.toInt(angle) << 10) / 360;

			int minSwing = 6;
			int maxSwing = 12;
			// The shot itself (isShot true) swings half as far as the neighbours it hits.
			if (isShot) {
				minSwing = 3;
				maxSwing = 6;
			}
			actor.swing = BubbleBashCanvas.randRange(minSwing, maxSwing);
			// Both timers get the same 6..8 so draw can compute the phase from their difference.
			actor.moveTimer = actor.moveDuration = BubbleBashCanvas.randRange(6, 8);
			return;
		}

	}

	/**
	 * Picks the hex side of the dominant axis: |velX| above |velY| gives 0 or 3, otherwise a
	 * slanted side chosen by the signs. velX = 1, velY = -4 gives 5; velX = -5, velY = 2 gives 3.
	 * With velX 0 the side is random.
	 */
	final void updateFacing() {
		int absVelY = Math.abs(velY);
		int upOrLeft = velY < 0 ? 4 : 2;
		int downOrRight = velY < 0 ? 5 : 1;
		int side;

		if (velX < 0) {
			if (-velX > absVelY) {
				side = 3;
			} else {
				side = upOrLeft;
			}
		} else if (velX > 0) {
			if (velX > absVelY) {
				side = 0;
			} else {
				side = downOrRight;
			}
		} else {
			side = (BubbleBashCanvas.randomInt(2) == 0) ? upOrLeft : downOrRight;
		}
		facing = side;
	}

	/**
	 * Draws one actor with its wobble, kind overrides, overlays and marker frame.
	 */
	private void draw() {
		if ((flags & 0x10000) != 0 || kind == 39)
			return;
		int i = screenX;
		int j = screenY;
		if (moveTimer > 0) {
			// wobble along the heading while the move animation runs
			int phase = (moveDuration - moveTimer) * 768 / moveDuration;
			int offset = BubbleBashCanvas.sin(phase);
			if (phase > 256) {
				offset = offset / 2 + 32768;
			}
			offset = offset * swing >> 16;
			int sinHeading = BubbleBashCanvas.sin(heading);
			// sin(heading + 256) is a quarter turn ahead, i.e. the cosine, so (i, j) moves along
			// the heading.
			i += BubbleBashCanvas.sin(heading + 256) * offset >> 16;
			j += sinHeading * offset >> 16;

			// The wobble advances once per draw call, not per update.
			moveTimer--;
		}

		int kind = this.kind;

		if ((flags & 0x1) != 0)
			kind = 41;
		// Hidden bubbles (0x800000) and those with bit 0x2 show frame 42 once the marker is past
		// its first half; a running marker on an enabled actor shows pendingState instead.
		if (stateTimer < 5) {
			if ((flags & 0x800000) != 0 || (flags & 0x2) != 0)
				kind = 42;
		} else if (!isDisabled()) {
			kind = pendingState;
		}

		// Bit 0x8 uses a second set of frames: colours move to 47..53 and frame 42 to 54.
		if ((flags & 0x8) != 0) {
			if (kind < 7)
				kind += 47;
			else if (kind == 42)
				kind = 54;
		}

		Actor2.sprite.draw(Display2.graphics, kind, i, j, 0, 0, 0);

		Sprite overlay;
		// Kinds 29..35 get an overlay from sprite 48 whose frame set is kind - 29.
		if (kind >= 29 && kind <= 35) {
			(overlay = BubbleBashCanvas.sprites[48]).setFrameSet(kind - 29);

			overlay.draw(Display2.graphics, 5, i, j, 0, 0, 0);
		}

		// Records the frame really drawn, so a later startMarker freezes this appearance.
		drawKind = kind;
		Cluster cluster;

		if (ownerIndex >= 0 && (cluster = BubbleBashCanvas.clusters[ownerIndex]).type == 0
				&& cluster.hasAttachments && ((flags & 0x4000) != 0 || (flags & 0x10) != 0)) {
			Actor2.sprite.draw(Display2.graphics, 62, i, j, 0, 0, 0);
		}

		// The marker frame is stateTimer itself; actors with bit 0x8 use marker sequence 4.
		if (stateTimer > 0 && stateDelay <= 0) {
			Actor2.markerSprite.draw(Display2.graphics, ((flags & 0x8) != 0) ? 4 : 0,
					stateTimer, i, j, 0, 0, 0);
		}
		// Clears bit 0x20000, which update sets on shots and on actors that moved.
		flags &= 0xfffdffff;
	}

	/**
	 * Takes whole pixels and stores 16.16.
	 */
	final void setPosition(int x, int y) {
		posX = x << 16;
		posY = y << 16;
	}

	/**
	 * Makes the current position the previous one and sets 0x40000 so the next update also
	 * refreshes the grid cell.
	 */
	final void saveAsPrevious() {
		syncScreenPos();
		prevX = screenX;
		prevY = screenY;
		flags |= 0x40000;
	}

	/**
	 * Owned bubbles have no position of their own: each call rebuilds it from the cluster origin,
	 * the cluster rotation and the hex cell.
	 */
	final void updateOwned() {
		if (ownerIndex >= 0) {
			computeScreenPos(ownerIndex, offsetX, offsetY, true, true);
			posX = scratchX;
			posY = scratchY;
			syncScreenPos();
		}
	}

	/**
	 * Writes the result into scratchX/scratchY, which the next call overwrites. col/row
	 * are the hex cell; addOrigin adds the cluster origin; unused is not read.
	 */
	static final void computeScreenPos(int clusterIndex, int col, int row, boolean addOrigin,
			boolean unused) {
		// Example: col 1, row 0 gives scratchX 18 px (1179648 = 18 << 16); row 1 adds 8.5 px on x
		// (557056) and -16 px on y, so each row is shifted half a cell.
		Cluster cluster = BubbleBashCanvas.clusters[clusterIndex];
		// hex grid cell to 16.16 offset, rotated by the cluster angle
		scratchX = col * 1179648 + row * 557056;
		scratchY = row * -1048576;
		if (cluster.angle != 0) {
			// Rotation is done at 1/256 precision, with sinCache/cosCache from the update loop,
			// and shifted back to 16.16 afterwards.
			scratchX >>= 8;
			scratchY >>= 8;
			int rotX = Display2.fixedMul(scratchX, cluster.sinCache)
					- Display2.fixedMul(scratchY, cluster.cosCache);
			int rotY = Display2.fixedMul(scratchX, cluster.cosCache)
					+ Display2.fixedMul(scratchY, cluster.sinCache);
			scratchX = rotX << 8;
			scratchY = rotY << 8;
		}
		// Masking off the fraction keeps every cell on whole pixels before the origin is added.
		scratchX &= 0xffff0000;
		scratchY &= 0xffff0000;
		if (addOrigin) {
			scratchX += cluster.posX;
			scratchY += cluster.posY;
		}
	}

	private void syncScreenPos() {
		screenX = posX >> 16;
		screenY = posY >> 16;
	}

	/**
	 * Rectangle (x, y, width wide, height tall) test with a 9-pixel margin, about a bubble radius.
	 */
	final boolean inBounds(int x, int y, int width, int height) {
		return screenX >= x - 9 && screenX <= x + width + 9 && screenY >= y - 9
				&& screenY <= y + height + 9;
	}

	/**
	 * Each link is cleared on both sides, using slotOrder to find the opposite slot on the
	 * neighbour.
	 */
	final void unlinkNeighbors() {
		for (int i = 0; i < 6; i++) {
			Actor2 neighbor;
			if ((neighbor = neighbors[i]) != null) {
				neighbors[i] = null;
				neighbor.neighbors[slotOrder[i]] = null;
			}
		}

	}

	/**
	 * Tests whether the cell one step in direction i from this bubble lies below topLimit, above
	 * bottomLimit, not above the cluster origin and within minX..maxX; unowned actors never
	 * qualify, and flag is not read.
	 */
	final boolean canReach(int i, boolean flag) {
		if (ownerIndex < 0)
			return false;
		Cluster cluster = BubbleBashCanvas.clusters[ownerIndex];
		int col = offsetX + dirOffsetX[i];
		int row = offsetY + dirOffsetY[i];
		computeScreenPos(ownerIndex, col, row, true, true);
		int x = scratchX;
		int y;
		// Limits are whole pixels and are shifted to 16.16 to compare with scratchY.
		if ((y = scratchY) > BubbleBashCanvas.bottomLimit << 16)
			return false;
		if (y < BubbleBashCanvas.topLimit << 16)
			return false;
		if (y < cluster.posY)
			return false;
		return x >= minX && x <= maxX;
	}

	/**
	 * Pool instances are created only for empty slots, so a second init keeps the objects already
	 * built; it zeroes the counters, the grid and actorCount, then loads sprites 24, 37 and 38.
	 */
	public static final void init() {
		actorCount = 0;
		for (short tmp = 0; tmp < 190; tmp++) {
			if (pool[tmp] == null) {
				Actor2 actor = new Actor2(tmp);
				pool[tmp] = actor;
				actors[tmp] = actor;
			}
		}

		effectCount = 0;
		shotInFlight = false;
		actionTimer = 0;
		lostCount = 0;
		streak = 0;
		missCount = 0;
		spawned = 0;
		lastKind = -1;
		clearGrid();
		BubbleBashCanvas.loadMenuAssets();
		sprite = BubbleBashCanvas.sprites[24];
		sparkSprite = BubbleBashCanvas.sprites[37];
		markerSprite = BubbleBashCanvas.sprites[38];
	}

	/**
	 * Drops every pooled actor and cluster so they can be collected; init must run again before
	 * the next level.
	 */
	public static final void release() {
		for (short tmp = 0; tmp < 190; tmp++) {
			pool[tmp] = null;
			actors[tmp] = null;
		}
		BubbleBashCanvas.releaseSprites();
		for (int index = 0; index < BubbleBashCanvas.clusters.length; index++) {
			BubbleBashCanvas.clusters[index].bubbles = null;
			BubbleBashCanvas.clusters[index] = null;
		}

		effectCount = 0;
		sprite = null;
		sparkSprite = null;
		markerSprite = null;
	}

	public static final void updateBounds() {
		// The playable span is inset 9 px from each board edge; minX/maxX are stored in 16.16.
		leftMargin = BubbleBashCanvas.boardLeft + 9;
		rightMargin = BubbleBashCanvas.boardTop + 9;
		minX = leftMargin << 16;
		maxX = Display2.screenWidth - rightMargin << 16;
	}

	/**
	 * dx and dy must be -1, 0 or 1; any other value indexes outside the 3 x 3 table.
	 */
	public static final int slotBetween(int dx, int dy) {
		return slotTable[dx + 1][dy + 1];
	}

	/**
	 * Clears bit 0x8000 on every live actor so a new evaluation starts with no marks.
	 */
	public static final void clearMarks() {
		for (int index = 0; index < actorCount; index++) {
			actors[index].flags &= 0xffff7fff;
		}

	}

	/**
	 * Rebuilds per-frame statistics from the live actors: colour counts and mask, danger bands,
	 * topmost bubble and whether a shot is flying.
	 */
	public static final void updateStats() {
		allIdle = true;
		for (int index = 0; index < 7; index++) {
			typeCounts[index] = 0;
		}

		shotInFlight = false;
		typeMask = 0;
		overflowCountOut = 0;
		countCritical = 0;
		countHot = 0;
		countWarm = 0;
		countFree = 0;

		int prevActive = activeCount;
		activeCount = 0;
		minY = Display2.screenHeight;
		for (int i = 0; i < actorCount; i++) {

			Actor2 actor;

			if ((actor = actors[i]).kind < 7) {
				typeCounts[actor.kind]++;
				if (!actor.isDisabled() && actor.cooldown < 0) {
					typeMask |= 1 << actor.kind;
				}
			}
			if (actor.ownerIndex != -1 && actor.cooldown != -1) {
				activeCount++;
			}

			if (actor.ownerIndex >= 0) {
				if (actor.offsetY != 0) {
					allIdle = false;
				}

				int edgeY;
				// edgeY is the bubble's lower edge, 9 px below its centre (589824 = 9 << 16); it
				// falls into exactly one of the four bands, and overflowCountOut also counts those
				// past limitOverflow.
				if ((edgeY = actor.posY + 589824) < BubbleBashCanvas.limitFree) {
					countFree++;
				} else if (edgeY < BubbleBashCanvas.limitWarm) {
					countWarm++;
				} else if (edgeY < BubbleBashCanvas.limitHot) {
					countHot++;
				} else {
					countCritical++;
				}
				if (edgeY > BubbleBashCanvas.limitOverflow) {
					overflowCountOut++;
				}

				if (actor.screenY < minY) {
					minY = actor.screenY;
				}
			}

			// Any unowned actor (a shot in flight) sets shotInFlight.
			if (actor.ownerIndex == -1) {
				shotInFlight = true;
				if (BubbleBashCanvas.gameMode == 2) {
					alarmRaised = true;
				}
			}

		}

		// Weights 1, 2, 4 and 8 make lower bubbles count more.
		dangerLevel = countFree + (countWarm << 1) + (countHot << 2) + (countCritical << 3);

		if (!shotInFlight) {
			wallBounced = false;
		}

		if (prevActive > 0 && activeCount == 0) {
			BubbleBashCanvas.postEvent(31);
		}

	}

	/**
	 * Reads the level layout only to set hasRopeCluster[0] when any cluster has type 1, 6, 9 or 11; it
	 * must read the same fields in the same order as loadLevel. Read errors are printed and the
	 * scan stops.
	 */
	public static final void scanLevelFlags(byte[] data) {
		try {

			// Reads the same sequence as loadLevel: per cluster two shorts, a level byte, a type
			// byte, three more bytes, a short and a byte, then an int bubble count and 7 bytes per
			// bubble (three bytes and an int).
			byte clusterCount = BubbleBashCanvas.readByte(data);

			for (int i = 0; i < clusterCount; i++) {
				BubbleBashCanvas.readShort(data);
				BubbleBashCanvas.readShort(data);
				BubbleBashCanvas.readByte(data);

				byte type = BubbleBashCanvas.readByte(data);
				BubbleBashCanvas.readByte(data);
				BubbleBashCanvas.readByte(data);
				BubbleBashCanvas.readByte(data);
				BubbleBashCanvas.readShort(data);
				BubbleBashCanvas.readByte(data);

				switch (type) {
				case 1:
				case 6:
				case 9:
				case 11: {
					BubbleBashCanvas.hasRopeCluster[0] = true;
				}
					break;
				}

				int bubbleCount = BubbleBashCanvas.readInt(data);
				for (int j = 0; j < bubbleCount; j++) {
					BubbleBashCanvas.readByte(data);
					BubbleBashCanvas.readByte(data);
					BubbleBashCanvas.readByte(data);
					BubbleBashCanvas.readInt(data);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final void loadLevel(byte[] data) {

		try {
			// Nonzero when the level index is above 0 outside game mode 2; bubbles then start
			// hidden (drawKind 39) and appear one after another through startMarker(k).
			int i = BubbleBashCanvas.currentLevel > 0 ? 1 : 0;
			if (BubbleBashCanvas.gameMode == 2)
				i = 0;

			byte clusterCount;
			BubbleBashCanvas.clusterCount = clusterCount = BubbleBashCanvas.readByte(data);
			BubbleBashCanvas.totalBubbles = 0;
			BubbleBashCanvas.levelBubbles = 0;

			for (int j = 0; j < clusterCount; j++) {
				// Positions are in thousandths of the screen: relX 500 on a 240 px screen gives
				// 120 px, stored as 120 << 16.
				short relX = BubbleBashCanvas.readShort(data);
				short relY = BubbleBashCanvas.readShort(data);
				BubbleBashCanvas.setClusterPos(j, (relX * Display2.screenWidth / 1000) << 16,
						(relY * Display2.screenHeight / 1000) << 16);

				byte level = BubbleBashCanvas.readByte(data);
				// Java evaluates arguments left to right, so the six reads happen in argument
				// order, which matches the field order scanLevelFlags skips.
				BubbleBashCanvas.initCluster(j, BubbleBashCanvas.readByte(data), BubbleBashCanvas.readByte(data), BubbleBashCanvas.readByte(data), BubbleBashCanvas.readByte(data), BubbleBashCanvas.readShort(data), BubbleBashCanvas.readByte(data));

				// The file holds every sub-level; the highest level number seen sets levelCount.
				if (level >= BubbleBashCanvas.levelCount)
					BubbleBashCanvas.levelCount = level + 1;

				int bubbleCount = BubbleBashCanvas.readInt(data);
				BubbleBashCanvas.totalBubbles += bubbleCount;
				for (int k = 0; k < bubbleCount; k++) {
					// Bubbles of other sub-levels are still read so the stream stays in step, but
					// no actor is taken for them.
					if (level != BubbleBashCanvas.currentLevel) {
						BubbleBashCanvas.readByte(data);
						BubbleBashCanvas.readByte(data);
						BubbleBashCanvas.readByte(data);
						BubbleBashCanvas.readInt(data);
						continue;
					}
					BubbleBashCanvas.levelBubbles++;
					Actor2 bubble = obtainActor();
					byte col = BubbleBashCanvas.readByte(data);
					byte row = BubbleBashCanvas.readByte(data);
					bubble.kind = BubbleBashCanvas.readByte(data);
					bubble.flags |= BubbleBashCanvas.readInt(data);
					// Bits 2048 and 4096 replace the kind with 37 or 38 when MathUtil.isUnlocked
					// reports the selected item as locked.
					if ((bubble.flags & 2048) != 0) {
						if (!MathUtil.isUnlocked(BubbleBashCanvas.selectedItem))
							bubble.kind = 37;
					} else if ((bubble.flags & 4096) != 0
							&& !MathUtil.isUnlocked(BubbleBashCanvas.selectedItem))
						bubble.kind = 38;

					// A bubble carrying marker bit 0x20, 0x40 or 0x80 makes that marker unreached
					// at the start of the level.
					if ((bubble.flags & 32) != 0)
						BubbleBashCanvas.markerReached[0] = false;
					if ((bubble.flags & 64) != 0)
						BubbleBashCanvas.markerReached[1] = false;
					if ((bubble.flags & 128) != 0)
						BubbleBashCanvas.markerReached[2] = false;

					GameScreens.placeBubble(bubble, j, col, row);
					// Bit 0x400000 is set on every bubble placed from the level data.
					bubble.flags |= 0x400000;
					bubble.saveAsPrevious();
					bubble.updateGridCell();

					if (i != 0) {
						bubble.drawKind = 39;
						bubble.startMarker(k);
					}
				}
				BubbleBashCanvas.resetCluster(j);
				Cluster cluster;
				(cluster = BubbleBashCanvas.clusters[j]).prevBubbleCount = cluster.bubbleCount;
				cluster.moveCount = 0;
				cluster.countdown = 0;
			}

		} catch (Exception exception) {
			exception.printStackTrace();
		}

		for (int index = 0; index < actorCount; index++) {
			actors[index].updateOwned();
		}

		// updateStats fills the colour statistics; the band counters it also fills are then
		// zeroed.
		updateStats();
		overflowCountOut = 0;
		countCritical = 0;
		countHot = 0;
		countWarm = 0;
		countFree = 0;
		// Random swaps over the live range change the draw and scan order of the placed bubbles.
		for (int i = 0; i < actorCount; ++i) {
			int j = BubbleBashCanvas.randomInt(actorCount - 1);
			Actor2 tmp = actors[i];
			actors[i] = actors[j];
			actors[j] = tmp;
		}

	}

	/**
	 * hide true hides bubbles (bit 0x800000, skipping kind 43); false reveals them. noMarker skips
	 * the marker animation.
	 */
	public static final void setHidden(boolean hide, boolean noMarker) {

		for (int i = 0; i < actorCount; i++) {
			Actor2 actor = actors[i];
			if (hide) {
				if ((actor.flags & 0x800000) == 0 && actor.kind != 43) {
					// Hiding freezes the current kind as the marker's first frame; revealing
					// starts from frame 42, the hidden frame.
					actor.drawKind = actor.kind;

					if (!noMarker) {
						actor.startMarker(0);
					}
					actor.flags |= 0x800000;
				}
			} else if ((actor.flags & 0x800000) != 0) {
				actor.drawKind = 42;

				if (!noMarker) {
					actor.startMarker(0);
				}
				actor.flags &= 0xff7fffff;
			}
			// Every actor is refreshed, changed or not.
			actor.flags |= 0x40000;
		}

	}

	/**
	 * True when an owned bubble in the grid lies within 18 px Manhattan (1179648 = 18 << 16) of
	 * the 16.16 point; the 4 x 4 cell window around the point is searched.
	 */
	public static final boolean isNearActor(int x, int y) {
		if (gridHasActors(x, y, 4)) {
			for (int k = 0; k < nearbyCount; k++) {
				Actor2 other = nearbyBuf[k];
				int dx = Math.abs(x - other.posX);
				int dy = Math.abs(y - other.posY);
				if (dx + dy <= 1179648) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Manhattan distance in 16.16, so 36 px is 2359296.
	 */
	public static final int distance(Actor2 a, Actor2 b) {
		int dx = Math.abs(b.posX - a.posX);
		int dy = Math.abs(b.posY - a.posY);
		return dx + dy;
	}

	public static final int manhattan(int x0, int y0, int x1, int y1) {
		int dx = Math.abs(x1 - x0);
		int dy = Math.abs(y1 - y0);
		return dx + dy;
	}

	/**
	 * Advances one game step: pending events, cluster motion by type, removals, shot flight and
	 * collisions, pop countdowns, the kind-40 flight and the grid rebuild, in that order.
	 */
	public static final void update() {
		frameIndex = ++frameIndex % 5;
		if (BubbleBashCanvas.isEventPending(44)) {
			setHidden(true, false);
		}
		if (BubbleBashCanvas.isEventPending(45)) {
			setHidden(false, false);
		}
		// Event 24 re-enables every disabled actor, lowering its cluster's disabledCount, and pops
		// each kind-12 actor; removing a kind-12 actor posts event 24 again later in this method.
		if (BubbleBashCanvas.isEventPending(24)) {

			boolean anyEnabled = false;
			for (int index = 0; index < actorCount; index++) {
				Actor2 actor;
				if (((actor = actors[index]).flags & 0x1) != 0) {
					actor.startMarker(0);
					actor.flags &= 0xfffffffe;
					anyEnabled = true;
					if (actor.ownerIndex >= 0) {
						BubbleBashCanvas.clusters[actor.ownerIndex].disabledCount--;
					}
				}
				if (actor.kind == 12) {
					schedulePop(actor, 0, false);
				}
			}
			if (anyEnabled) {
				BubbleBashCanvas.playSound(21);
			}
		}
		// Fixed loop over ten cluster slots; inactive ones only have their previous counts copied
		// below.
		for (int clusterIndex = 0; clusterIndex < 10; clusterIndex++) {
			Cluster cluster;

			if ((cluster = BubbleBashCanvas.clusters[clusterIndex]).active) {
				if (cluster.type == 0) {
					if (BubbleBashCanvas.screenMode != 2 && BubbleBashCanvas.screenMode != 3) {
						int edgeY;
						int addedStep;
						int snapStep;

						// Drop speed (addedStep) and snap speed (snapStep) shrink as the cluster's
						// lower edge falls into lower bands.
						if ((edgeY = cluster.baseY + cluster.posY + 0x90000) < BubbleBashCanvas.limitFree) {
							addedStep = 327680;
							snapStep = 1966080;
						} else if (edgeY < BubbleBashCanvas.limitWarm) {
							addedStep = 262144;
							snapStep = 1310720;
						} else if (edgeY < BubbleBashCanvas.limitHot) {
							addedStep = 196608;
							snapStep = 983040;
						} else {
							addedStep = 131072;
							snapStep = 327680;
						}
						int removedStep;

						if ((edgeY = cluster.posY - 589824) < BubbleBashCanvas.limitFree) {
							removedStep = 131072;
						} else if (edgeY < BubbleBashCanvas.limitWarm) {
							removedStep = 131072;
						} else if (edgeY < BubbleBashCanvas.limitHot) {
							removedStep = 196608;
						} else {
							removedStep = 262144;
						}

						// The cluster target moves with the bubble count change since last frame:
						// addedStep when bubbles were added, removedStep when removed.
						int countChange = cluster.bubbleCount - cluster.prevBubbleCount;
						// Example: 3 bubbles added in the free band move the target 3 * 5 px = 15
						// px down; 2 removed move it 2 * 2 px up.
						cluster.targetY += countChange * ((countChange > 0) ? addedStep : removedStep);

						int startSeq = -1;
						int animState = -1;
						int loopSeq = -1;

						short countdownNow = cluster.countdown;

						// When the countdown changes, a multiple of snapPeriod[0] snaps the cluster
						// down; 3, 2 or 1 steps before it set warning frames.
						if (cluster.fixedVel == 0 && cluster.countdown != cluster.prevCountdown) {
							int period = BubbleBashCanvas.snapPeriod[0];

							if (countdownNow % period == 0) {
								cluster.snapFlag = true;
							} else if (cluster.body != null) {
								int dir = 0;
								if ((countdownNow + 1) % period == 0) {
									dir = 3;
								} else if ((countdownNow + 2) % period == 0) {
									dir = 2;
								} else if ((countdownNow + 3) % period == 0) {
									dir = 1;
								}

								cluster.bodySeq = dir;
								// The body's sequence is switched through state 30 only when its
								// current frame differs from the warning frame.
								if (Actor.getFrame(cluster.body) != dir) {
									animState = 30;
								}

								loopSeq = dir;
							}
						}

						if (cluster.snapFlag) {
							if (cluster.fixedVel == 0) {
								// The snap drops the cluster by snapStep (30 px in the free band
								// down to 5 px in the lowest).
								BubbleBashCanvas.setActorMotion(clusterIndex, 0, snapStep, 0, 0);

								startSeq = 4;
								cluster.bodySeq = 0;
								loopSeq = cluster.bodySeq;
							}
							cluster.snapFlag = false;
						}
						if (startSeq != -1) {
							Actor.startAnim(cluster.body, startSeq, 30);

							for (int k = 0; k < cluster.attachCount; k++) {
								Actor.startAnim(cluster.attachActors[k], startSeq, 30);
							}
						}
						if (animState != -1) {
							Actor.setAnimState(cluster.body, animState);
							for (int k = 0; k < cluster.attachCount; k++) {
								Actor.setAnimState(cluster.attachActors[k], animState);
							}
						}
						if (loopSeq != -1) {
							Actor.setLoop(cluster.body, loopSeq, 20);

							for (int k = 0; k < cluster.attachCount; k++) {
								Actor.setLoop(cluster.attachActors[k], loopSeq, 20);
							}
						}

						if (cluster.targetY < BubbleBashCanvas.minTarget) {
							cluster.targetY = BubbleBashCanvas.minTarget;
						}
						// Spring towards the target. A gap of 20 px (1310720) gives 1310720 * 5 /
						// 100 * 10 >> 10 = 640 added to the velocity per frameDelta unit.
						int pullX = (((cluster.targetX - cluster.posX) * 5) / 100 * 10) >> 10;
						int pullY = (((cluster.targetY - cluster.posY) * 5) / 100 * 10) >> 10;
						int newVelX = cluster.velX + (pullX * Display2.frameDelta);
						int newVelY = cluster.velY + (pullY * Display2.frameDelta);
						// Damping is applied once per 100 frameDelta units, carrying the remainder
						// in timer, so it does not depend on frame rate; x is damped harder (0.74)
						// than y (0.87).
						for (cluster.timer += Display2.frameDelta; cluster.timer > 100; cluster.timer -= 100) {
							newVelY = (newVelY * 87) / 100;
							newVelX = (newVelX * 74) / 100;
						}

						// Velocities are clamped to ±32768, half a pixel in 16.16, per step of the
						// * 10 >> 10 integration.
						if (newVelX > 32768) {
							newVelX = 32768;
						} else if (newVelX < -32768) {
							newVelX = -32768;
						}

						if (newVelY > 32768) {
							newVelY = 32768;
						} else if (newVelY < -32768) {
							newVelY = -32768;
						}

						cluster.velX = newVelX;
						cluster.velY = newVelY;

						cluster.posX += (newVelX * 10) * Display2.frameDelta >> 10;
						if (cluster.fixedVel == 0) {
							cluster.posY += (newVelY * 10) * Display2.frameDelta >> 10;
						} else {
							cluster.posY += (cluster.fixedVel * Display2.frameDelta) >> 10;
						}
						// When the cluster edge passes a wall and the target lies further out, the
						// target is moved to the wall so the spring pulls back inside.
						if (cluster.posX + cluster.extentRight > maxX
								&& cluster.targetX > cluster.posX) {
							cluster.targetX = maxX - cluster.extentRight;
						}
						if (cluster.posX + cluster.extentLeft < minX
								&& cluster.targetX < cluster.posX) {
							cluster.targetX = minX - cluster.extentLeft;
						}
						Actor.setPosition(cluster.body, cluster.posX >> 16, cluster.posY >> 16);

						if (cluster.attachCount > 0) {
							for (int k = 0; k < cluster.attachCount; k++) {
								Actor.setPosition(cluster.attachActors[k],
										(cluster.posX + (cluster.attachCols[k] * 1179648)) >> 16,
										cluster.posY >> 16);
							}

						} else if (cluster.hasAttachments) {
							GameScreens.updateSlotPhysics(clusterIndex);
						}
					}
				} else if (cluster.type == 1) {
					Cluster partner = BubbleBashCanvas.clusters[cluster.partner];
					// Type 1 is a balanced pair: meanY stays the average height, and each
					// cluster's target is moved by spread in opposite directions.
					int meanY = cluster.posY + partner.posY >> 1;
					// The pair is balanced only from the lower index, so each pair is solved once
					// per frame. spread is the half-spread around the mean height, 6 px per bubble of
					// difference.
					if (cluster.partner > clusterIndex) {
						int spread = 0;
						if (cluster.bubbleCount != 0 && partner.bubbleCount != 0) {
							// Example: 5 bubbles against 3 gives spread 2 * 6 px; this cluster
							// targets 12 px below the mean and the partner 12 px above. If one
							// side is empty the spread is the whole mean in that direction.
							spread = (cluster.bubbleCount - partner.bubbleCount) * 393216;
						} else if (cluster.bubbleCount == 0 && partner.bubbleCount == 0) {
							spread = 0;
						} else if (cluster.bubbleCount == 0) {
							spread = -meanY;
						} else {
							spread = meanY;
						}
						// Neither target may go above floorY; the spread is cut so the higher one
						// sits exactly on it.
						if (meanY + spread < BubbleBashCanvas.floorY) {
							spread = BubbleBashCanvas.floorY - meanY;
						} else if (meanY - spread < BubbleBashCanvas.floorY) {
							spread = meanY - BubbleBashCanvas.floorY;
						}
						cluster.targetY = meanY + spread;
						partner.targetY = meanY - spread;
					}
					int accelY = (((cluster.targetY - cluster.posY) * 5 / 100) * 10) >> 10;

					int vy = cluster.velY + accelY * Display2.frameDelta;
					for (cluster.timer += Display2.frameDelta; cluster.timer > 100; cluster.timer -= 100) {
						vy = (vy * 87) / 100;
					}

					if (vy > 262144) {
						vy = 262144;
					} else if (vy < -262144) {
						vy = -262144;
					}

					cluster.velY = vy;

					cluster.posY += ((vy * 10) >> 10) * Display2.frameDelta;
					// Hitting floorY pins this cluster and mirrors the partner about the mean,
					// stopping both.
					if (cluster.posY < BubbleBashCanvas.floorY) {
						cluster.posY = BubbleBashCanvas.floorY;
						cluster.targetY = cluster.posY;

						cluster.velY = 0;

						partner.posY = (meanY << 1) - BubbleBashCanvas.floorY;
						partner.targetY = partner.posY;
						partner.velY = 0;
					}
					// The body is drawn 9 px above the cluster origin.
					Actor.setPosition(cluster.body, cluster.posX >> 16, (cluster.posY >> 16) - 9);
				} else if (cluster.type == 4) {
					// A type-4 cluster touching either wall stops spinning and starts shaking;
					// shake grows with age, e.g. age 10000 gives 10000 * 18 / 160000 + 1 = 2 px.
					if (cluster.posX + cluster.extentRight > maxX
							|| cluster.posX + cluster.extentLeft < minX) {
						cluster.frozen = true;
					}
					if (cluster.frozen) {
						cluster.age += Display2.frameDelta;
						int shake = cluster.age * 18 / 160000 + 1;
						Actor.setPosition(cluster.body,
								(cluster.posX >> 16) + Display2.randRange(0, shake) - (shake >> 1),
								(cluster.posY >> 16) + Display2.randRange(0, shake + 1) - (shake >> 1));

						// From age 17000 a burst effect is created with event key 67; when that
						// event is pending, effectShown is cleared so another burst starts. At
						// 20000 the slot is released and event 51 posted.
						if (cluster.age >= 17000) {
							if (BubbleBashCanvas.isEventPending(67)) {
								cluster.effectShown = 0;
							}
							if (cluster.effectShown == 0) {
								cluster.effectShown = 1;
								Actor.createAnimActor(BubbleBashCanvas.sprites[34], 0,
										(cluster.posX >> 16) + Display2.randRange(-18, 18),
										(cluster.posY >> 16) + Display2.randRange(-18, 18), 1, 400, 10,
										1, 67);
							}
						}
						if (cluster.age >= 20000) {
							GameScreens.releaseSlot(clusterIndex, false);
							BubbleBashCanvas.postEvent(51);
						}
					} else {
						cluster.age = 0;
						if (cluster.body != null) {
							Actor.setPosition(cluster.body, cluster.posX >> 16, cluster.posY >> 16);
						}
					}
					// frozen is cleared each frame, so spinning pauses only while a wall is
					// touched.
					if (!cluster.frozen) {
						// One full turn of 360 << 8 takes period frameDelta units.
						cluster.angle += ((360 << 8) * Display2.frameDelta) / cluster.period;
					}
					cluster.frozen = false;
					// A rotating cluster reduced to one bubble with a root set is released.
					if (cluster.bubbleCount == 1 && cluster.root != null) {
						GameScreens.releaseSlot(clusterIndex, false);
					}
				} else if (cluster.type == 8) {
					int spinStep = cluster.spinRate * Display2.frameDelta >> 10;
					// touchSpin returning true stops the spin for this step.
					if (BubbleBashCanvas.touchSpin(clusterIndex, spinStep)) {
						cluster.spinRate = 0;
					} else {
						cluster.angle += spinStep;
					}
					for (cluster.timer += Display2.frameDelta; cluster.timer > 100; cluster.timer -= 100) {
						cluster.spinRate = (cluster.spinRate * 95) / 100;
					}

					if (cluster.bubbleCount == 1) {
						GameScreens.releaseSlot(clusterIndex, false);
					}
				} else if (cluster.type == 6) {
					if (cluster.bubbleCount > 0) {
						GameScreens.updateSlotPhysics(clusterIndex);
					}
				} else if (cluster.type == 13) {
					// Moves down fixedVel pixels per 1024 frameDelta units.
					cluster.posY += (cluster.fixedVel << 16) * Display2.frameDelta >> 10;
				} else if (cluster.type == 9) {
					// pendulum: the swing decays back towards angle 0
					for (cluster.timer += Display2.frameDelta; cluster.timer > 100; cluster.timer -= 100) {

						// Near rest, angle and spin snap to 0 so the swing ends exactly there.
						if (Display2.toInt(cluster.angle) == 0 && Math.abs(cluster.spinRate) < 256) {
							cluster.angle = 0;
							cluster.spinRate = 0;
						}
						// The restoring push is half the angle: below 180 degrees it pulls back
						// from positive angles, above it pushes up towards 360, i.e. back towards
						// 0 from the other side.
						if (cluster.angle < (180 << 8)) {
							cluster.spinRate = ((cluster.spinRate - (cluster.angle >> 1)) * 97) / 100;
						} else {
							cluster.spinRate = ((cluster.spinRate + ((360 << 8) - cluster.angle >> 1)) * 97) / 100;
						}
					}
					int spinStep = cluster.spinRate * Display2.frameDelta >> 10;

					cluster.angle += spinStep;
					int deg = cluster.angle / 360;
					// The cluster hangs ropeLength from the body as pivot; the sine results are
					// shifted << 8 into 16.16.
					int ropeX = (-Display2.sinDeg(Display2.quarterCircle - deg)) * cluster.ropeLength;
					int ropeY = Display2.sinDeg(deg) * cluster.ropeLength;
					BubbleBashCanvas.setClusterPos(clusterIndex, (cluster.body.posX << 16) + (ropeX << 8),
							(cluster.body.posY << 16) + (ropeY << 8));
				} else if (cluster.type == 11) {
					cluster.posX = cluster.posX + (cluster.velX * Display2.frameDelta >> 10);
					cluster.posY = cluster.posY + (cluster.velY * Display2.frameDelta >> 10);
					cluster.angle = cluster.angle + (cluster.spinRate * Display2.frameDelta >> 10);
					// Gravity of 150 px (9830400 = 150 << 16) per 1024 frameDelta units, added to
					// velY.
					cluster.velY = cluster.velY + (9830400 * Display2.frameDelta >> 10);

					int dx = (cluster.posX >> 16) - cluster.body.posX;
					int dy = (cluster.posY >> 16) - cluster.body.posY;
					int length = Display2.sqrt(dx * dx + dy * dy);
					cluster.overflow = length - cluster.ropeLength;

					// Only a rope stretched beyond ropeLength pulls back; the pull follows the
					// unit vector times the overflow, and the turn gives torque so the cluster
					// aligns with the rope.
					if (cluster.overflow > 0) {
						// rope is stretched: pull back and add torque
						int unitX = (dx << 16) / length;
						int unitY = (dy << 16) / length;
						cluster.velX = cluster.velX - ((unitX * cluster.overflow * 40) >> 10)
								* Display2.frameDelta;
						cluster.velY = cluster.velY - ((unitY * cluster.overflow * 40) >> 10)
								* Display2.frameDelta;

						int turn = BubbleBashCanvas.angleDiff(Display2.angleOf(dx, dy) - Display2.quarterCircle, cluster.angle / 360);
						cluster.spinRate = cluster.spinRate + (turn * 180 * cluster.overflow * Display2.frameDelta >> 10);
					}
					for (cluster.timer += Display2.frameDelta; cluster.timer > 100; cluster.timer -= 100) {
						cluster.velX = (cluster.velX * 95) / 100;
						cluster.velY = (cluster.velY * 95) / 100;
						cluster.spinRate = (cluster.spinRate * 90) / 100;
					}
					BubbleBashCanvas.clampClusterMotion(cluster);
				} else if (cluster.type == 15) {
					// Falls 72 px (4718592 = 72 << 16) per 1024 frameDelta units, but at most 8 px
					// (0x80000) per update; once below bottomLimit the slot is released.
					int drop = 4718592 * Display2.frameDelta >> 10;
					drop = Math.min(drop, 0x80000);
					BubbleBashCanvas.setClusterPos(clusterIndex, cluster.posX, cluster.posY + drop);
					if ((cluster.posY >> 16) > BubbleBashCanvas.bottomLimit) {
						GameScreens.releaseSlot(clusterIndex, false);
					}
				}
				// Normalises the angle into 0 .. (360 << 8) - 1 for every cluster type, then
				// caches the sine and cosine (sin of 90 degrees minus the angle) used by
				// computeScreenPos.
				for (; cluster.angle < 0; cluster.angle += 360 << 8) {
				}
				if (cluster.angle >= 360 << 8) {
					cluster.angle -= 360 << 8;
				}
				int deg = cluster.angle / 360;
				cluster.cosCache = Display2.sinDeg(Display2.quarterCircle - deg);
				cluster.sinCache = Display2.sinDeg(cluster.angle / 360);
				// A cluster whose remaining bubbles are all disabled is released, except in game
				// mode 3.
				if (cluster.bubbleCount > 0 && cluster.bubbleCount == cluster.disabledCount && BubbleBashCanvas.gameMode != 3) {
					GameScreens.releaseSlot(clusterIndex, false);
				}
			}
			// These snapshots are the baselines for the next update's count and countdown checks,
			// so they are taken after the type logic.
			cluster.prevBubbleCount = cluster.bubbleCount;
			cluster.prevCountdown = cluster.countdown;
		}

		// Removes actors flagged 0x10000. Swapping with the last live entry keeps
		// actors[0..actorCount) dense; the removed instance stays past the end, reset and ready
		// for obtainActor.
		for (int i = 0; i < actorCount; i++) {
			Actor2 actor;
			if (((actor = actors[i]).flags & 0x10000) != 0) {
				Actor2 removed = actor.slot == -1 ? null : pool[actor.slot];
				actorCount--;

				if (removed.kind == 12) {
					BubbleBashCanvas.postEvent(24);
				}
				BubbleBashCanvas.clearActorRef(removed);
				removed.unlinkNeighbors();
				int at;
				for (at = 0; actors[at] != removed; at++) {
				}
				actors[at] = actors[actorCount];
				actors[actorCount] = removed;
				removed.reset();
			}
		}

		// For actors flagged 0x40000, the current screen position becomes the previous one and the
		// grid cell is recomputed.
		for (int index = 0; index < actorCount; index++) {
			Actor2 actor;
			if (((actor = actors[index]).flags & 0x40000) != 0) {
				actor.flags &= 0xfffbffff;
				actor.prevX = actor.screenX;
				actor.prevY = actor.screenY;
				actor.updateGridCell();
			}
		}

		merging = false;
		movedCount = 0;

		if (actorCount > 0) {
			// The modulo keeps the rotating start index inside the live range after removals.
			scanOffset %= actorCount;
		}
		int start = scanOffset;

		scan: for (int index = 0; index < actorCount; index++) {
			int at = index + start;
			if (at >= actorCount) {
				at -= actorCount;
			}

			Actor2 actor;
			(actor = actors[at]).lastOwnerIndex = actor.ownerIndex;
			// Free actors more than 18 px off screen are removed; a lost shot, unless kind 28,
			// adds to lostCount and requests a new shot.
			if ((actor.ownerIndex == -2 || actor.ownerIndex == -1)
					&& (actor.screenX < -18
							|| actor.screenX > Display2.screenWidth + 18
							|| actor.screenY < -18 || actor.screenY > Display2.screenHeight + 18)) {

				actor.flags |= 0x10000;
				if (actor.ownerIndex == -1 && actor.kind != 28) {
					lostCount++;
					spawnPending = true;
				}
			}
			if (actor.ownerIndex == -1) {

				actor.flags |= 0x20000;
				actor.flags |= 0x40000;
				lastKind = actor.kind;

				if ((actor.flags & 0x80000) != 0) {
					// Gravity of 204 px (13369344 = 204 << 16) per 1024 frameDelta units.
					actor.velY += 13369344 * Display2.frameDelta >> 10;
				}

				// move in sub-steps so fast shots do not skip over bubbles
				int stepsCount;
				// About 400 px per 1024 units is split into 6 px sub-steps: frameDelta 16 gives 6
				// / 6 = 1 step, frameDelta 64 gives 25 / 6 = 4.
				if ((stepsCount = ((400 * Display2.frameDelta >> 10)) / 6) < 1)
					stepsCount = 1;
				int moveX = (actor.velX >> 10) * Display2.frameDelta;
				int moveY = (actor.velY >> 10) * Display2.frameDelta;
				int stepX = moveX / stepsCount;
				int stepY = moveY / stepsCount;
				for (int step = 0; step < stepsCount; step++) {
					actor.posX += stepX;
					actor.posY += stepY;
					boolean bounced = false;
					if (actor.posX < minX) {
						// Mirrors the overshoot: 3 px past minX places the shot 3 px inside it;
						// step, whole move and velocity all flip so later sub-steps continue
						// outward.
						actor.posX += 2 * (minX - actor.posX);
						stepX = -stepX;
						moveX = -moveX;
						actor.velX = -actor.velX;
						actor.updateFacing();
						wallBounced = true;
						bounced = true;
					} else if (actor.posX > maxX) {
						actor.posX -= 2 * (actor.posX - maxX);

						stepX = -stepX;
						moveX = -moveX;
						actor.velX = -actor.velX;
						actor.updateFacing();

						wallBounced = true;
						bounced = true;
					}

					if (bounced) {
						// Bit 0x1000000 makes bounceCount rise once per shot, however many times
						// it bounces; the sound plays on every bounce.
						if ((actor.flags & 0x1000000) == 0) {
							BubbleBashCanvas.bounceCount++;
							actor.flags |= 0x1000000;
						}

						BubbleBashCanvas.playSound(17);
					}

					if (bounced && BubbleBashCanvas.screenMode != 2
							&& BubbleBashCanvas.screenMode != 3) {
						// velX has already been flipped, so a negative value means the right wall
						// was hit.
						int sparkX = actor.velX < 0 ? Display2.screenWidth - rightMargin
								: leftMargin;
						Actor.createAnimActor(sparkSprite, 0, sparkX, actor.screenY, 0, 0, 10,
								1);
						// A second spark is placed 15 px from the first, in a direction derived
						// from the bounce angle.
						int bounceAngle = BubbleBashCanvas.atan2(actor.velY, -moveX);
						int sinA = BubbleBashCanvas.sin(bounceAngle + 256);
						int turned = bounceAngle + 256;
						int sinB = BubbleBashCanvas.sin(turned + 256);
						int spark2X = sparkX + (sinA * 15 >> 16);
						int spark2Y = actor.screenY + (sinB * -15 >> 16);
						Actor.createAnimActor(sparkSprite, 0, spark2X, spark2Y, 1, 0, 10,
								1);
					}

					// Collisions are only tested below the top edge (posY above 0).
					if (actor.posY > 0) {
						boolean hit;
						// A miss clears lastHit, so a later contact with the same disabled bubble
						// can deflect again.
						if (!(hit = sweepCollision(actor.posX, actor.posY, stepX, stepY))) {
							lastHit = null;
						}

						if (hit) {
							if (actor.kind != 28) {
								merging = true;
								Actor2 target = hitBubble;
								int ownerIdx = hitBubble.ownerIndex;
								Actor2 shot = actor;
								BubbleBashCanvas.postEvent(21);
								spawned++;
								BubbleBashCanvas.boardChanged = true;
								lastX = shot.screenX;
								lastY = shot.screenY;
								popStarted = false;
								// A colour shot holds off the bottom-limit check for 500 units,
								// any other for 1250.
								actionTimer = shot.isAlive() ? 500 : 1250;
								// The impact velocity is stored for the torque, the wildcard
								// choice and the push given to neighbours.
								shot.targetX = shot.velX;
								shot.targetY = shot.velY;
								if (ownerIdx >= 0) {
									Cluster hitCluster = BubbleBashCanvas.clusters[ownerIdx];
									if (target != null) {
										// prefer a free neighbouring slot when the chosen one is off the board
										computeScreenPos(hitBubble.ownerIndex, hitBubble.offsetX + dirOffsetX[slotIndex],
												hitBubble.offsetY + dirOffsetY[slotIndex], true, true);
										if (scratchX < minX) {
											if (shot.posY >= hitBubble.posY) {
												if (hitBubble.neighbors[(slotIndex + 5) % 6] == null) {
													slotIndex = (slotIndex + 5) % 6;
												}
											} else if (hitBubble.neighbors[(slotIndex + 1) % 6] == null) {
												slotIndex = (slotIndex + 1) % 6;
											}
										}
										if (scratchX > maxX) {
											if (shot.posY >= hitBubble.posY) {
												if (hitBubble.neighbors[(slotIndex + 1) % 6] == null) {
													slotIndex = (slotIndex + 1) % 6;
												}
											} else if (hitBubble.neighbors[(slotIndex + 5) % 6] == null) {
												slotIndex = (slotIndex + 5) % 6;
											}
										}
										GameScreens.moveBubbleToSlot(shot, target, slotIndex);
									} else {
										GameScreens.placeBubble(shot, ownerIdx, 0, 0);
									}
									shot.updateGridCell();
									int sumX = 0;
									int sumY = 0;
									int count = 0;
									boolean launchFlight = false;
									// Every neighbour of the attached shot wobbles away from it,
									// may reach a marker, loses bit 0x2 with a marker, and then
									// reacts by kind.
									for (int dir = 0; dir < 6; dir++) {
										Actor2 neighbor;
										if ((neighbor = shot.neighbors[dir]) != null) {
											sumX += neighbor.posX;
											sumY += neighbor.posY;
											count++;
											if (!neighbor.isDisabled()) {
												neighbor.startWobble(dir, false);
											}
											if ((neighbor.flags & 0x20) != 0 && BubbleBashCanvas.activeMarker == 0) {
												BubbleBashCanvas.markerReached[0] = true;
											}
											if ((neighbor.flags & 0x40) != 0 && BubbleBashCanvas.activeMarker == 1) {
												BubbleBashCanvas.markerReached[1] = true;
											}
											if ((neighbor.flags & 0x80) != 0 && BubbleBashCanvas.activeMarker == 2) {
												BubbleBashCanvas.markerReached[2] = true;
											}
											if ((neighbor.flags & 2) != 0) {
												neighbor.drawKind = 42;
												neighbor.startMarker(0);
												neighbor.flags &= ~2;
											}
											// Specials (7, 8, 9, 37, 38, 21..27) are popped in the
											// else branch with the shot's impact velocity; the
											// kinds handled here react in place.
											if (neighbor.kind != 7 && neighbor.kind != 9 && neighbor.kind != 8
													&& neighbor.kind != 37 && neighbor.kind != 38
													&& (neighbor.kind < 21 || neighbor.kind > 27)) {
												// Kinds 14..20 pop every enabled bubble of colour
												// kind - 14 in the hit cluster, staggered by order,
												// then pop themselves.
												if (neighbor.kind >= 14 && neighbor.kind <= 20) {
													int order = 0;
													int match = neighbor.kind - 14;
													for (int m = 0; m < hitCluster.bubbleCount; m++) {
														Actor2 member;
														if ((member = hitCluster.bubbles[m]).kind == match && !member.isDisabled()) {
															schedulePop(member, order, true);
															order++;
														}
													}
													schedulePop(neighbor, 0, false);
												} else if (neighbor.kind == 10) {
													// A kind-10 neighbour takes the colour and flags of
													// a colour shot, without bits 0x400000 and 0x8000;
													// bit 0x4000 it already had is kept.
													if (shot.isAlive()) {
														neighbor.kind = shot.kind;
														if ((neighbor.flags & 0x4000) != 0) {
															neighbor.flags = shot.flags & ~0x408000;
															neighbor.flags |= 0x4000;
														} else {
															neighbor.flags = shot.flags & ~0x408000;
														}
														neighbor.flags |= 0x40000;
														neighbor.startMarker(0);
														BubbleBashCanvas.playSound(21);
													}
												} else if (neighbor.kind == 13) {
													if ((neighbor.flags & 1) == 0) {
														neighbor.kind = 40;
													}
												} else if (neighbor.kind == 40) {
													int x = neighbor.screenX;
													int y = neighbor.screenY;
													Actor.setLoop(flyingEffect = Actor.createAnimActor(sprite, 0, x, y, 35, 500, 30, 1, 0), 34, 20);
													flyX = x << 8;
													flyY = y << 8;
													flyVel = 0;
													flyAccel = 3840;
													BubbleBashCanvas.postEvent(40);
													neighbor.kind = 39;
													BubbleBashCanvas.leaveCluster(neighbor);
													launchFlight = true;
												} else if (neighbor.kind == 12 && !neighbor.isDisabled()) {
													schedulePop(neighbor, 0, false);
												} else if (neighbor.kind >= 29 && neighbor.kind <= 35 && shot.kind != 7
														&& shot.kind != 9 && shot.kind != 8) {
													BubbleBashCanvas.activateSpecial(neighbor, slotOrder[dir]);
													schedulePop(neighbor, 0, false);
												}
											} else if (!neighbor.isDisabled()) {
												neighbor.targetX = shot.targetX;
												neighbor.targetY = shot.targetY;
												schedulePop(neighbor, 0, false);
											}
										}
									}
									// Cluster spin and matching only follow when the shot attached
									// next to at least one bubble.
									if (count != 0) {
										int avgX = sumX / count;
										int avgY = sumY / count;
										int vx = shot.targetX;
										int vy = shot.targetY;
										Cluster spun;
										// Types 8 and 11 spin from the hit; type 9 only receives
										// spin from the shot's horizontal speed.
										if ((spun = BubbleBashCanvas.clusters[ownerIdx]).type != 8 && spun.type != 11) {
											if (spun.type == 9) {
												spun.spinRate -= (vx >> 8) * 3 / 8;
												BubbleBashCanvas.clampClusterMotion(spun);
											}
										} else {
											// the hit spins the cluster around its center
											int dx = avgX - spun.posX;
											int dy = avgY - spun.posY;
											int l = Display2.angleOf(dx, dy);
											int diff = BubbleBashCanvas.angleDiff(Display2.angleOf(dx + vx / 10, dy + vy / 10), l);
											int cx = dx >> 16;
											int cy = dy >> 16;
											// The turn between the contact direction and that
											// direction shifted by a tenth of the velocity is
											// scaled by the squared pixel distance from the centre
											// over the squared screen diagonal, so hits far out
											// spin harder.
											int torque = diff * 360 * 160
													/ (Display2.screenWidth * Display2.screenWidth + Display2.screenHeight * Display2.screenHeight)
													* (cx * cx + cy * cy);
											spun.spinRate += torque;
											BubbleBashCanvas.clampClusterMotion(spun);
											if (spun.type == 11) {
												spun.velX += vx * 3 / 8;
												spun.velY += vy * 3 / 8;
											}
										}
										if (shot.isAlive()) {
											shot.resolveMatch(shot.targetX);
										} else if (shot.kind == 10) {
											// wildcard takes the colour of the closest coloured neighbour
											Actor2 best = null;
											int bestDist = 6;
											for (int k = 0; k < 6; k++) {
												Actor2 candidate;
												if ((candidate = shot.neighbors[k]) != null
														&& (candidate.isAlive() || candidate.parent != null && candidate.parent.isAlive())) {
													int d;
													// Circular distance between the shot's facing and
													// slot k, 0..3; the nearest colour wins, the first
													// found on a tie.
													if ((d = Math.abs(shot.facing - k)) > 3) {
														d = 6 - d;
													}
													if (bestDist == 6 || d < bestDist) {
														best = candidate;
														bestDist = d;
													}
												}
											}
											if (best != null && best.parent != null) {
												best = best.parent;
											}
											if (best != null) {
												shot.kind = best.kind;
												// The wildcard copies the colour and flags but not
												// bits 0x400000, 0x8000 and 0x8, then matches as a
												// colour.
												shot.flags = best.flags & ~0x408008;
												shot.flags |= 0x40000;
												shot.startMarker(0);
												BubbleBashCanvas.playSound(21);
												shot.resolveMatch(shot.targetX);
											}
										}
										// Special shots pop themselves after attaching.
										if (shot.kind == 7 || shot.kind == 9 || shot.kind == 8 || shot.kind == 37
												|| shot.kind == 38 || shot.kind >= 21 && shot.kind <= 27) {
											schedulePop(shot, 0, true);
										}
										// popStarted was set by a pop this frame, so it counts as a
										// hit in the streak.
										if (popStarted) {
											streak++;
											missCount = 0;
										} else {
											streak = 0;
											missCount++;
										}
										// The shot wobbles away from the bubble it hit, which is
										// the opposite of slotIndex.
										shot.startWobble(slotOrder[slotIndex], true);
										if (launchFlight) {
											GameScreens.detachSlotBubbles(ownerIdx);
										}
										if (!popStarted) {
											BubbleBashCanvas.playSound(16);
										} else {
											BubbleBashCanvas.playSound(15);
										}
									}
								}
								lastHit = hitBubble;
								// Skips the rest of this actor's work for the pass, including its
								// cooldown and marker steps.
								continue scan;
							}
							// Only kind 28 reaches here: a disabled bubble deflects it, any other
							// bubble is popped.
							if ((hitBubble.flags & 1) != 0) {
								if (hitBubble != lastHit) {
									// bounce off a disabled bubble
									actor.posX = pathX;
									actor.posY = pathY;

									int toTarget = Display2.angleOf(
											hitBubble.posX - actor.posX >> 16,
											hitBubble.posY - actor.posY >> 16);
									int incoming = Display2.angleOf(actor.velX >> 16,
											actor.velY >> 16);
									int diff = BubbleBashCanvas.angleDiff(incoming, toTarget);
									int outAngle = incoming + Display2.halfCircle - (diff << 1);
									actor.velX = Display2.sinDeg(outAngle) * BubbleBashCanvas.speedScale << 8;
									actor.velY = Display2
											.sinDeg(Display2.quarterCircle - outAngle) * BubbleBashCanvas.speedScale << 8;
									moveX = actor.velX / 1000 * Display2.frameDelta;
									int newMoveY = actor.velY / 1000 * Display2.frameDelta;
									stepX = moveX / stepsCount;
									stepY = newMoveY / stepsCount;
									actor.updateFacing();
								}
							} else {
								schedulePop(hitBubble, 0, false);
							}
							lastHit = hitBubble;
						} else if (BubbleBashCanvas.touchBoard(actor.posX, actor.posY)) {
							if (actor.kind != 28) {
								schedulePop(actor, 0, true);
							}
							BubbleBashCanvas.playBoardSound(BubbleBashCanvas.touchX, BubbleBashCanvas.touchY, actor.kind);
						}
					}
					actor.syncScreenPos();

					if (BubbleBashCanvas.gameMode == 3) {
						BubbleBashCanvas.updateBoard(actor);
					} else if (BubbleBashCanvas.screenMode == 4) {
						Actor2 ref = actor;
						for (int t = 0; t < BubbleBashCanvas.targetCount; t++) {
							// Targets are 30 px boxes centred on each target point, widened by the
							// 9 px margin of inBounds.
							if (ref.inBounds(BubbleBashCanvas.targetXs[t] - 15,
									BubbleBashCanvas.targetYs[t] - 15, 30, 30)) {
								schedulePop(ref, 0, false);
								if (!BubbleBashCanvas.targetHit[t]) {
									BubbleBashCanvas.targetHit[t] = true;
									Actor.startAnim(BubbleBashCanvas.targetAnims[t],
											(BubbleBashCanvas.targetBonus[t]) ? 3 : 2, 30);

									BubbleBashCanvas.addScore(100, false);
									BubbleBashCanvas.countTargetHit();
									BubbleBashCanvas.playSound(22);
									// A target with a kind releases a falling actor of that kind
									// at its centre and lowers targetsLeft; the last one posts
									// event 50.
									if (BubbleBashCanvas.targetKinds[t] >= 0) {
										Actor2 released;
										(released = obtainActor()).kind = BubbleBashCanvas.targetKinds[t];
										released.ownerIndex = -2;
										released.setPosition(BubbleBashCanvas.targetXs[t],
												BubbleBashCanvas.targetYs[t]);
										released.flags |= 0x80000;
										BubbleBashCanvas.setTargetsLeft(--BubbleBashCanvas.targetsLeft);
										if (BubbleBashCanvas.targetsLeft == 0) {
											BubbleBashCanvas.postEvent(50);
										}
									}
									BubbleBashCanvas.targetKinds[t] = -1;
								}
							}
						}
					}
					BubbleBashCanvas.trackShot(actor);
					// Stops sub-stepping once the shot is attached or has a pop pending.
					if (actor.ownerIndex != -1
							|| actor.cooldown >= 0) {
						break;
					}
				}

				if (actor.screenY > BubbleBashCanvas.exitLine) {
					exitDir = actor.velX > 0 ? 0 : 3;
				}
			} else {
				if ((actor.flags & 0x10000) != 0) {
					continue;
				}
				// Owned bubbles follow their cluster; free actors integrate their own velocity and
				// gravity.
				if (actor.ownerIndex >= 0) {
					actor.updateOwned();
				} else {
					actor.posX += (actor.velX >> 10) * Display2.frameDelta;
					actor.posY += (actor.velY >> 10) * Display2.frameDelta;
					if ((actor.flags & 0x80000) != 0) {
						actor.velY += 13369344 * Display2.frameDelta >> 10;
					}
				}
				actor.syncScreenPos();

				// An owned bubble below bottomLimit ends or penalises the level, except in type-15
				// clusters and while actionTimer is still positive.
				if (!BubbleBashCanvas.levelOver
						&& actor.ownerIndex >= 0
						&& BubbleBashCanvas.clusters[actor.ownerIndex].type != 15
						&& actionTimer <= 0
						&& actor.screenY > BubbleBashCanvas.bottomLimit) {
					if (BubbleBashCanvas.gameMode == 3) {
						BubbleBashCanvas.postEvent(51);
					} else if (BubbleBashCanvas.screenMode == 6) {
						BubbleBashCanvas.dropActor(actor);
					} else if (BubbleBashCanvas.gameMode != 2) {
						BubbleBashCanvas.postEvent(51);
					} else {
						BubbleBashCanvas.handleOverflow();
					}
				}
				int dx = actor.prevX - actor.screenX;
				int dy = actor.prevY - actor.screenY;
				// Movement counts towards the scan rotation and flags the actor for the grid
				// refresh of the next update.
				if (dx != 0 || dy != 0) {
					movedCount++;
					scanOffset++;
					actor.flags |= 0x20000;
					actor.flags |= 0x40000;
				}
			}

			// Counts down to 0 and stops there, so the pop runs on a later pass.
			if (actor.cooldown > 0) {
				actor.cooldown = actor.cooldown - Display2.frameDelta;
				if (actor.cooldown < 0) {
					actor.cooldown = 0;
				}

			} else if (actor.cooldown == 0) {
				int pops = 1;

				if ((actor.flags & 0x80000) == 0) {
					popX = actor.screenX;
					popY = actor.screenY;
				}

				switch (actor.kind) {
				case 7: {
					// Bomb: the six neighbours pop with order 1, 2, 3, ..., about 102 units apart,
					// each storing its offset from the bomb.
					int order = 1;
					for (int dir = 0; dir < 6; dir++) {
						Actor2 neighbor;
						if ((neighbor = actor.neighbors[dir]) != null && !neighbor.isDisabled()) {
							neighbor.targetX = neighbor.posX - actor.posX;
							neighbor.targetY = neighbor.posY - actor.posY;
							schedulePop(neighbor, order++, true);
						}
					}

					BubbleBashCanvas.leaveCluster(actor);

					playPopEffect(actor, 1);
					BubbleBashCanvas.bombsUsed++;
					break;
				}

				case 8:
				case 9:
					if (actor.ownerIndex >= 0) {
						int order = 1;
						// Line pops: kind 9 clears along direction 3 and then 0 (left and right),
						// kind 8 along 5 and then 2, each side stopping at the first disabled
						// bubble and restarting order at 1.
						int dir = actor.kind == 9 ? 3 : 5;

						for (int side = 0; side < 2; side++) {
							Actor2 bubble;
							for (bubble = actor.neighbors[dir]; bubble != null
									&& (bubble.flags & 1) == 0; bubble = bubble.neighbors[dir]) {
								bubble.targetX = bubble.posX - actor.posX;
								bubble.targetY = bubble.posY - actor.posY;
								schedulePop(bubble, order, true);
								order++;
							}

							dir = actor.kind == 9 ? 0 : 2;
							order = 1;
						}
					}
					BubbleBashCanvas.leaveCluster(actor);
					playPopEffect(actor, 1);
					BubbleBashCanvas.bombsUsed++;
					break;

				case 21:
				case 22:
				case 23:
				case 24:
				case 25:
				case 26:
				case 27:
					if (actor.ownerIndex >= 0) {
						// paint the bubbles in the hit direction with this colour
						int dirX = actor.targetX >> 16;
						int dirY = actor.targetY >> 16;
						Actor2 cached = actor;
						int newKind = actor.kind - 21;

						int sector;
						// The impact direction is split into six sectors; a result of exactly 6
						// wraps to 0.
						if ((sector = Display2.angleOf(dirX, dirY) * 6 / Display2.fullCircle) == 6) {
							sector = 0;
						}

						boolean painted = false;
						for (int k = 0; k < 5; k++) {
							int col = cached.offsetX
									+ DIR_TABLE[sector][k << 1];
							int row = cached.offsetY
									+ DIR_TABLE[sector][(k << 1) + 1];
							Actor2 nearby;
							if ((nearby = BubbleBashCanvas.bubbleAt(
									cached.ownerIndex, col, row)) != null && nearby.isAlive()) {
								nearby.kind = newKind;
								nearby.startMarker(0);
								painted = true;
							}
						}

						if (painted)
							BubbleBashCanvas.playSound(21);
					}
					BubbleBashCanvas.leaveCluster(actor);
					playPopEffect(actor, 0);
					break;

				case 37:
				case 38:
					// The ring spawns only while the level runs or after it was won, and only with
					// an item selected.
					if ((!BubbleBashCanvas.levelOver || BubbleBashCanvas.levelWon) && BubbleBashCanvas.selectedItem >= 0) {
						BubbleBashCanvas.playSound(19);
						BubbleBashCanvas.spawnRing(actor.screenX, actor.screenY, false);
					}
					BubbleBashCanvas.leaveCluster(actor);
					playPopEffect(actor, 1);
					break;

				default:
					// Disabled owned bubbles do not pop outside game mode 3: pops 0 resets
					// cooldown to -1.
					if ((actor.flags & 1) != 0 && actor.ownerIndex >= 0
							&& BubbleBashCanvas.gameMode != 3) {
						pops = 0;
						break;
					}
					// Bit 0x8 also takes every owned neighbour out of its cluster.
					if ((actor.flags & 8) != 0) {
						for (int dir = 0; dir < 6; dir++) {
							Actor2 neighbor;
							if ((neighbor = actor.neighbors[dir]) != null && neighbor.ownerIndex >= 0) {
								BubbleBashCanvas.leaveCluster(neighbor);
							}
						}
					}
					BubbleBashCanvas.leaveCluster(actor);
					playPopEffect(actor, 0);
					break;
				}

				if (pops != 0) {
					actor.flags |= 0x10000;
					// The former cluster, saved before leaveCluster, gets its slot bubbles
					// detached.
					if (actor.lastOwnerIndex >= 0) {
						GameScreens.detachSlotBubbles(actor.lastOwnerIndex);
					}
					BubbleBashCanvas.onActorPopped(actor);
				} else {
					actor.cooldown = -1;
				}
			}
			if (actor.stateTimer > 0) {
				// stateDelay is decremented on every pass until it runs out; only then does
				// stateTimer count down.
				if (actor.stateDelay-- <= 0) {
					actor.stateTimer--;
					actor.flags |= 0x40000;
				}

				if (actor.stateTimer > 0)
					BubbleBashCanvas.redrawPending = true;
			}

		}

		updateStats();
		BubbleBashCanvas.postUpdate();
		GameLogic.resolveCollisions();
		flyTime += Display2.frameDelta;
		if (flyingEffect != null) {
			// The flight rises by flyAccel, which grows by 8 px (2048) per 1024 units; it ends
			// once above the topmost bubble.
			flyY -= (flyAccel * Display2.frameDelta >> 10);
			flyAccel += (2048 * Display2.frameDelta >> 10);

			int flightY = Display2.toInt(flyY);
			if (flightY < minY - 9) {
				finishFlight();
			} else {

				// Keys 10 or 3 and 12 or 4 steer at 50 px (12800) per 1024 units; with no key the
				// speed returns to 0 at the same rate.
				if (Display2.isKeyDown(10) || Display2.isKeyDown(3)) {
					flyVel -= (12800 * Display2.frameDelta >> 10);
				} else if (Display2.isKeyDown(12) || Display2.isKeyDown(4)) {
					flyVel += (12800 * Display2.frameDelta >> 10);
				} else if (flyVel > 0) {
					flyVel -= (12800 * Display2.frameDelta >> 10);
					if (flyVel < 0) {
						flyVel = 0;
					}
				} else if (flyVel < 0) {
					flyVel += (12800 * Display2.frameDelta >> 10);
					if (flyVel > 0) {
						flyVel = 0;
					}
				}
				// sideways drift made of two slow waves
				int slowAngle = (flyTime * Display2.fullCircle / 4000) % Display2.fullCircle;
				int slowDrift = Display2.sinDeg(Display2.quarterCircle - slowAngle) << 3;
				int fastAngle = (flyTime * Display2.fullCircle / 1200) % Display2.fullCircle;
				int fastDrift = Display2.sinDeg(Display2.quarterCircle - fastAngle) * 12;
				flyX += (slowDrift + fastDrift) * Display2.frameDelta >> 10;
				// Steering speed is limited to ±40 px (10240) per 1024 units.
				if (flyVel > 10240) {
					flyVel = 10240;
				} else if (flyVel < -10240) {
					flyVel = -10240;
				}
				flyX += flyVel * Display2.frameDelta >> 10;

				if (flyX < minX >> 8) {
					flyX = minX >> 8;
					flyVel = 0;
				} else if (flyX > maxX >> 8) {
					flyX = maxX >> 8;
					flyVel = 0;
				}
				Actor.setPosition(flyingEffect, Display2.toInt(flyX), Display2.toInt(flyY));

				// Coordinates go from 24.8 to 16.16 via << 8. An enabled bubble hit leaves its
				// cluster; a disabled one ends the flight.
				if (sweepCollision(flyX << 8, flyY << 8, flyVel << 8, -flyAccel << 8)) {
					if ((hitBubble.flags & 1) == 0) {
						int ownerIdx = hitBubble.ownerIndex;
						BubbleBashCanvas.leaveCluster(hitBubble);
						GameScreens.detachSlotBubbles(ownerIdx);
					} else {
						finishFlight();
					}
				}
			}
		}
		// In game mode 1, an empty board advances to the next sub-level, or posts event 50 after
		// the last one.
		if ((BubbleBashCanvas.screenMode == 0 || BubbleBashCanvas.screenMode == 8)
				&& BubbleBashCanvas.gameMode == 1
				&& BubbleBashCanvas.countActiveOwners(false) == 0
				&& !BubbleBashCanvas.levelOver) {
			if (++BubbleBashCanvas.currentLevel >= BubbleBashCanvas.levelCount) {
				BubbleBashCanvas.postEvent(50);
			} else {
				MathUtil.nextLevel();
			}
		}
		actionTimer -= Display2.frameDelta;

		// A full rebuild stores owned actors in range and marks all others as outside the grid.
		if (gridDirty) {
			clearGrid();
			for (int i = 0; i < actorCount; ++i) {
				Actor2 actor;
				if ((actor = actors[i]) != null) {
					if (actor.ownerIndex >= 0) {
						actor.gridCol = actor.posX >> 19;
						actor.gridRow = actor.posY >> 19;
						if (actor.gridCol >= 0 && actor.gridRow >= 0 && actor.gridCol < gridCols && actor.gridRow < gridRows)
							spatialGrid[actor.gridCol][actor.gridRow] = actor;
						else
							actor.gridCol = actor.gridRow = -1;
					} else {
						actor.gridRow = -1;
						actor.gridCol = -1;
					}
				}

			}

			gridDirty = false;
		}
	}

	/**
	 * Draws in three passes: bit-0x8 actors first, then plain colours, then specials, so specials
	 * cover colours; marker blinks follow only in game mode 2 with markerMode nonzero.
	 */
	public static final void drawAll() {
		BubbleBashCanvas.drawBoard();
		for (int index = 0; index < actorCount; index++) {
			Actor2 actor;
			if (((actor = actors[index]).flags & 0x8) != 0) {
				actor.draw();
			}
		}

		for (int index = 0; index < actorCount; index++) {
			Actor2 actor;
			if (((actor = actors[index]).flags & 0x8) == 0
					&& actor.kind < 7) {
				actor.draw();
			}
		}
		for (int index = 0; index < actorCount; index++) {
			Actor2 actor;
			if (((actor = actors[index]).flags & 0x8) == 0
					&& actor.kind >= 7) {
				actor.draw();
			}
		}

		if (BubbleBashCanvas.gameMode == 2 && (BubbleBashCanvas.gameMode != 2 || BubbleBashCanvas.markerMode != 0)) {
			for (int index = 0; index < actorCount; index++) {
				Actor2 actor;
				if ((actor = actors[index]).kind != 39) {
					if (((actor.flags & 0x20) != 0 && BubbleBashCanvas.activeMarker == 0)
							|| ((actor.flags & 0x40) != 0 && BubbleBashCanvas.activeMarker == 1)
							|| ((actor.flags & 0x80) != 0 && BubbleBashCanvas.activeMarker == 2)) {
						Actor2.markerSprite.draw(Display2.graphics, 2,
								Actor2.frameIndex >> 1, actor.screenX, actor.screenY, 0, 0, 0);
					}

				}
			}

		}

	}

	/**
	 * Clears every cell; the actors keep their stale gridCol/gridRow until updated.
	 */
	private static void clearGrid() {
		for (int i = 0; i < gridRows; i++) {
			for (int j = 0; j < gridCols; j++) {
				spatialGrid[j][i] = null;
			}

		}

	}

	/**
	 * Fills nearbyBuf with grid actors in a distance-by-distance window around the 16.16 point,
	 * starting distance / 2 cells before it: 5 gives columns c-2..c+2, 4 gives c-2..c+1. The
	 * window is clipped to the grid.
	 */
	private static boolean gridHasActors(int x, int y, int distance) {
		int cellDist = distance;
		int cellRow = y >> 19;
		int cellCol = x >> 19;
		nearbyCount = 0;
		int startCol = cellCol - (cellDist >> 1);
		int endCol = startCol + cellDist;
		if (startCol < 0)
			startCol = 0;
		if (endCol >= gridCols)
			endCol = gridCols;
		int startRow = cellRow - (cellDist >> 1);
		int endRow = startRow + cellDist;
		if (startRow < 0)
			startRow = 0;
		if (endRow >= gridRows)
			endRow = gridRows;
		for (int col = startCol; col < endCol; col++) {
			for (int row = startRow; row < endRow; row++) {
				Actor2 cellActor;
				if ((cellActor = spatialGrid[col][row]) != null) {
					nearbyBuf[nearbyCount] = cellActor;
					nearbyCount++;
				}
			}
		}
		if (nearbyCount > 0) {
			return true;
		}
		return false;
	}

	final void updateGridCell() {
		// Unowned actors are taken out of the grid first; the code below then finds no change for
		// them.
		if (ownerIndex < 0) {
			int oldC = gridCol;
			int oldR = gridRow;

			if (oldC >= 0 && oldR >= 0)
				spatialGrid[oldC][oldR] = null;
			gridCol = -1;
			gridRow = -1;
		}

		int oldCol = gridCol;
		int oldRow = gridRow;
		int newCol = -1;
		int newRow = -1;

		// Zero or negative positions count as off grid, which covers reset actors.
		if (posX > 0 && posY > 0) {
			newCol = posX >> 19;
			newRow = posY >> 19;
		}

		if (oldCol != newCol || oldRow != newRow) {

			if (oldCol >= 0) {
				spatialGrid[oldCol][oldRow] = null;
			}

			// Only owned actors inside the grid are stored; the cell is overwritten if already
			// occupied.
			if (ownerIndex >= 0 && newCol >= 0 && newCol < gridCols && newRow >= 0 && newRow < gridRows) {
				spatialGrid[newCol][newRow] = this;
			} else {
				newCol = -1;
				newRow = -1;
			}

			gridCol = newCol;
			gridRow = newRow;
		}
	}

	/**
	 * Tests a move of (dx, dy) ending at (x, y) against nearby owned, non-popping bubbles within
	 * 17 px, and finds the first touching point. Sets hitBubble, slotIndex and pathX/Y on a hit.
	 */
	private static boolean sweepCollision(int x, int y, int dx, int dy) {
		boolean hit = false;
		gridHasActors(x, y, 5);
		for (int i = 0; i < nearbyCount; i++) {
			Actor2 testActor = nearbyBuf[i];
			// After the first hit all remaining candidates are skipped; unowned bubbles, those
			// with a pending pop and type-15 clusters never block.
			if (hit || testActor.ownerIndex < 0 || testActor.cooldown >= 0 ||
					BubbleBashCanvas.clusters[testActor.ownerIndex].type == 15) {
				continue;
			}

			int distX;
			int absDX = (distX = testActor.screenX - (x >> 16)) < 0 ? -distX : distX;
			if (absDX > 20) {
				continue;
			}
			int distY;
			int absDY = (distY = testActor.screenY - (y >> 16)) < 0 ? -distY : distY;
			// Quick rejection at 20 px on either axis, then an exact test against 17 px (289 = 17
			// * 17).
			if (absDY > 20 || distX * distX + distY * distY >= 289) {
				continue;
			}

			// walk back along the movement to find the first touching point
			int absMoveX = (dx < 0 ? -dx : dx) >> 16;
			int absMoveY = (dy < 0 ? -dy : dy) >> 16;
			int maxSteps = absMoveX > absMoveY ? absMoveX : absMoveY;
			// A move under 1 px on both axes is walked in one step.
			if (maxSteps == 0)
				maxSteps = 1;
			// The walk starts at the beginning of the move (x - dx) and takes about 1 px steps
			// towards its end.
			int currentX = x - dx;
			int currentY = y - dy;
			int stepDX = dx / maxSteps;
			int stepDY = dy / maxSteps;

			while (maxSteps-- > 0) {
				int screenX = currentX >> 16;
				int screenY = currentY >> 16;
				int currDistX = testActor.screenX - screenX;
				int currDistY = testActor.screenY - screenY;
				boolean closeEnough = currDistX * currDistX + currDistY * currDistY < 289;

				if (closeEnough) {
					Cluster cluster = BubbleBashCanvas.clusters[testActor.ownerIndex];
					int angle = BubbleBashCanvas.atan2(screenY - testActor.screenY, screenX - testActor.screenX);
					// Cluster rotation is removed so the angle is measured in the cluster's own
					// hex frame.
					if (cluster.angle != 0 && (angle -= (Display2.toInt(cluster.angle) << 10) / 360) < 0) {
						angle += 1024;
					}
					// Rounds to the nearest of six 170-unit sectors: angle 0 gives slot 0, angle
					// 512 gives (512 + 85) / 170 = 3.
					slotIndex = (angle + 85) / 170 % 6;
					// A visible type-0 cluster with no attachments does not take hits on slots 4 and
					// 5 of bubbles with offsetY of 0 or more.
					if (cluster.type != 0 || cluster.attachCount == 0 && cluster.hasAttachments
							|| testActor.offsetY < 0 || slotIndex != 4 && slotIndex != 5) {
						hitBubble = testActor;
						hit = true;
						pathX = currentX;
						pathY = currentY;
						break;
					}
				}
				currentX += stepDX;
				currentY += stepDY;
			}
		}
		return hit;
	}

	/**
	 * Queues a pop on the root of the actor's parent chain after order * 102.4 units ((order <<
	 * 10) / 10: order 1 is 102, order 2 is 204). Nothing is queued when the actor or any ancestor
	 * has bit 4. An earlier pending pop is kept; only a shorter delay replaces it.
	 */
	public static final void schedulePop(Actor2 actor, int order, boolean stop) {
		while (true) {
			if ((actor.flags & 4) != 0) {
				return;
			}
			if (actor.parent == null) {
				break;
			}
			actor = actor.parent;
		}
		int delay = (order << 10) / 10;
		// popStarted is set even when an existing shorter delay is kept.
		popStarted = true;
		if ((actor.flags & 2) != 0) {
			actor.drawKind = 42;
			actor.startMarker(0);
			actor.flags &= ~2;
		}
		if (actor.cooldown < 0 || actor.cooldown > delay) {
			actor.cooldown = delay;
			// stop halts the actor and turns off gravity so it pops where it is.
			if (stop) {
				actor.velX = 0;
				actor.velY = 0;
				actor.flags &= ~0x80000;
			}
		}
	}

	/**
	 * Plays the pop sound and effect; style is the effect sequence, replaced by 2 on a lost level.
	 */
	private static void playPopEffect(Actor2 actor, int style) {
		BubbleBashCanvas.postEvent(22);

		if (actor.kind == 7 || actor.kind == 8 || actor.kind == 9) {
			BubbleBashCanvas.playSound(20);
		} else if ((actor.kind >= 21 && actor.kind <= 27) || (actor.kind >= 14 && actor.kind <= 20)) {
			BubbleBashCanvas.playSound(24);
		} else {
			BubbleBashCanvas.playSound(15);
		}

		// The layer is chosen from the style the caller passed, before a lost level swaps the
		// style to 2.
		int layer = style > 0 ? 100 : 200;
		if (BubbleBashCanvas.levelOver && !BubbleBashCanvas.levelWon)
			style = 2;

		// Only this effect, created with key 282, is counted in effectCount; the six extra effects
		// are not.
		if (Actor.createAnimActor(BubbleBashCanvas.sprites[34], 0, actor.screenX, actor.screenY, style, layer, 10, 1, 282) != null) {
			effectCount++;
		}

		if ((actor.flags & 0x8) != 0) {
			for (int dir = 0; dir < 6; dir++) {

				// Same cell offsets as computeScreenPos without rotation: direction 0 is 18 px
				// right, direction 1 is 9 px right and 16 px up after >> 16.
				int x = actor.screenX
						+ (dirOffsetX[dir] * 1179648 + dirOffsetY[dir] * 557056 >> 16);

				int y = actor.screenY + (dirOffsetY[dir] * -1048576 >> 16);

				Actor.createAnimActor(BubbleBashCanvas.sprites[34], 0, x, y, style, layer, 10, 1, 0);

			}

		}
	}

	/**
	 * Consumes one effect per key-26 event; when the last one ends, popStarted is cleared.
	 */
	public static final void drainEffects() {
		// Loops while event 26 is pending, consuming one effect each time.
		do {
			if (!BubbleBashCanvas.isEventPending(26)) {
				break;
			}
			if (effectCount == 1) {
				popStarted = false;
			}
			effectCount--;
		} while (true);
	}

	public static final boolean hasEffects() {
		if (effectCount > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Takes the next unused pooled actor past the live range, marks it with bit 8192 and clears
	 * spawnPending; returns null once all 190 are live.
	 */
	public static final Actor2 obtainActor() {
		if (actorCount >= 190) {
			return null;
		}

		Actor2 actor = actors[actorCount];
		spawnPending = false;
		actorCount++;
		actor.flags |= 8192;
		return actor;
	}

	/**
	 * Resets every pooled actor and empties the board, releasing the flight effect if one is
	 * running.
	 */
	public static final void resetAll() {
		for (short tmp = 0; tmp < 190; tmp++) {
			pool[tmp].reset();
		}

		actorCount = 0;
		BubbleBashCanvas.releaseSprites();
		clearGrid();
		if (flyingEffect != null) {
			Actor.release(flyingEffect);
		}
		flyingEffect = null;
	}

	/**
	 * Ends the flight: the effect moves 100 units up, gets the sprite-23 animation, and event 41
	 * is posted; flightState returns to 0.
	 */
	private static void finishFlight() {
		flyingEffect.posY -= 100;

		Actor.attachAnim(flyingEffect, BubbleBashCanvas.sprites[23], 4, 10);

		flyingEffect = null;

		BubbleBashCanvas.flightState = 0;

		BubbleBashCanvas.postEvent(41);
	}

	static {
		typeCounts = new int[7];
		slotTable = new byte[][] { { -1, 3, 4 }, { 2, -1, 5 }, { 1, 0, -1 } };

		// One 8 px cell per screen step plus one, e.g. 31 columns on a 240 px wide screen.
		gridCols = (Display2.screenWidth >> 3) + 1;
		gridRows = (Display2.screenHeight >> 3) + 1;

		spatialGrid = new Actor2[gridCols][gridRows];

		// Holds the 5 x 5 window of sweepCollision, the largest grid query.
		nearbyBuf = new Actor2[25];

		pool = new Actor2[190];
		actors = new Actor2[190];
		allActors = new Actor2[190];
	}

	/** Set by updateStats: a shot is in flight, and the board is changing (pops or falls). */
	static boolean anyMoving;
	static boolean anyFalling;

	/**
	 * True for every kind from 7 up, the non-colour kinds.
	 */
	final boolean isSpecial() {
		return kind >= 7;
	}
}
