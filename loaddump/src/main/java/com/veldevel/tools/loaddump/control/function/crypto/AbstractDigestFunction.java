/*
 * Holds the output encoding shared by digest functions. The encoding is chosen by name, or
 * defaults to HEX when none is given, and an unknown name throws at construction.
 */
package com.veldevel.tools.loaddump.control.function.crypto;

import com.veldevel.tools.loaddump.control.function.AbstractBuiltinFunction;

public abstract class AbstractDigestFunction extends AbstractBuiltinFunction {

    protected final TextEncoding encoding;

    public AbstractDigestFunction(String encodingString) {
        this.encoding = TextEncoding.of(encodingString);
    }

    public AbstractDigestFunction() {
        this.encoding = TextEncoding.HEX;
    }
}
