/**
 * Runs the per-frame logic of a bubble game, all on static state held in BubbleBashCanvas: cluster
 * collisions, the AI cursor, the cannon and its aim dots, the three slot animations, clusters that
 * follow a path, random bubble patterns, and trigger rules driven by event flags.
 * resolveCollisions works in two passes: it first fills linkMatrix with link bits for each pair of
 * clusters, then tests only the linked pairs actor by actor, handing hits to
 * GameScreens.resolveClusterCollision or triggerBomb. setState, moveAiCursor, selectNearestTarget
 * and findNearestNeighbour share the aiCluster, aiCol/aiRow and target fields. loadLevel reads the
 * path and then calls layoutPath to place the clusters. loadTriggers and runTriggers both depend
 * on updateEventFlags, which keeps eventsNow, eventsPrev, eventsSet and eventsCleared current.
 */
public final class GameLogic {

	public static final void resolveCollisions() {

        // In screen mode 8 no collision work is done at all.
        if (BubbleBashCanvas.screenMode == 8) {
            return;
        }

        // quick early-out: need at least 2 occupied clusters.
        if (BubbleBashCanvas.countActiveOwners(true) < 2) {
            return;
        }

        // reset link matrix.
        int first;
        // linkMatrix has one row and one column per cluster slot (10 of each). It is cleared on
        // every call, so links from earlier frames never carry over.
        for (first = 0; first < 10; ++first) {
            for (int column = 0; column < 10; ++column) {
                BubbleBashCanvas.linkMatrix[first][column] = 0;
            }
        }

        // margin around cluster bounds (9.0 in fixed 16.16).
        int margin = (int) (9.0F * 65536.0F);

        // build potential link pairs.
        boolean linked = false;
        // first runs from 9 down to 1 and second runs from first-1 down to 0, so each unordered
        // pair is visited once and cluster 0 only ever appears as second. Bit 1 marks that the
        // widened bounding boxes overlap. Bit 4 goes in the row of the cluster whose column area
        // reached the other cluster, and bit 2 goes in the other cluster's row. Each diagonal
        // entry ORs together the bits of all that cluster's pairs, so a non-zero diagonal means
        // the cluster has at least one link.
        for (first = 10; --first > 0; ) {
            Cluster firstCluster;
            if ((firstCluster = BubbleBashCanvas.clusters[first]).bubbleCount <= 0) {
                continue;
            }

            int second = first;
            // The extents are relative to posX/posY, so adding the position gives world bounds.
            // Each bound is then pushed outward by margin on every side.
            int firstMinX = firstCluster.extentLeft + firstCluster.posX - margin;
            int firstMaxX = firstCluster.extentRight + firstCluster.posX + margin;
            int firstMinY = firstCluster.minY + firstCluster.posY - margin;
            int firstMaxY = firstCluster.maxY + firstCluster.posY + margin;

            while (--second >= 0) {
                Cluster secondCluster;
                // Slots with no bubbles never take part in linking.
                if ((secondCluster = BubbleBashCanvas.clusters[second]).bubbleCount <= 0 || BubbleBashCanvas.linkMatrix[first][second] != 0) {
                    continue;
                }

                int secondMinX = secondCluster.extentLeft + secondCluster.posX - margin;
                int secondMaxX = secondCluster.extentRight + secondCluster.posX + margin;
                int secondMinY = secondCluster.minY + secondCluster.posY - margin;
                int secondMaxY = secondCluster.maxY + secondCluster.posY + margin;

                // quick bbox overlap check.
                if (BubbleBashCanvas.overlaps(firstMinX, firstMaxX, firstMinY, firstMaxY, secondMinX, secondMaxX, secondMinY, secondMaxY)) {
                    // The pair entries are set in both directions, so both clusters see the
                    // contact link later.
                    BubbleBashCanvas.linkMatrix[first][second] |= 1;
                    BubbleBashCanvas.linkMatrix[first][first] |= 1;
                    BubbleBashCanvas.linkMatrix[second][first] |= 1;
                    BubbleBashCanvas.linkMatrix[second][second] |= 1;
                    linked = true;
                }

                // type-0 first cluster: test its column areas against the second cluster's bounds.
                if (firstCluster.type == 0) {
                    // The offsets are tried from attachCount-1 down to -1, and the loop stops at
                    // the first column area that hits, so each pair direction gets bit 4/2 at most
                    // once.
                    for (int offset = firstCluster.attachCount - 1; offset >= -1; --offset) {
                        // Offset -1 stands for the base column with no shift; each other offset
                        // moves the column area by attachCols[offset] * 18.0 in fixed 16.16 (1179648 = 18
                        // * 65536).
                        int shift = offset == -1 ? 0 : firstCluster.attachCols[offset] * 1179648;

                        // The column area spans x from posX-12.0 to posX+12.0 (786432 = 12 *
                        // 65536) and y from posY-40.0 up to posY (2621440 = 40 * 65536). Unlike
                        // the cluster bounds, it is not widened by margin.
                        if (BubbleBashCanvas.overlaps(firstCluster.posX - 786432 + shift, firstCluster.posX + 786432 + shift, firstCluster.posY - 2621440, firstCluster.posY, secondMinX, secondMaxX, secondMinY, secondMaxY)) {
                            BubbleBashCanvas.linkMatrix[first][second] |= 4;
                            BubbleBashCanvas.linkMatrix[first][first] |= 4;
                            BubbleBashCanvas.linkMatrix[second][first] |= 2;
                            BubbleBashCanvas.linkMatrix[second][second] |= 2;
                            linked = true;
                            break;
                        }
                    }
                }

                // type-0 second cluster: test its column areas against the first cluster's bounds.
                if (secondCluster.type == 0) {
                    for (int offset = secondCluster.attachCount - 1; offset >= -1; --offset) {
                        int shift = offset == -1 ? 0 : secondCluster.attachCols[offset] * 1179648;

                        if (BubbleBashCanvas.overlaps(secondCluster.posX - 786432 + shift, secondCluster.posX + 786432 + shift, secondCluster.posY - 2621440, secondCluster.posY, firstMinX, firstMaxX, firstMinY, firstMaxY)) {
                            BubbleBashCanvas.linkMatrix[first][second] |= 2;
                            BubbleBashCanvas.linkMatrix[first][first] |= 2;
                            BubbleBashCanvas.linkMatrix[second][first] |= 4;
                            BubbleBashCanvas.linkMatrix[second][second] |= 4;
                            linked = true;
                            break;
                        }
                    }
                }
            }
        }

        // If no pair overlapped in any way, the actor-level pass is skipped entirely.
        if (!linked) {
            return;
        }

        // process linked pairs actor by actor.
        int current = 10;
        // Once merged is set, the actor loops for every later pair stop at once, because they test
        // !merged. Only the first same-kind contact is recorded in mergeA and mergeB.
        boolean merged = false;
        Actor2 mergeA = null;
        Actor2 mergeB = null;

        while (--current > 0) {
            Cluster cluster;
            // A zero diagonal means the cluster has no links, so its actors are never tested.
            if ((cluster = BubbleBashCanvas.clusters[current]).bubbleCount <= 0 || BubbleBashCanvas.linkMatrix[current][current] == 0) {
                continue;
            }

            // These areas use the same column shape as above, widened by margin on the left, right
            // and top but not below posY.
            int areaMinX = cluster.posX - 786432 - margin;
            int areaMinY = cluster.posY - 2621440 - margin;
            int areaMaxX = cluster.posX + 786432 + margin;
            int areaMaxY = cluster.posY;
            int other = current;

            while (--other >= 0) {
                Cluster otherCluster = BubbleBashCanvas.clusters[other];
                // Because current is greater than other, link is the row written when current was
                // first in the linking pass. backLink is the other cluster's own view of the pair.
                byte link = BubbleBashCanvas.linkMatrix[current][other];
                byte backLink = BubbleBashCanvas.linkMatrix[other][current];

                if (otherCluster.bubbleCount <= 0 || link == 0) {
                    continue;
                }

                // Bit 4 in link means current's column area reached other's bounds; bit 4 in
                // backLink means other's area reached current's bounds. The contact test runs only
                // when the bounding boxes overlapped.
                boolean checkOwnArea = (link & 4) > 0;
                boolean checkOtherArea = (backLink & 4) > 0;
                boolean checkContact = (link & 1) > 0;

                // handled is per cluster pair, so resolveClusterCollision is called at most once per pair
                // however many actors overlap.
                boolean handled = false;
                Actor2[] actors = cluster.bubbles;
                Actor2[] otherActors = otherCluster.bubbles;
                int otherMinX = otherCluster.posX - 786432 - margin;
                int otherMinY = otherCluster.posY - 2621440 - margin;
                int otherMaxX = otherCluster.posX + 786432 + margin;
                int otherMaxY = otherCluster.posY;

                // The actors of this cluster are paired with every actor of the other cluster,
                // both lists walked from the last bubble down.
                for (int actorIndex = cluster.bubbleCount - 1; actorIndex >= 0 && !merged; --actorIndex) {
                    Actor2 actor = actors[actorIndex];

                    // an actor of this cluster inside one of the other cluster's column areas.
                    if (checkOtherArea && !handled) {
                        for (int offset = otherCluster.attachCount - 1; offset >= -1; --offset) {
                            int shift = offset == -1 ? 0 : otherCluster.attachCols[offset] * 1179648;

                            // This is a point-in-rectangle test of the actor's position against
                            // the other cluster's column area, shifted by that column's attach
                            // offset.
                            if (actor.posX >= otherMinX + shift && actor.posX <= otherMaxX + shift && actor.posY >= otherMinY && actor.posY <= otherMaxY) {
                                actor.flags |= 0x200000;
                                handled = true;
                                // The offset passed runs from this actor to the other area's
                                // shifted x and the other cluster's posY. Like the other two calls
                                // below, it points from the current cluster's side toward the
                                // other cluster's side.
                                GameScreens.resolveClusterCollision(current, other, otherCluster.posX + shift - actor.posX, otherCluster.posY - actor.posY);
                                break;
                            }
                        }
                    }

                    for (int otherIndex = otherCluster.bubbleCount - 1; otherIndex >= 0 && !merged; --otherIndex) {
                        Actor2 otherActor = otherActors[otherIndex];

                        // an actor of the other cluster inside one of this cluster's column areas.
                        if (checkOwnArea && !handled) {
                            for (int offset = cluster.attachCount - 1; offset >= -1; --offset) {
                                int shift = offset == -1 ? 0 : cluster.attachCols[offset] * 1179648;

                                if (otherActor.posX >= areaMinX + shift && otherActor.posX <= areaMaxX + shift && otherActor.posY >= areaMinY && otherActor.posY <= areaMaxY) {
                                    otherActor.flags |= 0x200000;
                                    handled = true;
                                    // The same point-in-area test, but with the roles swapped: the
                                    // other actor is tested against this cluster's shifted column
                                    // area.
                                    GameScreens.resolveClusterCollision(current, other, otherActor.posX - (cluster.posX + shift), otherActor.posY - cluster.posY);
                                    break;
                                }
                            }
                        }

                        // check contact between actors of the two clusters.
                        if (checkContact && Actor2.distance(actor, otherActor) < 1556480) {
                            // A contact needs two things: a distance below 1556480 (23.75 * 65536)
                            // and an axis-aligned box within reach (19 * 65536) on both x and y.
                            int reach = 1245184;

                            if (otherActor.posX >= actor.posX - reach && otherActor.posX <= actor.posX + reach && otherActor.posY >= actor.posY - reach && otherActor.posY <= actor.posY + reach) {
                                // Flag 0x200000 is set on both actors for every contact, even when
                                // the pair was already handled.
                                actor.flags |= 0x200000;
                                otherActor.flags |= 0x200000;

                                if (!handled) {
                                    handled = true;

                                    // type-15 clusters are handed to triggerBomb.
                                    if (cluster.type == 15) {
                                        // When either cluster has type 15, the whole method
                                        // returns at once, skipping the remaining pairs and the
                                        // merge count. The type-15 cluster is always passed to
                                        // triggerBomb first.
                                        BubbleBashCanvas.triggerBomb(current, other);
                                        return;
                                    }

                                    if (otherCluster.type == 15) {
                                        BubbleBashCanvas.triggerBomb(other, current);
                                        return;
                                    }

                                    GameScreens.resolveClusterCollision(current, other, otherActor.posX - actor.posX, otherActor.posY - actor.posY);
                                }

                                // The kind is compared on the roots (the parent, when there is
                                // one), but mergeA and mergeB store the touching actors
                                // themselves.
                                Actor2 root = actor.parent != null ? actor.parent : actor;
                                Actor2 otherRoot = otherActor.parent != null ? otherActor.parent : otherActor;

                                if (!merged && cluster.type != 15 && otherCluster.type != 15) {
                                    // A merge is recorded only if the root is alive and both roots
                                    // share a kind. Pairs with a type-15 cluster never get here,
                                    // because of the returns above.
                                    if (root.isAlive() && root.kind == otherRoot.kind) {
                                        merged = true;
                                        mergeA = actor;
                                        mergeB = otherActor;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // a same-kind contact was found: count the joined groups.
        if (merged) {
            // The marks are cleared once, before both evaluateAt calls.
            Actor2.clearMarks();

            int total;
            // The two results are added together. For example, 2 + 1 = 3 reaches the threshold and
            // calls advanceWave(3), while 1 + 1 = 2 does nothing.
            if ((total = BubbleBashCanvas.evaluateAt(mergeA, 1) + BubbleBashCanvas.evaluateAt(mergeB, 1)) >= 3) {
                Actor2.advanceWave(total);
            }
        }
    }

	/**
	 * Takes the occupied cluster with the greatest y position and finds
	 * the actor kind it holds most often; ties are broken at random.
	 * Returns -1 if no cluster is occupied or no kind was picked.
	 *
	 * @param excluded the kind to ignore.
	 * @return the dominant kind.
	 */
	public static final int findMajorityGroup(int excluded) {
		Cluster lowest = null;
		// lowestY starts at 0, so a cluster with posY at or below 0 is never chosen. The strict >
		// keeps the earliest slot when positions are equal.
		int lowestY = 0;

		for (int index = 0; index < 10; ++index) {
			Cluster cluster;
			if ((cluster = BubbleBashCanvas.clusters[index]).bubbleCount > 0 && cluster.posY > lowestY) {
				lowestY = cluster.posY;
				lowest = cluster;
			}
		}

		if (lowest != null) {
			int bestKind = -1;

			int index;
			// The histogram is shared static state with 7 entries, so every counted kind must lie
			// in 0..6.
			for (index = 0; index < 7; ++index) {
				BubbleBashCanvas.typeHistogram[index] = 0;
			}

			for (index = 0; index < lowest.bubbleCount; ++index) {
				Actor2 actor;
				// Only alive actors with a negative cooldown are counted, and the excluded kind is
				// skipped.
				if ((actor = lowest.bubbles[index]).kind != excluded && actor.isAlive() && actor.cooldown < 0) {
					++BubbleBashCanvas.typeHistogram[actor.kind];
				}
			}

			int bestCount = 0;

			// bestCount starts at 0, so a kind whose count equals the best so far replaces it only
			// when randRange(0, 3) returns 0. The same random rule lets zero-count kinds be picked
			// when nothing was counted, so -1 comes back only if every one of those draws fails.
			for (int kind = 0; kind < 7; ++kind) {
				if (BubbleBashCanvas.typeHistogram[kind] > bestCount || BubbleBashCanvas.typeHistogram[kind] == bestCount && Display2.randRange(0, 3) == 0) {
					bestCount = BubbleBashCanvas.typeHistogram[kind];
					bestKind = kind;
				}
			}

			return bestKind;
		} else {
			return -1;
		}
	}

	/**
	 * Sets the current game state and performs state-specific
	 * initialization when the state changes.
	 *
	 * @param state the new state.
	 */
	public static final void setState(int state) {
        // keepScroll is cleared on every call that does not ask for state 5, even if the state
        // stays the same.
        if (state != 5) {
            BubbleBashCanvas.keepScroll = false;
        }

        // The switch below runs only on a real change, so calling again with the current state
        // skips all entry setup.
        int previous = BubbleBashCanvas.aiState;
        BubbleBashCanvas.aiState = state;

        // handle state changes.
        if (state != previous) {
            switch (state) {
                case 0:
                    Actor.startAnim(BubbleBashCanvas.cursorActor, 0, 20);
                    break;

                case 1:
                    // stepAiTarget is called first, and then the cursor cell is compared with the
                    // target cell it produced.
                    BubbleBashCanvas.stepAiTarget();
    
                    // if no scrolling needed, go back to state 0.
                    if (BubbleBashCanvas.aiCol == BubbleBashCanvas.aiTargetCol && BubbleBashCanvas.aiRow == BubbleBashCanvas.aiTargetRow) {
                        // The recursive call sets state 0 and starts its animation, so state 1
                        // never stays active when the cursor is already at its target.
                        setState(0);
                        break;
                    }

                    // set cursor animation.
                    Actor.startAnim(BubbleBashCanvas.cursorActor, 1, 20);
                    break;
				case 2:
					Actor.startAnim(BubbleBashCanvas.cursorActor, 1, 20);
					if (!BubbleBashCanvas.isReady()) {
						// State 2 first starts the animation and then may fall back to state 0,
						// which restarts the cursor animation with 0.
						setState(0);
					}
					break;
				case 3:
					Actor.startAnim(BubbleBashCanvas.cursorActor, 3, 20);
					BubbleBashCanvas.aiStep = 0;
					break;
				case 5:
					BubbleBashCanvas.aiTimer = 0;
					Actor.startAnim(BubbleBashCanvas.cursorActor, 9, 20);
					BubbleBashCanvas.aiStep = 0;
					selectNearestTarget();
					break;
				case 1001:
					// State 1001 replaces the cursor actor with a new one made from sprites[56].
					BubbleBashCanvas.aiBeaten(0);
					int x = Actor.getPosX(BubbleBashCanvas.cursorActor);
					int y = Actor.getPosY(BubbleBashCanvas.cursorActor) + 100;
					// The old cursor actor is freed only after its position has been read, and the
					// new one is spawned 100 below it.
					Actor.free(BubbleBashCanvas.cursorActor);
					BubbleBashCanvas.cursorActor = Actor.createAnimActor(BubbleBashCanvas.sprites[56], 0, x, y, 8, 1100, 30, 1, 50);
					// Event 31 is posted only after the new cursor actor exists.
					BubbleBashCanvas.postEvent(31);
					break;
				// Any state not listed, such as 4, is only stored in aiState.
				default:
					break;
			}
		}

	}

	/**
	 * Updates the cursor position, scrolling toward the target.
	 *
	 * <p>If {@code advance} is true, increases the scroll accumulator
	 * by the frame time. Once the target is reached, snaps cursor to
	 * the new position.
	 *
	 * @param advance whether to advance the scroll animation.
	 */
	public static final void moveAiCursor(boolean advance) {
        // bubbleAt is used here with no null check, so a bubble must exist at the cursor cell. The
        // target cell may be empty, and that case is handled below.
        Actor2 current = BubbleBashCanvas.bubbleAt(BubbleBashCanvas.aiCluster, BubbleBashCanvas.aiCol, BubbleBashCanvas.aiRow);
        Actor2 next = BubbleBashCanvas.bubbleAt(BubbleBashCanvas.aiCluster, BubbleBashCanvas.aiTargetCol, BubbleBashCanvas.aiTargetRow);
        int x = current.screenX;
        int y = current.screenY;

        // compute scroll offset from actor positions.
        if (next == null || BubbleBashCanvas.aiCol == BubbleBashCanvas.aiTargetCol && BubbleBashCanvas.aiRow == BubbleBashCanvas.aiTargetRow) {
            // no scrolling needed.
            BubbleBashCanvas.aiTargetCol = BubbleBashCanvas.aiCol;
            // With no target bubble, or with the target equal to the cursor cell, the target is
            // reset to the cursor cell and the cursor sits on the current bubble's screen
            // position.
            BubbleBashCanvas.aiTargetRow = BubbleBashCanvas.aiRow;
        } else {
            // aiProgress grows by 512 * frameDelta >> 10, which is half of frameDelta; for
            // example, frameDelta 40 adds 20. Any amount past fixedOne is kept as overflow and
            // aiProgress is capped at fixedOne. Landing exactly on fixedOne gives overflow 0 and
            // still completes the step.
            int overflow = 0;

            // advance scroll animation if requested.
            if (advance && (BubbleBashCanvas.aiProgress += 512 * Display2.frameDelta >> 10) > Display2.fixedOne) {
                overflow = BubbleBashCanvas.aiProgress - Display2.fixedOne;
                BubbleBashCanvas.aiProgress = Display2.fixedOne;
            }

            // compute scroll offset.
            int deltaX = x - next.screenX;
            int deltaY = y - next.screenY;
            // MathUtil.lerp is called with the accumulator and fixedOne as the progress of the
            // move from 0 to the full delta.
            int moveX = MathUtil.lerp(0, deltaX, BubbleBashCanvas.aiProgress, Display2.fixedOne);
            int moveY = MathUtil.lerp(0, deltaY, BubbleBashCanvas.aiProgress, Display2.fixedOne);
            // deltaX and deltaY run from next to current, so subtracting the lerp moves the cursor
            // from the current bubble toward the next one.
            x -= moveX;
            y -= moveY;

            // if scrolling finished, snap cursor to new position.
            if (BubbleBashCanvas.aiProgress == Display2.fixedOne) {
                // When a step completes, the leftover progress is carried into the next step, and
                // the cursor cell takes the next bubble's grid offsets.
                BubbleBashCanvas.aiProgress = overflow;
                BubbleBashCanvas.aiCol = next.offsetX;
                BubbleBashCanvas.aiRow = next.offsetY;

                // In state 4 the cursor stops after this step and no new target is chosen.
                if (BubbleBashCanvas.aiState != 4) {
                    BubbleBashCanvas.stepAiTarget();
                }

                // The recursive call passes false, so the leftover progress is applied to the new
                // step without adding frame time a second time.
                if (overflow > 0) {
                    moveAiCursor(false);
                }
            }
        }

        // set cursor position.
        Actor.setPosition(BubbleBashCanvas.cursorActor, x, y);
    }

	/**
	 * Selects the actor of the cursor's cluster nearest to the cursor
	 * as the target, skipping actors with flag 0x10000.
	 */
	public static final void selectNearestTarget() {
        // If no actor qualifies, the destination stays at cell 0,0.
        BubbleBashCanvas.aiDestCol = 0;
        BubbleBashCanvas.aiDestRow = 0;

        int cursorX = Actor.getPosX(BubbleBashCanvas.cursorActor);
        int cursorY = Actor.getPosY(BubbleBashCanvas.cursorActor);
        int maxSide = Math.max(Display2.screenWidth, Display2.screenHeight);
        // The starting best is the square of the larger screen side, so only actors closer than
        // that can be chosen. The strict < keeps the first actor found, which is the one with the
        // highest index.
        int bestDistance = maxSide * maxSide;

        Cluster cluster;
        for (int index = (cluster = BubbleBashCanvas.clusters[BubbleBashCanvas.aiCluster]).bubbleCount - 1; index >= 0; --index) {
            Actor2 actor;
            // Empty slots and actors with flag 0x10000 are skipped.
            if ((actor = cluster.bubbles[index]) == null || (actor.flags & 0x10000) != 0) {
                continue;
            }

            int distance;
            // distanceSquared is passed through Math.abs before the comparison.
            if ((distance = Math.abs(MathUtil.distanceSquared(actor.screenX, actor.screenY, cursorX, cursorY))) < bestDistance) {
                bestDistance = distance;
                BubbleBashCanvas.aiDestCol = actor.offsetX;
                BubbleBashCanvas.aiDestRow = actor.offsetY;
            }
        }
    }

	/**
	 * Walks the six neighbours of a grid cell and returns the actor whose
	 * probed screen position is nearest to the cluster's position.
	 *
	 * @param clusterIndex the cluster to search.
	 * @param col the grid column.
	 * @param row the grid row.
	 * @return the nearest neighbouring actor, or {@code null}.
	 */
	public static final Actor2 findNearestNeighbour(int clusterIndex, int col, int row) {
        // The probe starts at the cell to the right of col,row. After each test it moves by
        // dirOffset entries 2, 3, 4, 5, 0, 1 in that order, so it visits six cells around the
        // start cell.
        int probeCol = col + 1;
        int probeRow = row;
        Cluster cluster = BubbleBashCanvas.clusters[clusterIndex];
        // The cluster position is cut to whole pixels, and so are the probe positions below, so
        // the distance compares integer coordinates.
        int clusterX = cluster.posX >> 16;
        int clusterY = cluster.posY >> 16;
        Actor2 nearest = null;
        int maxSide = Math.max(Display2.screenWidth, Display2.screenHeight);
        int bestDistance = maxSide * maxSide;

        // direction only controls how the probe moves after this side is tested. The move after
        // the sixth test is never used.
        for (int side = 0; side < 6; ++side) {
            int direction = (side + 2) % 6;

            Actor2 candidate;
            if ((candidate = BubbleBashCanvas.bubbleAt(clusterIndex, probeCol, probeRow)) != null && (candidate.flags & 0x10000) == 0) {
                // The probe position is computed with the cursor's cluster, not clusterIndex, and
                // read back from Actor2.scratchX and scratchY.
                Actor2.computeScreenPos(BubbleBashCanvas.aiCluster, probeCol, probeRow, true, true);
                int distance;
                // The strict < keeps the first neighbour found at the smallest distance. If no
                // candidate qualifies, the method returns null and aiShotDir is left unchanged.
                if ((distance = Math.abs(MathUtil.distanceSquared(Actor2.scratchX >> 16, Actor2.scratchY >> 16, clusterX, clusterY))) < bestDistance) {
                    nearest = candidate;
                    // aiShotDir holds the side opposite the one walked, (side + 3) % 6.
                    BubbleBashCanvas.aiShotDir = (side + 3) % 6;
                    bestDistance = distance;
                }
            }

            probeCol += Actor2.dirOffsetX[direction];
            probeRow += Actor2.dirOffsetY[direction];
        }

        return nearest;
    }

	/**
	 * Per-frame cannon update: turning, bar and cannon actors,
	 * firing modes and the aim dots.
	 */
	public static final void updateCannon() {
        // hudY is recomputed every frame as 68 above baseY.
        BubbleBashCanvas.hudY = BubbleBashCanvas.baseY - 68;
        // The previous angle is kept so that the cannon frame is only changed when the angle
        // actually moved this frame.
        BubbleBashCanvas.prevAimAngle = BubbleBashCanvas.aimAngle;

        if (BubbleBashCanvas.cannonState != 5) {
            // Keys 10 or 3 turn positive and keys 12 or 4 turn negative. Reversing direction first
            // sets turnSpeed to 0 for a frame, and releasing every turn key stops the turn at
            // once.
            if (Display2.isKeyDown(10) || Display2.isKeyDown(3)) {
                if (BubbleBashCanvas.turnSpeed >= 0) {
                    // The turn speeds up by 64000 per unit of frameDelta, up to 157286400 (2400 *
                    // 65536). For example, at frameDelta 50 each frame adds 3,200,000, so full
                    // speed is reached after about 50 frames.
                    BubbleBashCanvas.turnSpeed += 64000 * Display2.frameDelta;

                    if (BubbleBashCanvas.turnSpeed > 157286400) {
                        BubbleBashCanvas.turnSpeed = 157286400;
                    }
                } else {
                    BubbleBashCanvas.turnSpeed = 0;
                }
            } else if (!Display2.isKeyDown(12) && !Display2.isKeyDown(4)) {
                BubbleBashCanvas.turnSpeed = 0;
            } else if (BubbleBashCanvas.turnSpeed <= 0) {
                BubbleBashCanvas.turnSpeed -= 64000 * Display2.frameDelta;

                if (BubbleBashCanvas.turnSpeed < -157286400) {
                    BubbleBashCanvas.turnSpeed = -157286400;
                }
            } else {
                BubbleBashCanvas.turnSpeed = 0;
            }
        } else {
            BubbleBashCanvas.turnSpeed = 0;
        }

        // Event 50 is posted only while cheatStep is -2 and key 7 is held.
        if (Display2.isKeyDown(7) && BubbleBashCanvas.cheatStep == -2) {
            BubbleBashCanvas.postEvent(50);
        }

        // At full speed, 157286400 >> 10 = 153600, and this is multiplied by frameDelta. The
        // result is clamped to ±maxAngle just below.
        BubbleBashCanvas.aimAngle += (BubbleBashCanvas.turnSpeed >> 10) * Display2.frameDelta;

        if (BubbleBashCanvas.aimAngle > BubbleBashCanvas.maxAngle) {
            BubbleBashCanvas.aimAngle = BubbleBashCanvas.maxAngle;
        }

        if (BubbleBashCanvas.aimAngle < -BubbleBashCanvas.maxAngle) {
            BubbleBashCanvas.aimAngle = -BubbleBashCanvas.maxAngle;
        }

        if (BubbleBashCanvas.prevAimAngle != BubbleBashCanvas.aimAngle) {
            int frame;

            if (BubbleBashCanvas.aimAngle <= 0) {
                // Negative angles map to frames counting up from 0, and positive angles map to
                // frames starting at 26. For example, with frameCount 52, an aimAngle of -(100 <<
                // 16) gives 100*65536*26/219 >> 16 = 11, while +(100 << 16) gives 26 + 11 = 37.
                frame = (-BubbleBashCanvas.aimAngle * (BubbleBashCanvas.frameCount >> 1) / 219 >> 16);
            } else {
                frame = 26 + (BubbleBashCanvas.aimAngle * (BubbleBashCanvas.frameCount >> 1) / 219 >> 16);

                // Only the positive branch is clamped; the negative branch relies on aimAngle
                // staying within maxAngle.
                if (frame >= BubbleBashCanvas.frameCount) {
                    frame = BubbleBashCanvas.frameCount - 1;
                }
            }

            Actor.setFrame(BubbleBashCanvas.cannonActor, 0, frame);
        }

        if (BubbleBashCanvas.isEventPending(30)) {
            // Event 30 spawns actor 165 at a quarter of the screen width, one sprite line height
            // above hudY.
            Actor.spawnSimple(165, Display2.screenWidth >> 2, BubbleBashCanvas.hudY - BubbleBashCanvas.sprites[2].lineHeight(), 1);
        }

        if (BubbleBashCanvas.isEventPending(40)) {
            // Event 40 saves the current state only when it is not already 5, so prevCannonState
            // never holds 5. Events 38 and 39 are checked only when event 40 is not pending.
            if (BubbleBashCanvas.cannonState != 5) {
                BubbleBashCanvas.prevCannonState = BubbleBashCanvas.cannonState;
            }

            BubbleBashCanvas.cannonState = 5;
        } else if (BubbleBashCanvas.isEventPending(38)) {
            BubbleBashCanvas.autoFire = true;
        } else if (BubbleBashCanvas.isEventPending(39)) {
            BubbleBashCanvas.autoFire = false;
        }

        if (BubbleBashCanvas.cannonState != 5) {
            int button;

            // check buttons.
            if ((button = BubbleBashCanvas.pickButton(BubbleBashCanvas.buttonRegions, BubbleBashCanvas.buttonRegions.length)) >= 0) {
                // A picked button loads the kind of the matching button actor.
                BubbleBashCanvas.setLoadedKind(BubbleBashCanvas.buttonActors[button]);
            }

            // move the bar actors while the reload timer runs.
            if (BubbleBashCanvas.reloadTimer > 0) {
	            if (!BubbleBashCanvas.hideBar) {
					// progress is reloadTimer / 250 in 16.16. As the timer counts down from 250 to
					// 0, the loaded bubble moves from baseX + 27, baseY + 5 (the next bubble's
					// resting spot) back to baseX, baseY. For example, a timer of 125 gives
					// progress 32768 and barX = baseX + 13.
					int progress = (BubbleBashCanvas.reloadTimer << 16) / 250;
					int barX = BubbleBashCanvas.baseX + (progress * 27 >> 16);
					int barY;
					int arcY = (barY = BubbleBashCanvas.baseY + (progress * 5 >> 16)) - (BubbleBashCanvas.sin(progress << 9 >> 16) * 20 >> 16);

					// progress << 9 >> 16 maps progress 0..fixedOne to sine arguments 0..512. The
					// sine term, times 20, is subtracted from barY, which bends the loaded
					// bubble's path into an arc.
					Actor.setPosition(BubbleBashCanvas.loadedBubbleActor, barX, arcY - 38);
					// The next bubble stays at baseX + 27 and slides from baseY + 11 up to baseY +
					// 5 as the timer falls.
					barX = BubbleBashCanvas.baseX + 27;
					barY = BubbleBashCanvas.baseY + 5 + 6 * BubbleBashCanvas.reloadTimer / 250;

					Actor.setPosition(BubbleBashCanvas.nextBubbleActor, barX, barY - 38);
	            }
					// The reload runs down whether or not the bar is shown.
					if ((BubbleBashCanvas.reloadTimer -= Display2.frameDelta) < 0) {
						BubbleBashCanvas.reloadTimer = 0;
					}

					// This whole block runs only while reloadTimer was above 0 when the frame
					// began, so in screen mode 2 the bonus meter grows once per reload, on the
					// frame the timer reaches 0. It is capped at 11.
					if (BubbleBashCanvas.screenMode == 2 && BubbleBashCanvas.reloadTimer == 0 && BubbleBashCanvas.bonusMeter < 11 && (BubbleBashCanvas.bonusMeter += BubbleBashCanvas.bonusRate) > 11) {
						BubbleBashCanvas.bonusMeter = 11;
					}
            } else {
                Actor.setPosition(BubbleBashCanvas.loadedBubbleActor, BubbleBashCanvas.baseX, BubbleBashCanvas.baseY - 38);
                Actor.setPosition(BubbleBashCanvas.nextBubbleActor, BubbleBashCanvas.baseX + 27, BubbleBashCanvas.baseY + 5 - 38);
            }

			// update cannon position.
			Actor.setPosition(BubbleBashCanvas.cannonActor, BubbleBashCanvas.baseX, BubbleBashCanvas.baseY - 38);

			// The flash actor's motion starts only on the frame flashTimer crosses from positive
			// to zero or below.
			if (BubbleBashCanvas.flashTimer > 0 && BubbleBashCanvas.flashTimer - Display2.frameDelta <= 0) {
				Actor.setMotion(BubbleBashCanvas.flashActor, 0, 20, -1, -1);
			}

			BubbleBashCanvas.flashTimer -= Display2.frameDelta;
		}

		// States run 0 ready, 1 waiting for event 25 to launch, 2 fire, 3 wait for reload, 4
		// restore saved kinds, 5 hidden, 6 idle. Only state 0 sets cannonReady to true, so the aim
		// dots below show only in state 0 with no flash running.
		switch (BubbleBashCanvas.cannonState) {
			case 0: {
				Actor.setVisible(BubbleBashCanvas.loadedBubbleActor, true);
				Actor.setVisible(BubbleBashCanvas.nextBubbleActor, true);

				boolean flashing;

				// the cannon is ready while no flash is running.
				BubbleBashCanvas.cannonReady = (flashing = BubbleBashCanvas.flashTimer > 0) == false;

				// check for fire input.
				if (!flashing && !BubbleBashCanvas.autoFire && (Display2.isKeyDown(5) || Display2.isKeyDown(11) || BubbleBashCanvas.isEventPending(37))) {
					// can we fire?
					if (!Actor2.shotInFlight && !BubbleBashCanvas.isBusy() && (BubbleBashCanvas.gameType != 2 || (!Actor2.hasEffects() && BubbleBashCanvas.phaseY != 2))) {
						// increment shot count if recent shot.
						if (BubbleBashCanvas.idleTime < 500) {
							// Shots fired within 500 of idle time of each other build up
							// shotCount. For example, one shot after a long pause resets it to 0,
							// and two quick follow-ups raise it to 2. At launch that count sets a
							// 3000 flash that blocks firing until it runs out. idleTime only grows
							// in stage 9 while not paused.
							++BubbleBashCanvas.shotCount;
						} else {
							// reset shot count.
							BubbleBashCanvas.shotCount = 0;
						}

						// The shot itself is created only in state 1, when event 25 arrives.
						BubbleBashCanvas.prepareShot();
						BubbleBashCanvas.idleTime = 0;
						BubbleBashCanvas.cannonState = 1;
					}

					// This break leaves state 0 whenever a fire key is pressed, even if firing was
					// refused, so the slot check below is skipped that frame.
					break;
				}

				// replace slot kinds that are not in the type mask.
				int typeMask;

				// After minDelay shots, with an armed index set and outside game type 2 and screen
				// mode 4, a loaded or next kind whose bit is missing from typeMask is replaced.
				// The old kinds are saved first so that state 4 can restore them.
				if (BubbleBashCanvas.shotsFired >= BubbleBashCanvas.minDelay && BubbleBashCanvas.armedIdx != -1 && BubbleBashCanvas.gameType != 2 && BubbleBashCanvas.screenMode != 4) {
					if ((typeMask = Actor2.typeMask) > 0) {
						BubbleBashCanvas.savedLoadedKind = BubbleBashCanvas.loadedKind;
						BubbleBashCanvas.savedNextKind = BubbleBashCanvas.nextKind;

						// Kinds 7 and above are never replaced.
						if (BubbleBashCanvas.loadedKind < 7 && (1 << BubbleBashCanvas.loadedKind & typeMask) == 0) {
							BubbleBashCanvas.setLoadedKind(GameScreens.pickPowerupType());
						}

						if (BubbleBashCanvas.nextKind < 7 && (1 << BubbleBashCanvas.nextKind & typeMask) == 0) {
							BubbleBashCanvas.setNextKind(GameScreens.pickPowerupType());
						}
					}
				}
				break;
			}
			case 1: {
				BubbleBashCanvas.cannonReady = false;

				// shotsFired is counted and the state moves to 2 even if no actor could be
				// obtained.
				if (BubbleBashCanvas.isEventPending(25)) {
					++BubbleBashCanvas.shotsFired;
					Actor2 shot;

					// fire the bubble.
					if ((shot = Actor2.obtainActor()) != null) {
						// The shot starts 38 above either aimY or baseY, the same start row the
						// aim dots use.
						int shotY;
						if (BubbleBashCanvas.useAimY > 0) {
							shotY = BubbleBashCanvas.aimY;
						} else {
							shotY = BubbleBashCanvas.baseY;
						}

						shot.setPosition(BubbleBashCanvas.baseX, shotY - 38);

						// The velocity uses the same table arguments as the aim dots, (aimAngle >>
						// 16) + 512 and +256 more for y, so the shot follows the dotted line.
						shot.velX = BubbleBashCanvas.sin((BubbleBashCanvas.aimAngle >> 16) + 512);
						shot.velY = BubbleBashCanvas.sin((BubbleBashCanvas.aimAngle >> 16) + 512 + 256);

						shot.velX *= BubbleBashCanvas.speedScale;
						shot.velY *= BubbleBashCanvas.speedScale;
						shot.updateFacing();
						shot.kind = BubbleBashCanvas.loadedKind;
					}

					BubbleBashCanvas.cannonState = 2;

					// Reaching two rapid shots starts the 3000 flash and resets the count.
					if (BubbleBashCanvas.shotCount >= 2) {
						BubbleBashCanvas.shotCount = 0;
						BubbleBashCanvas.flashTimer = 3000;
					}
				}
				break;
			}
			case 2:
				BubbleBashCanvas.cannonReady = false;
				BubbleBashCanvas.fireNow();
				BubbleBashCanvas.cannonState = 3;
				break;

			case 3:
				BubbleBashCanvas.cannonReady = false;

				// State 3 returns to ready only once the reload timer has reached 0.
				if (BubbleBashCanvas.reloadTimer <= 0) {
					BubbleBashCanvas.cannonState = 0;
				}
				break;

			case 4:
				BubbleBashCanvas.cannonReady = false;

				// Event 48 restores the kinds saved in state 0 and restarts both bubble
				// animations, and event 49 returns the cannon to state 0.
				if (BubbleBashCanvas.isEventPending(48)) {
					BubbleBashCanvas.loadedKind = BubbleBashCanvas.savedLoadedKind;
					Actor.startAnim(BubbleBashCanvas.loadedBubbleActor, BubbleBashCanvas.loadedKind, 20);
					BubbleBashCanvas.nextKind = BubbleBashCanvas.savedNextKind;
					Actor.startAnim(BubbleBashCanvas.nextBubbleActor, BubbleBashCanvas.nextKind, 20);
				}

				if (BubbleBashCanvas.isEventPending(49)) {
					BubbleBashCanvas.cannonState = 0;
				}
				break;

			case 5:
				BubbleBashCanvas.cannonReady = false;
				Actor.setVisible(BubbleBashCanvas.cannonActor, false);

				// Leaving state 5 restores the state saved when it was entered; prevCannonState is never
				// set to 5 itself.
				if (BubbleBashCanvas.isEventPending(41)) {
					Actor.setVisible(BubbleBashCanvas.cannonActor, true);
					BubbleBashCanvas.cannonState = BubbleBashCanvas.prevCannonState;
				}
				break;

			case 6:
				BubbleBashCanvas.cannonReady = false;
				break;

			default:
				break;
		}

		// idleTime advances only in stage 9 and never while paused.
		if (!BubbleBashCanvas.paused && BubbleBashCanvas.stageId == 9) {
			BubbleBashCanvas.idleTime += Display2.frameDelta;
		}

		if (BubbleBashCanvas.isEventPending(42)) {
			BubbleBashCanvas.shotType = 0;
			BubbleBashCanvas.dirty = true;
		}

		if (BubbleBashCanvas.isEventPending(43)) {
			BubbleBashCanvas.shotType = 1;
			BubbleBashCanvas.dirty = true;
		}

		// angleWithOffset is the angle in table steps, the same argument the shot velocity uses.
		BubbleBashCanvas.angleWithOffset = (BubbleBashCanvas.aimAngle >> 16) + 512;
		if (BubbleBashCanvas.aimDotColor != BubbleBashCanvas.loadedKind) {
			// Kinds 7 and above all share dot color 7.
			BubbleBashCanvas.aimDotColor = BubbleBashCanvas.loadedKind < 7 ? BubbleBashCanvas.loadedKind : 7;
		}

		int dirX = BubbleBashCanvas.sin(BubbleBashCanvas.angleWithOffset);
		int dirY = BubbleBashCanvas.sin(BubbleBashCanvas.angleWithOffset + 256);
		// Shot type 1 draws up to 10 dots reaching 50% of the screen height; otherwise up to 7
		// dots reaching 40%.
		int maxDots = BubbleBashCanvas.shotType == 1 ? 10 : 7;
		int reachPercent = BubbleBashCanvas.shotType == 1 ? 50 : 40;
		int topY = BubbleBashCanvas.baseY - reachPercent * Display2.screenHeight / 100;
		// phase runs from 0 to 14 over each 312 of animTick, and is read before the tick advances.
		// For example, animTick 156 gives phase 7, which shifts every dot 7 steps along the line.
		int phase = 15 * BubbleBashCanvas.animTick / 312;

		if ((BubbleBashCanvas.animTick += Display2.frameDelta) >= 312) {
			BubbleBashCanvas.animTick %= 312;
		}

		int startY;
		if (BubbleBashCanvas.useAimY > 0) {
			startY = BubbleBashCanvas.aimY;
		} else {
			startY = BubbleBashCanvas.baseY;
		}

		// Dot positions are 16.16. The first dot sits (phase + 30) direction units from the
		// cannon, and each later dot is 15 units further along.
		int dotX = (BubbleBashCanvas.baseX << 16) + (phase + 30) * dirX;
		int dotY = (startY - 38 << 16) + (phase + 30) * dirY;
		int stepX = dirX * 15;
		int stepY = dirY * 15;
		boolean stopped = false;

		// place the aim dots, bouncing off the side walls.
		for (int dot = 0; dot < 10; ++dot) {
			if (!stopped && BubbleBashCanvas.cannonReady) {
				// A dot past a side wall is mirrored back inside and its x step is reversed. For
				// example, with minX at 10 << 16, a dotX of 7 << 16 becomes 13 << 16.
				if (dotX < Actor2.minX) {
					dotX += 2 * (Actor2.minX - dotX);
					stepX = -stepX;
				} else if (dotX > Actor2.maxX) {
					dotX -= 2 * (dotX - Actor2.maxX);
					stepX = -stepX;
				}

				// The dot chain stops at the first dot that is near a bubble, blocked, past
				// maxDots, or above topY; all later dots are hidden.
				if (!Actor2.isNearActor(dotX, dotY) && !BubbleBashCanvas.isBlocked(dotX, dotY) && dot < maxDots && dotY >> 16 >= topY) {
					Actor.setPosition(BubbleBashCanvas.aimDots[dot], dotX >> 16, dotY >> 16);
					Actor.setFrameSet(BubbleBashCanvas.aimDots[dot], BubbleBashCanvas.aimDotColor);
					Actor.setVisible(BubbleBashCanvas.aimDots[dot], true);
					dotX += stepX;
					dotY += stepY;
					continue;
				}

				// Once stopped, no later dot is tested, and all of them fall through to be hidden.
				stopped = true;
			}

			// Every dot is hidden while the cannon is not ready.
			Actor.setVisible(BubbleBashCanvas.aimDots[dot], false);
		}
	}

	/**
	 * Advances the three slot animations: each moves toward its reference
	 * actor, then changes its kind, then is retried or dropped.
	 */
	static final void updateTimers() {
		for (int slot = 0; slot < 3; ++slot) {
            // A slot with no actor does nothing.
            if (BubbleBashCanvas.bossActors[slot] == null) {
                continue;
            }

            // pastIntro uses the age from before this frame's increase, so the kind change below
            // happens only on the single frame the age first passes 500.
            boolean pastIntro = BubbleBashCanvas.bossAge[slot] > 500;
            BubbleBashCanvas.bossAge[slot] += Display2.frameDelta;

            int age = BubbleBashCanvas.bossAge[slot];
            Actor2 target = BubbleBashCanvas.bossRef[slot];
            if (age <= 500) {
                // bossHome packs x in its high 16 bits and y in its low 16 bits.
                int homeX = BubbleBashCanvas.bossHome[slot] >> 16;
                int homeY = BubbleBashCanvas.bossHome[slot] & 0xffff;
                int eased = Display2.sinDeg(age * (Display2.fullCircle >> 1) / 500);
                // weight falls from half of fixedOne toward 0 as eased grows, which moves the
                // actor from home toward the target.
                int weight = Display2.fixedOne - eased >> 1;
                Actor.setPosition(BubbleBashCanvas.bossActors[slot], homeX + Display2.toInt(weight * (target.screenX - homeX)), homeY + Display2.toInt(weight * (target.screenY - homeY)));
            } else if (age <= 2000) {
                // From 500 to 2000 the actor sits exactly on its reference bubble.
                Actor.setPosition(BubbleBashCanvas.bossActors[slot], target.screenX, target.screenY);

                // The kind change posts event 21 and starts marker 0 on the target, and only when
                // the kind actually differs.
                if (!pastIntro && target.kind != BubbleBashCanvas.bossKind[slot]) {
                    target.kind = BubbleBashCanvas.bossKind[slot];
                    target.startMarker(0);
                    BubbleBashCanvas.postEvent(21);
                }
            } else {
                // After 2000, each pass counts one hit. The slot is retried until bossHits reaches
                // 10, and then it is dropped below.
                BubbleBashCanvas.bossHits[slot]++;
				if (BubbleBashCanvas.bossHits[slot] < 10) {
					boolean proceed = true;
					// If the neighbour cell in bossSlot's direction is free, the hop check uses
					// the slotOrder mapping of that direction. If the cell is taken, the method
					// proceeds without checking.
					if (!BubbleBashCanvas.isCellTaken(BubbleBashCanvas.bossRef[slot].neighbors[BubbleBashCanvas.bossSlot[slot]])) {
						proceed = BubbleBashCanvas.canBossHop(slot, Actor2.slotOrder[BubbleBashCanvas.bossSlot[slot]]);
					}
					if (proceed) {
						Actor2 child = BubbleBashCanvas.bossRef[slot].neighbors[BubbleBashCanvas.bossSlot[slot]];
						// If the neighbour is the reference of another live slot, the hop is
						// checked again using bossSlot directly.
						for (int otherSlot = 0; otherSlot < 3; ++otherSlot) {
							if (otherSlot != slot && BubbleBashCanvas.bossActors[otherSlot] != null && child == BubbleBashCanvas.bossRef[otherSlot]) {
								proceed = BubbleBashCanvas.canBossHop(slot, BubbleBashCanvas.bossSlot[slot]);
								break;
							}
						}
						if (proceed) {
							BubbleBashCanvas.hopBossShot(slot);
						}
						// A retry that proceeds keeps the actor, whether hopBossShot ran or not.
						continue;
					}
				}
				// A dropped actor moves 100 down, gets the sprites[48] animation attached, and its
				// slot is cleared.
				BubbleBashCanvas.bossActors[slot].posY += 100;
				Actor.attachAnim(BubbleBashCanvas.bossActors[slot], BubbleBashCanvas.sprites[48], 12, 10);
				BubbleBashCanvas.bossActors[slot] = null;
			}
		}
	}
	/**
	 * Loads the path and its clusters from level data.
	 *
	 * @param data binary level data.
	 */
	static final void loadLevel(byte[] data) {
		try {
			// Start coordinates are stored as per-mille of the screen size and turned into 16.16
			// pixels. For example, 500 on a 240-wide screen gives 120 << 16.
			BubbleBashCanvas.pathX0 = BubbleBashCanvas.readShort(data) * Display2.screenWidth / 1000 << 16;
			BubbleBashCanvas.pathY0 = BubbleBashCanvas.readShort(data) * Display2.screenHeight / 1000 << 16;
			// pathSpeed is the read value times 64 (<< 16 >> 10).
			BubbleBashCanvas.pathSpeed = BubbleBashCanvas.readShort(data) << 16 >> 10;
			int dirCount = BubbleBashCanvas.readInt(data);
			byte[] dirs = new byte[dirCount];
			BubbleBashCanvas.pathDirs = dirs;
			BubbleBashCanvas.pathLen = 0;
			for (int index = 0; index < dirCount; ++index) {
				byte dir = BubbleBashCanvas.readByte(data);
				dirs[index] = dir;
				// pathLen uses the same step lengths as layoutPath: 65536 for directions below 4
				// and 51471 for the others.
				BubbleBashCanvas.pathLen += dir < 4 ? 65536 : 51471;
			}
			BubbleBashCanvas.pathCount = BubbleBashCanvas.readInt(data);
			for (int index = 0; index < BubbleBashCanvas.pathCount; ++index) {
				// Each path slot gets a type-14 cluster holding one bubble at 0,0. The flags read
				// from data are ORed in, and flag 0x400000 is added.
				BubbleBashCanvas.initCluster(index, 14, -1, 0, 0, 0, 0);
				Actor2 actor = Actor2.obtainActor();
				actor.kind = BubbleBashCanvas.readByte(data);
				actor.flags |= BubbleBashCanvas.readShort(data);
				GameScreens.placeBubble(actor, index, 0, 0);
				actor.flags |= 0x400000;
			}
		}
		catch (Exception e) {
			// A read failure stops parsing partway, and the setup below still runs with whatever
			// pathCount was read by then.
			e.printStackTrace();
		}
		// pathOffset and pathTime are reset, so the first layout places slot i at 21845 * i along
		// the path.
		BubbleBashCanvas.pathOffset = 0;
		BubbleBashCanvas.pathTimes = new int[BubbleBashCanvas.pathCount];
		BubbleBashCanvas.pathOrder = new int[BubbleBashCanvas.pathCount];

		// pathOrder starts as the identity order, so slot i holds cluster i.
		for (int i = 0; i < BubbleBashCanvas.pathCount; ++i) {
			BubbleBashCanvas.pathOrder[i] = i;
		}

		BubbleBashCanvas.pathTime = 0;
		layoutPath();
	}
	/**
	 * Positions all clusters along the path based on elapsed time.
	 *
	 * <p>Walks the path segments, interpolates positions, and
	 * sets each cluster's heading.</p>
	 */
	static final void layoutPath() {
		int offsetX = 0;
		int offsetY = 0;
		// time is where the current slot sits on the path. Each later slot sits 21845 further
		// along, so three slots span 65535, just under one straight step.
		int time = BubbleBashCanvas.pathTime;
		int walked = 0;
		int angle = 0;
		int dirIndex = 0;
		boolean noneActive = true;
		// This method reads pathDirs[0] with no length check, so pathDirs must hold at least one
		// direction.
		int stepLength = BubbleBashCanvas.pathDirs[0] < 4 ? 65536 : 51471;
		byte dir = BubbleBashCanvas.pathDirs[0];
		int slot = 0;
		while (slot < BubbleBashCanvas.pathCount) {
			// Whole steps are walked while the next one ends at or before time. Offsets build up
			// in 16.16 grid units: directions 0 to 3 move one unit, the others move half a unit on
			// each axis.
			for (; walked + stepLength <= time; stepLength = (dir = BubbleBashCanvas.pathDirs[dirIndex]) < 4 ? 65536 : 51471) {
				switch (dir) {
					case 0:
						offsetX += 65536;
						break;
					case 1:
						offsetY += 65536;
						break;
					case 2:
						offsetX -= 65536;
						break;
					case 3:
						offsetY -= 65536;
						break;
					case 4:
					case 10:
						offsetX += 32768;
						offsetY -= 32768;
						break;
					case 5:
					case 9:
						offsetX += 32768;
						offsetY += 32768;
						break;
					case 6:
					case 8:
						offsetX -= 32768;
						offsetY += 32768;
						break;
					case 7:
					case 11:
						offsetX -= 32768;
						offsetY -= 32768;
						break;
					default:
						break;
				}

				// Directions 4 to 7 turn by +256 and directions 8 to 11 by -256, and straight
				// steps leave the angle unchanged.
				if (dir >= 4 && dir <= 7) {
					angle += 256;
				} else if (dir >= 8 && dir <= 11) {
					angle -= 256;
				}

				walked += stepLength;
				++dirIndex;
				// At the end of pathDirs, time drops by pathLen and the walk restarts at index 0.
				// The offsets and the angle are not reset, so each lap continues from where the
				// last one ended.
				if (dirIndex >= BubbleBashCanvas.pathDirs.length) {
					time -= BubbleBashCanvas.pathLen;
					walked = 0;
					dirIndex = 0;
				}
			}

			int clusterIndex = BubbleBashCanvas.pathOrder[slot];
			Cluster cluster;
			if ((cluster = BubbleBashCanvas.clusters[clusterIndex]).active) {
				// remaining is how far the slot is into the current, unfinished step. stepX and
				// stepY turn it into a partial offset.
				int remaining = time - walked;
				int partX = BubbleBashCanvas.stepX(dir, remaining);
				int partY = BubbleBashCanvas.stepY(dir, remaining);
				// A turning step spreads its 256 of turn across 51471. For example, direction 5
				// with remaining 25735 gives a turn of 127.
				int turn = dir < 4 ? 0 : (dir >= 4 && dir <= 7 ? remaining * 256 / 51471 : remaining * -256 / 51471);
				// Grid offsets are scaled by 54 into 16.16 pixels, so an offsetX of 2 << 16 adds
				// 108 pixels to pathX0.
				BubbleBashCanvas.setClusterPos(clusterIndex, BubbleBashCanvas.pathX0 + (offsetX + partX) * 54, BubbleBashCanvas.pathY0 + (offsetY + partY) * 54);
				// The angle is scaled by 360/1024 and then shifted left by 8. For example, angle
				// 256 gives 90, stored as 23040.
				cluster.angle = (angle + turn) * 360 >> 10 << 8;
				BubbleBashCanvas.pathTimes[slot] = time;
				noneActive = false;
			}
			else if (!noneActive) {
				// Slots before the first active one are skipped, but their time still advances.
				// The first inactive slot after an active one ends this pass.
				int nextActive = -1;
				for (int later = slot + 1; later < BubbleBashCanvas.pathCount; ++later) {
					if (BubbleBashCanvas.clusters[BubbleBashCanvas.pathOrder[later]].active) {
						nextActive = later;
						break;
					}
				}
				if (nextActive == -1) {
					return;
				}
				int gap;
				// pathTimes of later slots still hold values from the previous pass. The gap is
				// folded into half a path length, so a gap just over pathLen / 2 counts as behind.
				if ((gap = time + BubbleBashCanvas.pathOffset - BubbleBashCanvas.pathTimes[nextActive]) > BubbleBashCanvas.pathLen >> 1) {
					gap -= BubbleBashCanvas.pathLen;
				}
				if (gap >= 0) {
					// When the next active slot has caught up (gap at or above 0), rewindTo is
					// called with this slot and the one just before nextActive.
					BubbleBashCanvas.rewindTo(slot, nextActive - 1);
				}
				// Slots after the gap are not placed on this pass.
				return;
			}
			time += 21845;
			++slot;
		}
	}

	/**
	 * Fills the 11-slot pattern buffer with random triples and doubles
	 * of one kind, then fills the remaining slots with random kinds.
	 */
	public static final void fillPattern() {
		int triples = BubbleBashCanvas.randomIn(0, BubbleBashCanvas.randomInt(100));
		int doubles = BubbleBashCanvas.randomIn(1, BubbleBashCanvas.randomInt(100));
		int tripleSlots = triples * 3;
		// doubles is capped so that its slots fit beside the triples. For example, 2 triples use 6
		// slots and leave 5, which allows at most 2 doubles.
		if (doubles << 1 > 11 - tripleSlots) {
			doubles = 11 - tripleSlots >> 1;
		}
		// Each triple starts at or after the end of the previous one, so triples never overlap and
		// stay in order.
		int limit = 12 - tripleSlots;
		int pos = 0;
		int usedMask = 0;
		int count = 0;
		while (count < triples) {
			int kind = BubbleBashCanvas.randomInt(BubbleBashCanvas.pickTable[BubbleBashCanvas.levelIdx]);
			pos += BubbleBashCanvas.randomInt(limit - pos);
			// usedMask holds one bit per slot, and 7 << pos marks the three slots of this triple.
			usedMask |= 7 << pos;
			BubbleBashCanvas.patternBuf[pos++] = kind;
			BubbleBashCanvas.patternBuf[pos++] = kind;
			BubbleBashCanvas.patternBuf[pos++] = kind;
			// limit grows by 3 so the next triple's start range moves along with pos.
			limit += 3;
			++count;
		}
		count = 0;
		while (count < doubles) {
			int kind = BubbleBashCanvas.randomInt(BubbleBashCanvas.pickTable[BubbleBashCanvas.levelIdx]);
			// Double start positions wrap at 11, so a double may span slots 10 and 0. Both its
			// slots must be free; when no two free slots sit side by side, no more doubles fit.
			int tries = 0;
			for (pos = BubbleBashCanvas.randomInt(11); ((usedMask & 1 << pos) != 0 || (usedMask & 1 << (pos + 1) % 11) != 0) && tries++ < 11; pos = (pos + 1) % 11) {
			}
			// The probe check runs tries++ < 11, so tries goes past 11 only after every start has
			// been tried without finding two free neighbours.
			if (tries > 11)
				break;
			usedMask |= 1 << pos;
			BubbleBashCanvas.patternBuf[pos++] = kind;
			if (pos == 11) {
				pos = 0;
			}
			usedMask |= 1 << pos;
			BubbleBashCanvas.patternBuf[pos] = kind;
			++count;
		}
		// 0x7FF covers all 11 slots. Any slot still unmarked gets a random kind from the same
		// pickTable range.
		if ((usedMask ^ 0x7FF) != 0) {
			count = 0;
			while (count < 11) {
				if ((usedMask & 1 << count) == 0) {
					BubbleBashCanvas.patternBuf[count] = BubbleBashCanvas.randomInt(BubbleBashCanvas.pickTable[BubbleBashCanvas.levelIdx]);
				}
				++count;
			}
		}
	}
	/**
	 * Loads trigger rules from binary data.
	 *
	 * <p>Each rule specifies: conditions (flags, must-true,
	 * must-false, switched-on, switched-off), action, and repeat count.</p>
	 *
	 * @param data binary trigger data.
	 */
	public static final void loadTriggers(byte[] data) {
		BubbleBashCanvas.triggerCount = 0;

		try {
			int total = BubbleBashCanvas.readInt(data);
			// At most 50 rule records are read, but each record can add several triggers.
			if (total >= 50) {
				total = 50;
			}
			while (total-- > 0) {
				// Each record is seven ints in this order: flags, repeat, must-be-true,
				// must-be-false, switched-on, switched-off, action.
				int flags = BubbleBashCanvas.readInt(data);
				int repeat = BubbleBashCanvas.readInt(data);
				int mustBeTrue = BubbleBashCanvas.readInt(data);
				int mustBeFalse = BubbleBashCanvas.readInt(data);
				int switchedOn = BubbleBashCanvas.readInt(data);
				int switchedOff = BubbleBashCanvas.readInt(data);
				int action = BubbleBashCanvas.readInt(data);
				// A repeat of 0 or less adds no trigger for that record.
				while (repeat-- > 0) {
					BubbleBashCanvas.addTrigger(action, flags, mustBeTrue, mustBeFalse, switchedOn, switchedOff);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// Computing the flags here means the first runTriggers call measures its edges against the
		// state at load time.
		updateEventFlags();
	}

	/**
	 * Evaluates the registered trigger rules.
	 *
	 * <p>Checks all registered trigger rules against current flags
	 * and runs the actions of the matching ones.</p>
	 */
	public static final void runTriggers() {
		// Clearing these before updateEventFlags means a switch is measured against eventsNow from
		// the previous call.
		BubbleBashCanvas.eventsCleared = 0;
		BubbleBashCanvas.eventsSet = 0;
		updateEventFlags();
		int index = 0;
		while (index < BubbleBashCanvas.triggerCount) {
			int trigger = BubbleBashCanvas.triggerOrder[index];
			int flags = BubbleBashCanvas.trigFlags[trigger];
			int mustBeTrue = BubbleBashCanvas.trigMustTrue[trigger];
			int mustBeFalse = BubbleBashCanvas.trigMustFalse[trigger];
			int switchedOn = BubbleBashCanvas.trigOn[trigger];
			int switchedOff = BubbleBashCanvas.trigOff[trigger];
			// A trigger fires when all its must-true bits are on, all its must-false bits are off,
			// and every one of its switched-on and switched-off bits changed that way in this
			// pass. An empty mask always passes. For example, must-true 2 with switched-on 2 fires
			// only on the frame left is first held.
			if ((BubbleBashCanvas.eventsNow & mustBeTrue) == mustBeTrue && (~BubbleBashCanvas.eventsNow & mustBeFalse) == mustBeFalse && (BubbleBashCanvas.eventsSet & switchedOn) == switchedOn && (BubbleBashCanvas.eventsCleared & switchedOff) == switchedOff) {
				BubbleBashCanvas.postEvent(BubbleBashCanvas.trigAction[trigger]);
				// flag bit 0: the trigger fires only once.
				if ((flags & 0x1) != 0) {
					// After a removal index stays the same, so the entry now at that position is
					// checked next.
					BubbleBashCanvas.removeTrigger(index);
				} else {
					++index;
				}
				// The flags are recomputed after every action. eventsSet and eventsCleared are
				// ORed, so edges found earlier in this pass stay visible to later rules, and
				// changes made by the action are added to them.
				updateEventFlags();
			}
			else {
				++index;
			}
		}
	}
	/**
	 * Updates cached event flags from the current game state and
	 * records which flags were switched on or off.
	 */
	public static final void updateEventFlags() {
		// eventsNow is rebuilt from scratch every call, except for the timer bits kept in
		// eventsSticky.
		BubbleBashCanvas.eventsPrev = BubbleBashCanvas.eventsNow;
		BubbleBashCanvas.eventsNow = 0;
		if (BubbleBashCanvas.inputMode == 1) {
			BubbleBashCanvas.eventsNow |= 1;
		}
		if (BubbleBashCanvas.isLeftHeld()) {
			BubbleBashCanvas.eventsNow |= 2;
		}
		if (BubbleBashCanvas.isRightHeld()) {
			BubbleBashCanvas.eventsNow |= 4;
		}
		if (Actor2.merging) {
			BubbleBashCanvas.eventsNow |= 8;
		}
		// thresholds[0] is used as a modulo divisor, so it must not be 0 while the hit bubble's
		// cluster has frames. For example, 12 frames with a divisor of 4 sets bit 16.
		int divisor = BubbleBashCanvas.thresholds[0];
		if (Actor2.hitBubble != null && Actor2.hitBubble.ownerIndex >= 0) {
			short frames;
			if ((frames = BubbleBashCanvas.clusters[Actor2.hitBubble.ownerIndex].frameCount) > 0 && frames % divisor == 0) {
				BubbleBashCanvas.eventsNow |= 16;
			}
		}
		if (Actor2.spawnPending) {
			BubbleBashCanvas.eventsNow |= 32;
		}
		if (Actor2.lostCount == 1) {
			BubbleBashCanvas.eventsNow |= 64;
		}
		if (BubbleBashCanvas.gameType != 2) {
			// The idle bits are never set in game type 2.
			if (BubbleBashCanvas.idleTime > BubbleBashCanvas.thresholds[1]) {
				BubbleBashCanvas.eventsNow |= 128;
			}
			if (BubbleBashCanvas.idleTime > BubbleBashCanvas.thresholds[2]) {
				BubbleBashCanvas.eventsNow |= 256;
			}
		}
		if (BubbleBashCanvas.thresholds[3] > 0) {
			// When timerC passes its threshold, bit 512 becomes sticky and bit 1024 is set for
			// this call only, and timerC is reset. After that, bit 512 stays on through
			// eventsSticky, which this method never clears.
			if (BubbleBashCanvas.timerC > BubbleBashCanvas.thresholds[3]) {
				BubbleBashCanvas.eventsSticky |= 512;
				BubbleBashCanvas.eventsNow |= 512;
				BubbleBashCanvas.eventsNow |= 1024;
				BubbleBashCanvas.timerC = 0;
			} else if ((BubbleBashCanvas.eventsSticky & 512) != 0) {
				BubbleBashCanvas.eventsNow |= 512;
			}
		}
		if (BubbleBashCanvas.thresholds[4] > 0) {
			if (BubbleBashCanvas.timerD > BubbleBashCanvas.thresholds[4]) {
				BubbleBashCanvas.eventsSticky |= 2048;
				BubbleBashCanvas.eventsNow |= 2048;
				BubbleBashCanvas.eventsNow |= 4096;
				BubbleBashCanvas.timerD = 0;
			} else if ((BubbleBashCanvas.eventsSticky & 2048) != 0) {
				BubbleBashCanvas.eventsNow |= 2048;
			}
		}
		// Set bits are ones that are on now but were off before; cleared bits are the reverse. For
		// example, prev 0110 and now 0011 differ by 0101, which gives set 0001 and cleared 0100.
		// Both accumulate until runTriggers resets them.
		BubbleBashCanvas.eventsSet |= (BubbleBashCanvas.eventsPrev ^ BubbleBashCanvas.eventsNow) & BubbleBashCanvas.eventsNow;
		BubbleBashCanvas.eventsCleared |= (BubbleBashCanvas.eventsPrev ^ BubbleBashCanvas.eventsNow) & BubbleBashCanvas.eventsPrev;
	}
}
