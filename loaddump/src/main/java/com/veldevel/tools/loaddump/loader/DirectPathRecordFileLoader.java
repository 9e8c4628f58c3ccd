/*
 * Loads record files through one direct-path connection holder per table. After the parent
 * preparation, prepare groups the sub-files by table name and builds a holder for each. Each
 * holder picks full or incremental loading and a duplicate-key action, and the same map goes to
 * the load context and to every writer. Files of one table are ordered next to each other, and
 * readers run in a table-grouped executor. The log reporter stops once every holder is closed or
 * committing. On shutdown, a failure in one task of a table fails all of that table's tasks, and
 * then every holder is closed and the map cleared.
 */
package com.veldevel.tools.loaddump.loader;

import com.alipay.oceanbase.rpc.ObGlobal;
import com.alipay.oceanbase.rpc.protocol.payload.impl.ObLoadDupActionType;
import com.veldevel.tools.loaddump.common.enums.DirectLoadType;
import com.veldevel.tools.loaddump.common.model.ConnectionKey;
import com.veldevel.tools.loaddump.common.model.LoadParameter;
import com.veldevel.tools.loaddump.common.model.SubFile;
import com.veldevel.tools.loaddump.common.model.TaskDetail;
import com.veldevel.tools.loaddump.common.model.TaskState;
import com.veldevel.tools.loaddump.common.thread.TableGroupedReaderExecutorService;
import com.veldevel.tools.loaddump.directpath.DirectPathConnection;
import com.veldevel.tools.loaddump.loader.partition.DummyPartitionCalculator;
import com.veldevel.tools.loaddump.loader.partition.PartitionCalculator;
import com.veldevel.tools.loaddump.loader.writer.AbstractOceanBaseWriter;
import com.veldevel.tools.loaddump.loader.writer.DirectPathWriter;
import com.veldevel.tools.loaddump.metrics.Meter;
import com.veldevel.tools.loaddump.metrics.MetricRegistry;
import com.veldevel.tools.loaddump.metrics.Slf4jReporter;
import com.veldevel.tools.loaddump.ringbuffer.RingBufferGroup;
import com.veldevel.tools.loaddump.throttle.DummyGCThrottle;
import com.veldevel.tools.loaddump.throttle.MemoryThrottle;
import com.veldevel.tools.loaddump.throttle.RateLimiterThrottle;
import com.veldevel.tools.loaddump.throttle.Throttle;
import com.veldevel.tools.loaddump.throttle.ThrottleCenter;
import com.veldevel.tools.loaddump.utils.DBUtils;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基于旁路导入（direct path）的数据文件导入实现类
 */
public class DirectPathRecordFileLoader extends AbstractRecordFileLoader {

    private static final Logger log = LoggerFactory.getLogger(DirectPathRecordFileLoader.class);

    /**
     * Keyed by table name and shared with the writers, the load context and the reporter's stop
     * condition, so it uses a concurrent map.
     */
    private final Map<String, DirectPathConnection.DirectPathConnectionHolder> directLoadConnMap = new ConcurrentHashMap<>();

    public DirectPathRecordFileLoader(LoadParameter parameter) {
        super(parameter);
    }

    /**
     * Order matters: the parent shutdown runs first, then tasks are marked, then the holders are
     * closed, and the map is cleared last.
     */
    @Override
    public void shutdown() throws Exception {
        super.shutdown();
        // 同一张表中有任务失败时，将该表的所有任务标记为失败
        taskDetailList.stream().filter(t -> t.getState() == TaskState.FAILURE).map(TaskDetail::getObject).flatMap(
                name -> taskDetailList.stream().filter(t -> name.equals(t.getObject()))).forEach(t -> {
                    // A table with several failed tasks is visited once per failure, which only
                    // repeats the same assignment. Resetting the count means the summary and
                    // metrics report no rows for that table.
                    t.setState(TaskState.FAILURE);
                    t.setCount(0L);
                });
        // A failed table was never committed: closing its connection ends its load task.
        directLoadConnMap.values().forEach(DirectPathConnection.DirectPathConnectionHolder::close);
        // super.shutdown has stopped the log reporter, whose stop event reads the map.
        directLoadConnMap.clear();
    }

