import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable
{
    public static final int[] highlightRgb = {91, 91, 221};
    public static GameCanvas instance;
    protected boolean exitRequested = false;
    public static Random random = null;
    boolean wasShown;
    boolean paused;
    int inputDelay;
    /**
     * Starting at 8 means the first frames run updateSummaryScreen.
     */
    public static int screen = 8;
    public static int subScreen;
    public static int lastScreen;
    public static GameState gameState;
    public static int selectedIndex;
    public static int menuIndex;
    public static int menuCount;
    public static int menuOffset;
    public static boolean actionPressed;
    public static boolean levelIntro = false;
    public static boolean redrawAll;
    public static boolean blinkOn;
    public static int keyCode;
    public static int keyState;
    public static int lastKeyState;
    public static int pointerX;
    public static int pointerY;
    public static int pointerState;
    public static Sprite targetSprite;
    public static Sprite pointerSprite;
    public static Sprite bannerSprite;
    public static Sprite iconSprite;
    public static Sprite[] unitSprites = new Sprite[3];
    public static int unitCount;
    public static long elapsedTime;
    public static long timeLeft;
    public static long timeLimit;
    public static int frameCounter = 0;
    public static boolean deploying;
    public static int[] spawnPoint;
    public static int[] boardTarget;
    public static boolean musicEnabled = true;
    public static boolean vibraEnabled = true;
    public static boolean showHud;
    public static boolean showGrid;
    public static boolean showHints = true;
    public static int volume = 30;
    static int[] tmpVector;
    static int[] tmpPair = new int[2];
    public static boolean dragging;
    public static boolean scrolling;
    static final byte[] solidTiles = {1, 1, 1, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0, 0, 1, 1, 0, 0, 1, 0, 0,
            1, 0, 0, 0};
    public static boolean alertActive;
    /**
     * Index 0 holds light troops, 1 heavy troops and 2 special troops, in the same order as the
     * gameState troop counts.
     */
    static int[] savedTroops = new int[3];
    static int[] remainingTroops = new int[3];
    static int spawnTick;
    public static Image splashImage = null;
    public static Image background = null;
    public static Image[] hudImages = null;
    public static int fadeLevel;
    public static boolean targetFinished;
    public static boolean abortLevel;
    public static boolean stageAdvanced = true;
    static int[] slotValues = new int[3];
    static int[] slotTargets = new int[3];
    public static final int[] originOffset = {0, 0, 0};
    public static final int[] baseOffset = {0, 0, 0};
    public static final int[] liftOffset = {0, 50, 50};
    public static final int[] dropOffset = {-30, 0, 0};
    static int[] dragStart;
    static int[] playerSlots;
    public static int difficulty;
    public static int[] anchorPoint;
    public static int[] anchorDelta;
    public static boolean[] slotEnabled;
    static boolean[] slotLocked;
    public static boolean cursorVisible;
    public static int cursorIndex;
    static final int[] effectFrames;
    public static int[] unitLives;
    public static int scrollOffset;
    public static int scrollSpeed;
    public static Image[][] spriteImages;
    public static Image[][] fontImages;
    public static Anim[] animations;
    public static Anim currentAnim;
    static short[] frameData;
    static byte[][] moduleData;
    static byte[][][] frameModules;
    static byte[][][] animFrames;
    static byte[][] collisionData;
    static byte[][] mapLayers;
    public static int mapWidth;
    public static int mapHeight;
    public static int[][] mapCells;
    public static int[] tileTypes;
    public static short[][] tileIndices;
    public static int[] objectTypes;
    public static int[] objectFlags;
    public static int[][] objectPositions;
    public static int[] objectStates;
    public static int[][][] pathNodes;
    public static int[][] waypoints;
    public static int[][] spawnPoints;
    public static int[][] exitPoints;
    public static int[][][] routeTable;
    public static int routeCount;
    public static int waypointCount;
    // Quarter-wave sine table scaled by 256, in 9-degree steps.
    public static final int[] sineTable;
    int touchX;
    int touchY;
    int touchTime;
    public static int cameraX;
    public static int cameraY;
    public static int cameraTargetX;
    public static int menuSelection;
    public static int menuScroll;
    public static final byte[][] formations;
    public static int[] iconFrames;
    public static boolean menuOpen;
    public static boolean confirmShown;
    public static boolean helpShown;
    public static int activeMenu;
    public static int previousMenu;
    private static boolean menuDirty;
    public static int menuTimer;
    public static final int[] menuSteps;
    public static final int[] overlayMenus;
    public static final int[] textIds;
    static int textLine;
    public static int[] textOffsets;
    public static boolean textWrap;
    public static final int[] menuRowsY;
    public static int killsLight;
    public static int killsHeavy;
    public static int killsSpecial;
    public static int bonusPoints;
    public static int comboCount;
    static int clipX;
    static int clipY;
    static int clipWidth;
    static int clipHeight;
    static int cullLeft;
    static int cullTop;
    static int cullRight;
    static int cullBottom;
    public static int scale;
    public static boolean loading;
    static int loadedLevel;
    static int loadedPack;
    public static int loadStep;
    static DataInputStream dataStream;
    static int streamOffset;
    static int streamLength;
    static int streamIndex;
    static int[] packOffsets;
    public static String message;
    public static int messageTimer;
    public static int messageX;
    public static int messageY;
    public static int messageWidth;
    public static int messageHeight;
    public static int messageColor;
    private static int shakeX;
    private static int shakeY;
    public static int viewX;
    public static int viewY;
    private static int viewDeltaX;
    private static int viewDeltaY;
    public static int viewWidth;
    public static int viewHeight;
    public static int screenWidth;
    public static int screenHeight;
    public static Image bufferImage;
    public static Graphics bufferGraphics;
    public static byte[] tileBuffer;
    public static Sprite[] sprites;
    public static Sprite[] sortedSprites;
    public static int spriteCount;
    public static Actor[] actors;
    public static int actorCount;
    public static int actorIndex;
    public static int[] selectionRect;
    public static int cellSize;
    public static int selectionCount;
    public static boolean selectionActive;
    public static int[] tabX;
    public static int[] tabY;
    public static int[] tabState;
    public static boolean firstFrame;
    public static Sprite selectedSprite;
    public static int[] selectedPosition;
    public static int selectedType;
    public static int selectedOwner;
    public static boolean selectionMoved;
    static int dragX;
    static int dragY;
    public static boolean dragActive;
    static Anim cursorAnim;
    static Anim selectAnim;
    static int[] dragRect;
    static int levelFlags;
    public static int[] levelGoals;
    private static int goalTimer;
    static int[][] goalParams;
    static int[][] goalResults;
    static int[] goalStates;
    static short goalCount;
    public static int[] starRatings;
    public static int starCount;
    public static int bestScore;
    public static int[][] lightMap;
    public static int[][] shadowMap;
    public static int lightX;
    public static int lightY;
    public static int lightLevel;
    static Anim fontAnim;
    static final int digitOffset;
    static final int letterOffset;
    static final int charsetSize;
    static final int hashIndex;
    static final int caretIndex;
    static final int caretGlyph;
    static final int hashGlyph;
    static int textColor;
    static short[] textStack;
    static int textStackSize;
    public static byte[][] textData;
    static int pendingMenu;
    static int[] scrollTarget;
    public static final int[] labelOffset;
    public static final int[][] keyGroups;
    public static final int[][] tutorialSteps;
    public static int tutorialStep;
    public static int tutorialTimer;
    public static int tutorialX;
    public static int tutorialY;
    public static boolean tutorialEnabled;
    public static boolean tutorialShown;
    private static int[] tutorialArrow;
    private static boolean tutorialWaiting;
    public static boolean hintShown;
    public static boolean hintPending;
    public static int hintId;
    public static boolean menuPaused;
    public static boolean gameSaved;
    public static boolean bonusActive;
    public static int bonusTimer;
    public static int[] bonusValues;
    private static int bonusIndex;
    static int statsX;
    static int statsY;
    public static int statsRows;
    static int[] statsValues;
    public static int[] highScores;
    public static int[] levelScores;
    public static int[] levelStars;
    public static boolean scoresLoaded;
    public static final int recordSize;
    public static Image[] introImages;
    static int introFrame;
    static String[] introLines;
    static String[] creditLines;
    private static Sprite introSprite;
    private static int introTimer;
    private static final String[] introImageFiles;
    private static int loadProgress;
    public static boolean introSkipped;
    public static int introPage;
    public static final int[][] keyLayouts;
    public static boolean upHeld;
    public static boolean downHeld;
    public static boolean leftHeld;
    public static boolean rightHeld;
    public static boolean fireHeld;
    public static boolean softLeftHeld;
    public static boolean softRightHeld;
    public static int[] heldTimes;
    public static int repeatKey;
    public static boolean repeatActive;
    public static int[] barColors;
    public static int[] barValues;
    public static long frameStart;
    public static long lastFrameTime;
    public static long frameDelta;
    public static int fps;
    public static int fpsFrames;
    public static int fpsTimer;
    public static final int[][] buttonLayouts;
    public static int buttonX;
    public static int buttonY;
    static boolean soundReady;
    static boolean musicPaused;
    static Player[] players;
    static int playerCount;
    static int currentMusic;
    static int pendingMusic;
    static int musicVolume;
    static final String[] musicFiles;
    static final int[] musicResources;
    private static byte[][] musicData;
    public static boolean saveRequested;
    public static int saveSlot;
    public static byte[] saveData;

    static {
        int[] pair = {0, 0};
        dragStart = new int[2];
        playerSlots = new int[]{1, 1};
        difficulty = 1;
        anchorPoint = new int[]{172, 2};
        anchorDelta = new int[2];
        slotEnabled = new boolean[2];
        slotLocked = new boolean[2];
        effectFrames = new int[]{17, 6, 7, 18, 11, 10};
        unitLives = new int[]{3, 3, 3};
        scrollOffset = 0;
        scrollSpeed = 0;
        spriteImages = new Image[34][];
        fontImages = new Image[2][];
        animations = new Anim[34];
        // Index 10 holds sin 90 = 256.
        sineTable = new int[]{0, 40, 79, 116, 150, 181, 207, 228, 243, 253, 256};
        cameraY = 0;
        cameraTargetX = 0;
        formations = new byte[][]{{0, -16, 1, 3, -1, 0, 0, 0, 0, 0, 0, 1, 0, 16, 1, 3, 1, 0},
                {0, -16, 1, 4, -2, 0, 0, -5, 0, 1, -1, 0, 0, 10, 1, 2, 0, 1},
                {0, -10, 1, 2, -1, 0, 0, 5, 0, 1, 0, 1, 0, 16, 1, 4, 1, 0},
                {0, -10, 1, 2, 0, 1, 0, 5, 0, 1, 1, 0, 0, 16, 1, 4, 2, 0},
                {0, -16, 1, 4, -1, 0, 0, -5, 0, 1, 0, 1, 0, 10, 1, 2, 1, 0}};
        iconFrames = new int[]{3, 4, 58, 6, 8, 7, 5, 9, 10};
        activeMenu = 0;
        previousMenu = 0;
        menuDirty = false;
        menuTimer = 0;
        menuSteps = new int[]{1, 2};
        overlayMenus = new int[]{13, 14, 15};
        textIds = new int[]{20, 21, 78};
        textOffsets = null;
        textWrap = true;
        // Rows are 22 pixels apart, from y = 176 for the first row up to 66 for the sixth.
        menuRowsY = new int[]{176, 154, 132, 110, 88, 66};
        scale = 1;
        loadedLevel = -1;
        loadedPack = -1;
        messageTimer = 0;
        viewX = 0;
        viewY = 0;
        viewDeltaX = 0;
        viewDeltaY = 0;
        bufferImage = null;
        sortedSprites = new Sprite[120];
        selectionRect = new int[4];
        cellSize = 24;
        tabX = new int[4];
        tabY = new int[4];
        tabState = new int[4];
        firstFrame = true;
        selectedSprite = null;
        dragActive = false;
        cursorAnim = null;
        selectAnim = null;
        dragRect = new int[4];
        levelGoals = new int[4];
        starRatings = new int[4];
        starCount = 0;
        lightMap = null;
        shadowMap = null;
        lightX = 0;
        lightY = 0;
        lightLevel = -1;
        digitOffset = charIndex('0');
        letterOffset = charIndex('A');
        // charsetSize must equal the length of this string, so that glyph indices for the second
        // set start right after the first.
        charsetSize = "~ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789\u00a1\u00bf\u00c0\u00c1\u00c2\u00c3\u00c4\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00df%!\\'\"(),.:;?@_`|/-+* $#^"
                .length();
        charIndex('$');
        hashIndex = charIndex('#');
        caretIndex = charIndex('^');
        // The glyph index in the second character set, offset by one whole set of charsetSize
        // glyphs. hashGlyph below works the same way.
        caretGlyph = 1 * charsetSize + caretIndex;
        hashGlyph = 1 * charsetSize + hashIndex;
        textStack = new short[50];
        textStackSize = 0;
        textData = null;
        labelOffset = new int[]{0, -32, 0};
        keyGroups = new int[][]{{4, 8, 64, 4096, 2048}, {32768, 65536}, {32, 16384}};
        tutorialSteps = new int[][]{{10, 59, 8, 16, 3, 0, 1, 0, 1, 63, -1, 0}, {4, 64, 5, 0, 1, 0, -1, 0},
                {1, 73, 8, 8, 1, 74, 2, 2, 6, 0, -1, 0}, {1, 68, 2, 2, 7, 0, -1, 0},
                {1, 68, 2, 2, 9, 0, 1, 69, 2, 2, 7, 0, -1, 0}, {11, 71, -1, 0}};
        tutorialStep = 0;
        tutorialTimer = 0;
        tutorialX = 0;
        tutorialY = 0;
        tutorialEnabled = true;
        tutorialShown = false;
        tutorialArrow = null;
        tutorialWaiting = false;
        hintShown = false;
        hintPending = false;
        hintId = 0;
        menuPaused = false;
        gameSaved = false;
        bonusActive = false;
        bonusTimer = 0;
        bonusValues = null;
        statsRows = 13;
        // Byte length of one score record. With statsRows = 13: 9 + 52 + 13 + 52 + 1 + 13 + 1 =
        // 141.
        recordSize = 9 + statsRows * 4 + statsRows + statsRows * 4 + 1 + statsRows + 1;
        introImages = null;
        introImageFiles = new String[]{"/a1.png", "/a2.png", "/a3.png", "/a4.png", "/a5.png"};
        loadProgress = 0;
        introSkipped = false;
        keyLayouts = new int[][]{{4, 256, 4, 256}, {2, 8, 128, 512}, {2, 8, 32, 128}, {8, 512, 512, 2}, {64, 2, 2, 8},
                {256, 128, 16, 8}, {2, 4, 16, 32}};
        upHeld = false;
        downHeld = false;
        leftHeld = false;
        rightHeld = false;
        fireHeld = false;
        softLeftHeld = false;
        softRightHeld = false;
        heldTimes = new int[4];
        barColors = new int[]{0, 65535, 32768};
        barValues = new int[]{0, 0, 0};
        buttonLayouts = new int[][]{{62, 460, 97, 98, 40, 40}, {65, 540, 99, 100, 40, 40}, {100, 880, 101, 102, 40, 40},
                {65, 760, 103, 104, 40, 40}, {216, 780, 105, 106, 40, 40}, {0, 0, 107, -1, 88, 88},
                {42, 51, 115, 116, 40, 40}, {42, 51, 117, 118, 40, 40}};
        musicFiles = new String[]{"/l.mid", "/b.mid", "/f.mid", "/t.mid", "/a.mid", "/i.mid"};
        musicResources = new int[]{8, 9, 10, 11, 12, 13};
    }

    /**
     * Sprites 0 and 1 start on animation 2 and sprite 2 on animation 6. Random is seeded from the
     * clock, so runs differ.
     */
    public GameCanvas() {
        instance = this;
        ((Canvas) (this)).setFullScreenMode(true);
        unitSprites[0] = new Sprite();
        unitSprites[0].spriteId = 1;
        unitSprites[0].setAnimation(2);
        unitSprites[1] = new Sprite();
        unitSprites[1].spriteId = 1;
        unitSprites[1].setAnimation(2);
        unitSprites[2] = new Sprite();
        unitSprites[2].spriteId = 1;
        unitSprites[2].setAnimation(6);
        pointerSprite = new Sprite();
        pointerSprite.spriteId = 0;
        pointerSprite.setAnimation(1);
        bannerSprite = new Sprite();
        bannerSprite.spriteId = 3;
        iconSprite = new Sprite();
        iconSprite.spriteId = 28;
        resetInputState();
        random = new Random(System.currentTimeMillis());
    }

    private static void resetFrameTime() {
        elapsedTime = 0L;
    }

    private static void updateBoard() {
        gameState.update();
    }

    /**
     * serviceRepaints blocks until the pending paint has finished, so the frame is drawn before
     * the frame-rate limit runs.
     */
    private void repaintNow() {
        ((Canvas) (this)).repaint();
        ((Canvas) (this)).serviceRepaints();
    }

    /**
     * Motion runs before attacks within a tick. The shake timer counts down and stops at 0.
     */
    private static void tickWorld() {
        gameState.updateMotion();
        gameState.updateAttacks();
        if (Assets.shakeTimer > 0) {
            Assets.shakeTimer--;
        }
        gameState.updateEffects();
        tickObjects();
    }

    /**
     * The new thread calls run() once. Later frames are queued through callSerially, not by this
     * thread.
     */
    public final void start2() {
        Thread thread;
        (thread = new Thread(this)).start();
    }

    /**
     * Level state and data are cleared before the board is reset, all troop counts are zeroed and
     * every entity and actor is reset. The clock is then refilled from timeLimit and 30 slots are
     * allocated. The level starts in screen 15, the intro.
     */
    private void startLevel() {
        resetLevelState();
        clearLevelData();
        gameState.action = 0;
        gameState.reset();
        gameState.counter = 0;
        GameState state1 = gameState;
        GameState state2 = gameState;
        // state1 and state2 both refer to gameState, so all three troop counts on gameState become
        // zero.
        gameState.troopsLight = 0;
        state2.troopsHeavy = 0;
        state1.troopsSpecial = 0;
        for (int i = 0; i < Assets.entityCount; i++) {
            Assets.entities[i].reset();
        }
        for (int i = 0; i < actorCount; i++) {
            actors[i].reset();
        }
        timeLeft = timeLimit;
        freeSlots();
        allocateSlots(30);
        gameState.controllable = false;
        gameState.setControllable(false, 0);
        gameState.command = 0;
        rebuildVisible();
        Assets.eventCount = 0;
        Assets.eventPending = false;
        // The rectangle is inclusive, so a 152-pixel view spans viewX to viewX + 151.
        notifyObjectsInRect(viewX, viewY, viewX + 152 - 1, viewY + 152 - 1);
        setScreen(15);
    }

    /**
     * Clears per-level counters and troop tracking, and rewinds the banner to frame 0 of animation
     * 1 so the intro screen can wait for it to finish again.
     */
    private static void resetLevelState() {
        firstFrame = true;
        deploying = false;
        spawnTick = 0;
        playerSlots[0] = 1;
        playerSlots[1] = 1;
        for (int i = 0; i < 3; i++) {
            unitLives[i] = 3;
            savedTroops[i] = 0;
            remainingTroops[i] = 0;
        }
        bannerSprite.setAnimation(1);
        bannerSprite.frame = 0;
        bannerSprite.frameTime = 0;
        bannerSprite.animationDone = false;
        bonusActive = false;
        updateCullRect();
        killsLight = 0;
        killsHeavy = 0;
        killsSpecial = 0;
        bonusPoints = 0;
        comboCount = 0;
        goalTimer = 0;
        pendingMusic = -1;
    }

    /**
     * Each axis eases its velocity toward the remaining distance. The board is halted only on
     * exact arrival; until then it keeps animation 255. Callers test arrival by comparing
     * positions after this call.
     */
    private static void moveBoardTo(int[] pos) {
        gameState.velocity[0] = easeStep(pos[0] - gameState.position[0], gameState.velocity[0]);
        gameState.velocity[1] = easeStep(pos[1] - gameState.position[1], gameState.velocity[1]);
        if (gameState.position[0] == pos[0] && gameState.position[1] == pos[1]) {
            gameState.halt();
            return;
        }
        gameState.setAnimation(255);
    }

    private void updateAndRender() {
        updateCamera(gameState);
        updateSlots();
        tickWorld();
    }

    public final void run() {
        try {
            if (!exitRequested) {
                if (!paused) {
                    syncMenuCache();
                    switch (screen) {
                        default:
                            break;

                        case 2: // '\002'
                            // When resumeGame reports true, the rest of this screen's update is
                            // skipped for the frame.
                            if (resumeGame(false)) {
                                break;
                            }
                            updateMovement();
                            updateBoard();
                            updateAndRender();
                            break;

                        // 16416 is 16384 | 32, the same two key bits as keyGroups[2].
                        case 12: // '\f'
                            if (isKeyHeld(16416)) {
                                nextStage();
                                stageAdvanced = true;
                            }
                            break;

                        // While the banner animation plays, the board is held still and levelIntro
                        // is set. When it finishes, elapsedTime is zeroed and play moves to screen
                        // 2. The world is still updated on that frame.
                        case 15: // '\017'
                            if (resumeGame(false)) {
                                break;
                            }
                            levelIntro = true;
                            gameState.halt();
                            updateBoard();
                            if (bannerSprite.animationDone) {
                                abortLevel = false;
                                levelIntro = false;
                                resetFrameTime();
                                setScreen(2);
                            }
                            updateAndRender();
                            break;

                        case 26: // '\032'
                            if (resumeGame(false)) {
                                break;
                            }
                            gameState.controllable = false;
                            gameState.setControllable(false, 0);
                            updateBoard();
                            moveBoardTo(scrollTarget);
                            // Arrival is exact equality, matching the halt condition in
                            // moveBoardTo.
                            if (gameState.position[0] == scrollTarget[0] && gameState.position[1] == scrollTarget[1]) {
                                setScreen(25);
                                openMenu(pendingMenu);
                            }
                            updateAndRender();
                            break;

                        case 3: // '\003'
                            updateBoard();
                            moveBoardTo(boardTarget);
                            handleLevelTick();
                            updateAndRender();
                            break;

                        case 21: // '\025'
                            advanceSequence();
                            break;

                        case 5: // '\005'
                            runLoadStep();
                            break;

                        case 9: // '\t'
                            updateLoading();
                            break;

                        // World updates stop once loadProgress reaches 100.
                        case 32: // ' '
                            tickCountdown();
                            if (loadProgress >= 100) {
                                break;
                            }
                            updateAndRender();
                            break;

                        case 33: // '!'
                            updateIntro();
                            break;

                        case 6: // '\006'
                            updateScreen();
                            updateSlots();
                            break;
                        case 7: // '\007'
                            updateScreen();
                            break;

                        case 8: // '\b'
                            updateSummaryScreen();
                            break;

                        case 30: // '\036'
                            updateMenu();
                            break;

                        case 28: // '\034'
                            updateTitleMenu();
                            break;

                        case 29: // '\035'
                            updateSoundMenu();
                            break;

                        case 24: // '\030'
                            updateOptions();
                            break;

                        case 13: // '\r'
                            loadSplash();
                            break;

                        case 10: // '\n'
                            startNewGame();
                            break;

                        case 14: // '\016'
                            handleMenuInput();
                            break;

                        case 25: // '\031'
                            runMenuAction();
                            break;
                    }
                    repaintNow();
                }
                limitFrameRate(50);
                resetFrameTimer();
                // Requiring lastScreen == 2 as well skips the first frame after entering screen 2,
                // so the clocks only run from the second frame of play onward.
                if (screen == 2 && lastScreen == 2 && !paused) {
                    long delta = frameDelta;
                    // Each frame adds at least 50 ms even when it finished sooner: a 30 ms frame
                    // adds 50, an 80 ms frame adds 80. The same rule applies to timeLeft below.
                    elapsedTime += delta <= 50L ? 50L : delta;
                    if ((levelFlags & 2) != 0) {
                        timeLeft -= delta <= 50L ? 50L : delta;
                        // Both tests together reduce to timeLeft <= -1000, so after the clock
                        // reaches zero there is one more second before a light troop is lost.
                        // Resetting timeLeft to 0 restarts that second, so one troop is lost per
                        // second of overtime (20 frames at the 50 ms minimum step). The screen
                        // changes to 7 when the last one goes.
                        if (timeLeft <= 0L && timeLeft <= -1000L) {
                            gameState.troopsLight--;
                            if (gameState.troopsLight <= 0) {
                                setScreen(7);
                                setLastKey(96);
                            } else {
                                timeLeft = 0L;
                                setSlotState(1);
                            }
                        }
                    }
                }
                resumeMusic();
                lastScreen = screen;
                // inputDelay counts frames, not milliseconds.
                if (inputDelay > 0) {
                    inputDelay--;
                }
                // run() handles a single frame and then queues itself again on the display thread.
                // Frames are therefore serialized with paint and key events. A paused canvas still
                // queues the next frame; it only skips the update and the repaint.
                Display.getDisplay(GloftTRMA.instance).callSerially(this);
            } else {
                requestExit();
            }
            return;
        } catch (Exception ex) {
            Exception error = ex;
            ex.printStackTrace();
        }
    }

    /**
     * Only menu 13 counts as an overlay here.
     */
    public static boolean isOverlayOpen() {
        if (activeMenu == 13) {
            return true;
        }
        return false;
    }

    private static void handleLevelTick() {
        // The bounds passed to addTroop come from the target's position, shifted by -512 on axis
        // 0, -76 on axis 1 and +76 on axis 2.
        int bounds[] = copyVector(targetSprite.position);
        bounds[0] -= 512;
        bounds[1] -= 76;
        bounds[2] += 76;
        // Deployment and the end-of-level checks only start once the board sits exactly on
        // boardTarget. moveBoardTo must therefore land on the exact coordinates, not near them.
        if (gameState.position[0] == boardTarget[0] && gameState.position[1] == boardTarget[1]) {
            gameState.setHeading(0, 45);
            // Level flag bit 0, or an open overlay, ends the level. Each branch waits for
            // gameState.animationDone before changing screen: to 28 with the selection reset when
            // the overlay is open, otherwise to 12.
            if ((levelFlags & 1) != 0 || isOverlayOpen()) {
                if (currentMusic != 8) {
                    currentMusic = -1;
                }
                if (isOverlayOpen()) {
                    if (currentMusic != 8) {
                        playSound(8);
                    }
                    if (gameState.animationDone) {
                        setScreen(28);
                        menuSelection = 0;
                        return;
                    }
                } else {
                    int is[];
                    setFollowOffset(is = new int[2]);
                    if (currentMusic != 8) {
                        playSound(8);
                    }
                    if (gameState.animationDone) {
                        setScreen(12);
                    }
                }
                return;
            }
            // spawnPoint is created once, at the board's position raised by 256 on axis 2. It
            // stays the same until something clears it back to null.
            if (spawnPoint == null) {
                spawnPoint = new int[3];
                spawnPoint[0] = gameState.position[0];
                spawnPoint[1] = gameState.position[1];
                spawnPoint[2] = gameState.position[2] + 256;
                fadeLevel = 4;
            }
            if (deploying) {
                if (gameState.troopsLight == 0 && gameState.troopsHeavy == 0 && gameState.troopsSpecial == 0 && targetSprite.animation == 0) {
                    targetSprite.setAnimation(2);
                    spawnEntity(targetSprite.position, 31, 2);
                }
                // The snapshot is taken only while all three saved counts are zero, which is the
                // first deploying frame that has troops. abortLevel restores the counts from it.
                if (savedTroops[0] == 0 && savedTroops[1] == 0 && savedTroops[2] == 0) {
                    playSound(8);
                    savedTroops[0] = gameState.troopsLight;
                    savedTroops[1] = gameState.troopsHeavy;
                    savedTroops[2] = gameState.troopsSpecial;
                    remainingTroops[0] = gameState.troopsLight;
                    remainingTroops[1] = gameState.troopsHeavy;
                    remainingTroops[2] = gameState.troopsSpecial;
                }
                // Release order is fixed: every light troop goes out before any heavy one, and
                // every heavy one before any special one. Each uses its own addTroop arguments and
                // slot state.
                if (spawnTick == 0) {
                    if (gameState.troopsLight > 0) {
                        addTroop(spawnPoint, bounds, 2, 0, 0, false);
                        setSlotState(1);
                        gameState.troopsLight--;
                        if (gameState.troopsLight < 0) {
                            gameState.troopsLight = 0;
                        }
                    } else if (gameState.troopsHeavy > 0) {
                        addTroop(spawnPoint, bounds, 2, 1, 0, false);
                        setSlotState(2);
                        gameState.troopsHeavy--;
                        if (gameState.troopsHeavy < 0) {
                            gameState.troopsHeavy = 0;
                        }
                    } else if (gameState.troopsSpecial > 0) {
                        addTroop(spawnPoint, bounds, 7, 0, 0, false);
                        setSlotState(3);
                        gameState.troopsSpecial--;
                        if (gameState.troopsSpecial < 0) {
                            gameState.troopsSpecial = 0;
                        }
                    }
                }
                // Modulo 1 always gives 0, so the spawn branch below runs on every frame while
                // deploying and releases one troop per frame.
                spawnTick = (spawnTick + 1) % 1;
            }
        }
        // Once every troop is out and none remain, the target switches to animation 2. The checks
        // for animations 0 and 3 stop this from firing again after it has started or finished.
        if (remainingTroops[0] <= 0 && remainingTroops[1] <= 0 && remainingTroops[2] <= 0 && gameState.troopsLight <= 0 && gameState.troopsHeavy <= 0 && gameState.troopsSpecial <= 0 && targetSprite.animation != 3 && targetSprite.animation != 0) {
            targetSprite.setAnimation(2);
            spawnEntity(targetSprite.position, 31, 2);
        }
        // Animation 3 running to its end marks the target as finished.
        if (targetSprite != null && targetSprite.animationDone && targetSprite.animation == 3) {
            targetFinished = true;
        }
        // On abort the troop counts are restored from the snapshot taken at the start of
        // deployment, and play returns to screen 12.
        if (abortLevel) {
            stopPlayer(8);
            gameState.troopsLight = savedTroops[0];
            gameState.troopsHeavy = savedTroops[1];
            gameState.troopsSpecial = savedTroops[2];
            setScreen(12);
        }
    }
}
