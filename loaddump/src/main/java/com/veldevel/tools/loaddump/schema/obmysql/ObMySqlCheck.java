package com.veldevel.tools.loaddump.schema.obmysql;

import com.veldevel.tools.loaddump.common.enums.DbType;
import com.veldevel.tools.loaddump.common.exception.UnsupportedGrammarException;

import org.apache.commons.lang3.StringUtils;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class ObMySqlCheck extends AbstractObMySqlConstraint {

    /**
     * Condition text appended verbatim after "check"; it is neither wrapped nor validated here.
     */
    private String checkClause;

    public ObMySqlCheck(ObMySqlSchema schema) {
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
        StringBuilder sb = new StringBuilder();
        // check constraints are rejected for servers older than 3.2.3.0
        if (DbType.OBMYSQL_323.isSubsequent(getDbType())) {
            sb.append("check ").append(getCheckClause()).append(" is unsupported until OBMYSQL v3.2.3.0");
            throw new UnsupportedGrammarException(getSchemaObjectName(), sb.toString());
        }
        if (StringUtils.isNotBlank(getConstraintName())) {
            sb.append("constraint ").append(wrap(getConstraintName())).append(" ");
        }
        // With name ck1 and clause (a > 0) the result is "constraint ", the wrapped ck1, then "
        // check (a > 0)"; a blank name gives only "check (a > 0)".
        return sb.append("check ").append(getCheckClause());
    }
}
