/*
 * Stand-in for the proxy client's global table cache (the proxy client of the target database is
 * not used here). Each group data source registers itself under its cluster and tenant when it
 * starts; a table entry is read, through the data source of the key's cluster and tenant, from
 * information_schema.PARTITIONS of the server behind it, and kept.
 */
package com.alipay.oceanbase.obproxy.cache;

import com.alipay.oceanbase.obproxy.data.TableEntry;
import com.alipay.oceanbase.obproxy.data.TableEntryKey;
import com.alipay.oceanbase.obproxy.data.TablePartInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

public class ObTableCache {
    private static final ObTableCache GLOBAL_TABLE_CACHE = new ObTableCache();

    private static final String QUERY_PARTITIONS = "SELECT PARTITION_NAME, PARTITION_ORDINAL_POSITION, "
            + "PARTITION_EXPRESSION, SUBPARTITION_EXPRESSION FROM information_schema.PARTITIONS "
            + "WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? ORDER BY PARTITION_ORDINAL_POSITION";
    /**
     * A quoted name, or a bare name that is not a function call.
     */
    private static final Pattern COLUMN_IN_EXPRESSION = Pattern.compile("`([^`]+)`|\\b([A-Za-z_][A-Za-z0-9_$]*)\\b(?!\\s*\\()");

    private final Map<String, DataSource> dataSources = new ConcurrentHashMap<>();
    private final Map<TableEntryKey, TableEntry> tableEntries = new ConcurrentHashMap<>();

    public static ObTableCache getGlobalTableCache() {
        return GLOBAL_TABLE_CACHE;
    }

    public void register(String clusterName, String tenantName, DataSource dataSource) {
        dataSources.put(clusterName + ":" + tenantName, dataSource);
    }

    public void unregister(String clusterName, String tenantName, DataSource dataSource) {
        dataSources.remove(clusterName + ":" + tenantName, dataSource);
    }

    /**
     * The data source registered under the key's cluster and tenant; null when none is open.
     */
    public DataSource getDataSource(TableEntryKey key) {
        return dataSources.get(key.getClusterName() + ":" + key.getTenantName());
    }

    /**
     * The table's entry; null when no data source of the key's cluster and tenant is open or the
     * table does not exist.
     */
    public TableEntry getTableEntry(TableEntryKey key) {
        TableEntry tableEntry = tableEntries.get(key);
        if (tableEntry == null) {
            try {
                tableEntry = loadTableEntry(key);
            } catch (SQLException e) {
                throw new IllegalStateException("failed to read the partitions of " + key, e);
            }
            if (tableEntry != null) {
                tableEntries.put(key, tableEntry);
            }
        }
        return tableEntry;
    }

    private TableEntry loadTableEntry(TableEntryKey key) throws SQLException {
        DataSource dataSource = getDataSource(key);
        if (dataSource == null) {
            return null;
        }
        Map<String, Long> partNameIdMap = new LinkedHashMap<>();
        List<String> partColumns = new ArrayList<>();
        boolean tableFound = false;
        try (Connection connection = dataSource.getConnection();
             PreparedStatement ps = connection.prepareStatement(QUERY_PARTITIONS)) {
            ps.setString(1, key.getDatabaseName());
            ps.setString(2, key.getTableName());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    tableFound = true;
                    String partitionName = rs.getString("PARTITION_NAME");
                    if (partitionName == null) {
                        break;
                    }
                    // one row per subpartition: the partition keeps its first position
                    partNameIdMap.putIfAbsent(partitionName, rs.getLong("PARTITION_ORDINAL_POSITION") - 1);
                    if (partColumns.isEmpty()) {
                        addColumns(partColumns, rs.getString("PARTITION_EXPRESSION"));
                        addColumns(partColumns, rs.getString("SUBPARTITION_EXPRESSION"));
                    }
                }
            }
        }
        return tableFound ? new TableEntry(key, new TablePartInfo(partNameIdMap, partColumns)) : null;
    }

    private static void addColumns(List<String> columns, String expression) {
        if (expression == null) {
            return;
        }
        Matcher matcher = COLUMN_IN_EXPRESSION.matcher(expression);
        while (matcher.find()) {
            String column = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
            if (!columns.contains(column)) {
                columns.add(column);
            }
        }
    }
}
