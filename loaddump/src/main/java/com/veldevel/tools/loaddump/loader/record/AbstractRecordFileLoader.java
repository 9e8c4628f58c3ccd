/*
 * Prepares and runs a bulk load of record files into the database. prepare either restores
 * unfinished subfiles from a Kryo checkpoint or builds new ones, can truncate or delete from
 * target tables, and then either opens one direct-path connection per table or caches table
 * entries and key metadata. loadRecordAsync reorders the subfiles, starts a load-status refresher,
 * and creates one writer pool and ring buffer per leader server. It then starts the subclass
 * reader and a metrics reporter. prepare must run first because it fills the shared table maps
 * that the writers read; shutdown drains buffered records, while shutdownNow drops them.
 */
package com.veldevel.tools.loaddump.loader.record;

import com.alibaba.druid.pool.DruidDataSource;
import com.alipay.oceanbase.rpc.ObGlobal;
import com.alipay.oceanbase.rpc.protocol.payload.impl.ObLoadDupActionType;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.veldevel.partition.calculator.ObPartIdCalculator;
import com.veldevel.partition.calculator.cache.ObTableCache;
import com.veldevel.partition.calculator.helper.TableEntryExtractor;
import com.veldevel.partition.calculator.model.TableEntry;
import com.veldevel.partition.calculator.model.TableEntryKey;
import com.veldevel.tools.loaddump.common.enums.State;
import com.veldevel.tools.loaddump.common.enums.DirectLoadType;
import com.veldevel.tools.loaddump.common.model.LoadStatus;
import com.veldevel.tools.loaddump.common.enums.ObjectType;
import com.veldevel.tools.loaddump.common.enums.ServerMode;
import com.veldevel.tools.loaddump.common.enums.TaskType;
import com.veldevel.tools.loaddump.common.model.ConnectionKey;
import com.veldevel.tools.loaddump.common.model.Database;
import com.veldevel.tools.loaddump.common.model.LoadParameter;
import com.veldevel.tools.loaddump.common.model.ServerStatus;
import com.veldevel.tools.loaddump.common.model.SubFile;
import com.veldevel.tools.loaddump.common.model.TableInfo;
import com.veldevel.tools.loaddump.common.model.TaskDetail;
import com.veldevel.tools.loaddump.common.model.TaskState;
import com.veldevel.tools.loaddump.common.thread.ExecutorTemplate;
import com.veldevel.tools.loaddump.common.thread.NamedThreadFactory;
import com.veldevel.tools.loaddump.common.thread.ThreadPoolBuilder;
import com.veldevel.tools.loaddump.context.LoadContext;
import com.veldevel.tools.loaddump.common.TaskContext;
import com.veldevel.tools.loaddump.directpath.DirectPathConnection;
import com.veldevel.tools.loaddump.loader.AbstractLoader;
import com.veldevel.tools.loaddump.loader.ILoader;
import com.veldevel.tools.loaddump.metrics.Meter;
import com.veldevel.tools.loaddump.metrics.MetricRegistry;
import com.veldevel.tools.loaddump.metrics.Slf4jReporter;
import com.veldevel.tools.loaddump.parser.record.Record;
import com.veldevel.tools.loaddump.parser.record.RecordWithFieldInfo;
import com.veldevel.tools.loaddump.parser.record.csv.CsvFormat;
import com.veldevel.tools.loaddump.ringbuffer.RingBufferGroup;
import com.veldevel.tools.loaddump.utils.CollectionUtils;
import com.veldevel.tools.loaddump.utils.DBUtils;
import com.veldevel.tools.loaddump.utils.ExceptionUtils;
import com.veldevel.tools.loaddump.utils.NumberUtils;
import com.veldevel.tools.loaddump.utils.SerializeUtils;
import com.veldevel.tools.loaddump.utils.SqlNotesUtil;
import com.veldevel.tools.loaddump.utils.SqlUtils;
import com.veldevel.tools.loaddump.utils.StringUtils;
import com.veldevel.tools.loaddump.utils.TimeUtils;
import com.veldevel.tools.loaddump.writer.oceanbase.AbstractOceanBaseWriter;
import com.veldevel.tools.loaddump.writer.oceanbase.DirectPathWriter;
import com.veldevel.tools.loaddump.writer.oceanbase.JdbcClientWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 批量加载记录类型文件，进入load data的执行前准备
 * 
 */
public abstract class AbstractRecordFileLoader extends AbstractLoader {

    private static final Logger log = LoggerFactory.getLogger(AbstractRecordFileLoader.class);
    /**
     * Pause in milliseconds after tables are cleaned. More than ten cleaned tables get the full
     * 10000 ms, and fewer get half of it, 5000 ms.
     */
    private static final int SCHEMA_REFRESH_TIME = 10_000;
    /**
     * Holds every meter created through registerMeter. The Slf4jReporter started in
     * startLogReporter prints all of them from this one registry.
     */
    private final MetricRegistry registry = new MetricRegistry();

    protected long blockSize;
    protected Database database;
    /**
     * Multiplied by the configured thread count in getReaderThreads to size the reader side.
     */
    protected double readWriteRatio;
    /**
     * On a retry this file is read to recover subfiles, and on a new run it is written after the
     * subfiles are prepared.
     */
    protected String checkpointPath;
    /**
     * Created in startWriter, with one channel registered per leader server. It is null before
     * that, which is why shutdown and shutdownNow test it first.
     */
    protected RingBufferGroup bufferGroup;
    protected ExecutorService readerExecutor; // 文件解析器
    protected Map<String, CsvFormat> csvFormatMap;
    /**
     * Keyed by table name. An empty Optional means the entry query failed. Only tables with data
     * files get a key, and only in non-direct mode.
     */
    protected final Map<String, Optional<TableEntry>> tableEntryMap; // 表的元数据备份
    /**
     * Single-thread scheduler. Its DiscardOldestPolicy drops the oldest queued task on rejection
     * instead of throwing.
     */
    protected final ScheduledExecutorService logReporterExecutor; // Log报告执行器
    /**
     * Runs refreshObserverLoadStatus every 200 ms, but only in non-direct mode, since
     * startLoadRefresher returns early otherwise.
     */
    protected final ScheduledExecutorService loadRefreshExecutor; // 状态刷新执行器
    protected final Map<String, Map<Long, String>> tablePartLeaderMap; // 表与partition的leader位置
    /**
     * Maps table, then partition id, to a LoadStatus. JDBC writers get this same map, and the
     * refresher updates existing LoadStatus objects in place so the writers see new values without
     * a new lookup.
     */
    protected final Map<String, Map<Long, LoadStatus>> tableLoadStatusMap; // 表与load的状态

