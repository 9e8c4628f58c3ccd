package com.veldevel.partition.calculator.model;

import com.google.common.collect.Sets;
import com.veldevel.partition.calculator.enums.ObServerMode;
import com.veldevel.partition.metadata.desc.ObTablePart;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A table's schema row and partition rules as read from the server's views.
 */
@Getter
@Setter
@ToString
public class TableEntry {

    private enum State { BUILDING, NORMAL, DELETED }

    private String clusterName;
    private String tenantName;
    private String databaseName;
    private String tableName;
    private ObServerMode serverMode;

    private long tableId;
    private long replicaNum;
    private long partitionNum;
    private long schemaVersion;
    private ObTableTypeEnum tableType;
    private PartitionLocation partitionLocation;
    private ObTablePart tablePart;
    private boolean useTemplate;
    private boolean virtualTableEntry;

    /**
     * State has no accessors. It starts NORMAL, becomes BUILDING only through allocBuildingEntry,
     * and becomes DELETED only through setDeletedState.
     */
    @Getter(lombok.AccessLevel.NONE)
    @Setter(lombok.AccessLevel.NONE)
    private State state = State.NORMAL;

    /**
     * A placeholder for a table whose entry is being read.
     */
    public static TableEntry allocBuildingEntry(TableEntryKey key) {
        TableEntry entry = new TableEntry();
        entry.setClusterName(key.getClusterName());
        entry.setTenantName(key.getTenantName());
        entry.setDatabaseName(key.getSchemaName());
        entry.setTableName(key.getTableName());
        entry.setServerMode(key.getServerMode());
        // Only the names and the server mode are set here. Ids and counts stay 0, and tablePart
        // and partitionLocation stay null until the entry is filled.
        entry.state = State.BUILDING;
        return entry;
    }

    public TableEntryKey getTableEntryKey() {
        // A new key is built on each call, and databaseName fills the key's schemaName.
        return new TableEntryKey(clusterName, tenantName, databaseName, tableName, serverMode);
    }

    public boolean isValid() {
        return getTableEntryKey().isValid();
    }

    /**
     * Decided by the schema row alone (it is asked before the partition rules are read): more than
     * one partition.
     */
    public boolean isPartitionTable() {
        // A partitionNum of 0 or 1 counts as non-partitioned.
        return partitionNum > 1;
    }

    public boolean isNonPartitionTable() {
        return !isPartitionTable();
    }

    public boolean isBuildingState() {
        return state == State.BUILDING;
    }

    public void setDeletedState() {
        state = State.DELETED;
    }

    /**
     * Partition (tablet on 4.x) ids and their names; a table without partition rules has the one
     * id 0 with an empty name.
     */
    public Map<Long, Set<String>> getPartIdNameMap() {
        if (tablePart != null && tablePart.getPartIdNameMap() != null) {
            return tablePart.getPartIdNameMap();
        }
        // A fresh map is built on each call, so changing it leaves the entry untouched.
        Map<Long, Set<String>> partIdNameMap = new HashMap<>(1);
        partIdNameMap.put(0L, Sets.newHashSet(""));
        return partIdNameMap;
    }
}
