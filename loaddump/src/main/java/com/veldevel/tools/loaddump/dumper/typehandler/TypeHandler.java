/*
 * Declares the four ResultSet readers every handler provides and a default binder for loading.
 * setObject returns the next free parameter index, so callers can chain columns that use one or
 * two placeholders.
 */
package com.veldevel.tools.loaddump.dumper.typehandler;

import com.veldevel.tools.loaddump.common.model.GeometryObject;
import com.veldevel.tools.loaddump.loader.PrepareStatementValueSetter;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;

/**
 * Type handlers are responsible for retrieving values from a ResultSet
 *
 */
public interface TypeHandler<T> extends PrepareStatementValueSetter, Serializable {

    T getResult(ResultSet rs, String columnName) throws SQLException;

    T getResult(ResultSet rs, int columnIndex) throws SQLException;

    T getNullableResult(ResultSet rs, String columnName) throws SQLException;

    T getNullableResult(ResultSet rs, int columnIndex) throws SQLException;

    @Override
    default int setObject(Object value, int beginIndex, PreparedStatement psStmt) throws Exception {
        // A GeometryObject fills two placeholders, its WKT and then its SRID, with "0" when the
        // SRID is blank; e.g. beginIndex 3 binds 3 and 4 and returns 5.
        if (value instanceof GeometryObject) {
            GeometryObject geo = (GeometryObject) value;
            psStmt.setObject(beginIndex, geo.getWKT());
            psStmt.setObject(beginIndex + 1, StringUtils.isNotBlank(geo.getSRID()) ? geo.getSRID() : "0");
            return beginIndex + 2;
        } else {
            psStmt.setObject(beginIndex, value);
            return beginIndex + 1;
        }
    }
}
