/*
 * Builds the Oracle-mode primary key clause: "CONSTRAINT " plus the wrapped name when a name is
 * present, then "PRIMARY KEY" followed by the joined key columns. getSchema casts the parent's
 * schema to ObOracleSchema.
 */
package com.veldevel.tools.loaddump.schema.oboracle;

import com.veldevel.tools.loaddump.common.exception.UnsupportedGrammarException;
import com.veldevel.tools.loaddump.utils.StringUtils;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * 主键对象 Oracle 模式下根据库里面的每一个值构建出来的对象
 */
@EqualsAndHashCode(callSuper = true)
@ToString
@NoArgsConstructor
public class ObOraclePrimaryKey extends AbstractObOracleConstraint {

    public ObOraclePrimaryKey(ObOracleSchema dbSchema) {
        super(dbSchema);
    }

    /**
     * get schema the primary key belongs to
     */
    @Override
    public ObOracleSchema getSchema() {
        return (ObOracleSchema) super.getSchema();
    }

    /**
     * set schema the primary key belongs to
     */
    public void setSchema(ObOracleSchema schema) {
        super.setSchema(schema);
    }

    @Override
    public StringBuilder buildGrammar() throws UnsupportedGrammarException {
        StringBuilder sb = new StringBuilder();
        // A null or blank name yields an unnamed clause that begins with PRIMARY KEY.
        if (StringUtils.isNotBlank(this.getConstraintName())) {
            sb.append("CONSTRAINT ").append(this.wrap(this.getConstraintName()))
                    .append(" ");
        }
        // The column text is appended directly, with no space after the keyword.
        sb.append("PRIMARY KEY").append(this.joinConstraintColumns());
        return sb;
    }
}
