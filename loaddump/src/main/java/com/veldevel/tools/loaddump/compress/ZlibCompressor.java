/*
 * Zlib-format Compressor built on java.util.zip. The level defaults to
 * Deflater.DEFAULT_COMPRESSION (-1) and is used only when compressing.
 */
package com.veldevel.tools.loaddump.compress;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class ZlibCompressor implements Compressor {

    private int level = Deflater.DEFAULT_COMPRESSION;

    public ZlibCompressor() {
    }

    public ZlibCompressor(int level) {
        this.level = level;

    }

    @Override
    public OutputStream compress(OutputStream outputStream) throws IOException {
        // A fresh Deflater is made for each stream. Deflater accepts -1 through 9 and throws
        // IllegalArgumentException for any other level, the same range CompressAlgo.ZLIB declares.
        return new DeflaterOutputStream(outputStream, new Deflater(level));
    }

    @Override
    public InputStream decompress(InputStream inputStream) throws IOException {
        // Inflater takes no level, because decompression reads the format from the zlib stream
        // itself.
        return new InflaterInputStream(inputStream, new Inflater());
    }

    @Override
    public CompressAlgo getCompressAlgo() {
        return CompressAlgo.ZLIB;
    }

    @Override
    public int getCompressLevel() {
        return level;
    }

    @Override
    public String getCompressSuffix() {
        return CompressAlgo.ZLIB.getSuffix();
    }
}
