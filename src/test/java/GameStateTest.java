import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;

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
        GameCanvas.heightTemplates = new int[][] {{0, 0, 0, 0, 0}};
        // Word 0 (bit 29) is solid ground. Word 1 adds bit 28, which blocks the cell, and
        // blockTiles puts it in the third cell.
        GameCanvas.tileWords = new int[] {1 << 29, (1 << 29) | (1 << 28)};
        GameCanvas.blockWidths = new int[] {3};
        GameCanvas.blockHeights = new int[] {1};
        GameCanvas.blockOrigins = new int[][] {{0, 0, 0}};
        GameCanvas.blockTiles = new short[][] {{0, 0, 1}};
        GameCanvas.paths = new int[][][] {{{0, 0, 0, 90}}};
        GameCanvas.animActionCells = new byte[34][][];
    }

    @Test
    public void blockedCellStopsThePlayer() {
        GameState p = new GameState();
        // 128 is the centre of cell 0, as cells are 256 wide and the blocked one starts at 512.
        assertEquals(128, p.position[0]);
        GameCanvas.controlScheme = 1;
        // 30 ticks are more than the 11 steps of 32 from 128 to 480, so the stop is tested, not
        // the distance.
        for (int i = 0; i < 30; i++) {
            GameCanvas.inputX = 256;
            p.update();
            p.updateMotion();
        }
        // 32 a tick from 128: 480 is the last step before the blocked cell.
        assertEquals(480, p.position[0]);
        assertEquals(128, p.position[1]);
    }

    /** Hidden in the last column and row of a 20x20 map: the tiles around it are redrawn without reading past the map. */
    @Test
    public void overdrawAtTheMapsEdge() throws Exception {
        GameState p = new GameState();
        p.hidden = true;
        p.position[0] = p.position[1] = p.position[2] = 0;
        GameCanvas.offsetX = GameCanvas.offsetY = 152;
        GameCanvas.mapWidth = GameCanvas.mapHeight = GameCanvas.tileColumns = GameCanvas.tileRows = 20;
        // Two bytes per tile of the 20x20 map.
        GameCanvas.rawData = new byte[800];
        java.util.Arrays.fill(GameCanvas.rawData, (byte) -1);
        // There is no assertion: the test fails only if the call throws, for example by reading
        // past rawData.
        TestHost.call("drawTilesAround", new Class[] {Graphics.class, GameState.class}, new Object[] {null, p});
        // The offsets are static, so they are reset for the other tests.
        GameCanvas.offsetX = GameCanvas.offsetY = 0;
    }

    @Test
    public void hitCountsAndProtectsForAWhile() {
        GameState p = new GameState();
        p.hit(11);
        assertEquals(1, p.hits);
        assertTrue(p.invulnerable);
        // The protection lasts exactly SAFE_TICKS updates, after which state is 2.
        for (int i = 0; i < GameState.SAFE_TICKS; i++) {
            p.updateEffects();
        }
        assertFalse(p.invulnerable);
        assertEquals(2, p.state);
    }
}
