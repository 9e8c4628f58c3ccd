/*
 * Defines the run sequence shared by every job type. run checks the job metadata and status, then
 * calls processJob. processJob submits a task generator that moves work from a JobTunnel into
 * taskTunnel and lets the subclass start its own runners, which read from taskTunnel. It then
 * polls every ten seconds, reporting progress, until taskTunnel is finished or the metadata holds
 * an error. Child futures are collected in childRunners so that run can cancel any still running
 * when processing ends, normally or by exception.
 */
package com.veldevel.tools.migrator.job;

import com.veldevel.tools.migrator.common.dto.TableSizeInfo;
import com.veldevel.tools.migrator.common.enums.JobStatus;
import com.veldevel.tools.migrator.common.exception.JobException;
import com.veldevel.tools.migrator.common.exception.JobTaskAbnormalException;
import com.veldevel.tools.migrator.core.meta.JobMeta;
import com.veldevel.tools.migrator.core.runner.TaskGeneratorRunner;
import com.veldevel.tools.migrator.core.tunnel.JobTunnel;
import com.veldevel.tools.migrator.core.tunnel.TaskTunnel;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractJob {
    private static final Logger log = LoggerFactory.getLogger(AbstractJob.class);
    protected JobMeta jobMeta = null;
    protected TaskTunnel taskTunnel = null;
    protected List<Future> childRunners = new LinkedList<>();

    /**
     * Only DISPATCHED and RUNNING jobs may start. Any other status throws a RuntimeException,
     * which Worker records as a failure.
     */
    private static final Set<JobStatus> VALID_JOB_STATUS_SET = new HashSet<JobStatus>() {{
        add(JobStatus.DISPATCHED);
        add(JobStatus.RUNNING);
    }};

    /**
     * 执行任务，结束后取消未完成的子线程并汇报统计数据
     *
     * @throws JobException
     * @throws InterruptedException
     */
    public void run() throws JobException, InterruptedException {
        if (jobMeta == null) {
            throw new RuntimeException("jobMeta is null");
        }
        // 校验状态是否是下发或运行的状态
        if (!VALID_JOB_STATUS_SET.contains(jobMeta.getJobStatus())) {
            throw new RuntimeException(String.format("[%s] Invalid Job Status: %s",
                            jobMeta.getJobId(), jobMeta.getJobStatus()));
        }
        jobMeta.updateLimitAndStatus();
        try {
            processJob();
        } finally {
            // This finally runs on success and on failure, and cancel(true) interrupts children
            // still running so that none outlives the job.
            for (Future<?> future : childRunners) {
                if (!future.isDone()) {
                    future.cancel(true);
                }
            }
            /** 汇报统计数据 */
            jobMeta.reportStatistic();
        }
    }

    /**
     * 向线程池提交任务生成线程和子类的读写线程，
     * 然后定时汇报进度，直到所有任务完成
     *
     * @throws JobException
     * @throws InterruptedException
     */
    private void processJob() throws JobException, InterruptedException {
        JobTunnel jobTunnel = new JobTunnel(jobMeta);
        // taskTunnel must exist before processJobInternal, because subclass runners read from it.
        taskTunnel = new TaskTunnel(jobMeta);
        TaskGeneratorRunner taskGeneratorRunner = new TaskGeneratorRunner();
        taskGeneratorRunner.setReadTunnel(jobTunnel);
        taskGeneratorRunner.setWriteTunnel(taskTunnel);
        taskGeneratorRunner.setName("Job-" + jobMeta.getJobId() + "-TaskGenerator");
        childRunners.add(jobMeta.getExecutorService().submit(taskGeneratorRunner));

        /** 不同实现读写线程*/
        processJobInternal();

        TableSizeInfo tableSizeInfo = jobMeta.getSourceTableSizeInfo();
        log.info(String.format("Job[%s] get Table TotalRowCount:%s", jobMeta.getJobId(), tableSizeInfo.getTableRowCount()));
        jobMeta.getJobStat().setTotalRowCount(tableSizeInfo.getTableRowCount());

        jobMeta.reportSourceTableSizeInfo();

        while (!taskTunnel.isFinished()) {

            taskTunnel.report();

            /**定时更新任务状态*/
            jobMeta.updateLimitAndStatus();
            // Each pass adds 10 to elapsed time, one pass per 10000 ms sleep below.
            jobMeta.getJobStat().addElapsedTime(10L);

            /** 汇报统计数据 */
            jobMeta.reportStatistic();

            /**子类实现，根据tunnel状态汇报进度*/
            doTimerTask();
            // Checking inside the loop lets an error recorded by a child runner end the job before
            // taskTunnel finishes.
            if (jobMeta.getJobError() != null) {
                throw jobMeta.getJobError();
            }
            Thread.sleep(10000L);
        }
        // Checked again because an error can be recorded after the last pass of the loop.
        if (jobMeta.getJobError() != null) {
            throw jobMeta.getJobError();
        }

        /**任务结束，校验没有异常任务*/
        log.info("job finish and job status is running,try to set job status success");
        // A non-null index means some task ended abnormally, and the job fails even though the
        // tunnel finished.
        Long abnormalTaskIndex = jobMeta.queryAbnormalTaskIndex();
        if (abnormalTaskIndex != null) {
            throw new JobTaskAbnormalException(jobMeta.getJobId(), abnormalTaskIndex);
        }
        /**最后一步：完成任务之后，回收连接池；*/
        jobMeta.closeDataAdapter();
    }

    // s public methods
    public JobMeta getJobMeta() {
        return jobMeta;
    }

    public ExecutorService getExecutorService() {
        return jobMeta.getExecutorService();
    }

    public void setJobMeta(JobMeta jobMeta) {
        this.jobMeta = jobMeta;
    }
    // e public methods

    // s abstract methods

    /**
     * 子类创建各自的tunnel和读写线程
     */
    abstract void processJobInternal();

    /**
     * 子类定时汇报各自tunnel的状态并更新限速
     */
    abstract void doTimerTask();
    // e abstract methods
}
