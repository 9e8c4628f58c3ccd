/*
 * Builds a JobMeta for a migration job from a JobReq by copying fields from its HistoryJob,
 * resolving source and target adapters, and loading or creating a TaskGenerator through the job
 * store. It then loads both table metas and picks which one is primary by comparing their primary
 * keys and index layouts. When a date column and date format are configured, and that column does
 * not lead the primary key, it adds a dialect-specific date range condition. setJobStore must be
 * called before create; setExecutorService supplies the pool passed to each JobMeta built later
 * and starts a daemon thread that logs the pool's load every 30 seconds.
 */
package com.veldevel.tools.migrator.core;

import com.veldevel.tools.migrator.common.configure.LogicTableConfig;
import com.veldevel.tools.migrator.common.dto.HistoryJob;
import com.veldevel.tools.migrator.common.dto.TaskGenerator;
import com.veldevel.tools.migrator.common.element.DataType;
import com.veldevel.tools.migrator.common.enums.ErrorType;
import com.veldevel.tools.migrator.common.enums.JobType;
import com.veldevel.tools.migrator.common.enums.PrimaryKeyChoice;
import com.veldevel.tools.migrator.common.exception.DefinedException;
import com.veldevel.tools.migrator.common.exception.TableMetaInitException;
import com.veldevel.tools.migrator.common.meta.ColumnMeta;
import com.veldevel.tools.migrator.common.meta.TableMeta;
import com.veldevel.tools.migrator.common.meta.TableMetaManager;
import org.apache.commons.dbutils.DbUtils;
import com.veldevel.tools.migrator.common.util.ResourceIdUtils;
import com.veldevel.tools.migrator.core.builder.AbstractSqlBuilder;
import com.veldevel.tools.migrator.core.builder.SqlBuilderFactory;
import com.veldevel.tools.migrator.core.handler.AbstractReadHandler;
import com.veldevel.tools.migrator.core.handler.HandlerUtils;
import com.veldevel.tools.migrator.core.handler.genarator.GeneratorType;
import com.veldevel.tools.migrator.core.meta.JobMeta;
import com.veldevel.tools.migrator.datasource.DataSourceAdapter;
import com.veldevel.tools.migrator.datasource.DataSourceFactory;
import com.veldevel.tools.migrator.sql.SqlUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JobMeta 构造框架
 * 实现共有属性的赋值，通过
 * JobMeta create(JobReq) 暴露属性的创建过程
 *
 */
public abstract class AbstractJobMetaFactory {

    private static final Logger log = LoggerFactory.getLogger(AbstractJobMetaFactory.class);

    /**
     * Loads and persists task generators and is handed to each JobMeta as its job service; create
     * dereferences it directly, so calling create before setJobStore throws NullPointerException.
     */
    private IJobStore jobStore;

    /**
     * Stays null until setExecutorService runs; create copies whatever value is current, so a
     * JobMeta built before that call gets null.
     */
    private ExecutorService executorService = null;

    /**
     * Daemon thread started by initMonitor; it is only started here and never stopped.
     */
    private Thread monitor;

