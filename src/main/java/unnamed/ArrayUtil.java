/*
 * Linear searches over arrays that return at the first hit. contains calls equals on each slot, so
 * slots must not be null; indexOf returns -1 when no slot matches.
 */
package unnamed;

final class ArrayUtil
{
    private ArrayUtil()
    {
    }

    static boolean contains(String value, String[] array)
    {
        for (int index = 0; index < array.length; index++)
        {
            if (array[index].equals(value))
                return true;
        }

        return false;
    }

    static int indexOf(int value, int[] array)
    {
        for (int index = 0; index < array.length; index++)
        {
            if (array[index] == value)
                return index;
        }

        return -1;
    }
}
