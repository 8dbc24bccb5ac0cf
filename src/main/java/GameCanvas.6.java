import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Camera and scrolling, the tile cache, the sorted lists of visible objects,
// and the switching between stages.
public final class GameCanvas  extends Canvas implements Runnable
{
	public static final int[] COORD_CLUSTER = { 91, 91, 221 };

	public static GameCanvas instance;

	protected boolean running = false;

	// ===== FIELDS =====

	int frameTicks;

	public static int frameDelay = 8;

	public static int baseLeft;
	public static int baseTop;

	public static GameState player;

	public static int levelIndex;

	public static int animPhase;

	public static boolean paused = false;

	//Graphics
	public static int layoutMode;

	public static int frame;

	public static int coinsA;

	public static int coinsB;

	public static int scrollX;
	public static int scrollY;

	public static Sprite hero;

	public static Sprite menuSprite;

	public static Sprite footerSprite;

	/** Start time (ms) */
	public static long startTime;

	/** End time (ms) */
	public static long endTime;

	public static boolean dirty;


	public static int[] blockX;


	public static boolean musicEnabled = true;

	static int[] layoutSizes;

	static int[] cellBuf = new int[2];

	public static boolean gameActive;

	static int[] ammoLeft = new int[3];

	static int[] ammoRight = new int[3];

	static int idleTicks;


	public static Image logoI = null;

	public static Image bgI = null;

	public static Image[] splashI = null;

	public static int introPhase;

	public static boolean fadeOut;

	public static boolean introScreen;

	public static boolean enabled = true;

	static int[] slideStart = new int[3];
	static int[] slideEnd = new int[3];

	public static final int[] L_POS = { 0, 0, 0 };
	public static final int[] R_POS = { 0, 0, 0 };
	public static final int[] M_POS = { -30, 0, 0 };

	static int[] touchObstacles;

	public static int offsetX;

	public static int offsetY;

	public static int bossPhase;

	public static int cursor;

	public static int stageNumber;

	/** Stage to return to */
	public static int lastStage;

	public static boolean bonusMode;

	static int soundFlags;

	/** Progress of the loading sequence (0-100) */
	public static int loadStep;

	public static int pauseFlag;

	public static int mapCols;

	public static int mapHeight;

	private static int hintTimer;
	private static int hintIndex;

	public static int viewX;

	public static int viewY;

	private static int subX;

	private static int subY;

	public static int dragX;
	public static int dragY;
	public static int dragDx;
	public static int dragDy;


	/** Off-screen tile cache, drawn with wrap-around */
	public static Image bufferImage;

	/** Tile cache graphics context */
	public static Graphics bufferGraphics;

	/** Tile map data */
	public static  byte[] rawData;


	public static Sprite[] actorsA;


	/** Dynamic list of visible sprites for rendering */
	public static Sprite[] actorsB;

	/**
	 * Current number of visible items
	 */
	public static int actorCount;

	public static Actor[] effects;

	public static int effectCount;

	public static int actorCountA;

	public static int[] cullRect;

	public static int cullMargin;

	/** Animation frame counter (0-19) */
	public static int animFrame;

	/** Whether the player was already drawn in this frame */
	public static boolean effectActive;

	public static int[] effectX;
	public static int[] effectY;

	public static int[] effectZ;


	public static boolean effectVisible;

	/** Focus point sprite for camera scrolling */
	public static Sprite focusUnit;

	/** Camera offset from the player */
	public static int[] focusTimers;

	/** Camera follow mode */
	public static int focusX;

	/** Shake duration in cycles */
	public static int focusY;

	public static boolean focusActive;

	public static int focusDx;

	public static int focusDy;

	public static boolean mapReady;

	static Anim bgAnim;
	static Anim fgAnim;

	static int mapFlags;

	public static int[] bboxTmp;

	private static int routeTimer;

	public static int chosenItem;

	public static int keyCode;

	private void advanceSequence() throws Exception
	{
		// Each call performs one step. Steps 10 to 30 and 50 only advance the counter.
		if (loadStep == 0)
		{
			clearState();
			System.gc();
			// In bonus mode the menu images load at step 0 instead of step 70.
			if (bonusMode)
			{
				loadMenuImages(1);
			}
			loadStep += 5;
			return;
		}
		if (loadStep == 5)
		{
			loadStep += 5;
			return;
		}
		if (loadStep < 40)
		{
			loadStep += 10;
			return;
		}
		if (loadStep == 40)
		{
			loadAllAnims(0);
			loadStep += 10;
			return;
		}
		if (loadStep < 60)
		{
			loadStep += 10;
			return;
		}
		if (loadStep == 60)
		{
			loadAllAnims(1);
			loadStep += 10;
			return;
		}
		if (loadStep == 70)
		{
			if (!bonusMode)
			{
				loadMenuImages(1);
			}

			loadStep += 10;
			return;
		}
		if (loadStep == 80)
		{
			loadStep += 10;
			Anim.configure(1, 50);
			Anim.configure(0, 20);
			return;
		}
		if (loadStep == 90)
		{
			loadStep += 10;
			menuSprite.setMode(1);
			return;
		}
		// loadStep is never advanced past 100, so this block runs again on every later call.
		if (loadStep == 100)
		{
			setScreen(6);
			applyMode(0);
			GameCanvas.bossPhase = 0;
			playSound(11);
			GameCanvas.refreshLayers(30);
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
		fadeOut = false;
		introScreen = false;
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
		freeSlots();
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
					if (!GameCanvas.effectActive && GameCanvas.actorsB[i].depth >= 0 && GameCanvas.player.compareDepth(GameCanvas.actorsB[i]) == 1)
					{
						GameCanvas.player.draw(p0);
						GameCanvas.effectActive = true;
					}
					if (GameCanvas.actorsB[i].type == 22)
					{
						GameCanvas.actorsB[i].frameIndex = animFrame;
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
			while (p0[right].compareDepth(pivot) == -1 && origin < right)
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
			for (int i = 0; i < l; i += 2)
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
		switch (keyCode)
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
		hintTimer = mapCols * 8;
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
			if (maxX > mapCols)
			{
				maxX = mapCols;
			}
			if (minY < 0)
			{
				minY = 0;
			}
			if (maxY > mapHeight)
			{
				maxY = mapHeight;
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
				tIdx = ((mapFlags & 1) != 0 ? findBlockAt(x, y) : tileIndex(x, y));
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

}
