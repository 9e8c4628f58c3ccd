/*
 * Snappy Compressor built on the snappy-java streams. Snappy has no tunable level here, so
 * getCompressLevel reports 0, and the suffix comes from CompressAlgo.SNAPPY.
 */
package com.veldevel.tools.loaddump.compress;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.xerial.snappy.SnappyInputStream;
import org.xerial.snappy.SnappyOutputStream;

public class SnappyCompressor implements Compressor {

    @Override
    public OutputStream compress(OutputStream outputStream) throws IOException {
        // SnappyOutputStream buffers its input, so the returned stream must be flushed or closed
        // before the last block reaches outputStream.
        return new SnappyOutputStream(outputStream);
    }

    @Override
    public InputStream decompress(InputStream inputStream) throws IOException {
        return new SnappyInputStream(inputStream);
    }

    @Override
    public CompressAlgo getCompressAlgo() {
        return CompressAlgo.SNAPPY;
    }

    @Override
    public int getCompressLevel() {
        return 0;
    }

    @Override
    public String getCompressSuffix() {
        return CompressAlgo.SNAPPY.getSuffix();
    }
}
