/*
 * Holds the static play logic and menu screens behind BubbleBashCanvas. placeBubble fills the
 * bubble slots in BubbleBashCanvas.clusters, updateSlotPhysics turns them, detachSlotBubbles
 * splits or prunes them, and releaseSlot and clearSlot empty them; the AI cursor, conveyor, flyer
 * and powerup code run alongside. The level readers parse resource bytes into shared static fields
 * through one cursor, BubbleBashCanvas.readPos, so each must start where its block begins. The
 * run*Screen handlers branch on a phase number: here 0 sets a screen up, 1 reads keys and dialog
 * results, 2 draws, and 3 stores the menu position on leaving.
 */
import javax.microedition.lcdui.Image;

public final class GameScreens {
    static Image logoImage;
    static long lastTickTime;
    static long startTime;
    /**
     * Set by main menu item 541 and read by runInfoScreen on entry. It is cleared only when
     * MenuRenderer.handleKey reports that the page is finished, so it stays set from the menu
     * choice until then.
     */
    private static boolean vipZoneRequested;

    /**
     * Draws a list-style screen in layers: a full overlay, a framed panel at y 70 sized from
     * ScreenLayout, the current title centred near the top, the left and right icons of the
     * visible items, and the soft keys last so they sit on top.
     */
    public static void drawMainScreen() {
        BubbleBashCanvas.setOverlay(-587202560);
        BubbleBashCanvas.drawPanel(Display2.graphics, 2, 70, ScreenLayout.playAreaWidth, ScreenLayout.playAreaHeight);
        MathUtil.drawPanelFrame(2, 70, ScreenLayout.playAreaWidth, ScreenLayout.playAreaHeight);
        String title = BubbleBashCanvas.getString(BubbleBashCanvas.titleId);
        Sprite font = BubbleBashCanvas.sprites[3];
        // measureText is called only so that it leaves the text height in Sprite.lastTextHeight,
        // which the next line reads. The title's y is 7 plus half that height; a 20-pixel-high
        // title is drawn at y 17.
        font.measureText(title, null);
        int titleHeight = Sprite.lastTextHeight;
        font.drawText(Display2.graphics, title, Display2.screenWidth >> 1, 7 + (titleHeight >> 1), 3, true);

        // The visible range includes firstVisibleItem and excludes lastVisibleItem; itemY gives
        // each item's row. A null icon entry means that side of the item is left empty.
        for (int i = BubbleBashCanvas.firstVisibleItem; i < BubbleBashCanvas.lastVisibleItem; ++i) {
            if (BubbleBashCanvas.leftIcons[i] != null) {
                MathUtil.drawItemIcon(10, BubbleBashCanvas.itemY[i], BubbleBashCanvas.leftIcons[i], 2, 2, 4, 0);
            }

            if (BubbleBashCanvas.rightIcons[i] != null) {
                MathUtil.drawItemIcon(ScreenLayout.statusX, BubbleBashCanvas.itemY[i], BubbleBashCanvas.rightIcons[i], 2, 2, 8, 1);
            }
        }

        Input.drawSoftKeys();
    }

    /**
     * Returns slot index to its empty state so placeBubble can reuse it. placeBubble creates a new
     * body actor when it finds the slot inactive. The slot is unlinked first, the body is disposed
     * of according to type, and then every field is reset. instantMove skips both the closing
     * animation and the freeing of the body.
     */
    public static final void clearSlot(int index, boolean instantMove) {
        Cluster cluster = BubbleBashCanvas.clusters[index];
        BubbleBashCanvas.unlinkCluster(index);
        // An inactive slot has no body actor to dispose of, so only the field reset below runs for
        // it.
        if (cluster.active) {
            if (cluster.type == 0) {
                if (!instantMove) {
                    // A type 0 slot plays animation 5 on its body and on each attachment actor
                    // instead of freeing them at once.
                    Actor.startAnim(cluster.body, 5, 10);
                    // The slot's actor is remembered here while its closing animation plays,
                    // because cluster.body is nulled below.
                    BubbleBashCanvas.closingBodies[index] = cluster.body;

                    for (int i = 0; i < cluster.attachCount; ++i) {
                        Actor.startAnim(cluster.attachActors[i], 5, 10);
                    }
                }
            } else if ((cluster.type == 4 && cluster.age >= 20000 || cluster.type == 8 && BubbleBashCanvas.bossMode == 1) && !instantMove) {
                Actor.free(cluster.body);
            }
        }

        // The reset covers the motion, timer and attachment fields. scale returns to
        // Display2.fixedOne rather than 0, and partner returns to -1. bubbleCount, the bubbles
        // array, root, specialCount and the added counters are not touched by this reset.
        cluster.timer = 0;
        cluster.age = 0;
        cluster.type = 0;
        cluster.partner = -1;
        cluster.active = false;
        cluster.phase = 0;
        cluster.ropeLength = 0;
        cluster.startCount = 0;
        cluster.posX = 0;
        cluster.posY = 0;
        cluster.baseX = 0;
        cluster.baseY = 0;
        cluster.offsetX = 0;
        cluster.offsetY = 0;
        cluster.frozen = false;
        cluster.bodySeq = 0;
        cluster.body = null;
        cluster.attachActors = null;
        cluster.phaseTimer = 0;
        cluster.flagged = false;
        cluster.swingTimer = 0;
        cluster.angle = 0;
        cluster.swing = 0;
        cluster.scale = Display2.fixedOne;
        cluster.spinRate = 0;
        cluster.overflow = 0;
        cluster.attachCount = 0;
        cluster.attachCols = null;
        cluster.hasAttachments = false;
    }

    /**
     * Turns an unfrozen slot by an imbalance torque. The average horizontal offset of its bubbles
     * from the centre adds spin, the spin is damped and clamped, touchSpin may cancel it, and
     * angle then advances by the spin. The frozen flag skips the step for one call only.
     */
    public static final void updateSlotPhysics(int index) {
        Cluster cluster;
        if (!(cluster = BubbleBashCanvas.clusters[index]).frozen) {
            // Sums each bubble's x distance from the cluster centre in 16.16 units. A lopsided
            // cluster gives a non-zero average, and that average becomes the torque.
            int offsetSum = 0;

            for (int i = 0; i < cluster.bubbleCount; ++i) {
                offsetSum += cluster.bubbles[i].posX - cluster.posX;
            }

            // The sum is divided by bubbleCount, so the slot needs at least one bubble when this
            // runs. Example: bubbles 10 px and 30 px right of centre average 20 px, which is
            // 1310720 in 16.16; shifted right by 8 that gives a force of 5120.
            int force = (offsetSum /= cluster.bubbleCount) >> 8;
            int spin = cluster.spinRate;
            // ignore a small imbalance while the cluster is almost at rest
            if (Math.abs(force) < Display2.fixedOne && Math.abs(spin) < Display2.fixedOne >> 2) {
                force = 0;
            }

            // Torque is added to spin in proportion to frame time. The >> 10 treats frameDelta as
            // milliseconds divided by 1024.
            spin += force * 5 / 100 * 10 * Display2.frameDelta >> 10;
            // timer collects frame time for the fixed-period damping loop below, so damping does
            // not depend on the frame rate.
            cluster.timer += Display2.frameDelta;

            // Damping runs once per full 100 ms that has built up, and the remainder carries over.
            // For example, a 250 ms frame applies two 7% decays and leaves 50 ms in timer.
            for (; cluster.timer > 100; cluster.timer -= 100) {
                spin = spin * 93 / 100;
            }

            // Spin is clamped to plus or minus 262144, so a large imbalance or a long frame cannot
            // make the rate grow without bound.
            if (spin > 262144) {
                spin = 262144;
            } else if (spin < -262144) {
                spin = -262144;
            }

            cluster.spinRate = spin;
            // touchSpin receives the clamped rate. When it returns true, the stored rate is zeroed
            // before the angle step, so the cluster does not turn this frame.
            if (BubbleBashCanvas.touchSpin(index, cluster.spinRate)) {
                cluster.spinRate = 0;
            }

            // The angle grows by spinRate*10*frameDelta >> 10; a rate of 1024 over a 20 ms frame
            // adds 200.
            cluster.angle += cluster.spinRate * 10 * Display2.frameDelta >> 10;
        }

        // frozen is cleared after every call. pushCluster's freeze of types 4 and 6 therefore
        // skips exactly one physics update.
        cluster.frozen = false;
    }

    /**
     * Puts bubble in the grid cell next to neighbor, one step in the given direction of the six.
     * It uses neighbor's slot and offsets plus Actor2.dirOffsetX/Y. A neighbor with a negative
     * ownerIndex, such as the -2 that releaseSlot assigns, belongs to no slot, so nothing happens.
     */
    public static final void moveBubbleToSlot(Actor2 bubble, Actor2 neighbor, int direction) {
        if (neighbor.ownerIndex < 0) {
            return;
        }

        int col = neighbor.offsetX + Actor2.dirOffsetX[direction];
        int row = neighbor.offsetY + Actor2.dirOffsetY[direction];
        placeBubble(bubble, neighbor.ownerIndex, col, row);
    }

    /**
     * Adds bubble to slot index at cell (col, row) and links it with every adjacent bubble of that
     * slot. If the slot was inactive, its body actor is created first. A null bubble or a negative
     * index is ignored.
     */
    public static final void placeBubble(Actor2 bubble, int index, int col, int row) {
        if (bubble != null && index >= 0) {
            Actor2 occupant;
            if ((occupant = BubbleBashCanvas.bubbleAt(index, col, row)) != null) {
                // cell is taken: use the first free side of the occupant
                int moved = 0;
                for (int side = 0; side < 6; ++side) {
                    if (occupant.neighbors[side] == null) {
                        col += Actor2.dirOffsetX[side];
                        row += Actor2.dirOffsetY[side];
                        moved = 1;
                        break;
                    }
                }

                // If the occupant has no free side, the bubble gets flag 65536 and is not added.
                // Otherwise the cell beside the occupant is used without being looked up again.
                if (moved == 0) {
                    bubble.flags |= 65536;
                    return;
                }
            }

            // Both the global and the per-slot counters rise here. detachSlotBubbles lowers the
            // global count again when it only moves a bubble from one slot to another.
            ++BubbleBashCanvas.bubbleCount;
            Cluster cluster = BubbleBashCanvas.clusters[index];
            ++cluster.addedCount;
            ++cluster.totalAdded;
            // Only the first bubble into an inactive slot creates its body, and the sprite depends
            // on type. Type 0 uses clusterSprite, types 4 and 8 use sprites[24] at the centre,
            // types 1, 6, 9 and 11 use sprites[25], and any other type gets no body.
            if (!cluster.active) {
                cluster.active = true;
                if (cluster.type == 0) {
                    cluster.body = Actor.createAnimActor(BubbleBashCanvas.clusterSprite, BubbleBashCanvas.clusterFrame, cluster.posX >> 16, cluster.posY >> 16, cluster.bodySeq, 300, 20, 1);
                } else if (cluster.type == 1) {
                    // Type 1 also creates an actor at the ceiling whose animation is 0 or 1,
                    // depending on whether this slot's index is below its partner's. That actor is
                    // not stored in the cluster.
                    Actor.createAnimActor(BubbleBashCanvas.sprites[25], 0, cluster.posX >> 16, BubbleBashCanvas.ceilingY, index < cluster.partner ? 0 : 1, 300, 20, 1);
                    cluster.body = Actor.createAnimActor(BubbleBashCanvas.sprites[25], 0, cluster.posX >> 16, 0, 4, 300, 20, 1);
                } else if (cluster.type != 4 && cluster.type != 8) {
                    if (cluster.type == 6) {
                        cluster.body = Actor.createAnimActor(BubbleBashCanvas.sprites[25], 0, cluster.posX >> 16, (cluster.posY >> 16) - 9, 4, 300, 20, 1);
                    } else if (cluster.type == 9) {
                        cluster.body = Actor.createAnimActor(BubbleBashCanvas.sprites[25], 0, cluster.posX >> 16, BubbleBashCanvas.ceilingY, 4, 300, 20, 1);
                        // Types 9 and 11 hang their body at ceilingY, and ropeLength is the pixel
                        // distance down to the centre; a cluster at y 150 under a ceilingY of 40
                        // gets a rope of 110.
                        cluster.ropeLength = (cluster.posY >> 16) - BubbleBashCanvas.ceilingY;
                    } else if (cluster.type == 11) {
                        cluster.body = Actor.createAnimActor(BubbleBashCanvas.sprites[25], 0, cluster.posX >> 16, BubbleBashCanvas.ceilingY, 4, 300, 20, 1);
                        cluster.ropeLength = (cluster.posY >> 16) - BubbleBashCanvas.ceilingY;
                    }
                } else {
                    cluster.body = Actor.createAnimActor(BubbleBashCanvas.sprites[24], 0, cluster.posX >> 16, cluster.posY >> 16, 32, 300, 20, 1);
                }
            }

            // The bubble is appended before the neighbour scan below, so that scan also visits the
            // new bubble itself.
            cluster.bubbles[cluster.bubbleCount] = bubble;
            ++cluster.bubbleCount;
            if (bubble.isSpecial()) {
                ++cluster.specialCount;
            }

            // A bubble becomes the slot's root if it already carries flag 16384 or sits at cell
            // (0, 0). Either way it ends up with the flag, so later code can find the root by the
            // flag.
            if ((bubble.flags & 16384) != 0 || col == 0 && row == 0) {
                cluster.root = bubble;
                bubble.flags |= 16384;
            }

            // A bubble with flag 16 is an attachment. It gets its own actor, drawn with the same
            // sprite and sequence as a type 0 body, and its column is recorded. The two arrays are
            // created with room for two entries on first use.
            if ((bubble.flags & 16) != 0) {
                if (cluster.attachCols == null) {
                    cluster.attachCols = new int[2];
                    cluster.attachActors = new Actor[2];
                }

                cluster.attachActors[cluster.attachCount] = Actor.createAnimActor(BubbleBashCanvas.clusterSprite, BubbleBashCanvas.clusterFrame, 0, 0, cluster.bodySeq, 300, 20, 1);
                cluster.attachCols[cluster.attachCount] = col;
                ++cluster.attachCount;
                cluster.hasAttachments = true;
            }

            // Owner and offsets are stored as bytes, so slot indexes and grid offsets must fit in
            // -128..127.
            bubble.ownerIndex = (byte) index;
            bubble.offsetX = (byte) col;
            bubble.offsetY = (byte) row;
            short count = cluster.bubbleCount;

            // For each bubble of the slot within one column and one row, slotBetween gives the
            // side facing it, or -1. slotOrder maps that side to the matching side on the other
            // bubble, so the two bubbles point at each other.
            for (int i = 0; i < count; ++i) {
                Actor2 other;
                int dCol = (other = cluster.bubbles[i]).offsetX - col;
                int dRow = other.offsetY - row;
                int side;
                if (dCol >= -1 && dCol <= 1 && dRow >= -1 && dRow <= 1 && (side = Actor2.slotBetween(dCol, dRow)) != -1) {
                    bubble.neighbors[side] = other;
                    other.neighbors[Actor2.slotOrder[side]] = bubble;
                }
            }

            // A bubble that joins a slot loses its own velocity. updateOwned then runs with the
            // new owner and offsets already in place.
            bubble.velX = 0;
            bubble.velY = 0;
            bubble.updateOwned();
            // Only the root's kind sets the slot colour, so a non-root bubble joining the slot
            // leaves the colour unchanged.
            if ((bubble.flags & 16384) != 0) {
                BubbleBashCanvas.setClusterColor(index, bubble.kind);
            }
        }
    }

    /**
     * Breaks up an active slot. Every bubble is cut from its neighbours, sent outward and
     * scheduled to pop, and the slot is then either only unlinked or fully cleared. An inactive
     * slot returns at once. instantMove turns off scoring and the unlink-only path.
     */
    public static final void releaseSlot(int index, boolean instantMove) {
        Cluster cluster;
        if (!(cluster = BubbleBashCanvas.clusters[index]).active) {
            return;
        }

        boolean bonusDrop = false;
        // Outside gameMode 3 the release scores 200, and bonusDrop follows addScore's return
        // value. When it is true, bonusCount rises and each bubble with a negative cooldown adds
        // another 200 and counts as dropped.
        if (BubbleBashCanvas.gameMode != 3 && !instantMove && BubbleBashCanvas.addScore(200, false)) {
            bonusDrop = true;
            ++BubbleBashCanvas.bonusCount;
        }

        int dropped = 0;
        short count = cluster.bubbleCount;

        for (int i = 0; i < count; ++i) {
            Actor2 bubble;
            if ((bubble = cluster.bubbles[i]) != null) {
                if (bonusDrop && bubble.cooldown < 0) {
                    ++BubbleBashCanvas.droppedCount;
                    ++dropped;
                    BubbleBashCanvas.addScore(200, false);
                }

                // ownerIndex -2 takes the bubble out of every slot. moveBubbleToSlot ignores a
                // negative owner, so these bubbles no longer serve as anchors.
                bubble.ownerIndex = -2;
                bubble.unlinkNeighbors();
                // Velocity is twice the bubble's offset from the centre, so bubbles scatter
                // outward; one 5 px right of centre gets a velX worth 10 px in 16.16.
                bubble.velX = bubble.posX - cluster.posX << 1;
                bubble.velY = bubble.posY - cluster.posY << 1;
                bubble.flags |= 524288;
                // Each pop waits a delay from randomRange(2, 8), so the bubbles of a slot burst
                // staggered rather than together.
                Actor2.schedulePop(bubble, BubbleBashCanvas.randomRange(2, 8), false);
            }
        }

        if (bonusDrop) {
            awardBonusIfNeeded(dropped);
        }

        // The same type and age tests used in clearSlot pick the path. These slot types are only
        // unlinked and keep their fields, while the rest, and any instant release, go through a
        // full clearSlot.
        if (!instantMove && (cluster.type == 1 || cluster.type == 6 || cluster.type == 4 && cluster.age < 20000 || cluster.type == 8 && BubbleBashCanvas.bossMode != 1)) {
            BubbleBashCanvas.unlinkCluster(index);
        } else {
            clearSlot(index, false);
        }

        // checkClusters runs once the slot is gone, so it sees the state after the release.
        BubbleBashCanvas.checkClusters();
    }

    /**
     * Releases all ten slots in index order; releaseSlot skips any slot that is not active.
     */
    public static final void releaseAllSlots(boolean instantMove) {
        for (int i = 0; i < 10; ++i) {
            releaseSlot(i, instantMove);
        }
    }

