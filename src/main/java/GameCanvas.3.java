import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
	 public static GameCanvas instance;
	 protected boolean running = false;
	public static int screenState = 8;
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
	public static int scrollY;
	public static Sprite hero;
	public static Sprite backSprite;
	public static int levelId;
	public static long elapsedMillis;
	public static long endTime;
	public static int fadeTimer = 0;
	public static boolean inputLocked;
	public static boolean introDone;
	public static boolean animating = true;
	public static final int[] noOffset = { 0, 0, 0 };
	static int[] collisionRects;
	public static boolean hasMessage;
	public static int offsetX;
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
	public static int[][] collisionGrid;
	public static int[][][] cellData;
	public static int cellIndex;
	public static int cellOffset;
	public static int cursor;
	static int baseOffset;
	static int[] chunkOffsets;
	public static Sprite[] actorsA;
	public static Actor[] effects;
	public static int effectCount;
	public static int actorCountA;
	static int mapFlags;
	static short chunkIndex;
	public static int gridSize;
	static int currentSfx;
	static int currentMusic;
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
					int numEdges = ((rawData[3] & 0xFF) << 8) + rawData[4] & 0xFF;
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
					actorsA[i].kind = (rawData[8]);
					actorsA[i].initialState = (actorsA[i].state = (rawData[9]));
					actorsA[i].variant = (rawData[10]);
					int itemCount;
					if ((itemCount = rawData[11] & 0xFF) > 0) {
						actorsA[i].extraData = new byte[itemCount];
						System.arraycopy(rawData, 12, actorsA[i].extraData, 0, itemCount);
					}
					if (actorsA[i].kind < 100) {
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
					effects[i].kind = tact;

					effects[i].initialState = (effects[i].state = (state));
					effects[i].initPosition();
					effects[i].initBehavior();

					effects[i].extent = effects[i].computeExtent();
					effects[i].zone = lookupIndex(effects[i].position);
					if ((effects[i].kind == 8) || (effects[i].kind == 19)) {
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
	
	boolean clearPending;
	boolean hidden;
	int frameCounter;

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

}
