/*
 * Builds the Compressor for an algorithm, given either as the enum or as a name resolved through
 * CompressAlgo.of.
 */
package com.veldevel.tools.loaddump.compress;

import lombok.NonNull;

public class CompressorFactory {

    /**
     * Only the zstd and zlib compressors receive the level, and it is not checked against the
     * algorithm's range here.
     */
    public static Compressor getCompressor(@NonNull CompressAlgo algo, int level) {
        switch (algo) {
            case NONE:
                return new NoOpCompressor();
            case ZSTD:
                return new ZstdCompressor(level);
            case GZIP:
                return new GzipCompressor();
            case ZLIB:
                return new ZlibCompressor(level);
            case SNAPPY:
                return new SnappyCompressor();
            default:
                throw new IllegalArgumentException("Unsupported compress type:" + algo);
        }
    }

    /**
     * An unknown name throws IllegalArgumentException from CompressAlgo.of.
     */
    public static Compressor getCompressor(@NonNull String algo, int level) {
        return getCompressor(CompressAlgo.of(algo), level);
    }

}
