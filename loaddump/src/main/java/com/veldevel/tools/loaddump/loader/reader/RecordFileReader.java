/*
 * Reads one data file's records, expands or re-parses them as needed, applies control-file
 * transforms and rejects bad ones. The rest are grouped into per-partition batches, each published
 * to the ring buffer of its partition's leader server. run drives the life cycle: it skips
 * finished or failed files, marks the file visited and checkpoints, and checks retry
 * preconditions. It then calls runInternal, waits until the load context reports every produced
 * batch consumed, and finally settles the task state and writes the checkpoint again.
 * Collaborators arrive through setters and must all be set before run.
 */
package com.veldevel.tools.loaddump.loader.reader;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.veldevel.tools.loaddump.common.model.Insertion;
import com.veldevel.tools.loaddump.common.model.LoadParameter;
import com.veldevel.tools.loaddump.common.model.MapObject;
import com.veldevel.tools.loaddump.common.model.Payload;
import com.veldevel.tools.loaddump.common.model.Record;
import com.veldevel.tools.loaddump.common.model.SubFile;
import com.veldevel.tools.loaddump.common.model.TableInfo;
import com.veldevel.tools.loaddump.common.model.TaskState;
import com.veldevel.tools.loaddump.control.ControlManager;
import com.veldevel.tools.loaddump.loader.AdaptiveBatchStrategy;
import com.veldevel.tools.loaddump.loader.LoadContext;
import com.veldevel.tools.loaddump.loader.partition.PartitionCalculator;
import com.veldevel.tools.loaddump.metrics.Meter;
import com.veldevel.tools.loaddump.parser.record.AbstractRecordParser;
import com.veldevel.tools.loaddump.ringbuffer.InsertionBuffer;
import com.veldevel.tools.loaddump.ringbuffer.RingBufferGroup;
import com.veldevel.tools.loaddump.utils.CollectionUtils;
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

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the records of a single data file and enqueues them as insertion batches
 */
public class RecordFileReader extends AbstractFileReader {

    private static final Logger log = LoggerFactory.getLogger(RecordFileReader.class);

    /**
     * Supplies column names, keys, schema and table names; every use in run and runInternal
     * dereferences it.
     */
    private TableInfo tableInfo;
    private RingBufferGroup bufferGroup;
    private SubFile subFile;
    private Meter meter;
    private AdaptiveBatchStrategy adaptiveBatchStrategy;
    /**
     * Starts as the configured size and is replaced by the adaptive strategy on the first record.
     * It is the divisor in shouldCommit, so it must be positive.
     */
    private int batchSize;
    private LoadContext loadCtx;
    private final boolean canWrite;
    private final ControlManager controlManager;
    private final PartitionCalculator partitionCalculator;

    /**
     * subFiles is the whole list written to the checkpoint, while the single file this reader
     * handles comes from setSubFile.
     */
    public RecordFileReader(LoadParameter parameter, List<SubFile> subFiles, PartitionCalculator partitionCalculator) {
        super(parameter);
        this.subFiles = subFiles;
        this.batchSize = parameter.getBatchSize();
        this.canWrite = parameter.isCanWrite();
        this.partitionCalculator = partitionCalculator;
        this.controlManager = parameter.getControlManager();
    }

