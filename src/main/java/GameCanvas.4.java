import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game and menu state lives in static fields shared by every handler. hudTick selects the menu
 * handler and painter, and screenState selects the game screen.
 */
public final class GameCanvas extends Canvas implements Runnable{
    public static GameCanvas instance;
    protected boolean running = false;
    public static Random random = null;
    int frameCounter;
    public static int screenState = 8;
    public static int cameraX;
    public static int cameraY;
    public static GameState player;
    public static int levelIndex;
    public static int cameraX2;
    public static int cameraY2;
    public static int coins;
    public static boolean sound;
    public static boolean dirty = false;
    public static boolean soundOn;
    public static int frame;
    public static int coinsA;
    public static int coinsB;
    public static int scrollX;
    public static int scrollY;
    public static Sprite hero;
    public static Sprite backSprite;
    public static Sprite focusSprite;
    public static Sprite footerPanel;
    public static Sprite[] panels = new Sprite[3];
    public static int levelId;
    public static long startTime;
    public static long elapsedMillis;
    public static long endTime;
    public static int fadeTimer = 0;
    public static boolean stateChanged;
    public static int[] blockX;
    public static boolean musicEnabled = true;
    public static boolean firstRun = true;
    public static boolean inputLocked;
    public static boolean bossMode;
    public static boolean active;
    public static Image backgroundImage = null;
    public static Image[] bannerImages = null;
    public static boolean animating = true;
    static int[] collisionRects;
    public static Anim[] anims;
    static byte[][][] animPartData;
    static byte[][] tileData;
    public static int offsetX;
    public static int[][][] animFrames2;
    public static final int[] sinTable;
    int cachedSelect;
    int cachedPage;
    int cachedScreen;
    public static int bossPhase;
    public static int hudY;
    public static int cursor;
    public static int hudTick;
    public static final byte[][] hitBoxes;
    public static int[] enemyTypes;
    public static boolean enemyActive;
    public static boolean bossActive;
    public static boolean pauseRequested;
    public static int stageNumber;
    private static boolean exitFlag2;
    public static int animPhase;
    public static final int[] buttonIds;
    public static final int[] buttonIdsB;
    public static final int[] buttonIdsC;
    static int blinkPhase;
    public static int[] cloudOffsets;
    public static boolean bonusMode;
    static int soundFlags;
    public static int fillPercent;
    public static int chosenItem;
    static Anim fontRenderer;
    static final int colorEmpty;
    static final int colorFull;
    static int textWidth;
    public static byte[][] cacheBytes;
    private static int flashSeed;
    static int bestLevel;
    static int lastLevel;
    static int[] gridCells;
    public static int[] gridY;
    static boolean musicLoaded;
    static boolean effectsOn;
    static int currentSfx;
    static int currentMusic;
    static int pendingMenu;
    public static boolean hasPendingAction;
    public static int lastAction;

    public static final void addVector(int a[], int b[], int c[])
    {
        for (int i = 0; i < 3; i++)
        {
            c[i] = a[i] + b[i];
        }
    }

    public static final void setVector(int v[], int x, int y, int z)
    {
        v[0] = x;
        v[1] = y;
        v[2] = z;
    }

    public static final int fixedMultiply(int a, int b)
    {
        // Fixed-point product with 8 fractional bits, where 256 stands for 1.0. For example 384 *
        // 512 >> 8 = 768, that is 1.5 * 2.0 = 3.0. The intermediate a * b must fit in an int.
        return (a * b) >> 8;
    }

    // Integer approximation of the 2D vector length.
    public static int approxLength2(int x, int y)
    {
        x = Math.abs(x);
        y = Math.abs(y);
        int i = Math.min(x, y);
        // Largest plus 5/16 of the smallest, built from shifts. For (30, 40): 70 - 15 - 7 + 1 =
        // 49, against a true length of 50. Small inputs lose more to truncation: (3, 4) gives 6.
        return (x + y - (i >> 1) - (i >> 2) + (i >> 4));
    }

