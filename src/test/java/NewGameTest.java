import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** New game over a save: text 82 asks first; BACK keeps the save, OK deletes it and goes on to the game mode. */
public class NewGameTest {
    @Test
    public void confirmDeletesTheSave() throws Exception {
        TestHost.toMainMenu(26);
        TestHost.keys(new int[] {35, 49, 51, 55, 57, 48}); // the unlock code: the progress of a played game
        assertFalse(TestHost.is("firstRun"));
        TestHost.keys(new int[] {60, 60, 60, 26, 26}); // row 3, controls, OK: saved
        assertEquals(0, TestHost.getInt("hudTick"));
        byte[] save = TestHost.record();
        assertEquals("a game is saved", 1, save[0]);
        // Byte 6 holds the best level, which is 12 after the unlock code.
        assertEquals(12, save[6]);

        // No longer a first run, so three UP from row 3 pass row 1 to reach row 0.
        TestHost.keys(new int[] {59, 59, 59, 26}); // row 0, new game
        assertEquals(8, TestHost.getInt("hudTick"));
        assertEquals(82, TestHost.getInt("confirmTextId"));
        TestHost.press(1);
        assertEquals("BACK returns", 0, TestHost.getInt("hudTick"));
        assertEquals(0, TestHost.getInt("cursor"));
        // After BACK the record still holds a game.
        assertEquals(1, TestHost.record()[0]);

        TestHost.keys(new int[] {26, 26});
        assertEquals("OK goes on to the game mode", 4, TestHost.getInt("hudTick"));
        // Deleting the save restores first-run state: best level 1.
        assertTrue(TestHost.is("firstRun"));
        assertEquals(1, TestHost.getInt("bestLevel"));
        save = TestHost.record();
        assertEquals("the save is deleted", 0, save[0]);
        assertEquals(1, save[6]);
    }
}
