/*
 * Holds the database, TLS store and cloud-storage credentials as strings. They are filled from
 * decrypted properties by newInstance or set directly through the constructors, and then exposed
 * only through getters.
 */
package com.veldevel.tools.loaddump.security;

import java.util.Properties;

public final class SecureParameters {

    /**
     * All fields are transient, so Java serialization of this object skips every credential.
     */
    private transient String password;

    private transient String sysPassword;

    private transient String trustStorePassword;

    private transient String keyStorePassword;

    /**
     * 云存储信息的 accessKey
     */
    private transient String accessKey;

    /**
     * 云存储信息的 SecretKey
     */
    private transient String secretKey;


    /**
     * Leaves all six values null; SecurityUtils returns this form when no security configuration
     * applies.
     */
    public SecureParameters() {}

    /**
     * The trust store and key store passwords stay null in this form.
     */
    public SecureParameters(String password, String sysPassword,
            String accessKey, String secretKey) {
        this(password, sysPassword, null, null, accessKey, secretKey);
    }

    public SecureParameters(String password, String sysPassword, String trustStorePassword,
            String keyStorePassword, String accessKey, String secretKey) {
        this.password = password;
        this.sysPassword = sysPassword;
        this.trustStorePassword = trustStorePassword;
        this.keyStorePassword = keyStorePassword;
        this.accessKey = accessKey;
        this.secretKey = secretKey;
    }

    /**
     * A missing key yields null for that field rather than an error. The two JDBC password keys,
     * the trust and key store keys, and the cloud access and secret keys map one to one onto the
     * six fields.
     */
    public static SecureParameters newInstance(Properties prop) {
        String password = prop.getProperty("oceanbase.jdbc.password");
        String sysPassword = prop.getProperty("oceanbase.jdbc.sys.password");
        String trustStorePassword = prop.getProperty("oceanbase.jdbc.trustStorePassword");
        String keyStorePassword = prop.getProperty("oceanbase.jdbc.keyStorePassword");
        String accessKey = prop.getProperty("cloud.storage.access.key");
        String secretKey = prop.getProperty("cloud.storage.secret.key");
        return new SecureParameters(password, sysPassword, trustStorePassword, keyStorePassword, accessKey, secretKey);
    }

    public String getPassword() {
        return password;
    }

    public String getSysPassword() {
        return sysPassword;
    }

    public String getTrustStorePassword() {
        return trustStorePassword;
    }

    public String getKeyStorePassword() {
        return keyStorePassword;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }
}
