package com.veldevel.tools.loaddump.dumper;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Maps;
import com.veldevel.tools.loaddump.common.enums.State;
import com.veldevel.tools.loaddump.common.enums.ServerMode;
import com.veldevel.tools.loaddump.common.enums.UploadBehavior;
import com.veldevel.tools.loaddump.common.metadata.MetadataProvider;
import com.veldevel.tools.loaddump.common.model.ConnectionKey;
import com.veldevel.tools.loaddump.common.model.DumpParameter;
import com.veldevel.tools.loaddump.common.model.Progress;
import com.veldevel.tools.loaddump.common.model.RuntimeMetrics;
import com.veldevel.tools.loaddump.common.model.ServerStatus;
import com.veldevel.tools.loaddump.common.model.Summary;
import com.veldevel.tools.loaddump.common.model.TaskDetail;
import com.veldevel.tools.loaddump.common.model.TaskState;
import com.veldevel.tools.loaddump.concurrent.ExecutorTemplate;
import com.veldevel.tools.loaddump.concurrent.NamedThreadFactory;
import com.veldevel.tools.loaddump.common.TaskContext;
import com.veldevel.tools.loaddump.dumper.record.RecordFileDumper;
import com.veldevel.tools.loaddump.dumper.task.AbstractDumpTask;
import com.veldevel.tools.loaddump.dumper.task.UploadTask;
import com.veldevel.tools.loaddump.dumper.task.record.RecordDumpTask;
import com.veldevel.tools.loaddump.dumper.uploader.AsyncFileUploader;
import com.veldevel.tools.loaddump.generator.IDumpTaskGenerator;
import com.veldevel.tools.loaddump.manager.session.SessionManager;
import com.veldevel.tools.loaddump.metrics.Meter;
import com.veldevel.tools.loaddump.parser.record.csv.CsvFormat;
import com.veldevel.tools.loaddump.utils.CollectionUtils;
import com.veldevel.tools.loaddump.utils.SerializeUtils;
import com.veldevel.tools.loaddump.vmoption.JvmArgs;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for dumpers. prepare must run before any dump, and it moves state from INITIAL to PREPARE;
 * shutdown and shutdownNow move it to TERMINATE.
 */
public abstract class AbstractDumper<T extends AbstractDumpTask> extends TaskContext implements IDumper {

    private static final Logger log = LoggerFactory.getLogger(AbstractDumper.class);

    protected State state = State.INITIAL;

    protected Meter meter;
    protected ServerMode serverMode;

    protected AtomicBoolean supervisor;
    protected DumpParameter parameter;
    protected ConnectionKey connectionKey;
    protected SessionManager sessionManager;
    protected MetadataProvider metadataProvider;
    protected RuntimeMetrics runtimeMetrics;
    protected ExecutorService defaultExecutor;

    protected final List<TaskDetail> taskDetailList;

    protected IDumpTaskGenerator<T> taskGenerator;
    protected List<? extends AbstractDumpTask> dumpTasks;

    protected final ScheduledExecutorService logReporterExecutor;

    public AbstractDumper(DumpParameter parameter) {
        this.parameter = parameter;
        this.connectionKey = parameter.buildConnectionKey();
        this.sessionManager = parameter.getConnectionKey().getSessionManager();
        this.metadataProvider = parameter.getConnectionKey().getMetadataProvider();
        this.taskDetailList = new ArrayList<>(16);
        this.supervisor = new AtomicBoolean(true);
        this.serverMode = parameter.getDatabase().getServerMode();
        // One reporter thread. With DiscardOldestPolicy, reports scheduled after shutdown are
        // dropped quietly instead of throwing.
        this.logReporterExecutor = new ScheduledThreadPoolExecutor(1,
                new NamedThreadFactory("log-reporter-"), new ThreadPoolExecutor.DiscardOldestPolicy());
    }

