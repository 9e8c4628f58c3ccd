/*
 * Decrypts an RSA-encrypted value stored in a file, using a private key read from a PEM-style text
 * file. The public decrypt reads the ciphertext bytes, loads the key through loadPrivateKey, then
 * passes both to the private overload. That overload runs an RSA Cipher and turns the plaintext
 * bytes into a String.
 */
package com.veldevel.tools.loaddump.decrypt;

import com.veldevel.tools.loaddump.utils.ArrayUtils;
import com.veldevel.tools.loaddump.utils.FileUtils;

import java.io.File;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import javax.crypto.Cipher;

public class OpenSslDecryptor {

    public static String decrypt(String encryptedRaw, String privateKeyPath) throws Exception {
        byte[] encryptedPwdBytes = FileUtils.readFileToByteArray(new File(encryptedRaw));
        PrivateKey privateKey = loadPrivateKey(privateKeyPath);
        return decrypt(privateKey, encryptedPwdBytes);
    }

    private static String decrypt(PrivateKey privateKey, byte[] encryptedPwd) throws Exception {
        if (privateKey == null || ArrayUtils.isEmpty(encryptedPwd)) {
            throw new Exception("The private key or encrypted password is null");
        }
        // The bare "RSA" transformation leaves mode and padding to the provider's defaults, so the
        // ciphertext must have been made with matching settings.
        Cipher cipher = Cipher.getInstance("RSA");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        byte[] decryptPwd = cipher.doFinal(encryptedPwd);
        // Decodes the plaintext with the platform default charset.
        return new String(decryptPwd);
    }

    public static PrivateKey loadPrivateKey(String privateKeyPath) throws Exception {
        List<String> lines = FileUtils.readLines(new File(privateKeyPath), "UTF-8");
        // Drops every line that starts with '-', such as the BEGIN/END markers, and joins the
        // remaining base64 lines with no separator; the decoded bytes must be an unencrypted
        // PKCS#8 key.
        String key = lines.stream().filter(l -> !l.startsWith("-"))
                .collect(Collectors.joining());

        byte[] buffer = Base64.getDecoder().decode(key);
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(buffer);
        return KeyFactory.getInstance("RSA").generatePrivate(keySpec);
    }
}
