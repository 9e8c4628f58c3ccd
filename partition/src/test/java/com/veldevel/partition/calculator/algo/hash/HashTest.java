/*
 * Checks the hash primitives: MurmurHash against the commons-codec MurmurHash2 reference and its
 * own BigInteger variant, the utf8mb4, GBK and UTF-16 collation hashes, the ObHashUtils type
 * hashes, and how ObNumber and the interval structs parse text. Collation checks compare hashes
 * with each other rather than fixed numbers, pinning which inputs must collide or differ.
 */
package com.veldevel.partition.calculator.algo.hash;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.veldevel.partition.calculator.algo.hash.gbk.ObHashSortGbk;
import com.veldevel.partition.calculator.algo.hash.utf16.ObHashSortUtf16;
import com.veldevel.partition.calculator.algo.hash.utf8.ObHashSortUtf8mb4;
import com.veldevel.partition.calculator.enums.ObCollationType;
import com.veldevel.partition.calculator.struct.ObIntervalDsValue;
import com.veldevel.partition.calculator.struct.ObIntervalYmValue;
import com.veldevel.partition.calculator.struct.ObNumber;
import com.veldevel.partition.calculator.utils.ObHashUtils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Random;

import org.apache.commons.codec.digest.MurmurHash2;
import org.junit.jupiter.api.Test;

class HashTest {

    /**
     * A 64-bit seed given as hex; as a BigInteger it stays unsigned.
     */
    private static final BigInteger SEED = new BigInteger("c6a4a7935bd1e995", 16);

    @Test
    void murmurHashMatchesTheOracleAndItsBigIntegerForm() {
        Random random = new Random(7);
        for (int len = 0; len < 40; len++) {
            // The buffer has three spare bytes, so MurmurHash.hash64 must hash only len bytes; the
            // reference gets an exact copy.
            byte[] data = new byte[len + 3];
            random.nextBytes(data);
            int seed = random.nextInt();
            long expected = MurmurHash2.hash64(Arrays.copyOf(data, len), len, seed);
            // The int seed is widened without sign to match the reference's 32 bits, and only the
            // low 64 bits of the result are compared.
            BigInteger unsignedSeed = BigInteger.valueOf(seed & 0xFFFFFFFFL);
            assertEquals(expected, MurmurHash.hash64(data, len, unsignedSeed).longValue());
            // A 64-bit seed, wider than the reference takes, is only used to compare the two
            // BigInteger implementations.
            BigInteger wideSeed = new BigInteger(64, random);
            assertEquals(MurmurHash.hash64(data, len, wideSeed), MurmurHash.hash64ByBigInt(data, len, wideSeed));
        }
    }

    @Test
    void utf8mb4GeneralCiIgnoresCaseAccentsAndTrailingSpaces() {
        for (boolean v3 : new boolean[]{true, false}) {
            BigInteger hash = ObHashSortUtf8mb4.obHashSortUtf8Mb4("Crème Brûlée", BigInteger.ZERO, SEED, v3);
            // general_ci makes case, accents and trailing spaces irrelevant, while a changed
            // letter must still change the hash.
            assertEquals(hash, ObHashSortUtf8mb4.obHashSortUtf8Mb4("CREME brulee  ", BigInteger.ZERO, SEED, v3));
            assertNotEquals(hash, ObHashSortUtf8mb4.obHashSortUtf8Mb4("creme brulez", BigInteger.ZERO, SEED, v3));
        }
        // Fullwidth letters fold by case too over a long string, with seed ONE.
        String longText = "ａ".repeat(100);
        assertEquals(ObHashSortUtf8mb4.obHashSortUtf8Mb4(longText, BigInteger.ONE, SEED, true),
                ObHashSortUtf8mb4.obHashSortUtf8Mb4("Ａ".repeat(100), BigInteger.ONE, SEED, true));
        // utf8mb4_bin: trailing spaces only
        assertEquals(ObHashSortUtf8mb4.obHashSortMbBin("Abc", BigInteger.ONE, SEED, true),
                ObHashSortUtf8mb4.obHashSortMbBin("Abc   ", BigInteger.ONE, SEED, true));
        // Unlike general_ci, bin keeps case.
        assertNotEquals(ObHashSortUtf8mb4.obHashSortMbBin("Abc", BigInteger.ONE, SEED, true),
                ObHashSortUtf8mb4.obHashSortMbBin("abc", BigInteger.ONE, SEED, true));
    }

    @Test
    void gbkChineseCiFoldsCaseAndKeepsSpacesOnlyWhenAsked() {
        for (boolean v3 : new boolean[]{true, false}) {
            BigInteger hash = ObHashSortGbk.obHashSortGbkSimple("中文Abc", BigInteger.ZERO, SEED, false, v3);
            // With the fourth argument false trailing spaces are dropped; with it true the padded
            // text hashes differently.
            assertEquals(hash, ObHashSortGbk.obHashSortGbkSimple("中文aBC  ", BigInteger.ZERO, SEED, false, v3));
            assertNotEquals(hash, ObHashSortGbk.obHashSortGbkSimple("中文aBC  ", BigInteger.ZERO, SEED, true, v3));
            // Character order matters even though the same characters appear.
            assertNotEquals(hash, ObHashSortGbk.obHashSortGbkSimple("文中Abc", BigInteger.ZERO, SEED, false, v3));
        }
        assertNotEquals(ObHashSortGbk.obHashSortGbkMbBin("中A", BigInteger.ZERO, SEED, false, true),
                ObHashSortGbk.obHashSortGbkMbBin("中a", BigInteger.ZERO, SEED, false, true));
    }

