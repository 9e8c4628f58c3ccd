/*
 * Persists and reloads a migration job's state: task generators, job statistics and task records.
 * It also refreshes the quotas and limits held by a job's metadata objects. Generator, statistic,
 * table-size and table-limit calls use the metadata data source, while task-record calls use the
 * task data source. Some calls open a connection directly; others pass an anonymous read or write
 * handler to HandlerUtils, whose run method receives the connection. updateLimiter copies freshly
 * queried cluster, tenant and table limits into the objects a JobMeta already holds.
 */
package com.veldevel.tools.migrator.core;

import com.veldevel.tools.migrator.common.dto.JobStatistic;
import com.veldevel.tools.migrator.common.dto.TableRowLimit;
import com.veldevel.tools.migrator.common.dto.TableSizeInfo;
import com.veldevel.tools.migrator.common.dto.TaskGenerator;
import com.veldevel.tools.migrator.common.exception.JobException;
import com.veldevel.tools.migrator.common.exception.JobSqlException;
import com.veldevel.tools.migrator.common.exception.JobStatisticNotFoundException;
import com.veldevel.tools.migrator.common.exception.TaskGeneratorNotFoundException;
import com.veldevel.tools.migrator.common.meta.TableMeta;
import com.veldevel.tools.migrator.core.handler.AbstractReadHandler;
import com.veldevel.tools.migrator.core.handler.AbstractWriteHandler;
import com.veldevel.tools.migrator.core.handler.ClusterMetaHandle;
import com.veldevel.tools.migrator.core.handler.HandlerUtils;
import com.veldevel.tools.migrator.core.handler.TenantMetaHandle;
import com.veldevel.tools.migrator.core.meta.ClusterMeta;
import com.veldevel.tools.migrator.core.meta.JobMeta;
import com.veldevel.tools.migrator.core.meta.TaskMeta;
import com.veldevel.tools.migrator.core.meta.TenantMeta;
import com.veldevel.tools.migrator.dao.HistoryJobDao;
import com.veldevel.tools.migrator.dao.HistoryJobStatisticDao;
import com.veldevel.tools.migrator.dao.HistoryTaskGeneratorDao;
import com.veldevel.tools.migrator.dao.MigrationTablesDao;
import com.veldevel.tools.migrator.dao.TaskDao;
import com.veldevel.tools.migrator.framework.MainFramework;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no state besides the logger; each call obtains its own connection or handler.
 */
public class DefaultJobStore implements IJobStore {

  private static final Logger log = LoggerFactory.getLogger(DefaultJobStore.class);

  @Override
  public TaskGenerator getTaskGenerator(String generatorId, String jobId) throws TaskGeneratorNotFoundException, SQLException {
    // null for a job without a (stored) generator: the job meta factory then makes one
    try (Connection connection = MainFramework.getMetaDataSource().getConnection()) {
      return HistoryTaskGeneratorDao.queryTaskGenerator(connection, generatorId, jobId);
    } catch (TaskGeneratorNotFoundException e) {
      // Only the not-found case becomes null; an SQLException from the query or the connection
      // still reaches the caller.
      return null;
    }
  }

  @Override
  public void storeTaskGenerator(TaskGenerator taskGenerator) throws SQLException {
    try (Connection connection = MainFramework.getMetaDataSource().getConnection()) {
      // Auto-commit is off so the save takes effect only at the commit below; if saveTaskGenerator
      // throws, the commit is skipped and try-with-resources closes the connection.
      connection.setAutoCommit(false);
      HistoryTaskGeneratorDao.saveTaskGenerator(connection, taskGenerator);
      connection.commit();
    }
  }

  @Override
  public void bindGeneratorToJob(String jobId, TaskGenerator generator) throws SQLException {
    try (Connection connection = MainFramework.getMetaDataSource().getConnection()) {
      connection.setAutoCommit(false);
      // Only the generator's id is written against the job, in a transaction of its own that is
      // committed below.
      HistoryJobDao.updateJobGenerator(connection, generator.getId(), jobId);
      connection.commit();
    }
  }

  @Override
  public JobStatistic getJobStatistic(String jobId) throws JobException {
    // The outer try also catches SQL errors from opening or closing the connection and turns them
    // into a JobException that carries only the message text.
    try {
      try (Connection connection = MainFramework.getMetaDataSource().getConnection()) {
        return HistoryJobStatisticDao.queryJobStatistic(connection, jobId);
      }
    } catch (SQLException e) {
      throw new JobException(jobId, e.getMessage());
    } catch (JobStatisticNotFoundException e) {
      // A job with no stored statistic gets a fresh, empty JobStatistic instead of an error, so
      // this path returns no null.
      return new JobStatistic();
    }
  }

