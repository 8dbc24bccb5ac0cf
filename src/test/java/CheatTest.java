/*
 * Enters cheat sequences from the main menu as MIDP key codes (35 is '#', 48 to 57 the digits) and
 * checks each code through the fields it sets, sleeping so the frame loop runs between checks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Cheat codes: '#', exactly four digits, '0', read on key release against the code table; each code does what its flag's readers do. */
public class CheatTest {
    @Test
    public void codesOnKeyRelease() throws Exception {
        TestHost.toMainMenu(26);
        // This sequence has three digits (1, 3, 7) and the next has five (1, 1, 3, 7, 9), so
        // neither matches a code.
        TestHost.keys(new int[] {35, 49, 51, 55, 48});
        TestHost.keys(new int[] {35, 49, 49, 51, 55, 57, 48});
        assertEquals("three or five digits: no code", 1, TestHost.getInt("bestLevel"));
        TestHost.keys(new int[] {35, 49, 51, 55, 57, 48});
        assertEquals("1379 unlocks every stage", 12, TestHost.getInt("bestLevel"));
        assertEquals(6, TestHost.getInt("heavyTotal"));
        assertFalse(TestHost.is("firstRun"));
        TestHost.press(60);
        assertEquals("continue is shown", 1, TestHost.getInt("cursor"));

        TestHost.keys(new int[] {35, 51, 57, 57, 49, 48});
        assertTrue(TestHost.is("showFpsCounter"));
        // The hue is read once, then again after 200 ms of frames; the test fails if the two
        // values are equal.
        int hue = ((int[]) TestHost.get("GameCanvas", "fpsHsv"))[0];
        Thread.sleep(200);
        assertTrue("3991: the frame rate is drawn in cycling colours", hue != ((int[]) TestHost.get("GameCanvas", "fpsHsv"))[0]);
        TestHost.keys(new int[] {35, 54, 49, 49, 51, 48});
        assertTrue(TestHost.is("unlimitedFrameRate"));
        // Half a second of frames lets avgFps rise once frames no longer wait.
        Thread.sleep(500);
        assertTrue("6113: frames no longer wait", TestHost.getInt("avgFps") > 25);
    }
}