    /**
     * The order of steps matters: table metas must be loaded before useTargetTableMetaAsPrimary
     * compares them, and the primary table meta must be set before needDateCondition, because
     * isDateColumnPkColumnPrefix reads it.
     */
    public JobMeta create(JobReq jobReq) throws Exception{
        try {
            HistoryJob historyJob = jobReq.getHistoryJob();
            JobMeta jobMeta = new JobMeta();
            jobMeta.setJobId(historyJob.getId());
            jobMeta.setJobType(historyJob.getJobType());
            jobMeta.setJobStatus(historyJob.getJobStatus());
            jobMeta.setNeedPrintSqlTrace(historyJob.getPrintSqlTrace());
            jobMeta.setDateStart(historyJob.getDateStart());
            jobMeta.setDateEnd(historyJob.getDateEnd());
            jobMeta.setJobParameter(historyJob.getJobParameter());
            jobMeta.setLogicTableConfig(jobReq.getLogicTableConfig());
            jobMeta.setTargetCluster(jobReq.getTargetCluster());
            jobMeta.setSourceCluster(jobReq.getSourceCluster());
            jobMeta.setSourceTenant(jobReq.getSourceTenant());
            jobMeta.setTargetTenant(jobReq.getTargetTenant());
            jobMeta.setSourceAdapter(DataSourceFactory.getDataSource(jobReq.getSourceDs()));
            jobMeta.setTargetAdapter(DataSourceFactory.getDataSource(jobReq.getTargetDs()));
            // A job reuses its stored generator; if none is found, an AUTO generator with a new
            // resource id is created, stored and bound to the job, so the next lookup for this job
            // finds it.
            TaskGenerator generator = this.jobStore.getTaskGenerator(historyJob.getTaskGeneratorId(), historyJob.getId());
            if (generator == null) {
                generator = new TaskGenerator();
                generator.setId(ResourceIdUtils.getResourceId("g"));
                generator.setJobId(historyJob.getId());
                generator.setGeneratorType(GeneratorType.AUTO);
                this.jobStore.storeTaskGenerator(generator);
                this.jobStore.bindGeneratorToJob(historyJob.getId(), generator);
            }
            jobMeta.setGenerator(generator);
            this.initTableMeta(jobMeta, historyJob.getSourceTable(), historyJob.getTargetTable(), historyJob.getTableId());
            if (useTargetTableMetaAsPrimary(jobMeta)) {
                log.info("source table has a index for target table primary key, set primaryTableMeta use targetTableMeta");
                jobMeta.setPrimaryTableMeta(jobMeta.getTargetTableMeta());
            } else {
                log.info("set primary table meta use source table meta");
                jobMeta.setPrimaryTableMeta(jobMeta.getSourceTableMeta());
            }
            // Seeds the job statistics with the row count and data size the generator has already
            // processed, so counts carry over when a job is rebuilt.
            jobMeta.getJobStat().setRowCount(generator.getProcessedRowCount());
            jobMeta.getJobStat().setDataSize(generator.getProcessedDataSize());
            if (needDateCondition(jobMeta)) {
                genDateConditionExpr(jobMeta);
            }
            jobMeta.setJobService(this.jobStore);
            jobMeta.setExecutorService(executorService);
            jobMeta.updateLimitAndStatus();
            return jobMeta;
        } catch (Exception e) {
            log.warn("Create job meta failed,error=", e);
            throw e;
        }

    }

