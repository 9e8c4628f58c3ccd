/*
 * Hashes the UTF-16BE bytes of a string, either as raw bytes (the Bin methods) or by decoding each
 * code unit or surrogate pair, replacing it with its sort weight from a unicase table and hashing
 * that weight. Trailing U+0020 units are dropped unless calcEndspace is set. isSubFromV3 selects
 * MurmurHash over a shift-and-xor mix of hashCode with a step value that grows by 3. The collated
 * path keeps its cursor, decoded character and running values in an ObMbContext.
 */
package com.veldevel.partition.calculator.algo.hash.utf16;

import com.veldevel.partition.calculator.algo.hash.MurmurHash;
import com.veldevel.partition.calculator.algo.hash.utf8.ObHashSortUtf8mb4;
import com.veldevel.partition.calculator.algo.hash.utf8.ObMbContext;
import com.veldevel.partition.calculator.algo.hash.utf8.ObUnicaseInfo;
import com.veldevel.partition.calculator.algo.hash.utf8.ObUnicaseInfoChar;
import com.veldevel.partition.calculator.constants.Constants;
import com.veldevel.utils.BigIntegerUtils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

public class ObHashSortUtf16 {
    private static final int HASH_BUFFER_LENGTH = 128;
    /**
     * Every status code is at most zero, so the loop test conStatus > 0 stops on any of them.
     */
    private static final int OB_CS_TOOSMALL2 = -102;
    private static final int OB_CS_TOOSMALL4 = -104;
    private static final int OB_CS_ILSEQ = 0;
    private static final int OB_CS_REPLACEMENT_CHARACTER = 0xFFFD;

    /**
     * Hashes the UTF-16BE bytes of a string with the binary collation.
     */
    public static BigInteger obHashSortUtf16Bin(String str, BigInteger hashCode, BigInteger totalHashCode, boolean calcEndspace, boolean isSubFromV3) {
        byte[] bytes2 = str.getBytes(StandardCharsets.UTF_16BE);
        return obHashSortUtf16Bin(bytes2, bytes2.length, hashCode, totalHashCode, calcEndspace, isSubFromV3);
    }

    public static BigInteger obHashSortUtf16Bin(byte[] s, int len, BigInteger hashCode, BigInteger totalHashCode, boolean calcEndspace, boolean isSubFromV3) {
        // Unless trailing spaces count, drops trailing U+0020 code units (bytes 00 20); len may
        // fall to 0.
        if (!calcEndspace) {
            for (; len > 1 && s[len - 1] == ' ' && s[len - 2] == 0; len -= 2)
                ;
        }
        // Here the trimmed bytes go to MurmurHash in one call seeded with hashCode; totalHashCode
        // is not read.
        if (isSubFromV3) {
            return MurmurHash.hash64ByBigInt(s, len, hashCode);
        } else {
            // With hashCode 1, totalHashCode 4 and byte 0x41, a step computes (1 + 4) * 65 + 256 =
            // 581 and xors it into 1; totalHashCode then grows by 3.
            for (int i = 0; i < len; i++) {
                BigInteger temp1 = BigIntegerUtils.toUnsignedInt(hashCode).and(Constants.BIGINTEGER_63);
                temp1 = temp1.add(totalHashCode);
                // The byte is taken unsigned, so a byte 0xFF multiplies as 255.
                temp1 = BigIntegerUtils.multiply(temp1, BigInteger.valueOf(s[i] & 0xFF));

                // hashCode ^= (hashCode << 8) + temp1;
                temp1 = temp1.add(hashCode.shiftLeft(8));
                hashCode = BigIntegerUtils.xor(hashCode, temp1);
                totalHashCode = totalHashCode.add(Constants.BIGINTEGER_3);
            }
            return hashCode;
        }

    }

    public static BigInteger obHashSortUtf16(String str, BigInteger hashCode, BigInteger totalHashCode, boolean calcEndspace, boolean isSubFromV3) {
        byte[] bytes = str.getBytes(StandardCharsets.UTF_16BE);
        return obHashSortUtf16(bytes, bytes.length, hashCode, totalHashCode, calcEndspace, isSubFromV3);

    }

