import javax.microedition.lcdui.Graphics;

/**
 * The player. It walks by the input vector that GameCanvas.updateMovement sets, over the level's
 * blocks (GameCanvas's height, solid and blocked cells), counts the items it carries, takes hits,
 * can be captured by a hazard and dropped again, and draws itself with a.bin entry 0.
 *
 * World units: a cell is 256 wide, axis 2 is height. heading is in degrees (0 = +x, 90 = +y).
 * The a.bin action drawn is action * 8 + heading / 45, so entry 0 holds 8 headings of each action
 * below (stand facing 45 is a.bin action 1, the menus' idle).
 */
public class GameState {
    static final int STAND = 0;
    static final int WALK = 1;
    static final int HURT = 2;
    static final int FALL = 3;
    static final int JUMP = 4;
    static final int CALL = 5;
    /** World units a tick at full input (the tutorial walks by walkVelocity, 32 a tick). */
    static final int SPEED = 32;
    static final int JUMP_TICKS = 8;
    /** Ticks a hit or a drop leaves the player invulnerable. */
    static final int SAFE_TICKS = 40;
    /** Tile category (GameCanvas.getTileType) of cover: the player there is hidden and overdrawn. */
    static final int COVER = 1;

    /** [8], [9]: x and y before the last move. */
    public static int[] values = new int[10];
    public static boolean enabled;
    /** Whether x and y (the camera's anchor) follow the player. */
    public static boolean followCamera;
    /** The box hazards test: min x, y, z, max x, y, z. */
    public static int[] playerBox = new int[6];
    /** 1 while the player falls after a capture. */
    static int mode;

    /** Projected map pixels, offsetX/offsetY included, as Sprite's; kept while !followCamera. */
    public int x;
    public int y;
    /** 2 in play, 6 held by a hazard, the hit state while hurt. */
    public int state;
    public int action;
    /** Ticks left of invulnerability. */
    public int safeTicks;
    public int command;
    public int heading;
    public int markerRange;
    /** Ticks left of the call the '#' key starts. */
    public int callTicks;
    public int hits;
    /** The carried items: light (HUD slot 0, 100 points), heavy (slot 1), special (slot 2, 300). */
    public int troopsLight;
    public int troopsHeavy;
    public int troopsSpecial;
    public boolean animationDone;
    public boolean captured;
    public boolean hidden;
    public boolean controllable;
    public boolean dying;
    public boolean invulnerable;
    public boolean waiting;
    public boolean jumping;
    public int[] position = new int[3];
    public int[] velocity = new int[3];
    /** Marker frame (0 = none, drawn 40 pixels above), then the projected x, y drawn at. */
    public int[] point = new int[3];
    public Sprite linked;

    private int[] start;
    private int startHeading;
    private int cell;
    private int cellTime;
    private int zone;
    private int brightness;
    private int controlTimer;
    private int jumpTime;

    /** Starts on the first point of the level's path 0 (block, cell x, cell y, heading). */
    public GameState() {
        int[] p = GameCanvas.paths[0][0];
        // Fixed at construction: every reset returns to this point and heading.
        start = GameCanvas.buildVertex(p[0], p[1], p[2], 4);
        startHeading = p[3];
        enabled = true;
        reset();
    }

    public void reset() {
        // stopMoving runs before place, so a restart keeps no velocity and no jump.
        GameCanvas.copyInto(position, start);
        heading = startHeading;
        stopMoving();
        state = 2;
        mode = 0;
        hits = 0;
        callTicks = 0;
        safeTicks = 0;
        captured = false;
        dying = false;
        invulnerable = false;
        hidden = false;
        point[0] = 0;
        followCamera = true;
        action = STAND;
        resetAnimation();
        // place runs first so x, y are current. The "before" values then equal the start, so the
        // first move is not measured from the old spot.
        place();
        values[8] = x;
        values[9] = y;
    }

    public static void setMode(int m) {
        mode = m;
    }

    public void setControllable(boolean on, int ticks) {
        controllable = on;
        controlTimer = ticks;
    }

