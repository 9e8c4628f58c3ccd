package com.veldevel.partition.calculator.function;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.expr.SQLMethodInvokeExpr;
import com.alibaba.druid.sql.visitor.SQLEvalVisitor;
import com.veldevel.partition.calculator.utils.CommonUtils;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;

/**
 * Argument handling shared by the partition-expression functions.
 */
public final class FunctionArgs {

    /**
     * Static helpers only; the class is not meant to be instantiated.
     */
    private FunctionArgs() {
    }

    /**
     * Evaluates argument {@code index} through the visitor; SQL NULL and a missing argument give
     * null.
     */
    public static Object eval(SQLEvalVisitor visitor, SQLMethodInvokeExpr x, int index) {
        // Fewer arguments than index gives null, the same as SQL NULL, so callers cannot tell them
        // apart.
        if (x.getArguments().size() <= index) {
            return null;
        }
        SQLExpr argument = x.getArguments().get(index);
        // The visitor stores the evaluated value in the argument's attributes, so it is read only
        // after accept.
        argument.accept(visitor);
        Object value = argument.getAttributes().get(SQLEvalVisitor.EVAL_VALUE);
        return value == SQLEvalVisitor.EVAL_VALUE_NULL ? null : value;
    }

    /**
     * A date or datetime value (text, java.util/java.sql date types or java.time dates) as a local
     * date-time; null stays null.
     */
    public static LocalDateTime toDateTime(Object value) {
        if (value == null) {
            return null;
        }
        // Timestamp and java.sql.Date extend java.util.Date, so they are tested first.
        // java.sql.Date.toInstant throws UnsupportedOperationException, and the Timestamp branch
        // keeps the nanoseconds.
        if (value instanceof Timestamp) {
            return ((Timestamp) value).toLocalDateTime();
        }
        if (value instanceof java.sql.Date) {
            return ((java.sql.Date) value).toLocalDate().atStartOfDay();
        }
        if (value instanceof java.util.Date) {
            // A plain java.util.Date is read in the JVM's default time zone.
            return ((java.util.Date) value).toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
        }
        if (value instanceof LocalDateTime) {
            return (LocalDateTime) value;
        }
        if (value instanceof LocalDate) {
            return ((LocalDate) value).atStartOfDay();
        }
        // Any other object is read through its toString, trimmed.
        String text = value.toString().trim();
        try {
            // the JDBC form keeps every fraction digit
            return Timestamp.valueOf(text).toLocalDateTime();
        } catch (IllegalArgumentException e) {
            // Text that Timestamp.valueOf rejects, such as a date with no time part, goes to
            // CommonUtils.toDate. A null from it means the text is not a date.
            java.sql.Date date = CommonUtils.toDate(text);
            if (date == null) {
                throw new IllegalArgumentException("Not a date: " + value, e);
            }
            // Milliseconds pass through the JVM zone, so digits past milliseconds are lost on this
            // path.
            return new Timestamp(date.getTime()).toLocalDateTime();
        }
    }
}
