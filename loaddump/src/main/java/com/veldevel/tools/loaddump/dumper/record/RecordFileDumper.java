/*
 * Dumps table rows into files through a pool of RecordDumpTask workers, with optional per-table
 * file merging. The constructor picks a partition helper by server mode and builds one
 * FileWriterManager from the dump parameters. createDumpTaskGenerator either builds a generator
 * straight from a custom query, or first gathers table entries, partitions and split-key columns
 * for each non-empty table in parallel. dumpRecordAsync then gives each task its file writer,
 * registers and starts merge tasks, and only after that submits the dump tasks. shutdown and
 * shutdownNow close the writers and expire the task caches.
 */
package com.veldevel.tools.loaddump.dumper.record;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.veldevel.partition.calculator.model.TableEntry;
import com.veldevel.tools.loaddump.common.enums.State;
import com.veldevel.tools.loaddump.common.constants.JdbcType;
import com.veldevel.tools.loaddump.common.model.ColumnInfo;
import com.veldevel.tools.loaddump.common.model.DumpParameter;
import com.veldevel.tools.loaddump.common.model.TableEntryInfo;
import com.veldevel.tools.loaddump.common.model.TableInfo;
import com.veldevel.tools.loaddump.common.thread.ExecutorTemplate;
import com.veldevel.tools.loaddump.common.thread.ThreadPoolBuilder;
import com.veldevel.tools.loaddump.context.TaskContext;
import com.veldevel.tools.loaddump.dumper.AbstractDumper;
import com.veldevel.tools.loaddump.dumper.task.AbstractDumpTask;
import com.veldevel.tools.loaddump.dumper.task.record.FileMergeTask;
import com.veldevel.tools.loaddump.dumper.task.record.RecordDumpTask;
import com.veldevel.tools.loaddump.function.AbstractUserDefinedFunction;
import com.veldevel.tools.loaddump.function.SqlFunction;
import com.veldevel.tools.loaddump.function.context.ControlDescription;
import com.veldevel.tools.loaddump.generator.RecordDumpTaskGenerator;
import com.veldevel.tools.loaddump.manager.ControlManager;
import com.veldevel.tools.loaddump.manager.FileWriterManager;
import com.veldevel.tools.loaddump.metrics.MetricRegistry;
import com.veldevel.tools.loaddump.metrics.Slf4jReporter;
import com.veldevel.tools.loaddump.partition.AbstractPartitionHelper;
import com.veldevel.tools.loaddump.partition.MySqlPartitionHelper;
import com.veldevel.tools.loaddump.partition.OraclePartitionHelper;
import com.veldevel.tools.loaddump.utils.CollectionUtils;
import com.veldevel.tools.loaddump.utils.ExceptionUtils;
import com.veldevel.tools.loaddump.utils.StringUtils;
import com.veldevel.tools.loaddump.vmoption.JavaOpts;
import com.veldevel.tools.loaddump.writer.file.AbstractRollingFileWriterV2;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the record dump for the tables in the parameter; the dumper returns itself as the
 * TaskContext from dumpRecordAsync.
 */
public class RecordFileDumper extends AbstractDumper<RecordDumpTask> {

    private static final Logger log = LoggerFactory.getLogger(RecordFileDumper.class);

    /**
     * Fixed in the constructor for the dumper's lifetime; it serves table entry, leader location
     * and partition queries during generator creation.
     */
    private final AbstractPartitionHelper partitionHelper;
    /**
     * Built once from the output settings, it hands out a file writer per table and is closed by
     * both shutdown paths.
     */
    private final FileWriterManager fileWriterManager;

    public RecordFileDumper(DumpParameter parameter) {
        super(parameter);
        // createPartitionHelper reads serverMode and connectionKey, so the super constructor must
        // have set them before this line runs.
        this.partitionHelper = createPartitionHelper();
        this.fileWriterManager = FileWriterManager.builder()
                .filePath(parameter.getDefaultTableDataPath())
                .fileName(parameter.getOutputFile())
                .fileEncoding(parameter.getFileEncoding())
                .fileSuffix(parameter.getFileSuffix())
                .dataFormat(parameter.getDataFormat())
                .blockSizeUnit(parameter.getBlockSizeUnit())
                .blockSize(parameter.getBlockSize())
                .commitSize(parameter.getCommitSize())
                .storageConfig(parameter.getStorageConfig())
                .retainEmptyFile(parameter.isRetainEmptyFiles())
                .build();
    }

