/*
 * Loads record files through JDBC client writers. It picks a real or dummy partition calculator by
 * flag, reports metrics to the log every five seconds, and builds one writer per writer thread,
 * each opening its own connection asynchronously. When partition calculation is on, sub-files are
 * reordered before loading. Each sub-file's first record is parsed in parallel to find the leader
 * server of its partition, which also stores the partition id on the sub-file. Sub-files are then
 * taken round-robin across leaders, after the sub-files whose leader could not be found.
 */
package com.veldevel.tools.loaddump.loader;

import com.veldevel.tools.loaddump.common.JavaOpts;
import com.veldevel.tools.loaddump.common.model.LoadParameter;
import com.veldevel.tools.loaddump.common.model.Record;
import com.veldevel.tools.loaddump.common.model.SubFile;
import com.veldevel.tools.loaddump.common.model.TableInfo;
import com.veldevel.tools.loaddump.common.thread.ExecutorTemplate;
import com.veldevel.tools.loaddump.loader.partition.DummyPartitionCalculator;
import com.veldevel.tools.loaddump.loader.partition.PartitionCalculator;
import com.veldevel.tools.loaddump.loader.partition.RealPartitionCalculator;
import com.veldevel.tools.loaddump.loader.writer.AbstractOceanBaseWriter;
import com.veldevel.tools.loaddump.loader.writer.JdbcClientWriter;
import com.veldevel.tools.loaddump.metrics.JvmMemoryUsageMonitor;
import com.veldevel.tools.loaddump.metrics.Meter;
import com.veldevel.tools.loaddump.metrics.MetricRegistry;
import com.veldevel.tools.loaddump.metrics.Slf4jReporter;
import com.veldevel.tools.loaddump.parser.record.AbstractRecordParser;
import com.veldevel.tools.loaddump.parser.record.RecordWithFieldInfo;
import com.veldevel.tools.loaddump.ringbuffer.RingBufferGroup;
import com.veldevel.tools.loaddump.utils.SqlUtils;
import com.veldevel.tools.loaddump.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 通过 JDBC 客户端写入记录文件中的数据。
 */
public class JdbcClientRecordFileLoader extends AbstractRecordFileLoader {
    private static final Logger log = LoggerFactory.getLogger(JdbcClientRecordFileLoader.class);

    public JdbcClientRecordFileLoader(LoadParameter parameter) {
        super(parameter);
    }

    @Override
    protected String getLoadTaskType() {
        return "Load record";
    }

    /**
     * Both this method and shuffleSubFiles read the same partition-calculation flag, so reordering
     * only happens when a real calculator can supply leaders.
     */
    @Override
    protected PartitionCalculator buildPartitionCalculator() throws Exception {
        // 分区计算开启，使用真实计算器
        boolean flag = parameter.enablePartitionCalculation();
        log.info("Partition calculation flag is {}", flag);
        return flag ? new RealPartitionCalculator(parameter) : new DummyPartitionCalculator();
    }

    @Override
    protected Slf4jReporter startLogReporter(ScheduledExecutorService executorService, MetricRegistry registry) {
        Slf4jReporter reporter = Slf4jReporter.forRegistry(registry)
                .scheduleOn(executorService)
                .shutdownExecutorOnStop(true)
                .build();
        // The registry is reported every five seconds, and the builder asks for the given executor
        // to be shut down when the reporter stops.
        reporter.start(5L, TimeUnit.SECONDS);
        return reporter;
    }

