/*
 * Declares an instance method that maps an encrypted string to a result string.
 */
package com.veldevel.tools.loaddump.security;

public class CustomDecryptor {

    public String decrypt(String encryptStr) {
        return null;
    }
}
