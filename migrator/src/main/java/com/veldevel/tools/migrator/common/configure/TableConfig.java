/*
 * Groups a logic table's sub-table and join-table descriptions and builds them from JSON. load
 * parses with fastjson, then instantiate walks both lists. Each entry substitutes the sharding
 * parameters and date bounds into itself in place, so the returned object holds concrete names
 * instead of templates.
 */
package com.veldevel.tools.migrator.common.configure;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

@Getter
@Setter
public class TableConfig {
    /**
     * Starts empty. JSON that leaves out this key keeps the empty list.
     */
    @JSONField(ordinal = 1)
    private List<SubTableInfo> subTables = new ArrayList<>();

    @JSONField(ordinal = 2)
    private List<JoinTableInfo> joinTables = new ArrayList<>();

    /**
     * Parsing comes first, then instantiation. The caller gets back null if fastjson yields no
     * object.
     */
    public static TableConfig load(String jsonString, Map<String, String> shardingParameters,
                            String dateStart, String dateEnd) {
        TableConfig tableConfig = JSON.parseObject(jsonString, TableConfig.class);
        // A null result is returned as is, without instantiation.
        if(null != tableConfig) {
            tableConfig.instantiate(shardingParameters, dateStart, dateEnd);
        }
        return tableConfig;
    }

    /**
     * Null lists are skipped, since deserialization may set either list to null.
     */
    public void instantiate(Map<String, String> shardingParameters, String dateStart, String dateEnd) {
        if(null != this.subTables){
            for(SubTableInfo subTableInfo : this.subTables){
                subTableInfo.instantiate(shardingParameters, dateStart, dateEnd);
            }
        }

        if(null != this.joinTables){
            for(JoinTableInfo joinTableInfo : this.joinTables){
                joinTableInfo.instantiate(shardingParameters, dateStart, dateEnd);
            }
        }
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this, ToStringStyle.SIMPLE_STYLE)
                .append("subTables", subTables)
                .append("JoinTables", joinTables)
                .toString();
    }
}
