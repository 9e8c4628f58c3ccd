/*
 * Evaluates TO_DAYS for the Druid evaluator by turning the first argument into a date and shifting
 * its epoch day count.
 */
package com.veldevel.partition.calculator.function.mysql;

import com.alibaba.druid.sql.ast.expr.SQLMethodInvokeExpr;
import com.alibaba.druid.sql.visitor.SQLEvalVisitor;
import com.alibaba.druid.sql.visitor.functions.Function;
import com.veldevel.partition.calculator.function.FunctionArgs;

import java.time.LocalDateTime;

/**
 * TO_DAYS(date): days since year 0, e.g. 737790 for 2020-01-01.
 */
public class ToDays implements Function {

    public static final ToDays instance = new ToDays();

    /**
     * Days from 0000-01-01 to 1970-01-01 as TO_DAYS counts them.
     */
    private static final long DAYS_TO_EPOCH = 719528L;

    @Override
    public Object eval(SQLEvalVisitor visitor, SQLMethodInvokeExpr x) {
        LocalDateTime dateTime = FunctionArgs.toDateTime(FunctionArgs.eval(visitor, x, 0));
        // The time of day is dropped, and a null or missing argument gives null. For 2020-01-01
        // the epoch day is 18262, and adding 719528 gives 737790.
        return dateTime == null ? null : dateTime.toLocalDate().toEpochDay() + DAYS_TO_EPOCH;
    }
}