    @Override
    protected AbstractOceanBaseWriter[] assembleWriters(Meter dequeueMeter, RingBufferGroup bufferGroup) {
        // All writers share the dequeue meter, buffer group and load context, so their consumption
        // feeds the same throttle and coordinators.
        int writerNum = getWriterThreads();
        JdbcClientWriter[] writers = new JdbcClientWriter[writerNum];
        for (int i = 0; i < writerNum; i++) {
            writers[i] = new JdbcClientWriter(supervisor, parameter);
            writers[i].setMeter(dequeueMeter);
            writers[i].setBufferGroup(bufferGroup);
            writers[i].setLoadCtx(loadCtx);
            // supplyAsync without an executor runs on the common fork-join pool; a checked failure
            // is wrapped, so the future completes exceptionally and the writer only sees it when
            // it reads the future.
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

    @Override
    protected List<SubFile> shuffleSubFiles(List<SubFile> subFiles) {
        return parameter.enablePartitionCalculation() ? shuffleSubFilesByRecordPartition(subFiles) : subFiles;
    }

    private List<SubFile> shuffleSubFilesByRecordPartition(List<SubFile> subFiles) {
        // With no table that has non-empty data files, leader lookup is skipped and the input
        // order is kept.
        if (this.getTablesWithNonEmptyDatafiles().isEmpty()) {
            // No data file to load.
            return subFiles;
        }
        log.info("Waiting to calculate leader for {} sub-files....", subFiles.size());
        JvmMemoryUsageMonitor memoryUsageMonitor = new JvmMemoryUsageMonitor(100L, 150);
        // The monitor is started before the executor is built, so an auto-resizing executor can
        // size itself by memory use; it is closed once all results are in.
        memoryUsageMonitor.start();
        ExecutorTemplate<Pair<String, SubFile>> parseFirstRecordExecutor = getParseFirstRecordExecutor(
            memoryUsageMonitor);
        // One task per non-null sub-file; each yields a pair of leader (possibly null) and the
        // sub-file it belongs to.
        subFiles.stream()
            .filter(Objects::nonNull)
            .forEach(subFile -> parseFirstRecordExecutor.submit(
                () -> Pair.of(getLeaderServerOfFirstRecord(subFile), subFile)));

        // 未能确定 leader 的 sub-files，无需归类到具体节点
        List<SubFile> orderedSubFiles = new ArrayList<>();
        // 将 leader 相同的 sub-files 放到同一个 List 中
        Map<String, List<SubFile>> locationMap = new HashMap<>(16);
        parseFirstRecordExecutor.waitForResult().forEach(i -> {
            // Sub-files with no leader go straight into the result list and are later shuffled in
            // place, so they come first in random order.
            if (i.getLeft() == null) {
                orderedSubFiles.add(i.getRight());
            } else {
                List<SubFile> list = locationMap.computeIfAbsent(i.getLeft(), k -> new ArrayList<>());
                list.add(i.getRight());
            }
        });
        memoryUsageMonitor.close();
        parseFirstRecordExecutor.destroyExecutor();
        // 随机 shuffle 一下无需归类的 sub-files
        if (CollectionUtils.isNotEmpty(orderedSubFiles)) {
            Collections.shuffle(orderedSubFiles);
        }
        // 每个 sub-file list 按照从小到大排序
        locationMap.values().stream().filter(Objects::nonNull).forEach(Collections::sort);
        // Each pass takes the head of every non-empty group. For example, A:[a1,a2], B:[b1] and
        // unresolved [u1] give u1, a1, b1, a2, with A and B in HashMap iteration order.
        List<List<SubFile>> subfieldsGroup = new ArrayList<>(locationMap.values());
        while (!subfieldsGroup.isEmpty()) {
            int idx = 0;
            while (idx < subfieldsGroup.size()) {
                // idx is not advanced after a removal because the later groups shift down into
                // this slot.
                if (subfieldsGroup.get(idx).isEmpty()) {
                    subfieldsGroup.remove(idx);
                    continue;
                }
                SubFile subFile = subfieldsGroup.get(idx).get(0);
                orderedSubFiles.add(subFile);
                subfieldsGroup.get(idx).remove(0);
                idx++;
            }
        }
        return orderedSubFiles;
    }

    private ExecutorTemplate<Pair<String, SubFile>> getParseFirstRecordExecutor(
            JvmMemoryUsageMonitor memoryUsageMonitor) {
        // autoResizeThreadExecutor is a tri-state Boolean: TRUE always sizes by memory, FALSE
        // always uses a fixed pool, and null defers to whether the thread count was left at its
        // default.
        if (Boolean.TRUE.equals(JavaOpts.autoResizeThreadExecutor)) {
            return new ExecutorTemplate<>("parse-first-record", parameter.getThreads(), memoryUsageMonitor);
        }
        if (Boolean.FALSE.equals(JavaOpts.autoResizeThreadExecutor)) {
            return new ExecutorTemplate<>("parse-first-record", parameter.getThreads());
        }
        if (parameter.isThreadIsSetByDefault()) {
            // 用户未设置线程数，根据内存使用情况调整线程
            return new ExecutorTemplate<>("parse-first-record", parameter.getThreads(), memoryUsageMonitor);
        }
        return new ExecutorTemplate<>("parse-first-record", parameter.getThreads());
    }

    private RecordWithFieldInfo getFirstRecord(SubFile subFile) {
        // The parser is closed by try-with-resources even when only one record is read.
        try (AbstractRecordParser recordParser = subFile.createRecordParser(parameter)) {
            Iterator<Record> iter = recordParser.iterator();
            // Returns null for an empty file, and for any parse error after logging the root
            // cause, so the caller treats both as an unknown leader.
            return iter.hasNext() ? new RecordWithFieldInfo(iter.next(), recordParser.getFieldIndexMapping()) : null;
        } catch (Exception e) {
            log.warn("Ignore parse first record. File: \"{}\". Error: {}", subFile.getUniquePath(),
                    ExceptionUtils.getRootCauseMessage(e));
            return null;
        }
    }

    /**
     * Returns the leader server for the sub-file's partition, or null when it cannot be found, and
     * stores the partition id on the sub-file as a side effect.
     */
    private String getLeaderServerOfFirstRecord(SubFile subFile) {
        String table = subFile.getObjectName();
        TableInfo tableInfo = database.getTableInfo(table);
        TableInfo tableInfoForPartitionCalc = tableInfo;
        // A non-partitioned table has one partition id that does not depend on data, so the file
        // is not opened.
        if (!partitionCalculator.isPartitionTable(tableInfo)) {
            // 非分区表，直接计算分区 id
            long partId = partitionCalculator.calculatePartIdForNonPartitionTable(tableInfo);
            subFile.setPartitionId(partId);
            return partitionCalculator.getLeaderServer(table, partId);
        }

        RecordWithFieldInfo firstRecordWithFieldInfo = getFirstRecord(subFile);
        if (null == firstRecordWithFieldInfo) {
            log.warn("Ignore the first null record. File: {}", subFile.getUniquePath());
            return null;
        }
        // With auto column mapping on text data, the header field names must include at least one
        // table column; otherwise the sub-file gets a message and a fixed leader string, so all
        // such files share one group.
        if (parameter.isAutoColumnMapping() && !parameter.isHbaseFormat()) {
            Set<String> fieldNames = firstRecordWithFieldInfo.getFieldIndexMapping().keySet();
            boolean atLeastOneColumnNameMatch = Arrays.stream(this.database.getTableInfoMap()
                    .get(table)
                    .getColumnNames())
                .anyMatch(fieldNames::contains);
            if (!atLeastOneColumnNameMatch) {
                subFile.setMessage("No column name matches table structure, check file content");
                return "0.0.0.0";
            }
        }
        Record firstRecord = firstRecordWithFieldInfo.getRecord();
        // A parsed record with non-blank original text is re-parsed into table rows, HBase or
        // plain, and only the first row is used to compute the partition.
        if (firstRecord.isParsed() && StringUtils.isNotBlank(firstRecord.getOriginContent())) {
            if (parameter.isHbaseFormat()) {
                List<Record> hbaseRecordList =
                        SqlUtils.hbaseParseStatement(firstRecord, this.database.getTableInfoMap().get(table),
                                parameter.getHbaseRowKey(), parameter.isHbaseRowKeyReverse());
                firstRecord = hbaseRecordList.get(0);
            } else {
                List<Record> recordList =
                        SqlUtils.parseStatement(firstRecord, this.database.getTableInfoMap().get(table), parameter.isAutoColumnMapping());
                firstRecord = recordList.get(0);
            }
        }

        // The field-index mapping from the file header tells the calculator which record field
        // holds each partition key column.
        long partId = partitionCalculator.calculatePartIdForRecord(firstRecord, tableInfoForPartitionCalc,
                firstRecordWithFieldInfo.getFieldIndexMapping());
        subFile.setPartitionId(partId);
        return partitionCalculator.getLeaderServer(table, partId);
    }

}
