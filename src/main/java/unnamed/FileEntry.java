package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A file type the browser shows: its name, its suffixes (without the dot) and its icon.
 */
public final class FileEntry {
	public final String type;
	public final String[] suffixes;
	public final Image image;

	/**
	 * The suffix array is kept as given, not copied.
	 */
	public FileEntry(String type, String[] suffixes, Image image) {
		this.type = type;
		this.suffixes = suffixes;
		this.image = image;
	}
}
