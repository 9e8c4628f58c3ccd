/*
 * Parses a year-to-month interval string such as "-03-03" into one signed month count and hashes
 * it as a long through ObHashUtils. A leading sign is consumed first. After that, each later minus
 * ends the years field, and the final character ends the months field.
 */
package com.veldevel.partition.calculator.struct;

import com.veldevel.partition.calculator.utils.ObHashUtils;

import java.math.BigInteger;

/**
 * INTERVAL YEAR TO MONTH
 * └── formatted as: ±Year-Month
 * ······└── e.g., +02-01 / -03-03 / +02-02
 *
 * <p> nmonth: month + year * 12, carrying the sign of the interval
 */
public class ObIntervalYmValue extends ObCommonStruct {

    private static final long serialVersionUID = 7662013165238530193L;

    private static final long MONTHS_IN_YEAR = 12;

    private long nmonth;

    /**
     * Example: "-03-03" sets seed to -1 and parts to {3, 3}, so nmonth = -(3*12+3) = -39. Null
     * input leaves nmonth at zero.
     */
    public ObIntervalYmValue(Object intervalYmObj) {
        if (intervalYmObj == null) {
            return;
        }
        String intervalYm = intervalYmObj.toString().trim();
        int[] parts = {0, 0};
        StringBuilder sb = new StringBuilder(4);
        int index = 0;
        int length = intervalYm.length();
        int seed = 1;
        for (int i = 0; i < length; i++) {
            char ch = intervalYm.charAt(i);
            if (i != 0 || (ch != '-' && ch != '+')) {
                // A minus after index 0 acts only as a separator, so it is never appended to the
                // digit buffer.
                if (ch != '-' || i == length - 1) {
                    sb.append(ch);
                }
                if (ch == '-' || i == length - 1) {
                    parts[index++] = Integer.parseInt(sb.toString());
                    sb.setLength(0);
                }
            } else {
                if (ch == '-') {
                    seed = -1;
                }
            }
        }
        int years = parts[0];
        int month = parts[1];
        this.nmonth = seed * (years * MONTHS_IN_YEAR + month);
    }

    @Override
    public BigInteger murmurhash64A(BigInteger hashSeed) {
        BigInteger hashCode = hashSeed;
        hashCode = ObHashUtils.longHash(getNmonth(), hashCode);
        return hashCode;
    }

    // getters
    public long getNmonth() {
        return nmonth;
    }
}
