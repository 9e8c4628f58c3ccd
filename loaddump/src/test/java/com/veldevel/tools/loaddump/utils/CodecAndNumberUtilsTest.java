package com.veldevel.tools.loaddump.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.apache.commons.codec.DecoderException;
import org.junit.jupiter.api.Test;

class CodecAndNumberUtilsTest {

    @Test
    void hexPiecesOfASpecialCharOptionDecodeToText() throws Exception {
        // as AbstractCommandParser splits "--column-separator 0x090x0a"
        assertEquals("\t\n", CodecUtils.decodeHex("0x090x0a".split("0x")));
        // split leaves an empty leading piece, and that piece must add no characters.
        assertEquals("|", CodecUtils.decodeHex("x7c".split("x")));
        // 'g' is not a hex digit.
        assertThrows(DecoderException.class, () -> CodecUtils.decodeHex("0x0g".split("0x")));
        assertEquals("00ff", CodecUtils.encodeHexString(new byte[] {0, (byte) 0xff}));
    }

    @Test
    void buffersAndBlocksAreSizedToPowersOfTwo() {
        // ring buffer capacity: the nearest power of two within [min, max]
        assertEquals(1024, NumberUtils.computeTheNearestPowerOfTwo(1365, 1, 8192));
        // 1365 is 341 above 1024 and 683 below 2048, so it gives 1024. 1600 is 448 below 2048, so
        // it gives 2048.
        assertEquals(2048, NumberUtils.computeTheNearestPowerOfTwo(1600, 1, 8192));
        // A result below min is raised to min.
        assertEquals(8, NumberUtils.computeTheNearestPowerOfTwo(3, 8, 8192));
        // A result above max is held at max.
        assertEquals(8192, NumberUtils.computeTheNearestPowerOfTwo(100000, 1, 8192));
        // block size: never below the given size, so the chunk count stays within the limit
        assertEquals(128L << 20, NumberUtils.powerOfTwo(105L << 20));
        // An exact power of two is kept as it is.
        assertEquals(64L << 20, NumberUtils.powerOfTwo(64L << 20));

        assertEquals("1.5", NumberUtils.trimTailZero("1.500"));
        assertEquals("2", NumberUtils.trimTailZero("2.00"));
        // A number with no decimal point keeps its zeros.
        assertEquals("100", NumberUtils.trimTailZero("100"));
    }
}
