package com.veldevel.tools.loaddump.common.unit;

/**
 * Binary size units, each 1024 times the one before.
 */
public enum BinarySizeUnit {
    /**
     * Keep the declaration order ascending, because BinarySize.toString picks the last unit in
     * values() that the size reaches.
     */
    B(1L),
    KB(1L << 10),
    MB(1L << 20),
    GB(1L << 30),
    TB(1L << 40);

    private final long bytes;

    BinarySizeUnit(long bytes) {
        this.bytes = bytes;
    }

    public BinarySize of(long sizeDigit) {
        return new BinarySize(sizeDigit, this);
    }

    /**
     * @return bytes in one of this unit
     */
    public long getBytes() {
        return bytes;
    }
}