    @Override
    public RecordDumpTaskGenerator createDumpTaskGenerator() {
        try {
            // With no custom query SQL, table metadata is queried to plan tasks; with a query SQL,
            // the generator is built from the parameter alone and no table entries are looked up.
            if (StringUtils.isEmpty(parameter.getQuerySql())) {
                return createRecordDumpTaskGenerator();
            } else {
                return new RecordDumpTaskGenerator(parameter);
            }
        } catch (Exception e) {
            // Any failure, checked or not, is logged with its root cause and rethrown unchecked as
            // IllegalStateException.
            log.error("Create record dump task generator failed. Reason: {}.", ExceptionUtils.getRootCauseMessage(e), e);
            throw new IllegalStateException(e);
        }
    }

    @Override
    public TaskContext dumpSchemaAsync() {
        // Schema dumping is not offered by this dumper.
        throw new UnsupportedOperationException("Not implement");
    }

    @Override
    public TaskContext dumpRecordAsync() throws Exception {
        // State is checked before any pool, meter or writer is created.
        super.checkState();
        // Core and maximum size both equal the thread count, and the queue is sized to the task
        // count; for example, 4 threads and 100 tasks leave 96 tasks waiting in the queue.
        this.defaultExecutor = new ThreadPoolBuilder()
                .setCorePoolSize(parameter.getThreads()).setMaximumPoolSize(parameter.getThreads())
                .setQueueSize(dumpTasks.size()).setThreadPrefixName("dump-record-thread-").build();
        MetricRegistry registry = new MetricRegistry();
        // This one meter is handed to every task in initFileWriters, and its registry is the one
        // reported below.
        this.meter = registry.meter("Dump Performance Monitor: ");
        // 初始化每张表共用的 fileWriter，并记录初始化失败的表名及原因
        initFileWriters();
        // 注册每个表的文件合并信息，并提交已经生成的 merge 任务（注意：必须主线程先注册和提交 merge 任务，才能提交 dump task）
        Map<String, List<RecordDumpTask>> tableName2RecordDumpTasks = dumpTasks.stream()
                .filter(e -> e instanceof RecordDumpTask)
                .map(e -> (RecordDumpTask) e)
                .collect(Collectors.groupingBy(AbstractDumpTask::getObjectName));
        // The same grouped map is used for merge registration and for submission, so both steps
        // see identical per-table task lists.
        registerAndSubmitFileMergeTasks(tableName2RecordDumpTasks);
        // 提交数据导出任务
        submitRecordDumpTasks(tableName2RecordDumpTasks);
        // The reporter logs the registry every 5 seconds on logReporterExecutor, starting only
        // after all tasks are queued.
        Slf4jReporter.forRegistry(registry).scheduleOn(this.logReporterExecutor).build().start(5L, TimeUnit.SECONDS);
        log.info("Start {} record dump threads for {} dump tasks finished",
                parameter.getThreads(), dumpTasks.size());
        // RUNNING is set only once every merge and dump task has been submitted.
        this.state = State.RUNNING;
        return this;
    }

