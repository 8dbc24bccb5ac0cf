/*
 * Plays stage 1 from the main menu and walks every row of the pause menu, checking hudTick, the
 * prompt text and the stage tune at each step. It also pauses by hiding and showing the display
 * again. It then quits to the menu twice, going back into stage 1 through continue after the first
 * time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/**
 * The pause menu in play (right soft key, or the phone hiding the game): resume, controls, options,
 * restart (text 81), quit to the menu (text 80, twice in a row), exit (text 79).
 */
public class PauseTest {
    /** From the main menu of a first run: new game, normal mode, no tutorial, hints, story skipped: stage 1 in play. */
    static void play() throws Exception {
        TestHost.keys(new int[] {26, 26, 1, 26});
        assertTrue("story", TestHost.waitFor("screenState", 33));
        TestHost.press(1);
        assertTrue("in play", TestHost.waitFor("screenState", 2));
    }

    static void pause() throws Exception {
        TestHost.press(4);
        assertEquals(7, TestHost.getInt("screenState"));
        assertEquals(3, TestHost.getInt("hudTick"));
    }

    @Test
    public void pauseMenu() throws Exception {
        TestHost.toMainMenu(26);
        play();
        assertEquals("the stage tune", 10, TestHost.getInt("currentMusic"));
        pause();
        assertEquals("the tune stops", -1, TestHost.getInt("currentMusic"));
        TestHost.press(26);
        assertEquals("resume", 2, TestHost.getInt("screenState"));
        assertEquals("the tune again", 10, TestHost.getInt("currentMusic"));

        pause();
        // Each return to the pause menu puts its cursor on row 0, as these counts show: one DOWN
        // is controls, two options, three restart and five exit.
        TestHost.keys(new int[] {60, 26});
        assertEquals("controls", 1, TestHost.getInt("hudTick"));
        TestHost.press(1);
        assertEquals(3, TestHost.getInt("hudTick"));
        TestHost.keys(new int[] {60, 60, 26});
        assertEquals("options", 7, TestHost.getInt("hudTick"));
        TestHost.press(1);
        assertEquals(3, TestHost.getInt("hudTick"));
        TestHost.keys(new int[] {60, 60, 60, 60, 60, 26});
        assertEquals("exit asks", 79, TestHost.getInt("confirmTextId"));
        TestHost.press(1);
        assertEquals(3, TestHost.getInt("hudTick"));
        TestHost.keys(new int[] {60, 60, 60, 26});
        assertEquals("restart asks", 81, TestHost.getInt("confirmTextId"));
        // OK on the restart prompt reloads the stage into play.
        TestHost.press(26);
        assertTrue("restarted", TestHost.waitFor("screenState", 2));

        Display display = Display.getDisplay(org.microemu.MIDletBridge.getCurrentMIDlet());
        Displayable canvas = display.getCurrent();
        // A plain Form hides the canvas; when the canvas is shown again the game opens the pause
        // menu rather than resuming.
        display.setCurrent(new Form(""));
        Thread.sleep(300);
        display.setCurrent(canvas);
        Thread.sleep(300);
        assertEquals("shown again: paused", 7, TestHost.getInt("screenState"));

        for (int i = 0; i < 2; i++) {
            // From row 0, UP wraps to row 5 and then reaches row 4, quit to the menu.
            TestHost.keys(new int[] {59, 59, 26});
            assertEquals("quit asks", 80, TestHost.getInt("confirmTextId"));
            TestHost.press(26);
            assertTrue("back to the menu", TestHost.waitFor("screenState", 6));
            assertTrue(TestHost.waitFor("hudTick", 0));
            assertEquals("every step of screen 21 ran", 100, TestHost.getInt("fillPercent"));
            if (i == 0) {
                // After the first quit the menu cursor rests on continue, so two OK presses reload
                // stage 1.
                assertEquals("continue", 1, TestHost.getInt("cursor"));
                TestHost.keys(new int[] {26, 26}); // stage 1
                assertTrue(TestHost.waitFor("screenState", 2));
                pause();
            }
        }
        // One DOWN must land on row 2, so the menu still takes input after the second quit.
        TestHost.press(60);
        assertEquals("the menu still runs", 2, TestHost.getInt("cursor"));
    }
}
