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
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

// Main game canvas: screen painting, HUD slots, dialog boxes and animation data loading.

/**
 * Game and menu state lives in static fields shared by every handler. hudTick selects the menu
 * handler and painter, and screenState selects the game screen.
 */

// Camera and scrolling, the tile cache, the sorted lists of visible objects,
// and the switching between stages.

// Game canvas. Keeps a table of moving objects (walkers, troops, missiles, effects, beams and
// spinners) in slots / slotData, and spawns, updates and draws them.

/**
 * Canvas for the whole game. Nearly all state is static and shared between screens. Drawing
 * assumes a 132x176 screen, so most coordinates centre on (66, 88).
 */
public final class GameCanvas extends Canvas implements Runnable
{
    public static final int[] highlightRgb = {91, 91, 221};
    public static GameCanvas instance;
    protected boolean running = false;
    public static Random random = null;
    boolean wasShown;
    boolean hidden;
    int frameCounter;
    /**
     * Starting at 8 means the first frames run updateSummaryScreen.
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
    public static Sprite hero;
    public static Sprite backSprite;
    public static Sprite focusSprite;
    public static Sprite footerPanel;
    public static Sprite[] panels = new Sprite[3];
    public static int unitCount;
    /** Start time (ms) */
    public static long startTime;
    public static long elapsedMillis;
    /** End time (ms) */
    public static long endTime;
    public static int[] blockX;
    public static int[] boardTarget;
    public static boolean musicEnabled = true;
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
    static int[] ammoLeft = new int[3];
    static int[] ammoRight = new int[3];
    static int idleTicks;
    public static Image splashImage = null;
    public static Image background = null;
    public static Image[] hudImages = null;
    public static int fadeLevel;
    public static boolean targetFinished;
    public static boolean abortLevel;
    public static boolean animating = true;
    static int[] slotValues = new int[3];
    static int[] slotTargets = new int[3];
    public static final int[] originOffset = {0, 0, 0};
    public static final int[] liftOffset = {0, 50, 50};
    public static final int[] dropOffset = {-30, 0, 0};
    static int[] slotTimers;
    /**
     * Dialog slot states, as stepped by drawSlotAnimations.
     */
    static int[] collisionRects;
    public static int progress;
    public static int[] levelTimes;
    public static boolean[] flags2;
    static boolean[] flagsB;
    public static boolean cursorVisible;
    public static int cursorIndex;
    static final int[] menuTextIds;
    /**
     * HUD slot states, as stepped by updateSlotAnim.
     */
    public static int[] healthBars;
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
    public static final byte[][] hitBoxes;
    public static int[] enemyTypes;
    public static boolean menuOpen;
    public static boolean confirmShown;
    public static boolean helpShown;
    public static int stageNumber;
    /** Stage to return to */
    public static int lastStage;
    private static boolean exitFlag2;
    public static int menuTimer;
    public static final int[] buttonIds;
    public static final int[] buttonIdsB;
    public static final int[] buttonIdsC;
    static int textLine;
    public static int[] cloudOffsets;
    public static boolean bonusMode;
    public static final int[] levelSizes2;
    public static int bonusA;
    public static int bonusB;
    public static int bonusC;
    public static int bonusD;
    public static int bonusE;
    static int clipX;
    static int clipY;
    static int clipWidth;
    static int clipHeight;
    static int cullLeft;
    static int cullTop;
    static int cullRight;
    static int cullBottom;
    static int lastMenu;
    static int lastState;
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
    private static int subX;
    private static int subY;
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
    public static Sprite[] actorsB;
    public static int spriteCount;
    public static Actor[] effects;
    public static int effectCount;
    public static int actorIndex;
    public static int[] cullRect;
    public static int cullMargin;
    public static int selectionCount;
    public static boolean selectionActive;
    public static int[] effectX;
    public static int[] effectY;
    public static int[] effectZ;
    public static boolean effectVisible;
    /** Focus point sprite for camera scrolling */
    public static Sprite focusUnit;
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
    private static int routeTimer;
    static int[][] goalParams;
    static int[][] goalResults;
    static int[] goalStates;
    static short goalCount;
    public static int[] tileRect;
    public static int chosenItem;
    public static int bestScore;
    // Per slot: type, position, tick counter, animation and type-specific values.
    public static int[][] slots;
    // Per slot: extra values whose meaning depends on the slot type.
    public static int[][] slotData;
    public static int slotCount;
    public static int slotCapacity;
    public static int drawLayer;
    static final int digitOffset;
    static final int letterOffset;
    static final int glyphsPerStyle;
    static final int hashIndex;
    static final int caretIndex;
    static final int colorEmpty;
    static final int colorFull;
    static int textColor;
    static short[] glyphBuffer;
    static int lineWidth;
    public static byte[][] cacheBytes;
    static int pendingOverlay;
    static int[] scrollTarget;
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
    public static int hintId;
    public static boolean dimmed;
    public static boolean flashOn;
    public static boolean bonusActive;
    public static int animStep;
    public static int[] flashColors;
    private static int bonusIndex;
    static int statsX;
    static int statsY;
    public static int gridSize;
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
    private static final String[] musicFiles;
    private static int countdown;
    public static boolean musicPlaying;
    public static int introPage;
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
    public static int repeatKey;
    public static boolean repeatActive;
    /**
     * Passed to Assets.hsvToRgb by drawFps. Its first entry advances each frame and the RGB result
     * lands in keyMasks.
     */
    public static int[] keyCodes;
    public static int[] keyMasks;
    public static long lastFrameTime;
    public static long frameDelta;
    public static int fps;
    public static int fpsFrames;
    public static int fpsTimer;
    /**
     * Per intro step: [0], [1] are the point the camera centres on; [2], [3] are dialog lines for
     * the top and bottom bars (negative for none); [4], [5] are the bar heights.
     */
    public static final int[][] buttonRects;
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
    static int pendingMenu;
    static final String[] midiNames;
    static final int[] midiBase;
    private static byte[][] saveBytes;
    public static boolean saveRequested;
    public static int saveSlot;
    public static byte[] saveData;

    static {
        int[] pair = {0, 0};
        slotTimers = new int[2];
        collisionRects = new int[]{1, 1};
        progress = 1;
        levelTimes = new int[]{172, 2};
        levelScores = new int[2];
        flags2 = new boolean[2];
        flagsB = new boolean[2];
        menuTextIds = new int[]{17, 6, 7, 18, 11, 10};
        healthBars = new int[]{3, 3, 3};
        scrollOffset = 0;
        scrollSpeed = 0;
        spriteImages = new Image[34][];
        iconSheets = new Image[2][];
        anims = new Anim[34];
        // Index 10 holds sin 90 = 256.
        sinTable = new int[]{0, 40, 79, 116, 150, 181, 207, 228, 243, 253, 256};
        cameraY = 0;
        cameraTargetX = 0;
        hitBoxes = new byte[][]{{0, -16, 1, 3, -1, 0, 0, 0, 0, 0, 0, 1, 0, 16, 1, 3, 1, 0},
                {0, -16, 1, 4, -2, 0, 0, -5, 0, 1, -1, 0, 0, 10, 1, 2, 0, 1},
                {0, -10, 1, 2, -1, 0, 0, 5, 0, 1, 0, 1, 0, 16, 1, 4, 1, 0},
                {0, -10, 1, 2, 0, 1, 0, 5, 0, 1, 1, 0, 0, 16, 1, 4, 2, 0},
                {0, -16, 1, 4, -1, 0, 0, -5, 0, 1, 0, 1, 0, 10, 1, 2, 1, 0}};
        enemyTypes = new int[]{3, 4, 58, 6, 8, 7, 5, 9, 10};
        stageNumber = 0;
        lastStage = 0;
        exitFlag2 = false;
        menuTimer = 0;
        buttonIds = new int[]{1, 2};
        buttonIdsB = new int[]{13, 14, 15};
        buttonIdsC = new int[]{20, 21, 78};
        cloudOffsets = null;
        bonusMode = true;
        // Rows are 22 pixels apart, from y = 176 for the first row up to 66 for the sixth.
        levelSizes2 = new int[]{176, 154, 132, 110, 88, 66};
        difficulty = 1;
        lastMenu = -1;
        lastState = -1;
        messageTimer = 0;
        viewX = 0;
        viewY = 0;
        subX = 0;
        subY = 0;
        bufferImage = null;
        actorsB = new Sprite[120];
        cullRect = new int[4];
        cullMargin = 24;
        effectX = new int[4];
        effectY = new int[4];
        effectZ = new int[4];
        effectVisible = true;
        focusUnit = null;
        mapReady = false;
        bgAnim = null;
        fgAnim = null;
        clipRect = new int[4];
        bboxTmp = new int[4];
        tileRect = new int[4];
        chosenItem = 0;
        slots = null;
        slotData = null;
        slotCount = 0;
        slotCapacity = 0;
        drawLayer = -1;
        digitOffset = glyphIndex('0');
        letterOffset = glyphIndex('A');
        // charsetSize must equal the length of this string, so that glyph indices for the second
        // set start right after the first.
        glyphsPerStyle = "~ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789\u00a1\u00bf\u00c0\u00c1\u00c2\u00c3\u00c4\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00df%!\\'\"(),.:;?@_`|/-+* $#^"
                .length();
        glyphIndex('$');
        hashIndex = glyphIndex('#');
        caretIndex = glyphIndex('^');
        // The glyph index in the second character set, offset by one whole set of charsetSize
        // glyphs. hashGlyph below works the same way.
        colorEmpty = 1 * glyphsPerStyle + caretIndex;
        colorFull = 1 * glyphsPerStyle + hashIndex;
        glyphBuffer = new short[50];
        lineWidth = 0;
        cacheBytes = null;
        bounceVector = new int[]{0, -32, 0};
        GROUPS = new int[][]{{4, 8, 64, 4096, 2048}, {32768, 65536}, {32, 16384}};
        cmdTable = new int[][]{{10, 59, 8, 16, 3, 0, 1, 0, 1, 63, -1, 0}, {4, 64, 5, 0, 1, 0, -1, 0},
                {1, 73, 8, 8, 1, 74, 2, 2, 6, 0, -1, 0}, {1, 68, 2, 2, 7, 0, -1, 0},
                {1, 68, 2, 2, 9, 0, 1, 69, 2, 2, 7, 0, -1, 0}, {11, 71, -1, 0}};
        creditCount = 0;
        creditTimer = 0;
        creditLimit = 0;
        creditStep = 0;
        creditsOn = true;
        actionStarted = false;
        creditsData = null;
        continueMenu = false;
        exitFlag = false;
        muteFlag = false;
        hintId = 0;
        dimmed = false;
        flashOn = false;
        bonusActive = false;
        animStep = 0;
        flashColors = null;
        gridSize = 13;
        // Byte length of one score record. With statsRows = 13: 9 + 52 + 13 + 52 + 1 + 13 + 1 =
        // 141.
        recordSize = 9 + gridSize * 4 + gridSize + gridSize * 4 + 1 + gridSize + 1;
        images = null;
        musicFiles = new String[]{"/a1.png", "/a2.png", "/a3.png", "/a4.png", "/a5.png"};
        countdown = 0;
        musicPlaying = false;
        musicTable = new int[][]{{4, 256, 4, 256}, {2, 8, 128, 512}, {2, 8, 32, 128}, {8, 512, 512, 2}, {64, 2, 2, 8},
                {256, 128, 16, 8}, {2, 4, 16, 32}};
        introDone2 = false;
        outroDone = false;
        hasSave2 = false;
        hasOptions = false;
        hasScores = false;
        hasHelp = false;
        hasCredits = false;
        keyBuffer = new int[4];
        keyCodes = new int[]{0, 65535, 32768};
        keyMasks = new int[]{0, 0, 0};
        buttonRects = new int[][]{{62, 460, 97, 98, 40, 40}, {65, 540, 99, 100, 40, 40}, {100, 880, 101, 102, 40, 40},
                {65, 760, 103, 104, 40, 40}, {216, 780, 105, 106, 40, 40}, {0, 0, 107, -1, 88, 88},
                {42, 51, 115, 116, 40, 40}, {42, 51, 117, 118, 40, 40}};
        midiNames = new String[]{"/l.mid", "/b.mid", "/f.mid", "/t.mid", "/a.mid", "/i.mid"};
        midiBase = new int[]{8, 9, 10, 11, 12, 13};
    }

