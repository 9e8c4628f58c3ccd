/*
 * Prepares and runs a schema-loading job on a single writer thread. prepare asks the subclass hook
 * generateSubFiles for the schema files and rejects an empty result. It gives every sub-file the
 * target schema name, INITIAL state and its own TaskDetail, which also goes into taskDetailList.
 * It then builds a one-thread writer pool whose queue is sized to the sub-file count. Record
 * loading is refused, and both shutdown paths stop that pool, clear the supervisor flag and set
 * the state to TERMINATE.
 */
package com.veldevel.tools.loaddump.loader.schema;

import com.google.common.base.Preconditions;
import com.veldevel.tools.loaddump.common.enums.State;
import com.veldevel.tools.loaddump.common.enums.ServerMode;
import com.veldevel.tools.loaddump.common.model.LoadParameter;
import com.veldevel.tools.loaddump.common.model.ServerStatus;
import com.veldevel.tools.loaddump.common.model.SubFile;
import com.veldevel.tools.loaddump.common.model.TaskDetail;
import com.veldevel.tools.loaddump.common.model.TaskState;
import com.veldevel.tools.loaddump.common.thread.ExecutorTemplate;
import com.veldevel.tools.loaddump.common.thread.ThreadPoolBuilder;
import com.veldevel.tools.loaddump.context.TaskContext;
import com.veldevel.tools.loaddump.loader.AbstractLoader;
import com.veldevel.tools.loaddump.loader.ILoader;
import com.veldevel.tools.loaddump.utils.DBUtils;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 抽象元数据加载器
 */
public abstract class AbstractSchemaFileLoader extends AbstractLoader {

    private static final Logger log = LoggerFactory.getLogger(AbstractSchemaFileLoader.class);

    public AbstractSchemaFileLoader(LoadParameter parameter) {
        super(parameter);
    }

    /**
     * 会在 {@link #loadSchemaAsync()} 方法调用之前先调用
     */
    @Override
    public ILoader prepare() throws Exception {
        // Applies the configured thread count to ExecutorTemplate; the writer pool built below
        // stays at one thread whatever this value is.
        ExecutorTemplate.setPoolSize(parameter.getThreads());

        // 尝试生成待加载的子文件列表，这里不支持不生成文件列表，所以若为空需要抛出错误.
        List<SubFile> subFiles = generateSubFiles();
        // Preconditions throws IllegalArgumentException with this message, so prepare stops before
        // any sub-file is stamped or any pool is created.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(subFiles), "The -schema.sql files are not found.");
        this.parameter.setSubFiles(subFiles);

        String databaseName = parameter.getDatabaseName();
        ServerMode serverMode = parameter.getDatabase().getServerMode();
        // The schema name is derived once from the database name under the server mode's naming
        // rules, and the same value goes to every sub-file.
        String schemaName = DBUtils.extractObjectName(databaseName, serverMode);
        for (SubFile subFile : subFiles) {
            // 构造对象名称映射
            subFile.setSchemaName(schemaName);

            // 初始状态
            subFile.setTaskState(TaskState.INITIAL);
            // Each sub-file gets a fresh TaskDetail, and the loop adds it to taskDetailList,
            // giving one entry per sub-file.
            subFile.setTaskDetail(new TaskDetail());
            this.taskDetailList.add(subFile.getTaskDetail());
        }

        // 初始化线程池
        super.setWriterExecutor(new ThreadPoolBuilder().setCorePoolSize(1).setMaximumPoolSize(1)
            .setQueueSize(subFiles.size()).setThreadPrefixName("load-schema-thread-").build());

        this.state = State.PREPARE;
        return this;
    }

    @Override
    public TaskContext loadRecordAsync() throws Exception {
        // Only schema loading is offered here; any caller asking for record loading gets
        // UnsupportedOperationException.
        throw new UnsupportedOperationException("Load record is unsupported");
    }

    @Override
    public ServerStatus getServerStatus() {
        // 返回空的服务器状态
        return new ServerStatus();
    }

    @Override
    public boolean isThreadPoolAlive() {
        return isAlive(writerExecutor);
    }

    @Override
    public void shutdown() throws Exception {
        shutdownInternal(false, writerExecutor);
        // The graceful path lets the pool wind down before the supervisor flag is cleared;
        // compareAndSet changes the flag only when it is still true.
        supervisor.compareAndSet(true, false);
        this.state = State.TERMINATE;
    }

    @Override
    public void shutdownNow() throws Exception {
        // The forced path clears the supervisor flag first, then stops the pool immediately, the
        // reverse of the order in shutdown.
        supervisor.compareAndSet(true, false);
        shutdownInternal(true, writerExecutor);
        this.state = State.TERMINATE;
    }
}
