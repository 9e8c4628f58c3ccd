/*
 * Turns a storage location string into a parsed URI, a StorageType and a Hadoop Configuration,
 * then lazily opens and caches the matching Hadoop FileSystem. The static create factory does all
 * parsing and validation: it reads credentials, endpoints and site files from the URI query
 * (checked by getUriParams), registers a FileSystem class per scheme and adds settings for the
 * detected storage type. withLocalTmpPath and withCompress adjust the result afterwards and return
 * the same object. getFileSystem builds the FileSystem once under fsLock and publishes it through
 * the volatile fs field, and close releases it so a later getFileSystem builds a new one.
 */
package com.veldevel.tools.loaddump.common.model.storage;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.veldevel.tools.loaddump.common.JavaOpts;
import com.veldevel.tools.loaddump.common.enums.StorageType;
import com.veldevel.tools.loaddump.compress.Compressor;
import com.veldevel.tools.loaddump.utils.FileUtils;
import com.veldevel.tools.loaddump.utils.LogUtils;
import com.veldevel.tools.loaddump.utils.StringUtils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.NonNull;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.obs.OBSFileSystem;
import org.apache.hadoop.fs.s3a.S3AFileSystem;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.security.UserGroupInformation;

public class StorageConfig implements Closeable {

    /**
     * 腾讯云 COS 对象存储的 S3 协议端点 pattern
     */
    private static final String COS_ENDPOINT_PATTERN = "cos.{0}.myqcloud.com";
    /**
     * 华为云 OBS 对象存储的端点 pattern
     */
    private static final String OBS_ENDPOINT_PATTERN = "obs.{0}.myhuaweicloud.com";
    /**
     * 阿里云 OSS 对象存储的 S3 协议端点 pattern
     */
    private static final String OSS_ENDPOINT_PATTERN = "oss-{0}.aliyuncs.com";
    /**
     * AWS S3 对象存储的 S3 协议端点 pattern
     */
    private static final String S3_ENDPOINT_GLOBAL_PATTERN = "s3.{0}.amazonaws.com";
    /**
     * Used instead of the global pattern when an AMAZON_S3 region starts with "cn-", giving a host
     * ending in ".amazonaws.com.cn".
     */
    private static final String S3_ENDPOINT_CN_PATTERN = "s3.{0}.amazonaws.com.cn";

    /**
     * Parsed location; create first turns a Windows drive path into a file URI.
     */
    protected URI uri;
    /**
     * Path inside the storage; normally uri.getPath(), but create sets it to File.separator when a
     * bucket or container URI has a blank path.
     */
    protected String path;
    /**
     * Built in create and handed to FileSystem.get by getFileSystem, so later edits through
     * withLocalTmpPath should come before that first call.
     */
    protected Configuration fsConf;
    protected StorageType storageType;

    /**
     * volatile so the unlocked fast-path read in getFileSystem only sees a fully set up
     * FileSystem; null until the first successful getFileSystem and again after close.
     */
    protected volatile FileSystem fs;
    /**
     * Only stored here and returned by getCompressor; nothing in this class reads it.
     */
    protected Compressor compressor;

    /**
     * Guards creating and closing fs so two threads cannot both build a FileSystem at the same
     * time.
     */
    private final Object fsLock = new Object();

