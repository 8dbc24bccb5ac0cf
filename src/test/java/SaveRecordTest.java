/*
 * Runs the save, load and delete code of the test's own GameCanvas copy and checks the raw record
 * between the steps. The steps share GameCanvas's statics and the in-memory store, so each load
 * reads what the step before left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The save: one 141-byte record in store "m", its layout, read back as after a restart, and deleted. */
public class SaveRecordTest {
    /**
     * setUp starts no MIDlet, so run invokes the methods with a null receiver, on the class loaded
     * with the test.
     */
    @BeforeClass
    public static void host() {
        TestHost.setUp();
    }

    static void run(String method) throws Exception {
        TestHost.call(method, new Class[0], new Object[0]);
    }

    @Test
    public void layoutRestartAndDelete() throws Exception {
        run("loadGame");
        assertTrue("no record: a first run", GameCanvas.firstRun);
        GameCanvas.clipsOn = false;
        GameCanvas.tracksOn = true;
        GameCanvas.hintsEnabled = false;
        GameCanvas.controlScheme = 2;
        GameCanvas.gameMode = 1;
        GameCanvas.bestLevel = 9;
        GameCanvas.lastLevel = 7;
        GameCanvas.introSeen = true;
        GameCanvas.bestScores[1] = 1000;
        GameCanvas.bestStars[2] = 3;
        GameCanvas.bestCollected[12] = -1;
        GameCanvas.moreGamesSeen = true;
        GameCanvas.bestHeavyCounts[0] = 1;
        GameCanvas.bestHeavyCounts[5] = 2;
        GameCanvas.gameCompleted = true;
        run("saveGame");

        byte[] r = TestHost.record();
        assertEquals(141, r.length);
        // Byte 0 is 1 while a save exists; bytes 1 to 8 follow the order of the assignments above,
        // with booleans as 0 or 1.
        byte[] head = {1, 0, 1, 0, 2, 1, 9, 7, 1};
        for (int i = 0; i < head.length; i++) {
            assertEquals("byte " + i, head[i], r[i]);
        }
        // Scores take two bytes each from offset 13, so index 1 sits at 15 and 16; 1000 is 0x03E8,
        // and the mask keeps the 0xE8 byte from reading as -24.
        assertEquals("bestScores[1] from 13, big-endian", 1000, (r[15] & 0xff) << 8 | (r[16] & 0xff));
        assertEquals("bestStars from 61", 3, r[61 + 2]);
        // Collected counts take four bytes each from 74: entry 12 starts at 122, and -1 makes its
        // lowest byte, 125, read as -1.
        assertEquals("bestCollected[12] from 74", -1, r[74 + 48 + 3]);
        assertEquals("moreGamesSeen", 1, r[126]);
        assertEquals("bestHeavyCounts from 127", 2, r[127 + 5]);
        assertEquals("gameCompleted", 1, r[140]);

        GameCanvas.bestLevel = 1;
        GameCanvas.controlScheme = 0;
        GameCanvas.bestScores[1] = -1;
        GameCanvas.gameCompleted = false;
        run("loadGame"); // as at the start prompt after a restart
        assertFalse(GameCanvas.firstRun);
        assertEquals(9, GameCanvas.bestLevel);
        assertEquals(2, GameCanvas.controlScheme);
        assertEquals(1000, GameCanvas.bestScores[1]);
        assertTrue(GameCanvas.gameCompleted);
        assertFalse(GameCanvas.hintsEnabled);
        assertEquals("heavyTotal is the sum of bestHeavyCounts", 3, GameCanvas.heavyTotal);

        // After the delete the record still exists with byte 0 at 0; loading it reports a first
        // run and resets bestLevel and heavyTotal, but controlScheme keeps its value.
        run("deleteSave");
        run("loadGame");
        assertTrue(GameCanvas.firstRun);
        assertEquals(1, GameCanvas.bestLevel);
        assertEquals(0, GameCanvas.heavyTotal);
        assertEquals("options stay", 2, GameCanvas.controlScheme);
        assertEquals(0, TestHost.record()[0]);
    }
}
