/*
 * Base for the typed column readers. Subclasses supply getNullableResult, and getResult wraps it
 * so that a null read from a column the metadata reports as NOT NULL raises
 * UnexpectedResultException instead of passing through. Lookup by name resolves the label to a
 * 1-based index and then takes the index path, so both entry points share one null check.
 */
package com.veldevel.tools.loaddump.mybatis.type;

import com.veldevel.tools.loaddump.common.exception.UnexpectedResultException;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * The base {@link TypeHandler} that rejects null results for columns defined as NOT NULL.
 */
public abstract class BaseTypeHandler<T> extends AbstractTypeReference<T> implements TypeHandler<T> {

    private static final long serialVersionUID = 7919033420401328376L;

    /**
     * Finds the 1-based index of the first column whose getColumnLabel equals the name,
     * ignoring case. If nothing matches, the index ends at columnCount + 1.
     */
    @Override
    public T getResult(ResultSet rs, String columnName) throws SQLException {
        int columnIndex = 1;
        int columnCount = rs.getMetaData().getColumnCount();
        while (columnIndex <= columnCount) {
            String columnName0 = rs.getMetaData().getColumnLabel(columnIndex);
            if (columnName0.equalsIgnoreCase(columnName)) {
                break;
            }
            columnIndex++;
        }
        return getResult(rs, columnIndex);
    }

    @Override
    public T getResult(ResultSet rs, int columnIndex) throws SQLException {
        T result = getNullableResult(rs, columnIndex);
        // Only columnNoNulls triggers the error; columns reported as nullable or of unknown
        // nullability return null unchanged.
        if (result == null && rs.getMetaData().isNullable(columnIndex) == ResultSetMetaData.columnNoNulls) {
            String columnName = rs.getMetaData().getColumnName(columnIndex);
            String className = getClass().getSimpleName();
            // The three {} placeholders are filled in order with the index, the column name from
            // metadata and the handler's simple class name, e.g. [3:created_at] and
            // DateTypeHandler.
            throw new UnexpectedResultException("Result is null but [{}:{}] was defined as NOT NULL. Class: {}",
                    columnIndex, columnName, className);
        }
        return result;
    }

    private T resolveMySqlZeroDateTimeValue(ResultSet rs, T result, int columnIndex) throws SQLException {
        if (result == null && rs.getMetaData().isNullable(columnIndex) == ResultSetMetaData.columnNoNulls) {
            String columnName = rs.getMetaData().getColumnName(columnIndex);
            String className = getClass().getSimpleName();
            throw new UnexpectedResultException("Result is null but [{}:{}] was defined as NOT NULL. Class: {}",
                    columnIndex, columnName, className);
        }
        return result;
    }

}
