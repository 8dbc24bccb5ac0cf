/*
 * Calls computeStars directly on the test's own GameCanvas copy and checks the stars, the score
 * and the bests it updates; every field it reads is set by hand first.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** The results' rule (computeStars): stars by light items against itemTotal, score by time, items and hits. */
public class StarsTest {
    /**
     * The tables below describe a single cell with the start on it, only so that new GameState()
     * can build the player that computeStars reads.
     */
    @BeforeClass
    public static void host() throws Exception {
        TestHost.setUp();
        TestHost.call("resetSaveData", new Class[0], new Object[0]);
        // One cell and the start on it, for new GameState().
        GameCanvas.heightTemplates = new int[][] {{0, 0, 0, 0, 0}};
        GameCanvas.tileWords = new int[] {1 << 29};
        GameCanvas.blockWidths = new int[] {1};
        GameCanvas.blockHeights = new int[] {1};
        GameCanvas.blockOrigins = new int[][] {{0, 0, 0}};
        GameCanvas.blockTiles = new short[][] {{0}};
        GameCanvas.paths = new int[][][] {{{0, 0, 0, 45}}};
        GameCanvas.player = new GameState();
    }

    @Test
    public void starsScoreAndBests() {
        GameCanvas.stageNumber = 1;
        GameCanvas.itemTotal = 3;
        GameCanvas.bestLevel = 1;
        // Each case is light items, then expected stars, with itemTotal 3: three give 4, two give
        // 3, and one or none give 1.
        int[][] cases = {{3, 4}, {2, 3}, {1, 1}, {0, 1}};
        for (int i = 0; i < cases.length; i++) {
            GameCanvas.player.troopsLight = cases[i][0];
            GameCanvas.computeStars();
            assertEquals(cases[i][1], GameCanvas.starCount);
        }
        assertEquals("the best rating stays", 4, GameCanvas.bestStars[0]);
        assertEquals("the best level rises by one", 2, GameCanvas.bestLevel);
        // 42500 ms counts as 42 whole seconds, or 420 points; two light items add 200, the special
        // adds 300 and the hit takes 500, leaving 420.
        GameCanvas.elapsedMillis = 42500;
        GameCanvas.player.troopsLight = 2;
        GameCanvas.player.troopsSpecial = 1;
        GameCanvas.player.troopsHeavy = 1;
        GameCanvas.player.hits = 1;
        GameCanvas.computeStars();
        assertEquals("10 a second left, 100 a light item, 300 a special, -500 a hit", 420 + 200 + 300 - 500, GameCanvas.totalScore);
        assertEquals(420, GameCanvas.bestScores[0]);
        assertEquals("heavy items count toward stages 4 and 7", 1, GameCanvas.heavyTotal);
        // Five hits give 420 + 200 + 300 - 2500, which is below zero, so the score is held at 0
        // and the best of 420 is kept.
        GameCanvas.player.hits = 5;
        GameCanvas.computeStars();
        assertEquals("never below 0", 0, GameCanvas.totalScore);
        assertEquals("the best score stays", 420, GameCanvas.bestScores[0]);
    }
}
