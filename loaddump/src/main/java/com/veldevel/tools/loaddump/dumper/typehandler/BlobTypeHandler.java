/*
 * Reads a Blob column, by name or by position, into a byte array through toByteArray, which frees
 * the Blob afterwards; SQL NULL gives null.
 */
package com.veldevel.tools.loaddump.dumper.typehandler;

import java.sql.ResultSet;
import java.sql.SQLException;

public class BlobTypeHandler extends AbstractBlobTypeHandler<byte[]> {
    private static final long serialVersionUID = 831687328516747683L;

    @Override
    public byte[] getNullableResult(ResultSet rs, String columnName) throws SQLException {
        return toByteArray(rs.getBlob(columnName));
    }

    @Override
    public byte[] getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
        return toByteArray(rs.getBlob(columnIndex));
    }

}
