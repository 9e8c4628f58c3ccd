/*
 * Represents a local file as a resource read through a random-access file limited to a byte range.
 * openInputStream reads the whole file as the range from 0 to totalSize. openBoundedInputStream
 * seeks to the start offset and wraps the file in a bounded stream, adding byte-order-mark
 * skipping for encodings whose names start with "utf".
 */
package com.veldevel.tools.loaddump.resource.local;

import com.veldevel.tools.loaddump.io.BoundedRandomInputStream;
import com.veldevel.tools.loaddump.resource.AbstractResource;

import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Locale;

import org.apache.commons.io.input.BOMInputStream;

/**
 * @description: local resource defined.
 */
public class LocalResource extends AbstractResource {
    private static final long serialVersionUID = 3774352250169708356L;
    private String path;

    public LocalResource(String objectType, String objectName, String path, long totalSize) {
        super(objectType, objectName, totalSize);
        this.path = path;
    }

    /**
     * Leaves path null and totalSize 0.
     */
    public LocalResource() {}

    @Override
    public String getResourcePath() {
        return path;
    }

    @Override
    public InputStream openInputStream(String fileEncoding) throws Exception {
        return openBoundedInputStream(fileEncoding, 0, totalSize);
    }

    @Override
    public InputStream openBoundedInputStream(String fileEncoding, long rangeFrom, long rangeTo) throws Exception {
        RandomAccessFile raf = new RandomAccessFile(getResourcePath(), "r");
        // Seeking first makes the bounded stream begin at rangeFrom rather than at the file start.
        raf.seek(rangeFrom);
        BoundedRandomInputStream is = new BoundedRandomInputStream(raf, rangeTo);
        // Propagating close means closing the bounded stream also closes the file handle.
        is.setPropagateClose(true);
        // The test ignores case, so "UTF-8" and "utf-16" both match; the commons-io wrapper built
        // this way strips a leading UTF-8 byte order mark.
        if (fileEncoding != null && fileEncoding.toLowerCase(Locale.ENGLISH).startsWith("utf")) {
            return new BOMInputStream(is);
        }
        return is;
    }

}
