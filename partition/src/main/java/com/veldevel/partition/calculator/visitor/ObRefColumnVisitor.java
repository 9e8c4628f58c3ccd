/*
 * Collects the name of every identifier found while walking a MySQL syntax tree. Names are
 * lower-cased with the default locale, kept in visit order and kept when repeated, and returning
 * true lets the traversal continue into child nodes.
 */
package com.veldevel.partition.calculator.visitor;

import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.dialect.mysql.visitor.MySqlASTVisitorAdapter;

import java.util.ArrayList;
import java.util.List;

public class ObRefColumnVisitor extends MySqlASTVisitorAdapter {

    private List<String> refColumns = new ArrayList<>();

    public ObRefColumnVisitor() {
    }

    @Override
    public boolean visit(SQLIdentifierExpr x) {
        refColumns.add(x.getName().toLowerCase());
        return true;
    }

    public List<String> getRefColumns() {
        return refColumns;
    }
}
