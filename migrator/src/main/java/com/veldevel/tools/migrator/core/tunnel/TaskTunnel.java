package com.veldevel.tools.migrator.core.tunnel;

import com.veldevel.tools.migrator.core.meta.JobMeta;
import com.veldevel.tools.migrator.core.meta.TaskMeta;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tasks from the generator to the readers. It keeps every task put in, so that the job can tell
 * when the generator is done and every one of its tasks has succeeded.
 */
public class TaskTunnel extends BufferTunnel<TaskMeta> {
    private static final Logger log = LoggerFactory.getLogger(TaskTunnel.class);

    private final Queue<TaskMeta> tasks = new ConcurrentLinkedQueue<>();

    public TaskTunnel(JobMeta jobMeta) {
        super(jobMeta);
    }

    @Override
    public void putInternal(TaskMeta taskMeta) throws InterruptedException {
        // Recording the task before queueing it means a reader cannot finish a task that
        // isFinished does not yet count. Tasks are never removed from this list.
        tasks.add(taskMeta);
        super.putInternal(taskMeta);
    }

    /**
     * The generator (the producer) has left and every task it put in has succeeded.
     */
    public boolean isFinished() {
        // If no task was ever put, allMatch on the empty stream is true, so this turns true as
        // soon as the producer leaves.
        return isProducerEmpty() && tasks.stream().allMatch(task -> task.getTaskStatus().isTaskSuccess());
    }

    @Override
    public void report() {
        log.info("Job[{}] tasks: {} generated, {} succeeded, {} queued", jobMeta.getJobId(), tasks.size(),
                tasks.stream().filter(task -> task.getTaskStatus().isTaskSuccess()).count(), queue.size());
    }
}
