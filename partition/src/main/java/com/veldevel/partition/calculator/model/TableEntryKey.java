package com.veldevel.partition.calculator.model;

import com.veldevel.partition.calculator.enums.ObServerMode;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

/**
 * Names a table on a server. It keys the table caches, so equality covers the four names; the
 * server mode only travels with the key.
 */
@Getter
@ToString
@EqualsAndHashCode(exclude = "serverMode")
public class TableEntryKey {

    private final String clusterName;
    private final String tenantName;
    private final String schemaName;
    private final String tableName;
    private final ObServerMode serverMode;

    public TableEntryKey(String clusterName, String tenantName, String schemaName, String tableName,
                         ObServerMode serverMode) {
        this.clusterName = clusterName;
        this.tenantName = tenantName;
        this.schemaName = schemaName;
        this.tableName = tableName;
        // Keys that differ only in serverMode are equal and hash alike, so they share one cache
        // slot.
        this.serverMode = serverMode;
    }

    /**
     * Cluster and tenant may be null; a key needs a table name.
     */
    public boolean isValid() {
        // Blank covers null, empty and whitespace-only names. The other names are not checked.
        return StringUtils.isNotBlank(tableName);
    }
}
