/*
 * Loads record data files into database tables through a pipeline of reader tasks that feed ring
 * buffers drained by writers, one writer group per partition leader server. doPrepare may truncate
 * or delete from target tables, saves the sub-files as a checkpoint, queries key metadata, and
 * builds the partition calculator and reader pool. doLoadRecordAsync then starts writers, submits
 * one reader per sub-file and schedules logging, which needs every field that doPrepare created.
 * Sub-files come either from splitting resources into block-sized chunks or, on retry, from the
 * checkpoint's non-successful entries. State moves from PREPARE to RUNNING to TERMINATE, and
 * subclasses supply shuffling, writer assembly, the partition calculator and the log reporter.
 */
package com.veldevel.tools.loaddump.loader;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Sets;
import com.veldevel.tools.loaddump.cmd.Obloader;
import com.veldevel.tools.loaddump.common.JavaOpts;
import com.veldevel.tools.loaddump.common.SessionManager;
import com.veldevel.tools.loaddump.common.TaskContext;
import com.veldevel.tools.loaddump.common.constants.Constants;
import com.veldevel.tools.loaddump.common.enums.DataFormat;
import com.veldevel.tools.loaddump.common.enums.ObjectType;
import com.veldevel.tools.loaddump.common.enums.ServerMode;
import com.veldevel.tools.loaddump.common.enums.State;
import com.veldevel.tools.loaddump.common.enums.StorageType;
import com.veldevel.tools.loaddump.common.enums.TaskType;
import com.veldevel.tools.loaddump.common.exception.NoTaskGeneratedException;
import com.veldevel.tools.loaddump.common.metadata.MetadataProvider;
import com.veldevel.tools.loaddump.common.model.ConnectionKey;
import com.veldevel.tools.loaddump.common.model.Database;
import com.veldevel.tools.loaddump.common.model.LoadParameter;
import com.veldevel.tools.loaddump.common.model.RuntimeMetrics;
import com.veldevel.tools.loaddump.common.model.SubFile;
import com.veldevel.tools.loaddump.common.model.TableInfo;
import com.veldevel.tools.loaddump.common.model.TaskDetail;
import com.veldevel.tools.loaddump.common.model.TaskState;
import com.veldevel.tools.loaddump.common.model.storage.StorageConfig;
import com.veldevel.tools.loaddump.common.thread.ExecutorTemplate;
import com.veldevel.tools.loaddump.common.thread.MemoryAdaptiveThreadPoolExecutor;
import com.veldevel.tools.loaddump.common.thread.NamedThreadFactory;
import com.veldevel.tools.loaddump.compress.CompressAlgo;
import com.veldevel.tools.loaddump.loader.partition.PartitionCalculator;
import com.veldevel.tools.loaddump.loader.reader.RecordFileReader;
import com.veldevel.tools.loaddump.loader.writer.AbstractOceanBaseWriter;
import com.veldevel.tools.loaddump.metrics.JvmMemoryUsageMonitor;
import com.veldevel.tools.loaddump.metrics.Meter;
import com.veldevel.tools.loaddump.metrics.MetricRegistry;
import com.veldevel.tools.loaddump.metrics.Slf4jReporter;
import com.veldevel.tools.loaddump.parser.record.csv.CsvFormat;
import com.veldevel.tools.loaddump.resource.ResourceFinderV2;
import com.veldevel.tools.loaddump.resource.ResourceV2;
import com.veldevel.tools.loaddump.ringbuffer.RingBufferGroup;
import com.veldevel.tools.loaddump.throttle.DummyGCThrottle;
import com.veldevel.tools.loaddump.throttle.MemoryThrottle;
import com.veldevel.tools.loaddump.throttle.OBServerLoadThrottle;
import com.veldevel.tools.loaddump.throttle.RateLimiterThrottle;
import com.veldevel.tools.loaddump.throttle.ThrottleCenter;
import com.veldevel.tools.loaddump.utils.FileUtils;
import com.veldevel.tools.loaddump.utils.MemoryAdaptiveSizeLimiter;
import com.veldevel.tools.loaddump.utils.NumberUtils;
import com.veldevel.tools.loaddump.utils.SerializeUtils;
import com.veldevel.tools.loaddump.utils.SqlNotesUtil;
import com.veldevel.tools.loaddump.utils.TimeUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for loading data files into Oceanbase with high throughput
 */
public abstract class AbstractRecordFileLoader extends AbstractLoader {
    private static final Logger log = LoggerFactory.getLogger(AbstractRecordFileLoader.class);
    // miliseconds
    private static final int SCHEMA_REFRESH_TIME = 10 * 1000;
    /**
     * The max file copies from large-sized files will be limited to this value when splitting them
     */
    private static final int MAX_FILE_COPIES = 40000;