    @Override
    public IDumper prepare() throws Exception {
        ExecutorTemplate.setPoolSize(this.parameter.getThreads());
        String checkpointPath = this.parameter.getCheckpointPath();
        boolean isRecordFileDumper = this instanceof RecordFileDumper;
        Map<String, CsvFormat> formatMap = this.parameter.initCsvFormatMap();
        if (isRecordFileDumper) {
            RecordFileDumper recordFileDumper = (RecordFileDumper) this;
            recordFileDumper.initControlManager();
        }
        if (parameter.isRetry()) {
            File checkpoint = new File(checkpointPath);
            // A missing or directory checkpoint path is tolerated only when DDL is included.
            if (!parameter.isIncludeDdl() && (!checkpoint.exists() || checkpoint.isDirectory())) {
                throw new FileNotFoundException("File: \"" + checkpointPath + "\" is missing");
            }
            List<AbstractDumpTask> persistTasks = SerializeUtils.deserializeListByKryo(checkpointPath);
            // An empty recovered list is an error, not an empty run.
            if (CollectionUtils.isEmpty(persistTasks)) {
                throw new IllegalStateException(
                        "No dump tasks are recovered from the checkpoint file: \"" + checkpointPath + "\"");
            }
            List<AbstractDumpTask> nonSuccessTasks = new ArrayList<>();
            for (AbstractDumpTask dumpTask : persistTasks) {
                // Tasks that already succeeded are left out of both dumpTasks and taskDetailList,
                // so progress and counts cover only the work being redone.
                if (TaskState.SUCCESS == dumpTask.getTaskState()) {
                    if (JvmArgs.isDebugable) {
                        log.warn("Ignore the dump task which has already done. Path: {}", dumpTask.buildOutputPath());
                    }
                    continue;
                }
                dumpTask.initialize(parameter);
                // Every task shares the same nonSuccessTasks list, which is still filling here;
                // once the loop ends, each task sees all the tasks being rerun.
                dumpTask.setDumpTasks(nonSuccessTasks);
                if (parameter.getUploadBehavior() == UploadBehavior.FAST) {
                    // Each task gets its own UploadTask.
                    dumpTask.getTaskDetail().setUploadTask(new UploadTask());
                }
                if (dumpTask instanceof RecordDumpTask) {
                    ((RecordDumpTask) dumpTask).setCsvFormat((formatMap.get(dumpTask.getObjectName())));
                }
                nonSuccessTasks.add(dumpTask);
                taskDetailList.add(dumpTask.getTaskDetail());
            }
            this.dumpTasks = nonSuccessTasks;
            // This fails when every checkpointed task had already succeeded.
            Preconditions.checkState(org.apache.commons.collections.CollectionUtils.isNotEmpty(dumpTasks),
                    "Maybe all the dump tasks have already finished");
            log.info("Recovery {} non success dump tasks finished", dumpTasks.size());
        } else {
            Stopwatch stopwatch = Stopwatch.createStarted();
            // A fresh run reads taskGenerator, so it must be assigned before prepare is called.
            this.dumpTasks = this.taskGenerator.generateDumpTask();
            Preconditions.checkState(org.apache.commons.collections.CollectionUtils.isNotEmpty(dumpTasks),
                    "No dump tasks are generated for schema: \"%s\"", connectionKey.getDatabase());
            // 第一次 dump 前，需要初始化 map
            ConcurrentHashMap<String, AtomicLong> limitDumpMap = new ConcurrentHashMap<>();
            ConcurrentHashMap<String, AtomicLong> identicalMap = new ConcurrentHashMap<>();
            for (AbstractDumpTask dumpTask : dumpTasks) {
                dumpTask.setDumpTasks(dumpTasks);
                dumpTask.setSupervisor(this.supervisor);
                dumpTask.setLimitDumpMap(limitDumpMap);
                dumpTask.setIdenticalNoMap(identicalMap);
                dumpTask.setTaskDetail(new TaskDetail());
                dumpTask.setCheckpointPath(checkpointPath);
                if (parameter.getUploadBehavior() == UploadBehavior.FAST) {
                    dumpTask.getTaskDetail().setUploadTask(new UploadTask());
                }
                if (dumpTask instanceof RecordDumpTask) {
                    ((RecordDumpTask) dumpTask).setCsvFormat((formatMap.get(dumpTask.getObjectName())));
                }
                dumpTask.initialize(parameter);
                // There is one counter per table partition, starting at 0. putIfAbsent keeps tasks
                // on the same partition on the same counter.
                limitDumpMap.putIfAbsent(dumpTask.getTablePartition(), new AtomicLong(0));
                taskDetailList.add(dumpTask.getTaskDetail());
            }
            log.info("Generate {} dump tasks finished. Total Elapsed: {}", dumpTasks.size(), stopwatch);
        }
        this.state = State.PREPARE;
        return this;
    }

    /**
     * Only PREPARE passes. The earlier checks give a clearer message for the RUNNING and TERMINATE
     * states.
     */
    protected void checkState() throws Exception {
        Preconditions.checkState(state != State.RUNNING, "It's already running");
        Preconditions.checkState(state != State.TERMINATE, "It has terminated");
        Preconditions.checkState(state == State.PREPARE, "Not prepared");
    }

