/*
 * Renders a foreign key as an OBMYSQL DDL clause in a fixed order: the wrapped constraint name,
 * the local column list, the referenced table and its columns, then the delete and update rule
 * clauses.
 */
package com.veldevel.tools.loaddump.schema.obmysql;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class ObMySqlForeignKey extends AbstractObMySqlConstraint {

    public ObMySqlForeignKey(ObMySqlSchema schema) {
        super(schema);
    }

    @Override
    public ObMySqlSchema getSchema() {
        return super.getSchema();
    }

    @Override
    public void setSchema(ObMySqlSchema schema) {
        super.setSchema(schema);
    }

    @Override
    public StringBuilder buildGrammar() {
        StringBuilder sb = new StringBuilder();
        sb.append("CONSTRAINT ").append(wrap(getConstraintName()));
        sb.append(" FOREIGN KEY").append(joinForeignConstraintColumns());
        // The referenced table name is appended as returned, without going through wrap as the
        // constraint name does.
        sb.append(" REFERENCES ").append(getRefOwnerTableName()).append(joinRefConstraintColumns());
        sb.append(safetyMapping(DELETE_RULE_MAPPING, getDeleteRule()));
        sb.append(safetyMapping(UPDATE_RULE_MAPPING, getUpdateRule()));
        return sb;
    }
}
