package unnamed;

final class BitMath
{
    private BitMath()
    {
    }

    /**
     * Bits needed to index a table of the given size: 256 gives 8, 2 gives 1.
     */
    static int ceilLog2(int value)
    {
        int bits = 0;

        // 0 and 1 both give 0; 3 gives 2.
        while ((1 << bits) < value)
            bits++;

        return bits;
    }
}