    /**
     * Parses the location and builds fsConf; a missing required part or param fails with
     * IllegalArgumentException from the Preconditions checks, and a malformed URI fails in
     * URI.create.
     */
    public static StorageConfig create(@NonNull String uri) {
        StorageConfig config = new StorageConfig();
        // A Windows drive path such as C:\data\dump holds backslashes that URI.create would
        // reject, so it goes through File.toURI instead, giving a file: URI with forward slashes.
        if (uri.matches("^[a-zA-Z]:\\\\.*$")) {
            config.uri = new File(uri).toURI();
        } else {
            config.uri = URI.create(uri);
        }
        // Default path; the bucket and Azure branches below may replace a blank one.
        config.path = config.getUri().getPath();
        config.storageType = StorageType.of(config.uri.getScheme());

        // Query params carry credentials and options; getUriParams rejects a non-blank query that
        // lacks the keys the storage type needs.
        Map<String, String> uriParams = getUriParams(config.uri.getQuery(), config.storageType);
        Configuration fsConf = LocalFileSystemConfig.create();
        // Maps each URI scheme to its FileSystem class; oss, cos and cosn URIs are all served by
        // S3AFileSystem, which is why those types share the fs.s3a. key prefix.
        fsConf.set("fs.hdfs.impl", DistributedFileSystem.class.getName());
        fsConf.set("fs.s3a.impl", S3AFileSystem.class.getName());
        fsConf.set("fs.s3.impl", S3AFileSystem.class.getName());
        fsConf.set("fs.oss.impl", S3AFileSystem.class.getName());
        fsConf.set("fs.cos.impl", S3AFileSystem.class.getName());
        fsConf.set("fs.cosn.impl", S3AFileSystem.class.getName());
        // With the JavaOpts flag set, S3A builds its client through NonChunkedS3ClientFactory
        // rather than its default factory.
        if (JavaOpts.uploadDisableChunkedEncoding) {
            fsConf.set("fs.s3a.s3.client.factory.impl", NonChunkedS3ClientFactory.class.getName());
        }
        fsConf.set("fs.obs.impl", OBSFileSystem.class.getName());
        // Shared object-storage settings written under the type's key prefix; AZURE_WASB skips the
        // access and secret keys because it authenticates with an account key or SAS token set
        // further down.
        if (config.storageType.isObjectStorage()) {
            if (config.storageType != StorageType.AZURE_WASB) {
                fsConf.set(getFsConfKeyPrefix(config.storageType) + "access.key", uriParams.get("access-key"));
                fsConf.set(getFsConfKeyPrefix(config.storageType) + "secret.key", uriParams.get("secret-key"));
            }
            // Upload buffer type, part size and active block count come from JavaOpts, so every
            // object-storage type gets the same values.
            fsConf.set(getFsConfKeyPrefix(config.storageType) + "fast.upload.buffer",
                    JavaOpts.uploadBufferType);
            fsConf.set(getFsConfKeyPrefix(config.storageType) + "multipart.size",
                    JavaOpts.uploadBufferSize);
            fsConf.set(getFsConfKeyPrefix(config.storageType) + "fast.upload.active.blocks",
                    JavaOpts.uploadActiveBlocks);

            // 补充一些通用配置
            String fsConfKeyPrefix = getFsConfKeyPrefix(config.storageType);
            // set overwrites whatever fsConf already holds, while setIfUnset on the request
            // timeout keeps an existing value and only fills in 300000 when none is present.
            fsConf.set(fsConfKeyPrefix + "attempts.maximum", "3");
            fsConf.setIfUnset(fsConfKeyPrefix + "connection.request.timeout", "300000");
            fsConf.set(fsConfKeyPrefix + "connection.establish.timeout", "5000");
            fsConf.set(fsConfKeyPrefix + "connection.maximum", "16384");
        }
        switch (config.storageType) {
            case TENCENT_COS:
            case ALIYUN_OSS:
            case AMAZON_S3:
            case HUAWEI_OBS: {
                // The URI authority is taken as the bucket name, so a location without one fails
                // here before any connection is tried.
                Preconditions.checkArgument(StringUtils.isNotBlank(config.uri.getAuthority()),
                        "Bucket is missing. Check option `-f/--file-path` and try again");
                // A URI naming only the bucket gets File.separator, which is a backslash on
                // Windows and a slash elsewhere.
                if (StringUtils.isBlank(config.uri.getPath())) {
                    // Set root path of bucket.
                    config.path = File.separator;
                }
                // An explicit endpoint param wins; otherwise regionToEndpoint derives it from the
                // region param.
                String endpoint = uriParams.get("endpoint");
                if (StringUtils.isBlank(endpoint)) {
                    endpoint = regionToEndpoint(config.storageType, uriParams.get("region"));
                }
                fsConf.set(getFsConfKeyPrefix(config.storageType) + "endpoint", endpoint);
                break;
            }
            case HADOOP_HDFS: {
                Preconditions.checkArgument(StringUtils.isNotBlank(config.uri.getAuthority()),
                        "Hadoop authority is missing. Check option `-f/--file-path` and try again");
                // Site files are optional; each given path must exist and is layered onto fsConf
                // as an extra resource.
                String coreSiteFile = uriParams.get("core-site-file");
                if (StringUtils.isNotBlank(coreSiteFile)) {
                    Preconditions.checkArgument(new File(coreSiteFile).exists(),
                            "File: \"%s\" is not exists", coreSiteFile);
                    fsConf.addResource(new Path(coreSiteFile));
                }
                String hdfsSiteFile = uriParams.get("hdfs-site-file");
                if (StringUtils.isNotBlank(hdfsSiteFile)) {
                    Preconditions.checkArgument(new File(hdfsSiteFile).exists(),
                            "File: \"%s\" is not exists", hdfsSiteFile);
                    fsConf.addResource(new Path(hdfsSiteFile));
                }
                // A keytab switches Hadoop authentication to kerberos; the actual login waits
                // until UserGroupInformation has been configured below.
                String keytabFile = uriParams.get("keytab-file");
                if (StringUtils.isNotBlank(keytabFile)) {
                    fsConf.set("hadoop.security.authentication", "kerberos");
                }
                String krb5ConfFile = uriParams.get("krb5-conf-file");
                if (StringUtils.isNotBlank(krb5ConfFile)) {
                    Preconditions.checkArgument(new File(krb5ConfFile).exists(),
                            "File: \"%s\" is not exists", krb5ConfFile);
                    // A JVM-wide system property, so it affects every Kerberos user in the
                    // process, not only this config.
                    System.setProperty("java.security.krb5.conf", krb5ConfFile);
                }
                // Must come after the kerberos and krb5 settings above, since UserGroupInformation
                // takes its security mode from fsConf here and the keytab login depends on it;
                // this setting is static and process-wide.
                UserGroupInformation.setConfiguration(fsConf);
                if (StringUtils.isNotBlank(keytabFile)) {
                    Preconditions.checkArgument(new File(keytabFile).exists(),
                            "File: \"%s\" is not exists", keytabFile);
                    try {
                        // Logs in as the principal param with the keytab; any failure is rethrown
                        // as a RuntimeException carrying only the message.
                        UserGroupInformation.loginUserFromKeytab(uriParams.get("principal"), keytabFile);
                    } catch (Exception e) {
                        throw new RuntimeException("Login hadoop user failed. Reason: " + e.getMessage());
                    }
                }
                break;
            }
            case AZURE_WASB: {
                String authority = config.uri.getAuthority();
                String container = config.uri.getUserInfo();
                String host = config.uri.getHost();
                Preconditions.checkArgument(StringUtils.isNotBlank(container),
                        "Azure blob container is missing. Check option `-f/--file-path` and try again");
                Preconditions.checkArgument(StringUtils.isNotBlank(host),
                        "Azure blob account name or endpoint suffix is missing. Check option `-f/--file-path` and try again");
                if (StringUtils.isBlank(config.uri.getPath())) {
                    config.path = File.separator;
                }
                // defaultFS keeps the full authority, container included.
                String defaultFS = config.uri.getScheme() + "://" + authority;
                fsConf.set("fs.defaultFS", defaultFS);
                // AccountKey takes precedence over account-key; with neither, the whole query
                // string is stored as the SAS token for this container and host.
                String accountKey = uriParams.getOrDefault("AccountKey",
                        uriParams.get("account-key"));
                if (StringUtils.isNotBlank(accountKey)) {
                    String accountKeyConfigName = "fs.azure.account.key." + host;
                    fsConf.set(accountKeyConfigName, accountKey);
                } else {
                    String sasToken = config.uri.getQuery();
                    String sasConfigName = "fs.azure.sas." + container + "." + host;
                    fsConf.set(sasConfigName, sasToken);
                }
                break;
            }
            default:
                break;
        }
        // fsConf is attached only once every branch has finished adding to it.
        config.fsConf = fsConf;
        return config;
    }