    // Integer approximation of the 3D vector length.
    public static int approxLength3(int i, int j, int k)
    {
        int amax   = 0;
        int amin   = 0;
        int amax_2 = 0;    
        amax   = Math.abs(i) * 1024;
        amax_2 = Math.abs(j) * 1024;
        amin   = Math.abs(k) * 1024;
        // The three swaps sort the scaled magnitudes, whatever the names say: amax ends up the
        // smallest, amax_2 the middle and amin the largest. The formula below depends on that
        // order.
        if (amax_2 < amax)
        {
            int l1 = amax;
            amax   = amax_2;
            amax_2 = l1;
        }
        if (amin < amax_2)
        {
            int l1 = amax_2;
            amax_2 = amin;
            amin   = l1;
        }
        if (amax_2 < amax)
        {
            int l1 = amax;
            amax   = amax_2;
            amax_2 = l1;
        }
        // Largest plus 11/32 of the middle plus 1/4 of the smallest, then the 1024 scale is
        // removed. For (10, 20, 20): 20480 + 11 * 640 + 2560 = 30080, and 30080 >> 10 = 29,
        // against a true length of 30. Magnitudes above 2097151 overflow the * 1024 scaling.
        return ((amin + ((11 * (amax_2 >> 5)) + (amax >> 2))) >> 10);
    }
    
    public static final int randomBetween(int i, int j)
    {
        // The range is inclusive [i, j]. It needs j >= i, and random must be assigned because it
        // starts as null.
        return ((Math.abs(random.nextInt()) % ((j - i) + 1)) + i);
    }
    
    static final void angleToVector(int i, int j, int k[])
    {
        // Only x and y are written, and k[2] keeps its value. The magnitude i is multiplied by the
        // table value and shifted by 8, as in fixedMultiply.
        k[0] = (i * cosDegrees(j)) >> 8;
        k[1] = (i * sinDegrees(j)) >> 8;
    }

    /**
     * Adds an acceleration of size l to velocity j in place, pointing from position i toward
     * target k. A non-zero i1 caps the speed: a velocity longer than i1, measured by
     * approxLength3, is renormalized and rescaled to i1. i1 == 0 means no cap. A new scratch array
     * is allocated on every call.
     */
    public static void moveTowardVector(int i[], int j[], int k[], int l, int i1)
    {
        int[] v = new int[3];
        v[0] = k[0] - i[0];
        v[1] = k[1] - i[1];
        v[2] = k[2] - i[2];
        normalize3(v);
        v[0] = (l * v[0]) >> 8;
        v[1] = (l * v[1]) >> 8;
        v[2] = (l * v[2]) >> 8;
        j[0] += v[0];
        j[1] += v[1];
        j[2] += v[2];
        int j1;
        if (i1 != 0 && (j1 = approxLength3(j[0], j[1], j[2])) > i1)
        {
            normalize3(j);
            copyInto(j, scaleVector(i1, j));
        }
    }

    public static void moveTowardPlanar(int i[], int j[], int k[], int l, int i1)
    {
        moveTowardVector(i, j, k, l, i1);
        // z is cleared only after the cap was tested on the full 3D length, so the remaining
        // planar speed can end up below i1.
        j[2] = 0;
    }

    public static int[] lerpVector(int i[], int j[], int k, int l)
    {
        int k1[] = subtractVectors(j, i);
        // The fraction k / l uses the same 8-bit fixed point, and l must not be zero. k == 0
        // returns i and k == l returns exactly j. k = 1 with l = 4 gives 64, a quarter of the way.
        int l1 = (k << 8) / l;
        int ai[] = new int[3];
        ai[0] = i[0] + ((k1[0] * l1) >> 8);
        ai[1] = i[1] + ((k1[1] * l1) >> 8);
        ai[2] = i[2] + ((k1[2] * l1) >> 8);
        return ai;
    }


    private static int sinDegrees(int i)
    {
        // Java's % keeps the sign, so a negative angle is moved into 0..359 before it is folded
        // into the first quadrant.
        if ((i %= 360) < 0)
        {
            i += 360;
        }
        if (i <= 90)
        {
            return sinTableLookup(i);
        }
        if (i <= 180)
        {
            return sinTableLookup(180 - i);
        }
        if (i <= 270)
        {
            return -sinTableLookup(i - 180);
        } else
        {
            return -sinTableLookup(360 - i);
        }
    }

