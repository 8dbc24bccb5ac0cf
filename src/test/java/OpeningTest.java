import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The opening scene before stage 1 on a first run: FIRE steps through it; it is saved as seen and not shown again. */
public class OpeningTest {
    @Test
    public void onceBeforeStageOne() throws Exception {
        TestHost.toMainMenu(26);
        TestHost.keys(new int[] {26, 26, 1, 26}); // new game, normal mode, no tutorial, hints
        assertTrue(TestHost.waitFor("screenState", 33));
        // Saved as seen on entering the scene, before any step.
        assertEquals("seen, and saved", 1, TestHost.record()[8]);
        // Four FIRE presses step through scenes 1-4, and the fifth leaves the scene.
        for (int i = 1; i < 5; i++) {
            TestHost.press(26);
            assertEquals(i, TestHost.getInt("introIndex"));
            assertEquals(33, TestHost.getInt("screenState"));
        }
        TestHost.press(26);
        assertTrue("stage 1", TestHost.waitFor("screenState", 2));

        TestHost.keys(new int[] {4, 59, 59, 26, 26}); // pause, quit to the menu, OK
        assertTrue(TestHost.waitFor("hudTick", 0));
        TestHost.keys(new int[] {26, 26}); // continue: stage 1
        // Polls up to 200 times 50 ms, 10 s. The opening screen appearing at any point fails the
        // test.
        for (int i = 0; i < 200 && TestHost.getInt("screenState") != 2; i++) {
            assertTrue("no opening", TestHost.getInt("screenState") != 33);
            Thread.sleep(50);
        }
        assertEquals(1, TestHost.getInt("stageNumber"));
        assertEquals(2, TestHost.getInt("screenState"));
    }
}