    /**
     * Drops bubbles that lost their link to the slot's root, in two stages. First, if the slot has
     * attachments, an attachment cut off from the root is split off with its connected bubbles
     * into a newly allocated slot. Then every bubble still not reached from the root is removed
     * for score.
     */
    public static final void detachSlotBubbles(int index) {
        Cluster cluster = BubbleBashCanvas.clusters[index];
        boolean marked = false;
        if (cluster.attachCount > 0) {
            int source = index;
            Cluster sourceCluster;
            Actor2 root;
            if ((root = (sourceCluster = BubbleBashCanvas.clusters[source]).root) != null) {
                Actor2 anchor = null;
                // clearMarks runs before each markConnected call, and the checks that follow read
                // flag 32768 as the result of that flood.
                Actor2.clearMarks();
                BubbleBashCanvas.markConnected(root, 0);

                // find an attachment that is no longer connected to the root
                for (int i = sourceCluster.bubbleCount - 1; i >= 0; --i) {
                    Actor2 bubble;
                    // The scan runs from the last bubble down and takes the first attachment (flag
                    // 16) that this slot still owns but the flood from the root did not reach.
                    if ((bubble = sourceCluster.bubbles[i]).ownerIndex == source && (bubble.flags & 32768) == 0 && (bubble.flags & 16) != 0) {
                        anchor = bubble;
                        break;
                    }
                }

                // The anchor becomes the root of the new slot. Its attachment flag is cleared, its
                // attachment is detached, and a second flood from it marks the bubbles that move
                // with it.
                if (anchor != null) {
                    anchor.flags &= -17;
                    BubbleBashCanvas.detachAttachment(anchor, false);
                    Actor2.clearMarks();
                    BubbleBashCanvas.markConnected(anchor, 0);
                    int newIndex = BubbleBashCanvas.allocateCluster();
                    Cluster newCluster = BubbleBashCanvas.clusters[newIndex];
                    int anchorCol = anchor.offsetX;
                    int anchorRow = anchor.offsetY;
                    BubbleBashCanvas.setClusterPos(newIndex, anchor.posX, anchor.posY);
                    BubbleBashCanvas.initCluster(newIndex, sourceCluster.type, -1, 0, 0, 0, 0);
                    // The new slot copies the source type, and hasAttachments is set on it.
                    // pushCluster reads that flag together with attachCount.
                    newCluster.hasAttachments = true;

                    // Going downward lets the swap-with-last removal work: the bubble moved into
                    // position i comes from the end, which has already been visited.
                    for (int i = sourceCluster.bubbleCount - 1; i >= 0; --i) {
                        Actor2 bubble;
                        if (((bubble = sourceCluster.bubbles[i]).flags & 32768) != 0) {
                            if ((bubble.flags & 16) != 0) {
                                BubbleBashCanvas.detachAttachment(bubble, false);
                            }

                            // Offsets are taken relative to the anchor, so the anchor lands on (0,
                            // 0) and placeBubble makes it the new root. A bubble at (3, 2) with
                            // the anchor at (2, 1) goes to (1, 1).
                            placeBubble(bubble, newIndex, bubble.offsetX - anchorCol, bubble.offsetY - anchorRow);
                            if (bubble.isSpecial()) {
                                --sourceCluster.specialCount;
                            }

                            sourceCluster.bubbles[i] = sourceCluster.bubbles[sourceCluster.bubbleCount - 1];
                            sourceCluster.bubbles[sourceCluster.bubbleCount - 1] = null;
                            --sourceCluster.bubbleCount;
                            // placeBubble raised the global bubble count, so it is lowered here,
                            // because the bubble only changed slots.
                            --BubbleBashCanvas.bubbleCount;
                        }
                    }

                    // Both slots take their current sizes as the new starting counts after the
                    // split.
                    sourceCluster.startCount = sourceCluster.bubbleCount;
                    newCluster.startCount = newCluster.bubbleCount;
                    // The new slot is moved by the source's current displacement from its base
                    // (posX - baseX, posY - baseY), so its motion continues from the source's.
                    BubbleBashCanvas.moveCluster(newIndex, sourceCluster.posX - sourceCluster.baseX, sourceCluster.posY - sourceCluster.baseY, 0, 0);
                }
            }
        }

        // Whether or not a split happened, the slot's remaining bubbles are flooded from its
        // current root. A slot without a root skips the removal below.
        Actor2 root;
        if ((root = cluster.root) != null) {
            Actor2.clearMarks();
            BubbleBashCanvas.markConnected(root, 0);
            marked = true;
        }

        if (marked) {
            int i = 0;
            int dropped = 0;

            // removeBubble takes the bubble out of the list, so the index only advances on kept bubbles
            while (i < cluster.bubbleCount) {
                Actor2 bubble;
                // Each bubble owned by this slot and lacking flag 32768 is removed. One with a
                // negative cooldown also scores 200 and counts toward the drop total used for the
                // bonus.
                if ((bubble = cluster.bubbles[i]).ownerIndex == index && (bubble.flags & 32768) == 0) {
                    if (bubble.cooldown < 0) {
                        BubbleBashCanvas.addScore(200, false);
                        ++BubbleBashCanvas.droppedCount;
                        ++dropped;
                    }

                    BubbleBashCanvas.removeBubble(bubble);
                    continue;
                }

                ++i;
            }

            awardBonusIfNeeded(dropped);
        }
    }

    /**
     * Unlocks achievement 5 once. It fires when secondary mode is on and a single release or
     * detach drops at least 15 bubbles. Dropping 15 sets the flag, shows the unlock and marks a
     * popup; a later drop of 20 does nothing, because the flag is already 1.
     */
    private static void awardBonusIfNeeded(int dropped) {
        if (Input.isSecondaryMode() && dropped >= 15 && BubbleBashCanvas.achievements[5] == 0) {
            BubbleBashCanvas.achievements[5] = 1;
            MathUtil.unlockAchievement(5);
            BubbleBashCanvas.popupShown = true;
        }
    }

    /**
     * Makes the slot's last attachment bubble the new root. The slot is centred on it, every
     * bubble is shifted by the same column amount, and the root and attachment flags are swapped.
     * It returns the index of the attachment actor that gets repositioned, or -1 if there is none.
     * cluster.root must be set.
     */
    public static final int reattachSlotBubble(int index) {
        int result = -1;
        Cluster cluster = BubbleBashCanvas.clusters[index];
        Actor2 attachment = null;

        for (int i = cluster.bubbleCount - 1; i >= 0; --i) {
            Actor2 bubble;
            if (((bubble = cluster.bubbles[i]).flags & 16) != 0) {
                attachment = bubble;
                break;
            }
        }

        if (attachment != null) {
            BubbleBashCanvas.setClusterPos(index, attachment.posX, attachment.posY);
            // Example: a root in column 0 and an attachment in column 2 give shift -2. The
            // attachment moves to column 0 and the old root to column -2.
            int shift = cluster.root.offsetX - attachment.offsetX;

            for (int i = cluster.bubbleCount - 1; i >= 0; --i) {
                cluster.bubbles[i].offsetX += shift;
            }

            // An attachment column that reaches 0 gets the shift once more, so with shift -2 a
            // column 2 ends at -2, the old root's new column. Its actor is placed that many
            // columns times 1179648 from the centre, shifted right by 16 into pixels.
            for (int i = 0; i < cluster.attachCount; ++i) {
                cluster.attachCols[i] += shift;
                if (cluster.attachCols[i] == 0) {
                    cluster.attachCols[i] += shift;
                    Actor.setPosition(cluster.attachActors[i], cluster.posX + cluster.attachCols[i] * 1179648 >> 16, cluster.posY >> 16);
                    result = i;
                }
            }

            // -16385 clears flag 16384 and -17 clears flag 16, so the old root and the attachment
            // swap roles.
            cluster.root.flags &= -16385;
            cluster.root.flags |= 16;
            attachment.flags |= 16384;
            attachment.flags &= -17;
            cluster.root = attachment;
        }

        return result;
    }

    /**
     * Draws slot extras for one layer. Layer 1 joins type-14 slots with lines. Layer 5 draws the
     * ropes of types 9 and 11. Every layer other than 5, layer 1 included, draws the type 1 and 6
     * ropes and the type 14 frame.
     */
    public static final void drawSlots(int layer) {
        Display2.graphics.setColor(0);
        if (layer == 1) {
            for (int i = 0; i < 10; ++i) {
                Cluster cluster;
                Cluster next;
                // Each active type-14 slot is joined by a line to the next slot index when that
                // slot is active, whatever its type. Slot 9 has no next slot.
                if ((cluster = BubbleBashCanvas.clusters[i]).active && cluster.type == 14
                        && (next = i + 1 < 10 ? BubbleBashCanvas.clusters[i + 1] : null) != null && next.active) {
                    Display2.drawLine(cluster.posX >> 16, cluster.posY >> 16, next.posX >> 16, next.posY >> 16);
                }
            }
        }

        for (int i = 0; i < 10; ++i) {
            Cluster cluster;
            if ((cluster = BubbleBashCanvas.clusters[i]).active) {
                if (layer == 5) {
                    if (cluster.type == 9) {
                        // The rope runs from the body actor's x at the ceiling down to the cluster
                        // centre. A second line one pixel to the right, in another colour, gives
                        // it thickness.
                        int anchorX = cluster.body.posX;
                        int x = cluster.posX >> 16;
                        int y = cluster.posY >> 16;
                        Display2.graphics.setColor(16746496);
                        Display2.drawLine(anchorX, BubbleBashCanvas.ceilingY, x, y);
                        Display2.graphics.setColor(11162880);
                        Display2.drawLine(anchorX + 1, BubbleBashCanvas.ceilingY, x + 1, y);
                    } else if (cluster.type == 11) {
                        int anchorX = cluster.body.posX;
                        int x = cluster.posX >> 16;
                        int y = cluster.posY >> 16;
                        // An overflow of zero or more gives a straight rope, and a negative
                        // overflow bends it into a curve.
                        if (cluster.overflow >= 0) {
                            Display2.graphics.setColor(43520);
                            Display2.drawLine(anchorX, BubbleBashCanvas.ceilingY, x, y);
                            Display2.graphics.setColor(30464);
                            Display2.drawLine(anchorX + 1, BubbleBashCanvas.ceilingY, x + 1, y);
                        } else {
                            // slack rope: quadratic curve drawn in five segments
                            int controlX = (anchorX + x >> 1) - cluster.overflow;
                            // The control point sits midway in y and is pushed sideways by
                            // -overflow. An anchor x of 100, a cluster x of 140 and an overflow of
                            // -12 give a controlX of 132.
                            int controlY = BubbleBashCanvas.ceilingY + y >> 1;
                            int startY = BubbleBashCanvas.ceilingY;
                            int prevX = anchorX;
                            int prevY = startY;

                            // t runs fixedOne/5, 2/5 and so on up to fixedOne. quadCurvePoint
                            // leaves each point in curveX and curveY, and the line runs there from
                            // the previous point.
                            for (int step = 1; step <= 5; ++step) {
                                Display2.quadCurvePoint(anchorX, startY, controlX, controlY, x, y, step * Display2.fixedOne / 5);
                                Display2.graphics.setColor(43520);
                                Display2.drawLine(prevX, prevY, Display2.curveX, Display2.curveY);
                                Display2.graphics.setColor(30464);
                                Display2.drawLine(prevX + 1, prevY, Display2.curveX + 1, Display2.curveY);
                                prevX = Display2.curveX;
                                prevY = Display2.curveY;
                            }
                        }
                    }
                } else if (cluster.type == 1) {
                    Sprite sprite;
                    (sprite = BubbleBashCanvas.sprites[25]).getFrameRect(0, 0, BubbleBashCanvas.bounds, 0);
                    // bounds from getFrameRect is shifted by ceilingY, and bounds[1] + bounds[3]
                    // becomes the rope's top end, with its lower end above the cluster.
                    BubbleBashCanvas.bounds[1] += BubbleBashCanvas.ceilingY;
                    BubbleBashCanvas.drawRope(sprite, 3, cluster.posX >> 16, BubbleBashCanvas.bounds[1] + BubbleBashCanvas.bounds[3], (cluster.posY >> 16) - 9 - sprite.frameHeight(4), cluster.posY >> 16);
                    // Only the lower-indexed slot of a type-1 pair draws the link to its partner,
                    // so each pair's link is drawn once.
                    if (i < cluster.partner) {
                        Cluster partner = BubbleBashCanvas.clusters[cluster.partner];
                        BubbleBashCanvas.drawRopeTo(sprite, 2, cluster.posX >> 16, BubbleBashCanvas.bounds[1], partner.posX >> 16, partner.posY >> 16);
                    }
                } else if (cluster.type == 6) {
                    Sprite sprite;
                    // A type 6 rope starts at y 0 and ends above the cluster by 9 plus the height
                    // of frame 4.
                    BubbleBashCanvas.drawRope(sprite = BubbleBashCanvas.sprites[25], 3, cluster.posX >> 16, 0, (cluster.posY >> 16) - 9 - sprite.frameHeight(4), 0);
                } else if (cluster.type == 14) {
                    Actor2.sprite.drawFrame(Display2.graphics, 62, cluster.posX >> 16, cluster.posY >> 16, 0, 0, 0);
                }
            }
        }
    }

    /**
     * Reacts to two slots touching. If the first is type 9, spin is exchanged only when the spins
     * carry the slots toward each other; otherwise nothing changes. For any other first type, both
     * slots are pushed along (dx, dy) in opposite directions. The second slot's type is not
     * checked in either case.
     */
    public static final void resolveClusterCollision(int first, int second, int dx, int dy) {
        Cluster firstCluster = BubbleBashCanvas.clusters[first];
        Cluster secondCluster = BubbleBashCanvas.clusters[second];
        if (firstCluster.type == 9) {
            short firstCount = firstCluster.bubbleCount;
            short secondCount = secondCluster.bubbleCount;
            int relativeSpin;
            // A negative relative spin with the first slot on the left, or a positive one with it
            // on the right, counts as approaching. Spins of 100 and 300 give -200, so the exchange
            // runs only if the first slot's x is smaller.
            if ((relativeSpin = firstCluster.spinRate - secondCluster.spinRate) < 0 && firstCluster.posX < secondCluster.posX
                    || relativeSpin > 0 && firstCluster.posX > secondCluster.posX) {
                // exchange spin weighted by the bubble counts of both clusters
                int impulse = Display2.fixedDiv(-Display2.fixedMul(Display2.fixedOne << 1, relativeSpin), Display2.fixedOne / firstCount + Display2.fixedOne / secondCount);
                // The impulse is divided by each bubble count, so the slot with fewer bubbles
                // changes spin more. Both counts must be non-zero for these divisions.
                // clampClusterMotion then keeps both results in range.
                firstCluster.spinRate += impulse / firstCount;
                secondCluster.spinRate -= impulse / secondCount;
                BubbleBashCanvas.clampClusterMotion(firstCluster);
                BubbleBashCanvas.clampClusterMotion(secondCluster);
                return;
            }
        } else {
            pushCluster(first, dx, dy);
            pushCluster(second, -dx, -dy);
        }
    }

    /**
     * Applies one slot's share of a collision. The effect depends on type: type 0 is moved, type 1
     * and its partner lose their vertical offset, and types 4 and 6 are frozen for the next
     * physics update. Other types are unchanged.
     */
    private static void pushCluster(int index, int dx, int dy) {
        Cluster cluster;
        if ((cluster = BubbleBashCanvas.clusters[index]).type == 0) {
            int angle;
            // atan2 gives the direction of (dx, dy), and the sine of that angle plus 256 is used
            // as its cosine.
            int sin = BubbleBashCanvas.sin(angle = BubbleBashCanvas.atan2(dy, dx));
            int cos = BubbleBashCanvas.sin(angle + 256);
            int pushX;
            int pushY;
            // A slot that had attachments but now has none is pushed four times as far (shift left
            // by 3 instead of 1) and starts spinning at +128 or -128, matching the sign of pushX;
            // for pushX > 0, (1 << 8) >> 1 gives 128.
            if (cluster.attachCount == 0 && cluster.hasAttachments) {
                pushX = cos << 3;
                pushY = sin << 3;
                cluster.spinRate = (pushX > 0 ? 1 : -1) << 8 >> 1;
            } else {
                pushX = cos << 1;
                pushY = sin << 1;
            }

            // The offsets are zeroed, and the slot is moved to its current displacement from base
            // minus the push, so the push is applied from where the slot is now.
            cluster.offsetX = 0;
            cluster.offsetY = 0;
            BubbleBashCanvas.moveCluster(index, cluster.posX - cluster.baseX - pushX, cluster.posY - cluster.baseY - pushY, 0, 0);
            return;
        }

        if (cluster.type == 1) {
            // For the slot and its partner, the current vertical offset is removed from posY and
            // baseY is reset there, so offsetY starts again from 0 at that height.
            cluster.posY -= cluster.offsetY;
            cluster.baseY = cluster.posY;
            cluster.offsetY = 0;
            Cluster partner = BubbleBashCanvas.clusters[cluster.partner];
            partner.posY -= partner.offsetY;
            partner.baseY = partner.posY;
            partner.offsetY = 0;
            return;
        }

        if (cluster.type == 4) {
            cluster.frozen = true;
            return;
        }

        if (cluster.type == 6) {
            cluster.frozen = true;
        }
    }

