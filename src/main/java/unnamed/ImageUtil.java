/*
 * Converts pixel data between one scanline array and per-row arrays. It narrows palette indices to
 * bytes and shifts index lists in place. Callers pass widths and heights that match the arrays.
 */
package unnamed;

final class ImageUtil
{
    private ImageUtil()
    {
    }

    /**
     * Splits a scanline pixel array into rows.
     */
    static int[][] toRows(int[] pixels, int width, int height)
    {
        // Row y takes the width pixels that start at y * width, so pixels must hold at least width
        // * height values.
        int[][] rows = new int[height][width];

        for (int y = 0; y < height; y++)
            System.arraycopy(pixels, y * width, rows[y], 0, width);

        return rows;
    }

    /**
     * Narrows rows of palette indices to bytes.
     */
    static byte[][] toIndices(int[][] rows)
    {
        byte[][] indices = new byte[rows.length][];

        for (int y = 0; y < rows.length; y++)
        {
            indices[y] = new byte[rows[y].length];

            // The cast keeps the low 8 bits: index 200 becomes byte -56 and reads back as 200 when
            // masked with 0xFF, so indices up to 255 survive.
            for (int x = 0; x < rows[y].length; x++)
                indices[y][x] = (byte)rows[y][x];
        }

        return indices;
    }

    /**
     * Joins rows back into one scanline array.
     */
    static byte[] flatten(byte[][] rows)
    {
        // The lengths are summed first, so rows of different lengths are joined without gaps.
        int length = 0;

        for (int y = 0; y < rows.length; y++)
            length += rows[y].length;

        byte[] result = new byte[length];
        int offset = 0;

        for (int y = 0; y < rows.length; y++)
        {
            System.arraycopy(rows[y], 0, result, offset, rows[y].length);
            offset += rows[y].length;
        }

        return result;
    }

    static int[] copyArray(int[] array)
    {
        int[] copy = new int[array.length];
        System.arraycopy(array, 0, copy, 0, array.length);
        return copy;
    }

    /**
     * Adds the offset to every index in place.
     */
    static void adjustIndexes(int[] indexes, int offset)
    {
        // For example, the offset 3 turns {0, 2} into {3, 5}.
        for (int index = 0; index < indexes.length; index++)
            indexes[index] += offset;
    }
}
