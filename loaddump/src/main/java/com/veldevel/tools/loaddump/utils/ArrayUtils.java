package com.veldevel.tools.loaddump.utils;

/**
 * 数组工具类
 */
public class ArrayUtils extends org.apache.commons.lang3.ArrayUtils {

    /**
     * Cuts a string to at most the given number of bytes (platform charset) without splitting a
     * character. The bytes of a character that does not fit whole are filled with the pad
     * character, which must be a single-byte one, so the result has exactly that many bytes.
     */
    public static String truncateb(String str, int bytes, char pad) {
        // A null, or a string already within the limit, comes back unchanged and unpadded. So only
        // strings that are cut come out exactly the given number of bytes. Byte lengths use the
        // platform charset.
        if (str == null || str.getBytes().length <= bytes) {
            return str;
        }
        StringBuilder sb = new StringBuilder(bytes);
        int size = 0;
        for (int i = 0; i < str.length(); ) {
            int cp = str.codePointAt(i);
            String ch = new String(Character.toChars(cp));
            int len = ch.getBytes().length;
            // For example, in UTF-8, cutting "ab中" to 4 bytes: a and b take 2, and the 3-byte 中
            // would make 5. The result is "ab" plus 2 pad characters.
            if (size + len > bytes) {
                break;
            }
            sb.append(ch);
            size += len;
            // The loop steps by code point, so a surrogate pair is either kept whole or dropped
            // whole.
            i += Character.charCount(cp);
        }
        for (; size < bytes; size++) {
            sb.append(pad);
        }
        return sb.toString();
    }
}
