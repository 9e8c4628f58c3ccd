/*
 * Holds a column's data type as a lowercased name plus a list of string arguments, built either
 * from explicit values or from JDBC result set metadata. Lombok generates getters, and equality
 * and hashing over both fields, so two instances are equal only when both name and args match.
 */
package com.veldevel.tools.loaddump.common.model.datatype;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;

import org.apache.commons.lang3.Validate;

@Getter
@EqualsAndHashCode(exclude = {})
public class DataType {

    private final List<String> args;
    /**
     * Type characterization, lowercase
     */
    private final String dataTypeName;

    public DataType(@NonNull String dataTypeName, @NonNull List<String> args) {
        // The list is kept as passed in, so later changes made through the caller's reference show
        // up in this object.
        this.args = args;
        this.dataTypeName = dataTypeName.toLowerCase();
    }

    public DataType(@NonNull ResultSetMetaData metaData, int columnIndex) throws SQLException {
        Validate.isTrue(columnIndex >= 0, "ColumnIndex can not be negative");
        // JDBC columns are 1-based while columnIndex is 0-based, so index 0 reads column 1. Args
        // always hold precision then scale as text, e.g. precision 10 and scale 2 give ["10",
        // "2"].
        this.dataTypeName = metaData.getColumnTypeName(columnIndex + 1).toLowerCase();
        this.args = Arrays.asList(
                metaData.getPrecision(columnIndex + 1) + "",
                metaData.getScale(columnIndex + 1) + "");

    }

    @Override
    public String toString() {
        return "DataType(" +
                "args=" + getArgs() +
                ", dataTypeName=" + getDataTypeName() +
                ")";
    }
}
