/*
 * Hashes column values by encoding them as little-endian bytes for 64-bit MurmurHash, each call
 * taking the running hash as its seed so that columns chain in order. Strings go instead to a
 * collation-specific routine chosen by collation type.
 */
package com.veldevel.partition.calculator.utils;

import com.veldevel.partition.calculator.algo.hash.MurmurHash;
import com.veldevel.partition.calculator.algo.hash.bin.ObHashSortBin;
import com.veldevel.partition.calculator.algo.hash.gbk.ObHashSortGbk;
import com.veldevel.partition.calculator.algo.hash.utf16.ObHashSortUtf16;
import com.veldevel.partition.calculator.algo.hash.utf8.ObHashSortUtf8mb4;
import com.veldevel.partition.calculator.constants.Constants;
import com.veldevel.partition.calculator.enums.ObCollationType;

import java.math.BigInteger;
import java.sql.Date;
import java.sql.Timestamp;

public class ObHashUtils {

  /**
   * A fixed constant handed to each collation-specific string hash as an extra seed, kept apart
   * from the running hashCode.
   */
  private static final BigInteger DEFAULT_HASH_SEED = new BigInteger("c6a4a7935bd1e995", 16);

  public static BigInteger shortHash(int value, BigInteger hashCode) {
    // The int is narrowed to short and keeps only its low 16 bits, so 0x12345 hashes as 0x2345.
    return shortHashN((short) value, 2, hashCode);
  }

  /**
   * length goes to MurmurHash.hash64 as the byte count, and the fixed-width wrappers pass the full
   * array size.
   */
  public static BigInteger shortHashN(short value, int length, BigInteger hashCode) {
    return MurmurHash.hash64(CommonUtils.shortToByteArray(value), length, hashCode);
  }

  public static BigInteger intHash(int value, BigInteger hashCode) {
    return intHashN(value, 4, hashCode);
  }

  public static BigInteger intHashN(int value, int length, BigInteger hashCode) {
    return MurmurHash.hash64(CommonUtils.intToByteArray(value), length, hashCode);
  }

  public static BigInteger longHash(long value, BigInteger hashCode) {
    return longHashN(value, 8, hashCode);
  }

  public static BigInteger longHashN(long value, int length, BigInteger hashCode) {
    return MurmurHash.hash64(CommonUtils.longToByteArray(value), length, hashCode);
  }

  public static BigInteger dateHash(Date value, BigInteger hashCode) {
    // Hashes raw epoch milliseconds, while datetimeHash scales to microseconds, so the same
    // instant hashes differently through the two.
    return longHash(value.getTime(), hashCode);
  }

  /**
   * getTime keeps millisecond precision only, so nanoseconds below a millisecond do not affect the
   * hash.
   */
  public static BigInteger datetimeHash(Timestamp value, BigInteger hashCode) {
    // ms to us
    return longHash(value.getTime() * 1000, hashCode);
  }

  public static BigInteger varcharHash(String value, ObCollationType collationType, BigInteger hashCode, boolean calcEndSpace, boolean isSubFromV3) {
    // A null string returns Constants.BIGINTEGER_ZERO whatever the incoming hashCode, instead of
    // chaining from it.
    if (value == null) {
      return Constants.BIGINTEGER_ZERO;
    }

    switch (collationType) {
      case CS_TYPE_BINARY:
        return ObHashSortBin.obHashSortBin(value, hashCode, DEFAULT_HASH_SEED, isSubFromV3);
      case CS_TYPE_UTF8MB4_BIN:
        return ObHashSortUtf8mb4.obHashSortMbBin(value, hashCode, DEFAULT_HASH_SEED, isSubFromV3);
      case CS_TYPE_UTF8MB4_GENERAL_CI:
        return ObHashSortUtf8mb4.obHashSortUtf8Mb4(value, hashCode, DEFAULT_HASH_SEED, isSubFromV3);
      // CS_TYPE_ANY falls through to the GBK binary routine, and calcEndSpace reaches only the GBK
      // and UTF-16 routines, never the binary or utf8mb4 ones.
      case CS_TYPE_ANY:
      case CS_TYPE_GBK_BIN:
        return ObHashSortGbk.obHashSortGbkMbBin(value, hashCode, DEFAULT_HASH_SEED, calcEndSpace, isSubFromV3);
      case CS_TYPE_GBK_CHINESE_CI:
        return ObHashSortGbk.obHashSortGbkSimple(value, hashCode, DEFAULT_HASH_SEED, calcEndSpace, isSubFromV3);
      case CS_TYPE_UTF16_BIN:
        return ObHashSortUtf16.obHashSortUtf16Bin(value, hashCode, DEFAULT_HASH_SEED, calcEndSpace, isSubFromV3);
      case CS_TYPE_UTF16_GENERAL_CI:
        return ObHashSortUtf16.obHashSortUtf16(value, hashCode, DEFAULT_HASH_SEED, calcEndSpace, isSubFromV3);
      default:
        throw new IllegalArgumentException("Unsupported hash for collation type: " + collationType);
    }
  }

}
