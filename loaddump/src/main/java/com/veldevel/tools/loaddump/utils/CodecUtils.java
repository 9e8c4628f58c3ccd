package com.veldevel.tools.loaddump.utils;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * 编解码工具类
 */
public final class CodecUtils {

    private CodecUtils() {}

    /**
     * An odd number of digits or a non-hex character throws DecoderException.
     */
    public static byte[] decodeHex(String hex) throws DecoderException {
        return Hex.decodeHex(hex);
    }

    /**
     * Decodes hex pieces into text (UTF-8). The pieces come from splitting a value such as
     * "0x090x0a" on its prefix, so empty pieces are skipped: {"", "09", "0a"} gives "\t\n".
     */
    public static String decodeHex(String[] hexPieces) throws DecoderException {
        StringBuilder hex = new StringBuilder();
        for (String piece : hexPieces) {
            // Pieces are joined before decoding, so digits can pair across pieces. For example,
            // {"9", "0a"} joins to "90a" and fails because it has an odd length.
            hex.append(piece.trim());
        }
        // Bytes that are not valid UTF-8 become replacement characters rather than causing a
        // failure.
        return new String(Hex.decodeHex(hex.toString()), StandardCharsets.UTF_8);
    }

    /**
     * @return lower-case hex digits, or null for null
     */
    public static String encodeHexString(byte[] bytes) {
        return bytes == null ? null : Hex.encodeHexString(bytes);
    }
}
