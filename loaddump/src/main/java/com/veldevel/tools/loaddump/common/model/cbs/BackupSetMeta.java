/*
 * Backup set metadata read from JSON by Jackson, with each key mapped through JsonProperty. Lombok
 * generates the accessors, and the no-argument constructor lets Jackson create the object.
 */
package com.veldevel.tools.loaddump.common.model.cbs;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class BackupSetMeta {

    @JsonProperty("BackupObjectType")
    private String backupObjectType;

    @JsonProperty("BackupMode")
    private String backupMode;

    @JsonProperty("TenantMode")
    private String tenantMode;

    /**
     * Several Java names differ from their JSON keys: TenantId fills tenantName, InstanceId fills
     * clusterName and DataVersion fills frozenVersion.
     */
    @JsonProperty("TenantId")
    private String tenantName;

    @JsonProperty("InstanceId")
    private String clusterName;

    @JsonProperty("DataVersion")
    private long frozenVersion;

    @JsonProperty("FrozenTime")
    private long frozenTime;

    @JsonProperty("LastMergedVersion")
    private long lastMergedVersion;

    @JsonProperty("LastMergedTime")
    private long lastMergedTime;

    @JsonProperty("DatabaseTables")
    private List<DatabaseTables> tables;

    @JsonProperty("DatabaseCreateTime")
    private String createTime;
}
