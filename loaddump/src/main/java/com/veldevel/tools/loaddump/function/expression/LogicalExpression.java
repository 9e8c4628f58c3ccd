/*
 * Combines two lists of expressions with one logical operator: eval transforms the value through
 * the inherited functions, evaluates each side with the default AND helper, and joins the two
 * results. The operator is trimmed first. "AND" or "&&" and "OR" or "||" are accepted, the words
 * case-insensitively, and anything else logs a warning and yields false.
 */
package com.veldevel.tools.loaddump.function.expression;

import com.veldevel.tools.loaddump.function.Invokers;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogicalExpression extends AbstractExpression {

    private static final Logger log = LoggerFactory.getLogger(LogicalExpression.class);

    private String logicalOperator;
    private List<Expression> leftExprs = new ArrayList<>();
    private List<Expression> rightExprs = new ArrayList<>();

    @Override
    public boolean eval(String value) {
        value = Invokers.invoke0(getFuncs(), value);
        // Both sides are evaluated before the operator is read, so every expression runs whatever
        // the operator is; an empty side, as the lists start, counts as false.
        boolean lexpr = eval(getLeftExprs(), value);
        boolean rexpr = eval(getRightExprs(), value);
        String operator = getLogicalOperator().trim();
        if ("AND".equalsIgnoreCase(operator) || "&&".equals(operator)) {
            return lexpr && rexpr;
        } else if ("OR".equalsIgnoreCase(operator) || "||".equals(operator)) {
            return lexpr || rexpr;
        } else {
            log.warn("Unsupported logical operator: {} {} {}", lexpr, operator, rexpr);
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