    public static BigInteger obHashSortUtf16(byte[] s, int len, BigInteger hashCode, BigInteger totalHashCode, boolean calcEndspace, boolean isSubFromV3) {
        // One context serves the whole string: obUtf16Uni writes pwc, obToSortUtf16 rewrites it,
        // and the loop advances start.
        ObMbContext ctx = new ObMbContext();
        ctx.buf = s;
        ctx.n1 = hashCode;
        ctx.n2 = totalHashCode;
        ctx.start = 0;
        ctx.end = len;

        ObUnicaseInfo uniPlane = ObHashSortUtf8mb4.obUnicaseDefault;

        // If only spaces remain, nothing is hashed and the caller's hashCode comes back unchanged.
        if (!calcEndspace) {
            while (ctx.end > 1 && s[ctx.end - 1] == 0x20 && s[ctx.end - 2] == 0x00) {
                ctx.end -= 2;
            }
        }

        int conStatus;
        int length = 0;
        byte[] data = new byte[HASH_BUFFER_LENGTH];

        // A trailing odd byte or an unpaired surrogate yields a non-positive status and ends the
        // loop, so later bytes add nothing.
        while (ctx.end > ctx.start && (conStatus = obUtf16Uni(ctx)) > 0) {
            obToSortUtf16(uniPlane, ctx);
            // Both branches consume the weight as the low byte (pwc & 0xFF) first, then pwc >> 8;
            // weight 0x0041 is staged as 41 then 00.
            if (isSubFromV3) {
                // flush data to hash code calculation if there is not enough room
                if (length > HASH_BUFFER_LENGTH - 2) {
                    // Length grows by 2 from 0, so this flush runs exactly when all 128 bytes are
                    // full.
                    ctx.n1 = MurmurHash.hash64ByBigInt(data, length, ctx.n1);
                    length = 0;
                }
                data[length++] = ctx.pwc.byteValue();
                data[length++] = BigIntegerUtils.shiftRight(ctx.pwc, 8).byteValue();
            } else {
                // code hash
                // first
                ctx.n1 = BigIntegerUtils.xor(ctx.n1, BigIntegerUtils.add(
                                BigIntegerUtils.multiply(BigIntegerUtils.add(BigIntegerUtils.and(ctx.n1, Constants.BIGINTEGER_63), ctx.n2), BigIntegerUtils.and(ctx.pwc, Constants.BIGINTEGER_FF))
                        , BigIntegerUtils.shiftLeft(ctx.n1, 8)));
                // n2 grows by 3 before the next step.
                ctx.n2 = BigIntegerUtils.add(ctx.n2, Constants.BIGINTEGER_3);
                // second
                ctx.n1 = BigIntegerUtils.xor(ctx.n1, BigIntegerUtils.add(
                        BigIntegerUtils.multiply(BigIntegerUtils.add(BigIntegerUtils.and(ctx.n1, Constants.BIGINTEGER_63), ctx.n2), BigIntegerUtils.shiftRight(ctx.pwc, 8))
                        , BigIntegerUtils.shiftLeft(ctx.n1, 8)
                ));
                // Each character raises n2 by 6 in all.
                ctx.n2 = BigIntegerUtils.add(ctx.n2, Constants.BIGINTEGER_3);

            }
            ctx.start += conStatus;
        }
        // Hashes what remains after the last flush.
        if (isSubFromV3 && length > 0) {
            ctx.n1 = MurmurHash.hash64(data, length, ctx.n1);
        }
        return ctx.n1;


    }


    /**
     * Replaces the decoded character with its sort weight, or with the replacement
     * character when it lies beyond the table.
     */
    private static void obToSortUtf16(ObUnicaseInfo uniPlane, ObMbContext ctx) {
        // pwc >> 8 picks the page and pwc & 0xFF the entry, so 0x00E9 reads page 0, entry 0xE9.
        if (ctx.pwc.compareTo(uniPlane.maxchar) <= 0) {
            ObUnicaseInfoChar[] page = uniPlane.page[BigIntegerUtils.shiftRight(ctx.pwc, 8).intValue()];
            // A missing page leaves the decoded code point as its own weight.
            if (page != null) {
                ctx.pwc = BigInteger.valueOf(page[BigIntegerUtils.and(ctx.pwc, Constants.BIGINTEGER_FF).intValue()].sort);
            }
            return;
        }
        ctx.pwc = BigInteger.valueOf(OB_CS_REPLACEMENT_CHARACTER);
    }


    /**
     * Decodes the character at ctx.start into ctx.pwc.
     *
     * @return number of bytes consumed, or a non-positive status code
     */
    private static int obUtf16Uni(ObMbContext ctx) {
        if (ctx.end < ctx.start + 2) {
            return OB_CS_TOOSMALL2;
        }
        // A lead byte of 0xD8 to 0xDB opens a surrogate pair, which needs four bytes and a second
        // unit led by 0xDC to 0xDF.
        if (obUtf16HighHead(ctx.buf[ctx.start])) {
            if (ctx.end < ctx.start + 4) {
                return OB_CS_TOOSMALL4;
            }
            if (!obUtf16LowHead(ctx.buf[ctx.start + 2])) {
                return OB_CS_ILSEQ;
            }
            ctx.pwc = BigInteger.valueOf(obUtf16Wc4(ctx.buf[ctx.start], ctx.buf[ctx.start + 1], ctx.buf[ctx.start + 2], ctx.buf[ctx.start + 3]));
            return 4;
        } else if (obUtf16LowHead(ctx.buf[ctx.start])) {
            return OB_CS_ILSEQ;
        }
        ctx.pwc = BigInteger.valueOf(obUtf16Wc2(ctx.buf[ctx.start], ctx.buf[ctx.start + 1]));
        return 2;
    }

    private static boolean obUtf16HighHead(int x) {
        // 0xFC keeps the top six bits, so only bytes 0xD8 to 0xDB match.
        return (intToUnchar(x) & 0xFC) == 0xD8;
    }

    private static boolean obUtf16LowHead(int x) {
        return (intToUnchar(x) & 0xFC) == 0xDC;
    }

    private static int obUtf16Wc4(byte byte0, byte byte1, byte byte2, byte byte3) {
        // D8 3D DE 00 gives 0x3D << 10 = 0xF400, plus 2 << 8 = 0x200, plus 0x10000, which is
        // 0x1F600.
        return ((byte0 & 0x03) << 18) + (intToUnchar(byte1) << 10)
                + ((byte2 & 0x03) << 8) + intToUnchar(byte3) + 0x10000;
    }

    private static int obUtf16Wc2(byte byte0, byte byte1) {
        return (intToUnchar(byte0) << 8) + intToUnchar(byte1);
    }

    private static int intToUnchar(int b) {
        // Maps a signed byte to 0..255, so (byte) 0xD8, which is -40, becomes 216.
        return (b + 256) % 256;
    }
}
