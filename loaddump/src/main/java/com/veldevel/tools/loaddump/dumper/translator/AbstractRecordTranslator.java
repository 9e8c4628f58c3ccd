package com.veldevel.tools.loaddump.dumper.translator;

import com.veldevel.tools.loaddump.common.model.TableInfo;
import com.veldevel.tools.loaddump.control.ControlManager;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Turns the current row of a dump query into one record of the output format. Each column is read
 * with the type handler the table info holds for it, passed through the control file's function
 * of that column when there is one, and handed to formatRecord in select order.
 *
 * @param <T> the record being built, e.g. a StringBuilder for text formats
 */
public abstract class AbstractRecordTranslator<T> {

    protected final TableInfo tableInfo;
    protected final ControlManager controlManager;
    /**
     * The names of the result columns, in select order, as the table info keys them. Null until
     * init has run.
     */
    protected String[] columnNames;
    /**
     * Schema and table of each result column, for the control file lookup.
     */
    private String[] schemaNames;
    private String[] tableNames;
    /**
     * Only read by init for custom queries, so it must be set before init runs.
     */
    private boolean useRuntimeTableName;

    protected AbstractRecordTranslator(TableInfo tableInfo, ControlManager controlManager) {
        this.tableInfo = tableInfo;
        this.controlManager = controlManager;
    }

    /**
     * Starts an empty record for the given number of columns.
     */
    protected abstract T buildRecordPattern(int columnCount);

    /**
     * Adds the value (null for SQL NULL) of the column at the 0-based index to the record.
     * hasNext is false for the last column.
     */
    protected abstract T formatRecord(T recordPattern, String columnValue, int index, boolean hasNext);

    /**
     * Ends the record.
     */
    protected abstract T appendLineSeparator(T record);

    /**
     * Reads the column names from the first row of a query. A table query selects the columns of
     * the table info in their order; a custom query has the result set's columns, named as
     * TableInfo.resetTableInfo names them (the column label, or the column name with runtime table
     * names, which also take each column's own schema and table).
     */
    public void init(ResultSet rs, boolean customQuery) throws SQLException {
        ResultSetMetaData metaData = rs.getMetaData();
        int columnCount = metaData.getColumnCount();
        String[] names = new String[columnCount];
        String[] schemas = new String[columnCount];
        String[] tables = new String[columnCount];
        for (int i = 0; i < columnCount; i++) {
            // Each column defaults to the table info's schema and table. Only runtime table names
            // replace them per column.
            schemas[i] = tableInfo.getSchema();
            tables[i] = tableInfo.getTable();
            if (!customQuery) {
                // Assumes the table query selects the table info's columns in the same order.
                // getColumnName takes a 0-based index here, while metadata indexes are 1-based.
                names[i] = tableInfo.getColumnName(i);
            } else if (useRuntimeTableName) {
                names[i] = metaData.getColumnName(i + 1);
                // The catalog name is what serves as the schema for the control file lookup.
                schemas[i] = metaData.getCatalogName(i + 1);
                tables[i] = metaData.getTableName(i + 1);
            } else {
                names[i] = metaData.getColumnLabel(i + 1);
            }
        }
        // The three arrays are assigned only after the loop, so a metadata failure leaves the
        // earlier names in place.
        this.schemaNames = schemas;
        this.tableNames = tables;
        this.columnNames = names;
    }

    /**
     * Translates the current row of the result set; init must have run on the query's first row.
     */
    public Object translate(ResultSet rs, boolean customQuery) throws SQLException {
        // init must have run, or columnNames is null. The column count comes from init's query,
        // not from this result set.
        int columnCount = columnNames.length;
        T record = buildRecordPattern(columnCount);
        for (int i = 0; i < columnCount; i++) {
            // Column i + 1 of the row is read with the handler of the i-th init name, so row order
            // must match the init order.
            Object value = tableInfo.getTypeHandler(columnNames[i]).getNullableResult(rs, i + 1);
            // SQL NULL stays null here, so each format can write its own null marker.
            String columnValue = value == null ? null : value.toString();
            if (controlManager != null) {
                columnValue = controlManager.transform(schemaNames[i], tableNames[i], columnNames[i], columnValue);
            }
            // hasNext is false only for the last column.
            record = formatRecord(record, columnValue, i, i + 1 < columnCount);
        }
        return appendLineSeparator(record);
    }

    public TableInfo getTableInfo() {
        return tableInfo;
    }

    public ControlManager getControlManager() {
        return controlManager;
    }

    public boolean isUseRuntimeTableName() {
        return useRuntimeTableName;
    }

    public void setUseRuntimeTableName(boolean useRuntimeTableName) {
        this.useRuntimeTableName = useRuntimeTableName;
    }
}
