/*
 * Provides SM4 encryption and decryption, SM3 hashing, and the loading of SecureParameters.
 * decrypt reads the file named by the security.configurationFile system property and loads it as
 * properties. A missing path or an empty file gives empty parameters, a blank security.className
 * selects OpenSSL RSA decryption, and any other value selects a named class loaded by reflection.
 * Both routes read the encrypted file, parse its plaintext as properties and hand them to
 * SecureParameters.newInstance.
 */
package com.veldevel.tools.loaddump.utils;

import com.google.common.base.Preconditions;
import com.veldevel.tools.loaddump.security.OpenSslDecryptor;
import com.veldevel.tools.loaddump.security.SecureParameters;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import lombok.NonNull;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class SecurityUtils {

    static {
        // Registering Bouncy Castle once at class load lets the "BC" provider lookups below
        // succeed; without it getInstance throws NoSuchProviderException.
        Security.addProvider(new BouncyCastleProvider());
    }

    private SecurityUtils() {}

    public static byte[] encryptSM4(byte[] plaintext, byte[] key) throws Exception {
        Cipher cipher = Cipher.getInstance("SM4", "BC");
        // SM4 uses a 128-bit key, so key must be 16 bytes or init rejects it.
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "SM4");

        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
        return cipher.doFinal(plaintext);
    }

    public static byte[] decryptSM4(byte[] ciphertext, byte[] key) throws Exception {
        Cipher cipher = Cipher.getInstance("SM4", "BC");
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "SM4");

        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
        // The input must be ciphertext made with the same key and the same default transformation
        // that encryptSM4 uses.
        return cipher.doFinal(ciphertext);
    }

    public static byte[] hashSM3(byte[] data) throws Exception {
        SM3Digest digest = new SM3Digest();
        digest.update(data, 0, data.length);
        // SM3 output is 32 bytes; the size is taken from the digest rather than written as a
        // constant.
        byte[] hash = new byte[digest.getDigestSize()];
        digest.doFinal(hash, 0);
        return hash;
    }

    @NonNull
    public static SecureParameters decrypt() throws Exception {
        String path = System.getProperty("security.configurationFile");
        if (StringUtils.isBlank(path)) {
            path = System.getProperty("security.configurationFile");
            if (StringUtils.isBlank(path)) {
                // When no configuration file is set there are no credentials, and every getter of
                // the returned object gives null.
                return new SecureParameters();
            }
        }
        // Read config from path
        String propertiesStr = readFileToString(path);
        Properties properties = PropertiesUtils.loadPropertiesFromString(propertiesStr);
        // A file with no entries is treated the same as having no file.
        if (properties.isEmpty()) {
            return new SecureParameters();
        } else if (StringUtils.isBlank(properties.getProperty("security.className"))) {
            return decryptByOpenSsl(properties);
        } else {
            return decryptByCustomImpl(properties);
        }
    }

    @NonNull
    private static SecureParameters decryptByOpenSsl(Properties props) throws Exception {
        try {
            // encrypt.filePath takes precedence and secure.filePath is the fallback; if both are
            // blank, checkArgument throws IllegalArgumentException.
            String encryptFilePath = props.getProperty("encrypt.filePath");
            if (StringUtils.isBlank(encryptFilePath)) {
                encryptFilePath = props.getProperty("secure.filePath");
                Preconditions.checkArgument(StringUtils.isNotBlank(encryptFilePath),
                        "The property \"encrypt.filePath\" should be set");
            }
            // The key path uses the same fallback: secretKey.filePath first, then
            // privateKey.filePath.
            String secretKeyPath = props.getProperty("secretKey.filePath");
            if (StringUtils.isBlank(secretKeyPath)) {
                secretKeyPath = props.getProperty("privateKey.filePath");
                Preconditions.checkArgument(StringUtils.isNotBlank(secretKeyPath),
                        "The property \"secretKey.filePath\" should be set");
            }

            String decryptedStr = OpenSslDecryptor.decrypt(encryptFilePath, secretKeyPath);
            // The decrypted text must itself be properties text that holds the credential keys.
            return SecureParameters.newInstance(PropertiesUtils.loadPropertiesFromString(decryptedStr));
        } catch (Exception e) {
            LogUtils.error("Try to security security parameters with OpenSSL failed. "
                    + "Reason: {}.\n"
                    + "-\tNote: It may caused by incorrect config in \"security.properties\". "
                    + "To resolve this, you may reset the \"security.properties\" as the official document guided.",
                    e.getMessage());
            // Only the message is logged, and the original exception is rethrown unchanged.
            throw e;
        }
    }

    private static SecureParameters decryptByCustomImpl(Properties props) throws Exception {
        try {
            String encryptFilePath = props.getProperty("encrypt.filePath");
            if (StringUtils.isBlank(encryptFilePath)) {
                encryptFilePath = props.getProperty("secure.filePath");
                Preconditions.checkArgument(StringUtils.isNotBlank(encryptFilePath),
                        "The property \"encrypt.filePath\" should be set");
            }

            // The named class needs a public no-argument constructor and a public method named
            // security that takes one String and returns a String.
            Class<?> decryptClass = Class.forName(props.getProperty("security.className"));
            Object instance = decryptClass.newInstance();
            Method decryptMethod = decryptClass.getMethod("security", String.class);
            // Unlike the OpenSSL route, this route reads the encrypted file as UTF-8 text, so the
            // custom class receives a string rather than raw bytes.
            String encryptedStr = readFileToString(encryptFilePath);

            String decryptedStr = (String) decryptMethod.invoke(instance, encryptedStr);
            return SecureParameters.newInstance(PropertiesUtils.loadPropertiesFromString(decryptedStr));
        } catch (Exception e) {
            LogUtils.error("Try to security secure parameters with custom impl failed. "
                    + "Reason: {}.\n"
                    + "-\tNote: It may caused by incorrect config in \"security.properties\". "
                    + "To resolve this, you may reset the \"security.properties\" as the official document guided.",
                    e.getMessage());
            throw e;
        }
    }

    private static String readFileToString(String path) throws Exception {
        if (path.startsWith("http://")) {
            return IOUtils.toString(new URL(path), StandardCharsets.UTF_8);
        } else {
            if (path.startsWith("file://")) {
                path = path.substring("file://".length());
            }
            if (FileUtils.exists(path)) {
                return FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8);
            } else {
                // A missing local file fails with FileNotFoundException, which names the path
                // after the prefix is removed.
                throw new FileNotFoundException("File: \"" + path + "\" is not exists");
            }
        }
    }

}
