/*
 * A paged character table; callers index the page by char >> 8 and the entry by its low byte, up
 * to maxchar.
 */
package com.veldevel.partition.calculator.algo.hash.utf8;

import java.math.BigInteger;

public class ObUnicaseInfo {
    public BigInteger maxchar;
    public ObUnicaseInfoChar[][] page;

    public ObUnicaseInfo(BigInteger maxchar, ObUnicaseInfoChar[][] page) {
        this.maxchar = maxchar;
        this.page = page;
    }
}
