/*
 * Checks Sprite's frame stepping against animation tables set in GameCanvas's statics, and the
 * static box test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SpriteTest {
    /** Entry 0, action 1: frame 5 for two ticks, then frame 7 for one; the end is marked, then it starts over. */
    @Test
    public void stepsTheCellsAndMarksTheEnd() {
        // Cells come in frame, ticks pairs, and each length counts the pairs of an action: action
        // 1 shows 5 for two updates and 7 for one, then wraps to 5, with animationDone still true
        // after the wrap.
        GameCanvas.animActionCells = new byte[][][] {{{0, 1}, {5, 2, 7, 1}}};
        GameCanvas.animActionLengths = new byte[][] {{1, 2}};
        Sprite s = new Sprite();
        s.setAnimation(1);
        int[] frames = {5, 5, 7, 5};
        for (int i = 0; i < 4; i++) {
            s.update(false);
            assertEquals(frames[i], s.currentFrame);
            assertEquals(i >= 2, s.animationDone);
        }
        s.setAnimation(0);
        assertFalse(s.animationDone);
        s.update(false);
        assertEquals(0, s.currentFrame);
        assertTrue(s.animationDone);
    }

    @Test
    public void boxesOverlapWhenEveryAxisMeets() {
        // Reading each array as two opposite corners, touching at x 10 and z 0 counts as meeting,
        // while a gap on one axis, z in the second case and x in the third, does not.
        int[] a = {0, 0, 0, 10, 10, 10};
        assertTrue(Sprite.overlaps(a, new int[] {10, 5, -5, 20, 6, 0}));
        assertFalse(Sprite.overlaps(a, new int[] {5, 5, 11, 6, 6, 20}));
        assertFalse(Sprite.overlaps(a, new int[] {-9, 0, 0, -1, 10, 10}));
    }
}