    /**
     * The per-table count groups all dump tasks by object name; for example, a table split into 3
     * tasks passes 3 to getFileWriter.
     */
    private void initFileWriters() throws Exception {
        // group all the record dump tasks by table
        Map<String, Long> tableTaskCntMap = dumpTasks.stream()
                .collect(Collectors.groupingBy(AbstractDumpTask::getObjectName, Collectors.counting()));
        // init file writer
        for (AbstractDumpTask dumpTask : dumpTasks) {
            // Tasks of other types get no writer and are skipped.
            if (!(dumpTask instanceof RecordDumpTask)) {
                continue;
            }
            RecordDumpTask recordDumpTask = (RecordDumpTask) dumpTask;
            String tableName = recordDumpTask.getObjectName();
            // Column types come from the table info of the task's object name and are passed to
            // the writer for formatting.
            Map<String, Object> colTypeMap =
                    parameter.getDatabase().getTableInfo(recordDumpTask.getObjectName()).getColumnTypeMap();
            // The order matters: the output dir is taken from the writer and later read by the
            // merge task, and initialize runs last, after writer, dir and meter are set.
            try {
                AbstractRollingFileWriterV2 fileWriter =
                        fileWriterManager.getFileWriter(tableName, colTypeMap, tableTaskCntMap.get(tableName).intValue());
                recordDumpTask.setFileWriter(fileWriter);
                recordDumpTask.setOutputDirPath(fileWriter.getFilePath());
                recordDumpTask.setMeter(this.meter);
                recordDumpTask.initialize(parameter);
            } catch (Exception e) {
                // The first failure stops the loop and propagates out of dumpRecordAsync, so no
                // merge or dump task is submitted.
                log.error("Create file writer for table \"{}\" failed. Reason: {}", tableName, e.getMessage());
                throw e;
            }
        }
    }

    private void registerAndSubmitFileMergeTasks(Map<String, List<RecordDumpTask>> tableName2RecordDumpTasks) {
        // With merging disabled, no merge task is created and each dump task keeps its own output
        // files.
        if (!fileMergeEnabled) {
            return;
        }
        // 遍历任务列表，初始化表的合并文件任务，并更新每个任务的合并文件任务入口，注意这里是累计单个节点内的所有任务
        tableName2RecordDumpTasks.forEach((tableName, dumpTasks) -> {
                    // Only tables split into more than one task need merging; the task count tells
                    // the merge task how many parts to expect, and the first task's output dir
                    // serves as the dir for all of them.
                    if (dumpTasks.size() > 1) {
                        FileMergeTask fileMergeTask = new FileMergeTask(tableName,
                                fileWriterManager.getBlockSize(), fileWriterManager.getBlockRow(),
                                parameter.getFileEncoding(), dumpTasks.size(), dumpTasks.get(0).getOutputDirPath(),
                                parameter.getDataFormat());
                        // The merge map is inherited state and accumulates every table merged on
                        // this node.
                        tableMergeTaskMap.put(tableName, fileMergeTask);
                        dumpTasks.forEach(dumpTask -> dumpTask.setFileMergeTask(fileMergeTask));
                    }
        });
        // 提交表的合并文件任务
        int mergeTableCount = tableMergeTaskMap.size();
        // One thread per merged table lets all merge tasks run at once; for example, 3 multi-task
        // tables give a pool of 3 threads with a queue of 3.
        if (mergeTableCount > 0) {
            mergeFilesExecutor = new ThreadPoolBuilder().setCorePoolSize(mergeTableCount)
                    .setMaximumPoolSize(mergeTableCount).setQueueSize(mergeTableCount)
                    .setThreadPrefixName("dump-file-merge-thread-").build();
            tableMergeTaskMap.values().forEach(e -> mergeFilesExecutor.submit(e));
        }
    }

    /**
     * Tables are taken in the grouped map's iteration order, which groupingBy does not define,
     * while each table's tasks are submitted one after another.
     */
    public void submitRecordDumpTasks(Map<String, List<RecordDumpTask>> tableName2RecordDumpTasks) {
        tableName2RecordDumpTasks.values().forEach(
                    dumpTasks -> dumpTasks.forEach(dumpTask -> defaultExecutor.submit(dumpTask)));
    }

