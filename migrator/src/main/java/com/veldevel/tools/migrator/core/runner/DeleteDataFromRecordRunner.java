package com.veldevel.tools.migrator.core.runner;

import com.veldevel.tools.migrator.core.data.TransRows;
import com.veldevel.tools.migrator.core.handler.DataDeleteHandler;

/**
 * Deletes the batches of the delete tunnel from the source table.
 */
public class DeleteDataFromRecordRunner extends AbstractRunner<TransRows, TransRows> {

    @Override
    protected void runInternal() throws Exception {
        TransRows rows;
        while ((rows = next()) != null) {
            DataDeleteHandler.delete(rows);
            // The batch is ended only after a successful delete, so a saved cursor never covers
            // rows that were not deleted.
            finishRows(rows);
        }
    }
}
