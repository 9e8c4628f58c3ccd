/*
 * Reads an SQLXML column as a String and frees the SQLXML afterwards, even if getString fails; SQL
 * NULL gives null.
 */
package com.veldevel.tools.loaddump.dumper.typehandler;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLXML;

public class SqlXmlTypeHandler extends BaseTypeHandler<String> {
    private static final long serialVersionUID = -4887309607319681122L;

    @Override
    public String getNullableResult(ResultSet rs, String columnName) throws SQLException {
        return sqlXmlToString(rs.getSQLXML(columnName));
    }

    @Override
    public String getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
        return sqlXmlToString(rs.getSQLXML(columnIndex));
    }

    /**
     * getString reads the whole value at once. After free the object must not be used again, so
     * only the string is returned.
     */
    private String sqlXmlToString(SQLXML sqlxml) throws SQLException {
        if (sqlxml == null) {
            return null;
        }
        try {
            return sqlxml.getString();
        } finally { // According to javadoc for java.sql.SQLXML.free() the resource should be released when all are finished.
            sqlxml.free();
        }
    }

}
