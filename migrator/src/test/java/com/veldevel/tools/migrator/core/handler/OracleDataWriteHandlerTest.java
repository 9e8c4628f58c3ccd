/*
 * Runs OracleDataWriteHandler against proxies built from java.lang.reflect.Proxy, which log into
 * sent what the handler prepares, binds and executes. rows() builds two rows of table T1 with a
 * chosen insert action. adapter() hands out connections whose statements log each bound row when
 * addBatch or execute is called. Under INSERT_IGNORE those statements throw a duplicate-key
 * SQLException, so the tests can check the exact SQL text, the order of calls and the row-by-row
 * replay.
 */
package com.veldevel.tools.migrator.core.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.veldevel.tools.migrator.common.configure.DataSourceInfo;
import com.veldevel.tools.migrator.common.configure.LogicTableConfig;
import com.veldevel.tools.migrator.common.element.DataType;
import com.veldevel.tools.migrator.common.element.StringColumn;
import com.veldevel.tools.migrator.common.enums.MigrationInsertAction;
import com.veldevel.tools.migrator.common.meta.ColumnMeta;
import com.veldevel.tools.migrator.common.meta.TableMeta;
import com.veldevel.tools.migrator.core.data.BatchRows;
import com.veldevel.tools.migrator.core.data.Row;
import com.veldevel.tools.migrator.core.data.TransRows;
import com.veldevel.tools.migrator.core.meta.JobMeta;
import com.veldevel.tools.migrator.core.meta.TaskMeta;
import com.veldevel.tools.migrator.datasource.DataSourceAdapter;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The statements the Oracle writer sends (Oracle mode cannot run here): connections of a target
 * adapter without partitions record what is prepared and bound, and a batch that meets ORA-00001
 * under INSERT_IGNORE is replayed row by row, skipping the duplicate.
 */
class OracleDataWriteHandlerTest {
    /**
     * JUnit 5 makes a new test instance per method, so the log starts empty in each test. It is
     * shared by every connection a test opens.
     */
    private final List<String> sent = new ArrayList<>();

    @Test
    void insertsOrMergesByTheInsertAction() throws Exception {
        // Two handlers write into the same log, so the expected list holds the INSERT run first
        // and then the MERGE run.
        new OracleDataWriteHandler().write(rows(MigrationInsertAction.INSERT_NORMAL));
        new OracleDataWriteHandler().write(rows(MigrationInsertAction.INSERT_DUPLICATE_UPDATE));
        // A bound row shows up as its values at addBatch. executeBatch then stands alone, because
        // the bound list was cleared at the last addBatch.
        assertEquals(List.of("INSERT INTO T1 (ID, NAME) VALUES (?,?)", "1 a", "2 b", "executeBatch",
                "MERGE INTO T1 t USING (SELECT ? AS ID,? AS NAME FROM DUAL ) s ON ( t.ID = s.ID) WHEN MATCHED THEN "
                        + "UPDATE SET  t.NAME = s.NAME WHEN NOT MATCHED THEN INSERT (ID,NAME) VALUES (s.ID,s.NAME)",
                "1 a", "2 b", "executeBatch"), sent);
    }

    @Test
    void mergesATableOfKeyColumnsOnlyWithoutAnUpdate() throws Exception {
        TransRows rows = rows(MigrationInsertAction.INSERT_DUPLICATE_UPDATE);
        TableMeta tableMeta = rows.getOwnerTaskMeta().getJobMeta().getTargetTableMeta();
        // Making NAME a key column as well leaves no column to update, so the MERGE has no WHEN
        // MATCHED branch.
        tableMeta.getColumnMeta("NAME").setPkColIdx(1);
        tableMeta.getSortedPrimaryColumnMetas().add(tableMeta.getColumnMeta("NAME"));
        new OracleDataWriteHandler().write(rows);
        assertEquals(List.of("MERGE INTO T1 t USING (SELECT ? AS ID,? AS NAME FROM DUAL ) s ON ( t.ID = s.ID AND  "
                + "t.NAME = s.NAME) WHEN NOT MATCHED THEN INSERT (ID,NAME) VALUES (s.ID,s.NAME)", "1 a", "2 b",
                "executeBatch"), sent);
    }

    @Test
    void duplicateUnderInsertIgnoreIsSkippedRowByRow() throws Exception {
        // Only this action gets an adapter whose statements fail with duplicates.
        TransRows rows = rows(MigrationInsertAction.INSERT_IGNORE);
        new OracleDataWriteHandler().write(rows);
        // The batch fails, the INSERT is prepared again, and each row runs on its own with
        // execute. Row 1 fails and is skipped; row 2 succeeds.
        assertEquals(List.of("INSERT INTO T1 (ID, NAME) VALUES (?,?)", "1 a", "2 b", "executeBatch",
                "INSERT INTO T1 (ID, NAME) VALUES (?,?)", "1 a execute", "2 b execute"), sent);
        // The one skipped duplicate row is counted as unmatched on the job's stat.
        assertEquals(1, rows.getOwnerTaskMeta().getJobMeta().getJobStat().getUnMatchedRowCount());
    }

