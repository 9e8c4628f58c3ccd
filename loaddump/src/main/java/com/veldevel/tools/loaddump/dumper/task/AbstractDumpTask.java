package com.veldevel.tools.loaddump.dumper.task;

import com.veldevel.tools.loaddump.common.SessionManager;
import com.veldevel.tools.loaddump.common.enums.ServerMode;
import com.veldevel.tools.loaddump.common.model.ConnectionKey;
import com.veldevel.tools.loaddump.common.model.DumpParameter;
import com.veldevel.tools.loaddump.common.model.TaskDetail;
import com.veldevel.tools.loaddump.common.model.TaskState;
import com.veldevel.tools.loaddump.utils.SerializeUtils;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One unit of dump work: the DDL of a batch of objects or the rows of one table range. The dumper
 * sets the shared parts (supervisor, task detail, checkpoint) and calls initialize before the task
 * is submitted. The fields that are not transient are what the --retry checkpoint keeps: each task
 * that finishes writes the whole task list to the checkpoint file.
 */
public abstract class AbstractDumpTask implements Runnable, Serializable {

    private static final Logger log = LoggerFactory.getLogger(AbstractDumpTask.class);
    private static final long serialVersionUID = 5391563880476152003L;

    protected String schemaName;
    protected String objectName;
    protected String objectType;
    protected String message;
    /**
     * Volatile so that threads other than the worker see the latest state through isFinished and
     * getTaskState without taking a lock.
     */
    protected volatile TaskState taskState = TaskState.INITIAL;
    protected long recordCount;
    protected String checkpointPath;
    protected String fileEncoding;
    protected String dataPath;
    protected boolean noNestedDir;
    protected transient TaskDetail taskDetail;
    protected transient ServerMode serverMode;
    protected transient ConnectionKey connectionKey;
    protected transient SessionManager sessionManager;
    protected transient AtomicBoolean supervisor;
    /**
     * Transient so that writing the task list does not also carry the whole list again inside each
     * task it holds.
     */
    private transient List<? extends AbstractDumpTask> dumpTasks;

    /**
     * Takes what the task needs from the parameter.
     */
    public void initialize(DumpParameter parameter) throws Exception {
        this.connectionKey = parameter.getConnectionKey();
        // The session manager is read from the key set on the line above, so a parameter without a
        // connection key fails here with a NullPointerException.
        this.sessionManager = connectionKey.getSessionManager();
        this.serverMode = parameter.getDatabase().getServerMode();
        this.fileEncoding = parameter.getFileEncoding();
        this.dataPath = parameter.getDataPath();
        this.noNestedDir = parameter.isNoNestedDir();
    }

    /**
     * Copies the task's outcome into its task detail.
     */
    protected abstract void updateTaskDetail();

    /**
     * A failure is final: a task that failed on one object stays failed when it goes on to succeed
     * on the others. A finished task writes the checkpoint.
     */
    protected void updateTaskState(TaskState taskState) {
        if (this.taskState != TaskState.FAILURE) {
            this.taskState = taskState;
        }
        // The checkpoint is written only when the state is SUCCESS or FAILURE and both the path
        // and the shared list have been set. Any other state change stays in memory only. Because
        // FAILURE is kept, every later call on a failed task writes the checkpoint again.
        if (isFinished() && checkpointPath != null && dumpTasks != null) {
            // All tasks lock the same shared list, so two tasks that finish together never write
            // the checkpoint file at the same time.
            synchronized (dumpTasks) {
                try {
                    SerializeUtils.serializeListByKryo(dumpTasks, checkpointPath);
                } catch (Exception e) {
                    // A failed write is only logged. The task keeps its state, the run goes on,
                    // and the file may still hold an older snapshot.
                    log.warn("Write checkpoint \"{}\" failed. Reason: {}", checkpointPath, e.getMessage());
                }
            }
        }
    }

    public boolean isFinished() {
        return taskState == TaskState.SUCCESS || taskState == TaskState.FAILURE;
    }

    /**
     * The schema and object the task dumps, for the logs.
     */
    public String getTablePartition() {
        // A schema or object name that is not set shows up as "null" in the text.
        return schemaName + "." + objectName;
    }

    public String getObjectName() {
        return objectName;
    }

    public String getObjectType() {
        return objectType;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public TaskState getTaskState() {
        return taskState;
    }

    public TaskDetail getTaskDetail() {
        return taskDetail;
    }

    public void setTaskDetail(TaskDetail taskDetail) {
        this.taskDetail = taskDetail;
    }

    public void setSupervisor(AtomicBoolean supervisor) {
        this.supervisor = supervisor;
    }

    public void setCheckpointPath(String checkpointPath) {
        this.checkpointPath = checkpointPath;
    }

    /**
     * The list the checkpoint is written from, shared by all tasks of the run (and the lock of
     * the checkpoint file).
     */
    public void setDumpTasks(List<? extends AbstractDumpTask> dumpTasks) {
        this.dumpTasks = dumpTasks;
    }
}
