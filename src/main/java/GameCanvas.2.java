import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main game canvas: screen painting, HUD slots, dialog boxes and animation data loading.
public final class GameCanvas extends Canvas implements Runnable
{
    public static GameCanvas instance;
    protected boolean started = false;
    boolean clearPending;
    int frameCounter;
    /**
     * Starts at 8, a screen that is only cleared.
     */
    public static int screenState = 8;
    public static int frameTick;
    public static Player player;
    public static int keyCode;
    public static int keyRepeat;
    public static boolean keyDown;
    public static boolean loadingDone = false;
    public static boolean needsRepaint;
    public static boolean gamePaused;
    public static int mapMinX;
    public static int mapMinY;
    public static int mapMaxX;
    public static int mapMaxY;
    public static int scrollX;
    public static int scrollY;
    public static Sprite mainSprite;
    public static Sprite auxSprite;
    public static Sprite centerSprite;
    public static Sprite[] panels = new Sprite[3];
    public static long elapsedMillis;
    public static int[] workPosA;
    public static int[] workPosB;
    public static boolean musicEnabled = true;
    public static boolean soundEnabled = true;
    static int[] layoutSizes;
    static int[] cellBuf = new int[2];
    public static boolean gameOver;
    static int loadStep;
    public static Image logoImage = null;
    public static Image[] menuImages = null;
    public static boolean animating = true;
    static int[] endPos = new int[3];
    static int[] slotTimers;
    /**
     * Dialog slot states, as stepped by drawSlotAnimations.
     */
    static int[] collisionRects;
    public static int progress;
    public static int[] levelTimes;
    public static int[] levelScores;
    public static boolean[] flags2;
    static boolean[] flagsB;
    public static boolean hasMessage;
    public static int currentLevel;
    static final int[] menuTextIds;
    /**
     * HUD slot states, as stepped by updateSlotAnim.
     */
    public static int[] healthBars;
    public static Image[][] spriteImages;
    /* ----- 动画加载和操作 ----- */
    public static Anim[] anims;
    /**
     * Index into anims and spriteImages for each entry; also the id that isAnimInLevel tests.
     */
    static short animLevelIds[];
    // module rectangles, four bytes each
    static byte animFrameData[][];
    // frame parts, four bytes each
    static byte animPartData[][][];
    // cell pairs: frame index and attribute
    static byte animCellData[][][];
    // number of cells of each action
    static byte tileData[][];
    /**
     * Four header bytes per entry, read before the module rectangles.
     */
    static byte animFrames[][];
    public static int offsetX;
    public static int offsetY;
    public static int bossPhase;
    public static int frameSkip;
    public static int cursor;
    public static int stageNumber;
    public static boolean loadComplete;
    public static int blinkCounter;
    static DataInputStream dataStream;
    public static int loadProgress;
    public static Sprite[] actorsB;
    public static int actorCount;
    public static boolean mapReady;
    static int mapFlags;
    public static byte[][] cacheBytes;
    public static boolean creditsOn;

