/*
 * Builds the RecordDumpTask list for a record dump. Each task pairs a table name with a statement
 * assembler that covers the whole table, one partition, or one key range. generateDumpTask picks
 * one of two paths. Both paths first turn empty tables into single tasks and drop them from
 * tableEntryInfoMap. They then split every remaining table or partition on a parallel
 * ExecutorTemplate by paging through its split-key columns with boundary queries, whose SQL text
 * is cached in pstmtCache. For older servers with a frozen data version, the private path instead
 * turns macro block ranges from metadataProvider into key ranges. dataVersion, metadataProvider
 * and tableEntryInfoMap are set through setters and must be in place before generateDumpTask runs.
 */
package com.veldevel.tools.loaddump.generator;

import com.google.common.base.Stopwatch;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;
import com.veldevel.partition.calculator.enums.ObPartLevel;
import com.veldevel.partition.calculator.model.TableEntry;
import com.veldevel.tools.loaddump.common.constants.Constants;
import com.veldevel.tools.loaddump.common.constants.JdbcType;
import com.veldevel.tools.loaddump.common.enums.Hint;
import com.veldevel.tools.loaddump.common.metadata.MetadataProvider;
import com.veldevel.tools.loaddump.common.model.Database;
import com.veldevel.tools.loaddump.common.model.DumpParameter;
import com.veldevel.tools.loaddump.common.model.Pair;
import com.veldevel.tools.loaddump.common.model.RangeKey;
import com.veldevel.tools.loaddump.common.model.RowKey;
import com.veldevel.tools.loaddump.common.model.TableEntryInfo;
import com.veldevel.tools.loaddump.common.model.TableInfo;
import com.veldevel.tools.loaddump.common.model.TableRangeInfo;
import com.veldevel.tools.loaddump.common.thread.ExecutorTemplate;
import com.veldevel.tools.loaddump.dumper.assembler.ObMySqlStatementAssembler;
import com.veldevel.tools.loaddump.dumper.assembler.ObOracleStatementAssembler;
import com.veldevel.tools.loaddump.dumper.task.record.RecordDumpTask;
import com.veldevel.tools.loaddump.mybatis.type.TypeHandler;
import com.veldevel.tools.loaddump.utils.ArrayUtils;
import com.veldevel.tools.loaddump.utils.CollectionUtils;
import com.veldevel.tools.loaddump.utils.ExceptionUtils;
import com.veldevel.tools.loaddump.utils.StringUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.NonNull;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecordDumpTaskGenerator extends AbstractDumpTaskGenerator<RecordDumpTask> {

    private static final Logger log = LoggerFactory.getLogger(RecordDumpTaskGenerator.class);
    /**
     * Number of rows per split range. The boundary query skips pageSize - 1 rows past the previous
     * bound, so with 10000 each range spans about 10000 rows.
     */
    protected long pageSize;
    protected boolean snapshot;
    protected boolean distinct;
    protected boolean enableHiddenPk;
    protected long dataVersion;
    /**
     * Number of macro ranges grouped into one snapshot-mode sub-task. The constructor caps it at
     * Constants.MAX_PARALLEL_MACROS, and it must be positive for Lists.partition.
     */
    protected int parallelMacros;
    protected Database database;
    /**
     * Partition names requested by the user. Null or empty means every partition is dumped.
     * Lookups against table metadata are exact string matches.
     */
    protected Set<String> specifiedParts;
    protected String flashbackScn;
    protected String flashbackTimestamp;
    protected MetadataProvider metadataProvider;
    /**
     * Table name to metadata. Both generation paths remove empty tables from this map through its
     * entry-set iterator, so the caller's map is changed.
     */
    protected Map<String, TableEntryInfo> tableEntryInfoMap;
    /**
     * Caches boundary SQL text by query shape only. Bound values are passed as parameters, so one
     * text serves every page of a table. Entries expire after five idle minutes and soft values
     * may be reclaimed under memory pressure; either way the text is rebuilt on the next get.
     */
    private final Cache<String, String> pstmtCache = CacheBuilder.newBuilder()
            .initialCapacity(64).maximumSize(100000)
            .softValues().concurrencyLevel(Constants.AVAILABLE_CPUS)
            .expireAfterAccess(5, TimeUnit.MINUTES)
            .build();

    public RecordDumpTaskGenerator(DumpParameter parameter) {
        super(parameter);
        this.distinct = parameter.isDistinct();
        this.snapshot = parameter.isSnapshot();
        this.pageSize = parameter.getPageSize();
        this.enableHiddenPk = parameter.isEnableHiddenPk();
        this.database = parameter.getDatabase();
        this.flashbackScn = parameter.getFlashbackScn();
        this.specifiedParts = parameter.getPartitions();
        this.flashbackTimestamp = parameter.getFlashbackTimestamp();
        // The requested macro count is clamped so a single snapshot task never covers more than
        // MAX_PARALLEL_MACROS ranges.
        this.parallelMacros = Math.min(parameter.getParallelMacros(), Constants.MAX_PARALLEL_MACROS);
    }

    /**
     * Path taken when the connection lacks sys privileges on a pre-V4 server. There is no snapshot
     * branch here, and a logical database is treated like a custom query.
     */
    private List<RecordDumpTask> generateDumpTaskForPublicCloud() {
        log.info("Generating sub-tasks by partitions and primary/unique keys...");
        // A custom query or logical database is never split. It yields exactly one task, named
        // after the first listed table or "CUSTOM_SQL" when none is listed.
        if (StringUtils.isNotEmpty(parameter.getQuerySql()) || parameter.isLogicalDatabase()) {
            String tableName = CollectionUtils.isEmpty(database.getTableNames()) ? "CUSTOM_SQL"
                    : database.getTableNames().get(0);
            return Lists.newArrayList(
                    new RecordDumpTask(tableName, getBasicStatementAssembler()));
        }
        // entrySet is a live view of tableEntryInfoMap rather than a copy. Removing through its
        // iterator below therefore removes the table from the map itself, and the second loop sees
        // only non-empty tables.
        Collection<Map.Entry<String, TableEntryInfo>> tableEntryInfoMapCopies = tableEntryInfoMap.entrySet();
        List<RecordDumpTask> dumpTasks = new ArrayList<>(tableEntryInfoMapCopies.size());
        // step: add empty table task
        Iterator<Map.Entry<String, TableEntryInfo>> iter = tableEntryInfoMapCopies.iterator();
        while (iter.hasNext()) {
            String tableName = iter.next().getKey();
            if (tableEntryInfoMap.get(tableName).isEmptyTable()) {
                // Empty tables get one task flagged true with the basic assembler and are never
                // split or queried for bounds.
                dumpTasks.add(new RecordDumpTask(true, tableName, getBasicStatementAssembler()));
                iter.remove();
            }
        }
        // step: multi-thread to split table
        ExecutorTemplate<List<RecordDumpTask>> template = new ExecutorTemplate<>("generate-dump-tasks-in-public-cloud-");
        Iterator<Map.Entry<String, TableEntryInfo>> entryIter = tableEntryInfoMapCopies.iterator();
        while (entryIter.hasNext()) {
            final Map.Entry<String, TableEntryInfo> entry = entryIter.next();
            final String tableName = entry.getKey();
            // condition: partName = null, for non-partitioned table
            final List<String> partNames = filterSpecifiedPartitionNames(tableName);
            final boolean isPartNameNotExists = CollectionUtils.isEmpty(partNames);
            final int size = isPartNameNotExists ? 0 : partNames.size() - 1;
            for (int i = 0; i <= size; i++) {
                final String partName = isPartNameNotExists ? null : partNames.get(i);
                // Each table or partition is split in its own job, so bound queries for different
                // partitions run concurrently, each on its own pooled connection.
                template.submit(() -> {
                    List<TableRangeInfo> tableRangeInfoList = splitTableRows(tableName, partName);
                    List<RecordDumpTask> tempTasks = new ArrayList<>(tableRangeInfoList.size());
                    for (TableRangeInfo tableRangeInfo : tableRangeInfoList) {
                        // The assembler type follows the tenant mode. Both assemblers receive the
                        // same range, parameters and dataVersion.
                        if (oracleMode) {
                            tempTasks.add(new RecordDumpTask(tableName,
                                    new ObOracleStatementAssembler(tableRangeInfo, parameter, dataVersion)));
                        } else {
                            tempTasks.add(new RecordDumpTask(tableName,
                                    new ObMySqlStatementAssembler(tableRangeInfo, parameter, dataVersion)));
                        }
                    }
                    return tempTasks;
                });
            }
        }
        // step: add split task
        dumpTasks.addAll(template.waitForResult().stream().flatMap(Collection::stream).collect(Collectors.toList()));
        return dumpTasks;
    }


    /**
     * Default path. Unlike the public-cloud path, a logical database without a custom query is
     * split normally. Pre-V4 tables with a frozen version use macro ranges instead.
     */
    private List<RecordDumpTask> generateDumpTaskForPrivateCloud() {
        log.info("Generating sub-tasks by partitions and primary/unique keys...");
        // Only a custom query short-circuits here; it yields one unsplit task named as in the
        // public-cloud path.
        if (StringUtils.isNotEmpty(parameter.getQuerySql())) {
            String tableName = CollectionUtils.isEmpty(database.getTableNames()) ? "CUSTOM_SQL"
                    : database.getTableNames().get(0);
            return Lists.newArrayList(
                    new RecordDumpTask(tableName, getBasicStatementAssembler()));
        }
        Collection<Map.Entry<String, TableEntryInfo>> tableEntryInfoMapCopies = tableEntryInfoMap.entrySet();
        List<RecordDumpTask> dumpTasks = new ArrayList<>(tableEntryInfoMapCopies.size());
        // step: add empty table task
        Iterator<Map.Entry<String, TableEntryInfo>> iter = tableEntryInfoMapCopies.iterator();
        while (iter.hasNext()) {
            String tableName = iter.next().getKey();
            if (tableEntryInfoMap.get(tableName).isEmptyTable()) {
                dumpTasks.add(new RecordDumpTask(true, tableName, getBasicStatementAssembler()));
                iter.remove();
            }
        }
        // step: check if snapshot mode
        boolean isPreviousV4 = serverMode.isPreviousV4();
        ExecutorTemplate<List<RecordDumpTask>> template = new ExecutorTemplate<>("generate-dump-tasks-in-private-cloud-");
        for (Map.Entry<String, TableEntryInfo> entry : tableEntryInfoMapCopies) {
            String tableName = entry.getKey();
            // Snapshot branch: a pre-V4 server, dataVersion above 1 and a known table entry. These
            // tables are handled synchronously on the calling thread, so their tasks land before
            // all split tasks collected below.
            if (isPreviousV4 && dataVersion > 1 && entry.getValue().getTableEntry() != null) {
                dumpTasks.addAll(generateDumpTaskForSnapshot(tableName));
                continue;
            }
            // condition: partName = null, for non-partitioned table
            final List<String> partNames = filterSpecifiedPartitionNames(tableName);
            final boolean isPartNameNotExists = CollectionUtils.isEmpty(partNames);
            final int size = isPartNameNotExists ? 0 : partNames.size() - 1;
            for (int i = 0; i <= size; i++) {
                final String partName = isPartNameNotExists ? null : partNames.get(i);
                template.submit(() -> {
                    List<TableRangeInfo> taskRangeInfoList = splitTableRows(tableName, partName);
                    List<RecordDumpTask> tempTasks = new ArrayList<>(taskRangeInfoList.size());
                    for (TableRangeInfo tableRangeInfo : taskRangeInfoList) {
                        if (oracleMode) {
                            tempTasks.add(new RecordDumpTask(tableName,
                                    new ObOracleStatementAssembler(tableRangeInfo, parameter, dataVersion)));
                        } else {
                            tempTasks.add(new RecordDumpTask(tableName,
                                    new ObMySqlStatementAssembler(tableRangeInfo, parameter, dataVersion)));
                        }
                    }
                    return tempTasks;
                });
            }
        }
        // step: add split task
        dumpTasks.addAll(template.waitForResult().stream().flatMap(Collection::stream).collect(Collectors.toList()));
        return dumpTasks;

    }

    /**
     * generate dump task for snapshot mode
     *
     * @param tableName table name
     */
    private List<RecordDumpTask> generateDumpTaskForSnapshot(String tableName) {
        // The entry is non-null here because the caller checked getTableEntry before choosing this
        // path. Table id and tenant identify the table to the metadata queries.
        TableEntryInfo tableEntryInfo = tableEntryInfoMap.get(tableName);
        TableEntry tableEntry = tableEntryInfo.getTableEntry();
        Long tableId = tableEntry.getTableId();
        String tenant = tableEntry.getTenantName();

        // 1. query all row keys
        List<RowKey> rowKeys = null;
        try {
            // Row keys are the table's key columns in storage order, including hidden columns.
            // parseMacroRange relies on that order to map macro values to columns.
            rowKeys = metadataProvider.queryRowKeys(serverMode, tenant, tableId);
        } catch (SQLException e) {
            log.error("Query row keys failed. Reason: {}", ExceptionUtils.getRootCauseMessage(e));
            // Any SQL failure aborts task generation for the whole dump rather than falling back
            // to a full-table read.
            throw new RuntimeException("Query row keys failed", e);
        }
        // This only logs. Execution continues to the filter below, which decides the fallback.
        if (CollectionUtils.isEmpty(rowKeys)) {
            log.warn("Row keys are not exists. Maybe some errors occurred during query row keys. Use "
                    + "select /* +frozen_version({}) */ instead.", dataVersion);
        }
        // filter hidden primary key, and row key is a part of primary/unique key
        List<RowKey> validRowKeys = rowKeys.stream().filter(rowKey -> !Constants.HIDDEN_KEYS.contains(rowKey.getColumn()))
                .collect(Collectors.toList());
        // With no visible key column there is nothing to bound ranges on. The whole table becomes
        // one range read at the frozen dataVersion.
        if (CollectionUtils.isEmpty(validRowKeys)) {
            log.warn("No valid row keys can be used. Maybe the non-partitioned table: \"{}\" has no primary key. Use "
                    + "select /* +frozen_version({}) */ instead.", tableName, dataVersion);
            if (oracleMode) {
                return Lists.newArrayList(new RecordDumpTask(tableName,
                        new ObOracleStatementAssembler(new TableRangeInfo(tableName), parameter, dataVersion)));
            } else {
                return Lists.newArrayList(new RecordDumpTask(tableName,
                        new ObMySqlStatementAssembler(new TableRangeInfo(tableName), parameter, dataVersion)));
            }
        }
        // 2. query macro range map
        Map<Long, List<String>> macroRangeMap = null;
        try {
            // The leader map routes the query to partition leaders. The result maps each partition
            // id to its macro range strings at dataVersion.
            macroRangeMap = metadataProvider.queryMacroRangeMap(tableEntryInfo.getLeaderMap(), tableId, dataVersion);
        } catch (Exception e) {
            log.error("Query macro range failed. Reason: {}", ExceptionUtils.getRootCauseMessage(e));
            throw new RuntimeException("Query macro range failed", e);
        }
        // 3. parse macro range, wrap range with partitions
        boolean nonPartitioned = tableEntry.isNonPartitionTable();
        Map<Long, Set<String>> partIdNameMap = tableEntry.getPartIdNameMap();
        Map<String, List<String>> macroRangeListMap = new HashMap<>(64);
        for (Long partitionId : macroRangeMap.keySet()) {
            if (nonPartitioned) {
                macroRangeListMap.putIfAbsent(null, macroRangeMap.get(partitionId));
            } else {
                for (String partName : partIdNameMap.get(partitionId)) {
                    if (isPartitionInclude(partName)) {
                        macroRangeListMap.putIfAbsent(partName, new ArrayList<>());
                        macroRangeListMap.get(partName).addAll(macroRangeMap.get(partitionId));
                    }
                }
            }
        }
        // Reached when every partition was filtered out by the requested names, or no macro ranges
        // came back. The table is then emitted as one empty-table task.
        if (MapUtils.isEmpty(macroRangeListMap)) {
            return Lists.newArrayList(new RecordDumpTask(true, tableName, getBasicStatementAssembler()));
        }
        // Range columns are carried without a data type (null on the right). Only the wrapped
        // names are needed to build key conditions.
        List<Pair<String, String>> wrappedRowKey2DataType = validRowKeys.stream()
                .filter(k -> !Constants.HIDDEN_KEYS.contains(k.getColumn()))
                .map(rowKey -> new Pair<>(serverMode.wrapName(rowKey.getColumn()), null)).collect(Collectors.toList());
        // 4. group macro range list with 'parallelMacros' size, and each group wrap with a sub-task
        List<RecordDumpTask> tasks = new ArrayList<>(1024);
        for (Map.Entry<String, List<String>> entry : macroRangeListMap.entrySet()) {
            // Lists.partition cuts each partition's ranges into consecutive groups. For example,
            // 25 ranges with parallelMacros 10 give groups of 10, 10 and 5, which is three tasks
            // for that partition.
            List<List<String>> macroGroups = Lists.partition(entry.getValue(), parallelMacros);
            for (List<String> macroGroup : macroGroups) {
                // The full row-key list, hidden columns included, is passed so positions in the
                // macro strings line up. validRowKeys.size() fixes the length of each bound array.
                List<Pair<RangeKey[], RangeKey[]>> macroRangeList = parseMacroRange(macroGroup, rowKeys,
                        validRowKeys.size());
                TableRangeInfo tableRangeInfo = new TableRangeInfo(tableName, macroRangeList, wrappedRowKey2DataType,
                        entry.getKey());
                if (oracleMode) {
                    tasks.add(new RecordDumpTask(tableName,
                            new ObOracleStatementAssembler(tableRangeInfo, parameter, dataVersion)));
                } else {
                    tasks.add(new RecordDumpTask(tableName,
                            new ObMySqlStatementAssembler(tableRangeInfo, parameter, dataVersion)));
                }
            }
        }
        return tasks;
    }

    /**
     * Returns the key ranges for one table or partition. A blank partName means the whole
     * non-partitioned table. Any failure is rethrown as IllegalStateException, which surfaces from
     * the executor's result wait.
     */
    protected List<TableRangeInfo> splitTableRows(String tableName, String partName) throws Exception {
        final boolean isPartNameNotExists = StringUtils.isBlank(partName);
        final String partitionedFlag = isPartNameNotExists ? "non-partitioned table" : "partitioned table";
        // Without split-key columns there is nothing to page on. The table or partition becomes a
        // single unbounded range and no query is issued.
        if (CollectionUtils.isEmpty(tableEntryInfoMap.get(tableName).getSplitKeyColumns())) {
            if (isPartNameNotExists) {
                log.info("Split rows for {}(without primary key): \"{}\" success. Ranges: 1",
                        partitionedFlag, tableName);
                return Lists.newArrayList(new TableRangeInfo(tableName));
            }
            log.info("Split rows for {}(without primary key): \"{}\" partition: \"{}\" success. Ranges: 1",
                    partitionedFlag, tableName, partName);
            return Lists.newArrayList(new TableRangeInfo(tableName, partName));
        }
        try {
            List<TableRangeInfo> bounds = null;
            // The stopwatch's string form in the log reports how long the bound queries took.
            Stopwatch stopwatch = Stopwatch.createStarted();
            if (isPartNameNotExists) {
                bounds = queryBounds(tableName, null);
                log.info("Split rows for {}(with primary key): \"{}\" success. Ranges: {}. Elapsed: {}",
                        partitionedFlag, tableName, bounds.size(), stopwatch);
            } else {
                bounds = queryBounds(tableName, partName);
                log.info("Split rows for {}(with primary key): \"{}\" partition: \"{}\" success. Ranges: {}. "
                        + "Elapsed: {}", partitionedFlag, tableName, partName, bounds.size(), stopwatch);
            }
            return bounds;
        } catch (Exception e) {
            log.error("Split rows for {}(with primary key): \"{}\" failed. Reason: {}", partitionedFlag, tableName,
                    ExceptionUtils.getRootCauseMessage(e));
            throw new IllegalStateException(e);
        }
    }

    /**
     * Pages through the table in key order. Each query returns the key of the row pageSize - 1
     * positions past the previous bound, and that key closes one range and opens the next. Example
     * with pageSize 1000 and 2500 rows: query 1 returns key k1000, giving range (none, k1000).
     * Query 2 returns k2000, giving (k1000, k2000). Query 3 finds no row, giving (k2000, none).
     * The result is three ranges.
     */
    private List<TableRangeInfo> queryBounds(String tableName, String partName) throws Exception {
        final boolean isNonPartitioned = StringUtils.isEmpty(partName);
        final String partitionedFlag = isNonPartitioned ? "non-partitioned table" : "partitioned table";
        final String successFlag = isNonPartitioned ? "success" : ("partition: \"" + partName + "\" success");
        List<String> splitKeyCols = tableEntryInfoMap.get(tableName).getSplitKeyColumns();
        final int primaryKeyColumnSize = splitKeyCols.size();
        List<TableRangeInfo> bounds = Lists.newArrayList();
        // One pooled connection serves every page of this table or partition and is closed by
        // try-with-resources when splitting ends.
        try (Connection conn = connectionKey.getSessionManager().getPooledBizConnection()) {
            TableInfo tableInfo = database.getTableInfoMap().get(tableName);
            // Each split column is paired with its declared type name. The MySQL builder uses the
            // type to wrap binary columns in hex() in the lower-bound comparison.
            List<Pair<String, String>> wrappedPkCols2DataType = splitKeyCols.stream()
                    .map(s -> new Pair<>(serverMode.wrapName(s), tableInfo.getColumnTypeName(s)))
                    .collect(Collectors.toList());
            String descPriCols = null;
            // The descending column list is built only in Oracle mode; the older Oracle query form
            // orders by it.
            if (oracleMode) {
                descPriCols = splitKeyCols.stream()
                        .map(col -> serverMode.wrapName(col) + " desc ").collect(Collectors.joining(","));
            }
            RangeKey[] preBound = null;
            RangeKey[] curBound = null;
            final List<TypeHandler<?>> typeHandlers = splitKeyCols.stream()
                    .map(tableInfo::getTypeHandler).collect(Collectors.toList());
            try {
                while (true) {
                    // preBound is allocated once and refilled from curBound on every page after
                    // the first. It stays null only on the first query, which therefore has no
                    // lower bound.
                    if (curBound != null) {
                        // check reuse
                        preBound = preBound == null ? new RangeKey[primaryKeyColumnSize] : preBound;
                        System.arraycopy(curBound, 0, preBound, 0, curBound.length);
                    }
                    // step: build sql
                    final String sql = buildSelectBoundSql(tableInfo.getSchemaTable(), partName,
                            wrappedPkCols2DataType, descPriCols, preBound);
                    // The SQL comes from the shape cache. Its placeholders are filled positionally
                    // with the previous bound's values, one per key column in key order.
                    try (PreparedStatement ps = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,
                            ResultSet.CONCUR_READ_ONLY)) {
                        ps.setFetchSize(parameter.getFetchSize());
                        if (preBound != null) {
                            for (int i = 0; i < preBound.length; i++) {
                                ps.setObject(i + 1, preBound[i].getValue());
                            }
                        }
                        try (ResultSet rs = ps.executeQuery()) {
                            // No row at the offset means fewer than pageSize rows remain. The tail
                            // becomes a final range with an empty end. If this happens on the
                            // first query, the range list is null, meaning the whole table or
                            // partition.
                            if (!rs.next()) {
                                List<Pair<RangeKey[], RangeKey[]>> rangeList = preBound == null ? null
                                        : Lists.newArrayList(Pair.of(preBound, new RangeKey[0]));
                                bounds.add(new TableRangeInfo(tableName, rangeList, wrappedPkCols2DataType, partName));
                                if (log.isDebugEnabled()) {
                                    log.debug("....Splitting rows for {}: \"{}\" {}. Batch: {}",
                                            partitionedFlag, tableName, successFlag, bounds.size());
                                }
                                break;
                            }
                            // curBound is allocated once and overwritten in place on each page,
                            // which is why preBound and the range arrays below are copies rather
                            // than references.
                            curBound = curBound == null ? new RangeKey[primaryKeyColumnSize] : curBound;
                            for (int i = 0; i < primaryKeyColumnSize; i++) {
                                // Each key column is read through its own type handler at result
                                // position i + 1. The value is kept as a string and later bound
                                // with setObject.
                                Object value = typeHandlers.get(i).getNullableResult(rs, i + 1);
                                // A null key value cannot serve as a lower bound in a (cols) > (?)
                                // comparison. Splitting stops, the ranges found so far are
                                // discarded, and the table or partition is returned as one range.
                                if (value == null) {
                                    log.info("Found null in unique constraints columns [{}], abort splitting table \"{}\"",
                                            wrappedPkCols2DataType.stream().map(Pair::getLeft)
                                                    .collect(Collectors.joining(",")), tableName);
                                    bounds = Lists.newArrayList(new TableRangeInfo(tableName, partName));
                                    return bounds;
                                }
                                curBound[i] = new RangeKey(value.toString());
                            }
                            // Fresh copies are needed because preBound and curBound are reused on
                            // the next iteration. Without copying, every stored range would end up
                            // sharing the last bound's arrays. The first range gets an empty start
                            // array.
                            RangeKey[] startRange = new RangeKey[0];
                            if (preBound != null) {
                                startRange = new RangeKey[preBound.length];
                                System.arraycopy(preBound, 0, startRange, 0, preBound.length);
                            }
                            RangeKey[] endRange = new RangeKey[curBound.length];
                            System.arraycopy(curBound, 0, endRange, 0, curBound.length);
                            bounds.add(new TableRangeInfo(tableName,
                                    Lists.newArrayList(Pair.of(startRange, endRange)),
                                    wrappedPkCols2DataType, partName));
                            if (log.isDebugEnabled()) {
                                log.debug("....Splitting rows for {}: \"{}\" {}. Batch: {}",
                                        partitionedFlag, tableName, successFlag, bounds.size());
                            }
                        }
                    }
                }
                return bounds;
            } catch (Exception e) {
                String failedFlag = isNonPartitioned ? "failed." : ("partition: \"" + partName + "\" failed.");
                log.error("Splitting rows for {}: \"{}\" {}. Reason: {}",
                        partitionedFlag, tableName, failedFlag, ExceptionUtils.getRootCauseMessage(e));
                // The error is logged with partition context and rethrown. splitTableRows then
                // logs and wraps it once more.
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Returns boundary SQL for the given shape, building it only on a cache miss. Cache.get with a
     * loader can throw ExecutionException, hence the throws clause.
     */
    private String buildSelectBoundSql(String schemaTable, String partName,
            List<Pair<String, String>> wrappedPkCols2DataType, String descPriCols, RangeKey[] preVals)
            throws Exception {
        // cache key: mode, table, partition, key columns, order and whether a lower bound exists
        List<String> keys = new ArrayList<>(6);
        // The key holds only what changes the SQL text; bound values are placeholders. For
        // example, MySQL mode, no partition, ascending order and a lower bound give
        // "m-<schemaTable>-np-<cols>-a-c".
        keys.add(oracleMode ? "o" : "m");
        keys.add(schemaTable);
        keys.add(StringUtils.isNotBlank(partName) ? "p-" + partName : "np");
        keys.add(wrappedPkCols2DataType.stream().map(Pair::getLeft).collect(Collectors.joining(",")));
        keys.add(StringUtils.isNotBlank(descPriCols) ? "d" : "a");
        keys.add(preVals == null ? "nc" : "c");
        String key = String.join("-", keys);
        return pstmtCache.get(key, () -> {
            if (oracleMode) {
                return buildOracleSelectBoundPattern(
                        schemaTable, partName, wrappedPkCols2DataType, descPriCols, preVals).toString();
            }
            return buildMysqlSelectBoundPattern(schemaTable, partName, wrappedPkCols2DataType, preVals).toString();
        });
    }

    /**
     * Lists the partition names to split. It is empty for a non-partitioned table, which callers
     * read as one null-partition job. Unknown requested names throw IllegalArgumentException on
     * the calling thread before any job is submitted.
     */
    @NonNull
    private List<String> filterSpecifiedPartitionNames(String tableName) {
        TableEntryInfo tableEntryInfo = tableEntryInfoMap.get(tableName);
        if (tableEntryInfo.getPartLevel() == null || tableEntryInfo.getPartLevel() == ObPartLevel.LEVEL_ZERO) {
            return Lists.newArrayList();
        }
        if (CollectionUtils.isEmpty(this.specifiedParts)) {
            // if no specified partition, will return second-partition names, if partition is secondary
            return tableEntryInfo.getPartLevel() == ObPartLevel.LEVEL_TWO ? Lists.newArrayList(tableEntryInfo.getSubPartNames())
                    : Lists.newArrayList(tableEntryInfo.getPartNames());
        }
        Set<String> specPartSet = new HashSet<>();
        if (tableEntryInfo.getPartLevel() == ObPartLevel.LEVEL_TWO) {
            // For a two-level table, a first-level name expands to all its subpartitions and a
            // subpartition name is taken as is. The set removes overlaps: requesting p0 (with sp0
            // and sp1) and sp1 yields {sp0, sp1}.
            specifiedParts.forEach(name -> {
                if (tableEntryInfo.getPartNames().contains(name)) {
                    specPartSet.addAll(tableEntryInfo.getPartToSubPartMaps().get(name));
                } else if (tableEntryInfo.getSubPartNames().contains(name)) {
                    specPartSet.add(name);
                } else {
                    throw new IllegalArgumentException("Partition: " + name + " doesn't exists. Note, the value "
                            + "of `--partition` should be case-sensitive.");
                }
            });
        } else {
            specifiedParts.forEach(name -> {
                if (tableEntryInfo.getPartNames().contains(name)) {
                    specPartSet.add(name);
                } else {
                    throw new IllegalArgumentException("Partition: " + name + " doesn't exists. Note, the value "
                            + "of `--partition` should be case-sensitive.");
                }
            });
        }
        // The result follows HashSet iteration order, so partition jobs are submitted in no
        // particular order.
        return Lists.newArrayList(specPartSet);
    }


    /**
     * Used only by the snapshot path. No requested partitions means every partition is included;
     * otherwise the name must appear exactly as requested, with no first-level to subpartition
     * expansion.
     */
    private boolean isPartitionInclude(String partitionName) {
        Set<String> specifiedPartNames = this.specifiedParts;
        if (CollectionUtils.isEmpty(specifiedPartNames)) {
            return true;
        }
        return specifiedPartNames.contains(partitionName);
    }

    /**
     * Builds a query that selects the key columns of the row at offset pageSize - 1 after the lower
     * boundary, ordered ascending by the key columns.
     */
    private CharSequence buildMysqlSelectBoundPattern(String schemaTable, String partName,
            List<Pair<String, String>> wrappedPkCols2DataType, RangeKey[] preVals) {
        StringBuilder sql = new StringBuilder(128);
        // select columns
        String primaryCols = wrappedPkCols2DataType.stream()
                .map(Pair::getLeft).collect(Collectors.joining(","));
        sql.append("select ");
        List<Hint> hints = new ArrayList<>();
        // A positive dataVersion adds the frozen-version hint so bounds are computed on that
        // version's data.
        if (dataVersion > 0) {
            // hint with frozen version
            hints.add(new Hint(Hint.HintTypes.FROZEN_VERSION, dataVersion));
        }
        // The hidden-column hint is added only on V4-or-later servers when hidden primary keys are
        // enabled.
        if (enableHiddenPk && !serverMode.isPreviousV4()) {
            hints.add(new Hint(Hint.HintTypes.OPT_PARAM, "'hidden_column_visible', 'true'"));
        }
        // Both hints, when present, share one hint comment, separated by " , ".
        if (hints.size() > 0) {
            sql.append("/*+").append(hints.stream().map(Hint::getHintStatement).collect(Collectors.joining(" , "))).append("*/ ");
        }
        sql.append(primaryCols).append(" from ").append(schemaTable);
        if (StringUtils.isNotEmpty(partName)) {
            sql.append("partition(").append(serverMode.wrapName(partName)).append(") ");
        }
        // as of snapshot
        if (!snapshot && !serverMode.isPreviousV2270() && StringUtils.isNotBlank(getFlashbackScn())) {
            // The SCN clause applies only outside snapshot mode, when isPreviousV2270 is false and
            // an SCN was given.
            sql.append(" as of snapshot ").append(getFlashbackScn());
        }
        // low boundary
        if (preVals != null) {
            String prePlaceHolders = Stream.of(preVals).map(RangeKey::getPlaceHolder)
                    .collect(Collectors.joining(","));
            // Binary key columns are compared through hex() on the column side; other columns are
            // compared directly against the placeholders.
            String wrappedPks = wrappedPkCols2DataType.stream().map(pair -> {
                return pair.getRight() != null && JdbcType.isBinaryType(pair.getRight())
                        ? "hex(" + pair.getLeft() + ")" : pair.getLeft();
            }).collect(Collectors.joining(","));
            // A row-value comparison starts the page strictly after the previous bound's key
            // tuple.
            sql.append(" where ( ").append(wrappedPks).append(") > ( ")
                    .append(prePlaceHolders).append(" ) ");
        }
        // order by + limit
        return sql.append(" order by ").append(primaryCols)
                .append(" limit ").append(pageSize - 1L).append(",").append(" 1 ");
    }

    /**
     * Oracle counterpart of the MySQL builder. It also selects ROWNUM as RN for the older query
     * form, and it supports a timestamp flashback as an alternative to an SCN.
     */
    private CharSequence buildOracleSelectBoundPattern(
            String schemaTable, String partName, List<Pair<String, String>> wrappedPkCols2DataType,
            String descPrimaryCols, RangeKey[] preVals) {
        StringBuilder sql = new StringBuilder(128);
        String primaryCols = wrappedPkCols2DataType.stream().map(Pair::getLeft).collect(Collectors.joining(","));
        sql.append("SELECT ");

        // hint with frozen version
        List<Hint> hints = new ArrayList<>();
        if (dataVersion > 0) {
            hints.add(new Hint(Hint.HintTypes.FROZEN_VERSION, dataVersion));
        }
        if (enableHiddenPk && !serverMode.isPreviousV4()) {
            hints.add(new Hint(Hint.HintTypes.OPT_PARAM, "'hidden_column_visible', 'true'"));
        }
        if (hints.size() > 0) {
            sql.append("/*+").append(hints.stream().map(Hint::getHintStatement).collect(Collectors.joining(" , "))).append("*/ ");
        }
        // primary key columns and rownum
        sql.append(primaryCols).append(", ROWNUM RN ").append("FROM ").append(schemaTable);
        if (StringUtils.isNotEmpty(partName)) {
            sql.append("PARTITION(").append(serverMode.wrapName(partName)).append(") ");
        }
        // check snapshot or flashback timestamp
        if (!snapshot && !serverMode.isPreviousV2270()) {
            // An SCN takes precedence; the timestamp is used only when no SCN is set and must
            // match the YYYY-MM-DD HH24:MI:SS format.
            if (StringUtils.isNotBlank(getFlashbackScn())) {
                sql.append(" AS OF SCN ").append(getFlashbackScn());
            } else if (StringUtils.isNotBlank(flashbackTimestamp)) {
                sql.append(" AS OF TIMESTAMP TO_TIMESTAMP('").append(flashbackTimestamp).append("','YYYY-MM-DD HH24:MI:SS')");
            }
        }

        // For servers earlier than 2.2.52, the inner query keeps up to pageSize rows past the
        // bound by ROWNUM and sorts them descending by key. The outer query keeps the first of
        // them, the greatest key in that set. With pageSize 500, the inner filter is ROWNUM<=500.
        if (serverMode.isPrevious("2.2.52")) {
            sql.append(" WHERE ");
            if (preVals != null) {
                String prePlaceHolders = Stream.of(preVals).map(RangeKey::getPlaceHolder).collect(Collectors.joining(","));
                sql.append(" (").append(primaryCols).append(")>( ").append(prePlaceHolders).append(") AND ");
            }
            sql.append(" ROWNUM<=").append(pageSize).append(" ORDER BY ").append(descPrimaryCols);
            // The inner builder already begins with "SELECT ", so it nests whole as a subquery
            // aliased A.
            return "SELECT " + primaryCols + " FROM (" + sql + ") A WHERE ROWNUM<=1 ORDER BY A.RN";
        } else {
            if (preVals != null) {
                String prePlaceHolders = Stream.of(preVals).map(RangeKey::getPlaceHolder).collect(Collectors.joining(","));
                sql.append(" WHERE ").append(" (").append(primaryCols).append(")>( ").append(prePlaceHolders).append(")");
            }
            // Same offset logic as the MySQL form: pageSize 10000 gives OFFSET 9999 ROWS,
            // selecting the 10000th row past the bound.
            sql.append(" ORDER BY ").append(primaryCols).append(" OFFSET ").append(pageSize - 1L)
                    .append(" ROWS FETCH NEXT 1 ROWS ONLY");
            return sql;
        }

    }

    /**
     * Converts macro range strings into start and end key arrays. Each nonblank string is expected
     * to contain "]" and " ; " between its bounds. MIN or MAX becomes an empty array. Example with
     * keys (id, name): "[1,a ; 5,z]" gives start (1, a) and end (5, z), while "[MIN ; 5,z]" gives
     * an empty start. Returns null for a null or empty list.
     */
    protected List<Pair<RangeKey[], RangeKey[]>> parseMacroRange(List<String> macroRanges, List<RowKey> rowKeys,
            int validRowKeySize) {
        if (CollectionUtils.isEmpty(macroRanges)) {
            return null;
        }
        List<Pair<RangeKey[], RangeKey[]>> conditions = new ArrayList<>(2);
        for (String range : macroRanges) {
            // Blank or one-character strings cannot hold a bracketed range and are skipped.
            if (StringUtils.isBlank(range) || range.length() < 2) {
                continue;
            }
            range = range.trim();
            // The leading character and everything from the last "]" onward are dropped, then the
            // text is split into its lower and upper parts.
            String[] ranges = range.substring(1, range.lastIndexOf(']')).split(" ; ");
            RangeKey[] startValues = new RangeKey[0];
            String left = ranges[0];
            if (!"MIN".equals(left)) {
                startValues = new RangeKey[validRowKeySize];
                String[] macros = left.split(",");
                // i walks every row key, including hidden ones, so values are taken by their
                // position in the storage key. j counts only visible keys and fills the array.
                // Positions beyond the supplied values become empty strings.
                for (int i = 0, j = 0; i < rowKeys.size(); i++) {
                    if (Constants.HIDDEN_KEYS.contains(rowKeys.get(i).getColumn())) {
                        continue;
                    }
                    String macro = "";
                    if (i < macros.length) {
                        macro = macros[i];
                    }
                    // In Oracle mode, date-typed keys bind through TO_TIMESTAMP(?) so the string
                    // value is converted on the server.
                    startValues[j++] = (oracleMode && rowKeys.get(i).isDateType())
                            ? new RangeKey(macro, "TO_TIMESTAMP(?)") : new RangeKey(macro);
                }
            }
            RangeKey[] endValues = new RangeKey[0];
            String right = ranges[1];
            if (!"MAX".equals(right)) {
                endValues = new RangeKey[validRowKeySize];
                String[] macros = right.split(",");
                for (int i = 0, j = 0; i < rowKeys.size(); i++) {
                    if (Constants.HIDDEN_KEYS.contains(rowKeys.get(i).getColumn())) {
                        continue;
                    }
                    String macro = "";
                    if (i < macros.length) {
                        macro = macros[i];
                    }
                    endValues[j++] = (oracleMode && rowKeys.get(i).isDateType())
                            ? new RangeKey(macro, "TO_TIMESTAMP(?)") : new RangeKey(macro);
                }
            }
            // A MIN-to-MAX range constrains nothing and is dropped. A group made only of such
            // ranges yields an empty list.
            if (ArrayUtils.isNotEmpty(startValues) || ArrayUtils.isNotEmpty(endValues)) {
                conditions.add(new Pair<>(startValues, endValues));
            }
        }
        return conditions;
    }

    /**
     * Chooses the public-cloud path when the connection has no sys privileges on a pre-V4 server,
     * and the private-cloud path otherwise.
     */
    @Override
    public List<RecordDumpTask> generateDumpTask() {
        if (connectionKey.hasNoSysPrivileges() && serverMode.isPreviousV4()) {
            return generateDumpTaskForPublicCloud();
        }
        return generateDumpTaskForPrivateCloud();
    }

    /**
     * Values above 0 add the frozen-version hint to bound queries. Values above 1 on a pre-V4
     * server send tables with a known entry to the snapshot path.
     */
    public void setDataVersion(long dataVersion) {
        this.dataVersion = dataVersion;
    }

    /**
     * Read by both bound-query builders to decide whether to add a flashback SCN clause.
     */
    public String getFlashbackScn() {
        return flashbackScn;
    }

    /**
     * Only the snapshot path calls the provider, to read row keys and macro ranges.
     */
    public void setMetadataProvider(MetadataProvider metadataProvider) {
        this.metadataProvider = metadataProvider;
    }

    /**
     * The map is kept by reference; generation removes empty tables from it. Its keys must also be
     * keys of the database's table info map, which the bound query uses for column types and the
     * schema-qualified name.
     */
    public void setTableEntryInfoMap(Map<String, TableEntryInfo> tableEntryInfoMap) {
        this.tableEntryInfoMap = tableEntryInfoMap;
    }

}
