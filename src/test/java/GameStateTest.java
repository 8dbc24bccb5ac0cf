import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class GameStateTest {
    @BeforeClass
    public static void host() {
        TestHost.setUp();
    }

    /** One flat block of three cells in a row: two solid ones, then a blocked one at x 512. */
    @Before
    public void map() {
        GameCanvas.mapGrid = new int[][] {{0, 0, 0, 0, 0}};
        GameCanvas.colors = new int[] {1 << 29, (1 << 29) | (1 << 28)};
        GameCanvas.colWidths = new int[] {3};
        GameCanvas.colHeights = new int[] {1};
        GameCanvas.blockGrid = new int[][] {{0, 0, 0}};
        GameCanvas.colData = new short[][] {{0, 0, 1}};
        GameCanvas.cellData = new int[][][] {{{0, 0, 0, 90}}};
        GameCanvas.animCellData = new byte[34][][];
    }

    @Test
    public void blockedCellStopsThePlayer() {
        GameState p = new GameState();
        assertEquals(128, p.position[0]);
        GameCanvas.fadeTimer = 1;
        for (int i = 0; i < 30; i++) {
            GameCanvas.levelIndex = 256;
            p.update();
            p.updateMotion();
        }
        // 32 a tick from 128: 480 is the last step before the blocked cell.
        assertEquals(480, p.position[0]);
        assertEquals(128, p.position[1]);
    }

    @Test
    public void hitCountsAndProtectsForAWhile() {
        GameState p = new GameState();
        p.hit(11);
        assertEquals(1, p.hits);
        assertTrue(p.invulnerable);
        for (int i = 0; i < GameState.SAFE_TICKS; i++) {
            p.updateEffects();
        }
        assertFalse(p.invulnerable);
        assertEquals(2, p.state);
    }
}