    /**
     * Returns the URL with credential values hidden: everything after the first ? is rebuilt with
     * access-key and secret-key values replaced by ******, so ...?access-key=AK&region=r1 becomes
     * ...?access-key=******&region=r1. A URL without ? comes back unchanged, and a param that does
     * not split into exactly one key and one value is left out of the output.
     */
    public static String maskSensitiveParams(String url) {
        if (StringUtils.isBlank(url)) {
            return url;
        }
        String[] parts = StringUtils.split(url, "?", 2);
        if (parts.length < 2) {
            // 不包含参数
            return url;
        }
        String[] params = StringUtils.split(parts[1], "&");
        StringBuilder sb = new StringBuilder(128);
        for (int i = 0; i < params.length; i++) {
            String[] kv = StringUtils.split(params[i], "=");
            if (kv.length != 2) {
                continue;
            }
            String key = kv[0], value = kv[1];
            // mask sensitive params
            if ("access-key".equals(key) || "secret-key".equals(key)) {
                value = "******";
            }
            sb.append(key).append("=").append(value);
            // The separator is chosen by index in the input, so it follows every kept param except
            // the input's last one.
            if (i < params.length - 1) {
                sb.append("&");
            }
        }
        return parts[0] + "?" + sb;
    }

    /**
     * 获取 uri 中的 query params
     */
    private static Map<String, String> getUriParams(String queryParams, StorageType storageType) {
        // A blank query skips every check below, so required keys are only enforced when some
        // query is present.
        if (StringUtils.isBlank(queryParams)) {
            return new HashMap<>();
        }
        // Key is the text before =, value the text after it; Collectors.toMap throws
        // IllegalStateException when a key repeats.
        Map<String, String> paramMap = Lists.newArrayList(queryParams.split("&")).stream()
                .collect(Collectors.toMap(
                        e -> StringUtils.substringBefore(e, "="),
                        e -> StringUtils.substringAfter(e, "=")));
        // AZURE_WASB is tested first so it never reaches the access-key checks: a query with sig
        // is a SAS token and must also carry sp, otherwise an account key param is required.
        if (storageType == StorageType.AZURE_WASB) {
            if (paramMap.containsKey("sig")) {
                // 校验 SAS token 是否合法
                Preconditions.checkArgument(paramMap.containsKey("sp"), "Not a valid Azure Blob SAS token");
            } else {
                // 校验是否是合法的 azure blob 连接字符串
                Preconditions.checkArgument(paramMap.containsKey("AccountKey")
                        || paramMap.containsKey("account-key"), "Not a valid Azure Blob connection string");
            }
        } else if (storageType.isObjectStorage()) {
            // Other object-storage types need both keys plus an endpoint, or a region for
            // regionToEndpoint.
            Preconditions.checkArgument(paramMap.containsKey("access-key"), "AccessKey must be specified");
            Preconditions.checkArgument(paramMap.containsKey("secret-key"), "SecretKey must be specified");
            Preconditions.checkArgument(paramMap.containsKey("endpoint")
                    || paramMap.containsKey("region"), "Endpoint or region must be specified");
        }
        return paramMap;
    }

