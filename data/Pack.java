/*
 * Builds the binary data resource the game reads by chunk number, from property files in the
 * folder given as the first argument. main fills the chunks array in a fixed order: common values,
 * then listed images and byte chunks, then strings, then six stages. write then lays the chunks
 * out as a 4-byte length, a table of 84 big-endian offsets and the non-null chunks back to back. A
 * later step overwrites any chunk an earlier step stored at the same index. Indexes that no step
 * fills stay null and take no bytes.
 */
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.imageio.ImageIO;

/**
 * Packs the game data in this folder into the class resource "p": a 4-byte big-endian length N,
 * then N bytes that start with 84 big-endian chunk offsets, followed by the chunks. Run as
 * "java Pack.java DATA_FOLDER OUTPUT_FILE".
 */
public final class Pack {

	/**
	 * Number of chunk slots. write emits one more offset than this, and that last offset marks the
	 * end of the final chunk.
	 */
	private static final int CHUNKS = 83;

	private final File folder;
	/**
	 * Indexed by chunk number. A null slot stays empty and gets the same offset as the slot after
	 * it.
	 */
	private final byte[][] chunks = new byte[CHUNKS][];

	private Pack(File folder) {
		this.folder = folder;
	}

	public static void main(String[] args) throws IOException {
		// args[0] is the data folder and args[1] the output file; a missing argument throws
		// ArrayIndexOutOfBoundsException.
		Pack pack = new Pack(new File(args[0]));
		pack.packCommon();
		pack.packChunks();
		// Strings and stages are packed after packChunks, so chunks 66, 46..51 and 56..61 come
		// from them even when chunks.properties also names those numbers.
		pack.packStrings();
		for (int stage = 0; stage < 6; stage++) {
			pack.packStage(stage);
		}
		pack.write(new File(args[1]));
	}

