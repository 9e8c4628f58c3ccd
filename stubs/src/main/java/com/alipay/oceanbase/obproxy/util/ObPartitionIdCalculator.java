/*
 * Stand-in for the proxy client's partition-id calculator (the proxy client of the target
 * database is not used here): collects the partition key values of one row and gives the id of
 * the partition the row belongs to, from the table entry of the global table cache. A table
 * without partitions has the one partition 0. For a partitioned table the server behind the
 * stand-in names the partition (the one partition left after pruning in the plan of a statement
 * that reads the row by its key values), which maps to its id by the table entry's partition
 * names; null when the values leave no partition or more than one.
 */
package com.alipay.oceanbase.obproxy.util;

import com.alipay.oceanbase.obproxy.cache.ObTableCache;
import com.alipay.oceanbase.obproxy.data.TableEntry;
import com.alipay.oceanbase.obproxy.data.TableEntryKey;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObPartitionIdCalculator {
    private static final Logger log = LoggerFactory.getLogger(ObPartitionIdCalculator.class);

    private final TableEntry tableEntry;
    private final DataSource dataSource;
    private final Map<String, Object> columnValues = new LinkedHashMap<>();

    public ObPartitionIdCalculator(TableEntryKey entryKey) throws SQLException {
        this.tableEntry = ObTableCache.getGlobalTableCache().getTableEntry(entryKey);
        this.dataSource = ObTableCache.getGlobalTableCache().getDataSource(entryKey);
        if (this.tableEntry == null || this.dataSource == null) {
            throw new SQLException("no table entry or open data source for " + entryKey);
        }
    }

    /**
     * The address names the server or proxy the entry is read from; the stand-in reads every entry
     * through the data source of the key's cluster and tenant.
     */
    public ObPartitionIdCalculator(String addr, TableEntryKey entryKey, boolean isProxy) throws SQLException {
        this(entryKey);
    }

    public ObPartitionIdCalculator(String addr, TableEntryKey entryKey) throws SQLException {
        this(entryKey);
    }

    /**
     * Backquotes around the name are ignored, and so is case.
     */
    public boolean isPartitionKeyColumn(String column) {
        String name = unquote(column);
        return tableEntry.getPartInfo().getPartColumns().stream().anyMatch(name::equalsIgnoreCase);
    }

    public void addColumn(String column, Object value) {
        columnValues.put(column, value);
    }

    /**
     * The partitions are read from the plan of a DELETE (EXPLAIN runs nothing) rather than of a
     * SELECT: a SELECT's plan takes a partition of at most one row, on an engine that counts rows
     * exactly, as a constant, and names no partition when that row is another.
     */
    public Long calculate() {
        if (!tableEntry.isPartitionTable()) {
            return 0L;
        }
        TableEntryKey key = tableEntry.getKey();
        StringBuilder sql = new StringBuilder("EXPLAIN PARTITIONS DELETE FROM ").append(quote(key.getDatabaseName()))
                .append('.').append(quote(key.getTableName())).append(" WHERE 1");
        columnValues.keySet().forEach(column -> sql.append(" AND ").append(quote(unquote(column))).append(" <=> ?"));
        String partitions;
        try (Connection connection = dataSource.getConnection();
             PreparedStatement ps = connection.prepareStatement(sql.toString())) {
            int index = 1;
            for (Object value : columnValues.values()) {
                ps.setObject(index++, value);
            }
            try (ResultSet rs = ps.executeQuery()) {
                partitions = rs.next() ? rs.getString("partitions") : null;
            }
        } catch (SQLException e) {
            log.warn("failed to calculate the partition of a row of {}", key, e);
            return null;
        }
        return partitions == null || partitions.contains(",") ? null : partitionId(partitions);
    }

    public void clearColumns() {
        columnValues.clear();
    }

    /**
     * A subpartition is named "partition_subpartition": the longest partition name it starts with.
     */
    private Long partitionId(String partition) {
        return tableEntry.getPartInfo().getPartNameIdMap().entrySet().stream()
                .filter(e -> partition.equals(e.getKey()) || partition.startsWith(e.getKey() + "_"))
                .max(Comparator.comparingInt(e -> e.getKey().length()))
                .map(Map.Entry::getValue).orElse(null);
    }

    private static String unquote(String column) {
        return column.length() > 2 && column.startsWith("`") && column.endsWith("`")
                ? column.substring(1, column.length() - 1) : column;
    }

    private static String quote(String name) {
        return "`" + name.replace("`", "``") + "`";
    }
}
