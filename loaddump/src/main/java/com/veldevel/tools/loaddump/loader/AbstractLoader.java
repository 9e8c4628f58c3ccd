/*
 * Loads a database from a list of sub-files. The list is filled once by generateSubFiles during
 * prepare and then handed unchanged to the subclass hooks for preparation, schema loading and
 * record loading. Subclasses fill taskDetailList, and that list drives the summary, the failure
 * list, the completion and success checks, and the runtime metrics. Progress averages the per-file
 * percentages plus any extra tasks a subclass exposes, and uses the task details instead when
 * there are no sub-files. prepare must run before either load method, or the hooks receive an
 * empty list.
 */
package com.veldevel.tools.loaddump.loader;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.veldevel.tools.loaddump.common.TaskContext;
import com.veldevel.tools.loaddump.common.enums.State;
import com.veldevel.tools.loaddump.common.model.LoadParameter;
import com.veldevel.tools.loaddump.common.model.Progress;
import com.veldevel.tools.loaddump.common.model.RuntimeMetrics;
import com.veldevel.tools.loaddump.common.model.SubFile;
import com.veldevel.tools.loaddump.common.model.Summary;
import com.veldevel.tools.loaddump.common.model.TaskDetail;
import com.veldevel.tools.loaddump.utils.CollectionUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link ILoader}类的抽象实现
 */