    public final void paint(Graphics g)
    {
        // animating flips on every paint. drawSlots clears it and some screens set it, which
        // decides whether drawAnimFrame may draw into the top bar.
        animating=!animating;
        // With frameCounter at 2 nothing is drawn, not even messages.
        if(this.frameCounter == 2)
            return;
        if(2 == screenState)
        {
            // State 2 starts clipped to the play area below the 35-pixel top bar.
            g.setClip(0, 35, 132, 141);
        }
        switch(screenState)
        {
        case 2:
        case 25:
        case 26:
            scrollMap(g, scrollX, scrollY);
            drawLayer(g, 2);
            paintObjects(g);
            drawTilesAround(g, player);
            drawTopBarBackground(g);
            drawSlots(g);
            setMessageY(-1, 3);
            if (hasMessage)
            {
                drawGridLines(g, 0);
            }
            drawMessage(g);
            drawLayer(g, 0);
            drawOverlay(g);
            if ((mapFlags & 2) != 0)
            {
                drawTimer(g);
            }
            drawSlotAnimations(g);
            break;

        case 3:
            scrollMap(g, scrollX, scrollY);
            paintObjects(g);
            drawLayer(g, 0);
            drawTopBarBackground(g);
            drawSlots(g);
            drawSlotAnimations(g);
            drawMessage(g);
            break;

        case 5:
            clearScreen(g);
            drawImageAnchored(g, logoImage, 66, 73, 3);
            paintProgressTop(g);
            break;

        case 6:
            paintScreen(g);
            drawLayer(g, 0);
            break;

        case 7:
            paintScreen(g);
            animating=true;
            drawTopBarBackground(g);
            drawSlots(g);
            break;

        case 8:
        case 10:
            clearScreen(g);
            break;

        case 9:
        case 21:
            // The background is redrawn on the first call (loadProgress 0) or while frameCounter
            // is positive. Setting loadProgress to 5 keeps later frames drawing only the bar, and
            // above 100 the loading screen is not drawn.
            if (frameCounter > 0 || loadProgress == 0)
            {
                if (loadProgress > 100)
                {
                    break;
                }
                if (loadComplete)
                {
                    // Stage resources are released and collected before the menu images are
                    // loaded.
                    releaseStageResources();
                    System.gc();
                    if (menuImages == null)
                    {
                        loadMenuImages(1);
                    }
                    drawBanners(g);
                }
                else
                {
                    g.setColor(16358956);
                    g.fillRect(0, 0, 132, 176);
                    drawLoadingLogo(g);
                }
                loadProgress = 5;
            }
            drawLoadingBar(g);
            drawStageProgress(g, stageNumber);
            break;

        case 12:
            drawStatusScreen(g);
            break;

        case 13:
            drawBanners(g);
            drawCenteredDialog(g, 28);
            break;

        case 14:
            drawScrollingText(g);
            break;

        case 15:
            // The first paint after mapReady only clears the screen and returns, which also skips
            // drawMessages and drawDebugInfo.
            if(mapReady)
            {
                clearScreen(g);
                mapReady = false;
                return;
            }
            scrollMap(g, scrollX, scrollY);
            paintObjects(g);
            drawTopBarBackground(g);
            drawSlots(g);
            // Keeps centerSprite at the screen centre (66, 88) in world coordinates.
            centerSprite.worldX = scrollX + 66;
            centerSprite.worldY = scrollY + 88;
            if (!isOverlayOpen())
            {
                centerSprite.draw(g);
            }
            break;

        case 24:
            drawBanners(g);
            drawCenteredDialog(g, 75);
            break;

        case 28:
            drawBanners(g);
            drawCenteredDialog(g, 77);
            drawBlinkingHint(g, 0, 12);
            break;

        case 29:
            drawBanners(g);
            drawCenteredDialog(g, 76);
            break;

        case 30:
            drawResultScreen(g);
            break;

        case 32:
            scrollMap(g, scrollX, scrollY);
            drawLayer(g, 2);
            paintObjects(g);
            drawLayer(g, 0);
            drawTopBarBackground(g);
            drawSlots(g);
            drawSlotAnimations(g);
            drawMessage(g);
            break;

        case 33:
            if(mapReady)
            {
                clearScreen(g);
                mapReady = false;
                return;
            }
            scrollMap(g, scrollX, scrollY);
            // keep the actors' frame timers unchanged while the scene is redrawn
            int savedTimers[] = new int[actorCount];
            for(int i = 0; i < actorCount; i++)
            {
                savedTimers[i] = actorsB[i].frameTimer;
            }

            paintObjects(g);
            for(int j = 0; j < actorCount; j++)
                actorsB[j].frameTimer = savedTimers[j];

            drawIntroScene(g);
            break;

        default:
            break;
        }
        // Runs after every screen, except when a branch has already returned.
        drawMessages(g);
        drawDebugInfo(g);
    }

