package com.veldevel.tools.loaddump.loader.partition;

import com.alibaba.druid.pool.DruidDataSource;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.veldevel.partition.calculator.ObPartIdCalculator;
import com.veldevel.partition.calculator.cache.ObTableCache;
import com.veldevel.partition.calculator.helper.TableEntryExtractor;
import com.veldevel.partition.calculator.model.TableEntry;
import com.veldevel.partition.calculator.model.TableEntryKey;
import com.veldevel.tools.loaddump.common.SessionManager;
import com.veldevel.tools.loaddump.common.model.ConnectionKey;
import com.veldevel.tools.loaddump.common.model.Database;
import com.veldevel.tools.loaddump.common.model.LoadParameter;
import com.veldevel.tools.loaddump.common.model.Record;
import com.veldevel.tools.loaddump.common.model.TableInfo;
import com.veldevel.tools.loaddump.common.thread.ExecutorTemplate;
import com.veldevel.tools.loaddump.utils.DBUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import lombok.NonNull;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 根据从 OceanBase 查询到的 TableEntry 计算分区 id 及分区 leader 所在的 server
 */
public class RealPartitionCalculator implements PartitionCalculator {

    private static final Logger log = LoggerFactory.getLogger(RealPartitionCalculator.class);

    /**
     * Set by the first failed V4 entry query or leader query. Once it is set, later
     * leader-location failures are still swallowed, but without another warning.
     */
    private boolean noAuthOnQueryLeaderLocation;
    private final LoadParameter parameter;
    private final Map<String, ObPartIdCalculator> tableName2Calculator;
    private final TableEntryExtractor tableEntryExtractor = new TableEntryExtractor();
    private final Map<String, TableEntry> tableEntryMap;
    /**
     * Concurrent map filled once in the constructor from queryTableLeaderMap; each value maps a
     * partition id to a leader address.
     */
    private final Map<String, Map<Long, String>> tableName2PartId2LeaderServer;

    public RealPartitionCalculator(@NonNull LoadParameter parameter) throws Exception {
        this.parameter = parameter;
        this.tableName2Calculator = new HashMap<>();
        this.tableEntryMap = new HashMap<>();
        this.tableName2PartId2LeaderServer = new ConcurrentHashMap<>();

        Set<String> tableNames = getTablesWithNonEmptyDatafiles();
        // Null entries, such as those from a failed V4 entry query, are dropped here. No
        // calculator is built for those tables, so later lookups treat them as unknown.
        List<TableEntry> tableEntries =
                preloadTableEntryCollection(tableNames).stream().filter(Objects::nonNull).collect(Collectors.toList());

        boolean isSubsequentV4 = parameter.getDatabase().isSubsequentV4();
        for (TableEntry tableEntry : tableEntries) {
            String tblName = tableEntry.getTableName();
            tableEntryMap.put(tblName, tableEntry);
            tableName2Calculator.put(tblName,
                    parameter.getConnectionKey().createPartitionIdCalculator(tableEntry, isSubsequentV4));
        }

        // Must run after tableEntryMap is filled, because the per-table leader queries look
        // entries up there and return the sentinel map for any table missing from it.
        tableName2PartId2LeaderServer.putAll(queryTableLeaderMap(tableNames));
    }

    @Override
    public Long calculatePartIdForRecord(@NonNull Record record, @NonNull TableInfo tableInfo,
            Map<String, Integer> fieldIndexMapping) {
        ObPartIdCalculator calculator = this.tableName2Calculator.get(tableInfo.getTable());
        if (calculator == null) {
            return Long.MIN_VALUE;
        }
        return DBUtils.calculatePartitionId(tableInfo, calculator, record, fieldIndexMapping);
    }

    @Override
    public boolean isPartitionTable(@NonNull TableInfo tableInfo) {
        ObPartIdCalculator calculator = this.tableName2Calculator.get(tableInfo.getTable());
        if (calculator == null) {
            return false;
        }
        TableEntry tableEntry = calculator.getTableEntry();
        // Public-cloud calculators, missing entries and entries marked non-partitioned all count
        // as non-partitioned.
        return !calculator.isPublicCloud() && tableEntry != null && !tableEntry.isNonPartitionTable();
    }

    @Override
    public Long calculatePartIdForNonPartitionTable(@NonNull TableInfo tableInfo) {
        // A partitioned table here throws IllegalArgumentException instead of returning 0, so
        // callers check isPartitionTable first.
        if (isPartitionTable(tableInfo)) {
            throw new IllegalArgumentException(tableInfo.getTable() + " is partition table");
        }
        return 0L;
    }

