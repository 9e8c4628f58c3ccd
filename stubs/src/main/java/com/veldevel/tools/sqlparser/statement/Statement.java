// Stand-in for the SQL statement parser library (com.veldevel.tools.sqlparser): a parsed statement.
package com.veldevel.tools.sqlparser.statement;

public interface Statement {
}