    /**
     * Sprites 0 and 1 start on animation 2 and sprite 2 on animation 6. Random is seeded from the
     * clock, so runs differ.
     */
    public GameCanvas() {
        instance = this;
        ((Canvas) (this)).setFullScreenMode(true);
        panels[0] = new Sprite();
        panels[0].spriteId = 1;
        panels[0].setAnimation(2);
        panels[1] = new Sprite();
        panels[1].spriteId = 1;
        panels[1].setAnimation(2);
        panels[2] = new Sprite();
        panels[2].spriteId = 1;
        panels[2].setAnimation(6);
        backSprite = new Sprite();
        backSprite.spriteId = 0;
        backSprite.setAnimation(1);
        focusSprite = new Sprite();
        focusSprite.spriteId = 3;
        footerPanel = new Sprite();
        footerPanel.spriteId = 28;
        resetInputState();
        random = new Random(System.currentTimeMillis());
    }

    private static void resetFrameTime() {
        startTime = 0L;
    }

    private static void updateBoard() {
        player.update();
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
        player.action = 0;
        player.reset();
        player.counter = 0;
        GameState state1 = player;
        GameState state2 = player;
        // state1 and state2 both refer to gameState, so all three troop counts on gameState become
        // zero.
        player.troopsLight = 0;
        state2.troopsHeavy = 0;
        state1.troopsSpecial = 0;
        for (int i = 0; i < Assets.entityCount; i++) {
            Assets.entities[i].reset();
        }
        for (int i = 0; i < effectCount; i++) {
            effects[i].reset();
        }
        elapsedMillis = endTime;
        clearSlots();
        initSlots(30);
        player.controllable = false;
        player.setControllable(false, 0);
        player.command = 0;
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
        effectVisible = true;
        dirty = false;
        idleTicks = 0;
        collisionRects[0] = 1;
        collisionRects[1] = 1;
        for (int i = 0; i < 3; i++) {
            healthBars[i] = 3;
            ammoLeft[i] = 0;
            ammoRight[i] = 0;
        }
        focusSprite.setAnimation(1);
        focusSprite.currentFrame = 0;
        focusSprite.frameTimer = 0;
        focusSprite.animationDone = false;
        bonusActive = false;
        updateCullRect();
        bonusA = 0;
        bonusB = 0;
        bonusC = 0;
        bonusD = 0;
        bonusE = 0;
        routeTimer = 0;
        pendingMenu = -1;
    }

    /**
     * Clears what the last try of the level left behind, for a restart that does not reload it:
     * the troops' spawn point, the finished target and the screen shake.
     */
    private static void clearLevelData() {
        blockX = null;
        targetFinished = false;
        Assets.shakeTimer = 0;
    }

    /**
     * Each axis eases its velocity toward the remaining distance. The board is halted only on
     * exact arrival; until then it keeps animation 255. Callers test arrival by comparing
     * positions after this call.
     */
    private static void moveBoardTo(int[] pos) {
        player.velocity[0] = easeStep(pos[0] - player.position[0], player.velocity[0]);
        player.velocity[1] = easeStep(pos[1] - player.position[1], player.velocity[1]);
        if (player.position[0] == pos[0] && player.position[1] == pos[1]) {
            player.halt();
            return;
        }
        player.setAnimation(255);
    }

    private void updateAndRender() {
        updateCamera(player);
        updateSlots();
        tickWorld();
    }

