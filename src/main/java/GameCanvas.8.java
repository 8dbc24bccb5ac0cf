import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game canvas. Keeps a table of moving objects (walkers, troops, missiles, effects, beams and
// spinners) in slots / slotData, and spawns, updates and draws them.
public final class GameCanvas extends Canvas implements Runnable {

    public static GameCanvas instance;

    protected boolean running;

    int frameCounter;

    public static int screenState = 8;

    public static int cameraX;


    public static int cameraY;

    public static GameState player;

    public static int cameraX2;

    public static int coinsB;

    public static int scrollX;

    public static int scrollY;

    public static Sprite hero;

    public static boolean dirty;

    public static boolean musicEnabled = true;

    public static boolean firstRun = true;

    public static boolean gameOver;

    public static boolean bossMode;

    static final byte[] flags = {0x01, 0x01, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x01, 0x01,
        0x01, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01,
        0x01, 0x00, 0x00, 0x01, 0x00, 0x00, 0x01, 0x00,
    0x00, 0x00};

    public static boolean active;


    static int [] ammoLeft = new int[3];


    static int [] ammoRight = new int[3];


    static int idleTicks;

    public static Image logoImage;

    public static Image backgroundImage;

    public static Image[] bannerImages;


    public static int offsetX;

    public static int offsetY;

    // Per slot: type, position, tick counter, animation and type-specific values.
    public static int[][] slots;

    // Per slot: extra values whose meaning depends on the slot type.
    public static int[][] slotData;

    public static int routeMinY;

    public static int currentPass;

public static int addWalker(int[] from, int[] to, int speed, int group) {
    int slot = allocSlot(1);
    if (slot == -1) {
        return -1;
    }
    slots[slot][0] = 1;
    slots[slot][1] = from[0];
    slots[slot][2] = from[1];
    slots[slot][3] = from[2];
    slots[slot][4] = 0;
    slots[slot][11] = group;
    int[] delta = subtractVectors(to, from);
    int dist = approxLength3(delta[0], delta[1], delta[2]);
    // speed must not be 0. The tick count is clamped to at least 1, so a target closer than one
    // step is still reached in one tick and the arrival switch still runs.
    int ticks = dist / speed;
    if (ticks <= 0) {
        ticks = 1;
    }
    slots[slot][10] = ticks;
    slots[slot][5] = 35;
    resetSlotState(slot, 5);
    slotData[slot][3] = to[0];
    slotData[slot][4] = to[1];
    slotData[slot][5] = to[2];
    slotData[slot][0] = from[0];
    slotData[slot][1] = from[1];
    slotData[slot][2] = from[2];
    slotData[slot][6] = 0;
    slotData[slot][7] = 0;
    // This is the number of ticks the walker lingers in phase 1 after arrival before it is
    // released.
    slotData[slot][8] = 20;
    return slot;
}

public static int addUnit(int[] from, int[] to, int speed, int group, int type, boolean homing) {
    int slot = addWalker(from, to, speed, group);
    if (slot < 0) {
        return slot;
    }
    resetSlotState(slot, 8);
    setSlotParam(slot, 7, 1);
    setSlotParam(slot, 8, type);
    if (homing) {
        setSlotParam(slot, 7, 2);
    }
    return slot;
}

    public static void clearFinished() {
        // Every type-1 slot below routeMinY is released, whatever phase it is in.
        for (int i = 0; i < routeMinY; i++) {
            if (slots[i] != null && slots[i][0] == 1) {
                releaseSlot(i);
            }
        }
    }

    private static void updateWalker(int i) {
        int[] pos = new int[3];
        pos[0] = slots[i][1];
        pos[1] = slots[i][2];
        pos[2] = slots[i][3];
        // The contact check runs before the tick advances. Only phases 1 and 2 hurt the player,
        // and the walker is removed on contact.
        if ((slotData[i][6] == 1 || slotData[i][6] == 2)
                && !player.invulnerable && !player.dying
                && isWithinRadius3D(player.position, pos, 307)) {
            player.hit(11);
            releaseSlot(i);
            return;
        }
        slots[i][4]++;
        switch (slotData[i][6]) {
            case 0: {
                int[] start = new int[3];
                int[] end = new int[3];
                start[0] = slotData[i][0];
                start[1] = slotData[i][1];
                start[2] = slotData[i][2];
                end[0] = slotData[i][3];
                end[1] = slotData[i][4];
                end[2] = slotData[i][5];
                int[] current = lerpVector(start, end, slots[i][4], slots[i][10]);
                slots[i][1] = current[0];
                slots[i][2] = current[1];
                slots[i][3] = current[2];
                if (slots[i][4] >= slots[i][10]) {
                    slots[i][4] = 0;
                    // slotData[7] chooses what follows arrival. 0 gives phase 1 with state 7, 1
                    // gives phase 2 with state 10, and 2 gives phase 1 with the animation state
                    // unchanged.
                    switch (slotData[i][7]) {
                        case 0:
                            slotData[i][6] = 1;
                            resetSlotState(i, 7);
                            break;
                        case 1:
                            slotData[i][6] = 2;
                            resetSlotState(i, 10);
                            break;
                        case 2:
                            slotData[i][6] = 1;
                            break;
                    }
                }
                break;
            }
            case 1:
                if (slots[i][4] >= slotData[i][8]) {
                    releaseSlot(i);
                }
                break;
            case 2:
                // Once the phase-2 animation ends, the walker drops into phase 1 with state 4 and
                // lingers there.
                if (isSlotFinished(i)) {
                    slotData[i][6] = 1;
                    resetSlotState(i, 4);
                }
                break;
        }
    }

    private static void drawWalker(Graphics g, int i) {
        int[] pos = new int[3];
        pos[0] = slots[i][1];
        pos[1] = slots[i][2];
        // Pass 0 skips walkers in phase 1. Pass 2 draws phase-1 walkers in place and draws state 6
        // for the others at the destination's third coordinate.
        switch (currentPass) {
            case 0:
                if (slotData[i][6] == 1) {
                    return;
                }
                pos[2] = slots[i][3];
                drawAnimAt(g, slots[i][5], slots[i][6], slots[i][7], pos,
                        slots[i][11]);
                break;
            case 1:
                break;
            case 2:
                if (slotData[i][6] == 1) {
                    pos[2] = slots[i][3];
                    drawAnimAt(g, slots[i][5], slots[i][6], slots[i][7],
                            pos, slots[i][11]);
                } else {
                    pos[2] = slotData[i][5];
                    drawAnimAt(g, slots[i][5], 6, 0, pos,
                            slots[i][11]);
                }
                break;
        }
    }

    public static int addMissile(int[] sp, int[] dp, int speed, int anim, int end, int grp) {
        int i = allocSlot(4);
        if (i == -1) {
            return -1;
        }
        slots[i][0] = 4;
        slots[i][1] = sp[0];
        slots[i][2] = sp[1];
        slots[i][3] = sp[2];
        slots[i][4] = 0;
        slots[i][11] = grp;
        int[] delta = subtractVectors(dp, sp);
        int dist = approxLength3(delta[0], delta[1], delta[2]);
        int ticks = dist / speed;
        slots[i][10] = ticks;
        slots[i][5] = anim;
        resetSlotState(i, end);
        slotData[i][3] = dp[0];
        slotData[i][4] = dp[1];
        slotData[i][5] = dp[2];
        slotData[i][0] = sp[0];
        slotData[i][1] = sp[1];
        slotData[i][2] = sp[2];
        return i;
    }

    private static void finishStep(int i) {
        int[] pos = new int[3];
        pos[0] = slots[i][1];
        pos[1] = slots[i][2];
        pos[2] = slots[i][3];
        slots[i][4]++;
        int[] start = new int[3];
        int[] end = new int[3];
        start[0] = slotData[i][0];
        start[1] = slotData[i][1];
        start[2] = slotData[i][2];
        end[0] = slotData[i][3];
        end[1] = slotData[i][4];
        end[2] = slotData[i][5];
        int[] current = lerpVector(start, end, slots[i][4], slots[i][10]);
        slots[i][1] = current[0];
        slots[i][2] = current[1];
        slots[i][3] = current[2];
        // On arrival the missile shakes the screen by 6 and frees its slot.
        if (slots[i][4] >= slots[i][10]) {
            setShake(6);
            releaseSlot(i);
        }
    }

public static int addTroop(int[] sp, int[] ep, int speed,
                           int group, int state, boolean st) {
    int[] dir;
    int i = allocSlot(2);
    if (coinsB == 1) {
        // Halving the lifetime here scales both the time until expiry and how soon blinking
        // starts, since blinking begins below 50.
        state /= 2;
    }
    if (i == -1) {
        return -1;
    }
    slots[i][0] = 2;
    slots[i][1] = sp[0] + randomBetween(-256, 256);
    slots[i][2] = sp[1] + randomBetween(-256, 256);
    slots[i][3] = sp[2] + randomBetween(-256, 256);
    slots[i][4] = 0;
    slots[i][11] = group;
    slots[i][12] = 1;
    dir = subtractVectors(ep, sp);
    normalize3(dir);
    int[] velocity = scaleVector(2, dir);
    velocity[0] += randomBetween(-64, 64);
    velocity[1] += randomBetween(-64, 64);
    // The third velocity component is replaced outright, not jittered, so every troop starts with
    // a third-axis velocity of 38 to 192.
    velocity[2] = randomBetween(38, 192);
    slotData[i][0] = velocity[0];
    slotData[i][1] = velocity[1];
    slotData[i][2] = velocity[2];
    slotData[i][3] = ep[0];
    slotData[i][4] = ep[1];
    slotData[i][5] = ep[2];
    slotData[i][6] = state;
    // This is the blink threshold read by drawTask, and 7 is the length of the fly-to-counter
    // countdown.
    slotData[i][7] = 50;
    slotData[i][12] = 7;
    slotData[i][13] = st ? 1 : 0;
    slots[i][5] = 1;
    resetSlotState(i, speed);
    return i;
}

    private static void updateTask(int slot) {
        int[] pos = new int[3];
        pos[0] = slots[slot][1];
        pos[1] = slots[slot][2];
        pos[2] = slots[slot][3];
        switch (slots[slot][6]) {
            case 1:
            case 6: {
                // flying to the counter on the screen
                slotData[slot][10] += slotData[slot][8];
                slotData[slot][11] += slotData[slot][9];
                int[] current = new int[2];
                int[] target = new int[2];
                current[0] = slotData[slot][10];
                current[1] = slotData[slot][11];
                target[0] = 138;
                target[1] = 10;
                if (slots[slot][6] == 6) {
                    target[1] = 52;
                }
                slotData[slot][12]--;
                if (slotData[slot][12] <= 0) {
                    if (slots[slot][6] == 1) {
                        player.pickupCount++;
                    } else if (slots[slot][6] == 6) {
                        player.bonusCount++;
                    }
                    releaseSlot(slot);
                }
                break;
            }
            case 2:
            case 7: {
                int[] dest = new int[3];
                dest[0] = slotData[slot][3];
                dest[1] = slotData[slot][4];
                dest[2] = slotData[slot][5];
                if (isWithinRadius3D(pos, dest, 512)) {
                    if (screenState == 3) {
                        if (slots[slot][6] == 2) {
                            if (slots[slot][11] == 0) {
                                ammoRight[0]--;
                            } else {
                                ammoRight[1]--;
                            }
                            hero.markArrival(1);
                        } else if (slots[slot][6] == 7) {
                            ammoRight[2]--;
                            hero.markArrival(1);
                        }
                        releaseSlot(slot);
                    } else if (screenState == 2) {
                        slots[slot][1] = dest[0];
                        slots[slot][2] = dest[1];
                        slots[slot][3] = dest[2];
                        if (slots[slot][6] == 2) {
                            resetSlotState(slot, 4);
                        } else if (slots[slot][6] == 7) {
                            resetSlotState(slot, 5);
                        }
                    }
                } else {
                    slots[slot][1] += slotData[slot][0];
                    slots[slot][2] += slotData[slot][1];
                    slots[slot][3] += slotData[slot][2];
                    int[] newPos = new int[3];
                    newPos[0] = slots[slot][1];
                    newPos[1] = slots[slot][2];
                    newPos[2] = slots[slot][3];
                    int[] velocity = new int[3];
                    velocity[0] = slotData[slot][0];
                    velocity[1] = slotData[slot][1];
                    velocity[2] = slotData[slot][2];
                    if (screenState == 3) {
                        moveTowardVector(newPos, velocity, dest, 179, 102);
                    } else {
                        moveTowardVector(newPos, velocity, dest, 179, 102);
                    }
                    slotData[slot][0] = velocity[0];
                    slotData[slot][1] = velocity[1];
                    slotData[slot][2] = velocity[2];
                }
                break;
            }
            case 4:
            case 5: {
                // The lifetime counts down only in screen states 2 and 3. The break after release
                // skips the pickup test for a slot that has already been freed.
                if (screenState == 2 || screenState == 3) {
                    slotData[slot][6]--;
                    if (slotData[slot][6] <= 0) {
                        releaseSlot(slot);
                        break;
                    }
                }
                if (isWithinRadius3D(pos, player.position, 512)
                        || slotData[slot][13] == 1) {
                    int[] screen = Sprite.project(pos);
                    slotData[slot][10] = screen[0] - scrollX + offsetX;
                    slotData[slot][11] = screen[1] - scrollY + offsetY;
                    // This is the per-tick step that brings the object to the counter in the 7
                    // ticks set by slotData[12]. Integer division can leave it short: starting
                    // from x 0, the step is 19 and it ends at 133, not 138.
                    slotData[slot][8] = (138 - slotData[slot][10])
                            / 7;
                    slotData[slot][9] = (10 - slotData[slot][11])
                            / 7;
                    if (slots[slot][6] == 4) {
                        resetSlotState(slot, 1);
                        setSlotState(1);
                    } else if (slots[slot][6] == 5) {
                        resetSlotState(slot, 6);
                        setSlotState(3);
                        // State 6 flies to the lower counter at y 52, so the y step is recomputed
                        // for that target.
                        slotData[slot][9] = (52 - slotData[slot][11])
                                / 7;
                    }
                }
                break;
            }
            case 9:
                if (isSlotFinished(slot)) {
                    resetSlotState(slot, 5);
                }
                break;
        }
    }

    private static void drawTask(Graphics g, int i) {
        int[] pos = new int[3];
        pos[0] = slots[i][1];
        pos[1] = slots[i][2];
        pos[2] = slots[i][3];
        if (slots[i][6] == 1
                || slots[i][6] == 6) {
            // States 1 and 6 are drawn at the screen coordinates stored in slotData[10..11], not
            // at the world position.
            drawAnimPart(g, slots[i][5], slots[i][6], slots[i][7],
                    slotData[i][10], slotData[i][11], slots[i][11]);
        } else {
            // blink while the lifetime is below the threshold
            if (screenState != 3
                    && slotData[i][6] < slotData[i][7]
                    && slotData[i][6] % 2 == 0) {
                return;
            }
            drawAnimAt(g, slots[i][5], slots[i][6],
                    slots[i][7], pos, slots[i][11]);
        }
    }

public static int addEffect(int[] f, int frames, int[] to, int group) {
    int[] st;
    int slot = allocSlot(8);
    if (slot == -1) {
        return -1;
    }
    slots[slot][0] = 8;
    slots[slot][1] = f[0];
    slots[slot][2] = f[1];
    slots[slot][3] = f[2];
    slots[slot][4] = 0;
    // Effects keep their group at index 10, while walkers and troops keep it at index 11.
    slots[slot][10] = group;
    slots[slot][12] = 2;
    slots[slot][5] = 36;
    resetSlotState(slot, 10);
    // slotData[0..5] holds a box relative to the effect's position, laid out min x, y, z then max
    // x, y, z, as checkHit expects. to must have at least 6 elements or arraycopy throws.
    System.arraycopy(to, 0, slotData[slot], 0, 6);
    st = Sprite.project(f);
    int[] et = copyVector(f);
    et[1] += 768;
    int[] ed = Sprite.project(et);
    // This is the screen offset of a 768-unit step along the second axis. drawRepeated draws
    // frames copies spaced by it, so frames 3 draws at screen, screen+d and screen+2d.
    slotData[slot][6] = ed[0] - st[0];
    slotData[slot][7] = ed[1] - st[1];
    slotData[slot][8] = frames;
    return slot;
}

    private static void checkHit(int i) {
        int[] box = new int[6];
        System.arraycopy(slotData[i], 0, box, 0, 6);
        box[0] += slots[i][1];
        box[3] += slots[i][1];
        box[1] += slots[i][2];
        box[4] += slots[i][2];
        box[2] += slots[i][3];
        box[5] += slots[i][3];
        if (!player.invulnerable && !player.dying) {
            if (Sprite.overlaps(GameState.playerBox, box)) {
                player.hit(11);
            }
        }
        expireSlot(i);
    }

    private static void drawRepeated(Graphics g, int i) {
        int[] pos = new int[3];
        setVector(pos, slots[i][1], slots[i][2], slots[i][3]);
        int[] screen = Sprite.project(pos);
        for (int j = 0; j < slotData[i][8]; j++) {
            drawAnimPart(g, slots[i][5], slots[i][6], slots[i][7],
                    j * slotData[i][6] + screen[0] - scrollX + offsetX,
                    j * slotData[i][7] + screen[1] - scrollY + offsetY,
                    0);
        }
    }

    public static int addBeam(int[] sp, int[] dp, int px, int state, int speed, int color) {
        int i = allocSlot(7);
        if (i == -1) {
            return -1;
        }
        slots[i][0] = 7;
        slots[i][1] = sp[0];
        slots[i][2] = sp[1];
        slots[i][3] = sp[2];
        slots[i][4] = 0;
        slots[i][10] = state;
        slotData[i][0] = dp[0];
        slotData[i][1] = dp[1];
        slotData[i][2] = dp[2];
        slotData[i][3] = speed;
        slotData[i][4] = randomBetween(0, 256);
        // Tail and head are positions along the beam, kept within 256 by one subtraction. With
        // tail 200 and px 100 the head wraps to 44. The head then lies below the tail, and
        // drawBeam draws the lit part as two pieces.
        slotData[i][5] = slotData[i][4] + px;
        if (slotData[i][5] > 256) {
            slotData[i][5] -= 256;
        }
        slotData[i][6] = color;
        return i;
    }

    private static void advanceBeam(int i) {
        // Each value is wrapped only once, so a speed above 256 leaves it outside the range.
        slotData[i][4] += slotData[i][3];
        if (slotData[i][4] > 256) {
            slotData[i][4] -= 256;
        }
        slotData[i][5] += slotData[i][3];
        if (slotData[i][5] > 256) {
            slotData[i][5] -= 256;
        }
        expireSlot(i);
    }


    private static void drawBeam(Graphics g, int i) {
        int[] start = makeVector(slots[i][1], slots[i][2], slots[i][3]);
        int[] end = makeVector(slotData[i][0], slotData[i][1], slotData[i][2]);
        int[] startScreen = Sprite.project(start);
        int[] endScreen = Sprite.project(end);
        int[] delta = subtractVectors(end, start);
        int[] tail = addVectors(start, scaleVector(slotData[i][4], delta));
        int[] head = addVectors(start, scaleVector(slotData[i][5], delta));
        int[] tailScreen = Sprite.project(tail);
        int[] headScreen = Sprite.project(head);
        g.setColor(slotData[i][6]);
        // The clip is reset to the 132x176 area so that a clip left by earlier drawing does not
        // cut the line.
        g.setClip(0, 0, 132, 176);
        if (slotData[i][4] < slotData[i][5]) {
            g.drawLine(tailScreen[0] - scrollX + offsetX, tailScreen[1] - scrollY + offsetY,
                    headScreen[0] - scrollX + offsetX, headScreen[1] - scrollY + offsetY);
        } else {
            // the lit part wraps around the end of the beam
            g.drawLine(startScreen[0] - scrollX + offsetX, startScreen[1] - scrollY + offsetY,
                    headScreen[0] - scrollX + offsetX, headScreen[1] - scrollY + offsetY);
            g.drawLine(tailScreen[0] - scrollX + offsetX, tailScreen[1] - scrollY + offsetY,
                    endScreen[0] - scrollX + offsetX, endScreen[1] - scrollY + offsetY);
        }
    }

public static int addSpinner(int[] pos, int dist, int baseAngle, int dir, int period, int arc, int phase2, int phaseLen, int maxRad) {
    int slot = allocSlot(3);
    if (slot == -1) {
        return -1;
    }
    slots[slot][0] = 3;
    slots[slot][1] = pos[0];
    slots[slot][2] = pos[1];
    slots[slot][3] = pos[2];
    slots[slot][4] = 0;
    slots[slot][11] = maxRad;
    slots[slot][10] = 0;
    slots[slot][5] = 35;
    resetSlotState(slot, 8);
    slotData[slot][1] = dist;
    slotData[slot][2] = baseAngle;
    // tens digit: angle between points, last digit: rotation direction
    int step = dir / 10;
    int mode = dir % 10;
    slotData[slot][4] = mode;
    switch (slotData[slot][4]) {
        case 1:
            break;
        case 2:
            step = -step;
            break;
        default:
            step = 0;
            break;
    }
    // Points are stored in pairs from index 13, so this step at index 22 survives only while dist
    // is at most 4. A fifth point would write its y into index 22.
    slotData[slot][22] = step;
    slotData[slot][5] = period;
    slotData[slot][7] = arc;
    slotData[slot][0] = 0;
    slotData[slot][3] = 0;
    slotData[slot][10] = phase2;
    slotData[slot][9] = phaseLen;
    // The starting phase matches baseAngle. With baseAngle 90 and period 40 it starts at 10.
    // period must not be 0, because advanceAngle divides by it.
    slotData[slot][6] = baseAngle * period / 360;
    slotData[slot][8] = 0;
    // The spinner stays inert until setTimer sets slotData[11] to a nonzero value.
    slotData[slot][11] = 0;
    slotData[slot][12] = 0;
    return slot;
}

    private static void updateSpinner(int i) {
        if (slotData[i][11] == 0) {
            return;
        }
        stepPhase(i);
        advanceAngle(i);
        computePoints(i);
        if (hitsPlayer(i)) {
            player.hit(11);
        }
    }

    /**
     * s1 is the starting phase and s2 the enable flag. If s3 is 1, the spinner disables itself at
     * the end of a wait or a shrink phase.
     */
    public static void setTimer(int i, int s1, int s2, int s3) {
        slotData[i][11] = s2;
        slotData[i][12] = s3;
        slotData[i][3] = s1;
        slotData[i][8] = 0;
    }

    /**
     * This writes the current phase, not a coordinate, and returns false while the spinner is
     * disabled.
     */
    public static final boolean getPosition(int i, int[] out) {
        if (slotData[i][11] == 0) {
            return false;
        }
        out[0] = slotData[i][3];
        return true;
    }

    // Phases: 0 wait, 1 pause, 3 grow, 2 hold, 4 shrink.
    private static void stepPhase(int i) {
        // slotData[21] is 1 only on a tick where the phase changed, because it is cleared first
        // here. slotData[0] is the number of live points: 0 in wait and pause, the full count in
        // hold.
        slotData[i][21] = 0;
        slotData[i][8]++;
        int tick = slotData[i][8];
        // The grow and shrink ramps last dist ticks, so the point count moves by one per tick.
        // With dist 4, grow gives 1, 2, 3 and then 4 on the fourth tick, and shrink gives 3, 2, 1,
        // 0. With dist 0 the tick >= rampTime test passes before any division, so the ramp is
        // skipped.
        int rampTime = 1 * slotData[i][1];
        switch (slotData[i][3]) {
            case 0:
                if (tick >= slotData[i][10]) {
                    slotData[i][3] = 1;
                    slotData[i][8] = 0;
                    slotData[i][21] = 1;
                    if (slotData[i][12] == 1) {
                        slotData[i][11] = 0;
                    }
                }
                slotData[i][0] = 0;
                break;
            case 1:
                if (tick >= 16) {
                    slotData[i][3] = 3;
                    slotData[i][8] = 0;
                    slotData[i][21] = 1;
                }
                slotData[i][0] = 0;
                break;
            case 2:
                // When arc is 0 the hold phase never ends, because the tick counter is reset to 0
                // every tick.
                if (slotData[i][7] == 0) {
                    slotData[i][8] = 0;
                    break;
                }
                if (tick >= slotData[i][9]) {
                    slotData[i][3] = 4;
                    slotData[i][8] = 0;
                    slotData[i][21] = 1;
                }
                slotData[i][0] = slotData[i][1];
                break;
            case 3:
                if (tick >= rampTime) {
                    slotData[i][3] = 2;
                    slotData[i][8] = 0;
                    slotData[i][0] = slotData[i][1];
                    slotData[i][21] = 1;
                    break;
                }
                int grown = slotData[i][1] * tick / rampTime;
                slotData[i][0] = grown;
                break;
            case 4: {
                if (tick >= rampTime) {
                    slotData[i][3] = 0;
                    slotData[i][8] = 0;
                    slotData[i][0] = 0;
                    slotData[i][21] = 1;
                    if (slotData[i][12] == 1) {
                        slotData[i][11] = 0;
                    }
                    break;
                }
                int shrunk = slotData[i][1] * tick / rampTime;
                slotData[i][0] = slotData[i][1] - shrunk;
                break;
            }
        }
    }

    private static void advanceAngle(int i) {
        if (slotData[i][4] == 0) {
            return;
        }
        slotData[i][6]++;
        if (slotData[i][6] >= slotData[i][5]) {
            slotData[i][6] = 0;
        }
        // With period 40 and phase 10 the angle is 90. Mode 1 stores 270, so it turns the opposite
        // way to mode 2. Modes other than 0 still advance the phase but leave the angle unchanged.
        int angle = 360 * slotData[i][6] / slotData[i][5];
        switch (slotData[i][4]) {
            case 1:
                slotData[i][2] = 360 - angle;
                break;
            case 2:
                slotData[i][2] = angle;
                break;
        }
    }

    private static boolean hitsPlayer(int i) {
        if (!player.invulnerable && !player.dying) {
            int[] point = new int[3];
            point[2] = slots[i][3];
            // Only the points counted in slotData[0] are tested, all at the spinner's own third
            // coordinate.
            for (int j = 0; j < slotData[i][0]; j++) {
                point[0] = slotData[i][13 + 2 * j];
                point[1] = slotData[i][14 + 2 * j];
                if (isWithinRadius3D(player.position, point, 192)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    private static void computePoints(int i) {
        int[] offset = new int[2];
        int angle = slotData[i][2];
        int step = slotData[i][22];
        for (int j = 0; j < slotData[i][0]; j++) {
            // Point j sits 256*(j+1) from the centre at angle + j*step. With angle 90 and step 15,
            // point 0 is at radius 256 and 90 degrees, and point 1 is at radius 512 and 105
            // degrees.
            int radius = 256 * (j + 1);
            angleToVector(radius, angle + j * step, offset);
            slotData[i][13 + 2 * j] = slots[i][1] + offset[0];
            slotData[i][14 + 2 * j] = slots[i][2] + offset[1];
        }
    }

}
