package unnamed;

/**
 * The phone's file system, browsed from its roots (such as c: and e:) through FileConnection.
 */
public final class FileSystem {
	/**
	 * The one shared instance.
	 */
	private static final FileSystem roots = new FileSystem();

	private FileSystem() {}

	public static FileSystem getRoots() {
		return roots;
	}

	/**
	 * True for a folder inside a root, such as "/c:/" or "/c:/other/"; false for "/".
	 */
	static boolean isValidPath(String path) {
		// A length over 1 rules out "/" itself; a path not ending in '/' names a file.
		return path.length() > 1 && path.charAt(0) == '/' && path.endsWith("/");
	}
}
