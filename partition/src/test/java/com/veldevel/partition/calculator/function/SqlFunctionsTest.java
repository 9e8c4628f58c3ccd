/*
 * Evaluates partition expressions the way the calculator does, binding one column c1 and reading
 * the value the visitor leaves on the root node. It covers the MySQL date functions on strings,
 * Timestamps and Dates, plus null and unparsable input. It also covers Oracle TO_DATE and
 * TO_TIMESTAMP bounds, whose results come back as formatted strings.
 */
package com.veldevel.partition.calculator.function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.visitor.SQLEvalVisitor;
import com.veldevel.partition.calculator.visitor.ObPartEvalVisitor;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SqlFunctionsTest {

    /**
     * Parses the expression and runs ObPartEvalVisitor with the single column map. The result is
     * then read from the EVAL_VALUE attribute of the top node, not from a return value.
     */
    private static Object eval(String expr, Object c1) {
        Map<String, Object> columns = new HashMap<>();
        columns.put("c1", c1);
        SQLExpr sqlExpr = SQLUtils.toSQLExpr(expr);
        sqlExpr.accept(new ObPartEvalVisitor(columns));
        return sqlExpr.getAttributes().get(SQLEvalVisitor.EVAL_VALUE);
    }

    @Test
    void mysqlDateFunctions() {
        assertEquals(737790L, eval("to_days(c1)", "2020-01-01"));
        // The time of day is dropped: 2020-01-02 23:59:59 counts one day past 2020-01-01, giving
        // 737791.
        assertEquals(737791L, eval("TO_DAYS(c1)", Timestamp.valueOf("2020-01-02 23:59:59")));
        assertEquals(2020, eval("year(c1)", "2020-12-31 23:59:59.999999"));
        assertEquals(1999, eval("year(c1)", java.sql.Date.valueOf("1999-01-01")));
        // unix_timestamp reads the value in the JVM's default zone, so the expected seconds are
        // computed in that zone rather than fixed.
        long seconds = LocalDateTime.of(2021, 3, 1, 10, 0).atZone(ZoneId.systemDefault()).toEpochSecond();
        assertEquals(seconds, eval("unix_timestamp(c1)", "2021-03-01 10:00:00"));
        // A null column evaluates to the EVAL_VALUE_NULL marker, not to Java null.
        assertEquals(SQLEvalVisitor.EVAL_VALUE_NULL, eval("to_days(c1)", null));
        // Text that is not a date fails with IllegalArgumentException instead of yielding a value.
        assertThrows(IllegalArgumentException.class, () -> eval("year(c1)", "no date"));
    }

    @Test
    void oracleBoundFunctions() {
        // The leading space and the NLS_CALENDAR argument are accepted, and the result is a
        // formatted string.
        assertEquals("2020-01-01 00:00:00",
                eval("TO_DATE(' 2020-01-01 00:00:00','SYYYY-MM-DD HH24:MI:SS','NLS_CALENDAR=GREGORIAN')", null));
        // A YYYYMM format has no day, so the day is filled in as the first of the month.
        assertEquals("2020-02-01 00:00:00", eval("to_date('202002','YYYYMM')", null));
        assertEquals("2020-01-01 10:00:00.1234",
                eval("TO_TIMESTAMP('2020-01-01 10:00:00.1234','YYYY-MM-DD HH24:MI:SS.FF')", null));
        // Without a format the column string still parses, and the result carries a ".0" fraction.
        assertEquals("2020-01-01 10:00:00.0", eval("to_timestamp(c1)", "2020-01-01 10:00:00"));
    }
}
