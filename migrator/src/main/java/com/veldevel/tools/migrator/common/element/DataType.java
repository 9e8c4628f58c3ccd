/*
 * Column value types; PrimaryKey parsing looks names up with valueOf and StringColumn.isMatch
 * compares by them.
 */
package com.veldevel.tools.migrator.common.element;

public enum DataType {
    LONG,
    DOUBLE,
    NUMBER,
    BOOL,
    STRING,
    YEAR,
    DATE,
    TIME,
    DATETIME,
    TIMESTAMP,
    BYTES,
    BINARY,
    DECIMAL,
    NO_SEGMENT,

    ORACLE_TIMESTAMP,
    ORACLE_DATE,

    UNKNOWN
}