    /**
     * Created in doPrepare and shared by every reader; startWriter later attaches the ring buffer
     * group to it.
     */
    protected LoadContext loadCtx;
    /**
     * Stays null until startWriter runs, which is why both shutdown paths check it before draining
     * or halting.
     */
    private RingBufferGroup bufferGroup;
    protected PartitionCalculator partitionCalculator;
    /**
     * Holds one task per sub-file; its queue is sized to the sub-file count in doPrepare.
     */
    private ExecutorService readerExecutor;
    private ScheduledExecutorService logReporterExecutor;
    private Slf4jReporter logReporter;
    protected final ConnectionKey connectionKey;
    /**
     * Shared by the enqueue and dequeue meters and handed to the subclass log reporter, so a
     * single reporter covers both sides of the pipeline.
     */
    private final MetricRegistry registry = new MetricRegistry();
    private final Meter dequeueMeter;
    /**
     * Target chunk size for splitting; resetBlockSize may compute a larger value for one split
     * pass, but this field is never changed.
     */
    private final long blockSize;
    private final String filePath;
    private final String checkpointPath;
    protected final SessionManager sessionManager;
    protected final Database database;
    protected final ThrottleCenter throttleCenter;
    protected final JvmMemoryUsageMonitor memoryUsageMonitor;
    /**
     * Collects the writers of every leader server so that shutdown can stop each of them after the
     * buffers are drained.
     */
    private final List<AbstractOceanBaseWriter> oceanBaseWriters = new ArrayList<>();

    public AbstractRecordFileLoader(LoadParameter parameter) {
        super(parameter);
        this.filePath = parameter.getFilePath();
        this.database = parameter.getDatabase();
        this.blockSize = parameter.getBlockSize();
        this.checkpointPath = parameter.getCheckpointPath();
        this.dequeueMeter = registry.meter("2. Dequeue Performance Monitor: ");
        this.connectionKey = parameter.getConnectionKey();
        // The monitor must exist before createThrottleCenter runs, because the default throttle
        // list passes it to MemoryThrottle; built later, that throttle would receive null.
        this.memoryUsageMonitor = new JvmMemoryUsageMonitor(100, 150);
        MemoryAdaptiveSizeLimiter.initRateLimiter(memoryUsageMonitor);
        // Overridable and called from the constructor, so an override runs before any subclass
        // field initializers and must not rely on them.
        this.throttleCenter = createThrottleCenter(parameter);
        this.sessionManager = parameter.getConnectionKey().getSessionManager();
    }

    /**
     * Schema loading is not offered by this loader; the call always throws.
     */
    @Override
    public TaskContext doLoadSchemaAsync(List<SubFile> subFiles) {
        throw new UnsupportedOperationException("Load schema is unsupported");
    }

