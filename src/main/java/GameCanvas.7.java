import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas
  implements Runnable
{

  public static GameCanvas instance;
  protected boolean running = false;
  int st;
  public static int screenState = 8;

  public static int canvasWidth;

  public static int canvasHeight;

  public static GameState player;

  public static int score;

  public static int lives;

  public static int splashStep;

  public static boolean pauseGame = false;

  public static boolean soundEnabled;

  public static int frameCounter;

  public static int keyPressed;

  public static int keyReleased;

  public static int keyHeld;

  public static Sprite[] menuSprites = new Sprite[3];

  public static long start_time;

  public static long stop_time;

  public static int loadProgress = 0;

  public static boolean needsRepaint;

  public static int[] keyCodes;

  public static int[] keyStates;

  public static boolean musicOn = true;

  public static boolean vibrationOn = true;

  public static boolean needsRedraw;

  public static boolean needsRedraw2;

  public static boolean showHud = true;

  public static int frameRate = 30;

  static int[] scratch;

  static int[] point = new int[2];

  public static boolean menuOpen;

  public static boolean dialogOpen;

  static final byte[] keyFlags = { 1, 1, 1, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0, 0, 1, 1, 0, 0, 1, 0, 
    0, 1, 0, 0, 0 };
  public static boolean gameOver;

  static int[] cameraPos = new int[3];

  static int[] cameraTarget = new int[3];
  public static Image splashImage = null;
  public static int messageIndex;
  public static boolean firstRun = true;
  public static final int[] offsetZero = { 0, 0, 0 };
  public static final int[] offsetAbove = { 0, 50, 50 };

  public static final int[] offsetBehind = { -30, 0, 0 };
  static int[] pathX;
  static int[] pathY;

  public static int pathLength;

  public static int[] pathNodes;

  public static Image[][] frameImages;

  public static AnimationSet[] animationSets;

  static short[] resourceSet;

  static byte[][] moduleData;

  static byte[][][] frameData;

  static byte[][] animFrameCounts;

  static byte[][] animDelays;

  static int dataOffset;

  static int[] chunkOffsets;

  public static int mapWidth;

  public static int mapHeight;

  public static int tileColumns;

  public static int tileRows;

  public static int viewX;

  public static int viewY;

  private static int bufferOffsetX;

  private static int bufferOffsetY;

  public static Image background;

  public static Graphics graphics;

  public static byte[] tileData;

  public static Sprite[] sprites;

  public static Sprite[] registeredSprites;

  public static int registeredCount;

  public static Actor[] Actors;

  public static int actorsCount;

  public static int spriteCount;

  static AnimationSet backLayer;

  static AnimationSet frontLayer;

  static int[] clipRect;

  static int stageFlags;

  public static int[] blockRect;

  private static int blockCursor;

  static int[][] blocks;

  static int[][] blockTemplates;

  static int[] blockMapSize;

  static short blockMapIndex;

  public static int[] tileRect;

  public static int levelIndex;

  public static int levelType;

  public static int[][] slots;

  public static int[][] slotData;

  public static int slotCount;
  public static int slotCapacity;
  public static int drawLayer;
  static boolean altStart;
  static boolean altStartPending;

  // The view buffer is 152x152 pixels and wraps around, so a sprite may have
  // to be drawn in up to four pieces, one for each quadrant of the buffer.
  private static void drawSpriteClipped(Sprite sprite, int[] bounds, int left, int top, int right, int bottom, int x, int y)
  {
    if ((bufferOffsetX == 0) && (bufferOffsetY == 0)) {
      drawSpriteFrame(graphics, sprite.animId, x - viewX, y - viewY, left - viewX, top - viewY, right - left + 1, bottom - top + 1, sprite.frame);
    }
    else
    {
      clipRect[0] = viewX;
      clipRect[1] = viewY;
      clipRect[2] = (viewX + 152 - 1 - bufferOffsetX);
      clipRect[3] = (viewY + 152 - 1 - bufferOffsetY);

      int[] part;
      if ((part = intersectRects(bounds, clipRect)) != null) {
        drawSpriteFrame(graphics, sprite.animId, x - viewX + bufferOffsetX, y - viewY + bufferOffsetY, part[0] - viewX + bufferOffsetX, part[1] - viewY + bufferOffsetY, part[2] - part[0] + 1, part[3] - part[1] + 1, sprite.frame);
      }

      clipRect[0] = (viewX + 152 - 1 - bufferOffsetX);
      clipRect[1] = viewY;
      clipRect[2] = (viewX + 152 - 1);
      clipRect[3] = (viewY + 152 - 1 - bufferOffsetY);

      if ((part = intersectRects(bounds, clipRect)) != null) {
        drawSpriteFrame(graphics, sprite.animId, x - viewX + bufferOffsetX - 152, y - viewY + bufferOffsetY, part[0] - viewX + bufferOffsetX - 152, part[1] - viewY + bufferOffsetY, part[2] - part[0] + 1, part[3] - part[1] + 1, sprite.frame);
      }

      clipRect[0] = viewX;
      clipRect[1] = (viewY + 152 - 1 - bufferOffsetY);
      clipRect[2] = (viewX + 152 - 1 - bufferOffsetX);
      clipRect[3] = (viewY + 152 - 1);

      if ((part = intersectRects(bounds, clipRect)) != null) {
        drawSpriteFrame(graphics, sprite.animId, x - viewX + bufferOffsetX, y - viewY + bufferOffsetY - 152, part[0] - viewX + bufferOffsetX, part[1] - viewY + bufferOffsetY - 152, part[2] - part[0] + 1, part[3] - part[1] + 1, sprite.frame);
      }

      clipRect[0] = (viewX + 152 - 1 - bufferOffsetX);
      clipRect[1] = (viewY + 152 - 1 - bufferOffsetY);
      clipRect[2] = (viewX + 152 - 1);
      clipRect[3] = (viewY + 152 - 1);

      if ((part = intersectRects(bounds, clipRect)) != null)
        drawSpriteFrame(graphics, sprite.animId, x - viewX + bufferOffsetX - 152, y - viewY + bufferOffsetY - 152, part[0] - viewX + bufferOffsetX - 152, part[1] - viewY + bufferOffsetY - 152, part[2] - part[0] + 1, part[3] - part[1] + 1, sprite.frame);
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
    if (((frameImages[resourceSet[sprite]] == null) && (animationSets[resourceSet[sprite]] == null)) || (frame < 0)) {
      return;
    }

    byte[] data = frameData[sprite][frame];
    // A frame is a list of 4-byte records: module index, transform flags, signed x and signed y
    // offset. Module widths and heights are unsigned bytes 2 and 3 of each 4-byte module entry.
    for (int i = 0; i < data.length; i += 4)
    {
      int module = (data[i] & 0xFF) * 4;
      int t = data[(i + 1)] & 0xFF;

      int w = moduleData[sprite][(module + 2)] & 0xFF;
      int h = moduleData[sprite][(module + 3)] & 0xFF;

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
      if (animationSets[resourceSet[sprite]] != null) {
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        animationSets[resourceSet[sprite]].drawFrame(g, module >> 2, left, top, t, 20);

      }
      else if (frameImages[resourceSet[sprite]] != null)
        drawImageRegion(g, frameImages[resourceSet[sprite]][(module >> 2)], 0, 0, w, h, t, left, top, 20);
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
    openStream(new DataInputStream(instance.getClass().getResourceAsStream("/bm.bin")));

    readHeader();
    // Chunk offsets are absolute and the stream already sits past the header, so only the
    // difference is skipped. The reads below must follow the file's layout exactly.
    skip((long)(chunkOffsets[index] - dataOffset));

    // Each block is three ints: template index, then x and y in 8-pixel tiles.
    blocks = new int[readInt()][];
    for (int i = 0; i < blocks.length; i++) {
      blocks[i] = new int[3];
      for (int j = 0; j < 3; j++) {
        blocks[i][j] = readInt();
      }
    }

    // The template count is a short. Each template is four ints: source tile column and row, then
    // width and height in tiles.
    blockTemplates = new int[readShort()][];
    for (int i = 0; i < blockTemplates.length; i++) {
      blockTemplates[i] = new int[4];
      for (int j = 0; j < 4; j++) {
        blockTemplates[i][j] = readInt();
      }
    }

    blockMapSize = new int[2];
    blockMapSize[0] = readInt();
    blockMapSize[1] = readInt();

    openStream((DataInputStream)null);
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
        int idx = tileIndex(nx, ny);
        return idx;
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

    blockRect[0] = (blocks[i][1] * 8);
    blockRect[1] = (blocks[i][2] * 8);
    blockRect[2] = (blockRect[0] + blockTemplates[blocks[i][0]][2] * 8 - 1);
    blockRect[3] = (blockRect[1] + blockTemplates[blocks[i][0]][3] * 8 - 1);

    return rectsIntersect(tileRect, blockRect);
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
      openStream(new DataInputStream("".getClass().getResourceAsStream(new StringBuffer().append("/mp_").append(pack).append(".bin").toString())));

      readHeader();

      backLayer = new AnimationSet();
      backLayer.mode = 2;
      backLayer.init();
      backLayer.load(layerId, -1);
      backLayer.select(layerId);

      frontLayer = new AnimationSet();
      frontLayer.mode = 2;
      frontLayer.init();
      frontLayer.load(layerId, -1);
      frontLayer.select(layerId);

      AnimationSet.configure(2, 100);

      openStream((DataInputStream)null);

      System.gc();
      return;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private static void loadLevelChunk() {
    try {
      int cid = levelIndex;
      // Seven chunks per file: levelIndex 9 reads chunk 2 of /p1.bin.
      openStream(new DataInputStream("".getClass().getResourceAsStream(new StringBuffer().append("/p").append(levelIndex / 7).append(".bin").toString())));

      readHeader();
      skip((long)(chunkOffsets[(cid % 7)] - dataOffset));
      // The chunk header is three shorts and one byte.
      int chunkSize = getChunkSize(cid % 7) - 7;
      levelType = readShort();
      mapWidth = readShort();
      mapHeight = readShort();
      tileColumns = mapWidth;
      tileRows = mapHeight;
      readByte();
      tileData = new byte[chunkSize];
      readBytes(tileData);
      openStream((DataInputStream)null);

      // Bit 0 of stageFlags swaps in the block map's size for mapWidth/mapHeight, while
      // tileColumns/tileRows keep the chunk's size so tileIndex still addresses tileData.
      if ((stageFlags & 0x1) != 0) {
        loadStage(blockMapIndex);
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
    for (int i = 0; i < spriteCount; i++) {
      sprites[i].update();
    }

    for (int i = 0; i < actorsCount; i++)
      Actors[i].update();
  }

  private static void releaseLevelData()
  {
    tileData = null;
    // clearActors keeps the registeredSprites array and only nulls its entries.
    clearActors();

    Scene.release();

    background = null;

    graphics = null;

    blocks = (int[][])null;

    blockTemplates = (int[][])null;

    blockMapSize = null;

    blocks = (int[][])null;

    blockTemplates = (int[][])null;
  }

  private static void refreshLayers(int mode)
  {
    backLayer.select(mode);
    frontLayer.select(mode);
    markViewDirty();
  }

  private static void clearActors() {
    registeredCount = 0;
    sprites = null;

    actorsCount = 0;
    Actors = null;

    for (int i = 0; i < registeredSprites.length; i++) {
      registeredSprites[i] = null;
    }
    System.gc();
  }

  private static void markViewDirty() {
    // The tile range is inclusive: viewX=20 covers columns 2..20.
    drawTiles(viewX / 8, viewY / 8, (viewX + 152) / 8 - 1, (viewY + 152) / 8 - 1);
  }

  public static int findSprite(int animId, int variant) {
    for (int i = 0; i < registeredCount; i++) {
      if ((registeredSprites[i].animId == animId) && (registeredSprites[i].variant == variant)) {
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
      splashImage = loadImageResource("/splash.gli");
      loadGame();
      if (kc4) {
        altStart = true;
        altStartPending = true;
      }
      else {
        altStart = false;
        altStartPending = false;
      }
      setScreen(6);
      prepareScreen(5);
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
      updateIfActive(slot); break;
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
    int limit = frameDuration(animId, frameId, slots[slot][7]);
    if (slots[slot][8] > limit) {
      slots[slot][7] += 1;
      if (slots[slot][7] >= animFrameCounts[animId][frameId]) {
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

  public static void drawSlots(Graphics graphics, int pr)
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
          drawEntity(graphics, i); break;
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
      pauseGame = true;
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
    if ((!player.hidden) && (!player.captured) && (player.state == 2) && (inRange(player.position, r1, 204)))
    {
      player.setState(6);
      slotData[slot][6] = 1;
      slots[slot][4] = 0;
      slotData[slot][7] = 0;
      slotData[slot][8] = 10;
      slotData[slot][9] = slots[slot][1];
      slotData[slot][10] = slots[slot][2];
      slotData[slot][11] = slots[slot][3];
      Scene.controlEnabled = false;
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

          steerToward(r12, r11, player.position, 12, 89);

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
    pl = interpolate(start, player.position, cur, tot);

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
}
