/*
 * Loads numbered chunks 0 to 82 from the packed resource "p". The resource starts with a byte
 * count, followed by that many bytes, whose head is a table of big-endian offsets. Chunk i spans
 * from offset i to offset i+1. loadIndex marks each chunk with a positive span as type 2.
 * cacheEntry keeps a chunk's bytes in memory as type 4. An instance wraps one chunk's bytes with a
 * cursor for sequential reads, and chunk 66 supplies the string table.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ChunkReader {

	/**
	 * data holds the chunk bytes and pos is the read cursor shared by readByte, readUShort and
	 * readSize.
	 */
	public byte[] data;
	public int pos;
	public boolean headerRead;
	public static String[] strings;
	public static byte[] resourceData;
	public static Object[] cache;
	/**
	 * When set, the next constructor reloads the index first.
	 */
	public static boolean initPending;
	public static byte[] commonData;

	public static void initCommon() {
		if (commonData == null) {
			// Chunk 0 is read once and kept for the rest of the run.
			commonData = new ChunkReader(0).data;
		}
	}

	private static void ensureStrings() {
		if (strings == null) {
			new ChunkReader(66).loadStrings();
		}
	}

	public static ChunkReader open(int chunk) {
		return new ChunkReader(chunk);
	}

	public ChunkReader(int chunk) {
		if (initPending) {
			initPending = false;
			loadIndex();
		}
		try {
			// 2: chunk is read from the packed resource, 4: chunk is held in the cache
			switch (App.chunkTypes[chunk]) {
			// Type 0 leaves data null, and so does any exception while reading.
			default:
				break;
			case 2: {
				// For chunk 3, start is read from byte 12 and the end from byte 16, and their
				// difference is the length.
				int start = readInt(resourceData, chunk << 2);
				int length = readInt(resourceData, chunk + 1 << 2) - start;
				this.data = new byte[length];
				System.arraycopy(resourceData, start, this.data, 0, length);
				break;
			}
			case 4:
				// The cached array is handed out as is, not copied, so every reader shares it.
				this.data = (byte[]) cache[chunk];
			}
		} catch (Exception ex0) {
		}
	}

	public static void loadIndex() {
		// The cache is dropped before reading. Each chunk with a positive span goes back to type
		// 2.
		cache = null;
		App.collectGarbage();
		InputStream inputStream = App.instance.getClass().getResourceAsStream("p");
		if (inputStream != null) {
			try {
				DataInputStream dataInputStream = new DataInputStream(inputStream);
				resourceData = new byte[dataInputStream.readInt()];
				dataInputStream.readFully(resourceData);
				for (int i = 0; i < 83; ++i) {
					if (readInt(resourceData, i + 1 << 2) - readInt(resourceData, i << 2) > 0) {
						App.chunkTypes[i] = 2;
					}
				}
				dataInputStream.close();
			} catch (Exception ex0) {
			}
		}
	}

	/**
	 * The bytes are read by the chunk's current type, then marked 4 so later readers take them
	 * from the cache.
	 */
	public static void cacheEntry(int chunk) {
		if (cache == null) {
			cache = new Object[83];
		}
		cache[chunk] = new ChunkReader(chunk).data;
		App.chunkTypes[chunk] = 4;
		App.collectGarbage();
	}

	public static Picture loadImage(int chunk) {
		App.collectGarbage();
		byte[] imageData = new ChunkReader(chunk).data;
		Picture picture = new Picture();
		try {
			GameCanvas.ensureMemory(imageData);
			// If decoding fails, the Picture is still returned, with its image left unset.
			picture.image = Image.createImage(imageData, 0, imageData.length);
		} catch (Exception ex0) {
		}
		return picture;
	}

	public static int readInt(byte[] buffer, int offset) {
		// Big-endian: the bytes 0, 0, 1, 44 give 300.
		return ((buffer[offset] & 255) << 24)
				| ((buffer[offset + 1] & 255) << 16)
				| ((buffer[offset + 2] & 255) << 8) | (buffer[offset + 3] & 255);
	}

	/**
	 * The first call returns the whole chunk length without moving pos. Later calls read a 4-byte
	 * int and advance pos by 4.
	 */
	public final int readSize() {
		if (!headerRead) {
			headerRead = true;
			return this.data.length;
		} else {
			int value = readInt(this.data, this.pos);
			this.pos += 4;
			return value;
		}
	}

	public final int readUShort() {
		// Returns an unsigned big-endian 16-bit value from 0 to 65535 and advances pos by 2.
		return ((this.data[this.pos++] & 255) << 8)
				| (this.data[this.pos++] & 255);
	}

	public final void loadStrings() {
		try {
			// The layout is a signed short count followed by that many readUTF strings, each with
			// a 2-byte length prefix.
			DataInputStream stream = new DataInputStream(new ByteArrayInputStream(this.data));
			int count = stream.readShort();
			strings = new String[count];
			for (int i = 0; i < count; ++i) {
				strings[i] = stream.readUTF();
			}
			stream.close();
		} catch (Exception ex0) {
		}
	}

	public static String getString(int id) {
		ensureStrings();
		// id must be below the count read from chunk 66.
		return strings[id];
	}

	public final byte readByte() {
		// The byte is returned signed.
		return this.data[this.pos++];
	}
}
