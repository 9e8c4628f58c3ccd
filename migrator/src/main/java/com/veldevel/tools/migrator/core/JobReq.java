/*
 * Holds the inputs for one job in a single value: the job record, the logical table configuration,
 * and the source and target data source, cluster and tenant metadata.
 */
package com.veldevel.tools.migrator.core;

import com.veldevel.tools.migrator.common.configure.DataSourceInfo;
import com.veldevel.tools.migrator.common.configure.LogicTableConfig;
import com.veldevel.tools.migrator.common.dto.HistoryJob;
import com.veldevel.tools.migrator.core.meta.ClusterMeta;
import com.veldevel.tools.migrator.core.meta.TenantMeta;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Lombok builds the constructor with arguments in the field order below, so reordering fields
 * silently changes what each positional argument means at call sites.
 */
@AllArgsConstructor
@Data
public class JobReq {
    HistoryJob historyJob;
    LogicTableConfig logicTableConfig;
    DataSourceInfo sourceDs;
    DataSourceInfo targetDs;
    ClusterMeta sourceCluster;
    ClusterMeta targetCluster;
    TenantMeta sourceTenant;
    TenantMeta targetTenant;
}