    private static void drawTimer(Graphics g) {
        int numberColorIndex = 1;
        int yOffset =  0;
        if (screenState == 7) {
            yOffset =  35;
        }
        // In the last ten seconds the digits alternate between colours 1 and 2 on each call; a
        // negative time shows as 0.
        if (elapsedMillis / 1000L <= 10L) {
            blinkCounter++;
            numberColorIndex = 1 + blinkCounter % 2;
        }
        drawAnimFrame(g, 23, 8, -26 + yOffset, getCellOffset(23, 0, 0));
        long timeLeft = (elapsedMillis <= 0L) ? 0L : elapsedMillis;
        String timerText = String.valueOf(timeLeft / 1000L);
        drawWrappedText(g, timerText, 0, 4, 30, 4, 1, 20, false, 0, numberColorIndex);
    }

    private static boolean drawSlotValue(Graphics graphics, int index) {
        drawStatPanel(graphics, index, endPos[index]);
        return true;
    }

    private static void drawStatPanel(Graphics g, int slot, int yPos) {
        int y = 0;
        if (screenState == 7) {
            y = 35;
        }
        // Stages 4, 7 and 12 show no timer.
        if (stageNumber != 4 && stageNumber != 7 && stageNumber != 12) {
            drawTimer(g);
        }
        switch (slot) {
            case 0:
                // Negative counts show as 0.
                String text = "x " + ((player.primaryCount >= 0) ? player.primaryCount : 0);
                int color = 1;
                if (elapsedMillis / 1000L <= 0L && (mapFlags & 0x2) != 0) {
                    color = 1 + blinkCounter % 2;
                }
                drawWrappedText(g, text, 0, 38, 30 + yPos, 4, 1, 20, false, 0, color);
                // Each slot selects its own palette of anims[2] before drawing icon frame 10.
                anims[2].setPalette(0);
                drawAnimFrame(g, 1, 42, -26 + y, 10);
                break;
            case 1:
                drawWrappedText(g, "x " + ((player.secondaryCount >= 0) ? player.secondaryCount : 0), 0, 71, 30 + yPos, 4, 1, 20, false, 0, 1);
                anims[2].setPalette(1);
                drawAnimFrame(g, 1, 73, -26 + y, 10);
                break;
            case 2:
                drawWrappedText(g, "x " + ((player.tertiaryCount >= 0) ? player.tertiaryCount : 0), 0, 101, 30 + yPos, 4, 1, 20, false, 0, 1);
                anims[2].setPalette(2);
                drawAnimFrame(g, 1, 102, -26 + y, 10);
                break;
        }
    }

    private static void drawActorTag(Graphics g, int type, int count, int x, int y) {
        String text = "* " + count;
        anims[2].setPalette(0);
        drawAnimFrame(g, 1, x, y, panels[type].iconFrame);
        drawWrappedText(g, text, 0, x + 9, y + 8, 4, 1, 20, false, 1, 0);
    }

    /**
     * HUD slot states: 0 draws at rest, 2 and 3 draw at endPos and then move to 1 and 0, and 1
     * draws nothing.
     */
    private static void updateSlotAnim(Graphics g, int slot) {
        switch (healthBars[slot]) {
            case 0:
                if (slot == 0 && screenState == 3) {
                    healthBars[slot] = 0;
                }
                drawStatPanel(g, slot, 0);
                return;
            case 2:
                if (drawSlotValue(g, slot)) {
                    healthBars[slot] = 1;
                    return;
                }
                break;
            case 3:
                if (drawSlotValue(g, slot)) {
                    healthBars[slot] = 0;
                    return;
                }
                break;
        }
    }

    private static void drawSlots(Graphics g) {
        for (int i = 0; i < 3; i++) {
            updateSlotAnim(g, i);
        }
        // Cleared after the HUD, so later parts on gameplay screens are clipped below the top bar.
        animating=false;
    }

    private static void drawTopBarBackground(Graphics g) {
        g.setClip(0, 0, 132, 35) ;
        g.setColor(0x53294f);
        g.fillRect(0, 0,132, 35);
        // Restores the full-screen clip for whatever is drawn next.
        g.setClip(0, 0, 132,176);
    }