    /**
     * just initialize control manager
     */
    public void initControlManager() {
        // Without a control manager no column needs control function parameters.
        ControlManager controlManager = parameter.getControlManager();
        // 无管控任务
        if (Objects.isNull(controlManager)) {
            return;
        }

        // 初始化 control manager：填充控制函数参数
        for (TableInfo tableInfo : parameter.getDatabase().getTableInfoMap().values()) {
            String schemaName = tableInfo.getSchema();
            String tableName = tableInfo.getTable();
            for (ColumnInfo columnInfo : tableInfo.getColumnInfoList()) {
                String columnName = columnInfo.getColumnName();
                // With runtime table names on, each column's own schema and table replace the
                // table info's names before the control lookup.
                if (parameter.isUseRuntimeTableName()) {
                    schemaName = columnInfo.getSchemaName();
                    tableName = columnInfo.getTableName();
                }
                // Columns without a control, or whose control has no call stack, are left
                // untouched.
                ControlDescription control = controlManager.getControl(schemaName, tableName, columnName);
                if (Objects.isNull(control)) {
                    continue;
                }
                List<SqlFunction> callStacks = control.getCallStacks();
                if (CollectionUtils.isEmpty(callStacks)) {
                    continue;
                }
                for (SqlFunction sqlFunction : callStacks) {
                    // Only user-defined functions receive parameters, and each one gets its own
                    // new map holding the column name, the table name and the column type.
                    if (sqlFunction instanceof AbstractUserDefinedFunction) {
                        Map<String, Object> paramMap = new HashMap<>();
                        paramMap.put("column_name", columnName);
                        paramMap.put("table_name", tableName);
                        paramMap.put("data_type", tableInfo.getColumnType(columnName));
                        ((AbstractUserDefinedFunction) sqlFunction).setParams(paramMap);
                    }
                }
            }
        }
    }

