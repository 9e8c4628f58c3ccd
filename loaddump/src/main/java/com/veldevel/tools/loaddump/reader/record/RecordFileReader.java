/*
 * Loads one data file into one table. run checks the sub-file's state and marks it visited. It
 * then calls runInternal, which reads records from the file's parser and groups valid rows into
 * one open batch per partition id. Each full batch goes to the ring buffer of its partition's
 * leader server, and leftover batches are flushed at the end. Bad rows go to the bad-record log
 * and count toward the table's error limit in LoadContext. Afterwards run waits for consumers,
 * sets the final state and rewrites the checkpoint. Every collaborator except the control manager
 * comes only through setters, which must be called before run.
 */
package com.veldevel.tools.loaddump.reader.record;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.lmax.disruptor.RingBuffer;
import com.veldevel.partition.calculator.ObPartIdCalculator;
import com.veldevel.partition.calculator.model.TableEntry;
import com.veldevel.tools.loaddump.common.model.Insertion;
import com.veldevel.tools.loaddump.common.model.LoadParameter;
import com.veldevel.tools.loaddump.common.model.MapObject;
import com.veldevel.tools.loaddump.common.model.SubFile;
import com.veldevel.tools.loaddump.common.model.TableInfo;
import com.veldevel.tools.loaddump.common.model.TaskState;
import com.veldevel.tools.loaddump.context.LoadContext;
import com.veldevel.tools.loaddump.manager.ControlManager;
import com.veldevel.tools.loaddump.metrics.Meter;
import com.veldevel.tools.loaddump.parser.record.AbstractRecordParser;
import com.veldevel.tools.loaddump.parser.record.Record;
import com.veldevel.tools.loaddump.reader.AbstractFileReader;
import com.veldevel.tools.loaddump.common.model.Payload;
import com.veldevel.tools.loaddump.ringbuffer.RingBufferGroup;
import com.veldevel.tools.loaddump.strategy.AdaptiveBatchStrategy;
import com.veldevel.tools.loaddump.utils.CollectionUtils;
import com.veldevel.tools.loaddump.utils.DBUtils;
import com.veldevel.tools.loaddump.utils.ExceptionUtils;
import com.veldevel.tools.loaddump.utils.SerializeUtils;
import com.veldevel.tools.loaddump.utils.SqlUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AbstractFileReader implementation for parsing record files
 */

public class RecordFileReader extends AbstractFileReader {
    private static final Logger log = LoggerFactory.getLogger(RecordFileReader.class);
    protected Meter meter;
    protected SubFile subFile;

    protected TableInfo tableInfo;

    protected TableEntry tableEntry;

    protected RingBufferGroup bufferGroup;

    protected ControlManager controlManager;

    protected AdaptiveBatchStrategy adaptiveBatchStrategy;

    /**
     * Maps table name, then partition id, to a leader server address; getLeaderServer reads it and
     * can add fallback entries to it.
     */
    protected Map<String, Map<Long, String>> tablePartLeaderMap;

    /**
     * Starts as the configured batch size and is replaced once per file by the adaptive strategy
     * when the first record arrives.
     */
    protected int batchSize;
    protected LoadContext loadCtx;
    /**
     * Gates every checkpoint write in updateCheckpoint.
     */
    protected boolean canWrite;

    /**
     * The control manager taken here can be replaced later by setControlManager.
     */
    public RecordFileReader(LoadParameter parameter) {
        super(parameter);
        this.subFiles = parameter.getSubFiles();
        this.controlManager = parameter.getControlManager();
        this.batchSize = parameter.getBatchSize();
        this.canWrite = parameter.isCanWrite();
    }