    /**
     * 获取文件系统的 file client 对象
     */
    public FileSystem getFileSystem() {
        // Double-checked locking: the unlocked read serves the common case, and the second check
        // under fsLock stops a thread that waited on the lock from building a second instance.
        if (fs != null) {
            return fs;
        }
        synchronized (fsLock) {
            if (fs != null) {
                return fs;
            }
            try {
                Stopwatch sw = Stopwatch.createStarted();
                // 获取文件系统的 client 对象
                FileSystem newFs = FileSystem.get(this.uri, this.fsConf);
                // 不校验校验和问题
                newFs.setVerifyChecksum(false);
                // 不需要写校验文件
                newFs.setWriteChecksum(false);
                // 当前文件系统为 local 时，不进行 getFileStatus 调用
                if (!isLocalFileSystem()) {
                    LogUtils.info("Trying to establish connection to {}.", this.storageType.getName());
                    Path path = new Path(this.uri);
                    // The probe targets the path itself when it looks like a directory and its
                    // parent otherwise, so a file that is not written yet is checked through its
                    // folder.
                    boolean likeADir = FileUtils.isLikelyDirectory(this.uri.getPath());
                    Path p = likeADir ? path : path.getParent();
                    // 用于校验 keys 是否正确，如果不正确，会抛出异常; a path not there yet (a new dump folder) passes
                    newFs.exists(p);
                    LogUtils.info("Connecting to {}. Elapsed: {} ms",
                            this.storageType.getName(), sw.elapsed(TimeUnit.MILLISECONDS));
                }
                // fs is published only after setup and the probe succeed; if either throws, fs
                // stays null and the next call tries again.
                fs = newFs;
                return fs;
            } catch (IOException e) {
                // IOException is wrapped, so callers get an unchecked failure.
                throw new RuntimeException("Create file system failed.", e);
            }
        }
    }

