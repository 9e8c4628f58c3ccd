/*
 * Loads secret properties from a decryption setup named by the decrypt.configurationFile system
 * property. With no property or an empty properties file, it returns an empty SecureContent.
 * Otherwise it reads secure.filePath and decrypts it, either with a class named by
 * decrypt.className and loaded by reflection, or with OpenSslDecryptor using privateKey.filePath.
 * The decrypted plain text is then parsed as properties.
 */
package com.veldevel.tools.loaddump.decrypt;

import com.alibaba.druid.pool.ha.PropertiesUtils;
import com.google.common.base.Preconditions;
import com.veldevel.tools.loaddump.utils.FileUtils;
import com.veldevel.tools.loaddump.utils.LogUtils;
import com.veldevel.tools.loaddump.utils.StringUtils;

import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import lombok.NonNull;

/**
 * desensitize password
 */
public class DecryptTools {

    /**
     * <pre>
     *     Decryption method, if the user specifies the property "-Ddecrypt.configurationFile" to indicate the
     *     decryption configuration file, an attempt is made to decrypt, otherwise plaintext is used for
     *     decryption of sensitive data
     * </pre>
     */
    @NonNull
    public static SecureContent decrypt() throws Exception {
        String path = System.getProperty("decrypt.configurationFile");
        if (StringUtils.isBlank(path)) {
            return new SecureContent();
        }
        if (path.startsWith("file://")) {
            path = path.substring("file://".length());
        }
        Properties props = PropertiesUtils.loadProperties(path);
        // An empty properties file also yields an empty SecureContent rather than an error.
        if (props.size() == 0) {
            return new SecureContent();
        }
        String className = props.getProperty("decrypt.className");
        if (StringUtils.isBlank(className)) {
            return decryptByOpenSsl(props);
        } else {
            // The named class needs a public no-arg constructor and a public decrypt(String)
            // method that returns a String. If not, reflection or the cast below throws.
            Class<?> decryptClass = Class.forName(className);
            Method decryptMethod = decryptClass.getMethod("decrypt", String.class);
            String securePath = props.getProperty("secure.filePath");
            Preconditions.checkArgument(StringUtils.isNotBlank(securePath),
                    "The property \"secure.filePath\" may not be specified");

            Object obj = decryptClass.newInstance();

            // The whole secure file is read into memory and decoded as UTF-8 before it is handed
            // to the decrypt method.
            String encryptedStr = new String(
                    FileUtils.readFileToByteArray(new File(securePath)),
                    StandardCharsets.UTF_8);
            String decryptedStr = (String) decryptMethod.invoke(obj, encryptedStr);

            Properties secure = new Properties();
            // The decrypted text is parsed in the standard properties format, one key=value entry
            // per line.
            try (StringReader decryptedSr = new StringReader(decryptedStr)) {
                secure.load(decryptedSr);
            }

            return SecureContent.newInstance(secure);
        }
    }

    @NonNull
    private static SecureContent decryptByOpenSsl(Properties props) throws Exception {
        try {
            String secureFilePath = props.getProperty("secure.filePath");
            Preconditions.checkArgument(StringUtils.isNotBlank(secureFilePath),
                    "The property \"secure.filePath\" should be set.");
            String privateKeyPath = props.getProperty("privateKey.filePath");
            Preconditions.checkArgument(StringUtils.isNotBlank(privateKeyPath),
                    "The property \"privateKey.filePath\" should be set.");

            String secureRaw = OpenSslDecryptor.decrypt(secureFilePath, privateKeyPath);
            Properties secure = new Properties();
            secure.load(new StringReader(secureRaw));
            return SecureContent.newInstance(secure);
        } catch (Exception e) {
            LogUtils.error("Decrypt secure file failed. Reason: {}.\n"
                    + "-\tNote: It may caused by incorrect config in \"decrypt.properties\". "
                    + "To resolve this, you may reset the \"decrypt.properties\" "
                    + "as the official document guided.", e.getMessage());
            throw e;
        }
    }

}
