/*
 * Runs a state machine on a full-screen canvas with an 11-pixel text bar at the bottom. run is
 * rescheduled through callSerially about every 125 ms while the canvas is shown. Each step first
 * enters a pending state, then passes one queued key to the current state's handler. A nonzero
 * result exits that state and becomes the next state, and 24 quits. Paints draw the current state
 * once per step. Key presses feed both an 8-slot ring buffer and the held-direction bitmask
 * inputKeys.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas2 extends FullCanvas implements CommandListener,
		Runnable {

	/**
	 * Compared by reference in setTexts.
	 */
	public String title;
	public String rightText;

	/**
	 * The bar's background colour. Text is drawn in this colour XOR 0xFFFFFE.
	 */
	public int color;
	/**
	 * A 128x11 image, drawn at y 117 below the 117-pixel play area.
	 */
	public Image bar;
	/**
	 * status holds the last step result: 0 asks for a repaint, 1 means the state changed, 2 means
	 * quitting, 3 means painted, and -1 is the value before any step.
	 */
	public static int state;
	public static int nextState = 1;
	public static int status = -1;

	public GameCanvas2() {
		int height = 117;
		GameCanvas.screenWidth = 128;
		GameCanvas.screenHeight = height;
		this.bar = Image.createImage(128, 11);
		// title is still null at this point, so the empty string counts as a change and the bar
		// gets drawn.
		this.setTexts("", null);
	}

	public final void setCommandListener(CommandListener ignored) {
		// empty
	}

	public final void paintBar() {
		// The clip is widened to the whole screen so the bar at y 117 is not cut off.
		GameCanvas.graphics.setClip(0, 0, 128, 128);
		GameCanvas.graphics.drawImage(this.bar, 0, 117, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * The intermediate call takes a title other than the current one, so both calls see
	 * different references and setTexts repaints in the new color.
	 */
	public final void setBarColor(int c) {
		this.color = c;
		String title = this.title;
		String rightText = this.rightText;
		// A title "Menu" passes "" in between. A title "" passes null in between.
		this.setTexts(title == "" ? null : "", null);
		this.setTexts(title, rightText);
	}

	public final void setTexts(String title, String rightText) {
		// Texts that are equal in content but are different objects still cause a redraw. Passing
		// the same references does nothing.
		if (this.title != title || this.rightText != rightText) {
			this.title = title;
			this.rightText = rightText;
			Graphics graphics = this.bar.getGraphics();
			graphics.setFont(App.font);
			graphics.setClip(0, 0, 128, 11);
			graphics.setColor(this.color);
			graphics.fillRect(0, 0, 128, 11);
			// A black bar (0) gets text in 0xFFFFFE.
			graphics.setColor(this.color ^ 16777214);
			if (this.title != null) {
				graphics.drawString(this.title, 1, 1, Graphics.TOP | Graphics.LEFT);
			}
			if (this.rightText != null) {
				// The right text is right-aligned by starting it at 128 minus its width.
				graphics.drawString(this.rightText, 128 - App.stringWidth(this.rightText), 1,
						Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	public GameCanvas2(int unused) {
		this();
		// The default constructor runs first, then chunk 0 loads, then the key queue is created.
		ChunkReader.initCommon();
		// 8-entry key queue, read at keyQueueRead and written at keyQueueWrite.
		GameCanvas.keyQueue = new int[8];
	}

	public final void commandAction(Command command, Displayable displayable) {
		// empty
	}

	public final synchronized int step() {
		// A pending state is entered at the start of a step, so the state chosen in one step is
		// set up in the next.
		if (nextState != state) {
			this.enterState(nextState);
		}
		int input = this.nextInput(state);
		if (input == 0) {
			return 0;
		}
		// Held keys and unread queued keys are dropped so they do not carry over into the new
		// state.
		this.exitState(state);
		GameCanvas.inputKeys = 0;
		GameCanvas.keyQueueRead = GameCanvas.keyQueueWrite;
		nextState = input;
		if (input == 24) {
			App.instance.destroyApp(true);
			App.instance.notifyDestroyed();
			return 2;
		} else {
			return 1;
		}
	}

	public final void run() {
		// While hidden, the loop stops sound and does not reschedule itself. showNotify restarts
		// it.
		if (this.isShown()) {
			status = this.step();
			// A step that changed state is not repainted. The next step paints the new state.
			if (status == 0) {
				this.repaint();
			} else if (status == 2) {
				return;
			}
			try {
				Thread.sleep(125);
			} catch (InterruptedException ex0) {
			}
			App.display.callSerially(this);
		} else {
			GameCanvas.stopSound();
		}
	}

	private int mapKey(int keyCode) {
		switch (keyCode) {
		case -70000:
		case UP:
		case LEFT:
		case RIGHT:
		case DOWN:
		case KEY_POUND:
		case KEY_NUM1:
		case KEY_NUM3:
			return keyCode;
		case KEY_NUM2:
			return UP;
		case KEY_NUM4:
			return LEFT;
		case KEY_NUM5:
			return FIRE;
		case KEY_NUM6:
			return RIGHT;
		case KEY_NUM8:
			return DOWN;
		default:
			switch (keyCode) {
			case -7:
				// -7 becomes the synthetic code -70000, and -6 becomes FIRE.
				return -70000;
			case -6:
				return FIRE;
			default: {
				int action = 0;
				try {
					// getGameAction throws on an invalid key code, which then maps to 0.
					action = this.getGameAction(keyCode);
				} catch (Exception ex0) {
				}
				return action;
			}
			}
		}
	}

	public void keyPressed(int keyCode) {
		keyCode = this.mapKey(keyCode);
		switch (keyCode) {
		case UP:
			GameCanvas.inputKeys |= 4;
			break;
		case LEFT:
			GameCanvas.inputKeys |= 1;
			break;
		case RIGHT:
			GameCanvas.inputKeys |= 2;
			break;
		case DOWN:
			GameCanvas.inputKeys |= 8;
			break;
		case KEY_NUM1:
			// Key 1 holds up and left (4|1), and key 3 holds up and right (4|2).
			GameCanvas.inputKeys |= 5;
			break;
		case KEY_NUM3:
			GameCanvas.inputKeys |= 6;
			break;
		}
		// key codes are queued in an 8-entry ring buffer
		GameCanvas.keyQueue[GameCanvas.keyQueueWrite++] = keyCode;
		GameCanvas.keyQueueWrite &= 7;
	}

	public void keyReleased(int keyCode) {
		switch (this.mapKey(keyCode)) {
		case UP:
			GameCanvas.inputKeys &= -5;
			break;
		case LEFT:
			GameCanvas.inputKeys &= -2;
			break;
		case RIGHT:
			GameCanvas.inputKeys &= -3;
			break;
		case DOWN:
			GameCanvas.inputKeys &= -9;
			break;
		case KEY_NUM1:
			// Clearing with -6 drops up and left. With up and right held (6), releasing key 1
			// leaves 2.
			GameCanvas.inputKeys &= -6;
			break;
		case KEY_NUM3:
			GameCanvas.inputKeys &= -7;
		}
	}

	public void showNotify() {
		// Keys held or queued while hidden are discarded.
		GameCanvas.inputKeys = 0;
		GameCanvas.keyQueueRead = GameCanvas.keyQueueWrite;
		if (state == 2 && GameCanvas.pauseSelection < 0) {
			// During play with no pause selection, -70000 is queued, the same code the -7 key
			// produces.
			GameCanvas.keyQueue[GameCanvas.keyQueueWrite++] = -70000;
			GameCanvas.keyQueueWrite &= 7;
		}
		App.display.callSerially(this);
	}

	public void hideNotify() {
		GameCanvas.stopSound();
		if (state == 2 && GameCanvas.pauseSelection < 0) {
			GameCanvas.keyQueue[GameCanvas.keyQueueWrite++] = -70000;
			GameCanvas.keyQueueWrite &= 7;
		}
		if (state == 22) {
			// Coming back to state 22 is flagged through pendingResume.
			GameCanvas.pendingResume = true;
		}
	}

	private boolean paintState(Graphics graphics) {
		// Drawing happens only after a step returned 0. Setting status to 3 afterwards keeps each
		// step to one paint.
		if (status != 0) {
			return false;
		}
		GameCanvas.setGraphics(graphics);
		switch (state) {
		case 1:
			GameCanvas.drawIntro();
			break;
		case 2:
			GameCanvas.drawGame();
			break;
		case 3:
			GameCanvas.drawBonus();
			break;
		case 4:
			GameCanvas.drawGameOver();
			break;
		case 6:
			GameCanvas.drawRanking();
			break;
		case 7:
			GameCanvas.drawTitle();
			break;
		case 9:
			GameCanvas.drawMainMenu();
			break;
		case 10:
			GameCanvas.drawContinue();
			break;
		case 11:
			GameCanvas.drawQuit();
			break;
		case 12:
			GameCanvas.drawEnemies();
			break;
		case 13:
			GameCanvas.drawCredits();
			break;
		case 14:
			GameCanvas.drawScoreItems();
			break;
		case 15:
			GameCanvas.drawItems();
			break;
		case 16:
			GameCanvas.drawLastPage();
			break;
		case 17:
			GameCanvas.drawModeUnlocked();
			break;
		case 18:
			GameCanvas.drawOptionsMenu();
			break;
		case 19:
			GameCanvas.drawInstructions();
			break;
		case 22:
			GameCanvas.drawStageTitle();
			break;
		case 23:
			// State 23 draws nothing, not even the bar.
			return false;
		default:
			break;
		}
		// States with no drawing case of their own still get the flash and the bar.
		GameCanvas.drawFlash();
		this.paintBar();
		status = 3;
		return true;
	}

	/**
	 * step is synchronized on the same object, so a paint never overlaps a state change.
	 */
	private synchronized boolean paintSafe(Graphics graphics) {
		return paintState(graphics);
	}

	public void paint(Graphics graphics) {
		this.paintSafe(graphics);
	}

	private void enterState(int newState) {
		App.collectGarbage();
		switch (newState) {
		// State 0 returns without updating state.
		case 0:
			return;
		case 1:
			GameCanvas.initIntro();
			break;
		case 2:
			GameCanvas.initGame();
			break;
		case 3:
			GameCanvas.initLevelComplete();
			break;
		case 4:
			GameCanvas.saveResult();
			break;
		case 5:
			GameCanvas.applyBonus();
			break;
		case 6:
			GameCanvas.initRanking();
			break;
		case 7:
			GameCanvas.initTitle();
			break;
		case 8:
			GameCanvas.releaseCreditsAssets();
			break;
		case 9:
			GameCanvas.initMainMenu();
			break;
		case 10:
			GameCanvas.initContinue();
			break;
		case 11:
			GameCanvas.initQuit();
			break;
		case 12:
			GameCanvas.initEnemies();
			break;
		case 13:
			GameCanvas.initCredits();
			break;
		case 14:
			GameCanvas.initScoreItems();
			break;
		case 15:
			GameCanvas.initItems();
			break;
		case 16:
			GameCanvas.initLastPage();
			break;
		case 17:
			GameCanvas.initModeUnlocked();
			break;
		case 18:
			GameCanvas.initOptionsMenu();
			break;
		case 19:
			GameCanvas.initInstructions();
			break;
		case 22:
			GameCanvas.initStageTitle();
			break;
		default:
			break;
		}
		// state is updated only after the state's init has run.
		state = newState;
	}

	private int nextInput(int state) {
		int keyCode;

		// Takes one key from the ring buffer, or 0 when it is empty.
		if (GameCanvas.keyQueueRead == GameCanvas.keyQueueWrite) {
			keyCode = 0;
		} else {
			keyCode = GameCanvas.keyQueue[GameCanvas.keyQueueRead++];
			GameCanvas.keyQueueRead &= 7;
		}
		// # toggles mute and ends the step, so no state handler runs for that key.
		if (keyCode == KEY_POUND) {
			GameCanvas.toggleMute();
			return 0;
		}

		switch (state) {
		case 1:
			keyCode = GameCanvas.updateIntro(keyCode);
			break;
		case 2:
			keyCode = GameCanvas.updateGame(keyCode);
			break;
		case 3:
			keyCode = GameCanvas.updateBonus(keyCode);
			break;
		case 4:
			keyCode = GameCanvas.onGameOverKey(keyCode);
			break;
		case 5:
			// State 5 moves on at once by game mode: 0 goes to 9, 1 to 17, 2 to 21. Any other mode
			// stays in state 5.
			switch (GameCanvas.gameMode) {
			default:
				keyCode = 0;
				break;
			case 0:
				keyCode = 9;
				break;
			case 1:
				keyCode = 17;
				break;
			case 2:
				keyCode = 21;
				break;
			}
			break;
		case 6:
			keyCode = GameCanvas.onRankingKey(keyCode);
			break;
		case 7:
			keyCode = GameCanvas.updateTitle(keyCode);
			break;
		case 8:
			// States 8, 20 and 21 move on at once. 20 goes to 8 and then 22, releasing stage and
			// credits assets on the way.
			keyCode = 22;
			break;
		case 9:
			keyCode = GameCanvas.onMainMenuKey(keyCode);
			break;
		case 10:
			keyCode = GameCanvas.onContinueKey(keyCode);
			break;
		case 11:
			keyCode = GameCanvas.onQuitKey(keyCode);
			break;
		case 12:
			keyCode = GameCanvas.onEnemiesKey(keyCode);
			break;
		case 13:
			keyCode = GameCanvas.onCreditsKey(keyCode);
			break;
		case 14:
			keyCode = GameCanvas.onScoreItemsKey(keyCode);
			break;
		case 15:
			keyCode = GameCanvas.onItemsKey(keyCode);
			break;
		case 16:
			keyCode = GameCanvas.onLastPageKey(keyCode);
			break;
		case 17:
			keyCode = GameCanvas.onModeUnlockedKey(keyCode);
			break;
		case 18:
			keyCode = GameCanvas.onOptionsKey(keyCode);
			break;
		case 19:
			keyCode = GameCanvas.onInstructionsKey(keyCode);
			break;
		case 20:
			keyCode = 8;
			break;
		case 21:
			keyCode = 9;
			break;
		case 22:
			keyCode = GameCanvas.loadStage(keyCode);
			break;
		default:
			keyCode = 0;
		}
		return keyCode;
	}

	private void exitState(int state) {
		switch (state) {
		case 1:
			GameCanvas.releaseIntroAssets();
			break;
		case 2:
			GameCanvas.shutdownGame();
			break;
		case 3:
			GameCanvas.releaseBonusAssets();
			break;
		case 4:
			GameCanvas.releaseGameOverAssets();
			break;
		case 5:
			GameCanvas.finishApplyBonus();
			break;
		case 18:
			GameCanvas.releaseOptionsAssets();
			break;
		case 20:
			GameCanvas.releaseStageAssets();
			break;
		case 21:
			GameCanvas.emptyStep();
			break;
		case 22:
			GameCanvas.releaseStageTitleAssets();
			break;
		default:
			break;
		}
		// Collection runs after the state's resources have been released.
		App.collectGarbage();
	}
}
