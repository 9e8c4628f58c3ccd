/*
 * Dumps table records to files through RecordDumpTasks run on a fixed-size thread pool. Each task
 * gets a file writer from one shared FileWriterManager and the shared meter. When storage is local
 * disk and the format is ORC, PAR, or an uncompressed flat format, one FileMergeTask per table is
 * registered and run on its own pool. Those merge tasks count toward isAllTasksFinished,
 * getProgress and the final task states. A scheduled reporter logs the meter's metrics every five
 * seconds once the first batch of tasks is submitted. Schema dumping is not supported by this
 * dumper.
 */
package com.veldevel.tools.loaddump.dumper;

import com.veldevel.tools.loaddump.common.TaskContext;
import com.veldevel.tools.loaddump.common.enums.DataFormat;
import com.veldevel.tools.loaddump.common.enums.ObjectType;
import com.veldevel.tools.loaddump.common.enums.StorageType;
import com.veldevel.tools.loaddump.common.enums.TaskType;
import com.veldevel.tools.loaddump.common.exception.NoTaskGeneratedException;
import com.veldevel.tools.loaddump.common.model.ColumnInfo;
import com.veldevel.tools.loaddump.common.model.DumpParameter;
import com.veldevel.tools.loaddump.common.model.DumpProgress;
import com.veldevel.tools.loaddump.common.model.Progress;
import com.veldevel.tools.loaddump.common.model.TableInfo;
import com.veldevel.tools.loaddump.common.model.TaskDetail;
import com.veldevel.tools.loaddump.common.model.TaskState;
import com.veldevel.tools.loaddump.common.model.datatype.DataType;
import com.veldevel.tools.loaddump.common.thread.NamedThreadFactory;
import com.veldevel.tools.loaddump.control.ControlDescription;
import com.veldevel.tools.loaddump.control.ControlManager;
import com.veldevel.tools.loaddump.control.function.AbstractUserDefinedFunction;
import com.veldevel.tools.loaddump.control.function.SqlFunction;
import com.veldevel.tools.loaddump.dumper.task.AbstractDumpTask;
import com.veldevel.tools.loaddump.dumper.task.generator.DumpTaskGenerator;
import com.veldevel.tools.loaddump.dumper.task.generator.RecordDumpTaskGenerator;
import com.veldevel.tools.loaddump.dumper.task.generator.SnapshotRecordDumpTaskGenerator;
import com.veldevel.tools.loaddump.dumper.task.record.FileMergeTask;
import com.veldevel.tools.loaddump.dumper.task.record.RecordDumpTask;
import com.veldevel.tools.loaddump.dumper.writer.AbstractRollingFileWriterV2;
import com.veldevel.tools.loaddump.dumper.writer.FileWriterManager;
import com.veldevel.tools.loaddump.metrics.MetricRegistry;
import com.veldevel.tools.loaddump.metrics.Slf4jReporter;
import com.veldevel.tools.loaddump.utils.ObjectNameFileCodec;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import lombok.NonNull;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 将表记录数据导出到文件的 dumper 类. 存储在本地磁盘且格式允许时, 同一张表的多个导出文件会由文件合并任务进行合并.
 */
public class RecordFileDumper extends AbstractDumper<RecordDumpTask> {
    private static final Logger log = LoggerFactory.getLogger(RecordFileDumper.class);
    /**
     * One manager serves all tables and is closed by both shutdown paths. Only the first
     * configured file suffix is used.
     */
    private final FileWriterManager fileWriterManager;
    private final MetricRegistry registry;
    private final boolean fileMergeEnabled;
    /**
     * Starts at the number of tables to dump and drops by the number of distinct tables in each
     * submitted batch. It only feeds the "Remain" log line.
     */
    private final AtomicInteger remainingTblCounter;
    /**
     * Set by the first postDumpTasksSubmitted call so the metrics reporter is started once rather
     * than per batch.
     */
    private final AtomicBoolean anyDumpTaskSubmitted = new AtomicBoolean(false);
    /**
     * Maps table name to its merge task. It stays empty when merging is disabled, which makes
     * getProgress, isAllTasksFinished and syncTasksStateFinally fall back to the base behaviour.
     */
    private final Map<String, FileMergeTask> tableMergeTaskMap;
    /**
     * Null when merging is disabled or there are no tables.
     */
    private final ExecutorService mergeFilesExecutor;
    private final ScheduledExecutorService logReporterExecutor;

