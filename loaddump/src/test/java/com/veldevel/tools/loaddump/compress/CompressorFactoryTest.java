/*
 * Round-trips a block of CSV-like text through each Compressor that CompressorFactory returns. It
 * also checks the algorithm, file suffix and level each one reports. compress wraps an output
 * stream and decompress wraps an input stream; the test writes DATA through one and reads it back
 * through the other.
 */
package com.veldevel.tools.loaddump.compress;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class CompressorFactoryTest {

    /**
     * 2000 copies of one line with non-ASCII text, joined by newlines. This is large and
     * repetitive enough that every real algorithm changes the byte length.
     */
    private static final byte[] DATA = String.join("\n", Collections.nCopies(2000,
            "1,\"abc\",2024-01-01 10:00:00,中文")).getBytes(StandardCharsets.UTF_8);

    @ParameterizedTest
    @CsvSource({"zstd,5,.zst", "GZIP,9,.gz", "zlib,1,.zz", "snappy,0,.sz", "none,0,''"})
    void eachAlgorithmReadsBackWhatItWrote(String name, int level, String suffix) throws Exception {
        // Each CSV row gives a name, a level and the expected suffix; "none" maps to
        // CompressAlgo.NONE, which passes bytes through unchanged.
        Compressor compressor = CompressorFactory.getCompressor(name, level);
        assertEquals(CompressAlgo.of(name), compressor.getCompressAlgo());
        assertEquals(suffix, compressor.getCompressSuffix());

        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        // Closing the wrapper inside the try flushes whatever it buffered into sink before
        // sink.toByteArray is read.
        try (OutputStream os = compressor.compress(sink)) {
            os.write(DATA);
        }
        byte[] written = sink.toByteArray();
        if (compressor.getCompressAlgo() == CompressAlgo.NONE) {
            assertArrayEquals(DATA, written);
        } else {
            // Only a change in length is checked, so the test does not depend on any algorithm's
            // ratio.
            assertNotEquals(DATA.length, written.length);
        }
        try (InputStream is = compressor.decompress(new ByteArrayInputStream(written))) {
            assertArrayEquals(DATA, IOUtils.toByteArray(is));
        }
    }

    @Test
    void levelsReachTheCompressorOrAreDropped() throws Exception {
        assertEquals(7, CompressorFactory.getCompressor("zstd", 7).getCompressLevel());
        // zstd keeps the level it was given (7), while GZIP reports -1 even though 5 was passed:
        // the level is dropped for that algorithm.
        assertEquals(-1, CompressorFactory.getCompressor(CompressAlgo.GZIP, 5).getCompressLevel());
        // the factory does not check the level: zlib only fails when a stream is opened
        Compressor zlib = CompressorFactory.getCompressor("zlib", 10);
        assertThrows(IllegalArgumentException.class, () -> zlib.compress(new ByteArrayOutputStream()));
        assertThrows(IllegalArgumentException.class, () -> CompressAlgo.ZLIB.checkLevelValid(10));
        // An unsupported algorithm name is refused by the factory itself.
        assertThrows(IllegalArgumentException.class, () -> CompressorFactory.getCompressor("lz4", 1));
    }
}
