import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;

/** The start-up loaders read the data files of src/main/resources as the game does. */
public class DataFilesTest {
    @BeforeClass
    public static void setUp() {
        TestHost.setUp();
    }

    /**
     * Only a static method can be called this way, since the receiver is null.
     */
    static void call(String name) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod(name);
        m.setAccessible(true);
        m.invoke(null);
    }

    /** A stream that gives at most one byte a read and skips at most one a skip, as a compressed jar's may give fewer. */
    static DataInputStream trickle(byte[] data) {
        // Loaders must loop until their bytes are in, as readFully does, or this stream leaves
        // them short.
        return new DataInputStream(new ByteArrayInputStream(data) {
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }

            public synchronized long skip(long n) {
                return super.skip(Math.min(n, 1));
            }
        });
    }

    /** Each chunk of the b1.bin index is one Anim, and Anim.load reads exactly that chunk. */
    @Test
    public void eachPackAnimReadsExactlyItsChunk() throws Exception {
        byte[] data = Files.readAllBytes(Paths.get(GameCanvas.class.getResource("/b1.bin").toURI()));
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        GameCanvas.openResource(new DataInputStream(in));
        call("readResourceIndex");
        // Chunk offsets count from the end of the index. If the index took 24 bytes, chunk i ends
        // at byte 24 + chunkOffsets[i + 1].
        int start = data.length - in.available();
        assertTrue(GameCanvas.chunkCount >= 5);
        for (int i = 0; i < GameCanvas.chunkCount; i++) {
            Anim anim = new Anim();
            anim.load();
            // One byte too few or too many here would shift every later chunk.
            assertEquals(start + GameCanvas.chunkOffsets[i + 1], data.length - in.available());
            // frameSizes holds two entries per image.
            assertEquals(anim.imageCount * 2, anim.frameSizes.length);
        }
        // The last chunk ends at the end of the file.
        assertEquals(0, in.available());
    }

    /** mrs.bin holds the masks of stages 1-14 and every text id; the version goes into text 112. */
    @Test
    public void textsCoverEveryIdAndTakeTheVersion() throws Exception {
        // Both instances exist before loadGameData, which takes the version from the MIDlet.
        GameCanvas.instance = new GameCanvas();
        new GloftTRMA();
        call("loadGameData");
        // Two masks for each of the 14 stages.
        assertEquals(28, GameCanvas.stageAnimMasks.length);
        assertTrue(GameCanvas.cacheBytes.length >= 119);
        String version = GloftTRMA.instance.getAppProperty("MIDlet-Version");
        assertTrue(GameCanvas.creditsText.indexOf("|V" + version + "|") > 0);
    }

    /** Every a.bin entry and a level's edge group of 300 records are read whole through a stream that gives a byte at a time. */
    @Test
    public void shortReadsAndLargeEdgeGroups() throws Exception {
        byte[] data = Files.readAllBytes(Paths.get(GameCanvas.class.getResource("/a.bin").toURI()));
        DataInputStream in = trickle(data);
        // a.bin starts with the entry count, and each entry is preceded by a short that is skipped
        // here.
        int n = in.readShort();
        GameCanvas.animPackIds = new short[n];
        GameCanvas.animHeaders = new byte[n][4];
        GameCanvas.animModuleRects = new byte[n][];
        GameCanvas.animFrameParts = new byte[n][][];
        GameCanvas.animActionCells = new byte[n][][];
        GameCanvas.animActionLengths = new byte[n][];
        for (int i = 0; i < n; i++) {
            in.readShort();
            TestHost.call("readAnimEntry", new Class[] {DataInputStream.class, int.class}, new Object[] {in, Integer.valueOf(i)});
        }
        // Nothing is left over, so each entry was read whole through one-byte reads.
        assertEquals(0, in.available());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(0); // no heights
        out.writeInt(0); // no tile words
        out.writeInt(0); // no blocks
        out.writeByte(1); // one edge group: 5-byte header, records 256 + 44
        // Group length is the 5-byte header plus 300 records of five ints, 20 bytes each: 6005.
        out.writeInt(5 + 300 * 20);
        out.write(new byte[] {0, 0, 0, 1, 44});
        // 1500 ints in order, so record 299, field 4 holds 299 * 5 + 4 = 1499.
        for (int i = 0; i < 300 * 5; i++) {
            out.writeInt(i);
        }
        GameCanvas.openResource(trickle(bytes.toByteArray()));
        call("loadTables"); // the later tables are missing: the loader stops after the edge group
        assertEquals(300, GameCanvas.edgePoints[0].length);
        assertEquals(1499, GameCanvas.edgePoints[0][299][4]);
    }

    /** A word longer than a line is broken at the line's length, so counting the lines ends. */
    @Test(timeout = 5000)
    public void longWordIsBroken() throws Exception {
        Object lines = TestHost.call("countLines", new Class[] {String.class, int.class, int.class, boolean.class},
                new Object[] {"ABCDEFGHIJKLMNOPQRSTUVWXY", Integer.valueOf(0), Integer.valueOf(20), Boolean.FALSE});
        // 25 letters are longer than a line of 20, so the word is broken once, giving two lines.
        // The timeout catches a count that never ends.
        assertEquals(2, ((Integer) lines).intValue());
    }
}
