/*
 * Contract for reading one typed column value: getNullableResult returns the raw value, which may
 * be null, while getResult is where implementations can add checks.
 */
package com.veldevel.tools.loaddump.mybatis.type;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads typed column values from a {@link ResultSet}.
 */
public interface TypeHandler<T> extends Serializable {

    T getResult(ResultSet rs, String columnName) throws SQLException;

    T getResult(ResultSet rs, int columnIndex) throws SQLException;

    T getNullableResult(ResultSet rs, String columnName) throws SQLException;

    T getNullableResult(ResultSet rs, int columnIndex) throws SQLException;

}
