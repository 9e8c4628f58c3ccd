/*
 * String helpers: MD5 hex hashing, literal replacement of the ${date_start} and ${date_end}
 * markers, and filling ${name} placeholders from a map.
 */
package com.veldevel.tools.migrator.common.util;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonUtils {

    /**
     * log
     */
    private static final Logger log = LoggerFactory.getLogger(CommonUtils.class);

    /**
     * Reluctant match from ${ to the first closing brace, so ${a}x${b} yields two keys rather than
     * one spanning both.
     */
    private static final String PARAM_PATTERN = "\\$\\{.*?\\}";

    /**
     * gernerate md5
     * @param input
     * @return
     */
    public static String getMD5(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the hash of non-ASCII input can
            // differ between platforms.
            md.update(input.getBytes());
            // Signum 1 keeps the number positive; toString(16) drops leading zeros, so a digest
            // starting with byte 0x0a gives a string that begins with 'a' and is shorter than 32
            // characters.
            return new BigInteger(1, md.digest()).toString(16);
        } catch (Exception e) {
            log.warn("failed to generate md5, input = " + input, e);
            // Any failure, including a null input, returns null instead of throwing.
            return null;
        }
    }

    /**
     * 替换date end
     * @param input
     * @param dateEnd
     * @return
     */
    public static String replaceDateEnd(String input, String dateEnd) {
        return replaceDate(input, "${date_end}", dateEnd);
    }

    /**
     * 替换date start
     * @param input
     * @param dateStart
     * @return
     */
    public static String replaceDateStart(String input, String dateStart) {
        return replaceDate(input, "${date_start}", dateStart);
    }

    public static String replaceDate(String input, String pattern, String date) {
        // Literal replacement of every occurrence, not a regex; e.g. two ${date_end} markers in
        // one string are both replaced.
        return input.replace(pattern, date);
    }

    /**
     * 实例化带参数的字符串
     * @param pattern
     * @param parameterMap
     * @return
     */
    public static String instantiateStringWithParam(String pattern, Map<String, String> parameterMap) {
        Pattern keyPattern = Pattern.compile(PARAM_PATTERN);
        Matcher keyMatcher = keyPattern.matcher(pattern);
        StringBuffer stringBuffer = new StringBuffer();
        String key;
        while (keyMatcher.find()) {
            // Stripping '${' and '}' gives the map key, e.g. '${db}' looks up 'db'; each
            // placeholder needs a map entry, since quoteReplacement cannot take a null value.
            key = keyMatcher.group();
            // values are inserted literally, '$' and '\' are not group references
            keyMatcher.appendReplacement(stringBuffer,
                    Matcher.quoteReplacement(parameterMap.get(key.substring(2, key.length() - 1))));
        }
        // Copies the text after the last placeholder, or the whole string when nothing matched.
        keyMatcher.appendTail(stringBuffer);
        return stringBuffer.toString();
    }
}