    private static int sinTableLookup(int i)
    {
        // Only angles 0..90 are accepted. The table holds samples every 9 degrees at indices
        // 0..10. 90 is handled separately because interpolating there would read sinTable[11].
        if (i == 90)
        {
            return sinTable[10];
        }
        // Linear interpolation between neighbouring samples: 40 degrees gives sinTable[4] plus 4/9
        // of the step to sinTable[5].
        int j = i / 9;
        int k = i % 9;
        int l = sinTable[j + 1] - sinTable[j];
        return sinTable[j] + (k * l) / 9;
    }

    private static int cosDegrees(int i)
    {
        // 90 - i may be negative; sinDegrees normalizes it.
        return sinDegrees(90 - i);
    }
    
    private static int randomModulo(int i)
    {
        // Unlike randomBetween, this keeps the sign of nextInt, so results lie in -(i-1)..(i-1).
        return random.nextInt() % i;
    }

    private void syncMenuCache()
    {
        if (cachedSelect != bossPhase || cachedPage != hudTick || cachedScreen != screenState)
        {
            cachedSelect = bossPhase;
            cachedPage = hudTick;
            cachedScreen = screenState;
        }
    }

    /**
     * Tests keys in a fixed order and returns the first held code, or 0, so earlier codes win when
     * several are held. 4100 and 8448 also step cursor with wrap-around over count entries, and
     * count must be positive. With count 3, 8448 takes cursor 2 to 0, and 4100 takes cursor 0 to
     * 2. The % also brings back into range a cursor left large by another menu.
     */
    private static int pollMenuKey(int count)
    {
        if (isKeyHeld(4100))
        {
            if (--cursor < 0)
            {
                cursor = count - 1;
            } else
            {
                cursor %= count;
            }
            return 4100;
        }
        if (isKeyHeld(8448))
        {
            if (++cursor < 0)
            {
                cursor = count - 1;
            } else
            {
                cursor %= count;
            }
            return 8448;
        }
        if (isKeyHeld(1040))
        {
            return 1040;
        }
        if (isKeyHeld(2112))
        {
            return 2112;
        }
        if (isKeyHeld(81952))
        {
            return 81952;
        } else
        {
            return !isKeyHeld(32768) ? 0 : 32768;
        }
    }

    private void updateScreen()
    {
        switch (hudTick)
        {
        case 0: // '\0'
            updateSubState();
            break;

        case 1: // '\001'
            handleConfirm();
            break;

        case 2: // '\002'
            handlePageSelect();
            break;

        case 3: // '\003'
            handleTitleMenu();
            break;

        case 4: // '\004'
            handleResumeMenu();
            break;

        case 5: // '\005'
            // The wide mask accepts any key bit. backgroundImage is dropped before the banner
            // images load, so both are never held at once.
            if (isKeyHeld(0xfffffff))
            {
                backgroundImage = null;
                loadMenuImages(1);
                System.gc();
                applyMode(0);
            }
            break;

        case 6: // '\006'
        default:
            break;

        case 7: // '\007'
            handleOptionsMenu();
            break;

        case 8: // '\b'
            handleInput();
            break;
        }
        // Leaving the listed screen states stops currentMusic. Its id is kept in pendingMenu so
        // that startGame can replay it.
        if (screenState != 6 && screenState != 14 && screenState != 2 && screenState != 15 && screenState != 25 && screenState != 26)
        {
            if (currentMusic >= 0)
            {
                pendingMenu = currentMusic;
            }
            stopPlayer(currentMusic);
        }
        // Keys are cleared after every update so that one press is handled only once.
        clearKeys();
    }

    private void paintScreen(Graphics g)
    {
        switch (hudTick)
        {
        case 0: // '\0'
            paintRootMenu(g);
            break;

        case 1: // '\001'
            paintTitleMenu(g);
            break;

        case 2: // '\002'
            paintOptions(g);
            break;

        case 3: // '\003'
            drawMenuItems(g);
            break;

        case 4: // '\004'
            paintMainMenu(g);
            break;

        case 5: // '\005'
            drawImage(g, backgroundImage, 66, 88, 3);
            drawBlinkingHint(g, 0, 83);
            break;

        case 7: // '\007'
            paintSoundMenu(g);
            break;

        case 8: // '\b'
            if (screenState == 7)
            {
                // Coordinates assume a 132 x 176 screen centred at 66, 88.
                g.setClip(0, 0, 132, 176);
                g.setColor(83, 41, 79);
                g.fillRect(0, 0, 132, 35);
                animating = true;
                scrollMap(g, scrollX, scrollY);
                drawBonusRow(g, 0);
            } else
            {
                drawBanners(g);
            }
            drawCenteredDialog(g, flashSeed);
            break;

        default:
            break;
        }
    }

