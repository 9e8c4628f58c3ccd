/*
 * Builds Oracle SQL text for reading a table in batches, for describing its columns and keys, and
 * for turning column values into literals. format() builds a nested ROWNUM query from the
 * inherited builder state and the owner held here: select columns, table, partition, hint,
 * condition lists, ordering, batch size and offset. getReadDataSql, getSplitSql and toString all
 * return that same text. extractColumnMetas turns the getDescSql result into ColumnMeta objects,
 * and resolvePkColumn then marks key positions on them. The owner must be set and the condition
 * lists filled before format is called, because it reads them only at that moment.
 */
package com.veldevel.tools.migrator.core.builder;

import com.veldevel.tools.migrator.common.element.Column;
import com.veldevel.tools.migrator.common.element.DataType;
import com.veldevel.tools.migrator.common.enums.ErrorType;
import com.veldevel.tools.migrator.common.enums.RepairType;
import com.veldevel.tools.migrator.common.exception.DefinedException;
import com.veldevel.tools.migrator.common.exception.UnExpectedException;
import com.veldevel.tools.migrator.common.meta.ColumnMeta;
import org.apache.commons.dbutils.DbUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Oracle SQL. */
public class OracleSqlBuilder extends AbstractSqlBuilder {

    private static final Logger log = LoggerFactory.getLogger(OracleSqlBuilder.class);

    /**
     * Schema owner that qualifies the table in format(), which throws while this is still empty;
     * getIndexSql also reads this field rather than a parameter, so it must be set first.
     */
    protected String tableOwner = "";