    /**
     * Gathers the writers of every leader pool so that shutdown can stop each of them.
     */
    private final List<AbstractOceanBaseWriter> oceanBaseWriters = new ArrayList<>();
    protected TableEntryExtractor extractor = new TableEntryExtractor();
    protected LoadContext loadCtx; // 加载上下文环境
    /**
     * Maps table name to a direct-path connection. It is built once, by buildDirectLoadConnMaps,
     * and shared with LoadContext and every DirectPathWriter.
     */
    private ConcurrentHashMap<String, DirectPathConnection> directLoadConnMap;

    /**
     * Set on the first permission failure when querying table entries or leader locations, so the
     * warning is logged only once. Later failures still fall back to empty data.
     */
    private boolean noAuthOnQueryLeaderLocation;
    /**
     * Set when server memory load cannot be queried. getServerStatus passes it on with the status
     * map.
     */
    private boolean noAuthOnMonitorMemTable;

    /**
     * Only copies settings out of the parameter and creates the shared maps and the two
     * schedulers. No database work is done until prepare.
     */
    public AbstractRecordFileLoader(LoadParameter parameter) {
        super(parameter);
        this.csvFormatMap = parameter.initCsvFormatMap();
        this.database = parameter.getDatabase();
        this.blockSize = parameter.getBlockSize();
        this.readWriteRatio = parameter.getReadWriteRatio();
        this.checkpointPath = parameter.getCheckpointPath();
        this.tableEntryMap = new ConcurrentHashMap<>(16);
        this.tablePartLeaderMap = new ConcurrentHashMap<>(16);
        this.tableLoadStatusMap = new ConcurrentHashMap<>(16);
        this.logReporterExecutor = new ScheduledThreadPoolExecutor(1,
                new NamedThreadFactory("log-reporter-"), new ThreadPoolExecutor.DiscardOldestPolicy());
        this.loadRefreshExecutor = new ScheduledThreadPoolExecutor(1,
                new NamedThreadFactory("load-refresher-"), new ThreadPoolExecutor.DiscardOldestPolicy());
    }

    /**
     * Fixes the subfile list, then builds the LoadContext and either the direct-path connections
     * or the cached table metadata. It finally writes the checkpoint, but only on a new run, and
     * moves the state to PREPARE. The return value lets calls be chained.
     */
    @Override
    public ILoader prepare() throws Exception {
        // 为Reader, Writer以及其他的预先初始化
        // 重试机制的过程中，如果加载过程中，所有的检查点信息存储能够序列化，那么就可以从上一次的任务中恢复出来
        ExecutorTemplate.setPoolSize(parameter.getThreads());
        // Retry path: the subfile list comes from the checkpoint, not from scanning the input
        // path.
        if (parameter.isRetry()) { // 由上次断点续传任务的开始恢复
            File checkpoint = new File(checkpointPath);
            // A directory at the checkpoint path is rejected the same way as a missing file.
            if (!checkpoint.exists() || checkpoint.isDirectory()) {
                throw new FileNotFoundException(
                        "The file: \"" + checkpointPath + "\" is missing");
            }
            List<SubFile> persistFiles = SerializeUtils.deserializeListByKryo(checkpointPath);
            Preconditions.checkState(ObjectUtils.isNotEmpty(persistFiles),
                    "No subfiles are recovered from the checkpoint file");

            // 从读取到文件中的subFiles, 过滤出非SUCCESS状态的文件重新加载
            List<SubFile> recoveryFiles = new ArrayList<>();
            // Only subfiles not in SUCCESS state are loaded again. Their parsed and loaded
            // counters restart at zero, so progress is counted from scratch for each file being
            // redone.
            for (SubFile persistFile : persistFiles) {
                if (TaskState.SUCCESS != persistFile.getTaskState()) {
                    persistFile.getParsedCount().set(0);
                    persistFile.getLoadedCount().set(0);
                    // The storage config is taken from the current parameter, not from the
                    // checkpoint.
                    persistFile.getResource().setStorageConfig(parameter.getStorageConfig());
                    persistFile.setMessage(null);
                    recoveryFiles.add(persistFile);
                }
            }

            // Fails when every recovered subfile is already SUCCESS, since there would be nothing
            // left to load.
            Preconditions.checkState(ObjectUtils.isNotEmpty(recoveryFiles),
                    "Maybe all the subfiles have already been load finished");
            parameter.setSubFiles(recoveryFiles);

            // 将这些文件绑定的表标记为有数据文件
            for (SubFile recoveryFile : recoveryFiles) {
                // Each recovered file must still map to a known table. Marking that table as
                // having data files brings it back into the metadata preload and the leader
                // shuffle, which both skip tables without data files.
                TableInfo tableInfo = parameter.getDatabase().getTableInfo(recoveryFile.getObjectName());
                if (tableInfo == null) {
                    throw new IllegalArgumentException("The file: '"
                            + recoveryFile.getFilePath() + "' has a binding table: '"
                            + recoveryFile.getObjectName() + "', but the table could not be found.");
                }
                tableInfo.setWithDatafiles(true);
            }

            log.info("Recovery {} non-success subfiles finished", recoveryFiles.size());
        } else { // 预备数据文件
            // The tables are cleaned right after the subfiles are generated, because
            // truncateTableIfNecessary only touches tables marked as having data files.
            parameter.setSubFiles(generateSubFiles());
            truncateTableIfNecessary();
            Preconditions.checkArgument(ObjectUtils.isNotEmpty(parameter.getSubFiles()),
                    "No subfiles are generated from path: %s", filePath);
            // Every new subfile starts in INITIAL state as a TABLE object in the current schema.
            // Its TaskDetail is bound to the table name as a LOAD_RECORD task.
            for (SubFile subFile : parameter.getSubFiles()) {
                subFile.setTaskState(TaskState.INITIAL);
                subFile.setObjectType(ObjectType.TABLE.getName());
                subFile.setSchemaName(database.getSchemaName());
                subFile.setTaskDetail(new TaskDetail());
                subFile.getTaskDetail().setState(TaskState.INITIAL);
                subFile.getTaskDetail().setTaskType(TaskType.LOAD_RECORD);
                subFile.getTaskDetail().setObject(subFile.getObjectName());
                subFile.getTaskDetail().setType(ObjectType.TABLE.getName());
            }
        }

        // 构建Load的上下文环境
        this.loadCtx = new LoadContext(parameter);
        // Direct mode needs no partition or leader data, because each table gets its own
        // direct-path connection. The JDBC path instead needs table entries to compute partition
        // ids.
        if (parameter.isDirectMode()) {
            buildDirectLoadConnMaps();
            loadCtx.setDirectLoadConnMap(directLoadConnMap);
        } else {
            // 预先缓存一次表与分区信息, 方便计算partId和集群分区的leader地址
            preloadTableEntryCollection();
        }

        // A retry keeps the checkpoint it was started from, so the file is written only on a new
        // run.
        if (!parameter.isRetry()) {
            try {
                SerializeUtils.serializeListByKryo(parameter.getSubFiles(), checkpointPath);
            } catch (Exception e) {
                // 当检查点文件序列化失败，不影响数据导入，但却无法重试，标识为不可写
                parameter.setCanWrite(false);
                // If the checkpoint cannot be written, canWrite becomes false and the load goes on
                // without the ability to resume.
                log.warn("Unable to serialize the checkpoint file. But it won't affect the data integrity. Reason: {}.",
                        ExceptionUtils.getRootCauseMessage(e));
            }
        }

        this.state = State.PREPARE;
        return this;
    }