    private static void drawTextItem(Graphics g, int i, int j, int k, int l, int i1)
    {
        int j1 = j;
        String s = decodeUtf8(cacheBytes[k]);
        switch (l)
        {
        // Styles 0 and 1 move the text 4 pixels down; other styles keep j.
        case 0: // '\0'
            j1 += 4;
            break;

        case 1: // '\001'
            j1 += 4;
            break;
        }
        drawWrappedText(g, s, 0, i, j1, 1, 1, 20, false, l, i1);
    }

    private static void drawTextRow(Graphics g, int i, int j, int k, int l)
    {
        int j1 = j + 4;
        String s = decodeUtf8(cacheBytes[k]);
        // Text entry 5 always uses style 2, whatever l is.
        if (k == 5)
        {
            l = 2;
        }
        drawWrappedText(g, s, 0, i, j1 + 3, 1, 1, 20, false, 1, l);
    }

    private void drawSpriteRow(Graphics g, int i, int j, int k, int l)
    {
        for (int i1 = 0; i1 < 3; i1++)
        {
            // Each hitBoxes row holds three 6-byte records: x, y, flags, an unread byte, offset
            // and color.
            int j1 = k + hitBoxes[i][i1 * 6 + 0];
            int k1 = l + hitBoxes[i][i1 * 6 + 1];
            byte flags = hitBoxes[i][i1 * 6 + 2];
            byte offset = hitBoxes[i][i1 * 6 + 4];
            byte color = hitBoxes[i][i1 * 6 + 5];
            int idx = 0;
            // The index wraps over 9 enemyTypes entries. A negative sum maps to 8 instead of
            // wrapping by modulo.
            if ((idx = j + offset) < 0)
            {
                idx = 8;
            } else
            {
                idx %= 9;
            }
            if (enemyTypes[idx] == 8)
            {
                color = 5;
            }
            if (firstRun && enemyTypes[idx] == 4)
            {
                if (i1 > 0)
                {
                    idx++;
                } else
                {
                    idx--;
                }
            }
            drawTextItem(g, j1, k1, enemyTypes[idx], flags, color);
        }
    }

    private static void loadMenuImages(int i)
    {
        try
        {
            bannerImages = null;
            Anim rimg = new Anim();
            openResource(new DataInputStream("".getClass().getResourceAsStream("/menu_bg.gli")));
            rimg.load();
            openResource((DataInputStream)null);
            System.gc();
            bannerImages = new Image[rimg.count];
            for (int idx = 0; idx < rimg.count; idx++)
            {
                bannerImages[idx] = rimg.createImage(i, idx);
            }
            System.gc();
        }
        catch (Exception e1)
        {
            // Errors are only printed. bannerImages may then be null or only partly filled.
            Exception exception = e1;
            e1.printStackTrace();
        }

    }

    private void drawPageEntries(Graphics graphics, int i, int j, int k)
    {
        int l = 0;
        int k1 = 0;
        for (int i1 = 0; i1 < 4; i1++)
        {
            int j1 = hudY * 4 + i1;
            int j2 = 32 + j1;
            // j1 is the 0-based level index. Rows stop at the first index past bestLevel.
            if (j1 + 1 > bestLevel)
            {
                break;
            }
            switch (hudY)
            {
            case 0: // '\0'
                k1 = 3;
                break;

            case 1: // '\001'
                k1 = 4;
                break;

            case 2: // '\002'
                k1 = 5;
                break;
            }
            if (i1 == i && j1 + 1 <= bestLevel)
            {
                k1 = 1;
            }
            // The level-4 and level-7 lock style overrides both the per-page style and the
            // selected style 1.
            if (j1 + 1 == 4 && soundFlags < 3 || j1 + 1 == 7 && soundFlags < 6)
            {
                k1 = 2;
            }
            drawTextRow(graphics, j - 6, k + 15 * i1, j2, k1);
            // Row 12 still gets its text, but only the first 12 levels can show a tag, and only
            // when gridCells holds a non-negative value.
            if (j1 >= 12)
            {
                break;
            }
            int y = 83 + 15 * i1;
            if (gridCells[j1] >= 0)
            {
                drawActorTag(graphics, l, gridY[j1], 96, y);
            }
        }

        panels[0].update(false);
    }

