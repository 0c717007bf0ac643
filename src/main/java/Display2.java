import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.*;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * The framework under the game: the lcdui Canvas with its back buffer and frame thread, the keys,
 * the fixed point maths (8 fraction bits, 256 angle units per turn), the resource packs, the
 * string table and the sound. Everything is static except the lcdui overrides and the hooks.
 */
public abstract class Display2 extends javax.microedition.lcdui.Canvas implements Runnable {
    /** Milliseconds per frame the loop aims at (25 fps). */
    private static final int FRAME_MS = 40;

    /** The longest frameDelta handed to the game, so a pause or a stall is not one huge step. */
    private static final int MAX_DELTA = 100;

    static MIDlet midlet;
    private static Display2 instance;
    private Display display;
    private Thread thread;
    private static Image buffer;
    private static Graphics screenGraphics;

    /** Where everything is drawn: the back buffer, or an off-screen image while redirected. */
    static Graphics graphics;
    static int screenWidth = 240;
    static int screenHeight = 320;
    /** Milliseconds since the previous frame. */
    static int frameDelta;
    /** -1 ends the program at the end of the frame. */
    static int exitState;
    /** -1 once destroyApp has run. */
    static int state;
    static boolean paused;
    /** True for one frame after the canvas was shown again, so screens draw everything anew. */
    static boolean forceRepaint;
    static boolean screenResized;
    /** Anchor for drawImage: the image's top left corner at the screen's. */
    static int imageAnchor = Graphics.TOP | Graphics.LEFT;

    static boolean soundOn = true;
    static boolean soundActive = true;
    static boolean musicOn = true;
    static boolean vibrationOn = true;

    static final int fixedOne = 256;
    static final int fullCircle = 256;
    static final int quarterCircle = 64;
    static final int halfCircle = 128;
    static final int baseScale = 128;
    static final int screenDepth = 256;
    static final int screenAngle = 64;
    static int curveX;
    static int curveY;

    /** Cursor of the read* helpers into the byte array they are given. */
    static int readPos;
    private static byte[] pack;

    private static String[] strings;

    private static final Random random = new Random();
    /** 65536 * cos(i turns / 256); sinDeg rounds it to 8 bits, angleOf uses it whole. */
    private static final int[] COS = new int[fullCircle];

    static {
        for (int i = 0; i < fullCircle; i++) {
            COS[i] = (int) Math.floor(Math.cos(i * Math.PI / 128) * 65536 + 0.5);
        }
    }

    Display2(MIDlet m, Display d) {
        midlet = m;
        display = d;
        instance = this;
        // Full screen is set before the size is read; a size of 0 falls back to 240x320.
        setFullScreenMode(true);
        screenWidth = getWidth() > 0 ? getWidth() : 240;
        screenHeight = getHeight() > 0 ? getHeight() : 320;
        buffer = Image.createImage(screenWidth, screenHeight);
        graphics = screenGraphics = buffer.getGraphics();
    }

    /** One game frame: update, then paint everything into graphics. */
    abstract void frame();

    /** 4 = the MIDlet is paused, 5 = it resumes. */
    abstract void interrupt(int phase);

    /** Starts the frame thread; later calls do nothing. */
    void start() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /** Shows the canvas and resumes the game after a pause. */
    void begin() {
        display.setCurrent(this);
        // Only a paused game gets interrupt(5); showing an unpaused canvas again sends nothing.
        if (paused) {
            paused = false;
            interrupt(5);
        }
    }

    static void pause() {
        paused = true;
        if (instance != null) {
            instance.interrupt(4);
        }
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (exitState != -1 && state != -1) {
            long now = System.currentTimeMillis();
            // Clamped to 0..100: a clock step back gives 0, a 3 second stall gives 100.
            frameDelta = (int) Math.min(Math.max(now - last, 0), MAX_DELTA);
            last = now;
            if (!paused) {
                // Taken before frame() so every read of the pressed key in this frame agrees.
                nextFrameKeys();
                frame();
                forceRepaint = false;
                screenResized = false;
                repaint();
                // Waits until paint has copied the buffer, so the next frame does not draw into it
                // mid-copy.
                serviceRepaints();
            }
            long left = FRAME_MS - (System.currentTimeMillis() - now);
            try {
                // Sleeps what is left of the 40 ms, at least 5: a 30 ms frame sleeps 10, a 50 ms
                // one sleeps 5.
                Thread.sleep(left > 5 ? left : 5);
            } catch (InterruptedException e) {
            }
        }
        // state -1 means destroyApp already ran; this keeps it from running twice.
        if (state != -1) {
            GloftBUB2.instance.destroyApp(true);
        }
        midlet.notifyDestroyed();
    }

