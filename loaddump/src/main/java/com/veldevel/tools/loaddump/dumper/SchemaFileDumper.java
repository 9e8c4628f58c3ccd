/*
 * Dumps schema definitions by supplying AbstractDumper with the pieces it calls: which object
 * types and names to dump (the parameter's white list), how to split each type's names into task
 * groups, the generator that builds schema tasks and a fixed-size thread pool to run them. The
 * thread count from DumpParameter sizes both the table grouping and the pool. Record dumping is
 * not supported here, and the submission hooks only log.
 */
package com.veldevel.tools.loaddump.dumper;

import com.google.common.collect.Lists;
import com.veldevel.tools.loaddump.common.TaskContext;
import com.veldevel.tools.loaddump.common.enums.ObjectType;
import com.veldevel.tools.loaddump.common.exception.NoTaskGeneratedException;
import com.veldevel.tools.loaddump.common.model.DumpParameter;
import com.veldevel.tools.loaddump.common.model.TaskState;
import com.veldevel.tools.loaddump.common.thread.NamedThreadFactory;
import com.veldevel.tools.loaddump.dumper.task.AbstractDumpTask;
import com.veldevel.tools.loaddump.dumper.task.generator.DumpTaskGenerator;
import com.veldevel.tools.loaddump.dumper.task.generator.SchemaDumpTaskGenerator;
import com.veldevel.tools.loaddump.dumper.task.schema.AbstractSchemaDumpTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Schema file dumper Implementation
 */
public class SchemaFileDumper extends AbstractDumper<AbstractSchemaDumpTask> {

    private static final Logger log = LoggerFactory.getLogger(SchemaFileDumper.class);

    public SchemaFileDumper(DumpParameter parameter) {
        super(parameter);
    }

    @Override
    public void syncTasksStateFinally() {
    }

    @Override
    public TaskContext dumpRecordAsync() {
        // Always throws, so callers must not use this dumper to dump records.
        throw new UnsupportedOperationException("not implement");
    }

    @Override
    protected void prepareForRetry(List<AbstractDumpTask> persistTasks) {
        // Keeps the object types of persisted schema tasks whose state is anything other than
        // SUCCESS; non-schema tasks are ignored.
        List<ObjectType> unfinishedSchemaTaskObjectTypes = persistTasks.stream()
                .filter(e -> TaskState.SUCCESS != e.getTaskState() && e instanceof AbstractSchemaDumpTask)
                .map(e -> ObjectType.valueOfName(e.getObjectType()))
                .collect(Collectors.toList());
        if (unfinishedSchemaTaskObjectTypes.isEmpty()) {
            // Aborts the retry when every schema task already succeeded.
            throw new NoTaskGeneratedException("All the schema dump task have already finished, no need to retry");
        }
        parameter.removeFinishedObjectTypes(unfinishedSchemaTaskObjectTypes);
    }

    @Override
    protected List<Set<String>> groupByConcurrentSpec(ObjectType objectType, Set<String> objectNames) {
        if (ObjectType.TABLE != objectType) {
            // Only tables are split, so each other type becomes a single group.
            return Collections.singletonList(objectNames);
        }
        int groupCount = objectNames.size() / parameter.getThreads();
        int mod = objectNames.size() % parameter.getThreads();
        // The group size is the ceiling of names divided by threads. For example, 10 tables on 4
        // threads gives size 3 and groups of 3, 3, 3 and 1, while 3 tables on 4 threads gives
        // three groups of 1. Which names share a group follows the input set's iteration order.
        return Lists.partition(new ArrayList<>(objectNames),
                mod == 0 ? groupCount : groupCount + 1).stream()
                .map(HashSet::new)
                .collect(Collectors.toList());
    }

    @Override
    protected void preDumpTasksSubmitted(ObjectType objectType, List<AbstractSchemaDumpTask> dumpTasks) {
        // do nothing
    }

    @Override
    protected void postDumpTasksSubmitted(ObjectType objectType, List<AbstractSchemaDumpTask> dumpTasks) {
        // do nothing
    }

    @Override
    protected void postAllDumpTasksSubmitted(List<AbstractSchemaDumpTask> dumpTasks) {
        log.info("Start {} schema dump threads for {} dump tasks finished.",
                parameter.getThreads(), dumpTasks.size());
    }

    @Override
    protected Map<ObjectType, Set<String>> getToBeDumpedObjectType2ObjectNames() {
        return parameter.getWhiteListMap();
    }

    @Override
    protected DumpTaskGenerator<AbstractSchemaDumpTask> createDumpTaskGenerator(
            @NonNull ThreadPoolExecutor executor) {
        // The executor argument is not used; the generator is built from the parameter alone.
        return new SchemaDumpTaskGenerator(parameter);
    }

    @Override
    protected ExecutorService createDumpTaskThreadPool() {
        // Core and maximum sizes are equal, so the pool stays at the thread count, and the
        // unbounded queue holds extra tasks instead of rejecting them.
        return new ThreadPoolExecutor(parameter.getThreads(), parameter.getThreads(),
                0L, TimeUnit.SECONDS, new LinkedBlockingDeque<>(),
                new NamedThreadFactory("dump-schema-thread-"));
    }

}
