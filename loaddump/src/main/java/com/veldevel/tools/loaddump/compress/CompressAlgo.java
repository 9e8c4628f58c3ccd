/*
 * Describes each supported compression algorithm by its lookup name, its file-name suffix and its
 * inclusive range of accepted levels. A map is filled once when the class loads, and of uses it to
 * resolve a name in any casing. checkLevelValid rejects a level outside the algorithm's range.
 */
package com.veldevel.tools.loaddump.compress;

import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.NonNull;

public enum CompressAlgo {

    NONE("none", "", Integer.MIN_VALUE, Integer.MAX_VALUE),
    ZSTD("zstd", ".zst", 1, 22),
    ZLIB("zlib", ".zz", -1, 9),
    GZIP("gzip", ".gz", -1, 9),
    SNAPPY("snappy", ".sz", Integer.MIN_VALUE, Integer.MAX_VALUE),
    ;
    private static final Map<String, CompressAlgo> ALGO_MAP = new HashMap<>();
    @Getter
    private final String algoName;
    @Getter
    private final String suffix;
    private final int minLevel;
    private final int maxLevel;

    static {
        for (CompressAlgo algo : CompressAlgo.values()) {
            // Keys are lowercased, and of lowercases its input too, so "ZSTD" and "zstd" both
            // resolve to ZSTD.
            ALGO_MAP.put(algo.getAlgoName().toLowerCase(), algo);
        }
    }

    public static CompressAlgo of(@NonNull String name) {
        CompressAlgo algo = ALGO_MAP.get(name.toLowerCase());
        if (algo != null) {
            return algo;
        }
        throw new IllegalArgumentException("Unknown compression algorithm: " + name);
    }

    CompressAlgo(String algoName, String suffix, int minLevel, int maxLevel) {
        this.algoName = algoName;
        this.suffix = suffix;
        this.minLevel = minLevel;
        this.maxLevel = maxLevel;
    }

    /**
     * Both bounds are inclusive: for ZSTD, 22 passes and 23 throws IllegalArgumentException. NONE
     * and SNAPPY span the whole int range, so any level passes for them.
     */
    public void checkLevelValid(int compressLevel) {
        Preconditions.checkArgument(compressLevel <= maxLevel
                        && compressLevel >= minLevel,
                "Invalid compression level, valid range: [%s,%s]", minLevel, maxLevel);
    }
}
