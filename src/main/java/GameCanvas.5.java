import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable
{
    public static GameCanvas instance;
    protected boolean running = false;
    int frameCounter;

    public static int screenState = 8;
    public static int cameraX;
    public static GameState player;
    public static int cameraX2;
    public static int cameraY2;
    public static int coins;

    public static boolean paused = false;
    public static boolean soundOn;
    public static boolean fadeOut;
    public static int fadeLevel2;
    public static int frame;
    public static int coinsB;
    public static int scrollX;
    public static int scrollY;

    public static Sprite backSprite;
    public static Sprite focusSprite;
    public static Sprite footerPanel;
    public static Sprite[] panels = new Sprite[3];

    public static int levelId;
    public static long startTime;
    public static long elapsedMillis;

    public static int fadeTimer = 0;
    public static int[] blockY;

    public static boolean musicEnabled = true;
    public static boolean firstRun = true;
    public static boolean needsRedraw;
    public static boolean inputLocked;
    public static boolean isFirstRun = true;
    public static int frameRate = 30;

    // Two anim bitmasks per stage
    static int[] layoutSizes;
    // Bitmasks of the anims needed outside the stages
    static int[] cellBuf = new int[2];

    public static boolean gameOver;
    public static boolean bossMode;

    // Nonzero: the anim keeps its own frames instead of being converted to images
    static final byte[] flags = {
        1, 1, 1, 0, 0, 0, 0, 0, 0, 1,
        0, 0, 0, 0, 1, 1, 1, 1, 0, 0,
        0, 0, 0, 1, 1, 0, 0, 1, 0, 0,
        1, 0, 0, 0
    };
    static int idleTicks;
    public static Image logoImage = null;
    public static Image[] bannerImages = null;
    public static boolean animating = true;
    public static final int[] offsetX2 = {
        0, 0, 0
    };
    public static final int[] highOffset = {
        -30, 0, 0
    };
    public static Image[][] spriteImages;
    public static Image[][] iconSheets;
    public static Anim[] anims;
    public static Anim activeMenu;
    static byte[][] tileData;
    public static int[][] mapGrid;
    public static short[][] colData;
    public static int[] colWidths;
    public static int[] colHeights;
    public static int[][] blockGrid;
    public static int[] blockIds;
    public static int[][][] animFrames2;
    public static int[][] edgeIndex;
    public static int[][] regionData;
    public static int[][] collisionGrid;
    public static int[][][] cellData;
    public static int frameSkip;
    public static int cursor;
    public static int stageNumber;

    public static int[] cloudOffsets;
    public static boolean bonusMode;
    public static final int[] levelSizes2;
    public static int bonusA;
    public static int bonusB;
    public static int bonusC;
    public static int bonusD;
    public static int bonusE;
    static int soundIndex;
    static int scoreBonus;
    static int comboBonus;
    static int bonusBase;
    static int penalty;
    static int soundLoop;
    static int soundTrack;
    static int soundFlags;

    public static int difficulty;
    public static boolean hasSave;
    static int lastMenu;
    static int lastState;
    public static int blinkCounter;
    static DataInputStream dataStream;
    static int loadCount;
    static int baseOffset;
    static int loadBuffer;
    static int[] chunkOffsets;
    public static String playerName;
    public static int fillPercent;
    public static int pauseFlag;
    static Anim bgAnim;
    static Anim fgAnim;
    static Anim fontRenderer;
    private static final int loadFileCount = 4;
    public static byte[][] cacheBytes;
    static int bestLevel;
    static int lastLevel;

    public static int gridSize;
    static int[] gridCells;
    public static int[] gridX;
    public static int[] gridY;
    public static int[] gridZ;
    public static int hoverButton;

    private static void drawStatusIcon(Graphics g, int type)
    {
        if (screenState == 9)
        {
            if (type == 1)
            {
                if (!bonusMode)
                {
                    drawPanelFrame(g, 66, 88);
                }
                else
                {
                    drawPanelFrame(g, 66, 88);
                    drawAnimPart(g, 0, 41, 0, 66, 90, 0);
                }
            } else if (bonusMode)
            {
                drawDialogLine(g, 44+(type-2), 66, 107);
            } else
            {
                drawDialogLine(g, 44+(type-2), 66, 99);
            }
        } else if (screenState == 21)
        {
            if (bonusMode)
            {
                drawDialogLine(g, 56, 66, 99);
            } else
            {
                drawDialogLine(g, 56, 66, 99);
            }
        }
    }

    private static void drawPanelFrame(Graphics g, int x, int y)
    {
        drawAnimPart(g, 28, 5+fadeTimer, 0, x, y, 0);
    }

    /**
     * The first int is used as an x position. The circle is drawn at x-56, y2-7 with diameter 19.
     */
    private static void drawPanelBox(Graphics g, int y, int y2, boolean highlight)
    {
        drawPillBox(g, 110, y, y2+2, 0xffe87b, false);

        if (highlight)
        {
            g.fillArc(y-60-11+15, y2-11+4, 19, 19, 90, 360);
        }
    }


    private static void drawTimerRow(Graphics g, int x, int y)
    {
        String timeText;
        // Formats startTime as minutes and zero-padded seconds: 125000 gives "2 : 05".
        int scoreY = (int)(startTime / 1000L) % 60;
        if (scoreY < 10)
        {
            timeText = new StringBuffer().append(startTime / 1000L / 60L).append(" : 0").append(scoreY).toString();
        } else
        {
            timeText = new StringBuffer().append(startTime / 1000L / 60L).append(" : ").append(scoreY).toString();
        }

        if (!bonusMode)
        {
            drawPanelBox(g, x, y, true);
        }

        fontRenderer.drawFrame(g, 0, 4, y+11, 0, 36);
        drawWrappedText(g, timeText, 0, 60, y+12, 1, 1, 20, false, 1, 0);
        drawWrappedText(g, String.valueOf(soundIndex), 0, 130, y+12, 8, 1, 20, false, 1, 0);
    }

    private static void drawItemRow(Graphics g, int x, int y, int i)
    {
        if (!bonusMode)
        {
            drawPanelBox(g, x, y, true);
        }

        anims[2].setPalette(i);
        drawAnimFrame(g, 1, 8, y, panels[i].frameIndex);
        // Slot 0 shows plain items at 100 each, any other slot shows bonus items at 300, the same
        // rates as computeStars.
        drawWrappedText(g, String.valueOf((i == 0) ? player.collected : player.bonusCollected), 0, 54, y+8, 8, 1, 20, false, 1, 0);
        drawWrappedText(g, (i == 0) ? "  x 100" : "  x 300", 0, 54, y+8, 4, 1, 20, false, 1, 0);
        drawWrappedText(g, String.valueOf((i == 0) ? scoreBonus : comboBonus), 0, 130, y+8, 8, 1, 20, false, 1, 0);

        panels[i].update(false);
    }

    private static void drawLivesRow(Graphics g, int x, int y)
    {
        if (!bonusMode)
        {
            drawPanelBox(g, x, y, false);
        }

        drawWrappedText(g, decodeUtf8(cacheBytes[31]), 0, 1, y+6, 4, 1, 20, false, 1, 0);
        drawWrappedText(g, new StringBuffer().append(player.hits).append(" x -500").toString(), 0, 70, y+6, 1, 1, 20, false, 1, 0);
        drawWrappedText(g, String.valueOf(penalty), 0, 130, y+6, 8, 1, 20, false, 1, 0);
    }

    private static void drawBonusRow(Graphics g, int x, int y)
    {
        if (!bonusMode)
        {
            drawPanelBox(g, x, y, false);
        }

        drawWrappedText(g, decodeUtf8(cacheBytes[29]), 0, 1, y+6, 4, 1, 20, false, 1, 0);
        drawWrappedText(g, String.valueOf(soundLoop), 0, 130, y+6, 8, 1, 20, false, 1, 0);
    }

    private void drawResultScreen(Graphics g)
    {
        if (bonusMode)
        {
            if (bannerImages == null)
            {
                loadMenuImages(1);
            }

            drawBanners(g);
            drawWrappedText(g, decodeUtf8(cacheBytes[114]), 0, 66, 55, 1, 1, 20, false, 1, 1);
            drawWrappedText(g, new StringBuffer().append(decodeUtf8(cacheBytes[(32+stageNumber)-1])).append(" ").append(decodeUtf8(cacheBytes[19])).toString(), 0, 66, 66, 1, 1, 20, false, 1, 1);
            // All five rows use the last entry of levelSizes2 as their x.
            bonusA = levelSizes2.length - 1;
            bonusB = levelSizes2.length - 1;
            bonusC = levelSizes2.length - 1;
            bonusD = levelSizes2.length - 1;
            bonusE = levelSizes2.length - 1;
            drawTimerRow(g, levelSizes2[bonusA], 76);
            drawItemRow(g, levelSizes2[bonusB], 95, 0);
            drawItemRow(g, levelSizes2[bonusC], 111, 2);
            drawLivesRow(g, levelSizes2[bonusD], 126);
            drawBonusRow(g, levelSizes2[bonusE], 138);
        } else
        {
            g.setColor(0xf99e2c);
            g.fillRect(0, 0, 132, 176);
            bonusA = levelSizes2.length - 1;
            bonusB = levelSizes2.length - 1;
            bonusC = levelSizes2.length - 1;
            bonusD = levelSizes2.length - 1;
            bonusE = levelSizes2.length - 1;
            drawAnimPart(g, 3, 0, 0, 66, 88, 0);
            drawRoundBox(g, 1, 151);
            drawTimerRow(g, levelSizes2[bonusA], 76);
            drawItemRow(g, levelSizes2[bonusB], 94, 0);
            drawItemRow(g, levelSizes2[bonusC], 112, 2);
            drawLivesRow(g, levelSizes2[bonusD], 126);
            drawBonusRow(g, levelSizes2[bonusE], 138);
        }

        drawWrappedText(g, decodeUtf8(cacheBytes[30]), 0, 2, 164, 4, 1, 20, false, 1, 1);
        // Picks one of four texts by star count 1..4.
        drawWrappedText(g, decodeUtf8(cacheBytes[108+soundTrack-1]), 0, 130, 164, 8, 1, 20, false, 0, 5);
        drawBlinkingHint(g, 1, 12);
    }

    /**
     * Stars from collected against levelId with integer division. With levelId 50: more than 40
     * gives 4, more than 30 gives 3, more than 20 gives 2, anything else gives 1.
     */
    public static void computeStars()
    {
        if (player.collected > levelId*8/10)
        {
            soundTrack = 4;
        } else if (player.collected > levelId*6/10)
        {
            soundTrack = 3;
        } else if (player.collected > levelId*4/10)
        {
            soundTrack = 2;
        } else
        {
            soundTrack = 1;
        }

        // The per-stage best values are indexed by stageNumber-1, so stageNumber is 1-based. Each
        // one only ever rises.
        if (gridX[stageNumber-1] < soundTrack)
        {
            gridX[stageNumber-1] = soundTrack;
        }

        // Score is 10 per second, 100 per item, 300 per bonus item, plus bonusBase, minus 500 per
        // hit, never below 0. 90 s, 20 items, 2 bonus items, 3 hits and bonusBase 0 give
        // 900+2000+600-1500 = 2000.
        soundIndex = (int)(elapsedMillis / 1000L);
        soundIndex *= 10;
        scoreBonus = player.collected*100;
        comboBonus = player.bonusCollected*300;
        penalty = player.hits*-500;
        soundLoop = soundIndex+scoreBonus+comboBonus+bonusBase+penalty;

        if (soundLoop < 0)
        {
            soundLoop = 0;
        }
        if (gridCells[stageNumber-1] < soundLoop)
        {
            gridCells[stageNumber-1] = soundLoop;
        }
        if (gridY[stageNumber-1] < player.collected)
        {
            gridY[stageNumber-1] = player.collected;
        }
        if (gridZ[stageNumber-1] < player.specialCount)
        {
            gridZ[stageNumber-1] = player.specialCount;
        }

        // Sum of the best special counts over the first gridSize stages.
        soundFlags = 0;
        for (int i = 0; i < gridSize; i++)
        {
            soundFlags += gridZ[i];
        }
        // Advances at most one stage per result, and never while the overlay is open.
        if ((!isOverlayOpen()) && (bestLevel < (stageNumber+1)))
        {
            bestLevel++;
        }
    }

    private static void handleMenuInput()
    {
        if (isKeyHeld(32768))
        {
            if (hasSave)
            {
                setScreen(21);
                fillPercent = 0;
                hasSave = false;
            } else
            {
                setScreen(6);
                applyMode(0);
                cursor = 7;
                cameraY2 = 0;
            }
        } else if (isKeyHeld(8448))
        {
            // Up steps to difficulty%4+1, so 4 wraps to 1. Down steps to (difficulty+3)%4, so 1
            // goes to 0 and 0 goes to 3.
            difficulty = difficulty%4+1;
        } else if (isKeyHeld(4100))
        {
            difficulty = (difficulty+3)%4;
        }

        clearKeys();
    }

    private static void drawScrollingText(Graphics g)
    {
        clearScreen(g);
        int lineWidth = countLines(playerName, 0, 20, true);
        drawWrappedText(g, playerName, 0, 66, 176-blinkCounter, 1, lineWidth, 20, true, 0, 0);
        // Scroll speed is difficulty pixels per frame; at 0 the text stays still.
        blinkCounter += difficulty;
        // Restarts once the text has moved 10 pixels per line past the bottom edge.
        if (blinkCounter-176 >= lineWidth*10)
        {
            blinkCounter = 0;
        }

        // Painted after the text so the top and bottom 14 pixels hide it.
        g.setColor(0);
        g.fillRect(0, 0, 132, 14);
        g.fillRect(0, 162, 132, 14);
    }

    private static void drawCenteredText(Graphics g, String s)
    {
        drawWrappedText(g, s, 0, 66, 45, 1, 1, 20, false, 0, 0);
    }

    private static void setMessageY(int y1, int y2)
    {
        lastMenu = y1;
        lastState = y2;
    }

    /**
     * Soft-key icons at the left and right edges. A value of -1 hides that side.
     */
    private static void drawMessages(Graphics g)
    {
        int baseY = 0;
        switch (screenState)
        {
        case 2:
        case 3:
        case 15:
        case 25:
        case 26:
        case 33:
            baseY = 140;
            break;
        default:
            baseY = 175;
            break;
        }

        if (lastMenu != -1)
        {
            drawAnimPart(g, 3, 3+lastMenu, 0, 6, baseY-2, 0);
        }
        if (lastState != -1)
        {
            drawAnimPart(g, 3, 3+lastState, 0, 126, baseY-2, 0);
        }
    }

    private static void clearScreen(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, 132, 176);
    }

    /**
     * A missing banner triggers a reload and is skipped this frame. With no banners at all, the
     * screen is just cleared.
     */
    private static void drawBanners(Graphics g)
    {
        if (bannerImages != null)
        {
            for (int i = 0; i < bannerImages.length; i++)
            {
                if (bannerImages[i] != null)
                {
                    drawImage(g, bannerImages[i], 0, i, 20);
                } else
                {
                    loadMenuImages(1);
                }
            }
        } else
        {
            clearScreen(g);
        }
    }

    private static void clearBanners()
    {
        bannerImages = null;
    }

    private static void drawGridLines(Graphics g, int color)
    {
        g.setColor(color);
        for (int y = 0; y <= 176; y += 3)
        {
            g.drawLine(0, y, 132, y);
        }
    }

    /**
     * Shares blinkCounter with the scrolling text. In each 20-frame period the hint is hidden for
     * 10 frames and shown for 10.
     */
    private static void drawBlinkingHint(Graphics g, int frameType, int messageIndex)
    {
        blinkCounter++;
        blinkCounter %= 60;
        if (blinkCounter % 20 < 10)
        {
            return;
        }

        drawWrappedText(g, decodeUtf8(cacheBytes[messageIndex]), 0, 66, 174, 1, 1, 20, false, 1, frameType);
    }

    /**
     * Resets frameSkip when it reports true.
     */
    private static boolean tickFrameSkip()
    {
        if (frameSkip >= 4)
        {
            frameSkip = 0;
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Anims flagged in flags are kept as Anim objects. All others are turned into images in
     * spriteImages and their Anim is dropped at the end. After this call, code must read such an
     * anim from spriteImages, never from anims[index].
     */
    private static void loadAnimGfx(int index)
    {

        if (flags[index] != 0)
        {

            switch (index)
            {
            case 0:
                fontRenderer = anims[index];
                fontRenderer.mode = 3;
                break;

            case 1:
                anims[index].mode = 0;
                break;

            default:
                anims[index].mode = 1;
                break;
            }
            anims[index].cacheImages(0, -1);
            Anim.setParameter(1, 50);
            return;
        }

        if (index == 33 && stageNumber == 12)
        {
            // Stage 12 keeps two image sets for anim 33. spriteImages[33] shares the first set's
            // array instead of getting its own.
            iconSheets[0] = new Image[anims[index].imageCount];
            iconSheets[1] = new Image[anims[index].imageCount];
            spriteImages[index] = iconSheets[0];
        } else
        {
            spriteImages[index] = new Image[anims[index].imageCount];
        }

        for (int i = 0; i < anims[index].imageCount; i++)
        {
            if ((index == 32 && stageNumber == 12) || (index == 13 && stageNumber == 7))
            {
                spriteImages[index][i] = anims[index].createImage(1, i);
            } else if (index == 33 && stageNumber == 12)
            {
                iconSheets[0][i] = anims[index].createImage(0, i);
                iconSheets[1][i] = anims[index].createImage(1, i);
            } else if (index == 33)
            {
                spriteImages[index][i] = anims[index].createImage(2, i);
            } else if (index == 4 && !needsRedraw && stageNumber == 1)
            {
                // activeMenu keeps this Anim reachable after anims[4] is set to null below.
                activeMenu = anims[index];
                spriteImages[index][i] = anims[index].createImage(1, i);
            } else
            {
                spriteImages[index][i] = anims[index].createImage(0, i);
            }
        }

        anims[index] = null;
    }

    /**
     * One loading step per call. fillPercent is both the shown progress and the step to run, so
     * each branch must move it into the next branch's range.
     */
    private void runLoadStep()
    {
        try
        {
            if (fillPercent < 5)
            {
                prepareLoading();
                fillPercent = 5;
            } else if (fillPercent == 5)
            {
                openResource(new DataInputStream("".getClass().getResourceAsStream("/b1.bin")));
                fillPercent += 4;
            } else if (fillPercent == 9)
            {
                readResourceIndex();
                fillPercent += 5;
            } else if (fillPercent < 70)
            {
                int i = loadCount;
                if (isAnimInLevel(cellBuf[0], cellBuf[1], i) || (i < loadFileCount))
                {
                    new StringBuffer().append("+++++loading anim gfx ").append(i).toString();
                    // baseOffset is where the stream stands, so this skips only the gap since the
                    // last chunk read. loadAnim must consume exactly one chunk for the next skip
                    // to be right.
                    skipResource((long)(chunkOffsets[i]-baseOffset));
                    loadAnim(i);
                    // i equals loadCount here, so this is the end of chunk i.
                    baseOffset = chunkOffsets[loadCount+1];
                    loadAnimGfx(i);
                    new StringBuffer().append("loading anim gfx").append(i).toString();
                    new StringBuffer().append("------loading anim gfx ").append(i).toString();

                    System.gc();
                }
                if (i == 0)
                {
                    Anim.setParameter(3, 100);
                }

                // Spread the progress from here to 70 evenly over the anims still to visit. The
                // last visit divides by 1 and lands exactly on 70. With loadBuffer 35 and
                // fillPercent 14, the first visit adds 56/34 = 1. Integer division can add 0, but
                // loadCount still advances.
                fillPercent += (70-fillPercent)/((loadBuffer-1)-loadCount++);
            } else if (fillPercent < 75)
            {
                openResource((DataInputStream)null);
                System.gc();
                fillPercent = 75;
            } else if (fillPercent < 80)
            {
                loadAllAnims(1);
                fillPercent = 85;
            } else if (fillPercent < 90)
            {
                loadSounds();
                fillPercent = 95;
            } else if (fillPercent == 95)
            {
                Anim.setParameter(1, 50);
                Anim.setParameter(0, 20);
                fillPercent += 5;
            } else if (fillPercent >= 100)
            {
                logoImage = null;
                setScreen(13);
                fillPercent = 0;
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Type -1 does both parts, 0 reloads anims from loadFileCount on, and 1 closes the stream and
     * loads stage data.
     */
    private void loadAllAnims(int type)
    throws Exception
    {
        int i;
        if (type == -1 || type == 0)
        {
            openResource(new DataInputStream("".getClass().getResourceAsStream("/b1.bin")));
            readResourceIndex();

            for (i = loadFileCount; i < loadBuffer; i++)
            {
                if (isAnimInLevel(cellBuf[0], cellBuf[1], i))
                {
                    skipResource((long)(chunkOffsets[i] - baseOffset));
                    loadAnim(i);
                    baseOffset = chunkOffsets[i+1];
                    loadAnimGfx(i);
                }
            }
        }

        if (type == -1 || type == 1)
        {
            openResource((DataInputStream)null);
            loadStageData(1);
            anims[0].cacheImages(0, -1);
            Anim.setParameter(3, 100);
        }
    }

    static void openResource(DataInputStream dis)
    throws Exception
    {
        // Closes the previous stream and drops its offsets. Passing null only closes.
        if (dataStream != null)
        {
            chunkOffsets = null;
            dataStream.close();
        }

        dataStream = dis;
    }

    private static void readResourceIndex()
    throws Exception
    {
        baseOffset = 0;
        loadCount = 0;
        loadBuffer = readShortResource();
        // One more slot than chunks, with slot 0 fixed at 0. Offsets count from the end of this
        // index, which is why baseOffset restarts at 0.
        chunkOffsets = new int[loadBuffer+1];

        chunkOffsets[0] = 0;
        for (int i = 1; i < loadBuffer+1; i++)
        {
            chunkOffsets[i] = readIntResource();
        }
    }

    private static long skipResource(long n)
    throws Exception
    {
        return dataStream.skip(n);
    }

    static byte readByteResource()
    throws Exception
    {
        return dataStream.readByte();
    }

    static int readResourceBytes(byte[] buffer)
    throws Exception
    {
        return dataStream.read(buffer);
    }

    static short readShortResource()
    throws Exception
    {
        return dataStream.readShort();
    }

    static int readIntResource()
    throws Exception
    {
        return dataStream.readInt();
    }

    private static int getResourceSize(int index)
    {
        // Gives -1 before any index has been read. The largest valid index is loadBuffer-1.
        if (index < 0 || chunkOffsets == null)
        {
            return -1;
        }

        return chunkOffsets[index+1]-chunkOffsets[index];
    }


    private static void loadAnim(int index)
    throws Exception
    {
        anims[index] = new Anim();
        anims[index].mode = 1;
        anims[index].load();
    }

    private static void loadGameData()
    throws Exception
    {
        openResource(new DataInputStream(instance.getClass().getResourceAsStream("/mrs.bin")));
        readResourceIndex();

        // Chunk 0 holds an int count and that many stage masks, then two masks for outside the
        // stages, then a short string count. Each string follows as a short length and its bytes.
        skipResource((long)(chunkOffsets[0] - baseOffset));
        layoutSizes = new int[readIntResource()];
        for (int i = 0; i < layoutSizes.length; i++)
        {
            layoutSizes[i] = readIntResource();
        }

        cellBuf[0] = readIntResource();
        cellBuf[1] = readIntResource();
        cacheBytes = new byte[readShortResource()][];
        int j = 0;
        for (int i = 0; i < cacheBytes.length; i++)
        {
            j = readShortResource();
            cacheBytes[i] = new byte[j];
            readResourceBytes(cacheBytes[i]);
        }

        openResource((DataInputStream)null);

        String appVersion = ((MIDlet) GloftTRMA.instance).getAppProperty("MIDlet-Version");
        playerName = decodeUtf8(cacheBytes[112]);

        // Put the MIDlet version in place of the version field of the text
        int build = playerName.indexOf("|VER");
        int nextCut = playerName.indexOf('|', build+1);
        playerName = new StringBuffer().append(playerName.substring(0, build+2)).append(appVersion).append(playerName.substring(nextCut)).toString();
        // Only the spliced copy in playerName is kept.
        cacheBytes[112] = null;
    }

    private static void initResources()
    throws Exception
    {
        loadGameData();
        logoImage = loadImageResource("/logo.gli");
        cloudOffsets = new int[32];

        for (int i = 0; i < 32; i++)
        {
            cloudOffsets[i] = randomModulo(1);
        }

        setScreen(5);
        allocateSlots(30);
    }

    /**
     * Keeps anims below loadFileCount and drops the rest. Anims 0, 1 and 2 must still exist here
     * since their images are rebuilt.
     */
    private static void unloadAnims()
    {
        Anim.sharedData = null;
        Anim.sharedTable = null;

        Anim.setParameter(1, 0);
        Anim.setParameter(2, 0);
        Anim.setParameter(0, 0);
        anims[1].cacheImages(0, -1);
        anims[2].cacheImages(0, -1);
        Anim.setParameter(3, 0);
        anims[0].cacheImages(0, -1);
        Anim.setParameter(3, 40);
        Anim.setParameter(1, 50);
        Anim.setParameter(0, 20);

        for (int i = loadFileCount; i < 34; i++)
        {
            anims[i] = null;
            spriteImages[i] = null;
        }

        iconSheets[0] = null;
        iconSheets[1] = null;
        bgAnim = null;
        fgAnim = null;
        System.gc();
    }

    private static void unloadTiles()
    {
        mapGrid = (int[][])null;
        colData = (short[][])null;
        colWidths = null;
        colHeights = null;
        blockGrid = (int[][])null;
        blockIds = null;
        animFrames2 = (int[][][])null;
        edgeIndex = (int[][])null;
        regionData = (int[][])null;
        cellData = (int[][][])null;
        collisionGrid = (int[][])null;
        System.gc();
    }

    /**
     * Anims go first, then level data and tiles.
     */
    private static void resetLevelAssets()
    {
        unloadAnims();
        Anim.setParameter(3, 0);
        anims[0].cacheImages(0, -1);
        Anim.setParameter(3, 100);
        releaseLevelData();
        unloadTiles();
        System.gc();
    }

    // One bit per anim; indices from 31 on are taken from the second mask
    private static boolean isAnimInLevel(int p0, int p1, int index)
    {
        boolean ret = false;
        if (index < 31)
        {
            if ((p0 & (1 << index)) != 0)
            {
                ret = true;
            }
        } else if ((p1 & (1 << (index-31))) != 0)
        {
            ret = true;
        }
        return ret;
    }

    private void updateLoading()
    {
        try
        {
            if (fillPercent == 0)
            {
                if (bonusMode)
                {
                    clearState();
                    System.gc();
                    if (bannerImages == null)
                    {
                        loadMenuImages(1);
                    }
                }
                fillPercent = 5;
                return;
            }
            else if (fillPercent == 5)
            {
                // bestLevel and lastLevel are not touched while the overlay is open. lastLevel
                // only records stages up to 12.
                if (!isOverlayOpen())
                {
                    if (bestLevel < stageNumber)
                    {
                        bestLevel = stageNumber;
                    }
                    if (stageNumber <= 12)
                    {
                        lastLevel = stageNumber;
                    }
                }

                // Saved before the level state is cleared, so the values just set are the ones
                // stored.
                saveGame();
                clearLevelState();
                loadStageData(2);
                fillPercent += 5;
                return;
            }
            else if (fillPercent == 10)
            {
                if (bonusMode)
                {
                    clearBanners();
                }

                System.gc();
                openResource(new DataInputStream("".getClass().getResourceAsStream("/b1.bin")));
                fillPercent += 1;
                return;
            }
            else if (fillPercent == 11)
            {
                readResourceIndex();
                unloadAnims();
                System.gc();
                fillPercent += 2;
                return;
            }
            else if (fillPercent < 74)
            {
                int animIndex = loadCount + loadFileCount;

                System.gc();
                // Two masks per stage, so stage n uses entries 2n-2 and 2n-1.
                if (isAnimInLevel(layoutSizes[(stageNumber-1)*2], layoutSizes[(stageNumber-1)*2+1], animIndex))
                {
                    new StringBuffer().append("+++++loading anim gfx ").append(animIndex).toString();
                    skipResource((long)(chunkOffsets[animIndex]-baseOffset));
                    loadAnim(animIndex);
                    baseOffset = chunkOffsets[animIndex+1];
                    loadAnimGfx(animIndex);
                    new StringBuffer().append("loading anim gfx").append(animIndex).toString();
                    new StringBuffer().append("-------loading anim gfx ").append(animIndex).toString();
                }

                // Same spreading as the first load, but up to 74, counting only anims from
                // loadFileCount on. The divisor reaches 1 at the last chunk, animIndex =
                // loadBuffer-1, so that visit lands on 74.
                fillPercent += (74-fillPercent)/((loadBuffer - loadFileCount)-loadCount++);
                return;
            }
            else if (fillPercent < 75)
            {
                openResource((DataInputStream)null);
                fillPercent = 80;
                return;
            }
            else if (fillPercent == 80)
            {
                pauseFlag = 0;
                initMap();
                System.gc();
                fillPercent += 5;
                return;
            }
            else if (fillPercent >= 90)
            {
                if (fillPercent == 90)
                {
                    runStageStep(stageNumber);
                    System.gc();
                    fillPercent += 6;
                    return;
                } else if (fillPercent == 96)
                {
                    player = new GameState();
                    System.gc();
                    fillPercent += 4;
                    return;
                } else if (fillPercent == 100)
                {
                    Anim.setParameter(1, 50);
                    Anim.setParameter(0, 20);
                    clearKeys();

                    scrollX = 0;
                    scrollY = 0;
                    setFollowTarget((Sprite)null, 0);
                    startLevel();

                    if (!needsRedraw && stageNumber == 1)
                    {
                        hoverButton = 0;
                        setScreen(33);
                    } else if (stageNumber == 12)
                    {
                        hoverButton = 1;
                        setScreen(33);
                    } else if (stageNumber == 14)
                    {
                        hoverButton = 2;
                        setScreen(33);
                        GameState.enabled = false;
                    }

                    firstRun = false;
                    focusSprite.active = false;
                }
                return;
            }
            else
            {
                System.gc();
                fillPercent++;
                return;
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Stages 1 to 3 play 10 and stage 4 plays 11. Stages 5, 6 and 8 play 9, stage 7 plays 11, and
     * 9 to 12 play 12. With the overlay open, 10 is played after that.
     */
    private static void selectMedal()
    {
        if (stageNumber <= 4)
        {
            if (stageNumber == 4)
            {
                playSound(11);
            }
            else
            {
                playSound(10);
            }
        }
        else if (stageNumber <= 8)
        {
            if (stageNumber == 7)
            {
                playSound(11);
            }
            else
            {
                playSound(9);
            }
        }
        else if (stageNumber <= 12)
        {
            playSound(12);
        }

        if (isOverlayOpen())
        {
            playSound(10);
        }
    }

}
