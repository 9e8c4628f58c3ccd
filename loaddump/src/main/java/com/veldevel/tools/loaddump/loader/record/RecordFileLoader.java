/*
 * Turns the record resources found for a load into SubFile work units and starts one
 * RecordFileReader per unit on a fixed-size pool. generateSubFiles first marks which tables have
 * data files. It then either splits local, uncompressed, readable files into block-sized logical
 * chunks in parallel, or makes one SubFile per resource. In both paths uids are numbered from 0
 * after all units are gathered. parseFirstRecord reads only the first record of a SubFile and
 * closes its parser in the background.
 */
package com.veldevel.tools.loaddump.loader.record;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.veldevel.tools.loaddump.common.constants.Constants;
import com.veldevel.tools.loaddump.common.enums.DataFormat;
import com.veldevel.tools.loaddump.common.enums.StorageType;
import com.veldevel.tools.loaddump.common.model.LoadParameter;
import com.veldevel.tools.loaddump.common.model.SubFile;
import com.veldevel.tools.loaddump.common.model.TableInfo;
import com.veldevel.tools.loaddump.common.model.storage.StorageConfig;
import com.veldevel.tools.loaddump.compress.CompressAlgo;
import com.veldevel.tools.loaddump.common.thread.ExecutorTemplate;
import com.veldevel.tools.loaddump.common.thread.ThreadPoolBuilder;
import com.veldevel.tools.loaddump.metrics.Meter;
import com.veldevel.tools.loaddump.parser.record.AbstractRecordParser;
import com.veldevel.tools.loaddump.parser.record.Record;
import com.veldevel.tools.loaddump.parser.record.RecordWithFieldInfo;
import com.veldevel.tools.loaddump.reader.record.RecordFileReader;
import com.veldevel.tools.loaddump.resource.ResourceFinderV2;
import com.veldevel.tools.loaddump.resource.ResourceV2;
import com.veldevel.tools.loaddump.strategy.AdaptiveBatchStrategy;
import com.veldevel.tools.loaddump.utils.ExceptionUtils;
import com.veldevel.tools.loaddump.utils.NumberUtils;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 读取一般数据文件
 */
public class RecordFileLoader extends AbstractRecordFileLoader {

    private static final Logger log = LoggerFactory.getLogger(RecordFileLoader.class);

    /**
     * Upper bound on the number of logical chunks; resetBlockSize enlarges the block size when the
     * planned splitting would exceed it.
     */
    private static final int MAX_FILE_COPIES = 40 * 1000;


    public RecordFileLoader(LoadParameter parameter) {
        super(parameter);
    }

    @Override
    protected List<SubFile> generateSubFiles() throws Exception {
        DataFormat dataFormat = parameter.getDataFormat();
        ResourceFinderV2 finder = new ResourceFinderV2(parameter);
        List<ResourceV2> resources = finder.listRecordResources();
        // Runs before any splitting and can throw when -f/--file names a single file that does not
        // match exactly one table and one resource.
        findDataFilesForSpecifiedTables(resources);
        StorageConfig storageConfig = parameter.getStorageConfig();
        // Splitting by byte offset is only attempted for local, uncompressed, readable data; every
        // other case keeps each resource whole as a single SubFile built from its total size.
        if (storageConfig.getStorageType() == StorageType.LOCAL_DISK
                && dataFormat.isReadable() && storageConfig.getCompressor().getCompressAlgo() == CompressAlgo.NONE) {
            // 本地磁盘 + 可读格式 + 无压缩
            return splitLargeSubFiles(resources);
        }
        // Uids are assigned in stream order starting at 0, so they follow the order of the
        // resource list.
        AtomicInteger uidGenerator = new AtomicInteger(0);
        return resources.stream()
                .map(r -> new SubFile(r, 0, 0L, r.getTotalSize(), dataFormat, r.getParentDirNames()))
                .peek(s -> s.setUid(uidGenerator.getAndIncrement()))
                .collect(Collectors.toList());
    }

    /**
     * 将本地文件按 `blockSize` 进行拆分
     *
     * @return List of {@link SubFile}
     */
    private List<SubFile> splitLargeSubFiles(List<ResourceV2> resources) {
        // May be larger than the inherited blockSize, so that the chunk count stays near
        // MAX_FILE_COPIES.
        long newBlockSize = resetBlockSize(resources);
        log.info("Splitting data files into {} logical chunks...", FileUtils.byteCountToDisplaySize(newBlockSize));
        Stopwatch stopwatch = Stopwatch.createStarted();
        // One task per resource runs on a pool sized to the available CPUs; each task returns that
        // resource's chunks.
        ExecutorTemplate<List<SubFile>> template = new ExecutorTemplate<>(
                "large-file-splitter-", Constants.AVAILABLE_CPUS);
        for (ResourceV2 resource : resources) {
            template.submit(() -> splitLargeSubFile(resource, newBlockSize));
        }
        List<List<SubFile>> result = template.waitForResult();
        AtomicInteger uidGenerator = new AtomicInteger(0);
        // Empty lists and null entries are dropped before numbering, so uids stay contiguous
        // across all resources in the order the results were returned.
        List<SubFile> subFiles = result.stream().filter(CollectionUtils::isNotEmpty)
                .flatMap(e -> e.stream().filter(Objects::nonNull))
                .peek(s -> s.setUid(uidGenerator.getAndIncrement()))
                .collect(Collectors.toList());
        log.info("Split {} data files to {} logical chunks success. Elapsed: {}",
                resources.size(), subFiles.size(), stopwatch);
        return subFiles;
    }