    /**
     * Fills table metadata for the JDBC path in two parallel passes. The first queries primary
     * keys, plus not-null unique keys when needed. The second queries a TableEntry for each table
     * with data files and sets up its load-status map. Each pass waits for all its tasks before
     * going on.
     */
    private void preloadTableEntryCollection() throws Exception {
        ServerMode serverMode = this.database.getServerMode();
        // Key lookup is skipped only when the server is in Oracle mode and isPrevious("2.2.76") is
        // true; in every other case it runs.
        boolean queryPkFlag = !serverMode.isOracleMode() || !serverMode.isPrevious("2.2.76");
        if (queryPkFlag) {
            // 预先查询主键信息
            log.info("Querying primary/unique constraints metadata for data replacing...");
            ExecutorTemplate<Void> queryConstraintTemplate
                    = new ExecutorTemplate<>("query-table-constraints-", parameter.getThreads());
            this.database.getTableInfoMap().values().forEach(tableInfo -> queryConstraintTemplate.submit(() -> {
                String schemaName = tableInfo.getSchema();
                String tableName = tableInfo.getTable();
                try {
                    tableInfo.setPrimaryCols(metadataProvider.queryPrimaryKeyList(serverMode, schemaName, tableName));
                    // Unique keys are fetched only for tables without a primary key, and only when
                    // replacing data in Oracle mode or when retrying.
                    if (CollectionUtils.isEmpty(tableInfo.getPrimaryCols())
                            && (parameter.isReplaceData() && serverMode.isOracleMode() || parameter.isRetry())) {
                        Map<String, List<String>> uniqueKeys = metadataProvider.queryUniqueKeyMap(serverMode, schemaName, tableName);
                        //唯一索引包含可为空的列，直接过滤
                        Iterator<Entry<String, List<String>>> iterator = uniqueKeys.entrySet().iterator();
                        while (iterator.hasNext()) {
                            Entry<String, List<String>> next = iterator.next();
                            // A unique key is dropped if any of its columns is nullable. For
                            // example, a key on (a, b) with b nullable is removed, while one on
                            // (a) with a NOT NULL is kept.
                            boolean nullable = next.getValue().stream().filter(e -> tableInfo.isNullable(e)).findAny().isPresent();
                            if (nullable) {
                                iterator.remove();
                            }
                        }
                        tableInfo.setNotNullUniqueKeyMap(uniqueKeys);
                    }
                } catch (Exception e) {
                    // A failed key query is only logged. The table keeps whatever key columns it
                    // already had, and preparePrimaryForReplace still runs.
                    log.error("Querying primary/unique key failed. Reason: ", e);
                }
                tableInfo.preparePrimaryForReplace();
            }));
            queryConstraintTemplate.waitForResult();
        }

        // The scan works on a copy of the table set, so removing tables without data files does
        // not change the database's own map.
        Set<TableInfo> tableInfoCopies = Sets.newHashSet(this.database.getTableInfoMap().values());
        AtomicLong remain = new AtomicLong(tableInfoCopies.size());
        Iterator<TableInfo> iter = tableInfoCopies.iterator();
        while (iter.hasNext()) {
            TableInfo tableInfo = iter.next();
            if (!tableInfo.isWithDatafiles()) { // 无文件数据的表不需要去预先加载表元数据信息
                iter.remove();
                remain.decrementAndGet();
                log.debug("Ignore to query table entry for table: \"{}\" without datafiles. Remain: {}",
                        tableInfo.getTable(), remain);
            }
        }

        // Returning here skips the thread pool entirely when no table has data files.
        if (remain.get() <= 0) {
            log.info("Ignore to query table entry for any tables as they are all without datafiles");
            return;
        }

        ExecutorTemplate<Void> template = new ExecutorTemplate<>("preload-table-entry-", parameter.getThreads());
        // Three sources are possible. A public-cloud account on a pre-4.0 server gets a built-in
        // single-partition entry. A 4.0-or-later server is queried through the business data
        // source. Older servers are queried through the system data source.
        boolean isSubsequentV4 = serverMode.isSubsequent("4.0.0.0");
        boolean isPubCloud = connectionKey.hasNoSysPrivileges();
        for (TableInfo tableInfoCopy : tableInfoCopies) {
            template.submit(() -> {
                String table = tableInfoCopy.getTable();
                TableEntryKey tableEntryKey = connectionKey.createTableEntryKey(table);
                TableEntry tableEntry;
                if (isPubCloud && !isSubsequentV4) {
                    tableEntry = getTableEntryForPubCloud(tableEntryKey);
                } else if (isSubsequentV4) {
                    try {
                        tableEntry = extractor.queryTableEntry(sessionManager.getBusinessDataSource(), tableEntryKey, true);
                    } catch (Exception e) {
                        // 可能是业务租户权限不足
                        tableEntry = null;
                        if (!this.noAuthOnQueryLeaderLocation) {
                            log.warn("No authorized to query system tables/views, partition-based load balance will be disabled. Detail message: {}", e.getMessage());
                            this.noAuthOnQueryLeaderLocation = true;
                        }
                    }
                } else {
                    tableEntry = extractor.queryTableEntry(sessionManager.getSystemDataSource(), tableEntryKey, false);
                }

                ObTableCache.getInstance().addTableEntry(tableEntry);
                tableEntryMap.put(table, Optional.ofNullable(tableEntry));
                // Every table that reaches this point gets an empty, concurrent partition-status
                // map. refreshObserverLoadStatus fills it later.
                tableLoadStatusMap.put(table, new ConcurrentHashMap<>(16));
                long r = remain.decrementAndGet();
                log.info("Query table entry for table: \"{}\" finished. Remain: {}", table, r);
                return null;
            });
        }

        template.waitForResult();
    }

