package com.veldevel.tools.loaddump.dumper.typehandler;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Takes the driver's own Java object for types no other handler covers.
 */
public class ObjectTypeHandler extends BaseTypeHandler<Object> {
    private static final long serialVersionUID = -8238137236527437418L;

    @Override
    public Object getNullableResult(ResultSet rs, String columnName) throws SQLException {
        // The Java class returned depends on the driver. The registry shares this instance for
        // CURSOR and OTHER.
        return rs.getObject(columnName);
    }

    @Override
    public Object getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
        return rs.getObject(columnIndex);
    }
}