    @Test
    void utf16HashesDropTrailingSpacesUnlessTheyCount() {
        BigInteger trimmed = ObHashSortUtf16.obHashSortUtf16Bin("ab", BigInteger.ONE, SEED, false, true);
        assertEquals(trimmed, ObHashSortUtf16.obHashSortUtf16Bin("ab  ", BigInteger.ONE, SEED, false, true));
        // The fourth argument true makes trailing spaces count.
        assertNotEquals(trimmed, ObHashSortUtf16.obHashSortUtf16Bin("ab  ", BigInteger.ONE, SEED, true, true));
        // general_ci: big-endian code units without a byte-order mark, case folded
        byte[] bytes = "ab".getBytes(StandardCharsets.UTF_16BE);
        BigInteger ci = ObHashSortUtf16.obHashSortUtf16(bytes, bytes.length, BigInteger.ONE, SEED, false, true);
        // The text form folds "AB " to the same hash as the lower-case bytes with the space
        // removed.
        assertEquals(ci, ObHashSortUtf16.obHashSortUtf16("AB ", BigInteger.ONE, SEED, false, true));
    }

    @Test
    void utf16GeneralCiHashesLikeUtf8mb4GeneralCi() {
        // both collations share the weights, taken low byte first
        for (String text : new String[]{"Ā中é", "x\uD83D\uDE00y", "Grüße"}) {
            for (boolean v3 : new boolean[]{true, false}) {
                // The inputs cover a macron letter, a CJK character, a surrogate pair, an umlaut
                // and a sharp s.
                assertEquals(ObHashSortUtf8mb4.obHashSortUtf8Mb4(text, BigInteger.ONE, SEED, v3),
                        ObHashSortUtf16.obHashSortUtf16(text, BigInteger.ONE, SEED, false, v3), text);
            }
        }
    }

    @Test
    void hashUtilsExamples() {
        BigInteger seed = BigInteger.TEN;
        // shortHash keeps the low 16 bits; dates hash milliseconds, datetimes microseconds
        assertEquals(ObHashUtils.shortHash(0x2345, seed), ObHashUtils.shortHash(0x12345, seed));
        // 86,400,000 ms as a Date hashes as that long; the same instant as a Timestamp hashes as
        // 86,400,000,000, a thousand times more.
        assertEquals(ObHashUtils.longHash(86_400_000L, seed), ObHashUtils.dateHash(new Date(86_400_000L), seed));
        assertEquals(ObHashUtils.longHash(86_400_000_000L, seed),
                ObHashUtils.datetimeHash(new Timestamp(86_400_000L), seed));
        // null is zero whatever the seed; CS_TYPE_ANY hashes like CS_TYPE_GBK_BIN
        assertEquals(BigInteger.ZERO, ObHashUtils.varcharHash(null, ObCollationType.CS_TYPE_BINARY, seed, false, true));
        assertEquals(ObHashUtils.varcharHash("中 ", ObCollationType.CS_TYPE_GBK_BIN, seed, true, true),
                ObHashUtils.varcharHash("中 ", ObCollationType.CS_TYPE_ANY, seed, true, true));
    }

    @Test
    void structExamples() {
        ObNumber number = new ObNumber("1234567890");
        assertEquals(2, number.getLength());
        // Digits are base-10^9 groups aligned on the decimal point: 1|234567890, length 2.
        assertArrayEquals(new int[]{1, 234567890}, Arrays.copyOf(number.getDigits(), 2));
        assertEquals(65, number.getExponent());
        ObNumber negative = new ObNumber("-123.45");
        // A negative number reports sign 0.
        assertEquals(0, negative.getSign());
        // Fraction groups are left-aligned to nine places, so .45 becomes 450000000.
        assertArrayEquals(new int[]{123, 450000000}, Arrays.copyOf(negative.getDigits(), 2));
        // The public and internal murmur paths must agree.
        assertEquals(number.murmurhash64A(SEED), number.murmurhash64AInternal(SEED));

        ObNumber half = new ObNumber("0.5");
        assertEquals(1, half.getLength());
        assertEquals(500000000, half.getDigits()[0]);
        assertEquals(63, half.getExponent());
        // 72 fraction digits round to the 71 the scale keeps
        ObNumber rounded = new ObNumber("1." + "1".repeat(70) + "19");
        // The last two digits 19 round the 71st digit up to 2.
        assertEquals(new ObNumber("1." + "1".repeat(70) + "2").murmurhash64A(SEED), rounded.murmurhash64A(SEED));

        // Year-month intervals count months: +02-01 is 2 × 12 + 1 = 25, and -03-03 is -(36 + 3) =
        // -39.
        assertEquals(25, new ObIntervalYmValue("+02-01").getNmonth());
        assertEquals(-39, new ObIntervalYmValue("-03-03").getNmonth());
        ObIntervalDsValue ds = new ObIntervalDsValue("+01 05:12:08.888000");
        // Day-second intervals count seconds: 86400 + 5 × 3600 + 12 × 60 + 8 = 105128, with the
        // six fraction digits kept as 888000.
        assertEquals(105128, ds.getNsecond());
        assertEquals(888000, ds.getFractionalSecond());
    }
}