    /**
     * Builds a minimal entry with a partition count of one, copying its names and server mode from
     * the key. No system views are queried, so tables are treated as having a single partition.
     */
    private TableEntry getTableEntryForPubCloud(TableEntryKey tableEntryKey) {
        TableEntry tableEntry = new TableEntry();
        tableEntry.setPartitionNum(1);
        tableEntry.setTableName(tableEntryKey.getTableName());
        tableEntry.setTenantName(tableEntryKey.getTenantName());
        tableEntry.setClusterName(tableEntryKey.getClusterName());
        tableEntry.setDatabaseName(tableEntryKey.getSchemaName());
        tableEntry.setServerMode(tableEntryKey.getServerMode());
        return tableEntry;
    }

    /**
     * Runs truncate table, or delete from when only deletion is requested, in parallel on every
     * non-empty table that has data files. It throws if any statement fails, then sleeps so the
     * server can refresh its schema.
     */
    private void truncateTableIfNecessary() {
        if (!this.parameter.isTruncatable() && !this.parameter.isDeleteable()) {
            log.debug("Ignore to clean any tables as --truncate-table or --delete-from-table is not specified");
            return;
        }

        // 执行truncate命令
        Set<TableInfo> tableInfoCopies = Sets.newHashSet(this.database.getTableInfoMap().values());
        AtomicLong remain = new AtomicLong(tableInfoCopies.size());
        Iterator<TableInfo> iter = tableInfoCopies.iterator();
        // 跳过空表和没有datafiles的表的truncate命令
        while (iter.hasNext()) {
            TableInfo tableInfo = iter.next();
            if (tableInfo.isEmptyTable() || !tableInfo.isWithDatafiles()) {
                iter.remove();
                remain.decrementAndGet();
                log.info("Ignore to clean the empty table or table without data files: {}. Remain: {}",
                        tableInfo.getSchemaTable(), remain);
            }
        }
        if (remain.get() <= 0) {
            log.debug("Ignore to clean any tables as they are all empty in the schema");
            return;
        }

        // Each task returns true or false instead of throwing, so all statements run to the end
        // before the check below looks at the results.
        ExecutorTemplate<Boolean> template = new ExecutorTemplate<>("truncate-table-");
        for (TableInfo tableInfoCopy : tableInfoCopies) {
            template.submit(() -> {
                String ddl;
                // truncate wins when both flags are set. delete is used only when truncation is
                // not requested.
                if (parameter.isTruncatable()) {
                    ddl = "truncate table " + tableInfoCopy.getSchemaTable();
                } else {
                    ddl = "delete from " + tableInfoCopy.getSchemaTable();
                }
                try (Connection conn = sessionManager.getPooledBizConnection();
                     PreparedStatement ps = conn.prepareStatement(SqlNotesUtil.addLoaderDumperNotes(ddl))) {
                    Stopwatch elapsed = Stopwatch.createStarted();
                    ps.execute();
                    remain.decrementAndGet();
                    log.info("Exec {} finished. Elapsed: {}. Remain: {}", ddl, elapsed.stop(), remain);
                    return true;
                } catch (Exception e) {
                    log.error("Exec {} failed. Error: {}", ddl, ExceptionUtils.getRootCauseMessage(e));
                    return false;
                }
            });
        }

        List<Boolean> results = template.waitForResult();
        // One failed table aborts the whole preparation, even though the other tables have already
        // been cleaned.
        if (results.stream().anyMatch(e -> !e)) {
            throw new RuntimeException("Truncate some tables failed.");
        }

        // 清理表之后等待一段时间，让observer刷新schema
        int refreshTime = tableInfoCopies.size() > 10 ? SCHEMA_REFRESH_TIME : (SCHEMA_REFRESH_TIME / 2);
        TimeUtils.sleep(TimeUnit.MILLISECONDS, refreshTime);
        log.info("Wait {} ms for observer to refresh schema finished", refreshTime);
    }

    /**
     * Parses the first row
     */
    protected abstract RecordWithFieldInfo parseFirstRecord(final SubFile subFile);

    /**
     * Direct mode only groups subfiles by table, because each table has one connection. Otherwise
     * the subfiles are spread across partition leaders to balance the write load.
     */
    protected void reorganizeSubFiles() throws Exception {
        if (this.parameter.isDirectMode()) {
            groupAndSortByTable();
        } else {
            shuffleByLeaderLocation();
        }
    }

    /**
     * Keeps each table's subfiles together and puts the tables with more subfiles first. For
     * example, t1 with 3 files and t2 with 5 gives t2's five, then t1's three. The sort is stable,
     * so tables with equal counts keep the map's iteration order.
     */
    protected void groupAndSortByTable() {
        // 按表分组，数据文件多的表排在前面
        List<SubFile> groupedAndSorted = this.parameter.getSubFiles().stream().collect(Collectors.groupingBy(SubFile::getObjectName))
                .entrySet().stream().sorted(Comparator.comparingInt(entry -> -entry.getValue().size()))
                .flatMap(entry -> entry.getValue().stream())
                .collect(Collectors.toList());
        this.parameter.setSubFiles(groupedAndSorted);
    }