    public String format() {
        // Fails fast when the select list, table or owner is empty, so a query missing any of
        // these is never returned.
        if (this.selectColumns.length() <= 0 || this.tableName.length() <= 0 || this.tableOwner.length() <= 0) {
            throw new UnExpectedException("columnList, tableOwner, tableName cat not be null");
        }

        StringBuilder builder = new StringBuilder();

        /// ORACLE'S SQL USING PAGINATION
        if (null != offset) {
            // With an offset, an extra outer SELECT wraps the whole query and the offset replaces
            // the batch limit. The ROWNUM cut then keeps the first offset rows, and the final
            // RECON = offset filter keeps only the last of them; e.g. offset 5000 returns just the
            // 5000th row in scan order.
            builder.append("SELECT");
            builder.append(" ").append(getSelectColumns());
            builder.append(" FROM").append(" (");
            // Overwrites batchSize on every call made with an offset, so a later getBatchSize()
            // returns the offset.
            batchSize = offset;
        }

        builder.append("SELECT");
        builder.append(" ").append(getSelectColumns());

        if (null != offset) {
            // Carries the row number out of T1 so the outermost RECON = offset filter can see it.
            builder.append(" ,T1.RECON");
        }

        builder.append(" FROM").append(" (");

        builder.append("SELECT");
        // ROWNUM is taken as RECON at this level, after the innermost query has applied its
        // filters and ORDER BY, so the numbering follows the requested order.
        builder.append(" ").append("ROWNUM AS RECON, ").append(" ");
        builder.append(getSelectColumns());
        builder.append(" ").append("FROM");

        // TABLES
        builder.append(" ").append("(");
        builder.append("SELECT");

        if (hint.length() > 0) {
            builder.append(" ").append(getHint());
        }

        builder.append(" ").append(getSelectColumns());
        builder.append(" FROM ");
        // Owner and table are upper-cased to match Oracle's unquoted identifiers; the partition
        // name is appended as given.
        builder.append(getTableOwner().toUpperCase());
        builder.append(".");
        builder.append(getTableName().toUpperCase());

        if (partitionName.length() > 0) {
            builder.append(" PARTITION(");
            builder.append(partitionName);
            builder.append(") ");
        }
        builder.append(" T ");

        // CONDITIONS
        if (primaryKeyConditions.size() > 0) {
            // Exact primary-key conditions take precedence: when any exist, the min-key conditions
            // are left out entirely.
            builder.append(" ").append("WHERE");
            for (int i = 0; i < primaryKeyConditions.size(); i++) {
                if (i > 0) {
                    builder.append(" ").append("AND");
                }
                builder.append(" (").append(primaryKeyConditions.get(i)).append(")");
            }
        } else if (minPrimaryKeyLowCond.size() > 0) {
            builder.append(" ").append("WHERE");
            for (int i = 0; i < minPrimaryKeyLowCond.size(); i++) {
                if (i > 0) {
                    builder.append(" ").append("AND");
                }
                builder.append(" (").append(minPrimaryKeyLowCond.get(i)).append(")");
            }
        }

        if (userDefinedConditions.size() > 0) {
            // WHERE is opened here only when neither key list added one; otherwise every user
            // condition is joined with AND.
            if (primaryKeyConditions.size() == 0 && minPrimaryKeyLowCond.size() == 0) {
                builder.append(" ").append("WHERE");
            }
            for (int i = 0; i < userDefinedConditions.size(); i++) {
                if (primaryKeyConditions.size() > 0 || minPrimaryKeyLowCond.size() > 0 || i > 0) {
                    builder.append(" ").append("AND");
                }
                builder.append(" (").append(userDefinedConditions.get(i)).append(")");
            }
        }

        /// ORDER BY
        if (orderByMethod != OrderByMethod.NOT_ORDER_BY) {
            // Every ordering column gets the same direction, written from orderByMethod's string
            // form.
            builder.append(" ").append("ORDER BY ");
            for (int i = 0; i < orderByColumns.size(); i++) {
                if (i > 0) {
                    builder.append(", ");
                }
                builder.append(orderByColumns.get(i).getName()).append(" ").append(orderByMethod);
            }
        }

        // Closes the filtered, ordered subquery and keeps at most getBatchSize() rows; e.g. batch
        // size 1000 keeps rows numbered 1 to 1000.
        builder.append(" )").append(" WHERE");
        builder.append(" ").append("ROWNUM").append(" <= ").append(getBatchSize()).append(" ) T1");

        // Max-key conditions apply outside the ROWNUM cut, so they trim rows from a batch already
        // taken rather than scanning further to refill it.
        if (maxPrimaryKeyLowCond.size() > 0) {
            builder.append(" WHERE ");
            for (int i = 0; i < maxPrimaryKeyLowCond.size(); i++) {
                if (i > 0) {
                    builder.append(" ").append("AND");
                }
                builder.append(" (").append(maxPrimaryKeyLowCond.get(i)).append(")");
            }
        }

        if (null != offset) {
            // Only the row whose RECON equals the offset survives.
            builder.append(" )").append("WHERE");
            builder.append(" ").append("RECON").append(" = ").append(getOffset());
        }
        return builder.toString();
    }

    @Override
    public String getIndexSql(String tableName) {
        // Lists primary and unique constraint columns under the aliases Key_name, Column_name and
        // Seq_in_index, reporting type P as PRIMARY and U unchanged; the owner comes from the
        // field, not from a parameter.
        return String.format(
                "SELECT case when t2.CONSTRAINT_TYPE = 'P' then 'PRIMARY' "
                + "else t2.CONSTRAINT_TYPE end \"Key_name\",t1.COLUMN_NAME"
                + " \"Column_name\",t1.POSITION \"Seq_in_index\" FROM "
                + "DBA_CONS_COLUMNS t1, DBA_CONSTRAINTS t2 "
                + "WHERE t1.CONSTRAINT_NAME = t2.CONSTRAINT_NAME AND t1.OWNER = t2.OWNER "
                + "and t2.CONSTRAINT_TYPE IN ('P', 'U') "
                + "and t2.OWNER = upper('%s') AND t2.TABLE_NAME = upper('%s')", tableOwner, tableName);
    }

