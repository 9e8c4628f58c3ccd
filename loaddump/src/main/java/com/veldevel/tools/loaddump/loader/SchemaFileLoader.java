/*
 * Loads DDL schema files into the target database on a single-thread writer pool, and can follow
 * them with a database-restore step. generateSubFiles turns each schema resource into one SubFile.
 * doPrepare validates that list, optionally rewrites it for table remapping, gives each sub-file
 * its target schema and a fresh TaskDetail, and builds the executor. doLoadSchemaAsync then
 * submits one job: either the reader alone, or a wrapper that runs the reader and then the
 * post-create statements. The restore TaskDetail is written by that wrapper and exposed to
 * progress reporting, so doPrepare must run before doLoadSchemaAsync.
 */
package com.veldevel.tools.loaddump.loader;

import com.google.common.base.Preconditions;
import com.veldevel.tools.loaddump.common.TaskContext;
import com.veldevel.tools.loaddump.common.enums.DataFormat;
import com.veldevel.tools.loaddump.common.enums.ObjectType;
import com.veldevel.tools.loaddump.common.enums.ServerMode;
import com.veldevel.tools.loaddump.common.enums.State;
import com.veldevel.tools.loaddump.common.enums.TaskType;
import com.veldevel.tools.loaddump.common.model.LoadParameter;
import com.veldevel.tools.loaddump.common.model.ObjectStatus;
import com.veldevel.tools.loaddump.common.model.SubFile;
import com.veldevel.tools.loaddump.common.model.TaskDetail;
import com.veldevel.tools.loaddump.common.model.TaskState;
import com.veldevel.tools.loaddump.common.thread.ExecutorTemplate;
import com.veldevel.tools.loaddump.common.thread.NamedThreadFactory;
import com.veldevel.tools.loaddump.loader.reader.SchemaFileReaderV2;
import com.veldevel.tools.loaddump.loader.remap.RemapDdlPreflight;
import com.veldevel.tools.loaddump.loader.remap.RemapObjectId;
import com.veldevel.tools.loaddump.loader.restore.DatabaseBootstrap;
import com.veldevel.tools.loaddump.resource.ResourceFinderV2;
import com.veldevel.tools.loaddump.resource.ResourceV2;
import com.veldevel.tools.loaddump.utils.DBUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchemaFileLoader extends AbstractLoader {

    private static final Logger log = LoggerFactory.getLogger(SchemaFileLoader.class);

    private ExecutorService writerExecutor;
    private TaskDetail databaseRestoreTask;

    public SchemaFileLoader(LoadParameter parameter) {
        super(parameter);
    }

    @Override
    protected ILoader doPrepare(List<SubFile> subFiles) throws Exception {
        ExecutorTemplate.setPoolSize(parameter.getThreads());

        // An empty sub-file list is accepted only when database restore is enabled, in which case
        // the only work is the restore task.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(subFiles) || parameter.isDatabaseRestoreEnabled(),
                "The -schema.sql files are not found. No sub-files are generated from path: " +
                        parameter.getFilePath());
        // Remap validation and rewriting happen before schema names are assigned below, and need a
        // remap plan that is already built.
        if (parameter.isTableRemapEnabled()) {
            Preconditions.checkState(parameter.getRemapPlan() != null,
                    "Remap plan is not initialized before schema preparation");
            new RemapDdlPreflight(parameter).validateAndRewrite(subFiles);
        }

        String databaseName = parameter.getDatabaseName();
        ServerMode serverMode = parameter.getDatabase().getServerMode();
        String schemaName = DBUtils.extractObjectName(databaseName, serverMode);
        // A sub-file's schema comes from its remap target when that target names one; otherwise it
        // is the schema extracted from the configured database name for the server mode.
        for (SubFile subFile : subFiles) {
            RemapObjectId targetObject = subFile.getResource().getTargetObjectId();
            String targetSchemaName = targetObject == null ? null : targetObject.getSchemaName();
            subFile.setSchemaName(targetSchemaName == null ? schemaName : targetSchemaName);
            subFile.setTaskState(TaskState.INITIAL);
            subFile.setTaskDetail(new TaskDetail());
            taskDetailList.add(subFile.getTaskDetail());
        }
        // The restore task is appended after all sub-file tasks, so it is the last entry in
        // taskDetailList.
        if (parameter.isDatabaseRestoreEnabled()) {
            databaseRestoreTask = createDatabaseRestoreTask();
            taskDetailList.add(databaseRestoreTask);
        }

        // One worker runs every DDL job serially. The queue capacity is floored at 1 because
        // ArrayBlockingQueue rejects a capacity of 0, which an empty sub-file list would otherwise
        // produce.
        writerExecutor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(Math.max(1, subFiles.size())),
                new NamedThreadFactory("load-schema-thread-"));

        state = State.PREPARE;
        return this;
    }

    @Override
    protected TaskContext doLoadRecordAsync(List<SubFile> subFiles) {
        throw new UnsupportedOperationException("Load record is unsupported");
    }

    @Override
    public TaskContext doLoadSchemaAsync(List<SubFile> subFiles) throws Exception {
        super.checkState();
        SchemaFileReaderV2 reader = null;
        // With no sub-files the reader stays null, and only the restore wrapper, which checks for
        // null, can receive it.
        if (CollectionUtils.isNotEmpty(subFiles)) {
            reader = new SchemaFileReaderV2(parameter, subFiles);
            reader.setSupervisor(supervisor);
        }
        if (parameter.isDatabaseRestoreEnabled()) {
            // Copied into an effectively final local so the lambda can capture it.
            SchemaFileReaderV2 schemaReader = reader;
            writerExecutor.submit(() -> completeDatabaseRestore(schemaReader, subFiles));
        } else {
            // The reader is non-null on this branch because doPrepare rejects an empty list when
            // restore is disabled.
            writerExecutor.submit(reader);
        }
        state = State.RUNNING;
        return this;
    }

    private TaskDetail createDatabaseRestoreTask() {
        String databaseName = parameter.getDatabaseName();
        TaskDetail detail = new TaskDetail();
        detail.setSchema(databaseName);
        detail.setObject(databaseName);
        detail.setType(ObjectType.DATABASE.getName());
        detail.setTaskType(TaskType.LOAD_SCHEMA);
        detail.setState(TaskState.INITIAL);
        detail.setTotal(1L);
        return detail;
    }

    /**
     * Runs on the writer thread: the reader executes synchronously first, and post-create
     * statements run only if every sub-file succeeded. An empty list passes allMatch, so
     * restore-only runs go straight to post-create. Any exception marks the restore task FAILURE
     * with its root-cause message.
     */
    private void completeDatabaseRestore(SchemaFileReaderV2 reader, List<SubFile> subFiles) {
        try {
            if (reader != null) {
                reader.run();
            }
            Preconditions.checkState(subFiles.stream().allMatch(SubFile::isSuccess),
                    "Object DDL loading failed; database post-create statements were not executed");
            updateDatabaseRestoreTask(TaskState.RUNNING, null);
            DatabaseBootstrap.executePostCreateStatements(parameter);
            updateDatabaseRestoreTask(TaskState.SUCCESS, null);
        } catch (Exception exception) {
            String error = ExceptionUtils.getRootCauseMessage(exception);
            updateDatabaseRestoreTask(TaskState.FAILURE, error);
            log.error("Complete database restore schema lifecycle failed. Reason: {}", error, exception);
        }
    }

    /**
     * Rebuilds the single object status on each call: total is always 1, and count is 1 only for
     * SUCCESS, so RUNNING and FAILURE both report 0 of 1.
     */
    private void updateDatabaseRestoreTask(TaskState state, String error) {
        databaseRestoreTask.setState(state);
        databaseRestoreTask.setError(error);
        databaseRestoreTask.setCount(state == TaskState.SUCCESS ? 1L : 0L);
        databaseRestoreTask.getObjectStatusList().clear();
        databaseRestoreTask.getObjectStatusList().add(new ObjectStatus(
                databaseRestoreTask.getObject(), ObjectType.DATABASE.getName(), new AtomicLong(1),
                new AtomicLong(databaseRestoreTask.getCount()), state));
    }

    @Override
    protected List<SubFile> generateSubFiles() throws Exception {
        return discoverSubFiles(parameter);
    }

    /**
     * Static so callers can discover schema files without a loader. Each resource becomes one
     * unsplit SubFile with index 0 spanning 0 to its total size, and MIX format is kept while
     * anything else becomes DDL.
     */
    public static List<SubFile> discoverSubFiles(LoadParameter parameter) throws Exception {
        DataFormat dataFormat = parameter.getDataFormat();
        ResourceFinderV2 finder = new ResourceFinderV2(parameter);
        List<ResourceV2> resources = finder.listSchemaResources();
        return resources.stream().map(r -> new SubFile(r, 0, 0, r.getTotalSize(),
                dataFormat == DataFormat.MIX ? dataFormat : DataFormat.DDL)).collect(Collectors.toList());
    }

    @Override
    protected String getLoadTaskType() {
        return "Load schema";
    }

    @Override
    protected Collection<TaskDetail> getAdditionalProgressTasks() {
        // Empty when restore is disabled, because databaseRestoreTask is then never created.
        return databaseRestoreTask == null ? Collections.emptyList() : Collections.singletonList(databaseRestoreTask);
    }

    @Override
    public boolean isThreadPoolAlive() {
        return isAlive(writerExecutor);
    }

    @Override
    public void shutdown() throws Exception {
        this.shutdownInternal(false, writerExecutor);
        supervisor.compareAndSet(true, false);
        state = State.TERMINATE;
    }

    @Override
    public void shutdownNow() throws Exception {
        supervisor.compareAndSet(true, false);
        this.shutdownInternal(true, writerExecutor);
        state = State.TERMINATE;
    }
}
