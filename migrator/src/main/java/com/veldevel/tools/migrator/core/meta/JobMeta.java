/*
 * Holds the state of one data-copy job between a source and a target data source: its
 * configuration, both adapters, table metadata, statistics, error and stop flag. Most tuning
 * values are read through the shared LogicTableConfig, so it must be set before any of those
 * getters run. Persistence goes through the IJobStore service: limiter updates, statistics, task
 * metadata and the task generator are all written through it. Per-table lookups take a source-side
 * logical name and fall back to the primary table's metadata when the name is unknown. Equality
 * and hashing cover every field, so they follow the job's changing state.
 */
package com.veldevel.tools.migrator.core.meta;

import com.veldevel.tools.migrator.common.configure.DirtyRowAction;
import com.veldevel.tools.migrator.common.configure.JoinTableInfo;
import com.veldevel.tools.migrator.common.configure.LogicTableConfig;
import com.veldevel.tools.migrator.common.configure.SubTableInfo;
import com.veldevel.tools.migrator.common.dto.JobParameter;
import com.veldevel.tools.migrator.common.dto.TableSizeInfo;
import com.veldevel.tools.migrator.common.dto.TaskGenerator;
import com.veldevel.tools.migrator.common.enums.ErrorType;
import com.veldevel.tools.migrator.common.enums.JobStatus;
import com.veldevel.tools.migrator.common.enums.JobType;
import com.veldevel.tools.migrator.common.exception.JobCheckNotMatchException;
import com.veldevel.tools.migrator.common.exception.JobException;
import com.veldevel.tools.migrator.common.exception.JobSqlException;
import com.veldevel.tools.migrator.common.meta.TableMeta;
import com.veldevel.tools.migrator.core.IJobStore;
import com.veldevel.tools.migrator.core.data.AbstractData;
import com.veldevel.tools.migrator.core.handler.HandlerUtils;
import com.veldevel.tools.migrator.core.stat.JobStat;
import com.veldevel.tools.migrator.datasource.DataSourceAdapter;
import com.veldevel.tools.migrator.task.CheckMode;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as a top-level AbstractData: it records errors itself and returns null from getOwner
 * instead of pointing to a parent.
 */
public class JobMeta extends AbstractData {

    private static final Logger log = LoggerFactory.getLogger(JobMeta.class);

    /**
     * Stays "-1" until setJobId is called; that value then appears in every exception and log line
     * built from jobId.
     */
    private String jobId = "-1";
    private JobType jobType;
    private JobStatus jobStatus;
    /**
     * Null until setLogicTableConfig; each config-backed getter below dereferences it and throws
     * NullPointerException before it is set.
     */
    private LogicTableConfig logicTableConfig = null;
    // 数据迁移相关成员变量
    // 数据影响统计
    private JobStat jobStat = new JobStat();
    // 数据时间开始点
    private String dateStart = null;
    // 数据时间结束点
    private String dateEnd = null;

    /**
     * Kept only for callers through its getter and setter; no logic in this class reads it.
     */
    private JobParameter jobParameter;
    // 是否停止标记
    private boolean toStop = false;
    /**
     * Holds the most recent error; each setError call replaces the previous one.
     */
    private JobException jobError = null;
    /**
     * Receives processed row and size counters in reportStatistic and is persisted through
     * storeTaskGenerator.
     */
    private TaskGenerator generator;

