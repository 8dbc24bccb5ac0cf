import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** In play: arrows and digits move the player (two control schemes), items are picked up, the hazard hits, walls block. */
public class PlayTest {
    @Test
    public void moveCollectAndGetHit() throws Exception {
        PlayHost.play();
        // Key 60 moves down the screen, which under the keypad scheme steps both world axes at
        // once.
        PlayHost.walk(60, 0, 896); // DOWN: screen down, both world axes (the keypad scheme)
        int[] p = PlayHost.position();
        // Both axes move together, so x and y stay within 32 units of each other: an eighth of a
        // 256-unit cell.
        assertTrue("diagonal", Math.abs(p[0] - p[1]) <= 32);
        assertTrue("the items at cells 1, 3; 3, 1; 3, 3", PlayHost.waitCount("troopsLight", 3));
        PlayHost.walk(57, 0, 1152); // 9: world +x
        PlayHost.walk(51, 1, 384); // 3: world -y
        assertTrue("the special item at cell 5, 1", PlayHost.waitCount("troopsSpecial", 1));
        assertEquals(0, PlayHost.count("hits"));
        PlayHost.walk(55, 1, 1152); // 7: world +y, near the hazard at cell 3, 5
        assertEquals("hit", 1, PlayHost.count("hits"));
        PlayHost.hold(49, 1500); // 1: world -x, into the wall at cells 0-2, 4
        int x = PlayHost.position()[0];
        // x in 768..799 is the first 32 units of cell 3, so the wall stops the player there.
        assertTrue("blocked at " + x, x >= 768 && x < 800);
        assertEquals("the heavy item at cell 1, 5", 1, PlayHost.count("troopsHeavy"));
        // Switches the scheme by reflection, without going through the options menu.
        TestHost.set("GameCanvas", "controlScheme", Integer.valueOf(1)); // the arrows scheme: RIGHT is world +x
        int y = PlayHost.position()[1];
        PlayHost.walk(62, 0, 1152);
        // Under the arrows scheme, RIGHT moves along x alone, so y does not change.
        assertEquals(y, PlayHost.position()[1]);
    }
}
