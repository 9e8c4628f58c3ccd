package com.veldevel.tools.migrator.core.runner;

import com.veldevel.tools.migrator.common.enums.TaskStatus;
import com.veldevel.tools.migrator.common.exception.DefinedException;
import com.veldevel.tools.migrator.common.exception.JobException;
import com.veldevel.tools.migrator.common.exception.JobSqlException;
import com.veldevel.tools.migrator.core.data.TransRows;
import com.veldevel.tools.migrator.core.meta.JobMeta;
import com.veldevel.tools.migrator.core.meta.TaskMeta;
import com.veldevel.tools.migrator.core.tunnel.BufferTunnel;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One stage of a job's pipeline, run on the job's executor: it takes from its read tunnel and
 * (but for the last stage) puts into its write tunnel. Setting the write tunnel registers the
 * runner as one of its producers, before the job starts any runner, so that the next stage waits
 * for it; the runner leaves when it ends, however it ends. A failure is recorded on the job meta,
 * which ends the job at its next poll; an interrupt (the job cancelling its runners) just ends the
 * runner.
 */
public abstract class AbstractRunner<R, W> implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(AbstractRunner.class);

    protected BufferTunnel<R> readTunnel = null;
    protected BufferTunnel<W> writeTunnel = null;
    private String name = "";

    public void setReadTunnel(BufferTunnel<R> readTunnel) {
        this.readTunnel = readTunnel;
    }

    public void setWriteTunnel(BufferTunnel<W> writeTunnel) {
        this.writeTunnel = writeTunnel;
        // Counted here rather than in run, so the next stage cannot see zero producers and finish
        // before this runner has started.
        writeTunnel.incProducer();
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void run() {
        Thread.currentThread().setName(name);
        // This is outside the try, so readTunnel must be set before run; otherwise decProducer in
        // the finally is skipped.
        JobMeta jobMeta = readTunnel.getJobMeta();
        try {
            runInternal();
        } catch (InterruptedException e) {
            log.info("{} is interrupted", name);
        } catch (SQLException e) {
            log.error(name + " failed", e);
            jobMeta.setError(new JobSqlException(jobMeta.getJobId(), e));
        } catch (DefinedException e) {
            log.error(name + " failed", e);
            jobMeta.setError(e.getErrorType(), e.getMessage());
        } catch (Exception e) {
            log.error(name + " failed", e);
            jobMeta.setError(new JobException(jobMeta.getJobId(), e));
        } finally {
            // Null only for the last stage, which registered as no one's producer.
            if (writeTunnel != null) {
                writeTunnel.decProducer();
            }
        }
    }

    protected abstract void runInternal() throws Exception;

    /**
     * The next item, or null once the read tunnel is drained or the job is to stop.
     */
    protected R next() throws InterruptedException {
        // take can return null before the tunnel is drained; such a null is skipped and the stop
        // flag is checked again.
        while (!readTunnel.getJobMeta().isToStop()) {
            R item = readTunnel.take();
            if (item != null || readTunnel.isDrained()) {
                return item;
            }
        }
        return null;
    }

    /**
     * Ends a batch in the job's last stage: counts it and saves its task's cursor. The cursor is
     * saved only when no other batch of the task is in flight, so that it never passes a batch not
     * yet done, unless the job allows an imprecise save point. The task succeeds, its cursor at its
     * end, when its last batch in flight is done after its reader has finished.
     */
    protected void finishRows(TransRows rows) throws SQLException {
        TaskMeta task = rows.getOwnerTaskMeta();
        JobMeta jobMeta = task.getJobMeta();
        jobMeta.getJobStat().addRowCount(rows.getRowCount());
        jobMeta.getJobStat().addDataSize(rows.getDataSize());
        // The lock keeps the in-flight count, the status and the cursor consistent across
        // last-stage threads of the same task.
        synchronized (task) {
            int inFlight = task.decInFlight();
            // The reader sets PRODUCER_FINISHED before putting the last batch, so the batch that
            // brings the count to 0 sees it.
            if (inFlight == 0 && task.getTaskStatus() == TaskStatus.PRODUCER_FINISHED) {
                // The saved cursor jumps to the task's upper bound, not to the last batch's
                // cursor.
                task.setCursorPrimaryKey(task.getMaxPrimaryKey());
                task.setTaskStatus(TaskStatus.SUCCESS);
            } else if (inFlight == 0 || jobMeta.isEnableImpreciseSavePoint()) {
                // With imprecise save points, the cursor may pass earlier batches still in flight,
                // and a restart from it may skip their rows.
                task.setCursorPrimaryKey(rows.getCursorKey());
            } else {
                // Nothing changed, so nothing is stored.
                return;
            }
            jobMeta.storeTaskMeta(task);
        }
    }
}
