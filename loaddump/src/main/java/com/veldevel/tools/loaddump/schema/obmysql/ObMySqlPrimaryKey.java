/*
 * Renders a table's primary-key constraint as a clause fragment. buildGrammar checks generated
 * columns, adds an optional named constraint prefix, then appends "primary key" and the column
 * list from joinConstraintColumns. The schema accessors are overridden only to give them the
 * ObMySqlSchema type.
 */
package com.veldevel.tools.loaddump.schema.obmysql;

import com.veldevel.tools.loaddump.common.exception.UnsupportedGrammarException;
import com.veldevel.tools.loaddump.schema.base.KeyColumn;
import com.veldevel.tools.loaddump.utils.CollectionUtils;
import com.veldevel.tools.loaddump.utils.StringUtils;

import java.util.Collection;
import java.util.Iterator;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * @Description Table constraint primary keys
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class ObMySqlPrimaryKey extends AbstractObMySqlConstraint {

    public ObMySqlPrimaryKey(ObMySqlSchema schema) {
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
    public StringBuilder buildGrammar() throws UnsupportedGrammarException {
        // Runs before any text is built, so a failing check leaves no partial clause behind.
        checkConstraintOnGeneratedColumns();

        StringBuilder sb = new StringBuilder();
        String constraintName = this.getConstraintName();
        // A blank name, or the name PRIMARY in any letter case, is left out, so such a key yields
        // just "primary key" followed by its columns.
        if (StringUtils.isNotBlank(constraintName) && !"PRIMARY".equalsIgnoreCase(constraintName)) {
            // constraint name
            sb.append("constraint ").append(this.wrap(constraintName)).append(" ");
        }
        // primary_key(col1,...) Do not extract column sub_part information
        return sb.append("primary key").append(this.joinConstraintColumns());
    }


    @Override
    public StringBuilder joinConstraintColumns() {
        StringBuilder target = new StringBuilder();
        Collection<KeyColumn> cols = this.getConstraintColumns();
        // With no columns the result is empty, so the clause ends at the bare words "primary key".
        if (CollectionUtils.isEmpty(cols)) {
            return target;
        }

        StringBuilder origin = new StringBuilder();
        Iterator<KeyColumn> iter = cols.iterator();
        while (iter.hasNext()) {
            KeyColumn col = iter.next();

            // Execution results are missing sub_part index information, and sub_part information cannot be added at this time.
            String wrapped = this.wrap(col.getColumnName());
            origin.append(wrapped);
            // Only target is returned, so sub-part lengths never reach the output. For columns id
            // and name with sub-part 10, target holds the two wrapped names joined by ", " before
            // enclose is applied.
            target.append(wrapped);

            String subPart = col.getSubPart();
            if (StringUtils.isNotBlank(subPart)) {
                origin.append("(").append(subPart).append(")");
            }

            if (iter.hasNext()) {
                origin.append(", ");
                target.append(", ");
            }
        }

        return this.enclose(target);
    }
}