    /**
     * Slot 0's box hangs below baseY and slot 1's box sits 130 pixels above it. For slot 1 with
     * two lines and baseY 100, the text starts at 100 - 14 - 8 = 78.
     */
    private static void drawDialogEntry(Graphics g, int slotIndex, int id, int startX, int baseY) {
        final int lineHeight = 14;
        String s = decodeUtf8(cacheBytes[id]);
        int lineCount = countLines(s, 0, 0, true);
        int textY;
        if (lineCount < 3) {
            textY = slotIndex == 0 ? baseY + lineHeight + 10 : baseY - (lineCount - 1) * lineHeight - 8;
        } else if (lineCount == 5) {
            textY = slotIndex == 0 ? baseY + lineHeight + 20 : baseY - (lineCount - 1) * lineHeight - 10;
        } else {
            textY = slotIndex == 0 ? baseY + lineHeight + lineHeight : baseY - (lineCount - 1) * lineHeight - 10;
        }
        if (slotIndex == 0) {
            if (lineCount < 3) {
                drawRoundBox(g, startX, baseY + 8);
            } else {
                drawRoundBox(g, startX, baseY + lineHeight);
            }
        } else {
            drawRoundBox(g, startX, baseY - 130);
        }
        drawWrappedText(g, s, 0, 66, textY, 1, lineCount, 20, true, 1, 0);
    }

    /**
     * A request for the text already starting or showing in a slot whose flag is clear is ignored,
     * so repeated calls don't restart its timer.
     */
    private static void setSlotAnim(int id, boolean loop, int slot) {
        if (levelScores[slot] == id && !flags2[slot] && (collisionRects[slot] == 0 || collisionRects[slot] == 3)) {
            return;
        }
        levelScores[slot] = id;
        setSlotState(slot == 0 ? 0 : 4);
        flags2[slot] = loop;
        flagsB[slot] = false;
        creditsOn = false;
    }

    /**
     * Does nothing when musicEnabled is false. With quit set, slot 1 also shows text 57 with the
     * same flag.
     */
    public static void playSfx(int id, boolean loop, boolean quit) {
        if (!musicEnabled) {
            return;
        }
        setSlotAnim(id, loop, 0);
        if (quit) {
            setSlotAnim(57, loop, 1);
        }
    }

    /**
     * State 2 makes the next drawSlotAnimations pass hide the slot and set creditsOn. Slot 1 is
     * left alone when it is already hidden.
     */
    public static void requestSlotsShow() {
        collisionRects[0] = 2;
        if (collisionRects[1] != 1) {
            collisionRects[1] = 2;
        }
    }

    /**
     * Dialog slot states: 3 starts a 30-frame display, 0 shows it and counts down, 2 hides it on
     * the next pass and sets creditsOn, and 1 is hidden. Slot 0 is drawn above levelTimes[0] and
     * slot 1 below levelTimes[1], shifted by the text height. Two lines give 14 * 2 + 8 = 36
     * pixels.
     */
    private static void drawSlotAnimations(Graphics g) {
        for (int i = 0; i < 2; i++) {
            if (collisionRects[i] != 1) {
                int yOffset = 0;
                int textHeight = 0;
                if (levelScores[i] >= 0 && levelScores[i] < cacheBytes.length) {
                    String s = decodeUtf8(cacheBytes[levelScores[i]]);
                    int lineCount = countLines(s, 0, 0, true);
                    textHeight = 14 * lineCount + 8;
                }
                switch (collisionRects[i]) {
                    case 0:
                        slotTimers[i]--;
                        if (slotTimers[i] <= 0) {
                            // When its timer runs out, a slot whose flag is set closes itself.
                            // Otherwise it stays shown and only creditsOn is raised.
                            if (flags2[i]) {
                                collisionRects[i] = 2;
                            } else {
                                creditsOn = true;
                            }
                        }
                        drawDialogEntry(g, i, levelScores[i], progress, levelTimes[i] + (i == 0 ? -textHeight : textHeight));
                        break;
                    case 2:
                        collisionRects[i] = 1;
                        creditsOn = true;
                        break;
                    case 3:
                        collisionRects[i] = 0;
                        slotTimers[i] = 30;
                        break;

                }
            }
        }
    }

    private static void setMessage(boolean shouldShow, int msgId) {
        currentLevel = msgId;
        hasMessage = shouldShow;
    }

