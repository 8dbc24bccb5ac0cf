import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Stage 1 in play from the program's start, walking the player with held keys, and reading the player. */
public class PlayHost {
    /** Start, sound prompt, title, main menu; new game, normal mode, no tutorial, hints; BACK skips the story. */
    static void play() throws Exception {
        TestHost.toMainMenu(26);
        TestHost.keys(new int[] {26, 26, 1, 26});
        // The wait results are not checked here, unlike PauseTest.play.
        TestHost.waitFor("screenState", 33);
        TestHost.press(1);
        TestHost.waitFor("screenState", 2);
    }

    /** A public field of the player (GameState). */
    static Object player(String name) throws Exception {
        Object p = TestHost.get("GameCanvas", "player");
        // getField finds public fields only.
        return p.getClass().getField(name).get(p);
    }

    static int count(String name) throws Exception {
        return ((Integer) player(name)).intValue();
    }

    static int[] position() throws Exception {
        return (int[]) player("position");
    }

    /** Holds a key until the player's position on the axis passes the value (or two seconds pass). */
    static void walk(int keyCode, int axis, int to) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        int from = position()[axis];
        // The key is held until keyReleased, unlike a single press.
        display.keyPressed(keyCode);
        // The product stays positive while the position is on the same side of the goal as the
        // start, and stops once it reaches or passes it. The loop gives up after 40 times 50 ms, 2
        // s.
        for (int i = 0; i < 40 && (position()[axis] - to) * (from - to) > 0; i++) {
            Thread.sleep(50);
        }
        display.keyReleased(keyCode);
        // The pause lets the game handle the release before the next step.
        Thread.sleep(150);
    }

    /** Holds a key for the given time. */
    static void hold(int keyCode, int ms) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        Thread.sleep(ms);
        display.keyReleased(keyCode);
        Thread.sleep(150);
    }

    /** Waits up to three seconds for a counter of the player to reach a value. */
    static boolean waitCount(String name, int value) throws Exception {
        // 60 times 50 ms, 3 s.
        for (int i = 0; i < 60 && count(name) != value; i++) {
            Thread.sleep(50);
        }
        return count(name) == value;
    }

    /** A static long of GameCanvas. */
    static long millis(String name) throws Exception {
        // The cast fails if the field is not a long.
        return ((Long) TestHost.get("GameCanvas", name)).longValue();
    }
}
