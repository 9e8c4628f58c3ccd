package com.veldevel.tools.loaddump.common.unit;

/**
 * A size as a number of some binary unit, e.g. 300 MB.
 */
public class BinarySize {

    private final long sizeDigit;
    private final BinarySizeUnit unit;

    public BinarySize(long sizeDigit, BinarySizeUnit unit) {
        this.sizeDigit = sizeDigit;
        this.unit = unit;
    }

    /**
     * Whole units only: 1536 B converted to KB is 1 KB.
     */
    public BinarySize convert(BinarySizeUnit target) {
        // Multiplying before dividing keeps whole bytes, and the product must fit in a long. For
        // example, 3 GB to MB is 3 * 2^30 / 2^20 = 3072.
        return new BinarySize(sizeDigit * unit.getBytes() / target.getBytes(), target);
    }

    public long getSizeDigit() {
        return sizeDigit;
    }

    /**
     * In the largest unit that the size reaches, e.g. "512 B" or "1.50 GB".
     */
    @Override
    public String toString() {
        long bytes = sizeDigit * unit.getBytes();
        BinarySizeUnit shown = BinarySizeUnit.B;
        // This relies on values() ascending by size; the last unit reached wins. For example,
        // 1610612736 bytes shows as "1.50 GB".
        for (BinarySizeUnit u : BinarySizeUnit.values()) {
            if (Math.abs(bytes) >= u.getBytes()) {
                shown = u;
            }
        }
        if (shown == BinarySizeUnit.B) {
            return bytes + " B";
        }
        return String.format("%.2f %s", (double) bytes / shown.getBytes(), shown.name());
    }
}