    /**
     * Rows (1, a) and (2, b) of table T1 (ID key, NAME); the statements' executeBatch, and under
     * INSERT_IGNORE the execute of row 1, fail as a duplicate key (Oracle error code 1).
     */
    private TransRows rows(MigrationInsertAction insertAction) {
        TableMeta tableMeta = new TableMeta();
        tableMeta.setName("T1");
        for (String name : new String[]{"ID", "NAME"}) {
            ColumnMeta columnMeta = new ColumnMeta();
            columnMeta.setName(name);
            // ID gets key index 0; NAME gets -1.
            columnMeta.setPkColIdx("ID".equals(name) ? 0 : -1);
            tableMeta.addColumnMeta(columnMeta);
        }
        // The sorted primary column list must hold the key columns, because the MERGE's ON clause
        // is built from that list.
        tableMeta.getSortedPrimaryColumnMetas().add(tableMeta.getColumnMeta("ID"));
        LogicTableConfig config = new LogicTableConfig();
        config.setMigrationInsertAction(insertAction);
        JobMeta jobMeta = new JobMeta();
        jobMeta.setLogicTableConfig(config);
        jobMeta.setSourceTableMeta(tableMeta);
        jobMeta.setTargetTableMeta(tableMeta);
        // Each test that writes makes a new adapter, so the flag applies to every connection it
        // hands out.
        jobMeta.setTargetAdapter(adapter(insertAction == MigrationInsertAction.INSERT_IGNORE));
        BatchRows batchRows = new BatchRows();
        batchRows.setTableMeta(tableMeta);
        for (String[] values : new String[][]{{"1", "a"}, {"2", "b"}}) {
            Row row = new Row();
            row.addColumn(new StringColumn(DataType.NUMBER, values[0]));
            row.addColumn(new StringColumn(DataType.STRING, values[1]));
            batchRows.addRow(row);
        }
        TransRows transRows = new TransRows();
        transRows.setOwnerTaskMeta(new TaskMeta(jobMeta, 0, null, null, ""));
        transRows.addBatchRows(batchRows);
        return transRows;
    }

    private DataSourceAdapter adapter(boolean duplicates) {
        DataSourceInfo info = new DataSourceInfo();
        info.setDataSourceName("oracle_target");
        // Any method whose name starts with getConnectionForWrite returns a new logging
        // connection; getDataSourceInfo returns info, and every other call returns null.
        return proxy(DataSourceAdapter.class, (method, args) -> method.startsWith("getConnectionForWrite")
                ? connection(duplicates) : "getDataSourceInfo".equals(method) ? info : null);
    }

    private Connection connection(boolean duplicates) {
        // One bound list per connection, shared by all the statements prepared on it.
        List<String> bound = new ArrayList<>();
        return proxy(Connection.class, (method, args) -> {
            // Only prepareStatement is logged, with its SQL text; every other connection call
            // returns null.
            if (!"prepareStatement".equals(method)) {
                return null;
            }
            sent.add((String) args[0]);
            return proxy(PreparedStatement.class, (call, callArgs) -> {
                if (call.startsWith("set")) {
                    // callArgs[0] is the parameter index and callArgs[1] the value, so only the
                    // value is logged.
                    bound.add(String.valueOf(callArgs[1]));
                } else if (call.equals("addBatch") || call.startsWith("execute")) {
                    // executeBatch always fails in this mode. execute fails only when the bound
                    // values include "1", so row (1, a) fails and row (2, b) passes.
                    boolean duplicate = duplicates
                            && (call.equals("executeBatch") || call.equals("execute") && bound.contains("1"));
                    // addBatch logs only the row's values, while execute and executeBatch append
                    // their own name, as in "1 a execute".
                    if (!call.equals("addBatch")) {
                        bound.add(call);
                    }
                    sent.add(String.join(" ", bound));
                    bound.clear();
                    if (duplicate) {
                        // This is the shape of an Oracle duplicate-key error: SQLState 23000 and
                        // vendor code 1.
                        throw new SQLException("ORA-00001: unique constraint violated", "23000", 1);
                    }
                }
                // executeBatch returns an empty update-count array, execute returns false, and
                // every other statement call returns null.
                return call.equals("executeBatch") ? new int[0] : call.equals("execute") ? false : null;
            });
        });
    }

    /**
     * Answers a proxied call from the method name and the arguments, and may throw.
     */
    private interface Call {
        Object answer(String method, Object[] args) throws Exception;
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Call call) {
        return (T) Proxy.newProxyInstance(OracleDataWriteHandlerTest.class.getClassLoader(), new Class<?>[]{type},
                (p, method, args) -> call.answer(method.getName(), args));
    }
}
