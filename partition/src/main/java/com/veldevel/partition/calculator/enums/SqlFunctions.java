/*
 * Registers the SQL functions the partition calculator can evaluate, pairing each lookup name with
 * a Druid Function evaluator taken from Druid itself or from this project's mysql and oracle
 * function packages. getByName resolves a call site's function name to its evaluator with a
 * case-insensitive linear scan over the constants. It throws an exception instead of returning
 * null when nothing matches.
 */
package com.veldevel.partition.calculator.enums;

import com.alibaba.druid.sql.visitor.functions.Function;
import com.alibaba.druid.sql.visitor.functions.Instr;
import com.alibaba.druid.sql.visitor.functions.Lcase;
import com.alibaba.druid.sql.visitor.functions.Length;
import com.alibaba.druid.sql.visitor.functions.Lpad;
import com.alibaba.druid.sql.visitor.functions.Ltrim;
import com.alibaba.druid.sql.visitor.functions.Substring;
import com.alibaba.druid.sql.visitor.functions.ToChar;
import com.alibaba.druid.sql.visitor.functions.Trim;
import com.alibaba.druid.sql.visitor.functions.Ucase;
import com.veldevel.partition.calculator.function.mysql.ToDays;
import com.veldevel.partition.calculator.function.mysql.UnixTimestamp;
import com.veldevel.partition.calculator.function.mysql.Year;
import com.veldevel.partition.calculator.function.oracle.ToDate;
import com.veldevel.partition.calculator.function.oracle.ToTimestamp;

import org.apache.commons.lang3.StringUtils;

public enum SqlFunctions {

    /**
     * Lookup uses the name string, not the constant name: LCASE is found as "lower" and UCASE as
     * "upper", so "lcase" is not recognised.
     */
    YEAR("year", Year.instance),
    INSTR("instr", Instr.instance),
    LCASE("lower", Lcase.instance),
    LENGTH("length", Length.instance),
    LPAD("lpad", Lpad.instance),
    LTRIM("ltrim", Ltrim.instance),
    /**
     * SUBSTR and SUBSTRING share one Substring evaluator, so both spellings behave the same.
     */
    SUBSTR("substr", Substring.instance),
    SUBSTRING("substring", Substring.instance),
    TOCHAR("to_char", ToChar.instance),
    TODATE("to_date", ToDate.instance),
    TOTIMESTAMP("to_timestamp", ToTimestamp.instance),
    TRIM("trim", Trim.instance),
    UCASE("upper", Ucase.instance),
    TODAYS("to_days", ToDays.instance),
    UNIX_TIMESTAMP("unix_timestamp", UnixTimestamp.instance);

    private String name;
    private Function function;

    SqlFunctions(String name, Function function) {
        this.name = name;
        this.function = function;
    }

    public static Function getByName(String methodName) {
        if (StringUtils.isBlank(methodName)) {
            throw new IllegalArgumentException("input method name is null");
        }

        // Example: "TO_DATE" matches the "to_date" entry and returns ToDate.instance, while a name
        // matching nothing falls through to the exception below.
        for (SqlFunctions function : SqlFunctions.values()) {
            if (function.getName().equalsIgnoreCase(methodName)) {
                return function.getFunction();
            }
        }

        throw new UnsupportedOperationException("function is unsupported by the name: [" + methodName + "]");
    }

    public String getName() {
        return name;
    }

    public Function getFunction() {
        return function;
    }
}