    protected void paint(Graphics g) {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void showNotify() {
        forceRepaint = true;
        screenResized = true;
    }

    protected void sizeChanged(int w, int h) {
        screenResized = true;
    }

    // ---- keys ----

    private static final int[] queue = new int[8];
    private static int queued;
    private static int pressedKey = -1;
    private static int heldKey = -1;
    private static int held;

    protected void keyPressed(int keyCode) {
        keyEvent(toGameKey(keyCode), true);
    }

    protected void keyReleased(int keyCode) {
        keyEvent(toGameKey(keyCode), false);
    }

    /** The game's key id of an emulator key code, -1 for keys the game does not use. */
    static int toGameKey(int keyCode) {
        if (keyCode >= 48 && keyCode <= 57) {
            return keyCode - 42;
        }
        switch (keyCode) {
            case 42: return 16;
            case 35: return 17;
            case -6: return 18;
            case -7: return 19;
        }
        // Codes -1..-5 become ids 1..5; every id is 1..19, so it fits the held bitmask and 0 never
        // occurs.
        return keyCode <= -1 && keyCode >= -5 ? -keyCode : -1;
    }

    /** A press is queued until a frame takes it; the held state changes at once. */
    static synchronized void keyEvent(int id, boolean down) {
        if (id < 0) {
            return;
        }
        if (down) {
            held |= 1 << id;
            heldKey = id;
            // At most 8 presses wait; further presses are lost until frames take some.
            if (queued < queue.length) {
                queue[queued++] = id;
            }
        } else {
            held &= ~(1 << id);
            // Only the latest pressed key is tracked; releasing it gives -1 even while an earlier
            // key is still down.
            if (heldKey == id) {
                heldKey = -1;
            }
        }
    }

    /** Called once at the start of each frame: takes the next queued press as the frame's key. */
    static synchronized void nextFrameKeys() {
        pressedKey = -1;
        if (queued > 0) {
            pressedKey = queue[0];
            // One press per frame: three taps between frames are handed out over three frames.
            System.arraycopy(queue, 1, queue, 0, --queued);
        }
    }

    /** The key pressed this frame, -1 if none. Every call in the same frame gets the same key. */
    static int getPressedKey() {
        return pressedKey;
    }

    /** The key pressed this frame, 0 if none. */
    static int pollKey() {
        return pressedKey < 0 ? 0 : pressedKey;
    }

    /** The last key pressed that is still held, -1 if none. */
    static int getHeldKey() {
        return heldKey;
    }

    /** True while key id is held, and in the frame that takes its press (a short tap counts). */
    static boolean isKeyDown(int id) {
        return (held & (1 << id)) != 0 || pressedKey == id;
    }

    static synchronized void resetKeys() {
        queued = 0;
        pressedKey = -1;
        heldKey = -1;
        held = 0;
    }

    // ---- drawing ----

    /** Draws into g from now on; null (or the screen graphics) goes back to the back buffer. */
    static void setTarget(Graphics g) {
        graphics = g == null ? screenGraphics : g;
    }

    static void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    static void drawRect(int x, int y, int w, int h) {
        graphics.drawRect(x, y, w, h);
    }

    static void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    static void setClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    static void drawImage(int anchor, Image image) {
        graphics.drawImage(image, 0, 0, anchor);
    }

    /** A w x h rectangle shading from colour top to colour bottom in the given number of bands. */
    static void drawGradient(int x, int y, int w, int h, int top, int bottom, int bands) {
        for (int i = 0; i < bands; i++) {
            // Band edges come from integer division, so the bands cover h with no gaps; bands <= 0
            // draws nothing.
            int y0 = y + h * i / bands;
            int y1 = y + h * (i + 1) / bands;
            int colour = 0;
            for (int shift = 0; shift < 24; shift += 8) {
                int a = top >> shift & 255;
                int b = bottom >> shift & 255;
                // Each channel goes from top in band 0 to bottom in the last: 0 to 255 over 3
                // bands gives 0, 127, 255.
                colour |= a + (b - a) * i / Math.max(bands - 1, 1) << shift;
            }
            graphics.setColor(colour);
            graphics.fillRect(x, y0, w, y1 - y0);
        }
    }

    // ---- maths: 8 fraction bits, 256 angle units per turn, 0 = right, 64 = down ----

    /** 256 * cos(a turns / 256), for any a. */
    static int sinDeg(int a) {
        // Adding 128 before the shift rounds 16 fraction bits to 8: a = 0 gives 256, a = 128 gives
        // -256, and a = -1 wraps to 255.
        return COS[a & 255] + 128 >> 8;
    }

    /** Direction of (dx, dy) in 0..255, so that angleOf(sinDeg(t), sinDeg(64 - t)) = t; 0 for (0, 0). */
    static int angleOf(int dx, int dy) {
        int best = 0;
        long bestDot = Long.MIN_VALUE;
        // The direction whose unit vector has the largest dot product with (dx, dy).
        for (int a = 0; a < fullCircle; a++) {
            // COS[(64 - a) & 255] is the sine of a; long keeps the products from overflowing. Ties
            // keep the lowest a.
            long dot = (long) dx * COS[a] + (long) dy * COS[(quarterCircle - a) & 255];
            if (dot > bestDot) {
                bestDot = dot;
                best = a;
            }
        }
        return best;
    }

    /** floor(sqrt(n)) for n >= 0. */
    static int sqrt(int n) {
        int r = 0;
        // Builds the root one bit at a time from 2^15 down; long keeps t * t from overflowing, and
        // negative n gives 0.
        for (int bit = 1 << 15; bit != 0; bit >>= 1) {
            int t = r | bit;
            if ((long) t * t <= n) {
                r = t;
            }
        }
        return r;
    }

    static int fixedMul(int a, int b) {
        // The product must fit in an int: 512 * 384 >> 8 = 768, that is 2.0 * 1.5 = 3.0.
        return a * b >> 8;
    }

    static int fixedDiv(int a, int b) {
        // a must stay below 2^23 in size or the shift overflows; b = 0 throws. 768 / 512 gives
        // 384.
        return (a << 8) / b;
    }

    static int toInt(int v) {
        return v >> 8;
    }

    /** A pixel coordinate kept in 0..1023, for the draw order key. */
    static int toCell(int v) {
        return v < 0 ? 0 : v > 1023 ? 1023 : v;
    }

    /** The point at t (0..256) of the quadratic curve from (x0,y0) by (cx,cy) to (x1,y1), into curveX/curveY. */
    static void quadCurvePoint(int x0, int y0, int cx, int cy, int x1, int y1, int t) {
        int s = fixedOne - t;
        // The weights sum to (s + t)^2 = 65536, hence the shift; t = 128 weighs the points 1/4,
        // 1/2, 1/4. Coordinates times 65536 must fit in an int.
        curveX = (s * s * x0 + 2 * s * t * cx + t * t * x1) >> 16;
        curveY = (s * s * y0 + 2 * s * t * cy + t * t * y1) >> 16;
    }

    /** Uniform in [lo, hi). */
    static int randRange(int lo, int hi) {
        // hi must exceed lo, as Random.nextInt throws on a bound of 0 or less; randRange(3, 6)
        // gives 3, 4 or 5.
        return lo + random.nextInt(hi - lo);
    }

    /** The digits of value, with the character sep between groups of three when sep > 0. */
    static String formatNumber(int value, int sep) {
        String digits = String.valueOf(value);
        if (sep <= 0) {
            return digits;
        }
        StringBuffer sb = new StringBuffer();
        int start = value < 0 ? 1 : 0;
        for (int i = 0; i < digits.length(); i++) {
            // start skips the minus sign and i > start keeps a separator off the front: -1234
            // gives -1,234.
            if (i > start && (digits.length() - i) % 3 == 0) {
                sb.append((char) sep);
            }
            sb.append(digits.charAt(i));
        }
        return sb.toString();
    }

    // ---- resource packs: u16 count, u32 length per chunk, then the chunks ----

    /** Loads the pack; a missing pack reads as one without chunks. */
    static void openResource(String name) {
        pack = readAll(name);
    }

    /** The whole resource name, or null if it is missing. */
    private static byte[] readAll(String name) {
        try {
            InputStream in = Display2.class.getResourceAsStream(name);
            if (in != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] b = new byte[1024];
                for (int n; (n = in.read(b)) > 0; ) {
                    out.write(b, 0, n);
                }
                in.close();
                return out.toByteArray();
            }
        } catch (Exception e) {
        }
        return null;
    }

