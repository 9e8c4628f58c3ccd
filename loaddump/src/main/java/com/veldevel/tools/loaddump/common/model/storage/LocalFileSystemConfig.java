/*
 * Returns copies of a Hadoop Configuration in which the "file" and "local" scheme implementations
 * are fixed. Windows-specific classes are chosen when the os.name property starts with "windows".
 * Public entry points detect the OS themselves, while the package-private overloads take the
 * Windows flag as an argument. Every entry point works on a new Configuration and leaves the
 * caller's unchanged. The raw path is used for local Parquet URIs and by createRawLocal, and it
 * sets a raw implementation only for the scheme actually addressed.
 */
package com.veldevel.tools.loaddump.common.model.storage;

import com.google.common.base.Preconditions;

import java.net.URI;
import java.util.Locale;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocalFileSystem;
import org.apache.hadoop.fs.RawLocalFileSystem;
import org.apache.hadoop.util.WindowsJavaIoDiskValidator;

/**
 * Builds Hadoop {@link Configuration} instances with the local file system implementations set.
 */
public final class LocalFileSystemConfig {

    /**
     * Hadoop property names that map a URI scheme to its FileSystem class and control whether
     * FileSystem caches instances for that scheme.
     */
    public static final String FS_FILE_IMPL = "fs.file.impl";
    public static final String FS_FILE_IMPL_DISABLE_CACHE = "fs.file.impl.disable.cache";
    public static final String FS_LOCAL_IMPL = "fs.local.impl";
    public static final String FS_LOCAL_IMPL_DISABLE_CACHE = "fs.local.impl.disable.cache";

    private static final String FILE_SCHEME = "file";
    private static final String LOCAL_SCHEME = "local";
    private static final URI FILE_URI = URI.create("file:///");

    private LocalFileSystemConfig() {
    }

    public static Configuration create() {
        return create(new Configuration());
    }

    public static Configuration create(Configuration conf) {
        return configureCommon(cloneConfiguration(conf), isWindows());
    }

    public static Configuration createForParquet(Configuration conf, URI uri) {
        Configuration result = cloneConfiguration(conf);
        // file: and local: URIs get the raw implementation, and so do null or schemeless URIs when
        // the default file system is local. An s3a URI, for example, gets the common setup
        // instead.
        return isLocalUri(uri, result) ? configureRaw(result, uri, isWindows())
                : configureCommon(result, isWindows());
    }

    public static Configuration createRawLocal() {
        // Passing null makes cloneConfiguration start from a fresh Configuration.
        return createRawLocal(null, isWindows());
    }

    static Configuration create(Configuration conf, boolean windows) {
        return configureCommon(cloneConfiguration(conf), windows);
    }

    static Configuration createForParquet(Configuration conf, URI uri, boolean windows) {
        Configuration result = cloneConfiguration(conf);
        return isLocalUri(uri, result) ? configureRaw(result, uri, windows)
                : configureCommon(result, windows);
    }

    static Configuration createRawLocal(Configuration conf, boolean windows) {
        Configuration result = cloneConfiguration(conf);
        FileSystem.setDefaultUri(result, FILE_URI);
        return configureRaw(result, FILE_URI, windows);
    }

    private static Configuration configureCommon(Configuration conf, boolean windows) {
        if (windows) {
            WindowsJavaIoDiskValidator.install();
            conf.set(FS_FILE_IMPL, WindowsLocalFileSystem.class.getName());
            // With caching disabled, FileSystem.get builds a new instance of the configured class
            // instead of handing back a cached one.
            conf.setBoolean(FS_FILE_IMPL_DISABLE_CACHE, true);
        } else {
            conf.set(FS_FILE_IMPL, LocalFileSystem.class.getName());
        }
        // On every OS, the "local" scheme uses the Windows implementation with caching off.
        conf.set(FS_LOCAL_IMPL, WindowsLocalFileSystem.class.getName());
        conf.setBoolean(FS_LOCAL_IMPL_DISABLE_CACHE, true);
        return conf;
    }

    private static Configuration configureRaw(Configuration conf, URI uri, boolean windows) {
        // Guards the package-private callers. createRawLocal sets a file default URI first, and
        // createForParquet only reaches here for local schemes.
        Preconditions.checkArgument(isLocalUri(uri, conf),
                "Raw local file system cannot be used for remote URI: %s", uri);
        String scheme = effectiveScheme(uri, conf);
        // RawLocalFileSystem is chosen only for a non-Windows run on the "file" scheme. Any
        // Windows run, or the "local" scheme, gets WindowsRawLocalFileSystem, e.g. windows=false
        // with scheme "local".
        Class<? extends FileSystem> implementation = !windows && !LOCAL_SCHEME.equalsIgnoreCase(scheme)
                ? RawLocalFileSystem.class : WindowsRawLocalFileSystem.class;
        // Only the properties for the addressed scheme change, and the other scheme keeps whatever
        // the cloned configuration held.
        if (LOCAL_SCHEME.equalsIgnoreCase(scheme)) {
            conf.set(FS_LOCAL_IMPL, implementation.getName());
            conf.setBoolean(FS_LOCAL_IMPL_DISABLE_CACHE, true);
        } else {
            conf.set(FS_FILE_IMPL, implementation.getName());
            conf.setBoolean(FS_FILE_IMPL_DISABLE_CACHE, true);
        }
        return conf;
    }

    private static Configuration cloneConfiguration(Configuration conf) {
        return conf == null ? new Configuration() : new Configuration(conf);
    }

    private static boolean isLocalUri(URI uri, Configuration conf) {
        String scheme = effectiveScheme(uri, conf);
        return FILE_SCHEME.equalsIgnoreCase(scheme) || LOCAL_SCHEME.equalsIgnoreCase(scheme);
    }

    private static String effectiveScheme(URI uri, Configuration conf) {
        // A schemeless URI such as "/tmp/x" takes its scheme from the configuration's default file
        // system.
        if (uri != null && uri.getScheme() != null) {
            return uri.getScheme();
        }
        return FileSystem.getDefaultUri(conf).getScheme();
    }

    private static boolean isWindows() {
        // A missing os.name reads as empty and so counts as non-Windows. Locale.ROOT keeps
        // lowercasing independent of the default locale.
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
    }
}
