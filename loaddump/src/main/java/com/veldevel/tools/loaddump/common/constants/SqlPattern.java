package com.veldevel.tools.loaddump.common.constants;

/**
 * SQL statement templates
 *
 */
public final class SqlPattern {

    /**
     * 表ddl头部注释信息
     */
    public static final String DDL_TABLE_HEAD = "\n\n-- DDL Statements for Table %s";

    /**
     * table index' ddl 头部注释信息
     */
    public static final String DDL_INDEX_HEAD = "\n\n-- DDL Statements for Indexes on Table %s";

    /**
     * 表注释模板，占位符为： {tableName, comment}
     */
    public static final String TAB_COMMENT = "COMMENT ON TABLE %s IS '%s'";

    /**
     * comment on
     * 列注释模板
     */
    public static final String COL_COMMENT = "COMMENT ON COLUMN %s.%s IS '%s'";

    /**
     * The private constructor stops instances being made; only the static templates are used.
     */
    private SqlPattern() {}
}
