import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Canvas for the whole game. Nearly all state is static and shared between screens. Drawing
 * assumes a 132x176 screen, so most coordinates centre on (66, 88).
 *
 * Game and menu state lives in static fields shared by every handler. hudTick selects the menu
 * handler and painter, and screenState selects the game screen.
 *
 * It paints the screens, the HUD slots and the dialog boxes, loads the animation data, and runs
 * the camera and scrolling, the tile cache, the sorted lists of visible objects and the switching
 * between stages. It keeps a table of moving objects (walkers, troops, missiles, effects, beams
 * and spinners) in slots / slotData, and spawns, updates and draws them.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    public static final int[] highlightRgb = {91, 91, 221};
    public static GameCanvas instance;
    protected boolean exitRequested = false;
    public static Random random = null;
    boolean wasShown;
    boolean hidden;
    int resumeFrames;
    /**
     * Starting at 8 means the first frames run initResources.
     */
    public static int screenState = 8;
    public static int subScreen;
    public static int lastScreen;
    public static int selectedIndex;
    public static int menuCount;
    public static int menuOffset;
    public static boolean actionPressed;
    public static boolean redrawAll;
    public static boolean blinkOn;
    public static int keyState;
    public static int lastKeyState;
    public static int pointerX;
    public static int pointerY;
    public static int pointerState;
    public static Sprite targetSprite;
    public static Sprite cursorSprite;
    public static Sprite bannerSprite;
    public static Sprite controlsSprite;
    public static Sprite[] troopIcons = new Sprite[3];
    public static int unitCount;
    /** Time played on this level (ms), shown on the results screen */
    public static long playTime;
    public static long elapsedMillis;
    /** Time limit of the level (ms), from the level header; a restart refills elapsedMillis from it */
    public static long timeLimit;
    public static int[] troopSpawnPoint;
    public static int[] boardTarget;
    public static boolean hintsEnabled = true;
    public static boolean vibraEnabled = true;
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
    static int[] troopSnapshot = new int[3];
    static int[] troopsEnRoute = new int[3];
    static int releaseTimer;
    public static Image splashImage = null;
    public static Image background = null;
    public static Image[] hudImages = null;
    public static int fadeLevel;
    public static boolean targetFinished;
    public static boolean levelEnded;
    public static boolean topBarUnclipped = true;
    static int[] slotValues = new int[3];
    static int[] slotTargets = new int[3];
    public static final int[] originOffset = {0, 0, 0};
    public static final int[] liftOffset = {0, 50, 50};
    public static final int[] dropOffset = {-30, 0, 0};
    static int[] dialogTimers;
    /**
     * Dialog slot states, as stepped by drawDialogs.
     */
    static int[] dialogStates;
    public static int dialogBoxX;
    public static int[] dialogBaseY;
    public static boolean[] dialogAutoClose;
    static boolean[] flagsB;
    public static boolean cursorVisible;
    public static int cursorIndex;
    static final int[] pauseMenuTextIds;
    /**
     * HUD slot states, as stepped by updateSlotAnim.
     */
    public static int[] hudSlotStates;
    public static int scrollOffset;
    public static int scrollSpeed;
    public static Image[][] spriteImages;
    public static Image[][] iconSheets;
    public static Anim[] anims;
    public static Anim currentAnim;
    static short[] frameData;
    static byte[][] moduleData;
    static byte[][][] frameModules;
    static byte[][] collisionData;
    static byte[][] mapLayers;
    public static int[][] mapCells;
    public static int[] tileTypes;
    public static short[][] tileIndices;
    public static int[] objectTypes;
    public static int[] objectFlags;
    public static int[][] objectPositions;
    public static int[] objectStates;
    public static int[][] waypoints;
    public static int[][] spawnPoints;
    public static int[][] exitPoints;
    public static int[][][] routeTable;
    public static int routeCount;
    public static int waypointCount;
    // Quarter-wave sine table scaled by 256, in 9-degree steps.
    public static final int[] sinTable;
    int touchX;
    int touchY;
    int touchTime;
    public static int cameraTargetX;
    public static int hudTick;
    public static int menuScroll;
    public static final byte[][] mainMenuLayouts;
    public static int[] mainMenuTextIds;
    public static boolean menuOpen;
    public static boolean confirmShown;
    public static boolean helpShown;
    public static int stageNumber;
    /** Stage to return to */
    public static int lastStage;
    private static boolean savedAssetsEnabled;
    public static int menuTimer;
    public static final int[] gameModeTextIds;
    public static final int[] controlsTextIds;
    public static final int[] soundMenuTextIds;
    static int textLine;
    public static int[] cloudOffsets;
    public static boolean useBanners;
    public static final int[] resultRowX;
    public static int timeRowStep;
    public static int lightRowStep;
    public static int specialRowStep;
    public static int hitsRowStep;
    public static int totalRowStep;
    static int clipX;
    static int clipY;
    static int clipWidth;
    static int clipHeight;
    static int cullLeft;
    static int cullTop;
    static int cullRight;
    static int cullBottom;
    static int leftSoftIcon;
    static int rightSoftIcon;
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
    private static int cacheWrapX;
    private static int cacheWrapY;
    public static int viewWidth;
    public static int viewHeight;
    public static int screenWidth;
    public static int screenHeight;
    /** Off-screen tile cache, drawn with wrap-around */
    public static Image bufferImage;
    /** Tile cache graphics context */
    public static Graphics bufferGraphics;
    public static byte[] tileBuffer;
    public static Sprite[] sprites;
    /** Dynamic list of visible sprites for rendering */
    public static Sprite[] visibleSprites;
    public static int spriteCount;
    public static Actor[] levelActors;
    public static int levelActorCount;
    public static int actorIndex;
    public static int[] cullRect;
    public static int cullMargin;
    public static int selectionCount;
    public static boolean selectionActive;
    public static int[] cacheRect;
    public static int[] spriteRect;
    public static int[] screenRect;
    public static boolean snapCamera;
    /** Focus point sprite for camera scrolling */
    public static Sprite followTarget;
    public static int[] selectedPosition;
    public static int selectedType;
    public static int selectedOwner;
    public static boolean selectionMoved;
    public static boolean mapReady;
    static Anim bgAnim;
    static Anim fgAnim;
    static int[] clipRect;
    static int mapFlags;
    public static int[] bboxTmp;
    private static int blockCursor;
    static int[][] goalParams;
    static int[][] goalResults;
    static int[] goalStates;
    static short goalCount;
    public static int[] tileRect;
    public static int stageIndex;
    public static int bestScore;
    // Per slot: type, position, tick counter, animation and type-specific values.
    public static int[][] slots;
    // Per slot: extra values whose meaning depends on the slot type.
    public static int[][] slotData;
    public static int slotCount;
    public static int slotCapacity;
    public static int currentLayer;
    static final int digitOffset;
    static final int letterOffset;
    static final int glyphsPerStyle;
    static final int hashIndex;
    static final int caretIndex;
    static final int emptyCellGlyph;
    static final int fullCellGlyph;
    static int textColor;
    static short[] glyphBuffer;
    static int lineWidth;
    public static byte[][] cacheBytes;
    static int pendingScript;
    static int[] markerTarget;
    public static final int[] walkVelocity;
    public static final int[][] keyGroups;
    public static final int[][] tutorialScripts;
    public static int scriptStep;
    public static int scriptOpcode;
    public static int scriptArg;
    public static int chosenKey;
    public static boolean dialogDone;
    public static boolean actionStarted;
    private static int[] walkTarget;
    private static boolean clearKeysAfterStep;
    public static boolean scriptSuspended;
    public static boolean scriptRunning;
    public static int hintId;
    public static boolean onTutorialStage;
    public static boolean playerReleased;
    public static boolean bonusActive;
    public static int animStep;
    public static int[] currentScript;
    private static int bonusIndex;
    static int statsX;
    static int statsY;
    public static int stageCount;
    static int[] statsValues;
    public static int[] highScores;
    public static int[] levelStars;
    public static boolean scoresLoaded;
    public static final int recordSize;
    public static Image[] images;
    static int introFrame;
    static String[] introLines;
    static String[] creditLines;
    private static Sprite introSprite;
    private static int introTimer;
    private static final String[] moreGamesImageFiles;
    private static int countdown;
    public static boolean showSelectedUnit;
    public static int introPage;
    /**
     * Each row is a key sequence that checkCheatCode compares against keyBuffer. The row index
     * picks which option is changed.
     */
    public static final int[][] cheatCodes;
    public static boolean introDone2;
    public static boolean outroDone;
    public static boolean showDebugStats;
    public static boolean showFpsCounter;
    public static boolean hasScores;
    public static boolean hasHelp;
    public static boolean unlimitedFrameRate;
    /**
     * Holds at most four keys. recordKey wraps keyCount back to 0 before it writes a fifth.
     */
    public static int[] keyBuffer;
    public static int repeatKey;
    public static boolean repeatActive;
    /**
     * Passed to Assets.hsvToRgb by drawFps. Its first entry advances each frame and the RGB result
     * lands in fpsRgb.
     */
    public static int[] fpsHsv;
    public static int[] fpsRgb;
    public static long lastFrameTime;
    public static long frameDelta;
    public static int fps;
    public static int fpsFrames;
    public static int fpsTimer;
    /**
     * Per intro step: [0], [1] are the point the camera centres on; [2], [3] are dialog lines for
     * the top and bottom bars (negative for none); [4], [5] are the bar heights.
     */
    public static final int[][] introSteps;
    public static int buttonX;
    public static int buttonY;
    static boolean soundReady;
    static boolean musicPaused;
    /**
     * Slots below 8 hold AMR clips and slots 8 and up hold MIDI tracks. The array is sized from
     * midiBase in loadSounds.
     */
    static Player[] players;
    static int playerCount;
    static int currentMusic;
    static int musicToReplay;
    static final String[] midiNames;
    static final int[] midiBase;
    private static byte[][] soundClips;
    public static boolean saveRequested;
    public static int saveSlot;
    public static byte[] saveData;

    static {
        dialogTimers = new int[2];
        dialogStates = new int[]{1, 1};
        dialogBoxX = 1;
        dialogBaseY = new int[]{172, 2};
        dialogTextIds = new int[2];
        dialogAutoClose = new boolean[2];
        flagsB = new boolean[2];
        pauseMenuTextIds = new int[]{17, 6, 7, 18, 11, 10};
        hudSlotStates = new int[]{3, 3, 3};
        scrollOffset = 0;
        scrollSpeed = 0;
        spriteImages = new Image[34][];
        iconSheets = new Image[2][];
        anims = new Anim[34];
        // Index 10 holds sin 90 = 256.
        sinTable = new int[]{0, 40, 79, 116, 150, 181, 207, 228, 243, 253, 256};
        cameraY = 0;
        cameraTargetX = 0;
        mainMenuLayouts = new byte[][]{{0, -16, 1, 3, -1, 0, 0, 0, 0, 0, 0, 1, 0, 16, 1, 3, 1, 0},
                {0, -16, 1, 4, -2, 0, 0, -5, 0, 1, -1, 0, 0, 10, 1, 2, 0, 1},
                {0, -10, 1, 2, -1, 0, 0, 5, 0, 1, 0, 1, 0, 16, 1, 4, 1, 0},
                {0, -10, 1, 2, 0, 1, 0, 5, 0, 1, 1, 0, 0, 16, 1, 4, 2, 0},
                {0, -16, 1, 4, -1, 0, 0, -5, 0, 1, 0, 1, 0, 10, 1, 2, 1, 0}};
        mainMenuTextIds = new int[]{3, 4, 58, 6, 8, 7, 5, 9, 10};
        stageNumber = 0;
        lastStage = 0;
        savedAssetsEnabled = false;
        menuTimer = 0;
        gameModeTextIds = new int[]{1, 2};
        controlsTextIds = new int[]{13, 14, 15};
        soundMenuTextIds = new int[]{20, 21, 78};
        cloudOffsets = null;
        useBanners = true;
        // Slide positions of the results rows, 22 pixels apart, from x = 176 (off screen) to 66,
        // the last entry, where drawResultScreen draws every row.
        resultRowX = new int[]{176, 154, 132, 110, 88, 66};
        creditsSpeed = 1;
        leftSoftIcon = -1;
        rightSoftIcon = -1;
        messageTimer = 0;
        viewX = 0;
        viewY = 0;
        cacheWrapX = 0;
        cacheWrapY = 0;
        bufferImage = null;
        visibleSprites = new Sprite[120];
        cullRect = new int[4];
        cullMargin = 24;
        cacheRect = new int[4];
        spriteRect = new int[4];
        screenRect = new int[4];
        snapCamera = true;
        followTarget = null;
        mapReady = false;
        bgAnim = null;
        fgAnim = null;
        clipRect = new int[4];
        bboxTmp = new int[4];
        tileRect = new int[4];
        stageIndex = 0;
        slots = null;
        slotData = null;
        slotCount = 0;
        slotCapacity = 0;
        currentLayer = -1;
        digitOffset = glyphIndex('0');
        letterOffset = glyphIndex('A');
        // glyphsPerStyle is the length of this string (88), so that glyph indices for the second
        // font style start right after those of the first.
        glyphsPerStyle = "~ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789\u00a1\u00bf\u00c0\u00c1\u00c2\u00c3\u00c4\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00df%!\\'\"(),.:;?@_`|/-+* $#^"
                .length();
        hashIndex = glyphIndex('#');
        caretIndex = glyphIndex('^');
        // The '^' and '#' glyphs of font style 1 (one whole set of glyphsPerStyle glyphs on):
        // the unlit and lit cells of drawProgressBar.
        emptyCellGlyph = glyphsPerStyle + caretIndex;
        fullCellGlyph = glyphsPerStyle + hashIndex;
        glyphBuffer = new short[50];
        lineWidth = 0;
        cacheBytes = null;
        walkVelocity = new int[]{0, -32, 0};
        keyGroups = new int[][]{{4, 8, 64, 4096, 2048}, {32768, 65536}, {32, 16384}};
        tutorialScripts = new int[][]{{10, 59, 8, 16, 3, 0, 1, 0, 1, 63, -1, 0}, {4, 64, 5, 0, 1, 0, -1, 0},
                {1, 73, 8, 8, 1, 74, 2, 2, 6, 0, -1, 0}, {1, 68, 2, 2, 7, 0, -1, 0},
                {1, 68, 2, 2, 9, 0, 1, 69, 2, 2, 7, 0, -1, 0}, {11, 71, -1, 0}};
        scriptStep = 0;
        scriptOpcode = 0;
        scriptArg = 0;
        chosenKey = 0;
        dialogDone = true;
        actionStarted = false;
        walkTarget = null;
        clearKeysAfterStep = false;
        scriptSuspended = false;
        scriptRunning = false;
        hintId = 0;
        onTutorialStage = false;
        playerReleased = false;
        bonusActive = false;
        animStep = 0;
        currentScript = null;
        stageCount = 13;
        // Byte length of one score record. With stageCount = 13: 9 + 52 + 13 + 52 + 1 + 13 + 1 =
        // 141.
        recordSize = 9 + stageCount * 4 + stageCount + stageCount * 4 + 1 + stageCount + 1;
        images = null;
        moreGamesImageFiles = new String[]{"/a1.png", "/a2.png", "/a3.png", "/a4.png", "/a5.png"};
        countdown = 0;
        showSelectedUnit = false;
        cheatCodes = new int[][]{{4, 256, 4, 256}, {2, 8, 128, 512}, {2, 8, 32, 128}, {8, 512, 512, 2}, {64, 2, 2, 8},
                {256, 128, 16, 8}, {2, 4, 16, 32}};
        introDone2 = false;
        outroDone = false;
        showDebugStats = false;
        showFpsCounter = false;
        hasScores = false;
        hasHelp = false;
        unlimitedFrameRate = false;
        keyBuffer = new int[4];
        fpsHsv = new int[]{0, 65535, 32768};
        fpsRgb = new int[]{0, 0, 0};
        introSteps = new int[][]{{62, 460, 97, 98, 40, 40}, {65, 540, 99, 100, 40, 40}, {100, 880, 101, 102, 40, 40},
                {65, 760, 103, 104, 40, 40}, {216, 780, 105, 106, 40, 40}, {0, 0, 107, -1, 88, 88},
                {42, 51, 115, 116, 40, 40}, {42, 51, 117, 118, 40, 40}};
        midiNames = new String[]{"/l.mid", "/b.mid", "/f.mid", "/t.mid", "/a.mid", "/i.mid"};
        midiBase = new int[]{8, 9, 10, 11, 12, 13};
    }

    /**
     * troopIcons[0] and troopIcons[1] start on animation 2 and troopIcons[2] on animation 6. Random
     * is seeded from the clock, so runs differ.
     */
    public GameCanvas() {
        instance = this;
        setFullScreenMode(true);
        troopIcons[0] = new Sprite();
        troopIcons[0].spriteId = 1;
        troopIcons[0].setAnimation(2);
        troopIcons[1] = new Sprite();
        troopIcons[1].spriteId = 1;
        troopIcons[1].setAnimation(2);
        troopIcons[2] = new Sprite();
        troopIcons[2].spriteId = 1;
        troopIcons[2].setAnimation(6);
        cursorSprite = new Sprite();
        cursorSprite.spriteId = 0;
        cursorSprite.setAnimation(1);
        bannerSprite = new Sprite();
        bannerSprite.spriteId = 3;
        controlsSprite = new Sprite();
        controlsSprite.spriteId = 28;
        resetCheats();
        random = new Random(System.currentTimeMillis());
    }

    private static void resetPlayTime() {
        playTime = 0L;
    }

    private static void updatePlayer() {
        player.update();
    }

    /**
     * serviceRepaints blocks until the pending paint has finished, so the frame is drawn before
     * the frame-rate limit runs.
     */
    private void repaintNow() {
        repaint();
        serviceRepaints();
    }

    /**
     * Motion runs before attacks within a tick. The shake timer counts down and stops at 0.
     */
    private static void tickWorld() {
        player.updateMotion();
        player.updateAttacks();
        if (Assets.shakeTimer > 0) {
            Assets.shakeTimer--;
        }
        player.updateEffects();
        tickObjects();
    }

    /**
     * The new thread calls run() once. Later frames are queued through callSerially, not by this
     * thread.
     */
    public final void startThread() {
        new Thread(this).start();
    }

    /**
     * Level state and data are cleared before the player is reset, all troop counts are zeroed and
     * every entity and actor is reset. The clock is then refilled from timeLimit and 30 slots are
     * allocated. The level starts in screen 15, the intro.
     */
    private void startLevel() {
        resetLevelState();
        clearLevelData();
        player.action = 0;
        player.reset();
        player.safeTicks = 0;
        player.troopsLight = 0;
        player.troopsHeavy = 0;
        player.troopsSpecial = 0;
        for (int i = 0; i < Assets.entityCount; i++) {
            Assets.entities[i].reset();
        }
        for (int i = 0; i < levelActorCount; i++) {
            levelActors[i].reset();
        }
        elapsedMillis = timeLimit;
        clearSlots();
        initSlots(30);
        player.controllable = false;
        player.setControllable(false, 0);
        player.command = 0;
        rebuildVisible();
        Assets.eventCount = 0;
        Assets.eventPending = false;
        // The rectangle is inclusive, so a 152-pixel view spans viewX to viewX + 151.
        redrawBackgroundSprites(viewX, viewY, viewX + 152 - 1, viewY + 152 - 1);
        setScreen(15);
    }

    /**
     * Clears per-level counters and troop tracking, and rewinds the banner to frame 0 of animation
     * 1 so the intro screen can wait for it to finish again.
     */
    private static void resetLevelState() {
        snapCamera = true;
        deploying = false;
        releaseTimer = 0;
        dialogStates[0] = 1;
        dialogStates[1] = 1;
        for (int i = 0; i < 3; i++) {
            hudSlotStates[i] = 3;
            troopSnapshot[i] = 0;
            troopsEnRoute[i] = 0;
        }
        bannerSprite.setAnimation(1);
        bannerSprite.currentFrame = 0;
        bannerSprite.frameTimer = 0;
        bannerSprite.animationDone = false;
        bonusActive = false;
        updateCullRect();
        timeRowStep = 0;
        lightRowStep = 0;
        specialRowStep = 0;
        hitsRowStep = 0;
        totalRowStep = 0;
        blockCursor = 0;
        musicToReplay = -1;
    }

    /**
     * Clears what the last try of the level left behind, for a restart that does not reload it:
     * the troops' spawn point, the finished target and the screen shake.
     */
    private static void clearLevelData() {
        troopSpawnPoint = null;
        targetFinished = false;
        Assets.shakeTimer = 0;
    }

    /**
     * Each axis eases its velocity toward the remaining distance. The player is halted only on
     * exact arrival; until then it keeps animation 255. Callers test arrival by comparing
     * positions after this call.
     */
    private static void movePlayerTo(int[] pos) {
        player.velocity[0] = easeStep(pos[0] - player.position[0], player.velocity[0]);
        player.velocity[1] = easeStep(pos[1] - player.position[1], player.velocity[1]);
        if (player.position[0] == pos[0] && player.position[1] == pos[1]) {
            player.halt();
            return;
        }
        player.setAnimation(255);
    }

    private void updateCameraAndWorld() {
        updateCamera(player);
        updateSlots();
        tickWorld();
    }

    public final void run() {
        try {
            if (!exitRequested) {
                if (!hidden) {
                    syncMenuCache();
                    switch (screenState) {
                        default:
                            break;

                        case 2:
                            // When openPauseMenu reports true, the rest of this screen's update is
                            // skipped for the frame.
                            if (openPauseMenu(false)) {
                                break;
                            }
                            updateMovement();
                            updatePlayer();
                            updateCameraAndWorld();
                            break;

                        // 16416 is 16384 | 32, the same two key bits as keyGroups[2].
                        case 12:
                            if (isKeyHeld(16416)) {
                                nextStage();
                                topBarUnclipped = true;
                            }
                            break;

                        // While the banner animation plays, the player is held still and softKeysOnly
                        // is set. When it finishes, softKeysOnly is cleared, the play time
                        // (playTime) is zeroed and play moves to screen 2. The world is still
                        // updated on that frame.
                        case 15:
                            if (openPauseMenu(false)) {
                                break;
                            }
                            softKeysOnly = true;
                            player.halt();
                            updatePlayer();
                            if (bannerSprite.animationDone) {
                                levelEnded = false;
                                softKeysOnly = false;
                                resetPlayTime();
                                setScreen(2);
                            }
                            updateCameraAndWorld();
                            break;

                        case 26:
                            if (openPauseMenu(false)) {
                                break;
                            }
                            player.controllable = false;
                            player.setControllable(false, 0);
                            updatePlayer();
                            movePlayerTo(markerTarget);
                            // Arrival is exact equality, matching the halt condition in
                            // movePlayerTo.
                            if (player.position[0] == markerTarget[0] && player.position[1] == markerTarget[1]) {
                                setScreen(25);
                                startScript(pendingScript);
                            }
                            updateCameraAndWorld();
                            break;

                        case 3:
                            updatePlayer();
                            movePlayerTo(boardTarget);
                            handleLevelTick();
                            updateCameraAndWorld();
                            break;

                        case 21:
                            advanceSequence();
                            break;

                        case 5:
                            runLoadStep();
                            break;

                        case 9:
                            updateLoading();
                            break;

                        // World updates stop once countdown reaches 100.
                        case 32:
                            tickCountdown();
                            if (countdown >= 100) {
                                break;
                            }
                            updateCameraAndWorld();
                            break;

                        case 33:
                            updateIntro();
                            break;

                        case 6:
                            updateScreen();
                            updateSlots();
                            break;
                        case 7:
                            updateScreen();
                            break;

                        case 8:
                            initResources();
                            break;

                        case 30:
                            updateMoreGames();
                            break;

                        case 28:
                            updateTutorialEnd();
                            break;

                        case 29:
                            updateHintsPrompt();
                            break;

                        case 24:
                            updateTutorialPrompt();
                            break;

                        case 13:
                            updateSoundPrompt();
                            break;

                        case 10:
                            startNewGame();
                            break;

                        case 14:
                            handleCreditsInput();
                            break;

                        case 25:
                            runScriptStep();
                            break;
                    }
                    repaintNow();
                }
                limitFrameRate(50);
                resetFrameTimer();
                // Requiring lastScreen == 2 as well skips the first frame after entering screen 2,
                // so the clocks only run from the second frame of play onward.
                if (screenState == 2 && lastScreen == 2 && !hidden) {
                    // Each frame adds at least 50 ms even when it finished sooner: a 30 ms frame
                    // adds 50, an 80 ms frame adds 80. The same rule applies to elapsedMillis below.
                    playTime += frameDelta <= 50L ? 50L : frameDelta;
                    if ((mapFlags & 2) != 0) {
                        elapsedMillis -= frameDelta <= 50L ? 50L : frameDelta;
                        // Both tests together reduce to elapsedMillis <= -1000, so after the clock
                        // reaches zero there is one more second before a light troop is lost.
                        // Resetting elapsedMillis to 0 restarts that second, so one troop is lost per
                        // second of overtime (20 frames at the 50 ms minimum step). The screen
                        // changes to 7 when the last one goes.
                        if (elapsedMillis <= 0L && elapsedMillis <= -1000L) {
                            player.troopsLight--;
                            if (player.troopsLight <= 0) {
                                setScreen(7);
                                openConfirmDialog(96);
                            } else {
                                elapsedMillis = 0L;
                                setSlotState(1);
                            }
                        }
                    }
                }
                resumeMusic();
                lastScreen = screenState;
                // resumeFrames counts frames, not milliseconds.
                if (resumeFrames > 0) {
                    resumeFrames--;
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
            ex.printStackTrace();
        }
    }

    /**
     * Stage 13 is the tutorial.
     */
    public static boolean isTutorialStage() {
        if (stageNumber == 13) {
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
        // Deployment and the end-of-level checks only start once the player stands exactly on
        // boardTarget. movePlayerTo must therefore land on the exact coordinates, not near them.
        if (player.position[0] == boardTarget[0] && player.position[1] == boardTarget[1]) {
            player.setHeading(0, 45);
            // Level flag bit 0, or the tutorial stage, ends the level. Each branch waits for
            // player.animationDone before changing screen: to 28 with hudTick set to 0 on
            // the tutorial stage, otherwise to 12.
            if ((mapFlags & 1) != 0 || isTutorialStage()) {
                if (currentMusic != 8) {
                    currentMusic = -1;
                }
                if (isTutorialStage()) {
                    if (currentMusic != 8) {
                        playSound(8);
                    }
                    if (player.animationDone) {
                        setScreen(28);
                        hudTick = 0;
                        return;
                    }
                } else {
                    setFollowOffset(new int[2]);
                    if (currentMusic != 8) {
                        playSound(8);
                    }
                    if (player.animationDone) {
                        setScreen(12);
                    }
                }
                return;
            }
            // troopSpawnPoint is created once, at the player's position raised by 256 on axis 2. It
            // stays the same until something clears it back to null.
            if (troopSpawnPoint == null) {
                troopSpawnPoint = new int[3];
                troopSpawnPoint[0] = player.position[0];
                troopSpawnPoint[1] = player.position[1];
                troopSpawnPoint[2] = player.position[2] + 256;
                fadeLevel = 4;
            }
            if (deploying) {
                if (player.troopsLight == 0 && player.troopsHeavy == 0 && player.troopsSpecial == 0 && targetSprite.animation == 0) {
                    targetSprite.setAnimation(2);
                    spawnEntity(targetSprite.position, 31, 2);
                }
                // The snapshot is taken only while all three saved counts are zero, which is the
                // first deploying frame that has troops. levelEnded restores the counts from it.
                if (troopSnapshot[0] == 0 && troopSnapshot[1] == 0 && troopSnapshot[2] == 0) {
                    playSound(8);
                    troopSnapshot[0] = player.troopsLight;
                    troopSnapshot[1] = player.troopsHeavy;
                    troopSnapshot[2] = player.troopsSpecial;
                    troopsEnRoute[0] = player.troopsLight;
                    troopsEnRoute[1] = player.troopsHeavy;
                    troopsEnRoute[2] = player.troopsSpecial;
                }
                // Release order is fixed: every light troop goes out before any heavy one, and
                // every heavy one before any special one. Each uses its own addTroop arguments and
                // slot state.
                if (releaseTimer == 0) {
                    if (player.troopsLight > 0) {
                        addTroop(troopSpawnPoint, bounds, 2, 0, 0, false);
                        setSlotState(1);
                        player.troopsLight--;
                        if (player.troopsLight < 0) {
                            player.troopsLight = 0;
                        }
                    } else if (player.troopsHeavy > 0) {
                        addTroop(troopSpawnPoint, bounds, 2, 1, 0, false);
                        setSlotState(2);
                        player.troopsHeavy--;
                        if (player.troopsHeavy < 0) {
                            player.troopsHeavy = 0;
                        }
                    } else if (player.troopsSpecial > 0) {
                        addTroop(troopSpawnPoint, bounds, 7, 0, 0, false);
                        setSlotState(3);
                        player.troopsSpecial--;
                        if (player.troopsSpecial < 0) {
                            player.troopsSpecial = 0;
                        }
                    }
                }
                // Modulo 1 always gives 0, so the release branch above runs on every frame while
                // deploying and releases one troop per frame.
                releaseTimer = (releaseTimer + 1) % 1;
            }
        }
        // Once every troop is out and none remain, the target switches to animation 2. The checks
        // for animations 0, 2 and 3 stop this from firing again after it has started or finished.
        if (troopsEnRoute[0] <= 0 && troopsEnRoute[1] <= 0 && troopsEnRoute[2] <= 0 && player.troopsLight <= 0 && player.troopsHeavy <= 0 && player.troopsSpecial <= 0 && targetSprite.animation != 3 && targetSprite.animation != 0 && targetSprite.animation != 2) {
            targetSprite.setAnimation(2);
            spawnEntity(targetSprite.position, 31, 2);
        }
        // Animation 3 running to its end marks the target as finished.
        if (targetSprite != null && targetSprite.animationDone && targetSprite.animation == 3) {
            targetFinished = true;
        }
        // At the level end the troop counts are restored from the snapshot taken at the start of
        // deployment, and play returns to screen 12.
        if (levelEnded) {
            stopPlayer(8);
            player.troopsLight = troopSnapshot[0];
            player.troopsHeavy = troopSnapshot[1];
            player.troopsSpecial = troopSnapshot[2];
            setScreen(12);
        }
    }

    protected boolean started = false;
    boolean clearPending;
    public static int frameTick;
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
    public static int[] workPosA;
    public static int[] workPosB;
    public static boolean soundEnabled = true;
    // Two anim bitmasks per stage
    static int[] stageAnimMasks;
    // Bitmasks of the anims needed outside the stages
    static int[] menuAnimMasks = new int[2];
    public static boolean moreGamesSeen;
    public static Image logoImage = null;
    public static Image[] bannerImages = null;
    static int[] endPos = new int[3];
    public static int[] dialogTextIds;
    public static boolean hasMessage;
    public static int messageTextId;
    /**
     * Index into anims and spriteImages for each entry; also the id that isAnimInMasks tests.
     */
    static short animPackIds[];
    // module rectangles, four bytes each
    static byte animModuleRects[][];
    // frame parts, four bytes each
    static byte animFrameParts[][][];
    // cell pairs: frame index and attribute
    static byte animActionCells[][][];
    // number of cells of each action
    static byte animActionLengths[][];
    /**
     * Four header bytes per entry, read before the module rectangles.
     */
    static byte animHeaders[][];
    public static int offsetX;
    public static int offsetY;
    public static int menuAnimPhase;
    public static int menuAnimTicks;
    public static int cursor;
    public static int blinkCounter;
    public static int loadProgress;
    /**
     * Current number of visible items
     */
    public static int actorCount;

    public final void paint(Graphics g)
    {
        // topBarUnclipped flips on every paint. drawSlots clears it and some screens set it, which
        // decides whether drawAnimFrame may draw into the top bar.
        topBarUnclipped=!topBarUnclipped;
        // With resumeFrames at 2 nothing is drawn, not even messages.
        if(this.resumeFrames == 2)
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
            setSoftKeys(-1, 3);
            if (hasMessage)
            {
                drawScanlines(g, 0);
            }
            drawMessage(g);
            drawLayer(g, 0);
            drawOverlay(g);
            if ((mapFlags & 2) != 0)
            {
                drawTimer(g);
            }
            drawDialogs(g);
            break;

        case 3:
            scrollMap(g, scrollX, scrollY);
            paintObjects(g);
            drawLayer(g, 0);
            drawTopBarBackground(g);
            drawSlots(g);
            drawDialogs(g);
            drawMessage(g);
            break;

        case 5:
            clearScreen(g);
            drawImage(g, logoImage, 66, 73, 3);
            paintProgressTop(g);
            break;

        case 6:
            paintScreen(g);
            drawLayer(g, 0);
            break;

        case 7:
            paintScreen(g);
            topBarUnclipped=true;
            drawTopBarBackground(g);
            drawSlots(g);
            break;

        case 8:
        case 10:
            clearScreen(g);
            break;

        case 9:
        case 21:
            // The background is redrawn on the first call (loadProgress 0) or while resumeFrames
            // is positive. Setting loadProgress to 5 keeps later frames drawing only the bar, and
            // above 100 the loading screen is not drawn.
            if (resumeFrames > 0 || loadProgress == 0)
            {
                if (loadProgress > 100)
                {
                    break;
                }
                if (useBanners)
                {
                    // Stage resources are released and collected before the menu images are
                    // loaded.
                    clearState();
                    System.gc();
                    if (bannerImages == null)
                    {
                        loadMenuImages(1);
                    }
                    drawBanners(g);
                }
                else
                {
                    g.setColor(16358956);
                    g.fillRect(0, 0, 132, 176);
                    paintLoadingBackground(g);
                }
                loadProgress = 5;
            }
            paintProgressBottom(g);
            drawLoadingCaption(g, stageNumber);
            break;

        case 12:
            drawResultScreen(g);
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
            // drawSoftKeys and drawDebugInfo.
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
            // Keeps bannerSprite at the screen centre (66, 88) in world coordinates.
            bannerSprite.x = scrollX + 66;
            bannerSprite.y = scrollY + 88;
            if (!isTutorialStage())
            {
                bannerSprite.draw(g);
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
            drawMoreGames(g);
            break;

        case 32:
            scrollMap(g, scrollX, scrollY);
            drawLayer(g, 2);
            paintObjects(g);
            drawLayer(g, 0);
            drawTopBarBackground(g);
            drawSlots(g);
            drawDialogs(g);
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
                savedTimers[i] = visibleSprites[i].frameTimer;
            }

            paintObjects(g);
            for(int j = 0; j < actorCount; j++)
                visibleSprites[j].frameTimer = savedTimers[j];

            drawIntroScene(g);
            break;

        default:
            break;
        }
        // Runs after every screen, except when a branch has already returned.
        drawSoftKeys(g);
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
        drawAnimFrame(g, 23, 8, -26 + yOffset, getCellFrame(23, 0, 0));
        long timeLeft = (elapsedMillis <= 0L) ? 0L : elapsedMillis;
        String timerText = String.valueOf(timeLeft / 1000L);
        drawWrappedText(g, timerText, 0, 4, 30, 4, 1, 20, false, 0, numberColorIndex);
    }

    private static boolean drawSlotValue(Graphics graphics, int index) {
        drawStatPanel(graphics, index, endPos[index]);
        return true;
    }

    private static void drawStatPanel(Graphics g, int slot, int yPos) {
        int yOffset = 0;
        if (screenState == 7) {
            yOffset = 35;
        }
        // Stages 4, 7 and 12 show no timer. The panels draw it once, with slot 0.
        if (slot == 0 && stageNumber != 4 && stageNumber != 7 && stageNumber != 12) {
            drawTimer(g);
        }
        switch (slot) {
            case 0:
                // Negative counts show as 0.
                String text = "x " + ((player.troopsLight >= 0) ? player.troopsLight : 0);
                int color = 1;
                if (elapsedMillis / 1000L <= 0L && (mapFlags & 0x2) != 0) {
                    color = 1 + blinkCounter % 2;
                }
                drawWrappedText(g, text, 0, 38, 30 + yPos, 4, 1, 20, false, 0, color);
                // Each slot selects its own palette of anims[2] before drawing icon frame 10.
                anims[2].setPalette(0);
                drawAnimFrame(g, 1, 42, -26 + yOffset, 10);
                break;
            case 1:
                drawWrappedText(g, "x " + ((player.troopsHeavy >= 0) ? player.troopsHeavy : 0), 0, 71, 30 + yPos, 4, 1, 20, false, 0, 1);
                anims[2].setPalette(1);
                drawAnimFrame(g, 1, 73, -26 + yOffset, 10);
                break;
            case 2:
                drawWrappedText(g, "x " + ((player.troopsSpecial >= 0) ? player.troopsSpecial : 0), 0, 101, 30 + yPos, 4, 1, 20, false, 0, 1);
                anims[2].setPalette(2);
                drawAnimFrame(g, 1, 102, -26 + yOffset, 10);
                break;
        }
    }

    private static void drawActorTag(Graphics g, int type, int count, int x, int y) {
        String text = "* " + count;
        anims[2].setPalette(0);
        drawAnimFrame(g, 1, x, y, troopIcons[type].currentFrame);
        drawWrappedText(g, text, 0, x + 9, y + 8, 4, 1, 20, false, 1, 0);
    }

    /**
     * HUD slot states: 0 draws at rest, 2 and 3 draw at endPos and then move to 1 and 0, and 1
     * draws nothing.
     */
    private static void updateSlotAnim(Graphics g, int slot) {
        switch (hudSlotStates[slot]) {
            case 0:
                if (slot == 0 && screenState == 3) {
                    hudSlotStates[slot] = 0;
                }
                drawStatPanel(g, slot, 0);
                return;
            case 2:
                if (drawSlotValue(g, slot)) {
                    hudSlotStates[slot] = 1;
                    return;
                }
                break;
            case 3:
                if (drawSlotValue(g, slot)) {
                    hudSlotStates[slot] = 0;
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
        topBarUnclipped=false;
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
    private static void setDialogText(int id, boolean autoClose, int slot) {
        if (dialogTextIds[slot] == id && !dialogAutoClose[slot] && (dialogStates[slot] == 0 || dialogStates[slot] == 3)) {
            return;
        }
        dialogTextIds[slot] = id;
        setSlotState(slot == 0 ? 0 : 4);
        dialogAutoClose[slot] = autoClose;
        flagsB[slot] = false;
        dialogDone = false;
    }

    /**
     * Does nothing when hintsEnabled is false. With showPrompt set, slot 1 also shows text 57 with the
     * same flag.
     */
    public static void showHint(int id, boolean autoClose, boolean showPrompt) {
        if (!hintsEnabled) {
            return;
        }
        setDialogText(id, autoClose, 0);
        if (showPrompt) {
            setDialogText(57, autoClose, 1);
        }
    }

    /**
     * State 2 makes the next drawDialogs pass hide the slot and set dialogDone. Slot 1 is
     * left alone when it is already hidden.
     */
    public static void closeDialogs() {
        dialogStates[0] = 2;
        if (dialogStates[1] != 1) {
            dialogStates[1] = 2;
        }
    }

    /**
     * Dialog slot states: 3 starts a 30-frame display, 0 shows it and counts down, 2 hides it on
     * the next pass and sets dialogDone, and 1 is hidden. Slot 0 is drawn above dialogBaseY[0] and
     * slot 1 below dialogBaseY[1], shifted by the text height. Two lines give 14 * 2 + 8 = 36
     * pixels.
     */
    private static void drawDialogs(Graphics g) {
        for (int i = 0; i < 2; i++) {
            if (dialogStates[i] != 1) {
                int textHeight = 0;
                if (dialogTextIds[i] >= 0 && dialogTextIds[i] < cacheBytes.length) {
                    String s = decodeUtf8(cacheBytes[dialogTextIds[i]]);
                    int lineCount = countLines(s, 0, 0, true);
                    textHeight = 14 * lineCount + 8;
                }
                switch (dialogStates[i]) {
                    case 0:
                        dialogTimers[i]--;
                        if (dialogTimers[i] <= 0) {
                            // When its timer runs out, a slot whose flag is set closes itself.
                            // Otherwise it stays shown and only dialogDone is raised.
                            if (dialogAutoClose[i]) {
                                dialogStates[i] = 2;
                            } else {
                                dialogDone = true;
                            }
                        }
                        drawDialogEntry(g, i, dialogTextIds[i], dialogBoxX, dialogBaseY[i] + (i == 0 ? -textHeight : textHeight));
                        break;
                    case 2:
                        dialogStates[i] = 1;
                        dialogDone = true;
                        break;
                    case 3:
                        dialogStates[i] = 0;
                        dialogTimers[i] = 30;
                        break;

                }
            }
        }
    }

    private static void setMessage(boolean shouldShow, int msgId) {
        messageTextId = msgId;
        hasMessage = shouldShow;
    }

    private void drawMessage(Graphics g) {
        if (!hasMessage) {
            return;
        }
        drawCenteredDialog(g, messageTextId);
        setSoftKeys(2, 1);
    }

    private static void drawCenteredDialog(Graphics g, int id) {
        drawDialogLine(g, id, 66, 92);
    }

    private static void drawDialogLine(Graphics g, int id, int centerX, int y) {
        final int lineHeight = 14;
        String s = decodeUtf8(cacheBytes[id]);
        int lineCount = countLines(s, 0, 0, true);
        // center the text block vertically around y
        int textY = y - ((lineCount - 1) * lineHeight - 12) / 2;
        // Three lines at y 92 start at 92 - (28 - 12) / 2 = 84.
        drawWrappedText(g, s, 0, centerX, textY, 1, lineCount, 20, true, 1, 0);
    }


    private void redrawStage(Graphics g) {
        scrollMap(g, scrollX, scrollY);
        drawScanlines(g, 0);
        g.setClip(0, 0, 132, 176) ;
        if (clearPending) {
            g.setClip(0, 0, 132, 176) ;
            g.setColor(0x53294f);
            g.fillRect(0, 0,132, 35);
            // Set so that the next HUD draw may reach into the refilled bar; clearing clearPending
            // makes the refill happen once.
            topBarUnclipped=true;
            clearPending = false;
        }
    }

    private void drawPauseMenu(Graphics g) {
        redrawStage(g);
        int rowY = 68;
        drawCenteredText(g, decodeUtf8(cacheBytes[16]));
        topBarUnclipped=true;
        // Six entries 16 pixels apart, starting at y 65. The entry under the cursor uses colour 1
        // and a different style argument.
        for (int i = 0; i < 6; i++) {
            int color = cursor != i ? 0 : 1;
            if (cursor == i) {
                drawWrappedText(g, decodeUtf8(cacheBytes[pauseMenuTextIds[i]]), 0, 66, rowY - 3, 1, 1, 20, false, 0, color);
            } else {
                drawWrappedText(g, decodeUtf8(cacheBytes[pauseMenuTextIds[i]]), 0, 66, rowY - 3, 1, 1, 20, false, 1, color);
            }
            rowY += 16;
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
        int capDiameter = 11;
        int capWidth = 6;
        g.setColor(color);
        y += 2;
        g.fillRect(centerX - width / 2 + capWidth, y - 7, width - 2 * capWidth, capDiameter);
        g.fillArc(centerX - width / 2 - 7 + 1 + capWidth, y - 7, capDiameter, capDiameter, 90, 360);
        g.fillArc(centerX + width / 2 - 7 - 1 - capWidth, y - 7, capDiameter, capDiameter, 90, 360);
        if (drawCurve) {
            g.fillArc(centerX - width / 2 - 21 + capWidth, y - 12, 20, 20, 90, 360);
            drawAnimPart(g, 0, 41, 0, centerX - width / 2 - 15 + 11, y, 0);
        }
    }

    private void drawMainMenu(Graphics g) {
        drawBanners(g);
        switch (menuAnimPhase) {
            case 0:
                drawMainMenuRows(g, 0, cursor, 66, 108);
                if (cursor == 4 && !moreGamesSeen) {
                    drawPulse(g);
                }
                break;
            case 1:
                // Each row is held for two frames, since menuAnimTicks advances once per paint and is
                // halved.
                drawMainMenuRows(g, 1 + menuAnimTicks / 2, cursor, 66, 108);
                menuAnimTicks++;
                if (menuAnimFinished()) {
                    menuAnimPhase = 0;
                }
                break;
            case 2:
                drawMainMenuRows(g, 3 + menuAnimTicks / 2, cursor, 66, 108);
                menuAnimTicks++;
                if (menuAnimFinished()) {
                    menuAnimPhase = 0;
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
                if (hudSlotStates[slot] != 3 && hudSlotStates[slot] != 0) {
                    hudSlotStates[slot] = 3;
                    return;
                }
                break;
            case 0:
                dialogStates[0] = 3;
                break;
            case 4:
                dialogStates[1] = 3;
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
        int byteCount = 0;
        animPackIds[idx] = (short) in.readUnsignedShort();
        for (int i = 0; i < 4; i++) {
            animHeaders[idx][i] = in.readByte();
        }
        // module rectangles
        int rectCount = in.readUnsignedShort();
        animModuleRects[idx] = new byte[rectCount * 4];
        in.readFully(animModuleRects[idx]);
        byteCount = 4 + rectCount * 4;
        // frames built from module parts
        int frameCount = in.readUnsignedShort();
        byteCount += 2;
        animFrameParts[idx] = new byte[frameCount][];
        for (int i = 0; i < frameCount; i++) {
            in.readUnsignedByte();
            in.readUnsignedByte();
            int partCount = in.readUnsignedByte();
            byteCount += 3;

            animFrameParts[idx][i] = new byte[partCount * 4];
            in.readFully(animFrameParts[idx][i]);
            byteCount += partCount * 4;
        }
        // actions as sequences of cells
        int actionCount = in.readUnsignedShort();
        byteCount += 2;
        animActionLengths[idx] = new byte[actionCount];
        animActionCells[idx] = new byte[actionCount][];
        for (int i = 0; i < actionCount; i++) {
            in.readUnsignedByte();
            int cellCount = in.readUnsignedByte();
            byteCount += 2;
            animActionLengths[idx][i] = (byte) cellCount;
            animActionCells[idx][i] = new byte[2 * cellCount];
            in.readFully(animActionCells[idx][i]);
            byteCount += 2 * cellCount;
        }
        return byteCount;
    }

    private int loadAnimData() throws Exception {
        openResource(new DataInputStream(getClass().getResourceAsStream("/a.bin")));
        int totalBytes = 0;
        int entryCount = readShortResource();
        totalBytes += 2;
        animPackIds = new short[entryCount];
        animModuleRects = new byte[entryCount][];
        animFrameParts = new byte[entryCount][][];
        animActionCells = new byte[entryCount][][];
        animActionLengths = new byte[entryCount][];
        animHeaders = new byte[entryCount][4];
        for (int i = 0; i < entryCount; i++) {
            // The entry length is not needed when every entry is parsed, so it is read and
            // dropped.
            readShortResource();
            totalBytes += 2;
            totalBytes += readAnimEntry(dataStream, i);
        }
        openResource(null);
        releaseAnimBuffers();
        return totalBytes;
    }

    private static void releaseAnimBuffers() {
        // Entries 0 to 3 and 28 stay resident. animPackIds and animHeaders are kept for every
        // entry, so loadStageData can still test each entry's id.
        for (int i = 4; i < animPackIds.length; i++) {
            if (i == 28) {
                continue;
            }
            animModuleRects[i] = null;
            animFrameParts[i] = null;
            animActionCells[i] = null;
            animActionLengths[i] = null;
        }
        System.gc();
    }

    /**
     * loadAnimData must have run first, since the filters read animPackIds. Mode 0 loads every
     * entry, mode 1 filters by the pair in menuAnimMasks, and mode 2 filters by the stageAnimMasks pair of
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
                        if (isAnimInMasks(menuAnimMasks[0], menuAnimMasks[1], animPackIds[i])) {
                            totalBytes += readAnimEntry(dataStream, i);
                        } else {
                            skipResource(len);
                        }
                        break;
                    case 2:
                        // stageNumber counts from 1, so stage 1 uses stageAnimMasks[0] and
                        // stageAnimMasks[1].
                        if (isAnimInMasks(stageAnimMasks[(stageNumber - 1) * 2], stageAnimMasks[(stageNumber - 1) * 2 + 1], animPackIds[i])) {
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
    private static boolean hasAnimCell(int animId, int action, int cell) {
        if (animActionCells[animId] == null
                || action < 0
                || action >= animActionLengths[animId].length
                || cell < 0
                || cell >= animActionLengths[animId][action]) {
            return false;
        }
        return true;
    }

    public static int getCellDuration(int animId, int action, int cell) {
        if (hasAnimCell(animId, action, cell)) {
            return animActionCells[animId][action][cell * 2 + 1] & 0xff;
        }
        return -1;
    }

    private static void drawAnimAt(Graphics g, int animId, int action, int cell, int[] worldPos, int palette) {
        int[] pos = Sprite.project(worldPos);
        // The world position is turned into screen space, shifted by the scroll and by offsetX and
        // offsetY.
        int drawX = pos[0] - scrollX + offsetX;
        int drawY = pos[1] - scrollY + offsetY;
        drawAnimPart(g, animId, action, cell, drawX, drawY, palette);
    }

    private static void drawAnimPart(Graphics g, int animId, int action, int cell, int x, int y, int palette) {
        if (anims[animPackIds[animId]] != null) {
            anims[animPackIds[animId]].setPalette(palette);
        }
        // Applied after the per-call palette, so it overrides that palette when both target the
        // same Anim.
        if (animId == 1 && action >= 5) {
            anims[2].setPalette(2);
        }
        drawAnimFrame(g, animId, x, y, getCellFrame(animId, action, cell));
    }

    public static int getCellFrame(int animId, int action, int cell) {
        if (hasAnimCell(animId, action, cell)) {
            return animActionCells[animId][action][cell * 2] & 0xff;
        }
        return -1;
    }

    public static void drawAnimFrame(Graphics g, int animId, int offX, int offY, int frame) {
        final int MAX_WIDTH = 132;
        final int MAX_HEIGHT = 176;
        // A negative frame, as getCellFrame returns for a missing cell, draws nothing.
        if ((spriteImages[animPackIds[animId]] == null && anims[animPackIds[animId]] == null)
                || frame < 0) {
            return;
        }
        // Each part record is four bytes: module index, transform bits, signed x offset and signed
        // y offset. The module index is multiplied by four to address its rectangle, whose width
        // and height sit at bytes 2 and 3.
        byte[] imgRecs = animFrameParts[animId][frame];
        for (int j = 0; j < imgRecs.length; j += 4) {
            int index = imgRecs[j] & 0xff;
            index *= 4;
            int trans = imgRecs[j + 1] & 0xff;
            int w = animModuleRects[animId][index + 2] & 0xff;
            int h = animModuleRects[animId][index + 3] & 0xff;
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
                    // When topBarUnclipped is set, parts may reach into the 35-pixel top bar; otherwise
                    // they are clipped to the play area below it. The clip is set again for every
                    // part.
                    if (topBarUnclipped) {
                        g.setClip(0, 0, MAX_WIDTH, MAX_HEIGHT);
                        break;
                    }
                    g.setClip(0, 35, MAX_WIDTH, 141);
                    break;
                default:
                    drawY = offY;
                    g.setClip(0, 0, MAX_WIDTH, MAX_HEIGHT);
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
            if (anims[animPackIds[animId]] != null) {
                anims[animPackIds[animId]].drawFrame(g, (index >> 2), drawX, drawY, trans, 20);
            } else if (spriteImages[animPackIds[animId]] != null) {
                Image img = spriteImages[animPackIds[animId]][index >> 2];
                drawImageRegion(g, img, 0, 0, w, h, trans, drawX, drawY, 20);
            }
        }
    }

    /**
     * Distances are compared squared, with no square root. The result is exact while the summed
     * squares fit in an int.
     */
    public static boolean isWithinRadius2D(int[] pos1, int[] pos2, int radius) {
        int dx = pos1[0] - pos2[0];
        int dy = pos1[1] - pos2[1];
        int radiusSq = radius * radius;
        int distSq = dx * dx + dy * dy;
        return distSq <= radiusSq;
    }

    public static boolean isWithinRadius3D(int[] pos1, int[] pos2, int radius) {
        int dx = pos1[0] - pos2[0];
        int dy = pos1[1] - pos2[1];
        int dz = pos1[2] - pos2[2];
        int radiusSq = radius * radius;
        int distSq = dx * dx + dy * dy + dz * dz;
        return distSq <= radiusSq;
    }

    public static int getCellCount(int animId, int action) {
        // each cell takes two bytes
        return animActionCells[animId][action].length / 2;
    }

    private static void runStageStep(int stage) {
        updateStage(stage);
    }

    private static void updateStage(int stage) {
        loadLevel(stage);
        loadTables();
    }

	public static int screenBeforePause;
	public static int cameraY;
	public static GameState player;
	public static int inputX;
	public static int inputY;
	public static int keysHeld;
	public static int keysReleased;
	public static boolean keysIgnored;
	public static boolean softKeysOnly = false;
	public static boolean savedSoftKeysOnly;
	public static boolean countingPresses;
	public static int lastPressedKey;
	public static int countedKeys;
	public static int pressCount;
	public static int itemTotal;
	public static int controlScheme = 0;
	public static boolean tutorialFromMenu;
	public static boolean introDone;
	public static final int[] noOffset = { 0, 0, 0 };
	public static int[][] heightTemplates;
	public static int[] tileWords;
	public static short[][] blockTiles;
	public static int[] blockWidths;
	public static int[] blockHeights;
	public static int[][] blockOrigins;
	public static int[] blockIds;
	public static int[][][] edgePoints;
	public static int[][] edgeGroupHeaders;
	public static int[][] regionData;
	public static int[][] collisionGrid;
	public static int[][][] paths;
	public static int heightTemplate;
	public static int baseHeight;
	public static Sprite[] levelSprites;
	public static int levelSpriteCount;
	static short blockMapChunk;
	static int currentSfx;
	public static boolean musicInterrupted;
	public static int interruptedMusic;

	private static void loadLevel(int level) {
		try {
			// Two levels share one file. Levels 1 and 2 read lvp0.bin components 0 and 1, and
			// level 5 reads lvp2.bin component 0.
			String fileName = "/lvp" + ((level - 1) / 2) + ".bin";
			int componentIndex = (level - 1) % 2;
			if (level == stageCount)
			{
				componentIndex = 0;
				fileName = "/lvp6.bin";
			}
			
			openResource(new DataInputStream(fileName.getClass().getResourceAsStream(fileName)));
			readResourceIndex();
			// Jumps from the end of the index to the start of the chosen component.
			skipResource(chunkOffsets[componentIndex] - streamPos);
			readIntResource();
			if (readShortResource() != 154) {
				// The first requestExit call only sets exitRequested, so loading carries on after a bad
				// 154 check.
				instance.requestExit();
			}
			itemTotal = readShortResource();
			blockMapChunk = readShortResource();
			offsetX = readShortResource();
			offsetY = readShortResource();
			mapFlags = readShortResource();
			// The stored value is in seconds, so 90 becomes 90000 ms.
			elapsedMillis = timeLimit = readShortResource() * 1000;

			// Skips a length-prefixed block. The next read is the first table used by loadTables.
			skipResource(readIntResource());
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void loadTables() {
		try {
			heightTemplates = new int[readShortResource()][5];
			for (int i = 0; i < heightTemplates.length; i++) {
				for (int j = 0; j < 5; j++) {
					heightTemplates[i][j] = readIntResource();
				}
			}
			tileWords = new int[readIntResource()];
			for (int i = 0; i < tileWords.length; i++) {
				tileWords[i] = readIntResource();
			}
			blockWidths = new int[readIntResource()];
			blockHeights = new int[blockWidths.length];
			blockIds = new int[blockWidths.length];
			blockOrigins = new int[blockWidths.length][3];
			blockTiles = new short[blockWidths.length][];
			for (int i = 0; i < blockWidths.length; i++) {
				blockIds[i] = readIntResource();
				blockOrigins[i][0] = readIntResource();
				blockOrigins[i][1] = readIntResource();
				blockOrigins[i][2] = readIntResource();
				blockWidths[i] = readIntResource();
				blockHeights[i] = readIntResource();
				blockTiles[i] = new short[readIntResource()];
				for (int j = 0; j < blockTiles[i].length; j++) {
					blockTiles[i][j] = readShortResource();
				}
			}
			byte edgeGroupCount;
			// Counts are signed bytes. A stored count of 128 or more reads as negative and, like
			// 0, leaves the table unallocated with its previous contents.
			if ((edgeGroupCount = readByteResource()) > 0) {
				edgePoints = new int[edgeGroupCount][][];
				edgeGroupHeaders = new int[edgeGroupCount][];
				int[] rawSizes = new int[edgeGroupCount];
				for (int i = 0; i < rawSizes.length; i++) {
					rawSizes[i] = readIntResource();
				}
				for (int i = 0; i < edgeGroupCount; i++) {
					byte[] rawData = new byte[rawSizes[i]];
					readResourceBytes(rawData);
					edgeGroupHeaders[i] = new int[3];
					edgeGroupHeaders[i][0] = rawData[0];
					edgeGroupHeaders[i][1] = rawData[1];
					edgeGroupHeaders[i][2] = rawData[2];
					// Each edge-group blob is a 5-byte header followed by 20-byte records of five
					// big-endian ints. Bytes 0..2 go to edgeGroupHeaders and bytes 3..4 give the record
					// count.
					int pointCount = ((rawData[3] & 0xFF) << 8) + (rawData[4] & 0xFF);
					edgePoints[i] = new int[pointCount][5];
					for (int j = 0; j < pointCount; j++) {
						for (int k = 0; k < 5; k++) {
							// Record j starts at byte 5 + 20*j. For example, record 2, int 3 is
							// read at 5 + 40 + 12 = 57.
							edgePoints[i][j][k] = readIntAt(rawData, 5 + (j * 20) + k * 4);
						}
					}
				}
			}
			byte regionCount;
			if ((regionCount = readByteResource()) > 0) {
				regionData = new int[regionCount][];
				for (int i = 0; i < regionCount; i++) {
					regionData[i] = new int[5];
					regionData[i][0] = readByteResource() & 0xFF;
					regionData[i][1] = readByteResource() & 0xFF;
					regionData[i][2] = readIntResource();
					regionData[i][3] = readIntResource();
					regionData[i][4] = readIntResource();
				}
			}
			byte collisionCount;
			if ((collisionCount = readByteResource()) > 0) {
				collisionGrid = new int[collisionCount][];
				for (int i = 0; i < collisionCount; i++) {
					collisionGrid[i] = new int[4];
					collisionGrid[i][0] = readByteResource() & 0xFF;
					collisionGrid[i][1] = readByteResource() & 0xFF;
					collisionGrid[i][2] = readByteResource() & 0xFF;
					collisionGrid[i][3] = readByteResource() & 0xFF;
				}
			}
			levelSpriteCount = readShortResource();
			if (levelSpriteCount > 0) {
				levelSprites = new Sprite[levelSpriteCount];
				int[] actorSizes = new int[levelSpriteCount];
				for (int i = 0; i < levelSpriteCount; i++) {
					actorSizes[i] = readIntResource();
				}
				byte[] rawData = null;
				for (int i = 0; i < levelSpriteCount; i++) {
					rawData = new byte[actorSizes[i]];
					readResourceBytes(rawData);
					levelSprites[i] = new Sprite();
					levelSprites[i].blockIndex = rawData[0] & 0xFF;
					// Bytes 0..3 are used as block, cellX, cellY and vertex index, so the
					// actor starts on a cell corner or centre. Byte 4 then raises z in steps of
					// 64.
					int[] pos = buildVertex(rawData[0] & 0xFF, rawData[1] & 0xFF, rawData[2] & 0xFF, rawData[3] & 0xFF);
					pos[2] += (rawData[4] & 0xFF) * 64;
					for (int j = 0; j < 3; j++) {
						levelSprites[i].position[j] = pos[j];
					}
					levelSprites[i].initPosition();
					levelSprites[i].angles[0] = rawData[5];
					levelSprites[i].angles[1] = rawData[6];
					levelSprites[i].angles[2] = rawData[7];
					levelSprites[i].type = (rawData[8]);
					levelSprites[i].initialState = (levelSprites[i].state = (rawData[9]));
					levelSprites[i].variant = (rawData[10]);
					int extraLength;
					if ((extraLength = rawData[11] & 0xFF) > 0) {
						levelSprites[i].extraData = new byte[extraLength];
						System.arraycopy(rawData, 12, levelSprites[i].extraData, 0, extraLength);
					}
					if (levelSprites[i].type < 100) {
						levelSprites[i].initBehavior();
					}

					levelSprites[i].extent = levelSprites[i].computeExtent();

					levelSprites[i].zone = viewDepth(levelSprites[i].position);
				}
				// Sorting runs only after every actor has its position and zone set.
				sortObjects();
			}

			levelActorCount = readByteResource();
			
			if (levelActorCount > 0) {
				levelActors = new Actor[levelActorCount];
				for (int i = 0; i < levelActorCount; i++) {
					levelActors[i] = new Actor();
					int team = readByteResource() & 0xFF;
					// Byte * 256 / 4 equals byte * 64, so a stored 10 places the effect at 640.
					int fx = ((readByteResource() & 0xFF) * 256) / 4;
					int fy = ((readByteResource() & 0xFF) * 256) / 4;
					int dangerRange = readByteResource() & 0xFF;
					int patrolRange = readByteResource() & 0xFF;
					int attackRange = readByteResource() & 0xFF;
					int maxHealth = readIntResource(); 
					boolean dir = readByteResource() > 0;
					levelActors[i].configure(fx, fy, dangerRange, patrolRange, team, attackRange, maxHealth, dir);
					int block = readByteResource() & 0xFF;
					levelActors[i].angles[0] = readByteResource();
					levelActors[i].angles[1] = readByteResource();
					levelActors[i].angles[2] = readByteResource();
					int type = readByteResource() & 0xFF;
					int state = readByteResource() & 0xFF;
					// This byte is read only to keep the stream aligned, and its value is
					// discarded.
					readByteResource();
					int extraLength;
					if ((extraLength = readByteResource() & 0xFF) > 0) {
						levelActors[i].extraData = new byte[extraLength];
						readResourceBytes(levelActors[i].extraData);
					}
					levelActors[i].blockIndex = block;
					levelActors[i].type = type;

					levelActors[i].initialState = (levelActors[i].state = (state));
					levelActors[i].initPosition();
					levelActors[i].initBehavior();

					levelActors[i].extent = levelActors[i].computeExtent();
					levelActors[i].zone = viewDepth(levelActors[i].position);
					if ((levelActors[i].type == 8) || (levelActors[i].type == 19)) {
						levelActors[i].specialKind = true;
					} else {
						levelActors[i].specialKind = false;
					}
				}
			}
			byte pathCount;
			if ((pathCount = readByteResource()) > 0) {
				int[] pathSizes = new int[pathCount];
				paths = new int[pathCount][][];
				for (int i = 0; i < pathCount; i++) {
					pathSizes[i] = readIntResource();
				}
				for (int i = 0; i < pathCount; i++) {
					byte[] rawData = new byte[pathSizes[i]];
					readResourceBytes(rawData);
					byte pointCount = rawData[0];
					// A path blob is: byte 0 = n, then n signed byte triples, then n signed 16-bit
					// big-endian values. For n = 2 the triples sit at bytes 1..6 and the shorts at
					// 7..10.
					paths[i] = new int[pointCount][4];
					for (int j = 0; j < pointCount; j++) {
						paths[i][j][0] = rawData[1 + j * 3];
						paths[i][j][1] = rawData[2 + j * 3];
						paths[i][j][2] = rawData[3 + j * 3];
					}
					int shortsStart = pointCount * 3 + 1;
					for (int j = 0; j < pointCount; j++) {
						// Only the low byte is masked, so the high byte keeps its sign and the
						// result lies in -32768..32767.
						paths[i][j][3] = ((rawData[shortsStart + 2 * j] << 8) + (rawData[shortsStart + 2 * j + 1] & 0xFF));
					}
				}
			}
			Assets.prepareLevel();
			// Closes the stream that loadLevel opened. loadTables reads straight on from where
			// loadLevel stopped, so it must run right after loadLevel.
			openResource(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static int readIntAt(byte[] rawData, int start) {
		return ((rawData[start + 0] & 0xFF) << 24) | ((rawData[start + 1] & 0xFF) << 16)
				| ((rawData[start + 2] & 0xFF) << 8) | (rawData[start + 3] & 0xFF);
	}

	public static boolean isEdgeFront(int[] pos, int groupId, int edgeId) {
		// Both edgeId and edgeId + 1 must be valid points in the group.
		int dist1 = squaredDistance(pos, edgePoints[groupId][edgeId]);
		int dist2 = squaredDistance(pos, edgePoints[groupId][edgeId + 1]);
		int length = squaredDistance(edgePoints[groupId][edgeId], edgePoints[groupId][edgeId + 1]);
		// True when pos is no farther, squared, from either endpoint than the edge's own squared
		// length.
		return Math.max(dist1, dist2) <= length;
	}

	public static int[] edgeDirection(int groupId, int edgeId) {
		int[] direction = subtractVectors(edgePoints[groupId][edgeId + 1], edgePoints[groupId][edgeId]);
		// Normalizes in place. This is safe to return because direction is a fresh array from
		// subtractVectors.
		normalize3(direction);
		return direction;
	}

	public static int getEdgeA(int groupId, int edgeId) {
		return edgePoints[groupId][edgeId][3];
	}

	public static int getEdgeB(int groupId, int edgeId) {
		return edgePoints[groupId][edgeId][4];
	}

	private static int squaredDistance(int[] p0, int[] p1) {
		int distance = 0;
		for (int i = 0; i < 3; i++) {
			// Each squared term is shifted down by 8 to stay in 8.8 units and limit overflow. A
			// 256 difference on one axis gives 256.
			distance += (p0[i] - p1[i]) * (p0[i] - p1[i]) >> 8;
		}
		return distance;
	}

	public static int[] getPathNormal(int pathId, int pointId) {
		if (pathId == 0xFF) {
			return new int[3];
		}
		// The path point's first three values are block, cellX and cellY. With zero fractions this
		// always picks triangle 0.
		return surfaceNormal(paths[pathId][pointId][0], paths[pathId][pointId][1],
				paths[pathId][pointId][2], 0, 0);
	}

	public static int[] sampleNormal(int block, int x, int y) {
		int cellX = getHighByte(x - blockOrigins[block][0]);
		int cellY = getHighByte(y - blockOrigins[block][1]);
		int lowX = getLowByte(x);
		int lowY = getLowByte(y);
		return surfaceNormal(block, cellX, cellY, lowX, lowY);
	}

	private static int[] surfaceNormal(int block, int cellX, int cellY, int lowX, int lowY) {
		int triangle;
		// Splits the cell along both diagonals into four triangles that meet at the centre vertex
		// 4. Index 0 is the low-y side, 1 the high-x side, 2 the high-y side and 3 the low-x side.
		if (lowY > lowX) {
			if (lowY > 256 - lowX) {
				triangle = 2;
			} else {
				triangle = 3;
			}
		} else if (lowY > 256 - lowX) {
			triangle = 1;
		} else {
			triangle = 0;
		}
		int[] v0 = buildVertex(block, cellX, cellY, triangle);
		int[] v1 = buildVertex(block, cellX, cellY, (triangle + 1) % 4);
		int[] v2 = buildVertex(block, cellX, cellY, 4);
		// The cross product of two triangle edges, scaled to length 256, is the triangle's facing
		// direction.
		int[] normal = crossProduct(subtractVectors(v0, v2), subtractVectors(v1, v2));
		normalize3(normal);
		return normal;
	}

	public static int interpolateHeight(int block, int x, int y) {
		int index = toCellIndex(block, x, y);
		int lowX = getLowByte(x);
		int lowY = getLowByte(y);
		int centerHeight = vertexHeight(block, index, 4);
		// Uses the same four-triangle split as surfaceNormal. Height goes linearly along the
		// outer edge, then shifts toward the centre height by the distance into the cell. For
		// example, h1 = 0, h2 = 256, lowX = 128, lowY = 0 gives 128.
		if (lowY <= lowX) {
			if (lowY <= 256 - lowX) {
				int height1 = vertexHeight(block, index, 0);
				int height2 = vertexHeight(block, index, 1);
				return (height1 + ((height2 - height1) * lowX >> 8))
						+ ((centerHeight - (height1 + height2) / 2) * lowY >> 8);
			}
			int height1 = vertexHeight(block, index, 1);
			int height2 = vertexHeight(block, index, 2);
			return (height1 + ((height2 - height1) * lowY >> 8))
					+ (((height1 + height2) / 2 - centerHeight) * (lowX - 256) >> 8);
		}
		if (lowY <= 256 - lowX) {
			int height1 = vertexHeight(block, index, 0);
			int height2 = vertexHeight(block, index, 3);
			return (height1 + ((height2 - height1) * lowY >> 8))
					+ ((centerHeight - (height1 + height2) / 2) * lowX >> 8);
		}
		int height1 = vertexHeight(block, index, 3);
		int height2 = vertexHeight(block, index, 2);
		return (height1 + ((height2 - height1) * lowX >> 8))
				+ (((height1 + height2) / 2 - centerHeight) * (lowY - 256) >> 8);
	}

	public static int getTileType(int block, int x, int y) {
		int index = toCellIndex(block, x, y);
		return (getCellCategory(block, index));
	}

	public static boolean isSolidAt(int block, int x, int y) {
		int index = toCellIndex(block, x, y);
		return isCellSet(block, index);
	}

	public static int getEdgeMeta(int groupId, int headerIndex) {
		return edgeGroupHeaders[groupId][headerIndex];
	}

	public static int getRegionA(int regionId) {
		if (regionId == -1) {
			return -1;
		}
		return regionData[regionId][0];
	}

	public static int getRegionB(int regionId) {
		if (regionId == -1) {
			return -1;
		}
		return regionData[regionId][1];
	}

	public static int[] getRegionColor(int regionId) {
		int[] color = new int[3];
		if (regionId != -1) {
			for (int i = 0; i < 3; i++) {
				color[i] = regionData[regionId][2 + i];
			}
		}
		return color;
	}

	public static int[] buildVertex(int block, int cellX, int cellY, int vertexIndex) {
		int[] vert = new int[3];
		// Cell corners are 256 apart in 8.8 fixed point, and vertex 4 is the centre at +128.
		switch (vertexIndex) {
		case 0:
			vert[0] = (cellX << 8);
			vert[1] = (cellY << 8);
			break;
		case 1:
			vert[0] = (cellX << 8) + 256;
			vert[1] = (cellY << 8);
			break;
		case 2:
			vert[0] = (cellX << 8) + 256;
			vert[1] = (cellY << 8) + 256;
			break;
		case 3:
			vert[0] = (cellX << 8);
			vert[1] = (cellY << 8) + 256;
			break;
		case 4:
			vert[0] = (cellX << 8) + 128;
			vert[1] = (cellY << 8) + 128;
			break;
		}
		vert[0] = vert[0] + blockOrigins[block][0];
		vert[1] = vert[1] + blockOrigins[block][1];
		// Cells are stored row-major, blockWidths wide. This call also overwrites the static
		// heightTemplate and baseHeight.
		vert[2] = vertexHeight(block, cellY * blockWidths[block] + cellX, vertexIndex);
		return vert;
	}

	private static int getTileWord(int block, int index) {
		return tileWords[blockTiles[block][index]];
	}

	// Low 6 bits select the height template, bits 14..21 hold the base height.
	private static int vertexHeight(int block, int index, int vertexIndex) {
		heightTemplate = getTileWord(block, index) & 63;
		// Bits 14..21 shifted down by 8 give the base height times 64. A field value of 3 adds
		// 192.
		baseHeight = (getTileWord(block, index) & 4177920) >> 8;
		return heightTemplates[heightTemplate][vertexIndex] + baseHeight + blockOrigins[block][2];
	}

	private static int toCellIndex(int block, int x, int y) {
		int localX = x - blockOrigins[block][0];
		int localY = y - blockOrigins[block][1];
		int cellX = getHighByte(localX);
		int cellY = getHighByte(localY);
		// x and y must lie inside the block's area. Otherwise the index falls into another row or
		// outside blockTiles.
		return cellY * blockWidths[block] + cellX;
	}

	public static int getCellValue(int block, int x, int y) {
		int index = toCellIndex(block, x, y);
		return getCellHeight(block, index);
	}

	public static int getSubCellIndex(int block, int x, int y) {
		int index = toCellIndex(block, x, y);
		return getCellGroup(block, index);
	}

	private static int getCellHeight(int block, int index) {
		// Bits 10..13, range 0..15.
		return (getTileWord(block, index) & 15360) >> 10;
	}

	private static int getCellGroup(int block, int index) {
		// Bits 22..27, range 0..63.
		return (getTileWord(block, index) & 264241152) >> 22;
	}

	private static int getCellCategory(int block, int index) {
		// Bits 6..9, range 0..15.
		return (getTileWord(block, index) & 960) >> 6;
	}

	private static boolean isCellSet(int block, int index) {
		// Bit 29 of the tile value.
		if (((getTileWord(block, index) & 536870912) >> 29) > 0) {
			return true;
		}
		return false;
	}

	public static boolean isCellBlocked(int block, int x, int y) {
		int index = toCellIndex(block, x, y);
		// Bit 28 of the tile value.
		if ((getTileWord(block, index) & 268435456) != 0) {
			return true;
		}
		return false;
	}

	private static void updateMovement() {
		// Each mask is two key bits. For example, 4100 is the '2' key flag 4 plus flag 4096.
		if (isKeyHeld(4100)) {
			inputY = -256;
		}
		if (isKeyHeld(8448)) {
			inputY = 256;
		}
		if (isKeyHeld(1040)) {
			inputX = -256;
		}
		if (isKeyHeld(2112)) {
			inputX = 256;
		}
		if (isKeyHeld(2) && controlScheme == 0) {
			// 181 is about 256 / sqrt(2), so diagonals keep a length of about 256. Later checks
			// override earlier ones.
			inputX = -181;
			inputY = -181;
		}
		if (isKeyHeld(8) && controlScheme == 0) {
			inputX = 181;
			inputY = -181;
		}
		if (isKeyHeld(128) && controlScheme == 0) {
			inputX = -181;
			inputY = 181;
		}
		if (isKeyHeld(512) && controlScheme == 0) {
			inputX = 181;
			inputY = 181;
		}
		if (isKeyHeld(262144)) {
			player.callTicks = 30;
		}
	}

	public static void startCountingPresses(int keyMask) {
		countingPresses = true;
		countedKeys = keyMask;
		pressCount = 0;
	}

	public static boolean isKeyHeld(int k) {
		// keysHeld holds the bits of keys currently down.
		if ((keysHeld & k) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Drops both the held and the released key bits.
	 */
	public static final void clearKeys() {
		keysHeld = 0;
		keysReleased = 0;
	}

	protected final void keyPressed(int keyCode) {
		if (keysIgnored) {
			return;
		}
		int k = mapKeyCode(keyCode);
		// In screen state 15 the '5' key flag 32 is ignored.
		if (screenState == 15 && k == 32) {
			return;
		}
		if (softKeysOnly) {
			// While softKeysOnly is set, only the two soft-key flags in mask 98304 pass through.
			k = softKeyBits(k);
		}
		lastPressedKey = k;
		if (countingPresses && (countedKeys & k) != 0) {
			// While counting is armed, counts presses of any key in the mask set by
			// startCountingPresses.
			pressCount++;
		}
		keysHeld |= k;
		// A new press cancels a pending release of the same key.
		keysReleased &= ~k;
	}

	protected final void keyReleased(int keyCode) {
		if (keysIgnored) {
			return;
		}
		int k = mapKeyCode(keyCode);
		if (softKeysOnly) {
			k = softKeyBits(k);
		}
		keysReleased |= k;
		// Clears every key released so far, not only this one.
		keysHeld &= ~keysReleased;
		handleCheatInput(k);
	}

	private static int softKeyBits(int k) {
		return k & 98304;
	}

	// Maps a device key code to its input bit flag.
	private static int mapKeyCode(int keyCode) {
		// Negative codes are folded to positive, so a key maps the same whichever sign the device
		// reports. Codes 48..57, 35 and 42 are the MIDP number keys, '#' and '*'. Unknown codes
		// give 0.
		switch (Math.abs(keyCode)) {
		case 48:
			return 1;
		case 49:
			return 2;
		case 50:
			return 4;
		case 51:
			return 8;
		case 52:
			return 16;
		case 53:
			return 32;
		case 54:
			return 64;
		case 55:
			return 128;
		case 56:
			return 256;
		case 57:
			return 512;
		case 61:
			return 1024;
		case 62:
			return 2048;
		case 59:
			return 4096;
		case 60:
			return 8192;
		case 35:
			return 262144;
		case 42:
			return 131072;
		case 1:
			return 32768;
		case 4:
			return 65536;
		case 26:
			return 16384;
		}
		return 0;
	}

	
	private void requestExit() {
		// The first call only sets exitRequested. A second call ends the MIDlet.
		if (!exitRequested) {
			exitRequested = true;
		} else {
			GloftTRMA.midlet.notifyDestroyed();
		}
	}
	
	protected final void hideNotify() {
		hidden = true;
		clearPending = true;
		// -1 means no player is active.
		if (currentMusic != -1) {
			stopPlayer(currentMusic);
		}
		if (currentSfx != -1) {
			stopPlayer(currentSfx);
		}
	}

	protected final void showNotify() {
		resumeFrames = 2;
		switch (screenState) {
		case 5:
		case 6:
		case 9:
		case 13:
		case 30:
			resumeFrames = 1;
			break;
		}
		// Returning to a play screen opens the pause menu (openPauseMenu sets screen 7), unless a
		// message is showing.
		if ((screenState == 2 || screenState == 25 || screenState == 26) && !hasMessage) {
			openPauseMenu(true);
		}
		hidden = false;
		if (screenState == 7) {
			cursor = 0;
		}
		if (screenState != 7 && screenState != 30 && musicInterrupted) {
			// A music track (8 or more) that stopPlayer interrupted is replayed once on return and
			// then cleared.
			if (interruptedMusic != -1 && interruptedMusic >= 8) {
				playSound(interruptedMusic);
				interruptedMusic = -1;
				musicInterrupted = false;
			}
		}
		topBarUnclipped = true;
	}

	private static int getHighByte(int x) {
		// The arithmetic shift floors negatives, so -1 maps to cell -1, not 0.
		return x >> 8;
	}

	private static int getLowByte(int x) {
		return x & 255;
	}

	public static int multiplyFixed(int a, int b) {
		// 8.8 fixed point: 384 * 512 >> 8 = 768, which is 1.5 * 2 = 3. Products beyond int range
		// overflow.
		return a * b >> 8;
	}

	public static int[] makeVector(int x, int y, int z) {
		int[] v = new int[3];
		v[0] = x;
		v[1] = y;
		v[2] = z;
		return v;
	}

	public static int[] addVectors(int[] a, int[] b) {
		int[] v = new int[3];
		for (int i = 0; i < 3; i++) {
			v[i] = a[i] + b[i];
		}
		return v;
	}

	public static int[] subtractVectors(int[] a, int[] b) {
		int[] v = new int[3];
		for (int i = 0; i < 3; i++) {
			v[i] = a[i] - b[i];
		}
		return v;
	}

	public static int[] scaleVector(int scalar, int[] v) {
		int[] result = new int[3];
		for (int i = 0; i < 3; i++) {
			result[i] = v[i] * scalar >> 8;
		}
		return result;
	}

	public static int dotVectors(int[] a, int[] b) {
		int result = 0;
		for (int i = 0; i < 3; i++) {
			result += a[i] * b[i] >> 8;
		}
		return result;
	}

	private static int[] crossProduct(int[] a, int[] b) {
		int[] result = new int[3];
		result[0] = a[1] * b[2] - a[2] * b[1] >> 8;
		result[1] = a[2] * b[0] - a[0] * b[2] >> 8;
		result[2] = a[0] * b[1] - a[1] * b[0] >> 8;
		return result;
	}

	public static int[] scaleVector2(int scalar, int[] v) {
		int[] result = new int[2];
		for (int i = 0; i < 2; i++) {
			result[i] = v[i] * scalar >> 8;
		}
		return result;
	}

	public static int dotVector2(int[] a, int[] b) {
		int result = 0;
		for (int i = 0; i < 2; i++) {
			result += a[i] * b[i] >> 8;
		}
		return result;
	}

	public static void normalize2(int[] v) {
		int len;
		// Vectors whose length value is under 4 are left unchanged. This also avoids a division by
		// zero.
		if ((len = approxLength2(v[0], v[1])) < 4) {
			return;
		}
		v[0] = (v[0] << 8) / len;
		v[1] = (v[1] << 8) / len;
	}

	public static void normalize3(int[] v) {
		int len;
		if ((len = approxLength3(v[0], v[1], v[2])) < 4) {
			return;
		}
		v[0] = (v[0] << 8) / len;
		v[1] = (v[1] << 8) / len;
		v[2] = (v[2] << 8) / len;
	}

	public static int[] copyVector(int[] src) {
		int[] result = new int[3];
		for (int i = 0; i < 3; i++) {
			result[i] = src[i];
		}
		return result;
	}

	public static final void copyInto(int[] copyTo, int[] copyFrom) {
		for (int i = 0; i < 3; i++) {
			copyTo[i] = copyFrom[i];
		}
	}

	public static final void subtractInto(int[] a, int[] b, int[] result) {
		for (int i = 0; i < 3; i++) {
			result[i] = a[i] - b[i];
		}
	}

    public static boolean sound;
    public static int gameMode;
    public static boolean stateChanged;
    public static boolean firstRun = true;
    public static boolean gameCompleted;
    public static boolean modeMenuFromMain;
    public static Image backgroundImage = null;
    int cachedSelect;
    int cachedPage;
    int cachedScreen;
    public static int levelPage;
    public static boolean savedTracksOn;
    public static boolean savedClipsOn;
    public static boolean savedHintsEnabled;
    public static int animPhase;
    static int blinkPhase;
    static int heavyTotal;
    public static int fillPercent;
    static Anim fontRenderer;
    private static int confirmTextId;
    static int bestLevel;
    static int lastLevel;
    static int[] bestScores;
    public static int[] bestCollected;
    static boolean clipsOn;
    static boolean tracksOn;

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
        int smaller = Math.min(x, y);
        // Largest plus 5/16 of the smallest, built from shifts. For (30, 40): 70 - 15 - 7 + 1 =
        // 49, against a true length of 50. Small inputs lose more to truncation: (3, 4) gives 6.
        return (x + y - (smaller >> 1) - (smaller >> 2) + (smaller >> 4));
    }

    // Integer approximation of the 3D vector length.
    public static int approxLength3(int x, int y, int z)
    {
        int smallest   = 0;
        int largest   = 0;
        int middle = 0;    
        smallest   = Math.abs(x) * 1024;
        middle = Math.abs(y) * 1024;
        largest   = Math.abs(z) * 1024;
        // The three swaps sort the scaled magnitudes so that smallest, middle and largest hold
        // what they say. The formula below depends on that order.
        if (middle < smallest)
        {
            int swap = smallest;
            smallest   = middle;
            middle = swap;
        }
        if (largest < middle)
        {
            int swap = middle;
            middle = largest;
            largest   = swap;
        }
        if (middle < smallest)
        {
            int swap = smallest;
            smallest   = middle;
            middle = swap;
        }
        // Largest plus 11/32 of the middle plus 1/4 of the smallest, then the 1024 scale is
        // removed. For (10, 20, 20): 20480 + 11 * 640 + 2560 = 30080, and 30080 >> 10 = 29,
        // against a true length of 30. Magnitudes above 2097151 overflow the * 1024 scaling.
        return ((largest + ((11 * (middle >> 5)) + (smallest >> 2))) >> 10);
    }
    
    public static final int randomBetween(int min, int max)
    {
        // The range is inclusive [min, max]. It needs max >= min, and random must be assigned because it
        // starts as null.
        return ((Math.abs(random.nextInt()) % ((max - min) + 1)) + min);
    }
    
    static final void angleToVector(int length, int angle, int vector[])
    {
        // Only x and y are written, and vector[2] keeps its value. The magnitude length is multiplied by the
        // table value and shifted by 8, as in fixedMultiply.
        vector[0] = (length * cosDegrees(angle)) >> 8;
        vector[1] = (length * sinDegrees(angle)) >> 8;
    }

    /**
     * Adds an acceleration of size accel to velocity in place, pointing from position toward
     * target. A non-zero maxSpeed caps the speed: a velocity longer than maxSpeed, measured by
     * approxLength3, is renormalized and rescaled to maxSpeed. maxSpeed == 0 means no cap. A new
     * scratch array is allocated on every call.
     */
    public static void moveTowardVector(int position[], int velocity[], int target[], int accel, int maxSpeed)
    {
        int[] v = new int[3];
        v[0] = target[0] - position[0];
        v[1] = target[1] - position[1];
        v[2] = target[2] - position[2];
        normalize3(v);
        v[0] = (accel * v[0]) >> 8;
        v[1] = (accel * v[1]) >> 8;
        v[2] = (accel * v[2]) >> 8;
        velocity[0] += v[0];
        velocity[1] += v[1];
        velocity[2] += v[2];
        if (maxSpeed != 0 && approxLength3(velocity[0], velocity[1], velocity[2]) > maxSpeed)
        {
            normalize3(velocity);
            copyInto(velocity, scaleVector(maxSpeed, velocity));
        }
    }

    public static void moveTowardPlanar(int position[], int velocity[], int target[], int accel, int maxSpeed)
    {
        moveTowardVector(position, velocity, target, accel, maxSpeed);
        // z is cleared only after the cap was tested on the full 3D length, so the remaining
        // planar speed can end up below maxSpeed.
        velocity[2] = 0;
    }

    public static int[] lerpVector(int from[], int to[], int step, int steps)
    {
        int delta[] = subtractVectors(to, from);
        // The fraction step / steps uses the same 8-bit fixed point, and steps must not be zero. step == 0
        // returns from and step == steps returns exactly to. step = 1 with steps = 4 gives 64, a
        // quarter of the way.
        int fraction = (step << 8) / steps;
        int result[] = new int[3];
        result[0] = from[0] + ((delta[0] * fraction) >> 8);
        result[1] = from[1] + ((delta[1] * fraction) >> 8);
        result[2] = from[2] + ((delta[2] * fraction) >> 8);
        return result;
    }


    private static int sinDegrees(int angle)
    {
        // Java's % keeps the sign, so a negative angle is moved into 0..359 before it is folded
        // into the first quadrant.
        if ((angle %= 360) < 0)
        {
            angle += 360;
        }
        if (angle <= 90)
        {
            return sinTableLookup(angle);
        }
        if (angle <= 180)
        {
            return sinTableLookup(180 - angle);
        }
        if (angle <= 270)
        {
            return -sinTableLookup(angle - 180);
        } else
        {
            return -sinTableLookup(360 - angle);
        }
    }

    private static int sinTableLookup(int angle)
    {
        // Only angles 0..90 are accepted. The table holds samples every 9 degrees at indices
        // 0..10. 90 is handled separately because interpolating there would read sinTable[11].
        if (angle == 90)
        {
            return sinTable[10];
        }
        // Linear interpolation between neighbouring samples: 40 degrees gives sinTable[4] plus 4/9
        // of the step to sinTable[5].
        int sample = angle / 9;
        int remainder = angle % 9;
        int step = sinTable[sample + 1] - sinTable[sample];
        return sinTable[sample] + (remainder * step) / 9;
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
        if (cachedSelect != menuAnimPhase || cachedPage != hudTick || cachedScreen != screenState)
        {
            cachedSelect = menuAnimPhase;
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
        case 0:
            updateSubState();
            break;

        case 1:
            handleControlsMenu();
            break;

        case 2:
            handleLevelSelect();
            break;

        case 3:
            handlePauseMenu();
            break;

        case 4:
            handleGameModeMenu();
            break;

        case 5:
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

        case 6:
        default:
            break;

        case 7:
            handleOptionsMenu();
            break;

        case 8:
            handleConfirmInput();
            break;
        }
        // Any screen state outside this list stops currentMusic. Its id is kept in musicToReplay so
        // that closePauseMenu can replay it.
        if (screenState != 6 && screenState != 14 && screenState != 2 && screenState != 15 && screenState != 25 && screenState != 26)
        {
            if (currentMusic >= 0)
            {
                musicToReplay = currentMusic;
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
        case 0:
            drawMainMenu(g);
            break;

        case 1:
            paintControlsMenu(g);
            break;

        case 2:
            paintLevelSelect(g);
            break;

        case 3:
            drawPauseMenu(g);
            break;

        case 4:
            paintGameModeMenu(g);
            break;

        case 5:
            drawImage(g, backgroundImage, 66, 88, 3);
            drawBlinkingHint(g, 0, 83);
            break;

        case 7:
            paintSoundMenu(g);
            break;

        case 8:
            if (screenState == 7)
            {
                // Coordinates assume a 132 x 176 screen centred at 66, 88.
                g.setClip(0, 0, 132, 176);
                g.setColor(83, 41, 79);
                g.fillRect(0, 0, 132, 35);
                topBarUnclipped = true;
                scrollMap(g, scrollX, scrollY);
                drawScanlines(g, 0);
            } else
            {
                drawBanners(g);
            }
            drawCenteredDialog(g, confirmTextId);
            break;

        default:
            break;
        }
    }

    private static void drawTextItem(Graphics g, int x, int y, int textId, int style, int palette)
    {
        int textY = y;
        String text = decodeUtf8(cacheBytes[textId]);
        switch (style)
        {
        // Styles 0 and 1 move the text 4 pixels down; other styles keep j.
        case 0:
            textY += 4;
            break;

        case 1:
            textY += 4;
            break;
        }
        drawWrappedText(g, text, 0, x, textY, 1, 1, 20, false, style, palette);
    }

    private static void drawTextRow(Graphics g, int x, int y, int textId, int palette)
    {
        String text = decodeUtf8(cacheBytes[textId]);
        // Text entry 5 always uses palette 2, whatever palette is passed.
        if (textId == 5)
        {
            palette = 2;
        }
        drawWrappedText(g, text, 0, x, y + 7, 1, 1, 20, false, 1, palette);
    }

    private void drawMainMenuRows(Graphics g, int layout, int selected, int x, int y)
    {
        for (int i1 = 0; i1 < 3; i1++)
        {
            // Each mainMenuLayouts row holds three 6-byte records: x, y, style, an unread byte, offset
            // and palette.
            int itemX = x + mainMenuLayouts[layout][i1 * 6 + 0];
            int itemY = y + mainMenuLayouts[layout][i1 * 6 + 1];
            byte style = mainMenuLayouts[layout][i1 * 6 + 2];
            byte offset = mainMenuLayouts[layout][i1 * 6 + 4];
            byte color = mainMenuLayouts[layout][i1 * 6 + 5];
            int entry = 0;
            // The index wraps over 9 mainMenuTextIds entries. A negative sum maps to 8 instead of
            // wrapping by modulo.
            if ((entry = selected + offset) < 0)
            {
                entry = 8;
            } else
            {
                entry %= 9;
            }
            if (mainMenuTextIds[entry] == 8)
            {
                color = 5;
            }
            if (firstRun && mainMenuTextIds[entry] == 4)
            {
                if (i1 > 0)
                {
                    entry++;
                } else
                {
                    entry--;
                }
            }
            drawTextItem(g, itemX, itemY, mainMenuTextIds[entry], style, color);
        }
    }

    private static void loadMenuImages(int palette)
    {
        try
        {
            bannerImages = null;
            Anim menuAnim = new Anim();
            openResource(new DataInputStream("".getClass().getResourceAsStream("/menu_bg.gli")));
            menuAnim.load();
            openResource(null);
            System.gc();
            bannerImages = new Image[menuAnim.imageCount];
            for (int idx = 0; idx < menuAnim.imageCount; idx++)
            {
                bannerImages[idx] = menuAnim.createImage(palette, idx);
            }
            System.gc();
        }
        catch (Exception e1)
        {
            // Errors are only printed. bannerImages may then be null or only partly filled.
            e1.printStackTrace();
        }

    }

    private void drawPageEntries(Graphics graphics, int selectedRow, int x, int topY)
    {
        int tagType = 0;
        int palette = 0;
        for (int i1 = 0; i1 < 4; i1++)
        {
            int level = levelPage * 4 + i1;
            int textId = 32 + level;
            // level is the 0-based level index. Rows stop at the first index past bestLevel.
            if (level + 1 > bestLevel)
            {
                break;
            }
            switch (levelPage)
            {
            case 0:
                palette = 3;
                break;

            case 1:
                palette = 4;
                break;

            case 2:
                palette = 5;
                break;
            }
            if (i1 == selectedRow && level + 1 <= bestLevel)
            {
                palette = 1;
            }
            // The level-4 and level-7 lock palette overrides both the per-page palette and the
            // selected palette 1.
            if (level + 1 == 4 && heavyTotal < 3 || level + 1 == 7 && heavyTotal < 6)
            {
                palette = 2;
            }
            drawTextRow(graphics, x - 6, topY + 15 * i1, textId, palette);
            // Row 12 still gets its text, but only the first 12 levels can show a tag, and only
            // when bestScores holds a non-negative value.
            if (level >= 12)
            {
                break;
            }
            int y = 83 + 15 * i1;
            if (bestScores[level] >= 0)
            {
                drawActorTag(graphics, tagType, bestCollected[level], 96, y);
            }
        }

        troopIcons[0].update(false);
    }

    private static void handleControlsMenu()
    {
        switch (pollMenuKey(3))
        {
        case 81952:
            // The chosen row is kept in controlScheme, which reopens this menu on the same row. The
            // case then falls through, so confirming also closes the menu.
            controlScheme = cursor;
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
            cursorSprite.setAnimation(1);
        }
    }

    private static void handleOptionsMenu()
    {
        int key = pollMenuKey(3);
        switch (key)
        {
        case 1040:
        case 2112:
            switch (cursor)
            {
            case 0:
                tracksOn = !tracksOn;
                break;

            case 1:
                clipsOn = !clipsOn;
                break;

            case 2:
                // With the overlay open on screenState 7 this row is forced on. paintSoundMenu
                // draws item 78 in palette 2 under the same test.
                if (screenState == 7 && isTutorialStage())
                {
                    hintsEnabled = true;
                } else
                {
                    hintsEnabled = !hintsEnabled;
                }
                if (!hintsEnabled)
                {
                    closeDialogs();
                }
                break;
            }
            break;

        case 81952:
            saveGame();
            if (firstRun)
            {
                deleteSave();
            }
            // fall through

        case 32768:
            // Back restores the three toggles from savedClipsOn, savedTracksOn and savedHintsEnabled.
            // Confirm saves first, falls through, and keeps the edits.
            if (key == 32768)
            {
                clipsOn = savedClipsOn;
                tracksOn = savedTracksOn;
                hintsEnabled = savedHintsEnabled;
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
            // On close, a false tracksOn stops currentMusic and a false clipsOn stops
            // currentSfx.
            if (!tracksOn)
            {
                stopPlayer(currentMusic);
            }
            if (!clipsOn)
            {
                stopPlayer(currentSfx);
            }

        default:
            break;
        }
        if (hudTick == 0)
        {
            cursorSprite.setAnimation(1);
        }
    }

    private static void handleLevelSelect()
    {
        int pageCount = 0;
        int rowCount = 1;
        // Page count is ceil(bestLevel / 4), capped at 3: bestLevel 9 gives 3 and bestLevel 4
        // gives 1.
        if ((pageCount = (bestLevel - 1) / 4 + 1) > 3)
        {
            pageCount = 3;
        }
        // Rows on the current page, at most 4: bestLevel 6 on page 1 gives 2. A zero result counts
        // as a full page.
        if ((rowCount = bestLevel - levelPage * 4) > 4 || rowCount == 0)
        {
            rowCount = 4;
        }
        int key;
        switch (key = pollMenuKey(rowCount))
        {

        case 32768:
            menuAnimPhase = 0;
            levelPage = 0;
            applyMode(0);
            cursorSprite.setAnimation(1);
            break;

        case 81952:
            if (levelPage * 4 + cursor + 1 <= bestLevel)
            {
                stageIndex = levelPage * 4 + cursor;
                stageNumber = stageIndex + 1;
                // Stages 4 and 7 are refused until heavyTotal reaches 3 and 6 respectively.
                // drawPageEntries draws them in palette 2 under the same test.
                if (stageNumber == 4 && heavyTotal < 3 || stageNumber == 7 && heavyTotal < 6)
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
            if (key == 1040)
            {
                levelPage--;
            } else
            {
                levelPage++;
            }
            // levelPage wraps both ways over pageCount pages. The cursor resets only when there is more than
            // one page.
            levelPage = levelPage >= 0 ? levelPage % pageCount : pageCount - 1;
            if (pageCount > 1)
            {
                cursor = 0;
            }
            break;
        }
    }

    private static void handleGameModeMenu()
    {
        switch (pollMenuKey(2))
        {
        case 32768:
            menuAnimPhase = 0;
            applyMode(0);
            if (modeMenuFromMain)
            {
                // Row 6 is the main-menu row that opens this menu with modeMenuFromMain set.
                cursor = 6;
            } else
            {
                cursor = 0;
            }
            modeMenuFromMain = false;
            break;

        case 81952:
            // Row 1 can be confirmed only in gameCompleted, and paintGameModeMenu draws it in palette 2
            // otherwise. The choice is kept in gameMode, which main-menu row 6 restores.
            if (gameCompleted || cursor != 1)
            {
                gameMode = cursor;
                saveGame();
                if (firstRun)
                {
                    deleteSave();
                }
                if (modeMenuFromMain)
                {
                    applyMode(0);
                    cursor = 6;
                } else
                {
                    stageIndex = 0;
                    stageNumber = 1;
                    stopPlayer(currentMusic);
                    setScreen(24);
                }
                modeMenuFromMain = false;
            }
            break;
        }
    }

    private static void handlePauseMenu()
    {
        softKeysOnly = false;
        switch (pollMenuKey(6))
        {

        case 32768:
            closePauseMenu();
            break;

        case 81952:
            switch (cursor)
            {
            case 0:
                closePauseMenu();
                break;

            case 1:
                applyMode(1);
                cursor = controlScheme;
                break;

            case 2:
                applyMode(7);
                cursor = 0;
                break;

            case 3:
                openConfirmDialog(81);
                break;

            case 4:
                openConfirmDialog(80);
                break;

            case 5:
                openConfirmDialog(79);
                break;
            }
            break;
        }
    }

    private static void closePauseMenu()
    {
        cursor = 0;
        clearKeys();
        setScreen(screenBeforePause);
        Assets.enabled = savedAssetsEnabled;
        softKeysOnly = savedSoftKeysOnly;
        // Stages 4 and 7 always get sound 11. Otherwise the music stopped by updateScreen is
        // replayed once and musicToReplay is reset to -1.
        if (stageNumber == 4 || stageNumber == 7)
        {
            playSound(11);
        } else
        if (musicToReplay >= 0)
        {
            playSound(musicToReplay);
            musicToReplay = -1;
        }
        // Only interruptedMusic values of 8 and above are replayed; lower values stay pending.
        if (musicInterrupted && interruptedMusic != -1 && interruptedMusic >= 8)
        {
            playSound(interruptedMusic);
            interruptedMusic = -1;
            musicInterrupted = false;
        }
    }

    /**
     * Stores screenState in screenBeforePause, Assets.enabled in savedAssetsEnabled and softKeysOnly
     * in savedSoftKeysOnly, then switches to screen 7 and mode 3. closePauseMenu restores the same
     * three values, so the two methods must stay paired.
     * Runs when key 65536 is held or when force is true.
     */
    private static boolean openPauseMenu(boolean force)
    {
        if (isKeyHeld(65536) || force)
        {
            savedAssetsEnabled = Assets.enabled;
            screenBeforePause = screenState;
            setScreen(7);
            applyMode(3);
            clearKeys();
            savedSoftKeysOnly = softKeysOnly;
            softKeysOnly = false;
            return true;
        } else
        {
            return false;
        }
    }

    private void updateSubState()
    {
        switch (menuAnimPhase)
        {
        case 0:
            handleMainMenu();
            break;
        }
    }

    private static void handleMainMenu()
    {
        int key;
        switch (key = pollMenuKey(9))
        {
        case 4100:
        case 8448:
            // In firstRun row 1 is skipped. pollMenuKey has already moved the cursor onto it, and
            // this moves it one more step in the same direction.
            if (firstRun && cursor == 1)
            {
                if (key == 8448)
                {
                    cursor++;
                } else
                {
                    cursor--;
                }
            }
            menuAnimPhase = key == 8448 ? 1 : 2;
            break;

        case 81952:
            switch (cursor)
            {
            case 0:
                if (!firstRun)
                {
                    openConfirmDialog(82);
                    break;
                }
                applyMode(4);
                cursor = 0;
                break;

            case 5:
                applyMode(7);
                cursor = 0;
                break;

            case 1:
                applyMode(2);
                // Opens the page list at lastLevel: lastLevel 6 gives page 1, row 1.
                levelPage = (lastLevel - 1) / 4;
                cursor = (lastLevel - 1) % 4;
                break;

            case 2:
                cursor = 0;
                hintsEnabled = true;
                setStage(13);
                tutorialFromMenu = true;
                break;

            case 3:
                applyMode(1);
                cursor = controlScheme;
                break;

            case 6:
                applyMode(4);
                cursor = gameMode;
                modeMenuFromMain = true;
                break;

            case 4:
                setScreen(30);
                break;

            case 7:
                setScreen(14);
                clearKeys();
                break;

            case 8:
                openConfirmDialog(79);
                break;
            }
            break;
        }
    }

    private void paintLevelSelect(Graphics graphics)
    {
        drawBanners(graphics);
        drawPageEntries(graphics, cursor, 66, 85);
        drawPageHeader(graphics, levelPage);
        drawAnimFrame(graphics, 0, 16, cursor * 15 + 85 + 7, cursorSprite.currentFrame);
        chooseRandomAction();
    }

    private static void drawPageTitle(Graphics graphics, int x, int y)
    {
        int palette = 0;
        switch (levelPage)
        {
        case 0:
            palette = 3;
            break;

        case 1:
            palette = 4;
            break;

        case 2:
            palette = 5;
            break;
        }
        drawWrappedText(graphics, decodeUtf8(cacheBytes[24 + levelPage]), 0, x, y, 1, 1, 20, true, 0, palette);
    }

    private void drawPageHeader(Graphics graphics, int page)
    {
        if (bestLevel > 4)
        {
            // animPhase is wrapped to the cell count of the current page's part before use. This
            // runs only when levels span more than one page.
            animPhase %= getCellCount(30, 0 + page);
            drawAnimPart(graphics, 30, 0 + page, animPhase++, 66, 51, levelPage);
        }
        drawPageTitle(graphics, 66, 57);
    }

    private void paintGameModeMenu(Graphics graphics)
    {
        drawBanners(graphics);
        if (!modeMenuFromMain)
        {
            drawWrappedText(graphics, decodeUtf8(cacheBytes[0]), 0, 66, 76, 1, 1, 20, false, 0, 0);
        }
        int rowY = 98;
        for (int j = 0; j < 2; j++)
        {
            int palette;
            palette = cursor != j ? 0 : 1;
            if (!gameCompleted && j == 1)
            {
                palette = 2;
            }
            drawWrappedText(graphics, decodeUtf8(cacheBytes[gameModeTextIds[j]]), 0, 66, rowY, 1, 1, 20, false, 1, palette);
            rowY += 20;
        }

        chooseRandomAction();
        drawAnimFrame(graphics, 0, 30, cursor * 20 + 98, cursorSprite.currentFrame);
    }

    private void paintControlsMenu(Graphics graphics)
    {
        if (screenState == 7)
        {
            redrawStage(graphics);
            drawCenteredText(graphics, decodeUtf8(cacheBytes[6]));
        } else
        {
            drawBanners(graphics);
        }
        int rowY = 65;
        for (int j = 0; j < 3; j++)
        {
            int palette;
            palette = cursor != j ? 0 : 1;
            drawWrappedText(graphics, decodeUtf8(cacheBytes[controlsTextIds[j]]), 0, 66, rowY - 4, 1, 1, 20, false, 1, palette);
            rowY += 16;
        }

        cursorSprite.update(false);
        drawAnimFrame(graphics, 0, 26, cursor * 16 + 65, cursorSprite.currentFrame);
        controlsSprite.setAnimation(cursor + 5);
        controlsSprite.update(false);
        anims[0].setPalette(0);
        drawAnimFrame(graphics, 28, 66, 133, controlsSprite.currentFrame);
        drawAnimFrame(graphics, 0, 66, 138, cursorSprite.currentFrame);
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
        int rowY = 75;
        drawAnimFrame(graphics, 0, 16, cursor * 20 + 75, cursorSprite.currentFrame);
        for (int j = 0; j < 3; j++)
        {
            int palette;
            palette = cursor != j ? 0 : 1;
            if (screenState == 7 && isTutorialStage() && soundMenuTextIds[j] == 78)
            {
                palette = 2;
            }
            String valueText = "";
            switch (j)
            {
            case 0:
                valueText = tracksOn ? decodeUtf8(cacheBytes[22]) : decodeUtf8(cacheBytes[23]);
                break;

            case 1:
                valueText = clipsOn ? decodeUtf8(cacheBytes[22]) : decodeUtf8(cacheBytes[23]);
                break;

            case 2:
                valueText = hintsEnabled ? decodeUtf8(cacheBytes[22]) : decodeUtf8(cacheBytes[23]);
                break;
            }
            drawSelectableItem(graphics, valueText, 97, rowY, 1, palette, cursor == j);
            drawWrappedText(graphics, decodeUtf8(cacheBytes[soundMenuTextIds[j]]), 0, 27, rowY, 4, 1, 20, false, 1, palette);
            rowY += 20;
        }

        chooseRandomAction();
    }

    private static void drawSelectableItem(Graphics graphics, String text, int x, int y, int style, int palette, boolean selected)
    {
        drawWrappedText(graphics, text, 0, x, y, 1, 1, 20, false, style, palette);
        // blinkPhase cycles 0..3 on every call, not every frame, so it advances once per item
        // drawn. The two markers sit just outside lineWidth on either side of x.
        blinkPhase++;
        blinkPhase %= 4;
        if (selected)
        {
            drawAnimPart(graphics, 3, 8, 0, (x - lineWidth / 2) - 9 - blinkPhase, y - 3, 0);
            drawAnimPart(graphics, 3, 7, 0, x + lineWidth / 2 + 7 + blinkPhase, y - 3, 0);
        }
    }

    private static void drawProgressBar(Graphics g, int x, int y, int yBase)
    {
        // Nothing is drawn, not even the caption, while fontRenderer is null.
        if (fontRenderer != null)
        {
             int count = 16;
             int cellWidth = 6;
             int transform = 0;
             int cellX = 21;
             int drawY = 0;
             // Cells up to index filledCount are lit, inclusive. At 50 percent filledCount is 8,
             // so cells 0..8 are full; at 0 percent cell 0 is still full. cloudOffsets needs 32
             // entries, an x and a y jitter for each cell.
             int filledCount = (fillPercent * count) / 100;
             for (int i = 0; i < count; i++, cellX += cellWidth) 
             {
                  int drawX = cellX + cloudOffsets[i * 2];
                  // Odd cells sit 7 pixels lower and use transform 1, which gives a two-row zigzag
                  // with cells 6 pixels apart.
                  if (i % 2 == 1)
                  {
                       drawY = yBase + 10 + cloudOffsets[i * 2 + 1] - 3;
                       transform = 1;
                  } 
                  else
                  {
                       drawY = yBase + cloudOffsets[i * 2 + 1];
                       transform = 0;
                  }
                  int glyph = i <= filledCount ? fullCellGlyph : emptyCellGlyph;
                  fontRenderer.setPalette(0);              
                  fontRenderer.drawFrame(g, glyph, drawX, drawY, transform, 3);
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
        if (useBanners)
        {
            drawProgressBar(g, 66, 172, 140);
            return;
        } else
        {
            drawProgressBar(g, 66, 20, 158);
            return;
        }
    }

    private static void paintLoadingBackground(Graphics graphics)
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

    public static int[] blockY;

    public static boolean introSeen;
    public static boolean isFirstRun = true;
    public static int frameRate = 30;

    // Nonzero: the anim keeps its own frames instead of being converted to images
    static final byte[] keepAnimFlags = {
        1, 1, 1, 0, 0, 0, 0, 0, 0, 1,
        0, 0, 0, 0, 1, 1, 1, 1, 0, 0,
        0, 0, 0, 1, 1, 0, 0, 1, 0, 0,
        1, 0, 0, 0
    };
    public static final int[] offsetX2 = {
        0, 0, 0
    };
    public static final int[] highOffset = {
        -30, 0, 0
    };

    static int timeScore;
    static int itemScore;
    static int specialScore;
    static int bonusBase;
    static int hitPenalty;
    static int totalScore;
    static int starCount;

    public static int creditsSpeed;
    public static boolean creditsAfterEnding;
    static int chunksVisited;
    static int streamPos;
    static int chunkCount;
    static int[] chunkOffsets;
    public static String creditsText;
    public static int tilePalette;
    private static final int fixedAnimCount = 4;

    public static int[] bestStars;
    public static int[] bestHeavyCounts;
    public static int storyScene;

    private static void drawLoadingCaption(Graphics g, int stage)
    {
        if (screenState == 9)
        {
            if (stage == 1)
            {
                if (!useBanners)
                {
                    drawControlScheme(g, 66, 88);
                }
                else
                {
                    drawControlScheme(g, 66, 88);
                    drawAnimPart(g, 0, 41, 0, 66, 90, 0);
                }
            } else if (useBanners)
            {
                drawDialogLine(g, 44+(stage-2), 66, 107);
            } else
            {
                drawDialogLine(g, 44+(stage-2), 66, 99);
            }
        } else if (screenState == 21)
        {
            if (useBanners)
            {
                drawDialogLine(g, 56, 66, 99);
            } else
            {
                drawDialogLine(g, 56, 66, 99);
            }
        }
    }

    private static void drawControlScheme(Graphics g, int x, int y)
    {
        drawAnimPart(g, 28, 5+controlScheme, 0, x, y, 0);
    }

    /**
     * The circle is drawn at x-56, y-7 with diameter 19.
     */
    private static void drawPanelBox(Graphics g, int x, int y, boolean highlight)
    {
        drawPillBox(g, 110, x, y+2, 0xffe87b, false);

        if (highlight)
        {
            g.fillArc(x-60-11+15, y-11+4, 19, 19, 90, 360);
        }
    }


    private static void drawTimerRow(Graphics g, int x, int y)
    {
        String timeText;
        // Formats playTime as minutes and zero-padded seconds: 125000 gives "2 : 05".
        int seconds = (int)(playTime / 1000L) % 60;
        if (seconds < 10)
        {
            timeText = new StringBuffer().append(playTime / 1000L / 60L).append(" : 0").append(seconds).toString();
        } else
        {
            timeText = new StringBuffer().append(playTime / 1000L / 60L).append(" : ").append(seconds).toString();
        }

        if (!useBanners)
        {
            drawPanelBox(g, x, y, true);
        }

        fontRenderer.drawFrame(g, 0, 4, y+11, 0, 36);
        drawWrappedText(g, timeText, 0, 60, y+12, 1, 1, 20, false, 1, 0);
        drawWrappedText(g, String.valueOf(timeScore), 0, 130, y+12, 8, 1, 20, false, 1, 0);
    }

    private static void drawItemRow(Graphics g, int x, int y, int slot)
    {
        if (!useBanners)
        {
            drawPanelBox(g, x, y, true);
        }

        anims[2].setPalette(slot);
        drawAnimFrame(g, 1, 8, y, troopIcons[slot].currentFrame);
        // Slot 0 shows plain items at 100 each, any other slot shows bonus items at 300, the same
        // rates as computeStars.
        drawWrappedText(g, String.valueOf((slot == 0) ? player.troopsLight : player.troopsSpecial), 0, 54, y+8, 8, 1, 20, false, 1, 0);
        drawWrappedText(g, (slot == 0) ? "  x 100" : "  x 300", 0, 54, y+8, 4, 1, 20, false, 1, 0);
        drawWrappedText(g, String.valueOf((slot == 0) ? itemScore : specialScore), 0, 130, y+8, 8, 1, 20, false, 1, 0);

        troopIcons[slot].update(false);
    }

    private static void drawHitsRow(Graphics g, int x, int y)
    {
        if (!useBanners)
        {
            drawPanelBox(g, x, y, false);
        }

        drawWrappedText(g, decodeUtf8(cacheBytes[31]), 0, 1, y+6, 4, 1, 20, false, 1, 0);
        drawWrappedText(g, new StringBuffer().append(player.hits).append(" x -500").toString(), 0, 70, y+6, 1, 1, 20, false, 1, 0);
        drawWrappedText(g, String.valueOf(hitPenalty), 0, 130, y+6, 8, 1, 20, false, 1, 0);
    }

    private static void drawTotalRow(Graphics g, int x, int y)
    {
        if (!useBanners)
        {
            drawPanelBox(g, x, y, false);
        }

        drawWrappedText(g, decodeUtf8(cacheBytes[29]), 0, 1, y+6, 4, 1, 20, false, 1, 0);
        drawWrappedText(g, String.valueOf(totalScore), 0, 130, y+6, 8, 1, 20, false, 1, 0);
    }

    private void drawResultScreen(Graphics g)
    {
        if (useBanners)
        {
            if (bannerImages == null)
            {
                loadMenuImages(1);
            }

            drawBanners(g);
            drawWrappedText(g, decodeUtf8(cacheBytes[114]), 0, 66, 55, 1, 1, 20, false, 1, 1);
            drawWrappedText(g, new StringBuffer().append(decodeUtf8(cacheBytes[(32+stageNumber)-1])).append(" ").append(decodeUtf8(cacheBytes[19])).toString(), 0, 66, 66, 1, 1, 20, false, 1, 1);
            // All five rows use the last entry of resultRowX as their x.
            timeRowStep = resultRowX.length - 1;
            lightRowStep = resultRowX.length - 1;
            specialRowStep = resultRowX.length - 1;
            hitsRowStep = resultRowX.length - 1;
            totalRowStep = resultRowX.length - 1;
            drawTimerRow(g, resultRowX[timeRowStep], 76);
            drawItemRow(g, resultRowX[lightRowStep], 95, 0);
            drawItemRow(g, resultRowX[specialRowStep], 111, 2);
            drawHitsRow(g, resultRowX[hitsRowStep], 126);
            drawTotalRow(g, resultRowX[totalRowStep], 138);
        } else
        {
            g.setColor(0xf99e2c);
            g.fillRect(0, 0, 132, 176);
            timeRowStep = resultRowX.length - 1;
            lightRowStep = resultRowX.length - 1;
            specialRowStep = resultRowX.length - 1;
            hitsRowStep = resultRowX.length - 1;
            totalRowStep = resultRowX.length - 1;
            drawAnimPart(g, 3, 0, 0, 66, 88, 0);
            drawRoundBox(g, 1, 151);
            drawTimerRow(g, resultRowX[timeRowStep], 76);
            drawItemRow(g, resultRowX[lightRowStep], 94, 0);
            drawItemRow(g, resultRowX[specialRowStep], 112, 2);
            drawHitsRow(g, resultRowX[hitsRowStep], 126);
            drawTotalRow(g, resultRowX[totalRowStep], 138);
        }

        drawWrappedText(g, decodeUtf8(cacheBytes[30]), 0, 2, 164, 4, 1, 20, false, 1, 1);
        // Picks one of four texts by star count 1..4.
        drawWrappedText(g, decodeUtf8(cacheBytes[108+starCount-1]), 0, 130, 164, 8, 1, 20, false, 0, 5);
        drawBlinkingHint(g, 1, 12);
    }

    /**
     * Stars from collected against itemTotal with integer division. With itemTotal 50: more than 40
     * gives 4, more than 30 gives 3, more than 20 gives 2, anything else gives 1.
     */
    public static void computeStars()
    {
        if (player.troopsLight > itemTotal*8/10)
        {
            starCount = 4;
        } else if (player.troopsLight > itemTotal*6/10)
        {
            starCount = 3;
        } else if (player.troopsLight > itemTotal*4/10)
        {
            starCount = 2;
        } else
        {
            starCount = 1;
        }

        // The per-stage best values are indexed by stageNumber-1, so stageNumber is 1-based. Each
        // one only ever rises.
        if (bestStars[stageNumber-1] < starCount)
        {
            bestStars[stageNumber-1] = starCount;
        }

        // Score is 10 per second, 100 per item, 300 per bonus item, plus bonusBase, minus 500 per
        // hit, never below 0. 90 s, 20 items, 2 bonus items, 3 hits and bonusBase 0 give
        // 900+2000+600-1500 = 2000.
        timeScore = (int)(elapsedMillis / 1000L);
        timeScore *= 10;
        itemScore = player.troopsLight*100;
        specialScore = player.troopsSpecial*300;
        hitPenalty = player.hits*-500;
        totalScore = timeScore+itemScore+specialScore+bonusBase+hitPenalty;

        if (totalScore < 0)
        {
            totalScore = 0;
        }
        if (bestScores[stageNumber-1] < totalScore)
        {
            bestScores[stageNumber-1] = totalScore;
        }
        if (bestCollected[stageNumber-1] < player.troopsLight)
        {
            bestCollected[stageNumber-1] = player.troopsLight;
        }
        if (bestHeavyCounts[stageNumber-1] < player.troopsHeavy)
        {
            bestHeavyCounts[stageNumber-1] = player.troopsHeavy;
        }

        // Sum of the best troopsHeavy counts over the first stageCount stages.
        heavyTotal = 0;
        for (int i = 0; i < stageCount; i++)
        {
            heavyTotal += bestHeavyCounts[i];
        }
        // Advances at most one stage per result, and never while the overlay is open.
        if ((!isTutorialStage()) && (bestLevel < (stageNumber+1)))
        {
            bestLevel++;
        }
    }

    private static void handleCreditsInput()
    {
        if (isKeyHeld(32768))
        {
            if (creditsAfterEnding)
            {
                setScreen(21);
                fillPercent = 0;
                creditsAfterEnding = false;
            } else
            {
                setScreen(6);
                applyMode(0);
                cursor = 7;
                keysHeld = 0;
            }
        } else if (isKeyHeld(8448))
        {
            // Up steps to creditsSpeed%4+1, so 4 wraps to 1. Down steps to (creditsSpeed+3)%4, so 1
            // goes to 0 and 0 goes to 3.
            creditsSpeed = creditsSpeed%4+1;
        } else if (isKeyHeld(4100))
        {
            creditsSpeed = (creditsSpeed+3)%4;
        }

        clearKeys();
    }

    private static void drawScrollingText(Graphics g)
    {
        clearScreen(g);
        int lineCount = countLines(creditsText, 0, 20, true);
        drawWrappedText(g, creditsText, 0, 66, 176-blinkCounter, 1, lineCount, 20, true, 0, 0);
        // Scroll speed is creditsSpeed pixels per frame; at 0 the text stays still.
        blinkCounter += creditsSpeed;
        // Restarts once the whole text (10 pixels a line) has scrolled up past the top edge.
        if (blinkCounter-176 >= lineCount*10)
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

    private static void setSoftKeys(int leftIcon, int rightIcon)
    {
        leftSoftIcon = leftIcon;
        rightSoftIcon = rightIcon;
    }

    /**
     * Soft-key icons at the left and right edges. A value of -1 hides that side.
     */
    private static void drawSoftKeys(Graphics g)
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

        if (leftSoftIcon != -1)
        {
            drawAnimPart(g, 3, 3+leftSoftIcon, 0, 6, baseY-2, 0);
        }
        if (rightSoftIcon != -1)
        {
            drawAnimPart(g, 3, 3+rightSoftIcon, 0, 126, baseY-2, 0);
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

    private static void drawScanlines(Graphics g, int color)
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
    private static void drawBlinkingHint(Graphics g, int palette, int textId)
    {
        blinkCounter++;
        blinkCounter %= 60;
        if (blinkCounter % 20 < 10)
        {
            return;
        }

        drawWrappedText(g, decodeUtf8(cacheBytes[textId]), 0, 66, 174, 1, 1, 20, false, 1, palette);
    }

    /**
     * True once menuAnimTicks reaches 4, which it then resets to 0.
     */
    private static boolean menuAnimFinished()
    {
        if (menuAnimTicks >= 4)
        {
            menuAnimTicks = 0;
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Anims flagged in keepAnimFlags are kept as Anim objects. All others are turned into images in
     * spriteImages and their Anim is dropped at the end. After this call, code must read such an
     * anim from spriteImages, never from anims[index].
     */
    private static void loadAnimGfx(int index)
    {

        if (keepAnimFlags[index] != 0)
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
            } else if (index == 4 && !introSeen && stageNumber == 1)
            {
                // introAnim keeps this Anim reachable after anims[4] is set to null below.
                introAnim = anims[index];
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
                loadAnimData();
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
                int animIndex = chunksVisited;
                if (isAnimInMasks(menuAnimMasks[0], menuAnimMasks[1], animIndex) || (animIndex < fixedAnimCount))
                {
                    // streamPos is where the stream stands, so this skips only the gap since the
                    // last chunk read. loadAnim must consume exactly one chunk for the next skip
                    // to be right.
                    skipResource(chunkOffsets[animIndex]-streamPos);
                    loadAnim(animIndex);
                    // i equals chunksVisited here, so this is the end of chunk i.
                    streamPos = chunkOffsets[chunksVisited+1];
                    loadAnimGfx(animIndex);

                    System.gc();
                }
                if (animIndex == 0)
                {
                    Anim.setParameter(3, 100);
                }

                // Spread the progress from here to 70 evenly over the anims still to visit. The
                // visit of chunk chunkCount-2 divides by 1 and lands on 70, so chunk chunkCount-1
                // is never visited here. With chunkCount 35 and fillPercent 14, the first visit
                // adds 56/34 = 1. Integer division can add 0, but chunksVisited still advances.
                fillPercent += (70-fillPercent)/((chunkCount-1)-chunksVisited++);
            } else if (fillPercent < 75)
            {
                openResource(null);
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
     * Type -1 does both parts, 0 reloads the menu anims (menuAnimMasks) from fixedAnimCount on, and
     * 1 closes the stream and loads stage data.
     */
    private void loadAllAnims(int type)
    throws Exception
    {
        int i;
        if (type == -1 || type == 0)
        {
            openResource(new DataInputStream("".getClass().getResourceAsStream("/b1.bin")));
            readResourceIndex();

            for (i = fixedAnimCount; i < chunkCount; i++)
            {
                if (isAnimInMasks(menuAnimMasks[0], menuAnimMasks[1], i))
                {
                    skipResource(chunkOffsets[i] - streamPos);
                    loadAnim(i);
                    streamPos = chunkOffsets[i+1];
                    loadAnimGfx(i);
                }
            }
        }

        if (type == -1 || type == 1)
        {
            openResource(null);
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
        streamPos = 0;
        chunksVisited = 0;
        chunkCount = readShortResource();
        // One more slot than chunks, with slot 0 fixed at 0. Offsets count from the end of this
        // index, which is why streamPos restarts at 0.
        chunkOffsets = new int[chunkCount+1];

        chunkOffsets[0] = 0;
        for (int i = 1; i < chunkCount+1; i++)
        {
            chunkOffsets[i] = readIntResource();
        }
    }

    private static long skipResource(long n)
    throws Exception
    {
        // skip may pass over fewer bytes than asked; where it passes none, a byte is read, which
        // throws at the end of the stream.
        long left = n;
        while (left > 0)
        {
            long skipped = dataStream.skip(left);
            if (skipped <= 0)
            {
                dataStream.readByte();
                skipped = 1;
            }
            left -= skipped;
        }
        return n;
    }

    static byte readByteResource()
    throws Exception
    {
        return dataStream.readByte();
    }

    static int readResourceBytes(byte[] buffer)
    throws Exception
    {
        dataStream.readFully(buffer);
        return buffer.length;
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
        // Gives -1 before any index has been read. The largest valid index is chunkCount-1.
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
        skipResource(chunkOffsets[0] - streamPos);
        stageAnimMasks = new int[readIntResource()];
        for (int i = 0; i < stageAnimMasks.length; i++)
        {
            stageAnimMasks[i] = readIntResource();
        }

        menuAnimMasks[0] = readIntResource();
        menuAnimMasks[1] = readIntResource();
        cacheBytes = new byte[readShortResource()][];
        for (int i = 0; i < cacheBytes.length; i++)
        {
            cacheBytes[i] = new byte[readShortResource()];
            readResourceBytes(cacheBytes[i]);
        }

        openResource(null);

        String appVersion = GloftTRMA.instance.getAppProperty("MIDlet-Version");
        creditsText = decodeUtf8(cacheBytes[112]);

        // Keep "|V" of the "|VER" marker; the rest, up to the next '|', becomes the MIDlet version
        int markerPos = creditsText.indexOf("|VER");
        int markerEnd = creditsText.indexOf('|', markerPos+1);
        creditsText = new StringBuffer().append(creditsText.substring(0, markerPos+2)).append(appVersion).append(creditsText.substring(markerEnd)).toString();
        // Only the spliced copy in creditsText is kept.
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
        initSlots(30);
    }

    /**
     * Keeps anims below fixedAnimCount and drops the rest. Anims 0, 1 and 2 must still exist here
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

        for (int i = fixedAnimCount; i < 34; i++)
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
        heightTemplates = null;
        blockTiles = null;
        blockWidths = null;
        blockHeights = null;
        blockOrigins = null;
        blockIds = null;
        edgePoints = null;
        edgeGroupHeaders = null;
        regionData = null;
        paths = null;
        collisionGrid = null;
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
    private static boolean isAnimInMasks(int firstMask, int secondMask, int index)
    {
        boolean ret = false;
        if (index < 31)
        {
            if ((firstMask & (1 << index)) != 0)
            {
                ret = true;
            }
        } else if ((secondMask & (1 << (index-31))) != 0)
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
                if (useBanners)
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
                // bestLevel and lastLevel are not touched on the tutorial stage (13). lastLevel
                // only records stages up to 12.
                if (!isTutorialStage())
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
                releaseAnimBuffers();
                loadStageData(2);
                fillPercent += 5;
                return;
            }
            else if (fillPercent == 10)
            {
                if (useBanners)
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
                int animIndex = chunksVisited + fixedAnimCount;

                System.gc();
                // Two masks per stage, so stage n uses entries 2n-2 and 2n-1.
                if (isAnimInMasks(stageAnimMasks[(stageNumber-1)*2], stageAnimMasks[(stageNumber-1)*2+1], animIndex))
                {
                    skipResource(chunkOffsets[animIndex]-streamPos);
                    loadAnim(animIndex);
                    streamPos = chunkOffsets[animIndex+1];
                    loadAnimGfx(animIndex);
                }

                // Same spreading as the first load, but up to 74, counting only anims from
                // fixedAnimCount on. The divisor reaches 1 at the last chunk, animIndex =
                // chunkCount-1, so that visit lands on 74.
                fillPercent += (74-fillPercent)/((chunkCount - fixedAnimCount)-chunksVisited++);
                return;
            }
            else if (fillPercent < 75)
            {
                openResource(null);
                fillPercent = 80;
                return;
            }
            else if (fillPercent == 80)
            {
                tilePalette = 0;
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
                    setFollowTarget(null, 0);
                    startLevel();

                    if (!introSeen && stageNumber == 1)
                    {
                        storyScene = 0;
                        setScreen(33);
                    } else if (stageNumber == 12)
                    {
                        storyScene = 1;
                        setScreen(33);
                    } else if (stageNumber == 14)
                    {
                        storyScene = 2;
                        setScreen(33);
                        GameState.enabled = false;
                    }

                    firstRun = false;
                    bannerSprite.active = false;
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
     * 9 to 12 play 12. The tutorial stage (13) plays 10 and stage 14 plays nothing.
     */
    private static void playStageMusic()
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

        if (isTutorialStage())
        {
            playSound(10);
        }
    }

	public static final int[] VIEW_AXIS = { 91, 91, 221 };


	int frameTicks;

	public static int frameDelay = 8;

	public static int baseLeft;
	public static int baseTop;

	public static int layoutMode;

	public static Sprite menuSprite;

	public static Sprite footerSprite;

	public static boolean deploying;


	public static boolean gameActive;

	public static Image logoI = null;

	public static Image bgI = null;

	public static Image[] splashI = null;

	public static int introPhase;

	public static boolean enabled = true;

	static int[] slideStart = new int[3];
	static int[] slideEnd = new int[3];

	public static final int[] L_POS = { 0, 0, 0 };
	public static final int[] R_POS = { 0, 0, 0 };
	public static final int[] M_POS = { -30, 0, 0 };

	static int[] touchObstacles;

	private static int mapPixelWidth;
	private static int mapPixelHeight;

	public static int maxViewX;
	public static int maxViewY;
	public static int maxScrollX;
	public static int maxScrollY;


	/** Tile map data */
	public static  byte[] rawData;


	/** Animation frame counter (0-19) */
	public static int animFrame;

	/** Whether the player was already drawn in this frame */
	public static boolean playerDrawn;

	/** Camera offset from the player */
	public static int[] followOffset;

	/** Camera follow mode */
	public static int followMode;

	/** Shake duration in cycles */
	public static int shakeTicks;

	public static boolean followLocked;

	public static int playerScreenX;

	public static int playerScreenY;

	public static int levelType;

	private void advanceSequence() throws Exception
	{
		// Each call performs one step. Steps 5, 10 to 30 and 50 only advance the counter.
		if (fillPercent == 0)
		{
			clearState();
			System.gc();
			// With useBanners the menu images load at step 0 instead of step 70.
			if (useBanners)
			{
				loadMenuImages(1);
			}
			fillPercent += 5;
			return;
		}
		if (fillPercent == 5)
		{
			fillPercent += 5;
			return;
		}
		if (fillPercent < 40)
		{
			fillPercent += 10;
			return;
		}
		if (fillPercent == 40)
		{
			loadAllAnims(0);
			fillPercent += 10;
			return;
		}
		if (fillPercent < 60)
		{
			fillPercent += 10;
			return;
		}
		if (fillPercent == 60)
		{
			loadAllAnims(1);
			fillPercent += 10;
			return;
		}
		if (fillPercent == 70)
		{
			if (!useBanners)
			{
				loadMenuImages(1);
			}

			fillPercent += 10;
			return;
		}
		if (fillPercent == 80)
		{
			fillPercent += 10;
			Anim.setParameter(1, 50);
			Anim.setParameter(0, 20);
			return;
		}
		if (fillPercent == 90)
		{
			fillPercent += 10;
			cursorSprite.setAnimation(1);
			return;
		}
		// fillPercent is never advanced past 100 here, so this block runs again on every later call.
		if (fillPercent == 100)
		{
			setScreen(6);
			applyMode(0);
			GameCanvas.menuAnimPhase = 0;
			playSound(11);
		}
	}


	private static void nextStage()
	{
		clearState();
		// Stages run 1 to 12. Above 12, play returns to the stage after lastStage, unless it was
		// the tutorial stage (13), in which case it returns to lastStage itself.
		if (stageNumber <= 12)
		{
			lastStage = stageNumber;
			stageNumber++;
		}
		else
		{
			if (!isTutorialStage())
			{
				lastStage = (lastStage + 1);
			}
			stageNumber = lastStage;
		}
		if (stageNumber > 12)
		{
			stageNumber = 1;
		}
		// Only one stage is skipped, so 4 becomes 5 and 7 becomes 8.
		if (stageNumber == 4 && heavyTotal < 3 || stageNumber == 7 && heavyTotal < 6)
		{
			stageNumber++;
		}
		resetStage();
	}

	private static void setStage(int stage)
	{
		clearState();
		// lastStage is not recorded when leaving the tutorial stage (13).
		if (!isTutorialStage())
		{
			lastStage = stageNumber;
		}
		stageNumber = stage;
		resetStage();
	}

	private static void resetStage()
	{
		setScreen(10);
		cursor = 0;
		// stageIndex is zero-based, while stageNumber starts at 1.
		stageIndex = stageNumber - 1;
	}

	private static void clearState()
	{
		deploying = false;
		troopSpawnPoint = null;
		targetFinished = false;
		levelEnded = false;
		targetSprite = null;
		releaseLevelData();
		unloadAnims();
		unloadTiles();
		if (player != null)
		{
			// The player's link is cleared before the player is dropped.
			player.linked = null;
		}
		player = null;
		GameCanvas.scrollX = 0;
		GameCanvas.scrollY = 0;
		clearSlots();
		stopPlayer(8);
	}


	private static void reloadStage() throws Exception
	{
		loadLevel(stageNumber);
		openResource(null);
	}

	public static int viewDepth(int[] position)
	{
		int dot = dotVectors(position, VIEW_AXIS);
		int[] projected = scaleVector(dot, VIEW_AXIS);
		return approxLength3(projected[0], projected[1], projected[2]);
	}

	private static void startNewGame() throws Exception
	{
		reloadStage();
		setScreen(9);
		if (!useBanners)
		{
			clearBanners();
		}
	}

	private static void updateCullRect()
	{
		cullRect[0] = viewX - cullMargin;
		cullRect[1] = viewY - cullMargin;
		cullRect[2] = viewX + 152 + cullMargin;
		cullRect[3] = viewY + 152 + cullMargin;
	}

	/**
	 * preDraw runs for every sprite before any draw, so all pre-pass output lies under all
	 * sprites. Sprites of type 100 or above and background sprites are skipped here, because the
	 * tile cache already holds them.
	 */
	private static void paintObjects(Graphics g)
	{
		for (int i = 0; i < GameCanvas.actorCount; i++)
		{
			GameCanvas.visibleSprites[i].preDraw(g);
		}
		for (int i = 0; i < GameCanvas.actorCount; i++)
		{
			if (GameCanvas.visibleSprites[i].type < 100 && !GameCanvas.visibleSprites[i].isBackground())
			{
				if (isInView(GameCanvas.visibleSprites[i]) || GameCanvas.visibleSprites[i].type == 36)
				{
					// the player is drawn before the first sprite that lies in front of it
					if (!GameCanvas.playerDrawn && GameCanvas.visibleSprites[i].zone >= 0 && GameCanvas.player.compareDepth(GameCanvas.visibleSprites[i]) == 1)
					{
						GameCanvas.player.draw(g);
						GameCanvas.playerDrawn = true;
					}
					if (GameCanvas.visibleSprites[i].type == 22)
					{
						GameCanvas.visibleSprites[i].currentFrame = animFrame;
					}
					GameCanvas.visibleSprites[i].draw(g);
				}
			}
		}
		// When no sprite lies in front of the player, the player is drawn last. The flag is
		// cleared so the next frame draws the player exactly once again.
		if (!GameCanvas.playerDrawn)
		{
			GameCanvas.player.draw(g);
		}
		GameCanvas.playerDrawn = false;
		// animFrame cycles through 0 to 19 and drives sprites of type 22.
		GameCanvas.animFrame = ((GameCanvas.animFrame + 1) % 20);
		Assets.endPaint();
	}

	private static void tickObjects()
	{
		// Assets update after the visible sprites and before the level actors.
		for (int i = 0; i < GameCanvas.actorCount; i++)
		{
			if (!GameCanvas.visibleSprites[i].removed)
			{
				GameCanvas.visibleSprites[i].update();
			}
		}
		Assets.update();
		for (int i = 0; i < GameCanvas.levelActorCount; i++)
		{
			if (!GameCanvas.levelActors[i].removed)
			{
				GameCanvas.levelActors[i].update();
			}
		}
	}

	/**
	 * Sprites that compare as -1 against the pivot end up after it, and those comparing as 1 end
	 * up before it. Equal ones may land on either side. Every slot in the range must be non-null.
	 */
	private static void quickSortObjects(Sprite[] list, int low, int high)
	{
		int left = low;
		int right = high;
		Sprite pivot = list[low];
		while (left < right)
		{
			while (list[right].compareDepth(pivot) != 1 && left < right)
			{
				right--;
			}
			list[left] = list[right];
			while (list[left].compareDepth(pivot) == 1 && left < right)
			{
				left++;
			}
			list[right] = list[left];
		}
		list[left] = pivot;
		if (left - 1 > low)
		{
			quickSortObjects(list, low, left - 1);
		}
		if (high > left + 1)
		{
			quickSortObjects(list, left + 1, high);
		}
	}

	/**
	 * Copies keep the order of levelSprites, so this list stays depth-sorted only if levelSprites was
	 * sorted.
	 */
	public static void rebuildVisible()
	{
		int visibleCount = 0;
		for (int i = 0; i < GameCanvas.levelSpriteCount; i++)
		{
			if (!GameCanvas.levelSprites[i].removed && isVisible(GameCanvas.levelSprites[i]))
			{
				GameCanvas.visibleSprites[visibleCount++] = GameCanvas.levelSprites[i];
			}
		}
		GameCanvas.actorCount = visibleCount;
		addActorsToVisible();
	}

	/**
	 * Entries from levelActors and Assets may already be in visibleSprites. The identity check stops
	 * duplicates, and each is inserted at its depth position. visibleSprites must have room for every
	 * level sprite, level actor and Assets item.
	 */
	private static void addActorsToVisible()
	{
		int visibleCount = GameCanvas.actorCount;
		for (int i = 0; i < levelActorCount; i++)
		{
			boolean alreadyListed = false;
			if (isVisible(levelActors[i]))
			{
				for (int l = 0; l < visibleCount; l++)
				{
					if (visibleSprites[l] == levelActors[i])
						alreadyListed = true;
				}
				if (!alreadyListed)
				{
					insertSorted(visibleSprites, levelActors[i], visibleCount);
					visibleCount++;
					if (levelActors[i].type == 8 || levelActors[i].type == 19)
					{
						levelActors[i].visible = true;
					}
				}
			}
			else if (levelActors[i].type == 8 || levelActors[i].type == 19)
			{
				levelActors[i].visible = false;
			}
		}

		for (int i = 0; i < Assets.count; i++)
		{
			if (!Assets.items[i].removed)
			{
				boolean alreadyListed = false;
				// Assets of type 36 are always added, even when outside the cull rectangle.
				if (isVisible(Assets.items[i]) || Assets.items[i].type == 36)
				{
					for (int l = 0; l < visibleCount; l++)
					{
						if (visibleSprites[l] == Assets.items[i])
							alreadyListed = true;
					}
					if (!alreadyListed)
					{
						insertSorted(visibleSprites, Assets.items[i], visibleCount);
						visibleCount++;
						Assets.items[i].visible = true;
					}
				}
				else
				{
					Assets.items[i].visible = false;
				}

			}
		}
		GameCanvas.actorCount = visibleCount;
	}

	private static final boolean isVisible(Sprite sprite)
	{
		return overlapsRect(sprite, cullRect);
	}

	private static final boolean isInView(Sprite sprite)
	{
		return overlapsRect(sprite, screenRect);
	}

	/**
	 * Bounds are relative to the sprite position and are tested as [left, top, right, bottom]. The
	 * spriteRect scratch array is shared, so this must not run re-entrantly.
	 */
	private static final boolean overlapsRect(Sprite sprite, int[] rect)
	{
		spriteRect[0] = (sprite.bounds == null ? 0 : sprite.bounds[0]);
		spriteRect[0] += sprite.x;
		spriteRect[1] = (sprite.bounds == null ? 0 : sprite.bounds[1]);
		spriteRect[1] += sprite.y;
		spriteRect[2] = (sprite.bounds == null ? 0 : sprite.bounds[2]);
		spriteRect[2] += sprite.x;
		spriteRect[3] = (sprite.bounds == null ? 0 : sprite.bounds[3]);
		spriteRect[3] += sprite.y;
		boolean visible = false;
		if (sprite.getParts() == null)
		{
			if (sprite.hasPoint())
			{
				// Adds a 3x3-pixel box around point[1], point[2], shifted by the map offset.
				int[] pointBox = new int[4];
				int[] point = sprite.point;
				pointBox[0] = (point[1] - 1 + offsetX);
				pointBox[1] = (point[2] - 1 + offsetY);
				pointBox[2] = (point[1] + 1 + offsetX);
				pointBox[3] = (point[2] + 1 + offsetY);
				visible = (rectsIntersect(rect, spriteRect) || rectsIntersect(pointBox, rect));
			}
			else
			{
				visible = rectsIntersect(rect, spriteRect);
			}
		}
		else
		{
			int testedParts = 0;
			// && binds tighter than ||. Type 8 always tests all parts, while type 19 tests all
			// parts only in state 3 and otherwise tests the first partCount[0] parts. Other sprites
			// with parts test nothing and count as hidden.
			if (sprite.type == 8 || sprite.type == 19 && sprite.state == 3)
			{
				testedParts = sprite.getParts().length;
			}
			else if (sprite.type == 19)
			{
				if (((Actor) sprite).partCount == null)
				{
					((Actor) sprite).partCount = new int[1];
				}
				testedParts = ((Actor) sprite).partCount[0];
			}
			for (int i = 0; i < testedParts; i++)
			{
				for (int loc = 0; loc < 4; loc++)
					spriteRect[loc] = sprite.bounds[loc] + (sprite.getParts()[i][loc % 2]);
				visible = rectsIntersect(rect, spriteRect);
				if (visible)
					return visible;
			}
		}
		return visible;
	}

	private static void sortObjects()
	{
		quickSortObjects(levelSprites, 0, levelSprites.length - 1);
	}

	/**
	 * Inserts sprite before the first entry that does not compare as -1 against it, keeping a
	 * depth-sorted list sorted. list must have room for count + 1 entries.
	 */
	public static void insertSorted(Sprite[] list, Sprite sprite, int count)
	{
		int inserted = 0;
		for (int i = 0; i < count; i++)
		{
			if (list[i].compareDepth(sprite) != -1)
			{
				for (int l = count; l > i; l--)
				{
					list[l] = list[l - 1];
				}
				list[i] = sprite;
				inserted = 1;
				break;
			}
		}
		if (inserted == 0)
		{
			list[count] = sprite;
		}
	}

	// camera step for a distance, larger for longer distances
	private static int easeStep(int distance, int speed)
	{
		if (Math.abs(distance) > Math.abs(speed))
		{
			if (speed != 0 && distance / speed > 0)
			{
				distance -= speed;
			}
			if (distance != 0)
			{
				int sign = (distance > 0 ? 1 : -1);
				int absDistance = Math.abs(distance);
				if (absDistance < 8)
				{
					distance = 1 * sign;
				}
				else if (absDistance < 32)
				{
					distance = 2 * sign;
				}
				else if (absDistance < 64)
				{
					distance = 4 * sign;
				}
				else if (absDistance < 128)
				{
					distance = 6 * sign;
				}
				else
				{
					distance = 10 * sign;
				}
				if (speed * distance > 0)
				{
					distance += speed;
				}
			}
		}
		return distance;
	}

	private static void updateCamera(GameState st)
	{
		int targetX = 0;
		int targetY = 0;
		if (!isPlayerMovable())
		{
			return;
		}
		int moveX = st.x - GameState.values[8];
		int moveY = st.y - GameState.values[9];
		if ((mapFlags & 1) == 0 && !followLocked)
		{
			playerScreenX = 66;
			playerScreenY = 70;
		}
		else
		{
			if (moveX > 0)
			{
				playerScreenX = 44;
			}
			else if (moveX < 0)
			{
				playerScreenX = 88;
			}
			else if (snapCamera)
			{
				playerScreenX = 52;
			}
			if (moveY > 0)
			{
				playerScreenY = 47;
			}
			else if (moveY < 0)
			{
				playerScreenY = 94;
			}
			else if (snapCamera)
			{
				playerScreenY = 56;
			}
		}
		if (followMode == 0)
		{
			targetX = st.x - playerScreenX;
			targetY = st.y - playerScreenY;
		}
		else if (followMode == 1 && followTarget != null)
		{
			targetX = followTarget.x - 66;
			targetY = followTarget.y - 70;
		}
		else if (followMode == 2 && followTarget != null)
		{
			targetX = (followTarget.x + st.x) / 2 - 66;
			targetY = (followTarget.y + st.y) / 2 - 70;
		}
		else if (followMode == 3 && followOffset != null)
		{
			targetX = followOffset[0] + player.x - 66;
			targetY = followOffset[1] + player.y - 70;
		}
		else if (followMode == 4 && followTarget != null)
		{
			targetX = (followTarget.x + player.point[1] + offsetX) / 2 - 66;
			targetY = (followTarget.y + player.point[2] + offsetY) / 2 - 70;
		}
		int deltaX = targetX - scrollX;
		int deltaY = targetY - scrollY;
		int speedX;
		int speedY;
		if ((mapFlags & 1) == 0 && !followLocked)
		{
			// In free follow mode the speed is one third of the remaining distance, and easeStep
			// adds its distance-based step on top.
			speedX = deltaX / 3;
			speedY = deltaY / 3;
		}
		else
		{
			speedX = moveX;
			speedY = moveY;
		}
		deltaX = easeStep(deltaX, speedX);
		deltaY = easeStep(deltaY, speedY);
		scrollX += deltaX;
		scrollY += deltaY;
		if (snapCamera)
		{
			scrollX = st.x - 66;
			scrollY = st.y - 70;
			snapCamera = false;
		}
		// Shake alternates -5 on odd counts and +5 on even counts. The clamp below keeps it inside
		// the map.
		if (shakeTicks > 0)
		{
			scrollY += (shakeTicks % 2 == 1 ? -5 : 5);
			shakeTicks--;
		}
		// The scroll range is 0..maxScrollX, where maxScrollX is the map width in pixels minus the
		// 132-pixel screen width.
		if (scrollX < 0)
		{
			scrollX = 0;
		}
		else if (scrollX > maxScrollX)
		{
			scrollX = maxScrollX;
		}
		if (scrollY < 0)
		{
			scrollY = 0;
		}
		else if (scrollY > maxScrollY)
		{
			scrollY = maxScrollY;
		}
		updateScrollRect();
	}

	/**
	 * screenRect is the on-screen rectangle that isInView tests against.
	 */
	private static void updateScrollRect()
	{
		screenRect[0] = scrollX;
		screenRect[1] = scrollY;
		screenRect[2] = scrollX + 132;
		screenRect[3] = scrollY + 141;
	}

	public static void setFollowLocked(boolean locked)
	{
		GameCanvas.followLocked = locked;
	}

	public static void setShake(int ticks)
	{
		if (ticks > 0)
		{
			playSound(2);
		}
		GameCanvas.shakeTicks = ticks;
	}

	public static void setFollowTarget(Sprite target, int mode)
	{
		GameCanvas.followTarget = target;
		GameCanvas.followMode = mode;
	}

	public static void setFollowOffset(int[] offset)
	{
		GameCanvas.followOffset = offset;
		if (GameCanvas.followOffset != null)
		{
			GameCanvas.followMode = 3;
		}
		else
		{
			GameCanvas.followMode = 0;
		}
	}

	public static void resetFollowOffset()
	{
		int[] offset = new int[2];
		offset[0] = 0x16;
		offset[1] = -0x23;
		setFollowOffset(offset);
	}

	public static void clearFollow()
	{
		GameCanvas.followLocked = false;
		GameCanvas.followMode = 0;
		GameCanvas.followTarget = null;
		GameCanvas.followOffset = null;
	}

	/**
	 * cell encodes row * 10 + col, and cell 44 gives offset 0, 0. Example: 73 gives x = (-1 * 132) /
	 * 8 = -16 (truncated toward zero) and y = (3 * 176) / 8 = 66.
	 */
	private static void computeOffset(int cell, int[] offset)
	{
		int row = cell / 10;
		int col = cell % 10;
		offset[0] = ((col - 4) * 132) / 8;
		offset[1] = ((row - 4) * 176) / 8;
	}

	public static void setFollowOffsetFromCell(int cell)
	{
		int[] offset = new int[2];
		computeOffset(cell, offset);
		setFollowOffset(offset);
	}

	private static boolean isPlayerMovable()
	{
		if (player.state == 14 || player.state == 15 || player.state == 16 || player.state == 17)
		{
			return false;
		}
		return true;
	}

	protected static final boolean rectsIntersect(int[] a, int[] b)
	{
		// Edges are inclusive, so rectangles that only touch count as intersecting.
		if (a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3])
		{
			return true;
		}
		return false;
	}

	private static boolean isCullRectInside()
	{
		// Strict comparisons mean a cull rectangle with zero margin never counts as inside.
		if (cullRect[0] < viewX && cullRect[1] < viewY && cullRect[2] > viewX + 152 && cullRect[3] > viewY + 152)
		{
			return true;
		}
		return false;
	}

	private void initMap()
	{
		loadLevelChunk();
		tilePalette = 0;
		if (stageNumber == 4 || stageNumber == 12)
		{
			tilePalette = 1;
		}
		int pack = 0;
		// Only map types 38 to 40 choose a pack. Any other type uses pack 0.
		switch (levelType)
		{
		case 38:
			pack = 1;
			break;

		case 39:
			pack = 0;
			break;

		case 40:
			pack = 2;
			break;
		}
		loadTilePack(pack, tilePalette);
		// Tiles are 8 pixels wide. maxViewX and maxViewY cap the cache origin at the map size minus 152,
		// and maxScrollX and maxScrollY cap the scroll at the map size minus the screen size.
		mapPixelWidth = mapWidth * 8;
		mapPixelHeight = mapHeight * 8;
		maxViewX = mapPixelWidth - 152;
		maxViewY = mapPixelHeight - 152;
		maxScrollX = mapPixelWidth - 132;
		maxScrollY = mapPixelHeight - 141;
		cacheWrapX = 0;
		cacheWrapY = 0;
		viewX = 0;
		viewY = 0;
		// The cache image is created only when there is none; releaseLevelData drops it when a level ends.
		if (bufferImage == null)
		{
			bufferImage = Image.createImage(152, 152);
			bufferGraphics = bufferImage.getGraphics();
		}
		redrawTileCache(viewX / 8, viewY / 8, (viewX + 152) / 8 - 1, (viewY + 152) / 8 - 1);
		mapReady = true;
	}

	/**
	 * Moves the cache origin in 8-pixel steps until the screen rectangle at (screenX, screenY) fits inside
	 * it. It then repaints only the newly exposed strips and blits the cache with wrap-around.
	 */
	private static void scrollMap(Graphics graphics, int screenX, int screenY)
	{
		int shiftX = 0;
		int shiftY = 0;
		int viewX0 = viewX;
		int viewY0 = viewY;
		int stripX = 0;
		int stripY = 0;
		while (screenX + 132 > viewX + 152 && viewX < maxViewX)
		{
			shiftX += 8;
			cacheWrapX = (cacheWrapX + 8) % 152;
			// Start of the new strip is the old right edge of the cache. Example: viewX0 = 0 and a
			// 16-pixel move give shiftX = 16 and stripX = 152, so columns 19 to 20 are repainted.
			stripX = viewX0 + 152 * (shiftX / 152 + 1);
			viewX += 8;
		}
		while (screenX < viewX && viewX > 0)
		{
			shiftX += 8;
			cacheWrapX = (cacheWrapX - 8 + 152) % 152;
			viewX -= 8;
			stripX = viewX;
		}
		while (screenY + 141 >= viewY + 152 && viewY < maxViewY)
		{
			shiftY += 8;
			cacheWrapY = (cacheWrapY + 8) % 152;
			stripY = viewY0 + 152 * (shiftY / 152 + 1);
			viewY += 8;
		}
		while (screenY < viewY && viewY > 0)
		{
			shiftY += 8;
			cacheWrapY = (cacheWrapY - 8 + 152) % 152;
			viewY -= 8;
			stripY = viewY;
		}
		if (shiftX != 0 || shiftY != 0)
		{
			// Visible lists are rebuilt only when the cache has moved past the cull margin, not on
			// every 8-pixel step.
			if (!isCullRectInside())
			{
				cullRect[0] = viewX - cullMargin;
				cullRect[1] = viewY - cullMargin;
				cullRect[2] = viewX + 152 + cullMargin;
				cullRect[3] = viewY + 152 + cullMargin;
				if (cullRect[0] < 0)
				{
					cullRect[0] = 0;
				}
				if (cullRect[1] < 0)
				{
					cullRect[1] = 0;
				}
				if (cullRect[2] > mapPixelWidth)
				{
					cullRect[2] = mapPixelWidth;
				}
				if (cullRect[3] > mapPixelHeight)
				{
					cullRect[3] = mapPixelHeight;
				}
				rebuildVisible();
			}
			cacheRect[0] = viewX;
			cacheRect[1] = viewY;
			cacheRect[2] = viewX + 152;
			cacheRect[3] = viewY + 152;
			if ((mapFlags & 1) != 0 && !blockInView(blockCursor))
			{
				blockCursor++;
			}
		}
		if (shiftX != 0)
		{
			// A jump of a full cache width or more leaves nothing reusable, so the whole cache is
			// repainted.
			if (shiftX >= 152)
			{
				// Horizontal strips use the old row range, and vertical strips use the new column
				// range. The corner exposed by a diagonal move is therefore painted once, by the
				// vertical pass.
				redrawTileCache(viewX / 8, viewY0 / 8, (viewX + 152) / 8 - 1, (viewY0 + 152) / 8 - 1);
			}
			else
			{
				redrawTileCache(stripX / 8, viewY0 / 8, (stripX + shiftX) / 8 - 1, (viewY0 + 152) / 8 - 1);
			}
		}
		if (shiftY != 0)
		{
			if (shiftY >= 152)
			{
				redrawTileCache(viewX / 8, viewY / 8, (viewX + 152) / 8 - 1, (viewY + 152) / 8 - 1);
			}
			else
			{
				redrawTileCache(viewX / 8, stripY / 8, (viewX + 152) / 8 - 1, (stripY + shiftY) / 8 - 1);
			}
		}
		// Blit the tile cache to the screen.
		int px, py;
		int mapTop = 35;
		px = -(screenX % 152);
		py = -(screenY % 152);
		py += mapTop;
		// The map area on screen is 132x141 pixels, starting 35 pixels down.
		graphics.setClip(0, mapTop, 132, 141);
		drawImage(graphics, bufferImage, px, py, 20);
		// cacheWrapX and cacheWrapY always equal viewX % 152 and viewY % 152, because they start at
		// 0 and move with viewX and viewY. A nonzero value means the cache is split and needs the
		// extra copies.
		if (cacheWrapX != 0 && cacheWrapY != 0)
		{
			drawImage(graphics, bufferImage, px + 152, py + 152, 20);
		}
		if (cacheWrapX != 0)
		{
			drawImage(graphics, bufferImage, px + 152, py, 20);
		}
		if (cacheWrapY != 0)
		{
			drawImage(graphics, bufferImage, px, py + 152, 20);
		}

	}

	private static void drawTilesAround(Graphics g, GameState target)
	{
		int flip = 0;
		if (target.needsOverdraw())
		{
			int[] pos = target.getPosition();
			int marginX = 1;
			int marginY = 1;
			int startX = pos[0] + offsetX;
			int startY = pos[1] + offsetY;
			// Covers the tile under the position and its neighbours, clamped to the map. Only the
			// layer at tileIndex is redrawn, over the player.
			int minX = startX / 8 - marginX;
			int maxX = minX + marginX + 1;
			int minY = startY / 8 - marginY;
			int maxY = minY + marginY + 1;
			if (minX < 0)
			{
				minX = 0;
			}
			if (maxX >= mapWidth)
			{
				maxX = mapWidth - 1;
			}
			if (minY < 0)
			{
				minY = 0;
			}
			if (maxY >= mapHeight)
			{
				maxY = mapHeight - 1;
			}
			for (int y = minY; y <= maxY; y++)
			{
				for (int x = minX; x <= maxX; x++)
				{
					flip = 0;
					if ((rawData[tileIndex(x, y)] & 128) != 0)
					{
						flip = 2;
					}
					if (rawData[tileIndex(x, y)] != -1)
					{
						int tileFrame = rawData[tileIndex(x, y)] & 127;
						int dx = x * 8 - scrollX;
						int dy = y * 8 - scrollY;
						dx %= 132;
						dy %= 176;
						dy += 35;
						fgAnim.drawFrame(g, tileFrame, dx, dy, flip, 20);
					}
				}
			}
			return;
		}
	}

	/**
	 * Fills the 152x152 tile cache for the inclusive tile range. World pixel x lands at cache
	 * pixel x % 152, so any strip can be repainted in place without shifting the rest. Example:
	 * tile column 20 lands at cache x 8.
	 */
	private static final void redrawTileCache(int startX, int startY, int endX, int endY)
	{
		Graphics g = bufferGraphics;
		g.setClip(0, 0, 152, 152);
		int tIdx = 0;
		int posX = 0;
		int posY = 0;
		int flip = 0;
		posY = startY * 8 % 152;
		for (int y = startY; y <= endY; y++)
		{
			posX = startX * 8 % 152;
			for (int x = startX; x <= endX; x++)
			{
				flip = 0;
				tIdx = ((mapFlags & 1) != 0 ? findBlock(x, y) : tileIndex(x, y));
				if (tIdx >= 0)
				{
					// Draws the layer at tIdx+1 with bgAnim first, then the layer at tIdx with
					// fgAnim over it. A byte of -1 is an empty cell, the low 7 bits pick the
					// frame, and the high bit sets the flip flag 2.
					for (byte i = 1; i >= 0; i--)
					{
						if (rawData[tIdx + i] != -1)
						{
							int tileFrame = rawData[tIdx + i] & 127;
							flip = 0;
							if ((rawData[tIdx + i] & 128) != 0)
							{
								flip = 2;
							}
							if (i > 0)
								bgAnim.drawFrame(g, tileFrame, posX, posY, flip, 20);
							else
								fgAnim.drawFrame(g, tileFrame, posX, posY, flip, 20);
						}
					}
				}
				posX += 8;
				if (posX >= 152)
				{
					posX -= 152;
				}
			}
			posY += 8;
			if (posY >= 152)
			{
				posY -= 152;
			}
		}
		// Background sprites baked into the cache must be repainted into the same freshly cleared
		// area, or they vanish when their tiles are redrawn.
		redrawBackgroundSprites(startX * 8, startY * 8, (endX + 1) * 8 - 1, (endY + 1) * 8 - 1);
	}

	private static void redrawBackgroundSprites(int left, int top, int right, int bottom)
	{
		int[] area = new int[4];
		area[0] = left;
		area[1] = top;
		area[2] = right;
		area[3] = bottom;
		for (int i = 0; i < actorCount; i++)
		{
			Sprite sprite = visibleSprites[i];
			if (sprite.isBackground())
			{
				if (overlapsRect(sprite, area))
				{
					if (sprite.type == 19)
					{
						for (int j = 0; j < sprite.getParts().length; j++)
						{
							bboxTmp[0] = sprite.bounds[0] + sprite.getParts()[j][0];
							bboxTmp[1] = sprite.bounds[1] + sprite.getParts()[j][1];
							bboxTmp[2] = sprite.bounds[2] + sprite.getParts()[j][0];
							bboxTmp[3] = sprite.bounds[3] + sprite.getParts()[j][1];
							if (rectsIntersect(area, bboxTmp))
							{
								drawSpriteClipped(sprite, area, left, top, right, bottom, sprite.getParts()[j][0], sprite.getParts()[j][1]);
							}
						}
					}
					drawSpriteClipped(sprite, area, left, top, right, bottom, sprite.x, sprite.y);
				}
			}
		}
	}

  int st;

  public static int canvasWidth;

  public static int canvasHeight;

  public static int score;

  public static int lives;

  public static int splashStep;

  public static int keyPressed;

  public static int keyReleased;

  public static int keyHeld;

  public static Sprite[] menuSprites = new Sprite[3];

  public static long start_time;

  public static long stop_time;

  public static int[] keyStates;

  public static boolean musicOn = true;

  public static boolean vibrationOn = true;

  public static boolean needsRedraw2;

  public static boolean showHud = true;

  static int[] scratch;

  static int[] point = new int[2];

  public static boolean dialogOpen;

  static final byte[] keyFlags = { 1, 1, 1, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0, 0, 1, 1, 0, 0, 1, 0, 
    0, 1, 0, 0, 0 };

  static int[] cameraPos = new int[3];

  static int[] cameraTarget = new int[3];
  public static int messageIndex;
  public static final int[] offsetZero = { 0, 0, 0 };
  public static final int[] offsetAbove = { 0, 50, 50 };

  public static final int[] offsetBehind = { -30, 0, 0 };
  static int[] pathX;
  static int[] pathY;

  public static int pathLength;

  public static int[] pathNodes;

  public static int mapWidth;

  public static int mapHeight;

  public static int tileColumns;

  public static int tileRows;

  static int[][] blocks;

  static int[][] blockTemplates;

  static int[] blockMapSize;

  // The view buffer is 152x152 pixels and wraps around, so a sprite may have
  // to be drawn in up to four pieces, one for each quadrant of the buffer.
  private static void drawSpriteClipped(Sprite sprite, int[] area, int left, int top, int right, int bottom, int x, int y)
  {
    if ((cacheWrapX == 0) && (cacheWrapY == 0)) {
      drawSpriteFrame(bufferGraphics, sprite.spriteId, x - viewX, y - viewY, left - viewX, top - viewY, right - left + 1, bottom - top + 1, sprite.currentFrame);
    }
    else
    {
      clipRect[0] = viewX;
      clipRect[1] = viewY;
      clipRect[2] = (viewX + 152 - 1 - cacheWrapX);
      clipRect[3] = (viewY + 152 - 1 - cacheWrapY);

      int[] part;
      if ((part = intersectRects(area, clipRect)) != null) {
        drawSpriteFrame(bufferGraphics, sprite.spriteId, x - viewX + cacheWrapX, y - viewY + cacheWrapY, part[0] - viewX + cacheWrapX, part[1] - viewY + cacheWrapY, part[2] - part[0] + 1, part[3] - part[1] + 1, sprite.currentFrame);
      }

      clipRect[0] = (viewX + 152 - 1 - cacheWrapX);
      clipRect[1] = viewY;
      clipRect[2] = (viewX + 152 - 1);
      clipRect[3] = (viewY + 152 - 1 - cacheWrapY);

      if ((part = intersectRects(area, clipRect)) != null) {
        drawSpriteFrame(bufferGraphics, sprite.spriteId, x - viewX + cacheWrapX - 152, y - viewY + cacheWrapY, part[0] - viewX + cacheWrapX - 152, part[1] - viewY + cacheWrapY, part[2] - part[0] + 1, part[3] - part[1] + 1, sprite.currentFrame);
      }

      clipRect[0] = viewX;
      clipRect[1] = (viewY + 152 - 1 - cacheWrapY);
      clipRect[2] = (viewX + 152 - 1 - cacheWrapX);
      clipRect[3] = (viewY + 152 - 1);

      if ((part = intersectRects(area, clipRect)) != null) {
        drawSpriteFrame(bufferGraphics, sprite.spriteId, x - viewX + cacheWrapX, y - viewY + cacheWrapY - 152, part[0] - viewX + cacheWrapX, part[1] - viewY + cacheWrapY - 152, part[2] - part[0] + 1, part[3] - part[1] + 1, sprite.currentFrame);
      }

      clipRect[0] = (viewX + 152 - 1 - cacheWrapX);
      clipRect[1] = (viewY + 152 - 1 - cacheWrapY);
      clipRect[2] = (viewX + 152 - 1);
      clipRect[3] = (viewY + 152 - 1);

      if ((part = intersectRects(area, clipRect)) != null)
        drawSpriteFrame(bufferGraphics, sprite.spriteId, x - viewX + cacheWrapX - 152, y - viewY + cacheWrapY - 152, part[0] - viewX + cacheWrapX - 152, part[1] - viewY + cacheWrapY - 152, part[2] - part[0] + 1, part[3] - part[1] + 1, sprite.currentFrame);
    }
  }

  /**
   * Rectangles are inclusive {left, top, right, bottom}. Returns a new array, or null when they do
   * not overlap.
   */
  private static int[] intersectRects(int[] first, int[] second)
  {
    if (rectsIntersect(first, second))
    {
      int[] overlap = new int[4];
      overlap[0] = (first[0] > second[0] ? first[0] : second[0]);

      overlap[1] = (first[1] > second[1] ? first[1] : second[1]);

      overlap[2] = (first[2] < second[2] ? first[2] : second[2]);

      overlap[3] = (first[3] < second[3] ? first[3] : second[3]);

      return overlap;
    }
    return null;
  }

  private static void drawSpriteFrame(Graphics g, int animId, int x, int y, int cx, int cy, int cw, int ch, int frame)
  {
    g.setClip(cx, cy, cw, ch);

    // The clip is set even when nothing is drawn, so it stays changed for the caller.
    if (((spriteImages[animPackIds[animId]] == null) && (anims[animPackIds[animId]] == null)) || (frame < 0)) {
      return;
    }

    byte[] data = animFrameParts[animId][frame];
    // A frame is a list of 4-byte records: module index, transform flags, signed x and signed y
    // offset. Module widths and heights are unsigned bytes 2 and 3 of each 4-byte module entry.
    for (int i = 0; i < data.length; i += 4)
    {
      int moduleOffset = (data[i] & 0xFF) * 4;
      int transform = data[(i + 1)] & 0xFF;

      int w = animModuleRects[animId][(moduleOffset + 2)] & 0xFF;
      int h = animModuleRects[animId][(moduleOffset + 3)] & 0xFF;

      int left = x + data[(i + 2)];
      int top = y + data[(i + 3)];

      // Flag 0x2 shifts the piece left by its width and flag 0x1 shifts it up by its height, so
      // flipped pieces stay anchored on the same edge.
      if ((transform & 0x2) != 0) {
        left -= w;
      }

      if ((transform & 0x1) != 0) {
        top -= h;
      }

      // Pieces wholly outside the clip are skipped. A loaded animation set takes priority over
      // plain frame images.
      if ((top + h < cy) || (top > cy + ch) || (left > cx + cw) || (left + w < cx))
      {
        continue;
      }
      if (anims[animPackIds[animId]] != null) {
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        anims[animPackIds[animId]].drawFrame(g, moduleOffset >> 2, left, top, transform, 20);

      }
      else if (spriteImages[animPackIds[animId]] != null)
        drawImageRegion(g, spriteImages[animPackIds[animId]][(moduleOffset >> 2)], 0, 0, w, h, transform, left, top, 20);
    }
  }

  private static int tileIndex(int mX, int mY)
  {
    if ((mX < 0) || (mX >= tileColumns) || (mY < 0) || (mY >= tileRows))
    {
      return -1;
    }
    // Shift binds looser than addition, so this is (mY*tileColumns+mX)*2, a byte offset with two
    // bytes per tile. With tileColumns=20, tile (3,2) gives 86. Outside the map it returns -1.
    return (mY * tileColumns + mX << 1);
  }

  private static void loadBlockMap(int index)
    throws Exception
  {
    openResource(new DataInputStream(instance.getClass().getResourceAsStream("/bm.bin")));

    readResourceIndex();
    // Chunk offsets count from the end of the index, where the stream now sits (streamPos is 0), so only the
    // difference is skipped. The reads below must follow the file's layout exactly.
    skipResource(chunkOffsets[index] - streamPos);

    // Each block is three ints: template index, then x and y in 8-pixel tiles.
    blocks = new int[readIntResource()][];
    for (int i = 0; i < blocks.length; i++) {
      blocks[i] = new int[3];
      for (int j = 0; j < 3; j++) {
        blocks[i][j] = readIntResource();
      }
    }

    // The template count is a short. Each template is four ints: source tile column and row, then
    // width and height in tiles.
    blockTemplates = new int[readShortResource()][];
    for (int i = 0; i < blockTemplates.length; i++) {
      blockTemplates[i] = new int[4];
      for (int j = 0; j < 4; j++) {
        blockTemplates[i][j] = readIntResource();
      }
    }

    blockMapSize = new int[2];
    blockMapSize[0] = readIntResource();
    blockMapSize[1] = readIntResource();

    openResource(null);
  }

  private static int findBlock(int x, int y)
  {
    // Checks at most seven blocks forward from blockCursor. A forward hit does not move the
    // cursor; only the backward search does. With no blocks the loop never runs and the result is
    // -1.
    for (int i = blockCursor; (i < blockCursor + 7) && (i < blocks.length); i++)
    {
      if (blockCollides(x, y, i)) {
        int dx = x - blocks[i][1];
        int dy = y - blocks[i][2];
        int nx = dx + blockTemplates[blocks[i][0]][0];
        int ny = dy + blockTemplates[blocks[i][0]][1];
        return tileIndex(nx, ny);
      }
      // No hit in the forward window: search backwards from the cursor.
      if ((i == blockCursor + 6) || (i == blocks.length - 1)) {
        for (int j = blockCursor; j >= 0; j--) {
          if (blockCollides(x, y, j)) {
            blockCursor = j;
            int dx = x - blocks[j][1];
            int dy = y - blocks[j][2];
            int nx = dx + blockTemplates[blocks[j][0]][0];
            int ny = dy + blockTemplates[blocks[j][0]][1];
            return tileIndex(nx, ny);
          }
        }
        break;
      }
    }

    return -1;
  }

  private static boolean blockCollides(int x, int y, int block) {
    // The tile square is inset by one pixel on each side (x=2 gives 17..23), so a tile that only
    // touches a block edge does not count. Block rectangles are inclusive, 8 pixels per tile unit.
    tileRect[0] = (x * 8 + 1);
    tileRect[1] = (y * 8 + 1);
    tileRect[2] = (tileRect[0] + 8 - 2);
    tileRect[3] = (tileRect[1] + 8 - 2);

    bboxTmp[0] = (blocks[block][1] * 8);
    bboxTmp[1] = (blocks[block][2] * 8);
    bboxTmp[2] = (bboxTmp[0] + blockTemplates[blocks[block][0]][2] * 8 - 1);
    bboxTmp[3] = (bboxTmp[1] + blockTemplates[blocks[block][0]][3] * 8 - 1);

    return rectsIntersect(tileRect, bboxTmp);
  }

  private static boolean blockInView(int block) {
    int[] viewRect = new int[4]; int[] blockRect = new int[4];

    viewRect[0] = viewX;
    viewRect[1] = viewY;
    viewRect[2] = (viewRect[0] + 152 - 1);
    viewRect[3] = (viewRect[1] + 152 - 1);

    blockRect[0] = (blocks[block][1] * 8);
    blockRect[1] = (blocks[block][2] * 8);
    blockRect[2] = (blockRect[0] + blockTemplates[blocks[block][0]][2] * 8 - 1);
    blockRect[3] = (blockRect[1] + blockTemplates[blocks[block][0]][3] * 8 - 1);

    return rectsIntersect(viewRect, blockRect);
  }

  private static void loadTilePack(int pack, int palette)
  {
    try
    {
      openResource(new DataInputStream("".getClass().getResourceAsStream(new StringBuffer().append("/mp_").append(pack).append(".bin").toString())));

      readResourceIndex();

      bgAnim = new Anim();
      bgAnim.mode = 2;
      bgAnim.load();
      bgAnim.cacheImages(palette, -1);
      bgAnim.setPalette(palette);

      fgAnim = new Anim();
      fgAnim.mode = 2;
      fgAnim.load();
      fgAnim.cacheImages(palette, -1);
      fgAnim.setPalette(palette);

      Anim.setParameter(2, 100);

      openResource(null);

      System.gc();
      return;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private static void loadLevelChunk() {
    try {
      // Seven chunks per file: stageIndex 9 reads chunk 2 of /p1.bin.
      openResource(new DataInputStream("".getClass().getResourceAsStream(new StringBuffer().append("/p").append(stageIndex / 7).append(".bin").toString())));

      readResourceIndex();
      skipResource(chunkOffsets[stageIndex % 7] - streamPos);
      // The chunk header is three shorts and one byte.
      int chunkSize = getResourceSize(stageIndex % 7) - 7;
      levelType = readShortResource();
      mapWidth = readShortResource();
      mapHeight = readShortResource();
      tileColumns = mapWidth;
      tileRows = mapHeight;
      readByteResource();
      rawData = new byte[chunkSize];
      readResourceBytes(rawData);
      openResource(null);

      // Bit 0 of mapFlags swaps in the block map's size for mapWidth/mapHeight, while
      // tileColumns/tileRows keep the chunk's size so tileIndex still addresses rawData.
      if ((mapFlags & 0x1) != 0) {
        loadBlockMap(blockMapChunk);
        mapWidth = blockMapSize[0];
        mapHeight = blockMapSize[1];
      }
      return;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private static void updateActors()
  {
    for (int i = 0; i < levelSpriteCount; i++) {
      levelSprites[i].update();
    }

    for (int i = 0; i < levelActorCount; i++)
      levelActors[i].update();
  }

  private static void releaseLevelData()
  {
    rawData = null;
    // clearActors keeps the visibleSprites array and only nulls its entries.
    clearActors();

    Assets.release();

    bufferImage = null;

    bufferGraphics = null;

    blocks = null;

    blockTemplates = null;

    blockMapSize = null;
  }

  private static void refreshLayers(int palette)
  {
    bgAnim.setPalette(palette);
    fgAnim.setPalette(palette);
    markViewDirty();
  }

  private static void clearActors() {
    actorCount = 0;
    levelSprites = null;

    levelActorCount = 0;
    levelActors = null;

    for (int i = 0; i < visibleSprites.length; i++) {
      visibleSprites[i] = null;
    }
    System.gc();
  }

  private static void markViewDirty() {
    // The tile range is inclusive: viewX=20 covers columns 2..20.
    redrawTileCache(viewX / 8, viewY / 8, (viewX + 152) / 8 - 1, (viewY + 152) / 8 - 1);
  }

  public static int findSprite(int animId, int variant) {
    for (int i = 0; i < actorCount; i++) {
      if ((visibleSprites[i].spriteId == animId) && (visibleSprites[i].variant == variant)) {
        return i;
      }
    }
    // With no match this returns 0, which is also the index of the first registered sprite.
    return 0;
  }

  private static void updateSoundPrompt() throws Exception {
    boolean declineHeld = isKeyHeld(32768);
    boolean acceptHeld = isKeyHeld(81952);
    if ((declineHeld) || (acceptHeld)) {
      System.gc();
      backgroundImage = loadImageResource("/splash.gli");
      loadGame();
      if (acceptHeld) {
        clipsOn = true;
        tracksOn = true;
      }
      else {
        clipsOn = false;
        tracksOn = false;
      }
      setScreen(6);
      applyMode(5);
      clearKeys();
      playSound(11);
    }

    splashStep = 0;
  }
  public static void initSlots(int capacity) {
    slots = new int[capacity][];
    slotData = new int[capacity][];
    slotCapacity = capacity;
    slotCount = 0;
  }

  public static void clearSlots() {
    slots = null;
    slotData = null;
    slotCapacity = 0;
    slotCount = 0;
  }

  /**
   * Every slot gets a 13-int header: [0] type, [1..3] position, [4] tick count, [5] animation, [6]
   * sequence, [7] frame, [8] frame tick, [9] finished flag, [10] tick limit, [12] draw layer. Only
   * slotData's size depends on the type, and type 6 or any unknown type is rejected.
   */
  private static int allocSlot(int type) {
    if (slotCount >= slotCapacity) {
      return -1;
    }

    int slot = -1; for (int s = 0; s < slotCapacity; s++) {
      if (slots[s] == null) {
        slot = s;
        break;
      }
    }
    if (slot == -1) {
      return -1;
    }
    int size;
    switch (type) { case 0:
      size = 13; break;
    case 1:
      size = 9; break;
    case 2:
      size = 14; break;
    case 3:
      size = 23; break;
    case 4:
      size = 6; break;
    case 5:
      size = 0; break;
    case 7:
      size = 7; break;
    case 8:
      size = 9; break;
    default:
      return -1;
    }

    slots[slot] = new int[13];
    slotData[slot] = new int[size];
    // freeSlot decrements this count, so each slot must be freed exactly once.
    slotCount += 1;
    return slot;
  }

  public static void freeSlot(int slot) {
    slots[slot] = null;
    slotData[slot] = null;
    slotCount -= 1;
  }

  public static final int getSlotValue(int slot, int index) {
    return slots[slot][index];
  }

  public static final void setSlotValue(int slot, int index, int value)
  {
    slots[slot][index] = value;
  }

  public static final void setSlotData(int slot, int index, int value)
  {
    slotData[slot][index] = value;
  }

  public static final int getSlotData(int slot, int index)
  {
    return slotData[slot][index];
  }

  private static int updateSlots() {
    if (slotCount <= 0) {
      // Returns 1 when no slot is active, otherwise 0.
      return 0x1;
    }
    for (int i = 0; i < slotCapacity; i++) {
      if (slots[i] != null)
        updateSlot(i);
    }
    return 0;
  }

  private static void updateSlot(int slot)
  {
    switch (slots[slot][0]) {
    case 0:
      stepSlotPhase(slot); break;
    case 1:
      updateWalker(slot); break;
    case 2:
      updateTroop(slot); break;
    case 3:
      updateSpinner(slot); break;
    case 4:
      updateMissile(slot); break;
    case 5:
      removeEntityIfFinished(slot); break;
    case 7:
      advanceBeam(slot); break;
    case 8:
      checkHit(slot); break;
    default:
      break;
    }
    // This runs after the type handler, which may already have freed the slot, so advanceAnimation
    // must return early on a null slot.
    advanceAnimation(slot);
  }

  private static int advanceAnimation(int slot) {
    if (slots[slot] == null) {
      return -1;
    }
    // The finished flag is cleared every tick and set only on the tick the sequence wraps, so
    // isSlotFinished is true for one tick only.
    slots[slot][9] = 0;
    slots[slot][8] += 1;
    int animId = slots[slot][5];
    int sequence = slots[slot][6];
    int limit = getCellDuration(animId, sequence, slots[slot][7]);
    if (slots[slot][8] > limit) {
      slots[slot][7] += 1;
      if (slots[slot][7] >= animActionLengths[animId][sequence]) {
        slots[slot][7] = 0;
        slots[slot][8] = 0;
        slots[slot][9] = 1;
      }
    }

    return 0;
  }

  private static void expireSlot(int slot)
  {
    slots[slot][4] += 1;
    if (slots[slot][4] >= slots[slot][10])
      freeSlot(slot);
  }

  private static final void setSlotSequence(int slot, int sequence)
  {
    slots[slot][6] = sequence;
    slots[slot][7] = 0;
    slots[slot][8] = 0;
    slots[slot][9] = 0;
  }

  private static final boolean isSlotFinished(int slot)
  {
    if (slots[slot][9] == 1) {
      return true;
    }
    return false;
  }

  public static void drawLayer(Graphics graphics, int layer)
  {
    currentLayer = layer;
    // currentLayer is recorded even when nothing is drawn. Types 1 and 3 are drawn on every layer
    // pass, while the rest are drawn only when [12] matches layer.
    if (slotCount <= 0) {
      return;
    }
    int[] position = new int[3];
    for (int i = 0; i < slotCapacity; i++)
      if (slots[i] != null)
        switch (slots[i][0]) {
        case 1:
          drawWalker(graphics, i); break;
        case 2:
          if (slots[i][12] != layer) break;
          drawTroop(graphics, i); break;
        case 3:
          drawSpinner(graphics, i); break;
        default:
          if (slots[i][12] != layer) break;
          position[0] = slots[i][1];
          position[1] = slots[i][2];
          position[2] = slots[i][3];

          drawAnimAt(graphics, slots[i][5], slots[i][6], slots[i][7], position, slots[i][11]);

          break;
        case 7:
          if (slots[i][12] != layer) break;
          drawBeam(graphics, i); break;
        case 8:
          if (slots[i][12] != layer) break;
          drawRepeated(graphics, i);
        }
  }

  /**
   * Always creates a type 0 slot. [10] receives lifetime and is the tick limit for the approach
   * phase. A motion other than 0 or 1 leaves slotData[12] at 0, which means plain ballistic motion.
   */
  public static int spawnSlot(int[] pos, int[] vel, int motion, int palette, int lifetime)
  {
    int slot;
    if ((slot = allocSlot(0)) == -1) {
      return -1;
    }

    slots[slot][0] = 0;
    slots[slot][1] = pos[0];
    slots[slot][2] = pos[1];
    slots[slot][3] = pos[2];
    slots[slot][4] = 0;
    slots[slot][11] = palette;
    slots[slot][10] = lifetime;
    slots[slot][5] = 17;

    setSlotSequence(slot, 29);
    slotData[slot][6] = 0;
    slotData[slot][0] = vel[0];
    slotData[slot][1] = vel[1];
    slotData[slot][2] = vel[2];
    slotData[slot][3] = 0;
    slotData[slot][4] = 0;
    slotData[slot][5] = 0;

    switch (motion) {
    case 0:
      slotData[slot][12] = 0; break;
    case 1:
      slotData[slot][12] = 1;
    }

    return slot;
  }

  private static void stepSlotPhase(int slot) {
    // Phases run 0 approach, 1 pull toward player, 2 fall, 3 wait for the end sequence, 4 capture.
    switch (slotData[slot][6]) {
    case 0:
      updateApproachSlot(slot); break;
    case 1:
      updatePullSlot(slot); break;
    case 2:
      updateFallSlot(slot); break;
    case 3:
      updateWaitSlot(slot); break;
    case 4:
      updateCaptureSlot(slot);
    }
  }

  private static void updateWaitSlot(int slot)
  {
    if (isSlotFinished(slot))
      freeSlot(slot);
  }

  private static void updateCaptureSlot(int slot)
  {
    player.setBrightness(255);
    // Brightness is reset every tick, but the player's state changes only once, on the tick the
    // sequence ends. The slot is then freed.
    if (isSlotFinished(slot)) {
      player.stopMoving();
      player.captured = true;
      clearKeys();
      player.resetAnimation();
      softKeysOnly = true;
      GameState.setMode(1);
      player.velocity[0] = slotData[slot][0];
      player.velocity[1] = slotData[slot][1];
      GameState.followCamera = true;
      freeSlot(slot);
    }
  }

  private static void updateApproachSlot(int slot) {
    int[] slotPos = new int[3];

    slotPos[0] = slots[slot][1];
    slotPos[1] = slots[slot][2];
    slotPos[2] = slots[slot][3];

    // Capture starts only for a visible, uncaptured player in state 2 within range 204. The pull
    // then interpolates from the current position over 10 steps.
    if ((!player.hidden) && (!player.captured) && (player.state == 2) && (isWithinRadius2D(player.position, slotPos, 204)))
    {
      player.setState(6);
      slotData[slot][6] = 1;
      slots[slot][4] = 0;
      slotData[slot][7] = 0;
      slotData[slot][8] = 10;
      slotData[slot][9] = slots[slot][1];
      slotData[slot][10] = slots[slot][2];
      slotData[slot][11] = slots[slot][3];
      Assets.enabled = false;
    }
    else {
      slots[slot][4] += 1;
      if (slots[slot][4] >= slots[slot][10]) {
        // On timeout the slot plays sequence 31 and is freed when that sequence ends.
        slotData[slot][6] = 3;
        setSlotSequence(slot, 31);
      }
      else {
        int motion = slotData[slot][12];

        // Position advances with the old velocity before the velocity changes.
        slots[slot][1] += slotData[slot][0];
        slots[slot][2] += slotData[slot][1];
        slots[slot][3] += slotData[slot][2];
        switch (motion)
        {
        case 0:
          slotData[slot][0] += slotData[slot][3];
          slotData[slot][1] += slotData[slot][4];
          slotData[slot][2] += slotData[slot][5];

          break;
        case 1:
          int[] velocity = new int[3];
          int[] curPos = new int[3];

          curPos[0] = slots[slot][1];
          curPos[1] = slots[slot][2];
          curPos[2] = slots[slot][3];

          velocity[0] = slotData[slot][0];
          velocity[1] = slotData[slot][1];
          velocity[2] = slotData[slot][2];

          moveTowardPlanar(curPos, velocity, player.position, 12, 89);

          slotData[slot][0] = velocity[0];
          slotData[slot][1] = velocity[1];
          slotData[slot][2] = velocity[2];
        }
      }
    }
  }

  private static void updateFallSlot(int slot)
  {
    slots[slot][4] += 1;

    // For 30 ticks the player is dragged to the slot's position with camera follow off. On tick 30 the
    // phase ends (on to phase 4) and follow is restored.
    if (slots[slot][4] >= 30) {
      setSlotSequence(slot, 31);
      slotData[slot][6] = 4;
      player.setBrightness(255);
      GameState.followCamera = true;
      return;
    }

    slots[slot][1] += slotData[slot][0];
    slots[slot][2] += slotData[slot][1];
    slots[slot][3] += slotData[slot][2];

    slotData[slot][0] += slotData[slot][3];
    slotData[slot][1] += slotData[slot][4];
    slotData[slot][2] += slotData[slot][5];

    player.setPosition(slots[slot][1], slots[slot][2], slots[slot][3]);
    GameState.followCamera = false;
  }

  private static void updatePullSlot(int slot)
  {
    int[] start = new int[3];

    start[0] = slotData[slot][9];
    start[1] = slotData[slot][10];
    start[2] = slotData[slot][11];

    int[] pos;

    // The target is the player's current position, so the pull follows a moving player. [7] runs
    // 0..10 inclusive, which takes 11 ticks.
    pos = lerpVector(start, player.position, slotData[slot][7], slotData[slot][8]);

    slots[slot][1] = pos[0];
    slots[slot][2] = pos[1];
    slots[slot][3] = pos[2];

    slotData[slot][7] += 1;

    if (slotData[slot][7] > slotData[slot][8]) {
      slotData[slot][6] = 2;

      slotData[slot][0] = 0;
      slotData[slot][1] = 0;
      slotData[slot][2] = 0;
      slotData[slot][3] = 0;
      slotData[slot][4] = 0;
      // The fall starts at rest with acceleration 4 on the third axis only.
      slotData[slot][5] = 4;

      setSlotSequence(slot, 30);
    }
  }

public static int addWalker(int[] from, int[] to, int speed, int palette) {
    int slot = allocSlot(1);
    if (slot == -1) {
        return -1;
    }
    slots[slot][0] = 1;
    slots[slot][1] = from[0];
    slots[slot][2] = from[1];
    slots[slot][3] = from[2];
    slots[slot][4] = 0;
    slots[slot][11] = palette;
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
    setSlotSequence(slot, 5);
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

public static int addUnit(int[] from, int[] to, int speed, int palette, int lingerTicks, boolean skipPhase2) {
    int slot = addWalker(from, to, speed, palette);
    if (slot < 0) {
        return slot;
    }
    setSlotSequence(slot, 8);
    setSlotData(slot, 7, 1);
    setSlotData(slot, 8, lingerTicks);
    if (skipPhase2) {
        setSlotData(slot, 7, 2);
    }
    return slot;
}

    public static void clearWalkers() {
        // Every type-1 (walker) slot is released, whatever phase it is in.
        for (int i = 0; i < slotCapacity; i++) {
            if (slots[i] != null && slots[i][0] == 1) {
                freeSlot(i);
            }
        }
    }

    private static void updateWalker(int slot) {
        int[] pos = new int[3];
        pos[0] = slots[slot][1];
        pos[1] = slots[slot][2];
        pos[2] = slots[slot][3];
        // The contact check runs before the tick advances. Only phases 1 and 2 hurt the player,
        // and the walker is removed on contact.
        if ((slotData[slot][6] == 1 || slotData[slot][6] == 2)
                && !player.invulnerable && !player.dying
                && isWithinRadius3D(player.position, pos, 307)) {
            player.hit(11);
            freeSlot(slot);
            return;
        }
        slots[slot][4]++;
        switch (slotData[slot][6]) {
            case 0: {
                int[] start = new int[3];
                int[] end = new int[3];
                start[0] = slotData[slot][0];
                start[1] = slotData[slot][1];
                start[2] = slotData[slot][2];
                end[0] = slotData[slot][3];
                end[1] = slotData[slot][4];
                end[2] = slotData[slot][5];
                int[] current = lerpVector(start, end, slots[slot][4], slots[slot][10]);
                slots[slot][1] = current[0];
                slots[slot][2] = current[1];
                slots[slot][3] = current[2];
                if (slots[slot][4] >= slots[slot][10]) {
                    slots[slot][4] = 0;
                    // slotData[7] chooses what follows arrival. 0 gives phase 1 with state 7, 1
                    // gives phase 2 with state 10, and 2 gives phase 1 with the animation state
                    // unchanged.
                    switch (slotData[slot][7]) {
                        case 0:
                            slotData[slot][6] = 1;
                            setSlotSequence(slot, 7);
                            break;
                        case 1:
                            slotData[slot][6] = 2;
                            setSlotSequence(slot, 10);
                            break;
                        case 2:
                            slotData[slot][6] = 1;
                            break;
                    }
                }
                break;
            }
            case 1:
                if (slots[slot][4] >= slotData[slot][8]) {
                    freeSlot(slot);
                }
                break;
            case 2:
                // Once the phase-2 animation ends, the walker drops into phase 1 with state 4 and
                // lingers there.
                if (isSlotFinished(slot)) {
                    slotData[slot][6] = 1;
                    setSlotSequence(slot, 4);
                }
                break;
        }
    }

    private static void drawWalker(Graphics g, int slot) {
        int[] pos = new int[3];
        pos[0] = slots[slot][1];
        pos[1] = slots[slot][2];
        // Pass 0 skips walkers in phase 1. Pass 2 draws phase-1 walkers in place and draws state 6
        // for the others at the destination's third coordinate.
        switch (currentLayer) {
            case 0:
                if (slotData[slot][6] == 1) {
                    return;
                }
                pos[2] = slots[slot][3];
                drawAnimAt(g, slots[slot][5], slots[slot][6], slots[slot][7], pos,
                        slots[slot][11]);
                break;
            case 1:
                break;
            case 2:
                if (slotData[slot][6] == 1) {
                    pos[2] = slots[slot][3];
                    drawAnimAt(g, slots[slot][5], slots[slot][6], slots[slot][7],
                            pos, slots[slot][11]);
                } else {
                    pos[2] = slotData[slot][5];
                    drawAnimAt(g, slots[slot][5], 6, 0, pos,
                            slots[slot][11]);
                }
                break;
        }
    }

    public static int addMissile(int[] from, int[] to, int speed, int anim, int state, int palette) {
        int slot = allocSlot(4);
        if (slot == -1) {
            return -1;
        }
        slots[slot][0] = 4;
        slots[slot][1] = from[0];
        slots[slot][2] = from[1];
        slots[slot][3] = from[2];
        slots[slot][4] = 0;
        slots[slot][11] = palette;
        int[] delta = subtractVectors(to, from);
        int dist = approxLength3(delta[0], delta[1], delta[2]);
        slots[slot][10] = dist / speed;
        slots[slot][5] = anim;
        setSlotSequence(slot, state);
        slotData[slot][3] = to[0];
        slotData[slot][4] = to[1];
        slotData[slot][5] = to[2];
        slotData[slot][0] = from[0];
        slotData[slot][1] = from[1];
        slotData[slot][2] = from[2];
        return slot;
    }

    private static void updateMissile(int slot) {
        slots[slot][4]++;
        int[] start = new int[3];
        int[] end = new int[3];
        start[0] = slotData[slot][0];
        start[1] = slotData[slot][1];
        start[2] = slotData[slot][2];
        end[0] = slotData[slot][3];
        end[1] = slotData[slot][4];
        end[2] = slotData[slot][5];
        int[] current = lerpVector(start, end, slots[slot][4], slots[slot][10]);
        slots[slot][1] = current[0];
        slots[slot][2] = current[1];
        slots[slot][3] = current[2];
        // On arrival the missile shakes the screen by 6 and frees its slot.
        if (slots[slot][4] >= slots[slot][10]) {
            setShake(6);
            freeSlot(slot);
        }
    }

public static int addTroop(int[] from, int[] to, int startState,
                           int group, int lifetime, boolean autoCollect) {
    int[] dir;
    int slot = allocSlot(2);
    if (gameMode == 1) {
        // Halving the lifetime here scales both the time until expiry and how soon blinking
        // starts, since blinking begins below 50.
        lifetime /= 2;
    }
    if (slot == -1) {
        return -1;
    }
    slots[slot][0] = 2;
    slots[slot][1] = from[0] + randomBetween(-256, 256);
    slots[slot][2] = from[1] + randomBetween(-256, 256);
    slots[slot][3] = from[2] + randomBetween(-256, 256);
    slots[slot][4] = 0;
    slots[slot][11] = group;
    slots[slot][12] = 1;
    dir = subtractVectors(to, from);
    normalize3(dir);
    int[] velocity = scaleVector(2, dir);
    velocity[0] += randomBetween(-64, 64);
    velocity[1] += randomBetween(-64, 64);
    // The third velocity component is replaced outright, not jittered, so every troop starts with
    // a third-axis velocity of 38 to 192.
    velocity[2] = randomBetween(38, 192);
    slotData[slot][0] = velocity[0];
    slotData[slot][1] = velocity[1];
    slotData[slot][2] = velocity[2];
    slotData[slot][3] = to[0];
    slotData[slot][4] = to[1];
    slotData[slot][5] = to[2];
    slotData[slot][6] = lifetime;
    // This is the blink threshold read by drawTroop, and 7 is the length of the fly-to-counter
    // countdown.
    slotData[slot][7] = 50;
    slotData[slot][12] = 7;
    slotData[slot][13] = autoCollect ? 1 : 0;
    slots[slot][5] = 1;
    setSlotSequence(slot, startState);
    return slot;
}

    private static void updateTroop(int slot) {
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
                slotData[slot][12]--;
                if (slotData[slot][12] <= 0) {
                    if (slots[slot][6] == 1) {
                        player.troopsLight++;
                    } else if (slots[slot][6] == 6) {
                        player.troopsSpecial++;
                    }
                    freeSlot(slot);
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
                                troopsEnRoute[0]--;
                            } else {
                                troopsEnRoute[1]--;
                            }
                            targetSprite.setAnimation(1);
                        } else if (slots[slot][6] == 7) {
                            troopsEnRoute[2]--;
                            targetSprite.setAnimation(1);
                        }
                        freeSlot(slot);
                    } else if (screenState == 2) {
                        slots[slot][1] = dest[0];
                        slots[slot][2] = dest[1];
                        slots[slot][3] = dest[2];
                        if (slots[slot][6] == 2) {
                            setSlotSequence(slot, 4);
                        } else if (slots[slot][6] == 7) {
                            setSlotSequence(slot, 5);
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
                        freeSlot(slot);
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
                        setSlotSequence(slot, 1);
                        setSlotState(1);
                    } else if (slots[slot][6] == 5) {
                        setSlotSequence(slot, 6);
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
                    setSlotSequence(slot, 5);
                }
                break;
        }
    }

    private static void drawTroop(Graphics g, int slot) {
        int[] pos = new int[3];
        pos[0] = slots[slot][1];
        pos[1] = slots[slot][2];
        pos[2] = slots[slot][3];
        if (slots[slot][6] == 1
                || slots[slot][6] == 6) {
            // States 1 and 6 are drawn at the screen coordinates stored in slotData[10..11], not
            // at the world position.
            drawAnimPart(g, slots[slot][5], slots[slot][6], slots[slot][7],
                    slotData[slot][10], slotData[slot][11], slots[slot][11]);
        } else {
            // blink while the lifetime is below the threshold
            if (screenState != 3
                    && slotData[slot][6] < slotData[slot][7]
                    && slotData[slot][6] % 2 == 0) {
                return;
            }
            drawAnimAt(g, slots[slot][5], slots[slot][6],
                    slots[slot][7], pos, slots[slot][11]);
        }
    }

public static int addEffect(int[] pos, int copyCount, int[] box, int lifetime) {
    int[] screen;
    int slot = allocSlot(8);
    if (slot == -1) {
        return -1;
    }
    slots[slot][0] = 8;
    slots[slot][1] = pos[0];
    slots[slot][2] = pos[1];
    slots[slot][3] = pos[2];
    slots[slot][4] = 0;
    // slots[10] is the tick limit: checkHit calls expireSlot, which frees the slot after lifetime ticks.
    slots[slot][10] = lifetime;
    slots[slot][12] = 2;
    slots[slot][5] = 36;
    setSlotSequence(slot, 10);
    // slotData[0..5] holds a box relative to the effect's position, laid out min x, y, z then max
    // x, y, z, as checkHit expects. box must have at least 6 elements or arraycopy throws.
    System.arraycopy(box, 0, slotData[slot], 0, 6);
    screen = Sprite.project(pos);
    int[] stepPos = copyVector(pos);
    stepPos[1] += 768;
    int[] stepScreen = Sprite.project(stepPos);
    // This is the screen offset of a 768-unit step along the second axis. drawRepeated draws
    // copyCount copies spaced by it, so copyCount 3 draws at screen, screen+d and screen+2d.
    slotData[slot][6] = stepScreen[0] - screen[0];
    slotData[slot][7] = stepScreen[1] - screen[1];
    slotData[slot][8] = copyCount;
    return slot;
}

    private static void checkHit(int slot) {
        int[] box = new int[6];
        System.arraycopy(slotData[slot], 0, box, 0, 6);
        box[0] += slots[slot][1];
        box[3] += slots[slot][1];
        box[1] += slots[slot][2];
        box[4] += slots[slot][2];
        box[2] += slots[slot][3];
        box[5] += slots[slot][3];
        if (!player.invulnerable && !player.dying) {
            if (Sprite.overlaps(GameState.playerBox, box)) {
                player.hit(11);
            }
        }
        expireSlot(slot);
    }

    private static void drawRepeated(Graphics g, int slot) {
        int[] pos = new int[3];
        setVector(pos, slots[slot][1], slots[slot][2], slots[slot][3]);
        int[] screen = Sprite.project(pos);
        for (int j = 0; j < slotData[slot][8]; j++) {
            drawAnimPart(g, slots[slot][5], slots[slot][6], slots[slot][7],
                    j * slotData[slot][6] + screen[0] - scrollX + offsetX,
                    j * slotData[slot][7] + screen[1] - scrollY + offsetY,
                    0);
        }
    }

    public static int addBeam(int[] from, int[] to, int litLength, int lifetime, int speed, int color) {
        int slot = allocSlot(7);
        if (slot == -1) {
            return -1;
        }
        slots[slot][0] = 7;
        slots[slot][1] = from[0];
        slots[slot][2] = from[1];
        slots[slot][3] = from[2];
        slots[slot][4] = 0;
        slots[slot][10] = lifetime;
        slotData[slot][0] = to[0];
        slotData[slot][1] = to[1];
        slotData[slot][2] = to[2];
        slotData[slot][3] = speed;
        slotData[slot][4] = randomBetween(0, 256);
        // Tail and head are positions along the beam, kept within 256 by one subtraction. With
        // tail 200 and litLength 100 the head wraps to 44. The head then lies below the tail, and
        // drawBeam draws the lit part as two pieces.
        slotData[slot][5] = slotData[slot][4] + litLength;
        if (slotData[slot][5] > 256) {
            slotData[slot][5] -= 256;
        }
        slotData[slot][6] = color;
        return slot;
    }

    private static void advanceBeam(int slot) {
        // Each value is wrapped only once, so a speed above 256 leaves it outside the range.
        slotData[slot][4] += slotData[slot][3];
        if (slotData[slot][4] > 256) {
            slotData[slot][4] -= 256;
        }
        slotData[slot][5] += slotData[slot][3];
        if (slotData[slot][5] > 256) {
            slotData[slot][5] -= 256;
        }
        expireSlot(slot);
    }


    private static void drawBeam(Graphics g, int slot) {
        int[] start = makeVector(slots[slot][1], slots[slot][2], slots[slot][3]);
        int[] end = makeVector(slotData[slot][0], slotData[slot][1], slotData[slot][2]);
        int[] startScreen = Sprite.project(start);
        int[] endScreen = Sprite.project(end);
        int[] delta = subtractVectors(end, start);
        int[] tail = addVectors(start, scaleVector(slotData[slot][4], delta));
        int[] head = addVectors(start, scaleVector(slotData[slot][5], delta));
        int[] tailScreen = Sprite.project(tail);
        int[] headScreen = Sprite.project(head);
        g.setColor(slotData[slot][6]);
        // The clip is reset to the 132x176 area so that a clip left by earlier drawing does not
        // cut the line.
        g.setClip(0, 0, 132, 176);
        if (slotData[slot][4] < slotData[slot][5]) {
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

public static int addSpinner(int[] pos, int pointCount, int baseAngle, int stepAndDir, int period, int timedHold, int waitTicks, int holdTicks, int palette) {
    int slot = allocSlot(3);
    if (slot == -1) {
        return -1;
    }
    slots[slot][0] = 3;
    slots[slot][1] = pos[0];
    slots[slot][2] = pos[1];
    slots[slot][3] = pos[2];
    slots[slot][4] = 0;
    slots[slot][11] = palette;
    slots[slot][10] = 0;
    slots[slot][5] = 35;
    setSlotSequence(slot, 8);
    slotData[slot][1] = pointCount;
    slotData[slot][2] = baseAngle;
    // tens digit: angle between points, last digit: rotation direction
    int step = stepAndDir / 10;
    slotData[slot][4] = stepAndDir % 10;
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
    // Points are stored in pairs from index 13, so this step at index 22 survives only while pointCount
    // is at most 4. A fifth point would write its y into index 22.
    slotData[slot][22] = step;
    slotData[slot][5] = period;
    slotData[slot][7] = timedHold;
    slotData[slot][0] = 0;
    slotData[slot][3] = 0;
    slotData[slot][10] = waitTicks;
    slotData[slot][9] = holdTicks;
    // The starting phase matches baseAngle. With baseAngle 90 and period 40 it starts at 10.
    // period must not be 0, because advanceAngle divides by it.
    slotData[slot][6] = baseAngle * period / 360;
    slotData[slot][8] = 0;
    // The spinner stays inert until setSpinnerState sets slotData[11] to a nonzero value.
    slotData[slot][11] = 0;
    slotData[slot][12] = 0;
    return slot;
}

    private static void updateSpinner(int slot) {
        if (slotData[slot][11] == 0) {
            return;
        }
        stepPhase(slot);
        advanceAngle(slot);
        computePoints(slot);
        if (hitsPlayer(slot)) {
            player.hit(11);
        }
    }

    /**
     * phase is the starting phase and enabled the enable flag. If stopAtEnd is 1, the spinner
     * disables itself at the end of a wait or a shrink phase.
     */
    public static void setSpinnerState(int slot, int phase, int enabled, int stopAtEnd) {
        slotData[slot][11] = enabled;
        slotData[slot][12] = stopAtEnd;
        slotData[slot][3] = phase;
        slotData[slot][8] = 0;
    }

    /**
     * This writes the current phase, not a coordinate, and returns false while the spinner is
     * disabled.
     */
    public static final boolean getSpinnerPhase(int slot, int[] out) {
        if (slotData[slot][11] == 0) {
            return false;
        }
        out[0] = slotData[slot][3];
        return true;
    }

    // Phases: 0 wait, 1 pause, 3 grow, 2 hold, 4 shrink.
    private static void stepPhase(int slot) {
        // slotData[21] is 1 only on a tick where the phase changed, because it is cleared first
        // here. slotData[0] is the number of live points: 0 in wait and pause, the full count in
        // hold.
        slotData[slot][21] = 0;
        slotData[slot][8]++;
        int tick = slotData[slot][8];
        // The grow and shrink ramps last pointCount ticks, so the point count moves by one per tick.
        // With pointCount 4, grow gives 1, 2, 3 and then 4 on the fourth tick, and shrink gives 3, 2, 1,
        // 0. With pointCount 0 the tick >= rampTime test passes before any division, so the ramp is
        // skipped.
        int rampTime = slotData[slot][1];
        switch (slotData[slot][3]) {
            case 0:
                if (tick >= slotData[slot][10]) {
                    slotData[slot][3] = 1;
                    slotData[slot][8] = 0;
                    slotData[slot][21] = 1;
                    if (slotData[slot][12] == 1) {
                        slotData[slot][11] = 0;
                    }
                }
                slotData[slot][0] = 0;
                break;
            case 1:
                if (tick >= 16) {
                    slotData[slot][3] = 3;
                    slotData[slot][8] = 0;
                    slotData[slot][21] = 1;
                }
                slotData[slot][0] = 0;
                break;
            case 2:
                // When timedHold is 0 the hold phase never ends, because the tick counter is reset to 0
                // every tick.
                if (slotData[slot][7] == 0) {
                    slotData[slot][8] = 0;
                    break;
                }
                if (tick >= slotData[slot][9]) {
                    slotData[slot][3] = 4;
                    slotData[slot][8] = 0;
                    slotData[slot][21] = 1;
                }
                slotData[slot][0] = slotData[slot][1];
                break;
            case 3:
                if (tick >= rampTime) {
                    slotData[slot][3] = 2;
                    slotData[slot][8] = 0;
                    slotData[slot][0] = slotData[slot][1];
                    slotData[slot][21] = 1;
                    break;
                }
                slotData[slot][0] = slotData[slot][1] * tick / rampTime;
                break;
            case 4: {
                if (tick >= rampTime) {
                    slotData[slot][3] = 0;
                    slotData[slot][8] = 0;
                    slotData[slot][0] = 0;
                    slotData[slot][21] = 1;
                    if (slotData[slot][12] == 1) {
                        slotData[slot][11] = 0;
                    }
                    break;
                }
                int shrunk = slotData[slot][1] * tick / rampTime;
                slotData[slot][0] = slotData[slot][1] - shrunk;
                break;
            }
        }
    }

    private static void advanceAngle(int slot) {
        if (slotData[slot][4] == 0) {
            return;
        }
        slotData[slot][6]++;
        if (slotData[slot][6] >= slotData[slot][5]) {
            slotData[slot][6] = 0;
        }
        // With period 40 and phase 10 the angle is 90. Mode 1 stores 270, so it turns the opposite
        // way to mode 2. Modes other than 0, 1 and 2 still advance the phase but leave the angle unchanged.
        int angle = 360 * slotData[slot][6] / slotData[slot][5];
        switch (slotData[slot][4]) {
            case 1:
                slotData[slot][2] = 360 - angle;
                break;
            case 2:
                slotData[slot][2] = angle;
                break;
        }
    }

    private static boolean hitsPlayer(int slot) {
        if (!player.invulnerable && !player.dying) {
            int[] point = new int[3];
            point[2] = slots[slot][3];
            // Only the points counted in slotData[0] are tested, all at the spinner's own third
            // coordinate.
            for (int j = 0; j < slotData[slot][0]; j++) {
                point[0] = slotData[slot][13 + 2 * j];
                point[1] = slotData[slot][14 + 2 * j];
                if (isWithinRadius3D(player.position, point, 192)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    private static void computePoints(int slot) {
        int[] offset = new int[2];
        int angle = slotData[slot][2];
        int step = slotData[slot][22];
        for (int j = 0; j < slotData[slot][0]; j++) {
            // Point j sits 256*(j+1) from the centre at angle + j*step. With angle 90 and step 15,
            // point 0 is at radius 256 and 90 degrees, and point 1 is at radius 512 and 105
            // degrees.
            int radius = 256 * (j + 1);
            angleToVector(radius, angle + j * step, offset);
            slotData[slot][13 + 2 * j] = slots[slot][1] + offset[0];
            slotData[slot][14 + 2 * j] = slots[slot][2] + offset[1];
        }
    }

    public static int tick;
    public static int levelWidth;
    public static int levelHeight;
    public static int textIndex;
    public static int selection;
    public static boolean loading;
    public static boolean vibrationEnabled = true;
    static final byte[] tileFlags = {1, 1, 1, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0, 0, 1, 1, 0, 0, 1, 0, 0,
            1, 0, 0, 0};
    static int[] tempValues = new int[3];
    static int frameIndex;
    public static int bannerIndex;
    public static boolean bannerVisible;
    public static boolean redrawNeeded;
    public static int objectCount;
    public static int[] objectIds;
    public static boolean[] objectActive;
    static boolean[] objectVisible;
    public static boolean messageShown;
    public static int messageId;
    public static int[] layerIds;
    public static int tileWidth;
    public static int tileHeight;
    public static Image[][] tileImages;
    public static Image[][] flippedTileImages;
    static short[] tileMap;
    static byte[][] layerData;
    static byte[][][] animationData;
    static byte[][] triggerData;
    static int fontStyle;
    public static boolean saveExists;
    public static int introIndex;

    private static void drawSpinner(Graphics graphics, int slot)
    {
        // Spinners whose slotData[11] (enable flag) is zero draw nothing. slotData[0] counts the live points,
        // stored as x, y pairs from index 13.
        if (slotData[slot][11] == 0)
        {
            return;
        }
        int[] point = new int[3];
        switch (currentLayer)
        {
            case 0:
                point[2] = slots[slot][3];
                for (int i = 0; i < slotData[slot][0]; i++)
                {
                    point[0] = slotData[slot][13 + 2 * i];
                    point[1] = slotData[slot][14 + 2 * i];
                    drawAnimAt(graphics, slots[slot][5], slots[slot][6], slots[slot][7], point, slots[slot][11]);
                }
                break;

            case 1:
                return;

            case 2:
                // Pass 2 draws every point 256 lower on the third axis with fixed sequence 9 and frame 0.
                point[2] = slots[slot][3] - 256;
                for (int i = 0; i < slotData[slot][0]; i++)
                {
                    point[0] = slotData[slot][13 + 2 * i];
                    point[1] = slotData[slot][14 + 2 * i];
                    drawAnimAt(graphics, slots[slot][5], 9, 0, point, slots[slot][11]);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Returns -1 when no slot is free. The entity plays sequence state of spriteId once;
     * removeEntityIfFinished frees it when that sequence ends.
     */
    public static int spawnEntity(int[] position, int spriteId, int state)
    {
        int slot = allocSlot(5);
        if (slot == -1)
        {
            return -1;
        }
        slots[slot][0] = 5;
        slots[slot][1] = position[0];
        slots[slot][2] = position[1];
        slots[slot][3] = position[2];
        slots[slot][4] = 0;
        slots[slot][11] = 0;
        slots[slot][5] = spriteId;
        setSlotSequence(slot, state);
        return slot;
    }

    public static final int spawnDefaultEntity(int[] position, int state)
    {
        return spawnEntity(position, 31, state);
    }

    private static void removeEntityIfFinished(int slot)
    {
        if (isSlotFinished(slot))
        {
            freeSlot(slot);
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
        fontRenderer.setPalette(palette);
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
                // A word longer than lineLength leaves end at start; it is broken at lineLength.
                if (end > start)
                {
                    end++;
                }
                else
                {
                    end = start + lineLength;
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
                else
                {
                    end = start + lineLength;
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
                lineWidth += fontRenderer.frameSizes[glyphBuffer[i - start] * 2];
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
            fontRenderer.drawFrame(graphics, glyph, drawX, y, 0, 36);
            if (glyph >= 0)
            {
                drawX += fontRenderer.frameSizes[glyph << 1];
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

    private static void updateTutorialPrompt()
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
                tutorialFromMenu = false;
                setScreen(6);
                cursor = 0;
                setStage(13);
                hintsEnabled = true;
            }
        }

        clearKeys();
    }

    private static void updateHintsPrompt()
    {
        if (isKeyHeld(32768))
        {
            hintsEnabled = false;
            setStage(stageNumber);
        }
        else
        {
            if (isKeyHeld(81952))
            {
                hintsEnabled = true;
                setStage(stageNumber);
            }
        }

        clearKeys();
    }

    private static void updateTutorialEnd()
    {
        if(isKeyHeld(16416))
        {
            if (tutorialFromMenu)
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
     * currentScript is a script of (opcode, argument) pairs, and entry n sits at 2n and 2n + 1.
     * advanceScript(scriptStep) therefore moves to the next pair, e.g. scriptStep 3 reads
     * indices 8 and 9. advanceScript(-1) loads the first pair.
     */
    private static void advanceScript(int current)
    {
        scriptStep = current + 1;
        scriptOpcode = currentScript[2 * scriptStep + 0];
        scriptArg = currentScript[2 * scriptStep + 1];
    }

    /**
     * Runs one step of the current script opcode per call. Opcode -1 ends the script. A handler
     * that stays on its step just returns without advancing scriptStep.
     */
    private static int runScriptStep()
    {
        clearKeysAfterStep = true;
        switch(scriptOpcode)
        {
            default:
                break;

            case -1:
                endScript();
                break;

            case 1:
                actionShowHint();
                break;

            case 2:
                actionWaitKey();
                break;

            case 3:
                actionSetControlScheme();
                break;

            case 4:
                actionMessageWaitSoftKey();
                // Opcodes 4 and 5 return before openPauseMenu and the final clearKeys.
                return 0;

            case 5:
                actionRestartOrGoOn();
                return 0;

            case 6:
                actionJump();
                break;

            case 7:
                actionStopSfx();
                playerReleased = true;
                break;

            case 8:
                actionWalkDemo();
                break;

            case 9:
                actionStopSfx();
                scriptSuspended = true;
                setScreen(2);
                scriptRunning = false;
                break;

            case 10:
                actionHintWaitDirection();
                break;

            case 11:
                actionHintWaitFire();
                break;
        }

        openPauseMenu(false);
        if (clearKeysAfterStep)
        {
            clearKeys();
        }
        return 0;
    }

    /**
     * Starts script tutorialScripts[index] at its first pair. onTutorialStage is sampled once here and later
     * decides whether actionShowHint (opcode 1) waits for a key.
     */
    private static void startScript(int index)
    {
        currentScript = tutorialScripts[index];
        setScreen(25);
        advanceScript(-1);
        scriptRunning = true;
        softKeysOnly = false;
        clearKeys();
        onTutorialStage = isTutorialStage();
        actionStarted = false;
        dialogDone = true;
        topBarUnclipped = true;
    }

    private static void endScript()
    {
        setScreen(2);
        scriptRunning = false;
        if (stageNumber == 13)
        {
            if (playerReleased)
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
     * The first call only shows hint text scriptArg (showHint). Later calls advance at once when
     * dialogDone is set or off the tutorial stage; otherwise they wait for a confirm key.
     */
    private static void actionShowHint()
    {
        if (!actionStarted)
        {
            showHint(scriptArg, true, true);
            actionStarted = true;
            return;
        }

        if(dialogDone || !onTutorialStage)
        {
            actionStarted = false;
            advanceScript(scriptStep);
            topBarUnclipped = true;
        }
        else if (isKeyHeld(16416))
        {
            clearKeysAfterStep = false;
            closeDialogs();
            actionStarted = false;
            advanceScript(scriptStep);
            topBarUnclipped = true;
        }
    }

    private static void actionHintWaitFire()
    {
        if (!actionStarted)
        {
            showHint(scriptArg, false, true);
            actionStarted = true;
            return;
        }


        if (isKeyHeld(16416))
        {
            clearKeys();
            clearKeysAfterStep = false;
            closeDialogs();
            actionStarted = false;
            advanceScript(scriptStep);
            topBarUnclipped = true;
        }
    }

    private static void actionHintWaitDirection()
    {
        if (!actionStarted)
        {
            showHint(scriptArg, false, false);
            actionStarted = true;
            player.showMarker(true, player.markerRange / 2 + 1);
            return;
        }

        // Every held key in the group overwrites chosenKey, and each match advances the script.
        int length = keyGroups[0].length;

        for (int i = 0; i < length; i++)
        {
            if (isKeyHeld(keyGroups[0][i]))
            {
                chosenKey = keyGroups[0][i];
                closeDialogs();
                player.showMarker(false, 0);
                actionStarted = false;
                advanceScript(scriptStep);
                topBarUnclipped = true;
            }
        }
    }

    /**
     * Shows message scriptArg until the 98304 keys are pressed. The last held key of keyGroups[1]
     * becomes chosenKey; if none matches, chosenKey keeps its old value.
     */
    private static void actionMessageWaitSoftKey()
    {
        if(!actionStarted)
        {
            setMessage(true, scriptArg);
            actionStarted = true;
        }

        if (isKeyHeld(98304))
        {
            int length = keyGroups[1].length;

            for (int i = 0; i < length; i++)
            {
                if (isKeyHeld(keyGroups[1][i]))
                {
                    chosenKey = keyGroups[1][i];
                }
            }

            setMessage(false, 0);
            actionStarted = false;
            advanceScript(scriptStep);
            topBarUnclipped = true;
        }
    }

    /**
     * Moves the player from its start to a point 32 * scriptArg higher over scriptArg ticks,
     * e.g. scriptArg 3 rises 96 over 3 ticks. walkTarget holds the target until the move ends.
     */
    private static final void actionWalkDemo()
    {
        if (!actionStarted)
        {
            actionStarted = true;
            walkTarget = copyVector(player.position);
            walkTarget[1] -= 32 * scriptArg;
            animStep = 0;
            copyInto(player.velocity, walkVelocity);
        }

        int[] vector = lerpVector(player.position, walkTarget, animStep, scriptArg);
        player.heading = player.updateHeading(player.velocity, player.heading);
        copyInto(player.position, vector);
        player.move();
        animStep++;
        if(animStep >= scriptArg)
        {
            actionStarted = false;
            walkTarget = null;
            advanceScript(scriptStep);
            topBarUnclipped = true;
            player.finishMove();
        }
    }

    private static final void actionJump()
    {
        player.jumping = true;
        player.velocity[1] = -100;
        advanceScript(scriptStep);
    }

    private static final void actionStopSfx()
    {
        if (Assets.isSoundPlaying())
        {
            Assets.stopSound();
        }
        advanceScript(scriptStep);
    }

    private static void actionWaitKey()
    {
        if(softKeysOnly)
        {
            softKeysOnly = false;
        }

        if(!actionStarted)
        {
            actionStarted = true;
            switch(scriptArg)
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

        // scriptArg must index a row of keyGroups here.
        int length = keyGroups[scriptArg].length;

        for(int i = 0; i < length; i++)
        {
            if(isKeyHeld(keyGroups[scriptArg][i]))
            {
                chosenKey = keyGroups[scriptArg][i];
                actionStarted = false;
                player.showMarker(false, 0);
                advanceScript(scriptStep);
                topBarUnclipped = true;
            }
        }

    }

    /**
     * Turns the chosen key into the next step's argument. The next pair is loaded first and then
     * its argument is replaced by hintTextId.
     */
    private static void actionSetControlScheme()
    {
        int hintTextId = 0;
        switch(chosenKey)
        {
            default:
                break;
            case 4:
            case 4096:
                hintTextId = 61;
                controlScheme = 1;
                break;
            case 8:
                hintTextId = 60;
                controlScheme = 0;
                break;
            case 64:
            case 2048:
                hintTextId = 62;
                controlScheme = 2;
                break;
        }
        advanceScript(scriptStep);
        scriptArg = hintTextId;
    }

    private static void actionRestartOrGoOn()
    {
        int hintTextId = 0;
        switch(chosenKey)
        {
            default:
                break;

            case 32:
            case 16384:
            case 65536:
                hintTextId = 66;
                clearKeys();
                break;

            // The left soft key restarts the level and ends the script without advancing it.
            case 32768:
                instance.startLevel();
                endScript();
                player.waiting = false;
                return;
        }

        advanceScript(scriptStep);
        scriptArg = hintTextId;
    }

    /**
     * Several cases fall through: 2 into 25 into 26, 9 and 21 into 3 and 5, and 10 into 8 after
     * the images are dropped and the GC runs. hudVisible and keysIgnored are reset first, so only
     * these cases turn them on.
     */
    public static void setScreen(int screen)
    {
        keysIgnored = false;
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
                setSoftKeys(-1, 3);
                break;

            case 9:
            case 21:
                keysIgnored = true;
            case 3:
            case 5:
                setSoftKeys(-1, -1);
                break;

            case 6:
                softKeysOnly = false;
                break;

            case 7:
                setSoftKeys(-1, -1);
                break;

            case 10:
                fillPercent = 0;
                cursor = 0;
                bannerImages = null;
                backgroundImage = null;
                System.gc();
            case 8:
                setSoftKeys(-1, -1);
                break;

            case 12:
                computeStars();
                // The best level rises only off the tutorial stage, and it is saved right after.
                if (!isTutorialStage() && bestLevel < stageNumber + 1)
                {
                    bestLevel = stageNumber + 1;
                }
                resetLevelAssets();
                saveGame();
                setSoftKeys(-1, -1);
                break;

            case 13:
            case 24:
                setSoftKeys(2, 1);
                break;

            case 14:
                blinkCounter = 0;
                creditsSpeed = 1;
                setSoftKeys(0, -1);
                break;

            case 15:
                mapReady = true;
                if (introSeen || stageNumber != 1)
                {
                    playStageMusic();
                }
                setSoftKeys(-1, 3);
                break;

            case 33:
                blinkCounter = 0;
                setSoftKeys(0, 4);
                switch (storyScene)
                {
                    default:
                        break;

                    case 0:
                        playSound(13);
                        introIndex = 0;
                        refreshLayers(2);
                        introSeen = true;
                        saveGame();
                        break;

                    case 1:
                        introIndex = 5;
                        break;

                    case 2:
                        if (gameMode == 0)
                        {
                            introIndex = introSteps.length - 2;
                        } else
                        {
                            introIndex = introSteps.length - 1;
                        }
                        setSoftKeys(-1, 4);
                        break;
                }
                break;

            case 28:
            case 32:
                setSoftKeys(-1, -1);
                break;

            case 30:
                moreGamesSeen = true;
                saveGame();
                // On a first run the save just written is deleted again.
                if (firstRun)
                {
                    deleteSave();
                }
                setSoftKeys(0, 1);
                initMoreGames();
                break;
        }

        screenState = screen;
        // Entering any screen other than 7 or 2 forgets the interrupted music track.
        if(screenState != 7 && screenState != 2)
        {
            interruptedMusic = -1;
            musicInterrupted = false;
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
                cursor = controlScheme;
            case 4:
                setSoftKeys(0, 1);
                break;

            case 0:
                cursor = firstRun ? 0 : 1;
                playSound(11);
                setSoftKeys(-1, 1);
                break;

            case 2:
                setSoftKeys(0, 1);
                break;

            case 3:
                cursor = 0;
                setSoftKeys(0, 1);
                break;

            case 5:
                setSoftKeys(-1, -1);
                break;

            case 7:
                savedTracksOn = tracksOn;
                savedClipsOn = clipsOn;
                savedHintsEnabled = hintsEnabled;
                setSoftKeys(0, 1);
                break;

            case 8:
                setSoftKeys(2, 1);
                break;

            case 9:
                setSoftKeys(0, 1);
                break;
        }
        // hudTick is set only after the case has run.
        hudTick = mode;
    }

    /**
     * Opens the confirm dialog (mode 8) for text textId; handleConfirmInput acts on the answer.
     */
    public static void openConfirmDialog(int textId)
    {
        applyMode(8);
        confirmTextId = textId;
    }

    private void handleConfirmInput()
    {
        if (isKeyHeld(32768))
        {
            if (screenState == 7)
            {
                if (confirmTextId == 96)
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
                if (confirmTextId == 79)
                {
                    cursor = 8;
                } else if (confirmTextId == 82)
                {
                    cursor = 0;
                }
            }
        } else if (isKeyHeld(81952))
        {
            switch (confirmTextId)
            {
                default:
                    break;

                case 79:
                    GloftTRMA.quit();
                    break;

                case 80:
                    if (screenBeforePause == 25)
                    {
                        endScript();
                    }
                    setScreen(21);
                    fillPercent = 0;
                    break;

                case 81:
                case 96:
                    if (screenBeforePause == 25)
                    {
                        endScript();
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
     * bestScores, bestCollected -1; bestStars, bestHeavyCounts 0. The arrays are reallocated, so
     * stageCount must be set before this runs.
     */
    private static void resetSaveData()
    {
        bestLevel = 1;
        lastLevel = 1;
        bestScores = new int[stageCount];
        bestCollected = new int[stageCount];
        bestStars = new int[stageCount];
        bestHeavyCounts = new int[stageCount];

        for(int i = 0; i < stageCount; i++)
        {
            bestScores[i] = -1;
            bestStars[i] = 0;
            bestCollected[i] = -1;
            bestHeavyCounts[i] = 0;
        }

        heavyTotal = 0;
        frameRate = 30;
        Assets.bonusUnlocked = false;
    }

    private static void syncRecordStore(boolean save)
    {
        RecordEnumeration recordEnumeration = null;
        RecordStore recordStore = null;
        int pos = 0;

        byte record[];
        // Defaults are applied before loading. resetSaveData also allocates the stage arrays the
        // load loop writes into, and anything missing from the record keeps these values.
        if(!save)
        {
            controlScheme = 0;
            gameMode = 0;
            clipsOn = true;
            tracksOn = true;
            hintsEnabled = true;
            resetSaveData();
        }
        try {
            // Only the first record in store "m" is used: saving overwrites it when it exists,
            // otherwise adds it. Loading with no record keeps the defaults set above and sets
            // firstRun to true.
            recordStore = RecordStore.openRecordStore("m", true);
            recordEnumeration = recordStore.enumerateRecords(null, null, false);
            if (save)
            {
                // Record layout, which the read branch must follow in the same order: 9 one-byte
                // header fields, bestScores as 4-byte ints, bestStars as bytes, bestCollected as
                // 4-byte ints, moreGamesSeen, bestHeavyCounts as bytes, then gameCompleted.
                // recordSize must be at least 11 + 10 * stageCount (141 bytes for 13).
                record = new byte[recordSize];
                record[pos++] = (saveExists ? (byte)1 : (byte) 0);
                record[pos++] = (clipsOn ? (byte)1 : (byte) 0);
                record[pos++] = (tracksOn ? (byte)1 : (byte) 0);
                record[pos++] = (hintsEnabled ? (byte)1 : (byte) 0);
                // These fields keep only their low 8 bits and are read back as signed bytes, so
                // values above 127 return negative (200 comes back as -56).
                record[pos++] = (byte)controlScheme;
                record[pos++] = (byte)gameMode;
                record[pos++] = (byte)bestLevel;
                record[pos++] = (byte)lastLevel;
                record[pos++] = (introSeen ? (byte)1 : (byte) 0);

                int k;
                for (k = 0; k < stageCount; k++)
                {
                    writeInt(record, pos, bestScores[k]);
                    pos += 4;
                }

                for (k = 0; k < stageCount; k++)
                {
                    record[pos++] = (byte)bestStars[k];
                }

                for (k = 0; k < stageCount; k++)
                {
                    writeInt(record, pos, bestCollected[k]);
                    pos += 4;
                }
                record[pos++] = (moreGamesSeen ? (byte)1 : (byte) 0);

                for (k = 0; k < stageCount; k++)
                {
                    record[pos++] = (byte)bestHeavyCounts[k];
                }
                record[pos] = (gameCompleted ? (byte)1 : (byte) 0);

                if (recordEnumeration.hasNextElement())
                {
                    recordStore.setRecord(recordEnumeration.nextRecordId(), record, 0, recordSize);
                }
                else
                {
                    recordStore.addRecord(record, 0, recordSize);
                }
            }
            else
            {
                if (recordEnumeration.hasNextElement())
                {
                    record = recordStore.getRecord(recordEnumeration.nextRecordId());

                    saveExists = record[pos++] != 0;
                    clipsOn = record[pos++] != 0;
                    tracksOn = record[pos++] != 0;
                    hintsEnabled = record[pos++] != 0;
                    controlScheme = record[pos++];
                    gameMode = record[pos++];
                    bestLevel = record[pos++];
                    lastLevel = record[pos++];

                    // lastLevel is capped at 12 on load whatever the record holds.
                    if(lastLevel > 12)
                    {
                        lastLevel = 12;
                    }
                    introSeen = record[pos++] != 0;
                    for(int i = 0; i < stageCount; i++)
                    {
                        bestScores[i] = readIntAt(record, pos);
                        pos += 4;
                    }

                    for(int i = 0; i < stageCount; i++)
                    {
                        bestStars[i] = record[pos++];
                    }
                    for(int i = 0; i < stageCount; i++)
                    {
                        bestCollected[i] = readIntAt(record, pos);
                        pos += 4;
                    }

                    moreGamesSeen = record[pos++] != 0;
                    // heavyTotal is not stored. It is rebuilt on load as the sum of all the
                    // bestHeavyCounts entries.
                    heavyTotal = 0;
                    for(int i = 0; i < stageCount; i++)
                    {
                        bestHeavyCounts[i] = record[pos++];
                        heavyTotal += bestHeavyCounts[i];
                    }

                    gameCompleted = record[pos] != 0;
                    // A record written by saveGame has saveExists set, so firstRun is false. The
                    // empty record written by deleteSave has it cleared, so firstRun stays true.
                    if(saveExists)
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
            if (recordStore != null)
            {
                recordStore.closeRecordStore();
            }
        } catch (Exception exception)
        {
            exception.printStackTrace();
            // A failed save or load still releases the enumeration and closes the store.
            try
            {
                if (recordEnumeration != null)
                {
                    recordEnumeration.destroy();
                }
                if (recordStore != null)
                {
                    recordStore.closeRecordStore();
                }
            } catch (Exception closeException)
            {
                closeException.printStackTrace();
            }
        }
    }

    private static void saveGame()
    {
        // saveExists is set before writing so the next load treats this as an existing game.
        saveExists = true;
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
            // record with saveExists false.
            RecordStore.deleteRecordStore("m");
            resetSaveData();
            firstRun = true;
            introSeen = false;
            saveExists = false;
            syncRecordStore(true);
        }
        catch (Exception exception)
        {
            return;
        }
    }

    static int[] startPos = new int[3];
    public static final int[] mediumOffset = new int[] { 0, 50, 50 };
    public static Anim introAnim;
    static int menuIndex;
    static String[] appProperties;
    static String[] moreGamesLabels;
    private static Sprite moreGamesSprite;
    private static int savedFrameTimer;
    public static int selectedUnitIndex;
    public static int keyCount;
    public static boolean inCheatInput;
    public static long frameTotal;
    public static long frameStart;
    public static int frameCount;
    public static int avgFps;
    public static int currentFps;
    static int playerSlotCount;
    public static byte[] midiBytes;

    private static void loadImage(int entry) {
        // A loaded slot is never reloaded. Only loadImageWindow and releaseMoreGames
        // clear slots.
        if (images[entry] == null) {
            // Entry 3 is optional. Without an app property of at least two characters its image is
            // never loaded.
            if (entry == 3 && (appProperties[3] == null || appProperties[3].length() < 2)) {
                return;
            }

            try {
                images[entry] = Image.createImage(moreGamesImageFiles[entry]);
            } catch (Exception exception) {
                exception.printStackTrace();
            }

        }
    }

    // Keeps the given image and its two neighbours loaded, drops the other two.
    private static void loadImageWindow(int entry) {
        // Only three of the five images stay loaded. For entry 0 this drops 2 and 3 and keeps 0, 1
        // and 4.
        images[(entry + 2) % 5] = null;
        images[(entry + 3) % 5] = null;
        loadImage(entry);
        loadImage((entry + 1) % 5);
        // Adding 5 keeps the index non-negative when entry is 0.
        loadImage((entry - 1 + 5) % 5);
    }

    private static void initMoreGames() {
        images = null;
        bannerImages = null;
        System.gc();
        images = new Image[5];
        moreGamesLabels = new String[5];
        appProperties = new String[5];

        for (int i = 0; i < 5; i++) {
            appProperties[i] = GloftTRMA.instance.getAppProperty(GameCanvas.decodeUtf8(cacheBytes[86 + i]));
            moreGamesLabels[i] = GameCanvas.decodeUtf8(cacheBytes[91 + i]);
        }

        moreGamesSprite = new Sprite();
        moreGamesSprite.spriteId = 30;
        moreGamesSprite.setAnimation(3);
        menuIndex = 0;
    }

    private static void releaseMoreGames() {
        images = null;
        appProperties = null;
        moreGamesLabels = null;
        moreGamesSprite = null;
        System.gc();
    }

    // Vertical gradient mirrored around the middle of the screen.
    private static void drawGradient(Graphics graphics, boolean redOn, boolean greenOn, boolean blueOn) {
        int red = 0;
        int green = 0;
        int blue = 0;

        // Each step paints one row above and one below the middle, so 89 steps cover rows 0 to
        // 176. A channel goes from 255 at the centre to 34 at the edges, for example 145 at l =
        // 44. Red is halved, giving 127 to 17.
        for (int l = 0; l <= 88; l++) {
            if (redOn) {
                red = (255 - 221 * l / 88) / 2;
            }

            if (greenOn) {
                green = 255 - 221 * l / 88;
            }

            if (blueOn) {
                blue = 255 - 221 * l / 88;
            }

            graphics.setColor(red, green, blue);
            graphics.drawLine(0, 88 - l, 132, 88 - l);
            graphics.drawLine(0, 88 + l, 132, 88 + l);
        }

    }

    private static void drawMoreGames(Graphics graphics) {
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
            int lineCount = countLines(moreGamesLabels[menuIndex], 0, 0, true);

            // Every two lines of label raise the text by 14 pixels, so longer labels still fit
            // above the bottom edge.
            drawWrappedText(graphics, moreGamesLabels[menuIndex], 0, 66, 176 - lineCount / 2 * 14, 1, lineCount, 20, true, 1, 1);
        } else {
            GameCanvas.drawDialogLine(graphics, 91 + menuIndex, 66, 102);
        }

        GameCanvas.drawHint(graphics);
        moreGamesSprite.update(false);
        GameCanvas.drawAnimFrame(graphics, 30, 66, 88, moreGamesSprite.currentFrame);
    }

    private static void updateMoreGames() {
        // The frame timer is kept across setAnimation so that changing direction does not restart
        // the animation's timing.
        savedFrameTimer = moreGamesSprite.frameTimer;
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

            moreGamesSprite.setAnimation(4);
            moreGamesSprite.frameTimer = savedFrameTimer;
        } else if (GameCanvas.isKeyHeld(2112)) {
            menuIndex++;
            if (menuIndex == 3 && (appProperties[menuIndex] == null || appProperties[menuIndex].length() < 2)) {
                menuIndex++;
            }

            if (menuIndex > 4) {
                menuIndex = 0;
            }

            moreGamesSprite.setAnimation(5);
            moreGamesSprite.frameTimer = savedFrameTimer;
        } else if (GameCanvas.isKeyHeld(81952)) {
            // The link is opened only when it is longer than two characters. The app is then
            // destroyed, and an exception thrown by either call is only printed.
            if (appProperties[menuIndex] != null && appProperties[menuIndex].length() > 2) {
                try {
                    GloftTRMA.instance.platformRequest(appProperties[menuIndex]);
                    GloftTRMA.instance.destroyApp(false);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        } else if (GameCanvas.isKeyHeld(32768)) {
            releaseMoreGames();
            GameCanvas.loadMenuImages(1);
            setScreen(6);
            GameCanvas.applyMode(0);
            cursor = 4;
        } else {
            // With no key held, the current entry and its neighbours are kept loaded so scrolling
            // shows them at once.
            GameCanvas.loadImageWindow(menuIndex);
            moreGamesSprite.setAnimation(3);
            moreGamesSprite.frameTimer = savedFrameTimer;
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
                GameCanvas.setSoftKeys(0, 1);
                graphics.setColor(16711680);
                if (menuIndex < 3) {
                    int lineCount = countLines(decodeUtf8(cacheBytes[84]), 0, 0, true);

                    // Red box behind the prompt, centred on the image, with the text raised by 14
                    // pixels for every two extra lines.
                    graphics.fillRect(16, 75, 100, 24);
                    drawWrappedText(graphics, decodeUtf8(cacheBytes[84]), 0, 66, 88 - (lineCount - 1) / 2 * 14 - 2, 1, lineCount, 20, true, 1, 0);
                } else {
                    graphics.fillRect(22, 113, 90, 15);
                    drawWrappedText(graphics, decodeUtf8(cacheBytes[85]), 0, 66, 125, 1, 1, 20, true, 1, 0);
                }

            }
        } else {
            GameCanvas.setSoftKeys(0, -1);
        }
    }

    public static void startEndingCountdown() {
        softKeysOnly = true;
        GameCanvas.clearFollow();
        player.setHeading(0, 45);
        // tickCountdown ends the countdown after 100 ticks, stops track 8 and moves to stage 14.
        countdown = 0;
        GameCanvas.playSound(8);
        GameCanvas.setScreen(32);
    }

    private static void tickCountdown() {
        countdown++;
        if (countdown >= 100) {
            softKeysOnly = false;
            stopPlayer(8);
            GameCanvas.setStage(14);
        }
    }

    private static void drawOverlay(Graphics graphics) {
        if (showSelectedUnit) {
            GameCanvas.drawSelectedUnit(graphics);
        }
    }

    private static void drawSelectedUnit(Graphics graphics) {
        if (Assets.units[selectedUnitIndex].activeState == 0) {
            return;
        }

        if (Assets.units[selectedUnitIndex].attributes[10] == 1) {
            return;
        }

        GameCanvas.drawWrappedText(graphics, GameCanvas.decodeUtf8(cacheBytes[113]), 0, Assets.units[selectedUnitIndex].position[0], Assets.units[selectedUnitIndex].position[1] - 5, 4, 1, 20, false, 1, 0);
        Assets.units[selectedUnitIndex].drawAt(graphics, Assets.units[selectedUnitIndex].position);
    }

    private static void resetCheats() {
        keyCount = 0;
        inCheatInput = false;
        introDone2 = false;
        outroDone = false;
        showDebugStats = false;
        showFpsCounter = false;
        hasScores = false;
        hasHelp = false;
        unlimitedFrameRate = false;
    }

    private static void recordKey(int key) {
        // Wrapping before the write means a fifth key overwrites slot 0 and resets the count to 1.
        // A code can therefore be at most four keys long.
        keyCount %= 4;
        keyBuffer[keyCount] = key;
        keyCount++;
    }

    private static boolean sequenceEquals(int[] entered, int[] expected) {

        // The sequence matches only when exactly as many keys were entered as the code has.
        if (keyCount != expected.length) {
            return false;
        }

        for (int index = 0; index < keyCount; index++) {
            if (entered[index] != expected[index]) {
                return false;
            }
        }

        return true;
    }

    // Compares the entered key sequence with the known codes and toggles the matching option.
    private static void checkCheatCode() {
        int matchedCode = -1;

        // The first matching row wins. No match leaves every option unchanged.
        for (int index = 0; index < cheatCodes.length; index++) {
            if (sequenceEquals(keyBuffer, cheatCodes[index])) {
                matchedCode = index;
                break;
            }
        }

        if (matchedCode == -1) {
            return;
        }
        switch (matchedCode) {
        case 0:
            introDone2 = !introDone2;
            break;
        case 1:
            // Unlocks up to the last level. Unlike the other codes, this one and case 5 only set
            // values and never toggle.
            bestLevel = stageCount - 1;
            heavyTotal = 6;
            firstRun = false;
            break;
        case 2:
            showDebugStats = !showDebugStats;
            break;
        case 3:
            showFpsCounter = !showFpsCounter;
            break;
        case 4:
            unlimitedFrameRate = !unlimitedFrameRate;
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
    private static void handleCheatInput(int key) {
        // The start key clears any partial entry, even one in progress.
        if (key == 262144) {
            keyCount = 0;
            inCheatInput = true;
        } else if (inCheatInput && key == 1) {
            checkCheatCode();
            keyCount = 0;
            inCheatInput = false;
        } else if (inCheatInput) {
            recordKey(key);
        }
    }

    private void drawDebugInfo(Graphics graphics) {
        if (showDebugStats) {
            graphics.setColor(0);
            drawOutlinedText(graphics, new StringBuffer().append("FPS: ").append(GameCanvas.currentFps).append("     Avg FPS: ").append(GameCanvas.avgFps).toString(), 10, 50, 0);
            // Memory is shown in KiB, with used = total - free.
            long total = Runtime.getRuntime().totalMemory() / 1024L;
            long free = Runtime.getRuntime().freeMemory() / 1024L;

            drawOutlinedText(graphics, new StringBuffer().append("U:").append(total - free).append("  T:").append(total).append("  F:").append(free).toString(), 10, 25, 0);
        }
        if (showFpsCounter) {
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
        Assets.hsvToRgb(fpsHsv, fpsRgb);
        graphics.setColor(fpsRgb[0], fpsRgb[1], fpsRgb[2]);
        graphics.drawString(new StringBuffer().append("").append(GameCanvas.avgFps).toString(), 66, 0, 20);
        // 65536 / 1310 is about 50, so the colour goes round once about every 50 frames.
        fpsHsv[0] += 1310;
        fpsHsv[0] %= 65536;
    }

    private static void resetFrameTimer() {
        GameCanvas.frameStart = System.currentTimeMillis();
    }

    // Waits until the frame has taken at least minFrameMs ms, then updates the FPS counters.
    private static void limitFrameRate(int minFrameMs) {
        try {
            while ((GameCanvas.frameDelta = System.currentTimeMillis() - GameCanvas.frameStart) < minFrameMs) {
                // If the clock steps backwards the start is reset, so the wait cannot run on for
                // the size of the jump.
                if (GameCanvas.frameDelta < 0L) {
                    GameCanvas.frameDelta = 0L;
                    GameCanvas.frameStart = System.currentTimeMillis();
                }

                if (unlimitedFrameRate) {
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
        GameCanvas.currentFps = 1000 / (int) GameCanvas.frameDelta;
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
        GameCanvas.scrollX = introSteps[introIndex][0] - 66;
        GameCanvas.scrollY = introSteps[introIndex][1] - 88;
        GameCanvas.updateScrollRect();
        // A step advances on the key or by itself after 45 ticks.
        if (GameCanvas.isKeyHeld(114720) || blinkCounter > 45) {
            blinkCounter = 0;
            switch (storyScene) {
            case 0:
                introIndex++;
                if (!(introIndex < 5) || GameCanvas.isKeyHeld(32768)) {
                    // Leaving the intro, either after step 5 or on skip, rebuilds anim 4's images
                    // in palette 0 from introAnim, then drops introAnim and slot 33.
                    for (int i = 0; i < introAnim.imageCount; i++) {
                        GameCanvas.spriteImages[4][i] = null;
                        GameCanvas.spriteImages[4][i] = introAnim.createImage(0, i);
                    }

                    introAnim = null;
                    GameCanvas.spriteImages[33] = null;
                    GameCanvas.refreshLayers(0);
                    setScreen(15);
                } else if (introIndex == 4) {
                    setSoftKeys(0, 1);
                }
                break;
            case 1:
                setScreen(15);
                break;
            case 2:
                creditsAfterEnding = true;
                // gameCompleted makes the save happen only once, however many ticks stay on this
                // case.
                if (!gameCompleted) {
                    gameCompleted = true;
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
            graphics.fillRect(0, 0, 132, introSteps[introIndex][4]);
            graphics.fillRect(0, 176 - introSteps[introIndex][5] - 6, 132, introSteps[introIndex][5] + 6);
        }

        if (introSteps[introIndex][2] >= 0) {
            GameCanvas.drawDialogLine(graphics, introSteps[introIndex][2], 66, introSteps[introIndex][4] / 2);
        }

        if (introSteps[introIndex][3] >= 0) {
            GameCanvas.drawDialogLine(graphics, introSteps[introIndex][3], 66, 176 - introSteps[introIndex][5] / 2 - 4);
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

    private static Image loadImageResource(String path) {
        Image image = null;

        try {
            Anim anim = new Anim();

            GameCanvas.openResource(new DataInputStream(path.getClass().getResourceAsStream(path)));
            anim.load();
            // Closes the resource again before the images are read. Any failure is printed and
            // null is returned.
            GameCanvas.openResource(null);
            System.gc();
            image = anim.createImage(0, 0);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return image;
    }

    private static void chooseRandomAction() {
        if (cursorSprite.animationDone) {
            int roll;

            // Random.nextInt() can be negative, so the remainder is -1, 0 or 1. Both -1 and 0
            // choose animation 1.
            if ((roll = GameCanvas.random.nextInt() % 2) < 1) {
                cursorSprite.setAnimation(1);
            } else if (roll < 2) {
                cursorSprite.setAnimation(56);
            } else {
                cursorSprite.setAnimation(61);
            }
        } else {
            cursorSprite.update(false);
        }
    }

    // Reads /sound.bin and splits it into the separate AMR clips.
    private static void loadSounds() throws Exception {
        // Slots 0-7 for the AMR clips, then one per midiBase entry for the MIDI tracks (8-13):
        // the indices playSound uses.
        playerSlotCount = 7 + midiBase.length + 1;
        players = new Player[playerSlotCount];
        currentSfx = -1;
        currentMusic = -1;
        GameCanvas.openResource(new DataInputStream("".getClass().getResourceAsStream("/sound.bin")));
        GameCanvas.readResourceIndex();
        // After the index is read, chunkCount is the clip count and chunkOffsets holds each clip's
        // start, with the entry at that count being the total length. With offsets {0, 120, 300}
        // and a count of 2, the clips are 120 and 180 bytes.
        int clipCount = chunkCount;
        byte[] clipData = new byte[chunkOffsets[chunkCount]];
        int[] offsets = chunkOffsets;

        readResourceBytes(clipData);
        GameCanvas.openResource(null);
        soundClips = new byte[clipCount][];
        for (int index = 0; index < clipCount; index++) {
            int size = offsets[index + 1] - offsets[index];

            soundClips[index] = new byte[size];
            System.arraycopy(clipData, offsets[index], soundClips[index], 0, size);
        }

        System.gc();
        currentSfx = -1;
        currentMusic = -1;
    }

    private static void resumeMusic() {
        // Only track 11 on stages 4 and 7, outside screen 6, is restarted;
        // any other paused track is stopped instead.
        if (tracksOn && currentMusic != -1 && players[currentMusic].getState() != Player.STARTED) {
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
    static void playSound(int soundId) {
        try {
            if (soundId >= 8) {
                if (!tracksOn) {
                    return;
                }

                // Before track 8 starts, both animation sets are unloaded with option 2 set to 0.
                // The option is put back to 100 afterwards.
                if (soundId == 8) {
                    Anim.setParameter(2, 0);
                    bgAnim.unload(0, -1);
                    fgAnim.unload(0, -1);
                    Anim.setParameter(2, 100);
                    System.gc();
                }
            } else if (!clipsOn) {
                return;
            }

            // While music other than track 13 is playing, no other sound starts.
            if (currentMusic != -1 && currentMusic != 13 && players[currentMusic].getState() == Player.STARTED) {
                return;
            }

            // A clip or track that is already playing is not restarted.
            if ((currentMusic == soundId || currentSfx == soundId) && players[soundId].getState() == Player.STARTED) {
                return;
            }

            if (soundId >= 8) {
                if (currentMusic >= 0) {
                    stopPlayer(currentMusic);
                }

                createMidiPlayer(soundId);
            } else {
                // On stages 4 and 7 clips are not played while tracksOn is set.
                if ((stageNumber == 4 || stageNumber == 7) && tracksOn) {
                    return;
                }

                if (currentSfx >= 0) {
                    stopPlayer(currentSfx);
                }

                currentSfx = soundId;
            }

            if (soundId < 8) {
                // AMR players are rebuilt from the stored bytes on every play; the last one is
                // closed first.
                ByteArrayInputStream clipStream = new ByteArrayInputStream(soundClips[soundId]);

                if (players[soundId] != null) {
                    players[soundId].close();
                }
                players[soundId] = Manager.createPlayer(clipStream, "audio/amr");
                players[soundId].realize();
            }

            players[soundId].start();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private static void loadMidiData(int track) {
        try {
            // MIDI indices are shifted by midiBase[0] to index midiNames. A missing resource
            // returns without changing midiBytes.
            InputStream stream = "".getClass().getResourceAsStream(midiNames[track - midiBase[0]]);

            if (stream == null) {
                return;
            }

            // Read to the end: available() and a single read may give less than the file holds.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = stream.read(buffer)) != -1;) {
                bytes.write(buffer, 0, n);
            }
            midiBytes = bytes.toByteArray();
            stream.close();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private static void createMidiPlayer(int track) {
        interruptedMusic = -1;

        try {
            if (players[track] != null) {
                players[track].close();
                players[track] = null;
            }

            if (players[track] == null) {
                loadMidiData(track);
                players[track] = Manager.createPlayer(new ByteArrayInputStream(midiBytes), "audio/midi");
                players[track].realize();
            }

            // The track is only prefetched here. playSound starts it after this returns.
            players[track].prefetch();
            currentMusic = track;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    static void stopPlayer(int soundId) {
        try {
            if (soundId < 0 || players == null) {
                return;
            }

            if (players[soundId] == null) {
                return;
            }

            // Stopping a started music track keeps it in interruptedMusic and sets
            // musicInterrupted. Stopping a clip clears the flag.
            if (players[soundId].getState() == Player.STARTED) {
                players[soundId].stop();
                if (soundId >= 8) {
                    interruptedMusic = currentMusic;
                    musicInterrupted = true;
                } else {
                    musicInterrupted = false;
                }
            }

            // A stopped player goes back to PREFETCHED (300), so a music player stopped here is
            // also released and its slot cleared.
            if (players[soundId].getState() == Player.PREFETCHED && soundId >= 8) {
                players[soundId].deallocate();
                players[soundId].close();
                players[soundId] = null;
            }

            if (soundId >= 8) {
                currentMusic = -1;
            } else {
                currentSfx = -1;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
