/*
 * Builds a DataType from a column's JDBC result set metadata, using a 0-based column index.
 * generate is overridden to call doGenerate directly, so a precision set through setPrecision is
 * never applied by this factory.
 */
package com.veldevel.tools.loaddump.common.model.datatype.factory;

import com.veldevel.tools.loaddump.common.model.datatype.DataType;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Collections;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

public class JdbcDataTypeFactory extends AbstractDataTypeFactory {

    private final ResultSetMetaData metaData;
    private final int columnIndex;

    public JdbcDataTypeFactory(@NonNull ResultSetMetaData metaData, int columnIndex) {
        this.metaData = metaData;
        this.columnIndex = columnIndex;
    }

    @Override
    public DataType generate() throws Exception {
        return doGenerate();
    }

    @Override
    protected DataType doGenerate() throws SQLException {
        // A null or empty type name falls back to "varchar" (lowercased by DataType) with no args.
        // Otherwise DataType reads the name, precision and scale from the same metadata and
        // column.
        String dataType = metaData.getColumnTypeName(columnIndex + 1);
        if (StringUtils.isEmpty(dataType)) {
            return new DataType("VARCHAR", Collections.emptyList());
        }
        return new DataType(metaData, columnIndex);
    }
}
