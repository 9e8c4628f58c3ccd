/*
 * Evaluates YEAR for the Druid evaluator: the first argument becomes a date-time and its calendar
 * year is returned.
 */
package com.veldevel.partition.calculator.function.mysql;

import com.alibaba.druid.sql.ast.expr.SQLMethodInvokeExpr;
import com.alibaba.druid.sql.visitor.SQLEvalVisitor;
import com.alibaba.druid.sql.visitor.functions.Function;
import com.veldevel.partition.calculator.function.FunctionArgs;

import java.time.LocalDateTime;

/**
 * YEAR(date) as an Integer, which both LONG and DATETIME (year) part keys take.
 */
public class Year implements Function {

    public static final Year instance = new Year();

    @Override
    public Object eval(SQLEvalVisitor visitor, SQLMethodInvokeExpr x) {
        LocalDateTime dateTime = FunctionArgs.toDateTime(FunctionArgs.eval(visitor, x, 0));
        // A null or missing argument gives null, and text that is not a date throws
        // IllegalArgumentException from toDateTime.
        return dateTime == null ? null : dateTime.getYear();
    }
}
