package unnamed;

import java.util.Vector;

/**
 * Orders file names for the browser.
 */
final class FileSorter {
	private FileSorter() {}

	/**
	 * Sorts the names alphabetically, ignoring case.
	 */
	static void sort(Vector names) {
		for (int i = 1; i < names.size(); i++) {
			String name = (String) names.elementAt(i);
			int j = i;
			// Insertion sort; the strict > keeps names that differ only in case in their original
			// order.
			while (j > 0 && ((String) names.elementAt(j - 1)).toLowerCase().compareTo(name.toLowerCase()) > 0) {
				names.setElementAt(names.elementAt(j - 1), j);
				j--;
			}
			names.setElementAt(name, j);
		}
	}

	/**
	 * Sorts the names so the ones with a listed extension form one run, ahead of the rest when
	 * <code>matchingFirst</code> is set and after it otherwise; each part is in alphabetical
	 * order. Returns the positions of the matching names.
	 */
	static int[] sort(Vector names, String[] extensions, boolean matchingFirst) {
		Vector matching = new Vector();
		Vector rest = new Vector();
		for (int i = 0; i < names.size(); i++) {
			String name = (String) names.elementAt(i);
			(matches(name, extensions) ? matching : rest).addElement(name);
		}
		sort(matching);
		sort(rest);
		// The caller's vector is cleared and refilled in place.
		names.removeAllElements();
		Vector[] parts = matchingFirst ? new Vector[] { matching, rest } : new Vector[] { rest, matching };
		for (int p = 0; p < parts.length; p++) {
			for (int i = 0; i < parts[p].size(); i++) {
				names.addElement(parts[p].elementAt(i));
			}
		}
		int[] positions = new int[matching.size()];
		// When matching names come last they start after the rest: 3 other names put them at 3, 4
		// and so on.
		int first = matchingFirst ? 0 : rest.size();
		for (int i = 0; i < positions.length; i++) {
			positions[i] = first + i;
		}
		return positions;
	}

	private static boolean matches(String name, String[] extensions) {
		String lower = name.toLowerCase();
		for (int i = 0; i < extensions.length; i++) {
			// Extensions are compared as given against the lower-cased name, so they must be
			// lower-case.
			if (lower.endsWith(extensions[i])) {
				return true;
			}
		}
		return false;
	}
}