    /**
     * Returns false when there is no logic table config or both tables share the same primary key;
     * an explicit PrimaryKeyChoice in the config decides next; only otherwise are the two tables'
     * index layouts queried.
     */
    private boolean useTargetTableMetaAsPrimary(JobMeta jobMeta) throws SQLException {
        LogicTableConfig logicTableConfig = jobMeta.getLogicTableConfig();
        DataSourceAdapter sourceAdapter = jobMeta.getSourceAdapter();
        TableMeta targetTableMeta = jobMeta.getTargetTableMeta();
        TableMeta sourceTableMeta = jobMeta.getSourceTableMeta();
        DataSourceAdapter targetAdapter = jobMeta.getTargetAdapter();
        if (logicTableConfig == null || sourceTableMeta.hasSamePk(targetTableMeta)) {
            return false;
        }
        if (logicTableConfig.getPrimaryKeyChoice() != null) {
            return logicTableConfig.getPrimaryKeyChoice() == PrimaryKeyChoice.USE_TARGET_PRIMARY;
        }
        // 源端有一个索引能够索引到目标端主键，尝试使用目标端主键
        boolean ret = (boolean) HandlerUtils.runWithSimpleRetry(new AbstractReadHandler(sourceAdapter) {
            @Override
            public Object run(Connection connection) throws SQLException {
                boolean ret = false;
                AbstractSqlBuilder abstractSqlBuilder = SqlBuilderFactory.getSqlBuilder(sourceAdapter.getDataBaseType());
                abstractSqlBuilder.setTableOwner(jobMeta.getSourceTableOwner());
                String sourceSql = abstractSqlBuilder.getIndexSql(sourceTableMeta.getName());
                Statement sourceStatement = null;
                Statement targetStatement = null;
                ResultSet sourceResultSet = null;
                ResultSet targetResultSet = null;
                Connection targetConnection = null;
                // Both maps group index rows by index name, each holding that index's columns with
                // their positions read from Seq_in_index.
                Map<String, List<ColumnMeta>> sourceKeyMap = new HashMap<>(3);
                Map<String, List<ColumnMeta>> targetKeyMap = new HashMap<>(3);
                try {
                    sourceStatement = connection.createStatement();
                    // The target side uses a separate read-only connection, which is closed in
                    // finally together with its statement.
                    targetConnection = targetAdapter.getConnectionReadOnly();
                    targetStatement = targetConnection.createStatement();
                    // DELETE jobs first check the target's indexes: for each target index, the
                    // source primary-key columns must appear, in order, as a leading prefix of the
                    // index's columns.
                    if (jobMeta.getJobType().equals(JobType.DELETE)) {
                        AbstractSqlBuilder targetAbstractSqlBuilder = SqlBuilderFactory.getSqlBuilder(targetAdapter.getDataBaseType());
                        targetAbstractSqlBuilder.setTableOwner(jobMeta.getTargetTableOwner());
                        String targetSql = targetAbstractSqlBuilder.getIndexSql(targetTableMeta.getName());
                        List<ColumnMeta> sourcePrimaryColumns = sourceTableMeta.getSortedPrimaryColumnMetas();
                        targetResultSet = targetStatement.executeQuery(targetSql);
                        // Rows arrive one per indexed column, so columns of a composite index are
                        // collected under the same Key_name and sorted by position afterwards.
                        while (targetResultSet.next()) {
                            String keyName = targetResultSet.getString("Key_name");
                            ColumnMeta columnMeta = new ColumnMeta();
                            columnMeta.setName(targetResultSet.getString("Column_name"));
                            columnMeta.setColIdx(targetResultSet.getInt("Seq_in_index"));
                            if (targetKeyMap.containsKey(keyName)) {
                                targetKeyMap.get(keyName).add(columnMeta);
                            } else {
                                List<ColumnMeta> columnMetaList = new ArrayList<>(4);
                                columnMetaList.add(columnMeta);
                                targetKeyMap.put(keyName, columnMetaList);
                            }
                        }
                        for (Map.Entry<String, List<ColumnMeta>> entry : targetKeyMap.entrySet()) {
                            String keyName = entry.getKey();
                            List<ColumnMeta> columnMetaList = entry.getValue();
                            columnMetaList.sort(Comparator.comparingInt(ColumnMeta::getColIdx));
                            int index = 0;
                            boolean useSourcePK = true;
                            for (ColumnMeta sourceCol: sourcePrimaryColumns) {
                                // Stops at the first source key column that is missing from the
                                // index or does not match the index column at the same position,
                                // ignoring case.
                                if (columnMetaList.size() <= index || !sourceCol.getName().equalsIgnoreCase(columnMetaList.get(index).getName())) {
                                    useSourcePK = false;
                                    break;
                                }
                                index += 1;
                            }
                            // index equals the source key size only if every source key column
                            // matched, so this returns true when the source key is a prefix of the
                            // target's PRIMARY index; e.g. source PK (id) against target PRIMARY
                            // (id, tenant) gives index 1 == 1, so the target meta becomes primary.
                            if (keyName.equalsIgnoreCase("PRIMARY") && sourcePrimaryColumns.size() == index ) {
                                return true;
                            }
                            // A non-primary target index that starts with the source key keeps the
                            // source meta as primary; because HashMap iteration order is
                            // unspecified, whichever matching index is visited first decides.
                            if (useSourcePK) {
                                log.info("TargetTable Index contains sourcePrimaryColumns, use SourceTable PK to query.");
                                return false;
                            }
                        }
                    }
                    // Reached for every job type that did not return above; this pass skips the
                    // source's PRIMARY index and tests each secondary index against the target
                    // primary key.
                    sourceResultSet = sourceStatement.executeQuery(sourceSql);
                    while (sourceResultSet.next()) {
                        String keyName = sourceResultSet.getString("Key_name");
                        if (keyName.equalsIgnoreCase("PRIMARY")) {
                            continue;
                        }
                        ColumnMeta columnMeta = new ColumnMeta();
                        columnMeta.setName(sourceResultSet.getString("Column_name"));
                        columnMeta.setColIdx(sourceResultSet.getInt("Seq_in_index"));
                        if (sourceKeyMap.containsKey(keyName)) {
                            sourceKeyMap.get(keyName).add(columnMeta);
                        } else {
                            List<ColumnMeta> columnMetaList = new ArrayList<>(4);
                            columnMetaList.add(columnMeta);
                            sourceKeyMap.put(keyName, columnMetaList);
                        }
                    }
                    if (!sourceKeyMap.isEmpty()) {
                        List<ColumnMeta> targetPrimaryKeyColumns = targetTableMeta.getSortedPrimaryColumnMetas();
                        for (List<ColumnMeta> columnMetaList : sourceKeyMap.values()) {
                            columnMetaList.sort(Comparator.comparingInt(ColumnMeta::getColIdx));
                            int i;
                            // Target key positions inside the index length must match the index
                            // column by name; positions past its end must be the source PK column
                            // at offset i minus the index size. E.g. source index (a), source PK
                            // (b), target PK (a, b): i=0 matches a, i=1 finds b at source PK index
                            // 0 == 1-1, so i reaches 2 and the result is true.
                            for (i = 0; i < targetPrimaryKeyColumns.size(); i ++) {
                                if (i >= columnMetaList.size()) {
                                    if (sourceTableMeta.getPkColIdx(targetPrimaryKeyColumns.get(i).getName()) == i - columnMetaList.size()) {
                                        continue;
                                    }
                                    break;
                                }
                                if (!targetPrimaryKeyColumns.get(i).getName().equalsIgnoreCase(columnMetaList.get(i).getName())) {
                                    break;
                                }
                            }
                            // The loop only runs to completion when every target key column was
                            // matched, and the first such index is enough.
                            if (i == targetPrimaryKeyColumns.size()) {
                                ret = true;
                                break;
                            }
                        }
                    }
                } finally {
                    DbUtils.closeQuietly(sourceResultSet);
                    DbUtils.closeQuietly(targetResultSet);
                    DbUtils.closeQuietly(sourceStatement);
                    DbUtils.closeQuietly(targetStatement);
                    DbUtils.closeQuietly(targetConnection);
                }
                return ret;
            }
        });
        return ret;
    }

