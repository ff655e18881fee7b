package unnamed;

/**
 * Where an image stage left its pixels: a temporary file and its size.
 */
public final class OutputOptions {
	/** Every temporary file written so far; the caller deletes them */
	public final String[] paths;
	final String file;
	final int width;
	final int height;

	OutputOptions(String file, int width, int height, String[] earlierPaths) {
		this.file = file;
		this.width = width;
		this.height = height;
		// Copies the earlier paths and adds this file last, so the array passed in is never
		// changed.
		paths = new String[earlierPaths.length + 1];
		System.arraycopy(earlierPaths, 0, paths, 0, earlierPaths.length);
		paths[earlierPaths.length] = file;
	}
}