    private static void handleConfirm()
    {
        int i;
        switch (i = pollMenuKey(3))
        {
        case 81952:
            // The chosen row is kept in fadeTimer, which reopens this menu on the same row. The
            // case then falls through, so confirming also closes the menu.
            fadeTimer = cursor;
            saveGame();
            if (firstRun)
            {
                deleteSave();
            }
            // fall through

        case 32768:
            if (screenState == 7)
            {
                applyMode(3);
            } else
            {
                applyMode(0);
                // Main-menu row 3 opened mode 1, so the cursor returns there.
                cursor = 3;
            }
            break;

        default:
            break;
        }
        if (hudTick == 0)
        {
            backSprite.setAnimation(1);
        }
    }

    private static void handleOptionsMenu()
    {
        int i = pollMenuKey(3);
        switch (i)
        {
        case 1040:
        case 2112:
            switch (cursor)
            {
            case 0: // '\0'
                effectsOn = !effectsOn;
                break;

            case 1: // '\001'
                musicLoaded = !musicLoaded;
                break;

            case 2: // '\002'
                // With the overlay open on screenState 7 this row is forced on. paintSoundMenu
                // draws item 78 in style 2 under the same test.
                if (screenState == 7 && isOverlayOpen())
                {
                    musicEnabled = true;
                } else
                {
                    musicEnabled = !musicEnabled;
                }
                if (!musicEnabled)
                {
                    requestSlotsShow();
                }
                break;
            }
            break;

        case 81952: // 81952
            saveGame();
            if (firstRun)
            {
                deleteSave();
            }
            // fall through

        case 32768: // 32768
            // Back restores the three toggles from bossActive, enemyActive and pauseRequested.
            // Confirm saves first, falls through, and keeps the edits.
            if (i == 32768)
            {
                musicLoaded = bossActive;
                effectsOn = enemyActive;
                musicEnabled = pauseRequested;
            }
            if (screenState == 7)
            {
                applyMode(3);
            } else
            {
                applyMode(0);
                // Main-menu row 5 opens mode 7, so the cursor returns there.
                cursor = 5;
            }
            // On close, a false effectsOn stops currentMusic and a false musicLoaded stops
            // currentSfx.
            if (!effectsOn)
            {
                stopPlayer(currentMusic);
            }
            if (!musicLoaded)
            {
                stopPlayer(currentSfx);
            }

        default:
            break;
        }
        if (hudTick == 0)
        {
            backSprite.setAnimation(1);
        }
    }

    private static void handlePageSelect()
    {
        int i = 0;
        int k = 1;
        // Page count is ceil(bestLevel / 4), capped at 3: bestLevel 9 gives 3 and bestLevel 4
        // gives 1.
        if ((i = (bestLevel - 1) / 4 + 1) > 3)
        {
            i = 3;
        }
        // Rows on the current page, at most 4: bestLevel 6 on page 1 gives 2. A zero result counts
        // as a full page.
        if ((k = bestLevel - hudY * 4) > 4 || k == 0)
        {
            k = 4;
        }
        int j;
        switch (j = pollMenuKey(k))
        {

        case 32768:
            bossPhase = 0;
            hudY = 0;
            applyMode(0);
            backSprite.setAnimation(1);
            break;

        case 81952:
            if (hudY * 4 + cursor + 1 <= bestLevel)
            {
                chosenItem = hudY * 4 + cursor;
                stageNumber = chosenItem + 1;
                // Stages 4 and 7 are refused until soundFlags reaches 3 and 6 respectively.
                // drawPageEntries draws them in style 2 under the same test.
                if (stageNumber == 4 && soundFlags < 3 || stageNumber == 7 && soundFlags < 6)
                {
                    break;
                }
                if (firstRun)
                {
                    setScreen(24);
                    break;
                }
                setScreen(10);
            }
            break;

        case 1040:
        case 2112:
            if (j == 1040)
            {
                hudY--;
            } else
            {
                hudY++;
            }
            // hudY wraps both ways over i pages. The cursor resets only when there is more than
            // one page.
            hudY = hudY >= 0 ? hudY % i : i - 1;
            if (i > 1)
            {
                cursor = 0;
            }
            break;
        }
    }

