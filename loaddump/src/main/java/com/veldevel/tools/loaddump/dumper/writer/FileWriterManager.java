/*
 * Hands out rolling file writers for dumped tables, all built from one set of settings that the
 * nested Builder collects and checks. The data format picks which concrete writer builder is used,
 * and the shared path, name, suffix, block limits and storage settings are then applied to it.
 * Without parallel write, the manager caches one writer per table name, so every caller for a
 * table shares it. With parallel write, each call builds a new writer on a numbered file, and that
 * writer is not cached, so close() here reaches only the cached writers.
 */
package com.veldevel.tools.loaddump.dumper.writer;

import com.veldevel.tools.loaddump.common.JavaOpts;
import com.veldevel.tools.loaddump.common.enums.DataFormat;
import com.veldevel.tools.loaddump.common.model.datatype.DataType;
import com.veldevel.tools.loaddump.common.model.storage.StorageConfig;
import com.veldevel.tools.loaddump.compress.CompressAlgo;
import com.veldevel.tools.loaddump.utils.ObjectNameFileCodec;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import lombok.extern.slf4j.Slf4j;

/**
 * 管理 file writer
 */
@Slf4j
public class FileWriterManager {
    HashMap<String, AbstractRollingFileWriterV2> instances; // key: tableName
    String filePath;
    String fileName;
    String fileSuffix;
    String fileEncoding;
    long blockSize;
    int blockRow;
    DataFormat dataFormat;
    StorageConfig storageConfig;
    int commitSize;
    boolean enableParallelWrite;
    AtomicLong groupNoAdder;
    CompressAlgo compressAlgo;
    int compressLevel;
    boolean retainEmptyFile;

    private FileWriterManager() {}

    public AbstractRollingFileWriterV2 getFileWriter(String tableName,
                                                   Map<String, DataType> colTypeMap,
                                                   int participant) throws Exception {
        // A configured fileName wins for every table; only when it is null is the table name
        // encoded into a file name.
        String realFileName = fileName == null ? ObjectNameFileCodec.encode(tableName) : fileName;
        if (enableParallelWrite) {
            // The counter is shared by all tables of this manager, so a base name "orders" may get
            // "orders.3" if two other writers were made first; participant is always 1 here
            // because each writer has a single user.
            return createNewFileWriter(tableName, realFileName + "." + groupNoAdder.incrementAndGet(),
                    colTypeMap, 1);
        } else {
            // Only the first call for a table builds the writer, so the colTypeMap and participant
            // of later calls for that table are ignored.
            return instances.computeIfAbsent(tableName,
                    t -> createNewFileWriter(t, realFileName, colTypeMap, participant));
        }
    }

    /**
     * ORC gets only the column map, while AVRO and PAR also take the table name as their schema
     * name. The text formats take the encoding, and SQL also takes the commit size. Any format
     * without its own case falls through to the flat text writer.
     */
    private AbstractRollingFileWriterV2 createNewFileWriter(String tableName, String fileName,
            Map<String, DataType> colMap, int participant) {
        AbstractRollingFileWriterV2.Builder builder;
        switch (dataFormat) {
            case AVRO:
                builder = new AvroFileWriter.Builder().columnTypeMap(tableName, colMap);
                break;
            case ORC:
                builder = new OrcFileWriterV2.Builder().columnTypeMap(colMap);
                break;
            case PAR:
                builder = new ParquetFileWriterV2.Builder().columnTypeMap(tableName, colMap);
                break;
            case CSV:
                builder = new CsvFileWriter.Builder().fileEncoding(fileEncoding);
                break;
            case SQL:
                builder = new SqlFileWriter.Builder().commitSize(commitSize)
                        .fileEncoding(fileEncoding);
                break;
            default:
                builder = new FlatFileWriterV2.Builder().fileEncoding(fileEncoding);
        }
        try {
            return builder.filePath(filePath).fileName(fileName).participant(participant)
                    .fileSuffix(fileSuffix).retainEmptyFile(retainEmptyFile)
                    .blockRow(blockRow).blockSize(blockSize).storageConfig(storageConfig).build();
        } catch (Exception e) {
            // Checked exceptions are wrapped because this method runs inside the computeIfAbsent
            // lambda, which cannot throw them.
            throw new RuntimeException("Create file writer failed.", e);
        }
    }

    public void close() {
        // In parallel mode the map is never created, so there is nothing to close.
        if (instances == null) {
            return;
        }
        // A failing writer is logged and skipped so that the remaining writers still get closed.
        instances.values().forEach(afw -> {
            try {
                afw.close();
            } catch (Exception e) {
                log.error("Close file writer failed.", e);
            }
        });
        // Clearing the map makes a second close() a no-op and lets a later getFileWriter start
        // fresh writers.
        instances.clear();
    }

