package unnamed;

import java.util.Hashtable;

/**
 * The encoder's LZW code table for GIF.
 */
final class LzwCodeTable {
	/** Codes are at most 12 bits wide */
	static final int MAX_CODES = 4096;

	/**
	 * CODE_LIMITS[n] - 1 is the number of table entries at which a reader widens its codes
	 * past n bits.
	 */
	static final int[] CODE_LIMITS = new int[13];
	static {
		for (int n = 0; n < CODE_LIMITS.length; n++)
			CODE_LIMITS[n] = (1 << n) + 1;
	}

	private final LzwEntry[] roots;
	private final Hashtable strings = new Hashtable();
	private int nextCode;
	private int readerNextCode;
	private boolean codeWritten;

	LzwCodeTable(int codeBits) {
		roots = new LzwEntry[1 << codeBits];
		nextCode = roots.length + 2;  // after the clear and end-of-information codes
		// Counted apart from nextCode because the reader adds its entries one code later.
		readerNextCode = nextCode;
	}

	/**
	 * The one-byte string for <code>b</code>.
	 */
	LzwEntry createEntry(int b) {
		if (roots[b] == null)
			roots[b] = new LzwEntry(b);
		return roots[b];
	}

	/**
	 * The string <code>prefix</code> followed by <code>b</code>, or null when the table does not
	 * hold it yet; it is then added, while the table has room.
	 */
	LzwEntry extend(int b, LzwEntry prefix) {
		if (prefix == null)
			return createEntry(b);
		// Packs prefix code and byte: code 258 then byte 7 gives 258 * 256 + 7.
		Integer key = new Integer((prefix.code << 8) | b);
		LzwEntry entry = (LzwEntry)strings.get(key);
		if (entry != null)
			return entry;
		// A full table adds nothing more, so every new string keeps returning null.
		if (nextCode < MAX_CODES)
			strings.put(key, new LzwEntry(nextCode++));
		return null;
	}

	/**
	 * The width of the next code written, as a GIF reader expects it. Each call stands for one
	 * code: a reader adds an entry after every code but the first after a clear, and widens
	 * its codes when its table reaches a power of two.
	 */
	int codeBits() {
		int bits = 1;
		// Stops at 12 bits, the widest a GIF code may be.
		while (readerNextCode >= CODE_LIMITS[bits] - 1 && bits < 12)
			bits++;
		// The first code after construction adds no reader entry.
		if (codeWritten && readerNextCode < MAX_CODES)
			readerNextCode++;
		codeWritten = true;
		return bits;
	}

	/**
	 * Number of codes in use, the clear and end-of-information codes included.
	 */
	int size() {
		return nextCode;
	}
}
