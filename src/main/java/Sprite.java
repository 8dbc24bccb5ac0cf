import javax.microedition.lcdui.Graphics;

/**
 * An animated object: a menu sprite, or a prop of the level (the props table, one per entry).
 * It plays action `animation` of a.bin entry `spriteId` over GameCanvas's cell tables: frameTimer
 * counts the ticks since the action began, and the cell it falls in (each cell lasts its
 * duration) gives currentFrame. At the end the action starts over and animationDone is set.
 *
 * World positions are 8.8 fixed point (a cell is 256 wide), axis 2 is height. A prop's type below
 * 100 is also its a.bin entry; types 100 and above are markers that are never drawn.
 */
public class Sprite {
    public int spriteId;
    public int animation;
    public int currentFrame;
    public int frameTimer;
    public boolean animationDone;
    public int type;
    public int state;
    public int initialState;
    public int variant;
    /** The block (GameCanvas.blockOrigins) the object stands on. */
    public int blockIndex;
    /** Height in pixels of the first frame, above the anchor. */
    public int extent;
    /** Depth along the view direction (GameCanvas.viewDepth): larger is nearer. */
    public int zone;
    /** Projected map pixels, offsetX/offsetY included. */
    public int x;
    public int y;
    public boolean removed;
    public boolean active;
    /** Left, top, right, bottom relative to x, y. */
    public int[] bounds;
    public int[] point;
    public byte[] extraData;
    public int[] position = new int[3];
    public int[] angles = new int[3];
    public int activeState;
    public int[] attributes;

    /** A new action starts from its first cell; setting the current one again changes nothing. */
    public void setAnimation(int a) {
        // Only a new action resets the timer; setting the current one again keeps its place.
        if (a != animation) {
            animation = a;
            frameTimer = 0;
            animationDone = false;
        }
    }

    /** The menu step: one tick of the action. */
    public void update(boolean b) {
        // b is not read.
        step();
    }

    /**
     * The world tick. Markers 100 and 101 put a light or a special item on the ground (a troop
     * slot the player picks up); a heavy item (type 24) is picked up when the player comes near;
     * the target (GameCanvas.targetSprite) ends the play when the player reaches it: the player unloads
     * the items at boardTarget (screen 3), or on the last stage (12) the countdown to the ending
     * starts (startEndingCountdown). Action 2 (the target opening) is followed by action 3.
     *
     * Marker 102 is a step of the tutorial (stage 13): when the player comes near, screen 26 leads
     * the player onto it, then script tutorialScripts[variant] runs (screen 25). The first step lies on
     * the start, so it also ends the level's intro (screen 15), whose banner the tutorial never
     * draws. A script that went back to play (opcode 9, scriptSuspended) goes on when the heavy item is
     * picked up.
     */
    public void update() {
        GameState p = GameCanvas.player;
        if (type == 100 || type == 101) {
            // The marker is removed at once, so each one puts its item down a single time.
            GameCanvas.addTroop(position, position, type == 100 ? 2 : 7, 0, 30000, false);
            removed = true;
        } else if (type == 102 && GameCanvas.isWithinRadius2D(p.position, position, 512)) {
            GameCanvas.markerTarget = position;
            GameCanvas.pendingScript = variant;
            GameCanvas.setScreen(26);
            removed = true;
        } else if (type == 24 && GameCanvas.isWithinRadius3D(p.position, position, 512)) {
            p.troopsHeavy++;
            GameCanvas.setSlotState(2);
            removed = true;
            GameCanvas.rebuildVisible();
            if (GameCanvas.scriptSuspended && GameCanvas.isTutorialStage()) {
                GameCanvas.scriptSuspended = false;
                GameCanvas.setScreen(25);
            }
        } else if (this == GameCanvas.targetSprite && GameCanvas.screenState == 2 && GameCanvas.isWithinRadius2D(p.position, position, 512)) {
            if (GameCanvas.stageNumber == 12) {
                GameCanvas.startEndingCountdown();
            } else {
                GameCanvas.deploying = true;
                GameCanvas.setScreen(3);
            }
        }
        // Once action 2 has played through, action 3 follows on the next update.
        if (animation == 2 && animationDone) {
            setAnimation(3);
        }
    }

