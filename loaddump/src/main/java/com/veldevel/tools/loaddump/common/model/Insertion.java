/*
 * Carries one batch of records for insertion into the table named by its SubFile. It also holds
 * the column and field name lists, an SQL context, the batch byte size, a partition ID, a leader
 * server, and flags for retry, commit and execution mode. Schema and table names are read through
 * the SubFile, so it must be set before getSchema or getTable is called. clearAll releases the
 * records and SQL context and resets the per-attempt state. Java serialization succeeds only if
 * the referenced SubFile, Record and SqlContext objects are serializable too.
 */
package com.veldevel.tools.loaddump.common.model;

import java.io.Serializable;
import java.util.List;
import java.util.Optional;

public class Insertion implements Serializable {
    private static final long serialVersionUID = -3924066851740506161L;

    private SubFile subFile;
    private boolean retry;
    private boolean commit;
    private List<String> fullColumnNameList;
    private List<String> fieldNameList;
    private List<Record> recordList;
    private SqlContext sqlContext;
    private long byteSize;
    /**
     * BATCH is the default and clearAll restores it; SERIAL is the only other mode.
     */
    private Mode mode = Mode.BATCH;
    private boolean retried;
    private long partitionId;
    private String leaderServer;

    /**
     * The retry flag comes from isShouldRetry; commit and retried start false, and the lists and
     * SQL context start null.
     */
    public Insertion(SubFile subFile, long partitionId, boolean isShouldRetry) {
        this.subFile = subFile;
        this.retry = isShouldRetry;
        this.partitionId = partitionId;
    }

    /**
     * 当前insertion所属文件的schema名称
     */
    public String getSchema() {
        // Throws NullPointerException when subFile is null, as after the no-arg constructor.
        return getSubFile().getSchemaName();
    }

    /**
     * 当前insertion所属文件的table名称
     */
    public String getTable() {
        return getSubFile().getObjectName();
    }

    /**
     * 返回待插入记录数
     */
    public int getRecordCount() {
        // A null record list counts as 0, as after clearAll, so callers need no null check.
        return Optional.ofNullable(getRecordList()).map(List::size).orElse(0);
    }

    /**
     * 清理资源
     */
    public void clearAll() {
        // Resets the byte size, retry, retried and mode, but leaves commit, partitionId, subFile
        // and leaderServer as they were.
        this.byteSize = 0;
        this.retry = false;
        this.retried = false;
        this.mode = Mode.BATCH;
        // The SQL context is cleared before the reference is dropped, so getSqlContext returns
        // null afterwards.
        if (sqlContext != null) {
            sqlContext.clearAll();
            sqlContext = null;
        }
        if (recordList != null) {
            // Each record is cleared before the list is emptied. The list is the same object
            // passed to setRecordList, so the caller's list is emptied too.
            for (Record r : recordList) {
                r.clearAll();
            }
            recordList.clear();
            recordList = null;
        }
        if (this.fullColumnNameList != null) {
            this.fullColumnNameList = null;
        }
        if (this.fieldNameList != null) {
            this.fieldNameList = null;
        }
    }

    public void setPartitionId(long partitionId) {
        this.partitionId = partitionId;
    }

    public void setRetry(boolean retry) {
        this.retry = retry;
    }

    public void setCommit(boolean commit) {
        this.commit = commit;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setRetried(boolean retried) {
        this.retried = retried;
    }

    public void setSqlContext(SqlContext sqlContext) {
        this.sqlContext = sqlContext;
    }

    public void setByteSize(long byteSize) {
        this.byteSize = byteSize;
    }

    public void setSubFile(SubFile subFile) {
        this.subFile = subFile;
    }

    public void setLeaderServer(String leaderServer) {
        this.leaderServer = leaderServer;
    }

    public void setRecordList(List<Record> recordList) {
        this.recordList = recordList;
    }

    public void setFieldNameList(List<String> fieldNameList) {
        this.fieldNameList = fieldNameList;
    }

    public void setFullColumnNameList(List<String> fullColumnNameList) {
        this.fullColumnNameList = fullColumnNameList;
    }

    public long getPartitionId() {
        return partitionId;
    }

    public boolean isRetry() {
        return retry;
    }

    public boolean isCommit() {
        return commit;
    }

    public Mode getMode() {
        return mode;
    }

    public boolean isRetried() {
        return retried;
    }

    public SqlContext getSqlContext() {
        return sqlContext;
    }

    public long getByteSize() {
        return byteSize;
    }

    public SubFile getSubFile() {
        return subFile;
    }

    public String getLeaderServer() {
        return leaderServer;
    }

    public List<Record> getRecordList() {
        return recordList;
    }

    public List<String> getFieldNameList() {
        return fieldNameList;
    }

    public List<String> getFullColumnNameList() {
        return fullColumnNameList;
    }

    public Insertion() {}

    public enum Mode {
        /**
         * 串行模式
         */
        SERIAL,
        /**
         * 批量模式
         */
        BATCH
    }
}
