/*
 * Renders a binary column as text: an inner BlobTypeHandler reads the column, and the bytes are
 * passed to CodecUtils.encodeHexString.
 */
package com.veldevel.tools.loaddump.dumper.typehandler;

import com.veldevel.tools.loaddump.utils.CodecUtils;

import java.sql.ResultSet;
import java.sql.SQLException;

public class BinaryToHexStringTypeHandler extends AbstractToStringTypeHandler {

    private static final long serialVersionUID = 2752956437919054196L;
    /**
     * Its getResult runs BaseTypeHandler's check, so SQL NULL in a NOT NULL column throws inside
     * that call.
     */
    private final BlobTypeHandler handler = new BlobTypeHandler();

    @Override
    public String getNullableResult(ResultSet rs, String columnName)
            throws SQLException {
        return CodecUtils.encodeHexString(handler.getResult(rs, columnName));
    }

    @Override
    public String getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
        return CodecUtils.encodeHexString(handler.getResult(rs, columnIndex));
    }

}