    /** A fresh copy of chunk index of the open pack; empty if there is no such chunk. */
    static byte[] readChunk(int index) {
        // The count is big-endian and unsigned; no pack, or fewer than 2 bytes, means no chunks.
        int count = pack == null || pack.length < 2 ? 0 : (pack[0] & 255) << 8 | pack[1] & 255;
        if (index < 0 || index >= count) {
            return new byte[0];
        }
        // readInt moves the shared cursor, so it is saved here and restored after the table walk.
        int save = readPos;
        readPos = 2;
        // Chunk data follows the length table; with lengths 10, 20, 5, chunk 2 starts at 2 + 12 +
        // 30 = 44.
        int offset = 2 + 4 * count;
        for (int i = 0; i < index; i++) {
            offset += readInt(pack);
        }
        byte[] chunk = new byte[readInt(pack)];
        readPos = save;
        System.arraycopy(pack, offset, chunk, 0, chunk.length);
        return chunk;
    }

    static void closeResource() {
        pack = null;
    }

    static byte readByte(byte[] data) {
        return data[readPos++];
    }

    static int readUnsignedByte(byte[] data) {
        return data[readPos++] & 255;
    }

    static short readShort(byte[] data) {
        // Java evaluates the left operand first, so the first byte read becomes the high one.
        return (short) ((readUnsignedByte(data) << 8) | readUnsignedByte(data));
    }