    @Override
    public void run() {
        try {
            // A file already marked failed is turned into an exception, so the catch block records
            // its message as root cause and the finally block saves the state.
            if (subFile.isFailure()) {
                throw new IllegalArgumentException(subFile.getMessage());
            }
            // Returning here still runs the finally block. Because the state is not RUNNING,
            // updateCurrentTaskState leaves it as is and only refreshes the task detail.
            if (subFile.isSuccess()) {
                return;
            }

            subFile.setTaskState(TaskState.RUNNING);
            // whether the retry mode is used to load the current object: an earlier run visited it.
            boolean isShouldRetry = parameter.isRetry() && subFile.isVisited();
            // The visited flag is checkpointed before any batch is produced, so a later run with
            // retry enabled loads this file in retry mode.
            if (!subFile.isVisited()) {
                subFile.setVisited(true);
                updateCheckpoint();
            }
            // checkState throws IllegalStateException, which the catch below turns into a FAILURE
            // with this message.
            if (isShouldRetry) {
                Preconditions.checkState(CollectionUtils.isNotEmpty(tableInfo.getPrimaryCols())
                                || MapUtils.isNotEmpty(tableInfo.getNotNullUniqueKeyMap()),
                        "Table: " + subFile.getObjectName() + " doesn't have primary key or non-null unique " +
                                "keys, so it can not be retried");
            }
            int totalBatch = runInternal(isShouldRetry);
            log.info("File: \"{}\" has been read finished.", subFile.getUniquePath());
            // wait for all batches to be consumed for the current object.
            if (supervisor.get()) {
                loadCtx.waitForAllBatchesConsumed(subFile, totalBatch);
            }

        } catch (Throwable e) {
            String cause = ExceptionUtils.getRootCauseMessage(e);
            subFile.setMessage(cause);
            subFile.setTaskState(TaskState.FAILURE);
            log.error("Load data file: \"{}\" failed.", subFile.getUniquePath(), e);
        } finally {
            // The state is settled before the checkpoint is written, so the file on disk holds the
            // final state.
            updateCurrentTaskState();
            updateCheckpoint();
        }

    }