    @Override
    public RuntimeMetrics getRuntimeMetrics() {
        // The object is created once and reused, and its fields are overwritten on each call.
        if (runtimeMetrics == null) {
            runtimeMetrics = new RuntimeMetrics();
        }
        // meter may still be null before dumping starts, and then 0 is reported.
        runtimeMetrics.setThroughput(meter != null ? meter.getThroughput() : 0);
        runtimeMetrics.setMeanThroughputRate(meter != null ? meter.getMeanThroughputRate() : 0);
        runtimeMetrics.setProgress(getProgress().getProgress());
        runtimeMetrics.setCount(taskDetailList.stream().mapToLong(TaskDetail::getCount).sum());
        runtimeMetrics.setTotal(taskDetailList.stream().mapToLong(TaskDetail::getTotal).sum());
        return runtimeMetrics;
    }

    @Override
    public Progress getProgress() {
        // This needs prepare to have run. prepare rejects an empty task list, so the division
        // never sees zero.
        int totalTasks = dumpTasks.size();
        int finishedTasks = dumpTasks.stream().filter(AbstractDumpTask::isFinished).mapToInt(t -> 1).sum();
        int runningTasks = totalTasks - finishedTasks;
        // Integer division truncates: 3 of 8 finished gives 37, not 37.5.
        int percentage = finishedTasks * 100 / totalTasks;
        return new Progress(finishedTasks, runningTasks, percentage);
    }

    @Override
    public Summary getSummary() {
        return new Summary("All Dump Tasks Finished", getAllTaskDetails());
    }

    @Override
    public ServerStatus getServerStatus() {
        return new ServerStatus(Maps.newHashMap());
    }

    @Override
    public boolean isThreadPoolAlive() {
        return isAlive(defaultExecutor);
    }

    @Override
    public boolean isAllTasksFinished() {
        // No details at all counts as not finished, so a waiter never treats an empty run as done.
        if (CollectionUtils.isEmpty(taskDetailList)) {
            log.warn("The task details are empty, please check it....");
            return false;
        }
        return getAllTaskDetails().stream().allMatch(TaskDetail::isFinished);
    }

    @Override
    public boolean isAllTasksSuccessed() {
        if (CollectionUtils.isEmpty(taskDetailList)) {
            log.warn("The task details are empty, please check it....");
            return false;
        }
        return getAllTaskDetails().stream().allMatch(TaskDetail::isSuccess);
    }

    @Override
    public Collection<TaskDetail> getAllTaskDetails() {
        // This is a read-only view backed by the live list, not a copy.
        return Collections.unmodifiableCollection(taskDetailList);
    }

    public Collection<AsyncFileUploader> getAllUploadTasks() {
        return dumpTasks.stream().map(AbstractDumpTask::getAsyncFileUploader).collect(Collectors.toList());
    }

    @Override
    public Collection<TaskDetail> getFailureTaskDetails() {
        return taskDetailList.stream().filter(TaskDetail::isFailure).collect(Collectors.toList());
    }

    @Override
    public void shutdown() throws Exception {
        // 优先关闭日志打印
        super.shutdownInternal(true, logReporterExecutor);
        // 再关闭工作线程池中的任务
        super.shutdownInternal(false, defaultExecutor);
        // Graceful path: the supervisor flag is cleared only after workers have been asked to
        // stop.
        this.supervisor.compareAndSet(true, false);
        this.sessionManager.close();
        this.state = State.TERMINATE;
    }

    @Override
    public void shutdownNow() throws Exception {
        shutdownInternal(true, logReporterExecutor);
        // The supervisor flag is cleared before workers are forced down, so tasks holding it can
        // see the stop.
        this.supervisor.compareAndSet(true, false);
        shutdownInternal(true, defaultExecutor);
        this.sessionManager.close();
        this.state = State.TERMINATE;
    }

    @Override
    public boolean isUploading() {
        if (this.parameter.getUploadBehavior() != UploadBehavior.FAST) {
            return false;
        }
        // True only in FAST mode, once no task is still INITIAL or RUNNING. An empty task list
        // also yields true.
        return dumpTasks.stream()
                .allMatch(t -> t.getTaskState() != TaskState.RUNNING && t.getTaskState() != TaskState.INITIAL);
    }

    public abstract IDumpTaskGenerator<T> createDumpTaskGenerator();

    @Override
    public void stopLogReporter() {
        // Stops only the log reporter; the worker pool keeps running.
        super.shutdownInternal(true, logReporterExecutor);
    }

    public List<? extends AbstractDumpTask> getDumpTasks() {
        return this.dumpTasks;
    }

}