    private void drawMessage(Graphics g) {
        if (!hasMessage) {
            return;
        }
        drawCenteredDialog(g, currentLevel);
        setMessageY(2, 1);
    }

    private static void drawCenteredDialog(Graphics g, int id) {
        drawDialogLine(g, id, 66, 92);
    }

    private static void drawDialogLine(Graphics g, int id, int startX, int y) {
        final int lineHeight = 14;
        String s = decodeUtf8(cacheBytes[id]);
        int textHeight = lineHeight;
        int lineCount = countLines(s, 0, 0, true);
        // center the text block vertically around y
        int textY = y - ((lineCount - 1) * textHeight - 12) / 2;
        // Three lines at y 92 start at 92 - (28 - 12) / 2 = 84.
        drawWrappedText(g, s, 0, startX, textY, 1, lineCount, 20, true, 1, 0);
    }


    private void redrawStage(Graphics g) {
        scrollMap(g, scrollX, scrollY);
        drawGridLines(g, 0);
        g.setClip(0, 0, 132, 176) ;
        if (clearPending) {
            g.setClip(0, 0, 132, 176) ;
            g.setColor(0x53294f);
            g.fillRect(0, 0,132, 35);
            // Set so that the next HUD draw may reach into the refilled bar; clearing clearPending
            // makes the refill happen once.
            animating=true;
            clearPending = false;
        }
    }

    private void drawMenuItems(Graphics g) {
        redrawStage(g);
        int yOffset = 68;
        drawCenteredText(g, decodeUtf8(cacheBytes[16]));
        animating=true;
        // Six entries 16 pixels apart, starting at y 65. The entry under the cursor uses colour 1
        // and a different style argument.
        for (int i = 0; i < 6; i++) {
            int color = cursor != i ? 0 : 1;
            if (cursor == i) {
                drawWrappedText(g, decodeUtf8(cacheBytes[menuTextIds[i]]), 0, 66, yOffset - 3, 1, 1, 20, false, 0, color);
            } else {
                drawWrappedText(g, decodeUtf8(cacheBytes[menuTextIds[i]]), 0, 66, yOffset - 3, 1, 1, 20, false, 1, color);
            }
            yOffset += 16;
        }
    }

    /**
     * A 130-pixel square with a one-pixel white edge around the filled inner box.
     */
    private static void drawRoundBox(Graphics g, int startX, int y) {
        int rectSize = 130;
        int radius = 20;
        g.setColor(16777215);
        g.fillRoundRect(startX, y, rectSize, rectSize, radius, radius);
        g.setColor(6108226);
        g.fillRoundRect(startX + 1, y + 1, rectSize - 2, rectSize - 2, radius, radius);
    }

    /**
     * The width includes two end caps of diameter 11, so the flat middle is width - 12. drawCurve
     * adds a larger disc and part 41 on the left.
     */
    private static void drawPillBox(Graphics g, int width, int centerX, int y, int color, boolean drawCurve) {
        int radius = 11;
        int segmentWidth = 6;
        g.setColor(color);
        y += 2;
        g.fillRect(centerX - width / 2 + segmentWidth, y - 7, width - 2 * segmentWidth, radius);
        g.fillArc(centerX - width / 2 - 7 + 1 + segmentWidth, y - 7, radius, radius, 90, 360);
        g.fillArc(centerX + width / 2 - 7 - 1 - segmentWidth, y - 7, radius, radius, 90, 360);
        if (drawCurve) {
            g.fillArc(centerX - width / 2 - 21 + segmentWidth, y - 12, 20, 20, 90, 360);
            drawAnimPart(g, 0, 41, 0, centerX - width / 2 - 15 + 11, y, 0);
        }
    }

