/*
 * Holds the state shared by keyed crypto functions: the raw key bytes and the text encoding used
 * for cipher text, which defaults to BASE64 when none is given.
 */
package com.veldevel.tools.loaddump.control.function.crypto;

import com.veldevel.tools.loaddump.control.function.AbstractBuiltinFunction;

import java.util.Base64;

public abstract class AbstractCryptoFunction extends AbstractBuiltinFunction {

    protected final byte[] key;
    protected final TextEncoding encoding;

    public AbstractCryptoFunction(String keyBase64, String encodingString) {
        // The key is decoded once, here, so a key that is not valid Base64 throws
        // IllegalArgumentException when the function is built.
        this.key = Base64.getDecoder().decode(keyBase64);
        this.encoding = TextEncoding.of(encodingString);
    }

    public AbstractCryptoFunction(String keyBase64) {
        this.key = Base64.getDecoder().decode(keyBase64);
        this.encoding = TextEncoding.BASE64;
    }
}
