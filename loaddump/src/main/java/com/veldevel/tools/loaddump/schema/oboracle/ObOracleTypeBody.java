/*
 * Holds the source text of an Oracle-mode object type body and turns it into one create definition
 * through ObOracleSource.define, which adds CREATE OR REPLACE when the trimmed text does not start
 * with CREATE.
 */
package com.veldevel.tools.loaddump.schema.oboracle;

import com.veldevel.tools.loaddump.common.enums.ObjectType;
import com.veldevel.tools.loaddump.common.exception.UnsupportedGrammarException;
import com.veldevel.tools.loaddump.schema.AbstractTypeBody;
import com.veldevel.tools.loaddump.schema.model.ObjectDefine;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A object type body of Oracle mode, kept as its source text
 */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class ObOracleTypeBody extends AbstractTypeBody {

    /**
     * Blank or null text means the body was not found; define then returns a failed definition
     * instead of throwing.
     */
    private String text;

    public ObOracleTypeBody(ObOracleSchema schema) {
        super(schema);
    }

    @Override
    public List<ObjectDefine> buildDefinition() throws UnsupportedGrammarException {
        return ObOracleSource.define(this, ObjectType.TYPE_BODY, getSimpleObjectName(), getText(), "CREATE OR REPLACE ");
    }
}