    @Override
    public void run() {
        try {
            // A sub-file already in the failure state is raised as an error so the catch block
            // records its message; one already successful returns without parsing.
            if (subFile.isFailure()) {
                throw new IllegalArgumentException(subFile.getMessage());
            }
            if (subFile.isSuccess()) {
                return;
            }
            // Counts the batches handed to ring buffers so that waitForAllBatchesConsumed knows
            // how many to expect.
            int totalBatch = 0;
            // Set task status running
            subFile.setTaskState(TaskState.RUNNING);
            // Determine whether it belongs to a retry operation: an earlier run visited the file
            boolean isShouldRetry = parameter.isRetry() && subFile.isVisited();
            // The retry flag is computed before visited is set, so only a later run of an already
            // visited file counts as a retry; the checkpoint write stores the visited mark.
            if (!subFile.isVisited()) {
                subFile.setVisited(true);
                updateCheckpoint();
            }
            if (isShouldRetry) {
                // In a retry scenario, if the target table has neither a primary key nor a non-null unique key,
                // an exception will be thrown
                Preconditions.checkState(
                        CollectionUtils.isNotEmpty(tableInfo.getPrimaryCols()) ||
                                MapUtils.isNotEmpty(tableInfo.getNotNullUniqueKeyMap()),
                        "Table: " + subFile.getObjectName() + " doesn't have primary key or non-null unique keys, " +
                                "so it can not be retried");
            }
            // Start parsing the file
            totalBatch = runInternal(isShouldRetry);
            log.info("File: \"{}\" has been parsed finished", subFile.getUniquePath());
            // Waits for consumers only while the supervisor is still true; a stopped load returns
            // without waiting.
            if (supervisor.get()) {
                loadCtx.waitForAllBatchesConsumed(subFile, totalBatch);
            }
        } catch (Throwable e) {
            // Any Throwable, including an Error, becomes a FAILURE state with the root-cause
            // message; nothing is rethrown, so callers learn of failure only through the sub-file.
            String cause = ExceptionUtils.getRootCauseMessage(e);
            subFile.setMessage(cause);
            subFile.setTaskState(TaskState.FAILURE);
            log.error("Load data file: \"{}\" failed. Reason: {}.",
                    subFile.getUniquePath(), ExceptionUtils.getRootCauseMessage(e));
        } finally {
            // Set current file status
            updateCurrentTaskState();
            updateCheckpoint();
        }
    }