    /**
     * 如果按当前 {@code blockSize} 拆分出的逻辑块数超过 {@code MAX_FILE_COPIES}，则重置 {@code blockSize}
     *
     * @return 重置后的值
     */
    private long resetBlockSize(List<ResourceV2> resources) {
        // A non-positive block size or an empty list is returned unchanged; this also keeps the
        // division at the next check from dividing by zero.
        if (blockSize <= 0L || !com.veldevel.tools.loaddump.utils.CollectionUtils.isNotEmpty(resources)) {
            return blockSize;
        }
        // Starts at the cap and loses one for each file no larger than blockSize, so only files
        // that will actually be split count toward the size sum.
        int largeFileCount = MAX_FILE_COPIES;
        long totalFileSize = 0L;
        for (ResourceV2 resource : resources) {
            long totalMegaByteSize = resource.getTotalSize();
            if (totalMegaByteSize > blockSize) {
                totalFileSize += totalMegaByteSize;
            } else {
                largeFileCount--;
            }
        }
        // Example: with blockSize 1048576 and 107374182400 bytes in large files, there are 102400
        // chunks, which exceeds 40000. With 10 small files, largeFileCount is 39990, and the new
        // size is powerOfTwo(107374182400 / 39990), that is powerOfTwo(2685026). The
        // largeFileCount > 0 test guards that division.
        if (totalFileSize / blockSize > MAX_FILE_COPIES && largeFileCount > 0) {
            long newBlockSize = NumberUtils.powerOfTwo(totalFileSize / largeFileCount);
            String rawUnit = FileUtils.byteCountToDisplaySize(blockSize);
            String newUnit = FileUtils.byteCountToDisplaySize(newBlockSize);
            log.info("Reset block size from {} to {} avoid generating too many logical chunks....", rawUnit, newUnit);
            return newBlockSize;
        }
        return blockSize;
    }

    private List<SubFile> splitLargeSubFile(ResourceV2 resource, long blockSize) throws Exception {
        // Dispatches on format. CSV and SQL use the safe splitter when the system property
        // file.split equals SAFE, ignoring case. CUT and POS always use the unsafe text splitter.
        if (parameter.getDataFormat() == DataFormat.CSV) {
            if ("SAFE".equalsIgnoreCase(System.getProperty("file.split"))) {
                // The CSV format settings are looked up by the resource's object name, so each
                // table can use its own format.
                return com.veldevel.tools.loaddump.utils.FileUtils.splitCsvFileSafely(
                        resource, blockSize, csvFormatMap.get(resource.getObjectName()));
            }
            return com.veldevel.tools.loaddump.utils.FileUtils.splitCsvFileUnsafely(
                    resource, blockSize, csvFormatMap.get(resource.getObjectName()));
        } else if (parameter.getDataFormat() == DataFormat.SQL) {
            if ("SAFE".equalsIgnoreCase(System.getProperty("file.split"))) {
                return com.veldevel.tools.loaddump.utils.FileUtils.splitSqlFileSafely(resource, blockSize);
            }
            return com.veldevel.tools.loaddump.utils.FileUtils.splitSqlFileUnsafely(resource, blockSize);
        } else if (parameter.getDataFormat() == DataFormat.CUT || parameter.getDataFormat() == DataFormat.POS) {
            DataFormat dataFormat = parameter.getDataFormat();
            boolean skipHeader = parameter.isSkipHeader();
            boolean skipFooter = parameter.isSkipFooter();
            return com.veldevel.tools.loaddump.utils.FileUtils.splitTxtFileUnsafely(
                    resource, blockSize, dataFormat, skipHeader, skipFooter, parameter.getLineSeparator());
        }
        // Readable formats other than CSV, SQL, CUT and POS reach this line and fail the split
        // task for that resource.
        throw new IllegalArgumentException("Unsupported data format: " + parameter.getDataFormat());
    }

