/*
 * Writes each Insertion batch into its table through a direct-path connection found by table name.
 * A batch whose sub-file has already failed is skipped. In dry-run mode the records are only
 * counted. Otherwise the writer maps target columns to source field positions, batches and
 * executes the records, and updates the meter and sub-file counters. A write failure marks the
 * table failed, logs the chunk's byte range, and sets the sub-file to FAILURE, so its later
 * batches take the skip path. The skip, dry-run and write paths each report the batch through
 * loadCtx.batchConsumed.
 */
package com.veldevel.tools.loaddump.loader.writer;

import com.lmax.disruptor.WorkHandler;
import com.veldevel.tools.loaddump.common.JavaOpts;
import com.veldevel.tools.loaddump.common.model.Insertion;
import com.veldevel.tools.loaddump.common.model.LoadParameter;
import com.veldevel.tools.loaddump.common.model.Record;
import com.veldevel.tools.loaddump.common.model.SubFile;
import com.veldevel.tools.loaddump.common.model.TableInfo;
import com.veldevel.tools.loaddump.common.model.TaskState;
import com.veldevel.tools.loaddump.directpath.DirectPathConnection;
import com.veldevel.tools.loaddump.directpath.DirectPathPreparedStatement;
import com.veldevel.tools.loaddump.utils.CollectionUtils;
import com.veldevel.tools.loaddump.utils.ExceptionUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DirectPathWriter extends AbstractOceanBaseWriter implements WorkHandler<Insertion> {

    private static final Logger log = LoggerFactory.getLogger(DirectPathWriter.class);

    /**
     * Keyed by table name. A table with no entry makes the lookup throw inside the try, so the
     * batch fails like any other write error.
     */
    private final Map<String, DirectPathConnection.DirectPathConnectionHolder> directLoadConnMap;

    public DirectPathWriter(LoadParameter parameter,
            Map<String, DirectPathConnection.DirectPathConnectionHolder> directLoadConnMap) {
        super(parameter);
        this.directLoadConnMap = directLoadConnMap;
    }

    @Override
    public void onEvent(Insertion insertion) {
        SubFile subFile = insertion.getSubFile();
        // A failure on an earlier batch of the same sub-file skips this one, but the batch is
        // still reported as consumed.
        if (subFile.getTaskState() == TaskState.FAILURE) {
            loadCtx.batchConsumed(insertion);
            return;
        }
        String tableName = insertion.getTable();
        List<Record> recordList = insertion.getRecordList();
        if (JavaOpts.isDryRunMode) {
            // A null record list counts as zero rows; no connection is touched in dry-run mode.
            int size = Optional.ofNullable(recordList).map(List::size).orElse(0);
            meter.mark(insertion.getLeaderServer(), size, insertion.getByteSize(),
                    getConsumedSlots(insertion.getLeaderServer()));
            subFile.addLoadedCount(size);
            subFile.addLoadedBytes(insertion.getByteSize());
            loadCtx.batchConsumed(insertion);
            return;
        }
        TableInfo tableInfo = parameter.getDatabase().getTableInfo(insertion.getTable());
        List<String> fieldNameList = insertion.getFieldNameList();
        List<String> fullColumnNameList;
        // With auto column mapping the full target column list comes from the table metadata
        // instead of the insertion.
        if (parameter.isAutoColumnMapping()) {
            fullColumnNameList = Arrays.asList(tableInfo.getColumnNames());
        } else {
            fullColumnNameList = insertion.getFullColumnNameList();
        }

        // Calculate the mapping of target column to source column index
        Map<Integer, Integer> targetToSourceIndexMap = new HashMap<>();
        // For example, fields [b, a] and columns [a, b, c] give {b:0, a:1} and then the map {0:1,
        // 1:0}, with c unmapped. An empty field list leaves the map empty. With duplicate field
        // names, the last position wins.
        if (CollectionUtils.isNotEmpty(fieldNameList)) {
            // Build a map of column name to source index
            Map<String, Integer> fieldIndexMap = new HashMap<>();
            int j = 0;
            for (String col : fieldNameList) {
                fieldIndexMap.put(col, j++);
            }

            // For each target column, find its source index
            // targetToSourceIndexMap[targetIdx] = sourceIdx
            j = 0;
            for (String columnName : fullColumnNameList) {
                Integer index = fieldIndexMap.get(columnName);
                if (index != null) {
                    targetToSourceIndexMap.put(j, index);
                }
                // If not found, leave it unmapped (will be null)
                j++;
            }
        }

        try {
            DirectPathConnection conn = directLoadConnMap.get(tableName).getConn();
            // begin runs only while isInit() returns true.
            if (conn.isInit()) {
                conn.begin();
            }
            // The statement is closed after each batch by try-with-resources.
            try (DirectPathPreparedStatement stmt = conn.createStatement()) {
                for (Record record : recordList) {
                    stmt.addBatch(record.getValues(), tableInfo, fieldNameList, fullColumnNameList.size(),
                            targetToSourceIndexMap);
                }
                long start = System.currentTimeMillis();
                int[] result = stmt.executeBatch();
                if (JavaOpts.isDebugable) {
                    log.info("[{}] Insert {} rows success. Elapsed: {} ms", Thread.currentThread().getName(),
                            Arrays.stream(result).sum(), System.currentTimeMillis() - start);
                }
                stmt.clearBatch();
                // The meter and sub-file counts use result.length, while the debug log sums the
                // entries.
                meter.mark(insertion.getLeaderServer(), result.length, insertion.getByteSize(),
                        getConsumedSlots(insertion.getLeaderServer()));
                subFile.addLoadedCount(result.length);
                subFile.addLoadedBytes(insertion.getByteSize());
            }
        } catch (Throwable ex) {
            // tryMarkTableFail reports whether this is the table's first failure. The chunk range
            // is offset to offset + totalSize; for example, offset 1000 and size 500 give [1000,
            // 1500).
            boolean firstFailure = getLoadCtx().tryMarkTableFail(tableName);
            long chunkStart = subFile.getOffset();
            long chunkEnd = chunkStart + subFile.getTotalSize();
            log.error("Failed to load directly. firstFailure={}, file=\"{}\", chunk={}, chunkByteRange=[{}, {}), "
                            + "nearestSplitBoundary=[{}, {}], recordCount={}, batchBytes={}, table=\"{}\", partition={}, "
                            + "leader=\"{}\", error={}",
                    firstFailure, subFile.getFilePath(), subFile.getIndex(), chunkStart, chunkEnd,
                    chunkStart, chunkEnd, insertion.getRecordCount(), insertion.getByteSize(), tableName,
                    insertion.getPartitionId(), insertion.getLeaderServer(),
                    ExceptionUtils.getRootCauseMessage(ex), ex);
            subFile.setMessage("Write into table \"" + tableName + "\" failed. " + ex.getMessage());
            subFile.setTaskState(TaskState.FAILURE);
        } finally {
            loadCtx.batchConsumed(insertion);
        }
    }
}
