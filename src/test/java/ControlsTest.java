/*
 * Drives the options menu with key presses and checks three things: hudTick for the value picked
 * while a row is open, controlScheme or gameMode for the live setting, and TestHost.record() for
 * the stored one, where index 4 holds the scheme and 5 the mode.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Control scheme (3) and game mode (2, the second locked until gameCompleted): OK saves, BACK leaves the old value. */
public class ControlsTest {
    @Test
    public void schemeAndModeSavedOnOkOnly() throws Exception {
        TestHost.toMainMenu(26);
        TestHost.keys(new int[] {60, 60, 26}); // row 3
        assertEquals(1, TestHost.getInt("hudTick"));
        TestHost.keys(new int[] {60, 26});
        assertEquals(1, TestHost.getInt("controlScheme"));
        assertEquals(0, TestHost.getInt("hudTick"));
        assertEquals(3, TestHost.getInt("cursor"));
        assertEquals("saved", 1, TestHost.record()[4]);
        // This reopens the row, moves and leaves by key 1; controlScheme must still be the saved
        // 1.
        TestHost.keys(new int[] {26, 60, 1});
        assertEquals("BACK keeps the scheme", 1, TestHost.getInt("controlScheme"));
        assertEquals(0, TestHost.getInt("hudTick"));

        TestHost.keys(new int[] {60, 60, 60, 26}); // row 6
        assertEquals(4, TestHost.getInt("hudTick"));
        TestHost.keys(new int[] {60, 26});
        // While gameCompleted is false the move to the second mode is refused and hudTick stays 4;
        // once the flag is set, the next press confirms the mode.
        assertEquals("mode 2 locked", 4, TestHost.getInt("hudTick"));
        TestHost.set("GameCanvas", "gameCompleted", Boolean.TRUE);
        TestHost.press(26);
        assertEquals(1, TestHost.getInt("gameMode"));
        assertEquals(6, TestHost.getInt("cursor"));
        assertEquals("saved", 1, TestHost.record()[5]);
        TestHost.keys(new int[] {26, 59, 1});
        assertEquals("BACK keeps the mode", 1, TestHost.getInt("gameMode"));
        assertEquals(0, TestHost.getInt("hudTick"));
    }
}
