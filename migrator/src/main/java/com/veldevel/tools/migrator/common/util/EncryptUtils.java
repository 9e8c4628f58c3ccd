/*
 * Turns a password into Base64 text and back with AES under a fixed key. Both directions get their
 * Cipher from the same private factory, so decode reads exactly what encode wrote.
 */
package com.veldevel.tools.migrator.common.util;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encodes and decodes the passwords kept in the worker's configuration (the sys password of
 * metadb.json): AES with the key below, the cipher text as Base64.
 */
public class EncryptUtils {
    /**
     * The bare algorithm name leaves the mode and padding to the provider's default, which encode
     * and decode share.
     */
    private static final String ALGORITHM = "AES";
    private static final String CHARSET = "UTF-8";
    private static final String KEY = "veldevel.migrate";

    /**
     * The plain text is encoded as UTF-8 before encryption, and the cipher bytes are returned as
     * standard Base64.
     */
    public static String encode(String plainText) throws NoSuchPaddingException, IllegalBlockSizeException,
            UnsupportedEncodingException, NoSuchAlgorithmException, BadPaddingException, InvalidKeyException {
        byte[] encrypted = cipher(Cipher.ENCRYPT_MODE).doFinal(plainText.getBytes(CHARSET));
        return Base64.getEncoder().encodeToString(encrypted);
    }

    /**
     * Expects text that encode produced; text encrypted under another key, or altered, fails with
     * BadPaddingException or IllegalBlockSizeException.
     */
    public static String decode(String encodedText) throws NoSuchPaddingException, IllegalBlockSizeException,
            UnsupportedEncodingException, NoSuchAlgorithmException, BadPaddingException, InvalidKeyException {
        byte[] decrypted = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(encodedText));
        return new String(decrypted, CHARSET);
    }

    /**
     * A new Cipher is built on each call because Cipher instances are not thread-safe, so none is
     * shared.
     */
    private static Cipher cipher(int mode) throws NoSuchPaddingException, NoSuchAlgorithmException,
            UnsupportedEncodingException, InvalidKeyException {
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        // The key's UTF-8 bytes must have a length AES accepts; otherwise init throws
        // InvalidKeyException.
        cipher.init(mode, new SecretKeySpec(KEY.getBytes(CHARSET), ALGORITHM));
        return cipher;
    }
}
