/*
 * Actor keeps a fixed pool of 300 reusable scene objects and eight doubly linked lists of the ones
 * in use, each kept in sortKey order as actors are inserted. A spawn method takes a free slot
 * (state -1), fills the shared argBuffer, lets loadArgs set the fields for that kind, and inserts
 * the actor into a list. Each frame, updateAll and renderList walk the lists: update advances the
 * actor's Animator and runs its per-state motion or callbacks, and free returns a slot by marking
 * it -1 and unlinking it. initPool must run before any spawn, because findFree reads every pool
 * entry.
 */
import javax.microedition.lcdui.Graphics;

final class Actor {
    /**
     * Actors are only created in initPool and are reused after that; an entry whose state is -1 is
     * free.
     */
    static Actor[] pool = new Actor[300];
    /**
     * Shared scratch space; each spawn fills it and loadArgs reads it at once, so it holds no
     * value between calls.
     */
    private static int[] argBuffer = new int[8];

    /**
     * Head of each list, indexed 0 to 7; a null head means that list is empty.
     */
    static Actor[] activeLists = new Actor[8];

    private int elapsed;
    private int phase;
    Animator player;
    /**
     * Chooses the behaviour in loadArgs, update and render: 2, 3, 4, 5, 100 and 101 are handled,
     * and -1 marks a free or discarded slot.
     */
    private int state;
    private int anim;
    private int timer;
    private int speed;
    private int startX;
    private int startY;
    private int targetX;
    private int targetY;
    /**
     * Bit 1 lets reorderList move the actor by posY, bit 4 hides it in render, and bit 8 freezes
     * its Animator in update.
     */
    private int flags;
    private int frameSet;
    private int extra;
    private int textId;
    private int cursor;
    private int loopIndex;
    int posX;
    int posY;
    private int pendingValue;
    private int pendingIndex;
    private int pendingSum;
    private int lastIndex;
    Actor next;
    private Actor prev;
    /**
     * -1 means the actor is on no list; unlink only touches neighbours and the list head when this
     * is 0 or more.
     */
    private int listIndex;
    private int resultCode;

    Actor() {
        listIndex = -1;
    }

    /**
     * Any other kind sets state to -1, so the next update unlinks the actor.
     */
    private void loadArgs(int type, int[] args) {
        state = type;
        switch (state) {
            case 2:
                posX = args[0];
                posY = args[1];
                elapsed = args[2];
                return;
            case 3:
                targetX = args[1];
                targetY = args[2];
                // Starts at the bottom-left or bottom-right corner, with the curve's control point
                // a quarter of the way toward the target. With args[0] of 2 and a target of (120,
                // 100): posX = 0, startX = 0 + (120 >> 2) = 30, and startY = 100 - ((100 - 320) >>
                // 2) = 155.
                posX = args[0] == 2 ? 0 : 240;
                posY = 320;
                startX = posX + ((targetX - posX) >> 2);
                startY = targetY - ((targetY - posY) >> 2);
                elapsed = 0;
                return;
            case 4:
                posX = args[0];
                posY = args[1];
                elapsed = 1100;
                textId = args[2];
                targetX = posX;
                targetY = posY;
                Sprite font = BubbleBashCanvas.fonts[2];
                String text = BubbleBashCanvas.getString(textId);
                // Sprite.lastTextWidth is read on the next line, straight after this measurement.
                font.measureText(text, null);
                // Half the text width plus padding, so text centred on targetX stays on screen.
                // With a width of 60 and textPad 4, minX = 4 + 2 + 30 = 36, and a posX of 10 is
                // moved to 36.
                int minX = BubbleBashCanvas.textPad + 2 + (Sprite.lastTextWidth >> 1);
                if (targetX < minX) {
                    targetX = minX;
                } else if (targetX > Display2.screenWidth - minX) {
                    targetX = Display2.screenWidth - minX;
                }
                phase = 0;
                return;
            case 5:
                posX = args[0];
                posY = args[1];
                elapsed = args[2];
                startX = args[3];
                startY = args[4];
                frameSet = args[5];
                extra = args[6];
                speed = args[7];
                return;
            case 100:
                posX = args[0];
                posY = args[1];
                elapsed = args[2];
                flags = 0;
                pendingIndex = -1;
                lastIndex = -1;
                return;
            default:
                state = -1;
                return;
        }
    }

