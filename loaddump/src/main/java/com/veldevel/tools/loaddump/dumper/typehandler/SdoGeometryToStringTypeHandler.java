/*
 * Converts spatial geometry values between JDBC and text. On read, a Struct is unpacked attribute
 * by attribute into a JdbcType.SdoGeometry and printed with its toString; a byte array becomes a
 * String, and any other object uses toString. On write, setObject turns text into a geometry with
 * fromText and binds a Struct built on the statement's connection.
 */
package com.veldevel.tools.loaddump.dumper.typehandler;

import com.veldevel.tools.loaddump.common.constants.JdbcType;

import java.sql.Array;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Struct;

public class SdoGeometryToStringTypeHandler extends AbstractToStringTypeHandler {
    @Override
    public String getNullableResult ( ResultSet rs, String columnName ) throws SQLException {
        Object result = rs.getObject(columnName);
        if (result instanceof Struct) {
            return toSdoGeometryString((Struct) result);
        }
        // The bytes are decoded with the platform default charset.
        if (result instanceof byte[]) {
            return new String((byte[]) result);
        }
        return result == null ? null : result.toString();
    }

    @Override
    public String getNullableResult ( ResultSet rs, int columnIndex ) throws SQLException {
        Object result = rs.getObject(columnIndex);
        if (result instanceof Struct) {
            return toSdoGeometryString((Struct) result);
        }
        if (result instanceof byte[]) {
            return new String((byte[]) result);
        }
        return result == null ? null : result.toString();
    }

    /**
     * Null is bound as a plain null. Each path binds one parameter and returns the next index.
     */
    @Override
    public int setObject ( Object value, int beginIndex, PreparedStatement psStmt ) throws Exception {
        if (value == null) {
            psStmt.setObject(beginIndex, null);
            return beginIndex + 1;
        }
        JdbcType.SdoGeometry sdoGeometry;
        if (value instanceof JdbcType.SdoGeometry) {
            sdoGeometry = (JdbcType.SdoGeometry) value;
        } else {
            sdoGeometry = JdbcType.SdoGeometry.fromText(value.toString());
        }
        psStmt.setObject(beginIndex, sdoGeometry.createStruct(psStmt.getConnection()));
        return beginIndex + 1;
    }

    /**
     * Reads the attributes by position: 0 sdoGtype, 1 sdoSrid, 2 a nested point Struct, and 3 and
     * 4 Arrays for element info and ordinates. At least five attributes are therefore expected,
     * and a null attribute leaves its part null.
     */
    private String toSdoGeometryString ( Struct struct ) throws SQLException {
        if (struct == null) {
            return null;
        }
        Object[] objects = struct.getAttributes();
        Object sdoGtype = objects[0];
        Object sdoSrid = objects[1];
        JdbcType.SdoPointType sdoPointType = null;
        if (objects[2] != null) {
            sdoPointType = new JdbcType.SdoPointType(((Struct) objects[2]).getAttributes());
        }
        JdbcType.SdoElemInfoArray sdoElemInfo = null;
        if (objects[3] != null) {
            // getArray's result is cast to Object[], so the driver must return an object array
            // here.
            sdoElemInfo = new JdbcType.SdoElemInfoArray((Object[]) ((Array) objects[3]).getArray());
        }
        JdbcType.SdoOrdinateArray sdoOrdinates = null;
        if (objects[4] != null) {
            sdoOrdinates = new JdbcType.SdoOrdinateArray((Object[]) ((Array) objects[4]).getArray());
        }
        return new JdbcType.SdoGeometry(sdoGtype, sdoSrid, sdoPointType, sdoElemInfo, sdoOrdinates).toString();
    }

}