  @Override
  public void storeJobStatistic(final JobMeta jobMeta) throws JobSqlException {
    // The report data is built first, so the JobStatistic created from the same stat object below
    // is built after it.
    jobMeta.getJobStat().buildReportData();
    try {
      final JobStatistic jobStatistic = new JobStatistic(jobMeta.getJobId(), jobMeta.getJobStat());
      jobStatistic.setCpuLimit(
          jobMeta.getSourceAdapter().getCpuLimitDsName() + jobMeta.getTargetAdapter().getCpuLimitDsName());
      jobStatistic.setMemLimit(
          jobMeta.getSourceAdapter().getMemLimitDsName() + jobMeta.getTargetAdapter().getMemLimitDsName());
      // The save runs inside a write handler bound to the metadata data source and is passed to
      // runWithRetry.
      HandlerUtils.runWithRetry(new AbstractWriteHandler(MainFramework.getMetaDataSource()) {
        @Override
        public Object run(Connection connection) throws SQLException {
          try {
            connection.setAutoCommit(false);
            HistoryJobStatisticDao.saveJobStatistic(connection, jobStatistic);
            connection.commit();
            return null;
          } finally {
            // Restores auto-commit on every exit from run, including when the save or the commit
            // throws.
            connection.setAutoCommit(true);
          }
        }
      });
    } catch (SQLException e) {
      // Any SQL failure that escapes the handler is reported with the job id attached.
      throw new JobSqlException(jobMeta.getJobId(), e);
    }
  }

  @Override
  public List<TaskMeta> getTaskMeta(final JobMeta jobMeta) throws SQLException {
    Object o = HandlerUtils.runWithSimpleRetry(new AbstractReadHandler(MainFramework.getTaskDataSource()) {
      @Override
      public Object run(Connection connection) throws SQLException {
        return TaskDao.batchQueryTasks(connection, jobMeta);
      }
    });
    // A null result passes through as null; any other result is cast to List<TaskMeta> unchecked.
    return o == null ? null : (List<TaskMeta>) o;
  }

  @Override
  public void storeTaskMeta(final TaskMeta taskMeta) throws SQLException {
    // Unlike storeJobStatistic, this handler does not touch auto-commit, so the save follows
    // whatever mode the supplied connection has.
    HandlerUtils.runWithSimpleRetry(new AbstractWriteHandler(MainFramework.getTaskDataSource()) {
      @Override
      public Object run(Connection connection) throws SQLException {
        TaskDao.saveTask(connection, taskMeta);
        return null;
      }
    });
  }

  @Override
  public Long getAbnormalTaskIndex(final String jobId) throws JobSqlException {
    try {
      // The DAO result is cast to Long, so a null result comes back as null.
      return (Long) HandlerUtils.runWithSimpleRetry(new AbstractReadHandler(MainFramework.getTaskDataSource()) {
        @Override
        public Object run(Connection connection) throws SQLException {
          return TaskDao.queryAbnormalTaskIndex(connection, jobId);
        }
      });
    } catch (SQLException e) {
      throw new JobSqlException(jobId, e);
    }
  }

  @Override
  public void updateTableSizeInfo(final TableSizeInfo tableSizeInfo, final long tableId) {
    try {
      // Runs a single attempt, without retry.
      HandlerUtils.runWithoutRetry(new AbstractReadHandler(MainFramework.getMetaDataSource()) {
        @Override
        public Object run(Connection connection) throws SQLException {
          MigrationTablesDao.updateTableSizeInfo(connection, tableSizeInfo, tableId);
          return null;
        }
      });
    } catch (SQLException e) {
      // The failure is only logged: the method returns normally, and the stored size info keeps
      // its earlier values.
      log.warn(String.format("Update Table RowCount Failed, tableId:%s", tableId), e);
    }
  }

