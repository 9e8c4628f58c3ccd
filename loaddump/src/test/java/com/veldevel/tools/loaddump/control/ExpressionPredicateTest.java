/*
 * Builds predicates, arithmetic functions and logical expressions from the control package by
 * hand, and checks what they return for single input values. cmp and math put a ConstantFunction
 * on the right side of a comparison or operator, so each assertion reads as value op constant. The
 * last test nests predicate expressions inside NOT and AND to show that an expression's functions
 * run before its predicates.
 */
package com.veldevel.tools.loaddump.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.tools.loaddump.control.expression.LogicalExpression;
import com.veldevel.tools.loaddump.control.expression.NotExpression;
import com.veldevel.tools.loaddump.control.expression.PredicateExpression;
import com.veldevel.tools.loaddump.control.function.none.ConstantFunction;
import com.veldevel.tools.loaddump.control.function.number.MathemFunction;
import com.veldevel.tools.loaddump.control.function.string.UpperFunction;
import com.veldevel.tools.loaddump.control.predicate.BetweenPredicate;
import com.veldevel.tools.loaddump.control.predicate.BinCompPredicate;
import com.veldevel.tools.loaddump.control.predicate.NotBetweenPredicate;

import org.junit.jupiter.api.Test;

class ExpressionPredicateTest {

    /** value op 'constant' */
    private static BinCompPredicate cmp(String op, String constant) {
        BinCompPredicate p = new BinCompPredicate(op);
        p.getRightPred().add(new ConstantFunction(constant));
        return p;
    }

    @Test
    void comparesNumbersAsNumbersElseAsStrings() {
        // "10" > "9" holds as numbers, although "10" sorts first as text. "a" > "b" falls back to
        // string order. "1" = "1.0" is equal as numbers.
        assertTrue(cmp(">", "9").test("10"));
        assertFalse(cmp(">", "b").test("a"));
        assertTrue(cmp("=", "1").test("1.0"));
        // In LIKE, "." matches only itself, "_" matches one character and "%" any run of
        // characters, whatever the case of the operator name. So "xyz" fails where "x.yz" passes.
        assertTrue(cmp("like", "x._%").test("x.yz"));
        assertFalse(cmp("LIKE", "x._%").test("xyz"));
        assertTrue(cmp("REGEXP", "^[0-9]+$").test("123"));
        // Plain = is false for two nulls, while the null-safe <=> is true.
        assertFalse(cmp("=", null).test(null));
        assertTrue(cmp("<=>", null).test(null));
    }

    @Test
    void betweenIncludesBoundsAndNullIsNeither() {
        // NotBetweenPredicate is a BetweenPredicate, so one loop gives both the bounds 1 and 10.
        BetweenPredicate between = new BetweenPredicate();
        NotBetweenPredicate notBetween = new NotBetweenPredicate();
        for (BetweenPredicate p : new BetweenPredicate[] {between, notBetween}) {
            p.getLowerArgs().add(new ConstantFunction("1"));
            p.getUpperArgs().add(new ConstantFunction("10"));
        }
        assertTrue(between.test("10"));
        assertFalse(between.test("11"));
        assertTrue(notBetween.test("11"));
        // A null value satisfies neither BETWEEN nor NOT BETWEEN.
        assertFalse(between.test(null));
        assertFalse(notBetween.test(null));
    }

    @Test
    void arithmetic() {
        // DIV is integer division (7 DIV 2 = 3). "/" keeps the fraction (1 / 4 = 0.25). mod gives
        // 7 mod 3 = 1. "*" keeps the three decimals of 12.345, giving 1234.500.
        assertEquals("3", math("DIV", "7", "2"));
        assertEquals("0.25", math("/", "1", "4"));
        assertEquals("1", math("mod", "7", "3"));
        assertEquals("1234.500", math("*", "12.345", "100"));
        // A null left operand gives null.
        assertNull(math("+", null, "1"));
    }

    private static String math(String op, String value, String right) {
        // The value passed to invoke is the left operand, and the constant is the right.
        MathemFunction math = new MathemFunction(op);
        math.getRightExpr().add(new ConstantFunction(right));
        return math.invoke(value);
    }

    @Test
    void expressionsApplyTheirFunctionsFirst() {
        // upper(v) = 'AB' AND NOT upper(v) = 'X'
        LogicalExpression and = new LogicalExpression();
        // The upper call on the AND expression runs before either side's predicate, so "ab" is
        // compared as "AB".
        and.getFuncs().add(UpperFunction.newInstance());
        and.setLogicalOperator("AND");
        PredicateExpression isAb = new PredicateExpression();
        isAb.setPredicate(cmp("=", "AB"));
        and.getLeftExprs().add(isAb);
        PredicateExpression isX = new PredicateExpression();
        isX.setPredicate(cmp("=", "X"));
        NotExpression notX = new NotExpression();
        notX.getExprs().add(isX);
        and.getRightExprs().add(notX);
        // "AB" = 'AB' holds and NOT("AB" = 'X') holds, so AND is true; "x" becomes "X", fails the
        // left side, and AND is false.
        assertTrue(and.eval("ab"));
        assertFalse(and.eval("x"));
    }
}
