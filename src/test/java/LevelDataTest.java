/*
 * Loads the level data of all fourteen stages in the running game through reflective TestHost
 * calls, in the game's order: loadLevel, loadTables, then initMap and refreshLayers. After each
 * stage's loads it checks the private exitRequested flag, the timer, the target and the stage's
 * contents. Stage 13 is checked by tutorialSteps in place of the items, hazard and path checks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * The level files of stages 1-14 as loadLevel, loadTables and initMap read them (in the running game,
 * whose class loader finds the resources, at the start prompt).
 */
public class LevelDataTest {
    /**
     * getField finds only public fields, inherited ones included, of the object's runtime class.
     */
    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getField(name);
        return f.get(o);
    }

    /**
     * Going through Number lets int, short and byte fields all come back as an int.
     */
    static int number(String name) throws Exception {
        return ((Number) TestHost.get("GameCanvas", name)).intValue();
    }

    /** Every stage passes the 154 check and has its start, items, hazard, target and map; 4, 7 and 12 are untimed. */
    @Test
    public void everyStageLoads() throws Exception {
        TestHost.start();
        assertTrue(TestHost.waitFor("screenState", 13));
        Object canvas = TestHost.get("GameCanvas", "instance");
        // exitRequested is private, so it needs getDeclaredField and setAccessible; it must stay
        // false after every stage's loads.
        Field running = canvas.getClass().getDeclaredField("exitRequested");
        running.setAccessible(true);
        TestHost.call("loadStageData", new Class[] {int.class}, new Object[] {Integer.valueOf(0)}); // every a.bin entry
        for (int s = 1; s <= 14; s++) {
            // Both values are set before loadLevel: stageNumber counts from 1 and stageIndex from
            // 0.
            TestHost.set("GameCanvas", "stageNumber", Integer.valueOf(s));
            TestHost.set("GameCanvas", "stageIndex", Integer.valueOf(s - 1));
            TestHost.call("loadLevel", new Class[] {int.class}, new Object[] {Integer.valueOf(s)});
            TestHost.call("loadTables", new Class[0], new Object[0]);
            assertFalse("stage " + s + ": 154 read, the game runs on", running.getBoolean(canvas));
            boolean timed = s != 4 && s != 7 && s != 12;
            assertEquals(timed ? 2 : 0, number("mapFlags"));
            // Worked: stage 13 expects 300000 ms and the other timed stages 90000, while stages 4,
            // 7 and 12 expect 0 here and mapFlags 0.
            assertEquals(timed ? (s == 13 ? 300000 : 90000) : 0, number("elapsedMillis"));
            assertEquals("the target", 20, field(TestHost.get("GameCanvas", "targetSprite"), "type"));
            if (s == 13) {
                tutorialSteps();
            } else {
                assertEquals("items for the rating", 3, number("itemTotal"));
                assertEquals("items, heavy item, target", 6, number("levelSpriteCount"));
                assertEquals("the hazard", 9, field(((Object[]) TestHost.get("GameCanvas", "levelActors"))[0], "type"));
                int[] unload = (int[]) TestHost.get("GameCanvas", "boardTarget");
                // With 256 units a cell and a cell's centre at 128, cell 6, 4 gives 6 * 256 + 128
                // = 1664 and 4 * 256 + 128 = 1152.
                assertEquals("path 1: cell 6, 4", 1664, unload[0]);
                assertEquals(1152, unload[1]);
                int[][][] paths = (int[][][]) TestHost.get("GameCanvas", "paths");
                assertEquals("path 0: the start, cell 1, 1", 1, paths[0][0][1]);
            }
            TestHost.call("initMap", new Class[0], new Object[0]);
            assertTrue("levelType picks mp_0-2", number("levelType") >= 38 && number("levelType") <= 40);
            assertTrue(number("mapWidth") >= 19 && number("mapHeight") >= 19);
            // Runs on each real map only to show that it completes without an exception.
            TestHost.call("refreshLayers", new Class[] {int.class}, new Object[] {Integer.valueOf(30)});
        }
    }

    /** Stage 13: the tutorial's steps (marker 102, script tutorialScripts[variant]) from the start up: every script once. */
    static void tutorialSteps() throws Exception {
        assertEquals("one light item", 1, number("itemTotal"));
        assertEquals("no hazard", 0, number("levelActorCount"));
        Object[] props = (Object[]) TestHost.get("GameCanvas", "levelSprites");
        // Slot 30 - y / 256 puts the marker with the largest y first: y 7680 lands in slot 0 and y
        // 0 in slot 30. Empty slots stay NUL and are dropped below, and two markers in one row
        // would overwrite each other.
        char[] rows = new char[31];
        for (int i = 0; i < props.length; i++) {
            if (((Integer) field(props[i], "type")).intValue() == 102) {
                rows[30 - ((int[]) field(props[i], "position"))[1] / 256] = (char) ('0' + ((Integer) field(props[i], "variant")).intValue());
            }
        }
        String steps = new String(rows).replace("\0", "");
        assertEquals("021345", steps);
        assertEquals(6, ((int[][]) TestHost.get("GameCanvas", "tutorialScripts")).length);
    }
}
