import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Start-up as the phone runs it: logo and loading, the start prompt, the title picture, the main menu. */
public class StartupTest {
    @Test
    public void startReachesTheMainMenu() throws Exception {
        TestHost.start();
        // Screen 13 is the start prompt, and 26 answers it.
        assertTrue("start prompt", TestHost.waitFor("screenState", 13));
        TestHost.press(26);
        // The title picture is screen 6 with hudTick 5; the main menu has hudTick 0.
        assertTrue("title picture", TestHost.waitFor("hudTick", 5));
        assertEquals(6, TestHost.getInt("screenState"));
        TestHost.press(26);
        assertTrue("main menu", TestHost.waitFor("hudTick", 0));
        int row = TestHost.getInt("cursor");
        TestHost.press(60);
        // Only a change is checked, not which row.
        assertTrue("DOWN moves the selection", TestHost.getInt("cursor") != row);
    }
}
