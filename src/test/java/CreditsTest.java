/*
 * Drives the credits screen in the running game through TestHost. It reaches the menu with sound
 * refused and opens the credits, then checks the version text. It watches blinkCounter rise while
 * scrolling and stop at speed 0, raises the speed, and leaves with BACK.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Credits (screen 14): scroll, UP/DOWN set the speed, the MIDlet-Version in text 112, BACK returns. Started without sound. */
public class CreditsTest {
    @Test
    public void scrollSpeedVersionBack() throws Exception {
        TestHost.toMainMenu(1); // BACK at the prompt: no sound
        assertEquals("no tune", -1, TestHost.getInt("currentMusic"));
        assertNull(((Object[]) TestHost.get("GameCanvas", "players"))[11]);

        // From row 0 the first UP wraps to row 8 and the second lands on row 7.
        TestHost.keys(new int[] {59, 59, 26}); // row 7
        assertEquals(14, TestHost.getInt("screenState"));
        String text = (String) TestHost.get("GameCanvas", "creditsText");
        assertTrue(text, text.indexOf("|V1.0.0|") > 0 && text.indexOf("VER") < 0);
        int y = TestHost.getInt("blinkCounter");
        Thread.sleep(300);
        assertTrue("scrolls", TestHost.getInt("blinkCounter") > y);
        TestHost.press(59);
        assertEquals("UP: slower, here still", 0, TestHost.getInt("creditsSpeed"));
        // At speed 0 the scroll holds, so blinkCounter must not move during the wait.
        y = TestHost.getInt("blinkCounter");
        Thread.sleep(300);
        assertEquals(y, TestHost.getInt("blinkCounter"));
        TestHost.keys(new int[] {60, 60});
        assertEquals("DOWN: faster", 2, TestHost.getInt("creditsSpeed"));

        TestHost.press(1);
        // BACK shows the menu again with its cursor still on the credits row.
        assertEquals(6, TestHost.getInt("screenState"));
        assertEquals(0, TestHost.getInt("hudTick"));
        assertEquals(7, TestHost.getInt("cursor"));
    }
}
