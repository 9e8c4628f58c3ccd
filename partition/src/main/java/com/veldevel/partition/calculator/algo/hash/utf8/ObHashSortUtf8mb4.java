package com.veldevel.partition.calculator.algo.hash.utf8;

import com.veldevel.partition.calculator.algo.hash.MurmurHash;
import com.veldevel.partition.calculator.algo.hash.WeightTable;
import com.veldevel.partition.calculator.algo.hash.bin.ObHashSortBin;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

/**
 * Hashes of the utf8mb4 collations: utf8mb4_bin hashes the bytes, utf8mb4_general_ci the sort
 * weights of the characters. Both ignore trailing spaces.
 */
public final class ObHashSortUtf8mb4 {

    /**
     * Weights are hashed through MurmurHash in chunks of this many bytes, each seeding the next.
     */
    private static final int HASH_BUFFER_LENGTH = 128;
    /**
     * Weight given to characters above maxchar.
     */
    private static final int OB_CS_REPLACEMENT_CHARACTER = 0xFFFD;

    /**
     * utf8mb4_general_ci case and sort data of the characters up to 0xFFFF; pages in which every
     * character weighs itself are left null.
     */
    public static ObUnicaseInfo obUnicaseDefault = buildUnicaseDefault();

    private ObHashSortUtf8mb4() {
    }

    public static BigInteger obHashSortMbBin(String str, BigInteger hashCode, BigInteger seed, boolean isSubFromV3) {
        // Spaces are stripped before encoding, then the UTF-8 bytes go through the binary hash.
        byte[] bytes = StringUtils.stripEnd(str, " ").getBytes(StandardCharsets.UTF_8);
        return ObHashSortBin.obHashSortBin(bytes, bytes.length, hashCode, seed, isSubFromV3);
    }

    /**
     * Each character's weight goes in as two bytes, low byte first. From 3.0 they are hashed by
     * MurmurHash in 128-byte chunks, before by the per-byte mixing of {@link ObHashSortBin}.
     */
    public static BigInteger obHashSortUtf8Mb4(String str, BigInteger hashCode, BigInteger seed, boolean isSubFromV3) {
        // Surrogate pairs join into one code point above 0xFFFF, which sortWeight maps to 0xFFFD.
        int[] codePoints = StringUtils.stripEnd(str, " ").codePoints().toArray();
        byte[] weights = new byte[codePoints.length * 2];
        for (int i = 0; i < codePoints.length; i++) {
            int weight = sortWeight(codePoints[i]);
            // Low byte first. For example, weight 0x0041 becomes 41 00.
            weights[2 * i] = (byte) weight;
            weights[2 * i + 1] = (byte) (weight >> 8);
        }
        if (!isSubFromV3) {
            return ObHashSortBin.obHashSortBin(weights, weights.length, hashCode, seed, false);
        }
        // 128 bytes hold 64 characters, and the last chunk may be shorter. An empty string returns
        // hashCode unchanged.
        for (int start = 0; start < weights.length; start += HASH_BUFFER_LENGTH) {
            byte[] chunk = Arrays.copyOfRange(weights, start, Math.min(weights.length, start + HASH_BUFFER_LENGTH));
            hashCode = MurmurHash.hash64(chunk, chunk.length, hashCode);
        }
        return hashCode;
    }

    private static int sortWeight(int c) {
        if (c > obUnicaseDefault.maxchar.intValue()) {
            return OB_CS_REPLACEMENT_CHARACTER;
        }
        ObUnicaseInfoChar[] page = obUnicaseDefault.page[c >> 8];
        // A null page means every code in it weighs itself.
        return page == null ? c : (int) page[c & 0xFF].sort;
    }

    private static ObUnicaseInfo buildUnicaseDefault() {
        int[] weights = WeightTable.load("utf8mb4_general_ci.tsv");
        ObUnicaseInfoChar[][] pages = new ObUnicaseInfoChar[256][];
        for (int c = 0; c < weights.length; c++) {
            // A page is built the first time a code in its block of 256 has its own weight. All
            // 256 slots are filled, including the codes that weigh themselves.
            if (weights[c] != c && pages[c >> 8] == null) {
                ObUnicaseInfoChar[] page = new ObUnicaseInfoChar[256];
                for (int i = 0; i < 256; i++) {
                    int ch = (c & 0xFF00) | i;
                    // Uses the int code point overloads of toUpperCase and toLowerCase.
                    page[i] = new ObUnicaseInfoChar(Character.toUpperCase(ch), Character.toLowerCase(ch), weights[ch]);
                }
                pages[c >> 8] = page;
            }
        }
        // 0xFFFF is maxchar: codes above it get the replacement weight.
        return new ObUnicaseInfo(BigInteger.valueOf(0xFFFF), pages);
    }
}
