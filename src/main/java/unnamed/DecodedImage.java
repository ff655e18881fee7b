package unnamed;

/**
 * Size of an image decoded to a temporary file.
 */
public final class DecodedImage {
	public final int width;
	public final int height;

	/**
	 * Package-private; the size never changes after construction.
	 */
	DecodedImage(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
