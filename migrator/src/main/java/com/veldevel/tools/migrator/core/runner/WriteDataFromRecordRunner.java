package com.veldevel.tools.migrator.core.runner;

import com.veldevel.tools.migrator.common.enums.DataBaseType;
import com.veldevel.tools.migrator.core.data.TransRows;
import com.veldevel.tools.migrator.core.handler.DataWriterHandler;
import com.veldevel.tools.migrator.core.handler.OracleDataWriteHandler;

/**
 * Writes the batches of the write tunnel to the target table: with OracleDataWriteHandler on an
 * Oracle or Oracle-mode target, DataWriterHandler (MySQL SQL) on the others.
 */
public class WriteDataFromRecordRunner extends AbstractRunner<TransRows, TransRows> {

    @Override
    protected void runInternal() throws Exception {
        DataBaseType targetType = readTunnel.getJobMeta().getTargetAdapter().getDataBaseType();
        // The target type is read once, so every batch of this run goes to the same writer, and
        // one Oracle writer serves them all.
        OracleDataWriteHandler oracleWriter = targetType == DataBaseType.ORACLE
                || targetType == DataBaseType.OCEANBASE_ORACLE_MODE ? new OracleDataWriteHandler() : null;
        TransRows rows;
        while ((rows = next()) != null) {
            if (oracleWriter != null) {
                oracleWriter.write(rows);
            } else {
                DataWriterHandler.write(rows);
            }
            // A batch is finished only after its write returns; an exception from either writer
            // leaves runInternal before finishRows.
            finishRows(rows);
        }
    }
}