    /** Reads the input vector (inputX across, inputY up/down) and clears it. */
    public void update() {
        if (!enabled) {
            return;
        }
        // controlTimer counts only while control is off. setControllable(false, 2) gives control
        // back on the third update.
        if (!controllable && --controlTimer < 0) {
            controllable = true;
        }
        // This is refreshed every tick from mode, so dying lasts exactly as long as the fall.
        dying = mode == 1;
        // Otherwise velocity is left as it was, so a fall keeps its vertical speed.
        if (controllable && mode == 0 && state != 6 && !jumping) {
            int sx = GameCanvas.inputX;
            int sy = GameCanvas.inputY;
            // The control scheme says which key walks forward (world -y): 0 key 3, 1 up, 2 right.
            int wx = sx;
            int wy = sy;
            if (GameCanvas.controlScheme == 0) {
                // Scheme 0 turns the input 45 degrees, with 181/256 close to 1/sqrt(2). Example:
                // sx 256, sy 0 gives wx 181, wy -181.
                wx = (sx + sy) * 181 >> 8;
                wy = (sy - sx) * 181 >> 8;
            } else if (GameCanvas.controlScheme == 2) {
                wx = sy;
                wy = -sx;
            }
            // Input is in 256ths: a full 256 gives SPEED, 32 units a tick.
            velocity[0] = wx * SPEED >> 8;
            velocity[1] = wy * SPEED >> 8;
        }
        // This is not reached while disabled, so input given then is kept for the next enabled
        // tick.
        GameCanvas.inputX = 0;
        GameCanvas.inputY = 0;
    }

    /** Moves by velocity where the cells allow, sliding along walls, on the ground's height. */
    public void updateMotion() {
        boolean moved = false;
        // The results screen releases the level's tables in the middle of a tick (handleLevelTick).
        if ((state != 6 || mode == 1) && GameCanvas.blockWidths != null) {
            values[8] = x;
            values[9] = y;
            heading = updateHeading(velocity, heading);
            int nx = position[0] + velocity[0];
            int ny = position[1] + velocity[1];
            // Both axes are tried first, then x alone, then y alone, else the player stays. This
            // is the slide along walls.
            if (!canEnter(nx, ny)) {
                if (canEnter(nx, position[1])) {
                    ny = position[1];
                } else if (canEnter(position[0], ny)) {
                    nx = position[0];
                } else {
                    nx = position[0];
                    ny = position[1];
                }
            }
            moved = nx != position[0] || ny != position[1];
            position[0] = nx;
            position[1] = ny;
            int b = blockAt(nx, ny);
            // Off every block, the height is kept.
            int ground = b < 0 ? position[2] : GameCanvas.interpolateHeight(b, nx, ny);
            hidden = b >= 0 && GameCanvas.getTileType(b, nx, ny) == COVER;
            if (mode == 1) {
                // Gravity: each tick adds 16 units of downward speed.
                velocity[2] -= 16;
                position[2] += velocity[2];
                if (position[2] <= ground) {
                    // Dropped: released where it lands.
                    position[2] = ground;
                    captured = false;
                    GameCanvas.softKeysOnly = false;
                    mode = 0;
                    state = 2;
                    stopMoving();
                    invulnerable = true;
                    safeTicks = SAFE_TICKS;
                }
            } else if (jumping) {
                // A parabola that leaves the ground at tick 0, peaks 256 units (one cell) up at
                // tick 4 and is back down at tick 8. The jump ends after tick 8.
                position[2] = ground + jumpTime * (JUMP_TICKS - jumpTime) * 16;
                if (++jumpTime > JUMP_TICKS) {
                    stopMoving();
                }
            } else {
                position[2] = ground;
            }
            place();
        }
        // Later tests win: FALL over JUMP over HURT over walking, calling and standing.
        int a = moved ? WALK : (callTicks > 0 ? CALL : STAND);
        if (state != 2) {
            a = HURT;
        }
        if (jumping) {
            a = JUMP;
        }
        if (mode == 1 || state == 6) {
            a = FALL;
        }
        setAnimation(a);
    }

    public void updateAttacks() {
        if (callTicks > 0) {
            callTicks--;
        }
    }

    /** Runs the invulnerability and flash timers and steps the animation. */
    public void updateEffects() {
        if (safeTicks > 0 && --safeTicks == 0) {
            invulnerable = false;
            // A held player stays in state 6 when invulnerability ends.
            if (state != 6 && state != 2) {
                state = 2;
            }
        }
        if (brightness > 0) {
            // Example: 255 fades to 0 in five ticks of 51.
            brightness -= 51;
        }
        stepAnimation();
    }

    /** A hazard hit: one more hit (-500 in the results), state s, then a while invulnerable. */
    public void hit(int s) {
        hits++;
        state = s;
        invulnerable = true;
        safeTicks = SAFE_TICKS;
        setBrightness(255);
    }

    public void setState(int s) {
        state = s;
    }

    public void setPosition(int px, int py, int pz) {
        position[0] = px;
        position[1] = py;
        position[2] = pz;
        place();
    }

    public void stopMoving() {
        velocity[0] = 0;
        velocity[1] = 0;
        velocity[2] = 0;
        jumping = false;
        jumpTime = 0;
    }

    public void halt() {
        stopMoving();
        setAnimation(STAND);
    }

    /** 255 is the walk while moving. */
    public void setAnimation(int a) {
        if (a == 255) {
            a = WALK;
        }
        // Setting the current action again does not restart it.
        if (a != action) {
            action = a;
            resetAnimation();
        }
    }

