/*
 * Renders a unique-key constraint clause for the ObOracle schema, using the column list joined by
 * the shared constraint base class.
 */
package com.veldevel.tools.loaddump.schema.oboracle;

import com.veldevel.tools.loaddump.common.exception.UnsupportedGrammarException;
import com.veldevel.tools.loaddump.utils.StringUtils;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString
public class ObOracleUniqueKey extends AbstractObOracleConstraint {
    public ObOracleUniqueKey(ObOracleSchema schema) {
        super(schema);
    }

    @Override
    public ObOracleSchema getSchema() {
        // The cast holds for schemas supplied through the constructor or the setter below, since
        // both accept only ObOracleSchema.
        return (ObOracleSchema) super.getSchema();
    }

    public void setSchema(ObOracleSchema schema) {
        super.setSchema(schema);
    }

    @Override
    public StringBuilder buildGrammar() throws UnsupportedGrammarException {
        StringBuilder sb = new StringBuilder();
        // A blank name drops the CONSTRAINT prefix entirely, leaving just UNIQUE and the columns.
        if (StringUtils.isNotBlank(this.getConstraintName())) {
            sb.append("CONSTRAINT ").append(wrap(this.getConstraintName())).append(" ");
        }
        sb.append("UNIQUE").append(joinConstraintColumns());
        return sb;
    }
}