    @Override
    public String getDescSql(String tableName, String tableOwner) {
        // Returns one row per column in COLUMN_ID order, using exactly the column labels that
        // extractColumnMetas reads; owner and table are both upper-cased.
        return String.format(
                "SELECT COLUMN_NAME,DATA_TYPE,DATA_LENGTH,DATA_PRECISION,DATA_SCALE,NULLABLE,DATA_DEFAULT FROM DBA_TAB_COLUMNS "
                + "WHERE OWNER = '%s' AND TABLE_NAME LIKE '%s' ORDER BY COLUMN_ID", tableOwner.toUpperCase(),
                tableName.toUpperCase());
    }

    @Override
    public String getReadDataSql() {
        // Same text as getSplitSql; whether offset is set at call time decides which shape format
        // produces.
        return format();
    }

    @Override
    public String getSplitSql() {
        return format();
    }

    @Override
    public String getTableOwner() {
        return tableOwner;
    }

    @Override
    public void setTableOwner(String tableOwner) {
        this.tableOwner = tableOwner;
    }

    @Override
    public void addMinPrimaryKeyCondition(String condition) {
        if (null != condition && condition.length() > 0) {
            // Null and empty conditions are dropped; duplicates are kept, and each copy is ANDed
            // in again.
            minPrimaryKeyLowCond.add(condition);
        }
    }

    @Override
    public void addMaxPrimaryKeyCondition(String condition) {
        if (null != condition && condition.length() > 0) {
            // Same filtering as the min list; these conditions land after the ROWNUM cut in
            // format().
            maxPrimaryKeyLowCond.add(condition);
        }
    }

    @Override
    public void setOrderByColumns(List<ColumnMeta> orderByColumns) {
        // Keeps the caller's list itself, so changes made to it before format() runs show up in
        // ORDER BY.
        this.orderByColumns = orderByColumns;
    }

    @Override
    public String toString() {
        // Builds the full query, so it throws when the owner, table or columns are empty, and with
        // an offset set it overwrites batchSize.
        return format();
    }

    /**
     * Make some column into primary-key.
     * @param connection data-base connection
     * @param tableName table name
     * @param columnMetas column metas
     * @param tableOwner owner
     */
    @Override
    public void resolvePkColumn(Connection connection, String tableName,
            List<ColumnMeta> columnMetas, String tableOwner) {
        String oraclePkColumn = "COLUMN_NAME";
        String oraclePKPosition = "POSITION";
        Statement statement = null;
        ResultSet rs = null;
        try {
            statement = connection.createStatement();
            // The subquery finds the table's primary-key constraint, and its columns come back
            // with a 1-based POSITION.
            String getOraclePKSql = String.format(
                    "SELECT COLUMN_NAME,POSITION FROM DBA_CONS_COLUMNS WHERE CONSTRAINT_NAME = (SELECT CONSTRAINT_NAME FROM DBA_CONSTRAINTS WHERE OWNER = '%s' AND TABLE_NAME = '%s' AND CONSTRAINT_TYPE = 'P') ",
                    tableOwner.toUpperCase(), tableName.toUpperCase());
            log.debug(String.format("execute resolve Oracle PK, %s", getOraclePKSql));
            rs = statement.executeQuery(getOraclePKSql);
            boolean hasPK = false;
            while (rs.next()) {
                hasPK = true;
                for (ColumnMeta columnMeta : columnMetas) {
                    if (columnMeta.getName().equalsIgnoreCase(rs.getString(oraclePkColumn))) {
                        // Converts the 1-based position to a 0-based index; e.g. the second key
                        // column gets pkColIdx 1. Metas with no matching name keep whatever index
                        // they had.
                        columnMeta.setPkColIdx(Integer.parseInt(rs.getString(oraclePKPosition)) - 1);
                    }
                }
            }
            if (!hasPK) {
                // Without a primary key, falls back to the columns of one unique index picked by
                // ROWNUM < 2, read by column index 1 and 2 instead of by label.
                String getOracleUkSql = String.format(
                        "SELECT COLUMN_NAME,COLUMN_POSITION FROM DBA_IND_COLUMNS WHERE INDEX_NAME = (SELECT INDEX_NAME FROM DBA_INDEXES WHERE OWNER = '%s' AND TABLE_OWNER = '%s' "
                        + "AND TABLE_NAME = '%s' AND UNIQUENESS='UNIQUE' and ROWNUM <2)",
                        tableOwner.toUpperCase(),
                        tableOwner.toUpperCase(), tableName.toUpperCase());
                rs = statement.executeQuery(getOracleUkSql);
                while (rs.next()) {
                    for (ColumnMeta columnMeta : columnMetas) {
                        if (columnMeta.getName().equalsIgnoreCase(rs.getString(1))) {
                            columnMeta.setPkColIdx(Integer.parseInt(rs.getString(2)) - 1);
                        }
                    }
                }
            }
        } catch (SQLException e) {
            // Failures are logged and swallowed, so the caller gets metas marked only as far as
            // the queries got.
            log.warn("fail to resolve Oracle PK column", e);
        } finally {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(statement);
        }
    }

