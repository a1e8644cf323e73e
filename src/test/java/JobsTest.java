/*
 * Drives the whole game through Phone's helpers. enter forces a state, press and hold send key
 * events, and tick, ticks, until and go run the canvas's step and paint. The assertions then read
 * static fields of GameCanvas, GameCanvas2 and App. All tests share one emulator and one static
 * game state, so a test that changes saveData bytes or starts play usually restores those bytes or
 * enters state 9 itself. The state numbers the tests wait for are values of GameCanvas2.state.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** One test for each job the game offers, driven with the phone's keys. */
public class JobsTest {

	/**
	 * Sound is switched on before every test, since a test may leave muted set and the intro test
	 * expects a sound player.
	 */
	@Before
	public void soundOn() {
		GameCanvas.muted = 0;
	}

	/**
	 * The record is 300 bytes and the common data 302, the size Pack gives chunk 0. FIRE in state
	 * 1 sets tick to 15 in one step. After stopSound, soundPlayer must be non-null again once
	 * state 7 is reached within 60 ticks.
	 */
	@Test
	public void startLoadsTheRecordAndDataAndTheIntroPlaysItsSound() {
		assertEquals(300, App.saveData.length);
		assertEquals(302, ChunkReader.commonData.length);
		Phone.enter(1);
		Phone.press(Phone.FIRE);
		Phone.tick();
		assertEquals(15, GameCanvas.tick);
		GameCanvas.stopSound();
		assertTrue(Phone.until(7, 60));
		assertNotNull(GameCanvas.soundPlayer);
	}

	/**
	 * From state 7, FIRE leads to 9. Left alone, 7 gives way to 12 within 160 ticks and then to 13
	 * within 60.
	 */
	@Test
	public void titleOpensTheMenuOnAKeyAndTheInstructionsWhenLeftAlone() {
		Phone.enter(7);
		assertTrue(Phone.go(Phone.FIRE, 9));
		Phone.enter(7);
		assertTrue(Phone.until(12, 160));
		assertTrue(Phone.until(13, 60));
	}