    @Override
    protected int runInternal(boolean isShouldRetry) throws Exception {
        int totalBatch = 0;
        // Collect Record with the same partition id, and submit this group of Records when either of them is satisfied.
        // - count of Record equals to ``batchSize`` defined
        // - A single Record contains fewer columns than the table (enqueue it as single Task).
        Map<Long, Payload> payloadMap = new HashMap<>(16);
        // The parser is closed by try-with-resources, on early returns too.
        try (AbstractRecordParser currentRecordParser = subFile.createRecordParser(parameter)) {
            List<String> fullColumnNameList = Arrays.asList(tableInfo.getColumnNames());
            Iterator<Record> iter = currentRecordParser.iterator();
            boolean autoColumnMapping = parameter.isAutoColumnMapping();
            List<String> fieldNameList = currentRecordParser.getFieldNameList();
            int columnCount = fullColumnNameList.size();
            boolean isFirstRecord = true;
            // Reading stops when the supervisor flag is cleared, when the file is marked failed
            // (for example by another thread), or at end of input.
            while (supervisor.get() && !subFile.isFailure() && iter.hasNext()) {
                // Returning here leaves partly filled payloads unsent; the finally block clears
                // them.
                if (loadCtx.shouldFail(tableInfo.getTable())) {
                    return totalBatch;
                }
                Record record = iter.next();
                // With skipFooter set, the record just read is the last one when hasNext turns
                // false; it is dropped and never counted as parsed.
                if (subFile.isSkipFooter() && !iter.hasNext()) {
                    String footer = record == null ? "<No Footer>" :
                            record.isValid() ? record.getValues().toString() : record.getOriginContent();
                    log.debug("Skip footer: \"{}\" finish", footer);
                    continue;
                }

                // Holds zero, one or several records: an HBase record can expand into many, and a
                // blank unparsable line yields none.
                List<Record> recordList = new ArrayList<>();

                if (record.isParsed()) {
                    if (record.isValid()) {
                        // Deal with the case when the Record has been correctly parsed by RecordParser.
                        if (parameter.isHbaseFormat()) {
                            recordList = SqlUtils.hbaseParseRecord(record, parameter.getHbaseRowKey(),
                                    parameter.isHbaseRowKeyReverse(), fieldNameList);
                        } else {
                            recordList = Lists.newArrayList(record);
                        }
                    } else {
                        // The Record is not valid, so its original content is parsed as a statement.
                        if (StringUtils.isNotBlank(record.getOriginContent())) {
                            if (parameter.isHbaseFormat()) {
                                recordList = SqlUtils.hbaseParseStatement(record, tableInfo, parameter.getHbaseRowKey(),
                                        parameter.isHbaseRowKeyReverse());
                            } else {
                                recordList = SqlUtils.parseStatement(record, tableInfo, autoColumnMapping);
                            }
                        }
                    }
                } else {
                    // Unparsed records pass through unchanged; their validity is judged by the
                    // bad-record check below.
                    recordList = Lists.newArrayList(record);
                }

                // Counted before cleaning and validation, so rejected records make parsed exceed
                // loaded, which updateCurrentTaskState reports as failures.
                this.subFile.addParsedCount(recordList.size());

                for (Record singleRecord : recordList) {
                    int byteSize = singleRecord.getByteSize(fileEncoding);
                    // Only the first record's byte size is used. For example, a record of 2000
                    // bytes with 10 columns sets the size for this whole file, and the table-wide
                    // size in the load context changes only if it differs.
                    if (isFirstRecord) {
                        this.batchSize =
                                adaptiveBatchStrategy.getBatchSize(this.tableInfo.getTable(), byteSize, columnCount,
                                        parameter.getBatchSize());
                        isFirstRecord = false;
                        if (loadCtx.isBatchSizeChanged(tableInfo.getTable(), this.batchSize)) {
                            log.info("Reset batch size [{}->{}] for table \"{}\".",
                                    loadCtx.getBatchSize(tableInfo.getTable()), this.batchSize, tableInfo.getTable());
                            loadCtx.setBatchSize(tableInfo.getTable(), this.batchSize);
                        }
                    }
                    // The partition id is computed from the record before control-file cleaning,
                    // using the parser's field index mapping.
                    long partId = partitionCalculator
                            .calculatePartIdForRecord(singleRecord, tableInfo, currentRecordParser.getFieldIndexMapping());
                    singleRecord = doCleaning(tableInfo.getSchema(), tableInfo.getTable(), singleRecord);
                    // A record with null values counts as zero columns, which is a mismatch
                    // whenever the strict column check applies.
                    int singleRecordSize = (singleRecord.getValues() == null) ? 0 : singleRecord.getValues().size();
                    // Only plain-format loads without auto column mapping check counts. For
                    // example, 4 values for a 5-column table is rejected here.
                    boolean columnCountMismatchFlag =
                            isColumnCountMismatch(parameter.isHbaseFormat(), autoColumnMapping, singleRecordSize,
                                    columnCount);
                    if (!singleRecord.isValid() || columnCountMismatchFlag) {
                        // Records with no values are logged as their raw text; otherwise they are
                        // rendered as SQL for the table.
                        CharSequence insertSql = CollectionUtils.isEmpty(singleRecord.getValues()) ?
                                singleRecord.getOriginContent() : tableInfo.toLogSql(singleRecord, fieldNameList);
                        String cause = StringUtils.isEmpty(singleRecord.getBadCause()) ?
                                "The number of columns parsed does not match the number of columns in the table" :
                                singleRecord.getBadCause();
                        BAD_RECORD_LOGGER.error("{}\nCause: {}\n", insertSql, cause);
                        // Stop reading once the table has exceeded the allowed number of bad records.
                        if (loadCtx.incrementAndIsExceedMaxErrors(this.tableInfo.getTable())) {
                            subFile.setMessage("Too many bad records were found in file: " + subFile.getFilePath()
                                    + ". See the bad record in \"ob-loader-dumper.bad\"");
                            return totalBatch;
                        }
                        continue;
                    }

                    // computeIfAbsent creates the payload the first time a partition id is seen.
                    Payload payload = payloadMap.computeIfAbsent(partId, v -> new Payload());
                    // A Record with fewer columns than the table is submitted as a separate task, so that only the
                    // columns it contains are used.
                    boolean mapCondition = autoColumnMapping && singleRecordSize < columnCount;
                    // For example, if partition 3 holds 7 full records and a record with 2 of 5
                    // columns arrives, the 7 are sent as one batch first. The short record then
                    // goes alone in a new payload.
                    if (mapCondition && payload.getRecordCount() > 0) {
                        // Submit existing task first when the Record contains only few columns and payload has data.
                        enqueue(payload, partId, isShouldRetry, fieldNameList, fullColumnNameList);
                        totalBatch++;
                        payload = new Payload();
                        payloadMap.put(partId, payload);
                    }

                    payload.addRecord(singleRecord).addByteSize(byteSize);
                    // A single Record contained only a few columns.
                    if (mapCondition) {
                        // The short record is sent with only the first singleRecordSize field and
                        // column names; with 2 values, that is the first two of each list.
                        enqueue(payload, partId, isShouldRetry, fieldNameList.subList(0, singleRecordSize),
                                fullColumnNameList.subList(0, singleRecordSize));
                        totalBatch++;
                        continue;
                    }

                    // enqueue resets the payload after taking its records.
                    if (shouldCommit(payload)) {
                        enqueue(payload, partId, isShouldRetry, fieldNameList, fullColumnNameList);
                        totalBatch++;
                    }

                }
            }
            // The remaining records of each partition should be submitted.
            if (!payloadMap.isEmpty()) {
                // Flushes every partition that still holds records. HashMap order, so the flush
                // order between partitions is not fixed.
                for (Map.Entry<Long, Payload> entry : payloadMap.entrySet()) {
                    if (entry.getValue().getRecordCount() > 0) {
                        enqueue(entry.getValue(), entry.getKey(), isShouldRetry, fieldNameList, fullColumnNameList);
                        totalBatch++;
                    }
                }
            }
            return totalBatch;
        } finally {
            payloadMap.clear();
        }
    }

