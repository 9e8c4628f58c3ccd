/*
 * Combines two groups of sub-expressions with AND or OR. eval passes the value through its own
 * functions, then tests the result against the left and the right expressions; a side is true only
 * when all of its expressions hold, and an empty side counts as false. The trimmed operator then
 * joins the two results.
 */
package com.veldevel.tools.loaddump.control.expression;

import com.veldevel.tools.loaddump.control.function.Invokers;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 逻辑表达式, 形如 {@code expression [AND | OR | && | ||] condition}
 *
 */
public class LogicalExpression extends AbstractExpression {

    private static final Logger log = LoggerFactory.getLogger(LogicalExpression.class);
    /**
     * AND, OR, &&, ||
     */
    private String logicalOperator;
    private List<Expression> leftExprs = new ArrayList<>();
    private List<Expression> rightExprs = new ArrayList<>();

    @Override
    public boolean eval(String value) {
        value = Invokers.invoke0(getFuncs(), value);
        // calc left expr
        boolean lExpr = eval(getLeftExprs(), value);
        // calc right expr
        boolean rExpr = eval(getRightExprs(), value);

        // Both sides are already evaluated at this point, so neither side is skipped. Words match
        // ignoring case and symbols match exactly: " and " trims to "and" and passes, while "XOR"
        // logs a warning and yields false.
        String operator = getLogicalOperator().trim();
        if ("AND".equalsIgnoreCase(operator) || "&&".equals(operator)) {
            return lExpr && rExpr;
        } else if ("OR".equalsIgnoreCase(operator) || "||".equals(operator)) {
            return lExpr || rExpr;
        } else {
            log.warn("Unsupported logical operator: {} {} {}", lExpr, operator, rExpr);
        }
        return false;
    }

    public String getLogicalOperator() {
        return logicalOperator;
    }

    public void setLogicalOperator(String logicalOperator) {
        this.logicalOperator = logicalOperator;
    }

    public List<Expression> getLeftExprs() {
        return leftExprs;
    }

    public void setLeftExprs(List<Expression> leftExprs) {
        this.leftExprs = leftExprs;
    }

    public List<Expression> getRightExprs() {
        return rightExprs;
    }

    public void setRightExprs(List<Expression> rightExprs) {
        this.rightExprs = rightExprs;
    }
}
