/*
 * Zstandard Compressor using the zstd-jni NoFinalizer streams, which free their native resources
 * on close rather than through a finalizer. The level defaults to 3 when none is given.
 */
package com.veldevel.tools.loaddump.compress;

import com.github.luben.zstd.ZstdInputStreamNoFinalizer;
import com.github.luben.zstd.ZstdOutputStreamNoFinalizer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ZstdCompressor implements Compressor {

    private int level = 3;

    public ZstdCompressor() {
    }

    public ZstdCompressor(int level) {
        this.level = level;
    }

    @Override
    public OutputStream compress(OutputStream outputStream) throws IOException {
        // Frame checksums are turned off. Because flush does not close the current frame, repeated
        // flushes push out buffered bytes without splitting the output into many small frames.
        return new ZstdOutputStreamNoFinalizer(outputStream)
                .setLevel(level)
                .setChecksum(false)
                .setCloseFrameOnFlush(false);
    }

    @Override
    public InputStream decompress(InputStream inputStream) throws IOException {
        return new ZstdInputStreamNoFinalizer(inputStream);
    }

    @Override
    public CompressAlgo getCompressAlgo() {
        return CompressAlgo.ZSTD;
    }

    @Override
    public int getCompressLevel() {
        return level;
    }

    @Override
    public String getCompressSuffix() {
        return CompressAlgo.ZSTD.getSuffix();
    }
}
