/*
 * Computes an SM3 digest of the first argument and renders the hash bytes as Base64 or lowercase
 * hex, depending on the encoding fixed at construction.
 */
package com.veldevel.tools.loaddump.control.function.crypto;

import com.veldevel.tools.loaddump.control.enums.SqlFunctions;
import com.veldevel.tools.loaddump.utils.SecurityUtils;
import com.veldevel.tools.loaddump.utils.StringUtils;

import java.util.Base64;

import org.apache.commons.codec.binary.Hex;

public class SM3DigestFunction extends AbstractDigestFunction {

    public SM3DigestFunction() {
        super();
    }

    public SM3DigestFunction(String encodingString) {
        super(encodingString);
    }

    @Override
    public String getName() {
        return SqlFunctions.SM3_DIGEST.name();
    }

    @Override
    public String invoke(String... args) {
        String val = args[0];
        // Null or empty input is passed through unchanged rather than hashed.
        if (StringUtils.isEmpty(val)) {
            return val;
        }
        try {
            byte[] res = SecurityUtils.hashSM3(val.getBytes());
            // Any encoding other than BASE64, which can only be HEX, falls through to hex output.
            if (this.encoding == TextEncoding.BASE64) {
                return Base64.getEncoder().encodeToString(res);
            }
            return Hex.encodeHexString(res);
        } catch (Exception e) {
            throw new RuntimeException("SM3 digest failed.", e);
        }
    }
}