    public RecordFileDumper(DumpParameter parameter) {
        super(parameter);
        DataFormat dataFormat = parameter.getDataFormat();
        // For example, local disk with ORC enables merging regardless of compression. Local disk
        // with a flat format enables it only when compression is off. Any other storage type
        // disables it.
        this.fileMergeEnabled = StorageType.LOCAL_DISK == parameter.getStorageConfig().getStorageType()
                && (DataFormat.ORC == dataFormat || DataFormat.PAR == dataFormat ||
                (DataFormat.isFileFlat(dataFormat) && !parameter.isCompress()));

        this.tableMergeTaskMap = new HashMap<>();

        this.fileWriterManager = FileWriterManager.builder()
                .filePath(parameter.getDefaultTableDataPath())
                .fileName(parameter.getOutputFile())
                .fileEncoding(parameter.getFileEncoding())
                .fileSuffix(parameter.getFileSuffixes().get(0))
                .dataFormat(parameter.getDataFormat())
                .blockSizeUnit(parameter.getBlockSizeUnit())
                .blockSize(parameter.getBlockSize())
                .commitSize(parameter.getCommitSize())
                .storageConfig(parameter.getStorageConfig())
                .retainEmptyFile(parameter.isRetainEmptyFiles())
                .build();

        // This reads parameter, which the super constructor has already set. The same set is
        // recomputed later in postDumpTasksSubmitted for the total count.
        Set<String> objectNames = this.getToBeDumpedObjectType2ObjectNames()
                .getOrDefault(ObjectType.TABLE, new HashSet<>());
        this.remainingTblCounter = new AtomicInteger(objectNames.size());
        if (fileMergeEnabled && CollectionUtils.isNotEmpty(objectNames)) {
            int mergeTableCount = objectNames.size();
            // Threads and queue capacity both equal the table count, so every table's merge task
            // can hold its own thread instead of waiting behind another table's merge.
            this.mergeFilesExecutor = new ThreadPoolExecutor(mergeTableCount, mergeTableCount, 0, TimeUnit.SECONDS,
                    new ArrayBlockingQueue<>(mergeTableCount),
                    new NamedThreadFactory("dump-file-merge-thread-"));
        } else {
            this.mergeFilesExecutor = null;
        }
        // A single reporter thread is enough for the one periodic task. Rejected submissions drop
        // the oldest queued one.
        this.logReporterExecutor = new ScheduledThreadPoolExecutor(1,
                new NamedThreadFactory("log-reporter-"),
                new ThreadPoolExecutor.DiscardOldestPolicy());
        this.registry = new MetricRegistry();
        // The meter field comes from the superclass. initFileWriters hands this same meter to
        // every record task.
        this.meter = this.registry.meter("Dump Performance Monitor: ");
    }

    @Override
    public IDumper prepare() throws Exception {
        // Control functions receive their column parameters before the base preparation runs.
        this.initControlManager();
        return super.prepare();
    }

    @Override
    public void shutdown() throws Exception {
        // Merge and reporter pools are shut down and writers closed only after the base shutdown.
        // shutdownNow repeats the same sequence.
        super.shutdown();
        shutdownInternal(true, mergeFilesExecutor);
        shutdownInternal(true, logReporterExecutor);
        fileWriterManager.close();
    }

    @Override
    public void shutdownNow() throws Exception {
        super.shutdownNow();
        shutdownInternal(true, mergeFilesExecutor);
        shutdownInternal(true, logReporterExecutor);
        fileWriterManager.close();
    }

    @Override
    public TaskContext dumpSchemaAsync() {
        throw new UnsupportedOperationException("Not implement");
    }

