/*
 * Stand-in for the proxy client's table key (the proxy client of the target database is not used
 * here): cluster, tenant, database and table name of one table.
 */
package com.alipay.oceanbase.obproxy.data;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
public class TableEntryKey {
    private final String clusterName;
    private final String tenantName;
    private final String databaseName;
    private final String tableName;

    public TableEntryKey(String clusterName, String tenantName, String databaseName, String tableName) {
        this.clusterName = clusterName;
        this.tenantName = tenantName;
        this.databaseName = databaseName;
        this.tableName = tableName;
    }
}
