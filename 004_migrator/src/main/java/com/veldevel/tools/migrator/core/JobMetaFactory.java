/*
 * Builds the runtime JobMeta for one migration job from a JobReq. It copies the stored job
 * settings and fills in default limiter configs. It then opens the source adapter and reads the
 * source table's metadata, and picks and initialises a writer for the target. Next it settles
 * which partitions to migrate and creates the thread pool. Steps run in order because later ones
 * read values set by earlier ones, such as the source adapter and the job parameter. Any exception
 * is logged and rethrown.
 */
package com.veldevel.tools.migrator.core;

import com.veldevel.tools.migrator.common.dto.HistoryJob;
import com.veldevel.tools.migrator.common.meta.TableMeta;
import com.veldevel.tools.migrator.core.meta.JobMeta;
import com.veldevel.tools.migrator.core.writer.CsvDataWriter;
import com.veldevel.tools.migrator.core.writer.IDataWriter;
import com.veldevel.tools.migrator.core.writer.MySQLDataWriter;
import com.veldevel.tools.migrator.core.writer.OracleDataWriter;
import com.veldevel.tools.migrator.core.writer.PostgresDataWriter;
import com.veldevel.tools.migrator.datasource.DataSourceAdapter;
import com.veldevel.tools.migrator.datasource.DataSourceFactory;
import com.veldevel.tools.migrator.limiter.LimiterConfig;
import com.veldevel.tools.migrator.partition.PartitionServiceFactory;
import com.veldevel.tools.migrator.table.TableAccessorFactory;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobMetaFactory {
    private static final Logger log = LoggerFactory.getLogger(JobMetaFactory.class);

    public static JobMeta create(JobReq jobReq) throws Exception {
        try {
            HistoryJob historyJob = jobReq.getHistoryJob();
            JobMeta jobMeta = new JobMeta();
            jobMeta.setJobId(historyJob.getId());
            jobMeta.setJobType(historyJob.getJobType());
            jobMeta.setNeedPrintSqlTrace(historyJob.getPrintSqlTrace());
            jobMeta.setJobParameter(historyJob.getJobParameter());
            // A missing source or target limiter config becomes a default LimiterConfig, so
            // JobMeta always holds non-null limiter configs.
            jobMeta.setSourceLimiterConfig(jobReq.getSourceLimitConfig() == null ? new LimiterConfig() :
                    jobReq.getSourceLimitConfig());
            jobMeta.setTargetLimiterConfig(jobReq.getTargetLimitConfig() == null ? new LimiterConfig() :
                    jobReq.getTargetLimitConfig());

            // 设置原始表、目的端表
            jobMeta.setSourceAdapter(DataSourceFactory.getDataSource(jobReq.getSourceDs()));
            // Uses the table accessor for the source database type, with the source schema and the
            // source table name from the stored job.
            TableMeta tableMeta = TableAccessorFactory.get(jobMeta.getSourceAdapter().getDataBaseType())
                    .getTableMeta(jobMeta.getSourceAdapter(), jobReq.getSourceDs().getSchema(),
                            jobReq.getHistoryJob().getSourceTable());
            jobMeta.setSourceTableMeta(tableMeta);

            IDataWriter dataWriter;
            // File-system targets skip the adapter and table metadata lookup, so targetAdapter and
            // targetTableMeta stay unset for CSV output.
            if (!jobReq.getTargetDs().getType().isFileSystem()) {
                DataSourceAdapter dataSource = DataSourceFactory.getDataSource(jobReq.getTargetDs());
                jobMeta.setTargetAdapter(dataSource);
                jobMeta.setTargetTableMeta(TableAccessorFactory.get(dataSource.getDataBaseType()).getTableMeta(dataSource,
                        jobReq.getTargetDs().getSchema(), jobReq.getHistoryJob().getTargetTable()));
                // ORACLE and OB_ORACLE share the Oracle writer, and MYSQL and OB_MYSQL share the
                // MySQL writer. Any other non-file type is rejected here, after its adapter was
                // already created.
                switch (jobReq.getTargetDs().getType()) {
                    case ORACLE:
                    case OB_ORACLE:
                        dataWriter = new OracleDataWriter(dataSource);
                        break;
                    case MYSQL:
                    case OB_MYSQL:
                        dataWriter = new MySQLDataWriter(dataSource);
                        break;
                    case POSTGRESQL:
                        dataWriter = new PostgresDataWriter(dataSource);
                        break;
                    default:
                        throw new IllegalArgumentException(String.format("Unsupported datasource,type=%s",
                                jobReq.getTargetDs().getType()));
                }
            } else {
                dataWriter = new CsvDataWriter(jobReq.getTargetDs());
            }
            // The writer is initialised with the target table name before it is stored on the
            // JobMeta.
            dataWriter.init(jobReq.getHistoryJob().getTargetTable());
            jobMeta.setDataWriter(dataWriter);

            // 未指定要迁移的分区的话才拿受影响的分区
            if (jobMeta.getJobParameter().getMigratePartitions().isEmpty()) {
                List<String> affectedPartitions = new LinkedList<>();
                try {
                    affectedPartitions.addAll(PartitionServiceFactory
                            .get(jobMeta.getSourceAdapter().getDataBaseType()).getAffectedPartitions(
                                    jobMeta.getSourceAdapter(), jobMeta.getSourceTableMeta(),
                                    jobMeta.getJobParameter().getMigrateRule()));
                    jobMeta.getJobParameter().setMigratePartitions(affectedPartitions);
                } catch (Exception e) {
                    // 获取受影响的分区失败时按整表处理
                    log.warn("Failed to get affected partitions, error={}", e.getMessage());
                    // When the lookup fails, the list ends with a single empty string, which the
                    // comment above treats as the whole table.
                    affectedPartitions.add("");
                }
                jobMeta.getJobParameter().setMigratePartitions(affectedPartitions);
            }
            // Covers a lookup that succeeded but returned no partitions. The replacement is an
            // immutable one-element list, so code that later adds to it would throw.
            if (jobMeta.getJobParameter().getMigratePartitions().isEmpty()) {
                // 没有指定任务迁移分区且未获取到受影响的分区时，按整表处理
                jobMeta.getJobParameter().setMigratePartitions(Collections.singletonList(""));
            }
            log.info("The list of partitions to be processed by the task is as follows:{}",
                    jobMeta.getJobParameter().getMigratePartitions());

            // One extra thread, plus three per reader task and one per writer task. For example, 2
            // readers and 3 writers give 1 + 6 + 3 = 10 threads.
            int threadCount = 1 + (jobMeta.getJobParameter().getReaderTaskCount() * 3) +
                    jobMeta.getJobParameter().getWriterTaskCount();
            jobMeta.setExecutorService(Executors.newFixedThreadPool(threadCount));
            return jobMeta;
        } catch (Exception e) {
            // SLF4J treats the trailing exception argument as the throwable and logs its stack
            // trace. The same exception is rethrown, so callers see its original type.
            log.warn("Create job meta failed,error=", e);
            throw e;
        }
    }


}
