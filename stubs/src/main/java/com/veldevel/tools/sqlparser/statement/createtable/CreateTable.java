// Stand-in for the SQL statement parser library (com.veldevel.tools.sqlparser): a parsed CREATE TABLE statement.
package com.veldevel.tools.sqlparser.statement.createtable;

import com.veldevel.tools.sqlparser.statement.Statement;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
public class CreateTable implements Statement {

    private final List<ColumnDefinition> columnDefinitions = new ArrayList<>();
    private final List<OutOfLineConstraint> constraints = new ArrayList<>();
    private final List<OutOfLineIndex> indexes = new ArrayList<>();
    /** Null when the table is not partitioned. */
    @Setter
    private Partition partition;
}