    @Override
    protected int runInternal(boolean isShouldRetry) throws Exception {
        int totalBatch = 0;
        // One open Payload per partition id, so each Insertion carries rows of a single partition.
        Map<Long, Payload> payloadMap = new HashMap<>(16);

        ObPartIdCalculator calculator = null;
        // Direct mode builds no calculator and routes every record to partition 0.
        if (!parameter.isDirectMode()) {
            calculator = connectionKey.createPartitionIdCalculator(tableEntry, subsequentV4);
        }
        // Try-with-resources closes the parser on every exit, including the early returns inside
        // the loop.
        try (AbstractRecordParser currentRecordParser = subFile.createRecordParser(parameter);) {
            List<String> fullColumnNameList = Arrays.asList(tableInfo.getCsvHeaders());
            Iterator<Record> iter = currentRecordParser.iterator();
            boolean autoColumnMapping = parameter.isAutoColumnMapping();
            List<String> fieldNameList = currentRecordParser.getFieldNameList();
            int columnCount = fullColumnNameList.size();
            boolean isFirstRecord = true;
            // The loop ends when the supervisor is cleared, the sub-file is marked failed, or
            // input runs out; the flush below still runs in those cases, but the early returns
            // inside skip it and the finally block drops any buffered rows.
            while (supervisor.get() && !subFile.isFailure() && iter.hasNext()) {
                // Stop when loading of this table should fail
                if (loadCtx.shouldFail(tableInfo.getTable())) {
                    return totalBatch;
                }
                Record record = iter.next();
                // Skip the last record when the file has a footer
                if (subFile.isSkipFooter() && !iter.hasNext()) {
                    String footer =
                            record == null ? "<No Footer>" : record.isValid() ? record.getValues().toString() : record
                                    .getOriginContent();
                    log.debug("Skip footer: \"{}\" finish", footer);
                    continue;
                }

                List<Record> recordList = new ArrayList<>();
                // A parsed but invalid record with text is re-read as SQL into a list of records;
                // an unparsed record passes through unchanged so it reaches the bad-record branch;
                // an invalid blank one yields an empty list and is neither counted nor logged.
                if (record.isParsed()) {
                    // Validate whether the field number is correct
                    if (record.isValid()) {
                        recordList = Lists.newArrayList(record);
                        // At present, the data format in the sql file cannot be guaranteed, and only the parsed data
                        // can be processed as much as possible
                    } else if (StringUtils.isNotBlank(record.getOriginContent())) {
                        recordList = SqlUtils.parseStatement(record, tableInfo);
                    }
                } else {
                    recordList = Lists.newArrayList(record);
                }
                // Parsed count includes rows that later prove bad; updateCurrentTaskState treats
                // parsed minus loaded as the failed count.
                subFile.addParsedCount(recordList.size());
                for (Record singleRecord : recordList) {
                    int byteSize = getByteSize(singleRecord, fileEncoding);
                    // dynamically adjust batch size
                    if (isFirstRecord) {
                        this.batchSize = adaptiveBatchStrategy.getBatchSize(
                                tableInfo.getTable(),
                                byteSize,
                                columnCount,
                                parameter.getBatchSize());
                        isFirstRecord = false;
                        log.debug("Automatic reset batch size {} to {} for loading table \"{}\"",
                                parameter.getBatchSize(), batchSize, tableInfo.getTable());
                    }

                    // The partition is computed from the raw field values through the parser's
                    // index mapping, before cleaning rewrites the record.
                    long partId =
                            parameter.isDirectMode() ? 0L : DBUtils.calculatePartitionId(tableInfo, calculator,
                                    singleRecord, currentRecordParser.getFieldIndexMapping());
                    singleRecord = doCleaning(tableInfo.getSchema(), tableInfo.getTable(), singleRecord);
                    if (fieldNameList == null && autoColumnMapping) {
                        throw new IllegalStateException("Due to non-standard imported data, the corresponding " +
                                "column names cannot be obtained correctly");
                    }
                    if (singleRecord.getValues() == null) {
                        throw new IllegalStateException("Due to non-standard imported data, the corresponding " +
                                        "data cannot be obtained correctly");
                    }
                    // With auto mapping the value count must match the file's field names,
                    // otherwise the table's full column list; for example, five table columns,
                    // mapping off and four values mark the row bad.
                    boolean columnCountMismatchFlag = (autoColumnMapping && singleRecord.getValues().size() != fieldNameList.size())
                            || (!autoColumnMapping && singleRecord.getValues().size() != columnCount);
                    if (singleRecord.isValid() && !columnCountMismatchFlag) {
                        // The same Payload object stays in the map and is reset by enqueue, so it
                        // collects the next rows of that partition.
                        Payload payload = payloadMap.computeIfAbsent(partId, v -> new Payload())
                                .addRecord(singleRecord)
                                .addByteSize(byteSize);
                        // When isShouldCommit reports the batch ready for the current batchSize,
                        // it is sent right away instead of waiting for the final flush.
                        if (payload.isShouldCommit(batchSize)) {
                            enqueue(payload, partId, parameter.isDirectMode(), isShouldRetry, fieldNameList,
                                    fullColumnNameList);
                            ++totalBatch;
                        }
                    } else {
                        // Log the bad record and count it against the error limit
                        CharSequence insertSql = CollectionUtils.isEmpty(singleRecord.getValues()) ? singleRecord
                                .getOriginContent() : tableInfo.toInsertSql(singleRecord, fieldNameList);
                        BAD_RECORD_LOGGER.error("{}\nCause: {}\n", insertSql,
                                StringUtils.isEmpty(singleRecord.getBadCause()) ?
                                        "The number of columns parsed does not match the number of columns in " +
                                                "the table" : singleRecord.getBadCause());
                        // The error limit is counted per table in the shared LoadContext, across
                        // files; the message set here makes updateCurrentTaskState mark the file
                        // FAILURE.
                        if (loadCtx.incrementAndIsExceedMaxErrors(tableInfo.getTable())) {
                            subFile.setMessage("Too many bad records were found in file: " + subFile.getFilePath()
                                    + ". See the bad record in \"ob-loader-dumper.bad\"");
                            return totalBatch;
                        }
                    }
                }
            }
            // Sends each partition's leftover rows as one last batch; for example, with batch size
            // 100, 250 rows of one partition go out as two full batches plus one batch of 50, if
            // isShouldCommit fires at 100 rows.
            if (!payloadMap.isEmpty()) {
                for (Entry<Long, Payload> entry : payloadMap.entrySet()) {
                    if (entry.getValue().getRecordCount() > 0) {
                        enqueue(entry.getValue(), entry.getKey(), parameter.isDirectMode(), isShouldRetry,
                                fieldNameList, fullColumnNameList);
                        ++totalBatch;
                    }
                }
            }
        } finally {
            payloadMap.clear();
        }
        return totalBatch;
    }

    /**
     * Builds the Insertion from the payload and resolves the leader per partition. The payload is
     * reset only after the Insertion has taken its record list and byte size.
     */
    protected void enqueue(Payload payload, long partId, boolean isDirectMode, boolean isRetryMode,
                           List<String> fieldNameList, List<String> fullColumnNameList) throws Exception {
        Insertion insertion = new Insertion(subFile, partId, isRetryMode);
        insertion.setRecordList(payload.getRecordList());
        insertion.setFieldNameList(fieldNameList);
        insertion.setFullColumnNameList(fullColumnNameList);
        insertion.setByteSize(payload.getByteSize());
        insertion.setLeaderServer(isDirectMode ? "0.0.0.0" : getLeaderServer(tableInfo.getTable(), partId));
        payload.reset();
        enqueue(insertion);
    }

