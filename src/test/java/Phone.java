import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Starts the game once in MicroEmulator, headless with the record store in memory, then stops the
 * canvas's own 125 ms loop so that a test runs the ticks itself, as GameCanvas2.run does: a step,
 * then a paint when the step stays in its state.
 */
public final class Phone {

	public static final int UP = 50, FIRE = 53, RIGHT = 54, DOWN = 56, HASH = 35;
	public static final int SOFT_RIGHT = -7;

	public static final Image screen;

	static {
		Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory", "App" });
		hideLoop();
		screen = Image.createImage(128, 128);
	}

	/** Shows another screen, which ends the canvas's loop, and waits until it has ended. */
	public static void hideLoop() {
		try {
			while (App.canvas == null || !App.canvas.isShown()) {
				Thread.sleep(20);
			}
			App.display.setCurrent(new Form(""));
			while (App.canvas.isShown()) {
				Thread.sleep(20);
			}
			Thread.sleep(300);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs one tick; returns the step's result (0 stay, 1 switch, 2 quit). */
	public static int tick() {
		GameCanvas2.status = App.canvas.step();
		if (GameCanvas2.status == 0) {
			Graphics graphics = screen.getGraphics();
			App.canvas.paint(graphics);
		}
		return GameCanvas2.status;
	}

	public static void ticks(int count) {
		for (int i = 0; i < count; i++) {
			tick();
		}
	}

	/** Ticks until the state machine is in state, at most max ticks; returns whether it got there. */
	public static boolean until(int state, int max) {
		for (int i = 0; i < max; i++) {
			if (GameCanvas2.state == state && GameCanvas2.nextState == state) {
				return true;
			}
			tick();
		}
		return GameCanvas2.state == state && GameCanvas2.nextState == state;
	}

	public static void press(int key) {
		App.canvas.keyPressed(key);
		App.canvas.keyReleased(key);
	}

	/** Presses key, then ticks until state is reached. */
	public static boolean go(int key, int state) {
		press(key);
		return until(state, 400);
	}

	/** Forces the state machine to state, as a key handler's result would; play is shut down first. */
	public static void enter(int state) {
		if (GameCanvas2.state == 2) {
			GameCanvas.shutdownGame();
		}
		GameCanvas.inputKeys = 0;
		GameCanvas.keyQueueRead = GameCanvas.keyQueueWrite;
		GameCanvas2.nextState = state;
		tick();
	}

	/** From the main menu, starts a new game in mode, past the instructions, and waits for play. */
	public static void play(int mode) {
		enter(9);
		App.saveData[150] = 0;
		App.saveData[166] = 1;
		App.saveData[167] = 1;
		press(UP);
		press(UP);
		press(UP);
		go(FIRE, 18);
		if (mode != 1) {
			press(mode == 0 ? UP : DOWN);
		}
		go(FIRE, 2);
	}

	/** Holds key for count ticks. */
	public static void hold(int key, int count) {
		App.canvas.keyPressed(key);
		ticks(count);
		App.canvas.keyReleased(key);
	}

	/** The bytes of the save record as the record store holds them. */
	public static byte[] record() throws Exception {
		RecordStore store = RecordStore.openRecordStore("context", false);
		byte[] data = store.getRecord(1);
		store.closeRecordStore();
		return data;
	}
}
