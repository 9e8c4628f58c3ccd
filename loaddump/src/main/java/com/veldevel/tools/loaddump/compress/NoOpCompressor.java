/*
 * Pass-through Compressor for NONE: both wrap methods return the very stream they are given, so
 * closing the result closes the caller's stream.
 */
package com.veldevel.tools.loaddump.compress;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class NoOpCompressor implements Compressor {

    @Override
    public OutputStream compress(OutputStream outputStream) throws IOException {
        return outputStream;
    }

    @Override
    public InputStream decompress(InputStream inputStream) throws IOException {
        return inputStream;
    }

    @Override
    public CompressAlgo getCompressAlgo() {
        return CompressAlgo.NONE;
    }

    @Override
    public int getCompressLevel() {
        // Reports level 0 and an empty suffix, matching NONE's empty suffix.
        return 0;
    }

    @Override
    public String getCompressSuffix() {
        return "";
    }
}
