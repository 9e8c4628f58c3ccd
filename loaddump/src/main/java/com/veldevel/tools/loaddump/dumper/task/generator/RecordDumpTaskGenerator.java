/*
 * Splits a table, or each of its partitions, into key ranges and wraps each range in a
 * RecordDumpTask whose statement assembler depends on the server mode. doGenerateDumpTasks fans
 * partition splits out to the supplied executor. splitTableRows falls back to a single whole-table
 * or whole-partition task when there are no split key columns. queryBounds walks the key order one
 * page at a time, asking the database, through the SQL from buildSelectBoundSql, for the key that
 * ends each page. Consecutive boundaries lie pageSize rows apart in key order, and the last range
 * has no upper bound.
 */
package com.veldevel.tools.loaddump.dumper.task.generator;

import com.google.common.base.Stopwatch;
import com.veldevel.tools.loaddump.common.enums.Hint;
import com.veldevel.tools.loaddump.common.model.DumpParameter;
import com.veldevel.tools.loaddump.common.model.Pair;
import com.veldevel.tools.loaddump.common.model.RangeKey;
import com.veldevel.tools.loaddump.common.model.TableEntryInfo;
import com.veldevel.tools.loaddump.common.model.TableInfo;
import com.veldevel.tools.loaddump.common.model.TableRangeInfo;
import com.veldevel.tools.loaddump.dumper.assembler.AbstractStatementAssembler;
import com.veldevel.tools.loaddump.dumper.assembler.ObMySqlStatementAssembler;
import com.veldevel.tools.loaddump.dumper.assembler.ObOracleStatementAssembler;
import com.veldevel.tools.loaddump.dumper.task.record.RecordDumpTask;
import com.veldevel.tools.loaddump.dumper.typehandler.TypeHandler;
import com.veldevel.tools.loaddump.utils.SqlNotesUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.NonNull;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecordDumpTaskGenerator extends AbstractRecordDumpTaskGenerator {
    private static final Logger log = LoggerFactory.getLogger(RecordDumpTaskGenerator.class);
    /**
     * Runs the bound queries for every partition after the first; this class only submits work to
     * it and never shuts it down.
     */
    private final ThreadPoolExecutor queryBoundsExecutor;

    public RecordDumpTaskGenerator(@NonNull DumpParameter dumpParameter,
            @NonNull ThreadPoolExecutor queryBoundsExecutor) {
        super(dumpParameter);
        this.queryBoundsExecutor = queryBoundsExecutor;
    }


    @Override
    protected List<RecordDumpTask> doGenerateDumpTasks(TableInfo targetTable, TableEntryInfo targetTableEntryInfo,
            List<String> partNames) throws Exception {
        String tblName = targetTable.getTable();
        log.info("Generating sub-tasks for table \"{}\" by partitions and primary/unique keys...", tblName);
        Stopwatch stopwatch = Stopwatch.createStarted();
        // Futures are taken in completion order, so tasks of the later partitions are appended in
        // the order their splits finish, not in partition order.
        CompletionService<List<RecordDumpTask>> completionService = new ExecutorCompletionService<>(queryBoundsExecutor);
        List<RecordDumpTask> tasks;
        long dataVersion;
        if (CollectionUtils.isEmpty(partNames)) {
            // The data version is queried once and shared by every range, so all tasks of the
            // table are built against the same version.
            dataVersion = queryLatestMergedDataVersion();
            tasks = new ArrayList<>(splitTableRows(targetTable, targetTableEntryInfo, null, dataVersion));
        } else {
            dataVersion = queryLatestMergedDataVersion();
            // Partitions 1 to n-1 go to the executor while partition 0 is split on the calling
            // thread; with 4 partitions, 3 are submitted and 1 runs locally.
            for (int i = 1; i < partNames.size(); i++) {
                String partName = partNames.get(i);
                completionService.submit(() -> splitTableRows(targetTable, targetTableEntryInfo, partName, dataVersion));
            }
            tasks = new ArrayList<>(splitTableRows(targetTable, targetTableEntryInfo, partNames.get(0), dataVersion));
            // Takes exactly n-1 results, one per submission; get() rethrows a failed split as an
            // ExecutionException, and the other submitted splits are not cancelled here.
            for (int i = 1; i < partNames.size(); i++) {
                tasks.addAll(completionService.take().get());
            }
        }
        log.info("Generate {} sub-tasks for table \"{}\" succeed. Elapsed: {}", tasks.size(), tblName, stopwatch);
        return tasks;
    }

    /**
     * Each task gets its own assembler instance, built from its range and the shared data version.
     */
    protected AbstractStatementAssembler getAssembler(TableRangeInfo tableRangeInfo, long dataVersion) {
        return oracleMode ? new ObOracleStatementAssembler(tableRangeInfo, dumpParameter, dataVersion)
                : new ObMySqlStatementAssembler(tableRangeInfo, dumpParameter, dataVersion);
    }

    /**
     * Long.MIN_VALUE is at most -1, so the flashback clauses in the bound queries can still apply;
     * an override can return a real version instead.
     */
    protected long queryLatestMergedDataVersion() throws Exception {
        return Long.MIN_VALUE;
    }

    private RecordDumpTask generateTask(TableInfo targetTable, long dataVersion, TableRangeInfo item) {
        return new RecordDumpTask(targetTable.getTable(), getAssembler(item, dataVersion));
    }

    private List<RecordDumpTask> splitTableRows(TableInfo tableInfo, TableEntryInfo tableEntryInfo, String partName,
            long dataVersion) throws Exception {
        // Null, empty or whitespace-only names all count as no partition, and queryBounds then
        // receives null.
        boolean isPartNameNotExists = StringUtils.isBlank(partName);
        String tableName = tableInfo.getTable();
        String partitionedFlag = isPartNameNotExists ? "non-partitioned table" : "partitioned table";
        // With no split key columns there is no order to page over, so no query runs and one task
        // covers the whole table or partition.
        if (CollectionUtils.isEmpty(tableEntryInfo.getSplitKeyColumns())) {
            if (isPartNameNotExists) {
                log.debug("Split rows for {}(without primary key): \"{}\" success. Ranges: 1", partitionedFlag,
                        tableName);
                return Collections
                        .singletonList(generateTask(tableInfo, dataVersion, new TableRangeInfo(tableName)));
            } else {
                log.debug("Split rows for {}(without primary key): \"{}\" partition: \"{}\" success. Ranges: 1",
                        partitionedFlag, tableName, partName);
                return Collections.singletonList(
                        generateTask(tableInfo, dataVersion, new TableRangeInfo(tableName, partName)));
            }

        }
        try {
            Stopwatch stopwatch = Stopwatch.createStarted();
            List<TableRangeInfo> bounds;
            if (isPartNameNotExists) {
                bounds = queryBounds(tableInfo, tableEntryInfo, null, dataVersion);
                log.debug("Split rows for {}(with primary key): \"{}\" success. Ranges: {}. Elapsed: {}",
                        partitionedFlag, tableName, bounds.size(), stopwatch);
            } else {
                bounds = queryBounds(tableInfo, tableEntryInfo, partName, dataVersion);
                log.debug("Split rows for {}(with primary key): \"{}\" partition: \"{}\" success. Ranges: {}. Elapsed: {}",
                        partitionedFlag, tableName, partName, bounds.size(), stopwatch);
            }
            // One task per range, in the same key order as the bounds.
            return bounds.stream().map(item -> generateTask(tableInfo, dataVersion, item))
                    .collect(Collectors.toList());
        } catch (Exception e) {
            // The root cause is logged and the exception is rethrown unchanged; on a worker thread
            // the caller then sees it wrapped by the future.
            log.error("Split rows for {}(with primary key): \"{}\" failed. Reason: {}", partitionedFlag, tableName,
                    ExceptionUtils.getRootCauseMessage(e));
            throw e;
        }
    }

    private List<TableRangeInfo> queryBounds(TableInfo tableInfo, TableEntryInfo tableEntryInfo, String partName,
            long dataVersion) throws Exception {
        boolean isNonPartitioned = StringUtils.isEmpty(partName);
        List<String> splitKeyCols = tableEntryInfo.getSplitKeyColumns();
        int primaryKeyColumnSize = splitKeyCols.size();
        List<TableRangeInfo> bounds = new ArrayList<>();
        String tableName = tableInfo.getTable();
        String partitionedFlag = isNonPartitioned ? "non-partitioned table" : "partitioned table";
        String successFlag = isNonPartitioned ? "success" : ("partition: \"" + partName + "\" success");
        // One pooled connection serves every bound query of this table or partition and is closed
        // when the walk ends or fails.
        try (Connection conn = dumpParameter.getConnectionKey().getSessionManager().getPooledBizConnection()) {
            List<Pair<String, String>> wrappedPkCols2DataType = splitKeyCols.stream()
                    .map(s -> new Pair<>(serverMode.wrapName(s), tableInfo.getColumnTypeName(s)))
                    .collect(Collectors.toList());
            // What the WHERE of the bound queries and the ranges of the tasks compare
            String comparedPkCols = TableRangeInfo.comparedKeyCols(wrappedPkCols2DataType, !oracleMode);
            // The descending key list is used only by the pre-2.2.52 Oracle query and stays null
            // in MySQL mode.
            String descPriCols = null;
            if (oracleMode) {
                descPriCols = splitKeyCols.stream().map(e -> serverMode.wrapName(e) + " desc ")
                        .collect(Collectors.joining(","));
            }
            // preBound holds the last boundary found, which starts the next range, and curBound
            // holds the boundary just read; both arrays are reused across iterations.
            RangeKey[] preBound = null;
            RangeKey[] curBound = null;
            List<TypeHandler<?>> typeHandlers = splitKeyCols.stream().map(tableInfo::getTypeHandler)
                    .collect(Collectors.toList());
            try {
                do {
                    // The previous boundary is copied, not aliased, because curBound is
                    // overwritten in place by the next fetched row.
                    if (curBound != null) {
                        preBound = preBound == null ? new RangeKey[primaryKeyColumnSize] : preBound;
                        System.arraycopy(curBound, 0, preBound, 0, curBound.length);
                    }
                    String sql = buildSelectBoundSql(tableInfo.getSchemaTable(), partName, dataVersion,
                            wrappedPkCols2DataType, comparedPkCols, descPriCols, preBound);
                    try (PreparedStatement ps = conn.prepareStatement(SqlNotesUtil.addLoaderDumperNotes(sql),
                            ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY)) {
                        ps.setFetchSize(dumpParameter.getFetchSize());
                        // Binds one value per key column, in key order, matching the placeholders
                        // built from the same RangeKey array; the first query has no WHERE and
                        // binds nothing.
                        if (preBound != null) {
                            for (int i = 0; i < preBound.length; i++) {
                                ps.setObject(i + 1, preBound[i].getValue());
                            }
                        }
                        try (ResultSet rs = ps.executeQuery()) {
                            // A row means there is a boundary pageSize rows further along the key
                            // order.
                            if (rs.next()) {
                                curBound = curBound == null ? new RangeKey[primaryKeyColumnSize] : curBound;
                                for (int i = 0; i < primaryKeyColumnSize; i++) {
                                    Object value = typeHandlers.get(i).getNullableResult(rs, i + 1);
                                    // A null key value cannot be compared as a bound, so splitting
                                    // stops, the ranges found so far are discarded, and one range
                                    // covers the whole table or partition.
                                    if (value == null) {
                                        log.info("Found null in unique constraints [{}], abort splitting table \"{}\"",
                                                wrappedPkCols2DataType.stream().map(Pair::getLeft)
                                                        .collect(Collectors.joining(",")),
                                                tableName);
                                        return Collections.singletonList(new TableRangeInfo(tableName, partName));
                                    }
                                    curBound[i] = new RangeKey(value.toString());
                                }
                                // An empty start array marks the first range as having no lower
                                // bound; both ends are copied because preBound and curBound are
                                // overwritten on the next pass.
                                RangeKey[] startRange = new RangeKey[0];
                                if (preBound != null) {
                                    startRange = new RangeKey[preBound.length];
                                    System.arraycopy(preBound, 0, startRange, 0, preBound.length);
                                }
                                RangeKey[] endRange = new RangeKey[curBound.length];
                                System.arraycopy(curBound, 0, endRange, 0, curBound.length);
                                bounds.add(new TableRangeInfo(tableName, Collections.singletonList(Pair.of(startRange,
                                        endRange)), comparedPkCols, partName));
                                if (log.isDebugEnabled()) {
                                    log.debug("....Splitting rows for {}: \"{}\" {}. Batch: {}", partitionedFlag,
                                            tableName, successFlag, bounds.size());
                                }
                                // Skips the break and queries again from the new boundary; the
                                // loop ends only when a query returns no row.
                                continue;
                            }
                            // No row means fewer than pageSize rows remain, so the last range runs
                            // from preBound with an empty end, i.e. no upper bound. Example:
                            // pageSize 1000 and keys 1..2500 give ([],[1000]), ([1000],[2000]) and
                            // ([2000],[]). With fewer than 1000 rows the first query finds
                            // nothing, preBound is null, and the single range has a null list,
                            // covering every row.
                            List<Pair<RangeKey[], RangeKey[]>> rangeList = preBound == null ? null
                                    : Collections.singletonList(Pair.of(preBound, new RangeKey[] {}));
                            bounds.add(new TableRangeInfo(tableName, rangeList, comparedPkCols, partName));
                            if (log.isDebugEnabled()) {
                                log.debug("....Splitting rows for {}: \"{}\" {}. Batch: {}", partitionedFlag, tableName,
                                        successFlag, bounds.size());
                            }
                        }
                    }
                    break;
                } while (true);
                return bounds;
            } catch (Exception e) {
                // The partition name is added to the failure message only for partitioned tables.
                String failedFlag = isNonPartitioned ? "failed." : ("partition: \"" + partName + "\" failed.");
                log.error("Splitting rows for {}: \"{}\" {}. Reason: {}", partitionedFlag, tableName, failedFlag,
                        ExceptionUtils.getRootCauseMessage(e));
                throw e;
            }
        }
    }

    private String buildSelectBoundSql(String schemaTable, String partName, long dataVersion,
            List<Pair<String, String>> wrappedPkCols2DataType, String comparedPkCols, String descPriCols,
            RangeKey[] preVals) {
        // Oracle mode needs ROWNUM or OFFSET/FETCH paging and the descending key list, while MySQL
        // mode uses LIMIT and the compared key expression.
        if (oracleMode) {
            return buildOracleSelectBoundPattern(schemaTable, partName, dataVersion, wrappedPkCols2DataType,
                    descPriCols, preVals);
        }
        return buildMysqlSelectBoundPattern(schemaTable, partName, dataVersion, wrappedPkCols2DataType,
                comparedPkCols, preVals);
    }

    private String buildMysqlSelectBoundPattern(String schemaTable, String partName, long dataVersion,
            List<Pair<String, String>> wrappedPkCols2DataType, String comparedPkCols, RangeKey[] preVals) {
        StringBuilder sql = new StringBuilder(128);
        String primaryCols = wrappedPkCols2DataType.stream().map(Pair::getLeft).collect(Collectors.joining(","));
        sql.append("select ");
        // 添加hint
        // /*+FROZEN_VERSION(xxx)*/
        sql.append(Hint.dumpQueryHints(dataVersion, dumpParameter.isEnableHiddenPk(), serverMode));
        // The statement selects only the key columns, since only the boundary key is needed.
        sql.append(primaryCols).append(" from ").append(schemaTable);
        if (StringUtils.isNotEmpty(partName)) {
            sql.append("partition(").append(serverMode.wrapName(partName)).append(") ");
        }
        // mysql模式下仅数据版本快照支持，oracle模式都支持
        if (dataVersion <= -1 && !serverMode.isPreviousV2270()) {
            if (StringUtils.isNotBlank(dumpParameter.getFlashbackScn())) {
                sql.append(" as of snapshot ").append(dumpParameter.getFlashbackScn());
            }
        }
        if (preVals != null) {
            String prePlaceHolders = Stream.of(preVals).map(RangeKey::getPlaceHolder)
                    .collect(Collectors.joining(","));
            // A row-value comparison keeps only keys strictly after the previous boundary, so each
            // page starts where the last one ended.
            sql.append(" where ( ").append(comparedPkCols).append(") > ( ").append(prePlaceHolders).append(" ) ");
        }
        // LIMIT pageSize-1, 1 skips pageSize-1 rows and returns the next one; with pageSize 1000
        // it returns the 1000th key after the previous boundary.
        return sql.append(" order by ").append(primaryCols).append(" limit ")
                .append(dumpParameter.getPageSize() - 1).append(",").append(" 1 ").toString();
    }

    private String buildOracleSelectBoundPattern(String schemaTable, String partName, long dataVersion,
            List<Pair<String, String>> wrappedPkCols2DataType, String descPrimaryCols, RangeKey[] preVals) {
        StringBuilder sql = new StringBuilder(128);
        String primaryCols = wrappedPkCols2DataType.stream().map(Pair::getLeft).collect(Collectors.joining(","));
        sql.append("SELECT ");
        // 添加hint
        // /*+FROZEN_VERSION(xxx)*/
        sql.append(Hint.dumpQueryHints(dataVersion, dumpParameter.isEnableHiddenPk(), serverMode));
        // ROWNUM is selected as RN so the pre-2.2.52 outer query can order by it.
        sql.append(primaryCols).append(", ROWNUM RN FROM ").append(schemaTable);

        if (StringUtils.isNotEmpty(partName)) {
            sql.append("PARTITION(").append(serverMode.wrapName(partName)).append(") ");
        }
        // mysql模式下仅数据版本快照支持，oracle模式都支持
        if (dataVersion <= -1 && !serverMode.isPreviousV2270()) {
            // When both are set, the SCN takes precedence over the timestamp.
            if (StringUtils.isNotBlank(dumpParameter.getFlashbackScn())) {
                sql.append(" AS OF SCN ").append(dumpParameter.getFlashbackScn());
            } else if (StringUtils.isNotBlank(dumpParameter.getFlashbackTimestamp())) {
                sql.append(" AS OF TIMESTAMP TO_TIMESTAMP('").append(dumpParameter.getFlashbackTimestamp())
                        .append("','YYYY-MM-DD HH24:MI:SS')");
            }
        }
        // 2.2.52 之前版本使用 ROWNUM 子查询代替 offset fetch 语法
        if (serverMode.isPrevious("2.2.52")) {
            // For old servers the inner query keeps at most pageSize rows that pass the key filter
            // and sorts them by key descending; the outer query keeps its first row, the largest
            // key among those rows.
            sql.append(" WHERE ");
            if (preVals != null) {
                String prePlaceHolders = Stream.of(preVals).map(RangeKey::getPlaceHolder)
                    .collect(Collectors.joining(","));
                // The same strictly-greater row comparison as MySQL mode, here over the plain
                // wrapped key columns, joined to the ROWNUM limit by AND.
                sql.append(" (").append(primaryCols).append(")>( ").append(prePlaceHolders).append(") AND ");
            }
            sql.append(" ROWNUM<=").append(dumpParameter.getPageSize()).append(" ORDER BY ").append(descPrimaryCols);
            return "SELECT " + primaryCols + " FROM (" + sql + ") A WHERE ROWNUM<=1 ORDER BY A.RN";
        }
        // On newer servers the filter is applied directly, with no subquery.
        if (preVals != null) {
            String prePlaceHolders = Stream.of(preVals).map(RangeKey::getPlaceHolder)
                    .collect(Collectors.joining(","));
            sql.append(" WHERE ").append(" (").append(primaryCols).append(")>( ").append(prePlaceHolders).append(")");
        }
        // OFFSET pageSize-1 ROWS FETCH NEXT 1 ROWS ONLY picks the pageSize-th key, the same
        // boundary as the MySQL LIMIT form.
        return sql.append(" ORDER BY ").append(primaryCols).append(" OFFSET ").append(dumpParameter.getPageSize() - 1)
                .append(" ROWS FETCH NEXT 1 ROWS ONLY").toString();
    }
}
