/**
 * Plays one frame sequence of a Sprite over time and draws the current frame at x, y; frame -1
 * means no sequence is selected, and then drawing does nothing and isDone is true.
 * setFrameSequence chooses the sequence and the repeat count, and advance adds elapsed
 * milliseconds, stepping frameIndex when a frame's duration (in 40 ms ticks) has passed. isDone
 * becomes true after the last repeat, which is how Actor detects that an animation has ended.
 */
final class Animator implements Runnable {
    int x;
    int y;
    private int elapsedTicks;
    Sprite animation;
    int frame;
    int frameIndex;
    private int tickAccum;
    private int repeatsLeft;
    private boolean finished;
    private static int tickLength = 40;
    private static final int loopBound = 2;
    private static boolean initialized = false;

    Animator() {
        reset();
    }

    Animator(Sprite sprite, int x, int y) {
        reset();
        this.x = x;
        this.y = y;
        attach(sprite);
    }

    final void reset() {
        x = 0;
        y = 0;
        frame = -1;
        frameIndex = 0;
        animation = null;
        elapsedTicks = 0;
        tickAccum = 0;
        repeatsLeft = 1;
        finished = true;
    }

    final void attach(Sprite sprite) {
        animation = sprite;
        setFrameSequence(-1, -1);
    }

    final void setFrameSequence(int frame, int repeats) {
        // repeats of 1 sets repeatsLeft to 0, so the sequence plays once; repeats of -1 sets it to
        // -2, which never reaches 0, so the sequence loops forever.
        if (finished || frame != this.frame) {
            this.frame = frame;
            seekFrame(0);
            repeatsLeft = repeats - 1;
            finished = false;
        }
    }

    final int seekFrame(int value) {
        if (frame < 0) {
            return -1;
        }
        int count = getFrameCount();
        // Wraps an index at or past the end. With 4 frames, 9 becomes 5 and then 1, and 4
        // becomes 0.
        while (value >= count) {
            value -= count;
        }
        frameIndex = value;
        tickAccum = 0;
        return value;
    }

    final int getFrameCount() {
        if (frame >= 0) {
            return animation.frameCountOf(frame);
        }
        return -1;
    }

    final boolean isDone() {
        if (frame < 0) {
            return true;
        }
        // A looping sequence (repeatsLeft negative) never reports done.
        if (repeatsLeft < 0) {
            return false;
        }
        return finished;
    }

    final void draw() {
        if (frame < 0) {
            return;
        }
        animation.paint(Display2.graphics, frame, frameIndex, x, y, 0, 0, 0);
    }

    final void advance(int dt) {
        if (finished || frame < 0) {
            return;
        }
        tickAccum += dt;

        int duration;
        if (frame >= 0) {
            // A frame whose duration is 3 ticks lasts 120 ms.
            duration = animation.frameDuration(frame, frameIndex) * tickLength;
        } else {
            duration = 0;
        }

        if (tickAccum >= duration) {
            // The leftover time carries into the next frame, but each call moves at most one
            // frame.
            tickAccum -= duration;

            if (frameIndex < animation.frameCountOf(frame) - 1) {
                frameIndex++;
                return;
            }

            // After the last frame, the sequence either stops (finished) or uses up one repeat and
            // wraps to frame 0.
            if (repeatsLeft == 0) {
                finished = true;
                return;
            }

            if (repeatsLeft > 0) {
                repeatsLeft--;
            }

            frameIndex = 0;
        }
    }

    public final void run() {
        // empty
    }

    static void warmUp() {
        int count = 0;
        while (count < loopBound) {
            int result = count;
            int tempA = 4;
            int tempB = result;
            int saveA = -1;
            int saveB = -1;
            int saveC = -1;
            int saveD = -1;
            int unused = 4;
            int index = result;
            count++;
        }
    }

    static void safeWarmUp() {
        try {
            warmUp();
        } catch (Exception ex) {
        }
    }

    /** Stops what still plays (the music and sounds) before the program ends. */
    static void stopAll() {
        BubbleBashCanvas.stopMusic();
    }
}
