import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The ending: stage 12 (from the level select after the unlock code) shows its scene; its target
 * starts the countdown (screen 32) to stage 14, whose scene unlocks the second game mode (gameCompleted,
 * saved, so it holds after a restart); OK shows the credits, BACK returns to the menu.
 */
public class EndingTest {
    @Test
    public void lastStageToTheCredits() throws Exception {
        TestHost.toMainMenu(26);
        TestHost.keys(new int[] {35, 49, 51, 55, 57, 48}); // 1379: every stage
        TestHost.keys(new int[] {60, 26, 61, 60, 60, 60, 26}); // continue, the third page, stage 12
        assertTrue("the scene before stage 12", TestHost.waitFor("screenState", 33));
        assertEquals(12, TestHost.getInt("stageNumber"));
        TestHost.press(26);
        assertTrue(TestHost.waitFor("screenState", 2));
        // The target sits at 1664, 1152 as on stage 1, so the same walk reaches it.
        PlayHost.walk(60, 0, 896);
        PlayHost.walk(57, 0, 1664);
        PlayHost.walk(55, 1, 1152); // near the target
        assertTrue("the countdown", TestHost.waitFor("screenState", 32));
        // After the countdown, screen 9 loads stage 14.
        assertTrue(TestHost.waitFor("screenState", 9));
        assertEquals(14, TestHost.getInt("stageNumber"));
        assertTrue("the ending", TestHost.waitFor("screenState", 33));
        // gameCompleted is set only once the ending has run its first step, about 2.5 s in.
        assertFalse(TestHost.is("gameCompleted"));
        Thread.sleep(2500); // its first step
        assertTrue(TestHost.is("gameCompleted"));
        // Byte 140 of the record holds the completed flag.
        assertEquals("saved", 1, TestHost.record()[140]);
        TestHost.press(26);
        assertEquals("the credits", 14, TestHost.getInt("screenState"));
        TestHost.press(1);
        assertTrue("the menu", TestHost.waitFor("screenState", 6));

        // The flag is cleared in memory, so only the saved record can bring it back.
        TestHost.set("GameCanvas", "gameCompleted", Boolean.FALSE);
        TestHost.call("loadGame", new Class[0], new Object[0]); // as at the start prompt after a restart
        assertTrue("the second mode stays unlocked", TestHost.is("gameCompleted"));
    }
}
