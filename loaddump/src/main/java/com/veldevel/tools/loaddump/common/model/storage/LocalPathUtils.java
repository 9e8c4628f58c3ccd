/*
 * Converts a path string into a java.io.File when it has no scheme, a "file" scheme or a "local"
 * scheme, and throws IllegalArgumentException for any other scheme. A "local" URI is rewritten to
 * "file" with the same authority and path before conversion.
 */
package com.veldevel.tools.loaddump.common.model.storage;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.hadoop.fs.Path;

/**
 * Shared conversion for both Hadoop-style {@code local://} and JDK-style {@code file://} paths.
 */
public final class LocalPathUtils {

    private static final String FILE_SCHEME = "file";
    private static final String LOCAL_SCHEME = "local";

    private LocalPathUtils() {
    }

    public static File toFile(String path) {
        Path hadoopPath = new Path(path);
        URI uri = hadoopPath.toUri();
        String scheme = uri.getScheme();
        if (scheme == null) {
            // Schemeless strings go straight to File untouched, e.g. "/tmp/data.csv".
            return new File(path);
        }
        if (LOCAL_SCHEME.equalsIgnoreCase(scheme)) {
            uri = toFileUri(uri);
        } else if (!FILE_SCHEME.equalsIgnoreCase(scheme)) {
            throw new IllegalArgumentException("Not a supported local path: " + path);
        }
        if (uri.getAuthority() != null && !uri.getAuthority().isEmpty()) {
            return new File(File.separator + File.separator + uri.getAuthority() + uri.getPath());
        }
        return new File(uri);
    }

    private static URI toFileUri(URI uri) {
        try {
            // Only the authority and path are carried over, so any query or fragment is dropped.
            return new URI(FILE_SCHEME, uri.getAuthority(), uri.getPath(), null, null);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Invalid local path URI: " + uri, e);
        }
    }
}
