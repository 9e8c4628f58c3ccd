package com.veldevel.tools.loaddump.schema.obmysql;

import com.veldevel.tools.loaddump.schema.AbstractDependency;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * An object of the schema and an object it refers to
 */
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class ObMySqlDependency extends AbstractDependency {

    /**
     * Binds the dependency to the OB MySQL schema it belongs to.
     */
    public ObMySqlDependency(ObMySqlSchema schema) {
        super(schema);
    }
}
