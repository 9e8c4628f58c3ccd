/*
 * Maps a binary column to a hexadecimal string. Each read, by name or by index, asks a
 * BlobTypeHandler for the column's bytes, which CodecUtils then hex-encodes.
 */
package com.veldevel.tools.loaddump.mybatis.type.custom;

import com.veldevel.tools.loaddump.mybatis.type.BlobTypeHandler;
import com.veldevel.tools.loaddump.utils.CodecUtils;

import java.sql.ResultSet;
import java.sql.SQLException;

public class BinaryToHexStringTypeHandler extends AbstractToStringTypeHandler {

    private static final long serialVersionUID = 2752956437919054196L;
    /**
     * One reader instance per handler, reused for every row read.
     */
    private final BlobTypeHandler handler = new BlobTypeHandler();

    @Override
    public String getNullableResult(ResultSet rs, String columnName) throws SQLException {
        return CodecUtils.encodeHexString(handler.getResult(rs, columnName));
    }

    @Override
    public String getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
        return CodecUtils.encodeHexString(handler.getResult(rs, columnIndex));
    }
}
