/*
 * Describes one sub-table of a logic table: source and target names, an extra key value, an
 * associated key column and an extra condition. instantiate fills the names from sharding
 * parameters and the condition from the date range. It overwrites the fields in place, so after it
 * runs the templates are no longer kept.
 */
package com.veldevel.tools.migrator.common.configure;

import com.alibaba.fastjson.annotation.JSONField;
import com.veldevel.tools.migrator.common.util.CommonUtils;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

@Getter
@Setter
public class SubTableInfo {
    /**
     * Empty by default. getTargetTableName falls back to this name.
     */
    @JSONField(ordinal = 1)
    private String tableName = "";

    /** 目标表名 **/
    @JSONField(ordinal = 2)
    private String targetTableName = "";

    /** 额外的键值 **/
    @JSONField(ordinal = 3)
    private String additionKeyValue = null;

    /** 关联键列 **/
    @JSONField(ordinal = 4)
    private String associatedKey = "";

    /**
     * An empty string means there is no extra condition.
     */
    @JSONField(ordinal = 5)
    private String additionCond = "";

    /**
     * An empty target name means the source name is reused. For example, tableName "t_01" with
     * targetTableName "" returns "t_01".
     */
    public String getTargetTableName() {
        return targetTableName.length() == 0 ? tableName : targetTableName;
    }

    /**
     * additionKeyValue and associatedKey are left untouched. Only the names and the condition are
     * rewritten.
     */
    public void instantiate(Map<String, String> shardingParameters, String dateStart, String dateEnd) {
        this.tableName = CommonUtils.instantiateStringWithParam(this.tableName, shardingParameters);
        this.targetTableName = CommonUtils.instantiateStringWithParam(this.targetTableName, shardingParameters);
        // An empty condition stays "", so no date substitution or rule log line happens for it.
        if(this.additionCond.length() > 0) {
            this.additionCond = Utils.instantiateMigrateRule(this.additionCond, dateStart, dateEnd);
        }
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this, ToStringStyle.SIMPLE_STYLE)
                .append("tableName: ", tableName)
                .append("targetTableName: ", targetTableName)
                .append("additionalKeyValue: ", additionKeyValue)
                .append("associatedKey: ", associatedKey)
                .append("additionCond: ", additionCond)
                .toString();
    }
}
