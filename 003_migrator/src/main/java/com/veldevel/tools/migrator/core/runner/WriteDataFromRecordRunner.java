package com.veldevel.tools.migrator.core.runner;

import com.veldevel.tools.migrator.core.data.TransRows;
import com.veldevel.tools.migrator.core.handler.DataWriterHandler;

/**
 * Writes the batches of the write tunnel to the target table.
 */
public class WriteDataFromRecordRunner extends AbstractRunner<TransRows, TransRows> {

    @Override
    protected void runInternal() throws Exception {
        TransRows rows;
        while ((rows = next()) != null) {
            DataWriterHandler.write(rows);
            finishRows(rows);
        }
    }
}
