/*
 * Tests three parts of Display2 on their own. The first test reads a chunk from a pack resource
 * and decodes big-endian values from it through the shared readPos cursor. The second turns raw
 * key events into a pressed key that lasts one frame. The third checks the sine table against its
 * inverse, angleOf. The pack file is written next to the compiled test class, so openResource
 * finds it by resource path.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

public class Display2Test {
    @Test
    public void aPackChunkReadsBackTheValuesWrittenIntoIt() throws Exception {
        // Two chunks: 3 bytes, then 11 bytes holding a byte, an unsigned byte, a short, an int
        // and one more byte.
        byte[] pack = { 0, 2, 0, 0, 0, 3, 0, 0, 0, 9, 7, 7, 7,
                -5, (byte) 200, (byte) 0xFE, 0x0C, (byte) 0x81, 2, 3, 4, 42 };
        // The test classes directory is on the class path, so the pack is a resource there.
        File file = new File(new File(Display2Test.class.getResource("/Display2Test.class").toURI()).getParentFile(), "display2test.pack");
        FileOutputStream out = new FileOutputStream(file);
        out.write(pack);
        out.close();

        Display2.openResource("/display2test.pack");
        // Index 1 is the second chunk: the nine bytes after the three 7s, as the length check
        // below confirms.
        byte[] chunk = Display2.readChunk(1);
        Display2.closeResource();
        file.delete();
        // readPos is shared by every read method. Each read advances it, here by 1, 1, 2, 4 and 1,
        // which covers all 9 bytes.
        Display2.readPos = 0;
        assertEquals(-5, Display2.readByte(chunk));
        // Byte 200 would read as -56 when signed.
        assertEquals(200, Display2.readUnsignedByte(chunk));
        assertEquals((short) 0xFE0C, Display2.readShort(chunk));
        // The high byte comes first, so 0x81 makes the int negative.
        assertEquals(0x81020304, Display2.readInt(chunk));
        assertEquals(42, Display2.readByte(chunk));
        assertEquals(9, chunk.length);
    }

    @Test
    public void aTypedKeyIsThePressedKeyForOneFrame() {
        Display2.resetKeys();
        // The raw code -5 becomes game key 5. A press and a release in one frame still count once
        // nextFrameKeys latches them.
        Display2.keyEvent(Display2.toGameKey(-5), true);
        Display2.keyEvent(Display2.toGameKey(-5), false);
        Display2.nextFrameKeys();
        assertEquals(5, Display2.getPressedKey());
        assertEquals(5, Display2.pollKey());
        Display2.nextFrameKeys();
        assertEquals(-1, Display2.getPressedKey());
    }

    @Test
    public void angleOfInvertsTheCosine() {
        assertEquals(256, Display2.sinDeg(0));
        // The table gives 256 steps per turn scaled to ±256: 64 is a quarter turn, and -128 is
        // half a turn.
        assertEquals(0, Display2.sinDeg(64));
        assertEquals(-256, Display2.sinDeg(-128));
        assertEquals(64, Display2.angleOf(0, 5));
        // sinDeg(64 - t) is the sine of t, so angleOf(cos, sin) must return t for each of the 256
        // steps.
        for (int t = 0; t < 256; t++) {
            assertEquals(t, Display2.angleOf(Display2.sinDeg(t), Display2.sinDeg(64 - t)));
        }
    }
}