    /**
     * The batch is registered with LoadContext before it is published, so the count that
     * waitForAllBatchesConsumed checks already includes it.
     */
    protected void enqueue(Insertion insertion) throws Exception {
        loadCtx.batchProduced(insertion);
        String leaderServer = insertion.getLeaderServer();
        RingBuffer<Insertion> buffer = bufferGroup.getBuffer(leaderServer);
        // Claims the next slot of the leader's ring buffer; Disruptor's next waits while the
        // buffer is full.
        long sequence = buffer.next();
        try {
            // Slots are preallocated and reused, so every field is copied into the slot's event
            // rather than replacing it.
            Insertion event = buffer.get(sequence);
            event.setRetry(insertion.isRetry());
            event.setSubFile(insertion.getSubFile());
            event.setByteSize(insertion.getByteSize());
            event.setRecordList(insertion.getRecordList());
            event.setFullColumnNameList(insertion.getFullColumnNameList());
            event.setFieldNameList(insertion.getFieldNameList());
            event.setPartitionId(insertion.getPartitionId());
            event.setLeaderServer(insertion.getLeaderServer());
            event.setCommit(insertion.isCommit());

            // Occupied slots; for example, a buffer of 1024 with 1000 remaining gives 24.
            long produced = buffer.getBufferSize() - buffer.remainingCapacity();
            meter.mark(leaderServer, insertion.getRecordCount(), insertion.getByteSize(), produced);
        } finally {
            // Publishing in finally releases the claimed sequence even if copying or metering
            // throws; an unpublished sequence would leave consumers waiting on it.
            buffer.publish(sequence);
        }
    }

    /**
     * Applies control-file transforms only when a control is defined for the table and the record
     * is valid. It rebuilds the values in the table's column mapping order. On any error it marks
     * the record unparsed and stores a bad cause, which the caller's bad-record log prints instead
     * of the default message.
     */
    protected Record doCleaning(String schemaName, String tableName, Record record) throws Exception {
        if (controlManager == null || !controlManager.isControlDefined(schemaName, tableName) || !record.isValid()) {
            return record;
        }
        String schemaTable = tableInfo.getSchemaTable();
        Map<String, MapObject> columnIndexMapping = tableInfo.getColumnIndexMapping();
        List<Object> newValues = Lists.newArrayListWithCapacity(columnIndexMapping.size());
        try {
            for (Entry<String, MapObject> entry : columnIndexMapping.entrySet()) {
                String columnName = entry.getKey();
                MapObject mapObj = entry.getValue();
                Integer srcOffset = mapObj.getSource();
                // A column with no source offset but a generated definition takes that generated
                // value.
                if (srcOffset == null && mapObj.getGeneratedDefine() != null) {
                    newValues.add(mapObj.getGeneratedDefine().getValue());
                    continue;
                }
                Preconditions.checkArgument(srcOffset != null, "Cannot find a match for column %s of table %s. "
                        + "It may caused by invalid definitions in control file", columnName, schemaTable);
                newValues.add(controlManager.transform(schemaName, tableName, columnName,
                        record.getString(srcOffset)));
            }
            record.replaceAll(newValues);
        } catch (Exception e) {
            record.setParsed(false);
            record.setBadCause(ExceptionUtils.getRootCauseMessage(e));
            log.error("Clean data failed. Record: [{}]. Reason: {}.", record, ExceptionUtils.getRootCauseMessage(e));
        }
        return record;
    }

