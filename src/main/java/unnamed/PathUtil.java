package unnamed;

final class PathUtil {
	private PathUtil() {}

	/**
	 * The file name at the end of a path or URL.
	 */
	static String displayName(String path) {
		// Without a slash lastIndexOf gives -1, so the whole string is returned.
		return path.substring(path.lastIndexOf('/') + 1);
	}
}