    /**
     * MySQL and OceanBase variants share the quoted-literal form; Oracle needs the column's type
     * to format its literals; any other source type fails with NOT_SUPPORT.
     */
    private void genDateConditionExpr(JobMeta jobMeta) throws DefinedException {
        String expr;
        switch (jobMeta.getSourceAdapter().getDataBaseType()) {
            case OCEANBASEV10:
            case MYSQL:
            case OCEANBASE_ORACLE_MODE:
            case OCEANBASE_REMOTE_PROXY:
                expr = genObDateConditionExpr(jobMeta);
                break;
            case ORACLE:
                expr = getOracleDateConditionExpr(jobMeta);
                break;
            default:
                throw new DefinedException(ErrorType.NOT_SUPPORT,
                        "not support this datasource type: " + jobMeta.getSourceAdapter().getDataBaseType().name());
        }
        jobMeta.setDateConditionExpr(expr);

    }

    /**
     * Produces a half-open range, column >= 'start' AND column < 'end', with both bounds formatted
     * by SqlUtils using the configured format and inserted directly into single quotes; it returns
     * null when the column or the format is unset.
     */
    private String genObDateConditionExpr(JobMeta jobMeta) throws DefinedException {
        String expr = null;
        LogicTableConfig logicTableConfig = jobMeta.getLogicTableConfig();
        if (logicTableConfig.getMigrateDateFormat() != null && logicTableConfig.getMigrateDateColumn() != null) {
            expr = String.format("%s >= '%s' AND %s < '%s'", logicTableConfig.getMigrateDateColumn(),
                    SqlUtils.formatDateString(jobMeta.getDateStart(), logicTableConfig.getMigrateDateFormat()),
                    logicTableConfig.getMigrateDateColumn(), SqlUtils.formatDateString(jobMeta.getDateEnd(),
                            logicTableConfig.getMigrateDateFormat()));
        }
        return expr;
    }