    private static void handleResumeMenu()
    {
        int i;
        switch (i = pollMenuKey(2))
        {
        case 32768:
            bossPhase = 0;
            applyMode(0);
            if (active)
            {
                // Row 6 is the main-menu row that opens this menu with active set.
                cursor = 6;
            } else
            {
                cursor = 0;
            }
            active = false;
            break;

        case 81952:
            // Row 1 can be confirmed only in bossMode, and paintMainMenu draws it in style 2
            // otherwise. The choice is kept in coinsB, which main-menu row 6 restores.
            if (bossMode || cursor != 1)
            {
                coinsB = cursor;
                saveGame();
                if (firstRun)
                {
                    deleteSave();
                }
                if (active)
                {
                    applyMode(0);
                    cursor = 6;
                } else
                {
                    chosenItem = 0;
                    stageNumber = 1;
                    stopPlayer(currentMusic);
                    setScreen(24);
                }
                active = false;
            }
            break;
        }
    }

    private static void handleTitleMenu()
    {
        dirty = false;
        int i;
        switch (i = pollMenuKey(6))
        {

        case 32768:
            startGame();
            break;

        case 81952:
            switch (cursor)
            {
            case 0: // '\0'
                startGame();
                break;

            case 1: // '\001'
                applyMode(1);
                cursor = fadeTimer;
                break;

            case 2: // '\002'
                applyMode(7);
                cursor = 0;
                break;

            case 3: // '\003'
                setLastKey(81);
                break;

            case 4: // '\004'
                setLastKey(80);
                break;

            case 5: // '\005'
                setLastKey(79);
                break;
            }
            break;
        }
    }

    private static void startGame()
    {
        cursor = 0;
        clearKeys();
        setScreen(cameraX);
        Assets.enabled = exitFlag2;
        dirty = soundOn;
        // Stages 4 and 7 always get sound 11. Otherwise the music stopped by updateScreen is
        // replayed once and pendingMenu is reset to -1.
        if (stageNumber == 4 || stageNumber == 7)
        {
            playSound(11);
        } else
        if (pendingMenu >= 0)
        {
            playSound(pendingMenu);
            pendingMenu = -1;
        }
        // Only lastAction values of 8 and above are replayed; lower values stay pending.
        if (hasPendingAction && lastAction != -1 && lastAction >= 8)
        {
            playSound(lastAction);
            lastAction = -1;
            hasPendingAction = false;
        }
    }

    /**
     * Stores screenState in cameraX, Assets.enabled in exitFlag2 and dirty in soundOn, then
     * switches to screen 7 and mode 3. startGame restores the same three values, so the two
     * methods must stay paired. Runs when key 65536 is held or when flag is true.
     */
    private static boolean resumeGame(boolean flag)
    {
        if (isKeyHeld(65536) || flag)
        {
            exitFlag2 = Assets.enabled;
            cameraX = screenState;
            setScreen(7);
            applyMode(3);
            clearKeys();
            soundOn = dirty;
            dirty = false;
            return true;
        } else
        {
            return false;
        }
    }

    private void updateSubState()
    {
        switch (bossPhase)
        {
        case 0: // '\0'
            handleMainMenu();
            break;
        }
    }

    private static void handleMainMenu()
    {
        int i;
        switch (i = pollMenuKey(9))
        {
        case 4100:
        case 8448:
            // In firstRun row 1 is skipped. pollMenuKey has already moved the cursor onto it, and
            // this moves it one more step in the same direction.
            if (firstRun && cursor == 1)
            {
                if (i == 8448)
                {
                    cursor++;
                } else
                {
                    cursor--;
                }
            }
            bossPhase = i == 8448 ? 1 : 2;
            break;

        case 81952:
            switch (cursor)
            {
            case 0: // '\0'
                if (!firstRun)
                {
                    setLastKey(82);
                    break;
                }
                applyMode(4);
                cursor = 0;
                break;

            case 5: // '\005'
                applyMode(7);
                cursor = 0;
                break;

            case 1: // '\001'
                applyMode(2);
                // Opens the page list at lastLevel: lastLevel 6 gives page 1, row 1.
                hudY = (lastLevel - 1) / 4;
                cursor = (lastLevel - 1) % 4;
                break;

            case 2: // '\002'
                cursor = 0;
                musicEnabled = true;
                setStage(13);
                inputLocked = true;
                break;

            case 3: // '\003'
                applyMode(1);
                cursor = fadeTimer;
                break;

            case 6: // '\006'
                applyMode(4);
                cursor = coinsB;
                active = true;
                break;

            case 4: // '\004'
                setScreen(30);
                break;

            case 7: // '\007'
                setScreen(14);
                clearKeys();
                break;

            case 8: // '\b'
                setLastKey(79);
                break;
            }
            break;
        }
    }

