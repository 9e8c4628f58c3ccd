/*
 * Parses the leading numeric parts of a version string once, in the constructor, and orders
 * versions part by part, with isOlderThan and isNewerThan as shorthands over compareTo.
 */
package com.veldevel.tools.loaddump.common.model;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

/**
 * A dotted version such as a Java version ("1.8.0_200", "17.0.21+9-LTS") or a server version
 * ("4.2.1.0"). "_" separates parts like ".", the first character that is neither a digit nor a
 * separator ends the version, and missing trailing parts count as 0, so "9" equals "9.0.0".
 */
public class Version implements Comparable<Version> {

    private final String text;
    private final long[] parts;

    public Version(String version) {
        Preconditions.checkArgument(version != null && !version.trim().isEmpty(), "Version is blank");
        this.text = version.trim();
        List<Long> numbers = new ArrayList<>();
        long current = 0;
        boolean hasDigit = false;
        // A separator that has no digit before it ends the scan like any other character, so
        // "1..2" gives [1], and a leading "." gives no parts and fails the check below.
        for (char c : text.toCharArray()) {
            if (Character.isDigit(c)) {
                current = current * 10 + (c - '0');
                hasDigit = true;
            } else if ((c == '.' || c == '_') && hasDigit) {
                numbers.add(current);
                current = 0;
                hasDigit = false;
            } else {
                break;
            }
        }
        // The last run of digits has no separator after it, so it is added here; a trailing
        // separator, as in "4.2.", adds nothing and gives [4, 2].
        if (hasDigit) {
            numbers.add(current);
        }
        Preconditions.checkArgument(!numbers.isEmpty(), "Invalid version: %s", version);
        this.parts = numbers.stream().mapToLong(Long::longValue).toArray();
    }

    public boolean isOlderThan(Version other) {
        return compareTo(other) < 0;
    }

    public boolean isNewerThan(Version other) {
        return compareTo(other) > 0;
    }

    @Override
    public int compareTo(Version other) {
        // Runs to the longer array, padding the shorter with 0; "1.8.0_200" against "1.10" stops
        // at the second part, where 8 < 10, so it is older.
        for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
            long left = i < parts.length ? parts[i] : 0L;
            long right = i < other.parts.length ? other.parts[i] : 0L;
            if (left != right) {
                return Long.compare(left, right);
            }
        }
        return 0;
    }

    @Override
    public String toString() {
        // Gives the trimmed input as written, including any suffix the parse ignored.
        return text;
    }
}
