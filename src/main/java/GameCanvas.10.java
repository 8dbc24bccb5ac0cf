import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas for the whole game. Nearly all state is static and shared between screens. Drawing
 * assumes a 132x176 screen, so most coordinates centre on (66, 88).
 */
public final class GameCanvas extends Canvas implements Runnable {

    public static GameCanvas instance;
    protected boolean running = false;
    public static Random random = null;
    public static int screenState = 8;
    public static int cameraY;
    public static GameState player;
    public static int cameraX2;
    public static int cameraY2;
    public static boolean paused = false;
    public static boolean fadeOut;
    public static int coinsB;
    public static int scrollX;
    public static int scrollY;
    public static Sprite hero;
    public static Sprite backSprite;
    public static Sprite focusSprite;
    public static Sprite footerPanel;
    public static Sprite[] panels = new Sprite[3];
    public static long startTime;
    public static int fadeTimer = 0;
    public static boolean firstRun = true;
    public static boolean inputLocked;
    public static boolean bossMode;
    public static Image[] bannerImages = null;
    public static boolean animating = true;
    static int[] startPos = new int[3];
    static int[] endPos = new int[3];
    public static final int[] offsetX2 = new int[] { 0, 0, 0 };
    public static final int[] noOffset = new int[] { 0, 0, 0 };
    public static final int[] mediumOffset = new int[] { 0, 50, 50 };
    public static final int[] highOffset = new int[] { -30, 0, 0 };
    static int[] slotTimers;
    static int[] collisionRects;
    public static Image[][] spriteImages;
    public static Anim activeMenu;
    static byte[][] tileData;
    public static int offsetY;
    public static int[][] mapGrid;
    public static int[] colors;
    public static short[][] colData;
    public static int[] colWidths;
    public static int[] colHeights;
    public static int[][] blockGrid;
    public static int[] blockIds;
    public static int[][][] animFrames2;
    public static int[][] edgeIndex;
    public static int[][] regionData;
    public static int cursor;
    public static int stageNumber;
    static int soundFlags;
    public static boolean hasSave;
    public static int blinkCounter;
    static int loadBuffer;
    static int[] chunkOffsets;
    static Anim bgAnim;
    static Anim fgAnim;
    public static byte[][] cacheBytes;
    static int bestLevel;
    public static int gridSize;
    public static Image[] images;
    static int menuIndex;
    static String[] appProperties;
    static String[] labelsB;
    private static Sprite currentTrack;
    private static int savedMenuItem;
    private static final String[] musicFiles;
    private static int countdown;
    public static boolean musicPlaying;
    public static int musicVolume;
    /**
     * Each row is a key sequence that checkCheatCode compares against keyBuffer. The row index
     * picks which option is changed.
     */
    public static final int[][] musicTable;
    public static boolean introDone2;
    public static boolean outroDone;
    public static boolean hasSave2;
    public static boolean hasOptions;
    public static boolean hasScores;
    public static boolean hasHelp;
    public static boolean hasCredits;
    /**
     * Holds at most four keys. recordKey wraps keyCount back to 0 before it writes a fifth.
     */
    public static int[] keyBuffer;
    public static int keyCount;
    public static boolean inCheatInput;
    /**
     * Passed to Assets.hsvToRgb by drawFps. Its first entry advances each frame and the RGB result
     * lands in keyMasks.
     */
    public static int[] keyCodes;
    public static int[] keyMasks;
    public static long frameTotal;
    public static long frameStart;
    public static long frameDelta;
    public static int frameCount;
    public static int avgFps;
    public static int frameMs;
    /**
     * Per intro step: [0], [1] are the point the camera centres on; [2], [3] are dialog lines for
     * the top and bottom bars (negative for none); [4], [5] are the bar heights.
     */
    public static final int[][] buttonRects;
    public static int introIndex;
    public static int hoverButton;
    static boolean musicLoaded;
    static boolean effectsOn;
    /**
     * Slots below 8 hold AMR clips and slots 8 and up hold MIDI tracks. The array is sized from
     * midiBase in loadSounds.
     */
    static Player[] players;
    static int currentSfx;
    static int currentMusic;
    static int playerFlags;
    static final String[] midiNames;
    static final int[] midiBase;
    private static byte[][] saveBytes;
    public static boolean hasPendingAction;
    public static int lastAction;
    public static byte[] saveRaw;