    // 数据源
    private DataSourceAdapter sourceAdapter = null;
    /**
     * Besides data access, both adapters supply the schema returned as the table owner and are
     * closed by closeDataAdapter.
     */
    private DataSourceAdapter targetAdapter = null;
    /**
     * Must be non-null for the name-based metadata lookups, which compare against its name first.
     */
    private TableMeta sourceTableMeta = null;
    private TableMeta targetTableMeta = null;
    /**
     * Used only by isDateColumnPkColumnPrefix to locate the date column in the primary key.
     */
    private TableMeta primaryTableMeta = null;
    private ClusterMeta sourceCluster = null;
    private ClusterMeta targetCluster = null;
    private TenantMeta sourceTenant = null;
    private TenantMeta targetTenant = null;
    /**
     * Keyed by the source-side logical table name, as getTargetTableMeta shows, not by the target
     * table's name.
     */
    private Map<String, TableMeta> targetTableMetaMap = null;
    private Map<String, TableMeta> sourceTableMetaMap = null;
    private String dateConditionExpr = null;
    /**
     * Boxed Boolean that starts as false; the setter can still store null.
     */
    private Boolean needPrintSqlTrace = false;

    /**
     * Store for all persistence in this class; it must be set before any report, store or load
     * method runs.
     */
    private IJobStore jobService;

    private ExecutorService executorService;

    /**
     * Wraps the checked SQLException in a JobSqlException that carries jobId, so callers handle a
     * single job-level exception type.
     */
    public void updateLimitAndStatus() throws JobSqlException {
        try {
            jobService.updateLimiter(this);
        } catch (SQLException e) {
            throw new JobSqlException(jobId, e);
        }
    }

    /**
     * Stores the job statistics first, and a JobSqlException from that step skips everything after
     * it. It then copies jobStat's data size and row count into the generator and persists it; an
     * SQLException there is only logged, so a failed generator save does not fail the report. Both
     * jobService and generator must be set.
     */
    public void reportStatistic() throws JobSqlException {
        jobService.storeJobStatistic(this);
        log.info(String.format("report statistic, jobMeta = %s", toString()));
        try {
            generator.setProcessedDataSize(jobStat.getDataSize());
            generator.setProcessedRowCount(jobStat.getRowCount());
            storeTaskGenerator();
        } catch (SQLException e) {
            log.warn("report generator statistic failed.", e);
        }
    }

