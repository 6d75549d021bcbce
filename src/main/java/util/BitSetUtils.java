/*
 * Walks the set bits of a long mask, passing each isolated bit value to a function and summing the
 * results.
 */
package util;

import java.util.function.Function;

public abstract class BitSetUtils {
    // Applies fn to each set bit (lowest first) and sums the Integer results.
    public static int sumOverSetBits(long bitSet, Function<Long, Integer> fn) {
        int sum = 0;
        if (bitSet != 0) {
            while (true) {
                // x & ~(x - 1) keeps only the lowest set bit: 0b1100 gives 0b0100, then that bit
                // is cleared and 0b1000 follows.
                long thisNumber = bitSet & (~(bitSet - 1));
                Object value = fn.apply(Long.valueOf(thisNumber));
                if (value instanceof Integer) {
                    sum += ((Integer) value).intValue();
                }
                long remaining = bitSet & (~thisNumber);
                if (remaining == 0) {
                    break;
                }
                bitSet = remaining;
            }
        }
        return sum;
    }
}
