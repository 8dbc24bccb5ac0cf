import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The main menu: nine rows; on a first run the cursor starts on row 0 and never stops on row 1 (continue). */
public class MainMenuTest {
    @Test
    public void nineRowsContinueHiddenOnAFirstRun() throws Exception {
        TestHost.toMainMenu(26);
        assertTrue(TestHost.is("firstRun"));
        assertEquals(0, TestHost.getInt("cursor"));
        int[] down = new int[9];
        // Eight presses cover the eight reachable rows (0 and 2-8) and wrap to row 0.
        for (int i = 0; i < 8; i++) {
            TestHost.press(60);
            down[i] = TestHost.getInt("cursor");
        }
        assertEquals("DOWN skips row 1", 2, down[0]);
        assertEquals("eight more rows wrap to row 0", 0, down[7]);
        TestHost.press(59);
        assertEquals("UP wraps to the last row", 8, TestHost.getInt("cursor"));
        // From row 8, seven UP pass rows 7-2 and then skip row 1.
        for (int i = 0; i < 7; i++) {
            TestHost.press(59);
        }
        assertEquals("UP skips row 1", 0, TestHost.getInt("cursor"));
    }
}