    /**
     * The holders are built after the parent preparation. The same map instance goes to loadCtx,
     * so the context and the writers see identical holders.
     */
    @Override
    protected ILoader doPrepare(List<SubFile> subFiles) throws Exception {
        ILoader loader = super.doPrepare(subFiles);
        directLoadConnMap.putAll(buildDirectLoadConnMaps(subFiles));
        loadCtx.setDirectLoadConnMap(directLoadConnMap);
        return loader;
    }

    @Override
    protected String getLoadTaskType() {
        return "Load record";
    }

    /**
     * For example, files A1, B1, A2, A3 give A1, A2, A3, B1, because A has three files. File order
     * within a table is kept, but tables with equal file counts have no fixed order, since
     * groupingBy uses a hash map.
     */
    @Override
    protected List<SubFile> shuffleSubFiles(List<SubFile> subFiles) {
        // 按表名对文件进行分组，将具有相同objectName的文件排列在一起，并将文件多的objectName排在前面
        return subFiles.stream().collect(Collectors.groupingBy(SubFile::getObjectName))
                .entrySet().stream()
                .sorted(Comparator.comparingInt(entry -> -entry.getValue().size()))
                .flatMap(entry -> entry.getValue().stream()).collect(Collectors.toList());
    }

    @Override
    protected PartitionCalculator buildPartitionCalculator() {
        return new DummyPartitionCalculator();
    }

    /**
     * Combines the GC, memory and rate-limit throttles; the rate limit comes from the tps limit
     * parameter.
     */
    @Override
    protected ThrottleCenter createThrottleCenter(LoadParameter parameter) {
        return new ThrottleCenter(Arrays.asList(new Throttle[] {
                new DummyGCThrottle(), new MemoryThrottle(memoryUsageMonitor), new RateLimiterThrottle(parameter.getTpsLimit())
        }));
    }

    /**
     * The stop condition is false while the map is empty, so the reporter keeps running until the
     * holders exist and each is closed or committing. It reports every 5 seconds and shuts its
     * executor down when it stops.
     */
    @Override
    protected Slf4jReporter startLogReporter(ScheduledExecutorService executorService,
            MetricRegistry registry) {
        Supplier<Boolean> stopEvent = () -> !directLoadConnMap.isEmpty() &&
                directLoadConnMap.values().stream().allMatch(t -> t.isClosed() || t.isCommitting());
        Slf4jReporter reporter = Slf4jReporter.forRegistry(registry)
                .scheduleOn(executorService)
                .shutdownExecutorOnStop(true)
                .build();
        reporter.start(5L, TimeUnit.SECONDS, stopEvent);
        return reporter;
    }

    /**
     * The writer count comes from getWriterThreads. Every writer receives the same connection map,
     * dequeue meter, buffer group and load context.
     */
    @Override
    protected AbstractOceanBaseWriter[] assembleWriters(Meter dequeueMeter, RingBufferGroup bufferGroup) {
        int writerNum = getWriterThreads();
        AbstractOceanBaseWriter[] writers = new DirectPathWriter[writerNum];
        for (int i = 0; i < writerNum; ++i) {
            writers[i] = new DirectPathWriter(parameter, directLoadConnMap);
            writers[i].setMeter(dequeueMeter);
            writers[i].setBufferGroup(bufferGroup);
            writers[i].setLoadCtx(loadCtx);
        }
        return writers;
    }

    /**
     * Wraps the parent's reader executor and passes it the number of sub-files.
     */
    @Override
    protected ExecutorService getReaderExecutorService(int queueSize, String namePattern, List<SubFile> subFileList) {
        return new TableGroupedReaderExecutorService(
                super.getReaderExecutorService(queueSize, namePattern, subFileList), subFileList.size());
    }

