package com.veldevel.tools.loaddump.dumper.typehandler;

import com.veldevel.tools.loaddump.common.exception.UnexpectedResultException;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public abstract class BaseTypeHandler<T> extends AbstractTypeReference<T> implements TypeHandler<T> {
    private static final long serialVersionUID = 7919033420401328376L;

    /**
     * Falls back to a linear scan for the index, matching the column label and ignoring case. When
     * no column matches, the index ends at columnCount + 1 and the index lookup receives that
     * out-of-range value.
     */
    @Override
    public T getResult(ResultSet rs, String columnName) throws SQLException {
        int columnIndex = 1;
        int columnCount = rs.getMetaData().getColumnCount();
        while (columnIndex <= columnCount) {
            if (rs.getMetaData().getColumnLabel(columnIndex).equalsIgnoreCase(columnName)) {
                break;
            }
            columnIndex++;
        }
        return getResult(rs, columnIndex);
    }

    @Override
    public T getResult(ResultSet rs, int columnIndex) throws SQLException {
        T result = getNullableResult(rs, columnIndex);
        if (result == null && rs.getMetaData().isNullable(columnIndex) == ResultSetMetaData.columnNoNulls) {
            String columnName = rs.getMetaData().getColumnName(columnIndex);
            String className = getClass().getSimpleName();
            throw new UnexpectedResultException("Result is null but [{}:{}] was defined as NOT NULL. Class: {}",
                    columnIndex, columnName, className);
        }
        return result;
    }

}
