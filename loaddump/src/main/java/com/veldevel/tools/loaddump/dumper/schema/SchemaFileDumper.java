/*
 * Runs schema dumps by submitting this dumper's schema dump tasks to a fixed-size thread pool,
 * then returns at once with the dumper itself as the task context, marked running. Its task
 * generator is a SchemaDumpTaskGenerator built from the same parameters, and record dumping is
 * rejected.
 */
package com.veldevel.tools.loaddump.dumper.schema;

import com.veldevel.tools.loaddump.common.enums.State;
import com.veldevel.tools.loaddump.common.model.DumpParameter;
import com.veldevel.tools.loaddump.common.thread.ThreadPoolBuilder;
import com.veldevel.tools.loaddump.context.TaskContext;
import com.veldevel.tools.loaddump.dumper.AbstractDumper;
import com.veldevel.tools.loaddump.dumper.task.schema.AbstractSchemaDumpTask;
import com.veldevel.tools.loaddump.generator.SchemaDumpTaskGenerator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchemaFileDumper extends AbstractDumper<AbstractSchemaDumpTask> {

    private static final Logger log = LoggerFactory.getLogger(SchemaFileDumper.class);

    public SchemaFileDumper(DumpParameter parameter) {
        super(parameter);
    }

    @Override
    public SchemaDumpTaskGenerator createDumpTaskGenerator() {
        return new SchemaDumpTaskGenerator(this.parameter);
    }

    @Override
    public TaskContext dumpRecordAsync() throws Exception {
        // Record dumps always fail here with UnsupportedOperationException, so callers must use
        // the schema path.
        throw new UnsupportedOperationException("not implement");
    }

    @Override
    public TaskContext dumpSchemaAsync() throws Exception {
        super.checkState();
        int corePoolSize = this.parameter.getThreads();
        // Core and maximum sizes are both the configured thread count, and the queue size equals
        // the task count, e.g. 4 threads and 10 tasks gives a queue size of 10.
        this.defaultExecutor = new ThreadPoolBuilder()
                .setCorePoolSize(corePoolSize)
                .setMaximumPoolSize(corePoolSize)
                .setQueueSize(this.dumpTasks.size())
                .setThreadPrefixName("dump-schema-thread-").build();
        this.dumpTasks.forEach(t -> this.defaultExecutor.submit(t));
        log.info("Start {} schema dump threads for {} dump tasks finished.", corePoolSize, this.dumpTasks.size());
        // The state changes only after every task has been submitted, and the method does not wait
        // for any task to finish.
        this.state = State.RUNNING;
        return this;
    }

}
