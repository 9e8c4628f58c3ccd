/*
 * Lombok-generated data holder for one migration job's stored settings, from which the job's
 * runtime metadata is built.
 */
package com.veldevel.tools.migrator.common.dto;

import com.veldevel.tools.migrator.common.enums.JobType;

import lombok.Data;

@Data
public class HistoryJob {
    private String id;
    private JobType jobType;
    /**
     * Starts as a new JobParameter, so reading it never gives null unless a setter stores null.
     */
    private JobParameter jobParameter = new JobParameter();
    private String sourceDs;
    private String targetDs;
    private Boolean printSqlTrace;
    private String taskGeneratorId;
    private String sourceTable;
    private String targetTable;
}
