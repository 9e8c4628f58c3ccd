package com.veldevel.partition.calculator.function.oracle;

import com.alibaba.druid.sql.ast.expr.SQLMethodInvokeExpr;
import com.alibaba.druid.sql.visitor.SQLEvalVisitor;
import com.alibaba.druid.sql.visitor.functions.Function;

import java.sql.Timestamp;
import java.time.LocalDateTime;

/**
 * TO_TIMESTAMP(text [, format [, nls]]), formats as for {@link ToDate} with FF read as the
 * fraction. The result is the JDBC timestamp text, the form TIMESTAMP part keys parse.
 */
public class ToTimestamp implements Function {

    public static final ToTimestamp instance = new ToTimestamp();

    @Override
    public Object eval(SQLEvalVisitor visitor, SQLMethodInvokeExpr x) {
        LocalDateTime dateTime = ToDate.parse(visitor, x);
        // Timestamp.toString trims trailing zero digits but keeps at least one, giving for example
        // 2020-01-01 00:00:00.0 or 2020-01-01 10:20:30.5.
        return dateTime == null ? null : Timestamp.valueOf(dateTime).toString();
    }
}