	/**
	 * Reads one properties file from the data folder; a missing file makes FileInputStream throw
	 * FileNotFoundException.
	 */
	private Properties load(String name) throws IOException {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(new File(this.folder, name))) {
			properties.load(in);
		}
		return properties;
	}

	private static int[] numbers(Properties properties, String key) {
		String value = properties.getProperty(key);
		if (value == null) {
			throw new IllegalArgumentException("missing " + key);
		}
		// Splits on runs of whitespace after trimming, so "3  4 5" gives {3, 4, 5}. An empty value
		// yields one empty word, on which parseInt throws.
		String[] words = value.trim().split("\\s+");
		int[] numbers = new int[words.length];
		for (int i = 0; i < words.length; i++) {
			numbers[i] = Integer.parseInt(words[i]);
		}
		return numbers;
	}

	/** Chunk 0: frame heights at 4f+3, hit-box heights at 64, kind sizes at 274 and 285, transition speeds at 296. */
	private void packCommon() throws IOException {
		Properties common = this.load("common.properties");
		// The chunk has a fixed 302 bytes. Bytes not written below stay 0: those in 0..63 that are
		// not at 4f+3, and 80..273.
		byte[] data = new byte[302];
		int[] frameHeights = numbers(common, "player.frame.heights");
		int[] hitHeights = numbers(common, "player.hit.heights");
		// Only the first 16 values of each list are used, and fewer values throw
		// ArrayIndexOutOfBoundsException. The byte cast keeps the low 8 bits, so 300 is stored as
		// 44.
		for (int f = 0; f < 16; f++) {
			data[4 * f + 3] = (byte) frameHeights[f];
			data[64 + f] = (byte) hitHeights[f];
		}
		int[] heights = numbers(common, "kind.heights");
		int[] widths = numbers(common, "kind.widths");
		for (int k = 0; k < 11; k++) {
			data[274 + k] = (byte) heights[k];
			data[285 + k] = (byte) widths[k];
		}
		int[] speeds = numbers(common, "transition.speeds");
		for (int s = 0; s < 6; s++) {
			data[296 + s] = (byte) speeds[s];
		}
		this.chunks[0] = data;
	}

	/** Images (width, height, flat colour) and sounds (placeholder bytes). */
	private void packChunks() throws IOException {
		Properties chunks = this.load("chunks.properties");
		for (String key : chunks.stringPropertyNames()) {
			// The chunk number is whatever follows the first dot, so "image.12" names chunk 12. A
			// number of 83 or more throws on the array store.
			int chunk = Integer.parseInt(key.substring(key.indexOf('.') + 1));
			if (key.startsWith("image.")) {
				String[] words = chunks.getProperty(key).trim().split("\\s+");
				BufferedImage image = new BufferedImage(Integer.parseInt(words[0]),
						Integer.parseInt(words[1]), BufferedImage.TYPE_INT_RGB);
				java.awt.Graphics graphics = image.getGraphics();
				// The third word is hex RGB, so "ff0000" fills the image with pure red.
				graphics.setColor(new Color(Integer.parseInt(words[2], 16)));
				graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
				graphics.dispose();
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				// The chunk holds a complete PNG file of the flat image.
				ImageIO.write(image, "png", png);
				this.chunks[chunk] = png.toByteArray();
			} else {
				// Any key that does not start with "image." is read as a whitespace list of byte
				// values.
				int[] bytes = numbers(chunks, key);
				this.chunks[chunk] = new byte[bytes.length];
				for (int i = 0; i < bytes.length; i++) {
					this.chunks[chunk][i] = (byte) bytes[i];
				}
			}
		}
	}

	/** Chunk 66: a short count, then each string in writeUTF's format. */
	private void packStrings() throws IOException {
		Properties strings = this.load("strings.properties");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The count is the number of keys, and ids must run 0..count-1 with no gap. Keys 0, 1 and
		// 3 give a count of 3, and the loop then fails on id 2.
		out.writeShort(strings.size());
		for (int id = 0; id < strings.size(); id++) {
			String text = strings.getProperty(Integer.toString(id));
			if (text == null) {
				throw new IllegalArgumentException("missing string " + id);
			}
			out.writeUTF(text);
		}
		this.chunks[66] = bytes.toByteArray();
	}

	/**
	 * Chunk 46+s, the tile map, drawn from the ground; chunk 56+s, the level data. A ground offset
	 * of 97..127 is a pit at the base height; a drop (an offset that leaves the map) has no tiles.
	 */
	private void packStage(int stage) throws IOException {
		Properties level = this.load("stage" + (stage + 1) + ".properties");
		int rows = numbers(level, "rows")[0];
		int base = numbers(level, "base")[0];
		int[] kinds = numbers(level, "kinds");
		int[] ground = numbers(level, "ground");
		int[] spawns = numbers(level, "spawns");
		int cols = 0;
		// ground holds (run length, offset) pairs, and the width is the sum of the run lengths:
		// pairs 20 0 and 30 -24 give 50 columns. An odd-length list throws at ground[i + 1].
		for (int i = 0; i < ground.length; i += 2) {
			cols += ground[i];
		}

		byte[][] tiles = new byte[rows][cols];
		int col = 0;
		for (int i = 0; i < ground.length; i += 2) {
			int offset = ground[i + 1];
			int tile = offset > 96 ? 2 : 1;
			// Rows are 12 pixels tall. With base 96 and offset 12, top is row 9, so only the
			// bottom row of a 10-row map is filled; a pit uses base alone and starts at row 8. A
			// top at or past rows fills nothing.
			int top = (offset > 96 ? base : base + offset) / 12;
			for (int run = 0; run < ground[i]; run++, col++) {
				for (int row = top; row < rows; row++) {
					tiles[row][col] = (byte) tile;
				}
			}
		}
		ByteArrayOutputStream map = new ByteArrayOutputStream();
		// Width and height take one byte each, so a count above 255 loses its high bits.
		map.write(cols);
		map.write(rows);
		DataOutputStream mapOut = new DataOutputStream(map);
		int cells = rows * cols;
		for (int cell = 0; cell < cells; cell++) {
			// A control int of 0 makes the next 30 entries literal tile bytes.
			if (cell % 30 == 0) {
				mapOut.writeInt(0);
			}
			// Cells go out row by row: cell 53 of a 50-column map is row 1, column 3.
			mapOut.write(tiles[cell / cols][cell % cols]);
		}
		this.chunks[46 + stage] = map.toByteArray();

		int size = 3 + kinds.length + cols + spawns.length + 3;
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		// The size is written as two base-100 digits, so a size of 230 becomes the bytes 2 and 30.
		data.write(size / 100);
		data.write(size % 100);
		data.write(base);
		data.write(kinds.length);
		for (int kind : kinds) {
			data.write(kind);
		}
		data.write(numbers(level, "time")[0]);
		for (int value : ground) {
			data.write(value);
		}
		for (int value : spawns) {
			data.write(value);
		}
		// Three bytes end the level data, the first of them 255.
		data.write(new byte[] { (byte) 255, 0, 0 });
		this.chunks[56 + stage] = data.toByteArray();
	}

	private void write(File file) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(body);
		// Offsets count from the start of the body, whose table takes 4 * 84 = 336 bytes. With a
		// 302-byte chunk 0, offset 0 is 336 and offset 1 is 638.
		int offset = 4 * (CHUNKS + 1);
		for (int i = 0; i <= CHUNKS; i++) {
			out.writeInt(offset);
			// A null chunk adds nothing, so its offset equals the next one. The 84th entry
			// therefore equals the total body length.
			if (i < CHUNKS && this.chunks[i] != null) {
				offset += this.chunks[i].length;
			}
		}
		for (byte[] chunk : this.chunks) {
			if (chunk != null) {
				out.write(chunk);
			}
		}
		file.getParentFile().mkdirs();
		try (DataOutputStream p = new DataOutputStream(new FileOutputStream(file))) {
			// The body's byte count goes first as a 4-byte big-endian int, followed by the body
			// itself.
			p.writeInt(body.size());
			body.writeTo(p);
		}
	}
}
