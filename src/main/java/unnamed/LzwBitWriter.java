package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes codes of any width to a GIF LZW stream, least significant bit first.
 */
final class LzwBitWriter {
	private final OutputStream out;
	private int buffer;
	private int bufferedBits;

	LzwBitWriter(OutputStream out) {
		this.out = out;
	}

	void writeBits(int code, int count) throws IOException {
		// code must fit in count bits; higher bits would overlap the next code.
		buffer |= code << bufferedBits;
		bufferedBits += count;
		while (bufferedBits >= 8) {
			// Whole bytes leave as soon as they fill, lowest first.
			out.write(buffer & 0xFF);
			buffer >>>= 8;
			bufferedBits -= 8;
		}
	}

	/**
	 * Writes the last bits, padded with zeros to a whole byte.
	 */
	void close() throws IOException {
		if (bufferedBits > 0)
			out.write(buffer & 0xFF);
		// Resets so the writer can start a new stream.
		buffer = 0;
		bufferedBits = 0;
		out.flush();
	}
}