    static int readInt(byte[] data) {
        // The low half is masked so its sign cannot fill the high half: bytes 00 01 FF FF give
        // 131071, not -1.
        return (readShort(data) << 16) | (readShort(data) & 0xFFFF);
    }

    // ---- strings: /text.txt, UTF-8, one "id=text" a line ----

    /** The text of id from /text.txt (read once, on the first call); "" if there is none. */
    static String getString(int id) {
        if (strings == null) {
            // A missing file still yields an empty table, so the file is read only once.
            strings = loadStrings();
        }
        return id >= 0 && id < strings.length && strings[id] != null ? strings[id] : "";
    }

    private static String[] loadStrings() {
        String text = "";
        byte[] data = readAll("/text.txt");
        try {
            text = data == null ? "" : new String(data, "UTF-8");
        } catch (Exception e) {
        }
        String[] table = new String[0];
        int pos = 0;
        while (pos < text.length()) {
            int end = text.indexOf('\n', pos);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(pos, end);
            pos = end + 1;
            int eq = line.indexOf('=');
            int id;
            try {
                // Lines with no '=' or a non-numeric id, blank lines included, are skipped by this
                // catch.
                id = Integer.parseInt(line.substring(0, eq).trim());
            } catch (Exception e) {
                continue;
            }
            if (id >= table.length) {
                // Grows to id + 64, so a first id of 5 makes 69 slots; a repeated id keeps its
                // last line.
                String[] grown = new String[id + 64];
                System.arraycopy(table, 0, grown, 0, table.length);
                table = grown;
            }
            table[id] = unescape(line.substring(eq + 1));
        }
        return table;
    }

    /** Turns the two characters \n into a line break and drops a trailing \r. */
    private static String unescape(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length() && s.charAt(i + 1) == 'n') {
                sb.append('\n');
                i++;
            } else if (c != '\r') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** text with %0, %1, ... replaced by args[0], args[1], ... */
    static String format(String text, String[] args) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int n = i + 1 < text.length() ? text.charAt(i + 1) - '0' : -1;
            // Only %0..%9 with a matching arg are replaced; otherwise the % stays, and "%12" gives
            // args[1] then 2.
            if (c == '%' && n >= 0 && n <= 9 && n < args.length) {
                sb.append(args[n]);
                i++;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Seconds as m:ss. */
    static String formatTime(int seconds) {
        int s = seconds % 60;
        // 125 gives 2:05; minutes are not wrapped, so 3600 gives 60:00.
        return seconds / 60 + (s < 10 ? ":0" : ":") + s;
    }

    // ---- sound: /music.wav stands for every music id, /sound.wav for every effect ----

    private static Player music;
    private static int musicId = -1;
    private static Player effect;

    private static Player createPlayer(String name) throws Exception {
        Player p = Manager.createPlayer(Display2.class.getResourceAsStream(name), "audio/x-wav");
        p.realize();
        p.prefetch();
        return p;
    }

    /** Plays effect id once if sound is on; quietly nothing where there is no audio. */
    static void playSound(int id) {
        if (!soundActive) {
            return;
        }
        try {
            if (effect == null) {
                effect = createPlayer("/sound.wav");
            }
            // One player serves every effect: stop and rewind so a new effect starts it from the
            // beginning.
            effect.stop();
            effect.setMediaTime(0);
            effect.start();
        } catch (Throwable e) {
        }
    }

    /** Loops music id if music is on; keeps playing if id already plays. */
    static void playMusic(int id) {
        startMusic(id, true);
    }

    /** The menu music (id 0): restart begins it anew, loop repeats it. */
    static void playMenuMusic(boolean restart, boolean loop) {
        if (restart) {
            // Stopping first makes startMusic begin again even when id 0 already plays.
            stopMusic();
        }
        startMusic(0, loop);
    }

    private static void startMusic(int id, boolean loop) {
        // With music off nothing starts; the same id already loaded keeps playing untouched.
        if (!musicOn || (music != null && musicId == id)) {
            return;
        }
        stopMusic();
        try {
            music = createPlayer("/music.wav");
            music.setLoopCount(loop ? -1 : 1);
            music.start();
            // Set only after start succeeds; a failure leaves musicId -1, so the next call tries
            // again.
            musicId = id;
        } catch (Throwable e) {
            music = null;
        }
    }

    static void stopMusic() {
        try {
            if (music != null) {
                music.close();
            }
        } catch (Throwable e) {
        }
        music = null;
        musicId = -1;
    }
}
