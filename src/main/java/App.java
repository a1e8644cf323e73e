/*
 * Runs the MIDlet lifecycle. The first startApp sets up the display, the font and the chunk index,
 * then resetScreen loads the save block, writes it straight back and shows a new canvas. Pausing
 * stops sound, and destroying also saves. The save block is 300 bytes in the record store
 * "context", and byte 168 holds the mute setting.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class App extends MIDlet {

	public static App instance;
	public static Display display;
	public static GameCanvas2 canvas;
	public static Font font;
	public static int lineHeight;
	public static boolean started;
	public static byte[] saveData;
	public static byte[] chunkTypes;

	public final void startApp() {
		// startApp runs again when the app resumes after pauseApp, so this guard keeps setup to
		// the first call.
		if (!started) {
			started = true;
			collectGarbage();
			instance = this;
			display = Display.getDisplay(this);
			font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			lineHeight = 11;
			loadChunks();
			resetScreen();
		}
	}

	public final void resetScreen() {
		collectGarbage();
		// Loading and then saving straight away creates the record on a first run, because
		// saveRecord adds a record when the store is empty.
		loadRecord();
		saveRecord();
		// The int argument picks the constructor that also loads the common chunk and creates the
		// key queue.
		canvas = new GameCanvas2(0);
		display.setCurrent(canvas);
	}

	private static void loadChunks() {
		chunkTypes = new byte[83];
		ChunkReader.loadIndex();
	}

	public final void pauseApp() {
		GameCanvas.stopSound();
		notifyPaused();
	}

	public final void destroyApp(boolean unconditional) {
		GameCanvas.stopSound();
		saveRecord();
	}

	public static void collectGarbage() {
		System.gc();
	}

	public static int stringWidth(String text) {
		return font.stringWidth(text);
	}

	public static int charsWidth(char[] chars) {
		return font.charsWidth(chars, 0, chars.length);
	}

	public static int charWidth(char character) {
		return font.charWidth(character);
	}

	public final void saveRecord() {
		// Any failure while saving is dropped silently.
		try {
			if (saveData != null) {
				saveData[168] = GameCanvas.muted;
				RecordStore recordStore = RecordStore.openRecordStore("context", true);
				if (recordStore.getNumRecords() == 0) {
					recordStore.addRecord(saveData, 0, 300);
				} else {
					// Record id 1 is the id that addRecord gives the first record in a new store.
					recordStore.setRecord(1, saveData, 0, 300);
				}
				recordStore.closeRecordStore();
			}
		} catch (Exception ex0) {
		}
	}

	private static void loadRecord() {
		try {
			// On a first run, opening with create false throws, so this zeroed buffer stays in
			// place and muted reads 0.
			saveData = new byte[300];
			RecordStore recordStore = RecordStore.openRecordStore("context", false);
			saveData = recordStore.getRecord(1);
			recordStore.closeRecordStore();
		} catch (Exception ex0) {
		}
		GameCanvas.muted = saveData[168];
	}
}