    private RecordDumpTaskGenerator createRecordDumpTaskGenerator() throws Exception {
        // Works on a copy so empty tables can be removed without changing the parameter's table
        // map.
        Set<TableInfo> tableInfoCopies = Sets.newHashSet(parameter.getDatabase().getTableInfoMap().values());
        ConcurrentHashMap<String, TableEntryInfo> tableEntryInfoMap =
                new ConcurrentHashMap<>(tableInfoCopies.size());
        AtomicLong remain = new AtomicLong(tableInfoCopies.size());
        // 空表标记
        Iterator<TableInfo> iter = tableInfoCopies.iterator();
        while (iter.hasNext()) {
            TableInfo tableInfoCopy = iter.next();
            // Empty tables are marked with TableEntryInfo(true) under the table name and are
            // neither queried nor counted in remain.
            if (tableInfoCopy.isEmptyTable()) {
                iter.remove();
                tableEntryInfoMap.put(tableInfoCopy.getTable(), new TableEntryInfo(true));
                remain.decrementAndGet();
            }
        }
        RecordDumpTaskGenerator generator = new RecordDumpTaskGenerator(parameter);
        generator.setMetadataProvider(metadataProvider);
        // When every table is empty, the generator is returned holding only the empty markers.
        if (remain.get() < 1) {
            log.info("Ignore to query table entry for any tables as they are all empty in the schema");
            generator.setTableEntryInfoMap(tableEntryInfoMap);
            return generator;
        }

        // get table entries as concurrent as possible
        boolean isPreviousV4 = serverMode.isPreviousV4();
        boolean hasNoSysPrivilege = parameter.getConnectionKey().hasNoSysPrivileges();
        boolean isSnapshot = parameter.isSnapshot();
        // Leader locations, queried before macro ranges, are needed only for snapshot reads with
        // sys privilege on servers before v4.
        boolean isNeedQueryMacros = isSnapshot && !hasNoSysPrivilege && isPreviousV4;
        boolean isFlashbackUsed = StringUtils.isNotBlank(parameter.getFlashbackScn())
                || StringUtils.isNotBlank(parameter.getFlashbackTimestamp());
        boolean hasNoSysPrivilegePreviousV4 = hasNoSysPrivilege && isPreviousV4;
        // For snapshot reads the latest merged version is stored on the generator even when it is
        // 1 or lower; that case only logs a warning.
        if (isSnapshot) {
            long dataVersion = metadataProvider.queryLatestMergedVersion(serverMode);
            log.info("Query the last merged version success. Last merged version: {}.",
                    dataVersion);
            if (dataVersion <= 1) {
                log.warn("Data can not be dumped out as oceanbase cluster has not merged yet. Data Version: {}",
                        dataVersion);
            }
            generator.setDataVersion(dataVersion);
        }

        Stopwatch stopwatch = Stopwatch.createStarted();
        // Jobs run on up to the configured thread count and are awaited together by waitForResult.
        ExecutorTemplate<Void> template = new ExecutorTemplate<>(
                "query-table-entry-info-", parameter.getThreads());
        for (TableInfo tableInfoCopy : tableInfoCopies) {
            // query table entry, partitions and split keys of each table
            template.submit(() -> {
                remain.decrementAndGet();
                String table = tableInfoCopy.getTable();
                // computeIfAbsent keeps any entry already stored for the table name and otherwise
                // creates an empty one.
                TableEntryInfo tableEntryInfo = tableEntryInfoMap.computeIfAbsent(table, t -> new TableEntryInfo());
                // Without sys privilege on servers before v4 the table entry is not queried and
                // stays null.
                if (hasNoSysPrivilegePreviousV4) {
                    log.warn("Ignore to query table entry for table: \"{}\". (As sys privilege is required prior to v4.0).",
                            table);
                } else {
                    log.info("Querying table entry for: \"{}\"...", table);
                    TableEntry tableEntry = null;
                    // A failed table entry query is only logged, with the stack trace printed in
                    // debug mode, leaving the entry null.
                    try {
                        tableEntry = partitionHelper.queryTableEntry(table);
                        tableEntryInfo.setTableEntry(tableEntry);
                    } catch (Exception e) {
                        log.warn("Query table entry failed. Reason: {}", ExceptionUtils.getMessage(e));
                        if (JavaOpts.isDebugable) {
                            e.printStackTrace();
                        }
                    }
                    if (isNeedQueryMacros) {
                        // A null entry here fails this table's job, since leader locations need
                        // its partition ids.
                        Objects.requireNonNull(tableEntry, "Cannot proceed since table entry is null.");
                        Stopwatch sw4GetLeaderLocation = Stopwatch.createStarted();
                        // The pooled sys connection is closed by try-with-resources; the leader
                        // map covers every partition id in the entry.
                        try (Connection conn = sessionManager.getPooledSysConnection()) {
                            List<Long> partIds = Lists.newArrayList(tableEntry.getPartIdNameMap().keySet());
                            tableEntryInfo.setLeaderMap(partitionHelper.getTableEntryExtractor()
                                    .queryLeaderLocationMap(conn, tableEntry, partIds));
                            log.info("Query leader location for table: \"{}\" before query macro ranges success. Elapsed: {}",
                                    table, sw4GetLeaderLocation);
                        }
                    }
                }

                // Partitions are fetched without sys access only for plain reads, with neither
                // snapshot nor flashback, when no table entry was obtained.
                if (!isSnapshot && !isFlashbackUsed && tableEntryInfo.getTableEntry() == null) {
                    log.info("Query partitions for table: \"{}\"...", table);
                    partitionHelper.queryPartitionsNoSys(table, tableEntryInfo);
                }
                try {
                    // search for unique constraint for split keys
                    Stopwatch sw4GetConstraint = Stopwatch.createStarted();
                    // Split-key columns are appended to the info's list, and a failure fails the
                    // job as an IllegalStateException.
                    tableEntryInfo.getSplitKeyColumns().addAll(querySplitKeyColumns(tableInfoCopy));
                    log.debug("Query split key for table: \"{}\" finished. Elapsed: {}",
                            table, sw4GetConstraint);
                } catch (Exception e) {
                    log.error("Query split key for table: \"{}\" failed. Reason: {}",
                            table, ExceptionUtils.getRootCauseMessage(e));
                    throw new IllegalStateException(e);
                }
                return null;
            });
        }
        // Blocks until every table job finishes, so the map handed to the generator is complete.
        template.waitForResult();
        generator.setTableEntryInfoMap(tableEntryInfoMap);
        log.info("Query all table entries success. Elapsed: {}", stopwatch);
        return generator;
    }


