import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * The tutorial (stage 13) from the main menu: each step (marker 102 of its level) leads the player
 * onto it (screen 26) and runs its script (screen 25); the player walks up the corridor from step
 * to step with UP; at the target, screen 28 and FIRE return to the menu.
 */
public class TutorialTest {
    /** Holds UP until the play stops (the next step, or the target), at most five seconds. */
    static void walkOn() throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // Held directly rather than with press(), so UP stays down until play leaves screen 2, or
        // 100 × 50 ms pass.
        display.keyPressed(59);
        for (int i = 0; i < 100 && TestHost.getInt("screenState") == 2; i++) {
            Thread.sleep(50);
        }
        display.keyReleased(59);
    }

    /** Waits for step (script) n to open, then for its opcode op. */
    static void step(int n, int op) throws Exception {
        assertTrue("step " + n, TestHost.waitFor("screenState", 25));
        // pendingScript is the step number; the corridor meets steps 0, 2, 1, 3, 4, 4, 5.
        assertEquals(n, TestHost.getInt("pendingScript"));
        assertTrue("step " + n + ": opcode " + op, TestHost.waitFor("scriptOpcode", op));
        Thread.sleep(300); // its first tick shows the hint and drops the keys
    }

    @Test
    public void everyStepThenTheMenu() throws Exception {
        TestHost.toMainMenu(26);
        // Row 2 of the main menu starts stage 13.
        TestHost.keys(new int[] {60, 26}); // row 2
        assertTrue(TestHost.waitFor("stageNumber", 13));
        step(0, 10); // which key walks ahead: UP
        TestHost.press(59);
        assertTrue(TestHost.waitFor("screenState", 2));
        // Answering with UP picks scheme 1, where UP is a single world axis.
        assertEquals("UP walks ahead", 1, TestHost.getInt("controlScheme"));
        // The start is the middle of cell 30, 7808; two cells less is 7296.
        assertEquals("the demo walked two cells", 30 * 256 + 128 - 512, PlayHost.position()[1]);

        walkOn();
        step(2, 2); // a demo step, then 5 or FIRE jumps
        TestHost.press(26);
        assertTrue(TestHost.waitFor("screenState", 2));
        Thread.sleep(1000);
        // Past the gap means y is below 22 × 256 = 5632 after a second.
        assertTrue("over the gap", PlayHost.position()[1] < 22 * 256);

        walkOn();
        step(1, 4); // the soft keys: right goes on
        TestHost.press(4);
        assertTrue(TestHost.waitFor("screenState", 2));

        walkOn();
        step(3, 2); // items
        TestHost.press(26);
        assertTrue(TestHost.waitFor("screenState", 2));
        assertTrue(TestHost.is("playerReleased"));

        walkOn();
        assertEquals("the light item", 1, PlayHost.count("troopsLight"));
        // Step 4 comes twice. FIRE first returns to play with the script suspended; the second run
        // clears that.
        step(4, 2);
        TestHost.press(26);
        assertTrue("back to play", TestHost.waitFor("screenState", 2));
        assertTrue(TestHost.is("scriptSuspended"));
        walkOn();
        assertEquals("the heavy item", 1, PlayHost.count("troopsHeavy"));
        step(4, 2); // goes on
        TestHost.press(26);
        assertTrue(TestHost.waitFor("screenState", 2));
        assertFalse(TestHost.is("scriptSuspended"));

        walkOn();
        step(5, 11); // to the goal
        TestHost.press(26);
        assertTrue(TestHost.waitFor("screenState", 2));
        walkOn();
        // Screen 28 opens at the target, and FIRE then goes to menu screen 6.
        assertTrue("the target", TestHost.waitFor("screenState", 28));
        TestHost.press(26);
        assertTrue("the menu", TestHost.waitFor("screenState", 6));
        assertTrue(TestHost.waitFor("hudTick", 0));
    }
}