    /**
     * Parses the stored boss bunches from readPos onward. The block is a signed bunch count, then
     * for each bunch an unsigned size and, per bubble, signed column, row and colour bytes plus an
     * unsigned flag byte. readEndlessData calls this first and then continues from where it stops.
     */
    public static final void readBossBunches(byte[] data) {
        try {
            BubbleBashCanvas.bunchCount = BubbleBashCanvas.readByte(data);
            new StringBuffer().append("m_bossRootNumStoredBunches ").append(BubbleBashCanvas.bunchCount);
            BubbleBashCanvas.bunchColorMask = 0;

            for (int bunch = 0; bunch < BubbleBashCanvas.bunchCount; ++bunch) {
                int size = BubbleBashCanvas.readUnsignedByte(data);
                BubbleBashCanvas.bunchSizes[bunch] = size;
                new StringBuffer().append("numBubblesInBunch ").append(size);

                for (int i = 0; i < size; ++i) {
                    BubbleBashCanvas.bunchCols[bunch][i] = BubbleBashCanvas.readByte(data);
                    new StringBuffer().append("m_bossStoredBunchesI ").append(BubbleBashCanvas.bunchCols[bunch][i]);
                    BubbleBashCanvas.bunchRows[bunch][i] = BubbleBashCanvas.readByte(data);
                    new StringBuffer().append("m_bossStoredBunchesJ ").append(BubbleBashCanvas.bunchRows[bunch][i]);
                    BubbleBashCanvas.bunchColors[bunch][i] = BubbleBashCanvas.readByte(data);
                    new StringBuffer().append("m_bossStoredBunchesColor ").append(BubbleBashCanvas.bunchColors[bunch][i]);
                    BubbleBashCanvas.bunchFlags[bunch][i] = BubbleBashCanvas.readUnsignedByte(data);
                    new StringBuffer().append("m_bossStoredBunchesFlags ").append(BubbleBashCanvas.bunchFlags[bunch][i]);
                    // bunchColorMask gets one bit per colour used; colours 0, 2 and 2 give a mask
                    // of 5.
                    BubbleBashCanvas.bunchColorMask |= 1 << BubbleBashCanvas.bunchColors[bunch][i];
                }
            }
        } catch (Exception e) {
            // An exception ends parsing and keeps what was read so far, so bunchCount may exceed
            // the bunches that were fully filled in.
            e.printStackTrace();
        }
    }

    /**
     * Builds slot index from stored bunch number bunch, centred at (x, y) in 16.16. initCluster
     * runs with the given type, then each stored bubble is taken from the actor pool and placed at
     * its stored cell. A behavior of -1 leaves drawKind and the start markers alone.
     */
    public static final void spawnBossBunches(int bunch, int index, int x, int y, int type, int behavior) {
        int size = BubbleBashCanvas.bunchSizes[bunch];
        BubbleBashCanvas.initCluster(index, type, -1, 0, 0, 0, 0);
        BubbleBashCanvas.setClusterPos(index, x, y);

        for (int i = 0; i < size; ++i) {
            Actor2 bubble = Actor2.obtainActor();
            // Only the first bubble gets flag 16384 and a position before placement, which makes
            // it the root whatever its stored cell. The others are placed by cell alone.
            if (i == 0) {
                bubble.flags |= 16384;
                bubble.posX = x;
                bubble.posY = y;
            }

            byte col = BubbleBashCanvas.bunchCols[bunch][i];
            byte row = BubbleBashCanvas.bunchRows[bunch][i];
            bubble.kind = BubbleBashCanvas.bunchColors[bunch][i];
            // Stored flags are ORed onto whatever the pooled actor already has, and flag 4194304
            // is added after placement, before the position is saved as previous.
            bubble.flags |= BubbleBashCanvas.bunchFlags[bunch][i];
            placeBubble(bubble, index, col, row);
            bubble.flags |= 4194304;
            bubble.saveAsPrevious();
            bubble.updateGridCell();
            if (behavior != -1) {
                bubble.drawKind = behavior;
                // Markers start in reverse order with a delay of (size - i - 1) << 1. For four
                // bubbles that is 6, 4, 2 and 0, so the last bubble's marker starts first.
                bubble.startMarker(size - i - 1 << 1);
            }
        }

        // placeBubble raised addedCount and totalAdded for each bubble, so both are zeroed after
        // the spawn, and startCount records the spawned size.
        BubbleBashCanvas.resetCluster(index);
        Cluster cluster = BubbleBashCanvas.clusters[index];
        cluster.startCount = cluster.bubbleCount;
        cluster.addedCount = 0;
        cluster.totalAdded = 0;
    }

