package com.veldevel.tools.migrator.core.data;

import com.veldevel.tools.migrator.common.configure.DirtyRowAction;
import com.veldevel.tools.migrator.common.element.PrimaryKey;
import com.veldevel.tools.migrator.common.enums.ErrorType;
import com.veldevel.tools.migrator.common.exception.UnExpectedException;
import com.veldevel.tools.migrator.core.handler.DataWriterHandler;
import com.veldevel.tools.migrator.core.handler.MultiGetHandler;
import com.veldevel.tools.migrator.core.meta.TaskMeta;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Groups the batches read or written in one transaction; the first batch is the main table and the
 * rest are sub-tables, in the order they were added.
 */
public class TransRows extends AbstractData {
    private static final Logger log = LoggerFactory.getLogger(TransRows.class);

    private List<BatchRows> batchRowsList = new ArrayList<>(1);
    private TaskMeta ownerTaskMeta = null;
    private int readRowCount = 0;
    private int rowCount = 0;
    private long dataSize = 0;
    private ErrorType errorType = ErrorType.CLEAN;
    private String errorMsg = null;
    private boolean finished = false;
    private PrimaryKey cursorKey = null;
    // flag for remigrate
    private boolean isDirty = false; // dirty tag
    private boolean hasDirty = false; // target dirty

    @Override
    public AbstractData getOwner() {
        return ownerTaskMeta;
    }

    public TaskMeta getOwnerTaskMeta() {
        return ownerTaskMeta;
    }

    public void setOwnerTaskMeta(TaskMeta ownerTaskMeta) {
        this.ownerTaskMeta = ownerTaskMeta;
    }

    /**
     * Adds the batch's counts and size to the totals, claims ownership of it and keeps it in the
     * list, so it takes part in write, check and delete.
     */
    public void addBatchRows(BatchRows rows) {
        this.rowCount += rows.getRowCount();
        this.dataSize += rows.getDataSize();
        this.readRowCount += rows.getReadRowCount();
        rows.setOwnerTransRows(this);
        this.batchRowsList.add(rows);
    }

    /**
     * Counts the batch and claims ownership of it but does not keep it, so its rows are never
     * written, checked or deleted through this object.
     */
    public void addReadRows(BatchRows rows) {
        this.rowCount += rows.getRowCount();
        this.dataSize += rows.getDataSize();
        this.readRowCount += rows.getReadRowCount();
        rows.setOwnerTransRows(this);
    }

    public int getReadRowCount() {
        return readRowCount;
    }

    public int getRowCount() {
        return rowCount;
    }

    public long getDataSize() {
        return dataSize;
    }

    /**
     * Index 0 is the main batch; its key range stands for the whole transaction in logs and in the
     * SCAN check.
     */
    public BatchRows getMainBatchRows() {
        if (this.batchRowsList.size() < 1) {
            throw new UnExpectedException("batch Rows should not be null here");
        }
        return this.batchRowsList.get(0);
    }

    public BatchRows getBatchRows(int i) {
        return this.batchRowsList.get(i);
    }

    public int getBatchRowsCount() {
        return this.batchRowsList.size();
    }

    public PrimaryKey getMinPrimaryKey() {
        return getMainBatchRows().getMinPrimaryKey();
    }

    public PrimaryKey getMaxPrimaryKey() {
        return getMainBatchRows().getMaxPrimaryKey();
    }

