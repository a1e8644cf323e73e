/*
 * Checks single rules beneath the game flows by calling GameCanvas, ChunkReader, Actor and App
 * helpers directly and reading their static fields. The class enters state 9 once. Tests that
 * start play return to 9, and tests that alter shared fields reset some of what they touch, such
 * as the string at id 3 and inputKeys.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on. */
public class RulesTest {

	@BeforeClass
	public static void start() {
		Phone.enter(9);
	}

	@Test
	public void highScoresGoAboveTheFirstBeatenEntryAndKeepThreeInBase100Digits() {
		// The three 6-byte high-score entries are cleared first: 4 bytes of score, then 2 of a
		// second value.
		for (int i = 0; i < 18; i++) {
			App.saveData[i] = 0;
		}
		App.saveData[150] = 4;
		GameCanvas.updateHighScores(500, 2);
		GameCanvas.updateHighScores(700, 1);
		GameCanvas.updateHighScores(500, 3);
		GameCanvas.updateHighScores(500, 2);
		GameCanvas.updateHighScores(100, 9);
		int[] table = new int[6];
		for (int i = 0; i < 3; i++) {
			table[2 * i] = GameCanvas.readDigits(6 * i, 4);
			table[2 * i + 1] = GameCanvas.readDigits(6 * i + 4, 2);
		}
		// Of the five updates, the table ends as 700/1, 500/3, 500/2, so 100/9 never enters and
		// only three entries stay. Updating also clears byte 150.
		assertArrayEquals(new int[] { 700, 1, 500, 3, 500, 2 }, table);
		assertEquals(0, App.saveData[150]);
		// Digits are base 100, least significant first, so 12345678 is stored as 78, 56, 34, 12.
		// Two bytes keep only the low four decimal digits, so 123456 reads back as 3456.
		GameCanvas.writeDigits(154, 4, 12345678);
		assertArrayEquals(new byte[] { 78, 56, 34, 12 }, copy(154, 4));
		assertEquals(12345678, GameCanvas.readDigits(154, 4));
		GameCanvas.writeDigits(158, 2, 123456);
		assertEquals(3456, GameCanvas.readDigits(158, 2));
	}

	private static byte[] copy(int offset, int count) {
		byte[] bytes = new byte[count];
		System.arraycopy(App.saveData, offset, bytes, 0, count);
		return bytes;
	}

	/**
	 * Chunk 0 is 302 bytes, and chunk 1 has null data. Chunk 66 begins with the string count 27,
	 * and string 18 is "OK". After cacheEntry(45), two readers share one array.
	 */
	@Test
	public void chunksAreFoundByTheirOffsetsAndStringsByTheirIds() {
		ChunkReader.initPending = true;
		assertEquals(302, new ChunkReader(0).data.length);
		assertNull(new ChunkReader(1).data);
		assertEquals(27, new ChunkReader(66).readUShort());
		assertEquals("OK", ChunkReader.getString(18));
		ChunkReader.cacheEntry(45);
		assertSame(new ChunkReader(45).data, new ChunkReader(45).data);
		ChunkReader reader = ChunkReader.open(1);
		// With this array, the first readSize gives 6. The second reads 1, 44 as 1 * 256 + 44 =
		// 300, and readUShort then reads 1, 2 as 258.
		reader.data = new byte[] { 0, 0, 1, 44, 1, 2 };
		assertEquals(6, reader.readSize());
		assertEquals(300, reader.readSize());
		assertEquals(258, reader.readUShort());
	}

	/**
	 * A 4-column, 2-row map indexed [col][row] is filled from three literal bytes and a
	 * back-reference. The copy runs past the end of row 0 into row 1, giving 1 2 3 1 / 2 3 1 2,
	 * and pos 9 shows all nine bytes were consumed.
	 */
	@Test
	public void decodeLevelCopiesABackReferenceAcrossRows() {
		ChunkReader reader = ChunkReader.open(1);
		reader.data = new byte[] { 0x10, 0, 0, 0, 1, 2, 3, (byte) 0x80, 2 };
		reader.headerRead = true;
		GameCanvas.mapCols = 4;
		GameCanvas.mapRows = 2;
		GameCanvas.tileMap = new byte[4][2];
		GameCanvas.decodeLevel(reader);
		byte[] rows = new byte[8];
		for (int i = 0; i < 8; i++) {
			rows[i] = GameCanvas.tileMap[i % 4][i / 4];
		}
		assertArrayEquals(new byte[] { 1, 2, 3, 1, 2, 3, 1, 2 }, rows);
		assertEquals(9, reader.pos);
	}

