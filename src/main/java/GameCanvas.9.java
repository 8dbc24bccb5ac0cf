import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable
{
    public static GameCanvas instance;
    protected boolean running = false;
    public static int screenState = 8;
    public static int cameraX;
    public static int tick;
    public static Player player;
    public static int levelWidth;
    public static int levelHeight;
    public static int frameCount;
    public static boolean inputLocked2;
    public static boolean paused = false;
    public static boolean soundOn;
    public static int textIndex;
    public static int coinsB;
    public static int selection;
    public static long startTime;
    public static int fadeTimer = 0;
    public static boolean loading;
    public static boolean musicEnabled = true;
    public static boolean firstRun = true;
    public static boolean needsRedraw;
    public static boolean inputLocked;
    public static boolean vibrationEnabled = true;
    public static int frameRate = 30;
    public static boolean gameOver;
    public static boolean bossMode;
    static final byte[] tileFlags = {1, 1, 1, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0, 0, 1, 1, 0, 0, 1, 0, 0,
            1, 0, 0, 0};
    static int[] tempValues = new int[3];
    static int frameIndex;
    public static Image backgroundImage = null;
    public static Image[] bannerImages = null;
    public static int bannerIndex;
    public static boolean bannerVisible;
    public static boolean redrawNeeded;
    public static boolean animating = true;
    public static int objectCount;
    public static int[] objectIds;
    public static boolean[] objectActive;
    static boolean[] objectVisible;
    public static boolean messageShown;
    public static int messageId;
    static final int[] offsets;
    public static int[] layerIds;
    public static int tileWidth;
    public static int tileHeight;
    public static Image[][] tileImages;
    public static Image[][] flippedTileImages;
    public static Sprite[] sprites;
    public static Sprite mainSprite;
    static short[] tileMap;
    static byte[][] layerData;
    static byte[][][] animationData;
    static byte[][][] frameData;
    static byte[][] collisionData;
    static byte[][] triggerData;
    public static int mapWidth;
    public static int mapHeight;
    public static int cursor;
    public static int hudTick;
    public static boolean enemyActive;
    public static boolean bossActive;
    public static boolean pauseRequested;
    public static int stageNumber;
    static int soundFlags;
    public static int difficulty;
    public static int blinkCounter;
    public static int fillPercent;
    public static boolean mapReady;
    public static int[][] entities;
    public static int[][] entityPoints;
    public static int renderMode;
    static Sprite font;
    static final int digitOffset;
    static final int letterOffset;
    static final int glyphsPerStyle;
    static int fontStyle;
    static short[] glyphBuffer;
    static int lineWidth;
    public static final int[] bounceVector;
    public static final int[][] GROUPS;
    public static final int[][] cmdTable;
    public static int creditCount;
    public static int creditTimer;
    public static int creditLimit;
    public static int creditStep;
    public static boolean creditsOn;
    public static boolean actionStarted;
    private static int[] creditsData;
    private static boolean continueMenu;
    public static boolean exitFlag;
    public static boolean muteFlag;
    public static boolean dimmed;
    public static boolean flashOn;
    public static int animStep;
    public static int[] flashColors;
    private static int flashSeed;
    static int bestLevel;
    static int lastLevel;
    public static int gridSize;
    static int[] gridCells;
    public static int[] gridX;
    public static int[] gridY;
    public static int[] gridZ;
    public static boolean gridDirty;
    public static final int recordSize;
    public static final int[][] buttonRects;
    public static int introIndex;
    public static int hoverButton;
    static boolean musicLoaded;
    static boolean effectsOn;
    public static boolean hasPendingAction;
    public static int lastAction;

    private static void drawEntityTrail(Graphics graphics, int index)
    {
        // Entities whose entityPoints entry 11 is zero draw no trail. Entry 0 counts the points,
        // stored as x, y pairs from index 13.
        if (entityPoints[index][11] == 0)
        {
            return;
        }
        int[] point = new int[3];
        switch (renderMode)
        {
            case 0:
                point[2] = entities[index][3];
                for (int i = 0; i < entityPoints[index][0]; i++)
                {
                    point[0] = entityPoints[index][13 + 2 * i];
                    point[1] = entityPoints[index][14 + 2 * i];
                    drawSprite(graphics, entities[index][5], entities[index][6], entities[index][7], point, entities[index][11]);
                }
                break;

            case 1:
                return;

            case 2:
                // Mode 2 draws every point 256 lower in z with fixed sprite arguments 9 and 0.
                point[2] = entities[index][3] - 256;
                for (int i = 0; i < entityPoints[index][0]; i++)
                {
                    point[0] = entityPoints[index][13 + 2 * i];
                    point[1] = entityPoints[index][14 + 2 * i];
                    drawSprite(graphics, entities[index][5], 9, 0, point, entities[index][11]);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Returns -1 when no slot is free. initEntity runs after the position and sprite fields are
     * set, so it can read them.
     */
    public static int spawnEntity(int[] position, int spriteId, int param)
    {
        int slot = allocateEntity(5);
        if (slot == -1)
        {
            return -1;
        }
        entities[slot][0] = 5;
        entities[slot][1] = position[0];
        entities[slot][2] = position[1];
        entities[slot][3] = position[2];
        entities[slot][4] = 0;
        entities[slot][11] = 0;
        entities[slot][5] = spriteId;
        initEntity(slot, param);
        return slot;
    }

    public static final int spawnDefaultEntity(int[] position, int param)
    {
        return spawnEntity(position, 31, param);
    }

    private static void removeEntityIfActive(int index)
    {
        if (isEntityActive(index))
        {
            removeEntity(index);
        }
    }

    /**
     * Returns -1 for characters outside the table.
     */
    private static int glyphIndex(char ch)
    {
        return "~ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789\u00a1\u00bf\u00c0\u00c1\u00c2\u00c3\u00c4\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00df%!\\'\"(),.:;?@_`|/-+* $#^"
                .indexOf(ch);
    }

    // Draws up to maxLines lines, wrapping at '|' or at the last space; returns true if the text ended above the screen
    private static boolean drawWrappedText(Graphics graphics, String text, int start, int x, int y, int anchor, int maxLines,
            int lineLength, boolean splitOnBar, int style, int palette)
    {
        fontStyle = style;
        font.setPalette(palette);
        int end = start;
        int length = text.length();
        // The line-breaking rules here must stay identical to countLines, or the line count and
        // the drawn text will disagree.
        for (int line = 0; line < maxLines; line++)
        {
            if (splitOnBar)
            {
                for (; end < length && text.charAt(end) != '|'; end++) {}
            }
            else if ((end += lineLength) < length)
            {
                for (; end > start && text.charAt(end) != ' '; end--) {}
                // A word longer than lineLength leaves end at start. The line is empty and start
                // does not advance.
                if (end > start)
                {
                    end++;
                }
            }
            else
            {
                end = length;
            }
            // 176 is the lowest y drawn. Lines are 10 pixels apart and only lines with y above 0
            // are drawn, so scrolled text is clipped at both edges.
            if (y > 176)
            {
                return false;
            }
            if (y > 0)
            {
                drawTextLine(graphics, text, start, end, x, y, anchor);
            }
            if (end == length)
            {
                if (y < 0)
                {
                    return true;
                }
                return false;
            }
            y += 10;
            if (splitOnBar)
            {
                // Skips the '|' so it begins no line.
                end++;
            }
            start = end;
        }
        if (y < 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Counts lines with the same rules as drawWrappedText, with no maxLines limit. It returns only
     * when a break lands exactly on the end of the text.
     */
    private static int countLines(String text, int start, int lineLength, boolean splitOnBar)
    {
        int end = start;
        int length = text.length();
        int lines = 0;
        while (true)
        {
            if (splitOnBar)
            {
                for (; end < length && text.charAt(end) != '|'; end++) {}
            }
            else if ((end += lineLength) < length)
            {
                for (; end > start && text.charAt(end) != ' '; end--) {}
                if (end > start)
                {
                    end++;
                }
            }
            else
            {
                end = length;
            }
            lines++;
            if (end == length)
            {
                return lines;
            }
            if (splitOnBar)
            {
                end++;
            }
            start = end;
        }
    }

    /**
     * glyphBuffer must hold at least end - start entries. lineWidth is left holding this line's
     * measured width.
     */
    private static void drawTextLine(Graphics graphics, String text, int start, int end, int x, int y, int anchor)
    {
        int drawX = x;
        int drawY = y;
        lineWidth = 0;
        for (int i = start; i < end; i++)
        {
            char ch = text.charAt(i);
            // lower-case accented letters share the upper-case glyphs
            if (ch >= '\u00e0' && ch <= '\u00ff')
            {
                ch -= 32;
            }
            int glyph;
            if (ch >= 'a' && ch <= 'z')
            {
                glyph = ch - 97 + letterOffset;
            }
            else if (ch >= 'A' && ch <= 'Z')
            {
                glyph = ch - 65 + letterOffset;
            }
            else if (ch >= '0' && ch <= '9')
            {
                glyph = ch - 48 + digitOffset;
            }
            else if (ch == '=')
            {
                glyph = 88;
            }
            else
            {
                // Characters not found in the table give -1.
                glyph = "~ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789\u00a1\u00bf\u00c0\u00c1\u00c2\u00c3\u00c4\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00df%!\\'\"(),.:;?@_`|/-+* $#^"
                        .indexOf(ch);
            }
            glyphBuffer[i - start] = (short) (glyph + fontStyle * glyphsPerStyle);
            // Each glyph advances by its width minus 1 pixel of overlap. Widths sit at even
            // indices of frameSizes. Anchor 4 skips measuring, since only anchors 8 and 1 use the
            // width.
            if (glyph >= 0 && anchor != 4)
            {
                lineWidth += font.frameSizes[glyphBuffer[i - start] * 2];
                lineWidth--;
            }
        }
        // 8: right aligned, 1: centered
        if (anchor == 8)
        {
            drawX = x - lineWidth;
        }
        else if (anchor == 1)
        {
            // Example: three glyphs 6 pixels wide measure 3 * 5 = 15, so a centered line starts at
            // x - 7.
            drawX = x - lineWidth / 2;
        }
        for (int i = start; i < end; i++)
        {
            short glyph = glyphBuffer[i - start];
            font.drawFrame(graphics, glyph, drawX, drawY, 0, 36);
            if (glyph >= 0)
            {
                drawX += font.frameSizes[glyph << 1];
                drawX--;
            }
        }
    }

    /**
     * Returns null if decoding fails, so callers must handle null.
     */
    private static String decodeUtf8(byte[] buf)
    {
        try {
            return new String(buf, "UTF-8");
        } catch (Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
    }

    private static void updateOptions()
    {
        // The first key group is checked first, so it wins when both are held.
        if (isKeyHeld(32768))
        {
            setScreen(29);
        }
        else
        {
            if (isKeyHeld(81952))
            {
                inputLocked = false;
                setScreen(6);
                cursor = 0;
                setStage(13);
                musicEnabled = true;
            }
        }

        clearKeys();
    }

    private static void updateSoundMenu()
    {
        if (isKeyHeld(32768))
        {
            musicEnabled = false;
            setStage(stageNumber);
        }
        else
        {
            if (isKeyHeld(81952))
            {
                musicEnabled = true;
                setStage(stageNumber);
            }
        }

        clearKeys();
    }

    private static void updateTitleMenu()
    {
        if(isKeyHeld(16416))
        {
            if (inputLocked)
            {
                setScreen(21);
                fillPercent = 0;
                clearState();
            }
            else
            {
                nextStage();
            }
        }

        clearKeys();
    }

    /**
     * flashColors is a script of (opcode, argument) pairs, and entry n sits at 2n and 2n + 1.
     * selectMenuItem(creditCount) therefore moves to the next pair, e.g. creditCount 3 reads
     * indices 8 and 9. selectMenuItem(-1) loads the first pair.
     */
    private static void selectMenuItem(int index)
    {
        creditCount = index + 1;
        creditTimer = flashColors[2 * creditCount + 0];
        creditLimit = flashColors[2 * creditCount + 1];
    }

    /**
     * Runs one step of the current script opcode per call. Opcode -1 ends the script. A handler
     * that stays on its step just returns without advancing creditCount.
     */
    private static int runMenuAction()
    {
        continueMenu = true;
        switch(creditTimer)
        {
            default:
                break;

            case -1:
                closeMenu();
                break;

            case 1:
                updateSlideIn();
                break;

            case 2:
                updateSelectMenu();
                break;

            case 3:
                actionSetMode();
                break;

            case 4:
                updateSecondaryMenu();
                // Opcodes 4 and 5 return before resumeGame and the final clearKeys.
                return 0;

            case 5:
                actionBack();
                return 0;

            case 6:
                actionSkipIntro();
                break;

            case 7:
                actionToggleSound();
                flashOn = true;
                break;

            case 8:
                updateAnimation();
                break;

            case 9:
                actionToggleSound();
                exitFlag = true;
                setScreen(2);
                muteFlag = false;
                break;

            case 10:
                updateChoiceMenu();
                break;

            case 11:
                updateSlideOut();
                break;
        }

        resumeGame(false);
        if (continueMenu)
        {
            clearKeys();
        }
        return 0;
    }

    /**
     * Starts script cmdTable[index] at its first pair. dimmed is sampled once here and later
     * decides whether slide-in waits for a key.
     */
    private static void openMenu(int index)
    {
        flashColors = cmdTable[index];
        setScreen(25);
        selectMenuItem(-1);
        muteFlag = true;
        paused = false;
        clearKeys();
        dimmed = isOverlayOpen();
        actionStarted = false;
        creditsOn = true;
        animating = true;
    }

    private static void closeMenu()
    {
        setScreen(2);
        muteFlag = false;
        if (stageNumber == 13)
        {
            if (flashOn)
            {
                player.waiting = false;
                player.showMarker(false, 0);
            }
            else
            {
                player.waiting = true;
            }
        }
        clearKeys();
    }

    /**
     * The first call only plays the effect. Later calls advance at once when creditsOn is set or
     * no overlay was open; otherwise they wait for a confirm key.
     */
    private static void updateSlideIn()
    {
        if (!actionStarted)
        {
            playSfx(creditLimit, true, true);
            actionStarted = true;
            return;
        }

        if(creditsOn || !dimmed)
        {
            actionStarted = false;
            selectMenuItem(creditCount);
            animating = true;
        }
        else if (isKeyHeld(16416))
        {
            continueMenu = false;
            requestSlotsShow();
            actionStarted = false;
            selectMenuItem(creditCount);
            animating = true;
        }
    }

    private static void updateSlideOut()
    {
        if (!actionStarted)
        {
            playSfx(creditLimit, false, true);
            actionStarted = true;
            return;
        }


        if (isKeyHeld(16416))
        {
            clearKeys();
            continueMenu = false;
            requestSlotsShow();
            actionStarted = false;
            selectMenuItem(creditCount);
            animating = true;
        }
    }

    private static void updateChoiceMenu()
    {
        if (!actionStarted)
        {
            playSfx(creditLimit, false, false);
            actionStarted = true;
            player.showMarker(true, player.markerRange / 2 + 1);
            return;
        }

        // Every held key in the group overwrites creditStep, and each match advances the script.
        int length = GROUPS[0].length;

        for (int i = 0; i < length; i++)
        {
            if (isKeyHeld(GROUPS[0][i]))
            {
                creditStep = GROUPS[0][i];
                requestSlotsShow();
                player.showMarker(false, 0);
                actionStarted = false;
                selectMenuItem(creditCount);
                animating = true;
            }
        }
    }

    /**
     * Shows message creditLimit until the 98304 keys are pressed. The last held key of GROUPS[1]
     * becomes creditStep; if none matches, creditStep keeps its old value.
     */
    private static void updateSecondaryMenu()
    {
        if(!actionStarted)
        {
            setMessage(true, creditLimit);
            actionStarted = true;
        }

        if (isKeyHeld(98304))
        {
            int length = GROUPS[1].length;

            for (int i = 0; i < length; i++)
            {
                if (isKeyHeld(GROUPS[1][i]))
                {
                    creditStep = GROUPS[1][i];
                }
            }

            setMessage(false, 0);
            actionStarted = false;
            selectMenuItem(creditCount);
            animating = true;
        }
    }

    /**
     * Moves the player from its start to a point 32 * creditLimit higher over creditLimit ticks,
     * e.g. creditLimit 3 rises 96 over 3 ticks. creditsData holds the target until the move ends.
     */
    private static final void updateAnimation()
    {
        if (!actionStarted)
        {
            actionStarted = true;
            creditsData = copyVector(player.position);
            creditsData[1] -= 32 * creditLimit;
            animStep = 0;
            copyInto(player.velocity, bounceVector);
        }

        int[] vector = lerpVector(player.position, creditsData, animStep, creditLimit);
        player.heading = player.updateHeading(player.velocity, player.heading);
        copyInto(player.position, vector);
        player.move();
        animStep++;
        if(animStep >= creditLimit)
        {
            actionStarted = false;
            creditsData = null;
            selectMenuItem(creditCount);
            animating = true;
            player.finishMove();
        }
    }

    private static final void actionSkipIntro()
    {
        player.jumping = true;
        player.velocity[1] = -100;
        selectMenuItem(creditCount);
    }

    private static final void actionToggleSound()
    {
        if (Assets.isSoundPlaying())
        {
            Assets.stopSound();
        }
        selectMenuItem(creditCount);
    }

    private static void updateSelectMenu()
    {
        if(paused)
        {
            paused = false;
        }

        if(!actionStarted)
        {
            actionStarted = true;
            int mode = 0;
            switch(creditLimit)
            {
                default:
                    break;

                case 0:
                    player.showMarker(true, 1);
                    break;

                case 2:
                    player.showMarker(true, 36);
                    break;
            }
        }

        // creditLimit must index a row of GROUPS here.
        int length = GROUPS[creditLimit].length;

        for(int i = 0; i < length; i++)
        {
            if(isKeyHeld(GROUPS[creditLimit][i]))
            {
                creditStep = GROUPS[creditLimit][i];
                actionStarted = false;
                player.showMarker(false, 0);
                selectMenuItem(creditCount);
                animating = true;
            }
        }

    }

    /**
     * Turns the chosen key into the next step's argument. The next pair is loaded first and then
     * its argument is replaced by mode.
     */
    private static void actionSetMode()
    {
        int mode = 0;
        switch(creditStep)
        {
            default:
                break;
            case 4:
            case 4096:
                mode = 61;
                fadeTimer = 1;
                break;
            case 8:
                mode = 60;
                fadeTimer = 0;
                break;
            case 64:
            case 2048:
                mode = 62;
                fadeTimer = 2;
                break;
        }
        selectMenuItem(creditCount);
        creditLimit = mode;
    }

    private static void actionBack()
    {
        int mode = 0;
        switch(creditStep)
        {
            default:
                break;

            case 32:
            case 16384:
            case 65536:
                mode = 66;
                clearKeys();
                break;

            // This key restarts the level and closes the menu without advancing the script.
            case 32768:
                instance.startLevel();
                closeMenu();
                player.waiting = false;
                return;
        }

        selectMenuItem(creditCount);
        creditLimit = mode;
    }

    /**
     * Several cases fall through: 2 into 25 into 26, 9 and 21 into 3 and 5, and 10 into 8 after
     * the images are dropped and the GC runs. hudVisible and inputLocked2 are reset first, so only
     * these cases turn them on.
     */
    public static void setScreen(int screen)
    {
        inputLocked2 = false;
        Assets.hudVisible = false;
        switch(screen)
        {
            default:
                break;

            case 2:
                Assets.hudVisible = true;
            case 25:
                Assets.hudVisible = true;
            case 26:
                setMessageY(-1, 3);
                break;

            case 9:
            case 21:
                inputLocked2 = true;
            case 3:
            case 5:
                setMessageY(-1, -1);
                break;

            case 6:
                paused = false;
                break;

            case 7:
                setMessageY(-1, -1);
                break;

            case 10:
                fillPercent = 0;
                cursor = 0;
                bannerImages = null;
                backgroundImage = null;
                System.gc();
            case 8:
                setMessageY(-1, -1);
                break;

            case 12:
                computeStars();
                // The best level rises only when no overlay is open, and it is saved right after.
                if (!isOverlayOpen() && bestLevel < stageNumber + 1)
                {
                    bestLevel = stageNumber + 1;
                }
                resetLevelAssets();
                saveGame();
                setMessageY(-1, -1);
                break;

            case 13:
            case 24:
                setMessageY(2, 1);
                break;

            case 14:
                blinkCounter = 0;
                difficulty = 1;
                setMessageY(0, -1);
                break;

            case 15:
                mapReady = true;
                if (needsRedraw || stageNumber != 1)
                {
                    selectMedal();
                }
                setMessageY(-1, 3);
                break;

            case 33:
                blinkCounter = 0;
                setMessageY(0, 4);
                switch (hoverButton)
                {
                    default:
                        break;

                    case 0:
                        playSound(13);
                        introIndex = 0;
                        refreshLayers(2);
                        needsRedraw = true;
                        saveGame();
                        break;

                    case 1:
                        introIndex = 5;
                        break;

                    case 2:
                        if (coinsB == 0)
                        {
                            introIndex = buttonRects.length - 2;
                        } else
                        {
                            introIndex = buttonRects.length - 1;
                        }
                        setMessageY(-1, 4);
                        break;
                }
                break;

            case 28:
            case 32:
                setMessageY(-1, -1);
                break;

            case 30:
                gameOver = true;
                saveGame();
                // On a first run the save just written is deleted again.
                if (firstRun)
                {
                    deleteSave();
                }
                setMessageY(0, 1);
                initMenu();
                break;
        }

        screenState = screen;
        // Entering any screen other than 7 or 2 discards a pending action.
        if(screenState != 7 && screenState != 2)
        {
            lastAction = -1;
            hasPendingAction = false;
        }
    }

    private static void applyMode(int mode)
    {
        switch(mode)
        {
            default:
                break;

            // Mode 1 sets the cursor and then falls through into mode 4.
            case 1:
                cursor = fadeTimer;
            case 4:
                setMessageY(0, 1);
                break;

            case 0:
                cursor = firstRun ? 0 : 1;
                playSound(11);
                setMessageY(-1, 1);
                break;

            case 2:
                setMessageY(0, 1);
                break;

            case 3:
                cursor = 0;
                setMessageY(0, 1);
                break;

            case 5:
                setMessageY(-1, -1);
                break;

            case 7:
                enemyActive = effectsOn;
                bossActive = musicLoaded;
                pauseRequested = musicEnabled;
                setMessageY(0, 1);
                break;

            case 8:
                setMessageY(2, 1);
                break;

            case 9:
                setMessageY(0, 1);
                break;
        }
        // hudTick is set only after the case has run.
        hudTick = mode;
    }

    /**
     * Opens mode 8 and remembers key for handleInput, which acts on its value.
     */
    public static void setLastKey(int key)
    {
        applyMode(8);
        flashSeed = key;
    }

    private void handleInput()
    {
        if (isKeyHeld(32768))
        {
            if (screenState == 7)
            {
                if (flashSeed == 96)
                {
                    setScreen(21);
                    fillPercent = 0;
                } else
                {
                    applyMode(3);
                }
            } else
            {
                applyMode(0);
                if (flashSeed == 79)
                {
                    cursor = 8;
                } else if (flashSeed == 82)
                {
                    cursor = 0;
                }
            }
        } else if (isKeyHeld(81952))
        {
            switch (flashSeed)
            {
                default:
                    break;

                case 79:
                    GloftTRMA.quit();
                    break;

                case 80:
                    if (cameraX == 25)
                    {
                        closeMenu();
                    }
                    setScreen(21);
                    fillPercent = 0;
                    break;

                case 81:
                case 96:
                    if (cameraX == 25)
                    {
                        closeMenu();
                    }
                    cursor = 0;
                    clearKeys();
                    setScreen(2);
                    startLevel();
                    break;

                case 82:
                    deleteSave();
                    applyMode(4);
                    cursor = 0;
                    break;
            }
        }

        clearKeys();
    }

    /**
     * Writes val big-endian into dst[off..off+3], e.g. 0x01020304 gives bytes 1, 2, 3, 4 and -1
     * gives four 0xFF bytes. The reader must use the same byte order.
     */
    private static void writeInt(byte[] dst, int off, int val)
    {
        dst[off++] = (byte)(0xff & val >> 24);
        dst[off++] = (byte)(0xff & val >> 16);
        dst[off++] = (byte)(0xff & val >> 8);
        dst[off] = (byte)(0xff & val);
    }

    /**
     * Grid defaults: cells and gridY are -1, gridX and gridZ are 0. The arrays are reallocated, so
     * gridSize must be set before this runs.
     */
    private static void resetSaveData()
    {
        bestLevel = 1;
        lastLevel = 1;
        gridCells = new int[gridSize];
        gridY = new int[gridSize];
        gridX = new int[gridSize];
        gridZ = new int[gridSize];

        for(int i = 0; i < gridSize; i++)
        {
            gridCells[i] = -1;
            gridX[i] = 0;
            gridY[i] = -1;
            gridZ[i] = 0;
        }

        soundFlags = 0;
        frameRate = 30;
        Assets.bonusUnlocked = false;
    }

    private static void syncRecordStore(boolean flag)
    {
        RecordEnumeration recordEnumeration = null;
        int j = 0;

        byte abyte1[];
        // Defaults are applied before loading. resetSaveData also allocates the grid arrays the
        // load loop writes into, and anything missing from the record keeps these values.
        if(!flag)
        {
            fadeTimer = 0;
            coinsB = 0;
            musicLoaded = true;
            effectsOn = true;
            musicEnabled = true;
            resetSaveData();
        }
        try {
            // Only the first record in store "m" is used: saving overwrites it when it exists,
            // otherwise adds it. Loading with no record keeps the defaults set above and sets
            // firstRun to true.
            RecordStore recordstore = RecordStore.openRecordStore("m", true);
            recordEnumeration = recordstore.enumerateRecords(null, null, false);
            if (flag)
            {
                // Record layout, which the read branch must follow in the same order: 9 one-byte
                // header fields, gridCells as 4-byte ints, gridX as bytes, gridY as 4-byte ints,
                // gameOver, gridZ as bytes, then bossMode. recordSize must be at least 11 + 10 *
                // gridSize, e.g. 111 bytes for gridSize 10.
                abyte1 = new byte[recordSize];
                abyte1[j++] = ((boolean)gridDirty ? (byte)1 : (byte) 0);
                abyte1[j++] = ((boolean)musicLoaded ? (byte)1 : (byte) 0);
                abyte1[j++] = ((boolean)effectsOn ? (byte)1 : (byte) 0);
                abyte1[j++] = ((boolean)musicEnabled ? (byte)1 : (byte) 0);
                // These fields keep only their low 8 bits and are read back as signed bytes, so
                // values above 127 return negative (200 comes back as -56).
                abyte1[j++] = (byte)fadeTimer;
                abyte1[j++] = (byte)coinsB;
                abyte1[j++] = (byte)bestLevel;
                abyte1[j++] = (byte)lastLevel;
                abyte1[j++] = ((boolean)needsRedraw ? (byte)1 : (byte) 0);

                int k;
                for (k = 0; k < gridSize; k++)
                {
                    writeInt(abyte1, j, gridCells[k]);
                    j += 4;
                }

                for (k = 0; k < gridSize; k++)
                {
                    abyte1[j++] = (byte)gridX[k];
                }

                for (k = 0; k < gridSize; k++)
                {
                    writeInt(abyte1, j, gridY[k]);
                    j += 4;
                }
                abyte1[j++] = ((boolean)gameOver ? (byte)1 : (byte) 0);

                for (k = 0; k < gridSize; k++)
                {
                    abyte1[j++] = (byte)gridZ[k];
                }
                abyte1[j] = ((boolean)bossMode ? (byte)1 : (byte) 0);

                if (recordEnumeration.hasNextElement())
                {
                    int recordId = recordEnumeration.nextRecordId();
                    recordstore.setRecord(recordId, abyte1, 0, recordSize);
                }
                else
                {
                    recordstore.addRecord(abyte1, 0, recordSize);
                }
            }
            else
            {
                if (recordEnumeration.hasNextElement())
                {
                    abyte1 = recordstore.getRecord(recordEnumeration.nextRecordId());

                    gridDirty = abyte1[j++] != 0;
                    musicLoaded = abyte1[j++] != 0;
                    effectsOn = abyte1[j++] != 0;
                    musicEnabled = abyte1[j++] != 0;
                    fadeTimer = abyte1[j++];
                    coinsB = abyte1[j++];
                    bestLevel = abyte1[j++];
                    lastLevel = abyte1[j++];

                    // lastLevel is capped at 12 on load whatever the record holds.
                    if(lastLevel > 12)
                    {
                        lastLevel = 12;
                    }
                    needsRedraw = abyte1[j++] != 0;
                    for(int i = 0; i < gridSize; i++)
                    {
                        gridCells[i] = readIntAt(abyte1, j);
                        j += 4;
                    }

                    for(int i = 0; i < gridSize; i++)
                    {
                        gridX[i] = abyte1[j++];
                    }
                    for(int i = 0; i < gridSize; i++)
                    {
                        gridY[i] = readIntAt(abyte1, j);
                        j += 4;
                    }

                    gameOver = abyte1[j++] != 0;
                    // soundFlags is not stored. It is rebuilt on load as the sum of all gridZ
                    // entries.
                    soundFlags = 0;
                    for(int i = 0; i < gridSize; i++)
                    {
                        gridZ[i] = abyte1[j++];
                        soundFlags += gridZ[i];
                    }

                    bossMode = abyte1[j] != 0;
                    // A record written by saveGame has gridDirty set, so firstRun is false. The
                    // empty record written by deleteSave has it cleared, so firstRun stays true.
                    if(gridDirty)
                    {
                        firstRun = false;
                    }
                    else
                    {
                        firstRun = true;
                    }
                }
                else
                {
                    firstRun = true;
                }
            }
            recordEnumeration.destroy();
            if (recordstore != null)
            {
                recordstore.closeRecordStore();
            }
        } catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    private static void saveGame()
    {
        // gridDirty is set before writing so the next load treats this as an existing game.
        gridDirty = true;
        syncRecordStore(true);
    }

    private static void loadGame() throws Exception
    {
        syncRecordStore(false);
    }

    private static void deleteSave()
    {
        try
        {
            // If the store does not exist, deleteRecordStore throws and the method returns without
            // resetting anything. Otherwise the defaults are written back at once as a fresh
            // record with gridDirty false.
            RecordStore.deleteRecordStore("m");
            resetSaveData();
            firstRun = true;
            needsRedraw = false;
            gridDirty = false;
            syncRecordStore(true);
        }
        catch (Exception exception)
        {
            return;
        }
    }
}
