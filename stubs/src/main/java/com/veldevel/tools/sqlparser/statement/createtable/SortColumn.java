// Stand-in for the SQL statement parser library (com.veldevel.tools.sqlparser): a key column of a constraint.
package com.veldevel.tools.sqlparser.statement.createtable;

import com.veldevel.tools.sqlparser.statement.Expression;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class SortColumn {

    private final Expression column;
}
