/*
 * Enumerates the SQL function names the control language recognizes, grouped by comment into
 * common, string, math, case, datetime, mask, other and encryption kinds. Function classes report
 * a constant's name() from getName(), as SearchCaseFunction returns SEARCH_CASE and
 * SimpleCaseFunction returns SIMPLE_CASE.
 */
package com.veldevel.tools.loaddump.control.enums;

/**
 * 支持的 SQL 函数名
 *
 */
public enum SqlFunctions {

    /* common */
    NVL, NONE,

    /* string */
    LPAD, RPAD, TRIM, MATH, LTRIM, RTRIM, LOWER, UPPER, NANVL, LPADB, RPADB, CONCAT, TMSFMT,
    LENGTH, SUBSTR, GROOVY, CONVERT, REPLACE, REVERSE,

    /* math */
    CONSTANT, SEQUENCE,

    /* advance case:  When...Then Else...*/
    SIMPLE_CASE, SEARCH_CASE,

    /* datetime */
    TO_TIMESTAMP, TO_DATE, SYSDATE, CURDATE, CURTIME, DATE_ADD, DATE_SUB, DATE_DIFF, SYSTIMESTAMP, TIMESTAMP_ADD,
    DATE_TRUNC, TIMESTAMP_TRUNC, YEAR, MONTH, HOUR, MINUTE, WEEK, DAY_OF_MONTH, DAY_OF_WEEK, DAY_OF_YEAR,

    /* mask function */
    MASK, MASK_FIRST_N_FUNCTION, MASK_LAST_N_FUNCTION,
    MASK_SHOW_FIRST_N_FUNCTION, MASK_SHOW_LAST_N_FUNCTION, ODC_DATA_MASKING_FUNCTION,

    /* other function */
    ASCII, CHR, NCHR, RAW_TO_HEX, HEX_TO_RAW, TRUNC,

    /* encryption function */
    SM4_ENCRYPT, SM4_DECRYPT, SM3_DIGEST
}
