/*
 * Holds a trigger's source text and turns it into one create definition through
 * ObOracleSource.define, which adds CREATE OR REPLACE when the trimmed text does not begin with
 * CREATE.
 */
package com.veldevel.tools.loaddump.schema.oboracle;

import com.veldevel.tools.loaddump.common.enums.ObjectType;
import com.veldevel.tools.loaddump.common.exception.UnsupportedGrammarException;
import com.veldevel.tools.loaddump.schema.AbstractTrigger;
import com.veldevel.tools.loaddump.schema.model.ObjectDefine;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A trigger of Oracle mode, kept as its source text
 */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class ObOracleTrigger extends AbstractTrigger {

    /**
     * Blank or null text means the trigger was not found and gives a failed definition instead of
     * a statement.
     */
    private String text;

    /**
     * ENABLED or DISABLED; the statement creates the trigger enabled
     */
    private String status;

    public ObOracleTrigger(ObOracleSchema schema) {
        super(schema);
    }

    @Override
    public List<ObjectDefine> buildDefinition() throws UnsupportedGrammarException {
        // Only the text goes into the statement; status takes no part in building it.
        return ObOracleSource.define(this, ObjectType.TRIGGER, getSimpleObjectName(), getText(), "CREATE OR REPLACE ");
    }
}
