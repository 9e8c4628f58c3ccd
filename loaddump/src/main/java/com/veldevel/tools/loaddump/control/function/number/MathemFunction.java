/*
 * Evaluates a two-operand arithmetic expression on one input value. After construction the caller
 * fills the left and right function lists through the getters. invoke runs each list on the input
 * through Invokers.invoke0, parses both results as BigDecimal and applies the operator. A side
 * that is null makes the result null. A non-numeric side throws NumberFormatException.
 */
package com.veldevel.tools.loaddump.control.function.number;

import com.veldevel.tools.loaddump.control.enums.SqlFunctions;
import com.veldevel.tools.loaddump.control.function.AbstractBuiltinFunction;
import com.veldevel.tools.loaddump.control.function.Invokers;
import com.veldevel.tools.loaddump.control.function.SqlFunction;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;

/**
 * Arithmetic of two operands, e.g. {@code amount * 100}: each side is its functions applied to the input (a column
 * name alone is the input itself), and the result is a plain decimal string. A null side gives null.
 */
public class MathemFunction extends AbstractBuiltinFunction {

    /**
     * + - * / % DIV MOD
     */
    private final String operator;
    /**
     * The getters return these live lists, so any function added through them takes part in later
     * invoke calls.
     */
    private final List<SqlFunction> leftExpr = new ArrayList<>();
    private final List<SqlFunction> rightExpr = new ArrayList<>();

    public MathemFunction(String operator) {
        this.operator = operator;
    }

    @Override
    public String getName() {
        return SqlFunctions.MATH.name();
    }

    @Override
    public String invoke(String... varargs) {
        String value = varargs == null ? null : varargs[0];
        String left = Invokers.invoke0(leftExpr, value);
        String right = Invokers.invoke0(rightExpr, value);
        if (left == null || right == null) {
            return null;
        }
        BigDecimal l = new BigDecimal(left.trim());
        BigDecimal r = new BigDecimal(right.trim());
        // The operator is trimmed and upper-cased at every call, so " div " matches DIV. An
        // unknown operator is not rejected by the constructor; it fails here.
        switch (operator.trim().toUpperCase()) {
            case "+":
                return l.add(r).toPlainString();
            case "-":
                return l.subtract(r).toPlainString();
            case "*":
                return l.multiply(r).toPlainString();
            case "/":
                // DECIMAL128 caps the quotient at 34 significant digits, so 1/3 rounds instead of
                // throwing ArithmeticException. stripTrailingZeros makes 10/4 give 2.5 and 10.0/2
                // give 5. Division by zero still throws.
                return l.divide(r, MathContext.DECIMAL128).stripTrailingZeros().toPlainString();
            case "DIV":
                // Integer division truncates toward zero: -7 DIV 2 gives -3, not -4.
                return l.divideToIntegralValue(r).toBigInteger().toString();
            case "%":
            case "MOD":
                // The remainder takes the sign of the dividend: -7 % 2 gives -1.
                return l.remainder(r).toPlainString();
            default:
                throw new IllegalArgumentException("Unsupported math operator: " + operator);
        }
    }

    public List<SqlFunction> getLeftExpr() {
        return leftExpr;
    }

    public List<SqlFunction> getRightExpr() {
        return rightExpr;
    }
}