    final void update() {
        // Flag 8, set by pauseAnimation, freezes the animation without taking the actor off its list.
        if (player != null && (flags & 8) == 0) {
            player.advance(Display2.frameDelta);
        }

        switch (state) {
            // Reached when loadArgs rejected the kind; the actor leaves its list but is not
            // otherwise reset.
            case -1:
                unlink();
                return;

            case 2:
            default:
                return;

            case 3:
                elapsed += Display2.frameDelta;
                if (elapsed <= 1000) {
                    // Maps 0..1000 ms to 0..256. At 500 ms, (500 << 8) / 1000 = 128.
                    int t = (elapsed << 8) / 1000;
                    // The current position is passed as the curve start on each frame, so the
                    // actor closes in on the target and stops there once 1000 ms have passed.
                    Display2.quadCurvePoint(posX, posY, startX, startY, targetX, targetY, t);
                    posX = Display2.curveX;
                    posY = Display2.curveY;
                }
                return;

            case 4:
                // Timeline: up to 1000 ms the text blinks in render, from 1000 to 1500 ms it rises
                // 16 px, and after that the actor frees itself.
                phase += Display2.frameDelta;
                if (phase > 1500) {
                    free(this);
                } else if (phase > 1000) {
                    // The subtraction binds tighter than the shift. At phase 1250, (250 << 4) /
                    // 500 = 8, so the text is drawn 8 px above posY.
                    targetY = posY - ((phase - 1000 << 4) / 500);
                }
                return;

            case 100:
                if (player == null) {
                    return;
                }
                switch (anim) {
                    case 30:
                        resetPending();
                        if (player.isDone()) {
                            BubbleBashCanvas.reportResult(resultCode);
                            // Cleared so that later updates, while the animation stays done,
                            // report 0 instead of repeating the code.
                            resultCode = 0;
                        }
                        return;

                    case 10:
                        resetPending();
                        if (player.isDone()) {
                            BubbleBashCanvas.reportResult(resultCode);
                            // A one-shot: the actor reports once, then returns its slot to the
                            // pool.
                            free(this);
                        }
                        return;

                    case 20:
                        resetPending();
                        // Kind 20 loops forever, so isDone never becomes true; the last frame is
                        // checked instead, and the report repeats on every update that lands on
                        // it.
                        if (player.getFrameCount() - 1 == player.frameIndex) {
                            BubbleBashCanvas.reportResult(resultCode);
                        }
                        return;
                }
                return;

            case 101:
                if (player == null) {
                    return;
                }
                resetPending();
                // When the current sequence reaches its last frame, the actor switches to the
                // queued sequence (cursor) and kind (loopIndex) set by setMotion or setLoop, and
                // returns to state 100.
                if (player.getFrameCount() - 1 == player.frameIndex) {
                    state = 100;
                    anim = loopIndex;
                    if (anim == 20) {
                        player.setFrameSequence(cursor, -1);
                    } else {
                        player.setFrameSequence(cursor, 1);
                    }
                }
                return;
        }
    }

    /**
     * Per-frame triggers: when the animation reaches pendingIndex, pendingValue is reported once
     * and the trigger is disarmed with -1. lastIndex works the same way but reports 0.
     */
    private void resetPending() {
        if (pendingIndex == player.frameIndex) {
            BubbleBashCanvas.reportResult(pendingValue);
            pendingValue = 0;
            pendingIndex = -1;
        }
        if (lastIndex == player.frameIndex) {
            BubbleBashCanvas.reportResult(0);
            pendingSum = 0;
            lastIndex = -1;
        }
    }

