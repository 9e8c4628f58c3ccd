/*
 * Gzip implementation of Compressor built on the JDK gzip streams, reporting the GZIP algorithm,
 * its suffix and a level of -1.
 */
package com.veldevel.tools.loaddump.compress;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GzipCompressor implements Compressor {

    @Override
    public OutputStream compress(OutputStream outputStream) throws IOException {
        // The gzip trailer is only written when the returned stream is finished or closed.
        return new GZIPOutputStream(outputStream);
    }

    @Override
    public InputStream decompress(InputStream inputStream) throws IOException {
        // GZIPInputStream reads the header at construction, so input that is not gzip fails here
        // with an IOException.
        return new GZIPInputStream(inputStream);
    }

    @Override
    public CompressAlgo getCompressAlgo() {
        return CompressAlgo.GZIP;
    }

    @Override
    public int getCompressLevel() {
        // The factory drops the requested level; GZIPOutputStream uses the default.
        return -1;
    }

    @Override
    public String getCompressSuffix() {
        return CompressAlgo.GZIP.getSuffix();
    }
}
