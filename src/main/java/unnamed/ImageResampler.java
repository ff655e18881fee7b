package unnamed;

import java.io.IOException;

/**
 * Scales images; mode 1 is bilinear interpolation, the only filter there is.
 */
final class ImageResampler {
	private ImageResampler() {}

	/**
	 * Scales ARGB pixels to the new size; without <code>alpha</code> the result is opaque.
	 */
	static int[] resample(int[] pixels, int width, int height, int mode, int newWidth, int newHeight, boolean alpha) {
		int[] result = new int[newWidth * newHeight];
		for (int y = 0; y < newHeight; y++) {
			// Maps each target row's centre onto the source and clamps it, so edge pixels repeat.
			// Halving 4 rows to 2 puts row 0 at 0.5, between source rows 0 and 1.
			double fy = Math.max(0, Math.min(height - 1, (y + 0.5) * height / newHeight - 0.5));
			int y0 = (int) fy;
			// Clamped so the last row blends with itself.
			int y1 = Math.min(y0 + 1, height - 1);
			double wy = fy - y0;
			for (int x = 0; x < newWidth; x++) {
				double fx = Math.max(0, Math.min(width - 1, (x + 0.5) * width / newWidth - 0.5));
				int x0 = (int) fx;
				int x1 = Math.min(x0 + 1, width - 1);
				double wx = fx - x0;
				int color = 0;
				// Each 8-bit channel, alpha included, is blended on its own and rounded to the
				// nearest value.
				for (int shift = 0; shift < 32; shift += 8) {
					double top = (pixels[y0 * width + x0] >>> shift & 0xFF) * (1 - wx) + (pixels[y0 * width + x1] >>> shift & 0xFF) * wx;
					double bottom = (pixels[y1 * width + x0] >>> shift & 0xFF) * (1 - wx) + (pixels[y1 * width + x1] >>> shift & 0xFF) * wx;
					color |= (int) (top * (1 - wy) + bottom * wy + 0.5) << shift;
				}
				result[y * newWidth + x] = alpha ? color : color | 0xFF000000;
			}
		}
		return result;
	}

	/**
	 * Scales the pixels of a temporary file into a new temporary file in <code>tmpDir</code>.
	 */
	static OutputOptions resample(int mode, int newWidth, int newHeight, OutputOptions source, String tmpDir, boolean alpha) throws IOException {
		int[] pixels = resample(PixelConverter.convert(source), source.width, source.height, mode, newWidth, newHeight, alpha);
		// The new size in the name keeps the result apart from the source file.
		String file = tmpDir + PathUtil.displayName(source.file) + "." + newWidth + "x" + newHeight;
		PixelConverter.store(file, pixels, newWidth, newHeight);
		// Carries the earlier temporary paths forward so the caller can delete all of them.
		return new OutputOptions(file, newWidth, newHeight, source.paths);
	}
}
