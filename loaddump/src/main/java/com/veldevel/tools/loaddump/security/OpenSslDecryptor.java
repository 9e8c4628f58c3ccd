/*
 * Decrypts a file with an RSA private key read from a PEM-style text file. The public entry reads
 * both files and builds the key with generatePrivateKey. It then passes the raw file bytes to the
 * private decrypt, which returns the plaintext as a String.
 */
package com.veldevel.tools.loaddump.security;

import com.google.common.base.Preconditions;
import com.veldevel.tools.loaddump.utils.ArrayUtils;
import com.veldevel.tools.loaddump.utils.FileUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import javax.crypto.Cipher;

/**
 * OpenSSL decryptor, which decrypts a file encrypted with an RSA public key
 */
public final class OpenSslDecryptor {

    private OpenSslDecryptor() {}

    /**
     * encryptStr is a file path, not ciphertext; the file's bytes are read as they are.
     */
    public static String decrypt(String encryptStr, String privateKeyPath) throws Exception {
        PrivateKey privateKey = generatePrivateKey(privateKeyPath);

        byte[] encryptBytes = FileUtils.readFileToByteArray(new File(encryptStr));
        return decrypt(privateKey, encryptBytes);
    }

    /**
     * 通过 PEM 格式的私钥文件构建RSA私钥对象
     *
     * @param privateKeyPath 私钥文件路径
     * @return RSA私钥
     */
    private static PrivateKey generatePrivateKey(String privateKeyPath) throws Exception {
        List<String> lines = FileUtils.readLines(new File(privateKeyPath), StandardCharsets.UTF_8);
        // Dropping every line that starts with a dash removes the BEGIN and END markers, and
        // joining with no separator leaves one Base64 string.
        String key = lines.stream().filter(l -> !l.startsWith("-")).collect(Collectors.joining());

        byte[] buffer = Base64.getDecoder().decode(key);
        // The decoded bytes must be a PKCS#8 key; a PKCS#1 "RSA PRIVATE KEY" body fails here.
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(buffer));
    }

    /**
     * 使用私钥解密<br>
     *
     * @param privateKey 解密私钥
     * @param encryptBytes 加密数据
     * @return 解密后的数据
     */
    private static String decrypt(PrivateKey privateKey, byte[] encryptBytes)
            throws Exception {
        Preconditions.checkArgument(privateKey != null, "Private key is null");
        Preconditions.checkArgument(ArrayUtils.isNotEmpty(encryptBytes), "Encrypt password is null");

        Cipher cipher = Cipher.getInstance("RSA");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        // doFinal handles one RSA block, so the file must hold a single ciphertext block, for
        // example 256 bytes for a 2048-bit key.
        return new String(cipher.doFinal(encryptBytes));
    }
}