    /**
     * Builds one holder per distinct table name. The first table that fails raises
     * IllegalStateException, which ends the loop, and the partly filled local map is never
     * returned.
     */
    private Map<String, DirectPathConnection.DirectPathConnectionHolder> buildDirectLoadConnMaps(List<SubFile> subFileList) {
        Map<String, DirectPathConnection.DirectPathConnectionHolder> objectName2DirectConn = new ConcurrentHashMap<>();
        Map<String, List<SubFile>> subFileMap = subFileList.stream().collect(Collectors.groupingBy(SubFile::getObjectName));
        boolean incDirectLoadSupported = parameter.getDatabase().getServerMode().isSubsequent("4.3.2.0");
        if (incDirectLoadSupported) {
            // 支持增量直导时，需要先标记是否空表
            ConnectionKey connectionKey = parameter.getConnectionKey();
            // Marking empty tables first lets the per-table check below choose between full and
            // incremental loading.
            connectionKey.getMetadataProvider().markEmptyTables(connectionKey.getServerMode().isOracleMode(), parameter.getDatabase().getTableInfoMap());
        }
        // Replace takes precedence. Otherwise a negative max-discards value (for example -1)
        // selects IGNORE, and zero or more selects STOP_ON_DUP.
        ObLoadDupActionType dupAction;
        if (parameter.isReplaceData()) {
            dupAction = ObLoadDupActionType.REPLACE;
        } else if (parameter.getMaxDiscards() < 0) {
            dupAction = ObLoadDupActionType.IGNORE;
        } else {
            dupAction = ObLoadDupActionType.STOP_ON_DUP;
        }
        Pattern pattern = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)\\.(\\d+)");
        Matcher matcher = pattern.matcher(
                this.connectionKey.getServerMode().getVersion());
        if (matcher.find() && ObGlobal.OB_VERSION == 0L) {
            ObGlobal.OB_VERSION = ObGlobal.calcVersion(
                    Integer.parseInt(matcher.group(1)),  // major
                    (short) Integer.parseInt(matcher.group(2)),  // minor
                    (byte) Integer.parseInt(matcher.group(3)),   // majorPatch
                    (byte) Integer.parseInt(matcher.group(4))    // minorPatch
            );
        }
        subFileMap.forEach((t, subFiles) -> {
            try {
                // Full loading is the default. A non-empty table on a server with incremental
                // support uses INC, or INC_REPLACE when replace is set.
                DirectLoadType directLoadType = DirectLoadType.FULL;
                if (incDirectLoadSupported && !parameter.getDatabase().getTableInfo(t).isEmptyTable()) {
                    // 目标表非空，使用增量直导
                    directLoadType = parameter.isReplaceData() ? DirectLoadType.INC_REPLACE : DirectLoadType.INC;
                }
                log.info("Direct load method for Table: '{}' is '{}'", t, directLoadType.getText());
                // The user and database names are passed through extractObjectName with the server
                // mode before they reach the connection.
                String directUser = DBUtils.extractObjectName(parameter.getConnectUser(), parameter.getDatabase().getServerMode());
                String directDatabase = DBUtils.extractObjectName(parameter.getConnectDatabaseName(), parameter.getDatabase().getServerMode());
                // A null password becomes an empty string. The rest of the settings come from the
                // parameter, and the table info comes from the database model.
                DirectPathConnection.DirectPathConnectionHolder connBuilder = new DirectPathConnection.DirectPathConnectionHolder().host(parameter.getHost()).port(parameter.getRpcPort())
                        .tenant(parameter.getTenant()).user(directUser).password(Optional.ofNullable(parameter.getPassword()).orElse(""))
                        .cluster(parameter.getCluster()).publicCloud(parameter.isPubCloud()).schema(directDatabase)
                        .table(t).parallel(parameter.getParallel()).thread(parameter.getThreads())
                        .maxErrorCount(parameter.getMaxErrors()).duplicateKeyAction(dupAction)
                        .loadMethod(directLoadType.getText()).tableInfo(database.getTableInfo(t))
                        .directPathConfig(parameter.getSessionConfig().getDirectPathLoad());
                // Validation happens before the holder is stored. A failure goes to the catch
                // block, which logs the table and aborts the whole build.
                connBuilder.validate();
                objectName2DirectConn.put(t, connBuilder);
            } catch (Exception e) {
                log.error("Cannot establish connection to server. Table: {}. Reason: {}", t, e.getMessage());
                throw new IllegalStateException(e);
            }
        });
        return objectName2DirectConn;
    }
}
