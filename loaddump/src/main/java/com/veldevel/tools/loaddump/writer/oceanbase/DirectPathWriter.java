/*
 * Consumes record batches as a Disruptor work handler and writes each into its table through a
 * per-table direct-path connection. onEvent skips batches whose sub-file already failed, only
 * counts rows in dry-run mode, maps a partial column list onto the table's full columns, then adds
 * every record to a statement and executes it. Success updates the meter and the sub-file's loaded
 * counts; a throwable marks sub-file and table failed. The skip, dry-run and write branches each
 * release the batch through batchConsumed.
 */
package com.veldevel.tools.loaddump.writer.oceanbase;

import com.lmax.disruptor.WorkHandler;
import com.veldevel.tools.loaddump.common.model.Insertion;
import com.veldevel.tools.loaddump.common.model.LoadParameter;
import com.veldevel.tools.loaddump.common.model.SubFile;
import com.veldevel.tools.loaddump.common.model.TaskState;
import com.veldevel.tools.loaddump.directpath.DirectPathConnection;
import com.veldevel.tools.loaddump.directpath.DirectPathPreparedStatement;
import com.veldevel.tools.loaddump.parser.record.Record;
import com.veldevel.tools.loaddump.utils.CollectionUtils;
import com.veldevel.tools.loaddump.vmoption.JavaOpts;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DirectPathWriter extends AbstractOceanBaseWriter implements WorkHandler<Insertion> {

    private static final Logger log = LoggerFactory.getLogger(DirectPathWriter.class);

    private final Map<String, DirectPathConnection> directLoadConnMap;


    public DirectPathWriter(LoadParameter parameter, Map<String, DirectPathConnection> directLoadConnMap) {
        super(parameter);
        this.directLoadConnMap = directLoadConnMap;
    }

    @Override
    public void onEvent(Insertion insertion) throws Exception {
        SubFile subFile = insertion.getSubFile();
        // Once the sub-file is marked failed, later batches are dropped without writing but still
        // released.
        if (subFile.getTaskState() == TaskState.FAILURE) {
            loadCtx.batchConsumed(insertion);
            return;
        }

        String tableName = insertion.getTable();
        List<Record> recordList = insertion.getRecordList();
        // 测试模式
        if (JavaOpts.isDryRunMode) {
            // 记录dry run计数
            int size = Optional.ofNullable(recordList)
                    .map(List::size)
                    .orElse(0);
            // Counts rows and bytes as loaded without touching the database; a null record list
            // counts as zero rows.
            meter.mark(insertion.getLeaderServer(), size, insertion.getByteSize(),
                    getConsumedSlots(insertion.getLeaderServer()));
            subFile.addLoadedCount(size);
            subFile.addLoadedBytes(insertion.getByteSize());
            loadCtx.batchConsumed(insertion);
            return;
        }

        // 兼容导入部分列
        List<String> fieldNameList = insertion.getFieldNameList();
        List<String> fullColumnNameList = insertion.getFullColumnNameList();
        Map<Integer, Integer> targetToSourceIndexMap = new HashMap<>();
        // Maps each position in the full column list to the position of the same name in the field
        // list, e.g. fields [b, a] against columns [a, b, c] give {0→1, 1→0} and c gets no entry.
        // A repeated field name keeps its last position; with no field list the map stays empty.
        if (CollectionUtils.isNotEmpty(fieldNameList)) {
            Map<String, Integer> fieldIndexMap = new HashMap<>();
            for (int i = 0, j = 0; i < fieldNameList.size(); i++) {
                fieldIndexMap.put(fieldNameList.get(i), j++);
            }

            for (int i = 0, j = 0; i < fullColumnNameList.size(); i++) {
                Integer index = fieldIndexMap.get(fullColumnNameList.get(i));
                if (index != null) {
                    targetToSourceIndexMap.put(j, index);
                }
                j++;
            }
        }

        // 直连导入
        DirectPathConnection conn = directLoadConnMap.get(tableName);
        try {
            // begin runs only while isInit is true; the connection is shared by every batch of the
            // table through directLoadConnMap.
            if (conn.isInit()) {
                conn.begin();
            }
            try (DirectPathPreparedStatement stmt = conn.createStatement()) {
                for (Record record : recordList) {
                    stmt.addBatch(record.getValues(), fieldNameList, fullColumnNameList.size(), targetToSourceIndexMap);
                }
                long start = System.currentTimeMillis();
                int[] result = stmt.executeBatch();
                if (JavaOpts.isDebugable) {
                    log.info("[{}] Insert {} rows success. Elapsed: {} ms", Thread.currentThread().getName(),
                            Arrays.stream(result).sum(), System.currentTimeMillis() - start);
                }
                stmt.clearBatch();

                // The loaded count is the number of result entries, not their sum as logged in
                // debug mode.
                meter.mark(insertion.getLeaderServer(), result.length, insertion.getByteSize(),
                        getConsumedSlots(insertion.getLeaderServer()));
                subFile.addLoadedCount(result.length);
                subFile.addLoadedBytes(insertion.getByteSize());
            }
        } catch (Throwable ex) {
            // Any throwable, including a missing connection for the table, marks sub-file and
            // table failed; the return still runs the finally block, so the batch is released.
            subFile.setMessage("Write into table \"" + tableName + "\" failed. " + ex.getMessage());
            subFile.setTaskState(TaskState.FAILURE);
            getLoadCtx().markTableFail(tableName);
            return;
        } finally {
            loadCtx.batchConsumed(insertion);
        }
    }
}