    private void drawBossPhase(Graphics g) {
        drawBanners(g);
        switch (bossPhase) {
            case 0:
                drawSpriteRow(g, 0, cursor, 66, 108);
                if (cursor == 4 && !gameOver) {
                    drawPulse(g);
                }
                break;
            case 1:
                // Each row is held for two frames, since frameSkip advances once per paint and is
                // halved.
                drawSpriteRow(g, 1 + frameSkip / 2, cursor, 66, 108);
                frameSkip++;
                if (tickFrameSkip()) {
                    bossPhase = 0;
                }
                break;
            case 2:
                drawSpriteRow(g, 3 + frameSkip / 2, cursor, 66, 108);
                frameSkip++;
                if (tickFrameSkip()) {
                    bossPhase = 0;
                }
                break;
        }
    }


    /**
     * Indexes 1 to 3 address HUD slots 0 to 2 and move a slot in state 1 or 2 to state 3; slots at
     * 0 or already at 3 are unchanged. Indexes 0 and 4 start dialog slots 0 and 1.
     */
    public static void setSlotState(int index) {
        switch (index) {
            case 1:
            case 2:
            case 3:
                int slot = index - 1;
                if (healthBars[slot] != 3 && healthBars[slot] != 0) {
                    healthBars[slot] = 3;
                    return;
                }
                break;
            case 0:
                collisionRects[0] = 3;
                break;
            case 4:
                collisionRects[1] = 3;
                break;
        }
    }

    /**
     * Entry layout: unsigned short Anim index, four header bytes, then an unsigned short module
     * count with four bytes per module. Next comes an unsigned short frame count, where each frame
     * has two ignored bytes, a part count and four bytes per part. Last is an unsigned short
     * action count, where each action has an ignored byte, a cell count and two bytes per cell.
     * Callers add the returned tally to their totals.
     */
    private static int readAnimEntry(DataInputStream in, int idx) throws Exception {
        int offset = 0;
        animLevelIds[idx] = (short) in.readUnsignedShort();
        for (int i = 0; i < 4; i++) {
            animFrames[idx][i] = in.readByte();
        }
        // module rectangles
        int rectCount = in.readUnsignedShort();
        animFrameData[idx] = new byte[rectCount * 4];
        offset = 4 + in.read(animFrameData[idx], 0, rectCount * 4);
        // frames built from module parts
        int partCount = in.readUnsignedShort();
        offset += 2;
        animPartData[idx] = new byte[partCount][];
        for (int i = 0; i < partCount; i++) {
            in.readUnsignedByte();
            in.readUnsignedByte();
            int subC = in.readUnsignedByte();
            offset += 3;

            animPartData[idx][i] = new byte[subC * 4];
            offset += in.read(animPartData[idx][i], 0, subC * 4);
        }
        // actions as sequences of cells
        int cellCount = in.readUnsignedShort();
        offset += 2;
        tileData[idx] = new byte[cellCount];
        animCellData[idx] = new byte[cellCount][];
        for (int i = 0; i < cellCount; i++) {
            in.readUnsignedByte();
            int cellLen = in.readUnsignedByte();
            offset += 2;
            tileData[idx][i] = (byte) cellLen;
            animCellData[idx][i] = new byte[2 * cellLen];
            in.read(animCellData[idx][i]);
            offset++;
        }
        return offset;
    }

    private int loadAnimData() throws Exception {
        DataInputStream dis = new DataInputStream(((Object) this).getClass().getResourceAsStream("/a.bin"));
        openResource(dis);
        int totalBytes = 0;
        int levelCount = readShortResource();
        totalBytes += 2;
        animLevelIds = new short[levelCount];
        animFrameData = new byte[levelCount][];
        animPartData = new byte[levelCount][][];
        animCellData = new byte[levelCount][][];
        tileData = new byte[levelCount][];
        animFrames = new byte[levelCount][4];
        for (int i = 0; i < levelCount; i++) {
            new StringBuffer().append("+++++load level uesed animation data ID = ").append(i).toString();
            // The entry length is not needed when every entry is parsed, so it is read and
            // dropped.
            readShortResource();
            totalBytes += 2;
            totalBytes += readAnimEntry(dataStream, i);
            new StringBuffer().append("load level uesed animation data ID = ").append(i).toString();
            new StringBuffer().append("-----load level uesed animation data ID = ").append(i).toString();
        }
        openResource((DataInputStream) null);
        releaseAnimBuffers();
        return totalBytes;
    }

