/*
 * Names the two text forms used for binary crypto output. The of method matches a name
 * case-insensitively, so "hex" gives HEX, and it throws for any other name, including null.
 */
package com.veldevel.tools.loaddump.control.function.crypto;

public enum TextEncoding {

    BASE64,
    HEX;

    public static TextEncoding of(String encoding) {
        for (TextEncoding e : TextEncoding.values()) {
            if (e.name().equalsIgnoreCase(encoding)) {
                return e;
            }
        }
        throw new IllegalArgumentException(encoding + " is not a supported encoding");
    }
}
