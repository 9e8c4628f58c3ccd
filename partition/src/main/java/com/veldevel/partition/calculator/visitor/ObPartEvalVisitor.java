/*
 * Evaluates parsed SQL partition expressions over a set of column values. Each visit computes a
 * node's value and stores it in the node's attribute map under SQLEvalVisitor.EVAL_VALUE, with
 * null stored as EVAL_VALUE_NULL. Literals store their own value, identifiers read columnValueMap,
 * bind variables index into the parameter list, and function calls delegate to a function from
 * SqlFunctions that receives this visitor. Every visit returns false, so the traversal does not
 * descend into child nodes by itself.
 */
package com.veldevel.partition.calculator.visitor;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.expr.SQLCharExpr;
import com.alibaba.druid.sql.ast.expr.SQLDecimalExpr;
import com.alibaba.druid.sql.ast.expr.SQLDoubleExpr;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.expr.SQLIntegerExpr;
import com.alibaba.druid.sql.ast.expr.SQLMethodInvokeExpr;
import com.alibaba.druid.sql.ast.expr.SQLNumberExpr;
import com.alibaba.druid.sql.ast.expr.SQLTimestampExpr;
import com.alibaba.druid.sql.ast.expr.SQLVariantRefExpr;
import com.alibaba.druid.sql.visitor.SQLEvalVisitor;
import com.alibaba.druid.sql.visitor.SQLEvalVisitorImpl;
import com.alibaba.druid.sql.visitor.functions.Function;
import com.google.common.collect.Lists;
import com.veldevel.partition.calculator.enums.ObObjType;
import com.veldevel.partition.calculator.enums.SqlFunctions;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ObPartEvalVisitor extends SQLEvalVisitorImpl {
    /**
     * Maps column names to values. Lookups try the lower-case name and then the upper-case name,
     * so keys must be stored in one of those forms. The no-argument constructor leaves the map
     * empty, so any identifier other than MAXVALUE then throws.
     */
    private Map<String, Object> columnValueMap;

    public ObPartEvalVisitor() {
        this.columnValueMap = new HashMap<>();
    }

    public ObPartEvalVisitor(Map<String, Object> columnValueMap) {
        // The map's values become the bind parameters in the map's own iteration order, so a
        // placeholder's index picks the value at that position.
        super(Lists.newArrayList(columnValueMap.values()));
        this.columnValueMap = columnValueMap;
    }

    @Override
    public boolean visit(SQLVariantRefExpr expr) {
        int varIndex = expr.getIndex();
        List<Object> parameters = super.getParameters();
        // A placeholder with no index (-1), a missing parameter list or an out-of-range index
        // returns without storing any attribute, so the node stays unevaluated.
        if (varIndex == -1 || parameters == null || varIndex >= parameters.size()) {
            return false;
        }

        return setAttribute(expr, parameters.get(varIndex));
    }

    @Override
    public boolean visit(SQLDoubleExpr x) {
        return setAttribute(x, x.getValue());
    }

    @Override
    public boolean visit(SQLDecimalExpr x) {
        return setAttribute(x, x.getValue());
    }

    @Override
    public boolean visit(SQLCharExpr x) {
        return setAttribute(x, x.getValue());
    }

    @Override
    public boolean visit(SQLIntegerExpr x) {
        return setAttribute(x, x.getValue());
    }

    @Override
    public boolean visit(SQLNumberExpr x) {
        return setAttribute(x, x.getValue());
    }

    @Override
    public boolean visit(SQLTimestampExpr x) {
        return setAttribute(x, x.getValue());
    }

    @Override
    public boolean visit(SQLMethodInvokeExpr x) {
        // Names are lower-cased before the lookup, so NOW and now resolve to the same function. An
        // unknown name throws rather than evaluating to null.
        String methodName = x.getMethodName().toLowerCase(Locale.getDefault());
        Function function = SqlFunctions.getByName(methodName);
        if (function == null) {
            throw new UnsupportedOperationException("Function `" + methodName + "` is unsupported");
        }
        // The function receives this visitor and the whole call node, including its arguments.
        return setAttribute(x, function.eval(this, x));
    }

    @Override
    public boolean visit(SQLIdentifierExpr x) {
        // look the column up in lower case first, then in upper case
        String columnName = x.getName().toLowerCase(Locale.getDefault());
        if (!this.getColumnValueMap().containsKey(columnName)) {
            columnName = columnName.toUpperCase(Locale.getDefault());
            // MAXVALUE is recognised only after the lower-case lookup misses, and it evaluates to
            // the string "MAXVALUE" rather than to a column value.
            if (columnName.equalsIgnoreCase(ObObjType.MAXVALUE.getName())) {
                return setAttribute(x, "MAXVALUE");
            }
            if (!this.getColumnValueMap().containsKey(columnName)) {
                throw new IllegalArgumentException("Column `" + columnName + "` is not exists");
            }
        }
        // A column mapped to null is stored as EVAL_VALUE_NULL by setAttribute.
        return setAttribute(x, this.getColumnValueMap().get(columnName));
    }

    /**
     * Stores the evaluated value on the expression, using the null marker for null values.
     *
     * @param expr   expression to annotate
     * @param result evaluated value
     * @return always false
     */
    private boolean setAttribute(SQLExpr expr, Object result) {
        // The marker tells a node that evaluated to null apart from one that was never evaluated
        // and so has no EVAL_VALUE attribute.
        if (result == null) {
            result = SQLEvalVisitor.EVAL_VALUE_NULL;
        }
        expr.getAttributes().put(SQLEvalVisitor.EVAL_VALUE, result);
        return false;
    }

    public Map<String, Object> getColumnValueMap() {
        return columnValueMap;
    }


}
