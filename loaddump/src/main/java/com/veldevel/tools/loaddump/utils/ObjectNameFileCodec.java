/*
 * Maps object names to file-name components that Windows accepts, and back. Some names become the
 * prefix plus unpadded URL-safe Base64 of their UTF-8 bytes, whose alphabet avoids the reserved
 * characters. These are names with reserved or control characters, a trailing dot or space, a
 * device name, or the prefix itself. Other names pass through unchanged, and decode only alters
 * prefixed components.
 */
package com.veldevel.tools.loaddump.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Pattern;

public final class ObjectNameFileCodec {

    private static final String ENCODED_PREFIX = "__obld_win_v1__";
    private static final String INVALID_WINDOWS_FILE_NAME_CHARS = "<>:\"/\\|?*";
    private static final Pattern WINDOWS_DEVICE_NAME =
            Pattern.compile("(?i)^(CON|PRN|AUX|NUL|COM[1-9]|LPT[1-9])(?:\\..*)?$");

    private ObjectNameFileCodec() {}

    public static String encode(String objectName) {
        if (!requiresEncoding(objectName)) {
            return objectName;
        }
        return ENCODED_PREFIX + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(objectName.getBytes(StandardCharsets.UTF_8));
    }

    public static String decode(String fileNameComponent) {
        if (fileNameComponent == null || !fileNameComponent.startsWith(ENCODED_PREFIX)) {
            return fileNameComponent;
        }

        String encoded = fileNameComponent.substring(ENCODED_PREFIX.length());
        try {
            return new String(Base64.getUrlDecoder().decode(encoded), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException ignored) {
            return fileNameComponent;
        }
    }

    private static boolean requiresEncoding(String objectName) {
        if (objectName == null || objectName.isEmpty()) {
            return false;
        }
        // Encoding names that already carry the prefix keeps decode from misreading a plain name
        // as encoded.
        if (objectName.startsWith(ENCODED_PREFIX) ||
                objectName.endsWith(".") ||
                objectName.endsWith(" ") ||
                WINDOWS_DEVICE_NAME.matcher(objectName).matches()) {
            return true;
        }
        for (int i = 0; i < objectName.length(); i++) {
            char current = objectName.charAt(i);
            if (current < 0x20 || INVALID_WINDOWS_FILE_NAME_CHARS.indexOf(current) >= 0) {
                return true;
            }
        }
        return false;
    }
}
