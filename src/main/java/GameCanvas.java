/*
 * Runs every screen of a small side-scrolling game drawn in a 128×117 area: intro, title, menus,
 * help pages, stage loading, play, bonus tally, ranking and quit. Most screens have an init method
 * that resets tick, loads menuItems and sets the soft keys, plus a key handler that advances one
 * step per call and a draw method. The key handler returns 0 to stay on the screen or a nonzero
 * exit code, and all three parts share the static fields. Play uses the tile map and the level
 * byte array built step by step in loadStage, and spawns Actor objects from the level's records as
 * the camera scrolls. Progress and the high-score table are kept in App.saveData, and sprites come
 * from a small recently-used cache behind clipping draw helpers.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
{
	/**
	 * Number of idle steps after which the quit screen gives up and returns 1.
	 */
	public static int frameLimit = 200;
	/**
	 * 0 or 1, the chosen quit row; the draw adds 1 because menuItems[0] is the heading line.
	 */
	public static int quitSelection;
	/**
	 * Up to 15 loaded pictures, ordered from most to least recently used; spriteCacheKeys holds
	 * the id for each slot at the same index.
	 */
	public static Picture[] spriteCache;
	public static int[] spriteCacheKeys;
	public static int shotX;
	public static int shotY;
	public static int shotSpeed;
	public static int shotFrame;
	public static int shotOriginX;
	public static int shotOriginY;
	/**
	 * Per-screen counter reset by each init; menus use it as an idle count, the options screen as
	 * the ticker's x, the ranking screen as the scroll offset and loadStage as its step number.
	 */
	public static int tick;
	public static String[] menuItems;
	public static int transitionStyle;
	public static int transitionProgress;
	/**
	 * Bit set of held directions read by updateGame and onRankingKey: bits 1 and 2 move, 4 jumps
	 * or scrolls up, 8 crouches or scrolls down.
	 */
	public static int inputKeys;
	/**
	 * Ring buffer fields kept for the canvas input side; nothing in this class reads them.
	 */
	public static int[] keyQueue;
	public static int keyQueueRead;
	public static int keyQueueWrite;
	/**
	 * Background offset kept in -126..0 by advanceScroll, so the 64-pixel tiles always cover the
	 * screen.
	 */
	public static int bgScroll;
	public static Image tileImage;
	/**
	 * Indexed [column][row]; each byte is a 1-based tile number in tileImage, and 0 leaves the
	 * cell empty.
	 */
	public static byte[][] tileMap;
	public static int mapCols;
	public static int mapRows;
	public static int viewCols;
	public static int viewRows;
	/**
	 * 0 or 1; it also picks the frame of the 30-pixel mute icon drawn by drawFlash.
	 */
	public static byte muted;
	public static int muteFlashTimer;
	public static Sound soundPlayer;
	public static boolean soundDisabled;
	public static int menuSelection;
	public static int menuItemWidth;
	public static boolean dying;
	public static int pauseSelection;
	public static boolean pendingResume;
	/**
	 * True when the camera follows the player vertically; otherwise cameraY stays centred on the
	 * level.
	 */
	public static boolean tallLevel;
	public static int deathTimer;
	public static int idleTimer;
	/**
	 * HUD text buffers edited in place each step, so drawing them creates no strings.
	 */
	public static char[] livesDigits;
	public static char[] ammoDigits;
	public static char[] scoreDigits;
	public static char[] timeDigits;
	public static int scoreX;
	public static int lastTimeShown;
	/**
	 * Left edge of the 36-pixel-wide player in level pixels; playerY is the feet line, with y
	 * growing downward.
	 */
	public static int playerWorldX;
	public static int playerY;
	/**
	 * Player pose: 0–3 idle sway, 4–8 walk cycle, 10 crouch, 11 rising, 12 falling, 13–15 shooting
	 * poses.
	 */
	public static int playerFrame;
	public static int animDirection;
	/**
	 * Negative while rising; each step adds 1, so a jump of -8 rises 8+7+…+1 = 36 pixels before
	 * falling starts.
	 */
	public static int velocityY;
	/**
	 * 0 faces right and 2 faces left; the value is passed straight through as the flip code of the
	 * sprite draw.
	 */
	public static int facingDir;
	public static int hitX;
	public static int hitY;
	public static int hitTimer;
	public static int markerX;
	public static int markerY;
	public static int markerTimer;
	/**
	 * Base surface y taken from levelData[0]; per-column offsets from levelData are added to it.
	 */
	public static int groundLevel;
	public static int groundTarget;
	public static int crouchTimer;
	public static int stompBonus;
	public static int checkpointX;
	public static int cameraX;
	public static int cameraY;
	public static int levelWidthPx;
	public static int levelHeightPx;
	public static int levelCols;
	public static int levelRows;
	public static int score;
	public static int stageNumber;
	public static int livesLeft;
	public static int healthPoints;
	public static int ammo;
	public static int timeLeft;
	public static int gameMode;
	/**
	 * Layout: [0] base ground y, [1] enemy type count n, [2..n+1] kind of each type, [n+2] time,
	 * then one ground byte per column from levelDataOffset, then 3-byte records (column, type, y
	 * lift) ending at column 255.
	 */
	public static byte[] levelData;
	public static int levelDataOffset;
	/**
	 * firstRecordIndex is the first 3-byte record; scanIndex is the next record ahead of the right
	 * screen edge, and previousIndex the last one behind the left edge, or -1 if there is none.
	 */
	public static int firstRecordIndex;
	public static int scanIndex;
	public static int previousIndex;
	public static int enemyTypeCount;
	public static int[] enemySpriteIds;
	public static Actor[] actors;
	public static int pendingHitX;
	public static int pendingHitY;
	public static int splashTimer;
	public static int hurtCooldown;
	public static int burstX;
	public static int burstY;
	public static int burstTimer;
	public static boolean fellOff;
	/**
	 * Inset in pixels from each side of the player used for the pit test in updateGame.
	 */
	public static int hitboxMargin;
	public static boolean grounded;
	public static int viewY;
	/**
	 * Set on a step when the player took damage; drawGame then paints a red frame instead of the
	 * scene.
	 */
	public static boolean hurtPending;
	public static boolean debugMode;
	public static int menuOption;
	public static int menuIndex;
	public static int scrollMaxY;
	public static int blinkTick;
	public static Random random;
	public static Graphics graphics;
	public static int clipX;
	public static int clipY;
	public static int clipWidth;
	public static int clipHeight;
	public static int screenWidth;
	public static int screenHeight;
	public static DirectGraphics directGraphics;

	public static void initQuit()
	{
		tick = 0;
		quitSelection = 0;
		menuItems = splitLines(17);
		setSoftKeys(ChunkReader.getString(20), ChunkReader.getString(19));
		setSoftKeyLayout(0);
	}

	/**
	 * Up and down pick a row and fire confirms: row 0 returns 24, row 1 returns 9, as does key
	 * -70000. Any key restarts the idle count, and after frameLimit idle steps the screen returns
	 * 1.
	 */
	public static int onQuitKey(int key)
	{
		tick++;

		if(key != 0) {
			tick = 0;
		}

		switch(key) {
			case -70000:
				return 9;

			case Canvas.UP:
				quitSelection = 0;
				break;

			case Canvas.DOWN:
				quitSelection = 1;
				break;

			case Canvas.FIRE:
				if(quitSelection == 0) {
					return 24;
				}

				return 9;
		}

		if(tick > frameLimit) {
			return 1;
		}

		advanceScroll();
		return 0;
	}

	public static void drawQuit()
	{
		drawBackground();
		drawMenuBox(menuItems, quitSelection + 1, tick);
	}

	public static void releaseAssets()
	{
		spriteCacheKeys = null;
		spriteCache = null;
		App.collectGarbage();
	}

	/**
	 * Looks up the id among the filled slots, stopping at the first empty one. A hit deeper than
	 * slot 4 is moved to the front. On a miss every slot is shifted down, slot 14 is dropped, and
	 * the loaded picture goes into slot 0.
	 */
	public static Picture getSprite(int id)
	{
		if(spriteCacheKeys == null) {
			spriteCache = new Picture[15];
			spriteCacheKeys = new int[15];
		}

		int index;
		for(index = 0; index < 15 && spriteCache[index] != null; index++) {
			if(spriteCacheKeys[index] == id) {
				return cacheSprite(index, id, spriteCache[index]);
			}
		}

		// The miss path first shifts everything down with a null picture in slot 0, and only then
		// stores the freshly loaded one there.
		index = 14;
		cacheSprite(index, id, null);
		return spriteCache[0] = ChunkReader.loadImage(id);
	}

	/**
	 * Needs the product of the two header ints at offsets 16 and 20, doubled, plus 4096 bytes. It
	 * frees cached pictures from slot 14 toward slot 0, collecting after each, until free memory
	 * reaches that figure or the cache runs out.
	 */
	public static void ensureMemory(byte[] header)
	{
		int needed = (ChunkReader.readInt(header, 16) * ChunkReader.readInt(header, 20) << 1) + 4096;
		System.gc();
		int index = 14;

		while(index >= 0 && Runtime.getRuntime().freeMemory() < needed) {
			for(; index >= 0; index--) {
				if(spriteCache[index] != null) {
					spriteCache[index] = null;
					System.gc();
					break;
				}
			}
		}
	}

	/**
	 * Slots 0–4 are returned as they are, so frequently used sprites near the front are not
	 * reshuffled on every hit. Deeper entries are moved to slot 0 and the ones before them slide
	 * down by one.
	 */
	private static Picture cacheSprite(int index, int id, Picture sprite)
	{
		if(index < 5) {
			return sprite;
		}

		for(; index > 0; index--) {
			spriteCacheKeys[index] = spriteCacheKeys[index - 1];
			spriteCache[index] = spriteCache[index - 1];
		}

		spriteCacheKeys[0] = id;
		spriteCache[0] = sprite;
		return sprite;
	}

	public static void drawShot()
	{
		if(shotSpeed != 0) {
			drawSpriteClipped(getSprite(2), shotX - shotOriginX, shotY - shotOriginY, 45, 0, 16, 13, shotFrame);
		}
	}

	// Save data stores numbers as base-100 digits, least significant first.
	public static int readDigits(int offset, int count)
	{
		int value = 0;

		for(int factor = 1; count-- > 0; factor *= 100) {
			value += App.saveData[offset++] * factor;
		}

		return value;
	}

	/**
	 * Inverse of readDigits; the higher part of a value too large for count digits is dropped.
	 * With count 2, 12345 is stored as 45, 23.
	 */
	public static void writeDigits(int offset, int count, int value)
	{
		while(count-- > 0) {
			App.saveData[offset++] = (byte)(value % 100);
			value /= 100;
		}
	}

	/**
	 * Slot layout: 150 lives+1, so 0 means no saved game; 151 health; 152 ammo; 153 stage; 154–157
	 * score; 158–159 checkpoint x. saveRecord then persists the bytes.
	 */
	public static void saveGame(int livesLeft, int healthPoints, int ammo, int stageNumber, int score, int checkpointX)
	{
		App.saveData[150] = (byte)(livesLeft + 1);
		App.saveData[151] = (byte)healthPoints;
		App.saveData[152] = (byte)ammo;
		App.saveData[153] = (byte)stageNumber;
		writeDigits(154, 4, score);
		writeDigits(158, 2, checkpointX);
		App.instance.saveRecord();
	}

	/**
	 * The table holds three 6-byte entries at 0, 6 and 12, each a 4-digit score then a 2-digit
	 * stage. The new entry goes above the first entry it beats on score, or on stage when scores
	 * tie, and the last entry falls off. Example: table 500/2, 300/1, 100/0 with 300/3 gives
	 * 500/2, 300/3, 300/1.
	 */
	public static void updateHighScores(int score, int stage)
	{
		int[] scores = new int[3];
		int[] stages = new int[3];

		int i;
		for(i = 0; i < 3; i++) {
			scores[i] = readDigits(i * 6, 4);
			stages[i] = readDigits(i * 6 + 4, 2);
		}

		for(i = 0; i < 3 && (scores[i] >= score && (scores[i] != score || stages[i] >= stage)); i++) {
		}

		if(i < 3) {
			for(int j = 2; j > i; j--) {
				scores[j] = scores[j - 1];
				stages[j] = stages[j - 1];
			}

			scores[i] = score;
			stages[i] = stage;
		}

		for(i = 0; i < 3; i++) {
			writeDigits(i * 6, 4, scores[i]);
			writeDigits(i * 6 + 4, 2, stages[i]);
		}

		// Clearing the lives slot marks the saved run as finished, so the main menu no longer
		// offers to continue it.
		App.saveData[150] = 0;
	}

	/**
	 * Always emits five digits for 0..99999 with leading zeros: 42 becomes "00042". A larger value
	 * widens the first group, so 123456 gives "12" then "3456".
	 */
	public static String formatInt(int value)
	{
		StringBuffer buffer = new StringBuffer();
		int divisor = 10000;

		do {
			buffer.append(value / divisor);
			value %= divisor;
			divisor /= 10;
		} while(divisor > 0);

		return buffer.toString();
	}

	/**
	 * Scans for spaces and newlines. When the text since the line start grows wider than 118
	 * pixels, the line is cut at the last space seen and the scan restarts just after it; a
	 * newline ends a line directly. At most 100 lines fit in the scratch array.
	 */
	public static String[] wrapText(int index)
	{
		String text = ChunkReader.getString(index);
		String[] lines = new String[100];
		int lineCount = 0;
		int lineStart = 0;
		int lastSpace = 0;
		int length = text.length();

		for(int pos = 0; pos < length; pos++) {
			char ch = text.charAt(pos);

			if(ch == ' ' || ch == '\n') {
				String word = text.substring(lineStart, pos);

				if(App.stringWidth(word) > 118) {
					pos = lastSpace;
					lines[lineCount++] = text.substring(lineStart, lastSpace);
					lineStart = pos + 1;
				}
				else if(ch == '\n') {
					lines[lineCount++] = word;
					lineStart = pos + 1;
				}
				else {
					lastSpace = pos;
				}
			}
		}

		String[] result = new String[lineCount];

		for(int pos = 0; pos < lineCount; pos++) {
			result[pos] = lines[pos];
		}

		return result;
	}

	/**
	 * Each line must end in '\n'; text after the final newline is not returned. Callers index the
	 * result directly, so the string must hold at least as many lines as they use.
	 */
	public static String[] splitLines(int index)
	{
		String text = ChunkReader.getString(index);
		String[] lines = new String[100];
		int lineCount = 0;

		int newline;
		for(int start = 0; (newline = text.indexOf('\n', start)) > 0; start = newline + 1) {
			lines[lineCount++] = text.substring(start, newline);
		}

		String[] result = new String[lineCount];

		for(int pos = 0; pos < lineCount; pos++) {
			result[pos] = lines[pos];
		}

		return result;
	}

	/**
	 * Triangle wave between limit and 0: with limit 2, values 0,1,2,3,4 give 2,1,0,1,2. Callers
	 * use it for bobbing and blinking frames.
	 */
	public static int pingPong(int value, int limit)
	{
		return Math.abs(value % (limit * 2) - limit);
	}

	public static void setSoftKeys(String left, String right)
	{
		App.canvas.setTexts(left, right);
	}

	public static void setSoftKeyLayout(int layout)
	{
		App.canvas.setBarColor(layout);
	}

	/**
	 * Draws logo sprite 45 centred at the top, then a highlight bar behind items[selected], the
	 * items bottom-up with shadowed text, and the pointer sprite just right of the selected text.
	 * Callers pass selection+1 when items[0] is a heading.
	 */
	public static void drawMenuBox(String[] items, int selected, int frame)
	{
		Picture sprite = getSprite(45);
		int top = sprite.getHeight() + 4;
		drawSpriteSimple(sprite, 64, 0, Graphics.TOP | Graphics.HCENTER);
		setColorRgb(222, 181, 0);
		int selY = top + selected * App.lineHeight - 1;
		fillRectClipped(0, selY, App.stringWidth(items[selected]) + 12, App.lineHeight + 1);

		for(int i = items.length - 1; i >= 0; i--) {
			drawShadowText(items[i], 4, top + i * App.lineHeight);
		}

		drawSpriteClipped(getSprite(2), App.stringWidth(items[selected]) + 6, selY, 74, 0, 18, 15, 0);
	}

	/**
	 * Pause-menu variant without the logo; the top is set so six lines end 4 pixels above the
	 * 117-pixel bottom edge.
	 */
	public static void drawMenuBoxAt(String[] items, int selected)
	{
		int top = 117 - 6 * App.lineHeight - 4;
		setColorRgb(222, 181, 0);
		int selY = top + selected * App.lineHeight - 1;
		fillRectClipped(0, selY, App.stringWidth(items[selected]) + 12, App.lineHeight + 1);

		for(int i = items.length - 1; i >= 0; i--) {
			drawShadowText(items[i], 4, top + i * App.lineHeight);
		}

		drawSpriteClipped(getSprite(2), App.stringWidth(items[selected]) + 6, selY, 74, 0, 18, 15, 0);
	}

	/**
	 * Pictures 67 and up hold one pose each; the y shift bottom-aligns shorter poses in a 48-pixel
	 * box so every pose stands on the same line.
	 */
	public static void drawWalkingPlayer(int x, int y, int frame, int flip)
	{
		Picture sprite = getSprite(67 + frame);
		drawSpriteClipped(sprite, x, y + (48 - sprite.getHeight()), 0, 0, sprite.getWidth(), sprite.getHeight(), flip);
	}

	/**
	 * Kinds 25 and up are 16 tall and 23–24 are 23 tall; kinds 0–10 come from the shared table at
	 * offset 274, and kinds 11–22 give 0.
	 */
	public static int getKindHeight(int type)
	{
		if(type >= 25) {
			return 16;
		}
		else if(type >= 23) {
			return 23;
		}
		else {
			return type <= 10 ? ChunkReader.commonData[274 + type] : 0;
		}
	}

	/**
	 * Same split as getKindHeight: 16 for kinds 25 and up, 24 for 23–24, table offset 285 for
	 * 0–10, and 0 otherwise.
	 */
	public static int getKindWidth(int type)
	{
		if(type >= 25) {
			return 16;
		}
		else if(type >= 23) {
			return 24;
		}
		else {
			return type <= 10 ? ChunkReader.commonData[285 + type] : 0;
		}
	}

	/**
	 * Picks one of six wipe styles; updateGame then adds the per-style speed at
	 * commonData[296+style] to transitionProgress each step until transitionDone.
	 */
	public static void pickTransitionStyle()
	{
		transitionProgress = 0;
		transitionStyle = Math.abs(nextRandom()) % 6;
	}

	/**
	 * Each threshold is the extent at which that wipe covers the 128×117 area, such as full height
	 * 117 for the top-down curtain and full width 128 for the side wipe.
	 */
	public static boolean transitionDone()
	{
		switch(transitionStyle) {
			case 0:
				return transitionProgress >= 38;

			case 1:
				return transitionProgress >= 117;

			case 2:
				return transitionProgress >= 128;

			case 3:
			case 4:
				return transitionProgress >= 59;

			default:
				return transitionProgress >= 128 && transitionProgress >= 117;
		}
	}

	/**
	 * Draws the wipe in black for the current progress: style 0 a staircase of squares spaced 8
	 * pixels apart, 1 a curtain from the top, 2 a fill from the left, 4 bars closing from top and
	 * bottom, 5 a square growing from the centre.
	 */
	public static void drawTransition()
	{
		setColor(0);

		switch(transitionStyle) {
			case 0:
				int x = 0;

				for(int size = transitionProgress; size != 0; size--) {
					int y = 0;

					for(int s = size; s != 0; s--) {
						fillRectClipped(x, y, s, s);
						y += 8;
					}

					x += 8;
				}

				break;

			case 1:
				fillRectClipped(0, 0, 128, transitionProgress);
				break;

			case 2:
				fillRectClipped(0, 0, transitionProgress, 117);
				break;

			case 3:
				fillRectClipped(0, 0, transitionProgress, 117);
				fillRectClipped(128 - transitionProgress, 0, transitionProgress, 117);

			case 4:
				fillRectClipped(0, 0, 128, transitionProgress);
				fillRectClipped(0, 117 - transitionProgress, 128, transitionProgress);
				break;

			case 5:
				fillRectClipped((128 - transitionProgress) / 2, (117 - transitionProgress) / 2, transitionProgress, transitionProgress);
		}
	}

	/**
	 * Moves 2 pixels a step and wraps by one full 128-pixel period: 0 becomes 2 and then -126.
	 */
	public static void advanceScroll()
	{
		bgScroll += 2;

		if(bgScroll > 0) {
			bgScroll -= 128;
		}
	}

	/**
	 * Tiles the 64×64 picture 44 in columns, each column starting 32 pixels higher than the one
	 * before, so one offset scrolls the pattern diagonally.
	 */
	public static void drawBackground()
	{
		int bgX = bgScroll;
		int bgY = bgScroll;
		Picture bg = getSprite(44);

		while(bgX < 128) {
			for(int y = bgY; y < 117; y += 64) {
				drawSpriteClipped(bg, bgX, y, 0, 0, 64, 64, 0);
			}

			bgX += 64;
			bgY -= 32;
		}
	}

	public static void releaseTiles()
	{
		tileImage = null;
		App.collectGarbage();
	}

	/**
	 * Cells outside the map read as 0, the empty tile; decodeLevel and drawTileMap both depend on
	 * that.
	 */
	private static int getTile(int col, int row)
	{
		return row < mapRows && col < mapCols && col >= 0 && row >= 0 ? tileMap[col][row] : 0;
	}

	// Each control word flags up to 30 entries as either a literal tile or a back-reference run.
	public static void decodeLevel(ChunkReader reader)
	{
		int outX = 0;
		int outY = 0;

		while(true) {
			int ctrl = reader.readSize();
			// With low bits 0 the length gets the top 2 bits and the distance the low 14: word
			// 0x4005 gives length 1+3 = 4 and distance 5+1 = 6.
			int shift = 14 - (ctrl & 3);
			int mask = 16383 >> (ctrl & 3);

			for(int k = 0; k < 30; k++) {
				int word;
				// The sign bit is the flag for the current entry; the shift at the end of the loop
				// brings the next flag into place.
				if(ctrl < 0) {
					word = reader.readUShort();

					int count = (word >> shift) + 3;
					int srcX = outX - ((word & mask) + 1);
					int srcY = outY;

					// A distance reaching past the row start wraps into the row above, matching
					// the row-major output order.
					while(srcX < 0) {
						srcX += mapCols;
						srcY--;
					}

					// Cells are copied one at a time, so a distance shorter than the length
					// repeats the last cells; distance 1 and length 5 repeat one tile five times.
					while(count-- != 0) {
						int tile = getTile(srcX++, srcY);
						tileMap[outX++][outY] = (byte)tile;

						if(outX == mapCols) {
							outX = 0;
							outY++;
						}

						if(srcX == mapCols) {
							srcX = 0;
							srcY++;
						}
					}
				}
				else {
					word = reader.readByte();
					tileMap[outX++][outY] = (byte)word;

					if(outX == mapCols) {
						outX = 0;
						outY++;
					}
				}

				if(outY == mapRows) {
					return;
				}

				ctrl <<= 1;
			}
		}
	}

	/**
	 * Splits a pixel position into a tile index and a negative sub-tile offset for 12-pixel tiles:
	 * x 30 gives column 2, drawn starting 6 pixels left of the screen edge.
	 */
	public static void drawMapAt(int x, int y)
	{
		drawTileMap(x / 12, y / 12, -(x % 12), -(y % 12));
	}

	/**
	 * Covers a viewCols×viewRows window. The tileset image holds 15 tiles per row, and each cell
	 * is drawn by clipping to its rectangle and offsetting the whole image. A horizontal run whose
	 * tile numbers rise by one is drawn with one wider clip, and c skips the merged cells.
	 */
	private static void drawTileMap(int col, int row, int offX, int offY)
	{
		Graphics g = graphics;
		int py = offY;

		for(int r = 0; r < viewRows; r++) {
			int px = offX;

			for(int c = 0; c < viewCols; c++) {
				int w = 12;
				int tile = getTile(c + col, r + row);

				if(tile > 0) {
					int prev = tile;

					for(; c + 1 < w; c++, w += 12) {
						int next = getTile(c + 1 + col, r + row);

						if(next != prev + 1) {
							break;
						}

						prev = next;
					}

					// Tile numbers are 1-based; tile 17 becomes index 16, tileset column 1 and row
					// 1, so the image is drawn 12 pixels left and 12 pixels up.
					tile--;
					g.setClip(px, py, w, 12);
					g.drawImage(tileImage, px - tile % 15 * 12, py - tile / 15 * 12, Graphics.TOP | Graphics.LEFT);
				}

				px += w;
			}

			py += 12;
		}
	}

	public static synchronized void stopSound()
	{
		releaseSound();
	}

	private static synchronized void releaseSound()
	{
		if(soundPlayer != null) {
			try {
				soundPlayer.release();
				soundPlayer = null;
			}
			catch(Exception ex) {
			}
		}
	}

	/**
	 * Reuses a single Sound object and swaps in the chunk's data, stopping any tune already
	 * playing. Nothing plays while muted or disabled, and exceptions from loading or playing are
	 * caught and dropped.
	 */
	public static synchronized void playSound(int id)
	{
		if(muted == 0 && !soundDisabled) {
			try {
				if(soundPlayer == null) {
					soundPlayer = new Sound(ChunkReader.open(id).data, 1);
				}
				else {
					soundPlayer.stop();
					soundPlayer.init(ChunkReader.open(id).data, 1);
				}

				soundPlayer.play(1);
			}
			catch(Exception ex) {
			}
		}
	}

	/**
	 * Shows the mute icon for 10 steps through drawFlash; muting also stops and releases the
	 * current sound.
	 */
	public static synchronized void toggleMute()
	{
		muted ^= 1;
		muteFlashTimer = 10;

		if(muted != 0) {
			stopSound();
		}
	}

	public static void drawFlash()
	{
		if(muteFlashTimer > 0) {
			muteFlashTimer--;
			setClipRect(0, 0, 128, 117);
			drawSprite(getSprite(32), 49, 43, muted, 30, 30);
		}
	}

	/**
	 * menuItems holds the heading and mode names first, then from index 4 one description per
	 * mode, shown as a ticker that starts at x 128.
	 */
	public static void initOptionsMenu()
	{
		tick = 128;
		menuSelection = 1;
		menuItems = splitLines(5);
		setSoftKeys(ChunkReader.getString(20), ChunkReader.getString(22));
		setSoftKeyLayout(0);
		menuItemWidth = App.stringWidth(menuItems[5]);
	}

	public static void releaseOptionsAssets()
	{
		releaseAssets();
	}

	/**
	 * The ticker moves 3 pixels left a step and restarts at the right once its whole width has
	 * passed. The third mode is only offered when saveData[166] is set, which applyBonus does
	 * after a mode 1 run ends.
	 */
	public static int onOptionsKey(int key)
	{
		tick -= 3;

		if(tick < -menuItemWidth) {
			tick = 128;
		}

		int count = App.saveData[166] != 0 ? 3 : 2;

		switch(key) {
			case -70000:
				return 9;

			case Canvas.UP:
				if(menuSelection > 0) {
					menuSelection--;
					tick = 126;
					menuItemWidth = App.stringWidth(menuItems[4 + menuSelection]);
				}

				break;

			case Canvas.DOWN:
				if(menuSelection < count - 1) {
					menuSelection++;
					tick = 126;
					menuItemWidth = App.stringWidth(menuItems[4 + menuSelection]);
				}

				break;

			case Canvas.FIRE:
				stageNumber = 0;
				score = 0;
				livesLeft = 3;
				healthPoints = 2;
				// Ammo encodes the mode: 127 is never decremented, 5 is a limited supply and -1
				// blocks firing. onContinueKey derives gameMode back from these values, so they
				// must stay distinct.
				ammo = (menuSelection == 0 ? 127 : (menuSelection == 1 ? 5 : -1));
				gameMode = menuSelection;
				checkpointX = 0;
				writeDigits(160, 4, 0);
				// A zero saveData[167] routes the new game through screen 19 first; the main menu
				// sets that byte when opening screen 19 directly.
				return App.saveData[167] == 0 ? 19 : 20;
		}

		advanceScroll();
		return 0;
	}

	public static void drawOptionsMenu()
	{
		drawBackground();
		setColor(0);
		int lineH = App.lineHeight + 1;
		int y = 117 - lineH;
		fillRectClipped(0, y, 128, lineH);
		// Counts include the heading at menuItems[0], so this is one more than the selectable
		// count in onOptionsKey.
		int count = App.saveData[166] != 0 ? 4 : 3;
		drawTextAt(menuItems[4 + menuSelection], tick, y);
		String[] items = new String[count];

		for(int i = 0; i < count; i++) {
			items[i] = menuItems[i];
		}

		drawMenuBox(items, menuSelection + 1, 0);
	}

	public static void releaseStageTitleAssets()
	{
		releaseAssets();
	}

	/**
	 * Final bonus by mode: mode 0 gives 1000 per life, mode 1 gives 1000 per life-equivalent
	 * counting each life as 5 plus remaining ammo, and the other mode gives 5000 per life.
	 * Example: mode 1 with 2 lives and 3 ammo adds 1000·13 = 13000.
	 */
	public static void applyBonus()
	{
		if(gameMode == 1) {
			writeDigits(166, 1, 1);
		}

		if(gameMode == 0) {
			score += 1000 * livesLeft;
		}
		else if(gameMode == 1) {
			score += 1000 * (livesLeft * 5 + ammo);
		}
		else {
			score += 5000 * livesLeft;
		}

		updateHighScores(score, stageNumber);
	}

	public static void finishApplyBonus()
	{
		releaseAssets();
	}

	public static void saveResult()
	{
		tick = 0;
		updateHighScores(score, stageNumber);
		setSoftKeys(ChunkReader.getString(18), null);
		setSoftKeyLayout(0);
		releaseAssets();
	}

	public static void releaseGameOverAssets()
	{
		releaseAssets();
	}

	public static int onGameOverKey(int key)
	{
		advanceScroll();
		return key == Canvas.FIRE ? 9 : 0;
	}

	public static void drawGameOver()
	{
		drawBackground();
		drawCenteredString("Game Over", (117 - App.lineHeight) / 2);
	}

	public static void initScoreItems()
	{
		tick = 0;
		menuItems = splitLines(6);
	}

	/**
	 * Any key restarts the idle count; fire, or 100 idle steps, moves on to 15, and -70000 returns
	 * 9.
	 */
	public static int onScoreItemsKey(int key)
	{
		tick++;

		if(key != 0) {
			tick = 0;
		}

		if(key == -70000) {
			return 9;
		}
		else if(key != Canvas.FIRE && tick <= 100) {
			advanceScroll();
			return 0;
		}
		else {
			return 15;
		}
	}

	/**
	 * Splits the height below the heading into four rows. The first two icons use frames 0 and 1;
	 * the others use 2 + 3·(i−2) plus the bob phase, so the last item alternates frames 5, 6 and
	 * 7.
	 */
	public static void drawScoreItems()
	{
		drawBackground();
		drawCenteredAlert(menuItems[0], 0);
		int top = (117 - App.lineHeight - 4) / 4;
		int y = App.lineHeight + 4;

		for(int i = 0; i < 4; y += top) {
			int phase = pingPong(tick, 2);
			drawSprite(getSprite(4), 24, y + phase - 1 + (top - 16) / 2, i < 2 ? i : 2 + (i - 2) * 3 + phase, 16, 16);
			drawTextAt(menuItems[i + 1], 104 - App.stringWidth(menuItems[i + 1]), y + (top - App.lineHeight) / 2);
			i++;
		}
	}

	public static void initItems()
	{
		tick = 0;
		menuItems = splitLines(7);
	}

	public static int onItemsKey(int key)
	{
		tick++;

		if(key != 0) {
			tick = 0;
		}

		if(key == -70000) {
			return 9;
		}
		else if(key != Canvas.FIRE && tick <= 100) {
			advanceScroll();
			return 0;
		}
		else {
			return 16;
		}
	}

	/**
	 * Two pairs of item lines share one animated icon each; the usable height is capped at 120 and
	 * any extra is added to the top margin.
	 */
	public static void drawItems()
	{
		drawBackground();
		drawCenteredAlert(menuItems[0], 0);
		int y = 117 - App.lineHeight - 4;
		int lineY = App.lineHeight + 4;

		if(y > 120) {
			lineY += (y - 120) / 2;
			y = 120;
		}

		int step = y / 2;

		for(int i = 0; i < 4; i += 2) {
			drawSprite(getSprite(43), 24, lineY, i == 0 ? pingPong(tick, 1) : pingPong(tick, 2) + 2, 24, 23);
			drawTextAt(menuItems[i + 1], 104 - App.stringWidth(menuItems[i + 1]), lineY);
			drawTextAt(menuItems[i + 2], 104 - App.stringWidth(menuItems[i + 2]), lineY + App.lineHeight);
			lineY += step;
		}
	}

	public static void initEnemies()
	{
		tick = 0;
		menuItems = splitLines(8);
		shotSpeed = 0;
		setSoftKeys(ChunkReader.getString(21), ChunkReader.getString(22));
		setSoftKeyLayout(0);
	}

	/**
	 * Unlike the other help pages, keys do not reset tick here, so the page moves on at exactly 50
	 * steps unless fire comes first.
	 */
	public static int onEnemiesKey(int key)
	{
		tick++;

		if(key == -70000) {
			return 9;
		}
		else if(key != Canvas.FIRE && tick != 50) {
			advanceScroll();
			return 0;
		}
		else {
			return 13;
		}
	}

	public static void drawCredits()
	{
		drawBackground();
		int y = (117 - menuItems.length * App.lineHeight) / 2;

		for(int i = 0; i < menuItems.length; y += App.lineHeight) {
			drawCenteredString(menuItems[i], y);
			i++;
		}
	}

	public static void initCredits()
	{
		tick = 0;
		menuItems = splitLines(9);
	}

	public static int onCreditsKey(int key)
	{
		tick++;

		if(key != 0) {
			tick = 0;
		}

		if(key == -70000) {
			return 9;
		}
		else if(key != Canvas.FIRE && tick <= 100) {
			advanceScroll();
			return 0;
		}
		else {
			return 14;
		}
	}

	public static void drawLastPage()
	{
		drawBackground();
		int y = (117 - menuItems.length * App.lineHeight) / 2;

		for(int i = 0; i < menuItems.length; y += App.lineHeight) {
			drawCenteredString(menuItems[i], y);
			i++;
		}
	}

	public static void initLastPage()
	{
		tick = 0;
		menuItems = splitLines(10);
	}

	public static int onLastPageKey(int key)
	{
		tick++;

		if(key != 0) {
			tick = 0;
		}

		// Any of fire, -70000 or 100 idle steps leaves through 9, since this is the last page of
		// the sequence.
		if(key == Canvas.FIRE || key == -70000 || tick > 100) {
			return 9;
		}
		else {
			advanceScroll();
			return 0;
		}
	}

	/**
	 * Kinds 1 and 2 trade places in the listing. A row whose sprite would end below y 127 is
	 * skipped, though its height is still added to y.
	 */
	public static void drawEnemies()
	{
		drawBackground();
		int x = 13;
		int y = App.lineHeight + 2;
		drawCenteredAlert(menuItems[0], 0);

		for(int i = 0; i < 4; i++) {
			int row = i;

			if(row == 1) {
				row = 2;
			}
			else if(row == 2) {
				row = 1;
			}

			int width = getKindWidth(row);
			int height = getKindHeight(row);

			if(y + height < 127) {
				drawSprite(getSprite(5 + row), x + (44 - width) / 2, y, tick & 3, width, height);
				drawTextAt(menuItems[i + 1], x + 100 - App.stringWidth(menuItems[i + 1]), y + (height - App.lineHeight) / 2);
			}

			y += height + 1;
		}
	}

	public static void initInstructions()
	{
		menuItems = wrapText(11);
		setSoftKeys(ChunkReader.getString(21), ChunkReader.getString(22));
		setSoftKeyLayout(0);
	}

	/**
	 * A nonzero saveData[167] means the page was opened from the main menu, so fire returns 12;
	 * otherwise the new game continues with 20.
	 */
	public static int onInstructionsKey(int key)
	{
		if(key == -70000) {
			return 9;
		}
		else if(key == Canvas.FIRE) {
			return App.saveData[167] != 0 ? 12 : 20;
		}
		else {
			advanceScroll();
			return 0;
		}
	}

	public static void drawInstructions()
	{
		drawBackground();
		int y = (117 - menuItems.length * App.lineHeight) / 2;

		for(int i = 0; i < menuItems.length; y += App.lineHeight) {
			drawCenteredString(menuItems[i], y);
			i++;
		}
	}

	public static void releaseCreditsAssets()
	{
		releaseAssets();
	}

	/**
	 * Builds fixed-layout HUD buffers, "m:ss" for time and 'x' plus one digit for lives and ammo,
	 * before startLevel fills in the digits.
	 */
	public static void initGame()
	{
		livesDigits = new char[2];
		ammoDigits = new char[2];
		scoreDigits = new char[5];
		timeDigits = new char[4];
		timeDigits[1] = ':';
		livesDigits[0] = 'x';
		ammoDigits[0] = 'x';
		startLevel();
		setSoftKeyLayout(0);
	}

	/**
	 * Drops level data, tiles, sprites and the sound, then sets ChunkReader to reinitialise on its
	 * next use.
	 */
	public static void shutdownGame()
	{
		enemySpriteIds = null;
		actors = null;
		levelData = null;
		releaseTiles();
		releaseAssets();
		stopSound();
		ChunkReader.cache = null;
		ChunkReader.initPending = true;
	}

	/**
	 * Sets up the player at the level start, or at checkpointX after a lost life, then rebuilds
	 * all 16 actor slots and saves the run. Clearing the actors also clears any pending shot, hit
	 * or dust effect.
	 */
	private static void startLevel()
	{
		dying = false;
		menuItems = splitLines(17);
		// A pending resume request reopens the game with the pause menu showing.
		pauseSelection = pendingResume ? 0 : -1;
		pendingResume = false;
		groundLevel = levelData[0];
		groundTarget = groundLevel;
		// Starting 36 pixels left of the camera makes the player walk in from off screen;
		// updateGame forces rightward movement while playerWorldX is negative.
		playerWorldX = -36 + checkpointX;
		playerY = groundTarget;
		playerFrame = 4;
		animDirection = 1;
		velocityY = 0;
		facingDir = 0;
		idleTimer = 0;
		crouchTimer = 0;
		stompBonus = 0;
		levelWidthPx = levelCols * 12;
		levelHeightPx = levelRows * 12;
		cameraX = checkpointX;
		cameraY = levelHeightPx - 117;
		splashTimer = -1;

		// Example: 20 rows give 240−117 = 123, and 61 > 20, so the camera follows vertically. 11
		// rows give 15, and 7 is not above 11, so the view is centred at y 7.
		tallLevel = cameraY / 2 > levelRows;

		if(tallLevel) {
			cameraY = groundTarget + 12 - 117;
		}
		else {
			cameraY = (levelHeightPx - 117) / 2;
		}

		levelDataOffset = 3 + enemyTypeCount;
		firstRecordIndex = levelDataOffset + levelCols;
		scanIndex = firstRecordIndex;
		previousIndex = -1;
		// The stored time byte is multiplied by 16 and the HUD divides by 8, so each unit is two
		// seconds: 90 gives 1440 steps shown as 3:00.
		timeLeft = levelData[2 + enemyTypeCount] << 4;
		markSpawnedEnemies();

		// On a checkpoint restart time is halved, and the record scan moves past everything up to
		// one screen right of the camera. Records left of the camera become previousIndex, and the
		// camera jumps into place without the 8-pixel limit.
		if(checkpointX > 0) {
			timeLeft >>= 1;

			while(columnToX(scanIndex) < cameraX + 128) {
				if(columnToX(scanIndex) < cameraX) {
					previousIndex = scanIndex;
				}

				scanIndex += 3;
			}

			scrollCamera(false);
		}

		actors = new Actor[16];

		for(int i = 0; i < 16; i++) {
			actors[i] = new Actor();
		}

		hurtCooldown = 20;
		hitTimer = -1;
		fellOff = false;
		burstTimer = -1;
		markerTimer = -1;
		shotSpeed = 0;
		saveGame(livesLeft, healthPoints, ammo, stageNumber, score, checkpointX);
		hitboxMargin = stageNumber != 6 && stageNumber != 7 ? 10 : 12;
		// Single characters from '0', so only counts 0–9 show as one digit.
		livesDigits[1] = (char)(48 + livesLeft);
		ammoDigits[1] = (char)(48 + ammo);
		updateScoreDigits(score);
		lastTimeShown = -1;
	}

	/**
	 * Writes five digits with leading zeros and right-aligns them 1 pixel from the right edge,
	 * summing character widths because the font is proportional.
	 */
	private static void updateScoreDigits(int value)
	{
		int divisor = 10000;
		int index = 0;
		int width = 0;

		do {
			char digit = (char)(48 + value / divisor);
			width += App.charWidth(digit);
			scoreDigits[index++] = digit;
			value %= divisor;
			divisor /= 10;
		} while(divisor > 0);

		scoreX = 128 - width - 1;
	}

	/**
	 * One gameplay step. -70000 opens the pause menu unless the player is already dying. A running
	 * step moves the player, resolves ground, pits, actors and the shot, scrolls the camera,
	 * spawns actors and runs the death sequence. Returns 3 after walking off the level's right
	 * end, 4 when lives run out and 9 on quitting from pause.
	 */
	public static int updateGame(int key)
	{
		int moveFlags;

		if(key == -70000 && pauseSelection < 0 && !dying && !fellOff) {
			setSoftKeys(ChunkReader.getString(20), ChunkReader.getString(19));
			pauseSelection = 0;
			return 0;
		}
		else if(pauseSelection < 0) {
			setSoftKeys(null, dying ? null : ChunkReader.getString(24));
			grounded = true;
			hurtPending = false;
			// Idle frames 0–3 bounce between the ends, while the walk cycle 4–8 wraps back to 4 at
			// 9.
			playerFrame += animDirection;

			if(playerFrame == 3) {
				animDirection = -1;
			}

			if(playerFrame == 0) {
				animDirection = 1;
			}

			if(playerFrame == 9) {
				playerFrame = 4;
			}

			playerY += velocityY;

			if(tallLevel) {
				cameraY += velocityY;
			}

			if(velocityY < 0) {
				velocityY++;
				grounded = false;
			}

			moveFlags = 0;

			// Outside the level the player walks right on its own, both on the entry from x −36
			// and on the exit past the right end, which plays a wipe and then returns 3.
			if(playerWorldX < 0 || playerWorldX + 36 > levelWidthPx) {
				moveFlags = 2;

				if(playerWorldX > levelWidthPx) {
					if(!dying) {
						dying = true;
						pickTransitionStyle();
					}

					if(transitionDone()) {
						return 3;
					}

					transitionProgress += ChunkReader.commonData[296 + transitionStyle];
					return 0;
				}
			}
			else if(healthPoints >= 0 && timeLeft > 0) {
				moveFlags = inputKeys;
			}

			if((moveFlags & 3) != 0) {
				int tempX = playerWorldX;

				if(crouchTimer != 0) {
					crouchTimer = 0;
				}

				if((moveFlags & 2) != 0) {
					tempX += 36;
					facingDir = 0;
				}
				else {
					facingDir = 2;
				}

				// Movement is blocked when the ground under the leading edge is 12 or more pixels
				// above the feet; a lower step is climbed. Moves are 5 pixels a step, 6 while
				// airborne, and the crouch pose 10 cannot move.
				if(playerY - 12 < groundHeightAt(tempX)) {
					if(playerFrame != 10) {
						boolean moving = true;

						if((moveFlags & 2) != 0) {
							playerWorldX += 5;

							if(velocityY != 0) {
								playerWorldX++;
							}
						}
						else {
							playerWorldX -= 5;

							if(velocityY != 0) {
								playerWorldX--;
							}

							if(playerWorldX < 0) {
								playerWorldX = 0;
								moving = false;
							}
						}

						if(velocityY == 0 && playerFrame < 11 && moving) {
							grounded = false;

							if(playerFrame < 4 || playerFrame >= 10) {
								playerFrame = 4;
								animDirection = 1;
							}
						}
					}

					idleTimer = 0;
				}
			}

			// Up jumps with velocity -8 unless a crouch is active, in which case it only cancels
			// the crouch; down holds the crouch for 6 steps.
			if((moveFlags & 4) != 0) {
				if(crouchTimer != 0) {
					crouchTimer = 0;
				}
				else {
					idleTimer++;

					if(playerFrame < 11) {
						grounded = false;
						playerFrame = 11;
						animDirection = 0;
						velocityY = -8;
					}
				}
			}
			else if((moveFlags & 8) != 0 && playerFrame <= 10) {
				idleTimer++;
				crouchTimer = 6;
			}

			if(crouchTimer != 0) {
				crouchTimer--;
				grounded = false;
				playerFrame = 10;
				animDirection = 0;
			}

			// Samples ground 9, 18 and 27 pixels into the 36-pixel body and keeps the highest
			// surface, so the player stands on any ledge it overlaps. A middle sample below y 200
			// overrides that and the player drops.
			int groundLeft = groundHeightAt(playerWorldX + 9);
			int groundMid = groundHeightAt(playerWorldX + 18);
			int groundRight = groundHeightAt(playerWorldX + 36 - 9);
			groundTarget = groundMid > 200 ? groundMid : (groundLeft < groundMid ? (groundLeft < groundRight ? groundLeft : groundRight) : (groundMid < groundRight ? groundMid : groundRight));

			if(velocityY >= 0) {
				int drop = groundTarget - playerY;

				if(drop > 0) {
					// A step down smaller than 12 while not moving vertically is snapped, as is a
					// step up of at most 12. Larger drops fall, gaining 2 a step up to 12, and on
					// landing start the 4-step dust marker at the feet.
					if(drop < 12 && velocityY == 0) {
						if(tallLevel) {
							cameraY += groundTarget - playerY;
						}

						playerY = groundTarget;
						velocityY = 0;
					}
					else {
						playerFrame = 12;
						animDirection = 0;
						grounded = false;

						if(velocityY < 12) {
							velocityY += 2;
						}

						if(playerY + velocityY >= groundTarget) {
							if(tallLevel) {
								cameraY += groundTarget - playerY;
							}

							playerY = groundTarget;
							velocityY = 0;
							markerTimer = 0;
							markerY = groundTarget - 9 + 2;
							markerX = playerWorldX + 18;
						}
					}
				}
				else if(drop >= -12) {
					if(tallLevel) {
						cameraY += groundTarget - playerY;
					}

					playerY = groundTarget;
					velocityY = 0;
				}
			}

			if(grounded) {
				if(playerFrame > 3) {
					playerFrame = 0;
					animDirection = 1;
				}

				idleTimer++;
			}

			if(!dying) {
				// Pit columns hurt only when the feet are exactly on the base ground line, and
				// hurtCooldown stops the same pit from hurting again for 20 steps. A hit with
				// health left also bounces the player up.
				if((isPit(playerWorldX + 36 - hitboxMargin, playerY) || isPit(playerWorldX + hitboxMargin, playerY)) && hurtCooldown == 0) {
					healthPoints--;
					hurtCooldown = 20;

					if(healthPoints >= 0) {
						hurtPending = true;
						playerFrame = 11;
						animDirection = 0;
						velocityY = -8;
					}
				}

				if(playerY == groundTarget) {
					stompBonus = 0;
				}

				// Player hitbox height for the current pose, read from the shared table at offset
				// 64.
				byte actorHeight = ChunkReader.commonData[64 + playerFrame];

				for(int i = 0; i < 16; i++) {
					Actor actor = actors[i];

					if(actor.flags != 0) {
						actor.update(cameraX, cameraY);
						int hit;

						// A positive shot result is points and removes the shot with a splash at
						// the actor; a negative one stops the shot with a small burst.
						if(shotSpeed != 0) {
							hit = actor.checkHit(shotX, shotY - 4, 16, 19, 0, true);

							if(hit > 0) {
								shotSpeed = 0;
								updateScoreDigits(score += hit);
								splashTimer = 0;
								pendingHitX = actor.x + (actor.width - 28) / 2;
								pendingHitY = actor.y + (actor.height - 24) / 2;
								continue;
							}

							if(hit < 0) {
								shotSpeed = 0;
								burstTimer = 4;
								burstX = shotX - cameraX + 4;
								burstY = shotY - cameraY;
							}
						}

						hit = actor.checkHit(playerWorldX, playerY - actorHeight, 36, actorHeight, hurtCooldown, false);

						// Contact results: -3 restores one health, or at full health gives 40
						// steps of cooldown; -2 records a checkpoint and saves; -1 costs one
						// health; positive values are points. For points, an actor whose param is
						// past the level's enemy types is removed outright, while the others throw
						// the player upward as after a stomp.
						switch(hit) {
							case -3:
								if(healthPoints < 2) {
									healthPoints++;
								}
								else {
									hurtCooldown = 40;
								}

								killActor(i);
								break;

							case -2:
								checkpointX = actor.x;
								saveGame(livesLeft, healthPoints, ammo, stageNumber, score, checkpointX);
								killActor(i);
								break;

							case -1:
								healthPoints--;

								if(healthPoints >= 0) {
									hurtPending = true;
									hurtCooldown = 20;
								}

								break;

							case 0:
								break;

							default:
								updateScoreDigits(score += hit);

								if(actor.param > enemyTypeCount) {
									killActor(i);
									break;
								}

								splashTimer = 0;
								pendingHitX = actor.x + (actor.width - 28) / 2;
								pendingHitY = actor.y + (actor.height - 24) / 2;
								playerFrame = 4;
								animDirection = 0;
								velocityY = -8;
						}
					}
				}
			}

			// The pose decides whether and where a shot starts: idle shoots from 24 pixels up,
			// crouch from 16 and airborne poses from 44, and walking cannot shoot. Ammo 127 is
			// never spent, and mode 2's -1 never passes the ammo test.
			if(key == Canvas.FIRE && ammo > 0 && shotSpeed == 0 && !dying && !fellOff) {
				boolean ok = true;
				int y = 0;

				if(playerFrame < 4) {
					playerFrame = 13;
					y = playerY - 24;
				}
				else if(playerFrame == 10) {
					crouchTimer = 6;
					playerFrame = 14;
					y = playerY - 16;
				}
				else if(playerFrame == 11 || playerFrame == 12) {
					playerFrame = 15;
					y = playerY - 44;
				}
				else {
					ok = false;
				}

				if(ok) {
					animDirection = 0;

					if(ammo != 127) {
						ammo--;
					}

					ammoDigits[1] = (char)(48 + ammo);
					shotX = playerWorldX + 10;
					shotY = y;
					shotSpeed = facingDir == 0 ? 10 : -10;
					shotFrame = 0;
				}
			}

			// The camera x from before scrolling is kept so updateSpawns can find records that
			// crossed either screen edge this step.
			moveFlags = cameraX;
			scrollCamera(true);
			updateSpawns(moveFlags, cameraX);
			viewY = cameraY;

			// viewY clamps the drawn view to the level while cameraY itself may run past it; death
			// below the view is tested against viewY.
			if(tallLevel) {
				if(cameraY < 0) {
					viewY = 0;
				}

				if(cameraY + 117 > levelHeightPx) {
					viewY = levelHeightPx - 117;
				}
			}

			if(hurtCooldown > 0) {
				hurtCooldown--;

				// While hurt, each 4-step burst starts at a random x 8–26 pixels into the body,
				// and the next starts only after the previous one ends.
				if(burstTimer == -1) {
					burstTimer = 4;
					burstX = playerWorldX - cameraX + 8 + Math.abs(nextRandom()) % 19;
					burstY = playerY - 48 - 4 - viewY + (48 - ChunkReader.commonData[(playerFrame << 2) + 3]);
				}
			}

			if(burstTimer != -1) {
				burstTimer--;
				burstY -= 5;
			}

			if(shotSpeed != 0) {
				shotOriginX = cameraX;
				shotOriginY = viewY;
				shotX += shotSpeed;

				// Shot x is compared with the camera each step; it ends once fully past either
				// screen edge, and the flip bit alternates its frame.
				if(shotX - shotOriginX > 128) {
					shotSpeed = 0;
				}

				if(shotX - shotOriginX < -16) {
					shotSpeed = 0;
				}

				shotFrame ^= 2;
			}

			if(markerTimer != -1) {
				markerTimer++;

				if(markerTimer == 4) {
					markerTimer = -1;
				}
			}

			if(hitTimer != -1) {
				hitY -= hitTimer;
				hitTimer++;

				if(hitTimer >= 12) {
					hitTimer = -1;
				}
			}

			if(velocityY < 0) {
				playerFrame = 11;
			}

			if(timeLeft > 0 && !dying) {
				timeLeft--;
			}

			// Running out of time, dropping below the view or losing the last health starts a
			// splash. After 15 steps a wipe plays, then a life is lost and the level restarts from
			// checkpointX, with mode 1 ammo refilled to 5.
			if(timeLeft <= 0 || playerY - viewY > 117 || healthPoints < 0) {
				if(!fellOff) {
					splashTimer = 0;
					pendingHitX = playerWorldX + 4;
					pendingHitY = playerY - 48 + 12;
					fellOff = true;
					deathTimer = 0;
				}

				if(deathTimer < 15) {
					deathTimer++;
				}
				else {
					if(!dying) {
						dying = true;
						pickTransitionStyle();
					}

					if(transitionDone()) {
						livesLeft--;
						healthPoints = 2;

						if(gameMode == 1) {
							ammo = 5;
						}

						if(livesLeft < 0) {
							return 4;
						}

						markSpawnedEnemies();
						actors = null;
						startLevel();
					}
					else {
						transitionProgress += ChunkReader.commonData[296 + transitionStyle];
					}
				}
			}

			if(splashTimer >= 0) {
				splashTimer++;

				if(splashTimer == 5) {
					splashTimer = -1;
				}
			}

			return 0;
		}
		else {
			// Paused: up and down pick a row; fire on row 0 returns 9, and fire on row 1 falls
			// through to the same resume path as -70000.
			setSoftKeys(ChunkReader.getString(20), ChunkReader.getString(19));
			stopSound();

			switch(key) {
				case Canvas.UP:
					pauseSelection = 0;
					break;

				case Canvas.DOWN:
					pauseSelection = 1;
					break;

				case Canvas.FIRE:
					if(pauseSelection == 0) {
						return 9;
					}

				case -70000:
					setSoftKeys(null, ChunkReader.getString(24));
					pauseSelection = -1;
			}

			return 0;
		}
	}

	/**
	 * Draw order: black fill, tile map, actors, burst, shot, dust marker, player, hit effect,
	 * splash, idle prompt, HUD, wipe and pause menu. A step with damage paints the whole area red
	 * instead.
	 */
	public static void drawGame()
	{
		if(!hurtPending || pauseSelection >= 0) {
			setColor(0);
			fillRectClipped(0, 0, 128, 117);
			drawMapAt(cameraX, viewY);

			int i;
			for(i = 0; i < 16; i++) {
				if(actors[i].flags != 0) {
					Actor actor = actors[i];
					// Actors from the level's enemy types use that stage's sprite ids; other
					// params up to 24 use picture 43, and the rest picture 4.
					actor.draw(cameraX, viewY, getSprite(actor.param < enemyTypeCount ? enemySpriteIds[actor.param] : (actor.param < 25 ? 43 : 4)));
				}
			}

			Picture sprite = getSprite(2);

			if(burstTimer != -1) {
				// The burst grows as its timer counts down: timers 3, 2, 1, 0 give squares of 3,
				// 5, 7 and 9 pixels cut from one spot of sprite sheet 2.
				int size = 9 - burstTimer * 2;
				drawSpriteClipped(sprite, burstX - size / 2, burstY - size / 2, 37 - size / 2, 21 - size / 2, size, size, 0);
			}

			drawShot();

			if(healthPoints >= 0) {
				if(markerTimer != -1 && !dying) {
					drawSpriteClipped(sprite, markerX - cameraX - 12 - markerTimer - markerTimer, markerY - viewY, 42 + (markerTimer - 1) * 12, 18, 12, 9, 0);
					drawSpriteClipped(sprite, markerX - cameraX + markerTimer + markerTimer, markerY - viewY, 42 + (markerTimer - 1) * 12, 18, 12, 9, 2);
				}

				// Skipping odd cooldown steps makes the player blink while invulnerable.
				if((hurtCooldown & 1) == 0 && timeLeft > 0) {
					drawWalkingPlayer(playerWorldX - cameraX, playerY - 48 - viewY, playerFrame, facingDir);
				}
			}

			if(hitTimer != -1) {
				drawSpriteClipped(sprite, hitX - cameraX, hitY - viewY, 29, 0, 16, 16, (hitTimer & 1) == 1 ? 2 : 0);
			}

			if(splashTimer > 0) {
				i = splashTimer - 1;
				// Four copies of one 28×24 frame move apart 16 pixels per step along both axes,
				// with the vertical pair using a frame that advances with the step.
				int spX = pendingHitX - (i << 4);
				int spY = pendingHitY;
				Picture splash = getSprite(16);
				drawSpriteFrame(splash, spX, spY, viewY, 4, 0);
				drawSpriteFrame(splash, spX + (i << 5), spY, viewY, 4, 2);
				int spY2 = spY - (i << 4);
				drawSpriteFrame(splash, pendingHitX, spY2, viewY, i, 1);
				drawSpriteFrame(splash, pendingHitX, spY2 + (i << 5), viewY, i, 0);
			}

			if(!dying && idleTimer > 30 && (idleTimer / 3 & 1) != 0) {
				drawSpriteClipped(sprite, 96, 23, 0, 15, 32, 12, 0);
			}

			drawHud();

			if(dying) {
				drawTransition();
			}

			if(pauseSelection >= 0) {
				drawMenuBoxAt(menuItems, pauseSelection + 1);
			}
		}
		else {
			setColorRgb(255, 0, 0);
			fillRectClipped(0, 0, 128, 117);
		}
	}

	private static void drawSpriteFrame(Picture sprite, int x, int y, int camY, int frame, int flip)
	{
		drawSpriteClipped(sprite, x - cameraX, y - camY, frame * 28, 0, 28, 24, flip);
	}

	/**
	 * Frees actors that passed the left edge or fell below the level, marking their records as
	 * used so they stay gone, except kinds 5 and 6 and types 10 and up. It then spawns records
	 * that came on screen from either side and moves both scan indices to the new edges.
	 */
	private static void updateSpawns(int fromX, int toX)
	{
		int left = fromX + 128;
		int right = toX + 128;

		int i;
		for(i = 0; i < 16; i++) {
			Actor actor = actors[i];

			if(actor.flags != 0 && (actor.x + actor.width < toX && actor.facing == 0 || actor.y > levelHeightPx)) {
				actor.flags = 0;

				if(actor.type < 10 && actor.type != 6 && actor.type != 5) {
					// Records are marked used by storing -(type+1), which can be undone: type 3
					// becomes -4, and -(-4+1) gives 3 again. Type 0 becomes -1, so a used record
					// is always negative.
					levelData[actor.recordIndex + 1] = (byte)(-(levelData[actor.recordIndex + 1] + 1));
				}
			}
		}

		// trySpawn returns true for used records and for spawned ones, so the forward scan steps
		// over both and stops at the first record not yet due.
		while(trySpawn(scanIndex, fromX, toX, left, right)) {
			scanIndex += 3;
		}

		if(previousIndex != -1) {
			while(trySpawn(previousIndex, fromX, toX, left, right)) {
				if(previousIndex == firstRecordIndex) {
					previousIndex = -1;
					break;
				}

				previousIndex -= 3;
			}
		}

		advanceScan(right, true);
		advanceScan(toX, false);
	}

	/**
	 * Forward mode sets scanIndex to the first record whose column x lies beyond limit. Backward
	 * mode sets previousIndex to the last record whose right edge is at or before limit, or -1
	 * when even the first record is not.
	 */
	private static void advanceScan(int limit, boolean forward)
	{
		int index;
		if(forward) {
			index = scanIndex;

			if(columnToX(index) > limit) {
				do {
					index -= 3;
				} while(columnToX(index) > limit);

				index += 3;
			}
			else {
				do {
					index += 3;
				} while(columnToX(index) <= limit);
			}

			scanIndex = index;
		}
		else {
			if(previousIndex != -1) {
				index = previousIndex;
			}
			else {
				index = firstRecordIndex;
			}

			if(columnToX(index) + actorWidth(levelData[index + 1]) > limit) {
				do {
					if(index == firstRecordIndex) {
						index = -1;
						break;
					}

					index -= 3;
				} while(columnToX(index) + actorWidth(levelData[index + 1]) > limit);
			}
			else {
				do {
					index += 3;
				} while(columnToX(index) + actorWidth(levelData[index + 1]) <= limit);

				index -= 3;
			}

			previousIndex = index;
		}
	}

	/**
	 * A record spawns when its column x entered the strip just right of the old screen edge, or
	 * its right edge crossed the left screen edge while the camera moved left. It is placed in the
	 * first free slot, resting on the ground at its column lifted by the record's third byte. A
	 * record that already has a live actor returns false.
	 */
	private static boolean trySpawn(int index, int fromX, int toX, int left, int right)
	{
		int colX = columnToX(index);
		byte type = levelData[index + 1];

		if(type < 0) {
			return true;
		}
		else {
			byte spawnType;

			if(type < enemyTypeCount) {
				// Types below the enemy count refer to the stage's kind table; higher values are
				// kinds themselves.
				spawnType = levelData[2 + type];
			}
			else {
				spawnType = type;
			}

			int width = getKindWidth(spawnType);
			boolean spawn = false;

			if(left < colX && right >= colX) {
				spawn = true;
			}

			if(fromX > colX + width && toX <= colX + width) {
				spawn = true;
			}

			if(spawn) {
				int groundY = groundHeightAt(colX);

				if(groundY > levelHeightPx) {
					groundY = groundLevel;
				}

				for(int i = 0; i < 16; i++) {
					Actor actor = actors[i];

					if(actor.flags == 0) {
						for(int j = 0; j < 16; j++) {
							if(actors[j].flags != 0 && actors[j].recordIndex == index) {
								return false;
							}
						}

						actor.setup(playerWorldX, colX, groundY - getKindHeight(spawnType) - levelData[index + 2], width, getKindHeight(spawnType), type, spawnType, index);
						return spawn;
					}
				}
			}

			return spawn;
		}
	}

	/**
	 * Ground bytes up to 96 are offsets below the base line; larger bytes mark pits, whose height
	 * is reported as the base line itself.
	 */
	public static int groundHeightAt(int x)
	{
		byte tile = levelData[levelDataOffset + columnAt(x)];
		int groundY = groundLevel;

		if(tile <= 96) {
			groundY += tile;
		}

		return groundY;
	}

	/**
	 * A pit only counts when y is exactly on the base line, so a player in the air over a pit is
	 * not hurt until landing on it.
	 */
	public static boolean isPit(int x, int y)
	{
		return levelData[levelDataOffset + columnAt(x)] > 96 && y == groundLevel;
	}

	/**
	 * Rebuilds the "m:ss" digits only when the shown second changes; 8 steps make one second, so
	 * 1440 steps become 180 seconds, "3:00". Health is one icon every 15 pixels from x 49, and
	 * ammo appears only in mode 1.
	 */
	private static void drawHud()
	{
		int iconX = 49;
		int sec = timeLeft >> 3;

		if(lastTimeShown != sec) {
			int rem = sec % 60;
			timeDigits[0] = (char)(48 + sec / 60);
			timeDigits[2] = (char)(48 + rem / 10);
			timeDigits[3] = (char)(48 + rem % 10);
			lastTimeShown = sec;
		}

		Picture sprite = getSprite(2);

		for(int i = 0; i < healthPoints; iconX += 15) {
			drawSpriteClipped(sprite, iconX, 1, 78, 20, 14, 7, 0);
			i++;
		}

		drawSprite(sprite, 0, 0, 0, 16, 15);
		drawDigitPair(livesDigits, 17, 0);

		if(gameMode == 1) {
			drawSpriteClipped(sprite, 0, 104, 45, 0, 16, 13, 0);
			drawDigitPair(ammoDigits, 17, 117 - App.lineHeight);
		}

		drawDigits5(scoreDigits, scoreX);
		drawCenteredChars(timeDigits, App.lineHeight + 1);
	}

	/**
	 * Facing right puts the camera at the player's x; facing left keeps the player 92 pixels in,
	 * which is 128 minus the 36-pixel body, at the right edge. The target is held within the
	 * level, and when clamped the camera moves at most 8 pixels a step.
	 */
	private static void scrollCamera(boolean clamp)
	{
		int targetX = playerWorldX;

		if(facingDir != 0) {
			targetX -= 92;
		}

		if(targetX < 0) {
			targetX = 0;
		}

		if(targetX + 128 > levelWidthPx) {
			targetX = levelWidthPx - 128;
		}

		int delta = targetX - cameraX;

		if(clamp) {
			if(delta > 8) {
				delta = 8;
			}

			if(delta < -8) {
				delta = -8;
			}
		}

		cameraX += delta;
	}

	/**
	 * Clamps to 0..levelCols−1, so positions off either end read the edge column.
	 */
	private static int columnAt(int x)
	{
		int column = x / 12;

		if(column < 0) {
			return 0;
		}
		else {
			return column >= levelCols ? levelCols - 1 : column;
		}
	}

	/**
	 * Marks the record used so the actor does not respawn, then starts the hit effect at its
	 * position.
	 */
	private static void killActor(int i)
	{
		levelData[actors[i].recordIndex + 1] = (byte)(-(levelData[actors[i].recordIndex + 1] + 1));
		hitX = actors[i].x;
		hitY = actors[i].y;
		hitTimer = 1;
	}

	/**
	 * Record columns are unsigned bytes, with 255 as the terminator; the result is the centre of
	 * that 12-pixel column, so column 3 gives 42.
	 */
	private static int columnToX(int index)
	{
		return (levelData[index] & 255) * 12 + 6;
	}

	private static int actorWidth(int type)
	{
		if(type >= 0) {
			if(type < enemyTypeCount) {
				return ChunkReader.commonData[285 + levelData[2 + type]];
			}
			else {
				return getKindWidth(type);
			}
		}
		else {
			return 36;
		}
	}

	/**
	 * With a checkpoint, every record up to and including the first one of kind 23 is marked used,
	 * except kind 6, and every used record after it is restored. Without a checkpoint, all used
	 * records are restored. A checkpoint restart therefore brings back only the actors beyond it.
	 */
	private static void markSpawnedEnemies()
	{
		int index = firstRecordIndex;
		boolean found = false;

		if(checkpointX != 0) {
			while(found == false) {
				byte type = levelData[index + 1];

				if(type >= 0) {
					if(type < enemyTypeCount) {
						type = levelData[2 + type];
					}

					if(type != 6) {
						levelData[index + 1] = (byte)(-(levelData[index + 1] + 1));
					}

					if(type == 23) {
						found = true;
					}
				}
				else if(-(type + 1) == 23) {
					found = true;
				}

				index += 3;
			}
		}
		else {
			found = true;
		}

		// Runs until the terminator column 255 that ends the record list.
		while((levelData[index] & 255) < 255) {
			byte type = levelData[index + 1];

			if(type < 0) {
				if(found) {
					levelData[index + 1] = (byte)(-(type + 1));
				}
				else if(-(type + 1) == 23) {
					found = true;
				}
			}

			index += 3;
		}
	}

	/**
	 * Debug mode is on when string 0 starts with '1'; updateIntro then skips steps 45–60.
	 */
	public static void initIntro()
	{
		tick = 0;
		setSoftKeys("", "");
		setSoftKeyLayout(0xfffffe);
		debugMode = ChunkReader.getString(0).charAt(0) == '1';
	}

	/**
	 * Three phases end at steps 15, 45 and 60, and a key jumps to the next boundary. At step 61,
	 * or a key after step 60, it plays sound 13 and returns 7.
	 */
	public static int updateIntro(int key)
	{
		tick++;

		if(debugMode && tick >= 45 && tick < 61) {
			tick = 61;
		}

		if(key != 0) {
			if(tick < 15) {
				tick = 15;
			}
			else if(tick < 45) {
				tick = 45;
			}
			else {
				if(tick >= 60) {
					return 7;
				}

				tick = 60;
			}
		}

		if(debugMode && tick >= 45 && tick < 61) {
			tick = 61;
		}

		if(tick > 60) {
			playSound(13);
			return 7;
		}
		else {
			if(tick == 61) {
				playSound(13);
			}

			return 0;
		}
	}

	public static void releaseIntroAssets()
	{
		releaseAssets();
	}

	/**
	 * The box grows from 1/15 of the picture's size to full size over the first 15 steps, showing
	 * the top half of picture 39 before step 45 and the bottom half after it.
	 */
	public static void drawIntro()
	{
		if(tick < 60) {
			Picture sprite = getSprite(39);
			int max = Math.max(1, 15 - tick);
			int fullW = sprite.getWidth();
			int halfH = sprite.getHeight() / 2;
			fillBackdrop();
			drawSpriteCentered(sprite, (128 - fullW / max) / 2, (117 - halfH / max) / 2, fullW / max, halfH / max, Graphics.TOP | Graphics.LEFT, 0, tick < 45 ? 0 : halfH, fullW, halfH);
		}
	}

	public static void initTitle()
	{
		tick = 0;
		setSoftKeyLayout(0);
	}

	/**
	 * Any key returns 9, and 150 steps without one return 12.
	 */
	public static int updateTitle(int key)
	{
		tick++;
		advanceScroll();
		setSoftKeys(ChunkReader.getString(18), null);

		if(key != 0) {
			return 9;
		}

		if(tick > 150) {
			return 12;
		}

		return 0;
	}

	public static void drawTitle()
	{
		drawBackground();
		drawCenterImage(getSprite(45));
		drawCenteredString(ChunkReader.getString(2), 117 - App.lineHeight);
	}

	public static void initLevelComplete()
	{
		tick = 0;
		menuItems = splitLines(12);
		stopSound();
		playSound(11);

		// On stage 5 the second soft key is left empty, matching updateBonus, which ignores -70000
		// there.
		if(stageNumber != 5) {
			setSoftKeys(ChunkReader.getString(18), ChunkReader.getString(25));
		}
		else {
			setSoftKeys(ChunkReader.getString(18), null);
		}

		setSoftKeyLayout(0);
		checkpointX = 0;
		releaseAssets();
	}

	public static void releaseBonusAssets()
	{
		releaseAssets();
		saveGame(livesLeft, healthPoints, ammo, stageNumber, score, checkpointX);
	}

	/**
	 * Moves remaining time into score 100 at a time while over 100, then by 10 and by 1, one chunk
	 * per step. Fire first adds the rest at once, and then leaves: stage 5 returns 5, other stages
	 * step forward and return 20 for even stages or 22 for odd ones. -70000 adds the time and
	 * returns 9.
	 */
	public static int updateBonus(int key)
	{
		tick++;
		advanceScroll();

		if(key == -70000 && stageNumber != 5) {
			score += timeLeft;
			timeLeft = 0;
			writeDigits(160, 4, score);
			stageNumber++;
			checkpointX = 0;
			return 9;
		}
		else if(key == Canvas.FIRE) {
			if(timeLeft <= 0) {
				writeDigits(160, 4, score);

				if(stageNumber == 5) {
					return 5;
				}
				else {
					return (++stageNumber & 1) == 0 ? 20 : 22;
				}
			}

			score += timeLeft;
			timeLeft = 0;
		}
		else if(timeLeft > 100) {
			score += 100;
			timeLeft -= 100;
		}
		else if(timeLeft > 10) {
			score += 10;
			timeLeft -= 10;
		}
		else if(timeLeft > 0) {
			score++;
			timeLeft--;
		}

		return 0;
	}

	public static void drawBonus()
	{
		drawBackground();
		drawWalkingPlayer(0, -10, 4 + tick % 5, 0);
		drawWalkingPlayer(92, -10, 4 + tick % 5, 2);
		int y = 117 - App.lineHeight * 7;
		drawCenteredAlert(menuItems[0], Math.min(36, y));
		// Rows 3 and 6 are overwritten each frame with the live counters; the other rows come from
		// string 12.
		menuItems[3] = formatInt(timeLeft);
		menuItems[6] = formatInt(score);

		for(int i = 1; i < 7; i++) {
			if(i != 3 && i != 6) {
				drawCenteredAlert(menuItems[i], y + i * App.lineHeight);
			}
			else {
				drawCenteredString(menuItems[i], y + i * App.lineHeight);
			}
		}
	}

	public static void initStageTitle()
	{
		tick = 0;
		setSoftKeys(null, null);
		setSoftKeyLayout(0);
		releaseAssets();
		playSound(26);
		App.collectGarbage();
	}

	public static void emptyStep()
	{
	}

	/**
	 * Loads a stage one step per call using tick, which initStageTitle zeroes, so the progress bar
	 * can redraw between steps. Picture 27+stage/2 becomes the tileset, chunk 46+stage the tile
	 * map and chunk 56+stage the level data. Each call returns 0 until step 8 is done, then 2.
	 */
	public static int loadStage(int index)
	{
		App.collectGarbage();

		switch(++tick) {
			case 1:
				return 0;

			case 2:
				releaseTiles();
				Picture sprite = getSprite(27 + stageNumber / 2);
				tileImage = sprite.image;
				return 0;

			case 3:
				ChunkReader reader = ChunkReader.open(46 + stageNumber);
				reader.readSize();
				levelCols = reader.readByte() & 255;
				levelRows = reader.readByte() & 255;
				tileMap = new byte[levelCols][levelRows];
				mapCols = levelCols;
				mapRows = levelRows;
				// A 12×11 tile window is 144×132 pixels, enough to cover the 128×117 area at any
				// sub-tile offset.
				viewCols = 12;
				viewRows = 11;

				if(viewRows > mapRows) {
					viewRows = mapRows;
				}

				decodeLevel(reader);
				return 0;

			case 4:
				return 0;

			case 5:
				reader = ChunkReader.open(56 + stageNumber);
				reader.readSize();
				// The size is stored as two base-100 digits, high first: bytes 12 and 34 give
				// 1234.
				int size = reader.readByte() * 100 + reader.readByte();
				levelData = new byte[size];
				levelData[0] = reader.readByte();
				levelData[1] = reader.readByte();

				// Reads the type count byte's worth of kinds plus one more byte, the time value,
				// into slots 2..n+2.
				for(int i = 0; i < levelData[1] + 1; i++) {
					levelData[2 + i] = reader.readByte();
				}

				int pos = 3 + levelData[1];

				// Ground heights are run-length encoded, one entry per column.
				int col = 0;
				while(col < levelCols) {
					int run = reader.readByte() & 255;
					byte value = reader.readByte();

					for(int k = 0; k < run; k++) {
						levelData[pos++] = value;
						col++;
					}
				}

				for(int i = pos; i < size; i++) {
					levelData[i] = reader.readByte();
				}

				return 0;

			case 6:
				enemyTypeCount = levelData[1];
				enemySpriteIds = new int[enemyTypeCount];

				for(int i = 0; i < enemyTypeCount; i++) {
					int spriteId = 5 + levelData[2 + i];

					// Kind 8 would map to picture 13; it is redrawn with picture 6 and treated as
					// kind 1.
					if(spriteId == 13) {
						spriteId = 6;
						levelData[2 + i] = 1;
					}

					enemySpriteIds[i] = spriteId;
					ChunkReader.cacheEntry(spriteId);
				}

				return 0;

			// Preloads pictures the game draws often (player poses 67–82, effects and items) and
			// then drops the raw resource bytes to free memory.
			case 7:
				ChunkReader.cacheEntry(32);
				ChunkReader.cacheEntry(16);
				ChunkReader.cacheEntry(2);
				ChunkReader.cacheEntry(43);
				ChunkReader.cacheEntry(4);

				for(int i = 67; i <= 82; i++) {
					ChunkReader.cacheEntry(i);
				}

				ChunkReader.resourceData = null;
				App.collectGarbage();
				return 0;

			case 8:
				return 0;
		}

		return 2;
	}

	public static void drawStageTitle()
	{
		clearScreen();
		int y = 18;
		Picture sprite = getSprite(45);
		drawSpriteSimple(sprite, 64, y, Graphics.TOP | Graphics.HCENTER);
		int textY = sprite.getHeight() + 5;
		// Stage numbers read as world-part: stage 3 shows "2-2". The bar fills 9 pixels per load
		// step inside a 76-pixel frame.
		drawCenteredString(ChunkReader.getString(13) + (stageNumber / 2 + 1) + "-" + ((stageNumber & 1) + 1), y + textY);
		setColorRgb(0, 32, 208);
		drawRectFrame(26, y + textY + App.lineHeight + 1, 76, 8);
		setColor(0xfffffe);
		fillRectClipped(28, y + textY + App.lineHeight + 3, tick * 9 + 1, 5);
	}

	public static void releaseStageAssets()
	{
		releaseAssets();
	}

	public static void initMainMenu()
	{
		tick = 0;
		menuItems = splitLines(14);
		setSoftKeys(ChunkReader.getString(20), ChunkReader.getString(23));
		setSoftKeyLayout(0);
		releaseAssets();
	}

	/**
	 * 200 idle steps return 1. Rows 0–3: continue or start, 6, help via 19 with saveData[167] set,
	 * and 11 for the last row, which -70000 also selects.
	 */
	public static int onMainMenuKey(int key)
	{
		tick++;

		if(key != 0) {
			tick = 0;
		}

		if(tick > 200) {
			return 1;
		}
		else {
			switch(key) {
				case -70000:
					menuOption = 3;
					return 11;

				case Canvas.UP:
					if(menuOption > 0) {
						menuOption--;
					}

					advanceScroll();
					return 0;

				case Canvas.DOWN:
					if(menuOption < 3) {
						menuOption++;
					}

					advanceScroll();
					return 0;

				case Canvas.FIRE:
					switch(menuOption) {
						case 0:
							// Lives slot 4 means 3 lives as saved at a fresh start; with a zero
							// score that save holds no progress, so a new game starts through 18
							// instead of offering to continue through 10.
							return App.saveData[150] != 0 && (App.saveData[150] != 4 || readDigits(154, 4) != 0) ? 10 : 18;

						case 1:
							return 6;

						case 2:
							App.saveData[167] = 1;
							return 19;

						default:
							menuOption = 3;
							return 11;
					}

				default:
					advanceScroll();
					return 0;
			}
		}
	}

	public static void drawMainMenu()
	{
		drawBackground();
		drawMenuBox(menuItems, menuOption, tick);
	}

	public static void initContinue()
	{
		tick = 0;
		menuIndex = 0;
		menuItems = splitLines(1);
		setSoftKeys(ChunkReader.getString(20), ChunkReader.getString(19));
		setSoftKeyLayout(0);
	}

	/**
	 * Continuing restores the saved run and derives the mode from ammo (127, 5 or -1, as set by
	 * onOptionsKey). It returns 20 for an even stage without a checkpoint, else 22. Declining
	 * files the saved run into the high scores and returns 18.
	 */
	public static int onContinueKey(int key)
	{
		tick++;

		if(key != 0) {
			tick = 0;
		}

		if(tick > 200) {
			return 9;
		}

		switch(key) {
			case -70000:
				return 9;

			case Canvas.UP:
				menuIndex = 0;
				break;

			case Canvas.DOWN:
				menuIndex = 1;
				break;

			case Canvas.FIRE:
				if(menuIndex == 0) {
					livesLeft = App.saveData[150] - 1;
					healthPoints = App.saveData[151];
					ammo = App.saveData[152];
					stageNumber = App.saveData[153];
					score = readDigits(154, 4);
					checkpointX = readDigits(158, 2);

					if(ammo == 127) {
						gameMode = 0;
					}
					else if(ammo == -1) {
						gameMode = 2;
					}
					else {
						gameMode = 1;
					}

					return (stageNumber & 1) == 0 && checkpointX == 0 ? 20 : 22;
				}
				else {
					updateHighScores(readDigits(154, 4), App.saveData[153]);
					checkpointX = 0;
					return 18;
				}
		}

		advanceScroll();
		return 0;
	}

	public static void drawContinue()
	{
		drawBackground();
		drawMenuBox(menuItems, menuIndex, tick);
	}

	public static void initRanking()
	{
		tick = 0;
		menuItems = splitLines(15);
		// Content height: a heading line with 3 pixels of gap, then three entries of three lines
		// plus a 24-pixel rule.
		scrollMaxY = App.lineHeight + 3 + 3 * (3 * App.lineHeight + 24);

		for(int i = 0; i < 3; i++) {
			// Appends each score as five digits and each stage as world-part, such as stage 4
			// shown as "3-1".
			menuItems[i * 3 + 2] = menuItems[i * 3 + 2] + formatInt(readDigits(i * 6, 4));
			menuItems[i * 3 + 3] = menuItems[i * 3 + 3] + (readDigits(i * 6 + 4, 2) / 2 + 1) + '-' + ((readDigits(i * 6 + 4, 2) & 1) + 1);
		}

		setSoftKeys(ChunkReader.getString(26), null);
		setSoftKeyLayout(0);
	}

	/**
	 * Holding a direction through inputKeys scrolls 3 pixels a step, stopping where the last line
	 * reaches the bottom; fire returns 9.
	 */
	public static int onRankingKey(int key)
	{
		blinkTick++;

		if(key == Canvas.FIRE) {
			return 9;
		}
		else {
			if((key == Canvas.UP || inputKeys == 4) && tick > 0) {
				tick -= 3;
			}

			if((key == Canvas.DOWN || inputKeys == 8) && tick < scrollMaxY - 117) {
				tick += 3;
			}

			advanceScroll();
			return 0;
		}
	}

	public static void drawRanking()
	{
		drawBackground();
		int y = -tick;
		drawCenteredAlert(menuItems[0], y);
		int rowY = y + (App.lineHeight + 3);
		Picture sprite = getSprite(44);
		int spriteW = sprite.getWidth();

		for(int i = 1; i < 10; i++) {
			if(i % 3 == 1) {
				int iconY = rowY + 12 + App.lineHeight / 2 - 8;
				drawCenteredAlert(menuItems[i], rowY + 12);
				drawSpriteClipped(sprite, 56 - spriteW, iconY, 0, 86, 64, 16, 0);
				drawSpriteClipped(sprite, 72, iconY, 0, 86, 64, 16, 2);
				rowY += 24;
			}
			else {
				drawCenteredString(menuItems[i], rowY);
			}

			rowY += App.lineHeight;
		}

		// A blinking arrow shows while there is more content below, lit for 2 of every 4 steps.
		if(tick < scrollMaxY - 117 && blinkTick % 4 < 2) {
			drawSpriteClipped(sprite, 58, 111, 0, 76, 12, 6, 0);
		}
	}

	public static void initModeUnlocked()
	{
		menuItems = wrapText(16);
		setSoftKeys(ChunkReader.getString(18), null);
	}

	public static int onModeUnlockedKey(int key)
	{
		advanceScroll();
		return key == Canvas.FIRE ? 9 : 0;
	}

	public static void drawModeUnlocked()
	{
		drawBackground();
		int y = (117 - menuItems.length * App.lineHeight) / 2;

		for(int i = 0; i < menuItems.length; y += App.lineHeight) {
			drawCenteredString(menuItems[i], y);
			i++;
		}
	}

	public static int nextRandom()
	{
		if(random == null) {
			random = new Random();
		}

		// Clears bit 27 of the random int; callers take abs and a modulus of the result.
		return random.nextInt() & 0xf7ffffff;
	}

	/**
	 * Must be called with each new Graphics before drawing; it resets the clip to the full screen
	 * and wraps the same Graphics for flipped drawing.
	 */
	public static void setGraphics(Graphics g)
	{
		graphics = g;
		graphics.setFont(App.font);
		clipX = 0;
		clipY = 0;
		clipWidth = screenWidth;
		clipHeight = screenHeight;
		directGraphics = DirectUtils.getDirectGraphics(graphics);
	}

	/**
	 * Frames lie side by side in the picture, so frame f starts at x f·width.
	 */
	public static void drawSprite(Picture sprite, int x, int y, int frame, int width, int height)
	{
		drawSpriteRegion(sprite, frame * width, 0, width, height, x, y);
	}

	/**
	 * Centres the image on (64, 58), the middle of the 128×117 area.
	 */
	public static void drawCenterImage(Picture sprite)
	{
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		graphics.drawImage(sprite.image, 64, 58, Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * Clips to the target rectangle and draws the whole picture offset so that the source region
	 * lands at (x, y). For a flip the offset uses the mirrored position of the region: flip 1
	 * mirrors vertically and flip 2 horizontally. Other flip codes draw nothing.
	 */
	public static void drawSpriteClipped(Picture sprite, int x, int y, int srcX, int srcY, int width, int height, int flip)
	{
		if(isVisibleRect(x, y, width, height)) {
			switch(flip) {
				case 0:
					directGraphics.drawImage(sprite.image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT, 0);
					break;

				case 1:
					directGraphics.drawImage(sprite.image, x - srcX, y - (sprite.getHeight() - srcY - height), Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_VERTICAL);
					break;

				case 2:
					directGraphics.drawImage(sprite.image, x - (sprite.getWidth() - srcX - width), y - srcY, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
			}
		}
	}

	private static void drawSpriteRegion(Picture sprite, int srcX, int srcY, int width, int height, int x, int y)
	{
		if(isVisibleRect(x, y, width, height)) {
			graphics.drawImage(sprite.image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Clips to the target box and centres the source region inside it, so a box smaller than the
	 * region shows only its middle.
	 */
	public static void drawSpriteCentered(Picture sprite, int x, int y, int w, int h, int anchor, int srcX, int srcY, int srcW, int srcH)
	{
		graphics.setClip(x, y, w, h);
		graphics.drawImage(sprite.image, x + w / 2 - (srcW / 2 + srcX), y + h / 2 - (srcH / 2 + srcY), Graphics.TOP | Graphics.LEFT);
	}

	public static void drawSpriteSimple(Picture sprite, int x, int y, int anchor)
	{
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		graphics.drawImage(sprite.image, x, y, anchor);
	}

	public static void clearScreen()
	{
		graphics.setColor(0);
		graphics.fillRect(clipX, clipY, clipWidth, clipHeight);
	}

	public static void fillBackdrop()
	{
		graphics.setColor(0xfffffe);
		graphics.fillRect(clipX, clipY, clipWidth, clipHeight);
	}

	public static void setColorRgb(int r, int g, int b)
	{
		graphics.setColor(r, g, b);
	}

	public static void setColor(int color)
	{
		graphics.setColor(color);
	}

	public static void drawRectFrame(int x, int y, int w, int h)
	{
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		graphics.drawRect(x, y, w, h);
	}

	public static void fillRectClipped(int x, int y, int w, int h)
	{
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		graphics.fillRect(x, y, w, h);
	}

	/**
	 * Clamps the rectangle to the screen; later helpers clip to it.
	 */
	public static void setClipRect(int x, int y, int w, int h)
	{
		if(x < 0) {
			w += x;
			x = 0;
		}

		if(y < 0) {
			h += y;
			y = 0;
		}

		clipX = x;
		clipY = y;
		clipWidth = x + w > screenWidth ? screenWidth - x : w;
		clipHeight = y + h > screenHeight ? screenHeight - y : h;
	}

	/**
	 * Intersects the target with the current clip and the screen, and sets that as the Graphics
	 * clip. It returns false when the overlap is empty, so callers can skip the draw.
	 */
	private static boolean isVisibleRect(int x, int y, int w, int h)
	{
		int left = clipX;
		int cx1 = x;
		int x0 = cx1 < left ? left : cx1;
		int top = clipY;
		int cy1 = y;
		int y0 = cy1 < top ? top : cy1;
		int right = clipX + clipWidth;
		int x1 = x + w;
		int cw = (x1 > right ? right : x1) - x0;
		int bottom = clipY + clipHeight;
		int y1 = y + h;
		int ch = (y1 > bottom ? bottom : y1) - y0;

		if(x0 < 0) {
			cw += x0;
			x0 = 0;
		}

		if(y0 < 0) {
			ch += y0;
			y0 = 0;
		}

		if(x0 + cw > screenWidth) {
			cw = screenWidth - x0;
		}

		if(y0 + ch > screenHeight) {
			ch = screenHeight - y0;
		}

		if(cw > 0 && ch > 0) {
			graphics.setClip(x0, y0, cw, ch);
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Like the other text helpers it moves text down 1 pixel; it always draws exactly two chars.
	 */
	public static void drawDigitPair(char[] digits, int x, int y)
	{
		y++;
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		graphics.setColor(0xfffffe);
		graphics.drawChars(digits, 0, 2, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static void drawDigits5(char[] digits, int x)
	{
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		graphics.setColor(0xfffffe);
		graphics.drawChars(digits, 0, 5, x, 1, Graphics.TOP | Graphics.LEFT);
	}

	public static void drawCenteredChars(char[] chars, int y)
	{
		y++;
		// Subtraction binds before the shift, so this is (128 − width)/2.
		int x = 128 - App.charsWidth(chars) >> 1;
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		graphics.setColor(15783936);
		graphics.drawChars(chars, 0, 4, x, y, Graphics.TOP | Graphics.LEFT);
	}

	private static void drawTextColor(String text, int x, int y, int altColor, int color)
	{
		y++;
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		graphics.setColor(color);
		graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static void drawTextAt(String text, int x, int y)
	{
		drawTextColor(text, x, y, 8400, 0xfffffe);
	}

	public static void drawCenteredString(String text, int y)
	{
		drawTextColor(text, 128 - App.stringWidth(text) >> 1, y, 8400, 0xfffffe);
	}

	public static void drawCenteredAlert(String text, int y)
	{
		drawTextColor(text, 128 - App.stringWidth(text) >> 1, y, 13631488, 15783936);
	}

	/**
	 * The shadow is drawn one pixel up-left and one down-right, then the main text on top.
	 */
	public static void drawShadowText(String text, int x, int y)
	{
		y++;
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		graphics.setColor(11862016);
		graphics.drawString(text, x - 1, y - 1, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
		graphics.setColor(0xfffffe);
		graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
