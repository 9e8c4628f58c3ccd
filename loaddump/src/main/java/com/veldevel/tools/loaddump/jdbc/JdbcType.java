package com.veldevel.tools.loaddump.jdbc;

/**
 * The JDBC types the type handler registry hands out a handler for. The type name constants of
 * the data type parsers are in common.constants.JdbcType.
 */
public enum JdbcType {
    BIGINT,
    INTEGER,
    DOUBLE,
    DECIMAL,
    CHAR,
    CLOB,
    NCLOB,
    CURSOR,
    NVARCHAR,
    OTHER
}