    /**
     * Any SQLException is logged and turned into an empty TableSizeInfo, so
     * reportSourceTableSizeInfo still stores a value when the size query fails.
     */
    public TableSizeInfo getSourceTableSizeInfo() {
        try {
            return sourceAdapter.getSourceTableSizeInfo(sourceTableMeta.getName());
        } catch (SQLException e) {
            log.warn(String.format("Get Table RowCount Failed, jobId:%s", this.jobId), e);

            return new TableSizeInfo();
        }
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public JobType getJobType() {
        return jobType;
    }

    public JobStatus getJobStatus() {
        return jobStatus;
    }

    @Override
    public void setError(ErrorType type, final String errorMessage) {
        // Five check-mismatch types (record count, missing target row, table count, column count,
        // column mismatch) become JobCheckNotMatchException; every other type becomes a plain
        // JobException. Both carry jobId and replace any earlier error.
        switch (type) {
            case CHECK_RECORD_COUNT_NOT_MATCH:
            case CHECK_ROW_NOT_EXISTS_IN_TARGET:
            case CHECK_TABLE_COUNT_NOT_MATCH:
            case CHECK_COLUMN_COUNT_NOT_MATCH:
            case CHECK_COLUMN_NOT_MATCH:
                this.jobError = new JobCheckNotMatchException(jobId, errorMessage);
                break;
            default:
                this.jobError = new JobException(jobId, errorMessage);
                break;
        }
    }

    @Override
    public void setError(JobException exception) {
        // Stores the given exception as-is, with no mapping by type, and overwrites any earlier
        // error.
        jobError = exception;
    }

    @Override
    public AbstractData getOwner() {
        // Returns null rather than a parent, since the job is the top of the AbstractData chain.
        return null;
    }

    /**
     * Like the other config getters below, this reads logicTableConfig on every call, so a
     * replaced config takes effect at once.
     */
    public int getDeleteBatchSize() {
        return logicTableConfig.getDeleteBatchSize();
    }

    public CheckMode getCheckMode() {
        return logicTableConfig.getCheckMode();
    }

    public int getCheckMultigetBatchSize() {
        return logicTableConfig.getMultigetBatchSize();
    }

    public boolean isEnableImpreciseSavePoint() {
        return logicTableConfig.isEnableImpreciseSavePoint();
    }

    public int getSubTaskBatchSize() {
        return logicTableConfig.getSubTaskBatchSize();
    }

    /**
     * Throws NullPointerException when the table config inside logicTableConfig is null.
     */
    public List<SubTableInfo> getSubTables() {
        return logicTableConfig.getTableConfig().getSubTables();
    }

    public List<JoinTableInfo> getJoinTables() {
        return logicTableConfig.getTableConfig().getJoinTables();
    }

    public int getReaderTaskCount() {
        return logicTableConfig.getReaderTaskCount();
    }

    public int getWriterTaskCount() {
        return logicTableConfig.getWriterTaskCount();
    }

    public String getMigrateRule() {
        return logicTableConfig.getMigrateRule();
    }

    /**
     * Picks the batch size by table shape. With no sub tables and no join tables it returns the
     * reader batch size. If either list has an entry it returns the multiget batch size instead;
     * for example, one join table and zero sub tables gives the multiget value. Both lists must be
     * non-null.
     */
    public int getReaderBatchSize() {
        if (logicTableConfig.getTableConfig().getSubTables().size() <= 0
            && logicTableConfig.getTableConfig().getJoinTables().size() <= 0) {
            return logicTableConfig.getReaderBatchSize();
        } else {
            return logicTableConfig.getMultigetBatchSize();
        }
    }

    public int getWriterBatchSize() {
        return logicTableConfig.getWriterBatchSize();
    }

    /**
     * Passes any SQLException on to the caller; unlike getSourceTableSizeInfo, it has no fallback.
     */
    public List<String> getPartitionName() throws SQLException {
        return sourceAdapter.getPartitionNames(sourceTableMeta.getName());
    }

    public DirtyRowAction getDirtyRowAction() {
        return logicTableConfig.getDirtyRowAction();
    }

    public Long getMaxAllowedDirtyRowCount() {
        return logicTableConfig.getMaxAllowedDirtyRowCount();
    }

    public List<String> getAllowedDirtyColumns() {
        return logicTableConfig.getAllowedDirtyColumns();
    }

    /**
     * The owner is the schema reported by the source adapter, not a value from the table metadata.
     */
    public String getSourceTableOwner() {
        return sourceAdapter.getSchema();
    }

    public String getTargetTableOwner() {
        return targetAdapter.getSchema();
    }

    /**
     * date_column是pk中的前缀
     */
    public boolean isDateColumnPkColumnPrefix() {
        // True only when the configured migrate date column sits at index 0 of the primary table's
        // key. For example, a key of (gmt_create, id) with date column gmt_create gives 0 and
        // returns true, while (id, gmt_create) gives 1 and returns false.
        return 0 == primaryTableMeta.getPkColIdx(logicTableConfig.getMigrateDateColumn());
    }

    @Override
    public String toString() {
        // Prints only the job id, type and statistics, which keeps the reportStatistic log line
        // short.
        return new ToStringBuilder(this, ToStringStyle.SIMPLE_STYLE).append("jobId", getJobId())
            .append("jobStatus", getJobType()).append("jobStat", jobStat).toString();
    }

    /**
     * Returns false without querying when sourceTableMeta is null. Otherwise it runs the adapter
     * query through HandlerUtils.runWithSimpleRetry and casts the result to Boolean. An
     * SQLException that still escapes goes to the caller.
     */
    public Boolean sourceIsPartitionTable() throws SQLException {
        Boolean isPartitionTable = false;
        if (null != sourceTableMeta) {
            isPartitionTable = (Boolean) HandlerUtils.runWithSimpleRetry(() -> {
                return sourceAdapter.isPartitionTable(sourceTableMeta.getName());
            });
        }
        return isPartitionTable;
    }

    /**
     * 获取从指定表名称的表元数据
     * 
     * @param srcTableName 逻辑名称
     * @return 表元数据
     */

    public TableMeta getSourceTableMeta(final String srcTableName) {
        // Resolution order: the primary source table's own name, then the sub and join table map,
        // then a fallback to the primary metadata. For example, with primary "orders" and map key
        // "order_items", "order_items" returns the mapped entry, while an unknown "x" returns the
        // "orders" metadata rather than null.
        TableMeta resultTableMeta;
        if (sourceTableMeta.getName().equals(srcTableName)) {
            // The out put table is primary table
            resultTableMeta = sourceTableMeta;
        } else if (null != sourceTableMetaMap && sourceTableMetaMap.containsKey(srcTableName)) {
            // The out put table is sub table or join table
            resultTableMeta = sourceTableMetaMap.get(srcTableName);
        } else {
            // The fallback means a mistyped name quietly resolves to the primary table instead of
            // failing.
            resultTableMeta = sourceTableMeta;
        }
        return resultTableMeta;
    }

    /**
     * 获取从指定表名称的表元数据
     *
     * @param srcTableName 逻辑名称
     * @return 表元数据
     */

    public TableMeta getTargetTableMeta(final String srcTableName) {
        // Takes a source-side name, matches it against sourceTableMeta's name and returns the
        // target counterpart. For primary "orders" it returns targetTableMeta; for a key in
        // targetTableMetaMap it returns that entry. Any other name also falls back to
        // targetTableMeta.
        TableMeta resultTableMeta;
        if (sourceTableMeta.getName().equals(srcTableName)) {
            // The out put table is primary table
            resultTableMeta = targetTableMeta;
        } else if (null != targetTableMetaMap && targetTableMetaMap.containsKey(srcTableName)) {
            // The out put table is sub table or join table
            resultTableMeta = targetTableMetaMap.get(srcTableName);
        } else {
            resultTableMeta = targetTableMeta;
        }
        return resultTableMeta;
    }

    /**
     * Looks the index up by jobId alone, so setJobId must run before this is called.
     */
    public Long queryAbnormalTaskIndex() throws JobSqlException {
        return jobService.getAbnormalTaskIndex(jobId);
    }

    /**
     * Closes the source adapter and then the target adapter; both must be non-null.
     */
    public void closeDataAdapter() {
        sourceAdapter.closeDataSource();
        targetAdapter.closeDataSource();
    }

    public void reportSourceTableSizeInfo() {
        // Pairs the size info, which may be the empty fallback, with the table id from the
        // no-argument source metadata getter. sourceTableMeta must therefore be set.
        jobService.updateTableSizeInfo(getSourceTableSizeInfo(), getSourceTableMeta().getTableId());
    }

    public void storeTaskMeta(TaskMeta task) throws SQLException {
        jobService.storeTaskMeta(task);
    }

    public List<TaskMeta> loadTask() throws SQLException {
        // Passes the whole job to the store, which decides which of its fields select the tasks.
        return jobService.getTaskMeta(this);
    }

    /**
     * Synchronized on this JobMeta, so concurrent calls through one job do not overlap while
     * storing the shared generator.
     */
    public synchronized void storeTaskGenerator() throws SQLException {
        jobService.storeTaskGenerator(generator);
    }

    public LogicTableConfig getLogicTableConfig() {
        return logicTableConfig;
    }

    public JobStat getJobStat() {
        return jobStat;
    }

    public String getDateStart() {
        return dateStart;
    }

    public String getDateEnd() {
        return dateEnd;
    }

    public JobParameter getJobParameter() {
        return jobParameter;
    }

    public boolean isToStop() {
        return toStop;
    }

    public JobException getJobError() {
        return jobError;
    }

    public TaskGenerator getGenerator() {
        return generator;
    }

    public DataSourceAdapter getSourceAdapter() {
        return sourceAdapter;
    }

    public DataSourceAdapter getTargetAdapter() {
        return targetAdapter;
    }

    public TableMeta getSourceTableMeta() {
        return sourceTableMeta;
    }

    public TableMeta getTargetTableMeta() {
        return targetTableMeta;
    }

    public TableMeta getPrimaryTableMeta() {
        return primaryTableMeta;
    }

    public ClusterMeta getSourceCluster() {
        return sourceCluster;
    }

    public ClusterMeta getTargetCluster() {
        return targetCluster;
    }

    public TenantMeta getSourceTenant() {
        return sourceTenant;
    }

    public TenantMeta getTargetTenant() {
        return targetTenant;
    }

    public Map<String, TableMeta> getTargetTableMetaMap() {
        return targetTableMetaMap;
    }

    public Map<String, TableMeta> getSourceTableMetaMap() {
        return sourceTableMetaMap;
    }

    public String getDateConditionExpr() {
        return dateConditionExpr;
    }

    public Boolean getNeedPrintSqlTrace() {
        return needPrintSqlTrace;
    }

    public IJobStore getJobService() {
        return jobService;
    }

    public ExecutorService getExecutorService() {
        return executorService;
    }

    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    public void setJobStatus(JobStatus jobStatus) {
        this.jobStatus = jobStatus;
    }

    public void setLogicTableConfig(LogicTableConfig logicTableConfig) {
        this.logicTableConfig = logicTableConfig;
    }

    public void setJobStat(JobStat jobStat) {
        this.jobStat = jobStat;
    }

    public void setDateStart(String dateStart) {
        this.dateStart = dateStart;
    }

    public void setDateEnd(String dateEnd) {
        this.dateEnd = dateEnd;
    }

    public void setJobParameter(JobParameter jobParameter) {
        this.jobParameter = jobParameter;
    }

    /**
     * The stop flag is a plain field with no locking; this setter and isToStop only write and read
     * it.
     */
    public void setToStop(boolean toStop) {
        this.toStop = toStop;
    }

    public void setJobError(JobException jobError) {
        this.jobError = jobError;
    }

    public void setGenerator(TaskGenerator generator) {
        this.generator = generator;
    }

    public void setSourceAdapter(DataSourceAdapter sourceAdapter) {
        this.sourceAdapter = sourceAdapter;
    }

    public void setTargetAdapter(DataSourceAdapter targetAdapter) {
        this.targetAdapter = targetAdapter;
    }

    public void setSourceTableMeta(TableMeta sourceTableMeta) {
        this.sourceTableMeta = sourceTableMeta;
    }

    public void setTargetTableMeta(TableMeta targetTableMeta) {
        this.targetTableMeta = targetTableMeta;
    }

    public void setPrimaryTableMeta(TableMeta primaryTableMeta) {
        this.primaryTableMeta = primaryTableMeta;
    }

    public void setSourceCluster(ClusterMeta sourceCluster) {
        this.sourceCluster = sourceCluster;
    }

    public void setTargetCluster(ClusterMeta targetCluster) {
        this.targetCluster = targetCluster;
    }

    public void setSourceTenant(TenantMeta sourceTenant) {
        this.sourceTenant = sourceTenant;
    }

    public void setTargetTenant(TenantMeta targetTenant) {
        this.targetTenant = targetTenant;
    }

    public void setTargetTableMetaMap(Map<String, TableMeta> targetTableMetaMap) {
        this.targetTableMetaMap = targetTableMetaMap;
    }

    public void setSourceTableMetaMap(Map<String, TableMeta> sourceTableMetaMap) {
        this.sourceTableMetaMap = sourceTableMetaMap;
    }

    public void setDateConditionExpr(String dateConditionExpr) {
        this.dateConditionExpr = dateConditionExpr;
    }

    public void setNeedPrintSqlTrace(Boolean needPrintSqlTrace) {
        this.needPrintSqlTrace = needPrintSqlTrace;
    }

    public void setJobService(IJobStore jobService) {
        this.jobService = jobService;
    }

    public void setExecutorService(ExecutorService executorService) {
        this.executorService = executorService;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof JobMeta)) {
            return false;
        }
        JobMeta other = (JobMeta) o;
        // canEqual lets a subclass that overrides it refuse equality with a plain JobMeta, so the
        // relation stays symmetric.
        if (!other.canEqual(this)) {
            return false;
        }
        // Fields held by AbstractData are compared first through super.equals.
        if (!super.equals(o)) {
            return false;
        }
        Object this$jobId = this.getJobId();
        Object other$jobId = other.getJobId();
        if (this$jobId == null ? other$jobId != null : !this$jobId.equals(other$jobId)) {
            return false;
        }
        Object this$jobType = this.getJobType();
        Object other$jobType = other.getJobType();
        if (this$jobType == null ? other$jobType != null : !this$jobType.equals(other$jobType)) {
            return false;
        }
        Object this$jobStatus = this.getJobStatus();
        Object other$jobStatus = other.getJobStatus();
        if (this$jobStatus == null ? other$jobStatus != null : !this$jobStatus.equals(other$jobStatus)) {
            return false;
        }
        Object this$logicTableConfig = this.getLogicTableConfig();
        Object other$logicTableConfig = other.getLogicTableConfig();
        if (this$logicTableConfig == null ? other$logicTableConfig != null : !this$logicTableConfig.equals(other$logicTableConfig)) {
            return false;
        }
        Object this$jobStat = this.getJobStat();
        Object other$jobStat = other.getJobStat();
        if (this$jobStat == null ? other$jobStat != null : !this$jobStat.equals(other$jobStat)) {
            return false;
        }
        Object this$dateStart = this.getDateStart();
        Object other$dateStart = other.getDateStart();
        if (this$dateStart == null ? other$dateStart != null : !this$dateStart.equals(other$dateStart)) {
            return false;
        }
        Object this$dateEnd = this.getDateEnd();
        Object other$dateEnd = other.getDateEnd();
        if (this$dateEnd == null ? other$dateEnd != null : !this$dateEnd.equals(other$dateEnd)) {
            return false;
        }
        Object this$jobParameter = this.getJobParameter();
        Object other$jobParameter = other.getJobParameter();
        if (this$jobParameter == null ? other$jobParameter != null : !this$jobParameter.equals(other$jobParameter)) {
            return false;
        }
        // The primitive stop flag is compared directly; every other field goes through a null-safe
        // equals.
        if (this.isToStop() != other.isToStop()) {
            return false;
        }
        Object this$jobError = this.getJobError();
        Object other$jobError = other.getJobError();
        if (this$jobError == null ? other$jobError != null : !this$jobError.equals(other$jobError)) {
            return false;
        }
        Object this$generator = this.getGenerator();
        Object other$generator = other.getGenerator();
        if (this$generator == null ? other$generator != null : !this$generator.equals(other$generator)) {
            return false;
        }
        Object this$sourceAdapter = this.getSourceAdapter();
        Object other$sourceAdapter = other.getSourceAdapter();
        if (this$sourceAdapter == null ? other$sourceAdapter != null : !this$sourceAdapter.equals(other$sourceAdapter)) {
            return false;
        }
        Object this$targetAdapter = this.getTargetAdapter();
        Object other$targetAdapter = other.getTargetAdapter();
        if (this$targetAdapter == null ? other$targetAdapter != null : !this$targetAdapter.equals(other$targetAdapter)) {
            return false;
        }
        Object this$sourceTableMeta = this.getSourceTableMeta();
        Object other$sourceTableMeta = other.getSourceTableMeta();
        if (this$sourceTableMeta == null ? other$sourceTableMeta != null : !this$sourceTableMeta.equals(other$sourceTableMeta)) {
            return false;
        }
        Object this$targetTableMeta = this.getTargetTableMeta();
        Object other$targetTableMeta = other.getTargetTableMeta();
        if (this$targetTableMeta == null ? other$targetTableMeta != null : !this$targetTableMeta.equals(other$targetTableMeta)) {
            return false;
        }
        Object this$primaryTableMeta = this.getPrimaryTableMeta();
        Object other$primaryTableMeta = other.getPrimaryTableMeta();
        if (this$primaryTableMeta == null ? other$primaryTableMeta != null : !this$primaryTableMeta.equals(other$primaryTableMeta)) {
            return false;
        }
        Object this$sourceCluster = this.getSourceCluster();
        Object other$sourceCluster = other.getSourceCluster();
        if (this$sourceCluster == null ? other$sourceCluster != null : !this$sourceCluster.equals(other$sourceCluster)) {
            return false;
        }
        Object this$targetCluster = this.getTargetCluster();
        Object other$targetCluster = other.getTargetCluster();
        if (this$targetCluster == null ? other$targetCluster != null : !this$targetCluster.equals(other$targetCluster)) {
            return false;
        }
        Object this$sourceTenant = this.getSourceTenant();
        Object other$sourceTenant = other.getSourceTenant();
        if (this$sourceTenant == null ? other$sourceTenant != null : !this$sourceTenant.equals(other$sourceTenant)) {
            return false;
        }
        Object this$targetTenant = this.getTargetTenant();
        Object other$targetTenant = other.getTargetTenant();
        if (this$targetTenant == null ? other$targetTenant != null : !this$targetTenant.equals(other$targetTenant)) {
            return false;
        }
        Object this$targetTableMetaMap = this.getTargetTableMetaMap();
        Object other$targetTableMetaMap = other.getTargetTableMetaMap();
        if (this$targetTableMetaMap == null ? other$targetTableMetaMap != null : !this$targetTableMetaMap.equals(other$targetTableMetaMap)) {
            return false;
        }
        Object this$sourceTableMetaMap = this.getSourceTableMetaMap();
        Object other$sourceTableMetaMap = other.getSourceTableMetaMap();
        if (this$sourceTableMetaMap == null ? other$sourceTableMetaMap != null : !this$sourceTableMetaMap.equals(other$sourceTableMetaMap)) {
            return false;
        }
        Object this$dateConditionExpr = this.getDateConditionExpr();
        Object other$dateConditionExpr = other.getDateConditionExpr();
        if (this$dateConditionExpr == null ? other$dateConditionExpr != null : !this$dateConditionExpr.equals(other$dateConditionExpr)) {
            return false;
        }
        Object this$needPrintSqlTrace = this.getNeedPrintSqlTrace();
        Object other$needPrintSqlTrace = other.getNeedPrintSqlTrace();
        if (this$needPrintSqlTrace == null ? other$needPrintSqlTrace != null : !this$needPrintSqlTrace.equals(other$needPrintSqlTrace)) {
            return false;
        }
        Object this$jobService = this.getJobService();
        Object other$jobService = other.getJobService();
        if (this$jobService == null ? other$jobService != null : !this$jobService.equals(other$jobService)) {
            return false;
        }
        Object this$executorService = this.getExecutorService();
        Object other$executorService = other.getExecutorService();
        if (this$executorService == null ? other$executorService != null : !this$executorService.equals(other$executorService)) {
            return false;
        }
        return true;
    }

    /**
     * Subclasses that add fields can override this to accept only their own type.
     */
    protected boolean canEqual(Object other) {
        return other instanceof JobMeta;
    }

    @Override
    public int hashCode() {
        // Uses the multiplier 59 and starts from super.hashCode(), so the AbstractData state is
        // part of the hash.
        final int PRIME = 59;
        int result = super.hashCode();
        Object $jobId = this.getJobId();
        // Each field folds in as result * 59 + hash, and a null field adds the constant 43. For
        // example, a super hash of 1 and a null jobId give 1 * 59 + 43 = 102.
        result = result * PRIME + ($jobId == null ? 43 : $jobId.hashCode());
        Object $jobType = this.getJobType();
        result = result * PRIME + ($jobType == null ? 43 : $jobType.hashCode());
        Object $jobStatus = this.getJobStatus();
        result = result * PRIME + ($jobStatus == null ? 43 : $jobStatus.hashCode());
        Object $logicTableConfig = this.getLogicTableConfig();
        result = result * PRIME + ($logicTableConfig == null ? 43 : $logicTableConfig.hashCode());
        Object $jobStat = this.getJobStat();
        result = result * PRIME + ($jobStat == null ? 43 : $jobStat.hashCode());
        Object $dateStart = this.getDateStart();
        result = result * PRIME + ($dateStart == null ? 43 : $dateStart.hashCode());
        Object $dateEnd = this.getDateEnd();
        result = result * PRIME + ($dateEnd == null ? 43 : $dateEnd.hashCode());
        Object $jobParameter = this.getJobParameter();
        result = result * PRIME + ($jobParameter == null ? 43 : $jobParameter.hashCode());
        // The stop flag adds 79 when true and 97 when false, so calling setToStop changes the
        // hash.
        result = result * PRIME + (this.isToStop() ? 79 : 97);
        Object $jobError = this.getJobError();
        result = result * PRIME + ($jobError == null ? 43 : $jobError.hashCode());
        Object $generator = this.getGenerator();
        result = result * PRIME + ($generator == null ? 43 : $generator.hashCode());
        Object $sourceAdapter = this.getSourceAdapter();
        result = result * PRIME + ($sourceAdapter == null ? 43 : $sourceAdapter.hashCode());
        Object $targetAdapter = this.getTargetAdapter();
        result = result * PRIME + ($targetAdapter == null ? 43 : $targetAdapter.hashCode());
        Object $sourceTableMeta = this.getSourceTableMeta();
        result = result * PRIME + ($sourceTableMeta == null ? 43 : $sourceTableMeta.hashCode());
        Object $targetTableMeta = this.getTargetTableMeta();
        result = result * PRIME + ($targetTableMeta == null ? 43 : $targetTableMeta.hashCode());
        Object $primaryTableMeta = this.getPrimaryTableMeta();
        result = result * PRIME + ($primaryTableMeta == null ? 43 : $primaryTableMeta.hashCode());
        Object $sourceCluster = this.getSourceCluster();
        result = result * PRIME + ($sourceCluster == null ? 43 : $sourceCluster.hashCode());
        Object $targetCluster = this.getTargetCluster();
        result = result * PRIME + ($targetCluster == null ? 43 : $targetCluster.hashCode());
        Object $sourceTenant = this.getSourceTenant();
        result = result * PRIME + ($sourceTenant == null ? 43 : $sourceTenant.hashCode());
        Object $targetTenant = this.getTargetTenant();
        result = result * PRIME + ($targetTenant == null ? 43 : $targetTenant.hashCode());
        Object $targetTableMetaMap = this.getTargetTableMetaMap();
        result = result * PRIME + ($targetTableMetaMap == null ? 43 : $targetTableMetaMap.hashCode());
        Object $sourceTableMetaMap = this.getSourceTableMetaMap();
        result = result * PRIME + ($sourceTableMetaMap == null ? 43 : $sourceTableMetaMap.hashCode());
        Object $dateConditionExpr = this.getDateConditionExpr();
        result = result * PRIME + ($dateConditionExpr == null ? 43 : $dateConditionExpr.hashCode());
        Object $needPrintSqlTrace = this.getNeedPrintSqlTrace();
        result = result * PRIME + ($needPrintSqlTrace == null ? 43 : $needPrintSqlTrace.hashCode());
        Object $jobService = this.getJobService();
        result = result * PRIME + ($jobService == null ? 43 : $jobService.hashCode());
        Object $executorService = this.getExecutorService();
        result = result * PRIME + ($executorService == null ? 43 : $executorService.hashCode());
        // The result changes whenever any covered field changes, such as jobStatus, jobError or
        // toStop. A JobMeta stored in a hash-based collection and then mutated can no longer be
        // found by its new hash.
        return result;
    }
}
