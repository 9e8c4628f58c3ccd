/*
 * Encrypts and decrypts byte arrays with the SM4 block cipher through the Bouncy Castle provider,
 * which the static block registers once when the class loads. Each call builds its own Cipher, so
 * the two methods share no state.
 */
package com.veldevel.tools.loaddump.utils;

import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class CryptoUtils {

    static {
        // Registering the provider here is what lets the "BC" lookups below succeed; without it
        // getInstance would throw NoSuchProviderException.
        Security.addProvider(new BouncyCastleProvider());
    }

    public static byte[] encryptSM4(byte[] plaintext, byte[] key) throws Exception {
        // Only the algorithm name is given, so mode and padding are the provider defaults, and
        // decryption must use the same key as encryption.
        Cipher cipher = Cipher.getInstance("SM4", "BC");
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "SM4");
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
        return cipher.doFinal(plaintext);
    }

    public static byte[] decryptSM4(byte[] ciphertext, byte[] key) throws Exception {
        Cipher cipher = Cipher.getInstance("SM4", "BC");
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "SM4");
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
        return cipher.doFinal(ciphertext);
    }

}
