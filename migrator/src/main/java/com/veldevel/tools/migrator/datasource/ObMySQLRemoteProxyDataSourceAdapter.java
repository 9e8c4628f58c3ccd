/*
 * A remote-proxy variant that resolves table routing metadata itself through TableEntryHelper
 * instead of the proxy's global table cache. Each table entry is queried once over a system
 * connection and then memoized per key in a concurrent map. The key includes a server mode derived
 * from the OB version, which is queried lazily and cached. Partition checks, calculators and
 * partition names all go through the same cached entry.
 */
package com.veldevel.tools.migrator.datasource;

import com.veldevel.partition.calculator.enums.ObServerMode;
import com.veldevel.partition.calculator.helper.TableEntryHelper;
import com.veldevel.partition.calculator.model.TableEntry;
import com.veldevel.partition.calculator.model.TableEntryKey;
import com.veldevel.tools.migrator.common.configure.DataSourceInfo;
import com.veldevel.tools.migrator.datasource.calculator.IPartIdCalculator;
import com.veldevel.tools.migrator.datasource.calculator.PartIdCalculatorV2;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObMySQLRemoteProxyDataSourceAdapter extends ObMySQLModeDataSourceAdapter {
    private static final Logger log = LoggerFactory.getLogger(ObMySQLRemoteProxyDataSourceAdapter.class);

    /**
     * Stays null until a query succeeds, so a failed query is retried on the next call.
     */
    private String obVersion = null;
    /**
     * Two threads missing the same key may both query it, and the later put wins.
     */
    private Map<TableEntryKey, TableEntry> tableEntryMap = new ConcurrentHashMap<>();

    public ObMySQLRemoteProxyDataSourceAdapter(DataSourceInfo conf) throws Exception {
        super(conf);
    }

    @Override
    public Boolean isPartitionTable(String tableName) {
        TableEntry tableEntry = getTableEntry(tableName);
        return tableEntry.isPartitionTable();
    }

    @Override
    public IPartIdCalculator getPartitionIdCalculator(String tableName) {
        TableEntry tableEntry = getTableEntry(tableName);
        return new PartIdCalculatorV2(tableEntry);
    }

    @Override
    public List<String> getPartitionNames(String tableName) {
        TableEntry tableEntry = getTableEntry(tableName);
        List<String> partitionList = new ArrayList<>();
        if (tableEntry.isPartitionTable()) {
            Map<String, Long> partitionMap = tableEntry.getTablePart().getPartDesc().getPartNameIdMap();
            Set<Map.Entry<String, Long>> partitionEntrySet = partitionMap.entrySet();
            List<Map.Entry<String, Long>> list = new ArrayList<>(partitionEntrySet);
            list.sort(Map.Entry.comparingByValue());
            partitionList = new ArrayList<>();
            for (Map.Entry<String, Long> value : list) {
                partitionList.add(value.getKey());
            }
        }
        return partitionList;
    }

    /**
     * Uses the read-only connection, which skips the throttle wait. A SQLException is logged and
     * null is returned.
     */
    public String getObVersion() {
        if (this.obVersion == null) {
            try {
                try (Connection conn = this.getConnectionReadOnly()) {
                    this.obVersion = queryOBVersion(conn);
                }
            } catch (SQLException e) {
                log.error("Query ob version failed!", e);
            }
        }
        return obVersion;
    }

    /**
     * Any exception during the query, including SQLException, is wrapped in
     * IllegalArgumentException carrying the table name. Failed lookups are not cached.
     */
    private TableEntry getTableEntry(String tableName) {
        TableEntryKey tableEntryKey = getTableEntryKey(tableName);
        if (tableEntryMap.containsKey(tableEntryKey)) {
            log.debug("Get table entry from cache,key={}", tableEntryKey);
            return tableEntryMap.get(tableEntryKey);
        } else {
            try (Connection conn = this.getSysConnection()) {
                TableEntry tableEntry = TableEntryHelper.queryTableEntry(conn, tableEntryKey);
                tableEntryMap.put(tableEntryKey, tableEntry);
                return tableEntry;
            } catch (Exception e) {
                throw new IllegalArgumentException(String.format("Table entry not found,key=%s", tableName), e);
            }
        }
    }

    /**
     * Calls getObVersion each time a key is built, so the first key built triggers the version
     * query.
     */
    private TableEntryKey getTableEntryKey(String tableName) {
        return new TableEntryKey(getDataSourceInfo().getClusterName(), getDataSourceInfo().getTenantName(),
                getDataSourceInfo().getDatabaseName(), tableName, ObServerMode.fromMySql(getObVersion()));
    }
}