  /**
   * Refreshes clusters first, then tenants, then tables. The first SQLException stops the
   * sequence, so any later objects keep their old limits.
   */
  @Override
  public void updateLimiter(JobMeta jobMeta) throws SQLException {
    updateClusterLimit(jobMeta.getSourceCluster());
    updateClusterLimit(jobMeta.getTargetCluster());
    updateTenantLimit(jobMeta.getSourceTenant());
    updateTenantLimit(jobMeta.getTargetTenant());
    updateTableLimit(jobMeta.getSourceTableMeta());
    updateTableLimit(jobMeta.getTargetTableMeta());
  }

  /**
   * Used quotas are always overwritten. Each size limit is replaced only when it differs, and that
   * change is logged: for example, a held read limit of 80 and a stored one of 100 logs "from 80
   * to 100" and sets 100.
   */
  private void updateClusterLimit(ClusterMeta clusterMeta) throws SQLException {
      ClusterMeta clusterMetaTemp = ClusterMetaHandle.getClusterMeta(clusterMeta.getClusterId());
      clusterMeta.setReadUsedQuota(clusterMetaTemp.getReadUsedQuota());
      clusterMeta.setWriteUsedQuota(clusterMetaTemp.getWriteUsedQuota());
      long newReadSizeLimit = clusterMetaTemp.getReadSizeLimit();
      long newWriteSizeLimit = clusterMetaTemp.getWriteSizeLimit();
      if (clusterMeta.getReadSizeLimit() != newReadSizeLimit) {
        // readSizeLimit changed
        log.info(String.format("cluster %s change read size limit from %d to %d",
                clusterMeta.getClusterName(), clusterMeta.getReadSizeLimit(), newReadSizeLimit));
        clusterMeta.setReadSizeLimit(newReadSizeLimit);
      }
      if (clusterMeta.getWriteSizeLimit() != newWriteSizeLimit) {
        // writeSizeLimit changed
        log.info(String.format("cluster %s change write size limit from %d to %d",
                clusterMeta.getClusterName(), clusterMeta.getWriteSizeLimit(), newWriteSizeLimit));
        clusterMeta.setWriteSizeLimit(newWriteSizeLimit);
      }
  }

  /**
   * Follows the same steps as updateClusterLimit but looks the tenant up by name, and it also
   * syncs the isLimit flag, logging only when the flag flips.
   */
  private void updateTenantLimit(TenantMeta tenantMeta) throws SQLException {
    TenantMeta tenantMetaTemp = TenantMetaHandle.getTenantMeta(tenantMeta.getTenantName());
    tenantMeta.setReadUsedQuota(tenantMetaTemp.getReadUsedQuota());
    tenantMeta.setWriteUsedQuota(tenantMetaTemp.getWriteUsedQuota());
    long newReadSizeLimit = tenantMetaTemp.getReadSizeLimit();
    long newWriteSizeLimit = tenantMetaTemp.getWriteSizeLimit();
    boolean newIsLimit = tenantMetaTemp.isLimit();
    if (tenantMeta.getReadSizeLimit() != newReadSizeLimit) {
      // readSizeLimit changed
      log.info(String.format("tenant %s change read size limit from %d to %d",
              tenantMeta.getTenantName(), tenantMeta.getReadSizeLimit(), newReadSizeLimit));
      tenantMeta.setReadSizeLimit(newReadSizeLimit);
    }
    if (tenantMeta.getWriteSizeLimit() != newWriteSizeLimit) {
      // writeSizeLimit changed
      log.info(String.format("tenant %s change write size limit from %d to %d",
              tenantMeta.getTenantName(), tenantMeta.getWriteSizeLimit(), newWriteSizeLimit));
      tenantMeta.setWriteSizeLimit(newWriteSizeLimit);
    }
    if (newIsLimit != tenantMeta.isLimit()) {
      // isLimit changed
      log.info(String.format("tenant %s change isLimit to %s",
              tenantMeta.getTenantName(), newIsLimit));
      tenantMeta.setLimit(newIsLimit);
    }
  }

  /**
   * The table's row limits from its migration_tables row.
   */
  private void updateTableLimit(TableMeta tableMeta) throws SQLException {
    try (Connection connection = MainFramework.getMetaDataSource().getConnection()) {
      // Both row-count limits are overwritten unconditionally, without the change logging used for
      // clusters and tenants.
      TableRowLimit tableRowLimit = MigrationTablesDao.queryTableRowLimit(connection, tableMeta.getTableId());
      tableMeta.setReadRowCountLimit(tableRowLimit.getReadRowCountLimit());
      tableMeta.setWriteRowCountLimit(tableRowLimit.getWriteRowCountLimit());
    }
  }
}
