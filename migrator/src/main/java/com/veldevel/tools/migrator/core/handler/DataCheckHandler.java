package com.veldevel.tools.migrator.core.handler;

import com.veldevel.tools.migrator.common.exception.UnExpectedException;
import com.veldevel.tools.migrator.core.data.TransRows;
import com.veldevel.tools.migrator.datasource.DataSourceAdapter;
import com.veldevel.tools.migrator.task.CheckMode;

import java.sql.SQLException;

/**
 * Reads the target rows by scan or multiple get and compares them with the source rows.
 */
public class DataCheckHandler {

    /**
     * check if source transRows match target.
     *
     * @param sourceTransRows data to be checked
     * @return true for all rows match, false otherwise.
     * @throws SQLException if failed.
     */
    public static boolean check(TransRows sourceTransRows) throws SQLException {
        // Returns true without reading the target when there are no source rows.
        if (sourceTransRows.getRowCount() == 0) {
            return true;
        }

        CheckMode checkMode = sourceTransRows.getOwnerTaskMeta().getJobMeta().getCheckMode();
        DataSourceAdapter targetAdapter = sourceTransRows.getOwnerTaskMeta().getJobMeta().getTargetAdapter();
        TransRows targetTransRows = null;
        switch (checkMode) {
            case SCAN:
                // Scans the target over the source's key range. The row count passed is the read
                // count, not the kept count.
                targetTransRows = DataReadHandler.scan(sourceTransRows.getOwnerTaskMeta(),
                        sourceTransRows.getOwnerTaskMeta().getJobMeta().getTargetTableMeta().getName(),
                        targetAdapter,
                        sourceTransRows.getMinPrimaryKey(),
                        sourceTransRows.getMaxPrimaryKey(),
                        sourceTransRows.getReadRowCount(), "");
                break;
            case MULTIPLE_GET:
                targetTransRows = MultiGetHandler.multiGetTargetTransRows(sourceTransRows);
                break;
            default:
                // Any mode other than SCAN or MULTIPLE_GET is treated as a coding error, not a
                // data mismatch.
                throw new UnExpectedException("unsupported check mode, " + checkMode.toString());
        }
        return sourceTransRows.isMatch(targetTransRows);
    }

}