    public final void render() {
        switch (state) {
            case 1:
                return;

            case 2:
            default:
                return;

            case 3:
                player.animation.selectFrameSet(frameSet);
                player.x = posX;
                player.y = posY;
                player.draw();
                return;

            case 4:
                // Before 1000 ms the text shows only while bit 0x100 of phase is set, so it
                // toggles every 256 ms. At 300 ms (0x12C) it is drawn; at 520 ms (0x208) it is
                // hidden.
                if (phase <= 1000 && (phase & 0x100) == 0) {
                    return;
                }
                BubbleBashCanvas.fonts[2].drawText(Display2.graphics, BubbleBashCanvas.getString(textId), targetX, targetY, 3, true);
                return;

            case 5:
                Display2.drawGradient(posX, posY, startX, startY, frameSet, extra, speed);
                return;

            case 100:
            case 101:
                if ((flags & 4) != 0) {
                    return;
                }
                player.animation.selectFrameSet(frameSet);
                player.x = posX;
                player.y = posY;
                player.draw();
                return;
        }
    }

    /**
     * elapsed (the layer) dominates, then the row cell, then the column cell, with 10 bits for
     * each cell term. Layer 2, row 3, column 5 gives 2097152 + 3072 + 5 = 2100229.
     */
    private int sortKey() {
        return (elapsed << 20) + (Display2.toCell(posY) << 10) + Display2.toCell(posX);
    }

    public static void initPool() {
        int i = 0;
        while (i < 300) {
            pool[i] = new Actor();
            // Each slot owns its Animator for life; free only resets it.
            pool[i].player = new Animator();
            Actor a = pool[i];
            int v = 0;
            pool[i].pendingSum = v;
            a.pendingValue = v;
            pool[i].listIndex = -1;
            pool[i].next = null;
            pool[i].prev = null;
            pool[i].state = -1;
            pool[i].timer = -1;
            i++;
        }
    }

    public static void release(Actor actor) {
        free(actor);
    }

    public static void releaseAll() {
        int i = 0;
        while (i < 300) {
            free(pool[i]);
            i++;
        }
    }

    public static void free(Actor a) {
        // Freeing twice is harmless: a slot already at -1 is left alone.
        if (a == null || a.state == -1) {
            return;
        }
        a.state = -1;
        a.unlink();
        if (a.player != null) {
            a.player.reset();
        }
        if (a.timer >= 0) {
            a.timer = -1;
        }
    }

    /**
     * Scans from index 0 and returns the lowest free slot, or null when all 300 are in use.
     */
    private static Actor findFree() {
        Actor result = null;
        int i = 0;
        while (i < 300 && result == null) {
            Actor a = pool[i];
            if (a.state == -1) {
                result = a;
            }
            i++;
        }
        return result;
    }

    public static Actor spawnSprite(int x, int y, int pieceX, int pieceY, int pieceSet, int idx, int frame, int layer, int reserved) {
        Actor a = findFree();
        argBuffer[0] = x;
        argBuffer[1] = y;
        argBuffer[2] = layer;
        argBuffer[3] = pieceX;
        argBuffer[4] = pieceY;
        argBuffer[5] = pieceSet;
        argBuffer[6] = idx;
        // Becomes the speed field that is passed to drawGradient.
        argBuffer[7] = 32;
        a.loadArgs(5, argBuffer);
        a.listIndex = -1;
        a.next = null;
        a.prev = null;
        insertIntoList(a, 4);
        return a;
    }

    public static Actor spawnSimple(int frame, int x, int y, int list) {
        Actor a = findFree();
        argBuffer[0] = x;
        argBuffer[1] = y;
        argBuffer[2] = frame;
        // frame is stored as the text id for the floating text.
        a.loadArgs(4, argBuffer);
        a.listIndex = -1;
        a.next = null;
        a.prev = null;
        insertIntoList(a, 1);
        return a;
    }