    /**
     * The Oracle form also needs the column's DataType: the column is looked up as configured,
     * then in upper case, and a missing column, or one whose type is UNKNOWN, throws
     * UNEXPECTED_ERROR. The column name is written in upper case, and the literals come from
     * formatOracleDateString without extra quotes.
     */
    private String getOracleDateConditionExpr(JobMeta jobMeta) {
        String expr = null;
        LogicTableConfig logicTableConfig = jobMeta.getLogicTableConfig();
        if (logicTableConfig.getMigrateDateFormat() != null && logicTableConfig.getMigrateDateColumn() != null) {
            //首先从表结构中查询日期字段的类型
            DataType dataType = DataType.UNKNOWN;
            if (jobMeta.getSourceTableMeta().getColumnMeta(logicTableConfig.getMigrateDateColumn()) != null) {
                dataType = jobMeta.getSourceTableMeta().getColumnMeta(logicTableConfig.getMigrateDateColumn()).getType();
            } else if (jobMeta.getSourceTableMeta().getColumnMeta(logicTableConfig.getMigrateDateColumn().toUpperCase()) != null) {
                dataType = jobMeta.getSourceTableMeta().getColumnMeta(logicTableConfig.getMigrateDateColumn().toUpperCase()).getType();
            }
            if (dataType.equals(DataType.UNKNOWN)) {
                throw new DefinedException(ErrorType.UNEXPECTED_ERROR,
                        String.format("not find date column: [%s]", logicTableConfig.getMigrateDateColumn()));
            }
            expr = String.format("%s >= %s AND %s < %s", logicTableConfig.getMigrateDateColumn().toUpperCase(),
                    SqlUtils.formatOracleDateString(jobMeta.getDateStart(),
                            logicTableConfig.getMigrateDateFormat(), dataType), logicTableConfig.getMigrateDateColumn().toUpperCase(),
                    SqlUtils.formatOracleDateString(jobMeta.getDateEnd(),
                            logicTableConfig.getMigrateDateFormat(), dataType));
        }
        return expr;
    }


    /**
     * A date condition needs a logic table config with both a date column and a format, and it is
     * skipped when that column is the first primary-key column of the primary table.
     */
    private boolean needDateCondition(JobMeta jobMeta) {
        if (jobMeta.getLogicTableConfig() != null && jobMeta.getLogicTableConfig().getMigrateDateColumn() != null &&
                jobMeta.getLogicTableConfig().getMigrateDateFormat() != null) {
            return !isDateColumnPkColumnPrefix(jobMeta);
        }
        return false;
    }

    /**
     * Both metas are fetched with the same tableId through their own adapters; a SQLException from
     * either lookup is wrapped together with the job id.
     */
    public void initTableMeta(JobMeta jobMeta, String srcTable, String targetTable, Long tableId) throws
            TableMetaInitException {
        try {
            jobMeta.setSourceTableMeta(TableMetaManager.getTableMeta(jobMeta.getSourceAdapter(), srcTable, tableId));
            jobMeta.setTargetTableMeta(TableMetaManager.getTableMeta(jobMeta.getTargetAdapter(), targetTable, tableId));
        } catch (SQLException e) {
            throw new TableMetaInitException(jobMeta.getJobId(), e);
        }
    }


    /**
     * getPkColIdx returning 0 means the date column is the leading primary-key column; this
     * requires the primary table meta and the logic table config to be set already.
     */
    public static boolean isDateColumnPkColumnPrefix(JobMeta jobMeta) {
        return jobMeta.getPrimaryTableMeta().getPkColIdx(jobMeta.getLogicTableConfig().getMigrateDateColumn()) == 0;
    }


    public void setJobStore(IJobStore jobStore) {
        this.jobStore = jobStore;
    }

    /**
     * Each call also starts a new monitor thread for the given pool.
     */
    public void setExecutorService(ExecutorService executorService) {
        this.executorService = executorService;
        initMonitor();
    }

    private void initMonitor() {
        this.monitor = new Thread(() -> {
            // The monitor reads the pool as a ThreadPoolExecutor to report its active thread count
            // and core pool size.
            ThreadPoolExecutor target = ((ThreadPoolExecutor) this.executorService);
            while (true) {
                log.info("Active:[{}],CorePoolSize:[{}]", target.getActiveCount(), target.getCorePoolSize());
                try {
                    Thread.sleep(30000);
                } catch (InterruptedException e) {
                    log.info("Dlm task thread pool monitor has been interrupted.");
                }
            }
        });
        this.monitor.setDaemon(true);
        this.monitor.setName("DLM-SubTaskThreadPool-Monitor");
        this.monitor.start();
        log.info("Init thread monitor succeed.");
    }

}
