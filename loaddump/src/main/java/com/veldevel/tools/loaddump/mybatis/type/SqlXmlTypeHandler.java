/*
 * Reads an SQLXML column and returns its content as a String, or null when the column is NULL.
 */
package com.veldevel.tools.loaddump.mybatis.type;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLXML;

/**
 * {@link String} reader for SQLXML.
 */
public class SqlXmlTypeHandler extends BaseTypeHandler<String> {

    private static final long serialVersionUID = -4887309607319681122L;

    @Override
    public String getNullableResult(ResultSet rs, String columnName) throws SQLException {
        SQLXML sqlxml = rs.getSQLXML(columnName);
        return sqlXmlToString(sqlxml);
    }

    @Override
    public String getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
        SQLXML sqlxml = rs.getSQLXML(columnIndex);
        return sqlXmlToString(sqlxml);
    }

    private String sqlXmlToString(SQLXML sqlxml) throws SQLException {
        if (sqlxml == null) {
            return null;
        }

        // free runs in finally so the SQLXML resources are released even when getString throws;
        // the string is read first, since a freed SQLXML can no longer be accessed.
        try {
            return sqlxml.getString();
        } finally {
            sqlxml.free();
        }
    }

}