    @Override
    public String getLeaderServer(@NonNull String table, @NonNull Long partId) {
        Map<Long, String> partLeaderMap = this.tableName2PartId2LeaderServer.get(table);
        // A table with no leader map, such as one skipped for having no non-empty data files,
        // fails here with IllegalStateException.
        Preconditions.checkState(MapUtils.isNotEmpty(partLeaderMap), "Leader server is empty. Table: \"%s\"", table);
        String leaderServer = partLeaderMap.get(partId);
        // An unknown partition id falls back to whichever entry the table's HashMap yields first,
        // not the lowest id. E.g. a lookup for partition 7 in {1 -> A, 2 -> B} returns whichever
        // of A or B iterates first.
        if (leaderServer == null) {
            String errMsg = String.format("Leader server is null. Table: \"%s\", Part: %s", table, partId);
            // 找不到对应分区时，退回到该表的第一个 leader server
            return partLeaderMap.entrySet().stream().findFirst()
                    .orElseThrow(() -> new IllegalStateException(errMsg)).getValue();
        }
        return leaderServer;
    }

    @Override
    public Map<String, Map<Long, String>> getTableName2PartId2LeaderServer(@NonNull Set<String> tableNames) {
        // Returns a new map restricted to the requested names that were loaded. Names that were
        // never loaded are absent, and the inner maps are the stored ones rather than copies.
        return this.tableName2PartId2LeaderServer.entrySet().stream().filter(e -> tableNames.contains(e.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    private Set<String> getTablesWithNonEmptyDatafiles() {
        Database database = this.parameter.getDatabase();
        // The HashSet drops duplicate table names before tables not flagged as having non-empty
        // data files are filtered out.
        return Sets.newHashSet(database.getTableNames()).stream().filter(table -> {
                    if (!database.getTableInfo(table).isWithNonEmptyDatafiles()) {
                        log.debug("Ignore table: \"{}\" without datafiles.", table);
                        return false;
                    }
                    return true;
                }
        ).collect(Collectors.toSet());
    }

    private List<TableEntry> preloadTableEntryCollection(Set<String> tableNames) {
        Database database = this.parameter.getDatabase();
        int size = tableNames.size();
        AtomicLong remain = new AtomicLong(tableNames.size());
        if (remain.get() <= 0) {
            log.info("Ignore to query table entry for any tables as they are all without datafiles");
            return Collections.emptyList();
        }
        ExecutorTemplate<TableEntry> preLoadTableExecutor = new ExecutorTemplate<>("preload-table-entry-", this.parameter.getThreads());
        for (String tableName : tableNames) {
            TableInfo tableInfo = database.getTableInfo(tableName);

            // One task is submitted per table. The shared atomic counter only feeds the progress
            // log, and the returned list may contain nulls from failed V4 queries.
            preLoadTableExecutor.submit(() -> {
                TableEntry tableEntry = loadTableEntry(tableInfo);
                long r = remain.decrementAndGet();
                log.info("Query entry for table: \"{}\" finished. Remain: [{}/{}]", tableInfo.getTable(), r, size);
                return tableEntry;
            });
        }

        return preLoadTableExecutor.waitForResult();
    }

    /**
     * Sentinel leader map used whenever real leader data is unavailable. Its only key,
     * Long.MIN_VALUE, is the id calculatePartIdForRecord returns for tables without a calculator.
     * A fresh mutable map is built on each call, so tables never share one.
     */
    private Map<Long, String> buildInValidPartId2LeaderServer() {
        Map<Long, String> partId2LeaderServer = new HashMap<>();
        partId2LeaderServer.put(Long.MIN_VALUE, "0.0.0.0");
        return partId2LeaderServer;
    }

    private Map<String, Map<Long, String>> queryTableLeaderMap(Set<String> tableNames) throws Exception {
        // The version check alone picks the path: the V4 path uses the business data source, and
        // the older path uses the system data source.
        boolean noLeaderLocationColumn = parameter.getDatabase().getServerMode().isPrevious("4.0.0.0");
        boolean isSubsequentV4 = !noLeaderLocationColumn;
        int size = tableNames.size();
        AtomicInteger remain = new AtomicInteger(tableNames.size());
        if (remain.get() <= 0) {
            log.info("Ignore to shuffle data files for any tables as they are all without datafiles");
            return new HashMap<>();
        }

        Map<String, Map<Long, String>> tablePartLeaderMap = new HashMap<>();
        // Without system privileges a pre-V4 server is not queried at all: every table gets the
        // sentinel map and no task is started.
        if (this.parameter.getConnectionKey().hasNoSysPrivileges() && !isSubsequentV4) {
            tableNames.forEach(table -> {
                tablePartLeaderMap.put(table, buildInValidPartId2LeaderServer());
            });
            return tablePartLeaderMap;
        }

        ExecutorTemplate<Pair<String, Map<Long, String>>> queryLeaderServerExecutor =
                new ExecutorTemplate<>("query-leader-location-", this.parameter.getThreads());
        SessionManager sessionManager = this.parameter.getConnectionKey().getSessionManager();
        if (isSubsequentV4) {
            DruidDataSource dataSource = sessionManager.getBusinessDataSource();
            for (String table : tableNames) {
                queryLeaderServerExecutor.submit(() -> {
                    try {
                        return Pair.of(table, doQueryTableLeaderMapForOB4x(dataSource, table));
                    } finally {
                        // Decrementing in finally keeps the progress count moving even when the
                        // query throws.
                        remain.decrementAndGet();
                        log.info("Query leader location of table: \"{}\" finished. Remain: [{}/{}]", table, remain, size);
                    }
                });
            }
        } else {
            DruidDataSource dataSource = sessionManager.getSystemDataSource();
            for (String table : tableNames) {
                queryLeaderServerExecutor.submit(() -> {
                    try {
                        return Pair.of(table, doQueryTableLeaderMap(dataSource, table));
                    } finally {
                        remain.decrementAndGet();
                        log.info("Query leader location of table: \"{}\" finished. Remain: [{}/{}]", table, remain, size);
                    }
                });
            }
        }

        // Results are merged only after all tasks are awaited; the constructor then copies this
        // plain HashMap into the concurrent field.
        queryLeaderServerExecutor.waitForResult().forEach(p -> {
            tablePartLeaderMap.put(p.getLeft(), p.getRight());
        });

        return tablePartLeaderMap;
    }

    private Map<Long, String> doQueryTableLeaderMapForOB4x(DataSource dataSource, String table) throws SQLException {
        TableEntry tableEntry = tableEntryMap.get(table);
        if (tableEntry == null) {
            return buildInValidPartId2LeaderServer();
        }

        // A failure to obtain a connection propagates, but any failure of the leader query itself
        // is caught. The warning is logged only while the flag is still unset, and the table gets
        // the sentinel map.
        try (Connection conn = dataSource.getConnection()) {
            try {
                return new HashMap<>(tableEntryExtractor.queryLeaderLocationMap(conn, tableEntry,
                        Lists.newArrayList(tableEntry.getPartIdNameMap().keySet()), true));
            } catch (Exception e) {
                if (!noAuthOnQueryLeaderLocation) {
                    log.warn(
                            "No authorized to query system tables/views, partition calculation will be disabled. Detail message: {}",
                            e.getMessage());
                    noAuthOnQueryLeaderLocation = true;
                }
            }
        }

        return buildInValidPartId2LeaderServer();
    }

    // OceanBase V2、V3 执行本方法
    private Map<Long, String> doQueryTableLeaderMap(DataSource dataSource, String table) throws Exception {
        TableEntry tableEntry = tableEntryMap.get(table);
        if (tableEntry == null) {
            return buildInValidPartId2LeaderServer();
        }

        // Unlike the V4 path, query failures here are not caught and propagate out of the executor
        // task.
        try (Connection conn = dataSource.getConnection()) {
            return new HashMap<>(tableEntryExtractor.queryLeaderLocationMap(conn, tableEntry,
                    Lists.newArrayList(tableEntry.getPartIdNameMap().keySet())));
        }
    }

    // For public cloud
    private TableEntry getTableEntryForPubCloud(TableEntryKey tableEntryKey) {
        // Builds a one-partition entry from the key's names and server mode alone, without
        // querying the server.
        TableEntry tableEntry = new TableEntry();
        tableEntry.setPartitionNum(1L);
        tableEntry.setTableName(tableEntryKey.getTableName());
        tableEntry.setTenantName(tableEntryKey.getTenantName());
        tableEntry.setClusterName(tableEntryKey.getClusterName());
        tableEntry.setDatabaseName(tableEntryKey.getSchemaName());
        tableEntry.setServerMode(tableEntryKey.getServerMode());
        return tableEntry;
    }

    private TableEntry loadTableEntry(TableInfo tableInfo) throws Exception {
        ConnectionKey connectionKey = this.parameter.getConnectionKey();
        SessionManager sessionManager = this.parameter.getConnectionKey().getSessionManager();
        TableEntryKey key = connectionKey.createTableEntryKey(tableInfo.getTable());
        boolean isSubsequentV4 = connectionKey.getServerMode().isSubsequent("4.0.0.0");

        TableEntry table;
        // There are three cases. A pre-V4 server without system privileges gets the locally built
        // entry. V4 queries the business data source and turns any failure into a null entry and a
        // set flag. Older servers query the system data source and let failures propagate.
        if (connectionKey.hasNoSysPrivileges() && !isSubsequentV4) {
            table = getTableEntryForPubCloud(key);
        } else {
            if (isSubsequentV4) {
                // OceanBase V4 通过业务数据源查询 TableEntry，查询失败时不计算分区
                try {
                    table = tableEntryExtractor
                            .queryTableEntry(sessionManager.getBusinessDataSource(), key, true);
                } catch (Exception e) {
                    table = null;
                    if (!noAuthOnQueryLeaderLocation) {
                        noAuthOnQueryLeaderLocation = true;
                    }
                }
            } else {
                table = tableEntryExtractor.queryTableEntry(sessionManager.getSystemDataSource(), key, false);
            }
        }

        // The entry, or null after a failed V4 query, is registered in the shared ObTableCache
        // before being returned to the preload task.
        ObTableCache.getInstance().addTableEntry(table);
        return table;
    }

}