    private static void releaseAnimBuffers() {
        // Entries 0 to 3 and 28 stay resident. animLevelIds and animFrames are kept for every
        // entry, so loadStageData can still test each entry's id.
        for (int i = 4; i < animLevelIds.length; i++) {
            if (i == 28) {
                continue;
            }
            animFrameData[i] = null;
            animPartData[i] = null;
            animCellData[i] = null;
            tileData[i] = null;
        }
        System.gc();
    }

    /**
     * loadAnimData must have run first, since the filters read animLevelIds. Mode 0 loads every
     * entry, mode 1 filters by the pair in cellBuf, and mode 2 filters by the layoutSizes pair of
     * the current stage.
     */
    private int loadStageData(int mode) throws Exception {
        DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream("/a.bin"));
        openResource(dis);
        int totalBytes = 0;
        int levelCount = readShortResource();
        totalBytes = 2;
        for (int i = 0; i < levelCount; i++) {
            // Every entry is preceded by its length, so an entry that is not wanted is passed over
            // without parsing.
            short len = readShortResource();
            totalBytes += 2;
            // Entries 0 to 3 are never released, so they are skipped here; entry 28 is always read
            // again.
            if (i < 4) {
                skipResource(len);
            } else if (i == 28) {
                totalBytes += readAnimEntry(dataStream, i);
            } else {
                switch (mode) {
                    case 0:
                        totalBytes += readAnimEntry(dataStream, i);
                        break;
                    case 1:
                        if (isAnimInLevel(cellBuf[0], cellBuf[1], animLevelIds[i])) {
                            totalBytes += readAnimEntry(dataStream, i);
                        } else {
                            skipResource(len);
                        }
                        break;
                    case 2:
                        // stageNumber counts from 1, so stage 1 uses layoutSizes[0] and
                        // layoutSizes[1].
                        if (isAnimInLevel(layoutSizes[(stageNumber - 1) * 2], layoutSizes[(stageNumber - 1) * 2 + 1], animLevelIds[i])) {
                            totalBytes += readAnimEntry(dataStream, i);
                        } else {
                            skipResource(len);
                        }
                        break;
                }
            }
        }
        openResource((DataInputStream) null);
        return totalBytes;
    }

    /**
     * Returns false for an unloaded entry or an out-of-range action or cell, so the getters return
     * -1 instead of throwing.
     */
    private static boolean hasAnimCell(int animId, int cellIdx, int subIdx) {
        if (animCellData[animId] == null
                || cellIdx < 0
                || cellIdx >= tileData[animId].length
                || subIdx < 0
                || subIdx >= tileData[animId][cellIdx]) {
            return false;
        }
        return true;
    }

    public static int getCellAttr(int animId, int cellIdx, int subIdx) {
        if (hasAnimCell(animId, cellIdx, subIdx)) {
            return animCellData[animId][cellIdx][subIdx * 2 + 1] & 0xff;
        }
        return -1;
    }

    private static void drawAnimAt(Graphics g, int itemId, int subItem, int frame, int[] worldPos, int attr) {
        int[] pos = Sprite.toScreen(worldPos);
        // The world position is turned into screen space, shifted by the scroll and by offsetX and
        // offsetY.
        int drawX = pos[0] - scrollX + offsetX;
        int drawY = pos[1] - scrollY + offsetY;
        drawAnimPart(g, itemId, subItem, frame, drawX, drawY, attr);
    }

    private static void drawAnimPart(Graphics g, int animId, int cellId, int subIdx, int x, int y, int attr) {
        int v = animId;
        if (anims[animLevelIds[v]] != null) {
            anims[animLevelIds[v]].setPalette(attr);
        }
        // Applied after the per-call palette, so it overrides that palette when both target the
        // same Anim.
        if (animId == 1 && cellId >= 5) {
            anims[2].setPalette(2);
        }
        int subImg = getCellOffset(animId, cellId, subIdx);
        drawAnimFrame(g, animId, x, y, subImg);
    }

    public static int getCellOffset(int animId, int cellIdx, int subIdx) {
        if (hasAnimCell(animId, cellIdx, subIdx)) {
            return animCellData[animId][cellIdx][subIdx * 2] & 0xff;
        }
        return -1;
    }

    public static void drawAnimFrame(Graphics g, int af, int offX, int offY, int subImg) {
        final int MAX_WIDTH = 132;
        final int MAX_HEIGHT = 176;
        // A negative sub-image, as getCellOffset returns for a missing cell, draws nothing.
        if ((spriteImages[animLevelIds[af]] == null && anims[animLevelIds[af]] == null)
                || subImg < 0) {
            return;
        }
        // Each part record is four bytes: module index, transform bits, signed x offset and signed
        // y offset. The module index is multiplied by four to address its rectangle, whose width
        // and height sit at bytes 2 and 3.
        byte[] imgRecs = animPartData[af][subImg];
        for (int j = 0; j < imgRecs.length; j += 4) {
            int index = imgRecs[j] & 0xff;
            index *= 4;
            int trans = imgRecs[j + 1] & 0xff;
            int w = animFrameData[af][index + 2] & 0xff;
            int h = animFrameData[af][index + 3] & 0xff;
            int drawX = offX;
            int drawY;
            switch (screenState) {
                case 2:
                case 3:
                case 15:
                case 25:
                case 26:
                case 32:
                case 33:
                    // in-game screens draw below the top bar
                    drawY = offY + 35;
                    // When animating is set, parts may reach into the 35-pixel top bar; otherwise
                    // they are clipped to the play area below it. The clip is set again for every
                    // part.
                    if (animating) {
                        g.setClip(0, 0, 132, 176);
                        break;
                    }
                    g.setClip(0, 35, 132, 141);
                    break;
                default:
                    drawY = offY;
                    g.setClip(0, 0, 132, 176);
                    break;
            }
            drawX += imgRecs[j + 2];
            drawY += imgRecs[j + 3];
            // Transform bit 2 mirrors horizontally, so the module is placed to the left of the
            // anchor; bit 1 does the same vertically.
            if ((trans & 0x2) != 0) {
                drawX -= w;
            }
            if ((trans & 0x1) != 0) {
                drawY -= h;
            }
            // Parts wholly outside the 132 by 176 screen are skipped before any draw call.
            if (drawY + h < 0 || drawY >= MAX_HEIGHT) {
                continue;
            }
            if (drawX > MAX_WIDTH || drawX + w < 0) {
                continue;
            }
            // An Anim object takes precedence over the per-module images; anchor 20 is TOP | LEFT.
            if (anims[animLevelIds[af]] != null) {
                anims[animLevelIds[af]].drawModule(g, (index >> 2), drawX, drawY, trans, 20);
            } else if (spriteImages[animLevelIds[af]] != null) {
                Image img = spriteImages[animLevelIds[af]][index >> 2];
                drawImageRegion(g, img, 0, 0, w, h, trans, drawX, drawY, 20);
            }
        }
    }

    /**
     * Distances are compared squared, with no square root. The result is exact while the summed
     * squares fit in an int.
     */
    public static boolean isWithinRadius2D(int[] pos1, int[] pos2, int areaId) {
        int dx = pos1[0] - pos2[0];
        int dy = pos1[1] - pos2[1];
        int radiusSq = areaId * areaId;
        int distSq = dx * dx + dy * dy;
        return distSq <= radiusSq;
    }

    public static boolean isWithinRadius3D(int[] pos1, int[] pos2, int areaId) {
        int dx = pos1[0] - pos2[0];
        int dy = pos1[1] - pos2[1];
        int dz = pos1[2] - pos2[2];
        int radiusSq = areaId * areaId;
        int distSq = dx * dx + dy * dy + dz * dz;
        return distSq <= radiusSq;
    }

    public static int getCellCount(int imgClassIdx, int levelIdx) {
        // each cell takes two bytes
        return animCellData[imgClassIdx][levelIdx].length / 2;
    }

    private static void runStageStep(int areaId) {
        updateStage(areaId);
    }

    private static void updateStage(int areaId) {
        loadLevel(areaId);
        loadTables();
    }
}