    @Override
    public void close() throws IOException {
        // Holding fsLock keeps close from interleaving with a getFileSystem that is building a new
        // instance.
        synchronized (fsLock) {
            try {
                if (fs != null) {
                    fs.close();
                }
            } finally {
                // Cleared even when fs.close throws, so the next getFileSystem creates a fresh
                // FileSystem instead of returning a closed one.
                fs = null;
            }
        }
    }

    public Path getResourcePath(Path p) {
        if (this.uri.getScheme() == null) {
            return p;
        }
        return new Path(this.uri.getScheme(), this.uri.getAuthority(), p.toString());
    }

    public boolean isLocalFileSystem() {
        return this.storageType == StorageType.LOCAL_DISK;
    }

    /**
     * Points the temp directory at tmpPath: fs.s3a.buffer.dir for the four bucket types and
     * hadoop.tmp.dir for HADOOP_HDFS, other types unchanged. It only edits fsConf, so call it
     * before getFileSystem hands fsConf to FileSystem.get.
     */
    public StorageConfig withLocalTmpPath(String tmpPath) {
        switch (this.storageType) {
            case TENCENT_COS:
            case ALIYUN_OSS:
            case AMAZON_S3:
            case HUAWEI_OBS:
                this.fsConf.set("fs.s3a.buffer.dir", tmpPath);
                break;
            case HADOOP_HDFS:
                this.fsConf.set("hadoop.tmp.dir", tmpPath);
                break;
            default:
                break;
        }
        return this;
    }

    /**
     * Stores the compressor for later getCompressor calls and returns this for chaining.
     */
    public StorageConfig withCompress(Compressor compressor) {
        this.compressor = compressor;
        return this;
    }

    /**
     * Fills the region into the type's endpoint pattern, e.g. AMAZON_S3 with cn-north-1 gives
     * s3.cn-north-1.amazonaws.com.cn and with us-east-1 gives s3.us-east-1.amazonaws.com; only the
     * four bucket types are accepted.
     */
    private static String regionToEndpoint(StorageType storageType, String region) {
        switch (storageType) {
            case TENCENT_COS: return MessageFormat.format(COS_ENDPOINT_PATTERN, region);
            case ALIYUN_OSS:  return MessageFormat.format(OSS_ENDPOINT_PATTERN, region);
            case AMAZON_S3:
                if (region.startsWith("cn-")) {
                    return MessageFormat.format(S3_ENDPOINT_CN_PATTERN, region);
                }
                return MessageFormat.format(S3_ENDPOINT_GLOBAL_PATTERN, region);
            case HUAWEI_OBS:  return MessageFormat.format(OBS_ENDPOINT_PATTERN, region);
            default:
                throw new IllegalArgumentException("regionToEndpoint is not applicable for storageType " + storageType);
        }
    }

    /**
     * TENCENT_COS, ALIYUN_OSS and AMAZON_S3 all run on S3AFileSystem and so share fs.s3a.; any
     * type without a case here throws.
     */
    private static String getFsConfKeyPrefix(StorageType type) {
        switch (type) {
            case TENCENT_COS:
            case ALIYUN_OSS:
            case AMAZON_S3: return "fs.s3a.";
            case HUAWEI_OBS: return "fs.obs.";
            case AZURE_WASB: return "fs.azure.";
            default: throw new IllegalStateException("You should not get key prefix for " +
                        "non-object-storage type, instead, use full key.");
        }
    }

    public URI getUri() {
        return uri;
    }

    /**
     * May differ from getUri().getPath(), because create replaces a blank bucket or container path
     * with File.separator.
     */
    public String getPath() {
        return path;
    }

    public Configuration getFsConf() {
        return fsConf;
    }

    public StorageType getStorageType() {
        return storageType;
    }

    public Compressor getCompressor() {
        return compressor;
    }
}