    @Override
    public Progress getProgress() {
        Progress progress = super.getProgress();
        // Without merge tasks the base progress is returned unchanged.
        if (MapUtils.isEmpty(this.tableMergeTaskMap)) {
            return progress;
        }
        int finishedMergeTaskCount = (int) this.tableMergeTaskMap.entrySet().stream()
                .filter(e -> e.getValue().isFinished()).count();
        // For example, with 3 registered merge tasks of which 1 is finished, the result carries
        // the base counts plus 3 and 1.
        return new DumpProgress(progress.getFinished(), progress.getRunning(), progress.getProgress(),
                tableMergeTaskMap.size(), finishedMergeTaskCount);
    }

    @Override
    public boolean isAllTasksFinished() {
        return super.isAllTasksFinished() && this.isAllFileMergeTasksFinished();
    }

    /**
     * 将最终合并任务执行失败的结果同步到任务结果详情中
     */
    @Override
    public void syncTasksStateFinally() {
        if (MapUtils.isEmpty(this.tableMergeTaskMap)) {
            return;
        }
        // A DUMP_RECORD detail is marked FAILURE with the merge error whenever its table's merge
        // task failed, even if the dump itself succeeded.
        taskDetailList.forEach(e -> {
            if (e.getTaskType() != TaskType.DUMP_RECORD) {
                return;
            }
            FileMergeTask fileMergeTask = this.tableMergeTaskMap.get(e.getObject());
            if (fileMergeTask != null && fileMergeTask.getTaskState() == TaskState.FAILURE) {
                e.setState(TaskState.FAILURE);
                e.setMergeError(fileMergeTask.getErrorMsg());
            }
        });
    }

    @Override
    protected void prepareForRetry(List<AbstractDumpTask> persistTasks) {
        // Collects tables that have any RecordDumpTask not in SUCCESS. For example, t1 SUCCESS and
        // t2 FAILURE give {t2}.
        Set<String> unfinishedRecordTaskTables = persistTasks.stream()
                .filter(e -> TaskState.SUCCESS != e.getTaskState() && e instanceof RecordDumpTask)
                .map(AbstractDumpTask::getObjectName)
                .collect(Collectors.toSet());
        if (unfinishedRecordTaskTables.isEmpty()) {
            // Retrying with nothing left to do is reported as an exception rather than an empty
            // run.
            throw new NoTaskGeneratedException("All the record dump task have already finished, no need to retry");
        } else {
            parameter.removeFinishedTables(unfinishedRecordTaskTables);
            log.info("Found {} non-successful table record dump, tables : {}",
                    unfinishedRecordTaskTables.size(), unfinishedRecordTaskTables);
        }
    }

    @Override
    protected Map<ObjectType, Set<String>> getToBeDumpedObjectType2ObjectNames() {
        Set<String> objectNames;
        // Without a query SQL, every table in the database info map is dumped. With one, exactly
        // one name is used: the first configured table name, or "CUSTOM_SQL" when none is given.
        if (StringUtils.isEmpty(parameter.getQuerySql())) {
            objectNames = parameter.getDatabase().getTableInfoMap().values().stream()
                    .map(TableInfo::getTable).collect(Collectors.toSet());
        } else {
            List<String> tableNames = parameter.getDatabase().getTableNames();
            if (CollectionUtils.isNotEmpty(tableNames)) {
                objectNames = Collections.singleton(tableNames.get(0));
            } else {
                objectNames = Collections.singleton("CUSTOM_SQL");
            }
        }
        return Collections.singletonMap(ObjectType.TABLE, objectNames);
    }

    @Override
    protected DumpTaskGenerator<RecordDumpTask> createDumpTaskGenerator(@NonNull ThreadPoolExecutor executor) {
        if (parameter.isSnapshot()) {
            // Snapshot dumps use the generator that also takes the metadata provider.
            return new SnapshotRecordDumpTaskGenerator(parameter, metadataProvider, executor);
        } else {
            return new RecordDumpTaskGenerator(parameter, executor);
        }
    }

