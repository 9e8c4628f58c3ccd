// Stand-in for the SQL statement parser library (com.veldevel.tools.sqlparser): a column of a CREATE TABLE.
package com.veldevel.tools.sqlparser.statement.createtable;

import com.veldevel.tools.sqlparser.statement.expression.ColumnReference;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class ColumnDefinition {

    private final ColumnReference columnReference;
    private final ColumnAttributes columnAttributes;
}