public abstract class AbstractLoader extends TaskContext
        implements ILoader {

    private static final Logger log = LoggerFactory.getLogger(AbstractLoader.class);

    /**
     * 状态持有
     */
    protected State state = State.INITIAL;

    /**
     * 运行状态标志，为true代表监督者处于工作中
     */
    protected final AtomicBoolean supervisor;

    /**
     * 命令行配置参数
     */
    protected final LoadParameter parameter;

    /**
     * 任务详情列表
     */
    protected final List<TaskDetail> taskDetailList;

    /**
     * Filled only by prepare; the progress calculation also reads it to choose between file-based
     * and task-based progress.
     */
    private final List<SubFile> subFiles;

    /**
     * The supervisor flag starts true, and both lists start empty with capacity 16.
     */
    protected AbstractLoader(LoadParameter parameter) {
        this.parameter = parameter;
        this.supervisor = new AtomicBoolean(true);
        this.subFiles = new ArrayList<>(16);
        this.taskDetailList = new ArrayList<>(16);
    }

    /**
     * 检查运行状态，未准备、运行中或已终止时抛出异常
     */
    protected void checkState() throws Exception {
        // Passes only when the state is none of INITIAL, RUNNING or TERMINATE; otherwise
        // Preconditions throws IllegalStateException with the matching message.
        Preconditions.checkState(this.state != State.INITIAL, "Not prepared");
        Preconditions.checkState(this.state != State.RUNNING, "It's already running");
        Preconditions.checkState(this.state != State.TERMINATE, "It's already terminated");
    }

    /**
     * Each call appends to the same list, so a second call adds its generated files after those
     * already held.
     */
    @Override
    public ILoader prepare() throws Exception {
        // 获取待导入文件
        subFiles.addAll(generateSubFiles());
        return doPrepare(subFiles);
    }

    /**
     * Receives the same list that prepare filled, so it relies on prepare having run first.
     */
    @Override
    public TaskContext loadRecordAsync() throws Exception {
        return doLoadRecordAsync(subFiles);
    }

    /**
     * Shares the sub-file list with the record loader; neither hook gets its own copy.
     */
    @Override
    public TaskContext loadSchemaAsync() throws Exception {
        return doLoadSchemaAsync(subFiles);
    }

    /**
     * 根据待导入文件进行导入前的准备
     */
    protected abstract ILoader doPrepare(List<SubFile> subFiles) throws Exception;

    /**
     * 异步提交数据导入任务
     */
    protected abstract TaskContext doLoadRecordAsync(List<SubFile> subFiles) throws Exception;

    /**
     * 异步提交建表任务
     */
    protected abstract TaskContext doLoadSchemaAsync(List<SubFile> subFiles) throws Exception;

    /**
     * 获取任务类型，用于日志打印，例如返回 "Load record"
     */
    protected abstract String getLoadTaskType();

    /**
     * 生成待导入文件信息
     *
     * @return 待导入文件信息列表
     */
    protected abstract List<SubFile> generateSubFiles() throws Exception;

    @Override
    public Summary getSummary() {
        return new Summary("All Load Tasks In Database [" + parameter.getDatabaseName() + "] Finished",
                getAllTaskDetails());
    }

    /**
     * For example, two files at 100% (finished) and 40%, plus one extra task at count 30 of total
     * 60, give 100+40+50 = 190 over 3 entries, so 63.33% with 1 loaded. An unfinished extra task
     * whose total is 0 adds to the entry count but not to the percentage.
     */
    @Override
    public Progress getProgress() {
        if (subFiles.isEmpty()) {
            return progressFromTaskDetails();
        }
        double totalPercent = 0;
        int loadedFiles = 0;
        int totalFiles = subFiles.size();

        for (SubFile subFile : subFiles) {
            if (subFile.isFinished()) {
                loadedFiles += 1;
            }
            totalPercent += subFile.getProgress();
        }
        for (TaskDetail detail : getAdditionalProgressTasks()) {
            if (detail == null) {
                continue;
            }
            totalFiles += 1;
            if (detail.isFinished()) {
                loadedFiles += 1;
                totalPercent += 100.0;
            } else if (detail.getTotal() > 0) {
                double percent = 100.0 * detail.getCount() / detail.getTotal();
                totalPercent += Math.min(percent, 100.0);
            }
        }
        return createProgress(loadedFiles, totalFiles, totalPercent);
    }

    /**
     * Null entries still count in totalTasks, because the size includes them, but they add neither
     * a finished task nor any percentage, so they lower the average.
     */
    private Progress progressFromTaskDetails() {
        int totalTasks = taskDetailList.size();
        int finishedTasks = 0;
        double totalPercent = 0;
        for (TaskDetail detail : taskDetailList) {
            if (detail == null) {
                continue;
            }
            if (detail.isFinished()) {
                finishedTasks += 1;
                totalPercent += 100.0;
            } else if (detail.getTotal() > 0) {
                double percent = 100.0 * detail.getCount() / detail.getTotal();
                totalPercent += Math.min(percent, 100.0);
            }
        }
        return createProgress(finishedTasks, totalTasks, totalPercent);
    }

    /**
     * Returning early on zero tasks avoids a division by zero. Otherwise the mean is rounded
     * half-up to two places (190/3 = 63.333… becomes 63.33), and the remaining count is total
     * minus finished.
     */
    private Progress createProgress(int finishedTasks, int totalTasks, double totalPercent) {
        if (totalTasks == 0) {
            return new Progress(0, 0, 0.0);
        }
        BigDecimal per = new BigDecimal(totalPercent / totalTasks);
        double percent = per.setScale(2, RoundingMode.HALF_UP).doubleValue();
        // 进度超过 100% 的，显示为 99.99%
        percent = percent > 100.0 ? 99.99 : percent;
        return new Progress(finishedTasks, totalTasks - finishedTasks, percent);
    }

    /**
     * Hook for subclasses that have tasks outside the sub-file list; the default adds nothing to
     * getProgress.
     */
    protected Collection<TaskDetail> getAdditionalProgressTasks() {
        return Collections.emptyList();
    }

    @Override
    public Collection<TaskDetail> getAllTaskDetails() {
        // Read-only view over the live list, so details added later show up through it.
        return Collections.unmodifiableCollection(taskDetailList);
    }

    /**
     * An empty or null list logs a warning and returns a new empty list; null entries are skipped.
     */
    @Override
    public Collection<TaskDetail> getFailureTaskDetails() {
        Collection<TaskDetail> taskDetails = taskDetailList;
        if (CollectionUtils.isEmpty(taskDetails)) {
            log.warn("{} task details are empty, please check it....", getLoadTaskType());
            return Lists.newArrayList();
        }
        return taskDetails.stream().filter(e -> e != null && e.isFailure()).collect(Collectors.toList());
    }

    /**
     * Returns false for an empty list rather than true. A single null entry also makes the result
     * false.
     */
    @Override
    public boolean isAllTasksFinished() {
        Collection<TaskDetail> taskDetails = taskDetailList;
        if (CollectionUtils.isEmpty(taskDetails)) {
            log.warn("{} task details are empty, please check it....", getLoadTaskType());
            return false;
        }
        return taskDetails.stream().allMatch(e -> e != null && e.isFinished());
    }

    /**
     * Same rules as isAllTasksFinished, but each detail must report success instead of completion.
     */
    @Override
    public boolean isAllTasksSuccessed() {
        Collection<TaskDetail> taskDetails = taskDetailList;
        if (CollectionUtils.isEmpty(taskDetails)) {
            log.warn("{} task details are empty, please check it....", getLoadTaskType());
            return false;
        }
        return taskDetails.stream().allMatch(e -> e != null && e.isSuccess());
    }

    /**
     * Throughput and mean rate are fixed at zero. Count and total are summed over every task
     * detail, and progress comes from getProgress.
     */
    @Override
    public RuntimeMetrics getRuntimeMetrics() {
        RuntimeMetrics runtimeMetrics = new RuntimeMetrics();
        runtimeMetrics.setThroughput(0L);
        runtimeMetrics.setMeanThroughputRate(0.0D);
        runtimeMetrics.setProgress(getProgress().getProgress());
        runtimeMetrics.setCount(taskDetailList.stream().mapToLong(TaskDetail::getCount).sum());
        runtimeMetrics.setTotal(taskDetailList.stream().mapToLong(TaskDetail::getTotal).sum());
        return runtimeMetrics;
    }

    /**
     * Default does nothing; subclasses may override it to reconcile task states at the end.
     */
    @Override
    public void syncTasksStateFinally() {
    }

}
