/*
 * Runs database work in a retry loop with exponential backoff, and groups rows by target
 * partition. runWithRetry calls an IHandler, and the three wrappers fix its attempt count and
 * sleep bounds. The partition helpers fetch the target's partition id calculator through the short
 * retry, then feed it each row's partition key values to get an id. groupBatchRowByPartition uses
 * these ids to split a batch into groups that DataWriterHandler writes one at a time, while
 * getPartIds only collects the distinct ids.
 */
package com.veldevel.tools.migrator.core.handler;

import com.veldevel.tools.migrator.common.enums.ErrorType;
import com.veldevel.tools.migrator.common.exception.DefinedException;
import com.veldevel.tools.migrator.common.meta.ColumnMeta;
import com.veldevel.tools.migrator.core.data.BatchRows;
import com.veldevel.tools.migrator.core.data.Row;
import com.veldevel.tools.migrator.datasource.DataSourceAdapter;
import com.veldevel.tools.migrator.datasource.calculator.IPartIdCalculator;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HandlerUtils {

    private static final Logger log = LoggerFactory.getLogger(HandlerUtils.class);

    /**
     * retryCount counts attempts, not extra retries. The method returns the handler's result from
     * the first success, or null when retryCount is zero or less, since no attempt runs. The sleep
     * doubles after each failure up to maxSleepTimeMs; for example, bounds of 1000 and 10000 give
     * 1000, 2000, 4000, 8000, 10000, 10000 ms.
     */
    public static Object runWithRetry(IHandler handler, int retryCount, int initSleepTimeMs, int maxSleepTimeMs) throws SQLException {
        Object retObj = null;
        int sleepTimeMs = initSleepTimeMs;
        for (int i = 0; i < retryCount; i++) {
            try {
                retObj = handler.run();
                break;
            } catch (SQLException e) {
                // Setting retryCount to zero makes the check below false (i < -1), so error code
                // 1048 is thrown at once as the last round.
                if (e.getErrorCode() == 1048) {
                    retryCount = 0;
                }
                // A message containing "interrupt" in any letter case is rethrown at once, with no
                // sleep.
                if (StringUtils.containsIgnoreCase(e.getMessage(), "interrupt")) {
                    log.warn("InterruptedException comes", e);
                    throw e;
                }
                if (i < retryCount - 1) {
                    log.warn(String.format("exception comes, will retry, %d/%d", i + 1,
                            retryCount), e);
                    log.info(String.format("will sleep for %d ms", sleepTimeMs));
                    try {
                        Thread.sleep(sleepTimeMs);
                    } catch (InterruptedException e1) {
                        log.info("interrupted", e1);
                        // Rethrows the handler's SQLException, not the InterruptedException.
                        throw e;
                    }
                    sleepTimeMs = Math.min(sleepTimeMs * 2, maxSleepTimeMs);
                } else {
                    log.warn("exception comes, this is the last round", e);
                    throw e;
                }
            }
        }
        return retObj;
    }

    public static Object runWithRetry(IHandler handler) throws SQLException {
        // Ten attempts give at most nine sleeps: 1000+2000+4000+8000+5×10000 = 65000 ms in total.
        int retryCount = 10;
        int initSleepTimeMs = 1000;
        int maxSleepTimeMs = 10000;
        return runWithRetry(handler, retryCount, initSleepTimeMs, maxSleepTimeMs);
    }

    public static Object runWithSimpleRetry(IHandler handler) throws  SQLException {
        // Two attempts, with a single 500 ms sleep between them.
        int retryCount = 2;
        int initSleepTimeMs = 500;
        int maxSleepTimeMs = 1000;
        return runWithRetry(handler, retryCount, initSleepTimeMs, maxSleepTimeMs);
    }

    public static Object runWithoutRetry(IHandler handler) throws  SQLException {
        // One attempt: the first SQLException is thrown because i < 0 is false.
        int retryCount = 1;
        int initSleepTimeMs = 500;
        int maxSleepTimeMs = 1000;
        return runWithRetry(handler, retryCount, initSleepTimeMs, maxSleepTimeMs);
    }

    public static Set<Long> getPartIds(BatchRows batchRows, String phyTableName,
                                       DataSourceAdapter dataSourceAdapter) throws SQLException {
        Set<Long> partIdSet = new HashSet<>();
        IPartIdCalculator obPartitionIdCalculator = (IPartIdCalculator)
                runWithSimpleRetry(() -> dataSourceAdapter.getPartitionIdCalculator(phyTableName));
        // Unlike groupBatchRowByPartition, a missing calculator is an error here.
        if (obPartitionIdCalculator == null) {
            throw new DefinedException(ErrorType.TABLE_PARTITION_CALCULATOR_INIT_FAILED,
                    "failed to init partition id calculator");
        }

        List<ColumnMeta> partitionColumnMetas = partitionColumnMetas(obPartitionIdCalculator, batchRows);
        for (Row row : batchRows.getRows()) {
            // Rows yielding the same id collapse, so ids 3, 5, 3 give {3, 5}. A null id from the
            // calculator adds null to the set.
            partIdSet.add(partId(obPartitionIdCalculator, partitionColumnMetas, row));
        }
        return partIdSet;
    }

    /** The columns of the batch's table that are partition keys of the calculator's table. */
    private static List<ColumnMeta> partitionColumnMetas(IPartIdCalculator calculator, BatchRows batchRows) {
        List<ColumnMeta> partitionColumnMetas = new ArrayList<>(1);
        for (ColumnMeta columnMeta : batchRows.getTableMeta().getColumnMetas()) {
            if (calculator.isPartitionKeyColumn(columnMeta.getName())) {
                partitionColumnMetas.add(columnMeta);
            }
        }
        return partitionColumnMetas;
    }

    /**
     * The row's partition id: its partition key columns' values are given by name (the source's
     * column order may not be the target's), after the previous row's are cleared.
     */
    private static Long partId(IPartIdCalculator calculator, List<ColumnMeta> partitionColumnMetas, Row row) {
        calculator.clearColumns();
        for (ColumnMeta partitionColumnMeta : partitionColumnMetas) {
            calculator.addColumn(partitionColumnMeta.getName(),
                    row.getColumnList().get(partitionColumnMeta.getColIdx()).getValue());
        }
        return calculator.calculate();
    }

    /**
     * Groups rows by target partition id. Rows whose id cannot be computed all share key -1. Every
     * group reuses the source table meta and owner. Row order within a group keeps the input
     * order, but the HashMap gives no order across groups. A target without a partition id
     * calculator (no partitions to route by) takes the batch as one group.
     */
    public static Map<Long, BatchRows> groupBatchRowByPartition(BatchRows batchRows,
                        String phyTableName, DataSourceAdapter dataSourceAdapter)
            throws SQLException {
        IPartIdCalculator obPartitionIdCalculator = (IPartIdCalculator)
                runWithSimpleRetry(() -> dataSourceAdapter.getPartitionIdCalculator(phyTableName));
        if (obPartitionIdCalculator == null) {
            // An immutable one-entry map; the callers shown read only its values.
            return Collections.singletonMap(0L, batchRows);
        }
        List<ColumnMeta> partitionColumnMetas = partitionColumnMetas(obPartitionIdCalculator, batchRows);
        Map<Long, BatchRows> batchRowsMap = new HashMap<>(20);
        for (Row row : batchRows.getRows()) {
            Long partId = partId(obPartitionIdCalculator, partitionColumnMetas, row);
            if (partId == null) {
                log.warn("failed to calculate partition id, row = {}", row);
                partId = (long) -1;
            }
            // Rows with ids 3, 5, 3 give {3: [r1, r3], 5: [r2]}.
            BatchRows groupedBatchRow = batchRowsMap.get(partId);
            if (groupedBatchRow != null) {
                groupedBatchRow.addRow(row);
                continue;
            }

            groupedBatchRow = new BatchRows();
            groupedBatchRow.setTableMeta(batchRows.getTableMeta());
            groupedBatchRow.setOwnerTransRows(batchRows.getOwnerTransRows());
            groupedBatchRow.addRow(row);
            batchRowsMap.put(partId, groupedBatchRow);
        }

        return batchRowsMap;
    }
}
