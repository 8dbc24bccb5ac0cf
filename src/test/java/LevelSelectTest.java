/*
 * Works the continue row's level select after the unlock code. bestLevel and heavyTotal are set by
 * reflection to choose the page count and the locks, and OK on a locked stage must leave the
 * screen unchanged.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Continue: pages of four stages up to the best level; stages 4 and 7 stay locked until heavyTotal reaches 3 and 6; OK loads the stage. */
public class LevelSelectTest {
    @Test
    public void pagesLocksAndLoad() throws Exception {
        TestHost.toMainMenu(26);
        TestHost.keys(new int[] {35, 49, 51, 55, 57, 48}); // the unlock code shows row 1
        // Set after the unlock code so these values shape the select: bestLevel 6 gives page 0
        // with stages 1-4 and page 1 with stages 5 and 6.
        TestHost.set("GameCanvas", "bestLevel", Integer.valueOf(6));
        TestHost.set("GameCanvas", "heavyTotal", Integer.valueOf(2));
        TestHost.keys(new int[] {60, 26});
        assertEquals(2, TestHost.getInt("hudTick"));
        TestHost.keys(new int[] {62, 60, 60});
        assertEquals("stages 5 and 6 on page 2: the cursor wraps", 1, TestHost.getInt("levelPage"));
        assertEquals(0, TestHost.getInt("cursor"));
        // A page change puts the cursor on 0, as these counts show: three DOWN presses reach stage
        // 4.
        TestHost.keys(new int[] {62, 60, 60, 60});
        assertEquals("two pages", 0, TestHost.getInt("levelPage"));
        assertEquals(3, TestHost.getInt("cursor"));
        TestHost.press(26);
        assertEquals("stage 4 locked at heavyTotal 2", 2, TestHost.getInt("hudTick"));
        assertEquals(6, TestHost.getInt("screenState"));

        TestHost.set("GameCanvas", "heavyTotal", Integer.valueOf(5));
        TestHost.set("GameCanvas", "bestLevel", Integer.valueOf(12));
        TestHost.press(61);
        assertEquals("LEFT wraps to the third page", 2, TestHost.getInt("levelPage"));
        // From page 2, two RIGHT presses wrap to page 0 and then go to page 1, and two DOWN
        // presses reach its third entry, stage 7.
        TestHost.keys(new int[] {62, 62, 60, 60, 26});
        assertEquals("stage 7 locked at heavyTotal 5", 6, TestHost.getInt("screenState"));
        TestHost.set("GameCanvas", "heavyTotal", Integer.valueOf(6));
        TestHost.press(26);
        assertEquals(7, TestHost.getInt("stageNumber"));
        assertTrue("loading", TestHost.getInt("screenState") == 10 || TestHost.getInt("screenState") == 9);
    }
}