    @Override
    protected ExecutorService createDumpTaskThreadPool() {
        // Thread count is fixed at parameter.getThreads(), and the queue is unbounded, so tasks
        // beyond that count wait rather than being rejected.
        return new ThreadPoolExecutor(parameter.getThreads(), parameter.getThreads(), 0L, TimeUnit.SECONDS,
                new LinkedBlockingDeque<>(), new NamedThreadFactory("dump-record-thread-"));
    }

    @Override
    protected List<Set<String>> groupByConcurrentSpec(ObjectType objectType, Set<String> objectNames) {
        // Each table forms its own group; for example {a, b} becomes [{a}, {b}].
        return objectNames.stream().map(Collections::singleton).collect(Collectors.toList());
    }

    @Override
    protected void preDumpTasksSubmitted(ObjectType objectType, List<RecordDumpTask> dumpTasks) throws Exception {
        // Writers must be attached first, because merge task registration reads the output
        // directory that initFileWriters sets on each task.
        this.initFileWriters(dumpTasks);      // 为每个dump task初始化file writer
        if (fileMergeEnabled) {
            // Grouping by table lets each merge task be sized to the number of dump tasks of its
            // table.
            Map<String, List<RecordDumpTask>> tableName2RecordDumpTasks =
                    dumpTasks.stream().collect(Collectors.groupingBy(AbstractDumpTask::getObjectName));
            this.registerAndSubmitFileMergeTasks(tableName2RecordDumpTasks);
        }
    }

    @Override
    protected void postDumpTasksSubmitted(ObjectType objectType, List<RecordDumpTask> dumpTasks) {
        Map<ObjectType, Set<String>> type2Names = getToBeDumpedObjectType2ObjectNames();
        int total = type2Names.getOrDefault(objectType, new HashSet<>()).size();
        Set<String> tblNames = dumpTasks.stream().map(AbstractDumpTask::getObjectName).collect(Collectors.toSet());
        // For example, with 10 tables and a batch covering 1 table, the counter drops to 9 and the
        // log shows [9/10].
        log.info("{} \"{}\" is dumping, and several objects are waiting. Remain: [{}/{}]",
                objectType, String.join(", ", tblNames), remainingTblCounter.addAndGet(-1 * tblNames.size()),
                total);

        /*
         * 启动度量信息打印定时任务
         */
        if (!anyDumpTaskSubmitted.get()) {
            // Later batches see the flag set and skip starting another reporter, which then logs
            // the registry's metrics every 5 seconds.
            anyDumpTaskSubmitted.compareAndSet(false, true);
            Slf4jReporter.forRegistry(registry).scheduleOn(logReporterExecutor).build().start(5, TimeUnit.SECONDS);
            log.info("Start up the log reporter task succeed.");
        }
    }

    @Override
    protected void postAllDumpTasksSubmitted(List<RecordDumpTask> dumpTasks) {
        log.info("Start {} record dump threads for {} dump tasks finished",
                parameter.getThreads(), dumpTasks.size());
    }

    /**
     * 注册并提交文件合并任务
     *
     * @param tableName2RecordDumpTasks 按表名分组的导出任务
     */
    private void registerAndSubmitFileMergeTasks(Map<String, List<RecordDumpTask>> tableName2RecordDumpTasks) {
        // The merged file is named after the configured output file, or the encoded table name
        // when none is set. Its directory is taken from the first dump task of the table.
        tableName2RecordDumpTasks.entrySet().stream().map(entry -> {
            String tableName = entry.getKey();
            List<RecordDumpTask> dumpTasks = entry.getValue();
            String realFileName = Objects.isNull(parameter.getOutputFile()) ?
                    ObjectNameFileCodec.encode(tableName) : parameter.getOutputFile();
            FileMergeTask fileMergeTask = new FileMergeTask(realFileName,
                    fileWriterManager.getBlockSize(), fileWriterManager.getBlockRow(), supervisor,
                    parameter.getFileEncoding(), dumpTasks.size(), dumpTasks.get(0).getOutputDirPath(),
                    parameter.getDataFormat(), parameter.getFileSuffixes().get(0));
            // The stream is lazy, so each merge task is put in the map and linked to its dump
            // tasks before it is submitted.
            tableMergeTaskMap.put(tableName, fileMergeTask);
            dumpTasks.forEach(dumpTask -> dumpTask.setFileMergeTask(fileMergeTask));
            return fileMergeTask;
        }).forEach(mergeFilesExecutor::submit);
    }