    public static Actor spawnTrack(Actor2 other, int layer, Actor2 ctx) {
        Actor tracker = findFree();
        argBuffer[0] = other.offsetX;
        argBuffer[1] = other.offsetY;
        argBuffer[2] = layer;
        // Loaded before findDuplicate so that the lookup sees the new actor's position and layer.
        tracker.loadArgs(2, argBuffer);
        Actor existing = BubbleBashCanvas.findDuplicate(tracker);
        tracker.listIndex = -1;
        tracker.next = null;
        tracker.prev = null;
        // Only one actor is kept. If a match exists and other already holds this layer or a higher
        // one, the new actor is dropped. Otherwise other records the new layer, and any match is
        // freed before the new actor goes onto list 6.
        if (existing != null && other.seqIndex >= layer) {
            free(tracker);
        } else {
            other.prevParent = ctx;
            other.seqIndex = layer;
            if (existing == null) {
                insertIntoList(tracker, 6);
            } else {
                free(existing);
                insertIntoList(tracker, 6);
            }
        }
        return tracker;
    }

    private static void insertIntoList(Actor actor, int list) {
        actor.listIndex = list;
        Actor prev = null;
        Actor cur = activeLists[list];
        // Stops at the first actor whose key is equal or larger, so a new actor goes ahead of
        // existing actors with the same key.
        while (cur != null && actor.sortKey() > cur.sortKey()) {
            prev = cur;
            cur = cur.next;
        }
        actor.prev = prev;
        actor.next = cur;
        if (prev == null) {
            activeLists[list] = actor;
        } else {
            prev.next = actor;
        }
        if (cur != null) {
            cur.prev = actor;
        }
    }

    public static void clearAll() {
        int i = 0;
        while (i < 8) {
            clearList(i);
            i++;
        }
    }

    static void clearList(int list) {
        while (activeLists[list] != null) {
            // Each free unlinks the current head, so the loop ends when the list is empty.
            free(activeLists[list]);
        }
    }

    static void updateAll() {
        int i = 0;
        while (i < 8) {
            Actor cur = activeLists[i];
            while (cur != null) {
                // Saved before update, because update can free the actor and clear its next link.
                Actor nextActor = cur.next;
                cur.update();
                cur = nextActor;
            }
            i++;
        }
    }

    static void renderList(int list) {
        Actor cur = activeLists[list];
        while (cur != null) {
            cur.render();
            cur = cur.next;
        }
    }

    static void reorderList(int list) {
        int i = 1;
        Actor cur = activeLists[i];
        while (cur != null) {
            // Only flagged actors are moved, and only when their posY is out of order with a
            // neighbour; insertIntoList puts them back in sortKey order.
            if ((cur.flags & 1) != 0 && ((cur.next != null && cur.posY > cur.next.posY) || (cur.prev != null && cur.posY < cur.prev.posY))) {
                int savedList = cur.listIndex;
                cur.unlink();
                insertIntoList(cur, savedList);
            }
            cur = cur.next;
        }
    }

    public static Actor createAnimActor(Sprite frames, int frameSet, int x, int y, int sequence, int layer, int animType, int list) {
        return createAnimActor(frames, frameSet, x, y, sequence, layer, animType, list, 0);
    }

    public static Actor createAnimActor(Sprite frames, int frameSet, int x, int y, int sequence, int layer, int animType, int list, int resultCode) {
        Actor a = findFree();
        argBuffer[0] = x;
        argBuffer[1] = y;
        argBuffer[2] = layer;
        a.loadArgs(100, argBuffer);
        a.frameSet = frameSet;
        a.anim = animType;
        a.player.attach(frames);
        Animator animator = a.player;
        int px = argBuffer[0];
        animator.x = px;
        animator.y = argBuffer[1];
        // Kind 20 plays its sequence in an endless loop; any other kind plays it once.
        if (animType == 20) {
            a.player.setFrameSequence(sequence, -1);
        } else {
            a.player.setFrameSequence(sequence, 1);
        }
        a.listIndex = -1;
        a.next = null;
        a.prev = null;
        // A negative list leaves the actor off every list, so updateAll and renderList skip it.
        if (list >= 0) {
            insertIntoList(a, list);
        }
        a.resultCode = resultCode;
        return a;
    }

