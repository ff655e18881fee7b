package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads codes of any width from a GIF LZW stream, least significant bit first.
 */
final class LzwBitReader {
	private final InputStream in;
	private int buffer;
	private int bufferedBits;

	/** Bits read so far */
	public int position;

	LzwBitReader(InputStream in) {
		this.in = in;
	}

	int readBits(int count) throws IOException {
		while (bufferedBits < count) {
			int b = in.read();
			if (b < 0)
				throw new EOFException("End of LZW data");
			// New bytes go above the bits still buffered, keeping least-significant-first order.
			buffer |= b << bufferedBits;
			bufferedBits += 8;
		}
		// Codes of up to 12 bits fit in the int buffer with room to spare.
		int value = buffer & ((1 << count) - 1);
		buffer >>>= count;
		bufferedBits -= count;
		position += count;
		return value;
	}
}
