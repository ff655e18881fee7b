package unnamed;

/**
 * A string in the LZW code table, known by its code.
 */
final class LzwEntry {
	final int code;

	/**
	 * Codes below the root count stand for single bytes.
	 */
	LzwEntry(int code) {
		this.code = code;
	}
}
