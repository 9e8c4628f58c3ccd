/*
 * Encrypts the first argument with SM4 under the base-class key and renders the cipher bytes as
 * Base64 or lowercase hex. This output is the form SM4DecryptFunction reads when both are built
 * with the same key and encoding.
 */
package com.veldevel.tools.loaddump.control.function.crypto;

import com.veldevel.tools.loaddump.control.enums.SqlFunctions;
import com.veldevel.tools.loaddump.utils.SecurityUtils;
import com.veldevel.tools.loaddump.utils.StringUtils;

import java.util.Base64;

import org.apache.commons.codec.binary.Hex;

public class SM4EncryptFunction extends AbstractCryptoFunction {

    public SM4EncryptFunction(String keyBase64, String encodingString) {
       super(keyBase64, encodingString);
    }

    public SM4EncryptFunction(String keyBase64) {
        super(keyBase64);
    }

    @Override
    public String getName() {
        return SqlFunctions.SM4_ENCRYPT.name();
    }

    @Override
    public String invoke(String... args) {
        String val = args[0];
        // Null or empty values bypass encryption and are returned unchanged.
        if (StringUtils.isEmpty(val)) {
            return val;
        }
        try {
            byte[] res = SecurityUtils.encryptSM4(val.getBytes(), this.key);
            if (this.encoding == TextEncoding.BASE64) {
                return Base64.getEncoder().encodeToString(res);
            }
            return Hex.encodeHexString(res);

        } catch (Exception e) {
            // Every failure is rethrown unchecked, with the original cause attached.
            throw new RuntimeException("SM4 encryption failed.", e);
        }
    }

}
