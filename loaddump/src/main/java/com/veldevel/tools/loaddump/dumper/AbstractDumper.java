package com.veldevel.tools.loaddump.dumper;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.veldevel.tools.loaddump.common.SessionManager;
import com.veldevel.tools.loaddump.common.TaskContext;
import com.veldevel.tools.loaddump.common.enums.ObjectType;
import com.veldevel.tools.loaddump.common.enums.State;
import com.veldevel.tools.loaddump.common.enums.ServerMode;
import com.veldevel.tools.loaddump.common.exception.NoTaskGeneratedException;
import com.veldevel.tools.loaddump.common.metadata.MetadataProvider;
import com.veldevel.tools.loaddump.common.model.ConnectionKey;
import com.veldevel.tools.loaddump.common.model.DumpParameter;
import com.veldevel.tools.loaddump.common.model.Progress;
import com.veldevel.tools.loaddump.common.model.RuntimeMetrics;
import com.veldevel.tools.loaddump.common.model.Summary;
import com.veldevel.tools.loaddump.common.model.TaskDetail;
import com.veldevel.tools.loaddump.common.thread.NamedThreadFactory;
import com.veldevel.tools.loaddump.dumper.task.AbstractDumpTask;
import com.veldevel.tools.loaddump.dumper.task.generator.DumpTaskGenerator;
import com.veldevel.tools.loaddump.dumper.task.record.RecordDumpTask;
import com.veldevel.tools.loaddump.metrics.Meter;
import com.veldevel.tools.loaddump.parser.record.csv.CsvFormat;
import com.veldevel.tools.loaddump.utils.CollectionUtils;
import com.veldevel.tools.loaddump.utils.SerializeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for dumpers. prepare must run before any dump, and it moves state from INITIAL to PREPARE;
 * a dump moves it to RUNNING, and shutdown and shutdownNow move it to TERMINATE. A dump generates
 * the tasks of each object type group by group, on a pool of its own, and submits each group to
 * the dump pool as soon as it is generated. The session manager belongs to the caller, which runs
 * the schema dump and then the record dump on it, so the dumper never closes it.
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
    protected final List<T> dumpTasks;

    /**
     * What the checkpoint is written from: this dumper's tasks, and the other dumper's tasks read
     * from the checkpoint file, so that a retry finds both.
     */
    private final List<AbstractDumpTask> checkpointTasks = new CopyOnWriteArrayList<>();

    public AbstractDumper(DumpParameter parameter) {
        this.parameter = parameter;
        this.connectionKey = parameter.buildConnectionKey();
        this.sessionManager = parameter.getConnectionKey().getSessionManager();
        this.metadataProvider = parameter.getConnectionKey().getMetadataProvider();
        this.taskDetailList = new ArrayList<>(16);
        this.dumpTasks = new ArrayList<>(16);
        this.supervisor = new AtomicBoolean(true);
        this.serverMode = parameter.getDatabase().getServerMode();
    }

    @Override
    public IDumper prepare() throws Exception {
        String checkpointPath = parameter.getCheckpointPath();
        // A retry needs the checkpoint; a first run reads it only for what an earlier dumper of
        // the run wrote into it.
        if (parameter.isRetry() || new File(checkpointPath).isFile()) {
            List<AbstractDumpTask> persistTasks = SerializeUtils.deserializeListByKryo(checkpointPath);
            if (parameter.isRetry()) {
                prepareForRetry(persistTasks);
            }
            boolean recordDumper = this instanceof RecordFileDumper;
            persistTasks.stream().filter(t -> t instanceof RecordDumpTask != recordDumper)
                    .forEach(checkpointTasks::add);
        }
        this.state = State.PREPARE;
        return this;
    }

    @Override
    public TaskContext dumpSchemaAsync() throws Exception {
        Map<ObjectType, Set<String>> type2Names = new LinkedHashMap<>();
        // A whole-database DDL dump also writes the database's own DDL, which the loader reads
        // first.
        if (parameter.isAll()) {
            type2Names.put(ObjectType.DATABASE, Collections.singleton(parameter.getDatabaseName()));
        }
        type2Names.putAll(getToBeDumpedObjectType2ObjectNames());
        return dumpAsync(type2Names);
    }

    @Override
    public TaskContext dumpRecordAsync() throws Exception {
        return dumpAsync(getToBeDumpedObjectType2ObjectNames());
    }

    private TaskContext dumpAsync(Map<ObjectType, Set<String>> type2Names) throws Exception {
        checkState();
        this.state = State.RUNNING;
        Stopwatch stopwatch = Stopwatch.createStarted();
        this.defaultExecutor = createDumpTaskThreadPool();
        // The bound queries of the generator get their own threads, so that they do not wait
        // behind the dump tasks.
        ThreadPoolExecutor generatorExecutor = new ThreadPoolExecutor(parameter.getThreads(),
                parameter.getThreads(), 0L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
                new NamedThreadFactory("dump-task-generator-thread-"));
        Map<String, CsvFormat> formatMap = parameter.initCsvFormatMap();
        Map<String, AtomicLong> fileSizeAccumulators = new HashMap<>();
        Map<String, AtomicInteger> recordCountAccumulators = new HashMap<>();
        try {
            DumpTaskGenerator<T> generator = createDumpTaskGenerator(generatorExecutor);
            for (Map.Entry<ObjectType, Set<String>> entry : type2Names.entrySet()) {
                // Types with no object (none found, or none of the type in this mode) are skipped.
                if (CollectionUtils.isEmpty(entry.getValue())) {
                    continue;
                }
                for (Set<String> group : groupByConcurrentSpec(entry.getKey(), entry.getValue())) {
                    List<T> tasks = generator.generateDumpTasks(entry.getKey(), group);
                    if (tasks.isEmpty()) {
                        continue;
                    }
                    for (T task : tasks) {
                        task.setSupervisor(supervisor);
                        task.setTaskDetail(new TaskDetail());
                        task.setCheckpointPath(parameter.getCheckpointPath());
                        task.setDumpTasks(checkpointTasks);
                        // Record tasks of one table share its limits on size and rows.
                        if (task instanceof RecordDumpTask) {
                            RecordDumpTask recordDumpTask = (RecordDumpTask) task;
                            String table = task.getObjectName();
                            recordDumpTask.setCsvFormat(formatMap.get(table));
                            recordDumpTask.setFileSizeAccumulator(
                                    fileSizeAccumulators.computeIfAbsent(table, k -> new AtomicLong()));
                            recordDumpTask.setRecordCountAccumulator(
                                    recordCountAccumulators.computeIfAbsent(table, k -> new AtomicInteger()));
                        }
                        task.initialize(parameter);
                        taskDetailList.add(task.getTaskDetail());
                    }
                    dumpTasks.addAll(tasks);
                    checkpointTasks.addAll(tasks);
                    preDumpTasksSubmitted(entry.getKey(), tasks);
                    tasks.forEach(defaultExecutor::submit);
                    postDumpTasksSubmitted(entry.getKey(), tasks);
                }
            }
        } catch (Exception e) {
            shutdownNow();
            throw e;
        } finally {
            generatorExecutor.shutdown();
        }
        if (dumpTasks.isEmpty()) {
            shutdownNow();
            String message = "No dump task is generated for database \"" + parameter.getDatabaseName() + "\"";
            if (parameter.isFailOnNoTaskToProceed()) {
                throw new IllegalStateException(message);
            }
            throw new NoTaskGeneratedException(message);
        }
        postAllDumpTasksSubmitted(dumpTasks);
        log.info("Generate {} dump tasks finished. Total Elapsed: {}", dumpTasks.size(), stopwatch);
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

    /**
     * Takes the checkpointed tasks of an earlier run and narrows the parameter to what is left to
     * dump; throws {@link NoTaskGeneratedException} when nothing is.
     */
    protected abstract void prepareForRetry(List<AbstractDumpTask> persistTasks);

    protected abstract Map<ObjectType, Set<String>> getToBeDumpedObjectType2ObjectNames();

    protected abstract DumpTaskGenerator<T> createDumpTaskGenerator(ThreadPoolExecutor executor);

    protected abstract ExecutorService createDumpTaskThreadPool();

    /**
     * Splits the names of one type into the groups that are generated and submitted together.
     */
    protected abstract List<Set<String>> groupByConcurrentSpec(ObjectType objectType, Set<String> objectNames);

    /**
     * Runs after the tasks of a group are initialized and before they are submitted.
     */
    protected abstract void preDumpTasksSubmitted(ObjectType objectType, List<T> dumpTasks) throws Exception;

    protected abstract void postDumpTasksSubmitted(ObjectType objectType, List<T> dumpTasks);

    protected abstract void postAllDumpTasksSubmitted(List<T> dumpTasks);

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
        // Before any dump has added tasks, zero progress is reported.
        int totalTasks = dumpTasks.size();
        int finishedTasks = dumpTasks.stream().filter(AbstractDumpTask::isFinished).mapToInt(t -> 1).sum();
        int runningTasks = totalTasks - finishedTasks;
        // Integer division truncates: 3 of 8 finished gives 37, not 37.5.
        int percentage = totalTasks == 0 ? 0 : finishedTasks * 100 / totalTasks;
        return new Progress(finishedTasks, runningTasks, percentage);
    }

    @Override
    public Summary getSummary() {
        return new Summary("All Dump Tasks Finished", getAllTaskDetails());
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

    @Override
    public Collection<TaskDetail> getFailureTaskDetails() {
        return taskDetailList.stream().filter(TaskDetail::isFailure).collect(Collectors.toList());
    }

    @Override
    public void shutdown() throws Exception {
        super.shutdownInternal(false, defaultExecutor);
        // Graceful path: the supervisor flag is cleared only after workers have been asked to
        // stop.
        this.supervisor.compareAndSet(true, false);
        this.state = State.TERMINATE;
    }

    @Override
    public void shutdownNow() throws Exception {
        // The supervisor flag is cleared before workers are forced down, so tasks holding it can
        // see the stop.
        this.supervisor.compareAndSet(true, false);
        shutdownInternal(true, defaultExecutor);
        this.state = State.TERMINATE;
    }
}
