/*
 * Shared constants for SQL function subclasses: a zero string, two default datetime patterns,
 * where the timestamp pattern adds milliseconds to the date pattern, and three default mask
 * letters.
 */
package com.veldevel.tools.loaddump.control.function;

/**
 * sql function 抽象类
 */
public abstract class AbstractSqlFunction implements SqlFunction {

    protected static final String ZERO_CONST = "0";
    protected static final String DEFAULT_TIMESTAMP_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";
    protected static final String DEFAULT_DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";
    protected static final String DEFAULT_UPPER_MASK = "X";
    protected static final String DEFAULT_LOWER_MASK = "x";
    protected static final String DEFAULT_NUM_MASK = "n";

}
