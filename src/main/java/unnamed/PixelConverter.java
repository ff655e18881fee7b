/*
 * Saves a pixel array to a file and reads it back: store writes width, height and then every int
 * of the array, while convert reads the two sizes, allocates an array of their product and fills
 * it, returning the pixels without the sizes.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Reads and writes the temporary files of ARGB pixels: width, height, then the pixels.
 */
final class PixelConverter {
	private PixelConverter() {}

	static int[] convert(OutputOptions options) throws IOException {
		DataInputStream in = new DataInputStream(FileIO.open(options.file));
		try {
			int[] pixels = new int[in.readInt() * in.readInt()];
			for (int i = 0; i < pixels.length; i++) {
				pixels[i] = in.readInt();
			}
			return pixels;
		} finally {
			in.close();
		}
	}

	static void store(String file, int[] pixels, int width, int height) throws IOException {
		DataOutputStream out = new DataOutputStream(FileIO.openOutputStream(file));
		try {
			out.writeInt(width);
			out.writeInt(height);
			for (int i = 0; i < pixels.length; i++) {
				out.writeInt(pixels[i]);
			}
		} finally {
			out.close();
		}
	}
}
