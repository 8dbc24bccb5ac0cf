/*
 * Opens the exit prompt from the main menu and backs out of it, then confirms it and checks
 * through TestHost that the MIDlet has ended.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Exit: text 79 asks; BACK cancels, OK ends the MIDlet through GloftTRMA.quit(). */
public class ExitTest {
    @Test
    public void confirmEndsTheMidlet() throws Exception {
        TestHost.toMainMenu(26);
        TestHost.keys(new int[] {59, 26}); // row 8
        assertEquals(8, TestHost.getInt("hudTick"));
        assertEquals(79, TestHost.getInt("confirmTextId"));
        TestHost.press(1);
        assertEquals(0, TestHost.getInt("hudTick"));
        assertEquals(8, TestHost.getInt("cursor"));
        assertFalse(TestHost.ended());
        // The first OK reopens the prompt from row 8, and the second confirms it.
        TestHost.keys(new int[] {26, 26});
        assertTrue(TestHost.ended());
    }
}
