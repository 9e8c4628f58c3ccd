package com.veldevel.partition.calculator.algo.hash.bin;

import com.veldevel.partition.calculator.algo.hash.MurmurHash;
import com.veldevel.partition.calculator.constants.Constants;
import com.veldevel.utils.BigIntegerUtils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

/**
 * Hash of the binary collation: the bytes as they are, trailing spaces included.
 */
public final class ObHashSortBin {

    private ObHashSortBin() {
    }

    public static BigInteger obHashSortBin(String str, BigInteger hashCode, BigInteger seed, boolean isSubFromV3) {
        // No trailing spaces are stripped here, so "a" and "a " hash differently.
        byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
        return obHashSortBin(bytes, bytes.length, hashCode, seed, isSubFromV3);
    }

    /**
     * From 3.0 one MurmurHash of the bytes seeded by hashCode; before, per byte b:
     * {@code hashCode ^= (((hashCode & 63) + seed) * b) + (hashCode << 8); seed += 3}.
     */
    public static BigInteger obHashSortBin(byte[] s, int len, BigInteger hashCode, BigInteger seed, boolean isSubFromV3) {
        if (isSubFromV3) {
            // This path does not use seed. hashCode is the MurmurHash seed.
            return MurmurHash.hash64(s, len, hashCode);
        }
        for (int i = 0; i < len; i++) {
            // Bytes count unsigned. For example, hashCode 1, seed 4 and byte 'a' (97) give step (1
            // + 4) * 97 = 485, and then hashCode 1 ^ (485 + 256) = 740.
            BigInteger step = BigIntegerUtils.multiply(
                    BigIntegerUtils.add(BigIntegerUtils.and(hashCode, Constants.BIGINTEGER_63), seed),
                    BigInteger.valueOf(s[i] & 0xFF));
            hashCode = BigIntegerUtils.xor(hashCode, BigIntegerUtils.add(step, BigIntegerUtils.shiftLeft(hashCode, 8)));
            seed = BigIntegerUtils.add(seed, Constants.BIGINTEGER_3);
        }
        return hashCode;
    }
}
