// Stand-in for the SQL statement parser library (com.veldevel.tools.sqlparser): an index declared in a CREATE TABLE (INDEX / KEY).
package com.veldevel.tools.sqlparser.statement.createtable;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class OutOfLineIndex {

    /** Null when the index is not named. */
    private final String indexName;
}
