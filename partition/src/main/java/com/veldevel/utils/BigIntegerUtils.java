/*
 * Static helpers that apply one BigInteger operation and then reduce the result modulo
 * Constants.LONG_MOD_VALUE, so each result lies between zero and that modulus minus one.
 */
package com.veldevel.utils;

import com.veldevel.partition.calculator.constants.Constants;

import java.math.BigInteger;

/**
 * 方便的BigInteger运算
 */

@Deprecated
public class BigIntegerUtils {
  public static BigInteger multiply(BigInteger left, BigInteger right) {
    return left.multiply(right).mod(Constants.LONG_MOD_VALUE);
  }

  public static BigInteger xor(BigInteger left, BigInteger right) {
    return left.xor(right).mod(Constants.LONG_MOD_VALUE);
  }

  public static BigInteger add(BigInteger left, BigInteger right) {
    // BigInteger.mod never returns a negative value, so add(-1, 0) returns LONG_MOD_VALUE minus
    // one.
    return left.add(right).mod(Constants.LONG_MOD_VALUE);
  }

  public static BigInteger and(BigInteger left, BigInteger right) {
    return left.and(right).mod(Constants.LONG_MOD_VALUE);
  }

  public static BigInteger or(BigInteger left, BigInteger right) {
    return left.or(right).mod(Constants.LONG_MOD_VALUE);
  }

  public static BigInteger shiftLeft(BigInteger left, int num) {
    return left.shiftLeft(num).mod(Constants.LONG_MOD_VALUE);
  }

  public static BigInteger shiftRight(BigInteger left, int num) {
    // The shift acts on the signed value, and the result is reduced only afterwards.
    return left.shiftRight(num).mod(Constants.LONG_MOD_VALUE);
  }

  /**
   *
   *<p> 无符号模拟
   */
  public static BigInteger toUnsignedInt(BigInteger bigInteger) {
    // Reduces by the long modulus first and then by the int modulus, giving a value from zero up
    // to INT_MOD_VALUE minus one.
    return (bigInteger).mod(Constants.LONG_MOD_VALUE).mod(Constants.INT_MOD_VALUE);
  }
}
