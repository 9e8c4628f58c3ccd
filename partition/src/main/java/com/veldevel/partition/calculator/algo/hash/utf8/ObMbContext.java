package com.veldevel.partition.calculator.algo.hash.utf8;

import java.math.BigInteger;

public class ObMbContext {
    /* last decoded character */
    public BigInteger pwc;
    /* encoded input bytes */
    public byte[] buf;
    /**
     * buf is read from start up to, but not including, end.
     */
    public int start;
    public int end;
    public BigInteger n1;
    public BigInteger n2;
}
