/*
 * Generates record dump tasks for snapshot dumps. On a pre-V4 server with a merged data version
 * above 1 and a known table entry, it splits a table by macro-block key ranges read from metadata;
 * in every other case it defers to the parent's splitting. doGenerateDumpTasks gathers the merged
 * version, the table entry and, with sys privileges on pre-V4, the partition leader map.
 * generateDumpTasksByMacroRange then fetches row keys and macro ranges, groups the ranges per
 * included partition, batches them by the parallel-macros limit, and has parseMacroRange turn each
 * batch into start and end key arrays.
 */
package com.veldevel.tools.loaddump.dumper.task.generator;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.veldevel.partition.calculator.model.TableEntry;
import com.veldevel.tools.loaddump.common.constants.Constants;
import com.veldevel.tools.loaddump.common.enums.MergeStatus;
import com.veldevel.tools.loaddump.common.metadata.MetadataProvider;
import com.veldevel.tools.loaddump.common.model.DumpParameter;
import com.veldevel.tools.loaddump.common.model.Pair;
import com.veldevel.tools.loaddump.common.model.RangeKey;
import com.veldevel.tools.loaddump.common.model.RowKey;
import com.veldevel.tools.loaddump.common.model.TableEntryInfo;
import com.veldevel.tools.loaddump.common.model.TableInfo;
import com.veldevel.tools.loaddump.common.model.TableRangeInfo;
import com.veldevel.tools.loaddump.dumper.task.record.RecordDumpTask;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import lombok.NonNull;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SnapshotRecordDumpTaskGenerator extends RecordDumpTaskGenerator {
    private static final Logger log = LoggerFactory.getLogger(SnapshotRecordDumpTaskGenerator.class);
    private final MetadataProvider metadataProvider;

    /**
     * Set by the first version query so that merge status is checked once per generator, even when
     * several threads call at the same time; later calls still query the version itself.
     */
    private final AtomicBoolean isMergedQueried = new AtomicBoolean(false);

    public SnapshotRecordDumpTaskGenerator(@NonNull DumpParameter dumpParameter,
            @NonNull MetadataProvider metadataProvider, @NonNull ThreadPoolExecutor queryBoundsExecutor) {
        super(dumpParameter, queryBoundsExecutor);
        // Validate.isTrue throws IllegalArgumentException, so this generator cannot be built for a
        // non-snapshot dump.
        Validate.isTrue(dumpParameter.isSnapshot(), "Parameter --snapshot is not set");
        this.metadataProvider = metadataProvider;
    }

    @Override
    protected List<RecordDumpTask> doGenerateDumpTasks(
            TableInfo targetTable, TableEntryInfo targetTableEntryInfo, List<String> partNames) throws Exception {

        long latestMergedDataVersion = queryLatestMergedDataVersion();
        boolean isPreviousV4 = serverMode.isPreviousV4();
        TableEntry tableEntry = null;
        // The table entry is skipped only when there are no sys privileges and the server is
        // pre-V4. A failed query is just logged and leaves tableEntry null, which rules out the
        // macro-range path below.
        if (!dumpParameter.getConnectionKey().hasNoSysPrivileges() || !isPreviousV4) {
            try {
                tableEntry = partitionHelper.queryTableEntry(targetTable.getTable());
            } catch (Exception e) {
                log.warn("Failed to query table entry for \"{}\"", targetTable.getTable());
            }
        }

        Map<Long, String> leaderMap = null;
        // The leader map is needed only with sys privileges on pre-V4; there a null table entry
        // stops the method with a NullPointerException. Partition ids come from the entry's
        // id-to-name map, and the pooled sys connection is closed by try-with-resources. In all
        // other cases leaderMap stays null and is passed on as null.
        if (!dumpParameter.getConnectionKey().hasNoSysPrivileges() && isPreviousV4) {
            Objects.requireNonNull(tableEntry, "Cannot proceed since table entry is null.");
            Stopwatch sw4GetLeaderLocation = Stopwatch.createStarted();
            try (Connection conn = dumpParameter.getConnectionKey().getSessionManager().getPooledSysConnection()) {
                List<Long> partIds = new ArrayList<>(tableEntry.getPartIdNameMap().keySet());
                leaderMap = partitionHelper.getTableEntryExtractor()
                        .queryLeaderLocationMap(conn, tableEntry, partIds);
                log.info("Query leader location for table: \"{}\" before query macro ranges success. Elapsed: {}",
                        targetTable.getTable(), sw4GetLeaderLocation);
            }
        }
        // Example: a pre-V4 server reporting version 1 (nothing merged) falls through to the
        // parent's task generation.
        if (isPreviousV4 && latestMergedDataVersion > 1 && tableEntry != null) {
            String tblName = targetTable.getTable();
            log.info("Generating sub-tasks for table \"{}\" by macro range...", tblName);
            Stopwatch stopwatch = Stopwatch.createStarted();
            List<RecordDumpTask> tasks = generateDumpTasksByMacroRange(tableEntry, leaderMap,
                    targetTable.getTable(), latestMergedDataVersion);
            log.info("Generate {} sub-tasks for table \"{}\" succeed. Elapsed: {}", tasks.size(), tblName, stopwatch);
            return tasks;
        }
        return super.doGenerateDumpTasks(targetTable, targetTableEntryInfo, partNames);
    }

    @Override
    protected long queryLatestMergedDataVersion() throws Exception {
        // A merge status other than IDLE is only logged; the dump continues.
        if (this.isMergedQueried.compareAndSet(false, true)) {
            MergeStatus mergeStatus = metadataProvider.queryMergeStatus(serverMode);
            if (mergeStatus != MergeStatus.IDLE) {
                log.error("Data can not be dumped out correctly as merge status is invalid. The snapshot dumper can "
                        + "only be used when the merge state is IDLE. mergeStatus={}", mergeStatus);
            }
        }
        long dataVersion = metadataProvider.queryLatestMergedVersion(serverMode);
        log.info("Query the last merged version success, dataVersion={}", dataVersion);
        // A version of 1 or less means no merge has finished; the value is still returned and
        // callers only use macro ranges when it is above 1.
        if (dataVersion <= 1) {
            log.warn("Data can not be dumped out as oceanbase cluster has not merged yet, dataVersion={}", dataVersion);
        }
        return dataVersion;
    }

    private List<RecordDumpTask> generateDumpTasksByMacroRange(TableEntry tableEntry,
            Map<Long, String> leaderMap, String tableName, long dataVersion) throws Exception {
        String tenant = tableEntry.getTenantName();
        Long tableId = tableEntry.getTableId();
        List<RowKey> rowKeys;
        try {
            // Only SQLException is logged here before being rethrown; other exceptions propagate
            // unlogged.
            rowKeys = metadataProvider.queryRowKeys(serverMode, tenant, tableId);
        } catch (SQLException e) {
            log.error("Query row keys failed. Reason: {}", ExceptionUtils.getRootCauseMessage(e));
            throw e;
        }

        // An empty row key list only warns. Filtering it then leaves no valid keys, so the
        // whole-table task below is returned.
        if (CollectionUtils.isEmpty(rowKeys)) {
            log.warn("Row keys are not exists. Maybe some errors occurred during query row keys. "
                    + "Use select /* +frozen_version({}) */ instead.", dataVersion);
        }

        // Hidden key columns are dropped. The full list rowKeys is kept as well, because macro
        // range values are positional over all row keys.
        List<RowKey> validRowKeys = rowKeys.stream()
                .filter(rowKey -> !Constants.HIDDEN_KEYS.contains(rowKey.getColumn()))
                .collect(Collectors.toList());

        if (CollectionUtils.isEmpty(validRowKeys)) {
            log.warn("No valid row keys can be used. Maybe the non-partitioned table: \"{}\" has no primary key. "
                    + "Use select /* +frozen_version({}) */ instead.", tableName, dataVersion);
            // One task covering the whole table, read at the merged data version.
            return Collections.singletonList(
                    new RecordDumpTask(tableName, getAssembler(new TableRangeInfo(tableName), dataVersion)));
        }

        Map<Long, List<String>> macroRangeMap;
        try {
            macroRangeMap = metadataProvider.queryMacroRangeMap(leaderMap, tableId, dataVersion);
        } catch (Exception e) {
            log.error("Query macro range failed. Reason: {}", ExceptionUtils.getRootCauseMessage(e));
            throw e;
        }

        Map<Long, Set<String>> partIdNameMap = tableEntry.getPartIdNameMap();
        // Keyed by partition name. A non-partitioned table uses the single key null so that the
        // range info carries no partition, and putIfAbsent keeps only the first id's ranges. For a
        // partitioned table, ranges of every id whose name passes the filter are appended, so a
        // name mapped from two ids collects both lists.
        Map<String, List<String>> macroRangeListMap = new HashMap<>(64);
        for (Long partitionId : macroRangeMap.keySet()) {
            // keep null to plain select
            if (tableEntry.isNonPartitionTable()) {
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

        // all partitions be filtered
        if (MapUtils.isEmpty(macroRangeListMap)) {
            // Returned when the partition filter excluded every partition; this task uses the
            // custom-query/empty-table assembler instead of key ranges.
            return Collections.singletonList(
                    new RecordDumpTask(true, tableName, getAssemblerForCustomQueryOrEmptyTable()));
        }

        // Range columns are the wrapped names of the visible keys, each with a null data type.
        List<Pair<String, String>> wrappedRowKey2DataType = validRowKeys.stream()
                .filter(k -> !Constants.HIDDEN_KEYS.contains(k.getColumn()))
                .map(rowKey -> new Pair<String, String>(serverMode.wrapName(rowKey.getColumn()), null))
                .collect(Collectors.toList());

        // Caps ranges per task at MAX_PARALLEL_MACROS. For example, a limit of 10 with 25 ranges
        // in one partition gives groups of 10, 10 and 5, so three tasks. Guava's partition rejects
        // a size of zero or less with IllegalArgumentException.
        int parallelMacros = Math.min(dumpParameter.getParallelMacros(), Constants.MAX_PARALLEL_MACROS);
        List<RecordDumpTask> tasks = new ArrayList<>(1024);

        for (Map.Entry<String, List<String>> entry : macroRangeListMap.entrySet()) {
            List<List<String>> macroGroups = Lists.partition(entry.getValue(), parallelMacros);
            for (List<String> macroGroup : macroGroups) {
                // The full row key list and the count of visible keys are passed together so that
                // the parser can skip hidden positions while sizing its arrays.
                List<Pair<RangeKey[], RangeKey[]>> macroRange =
                        parseMacroRange(macroGroup, rowKeys, validRowKeys.size());
                TableRangeInfo rangeInfo = new TableRangeInfo(tableName, macroRange, wrappedRowKey2DataType,
                        entry.getKey());
                // 此处已包含 WhereCondition 及 Partition
                tasks.add(new RecordDumpTask(tableName, getAssembler(rangeInfo, dataVersion)));
            }
        }

        return tasks;
    }

    // 将 "[起始键 ; 结束键]" 形式的宏块范围解析为起止主键值, MIN/MAX 表示无界
    private List<Pair<RangeKey[], RangeKey[]>> parseMacroRange(
            List<String> macroRanges, List<RowKey> rowKeys, int validRowKeySize) {
        // Returns null rather than an empty list on null or empty input.
        if (CollectionUtils.isEmpty(macroRanges)) {
            return null;
        }

        List<Pair<RangeKey[], RangeKey[]>> conditions = new ArrayList<>(2);
        for (String range : macroRanges) {
            // 空或长度小于 2 的范围直接跳过
            if (StringUtils.isBlank(range) || range.length() < 2) {
                continue;
            }
            // Trimming after the length check means surrounding spaces count toward the
            // two-character minimum.
            range = range.trim();
            // 在这里 [ 和 ] 之间的内容已经是两侧主键的数值
            String[] ranges = range.substring(1, range.lastIndexOf(']')).split(" ; ");

            RangeKey[] startValues = new RangeKey[0];
            String left = ranges[0];
            // MIN leaves an empty start array, meaning no lower bound.
            if (!"MIN".equals(left)) {
                startValues = new RangeKey[validRowKeySize];
                String[] macros = left.split(",");
                int j = 0;
                // i walks all row keys, including hidden ones, and picks the value at the same
                // position, while j fills only visible slots. For example, keys [id, hidden, name]
                // with "1,x,foo" give start values 1 and foo. Positions past the end of the parsed
                // values become empty strings.
                for (int i = 0; i < rowKeys.size(); ++i) {
                    if (!Constants.HIDDEN_KEYS.contains(rowKeys.get(i).getColumn())) {

                        String macro = "";
                        if (i < macros.length) {
                            macro = macros[i];
                        }

                        // In Oracle mode a date-typed key is bound through TO_TIMESTAMP(?) rather
                        // than as a plain value.
                        startValues[j++] = oracleMode && rowKeys.get(i).isDateType() ?
                                new RangeKey(macro, "TO_TIMESTAMP(?)") : new RangeKey(macro);
                    }
                }
            }

            RangeKey[] endValues = new RangeKey[0];
            String right = ranges[1];
            // MAX leaves an empty end array, meaning no upper bound; the filling below mirrors the
            // start side.
            if (!"MAX".equals(right)) {
                endValues = new RangeKey[validRowKeySize];
                String[] macros = right.split(",");
                int j = 0;
                for (int i = 0; i < rowKeys.size(); ++i) {
                    if (!Constants.HIDDEN_KEYS.contains(rowKeys.get(i).getColumn())) {

                        String macro = "";
                        if (i < macros.length) {
                            macro = macros[i];
                        }

                        endValues[j++] = oracleMode && rowKeys.get(i).isDateType() ?
                                new RangeKey(macro, "TO_TIMESTAMP(?)") : new RangeKey(macro);
                    }
                }
            }

            // 两个都为空则跳过
            if (ArrayUtils.isNotEmpty(startValues) || ArrayUtils.isNotEmpty(endValues)) {
                // "[MIN ; MAX]" gives two empty arrays and adds nothing, so a group made only of
                // such ranges yields an empty list.
                conditions.add(new Pair<>(startValues, endValues));
            }
        }
        return conditions;
    }

    /**
     * With no partitions specified in the parameter, every partition name is included.
     */
    private boolean isPartitionInclude(String partitionName) {
        Set<String> specifiedPartNames = dumpParameter.getPartitions();
        if (CollectionUtils.isEmpty(specifiedPartNames)) {
            return true;
        }
        return specifiedPartNames.contains(partitionName);
    }

}