    private void paintOptions(Graphics graphics)
    {
        drawBanners(graphics);
        drawPageEntries(graphics, cursor, 66, 85);
        drawPageHeader(graphics, hudY);
        drawAnimFrame(graphics, 0, 16, cursor * 15 + 85 + 7, backSprite.currentFrame);
        chooseRandomAction();
    }

    private static void drawPageIcon(Graphics graphics, int i, int j)
    {
        int k = 0;
        switch (hudY)
        {
        case 0: // '\0'
            k = 3;
            break;

        case 1: // '\001'
            k = 4;
            break;

        case 2: // '\002'
            k = 5;
            break;
        }
        drawWrappedText(graphics, decodeUtf8(cacheBytes[24 + hudY]), 0, i, j, 1, 1, 20, true, 0, k);
    }

    private void drawPageHeader(Graphics graphics, int i)
    {
        if (bestLevel > 4)
        {
            // animPhase is wrapped to the cell count of the current page's part before use. This
            // runs only when levels span more than one page.
            animPhase %= getCellCount(30, 0 + i);
            drawAnimPart(graphics, 30, 0 + i, animPhase++, 66, 51, hudY);
        }
        drawPageIcon(graphics, 66, 57);
    }

    private void paintMainMenu(Graphics graphics)
    {
        drawBanners(graphics);
        if (!active)
        {
            drawWrappedText(graphics, decodeUtf8(cacheBytes[0]), 0, 66, 76, 1, 1, 20, false, 0, 0);
        }
        int i = 98;
        for (int j = 0; j < 2; j++)
        {
            int k;
            k = cursor != j ? 0 : 1;
            if (!bossMode && j == 1)
            {
                k = 2;
            }
            drawWrappedText(graphics, decodeUtf8(cacheBytes[buttonIds[j]]), 0, 66, i, 1, 1, 20, false, 1, k);
            i += 20;
        }

        chooseRandomAction();
        drawAnimFrame(graphics, 0, 30, cursor * 20 + 98, backSprite.currentFrame);
    }

    private void paintTitleMenu(Graphics graphics)
    {
        if (screenState == 7)
        {
            redrawStage(graphics);
            drawCenteredText(graphics, decodeUtf8(cacheBytes[6]));
        } else
        {
            drawBanners(graphics);
        }
        int i = 65;
        for (int j = 0; j < 3; j++)
        {
            int k;
            k = cursor != j ? 0 : 1;
            drawWrappedText(graphics, decodeUtf8(cacheBytes[buttonIdsB[j]]), 0, 66, i - 4, 1, 1, 20, false, 1, k);
            i += 16;
        }

        backSprite.update(false);
        drawAnimFrame(graphics, 0, 26, cursor * 16 + 65, backSprite.currentFrame);
        footerPanel.setAnimation(cursor + 5);
        footerPanel.update(false);
        anims[0].select(0);
        drawAnimFrame(graphics, 28, 66, 133, footerPanel.currentFrame);
        drawAnimFrame(graphics, 0, 66, 138, backSprite.currentFrame);
    }