    private static void loadImage(int i) {
        // A slot that is already loaded is never reloaded. Only loadImageWindow and releaseMenu
        // clear slots.
        if (images[i] == null) {
            // Entry 3 is optional. Without an app property of at least two characters its image is
            // never loaded.
            if (i == 3 && (appProperties[3] == null || appProperties[3].length() < 2)) {
                return;
            }

            try {
                images[i] = Image.createImage(musicFiles[i]);
            } catch (Exception exception) {
                exception.printStackTrace();
            }

        }
    }

    // Keeps the given image and its two neighbours loaded, drops the other two.
    private static void loadImageWindow(int i) {
        // Only three of the five images stay loaded. For i = 0 this drops 2 and 3 and keeps 0, 1
        // and 4.
        images[(i + 2) % 5] = null;
        images[(i + 3) % 5] = null;
        loadImage(i);
        loadImage((i + 1) % 5);
        // Adding 5 keeps the index non-negative when i is 0.
        loadImage((i - 1 + 5) % 5);
    }

    private static void initMenu() {
        images = null;
        bannerImages = null;
        System.gc();
        images = new Image[5];
        labelsB = new String[5];
        appProperties = new String[5];

        for (int i = 0; i < 5; i++) {
            appProperties[i] = (((MIDlet) GloftTRMA.instance).getAppProperty(GameCanvas.decodeUtf8(cacheBytes[86 + i])));
            labelsB[i] = GameCanvas.decodeUtf8(cacheBytes[91 + i]);
        }

        currentTrack = new Sprite();
        currentTrack.spriteId = 30;
        currentTrack.setAnimation(3);
        menuIndex = 0;
    }

    private static void releaseMenu() {
        images = null;
        appProperties = null;
        labelsB = null;
        currentTrack = null;
        System.gc();
    }

    // Vertical gradient mirrored around the middle of the screen.
    private static void drawGradient(Graphics graphics, boolean flag, boolean flag1, boolean flag2) {
        int i = 0;
        int j = 0;
        int k = 0;

        // Each step paints one row above and one below the middle, so 89 steps cover rows 0 to
        // 176. A channel goes from 255 at the centre to 34 at the edges, for example 145 at l =
        // 44. Red is halved, giving 127 to 17.
        for (int l = 0; l <= 88; l++) {
            if (flag) {
                i = (255 - 221 * l / 88) / 2;
            }

            if (flag1) {
                j = 255 - 221 * l / 88;
            }

            if (flag2) {
                k = 255 - 221 * l / 88;
            }

            graphics.setColor(i, j, k);
            graphics.drawLine(0, 88 - l, 132, 88 - l);
            graphics.drawLine(0, 88 + l, 132, 88 + l);
        }

    }

    private static void drawMenu(Graphics graphics) {
        GameCanvas.drawGradient(graphics, menuIndex == 3, false, true);
        GameCanvas.loadImage(menuIndex);
        // Entries 0 to 2 are centred (anchor 3 = HCENTER | VCENTER). Entries 3 and 4 are centred
        // horizontally by width and placed at the top.
        if (menuIndex >= 0 && menuIndex < 3) {
            GameCanvas.drawImage(graphics, images[menuIndex], 66, 88, 3);
        } else {
            GameCanvas.drawImage(graphics, images[menuIndex], (132 - images[menuIndex].getWidth()) / 2, 0, 0);
        }

        if (menuIndex < 3) {
            int i = countLines(labelsB[menuIndex], 0, 0, true);

            // Every two lines of label raise the text by 14 pixels, so longer labels still fit
            // above the bottom edge.
            drawWrappedText(graphics, labelsB[menuIndex], 0, 66, 176 - i / 2 * 14, 1, i, 20, true, 1, 1);
        } else {
            GameCanvas.drawDialogLine(graphics, 91 + menuIndex, 66, 102);
        }

        GameCanvas.drawHint(graphics);
        currentTrack.update(false);
        GameCanvas.drawAnimFrame(graphics, 30, 66, 88, currentTrack.currentFrame);
    }

