/*
 * Gives stream access to one S3 object, identified by bucket and key, for reading dump data. Each
 * instance builds its own AmazonS3 client at construction and releases it only in close().
 */
package com.veldevel.tools.loaddump.resource.remote.s3;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.veldevel.tools.loaddump.common.model.storage.remote.cloud.S3StorageConfig;
import com.veldevel.tools.loaddump.factory.ObjectStorageClientFactory;
import com.veldevel.tools.loaddump.resource.AbstractResource;
import com.veldevel.tools.loaddump.utils.FileUtils;

import java.io.InputStream;
import java.util.Locale;

import org.apache.commons.io.input.BOMInputStream;

public class S3Resource extends AbstractResource {
    private static final long serialVersionUID = -8163481446784226142L;
    /**
     * Transient, so the client is not serialized with the resource.
     */
    private final transient AmazonS3 client;
    private final String objectKey;
    private final S3StorageConfig config;

    public S3Resource(S3StorageConfig config, String objectType, String objectName,
            String objectKey, long totalSize) {
        super(objectType, objectName, totalSize);
        this.config = config;
        this.objectKey = objectKey;
        client = ObjectStorageClientFactory.createS3Client(config);
    }

    @Override
    public String getResourcePath() {
        return FileUtils.toPath(config.getBucket(), objectKey);
    }

    /**
     * Reads the whole object. For encodings whose lowercase name starts with "utf", e.g. "UTF-8"
     * or "utf-16", the stream is wrapped in a BOMInputStream, which by default drops a leading
     * UTF-8 byte order mark. Other encodings get the raw stream.
     */
    @Override
    public InputStream openInputStream(String fileEncoding) throws Exception {
        InputStream is = client.getObject(config.getBucket(), objectKey).getObjectContent();
        if (fileEncoding != null && fileEncoding.toLowerCase(Locale.ENGLISH).startsWith("utf")) {
            return new BOMInputStream(is);
        }
        return is;
    }

    @Override
    public InputStream openBoundedInputStream(String fileEncoding, long start, long end) throws Exception {
        GetObjectRequest request = new GetObjectRequest(config.getBucket(), objectKey);
        // S3 byte ranges include both ends, so start 0 and end 99 return 100 bytes.
        request.setRange(start, end);
        InputStream is = client.getObject(request).getObjectContent();
        if (fileEncoding != null && fileEncoding.toLowerCase(Locale.ENGLISH).startsWith("utf")) {
            return new BOMInputStream(is);
        }
        return is;
    }

    @Override
    public void close() throws Exception {
        super.close();
        if (client != null) {
            client.shutdown();
        }
    }

}