    public final void run() {
        try {
            if (!running) {
                if (!hidden) {
                    syncMenuCache();
                    switch (screenState) {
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
                                animating = true;
                            }
                            break;

                        // While the banner animation plays, the board is held still and levelIntro
                        // is set. When it finishes, elapsedTime is zeroed and play moves to screen
                        // 2. The world is still updated on that frame.
                        case 15: // '\017'
                            if (resumeGame(false)) {
                                break;
                            }
                            paused = true;
                            player.halt();
                            updateBoard();
                            if (focusSprite.animationDone) {
                                abortLevel = false;
                                paused = false;
                                resetFrameTime();
                                setScreen(2);
                            }
                            updateAndRender();
                            break;

                        case 26: // '\032'
                            if (resumeGame(false)) {
                                break;
                            }
                            player.controllable = false;
                            player.setControllable(false, 0);
                            updateBoard();
                            moveBoardTo(scrollTarget);
                            // Arrival is exact equality, matching the halt condition in
                            // moveBoardTo.
                            if (player.position[0] == scrollTarget[0] && player.position[1] == scrollTarget[1]) {
                                setScreen(25);
                                openMenu(pendingOverlay);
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
                            if (countdown >= 100) {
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
                            initResources();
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
                if (screenState == 2 && lastScreen == 2 && !hidden) {
                    long delta = frameDelta;
                    // Each frame adds at least 50 ms even when it finished sooner: a 30 ms frame
                    // adds 50, an 80 ms frame adds 80. The same rule applies to timeLeft below.
                    startTime += delta <= 50L ? 50L : delta;
                    if ((mapFlags & 2) != 0) {
                        elapsedMillis -= delta <= 50L ? 50L : delta;
                        // Both tests together reduce to timeLeft <= -1000, so after the clock
                        // reaches zero there is one more second before a light troop is lost.
                        // Resetting timeLeft to 0 restarts that second, so one troop is lost per
                        // second of overtime (20 frames at the 50 ms minimum step). The screen
                        // changes to 7 when the last one goes.
                        if (elapsedMillis <= 0L && elapsedMillis <= -1000L) {
                            player.troopsLight--;
                            if (player.troopsLight <= 0) {
                                setScreen(7);
                                setLastKey(96);
                            } else {
                                elapsedMillis = 0L;
                                setSlotState(1);
                            }
                        }
                    }
                }
                resumeMusic();
                lastScreen = screenState;
                // inputDelay counts frames, not milliseconds.
                if (frameCounter > 0) {
                    frameCounter--;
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
        if (stageNumber == 13) {
            return true;
        }
        return false;
    }

    private static void handleLevelTick() {
        // The bounds passed to addTroop come from the target's position, shifted by -512 on axis
        // 0, -76 on axis 1 and +76 on axis 2.
        int bounds[] = copyVector(hero.position);
        bounds[0] -= 512;
        bounds[1] -= 76;
        bounds[2] += 76;
        // Deployment and the end-of-level checks only start once the board sits exactly on
        // boardTarget. moveBoardTo must therefore land on the exact coordinates, not near them.
        if (player.position[0] == boardTarget[0] && player.position[1] == boardTarget[1]) {
            player.setHeading(0, 45);
            // Level flag bit 0, or an open overlay, ends the level. Each branch waits for
            // gameState.animationDone before changing screen: to 28 with the selection reset when
            // the overlay is open, otherwise to 12.
            if ((mapFlags & 1) != 0 || isOverlayOpen()) {
                if (currentMusic != 8) {
                    currentMusic = -1;
                }
                if (isOverlayOpen()) {
                    if (currentMusic != 8) {
                        playSound(8);
                    }
                    if (player.animationDone) {
                        setScreen(28);
                        hudTick = 0;
                        return;
                    }
                } else {
                    int is[];
                    setFollowOffset(is = new int[2]);
                    if (currentMusic != 8) {
                        playSound(8);
                    }
                    if (player.animationDone) {
                        setScreen(12);
                    }
                }
                return;
            }
            // spawnPoint is created once, at the board's position raised by 256 on axis 2. It
            // stays the same until something clears it back to null.
            if (blockX == null) {
                blockX = new int[3];
                blockX[0] = player.position[0];
                blockX[1] = player.position[1];
                blockX[2] = player.position[2] + 256;
                fadeLevel = 4;
            }
            if (dirty) {
                if (player.troopsLight == 0 && player.troopsHeavy == 0 && player.troopsSpecial == 0 && hero.animation == 0) {
                    hero.setAnimation(2);
                    spawnEntity(hero.position, 31, 2);
                }
                // The snapshot is taken only while all three saved counts are zero, which is the
                // first deploying frame that has troops. abortLevel restores the counts from it.
                if (ammoLeft[0] == 0 && ammoLeft[1] == 0 && ammoLeft[2] == 0) {
                    playSound(8);
                    ammoLeft[0] = player.troopsLight;
                    ammoLeft[1] = player.troopsHeavy;
                    ammoLeft[2] = player.troopsSpecial;
                    ammoRight[0] = player.troopsLight;
                    ammoRight[1] = player.troopsHeavy;
                    ammoRight[2] = player.troopsSpecial;
                }
                // Release order is fixed: every light troop goes out before any heavy one, and
                // every heavy one before any special one. Each uses its own addTroop arguments and
                // slot state.
                if (idleTicks == 0) {
                    if (player.troopsLight > 0) {
                        addTroop(blockX, bounds, 2, 0, 0, false);
                        setSlotState(1);
                        player.troopsLight--;
                        if (player.troopsLight < 0) {
                            player.troopsLight = 0;
                        }
                    } else if (player.troopsHeavy > 0) {
                        addTroop(blockX, bounds, 2, 1, 0, false);
                        setSlotState(2);
                        player.troopsHeavy--;
                        if (player.troopsHeavy < 0) {
                            player.troopsHeavy = 0;
                        }
                    } else if (player.troopsSpecial > 0) {
                        addTroop(blockX, bounds, 7, 0, 0, false);
                        setSlotState(3);
                        player.troopsSpecial--;
                        if (player.troopsSpecial < 0) {
                            player.troopsSpecial = 0;
                        }
                    }
                }
                // Modulo 1 always gives 0, so the spawn branch below runs on every frame while
                // deploying and releases one troop per frame.
                idleTicks = (idleTicks + 1) % 1;
            }
        }
        // Once every troop is out and none remain, the target switches to animation 2. The checks
        // for animations 0, 2 and 3 stop this from firing again after it has started or finished.
        if (ammoRight[0] <= 0 && ammoRight[1] <= 0 && ammoRight[2] <= 0 && player.troopsLight <= 0 && player.troopsHeavy <= 0 && player.troopsSpecial <= 0 && hero.animation != 3 && hero.animation != 0 && hero.animation != 2) {
            hero.setAnimation(2);
            spawnEntity(hero.position, 31, 2);
        }
        // Animation 3 running to its end marks the target as finished.
        if (hero != null && hero.animationDone && hero.animation == 3) {
            targetFinished = true;
        }
        // On abort the troop counts are restored from the snapshot taken at the start of
        // deployment, and play returns to screen 12.
        if (abortLevel) {
            stopPlayer(8);
            player.troopsLight = ammoLeft[0];
            player.troopsHeavy = ammoLeft[1];
            player.troopsSpecial = ammoLeft[2];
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
    static int[] layoutSizes;
    // Bitmasks of the anims needed outside the stages
    static int[] cellBuf = new int[2];
    public static boolean gameOver;
    public static Image logoImage = null;
    public static Image[] bannerImages = null;
    static int[] endPos = new int[3];
    public static int[] levelScores;
    public static boolean hasMessage;
    public static int currentLevel;
    /* ----- 动画加载和操作 ----- */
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
    public static int blinkCounter;
    public static int loadProgress;
    /**
     * Current number of visible items
     */
    public static int actorCount;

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
            drawImage(g, logoImage, 66, 73, 3);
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
                if (bonusMode)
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
                    paintSplash(g);
                }
                loadProgress = 5;
            }
            paintProgressBottom(g);
            drawStatusIcon(g, stageNumber);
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
            focusSprite.x = scrollX + 66;
            focusSprite.y = scrollY + 88;
            if (!isOverlayOpen())
            {
                focusSprite.draw(g);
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
            drawMenu(g);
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
                drawAnimFrame(g, 1, 42, -26 + y, 10);
                break;
            case 1:
                drawWrappedText(g, "x " + ((player.troopsHeavy >= 0) ? player.troopsHeavy : 0), 0, 71, 30 + yPos, 4, 1, 20, false, 0, 1);
                anims[2].setPalette(1);
                drawAnimFrame(g, 1, 73, -26 + y, 10);
                break;
            case 2:
                drawWrappedText(g, "x " + ((player.troopsSpecial >= 0) ? player.troopsSpecial : 0), 0, 101, 30 + yPos, 4, 1, 20, false, 0, 1);
                anims[2].setPalette(2);
                drawAnimFrame(g, 1, 102, -26 + y, 10);
                break;
        }
    }

    private static void drawActorTag(Graphics g, int type, int count, int x, int y) {
        String text = "* " + count;
        anims[2].setPalette(0);
        drawAnimFrame(g, 1, x, y, panels[type].currentFrame);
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
        in.readFully(animFrameData[idx]);
        offset = 4 + rectCount * 4;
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
            in.readFully(animPartData[idx][i]);
            offset += subC * 4;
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
            in.readFully(animCellData[idx][i]);
            offset += 2 * cellLen;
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
        int[] pos = Sprite.project(worldPos);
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
                anims[animLevelIds[af]].drawFrame(g, (index >> 2), drawX, drawY, trans, 20);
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

	public static int cameraX;
	public static int cameraY;
	public static GameState player;
	public static int levelIndex;
	public static int cameraX2;
	public static int cameraY2;
	public static int coins;
	public static boolean inputLocked2;
	public static boolean paused = false;
	public static boolean soundOn;
	public static boolean fadeOut;
	public static int fadeLevel2;
	public static int frame;
	public static int coinsA;
	public static int levelId;
	public static int fadeTimer = 0;
	public static boolean inputLocked;
	public static boolean introDone;
	public static final int[] noOffset = { 0, 0, 0 };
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
	public static int[][] collisionGrid;
	public static int[][][] cellData;
	public static int cellIndex;
	public static int cellOffset;
	public static Sprite[] actorsA;
	public static int actorCountA;
	static short chunkIndex;
	static int currentSfx;
	public static boolean hasPendingAction;
	public static int lastAction;

	private static void loadLevel(int level) {
		try {
			// Two levels share one file. Levels 1 and 2 read lvp0.bin components 0 and 1, and
			// level 5 reads lvp2.bin component 0.
			String fileName = "/lvp" + ((level - 1) / 2) + ".bin";
			int componentIndex = (level - 1) % 2;
			if (level == gridSize)
			{
				componentIndex = 0;
				fileName = "/lvp6.bin";
			}
			
			openResource(new DataInputStream(fileName.getClass().getResourceAsStream(fileName)));
			readResourceIndex();
			// Jumps from the end of the index to the start of the chosen component.
			skipResource(chunkOffsets[componentIndex] - baseOffset);
			readIntResource();
			if (readShortResource() != 154) {
				// The first requestExit call only sets running, so loading carries on after a bad
				// 154 check.
				instance.requestExit();
			}
			levelId = readShortResource();
			chunkIndex = readShortResource();
			offsetX = readShortResource();
			offsetY = readShortResource();
			mapFlags = readShortResource();
			// The stored value is in seconds, so 90 becomes 90000 ms.
			elapsedMillis = endTime = readShortResource() * 1000;

			// Skips a length-prefixed block. The next read is the first table used by loadTables.
			skipResource(readIntResource());
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void loadTables() {
		try {
			mapGrid = new int[readShortResource()][5];
			for (int i = 0; i < mapGrid.length; i++) {
				for (int j = 0; j < 5; j++) {
					mapGrid[i][j] = readIntResource();
				}
			}
			colors = new int[readIntResource()];
			for (int i = 0; i < colors.length; i++) {
				colors[i] = readIntResource();
			}
			colWidths = new int[readIntResource()];
			colHeights = new int[colWidths.length];
			blockIds = new int[colWidths.length];
			blockGrid = new int[colWidths.length][3];
			colData = new short[colWidths.length][];
			for (int i = 0; i < colWidths.length; i++) {
				blockIds[i] = readIntResource();
				blockGrid[i][0] = readIntResource();
				blockGrid[i][1] = readIntResource();
				blockGrid[i][2] = readIntResource();
				colWidths[i] = readIntResource();
				colHeights[i] = readIntResource();
				colData[i] = new short[readIntResource()];
				for (int j = 0; j < colData[i].length; j++) {
					colData[i][j] = readShortResource();
				}
			}
			byte animTemplateCount;
			// Counts are signed bytes. A stored count of 128 or more reads as negative and, like
			// 0, leaves the table unallocated with its previous contents.
			if ((animTemplateCount = readByteResource()) > 0) {
				animFrames2 = new int[animTemplateCount][][];
				edgeIndex = new int[animTemplateCount][];
				int[] rawSizes = new int[animTemplateCount];
				for (int i = 0; i < rawSizes.length; i++) {
					rawSizes[i] = readIntResource();
				}
				for (int i = 0; i < animTemplateCount; i++) {
					byte[] rawData = new byte[rawSizes[i]];
					readResourceBytes(rawData);
					edgeIndex[i] = new int[3];
					edgeIndex[i][0] = rawData[0];
					edgeIndex[i][1] = rawData[1];
					edgeIndex[i][2] = rawData[2];
					// Each edge-group blob is a 5-byte header followed by 20-byte records of five
					// big-endian ints. Bytes 0..2 go to edgeIndex and bytes 3..4 give the record
					// count.
					int numEdges = ((rawData[3] & 0xFF) << 8) + (rawData[4] & 0xFF);
					animFrames2[i] = new int[numEdges][5];
					for (int j = 0; j < numEdges; j++) {
						for (int k = 0; k < 5; k++) {
							// Record j starts at byte 5 + 20*j. For example, record 2, int 3 is
							// read at 5 + 40 + 12 = 57.
							animFrames2[i][j][k] = readIntAt(rawData, 5 + (j * 20) + k * 4);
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
			actorCountA = readShortResource();
			if (actorCountA > 0) {
				actorsA = new Sprite[actorCountA];
				int[] actorSizes = new int[actorCountA];
				for (int i = 0; i < actorCountA; i++) {
					actorSizes[i] = readIntResource();
				}
				byte[] rawData = null;
				for (int i = 0; i < actorCountA; i++) {
					rawData = new byte[actorSizes[i]];
					readResourceBytes(rawData);
					actorsA[i] = new Sprite();
					actorsA[i].blockIndex = rawData[0] & 0xFF;
					// Bytes 0..3 are used as backgroundId, cellX, cellY and vertex index, so the
					// actor starts on a cell corner or centre. Byte 4 then raises z in steps of
					// 64.
					int[] pos = buildVertex(rawData[0] & 0xFF, rawData[1] & 0xFF, rawData[2] & 0xFF, rawData[3] & 0xFF);
					pos[2] += (rawData[4] & 0xFF) * 64;
					for (int j = 0; j < 3; j++) {
						actorsA[i].position[j] = pos[j];
					}
					actorsA[i].initPosition();
					actorsA[i].angles[0] = rawData[5];
					actorsA[i].angles[1] = rawData[6];
					actorsA[i].angles[2] = rawData[7];
					actorsA[i].type = (rawData[8]);
					actorsA[i].initialState = (actorsA[i].state = (rawData[9]));
					actorsA[i].variant = (rawData[10]);
					int itemCount;
					if ((itemCount = rawData[11] & 0xFF) > 0) {
						actorsA[i].extraData = new byte[itemCount];
						System.arraycopy(rawData, 12, actorsA[i].extraData, 0, itemCount);
					}
					if (actorsA[i].type < 100) {
						actorsA[i].initBehavior();
					}

					actorsA[i].extent = actorsA[i].computeExtent();

					actorsA[i].zone = lookupIndex(actorsA[i].position);
				}
				// Sorting runs only after every actor has its position and zone set.
				sortObjects();
			}

			effectCount = readByteResource();
			
			if (effectCount > 0) {
				effects = new Actor[effectCount];
				for (int i = 0; i < effectCount; i++) {
					effects[i] = new Actor();
					int team = readByteResource() & 0xFF;
					// Byte * 256 / 4 equals byte * 64, so a stored 10 places the effect at 640.
					int fx = ((readByteResource() & 0xFF) * 256) / 4;
					int fy = ((readByteResource() & 0xFF) * 256) / 4;
					int dangerRange = readByteResource() & 0xFF;
					int patrolRange = readByteResource() & 0xFF;
					int attackRange = readByteResource() & 0xFF;
					int maxHealth2 = readIntResource(); 
					boolean dir = readByteResource() > 0;
					effects[i].configure(fx, fy, dangerRange, patrolRange, team, attackRange, maxHealth2, dir);
					int type = readByteResource() & 0xFF;
					effects[i].angles[0] = readByteResource();
					effects[i].angles[1] = readByteResource();
					effects[i].angles[2] = readByteResource();
					int tact = readByteResource() & 0xFF;
					int state = readByteResource() & 0xFF;
					// This byte is read only to keep the stream aligned, and its value is
					// discarded.
					readByteResource();
					int itemCount;
					if ((itemCount = readByteResource() & 0xFF) > 0) {
						effects[i].extraData = new byte[itemCount];
						readResourceBytes(effects[i].extraData);
					}
					effects[i].blockIndex = type;
					effects[i].type = tact;

					effects[i].initialState = (effects[i].state = (state));
					effects[i].initPosition();
					effects[i].initBehavior();

					effects[i].extent = effects[i].computeExtent();
					effects[i].zone = lookupIndex(effects[i].position);
					if ((effects[i].type == 8) || (effects[i].type == 19)) {
						effects[i].specialKind = true;
					} else {
						effects[i].specialKind = false;
					}
				}
			}
			byte cellCount;
			if ((cellCount = readByteResource()) > 0) {
				int[] cellSizes = new int[cellCount];
				cellData = new int[cellCount][][];
				for (int i = 0; i < cellCount; i++) {
					cellSizes[i] = readIntResource();
				}
				for (int i = 0; i < cellCount; i++) {
					byte[] rawData = new byte[cellSizes[i]];
					readResourceBytes(rawData);
					byte cellType = rawData[0];
					// A cell blob is: byte 0 = n, then n signed byte triples, then n signed 16-bit
					// big-endian values. For n = 2 the triples sit at bytes 1..6 and the shorts at
					// 7..10.
					cellData[i] = new int[cellType][4];
					for (int j = 0; j < cellType; j++) {
						cellData[i][j][0] = rawData[1 + j * 3];
						cellData[i][j][1] = rawData[2 + j * 3];
						cellData[i][j][2] = rawData[3 + j * 3];
					}
					int k = cellType * 3 + 1;
					for (int j = 0; j < cellType; j++) {
						// Only the low byte is masked, so the high byte keeps its sign and the
						// result lies in -32768..32767.
						cellData[i][j][3] = ((rawData[k + 2 * j] << 8) + (rawData[k + 2 * j + 1] & 0xFF));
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
		int dist1 = squaredDistance(pos, animFrames2[groupId][edgeId]);
		int dist2 = squaredDistance(pos, animFrames2[groupId][edgeId + 1]);
		int length = squaredDistance(animFrames2[groupId][edgeId], animFrames2[groupId][edgeId + 1]);
		// True when pos is no farther, squared, from either endpoint than the edge's own squared
		// length.
		return Math.max(dist1, dist2) <= length;
	}

	public static int[] edgeDirection(int groupId, int edgeId) {
		int[] direction = subtractVectors(animFrames2[groupId][edgeId + 1], animFrames2[groupId][edgeId]);
		int[] normalizedDirection = direction;
		// Normalizes in place. This is safe to return because direction is a fresh array from
		// subtractVectors.
		normalize3(normalizedDirection);
		return normalizedDirection;
	}

	public static int getEdgeA(int groupId, int edgeId) {
		return animFrames2[groupId][edgeId][3];
	}

	public static int getEdgeB(int groupId, int edgeId) {
		return animFrames2[groupId][edgeId][4];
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

	public static int[] getColor(int backgroundId, int tileIndex) {
		if (backgroundId == 0xFF) {
			return new int[3];
		}
		// Here the cellData triple is used as backgroundId, cellX, cellY. With zero fractions this
		// always picks triangle 0.
		return interpolateColor(cellData[backgroundId][tileIndex][0], cellData[backgroundId][tileIndex][1],
				cellData[backgroundId][tileIndex][2], 0, 0);
	}

	public static int[] sampleColor(int backgroundId, int x, int y) {
		int highX = getHighByte(x - blockGrid[backgroundId][0]);
		int highY = getHighByte(y - blockGrid[backgroundId][1]);
		int lowX = getLowByte(x);
		int lowY = getLowByte(y);
		return interpolateColor(backgroundId, highX, highY, lowX, lowY);
	}

	private static int[] interpolateColor(int backgroundId, int cellX, int cellY, int lowX, int lowY) {
		int index;
		// Splits the cell along both diagonals into four triangles that meet at the centre vertex
		// 4. Index 0 is the low-y side, 1 the high-x side, 2 the high-y side and 3 the low-x side.
		if (lowY > lowX) {
			if (lowY > 256 - lowX) {
				index = 2;
			} else {
				index = 3;
			}
		} else if (lowY > 256 - lowX) {
			index = 1;
		} else {
			index = 0;
		}
		int[] v0 = buildVertex(backgroundId, cellX, cellY, index);
		int[] v1 = buildVertex(backgroundId, cellX, cellY, (index + 1) % 4);
		int[] v2 = buildVertex(backgroundId, cellX, cellY, 4);
		// The cross product of two triangle edges, scaled to length 256, is the triangle's facing
		// direction.
		int[] normal = crossProduct(subtractVectors(v0, v2), subtractVectors(v1, v2));
		normalize3(normal);
		return normal;
	}

	public static int interpolateHeight(int backgroundId, int x, int y) {
		int index = toCellIndex(backgroundId, x, y);
		int lowX = getLowByte(x);
		int lowY = getLowByte(y);
		int centerHeight = lookupCellColor(backgroundId, index, 4);
		// Uses the same four-triangle split as interpolateColor. Height goes linearly along the
		// outer edge, then shifts toward the centre height by the distance into the cell. For
		// example, h1 = 0, h2 = 256, lowX = 128, lowY = 0 gives 128.
		if (lowY <= lowX) {
			if (lowY <= 256 - lowX) {
				int height1 = lookupCellColor(backgroundId, index, 0);
				int height2 = lookupCellColor(backgroundId, index, 1);
				return (height1 + ((height2 - height1) * lowX >> 8))
						+ ((centerHeight - (height1 + height2) / 2) * lowY >> 8);
			}
			int height1 = lookupCellColor(backgroundId, index, 1);
			int height2 = lookupCellColor(backgroundId, index, 2);
			return (height1 + ((height2 - height1) * lowY >> 8))
					+ (((height1 + height2) / 2 - centerHeight) * (lowX - 256) >> 8);
		}
		if (lowY <= 256 - lowX) {
			int height1 = lookupCellColor(backgroundId, index, 0);
			int height2 = lookupCellColor(backgroundId, index, 3);
			return (height1 + ((height2 - height1) * lowY >> 8))
					+ ((centerHeight - (height1 + height2) / 2) * lowX >> 8);
		}
		int height1 = lookupCellColor(backgroundId, index, 3);
		int height2 = lookupCellColor(backgroundId, index, 2);
		return (height1 + ((height2 - height1) * lowX >> 8))
				+ (((height1 + height2) / 2 - centerHeight) * (lowY - 256) >> 8);
	}

	public static int getTileType(int backgroundId, int x, int y) {
		int index = toCellIndex(backgroundId, x, y);
		return (getCellCategory(backgroundId, index));
	}

	public static boolean isSolidAt(int backgroundId, int x, int y) {
		int index = toCellIndex(backgroundId, x, y);
		return isCellSet(backgroundId, index);
	}

	public static int getEdgeMeta(int groupId, int edgeId) {
		return edgeIndex[groupId][edgeId];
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

	public static int[] buildVertex(int backgroundId, int cellX, int cellY, int vertexIndex) {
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
		vert[0] = vert[0] + blockGrid[backgroundId][0];
		vert[1] = vert[1] + blockGrid[backgroundId][1];
		// Cells are stored row-major, colWidths wide. This call also overwrites the static
		// cellIndex and cellOffset.
		vert[2] = lookupCellColor(backgroundId, cellY * colWidths[backgroundId] + cellX, vertexIndex);
		return vert;
	}

	private static int getTileValue(int backgroundId, int index) {
		return colors[colData[backgroundId][index]];
	}

	// Low 6 bits select the height template, bits 14..21 hold the base height.
	private static int lookupCellColor(int backgroundId, int index, int vertexIndex) {
		cellIndex = getTileValue(backgroundId, index) & 63;
		// Bits 14..21 shifted down by 8 give the base height times 64. A field value of 3 adds
		// 192.
		cellOffset = (getTileValue(backgroundId, index) & 4177920) >> 8;
		return mapGrid[cellIndex][vertexIndex] + cellOffset + blockGrid[backgroundId][2];
	}

	private static int toCellIndex(int backgroundId, int x, int y) {
		int localX = x - blockGrid[backgroundId][0];
		int localY = y - blockGrid[backgroundId][1];
		int cellX = getHighByte(localX);
		int cellY = getHighByte(localY);
		// x and y must lie inside the block's area. Otherwise the index falls into another row or
		// outside colData.
		return cellY * colWidths[backgroundId] + cellX;
	}

	public static int getCellValue(int backgroundId, int x, int y) {
		int index = toCellIndex(backgroundId, x, y);
		return getCellHeight(backgroundId, index);
	}

	public static int getSubCellIndex(int backgroundId, int x, int y) {
		int index = toCellIndex(backgroundId, x, y);
		return getCellGroup(backgroundId, index);
	}

	private static int getCellHeight(int backgroundId, int index) {
		// Bits 10..13, range 0..15.
		return (getTileValue(backgroundId, index) & 15360) >> 10;
	}

	private static int getCellGroup(int backgroundId, int index) {
		// Bits 22..27, range 0..63.
		return (getTileValue(backgroundId, index) & 264241152) >> 22;
	}

	private static int getCellCategory(int backgroundId, int index) {
		// Bits 6..9, range 0..15.
		return (getTileValue(backgroundId, index) & 960) >> 6;
	}

	private static boolean isCellSet(int backgroundId, int index) {
		// Bit 29 of the tile value.
		if (((getTileValue(backgroundId, index) & 536870912) >> 29) > 0) {
			return true;
		}
		return false;
	}

	public static boolean isCellBlocked(int backgroundId, int x, int y) {
		int index = toCellIndex(backgroundId, x, y);
		// Bit 28 of the tile value.
		if ((getTileValue(backgroundId, index) & 268435456) != 0) {
			return true;
		}
		return false;
	}

	private static void updateMovement() {
		// Each mask is two key bits. For example, 4100 is the '2' key flag 4 plus flag 4096.
		if (isKeyHeld(4100)) {
			cameraX2 = -256;
		}
		if (isKeyHeld(8448)) {
			cameraX2 = 256;
		}
		if (isKeyHeld(1040)) {
			levelIndex = -256;
		}
		if (isKeyHeld(2112)) {
			levelIndex = 256;
		}
		if (isKeyHeld(2) && fadeTimer == 0) {
			// 181 is about 256 / sqrt(2), so diagonals keep a length of about 256. Later checks
			// override earlier ones.
			levelIndex = -181;
			cameraX2 = -181;
		}
		if (isKeyHeld(8) && fadeTimer == 0) {
			levelIndex = 181;
			cameraX2 = -181;
		}
		if (isKeyHeld(128) && fadeTimer == 0) {
			levelIndex = -181;
			cameraX2 = 181;
		}
		if (isKeyHeld(512) && fadeTimer == 0) {
			levelIndex = 181;
			cameraX2 = 181;
		}
		if (isKeyHeld(262144)) {
			player.bossPhase = 30;
		}
	}

	public static void startRepeat(int ms) {
		fadeOut = true;
		frame = ms;
		coinsA = 0;
	}

	public static boolean isKeyHeld(int k) {
		// cameraY2 holds the bits of keys currently down.
		if ((cameraY2 & k) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Drops both the held and the released key bits.
	 */
	public static final void clearKeys() {
		cameraY2 = 0;
		coins = 0;
	}

	protected final void keyPressed(int keyCode) {
		if (inputLocked2) {
			return;
		}
		int k = mapKeyCode(keyCode);
		// In screen state 15 the '5' key flag 32 is ignored.
		if (screenState == 15 && k == 32) {
			return;
		}
		if (paused) {
			// While paused, only the two flags in mask 98304 pass through.
			k = getShiftFlags(k);
		}
		fadeLevel2 = k;
		if (fadeOut && (frame & k) != 0) {
			// While a repeat is armed, counts presses of any key in the frame mask set by
			// startRepeat.
			coinsA++;
		}
		cameraY2 |= k;
		// A new press cancels a pending release of the same key.
		coins &= ~k;
	}

	protected final void keyReleased(int keyCode) {
		if (inputLocked2) {
			return;
		}
		int k = mapKeyCode(keyCode);
		if (paused) {
			k = getShiftFlags(k);
		}
		coins |= k;
		// Clears every key released so far, not only this one.
		cameraY2 &= ~coins;
		handleCheatInput(k);
	}

	private static int getShiftFlags(int k) {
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
		// The first call only sets running. A second call ends the MIDlet.
		if (!running) {
			running = true;
		} else {
			((MIDlet) GloftTRMA.midlet).notifyDestroyed();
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
		frameCounter = 2;
		switch (screenState) {
		case 5:
		case 6:
		case 9:
		case 13:
		case 30:
			frameCounter = 1;
			break;
		}
		// These play states resume only when no message is showing.
		if ((screenState == 2 || screenState == 25 || screenState == 25 || screenState == 26) && !hasMessage) {
			resumeGame(true);
		}
		hidden = false;
		if (screenState == 7) {
			cursor = 0;
		}
		if (screenState != 7 && screenState != 30 && hasPendingAction) {
			// A stored action of 8 or more is replayed once on return and then cleared.
			if (lastAction != -1 && lastAction >= 8) {
				playSound(lastAction);
				lastAction = -1;
				hasPendingAction = false;
			}
		}
		animating = true;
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
    public static int coinsB;
    public static boolean stateChanged;
    public static boolean firstRun = true;
    public static boolean bossMode;
    public static boolean active;
    public static Image backgroundImage = null;
    int cachedSelect;
    int cachedPage;
    int cachedScreen;
    public static int hudY;
    public static boolean enemyActive;
    public static boolean bossActive;
    public static boolean pauseRequested;
    public static int animPhase;
    static int blinkPhase;
    static int soundFlags;
    public static int fillPercent;
    static Anim fontRenderer;
    private static int flashSeed;
    static int bestLevel;
    static int lastLevel;
    static int[] gridCells;
    public static int[] gridY;
    static boolean musicLoaded;
    static boolean effectsOn;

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
            drawBossPhase(g);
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
                drawGridLines(g, 0);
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
            bannerImages = new Image[rimg.imageCount];
            for (int idx = 0; idx < rimg.imageCount; idx++)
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
        paused = false;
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
        paused = soundOn;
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
            soundOn = paused;
            paused = false;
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
        anims[0].setPalette(0);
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
            drawAnimPart(graphics, 3, 8, 0, (i - lineWidth / 2) - 9 - blinkPhase, j - 3, 0);
            drawAnimPart(graphics, 3, 7, 0, i + lineWidth / 2 + 7 + blinkPhase, j - 3, 0);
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
                  fontRenderer.setPalette(0);              
                  fontRenderer.drawFrame(g, color, offsetX, currentY, frameIndex, 3);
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

    public static int[] blockY;

    public static boolean needsRedraw;
    public static boolean isFirstRun = true;
    public static int frameRate = 30;

    // Nonzero: the anim keeps its own frames instead of being converted to images
    static final byte[] flags = {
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

    static int soundIndex;
    static int scoreBonus;
    static int comboBonus;
    static int bonusBase;
    static int penalty;
    static int soundLoop;
    static int soundTrack;

    public static int difficulty;
    public static boolean hasSave;
    static int loadCount;
    static int baseOffset;
    static int loadBuffer;
    static int[] chunkOffsets;
    public static String playerName;
    public static int pauseFlag;
    private static final int loadFileCount = 4;

    public static int[] gridX;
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
        drawAnimFrame(g, 1, 8, y, panels[i].currentFrame);
        // Slot 0 shows plain items at 100 each, any other slot shows bonus items at 300, the same
        // rates as computeStars.
        drawWrappedText(g, String.valueOf((i == 0) ? player.troopsLight : player.troopsSpecial), 0, 54, y+8, 8, 1, 20, false, 1, 0);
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
        if (player.troopsLight > levelId*8/10)
        {
            soundTrack = 4;
        } else if (player.troopsLight > levelId*6/10)
        {
            soundTrack = 3;
        } else if (player.troopsLight > levelId*4/10)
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
        scoreBonus = player.troopsLight*100;
        comboBonus = player.troopsSpecial*300;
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
        if (gridY[stageNumber-1] < player.troopsLight)
        {
            gridY[stageNumber-1] = player.troopsLight;
        }
        if (gridZ[stageNumber-1] < player.troopsHeavy)
        {
            gridZ[stageNumber-1] = player.troopsHeavy;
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
        initSlots(30);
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
                releaseAnimBuffers();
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

	public static final int[] COORD_CLUSTER = { 91, 91, 221 };

	// ===== FIELDS =====

	int frameTicks;

	public static int frameDelay = 8;

	public static int baseLeft;
	public static int baseTop;

	//Graphics
	public static int layoutMode;

	public static Sprite menuSprite;

	public static Sprite footerSprite;

	public static boolean dirty;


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

	private static int hintTimer;
	private static int hintIndex;

	public static int dragX;
	public static int dragY;
	public static int dragDx;
	public static int dragDy;


	/** Tile map data */
	public static  byte[] rawData;


	/** Animation frame counter (0-19) */
	public static int animFrame;

	/** Whether the player was already drawn in this frame */
	public static boolean effectActive;

	/** Camera offset from the player */
	public static int[] focusTimers;

	/** Camera follow mode */
	public static int focusX;

	/** Shake duration in cycles */
	public static int focusY;

	public static boolean focusActive;

	public static int focusDx;

	public static int focusDy;

	public static int levelType;

	private void advanceSequence() throws Exception
	{
		// Each call performs one step. Steps 10 to 30 and 50 only advance the counter.
		if (fillPercent == 0)
		{
			clearState();
			System.gc();
			// In bonus mode the menu images load at step 0 instead of step 70.
			if (bonusMode)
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
			if (!bonusMode)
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
			backSprite.setAnimation(1);
			return;
		}
		// fillPercent is never advanced past 100 here, so this block runs again on every later call.
		if (fillPercent == 100)
		{
			setScreen(6);
			applyMode(0);
			GameCanvas.bossPhase = 0;
			playSound(11);
		}
	}


	private static void nextStage()
	{
		clearState();
		// Stages run 1 to 12. Above 12, play returns to the stage after lastStage, unless an
		// overlay is open, in which case it returns to lastStage itself.
		if (stageNumber <= 12)
		{
			lastStage = stageNumber;
			stageNumber++;
		}
		else
		{
			if (!isOverlayOpen())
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
		if (stageNumber == 4 && soundFlags < 3 || stageNumber == 7 && soundFlags < 6)
		{
			stageNumber++;
		}
		resetStage();
	}

	private static void setStage(int p0)
	{
		clearState();
		// lastStage is recorded only when no overlay is open.
		if (!isOverlayOpen())
		{
			lastStage = stageNumber;
		}
		stageNumber = p0;
		resetStage();
	}

	private static void resetStage()
	{
		setScreen(10);
		cursor = 0;
		// chosenItem is zero-based, while stageNumber starts at 1.
		chosenItem = stageNumber - 1;
	}

	private static void clearState()
	{
		dirty = false;
		blockX = null;
		targetFinished = false;
		abortLevel = false;
		hero = null;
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
		openResource((DataInputStream) null);
	}

	public static int lookupIndex(int[] p0)
	{
		int v = dotVectors(p0, COORD_CLUSTER);
		int[] s = scaleVector(v, COORD_CLUSTER);
		return approxLength3(s[0], s[1], s[2]);
	}

	private static void startNewGame() throws Exception
	{
		reloadStage();
		setScreen(9);
		if (!bonusMode)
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
	private static void paintObjects(Graphics p0)
	{
		for (int i = 0; i < GameCanvas.actorCount; i++)
		{
			GameCanvas.actorsB[i].preDraw(p0);
		}
		for (int i = 0; i < GameCanvas.actorCount; i++)
		{
			if (GameCanvas.actorsB[i].type < 100 && !GameCanvas.actorsB[i].isBackground())
			{
				if (isInView(GameCanvas.actorsB[i]) || GameCanvas.actorsB[i].type == 36)
				{
					// the player is drawn before the first sprite that lies in front of it
					if (!GameCanvas.effectActive && GameCanvas.actorsB[i].zone >= 0 && GameCanvas.player.compareDepth(GameCanvas.actorsB[i]) == 1)
					{
						GameCanvas.player.draw(p0);
						GameCanvas.effectActive = true;
					}
					if (GameCanvas.actorsB[i].type == 22)
					{
						GameCanvas.actorsB[i].currentFrame = animFrame;
					}
					GameCanvas.actorsB[i].draw(p0);
				}
			}
		}
		// When no sprite lies in front of the player, the player is drawn last. The flag is
		// cleared so the next frame draws the player exactly once again.
		if (!GameCanvas.effectActive)
		{
			GameCanvas.player.draw(p0);
		}
		GameCanvas.effectActive = false;
		// animFrame cycles through 0 to 19 and drives sprites of type 22.
		GameCanvas.animFrame = ((GameCanvas.animFrame + 1) % 20);
		Assets.endPaint();
	}

	private static void tickObjects()
	{
		// Assets update after actors and before effects.
		for (int i = 0; i < GameCanvas.actorCount; i++)
		{
			if (!GameCanvas.actorsB[i].removed)
			{
				GameCanvas.actorsB[i].update();
			}
		}
		Assets.update();
		for (int i = 0; i < GameCanvas.effectCount; i++)
		{
			if (!GameCanvas.effects[i].removed)
			{
				GameCanvas.effects[i].update();
			}
		}
	}

	/**
	 * Sprites that compare as -1 against the pivot end up after it, and those comparing as 1 end
	 * up before it. Equal ones may land on either side. Every slot in the range must be non-null.
	 */
	private static void quickSortObjects(Sprite[] p0, int p1, int p2)
	{
		int origin = p1;
		int right = p2;
		Sprite pivot = p0[p1];
		while (origin < right)
		{
			while (p0[right].compareDepth(pivot) != 1 && origin < right)
			{
				right--;
			}
			p0[origin] = p0[right];
			while (p0[origin].compareDepth(pivot) == 1 && origin < right)
			{
				origin++;
			}
			p0[right] = p0[origin];
		}
		p0[origin] = pivot;
		if (origin - 1 > p1)
		{
			quickSortObjects(p0, p1, origin - 1);
		}
		if (p2 > origin + 1)
		{
			quickSortObjects(p0, origin + 1, p2);
		}
	}

	/**
	 * Copies keep the order of actorsA, so this list stays depth-sorted only if actorsA was
	 * sorted.
	 */
	public static void rebuildVisible()
	{
		int actorCount = 0;
		for (int i = 0; i < GameCanvas.actorCountA; i++)
		{
			if (!GameCanvas.actorsA[i].removed && isVisible(GameCanvas.actorsA[i]))
			{
				GameCanvas.actorsB[actorCount++] = GameCanvas.actorsA[i];
			}
		}
		GameCanvas.actorCount = actorCount;
		addPropsToVisible();
	}

	/**
	 * Entries from effects and Assets may already be in actorsB. The identity check stops
	 * duplicates, and each is inserted at its depth position. actorsB must have room for every
	 * actor, effect and asset.
	 */
	private static void addPropsToVisible()
	{
		int actorCount = GameCanvas.actorCount;
		for (int i = 0; i < effectCount; i++)
		{
			boolean isProp = false;
			if (isVisible(effects[i]))
			{
				for (int l = 0; l < actorCount; l++)
				{
					if (actorsB[l] == effects[i])
						isProp = true;
				}
				if (!isProp)
				{
					insertSorted(actorsB, effects[i], actorCount);
					actorCount++;
					if (effects[i].type == 8 || effects[i].type == 19)
					{
						effects[i].visible = true;
					}
				}
			}
			else if (effects[i].type == 8 || effects[i].type == 19)
			{
				effects[i].visible = false;
			}
		}

		for (int i = 0; i < Assets.count; i++)
		{
			if (!Assets.items[i].removed)
			{
				boolean isProp = false;
				// Assets of type 36 are always added, even when outside the cull rectangle.
				if (isVisible(Assets.items[i]) || Assets.items[i].type == 36)
				{
					for (int l = 0; l < actorCount; l++)
					{
						if (actorsB[l] == Assets.items[i])
							isProp = true;
					}
					if (!isProp)
					{
						insertSorted(actorsB, Assets.items[i], actorCount);
						actorCount++;
						Assets.items[i].visible = true;
					}
				}
				else
				{
					Assets.items[i].visible = false;
				}

			}
		}
		GameCanvas.actorCount = actorCount;
	}

	private static final boolean isVisible(Sprite p0)
	{
		return overlapsRect(p0, cullRect);
	}

	private static final boolean isInView(Sprite p0)
	{
		return overlapsRect(p0, effectZ);
	}

	/**
	 * Bounds are relative to the sprite position and are tested as [left, top, right, bottom]. The
	 * effectY scratch array is shared, so this must not run re-entrantly.
	 */
	private static final boolean overlapsRect(Sprite p0, int[] p1)
	{
		effectY[0] = (p0.bounds == null ? 0 : p0.bounds[0]);
		effectY[0] += p0.x;
		effectY[1] = (p0.bounds == null ? 0 : p0.bounds[1]);
		effectY[1] += p0.y;
		effectY[2] = (p0.bounds == null ? 0 : p0.bounds[2]);
		effectY[2] += p0.x;
		effectY[3] = (p0.bounds == null ? 0 : p0.bounds[3]);
		effectY[3] += p0.y;
		boolean visible = false;
		if (p0.getParts() == null)
		{
			if (p0.hasPoint())
			{
				// Adds a 3x3-pixel box around point[1], point[2], shifted by the map offset.
				int[] bbox1 = new int[4];
				int[] bbox = p0.point;
				bbox1[0] = (bbox[1] - 1 + offsetX);
				bbox1[1] = (bbox[2] - 1 + offsetY);
				bbox1[2] = (bbox[1] + 1 + offsetX);
				bbox1[3] = (bbox[2] + 1 + offsetY);
				visible = (rectsIntersect(p1, effectY) || rectsIntersect(bbox1, p1));
			}
			else
			{
				visible = rectsIntersect(p1, effectY);
			}
		}
		else
		{
			int l = 0;
			// && binds tighter than ||. Type 8 always tests all parts, while type 19 tests all
			// parts only in state 3 and otherwise tests partCount[0]. Other sprites with parts
			// test nothing and count as hidden.
			if (p0.type == 8 || p0.type == 19 && p0.state == 3)
			{
				l = p0.getParts().length;
			}
			else if (p0.type == 19)
			{
				if (((Actor) p0).partCount == null)
				{
					((Actor) p0).partCount = new int[1];
				}
				l = ((Actor) p0).partCount[0];
			}
			for (int i = 0; i < l; i++)
			{
				for (int loc = 0; loc < 4; loc++)
					effectY[loc] = p0.bounds[loc] + (p0.getParts()[i][loc % 2]);
				visible = rectsIntersect(p1, effectY);
				if (visible)
					return visible;
			}
		}
		return visible;
	}

	private static void sortObjects()
	{
		quickSortObjects(actorsA, 0, actorsA.length - 1);
	}

	/**
	 * Inserts p1 before the first entry that does not compare as -1 against it, keeping a
	 * depth-sorted list sorted. p0 must have room for p2 + 1 entries.
	 */
	public static void insertSorted(Sprite[] p0, Sprite p1, int p2)
	{
		int inserted = 0;
		for (int i = 0; i < p2; i++)
		{
			if (p0[i].compareDepth(p1) != -1)
			{
				for (int l = p2; l > i; l--)
				{
					p0[l] = p0[l - 1];
				}
				p0[i] = p1;
				inserted = 1;
				break;
			}
		}
		if (inserted == 0)
		{
			p0[p2] = p1;
		}
	}

	// camera step for a distance p0, larger for longer distances
	private static int easeStep(int p0, int p1)
	{
		if (Math.abs(p0) > Math.abs(p1))
		{
			if (p1 != 0 && p0 / p1 > 0)
			{
				p0 -= p1;
			}
			if (p0 != 0)
			{
				int sign = (p0 > 0 ? 1 : -1);
				int ad = Math.abs(p0);
				if (ad < 8)
				{
					p0 = 1 * sign;
				}
				else if (ad < 32)
				{
					p0 = 2 * sign;
				}
				else if (ad < 64)
				{
					p0 = 4 * sign;
				}
				else if (ad < 128)
				{
					p0 = 6 * sign;
				}
				else
				{
					p0 = 10 * sign;
				}
				if (p1 * p0 > 0)
				{
					p0 += p1;
				}
			}
		}
		return p0;
	}

	private static void updateCamera(GameState st)
	{
		int toX = 0;
		int toY = 0;
		if (!isPlayerMovable())
		{
			return;
		}
		int dirX = st.x - GameState.values[8];
		int dirY = st.y - GameState.values[9];
		if ((mapFlags & 1) == 0 && !focusActive)
		{
			focusDx = 66;
			focusDy = 70;
		}
		else
		{
			if (dirX > 0)
			{
				focusDx = 44;
			}
			else if (dirX < 0)
			{
				focusDx = 88;
			}
			else if (effectVisible)
			{
				focusDx = 52;
			}
			if (dirY > 0)
			{
				focusDy = 47;
			}
			else if (dirY < 0)
			{
				focusDy = 94;
			}
			else if (effectVisible)
			{
				focusDy = 56;
			}
		}
		if (focusX == 0)
		{
			toX = st.x - focusDx;
			toY = st.y - focusDy;
		}
		else if (focusX == 1 && focusUnit != null)
		{
			toX = focusUnit.x - 66;
			toY = focusUnit.y - 70;
		}
		else if (focusX == 2 && focusUnit != null)
		{
			toX = (focusUnit.x + st.x) / 2 - 66;
			toY = (focusUnit.y + st.y) / 2 - 70;
		}
		else if (focusX == 3 && focusTimers != null)
		{
			toX = focusTimers[0] + player.x - 66;
			toY = focusTimers[1] + player.y - 70;
		}
		else if (focusX == 4 && focusUnit != null)
		{
			toX = (focusUnit.x + player.point[1] + offsetX) / 2 - 66;
			toY = (focusUnit.y + player.point[2] + offsetY) / 2 - 70;
		}
		int tgtX = toX - scrollX;
		int tgtY = toY - scrollY;
		int spdX;
		int spdY;
		if ((mapFlags & 1) == 0 && !focusActive)
		{
			// In free follow mode the speed is one third of the remaining distance, and easeStep
			// adds its distance-based step on top.
			spdX = tgtX / 3;
			spdY = tgtY / 3;
		}
		else
		{
			spdX = dirX;
			spdY = dirY;
		}
		tgtX = easeStep(tgtX, spdX);
		tgtY = easeStep(tgtY, spdY);
		scrollX += tgtX;
		scrollY += tgtY;
		if (effectVisible)
		{
			scrollX = st.x - 66;
			scrollY = st.y - 70;
			effectVisible = false;
		}
		// Shake alternates -5 on odd counts and +5 on even counts. The clamp below keeps it inside
		// the map.
		if (focusY > 0)
		{
			scrollY += (focusY % 2 == 1 ? -5 : 5);
			focusY--;
		}
		// The scroll range is 0..dragDx, where dragDx is the map width in pixels minus the
		// 132-pixel screen width.
		if (scrollX < 0)
		{
			scrollX = 0;
		}
		else if (scrollX > dragDx)
		{
			scrollX = dragDx;
		}
		if (scrollY < 0)
		{
			scrollY = 0;
		}
		else if (scrollY > dragDy)
		{
			scrollY = dragDy;
		}
		updateScrollRect();
	}

	/**
	 * effectZ is the on-screen rectangle that isInView tests against.
	 */
	private static void updateScrollRect()
	{
		effectZ[0] = scrollX;
		effectZ[1] = scrollY;
		effectZ[2] = scrollX + 132;
		effectZ[3] = scrollY + 141;
	}

	public static void setFollowLocked(boolean p0)
	{
		GameCanvas.focusActive = p0;
	}

	public static void setShake(int p0)
	{
		if (p0 > 0)
		{
			playSound(2);
		}
		GameCanvas.focusY = p0;
	}

	public static void setFollowTarget(Sprite p0, int p1)
	{
		GameCanvas.focusUnit = p0;
		GameCanvas.focusX = p1;
	}

	public static void setFollowOffset(int[] p0)
	{
		GameCanvas.focusTimers = p0;
		if (GameCanvas.focusTimers != null)
		{
			GameCanvas.focusX = 3;
		}
		else
		{
			GameCanvas.focusX = 0;
		}
	}

	public static void resetFollowOffset()
	{
		int[] origin = new int[2];
		origin[0] = 0x16;
		origin[1] = -0x23;
		setFollowOffset(origin);
	}

	public static void clearFollow()
	{
		GameCanvas.focusActive = false;
		GameCanvas.focusX = 0;
		GameCanvas.focusUnit = null;
		GameCanvas.focusTimers = null;
	}

	/**
	 * p0 encodes row * 10 + col, and cell 44 gives offset 0, 0. Example: 73 gives x = (-1 * 132) /
	 * 8 = -16 (truncated toward zero) and y = (3 * 176) / 8 = 66.
	 */
	private static void computeOffset(int p0, int[] p1)
	{
		int row = p0 / 10;
		int col = p0 % 10;
		p1[0] = ((col - 4) * 132) / 8;
		p1[1] = ((row - 4) * 176) / 8;
	}

	public static void setFollowOffsetFromCell(int p0)
	{
		int[] origin = new int[2];
		computeOffset(p0, origin);
		setFollowOffset(origin);
	}

	private static boolean isPlayerMovable()
	{
		if (player.state == 14 || player.state == 15 || player.state == 16 || player.state == 17)
		{
			return false;
		}
		return true;
	}

	protected static final boolean rectsIntersect(int[] p0, int[] p1)
	{
		// Edges are inclusive, so rectangles that only touch count as intersecting.
		if (p0[0] <= p1[2] && p1[0] <= p0[2] && p0[1] <= p1[3] && p1[1] <= p0[3])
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
		pauseFlag = 0;
		if (stageNumber == 4 || stageNumber == 12)
		{
			pauseFlag = 1;
		}
		int idx = 0;
		// Only key codes 38 to 40 choose a pack. Any other code uses pack 0.
		switch (levelType)
		{
		case 38:
			idx = 1;
			break;

		case 39:
			idx = 0;
			break;

		case 40:
			idx = 2;
			break;
		}
		loadEffectsPack(idx, pauseFlag);
		// Tiles are 8 pixels wide. dragX and dragY cap the cache origin at the map size minus 152,
		// and dragDx and dragDy cap the scroll at the map size minus the screen size.
		hintTimer = mapWidth * 8;
		hintIndex = mapHeight * 8;
		dragX = hintTimer - 152;
		dragY = hintIndex - 152;
		dragDx = hintTimer - 132;
		dragDy = hintIndex - 141;
		subX = 0;
		subY = 0;
		viewX = 0;
		viewY = 0;
		// The cache image is created once and reused by every later map.
		if (bufferImage == null)
		{
			bufferImage = Image.createImage(152, 152);
			bufferGraphics = null;
			bufferGraphics = bufferImage.getGraphics();
		}
		redrawTileCache(viewX / 8, viewY / 8, (viewX + 152) / 8 - 1, (viewY + 152) / 8 - 1);
		mapReady = true;
	}

	/**
	 * Moves the cache origin in 8-pixel steps until the screen rectangle at (p0, p1) fits inside
	 * it. It then repaints only the newly exposed strips and blits the cache with wrap-around.
	 */
	private static void scrollMap(Graphics graphics, int p0, int p1)
	{
		int offsetX = 0;
		int offsetY = 0;
		int viewX0 = viewX;
		int viewY0 = viewY;
		int tOldX = 0;
		int tNewX = 0;
		while (p0 + 132 > viewX + 152 && viewX < dragX)
		{
			offsetX += 8;
			subX = (subX + 8) % 152;
			// Start of the new strip is the old right edge of the cache. Example: viewX0 = 0 and a
			// 16-pixel move give offsetX = 16 and tOldX = 152, so columns 19 to 20 are repainted.
			tOldX = viewX0 + 152 * (offsetX / 152 + 1);
			viewX += 8;
		}
		while (p0 < viewX && viewX > 0)
		{
			offsetX += 8;
			subX = (subX - 8 + 152) % 152;
			viewX -= 8;
			tOldX = viewX;
		}
		while (p1 + 141 >= viewY + 152 && viewY < dragY)
		{
			offsetY += 8;
			subY = (subY + 8) % 152;
			tNewX = viewY0 + 152 * (offsetY / 152 + 1);
			viewY += 8;
		}
		while (p1 < viewY && viewY > 0)
		{
			offsetY += 8;
			subY = (subY - 8 + 152) % 152;
			viewY -= 8;
			tNewX = viewY;
		}
		if (offsetX != 0 || offsetY != 0)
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
				if (cullRect[2] > hintTimer)
				{
					cullRect[2] = hintTimer;
				}
				if (cullRect[3] > hintIndex)
				{
					cullRect[3] = hintIndex;
				}
				rebuildVisible();
			}
			effectX[0] = viewX;
			effectX[1] = viewY;
			effectX[2] = viewX + 152;
			effectX[3] = viewY + 152;
			if ((mapFlags & 1) != 0 && !blockInView(routeTimer))
			{
				routeTimer++;
			}
		}
		if (offsetX != 0)
		{
			// A jump of a full cache width or more leaves nothing reusable, so the whole cache is
			// repainted.
			if (offsetX >= 152)
			{
				// Horizontal strips use the old row range, and vertical strips use the new column
				// range. The corner exposed by a diagonal move is therefore painted once, by the
				// vertical pass.
				redrawTileCache(viewX / 8, viewY0 / 8, (viewX + 152) / 8 - 1, (viewY0 + 152) / 8 - 1);
			}
			else
			{
				redrawTileCache(tOldX / 8, viewY0 / 8, (tOldX + offsetX) / 8 - 1, (viewY0 + 152) / 8 - 1);
			}
		}
		if (offsetY != 0)
		{
			if (offsetY >= 152)
			{
				redrawTileCache(viewX / 8, viewY / 8, (viewX + 152) / 8 - 1, (viewY + 152) / 8 - 1);
			}
			else
			{
				redrawTileCache(viewX / 8, tNewX / 8, (viewX + 152) / 8 - 1, (tNewX + offsetY) / 8 - 1);
			}
		}
		// здесь рисуем сам пиксельбуфер
		int px, py;
		int r = 35;
		px = -(p0 % 152);
		py = -(p1 % 152);
		py += r;
		// The map area on screen is 132x141 pixels, starting 35 pixels down.
		graphics.setClip(0, r, 132, 141);
		drawImage(graphics, bufferImage, px, py, 20);
		// subX and subY always equal viewX % 152 and viewY % 152, because they start at 0 and move
		// with viewX and viewY. A nonzero value means the cache is split and needs the extra
		// copies.
		if (subX != 0 && subY != 0)
		{
			drawImage(graphics, bufferImage, px + 152, py + 152, 20);
		}
		if (subX != 0)
		{
			drawImage(graphics, bufferImage, px + 152, py, 20);
		}
		if (subY != 0)
		{
			drawImage(graphics, bufferImage, px, py + 152, 20);
		}

	}

	private static void drawTilesAround(Graphics p0, GameState p1)
	{
		int rle_state = 0;
		if (p1.needsOverdraw())
		{
			int[] pos = p1.getPosition();
			int painterX0 = 1;
			int painterY0 = 1;
			int startX = pos[0] + offsetX;
			int startY = pos[1] + offsetY;
			// Covers the tile under the position and its neighbours, clamped to the map. Only the
			// layer at tileIndex is redrawn, over the player.
			int minX = startX / 8 - painterX0;
			int maxX = minX + painterX0 + 1;
			int minY = startY / 8 - painterY0;
			int maxY = minY + painterY0 + 1;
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
					rle_state = 0;
					if ((rawData[tileIndex(x, y)] & 128) != 0)
					{
						rle_state = 2;
					}
					if (rawData[tileIndex(x, y)] != -1)
					{
						int centreID = rawData[tileIndex(x, y)] & 127;
						int dx = x * 8 - scrollX;
						int dy = y * 8 - scrollY;
						dx %= 132;
						dy %= 176;
						dy += 35;
						fgAnim.drawFrame(p0, centreID, dx, dy, rle_state, 20);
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
							int centreID = rawData[tIdx + i] & 127;
							flip = 0;
							if ((rawData[tIdx + i] & 128) != 0)
							{
								flip = 2;
							}
							if (i > 0)
								bgAnim.drawFrame(g, centreID, posX, posY, flip, 20);
							else
								fgAnim.drawFrame(g, centreID, posX, posY, flip, 20);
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
		notifyObjectsInRect(startX * 8, startY * 8, (endX + 1) * 8 - 1, (endY + 1) * 8 - 1);
	}

	private static void notifyObjectsInRect(int p0, int p1, int p2, int p3)
	{
		int rect = 0;
		int rect_mobile = 0;
		int[] rect1 = new int[4];
		rect1[0] = p0;
		rect1[1] = p1;
		rect1[2] = p2;
		rect1[3] = p3;
		for (int i = 0; i < actorCount; i++)
		{
			Sprite o = actorsB[i];
			if (o.isBackground())
			{
				rect = overlapsRect(o, rect1) ? 1 : 0;
				if (rect != 0)
				{
					if (o.type == 19)
					{
						for (int j = 0; j < o.getParts().length; j++)
						{
							bboxTmp[0] = o.bounds[0] + o.getParts()[j][0];
							bboxTmp[1] = o.bounds[1] + o.getParts()[j][1];
							bboxTmp[2] = o.bounds[2] + o.getParts()[j][0];
							bboxTmp[3] = o.bounds[3] + o.getParts()[j][1];
							rect_mobile = (rectsIntersect(rect1, bboxTmp) ? 1 : 0);
							if (rect_mobile != 0)
							{
								drawSpriteClipped(o, rect1, p0, p1, p2, p3, o.getParts()[j][0], o.getParts()[j][1]);
							}
						}
					}
					drawSpriteClipped(o, rect1, p0, p1, p2, p3, o.x, o.y);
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
  private static void drawSpriteClipped(Sprite sprite, int[] bounds, int left, int top, int right, int bottom, int x, int y)
  {
    if ((subX == 0) && (subY == 0)) {
      drawSpriteFrame(bufferGraphics, sprite.spriteId, x - viewX, y - viewY, left - viewX, top - viewY, right - left + 1, bottom - top + 1, sprite.currentFrame);
    }
    else
    {
      clipRect[0] = viewX;
      clipRect[1] = viewY;
      clipRect[2] = (viewX + 152 - 1 - subX);
      clipRect[3] = (viewY + 152 - 1 - subY);

      int[] part;
      if ((part = intersectRects(bounds, clipRect)) != null) {
        drawSpriteFrame(bufferGraphics, sprite.spriteId, x - viewX + subX, y - viewY + subY, part[0] - viewX + subX, part[1] - viewY + subY, part[2] - part[0] + 1, part[3] - part[1] + 1, sprite.currentFrame);
      }

      clipRect[0] = (viewX + 152 - 1 - subX);
      clipRect[1] = viewY;
      clipRect[2] = (viewX + 152 - 1);
      clipRect[3] = (viewY + 152 - 1 - subY);

      if ((part = intersectRects(bounds, clipRect)) != null) {
        drawSpriteFrame(bufferGraphics, sprite.spriteId, x - viewX + subX - 152, y - viewY + subY, part[0] - viewX + subX - 152, part[1] - viewY + subY, part[2] - part[0] + 1, part[3] - part[1] + 1, sprite.currentFrame);
      }

      clipRect[0] = viewX;
      clipRect[1] = (viewY + 152 - 1 - subY);
      clipRect[2] = (viewX + 152 - 1 - subX);
      clipRect[3] = (viewY + 152 - 1);

      if ((part = intersectRects(bounds, clipRect)) != null) {
        drawSpriteFrame(bufferGraphics, sprite.spriteId, x - viewX + subX, y - viewY + subY - 152, part[0] - viewX + subX, part[1] - viewY + subY - 152, part[2] - part[0] + 1, part[3] - part[1] + 1, sprite.currentFrame);
      }

      clipRect[0] = (viewX + 152 - 1 - subX);
      clipRect[1] = (viewY + 152 - 1 - subY);
      clipRect[2] = (viewX + 152 - 1);
      clipRect[3] = (viewY + 152 - 1);

      if ((part = intersectRects(bounds, clipRect)) != null)
        drawSpriteFrame(bufferGraphics, sprite.spriteId, x - viewX + subX - 152, y - viewY + subY - 152, part[0] - viewX + subX - 152, part[1] - viewY + subY - 152, part[2] - part[0] + 1, part[3] - part[1] + 1, sprite.currentFrame);
    }
  }

  /**
   * Rectangles are inclusive {left, top, right, bottom}. Returns a new array, or null when they do
   * not overlap.
   */
  private static int[] intersectRects(int[] first, int[] rect)
  {
    if (rectsIntersect(first, rect))
    {
      int[] rect1 = new int[4];
      rect1[0] = (first[0] > rect[0] ? first[0] : rect[0]);

      rect1[1] = (first[1] > rect[1] ? first[1] : rect[1]);

      rect1[2] = (first[2] < rect[2] ? first[2] : rect[2]);

      rect1[3] = (first[3] < rect[3] ? first[3] : rect[3]);

      return rect1;
    }
    return null;
  }

  private static void drawSpriteFrame(Graphics g, int sprite, int x, int y, int cx, int cy, int cw, int ch, int frame)
  {
    g.setClip(cx, cy, cw, ch);

    // The clip is set even when nothing is drawn, so it stays changed for the caller.
    if (((spriteImages[animLevelIds[sprite]] == null) && (anims[animLevelIds[sprite]] == null)) || (frame < 0)) {
      return;
    }

    byte[] data = animPartData[sprite][frame];
    // A frame is a list of 4-byte records: module index, transform flags, signed x and signed y
    // offset. Module widths and heights are unsigned bytes 2 and 3 of each 4-byte module entry.
    for (int i = 0; i < data.length; i += 4)
    {
      int module = (data[i] & 0xFF) * 4;
      int t = data[(i + 1)] & 0xFF;

      int w = animFrameData[sprite][(module + 2)] & 0xFF;
      int h = animFrameData[sprite][(module + 3)] & 0xFF;

      int left = x + data[(i + 2)];
      int top = y + data[(i + 3)];

      // Flag 0x2 shifts the piece left by its width and flag 0x1 shifts it up by its height, so
      // flipped pieces stay anchored on the same edge.
      if ((t & 0x2) != 0) {
        left -= w;
      }

      if ((t & 0x1) != 0) {
        top -= h;
      }

      // Pieces wholly outside the clip are skipped. A loaded animation set takes priority over
      // plain frame images.
      if ((top + h < cy) || (top > cy + ch) || (left > cx + cw) || (left + w < cx))
      {
        continue;
      }
      if (anims[animLevelIds[sprite]] != null) {
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        anims[animLevelIds[sprite]].drawFrame(g, module >> 2, left, top, t, 20);

      }
      else if (spriteImages[animLevelIds[sprite]] != null)
        drawImageRegion(g, spriteImages[animLevelIds[sprite]][(module >> 2)], 0, 0, w, h, t, left, top, 20);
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

  private static void loadStage(int index)
    throws Exception
  {
    openResource(new DataInputStream(instance.getClass().getResourceAsStream("/bm.bin")));

    readResourceIndex();
    // Chunk offsets are absolute and the stream already sits past the header, so only the
    // difference is skipped. The reads below must follow the file's layout exactly.
    skipResource((long)(chunkOffsets[index] - baseOffset));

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

    openResource((DataInputStream)null);
  }

  private static int findBlock(int x, int y)
  {
    // Checks at most seven blocks forward from blockCursor. A forward hit does not move the
    // cursor; only the backward search does. With no blocks the loop never runs and the result is
    // -1.
    for (int i = routeTimer; (i < routeTimer + 7) && (i < blocks.length); i++)
    {
      if (blockCollides(x, y, i)) {
        int dx = x - blocks[i][1];
        int dy = y - blocks[i][2];
        int nx = dx + blockTemplates[blocks[i][0]][0];
        int ny = dy + blockTemplates[blocks[i][0]][1];
        int idx = tileIndex(nx, ny);
        return idx;
      }
      // No hit in the forward window: search backwards from the cursor.
      if ((i == routeTimer + 6) || (i == blocks.length - 1)) {
        for (int j = routeTimer; j >= 0; j--) {
          if (blockCollides(x, y, j)) {
            routeTimer = j;
            int dx = x - blocks[j][1];
            int dy = y - blocks[j][2];
            int nx = dx + blockTemplates[blocks[j][0]][0];
            int ny = dy + blockTemplates[blocks[j][0]][1];
            int idx = tileIndex(nx, ny);
            return idx;
          }
        }
        break;
      }
    }

    return -1;
  }

  private static boolean blockCollides(int x, int y, int i) {
    // The tile square is inset by one pixel on each side (x=2 gives 17..23), so a tile that only
    // touches a block edge does not count. Block rectangles are inclusive, 8 pixels per tile unit.
    tileRect[0] = (x * 8 + 1);
    tileRect[1] = (y * 8 + 1);
    tileRect[2] = (tileRect[0] + 8 - 2);
    tileRect[3] = (tileRect[1] + 8 - 2);

    bboxTmp[0] = (blocks[i][1] * 8);
    bboxTmp[1] = (blocks[i][2] * 8);
    bboxTmp[2] = (bboxTmp[0] + blockTemplates[blocks[i][0]][2] * 8 - 1);
    bboxTmp[3] = (bboxTmp[1] + blockTemplates[blocks[i][0]][3] * 8 - 1);

    return rectsIntersect(tileRect, bboxTmp);
  }

  private static boolean blockInView(int i) {
    int[] r1 = new int[4]; int[] r2 = new int[4];

    r1[0] = viewX;
    r1[1] = viewY;
    r1[2] = (r1[0] + 152 - 1);
    r1[3] = (r1[1] + 152 - 1);

    r2[0] = (blocks[i][1] * 8);
    r2[1] = (blocks[i][2] * 8);
    r2[2] = (r2[0] + blockTemplates[blocks[i][0]][2] * 8 - 1);
    r2[3] = (r2[1] + blockTemplates[blocks[i][0]][3] * 8 - 1);

    return rectsIntersect(r1, r2);
  }

  private static void loadEffectsPack(int pack, int layerId)
  {
    try
    {
      openResource(new DataInputStream("".getClass().getResourceAsStream(new StringBuffer().append("/mp_").append(pack).append(".bin").toString())));

      readResourceIndex();

      bgAnim = new Anim();
      bgAnim.mode = 2;
      bgAnim.load();
      bgAnim.cacheImages(layerId, -1);
      bgAnim.setPalette(layerId);

      fgAnim = new Anim();
      fgAnim.mode = 2;
      fgAnim.load();
      fgAnim.cacheImages(layerId, -1);
      fgAnim.setPalette(layerId);

      Anim.setParameter(2, 100);

      openResource((DataInputStream)null);

      System.gc();
      return;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private static void loadLevelChunk() {
    try {
      int cid = chosenItem;
      // Seven chunks per file: levelIndex 9 reads chunk 2 of /p1.bin.
      openResource(new DataInputStream("".getClass().getResourceAsStream(new StringBuffer().append("/p").append(chosenItem / 7).append(".bin").toString())));

      readResourceIndex();
      skipResource((long)(chunkOffsets[(cid % 7)] - baseOffset));
      // The chunk header is three shorts and one byte.
      int chunkSize = getResourceSize(cid % 7) - 7;
      levelType = readShortResource();
      mapWidth = readShortResource();
      mapHeight = readShortResource();
      tileColumns = mapWidth;
      tileRows = mapHeight;
      readByteResource();
      rawData = new byte[chunkSize];
      readResourceBytes(rawData);
      openResource((DataInputStream)null);

      // Bit 0 of stageFlags swaps in the block map's size for mapWidth/mapHeight, while
      // tileColumns/tileRows keep the chunk's size so tileIndex still addresses tileData.
      if ((mapFlags & 0x1) != 0) {
        loadStage(chunkIndex);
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
    for (int i = 0; i < actorCountA; i++) {
      actorsA[i].update();
    }

    for (int i = 0; i < effectCount; i++)
      effects[i].update();
  }

  private static void releaseLevelData()
  {
    rawData = null;
    // clearActors keeps the registeredSprites array and only nulls its entries.
    clearActors();

    Assets.release();

    bufferImage = null;

    bufferGraphics = null;

    blocks = (int[][])null;

    blockTemplates = (int[][])null;

    blockMapSize = null;

    blocks = (int[][])null;

    blockTemplates = (int[][])null;
  }

  private static void refreshLayers(int mode)
  {
    bgAnim.setPalette(mode);
    fgAnim.setPalette(mode);
    markViewDirty();
  }

  private static void clearActors() {
    actorCount = 0;
    actorsA = null;

    effectCount = 0;
    effects = null;

    for (int i = 0; i < actorsB.length; i++) {
      actorsB[i] = null;
    }
    System.gc();
  }

  private static void markViewDirty() {
    // The tile range is inclusive: viewX=20 covers columns 2..20.
    redrawTileCache(viewX / 8, viewY / 8, (viewX + 152) / 8 - 1, (viewY + 152) / 8 - 1);
  }

  public static int findSprite(int animId, int variant) {
    for (int i = 0; i < actorCount; i++) {
      if ((actorsB[i].spriteId == animId) && (actorsB[i].variant == variant)) {
        return i;
      }
    }
    // With no match this returns 0, which is also the index of the first registered sprite.
    return 0;
  }

  private static void loadSplash() throws Exception {
    boolean kc1 = isKeyHeld(32768);
    boolean kc4 = isKeyHeld(81952);
    if ((kc1) || (kc4)) {
      System.gc();
      backgroundImage = loadImageResource("/splash.gli");
      loadGame();
      if (kc4) {
        musicLoaded = true;
        effectsOn = true;
      }
      else {
        musicLoaded = false;
        effectsOn = false;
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
    slots = (int[][])null;
    slotData = (int[][])null;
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

  public static final int getSlotValue(int slot, int val) {
    return slots[slot][val];
  }

  public static final void setSlotValue(int slot, int val, int param)
  {
    slots[slot][val] = param;
  }

  public static final void setSlotData(int slot, int val, int param)
  {
    slotData[slot][val] = param;
  }

  public static final int getSlotData(int slot, int val)
  {
    return slotData[slot][val];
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
    int type;
    switch (type = slots[slot][0]) {
    case 0:
      stepSlotPhase(slot); break;
    case 1:
      updateWalker(slot); break;
    case 2:
      updateTask(slot); break;
    case 3:
      updateSpinner(slot); break;
    case 4:
      finishStep(slot); break;
    case 5:
      removeEntityIfActive(slot); break;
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
    int frameId = slots[slot][6];
    int limit = getCellAttr(animId, frameId, slots[slot][7]);
    if (slots[slot][8] > limit) {
      slots[slot][7] += 1;
      if (slots[slot][7] >= tileData[animId][frameId]) {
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

  private static final void resetSlotState(int slot, int val)
  {
    slots[slot][6] = val;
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

  public static void drawLayer(Graphics graphics, int pr)
  {
    drawLayer = pr;
    // drawLayer is recorded even when nothing is drawn. Types 1 and 3 are drawn on every layer
    // pass, while the rest are drawn only when [12] matches pr.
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
          if (slots[i][12] != pr) break;
          drawTask(graphics, i); break;
        case 3:
          drawEntityTrail(graphics, i); break;
        default:
          if (slots[i][12] != pr) break;
          position[0] = slots[i][1];
          position[1] = slots[i][2];
          position[2] = slots[i][3];

          drawAnimAt(graphics, slots[i][5], slots[i][6], slots[i][7], position, slots[i][11]);

          break;
        case 7:
          if (slots[i][12] != pr) break;
          drawBeam(graphics, i); break;
        case 8:
          if (slots[i][12] != pr) break;
          drawRepeated(graphics, i);
        }
  }

  /**
   * Always creates a type 0 slot. [10] receives speed and is the tick limit for the approach
   * phase. A type other than 0 or 1 leaves slotData[12] at 0, which means plain ballistic motion.
   */
  public static int spawnSlot(int[] pos, int[] vel, int type, int dur, int speed)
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
    slots[slot][11] = dur;
    slots[slot][10] = speed;
    slots[slot][5] = 17;

    resetSlotState(slot, 29);
    slotData[slot][6] = 0;
    slotData[slot][0] = vel[0];
    slotData[slot][1] = vel[1];
    slotData[slot][2] = vel[2];
    slotData[slot][3] = 0;
    slotData[slot][4] = 0;
    slotData[slot][5] = 0;

    switch (type) {
    case 0:
      slotData[slot][12] = 0; break;
    case 1:
      slotData[slot][12] = 1;
    }

    return slot;
  }

  private static void stepSlotPhase(int slot) {
    int phase;
    // Phases run 0 approach, 1 pull toward player, 2 fall, 3 wait for the end sequence, 4 capture.
    switch (phase = slotData[slot][6]) {
    case 0:
      updateApproachSlot(slot); break;
    case 1:
      updatePatrolSlot(slot); break;
    case 2:
      updateFallSlot(slot); break;
    case 3:
      updateWaitSlot(slot); break;
    case 4:
      playDeathSequence(slot);
    }
  }

  private static void updateWaitSlot(int slot)
  {
    if (isSlotFinished(slot))
      freeSlot(slot);
  }

  private static void playDeathSequence(int slot)
  {
    player.setBrightness(255);
    // Brightness is reset every tick, but the player's state changes only once, on the tick the
    // sequence ends. The slot is then freed.
    if (isSlotFinished(slot)) {
      player.stopMoving();
      player.captured = true;
      clearKeys();
      player.resetAnimation();
      paused = true;
      GameState.setMode(1);
      player.velocity[0] = slotData[slot][0];
      player.velocity[1] = slotData[slot][1];
      GameState.followCamera = true;
      freeSlot(slot);
    }
  }

  private static void updateApproachSlot(int slot) {
    int[] r1 = new int[3];

    r1[0] = slots[slot][1];
    r1[1] = slots[slot][2];
    r1[2] = slots[slot][3];

    // Capture starts only for a visible, uncaptured player in state 2 within range 204. The pull
    // then interpolates from the current position over 10 steps.
    if ((!player.hidden) && (!player.captured) && (player.state == 2) && (isWithinRadius2D(player.position, r1, 204)))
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
        resetSlotState(slot, 31);
      }
      else {
        int facing = slotData[slot][12];

        // Position advances with the old velocity before the velocity changes.
        slots[slot][1] += slotData[slot][0];
        slots[slot][2] += slotData[slot][1];
        slots[slot][3] += slotData[slot][2];
        switch (facing)
        {
        case 0:
          slotData[slot][0] += slotData[slot][3];
          slotData[slot][1] += slotData[slot][4];
          slotData[slot][2] += slotData[slot][5];

          break;
        case 1:
          int[] r11 = new int[3];
          int[] r12 = new int[3];

          r12[0] = slots[slot][1];
          r12[1] = slots[slot][2];
          r12[2] = slots[slot][3];

          r11[0] = slotData[slot][0];
          r11[1] = slotData[slot][1];
          r11[2] = slotData[slot][2];

          moveTowardPlanar(r12, r11, player.position, 12, 89);

          slotData[slot][0] = r11[0];
          slotData[slot][1] = r11[1];
          slotData[slot][2] = r11[2];
        }
      }
    }
  }

  private static void updateFallSlot(int slot)
  {
    slots[slot][4] += 1;

    // For 30 ticks the player is dragged to the slot's position with camera follow off. Both steps
    // below restore the camera.
    if (slots[slot][4] >= 30) {
      resetSlotState(slot, 31);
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

  private static void updatePatrolSlot(int slot)
  {
    int[] start = new int[3];

    start[0] = slotData[slot][9];
    start[1] = slotData[slot][10];
    start[2] = slotData[slot][11];

    int cur = slotData[slot][7];
    int tot = slotData[slot][8];
    int[] pl;

    // The target is the player's current position, so the pull follows a moving player. [7] runs
    // 0..10 inclusive, which takes 11 ticks.
    pl = lerpVector(start, player.position, cur, tot);

    slots[slot][1] = pl[0];
    slots[slot][2] = pl[1];
    slots[slot][3] = pl[2];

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

      resetSlotState(slot, 30);
    }
  }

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
    setSlotData(slot, 7, 1);
    setSlotData(slot, 8, type);
    if (homing) {
        setSlotData(slot, 7, 2);
    }
    return slot;
}

    public static void clearFinished() {
        // Every type-1 slot below routeMinY is released, whatever phase it is in.
        for (int i = 0; i < slotCapacity; i++) {
            if (slots[i] != null && slots[i][0] == 1) {
                freeSlot(i);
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
            freeSlot(i);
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
                    freeSlot(i);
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
        switch (drawLayer) {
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
            freeSlot(i);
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
                                ammoRight[0]--;
                            } else {
                                ammoRight[1]--;
                            }
                            hero.setAnimation(1);
                        } else if (slots[slot][6] == 7) {
                            ammoRight[2]--;
                            hero.setAnimation(1);
                        }
                        freeSlot(slot);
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
    public static boolean gridDirty;
    public static int introIndex;

    private static void drawEntityTrail(Graphics graphics, int index)
    {
        // Entities whose entityPoints entry 11 is zero draw no trail. Entry 0 counts the points,
        // stored as x, y pairs from index 13.
        if (slotData[index][11] == 0)
        {
            return;
        }
        int[] point = new int[3];
        switch (drawLayer)
        {
            case 0:
                point[2] = slots[index][3];
                for (int i = 0; i < slotData[index][0]; i++)
                {
                    point[0] = slotData[index][13 + 2 * i];
                    point[1] = slotData[index][14 + 2 * i];
                    drawAnimAt(graphics, slots[index][5], slots[index][6], slots[index][7], point, slots[index][11]);
                }
                break;

            case 1:
                return;

            case 2:
                // Mode 2 draws every point 256 lower in z with fixed sprite arguments 9 and 0.
                point[2] = slots[index][3] - 256;
                for (int i = 0; i < slotData[index][0]; i++)
                {
                    point[0] = slotData[index][13 + 2 * i];
                    point[1] = slotData[index][14 + 2 * i];
                    drawAnimAt(graphics, slots[index][5], 9, 0, point, slots[index][11]);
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
        resetSlotState(slot, param);
        return slot;
    }

    public static final int spawnDefaultEntity(int[] position, int param)
    {
        return spawnEntity(position, 31, param);
    }

    private static void removeEntityIfActive(int index)
    {
        if (isSlotFinished(index))
        {
            freeSlot(index);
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
            fontRenderer.drawFrame(graphics, glyph, drawX, drawY, 0, 36);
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
        RecordStore recordstore = null;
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
            recordstore = RecordStore.openRecordStore("m", true);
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
            // A failed save or load still releases the enumeration and closes the store.
            try
            {
                if (recordEnumeration != null)
                {
                    recordEnumeration.destroy();
                }
                if (recordstore != null)
                {
                    recordstore.closeRecordStore();
                }
            } catch (Exception closeException)
            {
                closeException.printStackTrace();
            }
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

    static int[] startPos = new int[3];
    public static final int[] mediumOffset = new int[] { 0, 50, 50 };
    public static Anim activeMenu;
    static int menuIndex;
    static String[] appProperties;
    static String[] labelsB;
    private static Sprite currentTrack;
    private static int savedMenuItem;
    public static int musicVolume;
    public static int keyCount;
    public static boolean inCheatInput;
    public static long frameTotal;
    public static long frameStart;
    public static int frameCount;
    public static int avgFps;
    public static int frameMs;
    static int playerFlags;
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
        player.setHeading(0, 45);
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
                        GameCanvas.spriteImages[4][i] = activeMenu.createImage(0, i);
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
            image = anim.createImage(0, 0);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return image;
    }

    private static void chooseRandomAction() {
        if (backSprite.animationDone) {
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
                    Anim.setParameter(2, 0);
                    bgAnim.unload(0, -1);
                    fgAnim.unload(0, -1);
                    Anim.setParameter(2, 100);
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
                // AMR players are rebuilt from the stored bytes on every play; the last one is
                // closed first.
                ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(saveBytes[i]);

                if (players[i] != null) {
                    players[i].close();
                }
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

            // Read to the end: available() and a single read may give less than the file holds.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = inputstream.read(buffer)) != -1;) {
                bytes.write(buffer, 0, n);
            }
            saveRaw = bytes.toByteArray();
            inputstream.close();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private static void createMidiPlayer(int i) {
        lastAction = -1;

        try {
            if (players[i] != null) {
                players[i].close();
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

    static void stopPlayer(int i) {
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
                players[i].close();
                players[i] = null;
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
