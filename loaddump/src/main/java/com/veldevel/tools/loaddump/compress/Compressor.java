/*
 * Contract for a codec that wraps a given stream in a compressing or decompressing one and reports
 * its algorithm, level and suffix.
 */
package com.veldevel.tools.loaddump.compress;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface Compressor {

    OutputStream compress(OutputStream outputStream) throws IOException;

    InputStream decompress(InputStream inputStream) throws IOException;

    CompressAlgo getCompressAlgo();

    int getCompressLevel();

    String getCompressSuffix();
}