    /**
     * Builds a partition-to-leader map for each table with data files, then reorders the subfiles
     * so that consecutive files go to different leaders. The maps it fills also decide how many
     * writer pools are created later.
     */
    protected void shuffleByLeaderLocation() throws Exception {
        Set<String> tableNameCopies = Sets.newHashSet(this.database.getTableNames());
        boolean subsequentV4 = !this.database.getServerMode().isPrevious("4.0.0.0");
        AtomicInteger remain = new AtomicInteger(tableNameCopies.size());
        Iterator<String> iter = tableNameCopies.iterator();
        while (iter.hasNext()) {
            String table = iter.next();
            if (!this.database.getTableInfo(table).isWithDatafiles()) { // 无文件数据的表不需要去查询分布信息
                iter.remove();
                remain.decrementAndGet();
                log.debug("Ignore to shuffle data files for table: \"{}\" without datafiles. Remain: {}", table, remain);
            }
        }

        if (remain.get() <= 0) {
            log.info("Ignore to shuffle data files for any tables as they are all without datafiles");
            return;
        }

        // 分区以及leaderServer映射关系构建
        boolean noSys = connectionKey.hasNoSysPrivileges() && !subsequentV4;
        if (noSys) {
            tableNameCopies.forEach(table -> this.tablePartLeaderMap.put(table, new HashMap<>()));
        } else {
            ExecutorTemplate<Map<String, Map<Long, String>>> template = new ExecutorTemplate<>("query-leader-location-"
                    , parameter.getThreads());
            if (subsequentV4) {
                DruidDataSource dataSource = sessionManager.getBusinessDataSource();
                for (String table : tableNameCopies) {
                    Optional<TableEntry> nullableEntry = tableEntryMap.get(table);
                    template.submit(() -> {
                        Map<String, Map<Long, String>> map = new HashMap<>();
                        // A table whose entry query failed gets an empty leader map, so its
                        // subfiles land in the default bucket.
                        if (!nullableEntry.isPresent()) {
                            map.put(table, new HashMap<>());
                            return map;
                        }
                        TableEntry entry = nullableEntry.get();
                        try (Connection conn = dataSource.getConnection()) {
                            // On 4.0 or later a failed leader query is caught per table. The table
                            // gets an empty map and the load goes on. The older branch below lets
                            // the exception escape the task instead.
                            try {
                                map.put(table, extractor.queryLeaderLocationMap(conn, nullableEntry.get(), Lists.newArrayList(entry.getPartIdNameMap().keySet()), true));
                            } catch (Exception e) {
                                // 可能是业务租户权限不足
                                if (!this.noAuthOnQueryLeaderLocation) {
                                    log.warn("No authorized to query system tables/views, partition-based load balance will be disabled. Detail message: {}", e.getMessage());
                                    this.noAuthOnQueryLeaderLocation = true;
                                }
                                map.put(table, new HashMap<>());
                            }
                        } finally {
                            // The finally block counts a table as done whether its query succeeded
                            // or not, so the logged remainder always reaches zero.
                            remain.decrementAndGet();
                            log.info("Query leader location of table: \"{}\" finished. Remain: {}", table, remain);
                        }
                        return map;
                    });
                }
                // Each task returns a one-entry map. They are merged here, and since each table is
                // submitted once, keys do not collide.
                tablePartLeaderMap.putAll(template.waitForResult().stream().flatMap(e -> e.entrySet().stream())
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
            } else {
                DruidDataSource dataSource = sessionManager.getSystemDataSource();
                for (String table : tableNameCopies) {
                    Optional<TableEntry> nullableEntry = tableEntryMap.get(table);
                    template.submit(() -> {
                        if (!nullableEntry.isPresent()) {
                            Map<String, Map<Long, String>> map = new HashMap<>();
                            map.put(table, new HashMap<>());
                            return map;
                        }
                        TableEntry entry = nullableEntry.get();
                        try (Connection conn = dataSource.getConnection()) {
                            Map<String, Map<Long, String>> map = new HashMap<>();
                            map.put(table, extractor.queryLeaderLocationMap(conn, entry, Lists.newArrayList(entry.getPartIdNameMap().keySet())));
                            return map;
                        } finally {
                            remain.decrementAndGet();
                            log.info("Query leader location of table: \"{}\" finished. Remain: {}", table, remain);
                        }
                    });
                }
                tablePartLeaderMap.putAll(template.waitForResult().stream().flatMap(e -> e.entrySet().stream())
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
            }
        }

        // 首先计算subfile对应的leader location
        List<SubFile> subfiles = parseFirstRowAndCalculatePartId(parameter.getSubFiles(), subsequentV4);
        parameter.setSubFiles(subfiles);
    }

    /**
     * Parses the first record of each subfile in parallel, computes its partition id and leader,
     * and buckets the file by leader. The result puts files without a first record first, in
     * shuffled order. It then interleaves the leader buckets one file per bucket per pass, so
     * adjacent files tend to go to different servers.
     */
    private List<SubFile> parseFirstRowAndCalculatePartId(final List<SubFile> files, boolean subsequentV4) {
        ExecutorTemplate<Void> template = new ExecutorTemplate<>("parse-first-record"
                , parameter.getThreads());
        AtomicInteger total = new AtomicInteger(files.size());
        Map<String, List<SubFile>> locationMap = new HashMap<>(16);
        List<SubFile> subfiles = new ArrayList<>();
        log.info("Waiting to calculate leader for {} subfiles....", files.size());
        files.stream().filter(Objects::nonNull).forEach(subFile -> {
            template.submit(() -> {
                RecordWithFieldInfo firstRecordWithFieldInfo = parseFirstRecord(subFile);
                // A file whose first record is null cannot be placed. It is kept apart and later
                // put, shuffled, ahead of all bucketed files.
                if (firstRecordWithFieldInfo == null) {
                    log.warn("Ignore the first null record. File: {}", subFile.getUniquePath());
                    synchronized (subfiles) {
                        subfiles.add(subFile);
                    }
                    return null;
                }

                String table = subFile.getObjectName();
                // With automatic column mapping, a file whose header shares no column name with
                // the table is still kept. It is tagged with a message and sent to the default
                // bucket instead of being dropped.
                if (parameter.isAutoColumnMapping()) {
                    Set<String> fieldNames = firstRecordWithFieldInfo.getFieldIndexMapping().keySet();
                    boolean atLeastOneColumnNameMatch = Arrays.stream(this.database.getTableInfoMap().get(table).getCsvHeaders())
                            .filter(e -> fieldNames.contains(e)).findAny().isPresent();
                    if (!atLeastOneColumnNameMatch) {
                        subFile.setMessage("No column name matches table structure, check file content");
                        synchronized (locationMap) {
                            locationMap.putIfAbsent("0.0.0.0", new ArrayList<>());
                            locationMap.get("0.0.0.0").add(subFile);
                        }
                        return null;
                    }
                }

                Record firstRecord = firstRecordWithFieldInfo.getRecord();
                // sql类型的文件, 需要将sql获取出来还原成数据记录
                if (firstRecord.isParsed() && StringUtils.isNotBlank(firstRecord.getOriginContent())) {
                    List<Record> recordList = SqlUtils.parseStatement(firstRecord, this.database.getTableInfoMap().get(table));
                    firstRecord = recordList.get(0);
                }

                TableEntry tableEntry = tableEntryMap.get(table).orElse(null);
                ObPartIdCalculator calculator = connectionKey.createPartitionIdCalculator(tableEntry, subsequentV4);
                TableInfo tableInfo = this.database.getTableInfo(table);
                long partId = DBUtils.calculatePartitionId(tableInfo, calculator, firstRecord,
                        firstRecordWithFieldInfo.getFieldIndexMapping());
                subFile.setPartitionId(partId);
                // The leader is looked up by the computed partition id in the map built by
                // shuffleByLeaderLocation.
                String leader = this.tablePartLeaderMap.get(table).get(partId);
                if (StringUtils.isBlank(leader)) { // 找不到leader时归入默认位置0.0.0.0
                    // The debug message is skipped for accounts without system privileges and when
                    // the partition id is Long.MIN_VALUE.
                    if (!connectionKey.hasNoSysPrivileges() && partId != Long.MIN_VALUE) {
                        log.debug("The leader is null. table: \"{}\", part: {} ", table, partId);
                    }
                    leader = "0.0.0.0";
                    tablePartLeaderMap.get(table).putIfAbsent(partId, "0.0.0.0");
                }

                // 将SubFile加入对应的结构
                synchronized (locationMap) {
                    locationMap.putIfAbsent(leader, new ArrayList<>());
                    locationMap.get(leader).add(subFile);
                }
                int r = total.decrementAndGet();
                if (!"0.0.0.0".equals(leader)) {
                    log.debug("Calculate leader: {} of table \"{}\", part: {}. Remain: {}", leader, table, partId, r);
                } else {
                    log.warn("Calculate leader of table \"{}\" failed, treat it as non-partition table. Remain: {}", table, r);
                }
                return null;
            });
        });
        template.waitForResult();
        // The pool is destroyed after all files are placed. Every later read of subfiles and
        // locationMap happens on this thread only.
        template.destroyExecutor();
        if (CollectionUtils.isNotEmpty(subfiles)) {
            Collections.shuffle(subfiles);
        }
        // Each bucket is sorted using SubFile's own ordering before interleaving.
        locationMap.values().stream().filter(Objects::nonNull).forEach(Collections::sort);

        List<List<SubFile>> subfilesGroup = new ArrayList<>(locationMap.values());
        // Round-robin merge. With buckets A=[a1,a2,a3] and B=[b1], the first pass adds a1 then b1.
        // The next pass removes the empty B and adds a2, and the last adds a3, giving a1,b1,a2,a3.
        // Bucket order follows HashMap iteration.
        while (!subfilesGroup.isEmpty()) {
            for (int idx = 0; idx < subfilesGroup.size(); ) {
                if (subfilesGroup.get(idx).size() == 0) { // 为空，移除
                    subfilesGroup.remove(idx);
                } else {
                    SubFile subFile = subfilesGroup.get(idx).get(0);
                    subfiles.add(subFile);
                    subfilesGroup.get(idx).remove(0);
                    idx++;
                }
            }
        }
        return subfiles;
    }

    @Override
    public TaskContext loadSchemaAsync() {
        throw new UnsupportedOperationException("Load schema is unsupported");
    }
    
    /**
     * Startup order matters. Subfiles are reordered first so the leader map is complete. The
     * refresher then fills the status map, and writers are created with buffers for every leader.
     * The reader starts only after bufferGroup exists, and the reporter starts last.
     */
    @Override
    public TaskContext loadRecordAsync() throws Exception {

        checkState();

        // 用于构造加载用的数据文件列表
        reorganizeSubFiles();

        // 启动刷新加载线程，记录加载时的动态信息
        startLoadRefresher();

        // 数据库写入器初始化
        startWriter();

        // 启动Reader，从文件读取数据
        startReader();

        // 启动日志上报线程
        startLogReporter();

        // 重新标志为运行中
        this.state = State.RUNNING;
        return this;
    }

    /**
     * 根据读写比例计算读取线程数，至少为1
     */
    public int getReaderThreads() {
        int threads = this.parameter.getThreads();
        return (int) Math.max(this.readWriteRatio * threads, 1);
    }

    public int getWriterThreads() {
        // Returns one writer per configured thread, and at least 1 when the thread setting is zero
        // or negative.
        return Math.max(this.parameter.getThreads(), 1);
    }

    protected abstract void startReader() throws Exception;

    protected void startWriter() {
        Set<String> leaderServers;
        if (parameter.isDirectMode()) {
            leaderServers = Sets.newHashSet("0.0.0.0");
        } else {
            leaderServers = tablePartLeaderMap.values().stream()
                    .flatMap(m -> m.values().stream()).collect(Collectors.toSet());
        }
        int threads = getWriterThreads();
        // The meter is registered before assembleWriters runs, so each writer receives it.
        this.meter = registerMeter("2. Dequeue Performance Monitor: ");
        // Example: a buffer size of 4096 and 3 leaders give 1365 per leader. That is passed to
        // computeTheNearestPowerOfTwo with bounds 8 and 8192. Max with 1 guards against an empty
        // leader set.
        int leaderBuffer = parameter.getBufferSize() / Math.max(leaderServers.size(), 1);
        int capacity = NumberUtils.computeTheNearestPowerOfTwo(leaderBuffer, 8, 8192);
        // The group must exist before the loop, because assembleWriters hands it to every writer.
        bufferGroup = new RingBufferGroup(capacity, threads);
        for (String leaderServer : leaderServers) {
            AbstractOceanBaseWriter[] writers = assembleWriters();
            this.oceanBaseWriters.addAll(Arrays.asList(writers));
            // Each leader's pool has as many threads as it has writers, and its queue size equals
            // the ring capacity. Colons in a leader such as host:port become dashes in the thread
            // name, as in host-port-writer-thread-.
            bufferGroup.register(leaderServer, writers, new ThreadPoolBuilder()
                            .setCorePoolSize(threads).setMaximumPoolSize(threads)
                            .setQueueSize(bufferGroup.getCapacity())
                            .setThreadPrefixName(leaderServer.replace(':', '-') + "-writer-thread-")
                            .build());
            log.info("Start {} database writer threads finished. [{}]", threads, leaderServer);
        }
    }

    /**
     * Every writer shares the meter, the ring buffer group and the LoadContext. Direct-path
     * writers also share the per-table connection map. JDBC writers get the live load-status map
     * and their own connection, opened asynchronously.
     */
    private AbstractOceanBaseWriter[] assembleWriters() {
        int writerNum = getWriterThreads();
        if (this.parameter.isDirectMode()) {
            AbstractOceanBaseWriter[] writers = new DirectPathWriter[writerNum];
            for (int i = 0; i < writerNum; i++) {
                writers[i] = new DirectPathWriter(this.parameter, this.directLoadConnMap);
                writers[i].setMeter(this.meter);
                writers[i].setBufferGroup(this.bufferGroup);
                writers[i].setLoadCtx(this.loadCtx);
            }
            return writers;
        } else {
            JdbcClientWriter[] writers = new JdbcClientWriter[writerNum];
            for (int i = 0; i < writerNum; i++) {
                writers[i] = new JdbcClientWriter(this.supervisor, this.parameter);
                writers[i].setMeter(this.meter);
                writers[i].setBufferGroup(this.bufferGroup);
                writers[i].setLoadCtx(this.loadCtx);
                writers[i].setTableLoadStatusMap(this.tableLoadStatusMap);
                // Connections open in the background so startup does not wait on them. A failure
                // is wrapped in a RuntimeException, which completes the future exceptionally for
                // that writer to see.
                writers[i].setConnectionFuture(CompletableFuture.supplyAsync(() -> {
                    try {
                        return sessionManager.createNewConnection();
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }));
            }
            return writers;
        }
    }

    /**
     * Prints every registered meter every 5 seconds. In direct mode it stops once at least one
     * connection exists and all connections are closed or committing. Without the non-empty check,
     * an empty map would match allMatch at once.
     */
    protected void startLogReporter() {
        if (this.parameter.isDirectMode()) {
            Supplier<Boolean> stopEvent = () -> !this.directLoadConnMap.isEmpty()
                    && directLoadConnMap.values().stream()
                    .allMatch(t -> t.isClosed() || t.isCommitting());
            Slf4jReporter.forRegistry(registry).scheduleOn(logReporterExecutor)
                    .shutdownExecutorOnStop(true).build().start(5, TimeUnit.SECONDS, stopEvent);
        } else {
            Slf4jReporter.forRegistry(registry).scheduleOn(logReporterExecutor)
                    .shutdownExecutorOnStop(true).build().start(5, TimeUnit.SECONDS);
        }
    }

    protected Meter registerMeter(String name) {
        return this.registry.meter(name);
    }

    /**
     * The first refresh runs synchronously, so the status map is filled before writers start.
     * Later refreshes run every 200 ms and are skipped while the supervisor flag is false.
     */
    protected void startLoadRefresher() {
        if (parameter.isDirectMode()) {
            return;
        }
        log.info("Waiting to refresh observer load status....");
        Stopwatch stopwatch = Stopwatch.createStarted();
        refreshObserverLoadStatus(true);
        log.debug("Refresh observer load status finished. Elapsed: {}", stopwatch);

        loadRefreshExecutor.scheduleAtFixedRate(() -> {
            if (!this.supervisor.get()) { return; }
            refreshObserverLoadStatus(false);
        }, 0, 200, TimeUnit.MILLISECONDS);
    }

    /**
     * Queries memory load for each server, or falls back to one default entry, then maps it onto
     * each table's partitions through their leaders. A new partition gets the fetched status. An
     * existing one is updated in place with leader, merging, memory ratio and the configured slow
     * and pause thresholds.
     */
    protected void refreshObserverLoadStatus(boolean isStartup) {
        try {
            ServerMode serverMode = this.database.getServerMode();
            boolean subsequentV4 = !serverMode.isPreviousV4();
            Map<String, LoadStatus> serverLoadStatusMap = new HashMap<>(3);
            if (this.parameter.hasNoSysPrivileges() && !subsequentV4) {
                serverLoadStatusMap.put("0.0.0.0", new LoadStatus(false, 0.01));
                this.noAuthOnMonitorMemTable = true;
            } else {
                try {
                    serverLoadStatusMap = this.connectionKey.getMetadataProvider().queryObserverLoad(serverMode, this.connectionKey.getTenant());
                } catch (Exception e) {
                    // 可能是业务租户权限不足
                    if (!this.noAuthOnMonitorMemTable) {
                        log.warn("No authorized to query system tables/views, real-time monitor on mem-table will " +
                                "be disabled. Detail message: {}", e.getMessage());
                        this.noAuthOnMonitorMemTable = true;
                    }
                    serverLoadStatusMap.put("0.0.0.0", new LoadStatus(false, 0.01));
                }
            }

            AtomicLong remain = new AtomicLong(tableLoadStatusMap.size());
            for (Entry<String, Map<Long, LoadStatus>> tentry : tableLoadStatusMap.entrySet()) {
                String table = tentry.getKey();
                Map<Long, LoadStatus> partitionLoadStatusMap = tentry.getValue();
                Map<Long, String> partitionLeaderMap = tablePartLeaderMap.get(table);
                // Tables without leader data are skipped, so their partition-status maps stay
                // empty.
                if (MapUtils.isEmpty(partitionLeaderMap)) { continue; }
                for (Entry<Long, String> pentry : partitionLeaderMap.entrySet()) {
                    Long partId = pentry.getKey();
                    String leaderServer = pentry.getValue();
                    if (StringUtils.isBlank(leaderServer)) {
                        log.error("Refreshing observer load status failed as leader server is null. " +
                                "Table: \"{}\", Partition: {}", table, partId);
                        continue;
                    }
                    LoadStatus refreshedLoadStatus = serverLoadStatusMap.get(leaderServer);
                    if (refreshedLoadStatus == null) {
                        refreshedLoadStatus = new LoadStatus(false, 0.01);
                        if (!"0.0.0.0".equals(leaderServer)) {
                            log.warn("Refreshing observer load status failed. Maybe leader server is inactive? " +
                                    "Leader Server: [{}], Table: \"{}\", Partition: {}", leaderServer, table, partId);
                        }
                    }
                    // putIfAbsent keeps the first LoadStatus object for each partition for the
                    // life of the load. Writers may hold that object, so later values are copied
                    // into it instead of replacing it.
                    LoadStatus expiredLoadStatus = partitionLoadStatusMap.putIfAbsent(partId, refreshedLoadStatus);
                    if (expiredLoadStatus != null) {
                        // 更新leader地址
                        expiredLoadStatus.setLeaderServer(leaderServer);
                        // 更新merging
                        expiredLoadStatus.setMerging(refreshedLoadStatus.isMerging());
                        // 更新mem_used_ratio
                        expiredLoadStatus.setMemUsedRatio(refreshedLoadStatus.getMemUsedRatio());
                        expiredLoadStatus.setSlowInsertThreshold(parameter.getSlowInsertThreshold());
                        expiredLoadStatus.setPauseInsertThreshold(parameter.getPauseInsertThreshold());
                    }
                }
                if (isStartup) {
                    remain.decrementAndGet();
                    log.debug("Refresh observer load status success. Table: \"{}\". Remain: {}", table, remain);
                }
            }
        } catch (Exception e) {
            // Failures are logged only when the random draw is 801 to 999, which is 199 of 1000
            // calls, about one in five. This keeps the 200 ms refresh from flooding the log.
            if (new Random().nextInt(1000) > 800) {
                log.warn("Refresh observer load status failed. Error: {}", ExceptionUtils.getRootCauseMessage(e));
            }
        }
    }

    /**
     * Runs at most once because the map is only created when still null. It opens one direct-path
     * connection for each table that has subfiles. A failure for any table is logged and rethrown,
     * which aborts the remaining tables.
     */
    private synchronized void buildDirectLoadConnMaps() {
        if (this.directLoadConnMap != null) { return; }
        this.directLoadConnMap = new ConcurrentHashMap<>();
        Map<String, List<SubFile>> subFileMap = this.parameter.getSubFiles().stream()
                .collect(Collectors.groupingBy(SubFile::getObjectName));
        boolean incDirectLoadSupported = this.parameter.getDatabase().getServerMode()
                .isSubsequent("4.3.2.0");
        if (incDirectLoadSupported) {
            ConnectionKey connectionKey = this.parameter.getConnectionKey();
            connectionKey.getMetadataProvider()
                    .markEmptyTables(connectionKey.getServerMode().isOracleMode(),
                            this.parameter.getDatabase().getTableInfoMap());
        }
        // Duplicate handling: replacing data gives REPLACE, a negative maximum discard count gives
        // IGNORE, and anything else stops on the first duplicate.
        ObLoadDupActionType dupAction;
        if (this.parameter.isReplaceData()) {
            dupAction = ObLoadDupActionType.REPLACE;
        } else if (this.parameter.getMaxDiscards() < 0) {
            dupAction = ObLoadDupActionType.IGNORE;
        } else {
            dupAction = ObLoadDupActionType.STOP_ON_DUP;
        }
        Pattern pattern = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)\\.(\\d+)");
        Matcher matcher = pattern.matcher(this.connectionKey.getServerMode().getVersion());
        if (matcher.find() && ObGlobal.OB_VERSION == 0) {
            ObGlobal.OB_VERSION = ObGlobal.calcVersion(
                    Integer.parseInt(matcher.group(1)),
                    (short) Integer.parseInt(matcher.group(2)),
                    (byte) Integer.parseInt(matcher.group(3)),
                    (byte) Integer.parseInt(matcher.group(4)));
        }
        subFileMap.forEach((t, subFiles) -> {
            try {
                // Defaults to a full load. Non-empty tables on servers that support it use
                // incremental load, or incremental replace when data replacement is requested.
                DirectLoadType directLoadType = DirectLoadType.FULL;
                if (incDirectLoadSupported && !this.parameter.getDatabase().getTableInfo(t).isEmptyTable()) {
                    directLoadType = this.parameter.isReplaceData()
                            ? DirectLoadType.INC_REPLACE : DirectLoadType.INC;
                }
                log.info("Direct load method for Table: '{}' is '{}'", t, directLoadType.getText());
                DirectPathConnection conn = new DirectPathConnection.Builder()
                        .host(parameter.getHost()).port(parameter.getRpcPort())
                        .tenant(parameter.getTenant()).user(parameter.getUser())
                        .password(Optional.ofNullable(parameter.getPassword()).orElse(""))
                        .cluster(parameter.getCluster()).publicCloud(parameter.isPubCloud())
                        .schema(parameter.getDatabaseName()).table(t)
                        .parallel(parameter.getParallel()).thread(parameter.getThreads())
                        .maxErrorCount(parameter.getMaxErrors())
                        .duplicateKeyAction(dupAction)
                        .loadMethod(directLoadType.getText())
                        .directPathConfig(this.parameter.getSessionConfig().getDirectPathLoad())
                        .build();
                this.directLoadConnMap.put(t, conn);
            } catch (Exception e) {
                log.error("Cannot establish connection to server. Table: {}. Reason: {}", t, e.getMessage());
                throw new RuntimeException(e);
            }
        });
    }

    @Override
    public ServerStatus getServerStatus() {
        return new ServerStatus(tableLoadStatusMap, noAuthOnMonitorMemTable);
    }

    @Override
    public boolean isThreadPoolAlive() {
        // True only when both the reader and the writer pools are alive.
        return isAlive(readerExecutor) && isAlive(writerExecutor);
    }

    // 这边目前应该协调好所有的导入、写入线程，以及其他的后处理线程
    @Override
    public void shutdown() throws Exception {
        // Turning the supervisor flag off first makes the scheduled refresher skip its work from
        // now on.
        this.supervisor.compareAndSet(true, false);
        // 正常结束
        if (bufferGroup != null) {
            // drainAndHalt lets records already in the ring buffers be processed before the pools
            // below are stopped. The reader and writer pools are passed false and the two
            // schedulers true.
            bufferGroup.drainAndHalt();
        }
        shutdownInternal(false, readerExecutor);
        shutdownInternal(false, writerExecutor);
        shutdownInternal(true, loadRefreshExecutor);
        shutdownInternal(true, logReporterExecutor);

        // A direct-path connection covers a whole table. If any task for a table failed, every
        // task for that table is marked FAILURE with a count of zero, since their rows share the
        // connection's outcome.
        if (directLoadConnMap != null) {
            // 兼容处理：可能存在多个task对应同一个表的情况
            taskDetailList.stream()
                    .filter(t -> t.getState() == TaskState.FAILURE)
                    .map(TaskDetail::getObject)
                    .flatMap(name -> taskDetailList.stream()
                            .filter(t -> name.equals(t.getObject())))
                    .forEach(t -> {
                        t.setState(TaskState.FAILURE);
                        t.setCount(0);
                    });
            // Elapsed write and commit times are logged before each connection is closed. The map
            // is then cleared, so a second call finds nothing to close.
            directLoadConnMap.values().forEach(c -> {
                log.info("[Timer] Table: {}, Write Elapsed: {}, Commit Elapsed: {}, Total Elapsed: {}",
                        c.getTableName(), c.getWriteElapsed(), c.getCommitElapsed(), c.getTotalElapsed());
                c.close();
            });
            directLoadConnMap.clear();
        }
        // Stops every writer from every leader pool collected in startWriter.
        oceanBaseWriters.forEach(AbstractOceanBaseWriter::shutdown);

        this.state = State.TERMINATE;
    }

    @Override
    public void shutdownNow() throws Exception {
        // Unlike shutdown, halt abandons records still in the buffers. All four executors are
        // passed true, and no direct-path connection or writer is closed here.
        this.supervisor.compareAndSet(true, false);
        if (bufferGroup != null) {
            bufferGroup.halt(); // 放弃当前的任务，这个时候就不再管已经加入缓存中的数据；
        }
        shutdownInternal(true, readerExecutor);
        shutdownInternal(true, writerExecutor);
        shutdownInternal(true, loadRefreshExecutor);
        shutdownInternal(true, logReporterExecutor);
        this.state = State.TERMINATE;
    }
}
