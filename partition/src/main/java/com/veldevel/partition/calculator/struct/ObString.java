/*
 * Holds a value's string form and folds its bytes into a chained 64-bit MurmurHash that starts
 * from the caller's seed.
 */
package com.veldevel.partition.calculator.struct;

import com.veldevel.partition.calculator.algo.hash.MurmurHash;

import java.math.BigInteger;

public class ObString extends ObCommonStruct {

  private static final long serialVersionUID = -6794741405557215824L;

  private String value;

  public ObString(Object stringObj) {
    if (stringObj != null) {
      this.value = stringObj.toString();
    }
  }

  @Override
  public BigInteger murmurhash64A(BigInteger hashSeed) {
    BigInteger hashValue = hashSeed;
    // A null input and an empty string both return the seed unchanged, so they hash alike.
    if (value == null || value.length() == 0) {
      return hashValue;
    }

    byte[] bytes = value.getBytes();
    return MurmurHash.hash64(bytes, bytes.length, hashValue);
  }

  public String getValue() {
    return value;
  }
}
