package com.veldevel.tools.migrator.core.runner;

import com.veldevel.tools.migrator.core.data.TransRows;
import com.veldevel.tools.migrator.core.handler.DataCheckHandler;

/**
 * Checks the batches of the check tunnel against the target. With a delete tunnel behind it, a
 * batch found clean goes on to be deleted from the source; otherwise (a CHECK job, or a batch left
 * dirty) the batch ends here.
 */
public class CheckDataFromRecordRunner extends AbstractRunner<TransRows, TransRows> {

    @Override
    protected void runInternal() throws Exception {
        TransRows rows;
        while ((rows = next()) != null) {
            DataCheckHandler.check(rows);
            // A dirty batch is never deleted; it ends here so the row count and the task cursor
            // still advance.
            if (writeTunnel != null && !rows.isDirty()) {
                writeTunnel.put(rows);
            } else {
                finishRows(rows);
            }
        }
    }
}
