/*
 * Keeps a database link's source text and builds its definition by handing that text to
 * ObOracleSource.define. The call also passes the object's simple name, the UNDEFINED object type
 * and the CREATE prefix.
 */
package com.veldevel.tools.loaddump.schema.oboracle;

import com.veldevel.tools.loaddump.common.enums.ObjectType;
import com.veldevel.tools.loaddump.common.exception.UnsupportedGrammarException;
import com.veldevel.tools.loaddump.schema.AbstractDatabaseLink;
import com.veldevel.tools.loaddump.schema.model.ObjectDefine;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A database link of Oracle mode, kept as its source text
 */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class ObOracleDatabaseLink extends AbstractDatabaseLink {

    private String text;

    public ObOracleDatabaseLink(ObOracleSchema schema) {
        super(schema);
    }

    @Override
    public List<ObjectDefine> buildDefinition() throws UnsupportedGrammarException {
        // Unlike a function, which passes CREATE OR REPLACE, a link passes only CREATE as its
        // prefix.
        return ObOracleSource.define(this, ObjectType.UNDEFINED, getSimpleObjectName(), getText(), "CREATE ");
    }
}
