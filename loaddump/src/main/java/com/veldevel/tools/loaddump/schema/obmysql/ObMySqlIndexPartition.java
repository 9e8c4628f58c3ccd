package com.veldevel.tools.loaddump.schema.obmysql;

import com.veldevel.tools.loaddump.schema.AbstractIndexPartition;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * Partitioning of an OB MySQL index, written after the index's column list.
 */
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class ObMySqlIndexPartition extends AbstractIndexPartition {

    /**
     * Binds the index partition to its OB MySQL schema.
     */
    public ObMySqlIndexPartition(ObMySqlSchema schema) {
        super(schema);
    }

    /**
     * Backquote for identifiers, as in the other MySQL-mode objects.
     */
    @Override
    public String getQuotaCharacter() {
        return "`";
    }
}