    private void paintSoundMenu(Graphics graphics)
    {
        if (screenState == 7)
        {
            redrawStage(graphics);
            drawCenteredText(graphics, decodeUtf8(cacheBytes[7]));
        } else
        {
            drawBanners(graphics);
        }
        int i = 75;
        drawAnimFrame(graphics, 0, 16, cursor * 20 + 75, backSprite.currentFrame);
        for (int j = 0; j < 3; j++)
        {
            int k;
            k = cursor != j ? 0 : 1;
            if (screenState == 7 && isOverlayOpen() && buttonIdsC[j] == 78)
            {
                k = 2;
            }
            String s = "";
            switch (j)
            {
            case 0: // '\0'
                s = effectsOn ? decodeUtf8(cacheBytes[22]) : decodeUtf8(cacheBytes[23]);
                break;

            case 1: // '\001'
                s = musicLoaded ? decodeUtf8(cacheBytes[22]) : decodeUtf8(cacheBytes[23]);
                break;

            case 2: // '\002'
                s = musicEnabled ? decodeUtf8(cacheBytes[22]) : decodeUtf8(cacheBytes[23]);
                break;
            }
            drawSelectableItem(graphics, s, 97, i, 1, k, cursor == j);
            drawWrappedText(graphics, decodeUtf8(cacheBytes[buttonIdsC[j]]), 0, 27, i, 4, 1, 20, false, 1, k);
            i += 20;
        }

        chooseRandomAction();
    }

    private static void drawSelectableItem(Graphics graphics, String s, int i, int j, int k, int l, boolean flag)
    {
        drawWrappedText(graphics, s, 0, i, j, 1, 1, 20, false, k, l);
        // blinkPhase cycles 0..3 on every call, not every frame, so it advances once per item
        // drawn. The two markers sit just outside textWidth on either side of i.
        blinkPhase++;
        blinkPhase %= 4;
        if (flag)
        {
            drawAnimPart(graphics, 3, 8, 0, (i - textWidth / 2) - 9 - blinkPhase, j - 3, 0);
            drawAnimPart(graphics, 3, 7, 0, i + textWidth / 2 + 7 + blinkPhase, j - 3, 0);
        }
    }

    private static void drawProgressBar(Graphics g, int x, int y, int yBase)
    {
        // Nothing is drawn, not even the caption, while fontRenderer is null.
        if (fontRenderer != null)
        {
             int count = 16;
             int cellWidth = 6;
             int xStart = 21; 
             int frameIndex = 0;
             int currentFrame = 0;
             int animType = 0;
             int x2 = xStart;
             int currentY = 0;
             // Cells up to index filledCount are lit, inclusive. At 50 percent filledCount is 8,
             // so cells 0..8 are full; at 0 percent cell 0 is still full. cloudOffsets needs 32
             // entries, an x and a y jitter for each cell.
             int filledCount = (fillPercent * count) / 100;
             for (int i = 0; i < count; i++, x2 += cellWidth) 
             {
                  int offsetX = x2 + cloudOffsets[i * 2];
                  // Odd cells sit 7 pixels lower and use frame 1, which gives a two-row zigzag
                  // with cells 6 pixels apart.
                  if (i % 2 == 1)
                  {
                       currentY = yBase + 10 + cloudOffsets[i * 2 + 1] - 3;
                       frameIndex = 1;
                  } 
                  else
                  {
                       currentY = yBase + cloudOffsets[i * 2 + 1];
                       frameIndex = 0;
                  }
                  int color = i <= filledCount ? colorFull : colorEmpty;
                  fontRenderer.select(0);              
                  fontRenderer.draw(g, color, offsetX, currentY, frameIndex, 3);
             }
             g.setColor(0x00ff0000);
             drawWrappedText(g, decodeUtf8(cacheBytes[27]), 0, x, y, 1, 1, 20, false, 1, 0);
        }
    }

    private static void paintProgressTop(Graphics g)
    {
        drawProgressBar(g, 66, 137, 150);
    }

    private static void paintProgressBottom(Graphics g)
    {
        if (bonusMode)
        {
            drawProgressBar(g, 66, 172, 140);
            return;
        } else
        {
            drawProgressBar(g, 66, 20, 158);
            return;
        }
    }

    private static void paintSplash(Graphics graphics)
    {
        graphics.setColor(0xf99e2c);
        graphics.fillRect(0, 0, 132, 176);
        drawAnimPart(graphics, 3, 0, 0, 66, 88, 0);
        drawRoundBox(graphics, 1, -100);
        drawRoundBox(graphics, 1, 152);
        graphics.setColor(0xffe87b);
        graphics.fillRoundRect(10, 33, 116, 88, 26, 26);
        graphics.fillArc(3, 30, 22, 22, 0, 360);
        drawAnimPart(graphics, 0, 41, 0, 14, 43, 0);
    }

}
