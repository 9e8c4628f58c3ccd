/*
 * Reads a blob or longblob column as a Blob, by name or by index, and hands it to the inherited
 * toByteArray to get the byte array; the NOT NULL check comes from the inherited getResult.
 */
package com.veldevel.tools.loaddump.mybatis.type;

import com.veldevel.tools.loaddump.mybatis.type.custom.AbstractBlobTypeHandler;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * byte array {@link TypeHandler} for blob and longblob.
 */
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