    public static Builder builder() {
        return new Builder();
    }

    public long getBlockSize() {
        // Stays zero when the block unit is ROW, since build() sets only one of blockSize and
        // blockRow.
        return blockSize;
    }

    public int getBlockRow() {
        // Stays zero when the block unit is MB.
        return blockRow;
    }

    /**
     * build() requires dataFormat and blockSizeUnit. storageConfig is needed too unless the format
     * is binary, because its compressor supplies the suffix.
     */
    public static class Builder {
        String filePath;
        String fileName;
        String fileSuffix;
        String fileEncoding;
        long blockSize;
        /**
         * Decides in build() whether blockSize means a row count ("ROW") or a size ("MB").
         */
        String blockSizeUnit;
        DataFormat dataFormat;
        int commitSize;
        StorageConfig storageConfig;
        CompressAlgo compressAlgo;
        int compressLevel;
        boolean retainEmptyFile;

        public Builder() {

        }

        public Builder filePath(String filePath) {
            this.filePath = filePath;
            return this;
        }

        public Builder fileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public Builder fileSuffix(String fileSuffix) {
            this.fileSuffix = fileSuffix;
            return this;
        }

        public Builder fileEncoding(String fileEncoding) {
            this.fileEncoding = fileEncoding;
            return this;
        }

        public Builder blockSize(long blockSize) {
            this.blockSize = blockSize;
            return this;
        }

        public Builder dataFormat(DataFormat dataFormat) {
            this.dataFormat = dataFormat;
            return this;
        }

        public Builder blockSizeUnit(String blockSizeUnit) {
            this.blockSizeUnit = blockSizeUnit;
            return this;
        }

        public Builder commitSize(int commitSize) {
            this.commitSize = commitSize;
            return this;
        }

        public Builder storageConfig(StorageConfig storageConfig) {
            this.storageConfig = storageConfig;
            return this;
        }

        public Builder compressAlgo(CompressAlgo compressAlgo) {
            this.compressAlgo = compressAlgo;
            return this;
        }

        public Builder compressLevel(int compressLevel) {
            this.compressLevel = compressLevel;
            return this;
        }

        public Builder retainEmptyFile(boolean retainEmptyFile) {
            this.retainEmptyFile = retainEmptyFile;
            return this;
        }


        public FileWriterManager build() {
            FileWriterManager fwf = new FileWriterManager();
            fwf.filePath = filePath;
            fwf.fileName = fileName;
            fwf.fileEncoding = fileEncoding;
            fwf.dataFormat = dataFormat;
            fwf.commitSize = commitSize;
            fwf.storageConfig = storageConfig;
            fwf.compressAlgo = compressAlgo;
            fwf.compressLevel = compressLevel;
            fwf.retainEmptyFile = retainEmptyFile;
            // Binary formats compress inside the file, so their suffix is left as given. Text
            // formats are compressed as a whole stream, so the compressor's suffix is appended;
            // for example, ".csv" becomes ".csv.gz" when the compressor's suffix is ".gz".
            if (dataFormat.isBinary()) {
                fwf.fileSuffix = fileSuffix;
            } else {
                fwf.fileSuffix = fileSuffix + storageConfig.getCompressor().getCompressSuffix();
            }
            // 如果通过 -D 参数指定了并发写文件的方式，则进行覆盖
            if (JavaOpts.enableParallelWrite != null) {
                fwf.enableParallelWrite = JavaOpts.enableParallelWrite;
            } else {
                // With no -D override, parallel writing is on only for PAR and ORC.
                fwf.enableParallelWrite = dataFormat == DataFormat.PAR || dataFormat == DataFormat.ORC;
            }
            log.info("Parallel write is set to {}.", fwf.enableParallelWrite);
            // Exactly one of the counter and the cache is created, which is why close() checks the
            // cache for null.
            if (fwf.enableParallelWrite) {
                fwf.groupNoAdder = new AtomicLong(0);
            } else {
                fwf.instances = new HashMap<>();
            }
            if ("ROW".equals(blockSizeUnit)) {
                // The row count must fit in an int; a blockSize of 500000 with unit ROW gives
                // blockRow 500000 and leaves blockSize at 0.
                fwf.blockRow = (int) blockSize;
            } else if ("MB".equals(blockSizeUnit)) {
                fwf.blockSize = blockSize;
            } else {
                // A null or unknown unit, such as "GB", fails here before any writer exists.
                throw new IllegalStateException("Unexpected block size unit: " + blockSizeUnit);
            }
            return fwf;
        }
    }
}
