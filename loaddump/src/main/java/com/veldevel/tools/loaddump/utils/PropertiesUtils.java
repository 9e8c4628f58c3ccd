/*
 * Parses Java properties from a string or a stream, adding both helpers to the inherited druid
 * PropertiesUtils.
 */
package com.veldevel.tools.loaddump.utils;

import java.io.InputStream;
import java.io.StringReader;
import java.util.Properties;

public final class PropertiesUtils extends com.alibaba.druid.pool.ha.PropertiesUtils {

    private PropertiesUtils() {}

    public static Properties loadPropertiesFromString(String content) throws Exception {
        Properties properties = new Properties();
        // Loading through a Reader keeps any Unicode in the string as it is, unlike the stream
        // form.
        try (StringReader reader = new StringReader(content)) {
            properties.load(reader);
        }
        return properties;
    }

    public static Properties loadPropertiesFromStream(InputStream stream) throws Exception {
        Properties properties = new Properties();
        // The stream is read as ISO-8859-1 and left open, so the caller closes it.
        properties.load(stream);
        return properties;
    }

}
