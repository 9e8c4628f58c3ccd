/*
 * Routes data blocks from source files into a pool of target files so that each target stays under
 * a row limit and a byte limit. merge asks the subclass to split each source into blocks through
 * forEachDataBlock. For each block it picks any target the block still fits into, or opens a new
 * one through onRollOver, then calls doWrite and adds the block's rows and bytes to that target's
 * totals. The target map outlives each merge call, so a later call on the same instance can keep
 * filling earlier targets, and getToPaths reports all of them.
 */
package com.veldevel.tools.loaddump.dumper.merge;

import com.veldevel.tools.loaddump.dumper.writer.AbstractRollingFileWriterV2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Supplier;

import lombok.Getter;
import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 会计算数据块的大小，从而控制合并后的文件大小，适用于大部分文件类型的合并处理
 *
 */
public abstract class AbstractBlockSizeFileMerger<T>
        implements FileMerger {

    private static final Logger log = LoggerFactory.getLogger(AbstractBlockSizeFileMerger.class);

    /**
     * Maps each target path to its running row and byte totals; onRollOver adds the entry before
     * any write, so the lookup after doWrite always finds it.
     */
    private final Map<String, FileWrittenInfo> path2WrittenInfo = new HashMap<>();
    private final Long blockRows;
    private final Long blockSizeBytes;

    public AbstractBlockSizeFileMerger(Long blockSizeBytes, Long blockRows) {
        // A null or non-positive limit becomes Long.MAX_VALUE, which leaves that limit effectively
        // unbounded; the byte limit below follows the same rule.
        this.blockRows = (blockRows != null && blockRows > 0) ? blockRows : Long.MAX_VALUE;
        this.blockSizeBytes = (blockSizeBytes != null && blockSizeBytes > 0) ? blockSizeBytes : Long.MAX_VALUE;
    }

    @Override
    public void merge(@NonNull Supplier<String> toPathSupplier,
            @NonNull List<AbstractRollingFileWriterV2.FileMetaInfo> fromPaths)
            throws IOException {
        for (AbstractRollingFileWriterV2.FileMetaInfo fileMetaInfo : fromPaths) {
            String fromPath = fileMetaInfo.getFilePath();
            forEachDataBlock(fromPath, fileMetaInfo, dataBlock -> {
                // A block that fits nowhere, including one that alone exceeds a limit, gets a
                // fresh target; blocks are never split.
                String toPath = findCandidateFilePath(dataBlock);
                if (toPath == null) {
                    toPath = onRollOver(fromPath, toPathSupplier);
                }
                // The consumer cannot throw checked exceptions, so a failure is logged and
                // rethrown unchecked, which ends the whole merge; totals change only after doWrite
                // returns.
                try {
                    doWrite(fromPath, toPath, dataBlock);
                    FileWrittenInfo writtenInfo = path2WrittenInfo.get(toPath);
                    writtenInfo.writtenBlockRows.addAndGet(dataBlock.rows);
                    writtenInfo.writtenBlockSizeBytes.addAndGet(dataBlock.sizeBytes);
                } catch (Exception e) {
                    log.warn("Failed to merge, file={}", fromPath, e);
                    throw new IllegalStateException(e);
                }
            });
        }
    }

    @Override
    public List<String> getToPaths() {
        return new ArrayList<>(path2WrittenInfo.keySet());
    }

    private String findCandidateFilePath(DataBlock<T> dataBlock) {
        return path2WrittenInfo.entrySet().stream().filter(entry -> {
            FileWrittenInfo writtenInfo = entry.getValue();
            // Both sums must stay strictly below their limits: with blockRows 1000, a target
            // holding 600 rows takes a 399-row block but not a 400-row one, since 600 + 400 < 1000
            // is false. findAny over a HashMap fixes no order among the targets that qualify.
            return writtenInfo.writtenBlockRows.get() + dataBlock.rows < this.blockRows
                    && writtenInfo.writtenBlockSizeBytes.get() + dataBlock.sizeBytes < this.blockSizeBytes;
        }).map(Map.Entry::getKey).findAny().orElse(null);
    }

    /**
     * Registers the new target with zero totals, then lets the subclass open its output; a checked
     * failure is wrapped for the same lambda reason as in merge.
     */
    protected String onRollOver(String fromPath, Supplier<String> toPathSupplier) {
        String toPath = toPathSupplier.get();
        this.path2WrittenInfo.put(toPath, new FileWrittenInfo(new AtomicLong(0), new AtomicLong(0)));
        try {
            doOnRollOver(fromPath, toPath);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return toPath;
    }

    protected abstract void doWrite(String fromPath, String toPath, DataBlock<T> data) throws IOException;

    protected abstract void doOnRollOver(String fromPath, String toPath) throws Exception;

    /**
     * Must call fn for each block of fromPath before returning; the payloads passed, such as an
     * open channel or a reused batch, are only valid during that call.
     */
    protected abstract void forEachDataBlock(
            String fromPath, AbstractRollingFileWriterV2.FileMetaInfo fileMetaInfo, Consumer<DataBlock<T>> fn);

    private static class FileWrittenInfo {

        private final AtomicLong writtenBlockRows;
        private final AtomicLong writtenBlockSizeBytes;

        public FileWrittenInfo(AtomicLong writtenBlockRows, AtomicLong writtenBlockSizeBytes) {
            this.writtenBlockRows = writtenBlockRows;
            this.writtenBlockSizeBytes = writtenBlockSizeBytes;
        }
    }

    protected static class DataBlock<T> {

        @Getter
        private final T data;
        @Getter
        private final Long rows;
        @Getter
        private final Long sizeBytes;

        public DataBlock(T data, Long rows, Long sizeBytes) {
            this.data = data;
            this.rows = rows;
            this.sizeBytes = sizeBytes;
        }
    }
}
