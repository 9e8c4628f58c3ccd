/*
 * Builds a JobMeta from a job id. It reads the job's history row, resolves its logic table config,
 * source and target cluster and tenant metadata, and data source info, then passes them as a
 * JobReq to the parent factory and afterwards adds join-table and sub-table metas. initTableMeta
 * overrides the parent's table-meta step to require equal source and target column counts. When
 * auto repair is enabled, it repairs the target schema under a lock named by cluster id, then
 * reloads and checks again. Every failure in create surfaces as a JobException.
 */
package com.veldevel.tools.migrator.core;

import com.veldevel.tools.migrator.common.configure.DataSourceInfo;
import com.veldevel.tools.migrator.common.configure.JoinTableInfo;
import com.veldevel.tools.migrator.common.configure.LogicTableConfig;
import com.veldevel.tools.migrator.common.configure.SubTableInfo;
import com.veldevel.tools.migrator.common.dto.HistoryJob;
import com.veldevel.tools.migrator.common.enums.ErrorType;
import com.veldevel.tools.migrator.common.exception.ColumnCountNotMatchException;
import com.veldevel.tools.migrator.common.exception.DatasourceInitFailedException;
import com.veldevel.tools.migrator.common.exception.DefinedException;
import com.veldevel.tools.migrator.common.exception.JobException;
import com.veldevel.tools.migrator.common.exception.TableMetaInitException;
import com.veldevel.tools.migrator.common.meta.TableMeta;
import com.veldevel.tools.migrator.common.meta.TableMetaManager;
import com.veldevel.tools.migrator.common.util.SchemaRepairUtils;
import com.veldevel.tools.migrator.core.handler.ClusterMetaHandle;
import com.veldevel.tools.migrator.core.handler.LogicTableConfigHandle;
import com.veldevel.tools.migrator.core.handler.TenantMetaHandle;
import com.veldevel.tools.migrator.core.meta.ClusterMeta;
import com.veldevel.tools.migrator.core.meta.JobMeta;
import com.veldevel.tools.migrator.core.meta.TenantMeta;
import com.veldevel.tools.migrator.dao.HistoryJobDao;
import com.veldevel.tools.migrator.dao.HistoryLockDao;
import com.veldevel.tools.migrator.framework.MainFramework;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobMetaFactory extends AbstractJobMetaFactory {
  private static final Logger log = LoggerFactory.getLogger(JobMetaFactory.class);

  /**
   * Any exception, including the data-source checks below and errors from the parent factory,
   * becomes a JobException holding only the message, so the original cause is dropped.
   */
  public JobMeta create(String jobId) throws JobException {
    try {
      try (Connection connection = MainFramework.getMetaDataSource().getConnection()) {
        HistoryJob job = HistoryJobDao.queryJob(connection, jobId);
        LogicTableConfig logicTableConfig = LogicTableConfigHandle.getLogicTableConfig(job.getLogicTableId(), job.getShardingParametersMap(), job.getDateStart(),
          job.getDateEnd());
        ClusterMeta sourceCluster = ClusterMetaHandle.getClusterMeta(
            MainFramework.getDataSourceManager().getClusterId(job.getSourceDs()));
        ClusterMeta targetCluster = ClusterMetaHandle.getClusterMeta(
            MainFramework.getDataSourceManager().getClusterId(job.getTargetDs()));
        TenantMeta sourceTenant = TenantMetaHandle.getTenantMeta(
            MainFramework.getDataSourceManager().getTenantName(job.getSourceDs()));
        TenantMeta targetTenant = TenantMetaHandle.getTenantMeta(
            MainFramework.getDataSourceManager().getTenantName(job.getTargetDs()));
        DataSourceInfo sourceInfo = MainFramework.getDataSourceManager().getDataSourceInfo(job.getSourceDs());
        // A missing data source info is turned into an explicit error here instead of failing
        // later inside the parent factory.
        if (sourceInfo == null) {
          throw new DatasourceInitFailedException(jobId, "init dataSource failed, name = " + job.getSourceDs());
        }
        DataSourceInfo targetInfo = MainFramework.getDataSourceManager().getDataSourceInfo(job.getTargetDs());
        if (targetInfo == null) {
          throw new DatasourceInitFailedException(jobId, "init dataSource failed, name = " + job.getTargetDs());
        }
        JobReq req = new JobReq(job, logicTableConfig, sourceInfo, targetInfo, sourceCluster, targetCluster, sourceTenant,
                targetTenant);
        // Join and sub tables are loaded after super.create because they read the logic table
        // config and adapters from the JobMeta it returns.
        JobMeta jobMeta = super.create(req);
        initJoinTables(job.getTableId(), jobMeta);
        initSubTables(job.getTableId(), jobMeta);
        return jobMeta;
      }
    } catch (Exception e) {
      throw new JobException(jobId, e.getMessage());
    }
  }

  @Override
  public void initTableMeta(JobMeta jobMeta, String srcTable, String targetTable, Long tableId) throws TableMetaInitException {
    try {
      try {
        super.initTableMeta(jobMeta, srcTable, targetTable, tableId);
        checkTableSchema(jobMeta.getJobId(), jobMeta.getSourceTableMeta(), jobMeta.getTargetTableMeta());
      } catch (ColumnCountNotMatchException e) {
        // With auto repair off, the mismatch is rethrown and then wrapped by the outer catch.
        if (!jobMeta.getLogicTableConfig().getEnableColumnAutoRepair()) {
          throw e;
        }
        log.info("ColumnCountNotMatch, Try Repair");
        repairColumn(jobMeta);
        // reload the table metas after the repair and check again
        super.initTableMeta(jobMeta, srcTable, targetTable, tableId);
        // A mismatch that remains after the repair is not retried; it goes to the outer catch.
        checkTableSchema(jobMeta.getJobId(), jobMeta.getSourceTableMeta(), jobMeta.getTargetTableMeta());
      }
    } catch (Exception e) {
      // Wraps every failure, keeping the exception as the cause.
      throw new TableMetaInitException(jobMeta.getJobId(), e);
    }
  }

  private void repairColumn(JobMeta jobMeta) throws SQLException, InterruptedException {
    // The repair SQL is generated before the lock is taken, from the table metas as already loaded
    // and for the target's database type.
    List<String> repairSqls = SchemaRepairUtils.generateColumnRepairSqlScript(jobMeta.getSourceTableMeta(), jobMeta.getTargetTableMeta(),
        jobMeta.getTargetAdapter().getDataBaseType());
    // The lock is named after the target cluster id, so jobs repairing on the same target cluster
    // contend for one lock name.
    String lockName = String.valueOf(jobMeta.getTargetAdapter().getDataSourceInfo().getClusterId());
    // With 12 attempts and a 10-second sleep between them, up to 11 sleeps (about 110 seconds)
    // pass before the last failure is rethrown.
    int maxRetryTimes = 12;
    try (Connection metaConnection = MainFramework.getMetaDataSource().getConnection()) {

      for (int retryTimes = 0; retryTimes < maxRetryTimes; retryTimes++) {
        // acquire the per-cluster repair lock, retrying until the last attempt fails
        try {
          // The lock is requested with an expiry three minutes from now.
          HistoryLockDao.acquireLock(metaConnection, lockName, jobMeta.getJobId(),
              LocalDateTime.now().plusMinutes(3));
          break;
        } catch (SQLException e) {
          // On the twelfth attempt (retryTimes 11), the SQLException is rethrown instead of
          // sleeping.
          if (retryTimes == maxRetryTimes - 1) {
            throw e;
          }
          // An interrupt during the sleep propagates as InterruptedException, which initTableMeta
          // then wraps.
          TimeUnit.SECONDS.sleep(10);
        }
      }

      try {
        SchemaRepairUtils.executeRepairSql(repairSqls, jobMeta.getTargetAdapter());
      } finally {
        // The lock is released even if a repair statement fails.
        HistoryLockDao.releaseLock(metaConnection, lockName, jobMeta.getJobId());
      }
    }
  }


  /**
   * Compares only column counts, not names or types. For example, 10 source and 9 target columns
   * give "source column count = 10, target column count = 9".
   */
  private static void checkTableSchema(String jobId, TableMeta sourceTableMeta, TableMeta targetTableMeta) throws ColumnCountNotMatchException {
    if (sourceTableMeta.getColumnMetas().size() != targetTableMeta.getColumnMetas().size()) {
      String errMsg
          = String.format("source column count = %d, target column count = %d", sourceTableMeta.getColumnMetas().size(),
          targetTableMeta.getColumnMetas().size());
      throw new ColumnCountNotMatchException(jobId, errMsg);
    }
  }

  /**
   * Loads the source-side meta of each configured join table into the source map, keyed by the
   * join table's name. A missing meta aborts with TABLE_META_INIT_FAILED.
   */
  private void initJoinTables(long tableId, JobMeta jobMeta) throws SQLException {
    if (jobMeta.getLogicTableConfig().getTableConfig().getJoinTables().size() > 0) {
      List<JoinTableInfo> joinTableInfoList = jobMeta.getLogicTableConfig().getTableConfig().getJoinTables();
      // The map is created only when absent, so entries already present are kept.
      if (jobMeta.getSourceTableMetaMap() == null) {
        jobMeta.setSourceTableMetaMap(new HashMap<>(joinTableInfoList.size()));
      }
      for (JoinTableInfo joinTableInfo : joinTableInfoList) {
        TableMeta sourceJoinTableMeta = TableMetaManager.getTableMeta(jobMeta.getSourceAdapter(), joinTableInfo.getTableName(), tableId);
        if (sourceJoinTableMeta == null) {
          throw new DefinedException(
                  ErrorType.TABLE_META_INIT_FAILED,
                  String.format(
                          "init source table meta failed, ds = %s,table = %s",
                          jobMeta.getSourceAdapter().getDataSourceInfo().getDataSourceName(), joinTableInfo.getTableName()
                  )
          );
        }
        jobMeta.getSourceTableMetaMap().put(joinTableInfo.getTableName(), sourceJoinTableMeta);
      }
    }
  }

  /**
   * Fills both maps for each sub table. The target map is replaced on every call, while the source
   * map is reused if one exists.
   */
  public void initSubTables(Long tableId, JobMeta jobMeta) throws SQLException {
    if (jobMeta.getLogicTableConfig().getTableConfig().getSubTables().size() > 0) {
      List<SubTableInfo> subTableInfoList = jobMeta.getLogicTableConfig().getTableConfig().getSubTables();
      jobMeta.setTargetTableMetaMap(new HashMap<>(subTableInfoList.size()));
      for (SubTableInfo subTableInfo : subTableInfoList) {
        TableMeta targetSubTableMeta =
                TableMetaManager.getTableMeta(jobMeta.getTargetAdapter(), subTableInfo.getTargetTableName(), tableId);
        if (targetSubTableMeta == null) {
          throw new DefinedException(
                  ErrorType.TABLE_META_INIT_FAILED,
                  String.format(
                          "init target table meta failed, ds = %s, table = %s",
                          jobMeta.getTargetAdapter().getDataSourceInfo().getDataSourceName(), subTableInfo.getTargetTableName()
                  )
          );
        }
        // The target meta is loaded by the target table name but stored under the source table
        // name, so both maps share the same key.
        jobMeta.getTargetTableMetaMap().put(subTableInfo.getTableName(), targetSubTableMeta);
      }

    }
    // Repeats the sub-table check to fill the source side after the target side is complete.
    if (jobMeta.getLogicTableConfig().getTableConfig().getSubTables().size() > 0) {
      List<SubTableInfo> subTableInfoList = jobMeta.getLogicTableConfig().getTableConfig().getSubTables();
      // A new source map is set here only if none is already on the JobMeta.
      if (jobMeta.getSourceTableMetaMap() == null) {
        jobMeta.setSourceTableMetaMap(new HashMap<>(subTableInfoList.size()));
      }
      for (SubTableInfo subTableInfo : subTableInfoList) {
        TableMeta sourceSubTableMeta = TableMetaManager.getTableMeta(jobMeta.getSourceAdapter(), subTableInfo.getTableName(), tableId);
        if (sourceSubTableMeta == null) {
          throw new DefinedException(
                  ErrorType.TABLE_META_INIT_FAILED,
                  String.format(
                          "init source table meta failed, ds = %s, table = %s",
                          jobMeta.getSourceAdapter().getDataSourceInfo().getDataSourceName(), subTableInfo.getTableName()
                  )
          );
        }
        // A sub table whose name matches a join table overwrites that join table's entry in the
        // shared source map.
        jobMeta.getSourceTableMetaMap().put(subTableInfo.getTableName(), sourceSubTableMeta);
      }
    }
  }

}
