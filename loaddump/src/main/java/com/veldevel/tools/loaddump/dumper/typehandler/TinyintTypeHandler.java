/*
 * Binds tinyint values: a "true" or "false" string in any case becomes a boolean parameter, and
 * every other non-null value goes to LongTypeHandler.
 */
package com.veldevel.tools.loaddump.dumper.typehandler;

import java.sql.PreparedStatement;

/**
 * 为了处理数据迁移过程中，tinyint 支持bool。 <br>
 * 将 tinyint 导出的 bool 值转为 1 和 0;
 */
public class TinyintTypeHandler extends LongTypeHandler {

    @Override
    public int setObject(Object value, final int beginIndex, PreparedStatement psStmt) throws Exception {

        // Null is bound directly, using one placeholder.
        if (value == null) {
            psStmt.setObject(beginIndex, null);
            return beginIndex + 1;
        }
        if ("true".equalsIgnoreCase(value.toString()) || "false".equalsIgnoreCase(value.toString())) {
            psStmt.setBoolean(beginIndex, "true".equalsIgnoreCase(value.toString()));
            return beginIndex + 1;
        }
        return super.setObject(value, beginIndex, psStmt);
    }
}
