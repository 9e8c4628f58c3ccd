/*
 * Abstract base that gives SqlFunction implementations shared string constants without
 * implementing either interface method.
 */
package com.veldevel.tools.loaddump.function;

public abstract class AbstractSqlFunction implements SqlFunction {

    protected static final String ZERO_CONST = "0";
    /**
     * The timestamp pattern keeps milliseconds, while the date pattern below stops at seconds.
     */
    protected static final String DEFAULT_TIMESTAMP_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";
    protected static final String DEFAULT_DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";
    protected static final String DEFAULT_UPPER_MASK = "X";
    protected static final String DEFAULT_LOWER_MASK = "x";
    protected static final String DEFAULT_NUM_MASK = "n";

}
