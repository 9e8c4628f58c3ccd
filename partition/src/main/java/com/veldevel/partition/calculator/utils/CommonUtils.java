/*
 * Static helpers for the partition calculator: IP checks, a bounded binary search, random ints,
 * little-endian byte encoding for hashing, trailing-whitespace trimming, and date and timestamp
 * parsing that logs and returns null on failure.
 */
package com.veldevel.partition.calculator.utils;

import com.veldevel.partition.calculator.constants.Constants;

import java.sql.Date;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CommonUtils {

  private static final Logger log = LoggerFactory.getLogger(CommonUtils.class);
  private final static ThreadLocalRandom _RANDOM = ThreadLocalRandom.current();

  private CommonUtils() {

  }

  public static boolean isIpValid(String ip) {
    return StringUtils.isNotBlank(ip) && Constants.IP_PATTERN.matcher(ip).matches();
  }

  /**
   * Expects an ascending list and returns the first index whose element is greater than key,
   * searching only indices 0 to size-2 because len starts at size-1. If none is greater it returns
   * size-1, and an empty list gives 0. Example with [10,20,30] and key 15: index 1 holds 20 > 15,
   * so len becomes 1; index 0 holds 10, so first becomes 1 and 1 is returned.
   */
  public static <T extends Comparable<? super T>> int upperBound(List<T> list, T key) {
    int first = 0, len = list.size() - 1;
    int half = 0, middle = 0;

    while (len > 0) {
      half = len >> 1;
      middle = first;
      middle += half;

      T temp = list.get(middle);

      if (temp.compareTo(key) > 0) {
        len = half;
      } else {
        first = middle;
        ++first;
        len = len - half - 1;
      }
    }

    return first;
  }

  /**
   * generate random int number from min(inclusive) to max(inclusive)
   */
  public static int randomInt(int min, int max) {
    if (min > max) {
      throw new IllegalArgumentException("The min value: " + min + " is greater than max value: " + max);
    }
    // Example: min 3 and max 5 draw nextInt(3), which gives 0 to 2 and so a result of 3 to 5;
    // equal bounds give min, and the pair 0,0 returns early.
    if (min == max && max == 0) {
      return 0;
    }
    return _RANDOM.nextInt(max - min + 1) + min;
  }

  public static boolean isVirtualAddr(String ip, Long port) {
    // Both arguments are dereferenced, so a null ip or port throws NullPointerException.
    return "0.0.0.0".equals(ip.trim()) && 0L == port.longValue();
  }

  /**
   * These encoders put the low byte first (little-endian): intToByteArray(0x01020304) gives 04 03
   * 02 01.
   */
  public static byte[] shortToByteArray(short i) {
    return new byte[]{(byte) (i & 0xFF), (byte) ((i >> 8) & 0xFF)};
  }

  public static byte[] intToByteArray(int i) {
    return new byte[]{
            (byte) (i & 0xFF),
            (byte) ((i >> 8) & 0xFF),
            (byte) ((i >> 16) & 0xFF),
            (byte) ((i >> 24) & 0xFF)
    };
  }

  public static byte[] longToByteArray(long l) {
    return new byte[]{
            (byte) (l & 0xFF),
            (byte) ((l >> 8) & 0xFF),
            (byte) ((l >> 16) & 0xFF),
            (byte) ((l >> 24) & 0xFF),
            (byte) ((l >> 32) & 0xFF),
            (byte) ((l >> 40) & 0xFF),
            (byte) ((l >> 48) & 0xFF),
            (byte) ((l >> 56) & 0xFF),
    };
  }

  public static String trimTrailingWhitespace(String input) {
    if (input == null || input.length() == 0) {
      return input;
    }

    int index = input.length() - 1;
    int origin = index;
    for (; index > -1; index--) {
      if (!Character.isWhitespace(input.charAt(index))) {
        break;
      }
    }

    // index stops at the last non-whitespace char, or at -1 when the input is all whitespace,
    // which gives an empty string; the same instance comes back when nothing trails.
    return origin == index ? input : input.substring(0, index + 1);
  }

  public static long getCurrentTimeUs() {
    // The millisecond clock is scaled to microseconds, so the last three digits are always zero.
    return System.currentTimeMillis() * 1000;
  }

  public static Date toDate(@NonNull String value) {
    try {
      java.util.Date date = DateUtils.parseDate(value, Constants.DEFAULT_PARSE_PATTERNS);
      return new Date(date.getTime());
    } catch (ParseException e) {
      log.warn("Parse date: {} failed. Error: {}", value, e.getMessage());
      return null;
    }
  }

  public static Timestamp toTimestamp(@NonNull String value) {
    try {
      return Timestamp.valueOf(value);
    } catch (Exception e) {
      log.warn("Parse timestamp: {} failed. Error: {}", value, e.getMessage());
      return null;
    }
  }

}
