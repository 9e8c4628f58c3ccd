/*
 * Turns a database column into text for dumping. A structured value (java.sql.Struct, the JDBC
 * form of an object type) is unpacked into its five geometry attributes and rendered through
 * JdbcType.SdoGeometry. Raw bytes become a String, and anything else uses toString. The name-based
 * and index-based getters test the same branches in the same order, and both pass null through.
 */
package com.veldevel.tools.loaddump.mybatis.type.custom;

import com.veldevel.tools.loaddump.common.constants.JdbcType;

import java.sql.Array;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Struct;

public class SdoGeometryToStringTypeHandler extends AbstractToStringTypeHandler {

    @Override
    public String getNullableResult(ResultSet rs, String columnName) throws SQLException {
        Object result = rs.getObject(columnName);
        // Struct is tested before byte[], and a byte[] is decoded with the platform default
        // charset.
        if (result instanceof Struct) {
            return toSdoGeometryString((Struct) result);
        } else if (result instanceof byte[]) {
            return new String((byte[]) result);
        }
        return result == null ? null : result.toString();
    }

    @Override
    public String getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
        Object result = rs.getObject(columnIndex);
        if (result instanceof Struct) {
            return toSdoGeometryString((Struct) result);
        } else if (result instanceof byte[]) {
            return new String((byte[]) result);
        }
        return result == null ? null : result.toString();
    }

    /**
     * Attributes are read by position: 0 gtype, 1 srid, 2 point struct, 3 element-info array and 4
     * ordinate array. A null nested part stays null in the SdoGeometry built for toString, so a
     * point-only geometry carries null arrays.
     */
    private String toSdoGeometryString(Struct struct) throws SQLException {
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
            sdoElemInfo = new JdbcType.SdoElemInfoArray((Object[]) ((Array) objects[3]).getArray());
        }
        JdbcType.SdoOrdinateArray sdoOrdinates = null;
        if (objects[4] != null) {
            sdoOrdinates = new JdbcType.SdoOrdinateArray((Object[]) ((Array) objects[4]).getArray());
        }
        return new JdbcType.SdoGeometry(sdoGtype, sdoSrid, sdoPointType, sdoElemInfo, sdoOrdinates).toString();
    }

}