    private static void updateMenu() {
        // The frame timer is kept across setAnimation so that changing direction does not restart
        // the animation's timing.
        savedMenuItem = currentTrack.frameTimer;
        if (GameCanvas.isKeyHeld(1040)) {
            menuIndex--;
            // Entry 3 is skipped while it has no link. Going up from 4 lands on 2, and going down
            // from 2 lands on 4. Indices wrap within 0 to 4.
            if (menuIndex == 3 && (appProperties[menuIndex] == null || appProperties[menuIndex].length() < 2)) {
                menuIndex--;
            }

            if (menuIndex < 0) {
                menuIndex = 4;
            }

            currentTrack.setAnimation(4);
            currentTrack.frameTimer = savedMenuItem;
        } else if (GameCanvas.isKeyHeld(2112)) {
            menuIndex++;
            if (menuIndex == 3 && (appProperties[menuIndex] == null || appProperties[menuIndex].length() < 2)) {
                menuIndex++;
            }

            if (menuIndex > 4) {
                menuIndex = 0;
            }

            currentTrack.setAnimation(5);
            currentTrack.frameTimer = savedMenuItem;
        } else if (GameCanvas.isKeyHeld(81952)) {
            // The link is opened only when it is longer than two characters. The app is then
            // destroyed, and an exception thrown by either call is only printed.
            if (appProperties[menuIndex] != null && appProperties[menuIndex].length() > 2) {
                try {
                    ((MIDlet) GloftTRMA.instance).platformRequest(appProperties[menuIndex]);
                    GloftTRMA.instance.destroyApp(false);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        } else if (GameCanvas.isKeyHeld(32768)) {
            releaseMenu();
            GameCanvas.loadMenuImages(1);
            setScreen(6);
            GameCanvas.applyMode(0);
            cursor = 4;
        } else {
            // With no key held, the current entry and its neighbours are kept loaded so scrolling
            // shows them at once.
            GameCanvas.loadImageWindow(menuIndex);
            currentTrack.setAnimation(3);
            currentTrack.frameTimer = savedMenuItem;
        }

        // Keys are consumed every tick, so a held key acts once per press.
        GameCanvas.clearKeys();
    }

    private static void drawPulse(Graphics graphics) {
        // Counts 0 to 19, so the part is visible in 10 of every 20 frames. drawHint advances the
        // same counter.
        blinkCounter++;
        blinkCounter %= 20;
        if (blinkCounter >= 10) {
            drawAnimPart(graphics, 30, 6, 0, 116, 108, 0);
        }
    }

    // Blinking prompt, shown only when the current entry has a link.
    private static void drawHint(Graphics graphics) {
        if (appProperties[menuIndex] != null && !appProperties[menuIndex].equals("")) {
            blinkCounter++;
            blinkCounter %= 20;
            if (blinkCounter >= 10) {
                GameCanvas.setMessageY(0, 1);
                graphics.setColor(16711680);
                if (menuIndex < 3) {
                    int i = countLines(decodeUtf8(cacheBytes[84]), 0, 0, true);

                    // Red box behind the prompt, centred on the image, with the text raised by 14
                    // pixels for every two extra lines.
                    graphics.fillRect(16, 75, 100, 24);
                    drawWrappedText(graphics, decodeUtf8(cacheBytes[84]), 0, 66, 88 - (i - 1) / 2 * 14 - 2, 1, i, 20, true, 1, 0);
                } else {
                    graphics.fillRect(22, 113, 90, 15);
                    drawWrappedText(graphics, decodeUtf8(cacheBytes[85]), 0, 66, 125, 1, 1, 20, true, 1, 0);
                }

            }
        } else {
            GameCanvas.setMessageY(0, -1);
        }
    }

    public static void pauseGame() {
        paused = true;
        GameCanvas.clearFollow();
        player.setAction(0, 45);
        // tickCountdown ends the pause after 100 ticks, stops clip 8 and moves to stage 14.
        countdown = 0;
        GameCanvas.playSound(8);
        GameCanvas.setScreen(32);
    }

    private static void tickCountdown() {
        countdown++;
        if (countdown >= 100) {
            paused = false;
            stopPlayer(8);
            GameCanvas.setStage(14);
        }
    }

    private static void drawOverlay(Graphics graphics) {
        if (musicPlaying) {
            GameCanvas.drawSelectedUnit(graphics);
        }
    }

    private static void drawSelectedUnit(Graphics graphics) {
        if (Assets.units[musicVolume].activeState == 0) {
            return;
        }

        if (Assets.units[musicVolume].attributes[10] == 1) {
            return;
        }

        GameCanvas.drawWrappedText(graphics, GameCanvas.decodeUtf8(cacheBytes[113]), 0, Assets.units[musicVolume].position[0], Assets.units[musicVolume].position[1] - 5, 4, 1, 20, false, 1, 0);
        Assets.units[musicVolume].drawAt(graphics, Assets.units[musicVolume].position);
    }

    private static void resetInputState() {
        keyCount = 0;
        inCheatInput = false;
        introDone2 = false;
        outroDone = false;
        hasSave2 = false;
        hasOptions = false;
        hasScores = false;
        hasHelp = false;
        hasCredits = false;
    }

    private static void recordKey(int i) {
        // Wrapping before the write means a fifth key overwrites slot 0 and resets the count to 1.
        // A code can therefore be at most four keys long.
        keyCount %= 4;
        keyBuffer[keyCount] = i;
        keyCount++;
    }

    private static boolean sequenceEquals(int[] is, int[] expected) {
        int i = expected.length;

        // The sequence matches only when exactly as many keys were entered as the code has.
        if (keyCount != i) {
            return false;
        }

        for (int index = 0; index < keyCount; index++) {
            if (is[index] != expected[index]) {
                return false;
            }
        }

        return true;
    }

    // Compares the entered key sequence with the known codes and toggles the matching option.
    private static void checkCheatCode() {
        int i = -1;
        int codeCount = musicTable.length;

        // The first matching row wins. No match leaves every option unchanged.
        for (int index = 0; index < codeCount; index++) {
            if (sequenceEquals(keyBuffer, musicTable[index])) {
                i = index;
                break;
            }
        }

        if (i == -1) {
            return;
        }
        switch (i) {
        case 0:
            introDone2 = !introDone2;
            break;
        case 1:
            // Unlocks up to the last level. Unlike the other codes, this one and case 5 only set
            // values and never toggle.
            bestLevel = gridSize - 1;
            soundFlags = 6;
            firstRun = false;
            break;
        case 2:
            hasSave2 = !hasSave2;
            break;
        case 3:
            hasOptions = !hasOptions;
            break;
        case 4:
            hasCredits = !hasCredits;
            break;
        case 5:
            hasScores = true;
            break;
        case 6:
            hasHelp = !hasHelp;
            break;
        }
    }

    // Key 262144 starts a code, key 1 ends it; keys in between are recorded.
    private static void handleCheatInput(int i) {
        // The start key clears any partial entry, even one in progress.
        if (i == 262144) {
            keyCount = 0;
            inCheatInput = true;
        } else if (inCheatInput && i == 1) {
            checkCheatCode();
            keyCount = 0;
            inCheatInput = false;
        } else if (inCheatInput) {
            recordKey(i);
        }
    }

    private void drawDebugInfo(Graphics graphics) {
        if (hasSave2) {
            graphics.setColor(0);
            drawOutlinedText(graphics, new StringBuffer().append("FPS: ").append(GameCanvas.frameMs).append("     Avg FPS: ").append(GameCanvas.avgFps).toString(), 10, 50, 0);
            // Memory is shown in KiB, with used = total - free.
            long total = Runtime.getRuntime().totalMemory() / 1024L;
            long free = Runtime.getRuntime().freeMemory() / 1024L;

            drawOutlinedText(graphics, new StringBuffer().append("U:").append(total - free).append("  T:").append(total).append("  F:").append(free).toString(), 10, 25, 0);
        }
        if (hasOptions) {
            GameCanvas.drawFps(graphics);
        }
    }

    private static void drawOutlinedText(Graphics graphics, String text, int x, int y, int anchor) {
        final int originalColor = graphics.getColor();

        // The text is drawn first in white at the eight one-pixel offsets to form an outline. The
        // caller's colour is then restored for the final pass on top.
        graphics.setColor(0xFFFFFF);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x - 1, y - 1, anchor);
        graphics.drawString(text, x + 1, y - 1, anchor);
        graphics.drawString(text, x - 1, y + 1, anchor);
        graphics.drawString(text, x + 1, y + 1, anchor);
        graphics.setColor(originalColor);
        graphics.drawString(text, x, y, anchor);
    }

    // Draws the average FPS in a colour that cycles each frame.
    private static void drawFps(Graphics graphics) {
        Assets.hsvToRgb(keyCodes, keyMasks);
        graphics.setColor(keyMasks[0], keyMasks[1], keyMasks[2]);
        graphics.drawString(new StringBuffer().append("").append(GameCanvas.avgFps).toString(), 66, 0, 20);
        // 65536 / 1310 is about 50, so the colour goes round once about every 50 frames.
        keyCodes[0] += 1310;
        keyCodes[0] %= 65536;
    }

    private static void resetFrameTimer() {
        GameCanvas.frameStart = System.currentTimeMillis();
    }

    // Waits until the frame has taken at least i ms, then updates the FPS counters.
    private static void limitFrameRate(int i) {
        try {
            while ((GameCanvas.frameDelta = System.currentTimeMillis() - GameCanvas.frameStart) < i) {
                // If the clock steps backwards the start is reset, so the wait cannot run on for
                // the size of the jump.
                if (GameCanvas.frameDelta < 0L) {
                    GameCanvas.frameDelta = 0L;
                    GameCanvas.frameStart = System.currentTimeMillis();
                }

                if (hasCredits) {
                    // In this mode the wait is skipped. The delta is clamped to at least 1 so that
                    // the division below cannot be by zero.
                    GameCanvas.frameDelta = GameCanvas.frameDelta <= 0L ? 1L : GameCanvas.frameDelta;
                    break;
                }

                Thread.sleep(1L);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        // Frames per second for this frame, for example 1000 / 50 ms = 20.
        GameCanvas.frameMs = 1000 / (int) GameCanvas.frameDelta;
        GameCanvas.frameCount++;
        GameCanvas.frameTotal = (GameCanvas.frameTotal + GameCanvas.frameDelta);
        if (GameCanvas.frameCount >= 5) {
            // Average over five frames, for example 5000 / 250 ms total = 20.
            GameCanvas.avgFps = (int) (5000L / GameCanvas.frameTotal);
            GameCanvas.frameCount = 0;
            GameCanvas.frameTotal = 0L;
        }
    }

    private static void updateIntro() {
        blinkCounter++;
        // Subtracting half the screen (66, 88) centres the view on the step's point.
        GameCanvas.scrollX = buttonRects[introIndex][0] - 66;
        GameCanvas.scrollY = buttonRects[introIndex][1] - 88;
        GameCanvas.updateScrollRect();
        // A step advances on the key or by itself after 45 ticks.
        if (GameCanvas.isKeyHeld(114720) || blinkCounter > 45) {
            blinkCounter = 0;
            switch (hoverButton) {
            case 0:
                introIndex++;
                if (!(introIndex < 5) || GameCanvas.isKeyHeld(32768)) {
                    // Leaving the intro, either after step 5 or on skip, keeps this menu's images
                    // in slot 4 and then drops the menu and slot 33.
                    for (int i = 0; i < activeMenu.imageCount; i++) {
                        GameCanvas.spriteImages[4][i] = null;
                        GameCanvas.spriteImages[4][i] = activeMenu.getImage(0, i);
                    }

                    activeMenu = null;
                    GameCanvas.spriteImages[33] = null;
                    GameCanvas.refreshLayers(0);
                    setScreen(15);
                } else if (introIndex == 4) {
                    setMessageY(0, 1);
                }
                break;
            case 1:
                setScreen(15);
                break;
            case 2:
                hasSave = true;
                // bossMode makes sure the save happens only once, however many ticks stay on this
                // case.
                if (!bossMode) {
                    bossMode = true;
                    GameCanvas.saveGame();
                }

                if (GameCanvas.isKeyHeld(81952)) {
                    GameCanvas.setScreen(14);
                }
            }
        }

        GameCanvas.clearKeys();
    }

    private static void drawIntroScene(Graphics graphics) {
        graphics.setClip(0, 0, 132, 176);
        graphics.setColor(0);
        if (introIndex == 5) {
            graphics.fillRect(0, 0, 132, 176);
        } else {
            // Black letterbox bars. The bottom one is 6 pixels taller than its stored height. Step
            // 5 blacks out the whole screen.
            graphics.fillRect(0, 0, 132, buttonRects[introIndex][4]);
            graphics.fillRect(0, 176 - buttonRects[introIndex][5] - 6, 132, buttonRects[introIndex][5] + 6);
        }

        if (buttonRects[introIndex][2] >= 0) {
            GameCanvas.drawDialogLine(graphics, buttonRects[introIndex][2], 66, buttonRects[introIndex][4] / 2);
        }

        if (buttonRects[introIndex][3] >= 0) {
            GameCanvas.drawDialogLine(graphics, buttonRects[introIndex][3], 66, 176 - buttonRects[introIndex][5] / 2 - 4);
        }

        if (introIndex > 5) {
            graphics.fillRect(113, 59, 34, 80);
        }
    }

    public static void drawImage(Graphics graphics, Image image, int x, int y, int anchor) {
        graphics.drawImage(image, x, y, anchor);
    }

    private static void drawImageRegion(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
        graphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
    }

    private static Image loadImageResource(String string) {
        Image image = null;

        try {
            Anim anim = new Anim();

            GameCanvas.openResource(new DataInputStream(string.getClass().getResourceAsStream(string)));
            anim.load();
            // Closes the resource again before the images are read. Any failure is printed and
            // null is returned.
            GameCanvas.openResource(null);
            System.gc();
            image = anim.getImage(0, 0);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return image;
    }

    private static void chooseRandomAction() {
        if (backSprite.animationEnded) {
            int i;

            // Random.nextInt() can be negative, so the remainder is -1, 0 or 1. Both -1 and 0
            // choose animation 1.
            if ((i = GameCanvas.random.nextInt() % 2) < 1) {
                backSprite.setAnimation(1);
            } else if (i < 2) {
                backSprite.setAnimation(56);
            } else {
                backSprite.setAnimation(61);
            }
        } else {
            backSprite.update(false);
        }
    }

    // Reads /sound.bin and splits it into the separate AMR clips.
    private static void loadSounds() throws Exception {
        // Seven clip slots, one per MIDI base entry and one more, matching the indices playSound
        // uses.
        playerFlags = 7 + midiBase.length + 1;
        players = new Player[playerFlags];
        currentSfx = -1;
        currentMusic = -1;
        GameCanvas.openResource(new DataInputStream("".getClass().getResourceAsStream("/sound.bin")));
        GameCanvas.readResourceIndex();
        // After the index is read, loadBuffer is the clip count and chunkOffsets holds each clip's
        // start, with the entry at that count being the total length. With offsets {0, 120, 300}
        // and a count of 2, the clips are 120 and 180 bytes.
        int i = loadBuffer;
        byte[] is = new byte[chunkOffsets[loadBuffer]];
        int[] offsets = chunkOffsets;

        readResourceBytes(is);
        GameCanvas.openResource(null);
        saveBytes = new byte[i][];
        for (int index = 0; index < i; index++) {
            int size = offsets[index + 1] - offsets[index];

            saveBytes[index] = new byte[size];
            System.arraycopy(is, offsets[index], saveBytes[index], 0, size);
        }

        System.gc();
        currentSfx = -1;
        currentMusic = -1;
    }

    private static void resumeMusic() {
        // 400 is Player.STARTED. Only track 11 on stages 4 and 7, outside screen 6, is restarted;
        // any other paused track is stopped instead.
        if (effectsOn && currentMusic != -1 && players[currentMusic].getState() != 400) {
            if (screenState != 6 && currentMusic == 11 && (stageNumber == 4 || stageNumber == 7)) {
                try {
                    players[currentMusic].start();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            } else {
                GameCanvas.stopPlayer(currentMusic);
            }
        }

    }

    // Indices below 8 are AMR clips, 8 and above are MIDI tracks.
    static void playSound(int i) {
        try {
            if (i >= 8) {
                if (!effectsOn) {
                    return;
                }

                // Before track 8 starts, both animation sets are unloaded with option 2 set to 0.
                // The option is put back to 100 afterwards.
                if (i == 8) {
                    Anim.setOption(2, 0);
                    bgAnim.unload(0, -1);
                    fgAnim.unload(0, -1);
                    Anim.setOption(2, 100);
                    System.gc();
                }
            } else if (!musicLoaded) {
                return;
            }

            // While music other than track 13 is playing, no other sound starts.
            if (currentMusic != -1 && currentMusic != 13 && players[currentMusic].getState() == 400) {
                return;
            }

            // A clip or track that is already playing is not restarted.
            if ((currentMusic == i || currentSfx == i) && players[i].getState() == 400) {
                return;
            }

            if (i >= 8) {
                if (currentMusic >= 0) {
                    stopPlayer(currentMusic);
                }

                createMidiPlayer(i);
            } else {
                // On stages 4 and 7 clips are not played while effectsOn is set.
                if ((stageNumber == 4 || stageNumber == 7) && effectsOn) {
                    return;
                }

                if (currentSfx >= 0) {
                    stopPlayer(currentSfx);
                }

                currentSfx = i;
            }

            if (i < 8) {
                // AMR players are rebuilt from the stored bytes on every play.
                ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(saveBytes[i]);

                players[i] = Manager.createPlayer(bytearrayinputstream, "audio/amr");
                players[i].realize();
            }

            players[i].start();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private static void loadMidiData(int i) {
        try {
            // MIDI indices are shifted by midiBase[0] to index midiNames. A missing resource
            // returns without changing saveRaw.
            InputStream inputstream = "".getClass().getResourceAsStream(midiNames[i - midiBase[0]]);

            if (inputstream == null) {
                return;
            }

            // available() is taken as the whole length and a single read fills the buffer.
            saveRaw = new byte[inputstream.available()];
            inputstream.read(saveRaw, 0, saveRaw.length);
            inputstream.close();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private static void createMidiPlayer(int i) {
        lastAction = -1;

        try {
            if (players[i] != null) {
                players[i] = null;
            }

            if (players[i] == null) {
                loadMidiData(i);
                ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(saveRaw);
                players[i] = Manager.createPlayer(bytearrayinputstream, "audio/midi");
                players[i].realize();
            }

            // The track is only prefetched here. playSound starts it after this returns.
            players[i].prefetch();
            currentMusic = i;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private static void stopPlayer(int i) {
        try {
            if (i < 0 || players == null) {
                return;
            }

            if (players[i] == null) {
                return;
            }

            // Stopping a started music track records it in lastAction and sets hasPendingAction.
            // Stopping a clip clears the flag.
            if (players[i].getState() == 400) {
                players[i].stop();
                if (i >= 8) {
                    lastAction = currentMusic;
                    hasPendingAction = true;
                } else {
                    hasPendingAction = false;
                }
            }

            // A stopped player goes back to PREFETCHED (300), so a music player stopped here is
            // also released and its slot cleared.
            if (players[i].getState() == 300 && i >= 8) {
                players[i].deallocate();
                players[currentMusic].close();
                players[currentMusic] = null;
            }

            if (i >= 8) {
                currentMusic = -1;
            } else {
                currentSfx = -1;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