    /**
     * Wraps a payload's records and column lists in an Insertion, looks up the partition's leader
     * server, resets the payload and publishes the insertion.
     */
    private void enqueue(Payload payload, long partId, boolean isRetryMode, List<String> fieldNameList,
            List<String> fullColumnNameList) throws Exception {

        Insertion insertion = new Insertion(subFile, partId, isRetryMode);
        insertion.setRecordList(payload.getRecordList());
        // HBase-format batches use the table's column names as field names; other formats keep the
        // parser's field names.
        insertion.setFieldNameList(parameter.isHbaseFormat() ? fullColumnNameList : fieldNameList);
        insertion.setFullColumnNameList(fullColumnNameList);
        insertion.setByteSize(payload.getByteSize());
        insertion.setLeaderServer(partitionCalculator.getLeaderServer(tableInfo.getTable(), partId));
        // Reset after the insertion has taken the record list and byte size, so the next records
        // start a new batch.
        payload.reset();
        enqueue(insertion);
    }

    private boolean shouldCommit(Payload payload) {
        // every record number of batch equals to ``batchSize``
        int recordCount = payload.getRecordCount();
        return recordCount > 0 && recordCount % batchSize == 0;
    }

    /**
     * Publishes through a claim–fill–publish sequence on the leader server's buffer. The event in
     * the slot is filled field by field from the given insertion.
     */
    protected void enqueue(Insertion insertion) throws Exception {
        String leaderServer = insertion.getLeaderServer();
        InsertionBuffer<Insertion> buffer = bufferGroup.getBuffer(leaderServer);
        // The batch is registered with the load context before a slot is claimed. This is what
        // waitForAllBatchesConsumed later counts against.
        loadCtx.batchProduced(insertion, buffer);
        long sequence = buffer.next();
        try {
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
            // Slots currently in use, for example a buffer of 1024 with 1000 free gives 24.
            long produced = buffer.getBufferSize() - buffer.remainingCapacity();
            meter.mark(leaderServer, insertion.getRecordCount(), insertion.getByteSize(), produced);
        } finally {
            // Publishing in finally releases the claimed sequence even when copying or metering
            // throws.
            buffer.publish(sequence);
        }
    }

    /**
     * Rebuilds a valid record's values in the table's column-mapping order when a control
     * definition exists for the table. Each value is either a generated value or the transformed
     * source value; otherwise the record is returned untouched.
     */
    protected Record doCleaning(String schemaName, String tableName, Record record) {
        // Transform some columns.
        if (controlManager == null || !controlManager.isControlDefined(schemaName, tableName) || !record.isValid()) {
            return record;
        }

        String schemaTable = tableInfo.getSchemaTable();
        Map<String, MapObject> columnIndexMapping = this.tableInfo.getColumnIndexMapping();
        List<Object> newValues = Lists.newArrayListWithCapacity(columnIndexMapping.size());
        try {
            for (Map.Entry<String, MapObject> entry : columnIndexMapping.entrySet()) {
                String columnName = entry.getKey();
                MapObject mapObj = entry.getValue();
                Integer srcOffset = mapObj.getSource();
                // A column with no source offset but a generated definition takes the generated
                // value instead of file data.
                if (srcOffset == null && mapObj.getGeneratedDefine() != null) {
                    newValues.add(mapObj.getGeneratedDefine().getValue());
                    continue;
                }
                // A column with neither a source offset nor a generator throws
                // IllegalArgumentException, which the catch below records on the record.
                Preconditions.checkArgument(srcOffset != null,
                        "Cannot find a match for column %s of table %s. It may caused by invalid definitions in "
                                + "control file", columnName, schemaTable);
                newValues.add(
                        controlManager
                                .transform(schemaName, tableName, columnName, record.getString(srcOffset)));
            }
            // The record is changed in place, and the same instance is returned.
            record.replaceAll(newValues);
        } catch (Exception e) {
            // On any failure the record keeps its old values and is marked unparsed with the root
            // cause. The cause is what the bad-record log prints if the record is rejected.
            record.setParsed(false);
            // customize the error message
            record.setBadCause(ExceptionUtils.getRootCauseMessage(e));
            log.error("Clean data failed. Record: [{}]. Reason: {}.", record, ExceptionUtils.getRootCauseMessage(e));
        }
        return record;
    }

