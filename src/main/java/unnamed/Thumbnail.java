/*
 * Shrinks one frame by nearest-neighbour sampling: the frame is expanded to the whole animation
 * canvas, and each thumbnail pixel copies the canvas pixel at its proportional row and column.
 */
package unnamed;

/**
 * A frame scaled down to thumbnail size, as ARGB pixels.
 */
final class Thumbnail {
	final int width;
	final int height;
	final int[] pixels;

	Thumbnail(GifSequence animation, int frame, int width, int height) {
		this(animation.getFrame(frame), animation.getWidth(), animation.getHeight(), width, height);
	}

	Thumbnail(GifFrame frame, int animationWidth, int animationHeight, int width, int height) {
		this.width = width;
		this.height = height;
		int[] full = frame.toArgbPixelsInFrame(animationWidth, animationHeight);
		pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			// Scaling 30x20 down to 15x10, thumbnail row 3 reads canvas row 6.
			int row = (y * animationHeight / height) * animationWidth;
			for (int x = 0; x < width; x++) {
				pixels[y * width + x] = full[row + x * animationWidth / width];
			}
		}
	}
}
