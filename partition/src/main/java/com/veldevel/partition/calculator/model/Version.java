package com.veldevel.partition.calculator.model;

import java.util.Arrays;

/**
 * A dotted numeric version such as "4.2.1.0". Each part keeps only its leading digits, so suffixes
 * like "1-beta" or "0_300" are ignored, and trailing zero parts do not count: "4.0" equals
 * "4.0.0.0".
 */
public class Version {

    private final String text;
    private final int[] parts;

    public Version(String version) {
        this.text = version;
        // A null version has no parts. It therefore equals "0" and compares as zero, while
        // toString returns null.
        String[] items = version == null ? new String[0] : version.trim().split("\\.");
        int[] values = new int[items.length];
        int size = 0;
        for (String item : items) {
            int end = 0;
            while (end < item.length() && Character.isDigit(item.charAt(end))) {
                end++;
            }
            // A part with no leading digits, such as "rc1", counts as 0 and ends parsing. A part
            // with more digits than an int holds makes parseInt throw.
            values[size++] = end == 0 ? 0 : Integer.parseInt(item.substring(0, end));
            if (end < item.length()) {
                // a suffix ends the numeric part of the version
                break;
            }
        }
        // Trimming trailing zeros keeps equals and hashCode in line with compare, which pads the
        // shorter version with zeros.
        while (size > 0 && values[size - 1] == 0) {
            size--;
        }
        this.parts = Arrays.copyOf(values, size);
    }

    public boolean isNewerThan(Version other) {
        return compare(other) > 0;
    }

    private int compare(Version other) {
        for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
            int left = i < parts.length ? parts[i] : 0;
            int right = i < other.parts.length ? other.parts[i] : 0;
            if (left != right) {
                return Integer.compare(left, right);
            }
        }
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Version && Arrays.equals(parts, ((Version) obj).parts);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(parts);
    }

    @Override
    public String toString() {
        return text;
    }
}
