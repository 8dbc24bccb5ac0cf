/*
 * Drives the sound options in the running MIDlet: BACK (key 1) undoes the toggles, and OK keeps
 * them and writes them to the save.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Sound options: music, effects and hints toggles; BACK restores them, OK keeps and saves them. */
public class SoundOptionsTest {
    @Test
    public void backRestoresOkSaves() throws Exception {
        TestHost.toMainMenu(26);
        // Four DOWN presses and OK open row 5, and hudTick reads 7 while the options are shown.
        TestHost.keys(new int[] {60, 60, 60, 60, 26}); // row 5
        assertEquals(7, TestHost.getInt("hudTick"));
        TestHost.press(62);
        assertFalse(TestHost.is("tracksOn"));
        // Leaving by BACK also sets hudTick back to 0 and leaves the menu cursor on row 5.
        TestHost.press(1);
        assertTrue("BACK restores", TestHost.is("tracksOn"));
        assertEquals(0, TestHost.getInt("hudTick"));
        assertEquals(5, TestHost.getInt("cursor"));

        TestHost.keys(new int[] {26, 62, 60, 61, 60, 62, 26});
        assertFalse(TestHost.is("tracksOn"));
        assertFalse(TestHost.is("clipsOn"));
        assertFalse(TestHost.is("hintsEnabled"));
        byte[] save = TestHost.record();
        // Bytes 1 to 3 of the record hold the three toggles, so a zero sum means all three were
        // written as off.
        assertEquals("saved", 0, save[1] + save[2] + save[3]);
        assertEquals("music off stops the tune", -1, TestHost.getInt("currentMusic"));
    }
}
