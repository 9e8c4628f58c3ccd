/*
 * Reads the row-count limits of one migration_tables row, selected by table_id, and writes its
 * migration dates and size figures through DaoUtils.
 */
package com.veldevel.tools.migrator.dao;

import com.veldevel.tools.migrator.common.dto.TableRowLimit;
import com.veldevel.tools.migrator.common.dto.TableSizeInfo;
import com.veldevel.tools.migrator.common.util.DaoUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public class MigrationTablesDao {

    private static final String QUERY_LIMIT_SQL = "SELECT read_row_count_limit, write_row_count_limit"
        + " FROM migration_tables WHERE table_id = ?";
    private static final String UPDATE_DATE_MIGRATED_SQL =
        "UPDATE migration_tables SET date_migrated = ?,  gmt_modify = now() WHERE table_id = ?";
    private static final String UPDATE_DATE_DELETED_SQL =
        "UPDATE migration_tables SET date_deleted = ? , gmt_modify = now() WHERE table_id = ?";
    private static final String UPDATE_DATE_SIZE_INFO_SQL =
        "UPDATE migration_tables SET total_row_count = ? , data_size = ?, required_size = ? WHERE table_id = ?";

    /**
     * A missing table raises an unchecked RuntimeException, not a checked one, so the signature
     * shows only SQLException.
     */
    public static TableRowLimit queryTableRowLimit(Connection connection, long tableId) throws SQLException {
        List<Map<String, Object>> list = DaoUtils.query(connection, QUERY_LIMIT_SQL, tableId);
        if (list.isEmpty()) {
            throw new RuntimeException(String.format("migration table not found, tableId: %d", tableId));
        }
        // The casts unbox the map values, so both columns must come back as Integer; a null limit
        // throws NullPointerException.
        int readRowCountLimit = (int)list.get(0).get("read_row_count_limit");
        int writeRowCountLimit = (int)list.get(0).get("write_row_count_limit");
        return new TableRowLimit(readRowCountLimit, writeRowCountLimit);
    }

    /**
     * dateMigrated is bound as the given string with no parsing here, and gmt_modify is refreshed
     * in the same statement.
     */
    public static void updateTableDateMigrated(Connection connection,
        String dateMigrated, long tableId) throws SQLException {
        DaoUtils.update(connection, UPDATE_DATE_MIGRATED_SQL, dateMigrated, tableId);
    }

    public static void updateTableDateDeleted(Connection connection,
        String dateDeleted, long tableId) throws SQLException {
        DaoUtils.update(connection, UPDATE_DATE_DELETED_SQL, dateDeleted, tableId);
    }

    /**
     * Unlike the date updates, this leaves gmt_modify unchanged; row count, data size and required
     * size bind in that order, ahead of tableId.
     */
    public static void updateTableSizeInfo(
        Connection connection, TableSizeInfo sizeInfo, long tableId) throws SQLException {
        DaoUtils.update(connection, UPDATE_DATE_SIZE_INFO_SQL,
            sizeInfo.getTableRowCount(), sizeInfo.getDataSize(), sizeInfo.getRequiredSize(), tableId);
    }
}
