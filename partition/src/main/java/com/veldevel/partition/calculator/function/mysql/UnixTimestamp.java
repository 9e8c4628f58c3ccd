package com.veldevel.partition.calculator.function.mysql;

import com.alibaba.druid.sql.ast.expr.SQLMethodInvokeExpr;
import com.alibaba.druid.sql.visitor.SQLEvalVisitor;
import com.alibaba.druid.sql.visitor.functions.Function;
import com.veldevel.partition.calculator.function.FunctionArgs;

import java.time.LocalDateTime;
import java.time.ZoneId;

/**
 * UNIX_TIMESTAMP(datetime): seconds since the epoch, the datetime read in the JVM's time zone (the
 * server session's zone is not known here).
 */
public class UnixTimestamp implements Function {

    public static final UnixTimestamp instance = new UnixTimestamp();

    @Override
    public Object eval(SQLEvalVisitor visitor, SQLMethodInvokeExpr x) {
        LocalDateTime dateTime = FunctionArgs.toDateTime(FunctionArgs.eval(visitor, x, 0));
        // A local time in a daylight-saving gap moves forward, and one in an overlap takes the
        // earlier offset. Fractions of a second are dropped.
        return dateTime == null ? null : dateTime.atZone(ZoneId.systemDefault()).toEpochSecond();
    }
}
