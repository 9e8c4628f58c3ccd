// Stand-in for the SQL statement parser library (com.veldevel.tools.sqlparser): a name in Oracle mode, where a.b.c is the name a referencing b, which references c.
package com.veldevel.tools.sqlparser.statement.expression;

import com.veldevel.tools.sqlparser.statement.Expression;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class RelationReference implements Expression {

    private final String relationName;
    private final Expression reference;

    @Override
    public String getText() {
        return reference == null ? relationName : relationName + "." + reference.getText();
    }
}