    private void step() {
        int cellCount = GameCanvas.getCellCount(spriteId, animation);
        // A total of 0 (no cells, or all durations 0) makes the % below throw ArithmeticException.
        int total = 0;
        for (int i = 0; i < cellCount; i++) {
            total += GameCanvas.getCellDuration(spriteId, animation, i);
        }
        // Example: durations 2 and 3 give a total of 5. frameTimer 8 gives tick 3, which is past
        // cell 0 and inside cell 1.
        int tick = frameTimer % total;
        int i = 0;
        while (tick >= GameCanvas.getCellDuration(spriteId, animation, i)) {
            tick -= GameCanvas.getCellDuration(spriteId, animation, i++);
        }
        currentFrame = GameCanvas.getCellFrame(spriteId, animation, i);
        // frameTimer keeps counting and the % above restarts the cycle. animationDone stays true
        // until setAnimation picks a new action.
        if (++frameTimer >= total) {
            animationDone = true;
        }
    }

    /** Draws the current frame at x, y on the map, then steps the action. */
    public void draw(Graphics g) {
        // x, y already include the offset, so only the scroll is taken away. Each draw also
        // advances the action one tick.
        GameCanvas.drawAnimFrame(g, spriteId, x - GameCanvas.scrollX, y - GameCanvas.scrollY, currentFrame);
        step();
    }

    public void drawAt(Graphics g, int[] p) {
        GameCanvas.drawAnimFrame(g, spriteId, p[0], p[1], currentFrame);
    }

    public void preDraw(Graphics g) {
    }

    public boolean isBackground() {
        return false;
    }

    public int[][] getParts() {
        return null;
    }

    public boolean hasPoint() {
        return point != null;
    }

    /** 1 when this lies behind s, so it is drawn first; -1 otherwise. */
    public int compareDepth(Sprite s) {
        // This never returns 0: equal zones also give -1.
        return zone < s.zone ? 1 : -1;
    }

    public void initPosition() {
        int[] p = project(position);
        x = p[0] + GameCanvas.offsetX;
        y = p[1] + GameCanvas.offsetY;
    }

    public void initBehavior() {
        spriteId = type;
    }

    /** Sets bounds to the rectangle of the action's first frame and returns its height. */
    public int computeExtent() {
        // bounds starts at 0, so it always holds the anchor and the height returned is never
        // negative.
        bounds = new int[4];
        byte[] parts = GameCanvas.animFrameParts[spriteId][GameCanvas.getCellFrame(spriteId, animation, 0)];
        byte[] modules = GameCanvas.animModuleRects[spriteId];
        for (int j = 0; j < parts.length; j += 4) {
            // As drawAnimFrame: bytes 2 and 3 of a module are its size; a flip bit puts it
            // left of or above the part's offset.
            int w = modules[(parts[j] & 0xff) * 4 + 2] & 0xff;
            int h = modules[(parts[j] & 0xff) * 4 + 3] & 0xff;
            // Flag value 2 moves the part left by its width; flag value 1 moves it up by its
            // height.
            int l = parts[j + 2] - ((parts[j + 1] & 2) != 0 ? w : 0);
            int t = parts[j + 3] - ((parts[j + 1] & 1) != 0 ? h : 0);
            bounds[0] = Math.min(bounds[0], l);
            bounds[1] = Math.min(bounds[1], t);
            bounds[2] = Math.max(bounds[2], l + w);
            bounds[3] = Math.max(bounds[3], t + h);
        }
        return -bounds[1];
    }

    /** Back to the start of the level. */
    public void reset() {
        state = initialState;
        removed = false;
        // If the action is already 0, its timer and animationDone are kept.
        setAnimation(0);
    }

    /**
     * The map's projection: an orthographic view along GameCanvas.VIEW_AXIS (91, 91, 221),
     * the direction viewDepth measures depth on, 16 world units a pixel. Screen x runs along
     * (1, -1, 0) and screen y along (156, 156, -129) / 256. Returns map pixels before the offset.
     */
    public static int[] project(int[] p) {
        int[] s = new int[2];
        // Example: (256, 0, 0) projects to (11, 9), one cell along x.
        s[0] = (p[0] - p[1]) * 181 >> 12;
        // The shift applies to the whole difference, since + and - bind tighter than >>.
        s[1] = (p[0] + p[1]) * 156 - p[2] * 129 >> 12;
        return s;
    }

    /** Boxes are min x, y, z, max x, y, z; edges that touch overlap. */
    public static boolean overlaps(int[] a, int[] b) {
        // Bounds are inclusive, so boxes that share a face count as overlapping.
        return a[0] <= b[3] && b[0] <= a[3] && a[1] <= b[4] && b[1] <= a[4] && a[2] <= b[5] && b[2] <= a[5];
    }
}