    /**
     * Split keys are chosen in order: primary key columns, then the hidden __pk_increment column
     * when enabled, then the best non-null unique key, else an empty list.
     */
    private List<String> querySplitKeyColumns(TableInfo tableInfo) throws Exception {
        String schemaName = tableInfo.getSchema();
        String tableName = tableInfo.getTable();

        List<String> pkCols = metadataProvider.queryPrimaryKeyList(serverMode, schemaName, tableName);
        // The primary key list is stored on the table info even when it is empty.
        tableInfo.setPrimaryCols(pkCols);
        if (CollectionUtils.isNotEmpty(pkCols)) {
            return Lists.newArrayList(pkCols);
        }
        if (parameter.isEnableHiddenPk()) {
            return Lists.newArrayList("__pk_increment");
        }

        // search for unique constraint
        tableInfo.setNotNullUniqueKeyMap(metadataProvider.queryNonNullUniqueKeyMap(serverMode, schemaName, tableName));
        // An empty list means the table has no split key.
        if (MapUtils.isEmpty(tableInfo.getNotNullUniqueKeyMap())) {
            // no constraints found
            return Lists.newArrayList();
        }
        // choose the unique key with the lowest column-type weighted score
        return findShortestLenUniqueKey(tableInfo);
    }


    /**
     * Scores each unique key as its column count plus a weight per column: 1 numeric, 2 string, 3
     * date, 4 other; for example, (id INT) scores 2 and (code VARCHAR, day DATE) scores 7, so id
     * wins.
     */
    private List<String> findShortestLenUniqueKey(TableInfo tableInfo) {
        Map<String, List<String>> uniqueKeyMap = tableInfo.getNotNullUniqueKeyMap();

        TreeMap<Integer, List<String>> multimap = new TreeMap<>();
        for (Map.Entry<String, List<String>> entry : uniqueKeyMap.entrySet()) {
            int totalScore = entry.getValue().size();
            for (String columnName : entry.getValue()) {
                String dataType = tableInfo.getColumnTypeName(columnName);
                if (JdbcType.isNumericType(dataType)) {
                    totalScore++;
                } else if (JdbcType.isStringType(dataType)) {
                    totalScore += 2;
                } else if (JdbcType.isDateType(dataType)) {
                    totalScore += 3;
                } else {
                    // unhandled type
                    totalScore += 4;
                }
            }
            // getOrDefault returns a fresh list for a new score, which putIfAbsent then stores;
            // for a known score the stored list is appended in place.
            List<String> uniqueConstraintNames = multimap.getOrDefault(totalScore, new ArrayList<>());
            uniqueConstraintNames.add(entry.getKey());
            multimap.putIfAbsent(totalScore, uniqueConstraintNames);
        }
        // The caller has checked that the map is non-empty; on a tied lowest score, the constraint
        // met first in uniqueKeyMap's iteration order wins.
        String uniqueConstraintName = multimap.firstEntry().getValue().get(0);
        log.debug("Find the shortest length unique constraint success. Constraint name: \"{}\"",
                uniqueConstraintName);
        return uniqueKeyMap.get(uniqueConstraintName);
    }

    private AbstractPartitionHelper createPartitionHelper() {
        // Oracle mode gets the Oracle helper and every other mode gets the MySQL helper.
        return serverMode.isOracleMode() ? new OraclePartitionHelper(connectionKey) : new MySqlPartitionHelper(connectionKey);
    }

    @Override
    public void shutdown() throws Exception {
        // Super shutdown runs first, then the writers close; the cast requires every entry in
        // dumpTasks to be a RecordDumpTask.
        super.shutdown();
        fileWriterManager.close();
        dumpTasks.forEach(recordDumpTask -> ((RecordDumpTask) recordDumpTask).expireCache());
    }

    @Override
    public void shutdownNow() throws Exception {
        // Same order as shutdown, but after the immediate super shutdown.
        super.shutdownNow();
        fileWriterManager.close();
        dumpTasks.forEach(recordDumpTask -> ((RecordDumpTask) recordDumpTask).expireCache());
    }
}
