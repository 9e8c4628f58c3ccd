package com.veldevel.tools.loaddump.parser.record.pos;

import com.google.common.base.Preconditions;
import com.veldevel.tools.loaddump.common.model.Record;
import com.veldevel.tools.loaddump.parser.record.AbstractRowOrientedParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;

/**
 * Reads fixed-width records. Each record is one block of `length` bytes, and each Offset cuts one
 * column out of it, decoded with charset.
 */
public class PosRecordParser extends AbstractRowOrientedParser {

    private static final int ZERO_BYTE_LENGTH = 0;

    private final String charset;
    private final int length;
    private final List<Offset> offsets;
    private final InputStream stream;

    private PosRecordParser(InputStream stream, String charset, List<Offset> offsets, String columnSplitter,
            boolean trailDelimiter) {
        this.stream = stream;
        this.charset = charset;
        // A column without a position (a sequence or a constant) has a null offset and reads no
        // bytes; a filler's bytes are read past. Either way it gives no value, since the control
        // file's mapping leaves such columns out.
        this.offsets = offsets.stream().filter(e -> e != null && !e.isFiller()).collect(Collectors.toList());
        // The record spans up to the largest end of any offset, fillers included, plus one byte
        // for the line separator. For example, a largest end of 20 gives 21 bytes, and a one-byte
        // splitter with trailDelimiter gives 22.
        int len = offsets.stream().filter(Objects::nonNull).mapToInt(Offset::getEndIndex).max().orElse(0) + 1;
        if (trailDelimiter) {
            // The splitter is counted only when trailDelimiter is set; a null splitter adds
            // nothing.
            len += columnSplitter == null ? ZERO_BYTE_LENGTH : columnSplitter.getBytes().length;
        }
        this.length = len;
    }

    public static PosRecordParser parse(File file, String charset, List<Offset> offsets, String columnSplitter,
            boolean trailDelimiter) throws IOException {
        Preconditions.checkArgument(file != null, "Input file is null");
        Preconditions.checkArgument(charset != null, "Input charset is null");
        // isNotEmpty also rejects an empty list, which the constructor needs for offsets.get(size
        // - 1).
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(offsets), "Input offsets is null");

        // The stream opened here belongs to the parser and is closed by close().
        return new PosRecordParser(Files.newInputStream(file.toPath()), charset, offsets, columnSplitter,
                trailDelimiter);
    }

    public static PosRecordParser parse(InputStream stream, String charset, List<Offset> offsets, String columnSplitter,
            boolean trailDelimiter) throws IOException {
        Preconditions.checkArgument(stream != null, "Input stream is null");
        Preconditions.checkArgument(charset != null, "Input charset is null");
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(offsets), "Input offsets is null");

        return new PosRecordParser(stream, charset, offsets, columnSplitter, trailDelimiter);
    }

    public static PosRecordParser parse(Path path, String charset, List<Offset> offsets, String columnSplitter,
            boolean trailDelimiter) throws IOException {
        Preconditions.checkArgument(path != null, "Input path is null");
        Preconditions.checkArgument(charset != null, "Input charset is null");
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(offsets), "Input offsets is null");

        return parse(Files.newInputStream(path), charset, offsets, columnSplitter, trailDelimiter);
    }

    public static PosRecordParser parse(URL url, String charset, List<Offset> offsets, String columnSplitter,
            boolean trailDelimiter) throws IOException {
        Preconditions.checkArgument(url != null, "Input url is null");
        Preconditions.checkArgument(charset != null, "Input charset is null");
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(offsets), "Input offsets is null");

        return new PosRecordParser(url.openStream(), charset, offsets, columnSplitter, trailDelimiter);
    }

    @Override
    public Record nextRecord() throws IOException {
        // A fresh buffer is needed per record because a short read replaces src.
        byte[] src = new byte[this.length];
        try {
            // Reads until the record is full or the stream ends, since one read call may return
            // fewer bytes mid-stream. Nothing read means the end of the stream: null.
            int available = IOUtils.read(this.stream, src);
            if (available == 0) {
                return null;
            }
            // A short read trims the buffer so the error record below carries only bytes actually
            // read. An offset past the trimmed end then throws in arraycopy.
            if (available < this.length) {
                byte[] dest = new byte[available];
                System.arraycopy(src, 0, dest, 0, available);
                src = dest;
            }
            int size = this.offsets.size();
            List<String> values = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                Offset offset = this.offsets.get(i);
                byte[] dest = new byte[offset.getLength()];
                // beginIndex is 1-based, hence the -1.
                System.arraycopy(src, offset.getBeginIndex() - 1, dest, 0, dest.length);
                values.add(new String(dest, this.charset));
            }
            return new Record(values, 1L);
        } catch (Exception e) {
            // Any failure becomes an error Record holding the raw bytes and the exception message
            // rather than propagating, so parsing can continue with the next block.
            return new Record(new String(src, this.charset), new ArrayList<>(), e.getMessage());
        }
    }

    @Override
    public void close() throws Exception {
        if (this.stream != null) {
            this.stream.close();
            // closed is set only when a stream exists.
            this.closed = true;
        }
        super.close();
    }

    /**
     * Getter method property <tt>charset</tt>
     * 
     * @return property value of charset
     */
    public String getCharset() {
        return charset;
    }

    /**
     * Getter method property <tt>length</tt>
     * 
     * @return property value of length
     */
    public int getLength() {
        return length;
    }

    /**
     * Getter method property <tt>offsets</tt>
     * 
     * @return property value of offsets
     */
    public List<Offset> getOffsets() {
        return offsets;
    }

    /**
     * Getter method property <tt>stream</tt>
     * 
     * @return property value of stream
     */
    public InputStream getStream() {
        return stream;
    }

}