    /**
     * Truncation runs before the empty-list check, so tables may already be cleaned when
     * NoTaskGeneratedException is thrown. On retry it is skipped, because it would wipe rows
     * loaded by sub-files that succeeded earlier and are not read again.
     */
    @Override
    protected ILoader doPrepare(List<SubFile> subFiles) throws Exception {
        ExecutorTemplate.setPoolSize(parameter.getThreads());
        if (!parameter.isRetry()) {
            truncateTableIfNecessary();
        }

        if (CollectionUtils.isEmpty(subFiles)) {
            throw new NoTaskGeneratedException("No sub-files are generated from path: " + filePath);
        }
        this.loadCtx = new LoadContext(parameter, subFiles, throttleCenter);

        if (!parameter.isRetry()) {
            try {
                // The checkpoint is written only on a first run; a retry reads it back in
                // generateSubFilesForRetry. A write failure only disables checkpoint writing and
                // lets the load go on.
                SerializeUtils.serializeListByKryo(subFiles, this.checkpointPath);
            } catch (Exception e) {
                parameter.setCanWrite(false);
                log.warn("Unable to serialize the checkpoint file. But it won't affect the data integrity. Reason: " +
                        "{}.", ExceptionUtils.getRootCauseMessage(e));
            }
        }
        initPkOrUkForReplace();
        this.partitionCalculator = buildPartitionCalculator();
        // The queue capacity equals the sub-file count, and startReader submits exactly one task
        // per sub-file, so every task fits in the queue. The earlier empty check keeps that
        // capacity above zero, which ArrayBlockingQueue requires.
        this.readerExecutor = getReaderExecutorService(subFiles.size(), "record-file-loader-thread-", subFiles);
        log.info("Use {} as reader Executor", ClassUtils.getAbbreviatedName(readerExecutor.getClass(), 5));
        // A single thread runs both the metric reporter and the throttle log task; when that
        // thread is saturated, older queued runs are discarded rather than rejected.
        this.logReporterExecutor = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory("log-reporter-"),
                new ThreadPoolExecutor.DiscardOldestPolicy());
        this.state = State.PREPARE;
        return this;
    }

    /**
     * An explicit JavaOpts setting wins either way. When it is unset, the memory-adaptive pool is
     * used only if the thread count was left at its default.
     */
    protected ExecutorService getReaderExecutorService(int queueSize, String namePattern, List<SubFile> subFileList) {
        //1. if autoResizeThreadExecutor is set to true, MemoryAdaptiveThreadPoolExecutor is used
        //2. if autoResizeThreadExecutor is set to false, ThreadPoolExecutor is used
        //3.if autoResizeThreadExecutor is not set, MemoryAdaptiveThreadPoolExecutor is used when thread num is set by default, otherwise ThreadPoolExecutor
        if (Boolean.TRUE.equals(JavaOpts.autoResizeThreadExecutor)
        ) {
            return getMemoryAdaptiveThreadPoolExecutor(queueSize, namePattern);
        } else if (Boolean.FALSE.equals(JavaOpts.autoResizeThreadExecutor)) {
            return getNativeThreadPoolExecutor(queueSize, namePattern);
        } else {
            if (parameter.isThreadIsSetByDefault()) {
                return getMemoryAdaptiveThreadPoolExecutor(queueSize, namePattern);
            } else {
                return getNativeThreadPoolExecutor(queueSize, namePattern);
            }
        }

    }

    /**
     * Fixed-size pool of getWriterThreads threads per leader server, whose queue capacity
     * startWriter sets to the ring buffer capacity.
     */
    protected ThreadPoolExecutor getWriterExecutorService(int queueSize, String namePattern) {
        return new ThreadPoolExecutor(
                getWriterThreads(), getWriterThreads(), 0, TimeUnit.SECONDS, new ArrayBlockingQueue<>(queueSize),
                new NamedThreadFactory(namePattern));
    }

    /**
     * Writers must start before readers, because startWriter creates the buffer group that
     * startReader hands to each reader; in the other order every reader would get null. The
     * throttle status is logged right away and then every 5 seconds.
     */
    @Override
    public TaskContext doLoadRecordAsync(List<SubFile> subFiles) throws Exception {
        checkState();
        List<SubFile> shuffledSubFiles = shuffleSubFiles(subFiles);
        startWriter(dequeueMeter);
        Meter enqueueMeter = registry.meter("1. Enqueue Performance Monitor: ");
        startReader(shuffledSubFiles, enqueueMeter);
        this.logReporter = startLogReporter(logReporterExecutor, registry);
        memoryUsageMonitor.start();
        logReporterExecutor.scheduleAtFixedRate(() -> {
            if (readerExecutor instanceof MemoryAdaptiveThreadPoolExecutor) {
                log.info("ReaderExecutor: {}{}", readerExecutor, throttleCenter.toLogString());
            } else {
                log.info(throttleCenter.toLogString());
            }
        }, 0, 5, TimeUnit.SECONDS);
        this.state = State.RUNNING;
        return this;
    }

    /**
     * The ratio scales the thread count and the cast truncates, with a floor of 1: 8 threads and
     * ratio 0.3 give 2.4, so 2 readers, while ratio 0.1 gives 0.8, raised to 1.
     */
    public int getReaderThreads() {
        int threads = parameter.getThreads();
        return (int) Math.max(parameter.getReadWriteRatio() * threads, 1);
    }

    /**
     * Thread count for each leader server's writer pool, at least 1 even if the parameter is 0.
     */
    protected int getWriterThreads() {
        return Math.max(parameter.getThreads(), 1);
    }

    @Override
    public boolean isThreadPoolAlive() {
        return isAlive(readerExecutor);
    }

    /**
     * Orderly stop: clearing the supervisor flag signals the readers, the buffers are drained
     * before halting, and the writers are shut down last, after drainAndHalt has returned.
     */
    @Override
    public void shutdown() throws Exception {
        this.supervisor.compareAndSet(true, false);
        if (bufferGroup != null) {
            bufferGroup.drainAndHalt();
        }
        shutdownInternal(false, readerExecutor);
        throttleCenter.close();
        memoryUsageMonitor.close();
        stopLogReporter();
        shutdownInternal(true, logReporterExecutor);
        oceanBaseWriters.forEach(AbstractOceanBaseWriter::shutdown);
        this.state = State.TERMINATE;
    }

    /**
     * Halts the buffers without draining them, and passes true for the reader pool, where shutdown
     * passes false.
     */
    @Override
    public void shutdownNow() throws Exception {
        this.supervisor.compareAndSet(true, false);
        if (bufferGroup != null) {
            bufferGroup.halt();
        }
        shutdownInternal(true, readerExecutor);
        throttleCenter.close();
        memoryUsageMonitor.close();
        stopLogReporter();
        shutdownInternal(true, logReporterExecutor);
        this.state = State.TERMINATE;
    }

    /**
     * Throughput is taken from the dequeue meter, so it reflects rows taken by writers rather than
     * rows parsed by readers.
     */
    @Override
    public RuntimeMetrics getRuntimeMetrics() {
        RuntimeMetrics runtimeMetrics = super.getRuntimeMetrics();
        runtimeMetrics.setThroughput(dequeueMeter.getThroughput());
        runtimeMetrics.setMeanThroughputRate(dequeueMeter.getMeanThroughputRate());
        return runtimeMetrics;
    }

    /**
     * A retry rebuilds work from the checkpoint alone and never scans the file path again.
     */
    @Override
    protected List<SubFile> generateSubFiles() throws Exception {
        return parameter.isRetry() ? generateSubFilesForRetry() : generateSubFilesForNonRetry();
    }

    /**
     * Relies on the non-empty-datafile flags set by findDataFilesForSpecifiedTables or
     * generateSubFilesForRetry; startWriter uses the result so that only leaders of tables with
     * data get writers.
     */
    protected Set<String> getTablesWithNonEmptyDatafiles() {
        Set<String> result = Sets.newHashSet(database.getTableNames()).stream().filter(table -> {
            if (!database.getTableInfo(table).isWithNonEmptyDatafiles()) {
                log.debug("Ignore table: \"{}\" without datafiles.", table);
                return false;
            }
            return true;
        }).collect(Collectors.toSet());
        return result;
    }

    /**
     * Called by doLoadRecordAsync before readers are submitted, so it decides the order in which
     * sub-file readers are queued.
     */
    protected abstract List<SubFile> shuffleSubFiles(List<SubFile> subFiles);

    /**
     * Called once per leader server, so each returned array becomes that server's writer group.
     */
    protected abstract AbstractOceanBaseWriter[] assembleWriters(Meter dequeueMeter, RingBufferGroup bufferGroup);

    /**
     * Called from doPrepare after the key metadata is queried; its result gives startWriter the
     * leader servers and is passed to every reader.
     */
    protected abstract PartitionCalculator buildPartitionCalculator() throws Exception;

    /**
     * The returned reporter is kept so that shutdown and shutdownNow can stop it.
     */
    protected abstract Slf4jReporter startLogReporter(ScheduledExecutorService logReporterExecutor, MetricRegistry registry);

    /** The reporter's last report, of the whole run, is logged before the summary. */
    private void stopLogReporter() {
        // Null when no load was started, for example when shutdown follows only doPrepare.
        if (logReporter != null) {
            logReporter.stop();
        }
    }

    /**
     * Builds a list of four throttles, the last of which reads memoryUsageMonitor. This method
     * runs inside the constructor.
     */
    protected ThrottleCenter createThrottleCenter(LoadParameter parameter) {
        return new ThrottleCenter(Arrays.asList(new OBServerLoadThrottle(parameter),
                new DummyGCThrottle(),
                new RateLimiterThrottle(parameter.getTpsLimit()),
                new MemoryThrottle(memoryUsageMonitor)));
    }

    /**
     * Core and maximum size are both the reader thread count, so the pool is fixed-size; it also
     * takes the JVM memory monitor.
     */
    private ExecutorService getMemoryAdaptiveThreadPoolExecutor(int queueSize, String namePattern) {
        return new MemoryAdaptiveThreadPoolExecutor(
                getReaderThreads(),
                getReaderThreads(),
                0, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(queueSize),
                new NamedThreadFactory(namePattern),
                memoryUsageMonitor);
    }

    /**
     * Fixed-size reader pool without memory adaptation; its queue is bounded by queueSize.
     */
    private ExecutorService getNativeThreadPoolExecutor(int queueSize, String namePattern) {
        return new ThreadPoolExecutor(
                getReaderThreads(),
                getReaderThreads(),
                0, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(queueSize),
                new NamedThreadFactory(namePattern));
    }

    /**
     * The query is skipped only in Oracle mode when serverMode.isPrevious("2.2.76") holds.
     * Otherwise each table is queried in parallel, and waitForResult blocks until all are done.
     */
    private void initPkOrUkForReplace() {
        ServerMode serverMode = database.getServerMode();
        boolean queryPkFlag = !serverMode.isOracleMode() || !serverMode.isPrevious("2.2.76");
        if (queryPkFlag) {
            log.info("Querying primary/unique constraints metadata for data replacing...");
            ExecutorTemplate<Void> queryConstraintExecutor =
                    new ExecutorTemplate<>("query-table-constraints-", parameter.getThreads());
            database.getTableInfoMap().values().forEach(tableInfo -> queryConstraintExecutor.submit(() -> {
                preparePrimaryForReplace(tableInfo, serverMode);
            }));
            queryConstraintExecutor.waitForResult();
        }
    }

    /**
     * Failures are logged, not rethrown, so preparePrimaryForReplace still runs with whatever keys
     * were set. Unique keys are queried only when no primary key exists and either Oracle-mode
     * replace or retry is in effect.
     */
    private void preparePrimaryForReplace(TableInfo tableInfo, ServerMode serverMode) {
        MetadataProvider metadataProvider = parameter.getConnectionKey().getMetadataProvider();
        try {
            tableInfo.setPrimaryCols(metadataProvider.queryPrimaryKeyList(
                    serverMode, tableInfo.getSchema(), tableInfo.getTable()));
            // We need to query unique keys when replacing data in oracle mode.
            // and for retry:
            // in retry case, we need to query unique key with non-nullable columns also.
            if (CollectionUtils.isEmpty(tableInfo.getPrimaryCols())
                    && ((parameter.isReplaceData() && serverMode.isOracleMode()) || parameter.isRetry())) {
                Map<String, List<String>> uniqueKeys =
                        metadataProvider.queryUniqueKeyMap(serverMode, tableInfo.getSchema(), tableInfo.getTable());
                // Drops any unique key that contains a nullable column; a key on (a, b) with b
                // nullable is removed, leaving only keys that are fully not-null.
                uniqueKeys.entrySet().removeIf(i -> i.getValue().stream().anyMatch(tableInfo::isNullable));
                tableInfo.setNotNullUniqueKeyMap(uniqueKeys);
            }
        } catch (Exception e) {
            log.error("Querying primary/unique key failed. Reason: ", e);
        }
        tableInfo.preparePrimaryForReplace();
    }

    /**
     * Each sub-file gets its own reader, but all readers share the enqueue meter, the supervisor
     * flag, the buffer group, the load context and one AdaptiveBatchStrategy instance. Task
     * details are recorded before each reader is submitted.
     */
    private void startReader(List<SubFile> subFiles, Meter enqueueMeter) {
        int readerThreads = getReaderThreads();
        AdaptiveBatchStrategy adaptiveBatchStrategy = new AdaptiveBatchStrategy();
        for (SubFile tempSubFile : subFiles) {
            String table = tempSubFile.getObjectName();
            TableInfo tableInfo = database.getTableInfo(table);
            tableInfo.setIgnoreUnhex(parameter.isIgnoreUnhex());
            RecordFileReader reader = new RecordFileReader(parameter, subFiles, partitionCalculator);
            reader.setSubFile(tempSubFile);
            reader.setMeter(enqueueMeter);
            reader.setTableInfo(tableInfo);
            reader.setSupervisor(supervisor);
            reader.setBufferGroup(bufferGroup);
            reader.setLoadCtx(loadCtx);
            reader.setAdaptiveBatchStrategy(adaptiveBatchStrategy);
            taskDetailList.add(tempSubFile.getTaskDetail());
            this.readerExecutor.execute(reader);
        }
        log.info("Start {} readers for {} threads succeed.", subFiles.size(), readerThreads);
    }

    /**
     * Leader servers are gathered across all partitions of tables with non-empty data files and
     * de-duplicated. If none are found, the load fails here with "Writers is empty".
     */
    private void startWriter(Meter dequeueMeter) {
        Set<String> tableNames = getTablesWithNonEmptyDatafiles();
        Set<String> leaderServers = partitionCalculator.getTableName2PartId2LeaderServer(tableNames)
                .values().stream()
                .flatMap(m -> m.values().stream())
                .collect(Collectors.toSet());
        Preconditions.checkState(CollectionUtils.isNotEmpty(leaderServers), "Writers is empty");
        int threads = getWriterThreads();
        Integer bufferSize = parameter.getBufferSize();
        boolean bufferSizeByDefault = false;
        if (bufferSize == null) {
            bufferSizeByDefault = true;
            bufferSize = Obloader.defaultBufferSize();
        }
        // The total buffer is shared out evenly among leaders; for example, 4096 split over 3
        // leaders gives 1365 before rounding.
        int leaderBuffer = bufferSize / Math.max(leaderServers.size(), 1);
        // Rounds the per-leader share to a power of two within the bounds 1 and 8192, which
        // becomes the ring capacity.
        int capacity = NumberUtils.computeTheNearestPowerOfTwo(leaderBuffer, 1, 8192);
        bufferGroup = new RingBufferGroup(capacity, threads, bufferSizeByDefault, memoryUsageMonitor);
        loadCtx.setRingBufferGroup(bufferGroup);
        for (String leaderServer : leaderServers) {
            AbstractOceanBaseWriter[] writers = assembleWriters(dequeueMeter, bufferGroup);
            oceanBaseWriters.addAll(Arrays.asList(writers));

            // Each leader gets its own writer pool, whose queue matches the ring capacity; a
            // server "host:port" gets threads named "host-port-writer-thread-".
            bufferGroup.register(leaderServer, writers,
                    getWriterExecutorService(
                            bufferGroup.getCapacity(),
                            leaderServer.replace(':', '-') + "-writer-thread-"));
            log.info("Start {} writers for {} threads and leader server [{}] succeed.", writers.length, threads,
                    leaderServer);
        }
    }

    /**
     * Generate the truncate or delete statement for the table
     */
    private String generateTruncateLiteral(TableInfo tableInfo) {
        // Truncate is used when allowed; otherwise a delete statement is built, which covers the
        // delete-from-table option. The result is also used as log text.
        String sql;
        if (parameter.isTruncatable()) {
            sql = "truncate table " + tableInfo.getSchemaTable();
        } else {
            sql = "delete from " + tableInfo.getSchemaTable();
        }/*end else*/
        return SqlNotesUtil.addLoaderDumperNotes(sql);
    }/*end method*/

    /**
     * Truncate the table, returns false if the statement failed
     */
    private boolean doTruncateTable(TableInfo tableInfo) {
        // Each call borrows a pooled connection that try-with-resources closes; any failure is
        // logged and reported as false instead of thrown.
        String ddl = generateTruncateLiteral(tableInfo);
        try (Connection conn = sessionManager.getPooledBizConnection();
             PreparedStatement ps = conn.prepareStatement(SqlNotesUtil.addLoaderDumperNotes(ddl))) {
            ps.execute();
            return true;
        } catch (Exception ex) {
            log.error("Exec \"{}\" failed. Error: {}", ddl, ExceptionUtils.getRootCauseMessage(ex));
            return false;
        }/*end try*/
    }/*end method*/

    /**
     * Works on a copy of the table set, first removing tables that are empty or have no data
     * files, so only tables about to receive data are cleaned. remain counts down from the total
     * size for log progress.
     */
    private void truncateTableIfNecessary() {
        if (!parameter.isTruncatable() && !parameter.isDeleteable()) {
            log.debug("Ignore to clean any tables as --truncate-table or --delete-from-table is not specified");
            return;
        }
        // check all tables are empty in the schema
        Set<TableInfo> tableInfoCopies = Sets.newHashSet(database.getTableInfoMap().values());
        int size = tableInfoCopies.size();
        AtomicLong remain = new AtomicLong(tableInfoCopies.size());
        for (Iterator<TableInfo> iter = tableInfoCopies.iterator(); iter.hasNext(); ) {
            TableInfo tableInfo = iter.next();
            if (tableInfo.isEmptyTable() || !tableInfo.isWithDatafiles()) {
                iter.remove();
                remain.decrementAndGet();
                log.info("Ignore to clean the empty table [{}] or table without data files [{}]: {}. Remain: " +
                                "[{}/{}]",
                        tableInfo.isEmptyTable(), !tableInfo.isWithDatafiles(), tableInfo.getSchemaTable(),
                        remain, size);
            }
        }

        // When every table was removed, no statement runs and no schema-refresh wait happens.
        if (remain.get() <= 0) {
            log.debug("Ignore to clean any tables as they are all empty in the schema");
            return;
        }

        ExecutorTemplate<Boolean> truncateTableExecutor = new ExecutorTemplate<>("truncate-table-");
        // truncate table now in parallel
        for (TableInfo tableInfoCopy : tableInfoCopies) {
            // All tables are cleaned in parallel; a failure in one table does not stop the others,
            // and the error is raised only after all have finished.
            truncateTableExecutor.submit(() -> {
                Stopwatch elapsed = Stopwatch.createStarted();
                boolean truncated = doTruncateTable(tableInfoCopy);
                if (truncated) {
                    remain.decrementAndGet();
                    log.info("Exec \"{}\" finished. Elapsed: {}. Remain: [{}/{}]",
                            generateTruncateLiteral(tableInfoCopy), elapsed.stop(), remain, size);
                }/*end if*/
                return truncated;
            });
        }/*end for*/

        List<Boolean> results = truncateTableExecutor.waitForResult();
        if (results.stream().anyMatch(e -> !e)) {
            throw new RuntimeException("Truncate some tables failed.");
        }

        // wait for a moment so that the observer can refresh the schema info
        int refreshTime = (tableInfoCopies.size() > 10) ? SCHEMA_REFRESH_TIME : (SCHEMA_REFRESH_TIME / 2);
        // Waits 10000 ms when more than 10 tables were cleaned and 5000 ms otherwise, before
        // loading starts.
        TimeUtils.sleep(TimeUnit.MILLISECONDS, refreshTime);
        log.info("Wait {} ms for observer to refresh schema finished", refreshTime);
    }

    /**
     * For given oversize subfile, split it into multiple smaller ones in parallel
     */
    private List<SubFile> splitLargeSubFiles(List<ResourceV2> resources) {
        // The block size is computed once for all resources, so every file is split with the same
        // chunk size.
        long newBlockSize = this.resetBlockSize(resources);
        log.info("Splitting data files into {} logical chunks...", FileUtils.byteCountToDisplaySize(newBlockSize));
        Stopwatch stopwatch = Stopwatch.createStarted();

        ExecutorTemplate<List<SubFile>> template = new ExecutorTemplate<>("large-file-splitter-", Constants.AVAILABLE_CPUS);
        for (ResourceV2 resource : resources) {
            template.submit(() -> splitLargeSubFile(resource, newBlockSize));
        }
        /*
         * 结果包含空的 List, 可能是因为文件内容都是表头.
         */
        List<List<SubFile>> result = template.waitForResult();
        // After empty and null results are dropped, uids run from 0 with no gaps in stream order
        // across all resources.
        AtomicInteger uidGenerator = new AtomicInteger(0);

        List<SubFile> subFiles =
                result.stream()
                        // check if list is empty, see
                        // com.veldevel.tools.loaddump.utils.FileUtils.splitCsvFileSafely
                        // com.veldevel.tools.loaddump.utils.FileUtils.splitCsvFileUnsafely
                        // com.veldevel.tools.loaddump.utils.FileUtils.splitTxtFileUnsafely
                        // com.veldevel.tools.loaddump.utils.FileUtils.splitSqlFile
                        .filter(CollectionUtils::isNotEmpty)
                        .flatMap(e -> e.stream().filter(Objects::nonNull))
                        .peek(s -> s.setUid(uidGenerator.getAndIncrement()))
                        .collect(Collectors.toList());

        log.info("Split {} data files to {} logical chunks success. Elapsed: {}",
                resources.size(), subFiles.size(), stopwatch);
        return subFiles;
    }


    /**
     * For CSV, setting the file.split system property to "SAFE" (case ignored) selects the safe
     * splitter; any other value uses the unsafe one. The CSV format is looked up by the resource's
     * table name. ORC splitting does not take blockSize.
     */
    private List<SubFile> splitLargeSubFile(ResourceV2 resource, long blockSize) throws Exception {
        if (parameter.getDataFormat() == DataFormat.CSV) {
            if ("SAFE".equalsIgnoreCase(System.getProperty("file.split"))) {
                return FileUtils.splitCsvFileSafely(resource, blockSize,
                        parameter.initCsvFormatMap().get(resource.getObjectName()));
            }
            return FileUtils.splitCsvFileUnsafely(resource, blockSize,
                    parameter.initCsvFormatMap().get(resource.getObjectName()));
        } else if (parameter.getDataFormat() == DataFormat.SQL) {
            return FileUtils.splitSqlFile(resource, blockSize, connectionKey.getServerMode());
        } else if (parameter.getDataFormat() == DataFormat.CUT ||
                parameter.getDataFormat() == DataFormat.POS) {
            DataFormat dataFormat = parameter.getDataFormat();
            boolean skipHeader = parameter.isSkipHeader();
            boolean skipFooter = parameter.isSkipFooter();
            // The escape character is passed only for CUT when escapes are not ignored; POS always
            // gets null.
            Character escapeChar = (dataFormat == DataFormat.CUT && !parameter.isIgnoreEscape()) ?
                    parameter.getEscapeCharacter() : null;
            return FileUtils.splitTxtFileUnsafely(resource, blockSize, dataFormat, skipHeader, skipFooter,
                    parameter.getLineSeparator(), escapeChar);
        } else if (parameter.getDataFormat() == DataFormat.ORC) {
            return FileUtils.splitOrcFile(resource, parameter);
        }
        // Any format not handled above fails the whole split, since the exception surfaces through
        // waitForResult.
        throw new IllegalArgumentException("Unsupported data format: " + parameter.getDataFormat());
    }

    /**
     * If the source file were too large, a lot of splitted sub-files would be generated.
     * Thus, we will reset the block size so that the file copies would be limited to {@value MAX_FILE_COPIES}.
     */
    private long resetBlockSize(List<ResourceV2> resources) {
        // A non-positive block size or an empty resource list returns the configured value
        // unchanged.
        if (blockSize <= 0 || CollectionUtils.isEmpty(resources)) {
            return blockSize;
        }

        // Starts at the copy limit and loses one for each file no larger than blockSize; only
        // files larger than blockSize add to totalFileSize.
        int largeFileCount = MAX_FILE_COPIES;
        long totalFileSize = 0;
        for (ResourceV2 rs : resources) {
            long totalMegaByteSize = rs.getTotalSize();
            if (totalMegaByteSize > blockSize) {
                totalFileSize += totalMegaByteSize;
            } else {
                largeFileCount--;
            }
        }
        // Example: blockSize 1 MiB, five 10 GiB files and two small ones give 51200 chunks, which
        // exceeds 40000. largeFileCount is 39998, so about 53687091200 / 39998, or 1342244 bytes,
        // is passed to powerOfTwo.
        if ((totalFileSize / blockSize) > MAX_FILE_COPIES && largeFileCount > 0) {
            long newBlockSize = NumberUtils.powerOfTwo(totalFileSize / largeFileCount);
            String rawUnit = FileUtils.byteCountToDisplaySize(blockSize);
            String newUnit = FileUtils.byteCountToDisplaySize(newBlockSize);
            log.info("Reset block size from {} to {} avoid generating too many logical chunks....", rawUnit, newUnit);
            return newBlockSize;
        }
        return blockSize;
    }

    /**
     * When the path is a single file, exactly one table and one resource are required, and
     * checkArgument throws IllegalArgumentException otherwise. Runs before zero-size resources are
     * filtered out, so empty files still mark their table as having data files.
     */
    private void findDataFilesForSpecifiedTables(List<ResourceV2> resources) {
        if (new File(filePath).isFile()) {
            List<String> tableNames = parameter.getDatabase().getTableNames();
            boolean isSingleTable = tableNames != null && tableNames.size() == 1;
            Preconditions.checkArgument(isSingleTable, "Specified table count=(%s) is unexpected. As -f/--file is a file.", tableNames.size());
            Preconditions.checkArgument(resources.size() == 1, "Searched resource count=(%s) is unexpected. As -f/--file is a file.", resources.size());
            TableInfo tableInfo = parameter.getDatabase().getTableInfo(tableNames.get(0));
            tableInfo.setWithDatafiles(true);
            tableInfo.setWithNonEmptyDatafiles(resources.get(0).getTotalSize() > 0);
        } else {
            // as the resource name pattern may does not cover all tables, we need to
            // mark that if the table has datafiles
            for (ResourceV2 resource : resources) {
                String tableName = resource.getObjectName();
                TableInfo tableInfo = parameter.getDatabase().getTableInfo(tableName);
                tableInfo.setWithDatafiles(tableName != null);
                // The non-empty flag is OR-ed across resources, so one non-empty file among
                // several keeps the table marked, whatever order the files come in.
                tableInfo.setWithNonEmptyDatafiles(tableInfo.isWithNonEmptyDatafiles() ||
                        (tableName != null && resource.getTotalSize() > 0));
            }
        }
    }

    /**
     * The checkpoint must exist as a regular file. Every table with a recovered sub-file is marked
     * as having non-empty data files, so startWriter and truncation treat it as a target.
     */
    private List<SubFile> generateSubFilesForRetry() throws Exception {
        File checkpoint = new File(checkpointPath);
        if (!checkpoint.exists() || checkpoint.isDirectory()) {
            throw new FileNotFoundException("The file: \"" + checkpointPath + "\" is missing");
        }
        List<SubFile> persistFiles = SerializeUtils.deserializeListByKryo(checkpointPath);
        List<SubFile> recoveryFiles = new ArrayList<>();
        for (SubFile persistFile : persistFiles) {
            // Only sub-files not in SUCCESS are retried. Their counters, message and state are
            // reset (a failed one is read again), and the storage config comes from the current
            // parameters.
            if (TaskState.SUCCESS != persistFile.getTaskState()) {
                // reset the counters of the unfinished sub-file before retrying
                persistFile.getParsedCount().set(0);
                // Both counters go back to 0 because a failed or partial sub-file is read again
                // from its start.
                persistFile.getLoadedCount().set(0);
                // The storage config comes from the current parameters instead of the serialized
                // one.
                persistFile.getResource().setStorageConfig(parameter.getStorageConfig());
                persistFile.setMessage(null);
                persistFile.setTaskState(TaskState.INITIAL);
                persistFile.getTaskDetail().setState(TaskState.INITIAL);
                recoveryFiles.add(persistFile);
            }
        }
        for (SubFile item : recoveryFiles) {
            TableInfo tableInfo = parameter.getDatabase().getTableInfo(item.getObjectName());
            // A sub-file whose table no longer appears in the database metadata stops the retry
            // instead of being skipped.
            if (tableInfo == null) {
                throw new IllegalArgumentException(
                        "The file: '" + item.getFilePath() + "' has a binding table: '" + item.getObjectName() + "', but the table could not be found.");
            }
            tableInfo.setWithDatafiles(true);
            tableInfo.setWithNonEmptyDatafiles(true);
        }
        log.info("Recovery {} non-success subfiles finished", recoveryFiles.size());
        return recoveryFiles;
    }

    private List<SubFile> generateSubFilesForNonRetry() throws Exception {
        DataFormat dataFormat = parameter.getDataFormat();
        ResourceFinderV2 finder = new ResourceFinderV2(parameter);
        List<ResourceV2> resources = finder.listRecordResources(false);
        this.findDataFilesForSpecifiedTables(resources);
        resources = resources.stream().filter(i -> i.getTotalSize() > 0).collect(Collectors.toList());
        StorageConfig storageConfig = parameter.getStorageConfig();
        List<SubFile> subFiles;
        // Splitting is used for uncompressed readable formats on local disk, or for ORC anywhere.
        // Every other case keeps one sub-file per resource, covering its whole size.
        if ((storageConfig.getStorageType() == StorageType.LOCAL_DISK && dataFormat.isReadable() &&
                storageConfig.getCompressor().getCompressAlgo() == CompressAlgo.NONE)
                || dataFormat == DataFormat.ORC
        ) {
            subFiles = splitLargeSubFiles(resources);
        } else {
            AtomicInteger uidGenerator = new AtomicInteger(0);
            // Uids run from 0 in resource order, which matches the numbering used by the split
            // path.
            subFiles =
                    resources.stream()
                            .map(r -> new SubFile(r, 0, 0, r.getTotalSize(), dataFormat,
                                    r.getParentDirNames()))
                            .peek(s -> s.setUid(uidGenerator.getAndIncrement()))
                            .collect(Collectors.toList());
        }
        // Every sub-file, split or whole, starts as INITIAL with a fresh LOAD_RECORD task detail
        // for its table; these details are what startReader later adds to taskDetailList.
        for (SubFile subFile : subFiles) {
            subFile.setTaskState(TaskState.INITIAL);
            subFile.setObjectType(ObjectType.TABLE.getName());
            subFile.setSchemaName(database.getSchemaName());
            subFile.setTaskDetail(new TaskDetail());
            subFile.getTaskDetail().setState(TaskState.INITIAL);
            subFile.getTaskDetail().setTaskType(TaskType.LOAD_RECORD);
            subFile.getTaskDetail().setObject(subFile.getObjectName());
            subFile.getTaskDetail().setType(ObjectType.TABLE.getName());
        }
        return subFiles;
    }
}
