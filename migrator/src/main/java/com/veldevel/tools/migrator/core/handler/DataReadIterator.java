/*
 * Walks a task's primary-key span chunk by chunk and turns each cursor range from a
 * KeyReadIterator into rows through DataReadHandler.scan. buildDataReadIterator configures the key
 * iterator from the TaskMeta: table, partition, source adapter, min, max and cursor keys, and
 * batch size. getNext keeps requesting ranges until a scan returns rows or the iterator reports
 * its end. Callers poll isEnd, call getNext, and read getCursorKey to see how far the walk has
 * reached.
 */
package com.veldevel.tools.migrator.core.handler;

import com.veldevel.tools.migrator.common.element.CursorRange;
import com.veldevel.tools.migrator.common.element.PrimaryKey;
import com.veldevel.tools.migrator.common.enums.DataBaseType;
import com.veldevel.tools.migrator.core.data.TransRows;
import com.veldevel.tools.migrator.core.handler.keyReadIterator.KeyReadIterator;
import com.veldevel.tools.migrator.core.handler.keyReadIterator.KeyReadIteratorFactory;
import com.veldevel.tools.migrator.core.meta.TaskMeta;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataReadIterator {
    private static final Logger log = LoggerFactory.getLogger(DataReadIterator.class);
    private KeyReadIterator keyReadIterator = null;
    private TaskMeta taskMeta = null;
    /**
     * Instances come only from buildDataReadIterator, which fills both fields before returning.
     */
    private DataReadIterator() {

    }

    public static DataReadIterator buildDataReadIterator(TaskMeta taskMeta) {
        DataReadIterator dataReadIterator = new DataReadIterator();
        dataReadIterator.keyReadIterator = KeyReadIteratorFactory.getKeyReadIterator(taskMeta.getJobMeta());
        dataReadIterator.keyReadIterator.setTableMeta(taskMeta.getJobMeta().getPrimaryTableMeta());
        dataReadIterator.keyReadIterator.setTableName(taskMeta.getJobMeta().getSourceTableMeta().getName());
        dataReadIterator.keyReadIterator.setPartitionName(taskMeta.getPartitionName());
        dataReadIterator.keyReadIterator.setDataSourceAdapter(taskMeta.getJobMeta().getSourceAdapter());

        dataReadIterator.keyReadIterator.setMinKey(taskMeta.getMinPrimaryKey());
        dataReadIterator.keyReadIterator.setMaxKey(taskMeta.getMaxPrimaryKey());
        dataReadIterator.keyReadIterator.setCursorKey(taskMeta.getCursorPrimaryKey());

        dataReadIterator.keyReadIterator.setBatchSize(taskMeta.getJobMeta().getReaderBatchSize());
        dataReadIterator.keyReadIterator.setPrintSqlTrace(taskMeta.getJobMeta().getNeedPrintSqlTrace());
        // Only ORACLE sources get a hint primary-key name. getNext passes it to scan as the hint,
        // and getReadSql applies a hint only for ORACLE.
        if (taskMeta.getJobMeta().getSourceAdapter()
                .getDataBaseType().equals(DataBaseType.ORACLE)){
            dataReadIterator.keyReadIterator.setHintPkName();
        }
        dataReadIterator.taskMeta = taskMeta;
        return dataReadIterator;
    }

    public TransRows getNext() throws SQLException {
        TransRows transRows = null;
        // A null cursor range is logged and skipped rather than ending the loop. If the key
        // iterator ends before any scan yields rows, getNext returns null.
        while (!keyReadIterator.isEnd() && transRows == null) {
            CursorRange cursorRange = keyReadIterator.getNext();
            if (cursorRange != null) {
                transRows = DataReadHandler.scan(taskMeta, taskMeta.getJobMeta().getSourceTableMeta().getName(),
                        taskMeta.getJobMeta().getSourceAdapter(), cursorRange.getLowerBound(),
                        cursorRange.getUpperBound(), keyReadIterator.getBatchSize(),keyReadIterator.getHintPkName());
                if (transRows != null){
                    // The cursor key is read after keyReadIterator.getNext has advanced, so each
                    // returned batch carries the position reached by that range.
                    transRows.setCursorKey(keyReadIterator.getCursorKey());
                }
            } else {
                log.info(String.format("cursor range is empty, taskMeta = %s", taskMeta.toString()));
            }
        }
        return transRows;
    }

    public PrimaryKey getCursorKey(){
        return keyReadIterator.getCursorKey();
    }

    public boolean isEnd(){
        return keyReadIterator.isEnd();
    }


}