    public void resetAnimation() {
        cell = 0;
        cellTime = 0;
        animationDone = false;
    }

    public void setHeading(int a, int h) {
        heading = h;
        setAnimation(a);
    }

    /** The heading of v to the nearest 45 degrees, or h when v does not move across. */
    public int updateHeading(int[] v, int h) {
        int ax = Math.abs(v[0]);
        int ay = Math.abs(v[1]);
        if (ax == 0 && ay == 0) {
            return h;
        }
        // Axes within a factor of 2 of each other give a diagonal. Example: (10, -10) gives 45,
        // then 315; (10, -1) gives 360, which % 360 turns into 0.
        h = ax > 2 * ay ? 0 : (ay > 2 * ax ? 90 : 45);
        if (v[0] < 0) {
            h = 180 - h;
        }
        if (v[1] < 0) {
            h = 360 - h;
        }
        return h % 360;
    }

    /** One step of a scripted walk: the caller has set the position. */
    public void move() {
        setAnimation(WALK);
        place();
        stepAnimation();
    }

    public void finishMove() {
        halt();
    }

    public void setBrightness(int b) {
        brightness = b;
    }

    /** Shows marker frame f of entry 0 over the player, or hides it. */
    public void showMarker(boolean on, int f) {
        point[0] = on ? f : 0;
    }

    public boolean needsOverdraw() {
        return hidden;
    }

    /** The projected position, without the map offset. */
    public int[] getPosition() {
        return Sprite.project(position);
    }

    /** 1 when s lies in front of the player, so the player is drawn first. */
    public int compareDepth(Sprite s) {
        // Equal depths give 0 here.
        if (zone < s.zone) {
            return 1;
        }
        return zone > s.zone ? -1 : 0;
    }

    public void draw(Graphics g) {
        // The items (troop slots, draw layer 1) go with the player.
        GameCanvas.drawLayer(g, 1);
        // Blinks while invulnerable or flashed.
        if (!enabled || ((invulnerable || brightness > 0) && (GameCanvas.animFrame & 2) != 0)) {
            return;
        }
        // point holds projected pixels without the offset, so the offset is added here and the
        // scroll taken away.
        int dx = point[1] + GameCanvas.offsetX - GameCanvas.scrollX;
        int dy = point[2] + GameCanvas.offsetY - GameCanvas.scrollY;
        // Adding 22 rounds the heading to the nearest of 8 directions. Example: 350 gives 8,
        // masked to 0.
        GameCanvas.drawAnimFrame(g, 0, dx, dy, GameCanvas.getCellFrame(0, action * 8 + ((heading + 22) / 45 & 7), cell));
        if (point[0] > 0) {
            GameCanvas.drawAnimFrame(g, 0, dx, dy - 40, point[0]);
        }
    }

    private void stepAnimation() {
        int a = action * 8 + ((heading + 22) / 45 & 7);
        // A negative duration marks the end of the action, and the cycle then starts again from
        // cell 0.
        if (++cellTime >= GameCanvas.getCellDuration(0, a, cell)) {
            cellTime = 0;
            if (GameCanvas.getCellDuration(0, a, ++cell) < 0) {
                cell = 0;
                animationDone = true;
            }
        }
    }

    /** Derives x, y, the marker point, the depth and the hit box from position. */
    private void place() {
        int[] p = Sprite.project(position);
        if (followCamera) {
            x = p[0] + GameCanvas.offsetX;
            y = p[1] + GameCanvas.offsetY;
        }
        point[1] = p[0];
        point[2] = p[1];
        zone = GameCanvas.viewDepth(position);
        for (int i = 0; i < 3; i++) {
            // A box 128 wide, centred on the feet, and 256 tall above them.
            playerBox[i] = position[i] - (i < 2 ? 64 : 0);
            playerBox[i + 3] = position[i] + (i < 2 ? 64 : 256);
        }
    }

    /** A cell the player may stand on: inside a block, not blocked, solid unless jumping over it. */
    private boolean canEnter(int px, int py) {
        int b = blockAt(px, py);
        // A jump passes over non-solid cells but never into blocked ones.
        return b >= 0 && !GameCanvas.isCellBlocked(b, px, py) && (jumping || GameCanvas.isSolidAt(b, px, py));
    }

    private static int blockAt(int px, int py) {
        for (int i = 0; i < GameCanvas.blockWidths.length; i++) {
            int lx = px - GameCanvas.blockOrigins[i][0];
            int ly = py - GameCanvas.blockOrigins[i][1];
            // Widths and heights are in cells, so << 8 turns them into world units. Where blocks
            // overlap, the lowest index wins.
            if (lx >= 0 && ly >= 0 && lx < GameCanvas.blockWidths[i] << 8 && ly < GameCanvas.blockHeights[i] << 8) {
                return i;
            }
        }
        return -1;
    }
}
