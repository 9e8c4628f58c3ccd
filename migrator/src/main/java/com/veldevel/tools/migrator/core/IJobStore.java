/*
 * Contract for storing a job's task generator, statistics and task records, and for refreshing the
 * limits on its metadata. DefaultJobStore implements it against the metadata and task data
 * sources, and JobMetaFactorySingleton installs that implementation.
 */
package com.veldevel.tools.migrator.core;

import com.veldevel.tools.migrator.common.dto.JobStatistic;
import com.veldevel.tools.migrator.common.dto.TableSizeInfo;
import com.veldevel.tools.migrator.common.dto.TaskGenerator;
import com.veldevel.tools.migrator.common.exception.JobException;
import com.veldevel.tools.migrator.common.exception.JobSqlException;
import com.veldevel.tools.migrator.common.exception.TaskGeneratorNotFoundException;
import com.veldevel.tools.migrator.core.meta.JobMeta;
import com.veldevel.tools.migrator.core.meta.TaskMeta;

import java.sql.SQLException;
import java.util.List;

public interface IJobStore {

  /**
   * DefaultJobStore returns null when no generator is stored instead of throwing the declared
   * not-found exception.
   */
  TaskGenerator getTaskGenerator(String generatorId, String jobId) throws TaskGeneratorNotFoundException, SQLException;

  void storeTaskGenerator(TaskGenerator taskGenerator) throws SQLException;

  void bindGeneratorToJob(String jobId, TaskGenerator generator) throws SQLException;

  /**
   * DefaultJobStore returns an empty JobStatistic when none is stored.
   */
  JobStatistic getJobStatistic(String jobId) throws JobException;

  void storeJobStatistic(JobMeta jobMeta) throws JobSqlException;

  List<TaskMeta> getTaskMeta(JobMeta jobMeta) throws SQLException;

  void storeTaskMeta(TaskMeta taskMeta) throws SQLException;

  Long getAbnormalTaskIndex(String jobId) throws JobSqlException;

  /**
   * Declares no checked exception, so implementations must handle failures themselves.
   */
  void updateTableSizeInfo(TableSizeInfo tableSizeInfo, long tableId);

  void updateLimiter(JobMeta jobMeta) throws SQLException;

}
