/*
 * Builds and hands out rolling file writers for dump output, choosing the writer class from the
 * data format and the storage type. Local writers are wrapped in an upload writer when the target
 * is S3, or OSS with a column-oriented format. The Builder copies its settings in once and fixes
 * one of two modes. In parallel mode each getFileWriter call returns a fresh writer with a
 * numbered file name; otherwise one writer per table name is cached and reused until close().
 */
package com.veldevel.tools.loaddump.factory;

import com.veldevel.tools.loaddump.common.enums.DataFormat;
import com.veldevel.tools.loaddump.common.enums.StorageType;
import com.veldevel.tools.loaddump.common.model.storage.BaseStorageConfig;
import com.veldevel.tools.loaddump.common.model.storage.remote.cloud.OssStorageConfig;
import com.veldevel.tools.loaddump.common.model.storage.remote.cloud.S3StorageConfig;
import com.veldevel.tools.loaddump.common.model.storage.remote.hdfs.HdfsStorageConfig;
import com.veldevel.tools.loaddump.utils.ExceptionUtils;
import com.veldevel.tools.loaddump.vmoption.JavaOpts;
import com.veldevel.tools.loaddump.writer.file.AbstractRollingFileWriterV2;
import com.veldevel.tools.loaddump.writer.file.hdfs.HdfsCsvFileWriter;
import com.veldevel.tools.loaddump.writer.file.hdfs.HdfsFlatFileWriter;
import com.veldevel.tools.loaddump.writer.file.hdfs.HdfsSqlFileWriter;
import com.veldevel.tools.loaddump.writer.file.local.CsvFileWriter;
import com.veldevel.tools.loaddump.writer.file.local.FlatFileWriterV2;
import com.veldevel.tools.loaddump.writer.file.local.OrcFileWriterV2;
import com.veldevel.tools.loaddump.writer.file.local.ParquetFileWriterV2;
import com.veldevel.tools.loaddump.writer.file.local.SqlFileWriter;
import com.veldevel.tools.loaddump.writer.file.oss.OssCsvFileWriter;
import com.veldevel.tools.loaddump.writer.file.oss.OssFlatFileWriter;
import com.veldevel.tools.loaddump.writer.file.oss.OssRollingUploadWriter;
import com.veldevel.tools.loaddump.writer.file.oss.OssSqlFileWriter;
import com.veldevel.tools.loaddump.writer.file.s3.S3RollingUploadWriter;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileWriterManager {

    private static final Logger log = LoggerFactory.getLogger(FileWriterManager.class);

    /**
     * Writers cached by table name. Created only when parallel write is off and left null
     * otherwise, which is what lets close() return early.
     */
    HashMap<String, AbstractRollingFileWriterV2> instances;
    // ---- config ----
    String filePath;
    String fileName;
    String fileSuffix;
    String fileEncoding;
    /**
     * Size limit passed to every writer; the Builder sets it only when the unit is MB, so
     * otherwise it stays 0.
     */
    long blockSize;
    /**
     * Row limit passed to every writer; set only when the unit is ROW, otherwise 0. Exactly one of
     * blockSize and blockRow is non-zero, unless the configured value was itself 0.
     */
    int blockRow;
    DataFormat dataFormat;
    /**
     * May be null, which selects plain local writers with no upload wrapper.
     */
    BaseStorageConfig storageConfig;
    /**
     * Only read by the SQL writer builders.
     */
    int commitSize;
    /**
     * Fixed in build(); it decides whether groupNoAdder or instances gets initialised.
     */
    boolean enableParallelWrite;
    // ---- config end ----

    // ---- state ----
    AtomicLong groupNoAdder;
    // ---- state end ----

    private FileWriterManager() {
    }

    public AbstractRollingFileWriterV2 getFileWriter(String tableName,
            Map<String, Object> colMap,
            int participant) throws Exception {
        // A configured fileName overrides the table name, so with a fixed fileName every table
        // uses that same base name.
        String realFileName = fileName == null ? tableName : fileName;
        // The counter is shared by all tables, so with no fileName, calls for tables a, b, a yield
        // a.1, b.2, a.3. The participant argument is ignored here and the writer is not cached.
        if(enableParallelWrite){
            // multi file writer for one table.
            // start file number from 1.
            return createNewFileWriter(tableName, realFileName + "." + groupNoAdder.incrementAndGet(),
                    colMap, 1);
        } else {
            // Only the first call for a table builds its writer, so colMap and participant from
            // later calls for that table have no effect.
            return instances.computeIfAbsent(tableName, t -> createNewFileWriter(t, realFileName,
                    colMap, participant));
        }
    }

    /**
     * Selects a builder by data format and storage type, then applies the shared file settings. It
     * finally decides whether to return the writer as it is or wrapped for upload.
     */
    private AbstractRollingFileWriterV2 createNewFileWriter(String tableName, String fileName,
            Map<String, Object> colMap,
            int participant) {
        AbstractRollingFileWriterV2.Builder builder;
        // dataFormat must be non-null, since switching on a null enum throws NullPointerException.
        // Any format other than ORC, PAR, CSV and SQL falls to the flat-file branch.
        switch (dataFormat) {
            case ORC:
                // Only HDFS passes its Hadoop configuration to the ORC writer. With no storage,
                // OSS or S3, the ORC file is built without it as a local writer.
                if (storageConfig != null && storageConfig.getStorageType() == StorageType.HADOOP_HDFS) {
                    builder = new OrcFileWriterV2.Builder()
                            .columnTypeMap(colMap)
                            .conf(storageConfig.getHadoopConfiguration());
                } else {
                    builder = new OrcFileWriterV2.Builder()
                            .columnTypeMap(colMap);
                }
                break;
            case PAR:
                if (storageConfig != null && storageConfig.getStorageType() == StorageType.HADOOP_HDFS) {
                    builder = new ParquetFileWriterV2.Builder()
                            .conf(storageConfig.getHadoopConfiguration())
                            .columnTypeMap(tableName, colMap);
                } else {
                    builder = new ParquetFileWriterV2.Builder()
                            .columnTypeMap(tableName, colMap);
                }
                break;
            case CSV:
                // For OSS and HDFS the CSV builder receives the storage config itself. S3 and the
                // no-storage case both get the local CSV writer, and the S3 one is wrapped for
                // upload below.
                if (storageConfig != null && storageConfig.getStorageType() == StorageType.ALIYUN_OSS) {
                    builder = new OssCsvFileWriter.Builder()
                            .storageConfig((OssStorageConfig) storageConfig)
                            .fileEncoding(fileEncoding);
                } else if (storageConfig != null && storageConfig.getStorageType() == StorageType.HADOOP_HDFS) {
                    builder = new HdfsCsvFileWriter.Builder()
                            .storageConfig((HdfsStorageConfig) storageConfig)
                            .fileEncoding(fileEncoding);
                } else {
                    builder = new CsvFileWriter.Builder()
                            .fileEncoding(fileEncoding);
                }
                break;
            case SQL:
                if (storageConfig != null && storageConfig.getStorageType() == StorageType.ALIYUN_OSS) {
                    builder = new OssSqlFileWriter.Builder()
                            .commitSize(commitSize)
                            .fileEncoding(fileEncoding)
                            .storageConfig((OssStorageConfig) storageConfig);
                } else if (storageConfig != null && storageConfig.getStorageType() == StorageType.HADOOP_HDFS) {
                    builder = new HdfsSqlFileWriter.Builder()
                            .commitSize(commitSize)
                            .storageConfig((HdfsStorageConfig) storageConfig)
                            .fileEncoding(fileEncoding);
                } else {
                    builder = new SqlFileWriter.Builder()
                            .commitSize(commitSize)
                            .fileEncoding(fileEncoding);
                }
                break;
            // Same storage split as CSV, applied to every format not matched above.
            default:
                if (storageConfig != null && storageConfig.getStorageType() == StorageType.ALIYUN_OSS) {
                    builder = new OssFlatFileWriter.Builder()
                            .storageConfig((OssStorageConfig) storageConfig)
                            .fileEncoding(fileEncoding);
                } else if (storageConfig != null && storageConfig.getStorageType() == StorageType.HADOOP_HDFS) {
                    builder = new HdfsFlatFileWriter.Builder()
                            .storageConfig((HdfsStorageConfig) storageConfig)
                            .fileEncoding(fileEncoding);
                } else {
                    builder = new FlatFileWriterV2.Builder()
                            .fileEncoding(fileEncoding);
                }
        }

        // The shared settings are applied after the format-specific ones. Both blockRow and
        // blockSize are passed, even though the Builder set only one of them.
        AbstractRollingFileWriterV2 localFileWriter = 
                builder
                .filePath(filePath)
                .fileName(fileName)
                .participant(participant)
                .fileSuffix(fileSuffix)
                .blockRow(blockRow)
                .blockSize(blockSize).
                build();

        // 本地
        // 无配置上传文件或上传云地址为 HDFS，则直接返回
        // OSS && 全量直传
        boolean nonUpload = storageConfig == null || storageConfig.getStorageType() == StorageType.HADOOP_HDFS
                || storageConfig.getStorageType() == StorageType.ALIYUN_OSS && !dataFormat.isColumnOrientedFormat();
        // Since && binds tighter than ||, this is true for no storage, for HDFS, or for OSS with a
        // format whose isColumnOrientedFormat is false. For example, OSS with CSV returns the OSS
        // CSV writer directly, while S3 is always wrapped.
        if (nonUpload) {
            return localFileWriter;
        } else if (storageConfig.getStorageType() == StorageType.ALIYUN_OSS) {
            return new OssRollingUploadWriter(localFileWriter, (OssStorageConfig) storageConfig);
        } else if (storageConfig.getStorageType() == StorageType.AMAZON_S3) {
            return new S3RollingUploadWriter(localFileWriter, (S3StorageConfig) storageConfig);
        } else {
            throw new IllegalStateException("Unknown storage type: " + storageConfig.getStorageType());
        }
    }

    /**
     * Writers handed out in parallel mode are not held in instances, so closing them is left to
     * the caller.
     */
    public void close() {
        if (instances == null) {
            return;
        }
        instances.values().forEach(afw -> {
            // Each close is caught on its own, so one failing writer is logged and does not stop
            // the rest from closing.
            try {
                afw.close();
            } catch (Exception e) {
                log.warn("Close file writer failed. Reason: {}", ExceptionUtils.getRootCauseMessage(e));
            }
        });
        // Clearing the cache means a later getFileWriter for the same table builds a new writer
        // instead of returning a closed one.
        instances.clear();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        String filePath;
        String fileName;
        String fileSuffix;
        String fileEncoding;
        long blockSize;
        String blockSizeUnit;
        DataFormat dataFormat;
        int commitSize;
        BaseStorageConfig storageConfig;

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

        public Builder storageConfig(BaseStorageConfig storageConfig) {
            this.storageConfig = storageConfig;
            return this;
        }

        public FileWriterManager build() {
            FileWriterManager fwf = new FileWriterManager();

            fwf.filePath = this.filePath;
            fwf.fileName = this.fileName;
            fwf.fileSuffix = this.fileSuffix;
            fwf.fileEncoding = this.fileEncoding;
            fwf.dataFormat = this.dataFormat;
            fwf.commitSize = this.commitSize;
            fwf.storageConfig = this.storageConfig;

            // A non-null JavaOpts.enableParallelWrite overrides the format default, whether it is
            // true or false.
            if(JavaOpts.enableParallelWrite != null){
                fwf.enableParallelWrite = JavaOpts.enableParallelWrite;
            } else {
                // By default only Parquet and ORC output uses parallel writers. dataFormat here is
                // the Builder's own field, the same value just copied.
                fwf.enableParallelWrite = (dataFormat == DataFormat.PAR) || (dataFormat == DataFormat.ORC);
            }
            if (fwf.enableParallelWrite) {
                fwf.groupNoAdder = new AtomicLong(0L);
            } else {
                fwf.instances = new HashMap<>();
            }
            if ("ROW".equals(blockSizeUnit)) {
                // The int cast keeps only the low 32 bits, so row counts above Integer.MAX_VALUE
                // do not arrive intact.
                fwf.blockRow = (int) blockSize;
            } else if("MB".equals(blockSizeUnit)){
                fwf.blockSize = blockSize;
            } else {
                // A null unit, or any other string including lower-case row or mb, stops the
                // build.
                throw new IllegalStateException("Unexpected block size unit: " + blockSizeUnit);
            }

            return fwf;
        }
    }
}
