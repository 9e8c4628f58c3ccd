/*
 * Parses a day-to-second interval string into a signed count of whole seconds and a signed
 * fraction, and hashes the two in that order. The constructor splits the text at spaces, colons
 * and the dot into five fields and applies a leading minus to both results. murmurhash64A then
 * feeds the seconds as a long and the fraction as an int through ObHashUtils.
 */
package com.veldevel.partition.calculator.struct;

import com.veldevel.partition.calculator.utils.ObHashUtils;

import java.math.BigInteger;

/**
 * INTERVAL DAY TO SECOND
 * └── formatted as: ±DD HH24:MI:SS.FF
 * ······└── e.g., +10 08:16:00.000000 / +01 05:12:08.888000
 *
 * <p> nsecond: the number of seconds in total
 * <br> fractionalSecond: the fractional second part
 * <br> both carry the sign of the interval
 */
public class ObIntervalDsValue extends ObCommonStruct {

    private static final long serialVersionUID = 1214848925053839542L;

    private static final long HOURS_IN_DAY = 24;
    private static final long MINUTES_IN_HOUR = 60;
    private static final long SECONDS_IN_MINUTE = 60;

    private long nsecond;
    private int fractionalSecond;

    /**
     * Example: "-01 05:12:08.888000" gives seed -1 and parts {1, 5, 12, 8, 888000}, so nsecond =
     * -(((1*24+5)*60+12)*60+8) = -105128 and fractionalSecond = -888000. A null argument leaves
     * both fields at zero.
     */
    public ObIntervalDsValue(Object intervalDsObj) {
        if (intervalDsObj == null) {
            return;
        }
        String intervalDs = intervalDsObj.toString().trim();
        int[] parts = {0, 0, 0, 0, 0};
        int index = 0;
        int length = intervalDs.length();
        StringBuilder sb = new StringBuilder(6);
        int seed = 1;
        for (int i = 0; i < length; i++) {
            char ch = intervalDs.charAt(i);
            // A sign counts as a sign only at index 0, where a minus flips seed. Every later
            // non-separator character goes to the digit buffer, and the last character closes the
            // final field even without a trailing separator.
            if (i != 0 || (ch != '-' && ch != '+')) {
                if (((ch != ' ' && ch != ':') && ch != '.') || i == length - 1) {
                    sb.append(ch);
                }
                if (ch == ' ' || ch == ':' || ch == '.' || i == length - 1) {
                    parts[index++] = Integer.parseInt(sb.toString());
                    sb.setLength(0);
                }
            } else {
                if (ch == '-') {
                    seed = -1;
                }
            }
        }
        int days = parts[0];
        int hour = parts[1];
        int minute = parts[2];
        int second = parts[3];
        this.nsecond = seed * (((days * HOURS_IN_DAY + hour) * MINUTES_IN_HOUR + minute) * SECONDS_IN_MINUTE + second);
        this.fractionalSecond = seed * parts[4];
    }

    @Override
    public BigInteger murmurhash64A(BigInteger hashSeed) {
        BigInteger hashCode = hashSeed;
        hashCode = ObHashUtils.longHash(getNsecond(), hashCode);
        hashCode = ObHashUtils.intHash(getFractionalSecond(), hashCode);
        return hashCode;
    }

    // getters
    public long getNsecond() {
        return nsecond;
    }

    public int getFractionalSecond() {
        return fractionalSecond;
    }
}
