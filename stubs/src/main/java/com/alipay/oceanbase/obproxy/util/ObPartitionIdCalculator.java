/*
 * Stand-in for the proxy client's partition-id calculator (the proxy client of the target
 * database is not used here): collects the partition key values of one row and gives the id of
 * the partition the row belongs to, from the table entry of the global table cache. A table
 * without partitions has the one partition 0. For a partitioned table the id is left unknown
 * (null): working it out takes the partition library (002), whose calculator is still missing.
 */
package com.alipay.oceanbase.obproxy.util;

import com.alipay.oceanbase.obproxy.cache.ObTableCache;
import com.alipay.oceanbase.obproxy.data.TableEntry;
import com.alipay.oceanbase.obproxy.data.TableEntryKey;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

public class ObPartitionIdCalculator {
    private final TableEntry tableEntry;
    private final Map<String, Object> columnValues = new LinkedHashMap<>();

    public ObPartitionIdCalculator(TableEntryKey entryKey) throws SQLException {
        this.tableEntry = ObTableCache.getGlobalTableCache().getTableEntry(entryKey);
        if (this.tableEntry == null) {
            throw new SQLException("no table entry for " + entryKey);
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
        String name = column.length() > 2 && column.startsWith("`") && column.endsWith("`")
                ? column.substring(1, column.length() - 1) : column;
        return tableEntry.getPartInfo().getPartColumns().stream().anyMatch(name::equalsIgnoreCase);
    }

    public void addColumn(String column, Object value) {
        columnValues.put(column, value);
    }

    public Long calculate() {
        if (!tableEntry.isPartitionTable()) {
            return 0L;
        }
        return null;
    }

    public void clearColumns() {
        columnValues.clear();
    }
}
