package com.veldevel.obtools.dbdiff.enums;

import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.statement.SQLCreateTableStatement;

/**
 * Stand-in for the DDL conversion tool's object types: the types it converts, each with the druid
 * statement class of its definition.
 */
public enum ObjectType {
    TABLE(SQLCreateTableStatement.class);

    private final Class<? extends SQLStatement> statementClass;

    ObjectType(Class<? extends SQLStatement> statementClass) {
        this.statementClass = statementClass;
    }

    public boolean isDefinedBy(SQLStatement statement) {
        return statementClass.isInstance(statement);
    }
}
