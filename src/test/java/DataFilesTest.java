import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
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

    static void call(String name) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod(name);
        m.setAccessible(true);
        m.invoke(null);
    }

    /** Each chunk of the b1.bin index is one Anim, and Anim.load reads exactly that chunk. */
    @Test
    public void eachPackAnimReadsExactlyItsChunk() throws Exception {
        byte[] data = Files.readAllBytes(Paths.get(GameCanvas.class.getResource("/b1.bin").toURI()));
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        GameCanvas.openResource(new DataInputStream(in));
        call("readResourceIndex");
        int start = data.length - in.available();
        assertTrue(GameCanvas.loadBuffer >= 5);
        for (int i = 0; i < GameCanvas.loadBuffer; i++) {
            Anim anim = new Anim();
            anim.load();
            assertEquals(start + GameCanvas.chunkOffsets[i + 1], data.length - in.available());
            assertEquals(anim.imageCount * 2, anim.frameSizes.length);
        }
        assertEquals(0, in.available());
    }

    /** mrs.bin holds the masks of stages 1-14 and every text id; the version goes into text 112. */
    @Test
    public void textsCoverEveryIdAndTakeTheVersion() throws Exception {
        GameCanvas.instance = new GameCanvas();
        new GloftTRMA();
        call("loadGameData");
        assertEquals(28, GameCanvas.layoutSizes.length);
        assertTrue(GameCanvas.cacheBytes.length >= 119);
        String version = GloftTRMA.instance.getAppProperty("MIDlet-Version");
        assertTrue(GameCanvas.playerName.indexOf("|V" + version + "|") > 0);
    }
}
