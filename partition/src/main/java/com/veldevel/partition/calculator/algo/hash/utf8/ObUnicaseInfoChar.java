/*
 * Holds one character's upper-case, lower-case and sort values; the UTF-16 hasher reads only sort.
 */
package com.veldevel.partition.calculator.algo.hash.utf8;

public class ObUnicaseInfoChar {
    public long toUpper;
    public long toLower;
    public long sort;

    public ObUnicaseInfoChar(long toUpper, long toLower, long sort) {
        this.toUpper = toUpper;
        this.toLower = toLower;
        this.sort = sort;
    }
}
