/*
 * Creates and hands out rolling file writers for table exports, picking the writer type from the
 * configured data format and giving each writer the same path, suffix, block limit and storage
 * settings. The nested Builder gathers the settings, and build() settles the final suffix, the
 * write mode and the block limit. In non-parallel mode one writer per table is cached and shared
 * by all callers, and close() shuts those writers down. In parallel mode each request gets a new
 * writer with a numbered file name, and the manager keeps no reference to it.
 */
package com.veldevel.tools.loaddump.manager;

import com.veldevel.tools.loaddump.common.enums.DataFormat;
import com.veldevel.tools.loaddump.common.model.storage.StorageConfig;
import com.veldevel.tools.loaddump.compress.CompressAlgo;
import com.veldevel.tools.loaddump.utils.ExceptionUtils;
import com.veldevel.tools.loaddump.vmoption.JavaOpts;
import com.veldevel.tools.loaddump.writer.file.AbstractRollingFileWriterV2;
import com.veldevel.tools.loaddump.writer.file.fs.AvroFileWriter;
import com.veldevel.tools.loaddump.writer.file.fs.CsvFileWriter;
import com.veldevel.tools.loaddump.writer.file.fs.FlatFileWriterV2;
import com.veldevel.tools.loaddump.writer.file.fs.OrcFileWriterV2;
import com.veldevel.tools.loaddump.writer.file.fs.ParquetFileWriterV2;
import com.veldevel.tools.loaddump.writer.file.fs.SqlFileWriter;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileWriterManager {

    private static final Logger log = LoggerFactory.getLogger(FileWriterManager.class);
    /**
     * Writers keyed by table name; null in parallel mode, which close() checks for.
     */
    HashMap<String, AbstractRollingFileWriterV2> instances;
    String filePath;
    String fileName;
    String fileSuffix;
    String fileEncoding;

    /**
     * build() sets only one of this and blockRow, depending on the block size unit; the other
     * stays 0.
     */
    long blockSize;
    int blockRow;

    DataFormat dataFormat;
    StorageConfig storageConfig;
    int commitSize;
    boolean enableParallelWrite;
    /**
     * Numbers the parallel file names; created only in parallel mode.
     */
    AtomicLong groupNoAdder;
    CompressAlgo compressAlgo;
    int compressLevel;
    boolean retainEmptyFile;


    private FileWriterManager() {}

    public AbstractRollingFileWriterV2 getFileWriter(String tableName, Map<String, Object> colMap, int participant)
            throws Exception {
        // With no configured file name, the table name is used.
        String realFileName = fileName == null ? tableName : fileName;
        // Parallel mode numbers each file from the shared counter, e.g. table orders gives
        // orders.1, then orders.2, and every writer gets participant 1.
        if (enableParallelWrite) {
            return createNewFileWriter(tableName, realFileName + "." + groupNoAdder.incrementAndGet(), colMap, 1);
        }
        // The first call for a table creates the writer from its colMap and participant; later
        // calls return that same writer, and their arguments have no effect.
        return instances.computeIfAbsent(tableName,
                t -> createNewFileWriter(t, realFileName, colMap, participant));
    }

    /**
     * Selects a format-specific builder, then applies the settings common to every format.
     */
    private AbstractRollingFileWriterV2 createNewFileWriter(String tableName, String fileName,
            Map<String, Object> colMap, int participant) {
        AbstractRollingFileWriterV2.Builder builder;
        // Avro and Parquet get the table name with the column types, ORC only the types; CSV, SQL
        // and every other format get the encoding, and SQL also gets the commit size.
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
                builder = new SqlFileWriter.Builder().commitSize(commitSize).fileEncoding(fileEncoding);
                break;
            default:
                builder = new FlatFileWriterV2.Builder().fileEncoding(fileEncoding);
        }
        // Checked exceptions from build() are rethrown unchecked, which lets this method run
        // inside the computeIfAbsent lambda.
        try {
            return builder.filePath(filePath)
                    .fileName(fileName)
                    .participant(participant)
                    .fileSuffix(fileSuffix)
                    .retainEmptyFile(retainEmptyFile)
                    .blockRow(blockRow)
                    .blockSize(blockSize)
                    .storageConfig(storageConfig)
                    .build();
        } catch (Exception e) {
            throw new RuntimeException("Create file writer failed.", e);
        }
    }

    public void close() {
        // Parallel mode caches no writers, so there is nothing to close.
        if (instances == null) {
            return;
        }
        // Each failure is logged and skipped, so the remaining writers still get closed.
        instances.values().forEach(afw -> {
            try {
                afw.close();
            } catch (Exception e) {
                log.warn("Close file writer failed. Reason: {}", ExceptionUtils.getRootCauseMessage(e));
            }
        });
        // Emptying the cache means a later getFileWriter builds new writers.
        instances.clear();
    }

    public static Builder builder() {
        return new Builder();
    }

    public long getBlockSize() {
        return blockSize;
    }

    public int getBlockRow() {
        return blockRow;
    }

    /**
     * dataFormat and blockSizeUnit must be set before build(), and storageConfig must also be set
     * for non-binary formats.
     */
    public static class Builder {

        String filePath;
        String fileName;
        String fileSuffix;
        String fileEncoding;
        long blockSize;
        String blockSizeUnit;


        DataFormat dataFormat;
        int commitSize;
        StorageConfig storageConfig;
        CompressAlgo compressAlgo;
        int compressLevel;
        boolean retainEmptyFile;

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

            fwf.filePath = this.filePath;
            fwf.fileName = this.fileName;
            fwf.fileEncoding = this.fileEncoding;

            fwf.dataFormat = this.dataFormat;
            fwf.commitSize = this.commitSize;
            fwf.storageConfig = this.storageConfig;
            fwf.compressAlgo = this.compressAlgo;
            fwf.compressLevel = this.compressLevel;
            fwf.retainEmptyFile = this.retainEmptyFile;
            // Text formats get the compressor's suffix appended to the configured one; binary
            // formats keep the suffix as given.
            if (dataFormat.isBinary()) {
                fwf.fileSuffix = this.fileSuffix;
            } else {
                fwf.fileSuffix = this.fileSuffix + storageConfig.getCompressor().getCompressSuffix();
            }
            // A JVM option overrides the default, under which only Parquet and ORC write in
            // parallel.
            if (JavaOpts.enableParallelWrite != null) {
                fwf.enableParallelWrite = JavaOpts.enableParallelWrite;
            } else {
                fwf.enableParallelWrite = (dataFormat == DataFormat.PAR) || (dataFormat == DataFormat.ORC);
            }
            log.info("Parallel write is set to {}.", fwf.enableParallelWrite);
            // Only the structure for the chosen mode is created, so the other one stays null.
            if (fwf.enableParallelWrite) {
                fwf.groupNoAdder = new AtomicLong(0);
            } else {
                fwf.instances = new HashMap<>();
            }
            // ROW stores the value as a row count and MB as a size, e.g. ROW with 100000 sets
            // blockRow to 100000 and leaves blockSize at 0; any other unit, null included, throws.
            if ("ROW".equals(blockSizeUnit)) {
                fwf.blockRow = (int) blockSize;
            } else if ("MB".equals(blockSizeUnit)) {
                fwf.blockSize = blockSize;
            } else {
                throw new IllegalStateException("Unexpected block size unit: " + blockSizeUnit);
            }

            return fwf;
        }
    }
}
