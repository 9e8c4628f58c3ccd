/*
 * Extends the byte-copying merger so that each target holds exactly one CSV header. The leading
 * header bytes of every source are skipped, and the header is written once at the start of each
 * target, with path2HeaderWritten recording which targets already have it.
 */
package com.veldevel.tools.loaddump.dumper.merge;

import com.veldevel.tools.loaddump.dumper.writer.AbstractRollingFileWriterV2;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import lombok.NonNull;

import org.apache.commons.io.IOUtils;

public class CsvFileMerger extends FlatFileMerger {

    private String csvHeader;
    private final String fileEncoding;
    // 防止每次合并之后都写一遍头
    private final Map<String, Boolean> path2HeaderWritten = new HashMap<>();

    public CsvFileMerger(String fileEncoding, Long blockSizeBytes, Long blockRow) {
        super(blockSizeBytes, blockRow);
        this.fileEncoding = fileEncoding;
    }

    @Override
    public void merge(@NonNull Supplier<String> toPathSupplier,
            @NonNull List<AbstractRollingFileWriterV2.FileMetaInfo> fromFilePaths) throws IOException {
        // Each entry overwrites the field, so the header of the last source in the list is skipped
        // in, and written for, every source of this call; a null header turns off both.
        fromFilePaths.forEach(fileMetaInfo -> csvHeader = fileMetaInfo.getCsvHeader());
        super.merge(toPathSupplier, fromFilePaths);
    }

    @Override
    protected void doWrite(String fromPath, String toPath, DataBlock<FileChannel> dataBlock) throws IOException {
        /*
         * 如果 header 存在则需要跳过之前的，不然会重复两遍
         */
        if (csvHeader != null) {
            FileChannel channel = dataBlock.getData();
            byte[] data = csvHeader.getBytes(fileEncoding);
            // Moves the source channel past the header's encoded length, so the copy that follows
            // starts at the first data row.
            channel.position(channel.position() + data.length);
            writeCsvHeader(toPath);
        }
        super.doWrite(fromPath, toPath, dataBlock);
    }

    @Override
    protected void doOnRollOver(String fromPath, String toPath) throws Exception {
        super.doOnRollOver(fromPath, toPath);
        // The new stream is at offset 0, so the header goes in first and outputPos moves past it;
        // the writeCsvHeader call in doWrite then finds it already written.
        writeCsvHeader(toPath);
    }

    private void writeCsvHeader(String toPath) throws IOException {
        if (csvHeader == null) {
            return;
        }
        byte[] data = csvHeader.getBytes(fileEncoding);
        OutputStreamWrapper wrapper = path2OutputStream.get(toPath);
        // Writes only into an empty target that is not yet marked, so repeated calls for the same
        // target add nothing.
        if (wrapper != null && wrapper.outputPos == 0 && !Boolean.TRUE.equals(path2HeaderWritten.get(toPath))) {
            wrapper.outputPos = data.length;
            IOUtils.write(data, wrapper.outputStream);
            path2HeaderWritten.put(toPath, true);
        }
    }
}
