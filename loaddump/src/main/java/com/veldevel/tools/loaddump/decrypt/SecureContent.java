/*
 * Holds a database password, a sys password and a cloud storage access/secret key pair, either
 * passed in directly or read from Properties by newInstance. The fields are transient, so Java
 * serialization skips them.
 */
package com.veldevel.tools.loaddump.decrypt;

import java.util.Properties;

/**
 * secure file content, including database passwords and cloud storage keys.
 */
public final class SecureContent {

    private transient String password;
    private transient String sysPassword;
    private transient String accessKey;
    private transient String secretKey;

    public SecureContent() {
    }

    public SecureContent(String password, String sysPassword, String accessKey, String secretKey) {
        this.password = password;
        this.sysPassword = sysPassword;
        this.accessKey = accessKey;
        this.secretKey = secretKey;
    }

    /**
     * Reads four fixed property keys; getProperty returns null for a missing key, so any getter
     * may return null.
     */
    public static SecureContent newInstance(Properties prop) {
        String password = prop.getProperty("oceanbase.jdbc.password");
        String sysPassword = prop.getProperty("oceanbase.jdbc.sys.password");
        String accessKey = prop.getProperty("cloud.storage.access.key");
        String secretKey = prop.getProperty("cloud.storage.secret.key");
        return new SecureContent(password, sysPassword, accessKey, secretKey);
    }

    public String getPassword() {
        return password;
    }

    public String getSysPassword() {
        return sysPassword;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }
}