    /**
     * Convert result set to column.
     * @param rs result of SQL
     * @return column meta list
     * @exception SQLException return a SQL exception
     */
    @Override
    public List<ColumnMeta> extractColumnMetas(ResultSet rs) throws SQLException {
        String oracleFieldColumn = "COLUMN_NAME";
        String oracleTypeColumn = "DATA_TYPE";
        String oracleDataLengthColumn = "DATA_LENGTH";
        String oracleDataScaleColumn = "DATA_SCALE";
        String oracleDataPrecisionColumn = "DATA_PRECISION";
        String oracleNullAbleColumn = "NULLABLE";
        String oracleDefaultColumn = "DATA_DEFAULT";

        ArrayList<ColumnMeta> columnMetas = new ArrayList<>(10);
        while (rs.next()) {
            ColumnMeta columnMeta = new ColumnMeta();
            if (rs != null) {
                columnMeta.setName(rs.getString(oracleFieldColumn));
                columnMeta.setColumnType(rs.getString(oracleTypeColumn));
                columnMeta.setDataLength(rs.getInt(oracleDataLengthColumn));
                // Only the literal Y counts as nullable; any other value, including null, gives
                // false.
                columnMeta.setNullAble("Y".equals(rs.getString(oracleNullAbleColumn)));
                columnMeta.setDefaultValue(rs.getString(oracleDefaultColumn));
                DataType dataType;
                // Type names are tested by substring in this order, and the first match wins; e.g.
                // VARCHAR2 and NVARCHAR2 hit char, NCLOB hits clob, and BINARY_DOUBLE hits double.
                String typeLower = columnMeta.getColumnType().toLowerCase();
                if (typeLower.contains("int")) {
                    dataType = DataType.NUMBER;
                } else if (typeLower.contains("char")) {
                    dataType = DataType.STRING;
                } else if (typeLower.contains("decimal")) {
                    dataType = DataType.DECIMAL;
                } else if (typeLower.contains("number")) {
                    // NUMBER splits on scale: NUMBER(10,2) has scale 2 and becomes DECIMAL, while
                    // NUMBER(10) or a null scale, read as 0, becomes NUMBER.
                    if (rs.getInt(oracleDataScaleColumn) > 0) {
                        dataType = DataType.DECIMAL;
                    } else {
                        dataType = DataType.NUMBER;
                    }
                } else if (typeLower.contains("date")) {
                    dataType = DataType.ORACLE_DATE;
                } else if (typeLower.contains("timestamp")) {
                    dataType = DataType.ORACLE_TIMESTAMP;
                } else if (typeLower.contains("double")) {
                    dataType = DataType.DOUBLE;
                } else if (typeLower.contains("clob")) {
                    dataType = DataType.STRING;
                } else {
                    // Any unmatched type aborts the whole extraction, and no partial list is
                    // returned.
                    throw new DefinedException(ErrorType.NOT_SUPPORT, "not support this data type: " + typeLower);
                }

                // For decimals, DATA_PRECISION is used as the precision.
                if (dataType == DataType.DECIMAL) {
                    // NUMBER(10,2) thus stores precision 10 and scope 2; non-decimal types leave
                    // both unset.
                    columnMeta.setPrecision(rs.getInt(oracleDataPrecisionColumn));
                    columnMeta.setScope(rs.getInt(oracleDataScaleColumn));
                }
                columnMeta.setType(dataType);
                columnMetas.add(columnMeta);
            }
        }
        return columnMetas;
    }