    protected void updateCurrentTaskState() {
        // For example, 1000 parsed and 990 loaded rows give 10 failed.
        long failedRecordCnt = subFile.getParsedCount().get() - subFile.getLoadedCount().get();
        // an error message was recorded
        if (StringUtils.isNotBlank(subFile.getMessage())) {
            // A recorded message always ends as FAILURE, whatever the failed count.
            subFile.compareAndSetState(TaskState.RUNNING, TaskState.FAILURE);
            log.error("Fatal error occurred while loading data from \"{}\" into table {}. Reason: {}",
                    subFile.getFilePath(),
                    tableInfo.getSchemaTable(),
                    subFile.getMessage());
        } else {
            // has failed record
            if (failedRecordCnt > 0) {
                String errMsg = MessageFormat.format("Failed to load {0} records from \"{1}\" into table {2}. "
                                + "Check \"ob-loader-dumper.bad\" and \"ob-loader-dumper.discard\" for details",
                        failedRecordCnt,
                        subFile.getFilePath(),
                        tableInfo.getSchemaTable());
                log.warn(errMsg);
                if (StringUtils.isEmpty(subFile.getMessage())) {
                    subFile.setMessage(errMsg);
                }
                // Failed rows without a fatal message fail the file only in strict mode; otherwise
                // it succeeds with the warning kept as its message.
                subFile.compareAndSetState(TaskState.RUNNING, loadCtx.isStrict() ? TaskState.FAILURE :
                        TaskState.SUCCESS);
            } else {
                subFile.compareAndSetState(TaskState.RUNNING, TaskState.SUCCESS);
            }
        }
        updateTaskDetail(subFile);
    }

    /**
     * Serializes the whole shared sub-file list, not just this file, so each reader's call
     * rewrites every file's state; errors are only logged.
     */
    private void updateCheckpoint() {
        if (canWrite) {
            try {
                SerializeUtils.serializeListByKryo(this.subFiles, checkpointPath);
            } catch (Throwable e) {
                // A failed checkpoint write is only logged
                log.warn("Unable to serialize the checkpoint file. But it won't affect the data integrity. Reason:" +
                        " {}", ExceptionUtils.getRootCauseMessage(e));
            }
        }
    }

    protected String getLeaderServer(String table, Long partId) {
        Map<Long, String> partLeaderMap = tablePartLeaderMap.get(table);
        Preconditions.checkState(MapUtils.isNotEmpty(partLeaderMap),
                "Leader server map is empty. Table: \"%s\"", table);
        // Without sys privileges, for Long.MIN_VALUE parts or in direct mode, fall back to a default leader
        if (parameter.hasNoSysPrivileges() || partId == Long.MIN_VALUE || parameter.isDirectMode()) {
            return partLeaderMap.computeIfAbsent(partId, v -> "0.0.0.0");
        }
        String leaderServer = partLeaderMap.get(partId);
        Preconditions.checkState(com.veldevel.tools.loaddump.utils.StringUtils.isNotBlank(leaderServer),
                "Get leader server is null. Table: \"%s\", Part: %s", table, partId);
        return leaderServer;
    }

    /**
     * For example, values "ab" and null in UTF-8 give 2*2+4 = 8, plus 2 bytes for "ab" and 1 for
     * null, for 11 in total.
     */
    protected int getByteSize(Record record, String charset) {
        List<Object> values = record.getValues();
        if (CollectionUtils.isEmpty(values)) {
            return 0;
        }
        // record length estimation: 2 bytes per value plus 4 bytes per record, 1 byte for a null value
        int total = values.size() * 2 + 4;
        for (Object obj : values) {
            String value = obj != null ? obj.toString() : null;
            try {
                total += (value == null ? 1 :
                        value.getBytes(com.veldevel.tools.loaddump.utils.StringUtils.isBlank(charset) ? "UTF-8"
                                : charset).length);
            } catch (Exception e) {
                // when encoding fails, estimate 1.5 bytes per char
                total += (int) (value.length() * 1.5);
            }
        }
        return total;
    }

    public void setMeter(Meter meter) {
        this.meter = meter;
    }

    public void setSubFile(SubFile subFile) {
        this.subFile = subFile;
    }

    public void setTableInfo(TableInfo tableInfo) {
        this.tableInfo = tableInfo;
    }

    public void setTableEntry(TableEntry tableEntry) {
        this.tableEntry = tableEntry;
    }

    /**
     * enqueue picks a buffer from this group by leader server address.
     */
    public void setBufferGroup(RingBufferGroup bufferGroup) {
        this.bufferGroup = bufferGroup;
    }

    public void setControlManager(ControlManager controlManager) {
        this.controlManager = controlManager;
    }

    public void setAdaptiveBatchStrategy(AdaptiveBatchStrategy adaptiveBatchStrategy) {
        this.adaptiveBatchStrategy = adaptiveBatchStrategy;
    }

    public void setTablePartLeaderMap(Map<String, Map<Long, String>> tablePartLeaderMap) {
        this.tablePartLeaderMap = tablePartLeaderMap;
    }

    public void setLoadCtx(LoadContext loadCtx) {
        this.loadCtx = loadCtx;
    }
}
