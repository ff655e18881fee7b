package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Colour quantizer: builds a palette for a frame and turns its pixels into palette indices.
 * Colours are kept exactly when they fit; otherwise the colour space is cut into boxes, each
 * cut through the middle of the widest channel of the widest box, and a box becomes the
 * weighted average of its colours.
 */
final class PaletteBuilder {
	private PaletteBuilder() {}

	/**
	 * Returns the palette and replaces every pixel in place with its palette index.
	 * With <code>transparency</code> set, index 0 is kept for the pixels whose alpha is 0.
	 */
	static int[] build(int[][] pixels, int maxColors, boolean transparency) {
		Hashtable counts = new Hashtable();
		for (int y = 0; y < pixels.length; y++) {
			for (int x = 0; x < pixels[y].length; x++) {
				int p = pixels[y][x];
				// Fully transparent pixels are not counted, so they add no colour to the palette.
				if (transparency && (p >>> 24) == 0)
					continue;
				// Alpha is dropped: colours differing only in alpha share one entry.
				Integer key = new Integer(p & 0xFFFFFF);
				int[] count = (int[])counts.get(key);
				if (count == null)
					counts.put(key, new int[] {1});
				else
					count[0]++;
			}
		}

		// Index 0 is kept for transparency, so boxes start at index 1.
		int first = transparency ? 1 : 0;
		int[] colors = new int[counts.size()];
		int[] weights = new int[colors.length];
		int n = 0;
		for (Enumeration e = counts.keys(); e.hasMoreElements(); n++) {
			Integer key = (Integer)e.nextElement();
			colors[n] = key.intValue();
			weights[n] = ((int[])counts.get(key))[0];
		}

		// Boxes are ranges of colors; each split partitions a range in place
		int slots = Math.max(1, maxColors - first);
		// At least one box even when maxColors leaves no room, as with maxColors 1 and
		// transparency.
		int[] starts = new int[slots];
		int[] ends = new int[slots];
		// No counted colours means no boxes, and a palette of only the reserved slot.
		int boxes = colors.length > 0 ? 1 : 0;
		ends[0] = colors.length;
		while (boxes < slots) {
			int widest = -1, widestRange = 0, widestShift = 0, mid = 0;
			for (int b = 0; b < boxes; b++) {
				for (int shift = 0; shift <= 16; shift += 8) {
					int min = channelMin(colors, starts[b], ends[b], shift);
					int max = channelMax(colors, starts[b], ends[b], shift);
					// Strict > keeps the first box and channel on ties; shift 0 is blue, 8 green,
					// 16 red.
					if (max - min > widestRange) {
						widest = b;
						widestRange = max - min;
						widestShift = shift;
						// Rounds down, and the range is over 0, so min falls in the lower half and
						// max in the upper: neither half is empty.
						mid = (min + max) / 2;
					}
				}
			}
			if (widest < 0)
				break;  // every box holds one colour: the colours fit exactly

			int start = starts[widest], end = ends[widest];
			int split = start;
			// Moves colours at or below mid to the front of the range; weights move with them.
			for (int i = start; i < end; i++) {
				if (((colors[i] >> widestShift) & 0xFF) <= mid) {
					swap(colors, i, split);
					swap(weights, i, split);
					split++;
				}
			}
			ends[widest] = split;
			// The upper half becomes a new box at the end.
			starts[boxes] = split;
			ends[boxes] = end;
			boxes++;
		}

		int[] palette = new int[first + boxes];
		Hashtable indexes = new Hashtable();
		for (int b = 0; b < boxes; b++) {
			long r = 0, g = 0, bl = 0, total = 0;
			for (int i = starts[b]; i < ends[b]; i++) {
				r += (long)((colors[i] >> 16) & 0xFF) * weights[i];
				g += (long)((colors[i] >> 8) & 0xFF) * weights[i];
				bl += (long)(colors[i] & 0xFF) * weights[i];
				total += weights[i];
				// Every colour in the box maps to the box's index.
				indexes.put(new Integer(colors[i]), new Integer(first + b));
			}
			// Rounded weighted average: weights 1 and 3 on red 0 and 100 give (300 + 2) / 4 = 75.
			// Boxes are never empty, so total is over 0.
			palette[first + b] = (int)((r + total / 2) / total) << 16
					| (int)((g + total / 2) / total) << 8
					| (int)((bl + total / 2) / total);
		}

		for (int y = 0; y < pixels.length; y++) {
			for (int x = 0; x < pixels[y].length; x++) {
				int p = pixels[y][x];
				if (transparency && (p >>> 24) == 0)
					pixels[y][x] = 0;
				else
					pixels[y][x] = ((Integer)indexes.get(new Integer(p & 0xFFFFFF))).intValue();
			}
		}
		return palette;
	}

	private static int channelMin(int[] colors, int start, int end, int shift) {
		// Starts at the far end, so an empty range gives min 255 and max 0.
		int min = 255;
		for (int i = start; i < end; i++)
			min = Math.min(min, (colors[i] >> shift) & 0xFF);
		return min;
	}

	private static int channelMax(int[] colors, int start, int end, int shift) {
		int max = 0;
		for (int i = start; i < end; i++)
			max = Math.max(max, (colors[i] >> shift) & 0xFF);
		return max;
	}

	private static void swap(int[] array, int i, int j) {
		int t = array[i];
		array[i] = array[j];
		array[j] = t;
	}
}
