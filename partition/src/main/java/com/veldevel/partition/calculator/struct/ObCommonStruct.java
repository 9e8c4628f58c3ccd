/*
 * Serializable base type whose subclasses each fold their own value into a BigInteger
 * MurmurHash64A seed.
 */
package com.veldevel.partition.calculator.struct;

import java.io.Serializable;
import java.math.BigInteger;

public abstract class ObCommonStruct implements Serializable {
    private static final long serialVersionUID = 7046792492563186450L;

    public abstract BigInteger murmurhash64A(BigInteger hashSeed);
}
