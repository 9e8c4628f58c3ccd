// Stand-in for the SQL statement parser library (com.veldevel.tools.sqlparser): the attributes of a column definition.
package com.veldevel.tools.sqlparser.statement.createtable;

import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class ColumnAttributes {

    private final List<InLineConstraint> constraints;
}
