/*
 * Renders a unique key constraint as SQL text for an OB MySQL schema: an optional constraint name
 * clause, the column list, then a GLOBAL or LOCAL suffix taken from the index type.
 */
package com.veldevel.tools.loaddump.schema.obmysql;

import com.veldevel.tools.loaddump.common.exception.UnsupportedGrammarException;
import com.veldevel.tools.loaddump.utils.StringUtils;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Unique key constraint for OB MySQL type of schema
 */
@Setter
@Getter
@ToString
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class ObMySqlUniqueKey extends AbstractObMySqlConstraint {

    /**
     * Set to GLOBAL or LOCAL by buildGrammar when the index type matches; otherwise it keeps any
     * value set earlier.
     */
    private String locality;

    public ObMySqlUniqueKey(ObMySqlSchema schema) {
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
        // A blank or null name drops the CONSTRAINT clause, so the text starts with "unique key".
        if (StringUtils.isNotBlank(getConstraintName())) {
            sb.append("CONSTRAINT ").append(wrap(getConstraintName())).append(" ");
        }
        sb.append("unique key").append(joinConstraintColumns());
        String indexType = getIndexType();
        // Plain and UNIQUE-suffixed types map alike, e.g. "GLOBAL UNIQUE" appends " GLOBAL".
        if ("GLOBAL".equals(indexType) || "GLOBAL UNIQUE".equals(indexType)) {
            setLocality("GLOBAL");
        } else if ("LOCAL".equals(indexType) || "LOCAL UNIQUE".equals(indexType)) {
            setLocality("LOCAL");
        }
        // While locality is still blank, no suffix or trailing space is added.
        return StringUtils.isBlank(getLocality()) ? sb : sb.append(" ").append(getLocality());
    }

}
