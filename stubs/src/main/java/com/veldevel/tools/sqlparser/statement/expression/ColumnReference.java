// Stand-in for the SQL statement parser library (com.veldevel.tools.sqlparser): a column name, optionally qualified by relation and schema (MySQL mode).
package com.veldevel.tools.sqlparser.statement.expression;

import com.veldevel.tools.sqlparser.statement.Expression;

import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class ColumnReference implements Expression {

    private final String schema;
    private final String relation;
    private final String column;

    @Override
    public String getText() {
        return Stream.of(schema, relation, column).filter(Objects::nonNull).collect(Collectors.joining("."));
    }
}
