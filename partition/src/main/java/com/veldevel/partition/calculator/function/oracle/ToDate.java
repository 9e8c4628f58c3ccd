package com.veldevel.partition.calculator.function.oracle;

import com.alibaba.druid.sql.ast.expr.SQLMethodInvokeExpr;
import com.alibaba.druid.sql.visitor.SQLEvalVisitor;
import com.alibaba.druid.sql.visitor.functions.Function;
import com.veldevel.partition.calculator.constants.Constants;
import com.veldevel.partition.calculator.function.FunctionArgs;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * TO_DATE(text [, format [, nls]]) as the Oracle-mode bounds write it, e.g.
 * TO_DATE(' 2020-01-01 00:00:00','SYYYY-MM-DD HH24:MI:SS','NLS_CALENDAR=GREGORIAN'). The result is
 * text "yyyy-MM-dd HH:mm:ss", the form DATETIME part keys compare and hash.
 */
public class ToDate implements Function {

    public static final ToDate instance = new ToDate();

    private static final DateTimeFormatter DATETIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    @Override
    public Object eval(SQLEvalVisitor visitor, SQLMethodInvokeExpr x) {
        LocalDateTime dateTime = parse(visitor, x);
        // The text result drops any fraction. For example, 2020-01-01 10:20:30.5 gives 2020-01-01
        // 10:20:30.
        return dateTime == null ? null : dateTime.format(DATETIME);
    }

    /**
     * Reads the value with its format through {@link Constants#formatMap}; without a format, or
     * with one not in the map, the value is read like any date text.
     */
    static LocalDateTime parse(SQLEvalVisitor visitor, SQLMethodInvokeExpr x) {
        Object value = FunctionArgs.eval(visitor, x, 0);
        Object format = FunctionArgs.eval(visitor, x, 1);
        // The format is trimmed and upper-cased before lookup, so case and surrounding spaces do
        // not matter. The third, NLS argument is never read.
        String pattern = format == null ? null
                : Constants.formatMap.get(format.toString().trim().toUpperCase(Locale.ROOT));
        if (!(value instanceof String) || pattern == null) {
            return FunctionArgs.toDateTime(value);
        }
        String text = ((String) value).trim();
        String fraction = null;
        // The pattern is cut at its first ".S" and the text at its last dot. The fraction is then
        // set directly as nanoseconds.
        int patternDot = pattern.indexOf(".S");
        if (patternDot >= 0) {
            pattern = pattern.substring(0, patternDot);
            int dot = text.lastIndexOf('.');
            if (dot >= 0) {
                fraction = text.substring(dot + 1);
                text = text.substring(0, dot);
            }
        }
        try {
            // A new SimpleDateFormat is made for each call because it holds mutable parse state.
            // Parsing uses the JVM zone, and toLocalDateTime converts back in the same zone.
            Timestamp timestamp = new Timestamp(new SimpleDateFormat(pattern).parse(text).getTime());
            if (fraction != null) {
                // Digits are right-padded to nine, so "5" gives 500000000 ns, and digits past nine
                // are cut. A fraction that is not a number throws NumberFormatException, which is
                // not caught here.
                timestamp.setNanos(Integer.parseInt((fraction + "000000000").substring(0, 9)));
            }
            return timestamp.toLocalDateTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException("Value " + value + " does not match format " + format, e);
        }
    }
}
