/*
 * Represents one object in an OSS bucket as a resource that can be read whole or as a byte range.
 * Each instance creates its own OSS client in the constructor and shuts it down in close, after
 * the parent's close runs. The client field is transient, so it is not serialized with the
 * resource.
 */
package com.veldevel.tools.loaddump.resource.remote.oss;

import com.aliyun.oss.OSS;
import com.aliyun.oss.model.GetObjectRequest;
import com.aliyun.oss.model.OSSObject;
import com.veldevel.tools.loaddump.common.model.storage.remote.cloud.OssStorageConfig;
import com.veldevel.tools.loaddump.factory.ObjectStorageClientFactory;
import com.veldevel.tools.loaddump.resource.AbstractResource;
import com.veldevel.tools.loaddump.utils.FileUtils;

import java.io.InputStream;
import java.util.Locale;

import org.apache.commons.io.input.BOMInputStream;

public class OssResource extends AbstractResource {

    private static final long serialVersionUID = 3076006476443603491L;
    private transient OSS oss;
    private String objectKey;
    private OssStorageConfig config;

    public OssResource(OssStorageConfig config, String objectType, String objectName, String objectKey, long totalSize) {
        super(objectType, objectName, totalSize);
        this.config = config;
        this.objectKey = objectKey;
        oss = ObjectStorageClientFactory.createOssClient(config);
    }

    @Override
    public String getResourcePath() {
        return FileUtils.toPath(config.getBucket(), objectKey);
    }

    @Override
    public InputStream openInputStream(String fileEncoding) throws Exception {
        OSSObject object = oss.getObject(config.getBucket(), objectKey);
        InputStream is = object == null ? null : object.getObjectContent();
        // Any encoding that starts with "utf" in any case, e.g. "UTF-8", wraps the stream in
        // BOMInputStream, which by default drops a leading UTF-8 byte order mark; Locale.ENGLISH
        // keeps the lowercasing independent of the default locale.
        if (fileEncoding != null && fileEncoding.toLowerCase(Locale.ENGLISH).startsWith("utf")) {
            return is == null ? null : new BOMInputStream(is);
        } else {
            return is;
        }
    }

    @Override
    public InputStream openBoundedInputStream(String fileEncoding, long start, long end) throws Exception {
        GetObjectRequest request = new GetObjectRequest(config.getBucket(), objectKey);
        // The range follows HTTP Range semantics with both ends inclusive, so start 0 and end 99
        // request 100 bytes.
        request.setRange(start, end);
        OSSObject object = oss.getObject(request);
        InputStream is = object == null ? null : object.getObjectContent();
        // A byte order mark is stripped only if the returned range itself begins with one.
        if (fileEncoding != null && fileEncoding.toLowerCase(Locale.ENGLISH).startsWith("utf")) {
            return is == null ? null : new BOMInputStream(is);
        } else {
            return is;
        }
    }

    @Override
    public void close() throws Exception {
        super.close();
        if (oss != null) {
            oss.shutdown();
        }
    }

    public OssResource() {
    }

}
