package com.veldevel.tools.migrator.common.util;

import java.io.File;
import java.net.URISyntaxException;

/**
 * Where the running code was loaded from.
 */
public class JarToolUtil {

    /**
     * The directory holding the jar these classes run from; when they run from a class directory,
     * that directory.
     */
    public static String getJarDir() throws URISyntaxException {
        // The location goes through toURI first, so escaped characters in the path, such as %20
        // for a space, are decoded.
        File location = new File(JarToolUtil.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        return location.isDirectory() ? location.getPath() : location.getParent();
    }
}
