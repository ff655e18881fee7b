package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Decodes an image (the platform decodes JPEG) into a temporary file of ARGB pixels.
 */
final class ImageDecoder {
	/**
	 * Overwritten by every decode; only the latest image is kept.
	 */
	private static OutputOptions decoded;

	private ImageDecoder() {}

	static DecodedImage decode(InputStream in, String path, String tmpDir) throws IOException {
		Image image = Image.createImage(in);
		int width = image.getWidth();
		int height = image.getHeight();
		int[] pixels = new int[width * height];
		image.getRGB(pixels, 0, width, 0, 0, width, height);
		// Drops the image reference, so only the pixel array stays reachable while the file is
		// written.
		image = null;
		String file = tmpDir + PathUtil.displayName(path) + ".argb";
		PixelConverter.store(file, pixels, width, height);
		// Starts a new list of temporary files holding only this one.
		decoded = new OutputOptions(file, width, height, new String[0]);
		return new DecodedImage(width, height);
	}

	/**
	 * The temporary file of the last decoded image.
	 */
	static OutputOptions defaultOptions() {
		return decoded;
	}
}
