import javax.microedition.media.Player;

/**
 * The level's shared state beside GameCanvas: the objects a restart puts back (entities, the
 * props), the extra actors in play (items), the units, and the flags and counters of the level.
 * Also a colour helper and the sound questions of the tutorial script.
 */
public class Assets {
    public static Actor[] items;
    public static int count;
    public static Sprite[] entities;
    public static int entityCount;
    public static Sprite[] units;
    /** Whether the player has control; a hazard's capture clears it. */
    public static boolean enabled = true;
    public static boolean hudVisible;
    public static boolean bonusUnlocked;
    public static int shakeTimer;
    public static int eventCount;
    public static boolean eventPending;

    /**
     * Runs at the end of loadTables: the props are the entities and the units, no items yet. The
     * prop of type 20 is the level's target; the first point of path 1 is where the player unloads.
     */
    public static void prepareLevel() {
        entities = GameCanvas.levelSprites;
        entityCount = GameCanvas.levelSpriteCount;
        // units and entities are the same array, so a change through one shows in the other.
        units = GameCanvas.levelSprites;
        // No items yet: update touches items only below count, so items may stay null while count
        // is 0.
        count = 0;
        for (int i = 0; i < entityCount; i++) {
            // With several props of type 20, the last one becomes the target.
            if (entities[i].type == 20) {
                GameCanvas.targetSprite = entities[i];
            }
        }
        // Path 1 must exist and hold at least one point, or this throws.
        int[] p = GameCanvas.paths[1][0];
        GameCanvas.boardTarget = GameCanvas.buildVertex(p[0], p[1], p[2], 4);
    }

    public static void release() {
        items = null;
        count = 0;
        entities = null;
        entityCount = 0;
        units = null;
    }

    /** Also ends the level once the target has finished: handleLevelTick then opens the results. */
    public static void update() {
        if (GameCanvas.targetFinished) {
            GameCanvas.levelEnded = true;
        }
        for (int i = 0; i < count; i++) {
            if (!items[i].removed) {
                items[i].update();
            }
        }
    }

    public static void endPaint() {
    }

    /** hsv: hue 0..65535 round the circle, saturation and value 0..65535; rgb: 0..255 each. */
    public static void hsvToRgb(int[] hsv, int[] rgb) {
        // Example: hue 16384 gives 98304 after * 6, so sector 1 and fraction 128. With full
        // saturation and value, q is 127 and the result is (127, 255, 0).
        int f = (hsv[0] * 6 & 0xffff) >> 8;
        // Shifting by 8 brings 0..65535 down to 0..255.
        int s = hsv[1] >> 8;
        int v = hsv[2] >> 8;
        int p = v * (255 - s) / 255;
        int q = v * (255 - s * f / 255) / 255;
        int t = v * (255 - s * (255 - f) / 255) / 255;
        switch (hsv[0] * 6 >> 16) {
            case 0:
                setRgb(rgb, v, t, p);
                break;
            case 1:
                setRgb(rgb, q, v, p);
                break;
            case 2:
                setRgb(rgb, p, v, t);
                break;
            case 3:
                setRgb(rgb, p, q, v);
                break;
            case 4:
                setRgb(rgb, t, p, v);
                break;
            default:
                // Sector 5, and any hue above 65535, lands here.
                setRgb(rgb, v, p, q);
                break;
        }
    }

    private static void setRgb(int[] rgb, int r, int g, int b) {
        rgb[0] = r;
        rgb[1] = g;
        rgb[2] = b;
    }

    /** Whether a sound effect (an AMR clip) is playing. */
    public static boolean isSoundPlaying() {
        // currentSfx -1 means none; the null test comes before getState.
        return GameCanvas.currentSfx != -1 && GameCanvas.players[GameCanvas.currentSfx] != null
                && GameCanvas.players[GameCanvas.currentSfx].getState() == Player.STARTED;
    }

    public static void stopSound() {
        GameCanvas.stopPlayer(GameCanvas.currentSfx);
    }
}
