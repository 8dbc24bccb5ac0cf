/*
 * Opens the more-games screen from the main menu and checks one pixel of its painting. It moves
 * over the entries with one link removed, backs out, and finally opens a link, checking the
 * request and the MIDlet's end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** More games (screen 30): its own painter, LEFT/RIGHT over the entries with a link, BACK returns, OK opens the link and ends the MIDlet. */
public class MoreGamesTest {
    @Test
    public void browseBackAndOpen() throws Exception {
        TestHost.toMainMenu(26);
        // On a first run DOWN goes from row 0 to row 2, then 3, then 4.
        TestHost.keys(new int[] {60, 60, 60, 26}); // row 4
        assertEquals(30, TestHost.getInt("screenState"));
        int[] rgb = new int[1];
        TestHost.paint().getRGB(rgb, 0, 1, 2, 88, 1, 1);
        assertEquals("the links painter's blue backdrop", 0xff0000ff, rgb[0]);

        TestHost.press(62);
        assertEquals(1, TestHost.getInt("menuIndex"));
        // Two LEFT presses from entry 1 wrap through 0 to entry 4, the last.
        TestHost.keys(new int[] {61, 61});
        assertEquals(4, TestHost.getInt("menuIndex"));
        ((String[]) TestHost.get("GameCanvas", "appProperties"))[3] = null;
        TestHost.press(61);
        assertEquals("the entry without a link is skipped", 2, TestHost.getInt("menuIndex"));
        TestHost.press(62);
        assertEquals(4, TestHost.getInt("menuIndex"));

        TestHost.press(1);
        assertEquals(6, TestHost.getInt("screenState"));
        assertEquals(4, TestHost.getInt("cursor"));

        TestHost.keys(new int[] {26, 61, 26});
        assertEquals("http://localhost/games/5", TestHost.request);
        assertTrue(TestHost.ended());
    }
}
