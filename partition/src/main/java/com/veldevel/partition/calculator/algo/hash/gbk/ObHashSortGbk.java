package com.veldevel.partition.calculator.algo.hash.gbk;

import com.veldevel.partition.calculator.algo.hash.WeightTable;
import com.veldevel.partition.calculator.algo.hash.bin.ObHashSortBin;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;

import org.apache.commons.lang3.StringUtils;

/**
 * Hashes of the gbk collations: gbk_bin hashes the GBK bytes, gbk_chinese_ci the sort weights of
 * the characters (one byte for a one-byte character, two for a two-byte one). Trailing spaces are
 * dropped unless calcEndSpace is set.
 */
public final class ObHashSortGbk {

    private static final Charset GBK = Charset.forName("GBK");

    /**
     * gbk_chinese_ci weights by code: bytes below 0x100, two-byte characters as lead << 8 | trail.
     */
    private static final int[] WEIGHTS = WeightTable.load("gbk_chinese_ci.tsv");

    private ObHashSortGbk() {
    }

    public static BigInteger obHashSortGbkMbBin(String str, BigInteger hashCode, BigInteger seed, boolean calcEndSpace,
                                                boolean isSubFromV3) {
        byte[] bytes = gbkBytes(str, calcEndSpace);
        return ObHashSortBin.obHashSortBin(bytes, bytes.length, hashCode, seed, isSubFromV3);
    }

    public static BigInteger obHashSortGbkSimple(String str, BigInteger hashCode, BigInteger seed, boolean calcEndSpace,
                                                 boolean isSubFromV3) {
        byte[] bytes = gbkBytes(str, calcEndSpace);
        ByteArrayOutputStream weights = new ByteArrayOutputStream(bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            int lead = bytes[i] & 0xFF;
            // A lead byte at the very end gets trail 0, so it is weighed as a single byte.
            int trail = i + 1 < bytes.length ? bytes[i + 1] & 0xFF : 0;
            // GBK two-byte form: lead 0x81..0xFE, trail 0x40..0xFE but not 0x7F. Anything else is
            // weighed one byte at a time.
            if (lead >= 0x81 && lead <= 0xFE && trail >= 0x40 && trail <= 0xFE && trail != 0x7F) {
                int weight = WEIGHTS[lead << 8 | trail];
                // Two-byte weights are written high byte first. write keeps only the low 8 bits of
                // its argument.
                weights.write(weight >> 8);
                weights.write(weight);
                // Skips the trail byte that was consumed with the lead.
                i++;
            } else {
                // Only the low 8 bits of a single-byte weight are kept.
                weights.write(WEIGHTS[lead]);
            }
        }
        return ObHashSortBin.obHashSortBin(weights.toByteArray(), weights.size(), hashCode, seed, isSubFromV3);
    }

    private static byte[] gbkBytes(String str, boolean calcEndSpace) {
        // Only U+0020 is stripped, not tabs or other whitespace, and it is stripped before
        // encoding.
        return (calcEndSpace ? str : StringUtils.stripEnd(str, " ")).getBytes(GBK);
    }
}
