import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Reaching the target: the items go to it (screen 3), it bursts as the last item leaves and as it opens, not every frame, the results (12) rate and save, FIRE loads stage 2. */
public class LevelEndTest {
    @Test
    public void targetResultsNextStage() throws Exception {
        PlayHost.play();
        PlayHost.walk(60, 0, 896);
        // Walking to 896 picks up the three light items.
        assertTrue(PlayHost.waitCount("troopsLight", 3));
        PlayHost.walk(57, 0, 1664);
        PlayHost.walk(55, 1, 1152); // within two cells of the target at cell 6, 6
        assertTrue("level end", TestHost.waitFor("screenState", 3));
        assertTrue("the items go to the target", PlayHost.waitCount("troopsLight", 0));
        int bursts = 0;
        // Polls up to 100 times 20 ms, 2 s, while screen 3 lasts.
        for (int i = 0; i < 100 && TestHost.getInt("screenState") == 3; i++) {
            int[][] slots = (int[][]) TestHost.get("GameCanvas", "slots");
            int n = 0;
            for (int s = 0; s < slots.length; s++) {
                int[] slot = slots[s];
                // A slot whose first value is 5 is a burst in use.
                n += slot != null && slot[0] == 5 ? 1 : 0;
            }
            bursts = Math.max(bursts, n);
            Thread.sleep(20);
        }
        assertTrue("bursts as the last item leaves and as the target opens, not every frame: " + bursts, bursts <= 2);
        assertTrue("results", TestHost.waitFor("screenState", 12));
        assertEquals("the items delivered count", 3, PlayHost.count("troopsLight"));
        assertEquals("3 of 3: four stars", 4, TestHost.getInt("starCount"));
        // Whole seconds left times 10, plus 300, minus 500 per hit. With 62.5 s left and no hits
        // that is 62 * 10 + 300 = 920.
        int score = (int) (PlayHost.millis("elapsedMillis") / 1000) * 10 + 300 - 500 * PlayHost.count("hits");
        assertEquals(score, TestHost.getInt("totalScore"));
        assertEquals(2, TestHost.getInt("bestLevel"));
        // Byte 6 of the record holds the best level.
        assertEquals("saved", 2, TestHost.record()[6]);
        TestHost.press(26);
        assertEquals(2, TestHost.getInt("stageNumber"));
        assertTrue("stage 2 in play", TestHost.waitFor("screenState", 2));
    }
}
