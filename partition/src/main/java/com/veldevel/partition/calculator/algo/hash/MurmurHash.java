/*
 * Computes a 64-bit MurmurHash of a byte prefix in two ways that are meant to agree: wrapping long
 * arithmetic in hash64, and BigInteger arithmetic through BigIntegerUtils in hash64ByBigInt.
 */
package com.veldevel.partition.calculator.algo.hash;

import com.veldevel.partition.calculator.constants.Constants;
import com.veldevel.utils.BigIntegerUtils;

import java.math.BigInteger;

/**
 * MurmurHash64A over the first {@code len} bytes with a full 64-bit seed. Seeds and results are
 * unsigned 64-bit values held in BigIntegers, so one hash can seed the next.
 */
public final class MurmurHash {

    private static final long M = 0xc6a4a7935bd1e995L;
    private static final int R = 47;
    private static final BigInteger BIG_M = new BigInteger("c6a4a7935bd1e995", 16);

    private MurmurHash() {
    }

    public static BigInteger hash64(byte[] data, int len, BigInteger seed) {
        // longValue keeps the seed's low 64 bits, and long multiplication wraps modulo 2^64, which
        // gives the unsigned arithmetic the hash needs; len is widened to long before the
        // multiply.
        long h = seed.longValue() ^ (len * M);
        int blocks = len / 8;
        for (int i = 0; i < blocks; i++) {
            long k = 0;
            // Each 8-byte block is read little-endian, so the block's byte 7 ends up in the
            // highest bits of k.
            for (int b = 7; b >= 0; b--) {
                k = (k << 8) | (data[i * 8 + b] & 0xFFL);
            }
            k *= M;
            k ^= k >>> R;
            k *= M;
            h ^= k;
            h *= M;
        }
        // The 1 to 7 leftover bytes are xored in at their little-endian positions, followed by one
        // more multiply; when len is a multiple of 8 this step is skipped.
        int tail = len & 7;
        if (tail > 0) {
            for (int b = tail - 1; b >= 0; b--) {
                h ^= (data[blocks * 8 + b] & 0xFFL) << (8 * b);
            }
            h *= M;
        }
        h ^= h >>> R;
        h *= M;
        h ^= h >>> R;
        // toUnsignedString keeps a set top bit from making the returned value negative.
        return new BigInteger(Long.toUnsignedString(h));
    }

    /**
     * The same hash as {@link #hash64}, computed in BigInteger arithmetic modulo 2^64.
     */
    public static BigInteger hash64ByBigInt(byte[] data, int len, BigInteger seed) {
        // Each step below mirrors the matching line of hash64, with shiftRight in place of >>> and
        // BigIntegerUtils calls in place of the wrapping long operations; the seed is first
        // reduced with mod.
        BigInteger h = BigIntegerUtils.xor(seed.mod(Constants.BIGINTEGER_MOD_VALUE),
                BigIntegerUtils.multiply(BigInteger.valueOf(len), BIG_M));
        int blocks = len / 8;
        for (int i = 0; i < blocks; i++) {
            BigInteger k = Constants.BIGINTEGER_ZERO;
            for (int b = 7; b >= 0; b--) {
                k = k.shiftLeft(8).or(BigInteger.valueOf(data[i * 8 + b] & 0xFF));
            }
            k = BigIntegerUtils.multiply(k, BIG_M);
            k = k.xor(k.shiftRight(R));
            k = BigIntegerUtils.multiply(k, BIG_M);
            h = BigIntegerUtils.multiply(h.xor(k), BIG_M);
        }
        int tail = len & 7;
        if (tail > 0) {
            for (int b = tail - 1; b >= 0; b--) {
                h = h.xor(BigInteger.valueOf(data[blocks * 8 + b] & 0xFF).shiftLeft(8 * b));
            }
            h = BigIntegerUtils.multiply(h, BIG_M);
        }
        h = h.xor(h.shiftRight(R));
        h = BigIntegerUtils.multiply(h, BIG_M);
        return h.xor(h.shiftRight(R));
    }
}