	/**
	 * Builds a fresh actor of the given type with fixed setup arguments, setting ammo to 127
	 * first, so each assertion starts from an unhit actor.
	 */
	private static Actor actor(int type) {
		Actor actor = new Actor();
		GameCanvas.ammo = 127;
		actor.setup(0, 100, 80, 24, 20, type, type, 0);
		return actor;
	}

	@Test
	public void checkHitStompsShootsPicksUpAndHurts() {
		// stompBonus is zeroed so the results do not depend on earlier play. A hit from above on
		// type 0 gives 100 and sets flag 32, and type 7 pays 125 once and then 0. A shot on type 0
		// gives 50. A touch returns -1, or 0 when the fifth argument is 20, or 0 from x 10. Types
		// 4, 6, 23 and 24 return -1, 0, -2 and -3; type 27 returns 0 for a shot and 300 for a
		// touch.
		GameCanvas.stompBonus = 0;
		Actor walker = actor(0);
		assertEquals(100, walker.checkHit(90, 50, 36, 40, 0, false));
		assertTrue((walker.flags & 32) != 0);
		Actor tough = actor(7);
		assertEquals(125, tough.checkHit(90, 50, 36, 40, 0, false));
		assertEquals(0, tough.checkHit(90, 50, 36, 40, 0, false));
		assertEquals(50, actor(0).checkHit(95, 80, 16, 19, 0, true));
		assertEquals(-1, actor(0).checkHit(90, 60, 36, 40, 0, false));
		assertEquals(0, actor(0).checkHit(90, 60, 36, 40, 20, false));
		assertEquals(0, actor(0).checkHit(10, 60, 36, 40, 0, false));
		assertEquals(-1, actor(4).checkHit(95, 80, 16, 19, 0, true));
		assertEquals(0, actor(6).checkHit(90, 60, 36, 40, 0, false));
		assertEquals(-2, actor(23).checkHit(90, 60, 36, 40, 0, false));
		assertEquals(-3, actor(24).checkHit(90, 60, 36, 40, 20, false));
		assertEquals(0, actor(27).checkHit(95, 80, 16, 19, 0, true));
		assertEquals(300, actor(27).checkHit(90, 60, 36, 40, 0, false));
	}

	@Test
	public void recordsAreConsumedWhenTakenOrPassedAndRestoredFromTheCheckpoint() {
		Phone.play(0);
		// Spawn records start after 3 + enemy types + columns values, run three values each, and
		// the list ends at -1.
		int records = 3 + GameCanvas.enemyTypeCount + GameCanvas.levelCols;
		Phone.hold(Phone.RIGHT, 45);
		// After 45 ticks right, the first two records are consumed (their second value is
		// negative) and the third is not. Restarting at checkpoint 318 consumes the third but not
		// the fourth and puts the camera at 282. Restarting at 0 restores them all.
		assertTrue(GameCanvas.levelData[records + 1] < 0);
		assertTrue(GameCanvas.levelData[records + 4] < 0);
		assertTrue(GameCanvas.levelData[records + 7] >= 0);
		GameCanvas.checkpointX = 318;
		GameCanvas.initGame();
		assertTrue(GameCanvas.levelData[records + 7] < 0);
		assertTrue(GameCanvas.levelData[records + 10] >= 0);
		assertEquals(318 - 36, GameCanvas.cameraX);
		GameCanvas.checkpointX = 0;
		GameCanvas.initGame();
		for (int i = records; GameCanvas.levelData[i] != -1; i += 3) {
			assertTrue(GameCanvas.levelData[i + 1] >= 0);
		}
		Phone.enter(9);
	}

