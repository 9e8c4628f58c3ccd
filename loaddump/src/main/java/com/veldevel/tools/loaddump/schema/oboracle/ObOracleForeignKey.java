/*
 * Builds the Oracle-mode text of a foreign key clause: an optional named CONSTRAINT prefix,
 * FOREIGN KEY with the local columns, REFERENCES with the target table and its columns, then a
 * delete rule when one is supported. getSchema casts the parent's schema to ObOracleSchema.
 */
package com.veldevel.tools.loaddump.schema.oboracle;

import com.google.common.collect.Lists;
import com.veldevel.tools.loaddump.common.exception.UnsupportedGrammarException;
import com.veldevel.tools.loaddump.utils.StringUtils;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.util.List;

/**
 * Oracle 模式下根据库对象查询出的信息构建的外键对象
 */
@EqualsAndHashCode(callSuper = true)
@ToString
@NoArgsConstructor
public class ObOracleForeignKey extends AbstractObOracleConstraint {

    /**
     * 支持的外键删除规则：C / CASCADE 级联删除，N / SET NULL 置空；其余规则不输出
     */
    private static final List<String> SUPPORTED_DELETE_RULE = Lists.newArrayList(
            "C", "CASCADE",
            "N", "SET NULL");

    public ObOracleForeignKey(ObOracleSchema dbSchema) {
        super(dbSchema);
    }

    /**
     * get the schema this key belongs to
     */
    @Override
    public ObOracleSchema getSchema() {
        // A stored schema of any other type makes this cast throw ClassCastException.
        return (ObOracleSchema) super.getSchema();
    }

    /**
     * set the schema this key belongs to
     */
    public void setSchema(ObOracleSchema schema) {
        super.setSchema(schema);
    }

    @Override
    public StringBuilder buildGrammar() throws UnsupportedGrammarException {
        StringBuilder sb = new StringBuilder();
        // A null or blank name leaves the constraint unnamed, so the text starts directly with
        // FOREIGN KEY.
        if (StringUtils.isNotBlank(this.getConstraintName())) {
            sb.append("CONSTRAINT ").append(this.wrap(this.getConstraintName()))
                    .append(" ");
        }
        sb.append("FOREIGN KEY").append(this.joinForeignConstraintColumns());
        sb.append(" REFERENCES ").append(this.getRefOwnerTableName());
        sb.append(this.joinRefConstraintColumns());

        // only the supported delete rules are appended
        if (SUPPORTED_DELETE_RULE.contains(this.getDeleteRule())) {
            // Rules outside the list, or a null rule, add nothing; for example "C" is mapped
            // through DELETE_RULE_MAPPING, while "R" is dropped.
            sb.append(this.safetyMapping(DELETE_RULE_MAPPING, this.getDeleteRule()));
        }
        return sb;
    }
}