    @Override
    public String getSqlString(Column column) {
        String sqlStr;
        // Numeric and boolean values are inlined bare. Time values are wrapped in conversion calls
        // with fixed format masks, so their strings must already match those masks.
        switch (column.getType()) {
            case BOOL:
            case NUMBER:
            case DOUBLE:
                sqlStr = column.getString();
                break;
            case TIMESTAMP:
                sqlStr = String.format("TO_TIMESTAMP('%s','%s')", column.getString(), "yyyy-mm-dd hh24:mi:ss.ff");
                break;
            case DATE:
                sqlStr = String.format("TO_DATE('%s','%s')", column.getString(), "yyyy-mm-dd hh24:mi:ss");
                break;
            case STRING:
                // Strings holding a quote, NUL or \032 go through appendEscapeChar; e.g. O'Neil
                // becomes 'O''Neil'. All other strings are simply wrapped in quotes.
                if (isEscapeNeededForString(column)) {
                    sqlStr = appendEscapeChar(column.getString());
                } else {
                    sqlStr = String.format("'%s'", column.getString());
                }
                break;
            default:
                // Any other type is quoted without escaping.
                sqlStr = String.format("'%s'", column.getString());
        }
        return sqlStr;
    }

    @Override
    public String generateColumnRepairSql(final ColumnMeta columnMeta, String tableName, RepairType repairType) {
        // Every call throws an unchecked exception, so callers reach no repair SQL on this
        // builder.
        throw new RuntimeException("Oracle Mode Not Support Yet");
    }

    /**
     * The buffer is sized at 10% over the input to allow room for escape pairs. A single quote is
     * doubled, NUL and \032 each become a backslash pair, and newline, CR and backslash are kept as they are.
     */
    protected String appendEscapeChar(String stringValue) {
        StringBuilder buffer = new StringBuilder((int) (stringValue.length() * 1.1));
        char stringLiteralEscape = '\'';
        // Opening and closing quotes are added here, so callers must not quote the result again.
        buffer.append(stringLiteralEscape);
        for (char c : stringValue.toCharArray()) {
            switch (c) {
            case 0:
                buffer.append('\\');
                buffer.append('0');
                break;
            case '\'':
                buffer.append('\'');
                buffer.append('\'');
                break;
            case '\032':
                buffer.append('\\');
                buffer.append('Z');
                break;
            default:
                buffer.append(c);
            }
        }

        buffer.append(stringLiteralEscape);
        return buffer.toString();
    }

    protected boolean isEscapeNeededForString(Column column) {
        boolean needsHexEscape = false;

        // Checks the same three characters that appendEscapeChar rewrites and stops at the first
        // one found; e.g. abc is scanned fully and returns false.
        for (char c : column.getString().toCharArray()) {
            switch (c) {
                case 0:
                case '\'':
                case '\032':
                    needsHexEscape = true;
                    break;
                default:
                    break;
            }
            if (needsHexEscape) {
                break;
            }
        }
        return needsHexEscape;
    }
}