    protected void updateCurrentTaskState() {
        // For example, 1000 parsed and 990 loaded gives 10 failed records.
        long failedRecordCnt = subFile.getParsedCount().get() - subFile.getLoadedCount().get();
        // update the current wrapper state and its message.
        if (StringUtils.isNotBlank(subFile.getMessage())) {
            // compareAndSetState changes only a RUNNING file, so a FAILURE or SUCCESS set earlier
            // is kept.
            subFile.compareAndSetState(TaskState.RUNNING, TaskState.FAILURE);
            log.error("Fatal error occurred while loading data from \"{}\" into table {}. Reason: {}",
                    subFile.getFilePath(), this.tableInfo.getSchemaTable(), subFile.getMessage());
        } else if (failedRecordCnt > 0) {
            String errMsg = MessageFormat.format("Failed to load {0} records from \"{1}\" into table {2}. "
                    + "Check \"ob-loader-dumper.bad\" and \"ob-loader-dumper.discard\" for details",
                    failedRecordCnt, subFile.getFilePath(), this.tableInfo.getSchemaTable());
            log.warn(errMsg);
            if (StringUtils.isEmpty(subFile.getMessage())) {
                subFile.setMessage(errMsg);
            }
            // In strict mode any failed record fails the file; otherwise the file succeeds with a
            // warning message.
            subFile.compareAndSetState(TaskState.RUNNING,
                    loadCtx.isStrict() ? TaskState.FAILURE : TaskState.SUCCESS);
        } else {
            subFile.compareAndSetState(TaskState.RUNNING, TaskState.SUCCESS);
        }
        this.updateTaskDetail(subFile);
    }

    /**
     * update the checkpoint task status to file
     */
    private void updateCheckpoint() {
        // Writes the whole subFiles list, not just this file, with Kryo to the checkpoint path. A
        // write failure is only logged, and loading goes on.
        if (canWrite) {
            try {
                SerializeUtils.serializeListByKryo(subFiles, checkpointPath);
            } catch (Throwable e) {
                log.warn("Unable to serialize the checkpoint file. But it won't affect the data integrity. Reason: {}",
                        ExceptionUtils.getRootCauseMessage(e));
            }
        }
    }

    /**
     * The count check is off for HBase format and for auto column mapping, where short records are
     * handled as partial batches.
     */
    private boolean isColumnCountMismatch(boolean isHbaseFormat, boolean autoColumnMapping, int recordSize,
            int columnCount) {
        return !isHbaseFormat && !autoColumnMapping && recordSize != columnCount;
    }

    /**
     * This and the other setters below supply collaborators that run reads without null checks, so
     * each must be called before run.
     */
    public void setTableInfo(TableInfo tableInfo) {
        this.tableInfo = tableInfo;
    }

    public void setBufferGroup(RingBufferGroup bufferGroup) {
        this.bufferGroup = bufferGroup;
    }

    public SubFile getSubFile() {
        return subFile;
    }

    public void setSubFile(SubFile subFile) {
        this.subFile = subFile;
    }

    public void setMeter(Meter meter) {
        this.meter = meter;
    }

    public void setAdaptiveBatchStrategy(AdaptiveBatchStrategy adaptiveBatchStrategy) {
        this.adaptiveBatchStrategy = adaptiveBatchStrategy;
    }

    public void setLoadCtx(LoadContext loadCtx) {
        this.loadCtx = loadCtx;
    }
}
