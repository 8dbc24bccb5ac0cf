import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;

/**
 * Music and effects through MicroEmulator's players: the menu tune (11) is created and started when
 * the settings allow, stopped while the phone hides the game and started again after; an effect
 * is only taken when effects are on. (The host has no sound device: the players stay silent.)
 */
public class MusicTest {
    static int state(int slot) throws Exception {
        Player p = ((Player[]) TestHost.get("GameCanvas", "players"))[slot];
        // An empty slot reads -1, so a released player and one never made look alike.
        return p == null ? -1 : p.getState();
    }

    @Test
    public void playersFollowTheSettings() throws Exception {
        TestHost.toMainMenu(26);
        assertEquals(11, TestHost.getInt("currentMusic"));
        assertEquals(Player.STARTED, state(11));

        Display display = Display.getDisplay(org.microemu.MIDletBridge.getCurrentMIDlet());
        Displayable canvas = display.getCurrent();
        // Showing a Form hides the canvas, and the 300 ms give the game time to react.
        display.setCurrent(new Form(""));
        Thread.sleep(300);
        assertEquals("hidden: stopped", -1, TestHost.getInt("currentMusic"));
        // The tune's player is released, not only stopped: its slot is empty.
        assertEquals(-1, state(11));
        display.setCurrent(canvas);
        Thread.sleep(300);
        assertEquals("shown: started again", Player.STARTED, state(11));

        // On a first run four DOWN from row 0 skip row 1 and reach row 5.
        TestHost.keys(new int[] {60, 60, 60, 60, 26, 62, 26}); // sound options: music off
        assertEquals(-1, TestHost.getInt("currentMusic"));
        TestHost.call("playSound", new Class[] {int.class}, new Object[] {Integer.valueOf(3)});
        assertEquals("effects on: clip 3 taken", 3, TestHost.getInt("currentSfx"));
        TestHost.keys(new int[] {26, 60, 62, 26}); // effects off
        // Reset so the next check shows whether playSound took the clip.
        TestHost.set("GameCanvas", "currentSfx", Integer.valueOf(-1));
        TestHost.call("playSound", new Class[] {int.class}, new Object[] {Integer.valueOf(3)});
        assertEquals("effects off: no clip", -1, TestHost.getInt("currentSfx"));
        // With music off the tune's slot stays empty.
        assertNull(((Player[]) TestHost.get("GameCanvas", "players"))[11]);
    }
}
