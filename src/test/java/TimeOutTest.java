/*
 * Plays a stage in the MIDlet and collects three light items, then forces the stage clock to zero
 * and times each loss until the dialog opens, checking both of its answers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A timed stage past its time loses a light item a second, then asks (text 96): OK plays again, BACK goes to the menu. */
public class TimeOutTest {
    @Test
    public void itemsGoThenTheDialog() throws Exception {
        PlayHost.play();
        PlayHost.walk(60, 0, 896);
        assertTrue(PlayHost.waitCount("troopsLight", 3));
        // Zero elapsedMillis means no time is left; from then one light item goes about every
        // second, hence the 700 to 1600 ms window for each step.
        TestHost.set("GameCanvas", "elapsedMillis", Long.valueOf(0));
        long last = System.currentTimeMillis();
        for (int n = 2; n >= 0; n--) {
            if (n > 0) {
                assertTrue(PlayHost.waitCount("troopsLight", n));
            } else {
                assertTrue("the last one: the dialog", TestHost.waitFor("screenState", 7));
            }
            long now = System.currentTimeMillis();
            assertTrue("a second each: " + (now - last), now - last > 700 && now - last < 1600);
            last = now;
        }
        assertEquals(8, TestHost.getInt("hudTick"));
        assertEquals(96, TestHost.getInt("confirmTextId"));

        // Key 4 answers OK: the stage restarts with no items, the player is back at x 384 and the
        // clock is reset above 80000 ms.
        TestHost.press(4);
        assertTrue("OK: the stage again", TestHost.waitFor("screenState", 2));
        assertEquals(0, PlayHost.count("troopsLight"));
        assertEquals(384, PlayHost.position()[0]);
        assertTrue(PlayHost.millis("elapsedMillis") > 80000);

        // With no items left, running out of time opens the dialog without any losses first.
        TestHost.set("GameCanvas", "elapsedMillis", Long.valueOf(0));
        assertTrue("no items: the dialog a second later", TestHost.waitFor("screenState", 7));
        TestHost.press(1);
        assertTrue("BACK: to the menu", TestHost.waitFor("screenState", 6));
        assertTrue(TestHost.waitFor("hudTick", 0));
    }
}