    /**
     * 如果 -f/--file 是单个文件，则必须只指定一张表且只匹配到一个资源；否则按资源标记对应的表含有数据文件
     *
     * @param resources 待匹配的Resources
     */
    private void findDataFilesForSpecifiedTables(List<ResourceV2> resources) throws Exception {
        // A single file must map to exactly one configured table and exactly one found resource;
        // that table is then marked as having data files.
        if (new File(this.filePath).isFile()) {
            List<String> tableNames = parameter.getDatabase().getTableNames();
            boolean isSingleTable = tableNames != null && tableNames.size() == 1;
            Preconditions.checkArgument(isSingleTable,
                    "Specified table count=(%s) is unexpected. As -f/--file is a file.",
                    tableNames.size());
            Preconditions.checkArgument(resources.size() == 1,
                    "Searched resource count=(%s) is unexpected. As -f/--file is a file.",
                    resources.size());
            parameter.getDatabase().getTableInfo(tableNames.get(0)).setWithDatafiles(true);
            return;
        }
        // For a directory, each resource marks its own table. Tables with no matching resource are
        // not touched here.
        for (ResourceV2 resource : resources) {
            String tableName = resource.getObjectName();
            parameter.getDatabase().getTableInfo(tableName).setWithDatafiles(tableName != null);
        }
    }

    @Override
    protected void startReader() throws Exception {
        int readerThreads = super.getReaderThreads();
        // Core and maximum sizes are equal, and the queue holds one slot per SubFile, so every
        // reader can be queued at once.
        readerExecutor = new ThreadPoolBuilder().setCorePoolSize(readerThreads).setMaximumPoolSize(readerThreads)
                .setQueueSize(parameter.getSubFiles().size()).setThreadPrefixName("record-file-loader-thread-").build();
        // Meter: monitors the enqueue performance of the readers
        Meter enqueueMeter = registerMeter("1. Enqueue Performance Monitor: ");
        // One strategy instance is shared by all readers, so batch-size adaptation works on the
        // combined behaviour of every reader.
        AdaptiveBatchStrategy adaptiveBatchStrategy = new AdaptiveBatchStrategy();
        for (SubFile tempSubFile : parameter.getSubFiles()) {
            String table = tempSubFile.getObjectName();
            TableInfo tableInfo = database.getTableInfo(table);
            // The ignore-unhex flag is copied onto the table info before the reader for that table
            // is built.
            tableInfo.setIgnoreUnhex(parameter.isIgnoreUnhex());
            RecordFileReader reader = new RecordFileReader(parameter);
            reader.setSubFile(tempSubFile);
            reader.setMeter(enqueueMeter);
            reader.setTableInfo(tableInfo);
            reader.setSupervisor(supervisor);
            reader.setBufferGroup(bufferGroup);
            reader.setLoadCtx(loadCtx);
            reader.setAdaptiveBatchStrategy(adaptiveBatchStrategy);
            // Only the non-direct path needs the table entry and partition leader map; a missing
            // entry in the Optional is passed as null.
            if (!parameter.isDirectMode()) {
                reader.setTableEntry(tableEntryMap.get(table).orElse(null));
                reader.setTablePartLeaderMap(tablePartLeaderMap);
            }
            // The task detail is recorded before submission, so it is in the list even if the
            // reader fails right away.
            taskDetailList.add(tempSubFile.getTaskDetail());
            readerExecutor.submit(reader);
        }
        log.info("Start {} record file reader threads success", readerThreads);
    }

    /**
     * 解析文件中的第一条记录
     *
     * @param subFile 待扫描
     * @return Null if failed
     */
    @Override
    protected RecordWithFieldInfo parseFirstRecord(SubFile subFile) {
        AbstractRecordParser recordParser = null;
        try {
            recordParser = subFile.createRecordParser(parameter);
            Iterator<Record> iter = recordParser.iterator();
            // An empty file yields null rather than an exception.
            return iter.hasNext()
                    ? new RecordWithFieldInfo(iter.next(), recordParser.getFieldIndexMapping())
                    : null;
        } catch (Exception e) {
            // Parse failures are logged only; the method then falls through to return null, so
            // callers must handle null.
            log.warn("Ignore parse first record. File: \"{}\". Error: {}", subFile.getUniquePath(),
                    ExceptionUtils.getRootCauseMessage(e));
        } finally {
            if (recordParser != null) {
                // A separate final copy is needed because recordParser is reassigned, and the
                // lambda can only capture an effectively final variable.
                AbstractRecordParser finalRecordParser = recordParser;
                // 异步关闭解析器
                CompletableFuture.runAsync(() -> {
                    try {
                        finalRecordParser.close();
                    } catch (Exception e1) {
                        log.warn("Close resource: \"{}\" failed. Error: {}",
                                subFile.getResource().getStorageConfig().getUri(),
                                ExceptionUtils.getRootCauseMessage(e1));
                    }
                });
            }
        }
        return null;
    }

}
