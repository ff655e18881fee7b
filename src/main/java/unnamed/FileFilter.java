package unnamed;

import java.util.Vector;

/**
 * The file types a browser offers; null entries offer every file.
 */
public final class FileFilter {
	public String[] extensions;
	public boolean showIcons;
	private final FileEntry[] entries;

	public FileFilter(FileEntry[] entries) {
		this.entries = entries;
		// A null entry list leaves extensions null and showIcons false.
		if (entries == null) {
			return;
		}
		Vector all = new Vector();
		for (int i = 0; i < entries.length; i++) {
			for (int j = 0; j < entries[i].suffixes.length; j++) {
				// Extensions are stored lower-case and without the dot.
				all.addElement(entries[i].suffixes[j].toLowerCase());
			}
			// Icons show as soon as any one entry has an image.
			showIcons |= entries[i].image != null;
		}
		extensions = new String[all.size()];
		all.copyInto(extensions);
	}

	/**
	 * The entry whose suffix ends the name or path, or null.
	 */
	public final FileEntry find(String name) {
		if (entries == null) {
			return null;
		}
		String lower = name.toLowerCase();
		for (int i = 0; i < entries.length; i++) {
			for (int j = 0; j < entries[i].suffixes.length; j++) {
				// Entries are tried in order; the first matching suffix wins.
				if (lower.endsWith("." + entries[i].suffixes[j].toLowerCase())) {
					return entries[i];
				}
			}
		}
		return null;
	}
}