    /**
     * Runs one frame of the AI cursor state machine held in aiState and changed through
     * GameLogic.setState. States 0 to 4 choose a free cell and walk the cursor there to fire a
     * shot. State 5 flies the cursor to a new target in substeps. 1001 is entered when event 68 is
     * pending or the AI stops running.
     */
    public static final void updateAiCursor() {
        if (BubbleBashCanvas.cursorBlink) {
            // (currentTimeMillis & 256) flips every 256 ms, so a blinking cursor alternates frame
            // sets 1 and 0 on that period.
            Actor.setFrameSet(BubbleBashCanvas.cursorActor, (System.currentTimeMillis() & 256L) != 0L ? 1 : 0);
        } else {
            Actor.setFrameSet(BubbleBashCanvas.cursorActor, 0);
        }

        if (BubbleBashCanvas.isEventPending(68)) {
            GameLogic.setState(1001);
        }

        // If no bubble lies under the cursor cell, any state other than 5 and 1001 switches to 5,
        // which picks a new target.
        if (BubbleBashCanvas.bubbleAt(BubbleBashCanvas.aiCluster, BubbleBashCanvas.aiCol, BubbleBashCanvas.aiRow) == null && BubbleBashCanvas.aiState != 5 && BubbleBashCanvas.aiState != 1001) {
            GameLogic.setState(5);
        }

        switch (BubbleBashCanvas.aiState) {
            case 0: {
                GameLogic.moveAiCursor(true);
                Cluster cluster;
                int clusterX = (cluster = BubbleBashCanvas.clusters[BubbleBashCanvas.aiCluster]).posX >> 16;
                int clusterY = cluster.posY >> 16;
                int maxSide = Math.max(Display2.screenWidth, Display2.screenHeight);
                int bestDistance = maxSide * maxSide;
                int bestCol = 0;
                int bestRow = 0;
                int bestY = 0;

                // pick the free, supported cell nearest to the cluster, preferring higher cells on near ties
                for (int col = 0; col < BubbleBashCanvas.gridLayout.length; ++col) {
                    for (int row = 0; row < BubbleBashCanvas.gridLayout[col].length; ++row) {
                        int cell = BubbleBashCanvas.gridLayout[col][row];
                        // A cell qualifies if gridLayout is not -1 there, the slot has no bubble
                        // in it, and findNearestNeighbour finds a bubble beside it. Layout indexes
                        // become slot offsets by subtracting gridColOffset and gridRowOffset.
                        if (BubbleBashCanvas.bubbleAt(BubbleBashCanvas.aiCluster, col - BubbleBashCanvas.gridColOffset, row - BubbleBashCanvas.gridRowOffset) == null && cell != -1
                                && GameLogic.findNearestNeighbour(BubbleBashCanvas.aiCluster, col - BubbleBashCanvas.gridColOffset, row - BubbleBashCanvas.gridRowOffset) != null) {
                            Actor2.computeScreenPos(BubbleBashCanvas.aiCluster, col - BubbleBashCanvas.gridColOffset, row - BubbleBashCanvas.gridRowOffset, true, true);
                            int cellX = Actor2.scratchX >> 16;
                            int cellY = Actor2.scratchY >> 16;
                            int distance;
                            // A cell wins if its squared distance is more than 1156 below the best
                            // so far, or within 1156 above the best and higher on screen. With a
                            // best of 5000 at y 80, a cell at 5500 and y 60 replaces it, while one
                            // at 6200 does not.
                            if ((distance = Math.abs(MathUtil.distanceSquared(cellX, cellY, clusterX, clusterY))) < bestDistance - 1156
                                    || distance < bestDistance + 1156 && cellY < bestY) {
                                bestDistance = distance;
                                bestCol = col - BubbleBashCanvas.gridColOffset;
                                bestRow = row - BubbleBashCanvas.gridRowOffset;
                                bestY = cellY;
                            }
                        }
                    }
                }

                BubbleBashCanvas.aiBestCol = bestCol;
                BubbleBashCanvas.aiBestRow = bestRow;
                // (0, 0) is also what remains when no cell qualified, so that case goes to state 1
                // as well.
                if (BubbleBashCanvas.aiBestCol == 0 && BubbleBashCanvas.aiBestRow == 0) {
                    GameLogic.setState(1);
                    return;
                }

                // The cursor heads for the chosen cell only while nothing is moving or falling:
                // state 4 walks it there and then resumes state 2.
                if (!Actor2.anyMoving && !Actor2.anyFalling) {
                    GameLogic.setState(4);
                    BubbleBashCanvas.aiReturnState = 2;
                    return;
                }
                break;
            }
            // State 1 walks the cursor until it reaches aiTargetCol and aiTargetRow, then
            // re-evaluates in state 0. If anything starts falling, state 4 takes over and returns
            // to 0.
            case 1:
                GameLogic.moveAiCursor(true);
                if (BubbleBashCanvas.aiCol == BubbleBashCanvas.aiTargetCol && BubbleBashCanvas.aiRow == BubbleBashCanvas.aiTargetRow) {
                    GameLogic.setState(0);
                    return;
                }

                if (Actor2.anyFalling) {
                    GameLogic.setState(4);
                    BubbleBashCanvas.aiReturnState = 0;
                    return;
                }
                break;
            // State 2 walks toward the chosen cell. Falling bubbles send it back to 0 to choose
            // again, and arrival moves on to the firing delay of state 3.
            case 2:
                GameLogic.moveAiCursor(true);
                if (Actor2.anyFalling) {
                    GameLogic.setState(0);
                    return;
                }

                if (BubbleBashCanvas.aiCol == BubbleBashCanvas.aiTargetCol && BubbleBashCanvas.aiRow == BubbleBashCanvas.aiTargetRow) {
                    GameLogic.setState(3);
                    return;
                }
                break;
            case 3:
                GameLogic.moveAiCursor(true);
                // State 3 waits until aiTimer has gathered 500 ms of frame time before it fires.
                if ((BubbleBashCanvas.aiTimer += Display2.frameDelta) >= 500) {
                    BubbleBashCanvas.resetAim();
                    // The shot colour comes from pickColorAt for the cell one step in aiShotDir
                    // from the target. A negative result skips the shot, but the state still
                    // returns to 0.
                    int col = BubbleBashCanvas.aiTargetCol + Actor2.dirOffsetX[BubbleBashCanvas.aiShotDir];
                    int color;
                    if ((color = BubbleBashCanvas.pickColorAt(col, BubbleBashCanvas.aiTargetRow + Actor2.dirOffsetY[BubbleBashCanvas.aiShotDir])) >= 0) {
                        Actor2 shot;
                        (shot = Actor2.obtainActor()).kind = color;
                        moveBubbleToSlot(shot, BubbleBashCanvas.bubbleAt(BubbleBashCanvas.aiCluster, BubbleBashCanvas.aiTargetCol, BubbleBashCanvas.aiTargetRow), BubbleBashCanvas.aiShotDir);
                        BubbleBashCanvas.playSound(31);
                    }

                    GameLogic.setState(0);
                    return;
                }
                break;
            case 4:
                GameLogic.moveAiCursor(true);
                if (BubbleBashCanvas.aiCol == BubbleBashCanvas.aiTargetCol && BubbleBashCanvas.aiRow == BubbleBashCanvas.aiTargetRow) {
                    GameLogic.setState(BubbleBashCanvas.aiReturnState);
                    return;
                }
                break;
            case 5:
                switch (BubbleBashCanvas.aiStep) {
                    case 0:
                        // Substep 0 waits for the board to settle, then starts cursor animation 9,
                        // resets the timer and progress, and lets selectNearestTarget fill
                        // aiDestCol and aiDestRow.
                        if (!Actor2.anyMoving && !Actor2.anyFalling) {
                            BubbleBashCanvas.aiStep = 1;
                            Actor.startAnim(BubbleBashCanvas.cursorActor, 9, 20);
                            BubbleBashCanvas.aiTimer = 0;
                            GameLogic.selectNearestTarget();
                            BubbleBashCanvas.aiProgress = 0;
                            return;
                        }
                        break;
                    case 1:
                        if (BubbleBashCanvas.isAiRunning()) {
                            Actor2 target;
                            // The destination cell must hold a bubble here, because its screenY is
                            // read directly. The cursor moves down until it reaches that y.
                            int targetY = (target = BubbleBashCanvas.bubbleAt(BubbleBashCanvas.aiCluster, BubbleBashCanvas.aiDestCol, BubbleBashCanvas.aiDestRow)).screenY;
                            int cursorY;
                            if ((cursorY = Actor.getPosY(BubbleBashCanvas.cursorActor)) >= targetY) {
                                BubbleBashCanvas.aiStep = 2;
                                return;
                            }

                            // The cursor drops at a rate of 17920/1024 units per millisecond
                            // before toInt.
                            int newY = cursorY + Display2.toInt(17920 * Display2.frameDelta >> 10);
                            int cursorX = Actor.getPosX(BubbleBashCanvas.cursorActor);
                            Actor.setPosition(BubbleBashCanvas.cursorActor, cursorX, newY);
                            if (newY >= targetY) {
                                BubbleBashCanvas.aiStep = 2;
                                return;
                            }
                            break;
                        }

                        GameLogic.setState(1001);
                        return;
                    case 2:
                        if (BubbleBashCanvas.isAiRunning()) {
                            // Each step adds frameDelta to a fixed-point progress. Once it passes
                            // fixedOne, the approach angle and radius are latched for the orbit.
                            if ((BubbleBashCanvas.aiProgress += 1024 * Display2.frameDelta >> 10) > Display2.fixedOne) {
                                BubbleBashCanvas.aiStep = 3;
                                BubbleBashCanvas.aiProgress = 0;
                                Actor2 target;
                                // aiAngle maps angleOf's result from 0..fixedOne onto 0..360 and
                                // subtracts 180. Negative values wrap by adding 360, so a mapped
                                // 90 becomes -90 and then 270.
                                if ((BubbleBashCanvas.aiAngle = MathUtil.lerp(0, 360,
                                        Display2.angleOf((target = BubbleBashCanvas.bubbleAt(BubbleBashCanvas.aiCluster, BubbleBashCanvas.aiDestCol, BubbleBashCanvas.aiDestRow)).screenX - Actor.getPosX(BubbleBashCanvas.cursorActor), target.screenY - Actor.getPosY(BubbleBashCanvas.cursorActor)),
                                        Display2.fixedOne) - 180) < 0) {
                                    BubbleBashCanvas.aiAngle += 360;
                                }

                                // The radius is the straight-line pixel distance from the cursor
                                // to the target when the orbit starts.
                                BubbleBashCanvas.aiRadius = Display2.sqrt(Math.abs(MathUtil.distanceSquared(Actor.getPosX(BubbleBashCanvas.cursorActor), Actor.getPosY(BubbleBashCanvas.cursorActor), target.screenX, target.screenY)));
                                return;
                            }
                            break;
                        }

                        GameLogic.setState(1001);
                        return;
                    case 3:
                        if (BubbleBashCanvas.isAiRunning()) {
                            // Progress grows by frameDelta/4 per frame, so passing 2*fixedOne
                            // takes 8*fixedOne ms of frame time. Over that span the angle eases
                            // toward 90 and the radius grows by 40.
                            BubbleBashCanvas.aiProgress += 256 * Display2.frameDelta >> 10;
                            Actor2 target = BubbleBashCanvas.bubbleAt(BubbleBashCanvas.aiCluster, BubbleBashCanvas.aiDestCol, BubbleBashCanvas.aiDestRow);
                            // aiTimer gains fixedOne*frameDelta >> 10 per frame and drives a
                            // sinDeg wobble added to the angle, scaled by 10/fixedOne.
                            int timer = BubbleBashCanvas.aiTimer + (Display2.fixedOne * Display2.frameDelta >> 10);
                            BubbleBashCanvas.aiTimer = timer;
                            int phase = timer * Display2.fullCircle / 360;
                            int wobble = Display2.sinDeg(Display2.quarterCircle - phase);
                            int angle = MathUtil.lerp(BubbleBashCanvas.aiAngle, 90, BubbleBashCanvas.aiProgress, Display2.fixedOne) + wobble * 10 / Display2.fixedOne;
                            int radius = MathUtil.lerp(BubbleBashCanvas.aiRadius, BubbleBashCanvas.aiRadius + 40, BubbleBashCanvas.aiProgress, Display2.fixedOne);
                            int x = MathUtil.polarX(target.screenX, radius, angle);
                            int y = MathUtil.polarY(target.screenY, radius, angle);
                            Actor.setPosition(BubbleBashCanvas.cursorActor, x, y);
                            if (BubbleBashCanvas.aiProgress > Display2.fixedOne << 1) {
                                // The orbit's end values are stored so that substep 4 starts
                                // exactly where substep 3 finished: angle 90 and the enlarged
                                // radius.
                                BubbleBashCanvas.aiAngle = 90;
                                BubbleBashCanvas.aiRadius += 40;
                                BubbleBashCanvas.aiStep = 4;
                                BubbleBashCanvas.aiProgress = 0;
                                return;
                            }
                            break;
                        }

                        GameLogic.setState(1001);
                        return;
                    case 4:
                        if (BubbleBashCanvas.isAiRunning()) {
                            // Progress grows by frameDelta/8 here, so passing fixedOne takes
                            // 8*fixedOne ms. The radius shrinks to 0 at angle 90 plus the wobble,
                            // which brings the cursor onto the target.
                            BubbleBashCanvas.aiProgress += 128 * Display2.frameDelta >> 10;
                            Actor2 target = BubbleBashCanvas.bubbleAt(BubbleBashCanvas.aiCluster, BubbleBashCanvas.aiDestCol, BubbleBashCanvas.aiDestRow);
                            int timer = BubbleBashCanvas.aiTimer + (Display2.fixedOne * Display2.frameDelta >> 10);
                            BubbleBashCanvas.aiTimer = timer;
                            int phase = timer * Display2.fullCircle / 360;
                            int wobble = Display2.sinDeg(Display2.quarterCircle - phase);
                            int angle = BubbleBashCanvas.aiAngle + wobble * 10 / Display2.fixedOne;
                            int radius = MathUtil.lerp(BubbleBashCanvas.aiRadius, 0, BubbleBashCanvas.aiProgress, Display2.fixedOne);
                            int x = MathUtil.polarX(target.screenX, radius, angle);
                            int y = MathUtil.polarY(target.screenY, radius, angle);
                            Actor.setPosition(BubbleBashCanvas.cursorActor, x, y);
                            if (BubbleBashCanvas.aiProgress > Display2.fixedOne) {
                                // On arrival, the destination becomes the cursor cell, and state 0
                                // picks the next placement from there.
                                BubbleBashCanvas.aiCol = BubbleBashCanvas.aiDestCol;
                                BubbleBashCanvas.aiRow = BubbleBashCanvas.aiDestRow;
                                GameLogic.setState(0);
                                return;
                            }
                            break;
                        }

                        GameLogic.setState(1001);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Parses the flyer setup from readPos onward: path points, paths of (node, duration) pairs,
     * the flyer count, the move count and the flyer schedule. It then resets every flyer and shows
     * the move count.
     */
    public static final void readPathData(byte[] data) {
        try {
            BubbleBashCanvas.pathPointCount = BubbleBashCanvas.readUnsignedByte(data);

            for (int i = 0; i < BubbleBashCanvas.pathPointCount; ++i) {
                // Coordinates are stored in 1/1024ths of the screen and scaled here; x 512 on a
                // 240-pixel-wide screen becomes 120.
                BubbleBashCanvas.pathPointX[i] = BubbleBashCanvas.readShort(data);
                BubbleBashCanvas.pathPointX[i] = BubbleBashCanvas.pathPointX[i] * Display2.screenWidth >> 10;
                BubbleBashCanvas.pathPointY[i] = BubbleBashCanvas.readShort(data);
                BubbleBashCanvas.pathPointY[i] = BubbleBashCanvas.pathPointY[i] * Display2.screenHeight >> 10;
            }

            BubbleBashCanvas.pathCount = BubbleBashCanvas.readUnsignedByte(data);

            for (int i = 0; i < BubbleBashCanvas.pathCount; ++i) {
                // Each path is an unsigned length followed by that many pairs of node byte and
                // duration short. Nodes index pathPointX and pathPointY, and durations are
                // compared with accumulated frame time in updateFlyers.
                BubbleBashCanvas.pathLengths[i] = (byte) BubbleBashCanvas.readUnsignedByte(data);

                for (int j = 0; j < BubbleBashCanvas.pathLengths[i]; ++j) {
                    BubbleBashCanvas.pathNodes[i][j] = BubbleBashCanvas.readByte(data);
                    BubbleBashCanvas.pathDurations[i][j] = BubbleBashCanvas.readShort(data);
                }
            }

            // The lines after the catch are outside the try block, so they still run if reading fails
            // partway.
            BubbleBashCanvas.flyerCount = BubbleBashCanvas.readByte(data);
            BubbleBashCanvas.movesLeft = BubbleBashCanvas.movesTotal = BubbleBashCanvas.readByte(data);
            // The schedule holds pairs of path and cargo, which updateFlyers reads two at a time.
            BubbleBashCanvas.flyerQueueLength = BubbleBashCanvas.readUnsignedByte(data);

            for (int i = 0; i < BubbleBashCanvas.flyerQueueLength; ++i) {
                BubbleBashCanvas.flyerQueue[i] = BubbleBashCanvas.readByte(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Every flyer's path is set to -1, so updateFlyers takes a fresh schedule entry for each
        // one on its next call, starting from position 0.
        for (int i = 0; i < BubbleBashCanvas.flyerCount; ++i) {
            BubbleBashCanvas.flyerPath[i] = -1;
        }

        BubbleBashCanvas.flyerQueuePos = 0;
        BubbleBashCanvas.shownMoves = BubbleBashCanvas.movesLeft;
        BubbleBashCanvas.setMoves(BubbleBashCanvas.movesLeft);
    }

    /**
     * Moves each flyer along its path while flyersActive is non-zero. A flyer with no path takes
     * the next (path, cargo) pair from the schedule, then either follows its current segment in a
     * straight line or, if escaping, flies off sideways. The cargo actor is kept on the flyer and
     * hidden when cargo is negative.
     */
    public static final void updateFlyers() {
        if (BubbleBashCanvas.flyersActive != 0) {
            for (int i = 0; i < BubbleBashCanvas.flyerCount; ++i) {
                if (BubbleBashCanvas.flyerPath[i] < 0) {
                    // take the next path and cargo from the schedule
                    BubbleBashCanvas.flyerPath[i] = BubbleBashCanvas.flyerQueue[BubbleBashCanvas.flyerQueuePos++];
                    BubbleBashCanvas.flyerCargo[i] = BubbleBashCanvas.flyerQueue[BubbleBashCanvas.flyerQueuePos++];
                    if (BubbleBashCanvas.flyerCargo[i] >= 0) {
                        Actor.startAnim(BubbleBashCanvas.cargoActors[i], BubbleBashCanvas.flyerCargo[i], 20);
                    }

                    // The position wraps after both reads; with a length of 6 and a position of 4,
                    // the reads take 4 and 5 and the position becomes 0.
                    BubbleBashCanvas.flyerQueuePos %= BubbleBashCanvas.flyerQueueLength;
                    BubbleBashCanvas.flyerSegment[i] = 0;
                    BubbleBashCanvas.flyerStep[i] = 1;
                    BubbleBashCanvas.flyerEscaping[i] = false;
                    // flyersLaunched counts new flights only until the level has ended.
                    if (!BubbleBashCanvas.levelEnded) {
                        ++BubbleBashCanvas.flyersLaunched;
                    }
                }

                byte[] path = BubbleBashCanvas.pathNodes[BubbleBashCanvas.flyerPath[i]];
                int from = path[BubbleBashCanvas.flyerSegment[i]];
                // The modulo makes the last segment end at the path's first node; for a 3-node
                // path, segment 2 runs from node 2 to node 0.
                int to = path[(BubbleBashCanvas.flyerSegment[i] + 1) % BubbleBashCanvas.pathLengths[BubbleBashCanvas.flyerPath[i]]];
                int duration = BubbleBashCanvas.pathDurations[BubbleBashCanvas.flyerPath[i]][BubbleBashCanvas.flyerSegment[i]];
                // The facing follows the segment: animation 1 when the end point lies to the right
                // of the start, otherwise 0.
                BubbleBashCanvas.flyerRight[i] = BubbleBashCanvas.pathPointX[from] < BubbleBashCanvas.pathPointX[to];
                Actor.switchAnimation(BubbleBashCanvas.flyerActors[i], BubbleBashCanvas.flyerRight[i] ? 1 : 0, 30);
                if (BubbleBashCanvas.flyerEscaping[i]) {
                    // An escaping flyer leaves its path and moves 200 px/s sideways and 60 px/s
                    // upward until its x leaves 0..screenWidth. A 50 ms frame moves it 10 px and 3
                    // px.
                    BubbleBashCanvas.flyerX[i] += (BubbleBashCanvas.flyerRight[i] ? 200 : -200) * Display2.frameDelta / 1000;
                    BubbleBashCanvas.flyerY[i] -= 60 * Display2.frameDelta / 1000;
                    if (BubbleBashCanvas.flyerX[i] < 0 || BubbleBashCanvas.flyerX[i] > Display2.screenWidth) {
                        BubbleBashCanvas.flyerPath[i] = -1;
                    }
                } else {
                    if (duration > 0) {
                        // Linear interpolation by elapsed time: going from x 100 to 200 over 400
                        // ms with flyerStep at 100 gives 125. A zero duration keeps the previous
                        // position.
                        BubbleBashCanvas.flyerX[i] = BubbleBashCanvas.pathPointX[from] + (BubbleBashCanvas.pathPointX[to] - BubbleBashCanvas.pathPointX[from]) * BubbleBashCanvas.flyerStep[i] / duration;
                        BubbleBashCanvas.flyerY[i] = BubbleBashCanvas.pathPointY[from] + (BubbleBashCanvas.pathPointY[to] - BubbleBashCanvas.pathPointY[from]) * BubbleBashCanvas.flyerStep[i] / duration;
                    }

                    BubbleBashCanvas.flyerStep[i] += Display2.frameDelta;
                    // flyerStep restarts at 1 on each segment, and leftover time is not carried
                    // over. After the last segment the flyer takes a new schedule entry on the
                    // next call.
                    if (BubbleBashCanvas.flyerStep[i] > duration) {
                        ++BubbleBashCanvas.flyerSegment[i];
                        BubbleBashCanvas.flyerStep[i] = 1;
                        if (BubbleBashCanvas.flyerSegment[i] >= BubbleBashCanvas.pathLengths[BubbleBashCanvas.flyerPath[i]]) {
                            BubbleBashCanvas.flyerPath[i] = -1;
                        }
                    }
                }

                Actor.setPosition(BubbleBashCanvas.flyerActors[i], BubbleBashCanvas.flyerX[i], BubbleBashCanvas.flyerY[i]);
                Actor.setPosition(BubbleBashCanvas.cargoActors[i], BubbleBashCanvas.flyerX[i], BubbleBashCanvas.flyerY[i]);
                Actor.setVisible(BubbleBashCanvas.cargoActors[i], BubbleBashCanvas.flyerCargo[i] >= 0);
            }
        }
    }

    /**
     * Chooses the type of the next bubble to fire. When no preset colours are pending and the
     * powerup roll succeeds, it returns a powerup colour; otherwise it returns a preset, a
     * majority colour or a random basic type. powerupChance rises by a step each call and falls
     * back to its base after a powerup.
     */
    public static final int pickPowerupType() {
        int mask;
        // If Actor2.typeMask is empty, or in gameMode 4, all seven basic types 0..6 are allowed
        // through mask 127.
        if ((mask = Actor2.typeMask) == 0 || BubbleBashCanvas.gameMode == 4) {
            mask = 127;
        }

        new StringBuffer().append("m_gunPowerupProba_currentval ").append(BubbleBashCanvas.powerupChance);
        int type;
        // A powerup is rolled only while no preset colours are pending. A chance of 30 wins when
        // randomInt(100) returns less than 30.
        if (BubbleBashCanvas.presetCount == 0 && BubbleBashCanvas.powerupChance > BubbleBashCanvas.randomInt(100)) {
            if (BubbleBashCanvas.gameMode == 2) {
                int powerups;
                // gameMode 2 picks among the bits set in powerupMasks[difficulty]. The +1 turns
                // the random draw into a 1-based rank, and nthBit turns that rank into a bit index
                // for powerupColors.
                int pick = BubbleBashCanvas.randomInt(BubbleBashCanvas.bitCount(powerups = BubbleBashCanvas.powerupMasks[BubbleBashCanvas.difficulty])) + 1;
                int bit = BubbleBashCanvas.nthBit(powerups, pick);
                type = BubbleBashCanvas.powerupColors[bit];
            } else {
                int totalWeight = 0;

                for (int i = 0; i < 22; ++i) {
                    totalWeight += BubbleBashCanvas.powerupWeights[i];
                }

                if (totalWeight > 0) {
                    int roll = BubbleBashCanvas.randomInt(totalWeight);
                    int sum = 0;
                    int i = 0;

                    // Weights are added until the running sum reaches the roll. With weights 3 and
                    // 5 and a roll of 5, the first sum 3 is passed, the sum becomes 8, i ends at
                    // 2, and powerupColors[1] is chosen.
                    do {
                        sum += BubbleBashCanvas.powerupWeights[i];
                        ++i;
                    } while (roll > sum && i <= 22);

                    type = BubbleBashCanvas.powerupColors[i - 1];
                } else {
                    type = BubbleBashCanvas.fallbackPowerup();
                }
            }

            // After a powerup the chance returns to powerupChanceBase. Because presetCount is 0 on
            // this path, the step below still applies, so the next call sees base plus step.
            BubbleBashCanvas.powerupChance = BubbleBashCanvas.powerupChanceBase;
        } else {
            type = -1;
            int preferred;
            // In gameMode 6, when randRange(0, 2) returns 0, the group that findMajorityGroup
            // finds in colorUsage is used, unless it returns -1.
            if (BubbleBashCanvas.gameMode == 6 && Display2.randRange(0, 2) == 0 && (preferred = GameLogic.findMajorityGroup(BubbleBashCanvas.colorUsage)) != -1) {
                type = preferred;
            }

            if (type == -1) {
                if (BubbleBashCanvas.presetCount <= 0) {
                    int tries = 0;

                    // Random types are redrawn until one is allowed by the mask, up to 20 draws.
                    // If all 20 miss, the last draw is returned anyway.
                    do {
                        type = BubbleBashCanvas.randomInt(7);
                        ++tries;
                    } while ((1 << type & mask) == 0 && tries < 20);
                } else {
                    // Preset colours are taken from the end of presetColors backward. When they
                    // run out and presetRepeats is -1 or positive, the count refills to
                    // presetLength, and a positive repeat count goes down by one.
                    type = BubbleBashCanvas.presetColors[--BubbleBashCanvas.presetCount];
                    if (BubbleBashCanvas.presetCount == 0 && (BubbleBashCanvas.presetRepeats == -1 || BubbleBashCanvas.presetRepeats > 0)) {
                        BubbleBashCanvas.presetCount = BubbleBashCanvas.presetLength;
                        if (BubbleBashCanvas.presetRepeats > 0) {
                            --BubbleBashCanvas.presetRepeats;
                        }
                    }
                }
            }
        }

        // The powerup chance grows by powerupChanceStep only when no presets remain, so a pending
        // preset sequence holds the chance steady.
        if (BubbleBashCanvas.presetCount == 0) {
            BubbleBashCanvas.powerupChance += BubbleBashCanvas.powerupChanceStep;
        }

        new StringBuffer().append("end m_gunPowerupProba_currentval ").append(BubbleBashCanvas.powerupChance);
        return type;
    }

    /**
     * Loads the level event table from chunk 0 of resource /13. The table holds a count, then
     * type, arg and value bytes per event, then a rectangle count with two bytes and two shorts
     * each. It then re-arms every event. On an exception the trace is printed and the fields keep
     * what was read.
     */
    public static final void loadLevelData() {
        try {
            Display2.openResource("/13");
            byte[] data = Display2.readChunk(0);
            Display2.closeResource();
            // The read helpers advance the shared readPos, so it is reset to the start of the
            // newly read chunk.
            BubbleBashCanvas.readPos = 0;
            int count;
            BubbleBashCanvas.eventArgs = new byte[count = BubbleBashCanvas.readUnsignedByte(data)];
            BubbleBashCanvas.eventTypes = new byte[count];
            BubbleBashCanvas.eventValues = new byte[count];

            for (int i = 0; i < count; ++i) {
                BubbleBashCanvas.eventTypes[i] = BubbleBashCanvas.readByte(data);
                BubbleBashCanvas.eventArgs[i] = BubbleBashCanvas.readByte(data);
                BubbleBashCanvas.eventValues[i] = BubbleBashCanvas.readByte(data);
            }

            int rectCount;
            BubbleBashCanvas.eventRects = new int[rectCount = BubbleBashCanvas.readUnsignedByte(data)][];

            for (int i = 0; i < rectCount; ++i) {
                BubbleBashCanvas.eventRects[i] = new int[4];
                BubbleBashCanvas.eventRects[i][0] = BubbleBashCanvas.readByte(data);
                BubbleBashCanvas.eventRects[i][1] = BubbleBashCanvas.readByte(data);
                BubbleBashCanvas.eventRects[i][2] = BubbleBashCanvas.readShort(data);
                BubbleBashCanvas.eventRects[i][3] = BubbleBashCanvas.readShort(data);
            }

            BubbleBashCanvas.eventsDone = false;

            // Every event starts active and eventsDone is cleared, so events from a previous level
            // are not carried over.
            for (int i = 0; i < BubbleBashCanvas.eventActive.length; ++i) {
                BubbleBashCanvas.eventActive[i] = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the route of one level from chunk 1 of resource /13. Earlier levels' entries are
     * skipped, and then the point and time pairs, the start point and the speed are read, and the
     * route's progress fields are reset.
     */
    public static final void readLevelRoute(int level) {
        try {
            Display2.openResource("/13");
            byte[] data = Display2.readChunk(1);
            Display2.closeResource();
            BubbleBashCanvas.readPos = 0;
            // The chunk starts with an entry count. A level above that count returns early and
            // leaves the previous route fields as they were.
            if (BubbleBashCanvas.readUnsignedByte(data) < level) {
                return;
            }

            // skip the entries of all preceding levels
            while (level-- > 0) {
                // Each skipped entry is an unsigned pair count followed by that many pairs of
                // shorts.
                int pairs = BubbleBashCanvas.readUnsignedByte(data);
                while (pairs-- > 0) {
                    BubbleBashCanvas.readShort(data);
                    BubbleBashCanvas.readShort(data);
                }
            }

            int values;
            // routeLength is (values - 1) >> 1, so a count of 7 gives 3.
            BubbleBashCanvas.routeLength = (values = BubbleBashCanvas.readUnsignedByte(data)) - 1 >> 1;

            for (int i = 0; i < values - 1; ++i) {
                // Points are stored one lower than in the data (1 becomes 0). Each point is paired
                // with the time short that follows it.
                BubbleBashCanvas.routePoints[i] = BubbleBashCanvas.readShort(data) - 1;
                BubbleBashCanvas.routeTimes[i] = BubbleBashCanvas.readShort(data);
            }

            BubbleBashCanvas.routeStart = BubbleBashCanvas.readShort(data) - 1;
            BubbleBashCanvas.routeSpeed = BubbleBashCanvas.readShort(data) * 320 / 320;
            // Index, timer and done flag restart, so the route is followed from its beginning.
            BubbleBashCanvas.routeIndex = 0;
            BubbleBashCanvas.routeTimer = 0;
            BubbleBashCanvas.routeDone = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses endless-mode data from readPos onward: the boss bunches via readBossBunches, one row
     * y per bunch slot, the move count, the conveyor speed and spacing, and the spawn delay range.
     * It then lays the bunches out along the conveyor and arms the spawn timer.
     */
    public static final void readEndlessData(byte[] data) {
        try {
            readBossBunches(data);
            int rows = BubbleBashCanvas.readUnsignedByte(data);

            for (int i = 0; i < rows; ++i) {
                // Row heights are stored in 1/1024ths of the screen height and converted to 16.16;
                // 256 on a 320-pixel-high screen is 80 px, stored as 80 << 16.
                BubbleBashCanvas.rowY[i] = BubbleBashCanvas.readShort(data) * Display2.screenHeight >> 10 << 16;
            }

            BubbleBashCanvas.movesLeft = BubbleBashCanvas.movesTotal = BubbleBashCanvas.readUnsignedByte(data);
            // Speed and spacing are read as whole pixels and shifted into 16.16.
            BubbleBashCanvas.conveyorSpeed = BubbleBashCanvas.readUnsignedByte(data) << 16;
            BubbleBashCanvas.bunchSpacing = BubbleBashCanvas.readUnsignedByte(data) << 16;
            BubbleBashCanvas.spawnDelayMin = BubbleBashCanvas.readUnsignedByte(data);
            BubbleBashCanvas.spawnDelayMax = BubbleBashCanvas.readUnsignedByte(data);
            // The conveyor spans bunchCount times the spacing, centred on the screen; four bunches
            // 60 px apart give 240 px, which is 120 px to each side.
            BubbleBashCanvas.conveyorHalfWidth = BubbleBashCanvas.bunchCount * BubbleBashCanvas.bunchSpacing >> 1;
            int shift = 0;

            for (int i = 0; i < BubbleBashCanvas.bunchCount; ++i) {
                // Before the shift, bunch i sits at centre - halfWidth + spacing/2 + i*spacing, so
                // the bunches are spread evenly across the conveyor.
                BubbleBashCanvas.bunchX[i] = (Display2.screenWidth >> 1 << 16) + i * BubbleBashCanvas.bunchSpacing - BubbleBashCanvas.conveyorHalfWidth + (BubbleBashCanvas.bunchSpacing >> 1) + shift;
                if (i == 0) {
                    // the first bunch starts just off screen on the side it enters from
                    int edge = 30;
                    if (BubbleBashCanvas.conveyorSpeed < 0) {
                        edge = -30;
                    }

                    // shift is how far bunch 0 moved to reach -(edge << 16), and every later bunch
                    // adds the same shift, which keeps the spacing. With an edge of 30, bunch 0
                    // sits at -30 px and the others follow one spacing apart to its right.
                    shift = -(edge << 16) - BubbleBashCanvas.bunchX[i];
                    BubbleBashCanvas.bunchX[i] = -(edge << 16);
                }
            }

            BubbleBashCanvas.shownMoves = BubbleBashCanvas.movesLeft;
            BubbleBashCanvas.setMoves(BubbleBashCanvas.movesLeft);
            // A spawnTimer of -1 makes updateConveyor draw a real delay on its first call.
            BubbleBashCanvas.spawnTimer = -1;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scrolls every bunch by conveyorSpeed*frameDelta >> 10, wrapping it within halfWidth of the
     * screen centre. It refills emptied slots off screen and counts down the timer that spawns
     * specials.
     */
    public static final void updateConveyor() {
        int minX = (Display2.screenWidth >> 1 << 16) - BubbleBashCanvas.conveyorHalfWidth;
        int maxX = (Display2.screenWidth >> 1 << 16) + BubbleBashCanvas.conveyorHalfWidth;
        int leftEdge = -(BubbleBashCanvas.bunchSpacing >> 2);
        int rightEdge = (Display2.screenWidth << 16) + (BubbleBashCanvas.bunchSpacing >> 2);

        for (int i = 0; i < BubbleBashCanvas.bunchCount; ++i) {
            int x;
            // A bunch moving past maxX reappears at minX, and one moving past minX reappears at
            // maxX, so the row loops endlessly.
            if ((x = BubbleBashCanvas.bunchX[i] + (BubbleBashCanvas.conveyorSpeed * Display2.frameDelta >> 10)) > maxX) {
                x = (Display2.screenWidth >> 1 << 16) - BubbleBashCanvas.conveyorHalfWidth;
            } else if (x < minX) {
                x = (Display2.screenWidth >> 1 << 16) + BubbleBashCanvas.conveyorHalfWidth;
            }

            BubbleBashCanvas.bunchX[i] = x;
            Cluster cluster;
            // Slot i and bunch i share an index. An empty slot is refilled with its bunch only
            // while its x lies more than a quarter spacing past either screen edge, and not after
            // the level has ended. A filled slot simply follows the bunch's x.
            if ((cluster = BubbleBashCanvas.clusters[i]).bubbleCount == 0) {
                if (!BubbleBashCanvas.levelEnded && (x < leftEdge || x > rightEdge)) {
                    spawnBossBunches(i, i, x, BubbleBashCanvas.rowY[i], 0, 39);
                }
            } else {
                cluster.posX = x;
            }
        }

        // The special spawns on the frame the timer crosses from positive to zero or below. A
        // timer of 30 with a 40 ms frame spawns now and becomes -10, and the next frame draws a
        // new delay.
        if (BubbleBashCanvas.spawnTimer > 0 && BubbleBashCanvas.spawnTimer - Display2.frameDelta <= 0) {
            int special;
            BubbleBashCanvas.spawnSpecial(special = BubbleBashCanvas.randomRange(BubbleBashCanvas.specialMin, BubbleBashCanvas.specialMax), (special & 1) == 0);
        } else if (BubbleBashCanvas.spawnTimer < 0) {
            BubbleBashCanvas.spawnTimer = BubbleBashCanvas.randomRange(BubbleBashCanvas.spawnDelayMin, BubbleBashCanvas.spawnDelayMax);
        }

        BubbleBashCanvas.spawnTimer -= Display2.frameDelta;
    }

    /**
     * Adds a new top row in endless play. Eleven bubbles are created around the centre column and
     * the centre one becomes slot 0's root. Every owned bubble then moves one row and is offset by
     * the parity shift, and bubbles in the old row 0 receive their kinds, some of them powerups.
     */
    public static final void insertTopRow() {
        BubbleBashCanvas.rowAdded = true;
        Actor2.gridDirty = true;
        // Row parity alternates with rowCount and decides the half-column shift of odd rows, both
        // in grid offsets here and as 9 px in the slot position.
        int oddRow = (BubbleBashCanvas.rowCount & 1) != 0 ? 1 : 0;
        Actor2 oldRoot = BubbleBashCanvas.clusters[0].root;
        int shift = oddRow != 0 ? -1 : 0;
        // createBubble is called with its third argument running from shift-5 to shift+5, eleven
        // bubbles, and otherwise the same arguments. The one at shift becomes the new root.
        Actor2 newRoot = BubbleBashCanvas.createBubble(39, 0, shift, 1, 4194308);

        for (int i = 1; i <= 5; ++i) {
            BubbleBashCanvas.createBubble(39, 0, shift + i, 1, 4194308);
            BubbleBashCanvas.createBubble(39, 0, shift - i, 1, 4194308);
        }

        BubbleBashCanvas.clusters[0].root = newRoot;
        oldRoot.flags &= -16385;
        newRoot.flags |= 16384;
        BubbleBashCanvas.setClusterPos(0, (Display2.screenWidth >> 1) + (oddRow != 0 ? -9 : 0) << 16, BubbleBashCanvas.topRowY);
        // The row powerup chance grows by the difficulty's step for each inserted row and returns
        // to its base when a powerup row is rolled.
        BubbleBashCanvas.rowPowerupChance += BubbleBashCanvas.rowPowerupStep[BubbleBashCanvas.difficulty];
        int powerupColumns = 0;
        new StringBuffer().append("m_endless_currentLinePowerupProbability ").append(BubbleBashCanvas.rowPowerupChance);
        if (BubbleBashCanvas.rowPowerupChance > BubbleBashCanvas.randomInt(100)) {
            BubbleBashCanvas.rowPowerupChance = BubbleBashCanvas.rowPowerupBase[BubbleBashCanvas.difficulty];

            int amount;
            // The count starts at 1 and each further powerup needs randomInt(4) to return 0, up to
            // rowPowerupMax; with a maximum of 3 the result is 1, 2 or 3.
            for (amount = 1; amount < BubbleBashCanvas.rowPowerupMax[BubbleBashCanvas.difficulty] && BubbleBashCanvas.randomInt(4) == 0; ++amount) {
            }

            // clear one random bit of the 11 columns per powerup
            int freeColumns = 2047;
            int picked = 0;

            // Each pass clears one still-set bit, chosen among the 11 - picked that remain, so no
            // column is picked twice; ~freeColumns then has a bit set for each picked column.
            while (amount-- > 0) {
                freeColumns ^= 1 << BubbleBashCanvas.nthBit(freeColumns, BubbleBashCanvas.randomInt(11 - picked) + 1);
                ++picked;
            }

            powerupColumns = ~freeColumns;
        }

        // Every bubble in the pool that is owned by a slot moves one row down in offsetY and by
        // -shift in columns, so the row created at 1 ends at 0.
        for (int i = 0; i < Actor2.pool.length; ++i) {
            Actor2 bubble;
            if ((bubble = Actor2.pool[i]).ownerIndex >= 0) {
                // On even rows, the bubble at row 0, column -5 is removed and flagged 65536
                // instead of being shifted.
                if (oddRow == 0 && bubble.offsetY == 0 && bubble.offsetX == -5) {
                    BubbleBashCanvas.removeBubble(bubble);
                    bubble.flags |= 65536;
                } else {
                    // Bubbles in row 0 before the shift lose flag 4 and receive a kind. Columns
                    // -5..5 map to bits 0..10 of powerupColumns. Picked columns get a powerup, and
                    // the rest get a random colour or, when colorMode is not 0, the pattern entry
                    // for that column.
                    if (bubble.offsetY == 0) {
                        bubble.flags &= -5;
                        if ((1 << bubble.offsetX + 5 & powerupColumns) != 0) {
                            int powerups;
                            int pick = BubbleBashCanvas.randomInt(BubbleBashCanvas.bitCount(powerups = BubbleBashCanvas.powerupMasks[BubbleBashCanvas.difficulty])) + 1;
                            int bit = BubbleBashCanvas.nthBit(powerups, pick);
                            bubble.kind = BubbleBashCanvas.powerupColors[bit];
                        } else if (BubbleBashCanvas.colorMode == 0) {
                            bubble.kind = BubbleBashCanvas.randomInt(BubbleBashCanvas.colorCounts[BubbleBashCanvas.difficulty]);
                        } else {
                            bubble.kind = BubbleBashCanvas.patternBuf[bubble.offsetX + 5];
                        }
                    }

                    bubble.offsetX -= shift;
                    bubble.offsetY--;
                }
            }
        }

        ++BubbleBashCanvas.rowCount;
    }

    /**
     * Assigns the player, rival, target and frame sprites only where they are still null, so an
     * earlier choice survives. Side 0 gives the player sprite 15 and the rival sprite 16, and any
     * other side swaps them. All four positions are set to the bottom centre, for example (120,
     * 320) on a 240x320 screen.
     */
    public static final void initScreenImages() {
        if (BubbleBashCanvas.side == 0) {
            if (BubbleBashCanvas.playerSprite == null)
                BubbleBashCanvas.playerSprite = BubbleBashCanvas.sprites[15];
            if (BubbleBashCanvas.rivalSprite == null)
                BubbleBashCanvas.rivalSprite = BubbleBashCanvas.sprites[16];
        } else {
            if (BubbleBashCanvas.playerSprite == null)
                BubbleBashCanvas.playerSprite = BubbleBashCanvas.sprites[16];
            if (BubbleBashCanvas.rivalSprite == null)
                BubbleBashCanvas.rivalSprite = BubbleBashCanvas.sprites[15];
        }

        if (BubbleBashCanvas.targetSprite == null)
            BubbleBashCanvas.targetSprite = BubbleBashCanvas.sprites[14];

        if (BubbleBashCanvas.frameSprite == null)
            BubbleBashCanvas.frameSprite = BubbleBashCanvas.sprites[28];

        BubbleBashCanvas.playerSpriteX = Display2.screenWidth >> 1;
        BubbleBashCanvas.playerSpriteY = Display2.screenHeight;

        BubbleBashCanvas.rivalSpriteX = Display2.screenWidth >> 1;
        BubbleBashCanvas.rivalSpriteY = Display2.screenHeight;

        BubbleBashCanvas.targetSpriteX = Display2.screenWidth >> 1;
        BubbleBashCanvas.targetSpriteY = Display2.screenHeight;

        BubbleBashCanvas.frameSpriteX = Display2.screenWidth >> 1;
        BubbleBashCanvas.frameSpriteY = Display2.screenHeight;
    }

    /**
     * Builds the level backdrop from chunk BubbleBashCanvas.level of resource /29 into the
     * off-screen buffer, then loads the world layers. It runs only when the game screen is not
     * loaded yet or loadMode is 2. Memory is released and System.gc requested before loading, and
     * released again at the end.
     */
    public static void loadLevelGraphics(boolean isGameScreenLoaded) {
        if (!isGameScreenLoaded || BubbleBashCanvas.loadMode == 2) {
            BubbleBashCanvas.freeMemory();
            BubbleBashCanvas.releaseLevel();
            System.gc();
            Display2.openResource("/29");
            byte[] data = Display2.readChunk(BubbleBashCanvas.level);
            Display2.closeResource();
            BubbleBashCanvas.readPos = 0;
            int layer = 0;

            // Each record is an unsigned kind byte followed by x and y shorts. Kind 1 adds image,
            // animation and frame-bit shorts, and kind 4 adds width, height and two colour
            // indexes. Any other kind reads only the first three fields.
            while (BubbleBashCanvas.readPos < data.length) {
                int kind = data[BubbleBashCanvas.readPos++] & 255;
                short x = BubbleBashCanvas.readShort(data);
                short y = BubbleBashCanvas.readShort(data);
                if (kind == 1) {
                    short image = BubbleBashCanvas.readShort(data);
                    short animation = BubbleBashCanvas.readShort(data);
                    short frameBits = BubbleBashCanvas.readShort(data);
                    // frameBits is an exponent: 3 gives 8 frames.
                    int frames = 1 << frameBits;
                    if (!isGameScreenLoaded || BubbleBashCanvas.loadMode == 2) {
                        Display2.openResource(BubbleBashCanvas.imageNames[image]);
                        BubbleBashCanvas.tileSprite = MathUtil.loadSprite(0, frames, true, true);
                        Display2.closeResource();
                        BubbleBashCanvas.tileActor = Actor.createAnimActor(BubbleBashCanvas.tileSprite, frameBits, x, y, animation, layer + 1, 20, 4);
                    }
                } else if (kind == 4) {
                    short width = BubbleBashCanvas.readShort(data);
                    short height = BubbleBashCanvas.readShort(data);
                    short topColor = BubbleBashCanvas.readShort(data);
                    short bottomColor = BubbleBashCanvas.readShort(data);
                    // The two colour shorts index Levels.colors for the top and bottom colours of
                    // the rectangle.
                    Actor.spawnSprite(x, y, width, height, Levels.colors[topColor], Levels.colors[bottomColor], 32, layer + 1, 4);
                }

                // layer counts every record, so record n is placed in layer n + 1 whatever its
                // kind.
                ++layer;
            }

            if (!isGameScreenLoaded || BubbleBashCanvas.loadMode == 2) {
                // Render lists 4 and 3 are drawn into bufferGraphics in that order and the target
                // is reset to the screen. The tile actor and sprite are then dropped, since their
                // image now lives in the buffer.
                Display2.setTarget(BubbleBashCanvas.bufferGraphics);
                Actor.renderList(4);
                Actor.renderList(3);
                Display2.setTarget(null);
                Actor.free(BubbleBashCanvas.tileActor);
                BubbleBashCanvas.tileActor = null;
                BubbleBashCanvas.tileSprite = null;
            }

            MathUtil.initLayers(2);
            // World layer 2 + world is loaded on top of the two base layers, so each world picks
            // its own set.
            MathUtil.loadWorldLayer(2 + BubbleBashCanvas.world);
            if (BubbleBashCanvas.sprites[8] != null) {
                BubbleBashCanvas.sprites[8].release();
                BubbleBashCanvas.sprites[8] = null;
            }

            // A 230x2 separator is painted into the buffer at separatorY in every game mode except
            // 3.
            if (BubbleBashCanvas.gameMode != 3) {
                BubbleBashCanvas.bufferGraphics.setColor(13404245);
                BubbleBashCanvas.bufferGraphics.fillRect(5, BubbleBashCanvas.separatorY, 230, 2);
            }

            BubbleBashCanvas.freeMemory();
        }
    }

    /**
     * Runs the main menu (menu 0). Phase 0 builds it and starts music, phase 1 handles finished
     * dialogs, the key sequence and item selection, phase 2 redraws when dirty or resized, phase 3
     * stores the menu index, and phase 4 restarts music 0.
     */
    public static void runMainMenu(int phase) {
        if (phase == 0) {
            MathUtil.buildMenu(0, 1);
            // playMenuMusic's first argument is false only when coming from screen 10 or when the
            // current screen is 27.
            BubbleBashCanvas.playMenuMusic(BubbleBashCanvas.returnScreen != 10 && BubbleBashCanvas.screen != 27, true);
            BubbleBashCanvas.menuIndex = 1;
            MathUtil.resetMenuScroll();
            BubbleBashCanvas.loadMenuAssets();
            BubbleBashCanvas.resetMenu();
            BubbleBashCanvas.repaintMode = 1;
            BubbleBashCanvas.idleTime = 0L;
            BubbleBashCanvas.repaint = true;
            if (BubbleBashCanvas.screen != 10) {
                BubbleBashCanvas.playMusic(0);
            }
        }

        if (phase == 3) {
            BubbleBashCanvas.returnScreen = 6;
            MathUtil.closeMenu();
            BubbleBashCanvas.savedMenuIndex[0] = BubbleBashCanvas.menuIndex;
        }

        if (phase == 1) {
            // A finished dialog is handled before any key, and its result decides the next step.
            // This frame then skips key input.
            if (BubbleBashCanvas.dialogDone) {
                BubbleBashCanvas.dialogDone = false;
                BubbleBashCanvas.idleTime = 0L;
                BubbleBashCanvas.repaintMode = 1;
                // On dialog 538, choice 1 calls confirmExit(false). Any other choice stops all
                // animators and sets exitState to -1, but only when canQuit is true.
                if (BubbleBashCanvas.dialogId == 538) {
                    if (BubbleBashCanvas.dialogChoice == 1) {
                        BubbleBashCanvas.confirmExit(false);
                        return;
                    }

                    if (BubbleBashCanvas.canQuit) {
                        Animator.stopAll();
                        Display2.exitState = -1;
                    }
                    return;
                }

                if (BubbleBashCanvas.dialogId == 528) {
                    BubbleBashCanvas.transition = 4;
                    BubbleBashCanvas.nextScreen = 31;
                    BubbleBashCanvas.promoState = 0;
                } else {
                    // Choice 1 on dialog 17 saves the game, marks freshStart if resetCount is
                    // still 0, and confirms quitting.
                    if (BubbleBashCanvas.dialogId == 17 && BubbleBashCanvas.dialogChoice == 1) {
                        BubbleBashCanvas.save();
                        if (BubbleBashCanvas.resetCount == 0) {
                            BubbleBashCanvas.freshStart = true;
                        }

                        BubbleBashCanvas.confirmQuit();
                        return;
                    }

                    // Message 148 is the one shown when the key sequence completes. Rebuilding
                    // menu 0 after it shows the newly unlocked items.
                    if (BubbleBashCanvas.dialogId == 148) {
                        MathUtil.closeMenu();
                        MathUtil.buildMenu(0, 1);
                        return;
                    }

                    // Choice 1 on dialog 145 clears data, shows popup 146 and resets the world.
                    // Closing popup 146 then goes through screen 4 to screen 22.
                    if (BubbleBashCanvas.dialogId == 145 && BubbleBashCanvas.dialogChoice == 1) {
                        MathUtil.resetMenuScroll();
                        BubbleBashCanvas.clearData(1);
                        MathUtil.hideDialog();
                        MathUtil.showPopup(146);
                        BubbleBashCanvas.popupShown = true;
                        BubbleBashCanvas.world = 0;
                    } else if (BubbleBashCanvas.dialogId == 146) {
                        BubbleBashCanvas.nextScreen = 22;
                        BubbleBashCanvas.loadingSource = 4;
                        Input.setScreen(4);
                    }
                }
            } else {
                int key = Display2.getPressedKey();
                // secret key sequence that unlocks everything
                if (BubbleBashCanvas.cheatStep != -2) {
                    // cheatStep counts matched keys. Any other real key (not -1) restarts it at 0,
                    // and the value -2 after completion stops further matching.
                    if (key == CheatCode.sequence[BubbleBashCanvas.cheatStep]) {
                        if (++BubbleBashCanvas.cheatStep == CheatCode.sequence.length) {
                            BubbleBashCanvas.cheatStep = 0;
                            BubbleBashCanvas.unlockAll(1);
                            BubbleBashCanvas.transition = 2;
                            MathUtil.showTimedMessage(148, 2, 160);

                            // Completing the sequence unlocks all content and sets every
                            // achievement listed in Offsets.achievementIds to 1.
                            for (int i = 0; i < Offsets.achievementIds.length; ++i) {
                                BubbleBashCanvas.achievements[Offsets.achievementIds[i]] = 1;
                            }

                            BubbleBashCanvas.cheatStep = -2;
                            BubbleBashCanvas.savedMenuIndex[0] = BubbleBashCanvas.menuIndex;
                        }
                    } else if (key != -1) {
                        BubbleBashCanvas.cheatStep = 0;
                    }
                }

                int action = Input.readKey();

                // A pending offer while promoState is 2 opens popup 528. promoState is then
                // cleared, so the check runs only on that frame.
                if (BubbleBashCanvas.promoState == 2 && MenuRenderer.pendingOffer() != -1) {
                    MathUtil.showPopup(528);
                    BubbleBashCanvas.popupShown = true;
                }

                BubbleBashCanvas.promoState = 0;
                // Keys 18, 5 and 11 confirm the highlighted item. Its id is menuItems[menuIndex]
                // masked with MathUtil.ID_MASK.
                if (action == 18 || action == 5 || action == 11) {
                    BubbleBashCanvas.savedMenuIndex[0] = BubbleBashCanvas.menuIndex;

                    boolean handled = false;
                    // The lock check comes first, so a locked item never reaches its own branch.
                    if (BubbleBashCanvas.isLocked(BubbleBashCanvas.menuItems[BubbleBashCanvas.menuIndex] & MathUtil.ID_MASK)) {
                        System.out.println("IsLockedMenuIsLockedMenuIsLockedMenuIsLockedMenu");
                        BubbleBashCanvas.save();
                        BubbleBashCanvas.showLocked();
                        handled = true;
                    } else if ((BubbleBashCanvas.menuItems[BubbleBashCanvas.menuIndex] & MathUtil.ID_MASK) == 533) {
                        BubbleBashCanvas.save();
                        BubbleBashCanvas.confirmExit(true);
                        handled = true;
                    } else if ((BubbleBashCanvas.menuItems[BubbleBashCanvas.menuIndex] & MathUtil.ID_MASK) == 532) {
                        BubbleBashCanvas.save();
                        BubbleBashCanvas.openRanking();
                        handled = true;
                    } else if ((BubbleBashCanvas.menuItems[BubbleBashCanvas.menuIndex] & MathUtil.ID_MASK) == 22) {
                        BubbleBashCanvas.loadingSource = 4;
                        BubbleBashCanvas.transition = 1;
                        BubbleBashCanvas.nextScreen = 22;
                        BubbleBashCanvas.world = 0;
                        handled = true;
                    } else if ((BubbleBashCanvas.menuItems[BubbleBashCanvas.menuIndex] & MathUtil.ID_MASK) == 151) {
                        BubbleBashCanvas.loadingSource = 10;
                        BubbleBashCanvas.transition = 1;
                        BubbleBashCanvas.nextScreen = 20;
                        handled = true;
                    } else if ((BubbleBashCanvas.menuItems[BubbleBashCanvas.menuIndex] & MathUtil.ID_MASK) == 24) {
                        BubbleBashCanvas.transition = 4;
                        BubbleBashCanvas.nextScreen = 27;
                        handled = true;
                    } else if ((BubbleBashCanvas.menuItems[BubbleBashCanvas.menuIndex] & MathUtil.ID_MASK) != 37 && (BubbleBashCanvas.menuItems[BubbleBashCanvas.menuIndex] & MathUtil.ID_MASK) != 38 && (BubbleBashCanvas.menuItems[BubbleBashCanvas.menuIndex] & MathUtil.ID_MASK) != 39) {
                        if ((BubbleBashCanvas.menuItems[BubbleBashCanvas.menuIndex] & MathUtil.ID_MASK) == 541) {
                            vipZoneRequested = true;
                            System.out.println("TEXT.MENU_ZONA_VIP ");
                            BubbleBashCanvas.transition = 4;
                            BubbleBashCanvas.nextScreen = 31;
                        } else if ((BubbleBashCanvas.menuItems[BubbleBashCanvas.menuIndex] & MathUtil.ID_MASK) == 26) {
                            BubbleBashCanvas.transition = 4;
                            BubbleBashCanvas.nextScreen = 10;
                            BubbleBashCanvas.savedMenuIndex[5] = 0;
                            handled = true;
                        } else if ((BubbleBashCanvas.menuItems[BubbleBashCanvas.menuIndex] & MathUtil.ID_MASK) == 28) {
                            BubbleBashCanvas.transition = 4;
                            BubbleBashCanvas.nextScreen = 18;
                            handled = true;
                        } else if ((BubbleBashCanvas.menuItems[BubbleBashCanvas.menuIndex] & MathUtil.ID_MASK) == 29) {
                            BubbleBashCanvas.transition = 2;
                            MathUtil.showDialog(17, 0, true);
                            handled = true;
                        }
                    } else {
                        BubbleBashCanvas.transition = 4;
                        BubbleBashCanvas.nextScreen = 31;
                    }

                    if (handled) {
                        BubbleBashCanvas.playSound(14);
                    }
                }

                Input.updateState();
            }
        }

        if (phase == 2) {
            if (BubbleBashCanvas.forceRepaint) {
                BubbleBashCanvas.repaint = true;
                BubbleBashCanvas.forceRepaint = false;
            }

            Display2.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
            // The menu is redrawn only when it is dirty or the screen was resized, and repaint is
            // cleared afterwards.
            if (BubbleBashCanvas.isDirty() || Display2.screenResized) {
                MathUtil.drawMenu(Display2.graphics);
                MathUtil.drawMenuLayer(0);
                BubbleBashCanvas.repaint = false;
            }
        }

        if (phase == 4) {
            BubbleBashCanvas.playMusic(0);
        }
    }

    /**
     * Runs the options menu (menu 5). Phase 0 builds it, phase 1 handles the reset dialog or the
     * toggles and exits, phase 2 clears and redraws when needed, and phase 3 saves settings and
     * sets returnScreen to 10.
     */
    public static void runOptionsMenu(int phase) {
        if (phase == 0) {
            MathUtil.buildMenu(5, 1);
            BubbleBashCanvas.playMenuMusic(BubbleBashCanvas.returnScreen != 6, true);
            BubbleBashCanvas.resetMenu();
            BubbleBashCanvas.repaintMode = 1;
            BubbleBashCanvas.idleTime = 0L;
            BubbleBashCanvas.repaint = true;
        }

        if (phase == 3) {
            BubbleBashCanvas.savedMenuIndex[5] = BubbleBashCanvas.menuIndex;
            MathUtil.closeMenu();
            BubbleBashCanvas.save();
            MathUtil.hideDialog();
            BubbleBashCanvas.returnScreen = 10;
        }

        if (phase == 1) {
            if (BubbleBashCanvas.dialogDone) {
                BubbleBashCanvas.dialogDone = false;
                BubbleBashCanvas.idleTime = 0L;
                BubbleBashCanvas.repaintMode = 1;
                if (BubbleBashCanvas.dialogId == 538 && BubbleBashCanvas.dialogChoice == 1) {
                    BubbleBashCanvas.confirmExit(false);
                }

                // Choice 1 on dialog 145 clears data and builds message 146 in place as a timed
                // type-2 dialog. The text is wrapped to 236 px in the dialog font and measured for
                // its height. dialogId -1 keeps this branch from firing again.
                if (BubbleBashCanvas.dialogId == 145 && BubbleBashCanvas.dialogChoice == 1) {
                    MathUtil.resetMenuScroll();
                    BubbleBashCanvas.clearData(1);
                    MathUtil.hideDialog();
                    String text = BubbleBashCanvas.getString(146);
                    BubbleBashCanvas.dialogTime = 160;
                    BubbleBashCanvas.setDialogType(2);
                    BubbleBashCanvas.dialogScroll = 0;
                    BubbleBashCanvas.dialogId = -1;
                    BubbleBashCanvas.dialogText = text;
                    BubbleBashCanvas.wrappedText = BubbleBashCanvas.sprites[BubbleBashCanvas.dialogFont()].wrap(BubbleBashCanvas.dialogText, 236);
                    Sprite font = BubbleBashCanvas.sprites[BubbleBashCanvas.dialogFont()];
                    font.measureText(BubbleBashCanvas.wrappedText, null);
                    BubbleBashCanvas.dialogHeight = Sprite.lastTextHeight;
                    BubbleBashCanvas.repaint = true;
                    BubbleBashCanvas.popupShown = true;
                    BubbleBashCanvas.world = 0;
                }
            } else {
                Input.updateState();
                int action;
                // Keys other than the confirm keys do nothing here, except 19, which returns to
                // screen 6 with sound 13.
                if ((action = Input.readKey()) != 18 && action != 5 && action != 11) {
                    if (action == 19) {
                        BubbleBashCanvas.transition = 4;
                        BubbleBashCanvas.nextScreen = 6;
                        BubbleBashCanvas.playSound(13);
                    }
                } else {
                    boolean handled = true;
                    if (BubbleBashCanvas.isLocked(BubbleBashCanvas.menuItems[BubbleBashCanvas.menuIndex] & MathUtil.ID_MASK)) {
                        BubbleBashCanvas.showLocked();
                    } else if ((BubbleBashCanvas.menuItems[BubbleBashCanvas.menuIndex] & MathUtil.ID_MASK) == 133) {
                        // Sound and music items come in pairs whose ids swap in the list: 133
                        // turns sound on and is replaced by 132, and 132 does the reverse. 131 and
                        // 130 do the same for music. Sound 35 plays after sound is enabled, so it
                        // can be heard.
                        BubbleBashCanvas.soundOn = true;
                        BubbleBashCanvas.soundActive = true;
                        Input.replaceListItem(133, 132);
                        BubbleBashCanvas.playSound(35);
                    } else if ((BubbleBashCanvas.menuItems[BubbleBashCanvas.menuIndex] & MathUtil.ID_MASK) == 132) {
                        BubbleBashCanvas.soundOn = false;
                        BubbleBashCanvas.soundActive = false;
                        Input.replaceListItem(132, 133);
                    } else if ((BubbleBashCanvas.menuItems[BubbleBashCanvas.menuIndex] & MathUtil.ID_MASK) == 131) {
                        BubbleBashCanvas.musicOn = true;
                        Input.replaceListItem(131, 130);
                        BubbleBashCanvas.playMusic(0);
                    } else if ((BubbleBashCanvas.menuItems[BubbleBashCanvas.menuIndex] & MathUtil.ID_MASK) == 130) {
                        BubbleBashCanvas.musicOn = false;
                        BubbleBashCanvas.stopMusic();
                        Input.replaceListItem(130, 131);
                    } else if ((BubbleBashCanvas.menuItems[BubbleBashCanvas.menuIndex] & MathUtil.ID_MASK) == 28) {
                        BubbleBashCanvas.transition = 4;
                        BubbleBashCanvas.nextScreen = 18;
                    } else if ((BubbleBashCanvas.menuItems[BubbleBashCanvas.menuIndex] & MathUtil.ID_MASK) == 135) {
                        // Items 135 and 136 both flip vibrationOn and swap into each other's
                        // place, so the list shows the opposite option next time.
                        Input.replaceListItem(135, 136);
                        BubbleBashCanvas.vibrationOn = !BubbleBashCanvas.vibrationOn;
                    } else if ((BubbleBashCanvas.menuItems[BubbleBashCanvas.menuIndex] & MathUtil.ID_MASK) == 136) {
                        Input.replaceListItem(136, 135);
                        BubbleBashCanvas.vibrationOn = !BubbleBashCanvas.vibrationOn;
                    } else if ((BubbleBashCanvas.menuItems[BubbleBashCanvas.menuIndex] & MathUtil.ID_MASK) == 129) {
                        BubbleBashCanvas.transition = 2;
                        MathUtil.showDialog(145, 0, true);
                    } else if ((BubbleBashCanvas.menuItems[BubbleBashCanvas.menuIndex] & MathUtil.ID_MASK) == 27) {
                        // Item 27 goes to screen 29 through a loading transition and sets
                        // returnScreen to 10 for the way back.
                        BubbleBashCanvas.returnScreen = 10;
                        BubbleBashCanvas.transition = 1;
                        BubbleBashCanvas.loadingSource = 9;
                        BubbleBashCanvas.nextScreen = 29;
                    } else {
                        handled = false;
                    }

                    if (handled) {
                        BubbleBashCanvas.playSound(14);
                    }

                    // repaint is set after any confirm, even an unhandled one, so the swapped item
                    // text shows at once.
                    BubbleBashCanvas.repaint = true;
                }
            }
        }

        if (phase == 2) {
            Display2.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
            if (BubbleBashCanvas.isDirty() || Display2.screenResized) {
                Display2.graphics.setColor(0);
                Display2.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
                MathUtil.drawMenu(Display2.graphics);
                MathUtil.drawMenuLayer(0);
                BubbleBashCanvas.repaint = false;
            }
        }
    }

    /**
     * Runs the in-game settings menu (menu 2) over a dimmed game screen. Phase 1 acts on dialogs
     * 538, 155, 168, 154 and 17 or on item choices. Phase 2 redraws every frame, because it sets
     * repaint back to true.
     */
    public static void runSettingsMenu(int phase) {
        if (phase == 0) {
            Input.drawGameScreen(true, true, -1258148864);
            MathUtil.buildMenu(2, 1);
            BubbleBashCanvas.resetMenu();
            BubbleBashCanvas.repaintMode = 1;
            BubbleBashCanvas.idleTime = 0L;
            BubbleBashCanvas.repaint = true;
        }

        if (phase == 3) {
            BubbleBashCanvas.savedMenuIndex[2] = BubbleBashCanvas.menuIndex;
            MathUtil.closeMenu();
        }

        if (phase == 1) {
            if (BubbleBashCanvas.dialogDone) {
                BubbleBashCanvas.dialogDone = false;
                BubbleBashCanvas.idleTime = 0L;
                BubbleBashCanvas.repaintMode = 1;
                if (BubbleBashCanvas.dialogId == 538) {
                    if (BubbleBashCanvas.dialogChoice == 1) {
                        BubbleBashCanvas.confirmExit(false);
                    } else if (BubbleBashCanvas.canQuit) {
                        Animator.stopAll();
                        Display2.exitState = -1;
                    }
                }

                // Choice 1 on dialog 155 clears data with argument 72 and switches straight to
                // screen 17.
                if (BubbleBashCanvas.dialogId == 155) {
                    if (BubbleBashCanvas.dialogChoice == 1) {
                        BubbleBashCanvas.clearData(72);
                        Input.setScreen(17);
                    }
                } else if (BubbleBashCanvas.dialogId == 168) {
                    if (BubbleBashCanvas.dialogChoice == 1) {
                        // Choice 1 on dialog 168 restarts through screen 4 toward screen 28 or 9,
                        // depending on returnScreen. Any other returnScreen still switches to
                        // screen 4 without setting the loading fields.
                        if (BubbleBashCanvas.returnScreen == 28) {
                            BubbleBashCanvas.loadingSource = 11;
                            BubbleBashCanvas.nextScreen = 4;
                            BubbleBashCanvas.loadingStep = 8;
                            BubbleBashCanvas.loadingTarget = 28;
                        } else if (BubbleBashCanvas.returnScreen == 9) {
                            BubbleBashCanvas.loadingSource = 11;
                            BubbleBashCanvas.nextScreen = 4;
                            BubbleBashCanvas.loadingStep = 6;
                            BubbleBashCanvas.loadingTarget = 9;
                        }

                        Input.setScreen(4);
                        return;
                    }
                } else if (BubbleBashCanvas.dialogId == 154) {
                    if (BubbleBashCanvas.dialogChoice == 1) {
                        // Choice 1 on dialog 154 counts a reset, saves, loads back to screen 6,
                        // and empties every Actor.pool entry.
                        ++BubbleBashCanvas.resetCount;
                        BubbleBashCanvas.save();
                        BubbleBashCanvas.loadingSource = 11;
                        BubbleBashCanvas.nextScreen = 4;
                        BubbleBashCanvas.loadingStep = 1;
                        BubbleBashCanvas.loadingTarget = 6;
                        Input.setScreen(4);

                        for (int i = 0; i < Actor.pool.length; ++i) {
                            Actor.pool[i] = null;
                        }
                        return;
                    }
                } else if (BubbleBashCanvas.dialogId == 17 && BubbleBashCanvas.dialogChoice == 1) {
                    BubbleBashCanvas.confirmQuit();
                    return;
                }
            } else {
                int action;
                if ((action = Input.readKey()) != 18 && action != 5 && action != 11) {
                    if (action == 19) {
                        // Back and item 152 both clear mapReady before going to screen 17.
                        BubbleBashCanvas.mapReady = false;
                        BubbleBashCanvas.transition = 4;
                        BubbleBashCanvas.nextScreen = 17;
                        BubbleBashCanvas.playSound(13);
                    }
                } else {
                    boolean handled = true;
                    if (BubbleBashCanvas.isLocked(BubbleBashCanvas.menuItems[BubbleBashCanvas.menuIndex] & MathUtil.ID_MASK)) {
                        BubbleBashCanvas.showLocked();
                    } else if ((BubbleBashCanvas.menuItems[BubbleBashCanvas.menuIndex] & MathUtil.ID_MASK) == 533) {
                        BubbleBashCanvas.confirmExit(true);
                        handled = true;
                    } else if ((BubbleBashCanvas.menuItems[BubbleBashCanvas.menuIndex] & MathUtil.ID_MASK) == 152) {
                        BubbleBashCanvas.mapReady = false;
                        BubbleBashCanvas.transition = 4;
                        BubbleBashCanvas.nextScreen = 17;
                    } else if ((BubbleBashCanvas.menuItems[BubbleBashCanvas.menuIndex] & MathUtil.ID_MASK) == 26) {
                        // Item 26 opens screen 14 and resets the saved index of menu 18 to its
                        // first entry.
                        BubbleBashCanvas.savedMenuIndex[18] = 0;
                        BubbleBashCanvas.transition = 4;
                        BubbleBashCanvas.nextScreen = 14;
                    } else if ((BubbleBashCanvas.menuItems[BubbleBashCanvas.menuIndex] & MathUtil.ID_MASK) == 153) {
                        BubbleBashCanvas.transition = 2;
                        MathUtil.showDialog(155, 0, true);
                    } else if ((BubbleBashCanvas.menuItems[BubbleBashCanvas.menuIndex] & MathUtil.ID_MASK) == 167) {
                        BubbleBashCanvas.transition = 2;
                        MathUtil.showDialog(168, 0, true);
                    } else if ((BubbleBashCanvas.menuItems[BubbleBashCanvas.menuIndex] & MathUtil.ID_MASK) == 166) {
                        BubbleBashCanvas.transition = 2;
                        MathUtil.showDialog(154, 0, true);
                    } else if ((BubbleBashCanvas.menuItems[BubbleBashCanvas.menuIndex] & MathUtil.ID_MASK) == 29) {
                        BubbleBashCanvas.transition = 2;
                        MathUtil.showDialog(17, 0, true);
                    } else {
                        handled = false;
                    }

                    if (handled) {
                        BubbleBashCanvas.playSound(14);
                    }
                }

                Input.updateState();
            }
        }

        if (phase == 2) {
            Display2.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
            MathUtil.drawMenu(Display2.graphics);
            MathUtil.drawMenuLayer(0);
            BubbleBashCanvas.repaint = true;
        }
    }

    /**
     * Runs the pause menu (menu 18). Phase 1 reads a key every frame, even while a dialog result
     * is pending; back returns to screen 13 and item 27 goes to screen 30. Phase 2 redraws every
     * frame.
     */
    public static void runPauseMenu(int phase) {
        if (phase == 0) {
            Input.drawGameScreen(true, true, -1258148864);
            MathUtil.buildMenu(18, 1);
            // Item 129, which opens dialog 145 in runOptionsMenu, is removed from this list.
            Input.removeFromList(129, true);
            BubbleBashCanvas.repaintMode = 1;
            BubbleBashCanvas.idleTime = 0L;
            BubbleBashCanvas.repaint = true;
        }

        if (phase == 3) {
            BubbleBashCanvas.savedMenuIndex[18] = BubbleBashCanvas.menuIndex;
            MathUtil.closeMenu();
            MathUtil.hideDialog();
        }

        if (phase == 1) {
            int action = Input.readKey();
            if (BubbleBashCanvas.dialogDone) {
                BubbleBashCanvas.dialogDone = false;
                BubbleBashCanvas.idleTime = 0L;
                BubbleBashCanvas.repaintMode = 1;
                if (BubbleBashCanvas.dialogId == 538 && BubbleBashCanvas.dialogChoice == 1) {
                    BubbleBashCanvas.confirmExit(false);
                }
            } else if (action != 18 && action != 5 && action != 11) {
                if (action == 19) {
                    BubbleBashCanvas.transition = 4;
                    BubbleBashCanvas.nextScreen = 13;
                    BubbleBashCanvas.playSound(13);
                }
            } else {
                boolean handled = true;
                if (BubbleBashCanvas.isLocked(BubbleBashCanvas.menuItems[BubbleBashCanvas.menuIndex] & MathUtil.ID_MASK)) {
                    BubbleBashCanvas.showLocked();
                } else if ((BubbleBashCanvas.menuItems[BubbleBashCanvas.menuIndex] & MathUtil.ID_MASK) == 133) {
                    BubbleBashCanvas.soundOn = true;
                    BubbleBashCanvas.soundActive = true;
                    Input.replaceListItem(133, 132);
                    BubbleBashCanvas.playSound(35);
                } else if ((BubbleBashCanvas.menuItems[BubbleBashCanvas.menuIndex] & MathUtil.ID_MASK) == 132) {
                    // Turning sound off here also stops the music.
                    BubbleBashCanvas.soundOn = false;
                    BubbleBashCanvas.soundActive = false;
                    BubbleBashCanvas.stopMusic();
                    Input.replaceListItem(132, 133);
                } else if ((BubbleBashCanvas.menuItems[BubbleBashCanvas.menuIndex] & MathUtil.ID_MASK) == 131) {
                    BubbleBashCanvas.musicOn = true;
                    Input.replaceListItem(131, 130);
                    // soundActive is forced on only long enough to play sound 35 and then set back
                    // to soundOn, so the confirmation is heard even with sound off.
                    BubbleBashCanvas.soundActive = true;
                    BubbleBashCanvas.playSound(35);
                    BubbleBashCanvas.soundActive = BubbleBashCanvas.soundOn;
                } else if ((BubbleBashCanvas.menuItems[BubbleBashCanvas.menuIndex] & MathUtil.ID_MASK) == 130) {
                    BubbleBashCanvas.musicOn = false;
                    BubbleBashCanvas.stopMusic();
                    Input.replaceListItem(130, 131);
                } else if ((BubbleBashCanvas.menuItems[BubbleBashCanvas.menuIndex] & MathUtil.ID_MASK) == 135) {
                    Input.replaceListItem(135, 136);
                    BubbleBashCanvas.vibrationOn = !BubbleBashCanvas.vibrationOn;
                } else if ((BubbleBashCanvas.menuItems[BubbleBashCanvas.menuIndex] & MathUtil.ID_MASK) == 136) {
                    Input.replaceListItem(136, 135);
                    BubbleBashCanvas.vibrationOn = !BubbleBashCanvas.vibrationOn;
                } else if ((BubbleBashCanvas.menuItems[BubbleBashCanvas.menuIndex] & MathUtil.ID_MASK) == 27) {
                    BubbleBashCanvas.transition = 4;
                    BubbleBashCanvas.nextScreen = 30;
                } else {
                    handled = false;
                }

                if (handled) {
                    BubbleBashCanvas.playSound(14);
                }
            }

            Input.updateState();
        }

        if (phase == 2) {
            Display2.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
            MathUtil.drawMenu(Display2.graphics);
            MathUtil.drawMenuLayer(0);
            BubbleBashCanvas.repaint = true;
        }
    }

    /**
     * Shows the scrolling credits text 539. Phase 0 formats the text with the MIDlet-Version
     * application property and breaks it into lines, phase 1 scrolls or leaves to screen 10, and
     * phase 2 draws the visible lines with arrows.
     */
    public static void runCreditsScreen(int phase) {
        if (phase == 0) {
            Input.setSelection(2, -1, true);
            BubbleBashCanvas.wrappedText = BubbleBashCanvas.getString(539);
            BubbleBashCanvas.wrappedText = BubbleBashCanvas.format(BubbleBashCanvas.wrappedText, new String[]{Display2.midlet.getAppProperty("MIDlet-Version")});
            BubbleBashCanvas.lineOffsets = BubbleBashCanvas.sprites[2].breakLines(BubbleBashCanvas.wrappedText, Display2.screenWidth - 20);
            BubbleBashCanvas.sprites[2].measureText(BubbleBashCanvas.wrappedText, null);
            BubbleBashCanvas.textHeight = Sprite.lastTextHeight;
            // lineCount is (gap + textHeight) / (lineHeight + gap); a 100 px text with 10 px lines
            // and 2 px gaps gives 102 / 12 = 8 lines.
            BubbleBashCanvas.lineCount = (BubbleBashCanvas.sprites[2].lineGap() + BubbleBashCanvas.textHeight) / (BubbleBashCanvas.sprites[2].lineHeight() + BubbleBashCanvas.sprites[2].lineGap());
            BubbleBashCanvas.scrollLine = 0;
            BubbleBashCanvas.repaint = true;
        }

        if (phase == 1) {
            int key;
            // Held key 19 leaves for screen 10 and resets the keys. The scroll checks below still
            // run in the same call.
            if ((key = Display2.getHeldKey()) == 19) {
                Input.setScreen(10);
                Display2.resetKeys();
            }

            // Keys 14 and 2 scroll down while scrollLine + 5 <= lineCount, and keys 8 and 1 scroll
            // up while scrollLine > 0; both request a repaint.
            if (key != 14 && key != 2) {
                if (key == 8 || key == 1) {
                    BubbleBashCanvas.repaint = true;
                    if (BubbleBashCanvas.scrollLine > 0) {
                        --BubbleBashCanvas.scrollLine;
                    }
                }
            } else {
                BubbleBashCanvas.repaint = true;
                if (BubbleBashCanvas.scrollLine + 5 <= BubbleBashCanvas.lineCount) {
                    ++BubbleBashCanvas.scrollLine;
                }
            }
        }

        if (phase == 2 && BubbleBashCanvas.isDirty()) {
            Display2.graphics.setColor(0);
            Display2.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
            BubbleBashCanvas.sprites[2].setPalette(1);
            int rowHeight = BubbleBashCanvas.sprites[2].lineHeight() + BubbleBashCanvas.sprites[2].lineGap();
            int firstLine = BubbleBashCanvas.scrollLine;
            // Lines fit between 32 px margins at the top and bottom; a 320 px screen with 12 px
            // rows shows (320 - 64) / 12 = 21 lines.
            int visibleLines = (Display2.screenHeight - 64) / rowHeight;
            BubbleBashCanvas.sprites[2].drawLines(Display2.graphics, BubbleBashCanvas.wrappedText, BubbleBashCanvas.lineOffsets, Display2.screenWidth >> 1, 32, firstLine, visibleLines, 17, -1);
            Display2.graphics.setColor(16777215);
            // The up arrow appears once scrolled, and the down arrow appears while the same 5-line
            // rule as scrolling still allows a step.
            if (firstLine != 0) {
                Input.drawArrow(Display2.screenWidth >> 1, 16, 0, 5);
            }

            if (firstLine + 5 <= BubbleBashCanvas.lineCount) {
                Input.drawArrow(Display2.screenWidth >> 1, Display2.screenHeight - 16, 1, 5);
            }

            BubbleBashCanvas.repaint = false;
        }
    }

    /**
     * Runs the level select menu (menu 6) with the buffer-backed map. Phase 1 starts a level or
     * goes back, and after the key sequence it also handles keys 7 and 6. Phase 2 redraws the
     * buffer when dirty and keeps repainting while anything is busy or scrolling.
     */
    public static void runLevelSelect(int phase) {
        if (phase == 0) {
            MathUtil.buildMenu(6, 10);
            BubbleBashCanvas.repaintMode = 0;
            BubbleBashCanvas.idleTime = 0L;
            BubbleBashCanvas.repaint = true;
            BubbleBashCanvas.playMusic(1);
            // Layer -1 is drawn into the buffer once on entry, and phase 2 repaints the buffer
            // from it.
            Display2.setTarget(BubbleBashCanvas.bufferGraphics);
            MathUtil.drawMenuLayer(-1);
            Display2.setTarget(null);
        }

        if (phase == 3) {
            MathUtil.closeMenu();
            BubbleBashCanvas.savedMenuIndex[6] = BubbleBashCanvas.menuIndex;
        }

        if (phase == 1) {
            Input.updateState();
            // When autoContinue is 1 and the selection state is 1, the level starts without a key
            // and the selection is cleared.
            if (BubbleBashCanvas.selectionState() == 1 && BubbleBashCanvas.autoContinue == 1) {
                BubbleBashCanvas.returnScreen = 20;
                BubbleBashCanvas.transition = 1;
                BubbleBashCanvas.loadingSource = 17;
                BubbleBashCanvas.nextScreen = 4;
                BubbleBashCanvas.loadingStep = 6;
                BubbleBashCanvas.loadingTarget = 9;
                Input.setSelection(-1, -1, false);
            }

            int key;
            if ((key = Display2.getPressedKey()) != 18 && key != 5 && key != 11) {
                if (key == 19) {
                    // Back only leaves, through screen 4 to screen 6, when the selection state is
                    // 1.
                    if (BubbleBashCanvas.selectionState() == 1) {
                        BubbleBashCanvas.transition = 1;
                        BubbleBashCanvas.loadingSource = 17;
                        BubbleBashCanvas.nextScreen = 4;
                        BubbleBashCanvas.loadingStep = 1;
                        BubbleBashCanvas.loadingTarget = 6;
                        BubbleBashCanvas.playSound(13);
                    }
                } else if (key == 7 && BubbleBashCanvas.cheatStep == -2) {
                    // Only after the key sequence, key 7 resets a slot below 7 and clears its
                    // stars, or sets 9 stars on a later slot. Key 6 sets 9 stars on slots up to 7.
                    if (BubbleBashCanvas.currentSlot() < 7) {
                        BubbleBashCanvas.resetSlot();
                        BubbleBashCanvas.slotAnimator.setFrameSequence(27 + BubbleBashCanvas.currentSlot(), -1);
                        BubbleBashCanvas.slotStars[BubbleBashCanvas.currentSlot()] = -1;
                        BubbleBashCanvas.shownStars = 0;
                        BubbleBashCanvas.targetStars = 0;
                        BubbleBashCanvas.repaint = true;
                        Input.markNeighbours();
                    } else {
                        BubbleBashCanvas.targetStars = 9;
                        BubbleBashCanvas.shownStars = 9;
                        BubbleBashCanvas.slotStars[BubbleBashCanvas.currentSlot()] = 9;
                    }
                } else if (key == 6 && BubbleBashCanvas.cheatStep == -2 && BubbleBashCanvas.currentSlot() <= 7) {
                    BubbleBashCanvas.targetStars = 9;
                    BubbleBashCanvas.shownStars = 9;
                    BubbleBashCanvas.slotStars[BubbleBashCanvas.currentSlot()] = 9;
                }
            } else if (BubbleBashCanvas.selectionState() == 1) {
                BubbleBashCanvas.returnScreen = 20;
                BubbleBashCanvas.transition = 1;
                BubbleBashCanvas.loadingSource = 17;
                BubbleBashCanvas.nextScreen = 4;
                BubbleBashCanvas.loadingStep = 6;
                BubbleBashCanvas.loadingTarget = 9;
                // Confirming commits chosenWorld as the world before loading, with returnScreen 20
                // for the way back.
                BubbleBashCanvas.world = BubbleBashCanvas.chosenWorld;
                BubbleBashCanvas.playSound(14);
            }

            BubbleBashCanvas.updateMenu(true);
        }

        if (phase == 2) {
            if (BubbleBashCanvas.isDirty()) {
                Display2.setTarget(BubbleBashCanvas.bufferGraphics);
                MathUtil.drawMenuLayer(-1);
                MathUtil.drawMenuLayer(0);
                Input.drawHint();
                Display2.setTarget(null);
                MathUtil.drawMenu(Display2.graphics);
                BubbleBashCanvas.repaint = false;
            } else {
                MathUtil.drawMenu(Display2.graphics);
                Input.drawHint();
            }

            // busyCount or a pending scrollDelay keeps repaint on, so animation continues without
            // input.
            if (BubbleBashCanvas.busyCount != 0 || BubbleBashCanvas.scrollDelay > 0) {
                BubbleBashCanvas.repaint = true;
            }
        }

        if (phase == 4) {
            BubbleBashCanvas.playMusic(1);
        }

        // scrollDelay counts down once per call, in whatever phase.
        if (BubbleBashCanvas.scrollDelay > 0) {
            --BubbleBashCanvas.scrollDelay;
        }
    }

    /**
     * Runs the help screen (menu 8) with music 12. Back and confirm both leave through screen 4;
     * the loading target depends on returnScreen. Confirm also commits the pending character and
     * side. Phase 2 lays out the title and all items as text.
     */
    public static void runHelpScreen(int phase) {
        if (phase == 0) {
            MathUtil.buildMenu(8, 11);
            BubbleBashCanvas.repaintMode = 1;
            BubbleBashCanvas.idleTime = 0L;
            BubbleBashCanvas.repaint = true;
            BubbleBashCanvas.playMusic(12);
        }

        if (phase == 3) {
            MathUtil.closeMenu();
        }

        if (phase == 1) {
            if (Display2.screenResized) {
                BubbleBashCanvas.playMusic(12);
            }

            Input.updateState();
            int key;
            if ((key = Display2.getPressedKey()) != 18 && key != 5 && key != 11) {
                if (key == 19) {
                    // A returnScreen other than 6, 9 or 23 sets no loading fields, but sound 13
                    // still plays.
                    if (BubbleBashCanvas.returnScreen == 6) {
                        BubbleBashCanvas.savedMenuIndex[0] = 0;
                        BubbleBashCanvas.transition = 1;
                        BubbleBashCanvas.loadingSource = 12;
                        BubbleBashCanvas.nextScreen = 4;
                        BubbleBashCanvas.loadingStep = 1;
                        BubbleBashCanvas.loadingTarget = 6;
                    } else if (BubbleBashCanvas.returnScreen == 9) {
                        BubbleBashCanvas.transition = 1;
                        BubbleBashCanvas.loadingSource = 12;
                        BubbleBashCanvas.nextScreen = 4;
                        BubbleBashCanvas.loadingStep = 6;
                        BubbleBashCanvas.loadingTarget = 9;
                    } else if (BubbleBashCanvas.returnScreen == 23) {
                        BubbleBashCanvas.transition = 1;
                        BubbleBashCanvas.loadingSource = 12;
                        BubbleBashCanvas.nextScreen = 4;
                        BubbleBashCanvas.loadingStep = 5;
                        BubbleBashCanvas.loadingTarget = 23;
                    }

                    BubbleBashCanvas.playSound(13);
                }
            } else if (BubbleBashCanvas.canConfirm()) {
                // On confirm, returnScreen 6 and 20 both lead to screen 20, while 9 and 23 lead
                // back to themselves.
                if (BubbleBashCanvas.returnScreen == 6) {
                    BubbleBashCanvas.transition = 1;
                    BubbleBashCanvas.loadingSource = 12;
                    BubbleBashCanvas.nextScreen = 4;
                    BubbleBashCanvas.loadingStep = 10;
                    BubbleBashCanvas.loadingTarget = 20;
                } else if (BubbleBashCanvas.returnScreen == 9) {
                    BubbleBashCanvas.transition = 1;
                    BubbleBashCanvas.loadingSource = 12;
                    BubbleBashCanvas.nextScreen = 4;
                    BubbleBashCanvas.loadingStep = 6;
                    BubbleBashCanvas.loadingTarget = 9;
                } else if (BubbleBashCanvas.returnScreen == 20) {
                    BubbleBashCanvas.transition = 1;
                    BubbleBashCanvas.loadingSource = 12;
                    BubbleBashCanvas.nextScreen = 4;
                    BubbleBashCanvas.loadingStep = 10;
                    BubbleBashCanvas.loadingTarget = 20;
                } else if (BubbleBashCanvas.returnScreen == 23) {
                    BubbleBashCanvas.transition = 1;
                    BubbleBashCanvas.loadingSource = 12;
                    BubbleBashCanvas.nextScreen = 4;
                    BubbleBashCanvas.loadingStep = 5;
                    BubbleBashCanvas.loadingTarget = 23;
                }

                BubbleBashCanvas.character = BubbleBashCanvas.pendingCharacter;
                BubbleBashCanvas.side = BubbleBashCanvas.pendingSide;
                BubbleBashCanvas.playSound(14);
            }

            BubbleBashCanvas.updateMenu(true);
        }

        if (phase == 2) {
            Display2.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
            Display2.graphics.setColor(0);
            Display2.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
            MathUtil.drawMenu(Display2.graphics);
            MathUtil.drawMenuLayer(-1);
            BubbleBashCanvas.repaint = false;
            // layoutText returns the y for the next block, so the title and then each item follow
            // one another down the screen.
            int textY = MathUtil.layoutText(0, -1, BubbleBashCanvas.getString(BubbleBashCanvas.titleId), true);

            for (int i = 0; i < BubbleBashCanvas.itemCount; ++i) {
                textY = MathUtil.layoutText(0, textY, BubbleBashCanvas.getString(BubbleBashCanvas.menuItems[i]), true);
            }
        }
    }

    /**
     * Runs the upgrade menu (menu 13). Item 33 opens screen 28, and item 32 starts world 11 from
     * stage 0 through screen 17. Phase 3 saves the index and settings and marks 27 as the screen
     * to return to.
     */
    public static void runUpgradeScreen(int phase) {
        if (phase == 0) {
            if (BubbleBashCanvas.returnScreen == 6) {
                // Coming from screen 6 starts the menu at its first item instead of the saved one.
                BubbleBashCanvas.savedMenuIndex[13] = 0;
            }

            MathUtil.buildMenu(13, 1);
            BubbleBashCanvas.playMenuMusic(BubbleBashCanvas.returnScreen != 6, true);
            BubbleBashCanvas.resetMenu();
            BubbleBashCanvas.repaintMode = 1;
            BubbleBashCanvas.idleTime = 0L;
            BubbleBashCanvas.repaint = true;
        }

        if (phase == 3) {
            BubbleBashCanvas.savedMenuIndex[13] = BubbleBashCanvas.menuIndex;
            BubbleBashCanvas.returnScreen = 27;
            MathUtil.closeMenu();
            BubbleBashCanvas.save();
            BubbleBashCanvas.returnScreen = 27;
        }

        if (phase == 1) {
            Input.updateState();
            int action;
            if ((action = Input.readKey()) != 18 && action != 5 && action != 11) {
                if (action == 19) {
                    BubbleBashCanvas.transition = 4;
                    BubbleBashCanvas.nextScreen = 6;
                }
            } else if ((BubbleBashCanvas.menuItems[BubbleBashCanvas.menuIndex] & MathUtil.ID_MASK) == 33) {
                BubbleBashCanvas.transition = 1;
                BubbleBashCanvas.nextScreen = 28;
                BubbleBashCanvas.loadingSource = 8;
            } else if ((BubbleBashCanvas.menuItems[BubbleBashCanvas.menuIndex] & MathUtil.ID_MASK) == 32) {
                BubbleBashCanvas.levelScore = 0;
                BubbleBashCanvas.world = 11;
                BubbleBashCanvas.stage = 0;
                BubbleBashCanvas.transition = 1;
                BubbleBashCanvas.nextScreen = 17;
                BubbleBashCanvas.loadingSource = 2;
                // sprites[21] is dropped before loading the level, so it is loaded again there.
                BubbleBashCanvas.sprites[21] = null;
            }
        }

        if (phase == 2) {
            Display2.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
            if (BubbleBashCanvas.isDirty() || Display2.screenResized) {
                Display2.graphics.setColor(0);
                Display2.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
                MathUtil.drawMenu(Display2.graphics);
                if (!BubbleBashCanvas.popupShown) {
                    MathUtil.drawMenuLayer(-1);
                }

                BubbleBashCanvas.repaint = true;
            }
        }
    }

    /**
     * Runs the level map menu (menu 14). Phase 0 restores the grid cursor from the saved index.
     * Phase 1 starts the selected level or goes back to screen 27. Phase 2 redraws both layers
     * every frame.
     */
    public static void runStoreScreen(int phase) {
        if (phase == 0) {
            if (BubbleBashCanvas.returnScreen == 17) {
                MathUtil.hideDialog();
            }

            MathUtil.buildMenu(14, 15);
            Input.setSelection(2, -1, false);
            int saved;
            // The saved index is split by gridCols; with 5 columns, index 12 is row 2, column 2.
            BubbleBashCanvas.gridRow = (saved = BubbleBashCanvas.savedMenuIndex[14]) / BubbleBashCanvas.gridCols;
            BubbleBashCanvas.gridCol = saved % BubbleBashCanvas.gridCols;
            BubbleBashCanvas.menuIndex = saved;
            int firstNode = MathUtil.getBase(BubbleBashCanvas.layoutId);
            // Field 7 of the node's layout entry selects cursor sequence 40 + nodeType*7, and the
            // module rect gives its position, offset by the map scroll.
            short nodeType = BubbleBashCanvas.layouts[BubbleBashCanvas.layoutId][BubbleBashCanvas.menuIndex + firstNode][7];
            BubbleBashCanvas.sprites[33].getModuleRect(0, 0, BubbleBashCanvas.menuIndex, BubbleBashCanvas.bounds, 0);
            BubbleBashCanvas.cursorAnimator.setFrameSequence(40 + nodeType * 7, -1);
            Animator cursor = BubbleBashCanvas.cursorAnimator;
            cursor.x = BubbleBashCanvas.bounds[0] - BubbleBashCanvas.mapScrollX;
            cursor.y = BubbleBashCanvas.bounds[1];
            if (Input.getRowOf(BubbleBashCanvas.gridRow) == 1) {
                Input.setSelection(2, 0, false);
            } else {
                Input.setSelection(2, -1, false);
            }

            BubbleBashCanvas.repaintMode = 1;
            BubbleBashCanvas.idleTime = 0L;
            BubbleBashCanvas.repaint = true;
        }

        if (phase == 3) {
            BubbleBashCanvas.savedMenuIndex[14] = BubbleBashCanvas.menuIndex;
            BubbleBashCanvas.returnScreen = 28;
            MathUtil.closeMenu();
        }

        if (phase == 1) {
            if (BubbleBashCanvas.dialogDone) {
                BubbleBashCanvas.dialogDone = false;
                BubbleBashCanvas.idleTime = 0L;
                BubbleBashCanvas.repaintMode = 1;
            } else {
                Input.updateState();
                int key;
                if ((key = Display2.getPressedKey()) != 18 && key != 5 && key != 11) {
                    if (key == 19) {
                        BubbleBashCanvas.transition = 1;
                        BubbleBashCanvas.loadingSource = 15;
                        BubbleBashCanvas.nextScreen = 4;
                        BubbleBashCanvas.loadingStep = 1;
                        BubbleBashCanvas.loadingTarget = 27;
                        BubbleBashCanvas.playSound(13);
                    }
                } else if (Input.getRowOf(BubbleBashCanvas.gridRow) == 1) {
                    BubbleBashCanvas.levelScore = 0;
                    BubbleBashCanvas.world = 8 + BubbleBashCanvas.menuIndex / 10;
                    BubbleBashCanvas.stage = BubbleBashCanvas.menuIndex % 10;
                    BubbleBashCanvas.transition = 1;
                    BubbleBashCanvas.loadingSource = 15;
                    BubbleBashCanvas.nextScreen = 4;
                    BubbleBashCanvas.loadingStep = 2;
                    BubbleBashCanvas.loadingTarget = 17;
                    BubbleBashCanvas.playSound(14);
                }

                BubbleBashCanvas.updateMenu(true);
            }
        }

        if (phase == 2) {
            Display2.graphics.setColor(0);
            Display2.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
            MathUtil.drawMenuLayer(-1);
            BubbleBashCanvas.repaint = false;
            MathUtil.drawMenuLayer(0);
        }
    }

    /**
     * Runs the score screen (menu 15), freeing memory on entry. Phase 1 leaves through screen 4 to
     * returnScreen. Phase 2 redraws everything when dirty or resized, and otherwise redraws only
     * small squares around two nodes.
     */
    public static void runScoreScreen(int phase) {
        if (phase == 0) {
            BubbleBashCanvas.freeMemory();
            MathUtil.buildMenu(15, 16);
            Input.setSelection(2, -1, false);
            BubbleBashCanvas.repaintMode = 1;
            BubbleBashCanvas.idleTime = 0L;
            BubbleBashCanvas.repaint = true;
        }

        if (phase == 3) {
            MathUtil.closeMenu();
            BubbleBashCanvas.savedMenuIndex[15] = BubbleBashCanvas.menuIndex;
        }

        if (phase == 1) {
            if (BubbleBashCanvas.dialogDone) {
                BubbleBashCanvas.dialogDone = false;
                BubbleBashCanvas.idleTime = 0L;
                BubbleBashCanvas.repaintMode = 1;
                if (BubbleBashCanvas.dialogId == 17 && BubbleBashCanvas.dialogChoice == 1) {
                    Display2.exitState = -1;
                    return;
                }
            } else {
                Input.updateState();
                int key;
                // Of the keys tested, only 19 satisfies this condition, so the confirm keys do
                // nothing on this screen.
                if ((key = Display2.getPressedKey()) != 18 && key != 5 && key != 11 && key == 19) {
                    BubbleBashCanvas.freeMemory();
                    BubbleBashCanvas.transition = 1;
                    BubbleBashCanvas.loadingSource = 16;
                    BubbleBashCanvas.nextScreen = 4;
                    BubbleBashCanvas.loadingStep = 1;
                    BubbleBashCanvas.loadingTarget = BubbleBashCanvas.returnScreen;
                    BubbleBashCanvas.playSound(13);
                }
            }

            BubbleBashCanvas.updateMenu(true);
        }

        if (phase == 2) {
            Display2.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
            // When dirty or resized, the whole screen is cleared and redrawn and repaint stays on.
            // The clipped redraw below runs only otherwise.
            if (BubbleBashCanvas.isDirty() || Display2.screenResized) {
                Display2.graphics.setColor(0);
                Display2.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
                if (!BubbleBashCanvas.popupShown) {
                    MathUtil.drawMenuLayer(-1);
                }

                BubbleBashCanvas.repaint = true;
                MathUtil.drawMenuLayer(0);
                return;
            }

            // only redraw the areas around the previous and current node
            Display2.setClip(BubbleBashCanvas.layouts[BubbleBashCanvas.layoutId][BubbleBashCanvas.lastNode][1] - 10, BubbleBashCanvas.layouts[BubbleBashCanvas.layoutId][BubbleBashCanvas.lastNode][2] - 10, 20, 20);
            // Each clip is a 20x20 square centred on the node's layout x and y (fields 1 and 2); a
            // node at (100, 60) redraws x 90..110 and y 50..70.
            MathUtil.drawMenu(Display2.graphics);
            MathUtil.drawMenuLayer(0);
            Display2.setClip(BubbleBashCanvas.layouts[BubbleBashCanvas.layoutId][BubbleBashCanvas.currentNode][1] - 10, BubbleBashCanvas.layouts[BubbleBashCanvas.layoutId][BubbleBashCanvas.currentNode][2] - 10, 20, 20);
            MathUtil.drawMenu(Display2.graphics);
            MathUtil.drawMenuLayer(0);
        }
    }

    /**
     * Shows a MenuRenderer page. Phase 0 frees the game's actors and buffer, phase 1 turns keys
     * into page actions, phase 2 paints, phase 3 restores the viewport and game, and phases 4 and
     * 5 pause and resume the renderer.
     */
    public static void runInfoScreen(int phase) {
        if (phase == 0) {
            // Actors, the off-screen buffer and spare memory are released, after a save, before
            // the page is shown. Phase 3 restores them through restoreGame.
            Actor.releaseAll();
            BubbleBashCanvas.save();
            BubbleBashCanvas.bufferImage = null;
            BubbleBashCanvas.bufferGraphics = null;
            BubbleBashCanvas.freeMemory();
            Input.setSelection(-1, -1, false);
            // vipZoneRequested is set by the main menu's item 541, which opens the VIP page instead
            // of the standard page.
            if (vipZoneRequested) {
                MenuRenderer.showVipZone();
            } else {
                MenuRenderer.showPage(BubbleBashCanvas.getString(14), 0);
            }
        }

        if (phase == 3) {
            MathUtil.resizeViewport(Display2.screenWidth, Display2.screenHeight);
            BubbleBashCanvas.restoreGame();
        }

        if (phase == 1) {
            int key = Display2.getPressedKey();
            int action = 0;
            // Keys are mapped onto page actions in pairs (1 or 8, 2 or 14, 3 or 10, 4 or 12). Keys
            // 5, 11 and 18 map to 25, 19 maps to 26, and any other key sends 0.
            switch (key) {
                case 1:
                case 8:
                    action = 21;
                    break;
                case 2:
                case 14:
                    action = 32;
                    break;
                case 3:
                case 10:
                    action = 23;
                    break;
                case 4:
                case 12:
                    action = 24;
                    break;
                case 5:
                case 11:
                case 18:
                    action = 25;
                    break;
                case 19:
                    action = 26;
                    break;
                default:
                    break;
            }

            // When handleKey reports the page finished, the VIP request is cleared and screen 6
            // follows.
            if (MenuRenderer.handleKey(action)) {
                vipZoneRequested = false;
                Input.setScreen(6);
            }
        }

        if (phase == 2) {
            MenuRenderer.paint(Display2.graphics);
        }

        if (phase == 4) {
            MenuRenderer.setActive(false);
        }

        if (phase == 5) {
            MenuRenderer.setActive(true);
        }
    }

    /**
     * Runs the exit screen. Phase 0 saves and sets the selection. In phase 1, back either returns
     * to the current screen or saves and exits, and confirm calls confirmExit(false). Phase 2
     * draws texts that depend on exitMode and freshStart.
     */
    public static void runExitScreen(int phase) {
        if (phase == 0) {
            Input.setSelection(531, 530, false);
            BubbleBashCanvas.save();
            BubbleBashCanvas.repaintMode = 1;
            BubbleBashCanvas.idleTime = 0L;
            // exitTimer restarts only in exit mode.
            if (BubbleBashCanvas.exitMode) {
                BubbleBashCanvas.exitTimer = 0;
            }

            BubbleBashCanvas.repaint = true;
        }

        if (phase == 3) {
            BubbleBashCanvas.save();
        }

        if (phase == 1) {
            int key;
            if ((key = Display2.getPressedKey()) != 18 && key != 5 && key != 11) {
                if (key == 19) {
                    BubbleBashCanvas.repaint = true;
                    // Without exitMode or canQuit, back only re-enters the current screen;
                    // otherwise the game saves and sets exitState to -1.
                    if (!BubbleBashCanvas.exitMode && !BubbleBashCanvas.canQuit) {
                        Input.setScreen(BubbleBashCanvas.screen);
                    } else {
                        BubbleBashCanvas.save();
                        Display2.exitState = -1;
                    }
                }
            } else {
                BubbleBashCanvas.confirmExit(false);
            }
        }

        if (phase == 2) {
            Display2.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
            Display2.graphics.setColor(0);
            Display2.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
            int titleY = BubbleBashCanvas.sprites[3].frameHeight(0);
            // Exit mode shows title 540, hint 537 at two thirds of the height, and message 542
            // after a fresh start or 536 otherwise, in font 4. Otherwise message 538 is drawn at
            // mid-screen in font 2.
            if (BubbleBashCanvas.exitMode) {
                String title = BubbleBashCanvas.sprites[3].wrap(BubbleBashCanvas.getString(540), 236);
                BubbleBashCanvas.sprites[3].drawTextCentered(Display2.graphics, title, Display2.screenWidth >> 1, titleY, 3);
                BubbleBashCanvas.sprites[4].resetPalette();
                BubbleBashCanvas.sprites[4].setPalette(0);
                String hint = BubbleBashCanvas.sprites[4].wrap(BubbleBashCanvas.getString(537), 236);
                BubbleBashCanvas.sprites[4].drawTextCentered(Display2.graphics, hint, Display2.screenWidth >> 1, (Display2.screenHeight << 1) / 3, 3);
                String message;
                if (BubbleBashCanvas.freshStart) {
                    message = BubbleBashCanvas.sprites[4].wrap(BubbleBashCanvas.getString(542), 236);
                } else {
                    message = BubbleBashCanvas.sprites[4].wrap(BubbleBashCanvas.getString(536), 236);
                }

                BubbleBashCanvas.sprites[4].drawTextCentered(Display2.graphics, message, Display2.screenWidth >> 1, (Display2.screenHeight >> 1) - titleY, 3);
                Input.drawSoftKeys();
                return;
            }

            String title = BubbleBashCanvas.sprites[3].wrap(BubbleBashCanvas.getString(540), 236);
            BubbleBashCanvas.sprites[3].drawTextCentered(Display2.graphics, title, Display2.screenWidth >> 1, titleY, 3);
            BubbleBashCanvas.sprites[2].resetPalette();
            BubbleBashCanvas.sprites[2].setPalette(1);
            String message = BubbleBashCanvas.sprites[2].wrap(BubbleBashCanvas.getString(538), 236);
            BubbleBashCanvas.sprites[2].drawTextCentered(Display2.graphics, message, Display2.screenWidth >> 1, Display2.screenHeight >> 1, 3);
            Input.drawSoftKeys();
        }
    }
}