    public static void setMotion(Actor actor, int sequence, int animType, int nextSequence, int nextAnimType) {
        if (actor == null) {
            return;
        }
        actor.pendingValue = 0;
        actor.resultCode = 0;
        // Starts the sequence, then sets frame 0, and clears flag 8 at the end so that a paused
        // actor moves again.
        startAnimInternal(actor, sequence, animType, true);
        setFrame(actor, sequence, 0);
        actor.anim = animType;
        actor.cursor = nextSequence;
        actor.loopIndex = nextAnimType;
        // A next sequence other than -1 puts the actor in state 101, so the sequence chains into the
        // next one when it finishes.
        if (actor.cursor != -1) {
            actor.state = 101;
        }
        if (actor != null) {
            actor.flags &= -9;
        }
    }

    public static void attachAnim(Actor actor, Sprite sprite, int type, int frameSet) {
        actor.player.attach(sprite);
        startAnimInternal(actor, type, 10, true);
    }

    public static void startAnim(Actor actor, int anim1, int anim2) {
        startAnimInternal(actor, anim1, anim2, true);
    }

    private static void startAnimInternal(Actor actor, int anim1, int anim2, boolean reset) {
        actor.state = 100;
        actor.anim = anim2;
        // setFrameSequence ignores the sequence that is already playing unless it has finished.
        // Selecting -1 first makes the next call restart from frame 0.
        if (anim1 == actor.player.frame) {
            actor.player.setFrameSequence(-1, 1);
        }
        if (anim2 == 20) {
            actor.player.setFrameSequence(anim1, -1);
        } else {
            actor.player.setFrameSequence(anim1, 1);
        }
    }

    public static void setAnimState(Actor actor, int anim) {
        actor.state = 100;
        actor.anim = anim;
    }

    public static void setPosition(Actor actor, int x, int y) {
        actor.posX = x;
        actor.posY = y;
    }

    public static int getFrame(Actor actor) {
        return actor.player.frame;
    }

    public static int getPosX(Actor actor) {
        return actor.posX;
    }

    public static int getPosY(Actor actor) {
        return actor.posY;
    }

    public static void setLoop(Actor actor, int seq, int loop) {
        actor.cursor = seq;
        actor.loopIndex = loop;
        actor.state = 101;
    }

    public static void setVisible(Actor actor, boolean enabled) {
        if (actor == null) {
            return;
        }
        if (enabled) {
            // -5 is ~4, which clears only the hidden bit.
            actor.flags &= -5;
        } else {
            actor.flags |= 4;
        }
    }

    public static final void setPendingValue(Actor actor, int value, int index) {
        if (actor == null) {
            return;
        }
        // Stored as a 16-bit signed value, so 70000 becomes 4464.
        actor.pendingValue = (short) value;
        actor.pendingIndex = index;
    }

    public static void setFrameSet(Actor actor, int value) {
        if (actor == null) {
            return;
        }
        actor.frameSet = value;
    }

    public static void pauseAnimation(Actor actor) {
        if (actor == null) {
            return;
        }
        actor.flags |= 8;
    }

    public static void setFrame(Actor actor, int frame, int index) {
        if (actor == null) {
            return;
        }
        if (actor.anim == 20) {
            actor.player.setFrameSequence(frame, -1);
        } else {
            actor.player.setFrameSequence(frame, 1);
        }
        // Selects the sequence again, then jumps to the frame; an index past the end wraps around.
        actor.player.seekFrame(index);
    }

    private void unlink() {
        if (listIndex >= 0) {
            if (prev != null) {
                prev.next = next;
            } else {
                activeLists[listIndex] = next;
            }
            if (next != null) {
                next.prev = prev;
            }
        }
        listIndex = -1;
        next = null;
        prev = null;
    }

    static Actor popCurrent(int list) {
        // Reads list 6, where spawnTrack places its actors.
        Actor a = activeLists[6];
        if (a != null) {
            a.unlink();
        }
        return a;
    }

    static boolean isListEmpty(int list) {
        if (activeLists[6] != null) {
            return false;
        }
        return true;
    }

    /** Changes the running animation without forcing a restart when it is already playing. */
    public static void switchAnimation(Actor actor, int anim1, int anim2) {
        startAnimInternal(actor, anim1, anim2, false);
    }
}