	@Test
	public void splitLinesAndWrapTextKeepOnlyEndedLines() {
		// getString(3) runs first so the strings array is filled before id 3 is overwritten. Only
		// lines ended by a newline are kept, so "lost" is dropped and "\nnone\n" yields no lines.
		// Wrapped lines each fit in 118 pixels and, joined with single spaces, give the text back.
		ChunkReader.getString(3);
		ChunkReader.strings[3] = "one\n\ntwo\nlost";
		assertArrayEquals(new String[] { "one", "", "two" }, GameCanvas.splitLines(3));
		ChunkReader.strings[3] = "\nnone\n";
		assertEquals(0, GameCanvas.splitLines(3).length);
		String text = "the quick brown fox jumps over the lazy dog and runs far away from here";
		ChunkReader.strings[3] = text + "\nlost";
		String[] lines = GameCanvas.wrapText(3);
		assertTrue(lines.length > 2);
		StringBuffer joined = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			assertTrue(App.stringWidth(lines[i]) <= 118);
			joined.append(i == 0 ? "" : " ").append(lines[i]);
		}
		assertEquals(text, joined.toString());
		ChunkReader.strings[3] = "";
	}

	@Test
	public void keysMapToHeldBitsAndAQueueOfSevenAtMost() {
		GameCanvas.inputKeys = 0;
		GameCanvas.keyQueueRead = GameCanvas.keyQueueWrite;
		// Key 49 sets inputKeys to 5, and -4 adds 2. Releasing 49 leaves 2. The queue is a ring of
		// eight slots indexed with & 7; after the four entries shown, four HASH presses bring
		// keyQueueWrite round to keyQueueRead.
		App.canvas.keyPressed(49);
		assertEquals(5, GameCanvas.inputKeys);
		App.canvas.keyPressed(-4);
		assertEquals(7, GameCanvas.inputKeys);
		App.canvas.keyReleased(49);
		assertEquals(2, GameCanvas.inputKeys);
		App.canvas.keyPressed(-7);
		App.canvas.keyPressed(-6);
		int[] queued = new int[4];
		for (int i = 0; i < 4; i++) {
			queued[i] = GameCanvas.keyQueue[GameCanvas.keyQueueRead + i & 7];
		}
		assertArrayEquals(new int[] { 49, 5, -70000, 8 }, queued);
		for (int i = 0; i < 4; i++) {
			App.canvas.keyPressed(Phone.HASH);
		}
		assertEquals(GameCanvas.keyQueueRead, GameCanvas.keyQueueWrite);
		GameCanvas.inputKeys = 0;
	}

	@Test
	public void theSpriteCacheKeepsItsFirstFiveAndMovesLaterHitsToTheFront() {
		// With the cache emptied, six sprites are loaded. Asking again for 6 returns the Picture
		// in slot 2, while asking for 2 moves it to the front, giving keys 2, 8, 7, 6, 5, 4.
		GameCanvas.releaseAssets();
		int[] ids = { 2, 4, 5, 6, 7, 8 };
		for (int i = 0; i < ids.length; i++) {
			GameCanvas.getSprite(ids[i]);
		}
		Picture third = GameCanvas.getSprite(6);
		assertSame(third, GameCanvas.spriteCache[2]);
		GameCanvas.getSprite(2);
		int[] order = new int[6];
		System.arraycopy(GameCanvas.spriteCacheKeys, 0, order, 0, 6);
		assertArrayEquals(new int[] { 2, 8, 7, 6, 5, 4 }, order);
	}

	@Test
	public void theCameraMovesAtMostEightPixelsATickAndStaysInTheLevel() {
		Phone.play(0);
		Phone.ticks(10);
		int camera = GameCanvas.cameraX;
		// When the player jumps 100 pixels, the camera moves only 8 in one tick. Near the level's
		// end it stops at levelWidthPx - 128, one 128-pixel screen from the edge.
		GameCanvas.playerWorldX += 100;
		Phone.tick();
		assertEquals(camera + 8, GameCanvas.cameraX);
		GameCanvas.playerWorldX = GameCanvas.levelWidthPx - 60;
		Phone.ticks(80);
		assertEquals(GameCanvas.levelWidthPx - 128, GameCanvas.cameraX);
		Phone.enter(9);
	}

	@Test
	public void pitsHurtAtTheBaseHeightAndDropsCostALife() {
		// On stage index 1, the ground at x 250 is at groundLevel, and moving the player to x 236
		// costs one health point and sets velocityY to -8. On stage index 2, x 216 sets fellOff
		// within 20 ticks, and a life is lost within 20 more.
		GameCanvas.stageNumber = 1;
		GameCanvas.healthPoints = 2;
		GameCanvas.livesLeft = 3;
		Phone.enter(22);
		Phone.until(2, 12);
		Phone.ticks(30);
		assertEquals(GameCanvas.groundLevel, GameCanvas.groundHeightAt(250));
		GameCanvas.playerWorldX = 236;
		Phone.tick();
		assertEquals(1, GameCanvas.healthPoints);
		assertEquals(-8, GameCanvas.velocityY);
		GameCanvas.stageNumber = 2;
		Phone.enter(22);
		Phone.until(2, 12);
		Phone.ticks(30);
		GameCanvas.playerWorldX = 216;
		Phone.ticks(20);
		assertTrue(GameCanvas.fellOff);
		Phone.ticks(20);
		assertEquals(2, GameCanvas.livesLeft);
		Phone.enter(9);
	}
}
