package com.veldevel.tools.loaddump.utils;

/**
 * 数字工具类
 */
public class NumberUtils extends org.apache.commons.lang3.math.NumberUtils {

    /**
     * The power of two nearest to the value (the lower one on a tie), kept within [min, max],
     * e.g. 1365 gives 1024 and 1600 gives 2048. min and max are powers of two.
     */
    public static int computeTheNearestPowerOfTwo(int value, int min, int max) {
        if (value <= min) {
            return min;
        }
        if (value >= max) {
            return max;
        }
        int lower = Integer.highestOneBit(value);
        if (lower == value) {
            return value;
        }
        int upper = lower << 1;
        // Ties go to the lower power: 1536 lies midway between 1024 and 2048 and gives 1024.
        return value - lower <= upper - value ? lower : upper;
    }

    /**
     * The smallest power of two not below the value, e.g. 100 gives 128; values below 1 give 1.
     */
    public static long powerOfTwo(long value) {
        if (value <= 1) {
            return 1L;
        }
        // Subtracting one first keeps exact powers unchanged: 128 gives 128, while 129 gives 256.
        return Long.highestOneBit(value - 1) << 1;
    }

    /**
     * Drops the trailing zeros of a decimal fraction, and the point if nothing is left after it,
     * e.g. "1.500" gives "1.5" and "2.00" gives "2". A number without a point is returned as is.
     */
    public static String trimTailZero(String number) {
        if (number == null || number.indexOf('.') < 0) {
            return number;
        }
        int end = number.length();
        // The string is known to hold a point, so this loop stops there at the latest.
        while (number.charAt(end - 1) == '0') {
            end--;
        }
        if (number.charAt(end - 1) == '.') {
            end--;
        }
        return number.substring(0, end);
    }
}
