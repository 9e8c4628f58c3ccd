/*
 * Builds a job history record from a map keyed by snake_case column names, turning enum names,
 * numbers, JSON text and comma-separated text into typed fields. Empty text columns leave the
 * defaults in place: a fresh JobParameter, an empty child list and a null sharding map.
 */
package com.veldevel.tools.migrator.common.dto;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.veldevel.tools.migrator.common.enums.JobStatus;
import com.veldevel.tools.migrator.common.enums.JobType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.commons.lang.StringUtils;

/**
 * Job历史记录
 *
 */
@Data
@NoArgsConstructor
public class HistoryJob {

    private String id;
    private JobType jobType;
    private JobStatus jobStatus;
    private JobParameter jobParameter = new JobParameter();
    private Long tableId;
    private String sourceDs;
    private String targetDs;
    private Boolean printSqlTrace;
    private String taskGeneratorId;
    private String dateStart;
    private String dateEnd;
    private String sourceTable;
    private String targetTable;
    private Long logicTableId;
    private List<String> childJobs = new ArrayList<>();
    /**
     * 数据库分库分表参数
     */
    private Map<String, String> shardingParametersMap;

    /**
     * Values are cast directly, so a null table_id or logictable_id throws NullPointerException,
     * and a job_type or job_status naming no enum constant makes valueOf fail.
     */
    public HistoryJob(Map<String, Object> jobEntry) {
        id = (String) jobEntry.get("id");
        jobType = JobType.valueOf((String) jobEntry.get("job_type"));
        jobStatus = JobStatus.valueOf((String) jobEntry.get("job_status"));
        // Casting to Number accepts Integer, Long or BigDecimal from the map and narrows to long.
        tableId = ((Number) jobEntry.get("table_id")).longValue();
        sourceDs = (String) jobEntry.get("source_ds");
        targetDs = (String) jobEntry.get("target_ds");
        printSqlTrace = (Boolean) jobEntry.get("print_sql_trace");
        taskGeneratorId = (String) jobEntry.get("task_generator_id");
        dateStart = (String) jobEntry.get("date_start");
        dateEnd = (String) jobEntry.get("date_end");
        sourceTable = (String) jobEntry.get("source_table_name");
        targetTable = (String) jobEntry.get("target_table_name");
        logicTableId = ((Number) jobEntry.get("logictable_id")).longValue();
        String jobParameter = (String) jobEntry.get("parameter");
        if (StringUtils.isNotEmpty(jobParameter)) {
            // An empty or null parameter keeps the default JobParameter, with auto repair off.
            this.jobParameter = JSON.parseObject(jobParameter,JobParameter.class);
        }

        String childJobsStr = (String) jobEntry.get("child_jobs");
        if (StringUtils.isNotEmpty(childJobsStr)) {
            // StringUtils.split drops empty tokens, so "a,,b" yields [a, b].
            childJobs = Lists.newArrayList((StringUtils.split(childJobsStr,',')));
        }

        String shardingParameterStr = (String) jobEntry.get("sharding_parameter");
        if (StringUtils.isNotEmpty(shardingParameterStr)) {
            // Stays null when the column is empty.
            shardingParametersMap = JSON.parseObject(shardingParameterStr, Map.class);
        }
    }
}
