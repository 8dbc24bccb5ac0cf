import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** New game from the main menu: the loading bar, the story, the level banner, then stage 1 in play with its timer running. */
public class StageOneTest {
    @Test
    public void newGameReachesStageOne() throws Exception {
        TestHost.toMainMenu(26);
        TestHost.keys(new int[] {26, 26, 1, 26});
        // Screens in order: 9 loading, 33 story, 15 banner, 2 play.
        assertTrue("loading bar", TestHost.waitFor("screenState", 9));
        assertTrue("story", TestHost.waitFor("screenState", 33));
        TestHost.press(1);
        assertTrue("level banner", TestHost.waitFor("screenState", 15));
        assertTrue("play", TestHost.waitFor("screenState", 2));
        assertEquals(1, TestHost.getInt("stageNumber"));
        // elapsedMillis holds the time left, so it shrinks while the stage runs.
        long time = PlayHost.millis("elapsedMillis");
        Thread.sleep(1000);
        assertTrue("the clock counts down", PlayHost.millis("elapsedMillis") < time);
        // 384 = 256 + 128, the middle of cell 1.
        assertEquals("at the start", 384, PlayHost.position()[0]);
    }
}