    /**
     * 初始化控制加工管理器
     */
    private void initControlManager() {
        // Without a control manager there are no functions to configure.
        ControlManager controlManager = parameter.getControlManager();
        if (Objects.isNull(controlManager)) {
            return;
        }
        for (TableInfo tableInfo : parameter.getDatabase().getTableInfoMap().values()) {
            String schemaName = tableInfo.getSchema();
            String tableName = tableInfo.getTable();
            for (ColumnInfo columnInfo : tableInfo.getColumnInfoList()) {
                String columnName = columnInfo.getColumnName();
                // With runtime table names, the schema and table come from each column. Once
                // reassigned, they also apply to later columns of the same table. The data type is
                // still looked up on tableInfo.
                if (parameter.isUseRuntimeTableName()) {
                    // 使用运行时的表名: 取 columnInfo 中记录的库名和表名
                    schemaName = columnInfo.getSchemaName();
                    tableName = columnInfo.getTableName();
                }
                // Columns without a control, or with an empty call stack, are skipped.
                ControlDescription control = controlManager.getControl(schemaName, tableName, columnName);
                if (Objects.isNull(control)) {
                    continue;
                }
                List<SqlFunction> callStacks = control.getCallStacks();
                if (CollectionUtils.isEmpty(callStacks)) {
                    continue;
                }
                for (SqlFunction sqlFunction : callStacks) {
                    // Only user-defined functions get the column, table and data type parameters.
                    // Each gets its own new map.
                    if (sqlFunction instanceof AbstractUserDefinedFunction) {
                        Map<String, Object> paramMap = new HashMap<>();
                        paramMap.put("column_name", columnName);
                        paramMap.put("table_name", tableName);
                        paramMap.put("data_type", tableInfo.getColumnType(columnName));
                        ((AbstractUserDefinedFunction)sqlFunction).setParams(paramMap);
                    }
                }
            }
        }
    }

    /**
     * 判断所有的 file merge task 是否都执行完毕
     */
    private boolean isAllFileMergeTasksFinished() {
        // An empty map counts as finished, so with merging disabled only the dump tasks decide
        // completion.
        return MapUtils.isEmpty(this.tableMergeTaskMap)
                || this.tableMergeTaskMap.entrySet().stream().allMatch(e -> e.getValue().isFinished());
    }

    /**
     * 为表数据dump任务初始化文件写入器
     *
     * @param dumpTasks 表数据dump任务
     */
    private void initFileWriters(List<RecordDumpTask> dumpTasks) throws Exception {
        // For example, a table split into 4 tasks gets a count of 4, which is passed to
        // getFileWriter for that table.
        Map<String, Long> tableTaskCntMap = dumpTasks.stream()
                .collect(Collectors.groupingBy(AbstractDumpTask::getObjectName, Collectors.counting()));
        for (RecordDumpTask recordDumpTask : dumpTasks) {
            String tableName = recordDumpTask.getObjectName();
            Map<String, DataType> colTypeMap =
                    parameter.getDatabase().getTableInfo(recordDumpTask.getObjectName()).getColumnTypeMap();
            try {
                AbstractRollingFileWriterV2 fileWriter = fileWriterManager
                        .getFileWriter(tableName, colTypeMap, tableTaskCntMap.get(tableName).intValue());
                recordDumpTask.setFileWriter(fileWriter);
                // This output directory is what registerAndSubmitFileMergeTasks later hands to the
                // table's merge task.
                recordDumpTask.setOutputDirPath(fileWriter.getFilePath());
                recordDumpTask.setMeter(meter);
            } catch (Exception e) {
                // The failure is logged with the table name and rethrown. Because initFileWriters
                // runs before merge registration, no merge tasks are registered for that batch.
                log.error("Create file writer for table \"{}\" failed. Reason: {}", tableName, e.getMessage());
                throw e;
            }
        }
    }

}