    /**
     * Compares these rows with the target rows batch by batch.
     * <p>
     * With DirtyRowAction.REMIGRATE, dirty rows are written again and re-checked
     * instead of failing the check.
     *
     * @param targetTransRows The row data read from the target table.
     * @return false if the target is missing, the batch counts differ, or a batch
     * does not match without remigration or still differs after it; true otherwise.
     */
    public boolean isMatch(TransRows targetTransRows) {
        // With no target rows the check fails at once; the message needs a main batch, so an empty
        // batch list throws here too.
        if (targetTransRows == null) {
            String errMsg = String.format("table name = %s, srcMinKey = %s, srcMaxKey = %s, srcTransRowCount = %d, "
                            + "targetTransRow is null", this.ownerTaskMeta.getJobMeta().getSourceTableMeta().getName(),
                    this.getMinPrimaryKey().toSqlString(),
                    this.getMaxPrimaryKey().toSqlString(),
                    this.rowCount);
            this.setError(ErrorType.CHECK_RECORD_COUNT_NOT_MATCH, errMsg);
            log.error("check record count not match, " + errMsg);
            return false;
        }
        List<BatchRows> srcBatchRowsList = this.batchRowsList;
        List<BatchRows> targetBatchRowsList = targetTransRows.batchRowsList;
        // Batches are compared by position, so a different batch count already means the tables
        // differ.
        if (srcBatchRowsList.size() != targetBatchRowsList.size()) {
            String errMsg = String.format("srcCount = %d, targetCount = %d", srcBatchRowsList.size(), targetBatchRowsList.size());
            this.setError(ErrorType.CHECK_TABLE_COUNT_NOT_MATCH, errMsg);
            log.error("check table counts are not matched, " + errMsg);
            return false;
        }
        for (int i = 0; i < srcBatchRowsList.size(); i++) {
            // Under REMIGRATE a mismatching batch does not fail the check; it falls into the
            // rewrite-and-recheck path below.
            if (srcBatchRowsList.get(i).isMatch(targetBatchRowsList.get(i)) ||
                    ownerTaskMeta.getJobMeta().getDirtyRowAction().equals(DirtyRowAction.REMIGRATE)) {
                if (ownerTaskMeta.getJobMeta().getDirtyRowAction().equals(DirtyRowAction.REMIGRATE)) {
                    // hasDirty is set from outside during the comparison; without dirty rows there
                    // is nothing to rewrite, so the batch passes.
                    if (hasDirty) {
                        try {
                            // 重新写
                            DataWriterHandler.write(this);

                            int retryCount = 10;
                            // 初始等待时间10ms，最大失败等待时间5s中
                            int initSleepTimeMs = 10, maxSleepTimeMs = 5000;
                            int sleepTimeMs = initSleepTimeMs;

                            try {
                                Thread.sleep(initSleepTimeMs);
                            } catch (InterruptedException e) {
                                log.info("interrupted", e);
                            }
                            // 有异常也会进行10次重试
                            boolean isMatchResult = false;
                            // Stops as soon as a recheck leaves no dirty rows or the tries are
                            // used up; if the target still differs after the last try, the check
                            // returns false.
                            for (int idx = 0; hasDirty && idx < retryCount; ++idx) {
                                try {
                                    // 对应行重新读，重新比较
                                    resetDirty();
                                    TransRows newTargetTransRows = MultiGetHandler.multiGetTargetTransRows(this);

                                    List<BatchRows> newTargetBatchRowsList = newTargetTransRows.batchRowsList;
                                    // 再次比较
                                    if (!srcBatchRowsList.get(i).isMatch(newTargetBatchRowsList.get(i))) {
                                        log.warn(String.format("after remigrate,data is not match,will retry,  %d/%d", idx+1, retryCount));
                                    } else {
                                        log.warn("after remigrate,data is match");
                                    }
                                } catch (SQLException e) {
                                    // Only a SQL failure on the last try is rethrown; it is caught
                                    // by the outer handler, logged, and the check fails.
                                    if (idx >= retryCount - 1) {
                                        log.warn("exception comes, this is the last round", e);
                                        throw e;
                                    } else {
                                        log.warn(String.format("exception comes, will retry, %d/%d", idx+1, retryCount), e);
                                    }
                                }
                                // 未命中要sleep
                                if (hasDirty) {
                                    log.info(String.format("still not match, will sleep for %d ms", sleepTimeMs));
                                    try {
                                        Thread.sleep(sleepTimeMs);
                                    } catch (InterruptedException e) {
                                        log.info("interrupted", e);
                                        // An interrupt ends the retries once the current round is
                                        // over.
                                        retryCount = 0;
                                    }
                                    // Doubles the wait each round up to 5000 ms: 10, 20, 40 …
                                    // 2560, then 5000.
                                    sleepTimeMs = sleepTimeMs * 2 > maxSleepTimeMs ? maxSleepTimeMs : sleepTimeMs * 2;
                                }
                            }
                            if (hasDirty) {
                                log.error("after remigrate, data is still not match");
                                return false;
                            }
                        } catch (SQLException e) {
                            log.error(String.format("table %s remigrate failed, cause %s", this.ownerTaskMeta.getJobMeta().getSourceTableMeta().getName(), e));
                            // The recheck may have cleared the dirty marks, so the batch is marked
                            // dirty to keep it from being deleted unverified.
                            setDirty(true);
                            return false;
                        }
                    }
                }

            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    public void setError(ErrorType type, String errorMessage) {
        boolean throwError = true;
        this.errorType = type;
        this.errorMsg = errorMessage;
        this.isDirty = true;
        switch (type) {
            case CHECK_RECORD_COUNT_NOT_MATCH:
            case CHECK_ROW_NOT_EXISTS_IN_TARGET:
                // A missing or short target row is tolerated under an imprecise save point or
                // REMIGRATE, so the job can retry instead of failing.
                if ((this.ownerTaskMeta.getJobMeta().isEnableImpreciseSavePoint() ||
                        this.ownerTaskMeta.getJobMeta().getDirtyRowAction().equals(DirtyRowAction.REMIGRATE))) {
                    throwError = false;
                }
                break;
            default:
                break;
        }
        this.ownerTaskMeta.getJobMeta().getJobStat().addUnMatchedRowCount(this.rowCount);

        if (throwError) {
            super.setError(type, errorMessage);
        }
    }

    public ErrorType getErrorType() {
        return errorType;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public PrimaryKey getCursorKey() {
        return cursorKey;
    }

    public void setCursorKey(PrimaryKey cursorKey) {
        this.cursorKey = cursorKey;
    }

    public boolean hasSubTable() {
        return this.batchRowsList.size() > 1;
    }

    public boolean isDirty() {
        return isDirty;
    }

    public void setDirty(boolean dirty) {
        isDirty = dirty;
    }

    /**
     * Clears the dirty marks here and on every batch before a recheck starts.
     */
    public void resetDirty() {
        isDirty = false;
        hasDirty = false;
        for (BatchRows batchRows:batchRowsList) {
            batchRows.resetDirtyRows();
        }
    }

    public void setHasDirty(boolean hasDirty) {
        this.hasDirty = hasDirty;
    }
}
