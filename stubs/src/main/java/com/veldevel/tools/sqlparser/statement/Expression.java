// Stand-in for the SQL statement parser library (com.veldevel.tools.sqlparser): an expression of a statement.
package com.veldevel.tools.sqlparser.statement;

public interface Expression {

    /** The expression as SQL text. */
    String getText();
}