	/**
	 * Keys are queued and handled on ticks, so the three presses take effect during ticks(3),
	 * leaving option 1. SOFT_RIGHT leads to 11, and an untouched state 9 returns to 1 within 210
	 * ticks.
	 */
	@Test
	public void mainMenuMovesAsksToQuitAndTimesOutToTheIntro() {
		Phone.enter(9);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.UP);
		Phone.ticks(3);
		assertEquals(1, GameCanvas.menuOption);
		assertTrue(Phone.go(Phone.SOFT_RIGHT, 11));
		Phone.enter(9);
		assertTrue(Phone.until(1, 210));
	}

	/**
	 * In state 11, DOWN then FIRE returns to 9. UP then FIRE makes a step return 2 within five
	 * ticks, and the stored record then holds the 42 put in byte 20. The byte is cleared and state
	 * 9 entered again for later tests.
	 */
	@Test
	public void quitStaysOnNoAndEndsTheMidletSavingTheRecordOnYes() throws Exception {
		Phone.enter(11);
		Phone.press(Phone.DOWN);
		assertTrue(Phone.go(Phone.FIRE, 9));
		Phone.enter(11);
		App.saveData[20] = 42;
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		int result = 0;
		for (int i = 0; i < 5 && result != 2; i++) {
			result = Phone.tick();
		}
		assertEquals(2, result);
		assertEquals(42, Phone.record()[20]);
		App.saveData[20] = 0;
		Phone.enter(9);
	}

	/**
	 * Bytes 150, 166 and 167 are cleared so the third mode starts shut. In state 18 with byte 166
	 * at 0, DOWN leaves selection 1 and lowers tick below its value on entry. With 166 set to 1,
	 * DOWN reaches selection 2, FIRE shows 19 with ammo -1, and a further FIRE starts play in 2.
	 */
	@Test
	public void newGameOffersTheThirdModeOnlyOnceOpenedAndShowsTheInstructionsFirst() {
		Phone.enter(9);
		App.saveData[150] = 0;
		App.saveData[166] = 0;
		App.saveData[167] = 0;
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		assertTrue(Phone.go(Phone.FIRE, 18));
		int scroll = GameCanvas.tick;
		Phone.press(Phone.DOWN);
		Phone.ticks(2);
		assertEquals(1, GameCanvas.menuSelection);
		assertTrue(GameCanvas.tick < scroll);
		App.saveData[166] = 1;
		Phone.press(Phone.DOWN);
		Phone.ticks(2);
		assertEquals(2, GameCanvas.menuSelection);
		assertTrue(Phone.go(Phone.FIRE, 19));
		assertEquals(-1, GameCanvas.ammo);
		assertTrue(Phone.go(Phone.FIRE, 2));
	}

	/**
	 * Two DOWNs and FIRE open 19. Each FIRE, sent two ticks after the last, moves on through
	 * 12..16 and back to 9, whose four menu items are then shown. SOFT_RIGHT from 14 returns
	 * straight to 9.
	 */
	@Test
	public void instructionsRunThroughTheirPagesBackToTheMenu() {
		Phone.enter(9);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		assertTrue(Phone.go(Phone.FIRE, 19));
		assertTrue(GameCanvas.menuItems.length > 2);
		int[] pages = { 12, 13, 14, 15, 16, 9 };
		for (int page : pages) {
			Phone.ticks(2);
			assertTrue("page " + page, Phone.go(Phone.FIRE, page));
		}
		assertEquals(4, GameCanvas.menuItems.length);
		Phone.enter(14);
		assertTrue(Phone.go(Phone.SOFT_RIGHT, 9));
	}

	/**
	 * For stage index 3 with checkpoint 0, state 22 holds for eight ticks and play begins within
	 * two more. The tile width, the 50 by 10 map and the enemy sprite ids come from that stage's
	 * data.
	 */
	@Test
	public void stageLoadingLoadsTilesMapLevelDataAndSprites() {
		Phone.enter(9);
		GameCanvas.stageNumber = 3;
		GameCanvas.checkpointX = 0;
		Phone.enter(22);
		for (int step = 1; step <= 8; step++) {
			Phone.tick();
			assertEquals(22, GameCanvas2.state);
		}
		assertTrue(Phone.until(2, 2));
		assertEquals("Stage ", ChunkReader.getString(13));
		assertEquals(180, GameCanvas.tileImage.getWidth());
		assertEquals(50, GameCanvas.levelCols);
		assertEquals(10, GameCanvas.levelRows);
		assertArrayEquals(new int[] { 12, 14 }, GameCanvas.enemySpriteIds);
	}

	/**
	 * Mode 1 starts at stage 0. While RIGHT is held 28 ticks, the camera stays on the player, who
	 * passes x 100, and timeLeft drops by exactly one per tick. One of the first 16 actors is live
	 * with type 0. Twelve more ticks make the score 100. FIRE then leaves ammo 4 and shotSpeed 10,
	 * and UP held one tick makes velocityY negative.
	 */
	@Test
	public void playWalksTheCameraFollowsEnemiesSpawnAndItemsScore() {
		Phone.play(1);
		assertEquals(0, GameCanvas.stageNumber);
		int time = GameCanvas.timeLeft;
		Phone.hold(Phone.RIGHT, 28);
		assertEquals(GameCanvas.playerWorldX, GameCanvas.cameraX);
		assertTrue(GameCanvas.playerWorldX > 100);
		assertEquals(time - 28, GameCanvas.timeLeft);
		boolean walker = false;
		for (int i = 0; i < 16; i++) {
			walker |= GameCanvas.actors[i].flags != 0 && GameCanvas.actors[i].type == 0;
		}
		assertTrue(walker);
		Phone.hold(Phone.RIGHT, 12);
		assertEquals(100, GameCanvas.score);
		Phone.ticks(10);
		Phone.press(Phone.FIRE);
		Phone.tick();
		assertEquals(4, GameCanvas.ammo);
		assertEquals(10, GameCanvas.shotSpeed);
		Phone.tick();
		Phone.hold(Phone.UP, 1);
		assertTrue(GameCanvas.velocityY < 0);
	}

	/**
	 * SOFT_RIGHT opens the pause with selection 0, and DOWN then FIRE resumes, shown as -1.
	 * hideNotify pauses again at 0, where FIRE leads to state 9.
	 */
	@Test
	public void pauseQuitsToTheMenuOrGoesOn() {
		Phone.play(0);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.tick();
		assertEquals(0, GameCanvas.pauseSelection);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.ticks(2);
		assertEquals(-1, GameCanvas.pauseSelection);
		App.canvas.hideNotify();
		Phone.tick();
		assertEquals(0, GameCanvas.pauseSelection);
		assertTrue(Phone.go(Phone.FIRE, 9));
	}

	/**
	 * Seventy ticks right set checkpoint 318 and the record bytes 158 and 159 to 18 and 3. With
	 * one time unit left, a life is lost within 60 ticks: 2 lives remain, time restarts at (20 <<
	 * 4) / 2 = 160, and the player stands 36 pixels before the checkpoint, at 282. With no lives
	 * and health -1, state 4 follows and 990000 heads the high-score table.
	 */
	@Test
	public void losingALifeRestartsAtTheCheckpointWithHalfTheTimeUntilGameOver() throws Exception {
		Phone.play(0);
		Phone.hold(Phone.RIGHT, 70);
		assertEquals(318, GameCanvas.checkpointX);
		byte[] record = Phone.record();
		assertArrayEquals(new byte[] { 18, 3 }, new byte[] { record[158], record[159] });
		GameCanvas.timeLeft = 1;
		for (int i = 0; i < 60 && GameCanvas.livesLeft == 3; i++) {
			Phone.tick();
		}
		assertEquals(2, GameCanvas.livesLeft);
		assertEquals((20 << 4) / 2, GameCanvas.timeLeft);
		assertEquals(318 - 36, GameCanvas.playerWorldX);
		GameCanvas.livesLeft = 0;
		GameCanvas.score = 990000;
		GameCanvas.healthPoints = -1;
		assertTrue(Phone.until(4, 60));
		assertEquals(990000, GameCanvas.readDigits(0, 4));
		assertTrue(Phone.go(Phone.FIRE, 9));
	}

	/**
	 * Holding RIGHT reaches state 3 within 200 ticks. After one tick some time is still left. FIRE
	 * empties it at once, so the score becomes the score plus the time noted before. FIRE loads
	 * stage 1 through 22. Entering 3 again with 50 time units, SOFT_RIGHT adds them, moves on to
	 * stage 2 and returns to 9.
	 */
	@Test
	public void stageClearDrainsTheTimeIntoTheScoreAndLoadsTheNextStage() {
		Phone.play(0);
		App.canvas.keyPressed(Phone.RIGHT);
		assertTrue(Phone.until(3, 200));
		App.canvas.keyReleased(Phone.RIGHT);
		int total = GameCanvas.score + GameCanvas.timeLeft;
		Phone.tick();
		assertTrue(GameCanvas.timeLeft > 0);
		Phone.press(Phone.FIRE);
		Phone.tick();
		assertEquals(0, GameCanvas.timeLeft);
		assertEquals(total, GameCanvas.score);
		assertTrue(Phone.go(Phone.FIRE, 22));
		assertTrue(Phone.until(2, 12));
		assertEquals(1, GameCanvas.stageNumber);
		Phone.enter(3);
		total = GameCanvas.score + 50;
		GameCanvas.timeLeft = 50;
		assertTrue(Phone.go(Phone.SOFT_RIGHT, 9));
		assertEquals(2, GameCanvas.stageNumber);
		assertEquals(total, GameCanvas.score);
	}

	/**
	 * After clearing stage index 5 with score 1000, two lives and three shots, FIRE leads to 17
	 * with score 14000. That score is also stored as the best high score, and byte 166 is set.
	 */
	@Test
	public void finishingModeOneAddsItsBonusOpensTheThirdModeAndSaysSo() {
		Phone.play(1);
		Phone.enter(3);
		App.saveData[166] = 0;
		GameCanvas.stageNumber = 5;
		GameCanvas.timeLeft = 0;
		GameCanvas.score = 1000;
		GameCanvas.livesLeft = 2;
		GameCanvas.ammo = 3;
		assertTrue(Phone.go(Phone.FIRE, 17));
		assertEquals(14000, GameCanvas.score);
		assertEquals(14000, GameCanvas.readDigits(0, 4));
		assertEquals(1, App.saveData[166]);
		assertTrue(GameCanvas.menuItems.length > 1);
		assertTrue(Phone.go(Phone.FIRE, 9));
	}

	/**
	 * The first high-score entry gets score 4321 and the value 3 in its two-byte field. UP, UP,
	 * DOWN and FIRE show state 6, whose lines end in "04321" and "2-2". Holding DOWN for two ticks
	 * sets tick to 6.
	 */
	@Test
	public void highScoresShowTheBestThreeScrollAndReturn() {
		Phone.enter(9);
		GameCanvas.writeDigits(0, 4, 4321);
		GameCanvas.writeDigits(4, 2, 3);
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		Phone.press(Phone.DOWN);
		assertTrue(Phone.go(Phone.FIRE, 6));
		assertTrue(GameCanvas.menuItems[2].endsWith("04321"));
		assertTrue(GameCanvas.menuItems[3].endsWith("2-2"));
		Phone.hold(Phone.DOWN, 2);
		assertEquals(6, GameCanvas.tick);
		assertTrue(Phone.go(Phone.FIRE, 9));
	}

	/**
	 * After saveGame with these values, three UPs and FIRE show state 10 with two items. FIRE
	 * resumes play with 1 life, stage 2, score 777 and mode 1. Choosing the second item instead
	 * goes to 18 and clears byte 150, which is set to 2 here.
	 */
	@Test
	public void continueRestoresTheSavedGameOrEntersItsScoreForANewOne() {
		Phone.enter(9);
		GameCanvas.saveGame(1, 1, 5, 2, 777, 0);
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		assertTrue(Phone.go(Phone.FIRE, 10));
		assertEquals(2, GameCanvas.menuItems.length);
		assertTrue(Phone.go(Phone.FIRE, 2));
		assertEquals(1, GameCanvas.livesLeft);
		assertEquals(2, GameCanvas.stageNumber);
		assertEquals(777, GameCanvas.score);
		assertEquals(1, GameCanvas.gameMode);
		Phone.enter(10);
		App.saveData[150] = 2;
		Phone.press(Phone.DOWN);
		assertTrue(Phone.go(Phone.FIRE, 18));
		assertEquals(0, App.saveData[150]);
	}

	/**
	 * HASH mutes on the next tick and sets muteFlashTimer to 9, and saveRecord stores the setting
	 * as byte 168. A second HASH unmutes.
	 */
	@Test
	public void hashTogglesTheSoundAndTheSettingIsSaved() throws Exception {
		Phone.enter(9);
		Phone.press(Phone.HASH);
		Phone.tick();
		assertEquals(1, GameCanvas.muted);
		assertEquals(9, GameCanvas.muteFlashTimer);
		App.instance.saveRecord();
		assertEquals(1, Phone.record()[168]);
		Phone.press(Phone.HASH);
		Phone.tick();
		assertEquals(0, GameCanvas.muted);
	}

	/**
	 * Starting play stores 4 in record byte 150. A 5000 high score is saved and saveData dropped;
	 * resetScreen and hideLoop then restart the canvas, which reads the record back with that
	 * score and byte 166.
	 */
	@Test
	public void theRecordIsWrittenAtStageStartAndReadAtStart() throws Exception {
		Phone.play(0);
		assertEquals(4, Phone.record()[150]);
		Phone.enter(9);
		GameCanvas.updateHighScores(5000, 4);
		App.saveData[166] = 1;
		App.instance.saveRecord();
		App.saveData = null;
		App.instance.resetScreen();
		Phone.hideLoop();
		assertEquals(5000, GameCanvas.readDigits(0, 4));
		assertEquals(1, App.saveData[166]);
	}
}
