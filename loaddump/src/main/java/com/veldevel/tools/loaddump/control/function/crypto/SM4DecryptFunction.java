/*
 * Reverses SM4 encryption. It decodes the cipher-text argument from Base64 or hex according to the
 * configured encoding, decrypts it with the key held by the base class, and builds a string from
 * the plain bytes.
 */
package com.veldevel.tools.loaddump.control.function.crypto;

import com.veldevel.tools.loaddump.control.enums.SqlFunctions;
import com.veldevel.tools.loaddump.utils.SecurityUtils;
import com.veldevel.tools.loaddump.utils.StringUtils;

import java.util.Base64;

import org.apache.commons.codec.binary.Hex;

public class SM4DecryptFunction extends AbstractCryptoFunction {

    public SM4DecryptFunction(String keyBase64, String encodingString) {
        super(keyBase64, encodingString);
    }

    public SM4DecryptFunction(String keyBase64) {
        super(keyBase64);
    }

    @Override
    public String getName() {
        return SqlFunctions.SM4_DECRYPT.name();
    }

    @Override
    public String invoke(String... args) {
        String val = args[0];
        // Null or empty input is returned as is, which matches how SM4EncryptFunction passes such
        // values through.
        if (StringUtils.isEmpty(val)) {
            return val;
        } else {
            try {
                byte[] cipherBytes;
                if (this.encoding == TextEncoding.BASE64) {
                    cipherBytes = Base64.getDecoder().decode(val);
                } else {
                    // Hex.decodeHex throws on an odd length or on non-hex characters, and the
                    // catch below wraps that as well.
                    cipherBytes = Hex.decodeHex(val);
                }
                return new String(SecurityUtils.decryptSM4(cipherBytes, this.key));
            } catch (Exception e) {
                throw new RuntimeException("SM4 decryption failed.", e);
            }
        }
    }

}
